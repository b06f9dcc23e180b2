/*
 * Starts the game in the emulator and checks two things: start-up reaches the main menu with music
 * on and the shared sprites loaded, and Game.loadImages reads a hand-built stream holding a
 * palette image and a PNG. Each test starts its own emulator, and the After method stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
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
		// -6 answers the sound question with "on", so musicOn must be true.
		Emu.toMenu(-6);
		assertTrue((Boolean) Emu.get("Game", "musicOn"));
		// the loader read the shared data: the HUD sprite and the horse template
		assertTrue(Emu.get("Game", "hudPanel") != null && Emu.get("Game", "backdrop") != null);
		assertFalse(Emu.destroyed());
	}

	@Test
	public void imagesLoadFromAFullPaletteAndFromAStreamThatDeliversAByteAtATime() throws Exception {
		Emu.start(false);
		Emu.toMenu(-7);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// image 62: palette indexed (type 5), 2x1 pixels of 200 colours, pixels 150 and 7
		out.write(new byte[] { 62, 5, 0, 0, 0, 2, 0, 1, (byte) 200 });
		// Palette entry c is opaque with colour value c, so each decoded pixel shows which index
		// was looked up.
		for (int c = 0; c < 200; c++) {
			out.writeInt(0xff000000 | c);
		}
		out.write(new byte[] { (byte) 150, 7 });
		// image 63: a PNG file (type 0)
		out.write(new byte[] { 63, 0 });
		out.writeShort(png.size());
		png.writeTo(out);
		// Each read returns at most one byte, so the test passes only if loadImages copes with
		// short reads.
		DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		Method load = Emu.cls("Game").getDeclaredMethod("loadImages", int[].class, DataInputStream.class);
		load.setAccessible(true);
		int[] ids = { 0, 0xc0000000, 0 };
		// Two calls read the two records in stream order, and each must return true.
		assertTrue((Boolean) load.invoke(null, ids, in) && (Boolean) load.invoke(null, ids, in));
		Image[] images = (Image[]) Emu.get("Game", "images");
		int[] rgb = new int[2];
		images[62].getRGB(rgb, 0, 2, 0, 0, 2, 1);
		// Pixel 150 maps through entry 150 to 0xff000096.
		assertEquals(0xff000000 | 150, rgb[0]);
		assertEquals(0xff000000 | 7, rgb[1]);
		// The PNG was drawn from a 3x2 BufferedImage, so its width is 3.
		assertEquals(3, images[63].getWidth());
	}
}
