/*
 * Backend stand-in (test scope): one answer of the travel app's backend replacement.
 * Replaces the real server's response envelope {"code":…,"msg":…,"data":…}. Business errors are
 * HTTP 200 with another code, because the app's Volley requests treat any other status as a
 * network failure; raw answers carry files, pages and the upload result.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

final class Reply {

    final int status;
    final String contentType;
    final JSONObject json;
    final byte[] body;

    private Reply(int status, String contentType, JSONObject json, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.json = json;
        this.body = body;
    }

    static Reply ok(Object data) {
        return ok("success", data);
    }

    static Reply ok(String msg, Object data) {
        return envelope(200, msg, data);
    }

    static Reply fail(int code, String msg, Object data) {
        return envelope(code, msg, data);
    }

    static Reply envelope(int code, String msg, Object data) {
        JSONObject json = new JSONObject(true);
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", data);
        return new Reply(200, "application/json; charset=utf-8", json, null);
    }

    /** A JSON answer with its own HTTP status and shape (used where no Volley caller reads it). */
    static Reply json(int status, JSONObject json) {
        return new Reply(status, "application/json; charset=utf-8", json, null);
    }

    static Reply raw(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, null, body);
    }

    static Reply html(String html) {
        return raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Thrown by handlers to refuse a request; the dispatcher answers with the endpoint's empty data shape. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
