// Stand-in for the login library's signed-in user record.
package com.jalnelix.login.model.response;

import java.util.HashMap;
import java.util.Map;

public class LoginResponse {
    public String duid;
    public String userId;
    public String sellerId;
    public String token;
    public UserInfo info;
    public UserPhoneUserInfo user;
    /** Extra profile values: background, province, city, isShop ("true"/"false"). */
    public Map<String, Object> infoMap = new HashMap<>();
    public boolean isBindWechat;

    public static class UserInfo {
        public String nickName;
        public String gender;
        public String headImgUrl;
        public String birthday;
        public String introduction;
        public String wxNickName;
        public String wxHeadImgUrl;

        public UserInfo() {
        }
    }

    public static class UserPhoneUserInfo {
        public String code;
        public String phone;

        public UserPhoneUserInfo() {
        }
    }
}
