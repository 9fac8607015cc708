/*
 * Drives the shared BaseActivity helpers through a fully set-up ClientActivity under Robolectric.
 * Timed steps advance the paused main looper by hand, so each test checks the state one
 * millisecond before the delay ends and again when it does.
 */
package pl.pridaro.esystaxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    BaseActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
    }

    @Test
    public void workingIndicatorShowsAfterDelayAndHides() {
        // The view is swapped in after the first call, so the setWorking(false) call alone must
        // leave the new view GONE.
        activity.setWorking(true);
        activity.base_working = new View(activity);
        activity.setWorking(false);
        assertEquals(View.GONE, activity.base_working.getVisibility());

        activity.setWorkingDelayed(true);
        // 1999 ms and then 1 ms more bracket the delay: the indicator stays GONE until exactly
        // 2000 ms have passed, then turns VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(View.GONE, activity.base_working.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, activity.base_working.getVisibility());
    }

    @Test
    public void finishDelayedFinishesOnlyAfterDelay() {
        activity.finishDelayed();
        // The same bracketing shows that the finish is posted to run 2000 ms later, not sooner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsUnderTagWithClassNameAndDebugOnlyInDebugBuilds() {
        ShadowLog.clear();
        activity.logi("info");
        activity.logd("debug");
        activity.loge("error", new IllegalStateException());
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BaseActivity.TAG)) {
            lines.append(item.msg).append('\n');
        }
        // Each message is prefixed with the runtime class's simple name and a colon. Debug lines
        // also start with an asterisk and are left out of release builds entirely. The loge line
        // holds only the message text, with the exception not appended to it.
        assertEquals("ClientActivity: info\n" + (BuildConfig.DEBUG ? "*ClientActivity: debug\n" : "")
                + "ClientActivity: error\n", lines.toString());
    }
}
