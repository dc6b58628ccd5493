/*
 * Implemented by the caller and passed into every public LittleSDK method, which answers through
 * it.
 */
package cn.zenvomex.littlesdk;

/**
 * Result of a LittleSDK call: onSuccess with the call's answer, onFailed with a negative code.
 */
public interface IFlashCallback {
    void onSuccess(String rs);

    void onFailed(int error);
}
