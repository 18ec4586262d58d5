/*
 * Keeps a single running flag and turns each lifecycle event into a service action. Callers act on
 * the returned Action and can read running() for the current state.
 */
package com.elvinex.d2r;

/** Pure transition rules for the foreground service. */
public final class GenServicePolicy {

    public enum Event {
        STARTED,
        FINISHED,
        FAILED,
        CANCELLED
    }

    public enum Action {
        NONE,
        START,
        STOP
    }

    private boolean running;

    public boolean running() {
        return running;
    }

    public Action apply(Event event) {
        if (event == null) return Action.NONE;
        switch (event) {
            case STARTED:
                if (running) return Action.NONE;
                running = true;
                return Action.START;
            case FINISHED:
            case FAILED:
            case CANCELLED:
                // FINISHED, FAILED and CANCELLED all end a run, and an end event while already
                // stopped returns NONE instead of a second STOP.
                if (!running) return Action.NONE;
                running = false;
                return Action.STOP;
            default:
                return Action.NONE;
        }
    }
}
