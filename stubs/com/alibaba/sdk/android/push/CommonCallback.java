// Stand-in for the Aliyun push SDK (not served by any registry here): the callback of the push
// channel's calls.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
