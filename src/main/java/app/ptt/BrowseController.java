/*
 * BrowseController answers the page-state stack it inherits with data fetched over the web through
 * a PttWebClient, not through a terminal session. Login creates the per-server favorites store,
 * starts a background refresh of favorite descriptions, and pushes a login state. Opening a board,
 * a search or a post then pushes a list or content state, and the page counters held in those
 * states advance on each later load call. Board-list loads flag favorites through boardStore,
 * which only login assigns, so they expect login to have run. Disconnecting closes the serial
 * executor and saves the favorites.
 */
package app.ptt;

import app.ansi.ArgHolder;
import app.ansi.AsyncWorker;
import app.ansi.AppLog;
import app.ansi.OfflineWorker;
import app.ansi.Result;
import app.ansi.SessionRecoveryException;
import app.ansi.WatchTimeoutException;
import app.connect.ConnectionConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardListPageState;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.LocalFavorites;
import mong.moptt.ptt.LoginPageState;
import mong.moptt.ptt.LoginSession;
import mong.moptt.ptt.MarrowItem;
import mong.moptt.ptt.MarrowPageState;
import mong.moptt.ptt.PageState;
import mong.moptt.ptt.PageStateHistory;
import mong.moptt.ptt.PageType;
import mong.moptt.ptt.PttClient;
import mong.moptt.ptt.PttClient2;
import mong.moptt.ptt.PttClientManager;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostContentPageState;
import mong.moptt.ptt.PostListPageState;
import mong.moptt.ptt.PostSearchType;
import mong.moptt.ptt.SearchPostListPageState;
import mong.moptt.service.SessionManager;
import support.Assertions;

public class BrowseController extends EmailVerifyPage {
    PttWebClient webClient;
    LocalFavorites boardStore;
    /**
     * Serial executor created on first getExecutor call and reused afterwards; disconnect closes
     * it.
     */
    AsyncWorker.SerialExecutor settings;
    /**
     * Called at the end of each background description refresh that had boards to check, whether
     * or not any description changed.
     */
    RefreshListener refreshListener;
    boolean loaded = false;
    /**
     * Whole content of the post being read, kept between loadPostContent calls so that later calls
     * page through it without fetching again; null forces a fetch on the next call.
     */
    PostContentInline[] postContents;

    public BrowseController() {
        historyEnabled = true;
        webClient = new PttWebClient();
    }

    /**
     * Marks every board as addable or removable and sets IsFavorite for names held in boardStore;
     * it never clears IsFavorite, and it needs boardStore to be non-null.
     */
    private void markFavorites(Board[] boards) {
        for (Board b : boards) {
            b.CanBeAddedOrRemoved = true;
            if (boardStore.containsName(b.Name)) {
                b.IsFavorite = true;
            }
        }
    }

    /**
     * Takes a snapshot of the stored favorites and, in an OfflineWorker, re-fetches each board by
     * name to copy its current description; an empty store starts no worker.
     */
    private void refreshDescriptions() {
        final Board boards[] = boardStore.getBoards();
        if (boards.length == 0) {
            return;
        }
        new OfflineWorker() {
            @Override
            protected void compute(ArgHolder args) {

                // Records whether any description differed from its stored value, with a null
                // stored value treated as empty; once it is true, later boards are not compared,
                // but their descriptions are still overwritten.
                boolean changed = false;
                for (Board board : boards) {
                    try {
                        // Each board is wrapped in its own try, so one failing fetch does not stop
                        // the others.
                        Board fetched = webClient.loadBoard(board.Name);
                        if (fetched != null) {
                            String oldDescription = board.Description;
                            boolean differs;
                            if (oldDescription == null) {
                                oldDescription = "";
                            }
                            if (!changed && !oldDescription.equals(fetched.Description))
                                differs = true;
                            else
                                differs = false;
                            changed |= differs;
                            board.Description = fetched.Description;
                        }
                    } catch (Exception exception) {
                    }
                }

                // The store is marked dirty only when at least one description actually changed.
                if (changed) {
                    boardStore.markDirty();
                }
                if (refreshListener != null) {
                    refreshListener.onRefreshed();
                }
            }

            @Override
            protected void onResult(Result result) {

            }
        }.execute2();
    }

    /**
     * Search lists count up from currentPage 0 to totalPages, while board lists count down from
     * totalPages + 1, as openBoard sets it, to 1. For a board with 3 pages, the calls load pages
     * 3, 2 and 1, and the fourth returns null. For a search with totalPages 2, they load pages 1
     * and 2, then return null.
     */
    private Post[] loadMorePosts(String board) throws WatchTimeoutException {
        PostListPageState plps = (PostListPageState) getCurrentState();
        if (plps instanceof SearchPostListPageState) {
            if (plps.currentPage == plps.totalPages) {
                return null;
            }
            Post posts[] = webClient.loadSearchPage(plps.currentPage + 1);
            if (posts == null) {
                // A null search page means the results ended early, so totalPages is lowered to
                // the current page and the next call returns null without a request.
                plps.totalPages = plps.currentPage;
            } else {
                plps.currentPage = plps.currentPage + 1;
            }
            return posts;
        } else {
            if (plps.currentPage == 1) {
                return null;
            }
            Post posts[] = webClient.loadPostsPage(board, plps.currentPage - 1);
            plps.currentPage = plps.currentPage - 1;
            return posts;
        }
    }

    /**
     * SessionManager hears of the session only when the check reports validated as false, and
     * saveCredentials is passed through to it.
     */
    private void persistLoginState(final boolean saveCredentials, final Boolean validated, String message) {
        if (!validated) {
            SessionManager.getInstance().onClientChanged(loginSession, saveCredentials);
        }
    }

    @Override
    protected Board[] loadBoards() {
        // Needs a BoardListPageState on top; its index, set by openBoardList, is passed as the
        // page.
        BoardListPageState bpls = (BoardListPageState) getCurrentState();
        Board boards[] = webClient.loadBoardsByClass(bpls.BoardName, bpls.index);
        markFavorites(boards);
        return boards;
    }

    @Override
    protected void switchPage(PageType pageType) {
        // Moves through a fixed hierarchy. Main pops states until the top is Main. Class goes to
        // Main first, then pushes a class list. Hot goes through Class, so the stack ends Main,
        // Class, Hot. Favorite goes through Main. Any other page type returns with the stack
        // unchanged.
        switch (pageType) {
        default:
            return;
        case Main:
            while (getPageType() != PageType.Main) {
                goBack();
            }
            break;
        case Class:
            if (getPageType() != PageType.Class) {
                if (getPageType() != PageType.Main) {
                    switchPage(PageType.Main);
                }
                // Checked again after the recursive switch, so a list is pushed only when the top
                // is not already the wanted list; SelectedIndex -1 marks no selection.
                if (!(getCurrentState() instanceof BoardListPageState)
                        || (getPageType() != PageType.Class)) {
                    BoardListPageState newPage = new BoardListPageState(
                            PageType.Class, false);
                    newPage.SelectedIndex = -1;
                    newPage.BoardName = "分類看板";
                    pushState(newPage);
                }
            }
            break;
        case Hot:
            if (getPageType() != PageType.Hot) {
                if (getPageType() != PageType.Class) {
                    switchPage(PageType.Class);
                }
                if (!(getCurrentState() instanceof BoardListPageState)
                        || (getPageType() != PageType.Hot)) {
                    BoardListPageState newPage = new BoardListPageState(
                            PageType.Hot, false);
                    newPage.SelectedIndex = -1;
                    newPage.BoardName = "熱門看板";
                    pushState(newPage);
                }
            }
            break;
        case Favorite:
            if (getPageType() != PageType.Favorite) {
                if (getPageType() != PageType.Main) {
                    switchPage(PageType.Main);
                }
                if (!(getCurrentState() instanceof BoardListPageState)
                        || (getPageType() != PageType.Favorite)) {
                    // This push passes true as the second constructor argument, the same flag
                    // openBoardList passes for a folder named MyFavFolder.
                    BoardListPageState newPage = new BoardListPageState(
                            PageType.Favorite, true);
                    newPage.SelectedIndex = -1;
                    newPage.BoardName = "我的最愛";
                    pushState(newPage);
                }
            }
            break;
        }
    }

    @Override
    public void removeFavorite(String boardName, int position) {
        // Removal is by name alone, so the position argument does not affect which board is
        // removed.
        boardStore.removeByName(boardName);
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    /**
     * Only server value 5 passes the hard check, and connected and sessionActive are already set
     * before the check runs. It then pushes a login state with the default configuration and no
     * credentials, and sets Main without creating a favorites store.
     */
    public void switchServer(int server) {
        connected = true;
        sessionActive = true;
        Assertions.checkHard(server == 5, "invalid server value: " + server);
        pushState(new LoginPageState(ConnectionConfig.getDefault(), null, null));
        setPageType(PageType.Main);
    }

    @Override
    protected void openMarrow(String boardName) {
        MarrowPageState marrowPageState = new MarrowPageState();
        marrowPageState.BoardName = boardName;
        pushState(marrowPageState);
    }

    /**
     * Drains the saved queue in order, after clearing the current history. A login state calls
     * login, which pushes its own fresh login state with the saved credentials. Main states are
     * skipped, since login has already set the Main page type. Any failure disconnects and is
     * rethrown as SessionRecoveryException.
     */
    @Override
    public void restoreState(PageStateHistory history,
                             boolean reconnect) {
        AppLog.verbose(getLogTag(), "Begin restore...");
        try {
            getHistory().clear();
            while (history.getQueue().size() > 0) {
                PageState pageState = (PageState) history
                        .getQueue().remove();
                if (pageState.Type == PageType.Login) {
                    LoginPageState loginState = (LoginPageState) pageState;
                    setHost(loginState.host);
                    login(loginState.Username,
                            loginState.Password, false,
                            PttClient.ReplyOptions.of(false));
                } else {
                    if (pageState.Type == PageType.Main) {
                        continue;
                    }
                    if (pageState instanceof SearchPostListPageState) {
                        SearchPostListPageState searchPostListPageState = (SearchPostListPageState) pageState;
                        // Counting the search again stores its board, keyword and type in the web
                        // client, and loadSearchPage reads those fields when the restored list
                        // loads more pages.
                        webClient.countSearchResults(
                                searchPostListPageState.BoardName,
                                searchPostListPageState.Keyword,
                                searchPostListPageState.SearchType);
                    }
                    pushState(pageState);
                }
            }
            // History is persisted once, after every saved state has been replayed.
            persistHistory();
            AppLog.verbose(getLogTag(), "Restore completed");
            return;
        } catch (Exception e) {
            disconnect(false);
            throw new SessionRecoveryException(e);
        }
    }

    @Override
    public AsyncWorker.SerialExecutor getExecutor() {
        if (settings == null) {
            settings = new AsyncWorker.SerialExecutor();
        }
        return settings;
    }

    @Override
    public String testConnection(ConnectionConfig connectionConfig,
                                 PttClient2.Listener listener) throws IOException {
        // Holds the shared lock for the whole probe. It clears busy, records the configuration,
        // opens the URL with 30-second connect and read timeouts, and reads one line. Any failure
        // surfaces as a bare IOException, and the finally block disconnects whenever a connection
        // was opened. On success it sets connected and returns null.
        synchronized (lock) {
            HttpURLConnection connection;

            busy = false;
            this.connectionConfig = connectionConfig;
            AppLog.verbose(getLogTag(), "Run...");
            connection = null;

            try {
                try {
                    connection = (HttpURLConnection) SiteAddress.of(connectionConfig.getUrl()).openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8")
                    );
                    reader.readLine();
                    reader.close();
                    connected = true;
                    return null;
                } catch (Exception e) {
                    throw new IOException();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    @Override
    public Board[] getFavoriteBoards() {
        return boardStore.getBoards();
    }

    @Override
    protected void addFavoriteByName(String name, int index) {
        // The board's description and type come from the web client, which supplies a placeholder
        // description when the service finds nothing; the index argument does not affect where the
        // board is stored.
        Board b = webClient.loadBoard(name);
        if (b != null) {
            boardStore.add(b);
        }
    }

    @Override
    protected Board[] loadAllBoards() throws WatchTimeoutException {
        Board boards[] = webClient.loadAllBoards();
        markFavorites(boards);
        return boards;
    }

    @Override
    protected Board[] loadFolder(String folderName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean searchPosts(String board, String keyword, PostSearchType type, boolean isPushType) {
        int c = webClient.countSearchResults(board, keyword, type);
        if (c > 0) {
            SearchPostListPageState s = new SearchPostListPageState(type,
                    isPushType ? PageType.MailList : PageType.PostList);
            s.totalPages = c;
            s.currentPage = 0;
            s.Keyword = keyword;
            s.BoardName = board;
            s.SearchType = type;
            pushState(s);
            return true;
        }
        return false;
    }

    @Override
    public String login(final String username, final String password, final boolean saveCredentials, PttClient2.CallbackWrapper replyOptions) {
        sessionActive = true;
        boardStore = LocalFavorites.create(getServerId());
        refreshDescriptions();
        pushState(new LoginPageState(getHost(), username, password));
        setPageType(PageType.Main);
        loginSession = new LoginSession(getServerId(), null, null);
        if (PttClientManager.getDefault().isCurrent(this)) {
            SessionManager.getInstance().checkSession((validated, message) -> persistLoginState(saveCredentials, (Boolean) validated, (String) message));
        }
        return null;
    }
    @Override
    public boolean isReady() {
        // Ready means connected and no call marked busy.
        return isConnected() && !busy;
    }

    @Override
    public boolean isBoardAccessible(String boardName) {
        // A board counts as accessible when counting its pages throws nothing; any exception gives
        // false.
        try {
            webClient.countBoardPosts(boardName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected MarrowItem[] loadMarrow(String board) {
        return webClient.loadMarrowItems(board, null);
    }

    @Override
    public void moveFavorite(int from, int to) {
        // The target index is applied after the board has been removed from its old place.
        Board board = boardStore.get(from);
        boardStore.remove(board);
        boardStore.insert(board, to);
    }

    @Override
    public PostContentInline[] fetchPostContent(String board,
                                                Post post, PttClient.FetchOptions options)
            throws WatchTimeoutException {
        return loadPostContent(board, post.URL, options);
    }

    @Override
    protected Post[] loadPosts(String boardName) throws WatchTimeoutException {
        AppLog.verbose(getLogTag(), "Get posts...");
        Post posts1[] = loadMorePosts(boardName);
        if (posts1 != null && posts1.length < 20) {
            Post posts2[] = loadMorePosts(boardName);
            if (posts2 != null) {
                Post posts3[] = new Post[posts1.length + posts2.length];
                System.arraycopy(posts1, 0, posts3, 0, posts1.length);
                System.arraycopy(posts2, 0, posts3, posts1.length, posts2.length);
                posts1 = posts3;
            }
        }
        return posts1;
    }

    /**
     * The post list screen's call: the next page in the list's direction, as loadPosts reads it,
     * and an empty array once no page is left.
     */
    @Override
    public Post[] fetchPostList(String boardName) throws WatchTimeoutException {
        Post[] posts = loadPosts(boardName);
        return posts == null ? new Post[0] : posts;
    }

    @Override
    public void goBack() {
        popState();
    }

    @Override
    public void disconnect(boolean forced) {
        // Acts only while either flag is set, so repeated calls do nothing; the forced flag is not
        // read. Favorites are saved only when login has created the store.
        if (connected || sessionActive) {
            connected = false;
            sessionActive = false;
            getExecutor().close();
            if (boardStore != null) {
                boardStore.save();
            }
        }
    }

    @Override
    protected void openBoard(final String boardName) throws WatchTimeoutException {
        // currentPage starts one past the last page, so the first loadMorePosts loads page
        // totalPages. For 5 pages, it is set to 6 and page 5 loads first. The description is
        // copied only for boards already in boardMap.
        int i = webClient.countBoardPosts(boardName);
        PostListPageState listPageState = new PostListPageState();
        listPageState.BoardName = boardName;
        listPageState.totalPages = i;
        listPageState.currentPage = i + 1;
        if (this.boardMap.containsKey(boardName)) {
            listPageState.BoardDescription = ((Board) this.boardMap.get(boardName)).Description;
        }
        pushState(listPageState);
    }

    public void addFavorite(Board board) {
        // Only Name, Description, Type and Index are copied into the stored board, so flags such
        // as IsFavorite on the argument are not stored.
        Board board1 = new Board();
        board1.Name = board.Name;
        board1.Description = board.Description;
        board1.Type = board.Type;
        board1.Index = board.Index;
        boardStore.add(board1);
    }

    public PostContentInline[] loadPostContent(String board, String url,
                                               PttClient.FetchOptions options)
            throws WatchTimeoutException {
        AppLog.verbose(getLogTag(), "Get post content...");
        PostContentPageState state;
        List items = null;
        // A new content state is pushed, and the cached content dropped, unless a content state is
        // already on top and remote loading is not allowed.
        if (!(getCurrentState() instanceof PostContentPageState)
                || (options.allowRemote)) {

            postContents = null;
            state = new PostContentPageState();
            state.BoardName = board;
            pushState(state);
        }

        state = (PostContentPageState) getCurrentState();
        if (postContents == null) {
            currentPost = new Post();
            postContents = webClient.fillPostContent(url, currentPost, options);
            // When the fetch yields nothing, the top state is popped and null is returned.
            if (postContents == null) {
                popState();
                return null;
            }
            // Content of up to 40 items is returned whole as a single page at 100 percent; longer
            // content is split into pages of 40 items, with CurrentPage starting at 0.
            if (postContents.length <= 40) {
                state.CurrentPage = 1;
                state.TotalPages = 1;
                state.Percentage = 100;
                return postContents;
            } else {
                state.CurrentPage = 0;
                state.TotalPages = ((int) Math.ceil(postContents.length / (float) 40));
            }
        }
        // Each call advances one page and computes the percentage with integer division. For 95
        // items there are 3 pages, and the calls give 33, 66 and 100 percent, with items 0–39,
        // 40–79 and 80–94.
        state.Percentage = ((100 * (++state.CurrentPage)) / state.TotalPages);

        items = new ArrayList();

        // Return the 40-item slice for the current page
        PostContentInline[] result;
        // The slice begins at index j; it stops after 40 items or at the end of the content, so a
        // page past the last one yields an empty array.
        int j = (state.CurrentPage - 1) * 40;
        for (int k = 0; ; k++) {
            if ((k >= 40) || (j + k >= postContents.length)) {
                result = (PostContentInline[]) ((ArrayList) items).toArray(new PostContentInline[0]);
                break;
            }
            ((ArrayList) items).add(postContents[(k + j)]);
        }
        return result;
    }

    @Override
    protected Board[] loadHotBoards() {
        // A null category selects the hot boards.
        Board boards[] = webClient.loadBoardsByClass(null, 1);
        markFavorites(boards);
        return boards;
    }

    @Override
    protected void openBoardList(String boardName, int index) {
        // Stores the chosen index on the current list before pushing the new one. The new state's
        // index becomes the page argument when loadBoards reads it, and only a folder named
        // MyFavFolder sets the flag.
        BoardListPageState bpls = (BoardListPageState) getCurrentState();
        bpls.SelectedIndex = index;
        BoardListPageState newPage = new BoardListPageState(PageType.BoardList, boardName.equals("MyFavFolder"));
        newPage.index = index;
        pushState(newPage);
    }

    /**
     * The int argument has no effect; this is the same as the no-argument constructor.
     */
    public BrowseController(int ignored) {
        this();
    }

    /**
     * Callback invoked from the compute step of refreshDescriptions once all favorites have been
     * checked.
     */
    public static abstract class RefreshListener {
        public abstract void onRefreshed();
    }
}
