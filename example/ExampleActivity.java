/*
 * Builds a screen with a 150-pixel strip on top for the banner and a box filling the rest for the
 * splash, then chains the ad formats through their callbacks. The splash's show starts the banner,
 * the banner's show starts the interstitial, and the interstitial shows itself once prepared. The
 * rewarded video loads in parallel from onCreate and shows itself on a later message-loop turn
 * after onReady. The three ad fields are filled as each format starts, and onDestroy releases
 * whichever of them exist.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralterex.android.sdk.self.ads.b.BannerAD;
import com.ralterex.android.sdk.self.ads.b.BannerAdListener;
import com.ralterex.android.sdk.self.ads.i.IntersititialAD;
import com.ralterex.android.sdk.self.ads.i.InterstitialListener;
import com.ralterex.android.sdk.self.ads.s.SplashAD;
import com.ralterex.android.sdk.self.ads.s.SplashADListener;
import com.ralterex.android.sdk.self.entity.AdSize;
import com.ralterex.android.sdk.selfmedia.ads.media.AdCallback;
import com.ralterex.android.sdk.selfmedia.ads.media.MediaAD;

/**
 * A host app's screen: a splash at start, a banner on top, an interstitial shown once prepared
 * and a rewarded video shown once ready. It prints every listener and callback event it gets.
 */
public class ExampleActivity extends Activity {

    private BannerAD banner;
    private IntersititialAD interstitial;
    private MediaAD video;

    /**
     * Prefixes each line so the demo's events can be picked out of the test's standard output.
     */
    static void print(String event) {
        System.out.println("example | " + event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Final so the anonymous splash listener can capture it and pass it to showBanner when the
        // splash shows.
        final FrameLayout bannerBox = new FrameLayout(this);
        FrameLayout splashBox = new FrameLayout(this);
        // The order of addView sets the vertical order: the banner strip comes first at 150
        // pixels, and the splash box below takes the remaining height.
        root.addView(bannerBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 150));
        root.addView(splashBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The SDK keeps one app key per app, the last one given, while the stub server holds one
        // format per app key: each format starts once the one before it has shown.
        new SplashAD(this, "splash-demo", splashBox, 0, 0, new SplashADListener() {
            public void onSplashShow() {
                print("splash onSplashShow");
                // The banner is created only here, so a splash that fails or never shows leaves
                // banner and interstitial null and never starts them.
                showBanner(bannerBox);
            }
            public void onSplashClick() { print("splash onSplashClick"); }
            public void onSplashClose() { print("splash onSplashClose"); }
            public void onSplashFailed(String msg) { print("splash onSplashFailed " + msg); }
        });

        // The field is assigned before loadAd runs, so the runnable posted from onReady can read
        // video.
        video = new MediaAD(this, "reward-demo", "reward-app", new AdCallback() {
            public void onEvent(String request) { print("video onEvent"); }
            public void onShow() { print("video onShow"); }
            public void onReady() {
                print("video onReady");
                // isReady() turns true just after this callback: show on the next turn
                new Handler().post(new Runnable() {
                    public void run() {
                        // The check keeps showVideo from running if the ad is still not ready on
                        // that turn.
                        if (video.isReady()) {
                            video.showVideo();
                        }
                    }
                });
            }
            public void onImpression() { print("video onImpression"); }
            public void onClose() { print("video onClose"); }
            public void onPageClosed(String msg) { print("video onPageClosed"); }
            public void onReward(String orderId, String rewardCt, String rewardName) {
                print("video onReward " + rewardCt + " " + rewardName);
            }
            public void onError(String msg) { print("video onError " + msg); }
        });
        video.loadAd();
    }

    private void showBanner(FrameLayout bannerBox) {
        // Unit 1 makes this a 320 by 50 dp size.
        banner = new BannerAD(this, bannerBox, new AdSize(320, 50, 1), 0, "banner-demo",
                new BannerAdListener() {
                    public void onAdRequest() { print("banner onAdRequest"); }
                    public void onAdRequestFailed(String msg) { print("banner onAdRequestFailed " + msg); }
                    public void onAdShow() {
                        print("banner onAdShow");
                        // The interstitial starts only after the banner has shown, so a failed
                        // banner ends the chain here.
                        showInterstitial();
                    }
                    public void onAdShowFailed() { print("banner onAdShowFailed"); }
                    public void onAdClick() { print("banner onAdClick"); }
                });
    }

    private void showInterstitial() {
        interstitial = new IntersititialAD(this, 0, "interstitial-demo", new InterstitialListener() {
            public void onRequest() { print("interstitial onRequest"); }
            public void onRequestFailed(String msg) { print("interstitial onRequestFailed " + msg); }
            public void onPrepared() {
                print("interstitial onPrepared");
                interstitial.showIntersititial();
            }
            public void onShow() { print("interstitial onShow"); }
            public void onShowFailed() { print("interstitial onShowFailed"); }
            public void onClick() { print("interstitial onClick"); }
            public void onDismiss() { print("interstitial onDismiss"); }
        });
        // Preparing comes after the assignment above because onPrepared reads the interstitial
        // field to show it.
        interstitial.prepareIntersititial();
    }

    @Override
    protected void onDestroy() {
        // Banner and interstitial stay null when the chain stopped early, hence the checks; video
        // is always created in onCreate.
        if (banner != null) {
            banner.destory();
        }
        if (interstitial != null) {
            interstitial.destory();
        }
        video.destroy();
        super.onDestroy();
    }
}
