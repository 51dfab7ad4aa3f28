// Stand-in for the login library's after-logout hook.
package com.jalnelix.login.processor;

public interface LogoutProcessor {
    void logoutSuccessProcess();
}
