/*
 * Factory for Logger instances under the Auth tag plus caller-supplied tags.
 */
package auth.model;

import logging.Logger;

public abstract class AuthLogger {
    public static Logger createLogger(String... additionalTags) {
        return new Logger("Auth", additionalTags);
    }
}
