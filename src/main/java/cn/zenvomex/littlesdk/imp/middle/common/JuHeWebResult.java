/*
 * One-method callback that takes a response body as a String.
 */
package cn.zenvomex.littlesdk.imp.middle.common;

/**
 * The body that LittleApiImp.JuHeAcyncTask read, or null when the request failed.
 */
public interface JuHeWebResult {
    void result(String result);
}
