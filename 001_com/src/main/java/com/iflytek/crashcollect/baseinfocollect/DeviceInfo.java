/*
 * Holds one device's identity and capacity facts and converts them to and from JSON. These are
 * IMEI, MAC, API level, total RAM, model name, root flag, OS version, and total internal and SD
 * card space. Values are assigned only in the constructor and there are no setters, so an instance
 * keeps its values after creation. fromJson and toJSONObject use the same nine key names, which
 * BasicInfo relies on when it nests this object under its own JSON.
 */
package com.iflytek.crashcollect.baseinfocollect;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements Serializable {
  private int deviceApiLevel;
  private String deviceImei;
  private String deviceMac;
  private long deviceMemoryTotal;
  private String deviceName;
  private boolean deviceRooted;
  private String deviceSystemVersion;
  private long inneralSpaceTotal;
  private long sdcardSpaceTotal;

  public DeviceInfo(String deviceImei, String deviceMac, int deviceApiLevel, long deviceMemoryTotal,
      String deviceName, boolean deviceRooted, String deviceSystemVersion, long inneralSpaceTotal,
      long sdcardSpaceTotal) {
    this.deviceImei = deviceImei;
    this.deviceMac = deviceMac;
    this.deviceApiLevel = deviceApiLevel;
    this.deviceMemoryTotal = deviceMemoryTotal;
    this.deviceName = deviceName;
    this.deviceRooted = deviceRooted;
    this.deviceSystemVersion = deviceSystemVersion;
    this.inneralSpaceTotal = inneralSpaceTotal;
    this.sdcardSpaceTotal = sdcardSpaceTotal;
  }
  
  /**
   * Returns null for empty input or for text that is not a JSON object. Absent keys become empty
   * strings, 0 or false, so even a partial object still yields an instance.
   */
  public static DeviceInfo fromJson(String json) {
    if (StringUtil.isEmpty(json)) {
      return null;
    }

    DeviceInfo deviceInfo = null;

    try {
      JSONObject jsonobject = new JSONObject(json);

      String deviceImei = jsonobject.optString("deviceImei");
      String deviceMac = jsonobject.optString("deviceMac");
      int deviceApiLevel = jsonobject.optInt("deviceApiLevel");
      long deviceMemoryTotal = jsonobject.optLong("deviceMemoryTotal");
      String deviceName = jsonobject.optString("deviceName");
      boolean deviceRooted = jsonobject.optBoolean("deviceRooted");
      String deviceSystemVersion = jsonobject.optString("deviceSystemVersion");
      long inneralSpaceTotal = jsonobject.optLong("inneralSpaceTotal");
      long sdcardSpaceTotal = jsonobject.optLong("sdcardSpaceTotal");

      deviceInfo =
          new DeviceInfo(deviceImei, deviceMac, deviceApiLevel, deviceMemoryTotal, deviceName, deviceRooted,
              deviceSystemVersion, inneralSpaceTotal, sdcardSpaceTotal);

    } catch (JSONException e) {
      Logger.error("DeviceInfo", "toJson error", e);
    }

    return deviceInfo;
  }

  /**
   * @return the deviceApiLevel
   */
  public int getDeviceApiLevel() {
    return deviceApiLevel;
  }

  /**
   * @return the deviceMemoryTotal
   */
  public long getDeviceMemoryTotal() {
    return deviceMemoryTotal;
  }

  /**
   * @return the deviceName
   */
  public String getDeviceName() {
    return deviceName;
  }

  /**
   * @return the deviceRooted
   */
  public boolean isDeviceRooted() {
    return deviceRooted;
  }

  /**
   * @return the deviceSystemVersion
   */
  public String getDeviceSystemVersion() {
    return deviceSystemVersion;
  }

  /**
   * @return the inneralSpaceTotal
   */
  public long getInneralSpaceTotal() {
    return inneralSpaceTotal;
  }

  /**
   * @return the sdcardSpaceTotal
   */
  public long getSdcardSpaceTotal() {
    return sdcardSpaceTotal;
  }

  /**
   * @return the deviceImei
   */
  public String getDeviceImei() {
    return deviceImei;
  }

  /**
   * @return the deviceMac
   */
  public String getDeviceMac() {
    return deviceMac;
  }
  
  @Override
  public String toString() {
    return toJson();
  }

  /**
   * putOpt omits null values, so a null IMEI, MAC, name or OS version is left out of the output.
   * fromJson then reads it back as an empty string rather than null.
   */
  public JSONObject toJSONObject() {
    JSONObject jsonObject = null;

    try {
      jsonObject = new JSONObject();
      jsonObject.putOpt("deviceImei", deviceImei);
      jsonObject.putOpt("deviceMac", deviceMac);
      jsonObject.putOpt("deviceApiLevel", deviceApiLevel);
      jsonObject.putOpt("deviceMemoryTotal", deviceMemoryTotal);
      jsonObject.putOpt("deviceName", deviceName);
      jsonObject.putOpt("deviceRooted", deviceRooted);
      jsonObject.putOpt("deviceSystemVersion", deviceSystemVersion);
      jsonObject.putOpt("inneralSpaceTotal", inneralSpaceTotal);
      jsonObject.putOpt("sdcardSpaceTotal", sdcardSpaceTotal);

    } catch (Exception e) {
      Logger.error("DeviceInfo", "toJSONObject error", e);
    }

    return jsonObject;
  }

  /**
   * Falls back to an empty string when serialization fails. toString delegates here, so printing
   * an instance outputs its full JSON, including IMEI and MAC.
   */
  public String toJson() {
    String json = "";
    try {
      JSONObject jsonObject = toJSONObject();
      json = jsonObject.toString();
    } catch (Exception e) {
      Logger.error("DeviceInfo", "toJson error", e);
    }

    return json;
  }
}
