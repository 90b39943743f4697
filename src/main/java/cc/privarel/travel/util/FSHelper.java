/*
 * Resolves the app's storage directories (external cache, internal voucher folder, update folder)
 * and creates them on demand. It also derives file names from URLs and tests whether a path is an
 * existing regular file. It deletes files in given folders that were modified before a cutoff and
 * reports the freed bytes as a short size string. Directory creation failures are only logged, and
 * the directory object is returned either way.
 */
package cc.privarel.travel.util;

import android.os.Environment;

import cc.privarel.travel.application.HiApplication;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;

public class FSHelper {
    private static final String TAG = "FSHelper";

    public static String fileNameForUrl(String url) {
        // Uses the hex form of String.hashCode, so distinct URLs can map to the same name. Null or
        // empty input gives null.
        return url != null && url.length() > 0 ? Integer.toHexString(url.hashCode()) : null;
    }

    public static File getExternalCacheDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        String packageName = HiApplication.getAppContext().getPackageName();
        File cacheDir = new File(sdcard,"Android/data/" + packageName + "/cache/");

        if(!cacheDir.exists()) {
            // mkdirs also creates any missing parent folders.
            boolean mdOK = cacheDir.mkdirs();
            if(!mdOK) {
                HTLog.e("Geeyoo", "Fail to create directory " + cacheDir.getAbsolutePath());
            }
        }
        return cacheDir;
    }

    public static boolean isExternalStorageAvailable() {
        boolean available = false;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            available = true;
        } else {
            available = false;
        }

        return  available;
    }

    public static File getVoucherDir() {
        File fileDir = HiApplication.getAppContext().getFilesDir();
        HiApplication.getAppContext().getPackageName();
        File voucherDir = new File(fileDir,"voucher/");

        if(!voucherDir.exists()) {
            boolean mdOK = voucherDir.mkdirs();
            if(!mdOK) {
                HTLog.e("privarel.cc", "Fail to create directory " + voucherDir.getAbsolutePath());
            }
        }
        return voucherDir;
    }


    public static File getUpdateDir() {
        File updateDir = null;

        // Uses the app's external cache when storage is mounted and the internal cache otherwise,
        // each with an "update" subfolder.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            updateDir = new File(HiApplication.getAppContext().getExternalCacheDir(), "update");
        } else {
            updateDir = new File(HiApplication.getAppContext().getCacheDir(), "update");
        }

        if(!updateDir.exists()) {
            boolean mdOK = updateDir.mkdirs();
            if(!mdOK) {
                HTLog.e("privarel.cc", "Fail to create directory " + updateDir.getAbsolutePath());
            }
        }
        return updateDir;
    }

    public static void clearUpdateDir() {
        File dir = getUpdateDir();
        // Only direct children are deleted, and File.delete fails on a non-empty subfolder, which
        // is then left in place.
        for (File item : dir.listFiles()) {
            item.delete();
        }
    }

    public static boolean fileInStorage(String fullFileName) {
        boolean result = false;
        try {
            File f = new File(fullFileName);
            f.exists();
            f.isFile();
            // Any exception counts as the file being absent.
            if (f.exists() && f.isFile()) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * modifyTime is compared with File.lastModified, in milliseconds since the epoch. Missing
     * folders add nothing. Sizes are summed before each delete, so a failed delete is still
     * counted.
     */
    public static String deleteFilesOlderThan(String[] folders, long modifyTime) {
        long size = 0;
        for(String folder : folders) {
            File[] files = filesOlderThan(folder, modifyTime);
            size += deleteFiles(files);
        }

        return format(size);
    }


    private static String format(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        String sizeString;
        // Under 100 bytes the number prints bare, for example "42B". From 100 to 1023 it gets two
        // decimals, for example "512.00B". 1536 bytes gives "1.50K".
        if (size < 100) {
            sizeString = size + "B";
        } else if (size < 1024) {
            sizeString = df.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            sizeString = df.format((double) size / 1024) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            sizeString = df.format((double) size / (1024 * 1024)) + "M";
        } else {
            sizeString = df.format((double) size / (1024 * 1024 * 1024)) + "G";
        }

        return sizeString;
    }

    private static long deleteFiles(File[] files) {
        long size = 0;
        for(File file : files) {
            size += file.length();
            file.delete();
        }

        return size;
    }

    private static File[] filesOlderThan(String folderPath, final long createTime) {
        File[] files = new File[0];
        File folder = new File(folderPath);
        if(folder.exists()) {
            files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Matches only direct children with a modification time strictly before the
                    // cutoff.
                    return file.lastModified() < createTime;
                }
            });
        }

        return files;
    }
}
