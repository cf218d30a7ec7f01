/*
 * Checks the startup data the client rests on: the XOR masking of stored .dat files, the four
 * sections read from list.dat, and the settings kept in one RMS record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the start rests on: the stored .dat files, list.dat's sections, the settings record.
public class ConfigTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void storedFilesDecodeWithTheirLengthAsKey() throws Exception {
        byte[] plain = "2.1.0".getBytes("UTF-8");
        byte[] stored = AppCanvas.xorBytes(plain.clone());
        // Stored files are unmasked with the low byte of their own length as the key.
        AppCanvas.unxorBytes(stored, (byte) (stored.length & 0xFF));
        assertArrayEquals(plain, stored);
        assertEquals("2.1.0", AppCanvas.getVersion(null).substring(0, 5));
    }

    @Test
    public void listFileFillsItsFourSections() {
        assertEquals(18, AppCanvas.itemNames.length);
        assertEquals("warn", AppCanvas.itemTexts[0]);
        assertEquals(18, AppCanvas.itemHints.length);
        assertEquals("127.0.0.1:18000", AppCanvas.gatewayHost());
        assertTrue(AppCanvas.getSetting("newproxy").startsWith("#1_h127.0.0.1:18001|s127.0.0.1:18002"));
        assertTrue(AppCanvas.getSetting("borough").startsWith("<menu"));
    }

    @Test
    public void settingsRecordKeepsValuesAcrossLoads() throws Exception {
        AppCanvas.putSetting("pwd", "old");
        // Putting the same key twice keeps one entry with the later value, so the count is
        // unchanged after the reload.
        AppCanvas.putSetting("pwd", "a:b");
        assertTrue(AppCanvas.saveSettings());
        Vector kept = AppCanvas.settings;
        AppCanvas.settings = new Vector();
        // Loading into an empty vector shows the values come back from the record store, not from
        // memory.
        AppCanvas.loadSettings();
        assertEquals("a:b", AppCanvas.getSetting("pwd"));
        assertEquals(kept.size(), AppCanvas.settings.size());
        RecordStore store = RecordStore.openRecordStore("kop", false);
        // All settings are saved as a single record in the store kop.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertNull(AppCanvas.getSetting("no such key"));
    }
}
