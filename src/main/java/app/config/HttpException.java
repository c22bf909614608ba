package app.config;

/**
 * Indicates failure to fetch a config successfully over HTTP(S).
 */
public class HttpException extends ConfigException {

  /** HTTP response code associated with the fetch failure, {@code -1} if none */
  private final int httpStatusCode;

  public int getHttpStatusCode() {
    return httpStatusCode;
  }
  public HttpException(int httpStatusCode, String message) {
    super(message);
    this.httpStatusCode = httpStatusCode;
  }

  public HttpException(int httpStatusCode, String message, Throwable cause) {
    super(message, cause);
    this.httpStatusCode = httpStatusCode;
  }

  /**
   * No response code exists on this path, so -1 marks its absence. Check for -1 before treating
   * the code as an HTTP status.
   */
  public HttpException(String message, ConfigExceptionReason reason) {
    super(message, reason);
    this.httpStatusCode = -1;
  }
  
  public HttpException(
          int httpStatusCode, String message, ConfigExceptionReason reason) {
    super(message, reason);
    this.httpStatusCode = httpStatusCode;
  }
}
