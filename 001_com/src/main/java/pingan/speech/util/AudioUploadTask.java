/*
 * Background job that gathers one session's raw PCM pieces, can save a copy of the audio, then
 * encodes and uploads it and removes the local files. run first calls mergeSidFiles, which joins
 * every file in dirPath whose path contains sid into dirPath/sid.pcm; if that fails, nothing else
 * happens. After that it works on srcFilePath and outFilePath, which the caller sets separately,
 * so every setter must be called before the task starts. Saving to outputPath is reported through
 * the listener. Encoding picks WAV or AAC from audioFormat and sampleRate, and the upload goes
 * through HttpHelper with logUrl and params.
 */
package pingan.speech.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single run call uses all the settings below, so configure the task fully before handing it to
 * a thread.
 */
public class AudioUploadTask implements Runnable {
    private static final String TAG = "n";
    private String dirPath;
    private String sid;
    private String logUrl;
    /**
     * Any value other than "wav" leads to AAC encoding in run, so this default and unknown formats
     * behave the same.
     */
    private String audioFormat = "aac";
    /**
     * Passed unchanged to HttpHelper.upload together with the encoded file.
     */
    private Map<String, String> params;
    /**
     * When null or empty, run skips the local save step and never calls the listener; an
     * unrecognised extension is rewritten to .pcm.
     */
    private String outputPath;
    private String srcFilePath;//源文件
    private String outFilePath;//目标文件
    private UploadListener listener;
    /**
     * Passed to pcmToWav and also used to choose the encoder: exactly 8000 picks AacEncoder8k.
     */
    private int sampleRate = 16000;

    /**
     * Joins every file in targetDir whose path contains targetRawFileName into
     * targetDir/<targetRawFileName>.pcm, and returns true once the merge succeeds. A null or empty
     * name or directory returns false without touching the disk. Data is written to a temp file
     * first and renamed only after mergeFiles succeeds, so a failed merge creates no sid .pcm
     * file; each failure branch deletes the temp file.
     */
    private boolean mergeSidFiles(String targetDir, String targetRawFileName) {
        boolean result = false;
        PALogUtil.w(TAG, "---getSrcSidFile---begin---src sid:" + targetRawFileName);
        if (targetRawFileName == null || targetRawFileName.equals("")) {
            PALogUtil.w(TAG, "---getSrcSidFile---no sid");
            return false;
        }
        if (targetDir != null && !targetDir.equals("")) {
            // The temp file is created before the folder is listed, so its own name is also
            // subject to the sid match below.
            File targetFile_temp = new File(targetDir + "/" + System.currentTimeMillis() +"_temp.pcm");
            try {
                if (!targetFile_temp.exists()) {
                    try {
                        // Failures to create the folder or file are only logged, and the code
                        // still goes on to list and merge.
                        if (!targetFile_temp.getParentFile().exists()) {
                            if (!targetFile_temp.getParentFile().mkdir()) {
                                PALogUtil.e(TAG, "mkdirs fail");
                            }
                        }
                        if (!targetFile_temp.createNewFile()) {
                            PALogUtil.e(TAG, "createNewFile fail");
                        }
                        PALogUtil.w(TAG, "---getSrcSidFile---temp file create");
                    } catch (IOException e) {
                        PALogUtil.e(TAG, "---getSrcSidFile---文件创建失败--err：" + Log.getStackTraceString(e));
                    }
                }

                PALogUtil.w(TAG, "---getSrcSidFile---targetFilePath:" + targetFile_temp.getPath());
                // The list is used as returned, so the order in which pieces are joined is
                // whatever FileUtil.traverseFolder yields.
                List<String> fileList = FileUtil.traverseFolder(targetDir, false);

                List<String> sidFilePaths = new ArrayList<>();
                PALogUtil.w(TAG, "---getSrcSidFile---targetDir--fileList.size:" + fileList.size());
                if (fileList.size() > 0) {
                    for (String filePath : fileList) {
                        // This is a plain substring match on the full path, e.g. sid "abc" matches
                        // both ".../abc_1.pcm" and ".../xabc.pcm".
                        if (filePath.indexOf(targetRawFileName) != -1) {
                            sidFilePaths.add(filePath);
                            PALogUtil.w(TAG, "---getSrcSidFile---targetFilePath.add--size:" + sidFilePaths.size());
                        }
                    }
                }
                PALogUtil.w(TAG, "---getSrcSidFile---targetFilePath.size:" + sidFilePaths.size());
                if (sidFilePaths.size() > 0) {
                    if (FileUtil.mergeFiles(sidFilePaths, targetFile_temp.getAbsolutePath())) {
                        // The merged audio appears under the sid name only after mergeFiles
                        // reports success.
                        if (!targetFile_temp.renameTo(new File(targetDir + "/" + targetRawFileName +".pcm"))) {
                            PALogUtil.e(TAG, "rename fail");
                        }
                        PALogUtil.w(TAG, "---getSrcSidFile---rename--pcm" + ",targetFile:" + targetFile_temp.getAbsolutePath());
                        result = true;
                    } else {
                        if (targetFile_temp.exists()) {
                            FileUtil.deleteFile(targetFile_temp);
                            PALogUtil.e(TAG, "---getSrcSidFile---targetFile_temp.delete type1");
                        }
                        PALogUtil.e(TAG, "---getSrcSidFile---no targetFile---sid=" + targetRawFileName);
                        result = false;
                    }
                } else {
                    if (targetFile_temp.exists()) {
                        FileUtil.deleteFile(targetFile_temp);
                        PALogUtil.e(TAG, "---getSrcSidFile---targetFile_temp.delete type2");
                    }
                    PALogUtil.e(TAG, "---getSrcSidFile---err:targetFilePath.size<=0");
                    result = false;
                }
            } catch (Exception e) {
                if (targetFile_temp.exists()) {
                    FileUtil.deleteFile(targetFile_temp);
                    PALogUtil.e(TAG, "---getSrcSidFile---targetFile_temp.delete type3");
                }
                result = false;
                PALogUtil.e(TAG, "---getSrcSidFile---exception:" + Log.getStackTraceString(e));
            }
        }
        PALogUtil.w(TAG, "---getSrcSidFile---end");
        return result;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    public void setOutFilePath(String outFilePath) {
        this.outFilePath = outFilePath;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Reads the PCM in blocks and writes whatever each encode call returns; an empty result is
     * skipped, not treated as an error. Exactly 8000 selects AacEncoder8k, every other rate
     * AacEncoder. Exceptions are logged, not thrown.
     */
    private void encodePcmToAac(File rawFile, File desFile,int sampleRate) {
        // These are declared outside the try so that finally can release the encoder and close the
        // streams.
        DataOutputStream outputStream = null;
        DataInputStream inputStream = null;
        AacEncoder aacEnc = null;
        AacEncoder8k aacEnc8k = null;
        try {
            outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(desFile)));
            inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(rawFile)));
            // Reads at most 6400 bytes at a time, e.g. a 15000-byte PCM file is typically fed as
            // 6400, 6400 and 2200 bytes.
            int buffer_size = 640*10;//10帧
            if (sampleRate == 8000) {
                aacEnc8k = new AacEncoder8k();
                byte[] buffer = new byte[buffer_size];
                int len;
                while ((len = inputStream.read(buffer, 0, buffer_size)) != -1) {
                    // copyOf trims a short read, so the encoder never sees stale bytes left over
                    // from the previous block.
                    byte[] encoded = aacEnc8k.encode(Arrays.copyOf(buffer, len));
                    if (encoded.length > 0) {
                        outputStream.write(encoded);
                    }
                }
            } else {
                aacEnc = new AacEncoder();
                byte[] buffer = new byte[buffer_size];
                int len;
                while ((len = inputStream.read(buffer, 0, buffer_size)) != -1) {
                    byte[] encoded = aacEnc.encode(Arrays.copyOf(buffer, len));
                    if (encoded.length > 0) {
                        outputStream.write(encoded);
                    }
                }
            }
            outputStream.flush();
        } catch (Exception e) {
            PALogUtil.e(TAG, Log.getStackTraceString(e));
        } finally {
            PALogUtil.w(TAG, "---doInBackground---pcm2aac finish");
            // Releases the encoder that was chosen above, again keyed on sampleRate.
            if (sampleRate == 8000) {
                Objects.requireNonNull(aacEnc8k).release();
            } else {
                Objects.requireNonNull(aacEnc).release();
            }
            FileUtil.closeStream(outputStream);
            FileUtil.closeStream(inputStream);
        }
    }

    @Override
    public void run() {
        // Nothing is saved, encoded or uploaded unless the merge of this sid's pieces succeeds.
        if (mergeSidFiles(getDirPath(), getSid())) {
            File srcFile = new File(srcFilePath);
            File outFile = new File(outFilePath);
            if (outputPath != null && !outputPath.equals("")) {
                PALogUtil.w(TAG, "---doInBackground---output---tarOutFilePath:" + outputPath);
                try {
                    // The text from the last '.' decides the save format, e.g. "/sdcard/rec.wav"
                    // gives ".wav"; a path without any '.' makes substring throw, which the catch
                    // reports as onOutputFile(false).
                    String format = outputPath.substring(outputPath.lastIndexOf('.'));
                    switch (format) {
                        case ".pcm":
                            // Raw copy of srcFilePath, with the false flag passed as is to
                            // FileUtil.copyFile.
                            FileUtil.copyFile(srcFilePath, outputPath, false);
                            PALogUtil.w(TAG, "---doInBackground---output---.pcm--copy");
                            break;
                        case ".wav":
                            File wavFile = new File(outputPath);
                            if (!wavFile.exists()) {
                                if (!wavFile.getParentFile().exists()) {
                                    if (!wavFile.getParentFile().mkdirs()) {
                                        PALogUtil.e(TAG, "mkdirs fail");
                                    }
                                }
                                if (!wavFile.createNewFile()) {
                                    PALogUtil.e(TAG, "createNewFile fail");
                                }
                            }
                            // 16 * 200 and sampleRate are handed to FileUtil.pcmToWav; this call
                            // passes false, while the upload path below passes true.
                            FileUtil.pcmToWav(srcFile.getPath(), wavFile.getPath(), 16 * 200, sampleRate, false);
                            PALogUtil.w(TAG, "---doInBackground---output---.wav--raw2wav,sampleRate:"+sampleRate);
                            break;
                        default:
                            // Unknown extensions are replaced, e.g. "/a/rec.mp3" becomes
                            // "/a/rec.pcm", and the reported filepath uses the rewritten name.
                            String noExtPath = outputPath.substring(0, outputPath.lastIndexOf('.'));
                            outputPath = noExtPath + ".pcm";
                            FileUtil.copyFile(srcFilePath, outputPath, false);
                            PALogUtil.w(TAG, "---doInBackground---output---.default--copy");
                            break;
                    }
                    JSONObject fileJson = new JSONObject();
                    fileJson.put("filepath", outputPath);
                    PALogUtil.w(TAG, "---doInBackground---output---fileJson:" + fileJson.toString());
                    // The listener is optional; without it the file is still saved but no one is
                    // told.
                    if (listener != null) {
                        listener.onOutputFile(true, fileJson.toString()); // 文件保存成功
                        PALogUtil.d(TAG, "---doInBackground--- listener.onOutputFile(true)");
                    }
                } catch (Exception e) {
                    // Any failure in the save step reports false with a fixed message in place of
                    // the path, and run still goes on to the upload step.
                    JSONObject errorJson;
                    errorJson = new JSONObject();
                    try {
                        errorJson.put("filepath", "保存文件失败，路径有误");
                    } catch (JSONException jsonException) {
                        PALogUtil.e(TAG, "---doInBackground---output---fileJson:" + errorJson.toString() + ",error:" + Log.getStackTraceString(jsonException));
                    }
                    if (listener != null) {
                        listener.onOutputFile(false, errorJson.toString());
                        PALogUtil.d(TAG, "---doInBackground--- listener.onOutputFile(false)");
                    }
                }
            } else {
                PALogUtil.w(TAG, "---doInBackground---output---needn't to save tarOutFilePath");
            }

            // The save step runs first because each branch below either deletes the source file or
            // hands its deletion to the upload callback.
            long srcFileSize = FileUtil.getFileSize(srcFile.getAbsolutePath());
            // With no upload target, or a source size of zero or less, the task ends here and
            // deletes both local files.
            if (logUrl == null || logUrl.equals("") || srcFileSize <= 0) {
                PALogUtil.e(TAG, "---doInBackground---LogUrl:" + logUrl + "---srcFileSize:" + srcFileSize);
                if (outFile.exists()) {
                    FileUtil.deleteFile(outFile);
                    PALogUtil.w(TAG, "---doInBackground---del--outFile type3");
                }
                if (srcFile.exists()) {
                    FileUtil.deleteFile(srcFile);
                    PALogUtil.w(TAG, "---doInBackground---del--srcFile type3");
                }
            } else {
                try {
                    // Only "wav" produces a WAV upload; "aac" and every other value are encoded as
                    // AAC.
                    switch (audioFormat) {
                        case "wav":
                            FileUtil.pcmToWav(srcFilePath, outFilePath, 16 * 200, sampleRate, true);
                            break;
                        case "aac":
                            encodePcmToAac(srcFile, outFile,sampleRate);
                            break;
                        default:
                            encodePcmToAac(srcFile, outFile,sampleRate);
                            break;
                    }
                    long outFileSize = FileUtil.getFileSize(outFile.getAbsolutePath());
                    // An empty output is not uploaded, e.g. when encoding failed and only logged
                    // its exception.
                    if (outFileSize > 0) {
                        // On this path, deleting both files is left to onFinally; the branch
                        // itself deletes nothing.
                        HttpHelper.upload(logUrl, outFile, params, new FileUploadListener() {
                            @Override
                            public void onProgress(long sentBytes, double remainingBytes) {
                            }

                            // The response is only logged; the upload's outcome is not passed on
                            // to the listener.
                            @Override
                            public void onFinish(int responseCode, String response, Map<String, List<String>> headers) {
                                PALogUtil.w(TAG, "---doInBackground---onFinish---code:" + responseCode + "--result--->" + response);
                            }

                            @Override
                            public void onFinally() {
                                if (outFile.exists()) {
                                    FileUtil.deleteFile(outFile);
                                    PALogUtil.w(TAG, "---doInBackground---onFinally---del--outFile type0");
                                }
                                if (srcFile.exists()) {
                                    FileUtil.deleteFile(srcFile);
                                    PALogUtil.w(TAG, "---doInBackground---onFinally---del--srcFile type0");
                                }
                            }
                        });
                    } else {
                        PALogUtil.e(TAG, "---doInBackground---err: outFileSize.size=0");
                        if (outFile.exists()) {
                            FileUtil.deleteFile(outFile);
                            PALogUtil.w(TAG, "---doInBackground---size=0---del--outFile type1");
                        }
                        if (srcFile.exists()) {
                            FileUtil.deleteFile(srcFile);
                            PALogUtil.w(TAG, "---doInBackground---size=0---del--srcFile type1");
                        }
                    }
                } catch (Exception e) {
                    if (outFile.exists()) {
                        FileUtil.deleteFile(outFile);
                        PALogUtil.e(TAG, "---doInBackground---del--outFile type2");
                    }
                    if (srcFile.exists()) {
                        FileUtil.deleteFile(srcFile);
                        PALogUtil.e(TAG, "---doInBackground---del--srcFile type2");
                    }
                    PALogUtil.e(TAG, "---doInBackground---exception:" + Log.getStackTraceString(e));
                }
            }
        } else {
            // A failed merge leaves srcFilePath and outFilePath untouched and never calls the
            // listener.
            PALogUtil.e(TAG, "---doInBackground---get Src File fail!!!!");
        }
    }
}
