/*
 * Main screen that chooses between the login screen and the unit list on first start, then hosts
 * the unit fragments. onCreate restores the saved token into NetworkSession and asks
 * AccountService for the account. An error starts LoginActivity for request code 1, and success
 * shows the list. onActivityResult stores the returned token and email and then shows the list.
 * Tapping a unit in the list calls showUnitInfo.
 */
package se.dorrelio.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.unit.model.Unit;

import com.android.volley.Response;

import se.dorrelio.dorrelio.R;
import se.dorrelio.services.AccountService;
import se.dorrelio.services.AccountService.AccountResult;
import se.dorrelio.services.NetworkSession;
import se.dorrelio.services.SettingsSession;

public class MainActivity extends AppCompatActivity {
    private SettingsSession session = null;
    private NetworkSession tokenStore = null;

    /**
     * Adds, rather than replaces, a UnitListFragment when the layout has a fragment_container. It
     * commits allowing state loss because it runs from asynchronous callbacks that may arrive
     * after the activity state was saved, where a plain commit would throw.
     */
    private void showUnitList() {
        Log.v("MainActivity", "Load units...");
        if (findViewById(R.id.fragment_container) != null) {
            UnitListFragment listFragment = new UnitListFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, listFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Reuses a UnitInfoFragment already in the layout under unit_info_fragment. Otherwise it
     * builds one that loads the unit by UUID, puts it in place of the container's contents, and
     * adds it to the back stack so that Back returns to the list.
     */
    void showUnitInfo(Unit unit) {
        UnitInfoFragment infoFragment = (UnitInfoFragment) getSupportFragmentManager().findFragmentById(R.id.unit_info_fragment);
        if (infoFragment != null) {
            infoFragment.setUnit(unit);
        } else {
            infoFragment = new UnitInfoFragment();

            Bundle extra = new Bundle();
            extra.putString("UNIT_UUID", unit.getUuid());
            infoFragment.setArguments(extra);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, infoFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("MainActivity", "onActivityResult(int, int, Intent)");
        // Handles only the login request that onCreate started with code 1, and only when the
        // login succeeded. A cancelled login leaves no list shown.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String email = data.getStringExtra("EMAIL");
            String token = data.getStringExtra("TOKEN");

            // The token goes to the network session for later requests, and to the settings
            // session so onCreate can restore it on the next launch.
            tokenStore.setAuthToken(token);

            session.setEmail(email);
            session.setToken(token);

            showUnitList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("MainActivity", "onCreate(Bundle)");
        super.onCreate(savedInstanceState);

        session = SettingsSession.initialize(this);
        tokenStore = NetworkSession.initialize(this);
        // The stored token is given to the network session before fetchAccount is called below.
        tokenStore.setAuthToken(session.getToken());

        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Checks the account only on first creation; on recreation the fragment manager restores
        // the existing fragments instead.
        if (savedInstanceState == null) {
            final MainActivity me = this;
            AccountService.getInstance().fetchAccount(new Response.Listener<AccountResult>() {
                @Override
                public void onResponse(AccountResult result) {
                    if (result.error != null) {
                        Log.v("MainActivity", "Not logged in...");
                        Intent intent = new Intent(me, LoginActivity.class);
                        startActivityForResult(intent, 1);
                    } else {
                        showUnitList();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The register-device item opens RegisterDeviceActivity; other items go to default
        // handling.
        if (item.getItemId() == R.id.action_register_device) {
            Intent intent = new Intent(this, RegisterDeviceActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
