/*
 * Reports ad events; each start carries either an AdEventEntity or a ready list of third-party
 * tracking URLs. For an entity it posts the entity's fields to the configured event-report URL
 * through AdRequest, whose reply goes to EventReportCallback. It then pings the third-party URLs
 * stored on the entity for play, play-complete, page-show and page-click events. Each third-party
 * ping runs on its own new thread, and the service keeps no state between starts.
 */
package com.ralterex.android.sdk.selfmedia.module.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ralterex.android.sdk.self.config.AppConfig;
import com.ralterex.android.sdk.selfmedia.b.AdEventEntity;
import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.self.util.net.AdRequest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * 广告事件上传服务类
 */
public class ADEventReport extends Service{


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * With a "urls" extra only those third-party addresses are pinged. Without it the event goes
     * to the event server, then to the entity's third-party addresses for its type.
     * START_NOT_STICKY means the intent is not redelivered if the process is killed. The sends
     * run on their own threads, so the service stops once the last start has handed them out.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AdEventEntity entity = (AdEventEntity) intent.getSerializableExtra("entity");
        String[] thirdPartyUrls = (String[]) intent.getSerializableExtra("urls");//三方监播地址
        //如果不单独给三方监播地址，那么就由AdEventEntity里面的进行上拍
        if(thirdPartyUrls == null){
            // msg is only a readable label for logs and for EventReportCallback; codes outside 0
            // to 9 show as def, while the request still sends the raw type.
            String msg = "";
            switch(entity.getType()){
                case 0: msg = "播放";
                    break;
                case 1: msg = "播放完成";
                    break;
                case 2: msg = "重播";
                    break;
                case 3: msg = "播放关闭";
                    break;
                case 4: msg = "目标页显示";
                    break;
                case 5: msg = "目标页点击";
                    break;
                case 6: msg = "目标页下载";
                    break;
                case 7: msg = "目标页下载完成";
                    break;
                case 8: msg = "下载产品激活";
                    break;
                case 9: msg = "视频下载关闭";
                    break;
                default: msg = "def";
                    break;
            }
            // The entity's fields go out as request parameters, and send hands the reply to
            // EventReportCallback, which may broadcast a reward.
            AdRequest eventReporter = new AdRequest(AppConfig.ConfigProvider.getEventReportUrl(), getApplicationContext());
            eventReporter.addParam("appKey", entity.getAppKey());
            eventReporter.addParam("uuid", entity.getUuid());
            eventReporter.addParam("requestId", entity.getRequestId());
            eventReporter.addParam("adId", entity.getAdId());
            eventReporter.addParam("type", entity.getType());
            eventReporter.addParam("screenStatus", entity.getScreenStatus());
            eventReporter.addParam("dispTime", entity.getDispTime());
            eventReporter.addParam("dispStatus", entity.getDispStatus());
            eventReporter.addParam("initBackData", entity.getInitBackData());
            eventReporter.addParam("requestBackData", entity.getRequestBackData());
            DebugLog.log("ADEventReport","事件["+msg+"]开始上报");
            eventReporter.send(new EventReportCallback(this, msg));

            // Only types 0, 1, 4 and 5 have third-party URL lists; other types reach only the
            // event server. The list read for a type must be non-null, and an empty list sends
            // nothing.
            switch (entity.getType()) {
                case 0:
                    String[] vvs = entity.getPlayUrls();
                    for (int i = 0; i < vvs.length; i++) {
                        reportThirdParty(vvs[i]);
                    }
                    break;
                case 1:
                    String[] ves = entity.getCompleteUrls();
                    for (int i = 0; i < ves.length; i++) {
                        reportThirdParty(ves[i]);
                    }
                    break;
                case 4:
                    String[] dps = entity.getShowUrls();
                    for (int i = 0; i < dps.length; i++) {
                        reportThirdParty(dps[i]);
                    }
                    break;
                case 5:
                    String[] ds = entity.getClickUrls();
                    for (int i = 0; i < ds.length; i++) {
                        reportThirdParty(ds[i]);
                    }
                    break;
            }
        }else{
            reportThirdPartyAll(thirdPartyUrls);
        }
        // stopSelf(startId) stops the service only if no later start has come in, so overlapping
        // starts are not cut short; pings already on their own threads keep running.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 第三方播放监播地址上报
     */
    private void reportThirdParty(final String url){
        DebugLog.error("ADEventReport","准备上报第三方");
        //先随机输出一个0~65535之间的数字
        final int requestNo = new Random().nextInt(65536);
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    URL url1 = new URL(url);
                    DebugLog.debug("ADEventReport",requestNo+" 第三方监播地址:"+url);
                    // 返回一个URLConnection对象，它表示到URL所引用的远程对象的连接。此时并未真正连接互联网上的对象。
                    HttpURLConnection httpUrlConnection = (HttpURLConnection) url1.openConnection();
                    httpUrlConnection.setInstanceFollowRedirects(true);
                    // Only connecting is limited, to 5 * 1000 = 5000 ms.
                    httpUrlConnection.setConnectTimeout(5 * 1000);
                    // 读取响应头中的内容长度，触发实际请求
                    httpUrlConnection.getContentLength();
                    // The body is never read; the ping counts as sent once the headers return.
                    httpUrlConnection.disconnect();
                    DebugLog.debug("ADEventReport",requestNo+" 第三方监播完成");
                } catch (Exception e) {
                    String stackTraceString = Log.getStackTraceString(e);
                    DebugLog.error("ADEventReport",requestNo+" 第三方监播异常:"+stackTraceString);
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * 第三方播放监播地址上报
     */
    private void reportThirdPartyAll(String[] url){
        // Each URL gets its own thread; an empty array sends nothing.
        for(String u : url){
            reportThirdParty(u);
        }
    }
}
