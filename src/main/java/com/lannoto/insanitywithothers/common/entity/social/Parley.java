package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.network.chat.Component;

/**
 * Says a scripted sequence of lines one at a time: each line is spoken once,
 * then the script waits until the speaker stops talking plus a short beat
 * before moving on.
 */
public final class Parley {

    /** Ticks to wait after a line has finished before it counts as said. */
    private static final int BEAT = 10;

    /**
     * Because done only moves forward, saidThrough(k) also implies every lower step is done.
     */
    private int done = 0;      // count of completed steps; step k runs when done == k
    private int pending = -1;  // the step index whose line has been spoken, awaiting release
    private int hold = 0;

    /** Forget all progress. */
    public void reset() { done = 0; pending = -1; hold = 0; }

    /** True once step [index] has been said through. */
    public boolean saidThrough(int index) { return done > index; }

    /**
     * Run step [index]: speak its line once, then wait until the speaker has
     * stopped talking and the beat has passed. Returns true once the step is
     * done. Call once per tick.
     */
    public boolean say(int index, PlayerMimic who, Component text) {
        // Calling with an index below done returns true at once and speaks nothing.
        if (done > index) return true;
        // Any index other than the pending one speaks at once, so steps must be called in order or
        // a line can be repeated.
        if (pending != index) {
            who.speak(text);
            pending = index;
            hold = BEAT;
            return false;
        }
        // The beat counts down only after the speaker has gone quiet.
        if (who.isStillTalking()) return false;
        // With BEAT 10, the step finishes on the tenth quiet call after the line was spoken.
        if (--hold > 0) return false;
        done = index + 1;
        return true;
    }

}
