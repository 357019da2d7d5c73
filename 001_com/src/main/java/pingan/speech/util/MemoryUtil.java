/*
 * Reads system memory figures through ActivityManager for logging and low-memory checks. Both
 * methods fill a fresh MemoryInfo; if the service lookup returns null, that object keeps its Java
 * defaults, so getAvailableMemory returns 0 and isLowMemory returns false.
 */
package pingan.speech.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

/**
 * @Description : 内存工具类
 */
public class MemoryUtil {

    private static final String TAG = "j";

    /**
     * Returns the system-wide available bytes from MemoryInfo.availMem; the process heap figures
     * from Runtime are only logged, not returned.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(mi);
        }
        long availMem = mi.availMem;

        String formatMem = Formatter.formatFileSize(context, availMem);
        long freeMemory = Runtime.getRuntime().freeMemory();//获取Dalvik虚拟机的剩余内存大小
        long totalMemory = Runtime.getRuntime().totalMemory();//获取Dalvik虚拟机的总内存大小
        long maxMemory = Runtime.getRuntime().maxMemory(); //获取Dalvik虚拟机的最大内存

        PALogUtil.w(TAG, "当前系统可用内存：" + formatMem
                + "，return：mi.availMem=" + availMem
                + ",mi.totalMem=" + Formatter.formatFileSize(context, mi.totalMem)
                + ",Max=" + Formatter.formatFileSize(context, maxMemory)
                + ",total=" + Formatter.formatFileSize(context, totalMemory)
                + ",free=" + Formatter.formatFileSize(context, freeMemory)
        );
        return availMem;
    }

    /**
     * 低内存运行
     */
    public static boolean isLowMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(mi);
        }
        PALogUtil.w(TAG, "低内存运行：" + mi.lowMemory);
        return mi.lowMemory;
    }

}
