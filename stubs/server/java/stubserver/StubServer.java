/*
 * Stand-in for the app's own server (the "Gatekeeper" API that GatekeeperApiClient, LibraryUtils,
 * SubmissionUtils and the two-factor and password dialogs call), which can't be had. It serves the
 * app's 46 API endpoints on localhost with the JDK's HTTP server, plus the S3-style
 * upload and download URLs it hands out, a customer lookup service and a direct-post endpoint.
 * Seed data (users, forms, lists, media) comes from stubs/server/data.
 *
 * Tests: StubServer server = StubServer.start(0); point GlobalState.prodUrl at server.baseUrl().
 * Alone: java ... stubserver.StubServer [port]  (prints the base URL; port 0 or none = a free one).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final Http.Router router = new Http.Router();
    private Store store;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts on localhost at the given port (0 = any free port) with freshly loaded seed data. */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.store = new Store("http://localhost:" + server.http.getAddress().getPort() + "/");
            new AccountApi(server.store).register(server.router);
            new FormApi(server.store).register(server.router);
            new MediaApi(server.store).register(server.router);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server did not start: " + e.getMessage(), e);
        }
    }

    /** The base URL the app uses as its server setting, ending in '/'. */
    public String baseUrl() {
        return store.baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.store.verbose = true;
        System.out.println(server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Http.Reply reply;
        try {
            Http.Request req = new Http.Request(exchange);
            synchronized (store) {
                reply = dispatch(req);
                store.log(req.method + " " + req.path + " -> " + reply.status + " " + (reply.contentType != null
                        && reply.contentType.startsWith("application/json") && reply.body.length < 300 ? new String(reply.body) : ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Http.envelope(500, 500, "Server error: " + e, null);
        }
        Http.send(exchange, reply);
    }

    private Http.Reply dispatch(Http.Request req) throws Exception {
        Object[] found = router.find(req);
        if (found == null) {
            return Http.envelope(404, 404, "No such endpoint: " + req.path, null);
        }
        if (found.length == 0) {
            return Http.envelope(405, 405, req.method + " is not allowed on " + req.path, null);
        }
        Http.Auth auth = (Http.Auth) found[0];
        if (auth != Http.Auth.NONE) {
            Store.Session s = store.liveSession(req.header("X-Gatekeeper-SessionToken"));
            boolean read = "GET".equals(req.method) || "DELETE".equals(req.method);
            if (s == null) {
                // GETs surface the HTTP status to the app; POST/PUT callers read the body's code.
                return Http.envelope(read ? 401 : 200, 401, "Your session has expired. Please log in again.", null);
            }
            boolean allowed;
            switch (auth) {
                case USER: allowed = s.kind == Store.SessionKind.USER; break;
                case USER_OR_SETUP: allowed = s.kind != Store.SessionKind.ANON; break;
                case ANON: allowed = s.kind == Store.SessionKind.ANON; break;
                default: allowed = s.kind != Store.SessionKind.SETUP; break;
            }
            String tokenId = req.header("X-TokenId");
            if (s.kind == Store.SessionKind.ANON && !tokenId.isEmpty() && !Http.base64Decode(tokenId).equals(s.anonToken)) {
                allowed = false;
            }
            if (!allowed) {
                return Http.envelope(read ? 403 : 200, 403, "This session may not make this call.", null);
            }
            req.session = s;
        }
        return ((Http.Handler) found[1]).handle(req);
    }

    // ---------------------------------------------------------------- for tests: sessions and log-in

    private Store.User user(String userName) {
        Store.User u = store.userByName(userName);
        if (u == null) {
            throw new IllegalArgumentException("no seed user " + userName);
        }
        return u;
    }

    /** Seconds a new session lasts (default 12 hours). */
    public void setSessionLifetimeSeconds(long seconds) {
        synchronized (store) {
            store.sessionSeconds = seconds;
        }
    }

    /** Ends every session of the user now: their next call gets 401. */
    public void expireSessions(String userName) {
        synchronized (store) {
            int id = user(userName).userId;
            for (Store.Session s : store.sessions.values()) {
                if (s.userId == id && s.kind != Store.SessionKind.ANON) {
                    s.expires = Instant.now().minusSeconds(1);
                }
            }
        }
    }

    public boolean isSessionValid(String token) {
        synchronized (store) {
            return store.liveSession(token) != null;
        }
    }

    /** The authenticator-app code the user's secret gives now (empty when none is set up). */
    public String currentTotpCode(String userName) {
        synchronized (store) {
            Store.User u = user(userName);
            String secret = u.pendingGaSecret.isEmpty() ? u.gaSecret : u.pendingGaSecret;
            return secret.isEmpty() ? "" : Totp.code(secret, System.currentTimeMillis() / 1000);
        }
    }

    /** The last code "sent" by SMS to the user (log-in, resend or number set-up). */
    public String lastSmsCode(String userName) {
        synchronized (store) {
            return user(userName).smsCode;
        }
    }

    public List<String> backupCodes(String userName) {
        synchronized (store) {
            return new ArrayList<>(user(userName).backupCodes);
        }
    }

    /** Forgets the devices that passed two-factor, so the next log-in asks for a code again. */
    public void forgetTrustedDevices(String userName) {
        synchronized (store) {
            user(userName).trustedDevices.clear();
        }
    }

    public void setPasswordExpired(String userName, boolean expired) {
        synchronized (store) {
            user(userName).passwordExpired = expired;
        }
    }

    /** With no method set up, a required two-factor makes log-in answer 408 (set-up needed). */
    public void setTwoFactorRequired(String userName, boolean required) {
        synchronized (store) {
            user(userName).twoFactorRequired = required;
        }
    }

    /** Hides or shows a left-menu entry ("kiosk", "inbox", …) from the user's next log-in on. */
    public void setMenuHidden(String userName, String menu, boolean hidden) {
        synchronized (store) {
            if (hidden) {
                user(userName).hiddenMenus.add(menu);
            } else {
                user(userName).hiddenMenus.remove(menu);
            }
        }
    }

    public int activeAccount(String userName) {
        synchronized (store) {
            return user(userName).activeAccountId;
        }
    }

    public List<String> deviceRegistrations(String userName) {
        synchronized (store) {
            return new ArrayList<>(user(userName).deviceRegistrations);
        }
    }

    public List<String> passwordResetRequests() {
        synchronized (store) {
            return new ArrayList<>(store.resetRequests);
        }
    }

    // ---------------------------------------------------------------- for tests: forms and dispatches

    public int formVersion(int formId) {
        synchronized (store) {
            return store.forms.get(formId).version;
        }
    }

    /** Replaces a form's definition JSON and gives it a new version. */
    public int publishForm(int formId, String definitionJson) {
        synchronized (store) {
            Store.FormRec f = store.forms.get(formId);
            f.definition = Http.parseObject(definitionJson);
            if (!Http.str(f.definition, "formName").isEmpty()) {
                f.formName = Http.str(f.definition, "formName");
            }
            f.version++;
            f.updatedAt = Store.now();
            return f.version;
        }
    }

    /** Dispatches a form to a user; values maps field keys to prefilled values (JSON text or null). */
    public int dispatchForm(int formId, String userName, String message, String referenceId, String valuesJson) {
        synchronized (store) {
            Store.Dispatch d = store.newDispatch(store.forms.get(formId), user(userName).userId, message, referenceId,
                    valuesJson == null ? new JsonObject() : Http.parseObject(valuesJson));
            return d.id;
        }
    }

    /** Open dispatches of the user, as the inbox lists them. */
    public List<Integer> dispatchIds(String userName) {
        synchronized (store) {
            List<Integer> ids = new ArrayList<>();
            int userId = user(userName).userId;
            for (Store.Dispatch d : store.dispatches.values()) {
                if (d.userId == userId && d.open()) {
                    ids.add(d.id);
                }
            }
            return ids;
        }
    }

    /** Dispatched, OnDevice, Started, Completed or Recalled; null for an unknown id. */
    public String dispatchStatus(int dispatchId) {
        synchronized (store) {
            Store.Dispatch d = store.dispatches.get(dispatchId);
            return d == null ? null : d.status();
        }
    }

    public List<String> dispatchStatusHistory(int dispatchId) {
        synchronized (store) {
            return new ArrayList<>(store.dispatches.get(dispatchId).statusHistory);
        }
    }

    /** The formJson a dispatch hands out (prefilled values, submissionId and workflowData included). */
    public String dispatchFormJson(int dispatchId) {
        synchronized (store) {
            return store.dispatches.get(dispatchId).formJson.toString();
        }
    }

    public String anonDispatchStatus(String token) {
        synchronized (store) {
            for (Store.Dispatch d : store.dispatches.values()) {
                if (token.equals(d.anonToken)) {
                    return d.status();
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- for tests: media and results

    /** Bytes under a key of the media bucket (uploaded photos, seed files); null when absent. */
    public byte[] mediaObject(String key) {
        synchronized (store) {
            return store.buckets.get(Store.MEDIA).get(key);
        }
    }

    /** Bytes of an uploaded submission JSON (key accountId_submissionId.json); null when absent. */
    public byte[] submissionObject(String key) {
        synchronized (store) {
            return store.buckets.get(Store.SUBMISSION).get(key);
        }
    }

    /** Bytes of a diagnostic upload (legacy upload) under its key; null when absent. */
    public byte[] deviceUpload(String key) {
        synchronized (store) {
            return store.buckets.get(Store.DEVICE_DATA).get(key);
        }
    }

    /** Bytes a direct-post account sent to the customer media endpoint, by file name. */
    public byte[] customerMedia(String fileName) {
        synchronized (store) {
            return store.buckets.get(Store.CUSTOMER).get(fileName);
        }
    }

    /** Replaces a seed media file or adds one (e.g. a document a form's viewer shows). */
    public void putMedia(String key, byte[] bytes) {
        synchronized (store) {
            store.buckets.get(Store.MEDIA).put(key, bytes);
        }
    }

    /** Replaces a global or lookup list's CSV and gives the list a new version. */
    public int updateList(String listId, String csv) {
        synchronized (store) {
            Store.ListDef l = store.globalLists.get(listId.toLowerCase());
            if (l == null) {
                l = store.lookupLists.get(listId.toLowerCase());
            }
            store.buckets.get(Store.MEDIA).put(l.key, csv.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            l.version++;
            l.updateDate = Store.now();
            return l.version;
        }
    }

    public List<String> resultIds() {
        synchronized (store) {
            return new ArrayList<>(store.results.keySet());
        }
    }

    /** The stored submission JSON of a result; null when none arrived. */
    public String result(String submissionId) {
        synchronized (store) {
            Store.Result r = store.results.get(submissionId);
            return r == null ? null : r.data.toString();
        }
    }

    /** How often the submission arrived (a resubmit replaces the result and counts up). */
    public int resultSubmitCount(String submissionId) {
        synchronized (store) {
            Store.Result r = store.results.get(submissionId);
            return r == null ? 0 : r.submitCount;
        }
    }

    /** Media files the submission names that were not uploaded. */
    public List<String> missingMedia(String submissionId) {
        synchronized (store) {
            return new ArrayList<>(store.results.get(submissionId).missingMedia);
        }
    }

    /** Bodies posted to api/formresult/tracking, as JSON text. */
    public List<String> trackingRecords() {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            store.tracking.forEach(o -> out.add(o.toString()));
            return out;
        }
    }

    /** Submissions a direct-post account posted to its customer URL, as JSON text. */
    public List<String> directPosts() {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            store.directPosts.forEach(o -> out.add(o.toString()));
            return out;
        }
    }
}
