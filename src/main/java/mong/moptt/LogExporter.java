/*
 * Bundles the app's own log dump and the device logcat output into one zip in the external cache
 * directory, then hands that file to the callback. export always starts with a storage-permission
 * request, and the requester's callback re-enters exportLogs with the check turned off, so the
 * archive is written from there. readLogcat returns null on IOException, and the zip then holds
 * only the app log. The callback receives the zip on success and null on IOException.
 */
package mong.moptt;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import support.ExportCallback;
import support.PermissionRequester;

public abstract class LogExporter {
    public static void export(Activity context, ExportCallback callback) {
        exportLogs(context, true, callback);
    }

    public static void exportLogs(final Activity context, boolean checkAppPermission, final ExportCallback callback) {
        if (checkAppPermission) {
            PermissionRequester.requestStorage(
                    context,
                    "\u5132\u5b58\u6a94\u6848",
                    () -> {
                        // Passing false skips the permission branch, so this re-entry writes the
                        // archive instead of requesting again.
                        exportLogs(context, false, callback);
                        return null;
                    });

            return;
        }

        try {
            String moptt = AppLogger.getInstance().dump();
            String logcat = readLogcat(context);

            String root = context.getExternalCacheDir().getAbsolutePath();
            File file = new File(root + "/moptt_logs.zip");
            // The path is fixed, so each export replaces the previous archive.
            if (file.exists())
                file.delete();
            file.createNewFile();

            FileOutputStream output = new FileOutputStream(file);
            BufferedOutputStream buffer = new BufferedOutputStream(output);
            ZipOutputStream zipped = new ZipOutputStream(buffer);
            try {
                // moptt-logs.log
                zipped.putNextEntry(new ZipEntry("moptt-logs.log"));
                // getBytes uses the platform default charset for the entry contents.
                zipped.write(moptt.getBytes());
                zipped.closeEntry();

                if (logcat != null) {
                    //logcat
                    zipped.putNextEntry(new ZipEntry("logcat-logs.log"));
                    zipped.write(logcat.getBytes());
                    zipped.closeEntry();
                }
            } finally {
                // Closing the zip stream writes the zip's central directory and closes the
                // buffered and file streams beneath it, so the file is complete before the
                // callback sees it.
                zipped.close();
            }

            callback.invoke(file);
        } catch (IOException e) {
            callback.invoke(null);
        }
    }

    public static String readLogcat(Context context) {
        try {
            // dump the current logcat buffer
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            // With -d logcat dumps the current buffer and exits, so readLine reaches end of stream
            // instead of blocking.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder log = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line).append("\n");
                }

                return log.toString();
            } finally {
                // The process is destroyed on both the success and failure paths.
                process.destroy();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
