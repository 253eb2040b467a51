// Stand-in for EasingInterpolator's Ease (com.daasuu:EasingInterpolator), which no registry serves
// here: the easing curves that the ShineButton library uses, which is only QUART_OUT.
package com.daasuu.ei;

public enum Ease {
    QUART_OUT
}
