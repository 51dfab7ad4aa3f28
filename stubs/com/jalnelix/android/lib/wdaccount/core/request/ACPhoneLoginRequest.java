// Stands in for the account SDK's ACPhoneLoginRequest: phone + password login.
package com.jalnelix.android.lib.wdaccount.core.request;

public class ACPhoneLoginRequest {
    public String code;
    public String phone;
    public String pwd;
}
