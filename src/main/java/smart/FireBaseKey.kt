/*
 * Holds the string names of Firebase Analytics events and event parameters. They are used both as
 * keys in parameter Bundles, as in EventUtil, and as event names, as in ConnectionActivity. Some
 * values also act as state tags: ConnectionActivity compares VpnManager.disConnectType with the
 * two disconnect-confirm names to decide where back navigation goes. Most values equal their
 * constant's name, but several differ, so the value is what reaches Firebase.
 */
package smart

object FireBaseKey {

    /**
     * The interstitial and native "try show" events use the ad_ and adN_ prefixes, not inter_ and
     * native_.
     */
    const val inter_try_show = "ad_try_show"
    const val native_try_show = "adN_try_show"

    //    打开应用
    const val auto_reconnect = "auto_reconnect"
    const val auto_kill_app_reopen = "auto_kill_app_reopen"
    const val click_notification = "click_notification"

    //    首次打开应用
    const val view_splash = "view_splash"
    const val click_button_privacy = "click_button_privacy"
    const val inter_show_splash = "inter_show_splash"
    const val inter_splash_closed = "inter_splash_closed"

    //    首页
    const val view_home = "view_home"
    const val view_ip_situation = "view_ip_situation"
    const val view_select_proxy = "view_select_proxy"
    const val view_select_server = "view_select_server"
    const val view_settings = "view_settings"
    const val click_switch_server_disconnected = "click_switch_server_disconnected"
    const val click_switch_server_connected = "click_switch_server_connected"
    const val click_switch_server_connecting = "click_switch_server_connecting"
    /**
     * ConnectionActivity compares VpnManager.disConnectType with these two values; when either
     * matches, back navigation only finishes the screen instead of opening MainActivity2.
     */
    const val click_ping_disconnect_confirm = "click_ping_disconnect_confirm"
    const val click_proxy_disconnect_confirm = "click_proxy_disconnect_confirm"
    const val click_change_protocol_auto_start = "click_change_protocol_auto_start"
    const val click_change_protocol_auto_stop = "click_change_protocol_auto_stop"
    const val click_change_protocol_connected = "click_change_protocol_connected"
    const val click_change_protocol_confirm = "click_change_protocol_confirm"


    //    连接过程
    const val click_turn_on = "click_turn_on"
    const val click_turn_off = "click_turn_off"
    /**
     * Several names in this group are used as parameter keys, not events; connection_protocol
     * carries the protocol type in ConnectionActivity's view events.
     */
    const val connection_type = "connection_type"
    const val connection_success = "connection_success"
    const val connection_failed = "connection_failed"
    const val connection_cancel = "connection_cancel"
    const val connection_protocol = "connection_protocol"
    const val connection_failed_reason = "connection_failed_reason"
    const val connection_time = "connection_time"
    const val click_retry = "click_retry"
    const val inter_show_cancelled = "inter_show_cancelled"
    const val inter_cancelled_closed = "inter_cancelled_closed"
    const val view_cancelled = "view_cancelled"
    const val view_connected = "view_connected"
    const val view_disconnected = "view_disconnected"
    const val inter_show_connection = "inter_show_connection"
    const val inter_connection_closed = "inter_connection_closed"
    const val view_failed = "view_failed"
    const val connection_total_time_out = "connection_total_time_out"

    //    接口、广告相关
    const val serverList_request = "serverList_request"
    const val serverList_result = "serverList_result"
    const val serverList_error = "serverList_error"
    const val serverList_error_msg = "serverList_error_msg"
    /**
     * The constant names and values differ again here: the inter_ and native_ constants send ad_
     * and adN_ values.
     */
    const val inter_try_show_normal = "ad_try_show_normal"
    const val native_try_show_normal = "adN_try_show_normal"
    const val inter_limited = "ad_limited"
    const val native_limited = "adN_limited"
    const val inter_unit_id = "inter_unit_id"
    const val inter_error_code = "inter_error_code"
    const val inter_error_msg = "inter_error_msg"
    const val ad_error_code = "ad_error_code"
    const val ad_error_msg = "ad_error_msg"
    const val inter_platform_type = "inter_platform_type"
    const val inter_load_suc_time = "inter_load_suc_time"
    const val inter_unLoaded = "ad_unLoaded"
    const val native_unLoaded = "adN_unLoaded"
    const val inter_tag = "inter_tag"
    const val inter_function = "inter_function"
    const val inter_show_index = "inter_show_index"
    const val ad_location = "ad_location"

    //    服务器
    const val server_name = "server_name"

    //    各种埋点key
    const val commit_select_proxy = "commit_select_proxy"

    /**
     * These six keys make up the shared device Bundle that EventUtil builds.
     */
    const val system_language = "system_language"
    const val country_code = "country_code"
    const val android_version = "android_version"
    const val device = "device"
    /**
     * The value is "network", not the constant's name.
     */
    const val net_work = "network"
    const val app_version = "app_version"


    /**
     * These values equal their constant names and look like state labels rather than events.
     */
    const val lazyLoadDataIfPrepared = "lazyLoadDataIfPrepared"
    const val lazyLoadStart = "lazyLoadStart"
    const val lazyLoadEnd = "lazyLoadEnd"
    const val isViewPrepare = "isViewPrepare"
    const val hasLoadData = "hasLoadData"
    const val isVisibleToUser = "isVisibleToUser"
    const val isConnected = "isConnected"
    const val userVisibleHint = "userVisibleHint"
}
