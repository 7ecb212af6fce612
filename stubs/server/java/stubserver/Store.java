/*
 * Stand-in for the app's server (see StubServer): everything the server keeps, loaded from the seed
 * files in stubs/server/data (on the test class path under stubserver/) and changed by the calls.
 * One lock (this object) guards it all.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {

    static final String[] MENUS = {"forms", "library", "inBox", "sync", "submitted", "kiosk", "switchAccounts"};
    static final String MEDIA = "media";
    static final String SUBMISSION = "submission";
    static final String PENDING = "pending";
    static final String DEVICE_DATA = "devicedata";
    static final String CUSTOMER = "customer";

    static final class Account {
        int accountId;
        String accountName;
        String customMenuFile;
        int customMenuVersion;
        int daysToKeepSubmittedForms;
        String termsUrl;
        JsonObject dataPostOverride;        // null when submissions go to this server
    }

    static final class User {
        int userId;
        int homeAccountId;
        int activeAccountId;
        String userName;
        String password;
        String firstName;
        String lastName;
        String email;
        String defaultDateFormat;
        Set<String> hiddenMenus = new HashSet<>();
        List<Integer> floatingAccounts = new ArrayList<>();
        boolean passwordExpired;
        boolean twoFactorRequired;
        String gaSecret = "";
        String pendingGaSecret = "";
        String smsNumber = "";
        String pendingSmsNumber = "";
        String smsCode = "";
        long smsCodeExpires;
        List<String> backupCodes = new ArrayList<>();
        Set<String> trustedDevices = new HashSet<>();
        List<String> deviceRegistrations = new ArrayList<>();

        boolean hasTwoFactor() {
            return !gaSecret.isEmpty() || !smsNumber.isEmpty();
        }

        String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    enum SessionKind { USER, SETUP, ANON }

    static final class Session {
        String token;
        SessionKind kind;
        int userId;
        int accountId;
        String deviceId = "";
        String anonToken = "";              // the decoded launch token of an anonymous session
        Instant expires;
    }

    static final class FormRec {
        int formId;
        int accountId;
        String formName;
        int version;
        String updatedAt;
        String thumbnail;
        List<Integer> assignedTo = new ArrayList<>();
        JsonObject definition;
    }

    static final class Dispatch {
        int id;
        int formId;
        int userId;                         // 0 for an anonymous dispatch
        int accountId;
        String message = "";
        String referenceId = "";
        boolean preview;
        String updatedAt;
        String anonToken = "";
        String email = "";
        JsonObject formJson;
        List<String> statusHistory = new ArrayList<>();

        String status() {
            return statusHistory.get(statusHistory.size() - 1);
        }

        boolean open() {
            return !"Completed".equals(status()) && !"Recalled".equals(status());
        }
    }

    static final class ListDef {
        String listId;
        String name;
        int accountId;
        int version;
        String key;                         // media key of the CSV file
        String dbColumnNames = "";          // lookup lists only
        String createDate;
        String updateDate;
    }

    static final class RemoteLookup {
        String lookupRemoteId;
        int accountId;
        String lookupListId;
        String userName = "";
        String password = "";
        String tokenAuthKey = "";
        String tokenAuthValue = "";
        Map<String, String> searchColumns = new LinkedHashMap<>();
        Map<String, String> resultColumns = new LinkedHashMap<>();
    }

    static final class Result {
        String submissionId;
        int accountId;
        int userId;
        int formId;
        int dispatchId;
        int submitCount;
        String receivedAt;
        JsonObject data;
        List<String> mediaFiles = new ArrayList<>();
        List<String> missingMedia = new ArrayList<>();
    }

    final String baseUrl;
    final SecureRandom random = new SecureRandom();
    final byte[] secret = new byte[32];
    long sessionSeconds = 12 * 3600;
    boolean verbose;

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, FormRec> forms = new LinkedHashMap<>();
    final Map<Integer, JsonObject> libraries = new LinkedHashMap<>();
    final Map<Integer, Dispatch> dispatches = new LinkedHashMap<>();
    final Map<String, ListDef> globalLists = new LinkedHashMap<>();
    final Map<String, ListDef> lookupLists = new LinkedHashMap<>();
    final Map<String, RemoteLookup> remoteLookups = new LinkedHashMap<>();
    final Map<Integer, List<JsonObject>> workflows = new HashMap<>();
    final Map<String, Map<String, byte[]>> buckets = new HashMap<>();
    final Map<String, Result> results = new LinkedHashMap<>();
    final List<String> resetRequests = new ArrayList<>();
    final List<JsonObject> tracking = new ArrayList<>();
    final List<JsonObject> directPosts = new ArrayList<>();
    int nextDispatchId;

    Store(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        random.nextBytes(secret);
        for (String bucket : new String[] {MEDIA, SUBMISSION, PENDING, DEVICE_DATA, CUSTOMER}) {
            buckets.put(bucket, new LinkedHashMap<>());
        }
        loadAccounts(seedJson("accounts.json"));
        loadCatalog(seedJson("catalog.json"));
    }

    // ---------------------------------------------------------------- seed files

    private byte[] seed(String path) throws IOException {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream("stubserver/" + path)) {
            if (in != null) {
                return Http.readAll(in);
            }
        }
        File file = new File(System.getProperty("stubserver.data", "stubs/server/data"), path);
        if (!file.isFile()) {
            throw new IOException("seed file not found: " + path);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** Seed JSON with {baseUrl} replaced by this server's base URL (ends in '/'). */
    private JsonObject seedJson(String path) throws IOException {
        String text = new String(seed(path), StandardCharsets.UTF_8).replace("{baseUrl}", baseUrl);
        return Http.parseObject(text);
    }

    private void loadAccounts(JsonObject root) {
        for (JsonElement e : root.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.accountId = Http.num(o, "accountId");
            a.accountName = Http.str(o, "accountName");
            a.customMenuFile = Http.str(o, "customMenuFile");
            a.customMenuVersion = Http.num(o, "customMenuVersion");
            a.daysToKeepSubmittedForms = Http.num(o, "daysToKeepSubmittedForms");
            a.termsUrl = Http.str(o, "termsUrl");
            a.dataPostOverride = o.has("dataPostOverride") ? o.getAsJsonObject("dataPostOverride") : null;
            accounts.put(a.accountId, a);
        }
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.userId = Http.num(o, "userId");
            u.homeAccountId = Http.num(o, "accountId");
            u.activeAccountId = u.homeAccountId;
            u.userName = Http.str(o, "userName");
            u.password = Http.str(o, "password");
            u.firstName = Http.str(o, "firstName");
            u.lastName = Http.str(o, "lastName");
            u.email = Http.str(o, "email");
            u.defaultDateFormat = Http.str(o, "defaultDateFormat");
            u.passwordExpired = Http.bool(o, "passwordExpired");
            u.twoFactorRequired = Http.bool(o, "twoFactorRequired");
            for (JsonElement m : array(o, "hiddenMenus")) {
                u.hiddenMenus.add(m.getAsString());
            }
            for (JsonElement m : array(o, "floatingAccounts")) {
                u.floatingAccounts.add(m.getAsInt());
            }
            if (o.has("twoFactor")) {
                JsonObject t = o.getAsJsonObject("twoFactor");
                u.gaSecret = Http.str(t, "gaSecret");
                u.smsNumber = Http.str(t, "smsNumber");
                for (JsonElement c : array(t, "backupCodes")) {
                    u.backupCodes.add(c.getAsString());
                }
            }
            users.put(u.userId, u);
        }
    }

    private void loadCatalog(JsonObject root) throws IOException {
        for (JsonElement e : array(root, "media")) {
            String key = e.getAsString();
            byte[] bytes = seed("media/" + key);
            if (key.endsWith(".json") || key.endsWith(".html")) {
                bytes = new String(bytes, StandardCharsets.UTF_8).replace("{baseUrl}", baseUrl).getBytes(StandardCharsets.UTF_8);
            }
            buckets.get(MEDIA).put(key, bytes);
        }
        for (JsonElement e : array(root, "forms")) {
            JsonObject o = e.getAsJsonObject();
            FormRec f = new FormRec();
            f.definition = seedJson(Http.str(o, "file"));
            f.formId = Http.num(o, "formId");
            f.accountId = Http.num(o, "accountId");
            f.formName = Http.str(f.definition, "formName");
            f.version = Http.num(o, "version");
            f.updatedAt = Http.str(o, "updatedAt");
            f.thumbnail = Http.str(o, "thumbnail");
            for (JsonElement u : array(o, "assignedTo")) {
                f.assignedTo.add(u.getAsInt());
            }
            forms.put(f.formId, f);
        }
        for (JsonElement e : array(root, "libraries")) {
            libraries.put(Http.num(e.getAsJsonObject(), "libraryId"), e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "workflows")) {
            List<JsonObject> stages = new ArrayList<>();
            for (JsonElement s : array(e.getAsJsonObject(), "stages")) {
                stages.add(s.getAsJsonObject());
            }
            workflows.put(Http.num(e.getAsJsonObject(), "formId"), stages);
        }
        for (JsonElement e : array(root, "globalLists")) {
            ListDef l = listDef(e.getAsJsonObject());
            globalLists.put(l.listId.toLowerCase(Locale.ROOT), l);
        }
        for (JsonElement e : array(root, "lookupLists")) {
            ListDef l = listDef(e.getAsJsonObject());
            l.dbColumnNames = Http.str(e.getAsJsonObject(), "dbColumnNames");
            lookupLists.put(l.listId.toLowerCase(Locale.ROOT), l);
        }
        for (JsonElement e : array(root, "remoteLookups")) {
            JsonObject o = e.getAsJsonObject();
            RemoteLookup r = new RemoteLookup();
            r.lookupRemoteId = Http.str(o, "lookupRemoteId");
            r.accountId = Http.num(o, "accountId");
            r.lookupListId = Http.str(o, "lookupListId");
            r.userName = Http.str(o, "userName");
            r.password = Http.str(o, "password");
            r.tokenAuthKey = Http.str(o, "tokenAuthKey");
            r.tokenAuthValue = Http.str(o, "tokenAuthValue");
            for (Map.Entry<String, JsonElement> m : o.getAsJsonObject("searchColumns").entrySet()) {
                r.searchColumns.put(m.getKey(), m.getValue().getAsString());
            }
            for (Map.Entry<String, JsonElement> m : o.getAsJsonObject("resultColumns").entrySet()) {
                r.resultColumns.put(m.getKey(), m.getValue().getAsString());
            }
            remoteLookups.put(r.lookupRemoteId, r);
        }
        int maxId = 999;
        for (JsonElement e : array(root, "dispatches")) {
            JsonObject o = e.getAsJsonObject();
            nextDispatchId = Http.num(o, "id");
            maxId = Math.max(maxId, nextDispatchId);
            Dispatch d = newDispatch(forms.get(Http.num(o, "formId")), Http.num(o, "userId"), Http.str(o, "message"),
                    Http.str(o, "referenceId"), o.has("values") ? o.getAsJsonObject("values") : new JsonObject());
            d.preview = Http.bool(o, "preview");
            d.anonToken = Http.str(o, "anonToken");
            d.email = Http.str(o, "email");
        }
        nextDispatchId = maxId + 1;
    }

    private ListDef listDef(JsonObject o) {
        ListDef l = new ListDef();
        l.listId = Http.str(o, "listId");
        l.name = Http.str(o, "name");
        l.accountId = Http.num(o, "accountId");
        l.version = Http.num(o, "version");
        l.key = Http.str(o, "key");
        l.createDate = Http.str(o, "createDate");
        l.updateDate = Http.str(o, "updateDate");
        return l;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    // ---------------------------------------------------------------- helpers used by the APIs

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    String randomToken() {
        return UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong());
    }

    User userByName(String name) {
        for (User u : users.values()) {
            if (u.userName.equalsIgnoreCase(name.trim()) || u.email.equalsIgnoreCase(name.trim())) {
                return u;
            }
        }
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    Session newSession(SessionKind kind, int userId, int accountId) {
        Session s = new Session();
        s.token = randomToken();
        s.kind = kind;
        s.userId = userId;
        s.accountId = accountId;
        s.expires = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(kind == SessionKind.SETUP ? Math.min(900, sessionSeconds) : sessionSeconds);
        sessions.put(s.token, s);
        return s;
    }

    Session liveSession(String token) {
        Session s = sessions.get(token);
        if (s == null || Instant.now().isAfter(s.expires)) {
            return null;
        }
        return s;
    }

    /** The definition as served: the stored one plus the form's attributes and workflow start. */
    JsonObject servedDefinition(FormRec f) {
        JsonObject def = new JsonObject();
        def.addProperty("formId", f.formId);
        def.addProperty("formName", f.formName);
        def.addProperty("version", f.version);
        def.addProperty("formThumbnailFileName", f.thumbnail);
        def.addProperty("updatedAt", f.updatedAt);
        for (Map.Entry<String, JsonElement> e : f.definition.entrySet()) {
            if (!def.has(e.getKey())) {
                def.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        List<JsonObject> stages = workflows.get(f.formId);
        if (stages != null && !def.has("workflowData")) {
            def.add("workflowData", workflowData(stages, 0, new JsonArray()));
        }
        return def;
    }

    static JsonObject workflowData(List<JsonObject> stages, int index, JsonArray history) {
        JsonObject w = new JsonObject();
        w.addProperty("stage", Http.str(stages.get(index), "name"));
        w.addProperty("current", index + 1);
        w.addProperty("total", stages.size());
        w.addProperty("forwardTo", 0);
        w.addProperty("forwardToEmail", "");
        w.add("stages", history);
        return w;
    }

    JsonObject formSimple(FormRec f) {
        return Http.obj("formId", f.formId, "formName", f.formName, "version", f.version,
                "formThumbnailFileName", f.thumbnail, "updatedAt", f.updatedAt);
    }

    /** Creates a dispatch of the form's current version, its fields prefilled from values. */
    Dispatch newDispatch(FormRec form, int userId, String message, String referenceId, JsonObject values) {
        Dispatch d = new Dispatch();
        d.id = nextDispatchId++;
        d.formId = form.formId;
        d.userId = userId;
        d.accountId = form.accountId;
        d.message = message;
        d.referenceId = referenceId;
        d.updatedAt = now();
        d.formJson = servedDefinition(form);
        d.formJson.addProperty("dispatchId", d.id);
        fillValues(d.formJson, values);
        d.statusHistory.add("Dispatched");
        dispatches.put(d.id, d);
        return d;
    }

    /**
     * Writes submitted values back into a definition: fields of plain sections by key, repeatable
     * sections as the base section plus one copy per appended entry (keys with the suffix), and
     * sub-form values as they were submitted.
     */
    static void fillValues(JsonObject def, JsonObject values) {
        for (JsonElement p : array(def, "page")) {
            JsonArray sections = array(p.getAsJsonObject(), "section");
            JsonArray rebuilt = new JsonArray();
            for (JsonElement s : sections) {
                JsonObject section = s.getAsJsonObject();
                String key = Http.str(section, "sectionKey");
                rebuilt.add(section);
                if (Http.bool(section, "isRepeatable") && values.has(key) && values.get(key).isJsonArray()) {
                    JsonArray entries = values.getAsJsonArray(key);
                    JsonObject template = section.deepCopy();
                    for (int i = 0; i < entries.size(); i++) {
                        JsonObject entry = entries.get(i).getAsJsonObject();
                        JsonObject fields = entry.has("fields") ? entry.getAsJsonObject("fields") : new JsonObject();
                        String appended = Http.str(entry, "appended");
                        JsonObject target = section;
                        if (i > 0 || !appended.isEmpty()) {
                            target = template.deepCopy();
                            target.addProperty("sectionKey", key + appended);
                            target.addProperty("appended", appended);
                            for (JsonElement f : array(target, "field")) {
                                JsonObject field = f.getAsJsonObject();
                                field.addProperty("fieldKey", Http.str(field, "fieldKey") + appended);
                            }
                            rebuilt.add(target);
                        }
                        target.addProperty("sectionCounter", Http.num(entry, "sectionCounter"));
                        setFieldValues(target, fields, appended);
                    }
                } else {
                    setFieldValues(section, values, "");
                }
            }
            p.getAsJsonObject().add("section", rebuilt);
        }
    }

    private static void setFieldValues(JsonObject section, JsonObject values, String appended) {
        for (JsonElement f : array(section, "field")) {
            JsonObject field = f.getAsJsonObject();
            String key = Http.str(field, "fieldKey");
            String baseKey = key.substring(0, key.length() - appended.length());
            if (values.has(baseKey) && !values.get(baseKey).isJsonNull()) {
                field.add("value", values.get(baseKey).deepCopy());
            }
        }
    }

    /** fieldKey → fieldType of every field in the definition, sub-form fields included. */
    static Map<String, String> fieldTypes(JsonObject def) {
        Map<String, String> types = new HashMap<>();
        collectTypes(array(def, "page"), types);
        return types;
    }

    private static void collectTypes(JsonArray pages, Map<String, String> types) {
        for (JsonElement p : pages) {
            for (JsonElement s : array(p.getAsJsonObject(), "section")) {
                for (JsonElement f : array(s.getAsJsonObject(), "field")) {
                    JsonObject field = f.getAsJsonObject();
                    types.put(Http.str(field, "fieldKey"), Http.str(field, "fieldType"));
                    if (field.has("subForm")) {
                        JsonArray wrapper = new JsonArray();
                        wrapper.add(field.getAsJsonObject("subForm"));
                        collectTypes(wrapper, types);
                    }
                }
            }
        }
    }

    static final Set<String> MEDIA_TYPES = new HashSet<>(java.util.Arrays.asList(
            "PhotoPicker", "MultiPhotoPicker", "VideoPicker", "AudioPicker", "SignatureCapture", "DocumentViewer", "InlinePhoto"));

    /** File names held by media fields in a submission (top level, repeatable rows, sub-form rows). */
    static void collectMedia(JsonObject values, Map<String, String> types, List<String> files) {
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            String type = types.get(e.getKey());
            JsonElement v = e.getValue();
            if (type != null && MEDIA_TYPES.contains(type)) {
                addFiles(v, files);
            } else if (v.isJsonArray()) {
                for (JsonElement row : v.getAsJsonArray()) {
                    if (row.isJsonObject()) {
                        JsonObject r = row.getAsJsonObject();
                        collectMedia(r.has("fields") && r.get("fields").isJsonObject() ? r.getAsJsonObject("fields") : r, types, files);
                    }
                }
            }
        }
    }

    private static void addFiles(JsonElement v, List<String> files) {
        if (v.isJsonPrimitive() && !v.getAsString().trim().isEmpty()) {
            files.add(v.getAsString().trim());
        } else if (v.isJsonArray()) {
            for (JsonElement item : v.getAsJsonArray()) {
                addFiles(item.isJsonObject() ? item.getAsJsonObject().get("photo") : item, files);
            }
        } else if (v.isJsonObject() && v.getAsJsonObject().has("photo")) {
            addFiles(v.getAsJsonObject().get("photo"), files);
        }
    }

    /** Rows of a list CSV with the client's escapes undone. */
    List<String[]> csvRows(String key) {
        List<String[]> rows = new ArrayList<>();
        byte[] bytes = buckets.get(MEDIA).get(key);
        if (bytes == null) {
            return rows;
        }
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] cells = line.split(",", -1);
            for (int i = 0; i < cells.length; i++) {
                cells[i] = cells[i].replace("&#44;", ",").replace("&#148;", "\"").replace("&#146;", "'")
                        .replace("&#9;", "\t").replace("&#92;", "\\").replace("&#10;", "\n").replace("&#13;", "\r")
                        .replace("&amp;", "&").trim();
            }
            rows.add(cells);
        }
        return rows;
    }

    static JsonPrimitive keyPath(String key) {
        return new JsonPrimitive(Http.obj("key", key).toString());
    }

    void log(String message) {
        if (verbose) {
            System.out.println("[stub-server] " + message);
        }
    }
}
