/*
 * Immutable outcome that holds a value, an optional error and a retry flag.
 */
package app.ansi;

public final class Result {
   private final Object value;
   private final Exception error;
   private final boolean retryable;

   public Result(Object value, Exception error, boolean retryable) {
      this.value = value;
      this.error = error;
      this.retryable = retryable;
   }

   public final Exception getError() {
      return this.error;
   }

   public final Object getValue() {
      return this.value;
   }

   /**
    * Success needs both no error and no retry flag, so Result(v, null, true) is not a success even
    * though it has no error.
    */
   public final boolean isSuccess() {
      return this.error == null && !this.retryable;
   }

   public final boolean isRetryable() {
      return this.retryable;
   }
}
