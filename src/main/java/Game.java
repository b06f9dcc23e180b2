import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen 128 x 160 canvas. Which screen is drawn and updated is chosen by currentScreen.
 */
public final class Game extends Canvas implements Runnable  {
	public static Sprite hudPanel;
	public static Sprite medalSprite;
	public static Sprite cursorSprite;
	public static Sprite pointerSprite;
	public static Sprite backdrop;
	public static Sprite boardPanel;
	public static Sprite bossSprite;
	public static Sprite questionSprite;
	public static int drawFlags;
	public static Sprite scriptSprite;
	public static Sprite mapAvatar;
	public static Player player;
	public static int phase;
	public static int enteredGames;
	public static boolean storyMiniGame;
	public static boolean finished;
	public static byte infoPage;
	public static int linkTimer;
	public static Image newIcon;
	public static Image backgroundImage;
	public static final String[] imagePaths;
	public static Sprite bgSprite;
	public static int linkFlags[];
	public static int backdropIndex;
	public static int itemCursor;
	public static int itemIds[];
	public static final String[][] serverUrls;
	public static byte currentState;
	public static byte lastState;
	public static int returnMode;
	public static Sprite sprites[];
	public static int mapWidth;
	public static int mapHeight;
	public static byte tileFlags[];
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
	public static short triggers[][];
	public static short stageEntries[];
	public static byte triggerSlots[];
	public static int firstTrigger;
	public static int activeTrigger;
	public static int stageCount;
	public static int currentStage;
	public static boolean forceTransition;
	public static int itemsToGive;
	public static byte slotMedals[];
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
	public static SpriteSheet fonts[];
	public static Image logoImage; 
	public static byte activeLayer;
	public static int animFrame;
	public static boolean isHidden;
	public static boolean isRunning;
	public static boolean cameraLocked;
	public static Image backBuffer;
	public static Graphics graphics;
	public static int viewHeight;
	public static int x;
	public static short levelCodes[];
	public static byte mapRecords[];
	public static Image images[];
	public static SpriteSheet animations[];
	public static Image tilesetImages[] = new Image[2];
	public static StringBuffer textBuffer = new StringBuffer(64);
	public static byte glyphData[];
	public static byte dataBlock[];
	public static short glyphOffsets[];
	public static short dataOffsets[];
	public static short spriteDefs[][];
	public static int tilesetColumns[] = new int[2];
	public static byte mapRows[][];
	public static int bufferWidth;
	public static int bufferHeight;
	public static byte tileFlipBits[];
	public static int animTimer;
	public static boolean loading;
	public static InputStream resourceStream;
	public static DataInputStream dataStream;
	public static int sharedImageIds[] = new int[3];
	public static int sharedSpriteIds[] = new int[3];
	public static int levelImageIds[][];
	public static int levelSpriteIds[][];
	public static int secondFrames;
	public static long lastTickTime;
	public static byte numberBuffer[];
	public static int digitPos;
	public static boolean moreGamesUnseen;
	public static Image menuBackground;
	public static SpriteSheet titleSheet;
	public static Image loadingFootImage;
	public static int aboutTextY;
	public static int aboutTextHeight;
	public static int choiceIndex;
	public static int miniGameStep;
	public static String enteredName;
	public  static int  keyRow;
	public  static int  keyColumn;
	public  static String  keyLabels[][];
	public static int nameWidth;
	public static SpriteSheet horseSheet;
	public static int tallyStep;
	public static int revealProgress;
	public static int rank;
	public static int columnIndex;
	public static byte currentScreen;
	public static byte previousScreen;
	public static byte lastScene;
	public static int loadingFrame;
	public static short selectedLevel;
	public static int introFrame;
	public static boolean hasMoreGames;
	public static int moreGamesPages;
	public static int rankOffset;
	public static Image downloadIcon;
	public static int flagBits;
	public static boolean wasPlayingBeforeHide;
	public static int playerIndex;
	public static long frameStartTime;
	public static int delayTicks;
	public static boolean shaking;
	public static int shakeStep;
	private static int scrollX;
	private static int scrollY;
	private static int scrollWidth;
	private static int scrollHeight;
	private static int scrollSpeed;
	private static int scrollDelay;
	public static int flashTimer;
	public static int effectCounters[];
	public static int upperBoxText;
	public static int lowerBoxText;
	public static int difficultyLevel;
	public static int portrait;
	private static int pointX[];
	private static int pointY[];
	private static int pointWidth[];
	private static int pointHeight[];
	private static byte pointKind[];
	private static int snowTimer;
	private static boolean snowInitialized;
	public static boolean snowEnabled;
	public static int snowCount;
	public static Spark sparks[];
	public static int sparkTimer;
	public static Sprite rootSprite;
	public static int fadeStep;
	public static int subStep;
	public static int levelQuestion;
	public static int cursorIndex;
	public static int messageText;
	public static int itemCount;
	public static byte numberDigits[];
	public static byte markerChars[];
	public static short rightSoftKeyText;
	public static short leftSoftKeyText;
	public static int loadingAnims[];
	public static int loadingLoops;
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
	public static int candidateCount;
	public static int cellOffsets[][];
	public static int cellValues[][];
	public static int difficulty;
	public static int layerIndex;
	public static Sprite layerSprites[];
	public static int layerMapE[][];
	public static final byte initialBoard[][];
	public static int boardState[][];
	public static int boardColors[][];
	public static boolean boardFilled;
	public static boolean pendingFall;
	public static boolean millFormed;
	public static int animTicks;
	public static int idleTicks;
	public static int nextIdleLimit;
	public static int idleCounter;
	public static int bannerX;
	public static int bannerY;
	public static int rotatedCells[][];
	public static int maxProgress;
	public static int currentProgress;
	public static boolean isSkipping;
	public static final int rowCounts[];
	public static int baseCount;
	public static int sequence[];
	public static int questionIndex;
	public static Sprite placeSprite;
	public static Sprite tailSprite;
	public static Sprite flashSprite;
	public static Sprite jockeySprites[];
	public static Sprite horseSprites[];
	public static int roundIndex;
	public static int livesLeft;
	public static int stateTimer;
	public static boolean wrongGuess;
	public static int flashInterval;
	public static int memoryRound;
	public static int meterTarget;
	public static int meterStep;
	public static int menuItems[];
	public static int roundResult;
	public static int counterIcon;
	public static final byte menuSoundIds[];
	public static final byte mapSoundIds[];
	public static final byte stageSoundIds[];
	public static final byte miniGameSoundIds[];
	public static javax.microedition.media.Player audioPlayers[];
	public static boolean musicOn;
	public static int drawnLeft;
	public static int drawnRight;
	public static int drawnTop;
	public static int drawnBottom;
	public static int levelCounters[];
	public static final int rankNames[];
	public static int rankScores[];
	public static int heldKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	public static final int comboSequences[][];
	public static boolean levelSkipEnabled;
	public static short levelScripts[][][];
	public static short scriptTracks[][];
	public static int animTick;
	public static boolean scriptDone;
	public static boolean lockFlag;
	public static boolean waitingForFire;
	public static boolean animRunning;
	public static boolean fireReady;
	public static int textPage;
	public static Sprite pathNodes[];
	public static int nodeDistances[][];
	public static Sprite edges[][];
	public static int edgeVertical[];
	static {
		drawFlags = 0;
		phase = 0;
		enteredGames = 0;
		storyMiniGame = false;
		finished = false;
		infoPage = 1;
		linkTimer = 0;
		imagePaths = new String[] { "/igp_2.png","/igp_3.png", "/igp_4.png", "/igp_0.png",  "/igp_icon1.png", "/igp_icon2.png", "/igp_icon3.png", "/igp_icon4.png" };
		itemIds = new int[4];
		// The static initializer calls getAppProperty on GloftHRA.midlet, so that instance must
		// already be set before Game is first touched; a null there fails class initialization.
		// The first three groups hold one URL each and the last holds four.
		serverUrls = new String[][] {{ GloftHRA.midlet.getAppProperty("URL-BBRK")}, {GloftHRA.midlet.getAppProperty("URL-PHBJ")}, {GloftHRA.midlet.getAppProperty("URL-MMN")}, {GloftHRA.midlet.getAppProperty("URL-BS"), GloftHRA.midlet.getAppProperty("URL-WN"), GloftHRA.midlet.getAppProperty("URL-SIMULATIONS"), GloftHRA.midlet.getAppProperty("URL-OPERATOR") }};
		spriteCapacity = 128;
		// The length must match spriteCapacity.
		spriteSlots = new Sprite[128];
		forceTransition = false;
		itemsToGive = 0;
		activeLayer = -1;
		animFrame = 0;
		isHidden = false;
		isRunning = true;
		animTimer = 0;
		loading = true;
		levelImageIds = null;
		levelSpriteIds = null;
		secondFrames = 0;
		// Taken when the class loads, not when play starts.
		lastTickTime = System.currentTimeMillis();
		numberBuffer = new byte[400];
		digitPos = 0;
		moreGamesUnseen = true;
		miniGameStep = 0;
		enteredName = "";
		keyRow = 0;
		keyColumn = 0;
		nameWidth = 0;
		horseSheet = null;
		tallyStep = 0;
		revealProgress = 0;
		columnIndex = 0;
		currentScreen = 8;
		introFrame = -1;
		hasMoreGames = false;
		moreGamesPages = 0;
		flagBits = 0;
		playerIndex = -1;
		shaking = false;
		shakeStep = 2;
		effectCounters = new int[6];
		difficultyLevel = 0;
		portrait = -1;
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
		markerChars = "%pink%".getBytes();
		rightSoftKeyText = -1;
		leftSoftKeyText = -1;
		loadingAnims = new int[] { 15, 2, 7 };
		loadingLoops = 0;
		sheetNames = new String[2][];
		sheetTiles = new short[2][];
		colCursor = 0;
		rowCount = 0;
		candidateCount = 0;
		difficulty = 0;
		initialBoard = new byte[][] { { -1, 1, 1, 1, 1, 1, -1 }, { 1, 1, 1, 1, 1, 1, -1 }, { 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, -1 }, { -1, 1, 1, 1, 1, 1, -1 }};
		boardFilled = false;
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
		baseCount = 3;
		questionIndex = 0;
		roundIndex = 0;
		livesLeft = 3;
		stateTimer = 0;
		wrongGuess = false;
		flashInterval = 15;
		memoryRound = 0;
		meterTarget = 0;
		meterStep = 0;
		menuItems = null;
		roundResult = 0;
		menuSoundIds = new byte[] { 4, 0 };
		mapSoundIds = new byte[] { 1, 0 };
		stageSoundIds = new byte[] { 2, 3, 0 };
		miniGameSoundIds = new byte[] { 2, 0, 3 };
		musicOn = true;
		levelCounters = new int[8];
		rankNames = new int[5];
		rankScores = new int[5];
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		comboSequences = (new int[][] {
				{ 1, 16384, 16384, 64, 16, 16, 1024 } });
		levelSkipEnabled = false;
		animTick = -1;
		scriptDone = true;
		lockFlag = false;
		waitingForFire = false;
		animRunning = false;
		fireReady = false;
		textPage = 0;
	}

	// Loads the two sprite sheets packed in the "/f" resource, releasing any previous ones first.
	private static void loadFonts() {
		try {
			// A repeat call reuses the same two SpriteSheet objects, releasing them and collecting
			// memory before reading again.
			if (fonts != null) {
				for (int i1 = 0; i1 < 2; i1++) {
					fonts[i1].release();
				}
				System.gc();
			} else {
				fonts = new SpriteSheet[2];
				for (int i1 = 0; i1 < 2; i1++) {
					fonts[i1] = new SpriteSheet();
				}
			}
			// Both sheets are read back to back from one stream, so their order in "/f" must match
			// indices 0 and 1.
			DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
			for (int i1 = 0; i1 < 2; i1++) {
				fonts[i1].load(stream);
				fonts[i1].setRange(0, 100);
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
		updateCombos(heldKeys);
		if (isActionPressed(393728, true)) {
			// Without the first entry every item index shifts down by one.
			int offset = 0;
			if (!withFirst) {
				offset = 1;
			}
			// Confirming any entry but the music toggle restarts the menu sound; the toggle starts
			// or stops it itself.
			if (columnIndex != 4 - offset) {
				deallocateSound(-1);
				playSound(0, 1);
			}
			if (columnIndex == 0 - offset) {
				startLevel(-1);
				loadRecord();
				activeLayer = (byte) triggers[activeTrigger][0];
				if (activeLayer >= 2 && activeLayer <= 4) {
					storyMiniGame = true;
					// Shift binds looser than subtraction, so this sets bit activeLayer-2: layers
					// 2, 3 and 4 set bits 0, 1 and 2 of enteredGames (layer 3 gives enteredGames |= 2).
					enteredGames |= 1 << activeLayer - 2;
				} else {
					storyMiniGame = false;
				}
				setScreen((byte) 21);
				return;
			}
			if (columnIndex == 1 - offset) {
				// With a name entered this goes to state 10, otherwise to state 9.
				if (enteredName.compareTo("") != 0) {
					setScreen((byte) 10);
					return;
				}
				setScreen((byte) 9);
				return;
			}
			if (columnIndex == 2 - offset) {
				columnIndex = 0;
				setScreen((byte) 29);
				return;
			}
			if (columnIndex == 3 - offset) {
				// Cleared and saved only on the first choice, which also stops the blinking icon
				// in drawMenu.
				if (moreGamesUnseen) {
					moreGamesUnseen = false;
					saveRecord();
				}
				if (LinkService.available) {
					// The link opens only when text 14 is one of these six codes. Without
					// LinkService the game's own more-games screens (34, then 35) open.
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
					setScreen((byte) 36);
					return;
				}
				setScreen((byte) 34);
			} else {
				if (columnIndex == 4 - offset) {
					musicOn = !musicOn;
					if (musicOn) {
						playSound(0, 1);
						return;
					}
					deallocateSound(-1);
					return;
				}
				if (columnIndex == 5 - offset) {
					choiceIndex = 0;
					setScreen((byte) 32);
					return;
				}
				if (columnIndex == 6 - offset) {
					setScreen((byte) 31);
					return;
				}
				if (columnIndex == 7 - offset) {
					setScreen((byte) 13);
					return;
				}
			}
		} else if (isActionPressed(65, true)) {
			columnIndex--;
			// The slot at 3 (2 without the first entry) is hidden unless hasMoreGames, so the cursor
			// steps over it. The skip runs before the wrap check.
			if (!hasMoreGames && columnIndex == 3 - (withFirst ? 0 : 1)) {
				columnIndex--;
			}
			if (columnIndex < 0) {
				columnIndex = count - 1;
				return;
			}
		} else if (isActionPressed(4098, true)) {
			columnIndex++;
			if (!hasMoreGames && columnIndex == 3 - (withFirst ? 0 : 1)) {
				columnIndex++;
			}
			if (columnIndex == count) {
				columnIndex = 0;
				return;
			}
		} else if (isActionPressed(1032, true) || isActionPressed(260, true)) {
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
				deallocateSound(-1);
			}
		}
	}

	private static void drawMenu(Graphics graphics, int y, int count, int firstText) {
		if (currentScreen != 19 && currentScreen != 29) {
			if (currentScreen == 0 && currentState == 20) {
				drawPanel(graphics, 11, 45, 106, 75, 1);
			}
		} else {
			titleSheet.setFrame(1);
			titleSheet.drawCell(graphics, 0, 0, 0, 0);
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
					textEdge = drawGlyphsAt(graphics, firstText + item, 64, y, 17, 16384, 0);
				} else {
					// Label followed by the on/off value of the music setting.
					int labelWidth = measureString(firstText + item, 16384);
					// Text 6 is the off value and text 7 the on value.
					int valueWidth = measureString(6 + (musicOn ? 1 : 0), 16384);
					// Shift binds looser than the sums, so label and value are centred as one
					// block with a 3-pixel gap. A label 40 wide and a value 20 wide put the label
					// at 33 and the value at 76, spanning 33 to 96 around x=64.
					drawGlyphsAt(graphics, firstText + item, (128 - labelWidth - valueWidth >> 1) - 1, y, 20, 16384, 0);
					textEdge = drawGlyphsAt(graphics, 6 + (musicOn ? 1 : 0), (128 + labelWidth - valueWidth >> 1) + 2, y, 20, 16384, 0) + (musicOn ? 3 : 0);
				}
				// The two markers sit at 128-textEdge-7 and textEdge+7, mirrored about the screen
				// centre x=64.
				hudPanel.setAnimAt(22, animFrame, 128 - textEdge - 7, y + 5);
				hudPanel.drawFrame(graphics, true);
				hudPanel.setAnimAt(22, animFrame, textEdge + 7, y + 5);
				hudPanel.drawFrame(graphics, true);
			} else if (3 != firstText + item && 1028 != firstText + item) {
				if (1027 == firstText + item) {
					drawGlyphsAt(graphics, firstText + item, 64, y, 17, 4096, 2);
				} else {
					drawGlyphsAt(graphics, firstText + item, 64, y, 17, 4096, 1);
				}
			} else {
				int labelWidth = measureString(firstText + item, 16384);
				int valueWidth = measureString(6 + (musicOn ? 1 : 0), 16384);
				drawGlyphsAt(graphics, firstText + item, (128 - labelWidth - valueWidth >> 1) - 1, y, 20, 4096, 1);
				drawGlyphsAt(graphics, 6 + (musicOn ? 1 : 0), (128 + labelWidth - valueWidth >> 1) + 2, y, 20, 4096, 1);
			}
			if (hasMoreGames) {
				// The icon blinks, shown 5 frames of every 10, and only while moreGamesUnseen is set.
				// Choosing that entry once clears and saves the flag.
				if (1027 == firstText + item && moreGamesUnseen && newIcon != null && animFrame % 10 < 5) {
					graphics.setClip(0, 0, 128, 160);
					graphics.drawImage(newIcon, 107, y - 1, 0);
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
		// Scrolling text is clipped to the band y 10 to 139; the infoPage 2 panel reopens the
		// full screen.
		graphics.setClip(0, 10, 128, 130);
		if (infoPage == 2) {
			graphics.setClip(0, 0, 128, 160);
			drawPanel(graphics, 5, 40, 118, (countLines(113) + 1) * 9, 1);
			drawGlyphs(graphics, 113, 0, 44, -1, 9, 17, 4096, 1);
			// While finished, linkTimer counts frames. Once it has reached 60, the next frame opens
			// the link and resets linkTimer, finished and moreGamesUnseen. The key check below sets linkTimer
			// straight to 60, so the reset happens on the following frame.
			if (finished) {
				if (linkTimer >= 60) {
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
						setScreen((byte) 36);
					}
					finished = false;
					linkTimer = 0;
					moreGamesUnseen = false;
					saveRecord();
				}
				if (isActionPressed(131072, true)) {
					linkTimer = 60;
				} else {
					linkTimer++;
				}
			}
		} else {
			drawGlyphs(graphics, 114, 0, aboutTextY, -1, 9, 17, 4096, 1);
		}
		// Runs in both branches. Text moves up 3 pixels per frame and restarts at y=130 once
		// aboutTextY has passed -aboutTextHeight. With aboutTextHeight 200 a full pass is 330 pixels, or 110
		// frames.
		aboutTextY -= 3;
		if (aboutTextY <= -aboutTextHeight) {
			aboutTextY = 130;
		}
	}

	private static void drawHelp(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16302263);
		graphics.fillRect(0, 0, 128, 160);
		drawBackground(graphics);
		drawPanel(graphics, -6, 15, 140, 10, 0);
		drawGlyphsAt(graphics, Config.pageTitles[choiceIndex], 64, 15, 17, 4096, 1);
		int textHeight = countLines(102 + choiceIndex) * 9;
		// Centres the text vertically, then shifts it down 3. For example, 4 lines are 36 pixels
		// high, giving y = 62 + 3 = 65.
		drawGlyphs(graphics, 102 + choiceIndex, 0, (160 - textHeight >> 1) + 13 - 10, -1, 9, 17, 4096, 1);
		hudPanel.setAnimAt(14, animFrame, 5, 70);
		hudPanel.drawFrame(graphics, true);
		hudPanel.setAnimAt(16, animFrame, 122, 70);
		hudPanel.drawFrame(graphics, true);
		graphics.setClip(0, 0, 128, 160);
		rightSoftKeyText = 11;
		leftSoftKeyText = -1;
		drawSoftKeys(graphics);
	}

	// Draws the 64-pixel background strip twice, the right half mirrored.
	private static void drawBackground(Graphics graphics) {
		if (menuBackground != null) {
			// Anchor 20 is TOP|LEFT and transform 2 is Sprite.TRANS_MIRROR. drawRegion throws if
			// the image is narrower than 64 pixels.
			graphics.drawRegion(menuBackground, 0, 0, 64, menuBackground.getHeight(), 0, 0, 0, 20);
			graphics.drawRegion(menuBackground, 0, 0, 64, menuBackground.getHeight(), 2, 64, 0, 20);
		}
	}
    public static Image iconImage;
    public static int viewWidth = 128;
    public static int stageIndex = 0;
    public static int tickCount;
    public static int scoreValue;
    public static int loadStep = 0;
    public static int dialogState;
    public static int linkIndex;

    /**
     * Each screen both draws and handles its input inside paint, so one repaint is one update
     * step. Screen ids without a case draw nothing here.
     */
    public final void paint(Graphics g) {
        int prevScreen = currentScreen;
        int prevState = currentState;

        drawState(g);

        // Nothing more is drawn this frame once the update has switched screens.
        if (prevScreen != currentScreen || prevState != currentState) {
            return;
        }

        switch (currentScreen) {
            case 0:
                drawWorld(g);
                return;
            case 1:
            case 13:
                rightSoftKeyText = 17;
                leftSoftKeyText = 16;
                byte textId = 15;
                if (currentScreen == 1) {
                    textId = 27;
                    drawWorld(g);
                    if (isActionPressed(131072, true)) {
                        loadRecord();
                        startLevel(activeLayer);
                        animTimer = 0;
                        setScreen((byte) 21);
                    } else if (isActionPressed(65536, true)) {
                        setScreen((byte) 2);
                    }
                } else {
                    if (previousScreen == 0) {
                        flagBits &= ~262144;
                        drawWorld(g);
                    } else {
                        titleSheet.setFrame(1);
                        titleSheet.drawCell(g, 0, 0, 0, 0);
                    }
                    if (isActionPressed(131072, true) || isActionPressed(512, true)) {
                        if (previousScreen == 19) {
                            setScreen((byte) 7);
                        } else if (columnIndex == 1) {
                            // The entry highlighted on return to screen 2 depends on whether a
                            // name has been entered, because that menu's entries shift by one.
                            if (lastState == 17 || lastState == 19 || lastState == 18) {
                                if (enteredName.compareTo("") != 0) {
                                    columnIndex = 2;
                                } else {
                                    columnIndex = 1;
                                }
                            } else {
                                columnIndex = 0;
                            }
                            setScreen((byte) 2);
                        } else if (columnIndex == 2) {
                            // Coming from screen 29, the level is already chosen, so the record is
                            // not reloaded and the level is not restarted.
                            if (lastScene != 29) {
                                loadRecord();
                                startLevel(activeLayer);
                            }
                            animTimer = 0;
                            setScreen((byte) 21);
                        } else if (columnIndex == 5) {
                            setScreen((byte) 7);
                        }
                    } else if (isActionPressed(65536, true)) {
                        // previousScreen holds a screen id. The back action returns to the screen stored
                        // there.
                        setScreen(previousScreen);
                        return;
                    }
                    drawSoftKeys(g);
                }
                g.setClip(0, 0, 128, 160);
                drawPanel(g, 5, 40, 118, 30, 1);
                drawGlyphs(g, textId, 0, 50, -1, 9, 17, 4096, 1);
                return;
            case 3:
                drawNameEntry(g);
                return;
            case 4:
                drawHorseSelect(g);
                return;
            case 5:
                g.setColor(16302263);
                g.fillRect(0, 0, 128, 160);
                drawGlyphs(g, 26, 0, 70, -1, 9, 17, 4096, 1);
                rightSoftKeyText = 17;
                leftSoftKeyText = 16;
                drawSoftKeys(g);
                if (isActionPressed(131072, true)) {
                    // musicOn is set before loadSounds is called, on both the yes and the no
                    // path.
                    musicOn = true;
                    loadSounds(menuSoundIds);
                    playSound(4, 1);
                    setScreen((byte) 2);
                    return;
                }
                if (isActionPressed(65536, true)) {
                    musicOn = false;
                    loadSounds(menuSoundIds);
                    setScreen((byte) 2);
                    return;
                }
                return;
            case 6:
                int pageText;
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                if (logoImage == null) {
                    // introFrame counts paint calls on this screen. With a logo, frames 0-19,
                    // 20-39 and 40-59 each show one page before moving on to screen 5. Without a
                    // logo, only one text page is shown.
                    if (introFrame < 20) {
                        int noLogoText = 1033;
                        // The shifts apply after the subtraction, which centres the text block
                        // vertically. Three lines of 9 px give (160 - 27) >> 1 = 66.
                        drawGlyphs(g, noLogoText, 0, 160 - countLines(noLogoText) * 9 >> 1, -1, 9, 17, 4096, 0);
                    } else {
                        setScreen((byte) 5);
                    }
                } else if (introFrame < 20) {
                    // Adding 35 before halving draws the logo 17 px below true centre, leaving
                    // room for the text drawn at y 40.
                    g.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, 160 - logoImage
                            .getHeight() + 35 >> 1, 0);
                    pageText = 1035;
                    drawGlyphs(g, pageText, 0, 40, -1, 9, 17, 4096, 0);
                } else if (introFrame < 40) {
                    pageText = 1033;
                    drawGlyphs(g, pageText, 0, 160 - countLines(pageText) * 9 >> 1, -1, 9, 17, 4096, 0);
                } else if (introFrame < 60) {
                    pageText = 1034;
                    drawGlyphs(g, pageText, 0, 160 - countLines(pageText) * 9 >> 1, -1, 9, 17, 4096, 0);
                } else {
                    logoImage = null;
                    setScreen((byte) 5);
                }
                introFrame++;
                return;
            case 8:
                if (logoImage != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    g.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, 160 - logoImage
                            .getHeight() >> 1, 0);
                }
                // introFrame -1 loads the logo, and frame 0 loads the data chunks and caches.
                // Frames 1 to 13 only show the logo, and after that the loader screen 12 takes
                // over.
                if (introFrame == -1) {
                    if (logoImage == null) {
                        try {
                            logoImage = Image.createImage("/logo.png");
                        } catch (Exception exception) {
                        }
                    }
                } else if (introFrame == 0) {
                    loadChunk(0);
                    loadChunk(1);
                    loadFonts();
                } else if (introFrame > 13) {
                    columnIndex = 0;
                    // columnIndex is reset before the loader so later menus start from their first
                    // entry.
                    setScreen((byte) 12);
                    return;
                }
                introFrame++;
                return;
            case 9:
                drawDifficultySelect(g);
                return;
            case 10:
                g.setColor(16302263);
                g.fillRect(0, 0, 128, 160);
                drawGlyphs(g, 1055, 0, 70, -1, 9, 17, 4096, 1);
                rightSoftKeyText = 17;
                leftSoftKeyText = 16;
                drawSoftKeys(g);
                if (isActionPressed(131072, true)) {
                    // Confirming deletes the stored record and goes to screen 9. The back action
                    // returns to screen 19 without deleting.
                    deleteRecord();
                    setScreen((byte) 9);
                    return;
                }
                if (isActionPressed(65536, true)) {
                    setScreen((byte) 19);
                    return;
                }
                return;
            case 11:
                runMenu(g);
                return;
            case 12:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, 160 - logoImage
                        .getHeight() >> 1, 0);
                g.setColor(0xffffff);
                g.drawRect(27, 134, 74, 7);
                g.setColor(9527245);
                // animTimer runs from 0 to 100, so the bar grows to 70 px and stays inside the 74
                // px frame drawn above.
                g.fillRect(29, 136, animTimer * 70 / 100, 4);
                // One loading step per frame, so the progress bar can advance.
                try {
                    if (animTimer < 1) {
                        loadLevelTables();
                        animTimer = 20;
                        return;
                    }
                    if (animTimer < 40) {
                        loadTriggerTable();
                        animTimer = 40;
                        return;
                    }
                    if (animTimer < 60) {
                        loadSharedIds();
                        animTimer = 60;
                        return;
                    }
                    if (animTimer < 80) {
                        loadGlobalAssets();
                        animTimer = 80;
                        return;
                    }
                    if (animTimer < 100) {
                        loadRecord();
                        countMoreGamesPages();
                        animTimer = 100;
                        return;
                    }
                    logoImage = null;
                    setScreen((byte) 6);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 17:
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                for (int n = 0; n < stageCount; n++) {
                    if (columnIndex == n) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    g.setFont(Font.getFont(0, 0, 8));
                    // Level numbers are laid out in columns of 14 rows, 40 px wide and 10 px tall.
                    // Level 15 lands at x 72, y 10.
                    g.drawString(
                            (new StringBuffer("")).append(n).toString(),
                            32 + 40 * (n / 14),
                            0 + 10 * (n % 14),
                            0);
                }

                rightSoftKeyText = 11;
                leftSoftKeyText = 8;
                drawSoftKeys(g);
                if (isActionPressed(4098, false)) {
                    columnIndex++;
                } else if (isActionPressed(65, false)) {
                    columnIndex += stageCount - 1;
                }
                // Moving up adds stageCount - 1, which equals -1 modulo stageCount, so the remainder
                // here stays in 0..stageCount-1 without going negative. With stageCount = 5 and
                // columnIndex 0, up gives 4. A stageCount of 0 would throw ArithmeticException here.
                columnIndex %= stageCount;
                if (isActionPressed(393728, true)) {
                    currentStage = columnIndex;
                    // stageEntries holds two shorts per stage. Entry 2n is the layer passed to
                    // startLevel, and entry 2n+1 is the trigger index into triggerSlots read below.
                    startLevel(stageEntries[currentStage << 1]);
                    if (activeLayer >= 2 && activeLayer <= 4) {
                        storyMiniGame = true;
                        // Subtraction binds tighter than the shift, so layers 2, 3 and 4 set bits
                        // 0, 1 and 2 of enteredGames.
                        enteredGames |= 1 << activeLayer - 2;
                    } else {
                        storyMiniGame = false;
                    }
                    activeTrigger = stageEntries[(currentStage << 1) + 1];
                    currentSlot = triggerSlots[activeTrigger];
                    for (int n = 0; n < slotMedals.length; n++) {
                        slotMedals[n] = 3;
                    }
                    animTimer = 0;
                    setScreen((byte) 21);
                    return;
                }
                if (isActionPressed(65536, true)) {
                    columnIndex = 0;
                    setScreen((byte) 19);
                    return;
                }
                return;
            case 19:
                // Without an entered name the menu has 7 entries and a different text block,
                // otherwise 8.
                if (enteredName.compareTo("") == 0) {
                    drawMenu(g, 42, 7, 1025);
                    updateMenu(7, false);
                } else {
                    drawMenu(g, 42, 8, 1024);
                    updateMenu(8, true);
                }
                g.setClip(0, 0, 128, 160);
                drawSoftKeys(g);
                return;
            case 21:
                rightSoftKeyText = -1;
                leftSoftKeyText = -1;
                drawLoadingScreen(g);
                drawSoftKeys(g);
                return;
            case 29:
                drawMenu(g, 42, 3, 89);
                rightSoftKeyText = 11;
                leftSoftKeyText = 8;
                drawSoftKeys(g);
                if (isActionPressed(393728, true)) {
                    storyMiniGame = false;
                    lastScene = 29;
                    playSound(0, 1);
                    // Entries 0..2 pick layers 2..4. The selection wraps in both directions below.
                    switch (columnIndex) {
                        case 0:
                            activeLayer = 2;
                            break;
                        case 1:
                            activeLayer = 3;
                            break;
                        case 2:
                            activeLayer = 4;
                            break;
                        default:
                            break;
                    }
                    setScreen((byte) 21);
                    return;
                }
                if (isActionPressed(65, true)) {
                    columnIndex--;
                    if (columnIndex < 0) {
                        columnIndex = 2;
                        return;
                    }
                    break;
                } else if (isActionPressed(4098, true)) {
                    columnIndex++;
                    if (columnIndex == 3) {
                        columnIndex = 0;
                        return;
                    }
                    break;
                } else if (isActionPressed(65536, true)) {
                    if (enteredName.compareTo("") != 0) {
                        columnIndex = 2;
                    } else {
                        columnIndex = 1;
                    }
                    setScreen((byte) 19);
                    return;
                }
                return;
            case 30:
                titleSheet.setFrame(0);
                titleSheet.drawCell(g, 0, 0, 0, 0);
                if (animFrame % 10 < 5) {
                    drawGlyphsAt(g, 18, 64, 120, 17, 16384, 0);
                }
                rightSoftKeyText = -1;
                leftSoftKeyText = -1;
                drawSoftKeys(g);
                if (hasPendingActions(true)) {
                    setScreen((byte) 19);
                    return;
                }
                return;
            case 31:
                drawScrollingText(g);
                g.setClip(0, 0, 128, 160);
                rightSoftKeyText = (short) (infoPage != 1 ? -1 : 11);
                leftSoftKeyText = (short) (infoPage != 1 ? 9 : -1);
                drawSoftKeys(g);
                if (isActionPressed(65536, true)) {
                    // aboutTextY is reset on every back press, whether or not the screen changes.
                    aboutTextY = 130;
                    // When finished, the first back press only turns to page 2. On page 2 the back
                    // key does nothing further.
                    if (finished && infoPage == 1) {
                        infoPage++;
                        return;
                    }
                    if (!finished) {
                        setScreen((byte) 19);
                        return;
                    }
                }
                return;
            case 32:
                drawHelp(g);
                if (isActionPressed(260, true)) {
                    choiceIndex--;
                    // choiceIndex wraps within 0..9.
                    if (choiceIndex < 0) {
                        choiceIndex = 9;
                        return;
                    }
                    break;
                } else if (isActionPressed(1032, true)) {
                    choiceIndex++;
                    if (choiceIndex >= 10) {
                        choiceIndex = 0;
                        return;
                    }
                    break;
                } else if (isActionPressed(65536, true)) {
                    setScreen(previousScreen);
                    return;
                }
                return;
            case 34:
                infoPage = 1;
                drawLoadingScreen(g);
                // One loading step per frame.
                try {
                    if (animTimer < 1) {
                        linkFlags = new int[3];
                        linkFlags = buildBitmask(Config.linkData);
                        // Each step jumps animTimer just past the next threshold (24, 49, 99,
                        // 100), so one step runs per frame.
                        animTimer = 24;
                        return;
                    }
                    if (animTimer < 25) {
                        resourceStream = "/i".getClass()
                                .getResourceAsStream("/i");
                        dataStream = new DataInputStream(resourceStream);
                        // A value is read from the head of the stream before the per-entry loop.
                        // loadImages and loadSpriteData are then called until they return false.
                        readValue(dataStream, 0);
                        while (loadImages(linkFlags, dataStream))
                            ;
                        dataStream.close();
                        dataStream = null;
                        resourceStream = null;
                        animTimer = 49;
                        return;
                    }
                    if (animTimer < 50) {
                        resourceStream = "/b".getClass()
                                .getResourceAsStream("/b");
                        dataStream = new DataInputStream(resourceStream);
                        readValue(dataStream, 0);
                        while (loadSpriteData(linkFlags, dataStream))
                            ;
                        dataStream.close();
                        dataStream = null;
                        resourceStream = null;
                        animTimer = 99;
                        return;
                    }
                    if (animTimer < 100) {
                        bgSprite = Sprite.create(41);
                        animTimer = 100;
                        return;
                    }
                    backdropIndex = 0;
                    // At least one of indexes 0..3 must satisfy hasEntry. Otherwise this search
                    // never finds a backdrop.
                    for (; !hasEntry(backdropIndex); backdropIndex++)
                        ;
                    backgroundImage = null;
                    try {
                        backgroundImage = Image
                                .createImage(imagePaths[backdropIndex]);
                    } catch (Exception exception1) {
                    }
                    setScreen((byte) 35);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 35:
                g.setClip(0, 0, 128, 160);
                if (backdropIndex == 0 || backdropIndex == 1 || backdropIndex == 2) {
                    drawGradientBackground(g);
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(backgroundImage, 64, 116, 0x20 | 1);
                    int titleId = 1042 + backdropIndex;
                    drawGlyphs(g, titleId, 0, 121, -1, 9, 17, 4096 | 2, 0);
                } else if (backdropIndex == 3) {
                    drawGradientBackground(g);
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(backgroundImage, 64, 10, 0x10 | 1);
                    drawGlyphsAt(g, 1037, 64, 45, 17, 16384, 2);
                }
                int numLinks;
                if ((numLinks = countUrls(backdropIndex)) > 0) {
                    for (int n = 0; n < numLinks; n++) {
                        // Rows are 20 px apart, counted from item id 1038, and two-line labels are
                        // raised 5 px instead of 1. Item 1039 with one line is drawn at y 58 + 1 +
                        // 20 + 10 - 1 = 88.
                        drawGlyphs(g, itemIds[n], 16 + 18, 58 + 1 + (itemIds[n] - 1038) * 20 + 10 - (countLines(itemIds[n]) > 1 ? 5 : 1), -1, 7, 18 - 12, 4096 | 2, 0);
                        drawIcon(g, n);
                    }
                    g.setColor(0xff0000);

                    // The row for item 1040 gets a wider highlight box than the other rows.
                    if (itemIds[itemCursor] - 1038 == 2) {
                        g.drawRect(5, 58 + (itemIds[itemCursor] - 1038) * 20, 120, 22);
                        g.drawRect(6, 59 + (itemIds[itemCursor] - 1038) * 20, 118, 20);
                    } else {
                        g.drawRect(15, 58 + (itemIds[itemCursor] - 1038) * 20, 98, 22);
                        g.drawRect(16, 59 + (itemIds[itemCursor] - 1038) * 20, 96, 20);
                    }
                    // linkIndex packs the backdrop and the selected row: backdrop 2 with item 1039
                    // gives 2 * 10 + 1 = 21.
                    linkIndex = backdropIndex * 10 + itemIds[itemCursor] - 1038;
                }
                if (hasWebLink(backdropIndex) && animFrame % 8 < 4) {
                    g.setColor(0xff0000);
                    g.fillRect(23, 65, 82, 30);
                    drawGlyphs(g, 1045, 64, 73, -1, 9, 3, 4096 | 2, 0);
                }
                if (moreGamesPages > 1) {
                    bgSprite.setAnimAt(0, animFrame, 64, 80);
                    bgSprite.drawFrame(g, true);
                }
                bgSprite.setAnimAt(1, 0, 64, 80);
                bgSprite.drawFrame(g, true);
                if (hasUrlEntry(backdropIndex)) {
                    bgSprite.setAnimAt(2, 0, 64, 80);
                    bgSprite.drawFrame(g, true);
                }
                if (isActionPressed(1032, true)) {
                    int n = backdropIndex + 1;
                    if (n >= 4) {
                        n = 0;
                    }
                    // Steps forward with wrap-around until it finds an index with an entry. If no
                    // index 0..3 has one, this loop never ends.
                    while (!hasEntry(n)) {
                        n++;
                        if (n >= 4) {
                            n = 0;
                        }
                    }
                    backdropIndex = n;
                    backgroundImage = null;
                    try {
                        backgroundImage = Image
                                .createImage(imagePaths[backdropIndex]);
                    } catch (Exception exception2) {
                    }
                    itemCursor = 0;
                    return;
                }
                if (isActionPressed(260, true)) {
                    int n = backdropIndex - 1;
                    if (n < 0) {
                        n = 3;
                    }
                    // Same wrap-around search as the forward step, but moving backward from 3 to
                    // 0.
                    while (!hasEntry(n)) {
                        n--;
                        if (n < 0) {
                            n = 3;
                        }
                    }
                    backdropIndex = n;
                    backgroundImage = null;
                    try {
                        backgroundImage = Image
                                .createImage(imagePaths[backdropIndex]);
                    } catch (Exception exception3) {
                    }
                    itemCursor = 0;
                    return;
                }
                if (isActionPressed(4098, true)) {
                    numLinks = countUrls(backdropIndex);
                    itemCursor++;

                    // The item cursor is clamped at the ends and does not wrap, unlike the
                    // backdrop selection.
                    if (itemCursor >= numLinks) {
                        itemCursor = numLinks - 1;
                        return;
                    }
                    break;
                }
                if (isActionPressed(65, true)) {
                    numLinks = countUrls(backdropIndex);
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = 0;
                        return;
                    }
                    break;
                }
                if (isActionPressed(65536, true)) {
                    backgroundImage = null;
                    // The backdrop image and sprite are released on leaving and are rebuilt by
                    // screen 34 on the next visit.
                    bgSprite = null;
                    if (enteredName.compareTo("") != 0) {
                        columnIndex = 3;
                    } else {
                        columnIndex = 2;
                    }
                    setScreen((byte) 2);
                    return;
                }
                if (isActionPressed(393728, true)) {
                    // The confirm key only opens a link when the current backdrop has a URL entry.
                    if (hasUrlEntry(backdropIndex)) {
                        openUrl(linkIndex);
                        return;
                    }
                }
                return;
            case 36:
                int n = 0;
                boolean flag = false;
                if (isActionPressed(65, true)) {
                    n = 1;
                } else if (isActionPressed(4098, true)) {
                    n = 2;
                } else if (isActionPressed(260, true)) {
                    n = 3;
                } else if (isActionPressed(1032, true)) {
                    n = 4;
                } else if (isActionPressed(65536, true)) {
                    n = 6;
                } else if (isActionPressed(393728, true)) {
                    n = 5;
                }
                // Input is mapped to codes 1..6 before handing it over. A true result ends the
                // screen and returns to screen 2.
                flag = LinkService.handleInput(n);
                LinkService.draw(g);
                if (flag) {
                    columnIndex = 2;
                    setScreen((byte) 2);
                    return;
                }
                return;
        }
    }

    /**
     * Name entry screen: a 5 x 9 on-screen keyboard with wrap-around cursor movement. The name is
     * capped at 7 characters.
     */
    private static void drawNameEntry(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(16302263);
        g.fillRect(0, 0, 128, 160);
        drawBackground(g);
        drawPanel(g, 5, 60, 118, 68, 0);

        g.setColor(9462221);
        g.drawRect(20, 43, 87, 13);
        g.setColor(16768274);
        g.fillRect(21, 44, 86, 12);
        // Highlight cell offset to line up with the glyph drawn at 12 + col * 12, 68 + row * 12.
        int highlightX = 12 + keyColumn * 12 - 4;
        int highlightY = 68 + keyRow * 12 - 3;
        g.setColor(16755152);
        g.drawRect(highlightX, highlightY, 13, 13);
        g.setColor(16302263);
        g.fillRect(highlightX, highlightY, 13, 13);
        int titleWidth = measureString(1052, 4096) + 0;
        // Panel width is the measured title width, centred by (128 - width) >> 1.
        drawPanel(g, 128 - titleWidth >> 1, 22, titleWidth, 15, 0);
        drawGlyphsAt(g, 1052, 64, 26, 17, 4096, 1);
        drawString(g, enteredName, 64, 46, 17, 4096, 1);
        // Keyboard cells holding "-1" are empty and skipped by the cursor.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 9; col++) {
                if (keyLabels[row][col] != "-1") {
                    drawString(g, keyLabels[row][col], 12 + col * 12, 68 + row * 12, 20, 4096, 1);
                }
            }
        }
        rightSoftKeyText = 11;
        if (enteredName.length() > 0) {
            leftSoftKeyText = 9;
        } else {
            leftSoftKeyText = -1;
        }
        drawSoftKeys(g);

        if (isActionPressed(1032, false)) {
            int col = keyColumn + 1;
            if (col >= 9) {
                col = 0;
            }
            // Cursor moves skip empty cells and wrap. The loop ends at the latest when it comes
            // back to the current cell, because moves never stop on an empty one.
            while (keyLabels[keyRow][col] == "-1") {
                col++;
                if (col >= 9) {
                    col = 0;
                }
            }
            keyColumn = col;
            clearKeys();
        } else if (isActionPressed(260, false)) {
            int col = keyColumn - 1;
            if (col < 0) {
                col = 8;
            }
            while (keyLabels[keyRow][col] == "-1") {
                col--;
                if (col < 0) {
                    col = 8;
                }
            }
            keyColumn = col;
            clearKeys();
        } else if (isActionPressed(65, false)) {
            int row = keyRow - 1;
            if (row < 0) {
                row = 4;
            }
            while (keyLabels[row][keyColumn] == "-1") {
                row--;
                if (row < 0) {
                    row = 4;
                }
            }
            keyRow = row;
            clearKeys();
        } else if (isActionPressed(4098, false)) {
            int row = keyRow + 1;
            if (row >= 5) {
                row = 0;
            }
            while (keyLabels[row][keyColumn] == "-1") {
                row++;
                if (row >= 5) {
                    row = 0;
                }
            }
            keyRow = row;
            clearKeys();
        } else if (isActionPressed(262656, true)) {
            // Cell (4, 8) acts as delete. Deleting on an empty name does nothing.
            if (keyRow == 4 && keyColumn == 8) {
                if (enteredName.length() > 0) {
                    enteredName = enteredName.substring(0, enteredName.length() - 1);
                }
            } else if (enteredName.length() < 7) {
                enteredName = (new StringBuffer(String.valueOf(enteredName))).append(keyLabels[keyRow][keyColumn]).toString();
            }
        } else if (isActionPressed(131072, true) && enteredName.compareTo("") != 0) {
            // The keyboard table is dropped when leaving this screen, so it must be rebuilt before
            // screen 3 is shown again.
            keyLabels = null;
            columnIndex = 0;
            byte[] nameBytes = enteredName.getBytes();
            nameWidth = 0;
            // nameWidth is the sum of the character widths of the name. The first character is
            // measured with style 4098 and the rest with 4097.
            for (int i = 0; i < enteredName.length(); i++) {
                if (i == 0) {
                    nameWidth += charWidth((char) (nameBytes[i]), 4098);
                } else {
                    nameWidth += charWidth((char) (nameBytes[i]), 4097);
                }
            }
            // The horse sheet is loaded once and kept for later confirmations.
            if (horseSheet == null) {
                resourceStream = "".getClass().getResourceAsStream("/candidate_horse.gli");
                dataStream = new DataInputStream(resourceStream);
                horseSheet = new SpriteSheet();
                horseSheet.load(dataStream);
                try {
                    dataStream.close();
                    dataStream = null;
                } catch (IOException ex) {
                }
                horseSheet.setRange(0, 1);
            }
            setScreen((byte) 4);
        } else if (isActionPressed(65536, true)) {
            // Backing out clears the name, so later menus take the no-name branch.
            enteredName = "";
            keyLabels = null;
            setScreen((byte) 9);
        }
    }

    private static final int CF_FRESH = 0x4000;
    public static int gameTime = 0;
    public static Sprite effectSprite;
    public static boolean gamePaused = false;
    public static Sprite iconSprite;

    private static void drawDifficultySelect(Graphics g) {
        g.setClip(0, 0, 128, 160);

        g.setColor(16302263);
        g.fillRect(0, 0, 128, 160);
        drawBackground(g);

        // The panel is centred on the 128 pixel width using the title's measured width.
        int titleWidth = measureString(1053, 4096) + 0;
        drawPanel(g, (128 - titleWidth) >> 1, 40, titleWidth, 15, 0);

        drawGlyphsAt(g, 1053, 64, 44, 17, 4096, 1);

        drawPanel(g, 39, 65, 50, 50, 0);
        hudPanel.setAnimAt(1 + difficultyLevel, 0, 18, 112);
        hudPanel.drawFrame(g, true);
        if (isActionPressed(4|256, true)) {
            // Adding 2 under % 3 steps back one of the three difficulties, so 0 becomes 2.
            difficultyLevel += 2;
        } else if (isActionPressed(8|1024, true)) {
            difficultyLevel++;
        }
        difficultyLevel %= 3;

        hudPanel.setAnimAt(14, animFrame, 14, 80);
        hudPanel.drawFrame(g, true);
        hudPanel.setAnimAt(16, animFrame, 128 - 12, 80);
        hudPanel.drawFrame(g, true);

        rightSoftKeyText = 11;
        leftSoftKeyText = 9;
        drawSoftKeys(g);

        if (isActionPressed(512|131072|262144, true)) {
            setScreen((byte) 3);
        } else if (isActionPressed(65536, true)) {
            setScreen((byte) 19);
        }
    }

    private static void drawHorseSelect(Graphics g) {
        g.setClip(0, 0, 128, 160);

        g.setColor(16302263);
        g.fillRect(0, 0, 128, 160);
        drawBackground(g);

        g.setColor(16768274);
        g.fillRect(14, 43, 100, 14);

        drawPanel(g, 14, 61, 100, 74, 0);
        horseSheet.setFrame(columnIndex);
        horseSheet.drawCell(g, 0, 24, 65, 0);

        hudPanel.setAnimAt(14, animFrame, 0 + 8, 128 - 31);
        hudPanel.drawFrame(g, true);
        hudPanel.setAnimAt(16, animFrame, 128 - 8, 128 - 31);
        hudPanel.drawFrame(g, true);

        rightSoftKeyText = 11;
        leftSoftKeyText = 9;
        drawSoftKeys(g);

        // Title
        int titlePanelWidth = measureString(1054, 4096) + 0;
        drawPanel(g, (128 - titlePanelWidth) >> 1, 22, titlePanelWidth, 15, 0);
        drawGlyphsAt(g, 1054, 64, 27, 17, 4096, 1);
        drawGlyphsAt(g, 1048 + columnIndex, 64, 46, 17, 4096, 1);

        if (isActionPressed(8|1024, true)) {
            columnIndex++;
            // Four characters, wrapping from 3 to 0 and from 0 to 3. The title glyph is 1048 +
            // columnIndex.
            if (columnIndex >= 4) {
                columnIndex = 0;
            }
        } else if (isActionPressed(4|256, true)) {
            columnIndex--;
            if (columnIndex < 0) {
                columnIndex = 3;
            }
        } else if (isActionPressed(512|131072|262144, true)) {
            startLevel(-1);
            backdrop.pose = (byte) columnIndex;
            // Releases the preview sheet. Re-entering this screen needs it to be set again before
            // setFrame is called.
            horseSheet = null;
            activeTrigger = firstTrigger;
            currentStage = 0;
            activeLayer = (byte) triggers[activeTrigger][0];
            currentSlot = triggerSlots[activeTrigger];
            // Every slot starts with medal 3 (none) for a new game.
            for (int i = 0; i < slotMedals.length; i++) {
                slotMedals[i] = 3;
            }
            finished = false;
            // The record is saved before switching to the loading screen.
            saveRecord();
            setScreen((byte) 21);
        } else if (isActionPressed(65536, true)) {
            setScreen(previousScreen);
        }
    }

    private static void drawMedalChart(Graphics g) {
        drawBackdrop(g);

        // the level code packs four decimal digits
        final int totalScore = triggers[activeTrigger][12];
        // For example, 1234 gives ones 4, tens 3, hundreds 2 and thousands 1.
        int ones = totalScore % 10;
        int upperTens = totalScore / 10;
        int tens = upperTens % 10;
        int upperHundreds = upperTens / 10;
        int hundreds = upperHundreds % 10;
        int thousands = upperHundreds / 10;
        // Poses are read from slotMedals starting thousands slots before currentSlot, clamped to
        // 0. slotMedals must reach index currentSlot - thousands + thousands + hundreds - 1.
        int rem = currentSlot - thousands;
        int x = 15;
        for (int i = 0; i < thousands + hundreds; i++) {
            if (rem < 0) {
                rem = 0;
            }
            medalSprite.pose = slotMedals[rem++];
            int anim = 3;
            // When tens is 0, the last of the first thousands medals flickers to pose 3 on even
            // ticks for the first 12 ticks, then switches to animation 4.
            if ((i == thousands - 1) && (tens == 0)) {
                if (animTimer < 12) {
                    anim = 3;
                    if ((animTimer & 1) == 0) {
                        medalSprite.pose = 3;
                    }
                } else {
                    anim = 4;
                }
            }
            medalSprite.setAnimAt(anim, animFrame, x, 128 - 13);
            medalSprite.drawFrame(g, true);
            x += 20;
        }
        if (tens > 0) {
            medalSprite.pose = (byte) (rank < 3 ? rank - 1 : 2);
        } else {
            medalSprite.pose = 3;
        }
        medalSprite.setAnimAt(tens > 0 ? 1 : 0, animFrame, (128 >> 1), 128 - 38);
        medalSprite.drawFrame(g, true);
        g.setClip(0, 0, 128, 160);
        drawGlyphsAt(g, 1254 + ones, 64, 55, 17, 4096, 0);
    }

    private static void drawLoadingScreen(Graphics g) {
        g.setColor(16302263);
        g.fillRect(0, 0, 128, 142);

        backdrop.posX = (128 >> 1);
        backdrop.posY = 43;
        // Once the backdrop animation ends, loadingLoops (the loops loadStep chose for it) counts down
        // one per frame, and loading is set when it reaches 0.
        if (backdrop.animDone) {
            loadingLoops--;
            if (loadingLoops <= 0) {
                loading = true;
            }
        }
        backdrop.advanceFrame();
        backdrop.drawFrame(g, true);

        int i2;
        // The tip glyph switches to its odd partner from tick 35 on.
        if (animTimer >= 0 && animTimer < 35) {
            i2 = loadingFrame << 1;
        } else {
            i2 = (loadingFrame << 1) + 1;
        }
        drawGlyphs(g, 28 + i2, 0, 60, -1, 9, 17, 4096, 1);

        drawGlyphsAt(g, 12, 64, 130, 17, 4096, 2);

        g.setClip(0, 0, 128, 160);
        g.setColor(16768274);
        g.fillRect(0, 140, 128, 2);
        g.setColor(16755152);
        g.fillRect(0, 142, 128, 18);
        // Another footer image appears every 8 ticks, 13 pixels apart. Odd positions sit 6 pixels
        // lower.
        int offset = animTimer >> 3;
        for (int i = 0; i <= offset; i++) {
            g.drawImage(loadingFootImage, 2 + i * 13, 143 + ((i & 1) * 6), 0);
        }
    }

    private static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(16302263);
        g.fillRect(0, 43, 128, 2);
        g.setColor(0x000000);
        g.fillRect(0, 45, 128, 80);
        g.setColor(16302263);
        g.fillRect(0, 125, 128, 2);
    }

    private static void drawRevealPanel(Graphics g) {
        drawPanel(g, 4, 42, 120, 86, 1);
        if (tallyStep >= 6) {
            g.setColor(9527245);
            g.drawLine(6, 110, 109, 110);
        }

        drawGlyphsAt(g, 64, Config.anchorX, 45, 17, 4096, 2);
        // Rows before tallyStep are already fully counted and are drawn with their final value.
        // levelCounters and Config.itemScores must hold at least 7 entries.
        for (int i = 0; i <= tallyStep - 1 && i < 7; i++) {
            int x = 123;
            int y = 55 + i * 9;
            int style = 1;
            if (i == 6) {
                x = 108;
                y = 113;
                style = 2;
            }
            drawGlyphsAt(g, 19 + i, 6, y, 20, 4096, style);
            if (i < 6) {
                drawString(g, "*", 128 - 65, y, 20, 4096, 2);
                drawNumber(g, levelCounters[0 + i], 128 - 57, y, 20, 4096, 2);
            }
            drawNumber(g, levelCounters[0 + i] * Config.itemScores[i], x, y, 24, 4096, style);
        }

        if (tallyStep < 7) {
            final int scoreValue = levelCounters[0 + tallyStep] * Config.itemScores[tallyStep];
            int x, y;
            int style;

            if (tallyStep == 6) {
                x = 108;
                y = 113;
                style = 2;
                // Row 6 counts up in steps of a 25th of its value, other rows in steps of a 5th
                // (at least 1), so the total takes about 25 frames and each row about 5. A row
                // whose value is 0 advances on the same frame.
                revealProgress += Math.max(1, scoreValue / 25);
            } else {
                x = 123;
                y = 55 + tallyStep * 9;
                style = 1;
                revealProgress += Math.max(1, scoreValue / 5);
            }
            drawGlyphsAt(g, 19 + tallyStep, 6, y, 20, 4096, style);
            if (tallyStep < 6) {
                drawString(g, "*", 128 - 65, y, 20, 4096, 2);
                drawNumber(g, levelCounters[0 + tallyStep], 128 - 57, y, 20, 4096, 2);
            }
            drawNumber(g, revealProgress, x, y, 24, 4096, style);
            if (revealProgress >= scoreValue) {
                tallyStep++;
                revealProgress = 0;
            }
        }

        // After the seventh row, tallyStep keeps rising as a frame count. Below 23 the medal
        // blinks on (animFrame % 6) < 3, and from 23 on it stays drawn.
        if (tallyStep >= 7) {
            int ones = triggers[activeTrigger][12] % 10;
            tallyStep++;
            if ((tallyStep < 23 && ((animFrame % 6) < 3)) || tallyStep >= 23) {
                int pose;
                if (ones == 0) {
                    pose = 4;
                    medalSprite.pose = slotMedals[currentSlot];
                } else {
                    pose = 1;
                    medalSprite.pose = (byte) (rank < 3 ? rank - 1 : 2);
                }
                medalSprite.setAnimAt(pose, ((animFrame % 6) < 3 ? 0 : animFrame), 118, 127);
                medalSprite.drawFrame(g, true);
            }
        }

        leftSoftKeyText = 9;
    }

    private static void drawRankingPanel(Graphics g) {
        drawPanel(g, 4, 42, 120, 86, 1);

        int offsetY = 44;
        drawGlyphsAt(g, 65, Config.anchorX, 44, 17, 4096, 2);
        offsetY += 9;
        offsetY += 5;

        // Drawn from index 4 down to 0, so ranks show as 1..5 from the top, 12 pixels apart.
        for (int i = 5 - 1; i >= 0; i--) {
            if (rankNames[i] == -1) {
                // the entry being typed blinks
                if ((animFrame % 10) < 5) {
                    drawNumber(g, 5 - i, 10, offsetY, 20, 4096, 2);
                    drawString(g, enteredName, 16 + 9,
                            offsetY, 20, 4096, 2);
                    drawNumber(g, rankScores[i], (128 - 12), offsetY, 24, 4096, 2);
                }
            } else {
                drawNumber(g, 5 - i, 10, offsetY, 20, 4096, 1);
                drawGlyphsAt(g, rankNames[i], 16 + 9, offsetY, 20, 4096, 1);
                drawNumber(g, rankScores[i] + 1, (128 - 12), offsetY, 24, 4096, 1);
            }
            offsetY += 12;
        }

        rightSoftKeyText = -1;
        leftSoftKeyText = 87;
    }

    private static void drawItemInfo(Graphics g, int extraHeight) {
        // The panel grows by 9 pixels for each line of the text, counting one line beyond what
        // countLines returns.
        int h = (countLines(messageText) + 1) * 9;
        drawPanel(g, 4, 60, 128 - 8, 10 + h + extraHeight, 1);
        drawGlyphs(g, messageText, 0, 64, -1, 9, 17, 4096, 1);
        hudPanel.setAnimAt(19, animFrame, 128 - 39, 65 + h + extraHeight);
        hudPanel.drawFrame(g, true);
        // Texts 1076 and 1077 show cursor frame 1 beside them, and text 1107 shows frame 13.
        if (messageText == 1000 + 77 || messageText == 1000 + 76) {
            cursorSprite.setAnimAt(1, 0, 68, 65 + h);
            cursorSprite.drawFrame(g, true);
        } else if (messageText == 1000 + 107) {
            cursorSprite.setAnimAt(13, 0, 68, 65 + h);
            cursorSprite.drawFrame(g, true);
        }
    }

    private static void handleMenuInput() {
        if (isActionPressed(2 | 4096, true)) {
            columnIndex++;
        } else if (isActionPressed(1 | 64, true)) {
            // Adding 5 under % 6 steps back one of the six entries, so 0 becomes 5.
            columnIndex += 5;
        }
        columnIndex %= 6;
        // The back action returns to a state chosen by activeLayer 2, 3 or 4, otherwise to
        // lastState.
        if (isActionPressed(65536, true)) {
            if (activeLayer == 3) {
                setGameState((byte) 18, 0);
            } else if (activeLayer == 2) {
                setGameState((byte) 17, 0);
            } else if (activeLayer == 4) {
                setGameState((byte) 19, 0);
            } else {
                setGameState(lastState, 0);
            }
        } else if (isActionPressed(512 | 131072 | 262144, true)) {
            // Entries 1, 2 and 5 all open screen 13. Entry 3 toggles music, and entry 4 opens
            // screen 32.
            if (columnIndex == 0) {
                setGameState(lastState, 0);
            } else if (columnIndex == 3) {
                musicOn = !musicOn;
                if (musicOn) {
                    playSound(0, 1);
                } else {
                    deallocateSound(-1);
                }
            } else if (columnIndex == 4) {
                setScreen((byte) 32);
            } else if (columnIndex == 1 || columnIndex == 2 || columnIndex == 5) {
                setScreen((byte) 13);
            }
        } else if (isActionPressed(4 | 256 | 1024 | 8, true)) {
            // Sideways input only affects the music entry.
            if (columnIndex == 3) {
                musicOn = !musicOn;
                if (musicOn) {
                    playSound(0, 1);
                } else {
                    deallocateSound(-1);
                }
            }
        }
    }

    private static void handleLevelInput() {
        int maxLevels = 3;
        // Bit 0 of enteredGames wins over bit 2, which wins over bit 1. With none of these bits set,
        // maxLevels stays 3.
        if (((enteredGames >> 0) & 1) != 0) {
            maxLevels = 3;
        } else if (((enteredGames >> 2) & 1) != 0) {
            maxLevels = 2;
        } else if (((enteredGames >> 1) & 1) != 0) {
            maxLevels = 1;
        }
        if (isActionPressed(2 | 4 | 256 | 4096, true)) {
            columnIndex--;
            if (columnIndex < 0) {
                columnIndex = maxLevels - 1;
            }
        } else if (isActionPressed(8 | 1024 | 1 | 64, true)) {
            columnIndex++;
            if (columnIndex >= maxLevels) {
                columnIndex = 0;
            }
        } else if (isActionPressed(512 | 131072 | 262144, true)) {
            lastScene = 7;
            // Every unit of kind 42 whose attributes[2] matches the column starts its level. If
            // several match, startLevel and setScreen run once per match. Each of the first
            // spriteCapacity slots must hold a sprite.
            for (int i = 0; i < spriteCapacity; i++) {
                Sprite spr = spriteSlots[i];
                if (spr.kind == 42 && spr.attributes[2] == columnIndex) {
                    // attributes[1] values -1, 0, 1 and 2 map to levels 0, 2, 3 and 4. Any other
                    // value skips startLevel but still resets the timer and switches screen.
                    switch (spr.attributes[1]) {
                        case -1:
                            startLevel(0);
                            break;
                        case 0:
                            startLevel(2);
                            break;
                        case 1:
                            startLevel(3);
                            break;
                        case 2:
                            startLevel(4);
                            break;
                        default:
                            break;
                    }
                    animTimer = 0;
                    setScreen((byte) 21);
                }
            }

        }
    }

    private static void handleOptionInput() {
        if (isActionPressed(4 | 256 | 1024 | 8, true)) {
            // Toggles between 0 and 1 whichever direction is pressed.
            columnIndex = (columnIndex + 1) & 1;
        } else if (isActionPressed(512 | 131072 | 262144, true)) {
            if (columnIndex == 0) {
                if (activeLayer <= 4) {
                    // The activeTrigger >= 0 test guards the row lookups. If the current trigger
                    // is of type 2 and the row it points to (column 3) already belongs to
                    // selectedLevel, only a transition is flagged instead of reloading the level.
                    if (activeTrigger >= 0 && triggers[activeTrigger][2] == 2 && triggers[triggers[activeTrigger][3]][0] == selectedLevel) {
                        forceTransition = true;
                    } else {
                        startLevel(selectedLevel);
                        animTimer = 0;
                        setScreen((byte) 21);
                    }
                }
            } else if (columnIndex == 1) {
                setGameState((byte) 0, 0);
            }

        }
    }

    private static void setScreen(byte id) {
        // previousScreen always holds the screen that was left, so a back action can return to it with
        // setScreen(previousScreen).
        previousScreen = currentScreen;
        currentScreen = id;
        textPage = 0;

        if (currentScreen == 30) {
            try {
                if (titleSheet == null) {
                    dataStream = new DataInputStream("/i".getClass().getResourceAsStream("/gametitle.gli"));
                    titleSheet = new SpriteSheet();
                    titleSheet.load(dataStream);
                    titleSheet.setRange(0, 1);
                    dataStream.close();
                    dataStream = null;
                }

            } catch (Exception ex) {
            }
        } else if (currentScreen == 6) {
            try {
                logoImage = Image.createImage("/ubilogo.png");
            } catch (Exception ignored) {
            }
            introFrame = 0;
        } else if (currentScreen == 19) {
            rightSoftKeyText = -1;
            leftSoftKeyText = 8;

            if (moreGamesUnseen && newIcon == null) {
                try {
                    newIcon = Image.createImage("/igp_new.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (titleSheet == null) {
                try {
                    dataStream = new DataInputStream("/i".getClass().getResourceAsStream("/gametitle.gli"));
                    titleSheet = new SpriteSheet();
                    titleSheet.load(dataStream);
                    titleSheet.setRange(0, 1);
                    dataStream.close();
                    dataStream = null;
                } catch (Exception ignored) {
                }
            }

            if (musicOn) {
                playSound(4, 1);
            }

        } else if (currentScreen == 31 || currentScreen == 32) {
            aboutTextY = 130;
            aboutTextHeight = countLines(114) * 9;
            // Dropping the title animation here lets screens 19 and 30 reload it from
            // /gametitle.gli only when it is next needed.
            titleSheet = null;

            if (previousScreen == 19) {
                if (menuBackground == null) {
                    try {
                        menuBackground = Image.createImage("/load_bg.png");
                    } catch (Exception ign) {
                    }
                }
            }

        } else if (currentScreen == 21 || currentScreen == 34) {
            // Frees the title animation and any open sound before the loading screen.
            titleSheet = null;

            try {
                if (loadingFootImage == null) {
                    loadingFootImage = Image.createImage("/loading_foot.png");
                }
                if (menuBackground == null) {
                    menuBackground = Image.createImage("/load_bg.png");
                }
            } catch (Exception ignored) {
            }
            // loadingFrame cycles through 0..17. drawLoadingScreen turns it into tip glyphs 28 + 2 *
            // loadingFrame or the one after it, so glyphs 28..63.
            if (++loadingFrame >= 18) {
                loadingFrame = 0;
            }
            if (backdrop != null) {
                backdrop.setAnim(12);
            }
            animTimer = 0;
            rightSoftKeyText = -1;
            leftSoftKeyText = -1;
            deallocateSound(-1);
        } else if (currentScreen == 1) {
            // stageEntries holds pairs of values, and the second value of pair currentStage becomes
            // the active trigger.
            activeTrigger = stageEntries[(currentStage << 1) + 1];
            playSound(3, 1);
        } else if (currentScreen == 9) {
            if (menuBackground == null) {
                try {
                    menuBackground = Image.createImage("/load_bg.png");
                } catch (Exception e) {
                }
            }
            difficultyLevel = 0;

        } else if (currentScreen == 3) {
            keyRow = 0;
            keyColumn = 0;
            // The 5 by 9 grid is built once and kept. Later entries to this screen only reset the
            // cursor to the top left cell.
            if (keyLabels == null) {
                keyLabels = new String[5][9];
                keyLabels[0][0] = "A";
                keyLabels[0][1] = "B";
                keyLabels[0][2] = "C";
                keyLabels[0][3] = "D";
                keyLabels[0][4] = "E";
                keyLabels[0][5] = "F";
                keyLabels[0][6] = "G";
                keyLabels[0][7] = "H";
                keyLabels[0][8] = "I";

                keyLabels[1][0] = "J";
                keyLabels[1][1] = "K";
                keyLabels[1][2] = "L";
                keyLabels[1][3] = "M";
                keyLabels[1][4] = "N";
                keyLabels[1][5] = "O";
                keyLabels[1][6] = "P";
                keyLabels[1][7] = "Q";
                keyLabels[1][8] = "R";

                keyLabels[2][0] = "S";
                keyLabels[2][1] = "T";
                keyLabels[2][2] = "U";
                keyLabels[2][3] = "V";
                keyLabels[2][4] = "W";
                keyLabels[2][5] = "X";
                keyLabels[2][6] = "Y";
                keyLabels[2][7] = "Z";
                keyLabels[2][8] = "-1";

                keyLabels[3][0] = "0";
                keyLabels[3][1] = "1";
                keyLabels[3][2] = "2";
                keyLabels[3][3] = "3";
                keyLabels[3][4] = "4";
                keyLabels[3][5] = "5";
                keyLabels[3][6] = "6";
                keyLabels[3][7] = "7";
                keyLabels[3][8] = "8";

                keyLabels[4][0] = "9";
                keyLabels[4][1] = "_";
                keyLabels[4][2] = ".";
                keyLabels[4][3] = "-1";
                keyLabels[4][4] = "-1";
                keyLabels[4][5] = "-1";
                keyLabels[4][6] = "-1";
                keyLabels[4][7] = "-1";
                keyLabels[4][8] = "<";
            }
        }
    }

    public static void showMessage(Sprite speaker, int speakerPortrait) {
        if (speaker.kind != 12) {
            // Kinds other than 12 pick one of attributes[3], [4] or [5] at random.
            messageText = speaker.attributes[3 + Math.abs(random.nextInt()) % 3];
        } else {
            messageText = speaker.attributes[3];

            // A sprite still flagged CF_FRESH turns portrait 0 into 6 and portrait 3 into 7.
            if ((speaker.flags & CF_FRESH) != 0) {
                if (speakerPortrait == 0) {
                    speakerPortrait = 6;
                } else if (speakerPortrait == 3) {
                    speakerPortrait = 7;
                }
            }
        }

        clearKeys();

        setGameState((byte) 3, 0);
        // portrait and textPage are set after setGameState, so they keep these values
        // whatever the state change assigned.
        portrait = speakerPortrait;
        textPage = 0;
    }

    public static void showQuestion(Sprite question, int speakerPortrait) {
        questionSprite = question;
        messageText = question.attributes[3];
        cursorIndex = 0;
        itemCount = 0;
        // Up to five entries are stored at every other attribute from index 4 (4, 6, 8, 10, 12).
        // Counting stops at the first negative one.
        for (int i = 0; i < 5; ++i) {
            if (question.attributes[4 + (i << 1)] < 0) {
                break;
            }
            itemCount++;
        }

        clearKeys();
        setGameState((byte) 4, 0);
        portrait = speakerPortrait;
        textPage = 0;

        // The remap runs after portrait is assigned, unlike showMessage, which remaps the
        // local value first.
        if ((question.flags & CF_FRESH) != 0) {
            if (portrait == 0) {
                portrait = 6;
            } else if (portrait == 3) {
                portrait = 7;
            }
        }
    }

    public static void enterLevel(short level, int questionText) {
        selectedLevel = level;
        levelQuestion = questionText;
        columnIndex = 0;

        setGameState((byte) 13, 0);
        clearKeys();
    }

    private static void countMoreGamesPages() {
        for (int i = 0; i < 4; ++i) {
            if (hasEntry(i)) {
                hasMoreGames = true;
                moreGamesPages++;
            }
        }
    }

    private static void drawIcon(Graphics g, int pos) {
        try {
            // Ids 1038..1041 select icon paths 4..7 and set the row, 20 pixels apart. The image is
            // reloaded on every call, and the previous downloadIcon is kept if loading throws.
            downloadIcon = Image.createImage(imagePaths[4 + itemIds[pos] - 1038]);
        } catch (IOException ioe) {
        }
        g.drawImage(downloadIcon, 14 + 3, 57 + 4 + (itemIds[pos] - 1038) * 20, 0);
    }

    private static void openUrl(int pos) {
        // pos packs a row and a column as row * 10 + column. For example, 23 reads
        // serverUrls[2][3].
        String url = serverUrls[pos / 10][pos % 10];
        try {
            GloftHRA.midlet.platformRequest(url);
        } catch (Exception ignored) {
        }
    }

    private static int countUrls(int pos) {
        int count = 0;
        if (pos == 3) {
            for (int i = 0; i < serverUrls[pos].length; ++i) {
                if (serverUrls[pos][i] != null) {
                    if (serverUrls[pos][i].indexOf("http://") >= 0) {
                        // Stores the ids 1038 + slot of row 3's http entries, packed from
                        // itemIds[0]. itemIds has room for four.
                        itemIds[count] = 1038 + i;
                        count++;
                    }
                } else if (serverUrls[pos][0] == null) {
                    count = 0;
                }
            }
        }
        return count;
    }

    private static boolean hasEntry(int pos) {
        boolean exists = true;
        // Rows 0..2 count as present even when column 0 is null. They are dropped only when column
        // 0 contains "DEL" and is shorter than 20 characters. Row 3 needs at least one http entry.
        if (serverUrls[pos][0] != null) {
            if (pos == 3) {
                if (countUrls(pos) == 0) {
                    exists = false;
                }
            } else if (serverUrls[pos][0].indexOf("DEL") >= 0) {
                if (serverUrls[pos][0].length() < 20) {
                    exists = false;
                }
            }
        } else if (pos == 3) {
            exists = false;
        }
        return exists;
    }

    private static void drawGradientBackground(Graphics g) {
        // Blue starts at 7 and gains 787/256 per row. At y = 80 the value is 0x700 + 80 * 787 =
        // 64752, and 64752 >> 8 gives 252. The same colour is drawn mirrored from top and bottom,
        // so the centre is brightest.
        int v = 0x700;
        g.setClip(0, 0, 128, 160);
        for (int y = 0; y <= 80; ++y) {
            g.setColor(0x0, 0x0, v >> 8);
            g.fillRect(0, y, 128, 1);
            g.fillRect(0, 160 - y, 128, 1);
            v += 787;
        }
    }

    private static boolean hasUrlEntry(int pos) {
        boolean exists = false;
        if (pos != 0 && pos != 1 && pos != 2) {
            if (pos == 3) {
                if (countUrls(pos) > 0) {
                    exists = true;
                }
            }
        } else if (serverUrls[pos][0] != null) {
            if (serverUrls[pos][0].indexOf("http://") >= 0) {
                exists = true;
                // linkIndex is pos * 10, so passing it to openUrl opens column 0 of this row. For
                // example, pos 2 gives 20, which reads serverUrls[2][0].
                linkIndex = pos * 10;
            }
        }
        return exists;
    }
    public static Sprite primarySprite;
    public static Sprite introSprite;
    public static Sprite effectSource;
    public static boolean optionFlag = false;
    public static int triggerCount;
    public static int triggerIndex;
    public static int levelId;
    public static int animCount;
    public static int markerX;
    public static int markerY;
    public static int markerType;
    public static Sprite ball;
    public static Sprite flipper;
    public static int ballRound;
    public static int hitCount;
    public static int savedScore;
    public static int currentScore;

    private static boolean hasWebLink(int index) {
        boolean result = false;
        // Only indices 0 to 2 are checked. Any other index returns false without reading
        // serverUrls.
        if ((index == 0 || index == 1 || index == 2)
                && serverUrls[index][0] != null
                && serverUrls[index][0].indexOf("http://") >= 0) {
            result = true;
        }
        return result;
    }

    private static void drawState(Graphics graphics) {
        // The frame counter wraps after 10000 to stay small.
        if (++animFrame > 10000) {
            animFrame = 0;
        }

        try {
            updateKeys();
            switch (currentScreen) {
                case 0:
                    renderScene(graphics);
                    if (currentState != 20) {
                        tickClock();
                    }
                    break;
                case 2:
                    if (previousScreen == 5) {
                        setScreen((byte) 30);
                    } else {
                        startLevel(-1);
                        loadSounds(menuSoundIds);
                        setScreen((byte) 19);
                    }
                    loadChunk(1);
                    break;
                case 7:
                    startLevel(-1);
                    isRunning = false;
                    break;
                case 21:
                    loadStep(activeLayer);
                    // The screen waits until animTimer reaches 100 before it returns to screen 0
                    // and drops both loading images.
                    if (animTimer == 100) {
                        setScreen((byte) 0);
                        clearKeys();
                        menuBackground = null;
                        loadingFootImage = null;
                        animTimer = 0;
                        cameraLocked = true;
                        renderScene(graphics);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private static void tickClock() {
        // secondFrames counts the frames within the current second and resets on each tick.
        ++secondFrames;
        // The clocks are driven by wall time, not frame count. Once per second countdown drops,
        // and levelCounters[5] drops only in state 0. Both stop at 0.
        if (System.currentTimeMillis() - lastTickTime > 1000L) {
            secondFrames = 0;
            lastTickTime = System.currentTimeMillis();
            if (currentState == 0) {
                --levelCounters[5];
                if (levelId == 18) {
                    effectCounters[3] = 1;
                }

                if (levelCounters[5] <= 0) {
                    levelCounters[5] = 0;
                }
            }

            --countdown;
            if (countdown <= 0) {
                countdown = 0;
            }
        }
    }

    public static void setGameState(byte state, int mode) {
        if (state == 0) {
            effectCounters[0] = 0;
        } else if (state == 20) {
            columnIndex = 0;
            deallocateSound(-1);
        }

        // lastState keeps the state being left. States that close with
        // setGameState(lastState, 0) return there, but only one level deep: a second change
        // overwrites it.
        lastState = currentState;
        currentState = state;
        returnMode = mode;
    }

    private static void renderScene(Graphics graphics) {
        // These three values are reset on every frame. Each state sets only the ones it uses.
        flagBits = 0;
        rightSoftKeyText = -1;
        leftSoftKeyText = -1;
        if (activeLayer == 0) {
            drawFlags = 259;
        } else {
            drawFlags = 0;
            if (activeLayer > 4) {
                drawFlags = 256;
                if (currentState == 0 && isActionPressed(131072, true)) {
                    shaking = false;
                    setGameState((byte) 20, 0);
                }
            }
        }

        if (currentState != 0) {
            switch (currentState) {
                case 3:
                    drawFlags = 51;
                    flagBits = 1027;
                    if (isActionPressed(262656, true)) {
                        if (fireReady) {
                            messageText = -1;
                            setGameState(lastState, 0);
                            textPage = 0;
                            break;
                        }
                        ++textPage;
                    }
                    break;
                case 4:
                    drawFlags = 51;
                    flagBits = 1027;
                    if (hasPendingActions(false)) {
                        if (isActionPressed(262656, true)) {
                            if (fireReady) {
                                // The first confirm with returnMode 0 only sets it to 1, which
                                // turns on cursor movement. A later confirm acts on the chosen
                                // item.
                                if (returnMode == 0) {
                                    returnMode = 1;
                                    break;
                                }

                                setGameState(lastState, 0);
                                if (activeLayer == 0) {
                                    mapAvatar.attached =
                                            effectSource.copyAt(
                                                    mapAvatar.posX,
                                                    mapAvatar.posY - 30,
                                                    648,
                                                    1);
                                    // The spawned effect and mapAvatar point at each other.
                                    mapAvatar.attached.attached = mapAvatar;
                                }

                                short spriteIndex;
                                // attributes[5 + 2 * cursorIndex] holds the sprite index for each
                                // choice. For cursorIndex 2 that is attributes[9]. A negative
                                // index means the choice has no target.
                                if ((spriteIndex = questionSprite.attributes[5 + (cursorIndex << 1)]) >= 0) {
                                    Sprite target;
                                    if ((target = sprites[spriteIndex]).kind == 7) {
                                        showQuestion(target, portrait);
                                    } else if (target.kind == 4) {
                                        target.onAction(false);
                                    } else if (target.kind == 12) {
                                        showMessage(target, portrait);
                                        questionSprite = null;
                                    }
                                } else {
                                    questionSprite = null;
                                }

                                textPage = 0;
                                break;
                            }

                            ++textPage;
                            break;
                        }

                        if (returnMode == 1) {
                            if (isActionPressed(4098, true)) {
                                cursorIndex = (cursorIndex + 1) % itemCount;
                                break;
                            }

                            if (isActionPressed(65, true)) {
                                // Adding itemCount before subtracting keeps the result
                                // non-negative, because Java's % keeps the sign of the dividend.
                                // For itemCount 3 and cursorIndex 0 the result is (0 + 3 - 1) % 3
                                // = 2. itemCount must be positive.
                                cursorIndex = (cursorIndex + itemCount - 1) % itemCount;
                            }
                        }
                    }
                    break;
                case 7:
                    drawFlags = 0;
                    flagBits = 525314;
                    rightSoftKeyText = 5;
                    leftSoftKeyText = 9;
                    handleLevelInput();
                    if (isActionPressed(65536, true)) {
                        startLevel(0);
                        flagBits |= 256;
                        animTimer = 0;
                        setScreen((byte) 21);
                    }
                    break;
                case 9:
                    drawFlags = 3;
                    flagBits = 2051;
                    if (scriptTracks != null) {
                        if (isActionPressed(131072, true) && animTick >= 0) {
                            // lockFlag stays set while the script steps through to scriptDone in
                            // a single frame.
                            lockFlag = true;

                            // fast-forward the script to its end
                            while (!scriptDone) {
                                animRunning = true;
                                nextFrame();
                            }

                            lockFlag = false;
                            markHudBoxesChanged();
                        } else {
                            nextFrame();
                        }

                        if (scriptDone) {
                            animTick = -1;
                            textPage = 0;
                            setGameState((byte) 0, -1);
                            scriptSprite = null;
                            scriptTracks = null;
                            if (activeLayer > 4) {
                                setCameraTarget(player.posX, player.posY);
                            } else if (activeLayer <= 4) {
                                setCameraTarget(mapAvatar.posX, mapAvatar.posY);
                            }

                            updateCamera();
                            cameraLocked = true;
                            markHudBoxesChanged();
                        }

                        leftSoftKeyText = 86;
                    }
                    break;
                case 11:
                    drawFlags = 1;
                    flagBits = 8396031;
                    leftSoftKeyText = 9;
                    if (isActionPressed(393728, true)) {
                        // If tallyStep is below 23, the first confirm only jumps it to 23. The
                        // next confirm leaves the state.
                        if (tallyStep < 23) {
                            tallyStep = 23;
                        } else {
                            setGameState(lastState, 0);
                        }
                    }
                    break;
                case 12:
                    drawFlags = 1;
                    flagBits = 33561855;
                    ++animTimer;
                    leftSoftKeyText = 9;
                    if (isActionPressed(393728, true)) {
                        setGameState(lastState, 0);
                    }
                    break;
                case 13:
                    drawFlags = 3;
                    flagBits = 4195583;
                    handleOptionInput();
                    break;
                case 15:
                    drawFlags = 3;
                    flagBits = 7423;
                    rightSoftKeyText = -1;
                    leftSoftKeyText = 9;
                    if (isActionPressed(393728, true)) {
                        setGameState((byte) 0, 0);
                    } else {
                        flagBits |= 2097152;
                    }
                    break;
                case 17:
                    drawFlags = 0;
                    flagBits = 65535;
                    paintMap(graphics);
                    menuItems = null;
                    menuItems = new int[2];
                    graphics.setClip(0, 0, 128, 160);
                    // miniGameStep works as a stage counter. Below 50 and below 100 are intro
                    // pages shown only at difficulty 0. Then comes one more page below 200, setup
                    // at 300, play up to 399, and the ending from 400.
                    if (miniGameStep < 50 && difficulty == 0) {
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            miniGameStep = 50;
                            messageText = 1232;
                        }
                    } else if (miniGameStep < 100 && difficulty == 0) {
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            miniGameStep = 100;
                        }
                    } else if (miniGameStep < 200) {
                        messageText = 82 + difficulty;
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            miniGameStep = 200;
                        }
                    } else if (miniGameStep < 300) {
                        setupBoard();
                        miniGameStep = 300;
                    } else if (miniGameStep < 400) {
                        leftSoftKeyText = 10;
                        if (isActionPressed(131072, true)) {
                            setGameState((byte) 20, 0);
                        }

                        if (phase < 8) {
                            drawTime(graphics, countdown, 49, 2, 20, 4096, 0);
                        }

                        updateBoard(graphics);
                        moveCursor(graphics);
                        if (phase != 9) {
                            // maxProgress must be non-zero. With 30 of 120 the meter gets 25.
                            drawMeter(graphics, currentProgress * 100 / maxProgress);
                        }

                        // && binds tighter than ||, so a skip ends the round whatever the phase. A
                        // countdown that reaches zero ends it only while phase < 8.
                        if (isSkipping || countdown == 0 && phase < 8) {
                            if (countdown == 0) {
                                menuItems[0] = 95;
                                menuItems[1] = -1;
                                roundResult = 1;
                                playSound(3, 1);
                                setScreen((byte) 11);
                            } else {
                                deallocateSound(-1);
                                playSound(2, 1);
                                ++difficulty;
                                roundResult = 0;
                                miniGameStep = 400;
                            }
                        }
                    } else if (miniGameStep < 500) {
                        // The ending counts 50 frames, from 400 to 450, before screen 11 opens.
                        ++miniGameStep;
                        if (miniGameStep >= 450) {
                            menuItems[0] = 112;
                            if (difficulty <= 3) {
                                menuItems[1] = 94;
                            } else {
                                menuItems[1] = -1;
                            }

                            setScreen((byte) 11);
                        }

                        drawSparks(graphics);
                    }
                    break;
                case 18:
                    drawFlags = 0;
                    flagBits = 65535;
                    paintMap(graphics);
                    graphics.setClip(0, 0, 128, 160);
                    if (miniGameStep < 2 && ballRound == 0) {
                        leftSoftKeyText = -1;
                        returnMode = -1;
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            ++miniGameStep;
                            ++messageText;
                        }
                        break;
                    }

                    if (miniGameStep < 2) {
                        miniGameStep = 2;
                    } else if (miniGameStep < 100) {
                        bossSprite.drawFrame(graphics, true);
                        // hitCount is measured out of 7. Three hits give 3 * 100 / 7 = 42.
                        drawMeter(graphics, hitCount * 100 / 7);
                        flipper.drawFrame(graphics, true);
                        introSprite.advanceFrame();
                        if (introSprite.animDone) {
                            if (ballRound == 0) {
                                drawRolls(graphics);
                            }

                            savedScore = currentScore;
                            // A ball round gets 60 timer seconds, and the score at its start is
                            // kept in savedScore.
                            countdown = 60;
                            ball.state = 0;
                            miniGameStep = 100;
                            break;
                        }

                        introSprite.drawFrame(graphics, true);
                    } else if (miniGameStep < 200) {
                        bossSprite.advanceAnim(false);
                        bossSprite.drawFrame(graphics, true);
                        flipper.tick();
                        flipper.drawFrame(graphics, true);
                        if (ballRound == 0) {
                            drawRolls(graphics);
                        }

                        ball.tick();
                        if (hitCount < 7) {
                            ball.drawFrame(graphics, true);
                        }

                        drawMeter(graphics, hitCount * 100 / 7);
                        drawTime(graphics, countdown, 10, 10, 20, 4096, 2);
                        if (hitCount >= 7) {
                            if (bossSprite.animDone) {
                                roundResult = 0;
                                miniGameStep = 200;
                                deallocateSound(-1);
                                playSound(2, 1);
                                ++ballRound;
                            }
                        } else if (countdown == 0) {
                            menuItems = new int[1];
                            menuItems[0] = 95;
                            roundResult = 1;
                            playSound(3, 1);
                            // A timeout jumps straight to 230 with roundResult 1. That skips the
                            // spark frames and leaves a single menu item.
                            miniGameStep = 230;
                        }
                    } else if (miniGameStep >= 200 && miniGameStep <= 230) {
                        // After a win, sparks run from 200 to 230, which is 30 frames, before
                        // screen 11.
                        if (roundResult == 0) {
                            drawSparks(graphics);
                        }

                        if (miniGameStep == 230) {
                            if (roundResult == 0) {
                                menuItems = new int[2];
                                menuItems[0] = 112;
                                if (ballRound < 4) {
                                    menuItems[1] = 94;
                                } else {
                                    menuItems[1] = -1;
                                }
                            }

                            setScreen((byte) 11);
                        } else {
                            ++miniGameStep;
                        }
                    }

                    if (miniGameStep < 200) {
                        leftSoftKeyText = 10;
                    } else {
                        leftSoftKeyText = -1;
                    }

                    if (isActionPressed(131072, true) && miniGameStep < 200) {
                        // roundResult is passed as the mode, so the state opened here receives
                        // whether the round timed out.
                        setGameState((byte) 20, roundResult);
                    }
                    break;
                case 19:
                    drawFlags = 0;
                    flagBits = 65535;
                    paintMap(graphics);
                    graphics.setClip(0, 0, 128, 160);
                    horseSheet.setFrame(backdrop.pose >= 0 ? backdrop.pose : 0);
                    horseSheet.drawCell(graphics, 0, 24, 45, 0);
                    // A negative miniGameStep with baseCount 3 shows an info page first.
                    // Confirming it sets the count to 0 and starts the state machine.
                    if (miniGameStep < 0 && baseCount == 3) {
                        returnMode = -1;
                        drawItemInfo(graphics, 0);
                        if (isActionPressed(262656, true)) {
                            miniGameStep = 0;
                        }
                    } else {
                        leftSoftKeyText = 10;
                        if (isActionPressed(131072, true)) {
                            setGameState((byte) 20, 0);
                        }

                        updateMemoryGame(graphics);
                    }
                    break;
                case 20:
                    flagBits = 263423;
                    if (lastState == 17 || lastState == 19 || lastState == 18) {
                        flagBits |= 0x200;
                    }

                    drawFlags = activeLayer == 0 ? 3 : 1;
                    handleMenuInput();
                    rightSoftKeyText = 11;
                    leftSoftKeyText = 9;
                    if (previousScreen == 32) {
                        // 0xffffffc4 sets bits 2, 6 and 7 and every bit from 8 up. The bits
                        // already set are kept.
                        drawFlags |= 0xffffffc4;
                        markHudBoxesChanged();
                    }
                    break;
                case 21:
                    drawFlags = 1;
                    flagBits = 7427;
                    paintMap(graphics);
                    effectCounters[0] = 1;
                    rightSoftKeyText = -1;
                    leftSoftKeyText = 9;
                    if (isActionPressed(393728, true)) {
                        effectCounters[0] = 0;
                        setGameState(lastState, 0);
                        markHudBoxesChanged();
                    }
                    break;
                case 22:
                    drawFlags = 1;
                    flagBits = 16784639;
                    leftSoftKeyText = 9;
                    if (isActionPressed(393728, true)) {
                        setGameState(lastState, 0);
                    }
                    break;
                default:
                    break;
            }
        }

        // The camera stays fixed while one of these states is showing.
        if (currentState != 20
                && currentState != 21
                && currentState != 11
                && currentState != 22
                && currentState != 12) {
            updateCamera();
        }

        // Bit 1 of flagBits stops every slot from updating for the frame.
        if ((flagBits & 1) == 0) {
            for (int slot = 0; slot < spriteCapacity; ++slot) {
                Sprite sprite;
                // A slot is ticked only while bit 0x8000 is clear and bit 8 is set. Any other
                // sprite is taken out of the slot list.
                if (((sprite = spriteSlots[slot]).flags & 0x8000) == 0 && (sprite.flags & 8) != 0) {
                    if (sprite.kind != 32 && sprite.kind != 0) {
                        sprite.tick();
                    } else if ((flagBits & 2) == 0) {
                        if (sprite.kind == 0) {
                            player.tick();
                        } else if (sprite.kind == 32) {
                            mapAvatar.tick();
                        }
                    }
                } else {
                    // removal shifts the slots, so revisit this index
                    sprite.unregister();
                    // Removing a sprite from the slot list moves the later slots down by one, so
                    // without this decrement the sprite that moves into this slot would skip its
                    // tick this frame.
                    --slot;
                    // Only sprites marked 0x8000 are also unlinked from their grid cell. Sprites
                    // dropped for a clear bit 8 stay in the cell.
                    if ((sprite.flags & 0x8000) != 0) {
                        sprite.unlinkFromCell();
                    }
                }
            }
        }

        if (currentState == 0 && activeLayer == 0 && isActionPressed(131072, true)) {
            setGameState((byte) 20, 0);
            columnIndex = 0;
        }

        collectVisibleSprites();
        if (animations != null) {
            for (int index = animations.length - 1; index >= 0; --index) {
                if (animations[index] != null) {
                    animations[index].update();
                    // Every 254 frames the animation sheets are compacted. Every 255 frames the
                    // garbage collector is asked to run, but only while animations is not null.
                    if (animFrame % 254 == 0) {
                        animations[index].compact();
                    }
                }
            }

            if (animFrame % 255 == 0) {
                System.gc();
            }
        }

        // A trigger runs only when the first code of its cell matches activeLayer, on screen 0,
        // outside state 20.
        if (activeTrigger >= 0
                && currentScreen == 0
                && triggers[activeTrigger][0] == activeLayer
                && currentState != 20) {
            updateTransitions();
        }
    }

    private static int sortKeyOf(Sprite sprite) {
        if (sprite.kind == 0) {
            // For kind 0 the depth key is player's Y plus the Y offset for its facing, so its
            // draw order follows the direction it faces.
            return player.posY + Player.probeOrigins[player.direction][1];
        }
        return sprite.posY;
    }

    // quicksort by depth so sprites further down are drawn later
    private static void sortSprites(int first, int last, Sprite[] list) {
        if (last > first) {
            int left = first - 1;
            int right = last;
            int pivot = sortKeyOf(list[last]);

            Sprite swap;
            while (true) {
                ++left;
                // This scan has no bound check. It always stops by the pivot's own slot at last,
                // because that key equals the pivot.
                if (sortKeyOf(list[left]) >= pivot) {
                    do {
                        --right;
                    } while (pivot < sortKeyOf(list[right]) && right != first);

                    if (left >= right) {
                        swap = list[left];
                        list[left] = list[last];
                        list[last] = swap;
                        sortSprites(first, left - 1, list);
                        sortSprites(left + 1, last, list);
                        return;
                    }

                    swap = list[left];
                    list[left] = list[right];
                    list[right] = swap;
                }
            }
        }
    }

    private static void collectVisibleSprites() {
        int row;
        // Rows and columns start 60 px before the viewport edge, in cells of 64 px. For viewport y
        // = 200, (200 - 60) / 64 = 2. Java division truncates toward zero, so -63 to -1 already
        // give 0, and the clamp covers values further below.
        if ((row = (viewport[1] - 60) / 64) < 0) {
            row = 0;
        }

        int firstColumn;
        if ((firstColumn = (viewport[0] - 60) / 64) < 0) {
            firstColumn = 0;
        }

        short actors = 0;
        short collisions = 0;
        short backdrops = 0;

        if (cellY != null) {
            try {
                // viewport[2] and viewport[3] are used as the right and bottom edges, with the
                // same 60 px margin.
                while (row < cellY.length && cellY[row] <= viewport[3] + 60) {
                    for (int column = firstColumn;
                         column < cellX.length && cellX[column] <= viewport[2] + 60;
                         ++column) {
                        for (Sprite next = spriteGrid[row][column]; next != null; ) {
                            Sprite sprite = next;
                            // The next link is read before the sprite is filed, so the walk does
                            // not depend on the sprite's link afterwards.
                            next = next.cellNext;
                            // Bit 64 is tested before bit 128, so a sprite with both bits set goes
                            // into activeSprites.
                            if (sprite.kind != 8 && (sprite.flags & 0x200) != 0) {
                                if ((sprite.flags & 64) != 0) {
                                    activeSprites[collisions++] = sprite;
                                } else if ((sprite.flags & 128) != 0) {
                                    backdropSprites[backdrops++] = sprite;
                                } else {
                                    actorList[actors++] = sprite;
                                }
                            }
                        }
                    }

                    ++row;
                }
            } catch (Exception e) {
            }

            actorCount = actors;
            collisionCount = collisions;
            backdropCount = backdrops;
            // An empty list gives last = -1, and the sort returns at once.
            sortSprites(0, actors - 1, actorList);
            sortSprites(0, collisions - 1, activeSprites);
            sortSprites(0, backdrops - 1, backdropSprites);
        }
    }

    public final void hideNotify() {
        isHidden = true;
        // Held keys are cleared because key releases are not delivered while the canvas is hidden,
        // and a key would otherwise stay down.
        heldKeys = 0;
        // The flag records whether music was live (started or prefetched), so showNotify can
        // restart the same player.
        if (audioPlayers != null
                && playerIndex >= 0
                && audioPlayers[playerIndex] != null
                && (audioPlayers[playerIndex].getState() == javax.microedition.media.Player.STARTED
                || audioPlayers[playerIndex].getState() == javax.microedition.media.Player.PREFETCHED)) {
            wasPlayingBeforeHide = true;
        } else {
            wasPlayingBeforeHide = false;
        }

        deallocateSound(-1);
    }

    public final void showNotify() {
        heldKeys = 0;
        clearKeys();
        // Returning to screen 0 switches to state 20 unless the game is in one of the listed
        // states. States 18, 17 and 19 are also left alone until miniGameStep reaches 2, 300 and
        // 0.
        if (currentScreen == 0
                && currentState != 21
                && currentState != 11
                && currentState != 12
                && currentState != 22
                && currentState != 3
                && currentState != 4
                && currentState != 15
                && currentState != 13
                && currentState != 9
                && currentState != 7
                && (currentState != 18
                || currentState == 18 && miniGameStep >= 2 && miniGameStep < 200)
                && (currentState != 17
                || currentState == 17 && miniGameStep >= 300)
                && (currentState != 19
                || currentState == 19 && miniGameStep >= 0)) {
            // If state 20 is already showing, only its column is reset, so lastState still
            // holds the state in use before it.
            if (currentState == 20) {
                columnIndex = 0;
            } else {
                setGameState((byte) 20, 0);
            }
        }

        markHudBoxesChanged();
        isHidden = false;
        if (wasPlayingBeforeHide) {
            playSound(playerIndex, 1);
            wasPlayingBeforeHide = false;
            playerIndex = -1;
        }
    }

    public final void startGame() {
        System.gc();
        Display.getDisplay(GloftHRA.midlet);
        // The canvas is made current before the game thread starts, so the first repaint goes to a
        // visible screen.
        Display.getDisplay(GloftHRA.midlet).setCurrent(this);
        (new Thread(this)).start();
    }

    private static void exitApp() {
        GloftHRA.midlet.destroyApp(true);
    }

    public final void run() {
        while (isRunning) {
            try {
                if (isHidden) {
                    Thread.yield();
                } else {
                    frameStartTime = System.currentTimeMillis();
                    this.repaint();
                    this.serviceRepaints();

                    try {
                        Thread.yield();
                        long elapsed;
                        // Frames are paced to 66 ms, about 15 per second. A frame that took 20 ms
                        // sleeps 46 ms. A negative elapsed time, from a clock that moved
                        // backwards, skips the sleep instead of sleeping for too long.
                        if ((elapsed = System.currentTimeMillis() - frameStartTime) < 66L
                                && elapsed >= 0L) {
                            Thread.sleep(66L - elapsed);
                        }
                    } catch (Exception e) {
                    }

                    // Under MIDP, platformRequest returns true when the MIDlet must exit before
                    // the request can be served. mustExit starts true, so a request that throws
                    // also ends the app.
                    if (LinkService.pendingUrl != null) {
                        boolean mustExit = true;

                        try {
                            mustExit = GloftHRA.midlet.platformRequest(LinkService.pendingUrl);
                        } catch (Exception e) {
                        }

                        LinkService.pendingUrl = null;
                        if (mustExit) {
                            exitApp();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Clearing isRunning ends the loop, and the app is destroyed from this thread.
        exitApp();
    }

    public static void setTileBits(int left, int top, int right, int bottom, int bits, boolean clear) {
        // The pixel bounds become tile bounds by shifting. With tileShift 4, pixel 35 falls in
        // tile 2. Both ends are inclusive.
        left >>= tileShift;
        top >>= tileShift;
        right >>= tileShift;
        bottom >>= tileShift;
        int rowStart = mapWidth * top + left;
        int firstColumn = left;

        while (top <= bottom) {
            int offset = rowStart;

            for (int column = firstColumn; column <= right; ++column, ++offset) {
                // Tiles outside the map are skipped rather than written.
                if (column >= 0 && column < mapWidth && top >= 0 && top < mapHeight) {
                    if (clear) {
                        tileFlags[offset] &= ~bits;
                    } else {
                        tileFlags[offset] |= bits;
                    }
                }
            }

            rowStart += mapWidth;
            ++top;
        }
    }

    public static byte getTileFlags(int column, int row, boolean inPixels, int mask) {
        if (inPixels) {
            column >>= tileShift;
            row >>= tileShift;
        }

        // Positions outside the map return 7 whatever the mask, so off-map checks see the low
        // three bits set.
        return column >= 0 && column < mapWidth && row >= 0 && row < mapHeight
                ? (byte) (tileFlags[row * mapWidth + column] & mask)
                : 7;
    }

    private static int pendingDx;
    private static int pendingDy;
    private static int targetDx;
    private static int targetDy;
    private static int velocityX;
    private static int velocityY;
    public static Sprite auxSpriteM;
    public static Sprite auxSpriteN;
    public static Sprite meterSprite;
    public static Sprite auxSpriteP;
    public static Sprite dieSprite;
    public static Sprite[][] board;
    public static Sprite boardCursor;
    public static Sprite[] flyingPieces;
    public static Sprite[] clearingPieces;
    public static Sprite[] arrows;
    public static int[][] candidates;
    public static int[][] hintCells;
    public static Sprite[] fallingPieces;
    public static int[][] slideMoves;

    private static void loadStage(int mode) throws IOException {
        cameraX = 0;
        cameraY = 0;
        columnIndex = 0;
        currentState = 0;
        if (activeLayer == 1 ) {
            setGameState((byte) 7, 0);
            if (Game.horseSheet == null) {
                Game.resourceStream = "/i".getClass().getResourceAsStream("/candidate_horse.gli");
                Game.dataStream = new DataInputStream(Game.resourceStream);
                Game.horseSheet = new SpriteSheet();
                Game.horseSheet.load(Game.dataStream);
                Game.dataStream.close();
                Game.dataStream = null;
                Game.horseSheet.setRange(0, 1);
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
                sprites[idx].init();
                if (sprites[idx].kind == 1) {
                    levelCounters[7]++;
                } else if (sprites[idx].kind == 0) {
                    // A kind-0 sprite must be a Player, or the cast throws.
                    player = (Player) sprites[idx];
                    player.pose = backdrop.pose;
                } else if (sprites[idx].kind == 48) {
                    target = sprites[idx];
                }
            }
        }

        // The target is linked only after the whole scan, so the player finds it whatever the
        // order of the two sprites in the array.
        if (player != null) {
            player.target = target;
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
        // counterIcon.
        if (activeLayer != 5 && activeLayer != 6 && activeLayer != 7 && activeLayer != 11 && activeLayer != 12 && activeLayer != 13) {
            if (activeLayer == 14) {
                counterIcon = 25;
            } else if (activeLayer != 21 && activeLayer != 22 && activeLayer != 23 && activeLayer != 24 && activeLayer != 25 && activeLayer != 15) {
                if (activeLayer != 20 && activeLayer != 16 && activeLayer != 100 && activeLayer != 17 && activeLayer != 18 && activeLayer != 20) {
                    if (activeLayer == 19) {
                        counterIcon = 28;
                    } else if (activeLayer == 8 || activeLayer == 9 || activeLayer == 10) {
                        counterIcon = 29;
                    }
                } else {
                    counterIcon = 26;
                }
            } else {
                counterIcon = 27;
            }
        } else {
            counterIcon = 23;
        }

        if (player != null) {
            // For layers above 4, updateTransitions switches to screen 1 once this copy reaches 0.
            levelCounters[5] = player.attributes[1];
        }

        // Modes above 4 need a kind-0 sprite, and mode 0 needs mapAvatar. The camera is set
        // directly first, so setCameraTarget computes zero offsets and nothing is left to ease.
        // Modes 1 to 4 keep the camera at the origin.
        focus = mode > 4 ? player : mapAvatar;
        if (mode > 4) {
            cameraX = (short) (player.posX - Config.halfViewWidth);
            cameraY = (short) (player.posY - (viewHeight >> 1));

            setCameraTarget(player.posX, player.posY);
        } else if (mode == 0) {
            cameraX = (short) (mapAvatar.posX - Config.halfViewWidth);
            cameraY = (short) (mapAvatar.posY - (viewHeight >> 1));

            setCameraTarget(mapAvatar.posX, mapAvatar.posY);
        }

        // Runs the entry effects of the current trigger if it belongs to this layer.
        // advanceState(true) returns before doing this when it crosses to a new layer.
        if (activeTrigger >= 0 && triggers[activeTrigger][0] == activeLayer) {

            advanceState(false);

        }

        if (activeLayer == 2) {
            miniGameStep = 0;
            messageText = 1231;
            difficulty = 0;

            setGameState((byte) 17, -1);
        }

        if (activeLayer == 3) {

            ballRound = 0;
            setupRound();

            setGameState((byte) 18, -1);
        }

        if (activeLayer == 4) {
            messageText = 1230;
            memoryRound = 0;
            setupMemoryGame();
            miniGameStep = -1;
            setGameState((byte) 19, -1);
        }

    }



    /**
     * Also restores the defaults that the board layers change: view width 128, the memory game's
     * base length 3 and flash interval 15. horseSheet is cleared too, so layer 1 loads it again in loadStage.
     */
    private static void clearLevelRefs() {
        Config.viewWidth = 128;
        board = null;
        boardCursor = null;
        arrows = null;
        flyingPieces = null;
        clearingPieces = null;
        boardState = null;
        boardColors = null;
        candidates = null;
        candidateCount = 0;
        hintCells = null;
        fallingPieces = null;
        slideMoves = null;
        rotatedCells = null;
        meterSprite = null;
        colCursor = 0;
        auxSpriteM = null;
        auxSpriteN = null;
        dieSprite = null;

        auxSpriteP = null;
        tailSprite = null;
        flashSprite = null;
        jockeySprites = null;
        horseSprites = null;
        placeSprite = null;
        meterSprite = null;
        baseCount = 3;
        flashInterval = 15;
        memoryRound = 0;
        horseSheet = null;
        lastScene = 0;
    }

    /**
     * Drops the current level's references so the next level can load. Level -1 is used before the
     * ending screen. Frame data, images and animations whose flag is set in sharedSpriteIds or sharedImageIds
     * stay loaded. Kept animations are reset rather than released.
     */
    private static void startLevel(int level) {
        activeLayer = (byte) level;
        currentState = 0;
        flagBits = 255;
        scriptSprite = null;
        animTick = -1;
        scriptTracks = null;
        player = null;

        // Clears all 128 slots and sets the count to 0.
        spriteCapacity = 0;
        for (int idx = 0; idx < 128; idx++) {
            spriteSlots[idx] = null;
        }

        animTimer = 0;
        unloadSounds();
        sparks = null;
        clearLevelRefs();
        levelImageIds = null;
        levelSpriteIds = null;
        levelScripts = null;
        sprites = null;
        dataBlock = null;
        dataOffsets = null;
        tileFlags = null;
        cellX = null;
        cellY = null;
        spriteGrid = null;
        actorList = null;
        activeSprites = null;
        backdropSprites = null;
        shaking = false;
        upperBoxText = -1;
        lowerBoxText = -1;
        pathNodes = null;
        nodeDistances = null;
        edges = null;
        edgeVertical = null;
        backBuffer = null;
        graphics = null;
        mapRows = null;
        tileFlipBits = null;
        tilesetImages[0] = null;
        tilesetImages[1] = null;
        if (Sprite.spriteTypes != null) {
            for (int idx = Sprite.spriteTypes.length - 1; idx >= 0; idx--) {
                if (isFlagSet(idx, sharedSpriteIds) == 0) {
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
                if (isFlagSet(idx, sharedImageIds) == 0) {
                    images[idx] = null;
                }
            }
        }

        if (animations != null) {
            for (int idx = animations.length - 1; idx >= 0; idx--) {
                if (animations[idx] != null) {
                    if (isFlagSet(idx, sharedImageIds) == 0) {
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

            mapRecords = new byte[count];

            for (int idx = 0; idx < count; idx++) {
                mapRecords[idx] = (byte) readValue(dataStream, 3);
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
            pointerSprite.unregister();
            pointerSprite.unlinkFromCell();
            setSelectionFlags(false);

            // Leaving reverses the entry effect: bit 16 is cleared on the sprites in columns 6 to
            // 8 and set on those in columns 9 to 11. Here -17 is the complement of 16.
            for (int idx = 6; idx <= 8; idx++) {
                short cell;
                if ((cell = triggers[activeTrigger][idx]) >= 0) {
                    sprites[cell].flags &= -17;
                }
            }

            for (int idx = 9; idx <= 11; idx++) {
                short cell;
                if ((cell = triggers[activeTrigger][idx]) >= 0) {
                    sprites[cell].flags |= 16;
                }
            }

            short cell;
            // A negative next link ends the chain. The game closes with screen 31 and the saved
            // record is deleted.
            if ((cell = triggers[activeTrigger][3]) < 0) {
                startLevel(-1);
                loadChunk(1);

                deleteRecord();
                setScreen((byte) 31);

                if (hasMoreGames) {
                    finished = true;
                }

                return;
            }

            short nextLayer = triggers[cell][0];
            short curLayer = triggers[activeTrigger][0];
            activeTrigger = cell;

            // Layers 2 to 4 set storyMiniGame and mark their own bit in enteredGames: layer 2 gives 1, 3 gives 2
            // and 4 gives 4. The subtraction binds before the shift.
            if (curLayer != nextLayer) {
                if (nextLayer >= 2 && nextLayer <= 4) {
                    storyMiniGame = true;
                    enteredGames |= 1 << nextLayer - 2;
                } else {
                    storyMiniGame = false;
                }

                // Counts layer changes.
                currentStage++;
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
            if ((cell = triggers[activeTrigger][idx]) >= 0) {
                sprites[cell].flags |= 16;
            }
        }

        for (int idx = 9; idx <= 11; idx++) {
            short cell;
            if ((cell = triggers[activeTrigger][idx]) >= 0) {
                sprites[cell].flags &= -17;
            }
        }

        short cell;
        int max;
        int best;
        switch (triggers[activeTrigger][2]) {
            case 0:
                sprites[triggers[activeTrigger][4]].activate();
                break;
            case 1:
                sprites[triggers[activeTrigger][4]].activate();
                break;
            case 2:
            case 9:
            case 10:
                cell = triggers[activeTrigger][4];
                pointerSprite.linkToCell();
                pointerSprite.register();
                // The comparison uses <=, so on a tie the lowest index wins. If pathNodes is
                // empty or every distance exceeds 10000, -1 is stored. pathNodes must not be
                // null.
                best = 10000;
                int bestIdx = -1;

                // pick the path node nearest to the trigger's sprite
                for(int k = pathNodes.length - 1; k >= 0; --k) {
                    Sprite candidate;
                    int dist;
                    if ((dist = Sprite.approxDistXY((candidate = pathNodes[k]).posX, candidate.posY, sprites[cell].posX, sprites[cell].posY)) <= best) {
                        best = dist;
                        bestIdx = k;
                    }
                }

                pointerSprite.attributes[1] = (short) bestIdx;
                pointerSprite.tick();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                break;
            case 7:
                // Paired with the post-decrement in updateTransitions: a delay of 2 sees the
                // values 2, 1 and 0 and fires on the third call.
                delayTicks = triggers[activeTrigger][12];
                break;
            case 8:
                computeRanks();
                // Grade 0 at or above the first threshold of this layer, 1 at or above the second,
                // 2 otherwise. The grade is written to the current slot.
                if ((max = levelCounters[6]) >= Config.levelThresholds[activeLayer][0]) {
                    slotMedals[currentSlot] = 0;
                } else if (max >= Config.levelThresholds[activeLayer][1]) {
                    slotMedals[currentSlot] = 1;
                } else {
                    slotMedals[currentSlot] = 2;
                }

                tallyStep = 0;
                revealProgress = 0;
                setGameState((byte) 11, 0);
                break;
            case 14:
                subStep = 1;
                playSound(2, 1);
                setGameState((byte) 21, 0);
                break;
            case 16:
                sprites[triggers[activeTrigger][4]].state = 2;
                break;
            case 17:
                Sprite sprite;
                // Only a kind-28 sprite moves the player. Its stats[1] being 0 also clears the
                // player's state bits 8, 16, 2, 4 and 128 and takes the direction from stats[2].
                if ((sprite = sprites[triggers[activeTrigger][4]]) != null && sprite.kind == 28) {
                    moveSprite(player, sprite.posX, sprite.posY);
                    cameraLocked = true;
                    setCameraTarget(player.posX, player.posY);
                    updateCamera();

                    if (sprite.attributes[1] == 0) {
                        for (best = 9; best <= 11; best++) {
                            if ((cell = triggers[activeTrigger][best]) >= 0) {
                                sprites[cell].flags |= 32768;
                            }
                        }

                        player.moveFlags &= -9;
                        player.moveFlags &= -17;
                        player.moveFlags &= -17;
                        player.moveFlags &= -3;
                        player.moveFlags &= -5;
                        player.moveFlags &= -129;
                        player.direction = sprite.attributes[2];
                        player.speedMode = 0;
                        player.setState((byte) 0);
                    }
                }
                break;
            case 18:
                break;
            case 19:
                setGameState((byte) 22, 0);
                break;
            case 21:
                if ((triggers[activeTrigger][12] / 10 & 1) == 0) {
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
        if (triggers[activeTrigger][4] >= 0) {
            sprite = sprites[triggers[activeTrigger][4]];
        }

        Sprite ref;
        short need;
        switch (triggers[activeTrigger][2]) {
            case 0:
                if (scriptDone) {
                    mode = 1;
                }
                break;
            case 1:
                switch (sprite.attributes[1]) {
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
                    ref = mapAvatar;
                } else {
                    ref = player;
                }

                if (ref != null && overlaps(sprite.getBounds(), ref.posX, ref.posY)) {
                    if (ref == player && player.attachedSprite != null) {
                        player.attachedSprite.flags |= 32768;
                    }

                    mode = 1;
                }
                break;
            case 5:
                need = triggers[activeTrigger][12];
                if (levelCounters[4] >= need) {
                    mode = 1;
                }
                break;
            case 6:
                // With 16-pixel tiles and a 40-tile map, the player must stay between x 112 and
                // 528. Leaving that band switches to screen 1. Reaching within 3 tiles of the top
                // completes the trigger.
                if (player.posX > tileSize * 7 && player.posX < mapWidth * tileSize - tileSize * 7) {
                    if (player.posY <= tileSize * 3) {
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
                if (itemsToGive == 0 && currentState == 0) {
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
                    setTileBits(sprite.posX, sprite.posY, sprite.posX, sprite.posY, 16, true);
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
                if (player.target.state == 1 && overlaps(sprite.getBounds(), player.target.posX, player.target.posY) && overlaps(sprite.getBounds(), player.posX, player.posY)) {
                    setScreen((byte) 1);
                } else if (overlaps(sprite.getBounds(), player.posX, player.posY)) {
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
        if (levelSkipEnabled && isActionPressed(16384, true)) {
            // skip the remaining triggers of the current layer
            layer = -1;
            // Follows the next links (column 3) while the trigger stays on the current layer. When
            // the chain ends, layer keeps the current layer's value. If activeTrigger is already
            // negative, layer stays -1.
            while (activeTrigger >= 0 && (layer = triggers[activeTrigger][0]) == activeLayer) {
                activeTrigger = triggers[activeTrigger][3];
                // Every type-21 trigger reached is graded 0, including the first trigger of the
                // next layer. A slot is consumed only when the tens digit of column 12 is even: 5
                // consumes one and 15 does not.
                if (activeTrigger >= 0 && triggers[activeTrigger][2] == 21) {
                    need = triggers[activeTrigger][12];
                    if ((need / 10 & 1) == 0) {
                        slotMedals[currentSlot] = 0;
                        ++currentSlot;
                    }
                }
            }

            if (layer >= 2 && layer <= 4) {
                storyMiniGame = true;
                enteredGames |= 1 << layer - 2;
            } else {
                storyMiniGame = false;
            }

            ++currentStage;
            startLevel(layer);
            saveRecord();
            animTimer = 0;

            if (activeTrigger < 0) {
                startLevel(-1);
                loadChunk(1);
                deleteRecord();

                setScreen((byte) 31);

                if (hasMoreGames) {
                    finished = true;
                }
            } else {
                // This replaces the slot counted during the skip loop with the value precomputed
                // in loadTriggerTable for this trigger.
                currentSlot = triggerSlots[activeTrigger];
                setScreen((byte) 21);
            }
        }

    }

    /**
     * Layout: a trigger count, firstTrigger, the number of layer entries, then 13 values for each
     * trigger.
     */
    private static void loadTriggerTable() {
        try {
            InputStream stream = "/o".getClass().getResourceAsStream("/o");
            DataInputStream dataStream = new DataInputStream(stream);
            int count = readValue(dataStream, 3);
            firstTrigger = readValue(dataStream, 1);
            stageCount = readValue(dataStream, 3);
            triggers = new short[count][13];
            triggerSlots = new byte[count];
            stageEntries = new short[stageCount << 1];
            int outIdx = 0;
            byte slot = 0;
            short prevLayer = -1;

            int trigger;
            for (trigger = 0; trigger < count; ++trigger) {
                for (int col = 0; col < 13; ++col) {
                    // Columns 1, 3 and 12 are read with width 1 and the other ten columns with
                    // width 0. Column 0 is the layer, 2 the trigger type, 3 the next trigger
                    // (negative ends the chain) and 4 a sprite index.
                    if (col == 1 || col == 3 || col == 12) {
                        triggers[trigger][col] = (short) readValue(dataStream, 1);
                    } else {
                        triggers[trigger][col] = (short) readValue(dataStream, 0);
                    }
                }
            }

            trigger = firstTrigger;

            // Walks the trigger chain from firstTrigger along column 3, for at most count steps.
            // Triggers off the chain keep slot 0 in triggerSlots.
            for (int idx = 0; idx < count; ++idx) {
                // A type-21 trigger with an even tens digit in column 12 opens a new slot, and
                // that trigger already gets the new number. The same rule is used in advanceState
                // and in the skip loop, and the three must agree.
                if (triggers[trigger][2] == 21) {

                    if ((triggers[trigger][12] / 10 & 1) == 0) {
                        ++slot;
                    }
                }

                triggerSlots[trigger] = slot;
                short layer;
                // Adds a (layer, first trigger index) pair each time the layer changes along the
                // chain. stageEntries holds stageCount pairs, so the data must have no more layer
                // changes than that.
                if ((layer = triggers[trigger][0]) != prevLayer) {
                    stageEntries[outIdx++] = layer;
                    stageEntries[outIdx++] = (short) trigger;
                    prevLayer = layer;
                }

                if ((trigger = triggers[trigger][3]) < 0) {
                    break;
                }
            }

            // Slots are numbered 0 to slot, so one grade entry is needed per slot.
            slotMedals = new byte[slot + 1];
            dataStream.close();
        } catch (Exception e) {
        }
    }

    private static void updateCamera() {
        if (scriptSprite != null) {
            cameraX = (short) (scriptSprite.posX - Config.halfViewWidth);
            cameraY = (short) (scriptSprite.posY - (viewHeight >> 1));

            // scriptSprite is followed directly, with no easing.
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

    private static void drawWorld(Graphics g) {
        if (shaking) {
            // cameraY is shifted by shakeStep here and again at the end, then the step's sign
            // flips. With step 2 and cameraY 100, one frame goes 98 and then 96; the next frame
            // goes 98 and then 100. The view jitters but comes back every two frames.
            cameraY -= shakeStep;
        }
        if ((flagBits & 0x100) == 0) {
            paintMap(g);
            if (currentState == 7) {
                horseSheet.setFrame(backdrop.pose);
                horseSheet.drawCell(g, 0, 24, 60, 0);
            }
        }
        if ((flagBits & 0x200) == 0) {
            g.setClip(0, viewTop, Config.viewWidth, viewHeight);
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
                if (player.state == 1) {
                    // -2 means no indicator. Results 2, 1 and 0 map to indicator arguments 4, 2
                    // and 1.
                    byte move = player.evaluateMove();
                    if (-2 != move) {
                        if (move == 2) {
                            player.targetGate.drawIndicator(g, 4);
                        } else if (move == 1) {
                            player.targetGate.drawIndicator(g, 2);
                        } else if (move == 0) {
                            player.targetGate.drawIndicator(g, 1);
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
                if (actor != null && ((flagBits & 0x1000) == 0 || actor != player)) {
                    actor.draw(g);
                }
            }
            int backdropIndex = 0;
            while (backdropIndex < backdropCount) {
                Sprite scenery = backdropSprites[backdropIndex];
                ++backdropIndex;
                // pointerSprite is skipped here because it is drawn later, and only for certain
                // triggers. Bit 0x800 hides kinds 57 and 49.
                if (scenery != null && scenery != pointerSprite && ((flagBits & 0x800) == 0
                        || scenery.kind != 57 && scenery.kind != 49)) {
                    scenery.draw(g);
                }
            }
            drawOverlays(g);
        }
        if (shaking) {
            cameraY -= shakeStep;
            shakeStep = -shakeStep;
        }
        if ((flagBits & 0x400000) != 0) {
            drawPanel(g, levelQuestion);
        }
        if ((flagBits & 0x40000) != 0) {
            drawMenu(g, 50, 6, 0);
        }
        if ((flagBits & 0x800000) != 0) {
            drawRevealPanel(g);
        }
        if ((flagBits & 0x2000000) != 0) {
            drawMedalChart(g);
        }
        if ((flagBits & 0x1000000) != 0) {
            drawRankingPanel(g);
        }
        if ((flagBits & 0x200000) != 0) {
            int infoOffset = 0;
            if (messageText == 1077 || messageText == 1076 || messageText == 1107) {
                infoOffset = 12;
            }
            drawItemInfo(g, infoOffset);
        }
        // activeTrigger below 0 means none. pointerSprite is drawn only for trigger types 2, 9
        // and 10.
        if ((flagBits & 0x400) == 0 && activeTrigger >= 0 &&
                (triggers[activeTrigger][2] == 2 || triggers[activeTrigger][2] == 9
                        || triggers[activeTrigger][2] == 10)) {
            pointerSprite.draw(g);
        }
        if (drawFlags != 0) {
            paintHud(g);
        }
        // drawOverlays has already read this counter. Clearing it every frame means the curtain
        // effect runs only while something sets it again before each draw.
        effectCounters[0] = 0;
        if ((currentState == 17 || currentState == 19 || currentState == 18 && miniGameStep < 200) &&
                leftSoftKeyText >= 0) {
            hudPanel.setAnimAt(21, 0, Config.anchorX, 160);
            hudPanel.drawFrame(g, true);
            // Setting -1 makes the bottom HUD frame show only once per assignment of leftSoftKeyText.
            leftSoftKeyText = -1;
        }
        g.setClip(0, 0, 128, 160);
        drawSoftKeys(g);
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
                    snowX[flake] = (snowX[flake] - cameraX + Config.viewWidth) % Config.viewWidth + cameraX;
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
        if (sparks == null) {
            // Five sparks are created once, with types 0, 1, 2, 3 and 0.
            sparks = new Spark[5];
            int index = 0;
            while (index < 5) {
                sparks[index] = new Spark(index % 4);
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
            if (sparks[index].done && sparkTimer > 4) {
                sparks[index].launch(speed, range, Spark.nextRandom(3) == 0);
                sparkTimer = 0;
            }
            sparks[index].update();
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
            sparks[drawIndex].draw(g);
            ++drawIndex;
        }
    }

    public static void moveSprite(Sprite sprite, int x, int y) {
        // Cells are 64 pixels square. cellRow receives the row from y and cellColumn the column
        // from x. For x 130 and y 70 that gives cellRow 1 and cellColumn 2. The sprite is relinked
        // only when that pair changes.
        byte row = (byte) ((int)y / 64);
        byte column = (byte) ((int)x / 64);
        sprite.posX = (short) x;
        sprite.posY = (short) y;
        if (row != sprite.cellRow || column != sprite.cellColumn) {
            sprite.unlinkFromCell();
            sprite.cellRow = row;
            sprite.cellColumn = column;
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
                if (animFrame % 8 < 4) {
                    drawString(g, "*", 102, 5, 0, 4096, 2);
                    drawNumber(g, player.passStreak, 110, 5, 20, 4096, 2);
                }
            } else {
                effectCounters[5] = 0;
                effectCounters[2] = 1;
            }
        }
        int barHeight;
        int fadeLength;
        if (effectCounters[0] > 0) {
            markHudBoxesChanged();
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
                setGameState(lastState, 0);
            }
            ++subStep;
        }
        if (effectCounters[1] > 0) {
            g.setColor(0);
            g.setClip(0, viewTop, Config.viewWidth, viewHeight);
            fadeLength = 16;
            if (player.hitSprite != null) {
                // When a hitSprite is involved, the fade runs on half the number of steps.
                fadeLength = 8;
            }
            // fadeStep runs from 1 and is reset at the end. With fadeLength 16, steps 1 to 8 grow
            // each bar by 10 pixels (160 * 8 / 16 = 80), so at step 8 the two bars meet at
            // mid-screen.
            if (fadeStep >= 1 && fadeStep <= (fadeLength >> 1)) {
                barHeight = 160 * fadeStep / fadeLength;
                g.fillRect(0, 0, 128, barHeight);
                g.fillRect(0, 160 - barHeight, 128, barHeight);
            } else if (fadeStep == (fadeLength >> 1) + 1) {
                // screen fully covered: move the player to its destination
                g.fillRect(0, 0, 128, 160);
                short targetX = player.posX;
                short targetY = player.posY;
                if (player.targetGate != null) {
                    Sprite anchor = null;
                    if (player.targetGate.attributes[2] != -1) {
                        anchor = sprites[player.targetGate.attributes[2]];
                    }

                    if (anchor != null) {
                        targetX = anchor.posX;
                        targetY = anchor.posY;
                        player.direction = anchor.attributes[2];
                    }
                } else if (player.hitSprite != null) {
                    Sprite anchor = null;
                    short linkId;
                    if ((linkId = player.hitSprite.attributes[1]) != -1) {
                        anchor = sprites[linkId];
                    }
                    if (anchor != null) {
                        targetX = anchor.posX;
                        targetY = anchor.posY;
                    }
                    player.direction = player.hitSprite.attributes[4];
                    // The tiles of the 20x20 square around hitSprite's current position are marked
                    // before hitSprite is moved below, so this must stay ahead of the reposition.
                    setTileBits(player.hitSprite.posX - 10, player.hitSprite.posY - 10,
                            player.hitSprite.posX + 10, player.hitSprite.posY + 10, 7,
                            true);
                    anchor = null;
                    if ((linkId = player.hitSprite.attributes[3]) != -1) {
                        anchor = sprites[linkId];
                    }
                    if (anchor != null) {
                        player.hitSprite.flags &= -513;
                        player.hitSprite.posX = anchor.posX;
                        player.hitSprite.posY = anchor.posY;
                    }
                    player.hitSprite.state = 0;
                } else if (player.hitDest != null) {
                    Sprite anchor = null;
                    short linkId;
                    if ((linkId = player.hitDest.attributes[1]) != -1) {
                        anchor = sprites[linkId];
                    }
                    if (anchor != null) {
                        targetX = anchor.posX;
                        targetY = anchor.posY;
                    }
                    player.moveFlags &= -3;
                }
                moveSprite(player, targetX, targetY);
                cameraLocked = true;
                setCameraTarget(player.posX, player.posY);
                updateCamera();
                player.speedMode = 0;
                player.setState((byte) 0);
            } else if (fadeStep >= (fadeLength >> 1) + 2 && fadeStep <= fadeLength + 2) {
                // Worked example with fadeLength 16: steps 10 to 18 give bar heights 80, 70, ...
                // 0, reopening the view. The range ends at fadeLength + 2 because step 9 is spent
                // on the full black frame.
                barHeight = 80 - 160 * (fadeStep - ((fadeLength >> 1) + 2)) / fadeLength;
                g.fillRect(0, 0, 128, barHeight);
                g.fillRect(0, 160 - barHeight, 128, barHeight);
            } else {
                effectCounters[1] = 0;
                // the next fade starts again from step 1
                fadeStep = 0;
            }
            ++fadeStep;
        }
        if (activeLayer == 5) {
            g.setClip(0, viewTop, Config.viewWidth, viewHeight);
            drawSnow(g);
        }
    }

    private static void setSelectionFlags(boolean assign) {
        itemsToGive = 0;
        short spriteId = triggers[activeTrigger][5];
        if (spriteId >= 0) {
            while (spriteId >= 0) {
                Sprite linked = sprites[spriteId];
                // Each sprite in the chain writes into the sprite at its attributes[2]. The chain
                // follows attributes[1] until it reaches a negative id, so it must not loop.
                sprites[linked.attributes[2]].attributes[6] = assign ? linked.spawnId : -1;
                if (assign) {
                    if ((linked.flags & 4) != 0) {
                        ++itemsToGive;
                    }
                }
                spriteId = linked.attributes[1];
            }
        }
    }

    private static void drawPanel(Graphics graphics, int textId) {
        int countlines = countLines(textId);
        drawPanel(graphics, 4, 50, 120, 30 + countlines * 9, 1);
        drawGlyphs(graphics, textId, 0, 55, -1, 9, 17, 4096, 1);
        drawGlyphsAt(graphics, 16, 30, 60 + countlines * 9, 20, 4096, 1);
        drawGlyphsAt(graphics, 17, 87, 60 + countlines * 9, 20, 4096, 1);
        // The cursor sits 8 pixels left of the chosen label. Column 0 puts it at x 22, before the
        // label at 30; column 1 puts it at x 79, before the label at 87 (30 + 57).
        hudPanel.setAnimAt(16, animFrame, 30 + 57 * columnIndex - 8, 62 + countlines * 9);
        hudPanel.drawFrame(graphics, true);
    }

    private static void drawMenuList(Graphics graphics) {
        int i,y;
        int total = 0, text;
        for (i = 0; i <= itemCount; i++) {
            // Text ids sit at attributes 4, 6, 8, and so on, for items 0 through itemCount
            // inclusive.
            total += 9 * countLines(questionSprite.attributes[4 + (i << 1)]);
        }
        total += 9 * (itemCount - 1);
        drawPanel(graphics, 4, 30, 120, 18 + total, 1);

        y = 35;
        int prevAnimSub = textPage;
        // textPage is zeroed so drawGlyphs does not scroll the menu text. It is restored
        // afterwards.
        textPage = 0;
        for (i = 0; i <= itemCount; i++) {
            text = questionSprite.attributes[4 + (i << 1)];
            drawGlyphs(graphics, text, 35, y, -1, 9, 20, 4096, 1);
            if (i == cursorIndex) {
                hudPanel.setAnimAt(16, animFrame, 28, y + 3);
                hudPanel.drawFrame(graphics, true);
            }
            y += (countLines(text) + 1) * 9;
        }
        textPage = prevAnimSub;
    }

    private static void drawFrame(Graphics graphics, boolean atTop) {
        int top, height;
        graphics.setClip(0, 0, 128, 160);
        if (atTop) {
            top = 2;
            height = 48;
        } else {
            top = 107;
            height = 51;
        }
        graphics.setColor(16755153);
        graphics.fillRoundRect(0, top - 2, 128, height + 4, 10, 10);
        graphics.setColor(16777197);
        graphics.fillRoundRect(2, top, 124, height, 10, 10);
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

    private static boolean drawGlyphs(Graphics graphics, int textId, int x, int y, int maxLines, int lineSpacing, int anchor, int flags, int palette) {
        if (textId == -1) return true;

        byte[] data;
        short[] offsets;
        int idx;
        if ((textId & 0x8400) != 0) {
            data = Game.dataBlock;
            offsets = Game.dataOffsets;
            idx = textId & 0x3ff;
        } else {
            data = Game.glyphData;
            offsets = Game.glyphOffsets;
            idx = textId;
        }

        int start = offsets[idx];
        int bytesLeft = offsets[idx + 1] - start;
        int lineEnd = 0;
        int lineStart = 0;
        int row = 0;
        // Anchor bit 1 centres on x 64, half the 128-pixel width.
        if ((anchor & 1) != 0) x = 64;

        // draw line by line
        int i = 0;
        while (i < bytesLeft) {
            byte ch = data[start];
            boolean endOfLine = false;
            if (ch == 0x7F) { // remembers the break position
                lineEnd = i;
            }
            if (ch == -2) {   // line break
                endOfLine = true;
                lineEnd = i;
            }
            if (!endOfLine && ch == -1) { // END_OF_TEXT (0xFF)
                endOfLine = true;
                lineEnd = i + 1;
            }
            if (endOfLine) {
                if (lineEnd < lineStart) lineEnd = i;

                // Compute absolute Y position
                int lineY = y + (row - (textPage << 2)) * lineSpacing;
                // A false result means the text did not fit, either past the 160-pixel screen
                // bottom or after maxLines lines. True means the whole entry was drawn.
                if (lineY > 160) {
                    return false;
                }

                if (lineY >= 0 && (maxLines < 0 || (maxLines >= 0 && row >= (textPage << 2)))) {
                    drawStringRange(graphics, textId, lineStart, lineEnd, x, lineY, anchor, flags, palette);
                }

                // Prepare for next line:
                lineStart = lineEnd + 1;
                i = lineEnd;
                row++;
                if (maxLines >= 0 && (row - (textPage << 2)) >= maxLines && ch != -1) {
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
            font = Game.fonts[1];
            sign = -1;
        } else {
            font = Game.fonts[0];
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
            font = Game.fonts[1];
            sign = -1;
        } else {
            font = Game.fonts[0];
        }

        int frame = mapCharCode(c, flags);
        return font.glyphWidth(frame) + sign;
    }

    private static int mapByteCode(byte b, int flags) {
        int code = b & 0xFF;

        // 1) 0-35 are shifted up by 68 (flags & 2 or b >= 26)
        if (code < 36 && ((flags & 2) != 0 || b >= 26)) {
            return (byte) (b + 68);
        }

        // 2) 68-93 are shifted down to 0-25 (flags & 1)
        if (code >= 68 && b < 94 && (flags & 1) != 0) {
            return (byte) (b - 68);
        }

        return code;
    }

    private static int mapCharCode(char ch, int flags) {
        byte code = (byte) ch;

        if (ch >= 'a' && ch <= 'z') {
            // lower-case letters: 0-25
            code -= 97;
        } else if (ch >= 'A' && ch <= 'Z') {
            // upper-case letters: 68-93
            code = (byte) ((ch - 65) + 68);
        } else if (ch >= '0' && ch <= '9') {
            // digits: 26-35
            code = (byte) ((ch - 48) + 26);
        } else if (ch >= '!' && ch <= '/') {
            // special characters: 36-50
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
                    // with no special case, the raw value is kept
                    break;
            }
        }

        return mapByteCode(code, flags);
    }

    private static String getText(int stringId) {
        textBuffer.delete(0, textBuffer.length());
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

    private static int drawGlyphsAt(Graphics g, int id, int x, int y, int anchor, int flags, int palette) {
        return drawStringRange(g, id, 0, 400, x, y, anchor, flags, palette);
    }

    private static int drawString(Graphics g, String str, int x, int y, int anchor, int flags, int palette) {
        byte[] bytes;
        if (str == null || str.length() <= 0) {
            return x;
        }
        // getBytes uses the platform default encoding, so a non-ASCII character may become several
        // bytes.
        bytes = str.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) mapCharCode((char) bytes[i], flags);
        }
        return drawText(g, bytes, 0, bytes.length, x, y, anchor, flags, palette);
    }
    public static int viewTop;
    public static boolean finished2 = false;
    /**
     * snowCount must not exceed 120, the length of these arrays.
     */
    private static int[] snowX = new int[120];
    private static int[] snowY = new int[120];
    private static int[] snowSpeed = new int[120];
    private static int[] snowSize = new int[120];
    private static byte[] snowType = new byte[120];
    public static int actorCount2;
    public static Sprite backgroundSprite2;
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
                    byte mapRecord = mapRecords[levelIndex];
                    resourceStream = "/m".getClass().getResourceAsStream("/m");
                    dataStream = new DataInputStream(resourceStream);
                    // each record starts with its size; the wanted record's size is read but not skipped
                    for(int levelSeek = 0; ; levelSeek++)
                    {
                        int skipBytes = readValue(dataStream, 1);
                        if (levelSeek == mapRecord)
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
                    tileFlipBits = readBytes(dataStream, packedSize);
                    tileFlags = readBytes(dataStream, totalCells);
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
                    int layer = 1 - (animTimer - 18) / 2;
                    if (layer >= 0 && sheetTiles[layer].length > 0)
                    {
                        int atlasWidth = 8 * tileSize;
                        // The atlas is 8 tiles wide with as many rows as needed. For example, 20
                        // entries at tileSize 16 give a 128 x 48 image.
                        int atlasHeight = (sheetTiles[layer].length + 7 >> 3) * tileSize;
                        int atlasPixels[] = new int[atlasWidth * atlasHeight];
                        for(int sheetIndex = 0; sheetIndex < sheetNames[layer].length; sheetIndex++)
                        {
                            SpriteSheet sheet = new SpriteSheet();
                            sheet.load(sheetNames[layer][sheetIndex]);
                            sheet.setFrame(activeLayer != 17 ? 0 : 1);
                            int pixelX = 0;
                            int pixelY = 0;
                            for(int cell = 0; cell < sheetTiles[layer].length; cell++)
                            {
                                short entry;
                                // The high byte of an entry picks the sheet and the low byte the
                                // glyph in it. Positions advance for every cell, so each sheet
                                // pass fills only its own cells.
                                if ((entry = sheetTiles[layer][cell]) >> 8 == sheetIndex)
                                    sheet.copyGlyph(atlasPixels, entry & 0xff, pixelX, pixelY, atlasWidth);
                                
                                if ((pixelX += tileSize) >= atlasWidth)
                                {
                                    pixelX = 0;
                                    pixelY += tileSize;
                                }
                            }

                            sheet.finish();
                            System.gc();
                        }

                        tilesetImages[layer] = Image.createRGBImage(atlasPixels, atlasWidth, atlasHeight, true);
                        sheetTiles[layer] = null;
                        sheetNames[layer] = null;
                        System.gc();
                    }
                    animTimer += 2;
                }
                else
                if (animTimer < 30)
                {
                    if (activeLayer == 2 || activeLayer == 3 || activeLayer == 4)
                    {
                        Config.viewWidth = 144;
                        // Precedence makes this (144 + tileSize) rounded down to a tile multiple,
                        // e.g. 160 at tileSize 16. The back buffer is one tile wider than the
                        // screen.
                        bufferWidth = 144 + tileSize & ~(tileSize - 1);
                    }
                    else
                    {
                        Config.viewWidth = 128;
                        // (128 + 2 tiles) rounded down to a tile multiple, e.g. 128 + 32 = 160 at
                        // tileSize 16.
                        bufferWidth = Config.viewWidth + (tileSize << 1) & ~(tileSize - 1);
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
                    bufferHeight = viewHeight + 2 * tileSize & ~(tileSize - 1);
                    backBuffer = null;
                    backBuffer = Image.createImage(bufferWidth, bufferHeight);
                    graphics = backBuffer.getGraphics();
                    // The atlas is always 8 tiles wide, so this is 8 whenever the layer was built.
                    if (tilesetImages[1] != null)
                        tilesetColumns[1] = tilesetImages[1].getWidth() >> tileShift;
                    
                    if (tilesetImages[0] != null)
                        tilesetColumns[0] = tilesetImages[0].getWidth() >> tileShift;
                    
                    // The map size in pixels minus the view size, e.g. 40 tiles of 16 px minus 128
                    // gives 512. It is negative when the map is smaller than the view.
                    maxCameraX = (short)((mapWidth << tileShift) - Config.viewWidth);
                    maxCameraY = (short)((mapHeight << tileShift) - viewHeight);
                    System.gc();
                    animTimer = 30;
                }
                else
                if (animTimer < 35)
                {
                    resourceStream = "/l".getClass().getResourceAsStream("/l");
                    dataStream = new DataInputStream(resourceStream);
                    levelImageIds = new int[26][3];
                    levelSpriteIds = new int[26][3];
                    for(int resIndex = 0; resIndex < 26; resIndex++)
                    {
                        for(int resField = 0; resField < 3; resField++)
                            levelImageIds[resIndex][resField] = readValue(dataStream, 2);
                        
                        for(int resField = 0; resField < 3; resField++)
                            levelSpriteIds[resIndex][resField] = readValue(dataStream, 2);
                        
                    }

                    dataStream.close();
                    dataStream = null;
                    resourceStream = null;
                    System.gc();
                    // Clears bit 0 of the first field for the level being loaded only.
                    levelImageIds[levelIndex][0] = levelImageIds[levelIndex][0] & 0xfffffffe;
                    levelSpriteIds[levelIndex][0] = levelSpriteIds[levelIndex][0] & 0xfffffffe;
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
                        if (!loadImages(levelImageIds[levelIndex], dataStream))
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
                        if (!loadSpriteData(levelSpriteIds[levelIndex], dataStream))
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
                    int nodeCount = 0;
                    Sprite firstNode = null;
                    Sprite prevNode = null;
                    for(int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++)
                    {
                        int recordSize = readValue(dataStream, 3);
                        sprites[spriteIndex] = readSprite(spriteIndex, dataStream, recordSize);
                        // Kind 3 path nodes are chained through attached in file order, and direction
                        // holds each node's order number.
                        if (sprites[spriteIndex].kind == 42)
                            cursorSprite = sprites[spriteIndex];
                        if (sprites[spriteIndex].kind == 3)
                        {
                            sprites[spriteIndex].direction = nodeCount;
                            if (prevNode == null)
                                firstNode = sprites[spriteIndex];
                            else
                            if (prevNode != null)
                                prevNode.attached = sprites[spriteIndex];
                            
                            prevNode = sprites[spriteIndex];
                            nodeCount++;
                        }
                    }

                    // The chain is built only when at least one node exists.
                    if (nodeCount > 0)
                    {
                        buildChain(nodeCount, firstNode);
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
                    levelScripts = new short[readValue(dataStream, 3)][][];
                    for(int script = 0; script < levelScripts.length; script++)
                    {
                        int trackCount = readValue(dataStream, 3);
                        levelScripts[script] = new short[trackCount][];
                        for(int track = 0; track < levelScripts[script].length; track++)
                        {
                            // The stored length is in bytes, halved to count shorts.
                            int valueCount = readValue(dataStream, 3) >> 1;
                            levelScripts[script][track] = new short[valueCount];
                            for(int valueIndex = 0; valueIndex < levelScripts[script][track].length; valueIndex++)
                                levelScripts[script][track][valueIndex] = dataStream.readShort();
                        }

                    }

                    int textChunk = readValue(dataStream, 3);
                    dataStream.close();
                    dataStream = null;
                    resourceStream = null;
                    loadChunk(textChunk);
                    if (Math.abs(random.nextInt()) % 2 == 0)
                        backdrop.flags |= 1;
                    else
                        backdrop.flags &= -2;

                    int newBackdropAnim;
                    // The drawn animation also sets loadingLoops: 7 gives 2, 2 gives 3, and anything
                    // else gives 1.
                    if ((newBackdropAnim = loadingAnims[Math.abs(random.nextInt()) % loadingAnims.length]) == 7)
                        loadingLoops = 2;
                    else
                    if (newBackdropAnim == 2)
                        loadingLoops = 3;
                    else
                        loadingLoops = 1;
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
                        for(int i = 0; i < Config.specialLevels.length; i++)
                            if (currentLevel == Config.specialLevels[i])
                            {
                                loadSounds(mapSoundIds);
                                playSound(1, -1);
                                break;
                            }

                    }
                    else
                    if (activeLayer >= 2 && activeLayer < 4)
                        loadSounds(miniGameSoundIds);
                    else
                        loadSounds(stageSoundIds);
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
    private static int readValue(DataInputStream stream, int encoding) throws IOException {
        int value;
        
        if(encoding == 0)
            value = stream.readByte();
        else
            if(encoding == 1)
                value = stream.readShort();
            else
                if(encoding == 2)
                    value = stream.readInt();
                else
                    if(encoding == 3)
                        value = stream.readUnsignedByte();
                    else
                        value = stream.readUnsignedShort();

        return value;
    }
    
    private static byte[] readBytes(DataInputStream stream, int byteSize) throws IOException {
        byte targetBytes[] = new byte[byteSize];
        stream.readFully(targetBytes);
        return targetBytes;
    }

    // Sums the glyph widths up to the end of the range or the first -1 terminator
    private static int measureText(byte[] text, int start, int end, int flags) {
        int width = 0;
        for (int i = start; i < end && text[i] != -1; i++) {
            width += byteCharWidth(text[i], flags);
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
            source = numberBuffer;
        } else if ((stringId & 0x8400) != 0) {
            source = dataBlock;
            offsets = dataOffsets;
            // The low 10 bits index the second table, which allows up to 1024 entries.
            stringId &= 0x3ff;
        } else {
            source = glyphData;
            offsets = glyphOffsets;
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
            source = numberBuffer;
        } else if ((stringId & 0x8400) != 0) {
            source = dataBlock;
            offsets = dataOffsets;
            stringId &= 0x3ff;
        } else {
            source = glyphData;
            offsets = glyphOffsets;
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
        if (mapByteCode(text[start], flags) == 58) {
            font = fonts[1];
            spacing = -1;
            // Flag 2 is set so later mapByteCode lookups in this run use the second font.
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
                if (end - i >= markerChars.length) {
                    for (int j = 0; j < markerChars.length
                            && mapByteCode(text[i + j], flags) == mapCharCode((char) markerChars[j], flags); j++) {
                        matched++;
                    }
                }
                // Marker glyphs are stepped over, so they add no width.
                if (matched == markerChars.length) {
                    i += markerChars.length;
                }
                width += byteCharWidth(text[i], flags);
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
                        && mapByteCode(text[i + j], flags) == mapCharCode((char) markerChars[j], flags); j++) {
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
                    font.setFrame(2);
                }
            } else {
                font.setFrame(palette);
            }
            int glyph;
            if ((glyph = mapByteCode(text[i], flags)) >= 0 && glyph < font.glyphCount) {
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
                font.drawCell(graphics, glyph, penX, y + offsetY, 0);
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
        // Resetting digitPos makes loadText fill the scratch buffer from its start. Id -2 then
        // draws that buffer.
        digitPos = 0;
        loadText(textId);
        // Restores a full-screen clip, since earlier drawing may have narrowed it.
        graphics.setClip(0, 0, 128, 160);
        drawGlyphsAt(graphics, -2, x, y, anchor, flags, palette);
    }

    // Rounded box with a shadow and a coloured border
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style) {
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
        if (rightSoftKeyText >= 0 && leftSoftKeyText >= 0) {
            if (rightSoftKeyText != 5) {
                hudPanel.setAnimAt(20, 0, Config.anchorX, 160);
                hudPanel.drawFrame(graphics, true);
            }
        } else if (rightSoftKeyText >= 0) {
            hudPanel.setAnimAt(18, 0, Config.anchorX, 160);
            hudPanel.drawFrame(graphics, true);
        } else if (leftSoftKeyText >= 0) {
            hudPanel.setAnimAt(17, 0, Config.anchorX, 160);
            hudPanel.drawFrame(graphics, true);
        }
        if (rightSoftKeyText >= 0) {
            if (rightSoftKeyText != 5) {
                // Anchor 17 is HCENTER|TOP, 24 is RIGHT|TOP and 20 is LEFT|TOP.
                drawGlyphsAt(graphics, rightSoftKeyText, 114, 150, 17, 16386, 1);
            } else {
                drawGlyphsAt(graphics, rightSoftKeyText, 123, 150, 24, 16386, 1);
            }
        }
        if (leftSoftKeyText >= 0) {
            if (rightSoftKeyText != 5) {
                drawGlyphsAt(graphics, leftSoftKeyText, 14, 150, 17, 16386, 1);
                return;
            }
            drawGlyphsAt(graphics, leftSoftKeyText, 5, 150, 20, 16386, 1);
        }
    }

    // rect is {left, top, right, bottom}, edges inclusive
    public static boolean overlaps(short[] rect, int px, int py) {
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
     * "/h" holds three ints for the shared image id set, then three for the shared sprite id set.
     */
    private static void loadSharedIds() {
        try {
            resourceStream = "/h".getClass().getResourceAsStream("/h");
            dataStream = new DataInputStream(resourceStream);
            for (int i = 0; i < 3; i++) {
                sharedImageIds[i] = readValue(dataStream, 2);
            }
            for (int i = 0; i < 3; i++) {
                sharedSpriteIds[i] = readValue(dataStream, 2);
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
            if (images == null) {
                images = new Image[imageCount];
            }
            if (animations == null) {
                animations = new SpriteSheet[imageCount];
            }
            while (loadImages(sharedImageIds, dataStream)) {}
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
            while (loadSpriteData(sharedSpriteIds, dataStream)) {}
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            System.gc();
            resourceStream = "/g".getClass().getResourceAsStream("/g");
            dataStream = new DataInputStream(resourceStream);
            int spriteCount = readValue(dataStream, 0);
            for (int i = 0; i < spriteCount; i++) {
                int recordSize = readValue(dataStream, 3);
                // Index -1 marks a sprite that is not in the level's sprite list.
                Sprite sprite = readSprite(-1, dataStream, recordSize);
                short kind = sprite.kind;
                // shared sprites are picked out by their kind
                if (kind == 38) {
                    effectSource = sprite;
                } else if (kind == 0) {
                    backdrop = sprite;
                } else if (kind == 56) {
                    Player.items[0] = sprite;
                } else if (kind == 40) {
                    Player.trailTemplate = sprite;
                } else if (kind == 49) {
                    boardPanel = sprite;
                } else if (kind == 19) {
                    Player.arrowSprite = sprite;
                } else if (kind == 2) {
                    Player.markerSprite = sprite;
                } else if (kind == 57) {
                    bossSprite = sprite;
                } else if (kind == 50) {
                    rootSprite = sprite;
                } else if (kind == 9) {
                    hudPanel = sprite;
                } else if (kind == 11) {
                    medalSprite = sprite;
                } else if (kind == 6) {
                    pointerSprite = sprite;
                }
            }
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            System.gc();
        } catch (Exception ex) {
        }
    }
    public static int currentLevel;
    public static boolean refreshNeeded;
    public static int intValues[];

    // ==================== State variables ====================

    public static Sprite mainSprite;
    public static Sprite leader;
    public static Sprite frameSprite;
    public static Sprite focus;
    public static Image bufferImage;
    public static byte[] resourceData;
    public static short frameCounter;
    public static int stage;
    public static int roundNumber = 0;
    public static int screenMode;
    public static int menuIndex;
    public static int optionIndex;
    public static Sprite[] entities;
    public static int memoryState = 0;
    public static Graphics bufferGraphics;
    public static int waitTicks;
    public static int previousRoll;
    public static int currentRoll;
    public static int nextRoll;
    public static int colorCount;

    /**
     * Fills pathNodes by following next links from first, so at least count sprites must be
     * linked that way, then builds a count-by-count distance table with one traverse call per
     * node.
     */
    private static void buildChain(int count, Sprite first) {
        pathNodes = new Sprite[count];
        for (int i = 0; i < count; i++) {
            // A chain shorter than count throws on first.attached once first becomes null.
            pathNodes[i] = first;
            first = first.attached;
        }
        nodeDistances = new int[count][count];
        for (int i = 0; i < count; i++) {
            Sprite start = pathNodes[i];
            start.propagateDist(start, 0);
            for (int j = 0; j < count; j++) {
                // Tags are cleared after every traversal so the next start sees all nodes
                // untagged.
                pathNodes[j].state = 0;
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
        // tagging visited nodes makes every link count only once
        for (int i = pathNodes.length - 1; i >= 0; i--) {
            Sprite node = pathNodes[i];
            node.state = 1;
            // Link slots 1 to 4 are read; a negative value means no link in that slot.
            for (int dir = 1; dir <= 4; dir++) {
                if (node.attributes[dir] >= 0 && sprites[node.attributes[dir]].state == 0) {
                    edgeCount++;
                }
            }
        }
        // The count pass leaves tags at 1; clearing them lets the fill pass see the same state and
        // add the same links.
        for (int i = pathNodes.length - 1; i >= 0; i--) {
            pathNodes[i].state = 0;
        }
        edges = new Sprite[edgeCount][2];
        edgeVertical = new int[edgeCount];
        for (int i = pathNodes.length - 1; i >= 0; i--) {
            Sprite node = pathNodes[i];
            node.state = 1;
            for (int dir = 1; dir <= 4; dir++) {
                if (node.attributes[dir] >= 0) {
                    Sprite neighbour = sprites[node.attributes[dir]];
                    if (neighbour.state == 0) {
                        setPair(edgeIndex++, node, neighbour);
                    }
                }
            }
        }
    }

    /**
     * Returns the highest-index edge with exactly one end on screen, where that end is farther
     * from the pointer's goal node (pointerSprite.attributes[1]) than the other end; -1 if none.
     */
    public static int findBlockingEdge() {
        Sprite goal = pathNodes[pointerSprite.attributes[1]];
        for (int i = edges.length - 1; i >= 0; i--) {
            Sprite[] edge = edges[i];
            boolean firstOnScreen = Sprite.isOnScreen(edge[0], 0);
            boolean secondOnScreen = Sprite.isOnScreen(edge[1], 0);
            if (firstOnScreen && !secondOnScreen && nodeDistances[goal.direction][edge[0].direction] > nodeDistances[goal.direction][edge[1].direction]
                    || secondOnScreen && !firstOnScreen && nodeDistances[goal.direction][edge[1].direction] > nodeDistances[goal.direction][edge[0].direction]) {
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
            if (inPairRange(i, focus) && (cost = pairDistance(i, focus)) < bestCost) {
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
        miniGameStep = 0;
        backdrop.setAnimAt(4, 0, 64, 80);
        messageText = 1228;
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i].kind == 23) {
                ball = sprites[i];
                dieSprite = ball.copyAt(64, 0, 0, 0, false);
                ball.velX = 20;
                ball.posX = 64;
                ball.posY = 30;
                ball.state = -1;
            } else if (sprites[i].kind == 24) {
                flipper = sprites[i];
                flipper.state = 2;
                flipper.setAnim(1);
                flipper.flags &= ~1;
            } else if (sprites[i].kind == 36) {
                meterSprite = sprites[i];
            } else if (sprites[i].kind == 45) {
                introSprite = sprites[i];
                // The intro wears the chosen horse (backdrop.pose).
                introSprite.pose = backdrop.pose;
            }
        }
        // Throws if no kind 23 sprite exists, since ball is only assigned in the loop above.
        ball.animSet = Config.animSets[ballRound];
        ball.velY = Config.speeds[ballRound];
        // Shifts the queue once, so currentRoll takes the nextRoll left over from before and only
        // nextRoll is freshly drawn.
        rollNext();
        meterTarget = 0;
        hitCount = 0;
    }

    private static void drawRolls(Graphics g) {
        // Values below 3 are the low half in both modes: ballRound 0 rolls are 0, 1, 3 or 4, ballRound 1
        // rolls are 0 to 5.
        if (currentRoll < 3) {
            dieSprite.setAnimAt(2, 0, 64, 14);
        } else {
            dieSprite.setAnimAt(3, 0, 64, 14);
        }
        dieSprite.drawFrame(g, true);
        dieSprite.setAnimAt(4, 0, 94, 18);
        dieSprite.drawFrame(g, true);
        // The current face is drawn only while ball.state is nonzero; setupRound sets it to -1.
        if (ball.state != 0) {
            dieSprite.setAnimAt(0, currentRoll, 64, 14);
            dieSprite.drawFrame(g, true);
        }
        dieSprite.setAnimAt(1, nextRoll, 94, 18);
        dieSprite.drawFrame(g, true);
    }

    public static void rollNext() {
        previousRoll = currentRoll;
        currentRoll = nextRoll;
        int faces = ballRound == 0 ? 4 : 6;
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
        if (ballRound == 0 && nextRoll >= half) {
            nextRoll++;
        }
    }

    /**
     * Linear search over the first candidateCount entries only; stale entries beyond it are ignored.
     */
    private static boolean isMatched(int row, int col) {
        for (int i = 0; i < candidateCount; i++) {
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
        boardFilled = false;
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
        int cursorSpriteIndex = -1;
        int arrowIndex = -1;
        int meterIndex = -1;
        // The last sprite of each kind wins; a missing kind leaves -1 and the copies below throw.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].kind == 21) {
                pieceIndex = i;
            } else if (sprites[i].kind == 22) {
                cursorSpriteIndex = i;
            } else if (sprites[i].kind == 37) {
                arrowIndex = i;
            } else if (sprites[i].kind == 36) {
                meterIndex = i;
            }
        }
        board = new Sprite[7][7];
        for (int row = 0; row < 7; row++) {
            board[row] = new Sprite[7];
            for (int col = 0; col < 7; col++) {
                if (boardState[row][col] >= 0) {
                    board[row][col] = sprites[pieceIndex].copyAt(row, col, 0, boardColors[row][col], true);
                    // pose keeps the starting animation so highlight animations can be undone with
                    // setAnim(pose).
                    board[row][col].pose = board[row][col].animId;
                }
            }
        }
        flyingPieces = new Sprite[3];
        boardCursor = sprites[cursorSpriteIndex].copyAt(2, 3, 0, 0, true);
        arrows = new Sprite[2];
        arrows[0] = sprites[arrowIndex].copyAt(0, 0, 1, 0, true);
        arrows[1] = sprites[arrowIndex].copyAt(0, 0, 1, 0, true);
        meterSprite = sprites[meterIndex].copyAt(10, 100, 0, 0, false);
        rotatedCells = new int[4][];
        for (int i = 0; i < 4; i++) {
            rotatedCells[i] = new int[2];
        }
        candidates = new int[50][2];
        fallingPieces = new Sprite[25];
        slideMoves = new int[25][];
        phase = 0;
        currentProgress = 0;
        isSkipping = false;
        meterTarget = 0;
        candidateCount = 0;
    }

    /**
     * Backtracking fill in row order; after column 6 it continues at column 0 of the next row.
     */
    private static void fillBoard(int row, int col) {
        // Start colour is 0 when colorCount is 4 (remainder of 1) and 0 or 1 when it is 5.
        for (int color = Math.abs(random.nextInt() % (colorCount - 3)); color < colorCount; color++) {
            if (row != 7 && !boardFilled) {
                if (canPlace(row, col, color)) {
                    boardColors[row][col] = color;
                    if (col == 6) {
                        fillBoard(row + 1, 0);
                    } else {
                        fillBoard(row, col + 1);
                    }
                }
            } else {
                // Reaching row 7 sets boardFilled, which stops every pending loop up the recursion, so
                // the first complete fill is kept. A cell with no fitting colour just returns and
                // the caller tries its next colour.
                boardFilled = true;
                return;
            }
        }
    }

    // ==================== Hex puzzle ====================

    private static void updateBoard(Graphics g) {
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
                hintCells = findMove();
                if (hintCells != null) {
                    phase = 1;
                    idleTicks = 0;
                    nextIdleLimit += 50;
                    for (int i = 0; i < hintCells.length; i++) {
                        int r = hintCells[i][0];
                        int c = hintCells[i][1];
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
                        // the three rotated cells while rotatedCells[3][0] is 1.
                        while (i < 3) {
                            if (rotatedCells[i] != null && rotatedCells[3][0] == 1 && row == rotatedCells[i][0] && col == rotatedCells[i][1]) {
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
            boolean allLanded = true;
            for (int i = fallingPieces.length - 1; i >= 0; i--) {
                if (fallingPieces[i] != null) {
                    allLanded = false;
                    break;
                }
            }
            if (allLanded) {
                // Keeping pendingFall true skips the settle block below this frame, so another
                // slide pass runs before phase 0.
                pendingFall = true;
                phase = 3;
                // With candidateCount 0, slidePiece no longer skips former mill cells and gives every
                // move a falling copy.
                candidateCount = 0;
            }
        }
        if (!pendingFall && phase == 3) {
            phase = 0;
            for (int i = fallingPieces.length - 1; i >= 0; i--) {
                fallingPieces[i] = null;
            }
            // Shifts the three rotated cells right together until all three are occupied or one
            // reaches column 6.
            if (boardState[rotatedCells[0][0]][rotatedCells[0][1]] <= 0
                    || boardState[rotatedCells[1][0]][rotatedCells[1][1]] <= 0
                    || boardState[rotatedCells[2][0]][rotatedCells[2][1]] <= 0) {
                while (rotatedCells[0][1] < 6 && rotatedCells[1][1] < 6 && rotatedCells[2][1] < 6
                        && (boardState[rotatedCells[0][0]][rotatedCells[0][1]] <= 0
                        || boardState[rotatedCells[1][0]][rotatedCells[1][1]] <= 0
                        || boardState[rotatedCells[2][0]][rotatedCells[2][1]] <= 0)) {
                    rotatedCells[0][1]++;
                    rotatedCells[1][1]++;
                    rotatedCells[2][1]++;
                }
                boardCursor.velY = (byte) rotatedCells[0][1];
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
                        rotatedCells[3][0] = 0;
                        phase = 0;
                    }
                }
            }
        }
        if (clearingPieces != null && phase == 2) {
            for (int i = 0; i < clearingPieces.length; i++) {
                if (clearingPieces[i] != null) {
                    clearingPieces[i].advanceAnim(false);
                    clearingPieces[i].drawFrame(g, true);
                    if (clearingPieces[i].animDone) {
                        clearingPieces[i] = null;
                    }
                }
            }
            arrows[0].advanceFrame();
            arrows[0].drawFrame(g, true);
            arrows[1].advanceFrame();
            arrows[1].drawFrame(g, true);
            if (arrows[0].animDone && phase == 2) {
                currentProgress += candidateCount;
                phase = 3;
            }
        }
        if (clearingPieces != null && phase == 8) {
            for (int i = 0; i < clearingPieces.length; i++) {
                if (clearingPieces[i] != null) {
                    clearingPieces[i].advanceAnim(false);
                    clearingPieces[i].drawFrame(g, true);
                    if (clearingPieces[i].animDone) {
                        clearingPieces[i] = null;
                    }
                }
            }
            arrows[0].advanceFrame();
            arrows[0].drawFrame(g, true);
            arrows[1].advanceFrame();
            arrows[1].drawFrame(g, true);
            if (arrows[0].animDone && phase == 8) {
                currentProgress += candidateCount;
                // Clearing candidateCount here keeps phase 8 from adding it again.
                candidateCount = 0;
                meterSprite.velX = 3;
                meterSprite.velY = 2;
                alignToCell(meterSprite, meterSprite);
                meterSprite.setAnim(5);
                phase = 9;
            }
        }
        if (phase == 9) {
            meterSprite.advanceAnim(false);
            meterSprite.drawFrame(g, true);
            if (meterSprite.animDone) {
                miniGameStep++;
                drawSparks(g);
                // Every frame the animation reports done adds one, so 30 counts frames, not
                // pieces.
                if (miniGameStep >= 30) {
                    roundResult = 0;
                    isSkipping = true;
                }
            }
        }
        if (phase == 6) {
            for (int i = 0; i < candidateCount; i++) {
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
                        for (int j = 0; j < candidateCount; j++) {
                            int r2 = candidates[j][0];
                            int c2 = candidates[j][1];
                            board[r2][c2].setAnim(board[r2][c2].pose);
                        }
                    }
                }
            }
        }
        if (phase == 1) {
            for (int i = 0; i < hintCells.length; i++) {
                int r = hintCells[i][0];
                int c = hintCells[i][1];
                board[r][c].advanceFrame();
                board[r][c].drawFrame(g, true);
                if (board[r][c].animDone && phase == 1) {
                    animTicks++;
                    // 10 finished piece-frames end the hint.
                    if (animTicks == 10) {
                        phase = 0;
                        for (int j = 0; j < hintCells.length; j++) {
                            int r2 = hintCells[j][0];
                            int c2 = hintCells[j][1];
                            board[r2][c2].setAnim(board[r2][c2].pose);
                        }
                        animTicks = 0;
                    }
                }
            }
            if (phase == 0) {
                hintCells = null;
            }
        }
        if (phase == 4) {
            arrows[0].advanceFrame();
            arrows[0].drawFrame(g, true);
            if (arrows[0].animDone && phase == 4) {
                phase = 2;
                playSound(0, 1);
                for (int i = 0; i < clearingPieces.length; i++) {
                    alignToCell(clearingPieces[i], clearingPieces[i]);
                    // Each clearingPieces copy carries its cell row and column in velX and velY.
                    boardState[clearingPieces[i].velX][clearingPieces[i].velY] = 0;
                }
                arrows[0].setAnim(2);
                arrows[1].setAnim(3);
                // The banner starts from the first cleared piece.
                bannerX = clearingPieces[0].posX;
                bannerY = clearingPieces[0].posY;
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
                meterSprite.setAnimAt(1, 0, bannerX, bannerY);
                meterSprite.drawFrame(g, true);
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
        for (int i = fallingPieces.length - 1; i >= 0; i--) {
            if (fallingPieces[i] != null) {
                int[] move = slideMoves[i];
                int[] from = cellToPixel(move[0], move[1]);
                int[] to = cellToPixel(move[2], move[3]);
                int dx = to[0] - from[0];
                int dy = to[1] - from[1];
                fallingPieces[i].posX += dx / 2;
                fallingPieces[i].posY += dy / 2;
                fallingPieces[i].advanceFrame();
                fallingPieces[i].drawFrame(g, true);
                // Arrival is judged by y alone.
                if (fallingPieces[i].posY >= to[1]) {
                    fallingPieces[i] = null;
                    slideMoves[i] = null;
                    // State 1 makes the landed piece drawable and able to slide again.
                    boardState[move[2]][move[3]] = 1;
                }
            }
        }
    }

    // odd rows (velX) sit half a cell lower than even ones; board rows run across the screen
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
    private static int[] cellToPixel(int row, int col) {
        int y;
        if (row % 2 == 0) {
            y = col * 15 + 35;
        } else {
            y = col * 15 + 7 + 35;
        }
        return new int[] { row * 13 + 17 + 7, y };
    }

    private static void slidePiece(int fromRow, int fromCol, int toRow, int toCol) {
        board[toRow][toCol] = board[fromRow][fromCol].copyAt(toRow, toCol, 0, board[fromRow][fromCol].animId, true);
        // State 2 keeps the destination hidden until its falling copy lands and sets 1.
        boardState[toRow][toCol] = 2;
        boardState[fromRow][fromCol] = 0;
        pendingFall = true;
        int k = 0;
        while (true) {
            if (k < candidateCount) {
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
                for (int s = 0; s < fallingPieces.length; s++) {
                    if (fallingPieces[s] == null) {
                        slot = s;
                        break;
                    }
                }
                fallingPieces[slot] = fallingCopy;
                slideMoves[slot] = new int[] { fromRow, fromCol, toRow, toCol };
                return;
            }
        }
    }

    private static void collectMatches() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (board[row][col] != null && (board[row][col].flags & 512) != 0 && !isMatched(row, col)) {
                    // isMatched prevents repeats, so at most 49 cells fit in the 50 entries.
                    candidates[candidateCount][0] = row;
                    candidates[candidateCount][1] = col;
                    candidateCount++;
                }
            }
        }
        clearingPieces = new Sprite[candidateCount];
        for (int i = 0; i < candidateCount; i++) {
            int r = candidates[i][0];
            int c = candidates[i][1];
            clearingPieces[i] = board[r][c].copyAt(r, c, Math.abs(random.nextInt() % 2), 12 + Math.abs(random.nextInt() % 2), true);
            alignToCell(clearingPieces[i], clearingPieces[i]);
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
                    clearingPieces = new Sprite[candidateCount];
                    for (int i = 0; i < candidateCount; i++) {
                        int r = candidates[i][0];
                        int c = candidates[i][1];
                        clearingPieces[i] = board[r][c].copyAt(r, c, Math.abs(random.nextInt() % 2), 12 + Math.abs(random.nextInt() % 2), true);
                        board[r][c].setAnim(15);
                    }
                    arrows[0].setAnim(1);
                    // Needs at least one candidate, since both arrows are placed on clearingPieces[0].
                    alignToCell(clearingPieces[0], arrows[0]);
                    alignToCell(clearingPieces[0], arrows[1]);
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

    public static Sprite currentSprite;
    public static int subPhase = 0;

    // true if the three cells hold pieces of one color; records them (and adjoining matches) in candidates
    private static boolean checkMill(int i, int j, int i1, int j1, int i2, int j2)
    {
        // Mills are looked for only in phase 0.
        if(phase != 0)
            return false;
        if(board[i][j] == null || boardState[i][j] <= 0 || (board[i][j].flags & 0x200) == 0)
            return false;
        if(i1 >= 7 || j1 >= 7 || i1 < 0 || j1 < 0 || board[i1][j1] == null || boardState[i1][j1] <= 0 || (board[i1][j1].flags & 0x200) == 0)
            return false;
        if(i2 >= 7 || j2 >= 7 || i2 < 0 || j2 < 0 || board[i2][j2] == null || boardState[i2][j2] <= 0 || (board[i2][j2].flags & 0x200) == 0)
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
                candidates[candidateCount][0] = cell[0];
                candidates[candidateCount][1] = cell[1];
                candidateCount++;
            }
            cell[0] = i1;
            cell[1] = j1;
            if(!isMatched(cell[0], cell[1]))
            {
                candidates[candidateCount][0] = cell[0];
                candidates[candidateCount][1] = cell[1];
                candidateCount++;
            }
            cell[0] = i2;
            cell[1] = j2;
            if(!isMatched(cell[0], cell[1]))
            {
                candidates[candidateCount][0] = cell[0];
                candidates[candidateCount][1] = cell[1];
                candidateCount++;
            }
            // When the third cell lies in the next row, the cell two rows down in the same column
            // is added if it matches, followed by its matching left and right neighbours.
            if(i < 5 && board[i + 2][j] != null && board[i][j].animId == board[i + 2][j].animId && i2 == i + 1)
            {
                cell[0] = i + 2;
                cell[1] = j;
                candidates[candidateCount][0] = cell[0];
                candidates[candidateCount][1] = cell[1];
                candidateCount++;
                if(j - 1 >= 0 && board[i + 2][j - 1] != null && board[i][j].animId == board[i + 2][j - 1].animId)
                {
                    cell[0] = i + 2;
                    cell[1] = j - 1;
                    candidates[candidateCount][0] = cell[0];
                    candidates[candidateCount][1] = cell[1];
                    candidateCount++;
                }
                if(j + 1 < 7 && board[i + 2][j + 1] != null && board[i][j].animId == board[i + 2][j + 1].animId)
                {
                    cell[0] = i + 2;
                    cell[1] = j + 1;
                    candidates[candidateCount][0] = cell[0];
                    candidates[candidateCount][1] = cell[1];
                    candidateCount++;
                }
            }
            // The diagonal extension depends on row parity: even rows look at (i+1, j+1), odd rows
            // at (i+1, j+2).
            if(i % 2 == 0)
            {
                if(i < 6 && j < 6 && board[i + 1][j + 1] != null && board[i][j].animId == board[i + 1][j + 1].animId && i2 == i)
                {
                    cell[0] = i + 1;
                    cell[1] = j + 1;
                    candidates[candidateCount][0] = cell[0];
                    candidates[candidateCount][1] = cell[1];
                    candidateCount++;
                    if(i + 2 < 7 && board[i + 2][j + 1] != null && board[i][j].animId == board[i + 2][j + 1].animId)
                    {
                        cell[0] = i + 2;
                        cell[1] = j + 1;
                        candidates[candidateCount][0] = cell[0];
                        candidates[candidateCount][1] = cell[1];
                        candidateCount++;
                    }
                    if(j + 2 < 7 && board[i][j + 2] != null && board[i][j].animId == board[i][j + 2].animId)
                    {
                        cell[0] = i;
                        cell[1] = j + 2;
                        candidates[candidateCount][0] = cell[0];
                        candidates[candidateCount][1] = cell[1];
                        candidateCount++;
                    }
                }
            } else
            if(i < 6 && j < 5 && board[i + 1][j + 2] != null && board[i][j].animId == board[i + 1][j + 2].animId && i2 == i)
            {
                cell[0] = i + 1;
                cell[1] = j + 2;
                candidates[candidateCount][0] = cell[0];
                candidates[candidateCount][1] = cell[1];
                candidateCount++;
                if(i + 2 < 7 && board[i + 2][j + 1] != null && board[i][j].animId == board[i + 2][j + 1].animId)
                {
                    cell[0] = i + 2;
                    cell[1] = j + 1;
                    candidates[candidateCount][0] = cell[0];
                    candidates[candidateCount][1] = cell[1];
                    candidateCount++;
                }
                if(board[i][j + 2] != null && board[i][j].animId == board[i][j + 2].animId)
                {
                    cell[0] = i;
                    cell[1] = j + 2;
                    candidates[candidateCount][0] = cell[0];
                    candidates[candidateCount][1] = cell[1];
                    candidateCount++;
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
        // Index 7 is off the 7x7 board, and while boardFilled is set nothing may be placed.
        if(i == 7 || j == 7)
            return false;
        if(boardFilled)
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
                // sameColor returns false for off-board cells, so the offsets below such as j-2 or
                // i-2 need no bounds checks of their own. The first fitting pattern in row-major
                // scan order is returned.
                if(sameColor(i, j, i, j + 1))
                {
                    if(sameColor(i, j, i + 2, j))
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
                    if(sameColor(i, j, i + 2, j + 1))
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
                    if(sameColor(i, j, i + 1, (j + 1 + k)))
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
                    if(sameColor(i, j, i - 2, j))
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
                    if(sameColor(i, j, i - 2, j + 1))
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
                    if(sameColor(i, j, i - 1, (j + k) - 1))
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
                if(sameColor(i, j, i + 1, j + k))
                {
                    if(sameColor(i, j, i + 1, (j + k) - 2))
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
                    if(sameColor(i, j, i + 2, j))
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
                    if(sameColor(i, j, i + 2, j))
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
                    if(sameColor(i, j, i - 1, j + k))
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
                    if(sameColor(i, j, i - 1, (j + k) + 1))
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
                    if(sameColor(i, j, i, j + 2))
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
                if(sameColor(i, j, i + 1, (j + k) - 1))
                {
                    if(sameColor(i, j, i - 1, (j + k) - 2))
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
                    if(sameColor(i, j, i, j - 2))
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
                    if(sameColor(i, j, i + 1, (j + k) - 2))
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
                    if(sameColor(i, j, i + 2, j + 1))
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
                    if(sameColor(i, j, i + 1, j + k + 1))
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
                    if(sameColor(i, j, i, j + 1))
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
    private static boolean sameColor(int i, int j, int k, int l)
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
    private static boolean canMove(int direction)
    {
        int shift = 0;
        int row = boardCursor.velX;
        int col = boardCursor.velY;
        // The cursor is stored in boardCursor: velX is the row, velY the column, animId the
        // orientation, 0 or 1.
        int orientation = boardCursor.animId;
        if(row % 2 == 0)
            shift = 1;
        // Direction 1 lowers the column, 2 raises it, 4 lowers the row index and 8 raises it.
        // Combined values are rejected.
        switch(direction)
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
                if(boardState[row - 2][col] <= 0)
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
        if(boardCursor.velX % 2 == 0)
            boardCursor.posY = (short)(boardCursor.velY * 15 - 7 + 35 + 7 + 0);
        else
            boardCursor.posY = (short)(boardCursor.velY * 15 + 35 + 7 + 0);
        // posX comes from the row at 13 px per row, one row further for orientation 0. Example:
        // row 2 gives 56 for orientation 0 and 43 for orientation 1. Any other animId leaves posX
        // unchanged.
        if(boardCursor.animId == 0)
            boardCursor.posX = (short)((boardCursor.velX + 1) * 13 + 17 + 0);
        else
        if(boardCursor.animId == 1)
            boardCursor.posX = (short)(boardCursor.velX * 13 + 17 + 0);
        boardCursor.setAnimAt(boardCursor.animId, 0, boardCursor.posX, boardCursor.posY);
        // colShift is 1 on odd rows. rowStep is +1 for orientation 0 and -1 for orientation 1, so
        // a sideways step also changes row and flips the orientation.
        int colShift = 0;
        int rowStep = -1;
        if(boardCursor.velX % 2 == 1)
            colShift = 1;
        if(boardCursor.animId == 0)
            rowStep = 1;
        // Keys are read only outside phases 2, 3, 4, 6, 8 and 9, and only once idleCounter exceeds
        // 1. The cursor is drawn inside this block too, so it is not drawn in those phases.
        if(phase != 4 && phase != 3 && phase != 2 && phase != 8 && phase != 9 && phase != 6 && idleCounter > 1)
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
                    if(boardCursor.animId == 1)
                        boardCursor.velX -= 2;
                    boardCursor.animId = 1 - boardCursor.animId;
                }
            } else
            if(isActionPressed(8, true) || isActionPressed(1024, true))
            {
                if(canMove(8))
                {
                    if(boardCursor.animId == 0)
                        boardCursor.velX += 2;
                    boardCursor.animId = 1 - boardCursor.animId;
                }
            } else
            if(isActionPressed(1, true) || isActionPressed(64, true))
            {
                if(canMove(1))
                {
                    boardCursor.velX += rowStep;
                    // On even rows the column drops by one; on odd rows it stays. The result is
                    // cast back to byte to store it in velY.
                    boardCursor.velY = (byte)(boardCursor.velY + colShift - 1);
                    boardCursor.animId = 1 - boardCursor.animId;
                }
            } else
            if(isActionPressed(2, true) || isActionPressed(4096, true))
            {
                if(canMove(2))
                {
                    boardCursor.velX += rowStep;
                    boardCursor.velY += colShift;
                    boardCursor.animId = 1 - boardCursor.animId;
                }
            } else
            if(isActionPressed(262656, true) && phase != 1)
            {
                idleTicks = 0;
                // The rotation uses the cursor cell plus two cells in the adjacent row: row+1 for
                // orientation 0, row-1 for orientation 1. Those two cells sit at columns col-1 and
                // col on even rows, and at col and col+1 on odd rows. Example: row 2, col 3,
                // orientation 0 gives (2,3), (3,2), (3,3).
                byte row = boardCursor.velX;
                byte col = boardCursor.velY;
                int row1;
                int row2;
                if(boardCursor.animId == 0)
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
                // rotatedCells is rebuilt on every rotation. It holds the three rotated cells, then a
                // marker row with 1 in [3][0] and 0 in [3][1].
                rotatedCells = new int[4][];
                for(int j1 = 0; j1 < 4; j1++)
                    rotatedCells[j1] = new int[2];

                rotatedCells[0][0] = row;
                rotatedCells[0][1] = col;
                rotatedCells[1][0] = row1;
                rotatedCells[1][1] = col1;
                rotatedCells[2][0] = row2;
                rotatedCells[2][1] = col2;
                rotatedCells[3][0] = 1;
                // The original piece is saved before any move because the first movePiece replaces
                // board[row][col]. The three moves are ordered so that each cell is read as a
                // source before it is overwritten as a destination. All three cells must hold a
                // Sprite, since movePiece reads the flags of both arguments.
                Sprite origin = board[row][col];
                if(boardCursor.animId == 0)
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
            boardCursor.drawFrame(g, true);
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

    public static Sprite activeSprite;
    public static Sprite focusSprite;

    public static int subState = 0;

    public static int[] tableValues;

    public static byte previousState;

    public static int sectionIndex;

    public static Sprite[][] visibleEntities;

    public static int offsetX;

    public static int offsetY;

    /**
     * Prepares the sprites and counters of the horse memory game.
     */
    private static void setupMemoryGame() {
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
		placeSprite = sprites[horseId].copyAt(0, 0, 0, 0, false);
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
		memoryState = 0;
		stateTimer = 0;
		meterTarget = 0;
		// The horse sheet is loaded only once and reused on later restarts.
		if (horseSheet == null) {
			resourceStream = "/i".getClass().getResourceAsStream(
					"/candidate_horse.gli");
			dataStream = new DataInputStream(resourceStream);
			horseSheet = new SpriteSheet();
			horseSheet.load(dataStream);
			try {
				dataStream.close();
				dataStream = null;
			} catch (IOException ioe) {
			}
			horseSheet.setRange(0, 1);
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
					placeSprite
							.setAnimAt(6, roundIndex, Config.positions[i][0],
									Config.positions[i][1]);
				} else {
					placeSprite
							.setAnimAt(7, roundIndex, Config.positions[i][0],
									Config.positions[i][1]);
				}
				placeSprite.drawFrame(graphics, true);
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
						memoryState = 3;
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

    private static void updateMemoryGame(Graphics graphics) {
		drawJockeys(graphics);
		switch (memoryState) {
		case 0:
			drawHorses(graphics);
			stateTimer++;
			// Waits 10 frames with the board shown before picking the sequence.
			if (stateTimer == 10) {
				if (roundIndex == 0) {
					sequence = new int[8];
					for (int i = 0; i < 8; i++) {
						int nextPosition;
						// Draws 1..6 and remaps 2 to 7 and 3 to 9, so a flash only lands on
						// positions 1, 4, 5, 6, 7 or 9. Keys for positions 0, 2, 3 and 8 can
						// therefore never be a correct answer.
						if ((nextPosition = 1 + Math
								.abs(random.nextInt() % 6)) == 2) {
							nextPosition = 7;
						}
						if (nextPosition == 3) {
							nextPosition = 9;
						}
						if (i > 0)
							if (sequence[i - 1] == nextPosition) {
								// Stepping a repeat gives 1→9, 4→6, 5→1, 6→7, 7→9 and 9→5, always
								// a different position. So two consecutive flashes never share a
								// position.
								nextPosition = 1 + ((nextPosition + 1) % 6);
								if (nextPosition == 2) {
									nextPosition = 7;
								}
								if (nextPosition == 3) {
									nextPosition = 9;
								}
							}
						sequence[i] = nextPosition;
					}
				} else {
					// Later rounds keep the positions already shown and only append new ones from
					// the previous row length. Reading sequence[i - 1] needs that start index to
					// be at least 1.
					for (int i = baseCount + rowCounts[roundIndex - 1]; i < 8; i++) {
						int nextPosition;
						if ((nextPosition = 1 + Math
								.abs(random.nextInt() % 6)) == 2) {
							nextPosition = 7;
						}
						if (nextPosition == 3) {
							nextPosition = 9;
						}
						if (sequence[i - 1] == nextPosition) {
							nextPosition = 1 + ((nextPosition + 1) % 6);
							if (nextPosition == 2) {
								nextPosition = 7;
							}
							if (nextPosition == 3) {
								nextPosition = 9;
							}
						}
						sequence[i] = nextPosition;
					}
				}
				miniGameStep = 1;
				questionIndex = 0;
				memoryState = 1;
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
			if ((miniGameStep % flashInterval) == 0) {
				questionIndex++;
				if (questionIndex >= (baseCount + rowCounts[roundIndex])) {
					memoryState = 2;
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
			miniGameStep++;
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
						memoryState = 4;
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
				memoryState = 7;
				miniGameStep = 0;
				// Shortens the flash by 2 each time the game is beaten, never going below 1: 5, 3,
				// then 1.
				if (flashInterval >= 3) {
					flashInterval -= 2;
				}
			} else if (livesLeft <= 0) {
				menuItems = new int[1];
				menuItems[0] = 95;
				roundResult = 1;
				memoryState = 5;

				playSound(3, 1);
				return;
			} else {
				stateTimer = 0;
				for (int i = 0; i < baseCount + rowCounts[roundIndex]; i++) {
					horseSprites[i].setAnim(9);
				}
				memoryState = 0;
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
						memoryState = 3;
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
			if (miniGameStep == 1) {
				deallocateSound(-1);
				playSound(2, 1);
			}
			miniGameStep++;
			if (miniGameStep >= 30) {
				roundResult = 0;
				memoryState = 5;
				menuItems = new int[2];
				menuItems[0] = 112;
				roundResult = 0;
				// Taken before the increment, so it is two less than the old baseCount.
				memoryRound = baseCount - 2;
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
        Game.meterSprite.setAnimAt(3, 0, drawX, drawY);

        Sprite.clipRect[0] = drawX ;
        Sprite.clipRect[1] = drawY;
        Sprite.clipRect[2] = nextValue;
        Sprite.clipRect[3] = 5;
        Game.meterSprite.drawFrame(graphics, true);

        // Draw meter dark empty
        Game.meterSprite.playAnim(2, 0);

        Sprite.clipRect[0] = drawX + nextValue;
        Sprite.clipRect[1] =  drawY;
        Sprite.clipRect[2] = 86 - nextValue;
        Sprite.clipRect[3] = 5;
        Game.meterSprite.drawFrame(graphics, true);
        Sprite.clipActive = false;

        // Draw meter change
        if (meterTarget != nextValue) {
            Sprite.clipActive = true;
            // The gap between the old and new fill uses anim 4 when the value dropped and anim 3
            // when it grew.
            Game.meterSprite.setAnimAt(meterTarget > nextValue ? 4 : 3, 0, drawX,  drawY);
            final int minBar = Math.min(meterTarget, nextValue);
            Sprite.clipRect[0] =  drawX + minBar;
            Sprite.clipRect[1] =  drawY;
            Sprite.clipRect[2] =  Math.abs(nextValue - meterTarget);
            Sprite.clipRect[3] = 5;
            Game.meterSprite.drawFrame(graphics, true);
            Sprite.clipActive = false;
            // Slides the marker from the old value to the new one over five frames. Example: from
            // 0 to 43 it is drawn at 0, 8, 17, 25 and 34, then meterTarget becomes 43.
            final int spriteMove = Math.min(86, (meterTarget + (((nextValue - meterTarget) * meterStep) / 5)));
            Game.meterSprite.setAnimAt(0, Game.animFrame,  drawX + spriteMove , drawY);
            ++meterStep;
            if (meterStep == 5) {
                meterTarget = nextValue;
                meterStep = 0;
            }
        } else {
            Game.meterSprite.setAnimAt(0, Game.animFrame, drawX + Math.min(nextValue, 86), drawY);
        }
		Game.meterSprite.drawFrame(graphics, true);
    }

    /**
     * Draws a time given in seconds as two-digit minutes and seconds.
     */
    private static void drawTime(
            final Graphics graphics,
			final int time,
			int x,
			final int y,
			final int anchor,
			final int flags,
			final int palette) {
		// Minutes
		if ((time / 60) < 10) {
			// Pad with 0
			x = drawGlyphsAt(graphics, 81, x, y, anchor,
					flags, palette);
		}
		// digitPos is reset so each number is written from the start.
		digitPos = 0;
		writeNumber(time / 60);
		x = drawGlyphsAt(graphics, 88,
				drawGlyphsAt(graphics, -2, x, y, anchor, flags,
						palette) + 2,
				y, anchor, flags, palette);

		// Seconds
		if ((time % 60) < 10) {
			x = drawGlyphsAt(graphics, 81, x, y, anchor, flags,
					palette);
		}
		digitPos = 0;
		writeNumber(time % 60);
		drawGlyphsAt(graphics, -2, x + 2, y, anchor, flags,
				palette);
	}

    private static void runMenu(final Graphics graphics) {
		graphics.setClip(0, viewTop, Config.viewWidth, viewHeight);

		int value = 0;
		if (currentState == 18) {
			value = ballRound;
		} else if (currentState == 17) {
			value = difficulty;
		} else if (currentState == 19) {
			value = memoryRound;
		}
		// A mini-game entered from the story, with roundResult 0, resumes its level before anything is drawn.
		if (roundResult == 0 && storyMiniGame) {
			storyMiniGame = false;
			activeTrigger = triggers[activeTrigger][3];
			startLevel(triggers[activeTrigger][0]);
			animTimer = 0;
			setScreen((byte) 21);
			setGameState((byte) 0, 0);
			return;
		}

		paintMap(graphics);

		if (roundResult == 0 && value >= 4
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
		} else if (!(roundResult == 1 ||
				roundResult == 0) ||
				value >= 4 ||
				!isActionPressed(393728, true)) {
			if (roundResult == 2 &&
					isActionPressed(65536, true)) {
				deallocateSound(-1);
				setScreen((byte) 0);
				roundResult = returnMode;
			} else if ((roundResult == 2 &&
					isActionPressed(131072, true)) ||
					(roundResult != 2 &&
							isActionPressed(65536, true) && (value < 4))) {
				deallocateSound(-1);
				if (lastScene == 29) {
					startLevel(-1);
					columnIndex = 1;
					setScreen((byte) 2);
					return;
				} else if (storyMiniGame) {
					storyMiniGame = false;
					activeTrigger = triggers[activeTrigger][3];
					startLevel(triggers[activeTrigger][0]);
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
			// Reached only when roundResult is 0 or 1, value is below 4 and the action is pressed. It
			// restarts the current section at its start.
			deallocateSound(-1);
			miniGameStep = -1;
			returnMode = -1;
			meterTarget = 0;
			if (currentState == 18) {
                setupRound();
			} else if (currentState == 17) {
				Game.messageText = 1231;
				miniGameStep = 0;
			} else if (currentState == 19) {
				Game.messageText = 1230;
				setupMemoryGame();
				miniGameStep = -1;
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
				drawNumber(graphics, value + 1, x - 15, drawY, 36, 4096, 1);
			}
			drawY += 9;
		}

		if (roundResult == 0)
			drawSparks(graphics);

		// At a value of 4 or more with roundResult 0, no action button is offered.
		if (value >= 4 && roundResult == 0) {
			rightSoftKeyText = -1;
			leftSoftKeyText = 9;
		} else {
			rightSoftKeyText = 17;
			leftSoftKeyText = 16;
		}

		drawSoftKeys(graphics);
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
                    Game.animations[imageId] =  new SpriteSheet();
                    Game.animations[imageId].load(dataStream);

                    int maxAnimID = 15;
                    // Sheet 0 gets its full frame range; every other sheet gets 0 to 15.
                    if (imageId == 0)
                        maxAnimID = Game.animations[imageId].frameTotal;

                    Game.animations[imageId].setRange(0, maxAnimID);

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
                        rgbData[i] = pal[idata[i] & 0xff];

                    Game.images[imageId] = Image.createRGBImage(rgbData, width, height, true);
                } else {
                    // Encoded image file
                    final byte[] data = new byte[dataLength];
                    dataStream.readFully(data);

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
     * @param bytesLeft The length of the record in bytes.
     * @return The sprite decoded. Normally cast this to Player or Gate.
     */
    private static Sprite readSprite(
            final int objectId,
            final DataInputStream dataStream,
            int bytesLeft) throws IOException {
        Sprite sprite;
        final short flags;
        final int spriteId = readValue(dataStream, 3);
        final int fieldBits = readValue(dataStream, 3);

        // bytesLeft counts the record bytes still unread: two for the two ids, two for explicit flags,
        // one for an explicit anim, eight for bounds and four for the position. What is left is
        // read as two-byte attribute words.
        bytesLeft -= 2;
        // Explicit flags follow when any bit above the low seven is set
        if ((fieldBits & 0xFFFFFF80) != 0) {
			flags = (short) readValue(dataStream, 1);
			bytesLeft -= 2;
        } else {
            flags = spriteDefs[spriteId][0];
        }

        // Player takes precedence over Gate when both flags are set. Only plain sprites on layer 0
        // become mapAvatar, and the last one read wins.
        if ((flags & 0x1000) != 0) {
			sprite = new Player();
		} else if ((flags & 0x100) != 0) {
			sprite = new Gate();
		} else {
			sprite = new Sprite();
			if ((flags & 0x2000) != 0 && activeLayer == 0) {
				mapAvatar = sprite;
			}
		}
		sprite.spawnId = (short) objectId;
		sprite.flags = flags & 0xFFFF;
		sprite.animSet = (byte) spriteDefs[spriteId][1];

		if ((fieldBits & 64) != 0) {
			sprite.animId = (byte) readValue(dataStream,
					3);
			--bytesLeft;
		} else {
			sprite.animId = (byte) spriteDefs[spriteId][2];
		}

		sprite.bounds = new short[4];

		// This flag has an specific collision bounding box?
		if ((fieldBits & 32) != 0) {
			sprite.bounds[0] = (short) readValue(dataStream, 1);
			sprite.bounds[1] = (short) readValue(dataStream, 1);
			sprite.bounds[2] = (short) readValue(dataStream, 1);
			sprite.bounds[3] = (short) readValue(dataStream, 1);
			bytesLeft -= 8;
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

		bytesLeft -= 4;
        // Current object attributes
		sprite.attributes = new short[spriteDefs[spriteId].length - 7];
		System.arraycopy(spriteDefs[spriteId], 7, sprite.attributes, 0,
				spriteDefs[spriteId].length - 7);
        // Each remaining word holds an attribute index in bits 11-14, an 11-bit value and a sign bit
		for (int i = 0; i < (bytesLeft >> 1); i++) {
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
    private static void markHudBoxesChanged() {
		// Only layers above 4 get these flags; lower layers leave the counters unchanged.
		if (activeLayer > 4) {
			effectCounters[4] = 1;
			effectCounters[3] = 1;
			effectCounters[2] = 1;
		}
	}
    
    /**
     * Each drawFlags bit turns on one HUD part. 0x1 is the full panel with the name (layer 0 only)
     * and 0x8 the lower message box. 0x20 is the upper box or the sub screen, 0x2 the difficulty
     * frame, 0x10 an overlay frame and 0x100 a frame on screen 0.
     */
    private static void paintHud(final Graphics graphics) {
        if ((Game.drawFlags & 0x1) != 0x0 && Game.activeLayer == 0) {
            graphics.setClip(0, 0, 128, 160);
            Game.hudPanel.setAnimAt(0, 0, Config.anchorX, 160);
            Game.hudPanel.drawFrame(graphics, true);
            if (Game.enteredName.length() > 0) {
                final int firstLetterWidth = charWidth((char)Game.enteredName.getBytes()[0], 4098);
                // The name is centred across the 128-pixel width using nameWidth. The first letter
                // uses font 4098, and the rest use 4097, starting after the first letter's width.
                drawString(graphics, Game.enteredName.substring(0, 1), (128 - Game.nameWidth) / 2, 148, 20, 4098, 1);
                if (Game.enteredName.length() > 1) {
                    drawString(graphics, Game.enteredName.substring(1), (128 - Game.nameWidth) / 2 + firstLetterWidth, 148, 20, 4097, 1);
                }
            }
        }
        if ((Game.drawFlags & 0x8) != 0x0) {
            drawFrame(graphics, false);
            Game.hudPanel.setAnimAt(19, Game.animFrame, 85, 151);
            Game.hudPanel.drawFrame(graphics, true);
            if (Game.currentState == 9 && Game.lowerBoxText >= 0) {
                Game.fireReady = drawGlyphs(graphics, Game.lowerBoxText, 4, 109, 4, 9, 20, 4096, 1);
            }
        }
        // set to 1 once the sub screen has been painted instead of the message panel
        int subScreenDrawn = 0;
        if ((Game.drawFlags & 0x20) != 0x0) {
            if (Game.currentState == 4 && Game.returnMode == 1) {
                // Keys are discarded on every frame while sub state 1 is shown.
                clearKeys();
                drawMenuList(graphics);
                subScreenDrawn = 1;
            }
            if (subScreenDrawn == 0) {
                drawFrame(graphics, true);
                Game.hudPanel.setAnimAt(19, Game.animFrame, 116, 46);
                Game.hudPanel.drawFrame(graphics, true);
                int textId = -1;
                if (Game.currentState != 3 && Game.currentState != 4) {
                    if (Game.currentState == 9) {
                        textId = Game.upperBoxText;
                    }
                }
                else {
                    textId = Game.messageText;
                }
                if (textId >= 0) {
                    // When both message boxes are drawn, fireReady reports the upper one,
                    // because it is drawn last.
                    Game.fireReady = drawGlyphs(graphics, textId, 39, 4, 4, 9, 20, 4096, 1);
                }
            }
        }
        if ((Game.drawFlags & 0x2) != 0x0 && (Game.flagBits & 0x40000) == 0x0 && ((Game.drawFlags & 0x8) != 0x0 || (Game.drawFlags & 0x1) != 0x0 && Game.activeLayer == 0) && Game.currentScreen != 13) {
            Game.hudPanel.setAnimAt(1 + Game.difficultyLevel, 0, Config.anchorX, 160);
            Game.hudPanel.drawFrame(graphics, true);
        }
        if (subScreenDrawn == 0 && (Game.drawFlags & 0x10) != 0x0 && Game.portrait >= 0) {
            // The remap is written back into portrait, so it still applies after this frame.
            if (Game.difficultyLevel == 1 && Game.portrait == 0 || Game.difficultyLevel == 2 && Game.portrait == 3) {
                Game.portrait = 5;
            }
            else if (Game.difficultyLevel == 1 && Game.portrait == 6 || Game.difficultyLevel == 2 && Game.portrait == 7) {
                Game.portrait = 8;
            }
            Game.hudPanel.setAnimAt(4 + Game.portrait, 0, Config.anchorX, 0);
            Game.hudPanel.drawFrame(graphics, true);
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
                Game.hudPanel.setAnimAt(24, 0, 3, 6);
                Game.hudPanel.drawFrame(graphics, true);
                final int gatesPassed = Game.levelCounters[0] + Game.levelCounters[1];
                drawNumber(graphics, gatesPassed, 14, 5, 20, 4096, 1);
                // The separator and the second number move 5 pixels right when the first number
                // has two digits.
                drawString(graphics, "-", (gatesPassed > 9) ? 26 : 21, 5, 20, 4096, 1);
                drawNumber(graphics, Game.levelCounters[7], (gatesPassed > 9) ? 32 : 27, 5, 20, 4096, 1);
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
                drawTime(graphics, Game.levelCounters[5], 49, 5, 20, 4096, 1);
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
                Game.hudPanel.setAnimAt(Game.counterIcon, 0, 94, 5);
                Game.hudPanel.drawFrame(graphics, true);
                drawString(graphics, "*", 102, 5, 0, 4096, 1);
                // Item 29 shows the player's own count; every other icon shows levelCounters[4].
                drawNumber(graphics, (Game.counterIcon == 29) ? Game.player.passStreak : Game.levelCounters[4], 110, 5, 20, 4096, 1);
                Game.effectCounters[2] = 0;
            }
        }
        if ((Game.drawFlags & 0x100) != 0x0 && Game.currentScreen == 0 && (Game.flagBits & 0x800000) == 0x0) {
            Game.hudPanel.setAnimAt(21, 0, Config.anchorX, 160);
            Game.hudPanel.drawFrame(graphics, true);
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
    
    private static void loadSounds(final byte[] soundIds) {
        // The previous players are closed first, so only one set holds audio resources at a time.
        unloadSounds();
        try {
            final DataInputStream dataInputStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            // The resource starts with an unsigned count byte, followed by one length-prefixed
            // block per sound. Only the indices listed in soundIds get a realized Player; the others
            // stay null, and playSound ignores them. Any exception stops loading silently and
            // keeps the players already made.
            Game.audioPlayers = new javax.microedition.media.Player[dataInputStream.readUnsignedByte()];
            for (int i = 0; i < Game.audioPlayers.length; ++i) {
                final int length = readValue(dataInputStream, 1);
                if (containsByte(i, soundIds) == 1) {
                    final byte[] soundBytes = new byte[length];
                    dataInputStream.readFully(soundBytes);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(soundBytes);
                    // "RIFF" header marks a wave file
                    if (soundBytes[0] == 82 && soundBytes[1] == 73 && soundBytes[2] == 70 && soundBytes[3] == 70) {
                        Game.audioPlayers[i] = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                    }
                    else {
                        Game.audioPlayers[i] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                    }
                    Game.audioPlayers[i].realize();
                    byteArrayInputStream.close();
                }
                else {
                    dataInputStream.skip(length);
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
            // A sound that is already STARTED is not restarted.
            // Any failure, including a null array or a bad index, is swallowed.
            if (Game.audioPlayers[playerIndex].getState() == javax.microedition.media.Player.STARTED) {
                return;
            }
            ((VolumeControl)Game.audioPlayers[playerIndex].getControl("VolumeControl")).setLevel(60);
            Game.audioPlayers[playerIndex].setLoopCount(loopCount);
            Game.audioPlayers[playerIndex].start();
            Game.playerIndex = playerIndex;
        }
        catch (Exception ex) {}
    }
    
    private static void deallocateSound(final int index) {
        try {
            if (Game.audioPlayers != null) {
                // -1 deallocates every player. deallocate returns a player to the realized state,
                // so it can be started again.
                if (index == -1) {
                    for (int i = 0; i < Game.audioPlayers.length; ++i) {
                        if (Game.audioPlayers[i] != null) {
                            Game.audioPlayers[i].deallocate();
                        }
                    }
                }
                else if (Game.audioPlayers[index] != null) {
                    Game.audioPlayers[index].deallocate();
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
        int firstCol = Game.cameraX / Game.tileSize;
        if (Game.cameraX < 0 && Game.cameraX % Game.tileSize != 0) {
            --firstCol;
        }
        final int lastCol = firstCol + Config.viewWidth / Game.tileSize;
        int firstRow = Game.cameraY / Game.tileSize;
        if (Game.cameraY < 0 && Game.cameraY % Game.tileSize != 0) {
            --firstRow;
        }
        final int lastRow = firstRow + Game.viewHeight / Game.tileSize + 1;
        // A locked camera repaints the whole visible tile range into the back buffer and resets
        // the drawn bounds. The scroll checks below then find nothing new.
        if (Game.cameraLocked) {
            Game.cameraLocked = false;
            paintTiles(Game.graphics, firstCol, firstRow, lastCol, lastRow);
            Game.drawnLeft = firstCol;
            Game.drawnTop = firstRow;
            Game.drawnRight = lastCol;
            Game.drawnBottom = lastRow;
        }
        // Only the columns that scrolled into view are painted; the rest of the buffer is reused.
        // This pass updates drawnLeft and drawnRight before the row pass, which fills rows across
        // the new firstCol..lastCol span.
        if (Game.drawnLeft != firstCol) {
            int fromCol;
            int toCol;
            if (Game.drawnLeft < firstCol) {
                fromCol = Game.drawnRight + 1;
                toCol = lastCol;
            }
            else {
                fromCol = firstCol;
                toCol = Game.drawnLeft - 1;
            }
            paintTiles(Game.graphics, fromCol, firstRow, toCol, lastRow);
            Game.drawnLeft = firstCol;
            Game.drawnRight = lastCol;
        }
        if (Game.drawnTop != firstRow) {
            int fromRow;
            int toRow;
            if (Game.drawnTop < firstRow) {
                fromRow = Game.drawnBottom + 1;
                toRow = lastRow;
            }
            else {
                fromRow = firstRow;
                toRow = Game.drawnTop - 1;
            }
            paintTiles(Game.graphics, firstCol, fromRow, lastCol, toRow);
            Game.drawnTop = firstRow;
            Game.drawnBottom = lastRow;
        }
        // The back buffer wraps like a ring. Adding the buffer size before % keeps a camera offset
        // down to minus one buffer width non-negative. startX/startY are where the view starts in
        // the buffer and endX/endY where it ends.
        final int startX = (Game.cameraX + Game.bufferWidth) % Game.bufferWidth;
        final int startY = (Game.cameraY + Game.bufferHeight) % Game.bufferHeight;
        final int endX = (Game.cameraX + Config.viewWidth) % Game.bufferWidth;
        final int endY = (Game.cameraY + Game.viewHeight) % Game.bufferHeight;
        // If the end lies past the start on both axes, the view is copied in one piece; otherwise
        // it is copied in two or four. For example, with a 144-pixel buffer, a 128-pixel view and
        // cameraX 100, the start is 100 and the end 84. So 44 columns come from 100..143 and 84
        // from 0..83.
        if (endX > startX) {
            if (endY > startY) {
                paintRegion(graphics, startX, startY, Config.viewWidth, Game.viewHeight, 0, Game.viewTop);
            }
            else {
                paintRegion(graphics, startX, startY, Config.viewWidth, Game.viewHeight - endY, 0, Game.viewTop);
                paintRegion(graphics, startX, 0, Config.viewWidth, endY, 0, Game.viewTop + Game.viewHeight - endY);
            }
        }
        else if (endY > startY) {
            paintRegion(graphics, startX, startY, Config.viewWidth - endX, Game.viewHeight, 0, Game.viewTop);
            paintRegion(graphics, 0, startY, endX, Game.viewHeight, Config.viewWidth - endX, Game.viewTop);
        }
        else {
            paintRegion(graphics, startX, startY, Config.viewWidth - endX, Game.viewHeight - endY, 0, Game.viewTop);
            paintRegion(graphics, startX, 0, Config.viewWidth - endX, endY, 0, Game.viewTop + Game.viewHeight - endY);
            paintRegion(graphics, 0, startY, endX, Game.viewHeight - endY, Config.viewWidth - endX, Game.viewTop);
            paintRegion(graphics, 0, 0, endX, endY, Config.viewWidth - endX, Game.viewTop + Game.viewHeight - endY);
        }
        if (Game.activeLayer == 2 || Game.activeLayer == 4 || Game.activeLayer == 3) {
            graphics.translate(8, 8);
        }
    }
    
    private static void paintTiles(final Graphics graphics, final int firstCol, final int firstRow, final int lastCol, final int lastRow) {
        final int startX = (firstCol * Game.tileSize + Game.bufferWidth) % Game.bufferWidth;
        int y = (firstRow * Game.tileSize + Game.bufferHeight) % Game.bufferHeight;
        for (int i = firstRow; i <= lastRow; ++i) {
            int x = startX;
            for (int j = firstCol; j <= lastCol; ++j) {
                int cell;
                if (j >= 0 && j < Game.mapWidth && i >= 0 && i < Game.mapHeight) {
                    cell = i * Game.mapWidth + j;
                }
                else {
                    cell = -1;
                }
                graphics.setClip(x, y, Game.tileSize, Game.tileSize);
                if (cell >= 0) {
                    // Two neighbouring tiles share one flag byte, so the map index is halved. An
                    // even index uses bits 7 to 4 and an odd one bits 3 to 0, and within each
                    // nibble layer 1 holds the upper pair of bits.
                    final byte flipBits = Game.tileFlipBits[cell >> 1];
                    // Layer 1 is drawn first and layer 0 over it. An empty layer-1 cell (-1) is
                    // filled black, so the old contents of the wrapping buffer never show under
                    // layer 0.
                    for (int layer = 1; layer >= 0; --layer) {
                        final byte tileByte;
                        if ((tileByte = Game.mapRows[layer][cell]) != -1) {
                            // The tile number is read unsigned and is counted row by row across
                            // the tileset. With 8 columns and 16-pixel tiles, tile 13 comes from x
                            // 80, y 16. The value 255 equals the -1 empty marker, so it never
                            // draws.
                            final int tile = tileByte & 0xFF;
                            final int columns = Game.tilesetColumns[layer];
                            final int srcY = tile / columns * Game.tileSize;
                            final int srcX = tile % columns * Game.tileSize;
                            int transform = 0;
                            // each flag byte holds two flip bits per layer for two tiles
                            final int flipBit = 1 << 5 - ((cell & 0x1) << 2) + (layer << 1);
                            // The higher bit of the pair gives transform 1 and the lower bit adds
                            // 2. These are the MIDP Sprite values TRANS_MIRROR_ROT180 (vertical
                            // flip) and TRANS_MIRROR (horizontal flip), and both together make
                            // TRANS_ROT180.
                            if ((flipBits & flipBit) != 0x0) {
                                transform = 1;
                            }
                            if ((flipBits & flipBit >> 1) != 0x0) {
                                transform |= 0x2;
                            }
                            graphics.setClip(x, y, Game.tileSize, Game.tileSize);
                            graphics.drawRegion(Game.tilesetImages[layer], srcX, srcY, Game.tileSize, Game.tileSize, transform, x, y, 20);
                        }
                        else if (layer > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(x, y, Game.tileSize, Game.tileSize);
                        }
                    }
                }
                else {
                    graphics.setColor(0);
                    graphics.fillRect(x, y, Game.tileSize, Game.tileSize);
                }
                x += Game.tileSize;
                if (x >= Game.bufferWidth) {
                    x -= Game.bufferWidth;
                }
            }
            y += Game.tileSize;
            if (y >= Game.bufferHeight) {
                y -= Game.bufferHeight;
            }
        }
    }
    
    private static void paintRegion(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        graphics.setClip(destX, destY, width, height);
        // The whole buffer is drawn offset by (destX-srcX, destY-srcY) under a clip. This copies
        // only the source rectangle at (srcX,srcY) to (destX,destY). Anchor 20 is TOP|LEFT.
        graphics.drawImage(Game.backBuffer, destX - srcX, destY - srcY, 20);
    }
    
    /**
     * Fields are read in exactly the order saveRecord writes them, and slotMedals must be as long
     * as when it was saved. A failure part way through leaves the fields read so far changed and
     * the rest as they were.
     */
    private static void loadRecord() {
        final String[] listRecordStores;
        if ((listRecordStores = RecordStore.listRecordStores()) != null) {
            boolean storeExists = false;
            for (int i = 0; i < listRecordStores.length; ++i) {
                if (listRecordStores[i].compareTo("RECORD") == 0) {
                    storeExists = true;
                    break;
                }
            }
            if (storeExists) {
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
                    Game.currentStage = dataInputStream.readByte();
                    Game.currentSlot = dataInputStream.readByte();
                    for (int j = 0; j < Game.slotMedals.length; ++j) {
                        Game.slotMedals[j] = dataInputStream.readByte();
                    }
                    Game.moreGamesUnseen = dataInputStream.readBoolean();
                    Game.musicOn = dataInputStream.readBoolean();
                    Game.enteredGames = dataInputStream.readInt();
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
            dataOutputStream.writeByte(Game.currentStage);
            dataOutputStream.writeByte(Game.currentSlot);
            for (int i = 0; i < Game.slotMedals.length; ++i) {
                dataOutputStream.writeByte(Game.slotMedals[i]);
            }
            dataOutputStream.writeBoolean(Game.moreGamesUnseen);
            dataOutputStream.writeBoolean(Game.musicOn);
            dataOutputStream.writeInt(Game.enteredGames);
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
            boolean storeExists = false;
            for (int i = 0; i < listRecordStores.length; ++i) {
                if (listRecordStores[i].compareTo("RECORD") == 0) {
                    storeExists = true;
                    break;
                }
            }
            // enteredName is cleared only when the store existed.
            if (storeExists) {
                Game.enteredName = "";
                try {
                    RecordStore.deleteRecordStore("RECORD");
                }
                catch (Exception ex) {}
            }
        }
    }
    
    private static void computeRanks() {
        // The total score is the sum of each counter times its item score, kept in
        // levelCounters[6].
        Game.levelCounters[6] = Game.levelCounters[0] * Config.itemScores[0]
                + Game.levelCounters[1] * Config.itemScores[1]
                + Game.levelCounters[2] * Config.itemScores[2]
                + Game.levelCounters[3] * Config.itemScores[3]
                + Game.levelCounters[4] * Config.itemScores[4]
                + Game.levelCounters[5] * Config.itemScores[5];
        if ("".equals(Game.enteredName)) {
            Game.enteredName = "AAA";
        }
        Game.rankNames[0] = 77;
        Game.rankNames[1] = 77;
        Game.rankNames[2] = 77;
        Game.rankNames[3] = 77;
        // Name -1 marks the player's own row.
        Game.rankNames[4] = -1;
        Game.rankScores[0] = 3199;
        Game.rankScores[1] = 8599;
        Game.rankScores[2] = 4999;
        Game.rankScores[3] = 9799;
        Game.rankScores[4] = Game.levelCounters[6];
        for (int i = 0; i <= 5; ++i) {
            for (int j = 0; j <= 4 - i && j < 4; ++j) {
                if (Game.rankScores[j] > Game.rankScores[j + 1]) {
                    final int score = Game.rankScores[j];
                    Game.rankScores[j] = Game.rankScores[j + 1];
                    Game.rankScores[j + 1] = score;
                }
            }
        }
        // The four fixed scores and the player's total in slot 4 have been sorted ascending, so
        // the player's place from the top is 5 - k. With 6000 the order is 3199, 4999, 6000, 8599,
        // 9799, and the rank is 3.
        for (int k = 0; k < 5; ++k) {
            if (Game.rankScores[k] == Game.levelCounters[6]) {
                Game.rankNames[k] = -1;
                Game.rank = 5 - k;
            }
            if (Game.rankScores[k] == 3199) {
                Game.rankNames[k] = 77;
            }
            if (Game.rankScores[k] == 8599) {
                Game.rankNames[k] = 76;
            }
            if (Game.rankScores[k] == 4999) {
                Game.rankNames[k] = ((Game.difficultyLevel == 2) ? 80 : 78);
            }
            if (Game.rankScores[k] == 9799) {
                Game.rankNames[k] = ((Game.difficultyLevel == 1) ? 80 : 75);
            }
        }
    }
    
    /**
     * Key events only set bits here; updateKeys folds them into heldKeys.
     */
    public final void keyPressed(final int keyCode) {
        Game.pressedKeys |= mapKeyToMask(keyCode);
    }
    
    public final void keyRepeated(final int keyCode) {
        Game.pressedKeys |= mapKeyToMask(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
        Game.releasedKeys |= mapKeyToMask(keyCode);
    }
    
    private static void updateKeys() {
        // A key pressed and released within one tick stays held for this update, and its release
        // is carried to the next. This way a tap shorter than a frame still registers once.
        final int tappedKeys = Game.pressedKeys & Game.releasedKeys;
        Game.heldKeys |= Game.pressedKeys;
        Game.heldKeys &= ~Game.releasedKeys;
        Game.heldKeys |= tappedKeys;
        Game.pressedKeys = 0;
        Game.releasedKeys = tappedKeys;
    }
    
    /**
     * Digit keys '0' to '9', '*' and '#' map to bits 16 through 32768. Codes -1 to -4 map to bits
     * 1 to 8, and -5, -6 and -7 map to 262144, 131072 and 65536. Any other code gives 0 and is
     * ignored.
     */
    private static int mapKeyToMask(final int keyCode) {
        int mask = 0;
        switch (keyCode) {
            case 48: {
                mask = 16;
                break;
            }
            case 49: {
                mask = 32;
                break;
            }
            case 50: {
                mask = 64;
                break;
            }
            case 51: {
                mask = 128;
                break;
            }
            case 52: {
                mask = 256;
                break;
            }
            case 53: {
                mask = 512;
                break;
            }
            case 54: {
                mask = 1024;
                break;
            }
            case 55: {
                mask = 2048;
                break;
            }
            case 56: {
                mask = 4096;
                break;
            }
            case 57: {
                mask = 8192;
                break;
            }
            case 42: {
                mask = 16384;
                break;
            }
            case 35: {
                mask = 32768;
                break;
            }
            default: {
                switch (keyCode) {
                    case -1: {
                        mask = 1;
                        break;
                    }
                    case -2: {
                        mask = 2;
                        break;
                    }
                    case -3: {
                        mask = 4;
                        break;
                    }
                    case -4: {
                        mask = 8;
                        break;
                    }
                    case -5: {
                        mask = 262144;
                        break;
                    }
                    case -6: {
                        mask = 131072;
                        break;
                    }
                    case -7: {
                        mask = 65536;
                        break;
                    }
                }
                break;
            }
        }
        return mask;
    }
    
    /**
     * A match with clear set clears every key state, not only the tested bits, so later checks in the
     * same tick see nothing pressed.
     */
    public static boolean isActionPressed(final int mask, final boolean clear) {
        final boolean pressed = (Game.heldKeys & mask) != 0x0;
        if (pressed && clear) {
            clearKeys();
        }
        return pressed;
    }
    
    public static boolean hasPendingActions(final boolean clear) {
        final boolean held = Game.heldKeys != 0;
        if (held && clear) {
            Game.heldKeys = 0;
        }
        return held;
    }
    
    private static void clearKeys() {
        Game.heldKeys = 0;
        Game.pressedKeys = 0;
        Game.releasedKeys = 0;
    }
    
    // element 0 of each sequence holds the position of the next expected key
    private static void updateCombos(final int keys) {
        if (keys != 0) {
            for (int i = 0; i < Game.comboSequences.length; ++i) {
                // Sequences start at position 1, and a miss puts a sequence back to 1. A consumed
                // match clears all keys, so the sequences after it in the same pass see no key and
                // also go back to 1.
                int position = Game.comboSequences[i][0];
                if (isActionPressed(Game.comboSequences[i][position], true)) {
                    if (++position == Game.comboSequences[i].length) {
                        // Completing sequence 0 on screen 19 turns on the level skip and switches
                        // to screen 17.
                        if (i == 0 && Game.currentScreen == 19) {
                            Game.levelSkipEnabled = true;
                            Game.columnIndex = 0;
                            setScreen((byte)17);
                        }
                        position = 1;
                    }
                }
                else {
                    position = 1;
                }
                Game.comboSequences[i][0] = position;
            }
        }
    }
    
    private static void nextFrame() {
        // animTick advances only when animRunning was already true, so the first call after it is
        // cleared reuses the current tick.
        if (Game.animRunning) {
            ++Game.animTick;
            Game.textPage = 0;
        }
        Game.shaking = false;
        Game.animRunning = true;
        for (int i = 0; i < Game.scriptTracks.length; ++i) {
            applyKeyframes(Game.scriptTracks[i], Game.animTick);
        }
    }
    public static Sprite[][] spriteGroups;

    // data[0] is the sprite index, followed by keyframes of 6 shorts:
    // time, x, y, flags, text id, portrait
    private static void applyKeyframes(final short[] data, final int tick) {
        // A set top bit in the sprite index marks the track as disabled, so nothing is applied.
        if ((data[0] & 32768) != 0) {
            return;
        }
        Sprite sprite = sprites[data[0]];
        int currIndex = -1;
        int nextIndex = -1;
        // Each keyframe is 6 shorts. currIndex ends on the last keyframe whose time is at or
        // before tick. nextIndex is the first one after tick, or -1 past the last.
        for (int i = 1; i < data.length; i += 6) {
            if (tick < data[i + 0]) {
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
        // shaking is not already set.
        if ((flags & 2048) != 0 && tick == data[currIndex + 0] && !shaking) {
            waitingForFire = true;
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
        int animTicks = tick - data[currIndex + 0];
        if (waitingForFire && isActionPressed(262656, true)) {
            if (Game.fireReady) {
                if (nextIndex > 0) {
                    animTicks = 0;
                }
                animRunning = true;
            } else {
                ++Game.textPage;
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
            animX += (data[nextIndex + 1] - animX) / (data[nextIndex + 0] - tick);
            animY += (data[nextIndex + 2] - animY) / (data[nextIndex + 0] - tick);
        }
        // The low 8 bits of the keyframe flags select the animation.
        sprite.setAnimAt(data[currIndex + 3] & 255, animTicks, animX, animY);
        sprite.updateCell();
        if (sprite.kind == 27) {
            setTileBits(sprite.posX, sprite.posY, sprite.posX, sprite.posY, 16, false);
        }
        if (sprite.kind == 8) {
            portrait = data[currIndex + 5];
            // Bit 4096 routes the text id to lowerBoxText instead of upperBoxText. A negative
            // text id falls back to drawFlags 3.
            if ((flags & 4096) != 0) {
                lowerBoxText = data[currIndex + 4];
                if (lowerBoxText >= 0) {
                    Game.drawFlags = 11;
                } else {
                    Game.drawFlags = 3;
                }
                markHudBoxesChanged();
            } else {
                upperBoxText = data[currIndex + 4];
                if (upperBoxText >= 0) {
                    Game.drawFlags = 51;
                } else {
                    Game.drawFlags = 3;
                    markHudBoxesChanged();
                }
            }
            if (animRunning && nextIndex < 0) {
                scriptDone = true;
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
                final String version = GloftHRA.midlet.getAppProperty("MIDlet-Version");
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
            edgeVertical[idx] = 1;
            if (a.posY < b.posY) {
                edges[idx][0] = a;
                edges[idx][1] = b;
            } else {
                edges[idx][1] = a;
                edges[idx][0] = b;
            }
        } else if (a.posY == b.posY) {
            edgeVertical[idx] = 0;
            if (a.posX < b.posX) {
                edges[idx][0] = a;
                edges[idx][1] = b;
            } else {
                edges[idx][1] = a;
                edges[idx][0] = b;
            }
        }
    }

    private static boolean inPairRange(final int idx, final Sprite sprite) {
        // Both bounds are inclusive.
        if (edgeVertical[idx] == 0) {
            if (edges[idx][0].posX > sprite.posX || edges[idx][1].posX < sprite.posX) {
                return false;
            }
        } else if (edges[idx][0].posY > sprite.posY || edges[idx][1].posY < sprite.posY) {
            return false;
        }
        return true;
    }

    private static int pairDistance(final int idx, final Sprite sprite) {
        // Returns the distance perpendicular to the pair's axis.
        if (edgeVertical[idx] == 0) {
            return Math.abs(sprite.posY - edges[idx][0].posY);
        }
        return Math.abs(sprite.posX - edges[idx][0].posX);
    }
    /** Set while a kind-18 ambusher chases the player. */
    public static boolean busy;
    /** 1 when the player was caught (kind 18) or knocked down, 0 after a clean gate pass. */
    public static int lastResult;

    // Writes value into the scratch buffer and draws it (id -2), as drawTime does for its parts.
    private static int drawNumber(Graphics graphics, int value, int x, int y, int anchor, int flags, int palette) {
        digitPos = 0;
        writeNumber(value);
        return drawGlyphsAt(graphics, -2, x, y, anchor, flags, palette);
    }

    // Appends text entry id to the scratch buffer at digitPos, like writeNumber does for digits.
    private static void loadText(int id) {
        byte[] source = glyphData;
        short[] offsets = glyphOffsets;
        if ((id & 0x8400) != 0) {
            source = dataBlock;
            offsets = dataOffsets;
            id &= 0x3ff;
        }
        for (int i = offsets[id]; i < offsets[id + 1] && source[i] != -1; i++) {
            numberBuffer[digitPos++] = source[i];
        }
        numberBuffer[digitPos] = -1;
    }
}
