package pingan.speech.constant;

/**
 * 参数key
 */

public class PASpeechParam {

    //场景ID
    public static final String SCENE_ID="sceneid=";
    //用户ID
    public static final String USER_ID="uid=";
    //识别录音保留路径
    public static final String OUTPUT_FILE="output=";
    //切音点的静音判断时间(ms),超过该时间视为文本结束
    public static final String EOS_TIME="eos=";
    //激活静音检测超时时间
    public static final String BOS_TIME="bos=";
    //本地VAD,开启后点击录音，当检测到有效音频时开始录音
    public static final String VAD_RES="vad_res=";

    //语音文件处理时间
    public static final String HANDLE_TIME="handle_time=";
    //音频来源（AUDIO_SOURCE=1输入文件路径,AUDIO_SOURCE=-1输入byte）
    public static final String AUDIO_SOURCE="AUDIO_SOURCE";
    //是否对音频进行压缩上传
    public static final String NEED_COMPRESS="aue=";
    // 在没有检测到有效音频时，静音检测超时的时长
    public static final String TIME_OUT="time_out=";
    //可用内存值（MB）,当被启动时，可用内存值小于该值，则不允许启动
    public static final String AVAIL_MEMORY="AVAIL_MEMORY";

    //发音人编码
    public static final String TTS_SPEAK_VOICE_CODE="vid=";
    //播放语速
    public static final String TTS_SPEAK_VOICE_SPEED="spd=";
    //播放音量
    public static final String TTS_SPEAK_VOICE_VOLUME="vol=";
    //播放语调
    public static final String TTS_SPEAK_VOICE_PITCH="pit=";
    //数字模式(1为数字转汉字，0为保留原文)
    public static final String TTS_SPEAK_NUMBER_MODE="rdn=";
    //英文模式（1位字母逐个拼读，0为原文播报)
    public static final String TTS_SPEAK_ENGLISH_MODE="reg=";
    //标点播报模式（1为播报所有标点符号，0为不播报)
    public static final String TTS_SPEAK_PUNCTUATION_MARK_MODE="ram=";

    //是否删除识别标点符号
    public static final String REMOVE_PUNCTUATION="REMOVE_PUNCTUATION";

    //上传识别文件格式
    public static final String UPLOAD_FILE_FORMAT="UPLOAD_FILE_FORMAT";

    //代理，0-不使用代理，1-使用代理
    public static final String PROXY="proxy";

    // 是否启动自动播放
    public static final String TTS_AUTO_PLAY = "TTS_PLAY_MODEL";
    // 用于接收识别多次返回接口的sessionId（Nlp类使用）
    public static final String SESSION_LISTENER = "sessionlistener";
    // 用于接收实时合成中数据的监听器
    public static final String TTS_DATA_LISTENER = "datalistener";

    // 用于接收NLP过程数据的监听器
    public static final String NLP_MID_RESULT_LISTENER = "midlistener";
}
