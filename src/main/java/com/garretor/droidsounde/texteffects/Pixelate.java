package com.garretor.droidsounde.texteffects;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Fades the TextView's text colour from black to white over the configured duration, with the text
 * shown in full from the start.
 */
public class Pixelate {

    private TextView textView;
    private String fullText;
    private long duration = 2000; // Animation duration in milliseconds

    public Pixelate(TextView textView, String fullText) {
        this.textView = textView;
        this.fullText = fullText;
    }

    public void startPixelating() {
        // Set the full text to the TextView
        textView.setText(fullText);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);

        animator.addUpdateListener(valueAnimator -> {
            // Calculate the color based on the animator's progress
            float progress = (float) valueAnimator.getAnimatedValue();

            // Update text color to simulate pixelation
            int pixelatedColor = getPixelatedColor(progress);
            textView.setTextColor(pixelatedColor);
        });

        animator.start();
    }

    /**
     * Maps progress 0..1 to an equal grey level on all three channels, e.g. 0.5 gives 127, so
     * rgb(127, 127, 127).
     */
    private int getPixelatedColor(float progress) {
        // Create a pixelated effect by adjusting the color brightness based on progress
        int pixelColor = (int) (progress * 255); // Scale from black to white
        return Color.rgb(pixelColor, pixelColor, pixelColor);
    }

    /**
     * Takes effect only on the next startPixelating call, since the animator reads duration when
     * it is built.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }
}
