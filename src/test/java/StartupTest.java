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
		// the loader read the shared data: the HUD sprite and the horse template
		assertTrue(Emu.get("Game", "hudPanel") != null && Emu.get("Game", "backdrop") != null);
		assertFalse(Emu.destroyed());
	}
}
