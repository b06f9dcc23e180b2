import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	@Test
	public void gameThreadPaintsFirstScreen() throws Exception {
		Emu.start(false);
		// drawState counts every painted frame in animFrame2.
		assertTrue("no frame painted", Emu.waitFor(20000, () -> Emu.getInt("Game", "animFrame2") > 3));
		assertTrue(Emu.cls("Game").isInstance(Emu.current()));
		assertFalse(Emu.destroyed());
		// Game's static initializer read the JAD's links through the MIDlet.
		assertEquals("http://localhost/bbrk", ((String[][]) Emu.get("Game", "serverUrls"))[0][0]);
	}
}
