/*
 * Loads the walking figure and reacts to keys and script events each tick. onStart reads the walk
 * layer and the event script from anim.bin while that stream is open, and builds a sprite sheet
 * from sprites.bin with every frame listed twice, plain then mirrored. It also loads the two
 * sounds and restores x. updateGame then moves x, advances walkState by elapsed milliseconds and
 * handles one-shot keys. drawGame draws from the same three fields, x, walkState and facingLeft.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The MIDlet the phone starts: a figure that walks along a ground line with
// the packed walk animation, plays the music and a fire sound, and keeps its
// x in the record store.
public final class Game extends GameMidlet {
    TileLayer walk;
    SpriteSheet sprites;
    /**
     * The word packs position from bit 16 up, row from bit 2 and direction in the low two bits;
     * resolvePosition and getExtent return words of the same form.
     */
    int walkState = 1;  // position 0, row 0, moving forward
    boolean facingLeft;
    private boolean soundOn;
    int music;
    int fire;
    /**
     * Replaced in onStart when the "save" store holds a value.
     */
    public int x = 40;

    public void onStart() {
        GameView.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        try {
            GameView.openResourceStream("/anim.bin");
            walk = TileLayer.readLayer(0, 1);
            byte[] script = GameView.readRecordBytes(1);
            GameView.setScript(script);
            // Queues each script index in order so the slots fill; with the script {0, 1}, slot 0
            // holds event 0 and slot 1 event 1.
            for (int i = 0; i < script.length; i++) {
                GameView.queueEvent(i);
            }
            GameView.closeStream();

            // sprites.bin: opaque flag, frame count, then one packed rect a frame.
            DataInputStream table = GameView.getResourceStream("/sprites.bin");
            boolean opaque = table.readBoolean();
            int count = table.readUnsignedByte();
            long[] rects = new long[count];
            for (int i = 0; i < count; i++) {
                rects[i] = table.readLong();
            }
            // Each frame twice: the second half is read mirrored, for drawCells with mirror 4.
            byte[] order = new byte[count * 2];
            byte[] flags = new byte[count * 2];
            // For count 4: order is 0,1,2,3,0,1,2,3 and flags are 0,0,0,0,4,4,4,4.
            for (int i = 0; i < count * 2; i++) {
                order[i] = (byte) (i % count);
                flags[i] = (byte) (i < count ? 0 : 4);
            }
            sprites = SpriteSheet.load("/sprites.png", rects, order, flags, opaque);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        music = GameView.loadSound("/music", false);
        fire = GameView.loadSound("/fire", true);
        soundOn = GameView.supportsMidiAndWav();
        GameView.setSoundEnabled(soundOn);
        // -1 loops until stopped; while sound is off the call plays nothing.
        GameView.playSound(music, -1);
        byte[] saved = GameView.loadRecord("save");
        if (saved != null) {
            try {
                // readInt takes four big-endian bytes, the layout the star key writes; a shorter
                // record throws, and the empty catch keeps the default x.
                x = new DataInputStream(new ByteArrayInputStream(saved)).readInt();
            } catch (IOException e) {
            }
        }
        collectGarbage();
    }

    public void updateGame() {
        // pressedKeys holds the keys that are down; heldKeys those pressed since the last tick,
        // so each press acts once.
        int left = GameView.pressedKeys & (1 << 13);
        int right = GameView.pressedKeys & (1 << 14);
        if (left != 0 || right != 0) {
            facingLeft = left != 0;
            // clampedDeltaMs lies in 75..125, so a tick moves 3 to 5 pixels (100 ms gives 4);
            // division truncates toward zero, so left steps match right. With both keys down, left
            // wins.
            x += (facingLeft ? -clampedDeltaMs : clampedDeltaMs) / 25;
            walkState = walk.resolvePosition(walkState, clampedDeltaMs);
        }
        // Bits follow GameView's key map: 17 is FIRE, 11 '#', 12 '*' and 1 the digit 0.
        int held = GameView.heldKeys;
        if ((held & (1 << 17)) != 0) {
            GameView.playSound(fire, 1);
        }
        if ((held & (1 << 11)) != 0) {
            soundOn = !soundOn;
            GameView.setSoundEnabled(soundOn);
            // Called after every toggle: it starts the loop when sound comes on and does nothing
            // while sound is off.
            GameView.playSound(music, -1);
        }
        if ((held & (1 << 12)) != 0) {
            // For example, x 300 gives 0, 0, 1, 44.
            GameView.saveRecord("save", new byte[] {(byte) (x >> 24), (byte) (x >> 16), (byte) (x >> 8), (byte) x});
        }
        if ((held & (1 << 1)) != 0) {
            requestPlatformUrl(getAppProperty("MIDlet-Info-URL"));
        }
        // activeSlot is -1 unless an event latched this tick, and it holds the event number, so it
        // is compared with what each slot holds.
        if (GameView.activeSlot >= 0) {
            if (GameView.activeSlot == GameView.getEvent(0)) {
                walkState = walk.getExtent();
            } else if (GameView.activeSlot == GameView.getEvent(1)) {
                requestExit();
            }
        }
    }

    public void drawGame() {
        Graphics g = GameView.graphics;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameView.clipWidth, GameView.clipHeight);
        // For example, 240 on a 320-high clip.
        int ground = GameView.clipHeight * 3 / 4;
        g.setColor(0x404040);
        g.drawLine(0, ground, GameView.clipWidth, ground);
        // Flag 4 selects the mirrored half of the frames built in onStart.
        walk.drawCells(walkState, sprites, x, ground, facingLeft ? 4 : 0);
    }

    public void onPause() {
        GameView.stopSound(music);
    }

    public void onResume() {
        // Clears the key bits so a key that was down when the pause began does not keep walking
        // the figure.
        GameView.resetInput();
        GameView.playSound(music, -1);
    }

    public void onSizeChanged() {
        // The fill and the ground line in drawGame follow the new clip.
        GameView.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    public void finishFrame() {
    }
}
