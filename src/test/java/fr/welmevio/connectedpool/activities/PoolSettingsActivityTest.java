/*
 * Covers the pool settings screen opened during installation for an account that has no pool. It
 * fills every row, takes the address from MapActivity, and checks that Done creates the pool on
 * CloudStandIn and moves on to StartSetupActivity. It also checks that Back signs the user out.
 * The @Before method logs in against CloudStandIn and builds the activity, so each test starts
 * signed in. The row and pick helpers find a settings row by its title string and choose an entry
 * from the popup list it opens.
 */
package fr.welmevio.connectedpool.activities;

import static fr.welmevio.connectedpool.fragments.AccountFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.fragments.AccountFragmentTest;
import fr.welmevio.connectedpool.stubs.CloudStandIn;

/** The pool settings opened for an account without pool (installation), against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PoolSettingsActivityTest {

    private PoolSettingsActivity settings;

    @Before
    public void openForInstallation() {
        CloudStandIn.start();
        boolean[] signedIn = {false};
        Networking.login("pool@example.com", "pool1234", () -> signedIn[0] = true, null);
        // Login is asynchronous, so the screen is built only once its callback has run.
        waitFor(() -> signedIn[0]);
        // as MainActivity opens it when the account has no pool
        Intent intent = new Intent(App.getInstance(), PoolSettingsActivity.class)
                .putExtra("fromInstallation", true)
                .putExtra("featureSteps", new ArrayList<>(Arrays.asList(FeatureStep.pool)));
        settings = Robolectric.buildActivity(PoolSettingsActivity.class, intent).setup().get();
    }

    /**
     * Matches the row whose text equals the localized title, so a renamed string resource changes
     * which row is found.
     */
    private View row(int title) {
        return AccountFragmentTest.row(settings.findViewById(R.id.recyclerView), settings.getString(title));
    }

    /** Chooses the index-th entry of the picker that the row opens. */
    private void pick(int title, int index) {
        row(title).performClick();
        // The picker shows in a popup window, reached through the application's shadow as the
        // latest one opened.
        View content = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a container whose first child is
        // the list.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        // The index is passed as both position and row id.
        list.performItemClick(null, index, index);
        // Idling lets the work posted by the selection run before the next row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePoolIsCreatedAndTheSetupGoesOn() throws Exception {
        assertEquals("", settings.connectedPool.getRemoteIdentifier());
        pick(R.string.type, 1);
        row(R.string.volume).performClick();
        AlertDialog volume = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) volume.findViewById(R.id.editText)).setText("30");
        // Confirming the dialog with 30 sets the volume that is later found as 30 on the cloud
        // record.
        volume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(R.string.filtering, 1);
        pick(R.string.cover, 0);
        pick(R.string.waterTreatment, 4);
        pick(R.string.phRegulation, 0);
        pick(R.string.heatingSystem, 1);

        // the location comes from the map screen's address lookup
        row(R.string.location).performClick();
        // The location row only starts MapActivity. Robolectric launches nothing by itself, so the
        // test builds that activity from the captured intent.
        Intent mapIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), mapIntent.getComponent().getClassName());
        assertTrue(mapIntent.getBooleanExtra("fromInstallation", false));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, "3 rue des Lilas, Nice");
        address.setLatitude(43.7);
        address.setLongitude(7.26);
        shadowOf(map.geocoder).setFromLocation(List.of(address));
        ((EditText) map.findViewById(R.id.addressEditText)).setText("3 rue des Lilas");
        map.findViewById(R.id.searchButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.optionTextView).performClick();
        // Done on the map finishes it, and the settings screen's pool reports a location at once,
        // without the test delivering any activity result.
        assertTrue(map.isFinishing());
        assertTrue(settings.connectedPool.isLocationSet());

        settings.findViewById(R.id.optionTextView).performClick();
        // Done works asynchronously, so finishing is polled for, and the cloud checks below run
        // after it.
        waitFor(settings::isFinishing);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromInstallation", false));
        // Unlike the garden step on the map screen, the pool step stays in the list handed on to
        // the device setup.
        assertEquals(Arrays.asList(FeatureStep.pool), next.getParcelableArrayListExtra("featureSteps"));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        String id = settings.connectedPool.getRemoteIdentifier();
        assertFalse(id.isEmpty());
        JSONArray pools = CloudStandIn.state().getJSONArray("pools");
        // The created pool is taken as the last entry of the pools array in CloudStandIn's state.
        JSONObject created = pools.getJSONObject(pools.length() - 1);
        assertEquals(id, created.getString("id"));
        assertEquals("3 rue des Lilas, Nice", created.getString("address"));
        assertEquals(30, created.getDouble("volume"), 0.001);
        // installationType must read outdoor after the choices picked above.
        assertEquals("outdoor", created.getString("installationType"));
    }

    @Test
    public void leavingWithoutPoolLogsOut() {
        // Back on a screen opened for installation leaves without creating a pool.
        settings.onBackPressed();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Besides opening LoginActivity, logging out clears both the token and the stored user
        // JSON.
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
    }
}
