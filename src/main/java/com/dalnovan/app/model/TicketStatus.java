package com.dalnovan.app.model;

/**
 * A ticket's status id and the label shown for it.
 */
public class TicketStatus {
    private String statusId;
    private String statusText;

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
