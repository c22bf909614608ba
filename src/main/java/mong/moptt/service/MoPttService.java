/*
 * Client for a service backend: each method builds a URL from the server address in ServerList and
 * sends the request either through a Spring RestTemplate or through the session's Retrofit API,
 * then maps the JSON reply into small result classes. Every RestTemplate here goes through
 * applyInterceptor, so each request carries the fixed headers from the constructor. Reports
 * (comments, posts, searches, board data, hot post hits) run on a new thread or an OfflineWorker
 * and only log failures. Most queries return null or an error-carrying result on failure, but
 * searchPosts and fetchHotPosts throw ServiceException. Callers get the shared instance from
 * getInstance.
 */
package mong.moptt.service;

import android.net.Uri;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.ansi.ArgHolder;
import app.ansi.CommonUtils;
import app.ansi.DateParser;
import app.ansi.AppLog;
import app.ansi.OfflineWorker;
import app.ansi.PairCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import diagnostics.DebugLog;

import com.google.gson.annotations.SerializedName;

import app.ansi.AppLog;

import mong.moptt.App;
import mong.moptt.Blacklist;
import mong.moptt.ServerList;
import mong.moptt.ptt.Board;
import mong.moptt.ptt.BoardType;
import mong.moptt.ptt.HotPost;
import mong.moptt.ptt.HotPostBoardSource;
import mong.moptt.ptt.PageType;
import mong.moptt.ptt.Post;
import mong.moptt.ptt.PostSearchType;
import mong.moptt.ptt.PostState;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import retrofit2.Response;

public class MoPttService {

    private static final String TAG = "MoPttService";

    /**
     * Filled lazily by getInstance; read without a lock on the fast path.
     */
    static MoPttService instance;
    final boolean enabled = true;
    /**
     * Shared template created on first use by getRestTemplate and reused afterwards; null until
     * then.
     */
    RestTemplate restTemplate;
    /**
     * In this file the cache holds the raw JSON text of search responses, keyed by the full query
     * URL string.
     */
    private final PrefsCache cache = PrefsCache.getInstance();
    /**
     * Header name to value, filled by the constructor and copied onto every request that passes
     * through intercept. getDefaultHeaders returns this same map, so a change made through it
     * reaches later requests.
     */
    private final HashMap headers = new HashMap();

    /**
     * Sets the three headers that intercept adds to requests; the key value comes from CryptoUtils
     * at construction time.
     */
    public MoPttService() {
        this.headers.put("X-MoPtt-App-Version", String.valueOf(2026101300));
        this.headers.put("X-MoPtt-App-Platform", "Android");
        this.headers.put("X-MoPttApi-Key", CryptoUtils.getApiKey());
    }

    /**
     * Uses add rather than set, so a header already present on the request keeps its value and
     * gets a second one appended.
     */
    private void addHeaders(HttpHeaders headers) {
        for (Map.Entry item : (Set<Map.Entry>) this.headers.entrySet()) {
            headers.add((String) item.getKey(), (String) item.getValue());
        }
    }

    /**
     * Collects the "value" string of each element of the "data" array, skipping elements with no
     * "value". For example {"data":[{"value":"a"},{"x":1}]} gives ["a"]. A missing "data" key or
     * no values at all gives an empty array, never null; an element that is not an object throws.
     */
    private String[] parseValues(JsonObject root) {
        if (root.has("data")) {
            JsonArray dataArray = root.get("data").getAsJsonArray();
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < dataArray.size(); i++) {
                JsonObject item = dataArray.get(i).getAsJsonObject();
                if (item.has("value")) {
                    values.add(item.get("value").getAsString());
                }
            }
            if (values.size() > 0) {
                String[] valueArray = new String[values.size()];
                values.toArray(valueArray);
                return valueArray;
            }
        }
        return new String[0];
    }

    /**
     * Double-checked lock: the outer test skips synchronization once the instance exists, and the
     * inner test keeps two racing threads from both constructing one.
     */
    public static MoPttService getInstance() {
        if (instance == null) {
            synchronized (MoPttService.class) {
                if (instance == null) {
                    instance = new MoPttService();
                }
            }
        }
        return instance;
    }

    /**
     * Read on every call, so a server change in ServerList applies from the next request on.
     */
    public static String getBaseUrl() {
        return ServerList.getInstance().getServiceServer();
    }

    /**
     * Runs for each request sent by a template set up through applyInterceptor; the headers must
     * be added before execute, since that call sends the request.
     */
    private ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes, ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
        addHeaders(httpRequest.getHeaders());
        return clientHttpRequestExecution.execute(httpRequest, bytes);
    }

    /**
     * GET whose body is ignored; only RestClientException is caught, and it is logged with this
     * object's toString as the tag.
     */
    private void hitHotPost(String url) {
        try {
            RestTemplate restTemplate = getRestTemplate();
            ResponseEntity<Void> hitResult = restTemplate.getForEntity(url, (Class<Void>) null);
            AppLog.verbose(TAG, "Hit hot post " + hitResult.getStatusCode().getReasonPhrase());
        } catch (RestClientException restClientEx) {
            AppLog.error(toString(), restClientEx.getMessage(), restClientEx);
        }
    }

    /**
     * Posts the comment report as a JSON map; target is "author" when the account is suspected,
     * otherwise "content". Any exception is printed and logged, and nothing is returned to the
     * caller.
     */
    private void reportComment(Post post, String user, String comment, Boolean isSuspectedAccount) {
        try {
            String url = getBaseUrl() + "/api/report/comment";
            HashMap requestData = new HashMap();
            requestData.put("postid", post.ID);
            requestData.put("author", user);
            requestData.put("comment", comment);
            requestData.put("target", isSuspectedAccount ? "author" : "content");
            RestTemplate restTemplate = getRestTemplate();
            ResponseEntity<Void> reportResult = restTemplate.postForEntity(url, requestData, (Class<Void>) null);
            AppLog.verbose(TAG, "Report comment " + reportResult.getStatusCode().getReasonPhrase());
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Same shape as reportComment, with the post category and the post's own author and title in
     * the body.
     */
    private void reportPost(String postType, Post post, Boolean isSuspectedAccount) {
        try {
            String url = getBaseUrl() + "/api/report/post";
            HashMap requestData = new HashMap();
            requestData.put("category", postType);
            requestData.put("id", post.ID);
            requestData.put("author", post.Author);
            requestData.put("title", post.Title);
            requestData.put("target", isSuspectedAccount ? "author" : "content");
            RestTemplate restTemplate = getRestTemplate();
            ResponseEntity<Void> reportResult = restTemplate.postForEntity(url, requestData, (Class<Void>) null);
            AppLog.verbose(TAG, "Report post " + reportResult.getStatusCode().getReasonPhrase());
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Only Title or Author types arrive here (reportSearchInBackground filters them); anything but
     * Title is sent as "author". The result count is sent as a number.
     */
    private void reportSearch(String boardName, PostSearchType kwType, String keyword, int resultCount) {
        try {
            String url = getBaseUrl() + "/api/search/";
            HashMap requestData = new HashMap();
            requestData.put("board_name", boardName);
            requestData.put("type", kwType == PostSearchType.Title ? "title" : "author");
            requestData.put("value", keyword);
            requestData.put("results", resultCount);
            RestTemplate restTemplate = getRestTemplate();
            ResponseEntity<Void> reportResult = restTemplate.postForEntity(url, requestData, (Class<Void>) null);
            AppLog.verbose(TAG, "Report keyword " + reportResult.getStatusCode().getReasonPhrase());
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Returns null, not an error result, when the session lacks the ProfilePhoto feature, so
     * callers must check both. The Retrofit call runs synchronously with execute, blocking the
     * calling thread. A failed status or empty body gives withError("Status: <code>"), and an
     * exception gives withError(message).
     */
    public ProfilePhotoResult fetchProfilePhotos(UserSession user, String[] userPks, String accountType) {
        if (!user.supportsFeature(CacheType.ProfilePhoto)) {
            return null;
        }
        MoPttApi api = user.getApi();
        try {
            DebugLog logger = DebugLog.getInstance();
            Response<ProfilePhotoResult> result = api.getApiInterface().getProfilePhotos(accountType, userPks).execute();
            if (result.isSuccessful() && result.body() != null) {
                logger.debug(TAG, "Query " + userPks.length + " users' photo urls");
                ProfilePhotoResult photoResult = result.body();
                // The nested map is imageUrls[size][prefix][pk] = file name, and it is flattened
                // to "pk" -> "prefix/name" (one size is asked for), as PhotoLoader reads it. For
                // example, prefix "p1", pk "42" and name "a.jpg" give "42" -> "p1/a.jpg".
                for (Map.Entry<String, Map<String, Map<String, String>>> iSizeItem : photoResult.mRawNameUrlMappings.entrySet()) {
                    String imgSize = iSizeItem.getKey();
                    for (Map.Entry<String, Map<String, String>> iPrefixItem : iSizeItem.getValue().entrySet()) {
                        String prefix = iPrefixItem.getKey();
                        for (Map.Entry<String, String> iPkItem : iPrefixItem.getValue().entrySet()) {
                            String pk = iPkItem.getKey();
                            String imgName = iPkItem.getValue();
                            // A pk listed under more than one size or prefix keeps whichever entry
                            // the loops visit last.
                            photoResult._nameUrlMappings.put(pk, prefix + "/" + imgName);
                        }
                    }
                }
                return photoResult;
            } else {
                return ProfilePhotoResult.withError("Status: " + result.code());
            }
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return ProfilePhotoResult.withError(ex.getMessage());
        }
    }

    /**
     * True only when a session API exists and the ping returns a 2xx status; a missing API, an
     * error status or an exception all give false.
     */
    public boolean isApiAvailable() {
        MoPttApi api = SessionManager.getInstance().getApi();
        if (api == null) {
            return false;
        }
        try {
            Response<Void> result = api.getApiInterface().ping().execute();
            return result.isSuccessful();
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Each call starts its own thread and returns at once; the outcome is only logged.
     */
    public void reportCommentInBackground(String user, String comment, Post post, Boolean isSuspectedAccount) {
        new Thread(() -> reportComment(post, user, comment, isSuspectedAccount)).start();
    }

    public void reportPostInBackground(String postType, Post post, Boolean isSuspectedAccount) {
        new Thread(() -> reportPost(postType, post, isSuspectedAccount)).start();
    }

    /**
     * Search types other than Title and Author are dropped here, before any thread is started.
     */
    public void reportSearchInBackground(String boardName, PostSearchType kwType, String keyword, int resultCount) {
        if (kwType != PostSearchType.Title && kwType != PostSearchType.Author) {
            return;
        }
        new Thread(() -> reportSearch(boardName, kwType, keyword, resultCount)).start();
    }

    /**
     * An empty or null keyword asks for the board's trending list, and any cached copy is passed
     * to the callback first, so the callback can run twice: once with cached values, once with
     * fresh ones. A keyword asks for suggestions with no cached step. An unsupported type calls
     * back with (null, null), and failures are thrown as ServiceException.
     */
    public void searchPosts(String boardName, String keyword, PostSearchType searchType, PairCallback callback) {
        String result;
        if (searchType != PostSearchType.Title && searchType != PostSearchType.Author) {
            callback.accept(null, null);
            return;
        }
        boolean isQueryAll;
        if (keyword == null || keyword.isEmpty()) {
            isQueryAll = true;
        } else {
            isQueryAll = false;
        }
        // For board "Test" and no keyword this gives <base>/api/search/Test/trending.
        String url = getBaseUrl() + "/api/search/" + boardName + "/" + (isQueryAll ? "trending" : "suggestion");
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            builder = builder.queryParam("type", searchType == PostSearchType.Title ? "title" : "author");
            // build(true) treats the parts as already encoded, which is why the keyword goes
            // through Uri.encode before being added; "a b" becomes value=a%20b.
            URI queryUrl = builder.build(true).toUri();
            if (!isQueryAll) {
                builder = builder.queryParam("value", Uri.encode(keyword));
                // The URL is rebuilt after adding value, so the trending cache key carries only
                // the type parameter while suggestion URLs carry both.
                queryUrl = builder.build(true).toUri();
            } else {
                // Serve the cached trending list first, then refresh it from the server
                result = cache.getString(queryUrl.toString());
                if (result != null) {
                    callback.accept(null, parseValues(JsonParser.parseString(result).getAsJsonObject()));
                }
            }
            RestTemplate restTemplate = getRestTemplate();
            ResponseEntity<JsonElement> queryResult = restTemplate.getForEntity(queryUrl, JsonElement.class);
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (queryResult.getStatusCode() != HttpStatus.OK) {
                throw new ServiceException("伺服器沒有回應，請稍後再試");
            }
            // A null body makes this line throw, which the catch turns into ServiceException.
            JsonObject jObj = queryResult.getBody().getAsJsonObject();
            if (jObj != null) {
                // Every successful reply is cached under its URL, suggestions included, though
                // only the trending key is read back above.
                cache.putString2(queryUrl.toString(), jObj.toString());
                String[] resultArray = parseValues(jObj);
                callback.accept(null, resultArray);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error(TAG, ex.getMessage(), ex);
            // A ServiceException keeps its own message; any other exception is replaced by a new
            // ServiceException carrying the same fixed message.
            if (ex instanceof ServiceException) throw (ServiceException) ex;
            throw new ServiceException("伺服器沒有回應，請稍後再試");
        }
    }

    /**
     * Builds a fresh intercepted template for each call. Returns null on a non-200 status or any
     * exception, and the server's array otherwise.
     */
    public BoardQueryResult[] searchBoards(String keyword) {
        try {
            // The keyword is encoded as a single path segment.
            String url = getBaseUrl() + "/api/pttboard/search/" + Uri.encode(keyword);
            RestTemplate restTemplate = RestTemplateFactory.createRestTemplate();
            applyInterceptor(restTemplate);
            // Passing a URI rather than a String keeps RestTemplate from expanding and encoding
            // the URL again, so the single Uri.encode above is what is sent.
            ResponseEntity<BoardQueryResult[]> queryResult = restTemplate.getForEntity(URI.create(url), BoardQueryResult[].class);
            if (queryResult.getStatusCode() == HttpStatus.OK) {
                BoardQueryResult[] result = queryResult.getBody();
                return result;
            } else {
                return null;
            }
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Sends the local list text with its last sync time and returns the server's merged result. No
     * session API gives null; a failed status or exception gives a result whose getError is set.
     */
    public BlacklistSyncResult syncBlacklist(Blacklist local) {
        MoPttApi api = SessionManager.getInstance().getApi();
        if (api == null) {
            return null;
        }
        try {
            BlacklistSyncData requestData = new BlacklistSyncData(local.toText(), local.getSyncTime());
            Response<BlacklistSyncResult> uploadResult = api.getApiInterface().syncBlacklist(requestData).execute();
            if (uploadResult.isSuccessful() && uploadResult.body() != null) {
                BlacklistSyncResult result = uploadResult.body();
                AppLog.verbose(TAG, "Server blacklist Sync:" + result.getSyncCounter() +
                        " Modify time:" + DateFormat.getDateTimeInstance().format(result.getModifyDate()));
                return result;
            } else {
                return BlacklistSyncResult.withError("Status: " + uploadResult.code());
            }
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return BlacklistSyncResult.withError(ex.getMessage());
        }
    }

    /**
     * Only Folder and Normal boards are reported, and nothing is reported from the Recent page.
     * The null checks on name and description run inside the worker, so a board without them is
     * skipped silently after the worker starts.
     */
    public void reportBoard(final Board board, final String parentName, final PageType pageType) {
        if ((board.Type != BoardType.Folder && board.Type != BoardType.Normal) || pageType == PageType.Recent) {
            return;
        }
        new OfflineWorker() {
            @Override
            protected void compute(ArgHolder holder) {
                if (board.Name == null || board.Description == null) {
                    return;
                }
                String url = getBaseUrl() + "/api/pttboard/update";
                try {
                    HashMap map = new HashMap();
                    // The board name is sent encrypted through CryptoUtils.desEncrypt while the
                    // description is sent as is.
                    map.put("name", CryptoUtils.desEncrypt(board.Name));
                    map.put("description", board.Description);
                    map.put("isFolder", board.Type == BoardType.Folder);
                    // A parent is attached only for boards listed from the BoardList or Class
                    // pages, and never when the parent name is "MyFavFolder".
                    if ((pageType == PageType.BoardList || pageType == PageType.Class) && parentName != null && !parentName.equals("MyFavFolder")) {
                        map.put("parent", parentName);
                    }
                    AppLog.verbose(TAG, String.format("Report board data, name:%s parent:%s from:%s data:%s", board.Name, parentName, pageType, map.toString()));
                    RestTemplate restTemplate = RestTemplateFactory.createRestTemplate();
                    applyInterceptor(restTemplate);
                    // A fresh template is built inside the worker rather than using the shared
                    // one; the status code is logged as a number.
                    ResponseEntity<Void> reportResult = restTemplate.postForEntity(url, map, (Class<Void>) null);
                    AppLog.info(TAG, String.format("Result %d", reportResult.getStatusCode().value()));
                } catch (Exception ex) {
                    AppLog.error(TAG, ex.getMessage(), ex);
                }
            }
        }.execute2();
    }

    /**
     * Opens the file at the Uri's path, so it only works when that path is a real file path.
     * uploadPhotoStream catches its own exceptions, so close is reached once the stream opens; any
     * failure here gives false.
     */
    public boolean uploadProfilePhoto(Uri fileUrl) {
        try {
            String path = fileUrl.getPath();
            // A Uri without a path throws here and the method returns false.
            Objects.requireNonNull(path);
            FileInputStream photoStream = new FileInputStream(new File(path));
            boolean result = uploadPhotoStream(photoStream);
            photoStream.close();
            return result;
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * True only when the session API exists and the delete call returns a 2xx status.
     */
    public boolean deleteProfilePhoto() {
        MoPttApi api = SessionManager.getInstance().getApi();
        if (api == null) {
            return false;
        }
        try {
            Response<Void> deleteResult = api.getApiInterface().deleteProfilePhoto().execute();
            return deleteResult.isSuccessful();
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Reads the stream into a buffer sized by available() and encodes it with Base64 flag 0, which
     * is Base64.DEFAULT, before sending it through the session API. Returns false with no session
     * API, on a failed status or on any exception.
     */
    public boolean uploadPhotoStream(InputStream photoStream) {
        MoPttApi api = SessionManager.getInstance().getApi();
        if (api == null) {
            return false;
        }
        try {
            int size = photoStream.available();
            byte[] photoBuffer = new byte[size];
            photoStream.read(photoBuffer);
            String photoString = Base64.encodeToString(photoBuffer, 0);
            AppLog.verbose(TAG, "Upload photo with size " + size + " bytes");
            ProfilePhotoUploadData requestData = new ProfilePhotoUploadData(photoString);
            DebugLog logger = DebugLog.getInstance();
            Response<Void> uploadResult = api.getApiInterface().uploadProfilePhoto(requestData).execute();
            if (uploadResult.isSuccessful()) {
                // The log line reads the user name from the current session.
                logger.debug(TAG, "Profile photo for " + getUser().getUsername() + " is uploaded");
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Replaces whatever interceptors the template had with one that calls intercept, and returns
     * the same template so calls can be chained.
     */
    RestTemplate applyInterceptor(RestTemplate restTemplate) {
        restTemplate.setInterceptors(Arrays.asList(new ClientHttpRequestInterceptor[]{(httpRequest, bytes, clientHttpRequestExecution) ->
                intercept(httpRequest, bytes, clientHttpRequestExecution)}));
        return restTemplate;
    }

    /**
     * Fetches the Android config with a fresh intercepted template; null on a non-200 status or
     * any exception.
     */
    public AppConfig fetchAppConfig() {
        try {
            String url = getBaseUrl() + "/api/config/android";
            RestTemplate restTemplate = RestTemplateFactory.createRestTemplate();
            applyInterceptor(restTemplate);
            ResponseEntity<AppConfig> queryResult = restTemplate.getForEntity(url, AppConfig.class);
            if (queryResult.getStatusCode() == HttpStatus.OK) {
                AppConfig result = queryResult.getBody();
                return result;
            } else {
                return null;
            }
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The first call creates and stores the template; later calls return that same object, so it
     * is shared by the background report threads and the query methods.
     */
    RestTemplate getRestTemplate() {
        if (restTemplate == null) {
            restTemplate = RestTemplateFactory.createRestTemplate();
            restTemplate = applyInterceptor(restTemplate);
        }
        return restTemplate;
    }

    /**
     * Returns the live header map rather than a copy.
     */
    public HashMap<String, String> getDefaultHeaders() {
        return headers;
    }

    /**
     * A null token returns an empty result at once, with posts and nextPage null and no request
     * sent. Passing initPage loads the first page; any other token is sent as its JSON text in the
     * page parameter. Each board name from HotPostBoardSource is added as its own "b" parameter.
     */
    public HotPostApiResult fetchHotPosts(JsonElement nextToken) {
        String urlString = getBaseUrl() + "/api/v2/hotpost";
        try {
            AppLog.verbose(TAG, "Begin to get hot posts...");
            UriComponentsBuilder requestBuilder = UriComponentsBuilder.fromHttpUrl(urlString);
            String[] boards = HotPostBoardSource.getInstance().getNames(true);
            for (String board : boards) {
                // URLEncoder writes spaces as "+", so board names are form-encoded before going
                // into the query.
                requestBuilder = requestBuilder.queryParam("b", URLEncoder.encode(board, "utf-8"));
            }
            HotPostApiResult result = new HotPostApiResult();
            if (nextToken != null) {
                // JsonObject equality compares contents, so any empty JSON object passed as the
                // token also counts as the first page.
                if (!nextToken.equals(HotPostApiResult.initPage)) {
                    requestBuilder = requestBuilder.queryParam("page", URLEncoder.encode(nextToken.toString(), "utf-8"));
                }
                String url = requestBuilder.build().toString();
                AppLog.verbose(TAG, "get hot posts url: " + url);
                RestTemplate restTemplate = getRestTemplate();
                ResponseEntity<JsonElement> queryResult = restTemplate.getForEntity(url, JsonElement.class);
                // Images arrive at the "lq" quality path; at density 3.0 the first branch picks
                // "mq", and at 2.0 or below no quality is chosen and image URLs stay as sent.
                float density = App.getContext().getResources().getDisplayMetrics().density;
                String photoQuality = null;
                if (density > 2) {
                    photoQuality = "mq";
                } else if (density > 4) {
                    photoQuality = "hq";
                }
                if (queryResult.getStatusCode() == HttpStatus.OK) {
                    JsonObject response = queryResult.getBody().getAsJsonObject();
                    if (response.has("posts")) {
                        ArrayList<Post> posts = new ArrayList<>();
                        JsonArray jPosts = response.get("posts").getAsJsonArray();
                        // Each post is parsed in its own try, so an entry missing a required field
                        // such as _id, title, author, board or url is logged and skipped without
                        // losing the others.
                        for (int i = 0; i < jPosts.size(); i++) {
                            try {
                                JsonObject jPost = jPosts.get(i).getAsJsonObject();
                                HotPost post = new HotPost();
                                post.id = jPost.get("_id").getAsString();
                                if (jPost.has("timestamp")) {
                                    String value = jPost.get("timestamp").getAsString();
                                    // Timestamp is either epoch milliseconds or a date string
                                    try {
                                        // A value such as "12345" parses as epoch milliseconds;
                                        // any non-numeric string falls through to DateParser, and
                                        // ShortDateString stays null if that yields null.
                                        Date d = new Date(Long.parseLong(value));
                                        post.timestamp = d;
                                    } catch (NumberFormatException numberEx) {
                                        Date d = DateParser.parse(value);
                                        post.timestamp = d;
                                    }
                                    post.ShortDateString = post.timestamp != null ? CommonUtils.formatDate(post.timestamp) : null;
                                }
                                String title = jPost.get("title").getAsString();
                                String author = jPost.get("author").getAsString();
                                String board = jPost.get("board").getAsString();
                                if (jPost.has("hits")) {
                                    post.hits = jPost.get("hits").getAsInt();
                                }
                                AppLog.verbose(TAG, "[" + post.ID + "] " + title + " by " + author + " @" + board);
                                post.Author = author;
                                post.setBoardName(board);
                                post.URL = jPost.get("url").getAsString();
                                post.State = PostState.NonRead;
                                // Image and description are optional and JSON null maps to null;
                                // adultContent is true only when present, non-null and true.
                                post.image = jPost.get("image") == null || jPost.get("image").isJsonNull() ? null : jPost.get("image").getAsString();
                                post.description = jPost.get("description") == null || jPost.get("description").isJsonNull() ? null : jPost.get("description").getAsString();
                                post.adultContent = jPost.get("adultContent") != null && !jPost.get("adultContent").isJsonNull() && jPost.get("adultContent").getAsBoolean();
                                if (post.image != null && photoQuality != null) {
                                    post.image = post.image.replace("/lq/", "/" + photoQuality + "/");
                                }
                                // The title is parsed last, after author and board are set on the
                                // post.
                                post.parseTitle(title);
                                posts.add(post);
                            } catch (Exception ex) {
                                AppLog.error(TAG, ex.getMessage(), ex);
                            }
                        }
                        if (nextToken.equals(HotPostApiResult.initPage)) {
                        }
                        // Posts are set only when the response has "posts"; otherwise the returned
                        // result keeps posts null.
                        result.posts = new Post[posts.size()];
                        posts.toArray(result.posts);
                        if (response.has("nextPage")) {
                            // nextPage is kept as the raw JSON element so it can be passed back as
                            // the next token; a JSON null becomes null, meaning no further page.
                            result.nextPage = response.get("nextPage");
                            if (result.nextPage.isJsonNull()) {
                                result.nextPage = null;
                            }
                        }
                    }
                    return result;
                } else {
                    // Thrown inside the try, so the catch rethrows it unchanged.
                    throw new ServiceException("伺服器沒有回應，請稍後再試");
                }
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error(TAG, ex.getMessage(), ex);
            if (ex instanceof ServiceException) throw (ServiceException) ex;
            throw new ServiceException("伺服器沒有回應，請稍後再試");
        }
    }

    /**
     * Asks for notifications with no tag filter.
     */
    public AnnouncementItem[] fetchNotifications() {
        return fetchNotifications(null);
    }

    /**
     * Tags become indexed parameters, so {"x","y"} adds tags[0]=x and tags[1]=y, next to the fixed
     * version and os parameters.
     */
    public AnnouncementItem[] fetchNotifications(String[] tags) {
        String url = getBaseUrl() + "/notification";
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            builder.queryParam("version", "10.6.8");
            builder.queryParam("os", "android");
            if (tags != null) {
                for (int i = 0; i < tags.length; ++i) {
                    String key = "tags[" + i + "]";
                    builder.queryParam(key, tags[i]);
                }
            }
            RestTemplate restTemplate = getRestTemplate();
            ResponseEntity<JsonElement> queryResult = restTemplate.getForEntity(builder.build().toUri(), JsonElement.class);
            if (queryResult.getStatusCode() == HttpStatus.OK) {
                JsonArray jItems = queryResult.getBody().getAsJsonArray();
                List<AnnouncementItem> items = new ArrayList<>();
                for (int i = 0; i < jItems.size(); ++i) {
                    try {
                        JsonObject jItem = jItems.get(i).getAsJsonObject();
                        AnnouncementItem item = new AnnouncementItem();
                        // The JSON keys shift by one: "tag" fills title, "title" fills message and
                        // "message" fills details.
                        item.title = jItem.has("tag") ? jItem.get("tag").getAsString() : null;
                        item.message = jItem.get("title").getAsString();
                        item.details = !jItem.has("message") ? null : jItem.get("message").getAsString();
                        item.imageUrl = !jItem.has("image") ? null : jItem.get("image").getAsString();
                        item.link = !jItem.has("link") ? null : jItem.get("link").getAsString();
                        // The date is cut to whole seconds, so 12345 becomes 12000. A missing
                        // "date" or "title" throws and only that item is skipped.
                        long timestamp = jItem.get("date").getAsLong() / 1000 * 1000;
                        try {
                            item.publishedDate = new Date(timestamp);
                            item.pinned = jItem.has("alwaysShow") && jItem.get("alwaysShow").getAsBoolean();
                            items.add(item);
                        } catch (Exception ex) {
                            AppLog.error(TAG, ex.getMessage(), ex);
                        }
                    } catch (Exception ex) {
                        AppLog.error(TAG, ex.getMessage(), ex);
                    }
                }
                // Returns an empty array when no item parses, and null on a non-200 status or a
                // failed request.
                AnnouncementItem[] result = new AnnouncementItem[items.size()];
                items.toArray(result);
                return result;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The current session, as held by SessionManager.
     */
    public UserSession getUser() {
        return SessionManager.getInstance().getUserSession();
    }

    /**
     * The URL is built on the calling thread from the post id, and the request runs on a new
     * thread.
     */
    public void recordHotPostHit(HotPost hotPost) {
        String url = getBaseUrl() + "/api/hotpost/hit/" + hotPost.id;
        new Thread(() -> hitHotPost(url)).start();
    }

    /**
     * The board name is appended to the path as given. Returns null on a non-200 status or any
     * exception.
     */
    public BoardQueryResult fetchBoard(String boardName) {
        try {
            String url = getBaseUrl() + "/api/pttboard/" + boardName;
            RestTemplate restTemplate = RestTemplateFactory.createRestTemplate();
            applyInterceptor(restTemplate);
            ResponseEntity<BoardQueryResult> queryResult = restTemplate.getForEntity(url, BoardQueryResult.class);
            if (queryResult.getStatusCode() == HttpStatus.OK) {
                BoardQueryResult result = queryResult.getBody();
                return result;
            } else {
                return null;
            }
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * A null name asks for the top-level list at /api/pttboard/list; a name asks for
     * /api/pttboard/list/<name>.
     */
    public BoardQueryResult[] fetchBoardList(String boardName) {
        try {
            String url = getBaseUrl() + "/api/pttboard/list";
            if (boardName != null) {
                url += "/" + boardName;
            }
            RestTemplate restTemplate = RestTemplateFactory.createRestTemplate();
            applyInterceptor(restTemplate);
            ResponseEntity<BoardQueryResult[]> queryResult = restTemplate.getForEntity(url, BoardQueryResult[].class);
            if (queryResult.getStatusCode() == HttpStatus.OK) {
                BoardQueryResult[] result = queryResult.getBody();
                return result;
            } else {
                return null;
            }
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The numeric account type is sent as its decimal string.
     */
    public ProfilePhotoResult fetchProfilePhotosById(UserSession user, String[] userPks, int accountType) {
        return fetchProfilePhotos(user, userPks, String.valueOf(accountType));
    }

    /**
     * initPage is an empty-object sentinel that asks fetchHotPosts for the first page, and
     * nextPage is the token for the following call. posts is transient, so Gson skips it.
     */
    public static class HotPostApiResult {
        public static final JsonElement initPage = new JsonObject();
        public JsonElement nextPage;
        public transient Post[] posts;
    }

    /**
     * Filled by Gson from the sync response, or built by withError, in which case the data fields
     * keep their defaults and only error is set.
     */
    public static class BlacklistSyncResult {
        @SerializedName("blacklist")
        String blacklist;
        @SerializedName("modifyDateTs")
        long modifyDateTs;
        @SerializedName("syncCounter")
        long syncCounter;

        String error;

        public static BlacklistSyncResult withError(String error) {
            BlacklistSyncResult result = new BlacklistSyncResult();
            result.error = error;
            return result;
        }

        public String getBlacklist() {
            return this.blacklist;
        }

        public String getError() {
            return this.error;
        }

        /**
         * modifyDateTs is milliseconds since the epoch; a missing value leaves 0, which gives the
         * epoch start.
         */
        public Date getModifyDate() {
            return new Date(modifyDateTs);
        }

        public long getSyncCounter() {
            return syncCounter;
        }
    }

    /**
     * Holds the raw nested photo map from the server, the flattened pk map built by
     * fetchProfilePhotos, and an error text for failed calls.
     */
    public static class ProfilePhotoResult {

        /**
         * This map is filled by fetchProfilePhotos with "pk" keys. It stays empty in error
         * results.
         */
        HashMap<String, String> _nameUrlMappings = new HashMap<>();
        /**
         * Size, then prefix, then pk to file name, as read from "imageUrls"; null in error
         * results.
         */
        @SerializedName("imageUrls")
        Map<String, Map<String, Map<String, String>>> mRawNameUrlMappings;
        String _error;

        public static ProfilePhotoResult withError(String error) {
            ProfilePhotoResult result = new ProfilePhotoResult();
            result._error = error;
            return result;
        }

        public String getError() {
            return _error;
        }

        /**
         * Returns the live map from pk to "prefix/name" as a raw HashMap.
         */
        public HashMap getNameUrlMappings() {
            return _nameUrlMappings;
        }
    }

    /**
     * Gson maps these fields by name from the board search, single-board and board-list responses.
     */
    public static class BoardQueryResult {
        public String name;
        public String description;
        public boolean isFolder;
    }
}
