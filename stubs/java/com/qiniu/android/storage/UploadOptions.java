/*
 * Stand-in for the Qiniu upload SDK (com.qiniu.android.storage.UploadOptions), which cannot be had
 * for this build. Options of one upload: extra form fields (names starting "x:"), the file's MIME
 * type, whether to send a CRC32 of the file for the server to check, and the progress and
 * cancellation hooks.
 */
package com.qiniu.android.storage;

import java.util.HashMap;
import java.util.Map;

public final class UploadOptions {

    final Map<String, String> params;
    final String mimeType;
    final boolean checkCrc;
    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.params = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey().startsWith("x:") && param.getValue() != null && param.getValue().length() > 0) {
                    this.params.put(param.getKey(), param.getValue());
                }
            }
        }
        this.mimeType = mimeType == null || mimeType.length() == 0 ? "application/octet-stream" : mimeType;
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
