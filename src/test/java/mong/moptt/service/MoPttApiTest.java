/*
 * Calls MoPttApiInterface against the REST server from RestStandIn, then reads results both from
 * the responses and from the server's own records. signedIn builds a new MoPttApi for a user name
 * on every call, so two calls for one name act like two devices sharing an account. Each test
 * signs in under its own name, so bookmarks, votes and blacklists it stores stay apart from the
 * other tests'. Asynchronous jobs such as Blacklist sync and Bookmarks loading are waited for with
 * RestStandIn.await.
 */
package mong.moptt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mong.moptt.Blacklist;

import retrofit2.Response;
import stubs.rest.RestServer;

/** The signed-in REST calls of MoPttApiInterface against the stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MoPttApiTest {
    private final RestServer server = RestStandIn.get();

    private static MoPttApiInterface signedIn(String user) {
        // The first argument is null, and every user shares the password "secret1".
        return new MoPttApi(null, new PttUserCredential(user, "secret1")).getApiInterface();
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        MoPttApiInterface api = signedIn("refresher");
        assertTrue(api.getBookmarks(null).execute().isSuccessful());
        // The login count is read after the first call succeeds, so the +1 checked later counts
        // only the login made by the refresh.
        int logins = server.loginCount();

        server.expireTokens();
        // After expireTokens the held token no longer works; the interface must log in again and
        // retry, and the caller still receives a success.
        Response<JsonObject> again = api.getBookmarks(null).execute();

        assertTrue(again.isSuccessful());
        assertEquals(logins + 1, server.loginCount());
    }

    @Test
    public void theAnonymousApiOffersOnlyPublicCalls() throws Exception {
        MoPttApiInterface api = MoPttApi.getAnonymousInstance().getApiInterface();

        // The anonymous interface throws IllegalArgumentException when the signed-in call is made,
        // before execute.
        assertThrows(IllegalArgumentException.class, () -> api.getBookmarks(null));
        FcmDeviceRegistrationResult result = api.registerFcmDevice(
                new FcmDeviceRegistrationData("fcm-token-1", "android", new String[]{"announce"}, "10.6.8")).execute().body();

        assertTrue(result.getSuccess());
        // Device registration works without signing in, and the server then holds the device under
        // its token.
        assertNotNull(server.getDevice("fcm-token-1"));
    }

    @Test
    public void anAddedBookmarkIsListed() throws Exception {
        MoPttApiInterface api = signedIn("reader");
        HashMap<String, String> data = new HashMap<>();
        data.put("title", "[心得] 好書");
        data.put("url", "https://www.ptt.cc/bbs/book/M.1.A.html");

        Bookmark added = api.addBookmark(data).execute().body();
        JsonObject list = api.getBookmarks(null).execute().body();

        // "reader" has only this one bookmark, so it is element 0 of "value", matched by its
        // "_id".
        assertEquals(added.getId(), list.getAsJsonArray("value").get(0).getAsJsonObject().get("_id").getAsString());
    }

    @Test
    public void aVoteCountsInThePollResult() throws Exception {
        // publish returns the stored poll, including the id that the vote and result calls use.
        JsonObject poll = server.publish("/poll", JsonParser.parseString(
                "{title:'午餐', end:'2999-01-01T00:00:00.000Z', answers:[{id:'a',text:'麵'},{id:'b',text:'飯'}]}").getAsJsonObject()).getAsJsonObject();
        MoPttApiInterface api = signedIn("voter");

        api.votePoll(poll.get("id").getAsString(), "b").execute();
        PollResult result = api.getPollResult(poll.get("id").getAsString()).execute().body();

        assertEquals(Integer.valueOf(1), result.results.get("b"));
        // results counts votes per answer id, and choose holds this user's own answer.
        assertEquals("b", result.choose);
    }

    @Test
    public void aBlacklistSyncedFromOneDeviceReachesTheNext() throws Exception {
        signedIn("blocker").syncBlacklist(new BlacklistSyncData("troll1\ntroll2", 0)).execute();

        // The second device uploads an empty list with counter 0 and gets back the first device's
        // list with counter 1, so the stale empty copy does not replace the server's.
        MoPttService.BlacklistSyncResult result = signedIn("blocker").syncBlacklist(new BlacklistSyncData("", 0)).execute().body();

        assertEquals("troll1\ntroll2", result.getBlacklist());
        assertEquals(1, result.getSyncCounter());
    }

    private static void sync(Blacklist list) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // syncWithServer reports completion through its callback, which may run on another thread,
        // hence the AtomicBoolean.
        list.syncWithServer(() -> done.set(true));
        RestStandIn.await(done::get);
    }

    @Test
    public void blacklistTextIsOneIdALineAndTheNewerCopyWinsOnSync() throws Exception {
        RestStandIn.signIn("merger");
        Blacklist list = Blacklist.loadCurrent(true);
        // "alpha\n\n  beta ,gamma\n" becomes alpha, beta, gamma: blank lines are dropped, spaces
        // trimmed and commas split entries.
        list.replaceUsers("alpha\n\n  beta ,gamma\n");
        assertEquals("alpha\nbeta\ngamma", list.toText());
        // containsUser matches regardless of case.
        assertTrue(list.containsUser("BETA"));
        assertTrue(list.isDirty());

        // another device synced twice since this one's copy (counter 0)
        signedIn("merger").syncBlacklist(new BlacklistSyncData("delta", 0)).execute();
        // The server counter is now 2 while this copy is at 0, so the server's list wins on sync
        // although the local list is dirty.
        signedIn("merger").syncBlacklist(new BlacklistSyncData("delta\nepsilon", 1)).execute();
        sync(list);
        assertEquals("delta\nepsilon", list.toText());
        // The local counter takes the server's value 2, and the list is no longer dirty.
        assertEquals(2, list.getSyncTime());
        assertFalse(list.isDirty());

        // an edit of the newest copy replaces the server's, and is kept on the device
        list.replaceUsers("delta");
        // This copy is now at the server's counter, so its edit replaces the server's list.
        sync(list);
        assertEquals("delta", server.getBlacklist("merger").get("blacklist").getAsString());
        // A fresh loadCurrent reads "delta", so the synced list was also saved on the device.
        assertEquals("delta", Blacklist.loadCurrent(true).toText());
    }

    @Test
    public void bookmarksComeFromTheCacheAndAreFetchedAgainWhenChangedElsewhere() throws Exception {
        UserSession session = RestStandIn.signIn("syncer");
        List<Object[]> calls = new ArrayList<>();
        // load may call back twice: first with the cached list, marked cached=true, then with a
        // list fetched from the server.
        Bookmarks.Companion.load(session, Bookmarks.LoadType.Normal, (b, cached) -> {
            calls.add(new Object[]{b, cached});
            return kotlin.Unit.INSTANCE;
        });
        // With no change on the server, the first load calls back exactly once.
        RestStandIn.await(() -> calls.size() == 1);

        HashMap<String, String> data = new HashMap<>();
        data.put("title", "另一台加的");
        data.put("url", "https://www.ptt.cc/bbs/Test/M.9.A.html");
        // A second interface for the same user adds a bookmark, as another device would.
        signedIn("syncer").addBookmark(data).execute();
        calls.clear();
        Bookmarks.Companion.load(session, Bookmarks.LoadType.Normal, (b, cached) -> {
            calls.add(new Object[]{b, cached});
            return kotlin.Unit.INSTANCE;
        });
        RestStandIn.await(() -> calls.size() == 2);
        assertEquals(true, calls.get(0)[1]);
        // The cached copy is the empty list from the first load, and the second callback carries
        // the bookmark added elsewhere.
        assertEquals(0, ((Bookmarks) calls.get(0)[0]).getList().size());
        Bookmarks fresh = (Bookmarks) calls.get(1)[0];
        assertEquals("另一台加的", fresh.getList().get(0).getTitle());

        // the list handed over adds on the server and in the cache
        Bookmark mine = new Bookmark();
        mine.setTitle("我加的");
        mine.setUrl("https://www.ptt.cc/bbs/Test/M.10.A.html");
        AtomicBoolean added = new AtomicBoolean();
        fresh.add(mine, (b, bookmark) -> {
            // The callback gets the stored bookmark on success, so a non-null value sets the flag.
            added.set(bookmark != null);
            return kotlin.Unit.INSTANCE;
        });
        RestStandIn.await(added::get);
        // The server holds two: the one added from the other interface and this one.
        assertEquals(2, server.getBookmarks("syncer").size());
        // findForSession returns the cached list, which must already contain the new URL.
        assertTrue(Bookmarks.Companion.findForSession(session).isUrlInBookmarks("https://www.ptt.cc/bbs/Test/M.10.A.html"));
    }
}
