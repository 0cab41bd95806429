/*
 * Draws a forest garden plan from CSV files and lets the user sketch new plants on it. Plant
 * positions are stored in metres from the bottom-left corner. They become pixels through the
 * shared scale, offset and height fields, using screen y = height - y * scale - offset. setup
 * loads the config, the optional background image and the data, then paints once; draw repaints
 * layers only while certain keys are held. In edit mode the mouse handlers turn a
 * press-drag-release into a circle, convert it back to metres and store it in drawnPlants, which
 * writeDrawnPlants can export.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class ForestGardenSketcher extends PApplet {
	/**
	 * Raw lists that hold only Plant objects: trees from trees.csv, soft fruit from softfruit.csv,
	 * and circles drawn in edit mode; each access casts back to Plant.
	 */
	ArrayList plants, sfruit, drawnPlants;

	class Plant {
		/**
		 * Position and diameter are in metres; they are multiplied by scale only when drawn.
		 */
		float x, y, d;
		String species, variety, rootstock, plantingDate, notes, code, legEntry;
		boolean legPrint;

		Plant(float x, float y, float d, String species, String variety, String code, boolean legPrint) {
			this.x = x;
			this.y = y;
			this.d = d;
			this.species = species;
			this.variety = variety;
			this.code = code;
			this.legPrint = legPrint;
		}

		/**
		 * Prints the code and species in two columns 215 and 240 pixels right of x, and returns y
		 * moved down by yd only when this plant prints, so repeated codes leave no blank row.
		 */
		public float drawLegend(float x, float y, float yd) {
			fill(0, 0, 0);
			textAlign(LEFT);
			if (legPrint) {
				text(code, x + 215, y);
				text(species, x + 240, y);
				y += yd;
			}
			return y;
		}

		/**
		 * Draws the canopy circle at diameter d * scale, then a fixed 7-pixel centre dot; the
		 * caller sets the canopy fill first.
		 */
		public void drawGlyph() {
			stroke(0, 255, 0, 150);
			ellipse(x * scale, height - y * scale - offset, d * scale, d * scale);
			fill(125, 125, 0);
			ellipse(x * scale, height - y * scale - offset, 7, 7);

		}

		/**
		 * Same canopy circle as drawGlyph but without the centre dot.
		 */
		public void drawSFGlyph() {
			stroke(0, 255, 0, 150);
			ellipse(x * scale, height - y * scale - offset, d * scale, d * scale);
			fill(125, 125, 0);

		}

		/**
		 * Blue-outlined variant used for circles drawn in edit mode.
		 */
		public void drawDPGlyph() {
			stroke(0, 0, 255, 150);
			ellipse(x * scale, height - y * scale - offset, d * scale, d * scale);
			fill(125, 125, 0);
			ellipse(x * scale, height - y * scale - offset, 7, 7);

		}

		/**
		 * The date sits 3.5 text offsets above the centre, species 2 and variety 0.5, so the three
		 * lines stack without overlapping.
		 */
		public void drawText(boolean showDates, float angle) {
			textAlign(LEFT);
			fill(0, 0, 0);
			if (showDates)
				text(plantingDate, x * scale, height - y * scale - offset - 3.5f * t_offs);
			// rotate turns the coordinate system about the current origin, so the matching
			// rotate(-angle) must follow to keep later drawing unrotated.
			rotate(angle);
			text(species, x * scale, height - y * scale - offset - 2.0f * t_offs);
			text(variety, x * scale, height - y * scale - offset - 0.5f * t_offs);
			rotate(-angle);
		}

		public void drawLineText(boolean showDates) {
			textAlign(CENTER);
			fill(0, 0, 0);
			// label distance pushed outwards from the sketch centre
			float l = 0.0f;
			float x1 = x * scale;
			float y1 = height - y * scale - offset;
			float x2 = width / 2;
			float y2 = height / 2;
			float distance = sqrt(pow((x1 - x2), 2) + pow((y1 - y2), 2));
			// Moves the label l pixels further along the ray from the screen centre through the
			// glyph; for example, glyph (650,275), centre (550,275) and l = 20 give distance 100
			// and x3 = 650 + 0.2 * 100 = 670.
			float x3 = x1 + l / distance * (x1 - x2);
			float y3 = y1 + l / distance * (y1 - y2);

			if (showDates)
				text(plantingDate, x * scale, height - y * scale - offset - 3.5f * t_offs);

			text(code, x3, y3 + 0.5f * t_offs);
			line(x1, y1, x3, y3);
		}
	}

	/**
	 * These fields shadow the applet's own width and height; setup overwrites them with the
	 * background image size when one loads.
	 */
	int width = 1100;
	int height = 550;

	int frameTrig = 0;

	/**
	 * Evaluated at construction, so it gives 1100 / 35 ≈ 31.43 pixels per metre unless
	 * conf.properties replaces it.
	 */
	float scale = ((float) width) / 35;
	/**
	 * Pixels kept free at the bottom of the canvas; the scale bar sits at half this height.
	 */
	float offset = 50;
	/**
	 * Vertical spacing unit for the label lines above each plant.
	 */
	float t_offs = 10;
	float rot = 0.0f;

	float centerX;
	float centerY;
	float outerX;
	float outerY;

	PFont font;

	boolean datesOn = false;
	boolean rtsOn = false;
	boolean editMode = false;
	boolean imageOn = true;
	boolean imageLoaded = false;
	boolean showInstr = true;

	PImage backgroundImage;

	P5Properties props;

	class P5Properties extends Properties {
		public boolean getBooleanProperty(String key, boolean defaultValue) {
			// The default is turned into a string and passed through the same parser, so a missing
			// key and a present key take the same parsing path.
			return parseBoolean(getProperty(key, "" + defaultValue));
		}

		public int getIntProperty(String key, int defaultValue) {
			return parseInt(getProperty(key, "" + defaultValue));
		}

		public float getFloatProperty(String key, float defaultValue) {
			return parseFloat(getProperty(key, "" + defaultValue));
		}
	}

	// Methods -----------------------------------------------//

	public void drawGrid() {
		stroke(128, 128, 128, 128);
		// One vertical line per metre across the width.
		for (int i = 0; i < width / scale; i++)
			line(i * scale, 0, i * scale, height);
		// Fifteen horizontal lines one metre apart, each shifted up by offset.
		for (int i = 15; i > 0; i--) {
			line(0, i * scale - offset, width, i * scale - offset);
		}
	}

	/**
	 * The fill is set before each glyph because drawGlyph changes it for the centre dot.
	 */
	public void drawTrees() {
		for (int i = 0; i < plants.size(); i++) {
			fill(0, 255, 0, 50);
			((Plant) plants.get(i)).drawGlyph();
		}
	}

	public void drawSFruit() {
		for (int i = 0; i < sfruit.size(); i++) {
			fill(0, 128, 128, 50);
			((Plant) sfruit.get(i)).drawSFGlyph();
		}
	}

	public void drawDPlants() {
		for (int i = 0; i < drawnPlants.size(); i++) {
			fill(0, 0, 255, 50);
			((Plant) drawnPlants.get(i)).drawDPGlyph();
		}
	}

	public void drawPlants() {
		drawTrees();
		drawSFruit();
		drawDPlants();
	}

	public void drawSFNames() {
		for (int i = 0; i < sfruit.size(); i++) {
			((Plant) sfruit.get(i)).drawLineText(datesOn);
		}
	}

	public void drawTNames() {
		for (int i = 0; i < plants.size(); i++) {
			((Plant) plants.get(i)).drawText(datesOn, rot);
		}
	}

	/**
	 * The legend starts at 80% of the width and 10% of the height; each soft fruit that prints
	 * pushes the next row 25 pixels down.
	 */
	public void drawLegend() {
		float x = width * 0.8f;
		float y = height * 0.1f;
		float yd = 25;

		for (int i = 0; i < sfruit.size(); i++) {
			y = ((Plant) sfruit.get(i)).drawLegend(x, y, yd);
		}

	}

	public void drawScale() {
		int metres = 5;
		// With offset 50 and height 550, the bar sits at y = 525.
		float y = height - offset / 2;
		stroke(0, 0, 0);
		fill(0, 0, 0);
		textAlign(LEFT);
		line(10, y, 10 + metres * scale, y);
		for (int i = 0; i <= metres; i++)
			line(10 + i * scale, y - 5, 10 + i * scale, y);
		text(metres + " m", 15 + metres * scale, y + 4);
	}

	/**
	 * The background is painted first so everything else lands on top; the instruction box is
	 * drawn over it only when showInstr is set.
	 */
	public void drawImage() {
		if (imageOn && imageLoaded)
			image(backgroundImage, 0, 0);

		if (showInstr) {
			stroke(0, 0, 255);
			fill(255, 255, 255, 128);
			rect(5, 5, 400, 95);
			fill(0, 0, 255);
			text("e/E - edit mode (click, drag, release to draw)    v/V - view mode", 10, 20);
			text("w - write drawn plants to drawnplants.csv", 10, 35);
			text("x/X - hide background    b/B - show background", 10, 50);
			text("i/I - write image file to plan.png", 10, 65);
			text("p - draw all plants    t - draw trees only    s - draw soft fruit only", 10, 80);
			text("h/H - hide instructions    j/J - show instructions", 10, 95);

		}

	}

	// Data read methods -----------------------------------------------//

	public void readTrees() {
		String[] lines = loadStrings("settings/trees.csv");

		print("\nReading settings/trees.csv\n");
		// Starts at 1 to skip the header row; a row with fewer than five fields or a non-numeric
		// coordinate throws and stops the read.
		for (int i = 1; i < lines.length; i++) {
			println(lines[i]);
			String[] tokens = split(lines[i], ',');
			float x = Float.valueOf(tokens[0]);
			float y = Float.valueOf(tokens[1]);
			float d = Float.valueOf(tokens[2]);
			// Trees get the code "-" and are never passed to the legend.
			plants.add(new Plant(x, y, d, tokens[3], tokens[4], "-", true));
		}
	}

	public void readDrawPlotBoundary() {
		stroke(0, 0, 0, 150);
		String[] lines = loadStrings("settings/boundary.csv");
		print("\nReading settings/boundary.csv\n");
		// Reads and draws in one pass, with each row holding one segment's endpoints in metres;
		// the file is re-read on every redraw.
		for (int i = 1; i < lines.length; i++) {
			String[] tokens = split(lines[i], ',');
			float x1 = Float.valueOf(tokens[0]);
			float y1 = Float.valueOf(tokens[1]);
			float x2 = Float.valueOf(tokens[2]);
			float y2 = Float.valueOf(tokens[3]);
			line(x1 * scale, height - y1 * scale - offset, x2 * scale, height - y2 * scale - offset);
		}
	}

	public void readSoftFruit() {
		ArrayList codes = new ArrayList();
		String[] lines = loadStrings("settings/softfruit.csv");
		print("\nReading settings/softfruit.csv\n");
		for (int i = 1; i < lines.length; i++) {
			boolean legprint = true;
			println(lines[i]);
			String[] tokens = split(lines[i], ',');
			float x = Float.valueOf(tokens[0]);
			float y = Float.valueOf(tokens[1]);
			float d = Float.valueOf(tokens[2]);

			// only the first plant with a given code gets a legend entry
			if (codes.contains(tokens[5]))
				legprint = false;
			// Codes are added even when already present; only the contains check matters. For
			// example, rows coded RC, GB, RC give legend entries for the first two rows only.
			codes.add(tokens[5]);

			sfruit.add(new Plant(x, y, d, tokens[3], tokens[4], tokens[5], legprint));
		}
	}

	/**
	 * Must run after setup creates the three lists, because the readers add to them; the boundary
	 * is drawn during the read.
	 */
	public void readData() {
		readTrees();
		readDrawPlotBoundary();
		readSoftFruit();
	}

	public void writeDrawnPlants() {
		// The two fixed lines are instructions and a header, so the exported rows can be pasted
		// under an existing header.
		String[] dataLines = new String[2];
		dataLines[0] = "Copy the rows into either trees.csv or softfruit.csv and add names";
		dataLines[1] = "x,y,r,plant,variety,acronym (for softfruit)";

		for (int i = 0; i < drawnPlants.size(); i++) {
			// Writes the metre values that mouseReleased computed; the name fields are filled with
			// tbc placeholders.
			dataLines = append(dataLines, str(((Plant) drawnPlants.get(i)).x) + "," + str(((Plant) drawnPlants.get(i)).y) + "," + str(((Plant) drawnPlants.get(i)).d) + "," + "tbc,tbc,tbc");
		}
		// Overwrites any earlier export with all circles drawn so far.
		saveStrings("settings/drawnplants.csv", dataLines);
		print("Written to drawnplants.csv");
	}

	public void setup() {
		try {
			props = new P5Properties();
			// A missing file makes openStream return null, so load throws NullPointerException,
			// which the catch below turns into keeping the default scale.
			props.load(openStream("settings/conf.properties"));
			scale = props.getFloatProperty("image.scale", 31.429f);

		} catch (IOException | NullPointerException e) {
			println("couldn't read config file...");
		}

		// Load image here and set width and height accordingly
		try {
			backgroundImage = loadImage("settings/background.jpg");
			// loadImage returns null for a missing file, so reading width throws and falls through
			// to the default size; the extra 200 pixels leave room for the legend.
			size(backgroundImage.width + 200, backgroundImage.height);
			width = backgroundImage.width;
			height = backgroundImage.height;
			imageLoaded = true;
		} catch (NullPointerException e) {
			print("\nUsing default size as no background image available\n\n");
			size(width, height);
		}

		fill(0, 0, 255, 150);
		font = loadFont("ArialMT-12.vlw");
		textFont(font);
		textAlign(LEFT);
		smooth();
		background(255, 255, 255);

		stroke(0, 0, 0);
		strokeWeight(1);

		// Created here, before readData fills them.
		plants = new ArrayList();
		sfruit = new ArrayList();
		drawnPlants = new ArrayList();

		drawImage();
		readData();

		drawScale();
		fill(0, 255, 0, 50);
		drawPlants();
		drawSFNames();
		drawTNames();
		// The legend is drawn last so it overlays any glyphs at the right edge.
		drawLegend();
	}

	// Events -----------------------------------------------//

	public void draw() {
		// The check runs every frame while a key is held, so each action repeats until the key is
		// released.
		if (keyPressed) {
			if (key == 'g' || key == 'G')
				drawGrid();
			// The guard makes the message print once rather than on every frame.
			if ((key == 'e' || key == 'E') && !editMode) {
				editMode = true;
				print("\n\nEntering EDIT mode (x to leave)\n\n");
			}
			if (key == 'v' || key == 'V') {
				editMode = false;
			}
			// Lowercase keys redraw with labels; the matching uppercase keys omit some or all
			// labels.
			if (key == 'p') {
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawPlants();
				drawTNames();
				drawSFNames();
				drawLegend();
				readDrawPlotBoundary();
			}

			if (key == 'P') {
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawPlants();
				readDrawPlotBoundary();
			}

			if (key == 't') {
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawTrees();
				drawTNames();
				readDrawPlotBoundary();
			}

			if (key == 'T') {
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawTrees();
				readDrawPlotBoundary();
			}

			if (key == 's') {
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawSFruit();
				drawSFNames();
				drawLegend();
				readDrawPlotBoundary();
			}

			if (key == 'S') {
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawSFruit();
				drawLegend();
				readDrawPlotBoundary();
			}

			// Draws tree names over the current picture without clearing it.
			if (key == 'n' || key == 'N') {
				editMode = false;
				drawTNames();
			}

			if (key == 'b' || key == 'B') {
				imageOn = true;
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawPlants();
				drawTNames();
				drawSFNames();
				drawLegend();
				readDrawPlotBoundary();
			}

			if (key == 'x' || key == 'X') {
				imageOn = false;
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawPlants();
				drawTNames();
				drawSFNames();
				drawLegend();
				readDrawPlotBoundary();
			}

			// Runs once per frame while held, rewriting the file each time.
			if (key == 'w' || key == 'W')
				writeDrawnPlants();

			if (key == 'i' || key == 'I') {
				save("settings/plan.png");
				print("\nSaved plan.png\n");
			}

			if (key == 'h' || key == 'H') {
				showInstr = false;
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawPlants();
				drawTNames();
				drawSFNames();
				drawLegend();
				readDrawPlotBoundary();
			}

			if (key == 'j' || key == 'J') {
				showInstr = true;
				editMode = false;
				background(255, 255, 255);
				drawImage();
				drawScale();
				drawPlants();
				drawTNames();
				drawSFNames();
				drawLegend();
				readDrawPlotBoundary();
			}
		}

	}

	public void mousePressed() {
		if (editMode) {
			// The press point becomes the circle centre in pixels.
			centerX = mouseX;
			centerY = mouseY;
		}
	}

	public void mouseDragged() {
		if (editMode) {
			outerX = mouseX;
			outerY = mouseY;
			float xs = outerX - centerX;
			float ys = outerY - centerY;
			// The drag distance is the radius, so the diameter is twice it.
			float d = 2 * sqrt(xs * xs + ys * ys);
			stroke(0, 0, 255, 50);
			fill(0, 0, 0, 0);
			// The canvas is not cleared, so each drag event leaves a faint outline.
			ellipse(centerX, centerY, d, d);
		}
	}

	public void mouseReleased() {
		if (editMode) {
			outerX = mouseX;
			outerY = mouseY;
			float xs = outerX - centerX;
			float ys = outerY - centerY;
			float d = 2 * sqrt(xs * xs + ys * ys);
			stroke(0, 255, 0, 150);
			fill(0, 255, 0, 150);
			ellipse(centerX, centerY, d, d);
			String species = "no data";
			String variety = "no data";
			String code = "no data";
			// Example: centre (100,200) released at (130,240) gives d = 100 px; at scale 31.43
			// that is 3.18 m, with x = 3.18 and y = (200 + 50 - 550) / -31.43 ≈ 9.55 for height
			// 550.
			float finalD = d / scale;
			float finalX = centerX / scale;
			float finalY = (centerY + offset - height) / -scale;
			// legPrint is false, so drawn plants never reach the legend.
			drawnPlants.add(new Plant(finalX, finalY, finalD, species, variety, code, false));
			print("\n\nNew plant with radius: " + finalD + " created at: " + finalX + "," + finalY + "\nPress w to write locations to data/drawn.csv file\n\n");
		}
	}

	public void mouseMoved() {
		if (editMode) {
			float xScaled = mouseX / scale;
			// Inverse of the draw mapping, so the printed value matches the metre coordinates used
			// in the CSV files.
			float yScaled = (mouseY + offset - height) / -scale;
			print("EDIT mode (x to leave), pixels from top right:(" + mouseX + "," + mouseY + ") scaled location from bottom left:(" + xScaled + "," + yScaled + ")\n");
		}
	}

	public static void main(String args[]) {
		// Launches the sketch by class name with a grey window background.
		PApplet.main(new String[] { "--bgcolor=#DFDFDF", "ForestGardenSketcher" });
	}

}
