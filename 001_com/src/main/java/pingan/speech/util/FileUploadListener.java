/*
 * Callback contract for an upload: progress as sent and remaining byte counts, a result with code,
 * response text and header map, and a final onFinally call.
 */
package pingan.speech.util;

import java.util.List;
import java.util.Map;

public interface FileUploadListener {

    public void onProgress(long sentBytes,double remainingBytes);

    public void onFinish(final int code, final String response, final Map<String, List<String>> headers);

    public void onFinally();
}
