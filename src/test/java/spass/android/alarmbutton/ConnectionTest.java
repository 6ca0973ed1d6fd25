/*
 * Checks that the network link closes when its remaining time runs out and that sending a refined
 * position does not extend that time.
 */
package spass.android.alarmbutton;

import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import spass.android.alarmbutton.service.NetworkService;
import watchdog.driver.sos.proto.message.Code;

public class ConnectionTest extends ServerTestBase {

    @Test
    public void linkClosesWhenItsTimeRunsOutAndPositionsDoNotExtendIt() throws Exception {
        NetworkService network = NetworkService.getInstance();
        network.getRegister(app);
        waitFor(() -> !received(Code.GET_REG).isEmpty());

        // the ten minutes left after GET_REG, cut to two seconds
        Field ttl = NetworkService.class.getDeclaredField("TTL");
        // The field is looked up by name, so renaming TTL breaks this test with
        // NoSuchFieldException.
        ttl.setAccessible(true);
        ((AtomicLong) ttl.get(network)).set(2000);
        network.sosRect(app, new Location("gps"));
        waitFor(() -> !received(Code.SOS_RECT).isEmpty());
        // patrol succeeds just after the SOS_RECT and must fail within waitFor's 30 seconds, which
        // shows the link closed even though a position was just sent.
        assertTrue(server.patrol(IMEI));
        waitFor(() -> !server.patrol(IMEI));
    }
}
