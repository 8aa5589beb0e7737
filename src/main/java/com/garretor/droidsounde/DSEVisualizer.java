/*
 * Draws a bar spectrum of an audio session. start() reads preferences and, if initialize() has
 * already run, attaches an Android Visualizer whose FFT callback feeds updateFFT. updateFFT turns
 * each FFT byte pair into decibels and animates each bar's top y coordinate toward a height scaled
 * from that value. onSizeChanged lays out bar x positions and bottoms in the shared mFFTPoints
 * array, and onDraw strokes it as lines. initialize() should run before the view is sized or
 * started, because every other method uses the arrays, paint and animators it creates; remove()
 * releases the Visualizer.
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
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;

public class DSEVisualizer extends View {
    private boolean isPlaying;
    private boolean visualizerReady;
    private boolean visualizerRemoved;
    private boolean inited = false;
    /**
     * Pixels per decibel: real screen height divided by 380, so a 1900 px tall screen gives 5.0.
     * It stays 0 if no WindowManager is found, and then bars never rise.
     */
    private float mHeightMultiplier;
    private int mHeight;
    private float[] decibels;
    /**
     * Four floats per bar in drawLines order (x0, y0, x1, y1). x0 equals x1, y1 is the view
     * bottom, and y0 is the animated top.
     */
    private float[] mFFTPoints;
    private ValueAnimator[] mValueAnimators;
    private Visualizer mVisualizer;
    private Paint mPaint;
    private float mBars;
    private final Context context;
    public boolean isPlaying() {
        return isPlaying;
    }

    public DSEVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public DSEVisualizer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DSEVisualizer(Context context) {
        this(context, null, 0);
    }

    /**
     * Returns 20·log10(magnitude); a magnitude of 100 gives 40 dB. Zero or negative input returns
     * 0, so a silent bin draws no height.
     */
    public float magnitudeToDB(float magnitude) {
        final float dbConversion = 20;
        if (magnitude > 0) {
            return (float) (Math.log10(magnitude) * dbConversion);
        }
        return 0;
    }
    /**
     * Needs at least 2·mBars bytes, one pair per bar. The magnitude of each pair is hypot(a, b);
     * the byte pair (128, 128) gives about 181, which is roughly 45 dB.
     */
    public void updateFFT(byte[] fftBytes) {

        decibels[0] = magnitudeToDB((float) Math.hypot(fftBytes[0],fftBytes[1]));

        for (int i = 1; i < mBars; i++) {
            int i3 = i * 2;
            float magnitude = (float) Math.hypot(fftBytes[i3], fftBytes[i3 + 1]);
            decibels[i] = magnitudeToDB(magnitude);

        }
        for(int i=0;i<mBars;i++) {
            mValueAnimators[i].cancel();
            // Each animation runs from the bar's current top toward bottom − dB·multiplier. For
            // example, h = 480, 40 dB and a multiplier of 5 give a target of 280. cancel() first
            // stops an older run from overwriting the new target.
            mValueAnimators[i].setFloatValues(mFFTPoints[i * 4 + 1], mFFTPoints[i * 4 + 3] - (decibels[i] * mHeightMultiplier));
            mValueAnimators[i].start();

        }
    }
    /**
     * Converts dp to pixels, adding 0.5 so the int cast rounds to nearest.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        final int DEFAULT_HEIGHT = dp(160);
        // For wrap_content or unspecified height, the view uses 160 dp, capped by the parent's
        // limit under AT_MOST.
        if(mode != MeasureSpec.EXACTLY){
            if (mode == MeasureSpec.AT_MOST){
                parentHeight = Math.min(DEFAULT_HEIGHT, h);
            } else{
                parentHeight = DEFAULT_HEIGHT;
            }
        } else {
            // This value is exactly whats need to be, since match_parent was used
            parentHeight = h;
        }
        setMeasuredDimension(parentWidth, parentHeight);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(!inited) return;
        // Each bar takes 8/9 of its slot, the rest is spacing between bars
        float width = w / mBars;
        float barWidth = width * 8f / 9f;
        // Spreads the gaps so the first bar starts at 0 and the last ends at w. With w = 900 and
        // 100 bars: slot 9, bar 8, step 9.0101; bar 99's centre is 896 and its right edge is 900.
        // mBars is at least 64, so the divisor is never zero.
        float _width = (width - barWidth) * mBars / (mBars - 1) + barWidth;
        mPaint.setStrokeWidth(barWidth);
        for (int i = 0; i < (int) mBars; i++) {
            mFFTPoints[i * 4 + 2] = i * _width + (barWidth / 2);
            mFFTPoints[i * 4] = i * _width + (barWidth / 2);
            mFFTPoints[i * 4 + 3] = h;
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn unless a Visualizer is attached.
        if (mVisualizer!=null) {
            canvas.drawLines(mFFTPoints, mPaint);
        }
    }
    public void initialize() {
        // Clamped to 10–100, then used as each animator's duration in milliseconds.
        int updateRate = Utils.getInt("visualizer_updatespeed","50",10);
        if (updateRate > 100) updateRate = 100;
        if (updateRate < 10) updateRate = 10;

        // Bar count is clamped to 64–256. It is held as a float, and the arrays use its int value.
        mBars = Utils.getFloat("visualizer_barcount","256");
        if (mBars > 256) mBars = (float)256.0;
        if (mBars < 64) mBars = (float)64.0;
        decibels = new float[(int)mBars];
        mValueAnimators = new ValueAnimator[(int)mBars];
        mFFTPoints = new float[((int)mBars) * 4];
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point point = new Point();
            wm.getDefaultDisplay().getRealSize(point);
            int _Height = 380;
            mHeightMultiplier = (float) point.y / (float)_Height;
            mHeight= point.y;
        }
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Runs after mHeight is set, so the retro gradient length uses the screen height.
        updateColor();

        inited = true;
        //Init valueAnimators
        for (int i = 0; i < (int)mBars; i++) {
            // Index of this bar's top y value, which the animator writes on each frame.
            final int j= i*4 + 1;
            mValueAnimators[i] = new ValueAnimator();
            mValueAnimators[i].setDuration(updateRate);
            mValueAnimators[i].setInterpolator(new LinearInterpolator());
            mValueAnimators[i].addUpdateListener(animation -> mFFTPoints[j] = (float) animation.getAnimatedValue());
        }
        // Only the last bar's animator requests a redraw. All animators start together with one
        // duration, so this gives one invalidation per frame instead of one per bar.
        mValueAnimators[(int)mBars - 1].addUpdateListener(animation -> postInvalidate());

    }
    /**
     * Retro mode paints a gradient from green at y = mHeight/4 to red toward y = 0, clamped below
     * that point. Otherwise it unpacks the packed ARGB preference into a solid colour. Returns
     * without change before initialize() has created the paint.
     */
    public void updateColor(){
        final boolean retro = PlayerActivity.prefs.getBoolean("info_visualizer_retro", false);
        long ivColor  = Utils.getInt2("info_visualizer_color_new",1342230928,16);
        final int alpha = (int) ((ivColor >> 24) & 0xFF);
        final int red = (int) ((ivColor >> 16) & 0xFF);
        final int green = (int) ((ivColor >> 8) & 0xFF);
        final int blue = (int) ((ivColor >> 0) & 0xFF);

        float alf = (float) mHeight/4;
        if (mPaint == null) return;
        if(retro) {
            int[] mColors = new int[]{Color.GREEN,Color.YELLOW,Color.RED};
            float[] offsets =  new float[]{0.f, 0.4f, 0.85f};
            LinearGradient linearGradient =  new LinearGradient(0, alf, 0, 0, mColors, offsets, Shader.TileMode.CLAMP);
            mPaint.setShader(linearGradient);
            mPaint.setAlpha(225);
        } else {
            ivColor = Color.argb(alpha,red,green,blue);
            if(mPaint != null) {
                mPaint.setColor((int)ivColor);
            }
        }

    }
    /**
     * Safe to call repeatedly. The Visualizer is disabled only when marked ready and not removed,
     * but it is released whenever one exists, and all flags end cleared.
     */
    public void remove() {
        if (mVisualizer == null) {
            isPlaying = false;
            visualizerReady = false;
            visualizerRemoved = true;
            return;
        }

        if (!visualizerRemoved && visualizerReady) {
            if (mVisualizer.getEnabled()) {
                mVisualizer.setEnabled(false);
            }
        }
        mVisualizer.release();
        mVisualizer = null;
        isPlaying = false;
        visualizerRemoved = true;
        visualizerReady = false;
    }


    /**
     * FFT frames are ignored until initialize() has run and the player service is bound.
     */
    private Visualizer.OnDataCaptureListener mVisualizerListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            if (PlayerActivity.getState().playerServiceConnection.isBound() && inited && mValueAnimators != null  && mFFTPoints != null) {
                updateFFT(fft);
            }
        }
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

        }

    };

    /**
     * Uses the largest capture size, normalized scaling and FFT-only capture at the maximum rate.
     * Any exception calls remove(), which leaves mVisualizer null.
     */
    private void install(int audioSessionId) {
        if (mVisualizer == null) {
            try {
                mVisualizer = new Visualizer(audioSessionId);
                // Capture size may only be changed while the Visualizer is disabled, so it is
                // disabled first and enabled again last.
                mVisualizer.setEnabled(false);
                int [] range = Visualizer.getCaptureSizeRange();
                mVisualizer.setCaptureSize(range[1]);
                mVisualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
                mVisualizer.setDataCaptureListener(mVisualizerListener, Visualizer.getMaxCaptureRate(),false,true);
                mVisualizer.setEnabled(true);
                isPlaying = true;
                visualizerReady = true;
                visualizerRemoved = false;
            } catch (Exception e) {
                Log.d(DSEVisualizer.class.getSimpleName(), "failed to create visualizer");
                remove();
            }
        }
    }

    /**
     * Always refreshes the colour. If not initialized or the preference is off, any Visualizer is
     * torn down; otherwise an existing one is replaced by one bound to the given session.
     */
    public void start(int audioSessionId) {
        updateColor();
        boolean isVisualizer = PlayerActivity.prefs.getBoolean("use_visualizer", false);
        if (!inited || !isVisualizer) {
            remove();
            return;
        }
        if (mVisualizer != null) {
            remove();
        }
        if (mVisualizer == null) {
            install(audioSessionId);
        }

        visualizerReady = true;
        visualizerRemoved = false;
    }
}
