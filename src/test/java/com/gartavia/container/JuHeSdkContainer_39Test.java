/*
 * Robolectric tests of JuHeSdkContainer_39 on a started game activity. Every login goes through
 * doChannelInit and then the 39 login dialog, where the test types an account and presses a
 * button. Init, login, game data, pay, logout and exit are each checked through their callbacks
 * and through what Sdk39Server recorded. JUnit makes a new test object for each test, so each test
 * gets a fresh container.
 */
package com.gartavia.container;

import static com.gartavia.testing.Answer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.testing.Answer;
import com.gartavia.utils.JuHeConstants;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub39.Sdk39Server;

@RunWith(RobolectricTestRunner.class)
public class JuHeSdkContainer_39Test {

    private Activity game;
    private final JuHeSdkContainer_39 container = new JuHeSdkContainer_39();

    @Before
    public void startGame() throws Exception {
        game = Answer.startGame();
    }

    /** doChannelInit, then doChannelLogin with the account typed into the 39 dialog and the button pressed. */
    private Answer login(String username, String password, String button) throws Exception {
        // Init's own answer is ignored; only the login's callback is awaited.
        container.doChannelInit(game, new Answer());
        // Login starts before the typing, and the dialog is filled in only after doChannelLogin
        // returns; await then waits for the login's callback.
        Answer login = call(container::doChannelLogin);
        Answer.typeIntoLoginDialog(username, password, button);
        return login.await();
    }

    @Test
    public void initReadsTheKeysAndReportsSuccess() throws Exception {
        // Init answers "init" and shows a success toast.
        assertEquals("init", call(a -> container.doChannelInit(game, a)).ok());
        assertEquals("初始化成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initFailsWithoutAnAppKey() throws Exception {
        // Taking the key out of the package info makes LittleSDK.init fail with ERROR_INIT, which
        // arrives as the text "-1001".
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.remove("LITTLE_APP_KEY");

        assertEquals("-1001", call(a -> container.doChannelInit(game, a)).failed());
    }

    @Test
    public void registeredPlayerLogsInAndGetsTheFloat() throws Exception {
        // Registering through the dialog logs in and adds exactly one view with the text 39 to the
        // content, the kind of view that LittleSDK.execute builds for FUNCTION_CODE 4.
        Answer login = login("gus", "pw1", "注册");

        assertEquals("gus", login.user.getChannel_username());
        assertTrue(login.user.getChannel_userid().matches("\\d+"));
        ArrayList<View> floats = new ArrayList<View>();
        game.findViewById(android.R.id.content).findViewsWithText(floats, "39", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, floats.size());

        // A wrong password fails with ERROR_LOGIN as "-1003", and the server's reason shows only
        // in the toast.
        assertEquals("-1003", login("gus", "pw2", "登录").failed());
        assertEquals("wrong_password", ShadowToast.getTextOfLatestToast());
    }

    /** A login step of the container (getAccessToken or getUserInfo) run on a code or token of the player's. */
    private Answer step(String name, String codeOrToken) throws Exception {
        // The steps are private, so reflection finds them by name and by the (String,
        // OnChannelLoginCallback) signature.
        Method step = JuHeSdkContainer_39.class.getDeclaredMethod(name, String.class, OnChannelLoginCallback.class);
        step.setAccessible(true);
        Answer login = new Answer();
        step.invoke(container, codeOrToken, login);
        return login;
    }

    @Test
    public void aRefusedCodeOrTokenFailsTheLogin() throws Exception {
        container.doChannelInit(game, new Answer());

        // A refused code fails with -2 and a refused token with -3.
        assertEquals("-2", step("getAccessToken", "used-code").failed());
        assertEquals("-3", step("getUserInfo", "expired-token").failed());
    }

    @Test
    public void gameDataReachesTheServerWithItsLevel() throws Exception {
        String userId = login("hal", "pw1", "注册").user.getChannel_userid();
        // One data object is reused, and after each submit Answer.until checks Sdk39Server's
        // record of the role for the type and level that were sent.
        JuHeGameData data = new JuHeGameData();
        data.setRoleId("r1");
        data.setServerId("7");

        data.setRoleLevel("1");
        container.doChannelSubmitGameData(data, JuHeConstants.JUHE_DATA_CREATE_ROLE);
        Answer.until(() -> "create 1".equals(Sdk39Server.role(userId, "r1")));
        data.setRoleLevel("2");
        container.doChannelSubmitGameData(data, JuHeConstants.JUHE_DATA_ROLE_LEVELUP);
        Answer.until(() -> "level 2".equals(Sdk39Server.role(userId, "r1")));
        // Role login reports the level set before it, 2.
        container.doChannelSubmitGameData(data, JuHeConstants.JUHE_DATA_ROLE_LOGIN);
        Answer.until(() -> "login 2".equals(Sdk39Server.role(userId, "r1")));
    }

    @Test
    public void payIsRefusedUntilTheBillingServiceAnswersPaid() throws Exception {
        login("ivy", "pw1", "注册");
        JuHePayInfo order = new JuHePayInfo();
        order.setProductName("60 gems");
        order.setProductId("gems60");
        order.setProductPrice("6");
        order.setServerId("7");

        // Until setPaid(true) the order is refused with ERROR_PAY as "-1004"; once paid, the
        // answered order id starts with "39-".
        assertEquals("-1004", call(a -> container.doChannelPay(order, a)).failed());
        Sdk39Server.setPaid(true);
        try {
            assertTrue(call(a -> container.doChannelPay(order, a)).ok().startsWith("39-"));
        } finally {
            // The finally block resets the flag even when the assertion fails, so the paid state
            // does not carry over to other tests.
            Sdk39Server.setPaid(false);
        }
    }

    @Test
    public void logoutAndExitReachTheHost() throws Exception {
        // Logout needs no login first and answers a non-empty message, and exit answers "exit".
        assertFalse(call(container::doChannelLogout).ok().isEmpty());
        assertEquals("exit", call(container::doChannelAppExit).ok());
    }
}
