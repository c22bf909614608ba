/*
 * Adds or removes a lifecycle observer inside a coroutine on the main dispatcher. Main.immediate
 * runs the call at once when the caller is already on the main thread.
 */
package com.dalvovel.net.extension

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun Lifecycle.addObserverExt(observer: LifecycleObserver) {
    CoroutineScope(Dispatchers.Main.immediate).launch {
        addObserver(observer)
    }
}

fun Lifecycle.removeObserverExt(observer: LifecycleObserver) {
    CoroutineScope(Dispatchers.Main.immediate).launch {
        removeObserver(observer)
    }
}
