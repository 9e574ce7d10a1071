package ma

import com.lorvono.myadlibrary.manager.AdManager
import smart.App
import smart.IsAppForegroundListener

object AdStatusManager {
    /** Back in the foreground, the high-level placements that hold no ad load again. */
    fun initListener() {
        (App.instance as App).listener = object : IsAppForegroundListener {
            override fun appForegroundChanged(isForeground: Boolean) {
                if (isForeground) AdManager.checkAllHighOverdue()
            }
        }
    }
}
