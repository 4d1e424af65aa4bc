package com.dalnovan.app.model;

/**
 * One message of a ticket's thread.
 */
public class TicketMessage {
    private String commentId;
    private String assignerId;
    private String assigneeId;
    private String deptId;
    private String message;
    private String statusType;
    private String commentType;
    private String startTime;
    private String duration;

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getAssignerId() {
        return assignerId;
    }

    public void setAssignerId(String assignerId) {
        this.assignerId = assignerId;
    }

    public void setAssigneeId(String assigneeId) {
        this.assigneeId = assigneeId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public void setCommentType(String commentType) {
        this.commentType = commentType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Messages are the same message when their comment ids match, so a list can drop the ones it holds with
     * removeAll.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TicketMessage))
            return false;
        TicketMessage other = (TicketMessage) o;
        return commentId != null ? commentId.equals(other.commentId) : other.commentId == null;
    }

    @Override
    public int hashCode() {
        return commentId != null ? commentId.hashCode() : 0;
    }
}
