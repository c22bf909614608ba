/*
 * Combines two hash codes as hashCode(a) * 31 + hashCode(b), counting null as zero.
 */
package mong.moptt.view;

import java.util.Objects;

public abstract class HashHelper {
    public static int hash(Object a, Object b) {
        return Objects.hashCode(a) * 31 + Objects.hashCode(b);
    }
}
