/*
 * Enumerates the go-back gesture choices: none, right or left.
 */
package mong.moptt;

import androidx.annotation.Keep;

@Keep
public enum GoBackGesture {
    None,
    Right,
    Left,
}
