/*
 * Imitates the Agora voice engine for one local user alone in a channel, with no audio sent or
 * received. Joining, leaving, client role and mute calls update shared fields (state, role,
 * channel, mute flags), and updatePublishing turns those fields into publish-state events. Every
 * event is posted to the single handler on the main looper. The long block of overrides at the end
 * does nothing and answers 0, false or null.
 */
package io.agora.rtc2.standin;

import android.os.Handler;
import android.os.Looper;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.LeaveChannelOptions;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Agora voice engine (io.agora.rtc:full-sdk is served, but its engine is native
 * code that does not load here, so RtcEngine.create gives no engine). A plain engine alone in its
 * channel: joining, leaving, the client role, muting and the user accounts work as the SDK
 * describes them and are reported to the event handler on the main thread; no audio is sent or
 * received. The calls the app does not make answer 0 / false / null (the generated part below).
 */
public class StandInRtcEngine extends RtcEngine {
    private IRtcEngineEventHandler handler;
    /**
     * Callbacks here always run on the main looper, unlike the Agora SDK, which calls
     * IRtcEngineEventHandler on its own internal thread, so handler code that works here may still
     * need to switch to the UI thread against the real engine.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, String> accounts = new HashMap<>();
    private int state = Constants.CONNECTION_STATE_DISCONNECTED;
    private int role = Constants.CLIENT_ROLE_AUDIENCE;
    private String channel;
    private int localUid;
    private boolean localAudioEnabled = true;
    private boolean localMuted;
    private int publishState = 0; // Constants.PUB_STATE_IDLE

    public StandInRtcEngine(RtcEngineConfig config) {
        // Only the event handler is read from the config; the app ID, context and other settings
        // are ignored, whereas the real engine uses them to initialise and fails to create on a
        // bad app ID.
        handler = (IRtcEngineEventHandler) config.mEventHandler;
    }

    private void setState(int newState, int reason) {
        state = newState;
        main.post(() -> handler.onConnectionStateChanged(newState, reason));
    }

    /** Audio goes out when a host in a channel has its capture on and its stream unmuted. */
    private void updatePublishing() {
        int newState = state == Constants.CONNECTION_STATE_CONNECTED && role == Constants.CLIENT_ROLE_BROADCASTER
                && localAudioEnabled && !localMuted ? 3 : 1; // PUB_STATE_PUBLISHED : PUB_STATE_NO_PUBLISHED
        if (newState != publishState) {
            int old = publishState;
            publishState = newState;
            String ch = channel;
            main.post(() -> handler.onAudioPublishStateChanged(ch, old, newState, 0));
        }
    }

    @Override public void addHandler(IRtcEngineEventHandler handler) {
        // Replaces the one handler, including the one passed in the config, unlike the SDK, where
        // addHandler registers an extra handler and every registered handler receives each
        // callback.
        this.handler = handler;
    }

    /** Events after the handler's removal go nowhere. */
    @Override public void removeHandler(IRtcEngineEventHandler handler) {
        // Only an exact match is swapped for an empty handler; any other argument leaves the
        // current one in place.
        if (this.handler == handler) this.handler = new IRtcEngineEventHandler() { };
    }

    @Override public int setChannelProfile(int profile) { return 0; }

    @Override public int setClientRole(int newRole) { return setClientRole(newRole, null); }

    @Override public int setClientRole(int newRole, ClientRoleOptions options) {
        if (newRole != Constants.CLIENT_ROLE_BROADCASTER && newRole != Constants.CLIENT_ROLE_AUDIENCE) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        int old = role;
        role = newRole;
        if (old != newRole) {
            main.post(() -> handler.onClientRoleChanged(old, newRole, options));
        }
        updatePublishing();
        return 0;
    }

    @Override public int joinChannelWithUserAccount(String token, String channelId, String account) {
        return joinChannelWithUserAccount(token, channelId, account, new ChannelMediaOptions());
    }

    @Override public int joinChannelWithUserAccount(String token, String channelId, String account, ChannelMediaOptions options) {
        if (channelId == null || channelId.isEmpty() || account == null || account.isEmpty()) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        // Here any null or empty token always ends in CONNECTION_STATE_FAILED with
        // ERR_INVALID_TOKEN, unlike the SDK, which lets a project without an App Certificate join
        // with a null token. The call still returns 0, and the failure shows only through the
        // posted events.
        if (token == null || token.isEmpty()) {
            // the SDK refuses a channel without a token once the handshake reaches the server
            setState(Constants.CONNECTION_STATE_CONNECTING, 0);
            main.post(() -> handler.onError(Constants.ERR_INVALID_TOKEN));
            setState(Constants.CONNECTION_STATE_FAILED, 8); // CONNECTION_CHANGED_INVALID_TOKEN
            return 0;
        }
        channel = channelId;
        // The uid is made up locally as 1000 plus the number of entries so far, so the first join
        // gets 1000, where the SDK takes it from the server. No remote users ever appear, because
        // only local joins add entries.
        localUid = 1000 + accounts.size();
        accounts.put(localUid, account);
        setState(Constants.CONNECTION_STATE_CONNECTING, 0);
        setState(Constants.CONNECTION_STATE_CONNECTED, 1); // CONNECTION_CHANGED_JOIN_SUCCESS
        int uid = localUid;
        // The elapsed time passed to the handler is always 0, not a measured join time.
        main.post(() -> handler.onJoinChannelSuccess(channelId, uid, 0));
        updatePublishing();
        return 0;
    }

    @Override public int leaveChannel() { return leaveChannel(new LeaveChannelOptions()); }

    @Override public int leaveChannel(LeaveChannelOptions options) {
        if (channel != null) {
            channel = null;
            setState(Constants.CONNECTION_STATE_DISCONNECTED, 5); // CONNECTION_CHANGED_LEAVE_CHANNEL
            updatePublishing();
        }
        // The statistics object is always a freshly built RtcStats with no measured values. It is
        // posted even when no channel was joined.
        main.post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return 0;
    }

    @Override public int renewToken(String token) {
        // Only an empty or null token is rejected. Any other string returns 0 with no check and no
        // token event, unlike the real engine, which validates the new token with the server.
        return token == null || token.isEmpty() ? -Constants.ERR_INVALID_ARGUMENT : 0;
    }

    @Override public int getUserInfoByUserAccount(String account, UserInfo info) {
        for (Map.Entry<Integer, String> e : accounts.entrySet()) {
            if (e.getValue().equals(account)) {
                info.uid = e.getKey();
                info.userAccount = account;
                return 0;
            }
        }
        return -Constants.ERR_INVALID_ARGUMENT;
    }

    @Override public int getUserInfoByUid(int uid, UserInfo info) {
        String account = accounts.get(uid);
        if (account == null) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        info.uid = uid;
        info.userAccount = account;
        return 0;
    }

    @Override public int getConnectionState() { return state; }

    @Override public int adjustRecordingSignalVolume(int volume) {
        // Matches the SDK's accepted range of 0 to 400, but the volume is not kept or applied
        // anywhere.
        return volume < 0 || volume > 400 ? -Constants.ERR_INVALID_ARGUMENT : 0;
    }

    @Override public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) { return 0; }

    @Override public int enableLocalAudio(boolean enabled) {
        localAudioEnabled = enabled;
        updatePublishing();
        return 0;
    }

    @Override public int muteLocalAudioStream(boolean muted) {
        localMuted = muted;
        updatePublishing();
        return 0;
    }

    @Override public int muteRemoteAudioStream(int uid, boolean muted) {
        // The map holds only local accounts, so this succeeds only for uids this engine has given
        // itself. Muting is not recorded.
        return accounts.containsKey(uid) ? 0 : -Constants.ERR_INVALID_ARGUMENT;
    }

    // The calls the app does not make.
    @Override public int sendCustomReportMessage(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, int a4) { return 0; }
    /**
     * Every method from here to the end ignores its arguments and does nothing. Unlike the SDK,
     * getters such as getAudioEffectManager, createMediaPlayer, getCallId and getParameters return
     * null, isSpeakerphoneEnabled returns false whatever setEnableSpeakerphone was given, and
     * calls that start or configure media report success without any effect or callback.
     */
    @Override public int preloadChannel(java.lang.String a0, java.lang.String a1, int a2) { return 0; }
    @Override public int preloadChannel(java.lang.String a0, java.lang.String a1, java.lang.String a2) { return 0; }
    @Override public int updatePreloadChannelToken(java.lang.String a0) { return 0; }
    /**
     * The plain joinChannel overloads return 0 without touching the channel, state, uid or
     * handler, so only joinChannelWithUserAccount actually joins.
     */
    @Override public int joinChannel(java.lang.String a0, java.lang.String a1, java.lang.String a2, int a3) { return 0; }
    @Override public int joinChannel(java.lang.String a0, java.lang.String a1, int a2, io.agora.rtc2.ChannelMediaOptions a3) { return 0; }
    @Override public int registerLocalUserAccount(java.lang.String a0, java.lang.String a1) { return 0; }
    @Override public io.agora.rtc2.DeviceInfo getAudioDeviceInfo() { return null; }
    @Override public int enableWebSdkInteroperability(boolean a0) { return 0; }
    @Override public int enableAudio() { return 0; }
    @Override public int disableAudio() { return 0; }
    @Override public int pauseAudio() { return 0; }
    @Override public int resumeAudio() { return 0; }
    @Override public int setAudioProfile(int a0) { return 0; }
    @Override public int setAudioProfile(int a0, int a1) { return 0; }
    @Override public int setAudioScenario(int a0) { return 0; }
    @Override public int setHighQualityAudioParameters(boolean a0, boolean a1, boolean a2) { return 0; }
    @Override public int adjustPlaybackSignalVolume(int a0) { return 0; }
    @Override public int enableAudioQualityIndication(boolean a0) { return 0; }
    @Override public int adjustUserPlaybackSignalVolume(int a0, int a1) { return 0; }
    @Override public int muteAllRemoteAudioStreams(boolean a0) { return 0; }
    @Override public int setDefaultMuteAllRemoteAudioStreams(boolean a0) { return 0; }
    @Override public int enableVideo() { return 0; }
    @Override public int disableVideo() { return 0; }
    @Override public int setVideoProfile(int a0, boolean a1) { return 0; }
    @Override public int setVideoEncoderConfiguration(io.agora.rtc2.video.VideoEncoderConfiguration a0) { return 0; }
    @Override public io.agora.rtc2.video.CodecCapInfo[] queryCodecCapability() { return null; }
    @Override public int setCameraCapturerConfiguration(io.agora.rtc2.video.CameraCapturerConfiguration a0) { return 0; }
    @Override public int setupLocalVideo(io.agora.rtc2.video.VideoCanvas a0) { return 0; }
    @Override public int setupRemoteVideo(io.agora.rtc2.video.VideoCanvas a0) { return 0; }
    @Override public int setLocalRenderMode(int a0) { return 0; }
    @Override public int setLocalRenderMode(int a0, int a1) { return 0; }
    @Override public int setRemoteRenderMode(int a0, int a1) { return 0; }
    @Override public int setRemoteRenderMode(int a0, int a1, int a2) { return 0; }
    @Override public int startPreview() { return 0; }
    @Override public int startPreview(io.agora.rtc2.Constants.VideoSourceType a0) { return 0; }
    @Override public int stopPreview() { return 0; }
    @Override public int stopPreview(io.agora.rtc2.Constants.VideoSourceType a0) { return 0; }
    @Override public int enableLocalVideo(boolean a0) { return 0; }
    @Override public int startCameraCapture(io.agora.rtc2.Constants.VideoSourceType a0, io.agora.rtc2.video.CameraCapturerConfiguration a1) { return 0; }
    @Override public int stopCameraCapture(io.agora.rtc2.Constants.VideoSourceType a0) { return 0; }
    @Override public int startLocalVideoTranscoder(io.agora.rtc2.LocalTranscoderConfiguration a0) { return 0; }
    @Override public int updateLocalTranscoderConfiguration(io.agora.rtc2.LocalTranscoderConfiguration a0) { return 0; }
    @Override public int stopLocalVideoTranscoder() { return 0; }
    @Override public int muteLocalVideoStream(boolean a0) { return 0; }
    @Override public int muteRemoteVideoStream(int a0, boolean a1) { return 0; }
    @Override public int muteAllRemoteVideoStreams(boolean a0) { return 0; }
    @Override public int setDefaultMuteAllRemoteVideoStreams(boolean a0) { return 0; }
    @Override public int setBeautyEffectOptions(boolean a0, io.agora.rtc2.video.BeautyOptions a1) { return 0; }
    @Override public int setBeautyEffectOptions(boolean a0, io.agora.rtc2.video.BeautyOptions a1, io.agora.rtc2.Constants.MediaSourceType a2) { return 0; }
    @Override public int setLowlightEnhanceOptions(boolean a0, io.agora.rtc2.video.LowLightEnhanceOptions a1) { return 0; }
    @Override public int setLowlightEnhanceOptions(boolean a0, io.agora.rtc2.video.LowLightEnhanceOptions a1, io.agora.rtc2.Constants.MediaSourceType a2) { return 0; }
    @Override public int setVideoDenoiserOptions(boolean a0, io.agora.rtc2.video.VideoDenoiserOptions a1) { return 0; }
    @Override public int setVideoDenoiserOptions(boolean a0, io.agora.rtc2.video.VideoDenoiserOptions a1, io.agora.rtc2.Constants.MediaSourceType a2) { return 0; }
    @Override public int setColorEnhanceOptions(boolean a0, io.agora.rtc2.video.ColorEnhanceOptions a1) { return 0; }
    @Override public int setColorEnhanceOptions(boolean a0, io.agora.rtc2.video.ColorEnhanceOptions a1, io.agora.rtc2.Constants.MediaSourceType a2) { return 0; }
    @Override public int enableVirtualBackground(boolean a0, io.agora.rtc2.video.VirtualBackgroundSource a1, io.agora.rtc2.video.SegmentationProperty a2) { return 0; }
    @Override public int enableVirtualBackground(boolean a0, io.agora.rtc2.video.VirtualBackgroundSource a1, io.agora.rtc2.video.SegmentationProperty a2, io.agora.rtc2.Constants.MediaSourceType a3) { return 0; }
    @Override public int setDefaultAudioRoutetoSpeakerphone(boolean a0) { return 0; }
    @Override public int setEnableSpeakerphone(boolean a0) { return 0; }
    @Override public int setRouteInCommunicationMode(int a0) { return 0; }
    @Override public boolean isSpeakerphoneEnabled() { return false; }
    @Override public int enableInEarMonitoring(boolean a0) { return 0; }
    @Override public int enableInEarMonitoring(boolean a0, int a1) { return 0; }
    @Override public int setInEarMonitoringVolume(int a0) { return 0; }
    @Override public int setLocalVoicePitch(double a0) { return 0; }
    @Override public int setLocalVoiceFormant(double a0) { return 0; }
    @Override public int setLocalVoiceEqualization(io.agora.rtc2.Constants.AUDIO_EQUALIZATION_BAND_FREQUENCY a0, int a1) { return 0; }
    @Override public int setLocalVoiceReverb(io.agora.rtc2.Constants.AUDIO_REVERB_TYPE a0, int a1) { return 0; }
    @Override public int setHeadphoneEQPreset(int a0) { return 0; }
    @Override public int setHeadphoneEQParameters(int a0, int a1) { return 0; }
    @Override public int setAudioEffectPreset(int a0) { return 0; }
    @Override public int setVoiceBeautifierPreset(int a0) { return 0; }
    @Override public int setVoiceConversionPreset(int a0) { return 0; }
    @Override public int setAudioEffectParameters(int a0, int a1, int a2) { return 0; }
    @Override public int setVoiceBeautifierParameters(int a0, int a1, int a2) { return 0; }
    @Override public int setVoiceConversionParameters(int a0, int a1, int a2) { return 0; }
    @Override public int enableSoundPositionIndication(boolean a0) { return 0; }
    @Override public int setRemoteVoicePosition(int a0, double a1, double a2) { return 0; }
    @Override public int startAudioMixing(java.lang.String a0, boolean a1, int a2) { return 0; }
    @Override public int enableSpatialAudio(boolean a0) { return 0; }
    @Override public int setRemoteUserSpatialAudioParams(int a0, io.agora.rtc2.SpatialAudioParams a1) { return 0; }
    @Override public int setRemoteVideoSubscriptionOptions(int a0, io.agora.rtc2.video.VideoSubscriptionOptions a1) { return 0; }
    @Override public int setAINSMode(boolean a0, int a1) { return 0; }
    @Override public int startAudioMixing(java.lang.String a0, boolean a1, int a2, int a3) { return 0; }
    @Override public int stopAudioMixing() { return 0; }
    @Override public int pauseAudioMixing() { return 0; }
    @Override public int resumeAudioMixing() { return 0; }
    @Override public int adjustAudioMixingVolume(int a0) { return 0; }
    @Override public int adjustAudioMixingPlayoutVolume(int a0) { return 0; }
    @Override public int adjustAudioMixingPublishVolume(int a0) { return 0; }
    @Override public int getAudioMixingPlayoutVolume() { return 0; }
    @Override public int getAudioMixingPublishVolume() { return 0; }
    @Override public int getAudioMixingDuration() { return 0; }
    @Override public int getAudioMixingCurrentPosition() { return 0; }
    @Override public int setAudioMixingPosition(int a0) { return 0; }
    @Override public int setAudioMixingDualMonoMode(io.agora.rtc2.Constants.AudioMixingDualMonoMode a0) { return 0; }
    @Override public int setAudioMixingPitch(int a0) { return 0; }
    @Override public int selectAudioTrack(int a0) { return 0; }
    @Override public int getAudioTrackCount() { return 0; }
    @Override public io.agora.rtc2.IAudioEffectManager getAudioEffectManager() { return null; }
    @Override public int startAudioRecording(java.lang.String a0, int a1) { return 0; }
    @Override public int startAudioRecording(io.agora.rtc2.internal.AudioRecordingConfiguration a0) { return 0; }
    @Override public int stopAudioRecording() { return 0; }
    @Override public int startEchoTest() { return 0; }
    @Override public int startEchoTest(int a0) { return 0; }
    @Override public int startEchoTest(io.agora.rtc2.EchoTestConfiguration a0) { return 0; }
    @Override public int stopEchoTest() { return 0; }
    @Override public int startLastmileProbeTest(io.agora.rtc2.internal.LastmileProbeConfig a0) { return 0; }
    @Override public int stopLastmileProbeTest() { return 0; }
    @Override public int setExternalAudioSink(boolean a0, int a1, int a2) { return 0; }
    @Override public int pullPlaybackAudioFrame(byte[] a0, int a1) { return 0; }
    @Override public int pullPlaybackAudioFrame(java.nio.ByteBuffer a0, int a1) { return 0; }
    @Override public int startRecordingDeviceTest(int a0) { return 0; }
    @Override public int stopRecordingDeviceTest() { return 0; }
    @Override public int setExternalAudioSource(boolean a0, int a1, int a2) { return 0; }
    @Override public int createCustomAudioTrack(io.agora.rtc2.Constants.AudioTrackType a0, io.agora.rtc2.audio.AudioTrackConfig a1) { return 0; }
    @Override public int destroyCustomAudioTrack(int a0) { return 0; }
    @Override public int setExternalAudioSource(boolean a0, int a1, int a2, boolean a3, boolean a4) { return 0; }
    @Override public int pushExternalAudioFrame(byte[] a0, long a1) { return 0; }
    @Override public int pushExternalAudioFrame(java.nio.ByteBuffer a0, long a1, int a2) { return 0; }
    @Override public int pushExternalAudioFrame(byte[] a0, long a1, int a2, int a3, io.agora.rtc2.Constants.BytesPerSample a4, int a5) { return 0; }
    @Override public int pushExternalAudioFrame(java.nio.ByteBuffer a0, long a1, int a2, int a3, io.agora.rtc2.Constants.BytesPerSample a4, int a5) { return 0; }
    @Override public int setExternalVideoSource(boolean a0, boolean a1, io.agora.rtc2.Constants.ExternalVideoSourceType a2) { return 0; }
    @Override public int setExternalVideoSource(boolean a0, boolean a1, io.agora.rtc2.Constants.ExternalVideoSourceType a2, io.agora.rtc2.EncodedVideoTrackOptions a3) { return 0; }
    @Override public boolean pushExternalVideoFrame(io.agora.rtc2.video.AgoraVideoFrame a0) { return false; }
    @Override public boolean pushExternalVideoFrame(io.agora.base.VideoFrame a0) { return false; }
    @Override public int pushExternalEncodedVideoFrame(java.nio.ByteBuffer a0, io.agora.rtc2.video.EncodedVideoFrameInfo a1) { return 0; }
    @Override public boolean isTextureEncodeSupported() { return false; }
    @Override public int registerAudioFrameObserver(io.agora.rtc2.IAudioFrameObserver a0) { return 0; }
    @Override public int registerAudioEncodedFrameObserver(io.agora.rtc2.internal.AudioEncodedFrameObserverConfig a0, io.agora.rtc2.IAudioEncodedFrameObserver a1) { return 0; }
    @Override public int setRecordingAudioFrameParameters(int a0, int a1, int a2, int a3) { return 0; }
    @Override public int setPlaybackAudioFrameParameters(int a0, int a1, int a2, int a3) { return 0; }
    @Override public int setMixedAudioFrameParameters(int a0, int a1, int a2) { return 0; }
    @Override public int setEarMonitoringAudioFrameParameters(int a0, int a1, int a2, int a3) { return 0; }
    @Override public int addVideoWatermark(io.agora.rtc2.video.AgoraImage a0) { return 0; }
    @Override public int addVideoWatermark(java.lang.String a0, io.agora.rtc2.video.WatermarkOptions a1) { return 0; }
    @Override public int clearVideoWatermarks() { return 0; }
    @Override public int setRemoteUserPriority(int a0, int a1) { return 0; }
    @Override public int setLocalPublishFallbackOption(int a0) { return 0; }
    @Override public int setRemoteSubscribeFallbackOption(int a0) { return 0; }
    @Override public int setHighPriorityUserList(int[] a0, int a1) { return 0; }
    @Override public int enableDualStreamMode(boolean a0) { return 0; }
    @Override public int enableDualStreamMode(boolean a0, io.agora.rtc2.SimulcastStreamConfig a1) { return 0; }
    @Override public int setDualStreamMode(io.agora.rtc2.Constants.SimulcastStreamMode a0) { return 0; }
    @Override public int setDualStreamMode(io.agora.rtc2.Constants.SimulcastStreamMode a0, io.agora.rtc2.SimulcastStreamConfig a1) { return 0; }
    @Override public int setRemoteVideoStreamType(int a0, int a1) { return 0; }
    @Override public int setRemoteDefaultVideoStreamType(int a0) { return 0; }
    @Override public int setSubscribeAudioBlocklist(int[] a0) { return 0; }
    @Override public int setSubscribeAudioAllowlist(int[] a0) { return 0; }
    @Override public int setSubscribeVideoBlocklist(int[] a0) { return 0; }
    @Override public int setSubscribeVideoAllowlist(int[] a0) { return 0; }
    @Override public int setEncryptionSecret(java.lang.String a0) { return 0; }
    @Override public int setEncryptionMode(java.lang.String a0) { return 0; }
    @Override public int enableEncryption(boolean a0, io.agora.rtc2.internal.EncryptionConfig a1) { return 0; }
    @Override public int startRtmpStreamWithoutTranscoding(java.lang.String a0) { return 0; }
    @Override public int startRtmpStreamWithTranscoding(java.lang.String a0, io.agora.rtc2.live.LiveTranscoding a1) { return 0; }
    @Override public int updateRtmpTranscoding(io.agora.rtc2.live.LiveTranscoding a0) { return 0; }
    @Override public int stopRtmpStream(java.lang.String a0) { return 0; }
    @Override public int createDataStream(boolean a0, boolean a1) { return 0; }
    @Override public int createDataStream(io.agora.rtc2.DataStreamConfig a0) { return 0; }
    @Override public int sendStreamMessage(int a0, byte[] a1) { return 0; }
    @Override public int setVideoQualityParameters(boolean a0) { return 0; }
    @Override public int setLocalVideoMirrorMode(int a0) { return 0; }
    @Override public int switchCamera() { return 0; }
    @Override public boolean isCameraZoomSupported() { return false; }
    @Override public boolean isCameraTorchSupported() { return false; }
    @Override public boolean isCameraFocusSupported() { return false; }
    @Override public boolean isCameraExposurePositionSupported() { return false; }
    @Override public boolean isCameraAutoFocusFaceModeSupported() { return false; }
    @Override public boolean isCameraFaceDetectSupported() { return false; }
    @Override public boolean isCameraExposureSupported() { return false; }
    @Override public int setCameraZoomFactor(float a0) { return 0; }
    @Override public float getCameraMaxZoomFactor() { return 0; }
    @Override public int setCameraFocusPositionInPreview(float a0, float a1) { return 0; }
    @Override public int setCameraExposurePosition(float a0, float a1) { return 0; }
    @Override public int enableFaceDetection(boolean a0) { return 0; }
    @Override public int setCameraTorchOn(boolean a0) { return 0; }
    @Override public int setCameraAutoFocusFaceModeEnabled(boolean a0) { return 0; }
    @Override public int setCameraExposureFactor(int a0) { return 0; }
    @Override public java.lang.String getCallId() { return null; }
    @Override public int rate(java.lang.String a0, int a1, java.lang.String a2) { return 0; }
    @Override public int complain(java.lang.String a0, java.lang.String a1) { return 0; }
    @Override public int setLogFile(java.lang.String a0) { return 0; }
    @Override public int setLogFilter(int a0) { return 0; }
    @Override public int setLogLevel(int a0) { return 0; }
    @Override public int setLogFileSize(long a0) { return 0; }
    @Override public java.lang.String uploadLogFile() { return null; }
    @Override public long getNativeHandle() { return 0; }
    @Override public long getNativeMediaPlayer(int a0) { return 0; }
    /**
     * Returns false, whereas the SDK reports whether the high-performance Wi-Fi mode was applied.
     */
    @Override public boolean enableHighPerfWifiMode(boolean a0) { return false; }
    @Override public int queryScreenCaptureCapability() { return 0; }
    @Override public void monitorHeadsetEvent(boolean a0) { }
    @Override public void monitorBluetoothHeadsetEvent(boolean a0) { }
    @Override public void setPreferHeadset(boolean a0) { }
    @Override public int setParameters(java.lang.String a0) { return 0; }
    @Override public java.lang.String getParameters(java.lang.String a0) { return null; }
    @Override public java.lang.String getParameter(java.lang.String a0, java.lang.String a1) { return null; }
    @Override public int registerMediaMetadataObserver(io.agora.rtc2.IMetadataObserver a0, int a1) { return 0; }
    @Override public int unregisterMediaMetadataObserver(io.agora.rtc2.IMetadataObserver a0, int a1) { return 0; }
    @Override public int startOrUpdateChannelMediaRelay(io.agora.rtc2.video.ChannelMediaRelayConfiguration a0) { return 0; }
    @Override public int startChannelMediaRelay(io.agora.rtc2.video.ChannelMediaRelayConfiguration a0) { return 0; }
    @Override public int stopChannelMediaRelay() { return 0; }
    @Override public int updateChannelMediaRelay(io.agora.rtc2.video.ChannelMediaRelayConfiguration a0) { return 0; }
    @Override public int pauseAllChannelMediaRelay() { return 0; }
    @Override public int resumeAllChannelMediaRelay() { return 0; }
    @Override public int updateChannelMediaOptions(io.agora.rtc2.ChannelMediaOptions a0) { return 0; }
    @Override public int muteRecordingSignal(boolean a0) { return 0; }
    @Override public int setPlaybackAudioFrameBeforeMixingParameters(int a0, int a1) { return 0; }
    @Override public int enableAudioSpectrumMonitor(int a0) { return 0; }
    @Override public int disableAudioSpectrumMonitor() { return 0; }
    @Override public int registerAudioSpectrumObserver(io.agora.rtc2.audio.IAudioSpectrumObserver a0) { return 0; }
    @Override public int unRegisterAudioSpectrumObserver(io.agora.rtc2.audio.IAudioSpectrumObserver a0) { return 0; }
    @Override public double getEffectsVolume() { return 0; }
    @Override public int setEffectsVolume(double a0) { return 0; }
    @Override public int preloadEffect(int a0, java.lang.String a1) { return 0; }
    @Override public int preloadEffect(int a0, java.lang.String a1, int a2) { return 0; }
    @Override public int playEffect(int a0, java.lang.String a1, int a2, double a3, double a4, double a5, boolean a6) { return 0; }
    @Override public int playEffect(int a0, java.lang.String a1, int a2, double a3, double a4, double a5, boolean a6, int a7) { return 0; }
    @Override public int playAllEffects(int a0, double a1, double a2, double a3, boolean a4) { return 0; }
    @Override public int getVolumeOfEffect(int a0) { return 0; }
    @Override public int setVolumeOfEffect(int a0, double a1) { return 0; }
    @Override public int pauseEffect(int a0) { return 0; }
    @Override public int pauseAllEffects() { return 0; }
    @Override public int resumeEffect(int a0) { return 0; }
    @Override public int resumeAllEffects() { return 0; }
    @Override public int stopEffect(int a0) { return 0; }
    @Override public int stopAllEffects() { return 0; }
    @Override public int unloadEffect(int a0) { return 0; }
    @Override public int unloadAllEffects() { return 0; }
    @Override public int getEffectDuration(java.lang.String a0) { return 0; }
    @Override public int setEffectPosition(int a0, int a1) { return 0; }
    @Override public int getEffectCurrentPosition(int a0) { return 0; }
    @Override public int registerVideoEncodedFrameObserver(io.agora.rtc2.video.IVideoEncodedFrameObserver a0) { return 0; }
    @Override public int takeSnapshot(int a0, java.lang.String a1) { return 0; }
    @Override public int enableContentInspect(boolean a0, io.agora.rtc2.video.ContentInspectConfig a1) { return 0; }
    @Override public int setAudioOptionParams(java.lang.String a0) { return 0; }
    @Override public java.lang.String getAudioOptionParams() { return null; }
    @Override public int loadExtensionProvider(java.lang.String a0) { return 0; }
    @Override public int registerExtension(java.lang.String a0, java.lang.String a1, io.agora.rtc2.Constants.MediaSourceType a2) { return 0; }
    @Override public int enableExtension(java.lang.String a0, java.lang.String a1, boolean a2) { return 0; }
    @Override public int enableExtension(java.lang.String a0, java.lang.String a1, boolean a2, io.agora.rtc2.Constants.MediaSourceType a3) { return 0; }
    @Override public int enableExtension(java.lang.String a0, java.lang.String a1, io.agora.rtc2.ExtensionInfo a2, boolean a3) { return 0; }
    @Override public int setExtensionProperty(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) { return 0; }
    @Override public int setExtensionProperty(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, io.agora.rtc2.Constants.MediaSourceType a4) { return 0; }
    @Override public int setExtensionProperty(java.lang.String a0, java.lang.String a1, io.agora.rtc2.ExtensionInfo a2, java.lang.String a3, java.lang.String a4) { return 0; }
    @Override public java.lang.String getExtensionProperty(java.lang.String a0, java.lang.String a1, java.lang.String a2) { return null; }
    @Override public java.lang.String getExtensionProperty(java.lang.String a0, java.lang.String a1, java.lang.String a2, io.agora.rtc2.Constants.MediaSourceType a3) { return null; }
    @Override public java.lang.String getExtensionProperty(java.lang.String a0, java.lang.String a1, io.agora.rtc2.ExtensionInfo a2, java.lang.String a3) { return null; }
    @Override public int setExtensionProviderProperty(java.lang.String a0, java.lang.String a1, java.lang.String a2) { return 0; }
    @Override public int startScreenCapture(io.agora.rtc2.ScreenCaptureParameters a0) { return 0; }
    @Override public int setScreenCaptureScenario(io.agora.rtc2.Constants.ScreenScenarioType a0) { return 0; }
    @Override public int stopScreenCapture() { return 0; }
    @Override public int setVideoScenario(io.agora.rtc2.Constants.VideoScenario a0) { return 0; }
    @Override public int updateScreenCaptureParameters(io.agora.rtc2.ScreenCaptureParameters a0) { return 0; }
    @Override public int registerVideoFrameObserver(io.agora.rtc2.video.IVideoFrameObserver a0) { return 0; }
    @Override public io.agora.mediaplayer.IMediaPlayer createMediaPlayer() { return null; }
    @Override public io.agora.rtc2.AgoraMediaRecorder createMediaRecorder(io.agora.rtc2.RecorderStreamInfo a0) { return null; }
    @Override public void destroyMediaRecorder(io.agora.rtc2.AgoraMediaRecorder a0) { }
    @Override public io.agora.mediaplayer.IMediaPlayerCacheManager getMediaPlayerCacheManager() { return null; }
    @Override public io.agora.rtc2.IH265Transcoder getH265Transcoder() { return null; }
    @Override public int enableExternalAudioSourceLocalPlayback(boolean a0) { return 0; }
    @Override public int adjustCustomAudioPublishVolume(int a0, int a1) { return 0; }
    @Override public int adjustCustomAudioPlayoutVolume(int a0, int a1) { return 0; }
    @Override public int startRhythmPlayer(java.lang.String a0, java.lang.String a1, io.agora.rtc2.audio.AgoraRhythmPlayerConfig a2) { return 0; }
    @Override public int stopRhythmPlayer() { return 0; }
    @Override public int configRhythmPlayer(io.agora.rtc2.audio.AgoraRhythmPlayerConfig a0) { return 0; }
    @Override public int setDirectCdnStreamingAudioConfiguration(int a0) { return 0; }
    @Override public int setDirectCdnStreamingVideoConfiguration(io.agora.rtc2.video.VideoEncoderConfiguration a0) { return 0; }
    @Override public long getCurrentMonotonicTimeInMs() { return 0; }
    @Override public int startDirectCdnStreaming(io.agora.rtc2.IDirectCdnStreamingEventHandler a0, java.lang.String a1, io.agora.rtc2.DirectCdnStreamingMediaOptions a2) { return 0; }
    @Override public int stopDirectCdnStreaming() { return 0; }
    @Override public int updateDirectCdnStreamingMediaOptions(io.agora.rtc2.DirectCdnStreamingMediaOptions a0) { return 0; }
    @Override public int createCustomVideoTrack() { return 0; }
    @Override public int createCustomEncodedVideoTrack(io.agora.rtc2.EncodedVideoTrackOptions a0) { return 0; }
    @Override public int destroyCustomVideoTrack(int a0) { return 0; }
    @Override public int destroyCustomEncodedVideoTrack(int a0) { return 0; }
    @Override public int setCloudProxy(int a0) { return 0; }
    @Override public int setLocalAccessPoint(io.agora.rtc2.proxy.LocalAccessPointConfiguration a0) { return 0; }
    @Override public int enableCustomAudioLocalPlayback(int a0, boolean a1) { return 0; }
    @Override public int SetAdvancedAudioOptions(io.agora.rtc2.audio.AdvancedAudioOptions a0) { return 0; }
    @Override public int setAVSyncSource(java.lang.String a0, int a1) { return 0; }
    @Override public int enableVideoImageSource(boolean a0, io.agora.rtc2.video.ImageTrackOptions a1) { return 0; }
    @Override public int enableWirelessAccelerate(boolean a0) { return 0; }
    @Override public int getNetworkType() { return 0; }
    @Override public long getNtpWallTimeInMs() { return 0; }
    @Override public int startMediaRenderingTracing() { return 0; }
    @Override public int enableInstantMediaRendering() { return 0; }
    @Override public int setupAudioAttributes(android.media.AudioAttributes a0) { return 0; }
    @Override public boolean isFeatureAvailableOnDevice(int a0) { return false; }
}
