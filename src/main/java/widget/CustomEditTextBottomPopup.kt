/*
 * A bottom popup built on XPopup's BottomPopupView. getImplLayoutId supplies the layout, and
 * onCreate wires the send view so it passes the field's text to OnCallBack.sendEmailContext and
 * then dismisses the popup.
 */
package widget

import android.content.Context
import android.view.View
import android.widget.EditText
import com.app.smartvpn.R
import com.lxj.xpopup.core.BottomPopupView

/**
 * Feedback field; "Send" hands the text to the callback and closes.
 */
class CustomEditTextBottomPopup(context: Context, private val callBack: OnCallBack) : BottomPopupView(context) {
    override fun getImplLayoutId(): Int = R.layout.dialog_feedback

    override fun onCreate() {
        super.onCreate()
        // The field is looked up once, and its text is read at click time, so an empty field sends
        // an empty string.
        val etContent = findViewById<EditText>(R.id.et_content)
        findViewById<View>(R.id.tv_send).setOnClickListener {
            callBack.sendEmailContext(etContent.text.toString())
            dismiss()
        }
    }
}
