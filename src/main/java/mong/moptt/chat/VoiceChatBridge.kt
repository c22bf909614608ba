/*
 * Connects a DSBridge web page to an Agora voice client, in both directions. Calls from the page
 * come in through VoiceChatJsApi, registered as "voice_chat". Each endpoint looks up the current
 * client and engine, runs the Agora call (some inside a MainScope coroutine) and answers through
 * its CompletionHandler. Success gives an empty completion; failure gives a JSON error object.
 * Engine callbacks arrive through the VoiceEventHandler overrides, where numeric uids become
 * account ids and are pushed to the page by sendEvent. init must run before any endpoint that
 * needs a client. holdConnection and releaseHeldBridge let a connected bridge outlive its page.
 */
package mong.moptt.chat

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import support.PermissionRequester
import support.TaggedLogTree
import timber.log.Timber
import wendu.dsbridge.CompletionHandler
import wendu.dsbridge.DWebView

/**
 * The event-handler overrides feed events to the page, the inner JS API takes calls from it, and
 * the companion turns errors into JSON replies and releases a held bridge.
 */
class VoiceChatBridge(val webView: DWebView, activity: Activity) : VoiceEventHandler() {
    /**
     * The JavaScript namespace the page calls into; destroy removes the same name when the client
     * is not connected.
     */
    private val bridgeName = "voice_chat"
    private val bridgeView = webView
    private val scope = MainScope()
    /**
     * The hashCode suffix tells apart the log lines of several bridge instances alive at once.
     */
    private val logger = TaggedLogTree(VoiceChatBridge::class.java.simpleName + "@" + this.hashCode())

    /**
     * The activity is needed only by startSpeaking to ask for the record-audio permission; destroy
     * and holdConnection set it to null, after which startSpeaking fails.
     */
    private var activity: Activity? = activity
    /**
     * This is set only by the JS init call and cleared by destroy; while it is null, every
     * endpoint that goes through withClient fails with sdkNotInited.
     */
    private var client: AgoraVoiceClient? = null

    init {
        logger.info("Create")
        // setWebContentsDebuggingEnabled is static, so this switches off remote debugging for
        // every WebView in the process, not just this one.
        DWebView.setWebContentsDebuggingEnabled(false)
        webView.addJavascriptObject(VoiceChatJsApi(this), bridgeName)
    }

    /**
     * The garbage collector runs this, so a bridge that is never destroyed explicitly still goes
     * through destroy once it becomes unreachable.
     */
    protected fun finalize() {
        logger.debug("Deinit")
        destroy()
    }

    override fun onAudioVolumeIndication(
        infos: Array<out IRtcEngineEventHandler.AudioVolumeInfo>?,
        totalVolume: Int
    ) {
        // mapNotNull drops every speaker whose uid cannot be resolved to an account, so the page
        // only ever sees account ids.
        val speakers = infos?.mapNotNull {
            // Entries with uid 0 take the client's own uid; every other uid goes through the
            // account lookup.
            val speakingAccountId = if (it.uid == 0) {
                // local user
                client?.uid
            } else {
                client?.getAccountByUid(it.uid)
            }
            speakingAccountId?.let { id ->
                mapOf("uid" to id, "volume" to it.volume, "vad" to it.vad)
            }
        }
        // For example, three infos with one unresolvable uid send a speakers list of two. If none
        // resolve, no event fires at all.
        if (!speakers.isNullOrEmpty()) {
            sendEvent("volume-indicator", mapOf("speakers" to speakers))
        }
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        sendEvent("connection-state-change", mapOf("state" to state, "reason" to reason))
    }

    override fun onConnectionChanged(micOn: Boolean) {
        sendEvent("mic-on-changed", mapOf("on" to micOn))
    }

    override fun onError(error: Int) {
        sendEvent("error-occurred", mapOf("error" to error))
    }

    override fun onRequestToken() {
        // Neither token event carries data; the page is expected to answer by calling renewToken
        // with a new token.
        sendEvent("token-privilege-did-expire", null)
    }

    override fun onTokenPrivilegeWillExpire(token: String?) {
        sendEvent("token-privilege-will-expire", null)
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        // The account lookup runs in a flow. If it finds nothing it throws, and retry repeats it
        // up to three more times with 500 ms between tries, about 1.5 s at most. After that, catch
        // only logs the error and no event is sent for this user.
        scope.launch {
            flow {
                val account = client?.getAccountByUid(uid) ?: throw Exception("uid not found")
                emit(account)
            }.retry(3) {
                delay(500)
                true
            }.catch {
                logger.error("Unable to get joined user uid after retries. $it")
                // swallow the error
            }.collect {
                logger.info("User joined $it. elapsed:$elapsed")
                sendEvent("user-joined", mapOf("uid" to it))
                // The != true check counts a null client as not muted, so user-published is still
                // sent in that case.
                if (client?.isUserMuted(it) != true) {
                    sendEvent("user-published", mapOf("uid" to it, "type" to "audio"))
                }
            }
        }
    }

    override fun onUserMuteAudio(uid: Int, muted: Boolean) {
        // An unresolvable uid makes this callback do nothing, so the page gets no publish or
        // unpublish event for that user.
        val account = client?.getAccountByUid(uid) ?: return
        logger.info("Remote user $account muted:$muted")
        sendEvent(
            if (muted) "user-unpublished" else "user-published",
            mapOf("uid" to account, "type" to "audio")
        )
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        val account = client?.getAccountByUid(uid) ?: return
        sendEvent("user-left", mapOf("uid" to account))
    }

    /**
     * While the engine is connected, the client and the JS object are left in place. The client
     * reference is still dropped, though, so any JS endpoint called later on this bridge fails
     * with sdkNotInited.
     */
    fun destroy() {
        logger.debug("Destroy")
        if (isConnected) {
            logger.warn("Destroy js bridge but keep voice client connection alive")
        } else {
            client?.destroy()
            bridgeView.removeJavascriptObject(bridgeName)
        }
        activity = null
        client = null
    }

    val isConnected: Boolean
        get() {
            // This is false when there is no client or no engine, which lets destroy take its
            // teardown branch.
            val engine = client?.engine ?: return false
            return engine.connectionState == Constants.CONNECTION_STATE_CONNECTED
        }

    /**
     * The static JsBridgeHolder keeps a strong reference to this bridge, so finalize cannot run
     * while it is held. Dropping the activity means startSpeaking will reject until another bridge
     * takes over.
     */
    fun holdConnection() {
        logger.info("Hold connection")
        JsBridgeHolder.instance = JsBridgeHolder(this)
        activity = null
    }

    /**
     * Turns an Agora return code into a reply. A null code gives {"error":"unknown"} and a code of
     * 0 or more gives an empty completion. A negative code is logged and sent back, so -2 becomes
     * {"error":-2}. With a null callback nothing is done.
     */
    private fun replyResult(tag: String, code: Int?, callback: CompletionHandler<Any>?) {
        if (callback == null) return
        if (code == null) {
            val json = JSONObject()
            json.put("error", "unknown")
            callback.complete(json)
            return
        }
        if (code >= 0) {
            callback.complete()
        } else if (code < 0) {
            logger.error("$tag return error code:$code")
            val json = JSONObject()
            json.put("error", code)
            callback.complete(json)
        }
    }

    private fun sendEvent(event: String, data: Any?) {
        // volume-indicator is left out of the log because it fires on every indication interval.
        if (event != "volume-indicator") {
            logger.log(
                if (event == "volume-indicator") {
                    Log.DEBUG
                } else {
                    Log.INFO
                }, "Fire event [$event] data:${data ?: "null"}"
            )
        }
        val json = JSONObject()
        json.put("event", event)
        // A Map is wrapped as a nested JSONObject. Other values go in as they are, and org.json
        // drops a key whose value is null, so events with null data carry only "event".
        if (data is Map<*, *>) {
            json.put("data", JSONObject(data))
        } else {
            json.put("data", data)
        }

        // Every event goes out through the single page handler "voice client event", with one JSON
        // argument.
        bridgeView.callHandler("voice client event", arrayOf(json))
    }

    private class VoiceChatJsApi(private val bridge: VoiceChatBridge) {
        /**
         * This catches only synchronous exceptions. Failures inside coroutines started by
         * launchCoroutine reach handleError through that coroutine's exception handler instead.
         */
        private fun runGuarded(callback: CompletionHandler<Any>?, fn: () -> Unit) {
            try {
                fn()
            } catch (e: Exception) {
                handleError(e) { callback?.complete(it) }
            }
        }

        /**
         * Maps a failure to a reply. General bridge errors become {"exception": name}, while Agora
         * error and status codes become {"agoraError": code}. A JSONException, such as a missing
         * key, becomes InvalidArgs, and anything else becomes Unexpected.
         */
        private fun handleError(e: Throwable, callback: ((JSONObject) -> Unit)?) {
            when (e) {
                is VoiceClientJsBridgeGeneralError -> {
                    bridge.logger.error("Error occurred in message handler " + e.code)
                    ErrorResponder.replyGeneralError(e.code, callback)
                }
                is AgoraErrorEvent -> {
                    bridge.logger.error("Agora error occurred in message handler " + e.agoraErrorCode)
                    ErrorResponder.replyAgoraError(e.agoraErrorCode, callback)
                }
                is AgoraStatusEvent -> {
                    bridge.logger.error("Agora error occurred in message handler " + e.agoraStatusCode)
                    ErrorResponder.replyAgoraError(e.agoraStatusCode, callback)
                }
                is JSONException -> ErrorResponder.replyGeneralError(
                    VoiceClientJsBridgeGeneralError.ErrorCode.InvalidArgs, callback
                )
                else -> {
                    bridge.logger.error("Unexpected error occurred in message handler $e")
                    ErrorResponder.replyGeneralError(
                        VoiceClientJsBridgeGeneralError.ErrorCode.Unexpected, callback
                    )
                }
            }
        }

        /**
         * Both the client and its engine must exist; a missing client or a null engine fails with
         * the same sdkNotInited error.
         */
        private fun withClient(callback: CompletionHandler<Any>?, fn: (client: VoiceClientEnginePair) -> Unit) {
            runGuarded(callback) {
                val client =
                    bridge.client ?: throw VoiceClientJsBridgeGeneralError.sdkNotInited
                val engine = client.engine ?: throw VoiceClientJsBridgeGeneralError.sdkNotInited
                fn(VoiceClientEnginePair(client, engine))
            }
        }

        private fun withJsonArgs(
            msg: Any,
            callback: CompletionHandler<Any>,
            fn: (client: VoiceClientEnginePair, args: JSONObject, callback: CompletionHandler<Any>) -> Unit
        ) {
            withClient(callback) { pair ->
                val args = msg as? JSONObject ?: throw Exception("Js call argument is not a json object")
                fn(pair, args, callback)
            }
        }

        private fun launchCoroutine(
            callback: CompletionHandler<Any>,
            block: suspend CoroutineScope.() -> Unit
        ): Job {
            // The callback is captured here, so an error thrown after a suspension is still
            // answered to the page that made the call.
            val eh = CoroutineExceptionHandler { _, exception ->
                handleError(exception) { callback.complete(it) }
            }
            return bridge.scope.launch(eh, CoroutineStart.DEFAULT, block)
        }

        // js endpoints

        @JavascriptInterface
        fun init(data: Any, callback: CompletionHandler<Any>) {
            runGuarded(callback) {
                if (data is JSONObject) {
                    // A missing key makes getString throw JSONException, which runGuarded reports
                    // as InvalidArgs before any client is created.
                    val agoraAppId = data.getString("appId")
                    val uid = data.getString("uid")
                    val channelId = data.getString("channelId")
                    bridge.logger.info("Init agora client")
                    // The bridge is passed as the event handler, so engine callbacks come back to
                    // the overrides above.
                    bridge.client = AgoraVoiceClient.getOrCreateClient(
                        agoraAppId, uid, channelId, bridge
                    )
                    callback.complete()
                } else {
                    throw Exception("Js call argument is not a json object")
                }
            }
        }

        @JavascriptInterface
        fun join(msg: Any, _callback: CompletionHandler<Any>) {
            withJsonArgs(msg, _callback) { pair, args, cb ->
                val client = pair.client
                val token = args.getString("token")
                // channelId is only logged; joinChannel gets just the token and uses the channel
                // the client was created with.
                val channelId = args.getString("channelId")
                bridge.logger.info("Join channel $channelId")
                // The reply is sent only after the suspending join returns; if it throws, the
                // coroutine handler answers instead.
                launchCoroutine(cb) {
                    client.joinChannel(token)
                    cb.complete()
                }
            }
        }

        @JavascriptInterface
        fun leave(msg: Any, callback: CompletionHandler<Any>) {
            // This endpoint skips withClient, so with no client leaveChannel is never called and
            // the call still completes successfully.
            runGuarded(callback) {
                bridge.logger.info("Leaving channel...")
                launchCoroutine(callback) {
                    try {
                        bridge.client?.leaveChannel()
                        bridge.logger.info("Left channel")
                        callback.complete()
                    } catch (e: Exception) {
                        // Both "not initialized" cases count as an already finished leave; any
                        // other exception is rethrown to launchCoroutine's handler.
                        if (e is AgoraStatusEvent && e.agoraStatusCode == -7 /** "Not initialized" */
                            || e == VoiceClientJsBridgeGeneralError.sdkNotInited
                        ) {
                            bridge.logger.info("Sdk not initialized, it's unnecessary to leave channel")
                            callback.complete()
                        } else {
                            throw e
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        fun destroy(msg: Any, callback: CompletionHandler<Any>) {
            withClient(callback) { pair ->
                bridge.logger.info("Destroy")
                // Only the client is destroyed; bridge.client still points at it, so later calls
                // reach a destroyed client instead of failing with sdkNotInited.
                pair.client.destroy()
                callback.complete()
            }
        }

        @JavascriptInterface
        fun enableVolumeIndicator(msg: Any, callback: CompletionHandler<Any>) {
            withClient(callback) { pair ->
                val engine = pair.engine
                // These values give a report every 200 ms with smoothing 3 and voice activity
                // detection, which drives onAudioVolumeIndication and the volume-indicator events.
                val interval = 200
                val smooth = 3
                val reportVad = true
                bridge.logger.info("enableVolumeIndicator")
                bridge.replyResult(
                    "enableVolumeIndicator",
                    engine.enableAudioVolumeIndication(interval, smooth, reportVad),
                    callback
                )
            }
        }

        @JavascriptInterface
        fun connectionState(msg: Any, callback: CompletionHandler<Any>) {
            withClient(callback) { pair ->
                val json = JSONObject()
                json.put("state", pair.engine.connectionState)
                callback.complete(json)
            }
        }

        @JavascriptInterface
        fun log(msg: Any, callback: CompletionHandler<Any>) {
            runGuarded(callback) {
                val args =
                    (msg as? JSONObject) ?: throw VoiceClientJsBridgeGeneralError.invalidArgs
                val str: String? = args.getString("msg")
                bridge.logger.debug("[WebLog] ${str ?: "null"}")
                callback.complete()
            }
        }

        @JavascriptInterface
        fun setClientRole(msg: Any, _callback: CompletionHandler<Any>) {
            withJsonArgs(msg, _callback) { pair, args, cb ->
                val client = pair.client
                val role = args.getString("role")
                bridge.logger.info("Set client role: $role")
                launchCoroutine(cb) {
                    // Only the exact string "host" makes the user a broadcaster; any other value,
                    // such as "guest", falls back to audience.
                    val agoraRole = if (role == "host") {
                        Constants.CLIENT_ROLE_BROADCASTER
                    } else {
                        Constants.CLIENT_ROLE_AUDIENCE
                    }
                    client.setClientRole(agoraRole)
                    cb.complete()
                }
            }
        }

        @JavascriptInterface
        fun setRemoteUserMuted(msg: Any, _callback: CompletionHandler<Any>) {
            withJsonArgs(msg, _callback) { pair, args, cb ->
                val client = pair.client
                val engine = pair.engine
                val uid = args.getString("uid")
                val muted = args.getBoolean("muted")
                bridge.logger.info("setRemoteUserMuted $uid muted:$muted")
                // The account string from the page is turned back into an engine uid; an unknown
                // account is rejected as invalidArgs before the engine is called.
                val agoraUid = client.getUidByAccount(uid) ?: throw VoiceClientJsBridgeGeneralError.invalidArgs
                bridge.replyResult(
                    "setRemoteUserMuted",
                    engine.muteRemoteAudioStream(agoraUid.toInt(), muted),
                    cb
                )
            }
        }

        @JavascriptInterface
        fun setLocalVolume(msg: Any, _callback: CompletionHandler<Any>) {
            withJsonArgs(msg, _callback) { pair, args, cb ->
                val engine = pair.engine
                val volume = args.getInt("volume")
                bridge.logger.info("setLocalVolume $volume")
                // The volume is passed to the engine unchanged; any range checking is left to the
                // engine's return code.
                bridge.replyResult("setLocalVolume", engine.adjustRecordingSignalVolume(volume), cb)
            }
        }

        @JavascriptInterface
        fun renewToken(msg: Any, _callback: CompletionHandler<Any>) {
            withJsonArgs(msg, _callback) { pair, args, cb ->
                val engine = pair.engine
                val token = args.getString("token")
                bridge.logger.info("Renew token...")
                val result = engine.renewToken(token)
                // Only 0 is logged as success, but replyResult answers success for any
                // non-negative result.
                if (result == 0) {
                    bridge.logger.info("Token renewed")
                }
                bridge.replyResult("renewToken", result, cb)
            }
        }

        @JavascriptInterface
        fun isMicOn(msg: Any, callback: CompletionHandler<Any>) {
            withClient(callback) { pair ->
                val client = pair.client
                callback.complete(JSONObject().also {
                    it.put("on", client.isAudioPublishing)
                })
            }
        }

        @JavascriptInterface
        fun startSpeaking(msg: Any, callback: CompletionHandler<Any>) {
            withClient(callback) { pair ->
                val client = pair.client
                bridge.logger.info("Start speaking")

                // A null activity throws a plain Exception, which the page receives as Unexpected.
                if (bridge.activity == null) throw Exception("No activity to request audio permission")
                bridge.activity?.let { activity ->
                    PermissionRequester.requestRecordAudio(activity, {
                        bridge.replyResult("startSpeaking", client.unmuteLocalAudio(), callback)
                    }, {
                        handleError(VoiceClientJsBridgeGeneralError.permissionDenied) { callback.complete(it) }
                    })
                }
            }
        }

        @JavascriptInterface
        fun stopSpeaking(msg: Any, callback: CompletionHandler<Any>) {
            withClient(callback) { pair ->
                val client = pair.client
                bridge.logger.info("Stop speaking")
                bridge.replyResult("stopSpeaking", client.muteLocalAudio(), callback)
            }
        }
    }

    /**
     * The two reply helpers are private and reached only from VoiceChatJsApi through handleError;
     * releaseHeldBridge is the public entry point.
     */
    companion object ErrorResponder {
        private fun replyGeneralError(
            code: VoiceClientJsBridgeGeneralError.ErrorCode,
            callback: ((JSONObject) -> Unit)?
        ) {
            callback?.let {
                val json = JSONObject()
                json.put("exception", code.name)
                it(json)
            }
        }

        private fun replyAgoraError(code: Int, callback: ((JSONObject) -> Unit)?) {
            callback?.let {
                val json = JSONObject()
                json.put("agoraError", code)
                it(json)
            }
        }

        /**
         * The held webView is blanked and destroyed. The bridge's client is cleared first, so
         * isConnected reports false and destroy takes its teardown branch. That branch removes the
         * JS object, but with a null client it does not destroy the voice client. The holder is
         * returned, or null if nothing was held.
         */
        fun releaseHeldBridge(): JsBridgeHolder? {
            val holder = JsBridgeHolder.instance
            if (holder != null) {
                Timber.e("Release held voice chat js bridge")
                JsBridgeHolder.instance = null
                holder.webView.loadData("", "text/html", "utf-8")
                holder.webView.destroy()
                holder.jsBridge.client = null
                holder.jsBridge.destroy()
            }
            return holder
        }
    }
}
