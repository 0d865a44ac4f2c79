/*
 * Handles the broadcast DownloadManager sends when a download ends, and acts only on downloads the
 * record table knows of. It looks the download ID up in RecordDatabase, then queries
 * DownloadManager for that ID. On a successful status it turns the reported local URI into an
 * absolute path, stores that path in the record and passes the ID and path to
 * AdActionHandler.onDownloadComplete. Downloads with no record, or with any status other than
 * success, are only logged.
 */
package com.ralterex.android.sdk.selfmedia.module.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.ralterex.android.sdk.self.util.action.AdActionHandler;
import com.ralterex.android.sdk.selfmedia.b.DownloadRecord;
import com.ralterex.android.sdk.self.util.DebugLog;
import com.ralterex.android.sdk.selfmedia.d.a.RecordDatabase;

import java.io.File;
import java.net.URI;

/**
 * 下载结束接收
 */
public class DownloadCompleteReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.debug("DownloadCompleteReceiver","接收到了downloadComplete的广播...");
        // -1 is the fallback when the extra is missing; it is then looked up in the record table
        // like any other ID.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DebugLog.debug("DownloadCompleteReceiver", "该次下载任务ID："+downloadId);

        //先查询下载的记录表里面有没有该次下载，否则不做任何操作
        DownloadRecord record = RecordDatabase.getInstance(context)
                .findBy("downloadid", String.valueOf(downloadId));
        if(record == null){
            DebugLog.debug("DownloadCompleteReceiver","非本应用下载，无操作");
        }else{
            DebugLog.debug("DownloadCompleteReceiver", "查询该次下载的详细信息...");
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(query);
            // Only the first row is read, since a filter on a single ID yields at most one.
            if (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        DebugLog.debug("DownloadCompleteReceiver","该次下载任务下载成功了...");
                        String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        URI u = URI.create(path);
                        File downloadedFile = new File(u);
                        DebugLog.debug("DownloadCompleteReceiver","设定保存路径："+record.getSavePath());
                        String real_path = downloadedFile.getAbsolutePath();
                        // The stored path is replaced by where the file actually landed, so
                        // OpenPkgService later deletes the real file.
                        record.setSavePath(real_path);
                        RecordDatabase.getInstance(context).update(record);
                        DebugLog.debug("DownloadCompleteReceiver","真实保存路径："+real_path);
                        AdActionHandler.onDownloadComplete(context, String.valueOf(downloadId), real_path, true);
                        break;
                }
            }
            // This is reached whether or not the cursor had a row and whatever the status was.
            cursor.close();
        }
    }
}
