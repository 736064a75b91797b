/*
 * Collects the user's gender, weight, weight goal, height, fitness level, birthday and unit
 * preference during setup and writes each choice into the shared Profile as soon as it is picked.
 * Each field is an EditText whose click opens a list dialog or picker; the picker callback stores
 * the value, sets a per-field modified flag and refreshes that field's text through an update
 * method. Height is kept in total inches, and weight goal is read back as pounds, so the unit
 * toggle only changes the display. Continue checks the flags, then runs a sync activity whose
 * result opens the main screen, while Back or an incomplete form offers a Skip that opens it
 * directly.
 */
package com.elvalio.app.activity.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class ThankYouActivity extends BaseActivity {

    private static final String TAG = "ThankYouActivity";

    /**
     * Profile shared by every handler below; each picker writes into it straight away rather than
     * on Continue.
     */
    private Profile profile;

    private View unitOfMeasureStandardControl;
    private View unitOfMeasureMetricControl;

    private EditText genderText;
    private EditText weightText;
    private EditText weightGoalText;
    private EditText heightText;
    private EditText fitnessLevelText;
    private EditText birthdayText;

    /**
     * These flags turn true only when a picker callback on this screen fires; a value already held
     * in the profile does not set them, so verifyInput and the update methods ignore it until the
     * user picks again.
     */
    private boolean userModifiedWeight = false;
    private boolean userModifiedWeightGoal = false;
    private boolean userModifiedHeight = false;
    private boolean userModifiedBirthday = false;

    /**
     * Kept as fields so onConfigurationChanged can tell whether a dialog is showing and rebuild
     * it.
     */
    private NumberPickerDialogFragment weightPicker;
    private NumberPickerDialogFragment weightGoalPicker;

    /**
     * Built once on first use and reused afterwards, so its preselected date and allowed range
     * stay as first computed.
     */
    private CalendarDatePickerDialogFragment birthdayPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_thank_you);

        // Tracking starts here and finishes in onDestroy under the same simple class name, so the
        // two calls pair up.
        AppAnalyticsManager.getInstance(this.getApplication()).startTrackingActivity(ThankYouActivity.this.getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.setup);

        profile = Profile.getInstance(this);
        // Any device country other than the US's forces Metric, overwriting a stored preference;
        // for country "US" the profile keeps whatever unit it already held.
        if (!Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
            profile.setUnitOfMeasure("Metric");
        }

        genderText = (EditText)findViewById(R.id.registration_thank_you_gender_text);
        genderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGenderInput();
            }
        });

        weightText = (EditText)findViewById(R.id.registration_thank_you_weight_text);
        weightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWeightInput();
            }
        });

        weightGoalText = (EditText)findViewById(R.id.registration_thank_you_weight_goal_text);
        weightGoalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWeightGoalInput();
            }
        });

        heightText = (EditText)findViewById(R.id.registration_thank_you_height_text);
        heightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHeightInput();
            }
        });

        fitnessLevelText = (EditText)findViewById(R.id.registration_thank_you_fitness_level_text);
        fitnessLevelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFitnessLevelInput();
            }
        });

        birthdayText = (EditText)findViewById(R.id.registration_thank_you_birthday_text);
        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBirthdayInput();
            }
        });

        unitOfMeasureStandardControl = findViewById(R.id.registration_thank_you_unit_of_measure_standard);
        unitOfMeasureStandardControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUnitOfMeasureStandard();
            }
        });

        unitOfMeasureMetricControl = findViewById(R.id.registration_thank_you_unit_of_measure_metric);
        unitOfMeasureMetricControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUnitOfMeasureMetric();
            }
        });

        // Applies the metric highlight to the toggle controls; the standard look is not applied in
        // code, so it depends on the layout's initial backgrounds.
        if (!profile.isUnitOfMeasureStandard()) {
            onUnitOfMeasureMetric();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/registrationThankYou");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(ThankYouActivity.this.getClass().getSimpleName());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For each picker still on screen, dismisses it and shows a fresh one so it is laid out
        // again for the new configuration; a value typed but not confirmed is lost.
        if (weightPicker != null && weightPicker.isVisible()) {
            weightPicker.dismiss();
            showWeightPicker();
        }
        if (weightGoalPicker != null && weightGoalPicker.isVisible()) {
            weightGoalPicker.dismiss();
            showWeightGoalPicker();
        }
        if (birthdayPicker != null && birthdayPicker.isVisible()) {
            birthdayPicker.dismiss();
            showBirthdayPicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores request and result codes: in this class only launchSync starts an activity for a
        // result, and whatever it returns, including a cancel, moves on to the main screen.
        launchApp();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the user must choose Skip in the dialog, which goes to the
        // main screen.
        showDialogMissingInformation();
    }

    public void continueClicked(View view) {
        AppAnalyticsManager.getInstance().trackPageView("/registrationThankYou_continueClicked");

        // verify that user has input all data required
        if (verifyInput()) {
            // The change date is stamped only on this complete-input path, before the sync starts;
            // the Skip path leaves it untouched.
            profile.setProfileDataChangeDate(new Date());
            launchSync();
        } else {
            // popup and tell user what info is needed but don't prevent them
            // from launching the app
            showDialogMissingInformation();
        }
    }

    private void onGenderInput() {
        // The entries (shown text) and values (stored codes) arrays are matched by index, so both
        // must list the same options in the same order.
        final String[] genderEntries = getResources().getStringArray(R.array.pref_gender_entries);
        final String[] genderValues = getResources().getStringArray(R.array.pref_gender_values);

        AlertDialog.Builder builder = new AlertDialog.Builder(ThankYouActivity.this);
        builder.setTitle(R.string.gender_);

        builder.setItems(genderEntries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                genderText.setText(genderEntries[which]);
                // Only the profile value is saved; genderText's text is what verifyInput later
                // checks.
                profile.setGender(genderValues[which]);
            }
        });

        builder.show();
    }

    private void onWeightInput() {
        showWeightPicker();
    }

    private void showWeightPicker() {
        // Bounds and label follow the current unit: 40–800 "pounds" in standard mode, 20–400
        // "kilograms" otherwise; a picker built before a unit switch keeps its old bounds.
        weightPicker = NumberPickerDialogFragment.newInstance(0,
                FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker,
                BigDecimal.valueOf(profile.isUnitOfMeasureStandard() ? 40.0 : 20.0),
                BigDecimal.valueOf(profile.isUnitOfMeasureStandard() ? 800.0 : 400.0),
                4,
                0,
                profile.isUnitOfMeasureStandard() ? "pounds" : "kilograms", null, null, null);

        Vector<NumberPickerDialogFragment.NumberPickerDialogHandlerV2> weightPickerDialogHandlers = new Vector<NumberPickerDialogFragment.NumberPickerDialogHandlerV2>();
        weightPickerDialogHandlers.add(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, BigInteger integerPart, double decimalPart, boolean isNegative, BigDecimal fullNumber) {
                // A metric entry goes through UnitsUtil.kilogramsToPounds before saving, so the
                // profile gets the same unit whatever the display; the float is stored as its
                // string form via concatenation.
                float weight = fullNumber.floatValue();
                if (!profile.isUnitOfMeasureStandard()) {
                    weight = UnitsUtil.kilogramsToPounds(weight);
                }
                profile.setWeight(weight + "");
                userModifiedWeight = true;
                updateWeight();
            }
        });
        weightPicker.setNumberPickerDialogHandlersV2(weightPickerDialogHandlers);
        weightPicker.show(getSupportFragmentManager(), "weightPicker");
    }

    private void onWeightGoalInput() {
        showWeightGoalPicker();
    }

    private void showWeightGoalPicker() {
        // Same bounds and labels as the weight picker, but the result goes to the weight goal.
        weightGoalPicker = NumberPickerDialogFragment.newInstance(0,
                FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker,
                BigDecimal.valueOf(profile.isUnitOfMeasureStandard() ? 40.0 : 20.0),
                BigDecimal.valueOf(profile.isUnitOfMeasureStandard() ? 800.0 : 400.0),
                4,
                0,
                profile.isUnitOfMeasureStandard() ? "pounds" : "kilograms", null, null, null);

        Vector<NumberPickerDialogFragment.NumberPickerDialogHandlerV2> weightGoalPickerDialogHandlers = new Vector<NumberPickerDialogFragment.NumberPickerDialogHandlerV2>();
        weightGoalPickerDialogHandlers.add(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, BigInteger integerPart, double decimalPart, boolean isNegative, BigDecimal fullNumber) {
                float weightGoal = fullNumber.floatValue();
                // Converted like weight; updateWeightGoal reads the stored value as pounds and
                // converts back with poundsToKilograms in metric mode.
                if (!profile.isUnitOfMeasureStandard()) {
                    weightGoal = UnitsUtil.kilogramsToPounds(weightGoal);
                }
                profile.setWeightGoal(weightGoal + "");
                userModifiedWeightGoal = true;
                updateWeightGoal();
            }
        });
        weightGoalPicker.setNumberPickerDialogHandlersV2(weightGoalPickerDialogHandlers);
        weightGoalPicker.show(getSupportFragmentManager(), "weightGoalPicker");
    }

    private void onHeightInput() {
        // Standard mode asks feet and then inches in two dialogs; metric asks one decimal value in
        // meters.
        if (profile.isUnitOfMeasureStandard()) {
            onHeightPreferenceClickImperial();
        } else {
            onHeightPreferenceClickMetric();
        }
    }

    private void onHeightPreferenceClickImperial() {
        // Feet are limited to 1–9 with sign and decimal point hidden, so the callback always gets
        // a whole positive number.
        NumberPickerBuilder feetPicker = new NumberPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
                .setMinNumber(BigDecimal.valueOf(1))
                .setMaxNumber(BigDecimal.valueOf(9))
                .setPlusMinusVisibility(View.INVISIBLE)
                .setDecimalVisibility(View.INVISIBLE)
                .setLabelText(getString(R.string.feet_then_tap_ok));
        feetPicker.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, final BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {

                // Wait for 100 milliseconds and then launch the picker for the inches
                final int feetSelected = number.intValue();

                // The Handler posts to the current thread's looper, so the inches picker opens 100
                // ms after this feet callback returns instead of during it.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        NumberPickerBuilder heightPicker = new NumberPickerBuilder()
                                .setReference(0)
                                .setFragmentManager(getSupportFragmentManager())
                                .setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
                                .setMinNumber(BigDecimal.valueOf(0))
                                .setMaxNumber(BigDecimal.valueOf(11))
                                .setPlusMinusVisibility(View.INVISIBLE)
                                .setDecimalVisibility(View.INVISIBLE)
                                .setLabelText(getString(R.string.inches));
                        heightPicker.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                            @Override
                            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                                // Inches range over 0–11, so the feet part never overflows into
                                // the next foot.
                                int inchesSelected = number.intValue();

                                // height stored internally as total inches
                                int totalInches = (feetSelected * 12) + inchesSelected;

                                profile.setHeight(totalInches + "");
                                userModifiedHeight = true;

                                updateHeight();
                            }
                        });
                        heightPicker.show();
                    }
                }, 100);
            }
        });

        feetPicker.show();
    }

    private void onHeightPreferenceClickMetric() {
        // Range 0.5–3.0 meters; unlike the imperial pickers the decimal point stays visible so
        // fractional meters can be entered.
        NumberPickerBuilder heightPicker = new NumberPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
                .setMinNumber(BigDecimal.valueOf(0.5))
                .setMaxNumber(BigDecimal.valueOf(3.0))
                .setPlusMinusVisibility(View.INVISIBLE)
                .setLabelText(getString(R.string.meters_lowercase));
        heightPicker.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                // The stored inches may carry a fraction; updateHeight in standard mode truncates
                // it, so 70.9 inches shows as 5'10".
                float height = fullNumber.floatValue();

                // convert the height back to inches for internal storage
                height = UnitsUtil.metersToInches(height);

                // height stored internally as total inches
                profile.setHeight(height + "");
                userModifiedHeight = true;

                updateHeight();
            }
        });
        heightPicker.show();
    }

    private void onFitnessLevelInput() {
        // Entries and values are paired by index, as for gender.
        final String[] fitnnesEntries = getResources().getStringArray(R.array.pref_fitness_level_entries);
        final String[] fitnnesValues = getResources().getStringArray(R.array.pref_fitness_level_values);

        AlertDialog.Builder builder = new AlertDialog.Builder(ThankYouActivity.this);
        builder.setTitle(R.string.gender_);

        builder.setItems(fitnnesEntries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                fitnessLevelText.setText(fitnnesEntries[which]);
                // Fitness level is not part of verifyInput, so leaving it empty does not block
                // Continue.
                profile.setFitnessLevel(fitnnesValues[which]);
            }
        });

        builder.show();
    }

    private void onBirthdayInput() {
        showBirthdayPicker();
    }

    private void showBirthdayPicker() {

        // Defaults apply only when the profile has no birth date: month 0 is January in Calendar
        // numbering, giving January 5, 1958.
        if (birthdayPicker == null) {
            int birthdayMonth = 0;
            int birthdayDay = 5;
            int birthdayYear = 1958;

            if (profile.getBirthDate() != null) {
                // The stored string must match this pattern; Calendar then splits it into the
                // zero-based month, day and year the picker expects.
                Date birthdayDate = DateUtil.dateFromString(profile.getBirthDate(), "yyyy-MM-dd'T'HH:mm:ss");
                Calendar birthdayCalendar = Calendar.getInstance();
                birthdayCalendar.setTime(birthdayDate);
                birthdayMonth = birthdayCalendar.get(Calendar.MONTH);
                birthdayDay = birthdayCalendar.get(Calendar.DAY_OF_MONTH);
                birthdayYear = birthdayCalendar.get(Calendar.YEAR);
            }

            Calendar c = Calendar.getInstance();
            // The selectable range runs from today's month and day 105 years back to the same day
            // 13 years back, so in year Y a user can choose from Y-105 to Y-13.
            MonthAdapter.CalendarDay startDate = new MonthAdapter.CalendarDay(c.get(Calendar.YEAR) - 105, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            MonthAdapter.CalendarDay endDate = new MonthAdapter.CalendarDay(c.get(Calendar.YEAR) - 13, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            birthdayPicker = new CalendarDatePickerDialogFragment()
                    .setFirstDayOfWeek(Calendar.SUNDAY)
                    .setPreselectedDate(birthdayYear, birthdayMonth, birthdayDay)
                    .setDateRange(startDate, endDate)
                    .setDoneText("OK")
                    .setCancelText("Cancel")
                    .setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                        @Override
                        public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                            DebugLog.i(TAG, "user selected: " + dayOfMonth + "  " + monthOfYear + "  " + year);
                            Calendar cal = Calendar.getInstance();
                            // monthOfYear is zero-based like Calendar.MONTH, so it passes straight
                            // through; the hour, minute and second fields keep the current time
                            // from getInstance.
                            cal.set(year, monthOfYear, dayOfMonth);
                            profile.setBirthDate(DateUtil.formatDate(cal.getTime()));
                            userModifiedBirthday = true;
                            updateBirthday();
                        }
                    });
        }
        // The theme is applied on every show, not only at creation, so a reused picker follows the
        // current theme.
        if (FDTheme.isDarkTheme()) {
            birthdayPicker.setThemeDark();
        } else {
            birthdayPicker.setThemeLight();
        }
        birthdayPicker.show(getSupportFragmentManager(), "birthdayPicker");
    }

    private void onUnitOfMeasureStandard() {
        // Only the unit string changes; stored heights and weights keep their internal units, and
        // the update calls reformat them.
        profile.setUnitOfMeasure("US");
        // The chosen control gets the theme accent color and the other is grayed, showing which
        // unit is active.
        unitOfMeasureStandardControl.setBackgroundColor(FDTheme.getThemeAccentColor());
        unitOfMeasureMetricControl.setBackgroundColor(ContextCompat.getColor(this, R.color.elvalio_gray));

        // update the height and weight to match
        updateHeight();
        // Each update does nothing until its field has been set on this screen, so switching units
        // before entry leaves the fields blank.
        updateWeight();
        updateWeightGoal();
    }

    private void onUnitOfMeasureMetric() {
        // Mirror of onUnitOfMeasureStandard with the highlight reversed.
        profile.setUnitOfMeasure("Metric");
        unitOfMeasureStandardControl.setBackgroundColor(ContextCompat.getColor(this, R.color.elvalio_gray));
        unitOfMeasureMetricControl.setBackgroundColor(FDTheme.getThemeAccentColor());

        // update the height and weight to match
        updateHeight();
        updateWeight();
        updateWeightGoal();
    }

    private void updateHeight() {
        if (heightText.getText() != null && userModifiedHeight) {
            if (profile.isUnitOfMeasureStandard()) {
                // height stored internally as total inches
                int totalInches = (int) StringUtil.stringToFloat(profile.getHeight());
                // Integer division and remainder split total inches: 70 gives 70 / 12 = 5 feet and
                // 70 % 12 = 10 inches.
                int feet = totalInches / 12;
                int inches = totalInches % 12;
                heightText.setText(String.format("%d'%d\"", feet, inches));
            } else {
                float meters = UnitsUtil.inchesToMeters(StringUtil.stringToFloat(profile.getHeight()));
                // String.format uses the default locale, so the decimal separator may be a comma;
                // for example 1.78 meters may show as "1,78 meters".
                heightText.setText(String.format("%1.2f meters", meters));
            }
        }
    }

    private void updateWeight() {
        if (weightText.getText() != null && userModifiedWeight) {
            if (profile.isUnitOfMeasureStandard()) {
                // Weight goes through the profile's own pound and kilogram getters, while the
                // weight goal below converts in place from the stored pounds.
                float weight = profile.getWeightInLbs();
                weightText.setText(String.format("%3.1f lb.", weight));
            } else {
                float weightInKgs = profile.getWeightInKgs();
                weightText.setText(String.format("%3.1f kg", weightInKgs));
            }
        }
    }

    private void updateWeightGoal() {
        if (weightGoalText.getText() != null && userModifiedWeightGoal) {
            // Parsed once and treated as pounds; metric mode converts it with poundsToKilograms
            // only for display.
            float weightGoal = StringUtil.stringToFloat(profile.getWeightGoal());
            if (profile.isUnitOfMeasureStandard()) {
                weightGoalText.setText(String.format("%3.1f lb.", weightGoal));
            } else {
                float weightGoalInKgs = UnitsUtil.poundsToKilograms(weightGoal);
                weightGoalText.setText(String.format("%3.1f kg", weightGoalInKgs));
            }
        }
    }

    private void updateBirthday() {
        // format birthday and display as a string
        DebugLog.i(TAG, "birthday: " + profile.getBirthDate());
        // Parses with the same pattern showBirthdayPicker uses, so the string written by
        // DateUtil.formatDate must read back under it.
        Date birthdayDate = DateUtil.dateFromString(profile.getBirthDate(), "yyyy-MM-dd'T'HH:mm:ss");

        String month = DateUtil.getMonthAsStringFromDate(birthdayDate);
        String day = DateUtil.getDayOfMonthAsString(birthdayDate);
        String year = DateUtil.getYearAsStringFromDate(birthdayDate);

        // Month, day and year come from DateUtil helpers and are joined as "month day, year".
        birthdayText.setText(String.format("%s %s, %s", month, day, year));
    }

    private void launchSync() {
        Intent intent = new Intent(this, MyDataSync.class);
        // Any result for this request ends in onActivityResult, which calls launchApp.
        startActivityForResult(intent, 254);
    }

    private void launchApp() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with finish() keeps this setup screen from coming back on Back from
        // the main screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        finish();
    }

    private boolean verifyInput() {
        // Gender is checked through its visible text rather than a flag; every other required
        // field relies on its userModified flag.
        if (StringUtil.isStringEmpty(genderText.getText().toString())) {
            return false;
        }

        // All four flags must be set; one missing field returns false and continueClicked shows
        // the missing-information dialog.
        return userModifiedWeight &&
                userModifiedWeightGoal &&
                userModifiedHeight &&
                userModifiedBirthday;

    }

    private void showDialogMissingInformation() {
        // OK only dismisses and leaves the user on this screen to finish; Skip opens the main
        // screen without running the sync or stamping the change date.
        AlertUtil.showWithCancel(this, getString(R.string.missing_information), getString(R.string.please_enter_the_following_information_for_accurate_calorie_estimates_etc), "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        },
                "Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        launchApp();
                    }
                });
    }

}
