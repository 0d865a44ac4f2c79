/*
 * Loads, downloads and plays a rewarded video ad for a host Activity, then shows the ad's HTML
 * landing page. loadAd builds a JSON request off the main thread and sends it. On success it
 * stores the parsed AdResponse and posts MSG_DOWNLOAD to uiHandler, whose worker thread saves the
 * video file and marks the ad ready. showVideo opens a full-screen dialog whose AdContainer stacks
 * the landing-page WebView under a player layout; playback is prepared through MSG_PREPARE, and
 * when it completes the player layout is removed to reveal the page. Flags reset by each loadAd
 * keep the impression, completion and finish reports to one send per load, while countdownRun,
 * closed and foreground steer the countdown threads.
 */
package com.ralterex.android.sdk.selfmedia.ads.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.android.sdk.self.util.net.AdRequestCallback;
import com.ralterex.android.sdk.self.util.action.AdActionHandler;
import com.ralterex.android.sdk.self.util.action.AdActionHandler.ClickCallback;
import com.ralterex.android.sdk.self.core.EventSubmitter;
import com.ralterex.android.sdk.self.config.AppConfig;
import com.ralterex.android.sdk.selfmedia.b.AdEventEntity;
import com.ralterex.android.sdk.selfmedia.model.AdResponse;
import com.ralterex.android.sdk.selfmedia.module.service.ADEventReport;
import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.self.util.net.AdRequest;
import com.ralterex.android.sdk.self.util.prefs.SdkPreferences;
import com.ralterex.android.sdk.selfmedia.view.AdContainer;
import com.ralterex.android.sdk.selfmedia.view.DrawableUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激励视频广告。
 */
public final class MediaAD implements com.ralterex.android.sdk.selfmedia.ads.media.AdCallback, AdContainer.ForegroundListener {
   /**
    * Message codes for uiHandler. MSG_DOWNLOAD starts fetching the video of the loaded response.
    * MSG_PREPARE carries a file path in obj and prepares the current player with it.
    */
   private static final int MSG_DOWNLOAD = 1;
   private static final int MSG_PREPARE = 2;
   /**
    * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
    * that constructs MediaAD. Construction must therefore happen on a Looper thread, in practice
    * the main thread, and both messages are then handled there.
    */
   final Handler uiHandler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
         switch(msg.what) {
            case MSG_DOWNLOAD:
               // The message is queued only after a successful response sets adResponse; the null
               // check skips the download when no response is stored.
               if(MediaAD.this.adResponse != null) {
                  // The host's onShow fires here, when the download starts, not when the dialog
                  // appears.
                  MediaAD.this.onShow();
                  // The URL is read on the UI thread and captured as a final local for the worker
                  // thread below.
                  final String url = MediaAD.this.adResponse.getVideoUrl();
                  // The callback stores the local file path on the same response object, so
                  // showVideo later finds it through nowPlaying.
                  final MediaAD.DownloadCallback downloadCallback = new MediaAD.DownloadCallback() {
                     @Override
                     public final void onDownloaded(final String path) {
                        MediaAD.this.adResponse.setVideoPath(path);
                        // This runs on the UI thread through runOnUiThread. adState is set before
                        // onReady, so a caller may check isReady and show from inside onReady.
                        MediaAD.this.adState = MediaAD.AdState.STATE_READY;
                        MediaAD.this.callback.onReady();
                     }
                  };

                  // Network and disk work run on a plain thread so the UI thread is not blocked.
                  // Success comes back through runOnUiThread, but errors are reported from this
                  // worker thread, so the host's onError runs off the UI thread in that case.
                  Thread t = new Thread(new Runnable() {
                     @Override
                     public final void run() {
                        // Videos are saved in a dot-prefixed folder under the external storage
                        // root, which mkdirs creates on first use.
                        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.zplay/zplayAD/media/";
                        File dir = new File(pathName);
                        // onError reports a directory that can be neither found nor created, and a
                        // download that fails.
                        if(dir.exists() || dir.mkdirs()) {
                           String fileExtension = AdActionHandler.getFileExtension(url);
                           // Each file is named by the current time in ms plus the extension taken
                           // from the URL, so every download writes a new file. Files are deleted
                           // by the close button, and a partial one when its download fails.
                           File file = new File(dir + "/" + System.currentTimeMillis() + "." + fileExtension);
                           FileOutputStream fos = null;
                           HttpURLConnection conn = null;

                           // The response body is streamed straight into the file until read
                           // returns -1.
                           try {
                              URL videoUrl = new URL(url);
                              conn = (HttpURLConnection)videoUrl.openConnection();
                              int size = conn.getContentLength();
                              InputStream is = conn.getInputStream();
                              byte[] buf = new byte[2048];
                              fos = new FileOutputStream(file);
                              int len = 0;

                              int read;
                              // Each chunk is written to disk as soon as it is read, so memory use
                              // stays at the 2048-byte buffer whatever the video size.
                              while((read = is.read(buf)) != -1) {
                                 fos.write(buf, 0, read);
                                 float lastPercent = (float)len / size;
                                 len += read;
                                 int currentPercent = (int)((float)len / size * 100.0F);
                                 if(currentPercent > (int)(lastPercent * 100.0F) && downloadCallback != null && MediaAD.this.activity != null) {
                                    MediaAD.this.activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public final void run() {
                                       }
                                    });
                                 }
                              }

                              // The stream is flushed before the path is handed on, so the player
                              // reads a complete file; the stream itself is closed in finally.
                              fos.flush();
                              final String path = file.getPath();
                              // With no activity the path is never delivered, so the state stays
                              // LOADED and isReady stays false.
                              if(downloadCallback != null && MediaAD.this.activity != null) {
                                 MediaAD.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                       downloadCallback.onDownloaded(path);
                                    }
                                 });
                              }
                           } catch (IOException ex) {
                              ex.printStackTrace();
                              // A partial file is removed, and the caller hears of the failure.
                              file.delete();
                              MediaAD.this.onError("下载失败");
                           } catch (ArithmeticException ex) {
                              ex.printStackTrace();
                           } finally {
                              if(fos != null) {
                                 try {
                                    fos.close();
                                 } catch (IOException ex) {
                                    ex.printStackTrace();
                                 }
                              }

                              if(conn != null) {
                                 conn.disconnect();
                              }
                           }

                        } else {
                           MediaAD.this.onError("下载失败");
                        }
                     }
                  });
                  t.start();
               }
               break;
            case MSG_PREPARE:
               // obj is the video path from showVideo. The player was created by createVideoLayout
               // just before, so it is in the Idle state that setDataSource needs.
               String videoPath = (String)msg.obj;

               try {
                  MediaAD.this.player.setDataSource(videoPath);
                  // Preparing is asynchronous; the OnPreparedListener set in createVideoLayout
                  // sizes the surface and starts playback. Failures here are only printed, and no
                  // error callback fires from this path.
                  MediaAD.this.player.prepareAsync();
               } catch (IllegalArgumentException ex) {
                  ex.printStackTrace();
               } catch (IllegalStateException ex) {
                  ex.printStackTrace();
               } catch (IOException ex) {
                  ex.printStackTrace();
               }
               break;
            default:
               break;
         }

      }
   };
   /**
    * Landing-page view, replaced on each showVideo; the HTML of nowPlaying is loaded into it after
    * the dialog shows.
    */
   private WebView webView;
   /**
    * Registered in the constructor and unregistered by destroy; receiverRegistered stops a second
    * unregister.
    */
   private MediaAD.RewardReceiver rewardReceiver;
   /**
    * Runs the landing page's 10-second timeout and its 1-second progress polls.
    */
   private Handler mainHandler;
   private boolean receiverRegistered;
   /**
    * Host listener that receives the ready, show, impression, reward, error and close events this
    * class forwards.
    */
   com.ralterex.android.sdk.selfmedia.ads.media.AdCallback callback;
   Activity activity;
   String adLocationId;
   AdContainer rootView;
   FrameLayout playerLayout;
   Dialog dialog;
   /**
    * Video size in pixels: first the decoded size, then overwritten in onPrepared with the
    * on-screen size.
    */
   private int videoWidth;
   private int videoHeight;
   /**
    * Set by pause only when it actually stopped a playing player, so resume restarts playback only
    * in that case.
    */
   private boolean resumeOnShow;
   private boolean pending;
   /**
    * True after the first foreground completion of this load, so replays do not resend the
    * completion trackers. Reset by loadAd.
    */
   private boolean completed;
   MediaPlayer player;
   /**
    * Stamp of the most recent auto-hide timer. An older timer that finds a newer stamp leaves the
    * voice button alone.
    */
   long lastShowTime;
   /**
    * pageReady and playbackFinished must both be true before the finish report is sent, and
    * endTracked makes sure it goes out only once. displayTracked does the same for the impression
    * report. All four are reset by loadAd.
    */
   private boolean pageReady;
   private boolean playbackFinished;
   private boolean displayTracked;
   private boolean endTracked;
   /**
    * adResponse is the latest loaded ad. nowPlaying is the one showVideo took, so a later loadAd
    * can replace adResponse without touching the ad on screen.
    */
   AdResponse adResponse;
   /**
    * Holds one of the AdState constants; isReady and showVideo both require STATE_READY.
    */
   int adState;
   AdResponse nowPlaying;
   ImageView voiceButton;
   /**
    * VolumeState of the current player; reset to UNMUTED each time a new player is built.
    */
   private int volumeState;
   TextView countdownText;
   /**
    * destroyed stops loading, showing and click handling after destroy. closed is set by the close
    * button and ends the countdown threads.
    */
   boolean destroyed;
   boolean closed;
   /**
    * Bumped by each new countdown; a countdown thread whose captured number no longer matches ends
    * after its current sleep.
    */
   int countdownRun;
   /**
    * Written by pause and resume; read by the countdown threads and the completion listener.
    */
   boolean foreground;

   /**
    * Stores the app key in preferences, where later requests and event reports read it back. It
    * also registers the reward receiver for the whole life of the instance, so destroy must be
    * called to unregister it.
    */
   public MediaAD(final Activity activity, final String adLocationId, final String appKey, final com.ralterex.android.sdk.selfmedia.ads.media.AdCallback callback) {
      this.activity = activity;
      this.adLocationId = adLocationId;
      this.callback = callback;
      this.destroyed = false;
      this.foreground = true;
      this.mainHandler = new Handler();
      DebugLog.debug("MediaAD", "视频Create");
      SdkPreferences.putString(activity, "media_appKey", appKey);
      this.rewardReceiver = new MediaAD.RewardReceiver();
      IntentFilter intentFilter = new IntentFilter();
      // Only broadcasts carrying this action reach RewardReceiver.
      intentFilter.addAction("com.zplay.android.action.REWARD");
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         // Only broadcasts from this app are delivered.
         activity.registerReceiver(this.rewardReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         // Before API 33 the receiver is exported, so only senders that hold the app's own signature
         // permission from the manifest are delivered.
         activity.registerReceiver(this.rewardReceiver, intentFilter, activity.getPackageName() + ".permission.REWARD", null);
      }
      this.receiverRegistered = true;
   }

   /**
    * Starts a new load unless the instance is destroyed or asleep. The result arrives
    * asynchronously: onError on failure, or STATE_LOADED followed by the download and onReady.
    * Calling it again replaces adResponse and clears the per-load tracking flags.
    */
   public final void loadAd() {
      if(!this.destroyed) {
         // The wake time is written by a code 1007 response. Until it passes, each call fails at
         // once with an error and sends no request.
         long waketime = SdkPreferences.getLong(this.activity, "mediawaketime");
         if(System.currentTimeMillis() < waketime) {
            this.onError("睡眠");
         } else {
            // Per-load flags are cleared before the request, so reports and completion handling
            // start fresh for the new ad.
            this.adState = MediaAD.AdState.STATE_IDLE;
            this.completed = false;
            this.pending = false;
            this.playbackFinished = false;
            this.pageReady = false;
            this.endTracked = false;
            this.displayTracked = false;
            if(!this.destroyed) {
               if(this.activity == null) {
                  this.onError("");
               } else {
                  // The server URL comes from AppConfig; adRequest carries the JSON body built
                  // below.
                  final AdRequest adRequest = new AdRequest(AppConfig.ConfigProvider.getServerUrl(), this.activity);

                  // The body is built in doInBackground and sent from onPostExecute, which
                  // AsyncTask runs on the main thread.
                  AsyncTask sendTask = new AsyncTask() {
                     @Override
                     protected final Object doInBackground(Object[] params) {
                        return this.buildRequest();
                     }

                     // Returns true once the body is set on adRequest. Any exception while
                     // building it gives false, and onPostExecute then reports an error.
                     private Boolean buildRequest() {
                        try {
                           JSONObject request = new JSONObject();
                           request.put("id", "0");
                           request.put("uuid", SdkPreferences.getString(MediaAD.this.activity, "media_uuid"));
                           JSONObject initBackData = new JSONObject("{}");
                           request.put("initBackData", initBackData);
                           request.put("adLocationID", MediaAD.this.adLocationId);
                           request.put("sdkVersion", "androidmedia1.2.1.2");
                           request.put("test", "0");
                           Activity ctx = MediaAD.this.activity;
                           Point point = new Point();
                           // getRealSize gives the full display size, system bars included; its
                           // width and height feed the impression info.
                           ctx.getWindowManager().getDefaultDisplay().getRealSize(point);
                           int deviceWidth = point.x;
                           int deviceHeight = point.y;
                           // Impression, device and app info are built by EventSubmitter. The app
                           // key read back here is the one the constructor stored.
                           request.put("imp", EventSubmitter.buildImpInfo(deviceWidth, deviceHeight));
                           request.put("device", EventSubmitter.buildDeviceInfo(MediaAD.this.activity, false));
                           request.put("app", EventSubmitter.buildAppInfo(MediaAD.this.activity, SdkPreferences.getString(MediaAD.this.activity, "media_appKey")));
                           DebugLog.info("MediaAD", "request= " + request.toString());
                           // Setting the body is this method's only effect on adRequest; sending
                           // waits for onPostExecute.
                           adRequest.setBody(request);
                           return Boolean.valueOf(true);
                        } catch (Exception ex) {
                           DebugLog.error("MediaAD", "参数获取错误", ex);
                           return Boolean.valueOf(false);
                        }
                     }

                     @Override
                     protected final void onPostExecute(final Object result) {
                        // The Boolean from buildRequest decides whether anything is sent at all.
                        if(((Boolean)result).booleanValue()) {
                           adRequest.send(new AdRequestCallback() {
                              @Override
                              @SuppressLint("SimpleDateFormat")
                              public final void onResponse(String responseData, String requestData) {
                                 // A null response means no reply was received.
                                 if(responseData == null) {
                                    MediaAD.this.onError("");
                                    DebugLog.debug("MediaAD", "无法连接到服务器");
                                 } else if(!MediaAD.this.destroyed) {
                                    try {
                                       JSONObject json = new JSONObject(responseData);
                                       int code = json.getInt("code");
                                       String seatbid = json.optString("seatbid");
                                       String errMsg;
                                       int req;
                                       long wakeTime;
                                       if(code != 0) {
                                          // Code 1007 puts loading to sleep. The duration is the
                                          // stored mediasleep value in seconds, or 1800 if none is
                                          // stored. 1800 * 1000 ms added to now gives a wake time
                                          // 30 minutes ahead, which loadAd checks before each
                                          // request.
                                          if(code == 1007) {
                                             req = SdkPreferences.getInt(MediaAD.this.activity, "mediasleep", 1800);
                                             DebugLog.debug("MediaAD", "睡眠时间:" + req + "秒");
                                             wakeTime = (long)req * 1000L + System.currentTimeMillis();
                                             SdkPreferences.putLong(MediaAD.this.activity, "mediawaketime", wakeTime);
                                             String fmt = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(wakeTime));
                                             DebugLog.warn("MediaAD", "达到请求上限,下次请求:" + fmt);
                                             MediaAD.this.onError("达到请求上限,下次请求:" + fmt);
                                          } else {
                                             // Any other nonzero code passes the server's message
                                             // field to onError. A missing message makes getString
                                             // throw, and control lands in the JSONException
                                             // branch.
                                             errMsg = json.getString("message");
                                             MediaAD.this.onError(errMsg);
                                          }
                                       } else if(code == 0 && !"null".equals(seatbid)) {
                                          // Writes back the stored sleep value, or the 1800
                                          // default, so the key is present for the next 1007.
                                          req = SdkPreferences.getInt(MediaAD.this.activity, "mediasleep", 1800);
                                          SdkPreferences.putInt(MediaAD.this.activity, "mediasleep", req);
                                          // adResponse must be set before MSG_DOWNLOAD is handled,
                                          // since the handler skips the download when it is null.
                                          MediaAD.this.adResponse = EventSubmitter.parseResponse(json);
                                          MediaAD.this.adState = MediaAD.AdState.STATE_LOADED;
                                          MediaAD.this.uiHandler.sendEmptyMessage(MSG_DOWNLOAD);
                                          // The request body text, not the response, is handed to
                                          // the host through onEvent.
                                          MediaAD.this.onEvent(requestData);
                                       } else if(code == 0 && "null".equals(seatbid) || code < 0) {
                                          DebugLog.warn("MediaAD", "激励视频无广告");
                                          MediaAD.this.onError("无填充");
                                       }
                                    } catch (JSONException ex) {
                                       MediaAD.this.onError("视频请求失败");
                                       DebugLog.error("MediaAD", "视频请求失败", ex);
                                       ex.printStackTrace();
                                    }

                                 }
                              }
                           });
                        } else {
                           MediaAD.this.onError("参数获取错误");
                        }

                        super.onPostExecute(result);
                     }
                  };
                  // Started with no arguments; the task uses only the state captured above.
                  sendTask.execute();
               }
            }
         }
      }
   }

   /**
    * True only between a finished download and the next showVideo, which moves the state to
    * SHOWING; destroy makes it false at once.
    */
   public final boolean isReady() {
      return !this.destroyed && this.adState == MediaAD.AdState.STATE_READY;
   }

   /**
    * Reports a show event to ADEventReport first, even when the ad is not ready. It then opens the
    * dialog only if nowPlaying has a downloaded file and the state is READY; otherwise it logs and
    * returns with no callback.
    */
   public final void showVideo() {
      this.nowPlaying = this.adResponse;
      AdResponse adResponseNowPlaying = this.nowPlaying;

      try {
         DebugLog.info("MediaAD", "adResponse.getRequestBackData()" + (adResponseNowPlaying == null?"":adResponseNowPlaying.getRequestBackData()));
         // Without a response, the entity is filled with empty strings and a fixed default JSON
         // text for the request back data.
         AdEventEntity entity = new AdEventEntity(SdkPreferences.getString(this.activity, "media_appKey"), SdkPreferences.getString(this.activity, "media_uuid"), adResponseNowPlaying == null?"":adResponseNowPlaying.getAdId(), adResponseNowPlaying == null?"":adResponseNowPlaying.getAdLocationId(), 10, 1, 9999, 1, "{}", adResponseNowPlaying == null?"{\"adPrice\":\"\",\"adChannel\":\"\",\"sspId\":\"\",\"adType\":\"3\",\"adLocationID\":\"\"}":adResponseNowPlaying.getRequestBackData(), adResponseNowPlaying == null?"":adResponseNowPlaying.getCreativeId(), adResponseNowPlaying == null?"":adResponseNowPlaying.getSspId(), (String)null, 0L, 0L, 0, 0);
         Context context = this.activity;
         Intent intent = new Intent(context, ADEventReport.class);
         intent.putExtra("entity", entity);
         // The report is handed to a started service; any failure to build or start it is only
         // logged.
         context.startService(intent);
      } catch (Exception ex) {
         DebugLog.error("MediaAD", "onIntersititialCallShow report error", ex);
      }

      if(!this.destroyed) {
         // Checks nowPlaying, its saved path and STATE_READY. A second call after showing fails
         // the state check, because the state is already SHOWING or later.
         if(this.nowPlaying != null && this.nowPlaying.getVideoPath() != null && this.nowPlaying.getVideoPath().length() != 0 && this.adState == MediaAD.AdState.STATE_READY) {
            final String videoPath = this.nowPlaying.getVideoPath();

            try {
               // A file deleted since the download, for example by an earlier close, ends the call
               // here with the state still READY.
               if(!(new File(videoPath)).exists()) {
                  DebugLog.debug("MediaAD", "视频文件丢失了");
                  return;
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            // a fullscreen host activity gets a fullscreen dialog theme
            int styleresource = EventSubmitter.isFullScreen(this.activity)
                    ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                    : android.R.style.Theme_Translucent_NoTitleBar;

            this.dialog = new Dialog(this.activity, styleresource);
            // Neither outside taps nor the back key dismiss the dialog; only the landing page's
            // close button cancels it.
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setCancelable(false);
            // The screen stays on while the ad is up.
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // AdContainer gets this instance as its ForegroundListener, so foreground changes
            // arrive in onForegroundChanged and pause or resume the player.
            this.rootView = new AdContainer(this.activity, this);
            final AdResponse response = this.nowPlaying;
            // Built before the player layout, so webView is already set when the HTML load below
            // runs.
            FrameLayout videoWV = this.createVideoWebView(response);
            this.playerLayout = this.createVideoLayout(this.nowPlaying);
            LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The order of addView sets the stacking: the landing page goes in first and sits
            // under the player layout, which covers it until completion removes that layout.
            this.rootView.addView(videoWV, params1);
            LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.rootView.addView(this.playerLayout, params2);
            Log.d("MediaAD", "adResponseNowPlaying.getEvUrl()" + (this.nowPlaying == null ? 1 : 0));
            this.dialog.setContentView(this.rootView);
            this.dialog.show();
            if(this.webView != null && this.nowPlaying != null) {
               // The HTML is loaded with no base URL; its navigations are handled as clicks by
               // LandingPageClient.
               this.webView.loadDataWithBaseURL(null, this.nowPlaying.getHtml(), "text/html", "UTF-8", null);
            }

            // Preparing is queued 300 ms after the dialog shows instead of running here. The
            // SurfaceHolder callback attaches the display once the surface is created.
            Message message = new Message();
            message.what = MSG_PREPARE;
            message.obj = videoPath;
            this.uiHandler.sendMessageDelayed(message, 300L);
            // The state moves to SHOWING at once; onPrepared moves it to PLAYING when the video
            // starts.
            this.adState = MediaAD.AdState.STATE_SHOWING;
         } else {
            DebugLog.debug("MediaAD", "视频还没有加载好");
         }
      }

   }

   /**
    * Called for taps on the video area. It hides the voice button if it is visible; otherwise it
    * shows the button again with a fresh three-second auto-hide.
    */
   final void toggleControls() {
      if(this.voiceButton.getVisibility() == View.VISIBLE) {
         this.voiceButton.setVisibility(View.GONE);
      } else {
         this.scheduleAutoHide();
      }

   }

   /**
    * Shows the voice button and starts a thread that hides it after three seconds, unless a newer
    * call has started its own timer. Each thread stamps lastShowTime itself and compares after
    * sleeping. With calls at 0 s and 2 s, the first thread sees the newer stamp at 3 s and does
    * nothing, while the second hides the button at 5 s.
    */
   final void scheduleAutoHide() {
      this.voiceButton.setVisibility(View.VISIBLE);
      Thread timerThread = new Thread(new Runnable() {
         @Override
         public final void run() {
            MediaAD.this.lastShowTime = System.currentTimeMillis();
            long myShowTime = MediaAD.this.lastShowTime;

            try {
               Thread.sleep(3000L);
            } catch (InterruptedException ex) {
               ex.printStackTrace();
            }

            if(MediaAD.this.activity != null && myShowTime == MediaAD.this.lastShowTime) {
               DebugLog.debug("MediaAD", "执行自动隐藏");
               // View changes must happen on the UI thread, so the hide is posted from this timer
               // thread.
               MediaAD.this.activity.runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                     MediaAD.this.voiceButton.setVisibility(View.GONE);
                  }
               });
            } else {
               DebugLog.debug("MediaAD", "本次自动隐藏失效");
            }

         }
      });
      timerThread.start();
   }

   /**
    * Builds a new MediaPlayer with its view tree and wires every player listener; returns null
    * when destroyed or without an activity. Each call replaces player, countdownText, voiceButton
    * and volumeState, so the replay button gets a fresh player in the Idle state.
    */
   private FrameLayout createVideoLayout(final AdResponse adResponse) {
      if(!this.destroyed && this.activity != null) {
         final SurfaceView surfaceView = new SurfaceView(this.activity);
         final Display display = this.activity.getWindowManager().getDefaultDisplay();
         final SurfaceHolder holder = surfaceView.getHolder();
         this.player = new MediaPlayer();
         // STREAM_MUSIC ties the ad's sound to the media volume.
         this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
         FrameLayout root = new FrameLayout(this.activity);
         root.setBackgroundColor(Color.BLACK);
         // A clickable root consumes touches on the black margins, so they do not reach the
         // landing page below.
         root.setClickable(true);
         // The body wraps the surface, whose size onPrepared sets, and keeps it centred; taps on
         // it toggle the voice button.
         FrameLayout body = new FrameLayout(this.activity);
         LayoutParams bodyLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         bodyLp.gravity = Gravity.CENTER;
         root.addView(body, bodyLp);
         body.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
               MediaAD.this.toggleControls();
            }
         });
         body.addView(surfaceView);
         this.countdownText = new TextView(this.activity);
         this.countdownText.setTextSize(14.0F);
         this.countdownText.setTextColor(Color.WHITE);
         Drawable drawable = DrawableUtil.getDrawable("zplayad_media_countdownbg", this.activity);
         this.countdownText.setBackgroundDrawable(drawable);
         // 17 is the value of Gravity.CENTER, which centres the seconds in the badge.
         this.countdownText.setGravity(17);
         // A 35 dp square badge in the bottom-left corner, 4 dp from each edge; dipToPx converts
         // dp to pixels for this screen.
         LayoutParams textLp = new LayoutParams(EventSubmitter.dipToPx(this.activity, 35), EventSubmitter.dipToPx(this.activity, 35));
         textLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
         textLp.bottomMargin = EventSubmitter.dipToPx(this.activity, 4);
         textLp.leftMargin = EventSubmitter.dipToPx(this.activity, 4);
         body.addView(this.countdownText, textLp);
         this.voiceButton = new ImageView(this.activity);
         this.volumeState = MediaAD.VolumeState.UNMUTED;
         Drawable voiceDrawable = DrawableUtil.getDrawable("zplayad_media_voice", this.activity);
         this.voiceButton.setBackgroundDrawable(voiceDrawable);
         // Mutes by setting both channel volumes to zero and swaps the icon; the next tap restores
         // full volume. The state is kept in volumeState, not read from the player.
         this.voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
               if(MediaAD.this.volumeState == MediaAD.VolumeState.UNMUTED) {
                  MediaAD.this.player.setVolume(0.0F, 0.0F);
                  Drawable mutedDrawable = DrawableUtil.getDrawable("zplayad_media_novoice", MediaAD.this.activity);
                  MediaAD.this.voiceButton.setBackgroundDrawable(mutedDrawable);
                  MediaAD.this.volumeState = MediaAD.VolumeState.MUTED;
               } else if(MediaAD.this.activity != null) {
                  MediaAD.this.player.setVolume(1.0F, 1.0F);
                  Drawable unmutedDrawable = DrawableUtil.getDrawable("zplayad_media_voice", MediaAD.this.activity);
                  MediaAD.this.voiceButton.setBackgroundDrawable(unmutedDrawable);
                  MediaAD.this.volumeState = MediaAD.VolumeState.UNMUTED;
               }

            }
         });
         LayoutParams voiceLp = new LayoutParams(EventSubmitter.dipToPx(this.activity, 35), EventSubmitter.dipToPx(this.activity, 35));
         voiceLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
         voiceLp.bottomMargin = EventSubmitter.dipToPx(this.activity, 4);
         voiceLp.rightMargin = EventSubmitter.dipToPx(this.activity, 4);
         body.addView(this.voiceButton, voiceLp);
         // The surface is created asynchronously after the view is attached, so the player gets
         // its display only in surfaceCreated.
         holder.addCallback(new Callback() {
            @Override
            public final void surfaceCreated(SurfaceHolder holder) {
               MediaAD.this.player.setDisplay(holder);
            }

            @Override
            public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public final void surfaceDestroyed(SurfaceHolder holder) {
               DebugLog.debug("MediaAD", "surfaceDestroyed Surface销毁");
            }
         });
         // Ignored since API 11.
         holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
         // Runs when playback ends, including after an error the error listener leaves unhandled.
         // Nothing at all happens while the ad is in the background.
         this.player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
               if(MediaAD.this.foreground) {
                  DebugLog.debug("MediaAD", "播放完成");
                  // The completion report goes out only on the first completion of this load.
                  // completed is set even without an activity, so later completions skip the
                  // report too.
                  if(!MediaAD.this.completed) {
                     if(MediaAD.this.activity != null) {
                        EventSubmitter.submit(MediaAD.this.activity, adResponse.getCompleteTrackers(), adResponse.getReportFlag(), new AdEventEntity(SdkPreferences.getString(MediaAD.this.activity, "media_appKey"), SdkPreferences.getString(MediaAD.this.activity, "media_uuid"), adResponse.getAdId(), adResponse.getAdSource(), adResponse.getAdLocationId(), 1, 1, 9999, 1, SdkPreferences.getString(MediaAD.this.activity, "media_initBackData"), adResponse.getRequestBackData(), adResponse.getCreativeId(), adResponse.getSspId(), (String)null, adResponse.getExtraInfo()));
                     }
                  }

                  MediaAD.this.completed = true;
                  if(MediaAD.this.player != null) {
                     // The player is released at once; the replay button builds a new one rather
                     // than reusing this one.
                     MediaAD.this.player.release();
                  }

                  // Removing the player layout uncovers the landing page beneath.
                  MediaAD.this.rootView.removeView(MediaAD.this.playerLayout);
                  MediaAD.this.playbackFinished = true;
                  // Whichever of a finished video or a loaded page arrives second sends the finish
                  // report, here or in onPageFinished, and endTracked blocks the other.
                  if(MediaAD.this.activity != null && MediaAD.this.playbackFinished && MediaAD.this.pageReady && !MediaAD.this.endTracked) {
                     MediaAD.this.endTracked = true;
                     EventSubmitter.submit(MediaAD.this.activity, adResponse.getFinishTrackers(), adResponse.getReportFlag(), new AdEventEntity(SdkPreferences.getString(MediaAD.this.activity, "media_appKey"), SdkPreferences.getString(MediaAD.this.activity, "media_uuid"), adResponse.getAdId(), adResponse.getAdSource(), adResponse.getAdLocationId(), 4, 1, 9999, 1, SdkPreferences.getString(MediaAD.this.activity, "media_initBackData"), adResponse.getRequestBackData(), adResponse.getCreativeId(), adResponse.getSspId(), (String)null, adResponse.getExtraInfo()));
                  }

                  // closed is cleared, not set, so completion itself does not end a running
                  // countdown.
                  MediaAD.this.closed = false;
               }

            }
         });
         // Only logs. Returning false tells MediaPlayer the error was not handled, so it calls the
         // completion listener, which then shows the landing page.
         this.player.setOnErrorListener(new OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
               DebugLog.debug("MediaAD", "Play Error:::onError called");
               switch(what) {
                  case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                     DebugLog.debug("MediaAD", "Play Error:::MEDIA_ERROR_UNKNOWN");
                     break;
                  case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                     DebugLog.debug("MediaAD", "Play Error:::MEDIA_ERROR_SERVER_DIED");
                     break;
                  default:
                     break;
               }

               return false;
            }
         });
         this.player.setOnInfoListener(new OnInfoListener() {
            @Override
            public final boolean onInfo(MediaPlayer mp, int what, int extra) {
               return false;
            }
         });
         this.player.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mp) {
               // The duration comes in milliseconds and is stored as whole seconds: 15500 ms
               // becomes 15. A non-positive value keeps the old duration.
               int dur = MediaAD.this.player.getDuration();
               if(dur > 0 && MediaAD.this.adResponse != null) {
                  MediaAD.this.adResponse.setVideoDuration(dur / 1000);
               }

               MediaAD.this.videoWidth = MediaAD.this.player.getVideoWidth();
               MediaAD.this.videoHeight = MediaAD.this.player.getVideoHeight();
               // Fits the video inside the display while keeping its aspect ratio. For a 640x480
               // video on a 1280x720 display, scale = max(0.5, 0.667) = 0.667, giving 960x720
               // after rounding up; a video larger than the display gets a scale above 1 and
               // shrinks.
               float scale = Math.max((float)MediaAD.this.videoWidth / display.getWidth(), (float)MediaAD.this.videoHeight / display.getHeight());
               MediaAD.this.videoWidth = (int)Math.ceil(MediaAD.this.videoWidth / scale);
               MediaAD.this.videoHeight = (int)Math.ceil(MediaAD.this.videoHeight / scale);
               LayoutParams lp = new LayoutParams(MediaAD.this.videoWidth, MediaAD.this.videoHeight);
               lp.gravity = Gravity.CENTER;
               surfaceView.setLayoutParams(lp);
               MediaAD.this.player.start();
               // The host's impression callback fires on every prepare, replays included, while
               // reportImpression sends its trackers only once per load.
               MediaAD.this.reportImpression(adResponse);
               // Set after start, so isReady stays false during playback.
               MediaAD.this.adState = MediaAD.AdState.STATE_PLAYING;
               MediaAD.this.scheduleAutoHide();
               MediaAD.this.playerLayout.removeView(null);
               // Clears any earlier close so the new countdown is not ended straight away.
               MediaAD.this.closed = false;
               // The countdown starts from the duration in seconds: 15 shows 15s, then drops by
               // one for each foreground second down to 0s.
               final int countdown = adResponse.getVideoDuration();
               MediaAD.this.countdownText.setText(String.valueOf(countdown) + "s");
               // The countdown ticks once a second, only while in the foreground. It stops at 0,
               // when the close button sets closed, or when a newer countdown starts. Text updates
               // go through runOnUiThread.
               final int run = ++MediaAD.this.countdownRun;
               Thread timerThread = new Thread(new Runnable() {
                  int remaining;

                  @Override
                  public final void run() {
                     // remaining is a field of this Runnable so the UI-thread runnable below reads
                     // its latest value.
                     this.remaining = countdown;

                     while(this.remaining > 0 && !MediaAD.this.closed && run == MediaAD.this.countdownRun) {
                        try {
                           Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                           ex.printStackTrace();
                        }

                        if(MediaAD.this.foreground) {
                           --this.remaining;
                           if(MediaAD.this.activity != null) {
                              MediaAD.this.activity.runOnUiThread(new Runnable() {
                                 @Override
                                 public final void run() {
                                    if(MediaAD.this.countdownText != null) {
                                       MediaAD.this.countdownText.setText(String.valueOf(remaining) + "s");
                                    }

                                 }
                              });
                           }
                        }
                     }

                  }
               });
               timerThread.start();
            }
         });
         this.player.setOnSeekCompleteListener(new OnSeekCompleteListener() {
            @Override
            public final void onSeekComplete(MediaPlayer mp) {
               DebugLog.debug("MediaAD", "Seek Completion onSeekComplete called");
            }
         });
         this.player.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
            @Override
            public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
               DebugLog.debug("MediaAD", "Video Size Change onVideoSizeChanged called");
            }
         });
         return root;
      } else {
         return null;
      }
   }

   /**
    * Builds the landing-page layer: a black frame holding the WebView, with close at top right and
    * replay at top left, each 35 dp with 6 dp margins. It sets webView, which showVideo later
    * loads the HTML into.
    */
   private FrameLayout createVideoWebView(final AdResponse adResponse) {
      if(this.activity == null) {
         return null;
      } else {
         FrameLayout result = new FrameLayout(this.activity);
         this.webView = new WebView(this.activity);
         WebSettings settings = this.webView.getSettings();
         settings.setJavaScriptEnabled(true);
         // Every load goes to the network.
         settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
         settings.setSupportZoom(false);
         settings.setBuiltInZoomControls(false);
         settings.setUseWideViewPort(false);
         this.webView.setHorizontalScrollbarOverlay(false);
         this.webView.setHorizontalScrollBarEnabled(false);
         settings.setJavaScriptCanOpenWindowsAutomatically(true);
         // Later calls override earlier ones. The final settings are zoom support off, built-in
         // zoom on with its on-screen controls hidden, and a wide viewport in overview mode, which
         // scales the page to fit the width.
         settings.setBuiltInZoomControls(true);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
         }

         settings.setUseWideViewPort(true);
         settings.setLoadWithOverviewMode(true);
         LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
         result.addView(this.webView, lp);
         result.setBackgroundColor(Color.BLACK);
         final WebView wv = this.webView;
         // The client is bound to this call's response, so click and finish reports use the ad the
         // dialog was built for.
         wv.setWebViewClient(new LandingPageClient(adResponse));
         ImageView closeButton = new ImageView(this.activity);
         Drawable closeDrawable = DrawableUtil.getDrawable("zplayad_media_close", this.activity);
         closeButton.setBackgroundDrawable(closeDrawable);
         // Close ends the ad. It calls the host's onPageClosed, sends the page-close trackers,
         // cancels the dialog and deletes the downloaded file of both the bound response and
         // nowPlaying when present. Setting closed stops any countdown thread after its current
         // sleep.
         closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
               if(MediaAD.this.callback != null) {
                  MediaAD.this.callback.onPageClosed("page close");
               }

               if(MediaAD.this.activity != null) {
                  EventSubmitter.submit(MediaAD.this.activity, adResponse.getPageCloseTrackers(), adResponse.getReportFlag(), new AdEventEntity(SdkPreferences.getString(MediaAD.this.activity, "media_appKey"), SdkPreferences.getString(MediaAD.this.activity, "media_uuid"), adResponse.getAdId(), adResponse.getAdSource(), adResponse.getAdLocationId(), 3, 1, 9999, 1, SdkPreferences.getString(MediaAD.this.activity, "media_initBackData"), adResponse.getRequestBackData(), adResponse.getCreativeId(), adResponse.getSspId(), (String)null, adResponse.getExtraInfo()));
               }

               MediaAD.this.dialog.cancel();
               MediaAD.this.rootView.removeAllViews();
               if(adResponse != null) {
                  // The two responses are often the same object; the exists check lets the second
                  // delete be skipped.
                  File f = new File(adResponse.getVideoPath());
                  if(f.exists()) {
                     f.delete();
                  }
               }

               if(MediaAD.this.nowPlaying != null) {
                  File f1 = new File(MediaAD.this.nowPlaying.getVideoPath());
                  if(f1.exists()) {
                     f1.delete();
                  }
               }

               MediaAD.this.closed = true;
            }
         });
         LayoutParams closeButtonLP = new LayoutParams(EventSubmitter.dipToPx(this.activity, 35), EventSubmitter.dipToPx(this.activity, 35));
         closeButtonLP.gravity = Gravity.TOP | Gravity.RIGHT;
         closeButtonLP.rightMargin = EventSubmitter.dipToPx(this.activity, 6);
         closeButtonLP.topMargin = EventSubmitter.dipToPx(this.activity, 6);
         result.addView(closeButton, closeButtonLP);
         ImageView replayButton = new ImageView(this.activity);
         Drawable replayDrawable = DrawableUtil.getDrawable("zplayad_media_replay", this.activity);
         replayButton.setBackgroundDrawable(replayDrawable);
         // Replay stacks a new player layout over the page and plays the saved file again. The
         // replay trackers are sent only when setDataSource and prepareAsync did not throw.
         replayButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
               // createVideoLayout replaces player, countdownText and voiceButton, so the
               // countdown text set below belongs to the new layout.
               MediaAD.this.playerLayout = MediaAD.this.createVideoLayout(adResponse);
               LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
               MediaAD.this.rootView.addView(MediaAD.this.playerLayout, lp);
               MediaAD.this.closed = false;
               final int countdown = adResponse.getVideoDuration();
               MediaAD.this.countdownText.setText(String.valueOf(countdown) + "s");
               // This countdown is superseded once onPrepared starts its own and bumps
               // countdownRun again.
               final int run = ++MediaAD.this.countdownRun;
               Thread timerThread = new Thread(new Runnable() {
                  int remaining;

                  @Override
                  public final void run() {
                     this.remaining = countdown;

                     while(this.remaining > 0 && !MediaAD.this.closed && run == MediaAD.this.countdownRun) {
                        try {
                           Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                           ex.printStackTrace();
                        }

                        if(MediaAD.this.foreground) {
                           --this.remaining;
                           if(MediaAD.this.activity != null) {
                              MediaAD.this.activity.runOnUiThread(new Runnable() {
                                 @Override
                                 public final void run() {
                                    if(MediaAD.this.countdownText != null) {
                                       MediaAD.this.countdownText.setText(String.valueOf(remaining) + "s");
                                    }

                                 }
                              });
                           }
                        }
                     }

                  }
               });
               timerThread.start();

               try {
                  // The new player is Idle, so setDataSource is valid; the path is the file saved
                  // by the download.
                  MediaAD.this.player.setDataSource(adResponse.getVideoPath());
                  MediaAD.this.player.prepareAsync();
                  if(MediaAD.this.activity != null) {
                     EventSubmitter.submit(MediaAD.this.activity, adResponse.getReplayTrackers(), adResponse.getReportFlag(), new AdEventEntity(SdkPreferences.getString(MediaAD.this.activity, "media_appKey"), SdkPreferences.getString(MediaAD.this.activity, "media_uuid"), adResponse.getAdId(), adResponse.getAdSource(), adResponse.getAdLocationId(), 2, 1, 9999, 1, SdkPreferences.getString(MediaAD.this.activity, "media_initBackData"), adResponse.getRequestBackData(), adResponse.getCreativeId(), adResponse.getSspId(), (String)null, adResponse.getExtraInfo()));
                  }
               } catch (IllegalArgumentException ex) {
                  ex.printStackTrace();
               } catch (IllegalStateException ex) {
                  ex.printStackTrace();
               } catch (IOException ex) {
                  ex.printStackTrace();
               }

            }
         });
         LayoutParams replayButtonLP = new LayoutParams(EventSubmitter.dipToPx(this.activity, 35), EventSubmitter.dipToPx(this.activity, 35));
         replayButtonLP.gravity = Gravity.TOP | Gravity.LEFT;
         replayButtonLP.leftMargin = EventSubmitter.dipToPx(this.activity, 6);
         replayButtonLP.topMargin = EventSubmitter.dipToPx(this.activity, 6);
         result.addView(replayButton, replayButtonLP);
         return result;
      }
   }

   /**
    * Logs each display tracker and notifies the host on every call. The display trackers are
    * submitted only the first time per load, guarded by displayTracked.
    */
   public final void reportImpression(AdResponse adResponse) {
      for(int i = 0; i < adResponse.getDisplayTrackers().length; ++i) {
         DebugLog.verbose("MediaAD", "DisplayCloseTrackerUrl" + adResponse.getDisplayTrackers()[i].toString());
      }

      if(this.callback != null) {
         this.callback.onImpression();
      }

      if(this.activity != null && !this.displayTracked) {
         this.displayTracked = true;
         EventSubmitter.submit(this.activity, adResponse.getDisplayTrackers(), adResponse.getReportFlag(), new AdEventEntity(SdkPreferences.getString(this.activity, "media_appKey"), SdkPreferences.getString(this.activity, "media_uuid"), adResponse.getAdId(), adResponse.getAdSource(), adResponse.getAdLocationId(), 0, 1, 9999, 1, SdkPreferences.getString(this.activity, "media_initBackData"), adResponse.getRequestBackData(), adResponse.getCreativeId(), adResponse.getSspId(), (String)null, adResponse.getExtraInfo()));
      }

   }

   /**
    * Called for each landing-page navigation. The host hears onClose and the click trackers are
    * submitted, on every call, with no once-only guard.
    */
   public final void reportClose(AdResponse adResponse) {
      if(this.callback != null) {
         this.callback.onClose();
      }

      if(this.activity != null) {
         EventSubmitter.submit(this.activity, adResponse.getClickTrackers(), adResponse.getReportFlag(), new AdEventEntity(SdkPreferences.getString(this.activity, "media_appKey"), SdkPreferences.getString(this.activity, "media_uuid"), adResponse.getAdId(), adResponse.getAdSource(), adResponse.getAdLocationId(), 5, 1, 9999, 1, SdkPreferences.getString(this.activity, "media_initBackData"), adResponse.getRequestBackData(), adResponse.getCreativeId(), adResponse.getSspId(), (String)null, adResponse.getExtraInfo()));
      }

   }

   /**
    * Marks the ad foreground and restarts the player only if pause had stopped it. A second resume
    * does nothing, because resumeOnShow is cleared.
    */
   public final void resume() {
      this.foreground = true;
      if(this.player != null && this.resumeOnShow) {
         this.resumeOnShow = false;
         this.player.start();
      }

   }

   /**
    * Marks the ad background, which freezes the countdowns and makes the completion listener do
    * nothing. A released player throws IllegalStateException from isPlaying, and the empty catch
    * absorbs it.
    */
   public final void pause() {
      this.foreground = false;

      try {
         if(this.player != null && this.player.isPlaying()) {
            this.player.pause();
            this.resumeOnShow = true;
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Marks the instance destroyed, unregisters the reward receiver once and releases the current
    * player. Pending responses and clicks then check destroyed and stop.
    */
   public final void destroy() {
      this.destroyed = true;
      DebugLog.debug("MediaAD", "视频Destroy");
      if(this.activity != null && this.receiverRegistered) {
         try {
            this.activity.unregisterReceiver(this.rewardReceiver);
            this.receiverRegistered = false;
         } catch (Exception ex) {
            DebugLog.error("MediaAD", ex.getMessage(), ex);
         }
      }

      try {
         if(this.player != null) {
            this.player.release();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * MediaAD implements AdCallback itself. onReady, onImpression, onClose and onPageClosed are
    * empty here, because those events reach the host callback directly elsewhere in this class.
    */
   @Override
   public final void onReady() {
   }

   /**
    * Reached from RewardReceiver. It logs and forwards the three reward values unchanged, and any
    * of them is null when the broadcast lacks that extra.
    */
   @Override
   public final void onReward(String orderID, String rewardCount, String rewardName) {
      DebugLog.info("MediaAD", "[奖励]:doderId=" + orderID + " rewardCt=" + rewardCount + " rewardName=" + rewardName);
      if(this.callback != null) {
         this.callback.onReward(orderID, rewardCount, rewardName);
      }

   }

   @Override
   public final void onImpression() {
   }

   /**
    * Called from the MSG_DOWNLOAD handler when the video download begins.
    */
   @Override
   public final void onShow() {
      if(this.callback != null) {
         this.callback.onShow();
      }

   }

   /**
    * Called with the request body after a successful response.
    */
   @Override
   public final void onEvent(String responseData) {
      if(this.callback != null) {
         this.callback.onEvent(responseData);
      }

   }

   /**
    * AdContainer reports foreground changes here, and they map straight to resume and pause.
    */
   @Override
   public final void onForegroundChanged(boolean isForeground) {
      if(isForeground) {
         this.resume();
      } else {
         this.pause();
      }

   }

   /**
    * Shared path for failures from loading, the response and the download; on the download thread
    * it runs off the UI thread.
    */
   @Override
   public final void onError(String msg) {
      if(this.callback != null) {
         this.callback.onError(msg);
      }

   }

   @Override
   public final void onClose() {
   }

   @Override
   public final void onPageClosed(String msg) {
   }

   /**
    * Receives the reward broadcast registered in the constructor and passes its orderId, rewardCt
    * and rewardName extras to the owning MediaAD.
    */
   class RewardReceiver extends BroadcastReceiver {
      private MediaAD owner;

      private RewardReceiver() {
         this.owner = MediaAD.this;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String orderID = intent.getStringExtra("orderId");
         String rewardCount = intent.getStringExtra("rewardCt");
         String rewardName = intent.getStringExtra("rewardName");
         this.owner.onReward(orderID, rewardCount, rewardName);
      }
   }

   /**
    * Lifecycle values held in adState: IDLE on loadAd, LOADED once a response is parsed, READY
    * after the download, SHOWING in showVideo and PLAYING once prepared.
    */
   static final class AdState {
      public static final int STATE_IDLE = 1;
      public static final int STATE_LOADED = 2;
      public static final int STATE_SHOWING = 3;
      public static final int STATE_PLAYING = 4;
      private static int STATE_ENDED = 5;
      public static final int STATE_READY = 6;
      private static final int[] ALL_STATES = new int[]{STATE_IDLE, STATE_LOADED, STATE_SHOWING, STATE_PLAYING, STATE_ENDED, STATE_READY};

      private AdState() {
      }
   }

   /**
    * Mute state of the voice button, toggled by its click listener.
    */
   static final class VolumeState {
      public static final int UNMUTED = 1;
      public static final int MUTED = 2;
      private static final int[] ALL_STATES = new int[]{UNMUTED, MUTED};

      private VolumeState() {
      }
   }

   /**
    * Receives the saved file path; the download thread invokes it through runOnUiThread.
    */
   public interface DownloadCallback {
      void onDownloaded(String path);
   }

   /**
    * WebViewClient for the landing page. It tracks whether the page has loaded, gives up after 10
    * seconds, sends the finish report once the video has also ended, and turns each navigation
    * into a click action.
    */
   public final class LandingPageClient extends WebViewClient {
      private final AdResponse adResponse;
      private boolean pageLoaded;
      private boolean timedOut;

      public LandingPageClient(AdResponse adResponse) {
         this.adResponse = adResponse;
      }

      /**
       * Posted 10 s after each page start. If the page has not fully loaded, loading is stopped
       * and timedOut is set, which ends the polling in onPageFinished, so that load never sets
       * pageReady.
       */
      public final void stopOnTimeout(WebView view) {
         if(!this.pageLoaded) {
            this.timedOut = true;
            view.stopLoading();
            DebugLog.debug("MediaAD", "插屏加载超时");
         }

      }

      @Override
      public final void onPageStarted(final WebView view, String url, Bitmap favicon) {
         // Each start clears both flags and posts its own timeout.
         this.pageLoaded = false;
         this.timedOut = false;
         final LandingPageClient me = this;
         MediaAD.this.mainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
               me.stopOnTimeout(view);
            }
         }, 10000L);
         super.onPageStarted(view, url, favicon);
      }

      /**
       * onPageFinished can arrive before progress reaches 100%, so the check repeats every second
       * until the page has loaded or timedOut is set.
       */
      @Override
      public final void onPageFinished(final WebView view, final String url) {
         // A timed-out page is ignored. At progress 80 this method is scheduled again in 1 s; once
         // progress reaches 100, or the page is already marked loaded, it is marked loaded and
         // pageReady is set.
         if(!this.timedOut) {
            int progress = view.getProgress();
            DebugLog.debug("MediaAD", "视频落地页进度=" + progress + "%");
            if(progress < 100 && !this.pageLoaded) {
               final LandingPageClient me = this;
               MediaAD.this.mainHandler.postDelayed(new Runnable() {
                  @Override
                  public final void run() {
                     DebugLog.debug("MediaAD", "过1秒后再次检测进度");
                     me.onPageFinished(view, url);
                  }
               }, 1000L);
            } else {
               this.pageLoaded = true;
               MediaAD.this.pageReady = true;
               if(MediaAD.this.activity != null && MediaAD.this.playbackFinished && MediaAD.this.pageReady && !MediaAD.this.endTracked) {
                  MediaAD.this.endTracked = true;
                  EventSubmitter.submit(MediaAD.this.activity, this.adResponse.getFinishTrackers(), this.adResponse.getReportFlag(), new AdEventEntity(SdkPreferences.getString(MediaAD.this.activity, "media_appKey"), SdkPreferences.getString(MediaAD.this.activity, "media_uuid"), this.adResponse.getAdId(), this.adResponse.getAdSource(), this.adResponse.getAdLocationId(), 4, 1, 9999, 1, SdkPreferences.getString(MediaAD.this.activity, "media_initBackData"), this.adResponse.getRequestBackData(), this.adResponse.getCreativeId(), this.adResponse.getSspId(), (String)null, this.adResponse.getExtraInfo()));
               }
            }
         }

      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // Each navigation from the page counts as a click: reportClose runs, then the response's
         // click action chooses a download (1), the in-app browser (2) or an external view (3).
         // Other values do nothing.
         if(!MediaAD.this.destroyed && this.adResponse != null && MediaAD.this.activity != null) {
            MediaAD.this.reportClose(this.adResponse);
            int accessMode = this.adResponse.getClickAction();
            // in debug mode a download click opens the link instead
            if(AppConfig.isBrowserMode() && accessMode == 1) {
               accessMode = 3;
            }

            switch(accessMode) {
               case 1:
                  // On Wi-Fi the download starts directly; otherwise the user is asked first, and
                  // the download starts only on confirmation.
                  if(AdRequest.isWifiConnected(MediaAD.this.activity)) {
                     DebugLog.debug("MediaAD", "点击下载");
                     EventSubmitter.startDownload(MediaAD.this.activity, this.adResponse, false);
                  } else {
                     final LandingPageClient me = this;
                     AdActionHandler.confirmDownload(MediaAD.this.activity, new ClickCallback() {
                        @Override
                        public final void onResult(boolean confirmed) {
                           if(confirmed) {
                              DebugLog.debug("MediaAD", "点击下载");
                              EventSubmitter.startDownload(me.getOuter().activity, me.adResponse, false);
                           }

                        }
                     });
                  }
                  break;
               case 2:
                  AdActionHandler.openInAppBrowser(MediaAD.this.activity, this.adResponse, null);
                  break;
               case 3:
                  // The click URL is parsed into a VIEW intent for whichever app handles it.
                  Uri uri = Uri.parse(this.adResponse.getClickUrl());
                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                  // The count is only logged. If startActivity
                  // throws, the in-app browser is used instead.
                  List<ResolveInfo> resolveInfos = MediaAD.this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                  DebugLog.debug("MediaAD", "总共有" + resolveInfos.size() + "个打浏览器可以打开 ");

                  try {
                     MediaAD.this.activity.startActivity(intent);
                  } catch (Exception ex) {
                     DebugLog.debug("MediaAD", "无法找到系统浏览器，使用内置浏览器");
                     AdActionHandler.openInAppBrowser(MediaAD.this.activity, this.adResponse, null);
                  }
                  break;
               default:
                  break;
            }
         }

         // Returning true stops the WebView from loading the URL itself, also when destroyed or
         // when no action applies.
         return true;
      }

      /**
       * Lets the anonymous ClickCallback above reach the outer instance's activity.
       */
      final MediaAD getOuter() {
         return MediaAD.this;
      }
   }
}
