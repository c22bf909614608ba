/*
 * Hosts the chat web UI in a DWebView and connects it to native sign-in, file picking, microphone
 * permission, push registration and a voice chat bridge. onCreate sets up the WebView, reads a
 * board name or notification Destination from the launch intent, and runs the age check;
 * confirming calls loadChatUrl, which gets a token and hands it to loadChatPageUrl to build the
 * final URL. The page sends JSON through WebBridge.postMessage, and each message is handled on the
 * WebView's thread. File choices go from the WebChromeClient to PhotoPicker and come back through
 * handleFileChosen, which completes the pending WebView callback. The companion turns push
 * payloads into notifications and launch intents that carry a Destination.
 */
package mong.moptt

import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import app.ansi.DialogHelper
import app.ansi.AppLog
import app.ansi.ThemeManager
import app.imgur.PhotoPicker

import mong.moptt.chat.MoChatChannelStates
import mong.moptt.chat.VoiceChatBridge
import mong.moptt.extensions.tagFor
import mong.moptt.view.AgeGate

import support.Assertions
import support.BitFlags
import support.PermissionRequester

import wendu.dsbridge.DWebView

class MoChatActivity : MoPttActivity(), PhotoPicker.Callback {

    /**
     * Assigned in onCreate; later methods dereference it with !!, so they expect onCreate to have
     * run first.
     */
    private var webView: DWebView? = null
    /**
     * Receives a single Uri in handleFileChosen, but only when no multi-file callback is pending.
     */
    private var uriCallback: ValueCallback<Uri>? = null
    /**
     * Pending callback from onShowFileChooser; handleFileChosen gives it one value and then clears
     * it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set in onContextItemSelected and reset by the picker's context-menu listener;
     * onContextMenuClosed treats false as a cancelled pick.
     */
    private var contextItemSelected = false

    /**
     * From the BOARD_NAME_KEY extra; loadChatPageUrl uses it only when it has no path and no
     * notification.
     */
    private var boardName: String? = null
    /**
     * Destination parsed from a push payload; it picks the start page and the system notification
     * to cancel.
     */
    private var notification: Destination? = null

    /**
     * Created in onCreate and set to null in exitChat, so calls on it use safe calls.
     */
    private var voiceChat: VoiceChatBridge? = null

    /**
     * Exposed through authHelperForVoice so WebBridge can start sign-in and register the sign-in
     * callback.
     */
    private val authHelper: SignInManager = SignInManager()
    val authHelperForVoice: SignInManager get() = authHelper

    /**
     * When the picker reports its context-menu event, contextItemSelected is reset, so a later
     * close with nothing chosen counts as a cancel.
     */
    private val webHelper: PhotoPicker = PhotoPicker(this, this).apply {
        setContextMenuListener { _, _, _ -> contextItemSelected = false }
    }
    val webHelperForVoice: PhotoPicker get() = webHelper

    val webViewForVoice: DWebView? get() = webView

    /**
     * Sends permission results to the picker, which also asks for the permissions it needs.
     */
    override fun getPermissionHandler(): PhotoPicker = webHelper

    /**
     * After the age check, confirming loads the default page (null path) and declining calls
     * exitChat.
     */
    private fun registerChatListener() {
        AgeGate.checkAge(
            this,
            object : AgeGate.AgeGateCallback {
                override fun onConfirm() {
                    loadChatUrl(null)
                }

                override fun onDecline() {
                    exitChat()
                }
            },
        )
    }

    override fun onImageSelected(uri: Uri) {
        handleFileChosen(uri)
    }

    /**
     * A failed pick still calls handleFileChosen(null), so the WebView chooser gets an answer.
     */
    override fun onPickFailed() {
        handleFileChosen(null)
    }

    /**
     * Sign-in gets the result first; if it consumes it, the picker never sees it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (authHelper.onActivityResult(requestCode, resultCode, data)) return

        webHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Asks the page whether it handled Back; evaluateJavascript returns a JSON string. If the
     * interface is missing, the && chain ends in undefined, which arrives as "null" and exits. A
     * page that returns true gives "true" and the chat stays open.
     */
    override fun onBackPressed() {
        webView?.evaluateJavascript(
            "window.appInterface && window.appInterface.onBackPressed && " +
            "window.appInterface.onBackPressed()"
        ) { result ->
            AppLog.info(tagFor(), "window.onBackPressed() returned $result")
            if (result == null || result == "false" || result == "null") {
                exitChat()
            }
        }
    }

    /**
     * The flag is set before dispatch because onContextMenuClosed runs after a selection and must
     * not report it as a cancel.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        contextItemSelected = true
        if (super.onContextItemSelected(item)) return true
        return webHelper.onMenuItemSelected(item)
    }

    /**
     * Closing the menu with nothing chosen sends null, so a pending chooser is not left waiting.
     */
    override fun onContextMenuClosed(menu: Menu) {
        super.onContextMenuClosed(menu)
        if (!contextItemSelected) {
            handleFileChosen(null)
        }
    }

    override fun onCreate(state: Bundle?) {
        setAutoLoginEnabled(false)
        // Window features have to be requested before setContentView adds the content.
        delegate.requestWindowFeature(2)
        super.onCreate(state)
        setContentView(R.layout.mo_chat)

        webView = findViewById<DWebView>(R.id.webview).apply {
            setBackgroundColor(ThemeManager.getInstance().backgroundAttr)
            webViewClient = object : WebViewClient() {
                // Hides the loading panel when the page finishes loading.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    this@MoChatActivity.findViewById<View>(R.id.progress_panel).visibility = View.GONE
                }

                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    // On Android 6.0 and later, main frame errors are handled by the WebResourceRequest overload
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        showConnectionError()
                    }
                }

                @TargetApi(Build.VERSION_CODES.M)
                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse?) {
                    // Only a failed main page shows the error dialog; failing subresources get the
                    // default handling.
                    if (request.isForMainFrame) {
                        showConnectionError()
                    } else {
                        super.onReceivedHttpError(view, request, errorResponse)
                    }
                }

                // Returning true cancels the WebView's own navigation, and loadChatUrl loads the
                // page again instead.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    AppLog.info("shouldOverrideUrlLoading %s", request?.url.toString())

                    request?.let { req ->
                        if (req.isForMainFrame && "GET" == req.method) {
                            // Load url internally
                            val uri = req.url
                            val urlPrefix = uri.scheme + "://" + uri.host + (if (uri.port > 0) ":${uri.port}" else "")
                            if (urlPrefix == chatServerUrl()) {
                                // loadChatPageUrl always adds appOrigin, so a reloaded URL passes
                                // this check on its next navigation and does not loop.
                                if (null == uri.getQueryParameter("appOrigin")) {
                                    // Same-host links without appOrigin are reloaded with the app's parameters
                                    loadChatUrl(uri.path + if (uri.query != null) "?${uri.query}" else "")
                                    return true
                                }
                            }
                        }
                    }

                    // The WebView loads everything else itself: other hosts, non-GET requests,
                    // subframes and URLs that already carry appOrigin.
                    return false
                }

                @TargetApi(Build.VERSION_CODES.M)
                override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError?) {
                    if (request.isForMainFrame) {
                        showConnectionError()
                    } else {
                        super.onReceivedError(view, request, error)
                    }
                }
            }

            webChromeClient = object : WebChromeClient() {
                fun showFileChooserMenu(accepts: Array<String>?) {
                    val isVideo = accepts?.contains("video/*") ?: false
                    webHelperForVoice.showMenu("傳送" + if (isVideo) "影片" else "圖片", this@apply, accepts)
                }

                override fun onPermissionRequest(request: PermissionRequest) {
                    AppLog.verbose(tagFor(), "Webview request permission ${request.resources}")
                    // Only a request for audio capture alone is sent on to the runtime permission
                    // check; any other mix, such as audio with video, is denied.
                    if (request.resources.size == 1 && request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {

                        // Grants what the page asked for if the OS permission is given, and denies
                        // it otherwise.
                        PermissionRequester.requestRecordAudio(this@MoChatActivity, { request.grant(request.resources) }, { request.deny() })
                        return
                    }
                    request.deny()
                }

                override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Cancel a pending chooser before keeping the new callback
                    this@MoChatActivity.filePathCallback?.onReceiveValue(null)
                    this@MoChatActivity.filePathCallback = filePathCallback

                    showFileChooserMenu(fileChooserParams.acceptTypes)
                    // Returning true means the app owns the chooser, so filePathCallback has to be
                    // completed later through handleFileChosen.
                    return true
                }
            }

            val settings = this.settings
            settings.apply {
                setSupportZoom(false)
                domStorageEnabled = true
                javaScriptEnabled = true
                // Keeps the WebView's default user agent and adds an app token; a null default
                // becomes an empty string.
                userAgentString = (userAgentString ?: "") + " MoPTT/2026101300"
                // Compatibility mode lets the WebView allow some insecure subresources on secure
                // pages.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            AppLog.verbose(tagFor(), "UserAgent: ${settings.userAgentString}")

            // The page reaches WebBridge as window.androidJsBridge.
            addJavascriptInterface(WebBridge(), "androidJsBridge")
            // Let media play without a user gesture
            settings.mediaPlaybackRequiresUserGesture = false
        }

        boardName = intent.getStringExtra(BOARD_NAME_KEY)
        // The safe cast turns a missing extra or one of another type into null.
        notification = intent.getParcelableExtra<Parcelable>(NOTIFICATION_KEY) as? Destination
        notification?.let {
            AppLog.info("Create with notification object %s", "$it")
        }

        when (val current = notification) {
            is Destination.Channel -> {
                // Uses the "channel.<id>" tag and id 0 that showNotification uses, so opening a
                // channel clears its push notification.
                val tag = "channel.${current.channelId}"
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(tag,0)
            }
            else -> {}
        }

        // Drops a connection that an earlier exitChat kept alive while a call was connected; logs
        // only if one was released.
        VoiceChatBridge.releaseHeldBridge()?.let {
            AppLog.info("Release held voice chat connection")
        }

        // The bridge is bound to this WebView before the age check can load any page.
        voiceChat = VoiceChatBridge(webView!!, this)
        registerChatListener()
    }

    /**
     * Handles messages from the chat web UI via the androidJsBridge JavaScript interface.
     *
     * This bridge provides auth services, channel lifecycle callbacks, and navigation
     * for the chat UI loaded in a WebView.
     */
    inner class WebBridge {
        @JavascriptInterface
        fun postMessage(raw: String) {
            // JavascriptInterface methods run on a WebView background thread, so handling is
            // posted to the WebView's thread. Bad JSON, a missing method, or a WebView already
            // cleared means the message is logged or dropped.
            try {
                val obj = JsonParser.parseString(raw).asJsonObject
                val tag = obj.get("method").asString
                val webView = webViewForVoice ?: return
                webView.post { handleMessage(tag, obj) }
            } catch (exc: Exception) {
                AppLog.error("MoChat", exc.message, exc)
            }
        }

        /**
         * Dispatches parsed messages to their respective handlers based on method name.
         */
        private fun handleMessage(method: String?, obj: JsonObject) {
            try {
                when (method) {
                    /**
                     * Called when the web page requests user authentication.
                     *
                     * @param callback Path to navigate after authentication completes.
                     * @param prompt Optional sign-in prompt.
                     */
                    "signInRequest" -> {
                        // A missing callback throws; the catch in handleMessage logs it and the
                        // message is ignored. The prompt is optional and becomes null if absent.
                        val callback = obj.get("callback").asString
                        val prompt = try { obj.get("prompt").asString } catch (e: Exception) { null }
                        authHelperForVoice.startSignIn(this@MoChatActivity, prompt)
                        // When sign-in completes, the page is loaded at the callback path with the
                        // new user's token.
                        authHelperForVoice.setSignInCallback { auth ->
                            navigateToCallback(callback, auth)
                        }
                    }

                    /**
                     * Called when user auth state changes. auth is null if signed out.
                     */
                    "setAuth" -> {
                        // Auth changes are only logged; nothing is loaded.
                        if (obj.get("auth").isJsonNull) {
                            AppLog.info(this@MoChatActivity.tagFor(), "setAuth null")
                        }
                        else {
                            val auth = obj.get("auth").asJsonObject
                            AppLog.info(this@MoChatActivity.tagFor(), "setAuth ${auth.toString().replace("\n", " ")}")
                        }
                    }

                    /**
                     * Debug logging from the web page.
                     */
                    "log" -> {
                        AppLog.verbose(this@MoChatActivity.tagFor(), "[Web] " + obj.get("log").asString)
                    }

                    /**
                     * Called when the web page asks to close the chat.
                     */
                    "exit" -> {
                        exitChat()
                    }

                    /**
                     * Called when a user enters a chat.
                     */
                    "onChannelEntered" -> {
                        // A channel that fails to parse, or has no boardName, is ignored. Entering
                        // a channel resets the board state and registers push for it.
                        val channelObj = obj.get("channel").asJsonObject
                        parseChannel(channelObj)?.let { channel ->
                            channel.boardName?.let { boardName ->
                                AppLog.debug("Subscribe channel $boardName new activities")
                                MoChatChannelStates.Companion.resetBoard(boardName)
                                MoChatChannelStates.Companion.registerPush(
                                    App.getInstance().applicationContext,
                                    boardName,
                                )
                            }
                        }
                    }

                    /**
                     * Called when a user leaves a chat.
                     */
                    "onChannelExited" -> {
                        // Leaving a channel only resets the board state; push registration stays
                        // as it was.
                        val channelObj = obj.get("channel").asJsonObject
                        parseChannel(channelObj)?.let { channel ->
                            channel.boardName?.let { boardName ->
                                AppLog.debug("Set channel $boardName checked")
                                MoChatChannelStates.Companion.resetBoard(boardName)
                            }
                        }
                    }

                    /**
                     * Called when the chat requests to open an external URL.
                     *
                     * @param url The URL to open externally.
                     */
                    "openUrl" -> {
                        val url = obj.get("url").asString
                        try {
                            // startActivity throws when no app can open the URL; the error is
                            // logged and the chat stays open.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: Exception) {
                            AppLog.error(this@MoChatActivity.tagFor(), e.message, e)
                        }
                    }

                    else -> Assertions.failSoft("unhandled web message $method")
                }
            } catch (e: Exception) {
                AppLog.error("MoChat", e.message, e)
            }
        }

        /**
         * Extracts channel info from the onChannelEntered/onChannelExited JSON object.
         */
        private fun parseChannel(obj: JsonObject): MoChatChannel? {
            try {
                // Missing id or name, or a missing tags key (which makes tags null), throws and
                // gives null. A tags value that is present but not an array becomes null tags.
                return MoChatChannel(
                    obj.get("id").asString,
                    obj.get("name").asString,
                    obj.get("tags").let { tags ->
                        if (tags.isJsonArray) tags.asJsonArray.map { it.asString }.toTypedArray()
                        else null
                    },
                )
            } catch (e: Exception) {
                AppLog.error(e, "Parser mochat channel json")
            }
            return null
        }

        /**
         * Navigates the WebView to the specified callback path with a fresh auth token.
         */
        private fun navigateToCallback(callback: String?, auth: FirebaseUser) {
            AppLog.info(this@MoChatActivity.tagFor(), "Navigate to callback ${callback ?: "null"}")
            loadPageWithAuth(callback, auth)
        }
    }

    /**
     * Loads the chat page for [path] with a fresh ID token of [auth].
     * Nothing is loaded if the token result has no token.
     *
     * @param path Path to load from the chat server.
     * @param auth Signed-in user whose token and uid are attached as query parameters.
     */
    private fun loadPageWithAuth(path: String?, auth: FirebaseUser) {
        // A token result without a token loads nothing, and with no failure listener a failed
        // request also loads nothing.
        auth.getIdToken(false).addOnSuccessListener { tokenRes ->
            if (tokenRes.token != null) {
                loadChatPageUrl(path, tokenRes.token, auth.uid)
            }
        }
    }

    /**
     * filePathCallback takes priority, and the return keeps uriCallback untouched. A null uri
     * becomes a null array, which tells the WebView the pick was cancelled.
     */
    private fun handleFileChosen(uri: Uri?) {
        filePathCallback?.let {
            it.onReceiveValue(if (uri != null) arrayOf(uri) else null)
            filePathCallback = null
            return
        }

        uriCallback?.let {
            it.onReceiveValue(uri)
            uriCallback = null
        }
    }

    fun chatServerUrl(): String {
        return ServerList.getInstance().moChatServer
    }

    private fun isChatServerUri(uri: Uri): Boolean {
        val urlPrefix = uri.scheme + "://" + uri.host + (if (uri.port > 0) ":${uri.port}" else "")
        return urlPrefix == chatServerUrl()
    }

    /**
     * A null idToken from fetchIdToken leads to an anonymous load.
     */
    private fun loadChatUrl(path: String?) {
        authHelper.fetchIdToken { idToken, user ->
            loadChatPageUrl(path, idToken, user?.uid)
        }
    }

    /**
     * Builds and loads the final chat URL including auth parameters and navigates the WebView.
     * appOrigin is "default" while sign-in is in progress, otherwise "moptt".
     *
     * @param path Chat server path (e.g. "/chat/tag:ptt:Kami") or full URL, or null for default.
     * @param token Firebase auth token, or null for anonymous.
     * @param uid Firebase user ID, sent together with the token.
     */
    private fun loadChatPageUrl(path: String?, token: String?, uid: String?) {
        val url = chatServerUrl()
        // Priority is explicit path, then channel, path or home notification, then board. For
        // example, with no path, no notification and board "Kami", the URL becomes server +
        // "/chat/tag:ptt:Kami". A path starting with "http" is used as it is.
        val chatUrl = when {
            path != null -> when {
                !path.startsWith("http") -> url + path
                else -> path
            }
            notification is Destination.Channel ->
                "$url/chat/${(notification as Destination.Channel).channelId}"
            notification is Destination.Path ->
                url + (notification as Destination.Path).path
            notification != null -> "$url/channels"
            else -> url + (boardName?.let { "/chat/tag:ptt:$it" } ?: "/channels")
        }

        val target = Uri.parse(chatUrl)
        // Keeps the token and uid from being added to a URL on any other host.
        if (!isChatServerUri(target)) {
            AppLog.info("Skip loading chat url outside chat server %s", chatUrl)
            return
        }

        val builder = target.buildUpon().apply {
            val origin = when {
                // While sign-in is running, appOrigin is "default"; otherwise it is "moptt".
                authHelper.isInProgress -> "default"
                else -> "moptt"
            }

            appendQueryParameter("appOrigin", origin)
            if (token != null) {
                appendQueryParameter("token", token)
                appendQueryParameter("uid", uid)
            } else {
                // Sends "anonymous=" with an empty value when there is no token.
                appendQueryParameter("anonymous", "")
            }
        }

        // Loading waits for the push token task; if it fails, the page loads without pnsHandle.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
            if (t.isSuccessful) {
                builder.appendQueryParameter("pnsHandle", t.result as String?)
            }

            val headers = HashMap<String, String>()
            // Fixed request headers tell the server the app's version and platform.
            headers["Referer"] = "https://app-site.example"
            headers["X-MoPtt-App-Version"] = "2026101300"
            headers["X-MoPtt-App-Platform"] = "Android"

            val url = builder.build().toString()

            webView!!.apply {
                // Stops any page still loading before loading the new URL.
                stopLoading()
                loadUrl(url, headers)
            }
        }
    }

    fun exitChat() {
        try {
            // With voice connected, the WebView is kept alive (not destroyed) for the held
            // connection, which the next onCreate releases. Otherwise the bridge and WebView are
            // torn down.
            if (voiceChat?.isConnected == true) {
                AppLog.info("Should keep voice chat connection")
                voiceChat?.holdConnection()
            } else {
                voiceChat?.destroy()

                webView!!.apply {
                    stopLoading()
                    // Loads a blank page before destroy.
                    loadData("", "text/html", "utf-8")
                    destroy()
                }
            }

            // Both branches remove the WebView from the layout and finish. Exceptions are
            // swallowed, so a second exitChat does nothing visible.
            voiceChat = null
            (webView!!.parent as ViewGroup).removeView(webView)

            finish()
        } catch (_: Exception) { }
    }

    /**
     * Hides the WebView and displays an error dialog indicating the chat room is temporarily
     * unavailable; dismissing it closes the activity.
     */
    private fun showConnectionError() {
        // Hides the page behind the dialog; dismissing the dialog finishes the activity.
        webView!!.visibility = View.INVISIBLE
        DialogHelper.showMessageWithListener(
            this,
            "聊天室暫時無法使用，可能是您的網路環境問題或是伺服器發生了問題，請稍後再重試一次",
            "唉呀！",
            1,
        ) { _, _ ->
            finish()
        }
    }

    companion object {
        /**
         * Opens the MoChat activity from a push notification payload.
         *
         * Parses the bundle for a MoChat origin before creating the intent.
         */
        @JvmStatic
        fun openFromBundle(bundle: Bundle, activity: Activity) {
            // Bundles that are not chat bundles give null, and nothing is launched.
            val range = parseNotification(bundle)
            range?.let {
                startActivityWithNotification(activity, it)
            }
        }

        /**
         * Shows a notification for a MoChat push message. Skips if the last activity
         * was the chat activity.
         */
        fun showNotification(msg: RemoteMessage, context: Context) {
            // No notification is shown when the chat activity was the last activity.
            if (MoPttActivity.lastActivityClass != MoChatActivity::class.java) {
                // The message data map becomes bundle pairs so it can use the same parser as
                // launch bundles.
                val range = parseNotification(bundleOf(
                    *msg.data.toList().toTypedArray()
                ))
                range?.let { notification ->
                    AppLog.info("Got a mochat notification $notification")

                    val content = msg.notification
                    val title = content?.title ?: msg.data["title"]
                    val text = content?.body ?: msg.data["body"]

                    // The home destination has no tag, so home notifications share tag null and id
                    // 0 and replace one another.
                    when (notification) {
                        is Destination.Channel -> "channel.${notification.channelId}"
                        is Destination.Path -> "path.${notification.path}"
                        else -> null
                    }.let { tag ->
                        if (title == null || text == null) return

                        val prefs = App.getInstance().settings
                        if (!prefs.isTopicEnabled(NotificationTopic.MoChat)) return

                        val builder = NotificationCompat.Builder(context,
                            context.getString(R.string.notification_channel_mochat))
                            .setSmallIcon(R.drawable.ic_chat_white)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setVibrate(longArrayOf(0, 100))
                            .setAutoCancel(true)
                            .setGroup("mochat")

                        // Construct launch intent
                        val intent = createIntent(App.getInstance().applicationContext, notification).apply {
                            // The tag is added as a category, so intents for different channels
                            // are not equal under filterEquals. PendingIntents with the same
                            // request code 0 then stay separate, while FLAG_UPDATE_CURRENT updates
                            // the extras for the same tag.
                            action = Intent.ACTION_MAIN
                            addCategory(Intent.CATEGORY_LAUNCHER)
                            tag?.let {
                                addCategory(it)
                            }
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }

                        // Attach launch intent to notification
                        val pendingIntent = PendingIntent.getActivity(
                            App.getInstance().applicationContext,
                            0,
                            intent,
                            BitFlags.withFlag(PendingIntent.FLAG_UPDATE_CURRENT)
                        )
                        builder.setContentIntent(pendingIntent)

                        // Display notification
                        (context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(tag, 0, builder.build())
                    }
                }
            }
        }

        /**
         * Launches the MoChat activity.
         *
         * @param from Activity to launch from.
         */
        @JvmStatic
        fun launch(from: Activity) {
            launchChatWithBoard(from)
        }

        /**
         * Launches the MoChat activity targeting a specific board.
         *
         * @param from Activity to launch from.
         * @param boardName Board name to open, or null for default.
         */
        @JvmStatic
        fun launchChatWithBoard(from: Activity, boardName: String? = null) {
            // The board extra is added only when a board name is given; otherwise the default
            // channel list loads.
            val intent = Intent(from, MoChatActivity::class.java).also {
                boardName?.let { v -> it.putExtra(BOARD_NAME_KEY, v) }
            }
            from.startActivity(intent)
        }

        /**
         * @return true if the bundle identifies a MoChat message.
         */
        @JvmStatic
        fun isMoChatBundle(bundle: Bundle): Boolean {
            // Either marker key is enough for a bundle to count as a chat message.
            return bundle.getString("origin") == "mochat" ||
                    bundle.getString("eventName") == "mochat-message"
        }

        /**
         * @return true if the message data map identifies a MoChat message.
         */
        fun isMoChatMessage(data: Map<String, String>): Boolean {
            return isMoChatBundle(bundleOf(
                *data.toList().toTypedArray()
            ))
        }

        /**
         * Checks channelId first, then path, and falls back to the home destination for a chat
         * bundle with neither.
         */
        private fun parseNotification(bundle: Bundle): Destination? {
            return if (isMoChatBundle(bundle)) {
                bundle.getString("channelId")?.let {
                    Destination.Channel(it)
                } ?: bundle.getString("path")?.let {
                    Destination.Path(it)
                } ?: Destination.HomeDestination()
            } else null
        }

        private fun startActivityWithNotification(activity: Activity, notification: Destination) {
            activity.startActivity(createIntent(activity, notification))
        }

        /**
         * The Destination goes into the intent under NOTIFICATION_KEY, and onCreate reads it back.
         */
        private fun createIntent(context: Context, notification: Destination) = Intent(context, MoChatActivity::class.java).also {
            it.putExtra(NOTIFICATION_KEY, notification)
        }
    }
}

/**
 * Extra keys shared by the launch helpers and onCreate.
 */
private const val BOARD_NAME_KEY = "board"
private const val NOTIFICATION_KEY = "notification"
