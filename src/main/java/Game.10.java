import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    public static Sprite activeSprite;
    public static Sprite focusSprite;
    public static Sprite cornerSprite;

    /** Current step of the horse memory game */
    public static int gameState = 0;

    public static int subState = 0;

    public static boolean paused = false;

    public static int[] tableValues;

    /** Used to set the current section state */
    public static byte currentState;

    public static byte previousState;

    public static int returnMode;

    /** Holds the loaded object sprites */
    public static Sprite[] sprites;

    public static short[][] levelTriggerCode;

    public static int selectedKey;

    public static int sectionIndex;

    public static Sprite[][] visibleEntities;

    public static int scrollX;

    public static int scrollY;

    public static Random random = new Random();

    public static byte activeLayer = -1;

    public static int animFrame2 = 0;

    public static int viewHeight;

    public static int viewY;

    /** Decoded images */
    public static Image[] images;

    /** Decoded sprite sheets */
    public static SpriteSheet[] spriteSheets;

    /** Default values of each sprite definition */
    public static short[][] spriteDefs;

    public static int offsetX;

    public static int offsetY;

    public static int animTimer = 0;

    /** Used to read chunk of data */
    public static InputStream inputStream;

    /** Used to read chunk of data */
    public static DataInputStream dataStream;

    public static int loadStep = 0;

    public static int digitPos = 0;

    public static int tickCount;

    public static int flashCounter = 0;

    public static SpriteSheet font_small = null;

    public static int columnIndex = 0;

    public static byte lastScene;

    public static int[] effectCounters = new int[6];

    public static int animFrame;

    public static short actionButton;

    public static short bottomItem;

    public static Sprite auxSpriteO;

    public static int progressLevel;

    public static int difficulty;

    /** Extra horses added to the row on each round */
    public static final int[] rowCounts;

    public static int baseCount;

    /** Board positions the player has to repeat */
    public static int[] sequence;

    public static int questionIndex;

    public static Sprite cursorSprite2;
    public static Sprite tailSprite;
    public static Sprite flashSprite;
    public static Sprite[] jockeySprites;
    public static Sprite[] horseSprites;

    public static int roundIndex;

    public static int livesLeft;

    public static int flashTimer;

    public static boolean wrongGuess;

    public static int flashInterval;

    public static int appearanceMode;

    public static int meterTarget;

    public static int meterStep;

    public static int[] menuItems;

    public static int endTimer;

    /** Holds the last pressed key bit */
    public static int heldKeys;

    /**
     * Prepares the sprites and counters of the horse memory game.
     */
    private static void initSprites() {
		int jockeyId = 0;
		int horseId = 0;
		int flashId = 0;
		// A later sprite of the same kind overrides an earlier one. With none found, index 0 is
		// used.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].kind == 42)
				horseId = i;
			else if (sprites[i].kind == 36)
				jockeyId = i;
			else if (sprites[i].kind == 15)
				flashId = i;
		}
		cursorSprite2 = sprites[horseId].copyAt(0, 0, 0, 0, false);
		tailSprite = sprites[horseId].copyAt(0, 0, 0, 0, false);
		flashSprite = sprites[flashId].copyAt(0, 0, 0, 0, false);
		jockeySprites = new Sprite[3];
		for (int i = 0; i < 3; i++) {
			jockeySprites[i] = sprites[jockeyId].copyAt(0, 0, 0, 0, false);
		}
		horseSprites = new Sprite[8];
		for (int i = 0; i < 8; i++) {
			horseSprites[i] = sprites[horseId].copyAt(0, 0, 0, 0, false);
		}
		questionIndex = 0;
		roundIndex = 0;
		livesLeft = 3;
		gameState = 0;
		flashTimer = 0;
		meterTarget = 0;
		// The font sheet is loaded only once and reused on later restarts.
		if (font_small == null) {
			inputStream = "/i".getClass().getResourceAsStream(
					"/candidate_horse.gli");
			dataStream = new DataInputStream(inputStream);
			font_small = new SpriteSheet();
			font_small.load(dataStream);
			try {
				dataStream.close();
				dataStream = null;
			} catch (IOException ioe) {
			}
			font_small.setRange(0, 1);
		}
	}

    /**
     * Draws the horses at their board positions.
     */
    private static void drawHorses(final Graphics graphics) {
		for (int i = 0; i < Config.positions.length; i++) {
			if (Config.positions[i][0] != 0 && Config.positions[i][1] != 0) {
				// Positions with a zero coordinate are not drawn. The first seven positions use
				// anim 6 and the rest use anim 7.
				if (i < 7) {
					cursorSprite2
							.setAnimAt(6, roundIndex, Config.positions[i][0],
									Config.positions[i][1]);
				} else {
					cursorSprite2
							.setAnimAt(7, roundIndex, Config.positions[i][0],
									Config.positions[i][1]);
				}
				cursorSprite2.drawFrame(graphics, true);
			}
		}
	}

    /**
     * Draws the row of answer horses; a failed answer costs one jockey.
     */
	private static void drawHorseRow(
			final Graphics graphics,
			final int fromIdx,
			final int toIdx,
			final int pose) {
		// The row length indexes horseSprites, so baseCount + rowCounts[roundIndex] must stay at
		// or below 8. Horses before fromIdx are drawn only while a result animation runs.
		for (int i = 0; i < (baseCount + rowCounts[roundIndex]); i++) {
			if (horseSprites[i].animId == 11
					&& !horseSprites[i].animDone) {
				horseSprites[i].advanceAnim(false);
				horseSprites[i].drawFrame(graphics, true);
			} else if (horseSprites[i].animId == 10) {
				if (!horseSprites[i].animDone) {
					horseSprites[i].advanceAnim(false);
					horseSprites[i].drawFrame(graphics, true);
				} else {
					// Needs livesLeft of at least 1. The rightmost remaining jockey plays out and
					// is removed, then state 3 decides whether to retry or end.
					if (jockeySprites[livesLeft - 1].animId != 1) {
						jockeySprites[livesLeft - 1]
								.setAnimAt(
										1,
										0,
										90 + (livesLeft - 1) * 15,
										18);
					}
					// Only this jockey advances its animation. The others are drawn still by
					// drawJockeys.
					jockeySprites[livesLeft - 1]
							.advanceFrame();
					if (jockeySprites[livesLeft - 1].animDone) {
						livesLeft--;
						gameState = 3;
					}
				}
			} else if (i >= fromIdx && i < toIdx) {
				// Centres a row of horses spaced 16 px on the 128 px screen. Example: 5 horses
				// give (128 - 64) >> 1 = 32, so they sit at x 32 to 96.
				final int startX = (128 - ((baseCount
						+ rowCounts[roundIndex] - 1) *
						16)) >> 1;
				horseSprites[i].pose = pose;
				horseSprites[i].setAnimAt(
						9,
						0,
						startX + (i * 16),
						142);
				horseSprites[i].drawFrame(graphics, true);
			}
		}
	}

    private static void runStateMachine(Graphics graphics) {
		drawJockeys(graphics);
		switch (gameState) {
		case 0:
			drawHorses(graphics);
			flashTimer++;
			// Waits 10 frames with the board shown before picking the sequence.
			if (flashTimer == 10) {
				if (roundIndex == 0) {
					sequence = new int[8];
					for (int i = 0; i < 8; i++) {
						int nextOriginActionItem;
						// Draws 1..6 and remaps 2 to 7 and 3 to 9, so a flash only lands on
						// positions 1, 4, 5, 6, 7 or 9. Keys for positions 0, 2, 3 and 8 can
						// therefore never be a correct answer.
						if ((nextOriginActionItem = 1 + Math
								.abs(random.nextInt() % 6)) == 2) {
							nextOriginActionItem = 7;
						}
						if (nextOriginActionItem == 3) {
							nextOriginActionItem = 9;
						}
						if (i > 0)
							if (sequence[i - 1] == nextOriginActionItem) {
								// Stepping a repeat gives 1→9, 4→6, 5→1, 6→7, 7→9 and 9→5, always
								// a different position. So two consecutive flashes never share a
								// position.
								nextOriginActionItem = 1 + ((nextOriginActionItem + 1) % 6);
								if (nextOriginActionItem == 2) {
									nextOriginActionItem = 7;
								}
								if (nextOriginActionItem == 3) {
									nextOriginActionItem = 9;
								}
							}
						sequence[i] = nextOriginActionItem;
					}
				} else {
					// Later rounds keep the positions already shown and only append new ones from
					// the previous row length. Reading sequence[i - 1] needs that start index to
					// be at least 1.
					for (int i = baseCount + rowCounts[roundIndex - 1]; i < 8; i++) {
						int nextOriginActionItem;
						if ((nextOriginActionItem = 1 + Math
								.abs(random.nextInt() % 6)) == 2) {
							nextOriginActionItem = 7;
						}
						if (nextOriginActionItem == 3) {
							nextOriginActionItem = 9;
						}
						if (sequence[i - 1] == nextOriginActionItem) {
							nextOriginActionItem = 1 + ((nextOriginActionItem + 1) % 6);
							if (nextOriginActionItem == 2) {
								nextOriginActionItem = 7;
							}
							if (nextOriginActionItem == 3) {
								nextOriginActionItem = 9;
							}
						}
						sequence[i] = nextOriginActionItem;
					}
				}
				flashCounter = 1;
				questionIndex = 0;
				gameState = 1;
				return;
			}
			break;
		case 1:
			drawHorseRow(graphics, 0, baseCount
					+ rowCounts[roundIndex], 1);
			drawGlyphsAt(graphics,
					92,
					64, 5,
					17,
					4096, 0);
			drawHorses(graphics);
			// Every flashInterval-th tick is a blank gap that advances to the next position, and
			// the other ticks flash the current one. Example: with 4, ticks 1-3 flash and tick 4
			// moves on. flashInterval must not be zero.
			if ((flashCounter % flashInterval) == 0) {
				questionIndex++;
				if (questionIndex >= (baseCount + rowCounts[roundIndex])) {
					gameState = 2;
					questionIndex = 0;
				}
			} else {
				flashSprite.setAnimAt(
						sequence[questionIndex],
						0,
						Config.positions[sequence[questionIndex]][0],
						Config.positions[sequence[questionIndex]][1]);
				flashSprite.drawFrame(graphics, true);
			}
			flashCounter++;
			break;
		case 2: {
			drawHorses(graphics);
			drawHorseRow(graphics, questionIndex,
					baseCount + rowCounts[roundIndex], 0);
			drawGlyphsAt(graphics,
					93,
					64, 5,
					17,
					4096, 0);
			final int startX = (128 - ((baseCount
					+ rowCounts[roundIndex] - 1) *
					16)) >> 1;
			for (int i = 0; i < questionIndex; i++) {
				flashSprite.setAnimAt(
						sequence[i],
						0,
						startX + (i * 16),
						142);
				flashSprite.drawFrame(graphics, true);
			}
			// 16368 covers exactly the key bits 16 through 8192 handled by keyToIndex. Once a
			// wrong guess is made, input is ignored until state 3 clears it.
			if (isActionPressed(16368, false) && !wrongGuess) {
				flashSprite.setAnimAt(
						keyToIndex(heldKeys),
						0,
						startX + (questionIndex * 16),
						142);
				flashSprite.drawFrame(graphics, true);
				// Pressing several keys at once gives -1 from keyToIndex, which never matches and
				// counts as a wrong guess.
				if (keyToIndex(heldKeys) == sequence[questionIndex]) {
					horseSprites[questionIndex].setAnim(11);
					questionIndex++;
					if (questionIndex >= (baseCount + rowCounts[roundIndex])) {
						// Starts at -1 so state 4 first advances to 0. Marking the tail done makes
						// that first step happen on the very next frame.
						questionIndex = -1;
						tailSprite.animDone = true;
						gameState = 4;
						playSound(0, 1);
					}
				} else {
					horseSprites[questionIndex].setAnim(10);
					wrongGuess = true;
				}
				// Clears the key so the same press is not judged again next frame.
				heldKeys = 0;
				return;
			}
			break;
		}
		case 3:
			wrongGuess = false;
			if (roundIndex == 3) {
				gameState = 7;
				flashCounter = 0;
				// Shortens the flash by 2 each time the game is beaten, never going below 1: 5, 3,
				// then 1.
				if (flashInterval >= 3) {
					flashInterval -= 2;
				}
			} else if (livesLeft <= 0) {
				menuItems = new int[1];
				menuItems[0] = 95;
				endTimer = 1;
				gameState = 5;

				playSound(3, 1);
				return;
			} else {
				flashTimer = 0;
				for (int i = 0; i < baseCount + rowCounts[roundIndex]; i++) {
					horseSprites[i].setAnim(9);
				}
				gameState = 0;
			}
			break;
		case 4:
			drawHorses(graphics);
			if (questionIndex < (baseCount + rowCounts[roundIndex])) {
				if (tailSprite.animDone) {
					questionIndex++;
					if (questionIndex >= (baseCount + rowCounts[roundIndex])) {
						// Clamps the index to the last position so the tail animation below still
						// reads a valid sequence entry. roundIndex stops at 3, which state 3
						// treats as a win.
						questionIndex = (baseCount + rowCounts[roundIndex]) - 1;
						roundIndex++;
						if (roundIndex > 2)
							roundIndex = 3;
						gameState = 3;
					}
					tailSprite.setAnimAt(12,
							0, Config.positions[sequence[questionIndex]][0],
							Config.positions[sequence[questionIndex]][1]);
					tailSprite.animDone = false;
				}
				tailSprite.advanceFrame();
				tailSprite.drawFrame(graphics, true);
				return;
			}
			break;
		case 5:
			setScreen((byte) 11);
			break;
		case 7:
			drawSparks(graphics);
			// The sound changes only on the first frame of the win state. The menu follows after
			// 30 frames.
			if (flashCounter == 1) {
				deallocateSound(-1);
				playSound(2, 1);
			}
			flashCounter++;
			if (flashCounter >= 30) {
				endTimer = 0;
				gameState = 5;
				menuItems = new int[2];
				menuItems[0] = 112;
				endTimer = 0;
				// Taken before the increment, so it is two less than the old baseCount.
				appearanceMode = baseCount - 2;
				baseCount++;
				// Caps the horse count so the longest round still fits in the 8 horse sprites. At
				// the cap the second menu item is -1 instead of 94.
				if (baseCount + rowCounts[2] > 8) {
					baseCount = 8 - rowCounts[2];
					menuItems[1] = -1;
					return;
				}
				menuItems[1] = 94;
				return;
			}
			break;
		default:
			break;
		}
	}

    private static void drawJockeys(final Graphics graphics) {
		for (int i = 0; i < livesLeft; i++) {
			if (jockeySprites[i].animId != 1) {
				// Jockeys sit 15 px apart from x 90: 90, 105 and 120 for three lives.
				jockeySprites[i].setAnimAt(1, 0, 90 + (i * 15), 18);
			}
			jockeySprites[i].drawFrame(graphics, true);
		}
	}

    /**
     * Maps a single key bit to a board position, -1 for any other value.
     */
	private static int keyToIndex(int key) {
		switch (key) {
			case 16:
				return 0;
			case 32:
				return 1;
			case 64:
				return 2;
			case 128:
				return 3;
			case 256:
				return 4;
			case 512:
				return 5;
			case 1024:
				return 6;
			case 2048:
				return 7;
			case 4096:
				return 8;
			case 8192:
				return 9;
		}
		return -1;
	}

    /**
     * Draws the progress meter, sliding its marker towards the new value
     * @param graphics graphics context
     * @param value This index goes from 0 to 100 (percent)
     */
    private static void drawMeter(final Graphics graphics, final int value) {
        Sprite.clipActive = true;

        // Maps a 0..100 percent onto the 86 pixel bar. Example: 50 gives 4300 / 100 = 43 pixels.
        final int maxOffset = (value * 86);
        final int nextValue = maxOffset / 100;
        int drawX = 0;
        int drawY = 0;

        // Any other layer draws the meter at 0, 0.
        if (Game.activeLayer == 3) {
            drawX = 21;
            drawY = 130;
        } else if (Game.activeLayer == 2) {
            drawX = 21;
            drawY = 13;
        }

        // Draw meter empty
        Game.auxSpriteO.setAnimAt(3, 0, drawX, drawY);

        Sprite.clipRect[0] = drawX ;
        Sprite.clipRect[1] = drawY;
        Sprite.clipRect[2] = nextValue;
        Sprite.clipRect[3] = 5;
        Game.auxSpriteO.drawFrame(graphics, true);

        // Draw meter dark empty
        Game.auxSpriteO.playAnim(2, 0);

        Sprite.clipRect[0] = drawX + nextValue;
        Sprite.clipRect[1] =  drawY;
        Sprite.clipRect[2] = 86 - nextValue;
        Sprite.clipRect[3] = 5;
        Game.auxSpriteO.drawFrame(graphics, true);
        Sprite.clipActive = false;

        // Draw meter change
        if (meterTarget != nextValue) {
            Sprite.clipActive = true;
            // The gap between the old and new fill uses anim 4 when the value dropped and anim 3
            // when it grew.
            Game.auxSpriteO.setAnimAt(meterTarget > nextValue ? 4 : 3, 0, drawX,  drawY);
            final int minBar = Math.min(meterTarget, nextValue);
            Sprite.clipRect[0] =  drawX + minBar;
            Sprite.clipRect[1] =  drawY;
            Sprite.clipRect[2] =  Math.abs(nextValue - meterTarget);
            Sprite.clipRect[3] = 5;
            Game.auxSpriteO.drawFrame(graphics, true);
            Sprite.clipActive = false;
            // Slides the marker from the old value to the new one over five frames. Example: from
            // 0 to 43 it is drawn at 0, 8, 17, 25 and 34, then meterTarget becomes 43.
            final int spriteMove = Math.min(86, (meterTarget + (((nextValue - meterTarget) * meterStep) / 5)));
            Game.auxSpriteO.setAnimAt(0, Game.animFrame2,  drawX + spriteMove , drawY);
            ++meterStep;
            if (meterStep == 5) {
                meterTarget = nextValue;
                meterStep = 0;
            }
        } else {
            Game.auxSpriteO.setAnimAt(0, Game.animFrame2, drawX + Math.min(nextValue, 86), drawY);
        }
		Game.auxSpriteO.drawFrame(graphics, true);
    }

    /**
     * Draws a time given in seconds as two-digit minutes and seconds.
     */
    private static void drawTime(
            final Graphics graphics,
			final int time,
			int x,
			final int y,
			final int fontIndex,
			final int flags,
			final int anchor) {
		int _x = x;

		// Minutes
		if ((time / 60) < 10) {
			// Pad with 0
			_x = drawGlyphsAt(graphics, 81, _x, y, fontIndex,
					flags, anchor);
		}
		// digitPos is reset so each number is written from the start.
		digitPos = 0;
		writeNumber(time / 60);
		_x = drawGlyphsAt(graphics, 88,
				drawGlyphsAt(graphics, -2, _x, y, fontIndex, flags,
						anchor) + 2,
				y, fontIndex, flags, anchor);

		// Seconds
		if ((time % 60) < 10) {
			_x = drawGlyphsAt(graphics, 81, _x, y, fontIndex, flags,
					anchor);
		}
		digitPos = 0;
		writeNumber(time % 60);
		drawGlyphsAt(graphics, -2, _x + 2, y, fontIndex, flags,
				anchor);
	}

    private static void runMenu(final Graphics graphics) {
		graphics.setClip(0, viewY, Config.screenWidth, viewHeight);

		int value = 0;
		if (currentState == 18) {
			value = progressLevel;
		} else if (currentState == 17) {
			value = difficulty;
		} else if (currentState == 19) {
			value = appearanceMode;
		}
		// A paused section with endTimer 0 resumes its level before anything is drawn.
		if (endTimer == 0 && paused) {
			paused = false;
			selectedKey = levelTriggerCode[selectedKey][3];
			startLevel(levelTriggerCode[selectedKey][0]);
			animTimer = 0;
			setScreen((byte) 21);
			setGameState((byte) 0, 0);
			return;
		}

		paintMap(graphics);

		if (endTimer == 0 && value >= 4
				&& isActionPressed(393728, true)) {
			deallocateSound(-1);
			if (lastScene == 29) {
				startLevel(-1);
				columnIndex = 0;
				setScreen((byte) 2);
			} else {
				startLevel(1);
				animTimer = 0;
				setScreen((byte) 21);
			}
		} else if (!(endTimer == 1 ||
				endTimer == 0) ||
				value >= 4 ||
				!isActionPressed(393728, true)) {
			if (endTimer == 2 &&
					isActionPressed(65536, true)) {
				deallocateSound(-1);
				setScreen((byte) 0);
				endTimer = returnMode;
			} else if ((endTimer == 2 &&
					isActionPressed(131072, true)) ||
					(endTimer != 2 &&
							isActionPressed(65536, true) && (value < 4))) {
				deallocateSound(-1);
				if (lastScene == 29) {
					startLevel(-1);
					columnIndex = 1;
					setScreen((byte) 2);
					return;
				} else if (paused) {
					paused = false;
					selectedKey = levelTriggerCode[selectedKey][3];
					startLevel(levelTriggerCode[selectedKey][0]);
					animTimer = 0;
					setScreen((byte) 21);
					return;
				} else {
					startLevel(1);
					animTimer = 0;
					setScreen((byte) 21);
					return;
				}
			}
		} else {
			// Reached only when endTimer is 0 or 1, value is below 4 and the action is pressed. It
			// restarts the current section at its start.
			deallocateSound(-1);
			flashCounter = -1;
			returnMode = -1;
			meterTarget = 0;
			if (currentState == 18) {
                resetGame();
			} else if (currentState == 17) {
				Game.animFrame = 1231;
				flashCounter = 0;
			} else if (currentState == 19) {
				Game.animFrame = 1230;
				initSprites();
				flashCounter = -1;
			}
			setScreen((byte) 0);
		}

		// The panel grows 11 px per item, while items are drawn 9 px apart from y 66.
		drawPanel(graphics, 4, 60, 120,
				10 + (menuItems.length * 11), 1);
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 128, 160);

		int drawY = 66;
		for (int i = 0; i < menuItems.length; i++) {
			int x = drawGlyphsAt(graphics, menuItems[i], 64, drawY, 17, 4096, 1);
			if (menuItems[i] == 94) {
				drawScreen(graphics, value + 1, x - 15, drawY, 36, 4096, 1);
			}
			drawY += 9;
		}

		if (endTimer == 0)
			drawSparks(graphics);

		// At a value of 4 or more with endTimer 0, no action button is offered.
		if (value >= 4 && endTimer == 0) {
			actionButton = -1;
			bottomItem = 9;
		} else {
			actionButton = 17;
			bottomItem = 16;
		}

		drawStatusIcons(graphics);
	}

    /**
     * Check if the specified flag bit is enabled
     *
     * @param value The value to analyse
     * @param bitmask The bitmask to compare
     * @return 1 if it is enabled, 0 otherwise
     */
    private static int isFlagSet(final int value, final int[] bitmask) {
        // Ids 0-31 use word 0, 32-63 word 1 and 64 and up word 2; negative ids are never set. Java
        // uses only the low five bits of a shift count, so ids above 95 land on an earlier bit of
        // word 2.
        if ( (value >= 0) && (value < 32) && ((bitmask[0] & (1 << (value))) != 0)) {
            return 1;
        } else if ( (value >= 32) && (value <  64) && ((bitmask[1] & (1 << (value - 32))) != 0)) {
            return 1;
        } else if ( (value >= 64) && ((bitmask[2] & (1 << (value - 64))) != 0)) {
            return 1;
        }
        return 0;
    }

    /**
     * Packs a list of bit indexes into a three-word bitmask
     *
     * @param bits List of bits
     * @return The bitmask
     */
    private static int[] buildBitmask(final int[] bits) {
        final int[] bitmask = {0, 0, 0};
        // Example: bit 40 sets bit 8 of word 1. Negative entries are ignored.
        for (int bit : bits) {
            if (bit >= 0 && bit < 32) {
                bitmask[0] |= (1 << bit);
            } else if (bit >= 32 && bit < 64) {
                bitmask[1] |= (1 << (bit - 32));
            } else if (bit >= 64) {
                bitmask[2] |= (1 << (bit - 64));
            }
        }
        return bitmask;
    }

    /**
     * Load and decode one image resource of this game
     *
     * @param bitmask Used to load what resources are allowed to load
     * @param dataStream Data stream used to decode the packed list of images
     * @return true if a resource was read or skipped, false at the end marker or on error
     */
    private static boolean loadImages(final int[] bitmask, final DataInputStream dataStream) {
        // Returns false on the end marker and on any exception alike, so a read error simply ends
        // the list.
        try {
            System.gc();

            final int imageId, encodingType, dataLength;

            // Id 255 marks the end of the list
            if ((imageId = readValue(dataStream, 3)) == 255)
                return false;
            encodingType = readValue(dataStream, 3);
            dataLength = readValue(dataStream, 4);

            if (isFlagSet(imageId, bitmask) == 1) {
                // Loads sprite sheets
                if (encodingType == 1) {
                    Game.spriteSheets[imageId] =  new SpriteSheet();
                    Game.spriteSheets[imageId].load(dataStream);

                    int maxAnimID = 15;
                    // Sheet 0 gets its full frame range; every other sheet gets 0 to 15.
                    if (imageId == 0)
                        maxAnimID = Game.spriteSheets[imageId].frameTotal;

                    Game.spriteSheets[imageId].setRange(0, maxAnimID);

                } else if (encodingType == 5) {
                    // Palette indexed image
                    final int width, height, paletteLen;
                    width = readValue(dataStream, 4);
                    height = readValue(dataStream, 4);

                    // Index palette data
                    final int[] pal = new int[paletteLen = readValue(dataStream, 3)];
                    for (int i = 0; i < paletteLen; i++)
                        pal[i] = readValue(dataStream, 2);

                    // Image data
                    final byte[] idata = readBytes(dataStream, width * height);
                    final int[] rgbData = new int[width * height];

                    for (int i = 0; i < rgbData.length; i++)
                        rgbData[i] = pal[idata[i]];

                    Game.images[imageId] = Image.createRGBImage(rgbData, width, height, true);
                } else {
                    // Encoded image file
                    final byte[] data = new byte[dataLength];
                    dataStream.read(data);

                    Game.images[imageId] = Image.createImage(data, 0, data.length);
                }
            } else {
                // Skips the data to further decode
                dataStream.skip(dataLength);
            }

            return true;
        } catch(final Exception exception) {
            return false;
        }
    }

    /**
     * Load and decode one sprite data resource
     *
     * @param bitmask the bit mask id list to decoding
     * @return true if a resource was read or skipped, false at the end marker or on error
     */
    private static boolean loadSpriteData(final int[] bitmask, final DataInputStream dataStream) {
        try {
            final int spriteID;

            // Id 255 marks the end of the list
            if ((spriteID = readValue(dataStream, 3)) == 255)
                return false;
            final int dataLength = readValue(dataStream, 4);

            if (isFlagSet(spriteID, bitmask) == 1) {
                Sprite.spriteTypes[spriteID] = readValue(dataStream, 0);
                final int frameCount, frameType;
                int frameStart, frameBlock;
                int animLen;

                // Frame rectangle tables, the sprite id 0 uses 5 bytes per command instead of 4
                if (spriteID == 0) {
                    frameCount = readValue(dataStream, 4);
                    frameType = 5;
                } else {
                    frameCount = readValue(dataStream, 3);
                    frameType = 4;
                }

                // Four bytes per frame rectangle.
                Sprite.frameRects[spriteID] = readBytes(dataStream, frameCount << 2);

                // Frame Command tables
                animLen = readValue(dataStream, 3);

                Sprite.frameStarts[spriteID] = new short[animLen + 1];
                frameStart = 0;

                // Builds running offsets into the command bytes, starting at 0. Example: counts 2
                // and 3 with 4 bytes per command give 0, 8 and 20, and 20 bytes are read. Offsets
                // are stored as short.
                for (int j = 1; j <= animLen; j++) {
                    frameStart += readValue(dataStream, 3) * frameType;
                    Sprite.frameStarts[spriteID][j] = (short) frameStart;
                }

                Sprite.frameCommands[spriteID] = readBytes(dataStream, frameStart);
                System.gc();
                animLen = readValue(dataStream, 3);
                // Frame image tables
                Sprite.animStarts[spriteID] = new short[animLen + 1];
                frameBlock = 0;

                // Running offsets of one byte per entry into the frame image bytes.
                for (int j = 1; j <= animLen; j++) {
                    frameBlock += readValue(dataStream, 3);
                    Sprite.animStarts[spriteID][j] = (short) frameBlock;
                }
                Sprite.frameImages[spriteID] = readBytes(dataStream, frameBlock);
            } else {
                // Skips the data to further decode
                dataStream.skip(dataLength);
            }

            return true;
        } catch(final Exception exception) {
            return false;
        }
    }

    /**
     * Decodes a sprite object by reading its binary data from the specified memory of section load
     *
     * @param objectId The object identifier.
     * @param dataStream The input stream used to read the sprite data.
     * @param size The group cell size.
     * @return The sprite decoded. Normally cast this to Player or Gate.
     */
    private static Sprite readSprite(
            final int objectId,
            final DataInputStream dataStream,
            int size) throws IOException {
        Sprite sprite;
        final short flags;
        final int spriteId = readValue(dataStream, 3);
        final int cid = readValue(dataStream, 3);

        // size counts the record bytes still unread: two for the two ids, two for explicit flags,
        // one for an explicit anim, eight for bounds and four for the position. What is left is
        // read as two-byte attribute words.
        size -= 2;
        // Explicit flags follow when any bit above the low seven is set
        if ((cid & 0xFFFFFF80) != 0) {
			flags = (short) readValue(dataStream, 1);
			size -= 2;
        } else {
            flags = spriteDefs[spriteId][0];
        }

        // Player takes precedence over Gate when both flags are set. Only plain sprites on layer 0
        // become cornerSprite, and the last one read wins.
        if ((flags & 0x1000) != 0) {
			sprite = new Player();
		} else if ((flags & 0x100) != 0) {
			sprite = new Gate();
		} else {
			sprite = new Sprite();
			if ((flags & 0x2000) != 0 && activeLayer == 0) {
				cornerSprite = sprite;
			}
		}
		sprite.spawnId = (short) objectId;
		sprite.flags = flags & 0xFFFF;
		sprite.animSet = (byte) spriteDefs[spriteId][1];

		if ((cid & 64) != 0) {
			sprite.animId = (byte) readValue(dataStream,
					3);
			--size;
		} else {
			sprite.animId = (byte) spriteDefs[spriteId][2];
		}

		sprite.bounds = new short[4];

		// This flag has an specific collision bounding box?
		if ((cid & 32) != 0) {
			sprite.bounds[0] = (short) readValue(dataStream, 1);
			sprite.bounds[1] = (short) readValue(dataStream, 1);
			sprite.bounds[2] = (short) readValue(dataStream, 1);
			sprite.bounds[3] = (short) readValue(dataStream, 1);
			size -= 8;
		} else {
            // Loads by default
			sprite.bounds[0] = spriteDefs[spriteId][3];
			sprite.bounds[1] = spriteDefs[spriteId][4];
			sprite.bounds[2] = spriteDefs[spriteId][5];
			sprite.bounds[3] = spriteDefs[spriteId][6];
		}
        // Position
		sprite.posX = (short) readValue(dataStream, 1);
		sprite.posY = (short) readValue(dataStream, 1);

		size -= 4;
        // Current object attributes
		sprite.attributes = new short[spriteDefs[spriteId].length - 7];
		System.arraycopy(spriteDefs[spriteId], 7, sprite.attributes, 0,
				spriteDefs[spriteId].length - 7);
        // Each remaining word holds an attribute index in bits 11-14, an 11-bit value and a sign bit
		for (int i = 0; i < (size >> 1); i++) {
			final int index, value = (short) readValue(dataStream, 1);
			sprite.attributes[(index = (value & 0x7800) >> 11)] =
                    (short)((value & 2047) >> 0);
			if ((value & -0x8000) != 0) {
				sprite.attributes[index] = (short) -sprite.attributes[index];
			}
		}
        // The first attribute is the object kind
		sprite.kind = sprite.attributes[0];
		return sprite;
	}

    /**
     * Sets the effect flags 2 to 4 on layers above 4.
     */
    private static void setDifficultyFlags() {
		// Only layers above 4 get these flags; lower layers leave the counters unchanged.
		if (activeLayer > 4) {
			effectCounters[4] = 1;
			effectCounters[3] = 1;
			effectCounters[2] = 1;
		}
	}

}
