import org.junit.After;
import org.junit.Before;

/** Tests that start at the main menu of a fresh game without a save (sound off), and end the game after. */
public abstract class FromMainMenu {
	@Before
	public void toMainMenu() throws Exception {
		// false: empty record stores, so no save exists.
		Emu.start(false);
		Emu.toMenu(-7);
	}

	@After
	public void stop() throws Exception {
		// Ends the game even when a test fails.
		Emu.stop();
	}
}
