/*
 * Holds back an activity opened while logged out and relaunches its intent after login.
 * requireLogin opens the login page, saves the activity's intent with the last paused activity's
 * name as target, and then finishes it. When that target starts again, the intent is relaunched if
 * the user is logged in, or dropped if not. If the target is destroyed while still logged out, the
 * match widens to any activity.
 */
package brirozo.login

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.jalnelix.login.WdLogin

class LoginRedirector : Application.ActivityLifecycleCallbacks {

    private var lastActivityName: String = ""
    private var pendingLaunch: PendingLaunch? = null
    private val isLoggedIn: Boolean
        get() = WdLogin.getInstance().isLogin

    private fun redirectToLogin(context: Context) {
        WdLogin.getInstance().jumpToLoginPage(context)
    }

    private fun clearPending() {
        pendingLaunch = null
    }

    private fun resumePending(activity: Activity) {
        pendingLaunch?.intent?.let { intent ->
            activity.startActivity(intent)
            clearPending()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        pendingLaunch?.let {
            if (TextUtils.isEmpty(it.targetActivity) || it.targetActivity == activity.localClassName) {
                if (!isLoggedIn) {
                    clearPending()
                } else {
                    resumePending(activity)
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
        // The name is frozen while a launch is pending, so the target set by requireLogin stays
        // comparable.
        pendingLaunch ?: kotlin.run { lastActivityName = activity.localClassName ?: "" }
    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        pendingLaunch ?: return
        // 目标页面已销毁且仍未登录时，不再限定恢复跳转的页面
        if (activity.localClassName == lastActivityName && !isLoggedIn) {
            pendingLaunch?.targetActivity = null
        }

        if (isLoggedIn) {
            resumePending(activity)
        }
    }

    fun requireLogin(activity: Activity?) {
        if (isLoggedIn) return

        redirectToLogin(activity!!)
        pendingLaunch = PendingLaunch()
        pendingLaunch?.intent = activity.intent
        // Example: A opens B, A's pause sets lastActivityName to A, and B calls this; after login,
        // A starting again relaunches B's intent, while returning to A still logged out discards
        // it.
        pendingLaunch?.targetActivity = lastActivityName
        activity.finish()
    }

}
