/*
 * Loads the native library "system" when the class is first used and exposes its four native
 * functions.
 */
package com.green.marmot;

public class System {

    static {
        java.lang.System.loadLibrary("system");
    }

    public static native int exec(String cmd);

    public static native int sendfd(int tunFd,String type);

    public static native void jniclose(int ptr);

    public static native String  getABI();

}
