package cn.vellara.driverapp.utils;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceUtils {

    /**
     * The display's rotation in degrees: 0, 90, 180 or 270. SensorEventHandler adds it to the
     * sensor's heading.
     */
    public static int getScreenRotationOnPhone(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }
}
