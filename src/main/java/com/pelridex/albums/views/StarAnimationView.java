/*
 * Draws a field of star drawables that drift upward and spin, advanced frame by frame by a
 * TimeAnimator. A fixed pool of particles is rebuilt whenever the view size changes. On each
 * animator tick, every particle moves up by its velocity times the elapsed seconds. Any particle
 * that has fully left the top is reset below the bottom edge, and the view is invalidated so
 * onDraw paints the new positions. The animator exists only while the view is attached, so pause,
 * resume and start do nothing when it is detached.
 */
package com.pelridex.albums.views;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelridex.albums.R;

import java.util.Random;

public class StarAnimationView extends View {

    /**
     * Pool of 32 slots; the slots are filled in onSizeChanged, so the array holds nulls until the
     * first size change.
     */
    private final Particle[] particles;
    /**
     * The fixed seed makes every instance replay the same sequence of star placements.
     */
    private final Random random;
    /**
     * Play time captured by pause() and restored by resume().
     */
    private long pausedPlayTime;
    private Drawable starDrawable;
    /**
     * The larger of the drawable's intrinsic width and height; each star's scale multiplies it to
     * get the star's half-size.
     */
    private float starSize;
    /**
     * Base rise speed of 200 dp per second in pixels, e.g. 400 px/s at density 2.
     */
    private float pixelsPerSecond;
    public TimeAnimator animator;

    public StarAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        particles = new Particle[32];
        random = new Random(1337);
        starDrawable = getResources().getDrawable(R.drawable.ic_star_png);
        // MULTIPLY tints the drawable's colors with the stars color.
        starDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.stars), PorterDuff.Mode.MULTIPLY);
        starSize = Math.max(starDrawable.getIntrinsicWidth(), starDrawable.getIntrinsicHeight());
        pixelsPerSecond = getResources().getDisplayMetrics().density * 200;
    }

    /**
     * Swaps the drawable and reapplies the tint; starSize still comes from the drawable loaded in
     * the constructor.
     */
    public void setImage(int resId){
        starDrawable = getResources().getDrawable(resId);
        starDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.stars), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recreates every particle for the new dimensions, each starting below the bottom edge.
        for (int i = 0; i < particles.length; i++) {
            Particle p = new Particle();
            resetParticle(p, w, h);
            particles[i] = p;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int bottom = getHeight();
        for (Particle p : particles) {
            float starHeight = p.scale * starSize;
            // Skips stars whose whole extent lies above the top or below the bottom of the view.
            if (p.posY + starHeight < 0 || p.posY - starHeight > bottom) {
                continue; // <-- star is off screen
            }
            // Saving and restoring keeps each star's translate and rotate from affecting the next
            // star.
            int count = canvas.save();
            canvas.translate(p.posX, p.posY);
            // The angle follows height, from about 360 degrees near the bottom toward 0 as the
            // star rises; e.g. with bottom 1000 and posY+starHeight 500 the angle is 180.
            canvas.rotate((p.posY + starHeight) / bottom * 360);
            int halfSize = Math.round(starHeight);
            // The bounds span twice scale*starSize and are centered on the translated origin.
            starDrawable.setBounds(-halfSize, -halfSize, halfSize, halfSize);
            starDrawable.setAlpha(Math.round(p.alpha * 255));
            starDrawable.draw(canvas);
            canvas.restoreToCount(count);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = new TimeAnimator();
        animator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public final void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                // On KitKat and above, ticks before the first layout are ignored, because width
                // and height may not be set yet.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
                        !isLaidOut()) {
                    // Don't update things before the initial layout
                    return;
                }
                float deltaSeconds = deltaTime / 1000f;
                int viewWidth = getWidth();
                int viewHeight = getHeight();
                for (Particle p : particles) {
                    // y grows downward, so subtracting moves the star up; at 120 px/s a 16 ms tick
                    // raises it about 1.9 px.
                    p.posY -= (p.velocity * deltaSeconds);
                    float particleHeight = p.scale * starSize;
                    // A star is recycled only once its whole extent is above the top.
                    if (p.posY + particleHeight < 0) {
                        resetParticle(p, viewWidth, viewHeight);
                    }
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the animator and clears its listeners, then drops the reference, so start, pause
        // and resume see null until the view is reattached.
        animator.cancel();
        animator.setTimeListener(null);
        animator.removeAllListeners();
        animator = null;
    }

    public final void pause() {
        if (animator != null && animator.isRunning()) {
            // The play time is recorded on every API level, but the animator is paused only on
            // KitKat and above.
            pausedPlayTime = animator.getCurrentPlayTime();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                animator.pause();
            }
        }
    }

    public final void resume() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (animator != null && animator.isPaused()) {
                // start() restarts from zero, so the saved play time is applied afterwards.
                animator.start();
                animator.setCurrentPlayTime(pausedPlayTime);
            }
        }
    }

    /**
     * Starts the stars, or carries on from where stop() left them. No-op while detached.
     */
    public final void start() {
        // A paused animator still counts as started, so after stop() this call falls through to
        // resume().
        if (animator != null && !animator.isStarted()) {
            animator.start();
        } else {
            resume();
        }
    }

    public final void stop() {
        pause();
    }

    private void resetParticle(Particle star, int width, int height) {
        // Scale falls in [0.45, 1.0), and alpha mixes half the scale with a random half. For scale
        // 0.5 and a draw of 0.4, alpha is 0.45 and velocity is pixelsPerSecond*0.45*0.5, about 90
        // px/s at density 2.
        star.scale = 0.45f + (random.nextFloat() * 0.55f);
        star.posX = random.nextFloat() * width;
        // Starts just below the bottom edge, up to a quarter of the height further down, so stars
        // enter at staggered times.
        star.posY = height + (star.scale * starSize) + (random.nextFloat() * height / 4);
        star.alpha = star.scale * 0.5f + random.nextFloat() * 0.5f;
        star.velocity = pixelsPerSecond * star.alpha * star.scale;
    }

    static final class Particle {

        float posX;
        float posY;
        float scale;
        float alpha;
        float velocity;

    }


}
