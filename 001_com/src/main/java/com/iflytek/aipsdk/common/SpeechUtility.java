/*
 * Holds the process-wide SpeechUtility instance and the mt_scylla object it initializes.
 * createUtility builds both on the first call, runs SCYMTInitializeEx, and clears them again if
 * that returns nonzero. getUtility and get_mt_scylla hand out the shared fields, and destroy
 * clears them. All four paths lock on SpeechUtility.class, so creation and teardown of the static
 * state do not interleave.
 */
package com.iflytek.aipsdk.common;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.ResourceUtil;
import com.iflytek.aipsdk.util.UuidUtil;
import com.iflytek.mt_scylla.mt_scylla;
import com.iflytek.util.Logs;

/**
 * 语音配置工具类，提供语音工具类实例等
 * {@link SpeechUtility#createUtility(Context, String)} 创建成功后未销毁之前，SDK
 * 内所有API可通过 {@link SpeechUtility#getUtility()} 来使用
 */
public class SpeechUtility extends SpeechServiceBase{

	private static final String TAG = "SpeechUtility";
	
	/**
	 * Non-null only between a successful createUtility and destroy.
	 */
	private static SpeechUtility mUtility = null;
	private static mt_scylla mtscylla ;
	public static final String TAG_RESOURCE_CONTENT = "tag_rescontent";
    public static final String TAG_RESOURCE_RET = "ret";
    public static final String TAG_RESOURCE_RESULT = "result";
    private static final String LOCAL_RESOURCE_URI =
            "content://com.iflytek.vflynote.providers.LocalResourceProvider";
    private static final int GETPARAMETER_SUPPORTED_VER = 0x61;
	private static final int GETPARAMETER_NOT_SUPPORTED_LOWER = 10000;
	private static final int GETPARAMETER_NOT_SUPPORTED_UPPER = 11000;

	/**
	 * 创建语音配置类
	 * 
	 * @param context
	 *            系统上下文
	 * @param params
	 *            语音配置参数
	 */
	public synchronized static SpeechUtility createUtility(Context context,
			String params) {

		Logs.v("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][SpeechUtility] "+"[Line "
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] ");
		// A later call returns the existing instance without re-initializing, and its params are
		// ignored.
		if (mUtility == null) {
			
			HashParam hash = new HashParam();
			hash.putMultiParam(params);
			// The instance exists before initialization, which is why a failure below must null it
			// again.
			mUtility = new SpeechUtility(context, params);

			if (null == mtscylla) {
				mtscylla = new mt_scylla();
			}
			int error;

			// Only when SpeechConfig.getMode() returns 1 are the caller's params, plus macid and a
			// resolved ca_path, sent to the engine. Any other mode initializes with an empty
			// string.
			if (SpeechConfig.getMode() == 1) {
				
				// 生成macid
				hash.putParam("macid", UuidUtil.getUniqueId(context));
				
				String caPath = hash.getString("ca_path");
				if(!TextUtils.isEmpty(caPath)){
					// Same res mapping as in AudioHelper: 1 becomes 2, and "res" is stripped from
					// what reaches the engine.
					int resType = hash.getInt("res",0);
					if(resType ==1){
						resType = 2;
					}
					caPath = ResourceUtil.generateResourcePath(context, resType, caPath);
					
					hash.putParam("ca_path",caPath);
					hash.removeParam("res");	
				}
				// The instance was already built with the original params string, so it does not
				// store the rewritten one.
				params = hash.toString();
				
				Logs.d("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][SpeechUtility] "+"[Line "
						+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+"SCYMTInitializeEx param:"+params);
				error = mtscylla.SCYMTInitializeEx(params);
			}
			else 
			{
				error =  mtscylla.SCYMTInitializeEx("");
			}
			
			// Clearing both fields makes getUtility and get_mt_scylla return null, and lets the
			// next createUtility retry from scratch.
			if (error != 0) {
				Logs.v("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][SpeechUtility] "+"[Line "
						+  Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+"SCYMTInitialize is error, ret "+error);
				
				mUtility = null;
				mtscylla = null;
			}
		}

		return mUtility;
	}

	/**
	 * 获取语音配置类，当未调用createUtility之前，该类为null；在createUtility之后，destroy之前获取该值有效；当destroy之后，该值无效。
	 * 
	 * 检测API调用是否异常，可使用该方法获取SpeechUtility实例，若为null，说明未初始化，则需重新创建
	 */
	public synchronized static SpeechUtility getUtility() {
		return mUtility;
	}
	
	/**
	 * Returns null before a successful createUtility and after destroy.
	 */
	public synchronized static mt_scylla get_mt_scylla() {
		return mtscylla;
	}

	private SpeechUtility(Context context, String params) {

		
		Logs.v("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][SpeechUtility] "+"[Line "
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "+"SpeechUtility SpeechUtility construct");
		// Stores the application context, not the one passed in.
		mContext = context.getApplicationContext();
		super.setParameter("params", params);
		
		this.setParameter("params", params);
	}


	private Context mContext = null;

	private int msplogin() {
		return 0;
	}

	/**
	 * Returns true, so destroy always takes the branch that clears mUtility.
	 */
	private boolean msplogout() {
		return true;
	}

	/**
	 * 判断当前进程是否为应用主进程
	 * 
	 * @param mContext
	 * 
	 * @return true: 进程名与包名一致 false：其他进程或出错
	 */
	private static boolean isOwnProcess(Context mContext) {
		try {
			int pid = android.os.Process.myPid();
			ActivityManager mActivityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (null != mActivityManager) {
				for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
						.getRunningAppProcesses()) {
					if (appProcess.pid == pid) {
						Logs.d("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][isOwnProcess] "+"[Line "
								+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "
								+ "process name:" + appProcess.processName);
						String processName = mContext
								.getPackageManager()
								.getApplicationInfo(
										mContext.getPackageName(), 0).packageName;
						if (processName.equals(appProcess.processName)) {
							Logs.d("AIPSDK","["+Thread.currentThread().getName()+"]["+TAG+"][isOwnProcess] "+"[Line "
									+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"] "
									+ "process name:"
									+ appProcess.processName
									+ "is own process");
							return true;
						}
					}
				}
			}
			return false;
		} catch (Exception e) {
			Logs.e(e);
		}

		return false;
	}
	
	/**
	 * destroy SpeechUtility.<br>
	 * 关闭语音引擎，并释放资源<br>
	 */
	public boolean destroy(){
		synchronized (SpeechUtility.class) {
			boolean ret = true;
			if (null != mUtility) {
				ret = msplogout();
			}
			
			if (ret) {
				mUtility = null;
			}
			
			mtscylla = null;

		
		return ret;
		}
	}
}
