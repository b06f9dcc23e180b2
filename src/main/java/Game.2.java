import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen 128 x 160 canvas. Which screen is drawn and updated is chosen by currentScreen.
 */
public final class Game extends Canvas implements Runnable {

    public static Sprite cursorSprite;
    public static Sprite bossSprite;
    public static int drawFlags = 0;
    public static Player effectLayer;
    /**
     * Bit set: bits 0..2 mark layers 2..4 that have been started from the level list.
     */
    public static int coins = 0;
    public static boolean paused = false;
    public static boolean finished = false;
    /**
     * Page number starting at 1. Screen 34 resets it to 1.
     */
    public static byte infoPage = 1;
    public static Image iconImage;
    public static Image backgroundImage;
    public static final String[] imagePaths = {"/igp_2.png", "/igp_3.png", "/igp_4.png", "/igp_0.png", "/igp_icon1.png",
            "/igp_icon2.png", "/igp_icon3.png", "/igp_icon4.png"};
    public static Sprite bgSprite;
    public static int[] linkFlags;
    public static int backdropIndex;
    public static int itemCursor;
    /**
     * Holds up to four item ids per backdrop. Ids start at 1038.
     */
    public static int[] itemIds = new int[4];
    public static byte currentState;
    public static byte defaultAction;
    public static int viewWidth = 128;
    public static int frameCount;
    /**
     * Read in pairs: short 2n is a level's layer, and short 2n+1 is its index into levelData.
     */
    public static short[] levelEntries;
    public static byte[] levelData;
    public static int stageIndex;
    public static int activeTrigger;
    public static int cameraX2;
    public static int cameraY2;
    public static byte[] pieceStates;
    public static byte currentSlot;
    public static Sprite[][] spriteGrid;
    public static int tickCount;
    public static Random random = new Random();
    public static Image logoImage;
    public static byte activeLayer = -1;
    public static int animFrame2 = 0;
    public static int scoreValue;
    public static int animTimer = 0;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static int loadStep = 0;
    public static SpriteSheet animation;
    public static int dialogTimer;
    public static int dialogState;
    public static int choiceIndex;
    public static String enteredName = "";
    public static int keyRow = 0;
    public static int keyColumn = 0;
    public static String[][] keyLabels;
    public static int nameHash = 0;
    public static SpriteSheet activeFont = null;
    public static int columnIndex = 0;
    public static byte currentScreen = 8;
    /**
     * Stores a screen id used as the return target of the back action.
     */
    public static byte lastKey;
    public static byte lastScene;
    public static int introFrame = -1;
    public static int newCount = 0;
    public static int linkIndex;
    public static int flagBits = 0;
    public static short actionButton;
    public static short bottomItem;
    public static final byte[] messageBytes;
    public static boolean soundEnabled;

    /**
     * Each screen both draws and handles its input inside paint, so one repaint is one update
     * step. Screen ids without a case draw nothing here.
     */
    public final void paint(Graphics g) {
        int prevScreen = currentScreen;
        int prevState = currentState;

        drawState(g);

        // Nothing more is drawn this frame once the update has switched screens.
        if (prevScreen != currentScreen || prevState != currentState) {
            return;
        }

        switch (currentScreen) {
            case 0:
                drawWorld(g);
                return;
            case 1:
            case 13:
                actionButton = (short) 17;
                bottomItem = (short) 16;
                byte b2 = 15;
                if (currentScreen == (byte) 1) {
                    b2 = 27;
                    drawWorld(g);
                    if (isActionPressed(131072, true)) {
                        loadRecord();
                        startLevel(activeLayer);
                        animTimer = 0;
                        setScreen((byte) 21);
                    } else if (isActionPressed(65536, true)) {
                        setScreen((byte) 2);
                    }
                } else {
                    if (lastKey == (byte) 0) {
                        flagBits &= ~262144;
                        drawWorld(g);
                    } else {
                        animation.setAnimation(1);
                        animation.drawCurrentFrame(g, 0, 0, 0, 0);
                    }
                    if (isActionPressed(131072, true) || isActionPressed(512, true)) {
                        if (lastKey == (byte) 19) {
                            setScreen((byte) 7);
                        } else if (columnIndex == 1) {
                            // The entry highlighted on return to screen 2 depends on whether a
                            // name has been entered, because that menu's entries shift by one.
                            if (defaultAction == (byte) 17 || defaultAction == (byte) 19 || defaultAction == (byte) 18) {
                                if (enteredName.compareTo("") != 0) {
                                    columnIndex = 2;
                                } else {
                                    columnIndex = 1;
                                }
                            } else {
                                columnIndex = 0;
                            }
                            setScreen((byte) 2);
                        } else if (columnIndex == 2) {
                            // Coming from screen 29, the level is already chosen, so the record is
                            // not reloaded and the level is not restarted.
                            if (lastScene != (byte) 29) {
                                loadRecord();
                                startLevel(activeLayer);
                            }
                            animTimer = 0;
                            setScreen((byte) 21);
                        } else if (columnIndex == 5) {
                            setScreen((byte) 7);
                        }
                    } else if (isActionPressed(65536, true)) {
                        // lastKey holds a screen id. The back action returns to the screen stored
                        // there.
                        setScreen(lastKey);
                        return;
                    }
                    drawStatusIcons(g);
                }
                g.setClip(0, 0, 128, 160);
                drawPanel(g, 5, 40, 118, 30, 1);
                drawText(g, b2, 0, 50, -1, 9, 17, 4096, 1);
                return;
            case 3:
                drawNameEntry(g);
                return;
            case 4:
                drawLevelSelect(g);
                return;
            case 5:
                g.setColor(16302263);
                g.fillRect(0, 0, 128, 160);
                drawText(g, 26, 0, 70, -1, 9, 17, 4096, 1);
                actionButton = (short) 17;
                bottomItem = (short) 16;
                drawStatusIcons(g);
                if (isActionPressed(131072, true)) {
                    // soundEnabled is set before loadSounds is called, on both the yes and the no
                    // path.
                    soundEnabled = true;
                    loadSounds(messageBytes);
                    playSound(4, 1);
                    setScreen((byte) 2);
                    return;
                }
                if (isActionPressed(65536, true)) {
                    soundEnabled = false;
                    loadSounds(messageBytes);
                    setScreen((byte) 2);
                    return;
                }
                return;
            case 6:
                int j3;
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                if (logoImage == null) {
                    // introFrame counts paint calls on this screen. With a logo, frames 0-19,
                    // 20-39 and 40-59 each show one page before moving on to screen 5. Without a
                    // logo, only one text page is shown.
                    if (introFrame < 20) {
                        int i10 = 1033;
                        // The shifts apply after the subtraction, which centres the text block
                        // vertically. Three lines of 9 px give (160 - 27) >> 1 = 66.
                        drawText(g, i10, 0, 160 - countLines(i10) * 9 >> 1, -1, 9, 17, 4096, 0);
                    } else {
                        setScreen((byte) 5);
                    }
                } else if (introFrame < 20) {
                    // Adding 35 before halving draws the logo 17 px below true centre, leaving
                    // room for the text drawn at y 40.
                    g.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, 160 - logoImage
                            .getHeight() + 35 >> 1, 0);
                    j3 = 1035;
                    drawText(g, j3, 0, 40, -1, 9, 17, 4096, 0);
                } else if (introFrame < 40) {
                    j3 = 1033;
                    drawText(g, j3, 0, 160 - countLines(j3) * 9 >> 1, -1, 9, 17, 4096, 0);
                } else if (introFrame < 60) {
                    j3 = 1034;
                    drawText(g, j3, 0, 160 - countLines(j3) * 9 >> 1, -1, 9, 17, 4096, 0);
                } else {
                    logoImage = null;
                    setScreen((byte) 5);
                }
                introFrame++;
                return;
            case 8:
                if (logoImage != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    g.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, 160 - logoImage
                            .getHeight() >> 1, 0);
                }
                // introFrame -1 loads the logo, and frame 0 loads the data chunks and caches.
                // Frames 1 to 13 only show the logo, and after that the loader screen 12 takes
                // over.
                if (introFrame == -1) {
                    if (logoImage == null) {
                        try {
                            logoImage = Image.createImage("/logo.png");
                        } catch (Exception exception) {
                        }
                    }
                } else if (introFrame == 0) {
                    loadChunk(0);
                    loadChunk(1);
                    loadCaches();
                } else if (introFrame > 13) {
                    columnIndex = 0;
                    // columnIndex is reset before the loader so later menus start from their first
                    // entry.
                    setScreen((byte) 12);
                    return;
                }
                introFrame++;
                return;
            case 9:
                drawMainMenu(g);
                return;
            case 10:
                g.setColor(16302263);
                g.fillRect(0, 0, 128, 160);
                drawText(g, 1055, 0, 70, -1, 9, 17, 4096, 1);
                actionButton = (short) 17;
                bottomItem = (short) 16;
                drawStatusIcons(g);
                if (isActionPressed(131072, true)) {
                    // Confirming deletes the stored record and goes to screen 9. The back action
                    // returns to screen 19 without deleting.
                    deleteRecord();
                    setScreen((byte) 9);
                    return;
                }
                if (isActionPressed(65536, true)) {
                    setScreen((byte) 19);
                    return;
                }
                return;
            case 11:
                runMenu(g);
                return;
            case 12:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, 160 - logoImage
                        .getHeight() >> 1, 0);
                g.setColor(0xffffff);
                g.drawRect(27, 134, 74, 7);
                g.setColor(9527245);
                // animTimer runs from 0 to 100, so the bar grows to 70 px and stays inside the 74
                // px frame drawn above.
                g.fillRect(29, 136, animTimer * 70 / 100, 4);
                // One loading step per frame, so the progress bar can advance.
                try {
                    if (animTimer < 1) {
                        loadLevelTables();
                        animTimer = 20;
                        return;
                    }
                    if (animTimer < 40) {
                        loadStateTable();
                        animTimer = 40;
                        return;
                    }
                    if (animTimer < 60) {
                        loadHeader();
                        animTimer = 60;
                        return;
                    }
                    if (animTimer < 80) {
                        loadResources();
                        animTimer = 80;
                        return;
                    }
                    if (animTimer < 100) {
                        loadRecord();
                        scanNewItems();
                        animTimer = 100;
                        return;
                    }
                    logoImage = null;
                    setScreen((byte) 6);
                    return;
                } catch (Exception x) {
                    return;
                }
            case 17:
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                for (int n = 0; n < cameraX2; n++) {
                    if (columnIndex == n) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    g.setFont(Font.getFont(0, 0, 8));
                    // Level numbers are laid out in columns of 14 rows, 40 px wide and 10 px tall.
                    // Level 15 lands at x 72, y 10.
                    g.drawString(
                            (new StringBuffer("")).append(n).toString(),
                            32 + 40 * (n / 14),
                            0 + 10 * (n % 14),
                            0);
                }

                actionButton = 11;
                bottomItem = 8;
                drawStatusIcons(g);
                if (isActionPressed(4098, false)) {
                    columnIndex++;
                } else if (isActionPressed(65, false)) {
                    columnIndex += cameraX2 - 1;
                }
                // Moving up adds cameraX2 - 1, which equals -1 modulo cameraX2, so the remainder
                // here stays in 0..cameraX2-1 without going negative. With cameraX2 = 5 and
                // columnIndex 0, up gives 4. A cameraX2 of 0 would throw ArithmeticException here.
                columnIndex %= cameraX2;
                if (isActionPressed(393728, true)) {
                    cameraY2 = columnIndex;
                    // levelEntries holds two shorts per level. Entry 2n is the layer passed to
                    // startLevel, and entry 2n+1 is the trigger index into levelData read below.
                    startLevel(levelEntries[cameraY2 << 1]);
                    if (activeLayer >= 2 && activeLayer <= 4) {
                        paused = true;
                        // Subtraction binds tighter than the shift, so layers 2, 3 and 4 set bits
                        // 0, 1 and 2 of coins.
                        coins |= 1 << activeLayer - 2;
                    } else {
                        paused = false;
                    }
                    activeTrigger = levelEntries[(cameraY2 << 1) + 1];
                    currentSlot = levelData[activeTrigger];
                    for (int n = 0; n < pieceStates.length; n++) {
                        pieceStates[n] = 3;
                    }
                    animTimer = 0;
                    setScreen((byte) 21);
                    return;
                }
                if (isActionPressed(65536, true)) {
                    columnIndex = 0;
                    setScreen((byte) 19);
                    return;
                }
                return;
            case 19:
                // Without an entered name the menu has 7 entries and a different text block,
                // otherwise 8.
                if (enteredName.compareTo("") == 0) {
                    drawMenuItems(g, 42, 7, 1025);
                    handleMenuKeys(7, false);
                } else {
                    drawMenuItems(g, 42, 8, 1024);
                    handleMenuKeys(8, true);
                }
                g.setClip(0, 0, 128, 160);
                drawStatusIcons(g);
                return;
            case 21:
                actionButton = -1;
                bottomItem = -1;
                drawGameField(g);
                drawStatusIcons(g);
                return;
            case 29:
                drawMenuItems(g, 42, 3, 89);
                actionButton = 11;
                bottomItem = 8;
                drawStatusIcons(g);
                if (isActionPressed(393728, true)) {
                    paused = false;
                    lastScene = 29;
                    playSound(0, 1);
                    // Entries 0..2 pick layers 2..4. The selection wraps in both directions below.
                    switch (columnIndex) {
                        case 0:
                            activeLayer = 2;
                            break;
                        case 1:
                            activeLayer = 3;
                            break;
                        case 2:
                            activeLayer = 4;
                            break;
                        default:
                            break;
                    }
                    setScreen((byte) 21);
                    return;
                }
                if (isActionPressed(65, true)) {
                    columnIndex--;
                    if (columnIndex < 0) {
                        columnIndex = 2;
                        return;
                    }
                    break;
                } else if (isActionPressed(4098, true)) {
                    columnIndex++;
                    if (columnIndex == 3) {
                        columnIndex = 0;
                        return;
                    }
                    break;
                } else if (isActionPressed(65536, true)) {
                    if (enteredName.compareTo("") != 0) {
                        columnIndex = 2;
                    } else {
                        columnIndex = 1;
                    }
                    setScreen((byte) 19);
                    return;
                }
                return;
            case 30:
                animation.setAnimation(0);
                animation.drawAnimated(g, 0, 0, 0, 0);
                if (animFrame2 % 10 < 5) {
                    drawGlyphsAt(g, 18, 64, 120, 17, 16384, 0);
                }
                actionButton = -1;
                bottomItem = -1;
                drawStatusIcons(g);
                if (hasPendingActions(true)) {
                    setScreen((byte) 19);
                    return;
                }
                return;
            case 31:
                drawTitleScreen(g);
                g.setClip(0, 0, 128, 160);
                actionButton = (short) (infoPage != 1 ? -1 : 11);
                bottomItem = (short) (infoPage != 1 ? 9 : -1);
                drawStatusIcons(g);
                if (isActionPressed(65536, true)) {
                    // dialogTimer is reset on every back press, whether or not the screen changes.
                    dialogTimer = 130;
                    // When finished, the first back press only turns to page 2. On page 2 the back
                    // key does nothing further.
                    if (finished && infoPage == 1) {
                        infoPage++;
                        return;
                    }
                    if (!finished) {
                        setScreen((byte) 19);
                        return;
                    }
                }
                return;
            case 32:
                drawSelectionScreen(g);
                if (isActionPressed(260, true)) {
                    choiceIndex--;
                    // choiceIndex wraps within 0..9.
                    if (choiceIndex < 0) {
                        choiceIndex = 9;
                        return;
                    }
                    break;
                } else if (isActionPressed(1032, true)) {
                    choiceIndex++;
                    if (choiceIndex >= 10) {
                        choiceIndex = 0;
                        return;
                    }
                    break;
                } else if (isActionPressed(65536, true)) {
                    setScreen(lastKey);
                    return;
                }
                return;
            case 34:
                infoPage = 1;
                drawGameField(g);
                // One loading step per frame.
                try {
                    if (animTimer < 1) {
                        linkFlags = new int[3];
                        linkFlags = buildBitmask(Config.linkData);
                        // Each step jumps animTimer just past the next threshold (24, 49, 99,
                        // 100), so one step runs per frame.
                        animTimer = 24;
                        return;
                    }
                    if (animTimer < 25) {
                        resourceStream = "/i".getClass()
                                .getResourceAsStream("/i");
                        dataStream = new DataInputStream(resourceStream);
                        // A value is read from the head of the stream before the per-entry loop.
                        // loadImages and loadSpriteData are then called until they return false.
                        readValue(dataStream, 0);
                        while (loadImages(linkFlags, dataStream))
                            ;
                        dataStream.close();
                        dataStream = null;
                        resourceStream = null;
                        animTimer = 49;
                        return;
                    }
                    if (animTimer < 50) {
                        resourceStream = "/b".getClass()
                                .getResourceAsStream("/b");
                        dataStream = new DataInputStream(resourceStream);
                        readValue(dataStream, 0);
                        while (loadSpriteData(linkFlags, dataStream))
                            ;
                        dataStream.close();
                        dataStream = null;
                        resourceStream = null;
                        animTimer = 99;
                        return;
                    }
                    if (animTimer < 100) {
                        bgSprite = Sprite.create(41);
                        animTimer = 100;
                        return;
                    }
                    backdropIndex = 0;
                    // At least one of indexes 0..3 must satisfy hasEntry. Otherwise this search
                    // never finds a backdrop.
                    for (; !hasEntry(backdropIndex); backdropIndex++)
                        ;
                    backgroundImage = null;
                    try {
                        backgroundImage = Image
                                .createImage(imagePaths[backdropIndex]);
                    } catch (Exception exception1) {
                    }
                    setScreen((byte) 35);
                    return;
                } catch (Exception y) {
                    return;
                }
            case 35:
                g.setClip(0, 0, 128, 160);
                if (backdropIndex == 0 || backdropIndex == 1 || backdropIndex == 2) {
                    drawGradientBackground(g);
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(backgroundImage, 64, 116, 0x20 | 1);
                    int titleId = 1042 + backdropIndex;
                    drawText(g, titleId, 0, 121, -1, 9, 17, 4096 | 2, 0);
                } else if (backdropIndex == 3) {
                    drawGradientBackground(g);
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(backgroundImage, 64, 10, 0x10 | 1);
                    drawGlyphsAt(g, 1037, 64, 45, 17, 16384, 2);
                }
                int numLinks;
                if ((numLinks = countUrls(backdropIndex)) > 0) {
                    for (int n = 0; n < numLinks; n++) {
                        // Rows are 20 px apart, counted from item id 1038, and two-line labels are
                        // raised 5 px instead of 1. Item 1039 with one line is drawn at y 58 + 1 +
                        // 20 + 10 - 1 = 88.
                        drawText(g, itemIds[n], 16 + 18, 58 + 1 + (itemIds[n] - 1038) * 20 + 10 - (countLines(itemIds[n]) > 1 ? 5 : 1), -1, 7, 18 - 12, 4096 | 2, 0);
                        drawIcon(g, n);
                    }
                    g.setColor(0xff0000);

                    // The row for item 1040 gets a wider highlight box than the other rows.
                    if (itemIds[itemCursor] - 1038 == 2) {
                        g.drawRect(5, 58 + (itemIds[itemCursor] - 1038) * 20, 120, 22);
                        g.drawRect(6, 59 + (itemIds[itemCursor] - 1038) * 20, 118, 20);
                    } else {
                        g.drawRect(15, 58 + (itemIds[itemCursor] - 1038) * 20, 98, 22);
                        g.drawRect(16, 59 + (itemIds[itemCursor] - 1038) * 20, 96, 20);
                    }
                    // linkIndex packs the backdrop and the selected row: backdrop 2 with item 1039
                    // gives 2 * 10 + 1 = 21.
                    linkIndex = backdropIndex * 10 + itemIds[itemCursor] - 1038;
                }
                if (hasWebLink(backdropIndex) && animFrame2 % 8 < 4) {
                    g.setColor(0xff0000);
                    g.fillRect(23, 65, 82, 30);
                    drawText(g, 1045, 64, 73, -1, 9, 3, 4096 | 2, 0);
                }
                if (newCount > 1) {
                    bgSprite.setAnimAt(0, animFrame2, 64, 80);
                    bgSprite.drawFrame(g, true);
                }
                bgSprite.setAnimAt(1, 0, 64, 80);
                bgSprite.drawFrame(g, true);
                if (hasUrlEntry(backdropIndex)) {
                    bgSprite.setAnimAt(2, 0, 64, 80);
                    bgSprite.drawFrame(g, true);
                }
                if (isActionPressed(1032, true)) {
                    int n = backdropIndex + 1;
                    if (n >= 4) {
                        n = 0;
                    }
                    // Steps forward with wrap-around until it finds an index with an entry. If no
                    // index 0..3 has one, this loop never ends.
                    while (!hasEntry(n)) {
                        n++;
                        if (n >= 4) {
                            n = 0;
                        }
                    }
                    backdropIndex = n;
                    backgroundImage = null;
                    try {
                        backgroundImage = Image
                                .createImage(imagePaths[backdropIndex]);
                    } catch (Exception exception2) {
                    }
                    itemCursor = 0;
                    return;
                }
                if (isActionPressed(260, true)) {
                    int n = backdropIndex - 1;
                    if (n < 0) {
                        n = 3;
                    }
                    // Same wrap-around search as the forward step, but moving backward from 3 to
                    // 0.
                    while (!hasEntry(n)) {
                        n--;
                        if (n < 0) {
                            n = 3;
                        }
                    }
                    backdropIndex = n;
                    backgroundImage = null;
                    try {
                        backgroundImage = Image
                                .createImage(imagePaths[backdropIndex]);
                    } catch (Exception exception3) {
                    }
                    itemCursor = 0;
                    return;
                }
                if (isActionPressed(4098, true)) {
                    numLinks = countUrls(backdropIndex);
                    itemCursor++;

                    // The item cursor is clamped at the ends and does not wrap, unlike the
                    // backdrop selection.
                    if (itemCursor >= numLinks) {
                        itemCursor = numLinks - 1;
                        return;
                    }
                    break;
                }
                if (isActionPressed(65, true)) {
                    numLinks = countUrls(backdropIndex);
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = 0;
                        return;
                    }
                    break;
                }
                if (isActionPressed(65536, true)) {
                    backgroundImage = null;
                    // The backdrop image and sprite are released on leaving and are rebuilt by
                    // screen 34 on the next visit.
                    bgSprite = null;
                    if (enteredName.compareTo("") != 0) {
                        columnIndex = 3;
                    } else {
                        columnIndex = 2;
                    }
                    setScreen((byte) 2);
                    return;
                }
                if (isActionPressed(393728, true)) {
                    // The confirm key only opens a link when the current backdrop has a URL entry.
                    if (hasUrlEntry(backdropIndex)) {
                        openUrl(linkIndex);
                        return;
                    }
                }
                return;
            case 36:
                int n = 0;
                boolean flag = false;
                if (isActionPressed(65, true)) {
                    n = 1;
                } else if (isActionPressed(4098, true)) {
                    n = 2;
                } else if (isActionPressed(260, true)) {
                    n = 3;
                } else if (isActionPressed(1032, true)) {
                    n = 4;
                } else if (isActionPressed(65536, true)) {
                    n = 6;
                } else if (isActionPressed(393728, true)) {
                    n = 5;
                }
                // Input is mapped to codes 1..6 before handing it over. A true result ends the
                // screen and returns to screen 2.
                flag = AppConfig.handleInput(n);
                AppConfig.draw(g);
                if (flag) {
                    columnIndex = 2;
                    setScreen((byte) 2);
                    return;
                }
                return;
        }
    }

    /**
     * Name entry screen: a 5 x 9 on-screen keyboard with wrap-around cursor movement. The name is
     * capped at 7 characters.
     */
    private static void drawNameEntry(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(16302263);
        g.fillRect(0, 0, 128, 160);
        drawBackground(g);
        drawPanel(g, 5, 60, 118, 68, 0);

        g.setColor(9462221);
        g.drawRect(20, 43, 87, 13);
        g.setColor(16768274);
        g.fillRect(21, 44, 86, 12);
        // Highlight cell offset to line up with the glyph drawn at 12 + col * 12, 68 + row * 12.
        int tx0 = 12 + keyColumn * 12 - 4;
        int ty0 = 68 + keyRow * 12 - 3;
        g.setColor(16755152);
        g.drawRect(tx0, ty0, 13, 13);
        g.setColor(16302263);
        g.fillRect(tx0, ty0, 13, 13);
        int gsw = measureText(1052, 4096) + 0;
        // Panel width is the measured title width, centred by (128 - width) >> 1.
        drawPanel(g, 128 - gsw >> 1, 22, gsw, 15, 0);
        drawGlyphsAt(g, 1052, 64, 26, 17, 4096, 1);
        drawString(g, enteredName, 64, 46, 17, 4096, 1);
        // Keyboard cells holding "-1" are empty and skipped by the cursor.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 9; col++) {
                if (keyLabels[row][col] != "-1") {
                    drawString(g, keyLabels[row][col], 12 + col * 12, 68 + row * 12, 20, 4096, 1);
                }
            }
        }
        actionButton = 11;
        if (enteredName.length() > 0) {
            bottomItem = 9;
        } else {
            bottomItem = -1;
        }
        drawStatusIcons(g);

        if (isActionPressed(1032, false)) {
            int col = keyColumn + 1;
            if (col >= 9) {
                col = 0;
            }
            // Cursor moves skip empty cells and wrap. The loop ends at the latest when it comes
            // back to the current cell, because moves never stop on an empty one.
            while (keyLabels[keyRow][col] == "-1") {
                col++;
                if (col >= 9) {
                    col = 0;
                }
            }
            keyColumn = col;
            clearKeys();
        } else if (isActionPressed(260, false)) {
            int col = keyColumn - 1;
            if (col < 0) {
                col = 8;
            }
            while (keyLabels[keyRow][col] == "-1") {
                col--;
                if (col < 0) {
                    col = 8;
                }
            }
            keyColumn = col;
            clearKeys();
        } else if (isActionPressed(65, false)) {
            int row = keyRow - 1;
            if (row < 0) {
                row = 4;
            }
            while (keyLabels[row][keyColumn] == "-1") {
                row--;
                if (row < 0) {
                    row = 4;
                }
            }
            keyRow = row;
            clearKeys();
        } else if (isActionPressed(4098, false)) {
            int row = keyRow + 1;
            if (row >= 5) {
                row = 0;
            }
            while (keyLabels[row][keyColumn] == "-1") {
                row++;
                if (row >= 5) {
                    row = 0;
                }
            }
            keyRow = row;
            clearKeys();
        } else if (isActionPressed(262656, true)) {
            // Cell (4, 8) acts as delete. Deleting on an empty name does nothing.
            if (keyRow == 4 && keyColumn == 8) {
                if (enteredName.length() > 0) {
                    enteredName = enteredName.substring(0, enteredName.length() - 1);
                }
            } else if (enteredName.length() < 7) {
                enteredName = (new StringBuffer(String.valueOf(enteredName))).append(keyLabels[keyRow][keyColumn]).toString();
            }
        } else if (isActionPressed(131072, true) && enteredName.compareTo("") != 0) {
            // The keyboard table is dropped when leaving this screen, so it must be rebuilt before
            // screen 3 is shown again.
            keyLabels = (String[][]) null;
            columnIndex = 0;
            byte[] nameBytes = enteredName.getBytes();
            nameHash = 0;
            // nameHash is the sum of the character widths of the name. The first character is
            // measured with style 4098 and the rest with 4097.
            for (int i = 0; i < enteredName.length(); i++) {
                if (i == 0) {
                    nameHash += charWidth((char) (nameBytes[i]), 4098);
                } else {
                    nameHash += charWidth((char) (nameBytes[i]), 4097);
                }
            }
            // The font is loaded once and kept for later confirmations.
            if (activeFont == null) {
                resourceStream = "".getClass().getResourceAsStream("/candidate_horse.gli");
                dataStream = new DataInputStream(resourceStream);
                activeFont = new SpriteSheet();
                activeFont.load(dataStream);
                try {
                    dataStream.close();
                    dataStream = null;
                } catch (IOException ex) {
                }
                activeFont.selectAnimation(0, 1);
            }
            setScreen((byte) 4);
        } else if (isActionPressed(65536, true)) {
            // Backing out clears the name, so later menus take the no-name branch.
            enteredName = "";
            keyLabels = (String[][]) null;
            setScreen((byte) 9);
        }
    }
}
