package cn.vellara.driverapp.utils;

import android.os.Build;

public class SystemUtil {

    public static int getSystemSDKINT() {
        return Build.VERSION.SDK_INT;
    }
}
