/*
 * Tests the sketch end to end. Each test copies settings/ and data/ from the directory named by
 * the basedir property into a temporary folder, runs the real sketch against that copy, and feeds
 * key and mouse events straight to its handlers. It then checks frame pixels, loaded lists,
 * printed output and written files. Call copy before start, or use started to do both, because
 * start points the sketch at the copied folder. The After method restores stdout and closes the
 * sketch.
 */
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import processing.core.PApplet;
import processing.core.PImage;

// Starts the real sketch on a copy of settings/ and data/, and drives it with AWT events.
public class ForestGardenSketcherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Caps each test at 30 seconds, so a hung sketch fails the test instead of blocking the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	ForestGardenSketcher sketch;
	/**
	 * Collects everything the sketch prints, so tests can search it for messages.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;

	File copy(String... missing) throws Exception {
		File dir = tmp.getRoot();
		for (String d : new String[] { "settings", "data" }) {
			tmp.newFolder(d);
			for (File f : new File(System.getProperty("basedir"), d).listFiles())
				Files.copy(f.toPath(), new File(dir, d + "/" + f.getName()).toPath());
		}
		// Deleting named settings files lets a test exercise the sketch's fallback when a file is
		// absent; a name with no matching file makes delete return false and does nothing.
		for (String m : missing)
			new File(dir, "settings/" + m).delete();
		return dir;
	}

	void start() throws Exception {
		// Redirected before the sketch exists, so messages printed during setup are captured too.
		System.setOut(new PrintStream(out, true));
		sketch = new ForestGardenSketcher();
		// The sketch path makes the sketch read and write the temporary copies rather than the
		// project files.
		PApplet.runSketch(new String[] { "--sketch-path=" + tmp.getRoot(), "ForestGardenSketcher" }, sketch);
		frames(3);
	}

	File started(String... missing) throws Exception {
		File dir = copy(missing);
		start();
		return dir;
	}

	@After
	public void stop() {
		System.setOut(stdout);
		if (sketch != null) {
			sketch.dispose();
			// Disposing the frame closes the sketch's window, so windows don't pile up across
			// tests.
			sketch.frame.dispose();
		}
	}

	void frames(int n) throws InterruptedException {
		int end = sketch.frameCount + n;
		// Polls every 20 ms, up to 500 times, which is about ten seconds, for frameCount to
		// advance by n.
		for (int i = 0; i < 500 && sketch.frameCount < end; i++)
			Thread.sleep(20);
		assertTrue("sketch stopped drawing", sketch.frameCount >= end);
	}

	void key(char c) throws InterruptedException {
		int code = KeyEvent.getExtendedKeyCodeForChar(c);
		// Events skip the AWT queue, so waiting two frames after each one lets draw react before
		// the next event.
		sketch.keyPressed(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
		frames(2);
		sketch.keyReleased(new KeyEvent(sketch, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, c));
		frames(2);
	}

	MouseEvent mouse(int id, int x, int y) {
		return new MouseEvent(sketch, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1);
	}

	/**
	 * Only one drag event reaches the end point, with no intermediate positions.
	 */
	void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
		sketch.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x1, y1));
		sketch.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, x2, y2));
		sketch.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x2, y2));
		frames(2);
	}

	int px(float x, float y) {
		// Masking drops alpha, so results compare with plain RGB such as 0xFFFFFF for white.
		return sketch.get((int) x, (int) y) & 0xFFFFFF;
	}

	boolean ink(int x, int y, int w, int h) {
		// Returns true on the first pixel in the w by h box that isn't white.
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (px(i, j) != 0xFFFFFF)
					return true;
		return false;
	}

	float planX(float x) {
		return x * sketch.scale;
	}

	float planY(float y) {
		// Flips y, because plan metres grow upward from a baseline offset pixels above the bottom.
		return sketch.height - y * sketch.scale - sketch.offset;
	}

	@Test
	public void startReadsTheListsAndSizesTheWindowFromTheImage() throws Exception {
		started();
		assertEquals(4, sketch.plants.size());
		assertEquals(5, sketch.sfruit.size());
		assertEquals(1300, ((PApplet) sketch).width);
		assertEquals(550, ((PApplet) sketch).height);
		assertEquals(31.429f, sketch.scale, 1e-4);
		int bg = px(1050, 30);
		// This spot goes back to background in tree view, in the test below.
		assertNotEquals(bg, px(planX(4) + 15, planY(3)));
		assertNotEquals(bg, px(planX(20), planY(0.5f)));
	}

	@Test
	public void startPlacesThePlanOnAnImageOfAnotherSize() throws Exception {
		File jpg = new File(copy(), "settings/background.jpg");
		ImageIO.write(ImageIO.read(jpg).getSubimage(0, 0, 900, 400), "jpg", jpg);
		start();
		// y is computed from the 400-pixel image height instead of going through planY.
		assertNotEquals(px(850, 30), px(planX(20), 400 - 0.5f * sketch.scale - sketch.offset));
	}

	@Test
	public void treeViewLeavesSoftFruitOff() throws Exception {
		started();
		int bg = px(1050, 30);
		key('t');
		assertEquals(bg, px(planX(4) + 15, planY(3)));
		assertNotEquals(bg, px(planX(5) - 40, planY(9)));
	}

	@Test
	public void gridDrawsLinesAMetreApart() throws Exception {
		started();
		int bg = px(1050, 30);
		key('g');
		assertNotEquals(bg, px(planX(32), 30));
		// Half a metre from a grid line, the pixel stays background.
		assertEquals(bg, px(planX(32.5f), 30));
	}

	@Test
	public void backgroundHidesAndShows() throws Exception {
		started();
		int bg = px(1050, 30);
		assertNotEquals(0xFFFFFF, bg);
		key('x');
		assertEquals(0xFFFFFF, px(1050, 30));
		key('b');
		assertEquals(bg, px(1050, 30));
	}

	@Test
	public void instructionsHideAndShow() throws Exception {
		started();
		int bg = px(1050, 30), box = px(395, 50);
		assertNotEquals(bg, box);
		key('h');
		assertEquals(bg, px(395, 50));
		key('j');
		assertEquals(box, px(395, 50));
	}

	@Test
	public void editModeAddsADrawnPlantInPlanMetres() throws Exception {
		started();
		drag(300, 400, 360, 400);
		assertEquals(0, sketch.drawnPlants.size());
		// The drag above came before 'e', so it added nothing.
		key('e');
		sketch.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 300, 400));
		// A 31-pixel drag gives a 62-pixel diameter, so the drag length is the radius.
		drag(300, 400, 331, 400);
		assertTrue(out.toString().contains("pixels from top right:(300,400)"));
		assertEquals(1, sketch.drawnPlants.size());
		ForestGardenSketcher.Plant p = (ForestGardenSketcher.Plant) sketch.drawnPlants.get(0);
		assertEquals(300 / sketch.scale, p.x, 1e-3);
		// With height 550, the expected y means the plan baseline sits at pixel 500, that is, an
		// offset of 50.
		assertEquals((500 - 400) / sketch.scale, p.y, 1e-3);
		assertEquals(62 / sketch.scale, p.d, 1e-3);
		// 'v' leaves edit mode, so the next drag adds no plant.
		key('v');
		drag(300, 400, 360, 400);
		assertEquals(1, sketch.drawnPlants.size());
	}

	@Test
	public void writtenRowReloadsAtTheSamePlace() throws Exception {
		File dir = started("drawnplants.csv");
		sketch.drawnPlants.add(sketch.new Plant(9.5f, 3.25f, 4, "no data", "no data", "no data", false));
		key('w');
		List<String> rows = Files.readAllLines(new File(dir, "settings/drawnplants.csv").toPath());
		assertEquals(3, rows.size());
		// The "no data" fields come out as tbc, after the two rows that precede the plant row.
		assertEquals("9.5,3.25,4.0,tbc,tbc,tbc", rows.get(2));
		// Appending the row to trees.csv and rereading checks that written coordinates load back
		// unchanged.
		Files.write(new File(dir, "settings/trees.csv").toPath(), rows.subList(2, 3), StandardOpenOption.APPEND);
		sketch.readTrees();
		ForestGardenSketcher.Plant p = (ForestGardenSketcher.Plant) sketch.plants.get(sketch.plants.size() - 1);
		assertEquals(9.5f, p.x, 0);
		assertEquals(3.25f, p.y, 0);
		assertEquals(4, p.d, 0);
	}

	@Test
	public void saveWritesThePlanImage() throws Exception {
		File dir = started("plan.png");
		key('i');
		PImage plan = sketch.loadImage(new File(dir, "settings/plan.png").getPath());
		assertEquals(1300, plan.width);
		assertEquals(550, plan.height);
	}

	@Test
	public void legendHasOneEntryACode() throws Exception {
		started();
		// Legend rows are 25 pixels apart from y=46; a fourth row has ink and a fifth doesn't.
		assertTrue(ink(1120, 46 + 3 * 25, 100, 10));
		assertFalse(ink(1120, 46 + 4 * 25, 100, 10));
	}

	@Test
	public void scaleBarFollowsImageScale() throws Exception {
		Files.write(copy().toPath().resolve("settings/conf.properties"), "image.scale=40\n".getBytes());
		start();
		int bg = px(600, 540);
		// With 40 px per metre there is ink 5 m along the scale bar, and none where 31.429 would
		// put it.
		assertNotEquals(bg, px(10 + 5 * 40, 522));
		assertEquals(bg, px(10 + 5 * 31.429f, 522));
	}

	@Test
	public void missingBackgroundUsesTheDefaultSize() throws Exception {
		started("background.jpg");
		assertTrue(out.toString().contains("Using default size as no background image available"));
		assertEquals(1100, ((PApplet) sketch).width);
		assertEquals(550, ((PApplet) sketch).height);
	}

	@Test
	public void missingConfigUsesTheDefaultScale() throws Exception {
		started("conf.properties");
		assertTrue(out.toString().contains("couldn't read config file..."));
		// With no config, the scale is the default width over 35 metres, about 31.43 px per metre.
		assertEquals(1100f / 35, sketch.scale, 0);
		assertNotEquals(px(1050, 30), px(planX(5) - 40, planY(9)));
	}
}
