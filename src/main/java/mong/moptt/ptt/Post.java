/*
 * Holds one board post's listing data and converts it to and from JSON through one lazily built
 * Gson shared by all instances. Only @Expose fields are serialized, and the three @ExcludeByValue
 * booleans may be dropped depending on their value through PostFieldExcludeLogic. The runtime
 * adapter writes a type tag so HotPost and MarrowItem come back as their own class from parse. The
 * URL yields board name, file name and post path by regex, and parseTitle splits a raw title into
 * Prefix, Type, Category and Title for the display helpers.
 */
package mong.moptt.ptt;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.gsonfire.GsonFireBuilder;
import io.gsonfire.annotations.ExcludeByValue;
import mong.moptt.core.PostFieldExcludeLogic;

public class Post {
    @Expose
    public String Prefix;

    @Expose
    public String Title;

    @Expose
    public String Category;

    @ExcludeByValue(PostFieldExcludeLogic.class)
    @Expose
    public boolean Selected;

    @ExcludeByValue(PostFieldExcludeLogic.class)
    @Expose
    public boolean EnableColor;

    @Expose
    public String URL;

    @Expose
    public Date Date;

    @Expose
    public String Modifier;

    @Expose
    public String Author;

    @Keep
    public enum PostType {
        Main,
        Reply,
        Forward,
        Petition,
        Lock,
    }

    @Expose
    public PostType Type;

    @Expose
    public PostState State;

    @Expose
    public String ShortDateString;

    @Expose
    public boolean adultContent;

    @Expose
    public String RecommendString;

    @Expose
    public String brief;

    @Expose
    public int CommentCount;

    @Expose
    public int ID;

    @ExcludeByValue(PostFieldExcludeLogic.class)
    @Expose
    public boolean IsMail;

    @Expose
    public boolean CanPush = true;

    public boolean needVerify;

    public boolean includeInteractiveContent;

    /**
     * Null until the first gson() call, then reused by every parse and toJson.
     */
    static Gson _gson = null;

    public static Gson gson() {
        if (_gson == null) {
            // A subclass that is not registered here cannot be written or read back by its type
            // tag.
            RuntimeTypeAdapterFactory<Post> postAdapterFactory = RuntimeTypeAdapterFactory.of(Post.class)
                    .registerSubtype(Post.class)
                    // Include all subclass here
                    .registerSubtype(HotPost.class)
                    .registerSubtype(MarrowItem.class);
            // Exclusion by value has to be switched on in the GsonFire builder before it becomes a
            // plain GsonBuilder, or @ExcludeByValue has no effect.
            _gson = new GsonFireBuilder()
                    .enableExclusionByValue()
                    .createGsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapterFactory(postAdapterFactory)
                    .create();
        }

        return _gson;
    }

    /**
     * Because the declared type is Post, the type tag picks the concrete class, so the result may
     * be a HotPost or MarrowItem.
     */
    public static Post parse(String json) {
        return gson().fromJson(json, Post.class);
    }

    public String toJson() {
        // Passing Post.class as the declared type routes subclasses through the runtime factory so
        // their tag is written.
        return gson().toJson(this, Post.class);
    }

    public enum UrlPart {
        BoardName,
        FileName
    }

    /**
     * @return 8-character file ID
     */
    public String getFileName() {
        // Example: for .../bbs/AC/M.1592063998.A.7E2.html the file part M.1592063998.A.7E2 is
        // turned into its 8-character ID by ArticleIdCodec.
        return ArticleIdCodec.normalizeFileName(extractUrlPart(UrlPart.FileName));
    }

    public String getBoardName() {
        return extractUrlPart(UrlPart.BoardName);
    }

    protected String extractUrlPart(UrlPart part) {
        if (URL == null || URL.isEmpty())
            return null;

        // Group 1 is the board and group 2 the file name, both lazy, e.g. AC and
        // M.1592063998.A.7E2; the pattern is compiled on every call.
        Matcher m = Pattern.compile("https?:\\/\\/www.ptt.cc\\/bbs\\/(.+?)\\/(.+?)\\.html").matcher(URL);
        if (m.find()) {
            return m.group(part == UrlPart.BoardName ? 1 : 2);
        }

        return null;
    }

    public String getPrefixedTitle() {
        if (Title == null)
            return null;

        // An empty Prefix, which parseTitle sets for plain posts, is treated like a missing one.
        if (!TextUtils.isEmpty(Prefix)) {
            return Prefix + Title;
        } else {
            return Title;
        }
    }

    public String getDisplayTitle() {
        if (Title == null)
            return null;

        // A null Prefix becomes an empty string below so the text "null" never lands in the title.
        String result = Prefix;

        if (result == null)
            result = "";

        if (!TextUtils.isEmpty(Category)) {
            // Example: Prefix "R: ", Category "問題", Title "abc" gives "R: [問題] abc".
            result += "[" + Category + "] " + Title;
        } else {
            result += Title;
        }

        return result;
    }

    /**
     * 取得文章ID，例如 AC/M.1592063998.A.7E2
     */
    public String getPostPath() {
        if (URL == null)
            return null;

        // The greedy leading .* backs off to the last two path segments, so
        // .../bbs/AC/M.1592063998.A.7E2.html yields AC/M.1592063998.A.7E2.
        Matcher m = Pattern.compile(".*/(.*?/.*?)\\.html$").matcher(URL);

        if (m.find()) {
            return m.group(1);
        }

        return null;
    }

    /**
     * Compiled on first use by parseTitle and kept per instance; a bracketed category of one to
     * four characters at the title start, plus one optional whitespace.
     */
    Pattern regexCategory;

    /**
     * Parse title and fill fields (Prefix, Title, Type, Category)
     * 
     * @param title raw title
     */
    public void parseTitle(String title) {
        String prefix = "";

        if (regexCategory == null)
            regexCategory = Pattern.compile("^\\[(.{1,4})\\]\\s?");

        PostType type = PostType.Main;

        // Only the exact prefixes "Re: " and "Fw: " are recognised; their four characters are
        // removed before the category is looked for.
        if (title.startsWith("Re: ")) {
            type = PostType.Reply;
            prefix = "R: ";
            title = title.substring(4);
        } else if (title.startsWith("Fw: ")) {
            prefix = "轉: ";
            type = PostType.Forward;
            title = title.substring(4);
        }

        Prefix = prefix;
        Type = type;

        // Example: "Re: [問題] 請益" gives Prefix "R: ", Type Reply, Category "問題" and Title "請益"; a
        // bracket holding more than four characters stays in Title and Category becomes empty.
        Matcher mc = regexCategory.matcher(title);

        if (mc.find()) {
            Category = mc.group(1).trim();
            // The whole match, including the optional whitespace after the bracket, is cut from
            // the title.
            Title = title.substring(mc.group(0).length());
        } else {
            Category = "";
            Title = title;
        }
    }

    public boolean isBoxPost() {
        // Replies are excluded, so "Re: [BOX] ..." is not a box post even though its Category is
        // BOX.
        return Category != null && Type != Post.PostType.Reply && Category.equals("BOX");
    }

    @Override
    public String toString() {
        return ID + ": " + Title;
    }

    /**
     * Posts with interactive (animated) content read best in full page mode.
     */
    public boolean prefersFullPage() {
        return includeInteractiveContent;
    }
}
