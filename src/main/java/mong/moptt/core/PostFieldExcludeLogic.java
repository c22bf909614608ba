/*
 * Gson Fire exclusion-by-value rule: the field's value is cast to Boolean, and the field is
 * skipped when that value is false.
 */
package mong.moptt.core;

import io.gsonfire.gson.ExclusionByValueStrategy;

public class PostFieldExcludeLogic implements ExclusionByValueStrategy {
    @Override
    public boolean shouldSkipField(Object annotations) {
        return negate((Boolean) annotations);
    }

    public boolean negate(Boolean annotations) {
        return !annotations;
    }
}
