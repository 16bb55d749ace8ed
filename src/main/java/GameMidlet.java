import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Owns the single GameView canvas, the game thread and the 75 ms tick.
// States: 0 = not started, 1 = running, 2 = paused, 3 = finished.
public abstract class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet instance;

    private static Thread gameThread;
    // Set on the platform's thread and read on the game thread.
    private static volatile int state;
    private static volatile boolean exitRequested;
    private static volatile boolean pendingResume;
    private static volatile boolean pendingSizeChange;
    private static volatile boolean pendingPause;
    private static long nowMs;
    private static long lastTimeMs;
    public static int elapsedMs;
    public static int clampedDeltaMs;

    public static Display display;

    public GameMidlet() {
        instance = this;
        // 0 is the value for "no display yet": setState only creates the canvas and thread while
        // state is 0.
        state = 0;
    }

    public static final void requestExit() {
        exitRequested = true;
    }

    public final void startApp() {
        // Request 2 is both the first start (creating the canvas and thread) and a resume from the
        // paused state.
        setState(2);
    }

    public final void destroyApp(boolean unconditional) {
        requestExit();
    }

    public final void pauseApp() {
        // Request 0 pauses only while running; before the first start it is ignored.
        setState(0);
    }

    // Game thread: state 0 runs onStart, state 1 the tick, state 2 a 500 ms
    // sleep poll until resumed.
    public final void run() {
        lastTimeMs = System.currentTimeMillis();
        while (!exitRequested) {
            nowMs = System.currentTimeMillis();
            // The first pass sees about 0 ms, because lastTimeMs is set just before the loop.
            elapsedMs = (int) (nowMs - lastTimeMs);
            lastTimeMs = nowMs;

            if (state == 0) {
                onStart();
                state = 1;
            }
            else if (state == 1) {
                // Pending flags are handled on the game thread, so onSizeChanged, onPause and
                // onResume never run during a tick.
                if (pendingSizeChange) {
                    instance.onSizeChanged();
                    pendingSizeChange = false;
                }

                if (pendingPause) {
                    instance.onPause();
                    pendingPause = false;
                }

                if (pendingResume) {
                    instance.onResume();
                    pendingResume = false;
                }

                clampedDeltaMs = elapsedMs;
                // Delta is kept between 75 and 125 ms. A 300 ms stall counts as 125, and a fast
                // frame counts as the 75 ms target.
                if (clampedDeltaMs > 125) {
                    clampedDeltaMs = 125;
                } else if (clampedDeltaMs < 75) {
                    clampedDeltaMs = 75;
                }

                // Input and events are committed before updateGame, so the whole tick sees one
                // fixed snapshot.
                GameView.flushInput();
                GameView.commitEvents();
                updateGame();
                // Sound restarts run after updateGame, so a sound started this tick is not
                // replayed at once.
                GameView.restartIfLooping();
                drawGame();
                GameView.instance.flushGraphics();
                finishFrame();

                // Sleeps what is left of the 75 ms frame from the start of the tick. An overlong
                // tick goes on at once.
                long sleepFor = 75 - (System.currentTimeMillis() - nowMs);
                if (sleepFor > 0L) {
                    try {
                        Thread.sleep(sleepFor);
                    } catch (InterruptedException e) {
                    }
                }
            }
            else if (state == 2) {
                if (pendingPause) {
                    instance.onPause();
                    pendingPause = false;
                }
                // Polls slowly while paused; a resume can take up to 500 ms to be noticed.
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                if (pendingResume) {
                    instance.onResume();
                    pendingResume = false;
                    state = 1;
                }
            }
        }

        // After exit no request is acted on, because setState only acts in states 0, 1 and 2.
        state = 3;
        display = null;
        gameThread = null;
        notifyDestroyed();
    }

    // Requests: 0/1 pause, 2/3 resume, 4 size changed, 5/6 pause and resume
    // within the running state. The first start request creates the canvas
    // and starts the game thread.
    public static final void setState(int requested) {
        // The size flag is set in every state, but it is only handled while running.
        if (requested == 4) {
            pendingSizeChange = true;
        }

        switch (state) {
            case 0: {
                // display == null keeps a repeated start from creating a second canvas or thread.
                if (requested == 2 && display == null) {
                    display = Display.getDisplay(instance);
                    new GameView();
                    display.setCurrent(GameView.instance);
                    gameThread = new Thread(instance);
                    gameThread.start();
                }
                return;
            }
            case 1: {
                if (requested == 0 || requested == 1) {
                    // The game thread runs onPause after its current tick, then polls in state 2.
                    pendingPause = true;
                    state = 2;
                    return;
                }
                if (requested == 5 || requested == 6) {
                    // Request 5 or 6 sets both pendingPause and pendingResume, so the game thread
                    // runs onPause and then onResume in the same tick.
                    pendingPause = true;
                    break;
                }
                return;
            }
            case 2: {
                if (requested == 2 || requested == 3) {
                    break;
                }
                return;
            }
            default:
                return;
        }
        // Reached only after a resume or an in-run pause request; other requests have already
        // returned.
        pendingResume = true;
    }

    // Runs the garbage collector and gives it a short pause.
    public static final void collectGarbage() {
        System.gc();
        try {
            // The 100 ms sleep gives the collector time to run.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    // Ends the game loop and hands the URL to the platform.
    public static final void requestPlatformUrl(String url) {
        try {
            // Sets the exit flag first, so the loop ends even if platformRequest throws.
            requestExit();
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public abstract void onStart();
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onSizeChanged();
    public abstract void updateGame();
    public abstract void drawGame();
    public abstract void finishFrame();
}
