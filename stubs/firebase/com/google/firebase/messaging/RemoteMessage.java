/*
 * Stand-in for Firebase's push message (the real one needs Google Play services): a message with
 * or without a notification.
 */
package com.google.firebase.messaging;

public class RemoteMessage {

    private final Notification notification;

    /**
     * Takes the notification itself; Firebase's constructor takes a Bundle instead.
     */
    public RemoteMessage(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
