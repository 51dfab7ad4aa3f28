// Stand-in for the login library's login / register / reset-password page: a plain form over WdLogin's account store.
package com.jalnelix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnelix.android.lib.wdaccount.core.model.ACException;
import com.jalnelix.login.model.response.LoginResponse;

public class LoginActivity extends Activity {
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_LOGIN = "login";
    public static final String MODE_REGISTER = "register";
    public static final String MODE_RESET = "reset";
    /** Result extra (RESULT_OK after login/register): the signed-in user id. */
    private static final String RESULT_USER_ID = "userId";

    private EditText phoneInput;
    private EditText passwordInput;
    private TextView errorText;
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra(EXTRA_MODE);
        if (mode == null) mode = MODE_LOGIN;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        phoneInput = new EditText(this);
        phoneInput.setHint("手机号");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        passwordInput = new EditText(this);
        passwordInput.setHint(MODE_RESET.equals(mode) ? "新密码" : "密码");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button submitButton = new Button(this);
        submitButton.setText(MODE_REGISTER.equals(mode) ? "注册" : MODE_RESET.equals(mode) ? "重置密码" : "登录");
        submitButton.setOnClickListener(v -> submit());
        errorText = new TextView(this);
        root.addView(phoneInput);
        root.addView(passwordInput);
        root.addView(submitButton);
        root.addView(errorText);
        setContentView(root);
    }

    /** Runs the page's action with the entered phone and password; finishes with RESULT_OK on success, else shows the error. */
    public void submit() {
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        try {
            Intent data = new Intent();
            if (MODE_RESET.equals(mode)) {
                WdLogin.getInstance().resetPassword(phone, password);
            } else {
                LoginResponse user = MODE_REGISTER.equals(mode)
                        ? WdLogin.getInstance().register(phone, password)
                        : WdLogin.getInstance().login(phone, password);
                data.putExtra(RESULT_USER_ID, user.userId);
            }
            setResult(RESULT_OK, data);
            finish();
        } catch (ACException e) {
            errorText.setText(e.getDescription());
        }
    }

    public EditText getPhoneInput() { return phoneInput; }
    public EditText getPasswordInput() { return passwordInput; }
}
