/*
 * A FileEncoder that can also supply an EncodeStrategy for given Options.
 */
package app.cache;

public interface EncoderProvider extends FileEncoder {
    EncodeStrategy getEncoder(Options options) ;
}
