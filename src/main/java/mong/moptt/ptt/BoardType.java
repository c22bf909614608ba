/*
 * Kinds a board can be; @Keep preserves the constants from code shrinking.
 */
package mong.moptt.ptt;

import androidx.annotation.Keep;

@Keep
public enum BoardType {

    Normal,
    Folder,
    Hot,
    Class,
    Line,
    Hide,
    Searched,
    HotPostsSource,
}
