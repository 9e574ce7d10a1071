/*
 * Builds and shows a two-button AlertDialog from string resources. The left label goes on the
 * negative button and the right label on the positive one, and each button runs its own callback.
 */
package widget

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * Message with two buttons: left (negative) and right (positive).
 */
class ChooseDialog(
    private val context: Context,
    @StringRes private val titleRes: Int,
    @StringRes private val leftRes: Int,
    @StringRes private val rightRes: Int,
    private val onLeft: () -> Unit,
    private val onRight: () -> Unit
) {
    /**
     * Returns the dialog that is already showing, so the caller can keep it or dismiss it.
     */
    fun show(): AlertDialog = AlertDialog.Builder(context)
        .setMessage(titleRes)
        .setNegativeButton(leftRes) { _, _ -> onLeft() }
        .setPositiveButton(rightRes) { _, _ -> onRight() }
        .show()
}
