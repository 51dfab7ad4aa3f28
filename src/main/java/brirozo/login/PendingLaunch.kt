package brirozo.login

import android.content.Intent

class PendingLaunch {

    /**
     * 登录后回到该 Activity 时重新启动 [intent]
     */
    var targetActivity: String? = null
    var intent: Intent? = null

}
