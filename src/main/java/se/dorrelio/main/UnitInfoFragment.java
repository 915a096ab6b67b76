/*
 * Detail screen for one unit, with a header showing its name and MAC above a pager of three tabs:
 * general, actions and event log. Each time it resumes, it fetches the unit from UnitService and
 * passes the result to setUnit. The fetch uses the UNIT_UUID argument when present, or else takes
 * the first unit of the full list. setUnit refreshes the header and hands the unit and its UUID to
 * every tab. onCreateView must have run before setUnit, because setUnit uses the views and tabs it
 * creates.
 */
package se.dorrelio.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.unit.model.Unit;

import com.android.volley.Response;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.UnitService;
import se.dorrelio.services.UnitService.UnitListResult;
import se.dorrelio.services.UnitService.UnitResult;

public class UnitInfoFragment extends Fragment {
    /**
     * The last unit passed to setUnit; null until the first fetch completes.
     */
    private Unit unit;

    private TextView unitNameView;
    private TextView unitMacView;

    private UnitInfoGeneralFragment generalTab;
    private UnitInfoActionsFragment actionsTab;
    private UnitInfoEventLogFragment eventLogTab;

    /**
     * Called on every resume, so returning to this screen fetches fresh data.
     */
    private void loadContent() {
        Log.v("UnitInfoFragment", "loadContent()");
        Bundle arguments = getArguments();
        String uuid = null;

        if (arguments != null) {
            uuid = arguments.getString("UNIT_UUID");
        }

        if (uuid != null) {
            loadUnit(uuid);
        } else {
            loadLatestUnit();
        }
    }

    private void loadLatestUnit() {
        UnitService.getInstance().fetchUnits(new Response.Listener<UnitListResult>() {
            @Override
            public void onResponse(UnitListResult result) {
                // Failed fetches are ignored and leave the current display as it is.
                if (result.error != null) {
                    return;
                }
                List<Unit> units = result.units;
                // An empty or null list also leaves the display unchanged; otherwise the first
                // unit in server order is shown.
                if (units != null && units.size() != 0) {
                    setUnit(result.units.get(0));
                }
            }
        });
    }

    private void loadUnit(String uuid) {
        UnitService.getInstance().fetchUnit(uuid, new Response.Listener<UnitResult>() {
            @Override
            public void onResponse(UnitResult result) {
                if (result.error != null) {
                    return;
                }
                setUnit(result.unit);
            }
        });
    }

    /**
     * A null unit blanks both header fields instead of failing.
     */
    private void updateView() {
        Log.v("UnitInfoFragment", "updateView()");
        unitNameView.setText(unit != null ? unit.getName() : "");
        unitMacView.setText(unit != null ? unit.getMac() : "");
    }

    @Override
    public void onAttach(Context context) {
        Log.v("UnitInfoFragment", "onAttach(Context)");
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("UnitInfoFragment", "onCreateView(LayoutInflater, ViewGroup, Bundle)");
        View view = inflater.inflate(R.layout.fragment_unit_info, container, false);

        unitNameView = view.findViewById(R.id.unitInfo_unitName);
        unitMacView = view.findViewById(R.id.unitInfo_unitMac);

        // The tabs are recreated on every onCreateView. setUnit dereferences them, so it must not
        // run before this point.
        generalTab = new UnitInfoGeneralFragment();
        actionsTab = new UnitInfoActionsFragment();
        eventLogTab = new UnitInfoEventLogFragment();

        // The tabs use the child fragment manager because they live inside this fragment. The
        // order of the addTab calls is the order of the pages.
        TabsAdapter adapter = new TabsAdapter(getChildFragmentManager());
        adapter.addTab(generalTab, R.string.unit_info_tab_general);
        adapter.addTab(actionsTab, R.string.unit_info_tab_actions);
        adapter.addTab(eventLogTab, R.string.unit_info_tab_eventLog);

        ViewPager viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        // setupWithViewPager builds the tab strip from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    /**
     * unit must not be null, because its UUID is read below. The header and tabs are updated at
     * once. The tabs also get a UNIT_UUID argument bundle, one bundle shared by all three.
     */
    public void setUnit(Unit unit) {
        Log.v("UnitInfoFragment", "setUnit()");
        this.unit = unit;
        updateView();

        generalTab.setUnit(unit);
        actionsTab.setUnit(unit);
        eventLogTab.setUnit(unit);

        Bundle args = new Bundle();
        args.putString("UNIT_UUID", unit.getUuid());
        generalTab.setArguments(args);
        actionsTab.setArguments(args);
        eventLogTab.setArguments(args);
    }

    @Override
    public void onResume() {
        Log.v("UnitInfoFragment", "onResume()");
        super.onResume();
        loadContent();
    }

    /**
     * Pager adapter over two parallel lists, fragments and title resource IDs. addTab keeps them
     * aligned, so position i has fragment i and title i.
     */
    class TabsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<Integer> tabTitles = new ArrayList<>();

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        void addTab(Fragment fragment, int title) {
            fragments.add(fragment);
            tabTitles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are string resource IDs, resolved through the enclosing fragment's resources.
            return UnitInfoFragment.this.getResources().getString(tabTitles.get(position));
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }
    }
}
