import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.Headless;

// Starts Game as the phone does, in MicroEmulator without a window.
public class GameTest {
    @Test
    public void walksEachTickWhileRightIsDown() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Game"});
        for (int i = 0; i < 100 && GameMidlet.clampedDeltaMs == 0; i++) {
            Thread.sleep(50);
        }
        Game game = (Game) GameMidlet.instance;
        int right = GameView.instance.getKeyCode(Canvas.RIGHT);
        int x = game.x;
        Thread.sleep(300);
        assertEquals(x, game.x);

        // About five ticks of 3 to 5 pixels each.
        GameView.instance.keyPressed(right);
        Thread.sleep(400);
        assertTrue(game.x >= x + 9);
        GameView.instance.keyReleased(right);
        Thread.sleep(200);
        x = game.x;
        Thread.sleep(300);
        assertEquals(x, game.x);
    }
}
