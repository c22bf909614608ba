/*
 * Runs board searches one at a time in a background worker and merges boards found by the live
 * client with boards returned by the remote service. A call made while a search is running cancels
 * that search and stores the newest query. When the running worker finishes, onResult starts the
 * stored query and reports the finished result to the callback unless it was cancelled. The
 * searcher's own includeAll flag and the per-call flag together decide whether the live lookup
 * runs and whether the remote service is asked.
 */
package mong.moptt.service;

import android.content.Context;

import app.ansi.ArgHolder;
import app.ansi.ContextWorker;
import app.ansi.AppLog;
import app.ansi.Result;
import app.ansi.WatchTimeoutException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.EmailVerifyPage;

public class BoardSearcher {

    private EmailVerifyPage client;
    private BoardType boardType;
    private boolean includeAll;
    private Context context;
    private ContextWorker searchTask;
    /**
     * Holds only the newest query requested while a search runs, so earlier queued queries are
     * overwritten.
     */
    private String lastQuery;
    private boolean pendingIncludeAll;

    public BoardSearcher(Context context, EmailVerifyPage client, BoardType boardType, boolean includeAll) {
        this.context = context;
        this.client = client;
        this.boardType = boardType;
        this.includeAll = includeAll;
    }

    public void search(String query, boolean includeAll, final SearchCallback callback) {

        // Only one worker runs at a time; a new request cancels it and is replayed from onResult
        // with its own includeAll flag.
        if (searchTask != null) {
            searchTask.cancel();
            lastQuery = query;
            pendingIncludeAll = includeAll;
            AppLog.verbose(toString(), "Search board '" + query + "' queued");
        } else {
            // Computed once when the worker is created, from the outer client's server type; only
            // types 1 and 5 may use the remote service.
            boolean searchOnServer = (client.getServerType() == 1 || client.getServerType() == 5);
            searchTask = new ContextWorker(client, context) {
                @Override
                protected void compute(ArgHolder holder) throws WatchTimeoutException {

                    // The query arrives as the first argument passed to execute2.
                    String query = (String) holder.getArgs()[0];
                    AppLog.verbose(toString(), "Search board '" + query + "'");

                    Board[] results;
                    BoardSearchResult result = new BoardSearchResult();

                    // A null or blank query gives an empty board array without contacting either
                    // source.
                    if (query != null && !query.trim().isEmpty()) {

                        List<Board> realtimeResults = new ArrayList<>();

                        EmailVerifyPage innerClient = (EmailVerifyPage) getSession();
                        // Indexes boards by name, so a remote entry with an existing name updates
                        // that board's description instead of adding a duplicate.
                        Map<String, Board> existingBoards = new HashMap<>();

                        // The live lookup is skipped when the client is offline or when the
                        // searcher was built with includeAll set.
                        if (!innerClient.isOffline() && !BoardSearcher.this.includeAll) {

                            for (Board board : innerClient.findBoards(query)) {
                                board.Type = boardType;
                                existingBoards.put(board.Name, board);
                                realtimeResults.add(board);
                            }
                        }

                        boolean matchesPattern = Pattern.matches("", query);
                        if (searchOnServer && (BoardSearcher.this.includeAll || includeAll || matchesPattern == false || innerClient.getServerType() == 5)) {
                            result.fromServer = true;

                            MoPttService.BoardQueryResult[] remoteResults = new MoPttService().searchBoards(query);
                            if (remoteResults != null) {
                                for (MoPttService.BoardQueryResult boardResult : remoteResults) {
                                    // Example: the live lookup finds A, and the remote service
                                    // returns A and B; A keeps its live entry but takes the remote
                                    // description, and B is appended.
                                    if (existingBoards.containsKey(boardResult.name)) {
                                        existingBoards.get(boardResult.name).Description = boardResult.description;
                                    } else {
                                        Board board = new Board();
                                        board.Name = boardResult.name;
                                        board.Description = boardResult.description;
                                        board.Type = boardType;
                                        realtimeResults.add(board);
                                        existingBoards.put(board.Name, board);
                                    }
                                }
                            }
                        }

                        results = realtimeResults.toArray(new Board[0]);

                    } else {
                        results = new Board[0];
                    }

                    // A cancelled run marks its holder handled, and the value is still set below.
                    if (isCancelled()) {
                        holder.markHandled();
                    }

                    result.boards = results;
                    result.query = query;
                    holder.setValue(result);
                }

                @Override
                protected void onResult(Result result) {
                    // Cleared first so that the replayed search below creates a new worker instead
                    // of being queued again.
                    searchTask = null;

                    if (lastQuery != null) {
                        search(lastQuery, pendingIncludeAll, callback);
                        lastQuery = null;
                    }

                    // Retryable results are treated as cancellations and only logged, and the
                    // callback is not called.
                    if (result.isRetryable()) {
                        AppLog.verbose(toString(), "Search board '" + query + "' cancelled");
                    } else if (result.getError() != null) {
                        callback.onSearchResult(null, result.getError());
                    } else if (result.getValue() != null) {
                        BoardSearchResult result1 = (BoardSearchResult) result.getValue();
                        callback.onSearchResult(result1, null);
                    }
                }
            };

            searchTask.execute2(query);
        }
    }

    public void cancel() {
        if (searchTask != null) {
            searchTask.cancel();
        }
    }

    public interface SearchCallback {
        void onSearchResult(BoardSearchResult result, Exception exception);
    }
}
