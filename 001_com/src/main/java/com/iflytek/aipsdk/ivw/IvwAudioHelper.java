/*
 * Runs a native wake-word engine through the local_ivw calls and feeds it audio, either pushed by
 * the caller or captured by an AudioRecorder. initIvw must run first: it stores the parameter
 * string and listener, tears down any live instance, then loadWakeRes and loadIvwRes initialize
 * the engine, add the resource bytes and content lines, create an instance whose handle goes into
 * sid, and start it with a WakeUpCallback. sid is the shared state that gates the rest: startAudio
 * and startRecord report error -1 while it is empty, and destroy clears it only after a full
 * native teardown. Each init step reports its result code to the IvwAudioInitListener.
 */
package com.iflytek.aipsdk.ivw;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.aipsdk.audio.AudioRecordCallback;
import com.iflytek.aipsdk.audio.AudioRecorder;
import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.local_ivw.local_ivw;
import com.iflytek.util.Logs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 唤醒录音工具
 * 
 */
public class IvwAudioHelper {
	final String TAG = IvwAudioHelper.class.getSimpleName();
	
	/**
	 * Filled from newParams in loadWakeRes, then read by loadIvwRes for the resource paths, the
	 * "res" source switch and the optional wivw_param and wivw_param_value overrides.
	 */
	HashParam mrHashParam = new HashParam();
	Context context;
	/**
	 * Resource bytes read by loadIvwRes, null when the path is missing or the read fails; mlp and
	 * filler are required, while keyword and gram are added only when present.
	 */
	private byte[] mlp_resource = null;
	private byte[] filler_resource = null;
	private byte[] keyword_resource = null;
	private byte[] gram_resource = null;
	/**
	 * Lines of the content resource, appended by getAssetStringData or getFileStringData and
	 * consumed then cleared by loadIvwRes.
	 */
	private List<String> listContent = new ArrayList<String>();
	private IvwAudioInitListener ivwAudioInitListener;
	AudioHandler audioHandler = new AudioHandler(this);
	long ivwCurrentTime;
	/**
	 * Engine instance handle from wIVWCreantinst; empty or null means no live instance, which
	 * makes the start methods fail and destroy skip the native teardown.
	 */
	String sid;
	private String newParams;
	int filter_audio = 0;
	/**
	 * Current recorder, or null when not recording; start and stopRecord replace or clear it.
	 */
	private AudioRecorder recorder;

	public IvwAudioHelper(Context context){
		this.context=context;
	}

	/**
	 * The engine is initialized before any resource is added; a nonzero wIvwInit result goes to
	 * the listener and nothing else is loaded.
	 */
	private void loadWakeRes(){
		mrHashParam.putMultiParam(newParams);
		int ret = local_ivw.wIvwInit("");
		if (ret != 0) {// 唤醒初始化
			ivwAudioInitListener.onIvwAudioInit("wIvwInit false", ret);
			return;
		}
		loadIvwRes();
	}

	/**
	 * Adds resources with fixed ids in order (MLP 1000, FILLER 2000, KEYWORD 3000, GRAM 4000, then
	 * content from 6000), creates and configures the instance and starts it; the first failing
	 * step reports its code to the listener and returns, so later steps never run.
	 */
	private void loadIvwRes() {
		String mlp_file_path = mrHashParam.getString("mlp_resource");
		String filler_file_path = mrHashParam.getString("filler_resource");
		String keyword_file_path = mrHashParam.getString("keyword_resource");
		String gram_file_path = mrHashParam.getString("gram_resource");
		String content_file_path = mrHashParam.getString("content_resource");
		// Both required paths must be set, else the else branch reports -2 without reading
		// anything.
		if (mlp_file_path != null && filler_file_path != null) {
			// A "res" value of 0, which is also the default when the key is absent, reads the
			// paths as assets. Any other value reads them as filesystem paths.
			// Lines left by an init that returned early are dropped before the content is read.
			listContent.clear();
			if (mrHashParam.getInt("res", 0) == 0) {
				mlp_resource = getAssetByteData(mlp_file_path);
				filler_resource = getAssetByteData(filler_file_path);
				keyword_resource = getAssetByteData(keyword_file_path);
				gram_resource = getAssetByteData(gram_file_path);
				getAssetStringData(content_file_path);
			} else {
				mlp_resource = getFileByteData(mlp_file_path);
				filler_resource = getFileByteData(filler_file_path);
				keyword_resource = getFileByteData(keyword_file_path);
				gram_resource = getFileByteData(gram_file_path);
				getFileStringData(content_file_path);
			}

			// A path can be set yet yield null, such as a missing asset or file, so this second
			// check still reports -2.
			if (mlp_resource == null || filler_resource == null) {
				if (ivwAudioInitListener != null) {
					ivwAudioInitListener.onIvwAudioInit("Waking resource is empty", -2);
				}
				Logs.e("AIPSDK",
						"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
								+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + new Exception("唤醒资源为空"));
				return;
			}
			int ret = local_ivw.wIvwResourceadd(1000, "IVW_MLP", this.mlp_resource, 1, this.mlp_resource.length);// 加载唤醒资源
			if (ret != 0) {// 加载唤醒资源
				Logs.e("AIPSDK",
						"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
								+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
								+ ("the IVW_MLP is " + ret));
				if (ivwAudioInitListener != null) {
					ivwAudioInitListener.onIvwAudioInit("IVW_MLP唤醒资源加载异常", ret);
				}
				Logs.e("AIPSDK",
						"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
								+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
								+ (new Exception("IVW_MLP唤醒资源加载异常")));
				return;
			}

			ret = local_ivw.wIvwResourceadd(2000, "IVW_FILLER", this.filler_resource, 1, this.filler_resource.length);
			if (ret != 0) {
				Logs.e("AIPSDK",
						"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
								+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
								+ ("the IVW_FILLER is " + ret));
				if (ivwAudioInitListener != null) {
					ivwAudioInitListener.onIvwAudioInit("IVW_FILLER唤醒资源加载异常", ret);
				}
				Logs.e("AIPSDK",
						"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
								+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
								+ (new Exception("IVW_FILLER唤醒资源加载异常")));
				return;
			}

			// Keyword and gram resources are optional; a null array skips the native call rather
			// than failing the init.
			if (keyword_resource != null) {
				ret = local_ivw.wIvwResourceadd(3000, "IVW_KEYWORD", this.keyword_resource, 1, this.keyword_resource.length);
				if (ret != 0) {
					Logs.e("AIPSDK",
							"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
									+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
									+ ("the IVW_KEYWORD is " + ret));
					if (ivwAudioInitListener != null) {
						ivwAudioInitListener.onIvwAudioInit("IVW_KEYWORD唤醒资源加载异常", ret);
					}
					Logs.e("AIPSDK",
							"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
									+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
									+ (new Exception("IVW_KEYWORD唤醒资源加载异常")));
					return;
				}
			}
			if (gram_resource != null) {
				ret = local_ivw.wIvwResourceadd(4000, "IVW_GRAM", gram_resource, 1, this.gram_resource.length);
				if (ret != 0) {
					Logs.e("AIPSDK",
							"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
									+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
									+ ("the IVW_GRAM is " + ret));
					if (ivwAudioInitListener != null) {
						ivwAudioInitListener.onIvwAudioInit("IVW_GRAM唤醒资源加载异常", ret);
					}
					Logs.e("AIPSDK",
							"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
									+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
									+ (new Exception("IVW_GRAM唤醒资源加载异常")));
					return;
				}
			}

			// 每条内容资源依次使用从 6000 开始的资源编号
			int cid = 6000;
			// Blank lines are skipped, and cid moves on only after a successful add; for lines
			// "a", "", "b" the ids are 6000 and 6001, while a failed "a" would leave "b" at 6000.
			for (String content : listContent) {
				if (content != null && !content.equals("")) {
					Logs.i("AIPSDK",
							"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
									+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
									+ ("ivw content is:" + content));
					ret = local_ivw.wIvwResourceadd(cid, "IVW_CONTENT", content.getBytes(), 1, content.getBytes().length);
					if (0 != ret) {
						Logs.e("AIPSDK",
								"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
										+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
										+ "add ivw content resource error, errCode:" + ret + ",content:" + content);
						continue;
					}
					cid++;
				}
			}
			// Emptied so the lines do not carry over into the next initIvw.
			listContent.clear();

			sid = local_ivw.wIVWCreantinst("xxxxvxnn");
			Logs.v("AIPSDK",
					"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
							+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] " + ("sid : " + sid));
			// Either key may be absent or empty; the defaults set the parameter "wivw_param_sid"
			// to the new sid.
			String param = mrHashParam.getString("wivw_param");
			if (TextUtils.isEmpty(param)) {
				param = "wivw_param_sid";
			}
			String param_value = mrHashParam.getString("wivw_param_value");
			if (TextUtils.isEmpty(param_value)) {
				param_value = sid;
			}
			// The result is only logged; a nonzero value does not stop the start below.
			int ret_set = local_ivw.wIvwSetparams(sid, param, param_value);
			Logs.v("AIPSDK",
					"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
							+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
							+ ("ret_set : " + ret_set));
			// The callback holds this helper and is handed to wIvwStart with the function name
			// "func_wake_up"; this is the only path that reports 0 "init success".
			WakeUpCallback ivwObj = new WakeUpCallback(this);
			int ret_start = local_ivw.wIvwStart(sid, "func_wake_up", ivwObj);
			Logs.v("AIPSDK",
					"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
							+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
							+ ("wIvwStart ret : " + ret_start));
			if (ret_start != 0) {
				if (ivwAudioInitListener != null) {
					ivwAudioInitListener.onIvwAudioInit("wIvwStart唤醒资源加载异常", ret_start);
				}
				Logs.e("AIPSDK",
						"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
								+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
								+ (new Exception("wIvwStart唤醒资源加载异常")));
				return;
			}
			if (ivwAudioInitListener != null) {
				ivwAudioInitListener.onIvwAudioInit("init success", 0);
			}
		} else {
			if (ivwAudioInitListener != null) {
				ivwAudioInitListener.onIvwAudioInit("Waking resource is empty", -2);
			}
			Logs.e("AIPSDK",
					"[" + Thread.currentThread().getName() + "][" + TAG + "][loadIvwRes] " + "[Line "
							+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "
							+ (new Exception("唤醒资源为空")));
		}
	}

	private void start() {
		// Each call first stops any previous recorder, and a start failure goes to the listener.
		stopRecord();
		recorder = new AudioRecorder(16000, 16, 1, 40);
		try {
			recorder.startRecording(pcmRecordListener);
		} catch (SpeechError e) {
			Logs.e("AIPSDK",
					"[" + Thread.currentThread().getName() + "][" + TAG + "][start] " + "[Line "
							+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+e.getMessage());
			mListener.onError(e.getErrorCode());
			return;
		}
	}
	
	/**
	 * Created once with the helper, so every recording started by start uses this same adapter.
	 */
	AudioRecordCallback pcmRecordListener = new IvwAudioCallbackAdapter(this);

	/**
	 * Sends the whole array to the instance in sid; this method does not check sid and ignores the
	 * return code, so callers such as startAudio check sid first.
	 */
	final void wakeUp(byte[] audio) {
		local_ivw.wIvwAudiowrite(sid, audio, audio.length);
	}
	
	/**
	 * @return asset文件转为Byte
	 */
	private byte[] getAssetByteData(String fileName) {
		// try-with-resources closes the asset stream; the data is copied in 8 KB chunks until read
		// returns -1, and any exception, such as a missing asset, is logged and gives null.
		try (InputStream inputStream = this.context.getAssets().open(fileName)) {
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 8];
			int len = 0;
			while (-1 != (len = inputStream.read(buffer))) {
				outSteam.write(buffer, 0, len);
			}
			byte[] bs = outSteam.toByteArray();
			outSteam.close();
			return bs;
		} catch (Exception e) {
			Logs.e("AIPSDK",
					"[" + Thread.currentThread().getName() + "][" + TAG + "][getAssetByteData] " + "[Line "
							+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+("e=" + e));
			return null;
		}
	}

	/**
	 * @return file文件转为Byte
	 */
	private byte[] getFileByteData(String fileName) {
		// A null path or missing file gives null, which loadIvwRes treats the same as a failed
		// read.
		if (fileName == null) {
			return null;
		}
		File file = new File(fileName);
		DataInputStream in = null;
		FileInputStream fis = null;
		if (file.exists()) {
			// The buffer is sized to the file's length. A read that throws gives null instead, so
			// loadIvwRes treats the resource as absent.
			byte[] data = new byte[(int) file.length()];
			try {
				fis = new FileInputStream(file);
				in = new DataInputStream(fis);
				in.read(data, 0, data.length);
			} catch (IOException e2) {
				Logs.e("AIPSDK",
						"[" + Thread.currentThread().getName() + "][" + TAG + "][getFileByteData] " + "[Line "
								+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+("e=" + e2));
				return null;
			} finally {
				// Both streams are closed whether or not the read threw; a close failure is only
				// logged and the data is still returned.
				try {
					if (fis != null) {
						fis.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e3) {
					Logs.e("AIPSDK",
							"[" + Thread.currentThread().getName() + "][" + TAG + "][getFileByteData] " + "[Line "
									+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+("e=" + e3));
				}
			}
			return data;
		}
		return null;
	}

	/**
	 * file文件按行读入内容列表
	 */
	private void getFileStringData(String fileName) {
		if (fileName == null) {
			return;
		}
		File file = new File(fileName);
		FileInputStream fis = null;
		if (file.exists()) {
			try {
				fis = new FileInputStream(file);
				InputStreamReader inputStreamReader = new InputStreamReader(fis);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String line;
				while ((line = reader.readLine()) != null) {
					listContent.add(line);
				}
			} catch (IOException e2) {
				Logs.e("AIPSDK",
						"[" + Thread.currentThread().getName() + "][" + TAG + "][getFileStringData] " + "[Line "
								+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+("e=" + e2));
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e3) {
					Logs.e("AIPSDK",
							"[" + Thread.currentThread().getName() + "][" + TAG + "][getFileStringData] " + "[Line "
									+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+("e=" + e3));
				}
			}
		}
	}

	/**
	 * Asset counterpart of getFileStringData; any exception, including a missing asset, is logged
	 * and leaves listContent as it was filled up to that point.
	 */
	private void getAssetStringData(String fileName) {
		try (InputStream inputStream = this.context.getAssets().open(fileName)) {
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line;
			while ((line = reader.readLine()) != null) {
				listContent.add(line);
			}
		} catch (Exception e) {
			Logs.e("AIPSDK",
					"[" + Thread.currentThread().getName() + "][" + TAG + "][getAssetByteData] " + "[Line "
							+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+("e=" + e));
		}
	}
	
	private boolean isChineseWithStr(String word) {
		if (null == word) {
			return false;
		}
		boolean flag = true;
		char[] chars = word.toCharArray();
		int length = chars.length;

		for (int i = 0; i < length; ++i) {
			char ch = chars[i];
			if ((ch <= '\u4e00' || ch >= '\u9fff') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
				flag = false;
				break;
			}
		}

		return flag;
	}
	
	/**
	 * @param newParams 唤醒需要参数
	 * @param ivwAudioInitListener 唤醒初始化监听器
	 */
	public void initIvw(String newParams, IvwAudioInitListener ivwAudioInitListener) {
		this.newParams = newParams;
		this.ivwAudioInitListener = ivwAudioInitListener;
		Logs.e("AIPSDK",
				"[" + Thread.currentThread().getName() + "][" + TAG + "][initIvw] " + "[Line "
						+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+("sid:" + sid));
		if(!TextUtils.isEmpty(sid)) {
			destroy();
		}
		loadWakeRes();
	}

	IvwAudioListener mListener;
	/**
	 * 传音频唤醒
	 * @param data 传入的音频数据
	 * @param mListener 唤醒监听器
	 */
	public void startAudio(byte[] data, IvwAudioListener mListener) {
		// The listener is stored even when the call fails, so later recorder errors reach it as
		// well.
		this.mListener = mListener;
		Logs.e("AIPSDK",
				"[" + Thread.currentThread().getName() + "][" + TAG + "][startAudio] " + "[Line "
						+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+("sid:" + sid));
		if(TextUtils.isEmpty(sid)) {
			mListener.onError(-1);
			return;
		}

		// Data pushed here goes straight to the engine on the caller's thread; wake results come
		// back through the WakeUpCallback created at init.
		wakeUp(data);
	}
	
	/**
	 * 开始录音唤醒
	 * @param mListener	唤醒监听器
	 */
	public void startRecord(IvwAudioListener mListener) {
		this.mListener = mListener;
		Logs.e("AIPSDK",
				"[" + Thread.currentThread().getName() + "][" + TAG + "][startRecord] " + "[Line "
						+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] "+("sid:" + sid));
		if(TextUtils.isEmpty(sid)) {
			mListener.onError(-1);
			return;
		}

		start();
	}
	
	/**
	 * 结束录音
	 */
	public void stopRecord() {
		// The recorder is set to null after stopping so a repeat call, or the stop inside start or
		// destroy, does nothing.
		if(null != recorder)
		{
			Logs.v("AIPSDK",
					"[" + Thread.currentThread().getName() + "][" + TAG + "][stopRecord] " + "[Line "
							+ Thread.currentThread().getStackTrace()[2].getLineNumber() + "] ");
			recorder.stopRecording(true);
			recorder = null;
		}
	}

	/**
	 * 注销唤醒
	 */
	public void destroy() {
		// Tears down in reverse of init: instance, then all resources via id -1 and "IVW", then
		// the engine; a nonzero result is reported and returns at once, leaving sid set and
		// skipping stopRecord.
		if(!TextUtils.isEmpty(sid))
		{
			int ret = local_ivw.wIvwDestoryinst(sid);
			if (ret != 0) {
				this.ivwAudioInitListener.onIvwAudioInit("wIvwDestoryinst false", ret);
				return;
			}
			ret = local_ivw.wIvwResourcedel(-1, "IVW");
			if (ret != 0) {
				this.ivwAudioInitListener.onIvwAudioInit("wIvwResourcedel false",ret);
				return;
			}
			
			ret = local_ivw.wIvwUninit();
			if (ret != 0) {
				this.ivwAudioInitListener.onIvwAudioInit("wIvwUninit false",ret);
				return;
			}
			// Clearing sid marks the engine as gone, so the start methods refuse audio and initIvw
			// skips teardown.
			sid = "";
			this.ivwAudioInitListener.onIvwAudioInit("uninit success", 0);
		}
		stopRecord();
	}
	
	/**
	 * 保存音频
	 */
	public void write(byte[] data, String path) {
		try {
			File a_file = new File(path);
			FileOutputStream hPCMFile = null;
			try {
				hPCMFile = new FileOutputStream(a_file);
				hPCMFile.write(data);
				hPCMFile.flush();
			} finally {
				if (hPCMFile != null) {
					hPCMFile.close();
				}
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
