/*
 * Shows a unit's alerts as a list of icon-and-text rows, one row per alert, or one placeholder row
 * when the unit has no alerts. onCreateView starts an asynchronous UnitService fetch when the
 * arguments carry a "UNIT_UUID" string. The fetched unit, or one handed in through setUnit, is
 * kept in the unit field. refreshActions turns that field into ActionItem rows and installs a new
 * ActionAdapter. It runs from setUnit when the view exists and again from onResume, so a unit that
 * arrives before the view is ready is still drawn.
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

import app.unit.model.Alert;
import app.unit.model.Unit;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.UnitService;

public class UnitInfoActionsFragment extends ListFragment {

    /**
     * The unit last stored by setUnit. It is null until a fetch succeeds or a caller supplies one,
     * and refreshActions draws nothing while it is null.
     */
    private Unit unit;

    /**
     * Fragments are re-created by the framework through this no-argument constructor, so the unit
     * to show arrives through the "UNIT_UUID" argument instead of a constructor parameter.
     */
    public UnitInfoActionsFragment() {
        super();
    }

    /**
     * A failed fetch is dropped and the list keeps its previous content. On success, setUnit
     * stores the unit even if the view is not ready, so onResume can render it later.
     */
    private void fetchUnit(String unitUuid) {
        UnitService service = UnitService.getInstance();
        service.fetchUnit(unitUuid, new Response.Listener<UnitService.UnitResult>() {
            @Override
            public void onResponse(UnitService.UnitResult result) {
                if(result.error != null) {
                    return;
                }
                setUnit(result.unit);
            }
        });
    }

    /**
     * Rebuilds the whole row list from the stored unit on every call and replaces the adapter, so
     * no earlier rows linger. For example, a unit with a MAIL alert and an SMS alert gives two
     * rows with the mail and sms icons and each alert's message as text. A unit with no alerts
     * gives one row with the no-actions string and icon.
     */
    private void refreshActions() {
        if(unit == null) {
            return;
        }

        List<ActionItem> actionList = new ArrayList<>();
        if(unit.getAlerts().size() == 0) {
            ActionItem item = new ActionItem();
            item.text = getResources().getString(R.string.unit_info_tab_no_actions);
            item.iconRes = R.drawable.ic_no_action;
            actionList.add(item);
        } else {
            for(Alert alert : unit.getAlerts()) {
                ActionItem item = new ActionItem();
                item.text = alert.getMessage();
                // The alert type only picks the icon; the row text is always the alert's own
                // message.
                switch(alert.getType()) {
                    case MAIL:
                        item.iconRes = R.drawable.ic_action_mail;
                        break;
                    case SMS:
                        item.iconRes = R.drawable.ic_action_sms;
                        break;
                    case PUSH:
                        item.iconRes = R.drawable.ic_action_push;
                        break;
                    case UNKNOWN:
                        item.iconRes = R.drawable.ic_pl_logo_black;
                        break;
                }
                actionList.add(item);
            }
        }

        // getActivity() supplies the context the adapter inflates rows with. refreshActions runs
        // only after the getView() check in setUnit or from onResume, when the fragment is
        // attached.
        ActionAdapter adapter = new ActionAdapter(getActivity(),
                R.layout.item_unit_info_action_row, actionList);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        Log.v("UnitInfoActionsFragment", "onResume()");
        super.onResume();
        // Renders whatever unit is stored, including one that arrived while getView() was null.
        refreshActions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v("UnitInfoActionsFragment", "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_unit_info_actions, container, false);

        // The fetch starts on every onCreateView, so each time the view is re-created the unit is
        // requested again.
        Bundle args = getArguments();
        if(args != null) {
            String unitUuid = args.getString("UNIT_UUID");
            if(unitUuid != null) {
                fetchUnit(unitUuid);
            }
        }

        return view;
    }

    /**
     * Always stores the unit. It is drawn now only if getView() is non-null; otherwise onResume draws it.
     */
    public void setUnit(Unit unit) {
        this.unit = unit;

        // getView() stays null until onCreateView has returned, so an early fetch answer or an
        // early setUnit call only stores the unit.
        if (getView() == null) {
            // Fragment not yet ready.
            return;
        }

        refreshActions();
    }

    /**
     * Binds an ActionItem to a row layout holding an icon and a text view. It keeps its own
     * reference to the item list and reads rows by position.
     */
    class ActionAdapter extends ArrayAdapter<ActionItem> {

        private final Context context;
        private final int layout;
        private final List<ActionItem> items;

        ActionAdapter(Context context, int layout, List<ActionItem> items) {
            super(context, layout, items);
            this.context = context;
            this.layout = layout;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list passes one and inflates only when convertView
            // is null.
            View view = convertView;
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                view = layoutInflater.inflate(layout, parent, false);
            }

            ActionItem item = items.get(position);
            ImageView icon = view.findViewById(R.id.unitInfo_actionIcon);
            icon.setImageResource(item.iconRes);

            TextView textView = view.findViewById(R.id.unitInfo_actionText);
            textView.setText(item.text);

            return view;
        }
    }

    /**
     * Holder for one row: the text to show and the drawable resource id for its icon.
     */
    class ActionItem {
        private String text;
        private int iconRes;
    }
}
