/*
 * Holds process-wide static build state. setAppBuild maps the application's package name to one of
 * the APP_* labels and setAppVersion stores a version string. The other methods derive names,
 * titles, keys, URLs and MIME types from that stored label. Before setAppBuild runs the label is
 * null: getAppName then returns an empty string, getKey returns null, and the methods that
 * lower-case the label throw. Most lookups are if/else chains over the is...Build predicates, so
 * their order decides which result wins when more than one predicate is true.
 */
package com.elvalio.kit.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elvalio.kit.development.DebugLog;

public class AppBuild {

	private static final String TAG = "AppBuild";
	
	public static final String APP_FREE       = "Elvalio";
	public static final String APP_ICARDIO    = "iCardio";
	public static final String APP_IPOWER     = "iPower";
	public static final String APP_IRUNNER    = "iRunner";
	public static final String APP_SPINNING   = "Spinning";
	public static final String APP_BECOLORADO = "BeColorado";
	public static final String APP_REVUPCARDIO = "RevUpCardio";
	public static final String APP_IWALKER = "iWalker";
	public static final String APP_IBIKER = "iBiker";
	
	/**
	 * Set only by setAppBuild and null until then. Every predicate reads it, so calling
	 * setAppBuild again switches the whole class to another build.
	 */
	private static String build;
	private static String version;
	
	/**
	 * Matching is exact and case-sensitive, and any unlisted package, null included, falls through
	 * to APP_FREE. Example: "com.elvalio.iwalker.app" gives APP_IWALKER.
	 */
	public static void setAppBuild(String packageName) {
		if("com.elvalio.icardio.app".equals(packageName)) {
			build = APP_ICARDIO;
		}
		else if("com.elvalio.irunner.app".equals(packageName)) {
			build = APP_IRUNNER;
		}
		else if("com.elvalio.spinning.app".equals(packageName)) {
			build = APP_SPINNING;
		}
		else if("com.elvalio.becolorado.app".equals(packageName)) {
			build = APP_BECOLORADO;
		}
		else if("com.elvalio.revupcardio.app".equals(packageName)) {
			build = APP_REVUPCARDIO;
		}
		else if("com.elvalio.iwalker.app".equals(packageName)) {
			build = APP_IWALKER;
		}
		else if ("com.elvalio.ibiker.app".equals(packageName)) {
			build = APP_IBIKER;
		}
		else {
			build = APP_FREE;
		}
	}

	public static void setAppVersion(String appVersion) {
		version = appVersion;
	}

	/**
	 * The order matters because isFreeBuild is also true for the APP_IRUNNER, APP_IBIKER,
	 * APP_ICARDIO and APP_IWALKER labels. Those are tested before the free branch, and the walker
	 * label is excluded from it explicitly. Example: with build = APP_IWALKER, isFreeBuild is true
	 * but the negated isIWalkerBuild is false, so control reaches the last branch. With no match
	 * the result stays empty.
	 */
	public static String getAppName() {
		String appName = "";
		
		if(AppBuild.isIRunnerBuild()) {
			appName = "iRunner";
		}
		else if (AppBuild.isIBikerBuild()) {
			appName = "iBiker";
		}
		else if(AppBuild.isICardioBuild()) {
			appName = "iCardio";
		}
		else if (AppBuild.isIPowerBuild()) {
			appName = "iPower";
		}
		else if (AppBuild.isISpinBuild()) {
			appName = "Spinning";
		}
		else if (AppBuild.isFreeBuild() && !AppBuild.isIWalkerBuild()) {
			appName = "Elvalio"; 
		}
		else if (AppBuild.isBeColoradoBuild()) {
			appName = "BeColorado";
		}
		else if(AppBuild.isRevUpCardioBuild()) {
			appName = "RevUpCardio";
		}
		else if(AppBuild.isIWalkerBuild()) {
			appName = "iWalker";
		}
		DebugLog.i(TAG, "getAppName(): " + appName);
		
		return appName;
	}
	
	/**
	 * Returns whatever setAppVersion stored, or null if it was never called.
	 */
	public static String getAppVersion() {
		return version;
	}
	
	/**
	 * Uses the same branch order as getAppName. An unmatched label, such as a null build before
	 * setAppBuild, is logged as an error and yields "Droid" instead of an empty string.
	 */
	public static String getAppNameForAccountCreation() {
		String appName = null;
		if(AppBuild.isIRunnerBuild()) {
			appName = "iRunner Droid";
		}
		else if (AppBuild.isIBikerBuild()) {
			appName = "iBiker Droid";
		}
		else if(AppBuild.isICardioBuild()) {
			appName = "iCardio Droid";
		}
		else if (AppBuild.isIPowerBuild()) {
			appName = "iPower Droid";
		}
		else if (AppBuild.isISpinBuild()) {
			appName = "Spinning Droid";
		}
		else if (AppBuild.isFreeBuild() && !AppBuild.isIWalkerBuild()) {
			appName = "Elvalio Droid"; 
		}
		else if (AppBuild.isBeColoradoBuild()) {
			appName = "BeColorado Droid";
		}
		else if(AppBuild.isRevUpCardioBuild()) {
			appName = "RevUpCardio Droid";
		}
		else if(AppBuild.isIWalkerBuild()) {
			appName = "iWalker Droid";
		}
		else {
			DebugLog.e(TAG, "Error on getAppNameForAccountCreation(): setting build id to \"Droid\"");
			appName = "Droid";
		}
		return appName;
	}
	
	
	/**
	 * Returns the raw stored label rather than the names built in getAppName, and returns null
	 * before setAppBuild.
	 */
	public static String appDisplayName() {
		return build;
	}
	
	public static boolean isISpinBuild() {
		return false;
	}
	
	public static boolean isRevUpCardioBuild() {
		return false;
	}
	
	/**
	 * True for APP_FREE and also for the APP_IRUNNER, APP_IBIKER, APP_ICARDIO and APP_IWALKER
	 * labels; false for the rest and for a null build. Callers that mean the free label alone must
	 * test the specific predicates too, as getAppName does.
	 */
	public static boolean isFreeBuild() {
		boolean isFreeBuild = false;
		
		if(APP_FREE.equals(build)) {
			isFreeBuild = true;
		}
		
		if(isFreeBuild) {
			// Already true
		} else if(isIRunnerBuild()) {
			isFreeBuild = true;
		} else if (isIBikerBuild()) {
			isFreeBuild = true;
		} else if(isICardioBuild()) {
			isFreeBuild = true;
		} else if(isIWalkerBuild()) {
			isFreeBuild = true;
		}
		
		return isFreeBuild;
	}
	
	/**
	 * Each of these predicates compares the stored label with one constant and logs only on a
	 * match, so a false result writes nothing to the log.
	 */
	public static boolean isICardioBuild() {
		boolean isICardioBuild = false;
		if(APP_ICARDIO.equals(build)) {
			isICardioBuild = true;
			DebugLog.i(TAG, "isICardioBuild(): " + isICardioBuild);
		}
		return isICardioBuild;
	}
	
	public static boolean isIBikerBuild() {
		boolean isIBikerBuild = false;
		if(APP_IBIKER.equals(build)) {
			isIBikerBuild = true;
			DebugLog.i(TAG, "isIBikerBuild(): " + isIBikerBuild);
		}
		return isIBikerBuild;
	}
	
	public static boolean isIWalkerBuild() {
		boolean isIWalkerBuild = false;
		if(APP_IWALKER.equals(build)) {
			isIWalkerBuild = true;
			DebugLog.i(TAG, "isIWalkerBuild(): " + isIWalkerBuild);
		}
		return isIWalkerBuild;
	}
	
	public static boolean isIPowerBuild() {
		boolean isIPowerBuild = false;
		if(APP_IPOWER.equals(build)) {
			isIPowerBuild = true;
			DebugLog.i(TAG, "isIPowerBuild(): " + isIPowerBuild);
		}
		return isIPowerBuild;
	}
	
	public static boolean isIRunnerBuild() {
		boolean isIRunnerBuild = false;
		if(APP_IRUNNER.equals(build)) {
			isIRunnerBuild = true;
			DebugLog.i(TAG, "isIRunnerBuild(): " + isIRunnerBuild);
		}
		return isIRunnerBuild;
	}

	
	public static boolean isBeColoradoBuild() {
		boolean isBeColoradoBuild = false;
		if(APP_BECOLORADO.equals(build)) {
			isBeColoradoBuild = true;
			DebugLog.i(TAG, "isBeColoradoBuild(): " + isBeColoradoBuild);
		}
		return isBeColoradoBuild;
	}
	
	/**
	 * Returns the string constant tied to the matching build. A label without a branch, APP_FREE
	 * included, logs an error and returns null, so callers must handle null.
	 */
	public static String getKey() {
		String publicKey = null;
		
		if(isICardioBuild()) {
			publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA73lL9jbddF7IrFB+ctqwKlwjLX8X8c88UjNEX5JkSuM776SNqpBGtKZCXrdeQWUcskLxyW61iM3q/FuN3kMxgUO9DiHtGH4bMusAxlH1fByejphWVY5NjiWTikS4xFnrg29wjYZnylWC3baNK/wTFtNPloIEqM+5+gVsTa+Rgq2VnQYn9IVjlUEXO81VEc5l/GqjLiQv+GfnLvdr6utvjDVkxmMHWW7YaaG/bOKNDYpT8z6fU8oYPhhJdQuaR/zITcaA4T2U2GAN0a+qFwi57dldw2aWRaS7SwMA/EImh34yjDyjummWW99BcbQkyVODRngBQUIneKfVz5qBLc96DQIDAQAB";
		}
		else if(isIRunnerBuild()) {
			publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnaQBWFecEUFsd6b0DZrWohknGl6faibaWnh2ppWwDNBbbdjh7VIsiGs7xT/u24qDD80dzx6t3FDCxKV5qeaq6j/JUdWWiZ212Tlyfxo+sdNaZjw4S8JZEcVCpn450UkBBpAZuh4ST/VKPMRBezn2yqjGX+Xod4BpCV1Uq8WxywZ5u/gen0OXjgElJGj9PHYDS8M5NKjN1nN1+c3L8ufeyefn4YxCDNlg5nMoRCbvFr5wCgGKe30qtLXma1ua8+j182lOMzfRcjlR/ZUl4kWjQ7RNVe/AIr3n3j3ogmNSdeb+MQjfcCmrlmiyvO9grAfSXgqwP5nsIXZL7i/j9JedIwIDAQAB";
		}
		else if(isIBikerBuild()) {
			publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp7bm9ToaWll86WhTKfIHT4Al9fIqDVUNQ9ZyhJ51cmgMtGoKLqwYbU5Xw5XBK1YmUq6g19Gobsmc4wFwI3yHlqOzMi9iczTt7rPPbaH1qB9D29z0Rv+HZIwmcK5t5chJJy28SKlfy8NQgjb2wRqyL8dNJ+Pqtw95EEA+Iry8HwRIjgloM+LBT4LTtIH5dJ15+gO5tgZkbMiQCwZjvez5JhknvybNyD+WHLyvtDTxmHRTlUCbKW6vt33TngYqbrjkL4Xz+Cs1cHC1Iu7sJ6xznPMfzumzgpjYjUEq6BcJ9sjScsXSRkFzvNi2hrzRDHrtA4zNG+5RM9wqZfdOMXNF8QIDAQAB";
		}
		else if (isBeColoradoBuild()) {
			publicKey = "TODO: NOT DETERMINED YET FOR ELVALIO STORE";
		}
		else if(isIWalkerBuild()) {
			publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0HrX1HqNYidL6+1z0fl/o/FTcl8eWs5RJQ0+1p5KZBaE8tSb+nuhNE8UN4f69Ms6+2sZuCkaye7KBWM/fYZuvwiMPVfJue187YlKB18N1cNDD6E61rBsEro88pw0t/cgdBVWdqgQyJGyN5YMaS1WRyXNp0wSRgd8Kaf5EfS9FwbYDdGcOeO8VkEWUF+VByuAm+XzqKuQvp6euzfM0Ys2O2Sj6W9zArktQ6SqCYjKCBGw+qRH0v+OQrS8C3N1nVae6EwCS0LzhG3ihoGhr/PlAv2D+KXbkFBojYBEtztz9X7UbiMA+v5SxWHm5w9ZunPWyQ7Ao4vpUeRRYvjyrKu8zwIDAQAB";
		}
		else {
			DebugLog.e(TAG, "error getting key for build: " + build);
		}
		
		return publicKey;
	}

	public static String getSupportEmail() {
		String support = "support@helpdesk.example";
        if (AppBuild.isRevUpCardioBuild()) {
        }
		return support;
	}
	
	/**
	 * Starts from the default title and replaces it only when a specific predicate matches, so
	 * free and unmatched builds keep the default.
	 */
	public static String getAppHomeScreenTitle() {
		String title = "Elvalio. Know your numbers.";
		
		if (AppBuild.isICardioBuild()) {
			title = "iCardio. Listen to your heart.";
        } else if (AppBuild.isIRunnerBuild()) {
        	title = "iRunner. Run for a healthy heart.";
        } else if (AppBuild.isIBikerBuild()) {
        	title = "iBiker. Cycling for a healthy heart.";
        } else if (AppBuild.isBeColoradoBuild()) {
        	title = "Be Colorado. Move.";
        } else if (AppBuild.isISpinBuild()) {
        	title = "";
        } else if (AppBuild.isRevUpCardioBuild()) {
        	title = "RevUp! Cardio.";
        }
		
		return title;
	}
	
	public static String getRestingPulseUrl() {
		String customDomain;
		
		if(AppBuild.isISpinBuild()) {
			customDomain = "https://hub-b.example/spinning/restingpulse";
		}
		else if(AppBuild.isBeColoradoBuild()) {
	        customDomain = "https://hub-c.example/move/restingpulse";
		}
		else if (isRevUpCardioBuild()) {
			customDomain = "https://hub-d.example/site/restingpulse";
		}
		else {
			customDomain = "https://hub-a.example/site/restingpulse";
		}
		
		// The stored label goes into the utm_campaign parameter unchanged; with a null build the
		// text "null" is appended.
		customDomain = customDomain + "?utm_source=androidapp&utm_campaign=" + build + "&utm_content=resting+hr+profile";
		return customDomain;
	}
	
	public static String getDeviceName() {
		return "android";
	}
	
	public static String getMigrationMimeType() {
		// Lower-cases the label into the type, e.g. APP_IBIKER gives
		// "text/elvalio_ibiker_migration". Throws NullPointerException if setAppBuild has not run.
		return String.format("text/elvalio_%s_migration", build.toLowerCase());
	}
	
	/**
	 * Builds the package name from the lower-cased label under the com.itmp prefix and starts the
	 * platform uninstall flow from the given activity. Requires a non-null build.
	 */
	public static void uninstallLegacyBuild(Activity activity) {
		Uri packageUri = Uri.parse(String.format("package:com.itmp.%s.app", build.toLowerCase())); // package sample: com.itmp.ibiker.app
		Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
		activity.startActivity(uninstallIntent);
	}

	public static String getFacebookAppId() {
		// Default id string, replaced only when one of the two predicates below matches.
		String appID = "FACEBOOK_APP_ID_DEFAULT";  // default value
        if (AppBuild.isISpinBuild()) {
            appID = "FACEBOOK_APP_ID_SPINNING";
        }
        else if (AppBuild.isRevUpCardioBuild()) {
            appID = "FACEBOOK_APP_ID_REVUPCARDIO";
        }
		
		return appID;
	}
}
