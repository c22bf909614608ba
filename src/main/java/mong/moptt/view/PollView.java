/*
 * Renders one poll as a widget: its title, sponsor text, status and time left (full layout only),
 * and one AnswerView row per answer with a vote bar. The mutable PollState passed to setContent
 * drives the display. setContent rebuilds the rows and, when needsLoad is set, asks PollManager
 * for results; voting sends the chosen answer through PollManager. Both requests reply through a
 * callback bound to the PollState current at request time. Once a choice exists, results are
 * toggled on or the poll has ended, the poll counts as locked and the rows switch from plain
 * labels to result bars. updateCounts stores the vote total in totalVotes, which every row reads,
 * so it must run before the rows are rebound.
 */
package mong.moptt.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ansi.PairCallback;
import app.ansi.ThemeManager;

import java.util.Date;

import mong.moptt.R;
import mong.moptt.service.Poll;
import mong.moptt.service.PollManager;
import mong.moptt.service.PollResult;

public class PollView extends FrameLayout implements View.OnClickListener {
    TextView titleView;
    TextView statusView;
    TextView remainingView;
    TextView sponsorView;
    TextView moreView;
    boolean compact;
    LinearLayout answersLayout;
    View toggleView;
    /**
     * The PollState on display; it is null until setContent runs. Only updateCounts and rebuild
     * check it for null; the click, vote and bind paths read it directly.
     */
    PollState state;
    PairCallback answerCallback;
    Handler handler;
    ViewPropertyAnimator toggleAnimator;
    ViewPropertyAnimator answerAnimator;
    /**
     * Sum of recorded votes across all answers, recomputed by updateCounts; every AnswerView uses
     * it as the bar maximum and as the percentage denominator.
     */
    int totalVotes;

    /**
     * The flag c selects the compact or full layout. The status and remaining-time views are
     * looked up only in full mode, so they stay null in compact mode, and rebuild touches them
     * only when compact is false. The "more" view is null-checked because the chosen layout may
     * not contain it.
     */
    public PollView(Context context, boolean c) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(c ? R.layout.view_poll_compact : R.layout.view_poll, this, true);
        this.titleView = (TextView) this.findViewById(R.id.pollTitle);
        this.answersLayout = (LinearLayout) this.findViewById(R.id.answers);
        this.toggleView = this.findViewById(R.id.pollToggle);
        this.toggleView.setOnClickListener(this);
        this.sponsorView = (TextView) this.findViewById(R.id.pollSponsor);
        this.moreView = (TextView) this.findViewById(R.id.more);
        if (moreView != null) {
            this.moreView.setOnClickListener(this);
        }
        this.compact = c;
        if (!c) {
            this.statusView = (TextView) this.findViewById(R.id.pollStatus);
            this.remainingView = (TextView) this.findViewById(R.id.pollRemaining);
        }
        // Created on the constructing thread; AnswerView.animateResultIn uses it to post delayed
        // retries.
        this.handler = new Handler();
    }

    /**
     * The flags are always cleared on s, the state captured when the request was made, but the
     * view is redrawn only if it still shows that same state, so a late reply for a replaced poll
     * changes no rows.
     */
    private void onPollResult(PollState s, Object user, PollResult result) {
        s.busy = false;
        s.needsLoad = false;
        if (this.state == s) {
            this.updateCounts();
            this.refreshAnswers();
        }
    }

    private void hideToggle() {
        this.toggleView.setVisibility(View.GONE);
    }

    /**
     * Runs when a row's flip-out animation ends: it resets the row's angle, records the vote, and
     * then flips the whole answer list from 90 back to 0 degrees so the rows reappear in result
     * mode.
     */
    private void finishAnswerSelection(AnswerView view) {
        view.setRotationX(0);
        vote(view);
        this.answersLayout.setRotationX(90);
        this.answersLayout.animate()
                .setDuration(200)
                .rotationX(0).setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Setting busy and choose before the request makes bind show a spinner on the chosen row, and
     * a non-null choose locks the poll. A collapsed compact view is expanded and rebuilt so every
     * answer shows its result. The reply clears busy through onPollResult.
     */
    public void vote(AnswerView view) {
        state.busy = true;
        state.poll.choose = view.answer.id;
        if (compact && !state.expanded) {
            state.expanded = true;
            rebuild();
        } else {
            refreshAnswers();
        }
        PollManager.getInstance().vote(state.poll, view.answer, this.createAnswerCallback());
    }

    /**
     * A collapsed compact view needs a full rebuild to add the hidden rows; otherwise the existing
     * rows only need new counts and a rebind.
     */
    public void expand() {
        if (compact && !state.expanded) {
            state.expanded = true;
            rebuild();
        } else {
            updateCounts();
            refreshAnswers();
        }
    }

    /**
     * The state is captured now rather than read when the reply arrives, so a reply after
     * setContent switches polls still marks the poll that asked.
     */
    PairCallback createAnswerCallback() {
        final PollState s = state;
        return (u, o) -> {
            onPollResult(s, u, (PollResult) o);
        };
    }

    // Hook invoked before a click is handled
    void beforeClick() {

    }

    /**
     * The toggle disappears once the poll is locked. Answers without a results entry add nothing,
     * and their rows keep their earlier vote count: for results {a:3, b:5} and a third answer c
     * with no entry, totalVotes is 8.
     */
    void updateCounts() {
        if (state == null) {
            return;
        }
        this.toggleView.setVisibility((state.isLocked() ? View.GONE : View.VISIBLE));
        totalVotes = 0;
        for (Poll.Answer a : state.poll.answers) {
            if (state.poll.results.containsKey(a.id)) {
                totalVotes += state.poll.results.get(a.id);
            }
        }
        for (int i = 0; i < this.answersLayout.getChildCount(); ++i) {
            AnswerView view = (AnswerView) this.answersLayout.getChildAt(i);
            if (view != null && view.answer != null && state.poll.results.containsKey(view.answer.id)) {
                    view.showVotes(state.poll.results.get(view.answer.id));
            }
        }
    }

    /**
     * Each bind reads totalVotes, so updateCounts must run first for the percentages to be
     * current.
     */
    void refreshAnswers() {
        for (int i = 0; i < this.answersLayout.getChildCount(); ++i) {
            AnswerView view = (AnswerView) this.answersLayout.getChildAt(i);
            view.bind();
        }
    }

    /**
     * Rows are removed before the null check, so a null state leaves an empty list while the title
     * and sponsor keep their old text.
     */
    void rebuild() {
        this.answersLayout.removeAllViews();
        if (this.state == null) {
            return;
        }
        this.titleView.setText(this.state.poll.title);
        if (TextUtils.isEmpty(state.poll.sponsorText)) {
            this.sponsorView.setVisibility(View.GONE);
        } else {
            this.sponsorView.setVisibility(View.VISIBLE);
            this.sponsorView.setText(state.poll.sponsorText);
        }
        if (!compact) {
            Date end = this.state.poll.getEndDate();
            if (end == null) {
                this.statusView.setText("");
                this.remainingView.setText("");
            } else {
                boolean ended = state.poll.isEnded();

                this.statusView.setText(ended ? "已結束" : "進行中");
                this.statusView.setTextColor(ended ?
                        ThemeManager.getInstance().highlightAttr : ThemeManager.getInstance().foregroundAttr);

                if (!ended) {
                    // Integer division truncates toward zero: 36 hours left gives 1 day ("還剩1天"),
                    // while 20 hours gives 0 and falls through to "即將結束".
                    long ms = end.getTime() - new Date().getTime();

                    int days = (int) (ms / 86400000);
                    if (days > 0) {
                        this.remainingView.setText("還剩" + days + "天");
                    } else {
                        this.remainingView.setText("即將結束");
                    }
                } else {
                    this.remainingView.setText("");
                }
            }
        }
        int total = state.poll.answers.length;
        // A collapsed compact view shows only the first three answers of a long poll
        int limit = compact && !state.expanded && total >= 5 ? 3 : total;

        for (int i = 0; i < limit; ++i) {
            Poll.Answer ans = state.poll.answers[i];
            AnswerView answer = new AnswerView(getContext());
            answer.setAnswer(ans);
            answer.setOnClickListener(this);
            this.answersLayout.addView(answer);
        }
        if (moreView != null) {
            int hidden = total - limit;
            // The label is rewritten only when something is hidden; the visibility check below
            // hides the view in every other case.
            if (hidden > 0) {
                moreView.setText(" • 顯示另外" + hidden + "個選項");
            }
            moreView.setVisibility(!state.expanded && total > limit ? View.VISIBLE : View.GONE);
        }
        // Counts must come before the rebind because bind reads totalVotes.
        updateCounts();
        refreshAnswers();
    }

    @Override
    public void onClick(View v) {
        // beforeClick runs before every click branch, including clicks that match none of them.
        beforeClick();

        if (v instanceof AnswerView) {
            AnswerView view = (AnswerView) v;
            // While the poll is unlocked, the row flips away over 200 ms, hiding the toggle as it
            // starts, and casts the vote when it ends. Once the poll is locked, the vote is sent
            // immediately with no animation.
            if (!state.isLocked()) {
                PollView o = this;
                this.answerAnimator = view.animate()
                        .setDuration(200)
                        .rotationX(90)
                        .setInterpolator(new DecelerateInterpolator())
                        .withStartAction(() -> {
                            o.hideToggle();
                        })
                        .withEndAction(() -> {
                            o.finishAnswerSelection(view);
                        });
            } else {
                vote(view);
            }
            // The listener is told about the click at once, before the animated vote for an
            // unlocked poll has been sent.
            if (this.answerCallback != null) {
                this.answerCallback.accept(this, view.answer);
            }
        } else if (v == this.toggleView) {
            // Setting toggled locks the poll, so after expand the rows bind in result mode. The
            // toggle flips out, then its angle is reset and the answers flip in with a slight
            // overshoot.
            state.toggled = true;
            final PollView o = this;
            this.toggleAnimator = this.toggleView.animate()
                    .rotationX(90).setDuration(200)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            o.expand();
                            o.toggleView.setRotationX(0);
                            o.answersLayout.setRotationX(90);
                            o.answersLayout.animate()
                                    .rotationX(0)
                                    .setDuration(200)
                                    .setInterpolator(new OvershootInterpolator(0.8f));
                        }
                    });
        } else if (v == this.moreView) {
            // Unlike expand, this path sets expanded without checking compact and always rebuilds.
            state.expanded = true;
            rebuild();
        }
    }

    /**
     * Passing the same instance again does nothing. busy is set before the fetch so rows can show
     * the pending state until onPollResult clears it.
     */
    public void setContent(PollState pollState) {
        if (this.state != pollState) {
            this.state = pollState;
            this.rebuild();
            if (state != null && state.needsLoad) {
                state.busy = true;
                PollManager.getInstance().fetchResult(this.state.poll, this.createAnswerCallback());
            }
        }
    }

    public void setOnAnswerCallback(PairCallback callback) {
        this.answerCallback = callback;
    }

    /**
     * One answer row. Before the poll is locked it shows a bulleted text label. After it is
     * locked, the row shows a placeholder, the vote bar and, once a choice exists, a result area
     * with a check mark or a spinner.
     */
    class AnswerView extends FrameLayout {
        ProgressBar progressBar;
        TextView labelView;
        int votes;
        ImageView checkView;
        ProgressBar loadingBar;
        LinearLayout resultLayout;
        Poll.Answer answer;
        TextView textLabelView;
        View placeholderView;
        TextView percentView;

        public AnswerView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.view_poll_answer, this, true);
            this.labelView = (TextView) this.findViewById(R.id.answerLabel);
            this.textLabelView = (TextView) this.findViewById(R.id.answerTextLabel);
            this.percentView = (TextView) this.findViewById(R.id.answerPercentLabel);
            this.progressBar = (ProgressBar) this.findViewById(R.id.answerProgress);
            this.checkView = (ImageView) this.findViewById(R.id.answerCheck);
            this.loadingBar = (ProgressBar) this.findViewById(R.id.answerLoading);
            this.resultLayout = (LinearLayout) this.findViewById(R.id.answerResult);
            this.placeholderView = this.findViewById(R.id.answerPlaceholder);

            // The bar's progress layer becomes a selector on the selected state: a solid accent
            // fill when selected and a half-transparent accent when not. Each fill is clipped
            // horizontally from the left to the progress level. The background layer is light grey
            // on dark themes and near black otherwise.
            LayerDrawable ld = (LayerDrawable) this.progressBar.getProgressDrawable();
            this.checkView.getDrawable().setColorFilter(ThemeManager.getInstance().accentColor, PorterDuff.Mode.MULTIPLY);

            StateListDrawable selectors = new StateListDrawable();
            ShapeDrawable sd = new ShapeDrawable(new RectShape());
            final int accentColor = ThemeManager.getInstance().accentColor;
            sd.getPaint().setColor(accentColor);
            ClipDrawable d = new ClipDrawable(sd, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            selectors.addState(new int[]{android.R.attr.state_selected}, d);
            ShapeDrawable sd2 = new ShapeDrawable(new RectShape());
            // Unselected answers use the accent color at half opacity
            sd2.getPaint().setColor(accentColor & 0x80ffffff);
            ClipDrawable d2 = new ClipDrawable(sd2, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            selectors.addState(new int[]{-android.R.attr.state_selected}, d2);
            ld.setDrawableByLayerId(android.R.id.progress, selectors);
            ShapeDrawable sdBg = new ShapeDrawable();
            sdBg.getPaint().setColor(ThemeManager.getInstance().darkTheme ? 0xffe0e0e0 : 0xff202020);
            ld.setDrawableByLayerId(android.R.id.background, sdBg);
        }

        /**
         * The result area keeps rescheduling itself every 100 ms until it has a measured width;
         * then it scales from 0 to 1 with a strong overshoot over 500 ms.
         */
        void animateResultIn() {
            if (this.resultLayout.getMeasuredWidth() == 0) {
                // Not laid out yet; retry shortly
                final AnswerView view = this;
                PollView.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.animateResultIn();
                    }
                }, 100);
            } else {
                this.resultLayout.setScaleX(0);
                this.resultLayout.setScaleY(0);
                this.resultLayout.animate()
                        .scaleY(1).scaleX(1)
                        .setInterpolator(new OvershootInterpolator(3.0f))
                        .setDuration(500);
            }
        }

        public void setAnswer(Poll.Answer ans) {
            this.answer = ans;
        }

        /**
         * The bar maximum is the current totalVotes. Counts above 30 animate to their value over
         * 500 ms, and smaller counts are set directly.
         */
        void showVotes(int votes) {
            this.votes = votes;
            this.progressBar.setMax(totalVotes);
            if (this.votes > 30) {
                ObjectAnimator anim = ObjectAnimator.ofInt(this.progressBar, "progress", this.votes)
                        .setDuration(500);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();
            } else {
                this.progressBar.setProgress(votes);
            }
        }

        /**
         * Ended polls make the row non-clickable. The percentage is votes divided by totalVotes
         * times 100, rounded as a float: 3 of 8 gives 37.5 and shows "38%". With a total of 0 the
         * division yields NaN, and Math.round turns that into "0%".
         */
        public void bind() {
            this.setClickable(!state.poll.isEnded());
            this.showVotes(this.votes);
            this.percentView.setText(Math.round((float) this.votes / totalVotes * 100) + "%");
            this.labelView.setText(this.answer.text + " (" + this.votes + "票)");
            this.textLabelView.setText(" • " + this.answer.text);
            // Unlocked rows return early, so the result area, check mark and spinner keep whatever
            // state they had.
            if (!state.isLocked()) {
                this.textLabelView.setVisibility(View.VISIBLE);
                this.placeholderView.setVisibility(View.GONE);
                return;
            } else {
                this.textLabelView.setVisibility(View.GONE);
                this.placeholderView.setVisibility(View.VISIBLE);
            }

            if (state.poll.choose == null) {
                this.resultLayout.setVisibility(View.INVISIBLE);
                this.checkView.setVisibility(View.GONE);
                this.loadingBar.setVisibility(View.GONE);
                // With no choice on an ended poll, only the row whose id matches the first entry
                // of answers gets the selected bar colour.
                if (state.poll.isEnded()) {
                    this.progressBar.setSelected(this.answer.id.equals(state.poll.answers[0].id));
                } else {
                    this.progressBar.setSelected(false);
                }
            } else {
                this.resultLayout.setVisibility(View.VISIBLE);
                if (this.answer.id.equals(state.poll.choose)) {
                    this.progressBar.setSelected(true);
                    if (state.busy) {
                        this.checkView.setVisibility(View.GONE);
                        this.loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        this.loadingBar.setVisibility(View.GONE);
                        // Checking the current visibility makes the pop-in animation run only on
                        // the change from hidden to shown, not on every rebind.
                        if (this.checkView.getVisibility() != View.VISIBLE) {
                            this.checkView.setVisibility(View.VISIBLE);
                            animateResultIn();
                        }
                    }
                } else {
                    this.progressBar.setSelected(false);
                    this.checkView.setVisibility(View.GONE);
                    this.loadingBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Per-poll display state kept apart from the view, so it outlives rebuilds and can be handed
     * to another PollView through setContent.
     */
    public static class PollState {
        public Poll poll;
        public boolean toggled;
        public boolean expanded;
        public boolean needsLoad;
        public boolean busy;

        public PollState(Poll p) {
            this.poll = p;
        }

        /**
         * A poll is locked once a choice is recorded, results have been toggled on, or the poll
         * has ended.
         */
        public boolean isLocked() {
            return poll.choose != null || toggled || poll.isEnded();
        }
    }
}
