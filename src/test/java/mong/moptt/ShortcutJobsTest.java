/*
 * Pins a launcher shortcut for a favourite board and then follows it back into the app. After
 * logging in, the test picks the context-menu item with id 2 on the "Gossiping" row of the
 * favourites list and reads the single pinned shortcut from ShortcutManager. It then starts a
 * fresh MainActivity with the shortcut's intent and logs in again. The board screen only starts
 * after that second login, so the test polls the started activities until a PostListActivity
 * intent appears.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Board shortcuts (job 31): "create shortcut" on a favourite board pins a launcher shortcut; the
 * shortcut tapped starts MainActivity, which after the login opens that board.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutJobsTest {

    @Test
    public void favouriteBoardShortcutOpensTheBoard() throws Exception {
        LaunchApp.startStandIns();
        MainActivity main = BbsJobsTest.launch();
        BbsJobsTest.loggedIn(main);
        ListView favourites = BbsJobsTest.pages(main).getFavoritesView().getListView();
        int row = BbsJobsTest.favourites(main).indexOf("Gossiping");
        // The row index comes from the favourites names, so the click lands on the "Gossiping"
        // entry wherever it sits in the list.
        main.onContextItemSelected(BbsJobsTest.contextItem(2, favourites, row));

        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Gossiping", pinned.get(0).getShortLabel().toString());
        Intent tapped = pinned.get(0).getIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        // the launcher starts the app from the shortcut: after the login the board opens
        main.finish();
        MainActivity fromShortcut = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        BbsJobsTest.logIn(fromShortcut, 0, "mopttuser", "mopttpass", false);
        Intent board = null;
        // Polls up to 200 times with 50 ms sleeps, about ten seconds in all, and idles the main
        // looper each round so posted login work runs; started activities of other types are
        // passed over.
        for (int i = 0; i < 200 && board == null; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(fromShortcut).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(PostListActivity.class.getName())) board = next;
        }
        assertEquals("Gossiping", String.valueOf(board.getExtras().get("board")));
    }
}
