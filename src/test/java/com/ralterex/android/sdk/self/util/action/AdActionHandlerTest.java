/*
 * Drives a splash ad's download click end to end against StubAdServer. A tap on the ad's WebView
 * enqueues a DownloadManager request and stores a DownloadRecord in RecordDatabase. The completion
 * broadcast then updates that record and opens the installer, and the package-added receiver sends
 * tracking, deletes the APK and the record and launches the app. Other tests check the
 * confirmation dialog off Wi-Fi and the browser mode set by a system property, and that broadcasts
 * for other downloads or packages change nothing. Each test offers "action-demo" as a splash with
 * click type 1 and removes PKG's records afterwards.
 */
package com.ralterex.android.sdk.self.util.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralterex.android.sdk.Host;
import com.ralterex.android.sdk.LoadedWebViewShadow;
import com.ralterex.android.sdk.self.ads.s.SplashAD;
import com.ralterex.android.sdk.self.ads.s.SplashADListener;
import com.ralterex.android.sdk.selfmedia.b.DownloadRecord;
import com.ralterex.android.sdk.selfmedia.d.a.RecordDatabase;
import com.ralterex.android.sdk.selfmedia.module.receiver.InstallCompleteReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.lang.reflect.Proxy;

import stubs.StubAdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebViewShadow.class)
public class AdActionHandlerTest {

    /**
     * The server builds the package as "com.example." plus the key without dashes, so
     * "action-demo" gives this name, and the download URL ends in it plus ".apk".
     */
    private static final String PKG = "com.example.actiondemo";
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordDatabase db = RecordDatabase.getInstance(app);
    private final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    private StubAdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // Click type 1 makes the server's landing target a /download/ APK URL; the cap of 99
        // leaves room for the repeated loads in a test.
        server.offer("action-demo", "splash", 1, 99);
        // Robolectric's DownloadManager numbers each test's downloads from 0; the table outlives tests.
        db.deleteBy("downloadid", "0");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        db.deleteBy("packagename", PKG);
        // One test sets browser mode, and the property would otherwise reach later tests in the
        // same JVM.
        System.clearProperty("ralterex.browserMode");
    }

    private static String url(String path) {
        return System.getProperty("ralterex.server") + path;
    }

    /** Shows the download splash; the returned click is what its page does when tapped. */
    private Runnable splashClick() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // The listener is a proxy that answers every callback with null, so the splash runs with
        // no reaction to its events.
        new SplashAD(activity, "action-demo", container, 0, 0, (SplashADListener) Proxy.newProxyInstance(
                SplashADListener.class.getClassLoader(), new Class<?>[]{SplashADListener.class},
                (proxy, method, args) -> null));
        // SplashAD puts a frame in the container at once, but the page WebView goes into that
        // frame only after the ad loads, hence the wait.
        ViewGroup frame = (ViewGroup) container.getChildAt(0);
        Host.waitFor(() -> frame.getChildCount() > 0);
        WebView page = (WebView) frame.getChildAt(0);
        // Replays the tap by handing the WebView client the click URL that the server's HTML links
        // to, just as following the link would.
        return () -> shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                url("/click/action-demo?clickFlag=zplay"));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to its receivers before this method
        // returns, so the asserts that follow see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent downloadComplete(long id) {
        return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
    }

    private static Intent packageAdded(String pkg) {
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
    }

    @Test
    public void downloadClickIsFollowedToInstallAndLaunch() throws Exception {
        Host.network(ConnectivityManager.TYPE_WIFI);
        splashClick().run();
        DownloadRecord record = db.findBy("packagename", PKG);
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(dm).getRequest(record.getDownloadId()));
        assertEquals(url("/download/" + PKG + ".apk"), download.getUri().toString());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), PKG + ".apk").getPath(), record.getSavePath());
        assertEquals("action-demo", record.getAppKey());
        // The server's bid ids are the key, a dash and a counter, and the record keeps that id as
        // its request id.
        assertTrue(record.getRequestId().startsWith("action-demo-"));
        // The record keeps the bid's activatedUrls as the targets to ping once the app is
        // installed.
        assertArrayEquals(new String[]{url("/track/action-demo/activate")}, record.getSubmitTarget());

        // The system finishes it under another name, as it does when the planned one is taken.
        File saved = new File(record.getSavePath().replace(".apk", "-1.apk"));
        // The download finishes at a path other than the planned one, so the assert below shows
        // that the save path is re-read from DownloadManager on completion.
        shadowOf(dm).getRequest(record.getDownloadId()).setDestinationUri(Uri.fromFile(saved));
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(downloadComplete(record.getDownloadId()));
        assertEquals(saved.getPath(), db.findBy("packagename", PKG).getSavePath());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer is handed the download's content URI, built from the download id, not a
        // file path.
        assertEquals("content://downloads/all_downloads/" + record.getDownloadId(), installer.getDataString());

        // Creating the file lets the later assert show that install deletes the saved APK.
        assertTrue(saved.createNewFile());
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        // Registers a launcher activity for PKG so the launch after install can resolve a
        // component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Robolectric registers manifest receivers by action alone, so a package: broadcast misses
        // them; the package manager shows the declaration, and the receiver is run as Android would.
        assertEquals(InstallCompleteReceiver.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(packageAdded(PKG), 0).get(0).activityInfo.name);
        new InstallCompleteReceiver().onReceive(app, packageAdded(PKG));
        // Runs the services that the receiver started, which post the events and ping the
        // trackers.
        Host.runStartedServices();
        // events() also holds the ad request bodies, so the count of five includes more than the
        // events posted here.
        Host.waitFor(() -> server.events().size() == 5 && server.hits("/track/action-demo/click") == 1
                && server.hits("/track/action-demo/activate") == 1);
        String events = server.events().toString();
        // Event types 7 and 8 must each be posted with the record's request id and the server's
        // creative id "c1".
        for (int type = 7; type <= 8; type++) {
            assertTrue(events, events.contains("\"requestId\":\"" + record.getRequestId()
                    + "\",\"adId\":\"c1\",\"type\":" + type + ","));
        }
        assertFalse(saved.exists());
        assertNull(db.findBy("packagename", PKG));
        // After the installer, the next activity started is the app's launcher activity.
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void offWifiTheUserDecidesAndBrowserModeOpensTheBrowser() throws Exception {
        // A mobile network makes the click ask the user before downloading.
        Host.network(ConnectivityManager.TYPE_MOBILE);
        Runnable click = splashClick();
        click.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.runStartedServices();
        Host.waitFor(() -> server.hits("/track/action-demo/cancel") == 1);
        assertEquals(0, shadowOf(dm).getRequestCount());

        click.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertNotNull(db.findBy("packagename", PKG));

        // In browser mode the click opens the download URL in the browser through the activity,
        // and the request count stays at one.
        System.setProperty("ralterex.browserMode", "true");
        click.run();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url("/download/" + PKG + ".apk"), browser.getDataString());
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void broadcastsOfOtherDownloadsAndAppsChangeNothing() throws Exception {
        // This download has no record, so its completion must be ignored.
        long other = dm.enqueue(new DownloadManager.Request(Uri.parse(url("/download/other.apk"))));
        shadowOf(shadowOf(dm).getRequest(other)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // This download has a record for PKG but ends failed, so neither the save path nor the
        // installer may follow.
        long failed = dm.enqueue(new DownloadManager.Request(Uri.parse(url("/download/" + PKG + ".apk"))));
        shadowOf(shadowOf(dm).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        db.insert(new DownloadRecord(0, failed, PKG, "/planned.apk", "k", "u", "r", "a", "s", "i", "b", null, "p"));

        broadcast(downloadComplete(other));
        broadcast(downloadComplete(failed));
        new InstallCompleteReceiver().onReceive(app, packageAdded("com.example.stranger"));
        // Across the three deliveries only one service is started.
        assertEquals(1, Host.runStartedServices());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The failed download leaves the planned save path untouched.
        assertEquals("/planned.apk", db.findBy("packagename", PKG).getSavePath());
    }
}
