/*
 * Checks the unit list and the unit info screen with its three tabs against the server's seeded
 * accounts. Each list is read through its adapter's views, so icons and texts are compared as
 * plain strings. Tests that change the server's data restore it in finally, because the server and
 * its data are shared by every test in the process. Times are compared in the default locale
 * format of the server's UTC stamps.
 */
package se.dorrelio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import se.dorrelio.dorrelio.R;

public class UnitsTest extends AppHarness {

    /** Each row of a list, as its texts joined by " | ", and the icon's resource if it has one. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With no convertView a fresh row is built each time. Every child is cast to ImageView
            // or TextView, so any other child type throws ClassCastException.
            ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
            List<String> parts = new ArrayList<>();
            for (int child = 0; child < row.getChildCount(); child++) {
                View view = row.getChildAt(child);
                // An icon is named by the resource its drawable came from, so a row reads as, for
                // example, ic_no_action | No actions.
                parts.add(view instanceof ImageView
                        ? row.getResources().getResourceEntryName(
                                shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId())
                        : ((TextView) view).getText().toString());
            }
            rows.add(String.join(" | ", parts));
        }
        return rows;
    }

    private static String text(UnitInfoFragment info, int id) {
        return ((TextView) info.getView().findViewById(id)).getText().toString();
    }

    /** Shows the tab at the page and waits for its rows to be the expected ones. */
    private static void assertTab(UnitInfoFragment info, int page, String... expected) throws Exception {
        ViewPager pager = info.getView().findViewById(R.id.viewPager);
        pager.setCurrentItem(page);
        // The tab fragment comes from the pager's adapter. The wait below keeps comparing until
        // the tab has a view, an adapter and exactly the expected rows, since its rows may arrive
        // later.
        ListFragment tab = (ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        await(() -> tab.getView() != null && tab.getListAdapter() != null
                && Arrays.asList(expected).equals(rows(tab.getListView())));
    }

    private static String shownTime(String serverTime) throws Exception {
        // A stamp ending in Z is parsed as UTC, then formatted with the default locale and time
        // zone, so the expected text follows the test JVM's settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return DateFormat.getDateTimeInstance().format(format.parse(serverTime));
    }

    @Test
    public void unitListShowsUnitsOrPlaceholder() throws Exception {
        ListView list = unitList(startLoggedIn()).getListView();
        assertEquals(Arrays.asList("Front door | 00:1A:7D:DA:71:13", "Garage | 00:1A:7D:DA:71:2F"),
                rows(list));

        // Empties the first account's units on the shared server. The original array goes back in
        // finally so later tests still see both units.
        JSONObject account = server.data.getJSONArray("accounts").getJSONObject(0);
        JSONArray units = account.getJSONArray("units");
        account.put("units", new JSONArray());
        try {
            // Clears the singletons again so the second start doesn't reuse services built for the
            // first.
            freshApp();
            MainActivity main = startLoggedIn();
            ListView empty = unitList(main).getListView();
            // With no units the adapter holds exactly one row, the placeholder text.
            TextView placeholder = (TextView) empty.getAdapter().getView(0, null, empty);
            assertEquals(1, empty.getAdapter().getCount());
            assertEquals(main.getString(R.string.unit_list_no_units), placeholder.getText().toString());

            // Tapping the placeholder must not open the info screen. idle first runs any work the
            // click posted.
            empty.performItemClick(placeholder, 0, 0);
            shadowOf(main.getMainLooper()).idle();
            assertNull(shown(main, UnitInfoFragment.class));
        } finally {
            account.put("units", units);
        }
    }

    @Test
    public void tappedUnitShowsItsInfoAndTabs() throws Exception {
        MainActivity main = startLoggedIn();
        ListView list = unitList(main).getListView();
        // Position 1 is the second row, Garage, as listed in the test above.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        UnitInfoFragment info = await(() -> shown(main, UnitInfoFragment.class));

        // The name is awaited because the unit's details fill in after the fragment is shown.
        await(() -> text(info, R.id.unitInfo_unitName).equals("Garage"));
        assertEquals("00:1A:7D:DA:71:2F", text(info, R.id.unitInfo_unitMac));
        TabLayout tabLayout = info.getView().findViewById(R.id.tabLayout);
        assertEquals(3, tabLayout.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList("General", "Actions", "Event log").get(i),
                    tabLayout.getTabAt(i).getText().toString());
        }
        assertTab(info, 0, "Name | Garage", "MAC | 00:1A:7D:DA:71:2F",
                "Activated at | " + shownTime("2024-05-12T10:00:00Z"),
                "Last seen | " + shownTime("2024-11-19T06:05:33Z"));
        assertTab(info, 1, "ic_no_action | No actions");
        assertTab(info, 2, "ic_no_action | No events");
    }

    @Test
    public void infoWithoutUnitShowsFirstUnitsActionsAndEvents() throws Exception {
        MainActivity main = startLoggedIn();
        // An info fragment with no arguments is added by hand, and the test expects it to fall
        // back to the first unit, Front door. commitNow shows it at once, so it can be found
        // without await.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new UnitInfoFragment()).commitNow();

        UnitInfoFragment info = shown(main, UnitInfoFragment.class);
        await(() -> text(info, R.id.unitInfo_unitName).equals("Front door"));
        assertTab(info, 1, "ic_action_mail | Mail Anna", "ic_action_sms | Text Anna",
                "ic_action_push | Push to phone");
        assertTab(info, 2, "ic_alarm_icon | " + shownTime("2024-11-18T22:12:40Z"),
                "ic_alarm_icon | " + shownTime("2024-11-20T17:41:15Z"));
    }

    @Test
    public void actionOfUnknownTypeGetsTheUnknownIcon() throws Exception {
        // Unit index 1 is Garage, the row tapped below.
        JSONArray actions = server.data.getJSONArray("accounts").getJSONObject(0)
                .getJSONArray("units").getJSONObject(1).getJSONArray("actions");
        actions.put(new JSONObject().put("uuid", "f0").put("name", "Fax Anna").put("action", "FAX"));
        try {
            MainActivity main = startLoggedIn();
            ListView list = unitList(main).getListView();
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

            assertTab(await(() -> shown(main, UnitInfoFragment.class)), 1,
                    "ic_pl_logo_black | Fax Anna");
        } finally {
            // Index 0 is the added action, because Garage had no actions before, as its No actions
            // tab shows.
            actions.remove(0);
        }
    }
}
