package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support calls of the backend stand-in: the user's tickets and their message threads, ticket
 * subjects, and enquiries for a broadband connection.
 */
final class TicketRoutes {
    private final BackendServer server;
    private final State state;
    private final Catalogue catalogue;

    TicketRoutes(BackendServer server) {
        this.server = server;
        this.state = server.state;
        this.catalogue = server.catalogue;
    }

    void register() {
        server.op("api/mobile", "customerTickets", server.signedIn(this::customerTickets));
        server.op("api/reseller", "viewtickettags", server.signedIn(this::ticketSubjects));
        server.op("api/reseller", "create_user_ticket", server.signedIn(this::createTicket));
        server.op("api/reseller", "replyticket", server.signedIn(this::replyTicket));
        server.op("api/sales_app", "createEnquiry", server.signedIn(this::createEnquiry));
    }

    /** A ticket as the app reads it; the thread goes in billing_ticket_comment. */
    private static JSONObject ticketJson(Catalogue catalogue, UserRecord user, UserRecord.Ticket ticket) throws JSONException {
        JSONArray thread = new JSONArray();
        for (UserRecord.Comment comment : ticket.comments) {
            thread.put(new JSONObject()
                    .put("comment_id", comment.id)
                    .put("assigner_id", comment.assignerId)
                    .put("assignee_id", comment.assigneeId)
                    .put("dept_id", ticket.departmentId)
                    .put("message", comment.message)
                    .put("status_type", comment.statusType)
                    .put("comment_type", comment.commentType)
                    .put("start_time", comment.startTime)
                    .put("duration", "0"));
        }
        return new JSONObject()
                .put("ticket_id", ticket.id)
                .put("user_id", user.userInfoId)
                .put("department_id", ticket.departmentId)
                .put("ticket_subject", ticket.subject)
                .put("ticket_status", ticket.status)
                .put("ticket_status_label", catalogue.object("ticket_statuses").optString(ticket.status, ticket.status))
                .put("service_id", ticket.serviceId)
                .put("start_time", ticket.startTime)
                .put("end_time", "")
                .put("product_id", "3")
                .put("billing_ticket_comment", thread)
                .put("availability_id", ticket.availabilityId);
    }

    /** The user's tickets as the app reads them. */
    static JSONArray ticketsJson(Catalogue catalogue, UserRecord user) throws JSONException {
        JSONArray tickets = new JSONArray();
        for (UserRecord.Ticket ticket : user.tickets) {
            tickets.put(ticketJson(catalogue, user, ticket));
        }
        return tickets;
    }

    private JSONObject customerTickets(Http.Request r, UserRecord user) throws JSONException {
        return Http.ok("", ticketsJson(catalogue, user));
    }

    private JSONObject ticketSubjects(Http.Request r, UserRecord user) throws JSONException {
        return Http.ok("", new JSONObject().put("data", catalogue.array("ticket_subjects")));
    }

    private JSONObject createTicket(Http.Request r, UserRecord user) throws JSONException {
        if (r.get("sub").trim().isEmpty() || r.get("msg").trim().isEmpty()) {
            return Http.fail("Please choose a subject and describe the problem.");
        }
        String availabilityId = "";
        JSONArray locations = catalogue.array("locations");
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).getString("location_host_name").equals(r.get("host_name"))) {
                availabilityId = locations.getJSONObject(i).getString("availability_id");
            }
        }
        UserRecord.Ticket ticket = new UserRecord.Ticket(String.valueOf(state.nextId()), r.get("sub"), r.get("did"),
                r.get("sid"), availabilityId, State.now());
        ticket.comments.add(new UserRecord.Comment(String.valueOf(state.nextId()), user.k, "0", r.get("msg"),
                ticket.status, "1", ticket.startTime));
        user.tickets.add(ticket);
        return Http.ok("Your ticket " + ticket.id + " has been raised.", new JSONObject().put("ticket_id", ticket.id));
    }

    private JSONObject replyTicket(Http.Request r, UserRecord user) throws JSONException {
        UserRecord.Ticket ticket = null;
        for (UserRecord.Ticket t : user.tickets) {
            if (t.id.equals(r.get("tck_id"))) {
                ticket = t;
            }
        }
        if (ticket == null) {
            return Http.fail("This ticket was not found.");
        }
        if ("6".equals(ticket.status) || "7".equals(ticket.status)) {
            return Http.fail("This ticket is closed.");
        }
        if (r.get("reply_message").trim().isEmpty()) {
            return Http.fail("Please write a reply.");
        }
        if (catalogue.object("ticket_statuses").has(r.get("ticket_status"))) {
            ticket.status = r.get("ticket_status");
        }
        ticket.comments.add(new UserRecord.Comment(String.valueOf(state.nextId()), user.k, r.get("receiver_id"),
                r.get("reply_message"), ticket.status, r.get("ticket_comment_type"), State.now()));
        return Http.ok("Your reply has been sent.", null);
    }

    private JSONObject createEnquiry(Http.Request r, UserRecord user) throws JSONException {
        if (r.get("first_name").trim().isEmpty() || !r.get("mobile").matches("\\d{10}")) {
            return Http.fail("Please enter your name and a 10 digit mobile number.");
        }
        UserRecord.Enquiry enquiry = new UserRecord.Enquiry();
        enquiry.firstName = r.get("first_name");
        enquiry.lastName = r.get("last_name");
        enquiry.mobile = r.get("mobile");
        enquiry.email = r.get("email");
        enquiry.city = r.get("city");
        enquiry.planId = r.get("plans");
        enquiry.billingCycle = r.get("billing_cycle");
        enquiry.location = r.get("location");
        enquiry.source = r.get("source");
        user.enquiries.add(enquiry);
        return Http.ok("Thank you. Our team will call you about your connection.", null);
    }
}
