/*
 * ConfigException for a failed config fetch; each constructor passes a message, with an optional
 * cause and an optional reason, straight to the base class.
 */
package app.config;

/** Failure to fetch a new config. */
public class FetchException extends ConfigException {

  public FetchException(String message) {
    super(message);
  }

  public FetchException(String message, Throwable cause) {
    super(message, cause);
  }

  public FetchException(String message, ConfigExceptionReason reason) {
    super(message, reason);
  }

  public FetchException(
          String message, Throwable cause, ConfigExceptionReason reason) {
    super(message, cause, reason);
  }
}
