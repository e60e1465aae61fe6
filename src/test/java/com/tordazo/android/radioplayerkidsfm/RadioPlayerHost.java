package com.tordazo.android.radioplayerkidsfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on these machines: Robolectric does what Android does on a phone. It creates
 * RadioPlayerService as startService does, lets the activity's bindService reach it, launches
 * FullscreenActivity and runs the main looper and the clock until /window/exit ends the process.
 * Run outside surefire (see README); the tests launch the app through the same launch().
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerHost {

    public static FullscreenActivity launch() {
        Application application = RuntimeEnvironment.getApplication();
        RadioPlayerService service = Robolectric.setupService(RadioPlayerService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, RadioPlayerService.class), service.onBind(null));
        return Robolectric.buildActivity(FullscreenActivity.class).setup().get();
    }

    /** Moves the main looper and Robolectric's clock on by one short step. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void run() throws InterruptedException {
        launch();
        while (true) {
            Thread.sleep(10);
            step();
        }
    }
}
