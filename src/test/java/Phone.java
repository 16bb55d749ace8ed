import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

// Runs a MIDlet in MicroEmulator without a window, in the test's JVM (once per JVM).
final class Phone {
    static void start(String midlet) throws Exception {
        // The system class loader lets the test read the MIDlet's own static GameView; record
        // stores live in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", midlet});
        // Returns after the first tick.
        until(() -> GameMidlet.clampedDeltaMs != 0);
    }

    // Waits up to 3 s for the condition, then asserts it.
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Holds a key for a few ticks of the running game.
    static void press(int code) throws InterruptedException {
        GameView.instance.keyPressed(code);
        // 200 ms covers more than one tick of at most 125 ms.
        Thread.sleep(200);
        GameView.instance.keyReleased(code);
        Thread.sleep(200);
    }

    static Player currentPlayer() throws Exception {
        Field f = GameView.class.getDeclaredField("currentPlayer");
        // The field is private to GameView.
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    static Player slot(int id) throws Exception {
        Field f = GameView.class.getDeclaredField("players");
        f.setAccessible(true);
        return ((Player[]) f.get(null))[id];
    }
}
