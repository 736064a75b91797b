package com.elvalio.app.activity.targetzones;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.AlertUtil;

import java.util.ArrayList;

/**
 * This is a list of the favorite zones that have
 * been saved to the list.
 * 
 */
public class ZoneListActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {

    /**
     * The tag differs from the class name, so log filtering has to use this string.
     */
    private final static String TAG = "TargetZoneListActivity";

    private ArrayList<TargetHeartZoneSet> data; // Array to hold list's data
    private ListView listView;
    private TargetHeartZoneSetList zoneSetList;
    private View addNewZoneSet;
    private View defaultZones;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.zone_list_activity);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
        
        // Configure ActionBar.
        getSupportActionBar().setTitle(R.string.my_zones);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Configure Layout.
        listView = (ListView) findViewById(R.id.zone_list_activity_list);
        listView.setHapticFeedbackEnabled(true);
        listView.setOnItemLongClickListener(this);
        // This must run here, before onResume calls setUpList. checkDefault reads defaultZones,
        // which only setListHeader assigns. The two header rows take list positions 0 and 1.
        setListHeader(); // Add new zones button and default zone entry
   
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/targetHeartRateZonesListing");

        setUpList();
    }

    /**
     * This will need to be refreshed based
     * on modifications that may have been made to
     * the list elsewhere
     */
    private void setUpList() {
        // The header row's check mark is refreshed on every resume, because the profile default
        // may have changed in ZoneActivity.
        checkDefault();
        // The list is rebuilt from the shared set list on each resume, so edits and deletions made
        // elsewhere show up.
        data = new ArrayList<TargetHeartZoneSet>();
        zoneSetList = TargetHeartZoneSetList.getInstance(getApplicationContext());
        ArrayList<TargetHeartZoneSet> zoneSets = zoneSetList.getZoneSets();
        
        for (int i = 0; i < zoneSets.size(); i++) {
            DebugLog.i(TAG, zoneSets.get(i).getId());
            
            // Skip data source 4 and sets pending delete
            if ((zoneSets.get(i).getDataSource() == 4)
                    || ("PD".equals(zoneSets.get(i).getStatus()))) {
                continue;
            }
            else {
                // data holds only the visible sets. Indexes into data do not match indexes into
                // zoneSets once any set is skipped.
                data.add(zoneSets.get(i));
            }
        }
        CustomZonesCustomAdapter adapter = new CustomZonesCustomAdapter(); // Custom adapter for list items
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View view, int position, long id) {
                DebugLog.i(TAG, "List position " + position + " clicked");
                
                // List positions include the two header rows, so data rows start at position 2.
                // For example, position 4 opens data.get(2).
                if (position == 0) {
                    DebugLog.i(TAG, "onListItemClick(): Add New Zone Set");
                    Intent intent = new Intent(ZoneListActivity.this, ZoneActivity.class);
                    startActivity(intent);
                }
                else if (position == 1) {
                    DebugLog.i(TAG, "onListItemClick(): DigifitZones");
                    Bundle bundle = new Bundle();
                    // This is the same id that checkDefault compares against the profile default.
                    bundle.putString("target_zone_activity_bundle_id", "digifit_default_zones");
                    Intent intent = new Intent(ZoneListActivity.this, ZoneActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else {
                    int defaultPosn = position - 2;
                    DebugLog.i(TAG, "onListItemClick(): " + defaultPosn);
                    // Populate a Bundle and pass it to the next activity
                    String id2 = data.get(defaultPosn).getId();
                    Bundle bundle = new Bundle();
                    bundle.putString("target_zone_activity_bundle_id", id2);
                    // Launch next activity with intent and Bundle
                    Intent intent = new Intent(ZoneListActivity.this, ZoneActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Checks if the user has set the digifit zones or a custom zone set as their
     * default.  If digifit zones is the default, a check will appear next to that
     * entry in the list view.
     */
    private void checkDefault() {
        if ("digifit_default_zones"
                .equals(Profile.getInstance(getApplicationContext()).getDefaultHeartRateZoneSetId())) {
            // A background of 0 clears the check mark when another set is the default.
            defaultZones.findViewById(R.id.zone_list_item_default_image)
            .setBackgroundResource(R.drawable.notes_checkmark);
        }
        else {
            defaultZones.findViewById(R.id.zone_list_item_default_image)
            .setBackgroundResource(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * This prompts the user to delete the particular item
     * if user long presses the item in the ListView
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DebugLog.i(TAG, "onItemLongClick() " + position);
        
        // This offset is only used once the checks below have ruled out the header rows.
        final int pos = position - 2;
        
        // The "add zone set" row is not consumed by a long press, so no delete prompt appears.
        if (position < 1) {
            return false;
        }

        // The built-in default zones row can never be deleted.
        if (position == 1) {
            AlertUtil.show(ZoneListActivity.this, getString(R.string.default_zones),
                    getString(R.string.cannot_delete_default_zones), null);
            return true;
        }

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // pos was fixed when the dialog opened. The set is looked up in data only when OK
                // is pressed.
                TargetHeartZoneSet set = data.get(pos);
                
                // A set that was never uploaded (it still has its temporary id) is removed
                // outright. Any other set, edited ones pending upload too, stays stored with
                // status "PD", which setUpList filters out of the list.
                if (set.isNewZoneSetSinceLastSync()) {
                    DebugLog.i(TAG, "Zone set with name : " + set.getName() + " has not been uploaded. Deleting...");
                    TargetHeartZoneSetList.getInstance(getApplicationContext()).deleteZoneSet(set);
                }
                else {
                    DebugLog.i(TAG, "Zone set with name : " + set.getName() + " has been synced. Marking for delete...");
                    set.setStatus("PD");
                    TargetHeartZoneSetList.save(getApplicationContext());
                }
                
                // If the zone set is the default, remove default.
                String defaultZoneSetId = Profile.getInstance(getApplicationContext()).getDefaultHeartRateZoneSetId();
                // The profile must not keep pointing at a set that is no longer listed.
                if (defaultZoneSetId != null && defaultZoneSetId.equals(set.getId())) {
                    
                    // Set default to null. 
                    Profile.getInstance().setDefaultHeartRateZoneSetId(null);
                }
                
                // The list is rebuilt so the removed row disappears and list positions match data
                // again.
                setUpList();
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage(R.string.delete_this_zone_set).setPositiveButton(getString(R.string.ok), ok)
        .setNegativeButton(getString(R.string.cancel_negative_button), cancel).create().show();
        return true;
    }
   
    /**
     * The header of the ListView has two items --
     * the add new target zones button and a default
     * zones row indicating whether it is default
     */
    public void setListHeader() {
        DebugLog.i(TAG, "setListHeader()");
        
        //ADD NEW ZONE SET
        addNewZoneSet = getLayoutInflater().inflate(R.layout.zone_list_item, null);
        TextView rowTitle = (TextView) addNewZoneSet.findViewById(R.id.zone_list_item_name);
        rowTitle.setText(R.string.add_zone_set);
        
        // Hide default image.
        ImageView defaultImage =
                (ImageView) addNewZoneSet.findViewById(R.id.zone_list_item_default_image);
        defaultImage.setVisibility(View.GONE);
        
        // Attach to the list.
        listView.addHeaderView(addNewZoneSet);
        
        //DEFAULT ZONES
        defaultZones = getLayoutInflater().inflate(R.layout.zone_list_item, null);
        String title = "";
        if (AppBuild.isRevUpCardioBuild()) {
            title = "RevUp! Cardio";
        }
        else {
            title = "Default\u00ae";
        }
        rowTitle = (TextView) defaultZones.findViewById(R.id.zone_list_item_name);
        rowTitle.setText(title);
        // This row becomes position 1, the built-in default zones entry.
        listView.addHeaderView(defaultZones);
    }

    /**
     * Basic ViewHolder Class. Used to hold pointers
     * to View UI elements.
     *
     */
    private static class ViewHolder {
        /**
         * Child views are looked up lazily and cached, so findViewById runs at most once per
         * recycled row.
         */
        private View row = null;
        private TextView name = null;
        private ImageView isDefaultImage = null;
        private ImageView pendingUploadImage = null;

        public ViewHolder(View row) {
            this.row = row;
        }

        /**
         * @return the isDefaultImage
         */
        public ImageView getIsDefaultImage() {
            if (isDefaultImage == null) {
                isDefaultImage = (ImageView) row.findViewById(R.id.zone_list_item_default_image);
            }
            return isDefaultImage;
        }

        /**
         * @return the name
         */
        public TextView getName() {
            if (name == null) {
                name = (TextView) row.findViewById(R.id.zone_list_item_name);
            }
            return name;
        }

        public ImageView getPendingUploadImage() {
            if (pendingUploadImage == null) {
                pendingUploadImage =
                        (ImageView) row.findViewById(R.id.zone_list_item_pending_upload_image);
            }
            return pendingUploadImage;
        }
    }

    private class CustomZonesCustomAdapter extends BaseAdapter {

        /**
         * The ListView adds the header rows itself, so adapter position 0 is data.get(0).
         */
        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            // Ids are positions, so they are not stable across rebuilds of data.
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            final TargetHeartZoneSet targetHeartZoneSet = (TargetHeartZoneSet) getItem(position);

            /*
             * Load View holder if needed.
             */
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.zone_list_item, null);
                ViewHolder viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            }

            /*
             * Load view holder with for target heart rate zone set.
             */
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            // Is default
            ImageView isDefaultImageView = viewHolder.getIsDefaultImage();
            String defaultZoneSetId =
                    Profile.getInstance(getApplicationContext()).getDefaultHeartRateZoneSetId();
            String targetHeartZoneSetId = targetHeartZoneSet.getId();
            if (defaultZoneSetId != null && defaultZoneSetId.equals(targetHeartZoneSetId)) {
                DebugLog.i(TAG, "Row with name: " + targetHeartZoneSet.getName()
                        + " is the default zone set.");
                isDefaultImageView.setImageResource(R.drawable.notes_checkmark);
            }
            else {
                // Rows are recycled, so an image left over from a previous row must be cleared
                // with 0.
                isDefaultImageView.setImageResource(0);
            }

            // Get and set Name
            String name = targetHeartZoneSet.getName();
            TextView nameView = viewHolder.getName();
            nameView.setText(name);

            // Is being uploaded
            ImageView syncingImageView = viewHolder.getPendingUploadImage();
            if (targetHeartZoneSet.isPendingUpload()) {
                DebugLog.i(TAG, "Row with name: " + targetHeartZoneSet.getName()
                        + " is pending upload.");
                syncingImageView.setImageResource(R.drawable.yellow_heart_sync);
            }
            else {
                // The image is cleared for the same reason: a recycled row may still show a
                // previous set's sync icon.
                syncingImageView.setImageResource(0);
            }

            DebugLog.i(TAG, "Loaded zone set with id: " + targetHeartZoneSet.getId());

            return view;
        }
    }
}
