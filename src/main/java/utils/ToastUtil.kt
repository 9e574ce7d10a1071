/*
 * Shows short or long toasts from any code by using App's context.
 */
package utils

import android.widget.Toast
import smart.App

object ToastUtil {
    fun showToast(msg: String) = Toast.makeText(App.context, msg, Toast.LENGTH_SHORT).show()

    fun showLongToast(msg: String) = Toast.makeText(App.context, msg, Toast.LENGTH_LONG).show()
}
