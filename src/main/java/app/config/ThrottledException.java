package app.config;

/**
 * Thrown when a fetch is throttled.
 */
public class ThrottledException extends ConfigException {

  /**
   * Set once in the constructor. The one-argument constructor fills in a fixed message and keeps
   * the given end time.
   */
  private final long throttleEndTimeMillis;

  /**
   * Initializes a new ThrottledException instance.
   *
   * @param throttleEndTimeMillis Time at which the throttled state ends.
   */
  public ThrottledException(long throttleEndTimeMillis) {
    this("Fetch was throttled.", throttleEndTimeMillis);
  }

  /**
   * Initializes a new ThrottledException instance with a message.
   *
   * @param message           Error message.
   * @param throttleEndTimeMillis Time at which the throttled state ends.
   */
  public ThrottledException(String message, long throttleEndTimeMillis) {
    super(message);
    this.throttleEndTimeMillis = throttleEndTimeMillis;
  }

}
