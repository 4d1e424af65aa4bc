/*
 * A mutable bean with one getter and setter per field, all strings. Identity rests on ticketId
 * alone: two Tickets with the same id are equal and hash alike even when every other field
 * differs. HashSet, contains and indexOf therefore treat a re-fetched ticket as the one already
 * held.
 */
package com.dalnovan.app.model;

/**
 * A support ticket; ticketMessages holds the thread as the JSON text the server sent.
 */
public class Ticket {
    private String ticketId;
    private String userId;
    private String departmentId;
    private String ticketSubject;
    private String ticketStatus;
    private String ticketStatusLabel;
    private String serviceId;
    private String startTime;
    private String endTime;
    private String prodId;
    /**
     * The thread stays as unparsed JSON text; each reader parses the string itself, and nothing
     * here keeps a parsed form.
     */
    private String ticketMessages;
    private String availabilityId;

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getTicketSubject() {
        return ticketSubject;
    }

    public void setTicketSubject(String ticketSubject) {
        this.ticketSubject = ticketSubject;
    }

    public String getTicketStatus() {
        return ticketStatus;
    }

    public void setTicketStatus(String ticketStatus) {
        this.ticketStatus = ticketStatus;
    }

    public String getTicketStatusLabel() {
        return ticketStatusLabel;
    }

    public void setTicketStatusLabel(String ticketStatusLabel) {
        this.ticketStatusLabel = ticketStatusLabel;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getTicketMessages() {
        return ticketMessages;
    }

    public void setTicketMessages(String ticketMessages) {
        this.ticketMessages = ticketMessages;
    }

    public String getAvailabilityId() {
        return availabilityId;
    }

    public void setAvailabilityId(String availabilityId) {
        this.availabilityId = availabilityId;
    }

    /**
     * Tickets are the same ticket when their ids match, so a list can drop the ones it holds with
     * removeAll.
     */
    @Override
    public boolean equals(Object o) {
        // The same reference is equal straight away, without looking at ticketId.
        if (this == o)
            return true;
        // instanceof also rejects null, so equals(null) returns false; an instance of a subclass
        // can still match by id.
        if (!(o instanceof Ticket))
            return false;
        Ticket other = (Ticket) o;
        // Two tickets that both lack an id are equal, while a ticket with id "7" never equals one
        // whose id is null.
        return ticketId != null ? ticketId.equals(other.ticketId) : other.ticketId == null;
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal ids give equal hashes, and a null id gives 0. Changing
        // ticketId while the ticket sits in a HashSet changes its hash, and the set then no longer
        // finds it.
        return ticketId != null ? ticketId.hashCode() : 0;
    }
}
