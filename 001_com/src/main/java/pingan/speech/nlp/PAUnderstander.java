/*
 * Turns speech into text and then into a text-analysis result, using one shared recognizer
 * instance, a background engine thread and a main-thread UI handler. The three start methods each
 * build an engine parameter string from decrypted login config, pass the checks in checkStart, and
 * queue NEW_SESSION in one of three modes: microphone, pushed audio or file. Audio writes, stop,
 * cancel and destroy follow as further messages on the same engine queue, so they run in the order
 * they were called. Recognizer callbacks are forwarded to the UI handler and collect the text; the
 * last result queues POST_ANALYSE, which sends the text to the analysis URL, reports the outcome
 * and starts an audio and log upload. The listening flag, guarded by lock, is set on start and
 * cleared on error, final result, cancel or destroy, and it stops sessions from overlapping.
 * analyseText skips the recognizer and sends plain text for analysis on its own thread.
 */
package pingan.speech.nlp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.aipsdk.asr.RecognizerListener;
import com.iflytek.aipsdk.asr.RecognizerResult;
import com.iflytek.aipsdk.asr.SpeechRecognizer;
import com.iflytek.aipsdk.session.SessionHelper;
import com.iflytek.aipsdk.util.SpeechError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import pingan.speech.asr.SessionListener;
import pingan.speech.base.ExBaseListener;
import pingan.speech.constant.PASpeechSDKError;
import pingan.speech.login.LoginSDK;
import pingan.speech.util.AesCrypto;
import pingan.speech.util.AudioUploadTask;
import pingan.speech.util.FileUtil;
import pingan.speech.util.HttpHelper;
import pingan.speech.util.MemoryUtil;
import pingan.speech.util.PALogUtil;
import pingan.speech.util.ReadFile;
import pingan.speech.util.UploadListener;

/**
 * ASR和文本理解
 */
public class PAUnderstander implements PAUnderstanderInterface {
	/**
	 * Receives every recognizer result as it arrives, with its isLast flag; listener receives the
	 * begin, end, volume, error and final callbacks, and resultListener serves only analyseText.
	 */
	private PAUnderstanderMidResultListener midResultListener;
	private PAUnderstanderListener listener;
	private PAUnderstanderResultListener resultListener;

	/**
	 * Set by createUnderstander and cleared by UNINIT_ASR when the recognizer exists, so the next
	 * createUnderstander call builds a fresh instance with its own thread.
	 */
	private static PAUnderstander instance;
	private static final String TAG = PAUnderstander.class.getSimpleName();
	/** 后台配置的解密密钥 */
	private static final String CONFIG_DECRYPT_KEY = "EXPORT_KEY_00000";
	/**
	 * Used to create the recognizer, measure memory in buildParams and find the temp directory.
	 */
	private Context context;
	/**
	 * Static and shared with NLPDefaultHandler. It is created in the constructor and created again
	 * in checkStart if it is null.
	 */
	private static SpeechRecognizer recognizer;
	/** 引擎设置 */
	private String appId;
	/**
	 * setParams maps an empty scene id back to "default".
	 */
	private String sceneId = "default";
	private String userId = "";
	/** 软后点设置，单位：ms */
	private String eosTimeout;
	/** bos：设置录音取消时间，单位：毫秒 */
	private String bosTimeout = "";
	/** vad_res 参数 */
	private String vadRes = "";
	/** 空闲回收时间，单位：s，默认5 */
	private String handleTime = "5";
	/**
	 * Refreshed by each buildParams call and handed to the upload task as its log URL.
	 */
	private String logRecordUrl;
	/**
	 * Refreshed by each buildParams call; checkStart and analyseText read it to decide whether
	 * understanding is enabled.
	 */
	private boolean nlpEnabled;
	/** 环境 */
	private String env;
	/** 分析文本的url */
	private String analysisUrl;

	/**
	 * The engine is pointed at this directory through "output=", and POST_ANALYSE builds its file
	 * paths by joining strings onto it directly.
	 */
	private final String outputDir;
	/** 音频输出的文件名 */
	private String saveFile = "";

	public static final int INIT_ENGINE = 10000;
	/**
	 * Engine-thread handler. After a start, every recognizer call goes through messages on it,
	 * except the writes made by the file reader thread.
	 */
	private final NLPDefaultHandler handler;

	/**
	 * Time of the last accepted start, shared by all instances; checkStart rejects a new start
	 * within 1200 ms of it.
	 */
	private static long lastStartTime = 0;

	/**
	 * Guards listening together with several settings that the engine thread reads while it builds
	 * POST_ANALYSE.
	 */
	private final Object lock = new Object();
	/**
	 * Set to true by an accepted start and to false by an error, the final analysis result, the
	 * end of POST_ANALYSE, cancel or destroy; checkStart and writeAudio both read it.
	 */
	private boolean listening = false;
	/** 是否忽略标点符号 */
	private boolean removePunctuation = false;
	/** 设置上传的音频文件格式 */
	private String uploadFileFormat = "";

	/**
	 * Free-memory threshold in bytes; at or above it, and with no low-memory signal, buildParams
	 * picks speex-wb. setParams AVAIL_MEMORY sets it in MiB.
	 */
	private long availMemory = 100 * 1024 * 1024;// 默认100M

	/** 音频编码格式，为空时按内存情况选择 */
	private String audioFormat;

	/**
	 * Receives the recognizer's session id through EVENT_ONSESSIONID.
	 */
	private SessionListener sessionListener;

	/** 超时时间，单位：s */
	private String timeOut = "10";

	/** 调用引擎过程中的类型：startListening 启动识别 */
	private static final int MIC = 30000;
	/** 开始接收音频 */
	private static final int AUDIO = 30001;
	/** 处理文件 */
	private static final int FILE = 30002;

	/** 引擎线程消息 */
	private static final int NEW_SESSION = 10001;
	private static final int WRITE_AUDIO = 10002;
	private static final int END_SESSION = 10003;
	private static final int UNINIT_ASR = 10004;
	private static final int CANCEL_ASR = 10005;
	private static final int POST_ANALYSE = 10006;

	/** UI 线程消息 */
	private static final int EVENT_ONRESULT = 20000;
	private static final int EVENT_ONBEGIN = 20001;
	private static final int EVENT_ONEND = 20002;
	private static final int EVENT_ONERROR = 20004;
	private static final int EVENT_ONVOLCHANGE = 20005;
	private static final int EVENT_ONOUTPUTFILE = 20006;
	private static final int EVENT_ONLASTRESULT = 20007;
	private static final int EVENT_ONSESSIONID = 20008;

	public static final int ONTIMEOUT = 20003;

	/**
	 * Set through setParams "proxy"; when not empty it takes priority over both the UAPS URL and
	 * the configured engine URL.
	 */
	private String overrideUrl = "";
	/** 音频流的来源 */
	private String audioSource;

	/**
	 * Private, so instances come only from createUnderstander. The engine thread is started here
	 * and stays alive until UNINIT_ASR quits its looper.
	 */
	private PAUnderstander(Context context) {
		this.context = context;
		recognizer = SpeechRecognizer.createRecognizer(context, null);
		HandlerThread asrThread = new HandlerThread("NLPDefaultThread");
		asrThread.start();
		Looper looper = asrThread.getLooper();
		handler = new NLPDefaultHandler(this, looper);

		// The configured end-of-speech value is in seconds and is turned into ms, so "5" becomes
		// "5000". A null or empty value gives 300000 ms, and a value that is not a whole number
		// makes Integer.valueOf throw out of the constructor.
		String eosValue = LoginSDK.getEosValue();
		eosValue = AesCrypto.decrypt(eosValue, CONFIG_DECRYPT_KEY);// 解密
		if (eosValue != null && !eosValue.equals("")) {
			Integer j = Integer.valueOf(eosValue);
			j = j * 1000;
			eosTimeout = j + "";
		} else {
			eosTimeout = "300000";
		}

		outputDir = FileUtil.getTempDir(context);
		PALogUtil.w(TAG, "PAUnderstander---create--new");
	}

	/**
	 * Synchronized lazy singleton. Once an instance exists, any later context is ignored until
	 * destroy clears the instance.
	 */
	public static synchronized PAUnderstander createUnderstander(Context context) {
		PALogUtil.w(TAG, "createUnderstander");
		if (instance == null) {
			instance = new PAUnderstander(context);
		}
		return instance;
	}

	/** UI 线程更新 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Runs on the main looper, so each listener callback reaches the app on the UI thread,
			// whatever thread queued it.
			switch (msg.what) {

			case EVENT_ONBEGIN:
				PALogUtil.w(TAG, "get ui ONBEGIN");
				if (listener != null)
					listener.onBeginOfSpeech();
				break;
			case EVENT_ONEND:
				PALogUtil.w(TAG, "get ui ONEND");
				if (listener != null)
					listener.onEndOfSpeech();
				break;
			// listening is cleared before the listener is called, so a restart made from onError
			// is not refused with 40011, though the 1.2 s gap still applies.
			case EVENT_ONERROR:
				PALogUtil.e(TAG, "get ui ONERROR");
				int errCode = b.getInt("errCode");
				String errDes = b.getString("errDes");
				synchronized (lock) {
					listening = false;
				}
				if (listener != null)
					listener.onError(errCode, errDes);
				break;
			// Partial and last results both go only to midResultListener; the main listener gets
			// the analysed text through EVENT_ONLASTRESULT.
			case EVENT_ONRESULT:
				PALogUtil.w(TAG, "get ui ONRESULT");
				String result = b.getString("result");
				boolean isLast = b.getBoolean("isLast");
				if (midResultListener != null) {
					midResultListener.onResult(result, isLast);
				}
				break;
			case EVENT_ONVOLCHANGE:
				int vol = b.getInt("vol");
				if (listener != null)
					listener.onVolumeChanged(vol);
				PALogUtil.d(TAG, "---get ui vol:" + vol);
				break;
			// Sends the uploaded audio path to the same onResult method that receives the analysis
			// text, so one session can call listener.onResult twice.
			case EVENT_ONOUTPUTFILE:
				PALogUtil.w(TAG, "get ui ONOUTPUTFILE");
				String filepath = b.getString("filepath");
				if (listener != null)
					listener.onResult(filepath);
				break;
			// listening is cleared only after the listener has handled the result.
			case EVENT_ONLASTRESULT:
				PALogUtil.w(TAG, "get ui ONLASTRESULT");
				String lastResult = b.getString("result");
				if (listener != null)
					listener.onResult(lastResult);
				synchronized (lock) {
					listening = false;
				}
				break;
			case EVENT_ONSESSIONID:
				PALogUtil.w(TAG, "get ui ONSESSIONID");
				if (sessionListener != null)
					sessionListener.onSessionId(b.getString("sid"));
				break;
			}
		}
	};

	/**
	 * from is only logged. The error is posted to uiHandler, so this can be called from any thread
	 * and the listener still runs on the main thread.
	 */
	private void sendError(int errCode, String errorMsg, int from) {
		PALogUtil.e(TAG, "errCode:" + errCode + ",errorMsg:" + errorMsg + ",from:" + from);
		Message msg = Message.obtain();
		msg.what = EVENT_ONERROR;
		Bundle b = new Bundle();
		b.putInt("errCode", errCode);
		b.putString("errDes", errorMsg);
		msg.setData(b);
		uiHandler.sendMessage(msg);
	}

	/**
	 * Besides returning the engine parameter string, this refreshes appId, env, logRecordUrl,
	 * analysisUrl and nlpEnabled, which checkStart, analyseText and POST_ANALYSE read later, so it
	 * must run before them. With no bos set, eos at 300000 and the default scene, the quoted part
	 * ends "bos=,eos=300000,sceneid=default".
	 */
	private String buildParams() {
		StringBuilder sb = new StringBuilder();

		// 后台配置参数，解密后使用
		appId = LoginSDK.getAPPID();
		appId = AesCrypto.decrypt(appId, CONFIG_DECRYPT_KEY);

		String engineUrl = LoginSDK.getEngineUrl();
		engineUrl = AesCrypto.decrypt(engineUrl, CONFIG_DECRYPT_KEY);

		String aue;// speex-wb：宽频 /raw：pcm

		env = LoginSDK.getENV();
		env = AesCrypto.decrypt(env, CONFIG_DECRYPT_KEY);

		logRecordUrl = LoginSDK.getLogRecordUrl();
		logRecordUrl = AesCrypto.decrypt(logRecordUrl, CONFIG_DECRYPT_KEY);

		analysisUrl = LoginSDK.getAnalysisUrl();
		analysisUrl = AesCrypto.decrypt(analysisUrl, CONFIG_DECRYPT_KEY);

		String uapsUrl = LoginSDK.getUapsUrl();
		uapsUrl = AesCrypto.decrypt(uapsUrl, CONFIG_DECRYPT_KEY);

		String uapsToken = LoginSDK.getUapsTokenAsr();
		uapsToken = AesCrypto.decrypt(uapsToken, CONFIG_DECRYPT_KEY);

		// 判断NPL是否包含
		nlpEnabled = LoginSDK.getFunctionNLP();
		// 动态参数，使用UAPS 动态获取
		if (!TextUtils.isEmpty(overrideUrl)) {
			// Engine URL priority is overrideUrl, then the UAPS URL, then the configured engine
			// URL.
			engineUrl = overrideUrl;
		} else if (!TextUtils.isEmpty(uapsUrl)) {
			engineUrl = uapsUrl;
		}

		// 动态参数，使用动态设置
		if (!TextUtils.isEmpty(audioFormat)) {
			aue = audioFormat;
		} else if (MemoryUtil.getAvailableMemory(context) >= availMemory && !MemoryUtil.isLowMemory(context)) {
			aue = "speex-wb";// 默认宽频
		} else {
			aue = "raw";
		}

		// The extend_params value is quoted JSON with commas inside it, followed by flat key=value
		// pairs that each end in a comma.
		sb.append("extend_params={")
				.append("\"params\":" + "\"ability=ab_asr,token=" + uapsToken + "," + "bos=" + bosTimeout + "," + "eos=" + eosTimeout + "," + "sceneid=" + sceneId + "\"},")
				.append("appid=").append(appId).append(",")//
				.append("url=").append(engineUrl).append(",")//
				.append("aue=").append(aue).append(",")//
				.append("time_out=").append(timeOut).append(",")//
				.append("svc=iat,auf=audio/L16;rate=16000,type=1,")//
				.append("uid=").append(userId).append(",")//
				.append("handle_time=").append(handleTime).append(",")//
				.append("iat_time_out=300,res=1,mi=160,");

		// The engine writes its output into outputDir, where POST_ANALYSE later looks for sid +
		// ".pcm".
		sb.append("output=").append(outputDir).append(",");

		// vad_res is added only when it was set, unlike bos, which is always sent, even when
		// empty.
		if (!TextUtils.isEmpty(vadRes)) {
			sb.append("vad_res=").append(vadRes).append(",");
		}

		return sb.toString();
	}

	/**
	 * Runs every NEW_SESSION, WRITE_AUDIO, END_SESSION, CANCEL_ASR, UNINIT_ASR and POST_ANALYSE
	 * message one after another on the engine thread. The cache fields and audioStarted are
	 * changed only inside handleMessage, so they belong to that thread.
	 */
	@SuppressLint("HandlerLeak")
	private static class NLPDefaultHandler extends Handler {

		final WeakReference<PAUnderstander> understanderRef;
		final PAUnderstander understander;
		/**
		 * Mode of the latest NEW_SESSION (MIC, AUDIO or FILE); it is kept only for the
		 * onEndOfSpeech log.
		 */
		int beginType;
		/** 用于标记音频是否开始 */
		boolean audioStarted = false;
		/** 用于缓存音频数据 */
		List<byte[]> tempAudioData = new ArrayList<>();
		/** 缓存大小 */
		int tempLen = 0;
		/** 读取文件的工具 */
		ReadFile readFile;

		/** 会话，用来初始化会话，创建sessionId */
		private SessionHelper sessionHelper = null;

		NLPDefaultHandler(PAUnderstander instance, Looper looper) {
			super(looper);
			understanderRef = new WeakReference<PAUnderstander>(instance);
			understander = understanderRef.get();
		}

		/** Writes the cached bytes shorter than a chunk to the recognizer and empties the cache. */
		private void writeCachedAudio() {
			// tempLen equals the total length of the cached pieces at this point, so the whole
			// joined cache is written.
			if (tempAudioData != null && !tempAudioData.isEmpty()) {
				byte[] cached = FileUtil.concatBytes(tempAudioData);
				recognizer.writeAudio(cached, 0, tempLen);
				PALogUtil.d(TAG, "end writeAudio---mIat---tempLen:" + tempLen);
				tempAudioData.clear();
				tempLen = 0;
			}
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message is ignored when no owning instance was captured at construction.
			if (understander == null)
				return;
			switch (msg.what) {
			// The id returned by initSession is only logged; the sid used for files and analysis
			// comes later from the recognizer's onSessionID.
			case NEW_SESSION:
				PALogUtil.w(TAG, "get msg NEW_SESSION");
				Bundle b = msg.getData();
				String sceneId = b.getString("sceneid");

				beginType = b.getInt("beginType");

				String filepath = b.getString("filepath");
				int startResult;
				sessionHelper = new SessionHelper();
				String sessionParams = "sceneid=" + sceneId;
				String sessionId = sessionHelper.initSession(sessionParams, null);
				if (recognizer != null) {
					switch (beginType) {
					case MIC:
						startResult = recognizer.startListening(recognizerListener);
						// MIC mode posts no EVENT_ONBEGIN itself; begin comes from the
						// recognizer's onBeginOfSpeech.
						if (startResult != 0) {
							understander.sendError(startResult, "启动失败", PALogUtil.getThisLine());
						}
						PALogUtil.w(TAG, "start finish sessionHelper:" + sessionId + ",startResult:" + startResult);
						break;
					// audioStarted is set only here, so WRITE_AUDIO data is dropped in MIC and
					// FILE modes, and also when this start failed.
					case AUDIO:
						startResult = recognizer.startListening(recognizerListener);
						if (startResult == 0) {
							// 开始接受音频
							audioStarted = true;
							understander.uiHandler.obtainMessage(EVENT_ONBEGIN).sendToTarget();
						} else {
							understander.sendError(startResult, "启动失败", PALogUtil.getThisLine());
						}
						PALogUtil.w(TAG, "audio finish sessionHelper:" + sessionId + ",startResult:" + startResult);
						break;
					// The file is read on its own thread, and onData writes straight to the
					// recognizer without the 5 KiB regrouping. onFinish stops listening, which
					// leads to the last result and so to POST_ANALYSE.
					case FILE:
						startResult = recognizer.startListening(recognizerListener);
						if (startResult == 0) {
							understander.uiHandler.obtainMessage(EVENT_ONBEGIN).sendToTarget();
							// 读文件，写音频流
							readFile = new ReadFile(filepath);
							readFile.setListener(new ReadFile.ReadFileListener() {
								@Override
								public void onError(int errCode, String errMsg) {
									understander.sendError(errCode, errMsg, PALogUtil.getThisLine());
								}

								@Override
								public void onFinish() {
									if (recognizer != null) {
										recognizer.stopListening();
									}
								}

								@Override
								public void onData(byte[] buff, int length) {
									int err = recognizer.writeAudio(buff, 0, length);
									if (err != 0) {
										// Reads readFile once into a local, because END_SESSION on
										// the engine thread may set the field to null while this
										// reader thread runs.
										ReadFile tempReadFile = readFile;
										if (tempReadFile != null) {
											tempReadFile.cancel();
										}
									}
									PALogUtil.d(TAG, "file asr write data err:"+err);
								}
							});
							new Thread(readFile).start();
						} else {
							understander.sendError(startResult, "启动失败", PALogUtil.getThisLine());
						}
						PALogUtil.w(TAG, "file finish sessionHelper:" + sessionId + ",startResult:" + startResult);
						break;
					}
					PALogUtil.d(TAG, "start finish");
				} else {
					PALogUtil.e(TAG, "start error: mIat is null");
				}
				break;
			case WRITE_AUDIO:
				PALogUtil.d(TAG, "get msg WRITE_AUDIO");
				b = msg.getData();
				byte[] data = b.getByteArray("audioData");
				int len = b.getInt("length");
				if (audioStarted) {
					// Writes under 5 KiB are regrouped into 5120-byte chunks before reaching the
					// recognizer. tempLen counts bytes received but not yet written. For example,
					// 3000 bytes arrive and are cached, so tempLen is 3000. Another 3000 arrive
					// and are joined to 6000, then split into 5120 + 880. The 5120 chunk is
					// written and tempLen drops to 880.
					if (len < 5 * 1024) {
						// 用于异步检测音频时长
						tempLen += len;
						if (tempAudioData != null && !tempAudioData.isEmpty()) {
							tempAudioData.add(data);
							data = FileUtil.concatBytes(tempAudioData);
							tempAudioData.clear();
						}
						List<byte[]> cacheData = FileUtil.splitBytes(Objects.requireNonNull(data), 5 * 1024);
						for (byte[] d : cacheData) {
							// Only full 5120-byte pieces are written; a shorter tail goes back
							// into the cache to wait for more data, END_SESSION or a write of 5
							// KiB or more.
							if (d.length < 5 * 1024) {
								if (tempAudioData != null) {
									tempAudioData.add(d);
								}
								continue;
							} else {
								if (recognizer != null) {
									recognizer.writeAudio(d, 0, 5 * 1024);
									tempLen -= 5 * 1024;
									PALogUtil.d(TAG, "wirteAudio---mIat---tempLen:" + tempLen);
								}
							}
						}
					} else {
						// Writes of 5 KiB or more go straight to the recognizer, after the
						// cached bytes that came before them.
						if (recognizer != null) {
							// The cache is flushed first so the recognizer receives the bytes in
							// the order they arrived.
							writeCachedAudio();
							recognizer.writeAudio(data, 0, len);
							PALogUtil.d(TAG, "wirteAudio---mIat---len:" + len);
						}
					}
				}
				break;
			// Bytes still cached are written before stopListening so the tail of the audio is
			// recognized. A running file reader is cancelled, and listening stays true until the
			// last result or an error.
			case END_SESSION:
				PALogUtil.w(TAG, "get msg END_SESSION");
				writeCachedAudio();

				audioStarted = false;
				if (recognizer != null) {
					recognizer.stopListening();
				}
				if (readFile != null) {
					readFile.cancel();
					readFile = null;
				}

				break;
			// Clears the cache without writing it and destroys the recognizer; the static field
			// keeps the destroyed object, which checkStart does not replace because it is not
			// null.
			case UNINIT_ASR:
				PALogUtil.w(TAG, "get msg UNINIT_ASR");
				audioStarted = false;
				if (tempAudioData != null) {
					tempAudioData.clear();
					tempLen = 0;
				}
				if (recognizer != null) {
					recognizer.destroy();
					instance = null;
					// The next instance has its own thread, so this one ends.
					getLooper().quit();
				}
				if (understander.handler != null) {
					// Drops anything still queued on the engine thread, such as a pending
					// POST_ANALYSE.
					understander.handler.removeCallbacksAndMessages(null);
				}
				break;
			// Unlike END_SESSION, the cached bytes are thrown away instead of written. cancel()
			// has already cleared listening on the caller's thread.
			case CANCEL_ASR:
				PALogUtil.w(TAG, "get msg CANCEL_ASR");
				audioStarted = false;
				if (tempAudioData != null) {
					tempAudioData.clear();
					tempLen = 0;
				}
				if (recognizer != null)
					recognizer.cancel();
				else
					PALogUtil.d(TAG, "---mIat is null");
				break;
			// The HTTP post runs synchronously here, so later engine messages wait until it
			// returns.
			case POST_ANALYSE:
				PALogUtil.w(TAG, "get msg POST_ANALYSE");

				b = msg.getData();
				// 请求分析文本的url
				String url = b.getString("url");
				// 分析文本的参数
				String sid = b.getString("sid");
				String text = b.getString("text");
				String fileName = b.getString("fileName");
				String appId = b.getString("appId");
				String sceneId2 = b.getString("sceneId");
				String userId = b.getString("userId");
				String env = b.getString("env");
				String startTime = b.getString("startTime");
				String endTime = b.getString("endTime");
				String postErrorCode = b.getString("errorCode");
				String voiceDuration = b.getString("voiceDuration");
				String saveFile = b.getString("saveFile");

				int anlyErr = 0;
				String anlyErrMsg = "";

				String nlpText = "";

				// Analysis runs only when the recognizer reported no error; otherwise no extra
				// error is sent, since onError already sent one, but listening is cleared and the
				// upload still runs.
				if ("0".equals(postErrorCode)) {
					// 请求文本分析 ，理解
					if (null != text && !text.equals("")) {
						// 将中文字符转义
						String textStr = "";
						try {
							textStr = URLEncoder.encode(text, "utf-8");
						} catch (Exception e) {
							// After an encoding failure the post still runs with an empty text. A
							// network failure then replaces the code with
							// NLP_ANALYSE_ERROR_NETWORK, and either error is reported.
							anlyErr = PASpeechSDKError.NLP_ANALYSE_ERROR_PARAM;
							anlyErrMsg = "无有效的参数";
							PALogUtil.e(TAG, "---analyse---err:" + Log.getStackTraceString(e));
						}

						String paramStr = "text=" + textStr + "&appId=" + appId + "&sceneId=" + sceneId2 + "&system=Android&env=" + env;
						try {

							PALogUtil.w(TAG, "---analyse---send,para:" + paramStr);

							nlpText = HttpHelper.post(url, paramStr);

							PALogUtil.w(TAG, "---analyse---result:" + nlpText);

						} catch (Exception e) {
							anlyErr = PASpeechSDKError.NLP_ANALYSE_ERROR_NETWORK;
							anlyErrMsg = "网络异常";
							PALogUtil.e(TAG, "---Exception:" + Log.getStackTraceString(e));
						}

					}

					// There are three outcomes: a failure code goes to onError, an empty response
					// goes to onError as 10118, and anything else goes to onResult through
					// EVENT_ONLASTRESULT.
					if (anlyErr == 0) {
						if (TextUtils.isEmpty(nlpText)) {
							understander.sendError(10118, "未识别到声音", PALogUtil.getThisLine());
						} else {
							Message message = Message.obtain();
							message.what = EVENT_ONLASTRESULT;
							Bundle bb = new Bundle();
							bb.putString("result", nlpText);
							message.setData(bb);
							understander.uiHandler.sendMessage(message);
						}
					} else {
						understander.sendError(anlyErr, anlyErrMsg, PALogUtil.getThisLine());
						PALogUtil.e(TAG, "---analyse asr anlyErr:" + anlyErr + ",anlyErrMsg:" + anlyErrMsg);
					}
				} else {
					PALogUtil.e(TAG, "---analyse asr postErrorCode:" + postErrorCode);
				}

				// Cleared on every path, including a recognizer error and an empty text.
				synchronized (understander.lock) {
					understander.listening = false;
				}

				// 上传日志和音频文件
				HashMap<String, String> params = new HashMap<>();
				params.put("field", "APP");
				params.put("type", "ASR,NLP");
				params.put("interfaceType", "ASR_WS,NLP_HTTP");
				params.put("text", text);
				params.put("nlpText", nlpText);
				params.put("fileName", fileName);
				params.put("appId", appId);
				params.put("sceneId", sceneId2);
				params.put("userId", userId);
				params.put("system", "android");
				params.put("env", env);
				params.put("startTime", startTime);
				params.put("endTime", endTime);
				params.put("errorCode", postErrorCode);
				params.put("voiceDuration", voiceDuration);

				// 上传音频
				AudioUploadTask task = new AudioUploadTask();
				task.setAudioFormat(understander.uploadFileFormat);
				task.setDirPath(understander.outputDir);
				task.setSid(sid);
				task.setLogUrl(understander.logRecordUrl);
				task.setParams(params);

				// The source is the sid-named PCM in outputDir; the output name is the .wav or
				// .aac name chosen in onResult, which matches uploadFileFormat.
				task.setSrcFilePath(understander.outputDir + sid + ".pcm");
				task.setOutFilePath(understander.outputDir + fileName);
				// saveFile stays empty unless setParams "output=" set it.
				task.setOutputPath(saveFile);

				task.setSampleRate(16000);
				task.setListener(new UploadListener() {
					@Override
					public void onOutputFile(boolean isSuc, String filepath) {
						Message msg = Message.obtain();
						Bundle bb = new Bundle();
						bb.putString("filepath", filepath);
						msg.setData(bb);
						msg.what = EVENT_ONOUTPUTFILE;
						understander.uiHandler.sendMessage(msg);
						PALogUtil.w(TAG, "---isLast---onOutputFile,success:" + isSuc + ",filepath" + filepath);
					}
				});

				new Thread(task).start();

				// 长度为0的空的文件，删除
				File pcmFile = new File(understander.outputDir + "_0.pcm");
				if (pcmFile.exists()) {
					FileUtil.deleteFile(pcmFile);
					PALogUtil.d(TAG, "---空文件，删除");
				}
				break;
			}
		}

		/**
		 * Set by onError and sent with POST_ANALYSE, so a failed session skips analysis; it goes
		 * back to "0" after each last result.
		 */
		private String errorCode = "0";
		/**
		 * Holds per-session state (sid, start and end times, collected text rec) between
		 * recognizer callbacks until the last result sends it to POST_ANALYSE.
		 */
		private final RecognizerListener recognizerListener = new RecognizerListener() {

			long startTimeMillis;
			long endTimeMillis;
			String sid;
			String rec = "";

			@Override
			public void onVolumeChanged(int volume, byte[] bytes) {
				Message msg = Message.obtain();
				msg.what = EVENT_ONVOLCHANGE;
				Bundle b = new Bundle();
				b.putInt("vol", volume);
				msg.setData(b);
				understander.uiHandler.sendMessage(msg);
			}

			@Override
			public void onBeginOfSpeech() {
				PALogUtil.w(TAG, "---RecognizerListener---onBeginOfSpeech");
				startTimeMillis = System.currentTimeMillis();

				understander.uiHandler.obtainMessage(EVENT_ONBEGIN).sendToTarget();
			}

			@Override
			public void onError(SpeechError speechError) {
				if (speechError != null) {
					errorCode = speechError.getErrorCode() + "";
					understander.sendError(speechError.getErrorCode(), speechError.getErrorDescription(), PALogUtil.getThisLine());
				}
			}

			@Override
			public void onEndOfSpeech() {

				PALogUtil.w(TAG, "---RecognizerListener---onEndOfSpeech---type:" + beginType);
				endTimeMillis = System.currentTimeMillis();

				understander.uiHandler.obtainMessage(EVENT_ONEND).sendToTarget();
			}

			// Forwards every result as a partial result and, when isLast is set, hands the
			// collected text to the engine thread for analysis and upload.
			@Override
			public void onResult(RecognizerResult recognizerResult, boolean isLast) {

				String result = "";
				if (recognizerResult != null) {
					result = recognizerResult.getResultString();
				}

				PALogUtil.w(TAG, "---RecognizerListener---onResult---result:" + result + ",isLast:" + isLast);

				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject resultObj = new JSONObject(result);
						String text = "";
						// Keys are taken in the order keys() returns them. The text is added to
						// rec only if "result" is read before "pgs" in the same object; for
						// {"result":"你好","pgs":1} rec grows by "你好".
						Iterator it = resultObj.keys();
						while (it.hasNext()) {
							String key = it.next() + "";
							// 获取返回文本
							switch (key) {
							case "result":
								text = resultObj.optString("result");
								if (understander.removePunctuation) {

									if (!TextUtils.isEmpty(text)) {
										// Removes ASCII commas and question marks plus full-width
										// commas, full stops and question marks, and writes the
										// JSON again so the partial-result listener also gets the
										// stripped text: "你好，世界。" becomes "你好世界".
										text = text.replaceAll(",", "").replaceAll("[?]", "").replaceAll("，", "").replaceAll("。", "").replaceAll("？", "");
										resultObj.put("result", text);
										result = resultObj.toString();
									}
								}
								break;
							case "pgs":
								// pgs 为 1 时累加识别文本
								int pgs = resultObj.optInt("pgs");
								// Only pgs equal to 1 adds text; any other value leaves rec
								// unchanged.
								if (pgs == 1) {
									this.rec += text;
								}
								break;
							}

						}
					} catch (Exception e) {
						// A parse failure is only logged; the raw result string is still forwarded
						// below.
						PALogUtil.e(TAG, Log.getStackTraceString(e));
					}
				}

				// 返回中间结果
				Message msg = Message.obtain();
				msg.what = EVENT_ONRESULT;
				Bundle bb = new Bundle();
				bb.putString("result", result);
				bb.putBoolean("isLast", isLast);
				msg.setData(bb);
				understander.uiHandler.sendMessage(msg);

				// 最后一块结果时，提交文本分析和上传
				if (isLast) {
					// 合并rec为该音频的识别结果
					synchronized (understander.lock) {

						String audioName;
						// The extension must match the output file the upload task writes; any
						// format other than "wav", including the empty default, uses .aac.
						if ("wav".equals(understander.uploadFileFormat)) {
							audioName = sid + ".wav";
						} else {
							audioName = sid + ".aac";
						}

						String startTime = FileUtil.formatTime(startTimeMillis);
						// onSessionID sets this to 0, so a session with no onEndOfSpeech takes its
						// end time here.
						if (endTimeMillis == 0) {
							endTimeMillis = System.currentTimeMillis();
						}
						String endTime = FileUtil.formatTime(endTimeMillis);
						// Rounded up to whole seconds: 2300 ms becomes 3.
						int voiceDuration = (int) Math.ceil((endTimeMillis - startTimeMillis) / 1000.0);

						Message msgAsr = Message.obtain();
						Bundle bb2 = new Bundle();
						bb2.putString("url", understander.analysisUrl);
						bb2.putString("sid", sid);
						bb2.putString("text", rec);
						bb2.putString("fileName", audioName);
						bb2.putString("appId", understander.appId);
						bb2.putString("sceneId", understander.sceneId);
						bb2.putString("userId", understander.userId);
						bb2.putString("env", understander.env);
						bb2.putString("startTime", startTime);
						bb2.putString("endTime", endTime);
						bb2.putString("errorCode", errorCode);
						bb2.putString("voiceDuration", voiceDuration + "");
						bb2.putString("saveFile", understander.saveFile);

						msgAsr.what = POST_ANALYSE;
						msgAsr.setData(bb2);
						// Queued instead of run here, so the HTTP post and the upload start happen
						// on the engine thread.
						understander.handler.sendMessage(msgAsr);

						// 提交分析后，清空rec，用于下次使用
						rec = "";
						// Both are reset so the next session starts with no text and no error.
						errorCode = "0";
					}
				}
			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
				PALogUtil.w(TAG, "---RecognizerListener---onEvent");
			}

			@Override
			public void onSessionID(String sid) {
				PALogUtil.w(TAG, "---RecognizerListener---onSessionID:" + sid);
				this.sid = sid;
				// The session's times start here, as in PARecognizer; onBeginOfSpeech moves the start.
				startTimeMillis = System.currentTimeMillis();
				endTimeMillis = 0;
				Message msg = Message.obtain();
				msg.what = EVENT_ONSESSIONID;
				Bundle b = new Bundle();
				b.putString("sid", sid);
				msg.setData(b);
				understander.uiHandler.sendMessage(msg);
			}

			@Override
			public void onWakeUp(String wakeUpResult, int wakeUpCode) {
				PALogUtil.w(TAG, "---RecognizerListener---onWakeUp");

			}

			@Override
			public void onEosEnd() {
				PALogUtil.w(TAG, "---RecognizerListener---onEosEnd");
			}

			@Override
			public void onSpicedResult(RecognizerResult recognizerResult, boolean isLast) {

			}
		};

	}

	/**
	 * Returns 0 when a start may proceed. An empty appId gives 41001; without permission the
	 * result is 40002; with permission, a start within 1200 ms of the last one gives 40010 and an
	 * active session gives 40011. Only 41001 and 40002 are also sent to the listener, and only
	 * when one is set. A start 800 ms after the previous one returns 40010.
	 */
	private int checkStart(boolean permission) {

		if (recognizer == null) {
			recognizer = SpeechRecognizer.createRecognizer(context, null);
		}

		int result;
		if (TextUtils.isEmpty(appId)) {
			result = 41001;
			if (listener != null)
				sendError(result, "初始化错误，后台配置为空", PALogUtil.getThisLine());
			PALogUtil.e(TAG, "---checkStart---error end:config empty ");
			return result;

		} else if (permission) {
			if (System.currentTimeMillis() - lastStartTime < 200 * 6) {
				// 间隔等待时间：1.2 S
				result = 40010;
			} else if (listening) {
				result = 40011;
			} else {
				result = 0;
			}
		} else {
			result = 40002;
			if (listener != null)
				sendError(result, "未开通语音理解功能", PALogUtil.getThisLine());
		}

		PALogUtil.w(TAG, "---checkStart---end:" + result);
		return result;
	}

	/**
	 * Microphone mode. A result of 0 means the session was queued, not that the recognizer
	 * started; a start failure arrives later through onError. If setParameter rejects the
	 * parameters, -1 is returned and listening is not set.
	 */
	@Override
	public int startListening(PAUnderstanderListener listener) {
		PALogUtil.w(TAG, "---startListening---begin");
		int result;
		this.listener = listener;

		String params = buildParams();

		// Every token value up to the next comma is masked before logging.
		PALogUtil.w(TAG, "---startListening---initParam:" + params.replaceAll("token=[^,]*", "token=***"));

		result = checkStart(nlpEnabled);
		if (result == 0) {
			if (handler != null && recognizer.setParameter("param", params)) {
				// audio_source comes from setParams "AUDIO_SOURCE" and its result is not checked,
				// while the pushed-audio and file modes require -2 to be accepted.
				recognizer.setParameter("audio_source", audioSource);

				Message msg = Message.obtain();
				msg.what = NEW_SESSION;
				Bundle b = new Bundle();
				b.putString("sceneid", sceneId);
				b.putInt("beginType", MIC);
				b.putString("filepath", "");
				msg.setData(b);
				handler.sendMessage(msg);
				// Recorded only after the session is queued, so a refused start does not push back
				// the 1.2 s gap.
				synchronized (lock) {
					lastStartTime = System.currentTimeMillis();
					listening = true;
				}
			} else {
				result = -1;
			}
		}
		PALogUtil.w(TAG, "---startListening---end:" + result);
		return result;
	}

	/**
	 * Only queues END_SESSION; the final result and listening=false come later from the
	 * recognizer.
	 */
	@Override
	public void stopListening() {
		PALogUtil.w(TAG, "---stopListening---");
		if (handler != null && recognizer != null) {
			handler.obtainMessage(END_SESSION).sendToTarget();
		}
	}

	@Override
	public boolean isListening() {

		PALogUtil.w(TAG, "---isListening---" + listening);

		return listening;
	}

	/**
	 * File mode. Works like startListening but clears the bos and eos values and sets audio_source
	 * to -2, so the file decides when the session ends, through ReadFile's onFinish.
	 */
	@Override
	public int fileRecognizer(String filePath, PAUnderstanderListener listener) {
		PALogUtil.w(TAG, "---fileRecognizer---begin filepath=" + filePath);
		int result;
		this.listener = listener;

		String params = buildParams();

		PALogUtil.w(TAG, "---fileRecognizer---initParam:" + params.replaceAll("token=[^,]*", "token=***"));

		result = checkStart(nlpEnabled);
		if (result == 0) {
			StringBuilder sb = new StringBuilder(params);
			// 去除软后点和硬后点
			int startIndex = params.indexOf("eos=");
			if (startIndex != -1) {
				int endIndex = params.indexOf(",", startIndex);
				params = sb.replace(startIndex, endIndex + 1, "eos=,").toString();
			}
			startIndex = params.indexOf("bos=");
			if (startIndex != -1) {
				int endIndex = params.indexOf(",", startIndex);
				params = sb.replace(startIndex, endIndex + 1, "bos=,").toString();
			}
			if (handler != null && recognizer.setParameter("param", params)
					&& recognizer.setParameter("audio_source", Integer.toString(-2))) {
				Message msg = Message.obtain();
				msg.what = NEW_SESSION;
				Bundle b = new Bundle();
				b.putString("sceneid", sceneId);
				b.putInt("beginType", FILE);
				b.putString("filepath", filePath);
				msg.setData(b);
				handler.sendMessage(msg);
				synchronized (lock) {
					lastStartTime = System.currentTimeMillis();
					listening = true;
				}
			} else {
				result = -1;
			}
		}
		PALogUtil.w(TAG, "---fileRecognizer---end:" + result);
		return result;
	}

	/**
	 * Returns -1 unless a session is marked listening. Only the slice from offset is copied, so
	 * the caller may reuse its buffer. The copy is queued behind NEW_SESSION, but it is used only
	 * in AUDIO mode.
	 */
	@Override
	public int writeAudio(byte[] audio, int offset, int length) {
		int err = 0;
		if (handler != null && listening) {
			Message msg = Message.obtain();
			msg.what = WRITE_AUDIO;
			Bundle b = new Bundle();
			b.putByteArray("audioData", Arrays.copyOfRange(audio, offset, offset + length));
			b.putInt("length", length);
			// offset is stored, but WRITE_AUDIO reads only audioData and length.
			b.putInt("offset", offset);
			msg.setData(b);
			handler.sendMessage(msg);
		} else {
			err = -1;
		}
		return err;
	}

	/**
	 * Pushed-audio mode. After a 0 result the caller feeds data with writeAudio and ends with
	 * stopWriteAudio. NEW_SESSION posts EVENT_ONBEGIN as soon as the recognizer starts.
	 */
	@Override
	public int prepareWriteAudio(PAUnderstanderListener listener) {
		PALogUtil.w(TAG, "---prepareWriteAudio---begin");
		int result;
		this.listener = listener;

		String params = buildParams();

		PALogUtil.w(TAG, "---prepareWriteAudio---initParam:" + params.replaceAll("token=[^,]*", "token=***"));

		result = checkStart(nlpEnabled);
		if (result == 0) {
			if (handler != null && recognizer.setParameter("param", params) && recognizer.setParameter("audio_source",Integer.toString(-2))) {
				Message msg = Message.obtain();
				msg.what = NEW_SESSION;
				Bundle b = new Bundle();
				b.putString("sceneid", sceneId);
				b.putInt("beginType", AUDIO);
				b.putString("filepath", "");
				msg.setData(b);
				handler.sendMessage(msg);
				synchronized (lock) {
					lastStartTime = System.currentTimeMillis();
					listening = true;
				}
			} else {
				result = -1;
			}
		}
		PALogUtil.w(TAG, "---prepareWriteAudio---end:" + result);
		return result;
	}

	@Override
	public void stopWriteAudio() {
		PALogUtil.w(TAG, "---stopWriteAudio---");
		if (handler != null && recognizer != null) {
			handler.obtainMessage(END_SESSION).sendToTarget();
		}
	}

	@Override
	public void cancel() {
		PALogUtil.w(TAG, "---cancel---");
		if (handler != null && recognizer != null) {
			handler.obtainMessage(CANCEL_ASR).sendToTarget();
		}
		synchronized (lock) {
			listening = false;
		}
	}

	@Override
	public void destroy() {
		PALogUtil.w(TAG, "---destroy---");
		if (handler != null) {
			handler.obtainMessage(UNINIT_ASR).sendToTarget();
		}
		uiHandler.removeCallbacksAndMessages(null);
		synchronized (lock) {
			listening = false;
		}
	}

	/**
	 * Keys mostly end in "=", as in the engine string; unknown keys return false. Values are read
	 * at the next start, because buildParams reads them then.
	 */
	@Override
	public boolean setParams(String key, String value) {
		PALogUtil.w(TAG, "---setParams---key:" + key + "--value:" + value);

		switch (key) {
		// Seconds become ms: "1.5" becomes "1500". An empty value or "0" is stored as given, and a
		// value that is not a number becomes "0".
		case "eos=":
			if (!TextUtils.isEmpty(value) && !value.equals("0")) {
				int time = 0;
				try {
					time = (int) (Double.valueOf(value) * 1000);// s 转换成 ms
				} catch (Exception e) {
					PALogUtil.e(TAG, Log.getStackTraceString(e));
				}
				eosTimeout = time + "";
			} else {
				eosTimeout = value;
			}
			break;
		case "vad_res=":
			vadRes = value;
			break;
		case "bos=":
			if (!TextUtils.isEmpty(value) && !value.equals("0")) {
				int time = 0;
				try {
					time = (int) (Double.valueOf(value) * 1000);// s 转换成 ms
				} catch (Exception e) {
					PALogUtil.e(TAG, Log.getStackTraceString(e));
				}
				bosTimeout = time + "";
			} else {
				bosTimeout = value;
			}
			break;
		case "sceneid=":
			value = TextUtils.isEmpty(value) ? "default" : value;
			synchronized (lock) {
				sceneId = value;
			}
			break;
		case "uid=":
			userId = value;
			break;
		case "REMOVE_PUNCTUATION":
			synchronized (lock) {
				removePunctuation = "true".equalsIgnoreCase(value);
			}
			break;
		case "UPLOAD_FILE_FORMAT":
			if (!TextUtils.isEmpty(value)) {
				synchronized (lock) {
					uploadFileFormat = value.toLowerCase();
				}
			}
			break;
		case "handle_time=":
			handleTime = value;
			break;
		case "output=":
			saveFile = value;
			break;
		// Only "false" picks raw; any other value, even an empty one, picks speex-wb. Once set,
		// buildParams no longer checks memory.
		case "aue=":
			if (!TextUtils.isEmpty(value) && "false".equalsIgnoreCase(value)) {
				audioFormat = "raw";
			} else {
				audioFormat = "speex-wb";
			}
			break;
		case "time_out=":
			// 单位:S
			timeOut = value;
			break;
		// The value is in MiB: "50" becomes 52428800 bytes. Input that is not a number restores
		// the 100 MiB default.
		case "AVAIL_MEMORY":
			try {
				long size = Long.valueOf(value);
				availMemory = size * 1024 * 1024;
			} catch (Exception e) {
				availMemory = 100 * 1024 * 1024;
			}
			break;
		case "proxy":
			overrideUrl = value;
			break;
		case "AUDIO_SOURCE":
			this.audioSource = value;
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public int analyseText(String text, PAUnderstanderResultListener listener) {
		int result = 0;
		this.resultListener = listener;
		PALogUtil.w(TAG, "---analyseText---text:" + text + ",listener:" + this.resultListener);
		buildParams();// fills nlpEnabled, analysisUrl, appId and env from the config

		if (nlpEnabled) {
			if (analysisUrl != null && !analysisUrl.equals("")) {
				// Runs on its own thread. The result is posted to uiHandler, which delivers it
				// to the result listener: onResult, or onError with the code.
				TextRunnable task = new TextRunnable(text, appId, sceneId, env, analysisUrl, new TextRunnable.ResultListener() {
					@Override
					public void onResult(final int err, final String result) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (listener == null) {
									return;
								}
								if (err == 0) {
									listener.onResult(result);
								} else {
									listener.onError(err, result);
								}
							}
						});
					}
				});
				new Thread(task).start();

			} else {
				result = 41001;
				String msg = "初始化错误，后台配置为空";
				if (this.resultListener != null)
					this.resultListener.onError(result, msg);
				PALogUtil.e(TAG, "---analyseText---result:" + result + ",msg:" + msg);
			}
		} else {
			result = 40002;
			String msg = "未开通语音理解功能";
			if (this.resultListener != null)
				this.resultListener.onError(result, msg);
			PALogUtil.e(TAG, "---analyseText---result:" + result + ",msg:" + msg);
		}

		return result;
	}

	public void setOnMidResultListener(PAUnderstanderMidResultListener listener) {
		midResultListener = listener;
	}

	public void setSessionListener(SessionListener sessionListener) {
		PALogUtil.w(TAG, "---setSessionListener---");
		this.sessionListener = sessionListener;
	}

	/**
	 * "sessionlistener" and "midlistener" cast the listener to the matching type, so a listener of
	 * another type throws ClassCastException; other keys are ignored.
	 */
	public void setExListener(String key, ExBaseListener listener) {
		switch (key) {
		case "sessionlistener":
			sessionListener = (SessionListener) listener;
			break;
		case "midlistener":
			midResultListener = (PAUnderstanderMidResultListener) listener;
		}
	}
}
