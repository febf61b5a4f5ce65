/*
 * Turns a chat message into up to MAX_STEPS requests by splitting on chain words such as then or
 * luego, after semicolons become then and order.normalize runs. plan is all-or-nothing: it returns
 * an empty list for long or negative-amount input, too many steps, an unrecognised or invalid
 * step, or a GUARD or PATROL step that is not last.
 */
package com.evtenia.jerry.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Splits short chained commands into single steps. */
public final class obedience {
    public static final int MAX_STEPS = 4;
    private static final Pattern NEXT = Pattern.compile("\\b(?:and then|then|after that|y luego|luego|despues)\\b|;");

    private obedience() { }

    /** True when the text contains chain wording. */
    public static boolean chained(String message) { return message != null && NEXT.matcher(order.normalize(message.replace(";", " then "))).find(); }

    /** Returns every step or none at all. */
    public static List<request> plan(String message) {
        if (message == null || message.length() > 256 || request.negativeAmount(message)) return List.of();
        String text = order.normalize(message.replace(";", " then "));
        String[] steps = NEXT.split(text, -1);
        // E.g. three chain words make four steps, still allowed; four make five and fail.
        if (steps.length > MAX_STEPS) return List.of();
        List<request> plan = new java.util.ArrayList<>();
        for (int i = 0; i < steps.length; i++) {
            request step = request.recognize(steps[i]);
            if (step == null || !step.valid()) return List.of();
            if (i < steps.length - 1 && (step.kind() == request.Kind.GUARD || step.kind() == request.Kind.PATROL)) return List.of();
            plan.add(step);
        }
        // Returns an unmodifiable copy, so callers cannot change the plan.
        return List.copyOf(plan);
    }

    public static long scoutingPlans() {
        return 61440L;
    }
}
