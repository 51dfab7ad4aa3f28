/*
 * Registers one LoginRedirector on the application's activity lifecycle and hands it out through
 * getCallbacks, which returns null until register runs.
 */
package brirozo.login

import android.app.Application

/**
 * 未登录时拦截页面，登录后恢复跳转
 */
class LoginHook {

    companion object registrar {
        private var isLoginHooked: Boolean = false
        private var callbacks: LoginRedirector? = null

        /**
         * Locking keeps concurrent first calls from registering two redirectors.
         */
        @Synchronized
        fun register(application: Application) {
            if (isLoginHooked) return

            isLoginHooked = true
            callbacks = LoginRedirector()
            application.registerActivityLifecycleCallbacks(callbacks)
        }

        fun getCallbacks(): LoginRedirector? {
            return callbacks
        }

    }

}
