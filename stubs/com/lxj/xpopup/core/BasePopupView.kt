// Stand-in for XPopup's popup views (library not served here): the popup inflates its layout into itself
// and lies over the activity's window until dismissed.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

open class BasePopupView(context: Context) : FrameLayout(context) {
    internal var shadowBg = true
    internal var touchOutside = true
    internal var destroyOnDismiss = false
    internal var softInput = false
    internal open val popupGravity = Gravity.CENTER
    private var created = false
    private var showing = false

    protected open fun getImplLayoutId(): Int = 0
    protected open fun onCreate() {}
    protected open fun onDismiss() {}

    open fun show(): BasePopupView {
        if (showing) return this
        showing = true
        if (!created) {
            val content = LayoutInflater.from(context).inflate(getImplLayoutId(), this, false)
            (content.layoutParams as LayoutParams).gravity = popupGravity
            content.isClickable = true
            content.isFocusable = false
            addView(content)
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
            setOnClickListener { if (touchOutside) dismiss() }
        }
        if (shadowBg) setBackgroundColor(0x80000000.toInt())
        ((context as Activity).window.decorView as ViewGroup).addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        if (!created) {
            created = true
            onCreate()
        }
        if (softInput && requestFocus()) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(findFocus(), 0)
        }
        return this
    }

    /**
     * Removes the popup and calls onDismiss at once, whereas XPopup first runs its dismiss
     * animation and calls onDismiss only after it ends.
     */
    open fun dismiss() {
        if (!showing) return
        showing = false
        (parent as? ViewGroup)?.removeView(this)
        onDismiss()
        if (destroyOnDismiss) destroy()
    }

    open fun destroy() {
        dismiss()
        removeAllViews()
        created = false
    }
}

open class CenterPopupView(context: Context) : BasePopupView(context)

open class BottomPopupView(context: Context) : BasePopupView(context) {
    override val popupGravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
}
