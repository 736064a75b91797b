/*
 * Shows and edits the user's profile and fitness settings as a preference screen backed by the
 * private shared-preferences file "digifit_profile_file". onCreate binds each preference by key
 * and attaches click handlers, most of which open number or date pickers whose results are written
 * into the Profile singleton. While the screen is resumed, the activity listens to that file, and
 * onSharedPreferenceChanged refreshes the changed row plus any rows derived from it, such as BMR,
 * VO2 max and fit rank. Update methods cache displayed values in fields, and these later act as
 * the previous values when a change is compared. The cached unit flag must be refreshed before
 * height, weight and BMR are drawn.
 */
package com.elvalio.app.activity.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.AdvancedWebViewActivity;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.AccountRecoverActivity;
import com.elvalio.app.activity.registration.ChangeEmailActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.registration.LogoutActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.StoreProduct;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.TableLookups;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WorkoutHistory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Preference-screen activity that is also the listener for changes in the profile preferences
 * file; the XML it shows comes from getPreferencesXMLResource.
 */
@SuppressWarnings("deprecation")
public class MyProfileActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@SuppressWarnings("unused")
	private static final String TAG = "MyProfileActivity";

	/**
	 * Key of the logout preference row. It is wired up in testing mode and removed from
	 * "account_category" otherwise.
	 */
	public static final String LOGOUT_KEY = "logoutAction";

	/**
	 * Template for the profile picture URL, with the device id filling the single %s. updatePhoto
	 * loads from it and onChangePhoto invalidates the same formatted URL, so both must build
	 * identical strings for the cache entry to be dropped.
	 */
	private static final String ELVALIO_PICTURE_URL = "https://profile-images.example/site/profileimageios?deviceId=%s";
	
	/**
	 * Preference rows are looked up by key in onCreate. A key missing from the XML makes
	 * findPreference return null, and the later calls on that field then throw.
	 */
	private EditTextPreference namePref;
	private Preference emailPref;
	private Preference photoPref;
	private Preference membershipPref;
	private ListPreference genderPref;
	private Preference birthdayPref;
	private Preference heightPref;
	private Preference weightPref;
	private Preference weightGoalPref;
	private ListPreference unitsPref;
	private Preference lactateThresholdPref;
	private Preference maxHeartRatePref;
	private Preference restingHeartRatePref;
	private ListPreference fitnessPref;
	private Preference fitRankPref;
	private Preference vO2Pref;
	private Preference bmrPref;
	
	// values
	private String name;
	/**
	 * Last email shown; it is set only when the account is registered.
	 */
	private String email;

	// values for boolean
	private boolean isUnitOfMeasureStandard;

	/**
	 * Units, max heart rate and fitness level are cached by their update methods and passed as the
	 * old values to setProfileChangedIfValuesDifferent when their keys change.
	 */
	private String units;
	private String maxHeartRate;
	private String restingHeartRate;
	private String lactateThreshold;
	private String fitnessLevel;
	/**
	 * vO2 and fitRank hold the last values written by updateVO2MaxPreference and
	 * updateFitRankPreference.
	 */
	private String vO2;
	private String fitRank;
	/**
	 * Last computed BMR; it is assigned only when gender, weight, height and a nonzero age are all
	 * present.
	 */
	private float bmr;

	/**
	 * Cached by updateGenderPreference and used as the old value when the Gender key changes.
	 */
	private String gender;

	/**
	 * Profile singleton that every read and write of a profile value in this screen goes through.
	 */
	private Profile profile;

	/**
	 * Binds preferences and attaches click handlers only; displayed values are filled in later by
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

		getSupportActionBar().setTitle(R.string.my_profile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		profile = Profile.getInstance(this);

		// set the file name to store the shared preferences
		PreferenceManager preferenceManager = fragment.getPreferenceManager();
		// Points the fragment's preference manager at the same private file that onResume, onPause
		// and onSharedPreferenceChanged open, so edits made by list and text rows land where the
		// listener watches.
		preferenceManager.setSharedPreferencesName(
			 "digifit_profile_file");
		preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

		photoPref = fragment.findPreference("Photo");
		namePref = (EditTextPreference) fragment.findPreference("Name");
		emailPref = fragment.findPreference("EmailAddress");
		membershipPref = fragment.findPreference("Membership");
		genderPref = (ListPreference) fragment.findPreference("Gender");
		birthdayPref = fragment.findPreference("BirthDate");
		heightPref = fragment.findPreference("Height");
		weightPref = fragment.findPreference("Weight");
		weightGoalPref = fragment.findPreference("WeightGoal");
		unitsPref = (ListPreference) fragment.findPreference("UnitOfMeasure");
		maxHeartRatePref = fragment.findPreference("HeartRateMax");
		restingHeartRatePref = fragment.findPreference("HeartRateSitting");
		lactateThresholdPref = fragment.findPreference("LactateThreshold");
		fitnessPref = (ListPreference) fragment.findPreference("FitnessLevel");
		fitRankPref = fragment.findPreference("FitRank");
		vO2Pref = fragment.findPreference("VO2Max");
		bmrPref = fragment.findPreference("BMR");

		// The setup methods use the fields bound above, so they must run after the lookups.
		setupMyProfileSection();
		setupMyFitnessSection();
		setupPrivacyPolicySection();
	}

	/**
	 * The listener is registered only between onResume and onPause. Changes made while another
	 * screen is on top are picked up by the full refresh below instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/myProfile");

		SharedPreferences prefs = getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);

		updatePhoto();
		updateNamePreference();
		updateEmailPreference();
		updateMembership();
		updateGenderPreference();
		updateBirthdayPreference();
		// The unit update must come before the height, weight, goal and BMR updates, because it
		// refreshes isUnitOfMeasureStandard, which those methods read.
		updateUnitsOfMeasurePreference();
		updateHeightPreference();
		updateWeightPreference();
		updateWeightGoalPreference();
		updateMaxHeartRatePreference();
		updateRestingHeartRatePreference();
		updateLactateThresholdPreference();
		updateFitnessLevelPreference();
		updateFitRankPreference();
		updateVO2MaxPreference();
		updateBMRPreference();
	}

	/**
	 * Mirrors the registration in onResume so no callbacks arrive while the screen is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
	}

	/**
	 * Home closes the screen. Id 238 is the sync item added in onCreateOptionsMenu: registered
	 * accounts open the data sync screen, and others see a toast and are sent to the launch
	 * screen. Both sync branches then reach the superclass call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return false;
		case 238:
			boolean isRegistered = ElvalioAccount.getInstance(this).hasRegistered();
			if (isRegistered) {
				startActivity(new Intent(this, MyDataSync.class));
			} else {
				Toast.makeText(getApplicationContext(), R.string.register_for_free_to_use_backup_syncing, Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, LaunchActivity.class));
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the sync item with id 238, which onOptionsItemSelected checks for; it shows in the
		// action bar with its text when there is room.
		menu.add(0, 238, 0, getString(R.string.sync)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	/**
	 * Wires the account and body-measurement rows. Weights entered in kilograms are converted to
	 * pounds before they are stored, so the values set here are always in pounds.
	 */
	private void setupMyProfileSection() {

		// The photo row becomes clickable only when no Facebook profile is active. With one, the
		// Facebook picture is shown and cannot be changed from this screen.
		if (isElvalioProfilePhoto()) {
			photoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					onChangePhoto();

					return true;
				}
			});
		}

		// remove logout button for production builds
		if (DeviceConfig.getInstance(this).isTestingMode()) {
			// In testing mode the row stays and opens LogoutActivity after recording a page view.
			Preference pref = fragment.findPreference(LOGOUT_KEY);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					AppAnalyticsManager.getInstance().trackPageView("/logoutActionInProfile");

					Intent intent = new Intent(MyProfileActivity.this, LogoutActivity.class);
					startActivity(intent);

					return true;
				}
			});
		} else {
			// The row must sit inside "account_category" in the XML for this removal to find it.
			PreferenceCategory category = (PreferenceCategory) fragment.findPreference("account_category");
			Preference preference = fragment.findPreference(LOGOUT_KEY);
			category.removePreference(preference);
		}

		emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(MyProfileActivity.this, ChangeEmailActivity.class));
				return true;
			}
		});

		membershipPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(MyProfileActivity.this, MyUpgradesActivity.class));
				return true;
			}
		});

		birthdayPref.setOnPreferenceClickListener(birthdayClickListener);
		heightPref.setOnPreferenceClickListener(heightClickListener);

		weightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The range depends on units: 40 to 800 in standard mode and 20 to 400 otherwise,
				// with the label naming the unit.
				NumberPickerBuilder builder = new NumberPickerBuilder().setFragmentManager(getSupportFragmentManager())
						.setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
						.setMinNumber(BigDecimal.valueOf((profile.isUnitOfMeasureStandard()) ? 40.0 : 20.0))
						.setMaxNumber(BigDecimal.valueOf((profile.isUnitOfMeasureStandard()) ? 800.0 : 400.0))
						.setLabelText(getString(profile.isUnitOfMeasureStandard() ? R.string.pounds : R.string.kilograms))
						.setPlusMinusVisibility(View.INVISIBLE)
						.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
							@Override
							public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
								// The value is stored as a float string in pounds. For example, 70
								// entered in metric mode goes through kilogramsToPounds before
								// setWeight. updateWeightPreference later reads it back through
								// getters for pounds or kilograms.
								float weightInLbs = fullNumber.floatValue();
								if (!profile.isUnitOfMeasureStandard()) {
									weightInLbs = UnitsUtil.kilogramsToPounds(weightInLbs);
								}
								profile.setWeight(weightInLbs+"");
							}
						});
				builder.show();
				return true;
			}
		});

		weightGoalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				NumberPickerBuilder builder = new NumberPickerBuilder().setFragmentManager(getSupportFragmentManager())
						.setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
						.setMinNumber(BigDecimal.valueOf((profile.isUnitOfMeasureStandard()) ? 40.0 : 20.0))
						.setMaxNumber(BigDecimal.valueOf((profile.isUnitOfMeasureStandard()) ? 800.0 : 400.0))
						.setLabelText(getString(profile.isUnitOfMeasureStandard() ? R.string.pounds : R.string.kilograms))
						.setPlusMinusVisibility(View.INVISIBLE)
						.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
							@Override
							public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
								// Uses the same conversion as weight. updateWeightGoalPreference
								// converts back with poundsToKilograms for the metric display.
								float weightGoalInLbs = fullNumber.floatValue();
								if (!profile.isUnitOfMeasureStandard()) {
									weightGoalInLbs = UnitsUtil.kilogramsToPounds(weightGoalInLbs);
								}
								profile.setWeightGoal(weightGoalInLbs+"");
							}
						});
				builder.show();
				return true;
			}
		});

		maxHeartRatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Integer picker from 10 to 300 with the decimal key hidden. Only the integer
				// part, number, is stored.
				new NumberPickerBuilder()
						.setFragmentManager(getSupportFragmentManager())
						.setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
						.setMinNumber(BigDecimal.valueOf(10.0))
						.setMaxNumber(BigDecimal.valueOf(300.0))
						.setLabelText(getString(R.string.hr))
						.setPlusMinusVisibility(View.INVISIBLE)
						.setDecimalVisibility(View.INVISIBLE)
						.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
							@Override
							public void onDialogNumberSet(int reference, BigInteger number,
														  double decimal, boolean isNegative,
														  BigDecimal fullNumber) {
								profile.setHeartRateMax(number.intValue() + "");
							}
						}).show();
				return true;
			}
		});

		vO2Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// VO2 max accepts decimals between 1 and 100 and stores the full value as a float
				// string, such as "45.5".
				new NumberPickerBuilder().setFragmentManager(getSupportFragmentManager())
				.setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
				.setMinNumber(BigDecimal.valueOf(1.0)).setMaxNumber(BigDecimal.valueOf(100.0))
				.setLabelText(getString(R.string.vo2_max))
				.setPlusMinusVisibility(View.INVISIBLE)
				.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
					@Override
					public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
						float vo2Max = fullNumber.floatValue();
						profile.setVO2Max(vo2Max+"");
					}
				}).show();
				return true;
			}
		});

		// Password reset opens account recovery after recording a page view.
		Preference resetPasswordAction = fragment.findPreference("resetPasswordAction");
		resetPasswordAction.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppAnalyticsManager.getInstance().trackPageView("/myProfile_resetPassword");

				Intent intent = new Intent(getApplicationContext(), AccountRecoverActivity.class);
				startActivity(intent);

				return true;
			}
		});
	}

	/**
	 * Resting heart rate has no picker. Tapping it opens the URL from AppBuild in whichever app
	 * handles ACTION_VIEW.
	 */
	private void setupMyFitnessSection() {
		restingHeartRatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppBuild.getRestingPulseUrl()));
				startActivity(intent);
				return true;
			}
		});
	}

	/**
	 * Retitles the privacy row and makes it open the policy page inside the app's web view.
	 */
	private void setupPrivacyPolicySection() {
		Preference prefRate = fragment.findPreference("privacyPolicy");
		prefRate.setTitle(getString(R.string.privacy_policy));
		prefRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				String appName = AppBuild.getAppName();
				String deviceName = AppBuild.getDeviceName();
				String url = "https://www.vendor-site.example/privacy-policy.html?utm_campaign=%s&utm_source=%sapp&utm_content=profile-privacy";

				// App name and device name fill the two placeholders, in that order.
				String privacyUrl = String.format(url, appName, deviceName);
				if (!AppBuild.isRevUpCardioBuild()){
					privacyUrl = String.format(url, appName, deviceName);
				}

				// WebViewActivity receives its title and URL through the "web_view_title" and
				// "web_view_url" extras.
				Intent intent = new Intent(MyProfileActivity.this, WebViewActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("web_view_title", getString(R.string.privacy_policy));
				bundle.putString("web_view_url", privacyUrl);
				intent.putExtras(bundle);
				startActivity(intent);
				return true;
			}
		});
	}

	/**
	 * Preselects the stored birth date, or 1958, January 5 when none is stored. Calendar months
	 * are zero-based, so month 0 is January.
	 */
	private Preference.OnPreferenceClickListener birthdayClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			int year = 1958;
			int month = 0;
			int day = 5;			// default birthday.
			// Stored dates use the pattern yyyy-MM-dd'T'HH:mm:ss. The month read back is
			// zero-based and goes straight to the picker, which uses the same convention.
			if(profile.getBirthDate() != null) {
				Date date = DateUtil.dateFromString(profile.getBirthDate(), "yyyy-MM-dd'T'HH:mm:ss");
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				month = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);
				year = calendar.get(Calendar.YEAR);
			}

			// The selectable range runs from today minus 105 years to today minus 13 years. For a
			// current year Y, that is the same day and month in years Y-105 through Y-13.
			Calendar minCalendar = Calendar.getInstance();
			MonthAdapter.CalendarDay minDate = new MonthAdapter.CalendarDay(minCalendar.get(Calendar.YEAR) -105,
																			minCalendar.get(Calendar.MONTH),
																			minCalendar.get(Calendar.DAY_OF_MONTH));
			Calendar maxCalendar = Calendar.getInstance();
			MonthAdapter.CalendarDay maxDate = new MonthAdapter.CalendarDay(maxCalendar.get(Calendar.YEAR) - 13,
																			maxCalendar.get(Calendar.MONTH),
																			maxCalendar.get(Calendar.DAY_OF_MONTH));
			CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
					.setFirstDayOfWeek(Calendar.SUNDAY)
					.setPreselectedDate(year, month, day)
					.setDateRange(minDate, maxDate)
					.setDoneText("OK")
					.setCancelText("Cancel")
					.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
						@Override
						public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
							DebugLog.i(TAG, "user selected: " + dayOfMonth + "  " + monthOfYear + "  " + year);
							Calendar calendar = Calendar.getInstance();
							calendar.set(year, monthOfYear, dayOfMonth);
							String dateString = DateUtil.formatDate(calendar.getTime());

							profile.setBirthDate(dateString);
						}
					});

			// The dialog theme follows the app's dark or light setting, matching the number
			// pickers.
			if(FDTheme.isDarkTheme()) {
				cdp.setThemeDark();
			} else {
				cdp.setThemeLight();
			}
			cdp.show(getSupportFragmentManager(), "birthdayPicker");
			return true;
		}
	};

	/**
	 * Chooses the feet-and-inches picker or the meters picker by the profile's current unit
	 * setting; both store height in inches.
	 */
	private Preference.OnPreferenceClickListener heightClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if(profile.isUnitOfMeasureStandard()) {
				onHeightPreferenceClickImperial();
			} else {
				onHeightPreferenceClickMetric();
			}
			return true;
		}
	};

	// allows the activity to update it self when a shared preference is updated
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// we unregister the callback and re-register when done here
		SharedPreferences activityPrefs = getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
		// Unregistering for the duration stops writes to this file made by the handling below from
		// calling back into this method. The register call at the end restores the listener.
		activityPrefs.unregisterOnSharedPreferenceChangeListener(this);

		// Each comparing branch passes the cached old value and the profile's new one before the
		// update method overwrites the cache, so that order must stay. Name, gender, units,
		// fitness level and max heart rate are compared; the other keys only refresh displays.
		if (key.equals("Name")) {
			profile.setProfileChangedIfValuesDifferent(this.name, profile.getName());
			updateNamePreference();
		} else if (key.equals("Gender")) {
			profile.setProfileChangedIfValuesDifferent(this.gender, profile.getGender());
			updateGenderPreference();
			updateBMRPreference(); // gender effects bmr
			updateVO2MaxPreference(); // gender effects v02max
		} else if (key.equals("BirthDate")) {
			// Birth date feeds age, so the max heart rate, BMR and VO2 max rows are refreshed
			// along with it.
			updateBirthdayPreference();
			updateMaxHeartRatePreference();
			updateBMRPreference(); // age effects bmr
			updateVO2MaxPreference();
		} else if (key.equals("Height")) {
			updateHeightPreference();
			updateBMRPreference(); // heightPref effects bmr
		} else if (key.equals("Weight")) {
			updateWeightPreference();
			updateBMRPreference(); // weightPref effects bmr
		} else if (key.equals("WeightGoal")) {
			updateWeightGoalPreference();
		} else if (key.equals ("UnitOfMeasure")) {
			profile.setProfileChangedIfValuesDifferent(this.units, profile.getUnitOfMeasure());
			// if unit of measure changes then workouts should be flagged as changed.
			WorkoutHistory.getInstance(getApplicationContext()).setChanged(true);
			// The units row is refreshed first so that the height, weight, goal and BMR rows below
			// use the new isUnitOfMeasureStandard.
			updateUnitsOfMeasurePreference();
			updateHeightPreference();
			updateWeightPreference();
			updateWeightGoalPreference();
			updateBMRPreference();
			updateVO2MaxPreference();
		} else if (key.equals("FitnessLevel")) {
			// This logs the cached old level, because fitnessLevel is not refreshed until
			// updateFitnessLevelPreference runs below.
			DebugLog.i(TAG,"fitnessLevel changed: " + fitnessLevel);
			profile.setProfileChangedIfValuesDifferent(this.fitnessLevel, profile.getFitnessLevel());
			profile.setFitRank(null);
			// VO2 max is looked up from age and the level's integer code in the table for the
			// profile's sex. Fit rank is then looked up from age and that VO2 max.
			int age = profile.getAge();
			int activityCode = profile.getFitnessLevelInt();
			float v02Max;
			int fitRank;
			if (profile.isFemale()) {
				v02Max = TableLookups.getFemaleV02Max(age, activityCode);
				fitRank = TableLookups.getFemaleFitnessRank(age, v02Max);
			} else {
				v02Max = TableLookups.getMaleV02Max(age, activityCode);
				fitRank = TableLookups.getMaleFitnessRank(age, v02Max);
			}
			DebugLog.i(TAG, "v02Max after fitness level change: " + v02Max);
			// The stored VO2 max is truncated, not rounded, so 42.9 becomes "42". Fit rank is
			// stored both as a string and as an int.
			profile.setVO2Max(String.format("%d", (int)v02Max));
			profile.setFitRank(fitRank + "");
			profile.setFitRankInt(fitRank);
			updateFitnessLevelPreference();
			updateFitRankPreference();
			updateVO2MaxPreference();
		} else if  (key.equals("HeartRateMax")) {
			// The lactate threshold row is refreshed together with max heart rate.
			profile.setProfileChangedIfValuesDifferent(this.maxHeartRate, profile.getHeartRateMax());
			updateMaxHeartRatePreference();
			updateLactateThresholdPreference();
		} else if  (key.equals("VO2Max")) {
			updateVO2MaxPreference();
		}

		activityPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Caches the name as the old value for the next Name change. The title shows the name, the
	 * summary shows a fixed label, and the edit text is preset to the name.
	 */
	void updateNamePreference() {
		name = profile.getName();
		namePref.setTitle(name);
		namePref.setSummary(getString(R.string.name_preference));
		namePref.setText(name);
	}

	/**
	 * The title is the account email when registered, otherwise a not-registered label.
	 */
	void updateEmailPreference() {
		DebugLog.i(TAG, "getEmail: " + ElvalioAccount.getInstance(this).getEmail());
		boolean hasRegistered = ElvalioAccount.getInstance(this).hasRegistered();
		if (hasRegistered) {
			email = ElvalioAccount.getInstance(this).getEmail();
			emailPref.setTitle(email);
		}
		else {
			emailPref.setTitle(getString(R.string.not_registered));
		}
	}

	// Convenience method to update the membership preference.
	void updateMembership() {
		// Tiers are checked from star to pro plus to plus, so the first enabled one wins; the
		// numbers are privilege ids handed to StoreProducts. With none enabled, the row reads "My
		// Upgrades" with an empty summary and icon resource 0.
		if (ElvalioAppPrivileges.isStarEnabled(this)) {
			updateMembershipPreference("Star Member", 10010, R.drawable.upgrade_star_member);
		}
		else if (ElvalioAppPrivileges.isProPlusEnabled(this)) {
			updateMembershipPreference("Pro Plus Member", 10009, R.drawable.upgrade_pro_plus_ribbon);
		}
		else if (ElvalioAppPrivileges.isPlusEnabled(this)) {
			updateMembershipPreference("Plus Upgrade", 10008, R.drawable.upgrade_plus);
		}
		else {
			membershipPref.setTitle("My Upgrades");
			membershipPref.setSummary("");
			setIcon(membershipPref, 0);
		}
	}

	// Convenience method to generate the membership preference view.
	void updateMembershipPreference(String membershipTitle, int membershipParam, int iconResource) {
		membershipPref.setTitle(membershipTitle);

		// The summary becomes "Since MM/dd/yyyy" in the default locale only when both the product
		// and its purchase date are found; otherwise the summary is not changed here.
		StoreProduct product = StoreProducts.getInstance(this).getProductForPrivilegeId(membershipParam);
		if (product != null && product.getPurchaseDate() != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			String purchaseDateString = sdf.format(product.getPurchaseDate());
			membershipPref.setSummary("Since " + purchaseDateString);
		}

		setIcon(membershipPref, iconResource);
	}

	void updateGenderPreference() {
		// Caches gender for the change check. The title picks the female or male label by
		// isFemale, and the list value is set to the stored gender string.
		gender = profile.getGender();
		genderPref.setTitle(getString(profile.isFemale() ? R.string.pref_voice_type_female : R.string.pref_voice_type_male));
		genderPref.setSummary(R.string.gender);
		genderPref.setValue(gender);
	}

	void updateBirthdayPreference() {
		DebugLog.i(TAG, "birthday: " + profile.getBirthDate());

		// Parses with the same pattern the picker uses. The title joins the DateUtil month, day
		// and year strings as "month day, year".
		Date date = DateUtil.dateFromString(profile.getBirthDate(), "yyyy-MM-dd'T'HH:mm:ss");
		String month = DateUtil.getMonthAsStringFromDate(date);
		String day = DateUtil.getDayOfMonthAsString(date);
		String year = DateUtil.getYearAsStringFromDate(date);

		birthdayPref.setTitle(String.format("%s %s, %s", month, day, year));

		birthdayPref.setSummary(R.string.birthday);
	}

	void updateHeightPreference() {
		// Heights are stored in inches. In imperial mode the value is truncated to whole inches
		// and split, so "70.8" becomes 70, shown as 5'10". In metric mode it is converted to
		// meters and shown with two decimals.
		if (isUnitOfMeasureStandard) {
			float heightF = StringUtil.stringToFloat(profile.getHeight());

			int height = (int) heightF;
			int feet = height/12;
			int inches = height%12;

			heightPref.setTitle(String.format("%d'%d\"",feet, inches));
		} else {
			float heightF = StringUtil.stringToFloat(profile.getHeight());
			float metricHeight = UnitsUtil.inchesToMeters(heightF);
			heightPref.setTitle(String.format("%1.2f meters", metricHeight));
		}

		heightPref.setSummary(R.string.height);
	}

	void updateWeightPreference() {
		// Weight comes from getters that already return pounds or kilograms and is shown with one
		// decimal.
		if (isUnitOfMeasureStandard) {
			DebugLog.i(TAG, "weight: " + profile.getWeightInLbs());
			float weight = profile.getWeightInLbs();
			weightPref.setTitle(String.format("%3.1f lb.", weight));
		} else {
			DebugLog.i(TAG, "weight: " + profile.getWeightInKgs());
			float weight = profile.getWeightInKgs();
			weightPref.setTitle(String.format("%3.1f Kg", weight));
		}
		weightPref.setSummary(R.string.weight);
	}

	void updateWeightGoalPreference() {
		// The goal is stored in pounds, so the metric display converts it with poundsToKilograms.
		float weightGoal = StringUtil.stringToFloat(profile.getWeightGoal());
		if (isUnitOfMeasureStandard) {
			weightGoalPref.setTitle(String.format("%3.1f lb.", weightGoal));
		} else {
			float metricWeightGoal = UnitsUtil.poundsToKilograms(weightGoal);
			weightGoalPref.setTitle(String.format("%3.1f Kg", metricWeightGoal));
		}

		weightGoalPref.setSummary(R.string.target_weight);
	}

	void updateUnitsOfMeasurePreference() {
		// Caches the units string and refreshes isUnitOfMeasureStandard, the flag that the height,
		// weight, goal and BMR updates read. It then pushes the flag into the workout profile for
		// each listed type id.
		units = profile.getUnitOfMeasure();
		unitsPref.setTitle(profile.isUnitOfMeasureStandard() ? "US" : getString(R.string.metric));
		unitsPref.setSummary(getString(R.string.units_of_measure));
		unitsPref.setValue(units);

		isUnitOfMeasureStandard = profile.isUnitOfMeasureStandard();

		//update workout profiles, needed when units of measure changes
		WorkoutProfile.getInstance(this, 128).updateDistanceUnits(isUnitOfMeasureStandard);
		// The workout types with their own profile file (as LogoutActivity clears them) are each
		// updated, so a new one must be added here as well.
		WorkoutProfile.getInstance(this, 1).updateDistanceUnits(isUnitOfMeasureStandard);
		WorkoutProfile.getInstance(this, 2).updateDistanceUnits(isUnitOfMeasureStandard);
		WorkoutProfile.getInstance(this, 256).updateDistanceUnits(isUnitOfMeasureStandard);
		WorkoutProfile.getInstance(this, 4).updateDistanceUnits(isUnitOfMeasureStandard);
		WorkoutProfile.getInstance(this, 512).updateDistanceUnits(isUnitOfMeasureStandard);
		WorkoutProfile.getInstance(this, 1024).updateDistanceUnits(isUnitOfMeasureStandard);
	}

	void updateMaxHeartRatePreference() {
		maxHeartRate = profile.getHeartRateMax();
		maxHeartRatePref.setTitle(maxHeartRate);
		maxHeartRatePref.setSummary(getString(R.string.max_heart_rate));
	}

	void updateRestingHeartRatePreference() {
		restingHeartRate = profile.getHeartRateSitting();
		// A null resting rate is shown as the literal "N/A".
		if (restingHeartRate == null) {
			restingHeartRate = "N/A";
		}
		restingHeartRatePref.setTitle(restingHeartRate);
		restingHeartRatePref.setSummary(getString(R.string.resting_heart_rate));
	}

	void updateLactateThresholdPreference() {
		lactateThreshold = profile.getLactateThreshold();

		// A null lactate threshold is shown with the localized not-available string.
		if (lactateThreshold == null) {
			lactateThreshold = getString(R.string.na);
		}
		lactateThresholdPref.setTitle(lactateThreshold);
		lactateThresholdPref.setSummary(getString(R.string.lactate_threshold_hr));
	}

	void updateFitnessLevelPreference() {
		fitnessLevel = profile.getFitnessLevel();
		fitnessPref.setTitle(fitnessLevel);
		fitnessPref.setSummary(R.string.fitness_level);
		fitnessPref.setValue(fitnessLevel);
	}

	void updateFitRankPreference() {
		// When no fit rank is stored, a default of ten times the fitness level code is saved and
		// shown; level 3 gives "30".
		if (profile.getFitRank() != null) {
			fitRankPref.setTitle(profile.getFitRank());
		} else {
			fitRank = String.valueOf(profile.getFitnessLevelInt() * 10);
			profile.setFitRank(fitRank);
			fitRankPref.setTitle(fitRank);
		}
		fitRankPref.setSummary(getString(R.string.fitrank));
	}

	void updateVO2MaxPreference() {
		// A null VO2 max leaves the title empty.
		if (profile.getVO2Max() != null) {
			vO2 = profile.getVO2Max();
			vO2Pref.setTitle(vO2);
		} else {
			vO2Pref.setTitle("");
		}
		vO2Pref.setSummary(getString(R.string.vo2_max));
	}

	// bmr calculated with harris-benedict, with age and weight criteria and is synced
	// this allows BMR field to calculate after weight, height, gender and age criteria are met
	void updateBMRPreference() {
		// All four inputs must be present, with a nonzero age; otherwise only a toast is shown and
		// no BMR is stored. Weight and height are stored in pounds and inches. Standard mode
		// applies the pound and inch coefficients directly, while metric mode converts to
		// kilograms and centimeters first. Any gender other than exactly "Female" uses the male
		// formula.
		if ((profile.getGender() != null) && (profile.getWeight() != null) && (profile.getHeight() != null) && (profile.getAge() != 0)) {
			if (profile.getGender().equals("Female")) {
				if (isUnitOfMeasureStandard) {
					// Example: 150 lb, 65 in and age 30 give 655 + 652.5 + 305.5 - 141 = 1472.0,
					// stored and shown as "1472".
					bmr = (float) (655.0 + (4.35 * StringUtil.stringToFloat(profile.getWeight()) + (StringUtil.stringToFloat(profile.getHeight()) * 4.7) - (4.7 * profile.getAge())));
				} else {
					bmr = (float) (655.0 + (9.6 * UnitsUtil.poundsToKilograms(StringUtil.stringToFloat(profile.getWeight())) + (1.8 * UnitsUtil.inchesToCentimeters(StringUtil.stringToFloat(profile.getHeight()))) - (4.7 * profile.getAge())));
				}
			} else {
				if (isUnitOfMeasureStandard) {
					// Example: 180 lb, 70 in and age 40 give 66 + 1121.4 + 889 - 272 = 1804.4,
					// shown as "1804".
					bmr = (float) (66 + (6.23 * StringUtil.stringToFloat(profile.getWeight()) + (12.7 *StringUtil.stringToFloat(profile.getHeight())) - (6.8 * profile.getAge())));
				} else {
					bmr = (float) (66 + (13.7 * UnitsUtil.poundsToKilograms(StringUtil.stringToFloat(profile.getWeight())) + (5 * UnitsUtil.inchesToCentimeters(StringUtil.stringToFloat(profile.getHeight()))) - (6.8 * profile.getAge())));
				}
			}
			// "%3.0f" rounds to a whole number, and the same string goes to both the profile and
			// the title.
			profile.setBMR(String.format("%3.0f", bmr));
			bmrPref.setTitle(String.format("%3.0f", bmr));
			bmrPref.setSummary(getString(R.string.bmr));
		} else {
			Toast.makeText(getApplicationContext(), R.string.bmr_will_update_once_weight_height_gender_and_age_are_all_inputted, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Dialog picker for imperial height
	 */
    private void onHeightPreferenceClickImperial() {
		// Two-step picker: feet from 1 to 9 first, then inches from 0 to 11 once the feet are set.
		// The total is stored in inches.
		NumberPickerBuilder builder = new NumberPickerBuilder()
				.setFragmentManager(getSupportFragmentManager())
				.setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
				.setMinNumber(BigDecimal.valueOf(1L))
				.setMaxNumber(BigDecimal.valueOf(9L))
				.setPlusMinusVisibility(View.INVISIBLE)
				.setDecimalVisibility(View.INVISIBLE)
				.setLabelText(getString(R.string.feet_then_tap_ok));

		builder.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
			@Override
			public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
				final int feetSelected = number.intValue();
				// The inch picker is posted with a 100 ms delay on a Handler bound to the current
				// thread's looper, so it opens after the feet dialog's callback has returned
				// rather than from inside it.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new NumberPickerBuilder()
								.setReference(0)
								.setFragmentManager(getSupportFragmentManager())
								.setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
								.setMinNumber(BigDecimal.valueOf(0L))
								.setMaxNumber(BigDecimal.valueOf(11L))
								.setPlusMinusVisibility(View.INVISIBLE)
								.setDecimalVisibility(View.INVISIBLE)
								.setLabelText(getString(R.string.inches))
								.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
									@Override

									public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
										int inchesSelected = number.intValue();
										// For example, 5 feet and 10 inches stores "70".
										// feetSelected is final so the inner callback can read it.
										int totalInches = (feetSelected * 12) + inchesSelected;
										profile.setHeight("" + totalInches);
									}
								}).show();
					}
				}, 100);
			}
		});
		builder.show();
    }

	/**
	 * Dialog picker for metric height
	 */
	private void onHeightPreferenceClickMetric() {
		// Accepts 0.5 to 3.0 meters with decimals, converts with metersToInches and stores a float
		// string. Unlike the imperial picker, the value is not truncated to whole inches.
		new NumberPickerBuilder()
				.setFragmentManager(getSupportFragmentManager())
				.setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
				.setMinNumber(BigDecimal.valueOf(0.5))
				.setMaxNumber(BigDecimal.valueOf(3.0))
				.setPlusMinusVisibility(View.INVISIBLE)
				.setLabelText(getString(R.string.meters_lowercase))
				.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
					@Override
					public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
						float metersSelected = fullNumber.floatValue();
						float inchesSelected = UnitsUtil.metersToInches(metersSelected);
						profile.setHeight("" + inchesSelected);
					}
				}).show();
	}

	/**
	 * Picasso keeps only weak references to Target objects, so each wrapper is held here until its
	 * load succeeds or fails and removes itself. Without this set, the wrapper could be collected
	 * and the icon never set.
	 */
	final Set<Target> protectedFromGarbageCollectorTargets =  new HashSet<>();
	/**
	 * Target that turns a loaded bitmap into a circular icon on the given preference.
	 */
	private class ProfileImageWrapper implements Target {
		Preference pref;

		ProfileImageWrapper(Preference pref) {
			this.pref = pref;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
			drawable.setCircular(true);
			// A corner radius of half the larger side makes the drawable round; a 400 by 300
			// bitmap gets a radius of 200.
			drawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);

			pref.setIcon(drawable);

			protectedFromGarbageCollectorTargets.remove(this);
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// On failure, the error drawable passed by Picasso becomes the icon, and the wrapper
			// releases itself as on success.
			pref.setIcon(errorDrawable);

			protectedFromGarbageCollectorTargets.remove(this);

		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			DebugLog.i(TAG, "onPrepareLoad");
		}
	}

	/**
	 * Opens the photo selection web page and drops Picasso's cached picture, so the new photo is
	 * fetched when updatePhoto runs again in onResume.
	 */
	private void onChangePhoto() {

		String SELECT_PHOTO_URL = "proto/dashboard/user-profile-photo";
		String persistentCookieUrl = DeviceConfig.getInstance(this).getURLStringWithPath(SELECT_PHOTO_URL);

		// The device id is appended only for registered accounts. Unregistered users get the path
		// and "?" plus the embed parameters.
		String authenticateUrl = persistentCookieUrl + "?";
		boolean hasRegistered = ElvalioAccount.getInstance(this).hasRegistered();
		if (hasRegistered) {
			String deviceId = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
			authenticateUrl = persistentCookieUrl + "?device_id=" + deviceId;
		}

		// Embed parameters from DeviceConfig are appended after either the device id or the bare
		// "?".
		String embedUrl = authenticateUrl + DeviceConfig.getInstance(this).getEmbedParamsAsString();

		AdvancedWebViewActivity.launch(this, "Select Photo", embedUrl);

		String url = ELVALIO_PICTURE_URL;
		String deviceId = ElvalioAccount.getInstance(this).getDeviceId();
		String urlString = String.format(url, deviceId);

		// invalidate removes the cache entry keyed by this URL, which is formatted exactly as in
		// updatePhoto so the entries match.
		Picasso.with(this).invalidate(urlString);
	}

	/**
	 * Returns true only when there is no current Facebook profile, which is the case where
	 * updatePhoto uses the device-id picture URL.
	 */
	private boolean isElvalioProfilePhoto() {
		boolean result = false;

		com.facebook.Profile profile = com.facebook.Profile.getCurrentProfile();
		String requestUrl = profile != null ? profile.getProfilePictureUri(400, 400).toString() : null;

		result = requestUrl == null;

		return result;
	}

	/**
	 * Prefers the 400 by 400 Facebook profile picture and falls back to the device-id URL. The
	 * wrapper is added to the holding set before the load starts so it survives until a callback
	 * fires.
	 */
	private void updatePhoto() {

		String requestUrl = null;
		com.facebook.Profile profile = com.facebook.Profile.getCurrentProfile();
		requestUrl = profile != null ? profile.getProfilePictureUri(400, 400).toString() : null;
		if (requestUrl == null) {
			requestUrl = String.format(ELVALIO_PICTURE_URL, ElvalioAccount.getInstance(this).getDeviceId());
		}

		ProfileImageWrapper target = new ProfileImageWrapper(photoPref);
		protectedFromGarbageCollectorTargets.add(target);

		Picasso.with(this).load(requestUrl).into(target);
	}

	/**
	 * Supplies the XML that defines the rows onCreate looks up by key.
	 */
	@Override
	protected int getPreferencesXMLResource() {
		return R.xml.my_profile;
	}
}
