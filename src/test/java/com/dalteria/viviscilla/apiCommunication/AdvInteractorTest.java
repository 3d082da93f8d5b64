/*
 * Calls AdvInteractor.getAdv directly against the backend stub and checks the two outcomes
 * reported through OnAdvReady: a banner for a position that has one, and an error message for a
 * position without a banner or with coordinates outside its area.
 */
package com.dalteria.viviscilla.apiCommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalteria.viviscilla.TestSupport;
import com.dalteria.viviscilla.apiCommunication.services.adv.AdvInteractor;
import com.dalteria.viviscilla.apiCommunication.services.adv.OnAdvReadyCallback;
import com.dalteria.viviscilla.model.Adv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvInteractorTest {

    /**
     * Set by the listener from whichever callback fires; JUnit creates a new instance per test, so
     * both start null.
     */
    private Adv adv;
    private String error;

    private final OnAdvReadyCallback.OnAdvReady listener = new OnAdvReadyCallback.OnAdvReady() {
        @Override
        public void onAdvSuccess(Adv received) {
            adv = received;
        }

        @Override
        public void onAdvServiceError(String message) {
            error = message;
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    @Test
    public void bannerOfAPositionThatHasOne() {
        new AdvInteractor().getAdv(listener, "mapFragment", 0, 0);
        // Waits for either outcome, so a wrong outcome fails on the assertion below instead of on
        // the timeout.
        TestSupport.waitFor(() -> adv != null || error != null);

        assertNotNull(adv);
        assertEquals("banner", adv.getTypology());
        assertTrue(adv.getBannerImageUrl().endsWith("api/v2/adv/1/image"));
    }

    @Test
    public void errorForAPositionWithoutBannerOrOutOfItsArea() {
        new AdvInteractor().getAdv(listener, "rideDetail", 38.25, 15.71);
        TestSupport.waitFor(() -> adv != null || error != null);
        assertNotNull(error);

        // Reset so the next wait does not pass at once on the error left by the first request.
        error = null;
        new AdvInteractor().getAdv(listener, "ticketsFragment", 45.46, 9.19);
        TestSupport.waitFor(() -> adv != null || error != null);
        assertNotNull(error);
    }
}
