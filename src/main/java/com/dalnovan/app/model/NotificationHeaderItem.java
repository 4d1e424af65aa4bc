package com.dalnovan.app.model;

/**
 * A section header row in the notifications list.
 */
public class NotificationHeaderItem implements NotificationItem {
    private String title;

    public NotificationHeaderItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
