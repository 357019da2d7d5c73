/*
 * Holds a crash's basic environment data and converts it to and from org.json. The data covers
 * time, device snapshot, free space and memory, package and SDK version, logcat text, thread list
 * and an int strategy value. toJSONObject writes nested DeviceInfo and ThreadInfo objects through
 * their own toJSONObject methods. fromJson and parseFromJson read them back through the matching
 * fromJson methods, using identical key names and defaults. fromJson builds a new instance, while
 * parseFromJson overwrites an existing one. equals and hashCode cover the same ten fields.
 */
package com.iflytek.crashcollect.baseinfocollect;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasicInfo implements Serializable {
  /** crashTime */
  private long crashTime;
  /** deviceInfo */
  private DeviceInfo deviceInfo;
  /** inneralSpaceAvailable */
  private long inneralSpaceAvailable;
  /** memoryAvailable */
  private long memoryAvailable;
  /** packagename */
  private String packagename;
  /** sdcardSpaceAvailable */
  private long sdcardSpaceAvailable;
  /** sdkVersion */
  private String sdkVersion;
  /** systemLogCat */
  private String systemLogCat;
  /** threadsInfos */
  private List<ThreadInfo> threadsInfos;
  /** userStergyInfo */
  private int userStergyInfo;


  /**
   * Returns null for empty input, or when parsing throws before the object is built. Missing keys
   * fall back to org.json defaults, so absent numbers become 0 and absent strings become empty
   * strings rather than null.
   */
  public static BasicInfo fromJson(String json) {
    if (StringUtil.isEmpty(json)) {
      return null;
    }

    BasicInfo basicInfo = null;

    try {
      JSONObject jsonobject = new JSONObject(json);

      long crashTime = jsonobject.optLong("crashTime");
      // optString on a nested object yields its JSON text, which DeviceInfo.fromJson parses again.
      // A missing key yields an empty string, for which DeviceInfo.fromJson returns null.
      DeviceInfo deviceInfo = DeviceInfo.fromJson(jsonobject.optString("deviceInfo"));
      long inneralSpaceAvailable = jsonobject.optLong("inneralSpaceAvailable");
      long memoryAvailable = jsonobject.optLong("memoryAvailable");
      String packagename = jsonobject.optString("packagename");
      long sdcardSpaceAvailable = jsonobject.optLong("sdcardSpaceAvailable");
      String sdkVersion = jsonobject.optString("sdkVersion");
      String systemLogCat = jsonobject.optString("systemLogCat");
      int userStergyInfo = jsonobject.optInt("userStergyInfo");

      JSONArray jsonArray = jsonobject.optJSONArray("threadsInfos");
      List<ThreadInfo> threadInfos = null;
      // The thread list stays null when the key is missing or the array is empty. Entries for
      // which ThreadInfo.fromJson returns null are dropped, so the list can be shorter than the
      // array.
      if (jsonArray != null && jsonArray.length() > 0) {
        threadInfos = new ArrayList<ThreadInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject optJSONObject = jsonArray.optJSONObject(i);
          ThreadInfo threadInfo = ThreadInfo.fromJson(optJSONObject);
          if (threadInfo != null) {
            threadInfos.add(threadInfo);
          }
        }
      }

      // The instance is created only after every value has been read, so a parse failure returns
      // null rather than a half-filled object.
      basicInfo = new BasicInfo();
      basicInfo.setCrashTime(crashTime);
      basicInfo.setDeviceInfo(deviceInfo);
      basicInfo.setInneralSpaceAvailable(inneralSpaceAvailable);
      basicInfo.setMemoryAvailable(memoryAvailable);
      basicInfo.setPackagename(packagename);
      basicInfo.setSdcardSpaceAvailable(sdcardSpaceAvailable);
      basicInfo.setSdkVersion(sdkVersion);
      basicInfo.setSystemLogCat(systemLogCat);
      basicInfo.setThreadsInfos(threadInfos);
      basicInfo.setUserStergyInfo(userStergyInfo);

    } catch (Exception e) {
      Logger.error("BasicInfo", "toJson error", e);
    }

    return basicInfo;
  }

  /**
   * @return the crashTime
   */
  public long getCrashTime() {
    return crashTime;
  }

  /**
   * @param crashTime the crashTime to set
   */
  public void setCrashTime(long crashTime) {
    this.crashTime = crashTime;
  }

  /**
   * @return the deviceInfo
   */
  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  /**
   * @param deviceInfo the deviceInfo to set
   */
  public void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  /**
   * @return the inneralSpaceAvailable
   */
  public long getInneralSpaceAvailable() {
    return inneralSpaceAvailable;
  }

  /**
   * @param inneralSpaceAvailable the inneralSpaceAvailable to set
   */
  public void setInneralSpaceAvailable(long inneralSpaceAvailable) {
    this.inneralSpaceAvailable = inneralSpaceAvailable;
  }

  /**
   * @return the memoryAvailable
   */
  public long getMemoryAvailable() {
    return memoryAvailable;
  }

  /**
   * @param memoryAvailable the memoryAvailable to set
   */
  public void setMemoryAvailable(long memoryAvailable) {
    this.memoryAvailable = memoryAvailable;
  }

  /**
   * @return the packagename
   */
  public String getPackagename() {
    return packagename;
  }

  /**
   * @param packagename the packagename to set
   */
  public void setPackagename(String packagename) {
    this.packagename = packagename;
  }

  /**
   * @return the sdcardSpaceAvailable
   */
  public long getSdcardSpaceAvailable() {
    return sdcardSpaceAvailable;
  }

  /**
   * @param sdcardSpaceAvailable the sdcardSpaceAvailable to set
   */
  public void setSdcardSpaceAvailable(long sdcardSpaceAvailable) {
    this.sdcardSpaceAvailable = sdcardSpaceAvailable;
  }

  /**
   * @return the sdkVersion
   */
  public String getSdkVersion() {
    return sdkVersion;
  }

  /**
   * @param sdkVersion the sdkVersion to set
   */
  public void setSdkVersion(String sdkVersion) {
    this.sdkVersion = sdkVersion;
  }

  /**
   * @return the systemLogCat
   */
  public String getSystemLogCat() {
    return systemLogCat;
  }

  /**
   * @param systemLogCat the systemLogCat to set
   */
  public void setSystemLogCat(String systemLogCat) {
    this.systemLogCat = systemLogCat;
  }

  /**
   * @return the threadsInfos
   */
  public List<ThreadInfo> getThreadsInfos() {
    return threadsInfos;
  }

  /**
   * @param threadsInfos the threadsInfos to set
   */
  public void setThreadsInfos(List<ThreadInfo> threadsInfos) {
    this.threadsInfos = threadsInfos;
  }

  /**
   * @return the userStergyInfo
   */
  public int getUserStergyInfo() {
    return userStergyInfo;
  }

  /**
   * @param userStergyInfo the userStergyInfo to set
   */
  public void setUserStergyInfo(int userStergyInfo) {
    this.userStergyInfo = userStergyInfo;
  }

  @Override
  public String toString() {
    return toJson();
  }

  /**
   * putOpt skips null values, so null strings are left out of the output. deviceInfo is written
   * only when set, and threadsInfos only when non-empty. An empty list and a null list therefore
   * both produce no key and parse back as null. If a put throws, the object filled so far is
   * returned.
   */
  public JSONObject toJSONObject() {
    JSONObject jsonObject = null;

    try {
      jsonObject = new JSONObject();
      jsonObject.putOpt("crashTime", crashTime);

      if (deviceInfo != null) {
        jsonObject.putOpt("deviceInfo", deviceInfo.toJSONObject());
      }

      jsonObject.putOpt("inneralSpaceAvailable", inneralSpaceAvailable);
      jsonObject.putOpt("memoryAvailable", memoryAvailable);
      jsonObject.putOpt("packagename", packagename);
      jsonObject.putOpt("sdcardSpaceAvailable", sdcardSpaceAvailable);
      jsonObject.putOpt("sdkVersion", sdkVersion);
      jsonObject.putOpt("systemLogCat", systemLogCat);
      jsonObject.putOpt("userStergyInfo", userStergyInfo);

      if (!CollectionUtils.isEmpty(threadsInfos)) {
        JSONArray array = new JSONArray();
        for (ThreadInfo threadInfo : threadsInfos) {
          array.put(threadInfo.toJSONObject());
        }
        jsonObject.putOpt("threadsInfos", array);
      }

    } catch (Exception e) {
      Logger.error("BasicInfo", "toJSONObject error", e);
    }

    return jsonObject;
  }

  /**
   * Returns an empty string instead of throwing when building or stringifying the JSON fails.
   */
  public String toJson() {
    String json = "";
    try {
      JSONObject jsonObject = toJSONObject();
      json = jsonObject.toString();
    } catch (Exception e) {
      Logger.error("BasicInfo", "toJson error", e);
    }

    return json;
  }

  /**
   * Uses the same keys and defaults as fromJson but overwrites this instance in place. Every value
   * is read into locals before any setter runs, so a failure while reading, including a null
   * argument, leaves all fields unchanged. Fields missing from the JSON are reset to defaults, not
   * kept.
   */
  public void parseFromJson(JSONObject jsonobject) {
    try {
      long crashTime = jsonobject.optLong("crashTime");
      DeviceInfo deviceInfo = DeviceInfo.fromJson(jsonobject.optString("deviceInfo"));
      long inneralSpaceAvailable = jsonobject.optLong("inneralSpaceAvailable");
      long memoryAvailable = jsonobject.optLong("memoryAvailable");
      String packagename = jsonobject.optString("packagename");
      long sdcardSpaceAvailable = jsonobject.optLong("sdcardSpaceAvailable");
      String sdkVersion = jsonobject.optString("sdkVersion");
      String systemLogCat = jsonobject.optString("systemLogCat");
      int userStergyInfo = jsonobject.optInt("userStergyInfo");

      JSONArray jsonArray = jsonobject.optJSONArray("threadsInfos");
      List<ThreadInfo> threadInfos = null;
      if (jsonArray != null && jsonArray.length() > 0) {
        threadInfos = new ArrayList<ThreadInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject optJSONObject = jsonArray.optJSONObject(i);
          ThreadInfo threadInfo = ThreadInfo.fromJson(optJSONObject);
          if (threadInfo != null) {
            threadInfos.add(threadInfo);
          }
        }
      }

      setCrashTime(crashTime);
      setDeviceInfo(deviceInfo);
      setInneralSpaceAvailable(inneralSpaceAvailable);
      setMemoryAvailable(memoryAvailable);
      setPackagename(packagename);
      setSdcardSpaceAvailable(sdcardSpaceAvailable);
      setSdkVersion(sdkVersion);
      setSystemLogCat(systemLogCat);
      setThreadsInfos(threadInfos);
      setUserStergyInfo(userStergyInfo);

    } catch (Exception e) {
      Logger.error("BasicInfo", "toJson error", e);
    }

    return;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true;
    // Requires exactly the same class, so an instance of a subclass never equals a BasicInfo.
    if (object == null || BasicInfo.class != object.getClass())
      return false;

    BasicInfo that = (BasicInfo) object;

    if (crashTime != that.crashTime)
      return false;
    if (inneralSpaceAvailable != that.inneralSpaceAvailable)
      return false;
    if (memoryAvailable != that.memoryAvailable)
      return false;
    if (sdcardSpaceAvailable != that.sdcardSpaceAvailable)
      return false;
    if (userStergyInfo != that.userStergyInfo)
      return false;
    // Reference fields use null-safe comparison: two nulls match, while a null against a non-null
    // does not.
    if (deviceInfo != null ? !deviceInfo.equals(that.deviceInfo) : that.deviceInfo != null)
      return false;
    if (packagename != null ? !packagename.equals(that.packagename) : that.packagename != null)
      return false;
    if (sdkVersion != null ? !sdkVersion.equals(that.sdkVersion) : that.sdkVersion != null)
      return false;
    if (systemLogCat != null ? !systemLogCat.equals(that.systemLogCat) : that.systemLogCat != null)
      return false;
    return threadsInfos != null ? threadsInfos.equals(that.threadsInfos) : that.threadsInfos == null;

  }

  @Override
  public int hashCode() {
    // Each long is folded to an int by XOR of its high and low halves. For example, 0x1_00000005
    // gives 1 ^ 5 = 4. Each later field is mixed in as 31 * result + fieldHash.
    int result = (int) (crashTime ^ (crashTime >>> 32));
    result = 31 * result + (deviceInfo != null ? deviceInfo.hashCode() : 0);
    result = 31 * result + (int) (inneralSpaceAvailable ^ (inneralSpaceAvailable >>> 32));
    result = 31 * result + (int) (memoryAvailable ^ (memoryAvailable >>> 32));
    result = 31 * result + (packagename != null ? packagename.hashCode() : 0);
    result = 31 * result + (int) (sdcardSpaceAvailable ^ (sdcardSpaceAvailable >>> 32));
    result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
    result = 31 * result + (systemLogCat != null ? systemLogCat.hashCode() : 0);
    result = 31 * result + (threadsInfos != null ? threadsInfos.hashCode() : 0);
    // userStergyInfo is already an int, so it is added without folding.
    result = 31 * result + userStergyInfo;
    return result;
  }

}
