package backend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in and device calls of the backend stand-in: the SMS and missed-call sign-in, the mobile
 * number change, the app version check, push token registration and the hotspot's captive login.
 */
final class AuthRoutes {
    private final BackendServer server;
    private final State state;
    private final Catalogue catalogue;

    AuthRoutes(BackendServer server) {
        this.server = server;
        this.state = server.state;
        this.catalogue = server.catalogue;
    }

    void register() {
        server.op("api/auth", "send_otp", this::sendOtp);
        server.op("api/auth", "resend_otp", server.signedIn(this::resendOtp));
        server.op("api/auth", "verify_otp", server.signedIn(this::verifyOtp));
        server.op("api/auth", "signup", this::signup);
        server.op("api/auth", "getverifyOtpMissCall", this::missedCallFlag);
        server.op("api/auth", "sendOtpForMissedCall", this::sendOtpForMissedCall);
        server.op("api/auth", "getUserSessionAndService", this::missedCallSignIn);
        server.op("api/profile", "cancelverifycode", server.signedIn(this::cancelVerifyCode));
        server.op("api/mobile", "checkAppVersion", this::checkAppVersion);
        server.op("api/mobile", "persistMobileToken", this::persistMobileToken);
        server.op("api/mobile", "captivelogin", server.signedIn(this::captiveLogin));
    }

    private static boolean validMobile(String mobile) {
        return mobile.matches("\\d{10}");
    }

    private JSONObject sendOtp(Http.Request r) throws JSONException {
        String mobile = r.get("mobile_number");
        if (!validMobile(mobile)) {
            return Http.fail("Please enter a valid 10 digit mobile number.");
        }
        if ("edit_mobile".equals(r.get("type"))) {
            UserRecord user = state.bySession(r);
            if (user == null) {
                return Http.timeout();
            }
            if (state.users.containsKey(mobile)) {
                return Http.fail("This mobile number is already registered.");
            }
            user.pendingMobile = mobile;
            state.sendOtp(mobile, "edit_mobile:" + user.k);
            return Http.ok("A verification code has been sent to " + mobile + ".", null);
        }
        state.sendOtp(mobile, "register");
        JSONObject settings = catalogue.object("otp");
        return Http.ok("A verification code has been sent to " + mobile + ".", new JSONObject()
                .put("otp_length", settings.getInt("length"))
                .put("resend_otp_duration", settings.getInt("resend_otp_duration"))
                .put("resend_otp_retries", settings.getInt("resend_otp_retries")));
    }

    private JSONObject resendOtp(Http.Request r, UserRecord user) throws JSONException {
        if (!r.get("mobile_number").equals(user.pendingMobile)) {
            return Http.fail("Request a verification code for this number first.");
        }
        state.sendOtp(user.pendingMobile, "edit_mobile:" + user.k);
        return Http.ok("A new verification code has been sent.", null);
    }

    private JSONObject verifyOtp(Http.Request r, UserRecord user) throws JSONException {
        String mobile = r.get("mobile_number");
        if (!mobile.equals(user.pendingMobile) || !state.checkOtp(mobile, "edit_mobile:" + user.k, r.get("verify_code"))) {
            return Http.fail("The verification code is wrong or has expired.");
        }
        state.users.remove(user.mobile);
        if (user.displayName.equals(user.mobile)) {
            user.displayName = mobile;
        }
        user.mobile = mobile;
        user.pendingMobile = null;
        state.users.put(mobile, user);
        return Http.ok("Your mobile number has been changed to " + mobile + ".", null);
    }

    private JSONObject cancelVerifyCode(Http.Request r, UserRecord user) throws JSONException {
        if (user.pendingMobile != null) {
            state.otps.remove(user.pendingMobile);
            user.pendingMobile = null;
        }
        return Http.ok("The mobile number change has been cancelled.", null);
    }

    private JSONObject signup(Http.Request r) throws JSONException {
        String mobile = r.get("mobile_number");
        if (!state.checkOtp(mobile, "register", r.get("verification_code"))) {
            return Http.fail("The verification code is wrong or has expired.");
        }
        return signIn(mobile, r);
    }

    private JSONObject missedCallFlag(Http.Request r) throws JSONException {
        return Http.ok("", new JSONObject()
                .put("getverify_otp_miss_call", catalogue.object("missed_call").getInt("enabled")));
    }

    private JSONObject sendOtpForMissedCall(Http.Request r) throws JSONException {
        String mobile = r.get("mobile_number");
        if (!validMobile(mobile)) {
            return Http.fail("Please enter a valid 10 digit mobile number.");
        }
        state.missedCallRequests.put(mobile, System.currentTimeMillis());
        String number = catalogue.object("missed_call").getString("callback_number");
        return Http.ok("Give a missed call to " + number + " to verify your number.",
                new JSONObject().put("callback_number", number));
    }

    /** Signs in a number whose missed call the telephone network reported after it asked. */
    private JSONObject missedCallSignIn(Http.Request r) throws JSONException {
        String mobile = r.get("mobile_number");
        Long asked = state.missedCallRequests.get(mobile);
        Long called = state.missedCalls.get(mobile);
        long validity = catalogue.object("missed_call").getLong("validity_minutes") * 60000L;
        if (asked == null || called == null || called < asked || called - asked > validity) {
            return Http.fail("No missed call has been received from this number.");
        }
        state.missedCallRequests.remove(mobile);
        state.missedCalls.remove(mobile);
        return signIn(mobile, r);
    }

    /** Signs the number up or in and issues a new session token c. */
    private JSONObject signIn(String mobile, Http.Request r) throws JSONException {
        UserRecord user = state.users.get(mobile);
        boolean created = user == null;
        if (created) {
            user = state.createUser(mobile);
        }
        user.c = State.token();
        state.keepPushToken(r);
        String message = created
                ? "Welcome to Joispot! Your free Wi-Fi service is active till " + user.services.get(0).current.validTo + "."
                : "Welcome back to Joispot.";
        return Http.ok(message, new JSONObject()
                .put("activity_type", created ? "signup" : "signin")
                .put("k", user.k)
                .put("c", user.c)
                .put("profile_display_name", user.displayName)
                .put("profile_pic_url", ProfileRoutes.pictureUrl(user))
                .put("user_name", user.userName)
                .put("show_msg_flag", created)
                .put("joispot_users_info_id", user.userInfoId));
    }

    private JSONObject checkAppVersion(Http.Request r) throws JSONException {
        JSONObject served = catalogue.object("app_version");
        String latest = served.getString("appVersion");
        String isUpdate = compareVersions(latest, r.get("app_version")) > 0 ? "1" : "0";
        return Http.ok("", new JSONObject()
                .put("isUpdate", isUpdate)
                .put("forceUpdate", "1".equals(isUpdate) && "1".equals(served.getString("forceUpdate")) ? "1" : "0")
                .put("forceUpdateEffectiveDate", served.getString("forceUpdateEffectiveDate"))
                .put("appVersion", latest)
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private JSONObject persistMobileToken(Http.Request r) throws JSONException {
        if (r.get("token").isEmpty()) {
            return Http.fail("No token was sent.");
        }
        state.pushTokens.put(r.get("device_id"), r.get("token"));
        return Http.ok("The token has been saved.", null);
    }

    /** Logs the user in at a hotspot: a known, active location and a live service with data left. */
    private JSONObject captiveLogin(Http.Request r, UserRecord user) throws JSONException {
        if (!user.userName.equalsIgnoreCase(r.get("user_name"))) {
            return Http.fail("The user name does not match this account.");
        }
        JSONObject location = catalogue.locationForBssid(r.get("bssid"));
        if (location == null || "0".equals(location.getString("is_active"))) {
            return Http.fail("This Wi-Fi is not a Joispot hotspot.");
        }
        state.refreshServices(user);
        UserRecord.Service service = user.service("3");
        if (service == null || !"Active".equals(service.status)) {
            return Http.fail("Your Joispot service is not active. Renew it in the app to go online.");
        }
        if (SyncRoutes.usedBytes(user, service) >= service.dataLimitMb * 1048576L) {
            return Http.fail("You have used all the data of your plan.");
        }
        user.sessions.add(new UserRecord.UsageSession(r.get("bssid").toLowerCase(), r.get("ip_addr")));
        JSONObject links = new JSONObject();
        String vendor = location.getString("vendor_link");
        String sponsor = location.getString("sponsor_link");
        if (!vendor.isEmpty() || !sponsor.isEmpty()) {
            links.put("vendor_link", vendor).put("sponsor_link", sponsor);
        }
        return Http.ok("You are logged in to Joispot-wifi.", new JSONObject().put("vendor_sponsor_data", links));
    }
}
