/*
 * Takes the package name from a package-installed broadcast and passes it to OpenPkgService as the
 * pkg extra, where all checking and follow-up happens.
 */
package com.ralterex.android.sdk.selfmedia.module.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.selfmedia.module.service.OpenPkgService;

/**
 * 监听安装完成的广播接收器
 */
public class InstallCompleteReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        //获取该应用包名
        String pkg;
        String uri = intent.getDataString();
        // The data string has the form package:com.example.app, so element 1 of the split is the
        // package name.
        String[] uris = uri.split(":");
        pkg = uris[1];
        DebugLog.debug("InstallCompleteReceiver","监听到有应用安装完成，应用包名:"+pkg+"，启交给ReportService进行处理...");
        //只做一件事，那就是启动OpenPkgService进行该应用安装完成的处理
        Intent i = new Intent(context, OpenPkgService.class);
        i.putExtra("pkg", pkg);
        context.startService(i);
    }
}
