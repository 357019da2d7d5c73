package com.iflytek.crashcollect.dump;

import android.content.Context;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.i.FileReadUtils;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.crashcollect.util.collection.CollectionUtils;
import com.iflytek.crashcollect.util.io.FileIoUtils;
import com.iflytek.crashcollect.util.text.StringUtil;
import com.iflytek.crashcollect.util.zip.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Holds dump entries in memory and mirrors them into dump_file_cache.dat as a JSON array. Methods
 * that change the list are synchronized on this.
 */
public class DumpDataManagerImpl implements DumpDataManager {

    private Context context;
    private List<DumpEntity> dumpEntities;
    /**
     * getDumpEntities reads this without the lock. It is set true here only when nothing is left
     * to compress.
     */
    volatile boolean inited = false;

    public DumpDataManagerImpl(Context context) {
        this.context = context;
        init();
    }

    /**
     * Load first, then prune expired or missing entries, so compression only touches the entries
     * that remain.
     */
    private void init() {
        inited = false;
        dumpEntities = new ArrayList<>();
        List<DumpEntity> list = readEntities();
        if (!CollectionUtils.isEmpty(list)) {
            dumpEntities.addAll(list);
        }
        clearOutOfDated();
        checkAndCompress();
    }

    @Override
    public synchronized void save(CrashInfo crashInfo, String filepath) {
        if (crashInfo == null) {
            return;
        }
        // 若传入的filename非法，不做任何处理
        if (StringUtil.isEmpty(filepath)) {
            return;
        }

        Logger.info("DumpDataManagerImpl", "save | crashId = " + crashInfo.getId() + ", filename = " + filepath);

        DumpEntity dumpEntity = new DumpEntity();
        dumpEntity.setCrashid(crashInfo.getId());
        dumpEntity.setFilepath(filepath);
        dumpEntity.setCreatetime(crashInfo.getCrashTime());
        // The id stays 0. The whole list is rewritten on every save.
        dumpEntities.add(dumpEntity);

        saveEntities(context, dumpEntities);
    }

    private List<DumpEntity> readEntities() {
        // A missing or empty file gives null. A malformed array keeps the entries parsed before
        // the error.
        String str = FileReadUtils.readFile(getDumpFilePath(context));
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        List<DumpEntity> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                DumpEntity entity = DumpEntity.fronJson(array.optJSONObject(i));
                if (entity != null) {
                    list.add(entity);
                }
            }
        } catch (Exception e) {
            Logger.debug("DumpDataManagerImpl", "readDumpEntities | error", e);
        }
        return list;
    }

    private void saveEntities(Context context, List<DumpEntity> list) {
        File file = context.getFileStreamPath("dump_file_cache.dat");
        // An empty list deletes the file instead of writing "[]", so the next read sees no file at
        // all.
        if (CollectionUtils.isEmpty(list)) {
            Logger.info("DumpDataManagerImpl", "saveDumpEntities | list is empty, delete dump file");
            FileIoUtils.deleteFile(file);
            return;
        }

        JSONArray array = new JSONArray();
        for (DumpEntity entity : list) {
            array.put(entity.toJSONObject());
        }
        String json = array.toString();

        FileOutputStream out = null;
        try {
            // MODE_PRIVATE overwrites the whole file.
            out = context.openFileOutput("dump_file_cache.dat",
                    Context.MODE_PRIVATE);
            FileIoUtils.writeString(out, json);
            Logger.debug("DumpDataManagerImpl", "saveRunData | finished");
        } catch (Exception e) {
            Logger.error("DumpDataManagerImpl", "readData | close inputstream error", e);
        } finally {
            FileIoUtils.closeQuietly(out);
        }
    }

    private String getDumpFilePath(Context context) {
        File dumpFile = context.getFileStreamPath("dump_file_cache.dat");
        return dumpFile.getAbsolutePath();
    }

    @Override
    public synchronized void delete(List<DumpEntity> dumpEntities) {
        Logger.info("DumpDataManagerImpl", "delete");
        if (context == null) {
            return;
        }
        if (CollectionUtils.isEmpty(dumpEntities)) {
            return;
        }
        for (DumpEntity dumpEntity : dumpEntities) {
            String filepath = dumpEntity.getFilepath();
            // The file is deleted even if the entry isn't in the list.
            FileIoUtils.deletePath(filepath);
            // Relies on DumpEntity.equals, so a copy with the same fields also matches.
            this.dumpEntities.remove(dumpEntity);
            Logger.debug("DumpDataManagerImpl", "delete | filename = " + filepath);
        }
        saveEntities(context, this.dumpEntities);
    }

    private synchronized void clearOutOfDated() {
        Logger.debug("DumpDataManagerImpl", "clearOutOfDated");
        File dumpFile = context.getFileStreamPath("dump_file_cache.dat");
        if (!dumpFile.exists()) {
            Logger.debug("DumpDataManagerImpl", "clearOutOfDated | dump file not existed!");
            return;
        }

        if (CollectionUtils.isEmpty(dumpEntities)) {
            Logger.debug("DumpDataManagerImpl", "clearOutOfDated | dump data not existed!");
            return;
        }

        boolean isChanged = false;
        Iterator<DumpEntity> iterator = dumpEntities.iterator();
        long currentTime = System.currentTimeMillis();
        while (iterator.hasNext()) {
            DumpEntity entity = iterator.next();
            String createtime = entity.getCreatetime();
            String filepath = entity.getFilepath();
            // An unparsable createtime gives 0, so that entry counts as expired and is removed.
            long outTime = parseCreateTime(createtime);

            // Dumps older than 14 days are removed
            if (currentTime - outTime > 1209600000L) {
                // 1209600000 ms = 14 × 86,400,000 ms.
                FileIoUtils.deletePath(filepath);
                iterator.remove();
                isChanged = true;
                Logger.debug("DumpDataManagerImpl", "clearOutOfDated | delete " + filepath);
                continue;
            }

            // Entries whose files were removed outside this class are dropped from the index.
            final File file = new File(filepath);
            if (!file.exists()) {
                iterator.remove();
                isChanged = true;
                Logger.debug("DumpDataManagerImpl", "clearOutOfDated | " + filepath + " is not existed!");
            }
        }

        if (isChanged) {
            saveEntities(context, dumpEntities);
        }
    }

    private void checkAndCompress() {
        if (!hasUncompressed()) {
            Logger.debug("DumpDataManagerImpl", "checkAndCompressDump | All file has zipped");
            inited = true;
            return;
        }

        // Zipping runs off the calling thread. inited is not set on this path.
        new Thread(new CompressTask(this)).start();
    }

    /**
     * Synchronized, so save and delete wait until zipping finishes.
     */
    final synchronized void compressDumpFiles() {
        boolean isChanged = false;
        for (DumpEntity entity : dumpEntities) {
            String filename = entity.getFilepath();
            if (!isZipped(filename)) {
                try {
                    Logger.info("DumpDataManagerImpl", "checkAndCompressDumpImpl | zip start");
                    File zipFile = ZipUtil.zipDirectory(filename);
                    Logger.info("DumpDataManagerImpl", "checkAndCompressDumpImpl | zip finished");
                    // On a zip error the path stays unchanged and the source is kept, so the entry
                    // is tried again on the next init.
                    entity.setFilepath(zipFile.getAbsolutePath());

                    // 压缩完成后，删除原数据文件夹
                    FileIoUtils.deletePath(filename);
                    Logger.info("DumpDataManagerImpl", "checkAndCompressDumpImpl | delete uncompress dump file!");
                    isChanged = true;
                } catch (Throwable e) {
                    Logger.error("DumpDataManagerImpl", "checkAndCompressDumpImpl | compress file error", e);
                }
            }
        }

        if (isChanged) {
            saveEntities(context, dumpEntities);
        }

    }

    private boolean isZipped(String filename) {
        // A path counts as compressed purely by its ".zip" suffix.
        return filename != null && filename.endsWith(".zip");
    }

    private synchronized boolean hasUncompressed() {
        if (CollectionUtils.isEmpty(dumpEntities)) {
            return false;
        }

        boolean flag = false;
        for (DumpEntity entity : dumpEntities) {
            flag = !isZipped(entity.getFilepath());
            if (flag) {
                break;
            }
        }
        return flag;
    }

    @Override
    public List<DumpEntity> getDumpEntities() {
        if (inited) {
            Logger.info("DumpDataManagerImpl", "getDumpEntities | inited = true");
            // Returns the live list, not a copy, so callers see later changes made under the lock.
            return dumpEntities;
        }
        Logger.info("DumpDataManagerImpl", "getDumpEntities | inited = false");
        return null;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss.SSS" and returns 0 for null or mismatched text. A new format is
     * built per call because SimpleDateFormat is not thread-safe.
     */
    public static long parseCreateTime(String createtime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return sdf.parse(createtime).getTime();
        } catch (Exception e) {
            Logger.error("DumpDataManagerImpl", "fmtStrToDate error", e);
        }
        return 0;
    }

}
