package com.elvalio.app.model.googlefit;

/**
 * One day of activity read from Google Fit: the day's span in epoch milliseconds, its steps, the
 * active energy (calories expended less the basal rate), the resting (basal) energy and the
 * minutes spent active.
 */
public class DailyActivityEntry {
    private long startTime;
    private long endTime;
    private int steps;
    private float activeEnergy;
    private float restingEnergy;
    private int activeMinutes;

    public DailyActivityEntry(long startTime, long endTime, int steps, float activeEnergy, float restingEnergy, int activeMinutes) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.steps = steps;
        this.activeEnergy = activeEnergy;
        this.restingEnergy = restingEnergy;
        this.activeMinutes = activeMinutes;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getSteps() {
        return steps;
    }

    public float getActiveEnergy() {
        return activeEnergy;
    }

    public float getRestingEnergy() {
        return restingEnergy;
    }

    public int getActiveMinutes() {
        return activeMinutes;
    }
}
