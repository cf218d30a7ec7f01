import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 11: each of the four modes carries a session end to end.
public class TransportTest {

    @Test
    public void everyModeCarriesASession() throws Exception {
        for (int mode = 0; mode < 4; mode++) {
            int gateway = Phone.server().viaGateway;
            StartMenuScreen cover = Phone.login(mode);
            ServerPoller link = AppCanvas.connection;
            if (mode < 2) {
                assertNull("HTTP polling in mode " + mode, ServerPoller.getConnection(link));
            } else {
                assertNotNull("a socket in mode " + mode, ServerPoller.getConnection(link));
            }
            // network A and 高速2 go through the gateway, B and 高速1 straight to the server
            assertEquals("gateway use in mode " + mode, mode == 0 || mode == 3, Phone.server.viaGateway > gateway);

            String role = "m" + mode;
            AppCanvas.postCommand("<create>54:" + role);
            Phone.waitFor("the role " + role, () -> cover.entries[0] != null && cover.entries[0].endsWith(role));
            AppCanvas.postCommand("del 1");
            Phone.waitFor("the role deleted", () -> cover.entries[0] == null);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the cover", () -> cover.state == 0);
        }

        // the map's push is cut by the server, and network B resumes it with ?pos=
        MapScene world = Phone.enterWorld(1);
        assertTrue(Phone.server.resumes > 0);
        assertEquals(14, world.mapHeightTiles);
    }
}
