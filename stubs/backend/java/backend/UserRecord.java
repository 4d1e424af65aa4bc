package backend;

import java.util.ArrayList;
import java.util.List;

/**
 * One user of the backend stand-in, keyed by mobile number: profile, session pair, services and
 * usage, tickets, enquiries, orders, saved cards and wallet. Plain fields, so that test code can
 * read and change them (for example set the wallet, or settle an order as paid with
 * {@link #settlePaid(Order)}); no request can do that.
 */
public final class UserRecord {
    public String mobile;
    /** The user key: stable across sign-ins, sent as k and used as the user id. */
    public final String k;
    /** The session token of the current sign-in, sent as c. */
    public String c;
    public final String userName;
    public final String userInfoId;
    public String firstName = "";
    public String lastName = "";
    public String displayName;
    public String email;
    public String unverifiedEmail;
    public String gender;
    /** Marital status: S or M, or null. */
    public String rStatus;
    /** dd/MM/yyyy, or null. */
    public String dob;
    public String password;
    public byte[] picture;
    public String pictureType;
    /** A new mobile number waiting for its OTP. */
    public String pendingMobile;
    public double wallet;
    public final List<Service> services = new ArrayList<>();
    public final List<UsageSession> sessions = new ArrayList<>();
    public final List<Ticket> tickets = new ArrayList<>();
    public final List<Enquiry> enquiries = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<SavedCard> savedCards = new ArrayList<>();

    UserRecord(String mobile, String k, String userName, String userInfoId) {
        this.mobile = mobile;
        this.k = k;
        this.userName = userName;
        this.userInfoId = userInfoId;
        this.displayName = mobile;
    }

    public Order order(String cartId) {
        for (Order order : orders) {
            if (order.cartId.equals(cartId)) {
                return order;
            }
        }
        return null;
    }

    public Order orderById(long orderId) {
        for (Order order : orders) {
            if (order.orderId == orderId) {
                return order;
            }
        }
        return null;
    }

    public Service service(String productId) {
        for (Service service : services) {
            if (service.productId.equals(productId)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Settles an order as paid: a wallet top-up credits its face value, the wallet share of the
     * price is taken, a deal gets its voucher. The server calls it only for what the wallet or a
     * zero price pays; a gateway payment reaches it only from test code.
     */
    public void settlePaid(Order order) {
        if (Order.PAID.equals(order.status)) {
            return;
        }
        order.status = Order.PAID;
        order.transactionId = "TXN" + order.orderId;
        wallet -= order.walletPart;
        if (Order.WALLET.equals(order.kind)) {
            wallet += order.productAmount;
        } else if (Order.DEAL.equals(order.kind)) {
            order.voucherNumber = "JV" + order.orderId + State.digits(4);
        }
    }

    public static final class Service {
        public final String id;
        public final String productId;
        public Order current;
        public Order next;
        /** "Active", "Suspended" or "In Progress". */
        public String status = "Active";
        public long dataLimitMb;

        Service(String id, String productId) {
            this.id = id;
            this.productId = productId;
        }
    }

    public static final class Order {
        public static final String PAID = "1";
        public static final String FAILED = "2";
        public static final String PENDING = "4";
        public static final String SERVICE = "service";
        public static final String WALLET = "wallet";
        public static final String DEAL = "deal";

        public final long orderId;
        public final String cartId;
        public final String kind;
        public final String productId;
        /** Plan id, wallet plan id or deal event id. */
        public final String itemId;
        public final String planName;
        public String cycleName = "";
        public double productAmount;
        public double discount;
        public double taxRate;
        public double taxAmount;
        public double total;
        /** The share paid from the wallet; the rest (pgAmount) goes through the gateway. */
        public double walletPart;
        public double pgAmount;
        public String couponCode = "";
        public String paymentMethod = "";
        public String paymentBy = "0";
        public String gateway = "";
        /** PAID, FAILED or PENDING: the gateway status the app reads. */
        public String status = PENDING;
        public final long created = System.currentTimeMillis();
        public String validFrom = "";
        public String validTo = "";
        public String transactionId = "";
        public String voucherNumber = "";

        Order(long orderId, String cartId, String kind, String productId, String itemId, String planName) {
            this.orderId = orderId;
            this.cartId = cartId;
            this.kind = kind;
            this.productId = productId;
            this.itemId = itemId;
            this.planName = planName;
        }
    }

    public static final class UsageSession {
        public final long startMillis = System.currentTimeMillis();
        public final String bssid;
        public final String ipAddress;
        public String macAddress = "";
        public long downloadBytes;
        public long uploadBytes;
        public long usedSeconds;

        UsageSession(String bssid, String ipAddress) {
            this.bssid = bssid;
            this.ipAddress = ipAddress;
        }
    }

    public static final class Ticket {
        public final String id;
        public final String subject;
        public final String departmentId;
        public final String serviceId;
        public final String availabilityId;
        public final String startTime;
        public String status = "1";
        public final List<Comment> comments = new ArrayList<>();

        Ticket(String id, String subject, String departmentId, String serviceId, String availabilityId, String startTime) {
            this.id = id;
            this.subject = subject;
            this.departmentId = departmentId;
            this.serviceId = serviceId;
            this.availabilityId = availabilityId;
            this.startTime = startTime;
        }
    }

    /** A message of a ticket's thread; the user's own have assignerId == k. */
    public static final class Comment {
        public final String id;
        public final String assignerId;
        public final String assigneeId;
        public final String message;
        public final String statusType;
        public final String commentType;
        public final String startTime;

        public Comment(String id, String assignerId, String assigneeId, String message, String statusType,
                       String commentType, String startTime) {
            this.id = id;
            this.assignerId = assignerId;
            this.assigneeId = assigneeId;
            this.message = message;
            this.statusType = statusType;
            this.commentType = commentType;
            this.startTime = startTime;
        }
    }

    public static final class Enquiry {
        public String firstName, lastName, mobile, email, city, planId, billingCycle, location, source;
    }

    public static final class SavedCard {
        public final String id;
        public final String bin;
        public final String cardType;
        public final String bankName;

        SavedCard(String id, String bin, String cardType, String bankName) {
            this.id = id;
            this.bin = bin;
            this.cardType = cardType;
            this.bankName = bankName;
        }
    }
}
