/*
 * Converts the results of web page crawlers and MoPttService into the Board, Post and content
 * objects that BrowseController uses. Search is stateful: countSearchResults records the board,
 * keyword and type, and loadSearchPage reuses them, so a search must be counted before its pages
 * are loaded. Board pages and search pages both go through parsePosts, which sets each post's read
 * state and comment count.
 */
package app.ptt;

import app.ansi.VerboseLog;
import app.ansi.WatchTimeoutException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.MarrowItem;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostSearchType;
import mong.moptt.ptt.PostState;
import mong.moptt.ptt.PttClient;
import mong.moptt.service.MoPttService;

public class PttWebClient {
    MoPttService pttService = new MoPttService();
    /**
     * These three fields are set only by countSearchResults and read by loadSearchPage.
     */
    String searchBoard;
    String searchKeyword;
    PostSearchType searchType;

    /**
     * The fields are stored before the crawl runs, so they change even when it times out. A page
     * argument of -1 crawls only for the page count, and a timeout gives 0, which makes
     * searchPosts push nothing.
     */
    public int countSearchResults(String board, String keyword, PostSearchType type) {
        searchBoard = board;
        searchKeyword = keyword;
        searchType = type;
        try {
            PttBoardCrawler crawler = new PostSearchPager(board, type, keyword, -1);
            crawler.fetchPosts();
            return crawler.getTotalPages();
        } catch (WatchTimeoutException e) {
            return 0;
        }
    }

    /**
     * A new Board is always returned. A null service result gives a placeholder description and
     * the Normal type, and Folder is used only when the result says the board is a folder.
     */
    public Board loadBoard(String boardName) {
        MoPttService.BoardQueryResult result = pttService.fetchBoard(boardName);
        Board board = new Board();
        board.Name = boardName;
        board.Description = result == null ? "(無看板描述)" : result.description;
        board.Type = result == null || !result.isFolder ? BoardType.Normal : BoardType.Folder;
        return board;
    }

    public Board[] loadBoardsByClass(String category, int page) {
        return new ClassBoardLoader(category).load();
    }

    /**
     * Each fetched BoardInfo becomes a Normal board carrying its name, description and Hito value.
     */
    public Board[] loadAllBoards() throws WatchTimeoutException {
        ArrayList<Board> list = new ArrayList();
        Iterator iterator = new BoardListFetcher().fetch().iterator();
        while (iterator.hasNext()) {
            BoardInfo info = (BoardInfo) iterator.next();
            Board board = new Board();
            board.Name = info.getName();
            board.Description = info.getDescription();
            board.Hito = info.getHito();
            board.Type = BoardType.Normal;
            list.add(board);
        }
        return list.toArray(new Board[0]);
    }

    public MarrowItem[] loadMarrowItems(String boardname, String filter) {
        return null;
    }

    /**
     * Returns null when the parser reports the page as not found; otherwise it fills the given
     * post in place and returns the parsed content items.
     */
    public PostContentInline[] fillPostContent(String url, Post post, PttClient.FetchOptions options) throws WatchTimeoutException {
        WebPostParser parser = new WebPostParser(url, options);
        if (parser.isNotFound()) {
            return null;
        }
        ParsedArticle article = parser.getArticle();
        post.Author = article.getAuthor();
        post.Title = article.getBoard();
        post.Date = article.getDate();
        post.URL = parser.url;
        return (PostContentInline[]) parser.getContents().toArray(new PostContentInline[0]);
    }

    /**
     * Page 0 returns null without a request. The first argument is the board name, as
     * BrowseController passes it.
     */
    public Post[] loadPostsPage(String url, int page) throws WatchTimeoutException {
        if (page == 0) {
            return null;
        } else {
            PttBoardCrawler crawler = new PttBoardCrawler(url, page);
            crawler.fetchPosts();
            return parsePosts(crawler.getPosts(), page);
        }
    }

    /**
     * Zero total pages from the crawler gives null, which BrowseController reads as the end of the
     * results.
     */
    public Post[] loadSearchPage(int page) throws WatchTimeoutException {
        VerboseLog.verboseIf(true, "PTT_WEB", "======= Load page:" + page + " =======");
        PttBoardCrawler extractor = new PostSearchPager(searchBoard, searchType, searchKeyword, page);
        extractor.fetchPosts();
        if (extractor.getTotalPages() == 0) {
            VerboseLog.verboseIf(true, "PTT_WEB", "spExtractor return null");
            return null;
        }
        return parsePosts(extractor.getPosts(), page);
    }

    /**
     * Page -1 crawls only to read the board's total page count.
     */
    public int countBoardPosts(String boardName) throws WatchTimeoutException {
        PttBoardCrawler crawler = new PttBoardCrawler(boardName,
                -1);
        crawler.fetchPosts();
        return crawler.getTotalPages();
    }

    Post[] parsePosts(List<PostEntry> entries, int page) {
        ArrayList<Post> list = new ArrayList();
        Iterator<PostEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            PostEntry entry = iterator.next();
            String title = entry.getTitle();
            Post post = new Post();
            post.ID = entry.postId;
            post.Author = entry.getAuthor();
            post.ShortDateString = entry.getDate();
            // An author of "-" marks the post as read, and any other author marks it unread.
            post.State = post.Author.equals("-") ? PostState.Read : PostState.NonRead;
            post.RecommendString = entry.getRecommend();
            post.URL = entry.getUrl();
            post.parseTitle(title);
            // A recommend string starting with a digit is parsed as a count, and 0 is shown blank;
            // one containing X gives -1; anything else gives 100. For example, "12" gives 12. The
            // string is checked to be non-empty before charAt(0); a missing or empty one gives 0.
            if (post.RecommendString == null || post.RecommendString.isEmpty()) {
                post.RecommendString = "";
                post.CommentCount = 0;
            } else if (Character.isDigit(post.RecommendString.charAt(0))) {
                post.CommentCount = Integer.valueOf(post.RecommendString)
                        .intValue();
                if (post.CommentCount == 0) {
                    post.RecommendString = "";
                }
            } else if (post.RecommendString.contains("X")) {
                post.CommentCount = -1;
            } else {
                post.CommentCount = 100;
            }
            list.add(post);
        }
        return list.toArray(new Post[0]);
    }
}
