package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The backend stand-in's state: users by mobile number, the codes sent by SMS, missed calls,
 * uploaded files, the payment wallet service's sessions and balances, push tokens. Public, so that
 * test code can read and change it.
 */
public final class State {
    static final DateTimeFormatter DUE_DATE = DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static final SecureRandom RANDOM = new SecureRandom();

    public final Map<String, UserRecord> users = new LinkedHashMap<>();
    /** The last code sent to each mobile number. */
    public final Map<String, Otp> otps = new HashMap<>();
    /** Numbers that asked to sign in by missed call, with the time they asked. */
    public final Map<String, Long> missedCallRequests = new HashMap<>();
    /** Missed calls the telephone network reported, by calling number. */
    public final Map<String, Long> missedCalls = new HashMap<>();
    public final Map<String, Http.Upload> uploads = new HashMap<>();
    /** The payment wallet service's OTP sessions, by state token. */
    public final Map<String, PaytmSession> paytmSessions = new HashMap<>();
    /** The payment wallet service's balances by mobile number: 0 unless a test sets one. */
    public final Map<String, Double> paytmBalances = new HashMap<>();
    /** Push tokens by device id. */
    public final Map<String, String> pushTokens = new HashMap<>();
    private final Catalogue catalogue;
    private long nextId = 100000;

    State(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    public static final class Otp {
        public final String code;
        public final String purpose;
        public final long expiresAt;

        Otp(String code, String purpose, long expiresAt) {
            this.code = code;
            this.purpose = purpose;
            this.expiresAt = expiresAt;
        }
    }

    public static final class PaytmSession {
        public final String mobile;
        public final String userK;
        public final Otp otp;
        public String ssoToken;
        public String paytmToken;

        PaytmSession(String mobile, String userK, Otp otp) {
            this.mobile = mobile;
            this.userK = userK;
            this.otp = otp;
        }
    }

    static String digits(int n) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < n; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    static String token() {
        return Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE) + Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    synchronized long nextId() {
        return ++nextId;
    }

    /** Makes a code, keeps it as the number's last one and prints the SMS that would carry it. */
    Otp sendOtp(String mobile, String purpose) throws JSONException {
        JSONObject settings = catalogue.object("otp");
        Otp otp = new Otp(digits(settings.getInt("length")), purpose,
                System.currentTimeMillis() + settings.getInt("validity_minutes") * 60000L);
        otps.put(mobile, otp);
        System.out.println("SMS to " + mobile + ": Your " + ("paytm".equals(purpose) ? "payment wallet" : "Joispot")
                + " verification code : " + otp.code);
        return otp;
    }

    /** True, consuming the code, when it is the number's last code for this purpose and still valid. */
    boolean checkOtp(String mobile, String purpose, String code) {
        Otp otp = otps.get(mobile);
        if (otp == null || !otp.purpose.equals(purpose) || !otp.code.equals(code)
                || otp.expiresAt < System.currentTimeMillis()) {
            return false;
        }
        otps.remove(mobile);
        return true;
    }

    UserRecord bySession(Http.Request request) {
        return bySession(request.get("k"), request.get("c"));
    }

    UserRecord bySession(String k, String c) {
        for (UserRecord user : users.values()) {
            if (user.k.equals(k) && user.c != null && user.c.equals(c)) {
                return user;
            }
        }
        return null;
    }

    /** Keeps the push token that a sign-in or sync sent, by its device key. */
    void keepPushToken(Http.Request request) {
        if (!request.get("token").isEmpty()) {
            pushTokens.put(request.get("device_key"), request.get("token"));
        }
    }

    UserRecord byUserName(String userName) {
        for (UserRecord user : users.values()) {
            if (user.userName.equalsIgnoreCase(userName)) {
                return user;
            }
        }
        return null;
    }

    /** A new user gets the free Joispot service of the catalogue. */
    UserRecord createUser(String mobile) throws JSONException {
        String infoId = String.valueOf(nextId());
        UserRecord user = new UserRecord(mobile, token(), "JS" + infoId, infoId);
        JSONObject free = catalogue.object("free_service");
        UserRecord.Service service = new UserRecord.Service(String.valueOf(nextId()), "3");
        service.dataLimitMb = free.getLong("data_limit_mb");
        service.current = freeOrder(user, LocalDate.now());
        user.services.add(service);
        users.put(mobile, user);
        return user;
    }

    /** A paid order of the free plan, valid from the given day for the plan's validity. */
    UserRecord.Order freeOrder(UserRecord user, LocalDate from) throws JSONException {
        JSONObject free = catalogue.object("free_service");
        JSONObject plan = catalogue.find("plans", "plan_id", free.getString("plan_id"));
        long id = nextId();
        UserRecord.Order order = new UserRecord.Order(id, String.valueOf(id), UserRecord.Order.SERVICE, "3",
                plan.getString("plan_id"), plan.getString("plan_name"));
        order.cycleName = plan.getString("billing_cycle");
        order.taxRate = catalogue.taxRate();
        order.validFrom = from.format(DUE_DATE);
        order.validTo = from.plusDays(free.getInt("validity_days") - 1).format(DUE_DATE);
        user.orders.add(order);
        user.settlePaid(order);
        return order;
    }

    /** Moves services past their due date on to the renewal, or suspends them. */
    void refreshServices(UserRecord user) {
        for (UserRecord.Service service : user.services) {
            if (service.current != null && LocalDate.parse(service.current.validTo, DUE_DATE).isBefore(LocalDate.now())) {
                if (service.next != null) {
                    service.current = service.next;
                    service.next = null;
                    service.status = "Active";
                } else {
                    service.status = "Suspended";
                }
            }
        }
    }

    /** A gateway order left pending past the catalogue's limit has failed. */
    void expirePending(UserRecord user) throws JSONException {
        long limit = catalogue.data.getLong("pending_order_minutes") * 60000L;
        for (UserRecord.Order order : user.orders) {
            if (UserRecord.Order.PENDING.equals(order.status) && order.created + limit < System.currentTimeMillis()) {
                order.status = UserRecord.Order.FAILED;
            }
        }
    }
}
