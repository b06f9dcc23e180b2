import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    // Loads one level a slice at a time; animTimer tracks the progress
    private static void loadStep(int levelIndex)
    {
        if (loading)
        {
            try
            {
                System.gc();
                if (animTimer < 1)
                {
                    System.gc();
                    animTimer = 1;
                }
                else
                if (animTimer < 6)
                {
                    System.gc();
                    animTimer++;
                }
                else
                if (animTimer < 8)
                {
                    byte levelFlag = levelFlagsTable[levelIndex];
                    resourceStream = "/m".getClass().getResourceAsStream("/m");
                    dataStream = new DataInputStream(resourceStream);
                    // each record starts with its size; the wanted record's size is read but not skipped
                    for(int levelSeek = 0; ; levelSeek++)
                    {
                        int skipBytes = readValue(dataStream, 1);
                        if (levelSeek == levelFlag)
                            break;
                        dataStream.skip(skipBytes);
                    }

                    System.gc();
                    animTimer = 8;
                }
                else
                if (animTimer < 9)
                {
                    mapWidth = readValue(dataStream, 3);
                    mapHeight = readValue(dataStream, 3);
                    int mapTileSize = readValue(dataStream, 3);
                    readValue(dataStream, 3);
                    tileSize = mapTileSize;
                    tileShift = 0;
                    // tileShift becomes log2(tileSize), e.g. 16 gives 4. tileSize must be a power
                    // of two, or the loop never ends.
                    for(int tileBit = 1; tileBit != tileSize; tileBit <<= 1)
                        tileShift++;

                    // The file stores layer 1 before layer 0. The read order must match it.
                    mapRows = new byte[2][];
                    int totalCells = mapWidth * mapHeight;
                    mapRows[1] = readBytes(dataStream, totalCells);
                    mapRows[0] = readBytes(dataStream, totalCells);
                    // Two cells are packed per byte, rounded up: 15 cells need 7 + 1 = 8 bytes.
                    int packedSize = (totalCells >> 1) + (totalCells % 2);
                    musicData = readBytes(dataStream, packedSize);
                    flags = readBytes(dataStream, totalCells);
                    System.gc();
                    animTimer = 9;
                }
                else
                if (animTimer < 10)
                {
                    for(int layerIndex = 1; layerIndex >= 0; layerIndex--)
                    {
                        int assetsCount = readValue(dataStream, 0);
                        sheetNames[layerIndex] = new String[assetsCount];
                        for(int assetIndex = 0; assetIndex < assetsCount; assetIndex++)
                            sheetNames[layerIndex][assetIndex] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".gli").toString();

                        // The stored length is in bytes. Halving it gives the number of shorts,
                        // e.g. 10 bytes gives 5 entries.
                        int mapLayerSize = readValue(dataStream, 1) >> 1;
                        sheetTiles[layerIndex] = new short[mapLayerSize];
                        for(int tileIndex = 0; tileIndex < mapLayerSize; tileIndex++)
                            sheetTiles[layerIndex][tileIndex] = dataStream.readShort();
                    }

                    dataStream.close();
                    dataStream = null;
                    resourceStream = null;
                    System.gc();
                    animTimer = 10;
                }
                else
                if (animTimer < 18)
                {
                    System.gc();
                    animTimer++;
                }
                else
                if (animTimer < 22)
                {
                    // Entered at 18 and stepped by 2: 18 gives layer 1 and 20 gives layer 0, then
                    // 22 leaves the step.
                    int temp = 1 - (animTimer - 18) / 2;
                    if (temp >= 0 && sheetTiles[temp].length > 0)
                    {
                        int specialImageWidth = 8 * tileSize;
                        // The atlas is 8 tiles wide with as many rows as needed. For example, 20
                        // entries at tileSize 16 give a 128 x 48 image.
                        int specialStep = (sheetTiles[temp].length + 7 >> 3) * tileSize;
                        int specialImage[] = new int[specialImageWidth * specialStep];
                        for(int specialTileIndex = 0; specialTileIndex < sheetNames[temp].length; specialTileIndex++)
                        {
                            SpriteSheet specialSource = new SpriteSheet();
                            specialSource.load(sheetNames[temp][specialTileIndex]);
                            specialSource.setStyle(activeLayer != 17 ? 0 : 1);
                            int specialPixelX = 0;
                            int specialPixelY = 0;
                            for(int specialCell = 0; specialCell < sheetTiles[temp].length; specialCell++)
                            {
                                short specialSlot;
                                // The high byte of an entry picks the sheet and the low byte the
                                // glyph in it. Positions advance for every cell, so each sheet
                                // pass fills only its own cells.
                                if ((specialSlot = sheetTiles[temp][specialCell]) >> 8 == specialTileIndex)
                                    specialSource.copyGlyph(specialImage, specialSlot & 0xff, specialPixelX, specialPixelY, specialImageWidth);
                                
                                if ((specialPixelX += tileSize) >= specialImageWidth)
                                {
                                    specialPixelX = 0;
                                    specialPixelY += tileSize;
                                }
                            }

                            specialSource.finish();
                            System.gc();
                        }

                        cursorImages[temp] = Image.createRGBImage(specialImage, specialImageWidth, specialStep, true);
                        sheetTiles[temp] = null;
                        sheetNames[temp] = null;
                        System.gc();
                    }
                    animTimer += 2;
                }
                else
                if (animTimer < 30)
                {
                    if (activeLayer == 2 || activeLayer == 3 || activeLayer == 4)
                    {
                        Config.screenWidth = 144;
                        // Precedence makes this (144 + tileSize) rounded down to a tile multiple,
                        // e.g. 160 at tileSize 16. The back buffer is one tile wider than the
                        // screen.
                        elapsedTicks = 144 + tileSize & ~(tileSize - 1);
                    }
                    else
                    {
                        Config.screenWidth = 128;
                        // (128 + 2 tiles) rounded down to a tile multiple, e.g. 128 + 32 = 160 at
                        // tileSize 16.
                        elapsedTicks = Config.screenWidth + (tileSize << 1) & ~(tileSize - 1);
                    }
                    
                    if (activeLayer == 0)
                    {
                        viewHeight = 139;
                        viewTop = 0;
                    }
                    else
                    if (activeLayer > 0 && activeLayer <= 4)
                    {
                        if (activeLayer == 2 || activeLayer == 3 || activeLayer == 4)
                            viewHeight = 176;
                        else
                            viewHeight = 160;

                        viewTop = 0;
                    }
                    else
                    {
                        viewHeight = 142;
                        viewTop = 18;
                    }
                    // The buffer is two tiles taller than the view, rounded down to a tile
                    // multiple, e.g. 160 + 32 = 192.
                    auxCounter = viewHeight + 2 * tileSize & ~(tileSize - 1);
                    backBuffer = null;
                    backBuffer = Image.createImage(elapsedTicks, auxCounter);
                    graphics = backBuffer.getGraphics();
                    // The atlas is always 8 tiles wide, so this is 8 whenever the layer was built.
                    if (cursorImages[1] != null)
                        panelWidths[1] = cursorImages[1].getWidth() >> tileShift;
                    
                    if (cursorImages[0] != null)
                        panelWidths[0] = cursorImages[0].getWidth() >> tileShift;
                    
                    // The map size in pixels minus the view size, e.g. 40 tiles of 16 px minus 128
                    // gives 512. It is negative when the map is smaller than the view.
                    maxCameraX = (short)((mapWidth << tileShift) - Config.screenWidth);
                    maxCameraY = (short)((mapHeight << tileShift) - viewHeight);
                    System.gc();
                    animTimer = 30;
                }
                else
                if (animTimer < 35)
                {
                    resourceStream = "/l".getClass().getResourceAsStream("/l");
                    dataStream = new DataInputStream(resourceStream);
                    layoutA = new int[26][3];
                    layoutB = new int[26][3];
                    for(int resIndex = 0; resIndex < 26; resIndex++)
                    {
                        for(int resField = 0; resField < 3; resField++)
                            layoutA[resIndex][resField] = readValue(dataStream, 2);
                        
                        for(int resField = 0; resField < 3; resField++)
                            layoutB[resIndex][resField] = readValue(dataStream, 2);
                        
                    }

                    dataStream.close();
                    dataStream = null;
                    resourceStream = null;
                    System.gc();
                    // Clears bit 0 of the first field for the level being loaded only.
                    layoutA[levelIndex][0] = layoutA[levelIndex][0] & 0xfffffffe;
                    layoutB[levelIndex][0] = layoutB[levelIndex][0] & 0xfffffffe;
                    animTimer = 35;
                }
                else
                if (animTimer < 36)
                {
                    resourceStream = "/i".getClass().getResourceAsStream("/i");
                    dataStream = new DataInputStream(resourceStream);
                    int imageCount = readValue(dataStream, 0);
                    // The arrays are created once and kept for later levels. The count read on the
                    // first load sets their size.
                    if (images == null)
                        images = new Image[imageCount];
                    if (animations == null)
                        animations = new SpriteSheet[imageCount];

                    System.gc();
                    animTimer = 36;
                }
                else
                if (animTimer < 60)
                {
                    // loadImages is called until it returns false. The whole range is read within
                    // one call.
                    do
                        if (!loadImages(layoutA[levelIndex], dataStream))
                            break;
                    while (true);
                    dataStream.close();
                    dataStream = null;
                    resourceStream = null;
                    System.gc();
                    animTimer = 60;
                }
                else
                if (animTimer < 62)
                {
                    resourceStream = "/b".getClass().getResourceAsStream("/b");
                    dataStream = new DataInputStream(resourceStream);
                    int spriteTypeCount = readValue(dataStream, 0);
                    if (Sprite.spriteTypes == null)
                    {
                        Sprite.spriteTypes = new int[spriteTypeCount];
                        Sprite.frameRects = new byte[spriteTypeCount][];
                        Sprite.frameCommands = new byte[spriteTypeCount][];
                        Sprite.frameImages = new byte[spriteTypeCount][];
                        Sprite.frameStarts = new short[spriteTypeCount][];
                        Sprite.animStarts = new short[spriteTypeCount][];
                    }
                    System.gc();
                    animTimer = 62;
                }
                else
                if (animTimer < 93)
                {
                    do
                        if (!loadSpriteData(layoutB[levelIndex], dataStream))
                            break;
                    while (true);
                    dataStream.close();
                    dataStream = null;
                    System.gc();
                    animTimer = 94;
                }
                else
                if (animTimer < 95)
                {
                    // Records hold a byte code and a short size. If no code matches, reading past
                    // the end throws, the catch swallows it, and the step runs again.
                    resourceStream = "/a".getClass().getResourceAsStream("/a");
                    dataStream = new DataInputStream(resourceStream);
                    do
                    {
                        int levelCode = readValue(dataStream, 0);
                        int skipLevelSize = readValue(dataStream, 1);
                        if (levelCode == levelCodes[levelIndex])
                            break;
                        dataStream.skip(skipLevelSize);
                    } while (true);
                    sprites = new Sprite[readValue(dataStream, 0)];
                    int pieceTypeIndex = 0;
                    Sprite firstPiece = null;
                    Sprite prevPiece = null;
                    for(int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++)
                    {
                        int objectType = readValue(dataStream, 3);
                        sprites[spriteIndex] = readSprite(spriteIndex, dataStream, objectType);
                        // Kind 3 pieces are chained through attached in file order, and direction
                        // holds each piece's order number.
                        if (sprites[spriteIndex].kind == 42)
                            cursorSprite = sprites[spriteIndex];
                        if (sprites[spriteIndex].kind == 3)
                        {
                            ((Sprite) (sprites[spriteIndex])).direction = pieceTypeIndex;
                            if (prevPiece == null)
                                firstPiece = sprites[spriteIndex];
                            else
                            if (prevPiece != null)
                                prevPiece.attached = sprites[spriteIndex];
                            
                            prevPiece = sprites[spriteIndex];
                            pieceTypeIndex++;
                        }
                    }

                    // The chain is built only when at least one piece exists.
                    if (pieceTypeIndex > 0)
                    {
                        buildPieceChain(pieceTypeIndex, firstPiece);
                        buildEdges();
                    }
                    System.gc();
                    animTimer = 95;
                }
                else
                if (animTimer < 96)
                {
                    // This step keeps reading the stream that the previous step left open after
                    // the sprite records. It must follow that step directly, and it closes the
                    // stream itself.
                    levelTiles = new short[readValue(dataStream, 3)][][];
                    for(int levelTileIndex = 0; levelTileIndex < levelTiles.length; levelTileIndex++)
                    {
                        int levelTileCount = readValue(dataStream, 3);
                        levelTiles[levelTileIndex] = new short[levelTileCount][];
                        for(int levelIndexInLevel = 0; levelIndexInLevel < levelTiles[levelTileIndex].length; levelIndexInLevel++)
                        {
                            // The stored length is in bytes, halved to count shorts.
                            int levelIndexTileCount = readValue(dataStream, 3) >> 1;
                            levelTiles[levelTileIndex][levelIndexInLevel] = new short[levelIndexTileCount];
                            for(int levelTileIndexInLevel = 0; levelTileIndexInLevel < levelTiles[levelTileIndex][levelIndexInLevel].length; levelTileIndexInLevel++)
                                levelTiles[levelTileIndex][levelIndexInLevel][levelTileIndexInLevel] = dataStream.readShort();
                        }

                    }

                    int attachedLevels = readValue(dataStream, 3);
                    dataStream.close();
                    dataStream = null;
                    resourceStream = null;
                    loadChunk(attachedLevels);
                    if (Math.abs(random.nextInt()) % 2 == 0)
                        ((Sprite)(backdrop)).flags |= 1;
                    else
                        ((Sprite)(backdrop)).flags &= -2;

                    int newBackdropAnim;
                    // The drawn animation also sets aiLevel: 7 gives 2, 2 gives 3, and anything
                    // else gives 1.
                    if ((newBackdropAnim = itemChoices[Math.abs(random.nextInt()) % itemChoices.length]) == 7)
                        aiLevel = 2;
                    else
                    if (newBackdropAnim == 2)
                        aiLevel = 3;
                    else
                        aiLevel = 1;
                    backdrop.setAnim(newBackdropAnim);
                    // Once loading is false, later calls do nothing. The final branch runs only if
                    // a caller sets loading back to true while animTimer is at 96 or more.
                    loading = false;
                    animTimer = 99;
                }
                else
                {
                    // On layer 0, sounds are loaded and played only for the levels listed in
                    // Config.specialLevels.
                    if (activeLayer == 0)
                    {
                        for(int levelTileLevelIndex = 0; levelTileLevelIndex < Config.specialLevels.length; levelTileLevelIndex++)
                            if (currentLevel == Config.specialLevels[levelTileLevelIndex])
                            {
                                loadSounds(bannerDataA);
                                playSound(1, -1);
                                break;
                            }

                    }
                    else
                    if (activeLayer >= 2 && activeLayer < 4)
                        loadSounds(bannerDataC);
                    else
                        loadSounds(bannerDataB);
                    loadStage(levelIndex);
                    animTimer = 100;
                }
            }
            catch(Exception ex)
            {
            }
            System.gc();
        }
    }

    /**
     * The selector picks the encoding: 0 is a signed byte, 1 a signed short, 2 an int, 3 an
     * unsigned byte, and anything else an unsigned short. All are big-endian, as DataInputStream
     * reads them.
     */
    private static int readValue(DataInputStream stream, int segmentSize) throws IOException {
        int readValue;
        
        if(segmentSize == 0)
            readValue = stream.readByte();
        else
            if(segmentSize == 1)
                readValue = stream.readShort();
            else
                if(segmentSize == 2)
                    readValue = stream.readInt();
                else
                    if(segmentSize == 3)
                        readValue = stream.readUnsignedByte();
                    else
                        readValue = stream.readUnsignedShort();

        return readValue;
    }
    
    private static byte[] readBytes(DataInputStream stream, int byteSize) throws IOException {
        byte targetBytes[] = new byte[byteSize];
        stream.read(targetBytes);
        return targetBytes;
    }

    // Sums the glyph widths up to the end of the range or the first -1 terminator
    private static int measureText(byte[] text, int start, int end, int flags) {
        int width = 0;
        for (int i = start; i < end && text[i] != -1; i++) {
            width += charWidth(text[i], flags);
        }
        return width;
    }

    // -2 is the scratch text buffer; ids with bit 0x8400 come from the second string table
    private static int measureString(int stringId, int flags) {
        // The scratch buffer is measured from 0 over its 400 bytes. A table string is measured
        // over a 400-byte window from its offset, and measureText stops at the first -1.
        int start = 0;
        int end = 400;
        short[] offsets = null;
        byte[] source;
        if (stringId == -2) {
            source = textBuffer;
        } else if ((stringId & 0x8400) != 0) {
            source = extraStrings;
            offsets = extraStringOffsets;
            // The low 10 bits index the second table, which allows up to 1024 entries.
            stringId &= 0x3ff;
        } else {
            source = strings;
            offsets = stringOffsets;
        }
        if (offsets != null) {
            start = 0 + offsets[stringId];
            end = 400 + offsets[stringId];
        }
        return measureText(source, start, end, flags);
    }

    private static int drawStringRange(Graphics graphics, int stringId, int start, int end, int x, int y, int anchor,
            int flags, int palette) {
        // Id -1 draws nothing and leaves the pen where it is.
        if (stringId == -1) {
            return x;
        }
        short[] offsets = null;
        byte[] source;
        if (stringId == -2) {
            source = textBuffer;
        } else if ((stringId & 0x8400) != 0) {
            source = extraStrings;
            offsets = extraStringOffsets;
            stringId &= 0x3ff;
        } else {
            source = strings;
            offsets = stringOffsets;
        }
        if (offsets != null) {
            // start and end are relative to the string's own offset.
            start += offsets[stringId];
            end += offsets[stringId];
        }
        if (source == null) {
            return x;
        }
        return drawText(graphics, source, start, end, x, y, anchor, flags, palette);
    }

    // Draws a glyph run; the marker sequence toggles highlighting. Returns the pen position after the text.
    private static int drawText(Graphics graphics, byte[] text, int start, int end, int x, int y, int anchor,
            int flags, int palette) {
        int spacing = 1;
        SpriteSheet font;
        // a leading glyph 58 selects the second font
        if (glyphIndex(text[start], flags) == 58) {
            font = fonts[1];
            spacing = -1;
            // Flag 2 is set so later glyphIndex lookups in this run use the second font.
            flags |= 2;
            start++;
            palette = 0;
        } else if ((flags & 0x4000) != 0) {
            font = fonts[1];
            spacing = -1;
        } else {
            font = fonts[0];
        }
        int penX = x;
        // Anchor bit 1 centres and bit 8 right-aligns; these are the MIDP HCENTER and RIGHT
        // values. Centring moves the pen by half the width rounded up, e.g. 31 px moves it 16 px
        // left.
        if ((anchor & 9) != 0) {
            int width = 0;
            for (int i = start; i < end && text[i] != -1; i++) {
                int matched = 0;
                if (end - i > markerChars.length) {
                    for (int j = 0; j < markerChars.length
                            && glyphIndex(text[i + j], flags) == glyphIndexOfChar((char) markerChars[j], flags); j++) {
                        matched++;
                    }
                }
                // Marker glyphs are stepped over, so they add no width.
                if (matched == markerChars.length) {
                    i += markerChars.length;
                }
                width += charWidth(text[i], flags);
            }
            if ((anchor & 1) != 0) {
                penX -= width + 1 >> 1;
            } else {
                penX -= width;
            }
        }
        int highlight = 0;
        for (int i = start; i < end && text[i] != -1; i++) {
            int matched = 0;
            if (end - i >= markerChars.length) {
                for (int j = 0; j < markerChars.length
                        && glyphIndex(text[i + j], flags) == glyphIndexOfChar((char) markerChars[j], flags); j++) {
                    matched++;
                }
            }
            if (matched == markerChars.length) {
                highlight = highlight == 0 ? 1 : 0;
                i += markerChars.length;
            }
            // Highlighted text switches to style 2 only when flags is exactly 4096. Otherwise it
            // keeps the style it had.
            if (highlight != 0) {
                if (flags == 4096) {
                    font.setStyle(2);
                }
            } else {
                font.setStyle(palette);
            }
            int glyph;
            if ((glyph = glyphIndex(text[i], flags)) >= 0 && glyph < font.glyphCount) {
                int offsetY = 0;
                // Glyphs 105 to 136 are raised 2 px, except 112. Glyphs from 137 up are raised 1
                // px, except 144, which ends 1 px lower. Glyphs 128 and 129 are never shifted.
                if (glyph != 128 && glyph != 129) {
                    if (glyph >= 105 && glyph < 137) {
                        offsetY -= 2;
                        if (glyph == 112) {
                            offsetY += 2;
                        }
                    } else if (glyph >= 137) {
                        offsetY--;
                        if (glyph == 144) {
                            offsetY += 2;
                        }
                    }
                }
                font.drawGlyph(graphics, glyph, penX, y + offsetY, 0);
                penX += font.glyphWidth(glyph) + spacing;
            } else {
                // A glyph outside the font still advances the pen by 4 px.
                penX += 4;
            }
        }
        // The returned position includes one trailing spacing.
        return penX + spacing;
    }

    private static void drawLoadedText(Graphics graphics, int textId, int x, int y, int anchor, int flags, int palette) {
        // Resetting textLength makes loadText fill the scratch buffer from its start. Id -2 then
        // draws that buffer.
        textLength = 0;
        loadText(textId);
        // Restores a full-screen clip, since earlier drawing may have narrowed it.
        graphics.setClip(0, 0, 128, 160);
        drawString(graphics, -2, x, y, anchor, flags, palette);
    }

    // Rounded box with a shadow and a coloured border
    private static void drawBubble(Graphics graphics, int x, int y, int width, int height, int style) {
        graphics.setClip(0, 0, 128, 160);
        int borderColor;
        if (style == 0) {
            borderColor = 16768274;
        } else {
            borderColor = 16688848;
        }
        // Later fills cover earlier ones. The shadow box is offset 2 px right and down from the
        // border box, so it shows only below and to the right.
        graphics.setColor(9323365);
        graphics.fillRoundRect(x, y, width + 4, height + 4, 10, 10);
        graphics.setColor(borderColor);
        graphics.fillRoundRect(x - 2, y - 2, width + 4, height + 4, 10, 10);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, width, height, 10, 10);
    }

    private static void drawSoftKeys(Graphics graphics) {
        // Frame 20 is used when both keys are shown, 18 for the right key alone and 17 for the
        // left key alone. No panel is drawn when the right key is 5.
        if (rightSoftKey >= 0 && leftSoftKey >= 0) {
            if (rightSoftKey != 5) {
                hudPanel.setFrameBounds(20, 0, Config.displayWidth, 160);
                hudPanel.draw(graphics, true);
            }
        } else if (rightSoftKey >= 0) {
            hudPanel.setFrameBounds(18, 0, Config.displayWidth, 160);
            hudPanel.draw(graphics, true);
        } else if (leftSoftKey >= 0) {
            hudPanel.setFrameBounds(17, 0, Config.displayWidth, 160);
            hudPanel.draw(graphics, true);
        }
        if (rightSoftKey >= 0) {
            if (rightSoftKey != 5) {
                // Anchor 17 is HCENTER|TOP, 24 is RIGHT|TOP and 20 is LEFT|TOP.
                drawString(graphics, rightSoftKey, 114, 150, 17, 16386, 1);
            } else {
                drawString(graphics, rightSoftKey, 123, 150, 24, 16386, 1);
            }
        }
        if (leftSoftKey >= 0) {
            if (rightSoftKey != 5) {
                drawString(graphics, leftSoftKey, 14, 150, 17, 16386, 1);
                return;
            }
            drawString(graphics, leftSoftKey, 5, 150, 20, 16386, 1);
        }
    }

    // rect is {left, top, right, bottom}, edges inclusive
    public static boolean contains(short[] rect, int px, int py) {
        if (px >= rect[0] && px <= rect[2] && py >= rect[1] && py <= rect[3]) {
            return true;
        }
        return false;
    }

    /**
     * Rectangles are {left, top, right, bottom}. Edges that only touch still count as overlapping.
     */
    private static boolean overlaps(int[] rectA, int[] rectB) {
        if (rectA[2] >= rectB[0] && rectA[0] <= rectB[2] && rectA[3] >= rectB[1] && rectA[1] <= rectB[3]) {
            return true;
        }
        return false;
    }

    // Bounding-box test first, then cross products to check that segments p1-p2 and q1-q2 straddle each other
    public static boolean segmentsIntersect(int[] p1, int[] p2, int[] q1, int[] q2) {
        int minX = Math.min(p1[0], p2[0]);
        int minY = Math.min(p1[1], p2[1]);
        int maxX = Math.max(p1[0], p2[0]);
        int maxY = Math.max(p1[1], p2[1]);
        int[] boundsP = {minX, minY, maxX, maxY};
        int minQX = Math.min(q1[0], q2[0]);
        int minQY = Math.min(q1[1], q2[1]);
        int maxQX = Math.max(q1[0], q2[0]);
        int maxQY = Math.max(q1[1], q2[1]);
        if (!overlaps(boundsP, new int[]{minQX, minQY, maxQX, maxQY})) {
            return false;
        }
        long crossA = (p1[0] - q1[0]) * (q2[1] - q1[1]) - (q2[0] - q1[0]) * (p1[1] - q1[1]);
        long crossB = (q2[0] - q1[0]) * (p2[1] - q1[1]) - (p2[0] - q1[0]) * (q2[1] - q1[1]);
        long crossC = (q1[0] - p1[0]) * (p2[1] - p1[1]) - (p2[0] - p1[0]) * (q1[1] - p1[1]);
        long crossD = (p2[0] - p1[0]) * (q2[1] - p1[1]) - (q2[0] - p1[0]) * (p2[1] - p1[1]);
        // A zero cross product is accepted, so touching endpoints and collinear overlaps count as
        // intersecting.
        if (crossA * crossB >= 0L && crossC * crossD >= 0L) {
            return true;
        }
        return false;
    }

    /**
     * "/h" holds three ints for the shared image range, then three for the shared sprite range.
     */
    private static void loadGlobalRanges() {
        try {
            resourceStream = "/h".getClass().getResourceAsStream("/h");
            dataStream = new DataInputStream(resourceStream);
            for (int i = 0; i < 3; i++) {
                globalImageRange[i] = readValue(dataStream, 2);
            }
            for (int i = 0; i < 3; i++) {
                globalSpriteRange[i] = readValue(dataStream, 2);
            }
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the images, sprite data and sprites shared by all levels.
     */
    private static void loadGlobalAssets() {
        try {
            resourceStream = "/i".getClass().getResourceAsStream("/i");
            dataStream = new DataInputStream(resourceStream);
            int imageCount = readValue(dataStream, 0);
            if (animations == null) {
                animations = new SpriteSheet[imageCount];
            }
            while (loadImages(globalImageRange, dataStream)) {}
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            System.gc();
            resourceStream = "/b".getClass().getResourceAsStream("/b");
            dataStream = new DataInputStream(resourceStream);
            int spriteTypeCount = readValue(dataStream, 0);
            if (Sprite.spriteTypes == null) {
                Sprite.spriteTypes = new int[spriteTypeCount];
                Sprite.frameRects = new byte[spriteTypeCount][];
                Sprite.frameCommands = new byte[spriteTypeCount][];
                Sprite.frameImages = new byte[spriteTypeCount][];
                Sprite.frameStarts = new short[spriteTypeCount][];
                Sprite.animStarts = new short[spriteTypeCount][];
            }
            while (loadSpriteData(globalSpriteRange, dataStream)) {}
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            System.gc();
            resourceStream = "/g".getClass().getResourceAsStream("/g");
            dataStream = new DataInputStream(resourceStream);
            int spriteCount = readValue(dataStream, 0);
            for (int i = 0; i < spriteCount; i++) {
                int objectType = readValue(dataStream, 3);
                // Index -1 marks a sprite that is not in the level's sprite list.
                Sprite sprite = readSprite(-1, dataStream, objectType);
                short kind = sprite.kind;
                // shared sprites are picked out by their kind
                if (kind == 38) {
                    World.kind38Sprite = sprite;
                } else if (kind == 0) {
                    backdrop = sprite;
                } else if (kind == 56) {
                    Effects.kind56Sprites[0] = sprite;
                } else if (kind == 40) {
                    Effects.kind40Sprite = sprite;
                } else if (kind == 49) {
                    doorSprite = sprite;
                } else if (kind == 19) {
                    Effects.kind19Sprite = sprite;
                } else if (kind == 2) {
                    Effects.kind2Sprite = sprite;
                } else if (kind == 57) {
                    bossSprite = sprite;
                } else if (kind == 50) {
                    rootSprite = sprite;
                } else if (kind == 9) {
                    hudPanel = sprite;
                } else if (kind == 11) {
                    cannonSprite = sprite;
                } else if (kind == 6) {
                    boardPanel = sprite;
                }
            }
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            System.gc();
        } catch (Exception ex) {
        }
    }
    
    public static int frameCount = 0;
    public static int drawFlags = 0;
    public static int phase = 0;
    public static boolean paused = false;

    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static int tileShift;
    public static short maxCameraX;
    public static short maxCameraY;
    public static int cameraX2;
    public static int currentLevel;
    public static int cameraY2;
    public static byte flags[];
    public static byte mapRows[][];
    public static byte musicData[];
    public static int actorCount = 0;
    /**
     * Filled per level from "/a" in file order.
     */
    public static Sprite sprites[];
    public static Random random = new Random();
    public static SpriteSheet fonts[];
    public static byte activeLayer = -1;
    public static boolean refreshNeeded;
    public static int viewHeight;
    public static int viewTop;

    public static Image backBuffer;
    public static Image cursorImage;
    public static Graphics graphics;
    public static Image backgroundImage;
    public static Sprite hudPanel;
    public static Sprite cannonSprite;
    public static Sprite boardPanel;
    public static Sprite backdrop;
    public static Sprite cursorSprite;
    public static Sprite doorSprite;
    public static Sprite bossSprite;
    public static final String imagePaths[] = 
    {
        "/igp_2.png", "/igp_3.png", "/igp_4.png", "/igp_0.png", "/igp_icon1.png", "/igp_icon2.png", "/igp_icon3.png", "/igp_icon4.png"
    };
    public static int intValues[];
    public static int panelWidths[] = new int[2];
    public static Image images[];
    public static SpriteSheet animations[];
    public static Image cursorImages[] = new Image[2];
    public static byte strings[];
    public static byte extraStrings[];
    public static short stringOffsets[];
    public static short extraStringOffsets[];
    public static int animTimer = 0;
    public static boolean loading = true;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static int globalImageRange[] = new int[3];
    public static int globalSpriteRange[] = new int[3];
    public static int layoutA[][] = null;
    public static int layoutB[][] = null;
    public static byte textBuffer[] = new byte[400];
    public static int textLength = 0;
    public static Sprite rootSprite = null;
    public static byte markerChars[];
    public static short rightSoftKey;
    public static short leftSoftKey;
    public static int itemChoices[];
    public static int aiLevel;
    /**
     * Indexed by layer. Cleared once that layer's atlas image is built.
     */
    public static String sheetNames[][];
    public static short sheetTiles[][];
    public static int auxCounter;
    public static int elapsedTicks;
    public static short levelCodes[];
    public static byte levelFlagsTable[];
    public static final byte bannerDataA[];
    public static final byte bannerDataB[];
    public static final byte bannerDataC[];
    public static short levelTiles[][][];
}
