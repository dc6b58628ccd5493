/*
 * A container's init result: a message on success, or a code, a message and extra text on failure.
 */
package com.gartavia.callback;

public interface OnInitCallBack {
    void onInitSuccess(String msg);

    void onInitFailed(String code, String msg, String extra);
}
