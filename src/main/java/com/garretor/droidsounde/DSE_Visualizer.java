/*
 * Draws the FFT spectrum of an audio session as vertical bars on a View. initialize() must run
 * first: it reads the bar count and animation duration from settings, allocates one line segment
 * and one ValueAnimator per bar, and sets up the paint; onSizeChanged then lays out bar positions.
 * start() attaches an Android Visualizer to a session, each FFT capture turns every bar's bin into
 * decibels and animates that bar's top toward it, and the last bar's animator triggers redraws.
 * remove() releases the Visualizer, after which onDraw draws nothing.
 */
package com.garretor.droidsounde;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;

public class DSE_Visualizer extends View {
    private Visualizer mVisualizer;
    private ValueAnimator[] mValueAnimators;

    private int mAudioSession;

    private float mHeightMultiplier;
    private boolean inited = false;
    private int mHeight;
    private float mBars;
    /**
     * Four floats per bar as Canvas.drawLines expects (x0, y0, x1, y1); y0 is the animated top and
     * y1 is the view's bottom edge.
     */
    private float[] mFFTPoints;
    private Paint mPaint;
    private Context context;

    public int getCurrentAudioSession() {
        return mAudioSession;
    }

    private boolean isPlaying;

    public boolean isPlaying() { return isPlaying; }

    public DSE_Visualizer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inited = false;
        this.context = context;
    }
    public DSE_Visualizer(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
        inited = false;

    }
    public DSE_Visualizer(Context context) {
        this(context, null, 0);
        inited = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // mHeight is the display's real height, set in initialize(); before that it is 0, so the
        // view measures as zero height.
        int height = mHeight / 4; // Default height is 25% of the screen height
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (inited) {
            // Spreads the n gaps over n-1 spaces so the first bar touches the left edge and the
            // last the right: w=900, 128 bars gives unit 7.031, width 6.25, widened unit
            // 6.25+0.781*128/127=7.037, and 127*7.037+6.25≈900.
            float barUnit = w / mBars;
            float barWidth = barUnit * 8f / 9f;
            barUnit = barWidth + (barUnit - barWidth) * mBars / (mBars - 1);
            mPaint.setStrokeWidth(barWidth);

            for (int i = 0; i < (int) mBars; i++) {
                mFFTPoints[i * 4] = i * barUnit + (barWidth / 2);
                mFFTPoints[i * 4 + 2] = i * barUnit + (barWidth / 2);
                mFFTPoints[i * 4 + 3] = h;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mVisualizer != null) {
            // The stroke width equals the bar width, so each line renders as a solid bar.
            canvas.drawLines(mFFTPoints, mPaint);
        }
    }

    public void initialize() {
        // Get drain limit from properties
        int drainLimit = Utils.getInt("visualizer_updatespeed", "50", 10);
        // Animation duration in milliseconds is clamped to 10..100.
        if (drainLimit > 100) {
            drainLimit = 100;
        } else if (drainLimit < 10) {
            drainLimit = 10;
        }

        // Bar count is clamped to 64..256; loops and arrays use its integer part.
        mBars = Utils.getFloat("visualizer_barcount", "128");
        if (mBars > 256f) {
            mBars = 256f;
        }
        if (mBars < 64f) {
            mBars = 64f;
        }

        // Create the array of value animations
        mValueAnimators = new ValueAnimator[(int)mBars];
        // Create array for drawing lines
        mFFTPoints = new float[(int)mBars * 4];

        // Get height
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point point = new Point();
            Display display = wm.getDefaultDisplay();
            display.getRealSize(point);

            // Pixels per decibel: a 1900-pixel-tall display gives 5, so the loudest possible bin
            // (about 45 dB from signed bytes) rises about 226 pixels.
            mHeightMultiplier = point.y / 380.0f;
            mHeight = point.y;
        }
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        updateColor();
        inited = true;

        for (int i = 0; i < (int)mBars; i++) {
            // Index of this bar's y0, the value its animator writes.
            final int x = i * 4 + 1;
            mValueAnimators[i] = new ValueAnimator();
            mValueAnimators[i].setDuration(drainLimit);
            mValueAnimators[i].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mFFTPoints[x] = (float) animation.getAnimatedValue();
                }
            });
        }
        // All animators start together in one capture with the same duration, so redrawing on the
        // last one's updates refreshes every bar.
        mValueAnimators[(int)mBars - 1].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                postInvalidate();
            }
        });
    }

    public void updateColor() {
        boolean retro = PlayerActivity.prefs.getBoolean("info_visualizer_retro", false);
        int defv = 0x5000D190;
        long colorv = Utils.getInt2("info_visualizer_color_new", defv, 16);

        // Splits the stored colour into ARGB bytes, alpha in the highest byte.
        int a = (int) (colorv >> 24 & 0xff),
                r = (int) (colorv >> 16 & 0xff),
                g = (int) (colorv >> 8 & 0xff),
                b = (int) (colorv & 0xff);

        float visualizerHeight = mHeight / 4f;
        // Retro mode: a vertical gradient over the bar area, red in its upper half, yellow at 85%
        // and green at the bottom, clamped outside that range.
        if (retro && mPaint != null) {
            int[] colors = new int[] {Color.RED, Color.YELLOW, Color.GREEN};
            float[] positions = new float[] {0.5f, 0.85f, 1};
            LinearGradient linearGradient = new LinearGradient(0, 0, 0, visualizerHeight, colors, positions, Shader.TileMode.CLAMP);
            mPaint.setShader(linearGradient);
            mPaint.setAlpha(0xE1);
        } else {
            int updated_color = Color.argb(a, r, g, b);
            if (mPaint != null) {
                mPaint.setColor(updated_color);
            }
        }
    }

    public void remove() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
            isPlaying = false;
        }
    }

    public boolean install(int sessionID) {
        // An installed Visualizer is kept as is, even for a different session.
        if (mVisualizer != null) {
            return true;
        }
        try {
            mVisualizer = new Visualizer(sessionID);
            mVisualizer.setEnabled(false);
            // Uses the largest capture size and requests FFT data only, at the maximum rate.
            int captureSize = Visualizer.getCaptureSizeRange()[1];
            mVisualizer.setCaptureSize(captureSize);
            mVisualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            mVisualizer.setDataCaptureListener(
                    mVisualizerListener, Visualizer.getMaxCaptureRate(), false, true);
            mVisualizer.setEnabled(true);
            isPlaying = true;
        } catch (Exception e) {
            Log.d("DSE_Visualizer", "failed to create visualizer");
            remove();
            return false;
        }

        return true;
    }

    public void start(int sessionID) {
        updateColor();
        boolean useVisualizer = PlayerActivity.prefs.getBoolean("use_visualizer", false);
        if (!inited || !useVisualizer) {
            remove();
            return;
        }
        // An existing Visualizer is always released so the new session gets a fresh one.
        if (mVisualizer != null) {
            remove();
        }
        if (mVisualizer == null) {
            install(sessionID);
        }
        // The session is recorded even when install() failed.
        mAudioSession = sessionID;
    }

    private Visualizer.OnDataCaptureListener mVisualizerListener = new Visualizer.OnDataCaptureListener() {
        byte rfk;
        byte ifk;
        float dbValue;
        float magnitude;
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            // ignore
        }

        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            // Captures are ignored while the player service is not bound.
            if (!PlayerActivity.getState().playerServiceConnection.isBound()) return;

            for (int i = 0; i < (int)mBars ; i++) {
                mValueAnimators[i].cancel();

                // Visualizer FFT bytes hold DC and Nyquist real parts first, then real/imaginary
                // pairs, so bar i shows bin i+1.
                rfk = bytes[2 + i * 2];
                ifk = bytes[3 + i * 2];
                // Squared magnitude; 10*log10 of it gives decibels, e.g. real 10, imaginary 0
                // gives 100, i.e. 20 dB, 100 pixels at 5 px/dB.
                magnitude = rfk * rfk + ifk * ifk;
                // Zero power stays at 0 dB (bar at baseline) instead of the log of zero.
                dbValue = 0;
                if (magnitude > 0) {
                    dbValue = (float) (10 * Math.log10(magnitude));
                }

                // Update the array animation
                mValueAnimators[i].setFloatValues(mFFTPoints[1 + i*4], mFFTPoints[3] - (dbValue) * mHeightMultiplier);
                mValueAnimators[i].start();
            }
        }
    };
}
