import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of modules (glyphs, tiles or sprite parts) in one or more colour variants. Used for the
 * fonts, the tile sheets and the sprite sheets.
 *
 * Format (big-endian; load reads exactly these bytes, so sheets can follow each other or other
 * records in one stream):
 * <pre>
 * u8 moduleCount
 * moduleCount x { u8 width, u8 height }
 * u8 variantCount
 * variantCount x { u16 pngLength, pngLength bytes of PNG }
 * </pre>
 * Each variant's PNG holds all modules left to right in one row: module m starts at x = sum of
 * the widths of modules 0..m-1, y = 0.
 */
public class SpriteSheet {
    /** Two bytes per module: [2m] = width, [2m+1] = height (unsigned). */
    public byte[] cellData;
    /** Number of modules. */
    public int glyphCount;
    /** Number of variants. */
    public int frameTotal;
    /** Decoded image of each variant; null until decoded. */
    public Image[] frames;

    private byte[][] pngs;
    private int[] moduleX;
    private int current;
    /** Frame clock advanced by update(), and the clock value at each variant's last draw. */
    private int clock;
    private int[] lastDraw;

    /** Reads one sheet from the stream. Images are decoded later, by setRange or when drawn. */
    public void load(DataInputStream in) {
        try {
            glyphCount = in.readUnsignedByte();
            // Two bytes per module: width, then height.
            cellData = new byte[glyphCount * 2];
            in.readFully(cellData);
            moduleX = new int[glyphCount];
            // moduleX is a running sum starting from 0: widths 8, 5, 12 give x 0, 8, 13.
            for (int m = 1; m < glyphCount; m++) {
                // The mask reads widths as unsigned, 0..255.
                moduleX[m] = moduleX[m - 1] + (cellData[2 * m - 2] & 0xFF);
            }
            frameTotal = in.readUnsignedByte();
            pngs = new byte[frameTotal][];
            for (int v = 0; v < frameTotal; v++) {
                // Each PNG is at most 65535 bytes long (u16 length).
                pngs[v] = new byte[in.readUnsignedShort()];
                in.readFully(pngs[v]);
            }
            // No image is decoded yet; image() fills these on first use.
            frames = new Image[frameTotal];
            lastDraw = new int[frameTotal];
            // Reset so a reload with fewer variants does not keep an index past the end.
            current = 0;
        } catch (IOException e) {
            // Callers read sheets outside any try; a broken stream is an unchecked failure.
            throw new RuntimeException(e.toString());
        }
    }

    /** Loads the sheet from resource name, e.g. "/tiles.gli". */
    public void load(String name) throws IOException {
        // String's class only gives access to getResourceAsStream; a name starting with "/" is
        // taken from the classpath root.
        DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
        load(in);
        in.close();
    }

    /** Decodes variants from..to now (clamped to the variants that exist). */
    public void setRange(int from, int to) {
        // Negative from starts at 0, and to stops at the last variant; an empty range decodes
        // nothing.
        for (int v = Math.max(from, 0); v <= to && v < frameTotal; v++) {
            image(v);
        }
    }

    /** Selects the variant for later draws. Out-of-range values wrap around the variant count. */
    public void setFrame(int variant) {
        // Java's % keeps the sign: -1 with 3 variants gives (-1 % 3 + 3) % 3 = 2. With no variants
        // the result is 0.
        current = frameTotal > 0 ? (variant % frameTotal + frameTotal) % frameTotal : 0;
    }

    /**
     * Draws a module of the current variant with its top-left at (x, y). transform is a MIDP
     * Sprite transform (0 none, 1 MIRROR_ROT180, 2 MIRROR, 3 ROT180). The caller sets the clip.
     */
    public void drawCell(Graphics g, int module, int x, int y, int transform) {
        // Stamps the clock so compact() keeps this variant.
        lastDraw[current] = clock;
        g.drawRegion(image(current), moduleX[module], 0, cellData[2 * module] & 0xFF,
                cellData[2 * module + 1] & 0xFF, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int glyphWidth(int module) {
        return cellData[2 * module] & 0xFF;
    }

    /** Copies a module's ARGB pixels of the current variant into dst at (dstX, dstY). */
    public void copyGlyph(int[] dst, int module, int dstX, int dstY, int dstStride) {
        // dst is indexed row by row: the module's top-left lands at dstY * dstStride + dstX.
        image(current).getRGB(dst, dstY * dstStride + dstX, dstStride, moduleX[module], 0,
                cellData[2 * module] & 0xFF, cellData[2 * module + 1] & 0xFF);
    }

    /** Drops the images and the data; the sheet can be loaded again. */
    public void release() {
        cellData = null;
        frames = null;
        pngs = null;
        moduleX = null;
        lastDraw = null;
        // With frameTotal 0, the setRange, reset and compact loops do nothing.
        glyphCount = frameTotal = 0;
    }

    /** Done with a temporary sheet: same as release(). */
    public void finish() {
        release();
    }

    /** Drops the decoded images only; they are decoded again when drawn. */
    public void reset() {
        for (int v = 0; v < frameTotal; v++) {
            // pngs stays, so image() can decode again.
            frames[v] = null;
        }
    }

    /** Called once per game frame: advances the clock that compact() uses. */
    public void update() {
        clock++;
    }

    /** Drops the images of variants not drawn in the last 254 frames (the caller's period). */
    public void compact() {
        for (int v = 0; v < frameTotal; v++) {
            // A variant never drawn has lastDraw 0 and is dropped once clock reaches 254.
            // Subtraction keeps the age right even after clock overflows.
            if (clock - lastDraw[v] >= 254) {
                frames[v] = null;
            }
        }
    }

    /** Decodes variant v if needed. */
    private Image image(int v) {
        if (frames[v] == null) {
            // Decodes from the kept PNG bytes, so this needs pngs from load().
            frames[v] = Image.createImage(pngs[v], 0, pngs[v].length);
        }
        return frames[v];
    }
}
