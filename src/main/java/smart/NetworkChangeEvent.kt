/*
 * BaseActivity posts this when connectivity changes, and every screen registered on EventBus
 * copies isConnected into its hasNetwork.
 */
package smart

class NetworkChangeEvent(val isConnected: Boolean)
