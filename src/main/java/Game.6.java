import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    private static void drawWorld(Graphics g) {
        if (needsRedraw) {
            // cameraY is shifted by shakeStep here and again at the end, then the step's sign
            // flips. With step 2 and cameraY 100, one frame goes 98 and then 96; the next frame
            // goes 98 and then 100. The view jitters but comes back every two frames.
            cameraY -= shakeStep;
        }
        if ((flagBits & 0x100) == 0) {
            paintMap(g);
            if (currentState == 7) {
                activeFont.bind(backdrop.curSheet);
                activeFont.paintFrame(g, 0, 24, 60, 0);
            }
        }
        if ((flagBits & 0x200) == 0) {
            g.setClip(0, viewTop, Config.screenWidth, viewHeight);
            int layerIndex = 0;
            // This finds the entry equal to activeLayer and draws indicators once for it. If no
            // entry matches, no indicators are drawn.
            while (layerIndex < Config.layerIds.length) {
                if (activeLayer != Config.layerIds[layerIndex]) {
                    layerIndex++;
                    continue;
                }
                int actorIndex = 0;
                while (actorIndex < actorCount) {
                    Sprite actor = actorList[actorIndex];
                    ++actorIndex;
                    // Bit 0x100 marks an actor as a Gate. The cast throws if that bit is set on
                    // any other Sprite.
                    if ((actor.flags & 0x100) != 0) {
                        ((Gate) actor).drawIndicator(g, 0);
                    }
                }
                if (((Sprite) effectLayer).state == 1) {
                    // -2 means no indicator. Results 2, 1 and 0 map to indicator arguments 4, 2
                    // and 1.
                    byte move = effectLayer.evaluateMove();
                    if (-2 != move) {
                        if (move == 2) {
                            effectLayer.target2.drawIndicator(g, 4);
                        } else if (move == 1) {
                            effectLayer.target2.drawIndicator(g, 2);
                        } else if (move == 0) {
                            effectLayer.target2.drawIndicator(g, 1);
                        }
                    }
                }
                break;
            }
            // Drawing order sets the stacking: active sprites first, then actors, then scenery,
            // each drawn over the previous group.
            int count = 0;
            while (count < collisionCount) {
                Sprite sprite = activeSprites[count];
                ++count;
                if (sprite != null) {
                    sprite.draw(g);
                }
            }
            int actorIndex = 0;
            while (actorIndex < actorCount) {
                Sprite actor = actorList[actorIndex];
                ++actorIndex;
                if (actor != null && ((flagBits & 0x1000) == 0 || actor != effectLayer)) {
                    actor.draw(g);
                }
            }
            int backdropIndex = 0;
            while (backdropIndex < backdropCount) {
                Sprite scenery = backdropSprites[backdropIndex];
                ++backdropIndex;
                // doorSprite is skipped here because it is drawn later, and only for certain
                // triggers. Bit 0x800 hides kinds 57 and 49.
                if (scenery != null && scenery != doorSprite && ((flagBits & 0x800) == 0
                        || scenery.kind != 57 && scenery.kind != 49)) {
                    scenery.draw(g);
                }
            }
            drawOverlays(g);
        }
        if (needsRedraw) {
            cameraY -= shakeStep;
            shakeStep = -shakeStep;
        }
        if ((flagBits & 0x400000) != 0) {
            drawPanel(g, menuScroll);
        }
        if ((flagBits & 0x40000) != 0) {
            drawMenuItems(g, 50, 6, 0);
        }
        if ((flagBits & 0x800000) != 0) {
            drawRevealPanel(g);
        }
        if ((flagBits & 0x2000000) != 0) {
            drawScoreDisplay(g);
        }
        if ((flagBits & 0x1000000) != 0) {
            drawSettingsPanel(g);
        }
        if ((flagBits & 0x200000) != 0) {
            int infoOffset = 0;
            if (animFrame == 1077 || animFrame == 1076 || animFrame == 1107) {
                infoOffset = 12;
            }
            drawItemInfo(g, infoOffset);
        }
        // activeTrigger below 0 means none. The door is shown only for trigger cell types 2, 9 and
        // 10.
        if ((flagBits & 0x400) == 0 && activeTrigger >= 0 &&
                (cellCodes[activeTrigger][2] == 2 || cellCodes[activeTrigger][2] == 9
                        || cellCodes[activeTrigger][2] == 10)) {
            doorSprite.draw(g);
        }
        if (drawFlags != 0) {
            paintPanels(g);
        }
        // drawOverlays has already read this counter. Clearing it every frame means the curtain
        // effect runs only while something sets it again before each draw.
        effectCounters[0] = 0;
        if ((currentState == 17 || currentState == 19 || currentState == 18 && finishedCount < 200) &&
                bottomItem >= 0) {
            hudPanel.setAnimAt(21, 0, Config.centerX, 160);
            hudPanel.drawFrame(g, true);
            // Setting -1 makes the bottom HUD frame show only once per assignment of bottomItem.
            bottomItem = -1;
        }
        g.setClip(0, 0, 128, 160);
        drawStatusIcons(g);
    }

    private static void drawSnow(Graphics g) {
        // The first call only places the flakes. Drawing starts on the next call.
        Random rng = new Random();
        if (snowInitialized) {
            g.setColor(167, 167, 167);
            if (snowEnabled && snowTimer <= 1) {
                // nextInt() % 80 can be negative, so the timer is set somewhere from -59 to 99.
                snowTimer = 20 + rng.nextInt() % 80;
                Math.abs(rng.nextInt() % 5);
            }
            int flake = 0;
            while (flake < snowCount) {
                if (snowEnabled) {
                    if (snowType[flake] == 0) {
                        snowY[flake] += 5;
                        snowX[flake] -= 3;
                    } else {
                        snowY[flake] += 7;
                        snowX[flake] -= 5;
                    }
                    // wrap the flake around the visible area
                    snowY[flake] = (snowY[flake] - cameraY + viewHeight) % viewHeight + cameraY;
                    snowX[flake] = (snowX[flake] - cameraX + Config.screenWidth) % Config.screenWidth + cameraX;
                    // roll lies in -9..9. Size grows only on 9 and shrinks on any roll from -9 to
                    // 1.
                    int roll = rng.nextInt() % 10;
                    if (roll > 8) {
                        ++snowSize[flake];
                    }
                    if (roll < 2) {
                        --snowSize[flake];
                    }
                    if (snowSize[flake] < 0) {
                        snowSize[flake] = 0;
                    }
                    // Sizes above 5 drop back to 4.
                    if (snowSize[flake] > 5) {
                        snowSize[flake] = 4;
                    }
                }
                if (snowType[flake] == 0) {
                    g.drawLine(snowX[flake] - cameraX, snowY[flake] - cameraY, snowX[flake] - cameraX - 1,
                            snowY[flake] - cameraY + 1);
                } else {
                    g.drawLine(snowX[flake] - cameraX, snowY[flake] - cameraY, snowX[flake] - cameraX - 7,
                            snowY[flake] - cameraY + 13);
                }
                ++flake;
            }
        } else {
            int flake = 0;
            while (flake < snowCount) {
                snowX[flake] = flake << 3;
                // nextInt() % 100 lies in -99..99, so flakes start up to one view height above or
                // below cameraY.
                snowY[flake] = rng.nextInt() % 100 * viewHeight / 100 + cameraY;
                snowSpeed[flake] = 10 + rng.nextInt() % 6;
                snowSize[flake] = Math.abs(3 + rng.nextInt() % 5);
                snowType[flake] = (byte) (rng.nextInt() % 6);
                ++flake;
            }
            snowInitialized = true;
        }
    }

    private static void drawSparks(Graphics g) {
        if (hudItems == null) {
            // Five sparks are created once, with types 0, 1, 2, 3 and 0.
            hudItems = new Spark[5];
            int index = 0;
            while (index < 5) {
                hudItems[index] = new Spark(index % 4);
                ++index;
            }
        }
        int speed = (Spark.nextRandom(1800) >> 2) + 100 + 50 + 1;
        int range = (Spark.nextRandom(64) >> 1) + 32 + 1;
        ++sparkTimer;
        int index = 0;
        while (index < 5) {
            // Relaunches are at least 5 calls apart because sparkTimer restarts at 0 after each
            // launch. All sparks launched in one call share the same speed and range.
            if (hudItems[index].done && sparkTimer > 4) {
                hudItems[index].launch(speed, range, Spark.nextRandom(3) == 0);
                sparkTimer = 0;
            }
            hudItems[index].update();
            ++index;
        }
        g.setClip(0, 0, 128, 160);
        rootSprite.advanceFrame();
        if (rootSprite.animDone) {
            int animId = Spark.nextRandom(10);
            rootSprite.setAnim(animId);
        }
        int drawIndex = 0;
        while (drawIndex < 5) {
            hudItems[drawIndex].draw(g);
            ++drawIndex;
        }
    }

    public static void moveSprite(Sprite sprite, int x, int y) {
        // Cells are 64 pixels square. cellX receives the row from y and cellY the column from x.
        // For x 130 and y 70 that gives cellX 1 and cellY 2. The sprite is relinked only when that
        // pair changes.
        byte row = (byte) ((int)y / 64);
        byte column = (byte) ((int)x / 64);
        sprite.posX = (short) x;
        sprite.posY = (short) y;
        if (row != sprite.cellX || column != sprite.cellY) {
            sprite.unlinkFromCell();
            sprite.cellX = row;
            sprite.cellY = column;
            sprite.linkToCell();
        }
    }

    private static void drawOverlays(Graphics g) {
        if (effectCounters[5] > 0) {
            g.setClip(90, 0, 38, 18);
            g.setColor(15378382);
            g.fillRect(90, 0, 38, 18);
            g.setColor(16777215);
            g.fillRect(90, 2, 36, 13);
            g.setColor(8209764);
            g.fillRect(90, 17, 38, 1);
            // flashTimer is not reset here. After 20 calls the flash ends and effectCounters[2] is
            // set. While it runs, the count blinks on for 4 frames and off for 4.
            if (flashTimer++ < 20) {
                if (animFrame2 % 8 < 4) {
                    drawString(g, "*", 102, 5, 0, 4096, 2);
                    drawScreen(g, effectLayer.collectedCount, 110, 5, 20, 4096, 2);
                }
            } else {
                effectCounters[5] = 0;
                effectCounters[2] = 1;
            }
        }
        int barHeight;
        int fadeLength;
        if (effectCounters[0] > 0) {
            setDifficultyFlags();
            g.setColor(0);
            g.setClip(0, 0, 128, 160);
            if (subStep >= 1 && subStep <= 4) {
                // subStep 1 to 4 gives bars of 20, 40, 60 and 80, closing the screen. Steps 5 to 7
                // give 80, 60 and 40 as it reopens. The sequence ends once subStep passes 50.
                barHeight = 160 * subStep / 8;
                g.setColor(0);
                g.fillRect(0, 0, 128, barHeight);
                g.fillRect(0, 160 - barHeight, 128, barHeight);
                g.setColor(15378382);
                g.fillRect(0, barHeight, 128, 2);
                g.fillRect(0, 160 - barHeight - 1, 128, 2);
            } else if (subStep >= 5 && subStep <= 7) {
                backdrop.setAnimAt(2, 0, 64, 80);
                barHeight = 80 - 160 * (subStep - 5) / 8;
                g.fillRect(0, 0, 128, barHeight);
                g.fillRect(0, 160 - barHeight, 128, barHeight);
                g.setColor(15378382);
                g.fillRect(0, barHeight, 128, 2);
                g.fillRect(0, 160 - barHeight - 1, 128, 2);
            } else {
                drawBackdrop(g);
                boardPanel.setAnimAt(5, 0, 64, 55);
                boardPanel.drawFrame(g, true);
                backdrop.advanceFrame();
                backdrop.drawFrame(g, true);
                drawSparks(g);
            }
            if (subStep > 50) {
                effectCounters[0] = 0;
                setGameState(defaultAction, 0);
            }
            ++subStep;
        }
        if (effectCounters[1] > 0) {
            g.setColor(0);
            g.setClip(0, viewTop, Config.screenWidth, viewHeight);
            fadeLength = 16;
            if (effectLayer.hitSprite != null) {
                // When a hitSprite is involved, the fade runs on half the number of steps.
                fadeLength = 8;
            }
            // fadeStep runs from 1 and is never reset here. With fadeLength 16, steps 1 to 8 grow
            // each bar by 10 pixels (160 * 8 / 16 = 80), so at step 8 the two bars meet at
            // mid-screen.
            if (fadeStep >= 1 && fadeStep <= (fadeLength >> 1)) {
                barHeight = 160 * fadeStep / fadeLength;
                g.fillRect(0, 0, 128, barHeight);
                g.fillRect(0, 160 - barHeight, 128, barHeight);
            } else if (fadeStep == (fadeLength >> 1) + 1) {
                // screen fully covered: move the player to its destination
                g.fillRect(0, 0, 128, 160);
                short targetX = effectLayer.posX;
                short targetY = ((Sprite) effectLayer).posY;
                if (effectLayer.target2 != null) {
                    Sprite anchor = null;
                    if (effectLayer.target2.attributes[2] != -1) {
                        anchor = sprites[effectLayer.target2.attributes[2]];
                    }

                    if (anchor != null) {
                        targetX = anchor.posX;
                        targetY = anchor.posY;
                        ((Sprite) effectLayer).direction = anchor.attributes[2];
                    }
                } else if (effectLayer.hitSprite != null) {
                    Sprite anchor = null;
                    short linkId;
                    if ((linkId = effectLayer.hitSprite.attributes[1]) != -1) {
                        anchor = sprites[linkId];
                    }
                    if (anchor != null) {
                        targetX = anchor.posX;
                        targetY = anchor.posY;
                    }
                    ((Sprite) effectLayer).direction = effectLayer.hitSprite.attributes[4];
                    // The tiles of the 20x20 square around hitSprite's current position are marked
                    // before hitSprite is moved below, so this must stay ahead of the reposition.
                    setTileBits(effectLayer.hitSprite.posX - 10, (int) ((Sprite) effectLayer.hitSprite).posY - 10,
                            (int) effectLayer.hitSprite.posX + 10, (int) ((Sprite) effectLayer.hitSprite).posY + 10, 7,
                            true);
                    if ((linkId = effectLayer.hitSprite.attributes[3]) != -1) {
                        anchor = sprites[linkId];
                    }
                    if (anchor != null) {
                        ((Sprite) effectLayer.hitSprite).flags &= -513;
                        effectLayer.hitSprite.posX = anchor.posX;
                        ((Sprite) effectLayer.hitSprite).posY = anchor.posY;
                    }
                    ((Sprite) effectLayer.hitSprite).state = 0;
                } else if (effectLayer.followSprite != null) {
                    Sprite anchor = null;
                    short linkId;
                    if ((linkId = effectLayer.followSprite.attributes[1]) != -1) {
                        anchor = sprites[linkId];
                    }
                    if (anchor != null) {
                        targetX = anchor.posX;
                        targetY = anchor.posY;
                    }
                    effectLayer.stateFlags &= -3;
                }
                moveSprite(effectLayer, targetX, targetY);
                cameraLocked = true;
                setCameraTarget((int) effectLayer.posX, (int) ((Sprite) effectLayer).posY);
                updateCamera();
                effectLayer.speedLevel = 0;
                effectLayer.setState((byte) 0);
            } else if (fadeStep >= (fadeLength >> 1) + 2 && fadeStep <= fadeLength + 2) {
                // Worked example with fadeLength 16: steps 10 to 18 give bar heights 80, 70, ...
                // 0, reopening the view. The range ends at fadeLength + 2 because step 9 is spent
                // on the full black frame.
                barHeight = 80 - 160 * (fadeStep - ((fadeLength >> 1) + 2)) / fadeLength;
                g.fillRect(0, 0, 128, barHeight);
                g.fillRect(0, 160 - barHeight, 128, barHeight);
            } else {
                effectCounters[1] = 0;
            }
            ++fadeStep;
        }
        if (activeLayer == 5) {
            g.setClip(0, viewTop, Config.screenWidth, viewHeight);
            drawSnow(g);
        }
    }

    private static void setSelectionFlags(boolean doReset) {
        frameCount = 0;
        short spriteId = cellCodes[activeTrigger][5];
        if (spriteId >= 0) {
            while (spriteId >= 0) {
                Sprite linked = sprites[spriteId];
                // Each sprite in the chain writes into the sprite at its attributes[2]. The chain
                // follows attributes[1] until it reaches a negative id, so it must not loop.
                sprites[linked.attributes[2]].attributes[6] = doReset ? linked.spawnId : -1;
                if (doReset) {
                    if ((linked.flags & 4) != 0) {
                        ++frameCount;
                    }
                }
                spriteId = linked.attributes[1];
            }
        }
    }

    private static void drawPanel(Graphics graphics, int textId) {
        int countlines = countLines(textId);
        drawBox(graphics, 4, 50, 120, 30 + countlines * 9, 1);
        drawGlyphs(graphics, textId, 0, 55, -1, 9, 17, 4096, 1);
        drawGlyphsAt(graphics, 16, 30, 60 + countlines * 9, 20, 4096, 1);
        drawGlyphsAt(graphics, 17, 87, 60 + countlines * 9, 20, 4096, 1);
        // The cursor sits 8 pixels left of the chosen label. Column 0 puts it at x 22, before the
        // label at 30; column 1 puts it at x 79, before the label at 87 (30 + 57).
        hudPanel.setAnimAt(16, animFrame2, 30 + 57 * columnIndex - 8, 62 + countlines * 9);
        hudPanel.drawFrame(graphics, true);
    }

    private static void drawMenuList(Graphics graphics) {
        int i,_Y;
        int total = 0, text;
        for (i = 0; i <= itemCount; i++) {
            // Text ids sit at attributes 4, 6, 8, and so on, for items 0 through itemCount
            // inclusive.
            total += 9 * countLines(selectedSprite.attributes[4 + (i << 1)]);
        }
        total += 9 * (itemCount - 1);
        drawBox(graphics, 4, 30, 120, 18 + total, 1);

        _Y = 35;
        int prevAnimSub = animSubTick;
        // animSubTick is zeroed so drawGlyphs does not scroll the menu text. It is restored
        // afterwards.
        animSubTick = 0;
        for (i = 0; i <= itemCount; i++) {
            text = selectedSprite.attributes[4 + (i << 1)];
            drawGlyphs(graphics, text, 35, _Y, -1, 9, 20, 4096, 1);
            if (i == cursorIndex) {
                hudPanel.setAnimAt(16, animFrame2, 28, _Y + 3);
                hudPanel.drawFrame(graphics, true);
            }
            _Y += (countLines(text) + 1) * 9;
        }
        animSubTick = prevAnimSub;
    }

    private static void drawFrame(Graphics graphics, boolean borderColor) {
        int ycoord, height;
        graphics.setClip(0, 0, 128, 160);
        if (borderColor) {
            ycoord = 2;
            height = 48;
        } else {
            ycoord = 107;
            height = 51;
        }
        graphics.setColor(16755153);
        graphics.fillRoundRect(0, ycoord - 2, 128, height + 4, 10, 10);
        graphics.setColor(16777197);
        graphics.fillRoundRect(2, ycoord, 124, height, 10, 10);
    }

    private static int countLines(int stringId) {
        if (stringId == -1) {
            return 0;
        }
        byte[] data;
        short[] offsets;
        int result = 0;
        // Ids with bit 0x8000 or 0x400 index dataBlock by their low 10 bits. Other ids index
        // glyphData. Entry id + 1 must exist in the offset table.
        if ((stringId & 0x8400) != 0) {
            data = Game.dataBlock;
            offsets = Game.dataOffsets;
            stringId &= 0x3ff;
        } else {
            data = Game.glyphData;
            offsets = Game.glyphOffsets;
        }

        short offset = offsets[stringId];
        int length = offsets[stringId + 1] - 1 - offset;
        // The loop counts line-break bytes (-2) and end bytes (-1), so a one-line text ending in
        // -1 gives 1.
        for (int i = 0; i <= length; i++) {
            byte ch = data[offset + i];
            boolean skip = false;
            if (ch == -2) {
                skip = true;
            }
            if (!skip && ch == -1) {
                skip = true;
            }
            if (skip) {
                result++;
            }
        }
        return result;
    }

    private static boolean drawGlyphs(Graphics graphics, int item, int x, int y, int endY, int lineSpacing, int anchor, int align, int backBox) {
        if (item == -1) return true;

        byte[] data;
        short[] offsets;
        int idx;
        if ((item & 0x8400) != 0) {
            data = Game.dataBlock;
            offsets = Game.dataOffsets;
            idx = item & 0x3ff;
        } else {
            data = Game.glyphData;
            offsets = Game.glyphOffsets;
            idx = item;
        }

        int start = offsets[idx];
        int bytesLeft = offsets[idx + 1] - start;
        int yEop = 0;
        int fromY = 0;
        int row = 0;
        // Anchor bit 1 centres on x 64, half the 128-pixel width.
        if ((anchor & 1) != 0) x = 64;

        // draw line by line
        int i = 0;
        while (i < bytesLeft) {
            byte ch = data[start];
            boolean endOfPage = false;
            if (ch == 0x7F) { // remembers the break position
                yEop = i;
            }
            if (ch == -2) {   // line break
                endOfPage = true;
                yEop = i;
            }
            if (!endOfPage && ch == -1) { // END_OF_TEXT (0xFF)
                endOfPage = true;
                yEop = i + 1;
            }
            if (endOfPage) {
                if (yEop < fromY) yEop = i;

                // Compute absolute Y position
                int TEXT_Y = y + (row - (animSubTick << 2)) * lineSpacing;
                // A false result means the text did not fit, either past the 160-pixel screen
                // bottom or after endY lines. True means the whole entry was drawn.
                if (TEXT_Y > 160) {
                    return false;
                }

                if (TEXT_Y >= 0 && (endY < 0 || (endY >= 0 && row >= (animSubTick << 2)))) {
                    drawText(graphics, item, fromY, yEop, x, TEXT_Y, anchor, align, backBox);
                }

                // Prepare for next line:
                fromY = yEop + 1;
                i = yEop;
                row++;
                if (endY >= 0 && (row - (animSubTick << 2)) >= endY && ch != -1) {
                    return false;
                }
            }
            i++;
            start++;
        }
        return true;
    }

    private static int byteCharWidth(byte b, int flags) {
        SpriteSheet font;
        int sign = 1;

        // Flag 0x4000 selects the second font and spaces glyphs one pixel tighter instead of one
        // pixel wider.
        if ((flags & 0x4000) != 0) {
            font = Game.effects[1];
            sign = -1;
        } else {
            font = Game.effects[0];
        }

        if (b >= 0 && b < 127) {
            int code = mapByteCode(b, flags);
            return font.glyphWidth(code) + sign;
        }
        // Bytes outside 0..126 get a fixed width of 4.
        return 4;
    }

    private static int charWidth(char c, int flags) {
        SpriteSheet font;
        int sign = 1;

        if ((flags & 0x4000) != 0) {
            font = Game.effects[1];
            sign = -1;
        } else {
            font = Game.effects[0];
        }

        int frame = mapCharCode(c, flags);
        return font.glyphWidth(frame) + sign;
    }

    private static int mapByteCode(byte b, int flags) {
        int code = b & 0xFF;

        // 1) 0–35 → +68 dönüşümü (flags & 2 veya b >= 26)
        if (code < 36 && ((flags & 2) != 0 || b >= 26)) {
            return (byte) (b + 68);
        }

        // 2) 68–93 → 0–25 dönüşümü (flags & 1)
        if (code >= 68 && b < 94 && (flags & 1) != 0) {
            return (byte) (b - 68);
        }

        return code;
    }

    private static int mapCharCode(char ch, int flags) {
        byte code = (byte) ch;

        if (ch >= 'a' && ch <= 'z') {
            // küçük harfler → 0–25 arası
            code -= 97;
        } else if (ch >= 'A' && ch <= 'Z') {
            // büyük harfler → 68–93 arası
            code = (byte) ((ch - 65) + 68);
        } else if (ch >= '0' && ch <= '9') {
            // sayılar → 26–35
            code = (byte) ((ch - 48) + 26);
        } else if (ch >= '!' && ch <= '/') {
            // özel karakterler → 36–50 arası
            code = (byte) (36 + ch - 33);
            // '*' overrides its range slot and uses frame 104.
            if (ch == '*') code = (byte) 104;
        } else {
            switch (ch) {
                case '_':
                    code = (byte) 62;
                    break;
                case '.':
                    code = (byte) 49;
                    break;
                case ' ':
                    code = (byte) 63;
                    break;
                case '-':
                    code = (byte) 48;
                    break;
                case '<':
                    code = (byte) 53;
                    break;
                case '>':
                    code = (byte) 54;
                    break;
                default:
                    // hiçbir özel durum yoksa ham değerini kullanırız
                    break;
            }
        }

        return mapByteCode(code, flags);
    }

    private static String decodeString(int stringId) {
        textBuffer.delete(0, 64);
        if (stringId >= 0 && stringId < glyphOffsets.length) {
            int pos = glyphOffsets[stringId];
            while (glyphData[pos] != -1) {
                int bv = glyphData[pos] & 0xFF;
                char c = ' ';
                // Both letter ranges decode to capitals. Unlisted bytes become spaces. Reading
                // stops only at a -1 byte.
                if (bv >= 0x00 && bv <= 0x19) {
                    c = (char) ('A' + bv);
                } else if (bv >= 0x44 && bv <= 0x5D) {
                    c = (char) ('A' + (bv - 0x44));
                } else if (bv >= 0x24 && bv <= 0x32) {
                    c = (char) ('!' + (bv - 0x24));
                } else if (bv == 0xA8) {
                    c = 0x00ED;
                } else if (bv == 0x54) {
                    c = 0x00DC;
                } else if (bv == 0x94) {
                    c = 0x00D9;
                } else if (bv == 0xB4) {
                    c = 0x00DA;
                } else if (bv == 0x74) {
                    c = 0x00DB;
                }
                textBuffer.append(c);
                pos++;
            }
        }
        return textBuffer.toString();
    }

    private static void writeNumber(int num) {
        int i = 12;
        while (num >= 10) {
            // Digits are stored as 26 + digit, the same codes mapCharCode gives '0'..'9'. For 407
            // it appends 30, 26, 33. The -1 terminator is left at digitPos, so the next call
            // writes over it. Twelve slots hold any int.
            numberDigits[--i] = (byte) ((num % 10) + 26);
            num /= 10;
        }
        numberDigits[--i] = (byte) (num + 26);
        System.arraycopy(numberDigits, i, numberBuffer, digitPos, 12 - i);
        digitPos += 12 - i;
        numberBuffer[digitPos] = -1;
    }

    private static int drawGlyphsAt(Graphics g, int id, int x, int y, int flags, int colorIndex, int effect) {
        return drawText(g, id, 0, 400, x, y, flags, colorIndex, effect);
    }

    private static int drawString(Graphics g, String str, int x, int y, int flags, int colorIndex, int effect) {
        byte[] bytes;
        if (str == null || str.length() <= 0) {
            return x;
        }
        // getBytes uses the platform default encoding, so a non-ASCII character may become several
        // bytes.
        bytes = str.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) mapCharCode((char) bytes[i], colorIndex);
        }
        return drawTextLine(g, bytes, 0, bytes.length, x, y, flags, colorIndex, effect);
    }
    /**
     * -1 matches no layer id.
     */
    public static byte activeLayer = -1;
    public static Image backgroundImage;
    public static byte gameState = 1;
    public static int shakeStep = 2;
    public static int viewTop;
    public static Random random = new Random();
    public static byte currentState;
    public static Player effectLayer;
    public static byte defaultAction;
    public static int actorCount;
    public static int digitPos = 0;
    public static SpriteSheet activeFont = null;
    public static Sprite hudPanel;
    public static StringBuffer textBuffer = new StringBuffer(64);
    public static int frameCount = 0;
    public static int flagBits = 0;
    public static SpriteSheet[] effects;
    public static Sprite doorSprite;
    public static int viewHeight;
    public static byte[] numberDigits = new byte[12];
    public static byte[] numberBuffer = new byte[400];
    public static int columnIndex = 0;
    public static int animFrame2 = 0;
    public static int itemCount;
    public static int cursorIndex = 0;
    public static int[] digitBuffer;
    public static int collisionCount;
    public static boolean finished = false;
    public static boolean finished2 = false;
    public static boolean needsRedraw = false;
    public static int drawFlags = 0;
    public static Sprite[] sprites;
    public static short[][] cellCodes;
    public static int activeTrigger;
    public static short cameraX;
    public static Sprite cursorSprite;
    public static int menuScroll;
    public static Sprite cornerSprite;
    public static boolean snowEnabled = true;
    /**
     * Slot 0 drives the curtain transition, slot 1 the fade move, and slot 5 the collection flash.
     * Slot 2 is set when the flash ends.
     */
    public static int[] effectCounters = new int[6];
    public static boolean cameraLocked;
    public static byte[] dataBlock;
    public static Sprite[] actorList;
    public static Sprite selectedSprite;
    public static short cameraY;
    public static Sprite boardPanel;
    public static int spriteCapacity = 128;
    /**
     * snowCount must not exceed 120, the length of these arrays.
     */
    private static int[] snowX = new int[120];
    private static int[] snowY = new int[120];
    public static Spark[] hudItems;
    public static int cameraX2;
    public static int animFrame;
    public static Sprite[] activeSprites;
    private static int[] snowSpeed = new int[120];
    private static int[] snowSize = new int[120];
    private static byte[] snowType = new byte[120];
    public static int fadeStep = 1;
    private static boolean snowInitialized = false;
    public static int flashTimer;
    public static int dialogTimer;
    private static int snowTimer;
    public static byte[] glyphData;
    public static short[] glyphOffsets;
    public static short[] dataOffsets;
    public static Sprite backdrop;
    public static int actorCount2;
    public static int backdropCount;
    public static Sprite[] backdropSprites;
    public static final String[] imagePaths = {"/igp_2.png", "/igp_3.png", "/igp_4.png", "/igp_0.png", "/igp_icon1.png", "/igp_icon2.png", "/igp_icon3.png", "/igp_icon4.png"};
    public static Sprite backgroundSprite2;
    public static int finishedCount = 0;
    public static Sprite bossSprite;
    public static Sprite rootSprite = null;
    public static Sprite bannerSprite;
    public static int subStep = 1;
    public static int animSubTick;
    public static int snowCount = 20;
    public static int sparkTimer;
    public static short bottomItem;
}
