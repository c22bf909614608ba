package app.cache;

import java.io.File;

/**
 * An interface for writing data to a cache file, using the given {@link Options}.
 */
public interface FileEncoder {
  /**
   * options carries the settings the encoding may read.
   */
  boolean encode(Object data, File file, Options options);
}
