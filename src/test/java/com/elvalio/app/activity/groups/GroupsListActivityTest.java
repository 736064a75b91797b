/*
 * Tests the groups screen reached from the main screen's drawer, against the server replacement.
 * groupsFromMenu clears the shared group list, fires the drawer's groups item and takes the screen
 * it starts, while texts reads one view from each adapter row. One test puts two accounts in the
 * company group and checks the group's name and both member emails; the other makes the server
 * unreachable and checks the error toast.
 */
package com.elvalio.app.activity.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.SyncSupport;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.model.groups.GroupList;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.network.HttpConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsListActivityTest {

    /** The company group is the one group the server makes; an account joins it as an employee. */
    private static void joinCompanyGroup(JSONObject accountResponse) throws Exception {
        // The account id is nested under response.account.id in the server's answer.
        String accountId = accountResponse.getJSONObject("response").getJSONObject("account").getString("id");
        // reading each answer hands its connection back to the app's shared pool
        HttpConnection.getStringFromResponse(new ElvalioAccountCloudAPI(SignedIn.app(), null).joinNewEmployeeAccount("Company|move", "Member", "E1", accountId));
    }

    /**
     * Waits until the adapter has more than one row, then collects the text of view id from each
     * row built by getView; rows without that view are skipped, so three rows of which one lacks
     * it give two texts.
     */
    private static List<String> texts(ListView list, int id) throws Exception {
        Screens.until(() -> list.getAdapter().getCount() > 1);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static GroupsListActivity groupsFromMenu() {
        // Clearing the shared list keeps groups loaded in an earlier test off this screen.
        GroupList.getInstance().clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.main_navigation_menu)).getMenu().performIdentifierAction(R.id.menu_groups, 0);
        // One second of looper time lets the drawer item's delayed work start the activity before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return SignedIn.nextScreen(main, GroupsListActivity.class);
    }

    @Test
    public void groupsAndTheirMembersComeFromTheServer() throws Exception {
        SignedIn.server();
        ElvalioAccountCloudAPI api = new ElvalioAccountCloudAPI(SignedIn.app(), null);
        // The team mate's account is made and joined without signing in; only groups1 becomes this
        // phone's account.
        joinCompanyGroup(new JSONObject(HttpConnection.getStringFromResponse(api.createAccount("mate1@example.com", "secret1", "mate1@example.com"))));
        String deviceId = SignedIn.account("groups1@example.com", "secret1");
        // The update answer carries the signed-in account, so the phone's own account joins the
        // same group.
        joinCompanyGroup(new JSONObject(HttpConnection.getStringFromResponse(api.updateAccountWithEmail("groups1@example.com", "groups1@example.com", deviceId))));

        GroupsListActivity groups = groupsFromMenu();
        ListView list = groups.findViewById(R.id.groups_list);
        assertEquals("Move.", texts(list, R.id.group_name).get(0));
        shadowOf(list).performItemClick(0);

        GroupMembershipActivity members = SignedIn.nextScreen(groups, GroupMembershipActivity.class);
        assertEquals("Move.", members.getSupportActionBar().getTitle());
        List<String> emails = texts((ListView) members.findViewById(R.id.group_membership_list), R.id.group_member_email);
        assertTrue(emails.toString(), emails.contains("mate1@example.com") && emails.contains("groups1@example.com"));
    }

    @Test
    public void withoutAConnectionTheListSaysSo() throws Exception {
        SignedIn.account("groups2@example.com", "secret1");
        // The finally block puts the address back, so later tests reach the server again.
        SyncSupport.offline(true);
        try {
            GroupsListActivity groups = groupsFromMenu();
            // Waits for a toast, since the error comes only after the failed request.
            Screens.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(groups.getString(R.string.connection_error_please_try_again_later), ShadowToast.getTextOfLatestToast());
        } finally {
            SyncSupport.offline(false);
        }
    }
}
