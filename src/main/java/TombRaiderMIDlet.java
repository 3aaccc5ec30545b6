/*
 * Drives a MIDlet's whole front end: the constructor reads one 153157-byte resource blob, and
 * readBytes, readInts and loadImage slice text, images, menus, level records and sounds out of it
 * by fixed offsets. A Timer runs the ticker every 100 ms, tick advances the current screen and
 * paintScreen draws it, and both switch on the byte state that setScreen writes. Menu screens
 * share the menuData triples, the items widget array, the scroll fields and the slide and action
 * timers; pollInput moves the selection and, when an entry's action finishes, calls setScreen with
 * that entry's target. Options, key bindings and level progress go into a single record-store
 * record through saveGame and loadGame. playSound and playMusic each stop the other, so effects
 * and music never overlap.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TombRaiderMIDlet extends MIDlet {
	public GameCanvas gameView;
	public GameLoopTask ticker;
	public Timer timer;
	public Display display;
	/**
	 * Starts true; startApp clears it, and tick and paintScreen do nothing while it is set.
	 */
	public boolean paused = true;
	/**
	 * Nineteen pressed-key flags; consumeKey reads and clears them, and tick and pollInput test
	 * single indices directly.
	 */
	public boolean[] keyStates;
	/**
	 * Current screen id, -1 until the first setScreen; tick and paintScreen both dispatch on it,
	 * and cases 19 and 26 set it straight back to 18 without rebuilding the screen.
	 */
	public byte state = -1;
	public Font font;
	public int frameCount;
	/**
	 * Widgets of the current screen; menu entries live from slot 2 on, while slots 0 and 1 hold
	 * the scrollbar track and thumb on long menus or screen-specific content elsewhere.
	 * showLoading spins until the paint pass nulls slot 0, so the array is shared across threads.
	 */
	public volatile TextWidget[] items = new TextWidget[16];
	/**
	 * Menu entries as byte triples: text id, target screen (-1 means tick handles the choice
	 * itself) and flags whose low nibble is the layout mode (5 marks a selectable entry) and whose
	 * high nibble 16 keeps the next entry on the same row while 32 places the entry in the right
	 * column.
	 */
	public byte[] menuData;
	/**
	 * Laid-out menu height: 4 plus, for each entry that advances the row, its drawn height plus 4;
	 * above 159 the menu gets a scrollbar.
	 */
	public int listHeight;
	public int awaitingKey;
	/**
	 * Counts down by 2 per pollInput from 16 while entries slide in; on the map screens it is only
	 * a flag that lets a key press skip the opening scroll.
	 */
	public int slideTimer;
	/**
	 * Once set to 2 it grows by 2 per pollInput while entries slide out, and on reaching 16
	 * pollInput switches to the selected entry's target screen.
	 */
	public int actionTimer;
	/**
	 * 1 lets only non-right-column entries be selected and 0 only non-left-column ones, so in a
	 * two-column row one side has focus.
	 */
	public int focusSide;
	/**
	 * On menus a pixel cursor in the list; on the map screens a level position in 8.8 fixed point,
	 * 256 per level.
	 */
	public int scrollPos;
	public int selectedIndex;
	public int scrollTarget;
	public int selectedY;
	/**
	 * Grows by 2 per pollInput; its value modulo 24 scrolls the background tiles and drives the
	 * map blink and label cycles.
	 */
	public int animFrame;
	/**
	 * A 9-by-7 grid of background tile codes: the high nibble picks a tile image, bits 0-1 its
	 * column and bits 2-3 its row in 24-pixel cells.
	 */
	public byte[] tileFrames;
	/**
	 * Same layout as tileFrames, with -1 meaning no overlay tile.
	 */
	public byte[] tileOverlays;
	public int effectFrame;
	/**
	 * -1 while no bottom-strip sprite runs; otherwise 0 to 3, where bit 0 picks the frame pair and
	 * speed and values above 1 pick the later frames.
	 */
	public int effectId;
	public Image logoImage;
	public Image backgroundImage;
	public byte[][] resources = new byte[1][];
	/**
	 * All strings packed one byte per char; string i spans textOffsets[i] up to textOffsets[i +
	 * 1], with textOffsets[0] left at 0.
	 */
	public byte[] textBytes;
	public short[] textOffsets;
	/**
	 * Fifteen 6-byte level records: bytes 0 and 1 are unsigned map coordinates, bytes 2-3 and 4-5
	 * signed direction steps where a path enters and leaves the level label.
	 */
	public byte[] levelData;
	public boolean emulator;
	/**
	 * Set when a color written to a test image's Graphics reads back differently; paintScreen then
	 * collects garbage after every frame.
	 */
	public boolean lowColor;
	public Image mapImage;
	/**
	 * While drawReady or painting is true paintScreen spins, so showLoading clears drawReady to
	 * let its one frame through.
	 */
	public volatile boolean drawReady = false;
	public volatile boolean painting;
	/**
	 * Marks changed key bindings, saved when setScreen leaves the bindings screen 13.
	 */
	public boolean dirty;
	/**
	 * Bit 0 silences playSound, bit 1 stops music, bit 3 records a finished training run and makes
	 * the main menu's second entry selectable.
	 */
	public byte flags;
	/**
	 * Seven actions, each bound to a key index 0 to 11 that indexes both keyStates and keyMap;
	 * entry 6 is the back or pause key.
	 */
	public byte[] keyBindings = new byte[7];
	/**
	 * Levels finished so far, 0 to 15; levels up to this number plus one can be chosen on the map.
	 */
	public byte unlockedLevels;
	/**
	 * These four arrays snapshot the player's state at the end of each level, indexed by level
	 * number minus one; the inventories take 32 bytes per level, 14 * 32 = 448.
	 */
	public short[] levelHealth = new short[14];
	public byte[] levelWeapons = new byte[14];
	public byte[] levelAmmo = new byte[14];
	public byte[] levelInventories = new byte[448];
	/**
	 * Best time-trial time in ticks, 0 meaning none; saved as 16 bits.
	 */
	public int bestTime;
	public Sound[] sounds;
	public Player musicPlayer;
	public int loadProgress;
	/**
	 * Offset and length of the MIDI data inside the blob.
	 */
	public int[] musicRange;
	/**
	 * Character displayed for each key index 0 to 11.
	 */
	public String keyMap = "0123456789#*";

	public TombRaiderMIDlet() {
		musicRange = new int[2];
		musicRange[0] = 88784;
		musicRange[1] = 1178;

		System.gc();

		// The platform property is read only to detect an emulator, for which showLoading does
		// nothing.
		emulator = System.getProperty("microedition.platform") == null;
		// Writes a color into a small image's Graphics and reads it back; a mismatch marks a
		// display with reduced color depth.
		Image image = createBlankImage(8, 8);
		image.getGraphics().setColor(16711935);
		lowColor = image.getGraphics().getColor() != 16711935;

		keyStates = new boolean[19];
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// The array size must match the resource; a failed read is swallowed and leaves the unread
		// part zero.
		resources[0] = new byte[153157];
		try {
			System.gc();
			InputStream resourceAsStream = this.getClass().getResourceAsStream("/r0");
			new DataInputStream(resourceAsStream).readFully(resources[0]);
			resourceAsStream.close();
			System.gc();

		} catch (Exception e) {
		}

		// The ticker must exist before setScreen, which writes its lastTickTime.
		gameView = new GameCanvas(this);
		display = Display.getDisplay(this);
		ticker = new GameLoopTask(this);
		// Only string 0, the loading label, is needed yet; the full table is read once loading
		// starts in tick.
		loadText(false);
		setScreen(0);
		timer = new Timer();
		// Starts at once with a 100 ms period; tick counts frames in these periods, so 30 frames
		// last about three seconds.
		timer.schedule(ticker, 0L, 100L);
	}

	/**
	 * Reads UTF strings one after another from the text resource, storing each char as a single
	 * byte right after the previous string and recording where each one ends. A reload rewrites
	 * from string 0 and reuses the buffers; a read failure stops early without error.
	 */
	public final void loadText(boolean full) {
		System.gc();
		if (textBytes == null) {
			textBytes = new byte[10240];
			textOffsets = new short[138];
		}
		// Either just string 0 or all 137, which fill textOffsets[1] through textOffsets[137].
		int count = !full ? 1 : 137;
		try {
			InputStream resourceAsStream = this.getClass().getResourceAsStream("/text");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			for (int i = 0; i < count; i++) {
				char[] chars = stream.readUTF().toCharArray();
				for (int j = 0; j < chars.length; j++) {
					textBytes[textOffsets[i] + j] = (byte) chars[j];
				}
				textOffsets[i + 1] = (short) (textOffsets[i] + chars.length);
				// Reports progress from 80 to 94 every 16 strings; for i = 17 the bar shows 80 +
				// 255 / 137 = 81.
				if (full && (i & 15) == 1) {
					showLoading(80 + 15 * i / count);
				}
			}

			resourceAsStream.close();

		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Shows the loading label with a progress bar in the middle of loading work: it switches state
	 * to 0 for one repaint, waits until that frame is drawn, then restores the saved state.
	 */
	public final void showLoading(int progress) {
		if (emulator) {
			return;
		}
		byte savedState = this.state;
		this.state = 0;
		drawReady = false;
		items[0] = new TextWidget(this);
		items[0].setTextFromPool(0, 0, 176);
		items[0].color = 16777215;
		this.loadProgress = progress;
		gameView.repaint();
		// the paint pass clears items[0] once the loading screen was drawn
		while (items[0] != null) {
		}
		// Setting drawReady again makes any later paintScreen call wait while it stays true.
		drawReady = true;
		this.state = savedState;
	}

	/**
	 * Scrolls the background grid by one column: every row moves left and the rightmost column
	 * gets a fresh random tile. Nine calls at load fill all nine columns, and pollInput calls it
	 * each time animFrame crosses a multiple of 24, matching the 24-pixel offset paintScreen
	 * applies.
	 */
	public final void shiftTiles() {
		int width = 9;
		int rows = 7;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < width - 1; col++) {
				tileFrames[row * width + col] = tileFrames[row * width + col + 1];
				tileOverlays[row * width + col] = tileOverlays[row * width + col + 1];
			}
		}
		for (int row = 0; row < rows; row++) {
			// Plain tile 28, replaced one time in 16 by one of tiles 38 to 42, with an overlay
			// added one time in 16.
			tileFrames[(row + 1) * width - 1] = 28;
			tileOverlays[(row + 1) * width - 1] = -1;
			if (GameCanvas.randomInt(16) == 0) {
				tileFrames[(row + 1) * width - 1] = (byte) (38 + GameCanvas.randomInt(5));
			}
			if (GameCanvas.randomInt(16) == 0) {
				tileOverlays[(row + 1) * width - 1] = 9;
			}
		}
	}

	/**
	 * Builds the sound effects once; later calls return at once.
	 */
	public final void loadSounds() {
		if (sounds != null) {
			return;
		}
		byte[][] soundData = new byte[13][];
		try {
			// 104 bytes give 26 big-endian ints, an offset and a length for each of the 13 sounds;
			// a zero length leaves that sound null.
			int[] offsets = readInts(148648, 104);

			for (int i = 0; i < 13; i++) {
				if (offsets[(i << 1) + 1] != 0) {
					soundData[i] = readBytes(offsets[i << 1], offsets[(i << 1) + 1]);
				}
			}

		} catch (Exception e) {
		}

		sounds = new Sound[13];
		for (int i = 0; i < 13; i++) {
			if (soundData[i] != null) {
				// The data is passed both to the constructor and to init; the sound array is
				// dropped afterwards so only the Sound objects keep it.
				sounds[i] = new Sound(soundData[i], 5);
				sounds[i].init(soundData[i], 5);
				soundData[i] = null;
			}
		}
	}

	/**
	 * Index -1 only stops every effect. Any other index plays once, after stopping the other
	 * effects and the music, and only when the sound exists and flag bit 0 is clear.
	 */
	public final void playSound(int index) {
		if ((flags & 1) == 0 && (index == -1 || sounds[index] != null)) {
			for (int i = 0; i < 13; i++) {
				if (sounds[i] != null) {
					sounds[i].stop();
				}
			}
			if (index == -1) {
				return;
			}
			// No recursion loop: playMusic with null returns before it would call playSound.
			playMusic(null);
			sounds[index].play(1);
		}
	}

	/**
	 * A null range or flag bit 1 stops the music. Otherwise effects are stopped and the looping
	 * MIDI player is started, built from the given range on the first call only; later calls
	 * restart the same player whatever range they pass.
	 */
	public final void playMusic(int[] range) {
		if (range == null || (flags & 2) != 0) {
			try {
				if (musicPlayer != null) {
					musicPlayer.stop();
				}
			} catch (Exception e) {
			}
			return;
		}
		playSound(-1);
		try {
			if (musicPlayer == null) {
				byte[] midi = readBytes(range[0], range[1]);
				musicPlayer = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
				musicPlayer.prefetch();
				musicPlayer.setLoopCount(-1);
			}
			musicPlayer.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads record 1 and fills the fields in saveGame's order: version byte 1, flags, 7 bindings,
	 * unlockedLevels, 14 big-endian health shorts, weapons, ammo, inventories, a 16-bit bestTime
	 * and the pickup flags. Returns false when the store is missing, cannot be read or has another
	 * version byte, and the caller then loads defaults.
	 */
	public final boolean loadGame() {
		boolean loaded = false;
		try {
			RecordStore store = RecordStore.openRecordStore("TombRaider1", false);
			ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
			store.closeRecordStore();
			if (stream.read() == 1) {
				flags = (byte) stream.read();
				stream.read(keyBindings);
				unlockedLevels = (byte) stream.read();
				for (int i = 0; i < 14; i++) {
					levelHealth[i] = (short) (((stream.read() & 255) << 8) | (stream.read() & 255));
				}
				stream.read(levelWeapons);
				stream.read(levelAmmo);
				stream.read(levelInventories);
				bestTime = ((stream.read() & 255) << 8) | (stream.read() & 255);
				stream.read(gameView.pickupFlags);
				loaded = true;
			}
			stream.close();
		} catch (Exception e) {
		}

		if (ticker != null) {
			ticker.lastTickTime = 0;
		}
		return loaded;
	}

	/**
	 * Deletes the store and writes a new one so the single record gets id 1, which loadGame reads.
	 * Any storage error is swallowed and leaves nothing saved.
	 */
	public final void saveGame() {
		try {
			RecordStore.deleteRecordStore("TombRaider1");
		} catch (Exception e) {
		}

		System.gc();
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(1);
			stream.write(flags);
			stream.write(keyBindings, 0, 7);
			stream.write(unlockedLevels);
			for (int i = 0; i < 14; i++) {
				// write(int) keeps only the low 8 bits, so each value goes out high byte first;
				// health 300 becomes 1 and 44.
				stream.write(levelHealth[i] >> 8);
				stream.write(levelHealth[i]);
			}
			stream.write(levelWeapons, 0, 14);
			stream.write(levelAmmo, 0, 14);
			stream.write(levelInventories, 0, 448);
			stream.write(bestTime >> 8);
			stream.write(bestTime);
			stream.write(gameView.pickupFlags);
			stream.close();
			byte[] data = stream.toByteArray();
			RecordStore store = RecordStore.openRecordStore("TombRaider1", true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}

		ticker.lastTickTime = 0;
	}

	/**
	 * Returns the highest pressed key index, or -1, and clears every flag so each press is handled
	 * once.
	 */
	public final int consumeKey() {
		int key = -1;
		for (int i = 0; i < 19; i++) {
			if (keyStates[i]) {
				key = i;
			}
			keyStates[i] = false;
		}
		return key;
	}

	public final void startApp() {
		display.setCurrent(gameView);
		paused = false;
		// Music plays on every screen from 5 up except the game, the pause menu and screen 26, the
		// same rule setScreen uses.
		if (state >= 5 && state != 18 && state != 19 && state != 26) {
			playMusic(musicRange);
		}
	}

	public final void pauseApp() {
		paused = true;
		// Leaving the game while it runs opens the pause menu instead.
		if (state == 18) {
			setScreen(19);
		}
		playMusic(null);
	}

	public final void destroyApp(boolean ignored) {
		saveGame();
		pauseApp();
		timer.cancel();
		notifyDestroyed();
	}

	/**
	 * Builds a screen: drops every widget, throws away pending keys so the press that caused the
	 * change does not act again, saves changed bindings when leaving screen 13, then fills items
	 * and menuData for the new screen and picks its music.
	 */
	public final void setScreen(int screen) {
		byte previous = state;
		for (int i = 0; i < 16; i++) {
			items[i] = null;
		}
		System.gc();
		consumeKey();
		if (dirty && screen != 13 && state == 13) {
			saveGame();
			dirty = false;
		}
		// Intro screens count frames from here to time out after 30 ticks.
		frameCount = 0;
		ticker.lastTickTime = 0;
		switch (screen) {
			case 0:
				items[0] = new TextWidget(this);
				items[0].setTextFromPool(0, 0, 176);
				items[0].color = 16777215;
				break;
			case 2:
				items[0] = new TextWidget(this);
				items[0].setImage(loadImage(0, 574));
				break;
			case 3:
				items[0] = new TextWidget(this);
				items[0].setImage(loadImage(574, 937));
				break;
			case 4:
				items[0] = new TextWidget(this);
				items[0].setImage(loadImage(1511, 420));
				break;
			case 5:
				items[0] = new TextWidget(this);
				try {
					items[0].setImage(Image.createImage("/start1"));
				} catch (Exception e) {
				}
				break;
			case 6:
				menuData = readBytes(68473, 18);
				// menuData[5] is the second entry's flags: mode 5 makes it selectable after
				// training, mode 6 leaves it plain.
				if ((flags & 8) != 0) {
					menuData[5] = 5;
				} else {
					menuData[5] = 6;
				}
				layoutMenu();
				break;
			case 7:
				gameView.levelIndex = 0;
				menuData = readBytes(68491, 9);
				layoutMenu();
				// Without a scrollbar, the cursor starts past the first entry so the first
				// selectable one below it is chosen; the same step appears on screens 11, 25 and
				// 26.
				if (items[0] == null) {
					scrollPos += items[2].getDrawnHeight();
					selectedY = scrollPos;
				}
				break;
			case 8:
				menuData = readBytes(68578, 12);
				layoutMenu();
				break;
			case 9:
			case 10: {
				items[0] = new TextWidget(this);
				items[0].mode = 10;
				items[0].width = 160;
				items[0].height = 176;
				items[0].scrollRatio = 16;
				scrollPos = 0;
				// Scroll target is the newest unlocked level, capped at 14; with 3 unlocked the
				// map slides from 0 to 768 at 64 per tick, in 12 ticks.
				scrollTarget = (unlockedLevels == 15 ? 14 : unlockedLevels) << 8;
				slideTimer = 1;
				if (mapImage == null) {
					mapImage = createBlankImage(144, 288);
				}
				Graphics graphics = mapImage.getGraphics();
				graphics.setColor(15649928);
				graphics.fillRect(0, 0, 144, 288);
				int labelW = font.stringWidth("18") + 4;
				int labelH = font.getHeight() + 4;
				graphics.setFont(font);
				// rough border around each level label
				for (int level = 0; level < 15; level++) {
					int x = (136 * (levelData[level * 6] & 255) >> 8) + 4;
					int y = (264 * (levelData[level * 6 + 1] & 255) >> 8) + 12;
					for (int pass = 0; pass < 4; pass++) {
						for (int k = -(labelW >> 1) - pass - 2; k <= (labelW >> 1) + pass + 2; k++) {
							if (GameCanvas.randomInt(pass + 2) == 1) {
								graphics.setColor(GameCanvas.randomInt(2) == 1 ? 12298854 : 14531447);
								graphics.drawLine(x + k, y - (labelH >> 1) - pass - 2, x + k,
										y - (labelH >> 1) - pass - 2);
							}
							if (GameCanvas.randomInt(pass + 2) == 1) {
								graphics.setColor(GameCanvas.randomInt(5) == 1 ? 12298854 : 14531447);
								graphics.drawLine(x + k, y + (labelH >> 1) + pass + 2, x + k,
										y + (labelH >> 1) + pass + 2);
							}
						}
						for (int k = -(labelH >> 1) - pass - 2; k <= (labelH >> 1) + pass + 2; k++) {
							if (GameCanvas.randomInt(pass + 2) == 1) {
								graphics.setColor(GameCanvas.randomInt(3) == 1 ? 12298854 : 14531447);
								graphics.drawLine(x - (labelW >> 1) - pass - 2, y + k, x - (labelW >> 1) - pass - 2,
										y + k);
							}
							if (GameCanvas.randomInt(pass + 2) == 1) {
								graphics.setColor(GameCanvas.randomInt(4) == 1 ? 12298854 : 14531447);
								graphics.drawLine(x + (labelW >> 1) + pass + 2, y + k, x + (labelW >> 1) + pass + 2,
										y + k);
							}
						}
					}
				}
				// dashed paths between consecutive levels
				for (int level = 0; level < 14; level++) {
					int x1 = (136 * (levelData[level * 6] & 255) >> 8) + 4
							+ (labelW >> 1) * levelData[level * 6 + 4];
					int y1 = (264 * (levelData[level * 6 + 1] & 255) >> 8) + 12
							+ (labelW >> 1) * levelData[level * 6 + 5];
					int x2 = (136 * (levelData[level * 6 + 6] & 255) >> 8) + 4
							+ (labelH >> 1) * levelData[level * 6 + 8];
					int y2 = (264 * (levelData[level * 6 + 7] & 255) >> 8) + 12
							+ (labelH >> 1) * levelData[level * 6 + 9];
					int dx = x1 > x2 ? x1 - x2 : x2 - x1;
					int dy = y1 > y2 ? y1 - y2 : y2 - y1;
					// Step count approximates the distance as (longer + shorter/2)/2; for dx 40
					// and dy 20 that is 25.
					int steps = dx > dy ? dx + (dy >> 1) >> 1 : dy + (dx >> 1) >> 1;
					graphics.setColor(level < unlockedLevels ? 16711680 : 15636821);
					int lastX = -1;
					int lastY = -1;
					for (int k = 0; k < steps; k++) {
						// The weight stays 0 for the first quarter, so the path leaves along the
						// exit direction, ramps by 2 per step through the middle and reaches steps
						// in the last quarter, ending on the target.
						int weight = k < steps >> 2 ? 0
								: k > 3 * steps >> 2 ? steps : k - (steps >> 2) << 1;
						int px = x1 + (k * levelData[level * 6 + 4] << 1)
								+ (x2 - x1 + ((steps - 1 - k) * levelData[level * 6 + 8]
										- k * levelData[level * 6 + 4] << 1)) * weight / steps;
						int py = y1 + (k * levelData[level * 6 + 5] << 1)
								+ (y2 - y1 + ((steps - 1 - k) * levelData[level * 6 + 9]
										- k * levelData[level * 6 + 5] << 1)) * weight / steps;
						// Odd steps draw a segment from the previous even point, which gives a
						// dashed line.
						if ((k & 1) == 1) {
							graphics.drawLine(lastX, lastY, px, py);
						} else {
							lastX = px;
							lastY = py;
						}
					}
					graphics.drawLine(lastX, lastY, lastX, lastY);
				}
				// Labels are cleared and framed last so they cover path ends: playable levels get
				// a raised two-pixel bevel, later ones a sunken outline, and only finished levels
				// get a black number.
				for (int level = 0; level < 15; level++) {
					int x = (136 * (levelData[level * 6] & 255) >> 8) + 4;
					int y = (264 * (levelData[level * 6 + 1] & 255) >> 8) + 12;
					graphics.setColor(15649928);
					graphics.fillRect(x - (labelW >> 1) - 1, y - (labelH >> 1) - 1, labelW + 2, labelH + 2);
					if (level <= unlockedLevels) {
						for (int pass = 0; pass < 2; pass++) {
							graphics.setColor(16772778);
							graphics.drawLine(x - (labelW >> 1) - pass, y - (labelH >> 1) - pass,
									x + (labelW >> 1) + pass, y - (labelH >> 1) - pass);
							graphics.drawLine(x - (labelW >> 1) - pass, y - (labelH >> 1) - pass,
									x - (labelW >> 1) - pass, y + (labelH >> 1) + pass);
							graphics.setColor(12298854);
							graphics.drawLine(x - (labelW >> 1) - pass, y + (labelH >> 1) + pass,
									x + (labelW >> 1) + pass, y + (labelH >> 1) + pass);
							graphics.drawLine(x + (labelW >> 1) + pass, y - (labelH >> 1) - pass,
									x + (labelW >> 1) + pass, y + (labelH >> 1) + pass);
						}
					} else {
						graphics.setColor(16772778);
						graphics.drawLine(x - (labelW >> 1) + 1, y + (labelH >> 1), x + (labelW >> 1) - 1,
								y + (labelH >> 1));
						graphics.drawLine(x + (labelW >> 1), y - (labelH >> 1) + 1, x + (labelW >> 1),
								y + (labelH >> 1) - 1);
						graphics.setColor(12298854);
						graphics.drawLine(x - (labelW >> 1) + 1, y - (labelH >> 1), x + (labelW >> 1) - 1,
								y - (labelH >> 1));
						graphics.drawLine(x - (labelW >> 1), y - (labelH >> 1) + 1, x - (labelW >> 1),
								y + (labelH >> 1) - 1);
					}
					graphics.setColor(level < unlockedLevels ? 0 : 12298854);
					graphics.drawString(String.valueOf(level + 1), x, y - (labelH >> 1) + 3, Graphics.TOP | Graphics.HCENTER);
				}
				items[1] = new TextWidget(this);
				items[1].setImage(mapImage);
				break;
			}
			case 11:
				menuData = readBytes(68596, 12);
				items[3] = new TextWidget(this);
				// A zero bestTime means no run yet, so a text from the pool replaces the time.
				if (bestTime == 0) {
					items[3].setTextFromPool(39, 4, 160);
				} else {
					gameView.formatTime(bestTime);
					items[3].setWrappedText(new String(gameView.timeChars), 4, 160);
				}
				layoutMenu();
				if (items[0] == null) {
					scrollPos += items[2].getDrawnHeight() + items[3].getDrawnHeight();
					selectedY = scrollPos;
				}
				break;
			case 12: {
				menuData = readBytes(68500, 15);
				// Strings 22 and 23 give the state of each flag bit and are substituted into the
				// %N marker of strings 9 and 10.
				int textIndex = (flags & 1) != 0 ? 23 : 22;
				byte[] raw = new byte[textOffsets[textIndex + 1] - textOffsets[textIndex]];
				System.arraycopy(textBytes, textOffsets[textIndex], raw, 0, raw.length);
				byte[] filled = fillPlaceholder(textBytes, textOffsets[9], textOffsets[10], raw);
				items[3] = new TextWidget(this);
				items[3].setWrappedText(new String(filled, 0, filled.length), 5, 156);
				int textIndex2 = (flags & 2) != 0 ? 23 : 22;
				byte[] raw2 = new byte[textOffsets[textIndex2 + 1] - textOffsets[textIndex2]];
				System.arraycopy(textBytes, textOffsets[textIndex2], raw2, 0, raw2.length);
				byte[] filled2 = fillPlaceholder(textBytes, textOffsets[10], textOffsets[11], raw2);
				items[4] = new TextWidget(this);
				items[4].setWrappedText(new String(filled2, 0, filled2.length), 5, 156);
				layoutMenu();
				break;
			}
			case 13:
				menuData = readBytes(68548, 30);
				// The seven binding rows fill slots 2 to 8 before layoutMenu, which keeps them
				// because mode 4, 5 and 6 entries only set text from the pool when their text id
				// is not -1.
				for (int index = 0; index < 7; index++) {
					items[index + 2] = new TextWidget(this);
					setItemText(index, false);
				}
				layoutMenu();
				break;
			case 14:
				menuData = readBytes(68515, 6);
				layoutMenu();
				break;
			case 15:
				menuData = readBytes(68521, 9);
				layoutMenu();
				break;
			case 16:
				menuData = readBytes(68530, 9);
				layoutMenu();
				break;
			case 17:
				menuData = readBytes(68539, 9);
				layoutMenu();
				break;
			case 18:
				effectId = -1;
				gameView.loadLevel();
				gameView.updateCamera();
				break;
			case 19:
				menuData = readBytes(68590, 6);
				layoutMenu();
				// Unlike other menus, the pause menu appears without sliding in.
				slideTimer = 0;
				break;
			case 20:
				items[0] = new TextWidget(this);
				items[0].setTextFromPool(33, 0, 132);
				items[0].color = 16777215;
				break;
			case 21:
				items[0] = new TextWidget(this);
				items[0].setTextFromPool(37, 0, 132);
				items[0].color = 16777215;
				break;
			case 22: {
				gameView.selectedSlot = 0;
				gameView.nameBox = null;
				gameView.messageBox = new TextWidget(this);
				gameView.messageBox.mode = 10;
				gameView.messageBox.width = 144;
				gameView.messageBox.height = 38 + font.getHeight() * 3;
				gameView.messageBox.scrollRatio = 16;
				// Lists each set bit of the first two pickupFlags bytes as an item id and pads the
				// 32 inventory slots with -1; pickupFlags[0] = 3 gives items 0 and 1.
				int count = 0;
				for (int bit = 0; bit < 16; bit++) {
					if ((gameView.pickupFlags[bit >> 3] & 1 << (bit & 7)) != 0) {
						gameView.inventory[count++] = (byte) bit;
					}
				}
				while (count < 32) {
					gameView.inventory[count] = -1;
					count++;
				}
				break;
			}
			case 23:
			case 24:
				// Screen 23 follows a new best time and screen 24 any other finished run; both
				// show the elapsed time.
				if (screen == 23) {
					menuData = readBytes(68620, 12);
				} else {
					menuData = readBytes(68608, 12);
				}
				items[3] = new TextWidget(this);
				gameView.formatTime(gameView.elapsedTicks);
				items[3].setWrappedText(new String(gameView.timeChars), 4, 160);
				layoutMenu();
				break;
			case 25:
				menuData = readBytes(68632, 9);
				layoutMenu();
				if (items[0] == null) {
					scrollPos += items[2].getDrawnHeight();
					selectedY = scrollPos;
				}
				break;
			case 26:
				menuData = readBytes(68641, 9);
				layoutMenu();
				if (items[0] == null) {
					scrollPos += items[2].getDrawnHeight();
					selectedY = scrollPos;
				}
				break;
			case 27:
				menuData = readBytes(68656, 9);
				items[2] = new TextWidget(this);
				items[2].setImage(loadImage(59768, 6762));
				items[3] = new TextWidget(this);
				items[3].setTextFromPool(67, 4, 156);
				layoutMenu();
				break;
			case 28:
				menuData = readBytes(68650, 6);
				layoutMenu();
				break;
		}
		// state changes before the music decision, so that rule sees the new screen.
		state = (byte) screen;
		if (state >= 5 && state != 18 && state != 19 && state != 26) {
			playMusic(musicRange);
		} else {
			playMusic(null);
		}
	}

	/**
	 * Shows binding row index with its key's character in the %N marker of string 13 + index, or a
	 * placeholder character while a new key is awaited; binding 10 shows '#'.
	 */
	public final void setItemText(int index, boolean blank) {
		byte[] text = new byte[1];
		if (blank) {
			text[0] = 95;
		} else {
			text[0] = (byte) keyMap.charAt(keyBindings[index]);
		}
		byte[] filled = fillPlaceholder(textBytes, textOffsets[13 + index], textOffsets[13 + index + 1], text);
		items[index + 2].setWrappedText(new String(filled, 0, filled.length), 5, 160);
	}

	/**
	 * Sets up the menu in menuData: gives each entry its text widget, measures the list, adds a
	 * scrollbar when it is taller than the 159-pixel view and resets all selection and scroll
	 * state.
	 */
	public final void layoutMenu() {
		int limit = 159;
		int slot = 0;
		// menu entries are triples: text id, target screen, layout flags
		for (int entry = 0; entry < menuData.length; entry += 3) {
			if (items[slot + 2] == null) {
				items[slot + 2] = new TextWidget(this);
			}
			switch (menuData[entry + 2] & 15) {
				case 4:
					if (menuData[entry] != -1) {
						items[slot + 2].setTextFromPool(menuData[entry], menuData[entry + 2] & 15, 160);
					}
					break;
				case 5:
					if (menuData[entry] != -1) {
						// A mode 5 entry that shares a row gets width 74 instead of 156, so two
						// fit side by side.
						items[slot + 2].setTextFromPool(menuData[entry], menuData[entry + 2] & 15,
								((menuData[entry + 2] & 240) == 0 ? 160 : 78) - 4);
					}
					break;
				case 6:
					if (menuData[entry] != -1) {
						items[slot + 2].setTextFromPool(menuData[entry], menuData[entry + 2] & 15, 156);
					}
					break;
			}
			slot++;
		}
		listHeight = 4;
		int index = 0;
		for (int entry = 0; entry < menuData.length; entry += 3) {
			if ((menuData[entry + 2] & 240) != 16) {
				listHeight += items[index + 2].getDrawnHeight() + 4;
			}
			index++;
		}
		if (listHeight > limit) {
			items[0] = new TextWidget(this);
			items[0].mode = 7;
			items[0].height = limit;
			items[1] = new TextWidget(this);
			items[1].mode = 8;
			// Thumb height scales the 146-pixel track by view over list height, times 3/4, plus 5;
			// listHeight 318 gives 146 * 159 / 318 = 73, then 54, then 59.
			items[1].height = ((limit - 4 - 4 - 5) * limit / listHeight * 3 >> 2) + 5;
		}
		scrollPos = 0;
		scrollTarget = 0;
		selectedIndex = -1;
		focusSide = 0;
		awaitingKey = 0;
		// Entries slide in over eight pollInput calls as the timer drops from 16 to 0.
		slideTimer = 16;
		actionTimer = 0;
	}

	/**
	 * Draws the current screen into the 176x208 area and marks the pass with painting so another
	 * pass waits.
	 */
	public final void paintScreen(Graphics graphics) {
		if (paused) {
			return;
		}
		while (drawReady || painting) {
		}
		painting = true;
		graphics.setClip(0, 0, 176, 208);
		GameCanvas.randomInt(2);

		switch (state) {
			case 0:
				if (items[0] != null) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, 208);
					items[0].paint(graphics, 176 - items[0].width >> 1,
							208 - items[0].getDrawnHeight() - 20 >> 1);
					// The bar interior spans 77 pixels scaled by loadProgress, 38 at 50.
					graphics.drawRect(48, 208 + items[0].getDrawnHeight() - 16 >> 1, 80, 16);
					graphics.fillRect(50, (208 + items[0].getDrawnHeight() - 16 >> 1) + 2, 77 * loadProgress / 100, 13);
					// Dropping the label after one drawn frame is what releases showLoading's
					// wait.
					items[0] = null;
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 20:
			case 21:
				graphics.setColor(state == 1 ? 16777215 : state == 2 ? 6697864 : 0);
				graphics.fillRect(0, 0, 176, 208);
				items[0].paint(graphics, 176 - items[0].width >> 1, 208 - items[0].getDrawnHeight() >> 1);
				break;
			case 5:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1,
						208 - logoImage.getHeight() - items[0].getDrawnHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				items[0].paint(graphics, 176 - items[0].width >> 1,
						208 + logoImage.getHeight() - items[0].getDrawnHeight() >> 1);
				break;
			case 9:
			case 10: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				items[0].paint(graphics, 0, 0);
				// Rounds the fixed-point position to the nearest level; 640 gives (640 + 128) >> 8
				// = 3.
				int cell = scrollPos + 128 >> 8;
				int cellX = (136 * (levelData[cell * 6] & 255) >> 8) + 4;
				int cellY = (264 * (levelData[cell * 6 + 1] & 255) >> 8) + 12;
				int targetY;
				if (scrollPos == scrollTarget) {
					targetY = cellY - 86;
				} else {
					int row = scrollPos >> 8;
					int fromY = (264 * (levelData[row * 6 + 1] & 255) >> 8) + 12;
					targetY = fromY + (((264 * (levelData[row * 6 + 7] & 255) >> 8) + 12 - fromY)
							* (scrollPos & 255) >> 8) - 86;
				}
				int viewHeight = 168 - (font.getHeight() << 1);
				if (targetY < 0) {
					targetY = 0;
				} else if (targetY > 288 - viewHeight) {
					targetY = 288 - viewHeight;
				}
				graphics.setClip(16, 18, 144, viewHeight);
				items[1].paint(graphics, 16, 18 - targetY);
				int labelW = font.stringWidth("18") + 4;
				int labelH = font.getHeight() + 4;
				// Blink runs 0,1,2,3,4,3,2,1 over eight frames and scales the outline color.
				int blink = animFrame & 7;
				if (blink > 4) {
					blink = 8 - blink;
				}
				graphics.setColor(4144959 * blink);
				graphics.drawRect(16 + cellX - (labelW >> 1) - 1,
						17 - targetY + cellY - (labelH >> 1), labelW + 2, labelH + 2);
				if (items[2] == null) {
					items[2] = new TextWidget(this);
					// For half of each 40-frame cycle a finished level shows a code from its
					// index: level index 0 gives 29 * 4944 / 100 = 1433, printed in digit order
					// hundreds, units, tens, thousands as 4, 3, 3, 1.
					if (animFrame % 40 >= 20 && cell < unlockedLevels) {
						int code = (cell + 1) * (cell + 29) * 4944 / 100;
						items[2].setWrappedText(new StringBuffer().append("(MP")
								.append(code / 100 % 10).append(code % 10)
								.append(code / 10 % 10).append(code / 1000 % 10).append(")")
								.toString(), 0, 144);
					} else {
						items[2].setTextFromPool(68 + cell, 0, 144);
					}
					items[2].color = cell > unlockedLevels ? 12298854 : 0;
				}
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(14531447);
				graphics.drawLine(12, 22 + viewHeight, 164, 22 + viewHeight);
				items[2].paint(graphics, 16, 20 + viewHeight + (176 - viewHeight - items[2].getDrawnHeight() >> 1));
				break;
			}
			case 18:
				gameView.drawWorld(graphics);
				break;
			case 22:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				gameView.drawInventory(graphics,false);
				break;
			default: {
				int limit = 159;
				int baseX = 4 + (items[0] == null ? 4 : 0);
				int baseY = 37;
				// Clamps the cursor into the list, since pollInput can step it past either end.
				if (scrollPos < 0) {
					scrollPos = 0;
				} else if (scrollPos >= listHeight) {
					scrollPos = listHeight - 1;
				}
				int listY;
				if (listHeight > limit) {
					int range = listHeight - limit;
					// Maps the cursor onto the scroll range, using the list height minus the last
					// entry's height so the list end comes into view when the cursor reaches the
					// last entry.
					int offset = scrollPos * range / (listHeight - items[menuData.length / 3 + 1].getDrawnHeight() - 11);
					if (offset > range) {
						offset = range;
					}
					listY = baseY - offset;
				} else {
					listY = baseY + (limit - listHeight >> 1);
				}
				int row = 0;
				int tileIndex = 0;
				int tileY = 28;
				// Tiles start up to 23 pixels left of the edge, following animFrame, and are
				// clipped to 24-pixel cells so only one frame of the tile sheet shows.
				while (row < 7) {
					int col = 0;
					int tileX = -(animFrame % 24);
					while (col < 9) {
						graphics.setClip(tileX, tileY, 24, 24);
						graphics.drawImage(gameView.tileImages[tileFrames[tileIndex] >> 4],
								tileX - (tileFrames[tileIndex] & 3) * 24,
								tileY - ((tileFrames[tileIndex] & 12) >> 2) * 24, Graphics.TOP | Graphics.LEFT);
						if (tileOverlays[tileIndex] != -1) {
							graphics.drawImage(gameView.tileImages[tileOverlays[tileIndex] >> 4],
									tileX - (tileOverlays[tileIndex] & 3) * 24,
									tileY - ((tileOverlays[tileIndex] & 12) >> 2) * 24, Graphics.TOP | Graphics.LEFT);
						}
						col++;
						tileIndex++;
						tileX += 24;
					}
					row++;
					tileY += 24;
				}
				for (int px = -(animFrame % 24); px < 176; px += 24) {
					graphics.setClip(px, 196, 24, 12);
					graphics.drawImage(gameView.tileImages[1], px - 24, 196, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setClip(0, 37, 176, limit);
				int sign = -1;
				selectedIndex = -1;
				int itemIdx = 0;
				int itemY = 4;
				for (int entry = 0; entry < menuData.length; entry += 3) {
					int shift = 0;
					if (slideTimer != 0) {
						// Slide offset is larger for entries lower on screen and shrinks as
						// slideTimer counts down; while leaving, actionTimer grows it again with
						// the order reversed.
						shift = (itemY + listY - 37) * 176 / limit - ((8 - slideTimer) * 176 >> 3);
					} else if (actionTimer != 0) {
						shift = (196 - itemY - listY) * 176 / limit - ((8 - actionTimer) * 176 >> 3);
					}
					if (shift < 0) {
						shift = 0;
					}
					int itemX = shift * sign;
					if ((menuData[entry + 2] & 240) != 16) {
						// The side flips after each row-advancing entry, so rows slide in from
						// alternate sides.
						sign = -sign;
					}
					if ((menuData[entry + 2] & 240) == 32) {
						itemX += 86;
					}
					items[itemIdx + 2].paint(graphics, baseX + itemX, itemY + listY);
					// The last selectable entry whose top is at or above the cursor becomes
					// selected, or the first one if none is yet; the side rule is focusSide's.
					if (scrollPos >= itemY || selectedIndex == -1) {
						if ((menuData[entry + 2] & 15) == 5) {
							int kind = menuData[entry + 2] & 240;
							if (focusSide == 1 && kind != 32 || focusSide == 0 && kind != 16) {
								selectedIndex = itemIdx;
								selectedY = itemY;
							}
						}
					}
					if ((menuData[entry + 2] & 240) != 16) {
						itemY += items[itemIdx + 2].getDrawnHeight() + 4;
					}
					itemIdx++;
				}
				int idx = 0;
				for (int entry = 0; entry < menuData.length; entry += 3) {
					items[idx + 2].waving = selectedIndex == idx;
					idx++;
				}
				if (items[0] != null) {
					// The scrollbar slides right by half the sum of the timers, in step with the
					// entries.
					int slide = (slideTimer + actionTimer) * 8 >> 4;
					items[0].paint(graphics, 168 + slide, 37);
					int track = limit - 4 - 4 - items[1].getDrawnHeight();
					int thumb = scrollPos * track / (listHeight - items[menuData.length / 3 + 1].getDrawnHeight() - 8 - 3);
					if (thumb > track) {
						thumb = track;
					}
					items[1].paint(graphics, 168 + slide, 41 + thumb);
				}
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, logoImage.getHeight());
				graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 3, Graphics.TOP | Graphics.LEFT);
				// The sprite runs leftwards along the bottom strip, faster for odd effect ids; id
				// 0 at frame 10 sits at 176 - 20 - 120 / 5 = 132, and the effect ends once it is
				// fully off the left edge.
				if (effectId != -1) {
					int frame;
					int frameScale;
					if ((effectId & 1) == 0) {
						frame = (effectId > 1 ? 12 : 10) + 1;
						frameScale = 128;
					} else {
						frame = (effectId > 1 ? 16 : 14) + 1;
						frameScale = 256;
					}
					int effectX = 176 - (effectFrame << 1) - (effectFrame * frameScale * 24 >> 8) / 5;
					byte effectW = gameView.animTable[(frame >> 1) * 6 + 4];
					byte effectH = gameView.animTable[(frame >> 1) * 6 + 5];
					graphics.setClip(effectX, 196 - effectH, effectW, effectH);
					gameView.drawPlayerSprite(graphics, frame, effectFrame, effectX, 196 - effectH, effectW, effectH);
					if (effectX < -effectW) {
						effectId = -1;
					}
				}
				break;
			}
		}
		painting = false;
		if (lowColor) {
			System.gc();
		}
	}

	/**
	 * Runs one 100 ms step: keeps paused in step with the canvas visibility, then advances the
	 * current screen's logic and input.
	 */
	public final void tick() {
		if (!paused) {
			if (!gameView.isShown()) {
				pauseApp();
			}
		} else if (gameView.isShown()) {
			startApp();
		}
		if (paused) {
			return;
		}
		frameCount++;

		switch (state) {
			case 0:
				// Waits for the second frame so the loading label is already up, then loads
				// everything in order and reports progress through showLoading.
				if (frameCount >= 2) {
					showLoading(2);
					gameView.loadImages();
					showLoading(75);
					if (!loadGame()) {
						// Without a save, bindings come from the blob and pickupFlags[0] = 3 marks
						// items 0 and 1.
						keyBindings = readBytes(68304, 7);
						gameView.pickupFlags[0] = 3;
					}
					loadText(true);
					logoImage = loadImage(1931, 1221);
					tileFrames = new byte[63];
					tileOverlays = new byte[63];
					for (int i = 0; i < 9; i++) {
						shiftTiles();
					}
					backgroundImage = loadImage(59563, 205);
					levelData = readBytes(68311, 90);
					loadSounds();
					showLoading(100);
					setScreen(2);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// Intro screens move on after 30 ticks, or earlier on any key press.
				if (frameCount <= 30 && consumeKey() == -1) {
					break;
				}
				setScreen(state + 1);
				break;
			case 7: {
				int input;
				if ((input = pollInput()) == 1) {
					gameView.levelIndex = 0;
					gameView.training = true;
					// Rewriting entry 1's target to 18 makes the action timer start the game in
					// training mode.
					menuData[input * 3 + 1] = 18;
					actionTimer = 2;
				}
				break;
			}
			case 9:
			case 10:
				if (slideTimer == 0 && scrollTarget == scrollPos) {
					if (scrollPos != 0 && (keyStates[14] || keyStates[12] || keyStates[5] || keyStates[2])) {
						scrollTarget -= 256;
					} else if (scrollPos != 3584 && (keyStates[15] || keyStates[13] || keyStates[6] || keyStates[3])) {
						scrollTarget += 256;
					} else if (scrollPos <= unlockedLevels << 8 && (keyStates[16] || keyStates[0])) {
						gameView.levelIndex = (scrollPos >> 8) + 1;
						if (gameView.levelIndex != 1) {
							System.arraycopy(levelInventories, (gameView.levelIndex - 2) * 32, gameView.inventory, 0, 32);
							gameView.health = levelHealth[gameView.levelIndex - 2];
							gameView.ammo = levelAmmo[gameView.levelIndex - 2];
							gameView.weapon = levelWeapons[gameView.levelIndex - 2];
						}
						gameView.training = false;
						gameView.replaying = (state == 10);
						// On the play map, choosing any level other than the next unplayed one
						// goes to confirm screen 25; with 3 levels done, level 2 asks first and
						// level 4 starts at once.
						setScreen(!gameView.replaying && gameView.levelIndex != unlockedLevels + 1 ? 25 : 18);
					}
				} else if (slideTimer != 0 && consumeKey() != -1) {
					scrollPos = scrollTarget;
					items[2] = null;
				}
				if (scrollTarget != scrollPos) {
					int prevPos = scrollPos;
					scrollPos += scrollTarget > scrollPos ? 64 : -64;
					// Crossing a midpoint between levels changes the shown label, so the label is
					// rebuilt and its cycle restarts.
					if (scrollPos + 128 >> 8 != prevPos + 128 >> 8) {
						items[2] = null;
						animFrame = 0;
					}
				} else {
					slideTimer = 0;
					if (++animFrame % 20 == 0) {
						items[2] = null;
					}
				}
				if (keyStates[keyBindings[6]]) {
					setScreen(8);
				}
				break;
			case 11:
				if (pollInput() != -1) {
					gameView.levelIndex = 0;
					gameView.training = false;
					setScreen(18);
				}
				break;
			case 12: {
				int input;
				if ((input = pollInput()) != -1) {
					if (input == 1) {
						if ((flags & 1) != 0) {
							flags &= -2;
						} else {
							flags |= 1;
						}
						// The target is rewritten to this screen so it rebuilds and shows the new
						// flag text.
						menuData[input * 3 + 1] = 12;
						actionTimer = 2;
						saveGame();
					}
					if (input == 2) {
						if ((flags & 2) != 0) {
							flags &= -3;
						} else {
							flags |= 2;
						}
						menuData[input * 3 + 1] = 12;
						actionTimer = 2;
						saveGame();
					}
				}
				break;
			}
			case 13: {
				if (awaitingKey == 1) {
					int found = -1;
					// Only key indices 0 to 11 can be bound; among several pressed keys the
					// highest wins.
					for (int i1 = 0; i1 < 12; i1++) {
						if (keyStates[i1]) {
							found = i1;
						}
					}
					if (found != -1) {
						// swap with any other action already bound to this key
						for (int i1 = 0; i1 < 7; i1++) {
							// If action 2 had key 5 and action 4 is rebound to key 5, action 2
							// takes action 4's old key.
							if (i1 != selectedIndex && keyBindings[i1] == found) {
								keyBindings[i1] = keyBindings[selectedIndex];
								setItemText(i1, false);
							}
						}
						keyBindings[selectedIndex] = (byte) found;
						setItemText(selectedIndex, false);
						awaitingKey = 0;
						consumeKey();
						dirty = true;
					}
					break;
				}
				int input;
				if ((input = pollInput()) != -1) {
					// Entry 8 restores the default bindings and rebuilds the screen while keeping
					// the scroll position.
					if (input == 8) {
						int savedScroll = scrollPos;
						int savedTarget = scrollTarget;
						keyBindings = readBytes(68304, 7);
						dirty = true;
						setScreen(state);
						scrollPos = savedScroll;
						scrollTarget = savedTarget;
						break;
					}
					setItemText(selectedIndex, true);
					awaitingKey = 1;
					consumeKey();
				}
				break;
			}
			case 18:
				gameView.update();
				// Once transitionTicks reaches 20, the level outcome picks the next screen and the
				// progress is saved.
				if (gameView.transitionTicks >= 20) {
					if (gameView.health > 0) {
						// Level 0 is either training, which sets flag bit 3, or the time trial,
						// whose time becomes bestTime only when none exists or it is lower.
						if (gameView.levelIndex == 0) {
							if (gameView.training) {
								flags |= 8;
								setScreen(8);
							} else if (bestTime != 0 && gameView.elapsedTicks >= bestTime) {
								setScreen(24);
							} else {
								bestTime = gameView.elapsedTicks;
								saveGame();
								setScreen(23);
							}
							playSound(7);
						} else {
							boolean success;
							// A level that needs an item counts as finished only when that item is
							// in some inventory slot.
							if (gameView.neededItem != -1) {
								success = false;
								for (int slot = 0; slot < 32; slot++) {
									if (gameView.inventory[slot] == gameView.neededItem) {
										success = true;
									}
								}
							} else {
								success = true;
							}
							playSound(success ? 7 : 8);
							if (success) {
								if (gameView.replaying) {
									setScreen(10);
									scrollPos = gameView.levelIndex - 1 << 8;
									scrollTarget = scrollPos;
								} else if (++unlockedLevels == 15) {
									setScreen(27);
								} else {
									// Stores the player's state under this level's index, where
									// the next level reads it when chosen on the map.
									System.arraycopy(gameView.inventory, 0, levelInventories, (gameView.levelIndex - 1) * 32, 32);
									levelHealth[gameView.levelIndex - 1] = (short) gameView.health;
									levelAmmo[gameView.levelIndex - 1] = (byte) gameView.ammo;
									levelWeapons[gameView.levelIndex - 1] = (byte) gameView.weapon;
									setScreen(9);
									scrollPos = unlockedLevels - 1 << 8;
								}
							} else {
								setScreen(26);
							}
						}
					} else {
						// Death sends training back to the main menu and every other run to screen
						// 28.
						setScreen(gameView.training && gameView.levelIndex == 0 ? 6 : 28);
						playSound(8);
					}
					saveGame();
					break;
				}
				if (keyStates[keyBindings[6]]) {
					setScreen(19);
				}
				break;
			case 19:
				if (pollInput() == 0) {
					// Entry 0 resumes by setting state directly, so the level is not reloaded.
					state = 18;
					consumeKey();
				}
				break;
			case 20:
			case 21:
				// The ratio reaches 256 after height * width / 64 ticks; a 100 by 132 text ends
				// after 206 ticks unless a key ends it sooner.
				items[0].scrollRatio = (++items[0].shownTicks << 8) / (items[0].getDrawnHeight() * items[0].width >> 6);
				if (items[0].scrollRatio < 256 && consumeKey() == -1) {
					break;
				}
				if (state == 20) {
					destroyApp(true);
					break;
				}
				setScreen(state + 1);
				break;
			case 22:
				if (gameView.selectInventory()) {
					setScreen(6);
				}
				break;
			case 25: {
				int input;
				if ((input = pollInput()) == 2) {
					// Replaying an earlier level cuts progress back to the levels before it.
					unlockedLevels = (byte) (gameView.levelIndex - 1);
					saveGame();
					setScreen(18);
					break;
				}
				if (input == 1) {
					setScreen(9);
					scrollPos = gameView.levelIndex - 1 << 8;
					scrollTarget = scrollPos;
				}
				break;
			}
			case 26:
			case 28: {
				int input = pollInput();
				if (state == 26 && input == 1) {
					// On screen 26, entry 1 resets the level-end counters and resumes the same
					// game.
					gameView.transitionTicks = 0;
					gameView.fadeTicks = 0;
					state = 18;
					break;
				}
				// Other entries restore the previous level's snapshot and restart through the
				// action timer with target 18.
				if (input != -1) {
					if (gameView.levelIndex > 1) {
						System.arraycopy(levelInventories, (gameView.levelIndex - 2) * 32, gameView.inventory, 0, 32);
						gameView.health = levelHealth[gameView.levelIndex - 2];
						gameView.ammo = levelAmmo[gameView.levelIndex - 2];
						gameView.weapon = levelWeapons[gameView.levelIndex - 2];
					}
					menuData[input * 3 + 1] = 18;
					actionTimer = 2;
				}
				break;
			}
			default: {
				pollInput();
				break;
			}
		}
	}

	/**
	 * Advances the menu animation and timers, then handles confirm and up/down keys. Returns the
	 * selected entry's index when it has no target screen, otherwise -1; entries with a target
	 * only start the action timer.
	 */
	public final int pollInput() {
		int result = -1;
		if (effectId != -1) {
			effectFrame++;
		} else if (GameCanvas.randomInt(64) == 32) {
			effectFrame = 0;
			effectId = GameCanvas.randomInt(4);
		}
		animFrame += 2;
		if (animFrame % 24 < 2) {
			shiftTiles();
		}
		if (slideTimer != 0) {
			slideTimer -= 2;
		} else if (actionTimer != 0) {
			if ((actionTimer += 2) == 16) {
				setScreen(menuData[selectedIndex * 3 + 1]);
			}
		} else {
			if ((keyStates[0] || keyStates[16] || keyStates[18]) && selectedIndex != -1) {
				if (menuData[selectedIndex * 3 + 1] != -1) {
					actionTimer = 2;
				} else {
					result = selectedIndex;
				}
			} else {
				int dir = (!keyStates[2] && !keyStates[12] ? 0 : -1)
						+ (!keyStates[3] && !keyStates[13] ? 0 : 1);
				if (dir != 0) {
					boolean found = false;
					// Jumps only when the cursor is near the selected entry: it searches within
					// 104 pixels for the next selectable entry at a different y and aims the
					// cursor at its top.
					if (selectedIndex != -1 && scrollPos >= selectedY - 16
							&& scrollPos <= selectedY + items[selectedIndex + 2].getDrawnHeight() + 20) {
						int probeY = selectedY;
						int probeIdx = selectedIndex;
						// look for the next selectable entry within reach
						while (probeIdx >= 0 && probeIdx < menuData.length / 3 && !found
								&& probeY > selectedY - 104 && probeY < selectedY + 104) {
							if (dir == -1) {
								if ((menuData[probeIdx * 3 + 2] & 240) != 32) {
									probeY -= items[probeIdx + 2].getDrawnHeight() + 4;
								}
							} else if ((menuData[probeIdx * 3 + 2] & 240) != 16) {
								probeY += items[probeIdx + 2].getDrawnHeight() + 4;
							}
							probeIdx += dir;
							if (probeIdx >= 0 && probeIdx < menuData.length / 3 && !found
									&& probeY > selectedY - 104 && probeY < selectedY + 104) {
								found = (menuData[probeIdx * 3 + 2] & 15) == 5 && probeY != selectedY;
							}
						}
						if (found) {
							scrollTarget = probeY;
						}
					}
					if (!found) {
						// Without such an entry the cursor just scrolls 12 pixels.
						scrollTarget = scrollPos + dir * 12;
					}
				}
				// The cursor moves at most 12 pixels per call; from 10 towards 40 it goes 22, 34,
				// 40.
				if (scrollTarget > scrollPos) {
					if (scrollTarget > scrollPos + 12) {
						scrollPos += 12;
					} else {
						scrollPos = scrollTarget;
					}
				} else if (scrollTarget < scrollPos) {
					if (scrollTarget < scrollPos - 12) {
						scrollPos -= 12;
					} else {
						scrollPos = scrollTarget;
					}
				}
				if (keyStates[5] || keyStates[14]) {
					focusSide = 1;
				}
				if (keyStates[6] || keyStates[15]) {
					focusSide = 0;
				}
			}
		}
		return result;
	}

	public final Image loadImage(int offset, int length) {
		// Decodes image data of the given length from the blob.
		return Image.createImage(readBytes(offset, length), 0, length);
	}

	/**
	 * Copies a slice of the blob; an offset or length past its end makes arraycopy throw.
	 */
	public final byte[] readBytes(int offset, int length) {
		byte[] data = new byte[length];
		System.arraycopy(resources[0], offset, data, 0, length);
		return data;
	}

	/**
	 * Decodes big-endian 16-bit values; length must be even.
	 */
	public final short[] readShorts(int offset, int length) {
		byte[] raw = readBytes(offset, length);
		short[] shorts = new short[length >> 1];
		for (int i = 0; i < length; i += 2) {
			shorts[i >> 1] = (short) (((raw[i] & 255) << 8) + (raw[i + 1] & 255));
		}
		return shorts;
	}

	/**
	 * Decodes big-endian 32-bit values; length must be a multiple of 4.
	 */
	public final int[] readInts(int offset, int length) {
		byte[] raw = readBytes(offset, length);
		int[] ints = new int[length >> 2];
		for (int i = 0; i < length; i += 4) {
			ints[i >> 2] = ((raw[i] & 255) << 24) + ((raw[i + 1] & 255) << 16)
					+ ((raw[i + 2] & 255) << 8) + (raw[i + 3] & 255);
		}
		return ints;
	}

	public final Image createBlankImage(int width, int height) {
		Image image = Image.createImage(width, height);
		System.gc();
		return image;
	}

	// replaces the "%N" marker in src[start..end) with fill
	public final byte[] fillPlaceholder(byte[] src, int start, int end, byte[] fill) {
		// The output size allows for exactly one two-character marker; "A%NB" with fill "x" gives
		// "AxB".
		int len = end - start;
		byte[] out = new byte[len - 2 + fill.length];
		int outPos = 0;
		for (int k = 0; k < len; k++) {
			if (k != len - 1 && src[start + k] == 37 && src[start + k + 1] == 78) {
				System.arraycopy(fill, 0, out, outPos, fill.length);
				outPos += fill.length;
				k++;
			} else {
				out[outPos++] = src[start + k];
			}
		}
		return out;
	}

	// replaces each "%K<digit>" with the key bound to that action
	public final char[] expandKeyCodes(char[] string, int start, int end) {
		char[] chars = new char[end - start];
		System.arraycopy(string, start, chars, 0, chars.length);
		for (int i = 0; i < chars.length; i++) {
			if (i < chars.length - 2 && chars[i] == '%' && chars[i + 1] == 'K') {
				char[] expanded = new char[chars.length - 2];
				if (i != 0) {
					System.arraycopy(chars, 0, expanded, 0, i);
				}
				expanded[i] = keyMap.charAt(keyBindings[chars[i + 2] - 48]);
				if (i != chars.length - 3) {
					System.arraycopy(chars, i + 3, expanded, i + 1, chars.length - i - 3);
				}
				chars = expanded;
			}
		}
		return chars;
	}
}
