/*
 * Models one phase of a workout routine as an ordered list of segments plus a list of triggers,
 * filled from JSON by fromJson, and derives totals such as seconds, miles and interval count from
 * them. getNextIntervalInSequence walks every interval in play order, expanding segment repeats,
 * with iterator indexes stored on the phase itself, so a walk must begin with a null argument. The
 * inner LiveRoutinePhase wraps a phase for a running workout: it builds one live segment per
 * segment, tracks the current one by index, and passes matching triggers to a TriggerHandler as
 * time, distance or events arrive.
 */
package com.elvalio.kit.routines;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.workout.WorkoutEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoutinePhase {
	private static final String TAG = "RoutinePhase";

	/**
	 * Non-static inner class, so each instance is created through a RoutinePhase instance; it
	 * holds the per-workout state while the wrapped phase keeps the definition.
	 */
	public class LiveRoutinePhase
	{
        int workoutType;
        RoutinePhase routinePhase;

        /**
         * One live wrapper per segment of the phase, in the same order, so an index here matches
         * the index passed to getSegment.
         */
        ArrayList<RoutineSegment.LiveRoutineSegment> aryActiveSegments;
        /**
         * Index into aryActiveSegments; the getters treat -1 as no current segment, and it starts
         * at 0 when nothing has been set.
         */
        int currentActiveSegment;

        boolean hasStarted;
        boolean isMainPhase;
        /**
         * Stored for callers only; no method here uses it in a calculation.
         */
        float startingSeconds;

        //live metrics used for triggers
        float elapsedSeconds;

        public LiveRoutinePhase(RoutinePhase routinePhase)
        {
            this.routinePhase = routinePhase;

            aryActiveSegments = new ArrayList<RoutineSegment.LiveRoutineSegment>();
            for (int i = 0, j = this.routinePhase.getNumSegments();
                 i < j; i++) {
                RoutineSegment rs = this.routinePhase.getSegment(i);
                // The live segment is built through the segment instance with rs.new because
                // LiveRoutineSegment is an inner class of RoutineSegment.
                RoutineSegment.LiveRoutineSegment lrs = rs.new LiveRoutineSegment(rs);
                aryActiveSegments.add(lrs);
            }
        }

        public RoutinePhase getRoutinePhase() {
            return routinePhase;
        }
        public String getName() {
            return routinePhase.getName();
        }
        public String getDisplayName() {
            return routinePhase.getDisplayName();
        }

        public void setIsMainPhase(boolean isMain) {
            isMainPhase = isMain;
        }
        public boolean isMainPhase() {
            return isMainPhase;
        }

        //Indicates whether this phase has started
        public boolean hasStarted() { return hasStarted; }
        /**
         * hasStarted is only ever set to true; nothing here resets it.
         */
        public void startPhase() { hasStarted = true; }
        public float getStartingSeconds() {
            return startingSeconds;
        }

        public void setStartingSeconds(float seconds) {
            startingSeconds = seconds;
        }
        public float getElapsedSeconds() {
            return elapsedSeconds;
        }
        public void setElapsedSeconds(float seconds) {
            elapsedSeconds = seconds;
        }

        public void setDurationOverrideAmount(float amount, String type)
        {
        }

        /**
         * Returns the video names of segments that report a video, in segment order; segments
         * without one are skipped, so the list may be empty.
         */
        public ArrayList<String> requestVideoUrlsForRoutineSegments()
        {
            ArrayList<String> aryImageUrlsKeys = new ArrayList<String>();
            int j = aryActiveSegments.size();
            for (int i=0; i < j; i++)
            {
                RoutineSegment.LiveRoutineSegment liveRoutineSegment = aryActiveSegments.get(i);
                if (liveRoutineSegment.hasVideo())
                    aryImageUrlsKeys.add(liveRoutineSegment.getVideoName());
            }
            return aryImageUrlsKeys;
        }

        public RoutineSegment.LiveRoutineSegment getFirstSegment() {
            // Assumes the phase has at least one segment; ArrayList.get throws on an empty list.
            return aryActiveSegments.get(0);
        }

        RoutineSegment.LiveRoutineSegment getCurrentSegment() {
            if (currentActiveSegment != -1) {
                return aryActiveSegments.get(currentActiveSegment);
            }
            return  null;
        }

        /**
         * Looks the segment up with indexOf, so a segment not in this phase leaves the current
         * index unchanged.
         */
        void setCurrentSegment(RoutineSegment.LiveRoutineSegment seg)
        {
            int index = aryActiveSegments.indexOf(seg);
            if (index >= 0)
                currentActiveSegment = index;
        }

        /**
         * Returns null at the last segment or when there is no current segment, so callers can use
         * null as the end of the phase.
         */
        RoutineSegment.LiveRoutineSegment getNextSegment() {
            RoutineSegment.LiveRoutineSegment seg = null;
            if (currentActiveSegment != -1 && currentActiveSegment < aryActiveSegments.size() - 1) {
                seg = aryActiveSegments.get(currentActiveSegment + 1);
            }
            return seg;
        }

        RoutineSegment.LiveRoutineSegment getPreviousSegment() {
            RoutineSegment.LiveRoutineSegment seg = null;
            if (currentActiveSegment != -1 && currentActiveSegment > 0) {
                seg = aryActiveSegments.get(currentActiveSegment - 1);
            }
            return seg;
        }

        /**
         * Passes every trigger whose event type equals eventType to the handler, in trigger order,
         * without looking at its threshold.
         */
        public void checkTriggersForEvent(WorkoutEvent.WorkoutEventType eventType, RoutineTrigger.TriggerHandler handler)
        {
            int j = routinePhase.getTriggerCount();
            for(int i = 0; i < j; i++)
            {
                RoutineTrigger trigger = routinePhase.getTriggerAtIndex(i);
                if (trigger.getEventType() == eventType)
                {
                    DebugLog.i(TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");
                    handler.processTriggerAction(trigger);
                }
            }
        }

        /**
         * Fires each WORKOUTTIMER trigger whose threshold, truncated to whole seconds, is at or
         * below seconds; for example a threshold of 59.9 becomes 59 and fires from seconds 59
         * onward. Every call past the threshold passes the same trigger to the handler again.
         */
        public void checkTriggersForSecondsElapsed(int seconds, RoutineTrigger.TriggerHandler handler) {
            int j = routinePhase.getTriggerCount();
            for (int i = 0; i < j; i++) {
                RoutineTrigger trigger = routinePhase.getTriggerAtIndex(i);
                if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTTIMER) {
                    if ((int) trigger.getThresholdValue() <= seconds) {
                        DebugLog.i(TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");
                        handler.processTriggerAction(trigger);
                    }
                }
            }
        }

        /**
         * Fires each WORKOUTDISTANCE trigger whose threshold is at or below the given miles, so a
         * threshold of 1.5 fires at 1.5 miles and on every later call.
         */
        public void checkTriggersForDistanceElapsed(float miles, RoutineTrigger.TriggerHandler handler) {
            int j = routinePhase.getTriggerCount();
            for (int i = 0; i < j; i++) {
                RoutineTrigger trigger = routinePhase.getTriggerAtIndex(i);
                if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE) {
                    if (trigger.getThresholdValue() <= miles) {
                        DebugLog.i(TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");
                        handler.processTriggerAction(trigger);
                    }
                }
            }
        }
	}

    String description;
    String name;
    String displayName;

    /**
     * Cursor for getNextIntervalInSequence: segment index, 1-based repeat count within that
     * segment, and interval index within the segment. Shared by all callers of that method on this
     * phase.
     */
    int iteratorCurrentSegmentIndex;
    int iteratorCurrentSegmentRepeat;
    int iteratorCurrentIntervalIndex;
	
	ArrayList<RoutineSegment> arySegments;
    ArrayList<RoutineTrigger> aryTriggers;


	public RoutinePhase()
	{
		arySegments = new ArrayList<RoutineSegment>();
        aryTriggers = new ArrayList<RoutineTrigger>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A non-empty displayName wins; otherwise the name is mapped, such as "WARMUP" to "Warm Up"
     * (case-insensitive) or "Running" to "Run" (startsWith is case-sensitive), and anything else,
     * including a null name, gives "Unknown phase".
     */
    public String getDisplayName() {
        if (displayName != null)
        {
            if (!displayName.equals(""))
                return displayName;
        }

        if (name != null)
        {
            if (name.compareToIgnoreCase("warmup") == 0)
                return "Warm Up";
            else if (name.compareToIgnoreCase("warmdown") == 0)
                return "Warm Down";
            else if (name.startsWith("Core"))
                return "Core";
            else if (name.startsWith("Run"))
                return "Run";
        }
        return "Unknown phase";
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String descrption) {
        this.description = descrption;
    }

    /**
     * Sums each interval's total seconds times its segment's repeat count; for example a segment
     * with 60 s and 30 s intervals repeated 3 times adds 270.
     */
    public float getTotalDurationSeconds()
    {
        float duration = 0f;

        int i, j = arySegments.size();
        for(i = 0; i < j; i++)
        {
            RoutineSegment rs = arySegments.get(i);
            int k, l = rs.getNumIntervals();
            for(k = 0; k < l; k++)
            {
                RoutineInterval ri = rs.getInterval(k);
                float intervalDuration = ri.getTotalDurationSeconds();
                duration += (intervalDuration * rs.getNumRepeats());
            }
        }
        return duration;
    }

    /**
     * Iterates through segments and returns total
     * length of all distance based intervals (in miles)
     * @return total length of all distance base intervals in miles
     */
    float getTotalDurationMiles()
    {
        float duration = 0f;

        int i, j = arySegments.size();
        for(i = 0; i < j; i++)
        {
            RoutineSegment rs = arySegments.get(i);
            int k, l = rs.getNumIntervals();
            for(k = 0; k < l; k++)
            {
                RoutineInterval ri = rs.getInterval(k);
                if (ri.getDurationUnits() == RoutineInterval.RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_MILES)
                {
                    duration += (ri.getDuration() * rs.getNumRepeats());
                }
            }
        }
        return duration;
    }


    /**
     * Returns true as soon as any interval in any segment is measured in miles.
     */
    boolean hasDistanceBasedIntervals()
    {
        boolean hasInterval = false;
        int i, j = arySegments.size();
        for(i = 0; i < j; i++)
        {
            RoutineSegment rs = arySegments.get(i);
            int k, l = rs.getNumIntervals();
            for(k = 0; k < l; k++)
            {
                RoutineInterval ri = rs.getInterval(k);
                if (ri.getDurationUnits() == RoutineInterval.RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_MILES)
                {
                    hasInterval = true;
                    break;
                }
            }
        }
        return hasInterval;
    }

	/**
	 * Only whether riIn is null matters: null restarts at the first segment, any other value
	 * advances one interval. With segment A of two intervals repeated twice and segment B of one
	 * interval, successive calls return A0, A1, A0, A1, B0, then null. Segments with no intervals
	 * are skipped, and a repeat count below 2 plays the segment once.
	 */
	RoutineInterval getNextIntervalInSequence(RoutineInterval riIn) {

        RoutineInterval ri = null;

        //Called with null argument, reset iterator indexes
        if (riIn != null)
            iteratorCurrentIntervalIndex++;
        else {
            iteratorCurrentSegmentIndex = 0;
            iteratorCurrentSegmentRepeat = 1;
            iteratorCurrentIntervalIndex = 0;
        }

        // Each pass either finds an interval, moves to the next repeat, or moves to the next
        // segment, so the loop ends once the segment index passes the last segment.
        while (ri == null)
        {
            RoutineSegment rs = iteratorCurrentSegmentIndex < arySegments.size()
                    ? getSegment(iteratorCurrentSegmentIndex) : null;
            if (rs == null)
                break;

            int totalIntervalsInSegment = rs.getNumIntervals();
            if (iteratorCurrentIntervalIndex < totalIntervalsInSegment) {
                ri = rs.getInterval(iteratorCurrentIntervalIndex);
            }
            else if (iteratorCurrentSegmentRepeat < rs.getNumRepeats()) {
                iteratorCurrentSegmentRepeat++;
                iteratorCurrentIntervalIndex = 0;
            }
            else {
                iteratorCurrentSegmentIndex++;
                iteratorCurrentIntervalIndex = 0;
                iteratorCurrentSegmentRepeat = 1;
            }
        }
		return ri;
	}

	void addSegment(RoutineSegment rs)
	{
		arySegments.add(rs);
	}

	/**
	 * Inserts a segment, not an interval, at position; ArrayList.add throws unless position is
	 * between 0 and the segment count.
	 */
	void insertInterval(RoutineSegment rs, int position) {
		arySegments.add(position, rs);
	}
	public RoutineSegment getSegment(int nIndex)
	{
		return arySegments.get(nIndex);
	}
	
	public int getNumSegments()
	{
		return arySegments.size();
	}
	
	/**
	 * Counts each segment's intervals once, ignoring repeats.
	 */
	public int getNumIntervals()
	{
		int totalIntervals = 0;
		int j, k = arySegments.size();
		for(j = 0; j < k; j++)
		{
			RoutineSegment rs = arySegments.get(j);
			totalIntervals += rs.getNumIntervals();
		}
		return totalIntervals;
	}

	void deleteSegment(int index) {
		arySegments.remove(index);
	}

    /**
     * Removes segments only; triggers stay until clearTriggers.
     */
    void clear()
    {
        arySegments.clear();
    }

	/**
	 * Indexes outside the list are ignored. Because the segment is removed before it is
	 * reinserted, to is its index in the final list: moving 0 to 2 in [A,B,C] gives [B,C,A].
	 */
	void moveSegment(int from, int to) {
		if (from < 0 || from >= arySegments.size())
			return;
		if (to < 0 || to >= arySegments.size())
			return;
		
		RoutineSegment rs = arySegments.get(from);
		arySegments.remove(from);
		arySegments.add(to, rs);
	}

    void clearTriggers()
    {
        aryTriggers.clear();
    }

    void addTrigger(RoutineTrigger trigger)
    {
        aryTriggers.add(trigger);
    }

    int getTriggerCount()
    {
        return aryTriggers.size();
    }

    RoutineTrigger getTriggerAtIndex(int index)
    {
        // An index past the end gives null; a negative index still throws from ArrayList.get.
        if (index < aryTriggers.size())
            return aryTriggers.get(index);
        return null;
    }

    /**
     * Keys that are absent leave the matching field unchanged. The segment and trigger lists are
     * replaced only when their arrays are found, so loading into an existing phase without
     * "setList" keeps the old segments.
     */
    void fromJson(JSONObject obj)
    {
        if (obj.has("title")) {
            setName(JSONUtils.getString(obj, "title"));
        }

        if (obj.has("description")) {
            setDescription(JSONUtils.getString(obj, "description"));
        }

        if (obj.has("display_name")) {
            setDisplayName(JSONUtils.getString(obj, "display_name"));
        }

        JSONArray jaSets = JSONUtils.getJSONArray(obj, "setList");
        if (jaSets != null)
        {
            arySegments.clear();

            int i, j = jaSets.length();
            for(i = 0; i < j; i++)
            {
                JSONObject jo = JSONUtils.getJSONObjectFromArray(jaSets, i);
                // Each array element is parsed by its own RoutineSegment.fromJson and appended in
                // array order, which sets play order.
                RoutineSegment sets = new RoutineSegment();
                sets.fromJson(jo);
                addSegment(sets);
            }
        }

        jaSets = JSONUtils.getJSONArray(obj, "triggerList");
        if (jaSets != null)
        {
            aryTriggers.clear();

            int i, j = jaSets.length();
            for (i = 0; i < j; i++)
            {
                JSONObject jo = JSONUtils.getJSONObjectFromArray(jaSets, i);
                RoutineTrigger trigger = new RoutineTrigger();
                trigger.fromJson(jo);
                addTrigger(trigger);
            }
        }
    }

    void toJson(JSONObject obj){}
    public String getId(){ return null; }
    public String getActivityType(){ return null; }
}
