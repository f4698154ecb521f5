// Stand-in for the Aliyun account SDK's sign-in callback (com.aliyun.iot.aep.sdk.login).
package com.aliyun.iot.aep.sdk.login;

public interface ILoginCallback {
    void onLoginSuccess();

    void onLoginFailed(int code, String message);
}
