package mong.moptt;

import static mong.moptt.BbsJobsTest.boards;
import static mong.moptt.BbsJobsTest.classes;
import static mong.moptt.BbsJobsTest.click;
import static mong.moptt.BbsJobsTest.contextItem;
import static mong.moptt.BbsJobsTest.favourites;
import static mong.moptt.BbsJobsTest.launch;
import static mong.moptt.BbsJobsTest.next;
import static mong.moptt.BbsJobsTest.nextIntent;
import static mong.moptt.BbsJobsTest.pages;
import static mong.moptt.BbsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ptt.BrowseController;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostState;
import mong.moptt.view.BoardListBox;
import mong.moptt.view.BoardListView;
import mong.moptt.view.CustomViewPager;
import mong.moptt.view.PostListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Guest mode (job 2) as a user runs it from the app's start: the login dialog's web button, the
 * board classes, a board added to the local favourites, its post list and older pages, a post with
 * its comments (then marked read in the list) and a search of the board, all read from the stand-in
 * web site.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GuestModeTest {

    @Test
    public void guestBrowsesClassesFavouritesPostsAndSearch() throws Exception {
        LaunchApp.startStandIns();
        MainActivity main = launch();
        Intent toLogin = nextIntent(main, LoginDialog.class);
        LoginDialog login = Robolectric.buildActivity(LoginDialog.class, toLogin).setup().get();
        login.findViewById(R.id.web_client_button).performClick();
        shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitFor("the guest session", () -> main.getSessionState().isLoggedIn());
        assertTrue(main.getSessionState() instanceof BrowseController);

        CustomViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 2);
        waitFor("the classes", () -> classes(main).equals(List.of("綜合", "生活娛樂館", "運動")));
        click(pages(main).getCategoryView(), "運動");
        BoardListActivity sports = next(main, BoardListActivity.class);
        waitFor("the class's boards", () -> boards(sports).equals(List.of("NBA", "Baseball", "MLB")));
        sports.onContextItemSelected(contextItem(0, null, 2));
        waitFor("the board marked", () -> ((Board) ((BoardListBox) sports.findViewById(R.id.board_list)).getListView().getInputAdapter().getItem(2)).IsFavorite);
        sports.onBackPressed();
        shadowOf(main).receiveResult(sports.getIntent(), shadowOf(sports).getResultCode(), null);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        waitFor("the local favourites", () -> favourites(main).contains("MLB"));

        // a board's post list, the newest page first, then an older page when scrolled to its end
        BoardListView favs = pages(main).getFavoritesView().getListView();
        favs.getOnItemClickListener().onItemClick(favs, null, 0, 0);
        PostListActivity list = next(main, PostListActivity.class);
        PostListView rows = list.findViewById(R.id.content);
        waitFor("the newest posts", () -> rows.getAdapter().getPosts().length == 24);
        assertEquals("捷運延長線今天通車", rows.getAdapter().getPosts()[0].Title);
        list.onScroll(rows, 0, rows.getAdapter().getCount(), rows.getAdapter().getCount());
        waitFor("an older page", () -> rows.getAdapter().getPosts().length == 44);
        assertEquals("第1個八卦", rows.getAdapter().getPosts()[43].Title);

        // a post with its comments
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == rows.getAdapter().getPosts()[0]) {
                list.onItemClick(rows, null, i, i);
            }
        }
        PostContentActivity content = next(list, PostContentActivity.class);
        waitFor("the post", () -> texts(content.getWindow().getDecorView()).contains("終於通車了"));
        String shown = texts(content.getWindow().getDecorView());
        assertTrue(shown, shown.contains("alice@mail.example") && shown.contains("carol\n 01/01 19:10\n恭喜")
                && shown.contains("frank\n 01/01 19:20\n讚"));
        content.onBackPressed();
        shadowOf(list).receiveResult(content.getIntent(), shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        // the post read is stored as read: the list reloaded (重新整理) shows it read, the next unread
        list.onItemClick2(null, 2);
        waitFor("the list reloaded", () -> rows.getAdapter().getPosts().length == 24);
        assertEquals(PostState.Read, rows.getAdapter().getPosts()[0].State);
        assertEquals(PostState.NonRead, rows.getAdapter().getPosts()[1].State);

        // the board searched by a word of the title
        list.onItemClick2(null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) list.findViewById(R.id.searchView).findViewById(R.id.keywordBox)).setText("捷運");
        list.onItemClick2(null, 1);
        SearchPostListActivity found = next(list, SearchPostListActivity.class);
        PostListView foundRows = found.findViewById(R.id.content);
        waitFor("the posts found", () -> foundRows.getAdapter().getPosts().length > 0);
        assertEquals(1, foundRows.getAdapter().getPosts().length);
        assertEquals("alice", foundRows.getAdapter().getPosts()[0].Author);
    }

    /** The texts shown in the view and its children, one a line. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            b.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
