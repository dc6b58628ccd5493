/*
 * Two outcome codes, each with its integer: OK is 0 and FALSE is -1.
 */
package cn.zenvomex.littlesdk.web;

/**
 * The outcome codes that RPC puts in its result map and hands to Callback.onFailure.
 */
public enum WebResult {
    OK(0),
    FALSE(-1);

    public final int code;

    WebResult(int code) {
        this.code = code;
    }
}
