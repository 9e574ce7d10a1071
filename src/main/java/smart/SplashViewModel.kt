/*
 * The splash screen's model; it adds nothing to BaseViewModel's loading, error and vpnState.
 */
package smart

class SplashViewModel : BaseViewModel()
