package app.imgur;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import app.ansi.ArgHolder;
import app.ansi.AppLog;
import app.ansi.OfflineWorker;
import app.ansi.PairCallback;
import app.ansi.Result;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import mong.moptt.App;
import mong.moptt.R;
import mong.moptt.chat.MoTalkClient;
import mong.moptt.chat.TalkEntry;
import mong.moptt.model.UserProfilePhoto;
import mong.moptt.ptt.PttClientManager;
import mong.moptt.service.MoPttService;
import mong.moptt.service.ProfilePhotoStore;
import mong.moptt.service.SessionManager;
import mong.moptt.service.UserSession;

/**
 * Singleton that resolves user emails to profile photo URLs through ProfilePhotoStore and shows
 * them in views.
 */
public class PhotoLoader extends ImageLoader {
  private static final String TAG = "j";
  /**
   * Keys are lowercased emails with a fetch in flight. Each value lists the callbacks to run when
   * that fetch ends.
   */
  private HashMap pendingRequests = new HashMap();
  private static volatile PhotoLoader instance;
  // Keep in ascending order.
  private static final int[] PHOTO_SIZES = new int[] {32, 64, 96, 128, 256, 512};

  /**
   * Runs once from getInstance while the lock is held. instance is already assigned by then, so
   * the getInstance call at the end returns it without recursing.
   */
  private static void initImageLoader() {
    DisplayImageOptions options = new DisplayImageOptions.Builder()
      .cacheInMemory(true)
      .bitmapConfig(Bitmap.Config.RGB_565)
      .cacheOnDisk(true)
      .build();

    File cacheDir = StorageUtils.getCacheDirectory(App.getInstance().getApplicationContext());
    ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(App.getInstance().getApplicationContext())
      .defaultDisplayImageOptions(options)
      .memoryCache(new LruMemoryCache(10 * 1024 * 1024));

    // If this throws, builder.v is never called and the config is built without it. The error is
    // only logged.
    try {
      builder.diskCache(new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), 50 * 1024 * 1024));
    }
    catch (IOException e) {
      AppLog.error(TAG, e.getMessage(), e);
    }

    ImageLoaderConfiguration config = builder.build();
    PhotoLoader.getInstance().init(config);
  }

  /**
   * Fetches list of Profile photos. Returns immediately.
   * When done or in case of error, runs given callback.
   */
  private void fetchPhotos(final UserSession session, final String[] emails, final String sizeName, final PairCallback callback) {
    if (session == null) {
      // No session, can't issue request.
      return;
    }

    // Dedup -- normalize emails
    SessionManager.normalizeEmails(emails);

    AppLog.info(TAG, "Request " + emails.length + " users' photos...");

    // An email is fetched by at most one request at a time. An email already pending is not
    // fetched again; the callback joins its existing list and runs when that earlier request ends.
    final ArrayList<String> newRequestEmails = new ArrayList<String>();
    int existPendingRequests = 0;
    for (String email : emails) {
      // Map keys are lowercase, so every lookup in pendingRequests must lowercase too.
      email = email.toLowerCase();

      if (!pendingRequests.keySet().contains(email)) {
        newRequestEmails.add(email);
        pendingRequests.put(email, new ArrayList<PairCallback>());
      }
      else
        ++existPendingRequests;

      // The callback is added once per email, so a request for 3 new emails calls it 3 times with
      // the same result.
      if (callback != null)
        ((ArrayList<PairCallback>)pendingRequests.get(email)).add(callback);
    }

    // The callbacks were still queued above and run when the earlier requests end.
    if (newRequestEmails.size() == 0) {
      AppLog.info(TAG, "All requested users are already in progress");
      return;
    }

    final int photoSize = getPhotoSize(sizeName);
    final String[] newUserArray = newRequestEmails.toArray(new String[newRequestEmails.size()]);

    if (existPendingRequests > 0)
      AppLog.verbose(TAG, existPendingRequests + " requested users are already in progress");

    // Positive only when emails from earlier requests are still pending.
    if (pendingRequests.size() - newRequestEmails.size() > 0)
      AppLog.verbose(TAG, pendingRequests.size() - newRequestEmails.size() + " total requesting users");

    new OfflineWorker() {
      @Override
      protected void compute(ArgHolder arg) {
        MoPttService service = new MoPttService();
        MoPttService.ProfilePhotoResult result;

        // getPhotoSize returns 0 only for "origin", which goes through the name-based call.
        if (photoSize == 0)
          result = service.fetchProfilePhotos(session, newUserArray, "origin");
        else
          result = service.fetchProfilePhotosById(session, newUserArray, photoSize);

        if (result.getError() == null) {
          // Users without a photo are absent from the mappings. For example, 5 requested and 3
          // returned gives 2 missing.
          int missingPhotoCount = newUserArray.length - result.getNameUrlMappings().size();
          AppLog.info(getTag(), "Got " + result.getNameUrlMappings().size() + " profile photo data (" + missingPhotoCount + " users has not photo)");

          // Construct users' profile photos and save to store
          ArrayList<UserProfilePhoto> photos = new ArrayList<UserProfilePhoto>();

          // A record is stored for every requested user, with a null url when none came back, so a
          // missing photo is remembered too. Nothing is stored on error.
          for (String email : newRequestEmails) {
            UserProfilePhoto photo = new UserProfilePhoto();
            photo.username = email;
            photo.size = photoSize;
            photo.url = (String) result.getNameUrlMappings().get(email);
            photos.add(photo);
          }

          ProfilePhotoStore.getInstance().storePhotos(sizeName, photos);
        }

        // Pass back result
        arg.setValue(result);
      }

      @Override
      protected void onResult(Result result) {
        if (result.getValue() instanceof MoPttService.ProfilePhotoResult) {
          MoPttService.ProfilePhotoResult photoResult = (MoPttService.ProfilePhotoResult)result.getValue();
          String errMsg = photoResult.getError();

          // Every new email leaves pendingRequests here on success or error, so later calls can
          // fetch it again. On error its callbacks are dropped uncalled.
          for (String email : newRequestEmails) {
            ArrayList<PairCallback> callbacks = (ArrayList<PairCallback>)getPendingRequests(PhotoLoader.this).get(email);
            getPendingRequests(PhotoLoader.this).remove(email);

            // callbacks is null when clearPending ran during the fetch. An exception from one
            // callback skips the remaining callbacks of that email only.
            if (errMsg == null && callbacks != null) {
              try {
                for (PairCallback cb : callbacks) {
                  cb.accept(PhotoLoader.this, photoResult);
                }
              }
              catch (Exception e) {
                AppLog.error(getTag(), e.getMessage(), e);
              }
            }
          }
        }
      }
    }.execute2();
  }

  static HashMap getPendingRequests(PhotoLoader photoLoader) {
    return photoLoader.pendingRequests;
  }

  static void relayDisplayPhoto(PhotoLoader photoLoader, String email, UrlMatchImageListener listener, String sizeName, boolean skipCache) {
    photoLoader.displayPhoto(email, listener, sizeName, skipCache);
  }

  static String getTag() {
    return TAG;
  }

  private void removeCachedFile(String newURL) {
    File cacheFile = PhotoLoader.getInstance().getDiskCache().get(newURL);
    if (cacheFile != null && cacheFile.exists())
      cacheFile.delete();

    MemoryCacheUtils.removeFromCache(newURL, PhotoLoader.getInstance().getMemoryCache());
  }

  /**
   * Every path, including the deferred callbacks, first checks that the view still wants this
   * email, since views are reused.
   */
  private void displayPhoto(final String email, final UrlMatchImageListener listener, final String sizeName, final boolean skipCache) {
    AppLog.warn(TAG, "Display profile photo for " + email + " (useCache:" + skipCache + ")");

    // Lowercased so it matches the pendingRequests keys.
    final String lowercaseEmail = SessionManager.normalizeEmail(email.toLowerCase());

    // Fast fail -- view is reused, caller does not want this photo anymore.
    if (!listener.matchesUrl(lowercaseEmail))
      return;

    UserProfilePhoto photo = ProfilePhotoStore.getInstance().getPhoto(sizeName, lowercaseEmail, true, skipCache);
    String cachedUrl = null;

    if (photo != null) {
      AppLog.warn(TAG, "Get user profile photo record: " + lowercaseEmail + " => " + photo.url);

      // A pending request is coming, wait for it.
      // Register callback to run after the request.
      if (pendingRequests.containsKey(lowercaseEmail)) {
        ((ArrayList<PairCallback>)pendingRequests.get(lowercaseEmail)).add(new PairCallback() {
          // arg is Ignored
          public void accept(Object arg1, Object arg2) {
            MoPttService.ProfilePhotoResult resultArg = (MoPttService.ProfilePhotoResult) arg2;

            // Fast fail -- view is reused, caller does not want this photo anymore.
            if (!listener.matchesUrl(lowercaseEmail)) {
              return;
            }

            String actualUrl = (String) resultArg.getNameUrlMappings().get(lowercaseEmail.toLowerCase());

            // Re-entering with skipCache true reads the record the finished request just stored.
            if (actualUrl != null)
              relayDisplayPhoto(PhotoLoader.this, lowercaseEmail, listener, sizeName, true);
            else
              listener.onImageFailed();
          }
        });
      }

      // With skipCache set, a record without a URL stops here. Nothing new is requested, and only
      // a callback registered above can still reach the listener.
      if (skipCache) {
        // If URL exists, we still need to check whether the photo file really exists or not afterwards,
        // but another task will handle this.
        if (photo.url == null)
          return;

        cachedUrl = photo.url;
      }
      else if (photo.url != null) {
        removeCachedFile(photo.url);
      }

      cachedUrl = photo.url;
    }
    else {
      AppLog.verbose(TAG, "User profile photo record not found: " + lowercaseEmail);
    }

    // A new URL is requested unless skipCache is set and a fresh record exists.
    if (!skipCache || photo == null || photo.isExpired) {
      if (photo != null && photo.isExpired)
        AppLog.verbose(TAG, "Record is expired, request a new one");

      requestPhoto(lowercaseEmail, sizeName, new PairCallback() {
        public void accept(Object arg1, Object arg2) {
          if (!listener.matchesUrl(lowercaseEmail))
            return;

          final String actualUrl = (String)arg2;

          if (actualUrl != null)
            relayDisplayPhoto(PhotoLoader.this, lowercaseEmail, listener, sizeName, true);
          else
            listener.onImageFailed();
        }
      });

      // Only a cached but expired photo is shown while the new one is requested
      if (!skipCache || cachedUrl == null || !photo.isExpired)
        return;
    }

    // Reached with skipCache set and a stored URL, either fresh or expired.
    displayImage(cachedUrl, listener, new LoadListener(this, listener, lowercaseEmail, sizeName));
  }

  public static PhotoLoader getInstance() {
    // Double-checked locking: instance is volatile, so the second check sees another thread's
    // assignment. It must be set before initImageLoader, which calls getInstance itself.
    if (instance == null) {
      synchronized (ImageLoader.class) {
        if (instance == null) {
          instance = new PhotoLoader();
          initImageLoader();
        }
      }
    }

    return instance;
  }

  // In px
  public static int getPhotoSize(String photoSizeName) {
    // "origin" maps to 0, meaning original size. Any name besides "origin" and "profile" uses the
    // capture dimension.
    if (photoSizeName.equals("origin"))
      return 0;

    int sizeInDensityPixels;

    if (photoSizeName.equals("profile"))
      sizeInDensityPixels = App.getInstance().getResources().getDimensionPixelSize(R.dimen.profile_photo_size);
    else
      sizeInDensityPixels = App.getInstance().getResources().getDimensionPixelSize(R.dimen.capture_photo_size);

    int result = PHOTO_SIZES[0];

    // Rounds the dimension to the PHOTO_SIZES entry below it. 100 gives 96, anything up to 32
    // gives 32, and anything above 512 gives 512.
    for (int size : PHOTO_SIZES) {
      if (sizeInDensityPixels <= size)
        return result;

      result = size;
    }

    return PHOTO_SIZES[PHOTO_SIZES.length - 1];
  }

  /**
   * Requests profile photo for the user via server api.
   *
   * The request is asynchronous.  Sometime after the return from function, the callback is invoked.
   * cb (PairCallback) is passed as PairCallback(context, photoUrl)
   *
   * @return URL of the profile image (immediate if known.)
   *
   */
  public String requestProfilePhoto(final MoTalkClient client, String email, final PairCallback callback) {
    // new Handler() binds to the calling thread's Looper, so this must be called on a thread that
    // has one. The callback is posted back to that thread.
    final Handler handler = new Handler();
    final int size = PhotoLoader.getPhotoSize("profile");

    client.fetchUserPhotos(new String[] {email}, size, new QueryCallback(this, email, size, callback, handler));

    // Returns the stored URL at once, which may be null or stale. The fetched one arrives through
    // callback.
    return PhotoLoader.this.getPhotoUrl(email);
  }

  /**
   * Checks if the profile photo exists for a given user
   */
  public boolean hasPhoto(String photoSizeName, String email) {
    return getStoredPhotoUrl(photoSizeName, email) != null;
  }

  /**
   * Check if this user has own photo
   */
  public boolean hasOwnPhoto() {
    // Any exception, such as a missing session, counts as no photo, and so does a record without a
    // URL.
    try {
      boolean useCache = true;
      final UserProfilePhoto photo =
        ProfilePhotoStore.getInstance().getPhoto("profile",
          SessionManager.getInstance().getUserSession().getUsername(), true, useCache);

      return photo != null && photo.url != null;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
  * This is to pre-load the previously cached profile pictures.
  * Users not in the store are fetched.
  */
  public void loadStoredPhotos(UserSession session, String[] emails, String sizeName) {
    if (session == null)
      return;

    ArrayList<String> uncachedEmails = new ArrayList<String>();

    // photos is parallel to emails, so index i maps back to emails[i].
    final UserProfilePhoto[] photos = ProfilePhotoStore.getInstance().getPhotos(emails, sizeName, false, true);

    for (int i = 0; i < photos.length; i++) {
      if (photos[i] == null) {
        uncachedEmails.add(emails[i]);
      }
    }

    final String tag = TAG;
    final int cachedPhotoCount = photos.length - uncachedEmails.size();

    AppLog.verbose(tag, "Load " + cachedPhotoCount + " stored profile photo");
    AppLog.verbose(tag, uncachedEmails.size() + " users not in store or expired");

    if (uncachedEmails.size() == 0) {
      return;
    }

    // No callback here, so the results only fill the store.
    fetchPhotos(session, uncachedEmails.toArray(new String[uncachedEmails.size()]), sizeName, null);
  }

  public void requestPhotos(String[] emails, String photoSizeName, PairCallback callback) {
    // Without a default client nothing is requested and callback never runs.
    if (PttClientManager.getDefault() == null)
      return;

    fetchPhotos(SessionManager.getInstance().getUserSession(), emails, photoSizeName, callback);
  }

  public void requestPhoto(final String email, final String photoSizeName, final PairCallback callback) {
    final String normalizedEmail = SessionManager.normalizeEmail(email);
    // callback gets a null first argument and this user's URL, or null if the result has none. It
    // runs only when the fetch succeeds.
    requestPhotos(new String[] {normalizedEmail}, photoSizeName, new PairCallback() {
      public void accept(Object arg1, Object arg2) {
        callback.accept(null, (String) ((MoPttService.ProfilePhotoResult)arg2).getNameUrlMappings().get(normalizedEmail));
      }
    });
  }

  /**
   * Apply retrieved photo Url to each entry
   */
  public void applyPhotoUrls(TalkEntry[] entries) {
    for (TalkEntry entry : entries) {
      entry.avatarUrl = getPhotoUrl(entry.name);
    }
  }

  /**
   * Fetches photo URLs of the client's entries.
   * Only fetch those that are not in store or expired.
   */
  public void prefetchPhotos(MoTalkClient client) {
    final int photoSize = getPhotoSize("profile");

    final TalkEntry[] entries = client.getStore().getTalkEntries();
    final ArrayList<String> needFetchUrlEmails = new ArrayList<String>();

    for (TalkEntry entry : entries) {
      boolean skipCache = true;

      final String email = entry.name;
      final UserProfilePhoto photo = ProfilePhotoStore.getInstance().getPhoto("profile", email, true, skipCache);

      // Stored URLs are applied at once, even expired ones. Fetched URLs replace them when the
      // query returns.
      entry.avatarUrl = photo != null ? photo.url : null;

      if (photo == null || photo.isExpired)
        needFetchUrlEmails.add(email);
    }

    if (needFetchUrlEmails.size() == 0)
      return;

    AppLog.verbose(TAG, "Query " + needFetchUrlEmails.size() + " user photos");

    client.fetchUserPhotos(needFetchUrlEmails.toArray(new String[0]), photoSize, new PairCallback() {
      public void accept(Object arg1, Object arg2) {
        MoTalkClient.ImageResult result = (MoTalkClient.ImageResult)arg2;

        // On error nothing is stored and entries keep the URLs set above.
        if (result.getError() != null)
          return;

        // Save URL
        // Apply to TalkEntry
        for (String email : needFetchUrlEmails) {
          String url = (String) result.getUrls().get(email);
          // Stored even when url is null.
          ProfilePhotoStore.getInstance().storePhotoUrl("profile", email, photoSize, url);
        }

        applyPhotoUrls(entries);
      }
    });
  }

  /**
   * Clear pending photo requests
   */
  public void clearPending() {
    // Dropped callbacks never run. A request still in flight finds no list for its emails and
    // skips them.
    pendingRequests.clear();
  }

  public void clearCache() {
    getInstance().getMemoryCache().clear();
    getInstance().getDiskCache().clear();
  }

  /**
   * Asynchronously fetch photo from a given URL and load it to the ImageView.
   * When page reloads and ImageViews are reused, it checks if current ImageView
   * associates to the fetched photo or not.  If not, the fetched photo is ignored.
   *
   * If the associated photo file is deleted or the saved photo url is expired, new photo
   * will be queried and assigned to the ImageView.
   *
   * @param email set the ImageView to show the photo of this email
   */
  public void showPhoto(String email, ImageView imageView, final String sizeName, final boolean skipCache) {
    final UrlMatchImageListener listener = new UrlMatchImageListener(imageView, SessionManager.normalizeEmail(email));
    displayPhoto(email, listener, sizeName, skipCache);
  }

  /**
   * Load an ImageView with an already fetched cached photo.
   * If it fails, simply invokes the listener callback chain.
   *
   * @param email load associated photo for this email
   */
  public void showCachedPhoto(String email, UrlMatchImageListener listener, final String sizeName) {
    final boolean useCache = true;
    displayPhoto(email, listener, sizeName, useCache);
  }

  /**
   * Get URL of the user profile photo.
   *
   * This value is stored in the background when requests are made.
   *
   * @return URL of the user profile photo.
    */
  public String getPhotoUrl(String email) {
    return getStoredPhotoUrl("profile", email);
  }

  /**
   * Get URL of the user profile or capture photo.
   *
   * This value is stored in the background when requests are made.
   *
   * @return URL of the user profile photo.
   */
  public String getStoredPhotoUrl(String photoSizeName, String email) {
    email = SessionManager.normalizeEmail(email);

    final UserProfilePhoto photo = ProfilePhotoStore.getInstance().getPhoto(photoSizeName, email, true, true);

    // Null both when there is no record and when the record has no URL.
    if (photo != null)
      return photo.url;

    return null;
  }
}
