import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's link portal, an outside service the game hands a link to (screen 36):
 * it shows the link given to open() and, on select, queues it in pendingUrl, which the run loop
 * hands to platformRequest.
 *
 * available: no portal is installed here, so init() leaves it false and the main menu's "more
 * games" opens the game's own browser (screens 34 and 35) instead. Only a test's own call sets it.
 */
public class LinkService {
    public static boolean available;
    /** Set on select; the run loop requests it and clears it. */
    public static String pendingUrl;
    private static String link;

    public static void init() {
        available = false;
    }

    public static void open(String code) {
        link = code;
    }

    /** Codes: 0 none, 1 up, 2 down, 3 left, 4 right, 5 select, 6 back. True closes the screen. */
    public static boolean handleInput(int code) {
        if (code == 5) {
            pendingUrl = link;
        }
        return code == 5 || code == 6;
    }

    /** Draws the link centred, broken into lines that fit the 128 px screen. */
    public static void draw(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        if (link == null) {
            return;
        }
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(0xFFFFFF);
        int y = 60;
        for (int s = 0, e; s < link.length(); s = e, y += f.getHeight()) {
            for (e = s + 1; e < link.length() && f.substringWidth(link, s, e + 1 - s) <= 124; e++) {
            }
            g.drawSubstring(link, s, e - s, 64, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
