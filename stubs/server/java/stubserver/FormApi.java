/*
 * Stand-in for the app's server (see StubServer): forms, libraries, dispatches (inbox, status,
 * recall), workflow recipients and anonymous dispatch links.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class FormApi {

    static final List<String> STATUSES = java.util.Arrays.asList("Dispatched", "OnDevice", "Started", "Completed");
    private final Store store;

    FormApi(Store store) {
        this.store = store;
    }

    void register(Http.Router r) {
        r.add("GET", "api/user/form", Http.Auth.USER, this::formList);
        r.add("GET", "api/form/version/{formId}", Http.Auth.USER, this::formVersion);
        r.add("GET", "api/form/formpackage/{libraryId}", Http.Auth.USER, this::libraryForms);
        r.add("GET", "api/form/{formId}", Http.Auth.USER, this::form);
        r.add("GET", "api/user/{userId}/formlibrarylist", Http.Auth.USER, this::libraries);
        r.add("GET", "api/user/formdispatch", Http.Auth.USER, this::dispatchList);
        r.add("GET", "api/formdispatch/{id}", Http.Auth.USER, this::dispatch);
        r.add("POST", "api/formdispatch/status", Http.Auth.USER, this::dispatchStatus);
        r.add("PUT", "api/formdispatch/recall", Http.Auth.USER, this::recall);
        r.add("POST", "api/workflowinfo", Http.Auth.USER, this::workflowInfo);
        r.add("POST", "api/workflowinfoanonymous", Http.Auth.ANON, this::workflowInfo);
        r.add("GET", "api/formdispatchanon/statusretrieve/{token*}", Http.Auth.NONE, this::anonStatus);
        r.add("GET", "api/sessiontoken", Http.Auth.NONE, this::anonSession);
        r.add("GET", "api/formanondispatch/{token*}", Http.Auth.ANON, this::anonForm);
        r.add("POST", "api/formdispatchanon/status", Http.Auth.ANON, this::anonSetStatus);
    }

    private Store.FormRec accountForm(Http.Request req, int formId) {
        Store.FormRec f = store.forms.get(formId);
        return f != null && f.accountId == req.session.accountId ? f : null;
    }

    // ---------------------------------------------------------------- forms and libraries

    private Http.Reply formList(Http.Request req) {
        JsonArray list = new JsonArray();
        for (Store.FormRec f : store.forms.values()) {
            if (f.accountId == req.session.accountId && f.assignedTo.contains(req.session.userId)) {
                list.add(store.formSimple(f));
            }
        }
        return Http.ok(Http.obj("forms", list));
    }

    /** Raw text the client cuts up by hand: attributes first, formJson last. */
    private Http.Reply form(Http.Request req) {
        Store.FormRec f = accountForm(req, req.intParam("formId"));
        if (f == null) {
            return Http.envelope(404, 404, "Form not found.", null);
        }
        String text = "{\"code\":200,\"error\":\"\",\"data\":{\"formId\":" + f.formId
                + ",\"formName\":" + Http.GSON.toJson(f.formName)
                + ",\"version\":" + f.version
                + ",\"formThumbnailFileName\":" + Http.GSON.toJson(f.thumbnail)
                + ",\"updatedAt\":" + Http.GSON.toJson(f.updatedAt)
                + ",\"formJson\":" + Http.GSON.toJson(store.servedDefinition(f)) + "}}";
        return Http.json(200, text);
    }

    private Http.Reply formVersion(Http.Request req) {
        Store.FormRec f = accountForm(req, req.intParam("formId"));
        if (f == null) {
            return Http.fail(404, "Form not found.");
        }
        return Http.ok(Http.obj("version", f.version, "data", Http.obj("version", f.version)));
    }

    private Http.Reply libraries(Http.Request req) {
        if (req.intParam("userId") != req.session.userId) {
            return Http.envelope(403, 403, "Not your user.", null);
        }
        JsonArray list = new JsonArray();
        for (JsonObject lib : store.libraries.values()) {
            if (Http.num(lib, "accountId") == req.session.accountId) {
                list.add(Http.obj("libraryId", Http.num(lib, "libraryId"), "libraryName", Http.str(lib, "libraryName"),
                        "count", lib.getAsJsonArray("formIds").size()));
            }
        }
        return Http.ok(Http.obj("formLibraryList", list));
    }

    private Http.Reply libraryForms(Http.Request req) {
        JsonObject lib = store.libraries.get(req.intParam("libraryId"));
        if (lib == null || Http.num(lib, "accountId") != req.session.accountId) {
            return Http.fail(404, "Library not found.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement id : lib.getAsJsonArray("formIds")) {
            Store.FormRec f = store.forms.get(id.getAsInt());
            if (f != null) {
                list.add(store.formSimple(f));
            }
        }
        return Http.ok(Http.obj("forms", list));
    }

    // ---------------------------------------------------------------- dispatches

    private Http.Reply dispatchList(Http.Request req) {
        JsonArray list = new JsonArray();
        for (Store.Dispatch d : store.dispatches.values()) {
            if (d.userId == req.session.userId && d.userId > 0 && d.accountId == req.session.accountId && d.open()) {
                Store.FormRec f = store.forms.get(d.formId);
                list.add(Http.obj("id", d.id, "formId", d.formId, "formName", f.formName,
                        "version", Http.num(d.formJson, "version"), "message", d.message,
                        "referenceId", d.referenceId, "updatedAt", d.updatedAt));
            }
        }
        return Http.ok(Http.obj("forms", list));
    }

    private Store.Dispatch ownDispatch(Http.Request req, int id) {
        Store.Dispatch d = store.dispatches.get(id);
        return d != null && d.userId == req.session.userId && d.userId > 0 && d.open() ? d : null;
    }

    private Http.Reply dispatch(Http.Request req) {
        Store.Dispatch d = ownDispatch(req, req.intParam("id"));
        if (d == null) {
            return Http.fail(404, "Dispatch not found.");
        }
        return Http.ok(Http.obj("form", Http.obj("id", d.id, "referenceId", d.referenceId, "message", d.message,
                "updatedAt", d.updatedAt, "preview", d.preview, "formJson", d.formJson)));
    }

    private Http.Reply dispatchStatus(Http.Request req) {
        JsonObject body = req.json();
        Store.Dispatch d = ownDispatch(req, Http.num(body, "dispatchId"));
        if (d == null || Http.num(body, "userId") != req.session.userId) {
            return Http.fail(404, "Dispatch not found.");
        }
        return setStatus(d, Http.str(body, "dispatchStatus"));
    }

    private Http.Reply setStatus(Store.Dispatch d, String status) {
        if (!STATUSES.contains(status)) {
            return Http.fail(400, "Unknown dispatch status " + status + ".");
        }
        if (STATUSES.indexOf(status) > STATUSES.indexOf(d.status())) {
            d.statusHistory.add(status);
            d.updatedAt = Store.now();
        }
        store.log("dispatch " + d.id + " -> " + d.status());
        return Http.created(Http.obj("dispatchStatus", d.status()));
    }

    private Http.Reply recall(Http.Request req) {
        Store.Dispatch d = ownDispatch(req, Http.num(req.json(), "dispatchRecipientId"));
        if (d == null) {
            return Http.fail(404, "Dispatch not found.");
        }
        d.statusHistory.add("Recalled");
        return Http.ok(new JsonObject());
    }

    // ---------------------------------------------------------------- workflow

    private Http.Reply workflowInfo(Http.Request req) {
        JsonObject body = req.json();
        Store.FormRec f = accountForm(req, Http.num(body, "formId"));
        List<JsonObject> stages = f == null ? null : store.workflows.get(f.formId);
        if (stages == null) {
            return Http.fail(404, "This form has no workflow.");
        }
        String stage = Http.str(body, "stage");
        int index = -1;
        for (int i = 0; i < stages.size(); i++) {
            if (Http.str(stages.get(i), "name").equalsIgnoreCase(stage)) {
                index = i;
            }
        }
        if (index < 0) {
            return Http.fail(404, "Unknown workflow stage " + stage + ".");
        }
        // The next stage goes to one of its recipients, or to the email that its form field holds
        JsonObject next = index + 1 < stages.size() ? stages.get(index + 1) : null;
        if (next != null && Http.bool(next, "useFieldForUsername")) {
            return Http.ok(Http.obj("useFieldForUsername", true, "fieldKey", Http.str(next, "fieldKey")));
        }
        JsonArray recipients = new JsonArray();
        if (next != null) {
            for (JsonElement id : next.getAsJsonArray("recipients")) {
                Store.User u = store.users.get(id.getAsInt());
                recipients.add(Http.obj("userId", u.userId, "email", u.email, "fullName", u.fullName()));
            }
        }
        return Http.ok(Http.obj("useFieldForUsername", false, "recipients", recipients));
    }

    // ---------------------------------------------------------------- anonymous dispatch links

    private Store.Dispatch anonDispatch(String token) {
        for (Store.Dispatch d : store.dispatches.values()) {
            if (!d.anonToken.isEmpty() && d.anonToken.equals(token)) {
                return d;
            }
        }
        return null;
    }

    private Http.Reply anonStatus(Http.Request req) {
        Store.Dispatch d = anonDispatch(Http.base64Decode(req.param("token")));
        if (d == null) {
            return Http.fail(404, "Unknown link.");
        }
        return Http.ok(Http.obj("dispatchStatus", d.status()));
    }

    private Http.Reply anonSession(Http.Request req) {
        String token = Http.base64Decode(req.query("tokenId"));
        Store.Dispatch d = anonDispatch(token);
        if (d == null || "Recalled".equals(d.status())) {
            return Http.fail(401, "This link is not valid.");
        }
        Store.Session s = store.newSession(Store.SessionKind.ANON, 0, d.accountId);
        s.anonToken = token;
        return Http.ok(Http.obj("sessionToken", s.token, "sessionExpiration", s.expires.toString(),
                "accountId", d.accountId, "userId", 0, "email", d.email, "userName", d.email));
    }

    private Http.Reply anonForm(Http.Request req) {
        Store.Dispatch d = anonDispatch(Http.base64Decode(req.param("token")));
        if (d == null || !d.anonToken.equals(req.session.anonToken)) {
            return Http.fail(404, "Unknown link.");
        }
        return Http.ok(Http.obj("form", Http.obj("id", d.id, "message", d.message, "updatedAt", d.updatedAt,
                "formJson", d.formJson)));
    }

    private Http.Reply anonSetStatus(Http.Request req) {
        JsonObject body = req.json();
        Store.Dispatch d = anonDispatch(Http.base64Decode(Http.str(body, "tokenId")));
        if (d == null || !d.anonToken.equals(req.session.anonToken)) {
            return Http.fail(404, "Unknown link.");
        }
        return setStatus(d, Http.str(body, "dispatchStatus"));
    }
}
