/*
 * Lets list items report whether they are section entries.
 */
package com.dalnovan.app.model;

public interface NotificationItem {
    public boolean isSection();

}
