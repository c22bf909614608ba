/*
 * Builds PTT board search URLs on top of PttBoardCrawler. The keyword is URL-encoded and, for
 * author searches, prefixed with an encoded "author:" term. A page number of -1 leaves the page
 * parameter off. The page count is taken from the digits in the link whose text is 最舊.
 */
package app.ptt

import java.net.URLEncoder
import java.util.regex.Pattern
import mong.moptt.ptt.PostSearchType

class PostSearchPager: PttBoardCrawler {
    private var searchType: PostSearchType
    private val keyword: String

    constructor(boardName: String, type: PostSearchType, keyword: String, pageNumber: Int): super(boardName, pageNumber) {
        this.searchType = type
        this.keyword = keyword
    }

    override fun pageCountPattern(): Pattern {
        val pattern = Pattern.compile("btn wide\" href=\".+?\\?page=(\\d+).+?\">最舊</a>")
        return pattern
    }

    override fun buildUrl(): String {
        val keyword = URLEncoder.encode(keyword, "utf-8")
        val query = when (searchType) {
            PostSearchType.Author -> "author%3A" + keyword
            else -> keyword
        }
        val pageNumber = if (pageNumber == -1) "" else "&page=${pageNumber}"
        return "https://www.ptt.cc/bbs/${board}/search?q=${query}${pageNumber}"
    }

    override fun assignFloors(posts: ArrayList<PostEntry>, startFloor: Int) {
        for (post in posts) {
            // Every search result gets postId 0 instead of a floor number, and startFloor is
            // ignored.
            post.postId = 0
        }
    }

    override fun parsePageNumber(text: String): Int {
        return Integer.parseInt(text)
    }
}
