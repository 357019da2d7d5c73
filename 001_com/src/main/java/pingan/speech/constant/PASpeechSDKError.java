/*
 * Extends the library's SpeechError with integer error codes and matching message constants,
 * grouped as success, file path, initialization, start, network, microphone and wake-up failures.
 * Each instance also keeps its own code and description fields, which the getters read instead of
 * the superclass values. The constructor used decides how many of these fields are filled, so the
 * same code can come back with or without a description.
 */
package pingan.speech.constant;

import com.iflytek.aipsdk.util.SpeechError;

public class PASpeechSDKError extends SpeechError{

	// 0代表成功
	public static final int SUCCESS = 0;
	/**
	 * Each message pairs with the code constant of the same name without the _MSG suffix.
	 */
	public static final String SUCCESS_MSG = "成功";
	// 文件路径为空
	public static final int FILEPATH_IS_EMPTY = 30001;
	public static final String FILEPATH_IS_EMPTY_MSG = "文件路径不能为空";
	// 文件不存在
	public static final int FILE_IS_NOT_EXISTS = 30002;
	public static final String FILE_IS_NOT_EXISTS_MSG = "文件不存在";

	// 未初始化
	public static final int NO_INIT_SDK = 41000;
	public static final String NO_INIT_SDK_MSG = "未初始化";

	// 初始化错误，后台配置为空
	public static final int CONFIG_EMPTY_ERROR = 41001;
	public static final String CONFIG_EMPTY_ERROR_MSG = "初始化错误，后台配置为空";
	// 初始化错误，网络错误，获取配置失败
	public static final int GET_CONFIG_FAIL_ERROR = 41002;
	public static final String GET_CONFIG_FAIL_ERROR_MSG = "初始化错误，网络错误，获取配置失败";
	// 初始化错误，获取应用版本信息失败
	public static final int GET_APP_VERSION_CODE_ERROR = 41003;
	public static final String GET_APP_VERSION_CODE_ERROR_MSG = "初始化错误，获取应用版本信息失败";
	// 初始化错误，配置信息解析失败
	public static final int DISCODE_CONFIG_ERROR = 41004;
	public static final String DISCODE_CONFIG_ERROR_MSG = "初始化错误，配置信息解析失败";
	// 初始化错误，传入的context为空
	public static final int INIT_ERROR = 41005;
	public static final String INIT_ERROR_MSG = "初始化错误，context为空";

	// 启动失败，未开通语音识别功能
	public static final int START_ERROR_PERMISSION_DENIED_ASR = 40000;
	public static final String START_ERROR_PERMISSION_DENIED_ASR_MSG = "未开通语音识别功能";
	// 启动失败，未开通语音合成功能
	public static final int START_ERROR_PERMISSION_DENIED_TTS = 40001;
	public static final String START_ERROR_PERMISSION_DENIED_TTS_MSG = "未开通语音合成功能";
	// 启动失败，未开通语音理解功能
	public static final int START_ERROR_PERMISSION_DENIED_NLP = 40002;
	public static final String START_ERROR_PERMISSION_DENIED_NLP_MSG = "未开通语音理解功能";
	// 启动失败，参数错误
	public static final int START_ERROR_PARAMETER_ERROR = 40003;
	// 启动失败，识别文件为空
	public static final int START_ERROR_ASR_FILE_EMPTY = 40004;
	// 启动失败，识别文件不存在
	public static final int START_ERROR_ASR_FILE_DOES_NOT_EXIST = 40005;
	// 启动失败，操作太频繁
	public static final int START_ERROR_OPERATE_TOO_FAST = 40010;
	public static final String START_ERROR_OPERATE_TOO_FAST_MSG = "操作过于频繁,启动失败";
	// 启动失败，上一个会话没有结束
	public static final int START_ERROR_LAST_SESSION_NOT_FINISH = 40011;
	public static final String START_ERROR_LAST_SESSION_NOT_FINISH_MSG = "启动失败,上一会话未结束";


	// nlp在线分析错误，无有效的参数
	public static final int NLP_ANALYSE_ERROR_PARAM = 20012;
	public static final String NLP_ANALYSE_ERROR_PARAM_MSG = "无有效的参数";
	// nlp在线分析错误，网络异常
	public static final int NLP_ANALYSE_ERROR_NETWORK = 20003;
	public static final String NLP_ANALYSE_ERROR_NETWORK_MSG = "网络异常";

	//无有效的网络连接
	public static final int ERROR_NO_NETWORK = 20001;
	public static final String ERROR_NO_NETWORK_MSG="无有效的网络连接";

	//无麦克风权限
	public static final int NO_MIC_PREMISSION=20006;
	public static final String NO_MIC_PREMISSION_MSG="无麦克风权限";

	/**
	 * 唤醒初始化失败
	 */
	public static final int AWAKENER_INIT_ERROR = -1;
	/**
	 * This value doubles as the starting value of mErrorCode below.
	 */
	public static final String AWAKENER_INIT_ERROR_MSG="唤醒初始化失败";

	/**
	 * Stays empty unless the two-argument constructor runs, and getErrorDescription returns it in
	 * place of any superclass description.
	 */
	private String mDescription = "";
	/**
	 * Overwritten by the code-only and code-with-description constructors; only the exception
	 * constructor leaves it unchanged.
	 */
	private int mErrorCode = AWAKENER_INIT_ERROR;

	/**
	 * Hands the exception to SpeechError only; neither local field is set, so the description
	 * stays empty and the code stays at its default.
	 */
	public PASpeechSDKError(Exception e){
		super(e);
	}

	/**
	 * Stores the code in both SpeechError and mErrorCode, but leaves mDescription empty, so
	 * getErrorDescription returns an empty string for errors built this way.
	 */
	public PASpeechSDKError(int errorCode) {
		super(errorCode);
		this.mErrorCode = errorCode;
	}

	/**
	 * Sets the superclass code, the local code and the description together; a code can be paired
	 * with its _MSG constant, for example NO_INIT_SDK with NO_INIT_SDK_MSG.
	 */
	public PASpeechSDKError(int code, String description) {
		super(code);
		this.mDescription = description;
		this.mErrorCode = code;
	}

	/**
	 * 获取错误码描述。
	 *
	 * @return 错误码描述。
	 */
	@Override
	public String getErrorDescription() {
		return mDescription;
	}

	/**
	 * Reads the field, not the superclass code, so it returns -1 for an error built from an
	 * exception.
	 */
	public int getmErrorCode() {
		return mErrorCode;
	}
}
