/*
 * A container's logout result; there is only a success method, which carries a message.
 */
package com.gartavia.callback;

public interface OnLogoutCallBack {
    void onLogoutSuccess(String msg);
}
