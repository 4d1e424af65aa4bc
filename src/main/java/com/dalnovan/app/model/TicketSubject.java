/*
 * Pairs a tag id with a ticket subject text, where the empty constructor leaves both null and the
 * two-argument one sets both in that order.
 */
package com.dalnovan.app.model;

public class TicketSubject {
    private String tagId;
    private String ticketSubject;

    public TicketSubject() {
    }

    public TicketSubject(String tagId, String ticketSubject) {
        this.tagId = tagId;
        this.ticketSubject = ticketSubject;
    }


    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getTicketSubject() {
        return ticketSubject;
    }

    public void setTicketSubject(String ticketSubject) {
        this.ticketSubject = ticketSubject;
    }
}
