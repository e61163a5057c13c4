/*
 * Wraps posting to the default EventBus: sendMessage packs a type, a tag and a Bundle into an
 * EventMessage, which subscribers receive by that class. One shared instance is created when the
 * class loads.
 */
package com.tormedex.event;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the app's messages on the default EventBus.
 */
public class EventBusUtils {

    private static final EventBusUtils INSTANCE = new EventBusUtils();

    public static EventBusUtils getInstance() {
        return INSTANCE;
    }

    public void sendMessage(int type, String tag, Bundle bundle) {
        EventBus.getDefault().post(new EventMessage(type, tag, bundle));
    }

    public static class EventMessage {
        public final int type;
        public final String tag;
        public final Bundle bundle;

        /**
         * Package-private, so messages are made through sendMessage.
         */
        EventMessage(int type, String tag, Bundle bundle) {
            this.type = type;
            this.tag = tag;
            this.bundle = bundle;
        }
    }
}
