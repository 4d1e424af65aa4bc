package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The sync of the backend stand-in, which returns the catalogue and the user's current state,
 * and the calls around the user's service: free renewal and the broadband plans of a city.
 */
final class SyncRoutes {
    private final BackendServer server;
    private final State state;
    private final Catalogue catalogue;

    SyncRoutes(BackendServer server) {
        this.server = server;
        this.state = server.state;
        this.catalogue = server.catalogue;
    }

    void register() {
        server.path("api/sync_data", server.signedIn(this::syncData));
        server.path("api/free_renewal", this::freeRenewal);
        server.op("api/sales_app", "plansBasedOnCity", this::plansBasedOnCity);
    }

    private static long periodStart(UserRecord.Service service) {
        return service.current == null ? Long.MAX_VALUE : LocalDate.parse(service.current.validFrom, State.DUE_DATE)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Bytes used in sessions since the service's current order started. */
    static long usedBytes(UserRecord user, UserRecord.Service service) {
        long used = 0;
        for (UserRecord.UsageSession session : user.sessions) {
            if (session.startMillis >= periodStart(service)) {
                used += session.downloadBytes + session.uploadBytes;
            }
        }
        return used;
    }

    private static String megabytes(long bytes) {
        return Catalogue.money(bytes / 1048576.0);
    }

    /** The whole state, every section present; from_date is not needed since the app upserts. */
    private JSONObject syncData(Http.Request r, UserRecord user) throws JSONException {
        state.refreshServices(user);
        state.expirePending(user);
        state.keepPushToken(r);
        JSONArray invoices = new JSONArray();
        JSONObject openTransaction = new JSONObject();
        for (UserRecord.Order order : user.orders) {
            if (UserRecord.Order.PAID.equals(order.status)) {
                invoices.put(invoice(order));
            } else if (UserRecord.Order.WALLET.equals(order.kind) && UserRecord.Order.PENDING.equals(order.status)) {
                openTransaction = new JSONObject()
                        .put("status", order.status)
                        .put("cartId", order.cartId)
                        .put("total_amount", Catalogue.money(order.total))
                        .put("pg_amount", Catalogue.money(order.pgAmount))
                        .put("payment_gateway_response", new JSONArray());
            }
        }
        JSONArray services = new JSONArray();
        JSONArray usage = new JSONArray();
        int activationInProgress = 0;
        for (UserRecord.Service service : user.services) {
            services.put(new JSONObject()
                    .put("services_id", service.id)
                    .put("current_order_info", orderInfo(service.current))
                    .put("next_order_info", orderInfo(service.next))
                    .put("service_status", service.status)
                    .put("service_due_date", service.current == null ? "" : service.current.validTo)
                    .put("product_id", service.productId));
            if ("In Progress".equalsIgnoreCase(service.status)) {
                activationInProgress = 1;
            }
            usage.put(usage(user, service));
        }
        JSONArray plans = new JSONArray();
        double rate = catalogue.taxRate();
        for (int i = 0; i < catalogue.array("plans").length(); i++) {
            plans.put(withTax(catalogue.array("plans").getJSONObject(i), rate));
        }
        return new JSONObject()
                .put("sync_date", String.valueOf(System.currentTimeMillis() / 1000))
                .put("wallet_amount", Catalogue.money(user.wallet))
                .put("locations", catalogue.array("locations"))
                .put("product", catalogue.array("products"))
                .put("invoices", invoices)
                .put("tickets", TicketRoutes.ticketsJson(catalogue, user))
                .put("services", services)
                .put("activation_in_progress", activationInProgress)
                .put("usage", usage)
                .put("plans", plans)
                .put("ticket_subjects", catalogue.array("ticket_subjects"))
                .put("wallet_plans", new JSONObject().put("plan_id", catalogue.array("wallet_plans")))
                .put("control_params", catalogue.object("control_params"))
                .put("wallet_open_transaction", openTransaction);
    }

    /** A copy of the plan with the catalogue's tax rate and the tax at that rate on its product_amount. */
    private JSONObject withTax(JSONObject plan, double rate) throws JSONException {
        JSONObject copy = new JSONObject(plan.toString());
        return copy.put("tax_percentage", catalogue.data.getString("tax_rate"))
                .put("tax_amount", Catalogue.money(copy.getDouble("product_amount") * rate / 100));
    }

    private static Object orderInfo(UserRecord.Order order) throws JSONException {
        if (order == null) {
            return new JSONArray();
        }
        return new JSONObject()
                .put("plan_name", order.planName)
                .put("cycle_name", order.cycleName)
                .put("due_date", order.validTo)
                .put("total_amount", Catalogue.money(order.total));
    }

    private static JSONObject invoice(UserRecord.Order order) throws JSONException {
        return new JSONObject()
                .put("order_id", String.valueOf(order.orderId))
                .put("plan_name", order.planName)
                .put("billing_cycle", order.cycleName)
                .put("product_amount", Catalogue.money(order.productAmount))
                .put("installation_amount", "0.00")
                .put("product_discount_amount", Catalogue.money(order.discount))
                .put("installation_discount_amount", "0.00")
                .put("total_amount_before_tax", Catalogue.money(order.productAmount - order.discount))
                .put("tax_amount", Catalogue.money(order.taxAmount))
                .put("tax_percentange", Catalogue.money(order.taxRate))
                .put("total_amount", Catalogue.money(order.total))
                .put("validity", order.validFrom.isEmpty() ? "" : order.validFrom + " - " + order.validTo)
                .put("product_id", order.productId);
    }

    /** Summary of the current period in MB, sessions in bytes, as the usage screens divide them. */
    private static JSONObject usage(UserRecord user, UserRecord.Service service) throws JSONException {
        long download = 0;
        long upload = 0;
        JSONArray sessions = new JSONArray();
        for (UserRecord.UsageSession session : user.sessions) {
            if (session.startMillis >= periodStart(service)) {
                download += session.downloadBytes;
                upload += session.uploadBytes;
            }
            sessions.put(new JSONObject()
                    .put("startTime", Instant.ofEpochMilli(session.startMillis).atZone(ZoneId.systemDefault())
                            .format(State.TIME))
                    .put("downloadData", String.valueOf(session.downloadBytes))
                    .put("uploadData", String.valueOf(session.uploadBytes))
                    .put("usedTime", String.format("%02d:%02d:%02d", session.usedSeconds / 3600,
                            session.usedSeconds / 60 % 60, session.usedSeconds % 60))
                    .put("macAddress", session.macAddress));
        }
        JSONObject summary = new JSONObject()
                .put("accountId", user.userName)
                .put("downloadData", megabytes(download))
                .put("uploadData", megabytes(upload))
                .put("totalData", megabytes(download + upload))
                .put("allottedTotalDatatransfer", String.valueOf(service.dataLimitMb))
                .put("packageName", service.current == null ? "" : service.current.planName);
        return new JSONObject().put("product_id", service.productId).put("summary", summary).put("usage", sessions);
    }

    /** Renews the free service: now if it lapsed, else from its due date; one renewal at a time. */
    private JSONObject freeRenewal(Http.Request r) throws JSONException {
        UserRecord user = state.byUserName(r.get("username"));
        if (user == null) {
            return Http.fail("This account was not found.");
        }
        if (!"free_joispot_services".equals(r.get("servicetype"))) {
            return Http.fail("This service cannot be renewed for free.");
        }
        state.refreshServices(user);
        UserRecord.Service service = user.service("3");
        if (service == null) {
            return Http.fail("You have no Joispot service to renew.");
        }
        if (service.next != null) {
            return Http.fail("Your free renewal is already booked.");
        }
        if ("Suspended".equals(service.status)) {
            service.current = state.freeOrder(user, LocalDate.now());
            service.status = "Active";
            return Http.ok("Your free Joispot service is active till " + service.current.validTo + ".", null);
        }
        service.next = state.freeOrder(user, LocalDate.parse(service.current.validTo, State.DUE_DATE).plusDays(1));
        return Http.ok("Your free Joispot service has been renewed till " + service.next.validTo + ".", null);
    }

    private JSONObject plansBasedOnCity(Http.Request r) throws JSONException {
        JSONArray plans = catalogue.object("broadband_plans").optJSONArray(r.get("city"));
        if (plans == null || plans.length() == 0) {
            return Http.fail("There are no broadband plans in your city yet.");
        }
        double rate = catalogue.taxRate();
        String percent = catalogue.data.getString("tax_rate");
        JSONArray reply = new JSONArray();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = withTax(plans.getJSONObject(i), rate);
            double registration = plan.getDouble("setup_amount") + plan.getDouble("product_amount");
            double renewal = plan.getDouble("renew_amount");
            reply.put(plan.put("tax_percentage_registration", percent)
                    .put("tax_amount_registration", Catalogue.money(registration * rate / 100))
                    .put("total_registration_amount", Catalogue.money(registration * (1 + rate / 100)))
                    .put("tax_percentage_renewal", percent)
                    .put("tax_amount_renewal", Catalogue.money(renewal * rate / 100))
                    .put("total_renewal_amount", Catalogue.money(renewal * (1 + rate / 100))));
        }
        return Http.ok("", reply);
    }
}
