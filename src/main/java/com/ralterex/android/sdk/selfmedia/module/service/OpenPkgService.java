/*
 * Finishes the install path that InstallCompleteReceiver starts. Given a package name, it looks
 * for a download record with that package. Only if one exists does it report an activation event,
 * delete the downloaded file, remove the record and try to open the app. Packages with no record
 * are logged and left alone. The record is read before it is deleted, because every step takes its
 * values from it.
 */
package com.ralterex.android.sdk.selfmedia.module.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralterex.android.sdk.self.core.EventSubmitter;
import com.ralterex.android.sdk.selfmedia.b.AdEventEntity;
import com.ralterex.android.sdk.selfmedia.b.DownloadRecord;
import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.selfmedia.d.a.RecordDatabase;

import java.io.File;

/**
 * 打开安装后的应用
 */
public class OpenPkgService extends Service{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        String pkg = intent.getStringExtra("pkg");
        //查询下安装记录表里面有没有该应用
        DownloadRecord record = RecordDatabase.getInstance(context).findBy("packagename", pkg);
        if(record != null){
            DebugLog.debug("OpenPkgService","包名："+pkg+"存在于待安装的表中，认为是广告sdk下载的该应用安装成功...");
            DebugLog.debug("OpenPkgService","将激活事件上报到服务器...");
            //将广告事件上报到服务器
            AdEventEntity entity = new AdEventEntity(
                    record.getAppKey(),
                    record.getUuid(),
                    record.getRequestId(),
                    record.getAdId(),
                    record.getSlotId(),
                    8,
                    1,
                    9999,
                    1,
                    record.getInitBackData(),
                    record.getRequestBackData(),
                    null,
                    null,
                    "",
                    ""
            );
            // This is the path DownloadCompleteReceiver stored after a successful download, so the
            // installer file is removed once the app is installed.
            File file = new File(record.getSavePath());
            if(file.exists()){
                file.delete();
            }
            EventSubmitter.submit(context, record.getSubmitTarget(), record.getSubmitData(), entity);
            //激活之后，将安装清单表中的该记录删除
            RecordDatabase.getInstance(context).deleteBy("id",
                    String.valueOf(record.getId()));
            try {
                //直接启动该应用
                // This returns null when the package has no launcher activity. The call below then
                // throws, the catch handles it, and nothing is launched.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context, which has no task of its own.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            DebugLog.debug("OpenPkgService","包名："+pkg+"不存在于待安装的表中，认为不是广告sdk下载的该应用，不进行任何处理...");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.debug("OpenPkgService","服务创建！");
    }
}
