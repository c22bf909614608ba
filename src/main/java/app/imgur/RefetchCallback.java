/*
 * Completes a LoadListener's refetch: a non-null new URL is loaded into the same view listener,
 * and a null URL reports failure.
 */
package app.imgur;

import app.ansi.PairCallback;

class RefetchCallback implements PairCallback {
  final LoadListener loadListener;

  RefetchCallback(LoadListener loadListener) {
    this.loadListener = loadListener;
  }

  @Override
  public void accept(Object arg1, Object arg2) {
    resolve(arg1, (String) arg2);
  }

  public void resolve(Object object, String result) {
    if (result != null)
      loadListener.loader.displayImage(result, loadListener.listener);
    else
      loadListener.listener.onImageFailed();
  }
}
