package app.config;

/**
 * Callback pair for config updates: success goes to onUpdate, failure to onError.
 */
public interface ConfigUpdateListener {
  /**
   * Called if the config update was successful.
   */
  void onUpdate(ConfigUpdate configUpdate);

  /**
   * Called if the config update failed.
   */
  void onError(ConfigException error);
}
