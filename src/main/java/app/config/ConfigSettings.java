package app.config;

/**
 * Holds the configuration settings.
 */
public class ConfigSettings {

  /**
   * Fetch timeout (in seconds).
   */
  private final long fetchTimeoutInSeconds;

  /**
   * @return The fetch timeout in seconds.
   */
  public long getFetchTimeoutInSeconds() {
    return fetchTimeoutInSeconds;
  }

  /**
   * The minimum interval between fetches (in seconds).
   */
  private final long minimumFetchIntervalInSeconds;

  /**
   * @return The minimum interval between fetches in seconds.
   */
  public long getMinimumFetchIntervalInSeconds() {
    return minimumFetchIntervalInSeconds;
  }

  /**
   * The builder's long values are copied, so changing the builder after build() does not affect
   * this instance.
   */
  private ConfigSettings(ConfigSettingsBuilder builder) {
    this.fetchTimeoutInSeconds = builder.fetchTimeoutInSeconds;
    this.minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
  }

  /** Builder for {@link ConfigSettings}. */
  public static class ConfigSettingsBuilder {

    /**
     * No setter exists for the timeout, so every built instance has 60 seconds. The interval keeps
     * its default unless set below.
     */
    private long fetchTimeoutInSeconds = 60;
    private long minimumFetchIntervalInSeconds = com.google.firebase.remoteconfig.internal.ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

    /**
     * Creates a new {@link ConfigSettings} instance.
     *
     * @return A new {@link ConfigSettings} instance.
     */
    public ConfigSettings build() {
      return new ConfigSettings(this);
    }

    /**
     * Sets the minimum interval between fetches.
     *
     * @param minimumFetchIntervalInSeconds The minimum interval in seconds.
     * @return The current {@link ConfigSettingsBuilder} instance.
     */
    public ConfigSettingsBuilder setMinimumFetchIntervalInSeconds(
            long minimumFetchIntervalInSeconds) {
      // Zero is accepted. Only negative values are rejected, so build() never sees one.
      if (minimumFetchIntervalInSeconds < 0) {
        throw new IllegalArgumentException(
                "Minimum interval between fetches has to be a non-negative number. "
                        + minimumFetchIntervalInSeconds
                        + " is an invalid argument");
      }
      this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
      return this;
    }
  }
}
