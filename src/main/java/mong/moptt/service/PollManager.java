/*
 * Keeps a per-board cache of polls, picks one poll to show for a board, and handles voting,
 * fetching results, paging and hiding. refreshPolls empties the cache and enqueues a fetch whose
 * FetchAllCallback files each poll under every board it lists; pickPoll and getCachedPolls then
 * read that cache under the same lock. Network replies go through PollCallback subclasses, which
 * turn failures into a null array and sort answers before handing polls on. Hide choices are
 * stored as toggles in the "poll_visibility" settings and announced as a PollVisibilityEvent on
 * the event bus.
 */
package mong.moptt.service;

import android.content.Context;
import android.content.DialogInterface;

import app.ansi.DialogHelper;
import app.ansi.PairCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import mong.moptt.App;
import mong.moptt.EventBusWrapper;
import mong.moptt.ToggleSettings;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PollManager {
    /**
     * Posted by setHidden; visibilityType is one of the *_VISIBILITY_KEY values and hidden is the
     * value that was just stored.
     */
    public static class PollVisibilityEvent {
        public int visibilityType;
        public boolean hidden;

        public PollVisibilityEvent(int visibilityType, boolean hidden) {
            this.visibilityType = visibilityType;
            this.hidden = hidden;
        }
    }

    /**
     * Set once by getInstance; the second null check inside the lock stops two threads that both
     * saw null from each creating a manager.
     */
    static PollManager instance;

    ToggleSettings visibilityPrefs;
    Random random = new Random();
    /**
     * Maps a board name, or "all", to its polls with highlighted polls first; every read and write
     * synchronizes on this map because network callbacks fill it while pickPoll reads it.
     */
    final HashMap cache = new HashMap<String, ArrayList<Poll>>();
    MoPttService service = MoPttService.getInstance();

    /**
     * Base for the poll list callbacks: a transport failure, a non-2xx status or an empty body all
     * reach onPolls as null, so subclasses need one null check. On success answers are sorted in
     * place before onPolls sees the array.
     */
    abstract class PollCallback implements Callback<Poll[]> {
        abstract void onPolls(Poll[] polls);

        public void onFailure(Call<Poll[]> call, Throwable t) {
            onPolls(null);
        }

        public void onResponse(Call<Poll[]> call, Response<Poll[]> response) {
            if (!response.isSuccessful() || response.body() == null) {
                onPolls(null);
                return;
            }
            sortPolls(response.body());
            onPolls(response.body());
        }
    }

    /**
     * Used by refreshPolls: a failure is ignored, which leaves the cache empty because
     * refreshPolls cleared it first; otherwise every poll is filed under each of its boards.
     */
    class FetchAllCallback extends PollCallback {
        FetchAllCallback() { }

        void onPolls(Poll[] polls) {
            if (polls == null) return;

            // Answers were already sorted in PollCallback.onResponse, and sorting a sorted list
            // again with a stable sort keeps the same order.
            sortPolls(polls);
            for (Poll p : polls) {
                cachePoll(p);
            }
        }
    }

    /**
     * Hands the result, including null on failure, straight to the caller's callback with this
     * manager as the first argument.
     */
    class FetchCallback extends PollCallback {
        final PairCallback callback;

        FetchCallback(PairCallback callback) {
            this.callback = callback;
        }

        void onPolls(Poll[] polls) {
            this.callback.accept(PollManager.this, polls);
        }
    }

    /**
     * Pages through poll lists until it finds polls whose choose is null. For type
     * POLL_VISIBILITY_KEY, a null result or an empty page, the array is passed through unchanged,
     * which also ends the paging.
     */
    class FetchUnansweredCallback extends PollCallback {
        final PairCallback callback;
        final int type;

        FetchUnansweredCallback(int type, PairCallback callback) {
            this.type = type;
            this.callback = callback;
        }

        void onPolls(Poll[] polls) {
            if (polls == null || polls.length == 0 || type == POLL_VISIBILITY_KEY) {
                this.callback.accept(PollManager.this, polls);
                return;
            }

            // last ends as the final poll of the page and becomes the cursor for the next request.
            Poll last = null;
            ArrayList<Poll> unanswered = new ArrayList<>();
            for (Poll p : polls) {
                last = p;
                if (p.choose != null) continue;
                unanswered.add(p);
            }

            Poll[] unansweredPolls = unanswered.toArray(new Poll[0]);
            if (unansweredPolls.length > 0) {
                this.callback.accept(PollManager.this, unansweredPolls);
                return;
            };

            // Every poll on this page was answered, so the page after the last poll is requested
            // through the same callback chain; with pages of 20, 20 and 5 polls and unanswered
            // ones only on the third, three requests run before the caller hears back.
            loadMore(type, last, this.callback);
        }
    }

    /**
     * Reads hide toggles from the application context, so App must be initialised before the first
     * getInstance.
     */
    public PollManager() {
        this.visibilityPrefs = new ToggleSettings(App.getInstance().getApplicationContext(), "poll_visibility");
    }

    /**
     * These four values are also the item positions in the hide dialog list and the which value
     * passed back to its caller's listener.
     */
    private static final int POLL_VISIBILITY_KEY = 0;
    private static final int ANSWERED_VISIBILITY_KEY = 1;
    private static final int BOARD_VISIBILITY_KEY = 2;
    private static final int ALL_VISIBILITY_KEY = 3;

    public static PollManager getInstance() {
        if (instance == null) {
            synchronized (PollManager.class) {
                if (instance == null) {
                    instance = new PollManager();
                }
            }
        }
        return instance;
    }

    /**
     * A poll with several boards lands in several lists. Highlighted polls are inserted at index
     * 0, so among highlighted polls the one cached last comes first; pickPoll looks only at index
     * 0 for a highlighted poll.
     */
    void cachePoll(Poll poll) {
        synchronized (cache) {
            for (String boardName : poll.boards) {
                ArrayList<Poll> cachedPolls = (ArrayList<Poll>) cache.get(boardName);
                if (cachedPolls == null) {
                    cachedPolls = new ArrayList<>();
                    cache.put(boardName, cachedPolls);
                }
                if (poll.highlighted) {
                    cachedPolls.add(0, poll);
                } else {
                    cachedPolls.add(poll);
                }
            }
        }
    }

    /**
     * Builds the query: before pages past a poll id, returnExpired is sent when orderByExpiredAt
     * is true, and includeUserChoose asks for the user's own choice; false or null options are
     * left out of the query.
     */
    public Call<Poll[]> fetchPolls(MoPttApi api, String before, boolean orderByExpiredAt, boolean includeUserChoose) {
        HashMap<String, String> params = new HashMap<>();
        if (before != null) {
            params.put("before", before);
        }

        if (orderByExpiredAt) {
            params.put("returnExpired", "1");
        }

        if (includeUserChoose) {
            params.put("includeUserChoose", "1");
        }

        return api.getApiInterface().getPollList(params);
    }

    /**
     * The cache is cleared before the session check, so with no API session pickPoll finds nothing
     * until a later refresh succeeds.
     */
    public void refreshPolls() {
        synchronized (cache) {
            cache.clear();
        }

        MoPttApi api = SessionManager.getInstance().getApi();
        if (api == null) return;

        fetchPolls(api,null, false, true)
            .enqueue(new FetchAllCallback());
    }

    /**
     * Returns the negation of the stored toggle for the key getVisibilityKey builds;
     * setHidden(true) calls disable on that same key.
     */
    public boolean isVisible(int visibilityType, String optionId) {
        String settingKey = getVisibilityKey(visibilityType, optionId);
        return !this.visibilityPrefs.isEnabled(settingKey);
    }

    /**
     * Maps a type and option to a settings key, e.g. (BOARD_VISIBILITY_KEY, "Test") gives
     * "board.Test"; optionId is ignored for the answered and all keys, and an unknown type gives
     * null.
     */
    public String getVisibilityKey(int visibilityType, String optionId) {
        if (visibilityType == POLL_VISIBILITY_KEY) {
            return "poll." + optionId;
        }

        if (visibilityType == BOARD_VISIBILITY_KEY) {
            return "board." + optionId;
        }

        if (visibilityType == ALL_VISIBILITY_KEY) {
            return "all";
        }

        if (visibilityType == ANSWERED_VISIBILITY_KEY) {
            return "answered";
        }

        return null;
    }

    /**
     * Fetches the page after the given poll, or the first page when after is null. The callback is
     * never called when there is no API session or the type is not one of the four keys.
     */
    public void loadMore(int type, Poll after, PairCallback callback) {
        String beforePollId = after == null ? null : after.id;
        MoPttApi api = SessionManager.getInstance().getApi();
        if (api == null) return;

        // BOARD and ANSWERED types read the user's own polls: ANSWERED asks for ongoing ones,
        // BOARD for finished ones.
        if (type == BOARD_VISIBILITY_KEY || type == ANSWERED_VISIBILITY_KEY) {
            HashMap<String, String> params = new HashMap<>();
            if (beforePollId != null) params.put("before", beforePollId);
            if (type == ANSWERED_VISIBILITY_KEY) {
                params.put("onlyOnGoing", "1");
            } else {
                params.put("onlyFinished", "1");
            }
            api.getApiInterface().getMyPolls(params)
                .enqueue(new FetchCallback(callback));
            return;
        }

        // POLL and ALL read the general list including expired polls; FetchUnansweredCallback then
        // either passes the page on or keeps paging, by type.
        if (type == POLL_VISIBILITY_KEY || type == ALL_VISIBILITY_KEY) {
            fetchPolls(api, beforePollId, true, true)
                .enqueue(new FetchUnansweredCallback(type, callback));
            return;
        }
    };

    /**
     * Returns a copy taken under the lock, so callers can iterate it while a refresh refills the
     * cache; an unknown board gives an empty array, not null.
     */
    public Poll[] getCachedPolls(String boardName) {
        synchronized (cache) {
            ArrayList<Poll> cachedPolls = (ArrayList<Poll>) cache.get(boardName);
            return cachedPolls == null ? new Poll[0] : cachedPolls.toArray(new Poll[0]);
        }
    }

    /**
     * Writes the counts into the given poll and re-sorts its answers before the callback receives
     * the PollResult; any failure gives the callback null. choose is only overwritten when the
     * reply carries one, so a known choice is kept.
     */
    public void fetchResult(Poll pollToFetch, PairCallback callback) {
        MoPttApi api = SessionManager.getInstance().getApi();
        if (api == null) return;

        api.getApiInterface().getPollResult(pollToFetch.id)
            .enqueue(new Callback<PollResult>() {
                public void onFailure(Call<PollResult> call, Throwable t) {
                    callback.accept(PollManager.this, null);
                }

                public void onResponse(Call<PollResult> call, Response<PollResult> response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        callback.accept(PollManager.this, null);
                        return;
                    }

                    PollResult result = response.body();
                    pollToFetch.results = result.results;
                    if (result.choose != null) {
                        pollToFetch.choose = result.choose;
                    }

                    sortAnswers(pollToFetch);

                    callback.accept(PollManager.this, result);
                }
            });
    }

    /**
     * Looks in the board's own list first and then in the "all" list, returning at most one poll
     * or null.
     */
    public Poll pickPoll(String boardName) {
        // Returns null at once when isVisible is true for either the all key or this board's key.
        if (isVisible(ALL_VISIBILITY_KEY, null) || isVisible(BOARD_VISIBILITY_KEY, boardName)) {
            return null;
        }

        String[] boardNames = new String[] { boardName, "all" };
        for (int i = 0; i < boardNames.length; i++) {
            Poll[] cachedPolls = getCachedPolls(boardNames[i]);
            if (cachedPolls.length == 0) continue;

            Poll p = cachedPolls[0];
            // A highlighted unanswered poll at index 0 is tried first; otherwise the scan starts
            // at a random index and wraps, e.g. with 3 polls and offset 2 the order is 2, 0, 1.
            boolean shouldUseFirstPoll = p.highlighted && p.choose == null;
            int offset = !shouldUseFirstPoll ? random.nextInt(cachedPolls.length) : 0;
            for (int j = 0; j < cachedPolls.length; j++) {
                Poll pollCandidate = cachedPolls[offset % cachedPolls.length];
                // A candidate is returned when isVisible is false for its poll key and it is
                // either unanswered or isVisible is false for the answered key.
                if (
                    !this.isVisible(POLL_VISIBILITY_KEY, pollCandidate.id) &&
                    (pollCandidate.choose == null || !this.isVisible(ANSWERED_VISIBILITY_KEY, null))
                ) return pollCandidate;

                // The highlighted poll was tried first; go on from a random position
                if (offset == 0 && j == 0 && shouldUseFirstPoll) {
                    offset = random.nextInt(cachedPolls.length);
                    shouldUseFirstPoll = false;
                    // j is set to -1 so the loop increment brings it to 0 and a full pass runs
                    // from the new random offset, which may revisit index 0.
                    j = -1;
                    continue;
                }
                offset++;
            }
        }
        return null;
    }

    /**
     * Stores the toggle, then posts the event so listeners can re-check visibility; hidden true
     * calls disable and false calls enable.
     */
    public void setHidden(int visibilityType, String optionId, boolean hidden) {
        String settingKey = getVisibilityKey(visibilityType, optionId);
        if (hidden) this.visibilityPrefs.disable(settingKey);
        else this.visibilityPrefs.enable(settingKey);
        EventBusWrapper.getInstance().post(new PollVisibilityEvent(visibilityType, hidden));
    }

    /**
     * Each hide helper passes the visibility key, not the confirm button, as which to the caller's
     * listener.
     */
    private void hidePollOption(Poll poll, DialogInterface.OnClickListener callback, DialogInterface dialog, int which) {
        setHidden(POLL_VISIBILITY_KEY, poll.id, true);
        callback.onClick(dialog, POLL_VISIBILITY_KEY);
    }

    private void hideAnsweredPolls(DialogInterface.OnClickListener callback, DialogInterface dialog, int which) {
        setHidden(ANSWERED_VISIBILITY_KEY, null, true);
        callback.onClick(dialog, ANSWERED_VISIBILITY_KEY);
    }

    private void hideBoardPolls(String boardName, DialogInterface.OnClickListener callback, DialogInterface dialog, int which) {
        setHidden(BOARD_VISIBILITY_KEY, boardName, true);
        callback.onClick(dialog, BOARD_VISIBILITY_KEY);
    }

    private void hideAllPolls(DialogInterface.OnClickListener callback, DialogInterface dialog, int which) {
        setHidden(ALL_VISIBILITY_KEY, null, true);
        callback.onClick(dialog, ALL_VISIBILITY_KEY);
    }

    /**
     * which is the list position, equal to a *_VISIBILITY_KEY value. Each choice first shows a
     * confirmation dialog and the setting changes only through the listener given to showDialog; a
     * position outside 0 to 3 does nothing.
     */
    private void onHideOptionSelected(Context context, Poll poll, DialogInterface.OnClickListener callback, String boardName, DialogInterface dialog, int which) {
        if (which == POLL_VISIBILITY_KEY) {
            DialogHelper.showDialog(context, "你將不會再看到這則投票。", "隱藏鄉民開票", 3, (_dialog, _which) -> hidePollOption(poll, callback, _dialog, _which), null);
        } else if (which == ANSWERED_VISIBILITY_KEY) {
            DialogHelper.showDialog(context, "你將不會再看到已投過的投票。\n" +
                "(之後你可以在主選單的設定中變更此項設定。)", "隱藏鄉民開票", 3, (_dialog, _which) -> {
                    hideAnsweredPolls(callback, _dialog, _which);
                }, null);
        } else if (which == BOARD_VISIBILITY_KEY) {
            DialogHelper.showDialog(context, "你將不會在此看板看到任何投票。\n" +
                "(之後你可以在下方功能選單中重新開啟顯示投票。)", "隱藏鄉民開票", 3, (_dialog, _which) -> {
                    hideBoardPolls(boardName, callback, _dialog, _which);
                }, null);
        } else if (which == ALL_VISIBILITY_KEY) {
            DialogHelper.showDialog(context, "你將不會再看到任何投票。\n" +
                "(之後你可以在主選單的設定中變更此項設定。)", "隱藏鄉民開票", 3, (_dialog, _which) -> {
                    hideAllPolls(callback, _dialog, _which);
                }, null);
        }
    }

    /**
     * The option order must stay in step with the visibility key values, since the picked position
     * is passed on as the key.
     */
    public void showHideDialog(Context context, String boardName, Poll containingPoll, DialogInterface.OnClickListener callback) {
        DialogHelper.showListDialog(
            context,
            "隱藏鄉民開票",
            new String[] { "不再顯示這則投票", "不顯示投過的投票", "此看板不再顯示任何投票", "以後不再顯示任何投票" },
            (_dialog, _which) -> onHideOptionSelected(context, containingPoll, callback, boardName, _dialog, _which)
        );
    }

    /**
     * Orders answers by descending vote count. Collections.sort is stable, so ties keep their
     * order. An answer without a count in results counts as 0.
     */
    public void sortAnswers(Poll p) {
        // Arrays.asList is backed by p.answers, so the sort reorders that array directly before
        // toArray copies it; p.results must be non-null, since containsKey is called on it.
        List<Poll.Answer> sortedAnswerList = Arrays.asList(p.answers);
        Collections.sort(sortedAnswerList, (a, b) -> {
            Integer currentAnsCount = p.results.containsKey(a.id) ? p.results.get(a.id) : 0;
            Integer nextAnsCount = p.results.containsKey(b.id) ? p.results.get(b.id) : 0;
            if (currentAnsCount > nextAnsCount) {
                return -1;
            } else if (nextAnsCount > currentAnsCount) {
                return 1;
            } else {
                return 0;
            }
        });
        p.answers = sortedAnswerList.toArray(new Poll.Answer[0]);
    }

    /**
     * Only polls the user has answered or that have ended get sorted answers; open unanswered
     * polls keep the server's answer order.
     */
    public void sortPolls(Poll[] polls) {
        for (Poll p: polls) {
            if (p.choose != null || p.isEnded()) sortAnswers(p);
        }
    }

    /**
     * On a successful vote the callback gets the fresh PollResult through fetchResult, not the
     * vote reply; a failed vote gives it null, and with no session the callback is never called.
     */
    public void vote(Poll poll, Poll.Answer answer, PairCallback callback) {
        MoPttApi api = SessionManager.getInstance().getApi();
        if (api == null) return;

        api.getApiInterface().votePoll(poll.id, answer.id)
            .enqueue(new Callback() {
                public void onFailure(Call call, Throwable t) {
                    callback.accept(PollManager.this, null);
                }

                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        fetchResult(poll, callback);
                        HashMap<String, String> props = new HashMap<>();
                        props.put("Topic", poll.title);
                        props.put("Answer", answer.text);
                    } else {
                        callback.accept(PollManager.this, null);
                    }
                }
            });
    }
}
