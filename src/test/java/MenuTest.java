import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The main menu's entries without a save: 0 New game, 1 Mini-games, 2 More games, 3 Music, 4 Help, 5 About, 6 Exit. */
public class MenuTest extends FromMainMenu {
	private static void choose(int entry, int screen) throws Exception {
		// Down moves from the first entry to entry number entry.
		for (int i = 0; i < entry; i++) {
			Emu.press(-2);
		}
		Emu.press(-5);
		assertTrue("screen " + Emu.screen() + " instead of " + screen, Emu.waitFor(5000, () -> Emu.screen() == screen));
	}

	@Test
	public void helpFlipsPagesWithWrapAndBackReturns() throws Exception {
		choose(4, 32);
		// Right turns page 0 into page 1.
		Emu.press(-4);
		assertEquals(1, Emu.getInt("Game", "choiceIndex"));
		Emu.press(-3);
		// Left twice goes 1, 0, then wraps to 9 (ten help pages).
		Emu.press(-3);
		assertEquals(9, Emu.getInt("Game", "choiceIndex"));
		// The right soft key goes back.
		Emu.press(-7);
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 19));
	}

	@Test
	public void aboutShowsTheMidletVersionAndBackReturns() throws Exception {
		choose(5, 31);
		// text 114 ends in MIDlet-Version 1.0.0 written in glyph codes: digits are 26 + digit, the dot is 49
		byte[] glyphs = (byte[]) Emu.get("Game", "glyphData");
		short[] offsets = (short[]) Emu.get("Game", "glyphOffsets");
		// The five glyphs "1.0.0" end one byte before text 115 starts.
		assertArrayEquals(new byte[] {27, 49, 26, 49, 26}, Arrays.copyOfRange(glyphs, offsets[115] - 6, offsets[115] - 1));
		Emu.press(-7);
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 19));
	}

	@Test
	public void exitAsksThenDestroysTheMidlet() throws Exception {
		choose(6, 13);
		Emu.press(-7);
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 19));
		// The cursor is still on Exit, so no Down is needed.
		choose(0, 13);
		// yes: the MIDlet may be gone before the key could be released
		Emu.keyDown(-6);
		assertTrue(Emu.waitFor(5000, Emu::destroyed));
	}

	@Test
	public void moreGamesBrowsesPagesAndOpensTheChosenLink() throws Exception {
		assertTrue((Boolean) Emu.get("Game", "moreGamesUnseen"));
		choose(2, 35);
		// the first visit stops the blinking "new" icon for good
		assertFalse((Boolean) Emu.get("Game", "moreGamesUnseen"));
		assertEquals(0, Emu.getInt("Game", "backdropIndex"));
		// Fire on page 0 opens that page's link.
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> Emu.requests.contains("http://localhost/bbrk")));
		// Three Right presses go from page 0 to page 3.
		Emu.press(-4);
		Emu.press(-4);
		Emu.press(-4);
		// page 3: the category links; Down moves to the second, URL-WN
		assertEquals(3, Emu.getInt("Game", "backdropIndex"));
		Emu.press(-2);
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> Emu.requests.contains("http://localhost/wn")));
		Emu.press(-7);
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 19));
	}

	@Test
	public void moreGamesWithTheLinkPortalOpensTheLinkCodeOfText13() throws Exception {
		// With the portal available, More games opens screen 36 instead of 35.
		Emu.set("LinkService", "available", true);
		choose(2, 36);
		assertEquals("LINK", Emu.get("LinkService", "link"));
		Emu.press(-5);
		assertTrue(Emu.waitFor(2000, () -> Emu.requests.contains("LINK")));
		// After opening the link, the game returns to the main menu.
		assertTrue(Emu.waitFor(2000, () -> Emu.screen() == 19));
	}

	@Test
	public void aLinkMarkedDelHidesItsPage() throws Exception {
		((String[][]) Emu.get("Game", "serverUrls"))[1][0] = "DEL";
		choose(2, 35);
		Emu.press(-4);
		assertEquals(2, Emu.getInt("Game", "backdropIndex"));
		Emu.press(-3);
		assertEquals(0, Emu.getInt("Game", "backdropIndex"));
	}
}
