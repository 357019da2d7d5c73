package com.iflytek.crashcollect.crashdata;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.dao.CrashDatabaseHelper;
import com.iflytek.crashcollect.crashdata.dao.CrashEntityDao;
import com.iflytek.crashcollect.crashdata.dao.CrashEntityDaoImpl;
import com.iflytek.crashcollect.crashdata.file.CrashCacheHelper;
import com.iflytek.crashcollect.crashdata.file.CrashInfoReadableWriter;
import com.iflytek.crashcollect.util.DeviceInfoUtils;
import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.crashcollect.utils.collection.CollectionUtils;
import com.iflytek.crashcollect.utils.date.DateFormatter;
import com.iflytek.crashcollect.utils.feature.FeatureSwitchUtils;
import com.iflytek.crashcollect.utils.file.FileUtils;
import com.iflytek.crashcollect.utils.string.StringUtils;
import com.iflytek.crashcollect.userstrategy.UserStrategy;

import java.io.File;
import java.util.List;

/**
 * Stores crashes in two steps: addCrash writes a cache file, and checkCache later merges those
 * files into the database, counting repeats.
 */
public class CrashDataManagerImpl implements CrashDataManager {

    private final String tag = "CrashDataManagerImpl";

    private Context context;

    private boolean enableDb;

    private CrashEntityDao crashEntityDao;

    private CrashInfoReadableWriter crashInfoWriter;

    /**
     * 86,400,000 ms. Times 14 this is 1,209,600,000, which still fits in an int.
     */
    public static final int DAY_IN_MS = 1000 * 60 * 60 * 24;

    public CrashDataManagerImpl(Context context, boolean enableDB) {
        this.context = context;
        this.enableDb = enableDB;
        init();
    }

    private void initDatabase() {
        String workDir = getWorkDir();
        // Only in debug mode are the readable writer created and the database placed under
        // workDir. Otherwise the helper is built from the context alone.
        if (Logger2.isDebug()) {
            Logger2.d(tag, "initDatabase | debugable is open , workdir = " + workDir);
            this.crashInfoWriter = new CrashInfoReadableWriter(workDir);
            if (enableDb) {
                Logger2.d(tag, "initDatabase | enableDB = true, init database");
                // The helper receives workDir with a trailing separator.
                if (!workDir.endsWith(File.separator)) {
                    workDir = workDir + File.separator;
                }
                CrashDatabaseHelper helper = new CrashDatabaseHelper(context, workDir);
                crashEntityDao = new CrashEntityDaoImpl(helper);
            }
        } else {
            if (enableDb) {
                Logger2.d(tag, "initDatabase | enableDB = true, init database");
                CrashDatabaseHelper helper = new CrashDatabaseHelper(context);
                crashEntityDao = new CrashEntityDaoImpl(helper);
            }
        }
    }

    private String getWorkDir() {
        String workDir = null;
        // May be null. Every fallback below then uses the files dir.
        File cacheDir = context.getExternalCacheDir();
        File fileDir = context.getFilesDir();
        try {
            if (cacheDir != null && !cacheDir.exists()) {
                cacheDir.mkdirs();
                Logger2.d(tag, "getWorkDir | cache dir is not existed, make it");
            }
            if (!fileDir.exists()) {
                fileDir.mkdirs();
                Logger2.d(tag, "getWorkDir | file dir is not existed, make it");
            }
        } catch (Exception e) {
            if (Logger2.isDebug()) {
                Logger2.e(tag, "getWorkDir | error", e);
            }
        }
        // With the switch off, the files dir is always used. With it on, the user-set dir is
        // preferred, then the cache dir, then the files dir.
        if (FeatureSwitchUtils.isEnabled()) {
            workDir = UserStrategy.getWorkDir();
            if (StringUtils.isEmpty(workDir)) {
                if (cacheDir == null) {
                    workDir = fileDir.getAbsolutePath();
                } else {
                    workDir = cacheDir.getAbsolutePath();
                }
            } else {
                //检查workdir是否可以读写，如果不可以，则使用默认dir
                File dir;
                try {
                    dir = new File(workDir);
                    if (!dir.exists()) {
                        boolean result = dir.mkdirs();
                        Logger2.w(tag, "initDatabase | make dir result = " + result);
                    }
                    if (!dir.canRead() || !dir.canWrite()) {
                        if (cacheDir != null) {
                            workDir = cacheDir.getAbsolutePath();
                        } else {
                            workDir = fileDir.getAbsolutePath();
                        }
                    }
                } catch (Exception e) {
                    if (Logger2.isDebug()) {
                        Logger2.e(tag, "initDatabase | make dir error", e);
                    }
                }

            }
        } else {
            workDir = fileDir.getAbsolutePath();
        }
        return workDir;

    }

    private String getCrashTypeName(int type) {
        String name;
        if (type == 0) {
            name = "JAVA_CRASH";
        } else if (type == 1){
            name = "NAVITE_CRASH";
        } else if (type == 2) {
            name = "ANR_CRASH";
        } else if (type == 3){
            name = "ERROR";
        } else if (type == 4) {
            name = "CATCH_EXCEPTION";
        } else {
            // Any unknown type is logged as a Java crash.
            name = "JAVA_CRASH";
        }
        return name;
    }

    /**
     * Returns null for null input. An id that already has content is kept. Otherwise the id is
     * uid, or the device IMEI when uid is empty, plus "_" plus the crash time in ms, e.g.
     * "u1_1500000000000".
     */
    private CrashInfo fillCrashId(CrashInfo crashInfo) {
        Logger2.d(tag, "fillCrashId");
        if (crashInfo == null) {
            //ignore
            return null;
        }
        if (StringUtils.hasContent(crashInfo.getId())) {
            //ignore
            return crashInfo;
        }

        String id;
        long time = DateFormatter.parseToMillis(crashInfo.getCrashTime(), "yyyy-MM-dd HH:mm:ss.SSS");
        String tag = UserStrategy.getUid();
        if (!StringUtils.isNotEmpty(tag)) {
            tag = DeviceInfoUtils.getDeviceImei(context);
        }
        id = tag + "_" + time;
        crashInfo.setId(id);
        return crashInfo;
    }

    private void clearOutOfDated() {
        Logger2.d(tag, "clearOutOfDated");
        if (crashEntityDao == null) {
            Logger2.d(tag, "clearOutOfDated | crashEntityDao is null");
            return;
        }
        // Rows created more than 14 days before now are removed.
        long time = System.currentTimeMillis() - 14 * DAY_IN_MS;
        if (crashEntityDao != null) {
            crashEntityDao.clearOutOfDated(time);
        }
    }

    private String saveCache(final CrashInfo crashInfo) {
        return CrashCacheHelper.saveCache(context, crashInfo);
    }

    private void saveOrUpdate(final CrashInfo crashInfo) {
        if (crashEntityDao == null) {
            Logger2.d(tag, "saveOrUpdate | crashEntityDao is null");
            return;
        }
        if (crashInfo == null) {
            return;
        }
        // Crashes whose stack text is equal share one row; only its count grows.
        int hashcode = crashInfo.getCrashStack().hashCode();
        CrashEntity crashEntity = crashEntityDao.findByHashcode(hashcode);
        if (crashEntity == null) {
            Logger2.d(tag, "saveOrUpdate | crashEntityDao.getByHashcode-->null");
            //insert这条异常信息，并把count设置为1
            crashEntity = new CrashEntity();
            crashEntity.setCrashinfo(crashInfo.toJson());
            crashEntity.setCount(1);
            crashEntity.setHashcode(hashcode);
            crashEntity.setState(CrashEntity.STATE_CREATE);
            try {
                // The row time is the crash time. If that cannot be parsed, the time of storing is
                // used.
                crashEntity.setCreatetime(DateFormatter.parseToMillis(crashInfo.getCrashTime(),
                        "yyyy-MM-dd HH:mm:ss.SSS"));
            } catch (Exception e) {
                if (Logger2.isDebug()) {
                    Logger2.e(tag, "saveOrUpdate error", e);
                }
                crashEntity.setCreatetime(System.currentTimeMillis());
            }
            crashEntityDao.insert(crashEntity);
            Logger2.d(tag, "saveOrUpdate | insert crashinfo");

        } else {
            //对于这个异常信息，数量再加1
            crashEntity.setCount(crashEntity.getCount() + 1);
            crashEntityDao.update(crashEntity);
            Logger2.d(tag, "saveOrUpdate | update crashinfo");
        }
    }


    public void init() {
        if (this.context == null) {
            return;
        }
        initDatabase();
        // Cache files are merged before old rows are cleared. Merged crashes older than 14 days
        // are therefore dropped in the same call.
        if (enableDb) {
            checkCache();
            clearOutOfDated();
        }
    }

    @Override
    public void addCrash(CrashInfo crashInfo) {
        if (crashInfo == null) {
            return;
        }
        // The crash is cached before anything else, so it is kept even if a later step fails. It
        // reaches the database only when checkCache next runs.
        saveCache(crashInfo);
        Logger2.i(tag, "addCrash | saveCache finished");
        //校验id，如果没有则设置id
        crashInfo= fillCrashId(crashInfo);

        if (crashInfoWriter != null) {
            crashInfoWriter.addCrashInfo(crashInfo);
            Logger2.i(tag, "addCrash | crashInfoReadableWriter.addCrashInfo finished!");
        }

        if (Logger2.isDebug()) {
            Logger2.w(tag, "------------------------crash start----------------------------");
            Logger2.w(tag, "crashId = " + crashInfo.getId());
            Logger2.w(tag, "crashType  = " + getCrashTypeName(crashInfo.getType()));
            Logger2.w(tag, "crashMsg = " + crashInfo.getCrashMsg());
            Logger2.w(tag, "crashStack = " + crashInfo.getCrashStack());
            // Type 2 is an ANR.
            if (crashInfo.getType() == 2) {
                Logger2.w(tag, "anrMsg = " + crashInfo.getAnrmsg());
            }
            Logger2.w(tag, "-----------------------crash finished--------------------------");
        }
    }

    @Override
    public List<CrashEntity> getAllCrashs() {
        List<CrashEntity> result = null;
        if (crashEntityDao == null) {
            Logger2.d(tag, "getAllCrashs | crashEntityDao is null");
            return result;
        }
        result = crashEntityDao.find();
        return result;
    }

    @Override
    public List<CrashEntity> getCrash(int count) {
        List<CrashEntity> result = null;
        if (crashEntityDao == null) {
            Logger2.d(tag, "getCrash | crashEntityDao is null");
            return result;
        }
        // A count of zero or less means the latest 10.
        int actual = count > 0 ? count : 10;
        result = crashEntityDao.findLatest(actual);
        return result;
    }

    @Override
    public int getCrashCnt() {
        int result = 0;
        if (crashEntityDao == null) {
            Logger2.d(tag, "getCrashCnt | crashEntityDao is null");
            return result;
        }
        result = crashEntityDao.count2();
        return result;
    }

    @Override
    public void delete(CrashEntity crashEntity) {
        if (crashEntityDao == null) {
            Logger2.d(tag, "delete | crashEntityDao is null");
            return;
        }
        if (crashEntity == null) {
            Logger2.d(tag, "delete | crashEntity is null");
            return;
        }
        Logger2.d(tag, "delete | crashEntity id = " + crashEntity.getId());
        crashEntityDao.delete(crashEntity.getId());
    }

    @Override
    public void delete(List<CrashEntity> list) {
        if (crashEntityDao == null) {
            Logger2.d(tag, "delete | crashEntityDao is null");
            return;
        }
        if (CollectionUtils.isEmpty(list)) {
            Logger2.d(tag, "delete | list is null");
            return;
        }
        Integer[] ids = new Integer[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ids[i] = list.get(i).getId();
            Logger2.d(tag, "delete | ids[" + i + "]=" + ids[i]);
        }
        crashEntityDao.delete(ids);
    }

    @Override
    public void deleteByIds(int[] ids) {
        if (crashEntityDao == null) {
            Logger2.d(tag, "deleteByIds | crashEntityDao is null");
            return;
        }
        if (CollectionUtils.isEmpty(ids)) {
            Logger2.d(tag, "delete | list is null");
            return;
        }
        Integer[] integers = new Integer[ids.length];
        for (int i = 0; i < ids.length; i++) {
            integers[i] = ids[i];
            Logger2.d(tag, "delete | ids[" + i + "]=" + ids[i]);
        }
        crashEntityDao.delete(integers);
    }

    @Override
    public synchronized void checkCache() {
        Logger2.d(tag, "handleCache");
        if (crashEntityDao == null) {
            Logger2.d(tag, "checkCache | crashEntityDao is null");
            return;
        }
        File[] files = CrashCacheHelper.searchCaches(context);
        if (files == null || files.length == 0) {
            Logger2.d(tag, "handleCache | there are no cache files");
            return;
        }
        CrashInfo crashInfo = null;
        // A failing file is skipped and not deleted, so it is retried on the next check.
        for (File f:files) {
            try {
                File file = f;
                Logger2.d(tag, "handleCache | read cache crash from " + file);
                crashInfo = CrashInfo.fromJson(FileUtils.readFile(file.getAbsolutePath()));
                crashInfo = fillCrashId(crashInfo);
                saveOrUpdate(crashInfo);
                // Also reached when the content parses to null. saveOrUpdate then stores nothing,
                // and the file is still deleted.
                CrashCacheHelper.deleteCache(file.getAbsolutePath());
            } catch (Exception e) {
                if (Logger2.isDebug()) {
                    Logger2.e(tag, "handleCache error", e);
                }
            }
        }
    }
}
