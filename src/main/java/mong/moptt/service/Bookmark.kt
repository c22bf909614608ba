/*
 * Defines a bookmark record that Realm stores and Gson maps from JSON, with the "_id" field as its
 * primary key and url indexed for lookups.
 */
package mong.moptt.service

import com.google.gson.annotations.SerializedName
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.Index
import io.realm.kotlin.types.annotations.PrimaryKey
import java.util.regex.Pattern

class Bookmark : RealmObject {
    @PrimaryKey
    @SerializedName("_id")
    var id = ""

    var title: String? = null

    @Index
    var url: String? = null

    var author: String? = null

    var board: String? = null

    constructor()

    /**
     * A null title or url prints as the text null, since Kotlin's String?.plus writes it that way.
     */
    override fun toString(): String {
        return title + ' ' + url
    }

    // Takes the board name from the url's path when it is not set yet
    fun extractBoard() {
        if (board != null) return
        url?.let { url ->
            val matcher = Pattern.compile(".*/(.*?)/(.*?).html").matcher(url)
            // The greedy leading .* makes group 1 the second-to-last path segment, so
            // .../bbs/Gossiping/M.1.A.html gives Gossiping; with no match, board stays null.
            if (matcher.find())
                board = matcher.group(1)
        }
    }
}
