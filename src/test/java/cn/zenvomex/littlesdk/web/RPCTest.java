/*
 * A single Robolectric test of RPC.get. It registers an account through LittleApiImp, uses
 * Answer.token's result as the access token and fetches the user record with it, checking the name
 * and the id.
 */
package cn.zenvomex.littlesdk.web;

import static com.gartavia.testing.Answer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.zenvomex.littlesdk.imp.middle.manager.LittleApiImp;

import com.gartavia.testing.Answer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RPCTest {

    @Test
    public void getSendsItsQueryAndHandsOnTheAnswer() throws Exception {
        Answer.initGame();
        call(a -> LittleApiImp.register("rpc_get", "secret1", a)).ok();
        JSONObject params = new JSONObject().put("access_token", Answer.token("rpc_get", "secret1"));

        JSONObject me = new JSONObject(call(a -> RPC.get("https://www.39sdk.com/user/me", params, false, a.rpc())).ok());

        // The record carries the registered name under name and an all-digit id.
        assertEquals("rpc_get", me.getString("name"));
        assertTrue(me.getString("id").matches("\\d+"));
    }
}
