/*
 * Caches profile photo URLs per account in two layers: an in-memory map keyed by localKey and then
 * by lowercased account name, and Realm records keyed by account and pixel size. Reads check
 * memory, then fall back to a blocking Realm lookup whose hits are copied into memory; writes go
 * to memory at once and to Realm asynchronously. Deletions clear the Realm records for all sizes
 * of an account by key prefix and the account's entries under every localKey.
 */
package mong.moptt.service;

import app.ansi.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.imgur.PhotoLoader;

import mong.moptt.model.CacheData;
import mong.moptt.model.UserProfilePhoto;
import mong.moptt.RealmDataCache;

public class ProfilePhotoStore {
    static ProfilePhotoStore instance;
    /**
     * localKey to (lowercased username to photo); a localKey becomes a pixel size through
     * PhotoLoader.getPhotoSize only when Realm is consulted.
     */
    private HashMap cache = new HashMap<String, HashMap<String, UserProfilePhoto>>();

    public static ProfilePhotoStore getInstance() {
        if (ProfilePhotoStore.instance == null) {
            ProfilePhotoStore.instance = new ProfilePhotoStore();
        }

        return ProfilePhotoStore.instance;
    }

    private String sizedKey(String username, int size) {
        return this.baseKey(username) + size;
    }

    private String baseKey(String username) {
        return username + "_";
    }

    private void logCache() {
        String[] keys = (String[]) this.cache.keySet().toArray(new String[0]);
        String logText = "";
        for(String key : keys) {
            logText += key + ":" + ((HashMap) this.cache.get(key)).size() + " ";
        }

        AppLog.verbose("ProfilePhotoStore", "Cache: (" + logText + ")");
    }

    public void removeCached(String email) {
        this.cache.remove(email);
        this.logCache();
    }

    /**
     * The Realm deletion is only started here, while invalidate waits for it to finish.
     */
    public void deletePhoto(String email) {
        AppLog.verbose("ProfilePhotoStore", "Delete stored profile photo for " + email);
        email = SessionManager.normalizeEmail(email);
        final String key = baseKey(email);

        RealmDataCache.getInstance().deleteByKeyPrefixAsync(UserProfilePhoto.class, key);
        removeFromMemory(email);
    }

    /**
     * Removes the account from every localKey's map; the values are copied to an array before the
     * loop runs.
     */
    private void removeFromMemory(String email) {
        final HashMap<String, UserProfilePhoto>[] maps = (HashMap<String, UserProfilePhoto>[]) this.cache.values()
            .toArray(new HashMap[0]);
        for (HashMap<String, UserProfilePhoto> map : maps) {
            map.remove(email);
        }
    }

    /**
     * Drops this account's stored photos, in Realm and in memory; done when it returns, so a load
     * that follows finds no record and fetches the current photo.
     */
    public void invalidate(String email) {
        email = SessionManager.normalizeEmail(email);
        RealmDataCache.getInstance().deleteByKeyPrefixBlocking(UserProfilePhoto.class, baseKey(email));
        removeFromMemory(email);
    }

    private UserProfilePhoto getCachedPhoto(String localKey, String email) {
        HashMap<String, UserProfilePhoto> cacheMap = (HashMap<String, UserProfilePhoto>) this.cache.get(localKey);
        return cacheMap == null ? null : cacheMap.get(email);
    }

    /**
     * Null entries, such as misses from getPhotos, are skipped, so a miss never erases a photo
     * already in memory.
     */
    private void putPhotos(String localKey, Iterable<UserProfilePhoto> photos) {
        HashMap<String, UserProfilePhoto> cacheMap = (HashMap<String, UserProfilePhoto>) this.cache.get(localKey);
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
            this.cache.put(localKey, cacheMap);
        }

        for (UserProfilePhoto storePhoto : photos) {
            if (storePhoto == null) continue;
            cacheMap.put(storePhoto.username.toLowerCase(), storePhoto);
        }

        this.logCache();
    }

    private void putPhoto(String localKey, UserProfilePhoto photo) {
        this.putPhotos(localKey, Collections.singletonList(photo));
    }

    /**
     * With searchCacheFirst false the memory entry is bypassed and Realm is read every time;
     * returnExpired decides whether an expired record still counts. Returns null when Realm has no
     * record.
     */
    public UserProfilePhoto getPhoto(String localKey, String email, boolean returnExpired, boolean searchCacheFirst) {
        String normalizedEmail = SessionManager.normalizeEmail(email);
        UserProfilePhoto storePhoto = this.getCachedPhoto(localKey, normalizedEmail);
        if (searchCacheFirst && storePhoto != null) {
            return storePhoto;
        }

        int size = PhotoLoader.getPhotoSize(localKey);
        String realmKey = sizedKey(normalizedEmail, size);
        CacheData data = RealmDataCache.getInstance().getCacheDataBlocking(UserProfilePhoto.class, realmKey, returnExpired);
        storePhoto = toPhoto(data, email, size);
        if (storePhoto != null) {
            this.putPhoto(localKey, storePhoto);
        }

        return storePhoto;
    }

    /**
     * Result positions follow emails; an entry stays null when it is found neither in memory (with
     * searchCacheFirst) nor in Realm.
     */
    public UserProfilePhoto[] getPhotos(String[] emails, String localKey, boolean returnExpired, boolean searchCacheFirst) {
        int size = PhotoLoader.getPhotoSize(localKey);
        UserProfilePhoto[] photos = new UserProfilePhoto[emails.length];
        ArrayList<String> searchKeys = new ArrayList<>();
        ArrayList<Integer> searchIndexes = new ArrayList<>();

        for (int i = 0; i < emails.length; i++) {
            String email = SessionManager.normalizeEmail(emails[i]);
            UserProfilePhoto storePhoto = this.getCachedPhoto(localKey, email);
            // searchIndexes records which emails position each Realm key came from, e.g. emails
            // [a, b, c] with only b in memory gives keys for a and c and indexes [0, 2], so
            // dataList[1] fills photos[2].
            if (!searchCacheFirst || storePhoto == null) {
                searchIndexes.add(i);
                searchKeys.add(sizedKey(email, size));
            } else {
                photos[i] = storePhoto;
            }
        }

        if (searchKeys.size() > 0) {
            String[] realmKeys = searchKeys.toArray(new String[searchKeys.size()]);
            CacheData[] dataList = RealmDataCache.getInstance()
                .getCacheDataListBlocking(UserProfilePhoto.class, realmKeys, returnExpired);

            for (int i = 0; i < dataList.length; i++) {
                if (dataList[i] == null) continue;
                final int targetIndex = searchIndexes.get(i);
                final UserProfilePhoto storePhoto = this.toPhoto(dataList[i], emails[targetIndex], size);
                photos[targetIndex] = storePhoto;
            }
        }

        // Copies Realm hits into memory; cache hits are written back unchanged and null slots are
        // skipped.
        this.putPhotos(localKey, Arrays.asList(photos));

        return photos;
    }

    /**
     * A null fetchUrl is stored too, recording that the account has no photo; toCacheData gives
     * such a record a shorter life.
     */
    public void storePhotoUrl(String localKey, String email, int size, String fetchUrl) {
        UserProfilePhoto storePhoto = new UserProfilePhoto();
        storePhoto.username = SessionManager.normalizeEmail(email);
        storePhoto.url = fetchUrl;
        storePhoto.size = size;
        this.storePhotos(localKey, Collections.singletonList(storePhoto));
    }

    /**
     * Memory is updated at once while the Realm save runs asynchronously.
     */
    public void storePhotos(String localKey, List<UserProfilePhoto> photos) {
        AppLog.verbose("ProfilePhotoStore", "Store " + photos.size() + " profile photos...");

        final List<CacheData> dataList = new ArrayList<>(photos.size());
        for (UserProfilePhoto photo : photos) {
            dataList.add(toCacheData(photo));
        }

        RealmDataCache.getInstance().saveAllAsync(dataList);
        this.putPhotos(localKey, photos);
    }

    private CacheData toCacheData(UserProfilePhoto photo) {
        final CacheData data = new CacheData();
        final String realmKey = sizedKey(photo.username, photo.size);
        data.setCacheKey(UserProfilePhoto.class, realmKey);
        data.value = photo.url;
        // Records with no URL expire after 2 hours and records with a URL after 24 hours, so a
        // missing photo is looked up again sooner.
        data.expireAfter(Calendar.MINUTE, photo.url == null ? 2 * 60 : 24 * 60);
        return data;
    }

    /**
     * isExpired is copied from the record, so callers that asked for expired records can tell them
     * apart.
     */
    private UserProfilePhoto toPhoto(CacheData data, String email, int size) {
        if (data == null) {
            return null;
        }

        final UserProfilePhoto photo = new UserProfilePhoto();
        photo.username = SessionManager.normalizeEmail(email);
        photo.size = size;
        photo.url = data.value;
        photo.isExpired = data.isExpired();
        return photo;
    }
}
