package smart

object CommonConstant {
    const val tenjin_API_Key = "YOUR_TENJIN_API_KEY"

    // notification channels: "is OFF" and "Tap to connect"
    const val CHANNEL_ID1 = "smartvpn_off"
    const val CHANNEL_ID2 = "smartvpn_connect"
}
