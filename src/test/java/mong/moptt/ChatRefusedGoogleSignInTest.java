package mong.moptt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.firebase.ui.auth.ErrorCodes;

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
public class ChatRefusedGoogleSignInTest {
    final MoChatJobTest chatRoom = new MoChatJobTest();

    @Before
    public void launchAsGuest() throws Exception {
        chatRoom.launchAsGuest();
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
    public void aGoogleTokenThatNamesNoUserEndsOnFirebaseUisError() throws Exception {
        Activity picker = chatRoom.picker();
        MoChatJobTest.choose(picker, 0);
        MoChatJobTest.googleAnswers(picker, "{\"email\":\"kai@gmail.test\",\"name\":\"Kai\"}");
        assertEquals(ErrorCodes.ERROR_USER_DISABLED, chatRoom.failedSignIn(picker).getErrorCode());
    }
}
