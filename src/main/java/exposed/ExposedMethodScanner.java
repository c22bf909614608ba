/*
 * Supplies AnnotatedMemberScanner with the methods declared directly on a class and turns each
 * annotated one into an ExposedMethod.
 */
package exposed;

import app.sync.KeyConflict;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import reflection.AnnotatedMemberScanner;

final class ExposedMethodScanner extends AnnotatedMemberScanner {

    @Override
    protected Object mapMember(AccessibleObject accessible) {
        return createExposedMethod((Method) accessible);
    }

    @Override
    protected Method[] getDeclaredMembers(Class clazz) {
        return clazz.getDeclaredMethods();
    }

    protected ExposedMethod createExposedMethod(Method method) {
        // Only no-argument methods can be invoked during serialization, so any parameter raises
        // IllegalArgumentException. The annotation's value() becomes the JSON key, and its
        // conflictResolution() becomes the rule.
        if (method.getParameterTypes().length > 0) {
            throw new IllegalArgumentException(
                    "The methods annotated with ExposeMethodResult should have no arguments");
        }

        KeyConflict exposed = method.getAnnotation(KeyConflict.class);
        return new ExposedMethod(method, exposed.value(), exposed.conflictResolution());
    }
}
