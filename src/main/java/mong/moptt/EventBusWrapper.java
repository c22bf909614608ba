package mong.moptt;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus: one greenrobot EventBus, shared by all screens and services. A screen
 * and its base class both register in onResume, so registering again is a no-op.
 */
public final class EventBusWrapper {
    private EventBusWrapper() {
    }

    private static final EventBus INSTANCE = new EventBus() {
        @Override
        public synchronized void register(Object subscriber) {
            if (!isRegistered(subscriber)) {
                super.register(subscriber);
            }
        }
    };

    public static EventBus getInstance() {
        return INSTANCE;
    }
}
