/*
 * Unlike IFlashCallback, this callback carries a failure as the server's text rather than a
 * number.
 */
package cn.zenvomex.littlesdk.imp.middle.common;

/**
 * Result of a LittleApiImp account call: onFailed carries the server's reason.
 */
public interface InnerCallback {
    void onSuccess(String rs);

    void onFailed(String error);
}
