package mong.moptt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import retrofit2.Response;
import stubs.rest.RestServer;

/** The signed-in REST calls of MoPttApi2 against the stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MoPttApiTest {
    private final RestServer server = RestStandIn.get();

    private static MoPttApi2 signedIn(String user) {
        return new MoPttApi(null, new PttUserCredential(user, "secret1")).getApiInterface();
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        MoPttApi2 api = signedIn("refresher");
        assertTrue(api.getBookmarks(null).execute().isSuccessful());
        int logins = server.loginCount();

        server.expireTokens();
        Response<JsonObject> again = api.getBookmarks(null).execute();

        assertTrue(again.isSuccessful());
        assertEquals(logins + 1, server.loginCount());
    }

    @Test
    public void theAnonymousApiOffersOnlyPublicCalls() throws Exception {
        MoPttApi2 api = MoPttApi.getAnonymousInstance().getApiInterface();

        assertThrows(IllegalArgumentException.class, () -> api.getBookmarks(null));
        FcmDeviceRegistrationResult result = api.registerFcmDevice(
                new FcmDeviceRegistrationData("fcm-token-1", "android", new String[]{"announce"}, "10.6.8")).execute().body();

        assertTrue(result.getSuccess());
        assertNotNull(server.getDevice("fcm-token-1"));
    }

    @Test
    public void anAddedBookmarkIsListed() throws Exception {
        MoPttApi2 api = signedIn("reader");
        HashMap<String, String> data = new HashMap<>();
        data.put("title", "[心得] 好書");
        data.put("url", "https://www.ptt.cc/bbs/book/M.1.A.html");

        Bookmark added = api.addBookmark(data).execute().body();
        JsonObject list = api.getBookmarks(null).execute().body();

        assertEquals(added.getId(), list.getAsJsonArray("value").get(0).getAsJsonObject().get("_id").getAsString());
    }

    @Test
    public void aVoteCountsInThePollResult() throws Exception {
        JsonObject poll = server.publish("/poll", JsonParser.parseString(
                "{title:'午餐', end:'2999-01-01T00:00:00.000Z', answers:[{id:'a',text:'麵'},{id:'b',text:'飯'}]}").getAsJsonObject()).getAsJsonObject();
        MoPttApi2 api = signedIn("voter");

        api.votePoll(poll.get("id").getAsString(), "b").execute();
        PollResult result = api.getPollResult(poll.get("id").getAsString()).execute().body();

        assertEquals(Integer.valueOf(1), result.results.get("b"));
        assertEquals("b", result.choose);
    }

    @Test
    public void aBlacklistSyncedFromOneDeviceReachesTheNext() throws Exception {
        signedIn("blocker").syncBlacklist(new BlacklistSyncData("troll1\ntroll2", 0)).execute();

        MoPttService.BlacklistSyncResult result = signedIn("blocker").syncBlacklist(new BlacklistSyncData("", 0)).execute().body();

        assertEquals("troll1\ntroll2", result.getBlacklist());
        assertEquals(1, result.getSyncCounter());
    }
}
