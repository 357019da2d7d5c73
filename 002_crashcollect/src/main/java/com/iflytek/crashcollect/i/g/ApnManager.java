/*
 * Classifies the active mobile connection into an ApnType. It combines the operator read once from
 * SimInfoManager with the connection's APN name and the system default proxy. getApnType calls
 * getDefaultApn, which builds a fresh ApnInfo from ConnectivityManager and Proxy. applyDefaultApn
 * then replaces an unrecognised APN name with a guess based on the operator. isWapApn decides
 * between wap and net by whether a proxy host or port is set. The apnInfo field is replaced on
 * every getDefaultApn call.
 */
package com.iflytek.crashcollect.i.g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.iflytek.crashcollect.i.Logger;

/**
 * [APN管理类]
 */
public class ApnManager {
    /** context */
    private Context context;
    /**
     * The constructor dereferences this, so it must not be null.
     */
    private SimInfoManager simInfo;

    private String mcc, mnc; // 移动国家码(MCC)+移动网络码(MNC)
    private Operator operator;

    private ApnInfo apnInfo;

    public ApnManager(Context context, SimInfoManager simInfo) {
        this.context = context;

        this.simInfo = simInfo;
        // Read once at construction; later calls reuse this value and do not re-read the SIM.
        operator = this.simInfo.getOperatorType();

        // 获取国家码
        mcc = this.simInfo.getMcc();
        mnc = this.simInfo.getMnc();
    }

    public ApnType getApnType() {
        // WIFI is the result for three cases: no APN info, an operator outside the three listed,
        // or an exception.
        // WiFi and no network count as no APN info.
        ApnType apnType = ApnType.WIFI;

        try {
            ApnInfo apn = getDefaultApn();
            // getDefaultApn sets "wifi" for a Wi-Fi connection and sets no name when there is no
            // active network, so both cases keep the WIFI default.
            if (apn != null && apn.getApn() != null && !"wifi".equals(apn.getApn())) {
                // The Null and Unknown operators reach default and leave the result as WIFI.
                switch (operator) {
                    case China_Mobile:
                        // A set proxy host or port marks the wap variant; otherwise the net
                        // variant is chosen.
                        if (isWapApn(apn)) {
                            apnType = ApnType.CMWAP;
                        } else {
                            apnType = ApnType.CMNET;
                        }
                        break;
                    case China_Unicom:
                        if (isWapApn(apn)) {
                            apnType = ApnType.UNIWAP;
                        } else {
                            apnType = ApnType.UNINET;
                        }
                        break;
                    case China_Telecom:
                        if (isWapApn(apn)) {
                            apnType = ApnType.CTWAP;
                        } else {
                            apnType = ApnType.CTNET;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Logger.warn("ApnManager", "getAPNType error", e);
        }

        return apnType;
    }

    /**
     * 代理地址或端口不为空时视为wap网络
     */
    public boolean isWapApn(ApnInfo apn) {
        // Returns true when either the proxy host or the port is non-empty, for example a null
        // host with port "80"; a null ApnInfo is never wap.
        if (apn == null) {
            return false;
        }

        // 获得当前apn
        String apnHost = apn.getProxy();
        String apnPort = apn.getPort();

        // 判断wap网络
        if (apnHost != null && !apnHost.equals("")) {
            return true;
        }

        if (apnPort != null && !apnPort.equals("")) {
            return true;
        }

        return false;
    }

    /**
     * [获取默认apn]
     * 
     * @return 默认APN
     */
    public ApnInfo getDefaultApn() {
        ConnectivityManager connectivityManager;

        try {
            // If this throws, apnInfo is not replaced, and the value from the previous call is
            // returned (null on the first call).
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            apnInfo = new ApnInfo();

            // With no active network, the new ApnInfo is returned with nothing set on it.
            if (null == activeNetInfo) {
                Logger.warn("ApnManager", "getDefaultAPN | network info is null");
            } else {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    apnInfo.setApn("wifi");
                } else {
                    // For a non-Wi-Fi connection, the network's extra info is taken as the APN
                    // name.
                    String apnid = activeNetInfo.getExtraInfo();
                    String proxy = Proxy.getDefaultHost();
                    int port = Proxy.getDefaultPort();

                    apnInfo.setApn(apnid);
                    apnInfo.setProxy(proxy);
                    // Proxy reports -1 when no port is set; storing null keeps isWapApn from
                    // treating that as a port.
                    apnInfo.setPort(port == -1 ? null : Integer.toString(port));

                    applyDefaultApn(apnInfo);
                }
            }
        } catch (Exception e) {
            Logger.debug("ApnManager", "getDefaultAPN | error", e);
        }

        return apnInfo;
    }

    /**
     * True when the name is not one of the eight known names. The match is exact, so the caller
     * lowercases the name first.
     */
    private boolean isNonStandardApn(String apn) {
        if (!"3gwap".equals(apn) && !"3gnet".equals(apn) && !"uniwap".equals(apn) &&
                !"uninet".equals(apn) && !"cmwap".equals(apn) && !"cmnet".equals(apn) &&
                !"ctwap".equals(apn) && !"ctnet".equals(apn)) {
            return true;
        }

        return false;
    }

    /**
     * Rewrites a null or unrecognised APN name to the operator's wap or net name, choosing wap
     * when a default proxy host exists. For example, with China_Mobile, extra info "internet" and
     * no proxy, the name becomes "cmnet".
     */
    private void applyDefaultApn(ApnInfo apnInfo) {
        String apn = apnInfo.getApn();
        String proxy = Proxy.getDefaultHost();

        if (apn == null || isNonStandardApn(apn.toLowerCase())) {
            switch (operator) {
                case China_Unicom:
                    if (proxy == null) {
                        apnInfo.setApn("3gnet");
                    } else {
                        apnInfo.setApn("3gwap");
                    }
                    break;

                case China_Mobile:
                    if (proxy == null) {
                        apnInfo.setApn("cmnet");
                    } else {
                        apnInfo.setApn("cmwap");
                    }
                    break;

                case China_Telecom:
                    if (proxy == null) {
                        apnInfo.setApn("ctnet");
                    } else {
                        apnInfo.setApn("ctwap");
                    }
                    break;

                // For any other operator the name is replaced only when the proxy matches;
                // otherwise the original name stays.
                default:
                    // 10.0.0.200 是电讯手机的wap代理，全部支持
                    if (proxy != null && ("10.0.0.200".equals(proxy) || "010.000.000.200".equals(proxy))) {
                        apnInfo.setApn("ctwap");
                    }
                    break;
            }
        }
    }

}
