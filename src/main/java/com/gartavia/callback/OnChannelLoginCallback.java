/*
 * A container's login result: the account on success, or a code, a message and extra text on
 * failure.
 */
package com.gartavia.callback;

import com.gartavia.utils.ChannelUserInfo;

public interface OnChannelLoginCallback {
    void onLoginSuccess(ChannelUserInfo user);

    void onLoginFailed(String code, String msg, String extra);
}
