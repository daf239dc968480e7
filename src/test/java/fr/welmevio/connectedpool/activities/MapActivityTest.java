/*
 * Drives the address screen for a garden added during onboarding. A failed lookup keeps the screen
 * open, and a found address is stored on the garden, which is then given a cloud identifier
 * through Networking. The shadow geocoder supplies the address, and SetupTest's helpers sign in
 * and wait for the asynchronous cloud work. A final read of the gardens from the cloud proves that
 * the address was saved there.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;

/** The location of the onboarding's new garden, its creation on the cloud, then the next onboarding step. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void theGardenGetsTheFoundAddressAndItsCloudIdAndTheOnboardingGoesOn() {
        SetupTest.prepare("garden@example.com", "garden1234");
        ConnectedGarden garden = new ConnectedGarden();
        DataManager.getInstance().addConnectedGardenToList(garden);
        // The feature steps list garden and then pool, and the screen opened after this one must
        // receive only pool.
        Intent intent = new Intent(App.getInstance(), MapActivity.class).putExtra("connectedGarden", "")
                .putExtra("fromInstallation", true)
                .putExtra("featureSteps", new ArrayList<>(Arrays.asList(FeatureStep.garden, FeatureStep.pool)));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();

        // nothing found: Done keeps the screen
        map.findViewById(R.id.searchButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(map.getString(R.string.addressNotFound), ((TextView) map.findViewById(R.id.resultTextView)).getText().toString());
        // Done is the option text view. With no address found, it must not finish the activity.
        map.findViewById(R.id.optionTextView).performClick();
        assertFalse(map.isFinishing());

        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, "8 allée des Roses, Lyon");
        address.setLatitude(45.76);
        address.setLongitude(4.84);
        // Only from here does the geocoder return a result. The earlier search ran with none,
        // which produced addressNotFound.
        shadowOf(map.geocoder).setFromLocation(List.of(address));
        ((EditText) map.findViewById(R.id.addressEditText)).setText("8 allée des Roses");
        map.findViewById(R.id.searchButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.optionTextView).performClick();
        // Done works asynchronously, so the test polls until the garden carries an identifier.
        SetupTest.waitFor(() -> !garden.getRemoteIdentifier().isEmpty());

        assertEquals("8 allée des Roses, Lyon", garden.getLocationLabel());
        assertEquals(45.76, garden.getLatitude(), 1e-9);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(ConnectedGardenOnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList(FeatureStep.pool), next.getParcelableArrayListExtra("featureSteps"));
        assertTrue(next.getBooleanExtra("fromInstallation", false));
        assertTrue(map.isFinishing());
        // Opened for a garden, the screen holds no pool.
        assertNull(map.connectedPool);

        // the user's gardens on the cloud now hold it, with its address
        boolean[] read = {false};
        // The label is cleared locally, so the next assertion can only pass if reading the gardens
        // back restores it from the cloud.
        garden.setLocationLabel("");
        Networking.getConnectedGardens(() -> read[0] = true, null);
        SetupTest.waitFor(() -> read[0]);
        // assertSame checks that the read updates the garden object already held by DataManager,
        // rather than adding another one with the same identifier.
        assertSame(garden, DataManager.getInstance().getConnectedGarden(garden.getRemoteIdentifier()));
        assertEquals("8 allée des Roses, Lyon", garden.getLocationLabel());
    }
}
