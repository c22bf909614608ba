/*
 * Checks that CountdownObserver turns the profile layout's primary button into a resend countdown
 * that goes down from 120 one step a second, keeps the button disabled, and then restores the
 * plain label and enables the button. The clock is a TestScheduler, so time moves only when the
 * test advances it and the checks need no real waiting.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import binding.ProfileBinding;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.TestScheduler;

/** The resend countdown of the e-mail verification screen, on its own layout and binding. */
@RunWith(RobolectricTestRunner.class)
public class CountdownObserverTest {
    @Test
    public void resendButtonCountsDownThenComesBack() {
        Context context = RuntimeEnvironment.getApplication();
        // The layout is inflated under an AppCompat theme so that its AppCompat views can be built
        // outside an activity.
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        View root = LayoutInflater.from(context).inflate(R.layout.profile_profile_activity, null);
        ProfileBinding binding = new ProfileBinding(null, root);
        // The button starts disabled, so the enabled state at the end can only come from the
        // observer.
        binding.primaryButton.setEnabled(false);
        TestScheduler clock = new TestScheduler();
        // interval emits 0, 1, 2… at 1 s, 2 s, 3 s…, and take(121) stops after the value 120 and
        // then completes; the label shows 120 minus the tick value.
        Observable.interval(1, TimeUnit.SECONDS, clock).take(121).subscribe(new CountdownObserver(binding, 120));

        // At 1 s the tick value is 0, so the label reads 120.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals("重新寄送 (120)", binding.primaryButton.getText().toString());
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        assertEquals("重新寄送 (90)", binding.primaryButton.getText().toString());
        assertFalse(binding.primaryButton.isEnabled());

        // At 120 s the tick value is 119, so the label reads 1.
        clock.advanceTimeBy(89, TimeUnit.SECONDS);
        assertEquals("重新寄送 (1)", binding.primaryButton.getText().toString());
        // At 122 s the last tick (value 120, at 121 s) and the completion have both run, which
        // brings back the bare label and the enabled button.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        assertEquals("重新寄送", binding.primaryButton.getText().toString());
        assertTrue(binding.primaryButton.isEnabled());
    }
}
