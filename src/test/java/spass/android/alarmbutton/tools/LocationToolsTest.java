/*
 * Checks isBetterLocation against a best location at 10 minutes with 50 m accuracy from gps.
 */
package spass.android.alarmbutton.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationToolsTest {

    private static final long MINUTE = 60_000;

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterLocationRules() {
        Location best = fix("gps", 10 * MINUTE, 50);

        assertTrue(LocationTools.isBetterLocation(best, null));
        // Time dominates beyond two minutes: three minutes newer wins at 5000 m, and three minutes
        // older loses at 1 m.
        assertTrue(LocationTools.isBetterLocation(fix("network", 13 * MINUTE, 5000), best));
        assertFalse(LocationTools.isBetterLocation(fix("gps", 7 * MINUTE, 1), best));

        // Inside the window, a sharper location wins even when it is older and from another
        // provider, while equal accuracy needs the newer one.
        assertTrue(LocationTools.isBetterLocation(fix("network", 9 * MINUTE, 49), best));
        assertTrue(LocationTools.isBetterLocation(fix("network", 11 * MINUTE, 50), best));
        assertFalse(LocationTools.isBetterLocation(fix("gps", 9 * MINUTE, 50), best));

        // A less accurate newer location passes up to 200 m worse from the same provider: 250 m
        // passes, 251 m fails, and 60 m from network fails on provider.
        assertTrue(LocationTools.isBetterLocation(fix("gps", 11 * MINUTE, 250), best));
        assertFalse(LocationTools.isBetterLocation(fix("gps", 11 * MINUTE, 251), best));
        assertFalse(LocationTools.isBetterLocation(fix("network", 11 * MINUTE, 60), best));
    }
}
