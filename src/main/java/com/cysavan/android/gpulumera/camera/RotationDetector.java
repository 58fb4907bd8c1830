/*
 * Watches readings from one sensor and calls the listener when any of the first three angles moves
 * past a threshold from the last reported reading. register and unregister attach and detach the
 * sensor listener, while enable and disable decide whether readings are evaluated at all. The
 * first evaluated reading after construction or resetFilter only becomes the baseline. The
 * baseline moves only when a change is reported, so slow drift builds up until it crosses the
 * threshold.
 */
package com.cysavan.android.gpulumera.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.camera.base.util.log.Logger;

public class RotationDetector {
    /**
     * Picks the threshold in exceedsAngle: 20 degrees for FACE, 25 for NORMAL.
     */
    public static enum DetectMode {
        NORMAL, FACE
    }

    private AngleFilter filter = new AngleFilter();
    /**
     * Separate from registration: while false, readings reach the listener but are ignored and the
     * filter is left as it was.
     */
    private boolean enabled = false;
    /**
     * Prevents register from adding the sensor listener twice.
     */
    private boolean registered = false;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private OnRotationListener listener;
    private RotationDetector.DetectMode mode;
    private SensorEventListener sensorListener;

    public RotationDetector(final SensorManager sensorManager) {
        this.mode = RotationDetector.DetectMode.NORMAL;
        this.sensorListener = new SensorEventListener() {
            public void onSensorChanged(final SensorEvent event) {
                try {
                    // The order matters: isFirstSample runs only when enabled, and on the first
                    // reading it stores the baseline and short-circuits, so no callback fires;
                    // only later readings reach isSignificantChange.
                    if(RotationDetector.this.enabled && RotationDetector.this.filter != null && !RotationDetector.this.filter.isFirstSample(event.values) && RotationDetector.this.filter.isSignificantChange(event.values)) {
                        // The baseline moves only here, when a change is reported, so each
                        // callback is measured from the previous callback's reading.
                        RotationDetector.this.filter.saveValues(event.values);
                        if(RotationDetector.this.listener != null) {
                            RotationDetector.this.listener.onRotated();
                        }
                    }
                } catch (Exception e) {
                    Logger.logWithTag("Leo", "Exception : " + e.toString());
                    e.printStackTrace();
                }
            }

            public void onAccuracyChanged(final Sensor sensor, final int i) {
            }
        };
        this.sensorManager = sensorManager;
        // If the device lacks this sensor the field is null and register does nothing.
        this.orientationSensor = this.sensorManager.getDefaultSensor(3);
    }

    /**
     * The next evaluated reading becomes the new baseline without firing a callback.
     */
    public void resetFilter() {
        if(this.filter != null) {
            this.filter.reset();
        }

    }

    public boolean isRegistered() {
        return this.registered;
    }

    public void enable() {
        // Enabling resets the mode to NORMAL, so the 25-degree threshold applies.
        this.mode = RotationDetector.DetectMode.NORMAL;
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public void register() {
        if(!this.registered) {
            try {
                if(this.sensorManager != null && this.orientationSensor != null) {
                    // The flag is set only after registerListener returns without throwing.
                    this.sensorManager.registerListener(this.sensorListener, this.orientationSensor, 2);
                    this.registered = true;
                }
            } catch (Exception e) {
                Logger.logWithTag("Leo", "Exception : " + e.toString());
                e.printStackTrace();
                this.registered = false;
            }
        }

    }

    public void unregister() {
        this.registered = false;
        if(this.sensorManager != null) {
            this.sensorManager.unregisterListener(this.sensorListener);
        }

    }

    public void setListener(final OnRotationListener listener) {
        this.listener = listener;
    }

    public interface OnRotationListener {
        void onRotated();
    }

    private class AngleFilter {

        private float[] lastValues;

        private final float normalThreshold = 25.0F;
        private final float faceThreshold = 20.0F;

        private boolean initialized = false;

        public AngleFilter() {
        }

        /**
         * Arrays of two or fewer values are ignored; the clone keeps the baseline apart from the
         * event's array.
         */
        public void saveValues(final float[] newValues) {
            if(newValues.length > 2) {
                this.lastValues = (float[]) newValues.clone();
            }

        }

        public void reset() {
            this.initialized = false;
        }

        public boolean isFirstSample(final float[] newValues) {
            if(!this.initialized) {
                this.initialized = true;
                this.saveValues(newValues);
                return true;
            } else {
                return false;
            }
        }

        public boolean isSignificantChange(final float[] newValues) {
            if(!this.initialized) {
                this.initialized = true;
                return true;
            } else if(newValues.length > 2) {
                return this.exceedsAngle(newValues);
            } else {
                return false;
            }
        }

        /**
         * Example with threshold 25: from 10 to 40, dis = 30 > 25, so true. From 10 to 350, dis =
         * 340 is above 335, so the wrapped gap 360 - 350 + 10 = 20 is checked instead, and that is
         * not > 25. From 10 to 320, dis = 310 > 25, so true.
         */
        private boolean exceedsAngle(final float[] newValues) {
            if(RotationDetector.this.mode == null) {
                return false;
            } else {
                float thres = 25.0F;
                if(RotationDetector.this.mode == RotationDetector.DetectMode.FACE) {
                    thres = 20.0F;
                }

                // Only the first three values are compared; true as soon as any one of them
                // exceeds the threshold.
                for (int index = 0; index < 3; ++index) {
                    float max = Math.max(this.lastValues[index], newValues[index]);
                    float min = Math.min(this.lastValues[index], newValues[index]);
                    float dis = max - min;
                    // Differences near a full turn are measured across the 360 degree wrap
                    if(360.0F - thres < dis) {
                        if(360.0F - max + min > thres) {
                            return true;
                        }
                    } else if(dis > thres) {
                        return true;
                    }
                }

                return false;
            }
        }
    }
}
