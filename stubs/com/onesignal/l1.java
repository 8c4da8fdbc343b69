package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the push notification service, which no package registry here serves, under the
 * names MainActivity calls it by: o starts the settings, p keeps them, and a() makes them the
 * current ones. No push server is reached.
 */
public class l1 {

    public enum b0 { Notification }

    private static p current;

    public static p o(Context context) {
        return new p();
    }

    public static class p {
        private boolean autoPromptLocation;
        private b0 inFocusDisplaying;
        private boolean unsubscribeWhenNotificationsAreDisabled;

        public void a(boolean autoPromptLocation) {
            this.autoPromptLocation = autoPromptLocation;
        }

        public void a(b0 displaying) {
            this.inFocusDisplaying = displaying;
        }

        public void b(boolean unsubscribe) {
            this.unsubscribeWhenNotificationsAreDisabled = unsubscribe;
        }

        public void a() {
            current = this;
        }
    }
}
