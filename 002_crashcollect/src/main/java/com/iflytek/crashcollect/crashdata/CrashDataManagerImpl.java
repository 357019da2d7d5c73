/*
 * Stores crashes in two layers. Each added crash is first written as a cache file, and in debug
 * mode also to a readable log; checkCache later reads those files, gives each crash an id, merges
 * it into the database by stack hash and deletes the file. The constructor runs init, which picks
 * a working directory and creates the DAO only when the database is enabled. With the database
 * enabled, init then imports pending cache files and purges records older than 14 days. Every
 * query and delete method checks the DAO first, so with enableDB false or a null context they
 * return null, 0 or do nothing.
 */
package com.iflytek.crashcollect.crashdata;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.dao.CrashEntityDao;
import com.iflytek.crashcollect.crashdata.dao.CrashEntityDaoImpl;
import com.iflytek.crashcollect.crashdata.dao.DatabaseHelper;
import com.iflytek.crashcollect.crashdata.storage.CrashCacheHelper;
import com.iflytek.crashcollect.crashdata.storage.CrashInfoReadableWriter;
import com.iflytek.crashcollect.i.DeviceInfoUtils;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.util.date.DateFormatter;
import com.iflytek.crashcollect.util.io.FileUtils;

import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

import java.io.File;
import java.util.List;

public class CrashDataManagerImpl implements CrashDataManager {
    /**
     * 缓存的样式为：删除2周以前的数据
     */
    public final static int DAY_IN_MS = 24 * 60 * 60 * 1000;
    private final String tag = "CrashDataManagerImpl";
    private Context context;
    /**
     * Stays null unless the context is non-null and the database is enabled; each DAO-backed
     * method tests it before use.
     */
    private CrashEntityDao crashEntityDao;
    /**
     * Created only when debug logging is on, so addCrash writes the readable log only in that
     * mode.
     */
    private CrashInfoReadableWriter crashInfoWriter;
    private boolean enableDb;


    /**
     * Runs init on the calling thread, so construction touches the file system and, with the
     * database enabled, also imports cache files and purges old rows.
     */
    public CrashDataManagerImpl(Context context, boolean enableDB) {
        this.context = context;
        this.enableDb = enableDB;
        init();
    }

    /**
     * The order matters: initDatabase must create the DAO before checkCache, which returns early
     * without it. Importing before clearOutOfDated means imported rows are also subject to the
     * 14-day purge. Calling init again builds a new writer and DAO and repeats both steps.
     */
    public void init() {
        if (this.context == null) {
            return;
        }

        initDatabase();
        if (enableDb) {
            checkCache();
            clearOutOfDated();
        }

    }

    /**
     * In debug mode the database file is placed in the working directory next to the readable log.
     * Otherwise the single-argument DatabaseHelper constructor chooses the location.
     */
    private void initDatabase() {

        String workdir = getWorkDir();
        // 调试模式下，可读的崩溃信息和数据库都放在工作目录中
        if (Logger.isDebugEnabled()) {
            Logger.debug(tag, "initDatabase | debugable is open , workdir = " + workdir);
            crashInfoWriter = new CrashInfoReadableWriter(workdir);
            if (enableDb) {
                Logger.debug(tag, "initDatabase | enableDB = true, init database");
                // Ensures the directory string handed to DatabaseHelper ends in a separator, e.g.
                // /x/cache becomes /x/cache/.
                if (!workdir.endsWith(File.separator)) {
                    workdir += File.separator;
                }
                crashEntityDao = new CrashEntityDaoImpl(new DatabaseHelper(context, workdir));
            }
        } else {
            if (enableDb) {
                Logger.debug(tag, "initDatabase | enableDB = true, init database");
                crashEntityDao = new CrashEntityDaoImpl(new DatabaseHelper(context));
            }
        }

    }

    /**
     * Fallback order with external storage: use the UserStrategy directory when it is set and
     * readable and writable (creating it if absent). Otherwise use the external cache dir, or the
     * internal files dir when that is null. Without external storage the internal files dir is
     * used.
     */
    private String getWorkDir() {
        String workdir = null;
        File cacheFile = this.context.getExternalCacheDir();
        File filesFile = this.context.getFilesDir();
        try {
            // getExternalCacheDir returns null when shared storage is unavailable, which is why
            // both this check and the later fallbacks test cacheFile for null.
            if (cacheFile != null && !cacheFile.exists()) {
                cacheFile.mkdirs();
                Logger.debug(tag, "getWorkDir | cache dir is not existed, make it");
            }

            if (!filesFile.exists()) {
                filesFile.mkdirs();
                Logger.debug(tag, "getWorkDir | file dir is not existed, make it");
            }
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                Logger.error(tag, "getWorkDir | error", e);
            }
        }
        if (DeviceInfoUtils.hasExternalStorage()) {

            workdir = UserStrategy.getWorkDir();

            if (StringUtil.isEmpty(workdir)) {
                if (cacheFile == null) {
                    workdir = filesFile.getAbsolutePath();
                } else {
                    workdir = cacheFile.getAbsolutePath();
                }
            } else {

                try {
                    File workFile = new File(workdir);
                    if (!workFile.exists()) {
                        boolean makeDir = workFile.mkdirs();
                        Logger.verbose(tag, "initDatabase | make dir result = " + makeDir);
                    }

                    // A directory that mkdirs failed to create also fails these checks, so it
                    // falls back like an inaccessible one.
                    if (!workFile.canRead() || !workFile.canWrite()) {
                        if (cacheFile == null) {
                            workdir = filesFile.getAbsolutePath();
                        } else {
                            workdir = cacheFile.getAbsolutePath();
                        }
                    }
                } catch (Exception e) {
                    if (Logger.isDebugEnabled()) {
                        Logger.error(tag, "initDatabase | make dir error", e);
                    }
                }
            }

        } else {
            workdir = filesFile.getAbsolutePath();
        }

        return workdir;
    }


    /**
     * The crash is not put into the database here. It reaches the database only when a later
     * checkCache imports the cache file that saveCache writes.
     */
    @Override
    public void addCrash(CrashInfo crashInfo) {
        if (crashInfo == null) {
            return;
        }
        //缓存crashInfo日志
        saveCache(crashInfo);
        Logger.info(tag, "addCrash | saveCache finished");

        //添加崩溃信息到可读的崩溃信息文件中
        crashInfo = fillCrashId(crashInfo);
        if (crashInfoWriter != null) {
            crashInfoWriter.addCrashInfo(crashInfo);
            Logger.info(tag, "addCrash | crashInfoReadableWriter.addCrashInfo finished!");
        }

        if (Logger.isDebugEnabled()) {
            Logger.verbose(tag, "------------------------crash start----------------------------");
            Logger.verbose(tag, "crashId = " + crashInfo.getId());
            Logger.verbose(tag, "crashType  = " + getCrashTypeName(crashInfo.getType()));
            Logger.verbose(tag, "crashMsg = " + crashInfo.getCrashMsg());
            Logger.verbose(tag, "crashStack = " + crashInfo.getCrashStack());
            // 2 为 ANR 类型
            if (crashInfo.getType() == CrashInfo.ANR_CRASH) {
                Logger.verbose(tag, "anrMsg = " + crashInfo.getAnrmsg());
            }
            Logger.verbose(tag, "-----------------------crash finished--------------------------");
        }
    }

    /**
     * Used only for debug logging; an unknown type is reported with the default JAVA_CRASH label.
     */
    private String getCrashTypeName(int type) {
        String result = "JAVA_CRASH";
        switch (type) {
            case CrashInfo.JAVA_CRASH:
                result = "JAVA_CRASH";
                break;
            case CrashInfo.NATIVE_CRASH:
                result = "NAVITE_CRASH";
                break;
            case CrashInfo.ANR_CRASH:
                result = "ANR_CRASH";
                break;
            case CrashInfo.ERROR:
                result = "ERROR";
                break;
            case CrashInfo.CATCH_EXCEPTION:
                result = "CATCH_EXCEPTION";
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Keeps an existing id. Otherwise the id is built as prefix + "_" + crash time in
     * milliseconds, where the prefix is the uid when it is non-blank, else the IMEI. Example: uid
     * u42 and a crash time parsing to 1500 give u42_1500. Two crashes with the same prefix in the
     * same millisecond get equal ids.
     */
    private CrashInfo fillCrashId(CrashInfo crashInfo) {
        Logger.debug(tag, "fillCrashId");
        if (crashInfo == null) {
            return null;
        }

        if (StringUtil.isNotEmpty(crashInfo.getId())) {
            return crashInfo;
        }

        // The crash time string is expected in this pattern; saveOrUpdate parses createtime with
        // the same one.
        long crashTime = DateFormatter.parseTime(crashInfo.getCrashTime(), "yyyy-MM-dd HH:mm:ss.SSS");

        String prefix = "";

        String uid = UserStrategy.getUid();
        if (StringUtil.isNotBlank(uid)) {
            prefix = uid;
        } else {
            prefix = DeviceInfoUtils.getImei(context);
        }

        crashInfo.setId(prefix + "_" + crashTime);
        return crashInfo;
    }

    /**
     * Returns null, not an empty list, when there is no DAO, so callers must check for null.
     */
    @Override
    public List<CrashEntity> getAllCrashs() {
        if (crashEntityDao == null) {
            Logger.debug(tag, "getAllCrashs | crashEntityDao is null");
            return null;
        }

        return crashEntityDao.find();

    }


    /**
     * A non-positive count is replaced by 10, so getCrash(0) and getCrash(-3) both ask the DAO for
     * the 10 most recent records.
     */
    @Override
    public List<CrashEntity> getCrash(int count) {
        if (crashEntityDao == null) {
            Logger.debug(tag, "getCrash | crashEntityDao is null");
            return null;
        }

        int findCount = count;
        if (count <= 0) {
            findCount = 10;
        }
        return crashEntityDao.getRecent(findCount);
    }


    /**
     * Returns 0 when there is no DAO, which callers cannot tell apart from an empty table.
     */
    @Override
    public int getCrashCnt() {
        if (crashEntityDao == null) {
            Logger.debug(tag, "getCrashCnt | crashEntityDao is null");
            return 0;
        }

        return crashEntityDao.getCount();
    }

    /**
     * Deletes by primary key only, so the entity's other fields are ignored. A newly constructed
     * entity still has id 0.
     */
    @Override
    public void delete(CrashEntity crashEntity) {
        if (crashEntityDao == null) {
            Logger.debug(tag, "delete | crashEntityDao is null");
            return;
        }

        if (crashEntity == null) {
            Logger.debug(tag, "delete | crashEntity is null");
            return;
        }

        Logger.debug(tag, "delete | crashEntity id = " + crashEntity.getId());

        crashEntityDao.delete(crashEntity.getId());

    }


    /**
     * Collects every entity's id into one array so the DAO removes them all in a single call. A
     * null or empty list is a no-op.
     */
    @Override
    public void delete(List<CrashEntity> crashEntities) {
        if (crashEntityDao == null) {
            Logger.debug(tag, "delete | crashEntityDao is null");
            return;
        }

        if (CollectionUtils.isEmpty(crashEntities)) {
            Logger.debug(tag, "delete | list is null");
            return;
        }

        Integer[] ids = new Integer[crashEntities.size()];
        for (int i = 0; i < crashEntities.size(); i++) {
            CrashEntity entity = crashEntities.get(i);

            ids[i] = entity.getId();
            Logger.debug(tag, "delete | ids[" + i + "]=" + ids[i]);
        }

        crashEntityDao.delete(ids);
    }

    /**
     * Boxes the primitive ids so the same Integer[] DAO delete used by the list overload can be
     * reused.
     */
    @Override
    public void deleteByIds(int[] ids) {

        if (crashEntityDao == null) {
            Logger.debug(tag, "deleteByIds | crashEntityDao is null");
            return;
        }

        if (CollectionUtils.isEmpty(ids)) {
            Logger.debug(tag, "delete | list is null");
            return;
        }

        Integer[] integerIds = new Integer[ids.length];
        for (int i = 0; i < ids.length; i++) {
            integerIds[i] = ids[i];
            Logger.debug(tag, "delete | ids[" + i + "]=" + ids[i]);
        }

        crashEntityDao.delete(integerIds);
    }

    /**
     * The cutoff is now minus 14 days. 14 * DAY_IN_MS is computed in int arithmetic: 1,209,600,000
     * ms, which fits below the int maximum of 2,147,483,647. A period of 25 days or more
     * (2,160,000,000 ms) would exceed it before the long subtraction.
     */
    private void clearOutOfDated() {
        Logger.debug(tag, "clearOutOfDated");
        if (crashEntityDao == null) {
            Logger.debug(tag, "clearOutOfDated | crashEntityDao is null");
            return;
        }
        long currentTime = System.currentTimeMillis();

        long outOfDateTime = currentTime - 14 * DAY_IN_MS;

        if (crashEntityDao != null) {
            crashEntityDao.clearOutOfDated(outOfDateTime);
        }

    }


    private String saveCache(CrashInfo crashInfo) {
        return CrashCacheHelper.saveCache(context, crashInfo);
    }

    /**
     * 遍历缓存文件夹，获取缓存文件，并保存到数据库中
     */
    @Override
    public synchronized void checkCache() {
        Logger.debug(tag, "handleCache");

        // The method is synchronized on this manager, so overlapping calls cannot import the same
        // file twice. Returning here without a DAO leaves the cache files in place for a later
        // manager that has the database enabled.
        if (crashEntityDao == null) {
            Logger.debug(tag, "checkCache | crashEntityDao is null");
            return;
        }

        File[] files = CrashCacheHelper.searchCaches(context);
        if (files == null || files.length == 0) {
            Logger.debug(tag, "handleCache | there are no cache files");
            return;
        }

        // Each file is handled in its own try. A read, parse or save failure is logged only in
        // debug mode, leaves that file for the next checkCache, and does not stop the remaining
        // files.
        for (File file : files) {
            String cachePath = "";

            try {

                Logger.debug(tag, "handleCache | read cache crash from " + file);
                cachePath = file.getAbsolutePath();

                String jsonStr = FileUtils.readFile(cachePath);
                // If fromJson returns null instead of throwing, fillCrashId and saveOrUpdate both
                // return without saving, yet the file below is still deleted.
                CrashInfo crashInfo = CrashInfo.fromJson(jsonStr);

                crashInfo = fillCrashId(crashInfo);

                saveOrUpdate(crashInfo);

                // Deletion comes only after saveOrUpdate returns, so a crash is never removed from
                // the cache before it is stored.
                CrashCacheHelper.deleteCache(cachePath);
            } catch (Exception e) {
                if (Logger.isDebugEnabled()) {
                    Logger.error(tag, "handleCache error", e);
                }
            }
        }

    }

    /**
     * Deduplicates by the hash of the stack trace. A new hash inserts a row with count 1 and
     * STATE_CREATE. A known hash only increments the count of the existing row. A null stack
     * throws NullPointerException, which checkCache catches, keeping the file.
     */
    private void saveOrUpdate(CrashInfo crashInfo) {
        if (crashEntityDao == null) {
            Logger.debug(tag, "saveOrUpdate | crashEntityDao is null");
            return;
        }

        if (crashInfo == null) {
            return;
        }
        // String.hashCode: for example the stack "ab" gives 97*31+98 = 3105. Different stacks with
        // equal hashes are merged into one row.
        int hashcode = crashInfo.getCrashStack().hashCode();

        CrashEntity crashEntity = crashEntityDao.getByHashcode(hashcode);

        if (crashEntity == null) {
            Logger.debug(tag, "saveOrUpdate | crashEntityDao.getByHashcode-->null");
            crashEntity = new CrashEntity();
            crashEntity.setCrashinfo(crashInfo.toJson());
            crashEntity.setCount(1);
            crashEntity.setHashcode(hashcode);
            crashEntity.setState(CrashEntity.STATE_CREATE);

            // If the crash time cannot be parsed, the import time becomes createtime instead.
            try {
                crashEntity
                        .setCreatetime(DateFormatter.parseTime(crashInfo.getCrashTime(), "yyyy-MM-dd HH:mm:ss.SSS"));
            } catch (Exception e) {
                if (Logger.isDebugEnabled()) {
                    Logger.error(tag, "saveOrUpdate error", e);
                }
                crashEntity.setCreatetime(System.currentTimeMillis());
            }

            crashEntityDao.insert(crashEntity);
            Logger.debug(tag, "saveOrUpdate | insert crashinfo");

        } else {

            // Only the count changes: the stored crashinfo, state and createtime stay those of the
            // first occurrence. For example, a third import of the same stack leaves count at 3.
            crashEntity.setCount(crashEntity.getCount() + 1);
            crashEntityDao.update(crashEntity);

            Logger.debug(tag, "saveOrUpdate | update crashinfo");
        }
    }
}
