/*
 * Checks the client's byte formats against the test server's GameServer.Codec. Poll packets and
 * HTTP request bodies built by ServerPoller are decoded on the server side, and an answer the
 * server encodes is unmasked and parsed back into AppCanvas state. A last test drives the map
 * cache through flushMapCache and findMapCache; the setup before each test resets the shared
 * connection and message lists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The framings both ways, the binary records of an answer, and the map cache's order.
public class CodecTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtCover();
    }

    @Before
    public void quiet() {
        // no connection: what the tests post stays queued
        AppCanvas.connection = new ServerPoller();
        // Clearing both lists keeps lines left by an earlier test out of the packets built and the
        // messages checked here.
        AppCanvas.statusLines.removeAllElements();
        AppCanvas.pendingMessages.removeAllElements();
    }

    @Test
    public void pollPacketsRotateTheirLengthWithTheGenerator() throws Exception {
        AppCanvas.messageQueue.removeAllElements();
        AppCanvas.messageQueue.addElement(new byte[] {0, 0, 0, 0});
        // With no status lines queued the builder has nothing to send and returns null.
        assertNull("nothing to say under the placeholder key", ServerPoller.buildPollPacketFor(null));

        AppCanvas.messageQueue.addElement(new byte[] {90, 1, 0, 7});
        AppCanvas.idleTicks = 0;
        // One array serves both packets, so whatever pollLength keeps in it carries from the first
        // packet to the second, in step with the client's sequence started from idleTicks 0.
        int[] ticks = {0};
        String[] lines = {"#2", "chat 1 \u4f60\u597d"};
        for (int i = 0; i < lines.length; i++) {
            AppCanvas.statusLines.addElement(lines[i]);
            byte[] packet = ServerPoller.buildPollPacketFor(null);
            byte[] header = new byte[6];
            System.arraycopy(packet, 0, header, 0, 6);
            byte[] payload = new byte[packet.length - 6];
            System.arraycopy(packet, 6, payload, 0, payload.length);
            assertEquals(90, header[0]);
            assertEquals(payload.length, GameServer.Codec.pollLength(header, ticks));
            // Only this round's line comes back, so each build takes the line it sends out of
            // statusLines.
            assertEquals(lines[i] + "\n", GameServer.Codec.decodePoll(header, payload));
        }
        assertEquals(1, AppCanvas.messageQueue.size());
    }

    @Test
    public void httpRequestsCarryTheirKeyAndChain() throws Exception {
        AppCanvas.msgCount = 300;
        AppCanvas.tickSeed = 7;
        AppCanvas.statusLines.addElement("sel 1");
        AppCanvas.statusLines.addElement("#map 60 m1sj");
        Method build = ServerPoller.class.getDeclaredMethod("buildRequest");
        build.setAccessible(true);
        byte[] body = (byte[]) build.invoke(null);
        // The first two body bytes hold the key, low byte first; it must equal msgCount plus
        // tickSeed, here 307, XORed with the count of bytes after those two.
        int key = (body[0] & 0xFF) + ((body[1] & 0xFF) << 8);
        assertEquals((300 + 7) ^ (body.length - 2), key);
        assertEquals("sel 1\n#map 60 m1sj\n", GameServer.Codec.decodeRequest(body));
        assertTrue(AppCanvas.statusLines.isEmpty());
    }

    @Test
    public void answersSplitIntoLinesAndRecords() throws Exception {
        byte[] sprite = GameServer.World.sprite(java.awt.Color.RED);
        byte[] worldMap = GameServer.World.worldMap();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        write(answer, "<smg>\u4f60\u597d\n".getBytes("UTF-8"));
        write(answer, GameServer.Codec.record(127, GameServer.concat(GameServer.cstring("m9sj"), GameServer.le16(3), new byte[] {1, 2, 3})));
        // The image record carries the sprite from byte 24 on, after a length of that many bytes.
        write(answer, GameServer.Codec.record(126, GameServer.concat(GameServer.cstring("pic"), GameServer.le16(sprite.length - 24), copy(sprite, 24))));
        write(answer, GameServer.Codec.record(125, GameServer.concat(new byte[] {1}, GameServer.le16(sprite.length), GameServer.le16(88), sprite)));
        write(answer, GameServer.Codec.record(124, GameServer.concat(GameServer.cstring("w"), GameServer.le16(1), GameServer.le16(0xFFFF),
                new byte[2], GameServer.le16(worldMap.length), worldMap)));
        write(answer, GameServer.Codec.record(6, new byte[] {5}));
        write(answer, new byte[] {0, 40, 6, 1});   // a record cut short is left out

        long seed = AppCanvas.tickSeed;
        byte[] key = {1, 2, 3, 4};
        byte[] packet = GameServer.Codec.encodePacket(key, answer.toByteArray());
        byte[] payload = copy(packet, 6);
        // Bytes 4 and 5, read low byte first and XORed with 0xA5A5, give the payload length.
        assertEquals(payload.length, ((packet[4] & 0xFF) + ((packet[5] & 0xFF) << 8)) ^ 0xA5A5);
        AppCanvas.unxorBytes(payload, packet[4]);
        ServerPoller.parseMessagesFor(new ServerPoller(), payload);

        // Parsing this answer advances tickSeed by exactly one.
        assertEquals(seed + 1, AppCanvas.tickSeed);
        assertEquals("<smg>\u4f60\u597d", AppCanvas.pendingMessages.elementAt(0));
        // Record type 6 with data {5} is queued as {0, 2, 6, 5}, where the leading 0, 2 matches
        // the two bytes after it.
        assertArrayEquals(new byte[] {0, 2, 6, 5}, (byte[]) AppCanvas.pendingMessages.elementAt(1));
        // There are only two entries because the record {0, 40, 6, 1} claims more bytes than
        // remain and is not queued, and the map, image, sprite and layer records act directly.
        assertEquals(2, AppCanvas.pendingMessages.size());
        assertEquals("m9sj", AppCanvas.currentMapKey);
        assertArrayEquals(new byte[] {1, 2, 3}, AppCanvas.currentMapData);
        assertNotNull(AppCanvas.imageCache.get("pic"));
        assertEquals("88", NpcDialog.getSprite("88").name);
        assertEquals("w", AppCanvas.hud.activeLayer.mapName);
        assertEquals(3, AppCanvas.hud.activeLayer.tileCount);
        // The parse leaves menus open and a current map set in shared statics, so these are
        // cleared for later tests.
        AppCanvas.hud.openMenus.removeAllElements();
        AppCanvas.currentMapKey = null;
        AppCanvas.currentMapData = null;
    }

    @Test
    public void mapCacheDropsTheOldestPastEight() throws Exception {
        AppCanvas.mapCache.removeAllElements();
        for (int i = 0; i < 9; i++) {
            AppCanvas.currentMapKey = "k" + i;
            AppCanvas.currentMapData = new byte[] {(byte) i};
            AppCanvas.flushMapCache();
        }
        // a map found again moves to the newest end, the oldest leaves first
        assertNotNull(AppCanvas.findMapCache("k1"));
        AppCanvas.currentMapKey = "k9";
        AppCanvas.currentMapData = new byte[] {9};
        AppCanvas.flushMapCache();
        // The status line lists the cached keys oldest first: k0 was dropped when k9 came, and k1
        // sits just before k9 because the lookup moved it.
        assertEquals("#maps 60 k2,k3,k4,k5,k6,k7,k8,k1,k9", AppCanvas.statusLines.lastElement());
        assertNull(AppCanvas.findMapCache("k0"));
        assertNotNull(AppCanvas.findMapCache("k2"));
        assertEquals(18, AppCanvas.mapCache.size());
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Returns the bytes from index from to the end; from must not exceed the array's length.
     */
    private static byte[] copy(byte[] data, int from) {
        byte[] rest = new byte[data.length - from];
        System.arraycopy(data, from, rest, 0, rest.length);
        return rest;
    }
}
