package com.iflytek.aipsdk.ivw;

/**
 * @描述 IvwAudioHelper回调接口，实现回调方法来通知录音状态改变
 */
public interface IvwAudioListener {

	/**
	 * @描述 录音机开始监听事件，此时可以说话
	 */
	public void onRecordStart();


	/**
	 * @描述 唤醒事件，两个参数为唤醒（识别）的关键词和词的id
	 */
	public void onWakeUp(String keyWord,int ID);

	/**
	 * @描述 出现错误事件，参数为错误码
	 */
	public void onError(int error);

	/**
	 * @描述 录音机停止录音事件
	 */
	public void onRecordReleased();
}
