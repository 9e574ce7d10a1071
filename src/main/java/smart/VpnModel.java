/*
 * One VPN server and its connection state. MMKVUtil stores it, and lists of it, as Gson JSON; Gson
 * maps the fields by name, so renaming a field leaves it unset when data saved before is read
 * back. It is Serializable, so it can also travel in an Intent or Bundle.
 */
package smart;

import java.io.Serializable;

public class VpnModel implements Serializable {
    private int serverId;
    /**
     * CancelActivity shows this name next to the flag.
     */
    private String serverName;
    /**
     * Used as the remote host in the inline OpenVPN profile and passed to the IKEv2 start.
     */
    private String serverIp;
    private String countryName;
    /**
     * LocaleUtils matches only exact uppercase codes; anything else, including null, shows the
     * default flag.
     */
    private String countryCode;
    private String regionName;
    private String city;
    /**
     * Along with the password, embedded as plain text in the OpenVPN profile's auth-user-pass
     * block.
     */
    private String username;
    private String password;
    /**
     * A string, but BaseActivity calls toInt on it for IKEv2, so it must hold digits.
     */
    private String port;
    private String longitude;
    private String latitude;
    private String protocolType;
    private String protocolMode;
    private long delay;
    /**
     * Gson reads fields rather than accessors, so the JSON key is isConnected even though the
     * setter is setConnected.
     */
    private boolean isConnected;
    private long connSuccessTime;

    public int getServerId() { return serverId; }
    public void setServerId(int serverId) { this.serverId = serverId; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getServerIp() { return serverIp; }
    public void setServerIp(String serverIp) { this.serverIp = serverIp; }
    public String getCountryName() { return countryName; }
    public void setCountryName(String countryName) { this.countryName = countryName; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getRegionName() { return regionName; }
    public void setRegionName(String regionName) { this.regionName = regionName; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getProtocolType() { return protocolType; }
    public void setProtocolType(String protocolType) { this.protocolType = protocolType; }
    public String getProtocolMode() { return protocolMode; }
    public void setProtocolMode(String protocolMode) { this.protocolMode = protocolMode; }
    public long getDelay() { return delay; }
    public void setDelay(long delay) { this.delay = delay; }
    public boolean isConnected() { return isConnected; }
    public void setConnected(boolean connected) { isConnected = connected; }
    public long getConnSuccessTime() { return connSuccessTime; }
    public void setConnSuccessTime(long connSuccessTime) { this.connSuccessTime = connSuccessTime; }
}
