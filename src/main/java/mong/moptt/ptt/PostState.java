/*
 * Enumerates the read states a post can have.
 */
package mong.moptt.ptt;

import androidx.annotation.Keep;

@Keep
public enum PostState {
    NonRead,
    Read,
    Update,
    Reply,
}
