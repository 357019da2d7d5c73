/*
 * Single-callback interface that reports the SDK initialisation outcome to the app.
 */
package pingan.speech.login;

import pingan.speech.constant.PASpeechSDKError;

/** Result of LoginSDK.initialSDK: success, or the error (null on success). */
public interface InitSDKListener {
	void onInitSDKState(boolean success, PASpeechSDKError error);
}
