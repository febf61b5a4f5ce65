/*
 * Tracks a phase from 1 to 6 that advances with elapsed world days, plus a capped pressure and a
 * count of completed cycles. start or setPhase records the first day; until then tick only records
 * the day and does not advance. snapshot and restore carry the state as a long array in a fixed
 * order.
 */
package com.evtenia.jerry.ai;

public final class chronology {
    public enum Period {
        MORNING, AFTERNOON, EVENING, NIGHT, DAWN
    }

    public static final String[] NAMES = {
            "Companion", "Uneasy", "Territorial", "Jealous",
            "Concealing", "Predatory"
    };

    private int phase;
    private int daysInPhase;
    private int ageDays;
    private int pressure;
    private int cycle;
    /**
     * Long.MIN_VALUE marks that no day has been recorded yet.
     */
    private long lastDay = Long.MIN_VALUE;
    private long earlyDay = Long.MIN_VALUE;

    public chronology(int phase) {
        this.phase = clampPhase(phase);
        this.ageDays = this.phase - 1;
    }

    public int phase() {
        return phase;
    }

    public int ageDays() {
        return ageDays;
    }

    public int pressure() {
        return pressure;
    }

    /**
     * One-based: the stored number of wraps plus one.
     */
    public int cycle() {
        return cycle + 1;
    }

    public static int clampPhase(int phase) {
        return Math.max(1, Math.min(6, phase));
    }

    public static long day(long time) {
        return Math.floorDiv(time, 24_000L);
    }

    public static Period period(long time) {
        // For example, time 36,500 is tick 12,500 of its day, so EVENING.
        long tick = Math.floorMod(time, 24_000L);
        if (tick < 6_000L) return Period.MORNING;
        if (tick < 12_000L) return Period.AFTERNOON;
        if (tick < 13_000L) return Period.EVENING;
        if (tick < 23_000L) return Period.NIGHT;
        return Period.DAWN;
    }

    public void start(long worldTime) {
        if (lastDay == Long.MIN_VALUE) {
            lastDay = day(worldTime);
        }
    }

    public void tick(long worldTime, int daysPerPhase) {
        tick(worldTime, daysPerPhase, 6);
    }

    public void tick(long worldTime, int daysPerPhase, int maximumPhase) {
        tick(worldTime, daysPerPhase, maximumPhase, true);
    }

    public void tick(long worldTime, int daysPerPhase, int maximumPhase, boolean repeat) {
        long today = day(worldTime);
        // Elapsed days are capped at 10,000; time running backwards advances nothing but still
        // moves lastDay back.
        if (lastDay != Long.MIN_VALUE && today > lastDay) {
            int elapsed = (int) Math.min(10_000L, today - lastDay);
            ageDays = Math.min(1_000_000, ageDays + elapsed);
            daysInPhase += elapsed;
            int interval = Math.max(1, daysPerPhase);
            int limit = Math.max(1, maximumPhase);
            // At most one phase step per call, however many days passed: with interval 3,
            // daysInPhase 2 and a 5-day jump, the total of 7 moves one phase and leaves 1. The
            // wrap from 6 to 1 starts a new cycle and resets pressure and age; with limit 6 it
            // needs repeat.
            if (daysInPhase >= interval && (phase < limit || limit == 6 && repeat)) {
                if (phase == 6) {
                    phase = 1;
                    cycle = Math.min(1_000_000, cycle + 1);
                    pressure = 0;
                    ageDays = 0;
                } else {
                    phase++;
                }
            }
            daysInPhase %= interval;
        }
        // Runs even when no day passed, so lowering maximumPhase pulls the phase down at once.
        phase = Math.min(phase, Math.max(1, maximumPhase));
        lastDay = today;
    }

    public void react(int amount) {
        pressure = Math.max(0, Math.min(8, pressure + amount));
    }

    public void setPhase(int value, long worldTime) {
        phase = clampPhase(value);
        lastDay = day(worldTime);
        pressure = 0;
        daysInPhase = 0;
        earlyDay = lastDay;
        // Keeps age at least phase - 1 so that restore's cap of phase at age + 1 doesn't undo it:
        // setPhase(4) with age 0 sets age 3.
        ageDays = Math.max(ageDays, phase - 1);
    }

    public long[] snapshot() {
        return new long[]{phase, daysInPhase, ageDays, pressure, lastDay, earlyDay, cycle};
    }

    public void restore(long[] values) {
        // Arrays of any other length are ignored; six values restore cycle as 0.
        if (values.length != 6 && values.length != 7) {
            return;
        }
        phase = clampPhase((int) values[0]);
        daysInPhase = (int) Math.max(0, Math.min(365, values[1]));
        ageDays = (int) Math.max(0, Math.min(1_000_000, values[2]));
        phase = Math.min(phase, ageDays + 1);
        pressure = (int) Math.max(0, Math.min(8, values[3]));
        lastDay = values[4];
        earlyDay = values[5];
        cycle = values.length == 7 ? (int) Math.max(0, Math.min(1_000_000, values[6])) : 0;
    }

}
