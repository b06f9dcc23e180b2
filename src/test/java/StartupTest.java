import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start-up: logo, loader, publisher pages, the sound question, the title, then the main menu. */
public class StartupTest {
	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	@Test
	public void soundOnReachesMainMenu() throws Exception {
		Emu.start(false);
		Emu.toMenu(-6);
		assertTrue((Boolean) Emu.get("Game", "musicOn"));
		// the loader read the shared data: fonts, the HUD sprite and the horse template
		assertEquals(2, ((Object[]) Emu.get("Game", "effects")).length);
		assertTrue(Emu.get("Game", "hudPanel") != null && Emu.get("Game", "backdrop") != null);
		assertFalse(Emu.destroyed());
	}

	@Test
	public void soundOffReachesMainMenu() throws Exception {
		Emu.start(false);
		Emu.toMenu(-7);
		assertFalse((Boolean) Emu.get("Game", "musicOn"));
	}
}
