import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Makes the game's data files in their plainest working form, in the byte layouts that Game's
 * readers expect. Art is flat-coloured placeholders; texts are placeholder entries that hold each
 * entry's id in the game's glyph codes. Run from the repository root:
 * java tools/GenData.java src/main/resources
 */
public class GenData {
	static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		texts();
		fonts();
		levelTables();
		stateTable();
		globals();
		sounds();
		write("/logo.png", png(64, 32, 0x3060c0));
		write("/ubilogo.png", png(64, 32, 0x20a040));
		write("/igp_new.png", png(16, 8, 0xe02020));
		write("/gametitle.gli", sheet(new int[][] { { 128, 160 } }, 0x6090d0, 0xb08050));
		write("/candidate_horse.gli", sheet(new int[][] { { 80, 60 } }, HORSE));
		write("/load_bg.png", png(64, 160, 0xe8c890));
		// the more-games pages: three featured games, then the category page's picture and icons
		for (int k = 2; k <= 4; k++) {
			// k * 0x200000 adds only to the red byte: k = 4 gives 0x4080c0 + 0x800000 = 0xc080c0.
			write("/igp_" + k + ".png", png(100, 60, 0x4080c0 + k * 0x200000));
		}
		write("/igp_0.png", png(100, 30, 0x40a0a0));
		for (int k = 1; k <= 4; k++) {
			write("/igp_icon" + k + ".png", png(16, 16, 0x2050e0 + k * 0x300000));
		}
		write("/loading_foot.png", png(12, 12, 0x8b5a2b));
		levels();
	}

	// ---- text table "/t": s16 n; n x {s16 size, s16 count}; the chunks back to back
	static void texts() throws IOException {
		// Ids 0-124 and 1024-1279; the map's texts 1100-1121 fall in the second chunk.
		byte[][] chunks = { chunk(0, 125), chunk(1024, 256) };
		Out d = new Out();
		d.writeShort(chunks.length);
		for (int i = 0; i < chunks.length; i++) {
			// The s16 size caps a chunk at 32767 bytes; the count written must match the entries
			// chunk() makes.
			d.writeShort(chunks[i].length);
			d.writeShort(i == 0 ? 125 : 256);
		}
		for (byte[] c : chunks) {
			d.write(c);
		}
		write("/t", d);
	}

	/** count entries, each its own id in digit glyphs (26 + digit; capitals are 0-25), ended by 0xFF. */
	static byte[] chunk(int firstId, int count) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			// 13 and 14 are data the code passes on and compares: the link portal's link code and
			// the language code, which must be one of EN, GE, FR, IT, SP and PT
			glyphs(b, firstId + i == 13 ? "LINK" : firstId + i == 14 ? "EN" : String.valueOf(firstId + i));
			if (firstId + i == 114) {
				// the about text: the MIDlet version is written around the two dots
				glyphs(b, " 0.0.0");
			}
			if (firstId + i == 1120) {
				// the map's NPC's long message: five lines (0xFE breaks a line), two pages of four
				for (int line = 2; line <= 5; line++) {
					// Entry 1120 becomes "1120", then "2" to "5" after four 0xFE breaks: five
					// lines in all.
					b.write(0xFE);
					glyphs(b, String.valueOf(line));
				}
			}
			b.write(0xFF);
		}
		return b.toByteArray();
	}

	static void glyphs(ByteArrayOutputStream b, String s) {
		for (char c : s.toCharArray()) {
			// Capitals map to 0-25, digits to 26-35, the space to 63 and the dot to 49; "114"
			// gives 27, 27, 30.
			b.write(c >= 'A' ? c - 'A' : c == ' ' ? 63 : c == '.' ? 49 : 26 + c - '0');
		}
	}

	// ---- fonts "/f": two sheets back to back, one glyph module for every code the text uses
	static void fonts() throws IOException {
		Out d = new Out();
		// 160 modules, one per glyph code, so every code used (up to 63 for the space) has one;
		// each sheet has three colour variants.
		d.write(sheet(modules(160, 5, 8), 0x808080, 0x2040a0, 0xc02020));
		d.write(sheet(modules(160, 4, 7), 0x909090, 0x106010, 0xa0a000));
		write("/f", d);
	}

	static int[][] modules(int count, int w, int h) {
		int[][] m = new int[count][];
		for (int i = 0; i < count; i++) {
			m[i] = new int[] { w, h };
		}
		return m;
	}

	/** SpriteSheet: u8 modules; {u8 w, u8 h}...; u8 variants; {u16 length, PNG}... one PNG a variant. */
	static byte[] sheet(int[][] modules, int... colours) throws IOException {
		Out d = new Out();
		int width = 0, height = 0;
		// A u8 count: more than 255 modules would wrap.
		d.writeByte(modules.length);
		for (int[] m : modules) {
			d.writeByte(m[0]);
			d.writeByte(m[1]);
			// Modules sit side by side in one strip: 160 glyphs of 5 x 8 make an 800 x 8 image.
			width += m[0];
			height = Math.max(height, m[1]);
		}
		d.writeByte(colours.length);
		for (int c : colours) {
			byte[] p = png(width, height, c);
			// The PNG length is a 16-bit field, so each image must stay under 64 KB.
			d.writeShort(p.length);
			d.write(p);
		}
		return d.bytes();
	}

	// ---- level tables "/c": u8 count; u8 levelCodes[count]; u8 mapRecords[count]; u8 rows; rows x {u8 len; s16 def[len]}
	/** Sprite definitions: flags, animSet, animId, bounds l t r b, then the attributes (kind first). */
	static final int[][] DEFS = {
			// 0-11: the shared templates of "/g", one sprite set each
			def(0, 0, 0), def(0, 1, 9), def(0, 2, 50), def(0, 3, 6), def(0, 4, 49), def(0, 5, 11),
			def(0, 6, 57), def(0, 7, 38), def(0, 8, 56), def(0, 9, 40), def(0, 10, 19), def(0, 11, 2),
			// 12: the world map's avatar (mapAvatar: 0x2000, drawn 0x200, ticked 8); 13: a place to reach
			def(0x2208, 12, 32), def(0x200, 24, 28),
			// 14-22: the mini-games' pieces (states 17-19 draw and tick them themselves): puzzle piece,
			// cursor, arrows, meter; ball, flipper, intro; memory horse, flash
			def(0, 13, 21), def(0, 14, 22), def(0, 15, 37), def(0, 16, 36), def(0, 17, 23), def(0, 18, 24),
			def(0, 19, 45), def(0, 20, 42), def(0, 21, 15),
			// 23: the rider (Player 0x1000, drawn, ticked; animId 12 idles facing right), [1] = seconds
			def(0x1208, 0, 12, -8, -8, 8, 8, 0, 90),
			// 24: a vertical gate (Gate 0x100): [1] side 0, [2] no respawn anchor, [3] no combo type
			def(0x0308, 22, 0, -2, -16, 2, 16, 1, 0, -1, -1),
			// 25: a course's finish band (kind 28, not drawn)
			def(0, -1, 0, -8, -64, 8, 64, 28),
			// 26-28: the hub's mini-game entrances (kind 42): [1] the game (layer 2 + [1]), [2] its column
			def(0x0208, 23, 0, -8, -8, 8, 8, 42, 0, 0), def(0x0208, 23, 0, -8, -8, 8, 8, 42, 1, 1),
			def(0x0208, 23, 0, -8, -8, 8, 8, 42, 2, 2),
			// 29: the world's door to the hub (kind 4, area on 0x10): [1] action 0 asks (text [4]) to enter layer [3]
			def(0x0218, 24, 0, -8, -8, 8, 8, 4, 0, 0, 1, 65),
			// 30: the world's door to the course (kind 4): asks (text 66) to enter layer 6; its area
			// (0x10) is off until the type-2 trigger that targets it switches it on
			def(0x0208, 24, 0, -8, -8, 8, 8, 4, 0, 0, 6, 66),
			// 31: a path node (kind 3, not drawn): [1..4] the level sprites it links to (up, right,
			// down, left; -1 none), set per placement; links must be horizontal or vertical
			def(0, -1, 0, 0, 0, 0, 0, 3, -1, -1, -1, -1),
			// 32: a script starter (kind 8, not drawn): activating it plays script [1] of its layer
			// in state 9; its own track places the camera and shows the texts
			def(0, -1, 0, 0, 0, 0, 0, 8, 0),
			// 33: a horse that scripts walk (drawn 0x200; 0x20 keeps its box relative, and a script
			// moves only sprites with 0x20); kind 30, which no code acts on
			def(0x0220, 0, 12, -8, -8, 8, 8, 30),
			// 34: an NPC (kind 27, drawn, ticked; animations 20-39, flag 0x4000 clear): [1] pose,
			// [2] portrait, [3..5] its messages (one at random), [6] the level sprite it gives on
			// FIRE (kind 7 a question, else a message) or -1, [7] unused, [8] no patrol chain
			def(0x0208, 25, 0, -8, -8, 8, 8, 27, 0, 0, -1, -1, -1, -1, 0, -1),
			// 35: a question (kind 7, not drawn): [3] its text; answers [4 + 2i] text, [5 + 2i]
			// the level sprite run when chosen (kind 7 a question, 4 an action, 12 a message; -1
			// none); the first negative text ends the answers; all set per placement
			def(0, -1, 0, 0, 0, 0, 0, 7, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1),
			// 36: a message (kind 12, not drawn): [3] its text, set per placement
			def(0, -1, 0, 0, 0, 0, 0, 12, -1, -1, -1),
			// 37: an action (kind 4, area off, not ticked): [1] action 4 shows text [7] (state 15)
			def(0, -1, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0, 0, 0, -1) };

	static int[] def(int flags, int animSet, int kind) {
		// The short form: animation 0 and a 16 x 16 box centred on the position.
		return def(flags, animSet, 0, -8, -8, 8, 8, kind);
	}

	/** A definition with its animation, box and attributes (kind first; the rest of the 13 are 0). */
	static int[] def(int flags, int animSet, int animId, int l, int t, int r, int b, int... attributes) {
		// 7 header words and 13 attribute slots; more than 13 attributes throws in arraycopy, and
		// unset slots stay 0.
		int[] d = new int[7 + 13];
		d[0] = flags;
		d[1] = animSet;
		d[2] = animId;
		d[3] = l;
		d[4] = t;
		d[5] = r;
		d[6] = b;
		System.arraycopy(attributes, 0, d, 7, attributes.length);
		return d;
	}

	static void levelTables() throws IOException {
		Out d = new Out();
		d.writeByte(26);
		// layer i reads the "/a" record with code i and the "/m" record number i
		for (int i = 0; i < 52; i++) {
			// Both tables in one run: the first 26 bytes are the level codes, the next 26 the map
			// records, each i for layer i.
			d.writeByte(i % 26);
		}
		d.writeByte(DEFS.length);
		for (int[] def : DEFS) {
			// def.length is always 20, so each row is 20 s16 values.
			d.writeByte(def.length);
			for (int v : def) {
				d.writeShort(v);
			}
		}
		write("/c", d);
	}

	// ---- triggers "/o": u8 count; s16 first; u8 stages; count x 13 columns (1, 3, 12 are s16)
	static final int[][] TRIGGERS = {
			// layer, -, type, next, sprite, chain, on x3, off x3, parameter
			// 0: on the world map, the door to the course (sprite 1, switched on) with the pointer
			// showing the way; its yes moves the chain on; 1: on the course, the script starter
			// (sprite 3) plays its cutscene, done when the script ends; 2: ride the course to its
			// finish band; 3: the score tally, then 6: the curtain and 7: the ranking; 4: the medal
			// chart (a new slot); 8: a ride in the snow (layer 5) for 100 ticks; 5: back home on
			// the map, then the end
			{ 0, 0, 2, 1, 1, -1, 1, -1, -1, -1, -1, -1, 0 }, { 6, 0, 0, 2, 3, -1, -1, -1, -1, -1, -1, -1, 0 },
			{ 6, 0, 3, 3, 2, -1, -1, -1, -1, -1, -1, -1, 0 }, { 6, 0, 8, 6, -1, -1, -1, -1, -1, -1, -1, -1, 0 },
			{ 6, 0, 21, 8, -1, -1, -1, -1, -1, -1, -1, -1, 1000 }, { 0, 0, 3, -1, 2, -1, -1, -1, -1, -1, -1, -1, 0 },
			{ 6, 0, 14, 7, -1, -1, -1, -1, -1, -1, -1, -1, 0 }, { 6, 0, 19, 4, -1, -1, -1, -1, -1, -1, -1, -1, 0 },
			{ 5, 0, 7, 5, -1, -1, -1, -1, -1, -1, -1, -1, 100 } };
	/** Runs of one layer along the chain (0, 6, 5, 0): the stages of the level list. */
	static final int STAGES = 4;

	static void stateTable() throws IOException {
		Out d = new Out();
		d.writeByte(TRIGGERS.length);
		d.writeShort(0);
		// Following next from trigger 0: 0, 1, 2, 3, 6, 7, 4, 8, 5 on layers 0, 6, 6, 6, 6, 6, 6,
		// 5, 0, which group into four runs.
		d.writeByte(STAGES);
		for (int[] t : TRIGGERS) {
			for (int col = 0; col < 13; col++) {
				// Columns 1, 3 and 12 are s16, as next can be -1 and the parameter reaches 1000;
				// in the u8 columns, -1 is written as 0xFF.
				if (col == 1 || col == 3 || col == 12) {
					d.writeShort(t[col]);
				} else {
					d.writeByte(t[col]);
				}
			}
		}
		write("/o", d);
	}

	// ---- the images "/i", sprite data "/b", shared templates "/g" and the shared id sets "/h"
	// the horse's coats, one per variant
	static final int[] HORSE = { 0x8b5a2b, 0xf0f0f0, 0x303030, 0xd2a060 };

	/**
	 * Sprite sets: id, module width, height and colours (one variant each; a sprite draws variant
	 * pose); set k draws from image k. 0-11 are shared (the templates of "/g"), 12 on belong to
	 * levels, 41 is the more-games screen's (Config.linkData). The puzzle's pieces (set 13) keep
	 * their colour, the animation they start with, as pose: five colours, one per animation 0-4.
	 * The hub's entrances (set 23) show the chosen one in pose 0 and the others in pose 1. The
	 * ball round's die (set 17) is drawn from the modules of DIE by dieData.
	 */
	static final int[][] SETS = { { 0, 24, 24, 0x8b5a2b }, { 1, 12, 8, 0x304050 }, { 2, 4, 4, 0xffd700 },
			{ 3, 40, 20, 0x806040 }, { 4, 8, 8, 0xff8000 }, { 5, 16, 16, 0x505050 }, { 6, 16, 16, 0x8040a0 },
			{ 7, 8, 8, 0xa0a0a0 }, { 8, 8, 8, 0x40c0c0 }, { 9, 8, 8, 0xc0c040 }, { 10, 8, 8, 0xff4040 },
			{ 11, 8, 8, 0x40ff40 }, { 12, 12, 12, 0xc03030 }, { 13, 12, 12, 0xff0000, 0x00c000, 0x2040ff, 0xffff00, 0xff00ff },
			{ 14, 26, 16, 0xffffff },
			{ 15, 12, 12, 0xffff00 }, { 16, 86, 5, 0x00ff00 }, { 17, 10, 10, 0xffffff }, { 18, 20, 10, 0x804000 },
			{ 19, 30, 30, 0x0000ff }, { 20, 14, 14, 0x8b5a2b }, { 21, 14, 14, 0xffff00 }, { 22, 4, 32, 0xffffff },
			{ 23, 16, 16, 0x2020c0, 0x808080 }, { 24, 16, 16, 0xff8000 }, { 25, 16, 16, 0x20a0a0 }, { 41, 16, 16, 0xe040e0 } };
	static final int SHARED = 12;

	static void globals() throws IOException {
		int[] ids = new int[SHARED];
		Out h = new Out();
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i;
		}
		for (int k = 0; k < 2; k++) {
			for (int word : mask(ids)) {
				h.writeInt(word);
			}
		}
		write("/h", h);

		Out i = new Out();
		Out b = new Out();
		i.writeByte(64);
		b.writeByte(64);
		for (int[] set : SETS) {
			// Every set draws from a sheet (type 1), whose drawing leaves the HUD's clip at the whole
			// screen. Image 0 is the horse: one coat per variant (the chosen horse is its pose).
			byte[] img = sheet(set[0] == 17 ? DIE : new int[][] { { set[1], set[2] } },
					set[0] == 0 ? HORSE : Arrays.copyOfRange(set, 3, set.length));
			i.writeByte(set[0]);
			i.writeByte(1);
			i.writeShort(img.length);
			i.write(img);
			byte[] data = set[0] == 17 ? dieData() : spriteData(set[0], set[1], set[2]);
			b.writeByte(set[0]);
			b.writeShort(data.length);
			b.write(data);
		}
		// 255 ends both lists, so no set may use id 255.
		i.writeByte(255);
		b.writeByte(255);
		write("/i", i);
		write("/b", b);

		Out g = new Out();
		g.writeByte(SHARED);
		for (int k = 0; k < SHARED; k++) {
			// Shared template k is def k, placed at (64, 80) with no overrides.
			g.write(sprite(k, 64, 80));
		}
		write("/g", g);
	}

	/** 96-bit id set: bit n of word n / 32. */
	static int[] mask(int[] ids) {
		int[] m = new int[3];
		for (int id : ids) {
			// Id 41 goes to word 1, bit 9; ids above 95 fall past the three words and throw.
			m[id >> 5] |= 1 << (id & 31);
		}
		return m;
	}

	/**
	 * One sprite set: a single module (the whole image), one frame drawing it centred above the
	 * position, and 64 one-step animations of that frame. The rider's turns (set 0, animations
	 * 15 and 16) end when their step count reaches the turn's cost, so they have 16 and 8 steps.
	 */
	static byte[] spriteData(int id, int w, int h) throws IOException {
		Out d = new Out();
		d.writeByte(id);
		if (id == 0) {
			// Set 0 alone writes its module count as s16 and adds a zero byte after the frame
			// header below.
			d.writeShort(1);
		} else {
			d.writeByte(1);
		}
		d.write(new byte[] { 0, 0, (byte) w, (byte) h });
		d.writeByte(1);
		d.writeByte(1);
		if (id == 0) {
			d.writeByte(0);
		}
		// The offset -w/2, -h puts the image centred above the position: a 24 x 24 module draws
		// from (-12, -24).
		d.write(new byte[] { 0, 0, (byte) (-w / 2), (byte) -h });
		d.writeByte(64);
		int steps = 0;
		for (int a = 0; a < 64; a++) {
			// Set 0's steps total 62 + 16 + 8 = 86; other sets have 64.
			int n = id == 0 && a == 15 ? 16 : id == 0 && a == 16 ? 8 : 1;
			d.writeByte(n);
			steps += n;
		}
		// One zero byte per step: every step shows frame 0.
		d.write(new byte[steps]);
		return d.bytes();
	}

	// the die's modules: a 3x3 pip, the thin box's bars (15 long) and the thick box's (19 long)
	static final int[][] DIE = { { 3, 3 }, { 15, 1 }, { 1, 15 }, { 19, 3 }, { 3, 19 } };
	// the faces' pips, bit 3 * row + column of a 3x3 grid: one to six pips
	static final int[] FACES = { 16, 257, 273, 325, 341, 365 };

	/**
	 * Set 17, the ball round's die: frames 0-5 are the faces, frame 6 the thin box (the low half
	 * and the next face), frame 7 the thick box (the high half), both around the face. Animations
	 * 0 and 1 step through the faces, as the roll is their frame; 2 and 4 show the thin box, 3 the
	 * thick one, and the others face 0.
	 */
	static byte[] dieData() throws IOException {
		Out d = new Out();
		d.writeByte(17);
		d.writeByte(DIE.length);
		for (int[] m : DIE) {
			d.write(new byte[] { 0, 0, (byte) m[0], (byte) m[1] });
		}
		d.writeByte(8);
		for (int face : FACES) {
			// Frames 0-5 hold one pip module per set bit, 1 to 6 modules; 16 is bit 4 alone, the
			// centre.
			d.writeByte(Integer.bitCount(face));
		}
		// Frames 6 and 7: four bars each.
		d.write(new byte[] { 4, 4 });
		for (int face : FACES) {
			for (int p = 0; p < 9; p++) {
				if ((face >> p & 1) != 0) {
					// Pip p sits at column p % 3 and row p / 3, 4 px apart: p = 4 gives (-1, -5).
					d.write(new byte[] { 0, 0, (byte) (4 * (p % 3) - 5), (byte) (4 * (p / 3) - 9) });
				}
			}
		}
		// Thin box: 15 x 1 bars at y -11 and 3, and 1 x 15 bars at x -7 and 7; the thick box's 19
		// x 3 and 3 x 19 bars sit 2 px further out.
		d.write(new byte[] { 1, 0, -7, -11, 1, 0, -7, 3, 2, 0, -7, -11, 2, 0, 7, -11,
				3, 0, -9, -13, 3, 0, -9, 3, 4, 0, -9, -13, 4, 0, 7, -13 });
		d.writeByte(64);
		for (int a = 0; a < 64; a++) {
			// Animations 0 and 1 run 6 steps and the rest 1: 12 + 62 = 74 step bytes.
			d.writeByte(a < 2 ? 6 : 1);
		}
		// The 15 given bytes plus 59 zeros (face 0) make the 74.
		d.write(new byte[] { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 6, 7, 6 });
		d.write(new byte[59]);
		return d.bytes();
	}

	/**
	 * A sprite record of "/a" and "/g": u8 size; u8 def; u8 fieldBits (0: all from the def); s16 x, y;
	 * then one s16 word per attribute override { index, value }: index in bits 11-14, |value| in
	 * bits 0-10, bit 15 negates.
	 */
	static byte[] sprite(int def, int x, int y, int... overrides) throws IOException {
		Out d = new Out();
		// 6 fixed bytes (def, fieldBits, x, y) plus 2 bytes per override pair, which equals
		// overrides.length.
		d.writeByte(6 + overrides.length);
		d.writeByte(def);
		d.writeByte(0);
		d.writeShort(x);
		d.writeShort(y);
		for (int k = 0; k < overrides.length; k += 2) {
			int v = overrides[k + 1];
			// The index allows 0-15 and |value| keeps 11 bits, so magnitudes above 2047 are cut;
			// index 3 with value 1110 gives 6144 | 1110 = 7254, and value -1 gives 0x8001.
			d.writeShort(overrides[k] << 11 | Math.abs(v) & 2047 | (v < 0 ? 0x8000 : 0));
		}
		return d.bytes();
	}

	// ---- levels: the id sets "/l", maps "/m" with their tile sheets, objects "/a"
	/** Per layer: its level images and sprite sets (each set k draws from image k), its sprites (def, x, y). */
	static final int[][] LEVEL_SETS = { { 12, 24, 25 }, { 23 }, { 13, 14, 15, 16 }, { 16, 17, 18, 19 }, { 16, 20, 21 }, {},
			{ 22 } };
	static final int[][][] LEVEL_SPRITES = {
			// 0 the world map: avatar, the door to the course, home, the door to the hub; path nodes
			// 4 (the start) - 5 - 6 (the course's door), each with its links as attribute overrides
			// { index, value }
			{ { 12, 128, 128 }, { 30, 200, 60 }, { 13, 60, 200 }, { 29, 60, 60 }, { 31, 128, 128, 2, 5 },
					{ 31, 200, 128, 1, 6, 4, 4 }, { 31, 200, 60, 3, 5 },
					// 7 an NPC below the start (texts 1110-1112) who gives question 8 on FIRE;
					// 8 its question (1113): "more" (1114) asks 9, "tell" (1115) shows message 10,
					// "bye" (1116) closes; 9 the next question (1117): "do" (1118) runs action 11,
					// "tell" (1119) shows message 10; 10 a message (1120, two pages); 11 an action
					// showing 1121
					{ 34, 128, 176, 3, 1110, 4, 1111, 5, 1112, 6, 8 },
					{ 35, 0, 0, 3, 1113, 4, 1114, 5, 9, 6, 1115, 7, 10, 8, 1116 },
					{ 35, 0, 0, 3, 1117, 4, 1118, 5, 11, 6, 1119, 7, 10 }, { 36, 0, 0, 3, 1120 },
					{ 37, 0, 0, 7, 1121 } },
			// 1 the hub: three entrances
			{ { 26, 24, 130 }, { 27, 64, 130 }, { 28, 104, 130 } },
			// 2-4 the mini-games (their code places the pieces)
			{ { 14, 64, 80 }, { 15, 64, 80 }, { 16, 64, 80 }, { 17, 64, 80 } },
			{ { 18, 64, 30 }, { 19, 64, 120 }, { 20, 64, 80 }, { 17, 64, 80 } },
			{ { 21, 64, 80 }, { 17, 64, 80 }, { 22, 64, 80 } },
			// 5 a snowy ride: the rider, whom Player drives on this layer; 6 a course: the rider, a
			// gate, the finish band, the script starter, a horse that the script walks
			{ { 23, 128, 128 } }, { { 23, 48, 128 }, { 24, 120, 128 }, { 25, 208, 128 }, { 32, 0, 0 }, { 33, 150, 96 } } };
	/**
	 * Per layer: its scripts; a script is its tracks, each { sprite index, then keyframes of 6:
	 * time, x, y, flags (low 8 the animation; 2048 wait for FIRE, 4096 the text in the lower box,
	 * 8192 mirror, 16384 remove, 32768 hide), text id (-1 none), portrait (-1 none) }. The first
	 * keyframe (time 0) places the sprite; a sprite with flag 0x20 then moves toward the next. A
	 * script ends on the last keyframe of its kind-8 track, whose position the camera shows.
	 */
	static final int[][][][] LEVEL_SCRIPTS = { {}, {}, {}, {}, {}, {},
			// 6: the horse walks right above the riding line (30 ticks), under a text (1100) in the
			// upper box; the camera looks at the walk until the script ends at tick 40
			{ { { 4, 0, 150, 96, 12, -1, -1, 30, 210, 96, 12, -1, -1 },
					{ 3, 0, 176, 100, 0, 1100, -1, 40, 176, 100, 0, 1100, -1 } } } };

	static void levels() throws IOException {
		Out l = new Out();
		for (int layer = 0; layer < 26; layer++) {
			// Layers 7-25 get an empty set.
			int[] m = mask(layer < LEVEL_SETS.length ? LEVEL_SETS[layer] : new int[0]);
			for (int k = 0; k < 2; k++) {
				for (int word : m) {
					l.writeInt(word);
				}
			}
		}
		write("/l", l);

		Out m = new Out();
		Out a = new Out();
		for (int layer = 0; layer < LEVEL_SPRITES.length; layer++) {
			// the hub fills the 128x160 screen and the mini-games their 144x176 view; a ride is
			// walled by 3 solid tiles, which keep the rider's trail inside the sprite grid
			byte[] map = layer == 1 ? map(16, 20, 0) : layer >= 2 && layer <= 4 ? map(18, 22, 0) : map(32, 32, layer >= 5 ? 3 : 0);
			m.writeShort(map.length);
			m.write(map);
			Out objects = new Out();
			objects.writeByte(LEVEL_SPRITES[layer].length);
			for (int[] sp : LEVEL_SPRITES[layer]) {
				objects.write(sprite(sp[0], sp[1], sp[2], Arrays.copyOfRange(sp, 3, sp.length)));
			}
			objects.writeByte(LEVEL_SCRIPTS[layer].length);
			for (int[][] script : LEVEL_SCRIPTS[layer]) {
				objects.writeByte(script.length);
				for (int[] track : script) {
					// The track's byte count is two per s16, so a track may hold at most 127
					// values.
					objects.writeByte(track.length * 2);
					for (int v : track) {
						objects.writeShort(v);
					}
				}
			}
			objects.writeByte(1);
			a.writeByte(layer);
			a.writeShort(objects.size());
			a.write(objects.bytes());
		}
		write("/m", m);
		write("/a", a);
		write("/tiles.gli", sheet(new int[][] { { 8, 8 } }, 0x50a050, 0x307030));
	}

	/** A w x h map of 8-px tiles: background tile 0 everywhere from "/tiles.gli", no foreground, open but for a solid border. */
	static byte[] map(int w, int h, int border) throws IOException {
		Out d = new Out();
		d.writeByte(w);
		d.writeByte(h);
		d.writeByte(8);
		d.writeByte(0);
		d.write(new byte[w * h]);
		byte[] empty = new byte[w * h];
		Arrays.fill(empty, (byte) 0xFF);
		d.write(empty);
		// Half a byte per tile, rounded up: 320 tiles give 160 bytes.
		d.write(new byte[(w * h + 1) / 2]);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// 7 marks a solid tile and 0 an open one.
				d.writeByte(x < border || y < border || x >= w - border || y >= h - border ? 7 : 0);
			}
		}
		// layer 1: one sheet, one atlas entry (sheet 0, glyph 0); layer 0: none
		d.writeByte(1);
		d.writeUTF("tiles");
		d.writeShort(2);
		d.writeShort(0);
		d.writeByte(0);
		d.writeShort(0);
		return d.bytes();
	}

	// ---- sounds "/s": u8 n; n x {s16 length; WAV}. 0 menu, 1 map, 2 success, 3 failure, 4 title
	static void sounds() throws IOException {
		Out d = new Out();
		int[] pitches = { 440, 330, 660, 220, 550 };
		d.writeByte(pitches.length);
		for (int p : pitches) {
			byte[] w = tone(p);
			d.writeShort(w.length);
			d.write(w);
		}
		write("/s", d);
	}

	/** A 0.2 s 8-bit mono 8 kHz square tone as a WAV file. */
	static byte[] tone(int hz) throws IOException {
		// 1600 samples at 8000 Hz is 0.2 s.
		int n = 1600;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("RIFF".getBytes());
		// RIFF size: the 36 header bytes after this field plus the data.
		le(b, 36 + n, 4);
		b.write("WAVEfmt ".getBytes());
		le(b, 16, 4);
		le(b, 1, 2);
		le(b, 1, 2);
		le(b, 8000, 4);
		// Byte rate is 8000 samples x 1 byte; then block align 1 and 8 bits.
		le(b, 8000, 4);
		le(b, 1, 2);
		le(b, 8, 2);
		b.write("data".getBytes());
		le(b, n, 4);
		for (int i = 0; i < n; i++) {
			// Flips every 8000 / (2 * hz) samples, about 9 for 440 Hz; 8-bit WAV is unsigned
			// around 0x80, so 0xa0 and 0x60 swing 32 each way.
			b.write(i * hz * 2 / 8000 % 2 == 0 ? 0xa0 : 0x60);
		}
		return b.toByteArray();
	}

	static void le(ByteArrayOutputStream b, int v, int n) {
		for (int i = 0; i < n; i++) {
			// Little-endian, as WAV requires, unlike Out's big-endian writes.
			b.write(v >> 8 * i);
		}
	}

	// ---- helpers
	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/** A big-endian byte buffer. */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	static void write(String name, Out d) throws IOException {
		write(name, d.bytes());
	}

	static void write(String name, byte[] data) throws IOException {
		// substring(1) drops the leading slash so the file lands inside dir.
		try (FileOutputStream f = new FileOutputStream(new File(dir, name.substring(1)))) {
			f.write(data);
		}
	}
}
