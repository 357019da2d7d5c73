/*
 * Holds one heartbeat record of device, app and user identifiers plus a time string, filled
 * through setters and turned into a JSONObject or its string form. Nothing is validated or derived
 * here; each getter returns what the matching setter stored.
 */
package com.iflytek.crashcollect.baseinfocollect;

import com.iflytek.crashcollect.i.Logger;

import org.json.JSONObject;

public class HeartbeatInfo {
    /**
     * Kept as a preformatted string, not a timestamp, and written under the all-lowercase key
     * currenttime, which matches the getter name rather than the field name.
     */
    private String currentTime;
    private String deviceImei;
    private String deviceMac;
    /**
     * A primitive, so it defaults to 0 and, unlike the String fields, always appears in the JSON
     * output.
     */
    private int deviceApiLevel;
    private String deviceName;
    private String deviceSystemVersion;
    private String sdkVersion;
    private String channel;
    private String packagename;
    private String appVersion;
    private String appId;
    private String uid;

    public String getCurrenttime() {
        return currentTime;
    }

    public void setCurrenttime(String currenttime) {
        this.currentTime = currenttime;
    }

    public String getDeviceImei() {
        return this.deviceImei;
    }

    public void setDeviceImei(String deviceImei) {
        this.deviceImei = deviceImei;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getDeviceApiLevel() {
        return deviceApiLevel;
    }

    public void setDeviceApiLevel(int deviceApiLevel) {
        this.deviceApiLevel = deviceApiLevel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSystemVersion() {
        return deviceSystemVersion;
    }

    public void setDeviceSystemVersion(String deviceSystemVersion) {
        this.deviceSystemVersion = deviceSystemVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * 转成json对象
     *
     * @return json 对象
     */
    public JSONObject toJSONObject() {
        // Each putOpt skips a key whose value is null, so fields never set are absent from the
        // object rather than written as JSON null. The keys are literal strings, so renaming a
        // field does not change the output.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.putOpt("currenttime", this.currentTime);
            jsonObject.putOpt("deviceImei", this.deviceImei);
            jsonObject.putOpt("deviceMac", this.deviceMac);
            jsonObject.putOpt("deviceApiLevel", this.deviceApiLevel);
            jsonObject.putOpt("deviceName", this.deviceName);
            jsonObject.putOpt("deviceSystemVersion", this.deviceSystemVersion);
            jsonObject.putOpt("sdkVersion", this.sdkVersion);
            jsonObject.putOpt("channel", this.channel);
            jsonObject.putOpt("packagename", this.packagename);
            jsonObject.putOpt("appVersion", this.appVersion);
            jsonObject.putOpt("appId", this.appId);
            jsonObject.putOpt("uid", this.uid);
        } catch (Exception e) {
            Logger.error("HeartbeatInfo", "toJSONObject error", e);
        }

        return jsonObject;
    }

    /**
     * 字符串
     *
     * @return 字符串
     */
    public String toJson() {
        // Starts empty so that a failure yields an empty string rather than null.
        String json = "";

        try {
            // Compact single-line JSON; a record with nothing set gives only the primitive key, as
            // {"deviceApiLevel":0}.
            json = this.toJSONObject().toString();
        } catch (Exception e) {
            Logger.error("HeartbeatInfo", "toJson error", e);
        }

        return json;
    }

}
