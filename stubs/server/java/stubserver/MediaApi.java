/*
 * Stand-in for the app's server (see StubServer): S3-style upload grants and buckets, signed
 * download URLs, global and lookup lists, remote lookups, submissions (ingested when their pending
 * marker arrives, workflows moved on), tracking, the PDF report and a direct-post customer endpoint.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the routes set up in register(), all over one shared Store. grant() signs a base64 policy
 * with the store's key, and upload() checks that policy before it files the part in a Store
 * bucket. An upload to the pending bucket runs ingest(), which builds a Result from the marker and
 * from the submission stored under the same key, marks the dispatch completed and, on a first
 * submit, dispatches the next workflow stage. Only the marker's arrival runs ingest, so the
 * submission must be stored first. Download URLs carry an expiry and an HMAC that object()
 * recomputes, and the list, lookup, PDF and customer routes read or append to the same Store.
 */
final class MediaApi {

    private static final long GRANT_SECONDS = 3600;
    private static final String REGION = "local-1";
    private final Store store;

    MediaApi(Store store) {
        this.store = store;
    }

    void register(Http.Router r) {
        r.add("GET", "api/uploadauth_v4", Http.Auth.USER, this::uploadAuth);
        r.add("GET", "api/uploadauth_v4_anondispatch", Http.Auth.ANON, this::uploadAuth);
        r.add("POST", "api/media/amazon/download", Http.Auth.USER, this::downloadUrl);
        r.add("POST", "api/media/amazon/downloadanon", Http.Auth.ANON, this::downloadUrl);
        r.add("POST", "api/media/amazon/upload", Http.Auth.USER, this::legacyUploadAuth);
        r.add("POST", "s3/{bucket}", Http.Auth.NONE, this::upload);
        r.add("GET", "s3/object", Http.Auth.NONE, this::object);
        r.add("GET", "pages/{name*}", Http.Auth.NONE, this::page);
        r.add("GET", "api/account/{accountId}/LookupGlobalLists", Http.Auth.USER, this::listDefinitions);
        r.add("GET", "api/lookuplist/{id}", Http.Auth.USER, this::lookupList);
        r.add("GET", "api/lookuplistanon/{id}", Http.Auth.ANON, this::lookupList);
        r.add("GET", "api/globallists", Http.Auth.USER, this::globalLists);
        r.add("GET", "api/globallistanon/{id}", Http.Auth.ANON, this::globalList);
        r.add("GET", "api/account/RemoteLookupAuth", Http.Auth.USER_OR_ANON, this::remoteLookupAuth);
        r.add("POST", "remote/lookup/{id}", Http.Auth.NONE, this::remoteLookup);
        r.add("POST", "api/formresult/tracking", Http.Auth.USER, this::tracking);
        r.add("GET", "api/formresult/{submissionId}/pdfreport", Http.Auth.USER, this::pdfReport);
        r.add("POST", "customer/data/{accountId}", Http.Auth.NONE, this::customerData);
        r.add("POST", "customer/media/{accountId}", Http.Auth.NONE, this::customerMedia);
    }

    // ---------------------------------------------------------------- S3-style uploads

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(store.secret, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A policy for one bucket, signed with the server's key; the upload endpoint checks both. */
    private String[] grant(String bucket, int accountId) {
        JsonArray conditions = new JsonArray();
        conditions.add(Http.obj("bucket", bucket));
        conditions.add(Http.obj("x-amz-meta-account", String.valueOf(accountId)));
        String document = Http.obj("expiration", Instant.now().plusSeconds(GRANT_SECONDS).toString(), "conditions", conditions).toString();
        String policy = Base64.getEncoder().encodeToString(document.getBytes(StandardCharsets.UTF_8));
        // The signature is a hex HMAC-SHA256 of the policy under the store's raw key, unlike S3
        // signature version 4, which signs with a key derived from date, region and service;
        // upload() never checks the access key returned here.
        return new String[] {store.baseUrl + "s3/" + bucket, "STUB" + accountId, policy, hmac(policy), REGION};
    }

    private Http.Reply uploadAuth(Http.Request req) {
        JsonObject upload = new JsonObject();
        for (String bucket : new String[] {Store.MEDIA, Store.SUBMISSION, Store.PENDING}) {
            String[] g = grant(bucket, req.session.accountId);
            upload.addProperty(bucket + "Url", g[0]);
            upload.addProperty(bucket + "AccessKey", g[1]);
            upload.addProperty(bucket + "Policy", g[2]);
            upload.addProperty(bucket + "Signature", g[3]);
            upload.addProperty(bucket + "Region", g[4]);
        }
        upload.addProperty("contentType", "");
        return Http.ok(Http.obj("upload", upload));
    }

    private Http.Reply legacyUploadAuth(Http.Request req) {
        JsonObject body = req.json();
        String[] g = grant(Store.DEVICE_DATA, req.session.accountId);
        return Http.created(Http.obj("upload", Http.obj("url", g[0], "key", Http.str(body, "key"),
                "contentType", Http.str(body, "contentType"), "accessKey", g[1], "policy", g[2], "signature", g[3],
                "acl", Http.bool(body, "publicRead") ? "public-read" : "private")));
    }

    private Http.Reply upload(Http.Request req) {
        String bucket = req.param("bucket").toLowerCase(Locale.ROOT);
        if (!store.buckets.containsKey(bucket) || Store.CUSTOMER.equals(bucket)) {
            // Errors come back as a bare plain-text code, unlike S3, which answers with an XML
            // Error document.
            return Http.text(404, "text/plain", "NoSuchBucket");
        }
        Multipart form = Multipart.parse(req.header("Content-Type"), req.body);
        String policy = form.get("Policy");
        String signature = form.get("X-Amz-Signature").isEmpty() ? form.get("signature") : form.get("X-Amz-Signature");
        String key = form.get("key");
        if (policy.isEmpty() || !hmac(policy).equals(signature)) {
            return Http.text(403, "text/plain", "SignatureDoesNotMatch");
        }
        JsonObject document = Http.parseObject(Http.base64Decode(policy));
        // Only the expiration and the first condition, the bucket, are enforced, unlike S3, which
        // also holds every other condition, such as x-amz-meta-account, against the form fields.
        if (Instant.now().isAfter(Instant.parse(Http.str(document, "expiration")))
                || !document.getAsJsonArray("conditions").get(0).getAsJsonObject().get("bucket").getAsString().equals(bucket)) {
            return Http.text(403, "text/plain", "AccessDenied");
        }
        if (key.isEmpty() || form.file == null) {
            return Http.text(400, "text/plain", "InvalidArgument");
        }
        store.buckets.get(bucket).put(key, form.file);
        store.log("stored " + bucket + "/" + key + " (" + form.file.length + " bytes)");
        if (Store.PENDING.equals(bucket)) {
            ingest(key);
        }
        return Http.empty(204);
    }

    private Http.Reply downloadUrl(Http.Request req) {
        String key = Http.str(req.json(), "key");
        if (!store.buckets.get(Store.MEDIA).containsKey(key)) {
            return Http.fail(404, "No such media: " + key);
        }
        long expires = Instant.now().getEpochSecond() + GRANT_SECONDS;
        String url = store.baseUrl + "s3/object?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20")
                + "&expires=" + expires + "&sig=" + hmac(key + "\n" + expires);
        return Http.created(Http.obj("downloadUrl", url));
    }

    private Http.Reply object(Http.Request req) {
        String key = req.query("key");
        long expires;
        try {
            expires = Long.parseLong(req.query("expires"));
        } catch (NumberFormatException e) {
            return Http.text(403, "text/plain", "AccessDenied");
        }
        if (!hmac(key + "\n" + expires).equals(req.query("sig")) || Instant.now().getEpochSecond() > expires) {
            return Http.text(403, "text/plain", "AccessDenied");
        }
        byte[] bytes = store.buckets.get(Store.MEDIA).get(key);
        return bytes == null ? Http.text(404, "text/plain", "NoSuchKey") : Http.bytes(contentType(key), bytes);
    }

    private Http.Reply page(Http.Request req) {
        byte[] bytes = store.buckets.get(Store.MEDIA).get("pages/" + req.param("name"));
        return bytes == null ? Http.text(404, "text/plain", "Not found") : Http.bytes(contentType(req.param("name")), bytes);
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "json": return "application/json";
            case "csv": return "text/csv";
            case "html": return "text/html; charset=utf-8";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            default: return "application/octet-stream";
        }
    }

    // ---------------------------------------------------------------- submissions

    /** The pending marker names the submission; read it, store the result, move its dispatch on. */
    private void ingest(String key) {
        JsonObject marker = Http.parseObject(new String(store.buckets.get(Store.PENDING).get(key), StandardCharsets.UTF_8));
        byte[] json = store.buckets.get(Store.SUBMISSION).get(key);
        if (json == null) {
            store.log("pending marker " + key + " waits: no submission under that key");
            return;
        }
        JsonObject data = Http.parseObject(new String(json, StandardCharsets.UTF_8));
        String submissionId = Http.str(marker, "submissionId");
        Store.Result old = store.results.get(submissionId);
        Store.Result r = new Store.Result();
        r.submissionId = submissionId;
        r.accountId = Http.num(marker, "accountId");
        r.userId = Http.num(marker, "userId");
        r.formId = Http.num(marker, "formId");
        r.dispatchId = Http.num(marker, "dispatchId");
        r.submitCount = old == null ? 1 : old.submitCount + 1;
        r.receivedAt = Store.now();
        r.data = data;
        Store.FormRec form = store.forms.get(r.formId);
        if (form != null) {
            Store.collectMedia(data, Store.fieldTypes(form.definition), r.mediaFiles);
        }
        for (String file : r.mediaFiles) {
            if (!store.buckets.get(Store.MEDIA).containsKey(file)) {
                r.missingMedia.add(file);
            }
        }
        store.results.put(submissionId, r);
        store.buckets.get(Store.PENDING).remove(key);
        store.log("result " + submissionId + " stored (form " + r.formId + ", submit " + r.submitCount + ")");

        Store.Dispatch d = store.dispatches.get(r.dispatchId);
        if (d != null && d.open()) {
            d.statusHistory.add("Completed");
            d.updatedAt = Store.now();
        }
        if (form != null && old == null) {
            advanceWorkflow(form, r);
        }
    }

    /**
     * For a workflow form not at its last stage, dispatch the next stage to the chosen user, or,
     * for a stage that forwards by a form field, to the user whose email that field holds.
     */
    private void advanceWorkflow(Store.FormRec form, Store.Result r) {
        List<JsonObject> stages = store.workflows.get(form.formId);
        JsonObject wd = r.data.has("workflowData") && r.data.get("workflowData").isJsonObject() ? r.data.getAsJsonObject("workflowData") : null;
        if (stages == null || wd == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < stages.size(); i++) {
            if (Http.str(stages.get(i), "name").equalsIgnoreCase(Http.str(wd, "stage"))) {
                index = i;
            }
        }
        if (index < 0 || index + 1 >= stages.size()) {
            return;
        }
        JsonObject nextStage = stages.get(index + 1);
        Store.User next = Http.bool(nextStage, "useFieldForUsername")
                ? store.userByEmail(Http.str(r.data, Http.str(nextStage, "fieldKey")))
                : store.users.get(Http.num(wd, "forwardTo"));
        if (next == null) {
            next = store.userByEmail(Http.str(wd, "forwardToEmail"));
        }
        if (next == null) {
            store.log("workflow " + r.submissionId + ": no recipient for the next stage");
            return;
        }
        String stage = Http.str(nextStage, "name");
        Store.Dispatch d = store.newDispatch(form, next.userId, "Workflow stage: " + stage, Http.str(r.data, "displayReferenceValue"), r.data);
        d.formJson.addProperty("submissionId", r.submissionId);
        JsonArray history = wd.has("stages") && wd.get("stages").isJsonArray() ? wd.getAsJsonArray("stages").deepCopy() : new JsonArray();
        d.formJson.add("workflowData", Store.workflowData(stages, index + 1, history));
        store.log("workflow " + r.submissionId + ": stage " + stage + " dispatched to " + next.userName + " as " + d.id);
    }

    private Http.Reply tracking(Http.Request req) {
        JsonObject body = req.json();
        body.addProperty("receivedAt", Store.now());
        store.tracking.add(body);
        Store.Dispatch d = store.dispatches.get(Http.num(body, "dispatchId"));
        if (d != null && d.userId == req.session.userId && d.open()) {
            d.statusHistory.add("Completed");
        }
        return Http.created(new JsonObject());
    }

    private Http.Reply pdfReport(Http.Request req) {
        Store.Result r = store.results.get(req.param("submissionId"));
        if (r == null || r.accountId != req.session.accountId) {
            return Http.text(404, "text/plain", "No such result");
        }
        Store.FormRec form = store.forms.get(r.formId);
        byte[] pdf = PdfReport.render(r, form == null ? new JsonObject() : form.definition, store.buckets.get(Store.MEDIA),
                store.accounts.get(r.accountId) == null ? "" : store.accounts.get(r.accountId).accountName);
        return Http.bytes("application/pdf", pdf);
    }

    // ---------------------------------------------------------------- lists

    private JsonObject globalListJson(Store.ListDef l) {
        return Http.obj("listId", l.listId, "id", l.listId, "listName", l.name, "path", Store.keyPath(l.key),
                "version", l.version, "accountId", l.accountId, "createDate", l.createDate, "updateDate", l.updateDate);
    }

    private JsonObject lookupListJson(Store.ListDef l) {
        return Http.obj("listId", l.listId, "name", l.name, "path", Store.keyPath(l.key), "version", l.version,
                "accountId", l.accountId, "dbColumnNames", l.dbColumnNames, "createDate", l.createDate, "updateDate", l.updateDate);
    }

    private Http.Reply listDefinitions(Http.Request req) {
        if (req.intParam("accountId") != req.session.accountId) {
            return Http.envelope(403, 403, "Not your account.", null);
        }
        JsonArray global = new JsonArray();
        for (Store.ListDef l : store.globalLists.values()) {
            if (l.accountId == req.session.accountId) {
                global.add(globalListJson(l));
            }
        }
        JsonArray lookup = new JsonArray();
        for (Store.ListDef l : store.lookupLists.values()) {
            if (l.accountId == req.session.accountId) {
                lookup.add(lookupListJson(l));
            }
        }
        return Http.ok(Http.obj("globalLists", global, "lookupLists", lookup));
    }

    private Store.ListDef accountList(Map<String, Store.ListDef> lists, String id, Http.Request req) {
        Store.ListDef l = id == null ? null : lists.get(id.toLowerCase(Locale.ROOT));
        return l != null && l.accountId == req.session.accountId ? l : null;
    }

    private Http.Reply lookupList(Http.Request req) {
        Store.ListDef l = accountList(store.lookupLists, req.param("id"), req);
        return l == null ? Http.fail(404, "Lookup list not found.") : Http.ok(Http.obj("searchResults", lookupListJson(l)));
    }

    private Http.Reply globalLists(Http.Request req) {
        JsonArray list = new JsonArray();
        for (Store.ListDef l : store.globalLists.values()) {
            if (l.accountId == req.session.accountId) {
                list.add(globalListJson(l));
            }
        }
        return Http.ok(Http.obj("searchResults", list));
    }

    private Http.Reply globalList(Http.Request req) {
        Store.ListDef l = accountList(store.globalLists, req.param("id"), req);
        return l == null ? Http.fail(404, "Global list not found.") : Http.ok(Http.obj("searchResults", globalListJson(l)));
    }

    // ---------------------------------------------------------------- remote lookups

    private Http.Reply remoteLookupAuth(Http.Request req) {
        Store.RemoteLookup r = store.remoteLookups.get(req.query("lookupremoteid"));
        String accountId = req.query("accountid");
        if (r == null || r.accountId != req.session.accountId || !accountId.equals(String.valueOf(r.accountId))) {
            return Http.fail(404, "Remote lookup not found.");
        }
        return Http.ok(Http.obj("lookupremoteauth", Http.obj("userName", r.userName, "password", r.password,
                "tokenAuthKey", r.tokenAuthKey, "tokenAuthValue", r.tokenAuthValue)));
    }

    /** The customer's lookup service: answers from the lookup list's rows. */
    private Http.Reply remoteLookup(Http.Request req) {
        Store.RemoteLookup r = store.remoteLookups.get(req.param("id"));
        if (r == null) {
            return Http.text(404, "text/plain", "Not found");
        }
        boolean allowed;
        if (!r.tokenAuthKey.isEmpty()) {
            allowed = r.tokenAuthValue.equals(req.header(r.tokenAuthKey));
        } else {
            allowed = ("Basic " + Base64.getEncoder().encodeToString((r.userName + ":" + r.password).getBytes(StandardCharsets.UTF_8)))
                    .equals(req.header("Authorization"));
        }
        if (!allowed) {
            return Http.text(401, "text/plain", "Unauthorized");
        }
        Store.ListDef list = store.lookupLists.get(r.lookupListId.toLowerCase(Locale.ROOT));
        List<String> columns = java.util.Arrays.asList(list.dbColumnNames.split(","));
        JsonArray searches = Http.parseObject(req.text()).getAsJsonArray("searchMappings");
        for (String[] row : store.csvRows(list.key)) {
            boolean match = searches != null && searches.size() > 0;
            for (JsonElement s : searches == null ? new JsonArray() : searches) {
                String column = r.searchColumns.get(Http.str(s.getAsJsonObject(), "searchField"));
                int c = column == null ? -1 : columns.indexOf(column);
                if (c < 0 || c >= row.length || !row[c].equalsIgnoreCase(Http.str(s.getAsJsonObject(), "searchValue").trim())) {
                    match = false;
                }
            }
            if (match) {
                JsonArray mappings = new JsonArray();
                for (Map.Entry<String, String> m : r.resultColumns.entrySet()) {
                    int c = columns.indexOf(m.getValue());
                    mappings.add(Http.obj("fieldKey", m.getKey(), "value", c >= 0 && c < row.length ? row[c] : ""));
                }
                return Http.json(200, Http.obj("resultMappings", mappings).toString());
            }
        }
        return Http.json(200, "null");
    }

    // ---------------------------------------------------------------- direct-post customer endpoint

    private String customerCheck(Http.Request req) {
        Store.Account a = store.accounts.get(req.intParam("accountId"));
        JsonObject o = a == null ? null : a.dataPostOverride;
        if (o == null) {
            return "Unknown account.";
        }
        if (!Http.str(o, "dataPostAPIKey").isEmpty() && !Http.str(o, "dataPostAPIKey").equals(req.header("X-API-KEY"))) {
            return "Bad API key.";
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (Http.str(o, "dataPostUserName") + ":" + Http.str(o, "dataPostPassword")).getBytes(StandardCharsets.UTF_8));
        if ("BASIC_AUTH".equalsIgnoreCase(Http.str(o, "dataPostSecurityMethod")) && !expected.equals(req.header("Authorization"))) {
            return "Bad credentials.";
        }
        return null;
    }

    private Http.Reply customerData(Http.Request req) {
        String problem = customerCheck(req);
        if (problem != null) {
            return Http.text(401, "text/plain", problem);
        }
        JsonObject body = req.json();
        if (body.size() == 0) {
            return Http.text(400, "text/plain", "Expected a JSON submission.");
        }
        store.directPosts.add(body);
        return Http.json(200, Http.obj("received", Http.str(body, "submissionId")).toString());
    }

    private Http.Reply customerMedia(Http.Request req) {
        String problem = customerCheck(req);
        if (problem != null) {
            return Http.text(401, "text/plain", problem);
        }
        Multipart form = Multipart.parse(req.header("Content-Type"), req.body);
        if (form.file == null) {
            return Http.text(400, "text/plain", "Expected a file part.");
        }
        store.buckets.get(Store.CUSTOMER).put(form.fileName, form.file);
        return Http.json(200, Http.obj("received", form.fileName).toString());
    }
}
