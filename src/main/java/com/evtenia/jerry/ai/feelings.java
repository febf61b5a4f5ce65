/*
 * Holds three scalars kept within 0–100 by clamp, plus a timed emotion with intensity and a joy
 * countdown. react applies fixed deltas for discrete events, interpret applies deltas scaled by
 * intensity, tick only counts the timers down and settle adds slow drift. idleFace and mood read
 * this state in priority order, and snapshot and restore round-trip it as an int array.
 */
package com.evtenia.jerry.ai;

// Scalar emotional model: trust, stress and loneliness plus a short-lived
// emotion and joy response.
public final class feelings {
    public enum Event { PRAISE, FOOD, PET, CROWD, SCOLD, FAVOR_OTHER, QUESTION,
        APOLOGY, LOSS, REUNION, NOISE }

    private int trust = 55;
    private int stress = 8;
    private int loneliness;
    private int joyTicks;
    private emotion currentEmotion = emotion.NEUTRAL;
    private int emotionTicks;
    private int intensity;

    public emotion emotion() {
        // Once emotionTicks reaches 0 this reports NEUTRAL, even though currentEmotion still holds
        // the old value.
        return emotionTicks > 0 ? currentEmotion : emotion.NEUTRAL;
    }

    /** Accepts an already-classified reaction and adjusts the scalars accordingly. */
    public void interpret(emotion emotion, int intensity, int seconds) {
        if (emotion == emotion.NEUTRAL || intensity <= 0) {
            return;
        }
        // emotionTicks is seconds times 20, clamped to 20–900: 2 s gives 40, 0 s gives 20 and 60 s
        // gives 900.
        this.intensity = Math.max(0, Math.min(100, intensity));
        currentEmotion = emotion;
        emotionTicks = Math.max(20, Math.min(900, seconds * 20));
        if (emotion.positive()) {
            joyTicks = Math.max(joyTicks, emotionTicks);
            // Integer division: at intensity 70, trust rises 3, stress falls 6 and loneliness
            // falls 4. Emotions not listed here change only the timers.
            trust += 1 + this.intensity / 35;
            stress -= 2 + this.intensity / 15;
            loneliness -= 4;
        } else if (emotion == emotion.CALM) {
            stress -= 3 + this.intensity / 12;
            trust += 2;
        } else if (emotion == emotion.SAD || emotion == emotion.AFRAID
                || emotion == emotion.JEALOUS) {
            // These emotions cancel joy. At intensity 36, stress rises 4, and AFRAID leaves trust
            // unchanged.
            joyTicks = 0;
            stress += 2 + this.intensity / 18;
            if (emotion == emotion.SAD || emotion == emotion.JEALOUS) {
                trust -= 2;
            }
        }
        clamp();
    }

    public int trust() {
        return trust;
    }

    public int stress() {
        return stress;
    }

    public int loneliness() {
        return loneliness;
    }

    public void react(Event event) {
        // Any interpreted emotion is dropped. Joy is overwritten rather than maxed, so every other
        // event clears it.
        emotionTicks = 0;
        joyTicks = switch (event) {
            case PRAISE, FOOD, PET, REUNION -> 160;
            default -> 0;
        };
        switch (event) {
            case PRAISE -> {
                trust += 3;
                stress -= 5;
                loneliness -= 8;
            }
            case FOOD -> {
                trust += 4;
                stress -= 6;
                loneliness -= 4;
            }
            case PET -> {
                trust += 2;
                stress -= 4;
                loneliness -= 10;
            }
            case REUNION -> {
                stress -= 8;
                loneliness -= 20;
            }
            case CROWD -> stress += 9;
            case SCOLD -> {
                trust -= 5;
                stress += 12;
            }
            case FAVOR_OTHER -> {
                trust -= 7;
                stress += 15;
                loneliness += 10;
            }
            case QUESTION -> stress += 6;
            case APOLOGY -> {
                trust += 4;
                stress -= 9;
            }
            case LOSS -> {
                stress += 20;
                loneliness += 15;
            }
            case NOISE -> stress += 3;
        }
        clamp();
    }

    public void tick() {
        // Only the two timers change here; trust, stress and loneliness drift only through settle.
        if (joyTicks > 0) {
            joyTicks--;
        }
        if (emotionTicks > 0) {
            emotionTicks--;
        }
    }

    /** Clears only the temporary expression, retaining trust, stress and loneliness. */
    public void clearResponse() {
        currentEmotion = emotion.NEUTRAL;
        intensity = 0;
        emotionTicks = 0;
        joyTicks = 0;
    }

    /** Caps stress and loneliness at 20 and clears the temporary response timers. */
    public void restAfterCycle() {
        stress = Math.min(20, stress);
        loneliness = Math.min(20, loneliness);
        joyTicks = 0;
        emotionTicks = 0;
    }

    public void settle(boolean ownerNearby, boolean resting) {
        loneliness += ownerNearby ? -2 : 1;
        // Resting lowers stress by 2 whatever the owner does, a nearby owner alone lowers it by 1,
        // and otherwise stress stays put.
        stress -= resting ? 2 : ownerNearby ? 1 : 0;
        clamp();
    }

    public int idleFace(int overkill, int jealousy) {
        // An emotion of intensity below 15 is ignored here and in mood.
        if (emotionTicks > 0 && intensity >= 15) {
            return currentEmotion.face(overkill);
        }
        if (stress >= 70) {
            // High stress shows face 4 when overkill is at least 4, otherwise 5.
            return overkill >= 4 ? 4 : 5;
        }
        if (joyTicks > 0 && stress < 60) {
            return emotion.HAPPY.face(overkill);
        }
        // Overkill 1 uses its own order, ending in face 9 for high trust. For other values the
        // fallback is face 3 at 5 or more, face 12 at exactly 4 and face 1 otherwise, so overkill
        // 2 with no other trigger gives 1.
        if (overkill == 1) {
            return loneliness > 45 || trust < 30
                    ? 6
                    : jealousy >= 25 ? 2
                    : trust >= 65 ? 9
                    : 0;
        }
        if (loneliness > 45 || trust < 30) {
            return 6;
        }
        if (jealousy >= 25) {
            return 2;
        }
        return overkill >= 5
                ? 3
                : overkill <= 3 ? 1 : 12;
    }

    public String mood(int overkill, int jealousy) {
        if (emotionTicks > 0 && intensity >= 15) {
            return currentEmotion.label();
        }
        if (stress >= 70) {
            return "agitated";
        }
        // Unlike idleFace, jealousy comes before loneliness here, and overkill of 5 or more wins
        // over joy.
        if (jealousy >= 25) {
            return "jealous";
        }
        if (loneliness > 45) {
            return "lonely";
        }
        if (trust < 30) {
            return "wary";
        }
        if (overkill >= 5) {
            return "unsettlingly calm";
        }
        if (joyTicks > 0 && stress < 60) {
            return "happy";
        }
        if (stress > 35) {
            return "uneasy";
        }
        return trust >= 65 ? "affectionate" : "comfortable";
    }

    public int[] snapshot() {
        // restore reads the values in this same order.
        return new int[] {trust, stress, loneliness, joyTicks, currentEmotion.ordinal(),
                emotionTicks, intensity};
    }

    public void restore(int[] raw) {
        // The emotion is cleared first, so an array shorter than 3 clears it but keeps the
        // scalars. Lengths 4 to 6 restore joy but no emotion. The ordinal and the timers are
        // clamped, and clamp bounds the scalars.
        currentEmotion = emotion.NEUTRAL;
        intensity = 0;
        emotionTicks = 0;
        if (raw.length < 3) {
            return;
        }
        trust = raw[0];
        stress = raw[1];
        loneliness = raw[2];
        joyTicks = raw.length >= 4 ? Math.max(0, Math.min(900, raw[3])) : 0;
        if (raw.length >= 7) {
            currentEmotion = emotion.values()[Math.max(0, Math.min(
                    emotion.values().length - 1, raw[4]))];
            emotionTicks = Math.max(0, Math.min(900, raw[5]));
            intensity = Math.max(0, Math.min(100, raw[6]));
        }
        clamp();
    }

    private void clamp() {
        trust = Math.max(0, Math.min(100, trust));
        stress = Math.max(0, Math.min(100, stress));
        loneliness = Math.max(0, Math.min(100, loneliness));
    }
}
