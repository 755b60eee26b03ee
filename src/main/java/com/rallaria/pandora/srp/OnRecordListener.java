package com.rallaria.pandora.srp;

/**
 * 录屏回调 用 call
 */
public interface OnRecordListener {
    /**
     *
     * @param type 回调错误类型
     * @param currentState 当前状态
     * @param result 错误信息
     */
    void onRecordStatus(int type, int currentState, String result);
}
