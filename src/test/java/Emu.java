import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in MicroEmulator's Headless host, as Headless.main does, so its classes come
 * through the MIDlet class loader. Tests reach its static fields, press keys and wait.
 */
public final class Emu {
	/** URLs the game asked the platform to open (platformRequest), since the last start. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The running MIDlet, as made by MicroEmulator. */
	public static MIDlet midlet;
	// RMS lives in memory and outlives stop(), so a restart in the same JVM can see saved records.
	private static RecordStoreManager rms;

	/** Starts GloftHRA with the JAD's properties; keepRms keeps the record stores of the last start. */
	public static void start(boolean keepRms) throws Exception {
		// The emulator sits in private fields, so reflection reaches it.
		Headless headless = new Headless();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common common = (Common) f.get(headless);
		// platformRequest is recorded in requests instead of opening a browser
		Field c = Common.class.getDeclaredField("emulatorContext");
		c.setAccessible(true);
		EmulatorContext context = (EmulatorContext) c.get(common);
		// Cleared on each start, so tests see only this run's requests.
		requests.clear();
		// Every other EmulatorContext call goes on to the real context.
		c.set(common, Proxy.newProxyInstance(Emu.class.getClassLoader(), new Class<?>[] { EmulatorContext.class },
				(proxy, m, a) -> {
					if (m.getName().equals("platformRequest")) {
						requests.add((String) a[0]);
						// No browser is opened; the URL is only recorded.
						return false;
					}
					return m.invoke(context, a);
				}));
		// RMS in memory, the app properties from the JAD, and GloftHRA as the MIDlet class to run.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", "src/main/jad/GloftHRA.jad", "GloftHRA")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// A fresh store unless keepRms is set and a store exists, so the first start is always
		// empty.
		if (!keepRms || rms == null) {
			rms = new MemoryRecordStoreManager();
		}
		// Set before initMIDlet, so the game's first record read sees this store.
		common.setRecordStoreManager(rms);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// No MIDlet, or any other one, means GloftHRA failed to start.
		if (midlet == null || !midlet.getClass().getName().equals("GloftHRA")) {
			throw new IllegalStateException("GloftHRA did not start; the emulator's log is in target/surefire-reports/*-output.txt");
		}
	}

	/** A class as the MIDlet class loader has it (not the test's own copy). */
	public static Class<?> cls(String name) throws Exception {
		// Fields must come from the MIDlet loader's class: the test classpath copy would have
		// separate statics.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = cls(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Object get(String cls, String name) throws Exception {
		// The null receiver means only static fields can be read.
		return field(cls, name).get(null);
	}

	public static int getInt(String cls, String name) throws Exception {
		// Read through Number, so byte, short and int fields all work.
		return ((Number) get(cls, name)).intValue();
	}

	public static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys, 48..57, 42 '*', 35 '#'. */
	public static void keyDown(int code) {
		display().keyPressed(code);
	}

	public static void keyUp(int code) {
		display().keyReleased(code);
	}

	/** Presses and releases a key, holding it for a few frames so a game loop polling keys sees it. */
	public static void press(int code) throws InterruptedException {
		keyDown(code);
		// 150 ms down and 150 ms up, so the polling game loop sees both edges.
		Thread.sleep(150);
		keyUp(code);
		Thread.sleep(150);
	}

	public interface Cond {
		boolean holds() throws Exception;
	}

	/** Polls until cond holds; false after timeoutMs. */
	public static boolean waitFor(long timeoutMs, Cond cond) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Polls every 20 ms; a cond that throws ends the wait with that exception.
			Thread.sleep(20);
		}
		return true;
	}

	/** True once the MIDlet called notifyDestroyed (MIDlet's own flag). */
	public static boolean destroyed() throws Exception {
		// MIDlet keeps this flag private.
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return midlet != null && f.getBoolean(midlet);
	}

	/** Ends the game as its exit does (the run loop stops and destroys the MIDlet), unless it already quit. */
	public static void stop() throws Exception {
		if (midlet != null && !destroyed()) {
			set("Game", "isRunning", false);
			if (!waitFor(5000, Emu::destroyed)) {
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			}
		}
		// Cleared, so a later destroyed() or stop() treats the game as gone.
		midlet = null;
	}

	/** A public int-like field of a game object, e.g. member(get("Game", "player"), "posX"). */
	public static int member(Object o, String name) throws Exception {
		// getField finds only public fields, inherited ones included.
		return ((Number) o.getClass().getField(name).get(o)).intValue();
	}

	/** Holds a key until cond holds (or timeoutMs passes), then releases it; false on timeout. */
	public static boolean holdUntil(int code, long timeoutMs, Cond cond) throws Exception {
		keyDown(code);
		boolean held = waitFor(timeoutMs, cond);
		keyUp(code);
		// Gives the release time to be seen before the next key.
		Thread.sleep(100);
		return held;
	}

	/** From the main menu without a save: a new game (name "A", first horse) up to the world map. */
	public static void newGame() throws Exception {
		// Each step is "key:screen": pressing the key must reach that screen within 5 s.
		String[] steps = { "-5:9", "-5:3", "-5:3", "-6:4", "-5:21" };
		for (String step : steps) {
			int key = Integer.parseInt(step.split(":")[0]);
			int to = Integer.parseInt(step.split(":")[1]);
			press(key);
			if (!waitFor(5000, () -> screen() == to)) {
				throw new AssertionError("screen " + screen() + " instead of " + to);
			}
		}
		// Loading the world can take up to 20 s.
		if (!waitFor(20000, () -> screen() == 0)) {
			throw new AssertionError("no world; screen " + screen());
		}
	}

	/** The game's current screen id (Game.currentScreen). */
	public static int screen() throws Exception {
		return getInt("Game", "currentScreen");
	}

	/** From a fresh start, answers the sound question with softKey (-6 on, -7 off) and waits for the main menu. */
	public static void toMenu(int softKey) throws Exception {
		// Screen 5 is the sound question, 30 the title and 19 the main menu.
		if (!waitFor(20000, () -> screen() == 5)) {
			throw new AssertionError("no sound question; screen " + screen());
		}
		press(softKey);
		if (!waitFor(5000, () -> screen() == 30)) {
			throw new AssertionError("no title screen; screen " + screen());
		}
		press(-5);
		if (!waitFor(5000, () -> screen() == 19)) {
			throw new AssertionError("no main menu; screen " + screen());
		}
	}
}
