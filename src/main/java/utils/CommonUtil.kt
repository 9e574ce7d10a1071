/*
 * Returns the same analytics bundle BaseActivity copies in onCreate, from any context whose
 * application is App; any other application fails the cast.
 */
package utils

import android.content.Context
import android.os.Bundle
import smart.App

object CommonUtil {
    fun getFirebaseParam(context: Context): Bundle = (context.applicationContext as App).getFirebaseParam()
}
