/*
 * Shows the members of one group, chosen by a group id passed in the launch intent and looked up
 * in the GroupList singleton. Each time the screen resumes, and on pull-to-refresh, query() sends
 * an asynchronous list-members request. A usable reply replaces groupMemberList and
 * liveTrackCount, then refresh() redraws the live-tracking banner and tells the adapter to reread
 * the list. The adapter keeps no data of its own and reads the activity's groupMemberList field on
 * every call. Tapping a row opens a web view with either the member's live session or their
 * profile page.
 */
package com.elvalio.app.activity.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.groups.Group;
import com.elvalio.app.model.groups.GroupList;
import com.elvalio.app.model.groups.GroupMember;
import com.elvalio.app.model.livetracking.LiveActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class GroupMembershipActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "GroupMembershipActivity";
    /**
     * Key shared by launch() and onCreate(), so the id written by one is read back by the other.
     */
    private static final String GROUP_MEMBERSHIP_ID_BUNDLE_KEY = "group_membership_bundle_key";
    /**
     * Formatted with the member id in place of %s to give each row's picture address.
     */
    private static final String GROUP_MEMBER_PROFILE_PIC_URL = "https://my.service.example/rpc/group_member_photo/%s";
    /**
     * Compared with whole seconds, because onRefresh truncates the elapsed milliseconds before
     * comparing.
     */
    private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set only by a successful query; it stays 0 until then, so the banner is hidden at first.
     */
    private int liveTrackCount;
    private Group group;
    /**
     * Replaced as a whole by each usable reply, never edited in place.
     */
    private List<GroupMember> groupMemberList;
    private GroupMemberListAdapter groupMemberListAdapter;
    private ListView groupMemberListView;
    /**
     * Starts at 0, so the first pull-to-refresh always passes the guard.
     */
    private long lastRefreshEpoch;
    private LinearLayout liveTrackingLayout;
    private TextView liveTrackingCountText;

    /**
     * The id must be non-null and known to GroupList, or the new screen closes itself in onCreate.
     */
    public static void launch(AppCompatActivity parentActivity, String groupId){
        Intent launchIntent = new Intent(parentActivity.getApplicationContext(), GroupMembershipActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(GROUP_MEMBERSHIP_ID_BUNDLE_KEY, groupId);
        launchIntent.putExtras(bundle);
        parentActivity.startActivity(launchIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member_list);

        // Either missing extras or a missing id finishes the activity before any view or list is
        // set up.
        if(getIntent().getExtras() == null || getIntent().getExtras().getString(GROUP_MEMBERSHIP_ID_BUNDLE_KEY) == null){
            DebugLog.e(TAG, "GroupMembershipActivity requires group id to instantiate!");
            finish();
            return;
        }
        String groupId = getIntent().getExtras().getString(GROUP_MEMBERSHIP_ID_BUNDLE_KEY);
        // Only groups already held by the GroupList singleton can be shown; an unknown id gives
        // null and the screen closes.
        group = GroupList.getInstance().groupWithId(groupId);
        if(group == null){
            DebugLog.e(TAG, "GroupMembershipActivity requires a group to instantiate!");
            finish();
            return;
        }

        getSupportActionBar().setTitle(group.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.group_membership_list_swipe_refresh_layout);
        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        refreshLayout.setOnRefreshListener(this);

        // Set to an empty list before the adapter is attached, so getCount returns 0 until the
        // first reply arrives.
        groupMemberList = new ArrayList<>();

        groupMemberListAdapter = new GroupMemberListAdapter(this);
        groupMemberListView = (ListView) findViewById(R.id.group_membership_list);
        groupMemberListView.setOnItemClickListener(this);
        groupMemberListView.setAdapter(groupMemberListAdapter);

        liveTrackingLayout = (LinearLayout) findViewById(R.id.group_membership_list_live_tracking_layout);
        liveTrackingCountText = (TextView) findViewById(R.id.group_membership_list_live_tracking_count);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the list is fetched again after returning
        // from a web view.
        query(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh is ignored if the last one was too recent
        long timeElapsed = System.currentTimeMillis() - lastRefreshEpoch;
        // Integer division truncates: 29,999 ms gives 29, which is below 30, so that pull is
        // ignored.
        timeElapsed = (timeElapsed / 1000);
        if(timeElapsed >= PULL_TO_REFRESH_GUARD_SECONDS) {
            lastRefreshEpoch = System.currentTimeMillis();
            query(true);
        }else{
            // The swipe gesture has already shown the spinner, so an ignored pull must clear it
            // here.
            refreshLayout.setRefreshing(false);
        }
    }

    private void query(boolean forceRefresh){
        DebugLog.i(TAG, "refresh()");

        // Each callback path turns the spinner off again: refresh() on success, or the early
        // return and onFailure otherwise.
        refreshLayout.setRefreshing(true);
        GroupMembershipRequest request = new GroupMembershipRequest(group.getId());
        Weblocker.api()
                .listMembers(request)
                .enqueue(new retrofit2.Callback<WeblockerResponse<GroupMembershipResponse>>() {
                    @Override
                    public void onResponse(Call<WeblockerResponse<GroupMembershipResponse>> call, Response<WeblockerResponse<GroupMembershipResponse>> response) {
                        DebugLog.i(TAG, "onResponse: " + response);
                        WeblockerResponse<GroupMembershipResponse> body = response.body();
                        // Retrofit gives a null body for unsuccessful HTTP responses, so this
                        // check comes before extract().
                        GroupMembershipResponse result = body == null ? null : body.extract();
                        if(result == null || result.records == null){
                            // Like onFailure, the previously shown members and live count stay.
                            refreshLayout.setRefreshing(false);
                            return;
                        }
                        // Both fields are replaced before refresh(), which reads them to draw the
                        // banner and the rows.
                        liveTrackCount = result.livetrack_count;
                        groupMemberList = result.records;
                        refresh();
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        DebugLog.i(TAG, "onError: " + call);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Stops the spinner, shows the banner only when the count is positive, and makes the adapter
     * reread groupMemberList. For example, a count of 3 shows "3 " followed by the _active string,
     * and 0 hides the banner.
     */
    public void refresh(){
        refreshLayout.setRefreshing(false);

        if(liveTrackCount > 0){
            liveTrackingLayout.setVisibility(View.VISIBLE);
            liveTrackingCountText.setText(liveTrackCount + " " + getString(R.string._active));
        }else{
            liveTrackingLayout.setVisibility(View.GONE);
        }

        groupMemberListAdapter.notifyDataSetChanged();
    }

    public void onLiveTracking(View v){
        DebugLog.i(TAG, "onLiveTracking:");
        // The address is built as the livetracking path, then ?group=<id>, then &device_id=<id>
        // only when registered, then the embed params as returned. For group g1 and device d9 this
        // gives …site/livetracking?group=g1&device_id=d9 with the embed params after it.
        String livetrackingUrl = DeviceConfig.getInstance(this).getURLStringWithPath("site/livetracking");
        livetrackingUrl += String.format("?group=%s", group.getId());
        if(ElvalioAccount.getInstance(this).hasRegistered()) {
            livetrackingUrl += ("&device_id=" + ElvalioAccount.getInstance(this).getDeviceId());
        }
        livetrackingUrl += DeviceConfig.getInstance(this).getEmbedParamsAsString();
        WebViewActivity.launch(this, group.getName(), livetrackingUrl);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes groupMemberList directly, because this list has no header or footer
        // rows.
        GroupMember tappedMember = groupMemberList.get(position);
        if(tappedMember.isLiveTracking()){
            // Members who are live tracking open their session page, titled with their name and
            // "'s Session".
            String liveTrackingSessionUrl = LiveActivity.getEmbeddableLiveTrackingUrlForSessionId(tappedMember.getLiveTrackingSessionId());
            WebViewActivity.launch(this, tappedMember.getName() + "'s Session", liveTrackingSessionUrl);
        }else {
            // The path carries group id then member id, so '?' opens the query string, device_id
            // follows only when registered, and the embed params are appended as returned.
            String profileUrl = DeviceConfig.getInstance(this)
                    .getURLStringWithPath(String.format("mobile/group-member-profile/%s/%s", group.getId(), tappedMember.getId()));
            profileUrl += "?";
            if (ElvalioAccount.getInstance(this).hasRegistered()) {
                profileUrl += "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
            }
            profileUrl += DeviceConfig.getInstance(this).getEmbedParamsAsString();
            WebViewActivity.launch(this, tappedMember.getName() + "'s " + getString(R.string.profile), profileUrl);
        }
    }

    /**
     * getCount and getView read the outer groupMemberList on each call, so changing that field and
     * then calling notifyDataSetChanged is enough to update the list.
     */
    public class GroupMemberListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public GroupMemberListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return groupMemberList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            GroupMember groupMember = groupMemberList.get(position);
            // A new row is inflated once and its child views are cached in a ViewHolder stored as
            // the tag. Recycled rows take the holder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.group_member_item, null);

                holder = new ViewHolder();
                // The item layout's root is cast so that getView can change its background for
                // live-tracking members.
                holder.rootLayout = (RelativeLayout) convertView;
                holder.memberPic = (ImageView) convertView.findViewById(R.id.group_member_pic);
                holder.memberName = (TextView) convertView.findViewById(R.id.group_member_name);
                holder.memberEmail = (TextView) convertView.findViewById(R.id.group_member_email);
                holder.memberFitnessLevel = (TextView) convertView.findViewById(R.id.group_member_fitness_level);
                holder.isAdmin = (TextView) convertView.findViewById(R.id.group_member_is_admin);
                holder.isOwner = (TextView) convertView.findViewById(R.id.group_member_is_owner);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The picture address comes only from the member id, and Picasso loads it into the
            // row's image view.
            String profilePicUrl = String.format(GROUP_MEMBER_PROFILE_PIC_URL, groupMember.getId());
            DebugLog.i(TAG, "member profile picture: " + profilePicUrl);
            Picasso.with(mInflater.getContext())
                    .load(profilePicUrl)
                    .into(holder.memberPic);

            holder.memberName.setText(groupMember.getName());
            holder.memberEmail.setText(groupMember.getEmailAddress());

            // A null level clears the text, so a recycled row does not keep another member's
            // level.
            if(groupMember.getFitnessLevel() != null){
                holder.memberFitnessLevel.setText(getString(R.string.fitness_level_) + groupMember.getFitnessLevel());
            }else{
                holder.memberFitnessLevel.setText("");
            }

            // Both branches set the visibility so that a recycled row's earlier state is always
            // overwritten.
            if(groupMember.isAdmin()){
                holder.isAdmin.setVisibility(View.VISIBLE);
            }else{
                holder.isAdmin.setVisibility(View.GONE);
            }

            // The green background and the "is active" suffix apply only to live members. The else
            // branch resets the background for recycled rows, and the name was already set above.
            if(groupMember.isLiveTracking()){
                holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.elvalio_light_green));
                holder.memberName.setText(groupMember.getName() + " " + getString(R.string._is_active));
            }else {
                holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }
    }

    /**
     * Filled once for each inflated row and reused by the tag whenever that row is recycled.
     */
    private static class ViewHolder {
        RelativeLayout rootLayout;
        ImageView memberPic;
        TextView memberName;
        TextView memberEmail;
        TextView memberFitnessLevel;
        TextView isOwner;
        TextView isAdmin;
        TextView isLiveTracking;
    }

    /**
     * Sends the group id twice in the inherited params map: once under groupID and once as the
     * two-item path ["Group", id].
     */
    private static class GroupMembershipRequest extends WeblockerRequest {
        private static final String GROUP_ID = "groupID";
        private static final String PATH = "path";

        GroupMembershipRequest(String groupId){
            params.put(GROUP_ID, groupId);
            params.put(PATH, Arrays.asList("Group", groupId));
        }
    }

    /**
     * Holds the reply taken from the list-members call. records becomes the shown list, and
     * livetrack_count drives the banner; a null records leaves the screen unchanged.
     */
    public static class GroupMembershipResponse {
        int livetrack_count;
        List<GroupMember> records;
    }
}
