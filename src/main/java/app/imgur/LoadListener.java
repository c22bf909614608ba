package app.imgur;

import U3.b_2;
import Z3.a_2;

import android.graphics.Bitmap;
import android.view.View;

import app.ansi.AppLog;

import mong.moptt.service.ProfilePhotoStore;

class LoadListener implements a_2 {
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
  public void h(String s, View view) {
  }

  @Override
  public void b(String s, View view, b_2 fail) {
    // The stored URL failed to load, so the record is dropped and a new URL requested, unless the
    // view now wants another user.
    if (!listener.matchesUrl(email))
      return;

    AppLog.info(PhotoLoader.getTag(), "Saved photo url is invalid, query the new photo...");

    ProfilePhotoStore.getInstance().deletePhoto(email);
    loader.requestPhoto(email, sizeName, new RefetchCallback(this));

    // Newly queried URL is handled in its own callback chain.
    return;
  }

  @Override
  public void d(String s, View view) {
  }

  @Override
  public void f(String s, View view, Bitmap bitmap) {
    // A view reused for another user is left untouched.
    if (!listener.matchesUrl(email))
      return;

    listener.onImageLoaded();
  }
}
