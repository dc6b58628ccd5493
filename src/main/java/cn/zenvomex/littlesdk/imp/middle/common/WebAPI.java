/*
 * Builds the 39 server's requests: each public method names a path and lists its fields as
 * alternating names and values, and post() packs them into a JSONObject and hands it to RPC.post
 * with HOST put in front of the path. Nothing here signs or checks anything: sign, client_id and
 * the tokens come from the caller ready-made. The reply reaches the RPC.Callback unchanged.
 */
package cn.zenvomex.littlesdk.imp.middle.common;

import cn.zenvomex.littlesdk.web.RPC;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 39 server's account calls: each one POSTs its fields as a form to one path.
 */
public class WebAPI {

    /**
     * Every path below is appended to this, so each path begins with a slash.
     */
    static final String HOST = "https://www.39sdk.com";

    public static void register(String username, String password, String imei, String channel, String client_id, String version, String sign, RPC.Callback cb) {
        post("/user/register", cb, "username", username, "password", password, "imei", imei, "channel", channel,
                "client_id", client_id, "version", version, "sign", sign);
    }

    public static void bindAccount(String username, String bind_username, String bind_password, String client_id, String sign, RPC.Callback cb) {
        post("/user/bind", cb, "username", username, "bind_username", bind_username, "bind_password", bind_password,
                "client_id", client_id, "sign", sign);
    }

    /**
     * No username or password is sent; in the tests the reply carries a generated username and
     * password.
     */
    public static void fastRegister(String imei, String channel, String client_id, String version, String sign, RPC.Callback cb) {
        post("/user/fast_register", cb, "imei", imei, "channel", channel, "client_id", client_id, "version", version, "sign", sign);
    }

    public static void fastRegisterPhone(String phone, String token, String imei, String channel, String client_id, String version, String sign, RPC.Callback cb) {
        post("/user/phone_register", cb, "phone", phone, "token", token, "imei", imei, "channel", channel,
                "client_id", client_id, "version", version, "sign", sign);
    }

    public static void login(String username, String password, String imei, String channel, String client_id, String version, String sign, RPC.Callback cb) {
        post("/user/login", cb, "username", username, "password", password, "imei", imei, "channel", channel,
                "client_id", client_id, "version", version, "sign", sign);
    }

    public static void logout(String username, String client_id, String version, String sign, RPC.Callback cb) {
        post("/user/logout", cb, "username", username, "client_id", client_id, "version", version, "sign", sign);
    }

    /**
     * Only access_token stands for the user here, with no sign or client_id.
     */
    public static void changePassword(String access_token, String old_password, String password, RPC.Callback cb) {
        post("/user/password", cb, "access_token", access_token, "old_password", old_password, "password", password);
    }

    /**
     * Resetting a password takes two steps: this call asks for a code, and
     * confirmChangePasswordByPhone sends it back as verify with the new password. The email pair
     * works the same way.
     */
    public static void changePasswordByPhone(String phone, RPC.Callback cb) {
        post("/user/password_phone", cb, "phone", phone);
    }

    public static void changePasswordByEmail(String email, RPC.Callback cb) {
        post("/user/password_email", cb, "email", email);
    }

    public static void confirmChangePasswordByPhone(String phone, String password, String verify, RPC.Callback cb) {
        post("/user/password_phone_confirm", cb, "phone", phone, "password", password, "verify", verify);
    }

    public static void confirmChangePasswordByEmail(String email, String password, String verify, RPC.Callback cb) {
        post("/user/password_email_confirm", cb, "email", email, "password", password, "verify", verify);
    }

    /**
     * The check calls send only the token; the tests read their answers as 0 or 1.
     */
    public static void checkIdentity(String access_token, RPC.Callback cb) {
        post("/user/identity_check", cb, "access_token", access_token);
    }

    public static void bindIdentity(String access_token, String true_name, String identity_card, RPC.Callback cb) {
        post("/user/identity", cb, "access_token", access_token, "true_name", true_name, "identity_card", identity_card);
    }

    public static void checkEmail(String access_token, RPC.Callback cb) {
        post("/user/email_check", cb, "access_token", access_token);
    }

    public static void bindEmail(String access_token, String email, RPC.Callback cb) {
        post("/user/email", cb, "access_token", access_token, "email", email);
    }

    public static void checkPhone(String access_token, RPC.Callback cb) {
        post("/user/phone_check", cb, "access_token", access_token);
    }

    public static void bindPhone(String access_token, String phone, RPC.Callback cb) {
        post("/user/phone", cb, "access_token", access_token, "phone", phone);
    }

    /**
     * Sends the same fields as bindPhone; in the tests a bound phone checks 1 only after this
     * call.
     */
    public static void activePhone(String access_token, String phone, RPC.Callback cb) {
        post("/user/phone_active", cb, "access_token", access_token, "phone", phone);
    }

    /** POSTs fields (name, value, name, value ...) to path; a null value is left out. */
    public static void post(String path, RPC.Callback cb, String... fields) {
        JSONObject params = new JSONObject();
        try {
            // Fields are read in pairs starting at index 0, so they must come in pairs, and a
            // later pair with the same name replaces an earlier one.
            for (int i = 0; i < fields.length; i += 2) {
                params.put(fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RPC.post(HOST + path, params, false, cb);
    }
}
