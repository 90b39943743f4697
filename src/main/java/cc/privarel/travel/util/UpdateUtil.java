package cc.privarel.travel.util;

import android.content.Intent;
import android.net.Uri;

import cc.privarel.travel.application.HiApplication;
import cc.privarel.travel.models.HtAppUpdate;
import cc.privarel.travel.request.VolleyRequestManager;

import in.srain.cube.update.DownLoadListener;
import in.srain.cube.update.DownloadTask;

import java.io.File;

/**
 * Downloads the app update into FSHelper's update folder and installs it.
 */
public class UpdateUtil {

    private static final String TAG = "UpdateUtil";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Hands the newest .apk of the update folder for the version of DataProvider "appUpdate" (any
     * version when no update is announced) to the package installer; when that package has not
     * been downloaded, downloads it first.
     */
    public static void installApk() {
        HtAppUpdate appUpdate = (HtAppUpdate) DataProvider.getInstance().get("appUpdate");
        File apk = newestApk(FSHelper.getUpdateDir(), appUpdate == null ? ".apk" : appUpdate.version + ".apk");
        if (apk == null) {
            downloadApk(appUpdate);
            return;
        }
        install(apk);
    }

    /**
     * Downloads the update's package into the update folder, then installs it.
     */
    public static void downloadApk(HtAppUpdate appUpdate) {
        final File apk = new File(FSHelper.getUpdateDir(), "privarel_" + appUpdate.version + ".apk");
        VolleyRequestManager.getInstance().downloadFile(new DownLoadListener() {
            @Override
            public void onCancel() {
                HTLog.d(TAG, "update download cancelled");
            }

            @Override
            public void onDone(boolean canceled, int result) {
                if (!canceled && result == DownloadTask.RESULT_OK) {
                    install(apk);
                } else {
                    HTLog.e(TAG, "update download failed: " + result);
                }
            }

            @Override
            public void onPercentUpdate(int percent) {
                HTLog.d(TAG, "update download %s%%", percent);
            }
        }, appUpdate.file_url, apk.getPath());
    }

    private static void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        HiApplication.getAppContext().startActivity(intent);
    }

    private static File newestApk(File dir, String nameEnd) {
        File newest = null;
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(nameEnd)
                    && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }
}
