package com.peldavio.douyin.douyinapi;

/**
 * Waits for a result that Douyin broadcasts when the user stays in Douyin.
 */
public interface IStayInDoyinHandler {
    void onReceiverResult(int errCode, String errMsg);
}
