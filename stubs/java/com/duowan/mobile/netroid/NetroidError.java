// Stand-in for the netroid library's NetroidError: why a download failed.
package com.duowan.mobile.netroid;

public class NetroidError extends Exception {

    public NetroidError(Throwable cause) {
        super(cause);
    }
}
