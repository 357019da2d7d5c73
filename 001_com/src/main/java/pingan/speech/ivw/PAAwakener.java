/*
 * Wraps one IvwAudioHelper built from the given Context and forwards wake-up initialization,
 * recording, raw audio and destruction to it, logging each call. startRecord throttles starts, and
 * its timestamp is static, so the limit is shared by all instances.
 */
package pingan.speech.ivw;

import android.content.Context;
import android.util.Log;

import com.iflytek.aipsdk.ivw.IvwAudioHelper;

import pingan.speech.constant.PASpeechSDKError;
import pingan.speech.util.PALogUtil;

public class PAAwakener implements PAAwakenerInterface{

    private static final String TAG = "PAAwakener";
    private static long lastStartTime=0;
    private final IvwAudioHelper ivwAudioHelper;

    public PAAwakener(Context context) {
        ivwAudioHelper = new IvwAudioHelper(context);
    }

    @Override
    public void initAwakener(final String parameter, final PAAwakenerInitListener initListener) {
        // Exceptions from initIvw are logged and swallowed, so the caller never sees them thrown.
        try {
        PALogUtil.w(TAG,"PAAwakener---initAwakener");
        ivwAudioHelper.initIvw(parameter, initListener);
        } catch (Exception e) {
        PALogUtil.e(TAG,"---initAwakener---"+ Log.getStackTraceString(e) );
    }

    }

    @Override
    public int startRecord(PAAwakenerListener listener) {
        PALogUtil.w(TAG,"PAAwakener---startRecord");
        long currTime=System.currentTimeMillis();
        // Example: if the last accepted start was at 10000 and this call comes at 11100, then 1100
        // < 1200 rejects it without touching lastStartTime.
        if (currTime-lastStartTime<1.2*1000){
            return PASpeechSDKError.START_ERROR_OPERATE_TOO_FAST;
        }else {
            ivwAudioHelper.startRecord(listener);
            lastStartTime=currTime;

            return PASpeechSDKError.SUCCESS;
        }

    }

    @Override
    public void stopRecord() {
        PALogUtil.w(TAG,"PAAwakener---stopRecord");
        ivwAudioHelper.stopRecord();
    }

    @Override
    public void startAudio(byte[] data, PAAwakenerListener listener) {
        // A null buffer returns silently, before logging or calling the helper.
        if (data==null){
            return;
        }
        PALogUtil.w(TAG,"PAAwakener---startAudio");
        ivwAudioHelper.startAudio(data,listener);
    }

    @Override
    public void destroy() {
        PALogUtil.w(TAG,"PAAwakener---destroy");
        ivwAudioHelper.destroy();
    }

}
