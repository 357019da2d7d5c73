/*
 * Sends one text-analysis request as a form POST through HttpHelper and reports its outcome once
 * to a ResultListener, if one is set. run URL-encodes the text, appends the stored appId, sceneId
 * and env, and posts only when the encoded text is non-empty. On an encoding or network exception
 * it sets a PASpeechSDKError code and replaces the result with a message. exitRunnable sets a flag
 * that run reads only on entry.
 */
package pingan.speech.nlp;

import android.util.Log;

import java.net.URLEncoder;

import pingan.speech.constant.PASpeechSDKError;
import pingan.speech.util.HttpHelper;
import pingan.speech.util.PALogUtil;

public class TextRunnable implements Runnable {
    private final String text;
    private final String sceneId;
    private final String appId;
    private final String url;
    private final String env;
    /**
     * Set by exitRunnable; it is checked only at the start of run, so it stops a run that has not
     * begun but not one already in progress.
     */
    private boolean exited;
    private final static String logTag = "TextRunnable";
    private final ResultListener listener;

    public TextRunnable(String text, String appId, String sceneId, String env, String url, ResultListener listener) {
        this.text = text;
        this.appId = appId;
        this.url = url;
        this.env = env;
        this.sceneId = sceneId;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (exited) return;
        int err = 0;
        String errMsg = "";
        String encodedText = "";
        // Null or empty text leaves encodedText empty, so no request is sent and the listener gets error 0
        // with an empty string.
        if (text != null && !text.equals("")) {
            try {
                encodedText = URLEncoder.encode(text, "utf-8");
            } catch (Exception ex) {
                err = PASpeechSDKError.NLP_ANALYSE_ERROR_PARAM;
                errMsg = "无有效的参数";
                PALogUtil.e(logTag, "---analyseText---err:" + Log.getStackTraceString(ex));
            }
        }
        // Only the text is URL-encoded; appId, sceneId and env are appended as they are. For text
        // "a b", URLEncoder gives "a+b", so params starts "text=a+b&appId=".
        String params = "text=" + encodedText + "&appId=" + appId + "&sceneId=" + sceneId + "&system=Android&env=" + env;
        String result = "";
        PALogUtil.w(logTag, "---analyseText---" + url + ",para:" + params);
        if (encodedText != null && !encodedText.equals("")) {
            try {
                result = HttpHelper.post(url, params);
                PALogUtil.w(logTag, "---analyseText---send");
            } catch (Exception exc) {
                err = PASpeechSDKError.NLP_ANALYSE_ERROR_NETWORK;
                errMsg = "网络异常";
                PALogUtil.e(logTag, "---Exception:" + Log.getStackTraceString(exc));
            }
        }
        // On error the listener receives the message instead of a response body, so callers must
        // check err before parsing res.
        if (err != 0) result = errMsg;
        if (listener != null) {
            listener.onResult(err, result);
        }
        PALogUtil.w(logTag, "---textRunnable---result:" + result + ",errorCode:" + err);
    }

    public void exitRunnable() {
        exited = true;
    }

    /**
     * err is 0 on success and also on empty input, which yields an empty res; otherwise it is a
     * PASpeechSDKError code.
     */
    public interface ResultListener {
        void onResult(int err, String res);
    }
}
