/*
 * Holds a chat channel's id, name and optional tag array, and derives a board name from the first
 * tag that starts with "ptt:". Equality and hashing compare the tag arrays by their elements, so
 * two channels with equal ids, names and tags match even when the arrays are different objects.
 */
package mong.moptt

import java.util.regex.Pattern

class MoChatChannel(private val id: String, private val name: String, private val tags: Array<String>?) {
    val boardName: String? get() {
        if (this.tags == null) return null
        // The board is named by the first tag that starts with "ptt:"
        var boardName: String? = null
        for (tag in this.tags) {
            if (tag.startsWith("ptt:")) {
                boardName = tag
                break
            }
        }

        if (boardName != null) {
            // The capture keeps everything after the prefix, so the tag "ptt:Movie" yields the
            // board name "Movie".
            val matcher = Pattern.compile("ptt:(.*)").matcher(boardName)
            if (matcher.find()) {
                return matcher.group(1)
            }
        }
        return null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoChatChannel) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (!tags.contentEquals(other.tags)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        // Null tags hash to 0, which agrees with equals, where two null tag arrays compare as
        // equal.
        result = 31 * result + (tags?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MoChatChannel(id=$id, name=$name, tags=${tags.contentToString()})"
    }
}
