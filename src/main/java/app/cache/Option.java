package app.cache;

import app.util.Preconditions;

import java.security.MessageDigest;

/**
 * A single named option with a default value. Options are identified by their key and can
 * contribute their key and value to a {@link MessageDigest} through an {@link Updater}.
 */
public final class Option {
  /**
   * An interface for updating the given {@code messageDigest} with the information included in
   * an Option.
   *
   * @see Option#update(Object, MessageDigest)
   */
  public interface Updater {
    void update(byte[] keyBytes, Object value, MessageDigest messageDigest);
  }

  /**
   * Shared updater that adds nothing to the digest, so options from forKey and forKeyWithValue
   * never change a digest.
   */
  private static final Updater NO_OP_UPDATER =
    new Updater() {
      @Override
      public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
        // Do nothing.
      }
    };

  private final Updater updater;
  private final String key;

  private final Object value;

  /**
   * Filled in lazily; volatile so other threads see the assigned array. Two threads may both
   * compute it, which yields equal bytes.
   */
  private volatile byte[] keyBytes;

  /**
   * key must be non-empty and updater non-null; defaultValue may be null.
   */
  private Option(String key, Object defaultValue, Updater updater) {
    this.key = Preconditions.checkNotEmpty(key);
    this.value = defaultValue;
    this.updater = (Updater) Preconditions.checkNotNull(updater);
  }

  /**
   * Creates a new Option with the given key, default value and {@link Updater}.
   *
   * @param key The cache key to uniquely identify this option.
   * @param defaultValue The default value for this option.
   * @param updater An interface to update the given {@code messageDigest} with a byte array
   * representation of the key.
   */
  public static  Option of(
    String key, Object defaultValue, Updater updater) {
    return new Option(key, defaultValue, updater);
  }

  private static Updater getNoOpUpdater() {
    return NO_OP_UPDATER;
  }

  private byte[] getKeyBytes() {
    if (keyBytes == null) {
      // Encoded once and reused for every later digest update.
      keyBytes = key.getBytes(Key.CHARSET);
    }
    return keyBytes;
  }

  /**
   * Returns an Option with the given key and null as the default value.
   *
   * @param key The key used to uniquely identify this value in calls to {@link Object#hashCode()}
   *            and {@link #equals(Object)}.
   */
  public static Option forKey(String key) {
    return new Option(key, /*defaultValue=*/ null, Option.getNoOpUpdater());
  }

  /**
   * @see #forKey(String)
   *
   * @param defaultValue The default value that will be extracted if any caller requests this
   *                     Option without specifying a value.
   */
  public static Option forKeyWithValue(String key, Object defaultValue) {
    return new Option(key, defaultValue, Option.getNoOpUpdater());
  }

  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hashCode use only the key, so options with the same key but different defaults
    // or updaters count as the same option.
    if (o instanceof Option) {
      Option other = (Option) o;
      return key.equals(other.key);
    }
    return false;
  }

  /**
   * Updates the given {@link MessageDigest} with the key bytes and the given value, which may be
   * null, through this Option's {@link Updater}.
   *
   * @param value The default value (which may be null) or provided value.
   * @param messageDigest The {@link MessageDigest} to update with information about the option.
   */
  @SuppressWarnings("unchecked")
  public void update(Object value, MessageDigest messageDigest) {
    // Receives the supplied value, not the stored default; Options.updateDigest passes the value
    // put for this option.
    updater.update(getKeyBytes(), value, messageDigest);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return "Option{" + "key='" + key + '\'' + '}';
  }
}
