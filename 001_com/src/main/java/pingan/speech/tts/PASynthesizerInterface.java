package pingan.speech.tts;

/**
 * 内部的语音合成接口，需要进行参数设置。
 *<p>
 * 语音参数设置参考SDK接口文档说明:{@link #setParams(String, String)}
 *<p>
 */

public interface PASynthesizerInterface {
    /**
     * 设置合成语音参数
     *
     * @param key    参数名，不会为null
     * @param values 参数值,可能为null
     * @return true：表示设置成功，否则表示失败。
     */
    boolean setParams(String key, String values);

    /**
     * 【文本合成】默认会自动播放
     * 如果需要自行获取合成的音频数据文件，请通过setParams设置"output="参数
     */
    int startSpeaking(String text, PASynthesizerListener listener);

    /**
     * 是否正在合成播放,判断当前语音合成是否处于合成播放阶段。
     */
    boolean isSpeaking();


    /**
     * 暂停合成播放。
     */
    void pauseSpeaking();

    /**
     * 恢复合成播放，恢复暂停的语音合成。
     */
    void resumeSpeaking();


    /**
     * 中止合成播放，立即中止语音合成引擎的合成播放过程。
     */
    void stopSpeaking();

    /**
     * 销毁合成引擎。
     */
    void destroy();

    /**
     * In PASynthesizer, this replaces any earlier listener, and the session id is delivered on the
     * main thread.
     */
    void setSessionListener(TTSSessionListener listener);
}
