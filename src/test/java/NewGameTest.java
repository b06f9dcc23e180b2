import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New game (difficulty, name, horse), the save, and Continue after a restart. */
public class NewGameTest {
	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	private static void pressTo(int key, int screen) throws Exception {
		Emu.press(key);
		assertTrue("screen " + Emu.screen() + " instead of " + screen, Emu.waitFor(3000, () -> Emu.screen() == screen));
	}

	private static void toWorld() throws Exception {
		assertTrue("no world; screen " + Emu.screen(), Emu.waitFor(20000, () -> Emu.screen() == 0));
	}

	@Test
	public void newGameIsSavedAndContinueResumesIt() throws Exception {
		Emu.start(false);
		// The right soft key answers the sound question with on.
		Emu.toMenu(-6);
		// without a save the menu starts at New game; entry 3 is the music switch
		for (int i = 0; i < 3; i++) {
			Emu.press(-2);
		}
		// Right on the music switch turns it off.
		Emu.press(-4);
		assertFalse((Boolean) Emu.get("Game", "musicOn"));
		for (int i = 0; i < 3; i++) {
			// Up three times goes back to New game.
			Emu.press(-1);
		}
		pressTo(-5, 9);
		// Right picks difficulty 1.
		Emu.press(-4);
		pressTo(-5, 3);
		// Fire, Right, Fire enters the name "AB"; the left soft key confirms it.
		Emu.press(-5);
		Emu.press(-4);
		Emu.press(-5);
		pressTo(-6, 4);
		// Right twice picks horse pose 2.
		Emu.press(-4);
		Emu.press(-4);
		pressTo(-5, 21);
		toWorld();
		assertEquals(0, Emu.getInt("Game", "activeLayer"));
		assertEquals(Emu.getInt("Game", "firstTrigger"), Emu.getInt("Game", "activeTrigger"));

		Emu.stop();
		// true keeps the record store, so the save made above survives the restart.
		Emu.start(true);
		// the sound question turns music on again for this session
		Emu.toMenu(-6);
		assertEquals("AB", Emu.get("Game", "enteredName"));
		assertEquals(1, Emu.getInt("Game", "difficultyLevel"));
		assertEquals(2, Emu.member(Emu.get("Game", "backdrop"), "pose"));
		// with a save the menu starts at Continue
		pressTo(-5, 21);
		// Continue brings back the saved music setting (off).
		assertFalse((Boolean) Emu.get("Game", "musicOn"));
		toWorld();
		assertEquals(0, Emu.getInt("Game", "activeLayer"));
		assertEquals(Emu.getInt("Game", "firstTrigger"), Emu.getInt("Game", "activeTrigger"));
	}

	@Test
	public void emptyNameCannotGoOn() throws Exception {
		Emu.start(false);
		Emu.toMenu(-7);
		pressTo(-5, 9);
		pressTo(-5, 3);
		// With an empty name, the left soft key does not leave the name screen.
		Emu.press(-6);
		Emu.press(-6);
		assertEquals(3, Emu.screen());
		// The right soft key goes back to the difficulty screen.
		pressTo(-7, 9);
	}
}
