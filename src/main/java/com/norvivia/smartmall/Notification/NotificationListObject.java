/*
 * Holds notifications as a list and counts the unread ones, those neither acted upon nor from a
 * group.
 */
package com.norvivia.smartmall.Notification;

import java.util.ArrayList;

public final class NotificationListObject extends ArrayList<Notification> {

    public int getUnreadNotificationCount() {
        int total = 0;
        for (Notification notification : this) {
            if (!notification.isActedUpon() && !notification.isFromGroup()) {
                total++;
            }
        }
        return total;
    }
}
