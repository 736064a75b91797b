/*
 * Lists the user's groups, with a footer that offers an upgrade screen and a join-group web page.
 * query() asks the GroupList singleton for groups; a cached list it returns is shown at once, and
 * its listener later delivers a result or an error. The listener moves that work to the UI thread
 * before touching groupList or views. Pull-to-refresh is limited by a 30-second guard, which an
 * error resets. Tapping a group opens GroupMembershipActivity for it, unless the group restricts
 * its member count.
 */
package com.elvalio.app.activity.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.model.groups.Group;
import com.elvalio.app.model.groups.GroupList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GroupsListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "GroupList";

    /**
     * The group id fills the path parameter, so each group's profile picture is fetched by id.
     */
    private static final String GROUP_PROFILE_PIC_URL = "https://my.service.example/site/group_photo?path=%s&photo_type=profile";
    private static final String GROUP_BANNER_PIC_URL = "https://my.service.example/site/group_photo?path=%s&photo_type=cover";
    private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Read directly by the adapter; each refresh replaces this whole list.
     */
    private List<Group> groupList;
    private GroupListAdapter groupListAdapter;
    private ListView groupListView;
    /**
     * Set to 0 after an error, so the next pull-to-refresh is not blocked by the guard.
     */
    private long lastRefreshEpoch;
    private LinearLayout starLayout;
    private Button starLearnMoreButton;
    private Button joinGroupButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_groups_list);

        getSupportActionBar().setTitle(R.string.groups);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.groups_list_swipe_refresh_layout);
        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        refreshLayout.setOnRefreshListener(this);

        groupListView = (ListView) findViewById(R.id.groups_list);
        groupListView.setOnItemClickListener(this);
        // The footer is added before setAdapter, since older platform versions reject
        // addFooterView after an adapter is set.
        LinearLayout footerLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.my_groups_list_footer, null);
        groupListView.addFooterView(footerLayout);

        starLayout = (LinearLayout) footerLayout.findViewById(R.id.my_groups_list_footer_become_star_layout);
        // The star promotion is shown only when star privileges are not enabled.
        if(ElvalioAppPrivileges.isStarEnabled(this)){
            starLayout.setVisibility(View.GONE);
        }

        starLearnMoreButton = (Button) footerLayout.findViewById(R.id.my_groups_list_footer_learn_more_button);
        starLearnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goUpgradesIntent = new Intent(getApplicationContext(), MyUpgradesActivity.class);
                startActivity(goUpgradesIntent);
            }
        });

        joinGroupButton = (Button) footerLayout.findViewById(R.id.my_groups_list_footer_join_group_button);
        joinGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base path depends on the build. device_id is added with "?" only when
                // registered, so join_group takes "&" or "?" to match. A registered device d9
                // gives …m.groups?device_id=d9&join_group=true, and an unregistered one gives
                // …m.groups?join_group=true, each followed by the embed params.
                String groupsUrl = DeviceConfig.getInstance(GroupsListActivity.this).getURLStringWithPath("site/m.groups");
                if(AppBuild.isBeColoradoBuild()){
                    groupsUrl = DeviceConfig.getInstance(GroupsListActivity.this).getURLStringWithPath("move/m.groups");
                }
                if(ElvalioAccount.getInstance(GroupsListActivity.this).hasRegistered()) {
                    groupsUrl += ("?device_id=" + ElvalioAccount.getInstance(GroupsListActivity.this).getDeviceId());
                }
                groupsUrl += (ElvalioAccount.getInstance(GroupsListActivity.this).hasRegistered() ? "&" : "?") + "join_group=true";
                groupsUrl += DeviceConfig.getInstance(GroupsListActivity.this).getEmbedParamsAsString();
                WebViewActivity.launch(GroupsListActivity.this, "Join Group", groupsUrl);
            }
        });

        // Set to an empty list before setAdapter, so the adapter reports 0 rows until data
        // arrives.
        groupList = new ArrayList<>();

        groupListAdapter = new GroupListAdapter(this);
        groupListView.setAdapter(groupListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list is brought up to date after returning from a group or
        // a web page.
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
        // The elapsed time is truncated to whole seconds, so 29,999 ms counts as 29 and the pull
        // is ignored.
        timeElapsed = (timeElapsed / 1000);
        if(timeElapsed >= PULL_TO_REFRESH_GUARD_SECONDS) {
            lastRefreshEpoch = System.currentTimeMillis();
            query(true);
        }else{
            refreshLayout.setRefreshing(false);
        }
    }

    private void query(boolean forceRefresh){
        DebugLog.i(TAG, "refresh()");

        refreshLayout.setRefreshing(true);
        // forceRefresh is passed through to GroupList. A non-null return value is shown right
        // away, and the listener may later replace it with a newer list.
        List<Group> cachedGroups = GroupList.getInstance().getGroupList(new GroupList.GroupListListener() {
            @Override
            public void onComplete(final List<Group> groupList) {
                DebugLog.i(TAG, "onComplete()");
                // Once the activity is finishing, a late reply is dropped so it does not touch
                // closed views.
                if(GroupsListActivity.this == null || isFinishing()){
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply with no records list keeps the groups already shown.
                        if(groupList != null) GroupsListActivity.this.groupList = groupList;
                        refresh();
                    }
                });
            }

            @Override
            public void onError() {
                DebugLog.i(TAG, "onError()");
                if(GroupsListActivity.this == null || isFinishing()){
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        // Clearing the guard lets the user retry with a pull straight after a
                        // failed load.
                        lastRefreshEpoch = 0;
                        Toast.makeText(GroupsListActivity.this, R.string.connection_error_please_try_again_later, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, forceRefresh);

        // Showing the cached list stops the spinner, even though the listener may still deliver a
        // newer list afterwards.
        if(cachedGroups != null){
            groupList = cachedGroups;
            refresh();
        }
    }

    /**
     * Stops the spinner and makes the adapter reread the current groupList field.
     */
    public void refresh(){
        refreshLayout.setRefreshing(false);
        groupListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Group tappedGroup = groupList.get(position);
        // Groups that restrict their member count show a toast instead of opening the member
        // screen.
        if(tappedGroup.isMemberCountRestricted()){
            Toast.makeText(this, String.format("%s: This secure group does not share data.", tappedGroup.getName()), Toast.LENGTH_SHORT).show();
        }else{
            GroupMembershipActivity.launch(this, tappedGroup.getId());
        }
    }

    /**
     * getCount and getView read the outer groupList field, so replacing that field and calling
     * notifyDataSetChanged updates the rows.
     */
    private class GroupListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private GroupListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return groupList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Group group = groupList.get(position);
            // A new row is inflated once and its child views are cached in a ViewHolder tag, which
            // recycled rows reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.my_groups_list_item, null);

                holder = new ViewHolder();
                holder.groupPic = (ImageView) convertView.findViewById(R.id.group_pic);
                holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                holder.groupDescription = (TextView) convertView.findViewById(R.id.group_description);
                holder.memberCount = (TextView) convertView.findViewById(R.id.group_member_count);
                holder.isAdmin = (TextView) convertView.findViewById(R.id.group_is_admin);
                holder.isOwner = (TextView) convertView.findViewById(R.id.group_is_owner);
                holder.isAuditor = (TextView) convertView.findViewById(R.id.group_is_auditor);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String profilePicUrl = String.format(GROUP_PROFILE_PIC_URL, group.getId());
            DebugLog.i(TAG, "Profile Pic: " + profilePicUrl);
            Picasso.with(mInflater.getContext())
                    .load(profilePicUrl)
                    .into(holder.groupPic);
            holder.groupName.setText(group.getName());
            holder.groupDescription.setText(group.getDescription());
            // A count of 1 uses the singular string, for example "1 " plus _member, while 3 gives
            // "3 " plus _members.
            holder.memberCount.setText(String.format("%d %s", group.getMemberCount(), group.getMemberCount() == 1 ? getString(R.string._member) : getString(R.string._members)));
            // The member count is hidden for restricted groups and shown again otherwise, so
            // recycled rows are reset.
            if(group.isMemberCountRestricted()){
                holder.memberCount.setVisibility(View.GONE);
            }else{
                holder.memberCount.setVisibility(View.VISIBLE);
            }
            // Both branches set the visibility, so a recycled row never keeps another group's
            // admin label.
            if(group.isAdmin()){
                holder.isAdmin.setVisibility(View.VISIBLE);
            }else{
                holder.isAdmin.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Filled once for each inflated row and kept as that row's tag.
     */
    private static class ViewHolder {
        ImageView groupPic;
        TextView groupName;
        TextView groupDescription;
        TextView memberCount;
        TextView isOwner;
        TextView isAdmin;
        TextView isAuditor;
    }
}
