/*
 * List of the account's units, reloaded from UnitService each time the fragment resumes. The
 * fetched units are kept in the units field and mapped to UnitListItem rows, which UnitAdapter
 * shows. When there are no units, a single placeholder row is shown instead. Clicking a unit row
 * asks the hosting MainActivity to show that unit's details.
 */
package se.dorrelio.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.unit.model.Unit;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.UnitService;
import se.dorrelio.services.UnitService.UnitListResult;

public class UnitListFragment extends ListFragment {
    /**
     * Kept in the same order as the rows built from it, so a row position is also an index here.
     * Null until the first successful fetch.
     */
    private List<Unit> units;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("UnitListFragment", "onCreateView(LayoutInflater, ViewGroup, Bundle)");
        return inflater.inflate(R.layout.fragment_unit_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Marks the clicked row as checked in the list.
        this.getListView().setItemChecked(position, true);

        // The guard keeps the placeholder row from opening anything: with zero units there is one
        // row at position 0, but units is empty. With three units, positions 0 to 2 map directly
        // to units.get(position).
        if (units.size() > 0) {
            // The cast expects MainActivity as the host; a detached fragment gets null and nothing
            // happens.
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.showUnitInfo(units.get(position));
            }
        }
    }

    @Override
    public void onResume() {
        Log.v("UnitListFragment", "onResume()");
        super.onResume();

        final UnitListFragment listFragment = this;
        UnitService.getInstance().fetchUnits(new Response.Listener<UnitListResult>() {
            @Override
            public void onResponse(UnitListResult result) {
                // A failed fetch keeps the previous list and adapter.
                if (result.error != null) {
                    return;
                }

                listFragment.units = result.units;

                List<UnitListItem> items = new ArrayList<>();

                // No units yields a single type 0 placeholder row; otherwise there is one type 1
                // row per unit, holding its name and MAC.
                if (result.units.size() == 0) {
                    UnitListItem item = new UnitListItem();
                    item.type = 0;
                    items.add(item);
                } else {
                    for (Unit unit : result.units) {
                        UnitListItem item = new UnitListItem();
                        item.type = 1;
                        item.name = unit.getName();
                        item.mac = unit.getMac();

                        items.add(item);
                    }
                }

                // A new adapter is set on each fetch rather than updating the old one.
                UnitAdapter adapter = new UnitAdapter(items, getLayoutInflater());
                setListAdapter(adapter);
            }
        });
    }

    /**
     * One list row. Type 0 is the no-units placeholder and type 1 is a unit; name and mac are used
     * only for type 1.
     */
    static class UnitListItem {
        int type;
        String name;
        String mac;
    }

    class UnitAdapter extends BaseAdapter {
        private final List<UnitListItem> items;
        private final LayoutInflater inflater;

        UnitAdapter(List<UnitListItem> items, LayoutInflater inflater) {
            this.items = items;
            this.inflater = inflater;
        }

        @Override
        public UnitListItem getItem(int i) {
            return items.get(i);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            // The row position also serves as the ID.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 or 1, which stays below getViewTypeCount's 2 as ListView requires.
            // Recycled views are therefore reused only for rows of the same type.
            return items.get(position).type;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            UnitListItem item = items.get(i);

            // A recycled view already matches this row's type, so a view is inflated only when
            // none is given.
            if (view == null) {
                switch (item.type) {
                    case 1:
                        view = inflater.inflate(R.layout.item_unit_list_unit, viewGroup, false);
                        break;

                    case 0:
                        view = inflater.inflate(R.layout.item_unit_list_no_units, viewGroup, false);
                        break;
                }
            }

            // Only unit rows have text to fill; the placeholder layout is used as inflated.
            if (item.type == 1 && view != null) {
                TextView unitNameView = view.findViewById(R.id.unitListItem_unitName);
                unitNameView.setText(item.name);

                TextView unitMacView = view.findViewById(R.id.unitListItem_unitMac);
                unitMacView.setText(item.mac);
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
