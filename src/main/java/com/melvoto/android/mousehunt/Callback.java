/*
 * Declares a result callback: success hands back an object, error an integer code.
 */
package com.melvoto.android.mousehunt;

public interface Callback {
    void success(Object o);
    void error(int errorCode);
}
