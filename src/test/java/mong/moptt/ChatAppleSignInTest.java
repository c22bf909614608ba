package mong.moptt;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A chat-room sign-in that ends on FirebaseUI's error, from the app's start as MoChatJobTest goes.
 * It has a test process of its own: FirebaseUI's first sign-in screen in a process is the one that
 * comes up reliably here (a later one may wait on Play services' Smart Lock binding).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAppleSignInTest {
    final MoChatJobTest chatRoom = new MoChatJobTest();

    @Before
    public void launchAsGuest() throws Exception {
        chatRoom.launchAsGuest();
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
    public void appleSignInEndsOnFirebaseUisNetworkError() throws Exception {
        Activity picker = chatRoom.picker();
        MoChatJobTest.choose(picker, 1); // Apple: its page can't be reached
        assertTrue(chatRoom.failedSignIn(picker).getMessage().startsWith("A network error"));
    }
}
