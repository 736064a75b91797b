package com.elvalio.kit.util;

/**
 * Fitness tables and formulas for VO2 max (ml/kg/min).
 * <p>
 * The age tables give, for each sex and age group, the median VO2 max and the spread (one
 * standard deviation) of the population. A VO2 max is ranked as its percentile (1 to 99) within
 * the group; the fitness level (0 to 10) is that percentile in tenths, so level 5 is the median.
 * Going the other way, a self-reported fitness level gives the VO2 max at its percentile.
 */
public class TableLookups {

	/** Lower bounds of the age groups. */
	private static final int[] AGE_GROUPS = {0, 30, 40, 50, 60};

	private static final float[] MALE_MEDIAN   = {43.9f, 42.4f, 39.9f, 36.7f, 33.1f};
	private static final float[] FEMALE_MEDIAN = {37.6f, 35.9f, 33.8f, 30.5f, 27.9f};
	private static final float MALE_SPREAD = 7.0f;
	private static final float FEMALE_SPREAD = 6.5f;

	private static final int MIN_RANK = 1;
	private static final int MAX_RANK = 99;
	private static final int MAX_LEVEL = 10;

	public static float getMaleV02Max(int age, int fitnessLevel) {
		return vo2MaxForLevel(MALE_MEDIAN[ageGroup(age)], MALE_SPREAD, fitnessLevel);
	}

	public static float getFemaleV02Max(int age, int fitnessLevel) {
		return vo2MaxForLevel(FEMALE_MEDIAN[ageGroup(age)], FEMALE_SPREAD, fitnessLevel);
	}

	public static int getMaleFitnessRank(int age, float vO2Max) {
		return rank(MALE_MEDIAN[ageGroup(age)], MALE_SPREAD, vO2Max);
	}

	public static int getFemaleFitnessRank(int age, float vO2Max) {
		return rank(FEMALE_MEDIAN[ageGroup(age)], FEMALE_SPREAD, vO2Max);
	}

	public static int getMaleFitnessLevel(int age, float vO2Max) {
		return levelForRank(getMaleFitnessRank(age, vO2Max));
	}

	public static int getFemaleFitnessLevel(int age, float vO2Max) {
		return levelForRank(getFemaleFitnessRank(age, vO2Max));
	}

	/**
	 * The Rockport one-mile walk test (Kline et al.): weight in pounds, the walk's time in
	 * seconds and the heart rate at its end.
	 */
	public static float calcVO2MaxKlineFormula(float weightLbs, boolean female, int age, float elapsedSeconds, float heartRate) {
		float minutes = elapsedSeconds / 60f;
		return 132.853f - 0.0769f * weightLbs - 0.3877f * age + (female ? 0f : 6.315f)
				- 3.2649f * minutes - 0.1565f * heartRate;
	}

	/** The Cooper twelve-minute run test, from the distance covered in miles. */
	public static float calcVO2MaxCooperMethodUsingDistanceCoveredIn12Minutes(float miles) {
		return 35.97f * miles - 11.29f;
	}

	private static int ageGroup(int age) {
		int group = 0;
		for (int i = 0; i < AGE_GROUPS.length; i++) {
			if (age >= AGE_GROUPS[i]) {
				group = i;
			}
		}
		return group;
	}

	private static int rank(float median, float spread, float vO2Max) {
		int percentile = Math.round(100f * normalCdf((vO2Max - median) / spread));
		return Math.max(MIN_RANK, Math.min(MAX_RANK, percentile));
	}

	private static int levelForRank(int rank) {
		return Math.max(0, Math.min(MAX_LEVEL, Math.round(rank / 10f)));
	}

	private static float vo2MaxForLevel(float median, float spread, int fitnessLevel) {
		int percentile = Math.max(MIN_RANK, Math.min(MAX_RANK, fitnessLevel * 10));
		return median + spread * inverseNormalCdf(percentile / 100f);
	}

	/** Standard normal distribution (Abramowitz and Stegun 26.2.17). */
	private static float normalCdf(float z) {
		double t = 1.0 / (1.0 + 0.2316419 * Math.abs(z));
		double poly = t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
		double upper = Math.exp(-z * z / 2.0) / Math.sqrt(2.0 * Math.PI) * poly;
		return (float) (z >= 0 ? 1.0 - upper : upper);
	}

	/** Inverse of normalCdf by bisection, for p strictly between 0 and 1. */
	private static float inverseNormalCdf(float p) {
		float low = -5f;
		float high = 5f;
		for (int i = 0; i < 40; i++) {
			float mid = (low + high) / 2f;
			if (normalCdf(mid) < p) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return (low + high) / 2f;
	}
}
