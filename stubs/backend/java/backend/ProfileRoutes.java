package backend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile calls of the backend stand-in: profile details, profile update, email change (no mail
 * service here: the verification mail is printed and the address stays unverified) and the
 * profile picture upload.
 */
final class ProfileRoutes {
    private final BackendServer server;
    private final State state;

    ProfileRoutes(BackendServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.path("api/profile_details", server.signedIn(this::profileDetails));
        server.path("api/change_email", server.signedIn(this::changeEmail));
        server.path("api/cancel_email", server.signedIn(this::cancelEmail));
        server.op("api/profile", "update_user_profile", server.signedIn(this::updateProfile));
        server.op("api/auth", "upload_file", server.signedIn(this::uploadFile));
        server.op("api/profile", "updateprofileimage", server.signedIn(this::updateProfileImage));
    }

    /** Already carries a query, as the app appends "&t=...". */
    static String pictureUrl(UserRecord user) {
        return BackendServer.BASE_URL + "images/profile/" + user.userInfoId + "?v=1";
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private JSONObject profileDetails(Http.Request r, UserRecord user) throws JSONException {
        return Http.ok("", new JSONObject()
                .put("profile_display_image", pictureUrl(user))
                .put("profile_first_name", user.firstName)
                .put("profile_last_name", user.lastName)
                .put("profile_display_name", user.displayName)
                .put("profile_dob", orNull(user.dob))
                .put("profile_gender", orNull(user.gender))
                .put("profile_r_status", orNull(user.rStatus))
                .put("user_email", orNull(user.email))
                .put("user_unverified_email", user.unverifiedEmail == null ? "" : user.unverifiedEmail)
                .put("user_mobile", user.mobile)
                .put("user_name", user.userName));
    }

    private JSONObject changeEmail(Http.Request r, UserRecord user) throws JSONException {
        String email = r.get("email_id").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Http.fail("Please enter a valid email address.");
        }
        if (email.equalsIgnoreCase(user.email)) {
            return Http.fail("This is already your email address.");
        }
        user.unverifiedEmail = email;
        System.out.println("Mail to " + email + ": verify this address for your Joispot account " + user.userName);
        return Http.ok("A verification link has been sent to " + email + ".", null);
    }

    private JSONObject cancelEmail(Http.Request r, UserRecord user) throws JSONException {
        user.unverifiedEmail = null;
        return Http.ok("The email change has been cancelled.", null);
    }

    private JSONObject updateProfile(Http.Request r, UserRecord user) throws JSONException {
        String first = r.get("first_name").trim();
        String last = r.get("last_name").trim();
        if (first.isEmpty() || last.isEmpty()) {
            return Http.fail("Please enter your first and last name.");
        }
        user.firstName = first;
        user.lastName = last;
        user.displayName = first + " " + last;
        if (r.get("gender").matches("[MF]")) {
            user.gender = r.get("gender");
        }
        if (r.get("r_status").matches("[SM]")) {
            user.rStatus = r.get("r_status");
        }
        if (r.get("birth_date").matches("\\d{2}/\\d{2}/\\d{4}")) {
            user.dob = r.get("birth_date");
        }
        String email = r.get("email").trim();
        boolean emailKept = email.isEmpty() || email.equalsIgnoreCase(user.email) || email.equalsIgnoreCase(user.unverifiedEmail);
        boolean passwordSet = !r.get("password").isEmpty();
        if (passwordSet) {
            user.password = r.get("password");
        }
        return Http.ok("Your profile has been updated.", new JSONObject()
                .put("email_success", emailKept ? 1 : 0)
                .put("email_message", emailKept ? "" : "Use Change email to change your email address.")
                .put("password_success", passwordSet ? 1 : 0));
    }

    private JSONObject uploadFile(Http.Request r, UserRecord user) throws JSONException {
        Http.Upload file = r.files.get("file");
        if (file == null || file.bytes.length == 0) {
            return Http.error("invalid_file", "Please choose a picture to upload.");
        }
        String ext = file.fileName.contains(".") ? file.fileName.substring(file.fileName.lastIndexOf('.') + 1).toLowerCase() : "";
        if (!ext.matches("jpe?g|png")) {
            return Http.error("invalid_file", "Only JPG and PNG pictures can be uploaded.");
        }
        String lotId = String.valueOf(state.nextId());
        state.uploads.put(lotId, file);
        return new JSONObject().put("result", "success").put("msg", new JSONObject()
                .put("file_name", file.fileName)
                .put("file_path", "uploads/" + lotId)
                .put("file_ext", ext)
                .put("file_size", String.valueOf(file.bytes.length))
                .put("lot_id", lotId)
                .put("lot_sub_path", "profile"));
    }

    private JSONObject updateProfileImage(Http.Request r, UserRecord user) throws JSONException {
        Http.Upload file = state.uploads.get(r.get("lot_id"));
        if (file == null || !file.fileName.equals(r.get("file_name"))) {
            return Http.error("invalid_file", "The uploaded picture was not found.");
        }
        user.picture = file.bytes;
        user.pictureType = "png".equals(r.get("file_ext")) ? "image/png" : "image/jpeg";
        return Http.ok("Your profile picture has been updated.", null);
    }
}
