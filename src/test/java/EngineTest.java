/*
 * Checks GameView's key map, input flushing, event slots, sounds, record stores and packed
 * resources, and SpriteSheet and TileLayer drawing. Each test calls these directly from the test
 * thread. Key tests call flushInput or commitEvents themselves. Sound tests feed player events
 * through a MediaEndListener and call restartIfLooping as a tick would. Drawing tests aim
 * GameView.graphics at an image of their own and read pixels back; the helpers pack frame rects
 * and layer state words the way the engine reads them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on. Game is started and then paused, so no tick runs between the
// test's own calls.
public class EngineTest {
    static Game game;
    /**
     * Fed events by hand, so a test chooses when a clip ends or the audio device comes and goes.
     */
    static MediaEndListener listener = new MediaEndListener();

    @BeforeClass
    public static void startAndPause() throws Exception {
        Phone.start("Game");
        game = (Game) GameMidlet.instance;
        game.pauseApp();
        Thread.sleep(200);
    }

    /**
     * One press and one flush make a key both new and down, so the two sets must match; resetting
     * first keeps earlier keys out.
     */
    static int keyBits(int code) {
        GameView.resetInput();
        GameView.instance.keyPressed(code);
        GameView.flushInput();
        assertEquals(GameView.heldKeys, GameView.pressedKeys);
        return GameView.heldKeys;
    }

    @Test
    public void keysMapToTheirBits() {
        // For example, '3' gives 1 << 4.
        for (int digit = 0; digit <= 9; digit++) {
            assertEquals(1 << (digit + 1), keyBits('0' + digit));
        }
        assertEquals(1 << 11, keyBits('#'));
        assertEquals(1 << 12, keyBits('*'));
        int[] actions = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE};
        for (int i = 0; i < actions.length; i++) {
            assertEquals(1 << (13 + i), keyBits(GameView.instance.getKeyCode(actions[i])));
        }
        // The & checks that both codes of a pair give one bit.
        assertEquals(1 << 18, keyBits(-6) & keyBits(6));
        assertEquals(1 << 19, keyBits(-7) & keyBits(7));
        // After keys that map to no bit, anyKeyPrev ends false.
        assertTrue(GameView.anyKeyPrev);
        assertEquals(0, keyBits(-10) | keyBits(-11));
        assertFalse(GameView.anyKeyPrev);
    }

    @Test
    public void repeatClearsHeldAndReleaseClearsPressedAtTheNextFlush() {
        int right = GameView.instance.getKeyCode(Canvas.RIGHT);
        int bit = keyBits(right);
        // A second press of a key already down, plus a repeat, is not new: heldKeys clears while
        // pressedKeys keeps the bit.
        GameView.instance.keyPressed(right);
        GameView.instance.keyRepeated(right);
        GameView.flushInput();
        assertEquals(0, GameView.heldKeys);
        assertEquals(bit, GameView.pressedKeys);
        // The release shows at the next flush while pressedKeys still keeps the bit; the flush
        // after that clears both.
        GameView.instance.keyReleased(right);
        GameView.flushInput();
        assertEquals(bit, GameView.releasedKeys);
        assertEquals(bit, GameView.pressedKeys);
        GameView.flushInput();
        assertEquals(0, GameView.pressedKeys | GameView.releasedKeys);
        keyBits(right);
        // Keys still down are dropped, so the next flush reports none.
        GameView.resetInput();
        GameView.flushInput();
        assertEquals(0, GameView.pressedKeys);
    }

    @Test
    public void eventsGoToSlotsByTypeAndLastOneTick() {
        // Queuing events 0 to 3 of the script {0, 1, 2, 5} leaves event 2 in slot 0 and event 1 in
        // slot 1.
        GameView.setScript(new byte[] {0, 1, 2, 5});
        for (int i = 0; i < 4; i++) {
            GameView.queueEvent(i);
        }
        assertEquals(2, GameView.getEvent(0));
        assertEquals(1, GameView.getEvent(1));
        // The press waits for commitEvents; the latch then lasts one commit.
        GameView.instance.keyPressed(-7);
        assertEquals(-1, GameView.activeSlot);
        GameView.commitEvents();
        assertEquals(1, GameView.activeSlot);
        GameView.commitEvents();
        assertEquals(-1, GameView.activeSlot);

        // An empty slot latches nothing and leaves an earlier press queued.
        GameView.setScript(new byte[] {1});
        assertEquals(-1, GameView.getEvent(0));
        // Event 0 sits in slot 1, so the -7 press latches it while -6, for empty slot 0, is passed
        // over.
        GameView.queueEvent(0);
        GameView.instance.keyPressed(-7);
        GameView.instance.keyPressed(-6);
        GameView.commitEvents();
        assertEquals(0, GameView.activeSlot);
        // Setting the script again empties slot 1 as well.
        GameView.setScript(new byte[] {1});
        assertEquals(-1, GameView.getEvent(1));
    }

    @Test
    public void soundSlotsAreSharedAndEightAtMost() throws Exception {
        // A name already loaded returns its slot, and a missing resource returns -1 without taking
        // a slot.
        assertEquals(game.fire, GameView.loadSound("/fire", true));
        assertEquals(-1, GameView.loadSound("/missing", false));
        int loaded = 0;
        for (int i = 0; i < 7; i++) {
            // Copies in the test classes folder become classpath resources loadable by name.
            Files.copy(Paths.get("src/main/resources/fire.wav"), Paths.get("target/test-classes/copy" + i + ".wav"), StandardCopyOption.REPLACE_EXISTING);
            if (GameView.loadSound("/copy" + i, true) >= 0) {
                loaded++;
            }
        }
        // Game holds two of the eight slots; the failed load took none.
        assertEquals(6, loaded);
    }

    @Test
    public void loopsRepeatThatManyTimesOrForever() throws Exception {
        GameView.setSoundEnabled(true);
        // Each end followed by restartIfLooping restarts the same player until the third end,
        // after which nothing is current.
        GameView.playSound(game.music, 3);
        Player music = Phone.currentPlayer();
        for (int play = 1; play <= 3; play++) {
            assertSame(music, Phone.currentPlayer());
            listener.playerUpdate(music, PlayerListener.END_OF_MEDIA, null);
            GameView.restartIfLooping();
        }
        assertNull(Phone.currentPlayer());

        // getMediaTime counts microseconds, so under 100000 after 200 ms of play means the loop
        // began again.
        GameView.playSound(game.music, -1);
        for (int play = 1; play <= 3; play++) {
            Thread.sleep(200);
            listener.playerUpdate(music, PlayerListener.END_OF_MEDIA, null);
            GameView.restartIfLooping();
            // Started again from the beginning.
            assertTrue(music.getMediaTime() < 100000);
        }
        assertSame(music, Phone.currentPlayer());
        assertEquals(Player.STARTED, music.getState());
        // A player that sits stopped is started again by the tick.
        music.stop();
        GameView.restartIfLooping();
        assertEquals(Player.STARTED, music.getState());

        // Stopping a sound that is not current leaves the current player alone.
        GameView.stopSound(game.fire);
        assertSame(music, Phone.currentPlayer());
        GameView.stopSound(game.music);
        assertNull(Phone.currentPlayer());
    }

    static Player playMusicForever() throws Exception {
        GameView.setSoundEnabled(true);
        GameView.playSound(game.music, -1);
        return Phone.currentPlayer();
    }

    @Test
    public void soundOffStopsTheCurrentAndPlaysNothing() throws Exception {
        Player music = playMusicForever();
        // The stopped player falls back to PREFETCHED, and later play calls start nothing.
        GameView.setSoundEnabled(false);
        assertNull(Phone.currentPlayer());
        assertEquals(Player.PREFETCHED, music.getState());
        GameView.playSound(game.music, -1);
        assertNull(Phone.currentPlayer());
    }

    @Test
    public void deviceAvailableRestartsOnlyTheCurrentPlayer() throws Exception {
        Player music = playMusicForever();
        GameView.playSound(game.fire, 1);
        // The fire clip has become current, so DEVICE_AVAILABLE does not restart the music.
        listener.playerUpdate(music, PlayerListener.DEVICE_AVAILABLE, null);
        assertEquals(Player.PREFETCHED, music.getState());
        GameView.playSound(game.music, -1);
        music.stop();
        // While the device is away the player waits for it to come back.
        listener.playerUpdate(music, PlayerListener.DEVICE_UNAVAILABLE, null);
        assertEquals(Player.PREFETCHED, music.getState());
        listener.playerUpdate(music, PlayerListener.DEVICE_AVAILABLE, null);
        assertEquals(Player.STARTED, music.getState());
        // Sound is left off for later tests.
        GameView.setSoundEnabled(false);
    }

    @Test
    public void aSaveReplacesTheStoreAndNullDeletesIt() throws Exception {
        GameView.saveRecord("test", new byte[] {1});
        // The second save replaces the first, leaving one record.
        GameView.saveRecord("test", new byte[] {2, 3});
        assertArrayEquals(new byte[] {2, 3}, GameView.loadRecord("test"));
        RecordStore store = RecordStore.openRecordStore("test", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // listRecordStores returns null once no store is left.
        GameView.saveRecord("test", null);
        assertNull(RecordStore.listRecordStores());
        assertNull(GameView.loadRecord("none"));
    }

    @Test
    public void packedRecordsAreFoundThroughTheIndex() throws Exception {
        GameView.openResourceStream("anim.bin");
        // anim.bin: base 16, two records; record 1 is the script {0, 1}.
        assertArrayEquals(new byte[] {0, 1}, GameView.readRecordBytes(1));
        // Ids with 4096 added read the same record.
        assertArrayEquals(new byte[] {0, 1}, GameView.readRecordBytes(4096 + 1));
        DataInputStream layer = GameView.seekRecord(0);
        assertEquals(0, layer.readUnsignedByte());
        assertEquals(3, layer.readUnsignedByte());
        // Ids past the two records give null from both calls.
        assertNull(GameView.readRecordBytes(2));
        assertNull(GameView.seekRecord(2));
        GameView.closeStream();
        assertNull(GameView.getResourceStream("/missing.bin"));
    }

    static Image canvas;

    // Points the engine's drawing at a fresh white image of the test's own.
    static Graphics drawOnCanvas() {
        canvas = Image.createImage(60, 40);
        GameView.graphics = canvas.getGraphics();
        GameView.setClip(0, 0, 60, 40);
        return GameView.graphics;
    }

    static int colour(int x, int y) {
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha so pixels compare with plain RGB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * x sits in the top 16 bits, width and height in the two lowest 16-bit fields; ITEM's 16 << 48
     * gives x 16.
     */
    static final long BODY = 16L << 16 | 24;                // x 0, y 0, 16 x 24
    static final long ITEM = 16L << 48 | 8L << 16 | 8;      // x 16, y 0, 8 x 8
    static final int BLUE = 0x3060C0, DARK_BLUE = 0x183078, RED = 0xC03030, DARK_RED = 0x781818;

    @Test
    public void mirrorFlagReadsTheFrameFromTheMirroredPlace() throws Exception {
        for (boolean opaque : new boolean[] {true, false}) {
            Graphics g = drawOnCanvas();
            // Order {0, 0} with flags {0, 4} makes two frames from one rect, the second mirrored;
            // both report 16 by 24.
            SpriteSheet sheet = SpriteSheet.load("/sprites.png", new long[] {BODY}, new byte[] {0, 0}, new byte[] {0, 4}, opaque);
            assertEquals(16, sheet.getFrameWidth(1));
            assertEquals(24, sheet.getFrameHeight(1));
            sheet.drawFrame(0, 0, 0);
            sheet.drawFrame(1, 20, 0);
            // Frame centres at 8 and 28 read the plain and mirrored colours, 40 lies past both,
            // and the clip is 60 wide again afterwards.
            assertEquals(BLUE, colour(8, 12));
            assertEquals(DARK_BLUE, colour(28, 12));
            assertEquals(0xFFFFFF, colour(40, 12));
            assertEquals(60, g.getClipWidth());
        }
    }

    static TileLayer layer(int rows, int mode, int[][] entries) {
        // Passes i as the entry index and moves span after frame in the call.
        TileLayer layer = new TileLayer(rows, entries.length, mode);
        for (int i = 0; i < entries.length; i++) {
            // row, span, frame, x and y offsets
            layer.addEntry(entries[i][0], i, entries[i][2], entries[i][1], entries[i][3], entries[i][4]);
        }
        return layer;
    }

    static int state(int position, int row, int direction) {
        // For example, state(35, 2, 2) is 35 << 16 | 8 | 2; direction 1 moves forward, 2 back, and
        // 0 marks a stop.
        return position << 16 | row << 2 | direction;
    }

    @Test
    public void modesStopWrapOrTurnAtTheEnds() {
        int[][] spans = {{0, 10, 0, 0, 0}, {1, 20, 0, 0, 0}, {1, 20, 0, 0, 0}, {2, 5, 0, 0, 0}};
        TileLayer stop = layer(3, 0, spans), wrap = layer(3, 1, spans), turn = layer(3, 2, spans);
        // Row 1's two entries play side by side, so its 20 counts once: 10, 30, 35, and the extent
        // is row 2's end moving back.
        assertArrayEquals(new short[] {10, 30, 35}, wrap.rowEnds);
        assertEquals(state(35, 2, 2), wrap.getExtent());

        // Stop mode: 30 + 10 passes 35 and stops with direction 0; 5 - 5 reaches 0 and stops; 5 +
        // 20 gives 25, inside row 1.
        assertEquals(state(40, 1, 0), stop.resolvePosition(state(30, 1, 1), 10));
        assertEquals(state(0, 1, 0), stop.resolvePosition(state(5, 1, 2), 5));
        assertEquals(state(25, 1, 1), stop.resolvePosition(state(5, 0, 1), 20));

        // Wrap mode: 40 wraps to 5 in row 0; 3 - 5 gives 33 in row 2; 33 - 10 gives 23 in row 1.
        assertEquals(state(5, 0, 1), wrap.resolvePosition(state(30, 1, 1), 10));
        assertEquals(state(33, 2, 2), wrap.resolvePosition(state(3, 0, 2), 5));
        assertEquals(state(23, 1, 2), wrap.resolvePosition(state(33, 2, 2), 10));

        // Turn mode flips direction at an end and keeps the overshoot: 40 turns back, -2 turns
        // forward, and the next 5 gives 3.
        assertEquals(state(40, 2, 2), turn.resolvePosition(state(30, 2, 1), 10));
        assertEquals(state(-2, 0, 1), turn.resolvePosition(state(3, 0, 2), 5));
        assertEquals(state(3, 0, 1), turn.resolvePosition(state(-2, 0, 1), 5));
    }

    @Test
    public void cellsDrawTheStateRowPlainOrMirrored() throws Exception {
        drawOnCanvas();
        SpriteSheet items = SpriteSheet.load("/sprites.png", new long[] {ITEM}, new byte[] {0, 0}, new byte[] {0, 4}, true);
        // Row 1 holds entries 1 and 2, 10 pixels behind and ahead of x.
        TileLayer table = layer(2, 1, new int[][] {{0, 10, 0, 0, 8}, {1, 10, 0, 10, 8}, {1, 10, 0, -10, 8}});
        // Both row-1 entries draw around x 30: red at 24 and 44, with a white gap at 34.
        table.drawCells(state(15, 1, 1), items, 30, 30, 0);
        assertEquals(RED, colour(24, 25));
        assertEquals(0xFFFFFF, colour(34, 25));
        assertEquals(RED, colour(44, 25));

        drawOnCanvas();
        // Mirror 4 moves the cells to the other side and uses the mirrored frame: dark red at 16
        // and 36, white at 24.
        table.drawCells(state(15, 1, 1), items, 30, 30, 4);
        assertEquals(DARK_RED, colour(16, 25));
        assertEquals(0xFFFFFF, colour(24, 25));
        assertEquals(DARK_RED, colour(36, 25));

        // One entry a row: the row is the entry.
        drawOnCanvas();
        // With only the +10 entry in row 1, red shows at 24 alone.
        layer(2, 1, new int[][] {{0, 10, 0, 0, 8}, {1, 10, 0, 10, 8}}).drawCells(state(15, 1, 1), items, 30, 30, 0);
        assertEquals(RED, colour(24, 25));
        assertEquals(0xFFFFFF, colour(34, 25));
    }

    @Test
    public void setClipTranslatesToTheAbsoluteOrigin() {
        Graphics g = drawOnCanvas();
        // The second call replaces the first rather than adding to it.
        GameView.setClip(5, 5, 10, 10);
        GameView.setClip(10, 20, 30, 40);
        assertEquals(10, g.getTranslateX());
        assertEquals(20, g.getTranslateY());
        assertEquals(30, g.getClipWidth());
    }
}
