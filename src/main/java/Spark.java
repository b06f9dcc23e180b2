import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A firework on the win screens. A point rises from the bottom edge, slowing down, and at the top
 * of its climb bursts into 4 particles (8 for a big burst) that fly apart, sink and burn out.
 * Positions and speeds are in 1/100 px and 1/100 px per frame.
 */
public class Spark {
    private static final Random random = new Random();
    /** Colour of each type 0..3. */
    private static final int[] COLOURS = {0xFF4040, 0xFFFF40, 0x40FF40, 0x40C0FF};
    /** Eight burst directions, times 100, clockwise from the right. */
    private static final int[] DIR_X = {100, 71, 0, -71, -100, -71, 0, 71};
    private static final int[] DIR_Y = {0, 71, 100, 71, 0, -71, -100, -71};

    /** True while idle: not launched yet, or burnt out. */
    public boolean done = true;
    private final int colour;
    private final int[] x = new int[8], y = new int[8], vx = new int[8], vy = new int[8];
    /** Points in use: 1 while rising, then the burst particles. */
    private int count;
    private boolean rising;
    private boolean big;
    private int spread;
    private int life;

    public Spark(int type) {
        colour = COLOURS[type & 3];
    }

    /** Returns a random number in 0..n-1. */
    public static int nextRandom(int n) {
        return random.nextInt(n);
    }

    /**
     * Launches from a random x at the bottom edge. speed is the upward start speed (the point
     * climbs about speed * speed / 3000 px), range the particles' speed, and big doubles the
     * particle count.
     */
    public void launch(int speed, int range, boolean big) {
        // Start x is 16..111 px, in 1/100 px.
        x[0] = (16 + nextRandom(96)) * 100;
        // The bottom edge, y = 160 px.
        y[0] = 160 * 100;
        vx[0] = 0;
        vy[0] = -speed;
        count = 1;
        rising = true;
        this.big = big;
        spread = range;
        done = false;
    }

    /** Moves the points one frame; bursts at the top of the climb and ends 24 frames later. */
    public void update() {
        if (done) {
            return;
        }
        for (int i = 0; i < count; i++) {
            x[i] += vx[i];
            y[i] += vy[i];
            // Gravity is 15 while rising and 3 after the burst, so particles sink slowly. Speed
            // 600 climbs 40 frames, about 600 * 600 / 3000 = 120 px.
            vy[i] += rising ? 15 : 3;
        }
        // The burst comes when the point stops moving up.
        if (rising && vy[0] >= 0) {
            rising = false;
            count = big ? 8 : 4;
            for (int i = 0; i < count; i++) {
                // Every particle starts where the rising point stopped.
                x[i] = x[0];
                y[i] = y[0];
                // i * 8 / count uses every direction for 8 particles and every other one (right,
                // down, left, up) for 4. Range 50 gives 100, that is 1 px per frame straight and
                // 0.71 px diagonally.
                vx[i] = DIR_X[i * 8 / count] * spread / 50;
                vy[i] = DIR_Y[i * 8 / count] * spread / 50;
            }
            // The particles live 24 frames; done is set on the 24th update after the burst.
            life = 24;
        } else if (!rising && --life <= 0) {
            done = true;
        }
    }

    public void draw(Graphics g) {
        if (done) {
            return;
        }
        g.setColor(colour);
        for (int i = 0; i < count; i++) {
            // Each point is drawn as a 2x2 px square at its whole-pixel position.
            g.fillRect(x[i] / 100, y[i] / 100, 2, 2);
        }
    }
}
