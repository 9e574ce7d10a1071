/*
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor; Gson
 * uses it, and keys missing from the JSON keep these defaults.
 */
package smart

class ServerListConfig(
    var serverList: List<VpnModel> = listOf(),
    var appPackageConfigurationList: List<AppPackageConfiguration> = listOf()
)

class AppPackageConfiguration(var appCountry: String? = null, var appPackageName: String? = null)

class IpInfo(
    var ip: String? = null,
    var countryCode: String? = null,
    var countryName: String? = null,
    var regionName: String? = null,
    var city: String? = null
)
