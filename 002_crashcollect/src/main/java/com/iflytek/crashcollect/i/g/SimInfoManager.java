/*
 * Reads the SIM operator code from TelephonyManager and splits it: the first three characters give
 * the mcc and the next two give the mnc. getOperatorType maps that mnc to an Operator value. Every
 * call queries telephony again, and nothing is cached. With the no-argument constructor,
 * telephonyManager stays null: getSimOperator then catches the failure and returns "", so getMcc
 * and getMnc return null and getOperatorType returns Operator.Null.
 */
package com.iflytek.crashcollect.i.g;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.iflytek.crashcollect.i.Logger;

/**
 * [SIM卡相关信息管理]
 */
public class SimInfoManager {

    private final String tag = "SimInfoManager";
    /** TelephonyManager */
    protected TelephonyManager telephonyManager;

    public SimInfoManager(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public SimInfoManager() {
    }

    /**
     * [获取SIM卡的移动国家码和移动网络码]
     * <p>
     * 460 00 移动 460 01 联通 460 02 移动 460 03 电信
     * 
     * @return 返回 46000 运营商代码
     */
    public String getSimOperator() {
        // "" is returned when the telephony call throws.
        String simOperator = "";

        try {
            simOperator = telephonyManager.getSimOperator();
        } catch (Exception e) {
            Logger.debug(tag, "", e);
        }

        return simOperator;
    }

    /**
     * 获取国家码
     * <p>
     * 
     * @return 460
     */
    public String getMcc() {
        String simOperator = getSimOperator();

        // At least five characters are required; for example, "46001" gives "460", and anything
        // shorter gives null.
        if (simOperator != null && simOperator.length() >= 5) {
            return simOperator.substring(0, 3);
        } else {
            return null;
        }
    }

    /**
     * 获取网码
     * <p>
     * 
     * @return 00
     */
    public String getMnc() {
        String simOperator = getSimOperator();

        if (simOperator != null && simOperator.length() >= 5) {
            // For example, "46001" gives "01".
            return simOperator.substring(3, 5);
        } else {
            return null;
        }
    }

    /**
     * [根据MCC+MNC码得到运营商类型 如中国电信/中国移动/中国联通]
     * <p>
     * 中国移动: 46000 46002 46007 中国联通: 46001 中国电信: 46003 46005
     * 
     * @return 根据MCC+MNC码得到运营商类型 如中国电信/中国移动/中国联通
     */
    public Operator getOperatorType() {
        String mnc = getMnc();
        // 判空
        if (mnc == null || mnc.equals("")) {
            // Null means no usable code; Unknown, at the end, means a code that matched none of
            // the listed values.
            return Operator.Null;
        }

        // 判断是否为国内的3家运营商号码段
        // 中国移动 00 02 07
        // 中国联通 01
        // 中国电信 03 05
        if (mnc != null) {
            // Only the mnc is compared; the mcc plays no part in choosing the operator.
            if (mnc.equals("00") || mnc.equals("02") || mnc.equals("07")) {
                return Operator.China_Mobile;
            } else if (mnc.equals("01")) {
                return Operator.China_Unicom;
            } else if (mnc.equals("03") || mnc.equals("05")) {
                return Operator.China_Telecom;
            }
        }

        // 运营商未识别
        return Operator.Unknown;
    }
}
