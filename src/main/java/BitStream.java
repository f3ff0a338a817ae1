import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Resources, bit reading and writing, sprites and palettes, the record store, music and the sound
 * switch. Resource id N is the class-path resource /r/N; sprites are 16-colour PNG files under the
 * same scheme, and music is a MIDI file named by its key ("/m3").
 */
public class BitStream {
    public static GameCanvas canvas;
    public static Random random;
    // whether the next track loops
    public static boolean looping;

    private static MainApp app;
    private static Player player;
    // the sound switch: true while the sound is off
    private static boolean soundOff = true;

    // the bit cursor: bit k is byte k >> 3, mask 0x80 >> (k & 7)
    private static byte[] bitBuffer;
    private static int bitPosition;

    public static void init(MainApp midlet, int w, int h, int a, int b, int c) {
        app = midlet;
        random = new Random();
    }

    public static void release() {
        stopMusic();
        canvas = null;
        app = null;
        bitBuffer = null;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    // ------------------------------------------------------------
    // resources
    // ------------------------------------------------------------

    public static ByteStream openResource(int id) {
        ByteStream s = new ByteStream();
        s.data = readAll(app.getClass().getResourceAsStream("/r/" + id));
        return s;
    }

    private static byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            in.close();
        } catch (Exception e) {
            DebugLog.log("resource: " + e);
        }
        return out.toByteArray();
    }

    public static byte readByte(ByteStream s) {
        return s.data[s.position++];
    }

    public static byte[] readBytes(ByteStream s, int n) {
        byte[] b = new byte[n];
        System.arraycopy(s.data, s.position, b, 0, n);
        s.position += n;
        return b;
    }

    /**
     * The whole size of the resource, not what is left to read.
     */
    public static int getLength(ByteStream s) {
        return s.data.length;
    }

    /**
     * Skips the 4-byte little-endian length that starts a table or palette resource.
     */
    public static void skipHeader(ByteStream s) {
        s.position += 4;
    }

    public static void close(ByteStream s) {
        s.data = null;
    }

    // ------------------------------------------------------------
    // sprites and palettes
    // ------------------------------------------------------------

    public static Sprite loadSprite(int id, int variant) {
        ByteStream s = openResource(id);
        Sprite sprite = createSprite(s.data);
        close(s);
        return sprite;
    }

    private static Sprite createSprite(byte[] png) {
        Sprite sprite = new Sprite();
        sprite.source = png;
        sprite.images = new Image[] {Image.createImage(png, 0, png.length)};
        return sprite;
    }

    public static int getWidth(Sprite s) {
        return s.images[0].getWidth();
    }

    public static int getHeight(Sprite s) {
        return s.images[0].getHeight();
    }

    public static void releaseSprite(Sprite s) {
        if (s != null) {
            s.images[0] = null;
            s.source = null;
        }
    }

    public static void putColor(byte[] dst, int index, int rgb) {
        dst[index * 3] = (byte) (rgb >> 16);
        dst[index * 3 + 1] = (byte) (rgb >> 8);
        dst[index * 3 + 2] = (byte) rgb;
    }

    /**
     * Returns a copy of src whose PNG palette starts with the 16 colours of rgb48; src is left as
     * it is.
     */
    public static Sprite applyPalette(Sprite src, byte[] rgb48, int x) {
        byte[] png = new byte[src.source.length];
        System.arraycopy(src.source, 0, png, 0, png.length);
        // chunks follow the 8-byte signature: length, type, data, CRC of type and data
        for (int at = 8; at + 8 <= png.length; ) {
            int len = ((png[at] & 0xFF) << 24) | ((png[at + 1] & 0xFF) << 16) | ((png[at + 2] & 0xFF) << 8) | (png[at + 3] & 0xFF);
            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                System.arraycopy(rgb48, 0, png, at + 8, Math.min(48, len));
                int crc = crc(png, at + 4, len + 4);
                for (int i = 0; i < 4; i++) png[at + 8 + len + i] = (byte) (crc >> (24 - 8 * i));
                break;
            }
            at += len + 12;
        }
        return createSprite(png);
    }

    private static int crc(byte[] b, int off, int len) {
        int c = -1;
        for (int i = off; i < off + len; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
        }
        return ~c;
    }

    // ------------------------------------------------------------
    // bit reading and writing, most significant bit first
    // ------------------------------------------------------------

    public static void setBuffer(byte[] buf) {
        bitBuffer = buf;
        bitPosition = 0;
    }

    public static void seek(int bitOffset) {
        bitPosition = bitOffset;
    }

    public static int readBits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++, bitPosition++) {
            v = (v << 1) | ((bitBuffer[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1);
        }
        return v;
    }

    public static void writeBits(int value, int n) {
        for (int i = n - 1; i >= 0; i--, bitPosition++) {
            int mask = 0x80 >> (bitPosition & 7);
            if (((value >> i) & 1) != 0) bitBuffer[bitPosition >> 3] |= mask;
            else bitBuffer[bitPosition >> 3] &= ~mask;
        }
    }

    // ------------------------------------------------------------
    // record store: one record holds the saved page
    // ------------------------------------------------------------

    /**
     * Loads the saved record into buf; with no record buf stays as it is.
     */
    public static void loadRecord(byte[] buf) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                byte[] rec = rs.getRecord(1);
                System.arraycopy(rec, 0, buf, 0, Math.min(rec.length, buf.length));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            DebugLog.log("load: " + e);
        }
    }

    /**
     * Stores buf as the saved record.
     */
    public static void storeRecord(byte[] buf) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) rs.setRecord(1, buf, 0, buf.length);
            else rs.addRecord(buf, 0, buf.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            DebugLog.log("save: " + e);
        }
    }

    // ------------------------------------------------------------
    // music and the sound switch
    // ------------------------------------------------------------

    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    /**
     * Plays the MIDI resource at path, looping while looping is set; does nothing while the sound
     * is off.
     */
    public static void playMusic(MainApp midlet, String path) {
        if (soundOff) return;
        try {
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), "audio/midi");
            player.setLoopCount(looping ? -1 : 1);
            player.addPlayerListener(canvas);
            player.start();
        } catch (Exception e) {
            DebugLog.log("music: " + e);
        }
    }

    /**
     * The argument is true to turn the sound off.
     */
    public static void setSoundOff(boolean off) {
        soundOff = off;
        if (off) stopMusic();
    }

    /**
     * True while the sound is off.
     */
    public static boolean isSoundOff() {
        return soundOff;
    }

    /**
     * Switches the sound over and returns true when it is now off.
     */
    public static boolean toggleSound() {
        setSoundOff(!soundOff);
        return soundOff;
    }
}
