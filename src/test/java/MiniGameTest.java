import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The three mini-games, started from the main menu's list (screen 29): play, win or lose, the results menu. */
public class MiniGameTest extends FromMainMenu {
	private static int i(String field) throws Exception {
		return Emu.getInt("Game", field);
	}

	/** Menu entry 1 (Mini-games), then game k of the list; waits for its state. */
	private static void play(int k, int state) throws Exception {
		// Down to entry 1, Mini-games.
		Emu.press(-2);
		Emu.press(-5);
		assertTrue(Emu.waitFor(3000, () -> Emu.screen() == 29));
		for (int n = 0; n < k; n++) {
			Emu.press(-2);
		}
		Emu.press(-5);
		// The mini-game runs on the world screen (0), with its own state.
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && i("currentState") == state));
	}

	/** The results screen (11) shows text id; Back from a game of the list returns to the main menu. */
	private static void results(int text) throws Exception {
		assertTrue(Emu.waitFor(10000, () -> Emu.screen() == 11));
		// On failure, the message lists the menu's text ids.
		assertTrue(Arrays.toString((int[]) Emu.get("Game", "menuItems")), Arrays.stream((int[]) Emu.get("Game", "menuItems")).anyMatch(t -> t == text));
		Emu.press(-7);
		assertTrue(Emu.waitFor(5000, () -> Emu.screen() == 19));
	}

	/** The puzzle board's piece colours (animations), row by row. */
	private static String colours() throws Exception {
		StringBuilder b = new StringBuilder();
		for (Object[] row : (Object[][]) Emu.get("Game", "board")) {
			for (Object piece : row) {
				// "-" marks an empty cell.
				b.append(piece == null ? "-" : String.valueOf(Emu.member(piece, "animId")));
			}
		}
		return b.toString();
	}

	@Test
	public void hexPuzzleRotatesAndIsWonAtFullProgress() throws Exception {
		play(0, 17);
		// the info pages, then the board (stage 300 on)
		assertTrue(Emu.waitFor(10000, () -> {
			// Fire is pressed on each poll to page through the info pages.
			Emu.press(-5);
			return i("miniGameStep") >= 300 && i("phase") == 0;
		}));
		// four pieces of a fifth colour (difficulty 0 deals four), a mill on even row 4 and its
		// diagonal neighbour (5, 2): all four are taken; (4, 2) is set last to close both mills
		Object[][] pieces = (Object[][]) Emu.get("Game", "board");
		for (int[] c : new int[][] { { 4, 1 }, { 5, 2 }, { 5, 1 }, { 4, 2 } }) {
			// Colours are set on the board's own piece objects, so the game sees the change.
			pieces[c[0]][c[1]].getClass().getField("animId").setInt(pieces[c[0]][c[1]], 4);
		}
		int[][][] taken = new int[1][][];
		// The one-element array lets the lambda keep the candidates, copied as soon as phase
		// leaves 0.
		assertTrue(Emu.waitFor(2000, () -> i("phase") != 0
				&& (taken[0] = Arrays.copyOf((int[][]) Emu.get("Game", "candidates"), i("candidateCount"))).length > 0));
		assertEquals("[[4, 1], [5, 1], [4, 2], [5, 2]]", Arrays.deepToString(taken[0]));
		// Waits until the taken pieces have been removed and the board is idle again.
		assertTrue(Emu.waitFor(10000, () -> i("phase") == 0));
		String board = colours();
		Emu.press(-5);
		// Fire rotates pieces, so the colours must change.
		assertTrue("no rotation", Emu.waitFor(2000, () -> !colours().equals(board)));
		// Full progress wins; 112 is the win text.
		Emu.set("Game", "currentProgress", i("maxProgress"));
		results(112);
	}

	@Test
	public void ballGameSteersTheFlipperAndIsLostOnTime() throws Exception {
		play(1, 18);
		assertTrue(Emu.waitFor(15000, () -> {
			Emu.press(-5);
			// Step 100 and beyond is play.
			return i("miniGameStep") >= 100;
		}));
		Object ball = Emu.get("Game", "ball");
		Object flipper = Emu.get("Game", "flipper");
		// The ball must fall below y 40 before steering is checked.
		assertTrue("the ball does not fall", Emu.waitFor(3000, () -> Emu.member(ball, "posY") > 40));
		Emu.press(-3);
		// Left sets flipper state 1 and Right sets state 2.
		assertEquals(1, Emu.member(flipper, "state"));
		Emu.press(-4);
		assertEquals(2, Emu.member(flipper, "state"));
		// A countdown of 0 loses on time, text 95.
		Emu.set("Game", "countdown", 0);
		results(95);
	}

	@Test
	public void memoryGameTakesTheShownSequenceAndIsLostOnWrongAnswers() throws Exception {
		play(2, 19);
		Emu.press(-5);
		assertTrue(Emu.waitFor(15000, () -> i("memoryState") == 2));
		// Round 0's sequence length is baseCount plus the first row count.
		int count = i("baseCount") + ((int[]) Emu.get("Game", "rowCounts"))[0];
		int[] sequence = (int[]) Emu.get("Game", "sequence");
		for (int n = 0; n < count; n++) {
			// Keys 48..57 are '0'..'9'.
			Emu.press(48 + sequence[n]);
		}
		assertTrue("round not passed", Emu.waitFor(15000, () -> i("roundIndex") == 1));
		// key 0 is never in a sequence: three wrong answers lose the game
		for (int lives = 3; lives > 0 && Emu.screen() == 0; lives--) {
			assertTrue(Emu.waitFor(15000, () -> i("memoryState") == 2 || Emu.screen() != 0));
			Emu.press(48);
			// Gives the wrong answer time to take effect before the next check.
			Thread.sleep(500);
		}
		results(95);
	}
}
