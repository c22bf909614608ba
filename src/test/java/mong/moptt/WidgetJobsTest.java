package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import bbs.StandInBbs;
import mong.moptt.view.BoardListBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The new-posts widget (job 30): added by the launcher, configured for a board after a login in
 * its configuration screen; the background check logs in to the BBS and counts the board's new
 * posts into the widget's views; a tap on the post opens MainActivity with pin and post.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    @Test
    public void widgetForABoardShowsItsNewPostsAndOpensThem() throws Exception {
        LaunchApp.startStandIns();
        // the app's server knows the BBS's boards (its board index, which the widget's search asks)
        LaunchApp.rest.seed(new java.io.File("stubs/server/stubs/rest/rest-seed.json"));
        // a board whose list fills the screen: its rows come in more than one piece
        StandInBbs.BoardData boardData = LaunchApp.bbs.getData().boards.get(1);
        for (int i = 0; i < 20; i++) {
            StandInBbs.PostData p = new StandInBbs.PostData();
            p.author = "second";
            p.date = "12/16";
            p.title = "[問題] 望遠鏡怎麼挑 第" + i + "篇";
            p.aid = "1GossipB" + i;
            boardData.posts.add(p);
        }
        Context ctx = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(ctx);
        int id = shadowOf(widgets).createWidget(NewPostsWidget.class, R.layout.new_posts_widget);

        // the launcher opens the widget's configuration screen
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(ctx, NewPostsWidgetConfigActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        NewPostsWidgetConfigActivity config = Robolectric.buildActivity(NewPostsWidgetConfigActivity.class, configure).setup().get();
        ((EditText) config.findViewById(R.id.signInName)).setText("mopttuser");
        ((EditText) config.findViewById(R.id.signInPasswd)).setText("mopttpass");
        config.OnLoginClicked(config.findViewById(R.id.loginBtn));
        BoardListBox box = config.findViewById(R.id.boardListBox);
        BbsJobsTest.waitFor("the login", () -> !new AppSettings(ctx).getUsername(1).isEmpty() || !BbsJobsTest.latestDialogText().isEmpty());
        assertEquals("the account is kept for the background check", "mopttuser", new AppSettings(ctx).getUsername(1));
        box.getSearchInput().setText("Gossiping");
        box.getSearchInput().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        BbsJobsTest.waitFor("the board found", () -> BbsJobsTest.names(box.getBoardList().getInputAdapter()).contains("Gossiping"));
        ListAdapter found = box.getBoardList().getInputAdapter();
        int row = BbsJobsTest.names(found).indexOf("Gossiping");
        box.getBoardList().performItemClick(found.getView(row, null, box.getBoardList()), row, row);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());

        // the background check fills the widget
        BbsJobsTest.waitFor("the widget's posts", () -> {
            View v = shadowOf(widgets).getViewFor(id);
            return v != null && String.valueOf(((TextView) v.findViewById(R.id.tv_umreadNum)).getText()).contains("新文章");
        });
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Gossiping", ((TextView) widget.findViewById(R.id.tv_boardNameWidget)).getText().toString());
        NewPostsNotification n = NewPostsNotification.findByWidget(id, true);
        String count = String.valueOf(((TextView) widget.findViewById(R.id.tv_umreadNum)).getText());
        assertEquals("the list's 20 rows, none read", "超過20篇新文章", count);
        assertTrue(n.posts.length > 0);

        widget.findViewById(R.id.PostLayout).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Gossiping", opened.getStringExtra("pin"));
        assertTrue(opened.getStringExtra("post").contains(n.posts[n.currentDisplay].Title));

        // the app logs in with the kept account (the background check's session is still on) and
        // opens the board, then that post
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, opened).setup();
        BbsJobsTest.waitFor("the login", () -> BbsJobsTest.latestDialogText().contains("重複登入"));
        BbsJobsTest.answerLatestDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent[] boardList = new Intent[1];
        BbsJobsTest.waitFor("the board", () -> {
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            boardList[0] = next != null && new ComponentName(ctx, PostListActivity.class).equals(next.getComponent()) ? next : boardList[0];
            return boardList[0] != null;
        });
        c.pause().stop();
        PostContentActivity post = PostScreensTest.follow(Robolectric.buildActivity(PostListActivity.class, boardList[0]).setup().get(), PostContentActivity.class);
        assertEquals(n.posts[n.currentDisplay].ID, post.post.ID);
    }
}
