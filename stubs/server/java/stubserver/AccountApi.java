/*
 * Stand-in for the app's server (see StubServer): log-in, sessions, two-factor, password reset,
 * single sign-on, floating accounts, push registration and the region route.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

final class AccountApi {

    private static final long SMS_CODE_SECONDS = 600;
    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    void register(Http.Router r) {
        r.add("POST", "api/authenticate", Http.Auth.NONE, this::authenticate);
        r.add("GET", "api/route", Http.Auth.NONE, this::route);
        r.add("GET", "api/{userId}/ssourl", Http.Auth.NONE, this::ssoUrl);
        r.add("GET", "sso/login", Http.Auth.NONE, this::ssoPage);
        r.add("POST", "sso/login", Http.Auth.NONE, this::ssoLogin);
        r.add("POST", "api/user/resetpass", Http.Auth.NONE, this::resetPassword);
        r.add("POST", "api/resendcode", Http.Auth.NONE, this::resendCode);
        r.add("GET", "api/tfa", Http.Auth.USER_OR_SETUP, this::twoFactorState);
        r.add("POST", "api/tfa/ga", Http.Auth.USER_OR_SETUP, this::newAuthenticator);
        r.add("POST", "api/tfa/ga/validate", Http.Auth.USER_OR_SETUP, this::validateAuthenticator);
        r.add("DELETE", "api/tfa/ga", Http.Auth.USER_OR_SETUP, this::deleteAuthenticator);
        r.add("POST", "api/tfa/sms", Http.Auth.USER_OR_SETUP, this::newSmsNumber);
        r.add("POST", "api/tfa/sms/validate", Http.Auth.USER_OR_SETUP, this::validateSms);
        r.add("DELETE", "api/tfa/sms", Http.Auth.USER_OR_SETUP, this::deleteSms);
        r.add("POST", "api/tfa/backupcodes", Http.Auth.USER_OR_SETUP, this::newBackupCodes);
        r.add("DELETE", "api/tfa/backupcodes", Http.Auth.USER_OR_SETUP, this::deleteBackupCodes);
        r.add("POST", "api/pushnotifications/deviceregister", Http.Auth.USER, this::registerDevice);
        r.add("GET", "api/floatinguser", Http.Auth.USER, this::floatingAccounts);
        r.add("PUT", "api/floatinguser", Http.Auth.USER, this::switchAccount);
        r.add("GET", "api/floatinguserpostoverride/{accountId}", Http.Auth.USER, this::postOverride);
    }

    // ---------------------------------------------------------------- log-in

    private Http.Reply authenticate(Http.Request req) {
        JsonObject body = req.json();
        String deviceId = Http.str(body, "deviceId");
        String authCode = Http.str(body, "authCode").trim();
        if ("null".equals(authCode)) {
            authCode = "";
        }

        Store.User user = null;
        boolean singleSignOn = false;
        String basic = req.header("Authorization");
        if (basic.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = Http.base64Decode(basic.substring(6));
            int colon = pair.indexOf(':');
            if (colon > 0) {
                Store.User candidate = store.userByName(pair.substring(0, colon));
                if (candidate != null && candidate.password.equals(pair.substring(colon + 1))) {
                    user = candidate;
                }
            }
        } else {
            Store.Session s = store.liveSession(req.header("X-Gatekeeper-SessionToken"));
            if (s != null && s.kind == Store.SessionKind.USER) {
                user = store.users.get(s.userId);
                singleSignOn = true;
            }
        }
        if (user == null) {
            store.log("authenticate: bad credentials");
            return Http.fail(401, "Invalid user name or password.");
        }
        if (user.passwordExpired) {
            return Http.fail(410, "Your password has expired. Please reset it.");
        }
        if (!singleSignOn && user.hasTwoFactor() && !user.trustedDevices.contains(deviceId)) {
            if (authCode.isEmpty() || !checkSecondFactor(user, authCode)) {
                if (authCode.isEmpty() && !user.smsNumber.isEmpty()) {
                    sendSms(user, user.smsNumber);
                }
                return Http.envelope(409, authCode.isEmpty() ? "Two factor authentication code required." : "Invalid authentication code.",
                        twoFactorData(user));
            }
            user.trustedDevices.add(deviceId);
        } else if (!singleSignOn && user.twoFactorRequired && !user.hasTwoFactor()) {
            Store.Session setup = store.newSession(Store.SessionKind.SETUP, user.userId, user.activeAccountId);
            setup.deviceId = deviceId;
            return Http.envelope(408, "Two factor authentication must be set up.", Http.obj("sessionToken", setup.token));
        }

        Store.Session session = store.newSession(Store.SessionKind.USER, user.userId, user.activeAccountId);
        session.deviceId = deviceId;
        store.log("authenticate: " + user.userName + " account " + user.activeAccountId);
        return Http.ok(loginData(user, session));
    }

    private boolean checkSecondFactor(Store.User user, String code) {
        if (Totp.verify(user.gaSecret, code)) {
            return true;
        }
        if (!user.smsCode.isEmpty() && user.smsCode.equals(code) && System.currentTimeMillis() / 1000 < user.smsCodeExpires) {
            user.smsCode = "";
            return true;
        }
        String digits = code.replaceAll("[^0-9]", "");
        return !digits.isEmpty() && user.backupCodes.remove(digits);
    }

    private JsonObject loginData(Store.User user, Store.Session session) {
        Store.Account account = store.accounts.get(user.activeAccountId);
        JsonObject d = new JsonObject();
        d.addProperty("sessionToken", session.token);
        d.addProperty("sessionExpiration", session.expires.toString());
        d.addProperty("userId", user.userId);
        d.addProperty("accountId", user.activeAccountId);
        d.addProperty("userName", user.userName);
        d.addProperty("firstName", user.firstName);
        d.addProperty("lastName", user.lastName);
        d.addProperty("email", user.email);
        for (String menu : Store.MENUS) {
            d.addProperty(menu + "MenuHidden", user.hiddenMenus.contains(menu));
        }
        d.addProperty("defaultDateFormat", user.defaultDateFormat);
        d.addProperty("customMenuFile", account.customMenuFile);
        d.addProperty("customMenuVersion", account.customMenuVersion);
        d.addProperty("termsUrl", account.termsUrl);
        d.addProperty("daysToKeepSubmittedForms", account.daysToKeepSubmittedForms);
        d.addProperty("hasTwoFactor", user.hasTwoFactor() || user.twoFactorRequired);
        if (account.dataPostOverride != null) {
            for (String key : new String[] {"dataPostURLOverride", "mediaPostURLOverride", "dataPostSecurityMethod",
                    "dataPostUserName", "dataPostPassword", "dataPostAPIKey"}) {
                d.add(key, account.dataPostOverride.get(key));
            }
        }
        return d;
    }

    private JsonObject twoFactorData(Store.User user) {
        String number = user.smsNumber;
        return Http.obj("hasGA", !user.gaSecret.isEmpty(), "hasSMS", !number.isEmpty(), "hasBU", !user.backupCodes.isEmpty(),
                "smsLastFour", number.length() >= 4 ? number.substring(number.length() - 4) : number);
    }

    private void sendSms(Store.User user, String number) {
        user.smsCode = String.format("%06d", store.random.nextInt(1_000_000));
        user.smsCodeExpires = System.currentTimeMillis() / 1000 + SMS_CODE_SECONDS;
        store.log("SMS to " + number + ": your code is " + user.smsCode);
    }

    private Http.Reply route(Http.Request req) {
        if (store.userByName(req.query("username")) == null) {
            return Http.fail(404, "Unknown user.");
        }
        return Http.ok(Http.obj("route", store.baseUrl));
    }

    private Http.Reply resetPassword(Http.Request req) {
        String name = Http.str(req.json(), "email");
        Store.User user = store.userByName(name);
        if (user == null) {
            return Http.fail(404, "No account was found for " + name + ".");
        }
        store.resetRequests.add(user.userName);
        store.log("password reset mail to " + user.email);
        return Http.ok(new JsonObject());
    }

    private Http.Reply resendCode(Http.Request req) {
        Store.User user = store.userByName(Http.str(req.json(), "username"));
        if (user == null || user.smsNumber.isEmpty()) {
            return Http.fail(400, "No SMS number is set up for this user.");
        }
        sendSms(user, user.smsNumber);
        return Http.ok(new JsonObject());
    }

    // ---------------------------------------------------------------- single sign-on

    private Http.Reply ssoUrl(Http.Request req) {
        if (store.users.get(req.intParam("userId")) == null) {
            return Http.fail(404, "Unknown user.");
        }
        String url = store.baseUrl + "sso/login?user=" + URLEncoder.encode(req.param("userId"), StandardCharsets.UTF_8);
        return Http.envelope(201, "", Http.obj("ssoUrl", url));
    }

    private Http.Reply ssoPage(Http.Request req) {
        String user = req.query("user").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        String returnUrl = req.query("returnUrl").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return Http.text(200, "text/html; charset=utf-8", "<html><body><h1>Sign in</h1><form method=\"post\" action=\"login\">"
                + "<input name=\"userName\" value=\"" + user + "\"><input name=\"password\" type=\"password\">"
                + "<input type=\"hidden\" name=\"returnUrl\" value=\"" + returnUrl + "\"><button>Sign in</button></form></body></html>");
    }

    private Http.Reply ssoLogin(Http.Request req) {
        Map<String, String> form = new java.util.HashMap<>();
        for (String pair : req.text().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Store.User user = store.userByName(form.getOrDefault("userName", ""));
        if (user == null || !user.password.equals(form.getOrDefault("password", ""))) {
            return Http.text(401, "text/html; charset=utf-8", "<html><body>Sign-in failed.</body></html>");
        }
        Store.Session s = store.newSession(Store.SessionKind.USER, user.userId, user.activeAccountId);
        String returnUrl = form.getOrDefault("returnUrl", "");
        if (!returnUrl.isEmpty()) {
            String location = returnUrl + (returnUrl.contains("?") ? "&" : "?") + "sessionToken=" + s.token;
            return Http.empty(302).header("Location", location).header("X-Gatekeeper-SessionToken", s.token);
        }
        return Http.text(200, "text/html; charset=utf-8", "<html><body>Signed in. sessionToken=" + s.token + "</body></html>")
                .header("X-Gatekeeper-SessionToken", s.token);
    }

    // ---------------------------------------------------------------- two-factor set-up

    private Store.User user(Http.Request req) {
        return store.users.get(req.session.userId);
    }

    private Http.Reply twoFactorState(Http.Request req) {
        return Http.ok(twoFactorData(user(req)));
    }

    private Http.Reply newAuthenticator(Http.Request req) throws Exception {
        Store.User user = user(req);
        user.pendingGaSecret = Totp.newSecret(store.random);
        String account = store.accounts.get(user.homeAccountId).accountName;
        String uri = "otpauth://totp/" + URLEncoder.encode(account + ":" + user.userName, StandardCharsets.UTF_8).replace("+", "%20")
                + "?secret=" + user.pendingGaSecret + "&issuer=" + URLEncoder.encode(account, StandardCharsets.UTF_8).replace("+", "%20");
        return Http.created(Http.obj("googleCode", user.pendingGaSecret, "qrCode", qrPng(uri)));
    }

    /** The otpauth URI as a QR code in a PNG, Base64 (no line breaks). */
    private static String qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                Collections.singletonMap(EncodeHintType.MARGIN, 2));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private Http.Reply validateAuthenticator(Http.Request req) {
        Store.User user = user(req);
        String secret = user.pendingGaSecret.isEmpty() ? user.gaSecret : user.pendingGaSecret;
        if (!Totp.verify(secret, req.query("code"))) {
            return Http.fail(400, "Invalid authenticator code.");
        }
        user.gaSecret = secret;
        user.pendingGaSecret = "";
        trustSetupDevice(req, user);
        return Http.ok(new JsonObject());
    }

    private Http.Reply deleteAuthenticator(Http.Request req) {
        Store.User user = user(req);
        user.gaSecret = "";
        user.pendingGaSecret = "";
        return Http.ok(new JsonObject());
    }

    private Http.Reply newSmsNumber(Http.Request req) {
        String number = req.query("number").trim();
        if (!number.matches("\\+[0-9]{8,15}")) {
            return Http.fail(400, "Enter the number with its country code, e.g. +15555550100.");
        }
        Store.User user = user(req);
        user.pendingSmsNumber = number;
        sendSms(user, number);
        return Http.ok(new JsonObject());
    }

    private Http.Reply validateSms(Http.Request req) {
        Store.User user = user(req);
        String code = req.query("code").trim();
        if (user.smsCode.isEmpty() || !user.smsCode.equals(code) || System.currentTimeMillis() / 1000 >= user.smsCodeExpires) {
            return Http.fail(400, "Invalid SMS code.");
        }
        if (!user.pendingSmsNumber.isEmpty()) {
            user.smsNumber = user.pendingSmsNumber;
            user.pendingSmsNumber = "";
        }
        user.smsCode = "";
        trustSetupDevice(req, user);
        return Http.ok(new JsonObject());
    }

    private Http.Reply deleteSms(Http.Request req) {
        Store.User user = user(req);
        user.smsNumber = "";
        user.pendingSmsNumber = "";
        return Http.ok(new JsonObject());
    }

    private Http.Reply newBackupCodes(Http.Request req) {
        Store.User user = user(req);
        user.backupCodes.clear();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            String code = String.format("%08d", store.random.nextInt(100_000_000));
            user.backupCodes.add(code);
            text.append(i > 0 ? "\n" : "").append(code);
        }
        return Http.created(Http.obj("codes", text.toString()));
    }

    private Http.Reply deleteBackupCodes(Http.Request req) {
        user(req).backupCodes.clear();
        return Http.ok(new JsonObject());
    }

    /** A method proven during a set-up session vouches for the device that logged in. */
    private void trustSetupDevice(Http.Request req, Store.User user) {
        if (req.session.kind == Store.SessionKind.SETUP) {
            user.trustedDevices.add(req.session.deviceId);
        }
    }

    // ---------------------------------------------------------------- devices and accounts

    private Http.Reply registerDevice(Http.Request req) {
        String id = Http.str(req.json(), "registrationId").trim();
        if (id.isEmpty() || "null".equals(id)) {
            return Http.fail(400, "registrationId is required.");
        }
        Store.User user = user(req);
        if (!user.deviceRegistrations.contains(id)) {
            user.deviceRegistrations.add(id);
        }
        return Http.ok(new JsonObject());
    }

    private Http.Reply floatingAccounts(Http.Request req) {
        Store.User user = user(req);
        JsonArray list = new JsonArray();
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        ids.add(user.homeAccountId);
        ids.addAll(user.floatingAccounts);
        for (int id : ids) {
            Store.Account a = store.accounts.get(id);
            JsonObject override = a.dataPostOverride == null ? new JsonObject() : a.dataPostOverride;
            list.add(Http.obj("accountId", a.accountId, "accountName", a.accountName, "userId", user.userId,
                    "isHomeAccount", id == user.homeAccountId, "isSelected", id == user.activeAccountId,
                    "hasDataPostUrlOverride", !Http.str(override, "dataPostURLOverride").isEmpty(),
                    "hasMediaPostUrlOverride", !Http.str(override, "mediaPostURLOverride").isEmpty()));
        }
        return Http.ok(Http.obj("accounts", list));
    }

    private Http.Reply switchAccount(Http.Request req) {
        JsonObject body = req.json();
        Store.User user = user(req);
        int accountId = Http.num(body, "accountId");
        if (Http.num(body, "userId") != user.userId) {
            return Http.fail(403, "Not your user.");
        }
        if (accountId != user.homeAccountId && !user.floatingAccounts.contains(accountId)) {
            return Http.fail(403, "You may not use account " + accountId + ".");
        }
        user.activeAccountId = Http.bool(body, "isActivateFloat") ? accountId : user.homeAccountId;
        store.log(user.userName + " now in account " + user.activeAccountId);
        return Http.ok(new JsonObject());
    }

    private Http.Reply postOverride(Http.Request req) {
        Store.User user = user(req);
        int accountId = req.intParam("accountId");
        Store.Account a = store.accounts.get(accountId);
        if (a == null || (accountId != user.homeAccountId && !user.floatingAccounts.contains(accountId))) {
            return Http.fail(403, "You may not use account " + accountId + ".");
        }
        if (a.dataPostOverride == null) {
            return Http.fail(404, "Account " + accountId + " has no data post override.");
        }
        return Http.ok(Http.obj("dataPostOverride", a.dataPostOverride.deepCopy()));
    }
}
