/*
 * Reacts to the image loader's result for one user's photo shown through a view listener. On
 * failure, if the view still wants this user, it drops the stored photo record and requests a
 * fresh URL, which a RefetchCallback then loads or reports as failed. On success it notifies the
 * listener. Start and cancel events are ignored.
 */
package app.imgur;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import android.graphics.Bitmap;
import android.view.View;

import app.ansi.AppLog;

import mong.moptt.service.ProfilePhotoStore;

class LoadListener implements ImageLoadingListener {
  final PhotoLoader loader;
  final UrlMatchImageListener listener;
  final String email;
  final String sizeName;

  LoadListener(PhotoLoader photoLoader, UrlMatchImageListener listener, String email, String sizeName) {
    loader = photoLoader;
    this.listener = listener;
    this.email = email;
    this.sizeName = sizeName;
  }

  @Override
  public void onLoadingStarted(String s, View view) {
  }

  @Override
  public void onLoadingFailed(String s, View view, FailReason fail) {
    // The view may have been reused for another user, so a failure for a different email is
    // ignored.
    if (!listener.matchesUrl(email))
      return;

    AppLog.info(PhotoLoader.getTag(), "Saved photo url is invalid, query the new photo...");

    // Deleting the record before re-requesting stops the failed URL being served again from the
    // store.
    ProfilePhotoStore.getInstance().deletePhoto(email);
    loader.requestPhoto(email, sizeName, new RefetchCallback(this));

    // Newly queried URL is handled in its own callback chain.
    return;
  }

  @Override
  public void onLoadingCancelled(String s, View view) {
  }

  @Override
  public void onLoadingComplete(String s, View view, Bitmap bitmap) {
    if (!listener.matchesUrl(email))
      return;

    listener.onImageLoaded();
  }
}
