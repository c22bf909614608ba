package mong.moptt;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus: the default greenrobot EventBus, shared by all screens and services.
 */
public final class EventBusWrapper {
    private EventBusWrapper() {
    }

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
