package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carts, orders and payments of the backend stand-in: payment options, coupon previews, orders for
 * deals and wallet top-ups, the payment wallet service's OTP, saved cards, order status, and the
 * payment gateway's form. The gateway is a billing service and is not rebuilt: its form takes no
 * payment, so an order sent there ends failed. Only the wallet's real balance, or a zero price,
 * pays an order here; anything else is paid only by test code ({@link UserRecord#settlePaid}).
 */
final class PaymentRoutes {
    private final BackendServer server;
    private final State state;
    private final Catalogue catalogue;

    PaymentRoutes(BackendServer server) {
        this.server = server;
        this.state = server.state;
        this.catalogue = server.catalogue;
    }

    void register() {
        server.op("api/auth", "getAccountDetails", server.signedIn(this::accountDetails));
        server.op("api/mobile", "createMyDalaCart", server.signedIn(this::dealCart));
        server.op("www/api/mobile", "createMyDalaCart", server.signedIn(this::dealCart));
        server.op("api/auth", "renewCartDetailsForConnect", server.signedIn(this::walletCart));
        server.op("www/api/mobile", "renewCartDetailsForConnect", server.signedIn(this::walletCart));
        server.op("api/auth", "sendOtpPaytm", server.signedIn(this::sendOtpPaytm));
        server.op("api/auth", "verifyOtpPaytm", server.signedIn(this::verifyOtpPaytm));
        server.op("www/api/mobile", "deleteSavedCard", server.signedIn(this::deleteSavedCard));
        server.path("api/order_status", server.signedIn(this::orderStatus));
        server.page("www/payment/form", this::gatewayForm);
        server.page("www/order_response", (r, rest) -> Http.html("<html><body><p>Order " + escape(r.get("cart_id"))
                + ": returning to the app.</p></body></html>"));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A price: the amount, the coupon's discount, the tax on the rest and the total. */
    private static final class Price {
        double amount;
        double discount;
        double taxRate;
        double tax;
        double total;
    }

    /** The coupon with this code that applies to the scope ("deals" or "wallet"), or null. */
    private JSONObject coupon(String code, String scope) throws JSONException {
        JSONArray coupons = catalogue.array("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            if (coupon.getString("code").equalsIgnoreCase(code)
                    && coupon.getJSONArray("applies_to").toString().contains("\"" + scope + "\"")) {
                return coupon;
            }
        }
        return null;
    }

    private Price price(double amount, JSONObject coupon, double taxRate) throws JSONException {
        Price price = new Price();
        price.amount = amount;
        if (coupon != null) {
            price.discount = "percent".equals(coupon.getString("type"))
                    ? amount * coupon.getDouble("value") / 100 : Math.min(amount, coupon.getDouble("value"));
        }
        price.taxRate = taxRate;
        price.tax = (amount - price.discount) * taxRate / 100;
        price.total = amount - price.discount + price.tax;
        return price;
    }

    /** The payment options the app keeps as PaymentOptionsModel. */
    private JSONObject paymentOptions(UserRecord user, Price price) throws JSONException {
        JSONArray cards = new JSONArray();
        for (UserRecord.SavedCard card : user.savedCards) {
            cards.put(new JSONObject().put("savedCardId", card.id).put("bankName", card.bankName)
                    .put("cardType", card.cardType).put("cardBin", card.bin));
        }
        return new JSONObject()
                .put("walletBalance", new JSONObject().put("totalAmount", Catalogue.money(user.wallet)))
                .put("bankList", catalogue.array("banks"))
                .put("savedCardList", new JSONObject().put("binDetails", cards))
                .put("totalAmount", Catalogue.money(price.total))
                .put("totalTaxAmount", Catalogue.money(price.tax))
                .put("totalTaxRate", Catalogue.money(price.taxRate));
    }

    private JSONObject accountDetails(Http.Request r, UserRecord user) throws JSONException {
        JSONObject deal = catalogue.find("deals", "eventId", r.get("eventId"));
        Price price = price(deal == null ? 0 : deal.getDouble("amount"), null, deal == null ? 0 : catalogue.taxRate());
        return Http.ok("", new JSONObject().put("resultData", paymentOptions(user, price)));
    }

    /** createMyDalaCart: a coupon preview (prepareCart 0) or an order for a deal. */
    private JSONObject dealCart(Http.Request r, UserRecord user) throws JSONException {
        JSONObject deal = catalogue.find("deals", "eventId", r.get("EventId"));
        if (deal == null) {
            return Http.fail("This deal is no longer available.");
        }
        String code = r.get("couponCode").trim();
        JSONObject coupon = code.isEmpty() ? null : coupon(code, "deals");
        if (!code.isEmpty() && coupon == null) {
            return Http.fail("The coupon code " + code + " is not valid for this deal.");
        }
        Price price = price(deal.getDouble("amount"), coupon, catalogue.taxRate());
        if (!"1".equals(r.get("prepareCart"))) {
            return Http.ok(code.isEmpty() ? "The coupon code has been removed." : "The coupon code has been applied.",
                    new JSONObject()
                            .put("couponCode", code)
                            .put("finalAmount", Catalogue.money(price.total))
                            .put("productAmount", Catalogue.money(price.amount))
                            .put("taxRate", Catalogue.money(price.taxRate))
                            .put("taxAmount", Catalogue.money(price.tax))
                            .put("discountAmount", Catalogue.money(price.discount)));
        }
        return placeOrder(user, r, UserRecord.Order.DEAL, "5", deal.getString("eventId"), deal.getString("title"), code, price);
    }

    /** renewCartDetailsForConnect: a coupon preview or an order adding a wallet plan's amount. */
    private JSONObject walletCart(Http.Request r, UserRecord user) throws JSONException {
        JSONObject plan = catalogue.find("wallet_plans", "id", r.get("planId"));
        if (plan == null) {
            return Http.fail("Please choose the amount to add.");
        }
        String code = r.get("couponCode").trim();
        JSONObject coupon = code.isEmpty() ? null : coupon(code, "wallet");
        if (!code.isEmpty() && coupon == null) {
            return Http.fail("The coupon code " + code + " is not valid for the wallet.");
        }
        Price price = price(plan.getDouble("plan_name"), coupon, 0);
        if (!"1".equals(r.get("prepareCart"))) {
            return Http.ok(code.isEmpty() ? "The coupon code has been removed." : "The coupon code has been applied.",
                    paymentOptions(user, price)
                            .put("couponCode", code)
                            .put("discountAmount", Catalogue.money(price.discount))
                            .put("amountBeforeTaxAndCoupon", Catalogue.money(price.amount))
                            .put("amountWithDiscount", Catalogue.money(price.total)));
        }
        if (price.total <= 0) {
            return Http.fail("The amount to pay must be above zero.");
        }
        return placeOrder(user, r, UserRecord.Order.WALLET, "4", plan.getString("id"),
                "Wallet top-up Rs " + plan.getString("plan_name"), code, price);
    }

    /**
     * Places the order. A deal the wallet or a zero price covers is paid at once; anything else
     * waits for the gateway, whose form the app then opens.
     */
    private JSONObject placeOrder(UserRecord user, Http.Request r, String kind, String productId, String itemId,
                                  String name, String code, Price price) throws JSONException {
        String method = r.get("paymentMethod");
        long id = state.nextId();
        UserRecord.Order order = new UserRecord.Order(id, "C" + id, kind, productId, itemId, name);
        order.productAmount = price.amount;
        order.discount = price.discount;
        order.taxRate = price.taxRate;
        order.taxAmount = price.tax;
        order.total = price.total;
        order.couponCode = code;
        order.paymentMethod = method;
        order.paymentBy = r.get("paymentBy");
        order.gateway = r.get("paymentGatewayName");
        if (UserRecord.Order.DEAL.equals(kind) && ("wallet".equalsIgnoreCase(method) || price.total == 0)) {
            if (user.wallet < price.total) {
                return Http.fail("Your wallet balance is too low for this purchase.");
            }
            order.walletPart = price.total;
            user.orders.add(order);
            user.settlePaid(order);
            return Http.ok("Your order has been placed.", new JSONObject().put("orderId", id).put("cartId", order.cartId));
        }
        String refusal = checkPaymentMethod(user, r, method);
        if (refusal != null) {
            return Http.fail(refusal);
        }
        order.walletPart = "2".equals(order.paymentBy) ? Math.min(Math.max(user.wallet, 0), price.total) : 0;
        order.pgAmount = price.total - order.walletPart;
        user.orders.add(order);
        if (method.matches("CC|DC") && "1".equals(r.get("storeCard"))) {
            String bin = r.get("cardNumber").substring(0, 6);
            user.savedCards.add(new UserRecord.SavedCard(String.valueOf(state.nextId()), bin,
                    "CC".equals(method) ? "CREDIT CARD" : "DEBIT CARD", network(bin)));
        }
        return Http.ok("Continue to the payment page.", new JSONObject()
                .put("orderId", 0)
                .put("cartId", order.cartId)
                .put("providedData", new JSONObject().put("cartId", order.cartId))
                .put("return_data", new JSONObject().put("form_url", BackendServer.WWW_URL + "payment/form")));
    }

    private static String network(String bin) {
        return bin.startsWith("4") ? "VISA" : bin.matches("5[1-5].*") ? "MASTERCARD" : bin.matches("6[05].*") ? "RUPAY" : "CARD";
    }

    /** Null when the payment details are complete, else the reason. */
    private String checkPaymentMethod(UserRecord user, Http.Request r, String method) throws JSONException {
        switch (method) {
            case "PW":
                for (State.PaytmSession session : state.paytmSessions.values()) {
                    if (session.userK.equals(user.k) && r.get("ssoToken").equals(session.ssoToken)
                            && r.get("paytmToken").equals(session.paytmToken)) {
                        return null;
                    }
                }
                return "Your wallet login has expired. Please verify the OTP again.";
            case "NB":
                return catalogue.find("banks", "bankCode", r.get("bankCode")) == null ? "Please choose your bank." : null;
            case "SC":
                for (UserRecord.SavedCard card : user.savedCards) {
                    if (card.id.equals(r.get("savedCardId"))) {
                        return r.get("cvvNumber").matches("\\d{3,4}") ? null : "Please enter the CVV of your card.";
                    }
                }
                return "This saved card was not found.";
            case "CC":
            case "DC":
                return r.get("cardNumber").matches("\\d{12,19}") && r.get("cvvNumber").matches("\\d{3,4}")
                        && r.get("expiryYear").matches("\\d{4}") && !r.get("expiryMonth").isEmpty()
                        ? null : "Please check the card details.";
            default:
                return "This payment method is not available.";
        }
    }

    private JSONObject sendOtpPaytm(Http.Request r, UserRecord user) throws JSONException {
        String mobile = r.get("mobile_no");
        if (!mobile.matches("\\d{10}")) {
            return Http.fail("Invalid mobile number.").put("data", new JSONObject()
                    .put("ErrorMsg", "Please enter a valid 10 digit mobile number.").put("ErrorCode", "400"));
        }
        String token = State.token();
        state.paytmSessions.put(token, new State.PaytmSession(mobile, user.k, state.sendOtp(mobile, "paytm")));
        return Http.ok("", new JSONObject().put("message", "An OTP has been sent to " + mobile + ".").put("state", token));
    }

    private JSONObject verifyOtpPaytm(Http.Request r, UserRecord user) throws JSONException {
        State.PaytmSession session = state.paytmSessions.get(r.get("state"));
        if (session == null || !session.userK.equals(user.k) || !session.otp.code.equals(r.get("otp"))
                || session.otp.expiresAt < System.currentTimeMillis()) {
            return Http.fail("The OTP is wrong or has expired.");
        }
        session.ssoToken = State.token();
        session.paytmToken = State.token();
        return Http.ok("", new JSONObject()
                .put("paytmToken", session.paytmToken)
                .put("ssoToken", session.ssoToken)
                .put("paytmBalance", Catalogue.money(state.paytmBalances.getOrDefault(session.mobile, 0.0))));
    }

    private JSONObject deleteSavedCard(Http.Request r, UserRecord user) throws JSONException {
        if (!user.savedCards.removeIf(card -> card.id.equals(r.get("savedCardId")))) {
            return Http.fail("This saved card was not found.");
        }
        return Http.ok("Your card has been removed.", null);
    }

    private JSONObject orderStatus(Http.Request r, UserRecord user) throws JSONException {
        state.expirePending(user);
        UserRecord.Order order = user.order(r.get("cart_id"));
        if (order == null) {
            return Http.fail("This order was not found.");
        }
        String status = UserRecord.Order.PAID.equals(order.status) ? "Success"
                : UserRecord.Order.FAILED.equals(order.status) ? "Failed" : "Pending";
        String message = UserRecord.Order.PAID.equals(order.status) ? "Your payment was received."
                : UserRecord.Order.FAILED.equals(order.status) ? "The payment was not completed." : "The payment is awaited.";
        return Http.ok(message, new JSONObject()
                .put("orderStatus", status)
                .put("message", message)
                .put("orderId", String.valueOf(order.orderId))
                .put("gatewayName", order.gateway)
                .put("planName", order.planName)
                .put("cycleName", order.cycleName)
                .put("orderAmount", Catalogue.money(order.total))
                .put("cartId", order.cartId)
                .put("paymentGatewayStatus", order.status)
                .put("paymentType", order.paymentMethod)
                .put("paymentGatewayTransactionId", order.transactionId));
    }

    /** The gateway's form: it takes no payment, fails the order and returns to the app. */
    private Http.Reply gatewayForm(Http.Request r, String rest) throws JSONException {
        UserRecord user = state.bySession(r);
        UserRecord.Order order = user == null ? null : user.order(r.get("cart_id"));
        if (order == null) {
            return Http.html("<html><body><p>This payment request is not valid.</p></body></html>");
        }
        if (UserRecord.Order.PENDING.equals(order.status)) {
            order.status = UserRecord.Order.FAILED;
        }
        String cartId = escape(order.cartId);
        return Http.html("<html><body><p>No payment was taken for order " + cartId + ".</p>"
                + "<form id=\"payment_response_page_form\" method=\"post\" action=\"" + BackendServer.WWW_URL + "order_response\">"
                + "<input type=\"hidden\" name=\"cart_id\" value=\"" + cartId + "\"></form>"
                + "<script>document.getElementById('payment_response_page_form').submit();</script></body></html>");
    }
}
