// Stand-in for the login library's after-login hook.
package com.jalnelix.login.processor;

import com.jalnelix.login.model.response.LoginResponse;

public interface PostProcessor {
    void postSuccessProcess(LoginResponse loginResponse);
}
