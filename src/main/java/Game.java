import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable  {
	public static Sprite hudPanel;
	public static Sprite cannonSprite;
	public static Sprite cursorSprite;
	public static Sprite doorSprite;
	public static Sprite backdrop;
	public static Sprite boardPanel;
	public static Sprite bossSprite;
	public static Sprite selectedSprite;
	public static int drawFlags;
	public static Sprite bannerSprite;
	public static Sprite cornerSprite;
	public static GamePlayer effectLayer;
	public static int phase;
	public static int coins;
	public static boolean paused;
	public static boolean finished;
	public static byte gameState;
	public static int score;
	public static Image cursorImage;
	public static Image backgroundImage;
	public static final String[] imagePaths;
	public static Sprite bgSprite;
	public static int digitBuffer[];
	public static int backdropIndex;
	public static int itemCursor;
	public static int itemIds[];
	public static final String[][] serverUrls;
	public static byte currentState;
	public static byte defaultAction;
	public static int returnMode;
	public static Sprite sprites[];
	public static int mapWidth;
	public static int mapHeight;
	public static byte flags[];
	public static int tileSize;
	public static int tileShift;
	public static short cameraX;
	public static short cameraY;
	public static short maxCameraX;
	public static short maxCameraY;
	public static short viewport[] = new short[4];
	public static int spriteCapacity;
	public static Sprite spriteSlots[];
	public static int countdown;
	public static short cellCodes[][];
	public static short levelEntries[];
	public static byte levelData[];
	public static int firstLevel;
	public static int activeTrigger;
	public static int cameraX2;
	public static int cameraY2;
	public static boolean forceTransition;
	public static int frameCount;
	public static byte pieceStates[];
	public static byte currentSlot;
	public static short cellX[];
	public static short cellY[];
	public static Sprite spriteGrid[][];
	public static int collisionCount;
	public static int actorCount;
	public static int backdropCount;
	public static Sprite activeSprites[];
	public static Sprite backdropSprites[];
	public static Sprite actorList[];
	public static Random random = new Random();
	public static SpriteSheet effects[];
	public static Image logoImage; 
	public static byte activeLayer;
	public static int animFrame2;
	public static boolean isHidden;
	public static boolean isRunning;
	public static boolean cameraLocked;
	public static Image backBuffer;
	public static Graphics graphics;
	public static int viewHeight;
	public static int x;
	public static short levelCodes[];
	public static byte levelFlagsTable[];
	public static Image images[];
	public static SpriteSheet animations[];
	public static Image cursorImages[] = new Image[2];
	public static StringBuffer textBuffer = new StringBuffer(64);
	public static byte glyphData[];
	public static byte dataBlock[];
	public static short glyphOffsets[];
	public static short dataOffsets[];
	public static short spriteDefs[][];
	public static int panelWidths[] = new int[2];
	public static byte mapRows[][];
	public static int elapsedTicks;
	public static int auxCounter;
	public static byte musicData[];
	public static int animTimer;
	public static boolean loading;
	public static InputStream resourceStream;
	public static DataInputStream dataStream;
	public static int headerA[] = new int[3];
	public static int headerB[] = new int[3];
	public static int layoutA[][];
	public static int layoutB[][];
	public static int fadeTicks;
	public static long lastTickTime;
	public static byte numberBuffer[];
	public static int digitPos;
	public static boolean loadHeader;
	public static Image backgroundImage2;
	public static SpriteSheet animation;
	public static Image gameOverImage;
	public static int dialogTimer;
	public static int bestScore;
	public static int choiceIndex;
	public static int finishedCount;
	public static String enteredName;
	public  static int  keyRow;
	public  static int  keyColumn;
	public  static String  keyLabels[][];
	public static int nameHash;
	public static SpriteSheet activeFont;
	public static int pauseTimer;
	public static int revealProgress;
	public static int rank;
	public static int columnIndex;
	public static byte currentScreen;
	public static byte lastKey;
	public static byte lastScene;
	public static int loadingFrame;
	public static short selectedLevel;
	public static int introFrame;
	public static boolean hasEnding;
	public static int newCount;
	public static int rankOffset;
	public static Image downloadIcon;
	public static int flagBits;
	public static boolean wasPlayingBeforeHide;
	public static int playerIndex;
	public static long frameStartTime;
	public static int delayTicks;
	public static boolean needsRedraw;
	public static int shakeStep;
	private static int scrollX;
	private static int scrollY;
	private static int scrollWidth;
	private static int scrollHeight;
	private static int scrollSpeed;
	private static int scrollDelay;
	public static int flashTimer;
	public static int effectCounters[];
	public static int focusIndexX;
	public static int focusIndexY;
	public static int difficultyLevel;
	public static int pendingAction;
	private static int pointX[];
	private static int pointY[];
	private static int pointWidth[];
	private static int pointHeight[];
	private static byte pointKind[];
	private static int snowTimer;
	private static boolean snowInitialized;
	public static boolean snowEnabled;
	public static int snowCount;
	public static Spark hudItems[];
	public static int sparkTimer;
	public static Sprite rootSprite;
	public static int fadeStep;
	public static int subStep;
	public static int menuScroll;
	public static int cursorIndex;
	public static int animFrame;
	public static int itemCount;
	public static byte numberDigits[];
	public static byte markerText[];
	public static short actionButton;
	public static short bottomItem;
	public static int itemChoices[];
	public static int aiLevel;
	public static String sheetNames[][];
	public static short sheetTiles[][];
	public static Sprite boardFrame;
	public static Sprite pieceSprite;
	public static Sprite markerSprite;
	public static Sprite highlightSprite;
	public static int selectedPiece;
	public static int colCursor;
	public static int rowCount;
	public static Sprite arrowSprite;
	public static int targetColumn;
	public static int targetRow;
	public static int moveCount;
	public static Sprite pieceGrid[][];
	public static Sprite dragSprite;
	public static Sprite leftPieces[];
	public static Sprite rightPieces[];
	public static Sprite placedPieces[];
	public static int layerCount;
	public static int cellOffsets[][];
	public static int cellValues[][];
	public static int difficulty;
	public static int layerIndex;
	public static Sprite layerSprites[];
	public static int layerMapE[][];
	public static final byte initialBoard[][];
	public static int boardState[][];
	public static int boardColors[][];
	public static boolean blocked;
	public static boolean pendingFall;
	public static boolean millFormed;
	public static int animTicks;
	public static int idleTicks;
	public static int nextIdleLimit;
	public static int idleCounter;
	public static int bannerX;
	public static int bannerY;
	public static int layerMapF[][];
	public static int maxProgress;
	public static int currentProgress;
	public static boolean isSkipping;
	public static final int rowCounts[];
	public static int gameStatus;
	public static int targetSequence[];
	public static int stepIndex;
	public static Sprite bombSprite;
	public static Sprite meterSprite;
	public static Sprite flameSprite;
	public static Sprite bombSprites[];
	public static Sprite fuseSprites[];
	public static int roundIndex;
	public static int livesLeft;
	public static int stateTimer;
	public static boolean wrongGuess;
	public static int bombTimer;
	public static int bombCount;
	public static int meterTarget;
	public static int meterStep;
	public static int menuItems[];
	public static int endTimer;
	public static int speedLimit;
	public static final byte messageBytes[];
	public static final byte bannerDataA[];
	public static final byte bannerDataB[];
	public static final byte bannerDataC[];
	public static javax.microedition.media.Player audioPlayers[];
	public static boolean musicOn;
	public static int drawnLeft;
	public static int drawnRight;
	public static int drawnTop;
	public static int drawnBottom;
	public static int levelCounters[];
	public static final int rankIcons[];
	public static int rankThresholds[];
	public static int heldKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	public static final int comboSequences[][];
	public static boolean pauseRequested;
	public static short levelTiles[][][];
	public static short animations2[][];
	public static int animTick;
	public static boolean hasFlag;
	public static boolean lockFlag;
	public static boolean needsRedraw2;
	public static boolean animRunning;
	public static boolean fireReady;
	public static int animSubTick;
	public static Sprite pieceChain[];
	public static int chainDistances[][];
	public static Sprite edges[][];
	public static int edgeWeights[];
	static {
		byte[] bs = { 6, 0, 0, 3 };
		drawFlags = 0;
		phase = 0;
		coins = 0;
		paused = false;
		finished = false;
		gameState = 1;
		score = 0;
		imagePaths = new String[] { "/igp_2.png","/igp_3.png", "/igp_4.png", "/igp_0.png",  "/igp_icon1.png", "/igp_icon2.png", "/igp_icon3.png", "/igp_icon4.png" };
		itemIds = new int[4];
		// The static initializer calls getAppProperty on GloftHRA.instance, so that instance must
		// already be set before Game is first touched; a null there fails class initialization.
		// The first three groups hold one URL each and the last holds four.
		serverUrls = new String[][] {{ ((MIDlet) GloftHRA.instance).getAppProperty("URL-BBRK")}, {((MIDlet) GloftHRA.instance).getAppProperty("URL-PHBJ")}, {((MIDlet) GloftHRA.instance).getAppProperty("URL-MMN")}, {((MIDlet) GloftHRA.instance).getAppProperty("URL-BS"), ((MIDlet) GloftHRA.instance).getAppProperty("URL-WN"), ((MIDlet) GloftHRA.instance).getAppProperty("URL-SIMULATIONS"), ((MIDlet) GloftHRA.instance).getAppProperty("URL-OPERATOR") }};
		spriteCapacity = 128;
		// The length must match spriteCapacity.
		spriteSlots = new Sprite[128];
		forceTransition = false;
		frameCount = 0;
		activeLayer = -1;
		animFrame2 = 0;
		isHidden = false;
		isRunning = true;
		animTimer = 0;
		loading = true;
		layoutA = (int[][]) null;
		layoutB = (int[][]) null;
		fadeTicks = 0;
		// Taken when the class loads, not when play starts.
		lastTickTime = System.currentTimeMillis();
		numberBuffer = new byte[400];
		digitPos = 0;
		loadHeader = true;
		finishedCount = 0;
		enteredName = "";
		keyRow = 0;
		keyColumn = 0;
		nameHash = 0;
		activeFont = null;
		pauseTimer = 0;
		revealProgress = 0;
		columnIndex = 0;
		currentScreen = 8;
		introFrame = -1;
		hasEnding = false;
		newCount = 0;
		flagBits = 0;
		playerIndex = -1;
		needsRedraw = false;
		shakeStep = 2;
		effectCounters = new int[6];
		difficultyLevel = 0;
		pendingAction = -1;
		// These five arrays are indexed together; keep all of them at the same length.
		pointX = new int[120];
		pointY = new int[120];
		pointWidth = new int[120];
		pointHeight = new int[120];
		pointKind = new byte[120];
		snowInitialized = false;
		snowEnabled = true;
		snowCount = 20;
		rootSprite = null;
		fadeStep = 1;
		subStep = 1;
		cursorIndex = 0;
		numberDigits = new byte[12];
		markerText = "%pink%".getBytes();
		actionButton = -1;
		bottomItem = -1;
		itemChoices = new int[] { 15, 2, 7 };
		aiLevel = 0;
		sheetNames = new String[2][];
		sheetTiles = new short[2][];
		colCursor = 0;
		rowCount = 0;
		layerCount = 0;
		difficulty = 0;
		initialBoard = new byte[][] { { -1, 1, 1, 1, 1, 1, -1 }, { 1, 1, 1, 1, 1, 1, -1 }, { 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, -1 }, { -1, 1, 1, 1, 1, 1, -1 }};
		blocked = false;
		pendingFall = false;
		millFormed = false;
		animTicks = 0;
		idleTicks = 0;
		nextIdleLimit = 50;
		idleCounter = 0;
		maxProgress = 100;
		currentProgress = 0;
		isSkipping = false;
		rowCounts = new int[] { 0, 1, 2 };
		gameStatus = 3;
		stepIndex = 0;
		roundIndex = 0;
		livesLeft = 3;
		stateTimer = 0;
		wrongGuess = false;
		bombTimer = 15;
		bombCount = 0;
		meterTarget = 0;
		meterStep = 0;
		menuItems = null;
		endTimer = 0;
		messageBytes = new byte[] { 4, 0 };
		bannerDataA = new byte[] { 1, 0 };
		bannerDataB = new byte[] { 2, 3, 0 };
		bannerDataC = new byte[] { 2, 0, 3 };
		musicOn = true;
		levelCounters = new int[8];
		rankIcons = new int[5];
		rankThresholds = new int[5];
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		comboSequences = (new int[][] {
				{ 1, 16384, 16384, 64, 16, 16, 1024 } });
		pauseRequested = false;
		animTick = -1;
		hasFlag = true;
		lockFlag = false;
		needsRedraw2 = false;
		animRunning = false;
		fireReady = false;
		animSubTick = 0;
	}

	// Loads the two sprite sheets packed in the "/f" resource, releasing any previous ones first.
	private static void loadFonts() {
		try {
			// A repeat call reuses the same two SpriteSheet objects, releasing them and collecting
			// memory before reading again.
			if (effects != null) {
				for (int i1 = 0; i1 < 2; i1++) {
					effects[i1].release();
				}
				System.gc();
			} else {
				effects = new SpriteSheet[2];
				for (int i1 = 0; i1 < 2; i1++) {
					effects[i1] = new SpriteSheet();
				}
			}
			// Both sheets are read back to back from one stream, so their order in "/f" must match
			// indices 0 and 1.
			DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
			for (int i1 = 0; i1 < 2; i1++) {
				effects[i1].load(stream);
				effects[i1].buildCache(0, 100);
			}
			stream.close();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	public Game() {
		// All drawing assumes a fixed 128x160 area, so full-screen mode is set at construction.
		setFullScreenMode(true);
		LinkService.init();
	}

	private static void updateMenu(int count, boolean withFirst) {
		updateKeyState(heldKeys);
		if (isKeyPressed(393728, true)) {
			// Without the first entry every item index shifts down by one.
			int offset = 0;
			if (!withFirst) {
				offset = 1;
			}
			// Confirming any entry but the music toggle restarts the menu sound; the toggle starts
			// or stops it itself.
			if (columnIndex != 4 - offset) {
				stopSound(-1);
				playSound(0, 1);
			}
			if (columnIndex == 0 - offset) {
				resetGame(-1);
				prepareLevel();
				activeLayer = (byte) cellCodes[activeTrigger][0];
				if (activeLayer >= 2 && activeLayer <= 4) {
					paused = true;
					// Shift binds looser than subtraction, so this sets bit activeLayer-2: layers
					// 2, 3 and 4 set bits 0, 1 and 2 of coins (layer 3 gives coins |= 2).
					coins |= 1 << activeLayer - 2;
				} else {
					paused = false;
				}
				setState((byte) 21);
				return;
			}
			if (columnIndex == 1 - offset) {
				// With a name entered this goes to state 10, otherwise to state 9.
				if (enteredName.compareTo("") != 0) {
					setState((byte) 10);
					return;
				}
				setState((byte) 9);
				return;
			}
			if (columnIndex == 2 - offset) {
				columnIndex = 0;
				setState((byte) 29);
				return;
			}
			if (columnIndex == 3 - offset) {
				// Cleared and saved only on the first choice, which also stops the blinking icon
				// in drawMenu.
				if (loadHeader) {
					loadHeader = false;
					saveSettings();
				}
				if (LinkService.available) {
					// The link opens only when text 14 is one of these six codes. Without
					// LinkService nothing happens and the menu stays where it is.
					if (getText(14).compareTo("EN") == 0) {
						LinkService.open(getText(13));
					}
					if (getText(14).compareTo("GE") == 0) {
						LinkService.open(getText(13));
					}
					if (getText(14).compareTo("FR") == 0) {
						LinkService.open(getText(13));
					}
					if (getText(14).compareTo("IT") == 0) {
						LinkService.open(getText(13));
					}
					if (getText(14).compareTo("SP") == 0) {
						LinkService.open(getText(13));
					}
					if (getText(14).compareTo("PT") == 0) {
						LinkService.open(getText(13));
					}
					setState((byte) 36);
					return;
				}
			} else {
				if (columnIndex == 4 - offset) {
					musicOn = !musicOn;
					if (musicOn) {
						playSound(0, 1);
						return;
					}
					stopSound(-1);
					return;
				}
				if (columnIndex == 5 - offset) {
					choiceIndex = 0;
					setState((byte) 32);
					return;
				}
				if (columnIndex == 6 - offset) {
					setState((byte) 31);
					return;
				}
				if (columnIndex == 7 - offset) {
					setState((byte) 13);
					return;
				}
			}
		} else if (isKeyPressed(65, true)) {
			columnIndex--;
			// The slot at 3 (2 without the first entry) is hidden unless hasEnding, so the cursor
			// steps over it. The skip runs before the wrap check.
			if (!hasEnding && columnIndex == 3 - (withFirst ? 0 : 1)) {
				columnIndex--;
			}
			if (columnIndex < 0) {
				columnIndex = count - 1;
				return;
			}
		} else if (isKeyPressed(4098, true)) {
			columnIndex++;
			if (!hasEnding && columnIndex == 3 - (withFirst ? 0 : 1)) {
				columnIndex++;
			}
			if (columnIndex == count) {
				columnIndex = 0;
				return;
			}
		} else if (isKeyPressed(1032, true) || isKeyPressed(260, true)) {
			// Side keys act only on the music toggle. The column is mapped to an item number the
			// same way as on confirm.
			int item = columnIndex;
			if (!withFirst) {
				item = columnIndex + 1;
			}
			if (item == 4) {
				musicOn = !musicOn;
				if (musicOn) {
					playSound(0, 1);
					return;
				}
				stopSound(-1);
			}
		}
	}

	private static void drawMenu(Graphics graphics, int y, int count, int firstText) {
		if (currentScreen != 19 && currentScreen != 29) {
			if (currentScreen == 0 && currentState == 20) {
				drawPanel(graphics, 11, 45, 106, 75, 1);
			}
		} else {
			animation.setPalette(1);
			animation.draw(graphics, 0, 0, 0, 0);
			// The panel is 94 high when a name has been entered and 83 otherwise.
			drawPanel(graphics, 11, 39, 106, enteredName.compareTo("") == 0 ? 83 : 94, 0);
		}
		for (int item = 0; item < count; item++) {
			if (columnIndex == item) {
				graphics.setColor(13688062);
				graphics.setClip(0, 0, 128, 160);
				if (currentScreen == 19 || currentScreen == 29 || currentScreen == 0 && currentState == 20) {
					graphics.fillRect(11, y + 0, 106, 10);
				}
				int textEdge;
				if (3 != firstText + item && 1028 != firstText + item) {
					textEdge = drawText(graphics, firstText + item, 64, y, 17, 16384, 0);
				} else {
					// Label followed by the on/off value of the music setting.
					int labelWidth = getTextWidth(firstText + item, 16384);
					// Text 6 is the off value and text 7 the on value.
					int valueWidth = getTextWidth(6 + (musicOn ? 1 : 0), 16384);
					// Shift binds looser than the sums, so label and value are centred as one
					// block with a 3-pixel gap. A label 40 wide and a value 20 wide put the label
					// at 33 and the value at 76, spanning 33 to 96 around x=64.
					drawText(graphics, firstText + item, (128 - labelWidth - valueWidth >> 1) - 1, y, 20, 16384, 0);
					textEdge = drawText(graphics, 6 + (musicOn ? 1 : 0), (128 + labelWidth - valueWidth >> 1) + 2, y, 20, 16384, 0) + (musicOn ? 3 : 0);
				}
				// The two markers sit at 128-textEdge-7 and textEdge+7, mirrored about the screen
				// centre x=64.
				hudPanel.setAnim(22, animFrame2, 128 - textEdge - 7, y + 5);
				hudPanel.draw(graphics, true);
				hudPanel.setAnim(22, animFrame2, textEdge + 7, y + 5);
				hudPanel.draw(graphics, true);
			} else if (3 != firstText + item && 1028 != firstText + item) {
				if (1027 == firstText + item) {
					drawText(graphics, firstText + item, 64, y, 17, 4096, 2);
				} else {
					drawText(graphics, firstText + item, 64, y, 17, 4096, 1);
				}
			} else {
				int labelWidth = getTextWidth(firstText + item, 16384);
				int valueWidth = getTextWidth(6 + (musicOn ? 1 : 0), 16384);
				drawText(graphics, firstText + item, (128 - labelWidth - valueWidth >> 1) - 1, y, 20, 4096, 1);
				drawText(graphics, 6 + (musicOn ? 1 : 0), (128 + labelWidth - valueWidth >> 1) + 2, y, 20, 4096, 1);
			}
			if (hasEnding) {
				// The icon blinks, shown 5 frames of every 10, and only while loadHeader is set.
				// Choosing that entry once clears and saves the flag.
				if (1027 == firstText + item && loadHeader && cursorImage != null && animFrame2 % 10 < 5) {
					graphics.setClip(0, 0, 128, 160);
					graphics.drawImage(cursorImage, 107, y - 1, 0);
				}
			} else if (1027 == firstText + item + 1) {
				item++;
			}
			y += 11;
		}
	}

	private static void drawScrollingText(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16302263);
		graphics.fillRect(0, 0, 128, 160);
		drawBackground(graphics);
		// Scrolling text is clipped to the band y 10 to 139; the gameState 2 panel reopens the
		// full screen.
		graphics.setClip(0, 10, 128, 130);
		if (gameState == 2) {
			graphics.setClip(0, 0, 128, 160);
			drawPanel(graphics, 5, 40, 118, (getLineCount(113) + 1) * 9, 1);
			drawWrappedText(graphics, 113, 0, 44, -1, 9, 17, 4096, 1);
			// While finished, score counts frames. Once it has reached 60, the next frame opens
			// the link and resets score, finished and loadHeader. The key check below sets score
			// straight to 60, so the reset happens on the following frame.
			if (finished) {
				if (score >= 60) {
					if (LinkService.available) {
						if (getText(14).compareTo("EN") == 0) {
							LinkService.open(getText(13));
						}
						if (getText(14).compareTo("GE") == 0) {
							LinkService.open(getText(13));
						}
						if (getText(14).compareTo("FR") == 0) {
							LinkService.open(getText(13));
						}
						if (getText(14).compareTo("IT") == 0) {
							LinkService.open(getText(13));
						}
						if (getText(14).compareTo("SP") == 0) {
							LinkService.open(getText(13));
						}
						if (getText(14).compareTo("PT") == 0) {
							LinkService.open(getText(13));
						}
						setState((byte) 36);
					}
					finished = false;
					score = 0;
					loadHeader = false;
					saveSettings();
				}
				if (isKeyPressed(131072, true)) {
					score = 60;
				} else {
					score++;
				}
			}
		} else {
			drawWrappedText(graphics, 114, 0, dialogTimer, -1, 9, 17, 4096, 1);
		}
		// Runs in both branches. Text moves up 3 pixels per frame and restarts at y=130 once
		// dialogTimer has passed -bestScore. With bestScore 200 a full pass is 330 pixels, or 110
		// frames.
		dialogTimer -= 3;
		if (dialogTimer <= -bestScore) {
			dialogTimer = 130;
		}
	}

	private static void drawHelp(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16302263);
		graphics.fillRect(0, 0, 128, 160);
		drawBackground(graphics);
		drawPanel(graphics, -6, 15, 140, 10, 0);
		drawText(graphics, GameData.pageTitles[choiceIndex], 64, 15, 17, 4096, 1);
		int textHeight = getLineCount(102 + choiceIndex) * 9;
		// Centres the text vertically, then shifts it down 3. For example, 4 lines are 36 pixels
		// high, giving y = 62 + 3 = 65.
		drawWrappedText(graphics, 102 + choiceIndex, 0, (160 - textHeight >> 1) + 13 - 10, -1, 9, 17, 4096, 1);
		hudPanel.setAnim(14, animFrame2, 5, 70);
		hudPanel.draw(graphics, true);
		hudPanel.setAnim(16, animFrame2, 122, 70);
		hudPanel.draw(graphics, true);
		graphics.setClip(0, 0, 128, 160);
		actionButton = 11;
		bottomItem = -1;
		drawSoftKeys(graphics);
	}

	// Draws the 64-pixel background strip twice, the right half mirrored.
	private static void drawBackground(Graphics graphics) {
		if (backgroundImage2 != null) {
			// Anchor 20 is TOP|LEFT and transform 2 is Sprite.TRANS_MIRROR. drawRegion throws if
			// the image is narrower than 64 pixels.
			graphics.drawRegion(backgroundImage2, 0, 0, 64, backgroundImage2.getHeight(), 0, 0, 0, 20);
			graphics.drawRegion(backgroundImage2, 0, 0, 64, backgroundImage2.getHeight(), 2, 64, 0, 20);
		}
	}

}
