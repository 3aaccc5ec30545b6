/*
 * Runs the play screen on a FullCanvas: it loads sprite and tile images, reads each level's
 * bytecode into actors, enemies, objects, pickups, switches and timers, then advances them one
 * tick per update() call and paints them in drawWorld(). Setup scripts run through runScriptOp(),
 * and triggerEvents() later jumps back into the same bytecode when the player enters a cell, flips
 * a switch, a timer expires, an item is used or a pickup is taken. Positions are in 1/256-tile
 * units, drawn at 24 pixels per tile, and the player moves on a 128-unit half-tile grid. Key
 * callbacks queue presses that applyKeyChanges() copies into midlet.keyStates. loadImages() must
 * run before loadLevel(), which must run before update() or drawWorld().
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{
	/**
	 * Generator behind randomInt(). Op 5 reseeds it with the level index, so the decoration pass
	 * there gives the same map on every load; later uses such as shake and sparks continue from
	 * that sequence.
	 */
	public static Random random = new Random();
	public TombRaiderMIDlet midlet;
	public Image[] backImages;
	public Image[] frontImages;
	public Image[] tileImages;
	public Image[] pickupImages;
	public Image[] objectImages;
	public Image[] spriteImages;
	public Image skyImage;
	public Image sunImage;
	public Image[] flashImages;
	public Image targetImage;
	public Image healthBarImage;
	public Image borderImage;
	public Image counterImage;
	/**
	 * One bit per pickup kind, set when that kind is collected: kind k sets bit k & 7 of byte k >>
	 * 3, so kinds 0 to 15 fit.
	 */
	public byte[] pickupFlags = new byte[2];
	public Image slotImageA;
	public Image slotImageB;
	public Image slotImageC;
	public Image slotImageD;
	public Image panelImage;
	public Image iconImage;
	public TextWidget messageBox;
	public TextWidget labelBox;
	public TextWidget nameBox;
	/**
	 * Map layers indexed by actor number, with positions frameX/frameY in world units. Op 5
	 * creates the array while building actor 0; slots from staticActorCount upward hold one 1x1
	 * actor per lifted layer-one tile.
	 */
	public SpriteFrame[] actors;
	/**
	 * Six bytes per pose (playerAnim >> 1): back image, front image, first frame, last frame,
	 * sprite width and height in pixels; -1 as an image index means that layer is absent.
	 */
	public byte[] animTable;
	/**
	 * Per-tile bits used as requiredFlags by the probes: 1 is the mask of the floor and wall
	 * tests, 2 marks tiles lifted into their own actors and grabbed as blocks, 0x80 lets the back
	 * layer show behind a front tile.
	 */
	public short[] tileFlags;
	public byte[] levelBaseIds;
	/**
	 * Offset/length pairs, one pair per level, locating each level's script block for loadLevel().
	 */
	public int[] levelOffsets;
	/**
	 * Three ints per object type: image offset, image length (0 means no image) and a flag word
	 * that selects how update() and drawWorld() treat the type.
	 */
	public int[] objectSpecs;
	/**
	 * Seven bytes per enemy kind: starting hit points, damage, walking speed (quartered per tick),
	 * cooldown, then frame counts for poses 0, 1 and 2.
	 */
	public byte[] enemySpecs;
	/**
	 * Rewrite rules for evaluateCondition(): each entry is a length n, n tokens to match and one
	 * replacement token, so entries are n + 2 bytes long.
	 */
	public byte[] ruleTable;
	public boolean weaponsDrawn;
	public boolean showFlash;
	/**
	 * Current pose: playerAnim & -2 picks the pose and bit 0 the facing; bit 0 set mirrors X
	 * offsets through 1 - 2 * (playerAnim & 1).
	 */
	public int playerAnim;
	/**
	 * Pose chosen by the decision pass in update(); copied into playerAnim only when it differs.
	 */
	public int nextAnim;
	public int animFrame;
	public int playerX;
	public int playerY;
	public int playerActor;
	/**
	 * Player hit box in world units, rebuilt near the end of each update() from playerPixelX/Y and
	 * the pose; projectiles, hazards, floor plates and enemies test against it.
	 */
	public int bodyLeft;
	public int bodyTop;
	public int bodyRight;
	public int bodyBottom;
	public int walkTicks;
	/**
	 * Extra half-tiles in the current walk; the advance per tick is 128 * (reachSteps + 1) split
	 * over 4 or 5 ticks.
	 */
	public int reachSteps;
	/**
	 * Vertical change of plus or minus 128 owed by a walk step: a negative value applies at once,
	 * a positive one on the step's last frame.
	 */
	public int pendingDrop;
	/**
	 * Offset onto the cell found by the last probe, spread over one animation cycle as stepDx /
	 * cycle per tick and cleared when the step ends.
	 */
	public int stepDx;
	public int stepDy;
	/**
	 * Actor grabbed with the action key; pushing or pulling fills its path, and those poses end
	 * once update() drops that path.
	 */
	public int blockActor;
	/**
	 * Scale 0 to 1024. Op 12 keeps it within 1..1024, while damage may take it to 0 or below,
	 * which selects pose 52.
	 */
	public int health;
	/**
	 * Length of the current fall in decision steps; landing after more than 3 costs (airTicks - 2)
	 * squared times 25.
	 */
	public int airTicks;
	/**
	 * -1 or 0; 0 while a usable object is in front of the player, which draws targetImage above
	 * the sprite. Cleared every fourth frame.
	 */
	public int useTarget;
	/**
	 * -1 for the default attack, 3 after pickup kind 3; each shot with a weapon spends ammo and
	 * reverts to -1 at zero.
	 */
	public int weapon;
	public int ammo;
	public int selectedSlot;
	public int pendingTarget;
	/**
	 * Latched directions: OR-ed with the keys each tick and cleared after a decision, right after
	 * each step boundary, when no key is down, or by op 23.
	 */
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean upHeld;
	public boolean downHeld;
	public boolean actionHeld;
	public boolean weaponsHeld;
	/**
	 * Set when a tick had no key down; a walk started from idle in pose 10/12 becomes a
	 * two-half-tile run.
	 */
	public boolean idle;
	/**
	 * 32 item slots holding pickup kinds, -1 for empty; op 13 clears them all and pickups fill the
	 * first free slot.
	 */
	public byte[] inventory = new byte[32];
	/**
	 * Exit records: actor, tile X, tile Y, target actor or -1, target X, target Y, condition
	 * length and condition bytes, so each record is 7 + length bytes.
	 */
	public byte[] zoneScripts;
	/**
	 * Event records: length, condition bytes, a status byte and a script index into scriptOffsets;
	 * status 49 marks a spent one-shot entry.
	 */
	public byte[] eventScripts;
	public byte[] mainScript;
	/**
	 * Start positions inside mainScript, read from the table at the end of the level block.
	 */
	public short[] scriptOffsets;
	/**
	 * Four ints per pickup: kind (-1 when absent or taken), actor, and x, y relative to that
	 * actor.
	 */
	public int[] pickupSpecs;
	/**
	 * Eight ints per object: type (-1 for none), actor, x, y, step or direction, switch index,
	 * on/off state and vertical speed. The last enemyCount slots are reserved, one per enemy, for
	 * its projectile.
	 */
	public int[] objectStates;
	/**
	 * Nine ints per enemy: kind (-1 none), actor, x, y, direction (+1 or -1), hit points,
	 * cooldown, pose << 4 | frame, and patrol limits packed as two bytes in 64-unit steps.
	 */
	public int[] enemyStates;
	/**
	 * Two length-prefixed conditions per object: slot 2i is tested while object i is off and 2i +
	 * 1 while on; null means no condition.
	 */
	public byte[][] conditionScripts;
	public byte[] switchStates;
	/**
	 * Countdown timers, -1 when idle; update() decrements active ones and fires event type 3 at
	 * zero.
	 */
	public short[] timers;
	public boolean training;
	public boolean replaying;
	public boolean inMenu;
	public boolean warned;
	public int levelIndex;
	public int neededItem;
	/**
	 * Non-zero once a level exit or pose 52 starts; update() then only counts it up.
	 */
	public int transitionTicks;
	/**
	 * Positive values count a fade-out down from 20, negative values a fade-in up from -20; zero
	 * means no fade.
	 */
	public int fadeTicks;
	public int warpActor;
	public int warpX;
	public int warpY;
	/**
	 * View origin in world units; -10000 marks that updateCamera() should jump to its target
	 * instead of easing.
	 */
	public int cameraX;
	public int cameraY;
	public int elapsedTicks;
	public int cutsceneX;
	public int cutsceneY;
	/**
	 * -1 when idle; otherwise the ticks left during which the camera holds on cutsceneX/Y and the
	 * player is not updated.
	 */
	public int cutsceneTimer;
	public char[] timeChars = new char[8];
	public int staticActorCount;
	public int scriptPos;
	public byte[] scriptCode;
	/**
	 * Player position in level coordinates; playerX/Y are relative to actor playerActor, and
	 * probeTileAt() measures from here.
	 */
	public int playerPixelX;
	public int playerPixelY;
	/**
	 * Set by findBlockingTile() on a hit: the move that puts the probe point on the centre of the
	 * hit half-tile cell, corrected for the hit actor's look-ahead position.
	 */
	public int hitOffsetX;
	public int hitOffsetY;
	public int hitActor;
	/**
	 * Indexed by the 19 slots of setKeyState(): keyHeld becomes true on release, keyQueued is true
	 * for a press not yet copied into midlet.keyStates.
	 */
	public boolean[] keyHeld;
	public boolean[] keyQueued;

	public GameCanvas(TombRaiderMIDlet midlet)
	{
		this.midlet = midlet;
		// 19 matches the slot numbers produced by setKeyState().
		keyHeld = new boolean[19];
		keyQueued = new boolean[19];
	}

	/**
	 * Reads offset/length tables through the midlet and loads each image, passing progress 3-27,
	 * 27-51, 51-59 and 59-75 to showLoading on even indices. Sprite and tile entries of length 0
	 * stay null, and a pickup whose offset equals the previous one reuses that Image. It also
	 * loads the data tables that loadLevel(), update() and drawWorld() read.
	 */
	public final void loadImages()
	{
		int[] ints = midlet.readInts(66530, 208);
		backImages = new Image[ints.length >> 1];
		for (int i = 0; i < ints.length >> 1; ++i)
		{
			if ((i & 1) == 0)
				midlet.showLoading(3 + 24 * i / (ints.length >> 1));
			// Entry i of each table is a pair: offset at 2i, length at 2i + 1.
			backImages[i] = midlet.loadImage(ints[i << 1], ints[(i << 1) + 1]);
		}
		ints = midlet.readInts(66738, 128);
		frontImages = new Image[ints.length >> 1];
		for (int i = 0; i < ints.length >> 1; ++i)
		{
			if ((i & 1) == 0)
				midlet.showLoading(27 + 24 * i / (ints.length >> 1));
			frontImages[i] = midlet.loadImage(ints[i << 1], ints[(i << 1) + 1]);
		}
		ints = midlet.readInts(66866, 144);
		spriteImages = new Image[ints.length >> 1];
		for (int i = 0; i < ints.length >> 1; ++i)
		{
			if ((i & 1) == 0)
				midlet.showLoading(51 + 8 * i / (ints.length >> 1));
			if (ints[(i << 1) + 1] != 0)
				spriteImages[i] = midlet.loadImage(ints[i << 1], ints[(i << 1) + 1]);
		}
		ints = midlet.readInts(67010, 64);
		tileImages = new Image[ints.length >> 1];
		for (int i = 0; i < ints.length >> 1; ++i)
		{
			if (ints[(i << 1) + 1] != 0)
			{
				if ((i & 1) == 0)
					midlet.showLoading(59 + 16 * i / (ints.length >> 1));
				tileImages[i] = midlet.loadImage(ints[i << 1], ints[(i << 1) + 1]);
			}
		}
		animTable = midlet.readBytes(67074, 186);
		enemySpecs = midlet.readBytes(68401, 14);
		tileFlags = midlet.readShorts(67260, 256);
		levelBaseIds = midlet.readBytes(68288, 16);
		levelOffsets = midlet.readInts(67900, 128);
		// Pickup image table, held in the local ints and used only by the loop that follows.
		ints = midlet.readInts(68028, 128);
		objectSpecs = midlet.readInts(68156, 132);
		ruleTable = midlet.readBytes(68415, 58);
		pickupImages = new Image[16];
		for (int i = 0; i < 16; ++i)
			if (i == 0 || ints[i << 1] != ints[(i << 1) - 2])
				pickupImages[i] = midlet.loadImage(ints[i << 1], ints[(i << 1) + 1]);
			else
				pickupImages[i] = pickupImages[i - 1];
		// objectSpecs rows are three ints, so offset and length sit at 3i and 3i + 1.
		objectImages = new Image[11];
		for (int i = 0; i < 11; ++i)
			if (objectSpecs[(i * 3) + 1] != 0)
				objectImages[i] = midlet.loadImage(objectSpecs[i * 3], objectSpecs[(i * 3) + 1]);
		skyImage = midlet.loadImage(3374, 714);
		sunImage = midlet.loadImage(4088, 244);
		healthBarImage = midlet.loadImage(3152, 222);
		borderImage = midlet.loadImage(56448, 365);
		flashImages = new Image[2];
		flashImages[0] = midlet.loadImage(58463, 150);
		flashImages[1] = midlet.loadImage(58613, 148);
		targetImage = midlet.loadImage(58302, 161);
		panelImage = midlet.loadImage(56813, 1489);
		slotImageA = midlet.loadImage(58761, 160);
		slotImageB = midlet.loadImage(58921, 159);
		slotImageC = midlet.loadImage(59080, 159);
		slotImageD = midlet.loadImage(59239, 160);
		iconImage = midlet.loadImage(59399, 164);
		counterImage = midlet.loadImage(51885, 239);
	}

	/**
	 * Executes one instruction at scriptPos: the opcode byte, then its operands in the order read.
	 * Unknown opcodes consume only their opcode byte. It serves both the setup section in
	 * loadLevel() and event scripts in triggerEvents(), and op 28 can call triggerEvents() from
	 * inside a script.
	 */
	public final void runScriptOp()
	{
		switch (readUByte())
		{
			case 5:
			{
				int index = readUByte();
				int width = readUByte();
				int height = readUByte();
				byte[] layer1;
				byte[] layer2;
				byte[] layer3;
				// Actor 0 is unpacked from resources; any other index takes its three width *
				// height layers inline from the script.
				if (index != 0)
				{
					layer1 = new byte[width * height];
					layer2 = new byte[width * height];
					layer3 = new byte[width * height];
					for (int i = 0; i < width * height; ++i)
						layer1[i] = (byte) readByte();
					for (int i = 0; i < width * height; ++i)
						layer2[i] = (byte) readByte();
					for (int i = 0; i < width * height; ++i)
						layer3[i] = (byte) readByte();
				}
				else
				{
					// run-length packed layers: a value above 127 is followed by a repeat count
					int[] ints = midlet.readInts(67516, 384);
					layer1 = new byte[width * height];
					// Six ints per level locate the three packed layers as offset/length pairs.
					byte[] packed1 = midlet.readBytes(ints[levelIndex * 6], ints[(levelIndex * 6) + 1]);
					int readPos1 = 0;
					int writePos1 = 0;
					unpack1:
					while (readPos1 < packed1.length)
					{
						byte value;
						// Both forms store tile + 1. For a run, (byte)(value + 127) maps 0x80 to
						// -1 and 0x85 to 4, and the next byte plus one is the count, so 0x85 0x02
						// writes three 4s. A literal 0 gives -1 (empty) and 5 gives 4.
						if (((value = packed1[readPos1++]) & 0xff) > 127)
						{
							byte repeated = (byte) (value + 127);
							int remaining = (packed1[readPos1++] & 0xff) + 1;
							while (true)
							{
								if (remaining-- == 0)
									continue unpack1;
								layer1[writePos1++] = repeated;
							}
						}
						layer1[writePos1++] = (byte) (value - 1);
					}
					layer2 = new byte[width * height];
					byte[] packed2 = midlet.readBytes(ints[(levelIndex * 6) + 2], ints[(levelIndex * 6) + 3]);
					int readPos2 = 0;
					int writePos2 = 0;
					unpack2:
					while (readPos2 < packed2.length)
					{
						byte value;
						if (((value = packed2[readPos2++]) & 0xff) > 127)
						{
							byte repeated = (byte) (value + 127);
							int remaining = (packed2[readPos2++] & 0xff) + 1;
							while (true)
							{
								if (remaining-- == 0)
									continue unpack2;
								layer2[writePos2++] = repeated;
							}
						}
						layer2[writePos2++] = (byte) (value - 1);
					}
					layer3 = new byte[width * height];
					byte[] packed3 = midlet.readBytes(ints[(levelIndex * 6) + 4], ints[(levelIndex * 6) + 5]);
					int readPos3 = 0;
					int writePos3 = 0;
					unpack3:
					while (readPos3 < packed3.length)
					{
						byte value;
						if (((value = packed3[readPos3++]) & 0xff) > 127)
						{
							byte repeated = (byte) (value + 127);
							int remaining = (packed3[readPos3++] & 0xff) + 1;
							while (true)
							{
								if (remaining-- == 0)
									continue unpack3;
								layer3[writePos3++] = repeated;
							}
						}
						layer3[writePos3++] = (byte) (value - 1);
					}
					// actors is null only right after loadLevel(), so this runs once per level,
					// and op 5 for actor 0 must come before any other actor because the array is
					// created here. Each layer-one tile with tileFlags bit 2 becomes its own 1x1
					// actor at (column << 8, row << 8), is cleared from the map, and is placed
					// after the staticActorCount script-defined slots.
					if (actors == null)
					{
						int actorCount = staticActorCount;
						for (int i = 0; i < layer1.length; ++i)
						{
							if (layer1[i] != -1 && (tileFlags[layer1[i]] & 2) != 0)
								++actorCount;
						}
						actors = new SpriteFrame[actorCount];
						if (actorCount != staticActorCount)
						{
							int next = staticActorCount;
							byte[] tiles;
							byte[] emptyTiles = {-1};
							for (int i = 0; i < layer1.length; ++i)
							{
								if (layer1[i] != -1 && (tileFlags[layer1[i]] & 2) != 0)
								{
									tiles = new byte[] {layer1[i]};
									actors[next++] = new SpriteFrame(i % width << 8, i / width << 8, 1, 1, tiles, emptyTiles, emptyTiles);
									layer1[i] = -1;
								}
							}
						}
					}
				}
				// Tile 17 becomes 23-27 one time in eight, an empty layer-one cell of actor 0
				// becomes 9 one time in sixteen where layer two is empty or lacks 0x80, and
				// layer-two tile 28 becomes 38-42 one time in sixteen. randomInt is called only
				// when the earlier tests pass, so reordering them changes the result.
				random.setSeed(levelIndex);
				for (int i = 0; i < width * height; ++i)
				{
					if (layer1[i] == 17 && randomInt(8) == 0)
						layer1[i] = (byte) (23 + randomInt(5));
					if (layer1[i] == -1 && randomInt(16) == 0 && index == 0 && (layer2[i] == -1 || (tileFlags[layer2[i]] & 0x80) == 0))
						layer1[i] = 9;
					if (layer2[i] == 28 && randomInt(16) == 0)
						layer2[i] = (byte) (38 + randomInt(5));
				}
				actors[index] = new SpriteFrame(readShort(), readShort(), width, height, layer1, layer2, layer3);
				// A byte of -1 ends the record; any other byte is the high byte of clipLeft, so
				// the position steps back before four clip shorts are read.
				if (readByte() != -1)
				{
					--scriptPos;
					actors[index].clipLeft = readShort();
					actors[index].clipTop = readShort();
					actors[index].clipRight = readShort();
					actors[index].clipBottom = readShort();
				}
				break;
			}
			// Places the player: actor, x, y, then a facing byte mapped by 1 - ((b + 1) >> 1), so
			// 1 gives pose 0 and -1 gives pose 1. The -10000 marker makes the next updateCamera()
			// jump.
			case 11:
				playerActor = readUByte();
				playerX = readShort();
				playerY = readShort();
				playerAnim = 1 - (readByte() + 1 >> 1);
				animFrame = 0;
				walkTicks = 0;
				reachSteps = 0;
				cameraX = -10000;
				break;
			case 12:
				// Percentage of 1024: an operand of 50 adds 512 and -25 removes 256; the clamp to
				// 1..1024 means a script alone never empties health.
				health += (readByte() << 10) / 100;
				if (health < 1)
				{
					health = 1;
					break;
				}
				if (health > 1024)
					health = 1024;
				break;
			case 13:
				weapon = -1;
				ammo = 0;
				for (int i = 0; i < 32; ++i)
					inventory[i] = -1;
				break;
			// Removes the first slot holding the item; setting i to 32 ends the loop after one
			// match.
			case 15:
			{
				byte item = (byte) readUByte();
				for (int i = 0; i < 32; ++i)
				{
					if (inventory[i] == item)
					{
						inventory[i] = -1;
						i = 32;
					}
				}
				break;
			}
			case 16:
			{
				int index = readUByte();
				pickupSpecs[index * 4] = readByte();
				pickupSpecs[(index * 4) + 1] = readUByte();
				pickupSpecs[(index * 4) + 2] = readShort();
				pickupSpecs[(index * 4) + 3] = readShort();
				break;
			}
			// Sets type, actor, x, y, step and switch index; state and vertical speed keep their
			// values.
			case 17:
			{
				int index = readUByte();
				objectStates[index * 8] = readByte();
				objectStates[(index * 8) + 1] = readUByte();
				objectStates[(index * 8) + 2] = readShort();
				objectStates[(index * 8) + 3] = readShort();
				objectStates[(index * 8) + 4] = readByte();
				objectStates[(index * 8) + 5] = readByte();
				break;
			}
			// Stores an object's off and on conditions, each as a length byte followed by the
			// bytes, the form evaluateCondition(..., 0) reads.
			case 18:
			{
				int index = readUByte();
				int offLength = readUByte();
				conditionScripts[index << 1] = new byte[offLength + 1];
				conditionScripts[index << 1][0] = (byte) offLength;
				for (int i = 0; i < offLength; ++i)
					conditionScripts[index << 1][i + 1] = (byte) readUByte();
				int onLength = readUByte();
				conditionScripts[(index << 1) + 1] = new byte[onLength + 1];
				conditionScripts[(index << 1) + 1][0] = (byte) onLength;
				for (int i = 0; i < onLength; ++i)
					conditionScripts[(index << 1) + 1][i + 1] = (byte) readUByte();
				break;
			}
			case 19:
				neededItem = readByte();
				break;
			case 22:
				messageBox = new TextWidget(midlet);
				// Text ids are offset by the level's base id from levelBaseIds; ops 22 and 24
				// differ only in setTextFromPool's second argument.
				messageBox.setTextFromPool((levelBaseIds[levelIndex] & 0xff) + readUByte(), 3, 144);
				midlet.consumeKey();
				break;
			case 23:
				leftHeld =
						rightHeld =
								upHeld =
										downHeld =
												actionHeld =
														weaponsHeld = false;
				midlet.consumeKey();
				break;
			case 24:
				messageBox = new TextWidget(midlet);
				messageBox.setTextFromPool((levelBaseIds[levelIndex] & 0xff) + readUByte(), 2, 144);
				midlet.consumeKey();
				break;
			case 25:
				timers[readUByte()] = (short) readUShort();
				break;
			// Gives an actor a path; length 0 keeps the current path and only sets the moving
			// flag. Byte 0 is 1 for a looping path, then each point is x and y as two bytes each
			// plus the ticks to the next point.
			case 26:
			{
				int index = readUByte();
				int length = readUByte();
				if (length != 0)
				{
					actors[index].tickTimer = 0;
					actors[index].path = new byte[length];
					for (int i = 0; i < length; ++i)
						actors[index].path[i] = (byte) readUByte();
				}
				actors[index].moving = readUByte() == 1;
				break;
			}
			case 27:
				cutsceneX = readUShort();
				cutsceneY = readUShort();
				cutsceneTimer = readUByte();
				break;
			// For 0x280 types the step runs 0-4 while extending and 8-12 while retracting, and is
			// shown as min(step, 12 - step). It is mirrored into 0-6, then kept for state 1 or
			// stored as 12 - step for state 0, so a step of 8 (shown as 4) becomes 4 or stays 8.
			case 28:
			{
				int index = readUByte();
				int state = readUByte();
				if ((objectSpecs[objectStates[index * 8] * 3 + 2] & 0x280) != 0)
				{
					int step = objectStates[(index * 8) + 4];
					if (step > 6)
						step = 12 - step;
					objectStates[(index * 8) + 4] = state == 1 ? step : 12 - step;
					break;
				}
				// Other types act only on a real change: with a switch index the switch takes the
				// state and event type 2 fires; without one, 0x20 types restart their counter at
				// -1.
				if (objectStates[(index * 8) + 6] != state)
				{
					objectStates[(index * 8) + 6] = state;
					if (objectStates[(index * 8) + 5] != -1)
					{
						switchStates[objectStates[(index * 8) + 5]] = (byte) state;
						triggerEvents(2, objectStates[(index * 8) + 5]);
						break;
					}
					if ((objectSpecs[objectStates[index * 8] * 3 + 2] & 0x20) != 0)
						objectStates[(index * 8) + 4] = -1;
				}
				break;
			}
			case 29:
			{
				int index = readUByte();
				enemyStates[(index * 9) + 0] = readByte();
				enemyStates[(index * 9) + 1] = readUByte();
				enemyStates[(index * 9) + 2] = readShort();
				enemyStates[(index * 9) + 3] = readShort();
				enemyStates[(index * 9) + 4] = readByte();
				// Hit points start at enemySpecs[kind * 7]; cooldown, pose and patrol keep their
				// values, and a zero patrol slot forces a fresh range scan.
				enemyStates[(index * 9) + 5] = enemySpecs[enemyStates[index * 9] * 7];
				break;
			}
			// Starts a collapse that update() runs for 40 ticks. A pickup index other than -1
			// becomes kind 4 on this actor, at x 0 or 256 depending on playerX and y 128.
			case 30:
			{
				int index = readUByte();
				int pickup = readByte();
				actors[index].collapseTicks = 1;
				actors[index].collapsePickup = (byte) pickup;
				if (pickup != -1)
				{
					pickupSpecs[pickup * 4] = 4;
					pickupSpecs[(pickup * 4) + 1] = index;
					pickupSpecs[(pickup * 4) + 2] = playerX < actors[index].frameX ? 0 : 256;
					pickupSpecs[(pickup * 4) + 3] = 128;
				}
				break;
			}
			default:
				break;
		}
	}

	public final int readUByte()
	{
		return readByte() & 0xff;
	}

	public final int readByte()
	{
		return scriptCode[scriptPos++];
	}

	public final int readUShort()
	{
		// Big-endian: high byte first.
		return (scriptCode[scriptPos++] & 0xff) << 8 | scriptCode[scriptPos++] & 0xff;
	}

	public final int readShort()
	{
		int value = readUShort();
		// Values above 49151 become negative, so the range is -16384..49151: 0xFFFF reads as -1,
		// 0xC000 as -16384, and 0xBFFF stays 49151.
		return value > 49151 ? value - 65536 : value;
	}

	/**
	 * Resets per-level state and parses levelIndex's block. A 13-byte header holds the static
	 * actor count, offset-table size, starts of the zone, event and main sections (counted from
	 * the header's end), and counts of enemies, pickups, switches, objects and timers; each table
	 * gets -1 in its kind slot. The setup section runs, the three sections are copied out, the
	 * trailing offset table is read, and scriptCode switches to the main section so scriptOffsets
	 * index into it.
	 */
	public final void loadLevel()
	{
		cutsceneTimer = -1;
		useTarget = -1;
		pendingTarget = -1;
		selectedSlot = playerPixelY = transitionTicks = fadeTicks = elapsedTicks = 0;
		inMenu = warned = weaponsDrawn = showFlash = leftHeld = rightHeld = upHeld = downHeld = actionHeld = weaponsHeld = idle = false;
		scriptCode = midlet.readBytes(levelOffsets[levelIndex << 1], levelOffsets[(levelIndex << 1) + 1]);
		// Null tells op 5 to create the actor array while building actor 0.
		actors = null;
		scriptPos = 0;
		staticActorCount = readUByte();
		int offsetCount = readByte();
		int zoneStart = readShort();
		int eventStart = readShort();
		int mainStart = readShort();
		int enemyCount = readByte();
		if (enemyCount != 0)
		{
			enemyStates = new int[enemyCount * 9];
			for (int i = 0; i < enemyCount; ++i)
				enemyStates[i * 9] = -1;
		}
		else
			enemyStates = null;
		int pickupCount = readByte();
		if (pickupCount != 0)
		{
			pickupSpecs = new int[pickupCount * 4];
			for (int i = 0; i < pickupCount; ++i)
				pickupSpecs[i * 4] = -1;
		}
		else
			pickupSpecs = null;
		int switchCount = readByte();
		if (switchCount != 0)
			switchStates = new byte[switchCount];
		else
			switchStates = null;
		int objectCount = readByte();
		// Each enemy gets one extra object slot at the end of objectStates for its projectile.
		if (enemyStates != null)
			objectCount += enemyStates.length / 9;
		if (objectCount != 0)
		{
			objectStates = new int[objectCount * 8];
			for (int i = 0; i < objectCount; ++i)
				objectStates[i * 8] = -1;
			conditionScripts = new byte[objectCount << 1][];
		}
		else
			objectStates = null;
		int timerCount = readByte();
		if (timerCount != 0)
		{
			timers = new short[timerCount];
			for (int i = 0; i < timerCount; ++i)
				timers[i] = -1;
		}
		else
			timers = null;
		// The setup section ends where the zone section starts.
		while (scriptPos < zoneStart + 13)
			runScriptOp();
		zoneScripts = new byte[eventStart - zoneStart];
		System.arraycopy(scriptCode, zoneStart + 13, zoneScripts, 0, zoneScripts.length);
		eventScripts = new byte[mainStart - eventStart];
		System.arraycopy(scriptCode, eventStart + 13, eventScripts, 0, eventScripts.length);
		// The main section runs from mainStart + 13 to the offset table, two bytes per entry at
		// the very end: a 500-byte block with mainStart 300 and 4 offsets gives 500 - 300 - 13 - 8
		// = 179 bytes from position 313.
		mainScript = new byte[scriptCode.length - mainStart - 13 - (offsetCount << 1)];
		System.arraycopy(scriptCode, scriptCode.length - mainScript.length - (offsetCount << 1), mainScript, 0, mainScript.length);
		if (offsetCount != 0)
		{
			scriptPos = scriptCode.length - (offsetCount << 1);
			scriptOffsets = new short[offsetCount];
			for (int i = 0; i < offsetCount; ++i)
				scriptOffsets[i] = (short) readUShort();
		}
		scriptCode = mainScript;
		updateCamera();
		// Fires event type 0 so events tied to the starting cell run at once.
		triggerEvents(0, -1);
	}

	/**
	 * Aims the view so the player sits mid-screen: 938 units is about 88 pixels at 24 per 256,
	 * half the 176-pixel width. Y is capped at actor 0's height less 1376 units (129 pixels, the
	 * play band between y 40 and 168). After the -10000 marker it jumps; otherwise each call
	 * closes half the gap, so 100 becomes 50, then 25.
	 */
	public final void updateCamera()
	{
		int targetX = playerX + actors[playerActor].frameX - 938;
		int targetY = playerY + actors[playerActor].frameY - 810;
		int maxY = (actors[0].frameHeight << 8) - 1376;
		if (targetY > maxY)
			targetY = maxY;
		if (cameraX == -10000)
		{
			cameraX = targetX;
			cameraY = targetY;
		}
		else
		{
			cameraX = targetX + cameraX >> 1;
			cameraY = targetY + cameraY >> 1;
		}
	}

	/**
	 * Paints one frame in layers: two colour bands, a repeating sky and the sun, every actor's
	 * tiles with pickups before the last actor, enemies, objects, the player with marker and
	 * flash, borders, health bar, ammo counter, level-0 timer, the menu or message box, and fade
	 * bars. A world point is drawn at (world * 24 >> 8) + baseX/baseY.
	 */
	public final void drawWorld(Graphics gfx)
	{
		// Only the sub-tile part of the camera sets these; baseX/baseY below subtract the
		// whole-tile part, so tile edges fall on whole pixels.
		int offsetX = -((cameraX & 0xff) * 24 >> 8);
		int offsetY = -((cameraY & 0xff) * 24 >> 8) + 40;
		// Collapsing actors shake the view: one without a pickup adds 1 below tick 30, one with a
		// pickup adds 4 from tick 20; the sum is the jitter in pixels each way.
		int shake = 0;
		for (int i = 0; i < actors.length; ++i)
		{
			if (actors[i].collapseTicks != 0)
				shake += actors[i].collapsePickup == -1 ? (actors[i].collapseTicks < 30 ? 1 : 0) : (actors[i].collapseTicks >= 20 ? 4 : 0);
		}
		if (shake != 0 && transitionTicks == 0)
		{
			offsetX += randomInt((shake << 1) + 1) - shake;
			offsetY += randomInt((shake << 1) + 1) - shake;
			// Keeps the jitter from lifting the map's bottom edge above y 168.
			int minY = 168 - actors[0].frameHeight * 24 + ((cameraY & ~0xff) * 24 >> 8);
			if (offsetY < minY)
				offsetY = minY;
		}
		gfx.setColor(7842491);
		gfx.fillRect(0, 40, 176, 64);
		gfx.setColor(15645525);
		gfx.fillRect(0, 104, 176, 64);
		// The sky scrolls at half the tile speed (>> 9 instead of >> 8); the loops bring skyX into
		// [-width, 0] and repeat the image across the screen.
		int skyX = -cameraX * 24 >> 9;
		while (skyX < -skyImage.getWidth())
			skyX += skyImage.getWidth();
		while (skyX > 0)
			skyX -= skyImage.getWidth();
		while (skyX < 176)
		{
			gfx.setColor(0);
			gfx.drawImage(skyImage, skyX, 208 - skyImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			skyX += skyImage.getWidth();
		}
		// The sun's x depends only on levelIndex: (s * s + levelIndex) & 0x7f with s = levelIndex
		// + 40 picks one of 128 spots across 88 pixels from 44. Level 0 gives 1600 & 127 = 64,
		// centring it at x 88.
		int sunSeed = levelIndex + 40;
		gfx.drawImage(sunImage, 44 + (88 * (sunSeed * sunSeed + levelIndex & 0x7f) >> 7) - (sunImage.getWidth() >> 1),
				65 - (sunImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		int baseX = offsetX - ((cameraX & ~0xff) * 24 >> 8);
		int baseY = offsetY - ((cameraY & ~0xff) * 24 >> 8);
		for (int a = 0; a < actors.length; ++a)
		{
			// pickups are drawn just before the last actor layer
			if (a == actors.length - 1)
			{
				// Tile drawing leaves the clip on a single cell, so it is reset before pickups.
				gfx.setClip(0, 0, 176, 208);
				if (pickupSpecs != null)
				{
					for (int p = 0; p < pickupSpecs.length; p += 4)
					{
						int type = pickupSpecs[p];
						if (type != -1)
						{
							// Pickup coordinates are relative to their actor; the image stands on
							// the point, centred on x. Kind 4 at a 128-aligned x gets six random
							// pixels 13 pixels above it each frame.
							int px = ((pickupSpecs[p + 2] + actors[pickupSpecs[p + 1]].frameX) * 24 >> 8) + baseX;
							int py = ((pickupSpecs[p + 3] + actors[pickupSpecs[p + 1]].frameY) * 24 >> 8) + baseY;
							if (px > -16 && py > -16 && px < 192 && py < 224)
							{
								gfx.drawImage(pickupImages[type], px - (pickupImages[type].getWidth() >> 1),
										py - pickupImages[type].getHeight(), Graphics.TOP | Graphics.LEFT);
								if (type == 4 && (pickupSpecs[p + 2] & 0x7f) == 0)
								{
									for (int s = 0; s < 6; ++s)
									{
										int sparkX = px + randomInt(5) - 2;
										int sparkY = py - 13 + randomInt(3) - 1;
										gfx.setColor(16744448 + randomInt(127) * 513);
										gfx.drawLine(sparkX, sparkY, sparkX, sparkY);
									}
								}
							}
						}
					}
				}
			}
			int frameX = actors[a].frameX;
			int frameY = actors[a].frameY;
			// A falling tile replaces the actor's layers with a 2x2 spread of that tile, each
			// piece showing one quarter.
			int cols = actors[a].fallingTile != -1 ? 2 : actors[a].frameWidth;
			int rows = actors[a].fallingTile != -1 ? 2 : actors[a].frameHeight;
			int clipLeft = (actors[a].clipLeft * 24 >> 8) + baseX;
			int clipTop = (actors[a].clipTop * 24 >> 8) + baseY;
			int clipRight = (actors[a].clipRight * 24 >> 8) + baseX;
			int clipBottom = (actors[a].clipBottom * 24 >> 8) + baseY;
			// fall counts ticks since the drop at collapse tick 20. Rows move by fall * fall / 2 -
			// fall * (6 - 4 * row) pixels and columns spread by (3 + 3 * row) per tick each way;
			// at fall 2 the top row is 10 pixels up and the bottom row 2.
			int fall = actors[a].collapseTicks - 20;
			int tileY = (frameY * 24 >> 8) + baseY;
			int row = 0;
			int tile = 0;
			while (row < rows)
			{
				if (actors[a].fallingTile != -1)
					tileY = (frameY * 24 >> 8) + baseY + (fall * fall >> 1) - fall * (6 - row * 4);
				// Rows outside y 16..168 are skipped, but tile still advances by the row width to
				// stay in step with the layer arrays.
				if (tileY > 16 && tileY < 168)
				{
					int tileX = (frameX * 24 >> 8) + baseX;
					int col = 0;
					while (col < cols)
					{
						if (actors[a].fallingTile != -1)
							tileX = (frameX * 24 >> 8) + baseX + ((col << 1) - 1) * fall * (3 + row * 3);
						if (tileX > -24 && tileX < 176)
						{
							// High nibble picks tileImages, bits 0-1 the 24-pixel column and bits
							// 2-3 the row of a 4x4 sheet, drawn by clipping to the cell and
							// shifting the sheet; tile 0x16 is image 1, column 2, row 1.
							byte front = actors[a].fallingTile != -1 ? actors[a].fallingTile : actors[a].frontTiles[tile];
							byte back = actors[a].fallingTile != -1 ? -1 : actors[a].backTiles[tile];
							// cut is the mask plus one, so 0 means uncut; bits 1, 2, 4 and 8 mark
							// the top-left, top-right, bottom-left and bottom-right quarters as
							// cut away, as in findBlockingTile(). Falling pieces use 15 minus one
							// bit, leaving one quarter.
							int cut = (actors[a].fallingTile != -1 ? 14 - (1 << col + (row << 1)) : actors[a].cutMasks[tile]) + 1;
							gfx.setClip(tileX, tileY, 24, 24);
							// The back tile is drawn only where it can show: no front tile, a
							// front tile with 0x80, or a cut front tile.
							if (back != -1 && (front == -1 || (tileFlags[front] & 0x80) != 0 || cut != 0))
								gfx.drawImage(tileImages[back >> 4], tileX - 24 * (back & 3), tileY - 24 * (back >> 2 & 3), Graphics.TOP | Graphics.LEFT);
							if (front != -1)
							{
								// Only a fully cut half narrows the clip: bits 1 and 4 (left half)
								// move the 12-pixel strip right, bits 1 and 2 (top half) move it
								// down; other patterns keep the whole cell.
								if (cut != 0)
									gfx.setClip(tileX + ((cut & 5) == 5 ? 12 : 0), tileY + ((cut & 3) == 3 ? 12 : 0),
											(cut & 5) != 5 && (cut & 0xa) != 10 ? 24 : 12,
											(cut & 3) != 3 && (cut & 0xc) != 12 ? 24 : 12);
								// Clip bounds from op 5 further limit front tiles; equal left and
								// right mean none were given.
								if (clipLeft != clipRight)
									gfx.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
								gfx.drawImage(tileImages[front >> 4], tileX - 24 * (front & 3), tileY - 24 * (front >> 2 & 3), Graphics.TOP | Graphics.LEFT);
							}
						}
						++col;
						++tile;
						tileX += 24;
					}
				}
				else
					tile += cols;
				++row;
				tileY += 24;
			}
		}
		// Each sheet holds one pose's frames side by side; image (pose + kind * 3) * 2 is used for
		// direction 1 and the next, mirrored one for -1, whose frame order is reversed. The clip
		// is one frame wide, centred on x, standing on the point.
		if (enemyStates != null)
		{
			for (int e = 0; e < enemyStates.length; e += 9)
			{
				int kind = enemyStates[e];
				if (kind != -1)
				{
					int ex = ((enemyStates[e + 2] + actors[enemyStates[e + 1]].frameX) * 24 >> 8) + baseX;
					int ey = ((enemyStates[e + 3] + actors[enemyStates[e + 1]].frameY) * 24 >> 8) + baseY;
					if (ex > -16 && ey > -16 && ex < 192 && ey < 224)
					{
						int pose = enemyStates[e + 7] >> 4;
						byte frames = enemySpecs[kind * 7 + 4 + pose];
						int frame = enemyStates[e + 7] & 0xf;
						int rawFrame = frame;
						int sprite = pose + kind * 3 << 1;
						if (enemyStates[e + 4] == -1)
						{
							frame = frames - 1 - frame;
							++sprite;
						}
						gfx.setClip(ex - (spriteImages[sprite].getWidth() >> 1) / frames, ey - spriteImages[sprite].getHeight(),
								spriteImages[sprite].getWidth() / frames, spriteImages[sprite].getHeight());
						gfx.drawImage(spriteImages[sprite], ex - (1 + (frame << 1)) * (spriteImages[sprite].getWidth() >> 1) / frames,
								ey - spriteImages[sprite].getHeight(), Graphics.TOP | Graphics.LEFT);
						// Kind 0 gets a head from images 12, 14 or 16 by (levelIndex + enemy
						// index) % 3, plus one when mirrored. In poses 0 and 1 raw frames 0, 1, 2
						// put it 24, 23, 23 pixels up; pose 2 lowers it 3 pixels per frame.
						if (kind == 0)
						{
							int headY;
							if (pose != 2)
								headY = 24 - (rawFrame % 3 + 2) / 3;
							else
								headY = 24 - 3 * rawFrame;
							int head = 6 + (levelIndex + e / 9) % 3 << 1;
							int flip = enemyStates[e + 4] == -1 ? 1 : 0;
							gfx.drawImage(spriteImages[head + flip], ex - 5 - enemyStates[e + 4] * 2, ey - headY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		if (objectStates != null)
		{
			for (int o = 0; o < objectStates.length; o += 8)
			{
				int type = objectStates[o];
				if (type != -1)
				{
					int ox = ((objectStates[o + 2] + actors[objectStates[o + 1]].frameX) * 24 >> 8) + baseX;
					int oy = ((objectStates[o + 3] + actors[objectStates[o + 1]].frameY) * 24 >> 8) + baseY;
					if (ox > -16 && oy > -16 && ox < 192 && oy < 224)
					{
						// Flags are tested in this order: 8 draws only a short line while off,
						// 0x100 the whole image, 1 a quarter of a 2x2 sheet, 0x44 a half by
						// direction, 0x20 one of four frames, 0x80 a slice growing a quarter per
						// step.
						int flags = objectSpecs[type * 3 + 2];
						if ((flags & 8) != 0)
						{
							if (objectStates[o + 6] == 0)
							{
								gfx.setClip(0, 0, 176, 208);
								gfx.setColor(0);
								gfx.drawLine(ox - 6 + 1, oy - 1, ox + 6 - 1, oy - 1);
							}
						}
						else if (objectImages[type] != null)
						{
							if ((flags & 0x100) != 0)
							{
								gfx.setClip(ox - (objectImages[type].getWidth() >> 1), oy - objectImages[type].getHeight(),
										objectImages[type].getWidth(), objectImages[type].getHeight());
								gfx.drawImage(objectImages[type], ox - (objectImages[type].getWidth() >> 1),
										oy - objectImages[type].getHeight(), Graphics.TOP | Graphics.LEFT);
							}
							else if ((flags & 1) != 0)
							{
								// A step of 1 gives (1 - 1) >> 1 = 0 and a clip at ox; -1 gives
								// -1, half a width left. The row is (3 - step) >> 1, 1 or 2 halves
								// up, and the state shifts the sheet half a width.
								gfx.setClip(ox + (objectImages[type].getWidth() >> 1) * (objectStates[o + 4] - 1 >> 1),
										oy - (objectImages[type].getHeight() >> 1), objectImages[type].getWidth() >> 1,
										objectImages[type].getHeight() >> 1);
								gfx.drawImage(objectImages[type],
										ox + (objectImages[type].getWidth() >> 1) * (objectStates[o + 4] - 1 >> 1)
												- (objectImages[type].getWidth() >> 1) * objectStates[o + 6],
										oy - (objectImages[type].getHeight() >> 1) * (3 - objectStates[o + 4] >> 1), Graphics.TOP | Graphics.LEFT);
							}
							else if ((flags & 0x44) != 0)
							{
								gfx.setClip(ox - (objectImages[type].getWidth() >> 1), oy - (objectImages[type].getHeight() >> 2),
										objectImages[type].getWidth(), objectImages[type].getHeight() >> 1);
								// (1 - step) >> 1 is 0 for direction 1 and 1 for -1, which raises
								// the image by half its height.
								gfx.drawImage(objectImages[type], ox - (objectImages[type].getWidth() >> 1),
										oy - (objectImages[type].getHeight() >> 2)
												- (objectImages[type].getHeight() >> 1) * (1 - objectStates[o + 4] >> 1), Graphics.TOP | Graphics.LEFT);
							}
							else if ((flags & 0x20) != 0)
							{
								// While on, the next type's image is used; the frame is step & 3,
								// each a quarter of the width.
								if (objectStates[o + 6] == 1)
									++type;
								gfx.setClip(ox - (objectImages[type].getWidth() >> 3), oy - objectImages[type].getHeight(),
										objectImages[type].getWidth() >> 2, objectImages[type].getHeight());
								gfx.drawImage(objectImages[type],
										ox - (objectImages[type].getWidth() >> 3) - (objectImages[type].getWidth() >> 2) * (objectStates[o + 4] & 3),
										oy - objectImages[type].getHeight(), Graphics.TOP | Graphics.LEFT);
							}
							else if ((flags & 0x80) != 0)
							{
								// Steps above 6 mirror to 12 - step, giving heights of 0 to 4
								// quarters; step 0 draws nothing.
								int step = objectStates[o + 4];
								if (step > 6)
									step = 12 - step;
								if (step != 0)
								{
									int visible = objectImages[type].getHeight() * step >> 2;
									gfx.setClip(ox - (objectImages[type].getWidth() >> 1), oy - visible,
											objectImages[type].getWidth(), visible);
									gfx.drawImage(objectImages[type], ox - (objectImages[type].getWidth() >> 1), oy - visible, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					}
				}
			}
		}
		// The sprite box comes from animTable and stands on the player's point, centred on x; the
		// branches nudge it per pose and facing. Pose 26 rises by animFrame squared, and poses
		// 18/58 rise 0, 13, 17 or 20 pixels, so their animFrame must stay within 0..3.
		byte spriteWidth = animTable[(playerAnim >> 1) * 6 + 4];
		byte spriteHeight = animTable[(playerAnim >> 1) * 6 + 5];
		int spriteX = ((playerX + actors[playerActor].frameX) * 24 >> 8) - (spriteWidth >> 1) + baseX;
		int spriteY = ((playerY + actors[playerActor].frameY) * 24 >> 8) - spriteHeight + baseY;
		if ((playerAnim & -2) != 18 && (playerAnim & -2) != 58)
		{
			if ((playerAnim & -2) == 26)
			{
				spriteY -= animFrame * animFrame;
				spriteX += 2 - (playerAnim & 1) * 4;
			}
			else if ((playerAnim & -2) != 20 && (playerAnim & -2) != 60)
			{
				if ((playerAnim & -2) != 22 && (playerAnim & -2) != 24)
				{
					if ((playerAnim & -2) == 48)
						spriteX += (1 - ((playerAnim & 1) << 1)) * 2;
					else if ((playerAnim & -2) == 52)
						spriteX += (1 - ((playerAnim & 1) << 1)) * (5 - (animFrame << 1));
					else if ((playerAnim & -2) == 40)
						spriteX -= (1 - ((playerAnim & 1) << 1)) * 4;
				}
				else
				{
					spriteY -= 12;
					spriteX += 4 - (playerAnim & 1) * 8;
				}
			}
			else
			{
				spriteY += 3;
				spriteX += 4 - (playerAnim & 1) * 8;
			}
		}
		else
		{
			spriteY -= (new int[] {0, 13, 17, 20})[animFrame];
			if ((playerAnim & -2) == 18)
				spriteX += (animFrame + 1) * (1 - (playerAnim & 1) * 2);
		}
		gfx.setClip(spriteX, spriteY, spriteWidth, spriteHeight);
		drawPlayerSprite(gfx, playerAnim, animFrame, spriteX, spriteY, spriteWidth, spriteHeight);
		gfx.setClip(0, 0, 176, 208);
		// The marker bobs one pixel in x and y with bits 0 and 1 of midlet.frameCount.
		if (useTarget != -1)
			gfx.drawImage(targetImage,
					spriteX + (spriteWidth - targetImage.getWidth() >> 1) - (midlet.frameCount & 1) + (playerAnim & 1) * 3,
					spriteY - targetImage.getHeight() - (midlet.frameCount >> 1 & 1) - 2, Graphics.TOP | Graphics.LEFT);
		// The flash lasts one frame because it is cleared after drawing; pose 48 draws it once 5
		// pixels down, other poses twice at 4 and 6.
		if (showFlash)
		{
			Image flashImage = flashImages[playerAnim & 1];
			if ((playerAnim & -2) == 48)
				gfx.drawImage(flashImage,
						spriteX + ((playerAnim & 1) == 1 ? -flashImage.getWidth() : spriteWidth),
						spriteY + 5, Graphics.TOP | Graphics.LEFT);
			else
			{
				gfx.drawImage(flashImage,
						spriteX + ((playerAnim & 1) == 1 ? -flashImage.getWidth() : spriteWidth),
						spriteY + 4, Graphics.TOP | Graphics.LEFT);
				gfx.drawImage(flashImage,
						spriteX + ((playerAnim & 1) == 1 ? -flashImage.getWidth() : spriteWidth),
						spriteY + 6, Graphics.TOP | Graphics.LEFT);
			}
			showFlash = false;
		}
		// Repeats the border image every third of its width, clipped to half its width, in two
		// rows ending at y 40 and two rows from y 168.
		for (int x = 0; x < 176; x += borderImage.getWidth() / 3)
		{
			gfx.setClip(x, 0, borderImage.getWidth() >> 1, 208);
			gfx.drawImage(borderImage, x - borderImage.getWidth() / 3, 40 - (borderImage.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(borderImage, x - borderImage.getWidth() * 2 / 3, 40 - borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(borderImage, x, 168, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(borderImage, x - borderImage.getWidth() / 3, 168 + borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		gfx.setClip(0, 0, 176, 208);
		// Damage can push health below zero; flooring it here keeps the bar width non-negative.
		if (health < 0)
			health = 0;
		// (w - 6) * (health + 1) - 1 >> 10 scales health over 1024: the bar is w - 6 pixels at
		// 1024, about half at 511 and 0 at 0.
		int barWidth = (healthBarImage.getWidth() - 6) * (health + 1) - 1 >> 10;
		gfx.setColor(12255283);
		gfx.drawLine(6, 12, 5 + barWidth, 12);
		gfx.setColor(11141154);
		gfx.fillRect(6, 13, barWidth, 3);
		gfx.setColor(10027025);
		gfx.drawLine(6, 16, 5 + barWidth, 16);
		gfx.drawImage(healthBarImage, 3, 3, Graphics.TOP | Graphics.LEFT);
		if (weapon != -1)
		{
			gfx.setColor(0);
			gfx.drawImage(counterImage, 174, 2, Graphics.TOP | Graphics.RIGHT);
			gfx.drawString(String.valueOf(ammo), 176 - counterImage.getWidth() - 4,
					2 + (counterImage.getHeight() - midlet.font.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
		}
		// The run timer shows only on level 0 outside training and turns red once a stored best
		// time is matched or passed.
		if (levelIndex == 0 && !training)
		{
			formatTime(elapsedTicks);
			int height = midlet.font.getHeight();
			int charWidth = midlet.font.charWidth('0');
			int boxX = 176 - 8 * charWidth + 7 >> 1;
			gfx.setColor(0);
			gfx.fillRect(boxX - 1, 0, 8 * charWidth + 9, height + 2);
			gfx.setColor(16777215);
			gfx.drawRect(boxX - 2, -1, 8 * charWidth + 10, height + 3);
			gfx.setFont(midlet.font);
			gfx.setColor(midlet.bestTime != 0 && elapsedTicks >= midlet.bestTime ? 16711680 : 16777215);
			int index = 0;
			int charX = boxX + (charWidth >> 1);
			while (index < 8)
			{
				gfx.drawChar(timeChars[index], charX, 2, Graphics.TOP | Graphics.HCENTER);
				++index;
				charX += charWidth + 1;
			}
		}
		if (inMenu)
			drawInventory(gfx, true);
		else if (messageBox != null)
			messageBox.paint(gfx, 0, 0);
		// Bars close in from all four edges toward a margin 16 pixels around the sprite. progress
		// goes 0..19 during a fade-out and 20 down to 1 during a fade-in; at 10 each bar covers
		// half the gap between its edge and that margin.
		if (fadeTicks != 0)
		{
			int progress = fadeTicks > 0 ? 20 - fadeTicks : -fadeTicks;
			gfx.setColor(0);
			int left;
			if ((left = (spriteX - 16) * progress / 20) > 0)
				gfx.fillRect(0, 0, left, 208);
			int top;
			if ((top = (spriteY - 16) * progress / 20) > 0)
				gfx.fillRect(0, 0, 176, top);
			int right;
			if ((right = (176 - spriteX - spriteWidth - 16) * progress / 20) > 0)
				gfx.fillRect(176 - right, 0, right, 208);
			int bottom;
			if ((bottom = (208 - spriteY - spriteHeight - 16) * progress / 20) > 0)
				gfx.fillRect(0, 208 - bottom, 176, bottom);
		}
	}

	/**
	 * Fills timeChars as MM:SS.hh with ten hundredths per tick; the hundredths digit is (t * t +
	 * t/2 + t/4 + t/8 + t/16) % 10. For 1234 ticks: 12340 + (1522756 + 1156) % 10 = 12342, shown
	 * as 02:03.42. Times cap at 99:59.99.
	 */
	public final void formatTime(int ticks)
	{
		int time = ticks * 100 / 10 + (ticks * ticks + (ticks >> 1) + (ticks >> 2) + (ticks >> 3) + (ticks >> 4)) % 10;
		if (time >= 600000)
			time = 599999;
		timeChars[0] = (char) (48 + time / 60000 % 10);
		timeChars[1] = (char) (48 + time / 6000 % 10);
		timeChars[2] = ':';
		timeChars[3] = (char) (48 + time / 1000 % 6);
		timeChars[4] = (char) (48 + time / 100 % 10);
		timeChars[5] = '.';
		timeChars[6] = (char) (48 + time / 10 % 10);
		timeChars[7] = (char) (48 + time % 10);
	}

	/**
	 * Draws the item menu inside messageBox: five boxes 26 pixels apart, the middle one framed
	 * twice with swapped colours, items drawn into them, and small line marks at both ends.
	 * nameBox and labelBox are built once and kept; callers null them to rebuild after the
	 * selection changes.
	 */
	public final void drawInventory(Graphics g, boolean hasTitle)
	{
		int x1 = 176 - messageBox.width >> 1;
		int y1 = 208 - messageBox.height >> 1;
		int y2 = y1 + 4 + midlet.font.getHeight();
		messageBox.paint(g, 0, 0);
		int itemsBefore = 0;
		for (int i = 0; i < selectedSlot; ++i)
		{
			if (inventory[i] != -1)
				++itemsBefore;
		}
		// Counting occupied slots before selectedSlot places the selected item in box 2: with two
		// items before it, the first lands in box 0; earlier items fall left of box 0 and are
		// skipped, and drawing stops after box 4.
		int slot = 2 - itemsBefore;
		int i = 0;
		while (i < 32 && slot < 5)
		{
			byte item;
			if ((item = inventory[i]) != -1)
			{
				if (slot >= 0)
					g.drawImage(pickupImages[item], 27 + slot * 26 + (18 - pickupImages[item].getWidth() >> 1),
							y2 + 6 + (18 - pickupImages[item].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
				++slot;
			}
			++i;
		}
		int box = 0;
		while (box < 5)
		{
			for (int edge = 0; edge < (box == 2 ? 2 : 1); ++edge)
			{
				g.setColor(box == 2 ? 16772778 : 12298854);
				g.drawLine(25 + box * 26 - edge, y2 + 4 - edge, 25 + (box + 1) * 26 - 6 + edge,
						y2 + 4 - edge);
				g.drawLine(25 + box * 26 - edge, y2 + 4 - edge, 25 + box * 26 - edge,
						y2 + 18 + 6 + edge);
				g.setColor(box == 2 ? 12298854 : 16772778);
				g.drawLine(25 + box * 26 + 1 - edge, y2 + 18 + 7 + edge, 25 + (box + 1) * 26 - 5 + edge,
						y2 + 18 + 7 + edge);
				g.drawLine(25 + (box + 1) * 26 - 5 + edge, y2 + 5 - edge,
						25 + (box + 1) * 26 - 5 + edge, y2 + 18 + 7 + edge);
			}
			++box;
		}
		g.setColor(12298854);
		g.drawLine(21, y2 + 11, 18, y2 + 14);
		g.drawLine(20, y2 + 13, 19, y2 + 14);
		g.drawLine(154, y2 + 11, 154, y2 + 16);
		g.drawLine(155, y2 + 12, 155, y2 + 13);
		g.drawLine(156, y2 + 13, 156, y2 + 13);
		g.setColor(16772778);
		g.drawLine(21, y2 + 13, 21, y2 + 18);
		g.drawLine(20, y2 + 16, 20, y2 + 17);
		g.drawLine(19, y2 + 16, 19, y2 + 16);
		g.drawLine(154, y2 + 18, 157, y2 + 15);
		g.drawLine(155, y2 + 16, 156, y2 + 15);
		if (nameBox == null)
		{
			nameBox = new TextWidget(midlet);
			// The item's name is pool text 48 + item.
			nameBox.setTextFromPool(48 + inventory[selectedSlot], 0, messageBox.width);
			nameBox.color = 0;
			if (!hasTitle)
				labelBox = null;
		}
		nameBox.paint(g, x1, y1 + 18 + 16 + midlet.font.getHeight());
		if (labelBox == null)
		{
			labelBox = new TextWidget(midlet);
			if (hasTitle)
			{
				labelBox.setTextFromPool(35, 0, messageBox.width);
			}
			else
			{
				// Without a title the label is a code built from the item: below 5, (item + 1) *
				// (item + 9) * 4528 / 100, otherwise item - 5 with 14 and 4632. Digits print as
				// hundreds, ones, tens, thousands, so item 0 gives 407 and the text GN4700.
				int item = inventory[selectedSlot];
				String prefix;
				int code;
				if (item < 5)
				{
					prefix = "GN";
					code = (item + 1) * (item + 9) * 4528 / 100;
				}
				else
				{
					item -= 5;
					prefix = "CX";
					code = (item + 1) * (item + 14) * 4632 / 100;
				}
				labelBox.setWrappedText(prefix + code / 100 % 10 + (code % 10) + (code / 10 % 10) +
						(code / 1000 % 10), 0, messageBox.width);
			}
			labelBox.color = 0;
		}
		labelBox.paint(g, x1, y1 + 4);
	}

	/**
	 * Draws up to two layers for a pose: the back sheet aligned to the sprite's bottom, the front
	 * sheet to its top. The facing bit picks image base or base + 1; odd images are mirrored
	 * sheets, so their frame is counted from the right. frameIndex wraps at the sheet's frame
	 * count.
	 */
	public final void drawPlayerSprite(Graphics g, int playerAnimIndex, int frameIndex, int x, int y, int frameWidth, int frameHeight)
	{
		byte backIndex = animTable[(playerAnimIndex >> 1) * 6 + 0];
		if (backIndex != -1)
		{
			int image = backIndex + (playerAnimIndex & 1);
			int frame = frameIndex % (backImages[image].getWidth() / frameWidth);
			if ((image & 1) == 1)
				frame = backImages[image].getWidth() / frameWidth - 1 - frame;
			g.drawImage(backImages[image], x - frame * frameWidth,
					y + frameHeight - backImages[image].getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		byte frontIndex = animTable[(playerAnimIndex >> 1) * 6 + 1];
		if (frontIndex == -1)
			return;
		int image = frontIndex + (playerAnimIndex & 1);
		int frame = frameIndex % (frontImages[image].getWidth() / frameWidth);
		if ((image & 1) == 1)
			frame = frontImages[image].getWidth() / frameWidth - 1 - frame;
		g.drawImage(frontImages[image], x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns the front tile at a point or -1, searching actors in index order and stopping at the
	 * first hit; the point is first moved 64 down. Non-player actors are taken at their path
	 * position skipMask ticks ahead, the player's actor at its current one. A tile counts only if
	 * the probed quarter is not cut away and it shares a bit with requiredFlags; a hit sets
	 * hitActor and hitOffsetX/Y.
	 */
	public final int findBlockingTile(int pixelX, int pixelY, int skipMask, int requiredFlags)
	{
		byte tile = -1;
		for (int a = 0; a < actors.length; ++a)
		{
			int x = pixelX;
			int y = pixelY + 64;
			int pos = actorPosition(a, a != playerActor ? skipMask : 0);
			int localX = x - (pos & 0xffff);
			int localY = y - (pos >> 16 & 0xffff);
			if (localX >= 0 && localY >= 0 && localX < actors[a].frameWidth << 8 &&
					localY < actors[a].frameHeight << 8)
			{
				int cell = (localY >> 8) * actors[a].frameWidth + (localX >> 8);
				tile = actors[a].frontTiles[cell];
				// a cut tile only covers some of its four quarters
				if (actors[a].cutMasks[cell] != -1 && (actors[a].cutMasks[cell] + 1 &
						1 << ((localX & 0xff) < 128 ? 0 : 1) + ((localY & 0xff) < 128 ? 0 : 2)) != 0)
					tile = -1;
				if (tile != -1 && (tileFlags[tile] & requiredFlags) == 0)
					tile = -1;
				if (tile != -1)
				{
					hitOffsetX = 64 - (localX & 0x7f) + actors[a].frameX - (pos & 0xffff);
					hitOffsetY = 64 - (localY & 0x7f) + actors[a].frameY - (pos >> 16 & 0xffff);
					hitActor = a;
					a = actors.length;
				}
			}
		}
		return tile;
	}

	/**
	 * Probes relative to the player's feet with xOffset mirrored by facing, so 128 becomes -128
	 * when bit 0 of playerAnim is set; negative yOffset looks upward.
	 */
	public final int probeTileAt(int xOffset, int yOffset, int skipMask, int requiredFlags)
	{
		return findBlockingTile(playerPixelX + (1 - ((playerAnim & 1) << 1)) * xOffset,
				playerPixelY + yOffset, skipMask, requiredFlags);
	}

	/**
	 * Tests the two half-tiles 128 and 256 above the point for flag 1; -1 means both are clear, a
	 * gap the 256-unit body fits.
	 */
	public final int probeTileWide(int xOffset, int yOffset, int skipMask)
	{
		int tile = probeTileAt(xOffset, yOffset - 128, skipMask, 1);
		if (tile == -1)
			tile = probeTileAt(xOffset, yOffset - 256, skipMask, 1);
		return tile;
	}

	/**
	 * Returns frameY << 16 | frameX, moved frameOffset ticks along the path when the actor is
	 * moving. Past the total of all durations, time wraps for a looping path (byte 0 == 1) or
	 * stops at the end. The segment holding the time is interpolated linearly: 5 ticks into a
	 * 10-tick segment from x 256 to 512 gives 384.
	 */
	public final int actorPosition(int actor, int frameOffset)
	{
		int pos = (actors[actor].frameY << 16) + actors[actor].frameX;
		if (!actors[actor].moving || frameOffset == 0)
			return pos;
		int time = actors[actor].tickTimer + frameOffset;
		int total = 0;
		for (int i = 1; i < actors[actor].path.length - 4; i += 5)
			total += actors[actor].path[i + 4] & 0xff;
		if (time > total)
		{
			if (actors[actor].path[0] == 1)
				time %= total;
			else
				time = total;
		}
		// interpolate between the path points around the given time
		int startTime = 0;
		boolean found = false;
		for (int i = 1; i < actors[actor].path.length - 4 && !found; i += 5)
		{
			int endTime = startTime + (actors[actor].path[i + 4] & 0xff);
			if (time <= endTime)
			{
				int fromX = ((actors[actor].path[i + 0] & 0xff) << 8) + (actors[actor].path[i + 1] & 0xff);
				int fromY = ((actors[actor].path[i + 2] & 0xff) << 8) + (actors[actor].path[i + 3] & 0xff);
				int toX = ((actors[actor].path[i + 5] & 0xff) << 8) + (actors[actor].path[i + 6] & 0xff);
				int toY = ((actors[actor].path[i + 7] & 0xff) << 8) + (actors[actor].path[i + 8] & 0xff);
				pos = (fromY + (toY - fromY) * (time - startTime) / (endTime - startTime) << 16)
						+ (fromX + (toX - fromX) * (time - startTime) / (endTime - startTime));
				found = true;
			}
			startTime = endTime;
		}
		return pos;
	}

	/**
	 * Evaluates a length-prefixed condition at start. Bytes with bit 7 set are tokens kept as code
	 * & 0x7f; others are tests with inline operands that become '1' (49) or '0' (48): 0 player
	 * cell, 1 training, 2 switch on, 3 timer at zero, 4 true, 6 item used on the pending target, 7
	 * pickup gone, anything else false. ruleTable then rewrites the tokens until one is left, so
	 * the rules must reduce every expression the scripts hold.
	 */
	public final boolean evaluateCondition(byte[] conditions, int start)
	{
		// One spare slot holds the -1 end marker.
		byte[] tokens = new byte[conditions[start] + 1];
		int count = 0;
		int pos = start + 1;
		for (int end = start + conditions[start]; pos <= end; ++pos)
		{
			byte code = conditions[pos];
			if ((code & 0x80) != 0)
				tokens[count++] = (byte) (code & 0x7f);
			else
			{
				boolean result = false;
				switch (code)
				{
					case 0:
						// The player's X is snapped down to its half-tile and centred (+64), Y
						// snapped down, and both compared with 16-bit operands.
						result = playerActor == conditions[++pos]
								&& ((playerX & ~0x7f) + 64 & 0xffff) == ((conditions[pos + 1] & 0xff) << 8) + (conditions[pos + 2] & 0xff)
								&& (playerY & ~0x7f & 0xffff) == ((conditions[pos + 3] & 0xff) << 8) + (conditions[pos + 4] & 0xff);
						pos += 4;
						break;
					case 1:
						result = training;
						break;
					case 2:
						result = switchStates[conditions[++pos]] == 1;
						break;
					case 3:
						result = timers[conditions[++pos]] == 0;
						break;
					case 4:
						result = true;
						break;
					case 6:
						result = conditions[++pos] == pendingTarget
								&& conditions[pos + 1] == inventory[selectedSlot];
						++pos;
						break;
					case 7:
						result = pickupSpecs[conditions[++pos] * 4] == -1;
						break;
					default:
						break;
				}
				tokens[count++] = result ? (byte) 49 : (byte) 48;
			}
		}
		tokens[count] = -1;
		// reduce the token string with the rule table until one value is left
		while (tokens[1] != -1)
		{
			// A rule of n tokens writes its single result where the match began and shifts the
			// rest left by n - 1, so a three-token rule turns A B C into its result R.
			for (int rule = 0; rule < ruleTable.length; rule += ruleTable[rule] + 2)
			{
				for (int i = 0; i < tokens.length - ruleTable[rule] && tokens[i] != -1; ++i)
				{
					boolean match = true;
					int k;
					for (k = 0; match && k < ruleTable[rule]; ++k)
					{
						if (tokens[i + k] != ruleTable[rule + k + 1])
							match = false;
					}
					if (match)
					{
						System.arraycopy(tokens, i + ruleTable[rule], tokens, i + 1, tokens.length - i - ruleTable[rule]);
						tokens[i] = ruleTable[rule + k + 1];
					}
				}
			}
		}
		return tokens[0] == 49;
	}

	/**
	 * Runs every event record whose trigger matches eventType and eventData and whose full
	 * condition holds, and reports whether any ran. Status 49 skips a record, and a status of 48
	 * becomes 49 when it runs, so such events fire once. The script runs from scriptOffsets[index]
	 * until opcode 4, with scriptPos saved and restored so calls from inside another script resume
	 * correctly.
	 */
	public final boolean triggerEvents(int eventType, int eventData)
	{
		if (eventScripts == null)
			return false;
		boolean fired = false;
		// Records are length + 3 bytes: length, condition, status and script index.
		for (int entry = 0; entry < eventScripts.length - 1; entry += eventScripts[entry] + 3)
		{
			if (eventScripts[entry + eventScripts[entry] + 1] != 49)
			{
				int pos = entry + 1;
				int end = entry + eventScripts[entry];
				boolean matched = false;
				while (pos <= end && !matched)
				{
					// Trigger codes: 0 player cell for event type 0; 2, 3 and 7 compare one data
					// byte with eventData (switch, timer, pickup); 6 the item use.
					byte code = eventScripts[pos++];
					if ((code & 0x80) == 0)
					{
						switch (code)
						{
							case 0:
								matched = code == eventType && playerActor == eventScripts[pos]
										&& ((playerX & ~0x7f) + 64 & 0xffff) == ((eventScripts[pos + 1] & 0xff) << 8) + (eventScripts[pos + 2] & 0xff)
										&& (playerY & ~0x7f & 0xffff) == ((eventScripts[pos + 3] & 0xff) << 8) + (eventScripts[pos + 4] & 0xff);
								pos += 5;
								break;
							case 2:
							case 3:
							case 7:
								matched = code == eventType && eventScripts[pos++] == eventData;
								break;
							case 6:
								matched = code == eventType &&
										eventScripts[pos] == pendingTarget &&
										eventScripts[pos + 1] == inventory[selectedSlot];
								pos += 2;
								break;
							default:
								break;
						}
						++pos;
					}
				}
				if (matched && evaluateCondition(eventScripts, entry))
				{
					fired = true;
					if (eventScripts[entry + eventScripts[entry] + 1] == 48)
						eventScripts[entry + eventScripts[entry] + 1] = 49;
					int returnPos = scriptPos;
					// The index must be below the level's offset count, and scriptCode is the main
					// section here.
					scriptPos = scriptOffsets[eventScripts[entry + eventScripts[entry] + 2]];
					while (scriptCode[scriptPos] != 4)
						runScriptOp();
					scriptPos = returnPos;
				}
			}
		}
		return fired;
	}

	/**
	 * One menu tick: the action key (slot 16 or binding 4) confirms and returns true; left or
	 * right moves to the nearest occupied slot that way, staying put at either end, and clears
	 * nameBox so the new name is built.
	 */
	public final boolean selectInventory()
	{
		boolean confirmed = false;
		if (!midlet.keyStates[16] && !midlet.keyStates[midlet.keyBindings[4]])
		{
			int direction = (midlet.keyStates[15] || midlet.keyStates[midlet.keyBindings[3]] ? 1 : 0) -
					(midlet.keyStates[14] || midlet.keyStates[midlet.keyBindings[2]] ? 1 : 0);
			if (direction != 0)
			{
				int index;
				for (index = selectedSlot + direction;
						index >= 0 && index < 32 && inventory[index] == -1;
						index += direction)
				{
				}
				if (index >= 0 && index < 32)
				{
					selectedSlot = index;
					nameBox = null;
				}
				midlet.consumeKey();
			}
		}
		else
		{
			confirmed = true;
			midlet.consumeKey();
		}
		return confirmed;
	}

	/**
	 * Advances one tick in a fixed order: fades and warps, transition, run timer, item menu,
	 * message box, input latching, actor paths and collapses, timers, cutscene camera, player
	 * animation and movement, the decision pass, cell events, hit box, objects and enemies. Fade,
	 * transition, menu, message box and cutscene each return early, freezing what follows for that
	 * tick.
	 */
	public final void update()
	{
		if (fadeTicks > 0)
		{
			--fadeTicks;
			// A fade-out ending without a transition moves the player to the stored warp target,
			// snaps the camera and starts a 20-tick fade-in.
			if (fadeTicks == 0 && transitionTicks == 0)
			{
				playerActor = warpActor;
				playerX = warpX;
				playerY = warpY;
				cameraX = -10000;
				updateCamera();
				fadeTicks = -20;
				midlet.playSound(9);
			}
		}
		else if (fadeTicks < 0)
			++fadeTicks;
		if (transitionTicks != 0)
		{
			++transitionTicks;
			return;
		}
		if (fadeTicks != 0)
			return;
		if (levelIndex == 0 && !training)
			++elapsedTicks;
		if (inMenu)
		{
			if (midlet.keyStates[midlet.keyBindings[6]])
			{
				inMenu = false;
				messageBox = labelBox = nameBox = null;
				midlet.consumeKey();
			}
			else if (selectInventory())
			{
				inMenu = false;
				messageBox = labelBox = nameBox = null;
				if (!triggerEvents(6, -1))
				{
					messageBox = new TextWidget(midlet);
					messageBox.setTextFromPool(34, 2, 144);
				}
				playerAnim = 54 + (playerAnim & 1);
				animFrame = 0;
			}
			return;
		}
		if (messageBox != null)
		{
			// The box closes once scrollRatio reaches 256, after about drawn height * width / 64
			// ticks (90 for 40 by 144), or on any key after 5 ticks.
			messageBox.scrollRatio = (++messageBox.shownTicks << 8) / (messageBox.getDrawnHeight() * messageBox.width >> 6);
			boolean anyKey = false;
			for (int i = 0; i < 19; ++i)
			{
				if (midlet.keyStates[i])
					anyKey = true;
			}
			if (messageBox.scrollRatio >= 256 || anyKey && messageBox.shownTicks > 5)
				messageBox = null;
			return;
		}
		int oldActor = playerActor;
		int oldX = playerX;
		int oldY = playerY;
		// Latching with |= keeps a tap made between decisions; the arrow slots 12-16 and bindings
		// 0-5 both count.
		leftHeld |= midlet.keyStates[14] || midlet.keyStates[midlet.keyBindings[2]];
		rightHeld |= midlet.keyStates[15] || midlet.keyStates[midlet.keyBindings[3]];
		upHeld |= midlet.keyStates[12] || midlet.keyStates[midlet.keyBindings[0]];
		downHeld |= midlet.keyStates[13] || midlet.keyStates[midlet.keyBindings[1]];
		actionHeld |= midlet.keyStates[16] || midlet.keyStates[midlet.keyBindings[4]];
		weaponsHeld |= midlet.keyStates[midlet.keyBindings[5]];
		boolean noKeys = true;
		for (int i = 0; i < 19; ++i)
		{
			if (midlet.keyStates[i])
				noKeys = false;
		}
		if (noKeys)
		{
			idle = true;
			leftHeld =
				rightHeld =
					upHeld =
						downHeld =
							actionHeld =
								weaponsHeld = false;
		}
		// Moving actors advance one tick; sound 4 plays at the start of a 3-tick segment whose x
		// low bytes differ. A finished looping path restarts, a one-shot path is dropped, which
		// ends pushing or pulling.
		for (int a = 0; a < actors.length; ++a)
		{
			if (actors[a].moving)
			{
				int pos = actorPosition(a, 1);
				actors[a].frameX = pos & 0xffff;
				actors[a].frameY = pos >> 16 & 0xffff;
				int total = 0;
				for (int i = 1; i < actors[a].path.length - 4; i += 5)
				{
					if (actors[a].path[i + 4] == 3 &&
							actors[a].tickTimer == total &&
							actors[a].path[i + 1] != actors[a].path[i + 6])
						midlet.playSound(4);
					total += actors[a].path[i + 4] & 0xff;
				}
				if (++actors[a].tickTimer >= total)
				{
					if (actors[a].path[0] == 1)
					{
						actors[a].tickTimer = 0;
					}
					else
					{
						actors[a].path = null;
						actors[a].moving = false;
					}
				}
			}
			// Collapses last 40 ticks; at tick 20 the first front tile starts falling. With a
			// pickup, it is removed and the player loses (450 - d) * 2 when the hit box centre is
			// d < 450 away, d being the larger axis distance plus half the smaller: dx 300, dy 100
			// gives d 350 and a loss of 200.
			if (actors[a].collapseTicks != 0)
			{
				actors[a].collapseTicks++;
				if (actors[a].collapseTicks == 20)
				{
					actors[a].fallingTile = actors[a].frontTiles[0];
					actors[a].frontTiles[0] = -1;
					if (actors[a].collapsePickup != -1)
					{
						pickupSpecs[actors[a].collapsePickup * 4] = -1;
						midlet.playSound(1);
						int dx = (bodyLeft + bodyRight >> 1) -
								(pickupSpecs[(actors[a].collapsePickup * 4) + 2] + actors[a].frameX);
						int dy = (bodyTop + bodyBottom >> 1) -
								(pickupSpecs[(actors[a].collapsePickup * 4) + 3] + actors[a].frameY);
						if (dx < 0)
							dx = -dx;
						if (dy < 0)
							dy = -dy;
						int distance;
						if (dx > dy)
							distance = dx + (dy >> 1);
						else
							distance = dy + (dx >> 1);
						if (distance < 450)
							health -= 450 - distance << 1;
					}
				}
				else if (actors[a].collapseTicks == 40)
				{
					actors[a].collapseTicks = 0;
					actors[a].fallingTile = -1;
				}
			}
		}
		if (timers != null)
		{
			for (int t = 0; t < timers.length; ++t)
			{
				// Event type 3 fires on the tick a timer reaches zero; it reads 0 until the next
				// tick, then drops to -1 and stops.
				if (timers[t] != -1 && --timers[t] == 0)
					triggerEvents(3, t);
			}
		}
		// The camera holds on cutsceneX/Y, capped like updateCamera(), and returns to the player
		// with a jump when the timer runs out.
		if (cutsceneTimer != -1)
		{
			if (--cutsceneTimer == -1)
			{
				cameraX = -10000;
				updateCamera();
			}
			else
			{
				cameraX = cutsceneX - 938;
				cameraY = cutsceneY - 682;
				int maxY = (actors[0].frameHeight << 8) - 1376;
				if (cameraY > maxY)
					cameraY = maxY;
			}
			return;
		}
		int animBase = (playerAnim >> 1) * 6;
		// Frames run forward and wrap when last > first, backward when last < first (first 3, last
		// 0 plays 3, 2, 1, 0, 3), and stay put when equal.
		if (animTable[animBase + 3] > animTable[animBase + 2])
			animFrame = animTable[animBase + 2] + (animFrame + 1 - animTable[animBase + 2]) %
					(animTable[animBase + 3] + 1 - animTable[animBase + 2]);
		else
			animFrame = animTable[animBase + 3] + (animFrame + animTable[animBase + 2] - 2 * animTable[animBase + 3]) %
					(animTable[animBase + 2] + 1 - animTable[animBase + 3]);
		int firstFrame = animTable[(playerAnim >> 1) * 6 + 2];
		int lastFrame = animTable[(playerAnim >> 1) * 6 + 3];
		int stepFrame = firstFrame;
		// A cycle is the pose's frame count, halved for poses 10-16 whose sheets hold two steps; a
		// step ends where animFrame % cycle equals stepFrame - lowFrame.
		int cycle = lastFrame > firstFrame ? lastFrame + 1 - firstFrame : firstFrame + 1 - lastFrame;
		int lowFrame = lastFrame > firstFrame ? firstFrame : lastFrame;
		if ((playerAnim & -2) != 10 && (playerAnim & -2) != 12)
		{
			if ((playerAnim & -2) == 14 || (playerAnim & -2) == 16)
			{
				stepFrame = 3;
				cycle >>= 1;
			}
		}
		else
		{
			stepFrame = 1;
			cycle >>= 1;
		}
		// Input latched during the half cycle right after a step boundary is discarded, so only
		// keys held later in the step decide the next move.
		if ((animFrame + cycle - 1 - stepFrame) % cycle < cycle >> 1)
			leftHeld =
				rightHeld =
					upHeld =
						downHeld = false;
		// Integer division spreads the alignment over the cycle: 100 over a 4-frame cycle moves 25
		// per tick.
		playerX += stepDx / cycle;
		playerY += stepDy / cycle;
		if (animFrame % cycle == stepFrame - lowFrame)
			stepDx =
				stepDy = 0;
		// Other poses reset the walk counters and apply fixed per-tick moves: 38 goes 103 forward
		// (515 / 5), 60 goes 64 forward and 32 down, 40 and 56 drop 128, 42 rises 32, 44 sinks 32.
		if ((playerAnim & -2) != 10 && (playerAnim & -2) != 12 && (playerAnim & -2) != 14 &&
				(playerAnim & -2) != 16)
		{
			walkTicks = 0;
			reachSteps = 0;
			if ((playerAnim & -2) == 38)
				playerX += 515 * (1 - ((playerAnim & 1) << 1)) / 5;
			else if ((playerAnim & -2) == 60)
			{
				playerX += 64 * (1 - ((playerAnim & 1) << 1));
				playerY += 32;
			}
			else if ((playerAnim & -2) == 40 || (playerAnim & -2) == 56)
				playerY += 128;
			else if ((playerAnim & -2) == 42)
				playerY -= 32;
			else if ((playerAnim & -2) == 44)
				playerY += 32;
		}
		else
		{
			// Walk poses move 128 * (reachSteps + 1) over 4 ticks (10/12) or 5 (14/16): 32 per
			// tick for a single step of pose 10, 51 for reachSteps 1 in pose 14.
			playerX += 128 * (reachSteps + 1) / ((playerAnim & -2) != 10 && (playerAnim & -2) != 12 ? 5 : 4)
					* (1 - ((playerAnim & 1) << 1));
			if (pendingDrop < 0)
			{
				playerY += pendingDrop;
				pendingDrop = 0;
			}
			else if (pendingDrop > 0 && animFrame % cycle == stepFrame - lowFrame)
			{
				playerY += pendingDrop;
				pendingDrop = 0;
			}
			++walkTicks;
		}
		updateCamera();
		// Pose 52 ends on its step frame by holding the last frame and starting a fade-out with
		// transitionTicks 1.
		if ((playerAnim & -2) == 52 && animFrame % cycle == stepFrame - lowFrame)
		{
			animFrame = lowFrame + cycle - 1;
			fadeTicks = 20;
			transitionTicks = 1;
			return;
		}
		playerPixelX = playerX + actors[playerActor].frameX;
		playerPixelY = playerY + actors[playerActor].frameY;
		// a new move is chosen only at the end of a step
		if (animFrame % cycle == stepFrame - lowFrame || (playerAnim & -2) == 40 || (playerAnim & -2) == 38)
		{
			// Poses 18 and 58 end one tile up, and 22 one tile up and half a tile forward, before
			// snapping.
			if ((playerAnim & -2) != 18 && (playerAnim & -2) != 58)
			{
				if ((playerAnim & -2) == 22)
				{
					playerY -= 256;
					playerX += 128 * (1 - ((playerAnim & 1) << 1));
				}
			}
			else
				playerY -= 256;
			boolean snapped = false;
			// Except in poses 28, 30, 40, 56 and 60, the position snaps to the half-tile grid with
			// X at the cell centre: x 300 gives ((18 + 1) >> 3 << 7) + 64 = 320, y 200 gives 128.
			if ((playerAnim & -2) != 30 && (playerAnim & -2) != 28 && (playerAnim & -2) != 60 &&
					(playerAnim & -2) != 40 && (playerAnim & -2) != 56)
			{
				playerX = ((playerX >> 4) + 1 >> 3 << 7) + 64;
				playerY = (playerY >> 4) + 1 >> 3 << 7;
				snapped = true;
			}
			playerPixelX = playerX + actors[playerActor].frameX;
			playerPixelY = playerY + actors[playerActor].frameY;
			// A flag-1 tile in the half-tile just above the snapped feet lifts the player onto it.
			if (snapped && (playerAnim & -2) != 18 &&
					playerPixelY != 0 && probeTileAt(0, -128, 0, 1) != -1)
				playerY -= 128;
			// Each block below runs only while handled is false, so their order is the priority:
			// pose-specific rules, then missing floor, the action key, zone exits, upward moves,
			// pickups, downward moves, walking, the weapon key and down; with no match the
			// standing pose for the weapon state is chosen.
			boolean handled = false;
			// Pose 20 with neither up nor forward held lands on floor, drops one or two half-tiles
			// through pose 26 when down or back is held, or falls. Up or forward moves into 22
			// when the space above and ahead is clear.
			if ((playerAnim & -2) == 20)
			{
				if (!upHeld && ((playerAnim & 1) != 1 || !leftHeld) &&
						((playerAnim & 1) != 0 || !rightHeld))
				{
					if (probeTileAt(0, 0, 0, 1) != -1)
					{
						nextAnim = 0 + (playerAnim & 1);
						playerActor = hitActor;
					}
					else if (downHeld || (playerAnim & 1) == 1 && rightHeld || (playerAnim & 1) == 0 && leftHeld)
					{
						if (probeTileAt(0, 128, 4, 1) != -1)
						{
							playerY -= 128;
							nextAnim = 26 + (playerAnim & 1);
							playerActor = hitActor;
							stepDx = hitOffsetX;
							stepDy = hitOffsetY;
						}
						else if (probeTileAt(0, 256, 4, 1) != -1)
						{
							nextAnim = 26 + (playerAnim & 1);
							playerActor = hitActor;
							stepDx = hitOffsetX;
							stepDy = hitOffsetY;
						}
						else
						{
							nextAnim = 40 + (playerAnim & 1);
							airTicks = 0;
							playerActor = 0;
						}
					}
				}
				else if (probeTileAt(0, -384, 4, 1) == -1 && probeTileWide(128, -256, 4) == -1)
					nextAnim = 22 + (playerAnim & 1);
				handled = true;
			}
			// Pose 24 continues into 46 when both half-tiles above carry flag 8 >> facing (8
			// facing right, 4 facing left), else into 20.
			if (!handled && (playerAnim & -2) == 24)
			{
				if (probeTileAt(0, -128, 0, 8 >> (playerAnim & 1)) != -1 && probeTileAt(0, -256, 0, 8 >> (playerAnim & 1)) != -1)
					nextAnim = 46 + (playerAnim & 1);
				else
					nextAnim = 20 + (playerAnim & 1);
				handled = true;
			}
			// Pose 18 becomes 20 when the body space is clear and otherwise falls.
			if (!handled && (playerAnim & -2) == 18)
			{
				if (probeTileWide(0, 0, 0) == -1)
					nextAnim = 20 + (playerAnim & 1);
				else
				{
					nextAnim = 40 + (playerAnim & 1);
					airTicks = 0;
					playerActor = 0;
				}
				handled = true;
			}
			// Poses 2, and 48 without action, hold unless weapon or down is held; up, left or
			// right stands up into 0 or 8.
			if (!handled && !weaponsHeld && !downHeld && ((playerAnim & -2) == 2 || (playerAnim & -2) == 48 && !actionHeld))
			{
				if (upHeld || leftHeld || rightHeld)
					nextAnim = ((playerAnim & -2) == 2 ? 0 : 8) + (playerAnim & 1);
				handled = true;
			}
			// Pose 36 passes straight into 38 from frame 0 with sound 10; handled stays false, so
			// the pose-38 rules run in the same tick.
			if (!handled && (playerAnim & -2) == 36)
			{
				midlet.playSound(10);
				nextAnim = 38 + (playerAnim & 1);
				playerAnim = nextAnim;
				animFrame = 0;
			}
			// At frame 4 pose 38 checks the landing one half-tile lower too, falling with airTicks
			// 2 if both are empty; with ground it leaves handled false for the general rules.
			// Earlier frames end the move on a wall ahead (128 higher on frame 1), landing or
			// falling from there.
			if (!handled && (playerAnim & -2) == 38)
			{
				if (animFrame == 4)
				{
					if (probeTileAt(0, 0, 0, 1) == -1)
					{
						playerY += 128;
						playerPixelY += 128;
						if (probeTileAt(0, 0, 0, 1) == -1)
						{
							nextAnim = 40 + (playerAnim & 1);
							airTicks = 2;
							playerActor = 0;
							handled = true;
						}
						else
							playerActor = hitActor;
					}
					else
						playerActor = hitActor;
				}
				else
				{
					if (probeTileWide(128, animFrame == 1 ? -128 : 0, 0) != -1)
					{
						playerY -= animFrame == 2 ? 128 : 0;
						playerPixelY -= animFrame == 2 ? 128 : 0;
						if (probeTileAt(0, 0, 0, 1) == -1)
						{
							nextAnim = 40 + (playerAnim & 1);
							airTicks = 0;
							playerActor = 0;
						}
						else
						{
							nextAnim = 0 + (playerAnim & 1);
							playerActor = hitActor;
						}
					}
					handled = true;
				}
			}
			// Pose 60 holds while a tile with flag 16 << facing stays ahead at 320 up; losing it
			// or pressing down falls with airTicks 1.
			if (!handled && (playerAnim & -2) == 60)
			{
				if (probeTileAt(64 + (playerAnim & 1), -320, 0, 16 << (playerAnim & 1)) == -1 ||
						downHeld)
				{
					nextAnim = 40 + (playerAnim & 1);
					airTicks = 1;
					playerActor = 0;
				}
				handled = true;
			}
			// Pose 58 first drops 128 into pose 56. Within the first 3 ticks and with weapons
			// away, a ledge ahead (clear at 384, solid at 256) catches into pose 20, and a flag 8
			// >> facing column into 46. Ground lands, and more than 3 ticks in the air costs
			// (airTicks - 2)^2 * 25: 100 after 4, 400 after 6.
			if (!handled && ((playerAnim & -2) == 40 || (playerAnim & -2) == 56 || (playerAnim & -2) == 58))
			{
				if ((playerAnim & -2) == 58)
				{
					airTicks = 0;
					playerY += 128;
					playerPixelY += 128;
					nextAnim = 56 + (playerAnim & 1);
				}
				else
					++airTicks;
				if (airTicks < 4 && !weaponsDrawn && probeTileAt(128, -384, 0, 1) == -1 &&
						probeTileAt(128, -256, 0, 1) != -1)
				{
					nextAnim = 20 + (playerAnim & 1);
					playerActor = hitActor;
					stepDx = hitOffsetX;
					stepDy = hitOffsetY;
				}
				else if (airTicks < 4 && !weaponsDrawn && probeTileAt(0, -384, 0, 8 >> (playerAnim & 1)) != -1 &&
						probeTileAt(0, -256, 0, 8 >> (playerAnim & 1)) != -1)
				{
					nextAnim = 46 + (playerAnim & 1);
					playerActor = hitActor;
					stepDx = hitOffsetX;
					stepDy = hitOffsetY;
				}
				else if (probeTileAt(0, 0, 0, 1) != -1)
				{
					nextAnim = (weaponsDrawn ? 8 : 0) + (playerAnim & 1);
					playerActor = hitActor;
					stepDx = hitOffsetX;
					stepDy = hitOffsetY;
					if (airTicks > 3)
					{
						health -= (airTicks - 2) * (airTicks - 2) * 25;
						midlet.playSound(0);
					}
				}
				handled = true;
			}
			// Holding a block: action lets go onto floor. Left or right, with the two half-tiles
			// ahead at 384 clear of flag 2, pushes forward (28) or pulls back (30) when the next
			// two half-tiles that way are empty and floored, then gives the block a path.
			if (!handled && ((playerAnim & -2) == 32 || (playerAnim & -2) == 34))
			{
				if (actionHeld)
				{
					if (probeTileAt(0, 0, 0, 1) != -1)
					{
						playerActor = hitActor;
						nextAnim = 0 + (playerAnim & 1);
						midlet.consumeKey();
					}
				}
				else if ((leftHeld || rightHeld) && probeTileAt(128, -384, 24, 2) == -1 &&
						probeTileAt(256, -384, 24, 2) == -1)
				{
					int pushDirection = 0;
					if ((playerAnim & 1) == 1 ? leftHeld : rightHeld)
					{
						if (probeTileWide(384, 0, 12) == -1 && probeTileWide(512, 0, 24) == -1 &&
								probeTileAt(384, 0, 24, 1) != -1 && probeTileAt(512, 0, 24, 1) != -1)
						{
							pushDirection = 1;
							nextAnim = 28 + (playerAnim & 1);
						}
					}
					else if (((playerAnim & 1) == 1 ? rightHeld : leftHeld) &&
							probeTileWide(-128, 0, 12) == -1 && probeTileWide(-256, 0, 24) == -1 &&
							probeTileAt(-128, 0, 24, 1) != -1 && probeTileAt(-256, 0, 24, 1) != -1)
					{
						pushDirection = -1;
						nextAnim = 30 + (playerAnim & 1);
					}
					if (pushDirection != 0)
					{
						// build a movement path for the pushed block
						actors[blockActor].path = new byte[35];
						// Byte 0 is 0 (no loop), then per point x, y and 3 ticks to the next one.
						// Offsets follow (i >> 1) * 256 / 3: 0, 0, 85, 85, 170, 170, 256, so the
						// block moves a full tile in 18 ticks with pauses.
						for (int i = 0; i < 7; ++i)
						{
							actors[blockActor].path[i * 5 + 0] = i == 0 ? (byte) 0 : (byte) 3;
							actors[blockActor].path[(i * 5) + 3] = (byte) (actors[blockActor].frameY >> 8);
							actors[blockActor].path[(i * 5) + 4] = (byte) (actors[blockActor].frameY & 0xff);
							int pathX = actors[blockActor].frameX + pushDirection * ((i >> 1) * 256) /
									3 * (1 - ((playerAnim & 1) << 1));
							actors[blockActor].path[(i * 5) + 1] = (byte) (pathX >> 8);
							actors[blockActor].path[(i * 5) + 2] = (byte) (pathX & 0xff);
						}
						actors[blockActor].tickTimer = 0;
						actors[blockActor].moving = true;
					}
				}
				handled = true;
			}
			// Pushing and pulling last until the block's path is dropped, then return to holding
			// (28 to 32, 30 to 34).
			if (!handled && ((playerAnim & -2) == 28 || (playerAnim & -2) == 30))
			{
				if (actors[blockActor].path == null)
					nextAnim = ((playerAnim & -2) == 28 ? 32 : 34) + (playerAnim & 1);
				handled = true;
			}
			// Poses 42-46 default to 46; up keeps 42 while the tile 384 above has flag 8 >> facing
			// or tops out into 22 when clear; down keeps 44 on such a tile, steps off onto floor
			// or falls.
			if (!handled &&
					((playerAnim & -2) == 42 || (playerAnim & -2) == 44 || (playerAnim & -2) == 46))
			{
				nextAnim = 46 + (playerAnim & 1);
				if (upHeld)
				{
					if (probeTileAt(0, -384, 4, 8 >> (playerAnim & 1)) != -1)
						nextAnim = 42 + (playerAnim & 1);
					else if (probeTileAt(0, -384, 2, 1) == -1 && probeTileWide(128, -256, 4) == -1)
						nextAnim = 22 + (playerAnim & 1);
				}
				else if (downHeld)
				{
					if (probeTileAt(0, 0, 4, 8 >> (playerAnim & 1)) != -1)
						nextAnim = 44 + (playerAnim & 1);
					else if (probeTileAt(0, 0, 0, 1) != -1)
					{
						nextAnim = 0 + (playerAnim & 1);
						playerActor = hitActor;
						stepDx = hitOffsetX;
						stepDy = hitOffsetY;
					}
					else
					{
						nextAnim = 40 + (playerAnim & 1);
						airTicks = 0;
						playerActor = 0;
					}
				}
				handled = true;
			}
			// Up before two stacked flag 8 >> facing half-tiles starts pose 46, aligned onto them.
			if (!handled && upHeld && !weaponsDrawn && probeTileAt(0, -128, 0, 8 >> (playerAnim & 1)) != -1 &&
					probeTileAt(0, -256, 0, 8 >> (playerAnim & 1)) != -1)
			{
				nextAnim = 46 + (playerAnim & 1);
				playerActor = hitActor;
				stepDx = hitOffsetX;
				stepDy = hitOffsetY;
				handled = true;
			}
			// No floor under the feet starts a fall on actor 0, so a moving actor no longer
			// carries the player.
			if (!handled && probeTileAt(0, 0, 0, 1) == -1)
			{
				nextAnim = 40 + (playerAnim & 1);
				airTicks = 0;
				playerActor = 0;
				handled = true;
			}
			if (!handled && actionHeld)
			{
				// Shots travel along shotY (64 above the feet in pose 48, else 192) until a flag-1
				// tile; the nearest live enemy or shootable object (flags & 3 == 3) in that span
				// is hit, each hit narrowing it. Enemies lose 1 with weapon -1, else 2; objects
				// toggle when their condition allows.
				if (weaponsDrawn)
				{
					showFlash = true;
					midlet.consumeKey();
					int hitType = -1;
					int hitIndex = -1;
					int shotY = playerPixelY - ((playerAnim & -2) == 48 ? 64 : 192);
					int rightLimit = playerPixelX;
					int leftLimit = playerPixelX;
					// The limit moves 128 before the first wall test, since the loop body runs
					// once first.
					for (boolean clear = true; clear; clear = findBlockingTile((playerAnim & 1) == 1 ? leftLimit : rightLimit, shotY - 64, 0, 1) == -1)
					{
						if ((playerAnim & 1) == 1)
							leftLimit -= 128;
						else
							rightLimit += 128;
					}
					if (enemyStates != null)
					{
						for (int e = 0; e < enemyStates.length; e += 9)
						{
							int kind = enemyStates[e];
							if (kind != -1 && (enemyStates[e + 7] & 0xf0) != 32)
							{
								int ex = enemyStates[e + 2] + actors[enemyStates[e + 1]].frameX -
										(enemyStates[e + 1] == -1 ? 128 : 0);
								int ey = enemyStates[e + 3] + actors[enemyStates[e + 1]].frameY;
								if (ex >= leftLimit && ex <= rightLimit && shotY >= ey - 128 * (2 - kind)
										&& shotY <= ey)
								{
									hitType = 0;
									hitIndex = e / 9;
									if ((playerAnim & 1) == 1)
										leftLimit = ex;
									else
										rightLimit = ex;
								}
							}
						}
					}
					if (objectStates != null)
					{
						for (int o = 0; o < objectStates.length; o += 8)
						{
							int type = objectStates[o];
							if (type != -1 && (objectSpecs[type * 3 + 2] & 3) == 3)
							{
								int ox = objectStates[o + 2] + actors[objectStates[o + 1]].frameX -
										(objectStates[o + 1] == -1 ? 128 : 0);
								int oy = objectStates[o + 3] + actors[objectStates[o + 1]].frameY;
								if (ox >= leftLimit && ox <= rightLimit && shotY >= oy - 128 && shotY <= oy)
								{
									hitType = 1;
									hitIndex = o / 8;
									if ((playerAnim & 1) == 1)
										leftLimit = ox;
									else
										rightLimit = ox;
								}
							}
						}
					}
					if (hitType == 0)
						enemyStates[hitIndex * 9 + 5] -= weapon == -1 ? 1 : 2;
					else if (hitType == 1 && (conditionScripts[(hitIndex << 1) + objectStates[hitIndex * 8 + 6]] == null ||
							evaluateCondition(conditionScripts[(hitIndex << 1) + objectStates[hitIndex * 8 + 6]], 0)))
					{
						objectStates[hitIndex * 8 + 6] = 1 - objectStates[hitIndex * 8 + 6];
						switchStates[objectStates[hitIndex * 8 + 5]] = (byte) objectStates[hitIndex * 8 + 6];
						triggerEvents(2, objectStates[hitIndex * 8 + 5]);
						midlet.playSound(5);
					}
					if (weapon != -1)
					{
						--ammo;
						if (ammo == 0)
							weapon = -1;
						midlet.playSound(3);
					}
					else
						midlet.playSound(2);
					if ((playerAnim & -2) != 48)
						nextAnim = 8 + (playerAnim & 1);
					handled = true;
				}
				else
				{
					// Two flag-2 half-tiles ahead are grabbed: their actor becomes blockActor and
					// pose 34 starts.
					if (probeTileAt(128, -256, 0, 2) != -1 && probeTileAt(128, -128, 0, 2) != -1)
					{
						nextAnim = 34 + (playerAnim & 1);
						playerActor = hitActor;
						blockActor = hitActor;
						midlet.consumeKey();
						handled = true;
					}
					// Then objects ahead are used: flag-1 types half a cell ahead toggle when
					// their condition allows; 0x10 types at the player's cell or the next open the
					// item menu on the first occupied slot, or show text 47 when the inventory is
					// empty.
					if (!handled && objectStates != null)
					{
						int objectIndex = 0;
						int o = 0;
						while (o < objectStates.length)
						{
							int type = objectStates[o];
							if (type != -1)
							{
								if ((objectSpecs[type * 3 + 2] & 1) == 1)
								{
									int ox = objectStates[o + 2] + actors[objectStates[o + 1]].frameX;
									if (objectStates[o + 3] + actors[objectStates[o + 1]].frameY == playerPixelY &&
											ox == playerPixelX + (64 - ((playerAnim & 1) << 7)) &&
											(conditionScripts[(objectIndex << 1) + objectStates[o + 6]] == null ||
											evaluateCondition(conditionScripts[(objectIndex << 1) + objectStates[o + 6]], 0)))
									{
										objectStates[o + 6] = 1 - objectStates[o + 6];
										switchStates[objectStates[o + 5]] = (byte) objectStates[o + 6];
										triggerEvents(2, objectStates[o + 5]);
										midlet.playSound(5);
										nextAnim = 54 + (playerAnim & 1);
										handled = true;
									}
								}
								else if ((objectSpecs[type * 3 + 2] & 0x10) == 16)
								{
									int ox = objectStates[o + 2] + actors[objectStates[o + 1]].frameX;
									if (objectStates[o + 3] + actors[objectStates[o + 1]].frameY == playerPixelY &&
											(ox == playerPixelX ||
											ox == playerPixelX + (128 - ((playerAnim & 1) << 8))))
									{
										selectedSlot = -1;
										for (int s = 0; s < 32; ++s)
										{
											if (inventory[s] != -1)
											{
												selectedSlot = s;
												s = 100;
											}
										}
										if (selectedSlot != -1)
										{
											// Records the object for condition test 6 and event
											// trigger 6 when the chosen item is applied.
											pendingTarget = objectIndex;
											inMenu = true;
											messageBox = new TextWidget(midlet);
											messageBox.mode = 10;
											messageBox.width = 144;
											messageBox.height = 38 + midlet.font.getHeight() * 3;
											messageBox.scrollRatio = 16;
											nameBox = null;
										}
										else
										{
											messageBox = new TextWidget(midlet);
											messageBox.setTextFromPool(47, 2, 144);
										}
										midlet.playSound(5);
										handled = true;
										midlet.consumeKey();
									}
								}
							}
							o += 8;
							++objectIndex;
						}
					}
					// With space ahead, action starts pose 36, aligning onto a tile with any of
					// flags 1, 2 or 4 found 512 ahead, or otherwise onto the centre of the
					// player's cell.
					if (!handled && probeTileAt(128, -128, 1, 2) == -1 && probeTileWide(128, -128, 3) == -1)
					{
						nextAnim = 36 + (playerAnim & 1);
						if (probeTileAt(512, 0, 1, 7) != -1)
						{
							playerActor = hitActor;
							stepDx = hitOffsetX;
							stepDy = hitOffsetY;
						}
						else
						{
							playerActor = 0;
							stepDx = 64 - (playerPixelX & 0x7f);
							stepDy = 64 - (playerPixelY & 0x7f);
						}
						handled = true;
					}
				}
			}
			// Up before two flag-64 half-tiles looks for a zone record matching the actor and tile
			// (X >> 8, (Y - 128) >> 8) whose condition holds, and starts a 20-tick fade-out to a
			// transition (target -1) or a warp keeping the sub-tile offset. Without a match text
			// 46 shows once per level.
			if (!handled && upHeld && probeTileAt(0, -256, 0, 64) != -1 &&
					probeTileAt(0, -128, 0, 64) != -1)
			{
				int zone = 0;
				while (zone < zoneScripts.length - 1)
				{
					if (playerActor == zoneScripts[zone] &&
							playerX >> 8 == zoneScripts[zone + 1] &&
							playerY - 128 >> 8 == zoneScripts[zone + 2] && evaluateCondition(zoneScripts, zone + 6))
					{
						fadeTicks = 20;
						if (zoneScripts[zone + 3] == -1)
							transitionTicks = 1;
						else
						{
							warpActor = zoneScripts[zone + 3];
							warpX = (zoneScripts[zone + 4] << 8) + (playerX & 0xff);
							warpY = (zoneScripts[zone + 5] + 1 << 8) + (playerY & 0xff);
						}
						nextAnim = (weaponsDrawn ? 8 : 0) + (playerAnim & 1);
						zone = zoneScripts.length;
						handled = true;
						continue;
					}
					zone += 7 + zoneScripts[zone + 6];
				}
				if (!handled && !warned)
				{
					messageBox = new TextWidget(midlet);
					messageBox.setTextFromPool(46, 2, 144);
					warned = true;
					nextAnim = (weaponsDrawn ? 8 : 0) + (playerAnim & 1);
					handled = true;
				}
			}
			// Up or forward with a tile one tile up ahead, room above it and head room starts pose
			// 22, aligned onto it.
			if (!handled && !weaponsDrawn && (upHeld || (playerAnim & 1) == 1 && leftHeld || (playerAnim & 1) == 0 && rightHeld) &&
					probeTileWide(128, -256, 4) == -1 && probeTileAt(0, -384, 2, 1) == -1 && probeTileAt(128, -256, 4, 1) != -1)
			{
				nextAnim = 22 + (playerAnim & 1);
				playerActor = hitActor;
				stepDx = hitOffsetX;
				stepDy = hitOffsetY;
				handled = true;
			}
			// Higher ledges: a top at 384 up starts pose 20 from a half-tile higher, one at 512 up
			// starts pose 18 with sound 10.
			if (!handled && upHeld && !weaponsDrawn && probeTileAt(128, -512, 0, 1) == -1 &&
					probeTileWide(0, -256, 0) == -1 && probeTileAt(128, -384, 0, 1) != -1)
			{
				playerY -= 128;
				nextAnim = 20 + (playerAnim & 1);
				playerActor = hitActor;
				stepDx = hitOffsetX;
				stepDy = hitOffsetY;
				handled = true;
			}
			if (!handled && upHeld && !weaponsDrawn && probeTileAt(128, -640, 4, 1) == -1 &&
					probeTileWide(0, -256, 2) == -1 && probeTileAt(0, -640, 2, 1) == -1 && probeTileAt(128, -512, 4, 1) != -1)
			{
				nextAnim = 18 + (playerAnim & 1);
				playerActor = hitActor;
				stepDx = hitOffsetX;
				stepDy = hitOffsetY;
				midlet.playSound(10);
				handled = true;
			}
			// A flag 16 << facing tile ahead at 384 up with clear space above the head starts pose
			// 60; otherwise clear space alone starts pose 58.
			if (!handled && upHeld && !weaponsDrawn && probeTileAt(0, -384, 0, 1) == -1 &&
					probeTileAt(128, -384, 0, 16 << (playerAnim & 1)) != -1)
			{
				playerY -= 128;
				nextAnim = 60 + (playerAnim & 1);
				playerActor = hitActor;
				stepDx = hitOffsetX;
				stepDy = hitOffsetY;
				handled = true;
			}
			if (!handled && upHeld && probeTileWide(0, -256, 2) == -1)
			{
				nextAnim = 58 + (playerAnim & 1);
				midlet.playSound(10);
				handled = true;
			}
			// Down takes a pickup on the player's actor at the player's cell or the next one
			// ahead, the last match in the table winning. Kinds 0-3 change health, ammo or weapon,
			// kind 2 only while a weapon is held; others fill the first free slot and are lost
			// when all 32 are full. Event type 7 fires with the pickup's index.
			if (!handled && downHeld && pickupSpecs != null)
			{
				int found = -1;
				for (int p = 0; p < pickupSpecs.length; p += 4)
				{
					if (pickupSpecs[p] != -1 && pickupSpecs[p + 1] == playerActor &&
							pickupSpecs[p + 3] == playerY &&
							(pickupSpecs[p + 2] == playerX || pickupSpecs[p + 2] == playerX + 128 - ((playerAnim & 1) << 8)))
						found = p;
				}
				if (found != -1)
				{
					nextAnim = 50 + (playerAnim & 1);
					handled = true;
					int kind = pickupSpecs[found];
					switch (kind)
					{
						case 0:
							health += 256;
							if (health > 1024)
								health = 1024;
							break;
						case 1:
							health = 1024;
							break;
						case 2:
							if (weapon != -1)
								ammo += 6;
							break;
						case 3:
							weapon = 3;
							ammo = 6;
							break;
						default:
							for (int s = 0; s < 32; ++s)
							{
								if (inventory[s] == -1)
								{
									inventory[s] = (byte) pickupSpecs[found];
									s = 100;
								}
							}
							break;
					}
					pickupFlags[kind >> 3] |= 1 << (kind & 7);
					pickupSpecs[found] = -1;
					triggerEvents(7, found / 4);
					midlet.consumeKey();
					midlet.playSound(6);
				}
			}
			// A drop with floor one tile down ahead: 25 - facing turns the player into pose 24,
			// whose entry below moves one tile down and half a tile forward in the old facing.
			if (!handled && !weaponsDrawn && (downHeld || (playerAnim & 1) == 1 && leftHeld || (playerAnim & 1) == 0 && rightHeld) &&
					probeTileAt(128, -128, 4, 1) == -1 && probeTileWide(128, 256, 4) == -1 && probeTileAt(128, 256, 4, 1) != -1)
			{
				nextAnim = 25 - (playerAnim & 1);
				playerActor = hitActor;
				stepDx = hitOffsetX;
				stepDy = hitOffsetY;
				handled = true;
			}
			// Down alone uses the same drop without needing floor ahead, or, when blocked ahead, a
			// drop behind through pose 24 with the facing kept.
			if (!handled && downHeld && !weaponsDrawn)
			{
				if (probeTileAt(128, -128, 4, 1) == -1 && probeTileWide(128, 256, 4) == -1)
				{
					nextAnim = 25 - (playerAnim & 1);
					handled = true;
				}
				else if (probeTileWide(-128, 0, 4) == -1 && probeTileWide(-128, 256, 4) == -1)
				{
					nextAnim = 24 + (playerAnim & 1);
					handled = true;
				}
			}
			// Pressing against the facing only turns. Otherwise up to reachSteps + 1 half-tiles
			// are checked: floor one half-tile up or down sets dropY and ends the run there, no
			// floor ends it too. A missing floor stops a fresh or armed step; a wall inside the
			// run shortens it, one right ahead leaves handled false. One half-tile uses pose
			// 10/12, more 14/16.
			if (!handled && (leftHeld || rightHeld))
			{
				handled = true;
				if (leftHeld && (playerAnim & 1) == 0)
					nextAnim = (weaponsDrawn ? 8 : 0) + 1;
				else if (rightHeld && (playerAnim & 1) == 1)
					nextAnim = weaponsDrawn ? 8 : 0;
				else
				{
					if (idle && ((playerAnim & -2) == 10 || (playerAnim & -2) == 12))
						reachSteps = 1;
					int dropY = 0;
					int previousSteps = reachSteps;
					boolean ground = false;
					for (int s = 0; s <= reachSteps; ++s)
					{
						if (probeTileAt((s + 1) * 128, -128, 5, 1) != -1)
						{
							ground = true;
							dropY = -128;
							reachSteps = s;
						}
						else if (probeTileAt((s + 1) * 128, 0, 5, 1) != -1)
							ground = true;
						else if (probeTileAt((s + 1) * 128, 128, 5, 1) != -1)
						{
							ground = true;
							dropY = 128;
							reachSteps = s;
						}
						else
						{
							ground = false;
							reachSteps = s;
						}
					}
					if (!ground && (previousSteps == 0 || weaponsDrawn))
						nextAnim = (weaponsDrawn ? 8 : 0) + (rightHeld ? 0 : 1);
					else
					{
						int blocked = -1;
						for (int s = 0; s <= reachSteps; ++s)
						{
							if (probeTileWide((s + 1) * 128, dropY, 5) != -1)
							{
								blocked = s;
								s = reachSteps + 1;
							}
						}
						if (blocked != 0)
						{
							if (blocked != -1)
							{
								reachSteps = blocked - 1;
								dropY = 0;
							}
							if (reachSteps == 0)
								nextAnim = weaponsDrawn ? 12 : 10;
							else
								nextAnim = weaponsDrawn ? 16 : 14;
							nextAnim += rightHeld ? 0 : 1;
							pendingDrop = dropY;
							if (probeTileAt((reachSteps + 1) * 128, dropY, 5, 1) != -1)
							{
								playerActor = hitActor;
								stepDx = hitOffsetX;
								stepDy = hitOffsetY;
							}
						}
						else
							handled = false;
					}
				}
			}
			// The weapon key draws (4) or holsters (6) when standing, or switches between poses 2
			// and 48.
			if (!handled && weaponsHeld)
			{
				if ((playerAnim & -2) != 2 && (playerAnim & -2) != 48)
					nextAnim = (weaponsDrawn ? 6 : 4) + (playerAnim & 1);
				else
					nextAnim = (weaponsDrawn ? 2 : 48) + (playerAnim & 1);
				midlet.consumeKey();
				handled = true;
			}
			if (!handled && downHeld)
			{
				nextAnim = (weaponsDrawn ? 48 : 2) + (playerAnim & 1);
				handled = true;
			}
			if (!handled)
				nextAnim = (weaponsDrawn ? 8 : 0) + (playerAnim & 1);
			// Health at or below zero overrides any choice with pose 52 and cancels alignment.
			if (health <= 0)
			{
				nextAnim = 52 + (playerAnim & 1);
				stepDx =
					stepDy = 0;
				midlet.playSound(0);
			}
			// Converts playerX/Y into the new actor's frame, keeping the world position: frames
			// 1000 and 1200 lower playerX by 200.
			if (playerActor != oldActor)
			{
				playerX += actors[oldActor].frameX - actors[playerActor].frameX;
				playerY += actors[oldActor].frameY - actors[playerActor].frameY;
			}
			leftHeld =
				rightHeld =
					upHeld =
						downHeld =
							actionHeld =
								weaponsHeld =
									idle = false;
			if (nextAnim != playerAnim)
			{
				int previousAnim = playerAnim;
				// A fall under 4 ticks uses pose 56 instead of 40. Pose 24 starts a tile lower and
				// half a tile against its facing, 26 a tile lower, and 52 snaps to the grid and
				// becomes a fall (40 if already falling, else 56) without floor.
				if ((nextAnim & -2) == 40 && airTicks < 4)
					playerAnim = 56 + (nextAnim & 1);
				else
					playerAnim = nextAnim;
				if ((playerAnim & -2) == 24)
				{
					playerY += 256;
					playerX -= 128 * (1 - ((playerAnim & 1) << 1));
				}
				else if ((playerAnim & -2) == 26)
					playerY += 256;
				if ((playerAnim & -2) == 52)
				{
					int beforeX = playerX;
					int beforeY = playerY;
					playerX = ((playerX >> 4) + 1 >> 3 << 7) + 64;
					playerY = (playerY >> 4) + 1 >> 3 << 7;
					playerPixelX += playerX - beforeX;
					playerPixelY += playerY - beforeY;
					if (probeTileAt(0, 0, 0, 1) == -1)
						playerAnim = ((previousAnim & -2) == 40 ? 40 : 56) + (nextAnim & 1);
				}
				// Walk poses start at frame 1 or 3 plus a phase of 4 or 5 frames, taken from the
				// previous walk's frame (past 4 or 5) or picked at random.
				int startFrame = 0;
				if ((playerAnim & -2) == 10 || (playerAnim & -2) == 12 || (playerAnim & -2) == 14 ||
						(playerAnim & -2) == 16)
				{
					int phase = randomInt(2);
					if ((previousAnim & -2) == 10 || (previousAnim & -2) == 12)
						phase = animFrame > 4 ? 1 : 0;
					else if ((previousAnim & -2) == 14 || (previousAnim & -2) == 16)
						phase = animFrame > 5 ? 1 : 0;
					startFrame = ((playerAnim & -2) != 10 && (playerAnim & -2) != 12 ? 3 : 1) +
							phase * ((playerAnim & -2) != 10 && (playerAnim & -2) != 12 ? 5 : 4);
				}
				int base = (playerAnim >> 1) * 6;
				// startFrame wraps within the pose's range; poses 4 and 48 set weaponsDrawn and 6
				// and 2 clear it.
				animFrame = animTable[base + 2] + startFrame % (animTable[base + 3] + 1 - animTable[base + 2]);
				if ((playerAnim & -2) == 4 || (playerAnim & -2) == 48)
					weaponsDrawn = true;
				else if ((playerAnim & -2) == 6 || (playerAnim & -2) == 2)
					weaponsDrawn = false;
			}
		}
		// Event type 0 fires whenever the player changes actor or half-tile cell.
		if (oldActor != playerActor || oldX >> 7 != playerX >> 7 || oldY >> 7 != playerY >> 7)
			triggerEvents(0, -1);
		// Box of 125 by 253 units above the feet; poses 2, 48 and 52 lower its top half a tile,
		// 18/58 rise 75 per frame, 22/24 sit half a tile up, 38 arcs to 100 at frame 2.
		bodyLeft = playerPixelX - 63;
		bodyRight = playerPixelX + 62;
		bodyTop = playerPixelY - 255;
		bodyBottom = playerPixelY - 2;
		switch (playerAnim & -2)
		{
			case 2:
			case 48:
			case 52:
				bodyTop += 128;
				break;
			case 18:
			case 58:
				bodyTop -= 75 * animFrame;
				bodyBottom -= 75 * animFrame;
				break;
			case 22:
			case 24:
				bodyTop -= 128;
				bodyBottom -= 128;
				break;
			case 38:
				bodyTop -= animFrame < 3 ? animFrame * 50 : (4 - animFrame) * 50;
				bodyBottom -= animFrame < 3 ? animFrame * 50 : (4 - animFrame) * 50;
				break;
			default:
				break;
		}
		if (objectStates != null)
		{
			// useTarget is cleared every fourth frame and set again in those frames by objects in
			// front of the player, so the marker persists between checks.
			if ((midlet.frameCount & 3) == 0)
				useTarget = -1;
			for (int o = 0; o < objectStates.length; o += 8)
			{
				int type = objectStates[o];
				if (type != -1)
				{
					int flags = objectSpecs[type * 3 + 2];
					// 0x6fd includes every flag handled below; types with none of its bits, such
					// as 0x100 or 2 alone, are skipped.
					if ((flags & 0x6fd) != 0)
					{
						int ox = objectStates[o + 2] + actors[objectStates[o + 1]].frameX;
						int oy = objectStates[o + 3] + actors[objectStates[o + 1]].frameY;
						// Projectiles move 128 per tick by direction and, with 0x40, by their
						// vertical speed; they vanish on a flag-1 tile or on reaching the body
						// within 16 units, costing 128 for flag 4 or enemySpecs[1] otherwise.
						if ((flags & 0x44) != 0)
						{
							int previousX = ox;
							objectStates[o + 2] += objectStates[o + 4] * 128;
							int nextX = ox + objectStates[o + 4] * 128;
							if ((flags & 0x40) != 0)
							{
								objectStates[o + 3] += objectStates[o + 7];
								oy += objectStates[o + 7];
							}
							if (findBlockingTile(nextX, oy - 64, 0, 1) == -1)
							{
								if ((nextX >= bodyLeft - 16 && nextX <= bodyRight + 16 ||
										previousX >= bodyLeft - 16 && previousX <= bodyRight + 16) && oy >= bodyTop &&
										oy <= bodyBottom)
								{
									health -= (flags & 4) != 0 ? 128 : enemySpecs[1] & 0xff;
									midlet.playSound(0);
									objectStates[o] = -1;
								}
							}
							else
								objectStates[o] = -1;
						}
						else if ((flags & 0x20) != 0)
						{
							objectStates[o + 4]++;
							if (objectStates[o + 6] == 1)
							{
								if (ox >= bodyLeft - 32 && ox <= bodyRight + 32 && oy >= bodyTop && oy <= bodyBottom + objectStates[o + 4] * 32)
									health -= 96;
								if (objectStates[o + 4] == 4)
									objectStates[o + 6] = 0;
							}
						}
						else if ((flags & 0x280) != 0)
						{
							if (objectStates[o + 4] < 4 || objectStates[o + 4] > 6 && objectStates[o + 4] < 12)
								objectStates[o + 4]++;
							int step = objectStates[o + 4];
							if (step > 6)
								step = 12 - step;
							if (step != 0 && ox >= bodyLeft - 92 && ox <= bodyRight + 92 &&
									oy >= bodyTop && oy < bodyBottom + step * 25)
								health -= 64;
						}
						else if ((flags & 8) != 0 && (midlet.frameCount & 1) == 0)
						{
							boolean pressed = false;
							if (bodyLeft < ox && bodyRight > ox && bodyBottom > oy - 32 && bodyBottom < oy + 32)
								pressed = true;
							else if (findBlockingTile(ox, oy - 128, 0, 2) != -1)
								pressed = true;
							if (objectStates[o + 6] == 0 && pressed || objectStates[o + 6] == 1 && !pressed)
							{
								int objectIndex = o / 8;
								if (conditionScripts[(objectIndex << 1) + objectStates[o + 6]] == null ||
										evaluateCondition(conditionScripts[(objectIndex << 1) + objectStates[o + 6]], 0))
								{
									objectStates[o + 6] = 1 - objectStates[o + 6];
									switchStates[objectStates[objectIndex * 8 + 5]] = (byte) objectStates[objectIndex * 8 + 6];
									triggerEvents(2, objectStates[objectIndex * 8 + 5]);
									midlet.playSound(5);
								}
							}
						}
						else if ((flags & 0x11) != 0 && (midlet.frameCount & 3) == 0)
						{
							if ((flags & 0x10) != 0)
							{
								if (oy == playerPixelY &&
										(ox == playerPixelX || ox == playerPixelX + 128 - ((playerAnim & 1) << 8)))
									useTarget = 0;
							}
							else if (oy == playerPixelY &&
									ox == playerPixelX + 64 - ((playerAnim & 1) << 7))
							{
								int objectIndex = o / 8;
								if (conditionScripts[(objectIndex << 1) + objectStates[o + 6]] == null ||
										evaluateCondition(conditionScripts[(objectIndex << 1) + objectStates[o + 6]], 0))
									useTarget = 0;
							}
						}
					}
				}
			}
		}
		// Dead enemies play pose 2 to its last frame and stay; live ones refresh patrol limits,
		// track the player in range, attack on cooldown, walk and animate.
		if (enemyStates != null)
		{
			for (int e = 0; e < enemyStates.length; e += 9)
			{
				int kind = enemyStates[e];
				if (kind != -1)
				{
					if (enemyStates[e + 7] >= 32)
					{
						// 31 + the pose-2 frame count is that pose's last state: 3 frames stop at
						// 34.
						if (enemyStates[e + 7] != 31 + enemySpecs[kind * 7 + 6])
							enemyStates[e + 7]++;
					}
					else if (enemyStates[e + 5] <= 0)
					{
						enemyStates[e + 7] = 32;
						if (kind == 0)
							midlet.playSound(12);
					}
					else
					{
						int localX = enemyStates[e + 2];
						int ey = enemyStates[e + 3] + actors[enemyStates[e + 1]].frameY;
						int ex = localX + actors[enemyStates[e + 1]].frameX;
						int direction = enemyStates[e + 4];
						boolean attacking = false;
						boolean animate = true;
						// Range check: the enemy's feet must lie below the body's top + 64 and
						// above its bottom + 80 for kind 0 or + 16 for kind 1.
						boolean inRange = ey > bodyTop + 64 && ey < bodyBottom + ((1 - kind) * 64 + 16);
						// recompute the patrol range when outside the stored one
						if (enemyStates[e + 8] == 0 || ex < (enemyStates[e + 8] & 0xff00) >> 8 << 6 ||
								ex > (enemyStates[e + 8] & 0xff) << 6)
						{
							// Limits grow half a tile at a time while head height (256 up for kind
							// 0, 128 for kind 1) stays clear and, for kind 1, floor continues;
							// they pack in 64-unit steps, so 1280..2560 becomes 20 << 8 | 40.
							int leftX = ex & 0xff80;
							int rightX = ex & 0xff80;
							while (findBlockingTile(leftX - 64, ey - (2 - kind) * 128, 0, 1) == -1 &&
									(kind == 0 || findBlockingTile(leftX - 64, ey, 0, 1) != -1))
								leftX -= 128;
							while (findBlockingTile(rightX + 192, ey - (2 - kind) * 128, 0, 1) == -1 &&
									(kind == 0 || findBlockingTile(rightX + 192, ey, 0, 1) != -1))
								rightX += 128;
							enemyStates[e + 8] = leftX >> 6 << 8 | rightX >> 6;
						}
						// Without an active cooldown, a player outside the patrol limits is
						// ignored.
						if (inRange && enemyStates[e + 6] == 0 &&
								((playerPixelX & 0xff80) < (enemyStates[e + 8] & 0xff00) >> 8 << 6 ||
								(playerPixelX & 0xff80) > (enemyStates[e + 8] & 0xff) << 6))
							inRange = false;
						if (inRange)
						{
							// Kind 1 always faces the player; kind 0 turns only when the player is
							// over one tile away.
							if (kind == 1 || ex < playerPixelX - 256 || ex > playerPixelX + 256)
								enemyStates[e + 4] = ex > playerPixelX ? -1 : 1;
							// During cooldown kind 1 reverses every tick, and kind 0 stands,
							// animating only while its pose value is 1 or more.
							if (enemyStates[e + 6] != 0)
							{
								enemyStates[e + 6]--;
								if (kind == 1)
									enemyStates[e + 4] = -enemyStates[e + 4];
								else
								{
									attacking = true;
									animate = enemyStates[e + 7] >= 16;
								}
							}
							else if (kind == 1)
							{
								// Kind 1 strikes within 192 units: damage enemySpecs[8], cooldown
								// enemySpecs[10], and pose 1 from frame 0.
								if (ex > playerPixelX - 192 && ex < playerPixelX + 192)
								{
									enemyStates[e + 6] = enemySpecs[kind * 7 + 3];
									health -= enemySpecs[kind * 7 + 1] & 0xff;
									midlet.playSound(0);
									enemyStates[e + 7] = 16;
									animate = false;
								}
							}
							else if (ex < playerPixelX - 192 || ex > playerPixelX + 192)
							{
								// Kind 0 beyond 192 units may shoot from its reserved slot (the
								// last slot for enemy 0) while it is free. Vertical speed is the
								// height gap to the body centre over the half-tiles to the player,
								// so the shot reaches that height on arrival: 200 up and 5
								// half-tiles away gives -40 per tick.
								int slot = objectStates.length - (e / 9 + 1) * 8;
								if (objectStates[slot] == -1 && randomInt(enemySpecs[kind * 7 + 3] >> 1) == 1)
								{
									enemyStates[e + 6] = enemySpecs[kind * 7 + 3] >> 1;
									enemyStates[e + 7] = 16;
									animate = false;
									objectStates[slot] = 7;
									objectStates[slot + 1] = enemyStates[e + 1];
									objectStates[slot + 2] = enemyStates[e + 2] + 128 * enemyStates[e + 4];
									objectStates[slot + 3] = enemyStates[e + 3] - 128;
									objectStates[slot + 4] = enemyStates[e + 4];
									int tilesAway = playerPixelX - ex >> 7;
									int divisor = tilesAway == 0 ? 1 : tilesAway > 0 ? tilesAway : -tilesAway;
									objectStates[slot + 7] = ((bodyTop + bodyBottom >> 1) - objectStates[slot + 3]) / divisor;
									midlet.playSound(11);
								}
							}
						}
						else
							enemyStates[e + 6] = 0;
						// Enemies move only while the player is within 1500 units on either axis.
						if (playerPixelX < ex + 1500 && playerPixelX > ex - 1500 ||
								playerPixelY < ey + 1500 && playerPixelY > ey - 1500)
						{
							if (!attacking)
							{
								// Speed is enemySpecs speed / 4 per tick. On entering a new
								// half-tile the enemy stops when ahead has a wall at 128 (or 256
								// for kind 0), no floor, or, out of range, a 1 in 48 chance; it
								// turns only if the cell behind is passable.
								localX += ((enemySpecs[kind * 7 + 2] & 0xff) >> 2) * enemyStates[e + 4];
								int aheadX = ex + ((enemySpecs[kind * 7 + 2] & 0xff) >> 2) * enemyStates[e + 4];
								if ((localX & 0xff80) != (enemyStates[e + 2] & 0xff80) &&
										(findBlockingTile(aheadX + 128 * enemyStates[e + 4], ey - 128, 0, 1) != -1 ||
										kind == 0 && findBlockingTile(aheadX + 128 * enemyStates[e + 4], ey - 256, 0, 1) != -1 ||
										findBlockingTile(aheadX + 128 * enemyStates[e + 4], ey, 0, 1) == -1 ||
										!inRange && randomInt(48) == 16))
								{
									if (findBlockingTile(aheadX - 256 * enemyStates[e + 4], ey - 128, 0, 1) == -1 &&
											(kind == 1 || findBlockingTile(aheadX - 256 * enemyStates[e + 4], ey - 256, 0, 1) == -1) &&
											findBlockingTile(aheadX - 256 * enemyStates[e + 4], ey, 0, 1) != -1)
										enemyStates[e + 4] = -enemyStates[e + 4];
									localX = enemyStates[e + 2];
									animate = false;
								}
							}
							if (animate)
							{
								enemyStates[e + 2] = localX;
								// Frames wrap at the pose's count; completing pose 1, which wraps
								// to state 16, returns to pose 0's last frame.
								enemyStates[e + 7] = (enemyStates[e + 7] & 0xf0)
										+ ((enemyStates[e + 7] & 0xf) + 1) % enemySpecs[kind * 7 + 4 + (enemyStates[e + 7] >> 4)];
								if (enemyStates[e + 7] == 16)
									enemyStates[e + 7] = enemySpecs[kind * 7 + 4] - 1;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Masking to 24 bits keeps the value non-negative before the remainder, giving 0..range-1;
	 * range must be positive.
	 */
	public static int randomInt(int range)
	{
		return (random.nextInt() & 0xffffff) % range;
	}

	/**
	 * All painting goes through the midlet's paintScreen.
	 */
	public final void paint(Graphics g)
	{
		midlet.paintScreen(g);
	}

	/**
	 * Copies queued input into midlet.keyStates once per tick and requests a repaint. keyQueued
	 * wins over keyHeld, so a key pressed and released between two calls is set on the first and
	 * cleared on the next.
	 */
	public final void applyKeyChanges()
	{
		for (int index = 0; index < 19; ++index)
		{
			if (keyQueued[index])
			{
				keyQueued[index] = false;
				midlet.keyStates[index] = true;
			}
			else if (keyHeld[index])
				midlet.keyStates[index] = false;
		}
		repaint();
	}

	/**
	 * Maps a code to one of 19 slots: digits 0-9, pound 10, star 11, up 12, down 13, left 14,
	 * right 15, fire 16, code -6 17, and code -7 or any other game action 18. A press clears
	 * keyHeld and queues the key; a release only sets keyHeld, so a queued press is still applied
	 * first.
	 */
	public final void setKeyState(int keyCode, boolean pressed)
	{
		int key = -1;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			key = keyCode - KEY_NUM0;
		else if (keyCode == KEY_STAR)
			key = 11;
		else if (keyCode == KEY_POUND)
			key = 10;
		else if (keyCode == -7)
			key = 18;
		else if (keyCode == -6)
		{
			key = 17;
		}
		else
		{
			switch (getGameAction(keyCode))
			{
				case UP:
					key = 12;
					break;
				case LEFT:
					key = 14;
					break;
				case RIGHT:
					key = 15;
					break;
				case DOWN:
					key = 13;
					break;
				case FIRE:
					key = 16;
					break;
				default:
					key = 18;
					break;
			}
		}
		if (key == -1)
			return;
		keyHeld[key] = !pressed;
		if (!pressed)
			return;
		keyQueued[key] = true;
	}

	/**
	 * Both key callbacks go through setKeyState() and only record input; applyKeyChanges() applies
	 * it.
	 */
	public final void keyPressed(int code)
	{
		setKeyState(code, true);
	}

	public final void keyReleased(int code)
	{
		setKeyState(code, false);
	}
}
