/*
 * Callback taking the visible range of post indexes plus the total and unread post counts.
 */
package mong.moptt.view;

public interface RangeListener {
    void onRangeChanged(int firstPostIndex, int lastPostIndex, int totalPostCount, int unreadPostCount);
}
