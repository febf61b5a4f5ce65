/*
 * Times one spoken or typed turn. begin sets a listening delay from the prompt's length, ready and
 * answer gate the reply, and kind reports the phase for any tick.
 */
package com.evtenia.jerry.ai;

/** Turn timing shared by spoken and typed submissions. */
public final class listening {
    public static final int QUESTION_TICKS = 14;
    public static final int ANSWER_TICKS = 24;
    public static final int SHORTEST = 20;
    public static final int LONGEST = 60;

    private long started = -1L;
    private long answered = -1L;
    private int listening;

    public static int duration(String words) {
        String text = words == null ? "" : words.strip();
        int length = text.codePointCount(0, text.length());
        // The delay is code points divided by 3, clamped to 20..60: 30 gives 20, 90 gives 30 and
        // 300 gives 60. A null prompt counts as empty.
        return Math.max(SHORTEST, Math.min(LONGEST, length / 3));
    }

    public void begin(long now, String prompt) {
        started = now; answered = -1L; listening = duration(prompt);
    }

    public boolean ready(long now) {
        return started >= 0L && now >= started + QUESTION_TICKS + listening;
    }

    public void answer(long now) {
        if (ready(now)) answered = now;
    }

    /** 0 closed, 1 question, 2 answer, 3 listening. */
    public int kind(long now) {
        if (started < 0L || now < started) return 0;
        if (answered >= 0L) return now < answered + ANSWER_TICKS ? 2 : 0;
        // An unanswered turn closes 600 ticks after start. kind reports 3 from tick 14 on, even
        // before ready holds.
        if (now >= started + 600L) return 0;
        return now < started + QUESTION_TICKS ? 1 : 3;
    }

    public void cancel() { answered = -1L; started = -1L; }
}
