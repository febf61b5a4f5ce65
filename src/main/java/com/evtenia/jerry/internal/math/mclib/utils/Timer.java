/*
 * A millisecond deadline timer: mark arms it with a deadline of now plus a duration, check is true
 * only while armed and past that deadline, and checkReset also disarms it on success. checkRepeat
 * arms the timer if it is idle, so polling it steadily returns true about once per duration.
 */
package com.evtenia.jerry.internal.math.mclib.utils;

public class Timer
{
    public long duration;
    public long time;
    public boolean enabled;

    public Timer(long duration)
    {
        this.duration = duration;
    }

    /**
     * Negative once the deadline has passed; before any mark, time is 0, so this is minus the
     * current time.
     */
    public long getRemaining()
    {
        return this.time - System.currentTimeMillis();
    }

    public void mark()
    {
        this.mark(this.duration);
    }

    public void mark(long duration)
    {
        this.enabled = true;
        this.time = System.currentTimeMillis() + duration;
    }

    public void reset()
    {
        this.enabled = false;
    }

    public boolean checkReset()
    {
        boolean check = this.check();

        if (check)
        {
            this.reset();
        }

        return check;
    }

    public boolean check()
    {
        return this.enabled && this.isTime();
    }

    public boolean isTime()
    {
        return System.currentTimeMillis() >= this.time;
    }

    /**
     * Example: with duration 500 and a first call at t=0, the timer arms for 500, the first call
     * at or after 500 returns true and disarms it, and the next call re-arms from that moment.
     */
    public boolean checkRepeat()
    {
        if (!this.enabled)
        {
            this.mark();
        }

        return this.checkReset();
    }
}
