package mong.moptt;

/**
 * Posted on the event bus when a remote config fetch brought new values
 * (App.fetchRemoteConfig); RemoteConfigListeners re-reads its keys on it.
 */
public class FinalBase {
}
