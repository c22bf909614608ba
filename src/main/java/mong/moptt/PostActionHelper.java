/*
 * Static helpers that ask the user to confirm reporting a comment or a post, and on confirmation
 * pass the report to MoPttService and show a thank-you toast. The author flag picks whether the
 * prompt and the report target the author or the content. Any exception while building or showing
 * the dialog is logged rather than thrown.
 */
package mong.moptt;

import android.content.Context;
import android.widget.Toast;

import app.ansi.DialogHelper;
import app.ansi.AppLog;

import mong.moptt.ptt.Post;
import mong.moptt.service.MoPttService;

public abstract class PostActionHelper {
	/**
	 * author is a boxed Boolean unboxed by the ternary, so a null throws here and is caught and
	 * logged.
	 */
	public static void rejectPush(final Context ctx, final String boardName, final String pushContent, final Post post, final Boolean author) {
		try {
			DialogHelper.showDialog(ctx, author ? "確定要檢舉此推文作者 " + boardName + " 嗎？" :
					"確定要檢舉此推文「" + pushContent + "」為不當內容嗎？",
					"檢舉不當內容", 3,
					(d, w) -> {
						// Runs only from the confirm listener; the trailing null is passed as the
						// second listener.
						MoPttService.getInstance().reportCommentInBackground(boardName, pushContent, post, author);
						Toast.makeText(ctx, "感謝您的回報！", Toast.LENGTH_SHORT).show();
					}, null);
		} catch (Exception ex) {
			AppLog.debug("PostActionHelper", ex.toString());
		}
	}

	
	/**
	 * Same flow as rejectPush, but the prompt names the post's Author or Title.
	 */
	public static void rejectArticle(final Context ctx, final String boardName, final Post post, final Boolean author) {
		try {
			DialogHelper.showDialog(ctx, author ? "確定要檢舉此文章作者 " + post.Author + " 嗎？" :
					"確定要檢舉此文章「" + post.Title + "」為不當內容嗎？",
					"檢舉不當內容", 3,
					(d, w) -> {
						MoPttService.getInstance().reportPostInBackground(boardName, post, author);
						Toast.makeText(ctx, "感謝您的回報！", Toast.LENGTH_SHORT).show();
					}, null);
		} catch (Exception ex) {
			AppLog.debug("PostActionHelper", ex.toString());
		}
	}
}
