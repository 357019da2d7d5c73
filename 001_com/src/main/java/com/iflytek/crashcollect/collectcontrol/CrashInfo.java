/*
 * Holds one crash record (a type code, stack, message and thread, plus device, app and log
 * details) and converts it to and from org.json JSON. fromJson(String) parses the text and hands
 * the object to fromJson(JSONObject). That method reads every key with opt defaults, builds the
 * record through the constructor and fills the rest with setters. toJSONObject writes the fields
 * back, skipping nulls and some empty strings, and toJson and toString wrap it. equals and
 * hashCode use only the five constructor fields, so records that differ only in device or log data
 * compare equal.
 */
package com.iflytek.crashcollect.collectcontrol;

import com.iflytek.crashcollect.baseinfocollect.ThreadInfo;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.i.f.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 崩溃内存信息
 **/
@SuppressWarnings("unused") public class CrashInfo implements Serializable{

    //java崩溃
    public static final int JAVA_CRASH = 0;
    //native 崩溃
    public static final int NATIVE_CRASH = 1;
    //anr
    public static final int ANR_CRASH = 2;
    //错误
    public static final int ERROR = 3;
    //异常捕获
    public static final int CATCH_EXCEPTION = 4;

    //崩溃唯一id
    private String id;
    //崩溃类型
    private int type;
    //崩溃堆栈
    private String crashStack;
    //崩溃信息
    private String crashMsg;
    //崩溃的发生的线程id
    private long crashThread;
    //崩溃的线程名
    private String crashThreadName;

    /*扩展自定义数据*/
    /*
     *
     * extra:  开发者自定义
     */
    private Map<String,String> extra;
    /**
     * A second string map next to extra, carried as a nested JSON object under "customerdata"; it
     * stays null when that key is absent.
     */
    private Map<String,String> customerdata;

    /*应用数据*/
    private String appId;
    /**
     * Kept as text: fromJson reads it with optString and toJSONObject writes it back unchanged, so
     * no date parsing happens here.
     */
    private String crashTime;

    /**
     * Null when the JSON had no "threadsInfos" array or an empty one; toJSONObject also omits the
     * key for an empty list, so an empty list and null serialize the same way.
     */
    private List<ThreadInfo> threadsInfos;
    //使用过的应用
    private String usedApp;
    //操作日志
    private String opLogs;
    //崩溃设置
    private String crashSetups;
    //异常
    private String exname;
    //anr的trace文件
    private String anrtraces;
    //anr的msg
    private String anrmsg;
    //anr的抛出异常的线程
    private String anrthread;
    /**
     * Written by toJSONObject only when StringUtil.isNotEmpty holds, so an empty value is dropped
     * and reads back as "".
     */
    private String appVersion;

    /**
     * The device fields from here to sdcardSpaceTotal are read in fromJson with optString, optInt,
     * optLong or optBoolean, so a missing key becomes "", 0 or false rather than failing the
     * parse.
     */
    private String deviceImei;
    private String deviceMac;
    private int deviceApiLevel;
    private long deviceMemoryTotal;
    private String deviceName;
    /**
     * False on a record built by the constructor, and optBoolean in fromJson also yields false for
     * a missing key, so false can mean either not rooted or not reported.
     */
    private boolean deviceRooted;
    private String deviceSystemVersion;
    /**
     * The JSON keys in fromJson and toJSONObject repeat this field name exactly, so renaming the
     * field means changing the key strings in both methods together, or a round trip loses the
     * value.
     */
    private long inneralSpaceAvailable;
    private long inneralSpaceTotal;
    private long memoryAvailable;
    private String packagename;
    private long sdcardSpaceAvailable;
    private long sdcardSpaceTotal;
    //sdk 版本
    private String sdkVersion;
    /**
     * Written by toJSONObject whenever it is non-null, with no length check, so its whole text
     * goes into the JSON.
     */
    private String systemLogCat;
    //用户策略
    private int userStergyInfo;
    //用户唯一id
    private String uid;
    /**
     * channel, uid and apn go through putOpt without an emptiness check, so an empty string is
     * still written as a key, unlike usedApp or opLogs.
     */
    private String channel;
    private String apn;
    //用户自定义log
    private String customLog;
    /**
     * Always written, even when 0; since optLong also gives 0 for a missing key, a stored 0 and an
     * absent value cannot be told apart after a round trip.
     */
    private long millisSinceStart;
    private String javaStack;

    /**
     * Sets only the five fields that equals and hashCode compare; every other field keeps its
     * default (null, 0 or false) until a setter runs, as fromJson does right after construction.
     */
    public CrashInfo(int type,String crashStack, String crashMsg, long crashThread, String crashThreadName) {
        this.type = type;
        this.crashStack = crashStack;
        this.crashMsg = crashMsg;
        this.crashThread = crashThread;
        this.crashThreadName = crashThreadName;
    }

    /**json文件转化为类对象**/
    public static CrashInfo fromJson (String json){
        // Input that StringUtil.isEmpty rejects returns null before any parsing is tried.
        if (StringUtil.isEmpty(json)){
            return null;
        }
        CrashInfo crashInfo = null;
        try {
            // new JSONObject throws JSONException on malformed text; the catch below logs it and
            // the method returns null, so callers must check the result for null.
            crashInfo = fromJson(new JSONObject(json));
        }catch (Exception e){
            Logger.error("CrashInfo","toJson error",e);
        }
        return crashInfo;
    }

    /**json标准文件转化为类对象**/
    public static CrashInfo fromJson(JSONObject jsonObject) {
        // Null in gives null out, matching the String overload.
        if (jsonObject==null){
            return null;
        }
        // Stays null until the constructor call near the end of the try block, so an exception
        // thrown while reading keys makes the method return null rather than a half-filled record.
        CrashInfo crashInfo = null;
        try {
            // opt reads do not throw for a missing key: strings default to "", ints and longs to 0
            // and booleans to false, so a record lacking these keys still parses.
            String id = jsonObject.optString("id");
            // A missing "type" key reads as 0, which is JAVA_CRASH, so an unlabeled record looks
            // like a Java crash to any code that checks the type.
            int type = jsonObject.optInt("type");
            String crashStack = jsonObject.optString("crashStack");
            String crashMsg = jsonObject.optString("crashMsg");
            long crashThread = jsonObject.optLong("crashThread");
            String crashThreadName = jsonObject.optString("crashThreadName");
            String crashTime = jsonObject.optString("crashTime");

            String deviceImei = jsonObject.optString("deviceImei");
            String deviceMac = jsonObject.optString("deviceMac");
            int deviceApiLevel = jsonObject.optInt("deviceApiLevel");
            long deviceMemoryTotal = jsonObject.optLong("deviceMemoryTotal");
            String deviceName = jsonObject.optString("deviceName");
            boolean deviceRooted = jsonObject.optBoolean("deviceRooted");
            String deviceSystemVersion = jsonObject.optString("deviceSystemVersion");
            long inneralSpaceTotal = jsonObject.optLong("inneralSpaceTotal");
            long sdcardSpaceTotal = jsonObject.optLong("sdcardSpaceTotal");
            long inneralSpaceAvailable = jsonObject.optLong("inneralSpaceAvailable");
            long memoryAvailable = jsonObject.optLong("memoryAvailable");
            String packagename = jsonObject.optString("packagename");
            long sdcardSpaceAvailable = jsonObject.optLong("sdcardSpaceAvailable");
            String sdkVersion = jsonObject.optString("sdkVersion");
            String systemLogCat = jsonObject.optString("systemLogCat");
            int userStergyInfo = jsonObject.optInt("userStergyInfo");
            // Left null when the array is missing or empty, matching toJSONObject, which omits the
            // key in both cases.
            List<ThreadInfo> threadInfos = null;
            JSONArray threadsJsonArrays = jsonObject.optJSONArray("threadsInfos");
            if (threadsJsonArrays != null && threadsJsonArrays.length() > 0) {
                threadInfos = new ArrayList<ThreadInfo>();
                int size = threadsJsonArrays.length();
                for (int i = 0; i < size; i++) {
                    // Entries for which ThreadInfo.fromJson returns null are dropped, so the list
                    // can be shorter than the array; three elements with one unreadable give two
                    // entries.
                    ThreadInfo threadInfo = ThreadInfo.fromJson(threadsJsonArrays.optJSONObject(i));
                    if (threadInfo != null) {
                        threadInfos.add(threadInfo);
                    }
                }
            }

            Map<String,String> extra = null;
            // Copies each entry of the nested object into a fresh HashMap as a string, e.g.
            // {"extra":{"k":"v"}} gives extra = {k=v}; the map stays null when the key is absent.
            if (jsonObject.has("extra")) {
                JSONObject extraJson
                        = jsonObject.optJSONObject("extra");
                extra = new HashMap<String,String>();
                Iterator<String> keys =extraJson.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    extra.put(key,extraJson.getString(key));
                }
            }
            // Same copy as for extra, applied to the "customerdata" key.
            Map<String,String> customerdata = null;
            if (jsonObject.has("customerdata")) {
                JSONObject customerdataJson
                        = jsonObject.optJSONObject("customerdata");
                customerdata = new HashMap<String,String>();
                Iterator<String> keys =customerdataJson.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    customerdata.put(key,customerdataJson.getString(key));
                }
            }
            String uid = jsonObject.optString("uid");
            String channel = jsonObject.optString("channel");
            String appId = jsonObject.optString("appId");
            String usedApp = jsonObject.optString("usedApp");
            String opLogs = jsonObject.optString("opLogs");
            String crashSetups = jsonObject.optString("crashSetups");
            String appVersion = jsonObject.optString("appVersion");
            String exname = jsonObject.optString("exname");
            String anrthread = jsonObject.optString("anrthread");
            String anrmsg = jsonObject.optString("anrmsg");
            String anrtraces = jsonObject.optString("anrtraces");

            String apn = jsonObject.optString("apn");
            String customLog = jsonObject.optString("customLog");
            long millisSinceStart = jsonObject.optLong("millisSinceStart");
            String javaStack = jsonObject.optString("javaStack");

            // The record is created only after all keys are read, then each other field is filled
            // by a setter; a new field needs a read above, a setter call here and a matching put
            // in toJSONObject.
            crashInfo = new CrashInfo(type, crashStack, crashMsg, crashThread, crashThreadName);
            crashInfo.setId(id);
            crashInfo.setCrashTime(crashTime);
            crashInfo.setInneralSpaceAvailable(inneralSpaceAvailable);
            crashInfo.setMemoryAvailable(memoryAvailable);
            crashInfo.setPackagename(packagename);
            crashInfo.setSdcardSpaceAvailable(sdcardSpaceAvailable);
            crashInfo.setSdkVersion(sdkVersion);
            crashInfo.setSystemLogCat(systemLogCat);
            crashInfo.setThreadsInfos(threadInfos);
            crashInfo.setUserStergyInfo(userStergyInfo);
            crashInfo.setUid(uid);
            crashInfo.setChannel(channel);
            crashInfo.setExtra(extra);
            crashInfo.setCustomerdata(customerdata);
            crashInfo.setAppId(appId);
            crashInfo.setUsedApp(usedApp);
            crashInfo.setOpLogs(opLogs);
            crashInfo.setCrashSetups(crashSetups);
            crashInfo.setAppVersion(appVersion);
            crashInfo.setExname(exname);
            crashInfo.setAnrmsg(anrmsg);
            crashInfo.setAnrthread(anrthread);
            crashInfo.setAnrtraces(anrtraces);

            crashInfo.setDeviceApiLevel(deviceApiLevel);
            crashInfo.setDeviceImei(deviceImei);
            crashInfo.setDeviceMac(deviceMac);
            crashInfo.setDeviceMemoryTotal(deviceMemoryTotal);
            crashInfo.setDeviceName(deviceName);
            crashInfo.setDeviceRooted(deviceRooted);
            crashInfo.setDeviceSystemVersion(deviceSystemVersion);
            crashInfo.setInneralSpaceTotal(inneralSpaceTotal);
            crashInfo.setSdcardSpaceTotal(sdcardSpaceTotal);
            crashInfo.setApn(apn);

            crashInfo.setCustomLog(customLog);
            crashInfo.setMillisSinceStart(millisSinceStart);
            crashInfo.setJavaStack(javaStack);


        } catch (Exception e) {
            // Logged and swallowed; crashInfo is still null here if the exception came before the
            // constructor call.
            Logger.error("CrashInfo", "toJson error", e);
        }

        return crashInfo;
    }
    public int getType() {
        return type;
    }

    /**
     * Meant to hold one of the constants JAVA_CRASH to CATCH_EXCEPTION (0 to 4), but any int is
     * accepted and stored as given.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getCrashStack() {
        return crashStack;
    }

    public void setCrashStack(String crashStack) {
        this.crashStack = crashStack;
    }

    public String getCrashMsg() {
        return crashMsg;
    }

    public void setCrashMsg(String crashMsg) {
        this.crashMsg = crashMsg;
    }

    public long getCrashThread() {
        return crashThread;
    }

    public void setCrashThread(long crashThread) {
        this.crashThread = crashThread;
    }

    public String getCrashThreadName() {
        return crashThreadName;
    }

    public void setCrashThreadName(String crashThreadName) {
        this.crashThreadName = crashThreadName;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public void setCrashTime(String crashTime) {
        this.crashTime = crashTime;
    }

    public long getInneralSpaceAvailable() {
        return inneralSpaceAvailable;
    }

    public void setInneralSpaceAvailable(long inneralSpaceAvailable) {
        this.inneralSpaceAvailable = inneralSpaceAvailable;
    }

    public long getMemoryAvailable() {
        return memoryAvailable;
    }

    public void setMemoryAvailable(long memoryAvailable) {
        this.memoryAvailable = memoryAvailable;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public long getSdcardSpaceAvailable() {
        return sdcardSpaceAvailable;
    }

    public void setSdcardSpaceAvailable(long sdcardSpaceAvailable) {
        this.sdcardSpaceAvailable = sdcardSpaceAvailable;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getSystemLogCat() {
        return systemLogCat;
    }

    public void setSystemLogCat(String systemLogCat) {
        this.systemLogCat = systemLogCat;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in the next
     * toJSONObject call.
     */
    public List<ThreadInfo> getThreadsInfos() {
        return threadsInfos;
    }

    /**
     * Stores the reference as given; fromJson passes null here when there were no thread entries.
     */
    public void setThreadsInfos(List<ThreadInfo> threadsInfos) {
        this.threadsInfos = threadsInfos;
    }

    public int getUserStergyInfo() {
        return userStergyInfo;
    }

    public void setUserStergyInfo(int userStergyInfo) {
        this.userStergyInfo = userStergyInfo;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }


    /**
     * Returns the live map, so a caller can add entries before serializing and toJSONObject will
     * include them.
     */
    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }

    public Map<String, String> getCustomerdata() {
        return customerdata;
    }

    /**
     * A null map makes toJSONObject leave out the "customerdata" key entirely.
     */
    public void setCustomerdata(Map<String, String> customerdata) {
        this.customerdata = customerdata;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCrashSetups() {
        return crashSetups;
    }

    public void setCrashSetups(String crashSetups) {
        this.crashSetups = crashSetups;
    }

    public String getOpLogs() {
        return opLogs;
    }

    public void setOpLogs(String opLogs) {
        this.opLogs = opLogs;
    }

    public String getUsedApp() {
        return usedApp;
    }

    public void setUsedApp(String usedApp) {
        this.usedApp = usedApp;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getId() {
        return id;
    }

    /**
     * The id takes no part in equals or hashCode, so two records with different ids but the same
     * five crash fields are equal.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getExname() {
        return exname;
    }

    public void setExname(String exname) {
        this.exname = exname;
    }

    /**
     * Written only when non-empty, the same rule as for anrmsg and anrthread.
     */
    public String getAnrtraces() {
        return anrtraces;
    }

    public void setAnrtraces(String anrtraces) {
        this.anrtraces = anrtraces;
    }

    public String getAnrmsg() {
        return anrmsg;
    }

    public void setAnrmsg(String anrmsg) {
        this.anrmsg = anrmsg;
    }

    public String getAnrthread() {
        return anrthread;
    }

    public void setAnrthread(String anrthread) {
        this.anrthread = anrthread;
    }



    /**
     * Delegates to toJson, so logging or concatenating a record emits the full JSON, including
     * device data and logs, or "" if serialization fails.
     */
    @Override
    public String toString() {
        return toJson();
    }

    public String getDeviceImei() {
        return deviceImei;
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

    public long getDeviceMemoryTotal() {
        return deviceMemoryTotal;
    }

    public void setDeviceMemoryTotal(long deviceMemoryTotal) {
        this.deviceMemoryTotal = deviceMemoryTotal;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isDeviceRooted() {
        return deviceRooted;
    }

    public void setDeviceRooted(boolean deviceRooted) {
        this.deviceRooted = deviceRooted;
    }

    public String getDeviceSystemVersion() {
        return deviceSystemVersion;
    }

    public void setDeviceSystemVersion(String deviceSystemVersion) {
        this.deviceSystemVersion = deviceSystemVersion;
    }

    public long getInneralSpaceTotal() {
        return inneralSpaceTotal;
    }

    public void setInneralSpaceTotal(long inneralSpaceTotal) {
        this.inneralSpaceTotal = inneralSpaceTotal;
    }

    public long getSdcardSpaceTotal() {
        return sdcardSpaceTotal;
    }

    public void setSdcardSpaceTotal(long sdcardSpaceTotal) {
        this.sdcardSpaceTotal = sdcardSpaceTotal;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getCustomLog() {
        return customLog;
    }

    public void setCustomLog(String customLog) {
        this.customLog = customLog;
    }

    public long getMillisSinceStart() {
        return millisSinceStart;
    }

    public void setMillisSinceStart(long millisSinceStart) {
        this.millisSinceStart = millisSinceStart;
    }

    public String getJavaStack() {
        return javaStack;
    }

    public void setJavaStack(String javaStack) {
        this.javaStack = javaStack;
    }




    /**返回jsonobject类型数据**/
    public JSONObject toJSONObject() {
        // Non-null once created on the first line of the try, so a failure partway through returns
        // an object that holds only the keys put before the exception.
        JSONObject jsonObject = null;
        try {
            // putOpt skips a null value, so a null string field leaves its key out; primitive
            // fields such as type are boxed and always written.
            jsonObject = new JSONObject();

            //异常唯一id
            jsonObject.putOpt("id", id);
            //异常类型
            jsonObject.putOpt("type", type);
            //异常堆栈
            jsonObject.putOpt("crashStack", crashStack);
            //异常信息
            jsonObject.putOpt("crashMsg", crashMsg);
            //异常发生线程id
            jsonObject.putOpt("crashThread", crashThread);
            //异常发生线程名称
            jsonObject.putOpt("crashThreadName", crashThreadName);
            //异常发生时间
            jsonObject.putOpt("crashTime", crashTime);
            //手机imei号
            jsonObject.putOpt("deviceImei", deviceImei);
            //手机macid
            jsonObject.putOpt("deviceMac", deviceMac);
            //手机api
            jsonObject.putOpt("deviceApiLevel", deviceApiLevel);
            //手机所有内存空间
            jsonObject.putOpt("deviceMemoryTotal", deviceMemoryTotal);
            //手机名称
            jsonObject.putOpt("deviceName", deviceName);
            //是否root
            jsonObject.putOpt("deviceRooted", deviceRooted);
            //手机版本
            jsonObject.putOpt("deviceSystemVersion", deviceSystemVersion);
            //rom所有空间
            jsonObject.putOpt("inneralSpaceTotal", inneralSpaceTotal);
            //安卓外部存储空间
            jsonObject.putOpt("sdcardSpaceTotal", sdcardSpaceTotal);
            //rom剩余
            jsonObject.putOpt("inneralSpaceAvailable", inneralSpaceAvailable);
            //ram剩余
            jsonObject.putOpt("memoryAvailable", memoryAvailable);
            //包名
            jsonObject.putOpt("packagename", packagename);
            //剩余外部空间
            jsonObject.putOpt("sdcardSpaceAvailable", sdcardSpaceAvailable);
            //sdk 版本
            jsonObject.putOpt("sdkVersion", sdkVersion);
            //logcat
            jsonObject.putOpt("systemLogCat", systemLogCat);
            //策略
            jsonObject.putOpt("userStergyInfo", userStergyInfo);

            // Each ThreadInfo becomes its own JSON object in list order; the key is omitted when
            // CollectionUtils.isEmpty holds for the list.
            if (!CollectionUtils.isEmpty(threadsInfos)) {
                JSONArray jsonArray = new JSONArray();
                for (ThreadInfo threadInfo : threadsInfos) {
                    jsonArray.put(threadInfo.toJSONObject());
                }
                jsonObject.putOpt("threadsInfos", jsonArray);
            }
            //用户
            jsonObject.putOpt("uid", uid);
            //渠道号
            jsonObject.putOpt("channel", channel);

            jsonObject.putOpt("apn", apn);
            //开发者自定义tag
            if (extra != null) {
                // new JSONObject(map) copies the current entries, so later changes to extra do not
                // alter this result.
                jsonObject.putOpt("extra", new JSONObject(extra));
            }

            if (customerdata != null) {
                jsonObject.putOpt("customerdata", new JSONObject(customerdata));
            }
            //用过app记录
            if (StringUtil.isNotEmpty(usedApp)) {
                // The text fields guarded by StringUtil.isNotEmpty from here on are written only
                // when non-empty, so fromJson later reads each missing one back as "".
                jsonObject.putOpt("usedApp", usedApp);
            }
            //操作回忆
            if (StringUtil.isNotEmpty(opLogs)) {
                jsonObject.putOpt("opLogs", opLogs);
            }
            //崩溃常规信息
            if (StringUtil.isNotEmpty(crashSetups)) {
                jsonObject.putOpt("crashSetups", crashSetups);
            }

            //appVersion
            if (StringUtil.isNotEmpty(appVersion)) {
                jsonObject.putOpt("appVersion", appVersion);
            }

            if (StringUtil.isNotEmpty(exname)) {
                jsonObject.putOpt("exname", exname);
            }

            if (StringUtil.isNotEmpty(anrmsg)) {
                jsonObject.putOpt("anrmsg", anrmsg);
            }
            if (StringUtil.isNotEmpty(anrthread)) {
                jsonObject.putOpt("anrthread", anrthread);
            }
            if (StringUtil.isNotEmpty(anrtraces)) {
                jsonObject.putOpt("anrtraces", anrtraces);
            }
            // appId has no emptiness guard: an empty value is written as "", while a null one is
            // skipped by putOpt.
            jsonObject.putOpt("appId", appId);

            //自定义日志
            if (StringUtil.isNotEmpty(customLog)) {
                jsonObject.putOpt("customLog", customLog);
            }

            //应用启动到发生异常的时间
            jsonObject.putOpt("millisSinceStart", millisSinceStart);

            if (StringUtil.isNotEmpty(javaStack)) {
                jsonObject.putOpt("javaStack", javaStack);
            }
        } catch (Exception e) {
            // Logs and carries on; the partly filled object is still returned rather than null.
            Logger.error("CrashInfo", "toJSONObject error", e);
        }
        return jsonObject;
    }

    /**返回json文件**/
    public String toJson() {
        // Returned unchanged when anything inside the try throws, so callers get "" rather than
        // null on failure.
        String json = "";
        try {
            JSONObject jsonObject = toJSONObject();
            json = jsonObject.toString();
        } catch (Exception e) {
            Logger.error("CrashInfo", "toJson error", e);
        }
        return json;
    }

    @SuppressWarnings("SimplifiableIfStatement") @Override
    public boolean equals(Object o) {
        // The same instance short-circuits before any field is compared.
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a CrashInfo.
        if (o == null || CrashInfo.class != o.getClass()) return false;

        CrashInfo crashInfo = (CrashInfo) o;

        // Compares only the five constructor fields, primitives first; id, crashTime, device and
        // log fields are ignored, so the same crash recorded twice at different times gives equal
        // objects.
        if (crashThread != crashInfo.crashThread) return false;
        if (type != crashInfo.type) return false;
        if (crashStack != null ? !crashStack.equals(crashInfo.crashStack) : crashInfo.crashStack != null)
            return false;
        if (crashMsg != null ? !crashMsg.equals(crashInfo.crashMsg) : crashInfo.crashMsg != null)
            return false;
        // Two null names count as equal; one null and one non-null do not.
        return crashThreadName != null ? crashThreadName.equals(crashInfo.crashThreadName)
                : crashInfo.crashThreadName == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal records always get equal hash
        // codes; each step multiplies the running value by 31 before adding the next field's hash.
        int result = 0;
        result = 31 * result + (crashStack != null ? crashStack.hashCode() : 0);
        result = 31 * result + (crashMsg != null ? crashMsg.hashCode() : 0);
        // Folds the 64-bit thread id into 32 bits by XORing its high and low halves, e.g.
        // 0x100000002 gives 1 XOR 2 = 3.
        result = 31 * result + (int) (crashThread ^ (crashThread >>> 32));
        result = 31 * result + (crashThreadName != null ? crashThreadName.hashCode() : 0);
        // The type is added last as its raw value, so two records that differ only in type, say 0
        // and 2, have hash codes exactly 2 apart.
        result = 31 * result + type;
        return result;
    }


}
