/*
 * Maps each Option to a chosen value and reads back either that value or the Option's default.
 * updateDigest walks the map by index and hands each stored pair to its Option's Updater. The
 * digest therefore covers only entries that were explicitly put, in the map's iteration order.
 */
package app.cache;

import app.util.OptionValueMap;

import java.security.MessageDigest;

/**
 * A collection of option values that can contribute to a {@link MessageDigest}.
 */
public final class Options implements Key {
  private final androidx.collection.a_2 entries = new OptionValueMap();

  @SuppressWarnings("unchecked")
  private static void updateEntry(
    Option option, Object value, MessageDigest messageDigest) {
    option.update(value, messageDigest);
  }

  @Override
  public void updateDigest(MessageDigest messageDigest) {
    for (int i = 0; i < entries.size(); i++) {
      updateEntry((Option) entries.f(i), entries.j(i), messageDigest);
    }
  }

  @SuppressWarnings("unchecked")
  public Object get(Option option) {
    // Option equality uses only the key, so a different Option instance with the same key finds
    // the stored value.
    return entries.containsKey(option)
      ? entries.get(option) : option.getValue();
  }

  public void putAll(Options other) {
    this.entries.g(other.entries);
  }

  public Options put(
          Option option, Object value) {
    this.entries.put(option, value);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      return entries.equals(other.entries);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + entries + '}';
  }
}
