// Stand-in for com.daasuu.ei.EasingInterpolator (com.daasuu:EasingInterpolator), which no registry
// serves here: an Interpolator that follows an Ease curve; ShineButton animates with QUART_OUT.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case QUART_OUT: {
                // quartic ease-out: 1 - (1 - t)^4, fast at first and slowing to a stop
                float rest = 1f - input;
                return 1f - rest * rest * rest * rest;
            }
            default:
                throw new IllegalStateException("Unknown ease " + ease);
        }
    }
}
