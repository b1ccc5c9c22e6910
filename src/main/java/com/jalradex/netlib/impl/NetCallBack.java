/*
 * Receives a NetResult code plus optional strings, such as the response or error text.
 */
package com.jalradex.netlib.impl;

public interface NetCallBack {

    void NetResult(int resultcode, String... data);

}
