/*
 * Stand-in for the Qiniu upload SDK (com.qiniu.android.storage.UploadManager), which cannot be had
 * for this build: the real one sends to fixed public upload hosts. This one sends the file to the
 * app's own backend at URLProvider.getServer() + "upload", as one multipart/form-data POST with
 * the fields token, key (when given), crc32 (when asked for), the options' "x:" fields, and the
 * file. It runs on a worker thread, reports progress and the outcome on the main looper, and
 * gives the upload up between chunks when the cancellation signal says so.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cc.privarel.travel.util.URLProvider;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;

public final class UploadManager {

    private static final String TAG = "UploadManager";
    private static final int CHUNK_SIZE = 8 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 60 * 1000;

    private static final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "qiniu-upload");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** What is uploaded: a file or bytes in memory. */
    private interface Source {
        long length();

        String fileName();

        InputStream open() throws IOException;
    }

    public void put(String filePath, String key, String token, UpCompletionHandler completionHandler,
                    UploadOptions options) {
        put(new File(filePath), key, token, completionHandler, options);
    }

    public void put(final File file, String key, String token, UpCompletionHandler completionHandler,
                    UploadOptions options) {
        if (!file.isFile()) {
            finish(completionHandler, key, new ResponseInfo(ResponseInfo.InvalidFile, "file not found: " + file), null);
            return;
        }
        // Files of any size go out in the same single form POST here, whereas the real SDK sends
        // files above its put threshold as a resumable upload, block by block.
        upload(new Source() {
            @Override
            public long length() {
                return file.length();
            }

            @Override
            public String fileName() {
                return file.getName();
            }

            @Override
            public InputStream open() throws IOException {
                return new FileInputStream(file);
            }
        }, key, token, completionHandler, options);
    }

    public void put(final byte[] data, final String key, String token, UpCompletionHandler completionHandler,
                    UploadOptions options) {
        if (data == null) {
            finish(completionHandler, key, new ResponseInfo(ResponseInfo.InvalidFile, "no data"), null);
            return;
        }
        upload(new Source() {
            @Override
            public long length() {
                return data.length;
            }

            @Override
            public String fileName() {
                return key != null ? key : "data";
            }

            @Override
            public InputStream open() {
                return new ByteArrayInputStream(data);
            }
        }, key, token, completionHandler, options);
    }

    private void upload(final Source source, final String key, final String token,
                        final UpCompletionHandler completionHandler, UploadOptions givenOptions) {
        if (source.length() == 0) {
            finish(completionHandler, key, new ResponseInfo(ResponseInfo.InvalidFile, "zero size file"), null);
            return;
        }
        if (token == null || token.length() == 0) {
            finish(completionHandler, key, new ResponseInfo(ResponseInfo.InvalidToken, "invalid token"), null);
            return;
        }
        final UploadOptions options = givenOptions != null ? givenOptions
                : new UploadOptions(null, null, false, null, null);
        workers.execute(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                try {
                    Map<String, String> fields = new LinkedHashMap<String, String>();
                    fields.put("token", token);
                    if (key != null) {
                        fields.put("key", key);
                    }
                    if (options.checkCrc) {
                        fields.put("crc32", String.valueOf(crc32(source)));
                    }
                    fields.putAll(options.params);
                    String[] result = send(source, key, fields, options);
                    if (result == null) {
                        info = new ResponseInfo(ResponseInfo.Cancelled, "cancelled by user");
                    } else {
                        int status = Integer.parseInt(result[0]);
                        response = parseJson(result[1]);
                        String error = null;
                        if (status != 200) {
                            error = response != null && response.has("error")
                                    ? response.optString("error") : "HTTP " + status;
                        }
                        info = new ResponseInfo(status, error);
                    }
                } catch (IOException e) {
                    info = new ResponseInfo(ResponseInfo.NetworkError, String.valueOf(e.getMessage()));
                }
                Log.d(TAG, "upload of " + key + ": " + info);
                finish(completionHandler, key, info, response);
            }
        });
    }

    /** Posts the form; returns {status, body}, or null when cancelled midway. */
    private String[] send(Source source, final String key, Map<String, String> fields, final UploadOptions options)
            throws IOException {
        String boundary = "----qiniu-upload-" + Long.toHexString(System.nanoTime());
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                    .append(field.getValue()).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append(source.fileName()).append("\"\r\n")
                .append("Content-Type: ").append(options.mimeType).append("\r\n\r\n");
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        long fileLength = source.length();

        HttpURLConnection connection = (HttpURLConnection) new URL(URLProvider.getServer() + "upload").openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);

            OutputStream out = connection.getOutputStream();
            out.write(headBytes);
            InputStream in = source.open();
            try {
                byte[] buffer = new byte[CHUNK_SIZE];
                long sent = 0;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
                        return null;
                    }
                    out.write(buffer, 0, read);
                    sent += read;
                    final double share = (double) sent / fileLength;
                    int percent = (int) (share * 100);
                    if (options.progressHandler != null && percent > lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                options.progressHandler.progress(key, share);
                            }
                        });
                    }
                }
            } finally {
                in.close();
            }
            out.write(tailBytes);
            out.close();

            int status = connection.getResponseCode();
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new String[]{String.valueOf(status), body == null ? "" : readAll(body)};
        } finally {
            connection.disconnect();
        }
    }

    private static long crc32(Source source) throws IOException {
        CRC32 crc = new CRC32();
        InputStream in = source.open();
        try {
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return crc.getValue();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static JSONObject parseJson(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private void finish(final UpCompletionHandler completionHandler, final String key, final ResponseInfo info,
                        final JSONObject response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                completionHandler.complete(key, info, response);
            }
        });
    }
}
