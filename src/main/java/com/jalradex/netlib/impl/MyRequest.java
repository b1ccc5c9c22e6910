/*
 * A generic request for a named endpoint that forwards the outcome to an optional NetCallBack. On
 * success it passes the decrypted response, on failure the server's message, and on a network
 * error only the timeout code. The constructors only prepare the request, and the caller runs it
 * through SuperModule.run.
 */
package com.jalradex.netlib.impl;

import com.jalradex.netlib.AccelLang;
import com.jalradex.netlib.model.ModelParams;

public class MyRequest extends SuperModule {
    private NetCallBack callBack;

    public MyRequest(String func) {
        super.post(func);
    }

    public MyRequest(ModelParams[] modelParams, String func) {
        super.post(func, modelParams);
    }

    @Override
    public void doneSuccess(String result) {

        try {
            if (callBack != null)
                callBack.NetResult(NetResult.RESULT_SUCCESS, result);
        } catch (Exception e) {
            e.printStackTrace();
            // If the callback throws while handling success, it is called again with a failure and
            // the localized "lan_b1" text.
            if (callBack != null)
                callBack.NetResult(NetResult.RESULT_FAILED, AccelLang.getString("lan_b1"));
        }
    }

    @Override
    public void doneFailed(String errmsg) {
        if (callBack != null)
            callBack.NetResult(NetResult.RESULT_FAILED, errmsg);
    }

    @Override
    public void networkError() {
        if (callBack != null)
            callBack.NetResult(NetResult.RESULT_TIMEOUT);
    }

    public void setCallBack(NetCallBack callBack) {
        this.callBack = callBack;
    }

}
