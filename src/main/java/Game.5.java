import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static Sprite cursorSprite;
    public static Sprite doorSprite;
    public static Sprite backdrop;
    public static Sprite bossSprite;
    public static Sprite bannerSprite;
    public static Sprite cornerSprite;
    public static Player effectLayer;
    public static int phase = 0;
    public static int coins = 0;
    public static boolean paused = false;
    public static boolean finished = false;


    public static Sprite bgSprite;


    public static byte currentState;
    public static Sprite[] sprites;

    public static int mapWidth;
    public static int mapHeight;
    public static byte[] flags;
    public static  int tileSize;
    public static short cameraX;
    public static short cameraY;
    public static short maxCameraX;
    public static short maxCameraY;
    public static short[] viewport = new short[4];
    public static int spriteCapacity = 128;
    public static Sprite[] spriteSlots = new Sprite[128];
    public static int countdown;
    public static short[][] cellCodes;
    public static short[] levelEntries;
    public static byte[] levelData;
    public static int firstLevel;
    public static int activeTrigger;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean forceTransition = false;
    public static int frameCount = 0;
    public static byte[] pieceStates;
    public static byte currentSlot;
    public static short[] cellX;
    public static short[] cellY;
    public static Sprite[][] spriteGrid;
    public static int collisionCount;
    public static Sprite[] activeSprites;
    public static Sprite[] backdropSprites;
    public static Sprite[] actorList;
    public static byte activeLayer = -1;
    public static boolean cameraLocked;
    public static Image backBuffer;
    public static Graphics graphics;
    public static int viewHeight;
    public static short[] levelCodes;
    public static byte[] levelFlagsTable;
    public static Image[] images;
    public static SpriteSheet[] animations;
    public static Image[] cursorImages = new Image[2];
    public static byte[] dataBlock;
    public static short[] dataOffsets;
    public static short[][] spriteDefs;
    public static byte[][] mapRows;
    public static int elapsedTicks;
    public static byte[] musicData;
    public static int animTimer = 0;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static int[] headerA = new int[3];
    public static int[] headerB = new int[3];

    public static int[][] layoutA = (int[][]) null;

    public static int[][] layoutB = (int[][]) null;
    public static int fadeTicks = 0;
    public static int digitPos = 0;
    public static int finishedCount = 0;



    public static SpriteSheet activeFont = null;
    public static int pauseTimer = 0;
    public static int revealProgress = 0;


    public static int columnIndex = 0;
    public static byte lastScene;
    public static boolean hasEnding = false;
    public static int flagBits = 0;




    public static int delayTicks;
    public static boolean needsRedraw = false;

    private static int pendingDx;
    private static int pendingDy;
    private static int targetDx;
    private static int targetDy;
    private static int velocityX;
    private static int velocityY;

    public static int[] effectCounters = new int[6];

    public static int focusIndexX;
    public static int focusIndexY;

    public static HudItem[] hudItems;


    public static int subStep = 1;
    public static int animFrame;
    public static Sprite auxSpriteM;
    public static Sprite auxSpriteN;
    public static Sprite auxSpriteO;
    public static Sprite auxSpriteP;

    public static int leftCount;
    public static int colCursor;
    public static Sprite auxSpriteQ;
    public static Sprite[][] board;
    public static Sprite auxSpriteR;
    public static Sprite[] flyingPieces;
    public static Sprite[] layerB;
    public static Sprite[] arrows;

    public static int layerCount;
    public static int[][] candidates;
    public static int[][] clearCells;
    public static int difficulty;
    public static Sprite[] overlaySprites;
    public static int[][] layerMapC;
    public static int[][] boardState;
    public static int[][] boardColors;
    public static int[][] layerMapF;

    public static int gameStatus;
    public static Sprite cursorSprite2;
    public static Sprite tailSprite;
    public static Sprite flashSprite;
    public static Sprite[] jockeySprites;
    public static Sprite[] horseSprites;
    public static int bombTimer;
    public static int bombCount;
    public static int speedLimit;
    public static int[] levelCounters;
    public static boolean pauseRequested;
    public static short[][][] levelTiles;
    public static short[][] animations2;
    public static int animTick;
    public static boolean hasFlag;
    public static Sprite[] pieceChain;
    public static int[][] chainDistances;
    public static Sprite[][] edges;
    public static int[] edgeWeights;

    private static void loadStage(int mode) throws IOException {
        cameraX = 0;
        cameraY = 0;
        columnIndex = 0;
        currentState = 0;
        if (activeLayer == 1 ) {
            setGameState((byte) 7, 0);
            if (Game.activeFont == null) {
                Game.resourceStream = "/i".getClass().getResourceAsStream("/candidate_horse.gli");
                Game.dataStream = new DataInputStream(Game.resourceStream);
                Game.activeFont = new SpriteSheet();
                Game.activeFont.load(Game.dataStream);
                Game.dataStream.close();
                Game.dataStream = null;
                Game.activeFont.prepare(0, 1);
            }
        }
        // Rounds up to whole 64-pixel cells. For 20 tiles of 16 pixels, 319 / 64 + 1 gives 5
        // cells. An empty map still gets one cell, because -1 / 64 is 0.
        short cellCountX = (short) ((mapWidth * tileSize - 1) / 64 + 1);
        short cellCountY = (short) ((mapHeight * tileSize - 1) / 64 + 1);
        cellX = new short[cellCountX];
        cellY = new short[cellCountY];
        spriteGrid = new Sprite[cellCountY][cellCountX];

        for (int idx = cellX.length - 1; idx >= 0; idx--) {
            // Cell origins in pixels. The short cast wraps past index 511.
            cellX[idx] = (short) (idx * 64);
        }

        for (int idx = cellY.length - 1; idx >= 0; idx--) {
            cellY[idx] = (short) (idx * 64);
        }





        actorList = new Sprite[80];
        activeSprites = new Sprite[50];
        backdropSprites = new Sprite[10];
        for (int idx = 0; idx < 8; idx++) {
            levelCounters[idx] = 0;
        }

        Sprite target = null;
        // Scanning downward means that when several sprites share kind 0 or kind 48, the one with
        // the lowest index is kept.
        for (int idx = sprites.length - 1; idx >= 0; idx--) {
            if (sprites[idx] != null) {
                sprites[idx].update();
                if (sprites[idx].kind == 1) {
                    levelCounters[7]++;
                } else if (sprites[idx].kind == 0) {
                    // A kind-0 sprite must be a Player, or the cast throws.
                    effectLayer = (Player) sprites[idx];
                    effectLayer.pose = backdrop.pose;
                } else if (sprites[idx].kind == 48) {
                    target = sprites[idx];
                }
            }
        }

        // The target is linked only after the whole scan, so the player finds it whatever the
        // order of the two sprites in the array.
        if (effectLayer != null) {
            effectLayer.target = target;
        }

        if (activeLayer <= 4) {
            effectCounters[4] = 0;
            effectCounters[3] = 0;
            effectCounters[2] = 0;
        } else {
            effectCounters[4] = 1;
            effectCounters[3] = 1;
            effectCounters[2] = 1;
        }

        // Layers 5, 6, 7, 11, 12 and 13 get 23; 14 gets 25; 15 and 21 to 25 get 27; 16, 17, 18, 20
        // and 100 get 26; 19 gets 28; 8, 9 and 10 get 29. Any other layer keeps the previous
        // speedLimit.
        if (activeLayer != 5 && activeLayer != 6 && activeLayer != 7 && activeLayer != 11 && activeLayer != 12 && activeLayer != 13) {
            if (activeLayer == 14) {
                speedLimit = 25;
            } else if (activeLayer != 21 && activeLayer != 22 && activeLayer != 23 && activeLayer != 24 && activeLayer != 25 && activeLayer != 15) {
                if (activeLayer != 20 && activeLayer != 16 && activeLayer != 100 && activeLayer != 17 && activeLayer != 18 && activeLayer != 20) {
                    if (activeLayer == 19) {
                        speedLimit = 28;
                    } else if (activeLayer == 8 || activeLayer == 9 || activeLayer == 10) {
                        speedLimit = 29;
                    }
                } else {
                    speedLimit = 26;
                }
            } else {
                speedLimit = 27;
            }
        } else {
            speedLimit = 23;
        }

        if (effectLayer != null) {
            // For layers above 4, updateTransitions switches to screen 1 once this copy reaches 0.
            levelCounters[5] = effectLayer.stats[1];
        }

        // Modes above 4 need a kind-0 sprite, and mode 0 needs cornerSprite. The camera is set
        // directly first, so setCameraTarget computes zero offsets and nothing is left to ease.
        // Modes 1 to 4 keep the camera at the origin.
        if (mode > 4) {
            cameraX = (short) (effectLayer.posX - Config.halfViewWidth);
            cameraY = (short) (effectLayer.posY - (viewHeight >> 1));

            setCameraTarget((int) effectLayer.posX, (int) effectLayer.posY);
        } else if (mode == 0) {
            cameraX = (short) (cornerSprite.posX - Config.halfViewWidth);
            cameraY = (short) (cornerSprite.posY - (viewHeight >> 1));

            setCameraTarget((int) cornerSprite.posX, (int) cornerSprite.posY);
        }

        // Runs the entry effects of the current trigger if it belongs to this layer.
        // advanceState(true) returns before doing this when it crosses to a new layer.
        if (activeTrigger >= 0 && cellCodes[activeTrigger][0] == activeLayer) {

            advanceState(false);

        }

        if (activeLayer == 2) {
            finishedCount = 0;
            animFrame = 1231;
            difficulty = 0;

            setGameState((byte) 17, -1);
        }

        if (activeLayer == 3) {

            leftCount = 0;
            initBoard();

            setGameState((byte) 18, -1);
        }

        if (activeLayer == 4) {
            animFrame = 1230;
            bombCount = 0;
            initSprites();
            finishedCount = -1;
            setGameState((byte) 19, -1);
        }

    }



    /**
     * Also restores the defaults that the board layers change: view width 128, status 3 and bomb
     * timer 15. activeFont is cleared too, so layer 1 loads it again in loadStage.
     */
    private static void clearLevelRefs() {
        Config.viewWidth = 128;
        board = (Sprite[][]) null;
        auxSpriteR = null;
        arrows = null;
        flyingPieces = null;
        layerB = null;
        boardState = (int[][]) null;
        boardColors = (int[][]) null;
        candidates = (int[][]) null;
        layerCount = 0;
        clearCells = (int[][]) null;
        overlaySprites = null;
        layerMapC = (int[][]) null;
        layerMapF = (int[][]) null;
        auxSpriteO = null;
        colCursor = 0;
        auxSpriteM = null;
        auxSpriteN = null;
        auxSpriteQ = null;

        auxSpriteP = null;
        tailSprite = null;
        flashSprite = null;
        jockeySprites = null;
        horseSprites = null;
        cursorSprite2 = null;
        auxSpriteO = null;
        gameStatus = 3;
        bombTimer = 15;
        bombCount = 0;
        activeFont = null;
        lastScene = 0;
    }

    /**
     * Drops the current level's references so the next level can load. Level -1 is used before the
     * ending screen. Frame data, images and animations whose flag is set in headerB or headerA
     * stay loaded. Kept animations are reset rather than released.
     */
    private static void startLevel(int level) {
        activeLayer = (byte) level;
        currentState = 0;
        flagBits = 255;
        bannerSprite = null;
        animTick = -1;
        animations2 = (short[][]) null;
        effectLayer = null;

        // Clears all 128 slots and sets the count to 0.
        spriteCapacity = 0;
        for (int idx = 0; idx < 128; idx++) {
            spriteSlots[idx] = null;
        }

        animTimer = 0;
        unloadSounds();
        hudItems = null;
        clearLevelRefs();
        layoutA = (int[][]) null;
        layoutB = (int[][]) null;
        levelTiles = (short[][][]) null;
        sprites = null;
        dataBlock = null;
        dataOffsets = null;
        flags = null;
        cellX = null;
        cellY = null;
        spriteGrid = (Sprite[][]) null;
        actorList = null;
        activeSprites = null;
        backdropSprites = null;
        needsRedraw = false;
        focusIndexX = -1;
        focusIndexY = -1;
        pieceChain = null;
        chainDistances = (int[][]) null;
        edges = (Sprite[][]) null;
        edgeWeights = null;
        backBuffer = null;
        graphics = null;
        mapRows = (byte[][]) null;
        musicData = null;
        cursorImages[0] = null;
        cursorImages[1] = null;
        if (Sprite.spriteTypes != null) {
            for (int idx = Sprite.spriteTypes.length - 1; idx >= 0; idx--) {
                if (isFlagSet(idx, headerB) == 0) {
                    Sprite.frameRects[idx] = null;
                    Sprite.frameCommands[idx] = null;
                    Sprite.frameImages[idx] = null;
                    Sprite.frameStarts[idx] = null;
                    Sprite.animStarts[idx] = null;
                }
            }
        }



        if (images != null) {
            for (int idx = images.length - 1; idx >= 0; idx--) {
                if (isFlagSet(idx, headerA) == 0) {
                    images[idx] = null;
                }
            }
        }

        if (animations != null) {
            for (int idx = animations.length - 1; idx >= 0; idx--) {
                if (animations[idx] != null) {
                    if (isFlagSet(idx, headerA) == 0) {
                        animations[idx].release();
                        animations[idx] = null;
                    } else {
                        animations[idx].reset();
                    }
                }
            }
        }

        // Runs after every reference has been dropped, so the released assets can be collected.
        System.gc();
    }

    /**
     * Layout: a count, that many level codes, that many flag bytes, then a row count, and for each
     * row a length followed by that many values of width 1. A read failure ends loading without
     * notice, and any arrays already built stay in place.
     */
    private static  void loadLevelTables() {
        try {
            InputStream stream = "/c".getClass().getResourceAsStream("/c");
            DataInputStream dataStream = new DataInputStream(stream);
            int count = readValue(dataStream, 3);
            levelCodes = new short[count];

            for (int idx = 0; idx < count; idx++) {
                levelCodes[idx] = (short) readValue(dataStream, 3);
            }

            levelFlagsTable = new byte[count];

            for (int idx = 0; idx < count; idx++) {
                levelFlagsTable[idx] = (byte) readValue(dataStream, 3);
            }

            int rows = readValue(dataStream, 3);
            spriteDefs = new short[rows][];

            for (int idx = 0; idx < rows; idx++) {
                System.gc();
                int len = readValue(dataStream, 3);
                spriteDefs[idx] = new short[len];

                for (int j = 0; j < len; j++) {
                    spriteDefs[idx][j] = (short) readValue(dataStream, 1);
                }
            }

            dataStream.close();
        } catch (Exception e) {

        }
    }

    /**
     * With moved true, the current trigger is left and the next trigger in the chain is entered.
     * With false, only the current trigger's entry effects run, after saving the record. A move
     * within the same layer does not save.
     */
    private static void advanceState(boolean moved) {
        if (moved) {
            doorSprite.unregister();
            doorSprite.unlinkFromCell();
            setSelectionFlags(false);

            // Leaving reverses the entry effect: bit 16 is cleared on the sprites in columns 6 to
            // 8 and set on those in columns 9 to 11. Here -17 is the complement of 16.
            for (int idx = 6; idx <= 8; idx++) {
                short cell;
                if ((cell = cellCodes[activeTrigger][idx]) >= 0) {
                    ((Sprite) sprites[cell]).flags &= -17;
                }
            }

            for (int idx = 9; idx <= 11; idx++) {
                short cell;
                if ((cell = cellCodes[activeTrigger][idx]) >= 0) {
                    ((Sprite) sprites[cell]).flags |= 16;
                }
            }

            short cell;
            // A negative next link ends the chain. The game closes with screen 31 and the saved
            // record is deleted.
            if ((cell = cellCodes[activeTrigger][3]) < 0) {
                startLevel(-1);
                loadChunk(1);

                deleteRecord();
                setScreen((byte) 31);

                if (hasEnding) {
                    finished = true;
                }

                return;
            }

            short nextLayer = cellCodes[cell][0];
            short curLayer = cellCodes[activeTrigger][0];
            activeTrigger = cell;

            // Layers 2 to 4 set paused and mark their own bit in coins: layer 2 gives 1, 3 gives 2
            // and 4 gives 4. The subtraction binds before the shift.
            if (curLayer != nextLayer) {
                if (nextLayer >= 2 && nextLayer <= 4) {
                    paused = true;
                    coins |= 1 << nextLayer - 2;
                } else {
                    paused = false;
                }

                // Counts layer changes.
                cameraY2++;
                startLevel(nextLayer);
                animTimer = 0;

                setScreen((byte) 21);
                return;
            }
        } else {
            saveRecord();
        }

        setSelectionFlags(true);

        for (int idx = 6; idx <= 8; idx++) {
            short cell;
            if ((cell = cellCodes[activeTrigger][idx]) >= 0) {
                ((Sprite) sprites[cell]).flags |= 16;
            }
        }

        for (int idx = 9; idx <= 11; idx++) {
            short cell;
            if ((cell = cellCodes[activeTrigger][idx]) >= 0) {
                ((Sprite) sprites[cell]).flags &= -17;
            }
        }

        short cell;
        int max;
        int best;
        switch (cellCodes[activeTrigger][2]) {
            case 0:
                sprites[cellCodes[activeTrigger][4]].activate();
                break;
            case 1:
                sprites[cellCodes[activeTrigger][4]].activate();
                break;
            case 2:
            case 9:
            case 10:
                cell = cellCodes[activeTrigger][4];
                doorSprite.linkToCell();
                doorSprite.register();
                // The comparison uses <=, so on a tie the lowest index wins. If pieceChain is
                // empty or every distance exceeds 10000, -1 is stored. pieceChain must not be
                // null.
                best = 10000;
                int bestIdx = -1;

                // pick the chain piece nearest to the trigger's sprite
                for(int k = pieceChain.length - 1; k >= 0; --k) {
                    Sprite candidate;
                    int dist;
                    if ((dist = Sprite.approxDistXY((candidate = pieceChain[k]).posX, candidate.posY, sprites[cell].posX, ((Sprite) sprites[cell]).posY)) <= best) {
                        best = dist;
                        bestIdx = k;
                    }
                }

                doorSprite.stats[1] = (short) bestIdx;
                doorSprite.tick();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                break;
            case 7:
                // Paired with the post-decrement in updateTransitions: a delay of 2 sees the
                // values 2, 1 and 0 and fires on the third call.
                delayTicks = cellCodes[activeTrigger][12];
                break;
            case 8:
                computeRanks();
                // Grade 0 at or above the first threshold of this layer, 1 at or above the second,
                // 2 otherwise. The grade is written to the current slot.
                if ((max = levelCounters[6]) >= Config.levelThresholds[activeLayer][0]) {
                    pieceStates[currentSlot] = 0;
                } else if (max >= Config.levelThresholds[activeLayer][1]) {
                    pieceStates[currentSlot] = 1;
                } else {
                    pieceStates[currentSlot] = 2;
                }

                pauseTimer = 0;
                revealProgress = 0;
                setGameState((byte) 11, 0);
                break;
            case 14:
                subStep = 1;
                playSound(2, 1);
                setGameState((byte) 21, 0);
                break;
            case 16:
                ((Sprite) sprites[cellCodes[activeTrigger][4]]).state = 2;
                break;
            case 17:
                Sprite sprite;
                // Only a kind-28 sprite moves the player. Its stats[1] being 0 also clears the
                // player's state bits 8, 16, 2, 4 and 128 and takes the direction from stats[2].
                if ((sprite = sprites[cellCodes[activeTrigger][4]]) != null && sprite.kind == 28) {
                    moveSprite(effectLayer, sprite.posX, sprite.posY);
                    cameraLocked = true;
                    setCameraTarget((int) effectLayer.posX, (int) effectLayer.posY);
                    updateCamera();

                    if (sprite.stats[1] == 0) {
                        for (best = 9; best <= 11; best++) {
                            if ((cell = cellCodes[activeTrigger][best]) >= 0) {
                                ((Sprite) sprites[cell]).flags |= 32768;
                            }
                        }

                        effectLayer.stateFlags &= -9;
                        effectLayer.stateFlags &= -17;
                        effectLayer.stateFlags &= -17;
                        effectLayer.stateFlags &= -3;
                        effectLayer.stateFlags &= -5;
                        effectLayer.stateFlags &= -129;
                        effectLayer.direction = sprite.stats[2];
                        effectLayer.speedLevel = 0;
                        effectLayer.setState((byte) 0);
                    }
                }
                break;
            case 18:
                break;
            case 19:
                setGameState((byte) 22, 0);
                break;
            case 21:
                if ((cellCodes[activeTrigger][12] / 10 & 1) == 0) {
                    ++currentSlot;
                }

                animTimer = 0;
                setGameState((byte) 12, 0);
        }

    }

    /**
     * Checks whether the current trigger's condition is met and, if so, moves on. Types 1, 3, 9,
     * 16 and 20 read the sprite from column 4, so that column must not be negative for them.
     */
    private static void updateTransitions() {
        int mode = 0;
        Sprite sprite = null;
        if (cellCodes[activeTrigger][4] >= 0) {
            sprite = sprites[cellCodes[activeTrigger][4]];
        }

        Sprite ref;
        short need;
        switch (cellCodes[activeTrigger][2]) {
            case 0:
                if (hasFlag) {
                    mode = 1;
                }
                break;
            case 1:
                switch (sprite.stats[1]) {
                    case 1:
                        if (sprite.timer <= 0) {
                            mode = 1;
                        }
                        break;
                    case 4:
                        if (currentState != 15) {
                            mode = 1;
                        }
                }
                break;
            case 3:
            case 9:
                if (activeLayer <= 4) {
                    ref = cornerSprite;
                } else {
                    ref = effectLayer;
                }

                if (ref != null && canPlace(sprite.getBounds(), ref.posX, ref.posY)) {
                    if (ref == effectLayer && effectLayer.attachedSprite != null) {
                        ((Sprite) effectLayer.attachedSprite).flags |= 32768;
                    }

                    mode = 1;
                }
                break;
            case 5:
                need = cellCodes[activeTrigger][12];
                if (levelCounters[4] >= need) {
                    mode = 1;
                }
                break;
            case 6:
                // With 16-pixel tiles and a 40-tile map, the player must stay between x 112 and
                // 528. Leaving that band switches to screen 1. Reaching within 3 tiles of the top
                // completes the trigger.
                if (effectLayer.posX > tileSize * 7 && effectLayer.posX < mapWidth * tileSize - tileSize * 7) {
                    if (effectLayer.posY <= tileSize * 3) {
                        mode = 1;
                    }
                } else {
                    setScreen((byte) 1);
                }
                break;
            case 7:
                if (delayTicks-- <= 0) {
                    mode = 1;
                }
                break;
            case 8:
                if (currentState != 11) {
                    mode = 1;
                }
                break;
            case 10:
                if (frameCount == 0 && currentState == 0) {
                    mode = 1;
                }
                break;
            case 14:
                if (currentState != 21) {
                    mode = 1;
                    deallocateSound(-1);
                }
                break;
            case 16:
                if (sprite.state != 2) {
                    checkMill(sprite.posX, sprite.posY, sprite.posX, sprite.posY, 16, true);
                    sprite.unregister();
                    sprite.unlinkFromCell();
                    mode = 1;
                }
                break;
            case 17:
                mode = 1;
                break;
            case 19:
                if (currentState != 22) {
                    mode = 1;
                }
                break;
            case 20:
                // When the player's target is in state 1 and both the target and the player are
                // inside the region, the result is screen 1 rather than completion.
                if (((Sprite) effectLayer.target).state == 1 && canPlace(sprite.getBounds(), effectLayer.target.posX, ((Sprite) effectLayer.target).posY) && canPlace(sprite.getBounds(), effectLayer.posX, ((Sprite) effectLayer).posY)) {
                    setScreen((byte) 1);
                } else if (canPlace(sprite.getBounds(), effectLayer.posX, ((Sprite) effectLayer).posY)) {
                    mode = 1;
                }
                break;
            case 21:
                if (currentState != 12) {
                    mode = 1;
                }
                break;
            default:
                break;
        }

        if (activeLayer > 4 && levelCounters[5] == 0) {
            setScreen((byte) 1);
        }

        // forceTransition is cleared here, so it causes a single advance.
        if (mode != 0 || forceTransition) {
            forceTransition = false;
            advanceState(true);
        }

        short layer;
        // Action 16384 skips the rest of the current layer, saves and shows screen 21, or shows
        // the ending if the chain runs out.
        if (pauseRequested && isActionPressed(16384, true)) {
            // skip the remaining triggers of the current layer
            layer = -1;
            // Follows the next links (column 3) while the trigger stays on the current layer. When
            // the chain ends, layer keeps the current layer's value. If activeTrigger is already
            // negative, layer stays -1.
            while (activeTrigger >= 0 && (layer = cellCodes[activeTrigger][0]) == activeLayer) {
                activeTrigger = cellCodes[activeTrigger][3];
                // Every type-21 trigger reached is graded 0, including the first trigger of the
                // next layer. A slot is consumed only when the tens digit of column 12 is even: 5
                // consumes one and 15 does not.
                if (activeTrigger >= 0 && cellCodes[activeTrigger][2] == 21) {
                    need = cellCodes[activeTrigger][12];
                    if ((need / 10 & 1) == 0) {
                        pieceStates[currentSlot] = 0;
                        ++currentSlot;
                    }
                }
            }

            if (layer >= 2 && layer <= 4) {
                paused = true;
                coins |= 1 << layer - 2;
            } else {
                paused = false;
            }

            ++cameraY2;
            startLevel(layer);
            saveRecord();
            animTimer = 0;

            if (activeTrigger < 0) {
                startLevel(-1);
                loadChunk(1);
                deleteRecord();

                setScreen((byte) 31);

                if (hasEnding) {
                    finished = true;
                }
            } else {
                // This replaces the slot counted during the skip loop with the value precomputed
                // in loadStateTable for this trigger.
                currentSlot = levelData[activeTrigger];
                setScreen((byte) 21);
            }
        }

    }

    /**
     * Layout: a trigger count, firstLevel, the number of layer entries, then 13 values for each
     * trigger.
     */
    private static void loadStateTable() {
        try {
            InputStream stream = "/o".getClass().getResourceAsStream("/o");
            DataInputStream dataStream = new DataInputStream(stream);
            int count = readValue(dataStream, 3);
            firstLevel = readValue(dataStream, 1);
            cameraX2 = readValue(dataStream, 3);
            cellCodes = new short[count][13];
            levelData = new byte[count];
            levelEntries = new short[cameraX2 << 1];
            int outIdx = 0;
            byte slot = 0;
            short prevLayer = -1;

            int curLayer;
            for (curLayer = 0; curLayer < count; ++curLayer) {
                for (int col = 0; col < 13; ++col) {
                    // Columns 1, 3 and 12 are read with width 1 and the other ten columns with
                    // width 0. Column 0 is the layer, 2 the trigger type, 3 the next trigger
                    // (negative ends the chain) and 4 a sprite index.
                    if (col == 1 || col == 3 || col == 12) {
                        cellCodes[curLayer][col] = (short) readValue(dataStream, 1);
                    } else {
                        cellCodes[curLayer][col] = (short) readValue(dataStream, 0);
                    }
                }
            }

            curLayer = firstLevel;

            // Walks the trigger chain from firstLevel along column 3, for at most count steps.
            // Triggers off the chain keep slot 0 in levelData.
            for (int idx = 0; idx < count; ++idx) {
                // A type-21 trigger with an even tens digit in column 12 opens a new slot, and
                // that trigger already gets the new number. The same rule is used in advanceState
                // and in the skip loop, and the three must agree.
                if (cellCodes[curLayer][2] == 21) {

                    if ((cellCodes[curLayer][12] / 10 & 1) == 0) {
                        ++slot;
                    }
                }

                levelData[curLayer] = slot;
                short layer;
                // Adds a (layer, first trigger index) pair each time the layer changes along the
                // chain. levelEntries holds cameraX2 pairs, so the data must have no more layer
                // changes than that.
                if ((layer = cellCodes[curLayer][0]) != prevLayer) {
                    levelEntries[outIdx++] = (short) layer;
                    levelEntries[outIdx++] = (short) curLayer;
                    prevLayer = layer;
                }

                if ((curLayer = cellCodes[curLayer][3]) < 0) {
                    break;
                }
            }

            // Slots are numbered 0 to slot, so one grade entry is needed per slot.
            pieceStates = new byte[slot + 1];
            dataStream.close();
        } catch (Exception e) {
        }
    }

    private static void updateCamera() {
        if (bannerSprite != null) {
            cameraX = (short) (bannerSprite.posX - Config.halfViewWidth);
            cameraY = (short) (bannerSprite.posY - (viewHeight >> 1));

            // The banner sprite is followed directly, with no easing.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > maxCameraX) {
                cameraX = maxCameraX;
            }

            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
            }
        } else {
            // ease toward the target set by setCameraTarget
            pendingDx += velocityX;
            pendingDy += velocityY;
            targetDx -= velocityX;
            targetDy -= velocityY;
            // The division runs before the shift, so this keeps the even part of the remaining
            // offset, rounded toward zero: 7 gives 6 and -7 gives -6. Right after setCameraTarget
            // the velocity equals the whole offset, so the first call moves the camera all the
            // way. For an offset of 7, the camera moves 7, the remainder becomes 0 and the
            // velocity becomes 0.
            velocityX = targetDx / 2 << 1;
            velocityY = targetDy / 2 << 1;
            if (pendingDx != 0) {
                pendingDx += cameraX;
                // min runs before max, so a negative maximum still gives 0.
                pendingDx = Math.min(maxCameraX, pendingDx);
                pendingDx = Math.max(pendingDx, 0);
                cameraX = (short) pendingDx;
                pendingDx = 0;
            }

            if (pendingDy != 0) {
                pendingDy += cameraY;
                pendingDy = Math.min(maxCameraY, pendingDy);
                pendingDy = Math.max(pendingDy, 0);
                cameraY = (short) pendingDy;
                pendingDy = 0;
            }
        }

        // This clamp applies to both branches, including when no offset was pending.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }

        // Left, top, right and bottom of the visible area, in map pixels.
        viewport[0] = cameraX;
        viewport[1] = cameraY;
        viewport[2] = (short) (cameraX + Config.viewWidth);
        viewport[3] = (short) (cameraY + viewHeight);
    }

    /**
     * Stores the offset that would centre (x, y), measured from the current camera position, and
     * uses the whole of it as the next step.
     */
    public static void setCameraTarget(int x, int y) {
        targetDx = x - cameraX - Config.halfViewWidth;
        targetDy = y - cameraY - (viewHeight >> 1);
        velocityX = targetDx;
        velocityY = targetDy;
    }

}
