/*
 * Displays a post's lines in one of two ways: as HTML appended into a WebView page built from an
 * asset template, or, when useWebView is false, as monospace TextViews of two lines each inside a
 * scroll view. setInlines records every line in contentInlines. In WebView mode it also escapes
 * the joined HTML into a JavaScript call. queueContent holds those calls in pendingContents while
 * the template is loading or earlier calls are still waiting, and appendContent2 drains them one
 * at a time and then applies any pending scroll. Scrolling near the end triggers loadAllImages,
 * and SavedState carries the lines, scroll offset and page state across instance-state saves as
 * compressed JSON.
 */
package mong.moptt.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import app.ansi.CommonUtils;
import app.ansi.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;

import mong.moptt.R;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostContentPageState;
import mong.moptt.ptt.PostText;

public class PostContentBoxFull extends PostContentContainer implements RangeListener {
    /**
     * Parcel layout is a compressed JSON string, then scrollY, then pageState; the Parcel
     * constructor must read them in that same order.
     */
    public static class SavedState extends BaseSavedState {
        PostContentInline[] inlines;
        PostContentContainer.SavedState pageState;
        int scrollY;

        /**
         * Gson cannot rebuild the abstract PostContentInline type by itself, so the factory tags
         * each element with its subtype. Only PostText is registered, so any other subtype cannot
         * be restored.
         */
        public RuntimeTypeAdapterFactory buildTypeAdapterFactory() {
            return RuntimeTypeAdapterFactory.of(PostContentInline.class)
                    .registerSubtype(PostText.class);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The line array is turned into JSON and then compressed to Base64, which keeps the
            // parcel smaller for long posts.
            String jsonString = new GsonBuilder()
                    .registerTypeAdapterFactory(buildTypeAdapterFactory())
                    .create()
                    .toJson(inlines);
            String compressed = CommonUtils.compressToBase64(jsonString);
            out.writeString(compressed);
            out.writeInt(scrollY);
            out.writeParcelable(pageState, 0);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Any failure during decoding is only logged. The remaining fields then keep their
            // defaults, such as null inlines or a zero scrollY.
            try {
                String compressed = in.readString();
                String jsonString = CommonUtils.decompressBase64(compressed);
                Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(buildTypeAdapterFactory())
                    .create();
                inlines = gson.fromJson(jsonString, PostContentInline[].class);
                scrollY = in.readInt();
                pageState = in.readParcelable(PostContentBoxFull.class.getClassLoader());
            } catch (Exception e) {
                AppLog.error(this.toString(), e.getMessage(), e);
            }
        }

        public static final Creator<PostContentBoxFull.SavedState> CREATOR = new Creator<PostContentBoxFull.SavedState>() {
            @Override
            public PostContentBoxFull.SavedState createFromParcel(Parcel in) {
                return new PostContentBoxFull.SavedState(in);
            }

            @Override
            public PostContentBoxFull.SavedState[] newArray(int size) {
                return new PostContentBoxFull.SavedState[size];
            }
        };
    }

    /**
     * The WebView is null after destroy(), and the methods that run from queued callbacks check
     * for that.
     */
    ObservableWebView webView;
    LinearLayout container;
    ArrayList<PostContentInline> contentInlines = new ArrayList<>();
    TextView currentView;
    Observable2DScrollView scrollView;
    /**
     * Escaped HTML chunks that wait here while the template page loads, kept in arrival order.
     */
    ArrayDeque<String> pendingContents = new ArrayDeque<>();
    int lineCount = 0;
    /**
     * -1 means no scroll is pending, -2 means scroll to the bottom, and any value of zero or more
     * is a target Y offset.
     */
    int pendingScrollY = -1;
    float currentTextSize;
    int minTextSize;
    Progress progress;
    boolean dirty;
    boolean useWebView = true;
    /**
     * True from the start of the template load until onPageFinished fires or the 500 ms timeout
     * runs.
     */
    boolean loading2;

    public PostContentBoxFull(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostContentBoxFull(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            initViews();
        }
    }

    void fadeInWebView() {
        webView.setVisibility(View.VISIBLE);
        webView.setAlpha(0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(webView, View.ALPHA, 1f));
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view may have been destroyed while the fade was running.
                if (PostContentBoxFull.this.webView != null) {
                    PostContentBoxFull.this.webView.setAlpha(1f);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Synchronized on the instance, like queueContent and processPendingContent, so the queue and
     * pendingScrollY change under one lock. Each append first drains one more queued chunk through
     * processPendingContent, which calls back into this method, so a single call empties the whole
     * queue.
     */
    synchronized void appendContent2(String escaped) {
        if (webView == null) {
            return;
        }
        if (escaped.length() > 0) {
            AppLog.verbose("PostContentBoxFull", "Append content... " + escaped.length() + " (" + escaped.substring(0, Math.min(50, escaped.length() - 1)) + ")");
        }

        webView.loadUrl("javascript:appendContent('" + escaped + "')");
        processPendingContent();

        // A target offset stays pending until the content is tall enough to reach it. For example,
        // with a content height of 3000 and a view height of 1000 the largest reachable offset is
        // 2000, so a target of 2500 is tried again after later appends.
        if (pendingScrollY != -1) {
            if (pendingScrollY >= 0) {
                int y = getContentHeight() - getContentView().getHeight();
                getContentView().scrollTo(0, pendingScrollY);
                if (pendingScrollY <= y) {
                    pendingScrollY = -1;
                }
            }
            else if (pendingScrollY == -2) {
                getContentView().scrollTo(0, getContentHeight());
                pendingScrollY = -1;
            }
        }
    }

    synchronized void queueContent(String escaped) {
        // A non-empty queue also forces enqueueing, so a new chunk never overtakes older ones.
        if (loading2 || pendingContents.size() > 0) {
            AppLog.verbose("PostContentBoxFull", "Enqueue a pending content");
            pendingContents.add(escaped);
        }
        else {
            appendContent2(escaped);
        }
    }

    public TextView createTextView2() {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setMovementMethod(ScrollingMovementMethod.getInstance());
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/monospace.ttf");
        view.setTypeface(typeface);
        view.setTextIsSelectable(true);
        // The minimum size is derived from the view width and rounded down to an even number. For
        // a width of 1080: (1080-20)/40 = 26.5, ceil gives 27, and 27/2*2 gives 26.
        if (getTextSize() == 0) {
            minTextSize = (int)Math.ceil((getWidth() - 20) / 40.0) / 2 * 2;
            setTextSize(minTextSize);
        }
        styleTextView(view);
        return view;
    }

    void initViews() {
        View view = inflate(getContext(), R.layout.layout_full_box, this);
        if (useWebView) {
            webView = (ObservableWebView)view.findViewById(R.id.content_view);
            // Scroll changes are routed to onRangeChanged.
            webView.setOnScrollChangedCallback(this);
            WebSettings settings = webView.getSettings();
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setJavaScriptEnabled(true);
            settings.setDisplayZoomControls(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    AppLog.verbose("PostContentBoxFull", "WebView loading finished");
                    loading2 = false;
                    processPendingContent();
                }
            });

            // Stop waiting for the page after 500 ms if onPageFinished has not been called yet.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loading2) {
                        loading2 = false;
                        processPendingContent();
                    }
                }
            }, 500);

            // loading2 is set before the load starts, so any content queued before the page is
            // ready is held in pendingContents.
            String template = loadTemplate();
            loading2 = true;
            // The asset base URL lets the template refer to other bundled assets by relative path.
            webView.loadDataWithBaseURL("file:///android_asset/", template, "text/html", "UTF-8", null);
        }
        else {
            container = (LinearLayout)findViewById(R.id.container);
            scrollView = (Observable2DScrollView)findViewById(R.id.scroll_view);
            scrollView.setVisibility(View.VISIBLE);
            scrollView.setOnScrollListener(this);
            scrollView.setOnScaleListener(new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float factor = detector.getScaleFactor();
                    float product = currentTextSize * factor;
                    AppLog.verbose("PostContentBoxFull", "factor:" + factor + " product:" + product + " current:" + getTextSize());

                    // Changes of 2 pixels or less are only added to currentTextSize, so small
                    // pinch steps build up. For example, 26 × 1.05 = 27.3 is stored, and a further
                    // × 1.05 gives 28.665, which differs by more than 2 and is applied as 28.
                    if (Math.abs(getTextSize() - product) > 2) {
                        setTextSize(product);
                    }
                    else {
                        currentTextSize = product;
                    }
                    return true;
                }
            });
            // A size of zero makes the first createTextView2 call compute minTextSize from the
            // width.
            textSize = 0;
        }
        LinearLayout layout = (LinearLayout)findViewById(R.id.foobar);
        // headerView comes from the parent container and is placed in the same layout as the
        // content.
        layout.addView(headerView);
    }

    String loadTemplate() {
        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = getContext().getAssets().open("html/fullbox.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;
            // readLine drops line breaks, so the template is joined into one line.
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();

            String template = buf.toString();
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
            int backgroundColor = typedValue.data;
            typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
            int foregroundColor = typedValue.data;

            // Integer.toHexString of the ARGB theme colour loses its first two hex digits here.
            // For example, 0xFF303030 becomes "303030" for the template.
            template = template.replace("{_backgroundColor_}", Integer.toHexString(backgroundColor).substring(2));
            template = template.replace("{_foregroundColor_}", Integer.toHexString(foregroundColor).substring(2));
            return template;
        }
        catch (IOException ignored) {
        }
        // On a read failure the method returns null, and that null is passed to the WebView as
        // page data.
        return null;
    }

    void setPendingScroll(int y) {
        pendingScrollY = y;
    }

    synchronized void processPendingContent() {
        if (pendingContents.size() > 0) {
            AppLog.verbose("PostContentBoxFull", "Process next pending content");
            appendContent2(pendingContents.pop());
        }
    }

    public void redrawContent() {
        dirty = false;
        // The lines are copied first because clearContent2 empties contentInlines, and setInlines
        // then adds them back.
        PostContentInline[] inlines = contentInlines.toArray(new PostContentInline[0]);
        clearContent2();
        setInlines(inlines);
    }

    void styleTextView(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // An extra spacing of textSize with a multiplier of 0 makes every line exactly textSize
        // pixels tall.
        view.setLineSpacing(textSize, 0);
    }

    @Override
    public void onRangeChanged(int l, int t, int oldl, int oldt) {
        if (contentInlines.size() == 0) {
            return;
        }
        int height = getContentView().getHeight();
        // Images load once the bottom of the viewport is within two view heights of the end. With
        // a height of 1000 and a content height of 5000, that means a scrollY of 2000 or more.
        if (getContentView().getScrollY() + height >= getContentHeight() - height * 2) {
            loadAllImages();
        }
    }

    int getContentHeight() {
        if (useWebView) {
            // WebView content height is in CSS pixels, so it is multiplied by the scale to compare
            // with scroll offsets.
            return (int)(webView.getContentHeight() * webView.getScale());
        }
        return container.getHeight();
    }

    View getContentView() {
        if (useWebView) {
            return webView;
        }
        return scrollView;
    }

    @Override
    public void refreshView() {
        if (getContentView() == null) {
            return;
        }
        int height = getContentView().getHeight();
        if (getContentView().getScrollY() + height >= getContentHeight() - height) {
            loadAllImages();
        }
        else {
            // While a layout is pending the heights may be stale, so the check runs again after
            // the next layout pass.
            if (webView.isLayoutRequested())  {
                webView.post(this::refreshView);
            }
        }
    }

    @Override
    public int getPageSize() {
        return 0;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            // The cast assumes the state came from onSaveInstanceState.
            SavedState ss = (PostContentBoxFull.SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            super.restoreState(ss.pageState);
            // The saved lines are appended to whatever contentInlines already holds, rather than
            // replacing it.
            setInlines(ss.inlines);
            setLoading(false);
            webView.scrollTo(0, ss.scrollY);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.pageState = super.saveState();
        ss.inlines = contentInlines.toArray(new PostContentInline[0]);
        // Only the WebView offset is saved, so this method needs webView to be set.
        ss.scrollY = webView.getScrollY();
        return ss;
    }

    @Override
    public void setInlines(PostContentInline[] inlines) {
        int size = contentInlines.size();

        for (PostContentInline inline : inlines) {
            contentInlines.add(inline);
        }

        if (useWebView) {
            if (webView != null && webView.getVisibility() != View.VISIBLE) {
                fadeInWebView();
            }
            String escaped = "";
            for (PostContentInline inline : inlines) {
                // Every inline must be a PostText, or this cast throws.
                PostText postText = (PostText)inline;
                escaped += postText.Html + "<br />";
            }

            // escape for use inside a single-quoted JavaScript string
            escaped = escaped.replaceAll("\\\\", "\\\\\\\\");
            // This runs after the backslashes are doubled, so the backslashes added before quotes
            // are not doubled again. Raw line breaks are escaped because they would end the
            // JavaScript string literal.
            escaped = escaped.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
            queueContent(escaped);
        }
        else {
            for (PostContentInline inline : inlines) {
                // Each TextView holds two lines. The first line gets a break appended, while the
                // second does not, because the next line starts in a new view.
                if (lineCount == 2 || currentView == null) {
                    currentView = createTextView2();
                    container.addView(currentView);
                    lineCount = 0;
                }
                String line = ((PostText) inline).Html;
                if (lineCount < 1) {
                    line += "<br />";
                }
                Spanned code = Html.fromHtml(line);
                currentView.append(code);
                lineCount++;
            }
        }
        // Marks that lines were added since the last full redraw.
        dirty = true;
    }

    @Override
    public void onCopyModeChanged() {
        redrawContent();
    }

    @Override
    public void clearContent2() {
        contentInlines.clear();
        if (useWebView) {
            // The page's own clearContent script empties the rendered lines.
            webView.loadUrl("javascript:clearContent()");
        }
        else {
            container.removeAllViews();
            currentView = null;
            lineCount = 0;
        }
    }

    @Override
    public void setTextSize(float pixels) {
        if (pixels < minTextSize) {
            return;
        }
        // Sizes are rounded down to an even whole number of pixels, so 27.6 becomes 26. The stored
        // currentTextSize is what pinch scaling multiplies next.
        pixels = (int)pixels / 2 * 2;
        currentTextSize = pixels;
        super.setTextSize(pixels);

        for (int i = 0; i < container.getChildCount(); i++) {
            TextView textView = (TextView)container.getChildAt(i);
            styleTextView(textView);
        }
    }

    @Override
    public void reloadContent() {
        if (useWebView) {
            // The WebView scrolls to the bottom right away, and the -2 pending value repeats that
            // after the next append, once the content has grown.
            webView.scrollTo(0, getContentHeight());
        }
        setPendingScroll(-2);
    }

    @Override
    public void setLoadingState(boolean loading, String message) {
        super.setLoadingState(loading, message);
        if (progress == null) {
            // The progress view is looked up once, on the first call.
            progress = (Progress)findViewById(R.id.progress);
        }
        progress.setVisibility(loading? View.VISIBLE : View.GONE);
        if (message != null) {
            progress.setText(message);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (webView != null) {
            webView.setOnScrollChangedCallback(null);
            // Loading a blank page stops the WebView from rendering the post. Setting webView to
            // null makes later appends return early.
            webView.loadUrl("about:blank");
            webView = null;
        }
        if (scrollView != null) {
            scrollView.setOnScrollListener(null);
        }
    }

    @Override
    public void setPageState(PostContentPageState pageState) {
        // Only the inherited field is replaced; nothing is redrawn.
        this.pageState = pageState;
    }
}
