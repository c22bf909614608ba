/*
 * Annotation, kept at runtime, that lists which access levels are allowed for the element it
 * marks.
 */
package mong.moptt.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AccessRestriction {
    AccessLevel[] allowedAccesses();
}
