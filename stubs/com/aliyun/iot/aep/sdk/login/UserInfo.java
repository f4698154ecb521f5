// Stand-in for the Aliyun account SDK's user record (com.aliyun.iot.aep.sdk.login): the fields of
// the signed-in user that the app shows. userId keys the user's device bindings in the cloud stand-in.
package com.aliyun.iot.aep.sdk.login;

public class UserInfo {
    public String userId;
    public String userNick;
    public String userPhone;
    public String userEmail;

    public UserInfo(String userId, String userNick, String userPhone, String userEmail) {
        this.userId = userId;
        this.userNick = userNick;
        this.userPhone = userPhone;
        this.userEmail = userEmail;
    }
}
