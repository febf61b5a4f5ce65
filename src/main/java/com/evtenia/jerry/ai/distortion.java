/*
 * Defines pose ids 25 to 29 and time curves for a distortion animation. Each curve multiplies
 * smoothstep ramps over an age in ticks.
 */
package com.evtenia.jerry.ai;

public final class distortion {
    public static final int STRETCH=25, TILT=26, SHIVER=27, LOOK_BEHIND=28, WATCH_HANDS=29, DURATION=120;
    private distortion(){}

    public static boolean owns(int pose){return pose>=STRETCH&&pose<=WATCH_HANDS;}

    /**
     * Rises over ages 0 to 24, holds at 1, then falls over 86 to 120, which is DURATION.
     */
    public static float amount(float age){if(!Float.isFinite(age))return 0;
        return smooth(age/24F)*(1-smooth((age-86)/34F));}

    /**
     * Rises over ages 24 to 52 and falls over 72 to 100.
     */
    public static float stretch(float age){if(!Float.isFinite(age))return 0;
        return smooth((age-24)/28)*(1-smooth((age-72)/28));}

    public static float headYaw(float age){return -6F*stretch(age);}

    /**
     * Reaches its full 20 from age 68 to 86, where both factors are 1.
     */
    public static float headTilt(float age){return 20F*smooth((age-32)/36)*amount(age);}

    // Smoothstep over the value clamped to [0, 1].
    private static float smooth(float value){float t=Math.max(0,Math.min(1,value));
        return t*t*(3-2*t);}
}
