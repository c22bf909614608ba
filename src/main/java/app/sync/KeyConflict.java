/*
 * Runtime-visible annotation naming a key and how a conflict over it resolves: overwrite, unless
 * SKIP is given.
 */
package app.sync;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KeyConflict {
    String value();

    ConflictResolution conflictResolution() default ConflictResolution.OVERWRITE;

    public enum ConflictResolution {
        OVERWRITE, SKIP
    }
}
