/*
 * Reports one text-to-speech request to a logging endpoint as a form-encoded POST. The constructor
 * captures the request details, and run builds the parameter string, taking startTime from the
 * captured millis and endTime from the moment run executes. Nothing is sent when url is null or
 * empty, and any exception is logged, not thrown.
 */
package pingan.speech.util;

import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TtsUploadTask implements Runnable {
    private static final String TAG = "k";
    private final String url;
    private final String appId;
    private final String env;
    private final String text;
    private final int errorCode;
    private final long startTime;
    private final String sceneId;
    private final String userId;

    public TtsUploadTask(String url,String appId, String env, String text, int errorCode, long startTimeMillis, String sceneId, String userId) {
        this.url = url;
        this.appId = appId;
        this.env = env;
        this.text = text;
        this.errorCode = errorCode;
        this.startTime = startTimeMillis;
        this.sceneId = sceneId;
        this.userId = userId;
    }

    @Override
    public void run() {
        // A new formatter on each run avoids sharing SimpleDateFormat, which is not thread-safe,
        // between tasks.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String startTime = dateFormat.format(this.startTime);
        String endTime = dateFormat.format(System.currentTimeMillis());
        // text, sceneId and userId pass through Uri.encode; nlpText is always empty and
        // voiceDuration is always 0.
        String param = "field=APP&type=TTS&interfaceType=TTS_WS&text=" + Uri.encode(text)
                + "&appId=" + appId
                + "&sceneId=" + Uri.encode(sceneId)
                + "&userId=" + Uri.encode(userId)
                + "&system=android"
                + "&nlpText="
                + "&env=" + env
                + "&startTime=" + startTime //开始语音合成的时间，格式yyyy-MM-dd HH:mm:ss
                + "&endTime=" + endTime //语音合成结束的时间
                + "&errorCode=" + errorCode
                + "&voiceDuration=" + 0; //音频时长
        try {
            if (url != null && !url.equals("")) {
                String result = HttpHelper.post(url, param);
                PALogUtil.w(TAG, "---TTSUploadTask---" + "url:" + url + "\r\n" + "param:" + param + "\r\n" + "result:" + result);
            }
        } catch (Exception e) {
            PALogUtil.e(TAG, "---Exception:" + Log.getStackTraceString(e));
        }
    }
}
