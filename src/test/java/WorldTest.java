import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/**
 * The story: the world map, its pointer and its NPC, a riding course with a gate and a timer, the
 * tally, a curtain, the ranking and medals, a ride in the snow, the hub, the end.
 */
public class WorldTest extends FromMainMenu {
	@Before
	public void toWorld() throws Exception {
		// Every test starts from a fresh game on the world map, with the avatar on the start node
		// at (128, 128).
		Emu.newGame();
	}

	private static int state() throws Exception {
		return Emu.getInt("Game", "currentState");
	}

	private static int layer() throws Exception {
		return Emu.getInt("Game", "activeLayer");
	}

	/**
	 * Waits for layer l in play. startLevel sets the layer before the loading screen shows and
	 * empties the sprite slots, which loading fills again.
	 */
	private static boolean inLayer(int l) throws Exception {
		// spriteCapacity > 0 keeps this from passing in the gap after startLevel has set the layer
		// but before loading has refilled the sprite slots.
		return Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == l && Emu.getInt("Game", "spriteCapacity") > 0);
	}

	private static int avatar(String axis) throws Exception {
		return Emu.member(Emu.get("Game", "mapAvatar"), axis);
	}

	/** Walks the map's avatar to the course's door (200, 60), answers yes and waits for the course. */
	private static void enterCourse() throws Exception {
		// Right along the path from the start node toward node 5 at (200, 128); stops once within
		// 4 px of x 200.
		assertTrue(Emu.holdUntil(-4, 10000, () -> avatar("posX") >= 196));
		// Then up toward the door at (200, 60) until its yes/no question (state 13) shows; the
		// door asks for layer 6, hence selectedLevel 6.
		assertTrue(Emu.holdUntil(-1, 10000, () -> state() == 13));
		assertEquals(6, Emu.getInt("Game", "selectedLevel"));
		// -5 is FIRE, which answers yes.
		Emu.press(-5);
		assertTrue(inLayer(6));
	}

	/** enterCourse, then the course's opening cutscene ends by itself; returns the rider. */
	private static Object toCourse() throws Exception {
		enterCourse();
		// The cutscene's script ends at tick 40 and hands control back (state 0).
		assertTrue(Emu.waitFor(10000, () -> state() == 0));
		return Emu.get("Game", "player");
	}

	/** FIRE, then waits for state s. */
	private static void fireTo(int s) throws Exception {
		Emu.press(-5);
		assertTrue("no state " + s, Emu.waitFor(5000, () -> state() == s));
	}

	/** The course's clock (levelCounters[5]) starts at 90 s; the first second may already have gone. */
	private static boolean clockStarted() throws Exception {
		// 90 - 1 = 89: the clock may tick once between the state change and this read.
		return ((int[]) Emu.get("Game", "levelCounters"))[5] >= 89;
	}

	@Test
	public void aCourseWithAGateLeadsToTallyMedalsASnowRideAndHomeToTheEnd() throws Exception {
		// the first trigger (type 2) ticks the pointer (kind 6); the door is off screen to the
		// right, so it points right (animation 14) from the screen's edge
		Object pointer = Emu.get("Game", "pointerSprite");
		assertEquals(6, Emu.member(pointer, "kind"));
		assertTrue(Emu.waitFor(2000, () -> Emu.member(pointer, "animId") == 14 && (Emu.member(pointer, "flags") & 8) != 0));
		Object rider = toCourse();
		assertTrue(clockStarted());
		// Right starts the horse; FIRE some 30 px before the gate (at x 120) passes it, clean ([0])
		// or knocking it ([1]); riding on reaches the finish band
		assertTrue(Emu.holdUntil(-4, 3000, () -> Emu.member(rider, "state") == 1));
		// The rider starts at x 48 and the gate stands at 120, so pressing at 84 leaves 36 px.
		assertTrue(Emu.waitFor(5000, () -> Emu.member(rider, "posX") >= 84));
		Emu.press(-5);
		int[] counters = (int[]) Emu.get("Game", "levelCounters");
		// Exactly one of the clean and knocked counters must have risen, whichever way the jump
		// went.
		assertEquals(1, counters[0] + counters[1]);
		assertTrue("no tally", Emu.holdUntil(-4, 15000, () -> state() == 11));
		// a total below 25 (10: one second left, no gate) still counts up to its end
		((int[]) Emu.get("Game", "levelCounters"))[6] = 10;
		assertTrue(Emu.waitFor(5000, () -> Emu.getInt("Game", "tallyStep") > 7));
		Emu.press(-5);
		Emu.press(-5);
		// the curtain ends by itself; the ranking waits for FIRE
		assertTrue("no ranking", Emu.waitFor(10000, () -> state() == 22));
		// Trigger 7 moves on to trigger 4, the medal chart (state 12); the next FIRE leaves it.
		fireTo(12);
		Emu.press(-5);
		// trigger 8 (type 7): layer 5 for 100 ticks, where drawSnow moves its flakes
		assertTrue(inLayer(5));
		assertEquals(8, Emu.getInt("Game", "activeTrigger"));
		assertTrue(Emu.waitFor(1000, () -> (Boolean) Emu.get("Game", "snowInitialized")));
		// A copy, so the later comparison still sees the old heights even if the game moves the
		// flakes in the same array.
		int[] flakes = ((int[]) Emu.get("Game", "snowY")).clone();
		assertTrue(Emu.waitFor(1000, () -> !Arrays.equals(flakes, (int[]) Emu.get("Game", "snowY"))));
		// with no key held, Player rides the rider on (input locked, moveFlags 4) and turns it
		Object snowRider = Emu.get("Game", "player");
		assertTrue((Emu.member(snowRider, "moveFlags") & 4) != 0);
		// Recorded before the wait so that the turn and the movement can be checked against them.
		int x = Emu.member(snowRider, "posX"), y = Emu.member(snowRider, "posY"), dir = Emu.member(snowRider, "direction");
		assertTrue(Emu.waitFor(4000, () -> Emu.member(snowRider, "direction") != dir));
		assertTrue(Emu.member(snowRider, "posX") != x || Emu.member(snowRider, "posY") != y);
		// then the map
		assertTrue(inLayer(0));
		assertEquals(5, Emu.getInt("Game", "activeTrigger"));
		// home is at (60, 200); reaching it ends the story with the credits
		assertTrue(Emu.holdUntil(-3, 10000, () -> avatar("posX") <= 64));
		assertTrue(Emu.holdUntil(-2, 10000, () -> Emu.screen() == 31));
	}

	@Test
	public void theTallyLeadsThroughACurtainToTheRankingAndOnToTheMedals() throws Exception {
		toCourse();
		// riding right past the gate to the finish band: the score tally (state 11)
		assertTrue("no tally", Emu.holdUntil(-4, 15000, () -> state() == 11));
		Emu.press(-5);
		// trigger 6 (type 14): the curtain (state 21) closes its bars, then shows the board and
		// sparks; FIRE leaves it early
		fireTo(21);
		assertEquals(6, Emu.getInt("Game", "activeTrigger"));
		assertTrue(Emu.waitFor(3000, () -> Emu.getInt("Game", "subStep") > 8));
		// trigger 7 (type 19): the ranking (state 22) from computeRanks, four set scores and the
		// rider's total in its own row (name -1) at its place (rank); FIRE leaves it for the medals
		fireTo(22);
		assertEquals(7, Emu.getInt("Game", "activeTrigger"));
		int[] names = (int[]) Emu.get("Game", "rankNames");
		int own = 0;
		// Relies on one row having name -1; with none, the index runs off the end and throws.
		while (names[own] != -1) {
			own++;
		}
		assertEquals(((int[]) Emu.get("Game", "levelCounters"))[6], ((int[]) Emu.get("Game", "rankScores"))[own]);
		// Five rows, the rider's at index own: index 4 is rank 1, index 0 is rank 5.
		assertEquals(5 - own, Emu.getInt("Game", "rank"));
		fireTo(12);
		assertEquals(4, Emu.getInt("Game", "activeTrigger"));
	}

	@Test
	public void runningOutOfTimeFailsTheCourseAndRetryRestartsIt() throws Exception {
		toCourse();
		((int[]) Emu.get("Game", "levelCounters"))[5] = 2;
		assertTrue(Emu.waitFor(6000, () -> Emu.screen() == 1));
		// -6, the left soft key, retries; the course reloads on layer 6 with a full clock.
		Emu.press(-6);
		assertTrue(inLayer(6));
		assertTrue(clockStarted());
	}

	@Test
	public void marksAtTheMapsLeftEdgeFallOnTheirOwnTiles() throws Exception {
		// a box from one tile left of the map to tile 0 of row 1 marks tile (0, 1) alone
		int w = Emu.getInt("Game", "mapWidth"), t = 1 << Emu.getInt("Game", "tileShift");
		byte[] flags = (byte[]) Emu.get("Game", "tileFlags");
		byte[] before = flags.clone();
		Emu.cls("Game").getMethod("setTileBits", int.class, int.class, int.class, int.class, int.class, boolean.class)
				.invoke(null, -t, t, t - 1, t, 0x40, false);
		before[w] |= 0x40;
		assertTrue(Arrays.equals(before, flags));
	}

	@Test
	public void theCourseOpensWithACutsceneThatTheLeftSoftKeySkips() throws Exception {
		enterCourse();
		// trigger 1 (type 0) activates the script starter (kind 8): state 9, the camera on its
		// spot, its text 1100 in the upper box, while a horse (level sprite 4) walks right
		assertEquals(9, state());
		assertEquals(1, Emu.getInt("Game", "activeTrigger"));
		assertEquals(8, Emu.member(Emu.get("Game", "scriptSprite"), "kind"));
		assertTrue(Emu.waitFor(2000, () -> Emu.getInt("Game", "upperBoxText") == 1100));
		Emu.press(-6);
		assertTrue(Emu.waitFor(1000, () -> state() == 0));
		// skipped to its end: the horse at its last keyframe, the chain on to the ride
		assertEquals(210, Emu.member(((Object[]) Emu.get("Game", "sprites"))[4], "posX"));
		// Trigger 1's next is trigger 2, the ride to the finish band.
		assertTrue(Emu.waitFor(2000, () -> Emu.getInt("Game", "activeTrigger") == 2));
		assertEquals(null, Emu.get("Game", "scriptSprite"));
	}

	@Test
	public void pauseMenuResumesShowsHelpAndLeavesForTheMainMenu() throws Exception {
		Emu.press(-6);
		assertTrue(Emu.waitFor(2000, () -> state() == 20));
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> state() == 0));
		// entries: 0 resume, 1 main menu, 2 restart, 3 music, 4 help, 5 exit
		Emu.press(-6);
		assertTrue(Emu.waitFor(2000, () -> state() == 20));
		// Four downs from entry 0 reach help (4).
		for (int n = 0; n < 4; n++) {
			Emu.press(-2);
		}
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 32));
		// back from help returns to the pause menu, still on help; up three times is the main menu
		Emu.press(-7);
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 0 && state() == 20));
		// From help (4), three ups land on the main menu (1).
		for (int n = 0; n < 3; n++) {
			Emu.press(-1);
		}
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 13));
		Emu.press(-6);
		assertTrue(Emu.waitFor(5000, () -> Emu.screen() == 19));
	}

	@Test
	public void theHubDoorLeadsToAMiniGameAndBack() throws Exception {
		// the door is at (60, 60): walking onto it asks whether to enter the hub
		assertTrue(Emu.holdUntil(-3, 10000, () -> avatar("posX") <= 64));
		assertTrue(Emu.holdUntil(-1, 10000, () -> state() == 13));
		Emu.press(-5);
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == 1 && state() == 7));
		// Right moves the choice from entrance 0 to entrance 1, whose game is layer 2 + 1 = 3
		// (state 18).
		Emu.press(-4);
		Emu.press(-5);
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == 3 && state() == 18));
		// a lost round offers a retry; Back returns to the hub, and the hub's Back to the map
		Emu.set("Game", "countdown", 0);
		Emu.set("Game", "miniGameStep", 100);
		assertTrue(Emu.waitFor(5000, () -> Emu.screen() == 11));
		Emu.press(-7);
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == 1 && state() == 7));
		Emu.press(-7);
		assertTrue(inLayer(0));
	}

	// ---- talking to the map's NPC (level sprite 7, below the start)

	private static int text() throws Exception {
		return Emu.getInt("Game", "messageText");
	}

	private static Object npc() throws Exception {
		return ((Object[]) Emu.get("Game", "sprites"))[7];
	}

	private static short[] attributes(Object sprite) throws Exception {
		// A public field read by reflection; the array returned is written to below to re-arm the
		// NPC.
		return (short[]) sprite.getClass().getField("attributes").get(sprite);
	}

	/** The NPC shows its speech marker (attached) while the avatar is within reach. */
	private static boolean marked(Object npc) throws Exception {
		return npc.getClass().getField("attached").get(npc) != null;
	}

	private static boolean fireReady() throws Exception {
		return (Boolean) Emu.get("Game", "fireReady");
	}

	/** FIRE once the shown text has been painted, then waits for cond. */
	private static void fire(Emu.Cond cond) throws Exception {
		assertTrue(Emu.waitFor(2000, WorldTest::fireReadyOrList));
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, cond));
	}

	private static boolean fireReadyOrList() throws Exception {
		// An open answer list (returnMode 1) also counts, since FIRE then chooses instead of
		// waiting for painting.
		return fireReady() || Emu.getInt("Game", "returnMode") == 1;
	}

	/** In a question (state 4): the first FIRE opens the answers, DOWN n times, FIRE chooses. */
	private static void answer(int downs, Emu.Cond cond) throws Exception {
		assertTrue(Emu.waitFor(2000, WorldTest::fireReady));
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> Emu.getInt("Game", "returnMode") == 1));
		for (int n = 0; n < downs; n++) {
			int before = Emu.getInt("Game", "cursorIndex");
			Emu.press(-2);
			// Each DOWN must raise the cursor by exactly one before the next is sent.
			assertTrue(Emu.waitFor(2000, () -> Emu.getInt("Game", "cursorIndex") == before + 1));
		}
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, cond));
	}

	@Test
	public void talkingAsksAQuestionWhoseAnswersRunAQuestionAMessageAndAnAction() throws Exception {
		Object npc = npc();
		assertEquals(27, Emu.member(npc, "kind"));
		// [6] = 8: the NPC gives question 8 on FIRE; once given, it reads -1.
		assertEquals(8, attributes(npc)[6]);
		// walk down to it: within 24 px it shows its speech marker
		assertTrue(Emu.holdUntil(-2, 5000, () -> marked(npc)));
		assertEquals(0, state());

		// FIRE: its question (8, text 1113) with three answers
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> state() == 4 && text() == 1113));
		assertEquals(3, Emu.getInt("Game", "itemCount"));
		assertEquals(-1, attributes(npc)[6]);
		// answer 0 "more" asks the next question (9, text 1117)
		answer(0, () -> state() == 4 && text() == 1117 && Emu.getInt("Game", "returnMode") == 0);
		assertEquals(2, Emu.getInt("Game", "itemCount"));
		// its answer 1 "tell" shows message 10 (text 1120): five lines, two pages
		answer(1, () -> state() == 3 && text() == 1120);
		assertTrue(Emu.waitFor(2000, () -> !fireReady()));
		Emu.press(-5);
		// Five lines at four per page: the first FIRE turns to page 1 with the fifth line.
		assertTrue(Emu.waitFor(2000, () -> Emu.getInt("Game", "textPage") == 1 && fireReady()));
		assertEquals(3, state());
		fire(() -> state() == 0);
		assertEquals(-1, text());

		// with its item given, talking shows one of its own messages (1110-1112), one page
		assertTrue(Emu.waitFor(2000, () -> marked(npc)));
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> state() == 3));
		// Any of [3..5], picked at random.
		assertTrue(text() >= 1110 && text() <= 1112);
		fire(() -> state() == 0);

		// armed again: "more", then "do" runs action 11, which shows text 1121 (state 15)
		attributes(npc)[6] = 8;
		assertTrue(Emu.waitFor(2000, () -> marked(npc)));
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> state() == 4 && text() == 1113));
		answer(0, () -> state() == 4 && text() == 1117);
		// The first answer of question 9 is "do", which runs action 11.
		answer(0, () -> state() == 15 && text() == 1121);
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> state() == 0));

		// and "bye" closes the question with nothing run
		attributes(npc)[6] = 8;
		assertTrue(Emu.waitFor(2000, () -> marked(npc)));
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> state() == 4 && text() == 1113));
		// Two downs reach "bye" (answer 2).
		answer(2, () -> state() == 0);
		assertEquals(null, Emu.get("Game", "questionSprite"));
	}
}
