/*
 * Posted to a handler, runs the QueryCallback's caller callback with the loader and resolved URL.
 */
package app.imgur;

class PostRunnable implements Runnable {
  final QueryCallback queryCallback;
  final String url;

  PostRunnable(QueryCallback cbClass, String url) {
    queryCallback = cbClass;
    this.url = url;
  }

  @Override
  public void run() {
    queryCallback.callback.accept(queryCallback.loader, url);
  }
}
