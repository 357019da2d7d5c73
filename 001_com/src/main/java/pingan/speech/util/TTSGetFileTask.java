/*
 * Moves or converts a source file to the output path set by setOutFilePath and reports the
 * resulting path to the listener. run first has prepareTargetFile split the output path into
 * directory, base name and suffix, held in shared fields, and create an empty target file. A .pcm
 * target is then filled by renaming the source, a .wav target is written by FileUtil.pcmToWav, and
 * any other suffix is renamed to a .pcm file. The listener gets the path, "error" on failure, or
 * an empty string when inputs are missing. The setters must be called before run.
 */
package pingan.speech.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class TTSGetFileTask implements Runnable {

    private static final String TAG = "TTSGetFileTask";
    private String sourceFilePath = "";
    private String targetDir = "";
    private String targetFileName = "";
    private String fileSuffix = "";
    private String outFilePath = "";
    private TTSGetFileListener listener;

    public interface TTSGetFileListener {
        void onFinish(String result);
    }

    private void prepareTargetFile(String outFilePath) {

        // The fields are cleared first so a failed split never leaves values from an earlier run.
        targetDir = "";
        targetFileName = "";
        fileSuffix = "";
        File file;

        try {
            if (outFilePath != null && !outFilePath.equals("")) {
                // For "/data/tts/out.wav" this gives targetDir "/data/tts", name "out" and suffix
                // ".wav". A path with no '.' after its last '/' makes substring throw after
                // targetDir is set, leaving name and suffix empty.
                targetDir = outFilePath.substring(0, outFilePath.lastIndexOf('/'));
                targetFileName = outFilePath.substring(outFilePath.lastIndexOf('/') + 1, outFilePath.lastIndexOf('.'));
                fileSuffix = outFilePath.substring(outFilePath.lastIndexOf('.'));

                String strPath;
                // Any suffix other than .wav gets an empty .pcm placeholder here.
                if (".wav".equals(fileSuffix)) {
                    strPath = targetDir + "/" + targetFileName + ".wav";
                } else {
                    strPath = targetDir + "/" + targetFileName + ".pcm";
                }

                file = new File(strPath);

                if (!file.exists()) {
                    File dir = file.getParentFile();
                    if (!dir.exists() && !dir.mkdirs()) {
                        PALogUtil.e(TAG, "mkdirs fail");
                    }
                    try {
                        if (!file.createNewFile()) {
                            PALogUtil.e(TAG, "createNewFile fail");
                        }
                    } catch (IOException e) {
                        PALogUtil.e(TAG, "---setAudioFilePath---exception:" + Log.getStackTraceString(e));

                    }
                }
            }
        } catch (Exception e) {
            PALogUtil.e(TAG, "---setAudioFilePath---exception:" + Log.getStackTraceString(e));
        }
        PALogUtil.d(TAG, "---setAudioFilePath=" + outFilePath + "--targetDir=" + targetDir + "--targetFileName=" + targetFileName + "--isPCM=" + fileSuffix);
    }

    public void setSourceFilePath(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

    public void setListener(TTSGetFileListener listener) {
        this.listener = listener;
    }

    public void setOutFilePath(String outFilePath) {
        this.outFilePath = outFilePath;
    }

    @Override
    public void run() {
        String result = "";
        try {
            // Both paths must be non-empty; otherwise only a debug line is logged and the result
            // stays empty.
            if (sourceFilePath != null && !"".equals(sourceFilePath) && outFilePath != null && !"".equals(outFilePath)) {
                PALogUtil.w(TAG, "---doInBackground---sourceFilepath:" + sourceFilePath + ",outFilePath:" + outFilePath);
                prepareTargetFile(outFilePath);
                File sourceFile = new File(sourceFilePath);
                // targetDir is empty when the path has no '/' or its only '/' comes first, as in
                // "/out.wav"; that case and a missing source both end with an empty result.
                if (targetDir == null || targetDir.equals("") || !sourceFile.exists()) {
                    PALogUtil.d(TAG, "---doInBackground---targetDir:" + targetDir + "---no targetFile err");
                } else {
                    File dir = new File(targetDir);
                    if (!dir.exists() && !dir.mkdirs()) {
                        PALogUtil.e(TAG, "mkdirs fail");
                    }

                    // For .pcm the source is renamed onto the placeholder, so on success the
                    // source path no longer exists.
                    if (".pcm".equals(fileSuffix)) {
                        String strPath = targetDir + "/" + targetFileName + ".pcm";
                        result = strPath;
                        // renameTo reports failure only by returning false, which turns the result
                        // into "error".
                        if (!sourceFile.renameTo(new File(strPath))) {
                            PALogUtil.e(TAG, "rename fail");
                            result = "error";
                        }
                        PALogUtil.d(TAG, "---doInBackground---pcm");
                    } else if (!".wav".equals(fileSuffix)) {
                        PALogUtil.e(TAG, "---doInBackground---文件错误，暂不支持该格式");
                        String fileName = targetFileName;
                        if (fileName == null || "".equals(fileName)) {
                            // With an empty base name the source's own name is used, so source
                            // "/x/a.raw" and output "/d/out" give "/d/a.pcm"; a source name
                            // without '.' throws here and the result becomes "error".
                            fileName = sourceFilePath.substring(sourceFilePath.lastIndexOf('/') + 1, sourceFilePath.lastIndexOf('.'));
                        }
                        String strPath = targetDir + "/" + fileName + ".pcm";
                        result = strPath;
                        if (!sourceFile.renameTo(new File(strPath))) {
                            PALogUtil.e(TAG, "mkdirs fail");
                            result = "error";
                        }
                    } else {
                        // For .wav the source stays in place and is converted into the target.
                        String strPath = targetDir + "/" + targetFileName + ".wav";
                        // The path is recorded before conversion; only an exception from pcmToWav
                        // turns the result into "error".
                        result = strPath;
                        File targetFile = new File(strPath);
                        if (!targetFile.exists()) {
                            File dir2 = targetFile.getParentFile();
                            if (!dir2.exists() && !dir2.mkdirs()) {
                                PALogUtil.e(TAG, "mkdirs fail");
                            }

                            try {
                                if (!targetFile.createNewFile()) {
                                    PALogUtil.e(TAG, "createNewFile fail");
                                }
                            } catch (IOException e) {
                                PALogUtil.e(TAG, "---doInBackground err:" + Log.getStackTraceString(e));
                            }
                        }
                        FileUtil.pcmToWav(sourceFile.getPath(), targetFile.getPath(), 3072, 16000, true);
                        PALogUtil.d(TAG, "---doInBackground---wav");
                    }
                }
            } else {
                PALogUtil.d(TAG, "---doInBackground---sourceFilePath:" + sourceFilePath + ",outFilePath:" + outFilePath);
            }
        } catch (Exception e) {
            PALogUtil.e(TAG, "---doInBackground---exception:" + Log.getStackTraceString(e));
            result = "error";
        }
        // With no listener the result is computed and then discarded.
        if (listener != null) {
            PALogUtil.d(TAG, "---doInBackground---onFinish---result：" + result);
            listener.onFinish(result);
        }
    }
}
