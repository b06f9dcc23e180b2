import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that keeps the game's state in static fields. It draws the map and HUD, reads keys, plays
 * sounds and saves progress in the RECORD store.
 */
public final class Game extends Canvas implements Runnable {
    public static Sprite hudPanel;
    public static Sprite cursorSprite;
    public static Sprite backdrop;
    public static Sprite bossSprite;
    public static int drawFlags = 0;
    public static Actor actor;
    public static int coins = 0;
    public static int[] digitBuffer;
    public static byte currentState;
    public static int subState;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static short cameraX;
    public static short cameraY;
    public static short maxCameraY;
    public static int activeTrigger;
    public static int cameraY2;
    public static byte[] pieceStates;
    public static byte currentSlot;
    public static Sprite[][] spriteGrid;
    public static int speedLimit;
    public static Random random = new Random();
    public static byte activeLayer = -1;
    public static int animFrame = 0;
    public static boolean cameraLocked;
    public static Image backBuffer;
    public static Graphics graphics;
    public static int viewHeight;
    public static int viewTop;
    public static Image[] tileImages = new Image[2];
    public static int[] tilesetColumns = new int[2];
    public static byte[][] mapRows;
    public static int bufferWidth;
    public static int bufferHeight;
    public static byte[] tileFlags;
    public static int elapsedTicks = 0;
    public static int auxCounter = 0;
    public static int fadeTicks = 0;
    public static boolean loadHeader = true;
    public static int offsetX;
    public static int offsetY;
    public static int focusIndexX;
    public static String enteredName = "";
    public static int nameWidth = 0;
    public static int rank;
    public static int columnIndex = 0;
    public static byte currentScreen = 8;
    public static int statusFlags = 0;
    public static int playerIndex = -1;
    public static int[] effectCounters = new int[6];
    public static int topMessage;
    public static int bottomMessage;
    public static int difficultyLevel = 0;
    public static int overlayIndex = -1;
    public static int dialogMessage;
    public static int itemIcon;
    public static Player[] audioPlayers;
    public static boolean musicOn;
    public static int drawnLeft;
    public static int drawnRight;
    public static int drawnTop;
    public static int drawnBottom;
    public static int[] levelCounters;
    public static final int[] rankIcons;
    public static int[] rankThresholds;
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static final int[][] comboSequences;
    public static boolean pauseRequested;
    public static short[][] animations;
    public static int animTick;
    public static boolean needsRedraw;
    public static boolean animRunning;
    public static boolean messageDone;
    public static int animSubTick;
    
    /**
     * Each drawFlags bit turns on one HUD part. 0x1 is the full panel with the name (layer 0 only)
     * and 0x8 the lower message box. 0x20 is the upper box or the sub screen, 0x2 the difficulty
     * frame, 0x10 an overlay frame and 0x100 a frame on screen 0.
     */
    private static void paintHud(final Graphics graphics) {
        if ((Game.drawFlags & 0x1) != 0x0 && Game.activeLayer == 0) {
            graphics.setClip(0, 0, 128, 160);
            Game.hudPanel.setFrame(0, 0, Config.anchorX, 160);
            Game.hudPanel.draw(graphics, true);
            if (Game.enteredName.length() > 0) {
                final int n = charWidth((char)Game.enteredName.getBytes()[0], 4098);
                // The name is centred across the 128-pixel width using nameWidth. The first letter
                // uses font 4098, and the rest use 4097, starting after the first letter's width.
                drawText(graphics, Game.enteredName.substring(0, 1), (128 - Game.nameWidth) / 2, 148, 20, 4098, 1);
                if (Game.enteredName.length() > 1) {
                    drawText(graphics, Game.enteredName.substring(1), (128 - Game.nameWidth) / 2 + n, 148, 20, 4097, 1);
                }
            }
        }
        if ((Game.drawFlags & 0x8) != 0x0) {
            paintPanel(graphics, false);
            Game.hudPanel.setFrame(19, Game.animFrame, 85, 151);
            Game.hudPanel.draw(graphics, true);
            if (Game.currentState == 9 && Game.bottomMessage >= 0) {
                Game.messageDone = drawMessage(graphics, Game.bottomMessage, 4, 109, 4, 9, 20, 4096, 1);
            }
        }
        // set to 1 once the sub screen has been painted instead of the message panel
        int n2 = 0;
        if ((Game.drawFlags & 0x20) != 0x0) {
            if (Game.currentState == 4 && Game.subState == 1) {
                // Keys are discarded on every frame while sub state 1 is shown.
                clearKeys();
                paintSubScreen(graphics);
                n2 = 1;
            }
            if (n2 == 0) {
                paintPanel(graphics, true);
                Game.hudPanel.setFrame(19, Game.animFrame, 116, 46);
                Game.hudPanel.draw(graphics, true);
                int n3 = -1;
                if (Game.currentState != 3 && Game.currentState != 4) {
                    if (Game.currentState == 9) {
                        n3 = Game.topMessage;
                    }
                }
                else {
                    n3 = Game.dialogMessage;
                }
                if (n3 >= 0) {
                    // When both message boxes are drawn, messageDone reports the upper one,
                    // because it is drawn last.
                    Game.messageDone = drawMessage(graphics, n3, 39, 4, 4, 9, 20, 4096, 1);
                }
            }
        }
        if ((Game.drawFlags & 0x2) != 0x0 && (Game.statusFlags & 0x40000) == 0x0 && ((Game.drawFlags & 0x8) != 0x0 || (Game.drawFlags & 0x1) != 0x0 && Game.activeLayer == 0) && Game.currentScreen != 13) {
            final int n4 = 1 + Game.difficultyLevel;
            Game.hudPanel.setFrame(n4, 0, Config.anchorX, 160);
            Game.hudPanel.draw(graphics, true);
        }
        if (n2 == 0 && (Game.drawFlags & 0x10) != 0x0 && Game.overlayIndex >= 0) {
            // The remap is written back into overlayIndex, so it still applies after this frame.
            if (Game.difficultyLevel == 1 && Game.overlayIndex == 0 || Game.difficultyLevel == 2 && Game.overlayIndex == 3) {
                Game.overlayIndex = 5;
            }
            else if (Game.difficultyLevel == 1 && Game.overlayIndex == 6 || Game.difficultyLevel == 2 && Game.overlayIndex == 7) {
                Game.overlayIndex = 8;
            }
            Game.hudPanel.setFrame(4 + Game.overlayIndex, 0, Config.anchorX, 0);
            Game.hudPanel.draw(graphics, true);
        }
        if ((Game.drawFlags & 0x20) == 0x0) {
            // The top bar is three boxes across the 128-pixel width: 0 to 46, 46 to 90 and 90 to
            // 128. Each is drawn only on layers other than 0, 2, 3 and 4.
            if (Game.activeLayer != 0 && Game.activeLayer != 2 && Game.activeLayer != 3 && Game.activeLayer != 4) {
                graphics.setClip(0, 0, 46, 18);
                graphics.setColor(15378382);
                graphics.fillRect(0, 0, 46, 18);
                graphics.setColor(16777215);
                graphics.fillRect(2, 2, 44, 13);
                graphics.setColor(8209764);
                graphics.fillRect(0, 17, 46, 1);
                Game.hudPanel.setFrame(24, 0, 3, 6);
                Game.hudPanel.draw(graphics, true);
                final int n5 = Game.levelCounters[0] + Game.levelCounters[1];
                drawNumber(graphics, n5, 14, 5, 20, 4096, 1);
                // The separator and the second number move 5 pixels right when the first number
                // has two digits.
                drawText(graphics, "-", (n5 > 9) ? 26 : 21, 5, 20, 4096, 1);
                drawNumber(graphics, Game.levelCounters[7], (n5 > 9) ? 32 : 27, 5, 20, 4096, 1);
                Game.effectCounters[4] = 0;
            }
            if (Game.activeLayer != 0 && Game.activeLayer != 2 && Game.activeLayer != 3 && Game.activeLayer != 4) {
                graphics.setClip(46, 0, 44, 18);
                graphics.setColor(15378382);
                graphics.fillRect(46, 0, 44, 18);
                graphics.setColor(16777215);
                graphics.fillRect(46, 2, 44, 13);
                graphics.setColor(8209764);
                graphics.fillRect(46, 17, 44, 1);
                drawScore(graphics, Game.levelCounters[5], 49, 5, 20, 4096, 1);
                Game.effectCounters[3] = 0;
            }
            if (Game.activeLayer != 0 && Game.activeLayer != 2 && Game.activeLayer != 3 && Game.activeLayer != 4) {
                graphics.setClip(90, 0, 38, 18);
                graphics.setColor(15378382);
                graphics.fillRect(90, 0, 38, 18);
                graphics.setColor(16777215);
                graphics.fillRect(90, 2, 36, 13);
                graphics.setColor(8209764);
                graphics.fillRect(90, 17, 38, 1);
                Game.hudPanel.setFrame(Game.itemIcon, 0, 94, 5);
                Game.hudPanel.draw(graphics, true);
                drawText(graphics, "*", 102, 5, 0, 4096, 1);
                // Item 29 shows the actor's own count; every other icon shows levelCounters[4].
                drawNumber(graphics, (Game.itemIcon == 29) ? Game.actor.itemCount : Game.levelCounters[4], 110, 5, 20, 4096, 1);
                Game.effectCounters[2] = 0;
            }
        }
        if ((Game.drawFlags & 0x100) != 0x0 && Game.currentScreen == 0 && (Game.statusFlags & 0x800000) == 0x0) {
            Game.hudPanel.setFrame(21, 0, Config.anchorX, 160);
            Game.hudPanel.draw(graphics, true);
        }
    }
    
    // returns 1 when the value occurs in the array, otherwise 0
    private static int containsByte(final int a, final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (a == array[i]) {
                return 1;
            }
        }
        return 0;
    }
    
    private static void loadSounds(final byte[] array) {
        // The previous players are closed first, so only one set holds audio resources at a time.
        unloadSounds();
        try {
            final DataInputStream dataInputStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            // The resource starts with an unsigned count byte, followed by one length-prefixed
            // block per sound. Only the indices listed in array get a realized Player; the others
            // stay null, and playSound ignores them. Any exception stops loading silently and
            // keeps the players already made.
            Game.audioPlayers = new Player[dataInputStream.readUnsignedByte()];
            for (int i = 0; i < Game.audioPlayers.length; ++i) {
                final int n = readValue(dataInputStream, 1);
                if (containsByte(i, array) == 1) {
                    final byte[] array2 = new byte[n];
                    dataInputStream.readFully(array2);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array2);
                    // "RIFF" header marks a wave file
                    if (array2[0] == 82 && array2[1] == 73 && array2[2] == 70 && array2[3] == 70) {
                        Game.audioPlayers[i] = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                    }
                    else {
                        Game.audioPlayers[i] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                    }
                    Game.audioPlayers[i].realize();
                    byteArrayInputStream.close();
                }
                else {
                    dataInputStream.skip(n);
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
        System.gc();
    }
    
    private static void unloadSounds() {
        if (Game.audioPlayers != null) {
            for (int i = 0; i < Game.audioPlayers.length; ++i) {
                if (null != Game.audioPlayers[i]) {
                    Game.audioPlayers[i].close();
                }
                Game.audioPlayers[i] = null;
            }
            Game.audioPlayers = null;
            System.gc();
        }
    }
    
    public static void playSound(final int playerIndex, final int loopCount) {
        try {
            if (!Game.musicOn) {
                return;
            }
            if (Game.audioPlayers[playerIndex] == null) {
                return;
            }
            // State 400 is Player.STARTED, so a sound that is already playing is not restarted.
            // Any failure, including a null array or a bad index, is swallowed.
            if (Game.audioPlayers[playerIndex].getState() == 400) {
                return;
            }
            ((VolumeControl)((Controllable)Game.audioPlayers[playerIndex]).getControl("VolumeControl")).setLevel(60);
            Game.audioPlayers[playerIndex].setLoopCount(loopCount);
            Game.audioPlayers[playerIndex].start();
            Game.playerIndex = playerIndex;
        }
        catch (Exception ex) {}
    }
    
    private static void deallocateSound(final int n) {
        try {
            if (Game.audioPlayers != null) {
                // -1 deallocates every player. deallocate returns a player to the realized state,
                // so it can be started again.
                if (n == -1) {
                    for (int i = 0; i < Game.audioPlayers.length; ++i) {
                        if (Game.audioPlayers[i] != null) {
                            Game.audioPlayers[i].deallocate();
                        }
                    }
                }
                else if (Game.audioPlayers[n] != null) {
                    Game.audioPlayers[n].deallocate();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private static void paintMap(final Graphics graphics) {
        if (Game.activeLayer == 2 || Game.activeLayer == 4 || Game.activeLayer == 3) {
            // Layers 2, 3 and 4 draw the map 8 pixels up and left. The translate at the end must
            // undo this, or everything drawn later on this Graphics shifts as well.
            graphics.translate(-8, -8);
        }
        // Division truncates toward zero, so a negative camera needs one step down to reach the
        // floor. cameraX -5 with 16-pixel tiles gives tile -1, not 0.
        int n = Game.cameraX / Game.tileSize;
        if (Game.cameraX < 0 && Game.cameraX % Game.tileSize != 0) {
            --n;
        }
        final int n2 = n + Config.viewWidth / Game.tileSize;
        int n3 = Game.cameraY / Game.tileSize;
        if (Game.cameraY < 0 && Game.cameraY % Game.tileSize != 0) {
            --n3;
        }
        final int n4 = n3 + Game.viewHeight / Game.tileSize + 1;
        // A locked camera repaints the whole visible tile range into the back buffer and resets
        // the drawn bounds. The scroll checks below then find nothing new.
        if (Game.cameraLocked) {
            Game.cameraLocked = false;
            paintTiles(Game.graphics, n, n3, n2, n4);
            Game.drawnLeft = n;
            Game.drawnTop = n3;
            Game.drawnRight = n2;
            Game.drawnBottom = n4;
        }
        // Only the columns that scrolled into view are painted; the rest of the buffer is reused.
        // This pass updates drawnLeft and drawnRight before the row pass, which fills rows across
        // the new n..n2 span.
        if (Game.drawnLeft != n) {
            int n5;
            int n6;
            if (Game.drawnLeft < n) {
                n5 = Game.drawnRight + 1;
                n6 = n2;
            }
            else {
                n5 = n;
                n6 = Game.drawnLeft - 1;
            }
            paintTiles(Game.graphics, n5, n3, n6, n4);
            Game.drawnLeft = n;
            Game.drawnRight = n2;
        }
        if (Game.drawnTop != n3) {
            int n7;
            int n8;
            if (Game.drawnTop < n3) {
                n7 = Game.drawnBottom + 1;
                n8 = n4;
            }
            else {
                n7 = n3;
                n8 = Game.drawnTop - 1;
            }
            paintTiles(Game.graphics, n, n7, n2, n8);
            Game.drawnTop = n3;
            Game.drawnBottom = n4;
        }
        // The back buffer wraps like a ring. Adding the buffer size before % keeps a camera offset
        // down to minus one buffer width non-negative. n9/n10 are where the view starts in the
        // buffer and n11/n12 where it ends.
        final int n9 = (Game.cameraX + Game.bufferWidth) % Game.bufferWidth;
        final int n10 = (Game.cameraY + Game.bufferHeight) % Game.bufferHeight;
        final int n11 = (Game.cameraX + Config.viewWidth) % Game.bufferWidth;
        final int n12 = (Game.cameraY + Game.viewHeight) % Game.bufferHeight;
        // If the end lies past the start on both axes, the view is copied in one piece; otherwise
        // it is copied in two or four. For example, with a 144-pixel buffer, a 128-pixel view and
        // cameraX 100, the start is 100 and the end 84. So 44 columns come from 100..143 and 84
        // from 0..83.
        if (n11 > n9) {
            if (n12 > n10) {
                paintRegion(graphics, n9, n10, Config.viewWidth, Game.viewHeight, 0, Game.viewTop);
            }
            else {
                paintRegion(graphics, n9, n10, Config.viewWidth, Game.viewHeight - n12, 0, Game.viewTop);
                paintRegion(graphics, n9, 0, Config.viewWidth, n12, 0, Game.viewTop + Game.viewHeight - n12);
            }
        }
        else if (n12 > n10) {
            paintRegion(graphics, n9, n10, Config.viewWidth - n11, Game.viewHeight, 0, Game.viewTop);
            paintRegion(graphics, 0, n10, n11, Game.viewHeight, Config.viewWidth - n11, Game.viewTop);
        }
        else {
            paintRegion(graphics, n9, n10, Config.viewWidth - n11, Game.viewHeight - n12, 0, Game.viewTop);
            paintRegion(graphics, n9, 0, Config.viewWidth - n11, n12, 0, Game.viewTop + Game.viewHeight - n12);
            paintRegion(graphics, 0, n10, n11, Game.viewHeight - n12, Config.viewWidth - n11, Game.viewTop);
            paintRegion(graphics, 0, 0, n11, n12, Config.viewWidth - n11, Game.viewTop + Game.viewHeight - n12);
        }
        if (Game.activeLayer == 2 || Game.activeLayer == 4 || Game.activeLayer == 3) {
            graphics.translate(8, 8);
        }
    }
    
    private static void paintTiles(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = (n * Game.tileSize + Game.bufferWidth) % Game.bufferWidth;
        int n6 = (n2 * Game.tileSize + Game.bufferHeight) % Game.bufferHeight;
        for (int i = n2; i <= n4; ++i) {
            int n7 = n5;
            for (int j = n; j <= n3; ++j) {
                int n8;
                if (j >= 0 && j < Game.mapWidth && i >= 0 && i < Game.mapHeight) {
                    n8 = i * Game.mapWidth + j;
                }
                else {
                    n8 = -1;
                }
                graphics.setClip(n7, n6, Game.tileSize, Game.tileSize);
                if (n8 >= 0) {
                    // Two neighbouring tiles share one flag byte, so the map index is halved. An
                    // even index uses bits 7 to 4 and an odd one bits 3 to 0, and within each
                    // nibble layer 1 holds the upper pair of bits.
                    final byte b = Game.tileFlags[n8 >> 1];
                    // Layer 1 is drawn first and layer 0 over it. An empty layer-1 cell (-1) is
                    // filled black, so the old contents of the wrapping buffer never show under
                    // layer 0.
                    for (int n9 = 1; n9 >= 0; --n9) {
                        final byte b2;
                        if ((b2 = Game.mapRows[n9][n8]) != -1) {
                            // The tile number is read unsigned and is counted row by row across
                            // the tileset. With 8 columns and 16-pixel tiles, tile 13 comes from x
                            // 80, y 16. The value 255 equals the -1 empty marker, so it never
                            // draws.
                            final int n10 = b2 & 0xFF;
                            final int n11 = Game.tilesetColumns[n9];
                            final int n12 = n10 / n11 * Game.tileSize;
                            final int n13 = n10 % n11 * Game.tileSize;
                            int n14 = 0;
                            // each flag byte holds two flip bits per layer for two tiles
                            final int n15 = 1 << 5 - ((n8 & 0x1) << 2) + (n9 << 1);
                            // The higher bit of the pair gives transform 1 and the lower bit adds
                            // 2. These are the MIDP Sprite values TRANS_MIRROR_ROT180 (vertical
                            // flip) and TRANS_MIRROR (horizontal flip), and both together make
                            // TRANS_ROT180.
                            if ((b & n15) != 0x0) {
                                n14 = 1;
                            }
                            if ((b & n15 >> 1) != 0x0) {
                                n14 |= 0x2;
                            }
                            graphics.setClip(n7, n6, Game.tileSize, Game.tileSize);
                            graphics.drawRegion(Game.tileImages[n9], n13, n12, Game.tileSize, Game.tileSize, n14, n7, n6, 20);
                        }
                        else if (n9 > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(n7, n6, Game.tileSize, Game.tileSize);
                        }
                    }
                }
                else {
                    graphics.setColor(0);
                    graphics.fillRect(n7, n6, Game.tileSize, Game.tileSize);
                }
                n7 += Game.tileSize;
                if (n7 >= Game.bufferWidth) {
                    n7 -= Game.bufferWidth;
                }
            }
            n6 += Game.tileSize;
            if (n6 >= Game.bufferHeight) {
                n6 -= Game.bufferHeight;
            }
        }
    }
    
    private static void paintRegion(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setClip(n5, n6, n3, n4);
        // The whole buffer is drawn offset by (n5-n, n6-n2) under a clip. This copies only the
        // source rectangle at (n,n2) to (n5,n6). Anchor 20 is TOP|LEFT.
        graphics.drawImage(Game.backBuffer, n5 - n, n6 - n2, 20);
    }
    
    /**
     * Fields are read in exactly the order saveRecord writes them, and pieceStates must be as long
     * as when it was saved. A failure part way through leaves the fields read so far changed and
     * the rest as they were.
     */
    private static void loadRecord() {
        final String[] listRecordStores;
        if ((listRecordStores = RecordStore.listRecordStores()) != null) {
            boolean b = false;
            for (int i = 0; i < listRecordStores.length; ++i) {
                if (listRecordStores[i].compareTo("RECORD") == 0) {
                    b = true;
                    break;
                }
            }
            if (b) {
                try {
                    final RecordStore open = RecordStore.openRecordStore("RECORD", false);
                    final byte[] record = open.getRecord(1);
                    open.closeRecordStore();
                    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                    Game.enteredName = dataInputStream.readUTF();
                    Game.difficultyLevel = dataInputStream.readByte();
                    Game.backdrop.pose = dataInputStream.readByte();
                    Game.activeLayer = dataInputStream.readByte();
                    Game.activeTrigger = dataInputStream.readShort();
                    Game.cameraY2 = dataInputStream.readByte();
                    Game.currentSlot = dataInputStream.readByte();
                    for (int j = 0; j < Game.pieceStates.length; ++j) {
                        Game.pieceStates[j] = dataInputStream.readByte();
                    }
                    Game.loadHeader = dataInputStream.readBoolean();
                    Game.musicOn = dataInputStream.readBoolean();
                    Game.coins = dataInputStream.readInt();
                    dataInputStream.close();
                    // nameWidth must match how paintHud draws the name: the first character in
                    // font 4098 and the rest in 4097.
                    final byte[] bytes = Game.enteredName.getBytes();
                    Game.nameWidth = 0;
                    for (int k = 0; k < Game.enteredName.length(); ++k) {
                        if (k == 0) {
                            Game.nameWidth += charWidth((char)bytes[k], 4098);
                        }
                        else {
                            Game.nameWidth += charWidth((char)bytes[k], 4097);
                        }
                    }
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Byte fields keep only their low 8 bits, and activeTrigger keeps its low 16.
     */
    private static void saveRecord() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(Game.enteredName);
            dataOutputStream.writeByte(Game.difficultyLevel);
            dataOutputStream.writeByte(Game.backdrop.pose);
            dataOutputStream.writeByte(Game.activeLayer);
            dataOutputStream.writeShort(Game.activeTrigger);
            dataOutputStream.writeByte(Game.cameraY2);
            dataOutputStream.writeByte(Game.currentSlot);
            for (int i = 0; i < Game.pieceStates.length; ++i) {
                dataOutputStream.writeByte(Game.pieceStates[i]);
            }
            dataOutputStream.writeBoolean(Game.loadHeader);
            dataOutputStream.writeBoolean(Game.musicOn);
            dataOutputStream.writeInt(Game.coins);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore open;
            // In RMS the first record added to a store gets ID 1, so every later save overwrites
            // that same record.
            if ((open = RecordStore.openRecordStore("RECORD", true)).getNumRecords() < 1) {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            byteArrayOutputStream.close();
            dataOutputStream.close();
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    private static void deleteRecord() {
        final String[] listRecordStores;
        if ((listRecordStores = RecordStore.listRecordStores()) != null) {
            boolean b = false;
            for (int i = 0; i < listRecordStores.length; ++i) {
                if (listRecordStores[i].compareTo("RECORD") == 0) {
                    b = true;
                    break;
                }
            }
            // enteredName is cleared only when the store existed.
            if (b) {
                Game.enteredName = "";
                try {
                    RecordStore.deleteRecordStore("RECORD");
                }
                catch (Exception ex) {}
            }
        }
    }
    
    private static void computeRanks() {
        final int n = Game.levelCounters[0] * Config.itemScores[0];
        final int n2 = Game.levelCounters[1] * Config.itemScores[1];
        final int n3 = Game.levelCounters[2] * Config.itemScores[2];
        final int n4 = Game.levelCounters[3] * Config.itemScores[3];
        final int n5 = Game.levelCounters[4] * Config.itemScores[4];
        final int n6 = Game.levelCounters[5] * Config.itemScores[5];
        // The total score is the sum of each counter times its item score, kept in
        // levelCounters[6].
        Game.levelCounters[6] = n6 + n5 + n + n2 + n3 + n4;
        if ("".equals(Game.enteredName)) {
            Game.enteredName = "AAA";
        }
        Game.rankIcons[0] = 77;
        Game.rankIcons[1] = 77;
        Game.rankIcons[2] = 77;
        Game.rankIcons[3] = 77;
        // Icon -1 marks the player's own row.
        Game.rankIcons[4] = -1;
        Game.rankThresholds[0] = 3199;
        Game.rankThresholds[1] = 8599;
        Game.rankThresholds[2] = 4999;
        Game.rankThresholds[3] = 9799;
        Game.rankThresholds[4] = Game.levelCounters[6];
        for (int i = 0; i <= 5; ++i) {
            for (int j = 0; j <= 4 - i && j < 4; ++j) {
                if (Game.rankThresholds[j] > Game.rankThresholds[j + 1]) {
                    final int n7 = Game.rankThresholds[j];
                    Game.rankThresholds[j] = Game.rankThresholds[j + 1];
                    Game.rankThresholds[j + 1] = n7;
                }
            }
        }
        // The four fixed scores and the player's total in slot 4 have been sorted ascending, so
        // the player's place from the top is 5 - k. With 6000 the order is 3199, 4999, 6000, 8599,
        // 9799, and the rank is 3.
        for (int k = 0; k < 5; ++k) {
            if (Game.rankThresholds[k] == Game.levelCounters[6]) {
                Game.rankIcons[k] = -1;
                Game.rank = 5 - k;
            }
            if (Game.rankThresholds[k] == 3199) {
                Game.rankIcons[k] = 77;
            }
            if (Game.rankThresholds[k] == 8599) {
                Game.rankIcons[k] = 76;
            }
            if (Game.rankThresholds[k] == 4999) {
                Game.rankIcons[k] = ((Game.difficultyLevel == 2) ? 80 : 78);
            }
            if (Game.rankThresholds[k] == 9799) {
                Game.rankIcons[k] = ((Game.difficultyLevel == 1) ? 80 : 75);
            }
        }
    }
    
    /**
     * Key events only set bits here; updateKeys folds them into heldKeys.
     */
    public final void keyPressed(final int keyCode) {
        final int mapKeyToMask = mapKeyToMask(keyCode);
        Game.pressedKeys |= mapKeyToMask;
    }
    
    public final void keyRepeated(final int n) {
        Game.pressedKeys |= mapKeyToMask(n);
    }
    
    public final void keyReleased(final int n) {
        final int mapKeyToMask = mapKeyToMask(n);
        Game.releasedKeys |= mapKeyToMask;
    }
    
    private static void updateKeys() {
        // A key pressed and released within one tick stays held for this update, and its release
        // is carried to the next. This way a tap shorter than a frame still registers once.
        final int n = Game.pressedKeys & Game.releasedKeys;
        Game.heldKeys |= Game.pressedKeys;
        Game.heldKeys &= ~Game.releasedKeys;
        Game.heldKeys |= n;
        Game.pressedKeys = 0;
        Game.releasedKeys = n;
    }
    
    /**
     * Digit keys '0' to '9', '*' and '#' map to bits 16 through 32768. Codes -1 to -4 map to bits
     * 1 to 8, and -5, -6 and -7 map to 262144, 131072 and 65536. Any other code gives 0 and is
     * ignored.
     */
    private static int mapKeyToMask(final int n) {
        final int n2 = 0;
        int n3 = 0;
        switch (n) {
            case 48: {
                n3 = 16;
                break;
            }
            case 49: {
                n3 = 32;
                break;
            }
            case 50: {
                n3 = 64;
                break;
            }
            case 51: {
                n3 = 128;
                break;
            }
            case 52: {
                n3 = 256;
                break;
            }
            case 53: {
                n3 = 512;
                break;
            }
            case 54: {
                n3 = 1024;
                break;
            }
            case 55: {
                n3 = 2048;
                break;
            }
            case 56: {
                n3 = 4096;
                break;
            }
            case 57: {
                n3 = 8192;
                break;
            }
            case 42: {
                n3 = 16384;
                break;
            }
            case 35: {
                n3 = 32768;
                break;
            }
            default: {
                switch (n) {
                    case -1: {
                        n3 = 1;
                        break;
                    }
                    case -2: {
                        n3 = 2;
                        break;
                    }
                    case -3: {
                        n3 = 4;
                        break;
                    }
                    case -4: {
                        n3 = 8;
                        break;
                    }
                    case -5: {
                        n3 = 262144;
                        break;
                    }
                    case -6: {
                        n3 = 131072;
                        break;
                    }
                    case -7: {
                        n3 = 65536;
                        break;
                    }
                }
                break;
            }
        }
        return n2 | n3;
    }
    
    /**
     * A match with b set clears every key state, not only the tested bits, so later checks in the
     * same tick see nothing pressed.
     */
    public static boolean isActionPressed(final int n, final boolean b) {
        final boolean b2 = (Game.heldKeys & n) != 0x0;
        if (b2 && b) {
            clearKeys();
        }
        return b2;
    }
    
    public static boolean hasPendingActions(final boolean b) {
        final boolean b2 = Game.heldKeys != 0;
        if (b2 && b) {
            Game.heldKeys = 0;
        }
        return b2;
    }
    
    private static void clearKeys() {
        Game.heldKeys = 0;
        Game.pressedKeys = 0;
        Game.releasedKeys = 0;
    }
    
    // element 0 of each sequence holds the position of the next expected key
    private static void updateCombos(final int n) {
        if (n != 0) {
            for (int i = 0; i < Game.comboSequences.length; ++i) {
                // Sequences start at position 1, and a miss puts a sequence back to 1. A consumed
                // match clears all keys, so the sequences after it in the same pass see no key and
                // also go back to 1.
                int n2 = Game.comboSequences[i][0];
                if (isActionPressed(Game.comboSequences[i][n2], true)) {
                    if (++n2 == Game.comboSequences[i].length) {
                        // Completing sequence 0 on screen 19 requests a pause and switches to
                        // screen 17.
                        if (i == 0 && Game.currentScreen == 19) {
                            Game.pauseRequested = true;
                            Game.columnIndex = 0;
                            setScreen((byte)17);
                        }
                        n2 = 1;
                    }
                }
                else {
                    n2 = 1;
                }
                Game.comboSequences[i][0] = n2;
            }
        }
    }
    
    private static void nextFrame() {
        // animTick advances only when animRunning was already true, so the first call after it is
        // cleared reuses the current tick.
        if (Game.animRunning) {
            ++Game.animTick;
            Game.animSubTick = 0;
        }
        Game.needsRedraw = false;
        Game.animRunning = true;
        for (int i = 0; i < Game.animations.length; ++i) {
            setAnimFrame(Game.animations[i], Game.animTick);
        }
    }
}
