/*
 * Keeps the list of crash dump records, stored as a JSON array in a private app file, and manages
 * the dump files they point to. The constructor loads the list, drops records older than two weeks
 * or whose file is gone, then zips any unzipped dumps, on a background thread when there are some.
 * getDumpEntities returns null until that step sets inited. save and delete change the in-memory
 * list and then rewrite the whole file. The methods that change or scan the list synchronize on
 * the instance.
 */
package com.iflytek.crashcollect.dump;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.util.io.FileUtils;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.util.io.IoUtils;
import com.iflytek.crashcollect.i.f.StringUtil;
import com.iflytek.crashcollect.i.archive.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class DumpDataManagerImpl implements DumpDataManager {

    private static final String DUMP_FILE_NAME = "dump_file_cache.dat";
    /**
     * 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, which is computed in int arithmetic and fits
     * below the int maximum of 2,147,483,647.
     */
    private static final long TWO_WEEK_INTERVAL = 14 * 24 * 60 * 60 * 1000;
    private Context context;
    private List<DumpEntity> entities;
    /**
     * Volatile so that the background compression thread's write to it is seen by threads calling
     * getDumpEntities.
     */
    volatile boolean inited = false;

    public DumpDataManagerImpl(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        inited = false;
        entities = new ArrayList<>();
        List<DumpEntity> list = readDumpEntities();
        if (!CollectionUtils.isEmpty(list)) {
            entities.addAll(list);
        }
        // Pruning runs before compression so that expired or missing dumps are never zipped.
        clearOutOfDated();
        checkAndCompressDump();
    }

    private List<DumpEntity> readDumpEntities() {
        String content = FileUtils.readFile(getDumpFilePath(context));
        // A missing or empty file yields null, and init then starts with an empty list.
        if (StringUtil.isEmpty(content)) {
            return null;
        }
        List<DumpEntity> list = new ArrayList<>();
        // If the array itself fails to parse the result is empty; if a later element throws, the
        // entities added before it are kept; null results from fromJson are skipped.
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                DumpEntity entity = DumpEntity.fromJson(jsonArray.optJSONObject(i));
                if (entity != null) {
                    list.add(entity);
                }
            }
        } catch (Exception e) {
            Logger.debug("DumpDataManagerImpl", "readDumpEntities | error", e);
        }
        return list;
    }

    private void saveDumpEntities(Context context, List<DumpEntity> list) {
        File file = context.getFileStreamPath(DUMP_FILE_NAME);
        // An empty list deletes the file rather than writing an empty array, so the next read sees
        // no content.
        if (CollectionUtils.isEmpty(list)) {
            Logger.info("DumpDataManagerImpl", "saveDumpEntities | list is empty, delete dump file");
            IoUtils.deleteFile(file);
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (DumpEntity entity : list) {
            jsonArray.put(entity.toJSONObject());
        }
        String content = jsonArray.toString();
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the previous file content with the full current list.
            out = context.openFileOutput(DUMP_FILE_NAME, Context.MODE_PRIVATE);
            IoUtils.writeString(out, content);
            Logger.debug("DumpDataManagerImpl", "saveRunData | finished");
        } catch (Exception e) {
            Logger.error("DumpDataManagerImpl", "readData | close inputstream error", e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    private String getDumpFilePath(Context context) {
        File file = context.getFileStreamPath(DUMP_FILE_NAME);
        return file.getAbsolutePath();
    }

    private synchronized void clearOutOfDated() {
        Logger.debug("DumpDataManagerImpl", "clearOutOfDated");
        File file = context.getFileStreamPath(DUMP_FILE_NAME);
        if (!file.exists()) {
            Logger.debug("DumpDataManagerImpl", "clearOutOfDated | dump file not existed!");
            return;
        }
        if (CollectionUtils.isEmpty(entities)) {
            Logger.debug("DumpDataManagerImpl", "clearOutOfDated | dump data not existed!");
            return;
        }
        boolean needWrite = false;
        Iterator<DumpEntity> iterator = entities.iterator();
        long current = System.currentTimeMillis();
        while (iterator.hasNext()) {
            DumpEntity entity = iterator.next();
            String time = entity.getCreatetime();
            String filepath = entity.getFilepath();
            // An unparseable time gives 0, so the record counts as expired. Example: a dump made
            // 15 days ago gives 1,296,000,000 ms, which is more than 1,209,600,000, so both the
            // file and the record are removed.
            if (current - parseCreateTime(time) > TWO_WEEK_INTERVAL) {
                IoUtils.deletePath(filepath);
                iterator.remove();
                needWrite = true;
                Logger.debug("DumpDataManagerImpl", "clearOutOfDated | delete " + filepath);
            } else {
                File dumpFile = new File(filepath);
                // A record still within two weeks whose file no longer exists is dropped from the
                // list; there is nothing to delete on disk.
                if (!dumpFile.exists()) {
                    iterator.remove();
                    needWrite = true;
                    Logger.debug("DumpDataManagerImpl", "clearOutOfDated | " + filepath + " is not existed!");
                }
            }
        }
        // The file is rewritten only when a record was removed.
        if (needWrite) {
            saveDumpEntities(context, entities);
        }
    }

    private void checkAndCompressDump() {
        if (!hasUnzippedDump()) {
            Logger.debug("DumpDataManagerImpl", "checkAndCompressDump | All file has zipped");
            // With nothing to zip, the manager is ready as soon as the constructor returns.
            inited = true;
            return;
        }
        // 在后台线程中压缩未压缩的dump文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                compressAllDumps();
                inited = true;
            }
        }).start();
    }

    /**
     * Synchronized so that save and delete cannot change entities while this loop iterates over
     * it.
     */
    synchronized void compressAllDumps() {
        boolean needWrite = false;
        Iterator<DumpEntity> iterator = entities.iterator();
        while (iterator.hasNext()) {
            DumpEntity entity = iterator.next();
            String path = entity.getFilepath();
            if (!isZipFile(path)) {
                try {
                    Logger.info("DumpDataManagerImpl", "checkAndCompressDumpImpl | zip start");
                    // On success the record points to the zip and the original is deleted. On
                    // failure the record keeps its unzipped path and is tried again on the next
                    // init.
                    File file = ZipUtil.zip(path);
                    Logger.info("DumpDataManagerImpl", "checkAndCompressDumpImpl | zip finished");
                    entity.setFilepath(file.getAbsolutePath());
                    IoUtils.deletePath(path);
                    Logger.info("DumpDataManagerImpl", "checkAndCompressDumpImpl | delete uncompress dump file!");
                    needWrite = true;
                } catch (Throwable e) {
                    Logger.error("DumpDataManagerImpl", "checkAndCompressDumpImpl | compress file error", e);
                }
            }
        }
        if (needWrite) {
            //持久化存储进入到文件
            saveDumpEntities(context, entities);
        }
    }

    private boolean isZipFile(String filepath) {
        // Only the ".zip" suffix is checked, so a null path counts as unzipped.
        return filepath != null && filepath.endsWith(".zip");
    }

    private synchronized boolean hasUnzippedDump() {
        if (CollectionUtils.isEmpty(entities)) {
            return false;
        }
        boolean result = false;
        Iterator<DumpEntity> iterator = entities.iterator();
        while (iterator.hasNext()) {
            DumpEntity entity = iterator.next();
            String path = entity.getFilepath();
            if (!isZipFile(path)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static long parseCreateTime(String time) {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe. The time must follow this pattern including milliseconds; otherwise the
        // method returns 0.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long millis = 0;//毫秒
        try {
            Date date = formatter.parse(time);
            millis = date.getTime();
        } catch (Exception e) {
            Logger.error("DumpDataManagerImpl", "fmtStrToDate error", e);
        }
        return millis;
    }

    @Override
    public synchronized void save(CrashInfo crashInfo, String filename) {
        // A null crash or an empty filename is ignored and nothing is written.
        if (crashInfo == null || StringUtil.isEmpty(filename)) {
            return;
        }
        Logger.info("DumpDataManagerImpl", "save | crashId = " + crashInfo.getId()
                + ", filename = " + filename);
        DumpEntity entity = new DumpEntity();
        entity.setCrashid(crashInfo.getId());
        entity.setFilepath(filename);
        // The crash time becomes the creation time that clearOutOfDated parses. A value not in the
        // parseCreateTime pattern makes the record expire on the next init.
        entity.setCreatetime(crashInfo.getCrashTime());
        entities.add(entity);
        saveDumpEntities(context, entities);
    }

    @Override
    public synchronized void delete(List<DumpEntity> list) {
        Logger.info("DumpDataManagerImpl", "delete");
        if(context == null || CollectionUtils.isEmpty(list)){
            return;
        }
        for(DumpEntity entity:list){
            String filename = entity.getFilepath();
            IoUtils.deletePath(filename);
            // Each file is deleted from disk even if its entity is not found in the list, because
            // removal depends on DumpEntity equality.
            entities.remove(entity);
            Logger.debug("DumpDataManagerImpl", "delete | filename = " + filename);
        }
        // The file is rewritten even when none of the given entities matched.
        saveDumpEntities(context, entities);
    }

    @Override
    public List<DumpEntity> getDumpEntities() {
        if(inited){
            Logger.info("DumpDataManagerImpl", "getDumpEntities | inited = true");
            // The internal list itself is returned, so callers see later changes made by save,
            // delete and compression.
            return entities;
        }
        Logger.info("DumpDataManagerImpl", "getDumpEntities | inited = false");
        return null;
    }

}
