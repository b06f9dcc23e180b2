import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable {
    public static Sprite primarySprite;
    public static Sprite bgSprite;
    public static Sprite introSprite;
    public static Sprite effectSource;
    public static Sprite selectedSprite;
    public static int drawFlags = 0;
    public static Sprite bannerSprite;
    public static Sprite cornerSprite;
    public static Hero effectLayer;
    public static int phase = 0;
    public static int stageIndex = 0;
    public static boolean optionFlag = false;
    public static Image backgroundImage;
    public static Sprite cursorSprite;
    public static byte currentState;
    public static byte defaultAction;
    public static int returnMode;
    public static Sprite[] sprites;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] tileFlags;
    public static int tileShift;
    public static short maxCameraY;
    public static short[] viewport = new short[4];
    public static int spriteCapacity = 128;
    public static Sprite[] spriteSlots = new Sprite[128];
    public static int countdown;
    public static short[][] cellCodes;
    public static int triggerCount;
    public static int activeTrigger;
    public static int triggerIndex;
    public static short[] cellX;
    public static short[] cellY;
    public static Sprite[][] spriteGrid;
    public static int collisionCount;
    public static int actorCount;
    public static int backdropCount;
    public static Sprite[] activeSprites;
    public static Sprite[] backdropSprites;
    public static Sprite[] actorList;
    public static Random random = new Random();
    public static byte activeLayer = -1;
    public static int animFrame2 = 0;
    public static boolean isHidden = false;
    public static boolean isRunning = true;
    public static boolean cameraLocked;
    public static int levelId;
    public static SpriteSheet[] animations;
    public static int animCount;
    public static int animTimer = 0;
    public static int fadeTicks = 0;
    public static long lastTickTime = System.currentTimeMillis();
    public static Image backgroundImage2;
    public static Image gameOverImage;
    public static int markerX;
    public static int markerY;
    public static int markerType;
    public static int finishedCount = 0;
    public static SpriteSheet activeFont = null;
    public static int pauseTimer = 0;
    public static int columnIndex = 0;
    public static byte currentScreen = 8;
    public static byte lastKey;
    public static int flagBits = 0;
    public static boolean wasPlayingBeforeHide;
    public static int playerIndex = -1;
    public static long frameStartTime;
    public static boolean needsRedraw = false;
    public static int[] effectCounters = new int[6];
    public static int pendingAction = -1;
    public static int cursorIndex = 0;
    public static int animFrame;
    public static int itemCount;
    public static short actionButton;
    public static short bottomItem;
    public static Sprite timerSprite;
    public static Sprite arenaSprite;
    public static Sprite bossSprite;
    public static int bossRound;
    public static int hitCount;
    public static int savedScore;
    public static int currentScore;
    public static int difficulty;
    public static int maxProgress;
    public static int currentProgress;
    public static boolean isSkipping;
    public static int gameStatus;
    public static int[] menuItems;
    public static int endTimer;
    public static final byte[] messageBytes;
    public static Player[] audioPlayers;
    public static int[] levelCounters;
    public static int heldKeys;
    public static short[][] animations2;
    public static int animTick;
    public static boolean hasFlag;
    public static boolean lockMovement;
    public static boolean animRunning;
    public static boolean fireReady;
    public static int animSubTick;

    private static boolean hasWebLink(int index) {
        boolean result = false;
        // Only indices 0 to 2 are checked. Any other index returns false without reading
        // serverUrls.
        if ((index == 0 || index == 1 || index == 2)
                && serverUrls[index][0] != null
                && serverUrls[index][0].indexOf("http://") >= 0) {
            result = true;
        }
        return result;
    }

    private static void drawState(Graphics graphics) {
        // The frame counter wraps after 10000 to stay small. It is only used through % 254 and %
        // 255.
        if (++animFrame2 > 10000) {
            animFrame2 = 0;
        }

        try {
            updateKeys();
            switch (currentScreen) {
                case 0:
                    renderScene(graphics);
                    if (currentState != 20) {
                        tickClock();
                    }
                    break;
                case 2:
                    if (lastKey == 5) {
                        setScreen((byte) 30);
                    } else {
                        startLevel(-1);
                        loadSounds(messageBytes);
                        setScreen((byte) 19);
                    }
                    loadChunk(1);
                    break;
                case 7:
                    startLevel(-1);
                    isRunning = false;
                    break;
                case 21:
                    loadStep(activeLayer);
                    // The screen waits until animTimer reaches 100 before it returns to screen 0
                    // and drops both loading images.
                    if (animTimer == 100) {
                        setScreen((byte) 0);
                        clearKeys();
                        backgroundImage2 = null;
                        gameOverImage = null;
                        animTimer = 0;
                        cameraLocked = true;
                        renderScene(graphics);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private static void tickClock() {
        // fadeTicks counts the frames within the current second and resets on each tick.
        ++fadeTicks;
        // The clocks are driven by wall time, not frame count. Once per second countdown drops,
        // and levelCounters[5] drops only in state 0. Both stop at 0.
        if (System.currentTimeMillis() - lastTickTime > 1000L) {
            fadeTicks = 0;
            lastTickTime = System.currentTimeMillis();
            if (currentState == 0) {
                --levelCounters[5];
                if (levelId == 18) {
                    effectCounters[3] = 1;
                }

                if (levelCounters[5] <= 0) {
                    levelCounters[5] = 0;
                }
            }

            --countdown;
            if (countdown <= 0) {
                countdown = 0;
            }
        }
    }

    public static void setGameState(byte state, int mode) {
        if (state == 0) {
            effectCounters[0] = 0;
        } else if (state == 20) {
            columnIndex = 0;
            deallocateSound(-1);
        }

        // defaultAction keeps the state being left. States that close with
        // setGameState(defaultAction, 0) return there, but only one level deep: a second change
        // overwrites it.
        defaultAction = currentState;
        currentState = state;
        returnMode = mode;
    }

    private static void renderScene(Graphics graphics) {
        // These three values are reset on every frame. Each state sets only the ones it uses.
        flagBits = 0;
        actionButton = -1;
        bottomItem = -1;
        if (activeLayer == 0) {
            drawFlags = 259;
        } else {
            drawFlags = 0;
            if (activeLayer > 4) {
                drawFlags = 256;
                if (currentState == 0 && isActionPressed(131072, true)) {
                    needsRedraw = false;
                    setGameState((byte) 20, 0);
                }
            }
        }

        if (currentState != 0) {
            switch (currentState) {
                case 3:
                    drawFlags = 51;
                    flagBits = 1027;
                    if (isActionPressed(262656, true)) {
                        if (fireReady) {
                            animFrame = -1;
                            setGameState(defaultAction, 0);
                            animSubTick = 0;
                            break;
                        }
                        ++animSubTick;
                    }
                    break;
                case 4:
                    drawFlags = 51;
                    flagBits = 1027;
                    if (isDialogReady(false)) {
                        if (isActionPressed(262656, true)) {
                            if (fireReady) {
                                // The first confirm with returnMode 0 only sets it to 1, which
                                // turns on cursor movement. A later confirm acts on the chosen
                                // item.
                                if (returnMode == 0) {
                                    returnMode = 1;
                                    break;
                                }

                                setGameState(defaultAction, 0);
                                if (activeLayer == 0) {
                                    cornerSprite.attached =
                                            effectSource.spawnEffect(
                                                    cornerSprite.posX,
                                                    cornerSprite.posY - 30,
                                                    648,
                                                    1);
                                    // The spawned effect and cornerSprite point at each other.
                                    cornerSprite.attached.attached = cornerSprite;
                                }

                                short spriteIndex;
                                // attributes[5 + 2 * cursorIndex] holds the sprite index for each
                                // choice. For cursorIndex 2 that is attributes[9]. A negative
                                // index means the choice has no target.
                                if ((spriteIndex = selectedSprite.attributes[5 + (cursorIndex << 1)]) >= 0) {
                                    Sprite target;
                                    if ((target = sprites[spriteIndex]).kind == 7) {
                                        startMonsterBattle(target, pendingAction);
                                    } else if (target.kind == 4) {
                                        target.onAction(false);
                                    } else if (target.kind == 12) {
                                        startAttack(target, pendingAction);
                                        selectedSprite = null;
                                    }
                                } else {
                                    selectedSprite = null;
                                }

                                animSubTick = 0;
                                break;
                            }

                            ++animSubTick;
                            break;
                        }

                        if (returnMode == 1) {
                            if (isActionPressed(4098, true)) {
                                cursorIndex = (cursorIndex + 1) % itemCount;
                                break;
                            }

                            if (isActionPressed(65, true)) {
                                // Adding itemCount before subtracting keeps the result
                                // non-negative, because Java's % keeps the sign of the dividend.
                                // For itemCount 3 and cursorIndex 0 the result is (0 + 3 - 1) % 3
                                // = 2. itemCount must be positive.
                                cursorIndex = (cursorIndex + itemCount - 1) % itemCount;
                            }
                        }
                    }
                    break;
                case 7:
                    drawFlags = 0;
                    flagBits = 525314;
                    actionButton = 5;
                    bottomItem = 9;
                    handleLevelInput();
                    if (isActionPressed(65536, true)) {
                        startLevel(0);
                        flagBits |= 256;
                        animTimer = 0;
                        setScreen((byte) 21);
                    }
                    break;
                case 9:
                    drawFlags = 3;
                    flagBits = 2051;
                    if (animations2 != null) {
                        if (isActionPressed(131072, true) && animTick >= 0) {
                            // lockMovement stays set while the script steps through to hasFlag in
                            // a single frame.
                            lockMovement = true;

                            // fast-forward the script to its end
                            while (!hasFlag) {
                                animRunning = true;
                                nextFrame();
                            }

                            lockMovement = false;
                            setDifficultyFlags();
                        } else {
                            nextFrame();
                        }

                        if (hasFlag) {
                            animTick = -1;
                            animSubTick = 0;
                            setGameState((byte) 0, -1);
                            bannerSprite = null;
                            animations2 = null;
                            if (activeLayer > 4) {
                                setCameraTarget((int) effectLayer.posX, (int) ((Sprite) effectLayer).posY);
                            } else if (activeLayer <= 4) {
                                setCameraTarget((int) cornerSprite.posX, (int) cornerSprite.posY);
                            }

                            updateCamera();
                            cameraLocked = true;
                            setDifficultyFlags();
                        }

                        bottomItem = 86;
                    }
                    break;
                case 11:
                    drawFlags = 1;
                    flagBits = 8396031;
                    bottomItem = 9;
                    if (isActionPressed(393728, true)) {
                        // If pauseTimer is below 23, the first confirm only jumps it to 23. The
                        // next confirm leaves the state.
                        if (pauseTimer < 23) {
                            pauseTimer = 23;
                        } else {
                            setGameState(defaultAction, 0);
                        }
                    }
                    break;
                case 12:
                    drawFlags = 1;
                    flagBits = 33561855;
                    ++animTimer;
                    bottomItem = 9;
                    if (isActionPressed(393728, true)) {
                        setGameState(defaultAction, 0);
                    }
                    break;
                case 13:
                    drawFlags = 3;
                    flagBits = 4195583;
                    handleBatchInput();
                    break;
                case 15:
                    drawFlags = 3;
                    flagBits = 7423;
                    actionButton = -1;
                    bottomItem = 9;
                    if (isActionPressed(393728, true)) {
                        setGameState((byte) 0, 0);
                    } else {
                        flagBits |= 2097152;
                    }
                    break;
                case 17:
                    drawFlags = 0;
                    flagBits = 65535;
                    paintMap(graphics);
                    menuItems = null;
                    menuItems = new int[2];
                    graphics.setClip(0, 0, 128, 160);
                    // finishedCount works as a stage counter. Below 50 and below 100 are intro
                    // pages shown only at difficulty 0. Then comes one more page below 200, setup
                    // at 300, play up to 399, and the ending from 400.
                    if (finishedCount < 50 && difficulty == 0) {
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            finishedCount = 50;
                            animFrame = 1232;
                        }
                    } else if (finishedCount < 100 && difficulty == 0) {
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            finishedCount = 100;
                        }
                    } else if (finishedCount < 200) {
                        animFrame = 82 + difficulty;
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            finishedCount = 200;
                        }
                    } else if (finishedCount < 300) {
                        setupBoard();
                        finishedCount = 300;
                    } else if (finishedCount < 400) {
                        bottomItem = 10;
                        if (isActionPressed(131072, true)) {
                            setGameState((byte) 20, 0);
                        }

                        if (phase < 8) {
                            drawTime(graphics, countdown, 49, 2, 20, 4096, 0);
                        }

                        updateGame(graphics);
                        moveCursor(graphics);
                        if (phase != 9) {
                            // maxProgress must be non-zero. With 30 of 120 the meter gets 25.
                            drawMeter(graphics, currentProgress * 100 / maxProgress);
                        }

                        // && binds tighter than ||, so a skip ends the round whatever the phase. A
                        // countdown that reaches zero ends it only while phase < 8.
                        if (isSkipping || countdown == 0 && phase < 8) {
                            if (countdown == 0) {
                                menuItems[0] = 95;
                                menuItems[1] = -1;
                                endTimer = 1;
                                playSound(3, 1);
                                setScreen((byte) 11);
                            } else {
                                deallocateSound(-1);
                                playSound(2, 1);
                                ++difficulty;
                                endTimer = 0;
                                finishedCount = 400;
                            }
                        }
                    } else if (finishedCount < 500) {
                        // The ending counts 50 frames, from 400 to 450, before screen 11 opens.
                        ++finishedCount;
                        if (finishedCount >= 450) {
                            menuItems[0] = 112;
                            if (difficulty <= 3) {
                                menuItems[1] = 94;
                            } else {
                                menuItems[1] = -1;
                            }

                            setScreen((byte) 11);
                        }

                        drawSparks(graphics);
                    }
                    break;
                case 18:
                    drawFlags = 0;
                    flagBits = 65535;
                    paintMap(graphics);
                    graphics.setClip(0, 0, 128, 160);
                    if (finishedCount < 2 && bossRound == 0) {
                        bottomItem = -1;
                        returnMode = -1;
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            ++finishedCount;
                            ++animFrame;
                        }
                        break;
                    }

                    if (finishedCount < 2) {
                        finishedCount = 2;
                    } else if (finishedCount < 100) {
                        bossSprite.draw(graphics, true);
                        // hitCount is measured out of 7. Three hits give 3 * 100 / 7 = 42.
                        drawMeter(graphics, hitCount * 100 / 7);
                        arenaSprite.draw(graphics, true);
                        introSprite.update();
                        if (introSprite.finished) {
                            if (bossRound == 0) {
                                drawBossHint(graphics);
                            }

                            savedScore = currentScore;
                            // The boss round gets 60 timer seconds, and the score at its start is
                            // kept in savedScore.
                            countdown = 60;
                            timerSprite.animTime = 0;
                            finishedCount = 100;
                            break;
                        }

                        introSprite.draw(graphics, true);
                    } else if (finishedCount < 200) {
                        bossSprite.advance(false);
                        bossSprite.draw(graphics, true);
                        arenaSprite.tick();
                        arenaSprite.draw(graphics, true);
                        if (bossRound == 0) {
                            drawBossHint(graphics);
                        }

                        timerSprite.tick();
                        if (hitCount < 7) {
                            timerSprite.draw(graphics, true);
                        }

                        drawMeter(graphics, hitCount * 100 / 7);
                        drawTime(graphics, countdown, 10, 10, 20, 4096, 2);
                        if (hitCount >= 7) {
                            if (bossSprite.finished) {
                                endTimer = 0;
                                finishedCount = 200;
                                deallocateSound(-1);
                                playSound(2, 1);
                                ++bossRound;
                            }
                        } else if (countdown == 0) {
                            menuItems = new int[1];
                            menuItems[0] = 95;
                            endTimer = 1;
                            playSound(3, 1);
                            // A timeout jumps straight to 230 with endTimer 1. That skips the
                            // spark frames and leaves a single menu item.
                            finishedCount = 230;
                        }
                    } else if (finishedCount >= 200 && finishedCount <= 230) {
                        // After a win, sparks run from 200 to 230, which is 30 frames, before
                        // screen 11.
                        if (endTimer == 0) {
                            drawSparks(graphics);
                        }

                        if (finishedCount == 230) {
                            if (endTimer == 0) {
                                menuItems = new int[2];
                                menuItems[0] = 112;
                                if (bossRound < 4) {
                                    menuItems[1] = 94;
                                } else {
                                    menuItems[1] = -1;
                                }
                            }

                            setScreen((byte) 11);
                        } else {
                            ++finishedCount;
                        }
                    }

                    if (finishedCount < 200) {
                        bottomItem = 10;
                    } else {
                        bottomItem = -1;
                    }

                    if (isActionPressed(131072, true) && finishedCount < 200) {
                        // endTimer is passed as the mode, so the state opened here receives
                        // whether the round timed out.
                        setGameState((byte) 20, endTimer);
                    }
                    break;
                case 19:
                    drawFlags = 0;
                    flagBits = 65535;
                    paintMap(graphics);
                    graphics.setClip(0, 0, 128, 160);
                    activeFont.setFrame(bgSprite.pose >= 0 ? bgSprite.pose : 0);
                    activeFont.drawFrame(graphics, 0, 24, 45, 0);
                    // A negative finishedCount with gameStatus 3 shows an info page first.
                    // Confirming it sets the count to 0 and starts the state machine.
                    if (finishedCount < 0 && gameStatus == 3) {
                        returnMode = -1;
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            finishedCount = 0;
                        }
                    } else {
                        bottomItem = 10;
                        if (isActionPressed(131072, true)) {
                            setGameState((byte) 20, 0);
                        }

                        runStateMachine(graphics);
                    }
                    break;
                case 20:
                    flagBits = 263423;
                    if (defaultAction == 17 || defaultAction == 19 || defaultAction == 18) {
                        flagBits |= 0x200;
                    }

                    drawFlags = activeLayer == 0 ? 3 : 1;
                    handleMenuInput();
                    actionButton = 11;
                    bottomItem = 9;
                    if (lastKey == 32) {
                        // 0xffffffc4 sets bits 2, 6 and 7 and every bit from 8 up. The bits
                        // already set are kept.
                        drawFlags |= 0xffffffc4;
                        setDifficultyFlags();
                    }
                    break;
                case 21:
                    drawFlags = 1;
                    flagBits = 7427;
                    paintMap(graphics);
                    effectCounters[0] = 1;
                    actionButton = -1;
                    bottomItem = 9;
                    if (isActionPressed(393728, true)) {
                        effectCounters[0] = 0;
                        setGameState(defaultAction, 0);
                        setDifficultyFlags();
                    }
                    break;
                case 22:
                    drawFlags = 1;
                    flagBits = 16784639;
                    bottomItem = 9;
                    if (isActionPressed(393728, true)) {
                        setGameState(defaultAction, 0);
                    }
                    break;
                default:
                    break;
            }
        }

        // The camera stays fixed while one of these states is showing.
        if (currentState != 20
                && currentState != 21
                && currentState != 11
                && currentState != 22
                && currentState != 12) {
            updateCamera();
        }

        // Bit 1 of flagBits stops every slot from updating for the frame.
        if ((flagBits & 1) == 0) {
            for (int slot = 0; slot < spriteCapacity; ++slot) {
                Sprite sprite;
                // A slot is ticked only while bit 0x8000 is clear and bit 8 is set. Any other
                // sprite is taken out of the slot list.
                if (((sprite = spriteSlots[slot]).flags & 0x8000) == 0 && (sprite.flags & 8) != 0) {
                    if (sprite.kind != 32 && sprite.kind != 0) {
                        sprite.tick();
                    } else if ((flagBits & 2) == 0) {
                        if (sprite.kind == 0) {
                            effectLayer.tick();
                        } else if (sprite.kind == 32) {
                            cornerSprite.tick();
                        }
                    }
                } else {
                    // removal shifts the slots, so revisit this index
                    sprite.unregister();
                    // Removing a sprite from the slot list moves the later slots down by one, so
                    // without this decrement the sprite that moves into this slot would skip its
                    // tick this frame.
                    --slot;
                    // Only sprites marked 0x8000 are also unlinked from their grid cell. Sprites
                    // dropped for a clear bit 8 stay in the cell.
                    if ((sprite.flags & 0x8000) != 0) {
                        sprite.unlinkFromCell();
                    }
                }
            }
        }

        if (currentState == 0 && activeLayer == 0 && isActionPressed(131072, true)) {
            setGameState((byte) 20, 0);
            columnIndex = 0;
        }

        collectVisibleSprites();
        if (animations != null) {
            for (int index = animations.length - 1; index >= 0; --index) {
                if (animations[index] != null) {
                    animations[index].update();
                    // Every 254 frames the animation sheets are compacted. Every 255 frames the
                    // garbage collector is asked to run, but only while animations is not null.
                    if (animFrame2 % 254 == 0) {
                        animations[index].compact();
                    }
                }
            }

            if (animFrame2 % 255 == 0) {
                System.gc();
            }
        }

        // A trigger runs only when the first code of its cell matches activeLayer, on screen 0,
        // outside state 20.
        if (activeTrigger >= 0
                && currentScreen == 0
                && cellCodes[activeTrigger][0] == activeLayer
                && currentState != 20) {
            runTrigger();
        }
    }

    private static int sortKeyOf(Sprite sprite) {
        if (sprite.kind == 0) {
            // For kind 0 the depth key is effectLayer's Y plus the Y offset for its facing, so its
            // draw order follows the direction it faces.
            return ((Sprite) effectLayer).posY + Hero.directionOffsets[((Sprite) effectLayer).direction][1];
        }
        return sprite.posY;
    }

    // quicksort by depth so sprites further down are drawn later
    private static void sortSprites(int first, int last, Sprite[] list) {
        if (last > first) {
            int left = first - 1;
            int right = last;
            int pivot = sortKeyOf(list[last]);

            Sprite swap;
            while (true) {
                ++left;
                // This scan has no bound check. It always stops by the pivot's own slot at last,
                // because that key equals the pivot.
                if (sortKeyOf(list[left]) >= pivot) {
                    do {
                        --right;
                    } while (pivot < sortKeyOf(list[right]) && right != first);

                    if (left >= right) {
                        swap = list[left];
                        list[left] = list[last];
                        list[last] = swap;
                        sortSprites(first, left - 1, list);
                        sortSprites(left + 1, last, list);
                        return;
                    }

                    swap = list[left];
                    list[left] = list[right];
                    list[right] = swap;
                }
            }
        }
    }

    private static void collectVisibleSprites() {
        int row;
        // Rows and columns start 60 px before the viewport edge, in cells of 64 px. For viewport y
        // = 200, (200 - 60) / 64 = 2. Java division truncates toward zero, so -63 to -1 already
        // give 0, and the clamp covers values further below.
        if ((row = (viewport[1] - 60) / 64) < 0) {
            row = 0;
        }

        int firstColumn;
        if ((firstColumn = (viewport[0] - 60) / 64) < 0) {
            firstColumn = 0;
        }

        short actors = 0;
        short collisions = 0;
        short backdrops = 0;

        if (cellY != null) {
            try {
                // viewport[2] and viewport[3] are used as the right and bottom edges, with the
                // same 60 px margin.
                while (row < cellY.length && cellY[row] <= viewport[3] + 60) {
                    for (int column = firstColumn;
                         column < cellX.length && cellX[column] <= viewport[2] + 60;
                         ++column) {
                        for (Sprite next = spriteGrid[row][column]; next != null; ) {
                            Sprite sprite = next;
                            // The next link is read before the sprite is filed, so the walk does
                            // not depend on the sprite's link afterwards.
                            next = next.cellNext;
                            // Bit 64 is tested before bit 128, so a sprite with both bits set goes
                            // into activeSprites.
                            if (sprite.kind != 8 && (sprite.flags & 0x200) != 0) {
                                if ((sprite.flags & 64) != 0) {
                                    activeSprites[collisions++] = sprite;
                                } else if ((sprite.flags & 128) != 0) {
                                    backdropSprites[backdrops++] = sprite;
                                } else {
                                    actorList[actors++] = sprite;
                                }
                            }
                        }
                    }

                    ++row;
                }
            } catch (Exception e) {
            }

            actorCount = actors;
            collisionCount = collisions;
            backdropCount = backdrops;
            // An empty list gives last = -1, and the sort returns at once.
            sortSprites(0, actors - 1, actorList);
            sortSprites(0, collisions - 1, activeSprites);
            sortSprites(0, backdrops - 1, backdropSprites);
        }
    }

    public final void hideNotify() {
        isHidden = true;
        // Held keys are cleared because key releases are not delivered while the canvas is hidden,
        // and a key would otherwise stay down.
        heldKeys = 0;
        // For an MMAPI Player, 400 is STARTED and 300 is PREFETCHED. The flag records whether
        // music was live, so showNotify can restart the same player.
        if (audioPlayers != null
                && playerIndex >= 0
                && audioPlayers[playerIndex] != null
                && (audioPlayers[playerIndex].getState() == 400
                || audioPlayers[playerIndex].getState() == 300)) {
            wasPlayingBeforeHide = true;
        } else {
            wasPlayingBeforeHide = false;
        }

        deallocateSound(-1);
    }

    public final void showNotify() {
        heldKeys = 0;
        clearKeys();
        // Returning to screen 0 switches to state 20 unless the game is in one of the listed
        // states. States 18, 17 and 19 are also left alone until finishedCount reaches 2, 300 and
        // 0.
        if (currentScreen == 0
                && currentState != 21
                && currentState != 11
                && currentState != 12
                && currentState != 22
                && currentState != 3
                && currentState != 4
                && currentState != 15
                && currentState != 13
                && currentState != 9
                && currentState != 7
                && (currentState != 18
                || currentState == 18 && finishedCount >= 2 && finishedCount < 200)
                && (currentState != 17
                || currentState == 17 && finishedCount >= 300)
                && (currentState != 19
                || currentState == 19 && finishedCount >= 0)) {
            // If state 20 is already showing, only its column is reset, so defaultAction still
            // holds the state in use before it.
            if (currentState == 20) {
                columnIndex = 0;
            } else {
                setGameState((byte) 20, 0);
            }
        }

        setDifficultyFlags();
        isHidden = false;
        if (wasPlayingBeforeHide) {
            playSound(playerIndex, 1);
            wasPlayingBeforeHide = false;
            playerIndex = -1;
        }
    }

    public final void startGame() {
        System.gc();
        Display.getDisplay(GloftHRA.midlet);
        // The canvas is made current before the game thread starts, so the first repaint goes to a
        // visible screen.
        Display.getDisplay(GloftHRA.midlet).setCurrent(this);
        (new Thread(this)).start();
    }

    private static void exitApp() {
        GloftHRA.midlet.destroyApp(true);
    }

    public final void run() {
        while (isRunning) {
            try {
                if (isHidden) {
                    Thread.yield();
                } else {
                    frameStartTime = System.currentTimeMillis();
                    this.repaint();
                    this.serviceRepaints();

                    try {
                        Thread.yield();
                        long elapsed;
                        // Frames are paced to 66 ms, about 15 per second. A frame that took 20 ms
                        // sleeps 46 ms. A negative elapsed time, from a clock that moved
                        // backwards, skips the sleep instead of sleeping for too long.
                        if ((elapsed = System.currentTimeMillis() - frameStartTime) < 66L
                                && elapsed >= 0L) {
                            Thread.sleep(66L - elapsed);
                        }
                    } catch (Exception e) {
                    }

                    // Under MIDP, platformRequest returns true when the MIDlet must exit before
                    // the request can be served. mustExit starts true, so a request that throws
                    // also ends the app.
                    if (AppConfig.pendingUrl != null) {
                        boolean mustExit = true;

                        try {
                            mustExit = GloftHRA.midlet.platformRequest(AppConfig.pendingUrl);
                        } catch (Exception e) {
                        }

                        AppConfig.pendingUrl = null;
                        if (mustExit) {
                            exitApp();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Clearing isRunning ends the loop, and the app is destroyed from this thread.
        exitApp();
    }

    public static void setTileBits(int left, int top, int right, int bottom, int bits, boolean clear) {
        // The pixel bounds become tile bounds by shifting. With tileShift 4, pixel 35 falls in
        // tile 2. Both ends are inclusive.
        left >>= tileShift;
        top >>= tileShift;
        right >>= tileShift;
        bottom >>= tileShift;
        int rowStart = mapWidth * top + left;
        int firstColumn = left;

        while (top <= bottom) {
            int offset = rowStart;

            for (int column = firstColumn; column <= right; ++column) {
                // Tiles outside the map are skipped rather than written.
                if (column >= 0 && column < mapWidth && top >= 0 && top < mapHeight) {
                    if (clear) {
                        tileFlags[offset++] &= ~bits;
                    } else {
                        tileFlags[offset++] |= bits;
                    }
                }
            }

            rowStart += mapWidth;
            ++top;
        }
    }

    public static byte getTileFlags(int column, int row, boolean inPixels, int mask) {
        if (inPixels) {
            column >>= tileShift;
            row >>= tileShift;
        }

        // Positions outside the map return 7 whatever the mask, so off-map checks see the low
        // three bits set.
        return column >= 0 && column < mapWidth && row >= 0 && row < mapHeight
                ? (byte) (tileFlags[row * mapWidth + column] & mask)
                : 7;
    }
}
