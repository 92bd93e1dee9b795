/* A stand-in for the Weex SDK (no registry serves it here): only the members this app calls. */
package com.taobao.weex.bridge;

public interface JSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
