/*
 * Plain record of one stored dump: numeric id, file path, crash id and creation time, with
 * round-trip JSON conversion under the keys id, filepath, crashid and createtime. Conversion
 * errors are logged rather than thrown, so callers get null or an empty string instead of an
 * exception and must check for those results.
 */
package com.iflytek.crashcollect.dump;

import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.i.f.StringUtil;

import org.json.JSONObject;

public class DumpEntity {

    private int id;
    private String filepath;
    private String crashid;
    private String createtime;

    public DumpEntity() {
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

    /**
     * Null fields produce no key because putOpt skips null values; if an error occurs it is logged
     * and whatever was built so far is returned.
     */
    public JSONObject toJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.putOpt("id", id);
            json.putOpt("filepath", filepath);
            json.putOpt("crashid", crashid);
            json.putOpt("createtime", createtime);
        } catch (Exception e) {
            Logger.error("DumpEntity", "toJSONObject error", e);
        }
        return json;
    }

    /**
     * An empty string comes back when toJSONObject yields null or toString fails, since the
     * resulting exception is caught here.
     */
    public String toJson() {
        String str = "";
        try {
            str = toJSONObject().toString();
        } catch (Exception e) {
            Logger.error("DumpEntity", "toJson error", e);
        }
        return str;
    }

    public static DumpEntity fromJson(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }

        DumpEntity entity = null;
        try {
            // The opt getters never fail on absent keys: a missing id becomes 0 and a missing
            // string becomes the empty string, so an entity saved with a null crashid reads back
            // with crashid equal to "" rather than null.
            int id = jsonObj.optInt("id");
            String filepath = jsonObj.optString("filepath");
            String crashid = jsonObj.optString("crashid");
            String createtime = jsonObj.optString("createtime");

            entity = new DumpEntity();
            entity.setId(id);
            entity.setFilepath(filepath);
            entity.setCrashid(crashid);
            entity.setCreatetime(createtime);
        } catch (Exception e) {
            Logger.error("DumpEntity", "fromJson error", e);
        }
        return entity;
    }

    /**
     * Returns null when StringUtil.isEmpty accepts the input or the text is not a JSON object,
     * logging the parse exception in the second case.
     */
    public static DumpEntity fromJson(String json) {
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        DumpEntity entity = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            entity = fromJson(jsonObj);
        } catch (Exception e) {
            Logger.error("DumpEntity", "fromJson error", e);
        }
        return entity;
    }

    /**
     * Equal only when the runtime class matches exactly and all four fields match, with null
     * treated as equal to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DumpEntity that = (DumpEntity) o;

        if (id != that.id) {
            return false;
        }
        if (createtime != null ? !createtime.equals(that.createtime) : that.createtime != null) {
            return false;
        }
        if (filepath != null ? !filepath.equals(that.filepath) : that.filepath != null) {
            return false;
        }
        return crashid != null ? crashid.equals(that.crashid) : that.crashid == null;
    }

    @Override
    public String toString() {
        return "DumpEntity{"
               + "id="
               + id
               + ", filepath='"
               + filepath
               + '\''
               + ", crashid='"
               + crashid
               + '\''
               + ", createtime='"
               + createtime
               + '\''
               + '}';
    }
}
