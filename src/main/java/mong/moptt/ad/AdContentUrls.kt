/*
 * Keeps at most one content URL per PostScreen in a static map shared by all callers.
 * setPlacementUrl stores or clears an entry, and getPlacementUrlAt maps index 0 to PostList, index
 * 1 to PostContent, and any other index to null.
 */
package mong.moptt.ad

import app.ansi.AppLog
import java.util.HashMap
import mong.moptt.extensions.tagFor

class AdContentUrls {

	companion object {

		private val contentUrls = HashMap<PostScreen, String>()

		@JvmStatic
		fun getPlacementUrlAt(index: Int): String? = when(index) {
			0 -> getPlacementUrl(PostScreen.PostList)
			1 -> getPlacementUrl(PostScreen.PostContent)
			else -> null
		}

		@JvmStatic
		fun getPlacementUrl(placement: PostScreen): String? {
			return contentUrls[placement]
		}

		@JvmStatic
		fun setPlacementUrl(placement: PostScreen, url: String?) {
			AppLog.verbose(tagFor(this), "Set content url $url for $placement")
			// A null url removes the entry, so later reads return null, the same as never set.
			if (url != null)
				contentUrls[placement] = url
			else
				contentUrls.remove(placement)
		}
	}
}
