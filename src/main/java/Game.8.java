import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    // ==================== State variables ====================

    public static Sprite mainSprite;
    public static Sprite player;
    public static Sprite leader;
    public static Sprite backdrop;
    public static Sprite frameSprite;
    public static Sprite opponent;
    public static int phase = 0;
    public static Image bufferImage;
    public static Sprite[] sprites;
    public static byte[] resourceData;
    public static short frameCounter;
    public static short[] viewport = new short[4];
    public static int countdown;
    public static int stage;
    public static int roundNumber = 0;
    public static int screenMode;
    public static int menuIndex;
    public static int optionIndex;
    public static Random random = new Random();
    public static Entity[] entities;
    public static int gameState = 0;
    public static Graphics bufferGraphics;
    public static int waitTicks;
    public static int finishedCount = 0;
    public static int timeLimit;
    public static Sprite dispenser;
    public static Sprite marker;
    public static Sprite auxSpriteO;
    public static Sprite follower;
    public static int mode;
    public static int selection;
    public static Sprite auxSpriteQ;
    public static int previousRoll;
    public static int currentRoll;
    public static int nextRoll;
    public static Sprite[][] board;
    public static Sprite auxSpriteR;
    public static Sprite[] flyingPieces;
    public static Sprite[] layerB;
    public static Sprite[] arrows;
    public static int layerCount;
    public static int[][] candidates;
    public static int[][] clearCells;
    public static int difficulty;
    public static int colorCount;
    public static Sprite[] overlaySprites;
    public static int[][] layerMapC;
    public static final byte[][] initialBoard;
    public static int[][] boardState;
    public static int[][] boardColors;
    public static boolean blocked;
    public static boolean pendingFall;
    public static boolean millFormed;
    public static int animTicks;
    public static int idleTicks;
    public static int nextIdleLimit;
    public static int idleCounter;
    public static int bannerX;
    public static int bannerY;
    public static int[][] layerMapF;
    public static int maxProgress;
    public static int currentProgress;
    public static boolean isSkipping;
    public static int meterTarget;
    public static int endTimer;
    public static Sprite[] pieceChain;
    public static int[][] chainDistances;
    public static Sprite[][] edges;
    public static int[] edgeWeights;

    /**
     * Fills pieceChain by following next links from first, so at least count sprites must be
     * linked that way, then builds a count-by-count distance table with one traverse call per
     * piece.
     */
    private static void buildChain(int count, Sprite first) {
        pieceChain = new Sprite[count];
        for (int i = 0; i < count; i++) {
            // A chain shorter than count throws on first.next once first becomes null.
            pieceChain[i] = first;
            first = first.next;
        }
        chainDistances = new int[count][count];
        for (int i = 0; i < count; i++) {
            Sprite start = pieceChain[i];
            start.traverse(start, 0);
            for (int j = 0; j < count; j++) {
                // Tags are cleared after every traversal so the next start sees all pieces
                // untagged.
                pieceChain[j].tag = 0;
            }
        }
    }

    /**
     * Two passes over the same descending order: the first counts links to size the arrays, the
     * second fills them, so edgeIndex ends exactly at edgeCount.
     */
    private static void buildEdges() {
        int edgeCount = 0;
        int edgeIndex = 0;
        // tagging visited pieces makes every link count only once
        for (int i = pieceChain.length - 1; i >= 0; i--) {
            Sprite piece = pieceChain[i];
            piece.tag = 1;
            // Link slots 1 to 4 are read; a negative value means no link in that slot.
            for (int dir = 1; dir <= 4; dir++) {
                if (piece.links[dir] >= 0 && sprites[piece.links[dir]].tag == 0) {
                    edgeCount++;
                }
            }
        }
        // The count pass leaves tags at 1; clearing them lets the fill pass see the same state and
        // add the same links.
        for (int i = pieceChain.length - 1; i >= 0; i--) {
            pieceChain[i].tag = 0;
        }
        edges = new Sprite[edgeCount][2];
        edgeWeights = new int[edgeCount];
        for (int i = pieceChain.length - 1; i >= 0; i--) {
            Sprite piece = pieceChain[i];
            piece.tag = 1;
            for (int dir = 1; dir <= 4; dir++) {
                if (piece.links[dir] >= 0) {
                    Sprite neighbour = sprites[piece.links[dir]];
                    if (neighbour.tag == 0) {
                        addEdge(edgeIndex++, piece, neighbour);
                    }
                }
            }
        }
    }

    /**
     * Returns the highest-index edge with exactly one active end, where that active end is farther
     * from the player's piece than the inactive end; -1 if none.
     */
    public static int findBlockingEdge() {
        Sprite current = pieceChain[player.links[1]];
        for (int i = edges.length - 1; i >= 0; i--) {
            Sprite[] edge = edges[i];
            boolean firstActive = Sprite.isActive(edge[0], 0);
            boolean secondActive = Sprite.isActive(edge[1], 0);
            if (firstActive && !secondActive && chainDistances[current.index][edge[0].index] > chainDistances[current.index][edge[1].index]
                    || secondActive && !firstActive && chainDistances[current.index][edge[1].index] > chainDistances[current.index][edge[0].index]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Costs of 10000 or more are never chosen; the strict comparison on a descending scan makes
     * ties go to the highest index. Returns -1 when no edge is usable.
     */
    public static int findCheapestEdge() {
        int bestCost = 10000;
        int bestEdge = -1;
        for (int i = edges.length - 1; i >= 0; i--) {
            int cost;
            if (isEdgeUsable(i, opponent) && (cost = edgeCost(i, opponent)) < bestCost) {
                bestCost = cost;
                bestEdge = i;
            }
        }
        return bestEdge;
    }

    /**
     * Kinds 23, 24, 36 and 45 pick the round's sprites; with duplicates, the scan runs downward,
     * so the lowest index wins.
     */
    private static void setupRound() {
        finishedCount = 0;
        backdrop.setAnimAt(4, 0, 64, 80);
        timeLimit = 1228;
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i].kind == 23) {
                dispenser = sprites[i];
                auxSpriteQ = dispenser.copyAt(64, 0, 0, 0, false);
                dispenser.velX = 20;
                dispenser.posX = 64;
                dispenser.posY = 30;
                dispenser.tag = -1;
            } else if (sprites[i].kind == 24) {
                marker = sprites[i];
                marker.tag = 2;
                marker.setAnim(1);
                marker.flags &= ~1;
            } else if (sprites[i].kind == 36) {
                auxSpriteO = sprites[i];
            } else if (sprites[i].kind == 45) {
                follower = sprites[i];
                // leader must already be set here.
                follower.pose = leader.pose;
            }
        }
        // Throws if no kind 23 sprite exists, since dispenser is only assigned in the loop above.
        dispenser.animSet = Levels.animSets[mode];
        dispenser.velY = Levels.startVelY[mode];
        // Shifts the queue once, so currentRoll takes the nextRoll left over from before and only
        // nextRoll is freshly drawn.
        rollNext();
        meterTarget = 0;
        selection = 0;
    }

    private static void drawRolls(Graphics g) {
        // Values below 3 are the low half in both modes: mode 0 rolls are 0, 1, 3 or 4, mode 1
        // rolls are 0 to 5.
        if (currentRoll < 3) {
            auxSpriteQ.setAnimAt(2, 0, 64, 14);
        } else {
            auxSpriteQ.setAnimAt(3, 0, 64, 14);
        }
        auxSpriteQ.drawFrame(g, true);
        auxSpriteQ.setAnimAt(4, 0, 94, 18);
        auxSpriteQ.drawFrame(g, true);
        // The current face is drawn only while dispenser.tag is nonzero; setupRound sets it to -1.
        if (dispenser.tag != 0) {
            auxSpriteQ.setAnimAt(0, currentRoll, 64, 14);
            auxSpriteQ.drawFrame(g, true);
        }
        auxSpriteQ.setAnimAt(1, nextRoll, 94, 18);
        auxSpriteQ.drawFrame(g, true);
    }

    public static void rollNext() {
        previousRoll = currentRoll;
        currentRoll = nextRoll;
        int faces = mode == 0 ? 4 : 6;
        int half = faces >> 1;
        // The remainder of a negative int is negative, so abs keeps the result in 0 to faces-1.
        nextRoll = Math.abs(random.nextInt() % faces);
        // never three rolls in a row from the same half
        if (previousRoll < half && currentRoll < half && nextRoll < half
                || previousRoll >= half && currentRoll >= half && nextRoll >= half) {
            nextRoll = (nextRoll + half) % faces;
        }
        // Mode 0 skips value 2: 0 and 1 stay, 2 becomes 3, 3 becomes 4. The half test above still
        // holds because 3 and 4 are both at least half.
        if (mode == 0 && nextRoll >= half) {
            nextRoll++;
        }
    }

    /**
     * Linear search over the first layerCount entries only; stale entries beyond it are ignored.
     */
    private static boolean isMatched(int row, int col) {
        for (int i = 0; i < layerCount; i++) {
            if (row == candidates[i][0] && col == candidates[i][1]) {
                return true;
            }
        }
        return false;
    }

    private static void setupBoard() {
        // Four colours on difficulty 0, five otherwise.
        if (difficulty == 0) {
            colorCount = 4;
        } else {
            colorCount = 5;
        }
        // Difficulty 3 and anything higher use the same settings.
        switch (difficulty) {
            case 0:
                countdown = 120; maxProgress = 20; break;
            case 1:
                countdown = 100; maxProgress = 25; break;
            case 2:
                countdown = 80; maxProgress = 30; break;
            case 3:
                countdown = 60; maxProgress = 30; break;
            default:
                countdown = 60; maxProgress = 30; break;
        }
        boardColors = new int[7][7];
        for (int row = 0; row < 7; row++) {
            boardColors[row] = new int[7];
        }
        // Row 0 and column 0 are seeded at random before the backtracking fill starts at (1, 1).
        boardColors[0][0] = 3;
        for (int row = 1; row < 7; row++) {
            boardColors[row][0] = Math.abs(random.nextInt() % colorCount);
            boardColors[0][row] = Math.abs(random.nextInt() % colorCount);
        }
        blocked = false;
        fillBoard(1, 1);
        boardState = new int[7][7];
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // A negative initial value marks a cell with no piece; only cells at 0 or above
                // get a sprite below.
                boardState[row][col] = initialBoard[row][col];
            }
        }
        int pieceIndex = -1;
        int auxRIndex = -1;
        int arrowIndex = -1;
        int auxOIndex = -1;
        // The last sprite of each kind wins; a missing kind leaves -1 and the copies below throw.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].kind == 21) {
                pieceIndex = i;
            } else if (sprites[i].kind == 22) {
                auxRIndex = i;
            } else if (sprites[i].kind == 37) {
                arrowIndex = i;
            } else if (sprites[i].kind == 36) {
                auxOIndex = i;
            }
        }
        board = new Sprite[7][7];
        for (int row = 0; row < 7; row++) {
            board[row] = new Sprite[7];
            for (int col = 0; col < 7; col++) {
                if (boardState[row][col] >= 0) {
                    board[row][col] = sprites[pieceIndex].copyAt((short) row, (short) col, 0, boardColors[row][col], true);
                    // pose keeps the starting animation so highlight animations can be undone with
                    // setAnim(pose).
                    board[row][col].pose = board[row][col].animId;
                }
            }
        }
        flyingPieces = new Sprite[3];
        auxSpriteR = sprites[auxRIndex].copyAt(2, 3, 0, 0, true);
        arrows = new Sprite[2];
        arrows[0] = sprites[arrowIndex].copyAt(0, 0, 1, 0, true);
        arrows[1] = sprites[arrowIndex].copyAt(0, 0, 1, 0, true);
        auxSpriteO = sprites[auxOIndex].copyAt(10, 100, 0, 0, false);
        layerMapF = new int[4][];
        for (int i = 0; i < 4; i++) {
            layerMapF[i] = new int[2];
        }
        candidates = new int[50][2];
        overlaySprites = new Sprite[25];
        layerMapC = new int[25][];
        phase = 0;
        currentProgress = 0;
        isSkipping = false;
        meterTarget = 0;
        layerCount = 0;
    }

    /**
     * Backtracking fill in row order; after column 6 it continues at column 0 of the next row.
     */
    private static void fillBoard(int row, int col) {
        // Start colour is 0 when colorCount is 4 (remainder of 1) and 0 or 1 when it is 5.
        for (int color = Math.abs(random.nextInt() % (colorCount - 3)); color < colorCount; color++) {
            if (row != 7 && !blocked) {
                if (canPlace(row, col, color)) {
                    boardColors[row][col] = color;
                    if (col == 6) {
                        fillBoard(row + 1, 0);
                    } else {
                        fillBoard(row, col + 1);
                    }
                }
            } else {
                // Reaching row 7 sets blocked, which stops every pending loop up the recursion, so
                // the first complete fill is kept. A cell with no fitting colour just returns and
                // the caller tries its next colour.
                blocked = true;
                return;
            }
        }
    }

    // ==================== Game loop and rendering ====================

    private static void updateGame(Graphics g) {
        // Phase flow: 0 idle, 1 hint, 6 then 4 then 2 clear a mill, 3 and 7 settle falling pieces,
        // 8 and 9 the final collection, 5 flying pieces.
        if (phase == 0) {
            millFormed = false;
            if (currentProgress >= maxProgress) {
                collectMatches();
            } else {
                scanForMatches();
            }
            // After nextIdleLimit idle scans a hint is shown; each hint raises the limit by 50.
            if (idleTicks >= nextIdleLimit) {
                clearCells = findMove();
                if (clearCells != null) {
                    phase = 1;
                    idleTicks = 0;
                    nextIdleLimit += 50;
                    for (int i = 0; i < clearCells.length; i++) {
                        int r = clearCells[i][0];
                        int c = clearCells[i][1];
                        board[r][c].setAnim(15);
                    }
                }
            }
        }
        // slidePiece sets pendingFall; if no piece moves in this pass, phase 3 can finish below.
        pendingFall = false;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (boardState[row][col] >= 0) {
                    if (phase == 3) {
                        // Even rows slide to (row±1, col), odd rows to (row±1, col+1); only the
                        // first matching direction is taken per cell.
                        if (col < 6 && boardState[row][col] == 1 && boardState[row][col + 1] == 0) {
                            slidePiece(row, col, row, col + 1);
                        } else if (row % 2 == 0 && row < 6 && boardState[row][col] == 1 && boardState[row + 1][col] == 0) {
                            slidePiece(row, col, row + 1, col);
                        } else if (row % 2 == 0 && row > 0 && boardState[row][col] == 1 && boardState[row - 1][col] == 0) {
                            slidePiece(row, col, row - 1, col);
                        } else if (row % 2 == 1 && row < 6 && col < 6 && boardState[row][col] == 1 && boardState[row + 1][col + 1] == 0) {
                            slidePiece(row, col, row + 1, col + 1);
                        } else if (row % 2 == 1 && row > 0 && col < 6 && boardState[row][col] == 1 && boardState[row - 1][col + 1] == 0) {
                            slidePiece(row, col, row - 1, col + 1);
                        }
                    }
                    // Draw flag 512 mirrors state 1; states 0 and 2 are not drawn from the board.
                    if (boardState[row][col] == 1) {
                        board[row][col].flags |= 512;
                    } else {
                        board[row][col].flags &= ~512;
                    }
                    if ((board[row][col].flags & 512) != 0) {
                        int i = 0;
                        // A piece is drawn only if the loop reaches i == 2 without matching one of
                        // the three layerMapF cells while layerMapF[3][0] is 1.
                        while (i < 3) {
                            if (layerMapF[i] != null && layerMapF[3][0] == 1 && row == layerMapF[i][0] && col == layerMapF[i][1]) {
                                break;
                            }
                            if (i == 2) {
                                alignToCell(board[row][col], board[row][col]);
                                board[row][col].drawFrame(g, true);
                            }
                            i++;
                        }
                    }
                }
            }
        }
        if (pendingFall) {
            phase = 7;
        }
        if (phase == 7) {
            updateSlidingPieces(g);
            boolean centerDraw = true;
            for (int i = overlaySprites.length - 1; i >= 0; i--) {
                if (overlaySprites[i] != null) {
                    centerDraw = false;
                    break;
                }
            }
            if (centerDraw) {
                // Keeping pendingFall true skips the settle block below this frame, so another
                // slide pass runs before phase 0.
                pendingFall = true;
                phase = 3;
                // With layerCount 0, slidePiece no longer skips former mill cells and gives every
                // move a falling copy.
                layerCount = 0;
            }
        }
        if (!pendingFall && phase == 3) {
            phase = 0;
            for (int i = overlaySprites.length - 1; i >= 0; i--) {
                overlaySprites[i] = null;
            }
            // Shifts the three layerMapF cells right together until all three are occupied or one
            // reaches column 6.
            if (boardState[layerMapF[0][0]][layerMapF[0][1]] <= 0
                    || boardState[layerMapF[1][0]][layerMapF[1][1]] <= 0
                    || boardState[layerMapF[2][0]][layerMapF[2][1]] <= 0) {
                while (layerMapF[0][1] < 6 && layerMapF[1][1] < 6 && layerMapF[2][1] < 6
                        && (boardState[layerMapF[0][0]][layerMapF[0][1]] <= 0
                        || boardState[layerMapF[1][0]][layerMapF[1][1]] <= 0
                        || boardState[layerMapF[2][0]][layerMapF[2][1]] <= 0)) {
                    layerMapF[0][1]++;
                    layerMapF[1][1]++;
                    layerMapF[2][1]++;
                }
                auxSpriteR.velY = (byte) layerMapF[0][1];
            }
        }
        if (phase == 5) {
            for (int i = 0; i < 3; i++) {
                if (flyingPieces[i] != null) {
                    flyingPieces[i].advanceAnim(false);
                    alignToCell(flyingPieces[i], flyingPieces[i]);
                    flyingPieces[i].drawFrame(g, true);
                    // Any one finished flying piece returns to phase 0.
                    if (flyingPieces[i].animDone) {
                        flyingPieces[i] = null;
                        layerMapF[3][0] = 0;
                        phase = 0;
                    }
                }
            }
        }
        if (layerB != null && phase == 2) {
            for (int i = 0; i < layerB.length; i++) {
                if (layerB[i] != null) {
                    layerB[i].advanceAnim(false);
                    layerB[i].drawFrame(g, true);
                    if (layerB[i].animDone) {
                        layerB[i] = null;
                    }
                }
            }
            arrows[0].advanceFrame();
            arrows[0].drawFrame(g, true);
            arrows[1].advanceFrame();
            arrows[1].drawFrame(g, true);
            if (arrows[0].animDone && phase == 2) {
                currentProgress += layerCount;
                phase = 3;
            }
        }
        if (layerB != null && phase == 8) {
            for (int i = 0; i < layerB.length; i++) {
                if (layerB[i] != null) {
                    layerB[i].advanceAnim(false);
                    layerB[i].drawFrame(g, true);
                    if (layerB[i].animDone) {
                        layerB[i] = null;
                    }
                }
            }
            arrows[0].advanceFrame();
            arrows[0].drawFrame(g, true);
            arrows[1].advanceFrame();
            arrows[1].drawFrame(g, true);
            if (arrows[0].animDone && phase == 8) {
                currentProgress += layerCount;
                // Clearing layerCount here keeps phase 8 from adding it again.
                layerCount = 0;
                auxSpriteO.velX = 3;
                auxSpriteO.velY = 2;
                alignToCell(auxSpriteO, auxSpriteO);
                auxSpriteO.setAnim(5);
                phase = 9;
            }
        }
        if (phase == 9) {
            auxSpriteO.advanceAnim(false);
            auxSpriteO.drawFrame(g, true);
            if (auxSpriteO.animDone) {
                finishedCount++;
                drawSparks(g);
                // Every frame the animation reports done adds one, so 30 counts frames, not
                // pieces.
                if (finishedCount >= 30) {
                    endTimer = 0;
                    isSkipping = true;
                }
            }
        }
        if (phase == 6) {
            for (int i = 0; i < layerCount; i++) {
                int r = candidates[i][0];
                int c = candidates[i][1];
                board[r][c].advanceFrame();
                board[r][c].drawFrame(g, true);
                // animTicks rises once per finished piece per frame; 3 ends the flash.
                if (board[r][c].animDone && phase == 6) {
                    animTicks++;
                    if (animTicks == 3) {
                        phase = 4;
                        animTicks = 0;
                        for (int j = 0; j < layerCount; j++) {
                            int r2 = candidates[j][0];
                            int c2 = candidates[j][1];
                            board[r2][c2].setAnim(board[r2][c2].pose);
                        }
                    }
                }
            }
        }
        if (phase == 1) {
            for (int i = 0; i < clearCells.length; i++) {
                int r = clearCells[i][0];
                int c = clearCells[i][1];
                board[r][c].advanceFrame();
                board[r][c].drawFrame(g, true);
                if (board[r][c].animDone && phase == 1) {
                    animTicks++;
                    // 10 finished piece-frames end the hint.
                    if (animTicks == 10) {
                        phase = 0;
                        for (int j = 0; j < clearCells.length; j++) {
                            int r2 = clearCells[j][0];
                            int c2 = clearCells[j][1];
                            board[r2][c2].setAnim(board[r2][c2].pose);
                        }
                        animTicks = 0;
                    }
                }
            }
            if (phase == 0) {
                clearCells = (int[][]) null;
            }
        }
        if (phase == 4) {
            arrows[0].advanceFrame();
            arrows[0].drawFrame(g, true);
            if (arrows[0].animDone && phase == 4) {
                phase = 2;
                playSound(0, 1);
                for (int i = 0; i < layerB.length; i++) {
                    alignToCell(layerB[i], layerB[i]);
                    // Each layerB copy carries its cell row and column in velX and velY.
                    boardState[layerB[i].velX][layerB[i].velY] = 0;
                }
                arrows[0].setAnim(2);
                arrows[1].setAnim(3);
                // The banner starts from the first cleared piece.
                bannerX = layerB[0].posX;
                bannerY = layerB[0].posY;
            }
        }
        // Target x is half the filled meter width: progress 10 of 20 gives 10*86/20 = 43, shifted
        // to 21.
        moveBanner(g, (currentProgress * 86 / maxProgress >> 1), 10);
    }

    /**
     * Runs only while both coordinates are positive; -1 switches it off.
     */
    private static void moveBanner(Graphics g, int targetX, int targetY) {
        if (bannerX > 0 && bannerY > 0) {
            if (bannerY >= targetY) {
                int dx = bannerX - targetX;
                int dy = bannerY - targetY;
                // Moves a fifth of the remaining distance plus 2 pixels per frame.
                bannerX -= (dx / 5 + 2);
                bannerY -= (dy / 5 + 2);
                auxSpriteO.setAnimAt(1, 0, bannerX, bannerY);
                auxSpriteO.drawFrame(g, true);
            } else {
                bannerX = -1;
                bannerY = -1;
            }
        }
    }

    /**
     * Each frame adds half of the whole from-to distance, so a move spans about two frames.
     */
    private static void updateSlidingPieces(Graphics g) {
        for (int i = overlaySprites.length - 1; i >= 0; i--) {
            if (overlaySprites[i] != null) {
                int[] mapEntry = layerMapC[i];
                int[] from = cellToPixel(mapEntry[0], mapEntry[1]);
                int[] to = cellToPixel(mapEntry[2], mapEntry[3]);
                int dx = to[0] - from[0];
                int dy = to[1] - from[1];
                overlaySprites[i].posX += dx / 2;
                overlaySprites[i].posY += dy / 2;
                overlaySprites[i].advanceFrame();
                overlaySprites[i].drawFrame(g, true);
                // Arrival is judged by y alone.
                if (overlaySprites[i].posY >= to[1]) {
                    overlaySprites[i] = null;
                    layerMapC[i] = null;
                    // State 1 makes the landed piece drawable and able to slide again.
                    boardState[mapEntry[2]][mapEntry[3]] = 1;
                }
            }
        }
    }

    // odd columns sit half a cell lower than even ones
    private static void alignToCell(Sprite src, Sprite dest) {
        // Worked example: velX 3, velY 2 gives posX 3*13+24 = 63 and posY 2*15+7+35 = 72.
        if (src.velX % 2 == 0) {
            dest.posY = (short)(src.velY * 15 + 35);
        } else {
            dest.posY = (short)(src.velY * 15 + 7 + 35);
        }
        dest.posX = (short)(src.velX * 13 + 17 + 7);
    }

    /**
     * Same formula as alignToCell; the half-cell drop depends on the first argument's parity.
     */
    private static int[] cellToPixel(int col, int row) {
        int y;
        if (col % 2 == 0) {
            y = row * 15 + 35;
        } else {
            y = row * 15 + 7 + 35;
        }
        return new int[] { col * 13 + 17 + 7, y };
    }

    private static void slidePiece(int fromRow, int fromCol, int toRow, int toCol) {
        board[toRow][toCol] = board[fromRow][fromCol].copyAt((short) toRow, (short) toCol, 0, board[fromRow][fromCol].animId, true);
        // State 2 keeps the destination hidden until its falling copy lands and sets 1.
        boardState[toRow][toCol] = 2;
        boardState[fromRow][fromCol] = 0;
        pendingFall = true;
        int k = 0;
        while (true) {
            if (k < layerCount) {
                if (candidates[k][0] == fromRow && candidates[k][1] == fromCol) {
                    // Cells of the current mill get no falling copy.
                    return;
                }
                k++;
            } else {
                Sprite fallingCopy = board[fromRow][fromCol].copyAt(fromRow, fromCol, 0, board[fromRow][fromCol].animId, true);
                alignToCell(board[fromRow][fromCol], fallingCopy);
                fallingCopy.setAnim(14);
                // If all 25 slots are taken, slot 0 is overwritten.
                int slot = 0;
                for (int s = 0; s < overlaySprites.length; s++) {
                    if (overlaySprites[s] == null) {
                        slot = s;
                        break;
                    }
                }
                overlaySprites[slot] = fallingCopy;
                layerMapC[slot] = new int[] { fromRow, fromCol, toRow, toCol };
                return;
            }
        }
    }

    private static void collectMatches() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (board[row][col] != null && (board[row][col].flags & 512) != 0 && !isMatched(row, col)) {
                    // isMatched prevents repeats, so at most 49 cells fit in the 50 entries.
                    candidates[layerCount][0] = row;
                    candidates[layerCount][1] = col;
                    layerCount++;
                }
            }
        }
        layerB = new Sprite[layerCount];
        for (int i = 0; i < layerCount; i++) {
            int r = candidates[i][0];
            int c = candidates[i][1];
            layerB[i] = board[r][c].copyAt(r, c, Math.abs(random.nextInt() % 2), 12 + Math.abs(random.nextInt() % 2), true);
            alignToCell(layerB[i], layerB[i]);
            boardState[r][c] = 0;
        }
        playSound(0, 1);
        phase = 8;
    }

    /**
     * Checks the two triangles below-right of each cell; the first mill found starts phase 6.
     */
    private static void scanForMatches() {
        int row = 0;
        while (row <= 6) {
            for (int col = 0; col <= 6; col++) {
                if (row % 2 == 0) {
                    // Indices passed here can leave 0..6: col - 1 at column 0, row + 1 at row 6.
                    checkMill(row, col, row + 1, col - 1, row + 1, col);
                    checkMill(row, col, row + 1, col, row, col + 1);
                } else {
                    checkMill(row, col, row + 1, col, row + 1, col + 1);
                    checkMill(row, col, row + 1, col + 1, row, col + 1);
                }
                if (millFormed) {
                    idleCounter = 0;
                    layerB = new Sprite[layerCount];
                    for (int i = 0; i < layerCount; i++) {
                        int r = candidates[i][0];
                        int c = candidates[i][1];
                        layerB[i] = board[r][c].copyAt(r, c, Math.abs(random.nextInt() % 2), 12 + Math.abs(random.nextInt() % 2), true);
                        board[r][c].setAnim(15);
                    }
                    arrows[0].setAnim(1);
                    // Needs at least one candidate, since both arrows are placed on layerB[0].
                    alignToCell(layerB[0], arrows[0]);
                    alignToCell(layerB[0], arrows[1]);
                    phase = 6;
                    return;
                }
            }
            row++;
        }
        // Idle counters advance only on scans that found no mill.
        idleTicks++;
        idleCounter++;
    }
}
