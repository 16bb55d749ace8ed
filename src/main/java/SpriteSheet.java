import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frame atlas. Each packed rect holds x in bits 48..63, y in bits 32..47,
// width in bits 16..31 and height in bits 0..15. Frames are either cut into
// their own images at load time, or drawn from the shared sheet through a clip.
public final class SpriteSheet {
    private Image sheet;
    private Image[] frameTextures; // one image per frame when the frames were cut out
    private long[] rects;          // per-frame packed (x<<48 | y<<32 | w<<16 | h)
    public int frameCount;         // frame count for this sprite bank
    private boolean framesCut;     // true: frames live in frameTextures, not in the sheet

    /**
     * Each frame i uses rects[order[i] & 255], so order holds unsigned byte indices into rects and
     * mirrorFlags must be at least as long as order. Opaque sheets get one image per frame, so
     * drawing needs no clip.
     */
    public static SpriteSheet load(String resName, long[] rects, byte[] order, byte[] mirrorFlags, boolean knownOpaque) throws IOException {
        SpriteSheet s = new SpriteSheet();
        s.frameCount = order.length;
        Image tex = GameView.loadImage(resName);
        int sheetWidth = tex.getWidth();
        if (knownOpaque) {
            s.framesCut = true;
            s.frameTextures = new Image[s.frameCount];
            for (int i = 0; i < s.frameCount; i++) {
                long rect = rects[order[i] & 255];
                // The cast binds before the mask, but masking with 65535 still keeps only the low
                // 16 bits, so the result is the same.
                int frameHeight = (int) rect & 65535;
                int frameWidth = (int) (rect >>> 16) & 65535;
                int frameY = (int) (rect >>> 32) & 65535;
                int frameX = (int) (rect >>> 48) & 65535;
                // Image.createImage(w, h) makes a mutable image that starts white and opaque,
                // which is why only opaque frames are cut out this way.
                s.frameTextures[i] = Image.createImage(frameWidth, frameHeight);
                // flag 4: the frame is taken from the horizontally mirrored position
                if (mirrorFlags[i] == 4) {
                    // A frame at x 10 and width 20 on a sheet 100 wide is read from x 70, the same
                    // place on the mirrored side.
                    frameX = sheetWidth - frameX - frameWidth;
                }
                // Drawing the whole sheet offset by the frame origin leaves only the frame inside
                // the new image's bounds.
                s.frameTextures[i].getGraphics().drawImage(tex, -frameX, -frameY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            s.sheet = tex;
            s.rects = new long[s.frameCount];
            for (int i = 0; i < s.frameCount; i++) {
                long rect = rects[order[i] & 255];
                long h = rect & 65535L;
                long w = (rect >>> 16) & 65535L;
                long y = (rect >>> 32) & 65535L;
                long x = (rect >>> 48) & 65535L;
                // flag 4: the frame is taken from the horizontally mirrored position
                if (mirrorFlags[i] == 4) {
                    x = sheetWidth - x - w;
                }
                // Repacks the rect in the same layout, so drawFrame needs no mirror flag.
                s.rects[i] = h | w << 16 | y << 32 | x << 48;
            }
        }
        return s;
    }

    public final int getFrameWidth(int index) {
        // Width comes from the packed rect for sheet frames and from its own image
        // when the frames were cut out.
        return !this.framesCut ? (int)(this.rects[index] >>> 16) & 65535 : this.frameTextures[index].getWidth();
    }

    public final int getFrameHeight(int index) {
        return !this.framesCut ? (int)this.rects[index] & 65535 : this.frameTextures[index].getHeight();
    }

    public final void drawFrame(int frame, int x, int y) {
        if (this.framesCut) {
            GameView.graphics.drawImage(this.frameTextures[frame], x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        long rect = this.rects[frame];
        int h = (int)rect & 65535;
        int w = (int)(rect >>> 16) & 65535;
        int distanceTop = (int)(rect >>> 32) & 65535;
        int distanceLeft = (int)(rect >>> 48) & 65535;
        Graphics graphics = GameView.graphics;
        // The clip narrows the current clip to the frame's box, so only that part of the sheet
        // shows.
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(this.sheet, x - distanceLeft, y - distanceTop, Graphics.TOP | Graphics.LEFT);
        // Puts back the full clip set by GameView.setClip; any narrower clip set by a caller is
        // lost.
        graphics.setClip(0, 0, GameView.clipWidth, GameView.clipHeight);
    }
}
