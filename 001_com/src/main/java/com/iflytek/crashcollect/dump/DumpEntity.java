package com.iflytek.crashcollect.dump;

import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.utils.text.StringUtils;

import org.json.JSONObject;

/**
 * Record for one dump file, stored as one element of the JSON array in dump_file_cache.dat. The
 * keys used in fronJson and toJSONObject must stay identical.
 */
public class DumpEntity {

    private int id;

    /**
     * dump文件绝对路径
     */
    private String filepath;

    /**
     * 崩溃条目编号
     */
    private String crashid;

    /**
     * dump文件的生成时间,格式 yyyy-MM-dd HH:mm:ss.SSS,由CrashInfo设置
     */
    private String createtime;

    /**
     * Returns null only for a null argument. Missing keys do not fail: optInt gives 0 and
     * optString gives "", so absent fields come back as empty strings, not null.
     */
    public static DumpEntity fronJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        DumpEntity info = null;
        try {
            int id = jsonObject.optInt("id");
            String filepath = jsonObject.optString("filepath");
            String crashId = jsonObject.optString("crashid");
            String createTime = jsonObject.optString("createtime");
            info = new DumpEntity();
            info.setId(id);
            info.setFilepath(filepath);
            info.setCrashid(crashId);
            info.setCreatetime(createTime);

        } catch (Exception e) {
            Logger2.error("DumpEntity", "fromJson error", e);
        }
        return info;
    }

    /**
     * Returns null for empty text or text that does not parse as a JSON object.
     */
    public static DumpEntity fromJson(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        DumpEntity entity = null;
        try {
            entity = fronJson(new JSONObject(json));
        } catch (Exception e) {
            Logger2.error("DumpEntity", "fromJson error", e);
        }
        return entity;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getCrashid() {
        return crashid;
    }

    public void setCrashid(String crashid) {
        this.crashid = crashid;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // putOpt skips null values, so a null field is left out here and read back later as
            // "".
            jsonObject.putOpt("id", id);
            jsonObject.putOpt("filepath", filepath);
            jsonObject.putOpt("crashid", crashid);
            jsonObject.putOpt("createtime", createtime);
        } catch (Exception e) {
            Logger2.error("DumpEntity", "toJSONObject error", e);
        }
        return jsonObject;
    }

    public String toJson() {
        // Stays "" if serialization throws.
        String result = "";
        try {
            result = toJSONObject().toString();
        } catch (Exception e) {
            Logger2.error("DumpEntity", "toJson error", e);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // All four fields must match. DumpDataManagerImpl.delete removes list entries through this
        // comparison.
        if (this == o) return true;
        if (o == null || DumpEntity.class != o.getClass()) return false;

        DumpEntity that = (DumpEntity) o;

        if (id != that.id) return false;
        if (createtime != null ? !createtime.equals(that.createtime) : that.createtime != null)
            return false;
        if (filepath != null ? !filepath.equals(that.filepath) : that.filepath != null)
            return false;
        return crashid != null ? crashid.equals(that.crashid) : that.crashid == null;

    }

    @Override
    public String toString() {
        return "DumpEntity{" +
                "id=" + id +
                ", filepath='" + filepath + '\'' +
                ", crashid='" + crashid + '\'' +
                ", createtime='" + createtime + '\'' +
                '}';
    }
}
