/*
 * Turns orientation sensor readings into rotation angles for a listener. Readings are throttled to
 * one reported change per 100 milliseconds and adjusted by the screen rotation. They are then
 * folded into the range -180 to 180 and ignored when within 3 degrees of the last reported
 * heading. The owner must pair registerSensorListener with unRegisterSensorListener.
 */
package cn.vellara.driverapp.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.vellara.driverapp.utils.DeviceUtils;

public class SensorEventHandler implements SensorEventListener {
    private SensorManager mSensorManager;
    private Context mContext;
    private Sensor mSensor;
    /**
     * Time of the last notification. It advances only when a change is reported, so readings
     * dropped by the 3-degree check do not restart the 100 ms window.
     */
    private long lastTime = 0;
    private final int TIME_SENSOR = 100;
    private onSensorChangedListener mListener;
    private float mAngle;

    public SensorEventHandler(Context context) {
        this.mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void setOnChangeListener(onSensorChangedListener l) {
        this.mListener = l;
    }

    public void registerSensorListener() {
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unRegisterSensorListener() {
        mSensorManager.unregisterListener(this, mSensor);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (System.currentTimeMillis() - lastTime < TIME_SENSOR)
            return;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                float x = event.values[0];
                // Example: a reading of 90 with a screen rotation value of 0 stays 90 and passes
                // the fold unchanged, so the listener receives 360 minus 90, which is 270.
                x += DeviceUtils.getScreenRotationOnPhone(mContext);
                x %= 360.0F;
                if (x > 180.0F)
                    x -= 360.0F;
                else if (x < -180.0F)
                    x += 360.0F;
                if (Math.abs(mAngle - x) < 3.0F)
                    break;
                // A NaN heading fails the 3-degree comparison, so it reaches this line and is
                // stored as 0.
                mAngle = Float.isNaN(x) ? 0.0F : x;
                if (mListener != null) {
                    mListener.onAngleChange(360-mAngle);
                }
                lastTime = System.currentTimeMillis();
                break;
        }
    }

    public interface onSensorChangedListener {
        void onAngleChange(float angle);
    }


}
