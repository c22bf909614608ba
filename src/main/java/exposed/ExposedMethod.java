/*
 * Immutable record of a reflective method, the JSON key its result is written under, and the rule
 * applied when that key already exists in the output.
 */
package exposed;

import app.sync.KeyConflict;

import java.lang.reflect.Method;

public final class ExposedMethod {

    private final Method method;
    private final String name;
    private final KeyConflict.ConflictResolution conflictResolution;

    public ExposedMethod(Method method, String name, KeyConflict.ConflictResolution conflictResolution) {
        super();
        this.method = method;
        this.name = name;
        this.conflictResolution = conflictResolution;
    }

    public KeyConflict.ConflictResolution getConflictResolution() {
        return conflictResolution;
    }

    public Method getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }
}
