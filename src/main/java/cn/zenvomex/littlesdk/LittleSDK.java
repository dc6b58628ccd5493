/*
 * Turns the game's calls into requests to the 39 server and a few Android UI pieces, and maps
 * every outcome onto an IFlashCallback. init must succeed first: it stores the manifest keys and
 * the device id in GGodSdkImp and the context in CommonUtils, and getAppKey and checkUpdate read
 * that state back. Server calls go through WebAPI.post, and answer() turns the JSON reply into
 * onSuccess or one negative code. login instead goes through LittleApiImp with an InnerCallback
 * and shows each failure as a toast. execute picks pay or the float view from an intent extra.
 */
package cn.zenvomex.littlesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvomex.littlesdk.imp.middle.GGodSdkImp;
import cn.zenvomex.littlesdk.imp.middle.common.InnerCallback;
import cn.zenvomex.littlesdk.imp.middle.common.WebAPI;
import cn.zenvomex.littlesdk.imp.middle.manager.LittleApiImp;
import cn.zenvomex.littlesdk.utils.CommonUtils;
import cn.zenvomex.littlesdk.web.RPC;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The 39 channel SDK's public calls. Each result goes to an IFlashCallback; a failure is one of
 * the negative codes below, of the kind that LittleApiImp.logout uses (-1006).
 */
public class LittleSDK {

    /**
     * Tag of the Log.d lines that answer() writes for refused or failed requests.
     */
    static final String LOG_TAG = "kxd";
    /**
     * Sent as the version field of checkUpdate's request.
     */
    static final String VERSION = "sj.V1.6.3";

    /**
     * Each code belongs to one kind of call: init, checkUpdate, login, pay, the three role calls,
     * and execute with an unknown function.
     */
    static final int ERROR_INIT = -1001;
    static final int ERROR_UPDATE = -1002;
    static final int ERROR_LOGIN = -1003;
    static final int ERROR_PAY = -1004;
    static final int ERROR_ROLE = -1005;
    static final int ERROR_FUNCTION = -1007;

    /** Reads the game's 39 keys from the manifest's meta-data and the device id. */
    public static void init(Activity act, boolean landscape, IFlashCallback cb) {
        // Stays null when the package lookup fails; metaValue then answers null for every key, so
        // init ends with ERROR_INIT below.
        Bundle meta = null;
        try {
            meta = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appKey = metaValue(meta, "LITTLE_APP_KEY");
        // Only the app key is required. A missing or empty key ends init before any state is
        // written, so GGodSdkImp keeps whatever an earlier init stored.
        if (TextUtils.isEmpty(appKey)) {
            cb.onFailed(ERROR_INIT);
            return;
        }
        // The private key and the channel may be null here; ANDROID_ID is what GGodSdkImp keeps as
        // its imei.
        GGodSdkImp.instance().setup(appKey, metaValue(meta, "LITTLE_APP_PRIVATE_KEY"), metaValue(meta, "LITTLE_APP_CHANNEL"),
                Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID));
        // From here on CommonUtils holds the application context, so isNetWorkActive works only
        // after a successful init.
        CommonUtils.instance().setContext(act);
        cb.onSuccess("");
    }

    /**
     * Null until an init has succeeded.
     */
    public static String getAppKey() {
        return GGodSdkImp.instance().getAppKey();
    }

    /** Answers the server's {"version":..,"update":0 or 1}. */
    public static void checkUpdate(Activity act, IFlashCallback cb) {
        // key is null, so the whole reply goes on as JSON text and the caller reads version and
        // update itself; a reply with an error field gives ERROR_UPDATE.
        WebAPI.post("/sdk/update", answer(cb, ERROR_UPDATE, null), "client_id", getAppKey(), "version", VERSION);
    }

    /** Shows the account dialog: 登录 logs in, 注册 registers and then logs in; the login code goes to onSuccess. */
    public static void login(final Activity act, boolean landscape, final IFlashCallback cb) {
        // A new dialog is built on every call, and this method checks neither field, so an empty
        // account or password goes on as an empty string.
        final EditText account = new EditText(act);
        account.setHint("账号");
        final EditText password = new EditText(act);
        password.setHint("密码");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(act);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(account);
        form.addView(password);

        // Both buttons share this, so a failed registration and a failed login end the same way:
        // the server's reason as a long toast and ERROR_LOGIN to the game.
        final InnerCallback loggedIn = new InnerCallback() {
            @Override
            public void onSuccess(String code) {
                cb.onSuccess(code);
            }

            @Override
            public void onFailed(String error) {
                Toast.makeText(act, error, Toast.LENGTH_LONG).show();
                cb.onFailed(ERROR_LOGIN);
            }
        };
        // No cancel listener is set, so dismissing the dialog without pressing a button leaves cb
        // uncalled.
        new AlertDialog.Builder(act).setTitle("39").setView(form)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LittleApiImp.login(account.getText().toString(), password.getText().toString(), false, false, loggedIn);
                    }
                })
                .setNegativeButton("注册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read once at click time and kept as finals, so the login after
                        // registering uses exactly the pair that was registered.
                        final String username = account.getText().toString();
                        final String psw = password.getText().toString();
                        LittleApiImp.register(username, psw, new InnerCallback() {
                            @Override
                            public void onSuccess(String rs) {
                                // Registration's own answer is dropped; only the code from the
                                // login that follows reaches the game.
                                LittleApiImp.login(username, psw, false, false, loggedIn);
                            }

                            @Override
                            public void onFailed(String error) {
                                loggedIn.onFailed(error);
                            }
                        });
                    }
                })
                .show();
    }

    /** FUNCTION_CODE 4 shows the float at GRAVITY on the activity's content, 3 pays. */
    public static void execute(Activity act, Intent intent, IFlashCallback cb) {
        Bundle b = intent.getExtras();
        // A missing FUNCTION_CODE reads as 0 and so ends in ERROR_FUNCTION.
        int function = b.getInt("FUNCTION_CODE");
        if (function == 3) {
            // pay reads this same intent, so FUNCTION_CODE itself is posted as a function_code
            // field of the order.
            pay(act, intent, cb);
        } else if (function == 4) {
            TextView float39 = new TextView(act);
            float39.setText("39");
            float39.setTextColor(Color.WHITE);
            float39.setBackgroundColor(0xFFE8541E);
            float39.setGravity(Gravity.CENTER);
            // 48 dp in pixels: at density 2.0 this gives 96, and the cast drops any fraction.
            int size = (int) (48 * act.getResources().getDisplayMetrics().density);
            // The view goes straight onto the activity's content frame, and each call adds one
            // more.
            ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
            // A missing GRAVITY reads as 0, which a FrameLayout lays out at the top left.
            content.addView(float39, new FrameLayout.LayoutParams(size, size, b.getInt("GRAVITY")));
            cb.onSuccess("");
        } else {
            cb.onFailed(ERROR_FUNCTION);
        }
    }

    /** POSTs the order (every extra, under its lowercase name); the server's order id goes to onSuccess. */
    public static void pay(Activity act, Intent intent, IFlashCallback cb) {
        Bundle b = intent.getExtras();
        List<String> fields = new ArrayList<String>();
        // Every extra becomes a name/value pair in Bundle.keySet order, e.g. PRICE=6 and
        // SERVER_ID=7 post price=6 and server_id=7; Locale.ROOT keeps the lowercasing the same
        // whatever the device language.
        for (String key : b.keySet()) {
            Object value = b.get(key);
            // Skipping a null value keeps the list in name/value pairs, and toString turns numbers
            // into text.
            if (value != null) {
                fields.add(key.toLowerCase(Locale.ROOT));
                fields.add(value.toString());
            }
        }
        // Only the reply's order_id reaches onSuccess, and optString gives an empty string when it
        // is absent.
        WebAPI.post("/pay/order", answer(cb, ERROR_PAY, "order_id"), fields.toArray(new String[0]));
    }

    public static void createRole(String userId, String roleId, String roleLevel, String serverId, IFlashCallback cb) {
        role("create", userId, roleId, roleLevel, serverId, cb);
    }

    /**
     * Unlike createRole and rolelogin, this one takes serverId before roleLevel; role gets them in
     * its own fixed order.
     */
    public static void level(String userId, String roleId, String serverId, String roleLevel, IFlashCallback cb) {
        role("level", userId, roleId, roleLevel, serverId, cb);
    }

    public static void rolelogin(String userId, String roleId, String roleLevel, String serverId, IFlashCallback cb) {
        role("login", userId, roleId, roleLevel, serverId, cb);
    }

    /**
     * The whole reply goes to onSuccess, and an error field or a failed request gives ERROR_ROLE.
     */
    private static void role(String type, String userId, String roleId, String roleLevel, String serverId, IFlashCallback cb) {
        WebAPI.post("/game/role", answer(cb, ERROR_ROLE, null), "type", type, "user_id", userId, "role_id", roleId,
                "role_level", roleLevel, "server_id", serverId);
    }

    /** A number in the manifest comes as an Integer: each value is read as text. */
    private static String metaValue(Bundle meta, String key) {
        // A null bundle counts the same as a missing key.
        Object value = meta == null ? null : meta.get(key);
        return value == null ? null : value.toString();
    }

    /** onSuccess with the answer's key (or the whole answer when key is null), failCode on a refusal. */
    private static RPC.Callback answer(final IFlashCallback cb, final int failCode, final String key) {
        // An error field of any value means a refusal. e.g. {"error":"bad_sign"} gives
        // onFailed(failCode), while {"order_id":"39-1"} with key order_id gives onSuccess("39-1").
        return new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject res, Header[] headers) {
                if (res.has("error")) {
                    Log.d(LOG_TAG, "refused: " + res.optString("error"));
                    cb.onFailed(failCode);
                } else {
                    // With a key set, a reply that lacks the key still counts as success, with an
                    // empty string.
                    cb.onSuccess(key == null ? res.toString() : res.optString(key));
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {
                // Transport failures reach the game just like refusals, as failCode only: the
                // status code is dropped and the content is only logged.
                Log.d(LOG_TAG, "failed: " + content);
                cb.onFailed(failCode);
            }
        };
    }
}
