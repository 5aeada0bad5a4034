/*
 * Tests, under Robolectric, three things: that starting the application starts UpdateService; that
 * the service adds one to "minutesCounter" in the app's prefs for each time-tick broadcast, but
 * only while it lives; and that CounterCustomHelpActivity's progress bar fills to 344 after resume
 * and drops to 0 on stop. Each test moves the main looper's clock by hand, so broadcasts and
 * posted work run only when it is idled.
 */
package com.renrimex;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.renrimex.helpers.UpdateService;
import com.renrimex.rcCode.CounterCustomHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The minute counter service and the counter help screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceAndCounterHelpTest {

    /** The application start starts the service. */
    @Test
    public void applicationStartStartsService() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService takes the oldest start-service intent the application has sent and
        // not yet read, so this expects UpdateService to be the first one.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
    }

    /** Each time tick adds a minute while the service lives; none after it is destroyed. */
    @Test
    public void serviceCountsTicksUntilDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Broadcasts are delivered on the main looper, so the count is read only after idling it;
        // two ticks give 2 because the prefs start empty in each Robolectric test.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, UIApplication.prefs.getInt("minutesCounter", 0));

        // The third tick after destroy must leave the count at 2.
        service.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, UIApplication.prefs.getInt("minutesCounter", 0));
    }

    /** The help screen's progress bar counts up from resume, is reset on stop and counts again on the next resume. */
    @Test
    public void counterHelpProgressRunsOnResumeAndResetsOnStop() {
        ActivityController<CounterCustomHelpActivity> screen = Robolectric.buildActivity(CounterCustomHelpActivity.class).setup();
        ProgressBar progress = screen.get().findViewById(R.id.progressCounterCustomP);
        // After one second of looper time the bar must be partway, above 0 and below its end value
        // 344.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < 344);
        // Four seconds in all is expected to be enough for the bar to reach 344.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(344, progress.getProgress());

        // The reset to 0 must happen during pause and stop themselves, with no idling of the
        // looper.
        screen.pause().stop();
        assertEquals(0, progress.getProgress());
        // The count must start again from 0 on resume and reach 344 within four seconds.
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(344, progress.getProgress());
    }
}
