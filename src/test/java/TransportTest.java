import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// Job 11: each of the four modes carries a session end to end.
public class TransportTest {

    @Test
    public void everyModeCarriesASession() throws Exception {
        for (int mode = 0; mode < 4; mode++) {
            // Read before the login, so only this mode's gateway use is compared.
            int gateway = Phone.server().viaGateway;
            StartMenuScreen cover = Phone.login(mode);
            ServerPoller link = AppCanvas.connection;
            // Modes 0 and 1 poll over HTTP and hold no socket; modes 2 and 3 hold one.
            if (mode < 2) {
                assertNull("HTTP polling in mode " + mode, ServerPoller.getConnection(link));
            } else {
                assertNotNull("a socket in mode " + mode, ServerPoller.getConnection(link));
            }
            // network A and 高速2 go through the gateway, B and 高速1 straight to the server
            assertEquals("gateway use in mode " + mode, mode == 0 || mode == 3, Phone.server.viaGateway > gateway);

            // A name per mode, so the wait matches this round's role and not an earlier one.
            String role = "m" + mode;
            AppCanvas.postCommand("<create>54:" + role);
            Phone.waitFor("the role " + role, () -> cover.entries[0] != null && cover.entries[0].endsWith(role));
            AppCanvas.postCommand("del 1");
            Phone.waitFor("the role deleted", () -> cover.entries[0] == null);
            // Back to the cover, so every mode logs in from the same state.
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the cover", () -> cover.state == 0);
        }

        // the map's push is cut by the server, and network B resumes it with ?pos=
        MapScene world = Phone.enterWorld(1);
        assertTrue(Phone.server.resumes > 0);
        assertEquals(14, world.mapHeightTiles);

        // a command sent while the HTTP host is away is sent again once it is back: refused on
        // network B, answered 502 by the gateway on network A
        for (int network = 1; network >= 0; network--) {
            AppCanvas.networkMode = network;
            httpHost(false);
            // Only commands sent after this mark are searched.
            int sent = Phone.server.received.size();
            Phone.press('5');
            Phone.waitFor("the command taken", () -> AppCanvas.statusLines.isEmpty());
            // Frames pass with the host down, so the first send fails before the host comes back.
            Phone.frames(3);
            httpHost(true);
            Phone.waitFor("the command sent again on network " + network,
                    () -> Arrays.asList(Phone.sent(sent).split("\n")).contains("5"));
        }

        // a gateway that takes the CONNECT and never answers it: the link counts as lost
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The listener above is never accepted from, but its backlog of 5 still completes the
        // connect, so the CONNECT waits forever for an answer.
        AppCanvas.putSetting("gateway", "127.0.0.1:" + silent.getLocalPort());
        AppCanvas.networkMode = 3;
        // A relogin makes the client open a new link in mode 3 through this gateway.
        AppCanvas.pendingMessages.addElement("<relogin town#1");
        Phone.waitTop("\u51c6\u5907\u542f\u52a8\u81ea\u52a8\u8fde\u63a5");
        // Closed only after the prompt shows, so the link is lost by waiting and not by a refusal.
        silent.close();
    }

    // the stand-in's HTTP host stops taking connections, or takes them again
    private static void httpHost(boolean up) throws Exception {
        if (up) {
            // listen is private and is reached by reflection; kind 1 serves HTTP.
            Method listen = GameServer.class.getDeclaredMethod("listen", int.class, int.class);
            listen.setAccessible(true);
            listen.invoke(Phone.server, GameServer.HTTP_PORT, 1);
            return;
        }
        Field listeners = GameServer.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        for (Object listener : (List<?>) listeners.get(Phone.server)) {
            // Only the HTTP port closes; the gateway stays up, so on network A it answers 502 for
            // the host it cannot reach.
            if (((ServerSocket) listener).getLocalPort() == GameServer.HTTP_PORT) {
                ((ServerSocket) listener).close();
            }
        }
    }
}
