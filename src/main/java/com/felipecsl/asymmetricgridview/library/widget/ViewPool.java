/*
 * Keeps released views on a stack so later callers can reuse them, falling back to an optional
 * factory when the stack is empty. A PoolStats record counts hits, misses, creations and the
 * current stack size, and describeStats formats it for logging.
 */
package com.felipecsl.asymmetricgridview.library.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.Stack;

class ViewPool<T extends View> implements Parcelable {

    Stack<T> pool = new Stack<>();
    PoolObjectFactory<T> factory = null;
    PoolStats stats;

    ViewPool() {
        this.stats = new PoolStats();
    }

    ViewPool(PoolObjectFactory<T> factory) {
        this.factory = factory;
        this.stats = new PoolStats();
    }

    /**
     * Replacing the stats object also zeroes size, which has to match the now-empty stack.
     */
    void reset() {
        this.stats = new PoolStats();
        this.pool.clear();
    }

    /**
     * Reuses the most recently released view first. On a miss it returns the factory's result, or
     * null when there is no factory, and counts created only for a non-null result.
     */
    T obtain() {
        T object;
        if (this.pool.size() > 0) {
            this.stats.hits++;
            this.stats.size--;
            object = this.pool.pop();
            return object;
        }
        this.stats.misses++;
        object = null;
        if (this.factory != null) {
            object = this.factory.createObject();
        }
        if (object != null) {
            this.stats.created++;
        }

        return object;
    }

    String describeStats(String poolName) {
        return this.stats.describe(poolName);
    }

    void release(T object) {
        this.pool.push(object);
        this.stats.size++;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    static class PoolStats {
        int size = 0;
        int hits = 0;
        int misses = 0;
        int created = 0;

        String describe(String poolName) {
            return String.format("%s: size %d, hits %d, misses %d, created %d", poolName,
                    this.size, this.hits, this.misses, this.created);
        }
    }
}
