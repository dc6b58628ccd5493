/*
 * Robolectric tests that drive LittleApiImp's account calls against Sdk39Server and check each
 * answer. Answer.initGame runs before every test, and each test creates its own accounts. Each
 * call is wrapped by Answer.call and its answer is read back as success text or as the failure
 * reason. The tests that need a token take it from Answer.token and pass it on as the access
 * token.
 */
package cn.zenvomex.littlesdk.imp.middle.manager;

import static com.gartavia.testing.Answer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gartavia.testing.Answer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stub39.Sdk39Server;

@RunWith(RobolectricTestRunner.class)
public class LittleApiImpTest {

    @Before
    public void initGame() throws Exception {
        Answer.initGame();
    }

    /**
     * Passes false for both flags, as LittleSDK's dialog does, and returns the login code so a
     * caller can check that it is not empty.
     */
    private static String login(String username, String password) throws Exception {
        return call(a -> LittleApiImp.login(username, password, false, false, a)).ok();
    }

    @Test
    public void registeredAccountLogsInOnlyWithItsPassword() throws Exception {
        // register answers with JSON that carries the username.
        assertEquals("amy", new JSONObject(call(a -> LittleApiImp.register("amy", "pw1", a)).ok()).getString("username"));

        assertFalse(login("amy", "pw1").isEmpty());
        // With a wrong password the same account is refused with wrong_password, and a second
        // register of the name gets username_taken.
        assertEquals("wrong_password", call(a -> LittleApiImp.login("amy", "pw2", false, false, a)).failed());
        assertEquals("username_taken", call(a -> LittleApiImp.register("amy", "pw3", a)).failed());
    }

    @Test
    public void theTaskLogsNeitherTheBodyNorTheReply() throws Exception {
        // The task is built directly and doInBackground runs on the test thread, so every log line
        // it writes is in ShadowLog before the check below.
        LittleApiImp.JuHeAcyncTask task = new LittleApiImp.JuHeAcyncTask(false, null);
        task.doInBackground("https://www.39sdk.com/user/register", "username=kim&password=kims-secret");
        String guest = task.doInBackground("https://www.39sdk.com/user/fast_register", "imei=i1");
        // The guest password is taken from the reply, so the check also covers a secret that the
        // server made.
        String password = new JSONObject(guest).getString("password");

        // Scans every log message; one that contains either secret fails the test and shows that
        // message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("kims-secret") || item.msg.contains(password));
        }
    }

    @Test
    public void guestAccountLogsInAndBindsANameAndPassword() throws Exception {
        // fastRegister takes no input and answers a generated username and password, which must
        // then log in.
        JSONObject guest = new JSONObject(call(a -> LittleApiImp.fastRegister(a)).ok());
        String name = guest.getString("username");
        String password = guest.getString("password");
        login(name, password);

        // bindAccount replaces the guest name: afterwards the new name logs in and the old one is
        // refused with no_user.
        call(a -> LittleApiImp.bindAccount(name, "bob", "pw1", a)).ok();

        login("bob", "pw1");
        assertEquals("no_user", call(a -> LittleApiImp.login(name, password, false, false, a)).failed());
    }

    @Test
    public void phoneRegisterTakesTheCodeSentToThePhone() throws Exception {
        // A reset code can be asked for an unregistered phone, and fastRegisterPhone then accepts
        // that code; a wrong code is refused with wrong_code.
        call(a -> LittleApiImp.changePasswordByPhone("13800000001", a)).ok();
        assertEquals("wrong_code", call(a -> LittleApiImp.fastRegisterPhone("13800000001", "x", a)).failed());

        // Sdk39Server.sentCode reads back the code that was sent, so the test can act as the
        // phone.
        String code = Sdk39Server.sentCode("13800000001");
        JSONObject user = new JSONObject(call(a -> LittleApiImp.fastRegisterPhone("13800000001", code, a)).ok());

        // The phone number becomes the username, and the password in the reply logs in.
        assertEquals("13800000001", user.getString("username"));
        login("13800000001", user.getString("password"));
    }

    @Test
    public void logoutAnswersForAKnownUserOnly() throws Exception {
        call(a -> LittleApiImp.register("cid", "pw1", a)).ok();

        // A known user logs out with an empty answer, an unknown one with -1006, LittleSDK's kind
        // of code rather than a server reason.
        assertEquals("", call(a -> LittleApiImp.logout("cid", a)).ok());
        assertEquals("-1006", call(a -> LittleApiImp.logout("nobody", a)).failed());
    }

    @Test
    public void passwordChangesWhenTheOldOneMatches() throws Exception {
        call(a -> LittleApiImp.register("dan", "pw1", a)).ok();
        String token = Answer.token("dan", "pw1");

        // A wrong old password is refused with wrong_password and the password stays; the right
        // one changes it, which the login with the new password proves.
        assertEquals("wrong_password", call(a -> LittleApiImp.changePasswordByPassword(token, "pw0", "pw2", a)).failed());
        call(a -> LittleApiImp.changePasswordByPassword(token, "pw1", "pw2", a)).ok();

        login("dan", "pw2");
    }

    @Test
    public void passwordResetsWithTheCodeSentToTheBoundPhoneOrEmail() throws Exception {
        // Phone and email are bound first, since each reset below sends its code to the bound
        // address; each confirm is checked by logging in with the new password.
        call(a -> LittleApiImp.register("eve", "pw1", a)).ok();
        String token = Answer.token("eve", "pw1");
        call(a -> LittleApiImp.bindPhone(token, "13800000002", a)).ok();
        call(a -> LittleApiImp.bindEmail(token, "eve@example.com", a)).ok();

        call(a -> LittleApiImp.changePasswordByPhone("13800000002", a)).ok();
        String phoneCode = Sdk39Server.sentCode("13800000002");
        call(a -> LittleApiImp.confirmChangePasswordByPhone("13800000002", "pw2", phoneCode, a)).ok();
        login("eve", "pw2");

        call(a -> LittleApiImp.changePasswordByEmail("eve@example.com", a)).ok();
        String mailCode = Sdk39Server.sentCode("eve@example.com");
        call(a -> LittleApiImp.confirmChangePasswordByEmail("eve@example.com", "pw3", mailCode, a)).ok();
        login("eve", "pw3");
    }

    @Test
    public void identityEmailAndPhoneCheckOnceBound() throws Exception {
        call(a -> LittleApiImp.register("fay", "pw1", a)).ok();
        String token = Answer.token("fay", "pw1");

        // The check calls answer 0 before binding and 1 after, and a malformed card number is
        // refused with invalid_identity_card.
        assertEquals("0", call(a -> LittleApiImp.checkIdentity(token, a)).ok());
        assertEquals("invalid_identity_card", call(a -> LittleApiImp.bindIdentity(token, "Fay", "12345", a)).failed());
        assertEquals("1", call(a -> LittleApiImp.bindIdentity(token, "Fay", "11010519491231002X", a)).ok());
        assertEquals("1", call(a -> LittleApiImp.checkIdentity(token, a)).ok());

        assertEquals("0", call(a -> LittleApiImp.checkEmail(token, a)).ok());
        assertEquals("1", call(a -> LittleApiImp.bindEmail(token, "fay@example.com", a)).ok());
        assertEquals("1", call(a -> LittleApiImp.checkEmail(token, a)).ok());

        call(a -> LittleApiImp.bindPhone(token, "13800000003", a)).ok();
        // A bound phone still checks 0 until activePhone runs, while email checks 1 right after
        // bindEmail.
        assertEquals("0", call(a -> LittleApiImp.checkPhone(token, a)).ok());
        call(a -> LittleApiImp.activePhone(token, "13800000003", a)).ok();
        assertEquals("1", call(a -> LittleApiImp.checkPhone(token, a)).ok());
    }
}
