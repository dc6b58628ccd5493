/*
 * Drives the 39 channel container in the order a game uses it: init, login through the login
 * dialog, three role submissions, a payment, logout and exit. Each call that takes a callback gets
 * a fresh Answer from call and is awaited, which runs the Robolectric main looper until that
 * Answer holds a success or a failure. Role submissions have no callback, so submit polls
 * Sdk39Server for the stored role record instead. The role and pay steps need the user that the
 * login callback stored.
 */
package com.gartavia.example;

import static com.gartavia.testing.Answer.call;

import android.app.Activity;
import android.view.View;

import com.gartavia.container.IContainer;
import com.gartavia.container.JuHeSdkContainer_39;
import com.gartavia.testing.Answer;
import com.gartavia.utils.JuHeConstants;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stub39.Sdk39Server;

/**
 * An example host, not a test: it plays the JuHe aggregator's part for the 39 channel plug-in
 * under Robolectric, with the 39 server stand-in (stubs/) and the JuHeSdk stand-in, and prints
 * what each callback receives. It asserts nothing; run it with: mvn -q test -Dtest=DemoGame
 */
@RunWith(RobolectricTestRunner.class)
public class DemoGame {

    @Test
    public void play() throws Exception {
        Activity game = Answer.startGame();
        IContainer channel = new JuHeSdkContainer_39();
        System.out.println("39 channel SDK " + channel.getChannelSdkVersion());
        // await returns only once a callback has fired. Printing the Answer shows "init" on
        // success or "failed" with the code.
        System.out.println("doChannelInit: " + call(a -> channel.doChannelInit(game, a)).await());

        String player = "player1";
        // The login call has to come first, because typeIntoLoginDialog types into whichever
        // dialog is the latest one shown.
        Answer login = call(channel::doChannelLogin);
        Answer.typeIntoLoginDialog(player, "secret", "注册");
        System.out.println("doChannelLogin (注册 " + player + "): " + login.await());
        ArrayList<View> floats = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT collects every view under the content root whose text contains
        // "39". If there is none, the loop prints nothing.
        game.findViewById(android.R.id.content).findViewsWithText(floats, "39", View.FIND_VIEWS_WITH_TEXT);
        for (View view : floats) {
            int[] place = new int[2];
            view.getLocationOnScreen(place);
            System.out.println("float: at " + place[0] + "," + place[1] + ", " + view.getWidth() + "x" + view.getHeight());
        }

        JuHeGameData role = new JuHeGameData();
        role.setRoleId("hero");
        role.setServerId("1");
        role.setRoleLevel("1");
        // login.user is set only by onLoginSuccess, so these steps need the login above to have
        // succeeded.
        submit(channel, role, JuHeConstants.JUHE_DATA_CREATE_ROLE, login.user.getChannel_userid(), "create 1");
        // The same role object is changed and submitted again. The expected text must be the "type
        // level" string that Sdk39Server keeps for the request the container sends.
        role.setRoleLevel("2");
        submit(channel, role, JuHeConstants.JUHE_DATA_ROLE_LEVELUP, login.user.getChannel_userid(), "level 2");
        // The level is unchanged, so only the type part of the kept string differs. Waiting for
        // "login 2" therefore waits for this submission and not the previous one.
        submit(channel, role, JuHeConstants.JUHE_DATA_ROLE_LOGIN, login.user.getChannel_userid(), "login 2");

        JuHePayInfo order = new JuHePayInfo();
        order.setProductName("60 gems");
        order.setProductId("gems60");
        order.setProductPrice("6");
        order.setServerId("1");
        order.setRoleId("hero");
        // Sdk39Server refuses every /pay/order with "unpaid" unless setPaid(true) was called.
        // Nothing here calls it, so this payment is expected to fail.
        Answer pay = call(a -> channel.doChannelPay(order, a)).await();
        String refusal = "";
        // The scan keeps the last message under the "kxd" tag that starts with "refused". It stays
        // "" if there is none.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("kxd")) {
            refusal = log.msg.startsWith("refused") ? log.msg : refusal;
        }
        System.out.println("doChannelPay: " + pay + " (the 39 server " + refusal + ")");
        System.out.println("doChannelLogout: " + call(channel::doChannelLogout).await());
        System.out.println("doChannelAppExit: " + call(channel::doChannelAppExit).await());
    }

    /** Submits the role data and prints what the 39 server then holds for the role. */
    private static void submit(IContainer channel, JuHeGameData role, String type, String userId, String expected) throws Exception {
        // There is no callback to await, so the wait polls the server's record. until throws
        // AssertionError after 20 seconds without a match.
        channel.doChannelSubmitGameData(role, type);
        Answer.until(() -> expected.equals(Sdk39Server.role(userId, role.getRoleId())));
        System.out.println("doChannelSubmitGameData " + type + ": the 39 server holds " + Sdk39Server.role(userId, role.getRoleId()));
    }
}
