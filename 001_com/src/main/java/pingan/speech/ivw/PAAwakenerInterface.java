package pingan.speech.ivw;

/**
 * In PAAwakener, startRecord returns SUCCESS, or START_ERROR_OPERATE_TOO_FAST when called within
 * 1.2 s of the previous start.
 */
public interface PAAwakenerInterface {

    /**
     * 初始化
     * @param parameter - 唤醒参数
     * @param initListener - 初始化结果回调
     */
    void initAwakener(String parameter,final PAAwakenerInitListener initListener);

    /**
     * 开始录音
     * @param listener - 回调
     */
    int startRecord(final PAAwakenerListener listener);

    /**
     * 停止录音
     */
    void stopRecord();

    /**
     * 唤醒录音数据
     * @param data - 录音字节数组
     * @param listener - 唤醒结果回调
     */
    void startAudio(byte[] data,final PAAwakenerListener listener);

    /**
     * 销毁会话
     */
    void destroy();
}
