/*
 * Ranks a new location against the current best by age first, then accuracy, then provider.
 */
package spass.android.alarmbutton.tools;

import android.location.Location;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class LocationTools {

    private static final long TWO_MINUTES = TimeUnit.MINUTES.toMillis(2);

    /** Лучше ли новая точка location, чем текущая currentBest */
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (currentBest == null) {
            return true;
        }

        // Locations more than two minutes (120000 ms) apart are settled by time alone: three
        // minutes newer wins even if less accurate, and three minutes older loses even if sharper.
        long timeDelta = location.getTime() - currentBest.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        }
        if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;

        // The cast truncates, so 50.9 m against 50 m counts as equal; a less accurate location
        // wins only if newer, at most 200 m worse and from the same provider, so 250 m against 50
        // m passes and 251 m fails.
        int accuracyDelta = (int) (location.getAccuracy() - currentBest.getAccuracy());
        boolean sameProvider = Objects.equals(location.getProvider(), currentBest.getProvider());

        if (accuracyDelta < 0) {
            return true;
        }
        if (isNewer && accuracyDelta == 0) {
            return true;
        }
        return isNewer && accuracyDelta <= 200 && sameProvider;
    }
}
