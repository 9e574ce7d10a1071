/*
 * A callback that receives the feedback text a popup collects for sending.
 */
package widget

interface OnCallBack {
    fun sendEmailContext(content: String?)
}
