/*
 * On its own thread, handles a package being added or replaced. If the package belongs to a
 * tracked game download whose provider row has status 0, it reports an install or update and sends
 * a command for that download. It then starts DownloadService with the download id and a
 * "removeNotic" flag. Any other action, or a package without a game item, does nothing.
 */
package com.rallero.video.settings;

import android.content.Intent;
import android.database.Cursor;

import com.rallero.video.app.GlobalApp;
import com.rallero.video.download.DmCommand;
import com.rallero.video.game.DownloadItem;
import com.rallero.video.game.DownloadManager;
import com.rallero.video.service.DownloadService;

final class PackageChangeHandler implements Runnable {
    private final String action;
    private final String packageName;

    PackageChangeHandler(String action, String packageName) {
        this.action = action;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        DownloadItem item;
        if ("android.intent.action.PACKAGE_ADDED".equals(this.action) || "android.intent.action.PACKAGE_REPLACED".equals(this.action)) {
            item = DownloadManager.getItemByPackage(this.packageName);
            if (item != null && item.isGameItem()) {
                // Reset first, so the block below runs only when the provider row is found with
                // status 0, which sets this to 1.
                item.status = 0;
                Cursor cur = GlobalApp.appContext.getContentResolver().query(item.getUri(), null, null, null, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        switch (cur.getInt(cur.getColumnIndexOrThrow("status"))) {
                            case 0:
                                item.status = 1;
                                item.path = cur.getString(cur.getColumnIndex("path"));
                                item.refresh();
                                // The row's _id becomes the download id used both for the command
                                // and for the service extra.
                                item.downloadId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
                                break;
                            default:
                                break;
                        }
                    }
                    // Closed whether or not a row was found.
                    cur.close();
                }
                if (item.status == 1) {
                    int type;
                    if ("android.intent.action.PACKAGE_ADDED".equals(this.action)) {
                        // 3 reports an install and 4 an update, and StatReporter counts both under
                        // "gameInstall".
                        type = 3;
                    } else {
                        type = 4;
                    }
                    StatReporter.reportGameStat(item.title, this.packageName, type);
                    long[] downloadIds = new long[1];
                    downloadIds[0] = item.downloadId;
                    // The command carries a one-element id array for this download.
                    DownloadService.sendCommand(new DmCommand(3, downloadIds), GlobalApp.appContext);
                    Intent service = new Intent();
                    service.setClass(GlobalApp.appContext, DownloadService.class);
                    service.putExtra("removeNotic", true);
                    service.putExtra("handle", item.downloadId);
                    GlobalApp.appContext.startService(service);
                }
            }
        }
    }
}
