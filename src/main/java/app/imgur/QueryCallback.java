/*
 * Handles the chat client's photo query for one user. If there is no error and the result has that
 * user, it saves the URL in the store under "profile" with the queried size. If a caller callback
 * was given, it is posted through the handler, so it runs on that handler's thread rather than
 * inside the client's callback.
 */
package app.imgur;

import android.os.Handler;

import app.ansi.PairCallback;

import mong.moptt.chat.MoTalkClient;
import mong.moptt.service.ProfilePhotoStore;

class QueryCallback implements PairCallback {
  final PhotoLoader loader;
  final String username;
  final int size;
  final PairCallback callback;
  final Handler handler;

  QueryCallback(PhotoLoader loader, String username, int size, PairCallback callback, Handler handler) {
    this.loader = loader;
    this.username = username;
    this.size = size;
    this.callback = callback;
    this.handler = handler;
  }

  @Override
  public void accept(Object arg1, Object arg2) {
    resolve(arg1, (MoTalkClient.ImageResult) arg2);
  }

  public void resolve(Object object, MoTalkClient.ImageResult cbResult) {
    // An error or a missing username ends here, so the caller's callback is never invoked.
    if (cbResult.getError() != null || !cbResult.getUrls().containsKey(username))
      return;

    final String photoUrl = (String) cbResult.getUrls().get(username);
    ProfilePhotoStore.getInstance().storePhotoUrl("profile", username, size, photoUrl);

    if (callback != null) {
      handler.post(new PostRunnable(this, photoUrl));
    }
  }
}
