/*
 * Draws a gray backdrop with two small circles: one moved by accelerometer tilt, and one moved
 * around the rim by integrated gyroscope rotation. Each circle is green within its limit and red
 * beyond it. Sensor events arrive through onSensorChanged, which routes them to
 * accelerometerUpdate or gyroscopeUpdate, folds both out-of-range flags into one state for the
 * SensorsListener and schedules a redraw. Sensors are registered only while the view is attached
 * to a window. The first reading of each sensor after construction or calibrateSensors becomes its
 * zero reference, and mLock guards the out-of-range flags between updates and drawing.
 */
package com.evribex.md;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class AGCircleView extends View implements SensorEventListener
{
    private final String TAG = "AGCircleView";
    /**
     * Guards the out-of-range flags and the listener notification state; onDraw holds it for the
     * whole frame so both circle colours in one frame come from one consistent set of flags.
     */
    final private Object mLock = new Object();

    private Drawable mGrayCircle;
    private Drawable mGreenCircle;
    private Drawable mRedCircle;

    // Сенсоры
    private SensorManager   mSensorManager;
    private Sensor          mAccelerometer;
    private Sensor          mGyroscope;

    // Акселерометр
    private boolean mAccelerometerOutOfRange = false;
    private boolean mAccelerometerCalibrated = false;
    private float   mAccelerometerCalibrationX = 0.f;
    private float   mAccelerometerCalibrationY = 0.f;
    private float   mAccelerometerX = 0.f;
    private float   mAccelerometerY = 0.f;
    /**
     * Square of the allowed radius 0.1, so the range test compares dx*dx + dy*dy against it
     * without taking a square root.
     */
    final private float mSquaredCircleRadius = 0.1f * 0.1f;

    // Гироскоп
    private boolean  mGyroscopeOutOfRange = false;
    private boolean  mGyroscopeCalibrated = false;
    /**
     * The integrated rotation about z must stay strictly between these borders, in radians, so it
     * may drift at most 0.1 rad either way from the reference heading.
     */
    private float    mGyroscopeLeftBorder = -0.1f;
    private float    mGyroscopeRightBorder = 0.1f;
    private float    mGyroscopeAngleZ = 0.f;
    private long     mGyroscopeTimestamp = 0;
    /**
     * Unit direction of the rim circle on screen; the initial (0, -1) puts it straight above the
     * centre before any gyroscope reading is processed.
     */
    private float    mGyroscopeX = 0.f;
    private float    mGyroscopeY = -1.f;

    /**
     * Starts true, so the first event that finds both sensors in range fires sensorsInRange once.
     */
    private boolean mSensorsOutRange = true;

    private SensorsListener mSensorsListener = null;

    public AGCircleView(Context context) {
        super(context);
        init(null, 0);
    }
    public AGCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }
    public AGCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
    /**
     * The theme-aware getDrawable overload needs API 21, hence the version branch; setCallback
     * lets each drawable request redraws of this view.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.AGCircleView, defStyle, 0);
        a.recycle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mGrayCircle = getResources().getDrawable(R.drawable.new_ag_circle, getContext().getTheme());
            mGreenCircle = getResources().getDrawable(R.drawable.green_circle, getContext().getTheme());
            mRedCircle = getResources().getDrawable(R.drawable.red_circle, getContext().getTheme());
        } else {
            mGrayCircle = getResources().getDrawable(R.drawable.new_ag_circle);
            mGreenCircle = getResources().getDrawable(R.drawable.green_circle);
            mRedCircle = getResources().getDrawable(R.drawable.red_circle);
        }
        mGrayCircle.setCallback(this);
        mGreenCircle.setCallback(this);
        mRedCircle.setCallback(this);

        mSensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only sensors the device actually has are registered, at the SENSOR_DELAY_GAME rate;
        // onDetachedFromWindow unregisters them, so no updates or redraws happen while the view is
        // off-screen.
        if(mAccelerometer != null) mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        if(mGyroscope != null) mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int contentWidth = getWidth() - paddingLeft - paddingRight;
        final int contentHeight = getHeight() - paddingTop - paddingBottom;

        // The small circles span the content minus diffX on each side. For a 500-pixel width,
        // diffX is 250 - 50 = 200, giving a 100-pixel circle centred before offsets are added.
        final int diffX = contentWidth / 2 - contentWidth / 10;
        final int diffY = contentHeight / 2 - contentHeight / 10;

        synchronized (mLock) {
            if (mGrayCircle != null) {
                mGrayCircle.setBounds(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
                mGrayCircle.draw(canvas);
            }

            // The accelerometer offset is the accepted position scaled by half the content size.
            // Since |dx| stays below 0.1, it moves at most about 25 pixels for a 500-pixel width.
            int x = (int) (mAccelerometerX * contentWidth / 2.f);
            int y = (int) (mAccelerometerY * contentHeight / 2.f);
            if (!mAccelerometerOutOfRange) {
                if (mGreenCircle != null) {
                    mGreenCircle.setBounds(paddingLeft + diffX + x, paddingTop + diffY + y,
                            paddingLeft + contentWidth - diffX + x, paddingTop + contentHeight - diffY + y);
                    mGreenCircle.draw(canvas);
                }
            } else {
                if (mRedCircle != null) {
                    mRedCircle.setBounds(paddingLeft + diffX + x, paddingTop + diffY + y,
                            paddingLeft + contentWidth - diffX + x, paddingTop + contentHeight - diffY + y);
                    mRedCircle.draw(canvas);
                }
            }

            // The gyroscope offset places the circle on a ring at 80% of the half size. At angle 0
            // the direction is (0, -1), so with a 500-pixel height y is -200 and the circle sits
            // near the top edge.
            x = (int) (mGyroscopeX * contentWidth / 2.f * 0.8f);
            y = (int) (mGyroscopeY * contentHeight / 2.f * 0.8f);
            if (!mGyroscopeOutOfRange) {
                if (mGreenCircle != null) {
                    mGreenCircle.setBounds(paddingLeft + diffX + x, paddingTop + diffY + y,
                            paddingLeft + contentWidth - diffX + x, paddingTop + contentHeight - diffY + y);
                    mGreenCircle.draw(canvas);
                }
            } else {
                if (mRedCircle != null) {
                    mRedCircle.setBounds(paddingLeft + diffX + x, paddingTop + diffY + y,
                            paddingLeft + contentWidth - diffX + x, paddingTop + contentHeight - diffY + y);
                    mRedCircle.draw(canvas);
                }
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accelerometerUpdate(event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_GYROSCOPE:
                gyroscopeUpdate(event.values[0], event.values[1], event.values[2], event.timestamp);
                break;
        }
        // The listener is called only on transitions of the combined state, while mLock is held:
        // either sensor out of range means out, and both in range means in.
        synchronized (mLock)
        {
            if(mAccelerometerOutOfRange || mGyroscopeOutOfRange)
            {
                if(!mSensorsOutRange)
                {
                    mSensorsOutRange = true;
                    if(mSensorsListener != null)
                        mSensorsListener.sensorsOutRange();
                }
            }
            else if(mSensorsOutRange)
            {
                mSensorsOutRange = false;
                if(mSensorsListener != null)
                    mSensorsListener.sensorsInRange();
            }
        }
        // Redraws after every event, including events that change nothing visible.
        invalidate();
    }

    public void accelerometerUpdate(float x, float y, float z) {
        // The first reading after a reset is stored as the reference, so that same reading yields
        // dx = dy = 0.
        if(!mAccelerometerCalibrated) {
            mAccelerometerCalibrationX = x;
            mAccelerometerCalibrationY = y;
            mAccelerometerCalibrated = true;
        }

        // The deviation from the reference is divided by 10, with y inverted so that positive raw
        // y moves the circle up. Example: deviations of 0.6 and 0.7 give 0.06 and -0.07; 0.0036 +
        // 0.0049 = 0.0085 is below 0.01, so the position updates.
        float dx = (x - mAccelerometerCalibrationX)/10.f;
        float dy = (y - mAccelerometerCalibrationY)/-10.f;

        // Положение обновляется только внутри допустимого круга
        if(dx * dx + dy * dy < mSquaredCircleRadius) {
            mAccelerometerX = dx;
            mAccelerometerY = dy;
            synchronized (mLock)
            {
                mAccelerometerOutOfRange = false;
            }
        }
        else {
            // Out of range leaves mAccelerometerX/Y at their last accepted values, so the circle
            // stays where it was and is drawn red.
            synchronized (mLock)
            {
                mAccelerometerOutOfRange = true;
            }
        }
    }

    public void gyroscopeUpdate(float x, float y, float z, long timestamp) {
        // The first event after a reset only records its timestamp and zeroes the angle, because
        // integration needs a previous timestamp to measure dt.
        if(!mGyroscopeCalibrated) {
            mGyroscopeAngleZ = 0.f;
            mGyroscopeTimestamp = timestamp;
            mGyroscopeCalibrated = true;
            return;
        }

        // Rates below 1e-9 are treated as zero. dt converts the nanosecond timestamp difference to
        // seconds, so 0.5 rad/s over 20 ms adds 0.01 rad, and ten such events reach the 0.1
        // border.
        if(Math.abs(z) < 0.000000001f) z = 0.f;
        float dt = (timestamp - mGyroscopeTimestamp) * 0.000000001f;
        mGyroscopeAngleZ += z * dt;
        mGyroscopeTimestamp = timestamp;

        // The angle keeps integrating while out of range, so turning back brings the circle back.
        // The displayed direction is updated only in range, rotated by -π/2 so that angle 0 points
        // up.
        if(!(mGyroscopeAngleZ > mGyroscopeLeftBorder && mGyroscopeAngleZ < mGyroscopeRightBorder))
        {
            synchronized (mLock)
            {
                mGyroscopeOutOfRange = true;
            }
        }
        else
        {
            mGyroscopeX = (float) Math.cos(mGyroscopeAngleZ - Math.PI/2.f);
            mGyroscopeY = (float) Math.sin(mGyroscopeAngleZ - Math.PI/2.f);
            synchronized (mLock)
            {
                mGyroscopeOutOfRange = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    public void setSensorsListener(SensorsListener listener)
    {
        mSensorsListener = listener;
    }

    /**
     * Resets both references: the next accelerometer event becomes the new zero, and the next
     * gyroscope event restarts integration from 0.
     */
    public void calibrateSensors()
    {
        mAccelerometerCalibrated = false;
        mGyroscopeCalibrated = false;
    }

    /**
     * Receives the combined in-range transitions from onSensorChanged; both calls are made while
     * mLock is held.
     */
    public interface SensorsListener
    {
        void sensorsOutRange();
        void sensorsInRange();
    }
}
