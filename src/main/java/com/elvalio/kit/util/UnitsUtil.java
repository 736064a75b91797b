/*
 * Static float conversions between metric and imperial units of length, mass, speed and pace. Each
 * method multiplies or divides by a single constant; double constants are computed in double and
 * then narrowed to float.
 */
package com.elvalio.kit.util;

/**
 * Utilities to convert between various common units of measurement.
 */
public class UnitsUtil {
	
	public static float centimetersToInches(float centimeters){
		return (float) (0.393700787*centimeters);
	}
	
	public static float feetToInches(float feet) {
		return feet * 12.f;
	}
	
	public static float feetToMeters(float feet){
		return (float) (0.3048*feet);
	}
	
	public static float inchesToCentimeters(float inches) {
		return inches * 2.54f;
	}
	
	public static float inchesToFeet(float inches) {
		return inches / 12.f;
	}
	
	public static float inchesToMeters(float inches) {
		return inches * .0254f;
	}
	
	public static float kilogramsToPounds(float kg){
		return kg * 2.2046225f;
	}

	public static float kilometersToMiles(float kilometers){
		return (float) (0.621371192*kilometers);
	}
	
	/** Converts meters per second to miles per hour */
	public static float metersPerSecondToMPH(float metersPerSecond){
		return metersPerSecond*2.2369363f;
	}
	
	public static float metersToFeet(float meters){
		return (float) (3.2808399*meters);
	}
	
	public static float metersToInches(float meters){
		return (float) (39.3700787*meters);
	}
	
	public static float metersToMiles(float meters){
		// Uses a short factor, so 1000 m gives 0.621 mi, slightly below the 0.621371 that
		// kilometersToMiles gives for 1 km.
		return (float) (0.000621*meters);
	}
	
	public static float milesToKilometers(float miles){
		return (float) (1.609344*miles);	
	}
	
	public static float milesToMeters(float miles){
		return (float) (1609.344*miles);
	}
	
	public static float minPerMileToMinPerKilometer(float minutesPerMile) {
		// Multiplying by miles per kilometer converts a pace, so 10 min/mile becomes about 6.21
		// min/km.
		return minutesPerMile * 0.6213712f;
	}
	
	/**
	 * Converts from miles per hour to kilometers per hour.
	 */
	public static float mphToKph(float mph) {
		return mph * 1.609344f;
	}
	
	public static float mphToMinutesPerKilometer(float mph) {
		// Non-positive speeds return 0 rather than dividing by zero. 37.282272 equals 60 /
		// 1.609344, so 10 mph gives about 3.73 min/km.
		return (mph > 0) ? 37.282272f / mph : 0f;
	}
	
	public static float mphToMinutesPerMile(float mph) {
		// Uses the same zero guard; 6 mph gives 10 min/mile.
		return (mph > 0) ? 60f / mph : 0f;
	}
	
	public static float poundsToKilograms(float pounds){
		return (float) (0.45359237*pounds);
	}
	
}
