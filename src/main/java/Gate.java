import javax.microedition.lcdui.Graphics;

/**
 * A course gate (jump), made by readSprite for flag 0x100. The rider passes it by pressing action
 * while facing across it; Player measures the distance to its line (lineStart..lineEnd).
 *
 * Data: attributes[0] = kind (1), [1] = side, [2] = sprite index of the respawn anchor after a
 * refusal (-1 none), [3] = gate type for combos (-1 none). bounds is the gate's box, posY the y
 * of its line's middle. Animations 0, 1, 2 are the states: standing, being knocked, knocked down.
 * Flag 8 is needed for the knock animation to run (only registered sprites are ticked).
 */
public class Gate extends Sprite {
    /**
     * Probe lengths from the rider: straight facings [0] (closer is too close) and [0] + [1]
     * (farther is too early); diagonals [2] and [2] + [3], about [0] and [1] divided by sqrt 2.
     */
    public static byte[] sizes = {16, 16, 11, 11};
    /** Line orientation: 0 vertical, 1 horizontal, 2 "/", 3 "\". */
    public int side;
    /** x of the line's middle. */
    public int centerX;
    /** The line's two ends {x, y}. */
    public int[] lineStart;
    /**
     * Both ends are filled by init(); they stay null until then.
     */
    public int[] lineEnd;
    /** Times the gate has been passed. */
    public int passes;

    /** Places the gate, then derives side, centerX and the line from attributes and bounds. */
    public void init() {
        // Runs before the line is derived, which reads getBounds() and posY.
        super.init();
        short[] b = getBounds();
        // Only the low two bits count, so side is always 0..3; higher bits of attributes[1] are
        // ignored.
        side = attributes[1] & 3;
        // Midpoint of the box, floored: x 10..31 gives 20.
        centerX = (b[0] + b[2]) >> 1;
        // By default the line is the box diagonal from top-left to bottom-right, which is already
        // right for "\" (side 3).
        lineStart = new int[] {b[0], b[1]};
        lineEnd = new int[] {b[2], b[3]};
        if (side == 0) {
            // Vertical: both ends at centerX, spanning the box height.
            lineStart[0] = lineEnd[0] = centerX;
        } else if (side == 1) {
            // Horizontal: both ends at posY, spanning the box width.
            lineStart[1] = lineEnd[1] = posY;
        } else if (side == 2) {
            // "/" runs bottom-left to top-right, so the two y ends are swapped.
            lineStart[1] = b[3];
            lineEnd[1] = b[1];
        }
    }

    /** Starts state s (1 being knocked, 2 down) with its animation; repeating it does nothing. */
    public void setState(byte s) {
        // Without this guard, setting the same state every frame would restart its animation.
        if (state != s) {
            state = s;
            setAnim(s);
        }
    }

    /** A knocked gate comes to rest (state 2) when its knock animation ends. */
    public void tick() {
        super.tick();
        // Only state 1 moves on; state 2 is final.
        if (state == 1 && animDone) {
            setState((byte) 2);
        }
    }

    /**
     * Draws the gate line. mode 0 plain (white); for the gate ahead the pass it would give:
     * 4 clean (green), 2 too early (yellow), 1 too close (red).
     */
    public void drawIndicator(Graphics g, int mode) {
        // Any mode other than 4, 2 or 1 is drawn white.
        g.setColor(mode == 4 ? 0x00FF00 : mode == 2 ? 0xFFFF00 : mode == 1 ? 0xFF0000 : 0xFFFFFF);
        int dx = -Game.cameraX;
        // World y becomes screen y below the view's top edge.
        int dy = Game.viewTop - Game.cameraY;
        g.drawLine(lineStart[0] + dx, lineStart[1] + dy, lineEnd[0] + dx, lineEnd[1] + dy);
    }
}
