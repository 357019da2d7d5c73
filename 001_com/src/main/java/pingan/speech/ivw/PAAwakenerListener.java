package pingan.speech.ivw;

import com.iflytek.aipsdk.ivw.IvwAudioListener;

/**
 * Has the same callbacks as IvwAudioListener, so PAAwakener hands instances straight to
 * IvwAudioHelper.
 */
public interface PAAwakenerListener extends IvwAudioListener {
    /**
     * 错误回调
     * @param error - 错误码
     */
    @Override
    void onError(int error);

    /**
     * 开始录音
     */
    @Override
    void onRecordStart();

    /**
     * 录音结束
     */
    @Override
    void onRecordReleased();

    /** 唤醒回调
     * @param cb_order - 唤醒词
    * @param score - 得分
     */
    @Override
    void onWakeUp(String cb_order, int score);
}
