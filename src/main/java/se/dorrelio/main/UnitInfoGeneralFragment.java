/*
 * Shows four heading-and-value rows for one unit: name, MAC, activation time and last-seen time.
 * The unit comes either from a UnitService fetch started in onCreateView, when the arguments carry
 * "UNIT_UUID", or from a caller through setUnit. Both paths store it in the unit field.
 * refreshDetails builds the rows from that field and installs a new GeneralAdapter. It runs from
 * setUnit once the view exists and from onResume otherwise.
 */
package se.dorrelio.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.unit.model.Unit;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.UnitService;

public class UnitInfoGeneralFragment extends ListFragment {

    /**
     * Null until a fetch succeeds or setUnit is called; refreshDetails shows nothing while it is
     * null.
     */
    private Unit unit;

    public UnitInfoGeneralFragment() {
        super();
    }

    /**
     * Errors are dropped. On success the unit goes through setUnit, so the getView() readiness check
     * applies.
     */
    private void fetchUnit(String unitUuid) {
        UnitService service = UnitService.getInstance();
        service.fetchUnit(unitUuid, new Response.Listener<UnitService.UnitResult>() {
            @Override
            public void onResponse(UnitService.UnitResult result) {
                if (result.error != null) {
                    return;
                }
                // Goes through setUnit instead of assigning the field, so the view-readiness check
                // lives in one place.
                setUnit(result.unit);
            }
        });
    }

    /**
     * Rows appear on screen in the order they are added. Each heading is a string resource and
     * each value comes straight from a unit getter, so showing another field means adding one more
     * GeneralItem here with no change to the adapter.
     */
    private void refreshDetails() {
        if (unit == null) {
            return;
        }

        List<GeneralItem> itemList = new ArrayList<>();
        itemList.add(new GeneralItem(getResources().getString(R.string.unit_info_general_name),
                unit.getName()));
        itemList.add(new GeneralItem(getResources().getString(R.string.unit_info_general_mac),
                unit.getMac()));
        itemList.add(new GeneralItem(getResources().getString(R.string.unit_info_general_activatedAt),
                unit.getActivatedAtText()));
        itemList.add(new GeneralItem(getResources().getString(R.string.unit_info_general_lastSeen),
                unit.getLastSeenText()));

        GeneralAdapter adapter = new GeneralAdapter(getActivity(),
                R.layout.item_unit_info_general_row, itemList);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        Log.v("UnitInfoGeneralFragment", "onResume()");
        super.onResume();
        // Draws a unit that was stored while getView() was null.
        refreshDetails();
    }

    /**
     * Setup the content view of this fragment, using the inflated views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v("UnitInfoGeneralFragment", "onCreateView()");
        // attachToRoot is false because the fragment manager adds the view to container.
        View view = inflater.inflate(R.layout.fragment_unit_info_general, container, false);

        Bundle args = getArguments();
        // Runs on every onCreateView, so re-creating the view fetches the unit again.
        if (args != null) {
            String unitUuid = args.getString("UNIT_UUID");
            if (unitUuid != null) {
                fetchUnit(unitUuid);
            }
        }

        return view;
    }

    /**
     * Always stores the unit. It is drawn now only if getView() is non-null.
     */
    public void setUnit(Unit unit) {
        this.unit = unit;

        if (getView() == null) {
            // Fragment not yet ready.
            return;
        }

        refreshDetails();
    }

    /**
     * Pair of heading and value text for one row, fixed once built.
     */
    class GeneralItem {
        final String heading;
        final String text;

        GeneralItem(String heading, String text) {
            this.heading = heading;
            this.text = text;
        }
    }

    /**
     * Binds a GeneralItem to a row with a heading TextView and a value TextView, reading items by
     * position from its own list reference.
     */
    class GeneralAdapter extends ArrayAdapter<GeneralItem> {

        private final Context context;
        private final int layout;
        private final List<GeneralItem> items;

        GeneralAdapter(Context context, int layout, List<GeneralItem> items) {
            super(context, layout, items);
            this.context = context;
            this.layout = layout;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one and inflates only when convertView is null.
            View view = convertView;
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(layout, parent, false);
            }

            GeneralItem item = items.get(position);
            TextView heading = view.findViewById(R.id.unitInfo_heading);
            heading.setText(item.heading);

            TextView text = view.findViewById(R.id.unitInfo_text);
            text.setText(item.text);

            return view;
        }
    }
}
