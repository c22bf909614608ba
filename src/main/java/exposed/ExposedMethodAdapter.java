/*
 * Gson post-processor that, after an object is serialized, adds the results of its
 * KeyConflict-annotated methods to the JSON object. Deserialization is left untouched. Methods
 * come from a shared static ExposedMethodScanner. Each one is invoked reflectively on the
 * instance, and its result is converted with the same Gson.
 */
package exposed;

import app.sync.KeyConflict;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import serialization.JsonPostProcessor;

public final class ExposedMethodAdapter implements JsonPostProcessor {

    private static ExposedMethodScanner scanner = new ExposedMethodScanner();
    private final io.gsonfire.gson.b_2 gsonFire;

    public ExposedMethodAdapter(io.gsonfire.gson.b_2 gsonFire) {
        super();
        this.gsonFire = gsonFire;
    }

    @Override
    public void postDeserialize(Object instance, JsonElement tree, Gson gson) {
        //noop
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void postSerialize(JsonElement tree, Object instance, Gson g) {
        // Continues only when the m() check on the tree passes; after that the tree is read as a
        // JsonObject.
        if (!tree.m()) {
            return;
        }

        JsonObject object = tree.getAsJsonObject();

        for (ExposedMethod exposedMethod : (Collection<ExposedMethod>) scanner.getAnnotatedMembers(instance.getClass(), KeyConflict.class)) {
            // methods rejected by the exclusion check are not written
            if (gsonFire.a(exposedMethod)) {
                continue;
            }

            try {
                // OVERWRITE always writes, replacing any existing key. SKIP writes only when the
                // key is absent, so a field already serialized under that name wins.
                if (exposedMethod.getConflictResolution() == KeyConflict.ConflictResolution.OVERWRITE
                        || (exposedMethod.getConflictResolution() == KeyConflict.ConflictResolution.SKIP && !object.has(exposedMethod.getName()))) {
                    Object methodResult = exposedMethod.getMethod().invoke(instance);
                    object.add(exposedMethod.getName(), g.toJsonTree(methodResult));
                }
            } catch (IllegalAccessException e) {
                // A reflection failure is printed and only that method's entry is lost; the loop
                // moves on to the next method.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
