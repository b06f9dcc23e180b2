import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

    private static final int CF_FRESH = 0x4000;

    public static Sprite hudPanel;
    public static Sprite cannonSprite;
    public static Sprite cursorSprite;
    public static Sprite backdrop;
    public static Sprite boardPanel;
    public static Sprite bossSprite;
    public static Sprite selectedSprite;
    public static int gameTime = 0;
    public static Sprite bgSprite;
    public static Sprite effectSprite;
    public static Player effectLayer;
    public static int coins = 0;
    public static boolean finished = false;
    public static boolean gamePaused = false;
    public static Image cursorImage;
    public static final String[] imagePaths = {"/igp_2.png", "/igp_3.png", "/igp_4.png", "/igp_0.png", "/igp_icon1.png",
            "/igp_icon2.png", "/igp_icon3.png", "/igp_icon4.png"};
    public static Sprite iconSprite;
    public static int[] digitBuffer;
    public static int[] itemIds = new int[4];
    public static byte defaultAction;
    public static int objectCount = 128;
    public static Sprite[] unitSprites = new Sprite[128];
    public static short[][] cellCodes;
    public static short[] levelEntries;
    public static byte[] levelData;
    public static int firstLevel;
    public static int activeTrigger;
    public static int cameraY2;
    public static boolean forceTransition = false;
    public static byte[] pieceStates;
    public static byte currentSlot;
    public static Sprite[][] spriteGrid;
    public static int actorCount;
    public static Random random = new Random();
    public static Image logoImage;
    public static byte activeLayer = -1;
    public static int animFrame2 = 0;
    public static int animTimer = 0;
    public static boolean loading = true;
    public static DataInputStream dataStream;
    public static boolean loadHeader = true;
    public static Image backgroundImage2;
    public static SpriteSheet animation;
    public static Image gameOverImage;
    public static int dialogTimer;
    public static int bestScore;
    public static String enteredName = "";
    public static int keyRow = 0;
    public static int keyColumn = 0;
    public static String[][] keyLabels;
    public static SpriteSheet characterPreview = null;
    public static int pauseTimer = 0;
    public static int revealProgress = 0;
    public static int rating;
    public static int columnIndex = 0;
    public static byte currentScreen = 8;
    public static byte lastKey;
    public static byte pendingMode;
    public static int loadingFrame;
    public static short selectedLevel;
    public static int introFrame = -1;
    public static boolean hasEnding = false;
    public static int newCount = 0;
    public static int pendingRow;
    public static Image downloadIcon;
    public static int lastScene = 0;
    public static int pendingAction = -1;
    public static int menuScroll;
    public static int cursorIndex = 0;
    public static int animFrame;
    public static int itemCount;
    public static short actionButton;
    public static short border;
    public static int loadFrame;
    public static boolean musicOn;
    public static int[] levelCounters;
    public static int[] rankIcons;
    public static int[] rankThresholds;
    public static int animSubTick;

    private static void drawMainMenu(Graphics g) {
        g.setClip(0, 0, 128, 160);

        g.setColor(16302263);
        g.fillRect(0, 0, 128, 160);
        drawBackground(g);

        // The panel is centred on the 128 pixel width using the tip text's measured width.
        int gameOverPanelWidth = getTipWidth(1053, 4096) + 0;
        drawPanel(g, (128 - gameOverPanelWidth) >> 1, 40, gameOverPanelWidth, 15, 0);

        drawGlyphsAt(g, 1053, 64, 44, 17, 4096, 1);

        drawPanel(g, 39, 65, 50, 50, 0);
        hudPanel.setAnimAt(1 + lastScene, 0, 18, 112);
        hudPanel.drawFrame(g, true);
        if (isActionPressed(4|256, true)) {
            // Adding 2 under % 3 steps back one of the three scenes, so 0 becomes 2.
            lastScene += 2;
        } else if (isActionPressed(8|1024, true)) {
            lastScene++;
        }
        lastScene %= 3;

        hudPanel.setAnimAt(14, animFrame2, 14, 80);
        hudPanel.drawFrame(g, true);
        hudPanel.setAnimAt(16, animFrame2, 128 - 12, 80);
        hudPanel.drawFrame(g, true);

        actionButton = 11;
        border = 9;
        drawStatusIcons(g);

        if (isActionPressed(512|131072|262144, true)) {
            setScreen((byte) 3);
        } else if (isActionPressed(65536, true)) {
            setScreen((byte) 19);
        }
    }

    private static void drawLevelSelect(Graphics g) {
        g.setClip(0, 0, 128, 160);

        g.setColor(16302263);
        g.fillRect(0, 0, 128, 160);
        drawBackground(g);

        g.setColor(16768274);
        g.fillRect(14, 43, 100, 14);

        drawPanel(g, 14, 61, 100, 74, 0);
        characterPreview.setFrame(columnIndex);
        characterPreview.drawAt(g, 0, 24, 65, 0);

        hudPanel.setAnimAt(14, animFrame2, 0 + 8, 128 - 31);
        hudPanel.drawFrame(g, true);
        hudPanel.setAnimAt(16, animFrame2, 128 - 8, 128 - 31);
        hudPanel.drawFrame(g, true);

        actionButton = 11;
        border = 9;
        drawStatusIcons(g);

        // 标题
        int titlePanelWidth = getTipWidth(1054, 4096) + 0;
        drawPanel(g, (128 - titlePanelWidth) >> 1, 22, titlePanelWidth, 15, 0);
        drawGlyphsAt(g, 1054, 64, 27, 17, 4096, 1);
        drawGlyphsAt(g, 1048 + columnIndex, 64, 46, 17, 4096, 1);

        if (isActionPressed(8|1024, true)) {
            columnIndex++;
            // Four characters, wrapping from 3 to 0 and from 0 to 3. The title glyph is 1048 +
            // columnIndex.
            if (columnIndex >= 4) {
                columnIndex = 0;
            }
        } else if (isActionPressed(4|256, true)) {
            columnIndex--;
            if (columnIndex < 0) {
                columnIndex = 3;
            }
        } else if (isActionPressed(512|131072|262144, true)) {
            startLevel(-1);
            backdrop.pose = (byte) columnIndex;
            // Releases the preview sheet. Re-entering this screen needs it to be set again before
            // setFrame is called.
            characterPreview = null;
            activeTrigger = firstLevel;
            cameraY2 = 0;
            activeLayer = (byte) cellCodes[activeTrigger][0];
            currentSlot = levelData[activeTrigger];
            // Every piece starts in state 3 for a new game.
            for (int i = 0; i < pieceStates.length; i++) {
                pieceStates[i] = 3;
            }
            finished = false;
            // The record is saved before switching to the loading screen.
            saveRecord();
            setScreen((byte) 21);
        } else if (isActionPressed(65536, true)) {
            setScreen(lastKey);
        }
    }

    private static void drawScoreDisplay(Graphics g) {
        drawBackdrop(g);

        // the level code packs four decimal digits
        final int totalScore = cellCodes[activeTrigger][12];
        // For example, 1234 gives ones 4, tens 3, hundreds 2 and thousands 1.
        int ones = totalScore % 10;
        int upperTens = totalScore / 10;
        int tens = upperTens % 10;
        int upperHundreds = upperTens / 10;
        int hundreds = upperHundreds % 10;
        int thousands = upperHundreds / 10;
        // Poses are read from pieceStates starting thousands slots before currentSlot, clamped to
        // 0. pieceStates must reach index currentSlot - thousands + thousands + hundreds - 1.
        int rem = currentSlot - thousands;
        int x = 15;
        for (int i = 0; i < thousands + hundreds; i++) {
            if (rem < 0) {
                rem = 0;
            }
            cannonSprite.pose = pieceStates[rem++];
            int anim = 3;
            // When tens is 0, the last of the first thousands cannons flickers to pose 3 on even
            // ticks for the first 12 ticks, then switches to animation 4.
            if ((i == thousands - 1) && (tens == 0)) {
                if (animTimer < 12) {
                    anim = 3;
                    if ((animTimer & 1) == 0) {
                        cannonSprite.pose = 3;
                    }
                } else {
                    anim = 4;
                }
            }
            cannonSprite.setAnimAt(anim, animFrame2, x, 128 - 13);
            cannonSprite.drawFrame(g, true);
            x += 20;
        }
        if (tens > 0) {
            cannonSprite.pose = (byte) (rating < 3 ? rating - 1 : 2);
        } else {
            cannonSprite.pose = 3;
        }
        cannonSprite.setAnimAt(tens > 0 ? 1 : 0, animFrame2, (128 >> 1), 128 - 38);
        cannonSprite.drawFrame(g, true);
        g.setClip(0, 0, 128, 160);
        drawGlyphsAt(g, 1254 + ones, 64, 55, 17, 4096, 0);
    }

    private static void drawGameField(Graphics g) {
        g.setColor(16302263);
        g.fillRect(0, 0, 128, 142);

        backdrop.posX = (128 >> 1);
        backdrop.posY = 43;
        // Once the backdrop animation ends, loadFrame counts down one per frame, and loading is
        // set when it reaches 0.
        if (backdrop.animDone) {
            loadFrame--;
            if (loadFrame <= 0) {
                loading = true;
            }
        }
        backdrop.advanceFrame();
        backdrop.drawFrame(g, true);

        int i2;
        // The tip glyph switches to its odd partner from tick 35 on.
        if (animTimer >= 0 && animTimer < 35) {
            i2 = loadingFrame << 1;
        } else {
            i2 = (loadingFrame << 1) + 1;
        }
        drawGlyphs(g, 28 + i2, 0, 60, -1, 9, 17, 4096, 1);

        drawGlyphsAt(g, 12, 64, 130, 17, 4096, 2);

        g.setClip(0, 0, 128, 160);
        g.setColor(16768274);
        g.fillRect(0, 140, 128, 2);
        g.setColor(16755152);
        g.fillRect(0, 142, 128, 18);
        // Another footer image appears every 8 ticks, 13 pixels apart. Odd positions sit 6 pixels
        // lower.
        int offset = animTimer >> 3;
        for (int i = 0; i <= offset; i++) {
            g.drawImage(gameOverImage, 2 + i * 13, 143 + ((i & 1) * 6), 0);
        }
    }

    private static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(16302263);
        g.fillRect(0, 43, 128, 2);
        g.setColor(0x000000);
        g.fillRect(0, 45, 128, 80);
        g.setColor(16302263);
        g.fillRect(0, 125, 128, 2);
    }

    private static void drawRevealPanel(Graphics g) {
        drawPanel(g, 4, 42, 120, 86, 1);
        if (pauseTimer >= 6) {
            g.setColor(9527245);
            g.drawLine(6, 110, 109, 110);
        }

        drawGlyphsAt(g, 64, GameData.centerX, 45, 17, 4096, 2);
        // Rows before pauseTimer are already fully counted and are drawn with their final value.
        // levelCounters and GameData.scoreWeights must hold at least 7 entries.
        for (int i = 0; i <= pauseTimer - 1 && i < 7; i++) {
            int x = 123;
            int y = 55 + i * 9;
            int style = 1;
            if (i == 6) {
                x = 108;
                y = 113;
                style = 2;
            }
            drawGlyphsAt(g, 19 + i, 6, y, 20, 4096, style);
            if (i < 6) {
                drawString(g, "*", 128 - 65, y, 20, 4096, 2);
                drawScreen(g, levelCounters[0 + i], 128 - 57, y, 20, 4096, 2);
            }
            drawScreen(g, levelCounters[0 + i] * GameData.scoreWeights[i], x, y, 24, 4096, style);
        }

        if (pauseTimer < 7) {
            final int scoreValue = levelCounters[0 + pauseTimer] * GameData.scoreWeights[pauseTimer];
            int x, y;
            int style;

            if (pauseTimer == 6) {
                x = 108;
                y = 113;
                style = 2;
                // Row 6 counts up in steps of a 25th of its value, other rows in steps of a 5th,
                // so the total takes about 25 frames and each row about 5. A row whose value is 0
                // advances on the same frame.
                revealProgress += scoreValue / 25;
            } else {
                x = 123;
                y = 55 + pauseTimer * 9;
                style = 1;
                revealProgress += scoreValue / 5;
            }
            drawGlyphsAt(g, 19 + pauseTimer, 6, y, 20, 4096, style);
            if (pauseTimer < 6) {
                drawString(g, "*", 128 - 65, y, 20, 4096, 2);
                drawScreen(g, levelCounters[0 + pauseTimer], 128 - 57, y, 20, 4096, 2);
            }
            drawScreen(g, revealProgress, x, y, 24, 4096, style);
            if (revealProgress >= scoreValue) {
                pauseTimer++;
                revealProgress = 0;
            }
        }

        // After the seventh row, pauseTimer keeps rising as a frame count. Below 23 the cannon
        // blinks on (animFrame2 % 6) < 3, and from 23 on it stays drawn.
        if (pauseTimer >= 7) {
            int ones = cellCodes[activeTrigger][12] % 10;
            pauseTimer++;
            if ((pauseTimer < 23 && ((animFrame2 % 6) < 3)) || pauseTimer >= 23) {
                int pose;
                if (ones == 0) {
                    pose = 4;
                    cannonSprite.pose = pieceStates[currentSlot];
                } else {
                    pose = 1;
                    cannonSprite.pose = (byte) (rating < 3 ? rating - 1 : 2);
                }
                cannonSprite.setAnimAt(pose, ((animFrame2 % 6) < 3 ? 0 : animFrame2), 118, 127);
                cannonSprite.drawFrame(g, true);
            }
        }

        border = 9;
    }

    private static void drawSettingsPanel(Graphics g) {
        drawPanel(g, 4, 42, 120, 86, 1);

        int offsetY = 44;
        drawGlyphsAt(g, 65, GameData.centerX, 44, 17, 4096, 2);
        offsetY += 9;
        offsetY += 5;

        // Drawn from index 4 down to 0, so ranks show as 1..5 from the top, 12 pixels apart.
        for (int i = 5 - 1; i >= 0; i--) {
            if (rankIcons[i] == -1) {
                // the entry being typed blinks
                if ((animFrame2 % 10) < 5) {
                    drawScreen(g, 5 - i, 10, offsetY, 20, 4096, 2);
                    drawString(g, enteredName, 16 + 9,
                            offsetY, 20, 4096, 2);
                    drawScreen(g, rankThresholds[i], (128 - 12), offsetY, 24, 4096, 2);
                }
            } else {
                drawScreen(g, 5 - i, 10, offsetY, 20, 4096, 1);
                drawGlyphsAt(g, rankIcons[i], 16 + 9, offsetY, 20, 4096, 1);
                drawScreen(g, rankThresholds[i] + 1, (128 - 12), offsetY, 24, 4096, 1);
            }
            offsetY += 12;
        }

        actionButton = -1;
        border = 87;
    }

    private static void drawItemInfo(Graphics g, int startY) {
        // The panel grows by 9 pixels for each line of the text, counting one line beyond what
        // countLines returns.
        int h = (countLines(animFrame) + 1) * 9;
        drawPanel(g, 4, 60, 128 - 8, 10 + h + startY, 1);
        drawGlyphs(g, animFrame, 0, 64, -1, 9, 17, 4096, 1);
        hudPanel.setAnimAt(19, animFrame2, 128 - 39, 65 + h + startY);
        hudPanel.drawFrame(g, true);
        // Texts 1076 and 1077 show cursor frame 1 beside them, and text 1107 shows frame 13.
        if (animFrame == 1000 + 77 || animFrame == 1000 + 76) {
            cursorSprite.setAnimAt(1, 0, 68, 65 + h);
            cursorSprite.drawFrame(g, true);
        } else if (animFrame == 1000 + 107) {
            cursorSprite.setAnimAt(13, 0, 68, 65 + h);
            cursorSprite.drawFrame(g, true);
        }
    }

    private static void handleMenuInput() {
        if (isActionPressed(2 | 4096, true)) {
            columnIndex++;
        } else if (isActionPressed(1 | 64, true)) {
            // Adding 5 under % 6 steps back one of the six entries, so 0 becomes 5.
            columnIndex += 5;
        }
        columnIndex %= 6;
        // The back action returns to a state chosen by activeLayer 2, 3 or 4, otherwise to
        // defaultAction.
        if (isActionPressed(65536, true)) {
            if (activeLayer == 3) {
                setGameState((byte) 18, 0);
            } else if (activeLayer == 2) {
                setGameState((byte) 17, 0);
            } else if (activeLayer == 4) {
                setGameState((byte) 19, 0);
            } else {
                setGameState(defaultAction, 0);
            }
        } else if (isActionPressed(512 | 131072 | 262144, true)) {
            // Entries 1, 2 and 5 all open screen 13. Entry 3 toggles music, and entry 4 opens
            // screen 32.
            if (columnIndex == 0) {
                setGameState(defaultAction, 0);
            } else if (columnIndex == 3) {
                musicOn = !musicOn;
                if (musicOn) {
                    playSound(0, 1);
                } else {
                    deallocateSound(-1);
                }
            } else if (columnIndex == 4) {
                setScreen((byte) 32);
            } else if (columnIndex == 1 || columnIndex == 2 || columnIndex == 5) {
                setScreen((byte) 13);
            }
        } else if (isActionPressed(4 | 256 | 1024 | 8, true)) {
            // Sideways input only affects the music entry.
            if (columnIndex == 3) {
                musicOn = !musicOn;
                if (musicOn) {
                    playSound(0, 1);
                } else {
                    deallocateSound(-1);
                }
            }
        }
    }

    private static void handleLevelInput() {
        int maxLevels = 3;
        // Bit 0 of coins wins over bit 2, which wins over bit 1. With none of these bits set,
        // maxLevels stays 3.
        if (((coins >> 0) & 1) != 0) {
            maxLevels = 3;
        } else if (((coins >> 2) & 1) != 0) {
            maxLevels = 2;
        } else if (((coins >> 1) & 1) != 0) {
            maxLevels = 1;
        }
        if (isActionPressed(2 | 4 | 256 | 4096, true)) {
            columnIndex--;
            if (columnIndex < 0) {
                columnIndex = maxLevels - 1;
            }
        } else if (isActionPressed(8 | 1024 | 1 | 64, true)) {
            columnIndex++;
            if (columnIndex >= maxLevels) {
                columnIndex = 0;
            }
        } else if (isActionPressed(512 | 131072 | 262144, true)) {
            pendingMode = 7;
            // Every unit of kind 42 whose attributes[2] matches the column starts its level. If
            // several match, startLevel and setScreen run once per match. Each of the first
            // objectCount slots must hold a sprite.
            for (int i = 0; i < objectCount; i++) {
                Sprite spr = unitSprites[i];
                if (spr.kind == 42 && spr.attributes[2] == columnIndex) {
                    // attributes[1] values -1, 0, 1 and 2 map to levels 0, 2, 3 and 4. Any other
                    // value skips startLevel but still resets the timer and switches screen.
                    switch (spr.attributes[1]) {
                        case -1:
                            startLevel(0);
                            break;
                        case 0:
                            startLevel(2);
                            break;
                        case 1:
                            startLevel(3);
                            break;
                        case 2:
                            startLevel(4);
                            break;
                        default:
                            break;
                    }
                    animTimer = 0;
                    setScreen((byte) 21);
                }
            }

        }
    }

    private static void handleOptionInput() {
        if (isActionPressed(4 | 256 | 1024 | 8, true)) {
            // Toggles between 0 and 1 whichever direction is pressed.
            columnIndex = (columnIndex + 1) & 1;
        } else if (isActionPressed(512 | 131072 | 262144, true)) {
            if (columnIndex == 0) {
                if (activeLayer <= 4) {
                    // The activeTrigger >= 0 test guards the row lookups. If the current trigger
                    // is of type 2 and the row it points to (column 3) already belongs to
                    // selectedLevel, only a transition is flagged instead of reloading the level.
                    if (activeTrigger >= 0 && cellCodes[activeTrigger][2] == 2 && cellCodes[cellCodes[activeTrigger][3]][0] == selectedLevel) {
                        forceTransition = true;
                    } else {
                        startLevel(selectedLevel);
                        animTimer = 0;
                        setScreen((byte) 21);
                    }
                }
            } else if (columnIndex == 1) {
                setGameState((byte) 0, 0);
            }

        }
    }

    private static void setScreen(byte id) {
        // lastKey always holds the screen that was left, so a back action can return to it with
        // setScreen(lastKey).
        lastKey = currentScreen;
        currentScreen = id;
        animSubTick = 0;

        if (currentScreen == 30) {
            try {
                if (animation == null) {
                    dataStream = new DataInputStream("/i".getClass().getResourceAsStream("/gametitle.gli"));
                    animation = new SpriteSheet();
                    animation.load(dataStream);
                    animation.configure(0, 1);
                    dataStream.close();
                    dataStream = null;
                }

            } catch (Exception ex) {
            }
        } else if (currentScreen == 6) {
            try {
                logoImage = Image.createImage("/ubilogo.png");
            } catch (Exception ignored) {
            }
            introFrame = 0;
        } else if (currentScreen == 19) {
            actionButton = -1;
            border = 8;

            if (loadHeader && cursorImage == null) {
                try {
                    cursorImage = Image.createImage("/igp_new.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (animation == null) {
                try {
                    dataStream = new DataInputStream("/i".getClass().getResourceAsStream("/gametitle.gli"));
                    animation = new SpriteSheet();
                    animation.load(dataStream);
                    animation.configure(0, 1);
                    dataStream.close();
                    dataStream = null;
                } catch (Exception ignored) {
                }
            }

            if (musicOn) {
                playSound(4, 1);
            }

        } else if (currentScreen == 31 || currentScreen == 32) {
            dialogTimer = 130;
            bestScore = countLines(114) * 9;
            // Dropping the title animation here lets screens 19 and 30 reload it from
            // /gametitle.gli only when it is next needed.
            animation = null;

            if (lastKey == 19) {
                if (backgroundImage2 == null) {
                    try {
                        backgroundImage2 = Image.createImage("/load_bg.png");
                    } catch (Exception ign) {
                    }
                }
            }

        } else if (currentScreen == 21 || currentScreen == 34) {
            // Frees the title animation and any open sound before the loading screen.
            animation = null;

            try {
                if (gameOverImage == null) {
                    gameOverImage = Image.createImage("/loading_foot.png");
                }
                if (backgroundImage2 == null) {
                    backgroundImage2 = Image.createImage("/load_bg.png");
                }
            } catch (Exception ignored) {
            }
            // loadingFrame cycles through 0..17. drawGameField turns it into tip glyphs 28 + 2 *
            // loadingFrame or the one after it, so glyphs 28..63.
            if (++loadingFrame >= 18) {
                loadingFrame = 0;
            }
            if (backdrop != null) {
                backdrop.setAnim(12);
            }
            animTimer = 0;
            actionButton = -1;
            border = -1;
            deallocateSound(-1);
        } else if (currentScreen == 1) {
            // levelEntries holds pairs of values, and the second value of pair cameraY2 becomes
            // the active trigger.
            activeTrigger = levelEntries[(cameraY2 << 1) + 1];
            playSound(3, 1);
        } else if (currentScreen == 9) {
            if (backgroundImage2 == null) {
                try {
                    backgroundImage2 = Image.createImage("/load_bg.png");
                } catch (Exception e) {
                }
            }
            lastScene = 0;

        } else if (currentScreen == 3) {
            keyRow = 0;
            keyColumn = 0;
            // The 5 by 9 grid is built once and kept. Later entries to this screen only reset the
            // cursor to the top left cell.
            if (keyLabels == null) {
                keyLabels = new String[5][9];
                keyLabels[0][0] = "A";
                keyLabels[0][1] = "B";
                keyLabels[0][2] = "C";
                keyLabels[0][3] = "D";
                keyLabels[0][4] = "E";
                keyLabels[0][5] = "F";
                keyLabels[0][6] = "G";
                keyLabels[0][7] = "H";
                keyLabels[0][8] = "I";

                keyLabels[1][0] = "J";
                keyLabels[1][1] = "K";
                keyLabels[1][2] = "L";
                keyLabels[1][3] = "M";
                keyLabels[1][4] = "N";
                keyLabels[1][5] = "O";
                keyLabels[1][6] = "P";
                keyLabels[1][7] = "Q";
                keyLabels[1][8] = "R";

                keyLabels[2][0] = "S";
                keyLabels[2][1] = "T";
                keyLabels[2][2] = "U";
                keyLabels[2][3] = "V";
                keyLabels[2][4] = "W";
                keyLabels[2][5] = "X";
                keyLabels[2][6] = "Y";
                keyLabels[2][7] = "Z";
                keyLabels[2][8] = "-1";

                keyLabels[3][0] = "0";
                keyLabels[3][1] = "1";
                keyLabels[3][2] = "2";
                keyLabels[3][3] = "3";
                keyLabels[3][4] = "4";
                keyLabels[3][5] = "5";
                keyLabels[3][6] = "6";
                keyLabels[3][7] = "7";
                keyLabels[3][8] = "8";

                keyLabels[4][0] = "9";
                keyLabels[4][1] = "_";
                keyLabels[4][2] = ".";
                keyLabels[4][3] = "-1";
                keyLabels[4][4] = "-1";
                keyLabels[4][5] = "-1";
                keyLabels[4][6] = "-1";
                keyLabels[4][7] = "-1";
                keyLabels[4][8] = "<";
            }
        }
    }

    public static void startAttack(Sprite attacker, int actionType) {
        if (attacker.kind != 12) {
            // Kinds other than 12 pick one of attributes[3], [4] or [5] at random.
            animFrame = attacker.attributes[3 + Math.abs(random.nextInt()) % 3];
        } else {
            animFrame = attacker.attributes[3];

            // A sprite still flagged CF_FRESH turns action 0 into 6 and action 3 into 7.
            if ((attacker.flags & CF_FRESH) != 0) {
                if (actionType == 0) {
                    actionType = 6;
                } else if (actionType == 3) {
                    actionType = 7;
                }
            }
        }

        clearKeys();

        setGameState((byte) 3, 0);
        // pendingAction and animSubTick are set after setGameState, so they keep these values
        // whatever the state change assigned.
        pendingAction = actionType;
        animSubTick = 0;
    }

    public static void startMonsterBattle(Sprite enemyViews, int monsterType) {
        selectedSprite = enemyViews;
        animFrame = enemyViews.attributes[3];
        cursorIndex = 0;
        itemCount = 0;
        // Up to five entries are stored at every other attribute from index 4 (4, 6, 8, 10, 12).
        // Counting stops at the first negative one.
        for (int i = 0; i < 5; ++i) {
            if (enemyViews.attributes[4 + (i << 1)] < 0) {
                break;
            }
            itemCount++;
        }

        clearKeys();
        setGameState((byte) 4, 0);
        pendingAction = monsterType;
        animSubTick = 0;

        // The remap runs after pendingAction is assigned, unlike startAttack, which remaps the
        // local value first.
        if ((enemyViews.flags & CF_FRESH) != 0) {
            if (pendingAction == 0) {
                pendingAction = 6;
            } else if (pendingAction == 3) {
                pendingAction = 7;
            }
        }
    }

    public static void enterLevel(short level, int vscrollInit) {
        selectedLevel = level;
        menuScroll = vscrollInit;
        columnIndex = 0;

        setGameState((byte) 13, 0);
        clearKeys();
    }

    private static void scanNewItems() {
        for (int i = 0; i < 4; ++i) {
            if (hasEntry(i)) {
                hasEnding = true;
                newCount++;
            }
        }
    }

    private static void drawIcon(Graphics g, int pos) {
        try {
            // Ids 1038..1041 select icon paths 4..7 and set the row, 20 pixels apart. The image is
            // reloaded on every call, and the previous downloadIcon is kept if loading throws.
            downloadIcon = Image.createImage(imagePaths[4 + itemIds[pos] - 1038]);
        } catch (IOException ioe) {
        }
        g.drawImage(downloadIcon, 14 + 3, 57 + 4 + (itemIds[pos] - 1038) * 20, 0);
    }

    private static void openUrl(int pos) {
        // pos packs a row and a column as row * 10 + column. For example, 23 reads
        // serverUrls[2][3].
        String postfix = serverUrls[pos / 10][pos % 10];
        try {
            ((MIDlet) GloftHRA.instance).platformRequest(postfix);
        } catch (Exception ignored) {
        }
    }

    private static int countUrls(int pos) {
        int count = 0;
        if (pos == 3) {
            for (int i = 0; i < serverUrls[pos].length; ++i) {
                if (serverUrls[pos][i] != null) {
                    if (serverUrls[pos][i].indexOf("http://") >= 0) {
                        // Stores the ids 1038 + slot of row 3's http entries, packed from
                        // itemIds[0]. itemIds has room for four.
                        itemIds[count] = 1038 + i;
                        count++;
                    }
                } else if (serverUrls[pos][0] == null) {
                    count = 0;
                }
            }
        }
        return count;
    }

    private static boolean hasEntry(int pos) {
        boolean exists = true;
        // Rows 0..2 count as present even when column 0 is null. They are dropped only when column
        // 0 contains "DEL" and is shorter than 20 characters. Row 3 needs at least one http entry.
        if (serverUrls[pos][0] != null) {
            if (pos == 3) {
                if (countUrls(pos) == 0) {
                    exists = false;
                }
            } else if (serverUrls[pos][0].indexOf("DEL") >= 0) {
                if (serverUrls[pos][0].length() < 20) {
                    exists = false;
                }
            }
        } else if (pos == 3) {
            exists = false;
        }
        return exists;
    }

    private static void drawGradientBackground(Graphics g) {
        // Blue starts at 7 and gains 787/256 per row. At y = 80 the value is 0x700 + 80 * 787 =
        // 64752, and 64752 >> 8 gives 252. The same colour is drawn mirrored from top and bottom,
        // so the centre is brightest.
        int v = 0x700;
        g.setClip(0, 0, 128, 160);
        for (int y = 0; y <= 80; ++y) {
            g.setColor(0x0, 0x0, v >> 8);
            g.fillRect(0, y, 128, 1);
            g.fillRect(0, 160 - y, 128, 1);
            v += 787;
        }
    }

    private static boolean hasUrlEntry(int pos) {
        boolean exists = false;
        if (pos != 0 && pos != 1 && pos != 2) {
            if (pos == 3) {
                if (countUrls(pos) > 0) {
                    exists = true;
                }
            }
        } else if (serverUrls[pos][0] != null) {
            if (serverUrls[pos][0].indexOf("http://") >= 0) {
                exists = true;
                // pendingRow is pos * 10, so passing it to openUrl opens column 0 of this row. For
                // example, pos 2 gives 20, which reads serverUrls[2][0].
                pendingRow = pos * 10;
            }
        }
        return exists;
    }
}
