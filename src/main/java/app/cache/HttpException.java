package app.cache;

import java.io.IOException;

/**
 * An exception indicating that an http request failed with an error status code.
 */
public final class HttpException  extends IOException {
  private static final long serialVersionUID = 1L;

  private final int statusCode;

  public HttpException(int statusCode) {
    this("Http request failed", statusCode);
  }
  public HttpException(String message, int statusCode) {
    this(message, statusCode, /*cause=*/ null);
  }

  public HttpException(String message, int statusCode, Throwable cause) {
    // The status code is appended to the message, e.g. "Http request failed, status code: 404".
    super(message + ", status code: " + statusCode, cause);
    this.statusCode = statusCode;
  }
}
