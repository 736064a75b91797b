/*
 * Defines integer workout type codes, which WorkoutSummary stores in ecomodule and compares
 * against; for example, OTHER triggers a lookup of a custom type by name. Most codes run from 1 to
 * 83, with 55 unused and with SPIN, POWER, STRETCH and KETTLEBELLS placed out of sequence. RUN,
 * WALK, HIKE, OTHER and GPX_TCX_IMPORT use the powers of two from 128 to 2048, above that range.
 * The file also holds a workout mode constant and an enum for workout location.
 */
package com.elvalio.kit.workout;

public class WorkoutType {

    /**
     * ALL has the value 0, the same as WORKOUT_MODE_BASIC, so the two cannot be told apart as
     * plain ints.
     */
    public static final int ALL = 0;

    public static final int SPIN = 4;
    public static final int CARDIO = 1;

    public static final int BIKE = 2;
    public static final int KETTLEBELLS = 80;
    public static final int POWER = 8;


    public static final int CORE =3;
    public static final int STRETCH = 76;


    public static final int AEROBICS = 10;
    public static final int BADMINTON = 11;
    public static final int BALLET = 12;
    public static final int BASEBALL = 13;
    public static final int BASKETBALL = 14;
    public static final int CROSSCOUNTRYSKIING = 15;
    public static final int CROSSFIT = 16;
    public static final int CURLING = 17;
    public static final int DANCING = 18;
    public static final int DIVING = 19;
    public static final int DOWNHILLSKIING = 20;
    public static final int ELLIPTICAL = 21;
    public static final int ERGOMETER = 22;
    public static final int FOOTBALL = 23;
    public static final int FRISBEE = 24;
    public static final int GOLFING = 25;
    public static final int GYMNASTICS = 26;
    public static final int HANDBALL = 27;
    public static final int HORSEBACKRIDING = 28;
    public static final int ICEHOCKEY = 29;
    public static final int INLINESKATING = 30;
    public static final int INSANITY = 31;
    public static final int JUMPROPE = 32;
    public static final int KAYAKNG= 33;
    public static final int KITESKIING = 34;
    public static final int KITESURFING = 35;
    public static final int MARTIALARTS = 36;
    public static final int MOTORBIKING= 37;
    public static final int MOUNTAINBIKING = 38;
    /**
     * Names such as KAYAKNG are kept as written, and code that refers to these constants depends
     * on the exact spelling.
     */
    public static final int NORDICTRACK = 39;
    public static final int P90X = 40;
    public static final int PADDLEBOARDING = 41;
    public static final int PARAGLIDING = 42;
    public static final int PILATES = 43;
    public static final int ROCKCLIMBING = 44;
    public static final int ROWING = 45;
    public static final int RUGBY = 46;
    public static final int SAILING = 47;
    public static final int SKATEBOARDING= 48;
    public static final int SKATING = 49;
    public static final int SLEDDING = 50;
    public static final int SNOWBOARDING = 51;
    public static final int SNOWSHOEING = 52;
    public static final int SOCCER = 53;
    public static final int SQUASH= 54;
    public static final int SURFING = 56;
    public static final int SWIMMING = 57;
    public static final int TABLETENNIS = 58;
    public static final int TENNIS = 59;
    public static final int TREADMILLRUN = 60;
    public static final int TREADMILLWALK = 61;
    public static final int VOLLEYBALL = 62;
    public static final int WEIGHTLIFTING = 63;
    public static final int WINDSURFING = 64;
    public static final int YOGA = 65;
    public static final int ZUMBA = 66;
    public static final int BOXING = 67;
    public static final int DOGWALKING=68;
    public static final int ICESKATING=69;
    public static final int SKIING =70;
    public static final int BARRE = 71;

    public static final int ROMANTICPLAY = 72;
    public static final int FAMILYPLAY = 73;
    public static final int FOCUST25 = 74;

    public static final int HIIT = 75;

    public static final int TRX = 77;
    public static final int CIRCUITTRAIN = 78;


    /**
     * This code is separate from PADDLEBOARDING (41), and MOUNTAINBIKE (81) is separate from
     * MOUNTAINBIKING (38). A comparison against one of these codes never matches its look-alike.
     */
    public static final int PADDLEBOARD = 79;


    public static final int MOUNTAINBIKE= 81;

    public static final int STAIRSTEPPER = 82;
    public static final int STAIRS= 83;


    public static final int RUN = 128;
    public static final int WALK = 256;
    public static final int HIKE = 512;

    /**
     * When WorkoutSummary reads this code from JSON, it tries to replace it with the type of the
     * definition named by otherWorkoutTypeName.
     */
    public static final int OTHER = 1024;

    public static final int GPX_TCX_IMPORT = 2048;


	/**
	 * This is a mode value rather than a workout type, even though it shares the int space with
	 * the constants above.
	 */
	public static final int WORKOUT_MODE_BASIC = 0;

	/**
	 * Locations are kept as an enum rather than int codes, so they cannot be mixed up with the
	 * type constants.
	 */
	public enum WorkoutLocation {
		WORKOUT_LOCATION_OUTDOORS,
		WORKOUT_LOCATION_INDOORS
	}
}
