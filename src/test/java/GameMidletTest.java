/*
 * Runs a recording MIDlet in the headless phone to check start-up, tick timing, and pause and
 * resume. The game thread appends to two shared buffers: one logs each lifecycle call with its
 * thread and tick count, the other logs each tick's clamped delta. The test thread reads both
 * after sleeping or polling. Tests drive pause and resume through pauseApp, setState and
 * showNotify, and compare tick counts in the log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The lifecycle rules of GameMidlet, through a MIDlet that notes each call with its thread and tick.
public class GameMidletTest {
    public static class Recorder extends GameMidlet {
        /**
         * Written on the game thread and read on the test thread.
         */
        static final StringBuffer log = new StringBuffer();
        static final StringBuffer deltas = new StringBuffer();
        static volatile Thread gameThread;
        static volatile int ticks;
        static volatile boolean slowTick;

        /**
         * Entries read like pause@game12: call, the thread that ran it, then the tick count.
         */
        static void note(String call) {
            log.append(call).append(Thread.currentThread() == gameThread ? "@game" : "@caller").append(ticks).append(' ');
        }

        public void onStart() {
            gameThread = Thread.currentThread();
            log.append("start ");
        }

        public void onPause() { note("pause"); }
        public void onResume() { note("resume"); }
        public void onSizeChanged() { note("size"); }
        public void drawGame() { }
        public void finishFrame() { }

        public void updateGame() {
            deltas.append(clampedDeltaMs).append(' ');
            ticks++;
            // One tick sleeps 300 ms so the next delta exceeds the clamp and shows as 125.
            if (slowTick) {
                slowTick = false;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Before the first start a pause is ignored.
        GameMidlet.setState(0);
        Phone.start("GameMidletTest$Recorder");
    }

    @Test
    public void startsOnceAndKeepsTheDeltaIn75To125() throws Exception {
        // The first tick follows onStart at once, and counts as 75.
        assertTrue(Recorder.deltas.toString().startsWith("75 "));
        Recorder.slowTick = true;
        Phone.until(() -> Recorder.deltas.indexOf(" 125 ") >= 0);
        assertEquals("start", Recorder.log.substring(0, 5));
        assertEquals(-1, Recorder.log.indexOf("start", 1));
        for (String delta : Recorder.deltas.toString().split(" ")) {
            assertTrue(Integer.parseInt(delta) >= 75 && Integer.parseInt(delta) <= 125);
        }
    }

    @Test
    public void pauseStopsTheTicksUntilResumeOnTheGameThread() throws Exception {
        Recorder.log.setLength(0);
        // Called from the test thread, yet the log shows onPause ran on the game thread.
        GameMidlet.instance.pauseApp();
        int ticks = Recorder.ticks;
        GameMidlet.setState(4);
        Thread.sleep(300);
        assertEquals(ticks, Recorder.ticks);
        assertEquals("pause@game" + ticks + " ", Recorder.log.toString());
        // Resume then size arrive on the game thread with no tick since the pause.
        GameView.instance.showNotify();
        Phone.until(() -> Recorder.log.indexOf("size") > 0);
        assertEquals("pause@game" + ticks + " resume@game" + ticks + " size@game" + ticks + " ", Recorder.log.toString());
    }

    @Test
    public void inRunPauseAndResumeShareOneTick() throws Exception {
        Recorder.log.setLength(0);
        // The log shows both calls with the same tick count.
        GameMidlet.setState(5);
        Phone.until(() -> Recorder.log.indexOf("resume") > 0);
        String log = Recorder.log.toString();
        String tick = log.substring("pause@game".length(), log.indexOf(' '));
        assertEquals("pause@game" + tick + " resume@game" + tick + " ", log);
    }
}
