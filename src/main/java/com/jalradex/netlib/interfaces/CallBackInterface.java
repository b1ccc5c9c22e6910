package com.jalradex.netlib.interfaces;

/**
 * Result callbacks of a backend request.
 */
public interface CallBackInterface {

    void doneSuccess(String result);

    void doneFailed(String errmsg);

    void networkError();
}
