package com.garretor.droidsounde.texteffects;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

/**
 * Reveals the text one character at a time while it slides in from the right and fades in.
 */
public class RightToLeftTextViewEffect {

    private TextView textView;
    private String fullText;
    private long duration = 800L; // Animation duration in milliseconds

    public RightToLeftTextViewEffect(TextView textView, String fullText) {
        this.textView = textView;
        this.fullText = fullText;
    }

    public void startAnimation() {
        // Initialize the TextView with an empty string
        textView.setText("");
        textView.setAlpha(0f);

        // Animate character by character
        ValueAnimator charAnimator = ValueAnimator.ofInt(0, fullText.length());
        charAnimator.setDuration(fullText.length() * 100); // Adjust speed

        charAnimator.addUpdateListener(valueAnimator -> {
            // The animated int runs from 0 to the text length, so substring stays in bounds; empty
            // text only ever shows "".
            int currentIndex = (int) valueAnimator.getAnimatedValue();
            textView.setText(fullText.substring(0, currentIndex));
        });

        charAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // Start shifted right by the width of the text
        float textWidth = textView.getPaint().measureText(fullText);

        // The start offset comes from the view's current paint, so text size and typeface must be
        // set before starting.
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(textView, "translationX", textWidth, 0f);
        translateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnimator.setDuration(duration);

        // Animate the alpha to fade in the text
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(textView, "alpha", 0f, 1f);
        alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimator.setDuration(duration);

        // Combine the translate, alpha and character animations
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateAnimator, alphaAnimator, charAnimator);
        // AnimatorSet.setDuration applies to every child, so all three animators, including the
        // character reveal, finish together after duration.
        animatorSet.setDuration(duration);

        // Start the animation
        animatorSet.start();
    }

    /**
     * Read when startAnimation runs; a running animation keeps its old length.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }
}
