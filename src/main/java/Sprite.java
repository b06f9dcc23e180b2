/*
 * Models one game object: position, collision box, animation, drawing, membership in a
 * Game.spriteGrid cell list and in Game.spriteSlots, and a behaviour chosen by kind. A sprite from
 * create() or copyAt() needs one init() call, which makes its box absolute, starts its animation,
 * registers it when flag 8 is set and links it into its cell. tick() then advances the animation,
 * runs the kind's branch and usually adds velocity to the position. Kinds 17, 32 and 39 use move()
 * instead, which probes tiles through scanAhead(), sampleShapeBit() and findPathDir() to stop or
 * slide. drawFrame() renders frames from the static per-set tables, and boundsBuf and hitPoint are
 * shared buffers that each call overwrites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game object that handles position, collision box, animation state, grid-cell membership and
 * per-kind behaviour. The meaning of kind, state, timer and attributes differs for each kind and
 * is read in init() and tick().
 */
public class Sprite {
    /**
     * Picks the branch taken in init(), activate() and tick(). Kind 0 gets the wider probe margin
     * of 8 in move() and scanAhead(), and activate() replaces a kind-0 script track entry with
     * Game.player. Kind 27 has its position added to its bounds in init() and not in getBounds(),
     * whatever flag 32 says.
     */
    public short kind;
    /**
     * Bit set read across the class. Bit 1 mirrors drawing horizontally and is set by
     * applyDirFrame() for directions 5 to 7, and bit 2 flips drawing vertically. Bit 8 goes with
     * membership in Game.spriteSlots. Bit 32 keeps bounds relative to the position. Bit 32768 is
     * set by unlinkFromCell(), cleared by linkToCell() and stops init() from linking. Other bits
     * such as 0x10, 0x40, 0x80, 0x200 and 0x4000 are set or tested only by particular kinds.
     */
    public int flags;
    /**
     * Pixel position, stored as short, so every computed int is cast back when assigned. The grid
     * cell is derived from it, and getBounds() adds it to relative bounds.
     */
    public short posX;
    public short posY;
    /**
     * Four values {left, top, right, bottom}. They hold offsets from the position while flag 32 is
     * set (except kind 27), and absolute coordinates after init() has added the position.
     * getBounds() depends on which form they are in.
     */
    public short[] bounds;
    /**
     * Per-tick movement in pixels, stored as byte. setVelocityToward() and setVelocityDir() cast
     * into it, so a value outside -128 to 127 wraps. tick() adds it to the position for kinds
     * other than 17, 32 and 39, and move() uses it as the step size.
     */
    public byte velX;
    public byte velY;
    /**
     * Current route node for kinds 13, 48 and 54. On a node, attributes[1] indexes the next node
     * in Game.sprites (negative ends the route) and attributes[2] gives the direction to face.
     * Kinds 13 and 48 read further node entries for waits and turns.
     */
    public Sprite target;
    /**
     * Per-kind parameters, often indexes into Game.sprites where a negative value means none.
     * copyAt() reads its length, so it must not be null on a sprite being copied.
     */
    public short[] attributes;
    /**
     * Set to -1 by create() and by both copyAt() versions. activate() copies Game.player's value
     * into script tracks.
     */
    public short spawnId;
    /**
     * Route speed for kind 48, passed to setVelocityToward(). updateAi() sets it to 10 while the
     * sprite is off screen with a lower rank than the player, and to fastSpeed near the player.
     */
    public int speed;
    /**
     * Shared result of getBounds(). Every call refills the same four entries, so a caller has to
     * use the values before getBounds() runs again on any sprite.
     */
    public static short[] boundsBuf = new short[4];
    /**
     * Animation index within animSet. animStarts[animSet][animId + 1] must exist, because the step
     * count is the difference of the two entries.
     */
    public int animId;
    /**
     * Frame number taken from frameImages. drawFrame() uses it to index frameStarts.
     */
    public int frameIndex;
    /**
     * Step within the current animation. advanceFrame() wraps it to 0, while advanceAnim() sets it
     * to -1 once a one-shot animation ends.
     */
    public int frameTick;
    /**
     * Selects the row of every static animation table and, through spriteTypes, the image or
     * sheet. A value of -1 means no animation; setAnimAt() and advanceFrame() then leave the
     * animation fields alone.
     */
    public int animSet;
    /**
     * Frame passed to SpriteSheet.setFrame() in drawFrame() when the sprite's type has a sheet.
     * init() sets it to 0, and several kinds then load it from attributes.
     */
    public int pose;
    /**
     * True only on the tick that advanceFrame() wrapped the animation, or after advanceAnim()
     * reached the end. The next advance or setAnimAt() clears it, and kinds poll it to chain
     * animations.
     */
    public boolean animDone;
    /**
     * Number of steps in the current animation. Only setAnimAt() fills it in.
     */
    public int frameCount;
    /**
     * One of eight directions, 0 to 7, indexing dirDx and dirDy clockwise: 0 is up, 2 right, 4
     * down and 6 left. Kind 27 uses only 0 to 3 as an animation offset, and route nodes reuse the
     * field as their row and column in Game.nodeDistances.
     */
    public int direction = 0;
    /**
     * Step of the per-kind state machine. It starts at 0, and each kind gives the other values
     * their meaning.
     */
    public int state = 0;
    /**
     * Per-kind countdown that starts at -1. Each kind decides how it counts and what a negative
     * value means.
     */
    public int timer = -1;
    /**
     * Added to velY each tick by kind 23, and reloaded from Config.gravities after each round.
     */
    public byte gravity;
    /**
     * Point the sprite heads for, copied from the target's position when a node or goal is chosen.
     */
    public int targetX;
    public int targetY;
    /**
     * Indexes into Game.spriteGrid[cellRow][cellColumn], kept as bytes. init() derives them from
     * the position and updateCell() moves them.
     */
    public byte cellRow;
    public byte cellColumn;
    /**
     * Neighbours in the doubly linked list of sprites in one grid cell. The list head is stored in
     * Game.spriteGrid. Both links are null when the sprite is unlinked or is the only member.
     */
    public Sprite cellPrev;
    public Sprite cellNext;
    /**
     * Partner sprite. Kind 27 keeps here the effect copy it created, with a back link, and drops
     * it through unregister() and unlinkFromCell(). Kind 57 follows its partner, kind 32 drops it
     * when its animation 1 ends, and kind 33 reads Game.player.attached.
     */
    public Sprite attached;
    /**
     * Compared with Game.player.rank in updateAi(). Kind 33 sprites write it for the player and
     * for the player's attached sprite.
     */
    public int rank = 0;
    /**
     * Turn sense for kind 48: 1 steps the direction clockwise, and any other value steps it
     * counter-clockwise. It is set to -1 after a turn completes.
     */
    public int turnSign = 0;
    /**
     * Direction at which a kind 48 turn in state 3 stops.
     */
    public int turnTarget = 0;
    public int fastSpeed;
    /**
     * Unit step per direction. Index 0 moves up (dy -1), 2 right, 4 down and 6 left, and the odd
     * indexes are the diagonals between them. scanAhead() walks pixels with these, and move()
     * backs off from walls with them.
     */
    public static final byte[] dirDx = new byte[]{0, 1, 1, 1, 0, -1, -1, -1};
    public static final byte[] dirDy = new byte[]{-1, -1, 0, 1, 1, 1, 0, -1};
    /**
     * Row masks for the four diagonal half-cell shapes (cell codes 3 to 6). Each is indexed by the
     * row inside the cell, and bit (tileSize-1-column) marks a solid pixel. With only eight
     * entries, the row index must stay below 8.
     */
    public static final int[] prefixMasks = new int[]{128, 192, 224, 240, 248, 252, 254, 255};
    public static final int[] lowMasks = new int[]{1, 3, 7, 15, 31, 63, 127, 255};
    public static final int[] suffixMasks = new int[]{255, 127, 63, 31, 15, 7, 3, 1};
    public static final int[] highMasks = new int[]{255, 254, 252, 248, 240, 224, 192, 128};
    /**
     * Maps an animation set to the index that drawFrame() uses in Game.animations and Game.images.
     */
    public static int[] spriteTypes;
    /**
     * Per animation set, four unsigned bytes per module: source x, source y, width and height in
     * the image. Used only when the type has no SpriteSheet.
     */
    public static byte[][] frameRects;
    /**
     * Per animation set, the frame number for each animation step, read unsigned at
     * animStarts[set][animId] + frameTick.
     */
    public static byte[][] frameImages;
    /**
     * Per animation set, the draw commands of each frame: the module number (two bytes for set 0,
     * one for the others), the flip bits, then signed x and y offsets from the sprite position.
     */
    public static byte[][] frameCommands;
    /**
     * Per animation set, the offset in frameCommands where each frame's commands begin. Frame f
     * runs up to the start of frame f + 1, so the table has one more entry than there are frames.
     */
    public static short[][] frameStarts;
    /**
     * Per animation set, the offset in frameImages where each animation begins. The next entry
     * ends it, so animation a has animStarts[a + 1] - animStarts[a] steps. Example: entries 10 and
     * 14 give four steps.
     */
    public static short[][] animStarts;

    // Copies the sprite to the given position, with its attribute values and the given animation.
    public final Sprite copyAt(final int x, final int y, final int extraFlags, final int aid) {
        final Sprite sprite;
        sprite =new Sprite();
        sprite.spawnId = -1;
        sprite.kind = kind;
        // A new Sprite starts with flags 0, so the copy carries only extraFlags and none of this
        // sprite's flags.
        sprite.flags |= extraFlags;
        sprite.animSet = animSet;
        sprite.animId = aid;
        sprite.posX = (short) x;
        sprite.posY = (short) y;

        final int attributes_length;
        // An empty attributes array leaves the copy's attributes null, while a null array here
        // would throw.
        if ((attributes_length = attributes.length) > 0) {
            sprite.attributes = new short[attributes_length];
            System.arraycopy(this.attributes, 0, sprite.attributes, 0, attributes_length);
        }
        sprite.bounds = new short[4];
        // The four bound values are copied as they stand. init() then adds the copy's position to
        // them unless extraFlags includes flag 32, and always for kind 27.
        System.arraycopy(this.bounds, 0, sprite.bounds, 0, 4);
        // init() runs once here. It turns the box into absolute coordinates and links the copy
        // into its grid cell.
        sprite.init();
        return sprite;
    }

    // Copies the sprite with its attribute values and the given animation. With asSpeed set, x and
    // y become its speed (velX, velY) instead of its position. The copy is not placed (no init).
    public final Sprite copyAt(final int x, final int y, final int extraFlags, final int aid, final boolean asSpeed) {
        final Sprite sprite;
        sprite =new Sprite();
        sprite.spawnId = -1;
        sprite.kind = kind;
        sprite.flags |= extraFlags;
        sprite.animSet = animSet;
        sprite.animId = aid;
        // The copy's pose is this sprite's current animation id, and drawFrame() hands pose to
        // SpriteSheet.setFrame().
        sprite.pose = this.animId;
        // In speed mode the values are cast to byte and the position stays 0. Either way the
        // caller must run init() to place and link the copy.
        if (asSpeed) {
            sprite.velX = (byte) x;
            sprite.velY = (byte) y;
        } else {
            sprite.posX = (short) x;
            sprite.posY = (short) y;
        }
        final int attributes_length;
        if ((attributes_length = attributes.length) > 0) {
            sprite.attributes = new short[attributes_length];
            System.arraycopy(this.attributes, 0, sprite.attributes, 0, attributes_length);
        }
        sprite.bounds = new short[4];
        System.arraycopy(this.bounds, 0, sprite.bounds, 0, 4);
        return sprite;
    }

    // Creates a sprite of the given animation set.
    public static Sprite create(final int animSet) {
        final Sprite sprite;
        sprite =new Sprite();
        // bounds and attributes stay null and flags stay 0, so the caller fills them in before
        // init() or copyAt() can use this sprite.
        sprite.spawnId = -1;
        sprite.animSet = animSet;
        return sprite;
    }

    /**
     * Sets flag 8 and adds the sprite to Game.spriteSlots once. The linear scan keeps repeated
     * calls from adding duplicates.
     */
    public final void register() {
        this.flags |= 8;
        boolean registered = false;
        // Only the first spriteCapacity slots are live, and the scan stops at the first match.
        for (int i = 0; i < Game.spriteCapacity; ++i) {
            if (Game.spriteSlots[i] == this) {
                registered = true;
                break;
            }
        }
        if (!registered) {
            // Appends at the end, so Game.spriteSlots needs room for one more entry.
            Game.spriteSlots[Game.spriteCapacity] = this;
            ++Game.spriteCapacity;
        }
    }

    /**
     * Clears flag 8 and removes the sprite from Game.spriteSlots. Later entries shift down one
     * place, so their relative order is kept.
     */
    public final void unregister() {
        this.flags &= -9;
        int index = -1;
        // The loop has no break and keeps the last match. register() ensures there is at most one.
        for (int i = 0; i < Game.spriteCapacity; ++i) {
            if (Game.spriteSlots[i] == this) {
                index = i;
            }
        }
        if (index != -1) {
            // The shift reads one slot past the live ones, so Game.spriteSlots must be longer than
            // spriteCapacity.
            for (int i = index; i < Game.spriteCapacity; ++i) {
                Game.spriteSlots[i] = Game.spriteSlots[i + 1];
            }
            --Game.spriteCapacity;
            // After the shift the old last entry appears twice. Clearing the new end removes the
            // duplicate.
            Game.spriteSlots[Game.spriteCapacity] = null;
        }
    }

    /**
     * Pushes the sprite onto the front of the list at Game.spriteGrid[cellRow][cellColumn] and
     * clears flag 32768, whether or not it linked. The tests skip a sprite that is already in the
     * list: the head equals list, and any other member has a non-null cellPrev, so only a fully
     * unlinked sprite is added. Callers set cellRow and cellColumn first, as init() and
     * updateCell() do.
     */
    public final void linkToCell() {
        final Sprite list = Game.spriteGrid[this.cellRow][this.cellColumn];
        boolean addFirst = true;
        if (list != null && this == list.cellNext) {
            addFirst = false;
        }
        if (this.cellNext == null && this.cellPrev == null && this != list && addFirst) {
            this.cellNext = list;
            this.cellPrev = null;
            // An empty cell has a null head, so the sprite becomes its only member, with both
            // links null.
            if (list != null) {
                list.cellPrev = this;
            }
            Game.spriteGrid[this.cellRow][this.cellColumn] = this;
        }
        this.flags &= -32769;
    }

    /**
     * Removes the sprite from its cell list. If it was the head, the next sprite becomes the head.
     * Flag 32768 then marks it as unlinked, which init() checks before relinking.
     */
    public final void unlinkFromCell() {
        final Sprite cellPrev = this.cellPrev;
        final Sprite cellNext = this.cellNext;
        this.cellPrev = null;
        this.cellNext = null;

        if (cellNext != null) {
            cellNext.cellPrev = cellPrev;
        }
        if (cellPrev != null) {
            cellPrev.cellNext = cellNext;
        } else if (this == Game.spriteGrid[this.cellRow][this.cellColumn]) {
            Game.spriteGrid[this.cellRow][this.cellColumn] = cellNext;
        }
        this.flags |= 32768;
    }

    /**
     * Finishes setting up a sprite whose fields are filled in. Since it adds the position to the
     * bounds each time it runs, it is called once per sprite. It makes the box absolute, restarts
     * the animation at step 0 and registers the sprite when flag 8 is set. It then computes the 64
     * px grid cell, links into it unless flag 32768 is set, and applies the per-kind start values
     * below.
     */
    public void init() {
        if ((this.flags & 32) == 0 || this.kind == 27) {
            this.bounds[0] += this.posX;
            this.bounds[2] += this.posX;
            this.bounds[1] += this.posY;
            this.bounds[3] += this.posY;
        }
        // Kinds 27, 29, 32, 48 and 54 overwrite this pose below; the other kinds keep 0.
        this.pose = 0;

        if (this.animSet != -1) {
            this.setAnim(this.animId);
        }
        // register() sets flag 8 again and adds the sprite to Game.spriteSlots unless it is
        // already there.
        if ((this.flags & 8) != 0) {
            this.register();
        }
        // cellRow is y / 64 and cellColumn is x / 64. Game.spriteGrid is indexed [row][column].
        // Example: position (130, 70) gives cellRow 1 and cellColumn 2.
        this.cellRow = (byte) (this.posY / 64);
        this.cellColumn = (byte) (this.posX / 64);
        if ((this.flags & 32768) == 0) {
            this.linkToCell();
        }
        switch (this.kind) {
            case 27: {
                this.direction = 2;
                // Random.nextInt() can be negative and % keeps the sign, so the offset is -59 to
                // 59 and the timer 11 to 129. tick() reloads the timer with the same formula.
                this.timer = 70 + Game.random.nextInt() % 60;
                // The pose is attributes[1], with two cases that get 0 instead: Game.activeLayer 1
                // with attributes[2] equal to 0, and Game.activeLayer 2 with attributes[2] equal
                // to 3.
                if ((Game.activeLayer != 1 || this.attributes[2] != 0) && (Game.activeLayer != 2 || this.attributes[2] != 3)) {
                    this.pose = this.attributes[1];
                } else {
                    this.pose = 0;
                }
                // 16 and 36 are animation 16 at the two offsets, 0 and 20, that tick() adds, so
                // both start in state 3.
                if (this.animId != 16 && this.animId != 36) {
                    this.state = 0;
                } else {
                    this.state = 3;
                }
                // attributes[8] names a route node. The sprite starts at the node's position and
                // waits the node's attributes[2] ticks before tick() walks it on.
                if (this.attributes[8] >= 0) {
                    final Sprite s = Game.sprites[this.attributes[8]];
                    this.posX = s.posX;
                    this.posY = s.posY;
                    this.timer = s.attributes[2];
                }
                // moveTowardPoint() and activate() call setTileBits with true on the sprite's spot
                // before moving it and with false after. This call is the false half for the
                // starting spot.
                Game.setTileBits(this.posX, this.posY, this.posX, this.posY, 16, false);
                return;
            }
            case 29: {
                this.pose = this.attributes[1];
                break;
            }
            case 32: {
                // % binds tighter than <<, so the direction is (animId % 3) * 2, giving 0, 2 or 4,
                // plus 4 when flag 1 is set. Example: animId 4 with flag 1 gives 1 * 2 + 4 = 6.
                this.direction = this.animId % 3 << 1;
                this.direction += (((this.flags & 0x1) != 0x0) ? 4 : 0);
                this.pose = Game.activeLayer;
                return;
            }
            case 48: {
                this.pose = this.attributes[2];
                this.fastSpeed = this.attributes[3];
                return;
            }
            case 54: {
                this.pose = this.attributes[2];
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs a sprite's trigger action from outside tick(). Kind 8 starts a script: it centres
     * itself in the view, loads Game.levelScripts[attributes[1]] as the script tracks, puts the
     * game in state 9 and moves every sprite named by a track to that track's start point. Kind 4
     * runs onAction(false); other kinds do nothing.
     */
    public final void activate() {
        switch (this.kind) {
            case 8: {
                final short id = this.attributes[1];
                Game.scriptSprite = this;
                // Half the view width and half the view height from the camera corner put the
                // script sprite at the view centre.
                this.posX = (short) (Game.cameraX + Config.halfViewWidth);
                this.posY = (short) (Game.cameraY + (Game.viewHeight >> 1));
                Game.scriptTracks = Game.levelScripts[id];
                Game.animTick = 0;
                Game.setGameState((byte) 9, -1);
                Game.scriptDone = false;
                Game.waitingForFire = false;
                for (int i = 0; i < Game.scriptTracks.length; ++i) {
                    // Bit 0x8000 of a track's first entry is cleared before the entry is used as
                    // an index into Game.sprites.
                    Game.scriptTracks[i][0] &= 0xFFFF7FFF;
                    Sprite s = Game.sprites[Game.scriptTracks[i][0]];
                    // A track naming a kind-0 sprite is redirected to Game.player, and the track
                    // stores the player's spawnId from then on.
                    if (s.kind == 0) {
                        Game.scriptTracks[i][0] = Game.player.spawnId;
                        s = Game.player;
                    }
                    // Kind 27 sprites get the true and false setTileBits pair around the jump, as
                    // moveTowardPoint() does when they walk.
                    if (s.kind == 27) {
                        Game.setTileBits(s.posX, s.posY, s.posX, s.posY, 16, true);
                    }
                    // Track columns 2 and 3 hold the start x and y.
                    s.posX = Game.scriptTracks[i][2];
                    s.posY = Game.scriptTracks[i][3];
                    if (s.kind == 27) {
                        Game.setTileBits(s.posX, s.posY, s.posX, s.posY, 16, false);
                    }
                }

                // Register
                this.register();
                this.flags |= 512;
                // With collide false, move() only adds velX and velY and then files the sprite in
                // the grid cell for its new view-centre position.
                this.move(false, false);

                Game.cameraLocked = true;

                break;
            }
            case 4: {
                this.onAction(false);
                break;
            }
        }
    }

    /**
     * Runs the action chosen by attributes[1]. byOverlap is true when triggered by overlap in tick() and
     * false when triggered by activate(). For action 0 this picks between asking to enter level
     * attributes[3] (question text attributes[4]) and ending the stage.
     */
    public final void onAction(final boolean byOverlap) {
        switch (this.attributes[1]) {
            case 0: {
                if (byOverlap) {
                    Game.enterLevel(this.attributes[3], this.attributes[4]);
                } else {
                    Game.forceTransition = true;
                }
                break;
            }
            case 1: {
                // tick() for kind 4 counts this timer down by one per tick until it reaches 0.
                this.timer = this.attributes[6];
                break;
            }
            case 4: {
                // attributes[7] is the message, and attributes[4] is passed along with game state
                // 15.
                Game.messageText = this.attributes[7];
                Game.setGameState((byte) 15, this.attributes[4]);
                break;
            }
        }
    }

    /**
     * Positions this marker for a target and returns an arrow animation id. On each axis the
     * marker sits on the target when the target is within half the view of Game.focus, and
     * otherwise 8 px inside the camera edge on the target's side. With dy > 0 meaning below, the
     * id is 14 for right, 10 for left, 8 for below (or dx and dy both 0) and 12 for above.
     * Down-right gives 15, up-right 13, down-left 9 and up-left 11, and a diagonal whose one axis
     * is more than four times the other falls back to the straight id.
     */
    public final int approxDirection(final Sprite target) {
        final int dx = target.posX - Game.focus.posX;
        final int dy = target.posY - Game.focus.posY;

        if (Math.abs(dx) < Config.halfViewWidth) {
            this.posX = target.posX;
        } else {
            this.posX = (short) (Game.cameraX + ((dx > 0) ? (Config.viewWidth - 8) : 8));
        }
        // Vertically, "on screen" means within half the view height of the focus sprite.
        // Horizontally, Config.halfViewWidth is used.
        if (Math.abs(dy) < Game.viewHeight >> 1) {
            this.posY = target.posY;
        } else {
            this.posY = (short) (Game.cameraY + ((dy > 0) ? (Game.viewHeight - 8) : 8));
        }
        int arrowAnim = 10;
        if (dx > 0) {
            if (dy > 0) {
                arrowAnim = 15;
                // Example: dx 50 and dy 10 give 50 > 40 and the straight id 14, while dx 30 and dy
                // 10 pass neither test and keep 15.
                if (dx > dy << 2) {
                    arrowAnim = 14;
                } else if (dy > dx << 2) {
                    arrowAnim = 8;
                }
            } else if (dy < 0) {
                arrowAnim = 13;
                if (dx > -dy << 2) {
                    arrowAnim = 14;
                } else if (-dy > dx << 2) {
                    arrowAnim = 12;
                }
            } else {
                arrowAnim = 14;
            }
        } else if (dx < 0) {
            if (dy > 0) {
                arrowAnim = 9;
                if (-dx > dy << 2) {
                    arrowAnim = 10;
                } else if (dy > -dx << 2) {
                    arrowAnim = 8;
                }
            } else if (dy < 0) {
                arrowAnim = 11;
                if (-dx > -dy << 2) {
                    arrowAnim = 10;
                } else if (-dy > -dx << 2) {
                    arrowAnim = 12;
                }
            } else {
                arrowAnim = 10;
            }
        } else if (dy >= 0) {
            arrowAnim = 8;
        } else {
            arrowAnim = 12;
        }
        return arrowAnim;
    }

    /**
     * Depth-first walk over route nodes from a start node, filling
     * Game.nodeDistances[from.direction][node.direction] with hop counts; each node's direction
     * field serves as its table index. attributes[1] to [4] hold neighbour indexes, negative for
     * none, and a node in state 0 counts as not yet visited. Visited nodes are skipped, so a node
     * keeps the depth of the first route that reached it. Every reachable node must be back in
     * state 0 before a new walk.
     */
    public final void propagateDist(final Sprite from, final int distance) {
        this.state = 1;
        Game.nodeDistances[from.direction][this.direction] = distance;
        for (int i = 1; i <= 4; ++i) {
            if (this.attributes[i] >= 0 && Game.sprites[this.attributes[i]].state == 0) {
                Game.sprites[this.attributes[i]].propagateDist(from, distance + 1);
            }
        }
    }

    // AI that moves along the route nodes (kind 48)
    public final void updateAi() {
        // When the sprite is more than 33 px off screen while on its route (state 2), it acts by
        // rank. A sprite ranked above the player stops and waits in state 5 until it is back in
        // view, and one ranked below gets speed 10.
        if (!isOnScreen(this, 66) && this.state == 2) {
            if (this.rank > Game.player.rank) {
                this.velX = 0;
                this.velY = 0;
                applyDirFrame(this, 0, 8);
                this.state = 5;
            } else if (this.rank < Game.player.rank) {
                this.speed = 10;
            }
        }
        switch (this.state) {
            case 0: {
                final short next = this.attributes[1];
                // A negative attributes[1] keeps the target that is already set, which must then
                // be non-null.
                if (next >= 0) {
                    this.target = Game.sprites[next];
                }
                this.targetX = this.target.posX;
                this.targetY = this.target.posY;
                // Each node's attributes[2] gives the direction to face, and applyDirFrame() with
                // mode 8 shows it from base animation 0.
                this.direction = this.target.attributes[2];
                applyDirFrame(this, 0, 8);
                this.state = 2;
                break;
            }
            case 2: {
                // Close to the player (approximate distance under 60) it switches to fastSpeed,
                // taken from attributes[3] in init().
                if (approxDist(this, Game.player) < 60) {
                    this.speed = this.fastSpeed;
                }
                this.setVelocityToward(this.speed, this.posX, this.posY, this.targetX, this.targetY);
                // Within 20 px of the node, node attributes[3] chooses what happens. A value of 0
                // plays base animation 5 while moving 7 straight or 5 diagonally with flag 0x80
                // (state 4). A value of 1 turns in steps (state 3). Any other value stops the
                // sprite in state 1.
                if (approxDist(this, this.target) < 20) {
                    if (this.target.attributes[3] == 0) {
                        applyDirFrame(this, 5, 8);
                        this.setVelocityDir(this.direction, 7, 5);
                        this.flags |= 0x80;
                        this.state = 4;
                        break;
                    }
                    if (this.target.attributes[3] == 1) {
                        this.turnSign = this.target.attributes[4];
                        final short turns = this.target.attributes[5];
                        Player.alignSprite(this, this.direction, 15, this.turnSign);
                        if (this.turnSign == 1) {
                            // Node attributes[5] counts direction steps. Example: direction 2, 3
                            // turns and turnSign 1 give turnTarget 5, and the first step, to 3, is
                            // taken at once.
                            this.turnTarget = wrapDirection(this.direction, turns);
                        } else {
                            this.turnTarget = wrapDirection(this.direction, -turns);
                        }
                        if (this.turnSign == 1) {
                            this.direction = wrapDirection(this.direction, 1);
                        } else {
                            this.direction = wrapDirection(this.direction, -1);
                        }
                        this.setVelocityDir(this.direction, 4, 3);
                        this.state = 3;
                        break;
                    }
                    this.velX = 0;
                    this.velY = 0;
                    applyDirFrame(this, 10, 8);
                    this.state = 1;
                }
                break;
            }
            case 3: {
                // At turnTarget the sprite heads for the next node, or stops with animation 12 at
                // the end of the route.
                if (this.direction == this.turnTarget) {
                    final short next = this.target.attributes[1];
                    if (next >= 0) {
                        this.target = Game.sprites[next];
                        this.targetX = this.target.posX;
                        this.targetY = this.target.posY;
                        this.direction = this.target.attributes[2];
                        this.setVelocityToward(this.speed, this.posX, this.posY, this.targetX, this.targetY);
                        applyDirFrame(this, 0, 8);
                        this.state = 2;
                        this.turnSign = -1;
                        break;
                    }
                    this.velX = 0;
                    this.velY = 0;
                    this.setAnim(12);
                    this.state = 1;
                    break;
                }
                // Turns by one direction every fixed number of frames
                if (this.frameTick % Player.getStepScale(1) == 0) {
                    if (this.turnSign == 1) {
                        this.direction = wrapDirection(this.direction, 1);
                    } else {
                        this.direction = wrapDirection(this.direction, -1);
                    }
                    this.setVelocityDir(this.direction, 4, 3);
                }
                break;
            }
            case 4: {
                // State 4 lasts until the animation started on arrival ends, then continues like a
                // finished turn.
                if (this.animDone) {
                    final short next = this.target.attributes[1];
                    if (next >= 0) {
                        this.target = Game.sprites[next];
                        this.targetX = this.target.posX;
                        this.targetY = this.target.posY;
                        this.direction = this.target.attributes[2];
                        this.setVelocityToward(this.speed, this.posX, this.posY, this.targetX, this.targetY);
                        applyDirFrame(this, 0, 8);
                        this.flags &= 0xFFFFFF7F;
                        this.state = 2;
                        break;
                    }
                    this.velX = 0;
                    this.velY = 0;
                    this.setAnim(12);
                    this.flags &= 0xFFFFFF7F;
                    this.state = 1;
                }
                break;
            }
            case 5: {
                if (isOnScreen(this, 66)) {
                    this.state = 2;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Outside state 4, touching the player (checkCollision result 1) sets Game.player.isHit.
        // Since isHit was just set, the inner test passes when the player's isStop is false, and
        // this sprite then stands still for this tick. Any other result clears isHit.
        if (this.state != 4) {
            if (Player.checkCollision(this, this.direction) == 1) {
                Game.player.isHit = true;
                if (!Game.player.isStop || !Game.player.isHit) {
                    this.velX = 0;
                    this.velY = 0;
                    return;
                }
            } else {
                Game.player.isHit = false;
            }
        }
    }

    /**
     * Per-frame update of one sprite. The animation steps first, then the branch for the kind
     * runs, and finally any nonzero velocity is added to the position and the grid cell is
     * updated. Kinds 17, 32 and 39 move inside their branch through move() and skip that last
     * step. Kinds 23, 24, 29 and 35 always return before it, and kinds 13 and 54 do so on some
     * paths. Several branches retire a sprite by clearing flag 0x200 and setting 32768, without
     * unlinking it.
     */
    public void tick() {
        this.advanceFrame();
        switch (this.kind) {
            case 2:
            case 19:
            case 40: {
                // Plays once: when the animation wraps, the sprite is retired with the same flag
                // change that kinds 17, 25, 29, 31, 39 and 49 use.
                if (this.animDone) {
                    this.flags &= 0xFFFFFDFF;
                    this.flags |= 32768;
                }
                break;
            }
            case 4: {
                // Counts down a timer loaded by onAction() action 1, stopping at 0.
                if (this.timer > 0) {
                    --this.timer;
                }
                // Runs only in game states 0 and 7, with a focus sprite and flag 0x10 set. State 1
                // makes the action fire once per entry. Leaving the box rearms it and drops any
                // attached sprite.
                if ((0 == Game.currentState || 7 == Game.currentState) && Game.focus != null && (this.flags & 0x10) == 0x10) {
                    if (Game.overlaps(this.getBounds(), Game.focus.posX, Game.focus.posY)) {
                        if (this.state == 0) {
                            this.onAction(true);
                            this.state = 1;
                        }
                        break;
                    }
                    this.state = 0;
                    if (this.attached != null) {
                        this.attached.unregister();
                        this.attached.unlinkFromCell();
                        this.attached = null;
                    }
                }
                break;
            }
            case 5: {
                if (Game.overlaps(this.getBounds(), Game.player.posX, Game.player.posY)) {
                    // State 1 keeps the layer change from repeating while the player stays inside,
                    // and leaving resets it to 0.
                    if (this.state == 0) {
                        this.state = 1;
                        final short layer = this.attributes[2];
                        final short linked = this.attributes[1];
                        // attributes[2] is a layer number. Moving to a higher layer clears 0x80
                        // and sets 0x40 on the linked sprite; moving to a lower layer does the
                        // reverse. Player.playerLayer then holds the new layer. An equal layer
                        // changes nothing.
                        if (layer > Player.playerLayer) {
                            if (linked >= 0) {
                                Game.sprites[linked].flags &= 0xFFFFFF7F;
                                Game.sprites[linked].flags |= 0x40;
                            }
                            Player.playerLayer = (byte) layer;
                        } else if (layer < Player.playerLayer) {
                            if (linked >= 0) {
                                Game.sprites[linked].flags &= 0xFFFFFFBF;
                                Game.sprites[linked].flags |= 0x80;
                            }
                            Player.playerLayer = (byte) layer;
                        }
                    }
                    break;
                }
                this.state = 0;
                break;
            }
            // Pointer marker. It sits on the level door if the door is on screen (anim 16, or 17
            // for door kinds 4 with attributes[3] 22 or 19). Otherwise it points toward a path
            // edge (Game.edges) or the door.
            case 6: {
                // Column 4 of the active trigger row indexes the door sprite in Game.sprites.
                final Sprite door = Game.sprites[Game.triggers[Game.activeTrigger][4]];
                int aid = 0;
                if (Math.abs(door.posX - Game.focus.posX) < Config.halfViewWidth && Math.abs(door.posY - Game.focus.posY) < Game.viewHeight >> 1) {
                    if (door.kind == 4 && (door.attributes[3] == 22 || door.attributes[3] == 19)) {
                        aid = 17;
                    } else {
                        aid = 16;
                    }
                    this.posX = door.posX;
                    this.posY = door.posY;
                } else {
                    final int index = Game.findBlockingEdge();
                    if (index >= 0) {
                        final Sprite[] route = Game.edges[index];
                        // Game.edges[index] holds two end nodes. edgeVertical 0 means a horizontal
                        // route and nonzero a vertical one. The marker goes to the screen edge
                        // facing the end that is off screen.
                        if (isOnScreen(route[0], 0)) {
                            if (Game.edgeVertical[index] == 0) {
                                aid = 14;
                                // Example: when the start end is on screen, a horizontal route
                                // puts the marker 8 px in from x 128 of the view, level with the
                                // far end.
                                this.posX = (short) (Game.cameraX + 128 - 8);
                                this.posY = route[1].posY;
                            } else {
                                aid = 8;
                                this.posX = route[1].posX;
                                this.posY = (short) (Game.cameraY + Game.viewHeight - 8);
                            }
                        } else if (Game.edgeVertical[index] == 0) {
                            aid = 10;
                            this.posX = (short) (Game.cameraX + 8);
                            this.posY = route[0].posY;
                        } else {
                            aid = 12;
                            this.posX = route[0].posX;
                            this.posY = (short) (Game.cameraY + 8);
                        }
                    } else {
                        final int index2 = Game.findCheapestEdge();
                        if (index2 >= 0) {
                            final Sprite[] route = Game.edges[index2];
                            final Sprite s = Game.pathNodes[this.attributes[1]];
                            // Of the two route ends, it points at the one with the smaller
                            // distance in nodeDistances from this marker's path node. propagateDist
                            // fills that table.
                            if (Game.nodeDistances[s.direction][route[0].direction] > Game.nodeDistances[s.direction][route[1].direction]) {
                                aid = this.approxDirection(route[1]);
                            } else {
                                aid = this.approxDirection(route[0]);
                            }
                        } else {
                            aid = this.approxDirection(door);
                        }
                    }
                }

                // dx and dy are the marker's screen offsets. In the lower-right corner (dx over 72
                // and dy over 96), the marker is moved back so the offset becomes exactly 72 or
                // 96: on x for id 14, on y for id 8 and on both for id 15. Example: dx 120 with id
                // 14 subtracts 120 - 72 = 48.
                final int dx = this.posX - Game.cameraX - 0;
                final int dy = this.posY - Game.cameraY - Game.viewTop;
                if (dx > 72 && dy > 96) {
                    if (aid == 14) {
                        this.posX -= dx - 128 + 56;
                    } else if (aid == 15) {
                        this.posX -= dx - 128 + 56;
                        this.posY -= dy - 160 + 64;
                    } else if (aid == 8) {
                        this.posY -= dy - 160 + 64;
                    }
                }

                // setAnim() is called only on a change, so an unchanged arrow keeps animating
                // instead of restarting at step 0.
                if (this.animId != aid) {
                    this.setAnim(aid);
                    break;
                }
                break;
            }
            case 10: {
                // Overlap steps to the next animation id. State 1 shows it and switches back to
                // the previous id later.
                if (this.state == 0) {
                    if (Game.overlaps(this.getBounds(), Game.player.posX, Game.player.posY)) {
                        this.setAnim(++this.animId);
                        this.state = 1;
                    }
                } else if (this.state == 1) {
                    // advanceFrame() has already run this tick, so once frameTick reaches
                    // frameCount - 2 it is put back there each tick and the picture holds on that
                    // step. For animations of three or more steps it cannot wrap, so the return to
                    // state 0 comes from leaving the view by more than 10 px.
                    if (this.frameTick >= this.frameCount - 2) {
                        this.playAnim(this.animId, this.frameCount - 2);
                    }
                    if (!isOnScreen(this, 20) || this.animDone) {
                        this.setAnim(--this.animId);
                        this.state = 0;
                    }
                }
                break;
            }
            case 13: {
                // State 0 takes the first node from attributes[1] and heads there at speed 7
                // (state 1). With no node it parks in state 2 and returns before the velocity
                // step.
                if (this.state == 0) {
                    final short tsprite = this.attributes[1];
                    if (tsprite >= 0) {
                        this.target = Game.sprites[tsprite];
                        this.targetX = this.target.posX;
                        this.targetY = this.target.posY;
                        this.direction = this.target.attributes[2];
                        this.setVelocityToward(7, this.posX, this.posY, this.targetX, this.targetY);
                        applyDirFrame(this, 0, 8);
                        this.state = 1;
                        break;
                    }
                    this.state = 2;
                    return;
                } else if (this.state == 1) {
                    this.setVelocityToward(7, this.posX, this.posY, this.targetX, this.targetY);
                    // Within 10 px it snaps onto the node through Game.moveSprite(), plays
                    // animation 5 and waits in state 4.
                    if (approxDist(this, this.target) < 10) {
                        Game.moveSprite(this, this.target.posX, this.target.posY);
                        this.timer = this.target.attributes[6];
                        this.setAnim(5);
                        this.state = 4;
                    }
                } else if (this.state == 4) {
                    // Node attributes[6], loaded into timer, sets the wait. A positive value waits
                    // that many ticks, 0 moves on at the next tick, and a negative value waits
                    // until the player stands in the node's bounds. With no next node the sprite
                    // ends in state 9.
                    this.velX = (this.velY = 0);
                    if (this.timer > 0) {
                        --this.timer;
                        break;
                    }
                    if (this.timer == 0) {
                        final short next = this.target.attributes[1];
                        if (next >= 0) {
                            this.target = Game.sprites[next];
                            this.targetX = this.target.posX;
                            this.targetY = this.target.posY;
                            this.direction = this.target.attributes[2];
                            applyDirFrame(this, 0, 8);
                            this.target = Game.sprites[next];
                            this.state = 1;
                            this.timer = -1;
                            break;
                        }
                        this.state = 9;
                        break;
                    }
                    if (Game.overlaps(this.target.getBounds(), Game.player.posX, Game.player.posY)) {
                        final short next = this.target.attributes[1];
                        if (next >= 0) {
                            this.target = Game.sprites[next];
                            this.targetX = this.target.posX;
                            this.targetY = this.target.posY;
                            this.direction = this.target.attributes[2];
                            applyDirFrame(this, 0, 8);
                            this.state = 1;
                        } else {
                            this.state = 9;
                        }
                    }
                }
                break;
            }
            case 17: {
                if (this.state == 0) {
                    // Masking with 0xFFF makes the random value non-negative, so % 8 gives a
                    // direction from 0 to 7. Speeds are 3 straight and 2 per axis on diagonals.
                    this.direction = (Game.random.nextInt() & 0xFFF) % 8;
                    this.setVelocityDir(this.direction, 3, 2);
                    applyDirFrame(this, 0, 4);
                    this.state = 2;
                    break;
                }
                if (this.state == 2) {
                    // move() returns false when the position did not change, and the sprite then
                    // turns around (direction + 4).
                    if (!this.move(false, true)) {
                        this.direction = wrapDirection(this.direction, 4);
                        this.setVelocityDir(this.direction, 3, 2);
                        applyDirFrame(this, 0, 4);
                    }
                    if (approxDist(this, Game.player) < 60) {
                        final short px = Game.player.posX;
                        final short py = Game.player.posY;
                        // Within 60 px of the player it takes the diagonal pointing away, with a
                        // larger y meaning lower. Right of and above the player gives 1
                        // (up-right), left and above gives 7, left and below gives 5, and right
                        // and below gives 3.
                        if (this.posX >= px && this.posY <= py) {
                            this.direction = 1;
                        } else if (this.posX <= px && this.posY <= py) {
                            this.direction = 7;
                        } else if (this.posX <= px && this.posY >= py) {
                            this.direction = 5;
                        } else if (this.posX >= px && this.posY >= py) {
                            this.direction = 3;
                        }
                        this.setVelocityDir(this.direction, 3, 2);
                        applyDirFrame(this, 0, 4);
                    }
                    // Every 30th Game.animFrame the direction is randomised again, even when that
                    // overrides the escape direction above.
                    if (Game.animFrame % 30 == 0) {
                        this.direction = (Game.random.nextInt() & 0xFFF) % 8;
                        this.setVelocityDir(this.direction, 3, 2);
                        applyDirFrame(this, 0, 4);
                    }
                    // Catching it counts once in levelCounters[4], stops it, and plays anim 4. State 3
                    // retires it when that ends.
                    if (Game.overlaps(this.getBounds(), Game.player.posX, Game.player.posY)) {
                        ++Game.levelCounters[4];
                        Game.effectCounters[2] = 1;
                        this.velX = (this.velY = 0);
                        this.flags &= 0xFFFFFFFE;
                        this.setAnim(4);
                        this.state = 3;
                    }
                    break;
                }
                if (this.state == 3 && this.animDone) {
                    this.flags &= 0xFFFFFDFF;
                    this.flags |= 32768;
                }
                break;
            }
            case 18: {
                if (this.state == 0) {
                    // State 0 reads the goal point from the sprite named by attributes[2]. A
                    // negative index leaves targetX and targetY as they are.
                    final short id = this.attributes[2];
                    if (id >= 0) {
                        final Sprite b = Game.sprites[id];
                        this.targetX = b.posX;
                        this.targetY = b.posY;
                    }
                    this.state = 2;
                } else if (this.state == 1) {
                    // Game.busy stays true while the sprite is in flight and is cleared when it
                    // reaches the player or its goal.
                    Game.busy = true;
                    // Within 30 px of the player it hands itself to the player as hitSprite and
                    // puts the player in state 8. Both stop paths call setTileBits with value 7
                    // over the 20 x 20 px square around the sprite.
                    if (approxDist(this, Game.player) < 30) {
                        Game.player.hitSprite = this;
                        Game.lastResult = 1;
                        Game.effectCounters[1] = 1;
                        Game.player.setState((byte) 8);
                        this.velY = 0;
                        this.velX = 0;
                        Game.setTileBits(this.posX - 10, this.posY - 10, this.posX + 10, this.posY + 10, 7, false);
                        this.state = 3;
                        Game.busy = false;
                    }
                    if (approxDistXY(this.posX, this.posY, this.targetX, this.targetY) < 20) {
                        this.velX = (this.velY = 0);
                        Game.setTileBits(this.posX - 10, this.posY - 10, this.posX + 10, this.posY + 10, 7, false);
                        Game.moveSprite(this, this.posX, this.posY);
                        this.state = 3;
                        Game.busy = false;
                    }
                } else if (this.state == 2) {
                    if (Game.overlaps(this.getBounds(), Game.player.posX, Game.player.posY) && Game.player.state != 8) {
                        this.flags |= 512;
                        this.setAnim(0);
                        this.state = 1;
                        // attributes[4] picks the side it enters from. 0 starts 90 px below the
                        // player on the goal's x, 2 starts 60 px to the left on the goal's y, 4
                        // starts 50 px above, and 6 starts 70 px to the right. setVelocityToward()
                        // then aims it at the goal at speed 4.
                        final short side = this.attributes[4];
                        if (side == 0) {
                            this.velY = -4;
                            Game.moveSprite(this, this.targetX, (short) (Game.player.posY + 90));
                        } else if (side == 2) {
                            Game.moveSprite(this, (short) (Game.player.posX - 60), this.targetY);
                            this.velX = 4;
                        } else if (side == 4) {
                            Game.moveSprite(this, this.targetX, (short) (Game.player.posY - 50));
                            this.velY = 4;
                        } else if (side == 6) {
                            Game.moveSprite(this, (short) (Game.player.posX + 70), this.targetY);
                            this.velX = -4;
                        }
                        this.setVelocityToward(4, this.posX, this.posY, this.targetX, this.targetY);
                    }
                }
                break;
            }
            case 20: {
                // Only when Game.activeLayer is above 4: flag 0x200 is set while the player is
                // inside the box and cleared once the player leaves.
                if (Game.activeLayer > 4) {
                    if (this.state == 0) {
                        if (Game.overlaps(this.getBounds(), Game.player.posX, Game.player.posY)) {
                            this.flags |= 512;
                            this.state = 1;
                        }
                    } else if (this.state == 1 && !Game.overlaps(this.getBounds(), Game.player.posX, Game.player.posY)) {
                        this.flags &= 0xFFFFFDFF;
                        this.state = 0;
                    }
                }
                break;
            }
            case 23: {
                if (this.state == 0) {
                    // State 0 applies gravity before moving. Once y reaches 110, the sprite is
                    // sent upward with velY -10 and gravity 5, and Game.rollNext() is called. The
                    // flipper's state then sets the horizontal speed: 8 for state 1, -15 for state
                    // 2, and otherwise the 0 left by the reset.
                    this.velY += this.gravity;
                    this.posY += this.velY;
                    if (this.posY >= 110) {
                        this.gravity = 5;
                        this.velY = -10;
                        Game.flipper.setAnim(0);
                        this.state = 1;
                        Game.rollNext();
                        if (Game.flipper.state == 1) {
                            this.velX = 8;
                        } else if (Game.flipper.state == 2) {
                            this.velX = -15;
                        }
                    }
                } else if (this.state == 1) {
                    // State 1 moves before applying gravity. Passing below x 15 on the left or
                    // above x 99 on the right ends the flight.
                    this.posX += this.velX;
                    this.posY += this.velY;
                    this.velY += this.gravity;
                    boolean open = false;
                    Game.flipper.setAnim(1);
                    if (this.posX < 15) {
                        // currentRoll < 3 selects the meter animation and the hitCount change.
                        // After that currentRoll is always replaced by nextRoll.
                        if (Game.currentRoll < 3) {
                            Game.meterSprite.setAnim(1);
                        }
                        Game.currentRoll = Game.nextRoll;
                        open = true;
                    } else if (this.posX > 99) {
                        if (Game.currentRoll < 3) {
                            // Example: hitCount 0 with a roll below 3 stays at 0, because the
                            // count is floored there.
                            --Game.hitCount;
                            if (Game.hitCount < 0) {
                                Game.hitCount = 0;
                            }
                            Game.meterSprite.setAnim(4);
                        } else {
                            ++Game.hitCount;
                            Game.playSound(0, 1);
                            Game.meterSprite.setAnim(2);
                        }
                        Game.currentRoll = Game.nextRoll;
                        open = true;
                    }
                    if (open) {
                        // The sprite is parked at (-100, -100) for state 2, which counts timer up
                        // from 0. On the ninth tick (timer 9 > 8) it is reset at (64, 30) with the
                        // gravity and speed for Game.ballRound.
                        this.timer = 0;
                        this.posX = -100;
                        this.posY = -100;
                        this.state = 2;
                    }
                } else if (this.state == 2) {
                    if (Game.meterSprite.animDone) {
                        Game.meterSprite.setAnim(0);
                    }
                    ++this.timer;
                    if (this.timer > 8) {
                        this.posX = 64;
                        this.posY = 30;
                        this.velX = 0;
                        this.gravity = Config.gravities[Game.ballRound];
                        this.velY = Config.speeds[Game.ballRound];
                        this.state = 0;
                    }
                }
                // The animation frame is the score, so the drawn image tracks Game.currentRoll.
                this.setAnimAt(0, Game.currentRoll, this.posX, this.posY);
                // Returning skips the generic velocity step, which would move the sprite a second
                // time this tick.
                return;
            }
            case 24: {
                // Three input masks are checked. The first sets flag 1 and state 1, the second
                // clears flag 1 for state 2, and the third toggles between the two. Each press
                // restarts animation 1. Returning skips the velocity step.
                if (Game.isActionPressed(2340, true)) {
                    this.flags |= 0x1;
                    this.state = 1;
                    this.setAnim(1);
                }
                if (Game.isActionPressed(9352, true)) {
                    this.flags &= 0xFFFFFFFE;
                    this.state = 2;
                    this.setAnim(1);
                }
                if (Game.isActionPressed(262656, true)) {
                    if ((this.flags & 0x1) != 0x0) {
                        this.flags &= 0xFFFFFFFE;
                        this.state = 2;
                    } else {
                        this.flags |= 0x1;
                        this.state = 1;
                    }
                    this.setAnim(1);
                }
                return;
            }
            case 25: {
                // On overlap the player gets decelTimer 50 and speedMode 2, with velocity 6
                // straight or 4 diagonal in its own direction, and this sprite retires at once.
                if (Game.overlaps(this.getBounds(), Game.player.posX, Game.player.posY)) {
                    Game.player.decelTimer = 50;
                    Game.player.speedMode = 2;
                    Game.player.setVelocityDir(Game.player.direction, 6, 4);
                    this.flags &= 0xFFFFFDFF;
                    this.flags |= 32768;
                }
                break;
            }
            case 27: {
                // Animation ids come in two banks: offset 20 when flag 0x4000 is clear, and 0 when
                // it is set. For example, animation 16 becomes 36.
                final boolean plain = (this.flags & 0x4000) == 0x0;
                final int offset;
                if (!plain) {
                    offset = 0;
                } else {
                    offset = 20;
                }
                // State 2 walks 5 px per tick to the sprite named by attributes[7] and ends in
                // state -1 on arrival.
                if (this.state == 2) {
                    final short px = Game.sprites[this.attributes[7]].posX;
                    final short py = Game.sprites[this.attributes[7]].posY;
                    this.moveTowardPoint(px, py, offset);
                    if (this.posX == px && this.posY == py) {
                        this.state = -1;
                    }
                    break;
                }
                // Animation 18 plays to its end, then 16 starts with direction 2 and a new timer
                // of 11 to 129 ticks.
                if (this.animId == 18 + offset) {
                    if (this.animDone) {
                        this.setAnim(16 + offset);
                        this.direction = 2;
                        this.timer = 70 + Game.random.nextInt() % 60;
                    }
                    break;
                }
                // Within 24 px of the focus the sprite faces it and can hand out its item or
                // message. The checks below first let animation 19 play when the sprite starts
                // from state 3.
                if (approxDist(this, Game.focus) <= 24) {
                    if (this.state == 3 && (this.animId == 16 + offset || this.animId == 17 + offset)) {
                        this.setAnim(19 + offset);
                        break;
                    }
                    if (this.animId == 19 + offset && !this.animDone) {
                        break;
                    }
                    if (this.attached == null) {
                        // Made once per approach, 30 px above the sprite. extraFlags 648 includes
                        // bit 8, so init() inside copyAt() registers it. The back link lets the
                        // effect reach this sprite.
                        this.attached = Game.effectSource.copyAt(this.posX, this.posY - 30, 648, 19);
                        this.attached.attached = this;
                    }
                    // Here direction is 0 to 3 and only picks the animation. A wider horizontal
                    // gap gives 3 when the focus is to the left and 1 when it is to the right.
                    // Otherwise the result is 0 when the focus is level or above, and 2 when it is
                    // below.
                    final int dx = Math.abs(this.posX - Game.focus.posX);
                    final int dy = Math.abs(this.posY - Game.focus.posY);
                    if (dy <= dx) {
                        if (this.posX > Game.focus.posX) {
                            this.direction = 3;
                        } else {
                            this.direction = 1;
                        }
                    } else if (this.posY >= Game.focus.posY) {
                        this.direction = 0;
                    } else {
                        this.direction = 2;
                    }
                    this.setAnim(0 + this.direction + offset);
                    Sprite item = null;
                    if (this.attributes[6] >= 0) {
                        item = Game.sprites[this.attributes[6]];
                    }
                    // An item with flag 4 decrements Game.itemsToGive when given. The -1 written to
                    // attributes[6] stops it from being given again.
                    if (item != null && (item.flags & 0x4) != 0x0) {
                        --Game.itemsToGive;
                        if (item.kind == 7) {
                            Game.showQuestion(item, this.attributes[2]);
                        } else {
                            Game.showMessage(item, this.attributes[2]);
                        }
                        if (this.attached != null) {
                            this.attached.unregister();
                            this.attached.unlinkFromCell();
                            this.attached = null;
                        }
                        this.attributes[6] = -1;
                        break;
                    }
                    // A press shows the item, as a question for kind 7 and a message otherwise,
                    // and uses it up, decrementing Game.itemsToGive only for flag-4 items. Without
                    // an item it shows this sprite's own message.
                    if (Game.isActionPressed(262656, true)) {
                        if (this.attributes[6] >= 0) {
                            Sprite item2;
                            if ((item2 = Game.sprites[this.attributes[6]]).kind == 7) {
                                Game.showQuestion(item2, this.attributes[2]);
                            } else {
                                Game.showMessage(item2, this.attributes[2]);
                            }
                            if ((item2.flags & 0x4) != 0x0) {
                                --Game.itemsToGive;
                            }
                            this.attributes[6] = -1;
                        } else {
                            Game.showMessage(this, this.attributes[2]);
                        }
                        if (this.attached != null) {
                            this.attached.unregister();
                            this.attached.unlinkFromCell();
                            this.attached = null;
                        }
                    }
                    break;
                }
                // Out of range while animation 19 plays, it finishes and is followed by 18, whose
                // end leads back to 16 through the check above.
                if (this.animId == 19 + offset) {
                    if (this.animDone) {
                        this.setAnim(18 + offset);
                    }
                    break;
                }
                if (this.attached != null) {
                    this.attached.unregister();
                    this.attached.unlinkFromCell();
                    this.attached = null;
                }
                // Route walking. In state 0 the timer counts down to 0; attributes[8] then
                // advances to the node's attributes[1], and the timer reloads from the new node's
                // attributes[2]. State 1 walks there.
                if (this.attributes[8] >= 0) {
                    final Sprite node = Game.sprites[this.attributes[8]];
                    if (this.state == 0) {
                        --this.timer;
                        if (this.timer == 0) {
                            this.attributes[8] = node.attributes[1];
                            this.timer = Game.sprites[this.attributes[8]].attributes[2];
                            this.state = 1;
                        }
                    } else if (this.state == 1) {
                        final short nodeX = Game.sprites[this.attributes[8]].posX;
                        final short nodeY = Game.sprites[this.attributes[8]].posY;
                        this.moveTowardPoint(nodeX, nodeY, offset);
                        if (this.posX == nodeX && this.posY == nodeY) {
                            // moveTowardPoint() leaves one of the walk animations 8 to 11 (plus
                            // offset). Subtracting 8 gives the standing animation 0 to 3 with the
                            // same facing, matching the direction values used above.
                            this.setAnim(this.animId - 8);
                            this.state = 0;
                        }
                    }
                    break;
                }
                // In state 3, any animation other than 16, 17 or 18 is replaced by 18.
                if (this.state == 3 && this.animId != 16 + offset && this.animId != 18 + offset && this.animId != 17 + offset) {
                    this.setAnim(18 + offset);
                    break;
                }
                // Facing 2 with a running timer, it counts down. Below 0 it plays 17 when on 16,
                // and 7 otherwise. The negative timer then sends later ticks to the end check
                // below, which restarts 16 or the facing animation with a new timer.
                if (this.direction == 2 && this.timer >= 0) {
                    --this.timer;
                    if (this.timer < 0) {
                        if (this.animId == 16 + offset) {
                            this.setAnim(17 + offset);
                        } else {
                            this.setAnim(7 + offset);
                        }
                    }
                    break;
                }
                if (this.animDone) {
                    if (this.animId == 17 + offset) {
                        this.setAnim(16 + offset);
                    } else {
                        this.setAnim(0 + this.direction + offset);
                    }
                    this.timer = 70 + Game.random.nextInt() % 60;
                }
                break;
            }
            case 29: {
                // Overlap starts animation 1 once. In state 1 the last step is held with
                // playAnim(), and the retire flags are applied once that step is reached.
                if (this.state == 0) {
                    if (Game.overlaps(this.getBounds(), Game.player.posX, Game.player.posY)) {
                        this.setAnim(1);
                        this.state = 1;
                        return;
                    }
                } else if (this.state == 1) {
                    // end is the step count of the current animation, so end - 1 is its last step.
                    final int start = animStarts[this.animSet][this.animId];
                    final int end = animStarts[this.animSet][this.animId + 1] - start;
                    if (this.frameTick >= end - 1) {
                        this.playAnim(this.animId, end - 1);
                        this.flags &= 0xFFFFFDFF;
                        this.flags |= 32768;
                    }
                }
                return;
            }
            case 31: {
                // The test point is the player's position, moved 10 px lower unless the player
                // faces 0 or 4. Kinds 54 and 55 use the same point.
                if (this.state == 0) {
                    final short px = Game.player.posX;
                    int py = Game.player.posY;
                    if (Game.player.direction != 0 && Game.player.direction != 4) {
                        py = Game.player.posY + 10;
                    }
                    if (Game.overlaps(this.getBounds(), px, py)) {
                        Sprite linked = this;
                        // Follows the attributes[1] chain for up to 5 sprites, registering each
                        // and setting 0x200, unless a sprite already has both flag 8 and 0x200.
                        for (int cnt = 0; cnt < 5; ++cnt) {
                            final short next = linked.attributes[1];
                            if (next < 0) {
                                break;
                            }
                            linked = Game.sprites[next];
                            if (linked != null && ((linked.flags & 0x8) == 0x0 || (linked.flags & 0x200) == 0x0)) {
                                linked.register();
                                linked.flags |= 512;
                            }
                        }
                        // An even id steps to the following odd id, and an odd id is kept.
                        if (this.animId % 2 == 0) {
                            this.setAnim(++this.animId);
                        }
                        ++Game.levelCounters[4];
                        Game.effectCounters[2] = 1;
                        this.state = 1;
                    }
                    break;
                }
                if (this.state == 1 && this.animDone) {
                    this.flags &= 0xFFFFFDFF;
                    this.flags |= 32768;
                }
                break;
            }
            case 32: {
                // The mask tests run in a fixed order, so when several inputs are held the first
                // match picks the direction. Any match moves the sprite at 6 straight or 4
                // diagonally (setMoveState 1), and no match stops it.
                if (Game.isActionPressed(15855, false)) {
                    if (Game.isActionPressed(65, false)) {
                        this.direction = 0;
                    } else if (Game.isActionPressed(128, false)) {
                        this.direction = 1;
                    } else if (Game.isActionPressed(1032, false)) {
                        this.direction = 2;
                    } else if (Game.isActionPressed(8192, false)) {
                        this.direction = 3;
                    } else if (Game.isActionPressed(4098, false)) {
                        this.direction = 4;
                    } else if (Game.isActionPressed(2048, false)) {
                        this.direction = 5;
                    } else if (Game.isActionPressed(260, false)) {
                        this.direction = 6;
                    } else if (Game.isActionPressed(32, false)) {
                        this.direction = 7;
                    }
                    this.setMoveState(1);
                }
                else {
                    this.setMoveState(0);
                }

                if (this.attached != null && this.attached.animId == 1 && this.attached.animDone) {
                    this.attached.unregister();
                    this.attached.unlinkFromCell();
                    this.attached = null;
                }
                // move() with collision stands in for the velocity step, which kind 32 skips, and
                // the camera then follows the new position.
                this.move(false, true);
                Game.setCameraTarget(this.posX, this.posY);
                break;
            }
            case 33: {
                // Both the player's attached sprite and the player take this sprite's rank from
                // attributes[1], so Game.player.attached must be set.
                final Sprite[] candidates = {Game.player.attached, Game.player};
                for (int i = 0; i < candidates.length; ++i) {
                    if (Game.overlaps(this.getBounds(), candidates[i].posX, candidates[i].posY)) {
                        candidates[i].rank = this.attributes[1];
                    }
                }
                break;
            }
            case 35: {
                // Like kind 29, but it rearms. Pose reloads from attributes[1] each tick, and
                // overlap sets 0x200 and restarts the current animation. State 1 holds step end -
                // 2. Leaving the 128 x 160 px area from the camera corner clears 0x200 and returns
                // to state 0.
                this.pose = this.attributes[1];
                if (this.state == 0) {
                    if (Game.overlaps(this.getBounds(), Game.player.posX, Game.player.posY)) {
                        this.flags |= 512;
                        this.setAnim(this.animId);
                        this.state = 1;
                        return;
                    }
                } else if (this.state == 1) {
                    final int start = animStarts[this.animSet][this.animId];
                    final int end = animStarts[this.animSet][this.animId + 1] - start;
                    if (this.frameTick >= end - 2) {
                        this.playAnim(this.animId, end - 2);
                    }
                    if (this.posX < Game.cameraX || this.posX - Game.cameraX > 128 || this.posY < Game.cameraY || this.posY - Game.cameraY > 160) {
                        this.state = 0;
                        this.flags &= 0xFFFFFDFF;
                    }
                }
                return;
            }
            case 39: {
                // Same as kind 17, except that the random turn comes every 20th frame and the
                // catch test is a distance under 20 instead of a bounds overlap.
                if (this.state == 0) {
                    this.direction = (Game.random.nextInt() & 0xFFF) % 8;
                    this.setVelocityDir(this.direction, 3, 2);
                    applyDirFrame(this, 0, 4);
                    this.state = 2;
                    break;
                }
                if (this.state == 2) {
                    if (!this.move(false, true)) {
                        this.direction = wrapDirection(this.direction, 4);
                        this.setVelocityDir(this.direction, 3, 2);
                        applyDirFrame(this, 0, 4);
                    }
                    if (approxDist(this, Game.player) < 60) {
                        final short px = Game.player.posX;
                        final short py = Game.player.posY;
                        if (this.posX >= px && this.posY <= py) {
                            this.direction = 1;
                        } else if (this.posX <= px && this.posY <= py) {
                            this.direction = 7;
                        } else if (this.posX <= px && this.posY >= py) {
                            this.direction = 5;
                        } else if (this.posX >= px && this.posY >= py) {
                            this.direction = 3;
                        }
                        this.setVelocityDir(this.direction, 3, 2);
                        applyDirFrame(this, 0, 4);
                    }
                    if (Game.animFrame % 20 == 0) {
                        this.direction = (Game.random.nextInt() & 0xFFF) % 8;
                        this.setVelocityDir(this.direction, 3, 2);
                        applyDirFrame(this, 0, 4);
                    }
                    if (approxDist(this, Game.player) < 20) {
                        ++Game.levelCounters[4];
                        Game.effectCounters[2] = 1;
                        this.velX = (this.velY = 0);
                        this.flags &= 0xFFFFFFFE;
                        this.setAnim(4);
                        this.state = 3;
                    }
                    break;
                }
                if (this.state == 3 && this.animDone) {
                    this.flags &= 0xFFFFFDFF;
                    this.flags |= 32768;
                }
                break;
            }
            case 42: {
                // The entry of the current level shows animation attributes[2] + 3. Others show
                // pose 1 while their bit attributes[1] in Game.enteredGames is 0.
                if (Game.columnIndex == this.attributes[2]) {
                    this.pose = 0;
                    if (this.animId != this.attributes[2] + 3) {
                        this.setAnim(this.attributes[2] + 3);
                    }
                    break;
                }
                // Example: enteredGames 5 (binary 101) with attributes[1] equal to 1 reads bit 1,
                // which is 0, so the pose is 1.
                if ((Game.enteredGames >> this.attributes[1] & 0x1) == 0x0) {
                    this.pose = 1;
                } else {
                    this.pose = 0;
                }
                if (this.animId != this.attributes[2]) {
                    this.setAnim(this.attributes[2]);
                }
                break;
            }
            case 44: {
                final short px2 = Game.player.posX;
                final short py2 = Game.player.posY;
                if (this.state == 0) {
                    // Only while the player is in state 1, inside this area, and outside the exit
                    // area of sprite attributes[2]. The player then follows this sprite
                    // (moveFlags 256) until leaving or reaching the exit.
                    if (Game.player.state == 1 && Game.overlaps(this.getBounds(), px2, py2)
                            && !Game.overlaps(Game.sprites[this.attributes[2]].getBounds(), px2, py2)) {
                        Game.player.hitDest = this;
                        Game.player.moveFlags |= 256;
                        this.state = 1;
                    }
                    break;
                }
                if (this.state == 1) {
                    if (!Game.overlaps(this.getBounds(), px2, py2)) {
                        Game.player.hitDest = null;
                        this.state = 0;
                        break;
                    }
                    // On a press, a player in speedMode 1 who is left of this sprite and faces 2
                    // gets velX 10, and the sprite goes to state 2. In any case the player is put
                    // in state 7.
                    if (Game.isActionPressed(262656, true)) {
                        if (Game.player.speedMode == 1 && px2 < this.posX && Game.player.direction == 2) {
                            Game.player.velX = 10;
                            this.state = 2;
                        }
                        if (Game.player.state != 7) {
                            Game.player.setState((byte) 7);
                        }
                    }
                    final Sprite exitArea = Game.sprites[this.attributes[2]];
                    // Reaching the exit area while in state 1 swaps moveFlags 256 for 2, puts the
                    // player in state 8 and rearms this sprite.
                    if (Game.player.state == 1 && Game.overlaps(exitArea.getBounds(), px2, py2)) {
                        Game.player.moveFlags &= 0xFFFFFEFF;
                        Game.player.moveFlags |= 2;
                        Game.player.setState((byte) 8);
                        this.state = 0;
                    }
                    break;
                }
                // State 2 waits until the player leaves the box, then releases the player.
                if (this.state == 2 && !Game.overlaps(this.getBounds(), px2, py2)) {
                    Game.player.hitDest = null;
                    Game.player.moveFlags &= 0xFFFFFEFF;
                    this.state = 0;
                }
                break;
            }
            case 46: {
                switch (this.state) {
                    case 0: {
                        // Overlap with the focus plays animation 1, then loops animation 2 once 1
                        // ends. Leaving the 128 x 160 px area from the camera corner returns to
                        // animation 0.
                        if (Game.overlaps(this.getBounds(), Game.focus.posX, Game.focus.posY)) {
                            this.state = 1;
                            this.setAnim(1);
                        }
                        break;
                    }
                    case 1: {
                        if (this.animDone) {
                            this.setAnim(2);
                        }
                        if (this.posX < Game.cameraX || this.posX - Game.cameraX > 128 || this.posY < Game.cameraY || this.posY - Game.cameraY > 160) {
                            this.state = 0;
                            this.setAnim(0);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 48: {
                this.updateAi();
                break;
            }
            case 49: {
                // Rises 2 px per tick and is held between 62 and 66 px from the camera's left edge
                // and at least 10 px below its top. The first clamp in state 0 sets a timer of 2,
                // and the sprite retires once the timer drops below 0, which is two ticks after
                // that clamp. Without a clamp, a timer of 0 or less retires it on this tick.
                this.posY -= 2;
                if (this.posX < Game.cameraX + 62) {
                    this.posX = (short) (Game.cameraX + 62);
                    if (this.state == 0) {
                        this.state = 1;
                        this.timer = 2;
                    }
                }
                if (this.posX > Game.cameraX + 128 - 62) {
                    this.posX = (short) (Game.cameraX + 128 - 62);
                    if (this.state == 0) {
                        this.state = 1;
                        this.timer = 2;
                    }
                }
                if (this.posY < Game.cameraY + 10) {
                    this.posY = (short) (Game.cameraY + 10);
                    if (this.state == 0) {
                        this.state = 1;
                        this.timer = 2;
                    }
                }
                --this.timer;
                if (this.timer < 0) {
                    this.flags &= 0xFFFFFDFF;
                    this.flags |= 32768;
                }
                break;
            }
            case 54: {
                // Only on levels whose trigger type (column 2) is 18. Touching it stops the player, and
                // the end of anim 3 finishes the stage.
                if (Game.triggers[Game.activeTrigger][2] == 18 && this.state != 3) {
                    final short px = Game.player.posX;
                    int py = Game.player.posY;
                    if (Game.player.direction != 0 && Game.player.direction != 4) {
                        py = Game.player.posY + 10;
                    }
                    if (Game.overlaps(this.getBounds(), px, py)) {
                        Game.player.speedMode = 0;
                        Game.player.setState((byte) 0);
                        this.velX = (this.velY = 0);
                        this.state = 3;
                        this.setAnim(3);
                    }
                }
                // State 0 loads the pose from attributes[2] and heads for the first node at speed
                // 5. With no node it parks in state 2.
                if (this.state == 0) {
                    this.pose = this.attributes[2];
                    final short tsprite = this.attributes[1];
                    if (tsprite >= 0) {
                        this.target = Game.sprites[tsprite];
                        this.targetX = this.target.posX;
                        this.targetY = this.target.posY;
                        this.direction = this.target.attributes[2];
                        this.setVelocityToward(5, this.posX, this.posY, this.targetX, this.targetY);
                        applyDirFrame(this, 0, 4);
                        this.state = 1;
                    } else {
                        this.state = 2;
                    }
                } else if (this.state == 1) {
                    // More than 9 px off screen, it waits in state 4 with zero velocity until it
                    // is back in view. Returning skips this tick's velocity step.
                    if (!isOnScreen(this, 18)) {
                        this.state = 4;
                        return;
                    }
                    this.setVelocityToward(5, this.posX, this.posY, this.targetX, this.targetY);
                    // Within 10 px of a node it turns to the next one without snapping. At the end
                    // of the route it stops in state 9.
                    if (approxDist(this, this.target) < 10) {
                        final short next = this.target.attributes[1];
                        if (next >= 0) {
                            this.target = Game.sprites[next];
                            this.targetX = this.target.posX;
                            this.targetY = this.target.posY;
                            this.direction = this.target.attributes[2];
                            applyDirFrame(this, 0, 4);
                            this.target = Game.sprites[next];
                        } else {
                            this.velX = (this.velY = 0);
                            this.state = 9;
                        }
                    }
                } else if (this.state == 3) {
                    // Each tick of state 3 sets moveFlags 4 and reapplies the player's move mode,
                    // until the animation ends and Game.forceTransition is set.
                    Game.player.moveFlags |= 4;
                    Game.player.applyMoveMode(Game.player.direction, 0, 7);
                    if (this.animDone) {
                        Game.forceTransition = true;
                    }
                } else if (this.state == 4) {
                    this.velY = 0;
                    this.velX = 0;
                    if (isOnScreen(this, 18)) {
                        this.state = 1;
                    }
                }
                break;
            }
            case 55: {
                if (this.state == 0) {
                    final short px = Game.player.posX;
                    int py = Game.player.posY;
                    if (Game.player.direction != 0 && Game.player.direction != 4) {
                        py = Game.player.posY + 10;
                    }
                    // The player must also be in state 7 and within the last three steps of its
                    // animation. The hit counts in Game.levelCounters[4], and the end of animation
                    // 1 rearms the sprite.
                    if (Game.overlaps(this.getBounds(), px, py) && Game.player.state == 7 && Game.player.frameTick >= Game.player.frameCount - 3) {
                        this.setAnim(1);
                        this.state = 1;
                        ++Game.levelCounters[4];
                        Game.effectCounters[2] = 1;
                    }
                    break;
                }
                if (this.state == 1 && this.animDone) {
                    this.setAnim(0);
                    this.state = 0;
                }
                break;
            }
            case 57: {
                if (Game.activeLayer == 0) {
                    // Follows attached 30 px above it. attached must be set for this kind while
                    // Game.activeLayer is 0.
                    this.posX = this.attached.posX;
                    this.posY = (short) (this.attached.posY - 30);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Generic movement for kinds that do not move themselves. updateCell() after the change
        // keeps the grid list in step with the position.
        if ((this.velX != 0 || this.velY != 0) && this.kind != 17 && this.kind != 32 && this.kind != 39) {
            this.posX += this.velX;
            this.posY += this.velY;
            this.updateCell();
        }
    }

    /**
     * Starts or stops a controlled sprite. Mode 1 moves 6 px straight or 4 px per axis diagonally,
     * with animations from base 8. Mode 0 stops the sprite with base 0. Any other mode also gets
     * zero speed and base 0, but is still stored in state.
     */
    public final void setMoveState(final int mode) {
        int diagSpeed = 0;
        int axisSpeed = 0;
        int animBase = 0;
        if (mode == 0) {
            animBase = diagSpeed = axisSpeed = 0;
        } else if (mode == 1) {
            axisSpeed = 6;
            animBase = 8;
            diagSpeed = 4;
        }
        applyDirFrame(this, animBase, 4);
        this.setVelocityDir(this.direction, axisSpeed, diagSpeed);
        this.state = mode;
    }

    /**
     * Picks the animation for target.direction and sets or clears the mirror flag 1. Mode 4 uses
     * three animations: base for direction 0, base + 2 for 4 and base + 1 for the rest, mirrored
     * for 5 to 7. Mode 8 uses five: base + direction for 0 to 4, and base + 8 - direction mirrored
     * for 5 to 7, so direction 6 shows base + 2 flipped. Other modes ask for animation 0.
     */
    public static void applyDirFrame(final Sprite target, final int baseValue, final int mode) {
        int newValue = 0;
        if (mode == 4) {
            int dir = target.direction;
            if (dir == 0) {
                target.flags &= 0xFFFFFFFE;
                newValue = baseValue;
            } else if (dir == 1) {
                target.flags &= 0xFFFFFFFE;
                newValue = baseValue + 1;
            } else if (dir == 2) {
                target.flags &= 0xFFFFFFFE;
                newValue = baseValue + 1;
            } else if (dir == 3) {
                target.flags &= 0xFFFFFFFE;
                newValue = baseValue + 1;
            } else if (dir == 4) {
                target.flags &= 0xFFFFFFFE;
                newValue = baseValue + 2;
            } else if (dir == 5) {
                target.flags |= 0x1;
                newValue = baseValue + 1;
            } else if (dir == 6) {
                target.flags |= 0x1;
                newValue = baseValue + 1;
            } else if (dir == 7) {
                target.flags |= 0x1;
                newValue = baseValue + 1;
            }
        } else if (mode == 8) {
            int dir = target.direction;
            if (dir >= 0 && dir <= 4) {
                target.flags &= 0xFFFFFFFE;
                newValue = baseValue + dir;
            } else {
                target.flags |= 0x1;
                newValue = baseValue + 8 - dir;
            }
        }
        // setAnim() is called only on a change, so repeated calls do not restart the animation.
        if (target.animId != newValue) {
            target.setAnim(newValue);
        }
    }

    /**
     * Shows step f of animation aid at the current position.
     */
    public final void playAnim(final int aid, final int f) {
        this.setAnimAt(aid, f, this.posX, this.posY);
    }

    /**
     * Starts animation aid from step 0 at the current position.
     */
    public final void setAnim(final int aid) {
        this.setAnimAt(aid, 0, this.posX, this.posY);
    }

    /**
     * Always moves the sprite to (x, y), then shows step f of animation aid. The step is taken
     * modulo the animation's length, so f 7 in a 5-step animation gives step 2. A negative f is
     * first replaced by a fixed large value, so it still lands inside. An empty animation (length
     * 0), or animSet -1, leaves the animation fields unchanged.
     */
    public final void setAnimAt(final int aid, final int f, final int x, final int y) {
        this.posX = (short) x;
        this.posY = (short) y;
        if (this.animSet != -1) {
            int frameTick = f;
            if (frameTick < 0) {
                frameTick = 575769600;
            }
            final int start = animStarts[this.animSet][aid];
            final int end = animStarts[this.animSet][aid + 1] - start;
            if (end != 0) {
                frameTick %= end;
                this.frameIndex = frameImages[this.animSet][start + frameTick] & 0xFF;
                this.frameTick = frameTick;
                this.animId = aid;
                this.animDone = false;
                this.frameCount = animStarts[this.animSet][this.animId + 1] - start;
            }
        }
    }

    // Moves 5 pixels at a time toward the given point and plays the animation for the direction of
    // movement (animOffset is the offset of the animation id).
    public final void moveTowardPoint(final short tx, final short ty, final int animOffset) {
        // This setTileBits call with true on the old spot pairs with the false call on the new
        // spot at the end.
        Game.setTileBits(this.posX, this.posY, this.posX, this.posY, 16, true);
        // Each axis steps 5 px and snaps to the goal when it would pass it. Example: x 98 moving
        // toward 100 goes to 103 and is clamped to 100. When both axes move, the vertical
        // animation is set last and is the one shown.
        if (this.posX < tx) {
            this.posX += 5;
            // Game.animFrame >> 1 picks the walk step, so it changes every two frames, and
            // setAnimAt() wraps it to the animation's length.
            this.playAnim(9 + animOffset, Game.animFrame >> 1);
            if (this.posX >= tx) {
                this.posX = tx;
            }
        } else if (this.posX > tx) {
            this.posX -= 5;
            this.playAnim(11 + animOffset, Game.animFrame >> 1);
            if (this.posX <= tx) {
                this.posX = tx;
            }
        }
        if (this.posY < ty) {
            this.posY += 5;
            this.playAnim(10 + animOffset, Game.animFrame >> 1);
            if (this.posY >= ty) {
                this.posY = ty;
            }
        } else if (this.posY > ty) {
            this.posY -= 5;
            this.playAnim(8 + animOffset, Game.animFrame >> 1);
            if (this.posY <= ty) {
                this.posY = ty;
            }
        }
        this.updateCell();
        Game.setTileBits(this.posX, this.posY, this.posX, this.posY, 16, false);
    }

    /**
     * Moves the sprite to a neighbouring cell list when it leaves its cell's 64 px span. It
     * handles at most one cell per axis per call, so a step of more than 64 px leaves it filed in
     * the wrong cell until later calls catch up.
     */
    public final void updateCell() {
        byte column = this.cellColumn;
        byte row = this.cellRow;
        // Game.cellX and Game.cellY give the left and top edge of each cell.
        if (this.posX < Game.cellX[this.cellColumn]) {
            --column;
        } else if (this.posX > Game.cellX[this.cellColumn] + 64) {
            ++column;
        }

        if (this.posY < Game.cellY[this.cellRow]) {
            --row;
        } else if (this.posY > Game.cellY[this.cellRow] + 64) {
            ++row;
        }

        if (column != this.cellColumn || row != this.cellRow) {
            this.unlinkFromCell();
            this.cellColumn = column;
            this.cellRow = row;
            this.linkToCell();
        }
    }

    /**
     * Aims the velocity from (ax, ay) to (bx, by) at roughly speed px per tick, dividing by
     * approxDistXY(). Example: speed 7 from (0, 0) to (30, 40) gives distance 50, velX 30 * 7 / 50
     * = 4 and velY 40 * 7 / 50 = 5. Equal points give distance 0, and the division throws
     * ArithmeticException.
     */
    public final void setVelocityToward(final int speed, final int ax, final int ay, final int bx, final int by) {
        final int distance = approxDistXY(ax, ay, bx, by);
        this.velX = (byte) ((bx - ax) * speed / distance);
        this.velY = (byte) ((by - ay) * speed / distance);
    }

    /**
     * Adds delta to direction d and wraps the result into 0 to 7. Since & binds looser than +, the
     * + 56 (seven full turns) keeps the sum non-negative for deltas down to -56. Example: d 1 with
     * delta -3 gives 54 & 7 = 6.
     */
    public static byte wrapDirection(final int d, final int delta) {
        return (byte) (d + delta + 56 & 0x7);
    }

    /**
     * axisSpeed is the straight-axis speed and diagSpeed the per-axis diagonal speed. A direction outside 0 to 7
     * leaves the velocity unchanged.
     */
    public final void setVelocityDir(final int dir, final int axisSpeed, final int diagSpeed) {
        if (dir == 0) {
            this.velX = 0;
            this.velY = (byte) -axisSpeed;
        } else if (dir == 1) {
            this.velX = (byte) diagSpeed;
            this.velY = (byte) -diagSpeed;
        } else if (dir == 2) {
            this.velX = (byte) axisSpeed;
            this.velY = 0;
        } else if (dir == 3) {
            this.velX = (byte) diagSpeed;
            this.velY = (byte) diagSpeed;
        } else if (dir == 4) {
            this.velX = 0;
            this.velY = (byte)axisSpeed;
        } else if (dir == 5) {
            this.velX = (byte) -diagSpeed;
            this.velY = (byte) diagSpeed;
        } else if (dir == 6) {
            this.velX = (byte) -axisSpeed;
            this.velY = 0;
        } else if (dir == 7) {
            this.velX = (byte) -diagSpeed;
            this.velY = (byte)-diagSpeed;
        }
    }

    // Approximate distance without a square root
    public static int approxDist(final Sprite sprite, final Sprite targetSprite) {
        // dx and dy are made absolute, and a zero on either axis returns the other one exactly.
        int dx = sprite.posX - targetSprite.posX;
        int dy = sprite.posY - targetSprite.posY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dx == 0) {
            return dy;
        }
        if (dy == 0) {
            return dx;
        }
        // The larger gap goes into dx.
        if (dx < dy) {
            final int dm = dx;
            dx = dy;
            dy = dm;
        }
        // The shifts add up to 246 * dx + 102 * dy, and >> 8 divides that by 256, giving about
        // 0.96 of the larger gap plus 0.40 of the smaller. Example: gaps 40 and 30 give (9840 +
        // 3060) >> 8 = 50.
        return (dx << 8) + (dx << 3) - (dx << 4) - (dx << 1) + (dy << 7) - (dy << 5) + (dy << 3) - (dy << 1) >> 8;
    }

    /**
     * Same estimate as approxDist(), taken on two points.
     */
    public static int approxDistXY(final int ax, final int ay, final int bx, final int by){
        int dx = bx - ax;
        int dy = by - ay;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dx == 0) {
            return dy;
        }
        if (dy == 0) {
            return dx;
        }
        if (dx < dy) {
            final int dm = dx;
            dx = dy;
            dy = dm;
        }
        return (dx << 8) + (dx << 3) - (dx << 4) - (dx << 1) + (dy << 7) - (dy << 5) + (dy << 3) - (dy << 1) >> 8;
    }

    /**
     * Decides which way to turn from direction d after a blocked move. Tiles A (ax, ay) and B (bx,
     * by) are the two neighbours beside the obstacle, in tile units, read with getTileFlags(...,
     * false, 63). Each counts as open when its code is 0 or the diagonal shape that d allows
     * there. If only A is open, d turns by -s steps; if only B is open, by +s; if neither, the
     * result is -1. With both open, +s is chosen when the sprite is at or past the middle of its
     * tile on both axes, and -s otherwise.
     */
    public final int chooseTurn(final int ax, final int ay, final int bx, final int by, final int d, final int s) {
        final int cellA = Game.getTileFlags(ax, ay, false, 63);
        final int cellB = Game.getTileFlags(bx, by, false, 63);
        // fx and fy are the sprite's offset inside its tile; shifting right and then left by
        // tileShift gives the tile's start, which is subtracted.
        final short fx = (short) (this.posX - (this.posX >> Game.tileShift << Game.tileShift));
        final short fy = (short) (this.posY - (this.posY >> Game.tileShift << Game.tileShift));
        boolean canA = false;
        boolean canB = false;
        if (d == 6) {
            canA = (cellA == 0 || cellA == 6);
            canB = (cellB == 0 || cellB == 3);
        } else if (d == 2) {
            canA = (cellA == 0 || cellA == 4);
            canB = (cellB == 0 || cellB == 5);
        } else if (d == 0) {
            canA = (cellA == 0 || cellA == 5);
            canB = (cellB == 0 || cellB == 6);
        } else if (d == 4) {
            canA = (cellA == 0 || cellA == 4);
            canB = (cellB == 0 || cellB == 3);
        } else if (d == 7) {
            canA = (cellA == 0 || cellA == 3);
            canB = (cellB == 0 || cellB == 5);
        } else if (d == 1) {
            canA = (cellA == 0 || cellA == 6);
            canB = (cellB == 0 || cellB == 4);
        } else if (d == 3) {
            canA = (cellA == 0 || cellA == 3);
            canB = (cellB == 0 || cellB == 5);
        } else if (d == 5) {
            canA = (cellA == 0 || cellA == 4);
            canB = (cellB == 0 || cellB == 6);
        }
        if (canA && canB) {
            if (fx >= Game.tileSize >> 1 && fy >= Game.tileSize >> 1) {
                return wrapDirection(d, s);
            }
            return wrapDirection(d, -s);
        }
        else if (canA) {
            return wrapDirection(d, -s);
        }
        else if (canB) {
            return wrapDirection(d, s);
        }
        else {
            return -1;
        }
    }

    /**
     * Chooses a slide direction after a probe hit the solid pixel navPoint while moving in
     * direction. It reads the shape code there and converts navPoint in place to tile coordinates,
     * which changes the caller's array. For blocks (7 or 16), a straight move asks chooseTurn()
     * for a 90-degree turn. A diagonal move slides along the axis whose edge was hit, or asks
     * chooseTurn() for one step at an exact corner pixel. Half-cell shapes 3 to 6 turn some moves
     * onto their diagonal and treat others like block faces. Any other code or direction gives -1.
     */
    public final int findPathDir(final int direction, final int[] navPoint) {
        final byte shape = Game.getTileFlags(navPoint[0], navPoint[1], true, 63);
        // ax and ay are the pixel offsets inside the cell. Diagonal cases check the corner pixels
        // 0 and tileSize-1 to tell a corner hit from an edge hit.
        final int ax = navPoint[0] - (navPoint[0] >> Game.tileShift << Game.tileShift);
        final int ay = navPoint[1] - (navPoint[1] >> Game.tileShift << Game.tileShift);
        navPoint[0] >>= Game.tileShift;
        navPoint[1] >>= Game.tileShift;
        final int p1 = navPoint[0];
        final int p2 = navPoint[1];
        // Example: shape 7, moving 3 (down-right), hit at offset ax 0, ay 5 is on the block's left
        // column, so the sprite slides down (4). At ax 0, ay 0 the hit is the corner, and the
        // choice goes to chooseTurn().
        if (shape == 7 || shape == 16) {
            if (direction == 6) {
                return chooseTurn(p1, p2 + 1, p1, p2 - 1, direction, 2);
            }
            if (direction == 2) {
                return chooseTurn(p1, p2 - 1, p1, p2 + 1, direction, 2);
            }
            if (direction == 0) {
                return chooseTurn(p1 - 1, p2, p1 + 1, p2, direction, 2);
            }
            if (direction == 4) {
                return chooseTurn(p1 + 1, p2, p1 - 1, p2, direction, 2);
            }
            if (direction == 3) {
                if (ax == 0 && ay == 0) {
                    return chooseTurn(p1, p2 - 1, p1 - 1, p2, direction, 1);
                }
                if (ax == 0) {
                    return 4;
                }
                return 2;
            } else if (direction == 5) {
                if (ax == Game.tileSize - 1 && ay == 0) {
                    return chooseTurn(p1 + 1, p2, p1, p2 - 1, direction, 1);
                }
                if (ay == 0) {
                    return 6;
                }
                return 4;
            } else {
                if (direction == 7) {
                    if (ax == Game.tileSize - 1 && ay == Game.tileSize - 1) {
                        return chooseTurn(p1, p2 + 1, p1 + 1, p2, direction, 1);
                    }
                    if (ax == Game.tileSize - 1) {
                        return 0;
                    }
                    return 6;
                } else if (direction == 1) {
                    if (ax == 0 && ay == Game.tileSize - 1) {
                        return chooseTurn(p1 - 1, p2, p1, p2 + 1, direction, 1);
                    }
                    if (ax == 0) {
                        return 0;
                    }
                    return 2;
                }
            }
        } else if (shape == 3) {
            if (direction == 2) {
                return chooseTurn(p1, p2 - 1, p1, p2 + 1, direction, 2);
            }
            if (direction == 0) {
                return chooseTurn(p1 - 1, p2, p1 + 1, p2, direction, 2);
            }
            if (direction == 5) {
                return chooseTurn(p1 + 1, p2 + 1, p1 - 1, p2 - 1, direction, 2);
            }
            // Moving 6 against shape 3 returns the diagonal 7, and moving 4 returns 3.
            if (direction == 6) {
                return 7;
            }
            if (direction == 4) {
                return 3;
            }
            if (direction == 1) {
                if (ax == 0 && ay == Game.tileSize - 1) {
                    return chooseTurn(p1 - 1, p2, p1, p2 + 1, direction, 1);
                }
                if (ax == 0) {
                    return 0;
                }
                return 2;
            } else if (direction == 3) {
                if (ax == 0 && ay == 0) {
                    return chooseTurn(p1 - 1, p2, p1, p2 - 1, direction, 1);
                }
                return 4;
            } else if (direction == 7) {
                if (ax == Game.tileSize - 1 && ay == Game.tileSize - 1) {
                    return chooseTurn(p1, p2 + 1, p1 + 1, p2, direction, 1);
                }
                return 6;
            }
        } else if (shape == 4) {
            if (direction == 2) {
                return 1;
            }
            if (direction == 6) {
                return chooseTurn(p1, p2 + 1, p1, p2 - 1, direction, 2);
            }
            if (direction == 0) {
                return chooseTurn(p1 - 1, p2, p1 + 1, p2, direction, 2);
            }
            if (direction == 4) {
                return 5;
            }
            if (direction == 1) {
                if (ax == 0 && ay == Game.tileSize - 1) {
                    return chooseTurn(p1 - 1, p2, p1, p2 + 1, direction, 1);
                }
                return 2;
            } else if (direction == 3) {
                return chooseTurn(p1 + 1, p2 - 1, p1 - 1, p2 + 1, direction, 2);
            } else if (direction == 5) {
                if (ax == Game.tileSize - 1 && ay == 0) {
                    return chooseTurn(p1 + 1, p2, p1, p2 - 1, direction, 1);
                }
                return 4;
            } else if (direction == 7) {
                if (ax == Game.tileSize - 1 && ay == 0) {
                    return chooseTurn(p1, p2 + 1, p1 + 1, p2, direction, 1);
                }
                if (ax == Game.tileSize - 1) {
                    return 0;
                }
                return 6;
            }
        } else if (shape == 5) {
            if (direction == 6) {
                return chooseTurn(p1, p2 + 1, p1, p2 - 1, direction, 2);
            }
            if (direction == 2) {
                return 3;
            }
            if (direction == 4) {
                return chooseTurn(p1 + 1, p2, p1 - 1, p2, direction, 2);
            }
            if (direction == 0) {
                return 7;
            }
            if (direction == 1) {
                return chooseTurn(p1 - 1, p2 - 1, p1 + 1, p2 + 1, direction, 2);
            }
            if (direction == 7) {
                if (ax == Game.tileSize - 1 && ay == Game.tileSize - 1) {
                    return chooseTurn(p1, p2 - 1, p1 + 1, p2, direction, 1);
                }
                return 0;
            } else if (direction == 5) {
                if (ax == Game.tileSize - 1 && ay == 0) {
                    return chooseTurn(p1 + 1, p2, p1, p2 - 1, direction, 1);
                }
                if (ax == Game.tileSize - 1) {
                    return 4;
                }
                return 6;
            } else if (direction == 3) {
                if (ax == 0 && ay == 0) {
                    return chooseTurn(p1, p2 - 1, p1 - 1, p2, direction, 1);
                }
                return 2;
            }
        } else if (shape == 6) {
            if (direction == 2) {
                return chooseTurn(p1, p2 - 1, p1, p2 + 1, direction, 2);
            }
            if (direction == 4) {
                return chooseTurn(p1 + 1, p2, p1 - 1, p2, direction, 2);
            }
            if (direction == 0) {
                return 1;
            }
            if (direction == 6) {
                return 5;
            }
            if (direction == 7) {
                return chooseTurn(p1 - 1, p2 + 1, p1 + 1, p2 - 1, direction, 2);
            }
            if (direction == 3) {
                if (ax == 0 && ay == 0) {
                    return chooseTurn(p1, p2 - 1, p1 - 1, p2, direction, 1);
                }
                if (ax == 0) {
                    return 4;
                }
                return 2;
            } else if (direction == 1) {
                if (ax == 0 && ay == Game.tileSize - 1) {
                    return chooseTurn(p1 - 1, p2, p1, p2 + 1, direction, 1);
                }
                return 0;
            } else if (direction == 5) {
                if (ax == Game.tileSize - 1 && ay == 0) {
                    return chooseTurn(p1 + 1, p2, p1, p2 - 1, direction, 1);
                }
                return 6;
            }
        }
        return -1;
    }

    /**
     * Steps up to distance pixels in direction dir and records the first solid pixel in hitPoint.
     * It returns 1 if that pixel is exactly the probe margin (8 for the player, 4 otherwise) steps
     * out, 0 for any other distance, and -1 with hitPoint at -1 when nothing was hit.
     */
    public final byte scanAhead(final int cx, final int cy, final int distance, final int dir) {
        int x = cx;
        int y = cy;
        // hitPoint is a shared static array, so its values hold only until the next scan.
        hitPoint[0] = -1;
        hitPoint[1] = -1;
        for (int i = 0; i < distance; ++i) {
            x += dirDx[dir];
            y += dirDy[dir];
            if (Game.getTileFlags(x, y, true, 63) != 0 && this.sampleShapeBit(x, y) == 1) {
                hitPoint[0] = x;
                hitPoint[1] = y;
                int margin;
                if (this.kind == 0) {
                    margin = 8;
                } else {
                    margin = 4;
                }
                // i counts from 0 for the first pixel stepped, so with margin 4 the result is 1
                // only when the fifth pixel is the first solid one.
                if (margin == i) {
                    return 1;
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * Returns 1 if the pixel is solid. Codes 7, anything with bit 16, and, for the player only,
     * codes 10 to 13 whose number matches Player.playerLayer + 10 are fully solid. Codes 3 to 6 are
     * diagonal halves read from the mask tables. Any other code is open.
     */
    public final int sampleShapeBit(final int px, final int py) {
        int lx = px - (px >> Game.tileShift << Game.tileShift);
        int ly = py - (py >> Game.tileShift << Game.tileShift);
        int bit = 0;
        int cs = Game.getTileFlags(px, py, true, 63);
        if (cs != 7 && (cs & 16) == 0x0 && (this != Game.player || (cs != 10 || Player.playerLayer != 0) && (cs != 11 || Player.playerLayer != 1) && (cs != 12 || Player.playerLayer != 2) && (cs != 13 || Player.playerLayer != 3))) {
            if (cs == 3) {
                // Example with tileSize 8: code 3, row 0 uses mask 128, so only column 0 is solid
                // (128 >> 7 & 1 = 1).
                bit = (prefixMasks[ly] >> Game.tileSize - 1 - lx & 0x1);
            } else if (cs == 4) {
                // Example: code 4, row 0, uses mask 1, so only the last column (lx = tileSize - 1)
                // is solid.
                bit = (lowMasks[ly] >> Game.tileSize - 1 - lx & 0x1);
            } else if (cs == 5) {
                bit = (suffixMasks[ly] >> Game.tileSize - 1 - lx & 0x1);
            } else if (cs == 6) {
                // Example: code 6, row 0, uses mask 255, so the whole row is solid when tileSize
                // is 8.
                bit = (highMasks[ly] >> Game.tileSize - 1 - lx & 0x1);
            }
        } else {
            bit = 1;
        }
        return bit;
    }

    /**
     * Moves by velX and velY, refiles the sprite with updateCell() and reports whether the
     * position changed. With collide, it probes along direction (not the velocity vector) for the
     * larger velocity component plus a margin: 8 for kind 0, 4 otherwise. No hit takes the full
     * step. A hit at exactly the margin slides along the wall in the direction findPathDir()
     * picks. A hit at any other distance puts the sprite margin + 1 steps back from the hit pixel.
     * invalidate first makes the setTileBits call with true on the start spot.
     */
    public final boolean move(final boolean invalidate, final boolean collide) {
        final int margin;
        if (this.kind == 0) {
            margin = 8;
        } else {
            margin = 4;
        }
        final short startX = this.posX;
        final short startY = this.posY;
        if (invalidate) {
            Game.setTileBits(this.posX, this.posY, this.posX, this.posY, 16, true);
        }
        if (collide) {
            if (this.velX == 0 && this.velY == 0) {
                // With collide and no velocity it returns false at once and skips updateCell().
                return false;
            }
            // Example: velX -4 and velY 3 give reach 4, so the probe runs 4 + 4 = 8 px for a
            // sprite other than the player.
            final int reach = Math.max(Math.abs(this.velX), Math.abs(this.velY));
            final byte hit = this.scanAhead(startX, startY, reach + margin, this.direction);
            if (1 == hit) {
                // For the player, gate handling runs first. When Game.player.targetGate is set and
                // the two checks return -1 and 0, the player passes the gate.
                if (this.kind == 0) {
                    Game.player.updateCollisionPoints();
                    if (Game.player.targetGate != null && Game.player.checkGateFacing() == -1 && Game.player.canPassAhead() == 0) {
                        Game.player.moveResult = 0;
                        Game.player.passTargetGate();
                    }
                }
                // Find the direction to slide along the wall
                final int slideDir = this.findPathDir(this.direction, hitPoint);
                // A vertical slide steps |velY|, or 3 when velY is 0. If the slide probe hits at
                // another distance, the sprite stops margin + 1 px short of the wall. A probe hit
                // exactly at the margin leaves y unchanged, and a clear probe moves the full step.
                if (slideDir == 0 || slideDir == 4) {
                    byte slideHit = 0;
                    int slideStep = -1;
                    if (this.velY != 0) {
                        slideStep = Math.abs(this.velY);
                    } else {
                        slideStep = 3;
                    }
                    slideHit = this.scanAhead(startX, startY, slideStep + margin, slideDir);
                    if (0 == slideHit) {
                        this.posY = (short) (hitPoint[1] - dirDy[slideDir]);
                        this.posY -= (short) (margin * dirDy[slideDir]);
                    } else if (1 != slideHit) {
                        this.posY += (short) (slideStep * dirDy[slideDir]);
                    }
                }
                else if (slideDir == 2 || slideDir == 6) {
                    // A horizontal slide follows the same rules, with |velX| as the step.
                    byte slideHit = 0;
                    int slideStep = -1;
                    if (this.velX != 0) {
                        slideStep = Math.abs(this.velX);
                    } else {
                        slideStep = 3;
                    }
                    slideHit = this.scanAhead(startX, startY, slideStep + margin, slideDir);
                    if (0 == slideHit) {
                        this.posX = (short) (hitPoint[0] - dirDx[slideDir]);
                        this.posX -= (short) (margin * dirDx[slideDir]);
                    } else if (1 != slideHit) {
                        this.posX += (short) (slideStep * dirDx[slideDir]);
                    }
                }
                else if (slideDir == 1 || slideDir == 3 || slideDir == 5 || slideDir == 7) {
                    final byte slideHit = this.scanAhead(startX, startY, Math.max(Math.abs(this.velX), Math.abs(this.velY)) + margin, slideDir);
                    if (0 == slideHit) {
                        this.posX = (short) (hitPoint[0] - dirDx[slideDir]);
                        this.posY = (short) (hitPoint[1] - dirDy[slideDir]);
                        this.posX -= (short) (margin * dirDx[slideDir]);
                        this.posY -= (short) (margin * dirDy[slideDir]);
                    } else if (1 != slideHit) {
                        // Diagonal slides move at half the reach per axis. Example: reach 6 moves
                        // 3 on each axis.
                        this.posX += (short) (dirDx[slideDir] * (reach >> 1));
                        this.posY += (short) (dirDy[slideDir] * (reach >> 1));
                    }
                }
            }
            else if (0 == hit) {
                // Example: moving up (dirDy -1) with margin 4 and a hit at y 50 gives 50 + 1 = 51,
                // then 51 + 4 = 55, so the sprite ends 5 px below the wall pixel.
                this.posX = (short) (hitPoint[0] - dirDx[this.direction]);
                this.posY = (short) (hitPoint[1] - dirDy[this.direction]);
                if (this.direction == 0 || this.direction == 4) {
                    this.posY -= (short) (margin * dirDy[this.direction]);
                } else if (this.direction == 2 || this.direction == 6) {
                    this.posX -= (short) (margin * dirDx[this.direction]);
                } else if (this.direction == 1 || this.direction == 3 || this.direction == 5 || this.direction == 7) {
                    this.posX -= (short) (margin * dirDx[this.direction]);
                    this.posY -= (short) (margin * dirDy[this.direction]);
                }
            }
            else {
                // Nothing lies within reach + margin, so the full velocity step is taken.
                this.posX += this.velX;
                this.posY += this.velY;
            }
        }
        else {
            this.posX += this.velX;
            this.posY += this.velY;
        }
        this.updateCell();
        return startX != this.posX || startY != this.posY;
    }

    public static int[] hitPoint = new int[2];

    /**
     * Returns the box as absolute {left, top, right, bottom} in the shared boundsBuf. Example:
     * relative bounds {-8, -8, 8, 8} at position (100, 50) with flag 0x20 give {92, 42, 108, 58}.
     */
    public final short[] getBounds() {
        if ((this.flags & 0x20) == 0x20 && this.kind != 27) {
            boundsBuf[0] = (short) (this.posX + this.bounds[0]);
            boundsBuf[2] = (short) (this.posX + this.bounds[2]);
            boundsBuf[1] = (short) (this.posY + this.bounds[1]);
            boundsBuf[3] = (short) (this.posY + this.bounds[3]);
        } else {
            boundsBuf[0] = this.bounds[0];
            boundsBuf[2] = this.bounds[2];
            boundsBuf[1] = this.bounds[1];
            boundsBuf[3] = this.bounds[3];
        }
        return boundsBuf;
    }

    /**
     * Draws at the camera-relative position, with view clipping.
     */
    public void draw(final Graphics g) {
        drawFrame(g, false);
    }

    /**
     * Tests the position against the camera view, widened by tolerance / 2 on every side. Example:
     * tolerance 20 allows 10 px beyond each edge. The view is Config.viewWidth wide and
     * Game.viewHeight high from (cameraX, cameraY).
     */
    public static boolean isOnScreen(final Sprite sprite, final int tolerance) {
        final int sx = Game.cameraX - tolerance / 2;
        final int ex = Game.cameraX + Config.viewWidth + tolerance / 2;
        final int sy = Game.cameraY - tolerance / 2;
        final int ey = Game.cameraY + Game.viewHeight + tolerance / 2;
        return sprite.posX >= sx && sprite.posX <= ex && sprite.posY >= sy && sprite.posY <= ey;
    }

    /**
     * Steps a looping animation. Past the last step it wraps to 0 and sets animDone for this one
     * tick, then reloads frameIndex for drawing.
     */
    public final void advanceFrame() {
        if (this.animSet == -1) {
            return;
        }
        this.animDone = false;
        ++this.frameTick;
        final int start = animStarts[this.animSet][this.animId];
        final int end = animStarts[this.animSet][this.animId + 1] - start;
        if (this.frameTick >= end) {
            this.frameTick = 0;
            this.animDone = true;
        }
        this.frameIndex = (frameImages[this.animSet][start + this.frameTick] & 0xFF);
    }

    /**
     * Steps a one-shot animation. At the end it sets animDone and frameTick -1, and later calls
     * return at once unless ignoreState is true, so the last frameIndex stays shown.
     */
    public final void advanceAnim(final boolean ignoreState) {
        if (this.frameTick == -1 && !ignoreState) {
            return;
        }
        this.animDone = false;
        ++this.frameTick;
        final int start = animStarts[this.animSet][this.animId];
        final int end = animStarts[this.animSet][this.animId + 1] - start;
        if (this.frameTick >= end) {
            this.animDone = true;
            this.frameTick = -1;
            if (!ignoreState) {
                return;
            }
        }
        this.frameIndex = (frameImages[this.animSet][start + this.frameTick] & 0xFF);
    }

    /**
     * When set, drawFrame() clips every module to clipRect {x, y, width, height} instead of to the
     * module's own rectangle.
     */
    public static boolean clipActive = false;
    public static int[] clipRect = new int[4];

    /**
     * Draws the sprite's current frame as a list of modules. Without ignoreClip the position
     * becomes screen coordinates and modules outside the view are skipped; with it the position is
     * used as given. The image is the SpriteSheet in Game.animations[type] when present, otherwise
     * Game.images[type], and with neither nothing is drawn. Each command places one module at its
     * offset, mirrored by sprite flags 1 and 2. The Graphics clip is set before each module is
     * drawn and stays set afterwards.
     */
    public final void drawFrame(final Graphics g, final boolean ignoreClip) {
        int drawX = this.posX;
        int drawY = this.posY;
        if (!ignoreClip) {
            drawX -= Game.cameraX - 0;
            // Subtracting cameraY - viewTop shifts the picture so that view row 0 lands at screen
            // y viewTop.
            drawY -= Game.cameraY - Game.viewTop;
        }

        int imgWidth = 0;
        int imgHeight = 0;
        Image img = null;

        final int type = spriteTypes[animSet];

        boolean useSheet = false;
        final SpriteSheet sheet = Game.animations[type];
        final int clipBottom = Game.viewTop + Game.viewHeight;

        if (sheet != null) {
            useSheet = true;
            // The sheet frame comes from pose.
            sheet.setFrame(this.pose);
        } else {
            img = Game.images[type];
            if (img == null) {
                return;
            }
            imgWidth = img.getWidth();
            imgHeight = img.getHeight();
        }

        int srcX = 0;
        int srcY = 0;

        final byte[] cmds = frameCommands[this.animSet];
        final int startIndex = frameStarts[this.animSet][this.frameIndex];
        final int endIndex = frameStarts[this.animSet][this.frameIndex + 1];

        final byte[] rects = frameRects[this.animSet];
        // Animation set 0 stores its module numbers in two bytes.
        boolean wideModules = animSet == 0;
        int extra = wideModules ? 1 : 0;

        // With two-byte module numbers every field moves on by one byte, and each command takes 5
        // bytes instead of 4.
        int offFlip = 1 + extra * 1;
        int offDx = 2 + extra * 1;
        int offDy = 3 + extra * 1;
        int cmdStride = 4 + extra * 1;

        int drawW, drawH;

        for (int cmdIdx = startIndex; cmdIdx < endIndex; cmdIdx += cmdStride) {
            int module;
            if (wideModules) {
                module = ((cmds[cmdIdx] & 0xFF) << 8 | (cmds[cmdIdx + 1] & 0xFF));
            } else {
                module = (cmds[cmdIdx] & 0xFF);
            }

            int flip = (cmds[cmdIdx + offFlip] & 0xFF);
            if (useSheet) {
                // Sheet cells store only width and height, two bytes per module.
                int cellIndex = module << 1;
                drawW = (sheet.cellData[cellIndex] & 0xFF);
                drawH = (sheet.cellData[cellIndex + 1] & 0xFF);
            } else {
                final int rectIndex = module << 2;
                srcX = (rects[rectIndex] & 0xFF);
                srcY = (rects[rectIndex + 1] & 0xFF);
                drawW = (rects[rectIndex + 2] & 0xFF);
                drawH = (rects[rectIndex + 3] & 0xFF);
            }

            int originX = drawX;
            int originY = drawY;
            // Sprite flag 1 mirrors the x offset and toggles flip bit 1, and flag 2 does the same
            // vertically. Example: with flag 1, offset 5 and width 10, originX is drawX - 5, and
            // flip bit 1 then subtracts 10 more. The module covers drawX - 15 to drawX - 5, the
            // mirror of drawX + 5 to drawX + 15.
            if ((this.flags & 0x1) != 0x0) {
                originX = drawX - cmds[cmdIdx + offDx];
                flip ^= 0x1;
            } else {
                originX = drawX + cmds[cmdIdx + offDx];
            }

            if ((this.flags & 0x2) != 0x0) {
                originY = drawY - cmds[cmdIdx + offDy];
                flip ^= 0x2;
            } else {
                originY = drawY + cmds[cmdIdx + offDy];
            }

            int originW;
            int originH;
            // Flip bit 4 swaps width and height for the placement and for the visibility tests.
            if ((flip & 0x4) != 0x0) {
                if ((flip & 0x1) == 0x0) {
                    originX -= drawH;
                }
                if ((flip & 0x2) != 0x0) {
                    originY -= drawW;
                }
                originW = drawH;
                originH = drawW;
            } else {
                if ((flip & 0x1) != 0x0) {
                    originX -= drawW;
                }
                if ((flip & 0x2) != 0x0) {
                    originY -= drawH;
                }
                originW = drawW;
                originH = drawH;
            }

            int transform;
            // Flip values map to the MIDP transform constants: 1 to TRANS_MIRROR (2), 2 to
            // TRANS_MIRROR_ROT180 (1, a vertical flip) and 3 to TRANS_ROT180 (3). Any other value
            // draws untransformed.
            switch (flip) {
                case 1: {
                    transform = 2;
                    break;
                }
                case 2: {
                    transform = 1;
                    break;
                }
                case 3: {
                    transform = 3;
                    break;
                }
                default: {
                    transform = 0;
                    break;
                }
            }

            if (!ignoreClip) {
                // Modules wholly above viewTop, below the view's bottom or outside 0 to
                // Config.viewWidth are skipped. A module crossing the bottom is cut to end there.
                if (originY + originH < Game.viewTop || originY >= clipBottom) {
                    continue;
                }
                if (originX + originW < 0 || originX >= 0 + Config.viewWidth) {
                    continue;
                }
                if (originY + originH > clipBottom) {
                    originH = clipBottom - originY;
                }
            }

            if (useSheet) {
                if (ignoreClip) {
                    // With ignoreClip, the clip is the fixed 128 x 160 rectangle at the origin
                    // unless clipActive is set.
                    if (clipActive) {
                        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    } else {
                        g.setClip(0, 0, 128, 160);
                    }
                } else {
                    if (clipActive) {
                        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    } else {
                        // The clip top is raised to viewTop for a module that starts above it.
                        int topY = originY;
                        if (Game.viewTop > 0) {
                            if (originY < Game.viewTop) {
                                topY = Game.viewTop;
                            }
                        }
                        g.setClip(originX, topY, originW, originH);
                    }
                }
                // ======== sprite sheet mode ========

                sheet.drawCell(g, module, originX, originY, transform);
            } else {
                // The source rectangle is cut to the image size, and a module with nothing left is
                // skipped.
                if (srcX + drawW > imgWidth) {
                    drawW = imgWidth - srcX;
                }
                if (srcY + drawH > imgHeight) {
                    drawH = imgHeight - srcY;
                }
                // ======== png mode ========
                if (drawW <= 0 || drawH <= 0) {
                    continue;
                }

                // ---- clip ----
                if (clipActive) {
                    g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else {
                    g.setClip(originX, originY, originW, originH);
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the module's top-left
                // corner lands on (originX, originY).
                g.drawRegion(img, srcX, srcY, drawW, drawH, transform, originX, originY, 20);
            }
        }
    }
}
