/*
 * Reads a file in 5120-byte chunks and hands each one to the listener, sleeping 160 ms between
 * chunks, and is meant to run on its own thread. cancel stops it before the next read. onFinish
 * always follows, whether the read ended normally, by error or by cancellation.
 */
package pingan.speech.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import pingan.speech.constant.PASpeechSDKError;

/**
 * Api名称: pingan.speech.util
 *
 * Api描述: 读取文件
 */
public class ReadFile implements Runnable {

    private final String path;
    private ReadFileListener listener;
    private boolean cancelled;

    public ReadFile(String path) {
        this.path = path;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public interface ReadFileListener {
        void onData(byte[] data, int length);

        void onError(int code, String msg);

        void onFinish();
    }

    public void setListener(ReadFileListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // If cancelled before starting, nothing is read, but onFinish still fires.
        if (!cancelled) {
            BufferedInputStream in = null;
            try {
                int bufferSize = 1024 * 5;
                // An empty path or a missing file is reported through onError, and reading never
                // starts.
                if (path == null || "".equals(path)) {
                    if (listener != null) {
                        listener.onError(PASpeechSDKError.FILEPATH_IS_EMPTY, "文件路径不能为空");
                    }
                } else if (!new File(path).exists()) {
                    if (listener != null) {
                        listener.onError(PASpeechSDKError.FILE_IS_NOT_EXISTS, "文件不存在");
                    }
                } else {
                    in = new BufferedInputStream(new FileInputStream(path));
                    byte data[] = new byte[bufferSize];
                    int i;
                    while (!cancelled && (i = in.read(data)) != -1) {
                        if (listener != null) {
                            // The same array is reused for every chunk, so only the first i bytes
                            // are valid and the listener must copy them before returning.
                            listener.onData(data, i);
                        }
                        // Interrupting the thread here throws InterruptedException, which is
                        // reported through onError with code -1.
                        Thread.sleep(160);
                    }
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(-1, e.getMessage());
                }
            } finally {
                if (in != null) {
                    FileUtil.closeStream(in);
                }
            }
        }
        if (listener != null) {
            listener.onFinish();
        }
    }
}
