/*
 * Shows, creates or edits a named set of five heart-rate zones, each with a title and bpm bounds,
 * held in six bound fields where each zone's upper bound is the next zone's lower bound. onCreate
 * reads the intent extra to decide between a new set, which starts in edit mode, and an existing
 * set, which is loaded read-only. It then finds the views, fills them through loadZoneSet and
 * applies the mode through onEditModeChanged. The menu item and the back or Up press switch
 * editMode, and saving runs onSaveButton then saveZones. saveZones checks the title, whole numbers
 * and order, then writes into the shared TargetHeartZoneSetList singleton and marks the set
 * "PUpload". The default button stores this set's id in the Profile singleton.
 */
package com.elvalio.app.activity.targetzones;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.ColorUtil;

import java.util.ArrayList;
import java.util.Locale;

public class ZoneActivity extends BaseActivity {
    private static final String TAG = "TargetZoneActivity";
    public static final String TARGET_ZONE_ACTIVITY_BUNDLE_ID = "target_zone_activity_bundle_id";

    /**
     * True while the fields are enabled; onEditModeChanged reads it and may force it back to false
     * for the built-in set.
     */
    boolean editMode;
    /**
     * Set when no id is passed; picks the defaults in loadZoneSet, the Save menu item and the
     * create branch of saveZones; onSaveButton clears it so a later save updates instead of
     * creating a second set.
     */
    boolean isNewZoneSet;
    /**
     * True only when the passed id is the built-in default set, which onEditModeChanged refuses to
     * make editable.
     */
    boolean isDefaultZoneSet;
    boolean hasBeenEdited;

    private EditText title;

    /**
     * zone1min to zone5min are the lower bounds of zones 1 to 5 and zone5max is the upper bound of
     * zone 5; zone N's upper bound is read from zone N+1's min field.
     */
    private EditText zone1min, zone2min, zone3min, zone4min, zone5min, zone5max;
    /**
     * Holds the same six fields from zone 1 min to zone 5 max, used to enable them together and to
     * check each for a whole number.
     */
    private ArrayList<EditText> zoneBoundsArray = new ArrayList<>(6);

    private EditText zone1Title, zone2Title, zone3Title, zone4Title, zone5Title;
    /**
     * Index i holds the title of zone i+1, matching getTargetHeartZone(i) in loadZoneSet.
     */
    private ArrayList<EditText> zoneTitlesArray = new ArrayList<>(5);
    private Button defaultButton;


    // Variable to hold ID passed in on intent key TARGET_ZONE_ACTIVITY_BUNDLE_ID
    private String zoneId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zone_activity);
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        // Add back button to action bar
        getSupportActionBar().setTitle(R.string.zone_set);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Retrieve Intent
        Intent activityIntent = this.getIntent();
        Bundle bundle = activityIntent.getExtras();
        // Check if we are loading an existing zone set down.
        boolean validBundle = (bundle != null && (bundle.getString(TARGET_ZONE_ACTIVITY_BUNDLE_ID) != null));

        if (!validBundle) {
            DebugLog.i(TAG, "Bundle is empty, Creating new zone set.");
            editMode = true;
            isNewZoneSet = true;
        }
        else {
            if (bundle.getString(TARGET_ZONE_ACTIVITY_BUNDLE_ID) == null) {
                finish();
                return;
            }

            DebugLog.i(TAG, "Loading zone set from storage.");
            editMode = false;
            isNewZoneSet = false;
            zoneId = bundle.getString(TARGET_ZONE_ACTIVITY_BUNDLE_ID);

            DebugLog.i(TAG, "Zone ID Passed in: " + zoneId);

            // The built-in default set is matched by its literal id and is shown read-only.
            if (zoneId.equals("digifit_default_zones")) {
                isDefaultZoneSet = true;
                DebugLog.i(TAG, "Loading Elvalio Default Zones");
            }
        }

        // Initialize UI Widgets
        title = (EditText) findViewById(R.id.zone_activity_title_text);
        // Each field is assigned and appended in order, so list position 0 to 5 runs from zone 1
        // min to zone 5 max.
        zoneBoundsArray.add(zone1min = (EditText) findViewById(R.id.zone_activity_zone_1_min));
        zoneBoundsArray.add(zone2min = (EditText) findViewById(R.id.zone_activity_zone_2_min));
        zoneBoundsArray.add(zone3min = (EditText) findViewById(R.id.zone_activity_zone_3_min));
        zoneBoundsArray.add(zone4min = (EditText) findViewById(R.id.zone_activity_zone_4_min));
        zoneBoundsArray.add(zone5min = (EditText) findViewById(R.id.zone_activity_zone_5_min));
        zoneBoundsArray.add(zone5max = (EditText) findViewById(R.id.zone_activity_zone_5_max));
        zoneTitlesArray.add(zone1Title = (EditText) findViewById(R.id.zone_activity_zone_1_title));
        zoneTitlesArray.add(zone2Title = (EditText) findViewById(R.id.zone_activity_zone_2_title));
        zoneTitlesArray.add(zone3Title = (EditText) findViewById(R.id.zone_activity_zone_3_title));
        zoneTitlesArray.add(zone4Title = (EditText) findViewById(R.id.zone_activity_zone_4_title));
        zoneTitlesArray.add(zone5Title = (EditText) findViewById(R.id.zone_activity_zone_5_title));
        defaultButton = (Button) findViewById(R.id.zone_activity_default_button);

        // Check if this zone set is the profile's default heart rate zone set
        if (Profile.getInstance(getApplicationContext()).getDefaultHeartRateZoneSetId().equals(zoneId)) {
            defaultButton.setText("\u2713" + getString(R.string._default));
        } else {
            defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDefaultButton();
                }
            });
        }

        // Must run after the views are found; loadZoneSet fills them, then onEditModeChanged
        // enables or disables them for the starting mode.
        loadZoneSet();
        onEditModeChanged();
    }

    /**
     * Analytics: Track the view every time a user comes to this screen
     */
    @Override
    public void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/customHeartRateZonesEditor");
    }

    /**
     * Analytics: Finish tracking this view when the activity leaves memory
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    /**
     * onBackPressed()
     * - if we're in edit mode, offer to save changes, discard, or cancel
     * - will prompt for save changes on either back button or home button press.
     */
    @Override
    public void onBackPressed() {
        // In edit mode a dialog offers OK, which saves and finishes only when validation passes,
        // so a rejected save leaves the screen open behind its error alert; Discard finishes
        // without writing; Cancel stays.
        if (editMode) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.save_changes);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (onSaveButton()) {
                        finish();
                    }
                }
            });
            alertDialogBuilder.setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        }
        else {
            finish();
        }
    }

     /**
     * onCreateOptionsMenu(Menu menu)
     * - set a text menu item (either edit or save, depending on mode)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is Save for a new set and 1 is Edit for an existing one; onOptionsItemSelected
        // switches on these ids, and both items later flip their title between Save and Edit.
        if (isNewZoneSet) {
            menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.save))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        else {
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.edit))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow goes through the same save prompt as the back key and returns false
            // without passing the item to super.
            case android.R.id.home:
                onBackPressed();
                return false;
            case 1:
                // Edit button; in edit mode it reads Save and saves, as item 0 does
                if (editMode) {
                    if (onSaveButton()) {
                        item.setTitle(R.string.edit);
                    }
                    break;
                }
                editMode = true;
                // onEditModeChanged returns false for the built-in set, so the title stays Edit
                // and editMode has already been reset.
                boolean didApplyMode = onEditModeChanged();
                if (didApplyMode) {
                    item.setTitle(R.string.save);
                }
                break;
            case 0:
                // Save button; once saved it reads Edit and enters edit mode, as item 1 does
                if (!editMode) {
                    editMode = true;
                    if (onEditModeChanged()) {
                        item.setTitle(R.string.save);
                    }
                    break;
                }
                // A failed save keeps edit mode and the Save title, so the user can correct the
                // fields and tap again.
                if (onSaveButton()) {
                    item.setTitle(R.string.edit);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onEditModeChanged()
     * - Enable/disable fields, buttons and keyboard
     */
    boolean onEditModeChanged() {
        // Editing the built-in set is refused: an alert is shown, editMode is reset so the fields
        // stay disabled, and false tells the caller to keep its menu title.
        if (editMode && isDefaultZoneSet) {
            AlertUtil.show(this, getString(R.string.cannot_edit_default_zones),
                    getString(R.string.these_zones_are_set_by_your_max_heart_rate),
                    null);
            editMode = false;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            return false;
        }

        for (EditText field: zoneBoundsArray) {
            field.setEnabled(editMode);
        }

        for (EditText field: zoneTitlesArray) {
            field.setEnabled(editMode);
        }
        title.setEnabled(editMode);
        // INVISIBLE rather than GONE keeps the button's layout space while editing.
        defaultButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        // The keyboard is forced hidden on leaving edit mode; entering edit mode leaves the soft
        // input mode as it was.
        if (!editMode) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        return true;
    }

    void loadZoneSet() {

        if (isNewZoneSet) {
            // A new set starts at 100 to 150 bpm in steps of 10, formatted through titleForNumber,
            // so 100f becomes "100" and zone 1 spans 100 to 110.
            zone1min.setText(titleForNumber(100));
            zone2min.setText(titleForNumber(110));
            zone3min.setText(titleForNumber(120));
            zone4min.setText(titleForNumber(130));
            zone5min.setText(titleForNumber(140));
            zone5max.setText(titleForNumber(150));
            title.setText(R.string.my_new_zones);
            for (int i = 0; i < zoneTitlesArray.size(); i++) {
                EditText editText = zoneTitlesArray.get(i);
                // Titles read "Zone 1" to "Zone 5", built from the zone_ string plus i + 1.
                editText.setText(getString(R.string.zone_) + (i + 1));
            }
        }
        else {

            // An existing set is looked up in the shared list by zoneId; only when getNum is above
            // zero are the fields filled, otherwise they keep their layout contents.
            TargetHeartZoneSet zoneSet = TargetHeartZoneSetList.getInstance(this).getZoneSetById(zoneId);
            int num = zoneSet.getNum();

            if (num > 0) {
                for (int i = 0; i < zoneTitlesArray.size(); i++) {
                    String desc = zoneSet.getTargetHeartZone(i).getDesc();
                    EditText editText = zoneTitlesArray.get(i);
                    editText.setText(desc);
                }
                // The first five fields take each zone's minimum and zone5max takes zone 5's
                // maximum, so the upper bounds of zones 1 to 4 are not shown separately.
                zone1min.setText(titleForNumber(zoneSet.getTargetHeartZone(0).getMinBPM()));
                zone2min.setText(titleForNumber(zoneSet.getTargetHeartZone(1).getMinBPM()));
                zone3min.setText(titleForNumber(zoneSet.getTargetHeartZone(2).getMinBPM()));
                zone4min.setText(titleForNumber(zoneSet.getTargetHeartZone(3).getMinBPM()));
                zone5min.setText(titleForNumber(zoneSet.getTargetHeartZone(4).getMinBPM()));
                zone5max.setText(titleForNumber(zoneSet.getTargetHeartZone(4).getMaxBPM()));
                title.setText(zoneSet.getName());

            }

        }

    }

    void onDefaultButton() {
        DebugLog.i(TAG, "onDefaultButton");
        // Acts only when this set is not already the default; the listener stays attached
        // afterwards, but repeated taps then fail this check.
        if (!Profile.getInstance().getDefaultHeartRateZoneSetId().equals(zoneId)) {
            AlertUtil.show(this, getString(R.string.set_default),
                    getString(R.string.this_zone_set_has_been_set_as_default),
                    null);
            defaultButton.setText("\u2713" + getString(R.string._default));
            Profile.getInstance().setDefaultHeartRateZoneSetId(zoneId);
        }
    }

    boolean onSaveButton() {
        DebugLog.i(TAG, "onSaveButton");
        // After a successful save the screen leaves edit mode and clears isNewZoneSet, so the next
        // save updates the set whose id saveZones stored in zoneId.
        if (saveZones()) {
            AlertUtil.show(this, getString(R.string.success),
                    getString(R.string.zone_set_has_been_saved),
                    null);
            isNewZoneSet = false;
            editMode = false;
            onEditModeChanged();
            return true;
        }
        return false;
    }

    boolean saveZones() {

        // Put the title into the page view URL
        AppAnalyticsManager.getInstance().trackPageView(String.format("/Customized_Saved_<%s>", title.getText().toString()));

        // Check for dup title
        if (title.getText() != null && !title.getText().toString().equals("")) {
            TargetHeartZoneSetList hrzSetList = TargetHeartZoneSetList.getInstance(getApplicationContext());
            ArrayList<TargetHeartZoneSet> targetHeartZoneSets = hrzSetList.getZoneSets();

            for (TargetHeartZoneSet set : targetHeartZoneSets) {
                // Only the log line skips sets whose status is "PD"; those sets still count in the
                // duplicate-name check below.
                if (!"PD".equals(set.getStatus())){
                    // logging to make sure our set list is up-to-date.
                    DebugLog.i(TAG, "Current Title: " + title.getText().toString() + " and  title: " + set.getName());
                }
                // make sure the zone set names are unique
                if (set.getName().equals(title.getText().toString()) && !set.getId().equals(zoneId)) {
                    AlertUtil.show(this, getString(R.string.error),
                            getString(R.string.you_already_have_a_zone_set_with_this_title_etc),
                            null);
                    return false;
                }
            }

        }
        else {
            AlertUtil.show(this, getString(R.string.error),
                    getString(R.string.please_enter_a_title),
                    null);
            return false;
        }

        // Each of the six bounds must parse as an int; "", "120.5" or "12 0" fails, and the
        // message shows the offending text.
        for (EditText field : zoneBoundsArray) {
            if (!isWholeNumber(field)) {
                AlertUtil.show(this, getString(R.string.error),
                        getString(R.string.number_formatting_problem_try_changing)
                                + field.getText().toString(),
                        null);
                return false;
            }
        }

        // Runs after the whole-number check so getAsFloat does not reach its error alert here.
        if (!isOrdered()) {
            AlertUtil.show(this, getString(R.string.error),
                    getString(R.string.bpms_must_be_in_numerical_order),
                    null);
            return false;
        }

        if (isNewZoneSet) {

            TargetHeartZoneSetList zoneList = TargetHeartZoneSetList.getInstance(getApplicationContext());
            // The set is created with a null id, and the id read back from it is stored in zoneId
            // so later saves take the update branch.
            TargetHeartZoneSet newZoneSet = zoneList.createZoneSetWithId(null);
            // mark set as ready for upload
            newZoneSet.setStatus("PUpload");
            newZoneSet.setName(title.getText().toString());
            newZoneSet.setDataSource(10);

            zoneId = newZoneSet.getId();

            // Each zone's title is passed twice, its lower bound comes from its own min field and
            // its upper bound from the next field; with the defaults zone 1 gets 100 to 110 and
            // zone 5 gets 140 to 150, with fill colours 1 to 5.
            newZoneSet.addZoneToZoneSet(newZoneSet, zone1Title.getText().toString(), zone1Title.getText().toString(), 2, getAsFloat(zone1min), getAsFloat(zone2min), ColorUtil.getChartZoneFillColor(1), "Zone 1");
            newZoneSet.addZoneToZoneSet(newZoneSet, zone2Title.getText().toString(), zone2Title.getText().toString(), 2, getAsFloat(zone2min), getAsFloat(zone3min), ColorUtil.getChartZoneFillColor(2), "Zone 2");
            newZoneSet.addZoneToZoneSet(newZoneSet, zone3Title.getText().toString(), zone3Title.getText().toString(), 2, getAsFloat(zone3min), getAsFloat(zone4min), ColorUtil.getChartZoneFillColor(3), "Zone 3");
            newZoneSet.addZoneToZoneSet(newZoneSet, zone4Title.getText().toString(), zone4Title.getText().toString(), 2, getAsFloat(zone4min), getAsFloat(zone5min), ColorUtil.getChartZoneFillColor(4), "Zone 4");
            newZoneSet.addZoneToZoneSet(newZoneSet, zone5Title.getText().toString(), zone5Title.getText().toString(), 2, getAsFloat(zone5min), getAsFloat(zone5max), ColorUtil.getChartZoneFillColor(5), "Zone 5");

            zoneList.addZoneSet(newZoneSet);
        }
        else {

            TargetHeartZoneSetList zoneList = TargetHeartZoneSetList.getInstance(getApplicationContext());
            // The update branch edits the stored set's five zones in place with the same shared
            // boundaries as the create branch, then marks the set "PUpload" and calls the list's
            // static save.
            TargetHeartZoneSet heartZoneSet = zoneList.getZoneSetById(zoneId);
            heartZoneSet.setName(title.getText().toString());

            TargetHeartZone zone;

            zone = heartZoneSet.getTargetHeartZone(0);
            zone.setLowerValue(getAsFloat(zone1min));
            zone.setUpperValue(getAsFloat(zone2min));
            zone.setDesc(zone1Title.getText().toString());
            zone.setTileDesc(zone1Title.getText().toString());

            zone = heartZoneSet.getTargetHeartZone(1);
            zone.setLowerValue(getAsFloat(zone2min));
            zone.setUpperValue(getAsFloat(zone3min));
            zone.setDesc(zone2Title.getText().toString());
            zone.setTileDesc(zone2Title.getText().toString());

            zone = heartZoneSet.getTargetHeartZone(2);
            zone.setLowerValue(getAsFloat(zone3min));
            zone.setUpperValue(getAsFloat(zone4min));
            zone.setDesc(zone3Title.getText().toString());
            zone.setTileDesc(zone3Title.getText().toString());

            zone = heartZoneSet.getTargetHeartZone(3);
            zone.setLowerValue(getAsFloat(zone4min));
            zone.setUpperValue(getAsFloat(zone5min));
            zone.setDesc(zone4Title.getText().toString());
            zone.setTileDesc(zone4Title.getText().toString());

            zone = heartZoneSet.getTargetHeartZone(4);
            zone.setLowerValue(getAsFloat(zone5min));
            zone.setUpperValue(getAsFloat(zone5max));
            zone.setDesc(zone5Title.getText().toString());
            zone.setTileDesc(zone5Title.getText().toString());
            // mark set as ready for upload
            heartZoneSet.setStatus("PUpload");
            TargetHeartZoneSetList.save(this);
        }

        return true;
    }

    /**
     * Bounds must be non-decreasing from zone 1 min up to zone 5 max. Equal neighbours pass, so a
     * zone may be zero wide, e.g. 100, 100, 120, 130, 140, 150. saveZones first checks that every
     * field is a whole number.
     */
    boolean isOrdered() {
        // Adjacent pairs are compared from the top down, and each getAsFloat call re-reads and
        // re-parses its field.
        return getAsFloat(zone5max) >= getAsFloat(zone5min)
                && getAsFloat(zone5min) >= getAsFloat(zone4min)
                && getAsFloat(zone4min) >= getAsFloat(zone3min)
                && getAsFloat(zone3min) >= getAsFloat(zone2min)
                && getAsFloat(zone2min) >= getAsFloat(zone1min);
    }

    /**
     * Integer.parseInt accepts a leading sign, so "-5" passes here, while empty text, spaces,
     * decimals and values beyond the int range fail.
     */
    private boolean isWholeNumber(EditText editText) {
        try {
            Integer.parseInt(editText.getText().toString());
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the parsed int as a float, or 0.0 after logging and showing an error alert when the
     * text does not parse.
     */
    float getAsFloat(EditText editText) {
        String str = editText.getText().toString();
        float val = 0.0f;
        try {
            val = Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            DebugLog.e(TAG, "Error on: " + str);
            AlertUtil.show(this, getString(R.string.error),
                    getString(R.string.number_formatting_problem_try_changing)
                            + editText.getText().toString(),
                    null);
        }
        return val;
    }

    /**
     * "%1.0f" rounds to whole numbers in the US locale, giving ASCII digits without grouping: 100f
     * gives "100" and 99.6f gives "100".
     */
    String titleForNumber(float num) {
        return String.format(Locale.US, "%1.0f", num);
    }

}
