/*
 * Codes passed to NetCallBack: success is 0, timeout 1 and failure 2.
 */
package com.jalradex.netlib.impl;

public class NetResult {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 2;
    public static final int RESULT_TIMEOUT = 1;
}
