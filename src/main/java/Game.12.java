import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
    public static Sprite bossSprite;
    public static int drawFlags = 0;
    public static Sprite[] spriteList;
    public static Sprite[][] spriteGroups;
    public static SpriteSheet[] spriteSheets;
    public static Graphics graphics;
    public static int x;
    public static byte[] glyphData;
    public static byte[] dataBlock;
    public static short[] glyphOffsets;
    public static short[] dataOffsets;
    public static int focusIndexX;
    public static int focusIndexY;
    public static int pendinfgAction = -1;
    public static boolean hasFlag;
    public static boolean needsRedraw;
    public static boolean needsRedraw2;
    public static boolean animRunning;
    public static boolean fireAnim;
    public static int animSubTick;
    public static Sprite[][] pairs;
    public static int[] pairAxis;

    // data[0] is the sprite index, followed by keyframes of 6 shorts:
    // time, x, y, flags, focus index, action
    private static void applyKeyframes(final short[] data, final int idx) {
        // A set top bit in the sprite index marks the track as disabled, so nothing is applied.
        if ((data[0] & 32768) != 0) {
            return;
        }
        Sprite sprite = spriteList[data[0]];
        int currIndex = -1;
        int nextIndex = -1;
        // Each keyframe is 6 shorts. currIndex ends on the last keyframe whose time is at or
        // before idx. nextIndex is the first one after idx, or -1 past the last.
        for (int i = 1; i < data.length; i += 6) {
            if (idx < data[i + 0]) {
                nextIndex = i;
                break;
            }
            currIndex = i;
        }
        int flags = 0;
        // Bit 16384 removes the sprite from the scene and skips all other keyframe effects.
        if (((flags = data[currIndex + 3]) & 16384) != 0) {
            sprite.unregister();
            sprite.unlinkFromCell();
            return;
        }
        // Bit 2048 pauses the animation only on the keyframe's exact tick, and only when
        // needsRedraw is not already set.
        if ((flags & 2048) != 0 && idx == data[currIndex + 0] && !needsRedraw) {
            needsRedraw2 = true;
            animRunning = false;
        }
        if ((flags & 32768) != 0) {
            sprite.flags &= -513;
        } else {
            sprite.flags |= 512;
            if ((sprite.flags & 32768) != 0) {
                sprite.linkToCell();
            }
        }
        if ((flags & 8192) != 0) {
            sprite.flags |= 1;
        } else {
            sprite.flags &= -2;
        }
        int animTicks = idx - data[currIndex + 0];
        if (needsRedraw2 && isActionPressed(262656, true)) {
            if (Game.fireAnim) {
                if (nextIndex > 0) {
                    animTicks = 0;
                }
                animRunning = true;
            } else {
                ++Game.animSubTick;
            }
        }
        int animX = sprite.posX;
        int animY = sprite.posY;
        // Kind 27 sprites call setTileBits with true at their old position here and with false at
        // their new one after updateCell, so this call must stay before the move.
        if (sprite.kind == 27) {
            setTileBits(sprite.posX, sprite.posY, sprite.posX, sprite.posY, 16, true);
        }
        if ((sprite.flags & 32) != 0 && nextIndex > 0 && animRunning) {
            // Each tick closes the remaining gap divided by the remaining ticks. For example, at
            // 10 with target 40 and 3 ticks left it moves by 10. The divisor is at least 1, and at
            // 1 the sprite lands on the target.
            animX += (data[nextIndex + 1] - animX) / (data[nextIndex + 0] - idx);
            animY += (data[nextIndex + 2] - animY) / (data[nextIndex + 0] - idx);
        }
        // The low 8 bits of the keyframe flags select the animation.
        sprite.setAnimAt(data[currIndex + 3] & 255, animTicks, animX, animY);
        sprite.updateCell();
        if (sprite.kind == 27) {
            setTileBits(sprite.posX, sprite.posY, sprite.posX, sprite.posY, 16, false);
        }
        if (sprite.kind == 8) {
            pendinfgAction = data[currIndex + 5];
            // Bit 4096 routes the focus index to focusIndexY instead of focusIndexX. A negative
            // index falls back to drawFlags 3.
            if ((flags & 4096) != 0) {
                focusIndexY = data[currIndex + 4];
                if (focusIndexY >= 0) {
                    Game.drawFlags = 11;
                } else {
                    Game.drawFlags = 3;
                }
                setDifficultyFlags();
            } else {
                focusIndexX = data[currIndex + 4];
                if (focusIndexX >= 0) {
                    Game.drawFlags = 51;
                } else {
                    Game.drawFlags = 3;
                    setDifficultyFlags();
                }
            }
            if (animRunning && nextIndex < 0) {
                hasFlag = true;
            }
        }
    }

    private static void loadChunk(final int index) {
        // The old block is dropped before the new one is read. On any exception it stays null.
        if (index != 0) {
            Game.dataBlock = null;
            Game.dataOffsets = null;
        }
        try {
            final DataInputStream in = new DataInputStream("/t".getClass().getResourceAsStream("/t"));
            final short files = in.readShort();
            int ofs = 0;
            final short[] sizes = new short[files];
            final short[] counts = new short[files];
            for (int i = 0; i < files; ++i) {
                sizes[i] = in.readShort();
                counts[i] = in.readShort();
                if (i < index) {
                    ofs += sizes[i];
                }
            }
            in.skip(ofs);
            final byte[] buffer = new byte[sizes[index]];
            // There is one extra slot so that entry n always spans offsets[n] up to offsets[n+1].
            final short[] offsets = new short[counts[index] + 1];
            in.readFully(buffer);
            offsets[0] = 0;
            short ofsIdx = 1;
            // entries are separated by 0xFF bytes
            for (short pos = 0; pos < sizes[index] - 1; ++pos) {
                if (buffer[pos] == -1) {
                    offsets[ofsIdx] = (short)(pos + 1);
                    ++ofsIdx;
                }
            }
            offsets[counts[index]] = sizes[index];
            if (index == 0) {
                Game.glyphData = buffer;
                Game.glyphOffsets = offsets;
                final String version = ((MIDlet)GloftHRA.instance).getAppProperty("MIDlet-Version");
                final byte[] versionBytes = version.getBytes();
                // put the version digits around the two dots of entry 114
                for (int i = glyphOffsets[114]; i < glyphOffsets[115]; ++i) {
                    if (glyphData[i] == mapCharCode('.', 0) && glyphData[i + 2] == mapCharCode('.', 0)) {
                        glyphData[i - 1] = (byte)(versionBytes[0] - 48 + 26);
                        glyphData[i + 1] = (byte)(versionBytes[2] - 48 + 26);
                        glyphData[i + 3] = (byte)(versionBytes[4] - 48 + 26);
                        break;
                    }
                }
            } else {
                Game.dataBlock = buffer;
                Game.dataOffsets = offsets;
            }
            in.close();
        } catch (final Exception e) {
            return;
        }
    }

    private static void setPair(final int idx, final Sprite a, final Sprite b) {
        // Slot 0 always holds the lower coordinate along the shared axis. If the sprites share
        // neither X nor Y, the pair is left unchanged.
        if (a.posX == b.posX) {
            pairAxis[idx] = 1;
            if (a.posY < b.posY) {
                pairs[idx][0] = a;
                pairs[idx][1] = b;
            } else {
                pairs[idx][1] = a;
                pairs[idx][0] = b;
            }
        } else if (a.posY == b.posY) {
            pairAxis[idx] = 0;
            if (a.posX < b.posX) {
                pairs[idx][0] = a;
                pairs[idx][1] = b;
            } else {
                pairs[idx][1] = a;
                pairs[idx][0] = b;
            }
        }
    }

    private static boolean inPairRange(final int idx, final Sprite sprite) {
        // Both bounds are inclusive.
        if (pairAxis[idx] == 0) {
            if (pairs[idx][0].posX > sprite.posX || pairs[idx][1].posX < sprite.posX) {
                return false;
            }
        } else if (pairs[idx][0].posY > sprite.posY || pairs[idx][1].posY < sprite.posY) {
            return false;
        }
        return true;
    }

    private static int pairDistance(final int idx, final Sprite sprite) {
        // Returns the distance perpendicular to the pair's axis.
        if (pairAxis[idx] == 0) {
            return Math.abs(sprite.posY - pairs[idx][0].posY);
        }
        return Math.abs(sprite.posX - pairs[idx][0].posX);
    }
}
