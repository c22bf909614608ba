/*
 * Lets a subscriber receive callbacks when Remote Config values are fetched. Each callback is
 * wrapped in a listener object that is registered on EventBusWrapper and stored per subscriber
 * under a string key. The registering methods add entries to that shared map, and unregisterKey
 * and removeAll take them out and unregister them from the bus. Each listener reacts to FinalBase
 * events on the main thread. Single-key listeners hand back the raw config value every time.
 * Multi-key listeners call back only when at least one watched value has changed.
 */
package mong.moptt.extensions

import android.text.TextUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.ansi.AppLog
import mong.moptt.EventBusWrapper
import mong.moptt.FeatureFlag
import mong.moptt.FinalBase
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.WeakHashMap

object RemoteConfigListeners {
    /**
     * Holds the registered listeners of each subscriber, keyed by config key.
     */
    private val sListenersBySubscriber: WeakHashMap<Any, HashMap<String, Any>> = WeakHashMap()

    /**
     * Creates the subscriber's map on first use, so callers always get a non-null map.
     */
    private fun getListenersBySubscriber(subscriber: Any): HashMap<String, Any> {
        if (!sListenersBySubscriber.containsKey(subscriber))
            sListenersBySubscriber[subscriber] = HashMap<String, Any>()

        return sListenersBySubscriber[subscriber]!!
    }

    interface RemoteConfigListener {
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onRemoteConfigFetched(event: FinalBase)
    }

    /**
     * On every fetch event, whether or not the value changed, it passes the FeatureFlag's
     * FirebaseRemoteConfigValue to the callback.
     */
    class SingleKeyListener(
        private val key: FeatureFlag,
        private val subscriber: Any,
        private val callback: (Any) -> Unit
    ) : RemoteConfigListener {
        @Subscribe(threadMode = ThreadMode.MAIN)
        override fun onRemoteConfigFetched(event: FinalBase) {
            AppLog.d(RemoteConfigListeners.tagFor(), "Notify config \"$key\" listener of subscriber $subscriber")
            callback(FirebaseRemoteConfig.getInstance().getValue(key.value))
        }
    }

    /**
     * The values map holds the snapshot taken by registerKeys, and the callback receives the
     * FirebaseRemoteConfig instance itself.
     */
    class MultiKeyListener(
        private val key: String,
        private val keys: Array<out FeatureFlag>,
        private val values: MutableMap<String, String>,
        private val callback: (Any) -> Unit
    ) : RemoteConfigListener {
        @Subscribe(threadMode = ThreadMode.MAIN)
        override fun onRemoteConfigFetched(event: FinalBase) {
            AppLog.d(RemoteConfigListeners.tagFor(), "Notify config [$key] listener of subscriber")

            // Example: if the snapshot is {a: "1"} and the fetch returns "1", there is no
            // callback. If it returns "2", the callback fires and "2" becomes the new baseline.
            var someValueChanged = false
            for (key in keys) {
                val value = FirebaseRemoteConfig.getInstance().getValue(key.value).asString()
                if (values[key.value] != value) someValueChanged = true
                // Save state for next notification.
                values[key.value] = value
            }

            if (someValueChanged)
                callback(FirebaseRemoteConfig.getInstance())
        }
    }

    /**
     * Drops the subscriber's whole map and unregisters each listener in it from the bus.
     */
    fun removeAll(subscriber: Any) {
        AppLog.d(tagFor(), "Clear listeners of subscriber $subscriber")
        sListenersBySubscriber
            .remove(subscriber)
            ?.values
            ?.also {
                for (listener in it) EventBusWrapper.getInstance().unregister(listener)
            }
    }

    fun registerKeys(
        subscriber: Any,
        forKeys: Array<out FeatureFlag>,
        callback: (Any) -> Unit
    ) {
        val listeners = getListenersBySubscriber(subscriber)
        val values = mutableMapOf<String, String>()

        // Capturing the current values here means the first fetch triggers a callback only if
        // something differs from what it was at registration.
        for (key in forKeys) {
            values[key.value] = FirebaseRemoteConfig.getInstance().getValue(key.value).asString()
        }

        // Create a composed key from multiple keys to reference the same listener later to remove it.
        val key = TextUtils.join(",", forKeys.map { it.value })

        AppLog.d(tagFor(), "Register config [$key] listener for $subscriber")
        // The old listener under this key is removed first, so repeating the call replaces the old
        // callback instead of being ignored as in registerKey.
        unregisterKey(subscriber, key)
        if (!listeners.containsKey(key)) {
            val listener = MultiKeyListener(key, forKeys, values, callback)
            EventBusWrapper.getInstance().register(listener)
            listeners[key] = listener
        }
    }

    /**
     * Register a listener to listen for the data change of single config [key].
     *
     * One [subscriber] can only subscribe to one [key] once; later registrations of the same key are ignored.
     *
     * @param key Which key to listen.
     * @param fireNow Trigger callback function immediately.
     * @param callback Triggered whenever the remote config is fetched.
     */
    fun registerKey(
        subscriber: Any,
        key: FeatureFlag,
        fireNow: Boolean,
        callback: (Any) -> Unit
    ) {
        val listeners = getListenersBySubscriber(subscriber)

        if (!listeners.containsKey(key.value)) {
            // With fireNow, the callback runs immediately, before the listener exists.
            if (fireNow) {
                callback(FirebaseRemoteConfig.getInstance().getValue(key.value))
            }

            AppLog.d(tagFor(), "Register config \"$key\" listener of subscriber $subscriber")
            val listener = SingleKeyListener(key, subscriber, callback)
            EventBusWrapper.getInstance().register(listener)
            listeners[key.value] = listener
        }
    }

    /**
     * The key must be either a FeatureFlag's value or the comma-joined key built by registerKeys.
     * Unknown keys do nothing.
     */
    fun unregisterKey(subscriber: Any, key: String) {
        sListenersBySubscriber[subscriber]?.remove(key)?.let {
            AppLog.d(tagFor(), "Remove listener $key of subscriber $subscriber")
            EventBusWrapper.getInstance().unregister(it)
        }
    }
}
