/*
 * Starts the stub server and makes every media source report a 3000 ms duration with no
 * preparation delay, so the video can prepare and complete. It then builds and resumes the
 * activity. For 8 seconds of wall time it repeatedly calls Host.idle(50) and
 * Host.runStartedServices with 20 ms sleeps in between. Finally it tears the activity down, which
 * runs its onDestroy, and stops the server.
 */
package example;

import com.ralterex.android.sdk.Host;
import com.ralterex.android.sdk.LoadedWebViewShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubAdServer;

/**
 * Runs ExampleActivity with Robolectric as the Android host, against the stub ad server: Android's
 * part here is the page engine, the media player, the clock and starting the SDK's services.
 * mvn -B test -Dtest=ExampleHostRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebViewShadow.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        StubAdServer server = Host.startServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<ExampleActivity> app =
                Robolectric.buildActivity(ExampleActivity.class).setup();
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            Host.idle(50);
            Host.runStartedServices();
            Thread.sleep(20);
        }
        app.pause().stop().destroy();
        server.stop();
    }
}
