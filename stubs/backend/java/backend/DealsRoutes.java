package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Deals calls of the backend stand-in: release status, categories, the deals list and the user's
 * deal orders. Carts and orders are in {@link PaymentRoutes}.
 */
final class DealsRoutes {
    private static final DateTimeFormatter RELEASE_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter PURCHASE_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

    private final BackendServer server;
    private final State state;
    private final Catalogue catalogue;

    DealsRoutes(BackendServer server) {
        this.server = server;
        this.state = server.state;
        this.catalogue = server.catalogue;
    }

    void register() {
        server.op("api/deals", "getDealsReleaseData", server.signedIn(this::releaseData));
        server.op("api/mobile", "getmyDalaCategory", server.signedIn(this::categories));
        server.op("api/mobile", "getDeals", server.signedIn(this::deals));
        server.op("api/auth", "offerOrder", server.signedIn(this::offerOrders));
    }

    private JSONObject releaseData(Http.Request r, UserRecord user) throws JSONException {
        String date = catalogue.data.getString("deals_release_date");
        boolean released = !LocalDate.now().isBefore(LocalDate.parse(date, RELEASE_DATE));
        return Http.ok("", new JSONObject().put("deals_status", released ? 1 : 0).put("deals_release_date", date));
    }

    private JSONObject categories(Http.Request r, UserRecord user) throws JSONException {
        return Http.ok("", catalogue.array("deal_categories"));
    }

    private String categoryName(String key) throws JSONException {
        JSONObject category = catalogue.find("deal_categories", "categoryKey", key);
        return category == null ? key : category.getString("categoryValue");
    }

    /** A deal as the lists read it, with its picture URLs. */
    private JSONObject dealJson(JSONObject deal) throws JSONException {
        JSONObject images = new JSONObject();
        for (int i = 1; i <= 5; i++) {
            images.put("image" + i, BackendServer.BASE_URL + "images/deal/" + deal.getString("eventId") + "?n=" + i);
        }
        return new JSONObject(deal.toString())
                .put("image", images)
                .put("categoryName", categoryName(deal.getString("categoryKey")));
    }

    /** One page of the deals in the chosen categories (comma-separated keys, "" for all). */
    private JSONObject deals(Http.Request r, UserRecord user) throws JSONException {
        String categories = "," + r.get("categoryName").replace(" ", "") + ",";
        JSONArray matching = new JSONArray();
        JSONArray deals = catalogue.array("deals");
        for (int i = 0; i < deals.length(); i++) {
            JSONObject deal = deals.getJSONObject(i);
            if (categories.equals(",,") || categories.contains("," + deal.getString("categoryKey").replace(" ", "") + ",")) {
                matching.put(deal);
            }
        }
        int size = catalogue.data.getInt("deals_page_size");
        int page = Math.max(1, r.get("pageNumber").matches("\\d+") ? Integer.parseInt(r.get("pageNumber")) : 1);
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(matching.length(), page * size); i++) {
            items.put(dealJson(matching.getJSONObject(i)));
        }
        return Http.ok("", new JSONObject().put("totalCount", matching.length()).put("finalArray", items));
    }

    /** The user's deal orders with the asked status: 1 paid, 2 failed, 4 pending. */
    private JSONObject offerOrders(Http.Request r, UserRecord user) throws JSONException {
        state.expirePending(user);
        JSONArray listing = new JSONArray();
        for (UserRecord.Order order : user.orders) {
            JSONObject deal = catalogue.find("deals", "eventId", order.itemId);
            if (!UserRecord.Order.DEAL.equals(order.kind) || !order.status.equals(r.get("search_status")) || deal == null) {
                continue;
            }
            listing.put(new JSONObject()
                    .put("product_id", order.productId)
                    .put("cityName", deal.getString("cityName"))
                    .put("eventId", order.itemId)
                    .put("description", deal.getString("description"))
                    .put("title", deal.getString("title"))
                    .put("voucher_image", BackendServer.BASE_URL + "images/voucher/" + order.orderId)
                    .put("amount", Catalogue.money(order.productAmount))
                    .put("categoryKey", deal.getString("categoryKey"))
                    .put("categoryName", categoryName(deal.getString("categoryKey")))
                    .put("location", deal.getString("location"))
                    .put("termsAndConditions", deal.getString("termsAndConditions"))
                    .put("expiryDate", deal.getString("expiryDate"))
                    .put("log_id", order.transactionId.isEmpty() ? order.cartId : order.transactionId)
                    .put("trans_created", Instant.ofEpochMilli(order.created).atZone(ZoneId.systemDefault()).format(PURCHASE_DATE))
                    .put("tax_amount", Catalogue.money(order.taxAmount))
                    .put("tax_percentange", Catalogue.money(order.taxRate))
                    .put("total_amount", Catalogue.money(order.total))
                    .put("highlights", deal.getString("highlights"))
                    .put("invoiceid", String.valueOf(order.orderId))
                    .put("voucher_number", order.voucherNumber)
                    .put("couponDiscount", Catalogue.money(order.discount)));
        }
        return Http.ok("", new JSONObject().put("listing", listing));
    }
}
