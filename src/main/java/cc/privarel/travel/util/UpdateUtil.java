package cc.privarel.travel.util;

import android.content.Intent;
import android.net.Uri;

import cc.privarel.travel.application.HiApplication;

import java.io.File;

/**
 * Installs the app update that was downloaded into FSHelper's update folder.
 */
public class UpdateUtil {

    private static final String TAG = "UpdateUtil";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Hands the newest .apk of the update folder to the package installer; does nothing but log
     * when no package has been downloaded.
     */
    public static void installApk() {
        File apk = newestApk(FSHelper.getUpdateDir());
        if (apk == null) {
            HTLog.e(TAG, "no downloaded update in " + FSHelper.getUpdateDir().getAbsolutePath());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        HiApplication.getAppContext().startActivity(intent);
    }

    private static File newestApk(File dir) {
        File newest = null;
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".apk")
                    && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }
}
