/*
 * Declares a Realm module listing MoChatChannelStates as its only model class.
 */
package mong.moptt.chat;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {
        MoChatChannelStates.class
})
public final class MoChatSharedDataStoreModule {
}
