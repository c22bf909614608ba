/*
 * Post subtype that adds no members of its own.
 */
package mong.moptt.ptt;

public class MarrowItem extends Post {
}
