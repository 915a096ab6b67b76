/*
 * Shows a unit's alarm log as a list of rows, each with an alarm icon and the formatted time of
 * one entry, or one placeholder row when the log is empty. A fetch starts from onCreateView when
 * the arguments carry "UNIT_UUID", or from setUnit with the unit's UUID. Each successful result
 * replaces the events list. refreshEvents turns events into EventItem rows and installs a new
 * EventAdapter. It runs when a fetch completes with the view present and again on each onResume,
 * which covers results that came back before the view was ready.
 */
package se.dorrelio.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.unit.model.SeenTimes;
import app.unit.model.Unit;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.UnitService;

public class UnitInfoEventLogFragment extends ListFragment {

    /**
     * Starts as an empty list, so refreshEvents can run before any fetch has answered and show the
     * no-events row. Each successful fetch swaps in result.logs as a whole.
     */
    private List<SeenTimes> events = new ArrayList<>();

    public UnitInfoEventLogFragment() {
        super();
    }

    /**
     * Errors are dropped and the previous events stay. A result that arrives while getView() is null is
     * kept in events and drawn by onResume.
     */
    private void fetchEvents(String unitUuid) {
        UnitService service = UnitService.getInstance();
        service.fetchAlarmLog(unitUuid, new Response.Listener<UnitService.AlarmLogResult>() {
            @Override
            public void onResponse(UnitService.AlarmLogResult result) {
                if(result.error != null) {
                    return;
                }
                // Stored before the view check, so onResume can draw it later if getView() is
                // still null.
                events = result.logs;
                if (getView() == null) {
                    // Fragment not yet ready.
                    return;
                }

                refreshEvents();
            }
        });
    }

    /**
     * For example, a log of three entries gives three rows, each with the alarm icon and that
     * entry's formatLastSeen() text. An empty log gives the single no-events row.
     */
    private void refreshEvents() {
        List<EventItem> eventList = new ArrayList<>();
        if(events.size() == 0) {
            EventItem item = new EventItem();
            item.text = getResources().getString(R.string.unit_info_tab_no_events);
            item.iconRes = R.drawable.ic_no_action;
            eventList.add(item);
        } else {
            for(SeenTimes time : events) {
                EventItem item = new EventItem();
                item.text = time.formatLastSeen();
                item.iconRes = R.drawable.ic_alarm_icon;
                eventList.add(item);
            }
        }

        // A new adapter on every call keeps the list in step with whatever events currently holds.
        EventAdapter adapter = new EventAdapter(getActivity(),
                R.layout.item_unit_info_event_row, eventList);
        setListAdapter(adapter);
    }

    /**
     * Needs a non-null unit. It starts a new fetch on every call, even when onCreateView already fetched by
     * argument UUID.
     */
    public void setUnit(Unit unit) {
        // When both onCreateView and setUnit start fetches, whichever answer arrives last decides
        // the contents of events.
        fetchEvents(unit.getUuid());
    }

    @Override
    public void onResume() {
        Log.v("UnitInfoEventLogFragmen", "onResume()");
        super.onResume();
        // Redraws on every resume, which also draws a log that arrived while the view did not yet
        // exist.
        refreshEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v("UnitInfoEventLogFragmen", "onCreateView()");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_unit_info_events, container, false);

        Bundle args = getArguments();
        if(args != null) {
            String unitUuid = args.getString("UNIT_UUID");
            if(unitUuid != null) {
                fetchEvents(unitUuid);
            }
        }

        return view;
    }

    /**
     * Binds an EventItem to a row layout with an icon and a text view, reading items by position
     * from its own list reference.
     */
    class EventAdapter extends ArrayAdapter<EventItem> {

        private final Context context;
        private final int layout;
        private final List<EventItem> items;

        EventAdapter(Context context, int layout, List<EventItem> items) {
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

            EventItem item = items.get(position);
            ImageView icon = view.findViewById(R.id.unitInfo_eventIcon);
            icon.setImageResource(item.iconRes);

            TextView textView = view.findViewById(R.id.unitInfo_eventText);
            textView.setText(item.text);

            return view;
        }
    }

    /**
     * Holder for one row: the display text and the drawable resource id of its icon.
     */
    class EventItem {
        private String text;
        private int iconRes;
    }

}
