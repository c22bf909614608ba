/*
 * Wraps the Agora RTC engine as one shared voice client for one app ID, user account and channel,
 * and turns the engine's callbacks into suspend calls and delegate events. The companion reuses
 * the current client when all three values match, and otherwise destroys it before building a new
 * one. joinChannel, leaveChannel and setClientRole each store a continuation that a matching
 * engine callback resumes; onError also fails a pending join. Mute state of remote users and the
 * local publishing flag are tracked from callbacks, and changes to the publishing flag are sent to
 * the delegate.
 */
package mong.moptt.chat

import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.ClientRoleOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.UserInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import app.ansi.AppLog
import mong.moptt.App
import support.TaggedLogTree

/**
 * The client registers itself as the engine's event handler, so every override below runs on
 * callbacks from the engine rather than on calls from app code.
 */
class AgoraVoiceClient private constructor(
    val appId: String,
    val uid: String,
    val channelId: String,
) : IRtcEngineEventHandler() {
        companion object {
        /**
         * Holds the current client between calls; destroy() sets it back to null, so the next
         * getOrCreateClient builds a fresh engine.
         */
        var instance: AgoraVoiceClient? = null
            private set

        /// 建立與管理 Agora Client
        @Synchronized
        fun getOrCreateClient(
            appId: String,
            uid: String,
            channelId: String,
            delegate: VoiceEventHandler
        ): AgoraVoiceClient {
            // Reuse needs an exact match on all three identifiers. For example, the same app ID
            // and uid with a different channelId destroys the old client and falls through to
            // create a new one. A match only swaps in the new delegate.
            instance?.let {
                if (it.appId != appId || it.uid != uid || it.channelId != channelId) {
                    AppLog.e("[AgoraVoiceClient] Destroy a existing agora voice client")
                    it.destroy()
                } else {
                    AppLog.e("[AgoraVoiceClient] Get a existing agora voice client")
                    it.delegate = delegate
                    return it
                }
            }

            AppLog.e("[AgoraVoiceClient] Create a new agora voice client")
            val client = AgoraVoiceClient(appId, uid, channelId)
            client.createEngine()
            client.delegate = delegate
            instance = client
            return instance!!
        }
    }

    /**
     * Stays null until createEngine runs and again after destroy; requireEngine turns a null here
     * into sdkNotInited.
     */
    var engine: RtcEngine? = null
        private set

    private var delegate: VoiceEventHandler? = null
    /**
     * Each continuation is set just before the engine call and consumed by its callback; non-null
     * means an operation is waiting.
     */
    private var joinContinuation: Continuation<Unit>? = null
    private var leaveContinuation: Continuation<Unit>? = null
    private var roleContinuation: Continuation<Unit>? = null
    var isAudioPublishing: Boolean = false
        private set
    private var localAudioDisabled = false
    private var audioPublishRequested = false
    /**
     * Keyed by user account string, not numeric uid, so entries depend on getAccountByUid
     * resolving the uid at callback time.
     */
    private val mutedUids = mutableSetOf<String>()
    /**
     * Updated from onClientRoleChanged, and compared in setClientRole to decide whether a callback
     * must be awaited.
     */
    private var clientRole: Int = Constants.CLIENT_ROLE_AUDIENCE
    private val logger = TaggedLogTree(this::class.java.simpleName + "@${this.hashCode()}")
    /**
     * The delegate is cleared first, so the setAudioPublishing(false) below changes the flag
     * without notifying anyone.
     */
    fun destroy() {
        logger.debug("Destroy agora client")
        this.delegate = null
        this.engine?.removeHandler(this)
        this.engine = null
        // Engine teardown goes through the static SDK call after this handler has been detached.
        RtcEngine.destroy()
        instance = null
        setAudioPublishing(false)
        clientRole = Constants.CLIENT_ROLE_AUDIENCE
    }

    private fun requireEngine(): RtcEngine = engine ?: throw VoiceClientJsBridgeGeneralError.sdkNotInited

    /**
     * The engine receives this object as its handler in the config, so callbacks can arrive as
     * soon as it is created.
     */
    private fun createEngine() {
        val config = RtcEngineConfig().apply {
            mContext = App.getInstance().applicationContext
            mAppId = appId
            mEventHandler = this@AgoraVoiceClient
        }
        // Without the SDK's native engine (not loadable here) the plain stand-in engine runs.
        engine = (RtcEngine.create(config) ?: io.agora.rtc2.standin.StandInRtcEngine(config)).apply {
            setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        }
    }

    /**
     * Any non-zero status from the SDK lookup is logged and mapped to null, so callers cannot tell
     * "unknown account" apart from other failures.
     */
    fun getUidByAccount(uid: String): Int? {
        val obj = UserInfo()
        val status = requireEngine().getUserInfoByUserAccount(uid, obj)
        if (status == 0) {
            return obj.uid
        }
        logger.error("Unable to find user uid with account $uid error:$status")
        return null
    }

    fun getAccountByUid(uid: Int): String? {
        val obj = UserInfo()
        val status = requireEngine().getUserInfoByUid(uid, obj)
        if (status == 0) {
            return obj.userAccount
        }
        logger.error("Unable to find user uid with uid $uid error:$status")
        return null
    }

    fun isUserMuted(uid: String): Boolean {
        return mutedUids.contains(uid)
    }

    override fun onAudioPublishStateChanged(
        channel: String?,
        oldState: Int,
        newState: Int,
        elapseSinceLastState: Int
    ) {
        logger.debug("Audio publish state change to $newState")

        // The warning fires only if unmuteLocalAudio requested publishing and the last
        // muteLocalAudio has not cancelled that request.
        if (newState == 1) {
            if (audioPublishRequested) logger.warn("Audio publish failed")
        }

        // Only state 3 counts as publishing, and every other state clears the flag;
        // setAudioPublishing notifies only on an actual change.
        setAudioPublishing(newState == 3)
    }

    override fun onAudioVolumeIndication(
        speakers: Array<AudioVolumeInfo>?,
        totalVolume: Int
    ) {
        delegate?.onAudioVolumeIndication(speakers, totalVolume)
    }

    override fun onClientRoleChanged(oldRole: Int, newRole: Int, newRoleOptions: ClientRoleOptions?) {
        logger.debug("Client role is change to ${if (newRole == Constants.CLIENT_ROLE_BROADCASTER) "host" else "audience"}")
        clientRole = newRole
        // The field is cleared before resuming, so a second role callback cannot resume the same
        // continuation twice.
        roleContinuation?.let { roleContinuation = null; it.resume(Unit) }
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        logger.info("Connection state changed: $state. reason:$reason")
        delegate?.onConnectionStateChanged(state, reason)
    }

    override fun onError(err: Int) {
        logger.warn("Error occurred: $err")
        // While a join is pending, the error fails that join as AgoraErrorEvent and the delegate
        // does not see it; otherwise it goes to the delegate.
        val pendingJoin = joinContinuation
        if (pendingJoin != null) {
            logger.warn("Error occurred when join a channel")
            joinContinuation = null
            pendingJoin.resumeWithException(AgoraErrorEvent(err))
        } else {
            delegate?.onError(err)
        }
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        logger.info("Channel joined")
        val pendingJoin = joinContinuation
        joinContinuation = null
        pendingJoin?.resume(Unit)
    }

    override fun onLeaveChannel(stats: RtcStats?) {
        logger.info("Channel left")
        leaveContinuation?.let { leaveContinuation = null; it.resume(Unit) }
    }

    override fun onLocalAudioStateChanged(state: Int, error: Int) {
        logger.info("Local audio state change: $state")
    }

    override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        logger.info("Remote audio state change: $state. reason:$reason")
    }

    override fun onRequestToken() {
        delegate?.onRequestToken()
    }

    override fun onTokenPrivilegeWillExpire(token: String?) {
        delegate?.onTokenPrivilegeWillExpire(token)
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        delegate?.onUserJoined(uid, elapsed)
    }

    override fun onUserMuteAudio(uid: Int, muted: Boolean) {
        // If the uid cannot be mapped to an account, the muted set is left unchanged, but the
        // delegate is still told below.
        getAccountByUid(uid)?.also {
            if (muted) {
                mutedUids.add(it)
            } else {
                mutedUids.remove(it)
            }
        }

        delegate?.onUserMuteAudio(uid, muted)
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        getAccountByUid(uid)?.also {
            mutedUids.remove(it)
        }

        delegate?.onUserOffline(uid, reason)
    }

    suspend fun joinChannel(token: String) {
        // A second join while one is pending returns at once without waiting for the first join to
        // finish.
        if (joinContinuation != null) {
            logger.error("Already in join operation")
            return
        }
        try {
            val engine = requireEngine()

            // A fresh join happens only from the disconnected or failed states; in any other state
            // the call just renews the token.
            if (engine.connectionState == Constants.CONNECTION_STATE_DISCONNECTED
                || engine.connectionState == Constants.CONNECTION_STATE_FAILED) {
                mutedUids.clear(); // reset muted list on join channel
                val option = ChannelMediaOptions().apply {
                    publishCameraTrack = false;
                    autoSubscribeVideo = false;
                    autoSubscribeAudio = false;
                }
                // The continuation is stored before joinChannelWithUserAccount so that a fast
                // success or error callback finds it. A negative status throws out of the suspend
                // call instead of waiting.
                suspendCoroutine<Unit> { joinContinuation = it
                    val status = engine.joinChannelWithUserAccount(token, channelId, uid, option)
                    if (status < 0) {
                        throw AgoraStatusEvent(status)
                    }
                }
            } else {
                logger.error("Join request when agora is not disconnected (may have a existing connection to the channel)")
                logger.debug("Renew token");
                val status = engine.renewToken(token);
                if (status < 0) throw AgoraStatusEvent(status);
            }
        } finally {
            // This always clears the pending join, whether the call succeeded, threw or renewed
            // the token.
            joinContinuation = null
        }
    }

    suspend fun leaveChannel() {
        try {
            val engine = requireEngine()
            // Resumed by onLeaveChannel; a negative status from leaveChannel throws immediately.
            suspendCoroutine<Unit> { leaveContinuation = it
                val status = engine.leaveChannel()
                if (status < 0) {
                    throw AgoraStatusEvent(status)
                }
            }
        } finally {
            leaveContinuation = null
        }
    }

    suspend fun setClientRole(role: Int) {
        try {
            val engine = requireEngine()
            suspendCoroutine<Unit> {
                // A continuation is stored only when the role actually changes, because the
                // engine's role callback is awaited only in that case.
                if (clientRole != role) {
                    roleContinuation = it
                }
                // The audience latency level depends on the requested role: broadcaster gets 2,
                // anything else gets 1.
                val status = engine.setClientRole(role, ClientRoleOptions().apply {
                    audienceLatencyLevel =
                        if (role == Constants.CLIENT_ROLE_BROADCASTER) 2 else 1
                })
                if (status < 0) {
                    throw AgoraStatusEvent(status)
                }

                // 已经是对应role，直接返回continuation
                if (roleContinuation == null) {
                    it.resume(Unit)
                }
            }
        } finally {
            roleContinuation = null
        }
    }

    /**
     * Repeated calls with the same value are ignored, so the delegate sees only transitions.
     */
    fun setAudioPublishing(value: Boolean) {
        if (value != isAudioPublishing) {
            isAudioPublishing = value
            delegate?.onConnectionChanged(value)
        }
    }

    /**
     * The microphone is enabled before the stream is unmuted. Only the status of
     * muteLocalAudioStream is returned; the result of enableLocalAudio is not checked.
     */
    fun unmuteLocalAudio(): Int {
        val engine = requireEngine()
        audioPublishRequested = true
        engine.enableLocalAudio(true)
        val status = engine.muteLocalAudioStream(false)
        localAudioDisabled = false
        return status
    }

    /**
     * This reverses unmuteLocalAudio in mirror order: it mutes the stream first and then disables
     * local audio capture.
     */
    fun muteLocalAudio(): Int {
        audioPublishRequested = false
        val engine = requireEngine()
        val status = engine.muteLocalAudioStream(true)
        engine.enableLocalAudio(false)
        localAudioDisabled = true
        return status
    }
}
