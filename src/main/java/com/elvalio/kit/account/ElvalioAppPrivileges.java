/*
 * Answers whether each paid feature is on, and records features as granted, by storing and looking
 * up products by privilege id in the StoreProducts singleton. Each is-method returns true at once
 * when DeviceConfig has both its all-privileges and testing flags set. Otherwise it checks higher
 * tiers that include the feature, then its own product's hasPurchased. The tiers form a chain:
 * Star grants Pro Plus, Pro Plus grants Plus, and Plus grants sensors. Pro is also granted by any
 * of the three lower feature products. Each set-method adds one product with an add method and
 * saves StoreProducts, and areLegacySubscriptionsStored turns old preference flags into such
 * products.
 */
package com.elvalio.kit.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.kit.commerce.StoreProduct;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;

public class ElvalioAppPrivileges {
	
	private static final String TAG = "ElvalioAppPrivileges";
	
	/**
	 * Add-method codes passed to StoreProducts.addProduct: unlockAllPrivileges uses the
	 * grandfathered value 2, and the legacy restore uses the purchased value 1.
	 */
	public static final int PRIVILEGE_ADDMETHOD_GRANDFATHERED = 2;
	public static final int PRIVILEGE_ADDMETHOD_PURCHASED = 1;
	
	/**
	 * Boolean keys in the legacy preferences file; areLegacySubscriptionsStored reads them with
	 * the exact strings stored here.
	 */
	private static final String ACCOUNT_PRO = "account_pro";
	private static final String ACCOUNT_SENSORSENABLED = "account_sensorsEnabled";
	private static final String ACCOUNT_CARDIOASSESSMENTS = "account_cardioAssessments";
	private static final String ACCOUNT_STRUCTUREDWORKOUTS = "account_structureWorkouts";
	
	/* PRIVILEGE IDs */
	public static final int PRIVILEGE_ID_BASE = 10000;
	/**
	 * Ids are offsets from the base, so cardio is 10001 and so on up to Star at 10010;
	 * StoreProducts looks products up by these numbers.
	 */
	public static final int PRIVILEGE_ID_CARDIOASSESSMENTS = PRIVILEGE_ID_BASE + 1; /* Cardio Test */
	public static final int PRIVILEGE_ID_SENSORSENABLED = PRIVILEGE_ID_BASE + 2; /* Sensors */
	public static final int PRIVILEGE_ID_STRUCTUREDWORKOUTCREATION = PRIVILEGE_ID_BASE + 3; /* Custom Workout Creation */
	public static final int PRIVILEGE_ID_PRO = PRIVILEGE_ID_BASE + 4; /* Pro */
	public static final int PRIVILEGE_ID_PEDOMETER = PRIVILEGE_ID_BASE + 5; /* Fitness Pedometer */
	
	/*
	 * Web Subscriptions
	 */
	public static final int PRIVILEGE_ID_WEB_PREMIUM = PRIVILEGE_ID_BASE + 6; /* Web Premium  */
	public static final int PRIVILEGE_ID_WEB_TRAINER = PRIVILEGE_ID_BASE + 7; /* Web Trainer Subscription */
	
	/*
	 * Privilege IDs for Plus, Pro Plus and Star
	 */
	public static final int PRIVILEGE_ID_PLUS_HR = PRIVILEGE_ID_BASE + 8; /* Plus */
	public static final int PRIVILEGE_ID_PRO_PLUS = PRIVILEGE_ID_BASE + 9; /* Pro Plus */
	public static final int PRIVILEGE_ID_STAR = PRIVILEGE_ID_BASE + 10; /* Star */
	
	/* general upgrade option without specifying a specific type */
	public static final int PRIVILEGE_ID_UPSELLGENERAL = -1;
	
	public static boolean isAccountFullyUpgraded(Context context) {
		// Any single purchase of cardio, sensors or custom workouts makes isProEnabled true, which
		// in turn makes both checks here true. For example, cardio alone returns true.
		return (isCardioAssessmentsEnabled(context) && isSensorsEnabled(context));
	}
	
	public static boolean isAccountPartiallyUpgraded(Context context) {	
		// True when any of the three feature checks passes, each of which also counts the higher
		// tiers that grant it.
		return isCardioAssessmentsEnabled(context) || isSensorsEnabled(context) || isCustomStructuredWorkoutCreationEnabled(context);
	}
	
	public static boolean areAnyPrivilegesEnabled(Context context) {
		// Plus also covers Pro Plus and Star through the tier chain, so any of the four tiers
		// makes this true.
		return (isProEnabled(context) || isPlusEnabled(context));
	}

	public static void unlockAllPrivileges(Context context) {
		// Each setter adds and saves on its own, so these four calls save StoreProducts four
		// times; custom workout creation is not set directly but follows from Pro.
		setCardioAssessmentsEnabled(context, PRIVILEGE_ADDMETHOD_GRANDFATHERED);
		setSensorsEnabled(context, PRIVILEGE_ADDMETHOD_GRANDFATHERED);
		setProEnabled(context, PRIVILEGE_ADDMETHOD_GRANDFATHERED);
		setWebPremiumSubscriptionEnabled(context, PRIVILEGE_ADDMETHOD_GRANDFATHERED);
	}
	
	/** on/off features **/
	public static boolean isCardioAssessmentsEnabled(Context context) {
		// DEBUG ONLY
		DeviceConfig config = DeviceConfig.getInstance(context);
		// Both flags must be on; the all-privileges flag alone does nothing outside testing mode.
		if (config.isEnableAllPrivileges() && config.isTestingMode()) {
			return true;
		}
		
		// you now have access to this if you have access to any higher tier
		if (isProEnabled(context)) {
			return true;
		}
		
		if (isProPlusEnabled(context)) {
			return true;
		}
		
		// A privilege with no stored product gives null and counts as not enabled.
		StoreProduct product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_CARDIOASSESSMENTS);
		return product != null && product.hasPurchased();
	}

	public static void setCardioAssessmentsEnabled(Context context, int addMethod) {
		// Saving right after each add keeps each setter self-contained, with no separate save step
		// for the caller.
		StoreProducts.getInstance(context).addProduct(PRIVILEGE_ID_CARDIOASSESSMENTS, true, addMethod);
		StoreProducts.save(context);
	}
	
	public static boolean isSensorsEnabled(Context context) {
		// DEBUG ONLY
		DeviceConfig config = DeviceConfig.getInstance(context);
		if (config.isEnableAllPrivileges() && config.isTestingMode()) {
			return true;
		}
		
		// you now have access to this if you have access to any higher tier
		if (isProEnabled(context)) {
			return true;
		}
		
		/*
		 * Plus now includes this feature
		 */
		if (isPlusEnabled(context)) {
			return true;
		}
		
		StoreProduct product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_SENSORSENABLED);
		return product != null && product.hasPurchased();
	}
		
	public static void setSensorsEnabled(Context context, int addMethod) {
		StoreProducts.getInstance(context).addProduct(PRIVILEGE_ID_SENSORSENABLED, true, addMethod);
		StoreProducts.save(context);
	}

	public static boolean isCustomStructuredWorkoutCreationEnabled(Context context) {
		// DEBUG ONLY
		DeviceConfig config = DeviceConfig.getInstance(context);
		if (config.isEnableAllPrivileges() && config.isTestingMode()) {
			return true;
		}
		
		// you now have access to this if you have access to any higher tier
		if (isProEnabled(context)) {
			return true;
		}
		
		
		// Pro Plus grants this feature here too, but Plus alone does not, unlike sensors.
		if (isProPlusEnabled(context)) {
			return true;
		}
				
		StoreProduct product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_STRUCTUREDWORKOUTCREATION);
		return product != null && product.hasPurchased();
	}
	
	public static void setCustomStructuredWorkoutCreationEnabled(Context context, int addMethod) {
		StoreProducts.getInstance(context).addProduct(PRIVILEGE_ID_STRUCTUREDWORKOUTCREATION, true, addMethod);
		StoreProducts.save(context);
	}
	
	public static boolean isProEnabled(Context context) {
		// DEBUG ONLY
		DeviceConfig config = DeviceConfig.getInstance(context);
		if (config.isEnableAllPrivileges() && config.isTestingMode()) {
			return true;
		}
		
		// Overall Pro Subscription
		StoreProduct product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_PRO);
		if (product != null && product.hasPurchased()) { return true;  }
		
		// Must have purchased at least one of the lower tier than Pro, tier return same state too
		product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_STRUCTUREDWORKOUTCREATION);
		if (product != null && product.hasPurchased()) { return true;  }
		
		product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_SENSORSENABLED);
		if (product != null && product.hasPurchased()) { return true;  }
		
		product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_CARDIOASSESSMENTS);
		if (product != null && product.hasPurchased()) { return true;  }
		
		// Reached only when none of the four products exists with hasPurchased true.
		return false;
	}
	
	public static void setProEnabled(Context context, int addMethod) {
		StoreProducts.getInstance(context).addProduct(PRIVILEGE_ID_PRO, true, addMethod);
		StoreProducts.save(context);
	}
	

	
	public static boolean isWebPremiumSubscriptionEnabled(Context context) {
		// DEBUG ONLY
		DeviceConfig config = DeviceConfig.getInstance(context);
		if (config.isEnableAllPrivileges() && config.isTestingMode()) {
			return true;
		}

		// Web subscriptions have no tier above them and are not granted by any other privilege.
		StoreProduct product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_WEB_PREMIUM);
		return product != null && product.hasPurchased();
	}

	public static void setWebPremiumSubscriptionEnabled(Context context, int addMethod) {
		StoreProducts.getInstance(context).addProduct(PRIVILEGE_ID_WEB_PREMIUM, true, addMethod);
		StoreProducts.save(context);		
	}
	

	public static boolean isWebTrainerSubscriptionEnabled(Context context) {
		// DEBUG ONLY
		DeviceConfig config = DeviceConfig.getInstance(context);
		if (config.isEnableAllPrivileges() && config.isTestingMode()) {
			return true;
		}
		
		StoreProduct product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_WEB_TRAINER);
		return product != null && product.hasPurchased();
	}
	

	public static void setWebTrainerSubscriptionEnabled(Context context, int addMethod) {
		StoreProducts.getInstance(context).addProduct(PRIVILEGE_ID_WEB_TRAINER, true, addMethod);
		StoreProducts.save(context);		
	}
	/**
	* Plus tier; also granted by Pro Plus.
	**/
	public static boolean isPlusEnabled(Context context) {
		// DEBUG ONLY
		DeviceConfig config = DeviceConfig.getInstance(context);
		if (config.isEnableAllPrivileges() && config.isTestingMode()) {
			return true;
		}
		
		// you now have access to this if you have access to any higher tier
		if (isProPlusEnabled(context)) {
			// Higher tiers are checked first, so a Star purchase reaches here through
			// isProPlusEnabled.
			return true;
		}
		
		StoreProduct product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_PLUS_HR);
		return product != null && product.hasPurchased();
	}
		
	public static void setPlusEnabled(Context context, int addMethod) {
		StoreProducts.getInstance(context).addProduct(PRIVILEGE_ID_PLUS_HR, true, addMethod);
		StoreProducts.save(context);
	}
	
	/**
	 * Pro Plus tier; also granted by Star.
	 **/
	public static boolean isProPlusEnabled(Context context) {
		// DEBUG ONLY
		DeviceConfig config = DeviceConfig.getInstance(context);
		if (config.isEnableAllPrivileges() && config.isTestingMode()) {
			return true;
		}
		
		// you now have access to this if you have access to any higher tier
		if (isStarEnabled(context)) {
			return true;
		}
		
		StoreProduct product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_PRO_PLUS);
		return product != null && product.hasPurchased();
	}
		
	public static void setProPlusEnabled(Context context, int addMethod) {
		StoreProducts.getInstance(context).addProduct(PRIVILEGE_ID_PRO_PLUS, true, addMethod);
		StoreProducts.save(context);
	}
	
	/**
	 * Star, the highest tier.
	 **/
	public static boolean isStarEnabled(Context context) {
		// DEBUG ONLY
		DeviceConfig config = DeviceConfig.getInstance(context);
		if (config.isEnableAllPrivileges() && config.isTestingMode()) {
			return true;
		}
		
		// Top of the chain: only the debug override or its own product enables it.
		StoreProduct product = StoreProducts.getInstance(context).getProductForPrivilegeId(PRIVILEGE_ID_STAR);
		return product != null && product.hasPurchased();
	}
		
	public static void setStarEnabled(Context context, int addMethod) {
		StoreProducts.getInstance(context).addProduct(PRIVILEGE_ID_STAR, true, addMethod);
		StoreProducts.save(context);
	}


	
	/**
	 * Returns whether there are legacy subscription options stored on the Account. If so and the account
	 * has not registered, they are added again as purchased.
	 */
	public static boolean areLegacySubscriptionsStored(Context context) {
		// Opens the legacy preferences file privately; a missing key reads as false, so a fresh
		// install restores nothing.
		SharedPreferences prefs = context.getSharedPreferences("digifit_account_file", Context.MODE_PRIVATE);
		
		ElvalioAccount account = ElvalioAccount.getInstance(context);
		// Read once before the checks, so every flag below uses the same registration state.
		boolean isRegistered = account.hasRegistered();
		
		
		boolean hasPrivileges = false;
		if (prefs.getBoolean(ACCOUNT_PRO, false)) {
			hasPrivileges = true;
			// Products are re-added only for an unregistered account, but the flag still counts
			// toward the return value either way.
			if (!isRegistered) {
				setProEnabled(context, PRIVILEGE_ADDMETHOD_PURCHASED);
			}
		}
		if (prefs.getBoolean(ACCOUNT_SENSORSENABLED, false)) {
			hasPrivileges = true;
			if (!isRegistered) {
				setSensorsEnabled(context, PRIVILEGE_ADDMETHOD_PURCHASED);
			}
		}
		if (prefs.getBoolean(ACCOUNT_CARDIOASSESSMENTS, false)) {
			hasPrivileges = true;
			if (!isRegistered) {
				setCardioAssessmentsEnabled(context, PRIVILEGE_ADDMETHOD_PURCHASED);
			}
		}
		if (prefs.getBoolean(ACCOUNT_STRUCTUREDWORKOUTS, false)) {
			hasPrivileges = true;
			if (!isRegistered) {
				setCustomStructuredWorkoutCreationEnabled(context, PRIVILEGE_ADDMETHOD_PURCHASED);
			}
		}
		
		// Logs only the combined result, not which of the four flags were set.
		DebugLog.i(TAG, "areLegacySubscriptionsStored(): " + hasPrivileges);
		
		return hasPrivileges;
	}

}
