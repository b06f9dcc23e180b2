import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

    public static Sprite currentSprite;
    public static int phase = 0;
    public static int subPhase = 0;
    public static byte[] flags;
    public static short[] viewport = new short[4];
    public static short[][] cellCodes;
    public static Sprite[][] spriteGrid;
    public static int x;
    public static Sprite[][] board;
    public static Sprite auxSpriteR;
    public static Sprite[] flyingPieces;
    // number of entries filled in candidates
    public static int layerCount;
    public static int[][] candidates;
    public static int[][] boardState;
    public static int[][] boardColors;
    public static boolean blocked;
    public static boolean millFormed;
    public static int idleCounter;
    public static int inputTicks;
    public static int[][] layerMapF;

    // true if the three cells hold pieces of one color; records them (and adjoining matches) in candidates
    private static boolean checkMill(int i, int j, int i1, int j1, int i2, int j2)
    {
        // Mills are looked for only in phase 0.
        if(phase != 0)
            return false;
        if(board[i][j] == null || boardState[i][j] <= 0 || (board[i][j].flags & 0x200) == 0)
            return false;
        if(i1 >= 7 || j1 >= 7 || i1 < 0 || j1 < 0 || board[i1][j1] == null || boardState[i1][j1] <= 0 || (board[i][j].flags & 0x200) == 0)
            return false;
        if(i2 >= 7 || j2 >= 7 || i2 < 0 || j2 < 0 || board[i2][j2] == null || boardState[i2][j2] <= 0 || (board[i][j].flags & 0x200) == 0)
            return false;
        // Piece colour is compared by animId. Any true result sets millFormed, and it is not reset
        // here.
        if(board[i][j].animId == board[i1][j1].animId && board[i1][j1].animId == board[i2][j2].animId)
        {
            millFormed = true;
            int cell[] = new int[2];
            cell[0] = i;
            cell[1] = j;
            // Only the three mill cells go through the isMatched check. The extension cells added
            // below are appended without it.
            if(!isMatched(cell[0], cell[1]))
            {
                candidates[layerCount][0] = cell[0];
                candidates[layerCount][1] = cell[1];
                layerCount++;
            }
            cell[0] = i1;
            cell[1] = j1;
            if(!isMatched(cell[0], cell[1]))
            {
                candidates[layerCount][0] = cell[0];
                candidates[layerCount][1] = cell[1];
                layerCount++;
            }
            cell[0] = i2;
            cell[1] = j2;
            if(!isMatched(cell[0], cell[1]))
            {
                candidates[layerCount][0] = cell[0];
                candidates[layerCount][1] = cell[1];
                layerCount++;
            }
            // When the third cell lies in the next row, the cell two rows down in the same column
            // is added if it matches, followed by its matching left and right neighbours.
            if(i < 5 && board[i + 2][j] != null && board[i][j].animId == board[i + 2][j].animId && i2 == i + 1)
            {
                cell[0] = i + 2;
                cell[1] = j;
                candidates[layerCount][0] = cell[0];
                candidates[layerCount][1] = cell[1];
                layerCount++;
                if(j - 1 >= 0 && board[i + 2][j - 1] != null && board[i][j].animId == board[i + 2][j - 1].animId)
                {
                    cell[0] = i + 2;
                    cell[1] = j - 1;
                    candidates[layerCount][0] = cell[0];
                    candidates[layerCount][1] = cell[1];
                    layerCount++;
                }
                if(j + 1 < 7 && board[i + 2][j + 1] != null && board[i][j].animId == board[i + 2][j + 1].animId)
                {
                    cell[0] = i + 2;
                    cell[1] = j + 1;
                    candidates[layerCount][0] = cell[0];
                    candidates[layerCount][1] = cell[1];
                    layerCount++;
                }
            }
            // The diagonal extension depends on row parity: even rows look at (i+1, j+1), odd rows
            // at (i+1, j+2).
            if(i % 2 == 0)
            {
                if(i < 6 && j < 6 && board[i + 1][j + 1] != null && board[i][j].animId == board[i + 1][j + 1].animId && i2 == i)
                {
                    cell[0] = i1;
                    cell[1] = j1;
                    candidates[layerCount][0] = cell[0];
                    candidates[layerCount][1] = cell[1];
                    layerCount++;
                    if(i + 2 < 7 && board[i][j].animId == board[i + 2][j + 1].animId)
                    {
                        cell[0] = i + 2;
                        cell[1] = j + 1;
                        candidates[layerCount][0] = cell[0];
                        candidates[layerCount][1] = cell[1];
                        layerCount++;
                    }
                    if(j + 2 < 7 && board[i][j + 2] != null && board[i][j].animId == board[i][j + 2].animId)
                    {
                        cell[0] = i;
                        cell[1] = j + 2;
                        candidates[layerCount][0] = cell[0];
                        candidates[layerCount][1] = cell[1];
                        layerCount++;
                    }
                }
            } else
            if(i < 6 && j < 5 && board[i + 1][j + 2] != null && board[i][j].animId == board[i + 1][j + 2].animId && i2 == i)
            {
                cell[0] = i + 1;
                cell[1] = j + 2;
                candidates[layerCount][0] = cell[0];
                candidates[layerCount][1] = cell[1];
                layerCount++;
                if(i + 2 < 7 && board[i][j].animId == board[i + 2][j + 1].animId)
                {
                    cell[0] = i + 2;
                    cell[1] = j + 1;
                    candidates[layerCount][0] = cell[0];
                    candidates[layerCount][1] = cell[1];
                    layerCount++;
                }
                if(board[i][j + 2] != null && board[i][j].animId == board[i][j + 2].animId)
                {
                    cell[0] = i;
                    cell[1] = j + 2;
                    candidates[layerCount][0] = cell[0];
                    candidates[layerCount][1] = cell[1];
                    layerCount++;
                }
            }
            return true;
        } else
        {
            return false;
        }
    }

    // true if none of the neighbours to the left and in the previous row has the given color
    private static boolean canPlace(int i, int j, int color)
    {
        // Index 7 is off the 7x7 board, and while blocked is set nothing may be placed.
        if(i == 7 || j == 7)
            return false;
        if(blocked)
            return false;
        int shift;
        // Rows are offset. For an even row the neighbours in the previous row are at columns j-1
        // and j; for an odd row they are at j and j+1. Example: (2,3) checks (1,2) and (1,3),
        // while (3,3) checks (2,3) and (2,4).
        if(i % 2 == 0)
            shift = 1;
        else
            shift = 0;
        if(j - 1 >= 0 && boardColors[i][j - 1] == color)
            return false;
        if(i > 0 && j - shift >= 0 && boardColors[i - 1][j - shift] == color)
            return false;
        if(i > 0 && j + 1 - shift < 7 && boardColors[i - 1][(j + 1) - shift] == color)
            return false;
        return true;
    }

    // true if every given cell lies on the board and has state 1
    private static boolean areFree(int cells[][])
    {
        // An empty array passes; every cell must be within 0..6 in both coordinates.
        for(int i = 0; i < cells.length; i++)
            if(cells[i][0] < 0 || cells[i][1] < 0 || cells[i][0] >= 7 || cells[i][1] >= 7 || boardState[cells[i][0]][cells[i][1]] != 1)
                return false;

        return true;
    }

    // looks for two same-colored neighbours and returns three cells (all in state 1)
    // that fit the pattern around them, or null if there are none
    private static int[][] findMove()
    {
        // One array is reused for every pattern and returned as is. areFree rejects any pattern
        // that has an off-board or non-state-1 cell.
        int cells[][] = new int[3][];
        for(int i = 0; i < 3; i++)
            cells[i] = new int[2];

        for(int i = 0; i < 7; i++)
        {
            for(int j = 0; j < 7; j++)
            {
                // k is the row parity. It shifts the column when stepping to an adjacent row, the
                // same offset canPlace uses.
                int k = i % 2;
                // sameOwner returns false for off-board cells, so the offsets below such as j-2 or
                // i-2 need no bounds checks of their own. The first fitting pattern in row-major
                // scan order is returned.
                if(sameOwner(i, j, i, j + 1))
                {
                    if(sameOwner(i, j, i + 2, j))
                    {
                        cells[0][0] = i + 2;
                        cells[0][1] = j;
                        cells[1][0] = i + 1;
                        cells[1][1] = (j + k) - 1;
                        cells[2][0] = i + 1;
                        cells[2][1] = j + k;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i + 2, j + 1))
                    {
                        cells[0][0] = i + 1;
                        cells[0][1] = j + k;
                        cells[1][0] = i + 2;
                        cells[1][1] = j;
                        cells[2][0] = i + 2;
                        cells[2][1] = j + 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i + 1, (j + 1 + k)))
                    {
                        cells[0][0] = i + 2;
                        cells[0][1] = j + 1;
                        cells[1][0] = i + 1;
                        cells[1][1] = j + k;
                        cells[2][0] = i + 1;
                        cells[2][1] = ((j + 1) + k);
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i - 2, j))
                    {
                        cells[0][0] = i - 1;
                        cells[0][1] = j + k;
                        cells[1][0] = i - 2;
                        cells[1][1] = j;
                        cells[2][0] = i - 2;
                        cells[2][1] = j + 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i - 2, j + 1))
                    {
                        cells[0][0] = i - 2;
                        cells[0][1] = j + 1;
                        cells[1][0] = i - 1;
                        cells[1][1] = j + k;
                        cells[2][0] = i - 1;
                        cells[2][1] = (j + k) + 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i - 1, (j + k) - 1))
                    {
                        cells[0][0] = i - 2;
                        cells[0][1] = j;
                        cells[1][0] = i - 1;
                        cells[1][1] = (j + k) - 1;
                        cells[2][0] = i - 1;
                        cells[2][1] = j + k;
                        if(areFree(cells))
                            return cells;
                    }
                }
                if(sameOwner(i, j, i + 1, j + k))
                {
                    if(sameOwner(i, j, i + 1, (j + k) - 2))
                    {
                        cells[0][0] = i;
                        cells[0][1] = j - 1;
                        cells[1][0] = i + 1;
                        cells[1][1] = (j + k) - 2;
                        cells[2][0] = i + 1;
                        cells[2][1] = (j + k) - 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i + 2, j))
                    {
                        cells[0][0] = i + 2;
                        cells[0][1] = j - 1;
                        cells[1][0] = i + 1;
                        cells[1][1] = (j + k) - 1;
                        cells[2][0] = i + 2;
                        cells[2][1] = j;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i + 2, j))
                    {
                        cells[0][0] = i + 1;
                        cells[0][1] = j + k;
                        cells[1][0] = i + 2;
                        cells[1][1] = j - 1;
                        cells[2][0] = i + 2;
                        cells[2][1] = j;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i - 1, j + k))
                    {
                        cells[0][0] = i;
                        cells[0][1] = j + 1;
                        cells[1][0] = i - 1;
                        cells[1][1] = j + k;
                        cells[2][0] = i - 1;
                        cells[2][1] = (j + k) + 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i - 1, (j + k) + 1))
                    {
                        cells[0][0] = i - 1;
                        cells[0][1] = (j + k) + 1;
                        cells[1][0] = i;
                        cells[1][1] = j + 1;
                        cells[2][0] = i;
                        cells[2][1] = j + 2;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i, j + 2))
                    {
                        cells[0][0] = i + 1;
                        cells[0][1] = (j + k) + 1;
                        cells[1][0] = i;
                        cells[1][1] = j + 1;
                        cells[2][0] = i;
                        cells[2][1] = j + 2;
                        if(areFree(cells))
                            return cells;
                    }
                }
                if(sameOwner(i, j, i + 1, (j + k) - 1))
                {
                    if(sameOwner(i, j, i - 1, (j + k) - 2))
                    {
                        cells[0][0] = i;
                        cells[0][1] = j - 1;
                        cells[1][0] = i - 1;
                        cells[1][1] = (j + k) - 2;
                        cells[2][0] = i - 1;
                        cells[2][1] = (j + k) - 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i, j - 2))
                    {
                        cells[0][0] = i - 1;
                        cells[0][1] = (j + k) - 2;
                        cells[1][0] = i;
                        cells[1][1] = j - 2;
                        cells[2][0] = i;
                        cells[2][1] = j - 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i + 1, (j + k) - 2))
                    {
                        cells[0][0] = i + 1;
                        cells[0][1] = (j + k) - 2;
                        cells[1][0] = i;
                        cells[1][1] = j - 2;
                        cells[2][0] = i;
                        cells[2][1] = j - 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i + 2, j + 1))
                    {
                        cells[0][0] = i + 1;
                        cells[0][1] = j + k;
                        cells[1][0] = i + 2;
                        cells[1][1] = j;
                        cells[2][0] = i + 2;
                        cells[2][1] = j + 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i + 1, j + k + 1))
                    {
                        cells[0][0] = i + 2;
                        cells[0][1] = j + 1;
                        cells[1][0] = i + 1;
                        cells[1][1] = j + k;
                        cells[2][0] = i + 1;
                        cells[2][1] = j + k + 1;
                        if(areFree(cells))
                            return cells;
                    }
                    if(sameOwner(i, j, i, j + 1))
                    {
                        cells[0][0] = i;
                        cells[0][1] = j + 1;
                        cells[1][0] = i + 1;
                        cells[1][1] = j + k;
                        cells[2][0] = i + 1;
                        cells[2][1] = j + k + 1;
                        if(areFree(cells))
                            return cells;
                    }
                }
            }

        }

        return null;
    }

    // true if both cells are on the board, hold pieces in state 1 and share the same animId
    private static boolean sameOwner(int i, int j, int k, int l)
    {
        // Out-of-range coordinates give false rather than an exception, so callers may pass raw
        // offsets.
        if(i >= 7 || j >= 7 || i < 0 || j < 0)
            return false;
        if(k >= 7 || l >= 7 || k < 0 || l < 0)
            return false;
        if(board[i][j] == null || board[k][l] == null || boardState[i][j] != 1 || boardState[k][l] != 1)
            return false;
        return board[i][j].animId == board[k][l].animId;
    }

    // true if the cursor may step in the given direction (1, 2, 4 or 8)
    private static boolean canMove(int i)
    {
        int shift = 0;
        int row = auxSpriteR.velX;
        int col = auxSpriteR.velY;
        // The cursor is stored in auxSpriteR: velX is the row, velY the column, animId the
        // orientation, 0 or 1.
        int orientation = auxSpriteR.animId;
        if(row % 2 == 0)
            shift = 1;
        // Direction 1 lowers the column, 2 raises it, 4 lowers the row index and 8 raises it.
        // Combined values are rejected.
        switch(i)
        {
        case 1:
            if(col - 1 < 0)
                return false;
            if(boardState[row][col - 1] <= 0)
                return false;
            break;

        case 4:
            if(orientation == 0)
            {
                // A cursor in orientation 0 moving toward lower rows needs both cells above it in
                // the previous row to have positive state. In orientation 1 it needs the cell two
                // rows up in the same column.
                if(row - 1 < 0 || col - shift < 0 || (col + 1) - shift >= 7)
                    return false;
                if(boardState[row - 1][col - shift] <= 0 || boardState[row - 1][(col + 1) - shift] <= 0)
                    return false;
            } else
            {
                if(row - 2 < 0)
                    return false;
                if(boardState[row - 2][col] < 0)
                    return false;
            }
            break;

        case 8:
            if(orientation == 1)
            {
                if(row + 1 >= 7 || col - shift < 0 || (col + 1) - shift >= 7)
                    return false;
                if(boardState[row + 1][col - shift] <= 0 || boardState[row + 1][(col + 1) - shift] <= 0)
                    return false;
            } else
            {
                if(row + 2 >= 7)
                    return false;
                if(boardState[row + 2][col] <= 0)
                    return false;
            }
            break;

        case 2:
            if(col + 1 >= 7)
                return false;
            if(boardState[row][col + 1] <= 0)
                return false;
            break;

        case 3:
        case 5:
        case 6:
        case 7:
        default:
            return false;
        }
        return true;
    }

    // positions the cursor, moves it on the pressed keys, starts the three-piece rotation
    // on the action key and draws the cursor
    private static void moveCursor(Graphics g)
    {
        // posY comes from the column: 15 px per column, with even rows 7 px left of odd ones.
        // Example: col 2 gives 65 on an even row and 72 on an odd row.
        if(auxSpriteR.velX % 2 == 0)
            auxSpriteR.posY = (short)(auxSpriteR.velY * 15 - 7 + 35 + 7 + 0);
        else
            auxSpriteR.posY = (short)(auxSpriteR.velY * 15 + 35 + 7 + 0);
        // posX comes from the row at 13 px per row, one row further for orientation 0. Example:
        // row 2 gives 56 for orientation 0 and 43 for orientation 1. Any other animId leaves posX
        // unchanged.
        if(auxSpriteR.animId == 0)
            auxSpriteR.posX = (short)((auxSpriteR.velX + 1) * 13 + 17 + 0);
        else
        if(auxSpriteR.animId == 1)
            auxSpriteR.posX = (short)(auxSpriteR.velX * 13 + 17 + 0);
        auxSpriteR.setAnimAt(auxSpriteR.animId, 0, auxSpriteR.posX, auxSpriteR.posY);
        // colShift is 1 on odd rows. rowStep is +1 for orientation 0 and -1 for orientation 1, so
        // a sideways step also changes row and flips the orientation.
        int colShift = 0;
        int rowStep = -1;
        if(auxSpriteR.velX % 2 == 1)
            colShift = 1;
        if(auxSpriteR.animId == 0)
            rowStep = 1;
        // Keys are read only outside phases 2, 3, 4, 6, 8 and 9, and only once inputTicks exceeds
        // 1. The cursor is drawn inside this block too, so it is not drawn in those phases.
        if(phase != 4 && phase != 3 && phase != 2 && phase != 8 && phase != 9 && phase != 6 && inputTicks > 1)
        {
            // Each direction accepts two key masks. The else-if chain handles at most one action
            // per frame, in the order toward lower rows, toward higher rows, lower column, higher
            // column, action.
            if(isActionPressed(4, true) || isActionPressed(256, true))
            {
                if(canMove(4))
                {
                    // A vertical step flips the orientation. The row index changes by 2 only when
                    // leaving orientation 1 toward lower rows, or orientation 0 toward higher
                    // rows.
                    if(auxSpriteR.animId == 1)
                        auxSpriteR.velX -= 2;
                    auxSpriteR.animId = 1 - auxSpriteR.animId;
                }
            } else
            if(isActionPressed(8, true) || isActionPressed(1024, true))
            {
                if(canMove(8))
                {
                    if(auxSpriteR.animId == 0)
                        auxSpriteR.velX += 2;
                    auxSpriteR.animId = 1 - auxSpriteR.animId;
                }
            } else
            if(isActionPressed(1, true) || isActionPressed(64, true))
            {
                if(canMove(1))
                {
                    auxSpriteR.velX += rowStep;
                    // On even rows the column drops by one; on odd rows it stays. The result is
                    // cast back to byte to store it in velY.
                    auxSpriteR.velY = (byte)(auxSpriteR.velY + colShift - 1);
                    auxSpriteR.animId = 1 - auxSpriteR.animId;
                }
            } else
            if(isActionPressed(2, true) || isActionPressed(4096, true))
            {
                if(canMove(2))
                {
                    auxSpriteR.velX += rowStep;
                    auxSpriteR.velY += colShift;
                    auxSpriteR.animId = 1 - auxSpriteR.animId;
                }
            } else
            if(isActionPressed(262656, true) && phase != 1)
            {
                idleCounter = 0;
                // The rotation uses the cursor cell plus two cells in the adjacent row: row+1 for
                // orientation 0, row-1 for orientation 1. Those two cells sit at columns col-1 and
                // col on even rows, and at col and col+1 on odd rows. Example: row 2, col 3,
                // orientation 0 gives (2,3), (3,2), (3,3).
                byte row = auxSpriteR.velX;
                byte col = auxSpriteR.velY;
                int row1;
                int row2;
                if(auxSpriteR.animId == 0)
                {
                    row1 = row + 1;
                    row2 = row + 1;
                } else
                {
                    row1 = row - 1;
                    row2 = row - 1;
                }
                int col1;
                int col2;
                if(row % 2 == 0)
                {
                    col1 = col - 1;
                    col2 = col;
                } else
                {
                    col1 = col;
                    col2 = col + 1;
                }
                // layerMapF is rebuilt on every rotation. It holds the three rotated cells, then a
                // marker row with 1 in [3][0] and 0 in [3][1].
                layerMapF = new int[4][];
                for(int j1 = 0; j1 < 4; j1++)
                    layerMapF[j1] = new int[2];

                layerMapF[0][0] = row;
                layerMapF[0][1] = col;
                layerMapF[1][0] = row1;
                layerMapF[1][1] = col1;
                layerMapF[2][0] = row2;
                layerMapF[2][1] = col2;
                layerMapF[3][0] = 1;
                // The original piece is saved before any move because the first movePiece replaces
                // board[row][col]. The three moves are ordered so that each cell is read as a
                // source before it is overwritten as a destination. All three cells must hold a
                // Sprite, since movePiece reads the flags of both arguments.
                Sprite origin = board[row][col];
                if(auxSpriteR.animId == 0)
                {
                    movePiece(board[row2][col2], board[row][col]);
                    movePiece(board[row1][col1], board[row2][col2]);
                    movePiece(origin, board[row1][col1]);
                    // Each flying copy starts at the cell its piece just left. A copy is made only
                    // when the destination state is above 0; otherwise that flyingPieces slot
                    // keeps its previous value.
                    if(boardState[row1][col1] > 0)
                        flyingPieces[0] = board[row1][col1].copyAt(row, col, 0, 8, true);
                    if(boardState[row2][col2] > 0)
                        flyingPieces[1] = board[row2][col2].copyAt(row1, col1, 0, 10, true);
                    if(boardState[row][col] > 0)
                        flyingPieces[2] = board[row][col].copyAt(row2, col2, 0, 6, true);
                } else
                {
                    movePiece(board[row1][col1], board[row][col]);
                    movePiece(board[row2][col2], board[row1][col1]);
                    movePiece(origin, board[row2][col2]);
                    if(boardState[row2][col2] > 0)
                        flyingPieces[0] = board[row2][col2].copyAt(row, col, 0, 11, true);
                    if(boardState[row][col] > 0)
                        flyingPieces[1] = board[row][col].copyAt(row1, col1, 0, 9, true);
                    if(boardState[row1][col1] > 0)
                        flyingPieces[2] = board[row1][col1].copyAt(row2, col2, 0, 7, true);
                }
                // Phase 5 is set once the board already holds the rotated pieces.
                phase = 5;
            }
            auxSpriteR.drawFrame(g, true);
        }
    }

    // copies src onto dst's cell; if src lacks flag 0x200 that cell is set back to state 0
    private static void movePiece(Sprite src, Sprite dst)
    {
        // Nothing moves when neither sprite carries flag 0x200; the destination cell keeps its
        // piece and state.
        if((src.flags & 0x200) == 0 && (dst.flags & 0x200) == 0)
            return;
        byte row = dst.velX;
        byte col = dst.velY;
        Sprite moved = src.copyAt(row, col, 0, src.animId, true);
        // The destination first gets state 1 and flag 0x200. Both are undone just below when the
        // source lacked the flag, so a piece without the flag leaves the cell at state 0. The copy
        // placed in board is new; the dst sprite itself is not modified.
        boardState[row][col] = 1;
        moved.flags |= 0x200;
        board[row][col] = moved;
        if((src.flags & 0x200) == 0)
        {
            boardState[moved.velX][moved.velY] = 0;
            // This mask clears only bit 0x200 and keeps every other flag.
            moved.flags &= 0xfffffdff;
        }
    }
}
