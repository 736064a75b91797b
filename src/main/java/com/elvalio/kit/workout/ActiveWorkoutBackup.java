package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.util.DateUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

/**
 * Keeps a copy of the workout being recorded in a CSV file, so a workout cut short by the app being
 * killed can be saved on the next start. The file is opened when recording starts, added to on
 * every timer tick, and deleted once the workout is saved. Each line starts with its kind:
 * W (id, type, start time in ms, 1 if indoors), S (a snapshot), L (a split), and T (the running
 * totals; the last one wins). Numbers are written with String.valueOf, so they read back exactly.
 */
public class ActiveWorkoutBackup {

	private static final String TAG = "ActiveWorkoutBackup";
	private static final String BACKUP_FILE_NAME = "active_workout_backup.csv";

	private static Writer writer;
	private static int snapshotsWritten;
	private static int splitsWritten;

	static File getBackupFile(Context context) {
		return new File(context.getFilesDir(), BACKUP_FILE_NAME);
	}

	public static boolean doesBackupExist(Context context) {
		File file = getBackupFile(context);
		return file.exists() && file.length() > 0;
	}

	/**
	 * Starts a new backup for the workout, replacing any earlier file. startTime must be set.
	 */
	public static synchronized void openWorkoutBackupFile(Context context, Workout workout) {
		closeWriter();
		snapshotsWritten = 0;
		splitsWritten = 0;
		try {
			writer = new BufferedWriter(new FileWriter(getBackupFile(context), false));
			writeLine("W", workout.workoutId, workout.workoutType, workout.startTime.getTime(),
					workout.isLocationIndoors() ? 1 : 0);
			writer.flush();
		} catch (IOException e) {
			DebugLog.e(TAG, "openWorkoutBackupFile: " + e);
			closeWriter();
		}
	}

	/**
	 * Adds the snapshots and splits recorded since the last call, then the current totals. Does
	 * nothing when no backup is open.
	 */
	public static synchronized void appendWorkoutData(Workout workout) {
		if (writer == null) {
			return;
		}
		try {
			for (; snapshotsWritten < workout.snapshotArray.size(); snapshotsWritten++) {
				WSnapshot s = workout.snapshotArray.get(snapshotsWritten);
				writeLine("S", s.elapsedSeconds, s.currBPM, s.miles, s.speed, s.calories, s.latitude, s.longitude, s.altitude);
			}
			for (; splitsWritten < workout.splitsArray.size(); splitsWritten++) {
				WSplit l = workout.splitsArray.get(splitsWritten);
				writeLine("L", l.type, l.totalSeconds, l.totalGPSDistance, l.totalFootpodDistance, l.totalBikeSensorDistance,
						l.totalBeats, l.bpmReadCount, l.latitude, l.longitude);
			}
			writeLine("T", workout.elapsedSeconds, workout.distance, workout.calories, workout.totalBeats, workout.bpmReadCount,
					workout.maxBPM, workout.minBPM, workout.maxspeed, workout.altitudeStart, workout.altitudeEnd,
					workout.altitudeMax, workout.altitudeMin, workout.timeInOtherZones, workout.timeInAboveZones,
					workout.timeInBelowZones, workout.elapsedSecondsForReadingInterval);
			writer.flush();
		} catch (IOException e) {
			DebugLog.e(TAG, "appendWorkoutData: " + e);
		}
	}

	/**
	 * Ends the backup once the workout has been saved, deleting the file.
	 */
	public static synchronized void closeWorkoutBackupFile(Context context, ActiveWorkout activeWorkout) {
		DebugLog.i(TAG, "closing backup of workout " + activeWorkout.getWorkout().getWorkoutId());
		closeWriter();
		getBackupFile(context).delete();
	}

	/**
	 * Rebuilds the workout from the backup, adds it to the history as a local workout, saves it to
	 * its file and deletes the backup. A line cut short when the app was killed is skipped. A backup
	 * with no totals line holds no recorded time and is only deleted.
	 */
	public static synchronized void restoreWorkoutFromCSVBackup(Context context) {
		File file = getBackupFile(context);
		Workout workout = null;
		String[] totals = null;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] v = line.split(",");
				try {
					if (v[0].equals("W")) {
						workout = new Workout(context);
						workout.clearData();
						workout.workoutId = v[1];
						workout.workoutType = Integer.parseInt(v[2]);
						workout.setWorkoutType(WorkoutTypeDefManager.getWorkoutTypeDefinition(workout.workoutType, 0));
						workout.startTime = new Date(Long.parseLong(v[3]));
						workout.workoutLocation = "1".equals(v[4]) ? WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS
								: WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS;
					}
					else if (workout != null && v[0].equals("S")) {
						workout.snapshotArray.add(new WSnapshot(Float.parseFloat(v[2]), Float.parseFloat(v[3]),
								Float.parseFloat(v[4]), Float.parseFloat(v[5]), Double.parseDouble(v[6]),
								Double.parseDouble(v[7]), Integer.parseInt(v[1]), Float.parseFloat(v[8])));
					}
					else if (workout != null && v[0].equals("L")) {
						WSplit split = new WSplit();
						split.type = Integer.parseInt(v[1]);
						split.totalSeconds = Integer.parseInt(v[2]);
						split.totalGPSDistance = Float.parseFloat(v[3]);
						split.totalFootpodDistance = Float.parseFloat(v[4]);
						split.totalBikeSensorDistance = Float.parseFloat(v[5]);
						split.totalBeats = Integer.parseInt(v[6]);
						split.bpmReadCount = Integer.parseInt(v[7]);
						split.latitude = Double.parseDouble(v[8]);
						split.longitude = Double.parseDouble(v[9]);
						workout.splitsArray.add(split);
					}
					else if (v[0].equals("T") && v.length == 17) {
						Float.parseFloat(v[16]);	// the line is whole
						totals = v;
					}
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					DebugLog.e(TAG, "skipping incomplete backup line: " + line);
				}
			}
		} catch (IOException e) {
			DebugLog.e(TAG, "restoreWorkoutFromCSVBackup: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					DebugLog.e(TAG, "restoreWorkoutFromCSVBackup: " + e);
				}
			}
		}

		if (workout != null && totals != null) {
			workout.elapsedSeconds = Integer.parseInt(totals[1]);
			workout.distance = Float.parseFloat(totals[2]);
			workout.calories = Float.parseFloat(totals[3]);
			workout.totalBeats = Float.parseFloat(totals[4]);
			workout.bpmReadCount = Float.parseFloat(totals[5]);
			workout.maxBPM = Float.parseFloat(totals[6]);
			workout.minBPM = Float.parseFloat(totals[7]);
			workout.maxspeed = Float.parseFloat(totals[8]);
			workout.altitudeStart = Float.parseFloat(totals[9]);
			workout.altitudeEnd = Float.parseFloat(totals[10]);
			workout.altitudeMax = Float.parseFloat(totals[11]);
			workout.altitudeMin = Float.parseFloat(totals[12]);
			workout.timeInOtherZones = Integer.parseInt(totals[13]);
			workout.timeInAboveZones = Integer.parseInt(totals[14]);
			workout.timeInBelowZones = Integer.parseInt(totals[15]);
			workout.elapsedSecondsForReadingInterval = Integer.parseInt(totals[16]);
			workout.dateUTC = DateUtil.formatDateUTC(workout.startTime);

			DebugLog.i(TAG, "restoring workout " + workout.workoutId + ", " + workout.elapsedSeconds + " s");
			WorkoutHistory.getInstance(context).addWorkout(workout);
			new JsonStreamer(context, null).writeJsonObjectToFile(workout);
		}

		file.delete();
	}

	private static void writeLine(String kind, Object... values) throws IOException {
		StringBuilder line = new StringBuilder(kind);
		for (Object value : values) {
			line.append(',').append(String.valueOf(value));
		}
		writer.write(line.append('\n').toString());
	}

	private static void closeWriter() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				DebugLog.e(TAG, "closeWriter: " + e);
			}
			writer = null;
		}
	}
}
