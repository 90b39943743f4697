/*
 * Backend stand-in (test scope): file upload and file serving for the travel app.
 * Replaces the Qiniu upload host (POST /upload, multipart token + key + file, as the app's Qiniu
 * SDK stand-in sends it) and the image/PDF hosts: /files/<key> serves uploads from memory, then
 * the placeholder files under stubs/server/files, and /files/vouchers/<name>.pdf renders the
 * voucher PDF of a shipped order from its state.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class UploadApi {

    static final long MAX_UPLOAD = 10L * 1024 * 1024;

    private final Store store;

    UploadApi(Store store) {
        this.store = store;
    }

    /** Qiniu-style upload: the token must be one the order list handed out; answers {key, hash}. */
    Reply upload(Req req) {
        String token = req.str("token");
        // Only tokens recorded in the store's upload-token map are accepted, and the map gives
        // back the customer who owns the token; Qiniu instead checks the token's signature and the
        // deadline in its upload policy.
        String customerId = store.uploadTokens.get(token);
        if (customerId == null) {
            JSONObject error = new JSONObject(true);
            error.put("code", 401);
            error.put("msg", "invalid upload token");
            error.put("error", "bad token");
            return Reply.json(401, error);
        }
        byte[] file = req.files.get("file");
        if (file == null || file.length == 0) {
            JSONObject error = new JSONObject(true);
            error.put("code", 400);
            error.put("msg", "no file");
            error.put("error", "file is empty");
            return Reply.json(400, error);
        }
        if (file.length > MAX_UPLOAD) {
            JSONObject error = new JSONObject(true);
            error.put("code", 413);
            error.put("msg", "file too large");
            error.put("error", "file too large");
            return Reply.json(413, error);
        }
        // The hash returned here is the lowercase hex SHA-1 of the file, unlike Qiniu, whose hash
        // is its own URL-safe Base64 etag. Without a key, the stub also builds the key from the
        // first 16 hex digits plus ".jpg", whereas Qiniu falls back to the hash itself.
        String hash = Store.digest("SHA-1", file);
        String key = req.str("key").isEmpty() ? hash.substring(0, 16) + ".jpg" : req.str("key");
        if (key.contains("/") || key.contains("..")) {
            JSONObject error = new JSONObject(true);
            error.put("code", 400);
            error.put("msg", "bad key");
            error.put("error", "bad key");
            return Reply.json(400, error);
        }
        store.uploads.put(key, file);
        store.uploadTypes.put(key, req.fileTypes.getOrDefault("file", typeOf(key)));
        Store.log("upload %s (%d bytes) by customer %s", key, file.length, customerId);
        JSONObject data = new JSONObject(true);
        data.put("key", key);
        data.put("hash", hash);
        JSONObject answer = new JSONObject(true);
        answer.put("code", 200);
        answer.put("msg", "success");
        answer.put("data", data);
        answer.put("key", key);
        answer.put("hash", hash);
        return Reply.json(200, answer);
    }

    static String typeOf(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    Reply file(Req req) throws IOException {
        String name = URLDecoder.decode(req.tail, "UTF-8");
        if (name.startsWith("vouchers/")) {
            return voucherPdf(name.substring(9));
        }
        byte[] uploaded = store.uploads.get(name);
        if (uploaded != null) {
            return Reply.raw(200, store.uploadTypes.get(name), uploaded);
        }
        if (!name.isEmpty() && !name.contains("..") && !name.contains("/") && !name.contains("\\")) {
            Path path = store.home.resolve("files").resolve(name);
            if (Files.isRegularFile(path)) {
                return Reply.raw(200, typeOf(name), Files.readAllBytes(path));
            }
        }
        return Reply.raw(404, "text/plain; charset=utf-8", ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
    }

    /** voucher-<order_id>-<n>.pdf of a shipped order, rendered with its codes and status. */
    Reply voucherPdf(String name) {
        for (JSONObject order : store.orders.values()) {
            if (order.getJSONArray("vouchers") == null || !Views.shipped(order)) {
                continue;
            }
            for (Object voucher : order.getJSONArray("vouchers")) {
                for (Object d : ((JSONObject) voucher).getJSONObject("redeem_info").getJSONArray("details")) {
                    JSONObject detail = (JSONObject) d;
                    if (!name.equals(detail.getString("pdf"))) {
                        continue;
                    }
                    JSONObject p = store.products.get(order.getString("product_id"));
                    List<String> lines = new ArrayList<>();
                    lines.add("Privarel Travel Voucher");
                    lines.add("");
                    lines.add("Order: " + order.getString("order_id"));
                    lines.add("Product: " + p.getString("en_name"));
                    lines.add("Date: " + (Store.str(order, "tour_date").isEmpty() ? "open" : order.getString("tour_date")));
                    lines.add("Voucher No.: " + detail.getString("redeem_ref"));
                    lines.add("Confirmation code: " + detail.getString("confirmation_ref"));
                    lines.add("Booking ref: " + order.getJSONObject("supplier_order").getString("supplier_booking_ref"));
                    lines.add("Status: " + ("2".equals(detail.getString("redeem_status")) ? "REDEEMED" : "VALID"));
                    lines.add("");
                    lines.add("Please bring your passport and show this voucher on arrival.");
                    return Reply.raw(200, "application/pdf", pdf(lines));
                }
            }
        }
        return Reply.raw(404, "text/plain; charset=utf-8", ("no such voucher: " + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A one-page PDF with the lines in Helvetica (ASCII only). */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 60 780 Td 18 TL");
        for (String line : lines) {
            StringBuilder safe = new StringBuilder();
            for (char c : line.toCharArray()) {
                if (c == '(' || c == ')' || c == '\\') {
                    safe.append('\\').append(c);
                } else {
                    safe.append(c >= 32 && c < 127 ? c : '?');
                }
            }
            text.append(" (").append(safe).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
