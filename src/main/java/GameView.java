import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// The sole game canvas. Its statics also hold the sound player pool, the
// keyboard input state, the script event slots, record store access and the
// resource cache.
public final class GameView extends GameCanvas {
    public static GameView instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipWidth;
    public static int clipHeight;

    // Sound state: up to 8 loaded players, one of them current. Repeats are
    // re-driven from the game loop (restartIfLooping) rather than from the
    // end-of-media callback.
    private static boolean soundEnabled = true;
    private static Player[] players = new Player[8];
    private static String[] playerNames = new String[8];
    private static MediaEndListener playerListener = new MediaEndListener();

    private static Player currentPlayer;
    private static int loopCount;               // remaining plays (<0: forever)
    private static int currentSoundId;
    private static volatile boolean restartPending;

    // Script event slots: queueEvent stores event indices by their script
    // type, a soft key press latches one of them into queuedSlot and the
    // tick start promotes it to activeSlot.
    private static byte[] scriptData;
    private static int eventSlot0 = -1;
    private static int eventSlot1 = -1;
    public static int activeSlot = -1;
    private static int queuedSlot = -1;

    // Key bitmasks as seen by the current tick (copied in flushInput).
    public static int heldKeys;
    public static int releasedKeys;
    public static int pressedKeys;
    public static boolean anyKeyPrev;

    // Key bitmasks accumulated by the key callbacks between ticks.
    private static int heldBuffer;
    private static int releasedBuffer;
    private static int pressedBuffer;
    public static boolean anyKeyPressed;

    // Record-reader state over dataStream.
    private static int recordOffset;
    private static int recordLength;
    private static DataInputStream dataStream;

    // Shared cache of resource bytes and images, keyed by absolute path.
    private static Hashtable resourceCache = new Hashtable(256);

    public GameView() {
        super(false);
        setFullScreenMode(true);
        instance = this;
        graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        GameMidlet.setState(4);
    }

    public final void showNotify() {
        GameMidlet.setState(3);
    }

    public final void hideNotify() {
        GameMidlet.setState(1);
    }

    // Stops and forgets the current player; it stays current if stop fails.
    private static void stopCurrentPlayer() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    // True when the platform can play both MIDI and WAV content.
    public static boolean supportsMidiAndWav() {
        try {
            String[] formats = Manager.getSupportedContentTypes(null);
            boolean midi = false;
            boolean wav = false;
            for (int i = 0; i < formats.length; i++) {
                if (formats[i].equals("audio/midi")) midi = true;
                else if (formats[i].equals("audio/x-wav")) wav = true;
            }
            return midi && wav;
        } catch (Exception e) {
            return false;
        }
    }

    // Toggles audio. Turning it off stops the player currently playing.
    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) stopCurrentPlayer();
    }

    // Loads a sound resource (.wav or .mid) into a free slot, or finds the
    // slot it is already loaded in. Returns the slot id playSound uses, or -1
    // when no slot is free or no player could be created.
    public static int loadSound(String resourcePath, boolean predecodedWav) {
        int slot = -1;
        int freeSlot = -1;
        // Scans all 8 slots. A name match returns at once; freeSlot ends as the highest empty slot
        // seen before a match.
        for (int i = 0; i < 8; i++) {
            if (playerNames[i] == null) {
                freeSlot = i;
            } else if (playerNames[i].equals(resourcePath)) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            return slot;
        }
        if (freeSlot < 0) {
            return -1;
        }
        String ext;
        String mime;
        if (predecodedWav) {
            ext = ".wav";
            mime = "audio/x-wav";
        } else {
            ext = ".mid";
            mime = "audio/midi";
        }
        Player p = null;
        // Any failure here leaves p null or unprefetched. The steps below are each guarded, so a
        // null p only throws inside their own try blocks.
        try {
            InputStream stream = instance.getClass().getResourceAsStream(
                resourcePath + ext);
            p = Manager.createPlayer(stream, mime);
            p.prefetch();
        } catch (Exception e) {
        }
        try {
            // Volume is set to the maximum level of 100.
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            vc.setLevel(100);
        } catch (Exception e) {
        }
        try {
            p.addPlayerListener(playerListener);
        } catch (Exception e) {
        }
        // The slot is only taken when a player was created, so a failed load can be retried later
        // with the same path.
        if (p != null) {
            players[freeSlot] = p;
            playerNames[freeSlot] = resourcePath;
            return freeSlot;
        }
        return -1;
    }

    // Starts a loaded player from time 0. {@code loops} greater than 1 plays
    // it that many times, a negative value repeats it forever.
    public static void playSound(int soundId, int loops) {
        if (soundId < 0 || soundId >= 8) {
            return;
        }
        if (!soundEnabled) {
            return;
        }
        Player player = players[soundId];
        if (player == null) {
            return;
        }
        // Only one sound plays at a time; starting any sound stops the current one first.
        stopCurrentPlayer();

        try {
            player.setMediaTime(0);
        } catch (Exception e) {
        }
        try {
            player.start();
        } catch (Exception e) {
        }
        currentPlayer = player;
        // Loops 0 and 1 both play once: onPlayerEndOfMedia repeats only when loopCount > 1 or < 0.
        loopCount = loops;
        currentSoundId = soundId;
        // Clears any restart left over from the previous sound.
        restartPending = false;
    }

    // Called when a player reaches end-of-media. A repeating current player
    // is marked for a restart on the next tick, otherwise it is stopped.
    public static void onPlayerEndOfMedia(Player player) {
        if (player == currentPlayer) {
            if (loopCount > 1) {
                // With loops = 3 there are two repeats: loopCount counts 3, then 2, then 1, and
                // the third end of media stops the player. The count drops before the flag is
                // set, so the game thread's restart reads the new count.
                loopCount--;
                restartPending = true;
            } else if (loopCount < 0) {
                restartPending = true;
            } else {
                // Stopping clears currentPlayer, so a later PREFETCHED check in restartIfLooping
                // will not restart it.
                stopCurrentPlayer();
            }
        }
    }

    // deviceAvailable recovery: restarts the player if it is the current one.
    public static void restartPlayer(Player player) {
        if (player == currentPlayer) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public static void stopSound(int soundId) {
        if (soundId >= 0 && soundId < 8) {
            if (players[soundId] == currentPlayer) {
                stopCurrentPlayer();
            }
        }
    }

    // Per-tick re-drive: replays the current sound after an end-of-media that
    // asked for a repeat, or when the current player sits in PREFETCHED.
    public static void restartIfLooping() {
        // A pending restart replays the sound even if the player is no longer PREFETCHED.
        if (restartPending) {
            restartPending = false;
        } else if (currentPlayer == null || currentPlayer.getState() != Player.PREFETCHED) {
            return;
        }
        // playSound puts loopCount back unchanged, so the number of repeats left is kept.
        playSound(currentSoundId, loopCount);
    }

    public static void setScript(byte[] script) {
        resetEvents();
        scriptData = script;
    }

    // Stores an event index into slot 0 (script types 0 and 2) or slot 1
    // (type 1); other types are ignored.
    public static void queueEvent(int code) {
        // code must be a valid index into scriptData, and setScript must have been called first,
        // or this throws.
        switch (scriptData[code]) {
            case 0:
            case 2:
                eventSlot0 = code;
                break;
            case 1:
                eventSlot1 = code;
                break;
            default:
                break;
        }
    }

    public static void resetEvents() {
        eventSlot0 = -1;
        eventSlot1 = -1;
        activeSlot = -1;
        queuedSlot = -1;
    }

    // Tick start: promote the queued event to the active slot.
    public static void commitEvents() {
        // An event latched during the tick waits until the next commit, so updateGame sees it for
        // exactly one tick.
        activeSlot = queuedSlot;
        queuedSlot = -1;
    }

    public static int getEvent(int slot) {
        return slot == 0 ? eventSlot0 : eventSlot1;
    }

    // Queues the event held in the given slot, if any.
    private static void latchEvent(int slot) {
        int code;
        // A soft key press only queues an event when the matching slot holds one, so earlier
        // queued events are not overwritten by an empty slot.
        if (slot == 0 && eventSlot0 >= 0) {
            code = eventSlot0;
        } else if (slot == 1 && eventSlot1 >= 0) {
            code = eventSlot1;
        } else {
            return;
        }
        // Only the latest soft key press before the commit counts.
        queuedSlot = code;
    }

    public static void resetInput() {
        heldKeys = 0;
        releasedKeys = 0;
        pressedKeys = 0;
        anyKeyPrev = false;
        heldBuffer = 0;
        releasedBuffer = 0;
        pressedBuffer = 0;
        anyKeyPressed = false;
    }

    public final void keyPressed(int code) {
        if (code != -11) {
            anyKeyPressed = true;
        }
        int mask = keyToMask(code);
        // Soft keys are also added to the held and pressed masks below, like any other key.
        if ((mask & 0x40000) != 0) {
            latchEvent(0);
        } else if ((mask & 0x80000) != 0) {
            latchEvent(1);
        }
        heldBuffer |= mask;
        pressedBuffer |= mask;
    }

    public final void keyReleased(int code) {
        releasedBuffer |= keyToMask(code);
    }

    public final void keyRepeated(int code) {
        if (code != -11) {
            anyKeyPressed = true;
        }
        int mask = keyToMask(code);
        pressedBuffer |= mask;
        // A repeat counts as a new press but clears the held bit until the next keyPressed.
        heldBuffer &= ~mask;
    }

    // Run once per tick: copy the accumulated masks into the public statics,
    // reset the per-tick masks and drop released keys from pressedBuffer.
    public static void flushInput() {
        heldKeys = heldBuffer;
        releasedKeys = releasedBuffer;
        pressedKeys = pressedBuffer;
        anyKeyPrev = anyKeyPressed;
        heldBuffer = 0;
        releasedBuffer = 0;
        // pressedBuffer is not cleared each tick: a pressed bit stays until the key's release is
        // flushed, so it acts as "currently down".
        pressedBuffer &= ~releasedKeys;
        anyKeyPressed = false;
    }

    // Maps a key code to its input bit: soft keys, digit/star/pound keys, and
    // otherwise the game action of the key.
    private static int keyToMask(int code) {
        if (code == 0) return 0;
        // Codes -10 and -11 map to no bit.
        if (code == -11 || code == -10) return 0;
        // Left soft key, under the codes -6 and 6.
        if (code == -6 || code == 6) return 0x40000;
        // Right soft key, under the codes -7 and 7.
        if (code == -7 || code == 7) return 0x80000;
        int digit = 0;
        switch (code) {
            case Canvas.KEY_POUND: digit = 1 << 11; break;
            case Canvas.KEY_STAR:  digit = 1 << 12; break;
            case Canvas.KEY_NUM0:  digit = 1 << 1; break;
            case Canvas.KEY_NUM1:  digit = 1 << 2; break;
            case Canvas.KEY_NUM2:  digit = 1 << 3; break;
            case Canvas.KEY_NUM3:  digit = 1 << 4; break;
            case Canvas.KEY_NUM4:  digit = 1 << 5; break;
            case Canvas.KEY_NUM5:  digit = 1 << 6; break;
            case Canvas.KEY_NUM6:  digit = 1 << 7; break;
            case Canvas.KEY_NUM7:  digit = 1 << 8; break;
            case Canvas.KEY_NUM8:  digit = 1 << 9; break;
            case Canvas.KEY_NUM9:  digit = 1 << 10; break;
            default: break;
        }
        // Keypad codes win over game actions, so digit keys never also act as directions.
        if (digit == 0) {
            try {
                switch (instance.getGameAction(code)) {
                    case Canvas.UP:    digit = 1 << 15; break;
                    case Canvas.LEFT:  digit = 1 << 13; break;
                    case Canvas.RIGHT: digit = 1 << 14; break;
                    case Canvas.DOWN:  digit = 1 << 16; break;
                    case Canvas.FIRE:  digit = 1 << 17; break;
                    default:                            break;
                }
            } catch (IllegalArgumentException e) {
                digit = 0;
            }
        }
        return digit;
    }

    public static void setClip(int x, int y, int width, int height) {
        clipWidth = width;
        clipHeight = height;
        if (graphics != null) {
            // Sets the translation to an absolute (x, y) by undoing the current one, so repeated
            // calls do not add up.
            graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
            // clipWidth and clipHeight are used by SpriteSheet.drawFrame to restore the clip.
            graphics.setClip(0, 0, width, height);
        }
    }

    // Replaces a record store with one holding the given data as its only
    // record; null data just deletes the store.
    public static void saveRecord(String storeName, byte[] data) {
        try {
            // A store that is missing is fine. Any other failure gives up without writing, so the
            // old data is not mixed with the new.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException expected) {
        } catch (Exception e) {
            return;
        }
        if (data == null) return;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                // Closed even when adding fails: an open store can't be deleted by the next save.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Reads the first record of a store, or null on any failure.
    public static byte[] loadRecord(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            // Record ID 1 is the first record added to a new store, which saveRecord always
            // creates fresh.
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Opens a packed resource (an int length followed by that many bytes) as
    // the record stream used by seekRecord/readRecordBytes.
    public static void openResourceStream(String name) throws IOException {
        // Keys are absolute paths, matching readResource and loadImage. The same name can hold
        // packed bytes here and raw bytes in readResource, whichever loads first.
        if (name.indexOf('/') != 0) name = "/" + name;
        byte[] data = (byte[]) resourceCache.get(name);
        if (data != null) {
            // ByteArrayInputStream supports reset to the start, which findEntry and seekRecord
            // rely on.
            dataStream = new DataInputStream(new ByteArrayInputStream(data));
            return;
        }
        DataInputStream src = new DataInputStream(instance.getClass().getResourceAsStream(name));
        // The leading length int is not kept, so offsets in the cached bytes count from the index
        // header.
        data = new byte[src.readInt()];
        src.readFully(data);
        src.close();
        resourceCache.put(name, data);
        dataStream = new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
            } catch (Exception e) {
            }
        }
    }

    // Returns a fresh DataInputStream over the named resource's bytes, or
    // null if it doesn't exist.
    public static DataInputStream getResourceStream(String path) throws IOException {
        if (path.indexOf('/') != 0) {
            path = "/" + path;
        }
        byte[] bytes = readResource(path);
        return bytes != null ? new DataInputStream(new ByteArrayInputStream(bytes)) : null;
    }

    // Returns the record stream positioned at the start of the given record,
    // or null when the index is out of range.
    public static DataInputStream seekRecord(int resId) throws IOException {
        DataInputStream stream = null;
        findEntry(resId);
        if (recordOffset >= 0) {
            // seekRecord and readRecordBytes share one stream, so a stream returned here moves
            // when either is called again.
            dataStream.reset();
            dataStream.skipBytes(recordOffset);
            stream = dataStream;
        }
        return stream;
    }

    // Returns the whole resource's bytes, cached so each is read once.
    private static byte[] readResource(String name) throws IOException {
        if (name.indexOf('/') != 0) {
            name = "/" + name;
        }
        byte[] data = (byte[]) resourceCache.get(name);
        if (data != null) return data;
        InputStream in = instance.getClass().getResourceAsStream(name);
        if (in != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            int abyte;
            // Reads one byte at a time until end of stream; the whole resource ends up in the
            // cache.
            while ((abyte = in.read()) >= 0) {
                out.write(abyte);
            }
            in.close();
            data = out.toByteArray();
            out.close();
            resourceCache.put(name, data);
        }
        return data;
    }

    // Reads the bytes of one record of the open record stream, or null when
    // the index is out of range.
    public static byte[] readRecordBytes(int resId) throws IOException {
        byte[] bytes = null;
        findEntry(resId);
        if (recordOffset >= 0) {
            bytes = new byte[recordLength];
            dataStream.reset();
            dataStream.skipBytes(recordOffset);
            dataStream.readFully(bytes);
        }
        return bytes;
    }

    // Index lookup: the stream starts with an int base offset and an int
    // record count, followed by (length, offset) int pairs. Sets
    // recordOffset/recordLength (-1/0 when the index is out of range).
    private static void findEntry(int resId) throws IOException {
        recordOffset = -1;
        recordLength = 0;
        // Only the low 12 bits choose the record, so ids 4096 and 0 are the same record.
        resId &= 0xFFF;
        dataStream.reset();
        int baseOffset = dataStream.readInt();
        int recordCount = dataStream.readInt();
        // A negative count or an id at or past the count leaves recordOffset at -1.
        if (resId < recordCount) {
            // Each index entry is 8 bytes, so entry 3 starts 24 bytes after the two header ints.
            dataStream.skipBytes(resId * 8);
            recordLength = dataStream.readInt();
            // Adds 8 to skip the two header ints. With a base of 100 and an entry offset of 40 the
            // record starts at byte 148.
            recordOffset = baseOffset + 8 + dataStream.readInt();
        }
    }

    // Loads an image resource, cached by its absolute path.
    public static Image loadImage(String name) throws IOException {
        String key = toAbsolutePath(name);
        Image img = (Image) resourceCache.get(key);
        if (img == null) {
            // Image.createImage(String) loads a resource by name and throws IOException if it
            // cannot be read.
            img = Image.createImage(key);
            resourceCache.put(key, img);
        }
        return img;
    }

    private static String toAbsolutePath(String name) {
        String abspath = name;
        if (name.indexOf('/') != 0) {
            abspath = "/" + name;
        }
        return abspath;
    }

}
