/*
 * Collects the answer to one asynchronous SDK, RPC or channel call per object, and lets the test
 * thread wait for it. call makes an Answer and passes it as the callback, and every callback
 * method writes success or failure. await, ok and failed poll those fields through until, which
 * idles the main looper so that posted callbacks run. startGame and initGame set up Sdk39Server, a
 * game activity and JuHeSdk's current activity before any channel call. token chains a login and a
 * /oauth2/token request into an access token.
 */
package com.gartavia.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.zenvomex.littlesdk.IFlashCallback;
import cn.zenvomex.littlesdk.LittleSDK;
import cn.zenvomex.littlesdk.imp.middle.common.InnerCallback;
import cn.zenvomex.littlesdk.imp.middle.manager.LittleApiImp;
import cn.zenvomex.littlesdk.web.RPC;

import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.juhesdk.JuHeSdk;
import com.gartavia.utils.ChannelUserInfo;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.http.Header;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub39.Sdk39Server;

/**
 * The host's and the SDK's callbacks in one: records the first answer of one call. The requests
 * run on real threads and answer through the main looper, which await() runs.
 */
public class Answer implements IFlashCallback, InnerCallback, OnInitCallBack, OnChannelLoginCallback, OnPayCallBack,
        OnLogoutCallBack, OnAppExitCallBack {

    /**
     * The three fields are written by callbacks, possibly on worker threads, and read by the
     * polling loop in until. volatile makes those writes visible to the test thread.
     */
    public volatile String success;
    public volatile String failure;
    public volatile ChannelUserInfo user;

    /** The 39 stand-in, and a game activity that JuHeSdk keeps as the current one. */
    public static Activity startGame() throws Exception {
        // Repeated calls return at once, so each test may call startGame.
        Sdk39Server.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        JuHeSdk.getInstance().setCurrentActivity(game);
        return game;
    }

    /** startGame, then LittleSDK.init as the container calls it. */
    public static Activity initGame() throws Exception {
        Activity game = startGame();
        // The Answer given to init is not kept, so the result of init is not awaited here.
        LittleSDK.init(game, false, new Answer());
        return game;
    }

    /** Types the account into the 39 login dialog as a player does and presses the button (登录 or 注册). */
    public static void typeIntoLoginDialog(String username, String password, String button) {
        // The cast fails if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The custom frame's first child is taken as the form, with the user name field at index 0
        // and the password field at index 1.
        ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(username);
        ((EditText) form.getChildAt(1)).setText(password);
        // "注册" picks the negative button and any other label the positive one. The assert then
        // checks that the chosen button really shows that label.
        Button pressed = dialog.getButton(button.equals("注册") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
        assertEquals(button, pressed.getText().toString());
        pressed.performClick();
    }

    /** Runs the main looper until done holds, for 20 seconds at the most. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20000 ms from now. The condition is checked before each idle, so a
        // condition that already holds returns without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer");
            }
            // idle runs the tasks queued on the main looper, which is where callbacks posted from
            // request threads get delivered. The sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Makes one call with a new Answer as its callback. */
    public static Answer call(Consumer<Answer> call) {
        Answer answer = new Answer();
        // A callback fired synchronously inside accept is recorded before the Answer is returned,
        // so a later await sees it at once.
        call.accept(answer);
        return answer;
    }

    /** An access token for an account, as the container gets one: the login code traded at /oauth2/token. */
    public static String token(String username, String password) throws Exception {
        // ok fails the test if the login is refused. Otherwise it yields the one-time code, which
        // /oauth2/token accepts only once.
        String code = call(a -> LittleApiImp.login(username, password, false, false, a)).ok();
        JSONObject body = new JSONObject().put("code", code);
        // getString throws if the reply holds no access_token, for example when rpc() recorded an
        // error instead.
        return new JSONObject(call(a -> RPC.post("https://www.39sdk.com/oauth2/token", body, false, a.rpc())).ok())
                .getString("access_token");
    }

    /** An RPC callback: success is the whole reply, failure its error or the failure's text. */
    public RPC.Callback rpc() {
        return new RPC.Callback() {
            @Override
            public void onSuccess(JSONObject res, Header[] headers) {
                // Sdk39Server answers refusals with HTTP 200 and an "error" field, so a refusal
                // arrives here rather than in onFailure.
                if (res.has("error")) {
                    failure = res.optString("error");
                } else {
                    success = res.toString();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                failure = msg;
            }
        };
    }

    public Answer await() throws InterruptedException {
        // This waits for either field, so a failure ends the wait as quickly as a success does.
        until(() -> success != null || failure != null);
        return this;
    }

    public String ok() throws InterruptedException {
        // ok asserts that no failure came and returns success, which may still be null only if the
        // callback stored null.
        assertNull("failed", await().failure);
        return success;
    }

    public String failed() throws InterruptedException {
        // failed is the mirror of ok: it asserts that no success came and returns the failure
        // text.
        assertNull("succeeded", await().success);
        return failure;
    }

    @Override
    public String toString() {
        // With no failure, success is printed, and "null" is printed if it was never set.
        return failure == null ? String.valueOf(success) : "failed " + failure;
    }

    @Override
    public void onSuccess(String rs) {
        success = rs;
    }

    @Override
    public void onFailed(int error) {
        // The int error is kept as its decimal text, so failure is always a string.
        failure = String.valueOf(error);
    }

    @Override
    public void onFailed(String error) {
        failure = error;
    }

    @Override
    public void onInitSuccess(String msg) {
        success = "init";
    }

    @Override
    public void onInitFailed(String code, String msg, String extra) {
        // Only the code is kept; msg and extra are dropped, as in the other failure callbacks.
        failure = code;
    }

    @Override
    public void onLoginSuccess(ChannelUserInfo info) {
        user = info;
        // success becomes "id name", for example "10001 player1". The full info stays in user for
        // later calls.
        success = info.getChannel_userid() + " " + info.getChannel_username();
    }

    @Override
    public void onLoginFailed(String code, String msg, String extra) {
        failure = code;
    }

    @Override
    public void onPaySuccess(String orderId) {
        success = orderId;
    }

    @Override
    public void onPayFailed(String code, String msg, String extra) {
        failure = code;
    }

    @Override
    public void onLogoutSuccess(String msg) {
        success = msg;
    }

    @Override
    public void GameExit() {
        success = "exit";
    }
}
