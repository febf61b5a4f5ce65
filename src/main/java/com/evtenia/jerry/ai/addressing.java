/*
 * Decides whether chat words are meant for Tom or for Jerry. Each instance remembers the tick when
 * Tom was last named, so later words within 160 ticks can still reach Tom.
 */
package com.evtenia.jerry.ai;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class addressing {
    private static final String JERRY_NAMES = "jerry|terry|cherry|yeri|jerri";
    private static final Pattern NAMES = Pattern.compile("\\b(tom|" + JERRY_NAMES + ")\\b");
    private static final Pattern DIRECT_JERRY = Pattern.compile(
            "^(?:(?:hey|oye|okay|ok|alright|all right|come on|vamos|please|por favor) )*(?:"
            + JERRY_NAMES + ")\\b.*");

    private long tomAddressed = Long.MIN_VALUE;

    public static boolean addressesTom(String words) {
        Matcher names = NAMES.matcher(order.normalize(words));
        // Only the first name found counts, so "tom and jerry" addresses Tom.
        return names.find() && names.group(1).equals("tom");
    }

    public static boolean addressesJerry(String words) {
        Matcher names = NAMES.matcher(order.normalize(words));
        return names.find() && !names.group(1).equals("tom");
    }

    public boolean listening(long tick) {
        return tomAddressed != Long.MIN_VALUE && tick >= tomAddressed && tick - tomAddressed <= 160;
    }

    public boolean targetsTom(String words, long tick) {
        String text = order.normalize(words).strip();
        if (addressesTom(text)) return true;
        boolean active = listening(tick);
        Matcher names = NAMES.matcher(text);
        // While listening, text naming Jerry goes to Tom only if it is recognised as a hug order
        // and does not open with Jerry's name after optional greetings. So "hug jerry" stays with
        // Tom, but "hey jerry" does not.
        if (names.find() && (!active || order.recognize(text) != order.HUG || DIRECT_JERRY.matcher(text).matches())) {
            return false;
        }
        return active;
    }

    public boolean routeToTom(String words, long tick) {
        boolean target = targetsTom(words, tick);
        // Naming Tom restarts the window, and words not for Tom close it. Follow-ups that don't
        // name Tom keep the original start.
        if (target && addressesTom(words)) tomAddressed = tick;
        else if (!target) tomAddressed = Long.MIN_VALUE;
        return target;
    }
}
