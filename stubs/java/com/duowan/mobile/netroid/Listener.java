// Stand-in for the netroid library's Listener (the library is not served by any repository):
// download callbacks, delivered on the main looper by FileDownloadRequest.
package com.duowan.mobile.netroid;

public abstract class Listener<T> {

    public void onPreExecute() {
    }

    public void onNetworking() {
    }

    public void onUsedCache() {
    }

    public void onProgressChange(long fileSize, long downloadedSize) {
    }

    public abstract void onSuccess(T response);

    public void onError(NetroidError error) {
    }

    public void onFinish() {
    }
}
