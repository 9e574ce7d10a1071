// Stand-in for XPopup's builder (library not served here): passes the options to the popup it shows.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.BasePopupView

class XPopup {
    class Builder(private val context: Context) {
        private var shadowBg = true
        private var touchOutside = true
        private var destroyOnDismiss = false
        private var softInput = false

        fun hasShadowBg(value: Boolean) = apply { shadowBg = value }
        fun dismissOnTouchOutside(value: Boolean) = apply { touchOutside = value }
        // The stand-in always shows popups inside the activity's own view tree.
        fun isViewMode(value: Boolean) = this
        fun isDestroyOnDismiss(value: Boolean) = apply { destroyOnDismiss = value }
        fun autoOpenSoftInput(value: Boolean) = apply { softInput = value }

        fun asCustom(popup: BasePopupView): BasePopupView = popup.also {
            it.shadowBg = shadowBg
            it.touchOutside = touchOutside
            it.destroyOnDismiss = destroyOnDismiss
            it.softInput = softInput
        }
    }
}
