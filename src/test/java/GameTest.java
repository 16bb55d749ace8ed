/*
 * Starts Game in the headless phone and exercises each behaviour through real key presses and
 * timed waits. Each test reads the game's public fields, GameView state or the sound players
 * reached by reflection through Phone. Tests share the one running game, so later tests see
 * earlier changes to x, sound and the save store. Tests run in name order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One test a job, through Game as the phone starts it. The game ends in the last test by name.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("Game");
        game = (Game) GameMidlet.instance;
    }

    @Test
    public void canvasIsCurrentAndTicks() throws Exception {
        assertSame(GameView.instance, GameMidlet.display.getCurrent());
        // The range is the engine's clamp on the tick delta.
        assertTrue(GameMidlet.clampedDeltaMs >= 75 && GameMidlet.clampedDeltaMs <= 125);
    }

    @Test
    public void rightWalksEachTickWhileDown() throws Exception {
        int right = GameView.instance.getKeyCode(Canvas.RIGHT);
        int x = game.x;
        // About five ticks of 3 to 5 pixels each.
        GameView.instance.keyPressed(right);
        Thread.sleep(400);
        // 9 leaves room for as few as three ticks in 400 ms.
        assertTrue(game.x >= x + 9);
        assertFalse(game.facingLeft);
        GameView.instance.keyReleased(right);
        Thread.sleep(200);
        // After the release has settled, x must stay put.
        x = game.x;
        Thread.sleep(300);
        assertEquals(x, game.x);
    }

    @Test
    public void leftWalksMirroredAlongTheAnimation() throws Exception {
        int left = GameView.instance.getKeyCode(Canvas.LEFT);
        // Restarts at position 0, row 0, forward.
        game.walkState = 1;
        GameView.instance.keyPressed(left);
        Thread.sleep(600);
        GameView.instance.keyReleased(left);
        Thread.sleep(200);
        assertTrue(game.facingLeft);
        int position = game.walkState >>> 16;
        // Each row is 300 long, so the row is position / 300 and direction stays 1; 610 gives low
        // bits 2 << 2 | 1, which is 9.
        assertTrue(position >= 300 && position < 900);
        assertEquals(position / 300 << 2 | 1, game.walkState & 0xFFFF);
    }

    @Test
    public void leftSoftKeyEventRunsTheWalkBackFromItsEnd() throws Exception {
        assertEquals(0, GameView.getEvent(0));
        assertEquals(1, GameView.getEvent(1));
        // -6 latches event 0, which jumps the walk to its end state.
        Phone.press(-6);
        assertEquals(game.walk.getExtent(), game.walkState);
    }

    @Test
    public void poundTurnsTheMusicOnAndFirePlaysTheClip() throws Exception {
        // Sound starts off, so nothing plays until '#' (35) turns it on.
        assertNull(Phone.currentPlayer());
        Phone.press(35);
        Player music = Phone.slot(game.music);
        assertSame(music, Phone.currentPlayer());
        Player fire = Phone.slot(game.fire);
        // While FIRE is held, the fire clip becomes the current player.
        GameView.instance.keyPressed(GameView.instance.getKeyCode(Canvas.FIRE));
        Phone.until(() -> {
            try {
                return Phone.currentPlayer() == fire;
            } catch (Exception e) {
                return false;
            }
        });
        GameView.instance.keyReleased(GameView.instance.getKeyCode(Canvas.FIRE));
        // The second '#' turns sound off and stops what plays.
        Phone.press(35);
        assertNull(Phone.currentPlayer());
    }

    @Test
    public void starSavesTheFigurePosition() throws Exception {
        // Deleting first proves the record came from this press of '*' (42).
        GameView.saveRecord("save", null);
        Phone.press(42);
        byte[] saved = GameView.loadRecord("save");
        assertEquals(game.x, (saved[0] << 24) | (saved[1] & 255) << 16 | (saved[2] & 255) << 8 | (saved[3] & 255));
    }

    @Test
    public void packedRecordsMakeTheLayerAndScript() {
        assertEquals(900, game.walk.totalSpan);
        assertArrayEquals(new short[] {300, 600, 900}, game.walk.rowEnds);
    }

    @Test
    public void spriteFramesComeFromTheFrameTable() {
        assertEquals(4, game.sprites.frameCount);
        assertEquals(16, game.sprites.getFrameWidth(2));
        assertEquals(8, game.sprites.getFrameHeight(1));
    }

    @Test
    public void clipCoversTheScreen() {
        assertEquals(GameView.screenWidth, GameView.clipWidth);
        assertEquals(GameView.screenHeight, GameView.clipHeight);
        assertEquals(GameView.screenWidth, GameView.graphics.getClipWidth());
    }

    @Test
    public void zeroEndsTheGameForTheInfoUrl() throws Exception {
        // 48 is '0', bit 1; the wait ends once the display is cleared as the MIDlet exits.
        GameView.instance.keyPressed(48);
        Phone.until(() -> GameMidlet.display == null);
    }
}
