/*
 * Base FrameLayout for showing one post, with a header of title, author and date, inline rows for
 * text, comments, edits and forwards, page navigation, and linked images. Each create*View builds
 * a row and stores its holder as the view tag, and the matching bind* method reads that tag back.
 * An image link goes from detectImage through a HEAD probe to checkImageResponse, then to an Imgur
 * lookup if needed, then to onImageResolved and the onImageReady hook; addImageContainer places a
 * tap-to-load holder, and downloadImage fetches the picture with Glide. In-flight requests are
 * kept in pendingRequests so that destroy can cancel them, and once destroy has run the probe and
 * download methods return early.
 */
package mong.moptt.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import app.imgur.ImageDownloader;
import app.imgur.PhotoLoader;
import app.imgur.UrlMatchImageListener;

import java.util.Objects;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

import app.ansi.AppLog;

import mong.moptt.App;
import mong.moptt.Blacklist;
import mong.moptt.SerialValidator;
import mong.moptt.ToggleSettings;
import mong.moptt.extensions.ViewExtensionsKt;
import mong.moptt.ptt.PageStateHistory;
import mong.moptt.ptt.PostComment;
import mong.moptt.ptt.PostContentInline;
import mong.moptt.ptt.PostContentPageState;
import mong.moptt.ptt.PostEdit;
import mong.moptt.ptt.PostForward;
import mong.moptt.ptt.PostText;
import mong.moptt.service.ProfilePhotoStore;
import mong.moptt.service.SessionManager;

import records.BaseValue;

import app.ansi.DialogHelper;
import app.ansi.AppLog;

public abstract class PostContentContainer
  extends FrameLayout
{
  /**
   * One client shared by every instance. The static block turns redirect following on before any
   * probe is made.
   */
  static AsyncHttpClient httpClient;
  /**
   * Set only by destroy and never cleared. Probes, Imgur lookups and downloads check it first, so
   * responses that arrive late do nothing.
   */
  boolean destroyed;
  protected PageNavigationView topPager;
  protected PageNavigationView bottomPager;
  /**
   * Only setPageState sets this to true, and only restoreState can set it back, so once a post
   * needs pages it stays paged.
   */
  boolean paged;
  protected PostContentPageState pageState;
  /**
   * Set by a long press on selectable text so that onSelectionTouch can swallow the release that
   * ends that press.
   */
  boolean selecting;
  int textColor;
  /**
   * The push, boo and arrow drawables are loaded lazily by applyVoteIcon and reused on later
   * binds. The arrow type has no background.
   */
  Drawable pushBackground;
  Drawable booBackground;
  Drawable pushIcon;
  Drawable booIcon;
  Drawable arrowIcon;
  protected PostContentContainer.Callback callback;
  protected boolean copyEnabled;
  /**
   * Set the first time any link resolves to an image and never cleared here.
   */
  boolean imageDetected;
  boolean autoLoadImage;
  protected boolean loading;
  String loadingMessage;
  protected boolean headerVisible;
  boolean showProfilePicture = false;
  /**
   * Handles of HEAD and GET requests. HEAD probes remove themselves in onFinish, and
   * cancelRequests cancels whatever is unfinished and then empties the queue.
   */
  Queue<RequestHandle> pendingRequests = new LinkedList<>();

  /**
   * Keyed by ImageInfo.getKey, which joins the inline's hash with the URL, so the same URL in two
   * different inlines is probed twice.
   */
  HashMap<String, PostContentContainer.ImageInfo> detectedImages = new HashMap<>();

  /**
   * Image holder views registered by addImageContainer. loadAllImages walks this list.
   */
  List<View> imageContainers = new ArrayList<>();

  protected float textSize;
  protected View headerView;
  TextView titleView;
  TextView authorView;
  TextView dateView;

  static {
    httpClient = new AsyncHttpClient();
    httpClient.setEnableRedirects(true);
  }

  public PostContentContainer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Converts a pixel dimension to sp, because TextView.setTextSize(float) expects sp. For
    // example, 48 px with a scaledDensity of 3 gives 16.
    this.textSize = (context.getResources().getDimensionPixelSize(2131166144) / context.getResources().getDisplayMetrics().scaledDensity);
    // Inflated with no parent, so the header is not attached to this view here.
    this.headerView = ((LayoutInflater)getContext().getSystemService("layout_inflater")).inflate(2131558665, null);
    ViewExtensionsKt.applyInsetsPadding(this.headerView, true, true, true, false, false);
    this.titleView = ((TextView)this.headerView.findViewById(2131362718));
    this.authorView = ((TextView)this.headerView.findViewById(2131361902));
    this.dateView = ((TextView)this.headerView.findViewById(2131362064));
    // Empty strings hide the author and date views. headerVisible starts out false, so
    // setHeaderViewVisible(true) really changes state and fires onHeaderVisibilityChanged.
    setAuthor("");
    setDate("");
    setHeaderViewVisible(true);
  }

  /**
   * Reads the response headers of a probe. For each of content-type and location, the last
   * matching header wins. Any exception, such as a content type of "image" with no slash, is
   * swallowed and leaves the image unresolved.
   */
  private void checkImageResponse(String url, Header[] headers, PostContentContainer.ImageInfo imageInfo, boolean checkImgur)
  {
    if (this.destroyed)
      return;
    String contentType = null;
    String location = null;
    if (headers != null) {
      int length = headers.length;
      for (int i1 = 0; i1 < length; i1++) {
        Header header = headers[i1];
        String str = header.getName();
        if (str.equalsIgnoreCase("content-type")) {
          contentType = header.getValue();
        }
        else if (str.equalsIgnoreCase("location")) {
          location = header.getValue();
        }
      }
    }

    try {
      if ((contentType != null) && (contentType.startsWith("image"))) {
        AppLog.verbose("PostContentContainer", "Image detected: " + url);
        // The subtype becomes the extension, so "image/png" gives "png".
        String extension = contentType.split("/")[1];
        // For an Imgur guess the extension must match the URL. A probe of a guessed ".jpg" address
        // that answers "image/jpeg" passes once jpeg is mapped to jpg, while one that answers
        // "image/png" is dropped.
        if (imageInfo.source == ImageSource.Imgur) {
          if (extension.equals("jpeg")) {
            extension = "jpg";
          }
          if (!url.endsWith("." + extension))
            return;
        }
        // A redirect target, when present, is used as the image address instead of the probed URL.
        onImageResolved(imageInfo, location != null ? location : url, extension);
      }
      else if (checkImgur) {
        Matcher matcher = Pattern.compile("https?://(?:i\\.)?imgur.com/(.+)").matcher(url);
        if (matcher.find()) {
          String imgurId = matcher.group(1);
          Objects.requireNonNull(imgurId);
          // Album and gallery ids need the HTML page. Any other id is guessed as a direct JPEG, so
          // an id "abc" is probed as i.imgur.com/abc.jpg.
          if ((imgurId.startsWith("a/")) || (imgurId.startsWith("gallery/"))) {
            parseImgurPage(imageInfo, url, url);
          }
          else {
            detectImgurImage(imageInfo, "http://i.imgur.com/" + imgurId + ".jpg", url);
          }
        }
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Sends a HEAD request for a candidate Imgur image address. It first overwrites the info's
   * source, imageUrl and pageUrl so the later resolution is credited to Imgur.
   */
  private void detectImgurImage(PostContentContainer.ImageInfo imageInfo, String imageUrl, String pageUrl)
  {
    if (this.destroyed)
      return;
    try {
      imageInfo.imageUrl = imageUrl;
      imageInfo.source = ImageSource.Imgur;
      imageInfo.pageUrl = pageUrl;
      AppLog.verbose("PostContentContainer", "Detecting imgur image: " + imageUrl);
      // The handler is created before head() returns a handle, so the handle is passed to it
      // through this mutable holder, which onFinish uses to dequeue the request.
      final PostContentContainer.RequestHolder holder = new PostContentContainer.RequestHolder();
      AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
      {
        @Override
        public void onCancel()
        {
          super.onCancel();
          AppLog.verbose("PostContentContainer", "Cancel detecting imgur image: " + imageUrl);
        }

        // A failed probe is ignored, which leaves the image unresolved with no container.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
        {
        }

        @Override
        public void onFinish()
        {
          super.onFinish();
          PostContentContainer.this.pendingRequests.remove(holder.handle);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
        {
          PostContentContainer.dispatchImageResponse(PostContentContainer.this, imageUrl, headers, imageInfo, false);
        }
      };
      holder.handle = httpClient.head(imageUrl, responseHandler);
      this.pendingRequests.add(holder.handle);
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Adds a loading placeholder and then an ImageView to parentLayout, and starts a Glide load into
   * the view. The placeholder is removed only when the resource is ready, so after a failure it
   * stays in place.
   */
  private void downloadImage(ViewGroup parentLayout, PostContentContainer.ImageInfo imageInfo)
  {
    if (this.destroyed)
      return;
    String imageUrl = imageInfo.imageUrl;
    String linkUrl = imageInfo.getUrl();
    final View placeholder = createLoadingView(parentLayout);

    // The log shows the link followed by the resolved address in parentheses when the two differ.
    AppLog.verbose("PostContentContainer", "Request download image: " + (imageUrl.equals(linkUrl) ? imageUrl : new StringBuilder().append(linkUrl).append("(").append(imageUrl).append(")").toString()));

    // The memory cache is skipped, so each load reads from disk or the network.
    final RequestBuilder<Drawable> builder = Glide.with(getContext())
      .load(imageUrl)
      .apply(new RequestOptions()
      .skipMemoryCache(true))
      .transition(DrawableTransitionOptions.withCrossFade());

    ImageView imageView = createImageView(parentLayout);
    imageView.setOnClickListener(view -> openImage(imageUrl, view));

    imageView.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> {
      onCreateImageMenu(imageUrl, contextMenu, view, contextMenuInfo);
    });

    builder.listener(new RequestListener<Drawable>() {
      @Override
      public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide put the drawable into the ImageView as usual.
        return removePlaceholder(resource, model, target, dataSource, isFirstResource);
      }

      @Override
      public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        String str = e != null ? e.getMessage() : "unknown reason";
        AppLog.assertion("PostContentContainer", "Fail to download image: " + str);
        // Returning false keeps Glide's default failure handling. The placeholder is not removed
        // on this path.
        return false;
      }

      public boolean removePlaceholder(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        parentLayout.removeView(placeholder);
        return false;
      }
    }).into(imageView);
  }

  /**
   * Marks that an image was found, stores the final address, and treats the extension "gif"
   * case-insensitively as animated before handing the info to the subclass hook.
   */
  private void onImageResolved(PostContentContainer.ImageInfo imageInfo, String imageUrl, String extension)
  {
    this.imageDetected = true;
    imageInfo.imageUrl = imageUrl;
    imageInfo.isGif = extension.equalsIgnoreCase("gif");
    onImageReady(imageInfo);
  }

  private boolean onSelectionTouch(View view, MotionEvent event) {
    // Swallow the release that ends a long press used for text selection
    if ((event.getAction() == 1) && (this.selecting)) {
      this.selecting = false;
      return true;
    }
    // Action 0 is ACTION_DOWN. Clearing the flag on each new press keeps a flag left over from an
    // earlier long press from swallowing an unrelated tap.
    if (event.getAction() == 0) {
      this.selecting = false;
    }
    return view.onTouchEvent(event);
  }

  /**
   * Returns false so the TextView's own long-press handling, which starts the selection, still
   * runs.
   */
  private boolean onTextLongPress(View view) {
    this.selecting = true;
    return false;
  }

  /**
   * Shows the device code in a dialog when one is available. Returning true consumes the long
   * press.
   */
  private boolean onHeaderLongPress(View paramView) { String str = SerialValidator.deviceIdCode(getContext());
    if (str != null)
      DialogHelper.showMessage(getContext(), str, "Code", 1);
    return true;
  }

  /**
   * A key that validates against the shown code is saved. Any other entry clears the saved key to
   * an empty string.
   */
  private void onKeyConfirmed(EditText paramEditText, String paramString, DialogInterface paramDialogInterface, int paramInt) { String str = paramEditText.getText().toString();
    if (SerialValidator.validatePair(paramString, str)) {
      DialogHelper.showMessage(getContext(), "Correct key", "OK", 1);
      App.getInstance().getPreferences().setSavedKey(str);
      return;
    }
    App.getInstance().getPreferences().setSavedKey("");
  }

  /**
   * Builds a dialog with one numeric field (input type 2 is the number class) and side margins,
   * and uses the code as the dialog's message.
   */
  private boolean showKeyDialog(String paramString, View paramView) { LinearLayout localLinearLayout = new LinearLayout(getContext());
    localLinearLayout.setOrientation(1);
    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2);
    int i = getContext().getResources().getDimensionPixelSize(2131166127);
    localLayoutParams.setMargins(i, 0, i, 0);
    final EditText localEditText = new EditText(getContext());
    localEditText.setLayoutParams(localLayoutParams);
    localEditText.setInputType(2);
    localLinearLayout.addView(localEditText);
    AlertDialog.Builder localBuilder = new ThemedAlertDialogBuilder(getContext());
    localBuilder.setView(localLinearLayout);
    localBuilder.setTitle("Key");
    localBuilder.setMessage(paramString);
    localBuilder.setPositiveButton("確定", (DialogInterface.OnClickListener)(dialog, which) -> {
      onKeyConfirmed(localEditText, paramString, dialog, which);
    });
    localBuilder.show();
    return true;
  }

  /**
   * Mode 1 makes a long press on the title show the device code. Modes up to 11 whose token
   * validates against that code open the key dialog instead. Any other value leaves the title's
   * listeners unchanged.
   */
  public void setHeaderClickMode(int paramInt) {
    String key;
    if (paramInt == 1) {
      this.titleView.setLongClickable(true);
      this.titleView.setOnLongClickListener(this::onHeaderLongPress);
    }
    else if ((paramInt <= 11) && ((key = SerialValidator.deviceIdCode(getContext())) != null) && (SerialValidator.validateToken(key, paramInt))) {
      this.titleView.setLongClickable(true);
      this.titleView.setOnLongClickListener(v -> showKeyDialog(key, v));
    }
  }

  /**
   * When copying is enabled, shows a one-time hint about text selection. Returning false lets the
   * selection start anyway.
   */
  private boolean onCopyLongPress(View view)
  {
    String str;
    if (this.copyEnabled) {
      str = "長按或雙擊文字將會進入文字選取模式\n若要關閉此功能，請開啟頁面選單裡的【其他選項】，再點選【停用選取文字功能】來切換";
      DialogHelper.showDialogWithTitle("copy_post_content", getContext(), str, "啊哈！", 1);
    }

    return false;
  }

  /**
   * Requires the context to be a FragmentActivity, or the cast throws.
   */
  private void openImage(String url, View view) { PhotoDialogFragment.showPhotoDialog((FragmentActivity)getContext(), url); }

  /**
   * Binds one comment row. Row views can be rebound to different comments, so the holder records
   * the blocked state to undo the dimming on the next bind.
   */
  protected void bindComment(View view, PostContentInline inline)
  {
    PostComment comment = (PostComment)inline;
    PostContentContainer.CommentViewHolder holder = (PostContentContainer.CommentViewHolder)view.getTag();
    String str = comment.Author;
    boolean blocked = Blacklist.getCurrent().containsUser(str);
    if (blocked) {
      str = Blacklist.getCurrent().withBlockedMark(str);
    }
    holder.authorView.setText(str);
    holder.dateView.setText(comment.Date);
    String commentType = comment.CommentType;

    // 0 = push, 1 = arrow, 2 = boo
    int voteType;
    // "→" maps to arrow, "推" maps to push, and any other marker maps to boo.
    if (!commentType.equals("→")) {
      if (!commentType.equals("推")) {
        voteType = 2;
      }
      else {
        voteType = 0;
      }
    }
    else {
      voteType = 1;
    }

    applyVoteIcon(voteType, holder);

    holder.voteType = voteType;
    // The vote background starts hidden. BitmapTarget.onImageLoaded shows it again for push and
    // boo once an avatar arrives.
    holder.voteBackground.setVisibility(8);
    if (holder.showAvatar) {
      // The avatar key is derived from the displayed name, which carries the blocked mark when the
      // author is blacklisted.
      holder.avatarTarget.url = SessionManager.normalizeEmail(str);
      PhotoLoader photoLoader = PhotoLoader.getInstance();
      photoLoader.showCachedPhoto(comment.Author, holder.avatarTarget, "comment");
    }
    holder.contentView.setText(comment.Content);
    // A blocked author's text is dimmed to 0.2. Full opacity is restored only when this holder's
    // previous comment was blocked.
    if (blocked)
      holder.contentView.setAlpha(0.2F);
    else if (holder.blocked)
      holder.contentView.setAlpha(1.0F);
    holder.blocked = Blacklist.getCurrent().containsUser(comment.Author);
  }

  protected void bindEdit(View view, PostContentInline inline) { PostEdit edit = (PostEdit)inline;
    PostContentContainer.EditViewHolder holder = (PostContentContainer.EditViewHolder)view.getTag();
    holder.authorView.setText(edit.Author);
    holder.ipView.setText(edit.IP);
    holder.dateView.setText(edit.Date);
  }

  protected void bindForward(View view, PostContentInline inline) { PostForward forward = (PostForward)inline;
    PostContentContainer.ForwardViewHolder holder = (PostContentContainer.ForwardViewHolder)view.getTag();
    holder.authorView.setText(forward.Author);
    holder.boardView.setText(forward.Board);
    holder.dateView.setText(forward.Date);
  }

  /**
   * Renders the inline's HTML in the inline's colour at the current text size. On API 24 and later
   * it uses the flag-based fromHtml with flags 0, and on older versions the single-argument form.
   */
  protected void bindRichText(View view, PostContentInline inline) { PostText postText = (PostText)inline;
    TextView textView = (TextView)view;
    if (Build.VERSION.SDK_INT >= 24)
      textView.setText(Html.fromHtml(postText.Html, 0));
    else {
      textView.setText(Html.fromHtml(postText.Html));
    }
    textView.setTextColor(postText.TextColor);
    textView.setTextSize(getTextSize());
    // setTextIsSelectable is called only when the state actually differs.
    if (this.copyEnabled != textView.isTextSelectable())
      textView.setTextIsSelectable(this.copyEnabled);
    // The hint listener is installed only when copying is on and the toggle setting is still
    // enabled. Otherwise a selectable view gets a listener that consumes the long press when the
    // current selection is only whitespace, for example a selection of "  \n".
    if (this.copyEnabled && ToggleSettings.getInstance().isEnabled("copy_post_content")) {
      textView.setOnLongClickListener(this::onCopyLongPress);
    } else if (textView.isTextSelectable())
    {
      textView.setOnLongClickListener(
        v -> {
          boolean swallow = false;
          try {
            TextView text = (TextView) v;
            int start = text.getSelectionStart();
            int end = text.getSelectionEnd();
            if ((start != end) && (text.getText().subSequence(start, end).toString().trim().length() == 0))
            {
              // selection consists only of whitespace
              AppLog.log("Text view selection is empty, swallow long press event");
              swallow = true;
            }
          } catch (Exception ignored) {
          }
          return swallow;
        }
      );
    }

    textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
  }

  /**
   * Turns the inline's text into one clickable anchor. When the text starts with the
   * five-character prefix "文章網址:", the prefix is removed to form the href and a fixed label is
   * shown in place of the address.
   */
  protected void bindText(View view, PostContentInline inline) { PostText postText = (PostText)inline;
    TextView textView = (TextView)view;
    String textContent = postText.Text;
    String linkText = textContent;
    if (textContent.startsWith("文章網址:")) {
      textContent = textContent.substring(5);
      linkText = "※ 瀏覽網頁版 ※";
    }
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setText(Html.fromHtml("<a href=\"" + textContent + "\">" + linkText + "</a>"));
  }

  /**
   * Fetches an Imgur album or gallery page and looks for its image_src link tag. The first match
   * is probed through detectImgurImage, which replaces the page address that imageUrl holds until
   * then. A failure or a page with no match is silently ignored.
   */
  private void parseImgurPage(PostContentContainer.ImageInfo imageInfo, String url, String pageUrl)
  {
    imageInfo.source = ImageSource.Imgur;
    imageInfo.imageUrl = url;
    imageInfo.pageUrl = pageUrl;

    pendingRequests.add(httpClient.get(url, new AsyncHttpResponseHandler()
    {
      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
      {
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        String str = new String(bytes, StandardCharsets.UTF_8);

        Pattern pattern = Pattern.compile("<link rel=\"image_src\"\\s+href=\"(.+?)\"");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
          String imageAddress = matcher.group(1);
          PostContentContainer.dispatchImgurImage(PostContentContainer.this, imageInfo, imageAddress, pageUrl);
        }
      }
    }));
  }

  /**
   * The max width is the parent's width at call time, which is 0 if the parent has not been laid
   * out yet. The view is appended after the placeholder.
   */
  private ImageView createImageView(ViewGroup parent) {
    ImageView result = new ImageView(parent.getContext());
    result.setAdjustViewBounds(true);
    result.setMaxWidth(parent.getWidth());
    parent.addView(result);
    return result;
  }

  /**
   * Clears only the field that holds this pager and notifies the subclass that it is hidden. The
   * pager view is not detached from wherever the callback put it.
   */
  private void removePager(PageNavigationView pager) {
    if (pager != null) {
      if (this.topPager == pager) {
        onTopPagerChanged(false);
        this.topPager = null;
      }
      else if (this.bottomPager == pager) {
        onBottomPagerChanged(false);
        this.bottomPager = null;
      }
    }
  }

  /**
   * Recognises addresses under one fixed image-host prefix whose remainder is an alphanumeric
   * name, one character and an alphanumeric extension. Those addresses resolve without a network
   * probe. For example, prefix plus "abc.PNG" gives ("abc.PNG", "png"). Anything else returns
   * null.
   */
  private ParsedImageUrl parseMopixUrl(String url) {
    if (url.startsWith("https://i.mopix.cc/")) {
      String removedPrefix = url.replace("https://i.mopix.cc/", "");
      Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+.([a-zA-Z0-9]+)$");
      Matcher matcher = pattern.matcher(removedPrefix);
      if (matcher.find()) {
        String extension = matcher.group(1).toLowerCase();
        return new ParsedImageUrl(removedPrefix, extension);
      }
    }
    return null;
  }

  /**
   * Does nothing when the state is unchanged, so onHeaderVisibilityChanged fires only on
   * transitions. Visibility 0 is VISIBLE and 8 is GONE.
   */
  private void setHeaderViewVisible(boolean visible) { if (this.headerVisible != visible) {
      this.headerVisible = visible;
      this.headerView.setVisibility(visible ? 0 : 8);
      onHeaderVisibilityChanged(visible);
    }
  }

  /**
   * Picks the cached drawables for the vote type. A null background means they have not been
   * loaded yet, and because the arrow type never has a background, its branch always reloads the
   * arrow icon.
   */
  private void applyVoteIcon(int voteType, PostContentContainer.CommentViewHolder holder) { Drawable icon;
    Drawable background;
    if (voteType == 0) {
      icon = this.pushIcon;
      background = this.pushBackground;
    }
    else if (voteType == 2) {
      icon = this.booIcon;
      background = this.booBackground;
    }
    else {
      background = null;
      icon = this.arrowIcon;
    }

    if (background == null) {
      Context context = getContext();
      if (voteType == 0) {
        this.pushBackground = AppCompatResources.getDrawable(context, 2131230929);
        background = this.pushBackground;
        this.pushIcon = AppCompatResources.getDrawable(context, 2131230928);
        icon = this.pushIcon;
      }
      else if (voteType == 2) {
        this.booBackground = AppCompatResources.getDrawable(context, 2131230926);
        background = this.booBackground;
        this.booIcon = AppCompatResources.getDrawable(context, 2131230925);
        icon = this.booIcon;
      }
      else {
        this.arrowIcon = AppCompatResources.getDrawable(context, 2131230927);
        icon = this.arrowIcon;
      }
    }
    holder.voteIcon.setImageDrawable(icon);
    if (background != null)
      holder.voteBackground.setBackground(background);
    else
      holder.voteBackground.setVisibility(8);
  }

  /**
   * Inflated against the parent to get matching layout params, then attached explicitly so it sits
   * before the image view that follows.
   */
  private View createLoadingView(ViewGroup parent) { View view = LayoutInflater.from(getContext()).inflate(2131558549, parent, false);
    parent.addView(view);
    return view;
  }

  /**
   * Slides and fades the whole container across the display width W. Show from the left goes from
   * -W to 0, show from the right from W to 0, hide toward the right from 0 to W, and hide toward
   * the left from 0 to -W.
   */
  private void animateSlide(boolean fromLeft, boolean show)
  {
    WindowManager windowManager = (WindowManager)getContext().getSystemService("window");
    if (windowManager == null)
      return;
    Display display = windowManager.getDefaultDisplay();
    AnimationSet animation = new AnimationSet(true);

    Point size = new Point();
    display.getSize(size);
    int i = size.x;
    int j = 0;

    if (show)
    {
      if (fromLeft)
        i = -i;
      j = i;
      i = 0;
    }
    else if (!fromLeft) {
      i = -i;
    }

    TranslateAnimation slide = new TranslateAnimation(j, i, 0.0F, 0.0F);
    AlphaAnimation fade = new AlphaAnimation(show ? 0.0F : 1.0F, show ? 1.0F : 0.0F);

    animation.addAnimation(slide);
    animation.addAnimation(fade);
    animation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
    animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), 2130771993));
    // A hidden container keeps its final off-screen, transparent frame instead of snapping back.
    if (!show) {
      animation.setFillAfter(true);
    }

    startAnimation(animation);
  }

  /**
   * Builds an edit row and stores its holder as the view tag for bindEdit.
   */
  protected View createEditView(ViewGroup parentLayout) { View layout = (ViewGroup)LayoutInflater.from(getContext()).inflate(2131558652, parentLayout, false);

    PostContentContainer.EditViewHolder holder = new PostContentContainer.EditViewHolder();
    holder.authorView = ((TextView)layout.findViewById(2131361902));
    holder.ipView = ((TextView)layout.findViewById(2131362317));
    holder.dateView = ((TextView)layout.findViewById(2131362064));
    layout.setTag(holder);
    return layout;
  }

  public void slideInFromRight() {
    animateSlide(false, true);
  }

  /**
   * Builds a forward row and stores its holder as the view tag for bindForward.
   */
  protected View createForwardView(ViewGroup parentLayout) {
    View layout = (ViewGroup)LayoutInflater.from(getContext()).inflate(2131558655, parentLayout, false);

    PostContentContainer.ForwardViewHolder holder = new PostContentContainer.ForwardViewHolder();
    holder.authorView = ((TextView)layout.findViewById(2131361902));
    holder.boardView = ((TextView)layout.findViewById(2131361923));
    holder.dateView = ((TextView)layout.findViewById(2131362064));
    layout.setTag(holder);
    return layout;
  }

  public void slideOutToLeft() {
    animateSlide(false, false);
  }

  /**
   * Uses getTextSize(), which subclasses can override, and wires up the long-press and touch pair
   * that tracks selection.
   */
  protected View createSelectableTextView() {
    TextView textView = new TextView(getContext());
    textView.setTextSize(getTextSize());
    textView.setOnLongClickListener(this::onTextLongPress);

    textView.setOnTouchListener((v, event) -> onSelectionTouch(v, event));

    return textView;
  }

  public void slideInFromLeft() {
    animateSlide(true, true);
  }

  /**
   * Reads the field directly, unlike createSelectableTextView.
   */
  protected View createTextView() {
    TextView view = new TextView(getContext());
    view.setTextSize(this.textSize);
    return view;
  }

  public void slideOutToRight() {
    animateSlide(true, false);
  }

  /**
   * The tap handler reads the view's tag, which addImageContainer sets right after this returns,
   * as an array holding the ImageInfo and the image layout.
   */
  protected View createImageHolder(ViewGroup parent) {
    View result = LayoutInflater.from(getContext()).inflate(2131558548, parent, false);
    parent.addView(result);
    result.setOnClickListener(this::loadContainerImage);
    return result;
  }

  /**
   * The superstate is EMPTY_STATE. The page state is stored by reference, not copied.
   */
  protected SavedState saveState()
  {
    SavedState state = new SavedState(View.BaseSavedState.EMPTY_STATE);
    state.headerVisible = isHeaderVisible();
    state.paged = this.paged;
    state.author = this.authorView.getText().toString();
    state.date = this.dateView.getText().toString();
    state.showProfilePicture = this.showProfilePicture;
    state.pageState = this.pageState;
    return state;
  }

  /**
   * Returns the bottom pager's current page, or 1 when the post is not paged.
   */
  public int getPageCount() {
    return this.bottomPager == null ? 1 : this.bottomPager.getCurrentPage();
  }

  protected void notifyCallbackUpdate() {
    if (this.callback != null)
      this.callback.onContentUpdated();
  }

  /**
   * Runs at most once. The flag is set first so that responses arriving during teardown return
   * early. Then the callback is dropped, the subclass clears its content, requests are cancelled,
   * and the photo loader's pending work and the cached comment photos are released.
   */
  public void destroy() {
    if (this.destroyed) {
      return;
    }
    this.destroyed = true;
    this.callback = null;
    clearContent2();
    cancelRequests();
    PhotoLoader.getInstance().clearPending();
    ProfilePhotoStore.getInstance().removeCached("comment");
  }

  public void setPageState(PostContentPageState state) {
    this.pageState = state;
    AppLog.verbose("PostContentContainer", state.toString());

    // With the page size of 5, any post with more than 5 total pages becomes paged.
    if (state.TotalPages > getPageSize())
      this.paged = true;

    if (this.paged) {
      // Each pager is created once and handed to the callback. Without a callback it is created
      // but never added anywhere.
      if (this.topPager == null) {
        this.topPager = new PageNavigationView(getContext());
        ViewExtensionsKt.applyInsetsPadding(this.topPager,
                                            false, true, false, false, false);
        if (this.callback != null) {
          this.callback.addPager(this.topPager);
        }
      }

      if (this.bottomPager == null) {
        this.bottomPager = new PageNavigationView(getContext());
        if (this.callback != null) {
          this.callback.addPager(this.bottomPager);
        }
      }
    }
    else {
      if (this.topPager != null) {
        removePager(this.topPager);
      }

      if (this.bottomPager != null) {
        removePager(this.bottomPager);
      }
    }

    if (this.topPager != null) {
      this.topPager.updatePageState(state, getPageSize());

      boolean show = this.topPager.getCurrentPage() > 1;

      this.topPager.setVisibility(show ? 0 : 8);
      onTopPagerChanged(show);
    }

    if (this.bottomPager != null) {
      this.bottomPager.updatePageState(state, getPageSize());

      // The bottom pager shows at the last page of a group or at 100%. With a size of 5, current
      // page 5 shows it, while page 7 shows it only at 100%.
      boolean show = (state.CurrentPage % getPageSize() == 0) || (state.Percentage == 100);

      this.bottomPager.setVisibility(show ? 0 : 8);
      onBottomPagerChanged(show);
    }

    // Group number, for example (7 - 1) / 5 + 1 = 2, so the header is hidden after the first group
    // of pages.
    int page = (state.CurrentPage - 1) / getPageSize() + 1;
    setHeaderViewVisible(page == 1);
  }

  /**
   * Starts image detection for one link. Links to the site's own board pages are skipped.
   */
  protected void detectImage(PostContentContainer.ImageInfo imageInfo) {
    if ((this.destroyed) || (imageInfo.getUrl().contains("//www.ptt.cc/bbs/"))) {
      return;
    }
    String url = imageInfo.getUrl();
    String hash = imageInfo.getKey();
    PostContentContainer.ImageInfo cachedImage = this.detectedImages.get(hash);
    // The key combines inline and URL, so a hit means this inline was already probed. Only the
    // anchor and root are refreshed, and onImageReady runs only if the cached info already has a container.
    if (cachedImage != null) {
      cachedImage.anchorView = imageInfo.anchorView;
      cachedImage.rootView = imageInfo.rootView;
      if (cachedImage.container != null)
        onImageReady(cachedImage);
    }
    else
    {
      // The entry is stored before the probe, so onSuccess can fetch it by key. If URI.create
      // throws, the exception is swallowed and the entry stays in the map with no probe, so later
      // calls take the cache-hit path.
      this.detectedImages.put(hash, imageInfo);
      AppLog.verbose("PostContentContainer", "Detecting image: " + url);
      final PostContentContainer.RequestHolder holder = new PostContentContainer.RequestHolder();
      try {
        // throws on a malformed address
        URI.create(url);
        ParsedImageUrl parsed = parseMopixUrl(url);
        if (parsed != null) {
          // Matching addresses resolve at once, with no request sent.
          onImageResolved(imageInfo, url, ParsedImageUrl.getExtension(parsed));
          return;
        }
        AsyncHttpResponseHandler resp = new AsyncHttpResponseHandler()
        {
          @Override
          public void onCancel() {
            super.onCancel();
            AppLog.verbose("PostContentContainer", "Cancel detecting image: " + url);
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            AppLog.assertion("PostContentContainer", "Image detection failed: " + throwable.toString());
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            PostContentContainer.ImageInfo cachedImage = detectedImages.get(hash);
            PostContentContainer.dispatchImageResponse(PostContentContainer.this, url, headers, cachedImage, true);
          }

          @Override
          public void onFinish() {
            super.onFinish();
            pendingRequests.remove(holder.handle);
          }
        };
        holder.handle = httpClient.head(url, resp);
        pendingRequests.add(holder.handle);
      } catch (Exception ignored) {
      }
    }
  }

  protected void bindSelectableRichText(View view, PostContentInline inline) {
    bindRichText(view, inline);
  }

  protected PostContentContainer.ImageInfo createImageInfo(String url) {
    return new ImageInfo(url);
  }

  public boolean isPaged()
  {
    return this.paged;
  }

  protected void onImageReady(PostContentContainer.ImageInfo imageInfo)
  {
  }

  public boolean isHeaderVisible()
  {
    return this.headerVisible;
  }

  /**
   * Auto-loading is enabled first, so holders added later load on creation, and then every
   * registered holder is loaded now.
   */
  public void loadAllImages() {
    setAutoLoadImageEnabled(true);
    Iterator iterator = this.imageContainers.iterator();
    while (true) {
      if (!iterator.hasNext())
        return;
      View container = (View)iterator.next();
      loadContainerImage(container);
    }
  }

  public float getTextSize()
  {
    return this.textSize;
  }

  public String getTitle() {
    return this.titleView.getText().toString();
  }

  /**
   * Hides the holder and downloads into the layout stored in its tag. A missing or malformed tag
   * throws, and the exception is swallowed.
   */
  protected void loadContainerImage(View view) {
    try {
      view.setVisibility(8);
      Object[] tag = (Object[]) view.getTag();

      PostContentContainer.ImageInfo imageInfo = (PostContentContainer.ImageInfo)tag[0];
      LinearLayout layout = (LinearLayout)tag[1];
      if ((imageInfo.source == ImageSource.Normal) || (imageInfo.source == ImageSource.Imgur))
        downloadImage(layout, imageInfo);
    }
    catch (Exception ignored)
    {
    }
  }

  protected void onBottomPagerChanged(boolean visible)
  {
  }

  protected void onHeaderVisibilityChanged(boolean visible)
  {
  }

  protected void onTopPagerChanged(boolean visible)
  {
  }

  public void onPageHidden()
  {
  }

  /**
   * The number of pages per group used by all the paging arithmetic in setPageState. Subclasses
   * can override it.
   */
  public int getPageSize() {
    return 5;
  }

  public boolean isAutoLoadImage() {
    return this.autoLoadImage;
  }

  /**
   * paged is restored before setPageState, so the pagers come back even when the saved total alone
   * would not require paging.
   */
  protected void restoreState(SavedState state) {
    setHeaderViewVisible(state.headerVisible);
    this.paged = state.paged;
    setAuthor(state.author);
    setDate(state.date);
    setShowProfilePicture(state.showProfilePicture);
    PostContentPageState pageState = state.pageState;
    if (pageState != null)
      setPageState(pageState);
  }

  public void onPause()
  {
  }

  public void onResume()
  {
  }

  /**
   * A null or empty author hides the view.
   */
  public void setAuthor(String author) {
    this.authorView.setText(author);
    this.authorView.setVisibility(TextUtils.isEmpty(author) ? 8 : 0);
  }

  public void setAutoLoadImageEnabled(boolean enabled) {
    this.autoLoadImage = enabled;
  }

  public void setCallback(PostContentContainer.Callback callback)
  {
    this.callback = callback;
  }

  /**
   * A null or empty date hides the view.
   */
  public void setDate(String date) {
    this.dateView.setText(date);
    this.dateView.setVisibility(TextUtils.isEmpty(date) ? 8 : 0);
  }

  /**
   * Stores the flag and lets the subclass rebind its text views.
   */
  public void setEnableCopyPostContent(boolean enabled) {
    this.copyEnabled = enabled;
    onCopyModeChanged();
  }

  /**
   * Only records the state. Nothing in this class changes the UI in response.
   */
  public void setLoading(boolean loading) {
    setLoadingState(loading, null);
  }

  /**
   * Switches the header layout between vertical (1) and horizontal (0).
   */
  public void setOrientation(boolean vertical) {
    ((LinearLayout)this.headerView.findViewById(2131362526)).setOrientation(vertical ? 1 : 0);
  }

  public void setShowProfilePicture(boolean show) {
    this.showProfilePicture = show;
  }

  /**
   * Only stores the size. Views created earlier keep their current size until they are rebound.
   */
  public void setTextSize(float textSize) {
    this.textSize = textSize;
  }

  public void setTitle(String title) {
    this.titleView.setText(title);
  }

  /**
   * Cancels unfinished handles with interruption allowed, then empties the queue regardless of
   * state.
   */
  protected void cancelRequests()
  {
    for (Iterator iterator = this.pendingRequests.iterator(); iterator.hasNext(); ) { RequestHandle requestHandle = (RequestHandle)iterator.next();
      if (!requestHandle.isFinished()) {
        requestHandle.cancel(true);
      }
    }
    this.pendingRequests.clear();
  }

  public boolean isImageDetected()
  {
    return this.imageDetected;
  }

  public void onShow()
  {
  }

  /**
   * Builds info for an image link inside a comment (kind 1). The anchor is the comment's text view
   * and the root is the whole row, which addImageContainer uses to find or create the wrapper.
   */
  protected PostContentContainer.ImageInfo createCommentInfo(View view, PostContentInline inline, String url)
  {
    PostContentContainer.CommentViewHolder holder = (PostContentContainer.CommentViewHolder)view.getTag();
    PostContentContainer.ImageInfo imageInfo = createImageInfo(url);
    imageInfo.kind = 1;
    imageInfo.inline = inline;
    imageInfo.anchorView = holder.contentView;
    imageInfo.source = ImageSource.Normal;
    imageInfo.imageUrl = url;
    imageInfo.rootView = view;
    return imageInfo;
  }

  public void onHide()
  {
  }

  /**
   * Builds info for an image link in body text (kind 0), where the text view serves as both anchor
   * and root.
   */
  protected PostContentContainer.ImageInfo createContentInfo(View view, PostContentInline inline, String url)
  {
    PostContentContainer.ImageInfo imageInfo = createImageInfo(url);
    imageInfo.kind = 0;
    imageInfo.inline = inline;
    imageInfo.anchorView = view;
    imageInfo.source = ImageSource.Normal;
    imageInfo.imageUrl = url;
    imageInfo.rootView = view;
    return imageInfo;
  }

  /**
   * Places the image holder for a resolved image. The container is created once per ImageInfo and
   * reused on later binds, being detached from its old parent first. Any exception is logged at
   * debug level and the image is left unplaced.
   */
  void addImageContainer(PostContentContainer.ImageInfo imageInfo) {
    AppLog.verbose("PostContentContainer", "Create image container for image " + imageInfo.getUrl());
    try {
      LinearLayout imageLayout = (LinearLayout)imageInfo.container;
      if (imageLayout == null) {
        AppLog.verbose("PostContentContainer", "Create new image container");
        imageLayout = new LinearLayout(imageInfo.anchorView.getContext());
        imageLayout.setId(2131362300);
        imageLayout.setOrientation(1);
        imageInfo.container = imageLayout;
        // The holder is tagged with the info and layout that loadContainerImage reads back.
        View imageHolder = createImageHolder(imageLayout);
        imageHolder.setTag(new Object[] { imageInfo, imageLayout });
        this.imageContainers.add(imageHolder);
        if (this.callback != null)
          this.callback.onContentAdded();
        if (isAutoLoadImage()) {
          loadContainerImage(imageHolder);
          imageHolder.setVisibility(8);
        }

      }

      if (imageLayout.getParent() != null)
      {
        ((ViewGroup)imageLayout.getParent()).removeView(imageLayout);
      }
      if (imageInfo.kind == 1) {
        // Looks for a wrapper created by an earlier call for this row, found through a shared id.
        ViewGroup contentLayout = (ViewGroup)imageInfo.rootView.findViewById(2131362299);
        if (contentLayout == null) {
          AppLog.verbose("PostContentContainer", "[Comment] Create new content container");
          // Wraps the anchor and the images in a vertical layout that takes over the anchor's
          // layout params. The wrapper is added at the end of the anchor's former parent, not at
          // the anchor's old index.
          LinearLayout newLayout = new LinearLayout(getContext());
          newLayout.setOrientation(1);
          newLayout.setLayoutParams(imageInfo.anchorView.getLayoutParams());
          ViewGroup parentLayout = (ViewGroup)imageInfo.anchorView.getParent();
          parentLayout.removeView(imageInfo.anchorView);
          newLayout.addView(imageInfo.anchorView);
          newLayout.addView(imageLayout);
          parentLayout.addView(newLayout);
          newLayout.setId(2131362299);
        }
        else {
          AppLog.verbose("PostContentContainer", "[Comment] Use existing content container");
          contentLayout.addView(imageLayout);
        }
      }
      else if (imageInfo.kind == 0) {
        AppLog.verbose("PostContentContainer", "[Content] Create new content container");
        ViewGroup parentLayout = (ViewGroup)imageInfo.anchorView.getParent();
        // For body text the images go directly after the anchor, and the parent receives the same
        // id used for comment wrappers.
        parentLayout.addView(imageLayout, parentLayout.indexOfChild(imageInfo.anchorView) + 1);
        parentLayout.setId(2131362299);
      }

      // The top margin is applied after insertion, because only then does the layout have params
      // from its new parent.
      ViewGroup.LayoutParams layoutParams = imageLayout.getLayoutParams();
      if ((layoutParams instanceof ViewGroup.MarginLayoutParams)) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
        marginLayoutParams.setMargins(0, getResources().getDimensionPixelSize(2131166125), 0, 0);
        imageLayout.setLayoutParams(marginLayoutParams);
      }
    }
    catch (Exception e)
    {
      AppLog.debug("PostContentContainer", e.toString());
    }
  }

  public void setLoadingState(boolean loading, String message) {
    this.loading = loading;
    this.loadingMessage = message;
  }

  /**
   * Builds a comment row and its holder. It records the content view's default colour in textColor
   * on every call, and the avatar target holds the holder weakly.
   */
  protected View createCommentView(ViewGroup parentLayout)
  {
    View layout = (ViewGroup)LayoutInflater.from(getContext()).inflate(2131558646, parentLayout, false);

    PostContentContainer.CommentViewHolder holder = new PostContentContainer.CommentViewHolder();
    holder.showAvatar = showProfilePicture;
    holder.authorView = ((TextView)layout.findViewById(2131361902));
    holder.dateView = ((TextView)layout.findViewById(2131362064));
    holder.contentView = ((TextView)layout.findViewById(2131362691));
    holder.voteBackground = layout.findViewById(2131362032);
    holder.voteIcon = ((ImageView)layout.findViewById(2131362543));
    holder.avatarTarget = new PostContentContainer.BitmapTarget(holder);
    holder.contentView.setTextSize(this.textSize);
    // Overwritten by each new comment row, so it holds the colour of the most recently created
    // row.
    this.textColor = holder.contentView.getCurrentTextColor();
    layout.setTag(holder);
    return layout;
  }

  /**
   * Requires an Activity context. A toast is shown once the download reports completion.
   */
  private boolean saveImage(String url, MenuItem item)
  {
    ImageDownloader.downloadImage((Activity)getContext(), url, this::showSavedToast);
    return true;
  }

  /**
   * Returns null to satisfy the Kotlin Unit-returning callback type.
   */
  private Unit showSavedToast() {
    Toast.makeText(getContext(), "圖片已儲存到相簿", Toast.LENGTH_SHORT).show();
    return null;
  }

  /**
   * Adds one "save image" entry with item id 7 to the image's context menu.
   */
  private void onCreateImageMenu(String url, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    menu.add(0, 7, 0, "儲存圖片").setOnMenuItemClickListener((item) -> saveImage(url, item));
  }

  /**
   * Static bridge that lets the anonymous response handlers reach the private checkImageResponse.
   */
  static void dispatchImageResponse(PostContentContainer container, String url, Header[] headers, ImageInfo imageInfo, boolean checkImgur) {
    container.checkImageResponse(url, headers, imageInfo, checkImgur);
  }

  /**
   * Static bridge from the Imgur page handler to the private detectImgurImage.
   */
  static void dispatchImgurImage(PostContentContainer container, ImageInfo imageInfo, String imageAddress, String pageUrl)
  {
    container.detectImgurImage(imageInfo, imageAddress, pageUrl);
  }

  /** Scrolls the content to its end; a paged container has nothing to scroll. */
  public void scrollToBottom() {
  }

  /** Shows that the next page comes through the page navigation at the bottom. */
  public void showNextPageHint() {
    // Does nothing when the post is not paged.
    if (bottomPager != null)
      bottomPager.setVisibility(View.VISIBLE);
  }

  public abstract void reloadContent();

  public abstract void setInlines(PostContentInline[] inlines);

  public abstract void onCopyModeChanged();

  /**
   * Called by destroy before the pending requests are cancelled.
   */
  public abstract void clearContent2();

  public abstract void refreshView();

  /**
   * Host hooks. addPager receives each pager created in setPageState, and onContentAdded fires
   * once for each new image container. onImageFound and onLinkFound are not invoked by this class.
   */
  public static abstract interface Callback {
    public abstract void addPager(PageNavigationView pager);

    public abstract void onImageFound(String url);

    public abstract void onLinkFound(String url);

    public abstract void onContentUpdated();

    public abstract void onContentAdded();
  }

  /**
   * Parcelable snapshot of the header, paging and avatar settings. The write order and the read
   * order must match exactly: two ints, two strings, an int, then a string.
   */
  public static class SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
    {
      @Override
      public PostContentContainer.SavedState createFromParcel(Parcel in) {
        return new PostContentContainer.SavedState(in);
      }

      @Override
      public PostContentContainer.SavedState[] newArray(int size) {
        return new PostContentContainer.SavedState[size];
      }
    };
    boolean headerVisible;
    boolean paged;
    String author;
    String date;
    boolean showProfilePicture;
    PostContentPageState pageState;

    public SavedState(Parcelable superState) {
      super(superState);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);

      // Failures are logged rather than thrown, which can leave the parcel shorter than the reader
      // expects.
      try {
        out.writeInt(this.headerVisible ? 1 : 0);
        out.writeInt(this.paged ? 1 : 0);
        out.writeString(this.author);
        out.writeString(this.date);
        out.writeInt(this.showProfilePicture ? 1 : 0);
        if (this.pageState != null) {
          Gson gson = PageStateHistory.getGson();
          Objects.requireNonNull(gson);
          out.writeString(gson.toJson(this.pageState));
        } else {
          // An empty string marks a missing page state. The reader skips an empty or null string.
          out.writeString("");
        }
      } catch (Exception e) {
        AppLog.error(toString(), e.getMessage(), e);
      }
    }

    public SavedState(Parcel in)
    {
      super(in);
      try {
        this.headerVisible = (in.readInt() != 0);
        this.paged = (in.readInt() != 0);
        this.author = in.readString();
        this.date = in.readString();
        this.showProfilePicture = (in.readInt() != 0);
        String str = in.readString();
        if ((str != null) && (str.length() > 0)) {
          Gson gson = PageStateHistory.getGson();
          Objects.requireNonNull(gson);
          // The page state is rebuilt from JSON with the same Gson instance used to write it.
          this.pageState = gson.fromJson(str, PostContentPageState.class);
        }
      }
      catch (Exception e) {
        AppLog.error(toString(), e.getMessage(), e);
      }
    }
  }

  /**
   * Per-link detection record. imageUrl starts as the link address and is replaced once the link
   * is resolved, and container is created lazily by addImageContainer.
   */
  static class ImageInfo
  {
    // 0 = post content, 1 = comment
    public int kind;
    PostContentInline inline;
    View container;
    View anchorView;
    PostContentContainer.ImageSource source;
    String imageUrl;
    String pageUrl;
    View rootView;
    boolean isGif;

    private final String url;

    ImageInfo(String url) { this.url = url; }

    /**
     * Requires inline to be set. For example, a hash of 12345 and a URL u give "12345@u".
     */
    public String getKey() {
      return this.inline.hashCode() + "@" + this.url;
    }

    public String getUrl() {
      return this.url;
    }
  }

  /**
   * Both values are downloaded by loadContainerImage. Imgur marks addresses found through the
   * Imgur lookups.
   */
  protected static enum ImageSource {
    Normal, Imgur;
  }

  /**
   * Holder for a comment row. blocked records the previous bind's state so that dimming can be
   * undone.
   */
  protected static class CommentViewHolder
    extends PostContentContainer.BaseViewHolder
  {
    public int voteType;
    public View voteBackground;
    public ImageView voteIcon;
    boolean showAvatar;
    boolean blocked;
    TextView contentView;
    PostContentContainer.BitmapTarget avatarTarget;
  }

  /**
   * Mutable box that lets a handler reach a handle assigned after the handler is created.
   */
  static class RequestHolder {
    RequestHandle handle;
  }

  /**
   * Value type for a recognised image-host address: the part after the prefix and its lowercased
   * extension. Equality and the hash use both fields.
   */
  public static final class ParsedImageUrl extends BaseValue {
    private final String url;
    private final String extension;

    public ParsedImageUrl(String url, String extension) {
      this.url = url;
      this.extension = extension;
    }

    private boolean matches(Object other) {
      boolean areEqual;
      if ((other instanceof ParsedImageUrl)) {
        ParsedImageUrl parsed = (ParsedImageUrl)other;
        boolean equalsa = Objects.equals(this.url, parsed.url);
        boolean equalsb = Objects.equals(this.extension, parsed.extension);
        areEqual = equalsa && equalsb;
      }
      else {
        areEqual = false;
      }
      return areEqual;
    }

    private Object[] toArray()
    {
      return new Object[] { this.url, this.extension };
    }

    /**
     * Static accessor used by detectImage to read the extension.
     */
    static String getExtension(ParsedImageUrl parsed) {
      return parsed.extension;
    }

    @Override
    public final boolean equals(Object other) {
      return matches(other);
    }

    @Override
    public final int hashCode() {
      return HashHelper.hash(this.url, this.extension);
    }

    @Override
    public final String toString()
    {
      return ToStringHelper.formatFields(toArray(), ParsedImageUrl.class, "a;b");
    }
  }

  /**
   * Loads a comment avatar into the vote icon view and makes it circular. The holder is held
   * weakly so that a pending load does not keep a discarded row alive.
   */
  static class BitmapTarget
    extends UrlMatchImageListener
  {
    WeakReference<PostContentContainer.CommentViewHolder> viewHolderRef;

    BitmapTarget(PostContentContainer.CommentViewHolder holder)
    {
      super(holder.voteIcon, null);

      this.viewHolderRef = new WeakReference<>(holder);
    }

    @Override
    protected void setImageBitmapInto(Bitmap bitmap, View view) {
      RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
      drawable.setCircular(true);
      setImageDrawableInto(drawable, view);
    }

    @Override
    public void onImageLoaded() {
      PostContentContainer.CommentViewHolder holder = this.viewHolderRef.get();
      // The vote background is shown once the avatar loads, except for arrow comments, which have
      // no background.
      if ((holder != null) && (holder.voteType != 1))
        holder.voteBackground.setVisibility(0);
    }

    @Override
    public void onImageFailed()
    {
    }
  }

  /**
   * Holder for an edit row, adding the IP field.
   */
  protected static class EditViewHolder extends PostContentContainer.BaseViewHolder {
    TextView ipView;
  }

  /**
   * Holder for a forward row, adding the board field.
   */
  protected static class ForwardViewHolder
    extends PostContentContainer.BaseViewHolder
  {
    TextView boardView;
  }

  /**
   * Fields shared by the comment, edit and forward holders.
   */
  abstract static class BaseViewHolder {
    TextView authorView;
    TextView dateView;
  }
}
