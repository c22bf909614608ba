package mong.moptt.core;

import io.gsonfire.gson.a_2;

/**
 * The argument must be a non-null Boolean, and the result is its negation.
 */
public class PostFieldExcludeLogic implements a_2 {
    @Override
    public boolean a(Object annotations) {
        return negate((Boolean) annotations);
    }

    public boolean negate(Boolean annotations) {
        return !annotations;
    }
}
