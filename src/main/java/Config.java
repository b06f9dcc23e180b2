/**
 * Screen sizes and the game's fixed tables. Values that no code implies are data: they are kept
 * small and match the generated resource files (tools/ generator).
 */
public final class Config {
	/** View width: 128, or 144 on the board layers 2-4 (loadStep). */
	public static int viewWidth = 128;
	/** Half the view width: centres the camera and bounds "on screen" tests. */
	public static final int halfViewWidth = 64;
	/** x of the centred HUD frames and titles. */
	public static final int anchorX = 64;
	/** Help page titles: text ids, page i has the body 102 + i. */
	public static final int pageTitles[] = { 115, 116, 117, 118, 119, 120, 121, 122, 123, 124 };
	/** Score per counter 0..5; entry 6 weighs the total itself. */
	public static final int itemScores[] = { 100, 50, 10, 10, 20, 10, 1 };
	/** Per layer: the total that gives grade 0, and the one that gives grade 1. */
	public static final int levelThresholds[][] = new int[26][];
	/** Layers on which gate indicators are drawn. */
	public static final int layerIds[] = { 5, 6, 7 };
	/** Layers on which the player's move is checked against the rival and other actors. */
	public static final int checkLevels[] = { 5, 6, 7 };
	/** Image and sprite-data ids loaded for the more-games screen. */
	public static final int linkData[] = { 41 };
	/** Stage numbers that get the map music on layer 0. */
	public static final int specialLevels[] = { 0 };
	/** Screen x,y of the memory game's ten places (keys 0-9); a 0 coordinate is not drawn. */
	public static final int positions[][] = { { 64, 140 }, { 24, 60 }, { 64, 60 }, { 104, 60 }, { 24, 90 },
			{ 64, 90 }, { 104, 90 }, { 24, 120 }, { 64, 120 }, { 104, 120 } };
	/** Ball game, per round: sprite set, gravity and start speed of the ball. */
	public static final int animSets[] = { 17, 17, 17, 17 };
	/**
	 * All three ball-game arrays are indexed by round, so they must keep the same length (four
	 * rounds).
	 */
	public static final byte gravities[] = { 1, 1, 2, 2 };
	public static final byte speeds[] = { 1, 2, 2, 3 };

	static {
		// Each of the 26 layers gets its own array, so changing one layer's thresholds leaves the
		// others as they are.
		for (int i = 0; i < levelThresholds.length; i++) {
			// Same pair for every layer: 600 for grade 0 and 300 for grade 1.
			levelThresholds[i] = new int[] { 600, 300 };
		}
	}
}
