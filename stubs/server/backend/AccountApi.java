/*
 * Backend stand-in (test scope): account endpoints of the travel app.
 * Replaces the real server's login, wechatLogin, register, verificationCodeBySMS, resetPassword,
 * changePassword and saveDevice. Accounts live in memory (seeded from seed.json); a phone number
 * registers on its first SMS-code login (or with phone_no + code on register). SMS codes and
 * reset passwords are not sent anywhere: the server keeps them and prints them to its log so a
 * person trying the app can read them. New accounts get the seed's new-customer coupons.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Serves account requests: each endpoint reads its fields from a Req, answers with Reply.ok or
 * throws Reply.Refusal with a status and message, and reads and changes the shared Store.
 * createAccount takes the next customer and coupon ids from Store counters and gives each seed
 * coupon template a code ending in the customer id and its 1-based position. SMS login, phone
 * registration and checkSmsCode share store.smsCodes. For the same phone, verificationCode refuses
 * a new code within 60 seconds of the last one. A code is removed once it is accepted or after its
 * fifth wrong try.
 */
final class AccountApi {

    static final long SMS_VALID_MILLIS = 10 * 60 * 1000L;
    static final long SMS_RESEND_MILLIS = 60 * 1000L;

    private final Store store;
    private final Views views;

    AccountApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    JSONObject createAccount(String email, String phone, String password, String firstname, String avatar, String openid) {
        String id = String.valueOf(store.nextCustomerId++);
        JSONObject account = new JSONObject(true);
        account.put("customer_id", id);
        account.put("email", email);
        account.put("password", password);
        account.put("telephone", phone);
        account.put("firstname", firstname);
        account.put("lastname", "");
        account.put("avatar_url", avatar.isEmpty() ? "/files/avatar.png" : avatar);
        account.put("address_id", "");
        account.put("wx_openid", openid);
        account.put("easemob_customer_id", "pr" + id);
        account.put("easemob_password", store.randomToken(8));
        store.accounts.put(id, account);
        JSONArray templates = store.seed.getJSONArray("new_customer_coupons");
        for (int i = 0; i < templates.size(); i++) {
            JSONObject coupon = Store.copy(templates.getJSONObject(i));
            String couponId = String.valueOf(store.nextCouponId++);
            coupon.put("coupon_id", couponId);
            coupon.put("customer_id", Long.parseLong(id));
            coupon.put("code", coupon.getString("code") + id + (i + 1));
            store.coupons.put(couponId, coupon);
        }
        Store.log("account %s created (%s)", id, !email.isEmpty() ? email : !phone.isEmpty() ? phone : "wechat " + openid);
        return account;
    }

    Reply login(Req req) {
        String name = req.str("email");
        String password = req.str("password");
        if (name.isEmpty() || password.isEmpty()) {
            throw new Reply.Refusal(400, "请输入账号和密码");
        }
        if ("0".equals(req.str("by_password"))) {
            checkSmsCode(name, password);
            JSONObject account = store.accountBy("telephone", name);
            boolean created = account == null;
            if (created) {
                account = createAccount("", name, "", "玩途用户" + name.substring(name.length() - 4), "", "");
            }
            Store.log("customer %s logged in by SMS code", account.getString("customer_id"));
            return Reply.ok("登录成功", views.customer(account, created));
        }
        JSONObject account = store.accountBy("email", name);
        if (account == null) {
            account = store.accountBy("telephone", name);
        }
        if (account == null || Store.str(account, "password").isEmpty() || !Store.str(account, "password").equals(password)) {
            throw new Reply.Refusal(401, "账号或密码错误");
        }
        Store.log("customer %s logged in by password", account.getString("customer_id"));
        return Reply.ok("登录成功", views.customer(account, false));
    }

    /** Accepts the code last sent to the phone once, within its validity; five wrong tries void it. */
    void checkSmsCode(String phone, String code) {
        JSONObject sent = store.smsCodes.get(phone);
        if (sent == null || System.currentTimeMillis() > sent.getLongValue("expires")) {
            throw new Reply.Refusal(401, "验证码已失效，请重新获取");
        }
        if (!sent.getString("code").equals(code)) {
            int tries = sent.getIntValue("tries") + 1;
            sent.put("tries", tries);
            if (tries >= 5) {
                store.smsCodes.remove(phone);
            }
            throw new Reply.Refusal(401, "验证码错误");
        }
        store.smsCodes.remove(phone);
    }

    Reply verificationCode(Req req) {
        String phone = req.str("phone_no");
        if (!phone.matches("^1\\d{10}$")) {
            throw new Reply.Refusal(400, "请输入正确的手机号");
        }
        JSONObject previous = store.smsCodes.get(phone);
        long now = System.currentTimeMillis();
        if (previous != null && now - previous.getLongValue("sent") < SMS_RESEND_MILLIS) {
            throw new Reply.Refusal(429, "发送太频繁，请" + ((SMS_RESEND_MILLIS - (now - previous.getLongValue("sent"))) / 1000 + 1) + "秒后再试");
        }
        JSONObject sms = new JSONObject(true);
        sms.put("code", store.randomDigits(6));
        sms.put("sent", now);
        sms.put("expires", now + SMS_VALID_MILLIS);
        sms.put("tries", 0);
        store.smsCodes.put(phone, sms);
        Store.log("SMS to %s: 您的玩途验证码是 %s，10分钟内有效", phone, sms.getString("code"));
        JSONObject data = new JSONObject(true);
        data.put("phone_no", phone);
        data.put("expires_in", SMS_VALID_MILLIS / 1000);
        return Reply.ok("验证码已发送", data);
    }

    Reply register(Req req) {
        String email = req.str("email").toLowerCase();
        String password = req.str("password");
        if (!email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")) {
            throw new Reply.Refusal(400, "请输入正确的邮箱");
        }
        if (password.length() < 6 || password.length() > 20) {
            throw new Reply.Refusal(400, "密码长度须为6到20位");
        }
        if (!password.equals(req.str("confirm"))) {
            throw new Reply.Refusal(400, "两次输入的密码不一致");
        }
        if (store.accountBy("email", email) != null) {
            throw new Reply.Refusal(409, "该邮箱已注册");
        }
        String phone = req.str("phone_no");
        if (!phone.isEmpty()) {
            if (store.accountBy("telephone", phone) != null) {
                throw new Reply.Refusal(409, "该手机号已注册");
            }
            checkSmsCode(phone, req.str("code"));
        }
        JSONObject account = createAccount(email, phone, password, email.substring(0, email.indexOf('@')), "", "");
        return Reply.ok("注册成功", views.customer(account, true));
    }

    Reply wechatLogin(Req req) {
        String openid = req.str("openid");
        String nonce = req.str("nonce");
        if (openid.isEmpty() || nonce.isEmpty() || !Store.sha1(openid + "Privarel" + nonce).equalsIgnoreCase(req.str("token"))) {
            throw new Reply.Refusal(401, "微信登录校验失败");
        }
        JSONObject account = store.accountBy("wx_openid", openid);
        boolean created = account == null;
        if (created) {
            account = createAccount("", "", "", req.str("nick_name").isEmpty() ? "微信用户" : req.str("nick_name"), req.str("avatar_url"), openid);
            account.put("wx_unionid", req.str("ouid"));
        }
        Store.log("customer %s logged in by WeChat", account.getString("customer_id"));
        return Reply.ok("登录成功", views.customer(account, created));
    }

    Reply resetPassword(Req req) {
        JSONObject account = store.accountBy("email", req.str("email"));
        if (account == null) {
            throw new Reply.Refusal(404, "该邮箱尚未注册");
        }
        String password = store.randomToken(4);
        account.put("password", password);
        Store.log("mail to %s: 您的玩途新密码是 %s，请登录后修改", account.getString("email"), password);
        return Reply.ok("新密码已发送到您的邮箱", new JSONObject());
    }

    Reply changePassword(Req req) {
        JSONObject account = store.account(req.str("customer_id"));
        if (account == null) {
            throw new Reply.Refusal(403, "请先登录");
        }
        String password = req.str("password");
        if (!Store.str(account, "password").isEmpty() && !Store.str(account, "password").equals(req.str("old_password"))) {
            throw new Reply.Refusal(401, "原密码错误");
        }
        if (password.length() < 6 || password.length() > 20) {
            throw new Reply.Refusal(400, "密码长度须为6到20位");
        }
        if (!password.equals(req.str("confirm"))) {
            throw new Reply.Refusal(400, "两次输入的密码不一致");
        }
        account.put("password", password);
        Store.log("customer %s changed the password", account.getString("customer_id"));
        return Reply.ok("密码修改成功", new JSONObject());
    }

    Reply saveDevice(Req req) {
        String token = req.str("token").isEmpty() ? req.str("sn") : req.str("token");
        if (token.isEmpty()) {
            throw new Reply.Refusal(400, "缺少设备标识");
        }
        String customerId = req.str("customer_id");
        JSONObject device = new JSONObject(true);
        device.put("token", token);
        device.put("type", req.str("type"));
        device.put("app_id", req.str("app_id"));
        device.put("customer_id", store.account(customerId) == null ? "0" : customerId);
        device.put("updated", store.now().format(Store.TIME));
        store.devices.put(token, device);
        return Reply.ok(device);
    }
}
