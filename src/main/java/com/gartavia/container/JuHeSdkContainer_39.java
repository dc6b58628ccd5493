/*
 * Connects the container interface to LittleSDK for one channel. doChannelInit stores the activity
 * and screen orientation that later calls reuse, so it must run before login, pay or the float
 * window. Login is a chain: LittleSDK.login yields an authorization code, getAccessToken exchanges
 * it over RPC.post for an access token, and getUserInfo fetches the user id and name before
 * reporting success and showing the float window. doChannelShowFloat, doChannelPay and
 * doChannelSubmitGameData read the token and user id saved during login; most lifecycle hooks do
 * nothing.
 */
package com.gartavia.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.zenvomex.littlesdk.IFlashCallback;
import cn.zenvomex.littlesdk.LittleSDK;
import cn.zenvomex.littlesdk.web.RPC;

import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.juhesdk.JuHeSdk;
import com.gartavia.utils.ChannelUserInfo;
import com.gartavia.utils.JuHeConstants;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;
import com.gartavia.utils.JuHeUtils;
import com.gartavia.utils.JuHeXmlTools;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 39渠道接入
 */
public class JuHeSdkContainer_39 implements IContainer {

    /**
     * Set only in doChannelInit; login, float and pay pass it to LittleSDK, and they pass null if
     * init has not run.
     */
    private Activity activity;
    //横竖屏变量
    private boolean isLandScape = false;
    //39用户id
    private String userid_39;
    //access token
    private String accesstokenString;


    @Override
    public String getChannelSdkVersion() {
        return "1.6.3";
    }

    @Override
    public void doChannelInit(final Activity act, final OnInitCallBack icb) {
        this.activity = act;
        Log.d("kxd", "do 39 init");
        // Only the exact string "false" selects portrait; any other value of JuHe_Landscape gives
        // landscape. The config is read through JuHeSdk's current activity, not through act.
        if (JuHeXmlTools.readXmlMsg(JuHeSdk.getInstance().getCurrentActivity(), "juhe_config.xml", "JuHe_Landscape").equals("false")) {
            isLandScape = false;
        } else {
            isLandScape = true;
        }
        LittleSDK.init(act, isLandScape, new IFlashCallback() {

            @Override
            public void onSuccess(String rs) {
                //初始化成功
                Toast.makeText(act, "初始化成功", Toast.LENGTH_LONG).show();//第一个参数，activity，第二个参数展示信息，第三个参数展示时长
                // Init success is reported before the update check starts. The check's outcome is
                // only logged, so it never changes the init result.
                icb.onInitSuccess(null);
                LittleSDK.checkUpdate(act, new IFlashCallback() {

                    @Override
                    public void onSuccess(String rs) {
                        Log.d("kxd", "checkUpdate onsuccess");
                    }

                    @Override
                    public void onFailed(int error) {
                        Log.d("kxd", "checkUpdate onFailed");
                    }

                });

            }

            // The numeric error is passed on as a string, for example 12 becomes "12".
            @Override
            public void onFailed(int error) {
                //初始化失败
                icb.onInitFailed(error + "", "channel 39sdk init failed", "");
            }

        });


    }

    @Override
    public void doChannelLogin(final OnChannelLoginCallback lcb) {
        Log.d("kxd", "do 39 login");
        // Uses the activity and orientation stored by doChannelInit. A LittleSDK failure here
        // reports the SDK's own error as the code, while token and user-info failures later use -2
        // and -3, so the code shows which step failed.
        LittleSDK.login(activity, isLandScape, new IFlashCallback() {
            @Override
            public void onSuccess(String rs) {
                //获得返回参数code，去SDK后台获得accesstoken。
                getAccessToken(rs, lcb);


            }

            @Override
            public void onFailed(int error) {
                lcb.onLoginFailed(error + "", "channel 39sdk login failed", "-1");
            }
        });


    }

    /**
     * A failed request, a reply with "error" or one without an access token ends in
     * lcb.onLoginFailed with code -2.
     */
    private void getAccessToken(String code, final OnChannelLoginCallback lcb) {
        try {
            Log.d("kxd", "client_id = " + LittleSDK.getAppKey());
            // RPC.post sends these fields form-encoded as an OAuth2 authorization-code grant;
            // version goes out as the text "1".
            JSONObject body = new JSONObject();
            body.put("grant_type", "authorization_code");
            body.put("client_id", "YOUR_CLIENT_ID");
            body.put("client_secret", "YOUR_CLIENT_SECRET");
            body.put("redirect_uri", "obb");
            body.put("code", code);
            body.put("version", 1);
            // useCookie is false, so this request runs without the shared cookie context unless it
            // is the first RPC request of the process.
            RPC.post("https://www.39sdk.com/oauth2/token", body, false, new RPC.Callback() {
                @Override
                public void onSuccess(JSONObject res, Header[] headers) {
                    try {
                        Log.d("kxd", "accessToken error = " + res.has("error"));
                        // onSuccess only means HTTP 200 with a JSON object body, so the reply
                        // itself is checked here for an error key.
                        if (!res.has("error")) {
                            Log.d("kxd", "accessToken 1 received");
                            // The token is stored before getUserInfo runs, because
                            // doChannelShowFloat, called after login success, reads it from this
                            // field.
                            accesstokenString = res.getString("access_token");
                            getUserInfo(res.getString("access_token"), lcb);
                        } else {
                            lcb.onLoginFailed("-2", "channel 39sdk login failed", "-2");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        lcb.onLoginFailed("-2", "channel 39sdk login failed", "-2");
                    }

                }

                @Override
                public void onFailure(int statusCode, String content) {
                    lcb.onLoginFailed("-2", "channel 39sdk login failed", "-2");
                }
            });
        } catch (Exception e) {
            lcb.onLoginFailed("-2", "channel 39sdk login failed", "-2");
            e.printStackTrace();
            Log.d("kxd", e.getMessage());
        }
    }

    /**
     * The reply must contain both "id" and "name". A failed request, a reply with "error" or one
     * without either field ends in lcb.onLoginFailed with code -3.
     */
    private void getUserInfo(String accessToken, final OnChannelLoginCallback lcb) {
        try {
            JSONObject body = new JSONObject();
            body.put("access_token", accessToken);
            body.put("fields", "id");
            RPC.post("https://www.39sdk.com/user/me", body, false, new RPC.Callback() {
                @Override
                public void onSuccess(JSONObject res, Header[] headers) {
                    try {
                        if (!res.has("error")) {
                            Log.d("kxd", "userid 1 = " + res.getString("id"));
                            Log.d("kxd", "username 1 = " + res.getString("name"));
                            // The user id is kept for the pay and game-data calls.
                            userid_39 = res.getString("id");
                            ChannelUserInfo user = new ChannelUserInfo();
                            user.setChannel_deviceid("39sdk");
                            // accessToken is the method parameter captured by the callback, the
                            // same value saved in accesstokenString.
                            user.setChannel_token(accessToken);
                            user.setChannel_userid(res.getString("id"));
                            user.setChannel_username(res.getString("name"));
                            // The caller is told of success before the float window is requested.
                            lcb.onLoginSuccess(user);
                            doChannelShowFloat();
                        } else {
                            lcb.onLoginFailed("-3", "channel 39sdk login failed", "-3");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        lcb.onLoginFailed("-3", "channel 39sdk login failed", "-3");
                    }

                }

                @Override
                public void onFailure(int statusCode, String content) {
                    lcb.onLoginFailed("-3", "channel 39sdk login failed", "-3");
                }
            });
        } catch (Exception e) {
            lcb.onLoginFailed("-3", "channel 39sdk login failed", "-3");
            e.printStackTrace();
            Log.d("aa", e.getMessage());
        }
    }

    /**
     * Switching account does nothing and never calls logoutcb.
     */
    @Override
    public void doChannelSwitchAccount(final OnLogoutCallBack logoutcb) {
    }

    @Override
    public void doChannelLogout(final OnLogoutCallBack logoutcb) {
        Log.d("kxd", "do 39 logout");
        // Logout reports success at once. No LittleSDK call is made, and the saved token and user
        // id stay set.
        logoutcb.onLogoutSuccess("channel 39sdk logout");
    }

    @Override
    public void doChannelShowGameCenter() {


    }

    @Override
    public void doChannelShowFloat() {
        Log.d("kxd", "do 39 ShowFloat");
        // The float request is an Intent whose extras carry a function code, the saved access
        // token and a gravity value; failures from LittleSDK.execute are ignored.
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putInt("FUNCTION_CODE", 4);
        b.putString("ACCESS_TOKEN", accesstokenString);
        b.putInt("GRAVITY", 7); //LEFT = 3, RIGHT = 5, TOP = 48, BOTTOM = 80,Center = 17,Center_HORIZONTAL = 1,Center_VERTICAL = 16
        intent.putExtras(b);
        LittleSDK.execute(activity, intent, new IFlashCallback() {

            @Override
            public void onSuccess(String rs) {
                Log.d("kxd", "execute onSuccess");
            }

            @Override
            public void onFailed(int error) {

            }

        });
    }

    @Override
    public void doChannelHideFloat() {
        Log.d("kxd", "do 39 HideFloat");

    }

    @Override
    public void doChannelPay(final JuHePayInfo payinfo, final OnPayCallBack pcb) {
        Log.d("kxd", "do 39 Pay");
        // All pay data goes to LittleSDK.pay as Intent extras. On success the result string is
        // passed unchanged to pcb.onPaySuccess; on failure the numeric error is passed as a string
        // code.
        Intent intent = new Intent();
        Bundle b = new Bundle();
        // 必须字段
        // 功能码
        b.putInt("FUNCTION_CODE", 3);
        // 游戏中显示的商品名称
        b.putString("PRODUCT_NAME", payinfo.getProductName());
        b.putString("PRODUCT_ID", payinfo.getProductId());

        // The price string must be a plain integer: "6" becomes 6, while "6.00" or null makes
        // Integer.parseInt throw. The exception leaves this method before LittleSDK.pay is called,
        // so pcb receives no call.
        b.putInt("ACCOUNT", Integer.parseInt(payinfo.getProductPrice()));
        // 应用名称
        b.putString("APP_NAME", JuHeUtils.getAppName(activity));
        // 用户ID
        b.putString("USER_ID", userid_39);
        // User id and token are the ones saved by the last successful login; before any login both
        // are null.
        b.putString("ACCESS_TOKEN", accesstokenString);
        // 可选字段
        b.putString("APP_ORDER_ID", payinfo.getJuHeOrderId());

        // The server id is parsed the same way, so a non-numeric id also throws before any payment
        // starts.
        b.putInt("GATEWAY", Integer.parseInt(payinfo.getServerId()));
        b.putBoolean("IS_LANDSCAPE", isLandScape);
        b.putString("EXTEND_INFO", payinfo.getExtra());
        b.putString("ROLE_ID", payinfo.getRoleId());
        b.putString("ROLE_LEVEL", payinfo.getRoleLevel());
        intent.putExtras(b);
        Log.d("kxd", "do 39 pay 6");
        LittleSDK.pay(activity, intent, new IFlashCallback() {

            @Override
            public void onSuccess(String rs) {

                Log.d("kxd", rs);
                pcb.onPaySuccess(rs);
            }

            @Override
            public void onFailed(int error) {
                Log.d("kxd", "fail");
                pcb.onPayFailed(error + "", "channel 39sdk pay failed", "");
            }

        });


    }

    @Override
    public void doChannelSubmitGameData(JuHeGameData ghgdata, String type) {
        Log.d("kxd", "do 39 SubmitGameData " + type);
        if (type.equals(JuHeConstants.JUHE_DATA_CREATE_ROLE)) {
            LittleSDK.createRole(userid_39, ghgdata.getRoleId(), ghgdata.getRoleLevel(), ghgdata.getServerId(),
                    new IFlashCallback() {

                        @Override
                        public void onSuccess(String rs) {

                            Log.d("kxd", "createRole success");
                        }

                        @Override
                        public void onFailed(int error) {

                        }

                    }
            );
        } else if (type.equals(JuHeConstants.JUHE_DATA_ROLE_LEVELUP)) {
            // level is given the server id before the role level, while createRole and rolelogin
            // are given the role level first.
            LittleSDK.level(userid_39, ghgdata.getRoleId(), ghgdata.getServerId(), ghgdata.getRoleLevel(),
                    new IFlashCallback() {

                        @Override
                        public void onSuccess(String rs) {

                            Log.d("kxd", "level success");
                        }

                        @Override
                        public void onFailed(int error) {

                        }

                    }
            );
        } else if (type.equals(JuHeConstants.JUHE_DATA_ROLE_LOGIN)) {

            LittleSDK.rolelogin(userid_39, ghgdata.getRoleId(), ghgdata.getRoleLevel(), ghgdata.getServerId(),
                    new IFlashCallback() {

                        @Override
                        public void onSuccess(String rs) {

                            Log.d("kxd", "rolelogin success");
                        }

                        @Override
                        public void onFailed(int error) {

                        }

                    }
            );
        }
    }

    /**
     * This hook and the lifecycle hooks after it are empty; this container forwards none of these
     * events to LittleSDK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


    }

    @Override
    public void onBackPressed() {


    }

    @Override
    public void onDestroy() {

    }


    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void doChannelAppExit(OnAppExitCallBack exit) {
        // Exit is passed straight to the game's callback with no channel confirmation step.
        exit.GameExit();
    }

}
