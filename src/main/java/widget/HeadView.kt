/*
 * A reusable title bar. Its texts come from XML attributes or from setTitle. The left and right
 * views act only after a click lambda is set, and setOnRightClick also makes the right view
 * visible.
 */
package widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.app.smartvpn.R
import com.app.smartvpn.databinding.ViewHeadBinding

/**
 * Title bar: left button (app:leftText, "Back" by default), title (app:headTitle), right "IP"
 * button shown once a click is set.
 */
class HeadView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Because attachToParent is true, the inflated views become children of this FrameLayout.
     */
    private val v = ViewHeadBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.HeadView)
        // An attribute that is not set reads as null, so the layout's own text stays in place.
        a.getString(R.styleable.HeadView_headTitle)?.let { v.tvTitle.text = it }
        a.getString(R.styleable.HeadView_leftText)?.let { v.tvLeft.text = it }
        // The TypedArray is recycled only after both reads, since it must not be read once
        // recycled.
        a.recycle()
    }

    fun setTitle(title: String) {
        v.tvTitle.text = title
    }

    fun setOnLeftClick(click: () -> Unit) = v.tvLeft.setOnClickListener { click() }

    fun setOnRightClick(click: () -> Unit) {
        v.tvRight.visibility = VISIBLE
        v.tvRight.setOnClickListener { click() }
    }
}
