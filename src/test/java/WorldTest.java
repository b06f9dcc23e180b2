import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The story: the world map and its pointer, a riding course with a gate and a timer, the tally and medals, the hub, the end. */
public class WorldTest extends FromMainMenu {
	@Before
	public void toWorld() throws Exception {
		Emu.newGame();
	}

	private static int state() throws Exception {
		return Emu.getInt("Game", "currentState");
	}

	private static int layer() throws Exception {
		return Emu.getInt("Game", "activeLayer");
	}

	private static int avatar(String axis) throws Exception {
		return Emu.member(Emu.get("Game", "cornerSprite"), axis);
	}

	/** Walks the map's avatar to the course's door (200, 60), answers yes and waits for the course. */
	private static Object toCourse() throws Exception {
		assertTrue(Emu.holdUntil(-4, 10000, () -> avatar("posX") >= 196));
		assertTrue(Emu.holdUntil(-1, 10000, () -> state() == 13));
		assertEquals(6, Emu.getInt("Game", "selectedLevel"));
		Emu.press(-5);
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == 6));
		return Emu.get("Game", "player");
	}

	@Test
	public void aCourseWithAGateLeadsToTallyMedalsAndHomeToTheEnd() throws Exception {
		// the first trigger (type 2) ticks the pointer (kind 6); the door is off screen to the
		// right, so it points right (animation 14) from the screen's edge
		Object pointer = Emu.get("Game", "doorSprite");
		assertEquals(6, Emu.member(pointer, "kind"));
		assertTrue(Emu.waitFor(2000, () -> Emu.member(pointer, "animId") == 14 && (Emu.member(pointer, "flags") & 8) != 0));
		Object rider = toCourse();
		assertEquals(90, ((int[]) Emu.get("Game", "levelCounters"))[5]);
		// Right starts the horse; FIRE some 30 px before the gate (at x 120) passes it, clean ([0])
		// or knocking it ([1]); riding on reaches the finish band
		assertTrue(Emu.holdUntil(-4, 3000, () -> Emu.member(rider, "state") == 1));
		assertTrue(Emu.waitFor(5000, () -> Emu.member(rider, "posX") >= 84));
		Emu.press(-5);
		int[] counters = (int[]) Emu.get("Game", "levelCounters");
		assertEquals(1, counters[0] + counters[1]);
		assertTrue("no tally", Emu.holdUntil(-4, 15000, () -> state() == 11));
		Emu.press(-5);
		Emu.press(-5);
		assertTrue("no medals", Emu.waitFor(5000, () -> state() == 12));
		Emu.press(-5);
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == 0));
		assertEquals(4, Emu.getInt("Game", "activeTrigger"));
		// home is at (60, 200); reaching it ends the story with the credits
		assertTrue(Emu.holdUntil(-3, 10000, () -> avatar("posX") <= 64));
		assertTrue(Emu.holdUntil(-2, 10000, () -> Emu.screen() == 31));
	}

	@Test
	public void runningOutOfTimeFailsTheCourseAndRetryRestartsIt() throws Exception {
		toCourse();
		((int[]) Emu.get("Game", "levelCounters"))[5] = 2;
		assertTrue(Emu.waitFor(6000, () -> Emu.screen() == 1));
		Emu.press(-6);
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == 6));
		assertEquals(90, ((int[]) Emu.get("Game", "levelCounters"))[5]);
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
		for (int n = 0; n < 4; n++) {
			Emu.press(-2);
		}
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 32));
		// back from help returns to the pause menu, still on help; up three times is the main menu
		Emu.press(-7);
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 0 && state() == 20));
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
		Emu.press(-4);
		Emu.press(-5);
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == 3 && state() == 18));
		// a lost round offers a retry; Back returns to the hub, and the hub's Back to the map
		Emu.set("Game", "countdown", 0);
		Emu.set("Game", "finishedCount", 100);
		assertTrue(Emu.waitFor(5000, () -> Emu.screen() == 11));
		Emu.press(-7);
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == 1 && state() == 7));
		Emu.press(-7);
		assertTrue(Emu.waitFor(20000, () -> Emu.screen() == 0 && layer() == 0));
	}
}
