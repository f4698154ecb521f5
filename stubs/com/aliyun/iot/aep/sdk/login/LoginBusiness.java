// Stand-in for the Aliyun account SDK's sign-in entry (com.aliyun.iot.aep.sdk.login): signs in to
// the cloud stand-in with an auth code that the account server (stand-in) has issued through
// CloudStandIn.get().acceptAuthCode(code, user); each code works once.
package com.aliyun.iot.aep.sdk.login;

import com.aliyun.iot.standin.CloudStandIn;

public class LoginBusiness {
    /** The auth code was not issued by the account server, or was already used. */
    public static final int CODE_NOT_ACCEPTED = 401;

    public static void authCodeLogin(final String authCode, final ILoginCallback callback) {
        final CloudStandIn cloud = CloudStandIn.get();
        cloud.deliver(new Runnable() {
            @Override
            public void run() {
                if (cloud.signIn(authCode)) {
                    callback.onLoginSuccess();
                } else {
                    callback.onLoginFailed(CODE_NOT_ACCEPTED, "auth code not accepted");
                }
            }
        });
    }

    /** The signed-in user, or null when nobody is signed in. */
    public static UserInfo getUserInfo() {
        return CloudStandIn.get().signedInUser();
    }
}
