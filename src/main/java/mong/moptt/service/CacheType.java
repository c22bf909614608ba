/*
 * Names the cached data kinds: polls, profile photos, bookmarks and blacklist.
 */
package mong.moptt.service;

public enum CacheType {
    Poll,
    ProfilePhoto,
    Bookmarks,
    Blacklist,
}
