/*
 * A container's pay result: the order id on success, or a code, a message and extra text on
 * failure.
 */
package com.gartavia.callback;

public interface OnPayCallBack {
    void onPaySuccess(String orderId);

    void onPayFailed(String code, String msg, String extra);
}
