import java.io.DataInputStream;
import java.io.IOException;

// Sprite frames placed along a scrolling span, split into rows. Each entry
// stores three shorts: frame index, x offset and y offset. When the row
// count differs from the entry count (flag 0x10), the index of each row's
// last entry is stored after the entries. A position state packs
// (position << 16 | row << 2 | direction).
public final class TileLayer {
    private short[] entries;
    public short[] rowEnds;   // end position of each row's span
    private int layerFlags;
    public int totalSpan;     // combined span of every row

    public TileLayer(int rowCount, int entryCount, int layerFlags) {
        // The last-entry table takes rowCount extra shorts after the entryCount * 3 entry shorts.
        int shortCount = entryCount * 3; // three shorts per entry
        if (rowCount != entryCount) {
            // When every row holds exactly one entry, the row number is also the entry number and
            // the table is not needed.
            layerFlags |= 0x10; // rows hold several entries: store each row's last entry index
            shortCount += rowCount;
        }
        entries = new short[shortCount];
        rowEnds = new short[rowCount];
        this.layerFlags = layerFlags;
    }

    // Stores one entry of a row; the row's span is set from its first entry.
    public final void addEntry(int row, int entry, int frame, int rowInc, int offsetX, int offsetY) {
        int t = entry * 3;
        entries[t++] = (short) frame;
        entries[t++] = (short) offsetX;
        entries[t]   = (short) offsetY;
        if ((layerFlags & 0x10) != 0) {
            int a = entries.length - rowEnds.length;
            // Each call overwrites the row's last entry index, so it ends as the last entry added
            // to that row.
            entries[a + row] = (short) entry;
        }
        // Only the first entry sets the row's span. A row whose rowInc is 0 stays 0 and is set
        // again by later entries.
        if (rowEnds[row] == 0) {
            // Row ends add up: increments 10, 20 and 5 give ends 10, 30 and 35, and totalSpan ends
            // at 35.
            rowEnds[row] = (short) (row == 0 ? rowInc : rowEnds[row - 1] + rowInc);
            totalSpan += rowInc;
        }
    }

    // State at the end of the span on the last row, moving backwards.
    public final int getExtent() {
        int lastRow = rowEnds.length - 1;
        // Direction 2 is backward, so a state made here moves toward position 0.
        return totalSpan << 16 | lastRow << 2 | 2;
    }

    // Moves the position by step in the state's direction (1 forward,
    // 2 backward), applies the layer mode (0 stop at the ends, 1 wrap,
    // 2 turn back at the ends) and returns the state with the row updated.
    public final int resolvePosition(int state, int step) {
        int dir = state & 0x3;
        int row = (state & 0xFFFC) >>> 2;
        // The position is read as 16 signed bits, so an overshoot below 0 that is packed again
        // reads back as negative.
        int globalPos = state >> 16;
        switch (dir) {
            case 1: globalPos += step; break;
            case 2: globalPos -= step; break;
            default: break;
        }
        switch (layerFlags & ~0x10) {
            case 0:
                // Direction 0 means stopped. The position is not clamped, so it can stay just past
                // an end.
                if (globalPos >= totalSpan || globalPos <= 0) {
                    dir = 0;
                }
                break;
            case 1:
                if (globalPos < 0) {
                    // Wraps by one span only: with a span of 35, a position of -5 becomes 30, and
                    // that state is on the last row.
                    globalPos += totalSpan;
                    row = rowEnds.length - 1;
                } else if (globalPos >= totalSpan) {
                    globalPos -= totalSpan;
                    row = 0;
                }
                break;
            case 2:
                // Turns around but keeps the overshoot, so the next step moves the position back
                // inside the span.
                if (globalPos < 0) dir = 1;
                else if (globalPos >= totalSpan) dir = 2;
                break;
            default:
                break;
        }
        switch (dir) {
            case 1:
                // Moves forward while the position has reached the row's end, but never past the
                // last row.
                for (int last = rowEnds.length - 1; row < last && globalPos >= rowEnds[row]; row++) { }
                break;
            case 2:
                while (row > 0 && globalPos < rowEnds[row - 1]) row--;
                break;
            default:
                break;
        }
        return globalPos << 16 | row << 2 | dir;
    }

    // Draws the entries of the state's row. With mirror == 4 the frames from
    // the second half of the sheet are used and the x offsets are flipped.
    public final void drawCells(int state, SpriteSheet sprites, int screenX, int screenY, int mirror) {
        int start = (state & 0xFFFC) >>> 2;
        int end = start;
        if ((layerFlags & 0x10) != 0) {
            // Reads the row's last entry index, stored after the entries.
            int a = entries.length - rowEnds.length + start;
            if (start != 0) {
                // A row starts one entry after the previous row's last entry. Row 0 starts at
                // entry 0.
                start = entries[a - 1] + 1;
            }
            end = entries[a];
        }
        // last and i are short indices: an entry index times 3.
        int last = end * 3;
        int i = start * 3;
        if (mirror == 4) {
            // The second half of the frames are the mirrored copies made by SpriteSheet.load, so
            // the frame count must be even.
            int mirrorBase = sprites.frameCount >> 1;
            for (; i <= last; i += 3) {
                int frame = entries[i] + mirrorBase;
                // Flipping x means offset minus width, so the frame's right edge sits where its
                // left edge would be.
                sprites.drawFrame(frame, screenX + entries[i + 1] - sprites.getFrameWidth(frame), screenY - entries[i + 2]);
            }
            return;
        }
        for (; i <= last; i += 3) {
            sprites.drawFrame(entries[i], screenX - entries[i + 1], screenY - entries[i + 2]);
        }
    }

    public static TileLayer readLayer(int idx, int layerFlags) throws IOException {
        // seekRecord returns null for an unknown index, and reading from null throws here.
        DataInputStream layerIn = GameView.seekRecord(idx);
        layerIn.readBoolean(); // unused flag byte
        int rowCount = layerIn.readUnsignedByte();
        int entryCount = layerIn.readUnsignedByte();
        TileLayer layer = new TileLayer(rowCount, entryCount, layerFlags);
        int entry = 0;
        for (int row = 0; row < rowCount; row++) {
            short rowInc = layerIn.readShort();
            int rowEntries = layerIn.readUnsignedByte();
            for (int i = 0; i < rowEntries; i++) {
                int frame = layerIn.readUnsignedByte();
                int offsetX = layerIn.readShort();
                int offsetY = layerIn.readShort();
                // entry counts entries across all rows, so the whole record must hold exactly
                // entryCount entries.
                layer.addEntry(row, entry++, frame, rowInc, offsetX, offsetY);
            }
        }
        return layer;
    }
}
