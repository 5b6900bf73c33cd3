/*
 * Runs the in-level part of the game as a state machine keyed by the byte `state`. Each frame,
 * `update` advances the current state from the elapsed milliseconds and the last key stored in
 * `keyState`, and `paint` draws that same state. Level data is streamed from the MAPZ resource
 * into the shared `tiles` grid, the portals, the markers and the Actor tables, one loading step
 * per frame, while state 16 draws a progress bar. Positions and timers are mostly fixed-point with
 * 10 fractional bits, over 50-pixel tiles. One linear path (`startPathTo`, then `advancePath`)
 * drives camera pans, flying items and teleports. `setState` records the state to go back to
 * before the menu or map view opens, so those overlays return to where they came from.
 */
package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state lives in static fields shared with Actor and Engine; the instance keeps only
 * the canvas, the camera centre and offset, the loaded resource packs and the pulsing direction
 * arcs.
 */
public final class GameScreen {
	/**
	 * Set by `buildMenu` and cleared by the next menu paint, which then adds one line height per
	 * entry after the first to `menuHeight` and recentres `menuTop`.
	 */
	private static boolean menuLayoutPending = false;
	/**
	 * Scratch values for the map-view paint: first visible cell, end cell indexes, pixel origin
	 * and the cell being drawn.
	 */
	private static int cameraTileX;
	private static int cameraTileY;
	private static int visibleTilesX;
	private static int visibleTilesY;
	private static int drawOriginX;
	private static int drawOriginY;
	private static int tileDrawX;
	private static int tileDrawY;
	private static int tileValue;
	private static int tileCode;
	/**
	 * Map-view palettes indexed by `Engine.level / 6`, so each entry serves a group of six levels
	 * and levels 0 to 17 use the three entries.
	 */
	private static int[] mapFloorColors = {4936795, 7229224, 6961979};
	private static int[] mapVisitedColors = {7306116, 10057805, 10835801};
	private static int[] mapWallColors = {8952229, 12886386, 14709624};
	/**
	 * One colour per chest spawn tile code 72 to 75, indexed by code minus 72 in the map view and
	 * in its legend.
	 */
	private static int[] overlayColors = {12464899, 3256064, 355000, 12914897};
	/**
	 * Map-view layout derived once from the screen size; for a width of 176, `mapFrameWidth` is
	 * 162, `innerWidth` 148 and `mapColumns` 162 / 7 - 4 = 19, giving a view 133 pixels wide.
	 */
	private static final int mapFrameWidth = Engine.screenWidth - 14;
	private static final int mapFrameHeight = Engine.screenHeight - 22 - 50;
	private static final int innerWidth = GameScreen.mapFrameWidth - 14;
	private static final int innerHeight = GameScreen.mapFrameHeight + 5;
	private static final int mapFrameX = Engine.centerX - (GameScreen.innerWidth >> 1);
	/**
	 * Column and row counts of 7-pixel map-view cells that fit in the frame.
	 */
	private static final int mapColumns = GameScreen.mapFrameWidth / 7 - 4;
	private static final int mapRows = GameScreen.mapFrameHeight / 7 - 6;
	private static final int viewTilesX = GameScreen.mapColumns;
	private static final int viewTilesY = GameScreen.mapRows - 3;
	private static final int viewPixelWidth = GameScreen.viewTilesX * 7;
	private static final int viewPixelHeight = GameScreen.viewTilesY * 7;
	private static final int viewX = Engine.centerX - (GameScreen.viewPixelWidth >> 1);
	private static final int viewY = 20 + Engine.titleHeight;
	/**
	 * Full map-view size (`mapWidth` or `mapHeight` times 7) and the pixel scroll into it, clamped
	 * in `update` and `setState`.
	 */
	private static int mapPixelWidth = 0;
	private static int mapPixelHeight = 0;
	private static int mapScrollX = 0;
	private static int mapScrollY = 0;
	/**
	 * Number of 50-pixel tiles that cover the screen plus one, e.g. screenWidth 240 gives 240 / 50
	 * + 1 = 5; used for the drawn tile window and camera clamping.
	 */
	private static short halfTilesX;
	private static short halfTilesY;
	/**
	 * Remaining power-up time in ms; while positive the trail actors are spawned and `endPowerUp`
	 * runs when it reaches zero.
	 */
	public static int stateTimer = 0;
	/**
	 * Counts down in the playing states; while positive the player is drawn with the overlay
	 * animation `imageId + 33` and blinks.
	 */
	public static int shieldTimer = 0;
	public static boolean showEffect = false;
	private Clock canvas;
	public static int keyState = 0;
	/**
	 * Current screen state; `returnState` and `returnSubState` hold where the menu and map view go
	 * back to, saved by `setState` from any other state.
	 */
	public static byte state;
	private static byte returnState = 1;
	private static byte returnSubState = -1;
	/**
	 * State entered by `setState` once the curtain transition of state 15 finishes.
	 */
	private static byte transitionTarget;
	private static byte subState;
	/**
	 * Level clock in fixed-point, read as seconds by shifting right 10; it counts up in timed
	 * modes and down to zero in gameMode 0 and bonus levels.
	 */
	private static int levelTime;
	public static int lives;
	public static int coinsCollected;
	/**
	 * Delay after a lost level, set to 9000 on entering state 13 and counted down in state 14
	 * before moving to state 23.
	 */
	private static int resultDelay;
	/**
	 * Four chest slots drawn at the bottom right; a slot holding 10 is not drawn, and other values
	 * index `chestSprites`.
	 */
	public static byte[] inventorySlots;
	private static boolean levelComplete = false;
	/**
	 * Chests collected this level; reaching 2 on difficulty 0 or 4 otherwise completes the level
	 * in `collectItem`.
	 */
	private static int collectedCount = 0;
	/**
	 * Tutorial tour waypoints stored as `row * mapWidth + col`; the array only exists on level 0.
	 */
	public static int markerCount = 0;
	public static int[] markerIndexes;
	public static boolean exitOpen = false;
	private static boolean levelWon = false;
	private static boolean inBonusLevel = false;
	public static int musicTrack = 0;
	/**
	 * Coin tile 65 counts one and tile 69 counts ten when the map is read; `totalCoins` keeps the
	 * starting value for display.
	 */
	public static int coinsRemaining;
	public static int totalCoins;
	private static int timeBonus;
	private static int warningTimer = 0;
	/**
	 * Countdown in fixed-point started from the map's per-difficulty value; when it expires in
	 * state 7 the chests are reset.
	 */
	public static int countdown;
	public static int countdownStart;
	public static boolean countdownActive;
	/**
	 * Tile of each chest spawn code 72 to 75, used to put the chests back on the map when the
	 * countdown expires.
	 */
	private static int[] spawnX;
	private static int[] spawnY;
	/**
	 * Camera centre in world pixels; `offsetX`/`offsetY` are the world pixel at the screen's
	 * top-left, clamped to the world.
	 */
	private int cameraX;
	private int cameraY;
	public int offsetX;
	public int offsetY;
	/**
	 * Set when the map view opens so its first paint draws the level once under a hatch of black
	 * lines.
	 */
	private static boolean needsRedraw = false;
	/**
	 * Tile window computed at the end of each `update` and consumed by `paintMap`.
	 */
	private static int tileFracX;
	private static int tileFracY;
	private static int firstTileX;
	private static int firstTileY;
	private static int endTileX;
	private static int endTileY;
	private static int drawStartX;
	private static int drawStartY;
	private static int drawBaseX;
	/**
	 * First decoration tile code of each six-level group, subtracted from a tile code to get the
	 * `decoSprite` animation index.
	 */
	private static byte[] decoBase = {79, 92, 101};
	/**
	 * Ten portals, each holding tile x, tile y and the index of its partner portal.
	 */
	public static byte[][] portals;
	public static int mapWidth;
	public static int mapHeight;
	private static int worldWidthPx;
	private static int worldHeightPx;
	/**
	 * Level time limit in fixed-point seconds after the ±10% difficulty adjustment.
	 */
	private static int timeLimit;
	/**
	 * Per-tile ints: the low 8 bits are the object code, bits 8 to 11 the floor pieces, bits 12
	 * and 13 a state copied into actors' `blockMask`, bit 14 a tour marker and bit 15 the seen
	 * flag.
	 */
	public static int[][] tiles;
	/**
	 * Animation clocks in ms, each passed to `frameAt` for a different group of sprites.
	 */
	private static int itemClock = 0;
	private static int introClock = 0;
	private static int chestClock = 0;
	private static int chestFrame = 0;
	public static int elapsedMsClock = 0;
	private static int goalFrame = 0;
	private static int decoClock = 0;
	private static int exitFrame = 0;
	private static int exitClock = 0;
	private static int exitAnim = 0;
	public static boolean leverPulled = false;
	/**
	 * Scroll position of the help text; shifting it right by 8 gives the pixel offset passed to
	 * `drawScrollText`.
	 */
	private static int slideOffset = 1;
	/**
	 * Milliseconds until the next trail copy may spawn; 50 is added each time one spawns.
	 */
	private static int trailDelay = 50;
	private static Actor[] trailActors;
	/**
	 * Next loading step run by state 16; the loading bar fills as `loadStep / 99`.
	 */
	private static byte loadStep = 0;
	/**
	 * Twenty horizontal bars of the state 25 sweep in fixed-point; `dustY` doubles as each bar's
	 * speed.
	 */
	private static int[] dustX = new int[20];
	private static int[] dustY = new int[20];
	private static int dustLimit = 500;
	/**
	 * Tile the player returns to on respawn and in the tutorial; set from the kind-0 actor and
	 * from a kept tile 78.
	 */
	public static int goalX = 0;
	public static int goalY = 0;
	/**
	 * The HUD shows a hint until all four flags are set.
	 */
	public static boolean goalRevealed;
	public static boolean moveHintDone;
	public static boolean actionHintDone;
	public static boolean hintAcknowledged;
	public static int messageRow = 0;
	/**
	 * Fixed-point scroll of the dialog text; `pageDialog` adds one page of `hudRows` lines.
	 */
	private static int dialogScroll = 0;
	private static boolean dialogDone = false;
	/**
	 * Index of the tour marker the camera is heading to; when it equals `markerCount` the camera
	 * is heading back to the player.
	 */
	private static byte dialogIndex = 1;
	private static byte introPhase = 0;
	/**
	 * Delay counter of intro phase 2, which waits 750 ms before the curtain opens.
	 */
	private static long phaseTimeMs;
	/**
	 * Top of the dialog area: `hudRows` lines above the 22-pixel strip at the bottom of the
	 * screen.
	 */
	private static int hudTopY;
	private static int hudRows = 4;
	private static final int dialogWidth = Engine.screenWidth - 20;
	public static int dialogTextId = 0;
	private static boolean introShown = false;
	private static int resultAnim = 0;
	private static boolean resultDone = false;
	private static boolean loadRequested = false;
	/**
	 * Counts ms only in state 11 sub-state 2 and in states 14 and 15, and is reset when those
	 * stages start.
	 */
	private static int stateClock = 0;
	/**
	 * World pixel where the player's effect is drawn during player states 15 and 16 or while an
	 * actor is pushed.
	 */
	public static int anchorX = 0;
	public static int anchorY = 0;
	/**
	 * Player position when the respawn started, used as the start of the pan to the goal tile.
	 */
	private static int respawnFromX = 0;
	private static int respawnFromY = 0;
	/**
	 * Start tile position in pixels (tile times 50); it is shifted left by 10 when used as a path
	 * end.
	 */
	private static int startPxX = 0;
	public static int startTileX = 0;
	private static int startPxY = 0;
	public static int startTileY = 0;
	/**
	 * When true, `update` centres the camera on the path point `curX`/`curY` instead of on the
	 * player.
	 */
	private static boolean cameraOnPath = false;
	/**
	 * Linear path from start to end over `pathDuration` ms; every coordinate is a world pixel
	 * shifted left by 10.
	 */
	private static long pathStartX;
	private static long pathStartY;
	private static long pathEndX;
	private static long pathEndY;
	private static long curX;
	private static long curY;
	private static long pathDuration;
	private static long pathElapsed;
	/**
	 * Item flying along the path, or -1 for none; 3, 4 and 5 add time, a life or coins, and 10 and
	 * above is a chest type plus 10.
	 */
	public static int pendingAction = 0;
	/**
	 * Fixed-point pixels per ms for the letterbox bars and the curtain; 90 per ms takes about 569
	 * ms to move the 51200 of a 50-pixel bar.
	 */
	private static int moveSpeed = 90;
	/**
	 * Fixed-point height of the black bars drawn at the top and bottom in the cinematic states.
	 */
	public static int letterboxHeight = 0;
	private static int curtainY = 0;
	private static int letterboxStep = 0;
	private static int curtainStep = 0;
	private static boolean openingDone = false;
	private static boolean closingDone = false;
	/**
	 * The menu's position, height, entry count and selection; `menuActions` holds the text id of
	 * each entry, which also selects its action.
	 */
	private static int menuTop;
	private static int menuHeight;
	private static int menuCount;
	private static int menuSel;
	private static int[] menuActions = new int[8];
	public static ImageFont itemSprite;
	public static ImageFont[] chestSprites;
	private static ImageFont buildingSprite;
	private static ImageFont decoSprite;
	public static ImageFont heroSprite;
	public static ImageFont effectSprite;
	public static ImageFont heroSpriteAlt;
	public static ImageFont tombSprite;
	public static ImageFont tombSpriteAlt;
	public static ImageFont trapCSprite;
	public static ImageFont trapSprite;
	private static ImageFont bridgeSprite;
	private static ImageFont floorSprite;
	private static ImageFont[] iconSprites;
	/**
	 * Wall-clock time of the last `update`, used by the paint code for blink and pulse phases.
	 */
	private static long lastFrameMs = 0L;
	/**
	 * Resource packs returned by `Engine.loadPacks`, indexed the same way as the names chosen in
	 * loading step 1.
	 */
	private byte[][] levelData;
	/**
	 * Size of the result box, grown in state 13 until it reaches the full area.
	 */
	private static int resultWidth = 0;
	private static int resultHeight = 0;
	/**
	 * Help text scroll speed, multiplied by the elapsed time; 0 stops it.
	 */
	private static int autoScroll;
	/**
	 * Bottom-right corner of the screen and the height minus the width, used to draw the second
	 * set of hatch lines.
	 */
	private static int clipRight = Engine.screenWidth - 1;
	private static int clipBottom = Engine.screenHeight - 1;
	private static int clipDiff = Engine.screenHeight - Engine.screenWidth;
	/**
	 * Goes up to 12 and back down to 0, one step per paint, to pulse the direction arcs around the
	 * player.
	 */
	private int shakeTick = 0;
	private boolean shakeDir = false;
	/**
	 * Directions drawn in the highlight colour; they are cleared after drawing when `clearArrows`
	 * is set.
	 */
	boolean arrowUp = false;
	boolean arrowLeft = false;
	boolean arrowRight = false;
	boolean arrowDown = false;
	static boolean clearArrows = false;
	/**
	 * Per-cloud progress in 1/16 pixels and the fixed horizontal offset of each of the four
	 * clouds.
	 */
	private static int[] cloudTimes = {0, 0, 0, 0};
	private static int[] cloudOffsets = {10, 110, 40, 130};

	/**
	 * Drops the level's tables so a new level can be loaded into fresh arrays; the trail actor
	 * slots are nulled before the array itself.
	 */
	private static void unloadLevel() {
		tiles = null;
		portals = null;
		markerIndexes = null;
		Actor.radarInfo = null;
		Actor.actors = null;
		for (int i = 0; trailActors != null && i < trailActors.length; i++)
			trailActors[i] = null;
		trailActors = null;
		Actor.nodes = null;
	}

	/**
	 * MAPZ begins with one 4-byte offset per map, and each offset counts from the end of its own
	 * entry. For `mapIndex` 2, the code skips 8 bytes, reads the int at bytes 8 to 11, then skips
	 * that many more bytes to reach the map header.
	 */
	private final void loadLevel(int mapIndex) {
		try {
			InputStream in = getClass().getResourceAsStream("/MAPZ");
			DataInputStream dataInputStream = new DataInputStream(in);
			dataInputStream.skipBytes(mapIndex << 2);
			dataInputStream.skipBytes(dataInputStream.readInt());
			mapWidth = dataInputStream.readUnsignedByte();
			mapHeight = dataInputStream.readUnsignedByte();
			// The limit is stored in whole seconds; the shift by 10 turns it into the fixed-point
			// `levelTime` units.
			timeLimit = dataInputStream.readUnsignedShort() << 10;
			// Reads one countdown value per difficulty and keeps the one at `Engine.difficulty`;
			// with a count of zero, `countdownStart` keeps its previous value.
			int countdownCount = dataInputStream.readUnsignedByte();
			if (countdownCount > 0) {
				int[] steps = new int[countdownCount];
				for (int i = 0; i < countdownCount; i++)
					steps[i] = dataInputStream.readUnsignedShort();
				countdownStart = steps[Engine.difficulty] << 10;
			}
			// Difficulty 0 gets a tenth more time and difficulty 2 a tenth less; for example 120 s
			// is 122880, plus 12288 gives 135168.
			if (Engine.difficulty == 0)
				timeLimit += timeLimit / 10;
			else if (Engine.difficulty == 2)
				timeLimit -= timeLimit / 10;
			mapPixelWidth = mapWidth * 7;
			mapPixelHeight = mapHeight * 7;
			// The same grid object is shared with Actor.
			Actor.tiles = tiles = new int[mapWidth][mapHeight];
			portals = new byte[10][3];
			markerCount = dataInputStream.readUnsignedByte();
			int markerIndex = 0;
			// The marker list is only kept on level 0; on other levels the marker bytes are still
			// read so the stream stays aligned.
			if (Engine.level == 0 && markerCount > 0)
				markerIndexes = new int[markerCount];
			else
				markerIndexes = null;
			countdown = countdownStart;
			countdownActive = false;
			collectedCount = 0;
			spawnX = new int[4];
			spawnY = new int[4];
			coinsRemaining = 0;
			// Tiles are stored row by row in the file but the array is indexed by x first.
			for (byte tileY = 0; tileY < mapHeight; tileY++) {
				for (byte tileX = 0; tileX < mapWidth; tileX++) {
					tiles[tileX][tileY] = dataInputStream.readUnsignedShort();
					int tileType = tiles[tileX][tileY] & 0xff;
					// bit 14 marks a waypoint of the tutorial tour
					if ((tiles[tileX][tileY] >> 14 & 1) != 0) {
						// Each marked tile is followed by one extra byte, which is read and
						// discarded.
						dataInputStream.readByte();
						if (markerIndexes != null) {
							markerIndexes[markerIndex] = tileY * mapWidth + tileX;
							// Bit 14 is cleared only when the marker is recorded, so on other
							// levels the flag stays in the tile.
							tiles[tileX][tileY] &= ~0x4000;
						}
						markerIndex++;
					}
					// Tiles 65 and 69 are counted as coins; tile 67 is kept only in gameMode 0 and
					// tile 68 only outside it. Removed tiles have their low byte cleared and keep
					// their upper bits.
					if (tileType == 65)
						coinsRemaining++;
					else if (tileType == 69)
						coinsRemaining += 10;
					else if (tileType == 67 && Engine.gameMode != 0)
						tiles[tileX][tileY] &= ~0xff;
					else if (tileType == 68 && Engine.gameMode == 0)
						tiles[tileX][tileY] &= ~0xff;
					// Chest spawn tiles 72 to 75 record their position so the countdown can
					// restore them.
					if (tileType >= 72 && tileType <= 75) {
						spawnX[tileType - 72] = tileX;
						spawnY[tileType - 72] = tileY;
					}
					// Tile 32 is the start tile; its pixel position is the tile's top-left corner,
					// not its centre.
					if (tileType == 32) {
						startPxX = tileX * 50;
						startPxY = tileY * 50;
						startTileX = tileX;
						startTileY = tileY;
					} else if (tileType == 78) {
						byte minDifficulty;
						if ((minDifficulty = dataInputStream.readByte()) > 0)
							minDifficulty--;
						if (minDifficulty > 2 - Engine.difficulty) {
							tiles[tileX][tileY] &= ~0xff;
						} else if (tileType == 78) {
							goalX = tileX;
							goalY = tileY;
						}
					} else if (tileType == 76 || tileType == 77) {
						int portalId = dataInputStream.readByte() - 1;
						portals[portalId][0] = tileX;
						portals[portalId][1] = tileY;
						portals[portalId][2] = (byte) ((portalId & 1) == 0 ? portalId + 1 : portalId - 1);
					}
				}
			}
			totalCoins = coinsRemaining;
			// Each actor record holds a 1-based kind, the tile x, the tile y and a 1-based minimum
			// difficulty where 0 also means 0.
			int actorCount = dataInputStream.readUnsignedByte();
			if (Actor.actors != null && Actor.actors.length > 0)
				Actor.actors = null;
			Actor[] objectList = new Actor[actorCount];
			// The counter starts at 1 and grows for each actor of kind 1 or 2; it sizes the radar
			// table.
			Actor.counter = 1;
			int objectCount = 0;
			for (byte i = 0; i < actorCount; i++) {
				objectList[i] = new Actor();
				objectList[i].kind = (byte) (dataInputStream.readUnsignedByte() - 1);
				if (objectList[i].kind == 1 || objectList[i].kind == 2)
					Actor.counter++;
				objectList[i].tileX = (byte) dataInputStream.readUnsignedByte();
				objectList[i].tileY = (byte) dataInputStream.readUnsignedByte();
				short minDifficulty;
				if ((minDifficulty = (short) (dataInputStream.readUnsignedByte() - 1)) == -1)
					minDifficulty = 0;
				// Actors above the current difficulty stay disabled and are not counted for the
				// packed actor array.
				if (minDifficulty > Engine.difficulty)
					objectList[i].enabled = false;
				else {
					objectList[i].enabled = true;
					objectCount++;
				}
				objectList[i].reset();
				// Kind 0 is the player, and its tile also becomes the goal. Kind 2 is the
				// sidekick. Kinds 1 and 9 take a block mask from tile bits 12 and 13, where bit 12
				// gives 4096 and otherwise bit 13 gives 8192.
				if (objectList[i].kind == 0) {
					goalX = (Actor.player = objectList[i]).tileX;
					goalY = Actor.player.tileY;
				} else if (objectList[i].kind != 1 && objectList[i].kind != 9) {
					if (objectList[i].kind == 2)
						Actor.sidekick = objectList[i];
				} else {
					int tileState;
					if (((tileState = tiles[objectList[i].tileX][objectList[i].tileY] >> 12 & 3) & 1) == 1)
						objectList[i].blockMask = 4096;
					else if (tileState >> 1 == 1)
						objectList[i].blockMask = 8192;
				}
			}
			// An x of -100 marks an unused radar slot, which `paintIndicators` skips.
			Actor.radarInfo = new int[Actor.counter][3];
			for (int i = 0; i < Actor.counter; i++)
				Actor.radarInfo[i][0] = -100;
			// Room for the enabled actors plus five trail actors appended after them.
			Actor.actors = new Actor[objectCount + 5];
			int actorIndex = 0;
			for (byte i = 0; i < actorCount; i++) {
				if (objectList[i].enabled || objectList[i].kind == 2 && objectList[i].anim == null) {
					Actor.actors[actorIndex] = objectList[i];
					actorIndex++;
				}
			}
			// Trail actors of kind 20 stay visible but inactive until a power-up activates them.
			trailActors = new Actor[5];
			for (byte i = 0; i < trailActors.length; i++) {
				trailActors[i] = new Actor();
				trailActors[i].kind = 20;
				trailActors[i].reset();
				trailActors[i].visible = true;
				trailActors[i].active = false;
				Actor.actors[actorIndex + i] = trailActors[i];
			}
			// move the static actor types in front of the moving ones
			byte last = (byte) (Actor.actors.length - 1);
			byte front;
			for (front = 0; front < last; front++) {
				byte frontType;
				if ((frontType = Actor.actors[front].kind) <= 2 || frontType == 9 || frontType == 20) {
					for (byte back = last; back > front; back--) {
						byte backType;
						if ((backType = Actor.actors[back].kind) > 2 && backType < 9 || backType == 10) {
							Actor tmp = Actor.actors[back];
							Actor.actors[back] = Actor.actors[front];
							Actor.actors[front] = tmp;
							last = (byte) (back - 1);
							break;
						}
					}
				}
			}
			byte frontType = Actor.actors[front].kind;
			// Records how many actors of kinds 3 to 8 or 10 lead the array; `paintMap` draws in
			// array order, so these come before the others.
			Actor.sortEpoch = front + (frontType > 2 && frontType < 9 || frontType == 10 ? 1 : 0);
			// Each waypoint row holds a flag, its x and its y; columns 3 to 6 get the neighbouring
			// node found by `scanForNode` along y -1, x +1, y +1 and x -1.
			byte waypointCount = (byte) dataInputStream.readUnsignedByte();
			Actor.nodes = new byte[waypointCount + 2][7];
			for (byte index = 0; index < Actor.nodes.length - 2; index++) {
				Actor.nodes[index][0] = 0;
				Actor.nodes[index][1] = (byte) dataInputStream.readUnsignedByte();
				Actor.nodes[index][2] = (byte) dataInputStream.readUnsignedByte();
			}
			for (byte index = 0; index < Actor.nodes.length - 2; index++) {
				Actor.nodes[index][3] = Actor.scanForNode(index, 2, mapHeight, -1);
				Actor.nodes[index][4] = Actor.scanForNode(index, 1, mapWidth, 1);
				Actor.nodes[index][5] = Actor.scanForNode(index, 2, mapHeight, 1);
				Actor.nodes[index][6] = Actor.scanForNode(index, 1, mapWidth, -1);
			}
			// Two extra rows are filled with -1.
			for (byte index = 0; index < 7; index++) {
				Actor.nodes[Actor.nodes.length - 2][index] = -1;
				Actor.nodes[Actor.nodes.length - 1][index] = -1;
			}
			// The path buffers are allocated after `nodes` is sized.
			Actor.allocatePathBuffers();
			dataInputStream.close();
		} catch (Exception exception) {}
	}

	/**
	 * Enters state 16, so the first `update` starts the loading steps; `hudTopY` places the dialog
	 * `hudRows` lines above the bottom 22-pixel strip.
	 */
	public GameScreen(Clock canvas) {
		this.canvas = canvas;
		returnState = 1;
		halfTilesX = (short) (Engine.screenWidth / 50 + 1);
		halfTilesY = (short) (Engine.screenHeight / 50 + 1);
		hudTopY = Engine.screenHeight - 22 - Engine.lineHeight * hudRows;
		inventorySlots = new byte[4];
		lives = Engine.savedLives;
		levelTime = 0;
		coinsCollected = 0;
		setState((byte) 16);
	}

	/**
	 * Runs as loading step 98. It chooses the level's opening state (tutorial state 20 on level 0
	 * until the tutorial is done, otherwise play) and then loads the tile sprites for theme `level
	 * / 6`. Levels 0, 6 and 12 drop the old tile sprites first so the new theme is loaded.
	 */
	private static void loadSprites() {
		if (Engine.level == 6 || Engine.level == 12) {
			floorSprite = null;
			buildingSprite = null;
			decoSprite = null;
		}
		if (Engine.level == 0) {
			floorSprite = null;
			buildingSprite = null;
			decoSprite = null;
			dialogTextId = 83;
			introPhase = 2;
			// Once the tutorial has been done, level 0 starts with the player placed on the goal
			// tile.
			if (Engine.tutorialDone) {
				Actor.player.tileX = goalX;
				Actor.player.tileY = goalY;
				Actor.player.snapToTile();
				setState(levelComplete ? (byte) 7 : (byte) 1);
			} else
				setState((byte) 20);
		} else
			setState((byte) 1);
		if (buildingSprite == null) {
			try {
				int theme = Engine.level / 6;
				floorSprite = new ImageFont("FLO" + theme, Engine.loadImage("FLO" + theme, 0));
				buildingSprite = new ImageFont("BLNG", Engine.loadImage("BLN" + theme, 0));
				decoSprite = new ImageFont("DCO" + theme, Engine.loadImage("DCO" + theme, 0));
			} catch (Exception exception) {}
		}
	}

	/**
	 * Marks every hint as done, which stops the HUD from drawing hint text.
	 */
	public static final void hideHints() {
		goalRevealed = true;
		moveHintDone = true;
		actionHintDone = true;
		hintAcknowledged = true;
	}

	/**
	 * Places bar i at `screenWidth` plus 5·i pixels, because `i * 20 / 4` is 5·i and the shift
	 * applies to the whole sum; `dustY` gets the same value and is used as the speed in sweep
	 * sub-state 0.
	 */
	private static final void initDust() {
		for (int i = 0; i < 20; i++) {
			dustX[i] = Engine.screenWidth + i * 20 / 4 << 10;
			dustY[i] = Engine.screenWidth + i * 20 / 4 << 10;
		}
	}

	/**
	 * Key 128 skips the whole dialog. A confirm key (bit 8, bits 2 and 4, or 32) scrolls one page
	 * further, and the key is consumed. The method returns true only once `paintIntro` has marked
	 * the text as fully shown.
	 */
	private static boolean pageDialog() {
		if (keyState == 128) {
			dialogDone = true;
			return true;
		}
		if (!dialogDone) {
			if ((keyState & 8) != 0 || (keyState & 6) != 0 || keyState == 32) {
				dialogScroll += hudRows * Engine.lineHeight << 10;
				keyState = 0;
			}
			return false;
		}
		keyState = 0;
		return true;
	}

	/**
	 * Called once per frame with the elapsed ms. It first handles timers shared by all states,
	 * then runs the current state, then recomputes the camera offset and the tile window used by
	 * `paintMap`.
	 */
	public final void update(int elapsed) {
		lastFrameMs = System.currentTimeMillis();
		// A non-positive elapsed time is raised to 1 so timers and paths still move.
		if (elapsed <= 0)
			elapsed = 1;
		if (state == 11 && subState == 2)
			stateClock += elapsed;
		if (state == 14 || state == 15)
			stateClock += elapsed;
		// Restarts the level music whenever another track has replaced it, except during loading.
		if (state != 16 && Engine.musicOn && musicTrack >= 0 && Engine.currentTrack != musicTrack)
			Engine.playMusic(musicTrack, true);
		if (exitOpen)
			exitClock += elapsed;
		// Outside gameMode 0, this only fires on difficulty 2, once four chests are collected.
		if (!countdownActive && Engine.gameMode != 0
				&& (collectedCount >= 2 && Engine.difficulty == 0 || collectedCount >= 4 && Engine.difficulty != 0)
				&& Engine.difficulty == 2)
			countdownActive = true;
		if (warningTimer > 0)
			warningTimer -= elapsed;
		// When the countdown runs out during state 7, kinds 1 and 9 are re-enabled, the chest
		// slots and exit are reset, the player receives event -3, and the chest spawn tiles get
		// their codes back by OR-ing the code into the low byte.
		if (Engine.gameMode != 0 && countdownActive && state == 7 && (countdown -= elapsed) <= 0) {
			for (int i = 0; i < Actor.actors.length; i++) {
				Actor actor;
				if ((actor = Actor.actors[i]).kind == 1 || actor.kind == 9)
					actor.enabled = true;
			}
			inventorySlots[0] = 4;
			inventorySlots[1] = 4;
			inventorySlots[2] = (byte) (Engine.difficulty == 0 ? 10 : 4);
			inventorySlots[3] = (byte) (Engine.difficulty == 0 ? 10 : 4);
			collectedCount = 0;
			exitOpen = false;
			exitAnim = 9;
			countdown = countdownStart;
			exitClock = 0;
			countdownActive = false;
			Actor.player.handleEvent(-3, null);
			for (int i = 0; i < 4; i++)
				tiles[spawnX[i]][spawnY[i]] |= i + 72;
		}
		switch (state) {
			case 1:
			case 7:
				// Key 32 or 128 opens the map view or the menu through `handleConfirm`.
				handleConfirm();
				// A flying item is applied when its path finishes.
				if (pendingAction != -1)
					collectItem(elapsed, false);
				decoClock += elapsed;
				itemClock += elapsed;
				introClock += elapsed;
				chestClock += elapsed;
				// About two seconds after `setFocus`, the move and action hints end.
				if ((elapsedMsClock += elapsed) > 2000) {
					if (!moveHintDone)
						moveHintDone = true;
					if (!actionHintDone)
						actionHintDone = true;
				}
				if (shieldTimer > 0)
					shieldTimer -= elapsed;
				// During a power-up, trail slots 4 down to 1 each copy the player's position when
				// `trailDelay` runs below zero (one every 50 ms). Each copy stays active until its
				// effect animation reports `canAct`. Slot 0 is never used by this loop.
				if (stateTimer > 0) {
					trailDelay -= elapsed;
					if ((stateTimer -= elapsed) <= 0) {
						endPowerUp();
					} else {
						for (int i = 4; i > 0; i--) {
							if (Actor.player.state == 0)
								trailActors[i].active = false;
							if (trailActors[i].active) {
								trailActors[i].tickCount += elapsed;
								trailActors[i].frameIndex = effectSprite.frameAt(2, trailActors[i].tickCount);
								if (trailActors[i].canAct())
									trailActors[i].active = false;
							} else if (trailDelay < 0) {
								trailDelay += 50;
								trailActors[i].posX = Actor.player.posX;
								trailActors[i].posY = Actor.player.posY;
								trailActors[i].frameIndex = 0;
								trailActors[i].tickCount = 0;
								trailActors[i].syncFromFixed();
								trailActors[i].active = true;
							}
						}
					}
				}
				// Timed modes outside a bonus level count `levelTime` up; otherwise it counts down
				// and is clamped at zero.
				if (Engine.gameMode != 0 && !inBonusLevel)
					levelTime += elapsed;
				else if (levelTime > 0 && (levelTime -= elapsed) < 0)
					levelTime = 0;
				// In gameMode 0 the phone vibrates on every frame of the even-numbered seconds
				// while fewer than 11 seconds remain.
				if (Engine.gameMode == 0 && Engine.vibrationOn && (levelTime >> 10 & 1) == 0 && levelTime >> 10 < 11)
					Clock.vibrate(100);
				// At zero time, a bonus level ends through state 12; otherwise the player receives
				// event -1.
				if (levelTime <= 0 && (Engine.gameMode == 0 || inBonusLevel || lives <= 0)) {
					if (inBonusLevel)
						setState((byte) 12);
					else
						Actor.player.handleEvent(-1, null);
				}
				// Actors update after the timers, so they see this frame's values.
				Actor.updateAll(elapsed);
				break;
			case 2:
				updateMenu(elapsed);
				break;
			case 3:
				// Map view: key 2 or 5 scrolls horizontally and key 1 or 6 vertically, at 128 /
				// 1024 pixels per ms (125 pixels a second). Scrolling is clamped to the map plus a
				// 4-pixel margin.
				if (mapWidth > viewTilesX) {
					if (keyState == 2)
						mapScrollX -= elapsed * 128 >> 10;
					else if (keyState == 5)
						mapScrollX += elapsed * 128 >> 10;
				}
				if (mapScrollX > mapPixelWidth - viewPixelWidth + 4)
					mapScrollX = mapPixelWidth - viewPixelWidth + 4;
				if (mapScrollX < 0)
					mapScrollX = 0;
				if (mapHeight > viewTilesY) {
					if (keyState == 1)
						mapScrollY -= elapsed * 128 >> 10;
					else if (keyState == 6)
						mapScrollY += elapsed * 128 >> 10;
				}
				if (mapScrollY > mapPixelHeight - viewPixelHeight + 4)
					mapScrollY = mapPixelHeight - viewPixelHeight + 4;
				if (mapScrollY < 0)
					mapScrollY = 0;
				// Key 32 or 128 leaves the map view by restoring the saved state directly, without
				// going through `setState`.
				if (keyState != 32 && keyState != 128)
					break;
				keyState = 0;
				subState = returnSubState;
				state = returnState;
				break;
			case 8:
				// A confirm key here marks the tutorial as done and restarts loading.
				if ((keyState & 8) != 0) {
					keyState &= ~8;
					Engine.tutorialDone = true;
					setState((byte) 16);
				}
				break;
			case 9:
				if (!handleConfirm()) {
					growLetterbox(elapsed);
					Actor.updateAll(elapsed);
				}
				break;
			// Respawn sequence. Sub-state 1 lifts the player at 60 per ms until it passes above
			// the top bar. Sub-state 2 pans the camera to the goal tile's centre. Sub-state 3
			// shrinks the bars and resumes play with 8000 ms of stun. Sub-state 4 handles the case
			// with nothing left.
			case 10:
				if (!handleConfirm()) {
					switch (subState) {
						case 1:
							Actor.player.posY -= elapsed * 60;
							Actor.player.syncFromFixed();
							growLetterbox(elapsed);
							// The player has left the screen once its pixel y is above the visible
							// edge of the top letterbox bar.
							if (Actor.player.pixelY < offsetY + (letterboxHeight >> 10)) {
								subState = 2;
								// The goal tile's centre is `goalX * 50 + 25`, shifted into
								// fixed-point.
								startPathTo(respawnFromX, respawnFromY, goalX * 50 + 25 << 10, goalY * 50 + 25 << 10, 0L, false);
								stateClock = 0;
								Actor.player.active = false;
							}
							break;
						case 2:
							if (advancePath(elapsed)) {
								Actor.player.tileX = goalX;
								Actor.player.tileY = goalY;
								Actor.player.snapToTile();
								Actor.player.tickCount = 0;
								closingDone = false;
								subState = 3;
								cameraOnPath = false;
								break;
							}
							Actor.player.posX = (int) curX;
							Actor.player.posY = (int) curY;
							Actor.player.syncFromFixed();
							break;
						case 3:
							shrinkLetterbox(elapsed);
							if (closingDone) {
								// A respawn caused by the countdown (event -3) shows the warning
								// text for 4000 ms.
								if (Actor.lastEvent == -3)
									warningTimer = 4000;
								Actor.player.state = 0;
								Actor.player.imageId = 16;
								setState(levelComplete ? (byte) 7 : (byte) 1);
								Actor.player.active = true;
								Actor.stunTimer = 8000;
							}
							break;
						case 4:
							// With no lives or time left, `levelTime` is reused as a 500 ms timer
							// and then set to -1 before the results.
							if ((levelTime += elapsed) > 500) {
								levelTime = -1;
								setState((byte) 13);
							}
							break;
						default:
							break;
					}
					Actor.updateAll(elapsed);
				}
				break;
			// Level-clear sequence. Sub-state 1 pans to the start tile while the bars grow.
			// Sub-state 2 waits for item animation 9 to finish and then opens the exit. Sub-state
			// 3 pans back to the player.
			case 11:
				if (!handleConfirm()) {
					switch (subState) {
						case 1:
							growLetterbox(elapsed);
							if (advancePath(elapsed)) {
								exitOpen = true;
								subState = 2;
							}
							break;
						case 2:
							if (isSpriteReady(itemSprite, 9, stateClock)) {
								subState = 3;
								// Pans back to a point half a tile (25 << 10) to the right of the
								// player; tile value 32800 is code 32 with the seen bit 0x8000
								// set.
								startPathTo(pathEndX, pathEndY, Actor.player.posX + 25600, Actor.player.posY, 0L, true);
								tiles[startTileX][startTileY] = 32800;
								exitAnim = 10;
								break;
							}
							exitAnim = 9;
							break;
						case 3:
							if (advancePath(elapsed)) {
								cameraOnPath = false;
								// On level 0 before the tutorial is done, the tour is started
								// here.
								if (Engine.level == 0 && !Engine.tutorialDone)
									startIntro((byte) 2);
								if (shrinkLetterbox(elapsed)) {
									if (Actor.sidekick != null)
										setState((byte) 7);
									else
										setState((byte) 1);
									countdown = countdownStart;
								}
							}
							break;
						default:
							break;
					}
					Actor.updateAll(elapsed);
				}
				break;
			case 12:
				setState((byte) 13);
				break;
			// The result box grows in proportion to `resultAnim`, which rises by twice the elapsed
			// time, so it reaches full size after 1000 ms. When complete, the music switches to
			// the jingle for a win or a loss, and a win goes to state 14 while a loss goes to
			// state 30.
			case 13: {
				if (resultDone) {
					Engine.stopMusic();
					musicTrack = -1;
					if (Engine.musicOn) {
						if (levelWon)
							Engine.playMusic(7, false);
						else
							Engine.playMusic(6, false);
					}
					if (levelWon) {
						setState((byte) 14);
						break;
					}
					setState((byte) 30);
					break;
				}
				resultAnim += elapsed << 1;
				int resultAreaWidth = Engine.screenWidth - Engine.frameMarginSum;
				// A win needs 6 lines, plus 1 if no coins remain, plus 1 in gameMode 1, plus 3 or
				// 1 for the level-5 note, plus 2. For example, a cleared level in gameMode 1
				// without the note gives 6+1+1+1+2 = 11. A loss uses 3 lines and two title
				// heights.
				int resultLines = !levelWon ? 3 : 6 + (coinsRemaining == 0 ? 1 : 0) + (Engine.gameMode == 1 ? 1 : 0)
						+ (Engine.level == 5 && !Engine.bonusSeen ? 3 : 1) + 2;
				int resultAreaHeight = Engine.lineHeight * resultLines + Engine.titleHeight * (levelWon ? 1 : 2);
				resultWidth = resultAreaWidth * resultAnim / 2000;
				resultHeight = resultAreaHeight * resultAnim / 2000;
				if (resultWidth < resultAreaWidth && resultHeight < resultAreaHeight)
					break;
				resultDone = true;
				resultWidth = resultAreaWidth;
				resultHeight = resultAreaHeight;
				break;
			}
			// After 1000 ms, with no key and no touch, each frame moves 5 points into the score.
			// It takes one coin, then 5 of the time bonus when every coin was taken, then 5120 (5
			// s) of time. A key instead adds what is left in one step: coins at 10 each and time
			// at one point per second.
			case 14:
				if (stateClock >= 1000) {
					// without input the bonus is counted into the score step by step
					if (keyState == 0 && Clock.pointerState == 0) {
						if (levelWon) {
							if (coinsCollected > 0) {
								coinsCollected--;
								Engine.score += 5;
								break;
							}
							if (timeBonus > 0 && coinsRemaining == 0 && levelWon) {
								timeBonus -= 5;
								Engine.score += 5;
								break;
							}
							// Stops counting once time is settled: timed modes when `levelTime`
							// has reached `timeLimit`, the others when it has reached zero.
							if ((Engine.gameMode != 0 && !inBonusLevel || levelTime <= 0)
									&& (Engine.gameMode != 1 || inBonusLevel || levelTime >= timeLimit))
								break;
							if (Engine.gameMode != 0 && !inBonusLevel) {
								levelTime += 5120;
								Engine.score += 5;
								if (levelTime > timeLimit)
									levelTime = timeLimit;
								break;
							}
							levelTime -= 5120;
							Engine.score += 5;
							if (levelTime < 0)
								levelTime = 0;
							break;
						}
						// On a loss, the screen waits for `resultDelay` to run out and then moves
						// to state 23.
						if ((resultDelay -= elapsed) <= 0) {
							resultDelay = 0;
							setState((byte) 23);
						}
						break;
					}
					if (levelWon) {
						if (coinsCollected > 0) {
							Engine.score += coinsCollected * 10;
							coinsCollected = 0;
						} else if (timeBonus > 0 && coinsRemaining == 0 && levelWon) {
							Engine.score += timeBonus;
							timeBonus = 0;
						} else if ((Engine.gameMode != 0 && !inBonusLevel || levelTime <= 0)
								&& (Engine.gameMode != 1 || inBonusLevel || levelTime >= timeLimit)) {
							if (levelWon) {
								// After counting is done, a key chooses what follows. In gameMode
								// 2, reaching `maxLevel` ends the run. Levels other than 5, 11 and
								// 17 load the next level. Levels 5 and 11 enter the bonus level
								// only after a perfect run with no coins left; the rest show the
								// bridge screen.
								if (Engine.gameMode == 2 && Engine.level + 1 >= Engine.maxLevel) {
									setState((byte) 17);
								} else if (Engine.level != 5 && Engine.level != 11 && Engine.level != 17) {
									// Any coin left behind ends the perfect run.
									if (coinsRemaining > 0)
										Engine.perfectRun = false;
									inBonusLevel = false;
									Engine.level++;
									setState((byte) 16);
								} else if (Engine.level != 17 && !inBonusLevel) {
									Engine.bonusSeen = true;
									if (coinsRemaining == 0 && Engine.perfectRun) {
										inBonusLevel = true;
										setState((byte) 16);
									} else {
										Engine.perfectRun = true;
										loadRequested = true;
										loadStep = 0;
										// Assigning `state` directly skips `setState`'s save step,
										// and `loadRequested` makes state 16 load the bridge
										// picture and then show state 18.
										state = 16;
									}
								} else {
									loadRequested = true;
									loadStep = 0;
									state = 16;
								}
							}
						} else if (Engine.gameMode != 0 && !inBonusLevel) {
							Engine.score += timeLimit - levelTime >> 10;
							levelTime = timeLimit;
						} else {
							Engine.score += levelTime >> 10;
							levelTime = 0;
						}
					} else {
						// A key after a loss goes through state 24, which resets score and lives
						// before reloading.
						setState((byte) 24);
					}
					// Clears the confirm bits so one press is not counted twice.
					keyState &= ~8;
					keyState &= ~0x20;
				}
				break;
			// Curtain transition. Sub-state 1 raises the curtain until it is above `hudTopY`;
			// sub-state 3 lowers it below the screen. Both then enter `transitionTarget`.
			case 15:
				switch (subState) {
					case 1:
						if (curtainY < hudTopY << 10) {
							openingDone = true;
							setState(transitionTarget);
							break;
						}
						curtainStep = elapsed * moveSpeed;
						curtainY -= curtainStep;
						break;
					case 3:
						if (curtainY > Engine.screenHeight + 2 << 10) {
							closingDone = true;
							setState(transitionTarget);
							break;
						}
						curtainStep = elapsed * moveSpeed;
						curtainY += curtainStep;
						break;
					default:
						break;
				}
				break;
			case 16:
				// Loads the bridge picture for levels 5, 11 and 17, or clears it when one is
				// already held, and then shows state 18.
				if (loadRequested) {
					try {
						if (bridgeSprite == null) {
							unloadLevel();
							tombSpriteAlt = null;
							tombSprite = null;
							if (Engine.level == 5) {
								bridgeSprite = new ImageFont("BRI0", Engine.loadImage("BRI0", 0));
							} else if (Engine.level == 11) {
								bridgeSprite = new ImageFont("BRI1", Engine.loadImage("BRI1", 0));
							} else if (Engine.level == 17) {
								bridgeSprite = new ImageFont("BRI2", Engine.loadImage("BRI2", 0));
								Engine.playMusic(7, false);
							} else {
								bridgeSprite = null;
							}
						} else {
							bridgeSprite = null;
						}
					} catch (Exception exception) {}
					loadRequested = false;
					setState((byte) 18);
					break;
				}
				// one loading step per frame, so the progress bar can advance
				try {
					// Steps 0, 2, 3, 5 to 7, 16 to 25 and 33 to 97 do nothing but still fill the
					// bar. Step 98 calls `loadSprites`, which leaves this state. A failing step is
					// skipped, because the counter advances anyway.
					switch (loadStep) {
						case 1: {
							if (Engine.level == 6 || Engine.level == 12) {
								trapSprite = null;
								trapCSprite = null;
							}
							// Name slots match the `levelData` indexes used by the later steps.
							// Sprites that are still loaded get no name, so their packs are not
							// read again.
							String[] packNames = new String[14];
							bridgeSprite = null;
							if (iconSprites == null)
								packNames[1] = "ICAT";
							else
								packNames[1] = null;
							if (chestSprites == null)
								packNames[2] = "CHES";
							else
								packNames[2] = null;
							if (trapSprite == null)
								packNames[7] = "TRP" + Engine.level / 6;
							if (tombSprite == null || tombSpriteAlt == null)
								packNames[12] = "TOM0";
							if (trapCSprite == null) {
								packNames[6] = "TRPC";
								packNames[8] = "ITEM";
								packNames[9] = "HERO";
								packNames[10] = "EFXS";
							}
							boolean anyPack = false;
							for (int i = 0; i < packNames.length; i++) {
								if (packNames[i] != null)
									anyPack = true;
							}
							// With nothing to load, `loadPacks` is given null.
							if (!anyPack) {
								for (int i = 0; i < packNames.length; i++)
									packNames[i] = null;
								packNames = null;
							}
							for (int i = 0; levelData != null && i < levelData.length; i++)
								levelData[i] = null;
							levelData = null;
							unloadLevel();
							levelData = Engine.loadPacks(packNames);
							// Without packs, the counter jumps to 8 after the increment.
							if (levelData == null)
								loadStep = 7;
							break;
						}
						case 4:
							if (chestSprites == null) {
								chestSprites = new ImageFont[5];
								// Entries -1 to 3 of the chest pack become `chestSprites` 0 to 4.
								for (int i = -1; i < 4; i++) {
									byte[] data = Engine.extractEntry(levelData[2], i);
									chestSprites[i + 1] = new ImageFont("CHES", Image.createImage(data, 0, data.length));
								}
							}
							break;
						case 8:
							// When the trap sprite is still loaded, the counter jumps to 24 (25
							// after the increment), so steps 9 to 15 are skipped.
							if (trapSprite != null)
								loadStep = 24;
							if (trapSprite == null) {
								byte[] data = Engine.extractEntry(levelData[7], -1);
								trapSprite = new ImageFont("TRP" + Engine.level / 6, Image.createImage(data, 0, data.length));
							}
							break;
						case 9:
							if (iconSprites == null) {
								iconSprites = new ImageFont[3];
								for (int i = -1; i < 2; i++) {
									byte[] data = Engine.extractEntry(levelData[1], i);
									iconSprites[i + 1] = new ImageFont("ICAT", Image.createImage(data, 0, data.length));
								}
							}
							break;
						case 10: {
							byte[] data = Engine.extractEntry(levelData[6], -1);
							trapCSprite = new ImageFont("TRPC", Image.createImage(data, 0, data.length));
							break;
						}
						case 11: {
							byte[] data = Engine.extractEntry(levelData[8], -1);
							itemSprite = new ImageFont("ITEM", Image.createImage(data, 0, data.length));
							break;
						}
						case 12:
							Actor.setCamera(this);
							break;
						case 13: {
							byte[] data = Engine.extractEntry(levelData[9], -1);
							heroSprite = new ImageFont("HERO", Image.createImage(data, 0, data.length));
							break;
						}
						case 14: {
							byte[] data = Engine.extractEntry(levelData[10], -1);
							effectSprite = new ImageFont("EFXS", Image.createImage(data, 0, data.length));
							break;
						}
						case 15: {
							byte[] data = Engine.extractEntry(levelData[9], 0);
							heroSpriteAlt = new ImageFont("HERO", Image.createImage(data, 0, data.length));
							break;
						}
						case 26:
							if (tombSprite == null) {
								byte[] data = Engine.extractEntry(levelData[12], -1);
								tombSprite = new ImageFont("TOM0", Image.createImage(data, 0, data.length));
							}
							break;
						case 27:
							if (tombSpriteAlt == null) {
								byte[] data = Engine.extractEntry(levelData[12], 0);
								tombSpriteAlt = new ImageFont("TOM0", Image.createImage(data, 0, data.length));
							}
							break;
						case 28:
							for (int i = 0; levelData != null && i < levelData.length; i++)
								levelData[i] = null;
							levelData = null;
							// Level music cycles through tracks 2, 3 and 4.
							musicTrack = 2 + Engine.level % 3;
							break;
						case 29:
							// Bonus maps follow the 18 regular maps: level 5 loads map 18 and
							// level 11 loads map 19.
							if (inBonusLevel) {
								loadLevel(18 + Engine.level / 10);
								break;
							}
							loadLevel(Engine.level);
							break;
						case 30:
							Engine.stringWidth(totalCoins > 99 ? "x 999/999  " : "x 99/99  ");
							Engine.stopMusic();
							resetDialog();
							Actor.stunTimer = 0;
							coinsCollected = 0;
							levelComplete = false;
							hideHints();
							cameraOnPath = false;
							closingDone = false;
							worldWidthPx = mapWidth * 50;
							worldHeightPx = mapHeight * 50;
							stateTimer = 0;
							shieldTimer = 0;
							exitOpen = false;
							exitAnim = 9;
							exitFrame = 0;
							exitClock = 0;
							levelWon = false;
							pendingAction = -1;
							Actor.pushed = null;
							collectedCount = 0;
							warningTimer = 0;
							// Timed modes start the clock at zero and restore the saved lives. The
							// other modes count down from `timeLimit` and have no lives outside a
							// bonus level.
							if (Engine.gameMode != 0 && !inBonusLevel) {
								levelTime = 0;
								lives = Engine.savedLives;
							} else {
								if (!inBonusLevel)
									lives = 0;
								levelTime = timeLimit;
							}
							inventorySlots[0] = 4;
							inventorySlots[1] = 4;
							inventorySlots[2] = (byte) (Engine.difficulty == 0 ? 10 : 4);
							inventorySlots[3] = (byte) (Engine.difficulty == 0 ? 10 : 4);
							phaseTimeMs = 0L;
							timeBonus = 500;
							break;
						case 31:
							// Saves the slot with the current score before play starts.
							saveProgress(true);
							break;
						case 32:
							// The tutorial start leaves the music off.
							if (Engine.level == 0 && !Engine.tutorialDone)
								break;
							Engine.playMusic(musicTrack, true);
							break;
						case 98:
							loadSprites();
							initDust();
							break;
						default:
							break;
					}
				} catch (Exception exception) {}
				loadStep++;
				break;
			case 17:
			// Confirm, select or back leaves the game and offers the high-score entry.
			case 23:
				if ((keyState & 8) == 0 && (keyState & 0x20) == 0 && (keyState & 0x80) == 0)
					break;
				keyState &= ~8;
				keyState &= ~0x20;
				keyState &= ~0x80;
				quitGame(false, true);
				break;
			case 18:
				if ((keyState & 8) == 0 && (keyState & 0x20) == 0)
					break;
				keyState &= ~8;
				keyState &= ~0x20;
				// The bridge screen after level 17 completes the game; otherwise the next level is
				// loaded.
				if (Engine.level == 17) {
					Engine.gameCompleted = true;
					quitGame(true, true);
					break;
				}
				Engine.level++;
				inBonusLevel = false;
				setState((byte) 16);
				break;
			case 19:
				if ((keyState & 8) == 0 && (keyState & 0x20) == 0)
					break;
				keyState &= ~8;
				keyState &= ~0x20;
				Engine.level++;
				inBonusLevel = false;
				setState((byte) 16);
				break;
			// Tutorial. Phase 2 waits 750 ms, opens the curtain back into this state and shows the
			// dialog. When the dialog is paged through without skipping, it picks the next text
			// and starts the camera tour (phase 4). A skip, or texts 88 and 89, closes the curtain
			// into play.
			case 20:
				switch (introPhase) {
					case 2:
						if (phaseTimeMs < 750L) {
							phaseTimeMs += elapsed;
							break;
						}
						if (!openingDone) {
							transitionTarget = 20;
							subState = 1;
							setState((byte) 15);
							resetDialog();
							Actor.player.setState(0);
							Actor.updateAll(elapsed);
							break;
						}
						introShown = true;
						if (pageDialog()) {
							if (keyState != 128 && dialogTextId != 88 && dialogTextId != 89) {
								introPhase = 4;
								// After text 83, gameMode 0 continues with 86, difficulty 0 with
								// 85 and the rest with 84; any other text moves to the next id.
								if (dialogTextId == 83) {
									if (Engine.gameMode == 0)
										dialogTextId = 86;
									else if (Engine.difficulty == 0)
										dialogTextId = 85;
									else
										dialogTextId = 84;
								} else
									dialogTextId++;
								startMoveToFirst();
								break;
							}
							if (dialogTextId == 83)
								dialogTextId = 87;
							transitionTarget = levelComplete ? (byte) 7 : (byte) 1;
							subState = 3;
							setState((byte) 15);
							dialogIndex = -1;
							cameraOnPath = false;
						}
						break;
					case 4: {
						// Key 128 jumps to the last leg of the tour and ends the dialog.
						if (keyState == 128) {
							dialogIndex = (byte) (markerCount - 1);
							dialogDone = true;
						}
						// During text 87, the icon shows how close the camera is to the sidekick.
						// With a full distance of 300, a camera 90 away uses icon 0, one 150 away
						// icon 1 and one 250 away icon 2.
						if (dialogTextId == 87) {
							int fullDistance = Actor.player.distanceTo(Actor.sidekick);
							int distance = Engine.distance((int) (curX >> 10), (int) (curY >> 10), Actor.sidekick.pixelX,
									Actor.sidekick.pixelY);
							int iconIndex = 2;
							if (distance < fullDistance / 3)
								iconIndex = 0;
							else if (distance < (fullDistance << 1) / 3)
								iconIndex = 1;
							Engine.setDialogIcon(iconSprites[iconIndex]);
						}
						pageDialog();
						// Moves on only when the current leg has finished or the tour was skipped.
						if (!advancePath(elapsed) && keyState != 128)
							break;
						if (dialogIndex >= markerCount) {
							if (dialogDone) {
								phaseTimeMs = 0L;
								resetDialog();
								// After the last leg, texts 84 to 87 end the tutorial and close
								// the curtain. Texts up to 86 continue with 87, and 87 continues
								// with 88 on difficulty 2 or 89 otherwise.
								if (dialogTextId > 83 && dialogTextId <= 87) {
									transitionTarget = levelComplete ? (byte) 7 : (byte) 1;
									Engine.tutorialDone = true;
									subState = 3;
									setState((byte) 15);
									dialogIndex = -1;
									cameraOnPath = false;
								}
								if (dialogTextId <= 86) {
									dialogTextId = 87;
									break;
								}
								if (Engine.difficulty == 2) {
									dialogTextId = 88;
									break;
								}
								dialogTextId = 89;
							}
							break;
						}
						int fromX = (int) curX;
						int fromY = (int) curY;
						int toX;
						int toY;
						// The next leg runs from the current camera point to the next marker's
						// tile corner, or back to half a tile right of the player after the last
						// marker.
						if (++dialogIndex == markerCount) {
							toX = Actor.player.posX + 25600;
							toY = Actor.player.posY;
						} else {
							toX = markerIndexes[dialogIndex] % mapWidth * 50 << 10;
							toY = markerIndexes[dialogIndex] / mapWidth * 50 << 10;
						}
						startPathTo(fromX, fromY, toX, toY, 0L, true);
						break;
					}
					default:
						break;
				}
				introClock += elapsed;
				break;
			// Bar sweep. In sub-state 0 the bars slide left and stop before reaching x 0.
			// Sub-state 1 gives them negative speeds, -(i+1)·5 << 10, so they move left again
			// until x -500. After that, play resumes and every kind-1 actor is put into state 31.
			case 25:
				growLetterbox(elapsed);
				switch (subState) {
					case 0:
					case 1: {
						int finished = 0;
						for (int i = 0; i < 20; i++) {
							int speed = dustY[i] >> 8;
							if (subState == 0) {
								// Speed is `dustY >> 8`, and `dustY` shrinks by the same step as
								// `dustX`, so each bar slows as it travels.
								if (dustX[i] - elapsed * speed >> 10 > 0) {
									dustX[i] -= elapsed * speed;
									dustY[i] -= elapsed * speed;
								} else {
									dustX[i] = -1;
									dustY[i] = -1;
									finished++;
								}
							} else if (dustX[i] >> 10 > -dustLimit) {
								dustX[i] += elapsed * speed;
								dustY[i] += elapsed * speed;
							} else {
								dustX[i] = -dustLimit << 10;
								finished++;
							}
						}
						if (finished >= 20) {
							if (subState == 0) {
								subState = 1;
								for (int i = 0; i < 20; i++)
									dustY[i] = -(i + 1) * 20 / 4 << 10;
							} else {
								setState(levelComplete ? (byte) 7 : (byte) 1);
								for (int i = 0; i < Actor.actors.length; i++) {
									if (Actor.actors[i].kind == 1)
										Actor.actors[i].setState(31);
								}
							}
						}
						break;
					}
					default:
						break;
				}
				break;
			// Teleport: once the path to the partner portal ends, play resumes and the player
			// checks the portal it arrived on.
			case 26:
				if (advancePath(elapsed)) {
					setState(levelComplete ? (byte) 7 : (byte) 1);
					Actor.player.checkTeleport();
					cameraOnPath = false;
				}
				Actor.updateAll(elapsed);
				break;
			case 30:
				updateMenu(elapsed);
				break;
			default:
				break;
		}
		// The camera follows the path point or the player and is clamped to the world. For a
		// 240-pixel screen on a 1000-pixel world, a centre at 980 gives 860, which is clamped to
		// 1000 - 240 - 1 = 759.
		if (Actor.player != null) {
			Actor player = Actor.player;
			if (cameraOnPath) {
				cameraX = (int) (curX >> 10);
				cameraY = (int) (curY >> 10);
			} else {
				cameraX = player.pixelX;
				cameraY = player.pixelY;
			}
			offsetX = cameraX - Engine.centerX;
			offsetY = cameraY - Engine.centerY;
			int maxOffsetX = worldWidthPx - Engine.screenWidth - 1;
			if (offsetX <= 0)
				offsetX = 0;
			else if (offsetX > maxOffsetX)
				offsetX = maxOffsetX;
			int maxOffsetY = worldHeightPx - Engine.screenHeight - 1;
			if (offsetY <= 0)
				offsetY = 0;
			else if (offsetY > maxOffsetY)
				offsetY = maxOffsetY;
			// The window covers one or two tiles beyond the screen. `drawBaseX` is the screen x of
			// the rightmost drawn column, because `paintMap` walks columns from right to left.
			// With `offsetX` 130 and `halfTilesX` 5, the first tile is 2, the end is 8 and
			// `drawBaseX` is 5·50 - 30 = 220.
			tileFracX = offsetX % 50;
			tileFracY = offsetY % 50;
			firstTileX = offsetX / 50;
			firstTileY = offsetY / 50;
			endTileX = firstTileX + halfTilesX + 1;
			endTileY = firstTileY + halfTilesY + 2;
			if (endTileX > mapWidth)
				endTileX = mapWidth;
			if (endTileY > mapHeight)
				endTileY = mapHeight;
			drawStartX = -tileFracX;
			drawStartY = -tileFracY;
			drawBaseX = (endTileX - firstTileX - 1) * 50 - tileFracX;
		}
	}

	/**
	 * Opens the curtain into the tutorial state with the given intro phase.
	 */
	public static void startIntro(byte phase) {
		introShown = true;
		introPhase = phase;
		transitionTarget = 20;
		subState = 1;
		setState((byte) 15);
	}

	/**
	 * Puts the hint text at the given tile row and restarts the clock that scrolls it upward.
	 */
	public static void setFocus(int unused, int row) {
		messageRow = row;
		elapsedMsClock = 0;
		hideHints();
	}

	/**
	 * Applies `pendingAction` once its path has finished, or at once when forced. Chests shift the
	 * filled slots right and insert the new one at slot 0, so with one chest held, slots [A, ...]
	 * become [B, A, ...]. The last chest needed starts the level-clear state 11.
	 */
	public static final void collectItem(int elapsed, boolean force) {
		if (advancePath(elapsed) || force) {
			switch (pendingAction) {
				case 3:
					levelTime += 10000;
					break;
				case 4:
					lives++;
					break;
				case 5:
					coinsCollected += 10;
					break;
				default:
					break;
			}
			if (pendingAction >= 10) {
				for (int i = collectedCount; i > 0; i--)
					inventorySlots[i] = inventorySlots[i - 1];
				inventorySlots[0] = (byte) (pendingAction - 10);
				if (++collectedCount == (Engine.difficulty == 0 ? 2 : 4)) {
					levelComplete = true;
					pendingAction = -1;
					setState((byte) 11);
				}
			}
			pendingAction = -1;
		}
	}

	/**
	 * Menu input. Sub-state 2 is the scrolling help text. The other sub-states move the selection
	 * with keys 6 and 1, wrapping around, and act on the selected entry's text id when bit 8 or
	 * key 32 is pressed. Key 128 goes up a level. The menu is rebuilt whenever the sub-state
	 * changed.
	 */
	private void updateMenu(int elapsed) {
		if (subState == 2) {
			if (keyState == 128) {
				setState((byte) 2);
				keyState = 0;
			}
			// Key 32 toggles the help scroll between stopped and speed 5; keys 8 and 6 add double
			// speed for that frame.
			if (keyState == 32) {
				if (autoScroll != 0)
					autoScroll = 0;
				else
					autoScroll = 5;
				keyState = 0;
			}
			slideOffset += elapsed * autoScroll;
			if (keyState == 8 || keyState == 6)
				slideOffset += elapsed * autoScroll << 1;
			return;
		}
		byte previousSubState = subState;
		if (keyState == 6) {
			menuSel = menuSel < menuCount - 1 ? menuSel + 1 : 0;
		} else if (keyState == 1) {
			menuSel = menuSel > 0 ? menuSel - 1 : menuCount - 1;
		} else if ((keyState & 8) == 0 && keyState != 32) {
			// Back returns from sub-states 1 to 4 to the top menu, and from the top menu to the
			// saved state. It is ignored in the results states.
			if (keyState == 128 && state != 13 && state != 14 && state != 30) {
				if (subState >= 1 && subState <= 4) {
					subState = 0;
				} else {
					subState = returnSubState;
					state = returnState;
				}
			}
		} else {
			switch (subState) {
				case 0:
					// Id 51 resumes play. Ids 56, 15, 71 and 43 open sub-states 4, 3, 2 and 1. Ids
					// 27 and 28 toggle sound.
					if (menuActions[menuSel] == 51) {
						state = returnState;
						subState = returnSubState;
						break;
					}
					if (menuActions[menuSel] == 56) {
						subState = 4;
						break;
					}
					if (menuActions[menuSel] == 15) {
						subState = 3;
						break;
					}
					if (menuActions[menuSel] != 28 && menuActions[menuSel] != 27) {
						if (menuActions[menuSel] == 71) {
							subState = 2;
							break;
						}
						if (menuActions[menuSel] == 43)
							subState = 1;
						break;
					}
					toggleSound();
					break;
				case 1:
					// Ids 41 and 37 quit keeping the score, id 42 quits without it, and any other
					// entry returns to the top menu.
					if (menuActions[menuSel] == 41) {
						quitGame(true, false);
						break;
					}
					if (menuActions[menuSel] == 42) {
						quitGame(false, false);
						break;
					}
					if (menuActions[menuSel] == 37) {
						quitGame(true, false);
						break;
					}
					subState = 0;
					break;
				case 3:
					// Ids 29 and 30 toggle vibration, save it, relabel the entry, and give a 400
					// ms vibration when it is turned on.
					if (menuActions[menuSel] != 28 && menuActions[menuSel] != 27) {
						if (menuActions[menuSel] != 30 && menuActions[menuSel] != 29)
							break;
						Engine.vibrationOn = !Engine.vibrationOn;
						Engine.saveData(true);
						menuActions[menuSel] = Engine.vibrationOn ? 29 : 30;
						if (Engine.vibrationOn)
							Clock.vibrate(400);
						break;
					}
					toggleSound();
					break;
				case 4:
					// Id 37 restarts through state 24. Outside the pause menu (state 2), the other
					// entry quits with the high-score offer; inside it, the other entry returns to
					// the top menu.
					if (menuActions[menuSel] == 37) {
						setState((byte) 24);
						break;
					}
					if (state != 2) {
						quitGame(false, true);
						break;
					}
					subState = 0;
					break;
				default:
					break;
			}
		}
		// All keys are consumed here, so one press acts only once.
		keyState = 0;
		if (previousSubState != subState)
			buildMenu((byte) 2);
	}

	/**
	 * Stops, toggles and saves the music setting, restarts the current track if one is set, and
	 * relabels the selected entry as 27 or 28.
	 */
	private static void toggleSound() {
		if (Engine.musicOn)
			Engine.stopMusic();
		Engine.musicOn = !Engine.musicOn;
		Engine.saveData(true);
		if (Engine.musicOn && musicTrack != -1)
			Engine.playMusic(musicTrack, true);
		menuActions[menuSel] = Engine.musicOn ? 27 : 28;
	}

	/**
	 * Restores the normal player sprite and speed factor, and switches all five trail actors off.
	 */
	public static void endPowerUp() {
		Actor.player.anim = heroSprite;
		stateTimer = 0;
		Actor.speedFactor = 120;
		for (int i = 0; i < 5; i++)
			trailActors[i].active = false;
	}

	/**
	 * Grows the bars by `moveSpeed` per ms until they reach 51200 (50 pixels), then reports done.
	 * The last step may overshoot.
	 */
	private static boolean growLetterbox(int elapsed) {
		if (letterboxHeight < 51200) {
			letterboxStep = elapsed * moveSpeed;
			letterboxHeight += letterboxStep;
			return false;
		}
		openingDone = true;
		return true;
	}

	/**
	 * Shrinks the bars until they are no longer positive; the last step may go below zero.
	 */
	private static boolean shrinkLetterbox(int elapsed) {
		if (letterboxHeight > 0) {
			letterboxStep = elapsed * moveSpeed;
			letterboxHeight -= letterboxStep;
			return false;
		}
		closingDone = true;
		return true;
	}

	/**
	 * Starts the tour from half a tile right of the player towards the top-left corner of the
	 * first marker's tile. `markerIndexes` must hold at least one marker.
	 */
	public static void startMoveToFirst() {
		phaseTimeMs = 0L;
		resetDialog();
		cameraOnPath = true;
		dialogIndex = 0;
		int endX = markerIndexes[dialogIndex] % mapWidth * 50 << 10;
		int endY = markerIndexes[dialogIndex] / mapWidth * 50 << 10;
		startPathTo(Actor.player.posX + 25600, Actor.player.posY, endX, endY, 0L, false);
	}

	/**
	 * The dialog starts one page (`hudRows` lines) down, in fixed-point.
	 */
	private static void resetDialog() {
		dialogScroll = hudRows * Engine.lineHeight << 10;
		dialogDone = false;
	}

	/**
	 * Draws the current state. The play and cinematic states draw the map, the HUD and the
	 * indicators; the menu, map view, loading, result and bridge screens draw their own frames.
	 */
	public final void paint(Graphics graphics) {
		switch (state) {
			case 1:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 26:
				paintMap(graphics);
				paintHud(graphics);
				paintIndicators(graphics);
				// The letterbox bars appear only in the cinematic states 9 to 12.
				if (state != 1 && state != 7 && state != 26)
					paintBackdrop(graphics, true);
				// A flying item is drawn at the path point shifted down to whole pixels; chests
				// use their own sprite.
				if (pendingAction != -1) {
					if (pendingAction >= 10)
						chestSprites[pendingAction - 10].drawFrame(graphics, (int) (curX >> 10), (int) (curY >> 10), 0);
					else
						itemSprite.drawFrame(graphics, (int) (curX >> 10), (int) (curY >> 10), pendingAction);
				}
				return;
			// The results menu falls through into the menu drawing below.
			case 30:
				paintResults(graphics);
			case 2:
			case 3: {
				// Runs once after the map view opens: the level is drawn, then covered with
				// diagonal black lines every 2 pixels.
				if (needsRedraw) {
					paintMap(graphics);
					graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
					graphics.setColor(0);
					for (int i = 0; i < Engine.screenHeight; i += 2) {
						if (i >= Engine.screenWidth)
							graphics.drawLine(0, i, Engine.screenWidth, i - Engine.screenWidth);
						else
							graphics.drawLine(0, i, i, 0);
					}
					for (int i = 1; i < Engine.screenWidth; i += 2)
						graphics.drawLine(i, clipBottom, clipRight, clipDiff + i);
					needsRedraw = false;
				}
				int softkeyIndex = 5;
				graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
				if (state != 30) {
					if (state == 3) {
						paintFrame(graphics, mapFrameX, 20, innerWidth, innerHeight);
						graphics.setColor(16769909);
						graphics.drawRect(viewX - 1, viewY - 1, viewPixelWidth + 1, viewPixelHeight + 1);
						graphics.drawRect(viewX - 2, viewY - 2, viewPixelWidth + 3, viewPixelHeight + 3);
						graphics.setColor(0);
						graphics.fillRect(viewX, viewY, viewPixelWidth, viewPixelHeight);
						// Blinks on for half of every 512 ms.
						boolean blink = (int) (lastFrameMs & 0x1ffL) > 255;
						if (mapWidth > viewTilesX) {
							// An arrow is bright only when the view can scroll further in its
							// direction.
							graphics.setColor(blink && mapScrollX > 0 ? 14856716 : 6179331);
							paintArrow(graphics, 0, viewX - 3 - 3, viewY + (viewPixelHeight + 1 >> 1));
							graphics.setColor(blink && mapScrollX < mapPixelWidth - viewPixelWidth ? 14856716 : 6179331);
							paintArrow(graphics, 1, viewX + viewPixelWidth + 2 + 3, viewY + (viewPixelHeight + 1 >> 1));
						}
						if (mapHeight > viewTilesY) {
							graphics.setColor(blink && mapScrollY > 0 ? 14856716 : 6179331);
							paintArrow(graphics, 2, viewX + (viewPixelWidth + 1 >> 1), viewY - 3 - 3);
							graphics.setColor(blink && mapScrollY < mapPixelHeight - viewPixelHeight ? 14856716 : 6179331);
							paintArrow(graphics, 3, viewX + (viewPixelWidth + 1 >> 1), viewY + viewPixelHeight + 2 + 3);
						}
						// `cameraTile*` is the top-left cell and `visibleTiles*` is an end index,
						// not a count. A map 40 wide with 19 view columns scrolled to cell 5 draws
						// cells 5 to 24, one extra for the partial cell.
						cameraTileX = mapScrollX / 7;
						cameraTileY = mapScrollY / 7;
						if (mapWidth <= viewTilesX)
							visibleTilesX = mapWidth - cameraTileX;
						else if (cameraTileX + viewTilesX > mapWidth)
							visibleTilesX = cameraTileX + viewTilesX;
						else
							visibleTilesX = cameraTileX + viewTilesX + (cameraTileX + viewTilesX < mapWidth ? 1 : 0);
						if (mapHeight <= viewTilesY)
							visibleTilesY = mapHeight - cameraTileY;
						else if (cameraTileY + viewTilesY > mapHeight)
							visibleTilesY = cameraTileY + viewTilesY;
						else
							visibleTilesY = cameraTileY + viewTilesY + (cameraTileY + viewTilesY < mapHeight ? 1 : 0);
						// A map smaller than the view is centred; otherwise the origin shifts by
						// the scroll remainder so partial cells line up.
						drawOriginX = viewX + (mapWidth <= viewTilesX ? viewPixelWidth - mapWidth * 7 >> 1 : 2 - mapScrollX % 7);
						drawOriginY = viewY + (mapHeight <= viewTilesY ? viewPixelHeight - mapHeight * 7 >> 1 : 2 - mapScrollY % 7);
						tileDrawX = drawOriginX;
						tileDrawY = drawOriginY;
						graphics.setClip(viewX + 2, viewY + 2, viewPixelWidth - 4, viewPixelHeight - 4);
						if (visibleTilesX >= tiles.length)
							visibleTilesX = tiles.length;
						if (visibleTilesY >= tiles[0].length)
							visibleTilesY = tiles[0].length;
						if (cameraTileY < 0)
							cameraTileY = 0;
						if (cameraTileX < 0)
							cameraTileX = 0;
						for (int row = cameraTileY; row < visibleTilesY; row++) {
							tileDrawX = drawOriginX;
							for (int col = cameraTileX; col < visibleTilesX; col++) {
								tileCode = (tileValue = tiles[col][row]) & 0xff;
								// bit 15 marks tiles the player has already seen
								if (Engine.difficulty == 0 || (tileValue & 0x8000) != 0) {
									graphics.setColor(mapFloorColors[Engine.level / 6]);
									graphics.fillRect(tileDrawX, tileDrawY, 7, 7);
									graphics.setColor(mapWallColors[Engine.level / 6]);
									if (!isBlocking(tileCode, false)) {
										if (Engine.difficulty == 0 && (tileValue & 0x8000) != 0) {
											graphics.setColor(mapVisitedColors[Engine.level / 6]);
											graphics.fillRect(tileDrawX + 2, tileDrawY + 2, 3, 3);
											graphics.setColor(mapWallColors[Engine.level / 6]);
										}
									} else if (tileCode >= 1 && tileCode <= 31) {
										graphics.fillRect(tileDrawX, tileDrawY, 7, 7);
									} else if (tileCode == 32) {
										graphics.setColor(mapWallColors[Engine.level / 6]);
										graphics.fillRect(tileDrawX, tileDrawY, 7, 7);
										graphics.setColor(0);
										graphics.fillRect(tileDrawX + 1 - 1, tileDrawY + 4 - 1, 6, 5);
										graphics.setColor(exitOpen ? 50688 : 16711680);
										graphics.fillRect(tileDrawX + 1, tileDrawY + 4, 4, 4);
									}
								}
								// Chest spawn cells are drawn even when not yet seen.
								if (tileCode >= 72 && tileCode <= 75) {
									paintBox(graphics, tileDrawX, tileDrawY, 7, 7, overlayColors[tileCode - 72]);
									graphics.setColor(mapWallColors[Engine.level / 6]);
								}
								tileDrawX += 7;
							}
							tileDrawY += 7;
						}
						// The pulse steps through 0, 1 and 2 every 384 ms. At 800 ms into a cycle
						// it is 2, which insets the player box by 2 pixels and shrinks it to 3 by
						// 3.
						int pulse = (int) (lastFrameMs % 1151L) / 384;
						paintBox(graphics, drawOriginX + (Actor.player.tileX - cameraTileX) * 7 + pulse,
								drawOriginY + (Actor.player.tileY - cameraTileY) * 7 + pulse, 7 - (pulse << 1),
								7 - (pulse << 1), 16777215);
						// Legend: the player box, the open and closed exit colours, and the four
						// chest colours with their labels.
						int legendX = viewX + 4;
						int legendY = viewY + viewPixelHeight + 7 - 1 + 2;
						int labelX = legendX + 7 + 1;
						int labelY = legendY + 2 - (Engine.fontHeight >> 2);
						Engine.setFont(Engine.secondaryFont);
						graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
						paintBox(graphics, legendX, legendY, 7, 7, 16777215);
						Engine.drawString(graphics, Engine.text(68), labelX, labelY, 0);
						graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
						legendY += 4;
						paintBox(graphics, legendX, legendY + 7, 7, 5, 50688);
						paintBox(graphics, legendX, legendY + 7 + 4, 7, 5, 16711680);
						Engine.drawString(graphics, Engine.text(69), labelX, labelY + 14, 0);
						int chestLegendX = viewX + (viewPixelWidth >> 1) + 1;
						legendY++;
						int chestLabelX = chestLegendX + 1 + 14;
						labelY += 8;
						graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
						paintBox(graphics, chestLegendX, legendY, 7, 7, overlayColors[0]);
						paintBox(graphics, chestLegendX, legendY + 7, 7, 7, overlayColors[1]);
						paintBox(graphics, chestLegendX + 7, legendY, 7, 7, overlayColors[2]);
						paintBox(graphics, chestLegendX + 7, legendY + 7, 7, 7, overlayColors[3]);
						Engine.drawString(graphics, Engine.text(70), chestLabelX, labelY, 0);
						Engine.setFont(0);
						Engine.drawString(graphics, Engine.text(67), Engine.titleX, 20, 1);
					} else {
						paintSky(graphics, 26511, Clock.frameSprite);
						// The first paint after `buildMenu` adds a line per extra entry and
						// recentres the frame.
						if (subState != 2 && menuLayoutPending) {
							for (int i = 0; i < menuCount - 1; i++)
								menuHeight += Engine.lineHeight;
							menuTop = Engine.screenHeight - menuHeight >> 1;
						}
						menuLayoutPending = false;
						paintFrame(graphics, Engine.frameMargin, menuTop, Engine.screenWidth - Engine.frameMarginSum, menuHeight);
						Engine.setFont(0);
						int currentY = menuTop;
						if (subState == 2) {
							Engine.drawString(graphics, Engine.text(71), Engine.titleX, menuTop, 1);
							int textTop = currentY + Engine.titleHeight;
							Engine.setFont(Engine.secondaryFont);
							// When the help text has scrolled to its end, key 128 is simulated so
							// `updateMenu` goes back.
							if (Engine.drawScrollText(graphics, Engine.text(90), Engine.frameMargin + 4, textTop + 4,
									Engine.screenWidth - Engine.frameMarginSum - 8, menuHeight - Engine.titleHeight - 8,
									slideOffset >> 8, 1))
								keyState = 128;
							softkeyIndex = autoScroll != 0 ? 3 : 0;
						} else {
							String title;
							if (inBonusLevel)
								title = Engine.text(24);
							else
								title = Engine.text(23) + " " + (Engine.level + 1);
							Engine.drawString(graphics, title, Engine.centerX, currentY, 1);
							Engine.setFont(Engine.secondaryFont);
							int textY = currentY + Engine.lineHeight;
							if (subState == 4 || subState == 1) {
								textY += Engine.lineHeight;
								Engine.drawString(graphics, Engine.text(57), Engine.centerX, textY, 1);
							}
							if (Engine.gameMode < 2 && subState == 0) {
								textY += Engine.lineHeight;
								Engine.drawString(graphics, Engine.text(54) + Engine.score, Engine.centerX, textY, 1);
							}
							paintMenuItems(graphics, textY, Engine.frameMargin);
						}
					}
					if (state != 3)
						graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
					// The softkey bar is drawn across the bottom of the canvas under its own clip.
					graphics.setClip(0, Engine.canvasHeight - Clock.softkeyHeight - 3, Engine.canvasWidth, Clock.softkeyHeight + 3);
					graphics.setColor(16019745);
					graphics.drawLine(0, Engine.canvasHeight - Clock.softkeyHeight - 3, Engine.screenWidth,
							Engine.canvasHeight - Clock.softkeyHeight - 3);
					graphics.setColor(16769909);
					graphics.fillRect(0, Engine.canvasHeight - Clock.softkeyHeight - 2, Engine.canvasWidth, 2);
					graphics.setColor(11151165);
					graphics.fillRect(0, Engine.canvasHeight - Clock.softkeyHeight, Engine.canvasWidth, Clock.softkeyHeight);
					canvas.drawSoftkeys(graphics, softkeyIndex, 4);
					return;
				}
				// Reached only for the results menu, whose top row `paintResults` sets in
				// `menuTop`.
				paintMenuItems(graphics, menuTop, Engine.frameMargin);
				break;
			}
			case 8:
				return;
			case 13:
			case 14:
				paintMap(graphics);
				paintResults(graphics);
				return;
			case 15:
				paintMap(graphics);
				paintHud(graphics);
				paintBackdrop(graphics, false);
				return;
			case 16: {
				paintSky(graphics, 26511, Clock.frameSprite);
				paintFrame(graphics, 25, Engine.centerY - Engine.lineHeight * 3, Engine.screenWidth - 50, Engine.lineHeight * 6);
				// The bar is half the screen wide and fills as `loadStep / 99`; with step 49 and
				// width 120 it shows 59 pixels.
				int barX = Engine.centerX - (Engine.centerX >> 1);
				int barY = Engine.centerY + Engine.lineHeight * 3 / 2;
				int barWidth = Engine.centerX;
				graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
				graphics.setColor(0);
				graphics.fillRect(barX + 1, barY + 1, barWidth, 7);
				graphics.setColor(14364744);
				graphics.drawRect(barX, barY, barWidth, 8);
				graphics.setColor(16769909);
				graphics.fillRect(barX + 1, barY + 1, barWidth * loadStep / 99, 7);
				Engine.setFont(0);
				String mapTitle;
				if (inBonusLevel)
					mapTitle = Engine.text(24) + " " + (Engine.level / 10 + 1);
				else
					mapTitle = Engine.text(23) + (Engine.level + 1);
				Engine.drawString(graphics, mapTitle, Engine.centerX, Engine.centerY - Engine.lineHeight - Engine.titleHeight, 1);
				Engine.setFont(Engine.secondaryFont);
				Engine.drawWrapped(graphics, Engine.text(46), 25, Engine.centerY, Engine.screenWidth - 50, 33);
				return;
			}
			case 17:
			case 23:
				paintSky(graphics, 26511, Clock.frameSprite);
				Engine.setFont(state == 23 ? 0 : Engine.secondaryFont);
				paintFrame(graphics, 25, Engine.centerY - 2 * Engine.lineHeight, Engine.screenWidth - 50, Engine.lineHeight << 2);
				if (state == 17) {
					Engine.drawWrapped(graphics, Engine.text(47), 25, Engine.centerY, Engine.screenWidth - 50, 33);
					return;
				}
				if (state == 23)
					Engine.drawWrapped(graphics, Engine.text(1), 25, Engine.centerY, Engine.screenWidth - 50, 33);
				break;
			case 18: {
				Engine.fillBackground(graphics, 26511);
				Engine.activeFont = Engine.secondaryFont;
				bridgeSprite.drawFrame(graphics, Engine.centerX, bridgeSprite.frameTops[0] << 1, 0);
				int textId;
				// The text id follows the level band. The picture gets a framed border except for
				// text 75, where the text is placed one line from the top.
				if ((textId = Engine.level < 10 ? 73 : Engine.level < 15 ? 74 : 75) != 75) {
					graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
					graphics.setColor(10671871);
					graphics.drawRect(Engine.centerX - (bridgeSprite.frameWidths[0] >> 1), bridgeSprite.frameTops[0],
							bridgeSprite.frameWidths[0], bridgeSprite.frameHeights[0]);
					graphics.setColor(0);
					graphics.drawRect(Engine.centerX - (bridgeSprite.frameWidths[0] >> 1) - 1, bridgeSprite.frameTops[0] - 1,
							bridgeSprite.frameWidths[0] + 2, bridgeSprite.frameHeights[0] + 2);
					graphics.drawRect(Engine.centerX - (bridgeSprite.frameWidths[0] >> 1) - 2, bridgeSprite.frameTops[0] - 2,
							bridgeSprite.frameWidths[0] + 4, bridgeSprite.frameHeights[0] + 4);
				}
				int bridgeTextY = (textId != 75 ? bridgeSprite.frameHeights[0] + bridgeSprite.frameTops[0] : Engine.lineHeight)
						+ (Engine.lineHeight >> 2);
				Engine.setFont(0);
				Engine.drawString(graphics, Engine.text(textId), Engine.centerX, bridgeTextY, 1);
				return;
			}
			case 19:
				paintMap(graphics);
				canvas.drawSoftkeys(graphics, 5, -1);
				return;
			case 20:
				paintMap(graphics);
				paintHud(graphics);
				graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
				graphics.setColor(0);
				// Phase 2 shows the dialog once `introShown` is set. Phase 4 draws the map and HUD
				// again before the dialog.
				switch (introPhase) {
					case 2:
						if (introShown) {
							paintIntro(graphics);
							return;
						}
						break;
					case 4:
						paintMap(graphics);
						paintHud(graphics);
						paintIntro(graphics);
						return;
					case 6:
						paintMap(graphics);
						paintHud(graphics);
						break;
					default:
						break;
				}
				return;
			case 25:
				paintMap(graphics);
				paintHud(graphics);
				// Draws the twenty bars with gold edges at the first and last bar, plus an icon
				// and a label riding on bar 0 or bar 2.
				if (subState != 2) {
					graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
					for (int i = 0; i < 20; i++) {
						if (i != 0 && i != 19)
							graphics.setColor(11151165);
						else
							graphics.setColor(16769909);
						graphics.fillRect(dustX[i] >> 10, Engine.centerY - 20 + (i << 1), Engine.screenWidth + 1, 2);
					}
					itemSprite.drawFrame(graphics, (dustX[subState == 0 ? 0 : 2] >> 10) + Engine.centerX - itemSprite.frameWidths[19] / 2,
							Engine.centerY + 20 - 2 - itemSprite.frameHeights[19], 19);
					Engine.drawString(graphics, Engine.text(72), (dustX[subState == 0 ? 0 : 2] >> 10) + Engine.centerX,
							Engine.centerY - itemSprite.frameHeights[19], 1);
				}
				paintIndicators(graphics);
				return;
			default:
				break;
		}
	}

	/**
	 * Draws the curtain from `curtainY` down, with a four-colour edge line and the softkeys. It
	 * marks the dialog done when `drawScrollText` reports the end, and clears a pending confirm
	 * bit so the same press does not also page `pageDialog`.
	 */
	private void paintIntro(Graphics graphics) {
		graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		Engine.fillGradient(graphics, true, 0, curtainY >> 10, Engine.screenWidth, Engine.screenHeight - (curtainY >> 10), 26511, 35005);
		int edgeY = curtainY >> 10;
		graphics.setColor(13673501);
		graphics.drawLine(0, edgeY - 3, Engine.screenWidth, edgeY - 3);
		graphics.setColor(16772016);
		graphics.drawLine(0, edgeY - 2, Engine.screenWidth, edgeY - 2);
		graphics.setColor(4128777);
		graphics.drawLine(0, edgeY - 1, Engine.screenWidth, edgeY - 1);
		graphics.setColor(13804573);
		graphics.drawLine(0, edgeY, Engine.screenWidth, edgeY);
		canvas.drawSoftkeys(graphics, 0, 1);
		if (!dialogDone && Engine.drawScrollText(graphics, Engine.text(dialogTextId), 10, hudTopY, dialogWidth,
				Engine.screenHeight - hudTopY - Clock.softkeyHeight, dialogScroll >> 10, 0)) {
			if ((keyState & 8) != 0 || keyState == 32)
				keyState &= ~8;
			dialogDone = true;
		}
	}

	/**
	 * With `letterbox` set it draws only the two black bars; otherwise it draws the curtain during
	 * its opening and closing sub-states.
	 */
	private static void paintBackdrop(Graphics graphics, boolean letterbox) {
		graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		if (letterbox) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Engine.screenWidth, letterboxHeight >> 10);
			graphics.fillRect(0, Engine.screenHeight - (letterboxHeight >> 10), Engine.screenWidth, letterboxHeight >> 10);
			return;
		}
		if (subState == 1 || subState == 3) {
			Engine.fillGradient(graphics, true, 0, curtainY >> 10, Engine.screenWidth, Engine.screenHeight - (curtainY >> 10), 26511, 35005);
			int edgeY = curtainY >> 10;
			graphics.setColor(13673501);
			graphics.drawLine(0, edgeY - 3, Engine.screenWidth, edgeY - 3);
			graphics.setColor(16772016);
			graphics.drawLine(0, edgeY - 2, Engine.screenWidth, edgeY - 2);
			graphics.setColor(4128777);
			graphics.drawLine(0, edgeY - 1, Engine.screenWidth, edgeY - 1);
			graphics.setColor(13804573);
			graphics.drawLine(0, edgeY, Engine.screenWidth, edgeY);
		}
	}

	/**
	 * Draws the growing result box and fills it only once it is full size. A win lists coins, the
	 * time bonus when every coin was taken, the limit in gameMode 1, the time and the score. A
	 * loss shows two lines and leaves room for the menu below.
	 */
	private void paintResults(Graphics graphics) {
		int boxX = Engine.screenWidth - resultWidth >> 1;
		int boxY;
		int textY = (boxY = Engine.screenHeight - resultHeight - 22 >> 1) + (levelWon ? Engine.lineHeight : 0);
		// Screens at least 128 pixels tall get half a line of extra top margin, except when the
		// level-5 note is shown.
		if (Engine.screenHeight >= 128 && (Engine.level != 5 || Engine.bonusSeen))
			textY += Engine.lineHeight >> 1;
		paintFrame(graphics, boxX, boxY, resultWidth, resultHeight);
		if (!resultDone)
			return;
		if (levelWon) {
			Engine.setFont(Engine.secondaryFont);
			String title;
			if (inBonusLevel)
				title = Engine.text(24) + " " + (Engine.level / 10 + 1);
			else
				title = Engine.text(23) + (Engine.level + 1);
			Engine.drawString(graphics, title, Engine.centerX, textY, 1);
			int lineY = textY + Engine.lineHeight;
			Engine.setFont(0);
			Engine.drawString(graphics, Engine.text(60), Engine.centerX, lineY, 1);
			lineY += Engine.fontHeight;
			Engine.setFont(Engine.secondaryFont);
			String coins = coinsCollected + " / " + totalCoins;
			Engine.drawString(graphics, Engine.text(61), boxX + 10, lineY, 0);
			Engine.drawString(graphics, coins, boxX + resultWidth - 10, lineY, 2);
			lineY += Engine.lineHeight;
			if (coinsRemaining == 0 && levelWon) {
				String bonus = Integer.toString(timeBonus);
				Engine.drawString(graphics, Engine.text(62), boxX + 10, lineY, 0);
				Engine.drawString(graphics, bonus, boxX + resultWidth - 10, lineY, 2);
				lineY += Engine.lineHeight;
			}
			if (Engine.gameMode == 1) {
				Engine.drawString(graphics, Engine.text(64), boxX + 10, lineY, 0);
				Engine.drawString(graphics, Integer.toString(timeLimit >> 10), boxX + resultWidth - 10, lineY, 2);
				lineY += Engine.lineHeight;
			}
			Engine.drawString(graphics, Engine.text(63), boxX + 10, lineY, 0);
			Engine.drawString(graphics, Integer.toString(levelTime >> 10), boxX + resultWidth - 10, lineY, 2);
			int scoreY = lineY + Engine.lineHeight + (Engine.lineHeight >> 1);
			Engine.drawString(graphics, Engine.text(65), boxX + 10, scoreY, 0);
			Engine.drawString(graphics, Integer.toString(Engine.score), boxX + resultWidth - 10, scoreY, 2);
			int promptY;
			if (Engine.level == 5 && !Engine.bonusSeen) {
				int noteY = scoreY + Engine.lineHeight;
				Engine.drawWrapped(graphics, Engine.text(48), boxX + 10, noteY, resultWidth - 20, 1);
				promptY = noteY + Engine.lineHeight * 3;
			} else {
				promptY = scoreY + (Engine.lineHeight << 1);
			}
			// The continue prompt blinks once coins and time have been counted.
			if ((Engine.gameMode == 0 && levelTime <= 0 || levelTime >= timeLimit) && coinsCollected <= 0
					&& (lastFrameMs & 0x200L) > 256L)
				Engine.drawString(graphics, Engine.text(8), Engine.centerX, promptY, 1);
			// A single whole-screen touch area sends key 8.
			if (Clock.touchAreas.size() == 0)
				Clock.addTouchArea(0, 0, Engine.screenWidth - 1, Engine.screenHeight - 1, 8, 8, 8);
			canvas.drawSoftkeys(graphics, 5, -1);
			return;
		}
		Engine.setFont(0);
		Engine.drawString(graphics, Engine.text(1), Engine.centerX, textY, 1);
		int lineY = textY + Engine.titleHeight;
		Engine.setFont(Engine.secondaryFont);
		Engine.drawString(graphics, Engine.text(66), Engine.titleX, lineY, 1);
		menuTop = lineY + (Engine.lineHeight >> 1);
		canvas.drawSoftkeys(graphics, 5, -1);
	}

	/**
	 * Switches to `next` after running that state's entry setup. The current state is saved as the
	 * return point unless it is the menu or the map view, so these overlays always return to a
	 * playing or result state.
	 */
	public static final void setState(byte next) {
		if (state != 2 && state != 3) {
			returnState = state;
			returnSubState = subState;
		}
		switch (next) {
			case 1:
				if (musicTrack >= 0 && Engine.currentTrack != musicTrack)
					Engine.playMusic(musicTrack, true);
				break;
			case 2:
				subState = 0;
				buildMenu((byte) 2);
				break;
			case 3:
				needsRedraw = true;
				// The map view opens scrolled so the player's cell is near the centre, clamped
				// like the keyboard scrolling.
				if ((mapScrollX = Actor.player.tileX * 7 - (viewPixelWidth >> 1) + 4 + 1) < 0)
					mapScrollX = 0;
				else if (mapScrollX > mapPixelWidth - viewPixelWidth + 4)
					mapScrollX = mapPixelWidth - viewPixelWidth + 4;
				if ((mapScrollY = Actor.player.tileY * 7 - (viewPixelHeight >> 1) + 4 + 1) < 0)
					mapScrollY = 0;
				else if (mapScrollY > mapPixelHeight - viewPixelHeight + 4)
					mapScrollY = mapPixelHeight - viewPixelHeight + 4;
				// walls next to seen floor tiles count as seen too
				for (int row = 1; row < mapHeight - 1; row++) {
					for (int col = 1; col < mapWidth - 1; col++) {
						int code;
						if (!isBlocking(tiles[col][row], false) && (tiles[col][row] & 0x8000) != 0
								&& ((code = tiles[col][row] & 0xff) < 72 || code > 75)) {
							for (int dy = -1; dy <= 1; dy++) {
								for (int dx = -1; dx <= 1; dx++) {
									if (isBlocking(tiles[col + dx][row + dy], false))
										tiles[col + dx][row + dy] |= 0x8000;
								}
							}
						}
					}
				}
				break;
			// Entering state 7 switches to track 5 and disables kinds 1 and 9, which the countdown
			// expiry re-enables.
			case 7:
				musicTrack = 5;
				if (musicTrack >= 0 && Engine.currentTrack != musicTrack)
					Engine.playMusic(musicTrack, true);
				for (int i = 0; i < Actor.actors.length; i++) {
					Actor actor;
					if ((actor = Actor.actors[i]).kind == 1 || actor.kind == 9)
						actor.enabled = false;
				}
				break;
			case 10:
				// A respawn is possible with time left in gameMode 0 or with any lives. Events 1
				// and 2 move the player half a tile up before rising. Otherwise sub-state 4 leads
				// to the results.
				if (Engine.gameMode == 0 && levelTime > 0 || lives > 0) {
					curX = Actor.player.posX;
					curY = Actor.player.posY;
					respawnFromX = Actor.player.posX;
					respawnFromY = Actor.player.posY;
					if (Actor.lastEvent == 1 || Actor.lastEvent == 2)
						Actor.player.posY -= 25600;
					cameraOnPath = true;
					subState = 1;
					break;
				}
				subState = 4;
				break;
			case 11:
				// The level-clear pan runs from half a tile right of the player to the start tile,
				// with the bars and curtain reset.
				startPathTo(Actor.player.posX + 25600, Actor.player.posY, startPxX << 10, startPxY << 10, 0L, true);
				cameraOnPath = true;
				subState = 1;
				stateClock = 0;
				letterboxHeight = 0;
				curtainY = Engine.screenHeight;
				openingDone = false;
				closingDone = false;
				break;
			case 12:
				stateClock = 0;
				levelWon = true;
				break;
			case 13:
				resultAnim = 0;
				resultDone = false;
				resultWidth = 0;
				resultHeight = 0;
				if (!levelWon)
					resultDelay = 9000;
				break;
			case 14:
				resultAnim = 0;
				stateClock = 0;
				break;
			case 15:
				switch (subState) {
					case 1:
						openingDone = false;
						// The curtain starts one pixel above the bottom when opening.
						curtainY = Engine.screenHeight - 1 << 10;
						break;
					case 3:
						openingDone = false;
						closingDone = false;
						break;
					default:
						break;
				}
				break;
			// Restart: score, continues and coins are cleared and lives set to 5 or 3, then the
			// code falls through into the loading setup.
			case 24:
				Engine.score = 0;
				coinsCollected = 0;
				Engine.continueCount = 0;
				lives = Engine.difficulty == 0 ? 5 : 3;
				Engine.tutorialDone = true;
				Engine.perfectRun = false;
				next = 16;
			case 16:
				// Collected coins are banked into the score, lives saved, `maxLevel` raised
				// outside gameMode 2, and loading restarts from step 0 after saving.
				Engine.score += coinsCollected;
				coinsCollected = 0;
				Engine.savedLives = lives;
				if (Engine.gameMode != 2 && Engine.level > Engine.maxLevel)
					Engine.maxLevel = Engine.level;
				loadStep = 0;
				Engine.saveData(true);
				break;
			case 20:
				subState = -1;
				break;
			case 25:
				subState = 0;
				initDust();
				break;
			// Finds the portal under the player and pans over 1000 ms to its partner's tile
			// centre; both bar flags are set so no bars animate.
			case 26:
				for (int i = 0; i < portals.length; i++) {
					if (Actor.player.tileX == portals[i][0] && Actor.player.tileY == portals[i][1]) {
						byte target = portals[i][2];
						startPathTo(Actor.player.posX + 25600, Actor.player.posY, portals[target][0] * 50 + 25 << 10,
								portals[target][1] * 50 + 25 << 10, 1000L, true);
						break;
					}
				}
				openingDone = true;
				closingDone = true;
				cameraOnPath = true;
				break;
			case 30:
				subState = 4;
				buildMenu((byte) 30);
				break;
			default:
				break;
		}
		// Leaving the map view restores the secondary font.
		if (state == 3)
			Engine.setFont(Engine.secondaryFont);
		state = next;
	}

	/**
	 * Fills `menuActions` for the current sub-state and resets the selection. Help (sub-state 2)
	 * has no entries but starts its scroll. The height counts the entries, one more line and the
	 * extra lines, so the top menu uses 5 + 1 + 2 = 8 lines plus a title. Mode 30 keeps the
	 * position that `paintResults` sets.
	 */
	private static void buildMenu(byte mode) {
		menuSel = 0;
		int count = 0;
		int extraLines;
		if (subState == 1) {
			menuActions[count++] = 37;
			menuActions[count++] = 38;
			extraLines = 2;
		} else if (subState == 2) {
			Engine.setDialogIcon(itemSprite);
			slideOffset = 0;
			autoScroll = 5;
			extraLines = Engine.centerY / Engine.lineHeight;
		} else if (subState == 3) {
			menuActions[count++] = Engine.musicOn ? 27 : 28;
			menuActions[count++] = Engine.vibrationOn ? 29 : 30;
			extraLines = 1;
		} else if (subState == 4) {
			menuActions[count++] = 37;
			menuActions[count++] = 38;
			extraLines = 2;
		} else {
			menuActions[count++] = 51;
			menuActions[count++] = 56;
			menuActions[count++] = 15;
			menuActions[count++] = 71;
			menuActions[count++] = 43;
			extraLines = 2;
		}
		menuCount = count;
		int lines = extraLines + (count + 1);
		if (mode == 30)
			return;
		menuLayoutPending = true;
		menuHeight = lines * Engine.lineHeight + Engine.titleHeight;
		menuTop = Engine.screenHeight - menuHeight >> 1;
	}

	/**
	 * Draws each entry 1.5 lines below the previous one and registers the touch areas only when
	 * none exist yet. A cursor saved by touch input overrides the keyboard selection.
	 */
	private static void paintMenuItems(Graphics graphics, int y, int x) {
		boolean registerTouch = false;
		if (Clock.touchAreas.size() == 0)
			registerTouch = true;
		if (Clock.savedCursor != -1)
			menuSel = Clock.savedCursor;
		else
			Clock.savedCursor = menuSel;
		int touchHeight = (Engine.lineHeight + Engine.lineHeight / 2) / 2;
		for (int i = 0; i < menuCount; i++) {
			y = y + Engine.lineHeight + Engine.lineHeight / 2;
			graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			graphics.setColor(menuSel == i ? 14364744 : 11151165);
			graphics.fillRect(x, y, Engine.screenWidth - (x << 1), Engine.lineHeight);
			if (registerTouch)
				Clock.addTouchArea(0, y - touchHeight / 3, Engine.screenWidth - 1, touchHeight << 1, 0, i, menuSel);
			Engine.drawMenuString(graphics, Engine.text(menuActions[i]), Engine.centerX, y, 1, menuSel == i);
		}
	}

	/**
	 * Draws the visible tiles in two passes from right to left: floor first, then objects. After
	 * that it draws the actors in array order, the player with its arcs, blinking and effects.
	 */
	private final void paintMap(Graphics graphics) {
		int y = drawStartY;
		for (int row = firstTileY; row < endTileY; row++) {
			int x = drawBaseX;
			for (int col = endTileX - 1; col >= firstTileX; col--) {
				// bits 8-11 hold the floor pieces of the left and right half
				int floor;
				// Bits 10 and 11 give the left piece and bits 8 and 9 the right one. Equal pieces
				// draw one full frame; different ones draw half frames offset by 3, the right half
				// 25 pixels further.
				int right = (floor = tiles[col][row] >> 8 & 0xf) & 3;
				int left;
				if ((left = floor >> 2) != right) {
					if (left != 0)
						floorSprite.drawFrame(graphics, x, y, left + 3);
					if (right != 0)
						floorSprite.drawFrame(graphics, x + 25, y, right + 3);
				} else if (left != 0) {
					floorSprite.drawFrame(graphics, x, y, left);
				}
				x -= 50;
			}
			y += 50;
		}
		y = drawStartY;
		for (int row = firstTileY; row < endTileY; row++) {
			int x = drawBaseX;
			for (int col = endTileX - 1; col >= firstTileX; col--) {
				int code = tiles[col][row] & 0xff;
				// Codes 1 to 63 are buildings, with 4 to 15 drawn as animations; the exit (32)
				// adds its door animation on top.
				if (code > 0 && code <= 63) {
					if (code >= 4 && code <= 15)
						buildingSprite.drawAnim(graphics, x, y, code - 4, 0);
					else
						buildingSprite.drawFrame(graphics, x, y, code);
					if (code == 32) {
						if (exitAnim != 0)
							exitFrame = itemSprite.frameAt(exitAnim, exitClock);
						itemSprite.drawAnim(graphics, x, y, exitAnim, exitFrame);
					}
				} else if (code != 0) {
					// Codes 65 to 71 are animated items.
					if (code >= 65 && code <= 71) {
						int item = code - 65;
						itemSprite.drawAnim(graphics, x, y, item, itemSprite.frameAt(item, itemClock));
					} else if (code >= 79 && code <= 108) {
						byte base = decoBase[Engine.level / 6];
						if (code != 88 && code != 92 && code != 95) {
							decoSprite.drawAnim(graphics, x, y, code - base, 0);
						} else {
							if (code == 88 && leverPulled)
								code = 91;
							decoSprite.drawAnim(graphics, x, y, code - base, decoSprite.frameAt(code - base, decoClock));
						}
					} else if (code != 76 && code != 77) {
						if (code >= 72 && code <= 75) {
							int chest = code - 72;
							chestFrame = chestSprites[chest].frameAt(0, chestClock);
							chestSprites[chest].drawAnim(graphics, x, y, 0, chestFrame);
							// A chest within 250 pixels (five tiles) of the player gets its seen
							// bit, so it shows in the map view.
							if (Math.abs(Actor.player.pixelX - offsetX - x) < 250 && Math.abs(Actor.player.pixelY - offsetY - y) < 250)
								tiles[(x + offsetX) / 50][(y + offsetY) / 50] |= 0x8000;
						} else if (code == 78) {
							// Only the tile 78 at the goal plays its animation, once, until it
							// finishes and sets `goalRevealed`; other 78 tiles use animation 6.
							if (col == goalX && row == goalY) {
								Engine.setFont(0);
								if (!goalRevealed) {
									goalFrame = trapCSprite.frameAt(7, elapsedMsClock);
									trapCSprite.drawAnim(graphics, x, y, 7, goalFrame);
									if (isSpriteReady(trapCSprite, 7, elapsedMsClock))
										goalRevealed = true;
								} else {
									trapCSprite.drawAnim(graphics, x, y, 7, 0);
								}
							} else {
								trapCSprite.drawAnim(graphics, x, y, 6, 0);
							}
						}
					} else {
						// Portal codes 76 and 77 map to item animations 7 and 8.
						itemSprite.drawAnim(graphics, x, y, code - 76 + 7, itemSprite.frameAt(code - 76 + 7, decoClock));
					}
				}
				x -= 50;
			}
			y += 50;
		}
		for (int i = 0; i < Actor.actors.length; i++) {
			if (Actor.actors[i] == Actor.player) {
				boolean blinkOn = true;
				// While stunned or shielded the player blinks, faster once both timers are at or
				// under 3000 ms.
				if (Actor.stunTimer > 0 || shieldTimer > 0) {
					if (Actor.stunTimer <= 3000 && shieldTimer <= 3000)
						blinkOn = (lastFrameMs & 0x40L) > 20L;
					else
						blinkOn = (lastFrameMs & 0x100L) > 64L;
				}
				if (Actor.player.visible && Actor.pushed == null && Actor.player.state != 15 && Actor.player.state != 16
						&& Actor.player.active) {
					graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
					// `shakeTick` rises to 12 and falls back to 0. With a tick of 6, the arc box
					// is 94 pixels wide and moved 3 pixels in.
					if (!shakeDir)
						shakeTick++;
					else
						shakeTick--;
					if (shakeDir && shakeTick <= 0)
						shakeDir = false;
					else if (!shakeDir && shakeTick >= 12)
						shakeDir = true;
					int arcX = Actor.player.pixelX - offsetX - 50 + shakeTick / 2;
					int arcY = Actor.player.pixelY - offsetY - 50 - 12 + shakeTick / 2;
					int arcSize = 100 - shakeTick;
					// Each direction's arc is drawn in the highlight colour when its flag is set,
					// at 0, 180, 90 and 270 degrees.
					if (arrowRight)
						paintArc(graphics, 15475239, arcX, arcY, arcSize, 0, 40);
					else
						paintArc(graphics, 15525151, arcX, arcY, arcSize, 0, 40);
					if (arrowLeft)
						paintArc(graphics, 15475239, arcX, arcY, arcSize, 180, 40);
					else
						paintArc(graphics, 15525151, arcX, arcY, arcSize, 180, 40);
					if (arrowUp)
						paintArc(graphics, 15475239, arcX, arcY, arcSize, 90, 40);
					else
						paintArc(graphics, 15525151, arcX, arcY, arcSize, 90, 40);
					if (arrowDown)
						paintArc(graphics, 15475239, arcX, arcY, arcSize, 270, 40);
					else
						paintArc(graphics, 15525151, arcX, arcY, arcSize, 270, 40);
					if (clearArrows) {
						arrowUp = false;
						arrowLeft = false;
						arrowDown = false;
						arrowRight = false;
					}
				}
				if (Actor.player.visible && blinkOn) {
					if (Actor.pushed == null && (Actor.player.state == 15 || Actor.player.state == 16))
						Actor.player.anim.drawAnim(graphics, anchorX - offsetX, anchorY - offsetY, 27, 0);
					if (Actor.player.active) {
						if (Actor.pushed == null)
							Actor.player.anim.drawAnim(graphics, Actor.player.pixelX - offsetX, Actor.player.pixelY - offsetY,
									Actor.player.imageId, Actor.player.frameIndex);
						else
							effectSprite.drawAnim(graphics, anchorX - offsetX, anchorY - offsetY, Actor.pushed.kind == 2 ? 0 : 4,
									effectSprite.frameAt(4, Actor.player.tickCount));
					}
					if (shieldTimer > 0)
						Actor.player.anim.drawAnim(graphics, Actor.player.pixelX - offsetX, Actor.player.pixelY - offsetY,
								Actor.player.imageId + 33, Actor.player.frameIndex);
					if (showEffect)
						effectSprite.drawAnim(graphics, Actor.targetX - offsetX, Actor.targetY - offsetY, 3,
								effectSprite.frameAt(3, (int) lastFrameMs & 0x3ff));
				}
			} else if (Actor.actors[i].enabled && Actor.actors[i].visible && Actor.actors[i].active) {
				Actor actor = Actor.actors[i];
				actor.anim.drawAnim(graphics, actor.pixelX - offsetX, actor.pixelY - offsetY, actor.imageId, actor.frameIndex);
			}
		}
	}

	/**
	 * Draws an 80-degree arc centred on `startAngle`, from 40 degrees before it to 40 after,
	 * wrapping the earlier part below 0.
	 */
	private static void paintArc(Graphics graphics, int color, int x, int y, int size, int startAngle, int span) {
		graphics.setColor(color);
		graphics.drawArc(x, y, size, size, startAngle, 40);
		int previousAngle;
		if ((previousAngle = startAngle - 40) < 0)
			previousAngle += 360;
		graphics.setColor(color);
		graphics.drawArc(x, y, size, size, previousAngle, 40);
	}

	/**
	 * Each radar row holds an x and y offset from the player and an icon index. The icon is drawn
	 * 25 pixels higher and kept inside the screen by the icon width.
	 */
	private final void paintIndicators(Graphics graphics) {
		graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		for (int i = 0; i < Actor.counter; i++) {
			if (Actor.radarInfo[i][0] != -100) {
				graphics.setColor(Actor.radarInfo[i][2]);
				int heroX = Actor.player.pixelX - offsetX;
				int heroY = Actor.player.pixelY - offsetY;
				int x = heroX + Actor.radarInfo[i][0];
				int y = heroY + Actor.radarInfo[i][1] - 25;
				int size = iconSprites[1].frameWidths[0];
				if (x > Engine.screenWidth - size)
					x = Engine.screenWidth - size;
				if (x < 0)
					x = 0;
				if (y > Engine.screenHeight - size)
					y = Engine.screenHeight - size;
				if (y < 0)
					y = 0;
				iconSprites[Actor.radarInfo[i][2]].drawFrame(graphics, x, y, 0);
			}
		}
	}

	/**
	 * Stores only the listed key codes; any other code leaves `keyState` unchanged.
	 */
	public static final void setKey(int key) {
		if (key == 2) {
			keyState = 2;
			return;
		}
		if (key == 5) {
			keyState = 5;
			return;
		}
		if (key == 6) {
			keyState = 6;
			return;
		}
		if (key == 1) {
			keyState = 1;
			return;
		}
		if (key == 8) {
			keyState = 8;
			return;
		}
		if (key == 48) {
			keyState = 48;
			return;
		}
		if (key == 32) {
			keyState = 32;
			return;
		}
		if (key == 128)
			keyState = 128;
	}

	public static final void clearKey() {
		keyState = 0;
	}

	/**
	 * Draws the left counter (lives in timed modes, otherwise seconds left, replaced by the
	 * countdown while it runs) and the coin counter at the right. The held chests are drawn from
	 * the right edge, skipping empty slots, then the current hint and the warning.
	 */
	private void paintHud(Graphics graphics) {
		graphics.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
		graphics.setColor(16776960);
		Engine.setFont(Engine.secondaryFont);
		int iconHeight = itemSprite.frameHeights[8];
		int icon = Engine.gameMode != 0 && !inBonusLevel && !countdownActive ? 10 : 8;
		String value;
		if (Engine.gameMode != 0 && !inBonusLevel)
			value = Integer.toString(lives);
		else
			value = Integer.toString(levelTime >> 10);
		if (countdownActive)
			value = Integer.toString(countdown >> 10);
		itemSprite.drawFrame(graphics, Engine.iconPadding, iconHeight >> 1, icon);
		Engine.drawString(graphics, value, itemSprite.frameWidths[icon] + (Engine.iconPadding << 1), iconHeight - (Engine.lineHeight >> 1), 0);
		String coins = coinsCollected + "/" + totalCoins;
		itemSprite.drawFrame(graphics, Engine.screenWidth - Engine.stringWidth(coins) - (Engine.iconPadding << 1), iconHeight >> 1, 9);
		Engine.drawString(graphics, coins, Engine.screenWidth - Engine.iconPadding, iconHeight - (Engine.lineHeight >> 1), 2);
		graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		int slot = 0;
		int chestStep = chestSprites[4].frameWidths[0] >> 2;
		for (int i = 3; i >= 0; i--) {
			if (inventorySlots[i] != 10) {
				slot++;
				chestSprites[inventorySlots[i]].drawFrame(graphics, Engine.screenWidth - chestStep * slot,
						Engine.screenHeight - Clock.softkeyHeight, 0);
			}
		}
		if (!goalRevealed || !moveHintDone || !actionHintDone || !hintAcknowledged) {
			// The hint shown is the first undone one in the order move, action, goal,
			// acknowledgement.
			String hint = Engine.text(!moveHintDone ? 7 : !actionHintDone ? 39 : !goalRevealed ? 6 : 40);
			Engine.setFont(!hintAcknowledged ? 0 : Engine.secondaryFont);
			// The hint rises by one pixel every 16 ms after `setFocus`.
			Engine.drawWrapped(graphics, hint, 0, messageRow * 50 - 25 - this.offsetY - (elapsedMsClock >> 4), Engine.screenWidth, 1);
			Engine.setFont(Engine.secondaryFont);
		}
		if (warningTimer > 0 && (lastFrameMs & 0x200L) > 256L)
			Engine.drawWrapped(graphics, Engine.text(76), 0, Engine.centerY, Engine.screenWidth, 33);
		if (state != 20)
			canvas.drawSoftkeys(graphics, 6, 7);
	}

	/**
	 * Leaves the four corner pixels undrawn, draws a one-pixel black border and fills the inside
	 * with the colour.
	 */
	private static void paintBox(Graphics graphics, int x, int y, int width, int height, int color) {
		graphics.setColor(0);
		graphics.fillRect(x + 1, y, width - 2, height);
		graphics.fillRect(x, y + 1, width, height - 2);
		graphics.setColor(color);
		graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
	}

	/**
	 * Draws a 6-pixel triangle pointing left, right, up or down for directions 0 to 3; other
	 * values draw nothing and return false.
	 */
	private static boolean paintArrow(Graphics graphics, int direction, int x, int y) {
		switch (direction) {
			case 0:
				graphics.drawLine(x + 3, y - 6, x - 3, y);
				graphics.drawLine(x + 3, y + 6, x - 3, y);
				graphics.drawLine(x + 3, y - 6, x + 3, y + 6);
				break;
			case 1:
				graphics.drawLine(x - 3, y - 6, x + 3, y);
				graphics.drawLine(x - 3, y + 6, x + 3, y);
				graphics.drawLine(x - 3, y - 6, x - 3, y + 6);
				break;
			case 2:
				graphics.drawLine(x - 6, y + 3, x, y - 3);
				graphics.drawLine(x + 6, y + 3, x, y - 3);
				graphics.drawLine(x - 6, y + 3, x + 6, y + 3);
				break;
			case 3:
				graphics.drawLine(x - 6, y - 3, x, y + 3);
				graphics.drawLine(x + 6, y - 3, x, y + 3);
				graphics.drawLine(x - 6, y - 3, x + 6, y - 3);
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Draws the corner frames, eight coloured border lines stepping outward, and the filled
	 * inside.
	 */
	public static void paintFrame(Graphics graphics, int x, int y, int width, int height) {
		Clock.frameSprite.drawFrame(graphics, x, y, 1);
		Clock.frameSprite.drawFrame(graphics, x + width, y, 2);
		Clock.frameSprite.drawFrame(graphics, x, y + height, 3);
		Clock.frameSprite.drawFrame(graphics, x + width, y + height, 4);
		graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		int[] colors = {16019745, 16769909, 16769909, 11151165, 16019745, 11151165, 11151165, 11151165};
		for (int i = 0; i < 8; i++) {
			graphics.setColor(colors[i]);
			int inset = 8 - i;
			graphics.drawLine(x, y - inset, x + width, y - inset);
			graphics.drawLine(x - inset, y, x - inset, y + height);
			graphics.drawLine(x + width + inset, y, x + width + inset, y + height);
			graphics.drawLine(x, y + height + inset, x + width, y + height + inset);
		}
		graphics.setColor(11151165);
		graphics.fillRect(x, y, width + 1, height + 1);
	}

	/**
	 * Spreads the clouds' start heights evenly over the screen height plus 60 pixels.
	 */
	public static void initClouds() {
		for (int i = 0; i < cloudTimes.length; i++)
			cloudTimes[i] = i * (Engine.screenHeight + 60) / cloudTimes.length << 4;
	}

	/**
	 * Each cloud falls by `Clock.frameTime` in 1/16 pixels per paint and restarts once it passes
	 * the screen by twice its height. Its x swings with the sine of its progress, plus the cloud's
	 * fixed offset.
	 */
	public static void paintSky(Graphics graphics, int color, ImageFont cloud) {
		Engine.fillBackground(graphics, color);
		for (int i = 0; cloud != null && i < cloudTimes.length; i++) {
			cloudTimes[i] += (Clock.frameTime << 2) / 4;
			if (cloudTimes[i] >> 4 > Engine.screenHeight + (cloud.frameHeights[0] << 1))
				cloudTimes[i] = 0;
			cloud.drawFrame(graphics, ((Engine.sin(cloudTimes[i] >> 4) + 1024) * Engine.centerX >> 11) + cloudOffsets[i],
					(cloudTimes[i] >> 4) - cloud.frameHeights[0], 0);
		}
	}

	/**
	 * Codes 1 to 63 block; with `skipMarked`, tiles with bit 14 set never block.
	 */
	public static boolean isBlocking(int tile, boolean skipMarked) {
		int marked = tile >> 14 & 1;
		int code = tile & 0xff;
		if (skipMarked && marked != 0 || code <= 0 || code > 63)
			return false;
		return true;
	}

	/**
	 * True only for a non-looping animation whose duration has passed.
	 */
	public static boolean isSpriteReady(ImageFont sprite, int anim, int time) {
		if (sprite.looping[anim])
			return false;
		if (time >= sprite.durations[anim])
			return true;
		return false;
	}

	/**
	 * Any item still flying is applied first. With `clamp` set, both ends are kept where the
	 * screen stays inside the world. A zero duration becomes 350 ms per tile of straight distance:
	 * 3 and 4 tiles apart give 5·350 = 1750 ms, and no distance gives 1000 ms.
	 */
	public static final void startPathTo(long fromX, long fromY, long toX, long toY, long duration, boolean clamp) {
		if (pendingAction != -1)
			collectItem(0, true);
		if (clamp) {
			fromX = clampCamera(fromX, halfTilesX >> 1, worldWidthPx, 1);
			fromY = clampCamera(fromY, halfTilesY >> 1, worldHeightPx, 0);
			toX = clampCamera(toX, halfTilesX >> 1, worldWidthPx, 1);
			toY = clampCamera(toY, halfTilesY >> 1, worldHeightPx, 0);
		}
		if (duration == 0L) {
			long tilesX = (Math.abs(fromX - toX) >> 10) / 50L;
			long tilesY = (Math.abs(fromY - toY) >> 10) / 50L;
			if ((duration = Engine.sqrt((int) (tilesX * tilesX + tilesY * tilesY)) * 350) < 1L)
				duration = 1000L;
		}
		pathStartX = fromX;
		pathStartY = fromY;
		curX = fromX;
		curY = fromY;
		pathEndX = toX;
		pathEndY = toY;
		pathElapsed = 1L;
		pathDuration = duration;
	}

	/**
	 * Keeps the value at least `halfTiles` times 50 pixels from either edge; `adjust` 1 lets the
	 * far edge come one tile closer. With `halfTiles` 2 the minimum is 102400, that is 100 pixels.
	 */
	private static long clampCamera(long value, int halfTiles, int worldSize, int adjust) {
		if (value < halfTiles * 51200)
			value = halfTiles * 51200;
		else if ((worldSize << 10) - value < halfTiles * 51200)
			value = (worldSize << 10) - 51200 * (halfTiles - adjust);
		return value;
	}

	/**
	 * Interpolates before adding the elapsed time. Once `pathElapsed` reaches `pathDuration` it
	 * returns true and leaves `curX`/`curY` at the last interpolated point.
	 */
	private static final boolean advancePath(int elapsed) {
		if (pathElapsed < pathDuration) {
			curX = pathStartX + (pathEndX - pathStartX) * pathElapsed / pathDuration;
			curY = pathStartY + (pathEndY - pathStartY) * pathElapsed / pathDuration;
			pathElapsed += elapsed;
			return false;
		}
		return true;
	}

	/**
	 * Releases every sprite, level table and Actor reference, saves the slot and banks the coins.
	 * Then it sets canvas state 78 when the fifth high score is at least the score, 77 when a high
	 * score is offered, and 32 otherwise; gameMode 2 always goes to 32.
	 */
	private void quitGame(boolean keepScore, boolean offerHighScore) {
		Engine.stopMusic();
		levelData = null;
		stateTimer = 0;
		shieldTimer = 0;
		for (int i = 0; i < chestSprites.length; i++)
			chestSprites[i] = null;
		for (int i = 0; i < iconSprites.length; i++)
			iconSprites[i] = null;
		chestSprites = null;
		iconSprites = null;
		itemSprite = null;
		decoSprite = null;
		buildingSprite = null;
		heroSprite = null;
		heroSpriteAlt = null;
		tombSprite = null;
		tombSpriteAlt = null;
		trapCSprite = null;
		trapSprite = null;
		bridgeSprite = null;
		effectSprite = null;
		floorSprite = null;
		introShown = false;
		returnState = 1;
		openingDone = false;
		closingDone = false;
		resetDialog();
		dialogIndex = 0;
		inventorySlots = null;
		levelComplete = false;
		markerIndexes = null;
		markerCount = 0;
		exitOpen = false;
		inBonusLevel = false;
		musicTrack = 0;
		tiles = null;
		portals = null;
		if (Actor.actors != null) {
			for (int i = Actor.actors.length - 1; i >= 0; i--) {
				Actor.actors[i].anim = null;
				Actor.actors[i] = null;
			}
		}
		Actor.tiles = null;
		Actor.player = null;
		Actor.sidekick = null;
		Actor.pushed = null;
		Actor.actors = null;
		Actor.visitState = null;
		Actor.costs = null;
		Actor.parents = null;
		if (Actor.nodes != null) {
			for (int i = Actor.nodes.length - 1; i >= 0; i--)
				Actor.nodes[i] = null;
		}
		Actor.nodes = null;
		Actor.actors = null;
		Actor.radarInfo = null;
		saveProgress(keepScore);
		Engine.score += coinsCollected;
		if (Engine.gameMode != 2) {
			if (Integer.parseInt(Engine.highScores[4][1]) >= Engine.score)
				canvas.setState(78);
			else if (offerHighScore)
				canvas.setState(77);
			else
				canvas.setState(32);
		} else {
			canvas.setState(32);
		}
		levelWon = false;
	}

	/**
	 * Writes level, mode, difficulty, score, continues, lives and the perfect-run flag into the
	 * current slot (0 to 2), counting a slot that was empty (-1). Without `keepScore`, the saved
	 * score is 0 and continues, lives and the perfect run are reset first.
	 */
	private static void saveProgress(boolean keepScore) {
		int savedScore = keepScore ? Engine.score : 0;
		if (!keepScore) {
			Engine.continueCount = 0;
			Engine.savedLives = Engine.difficulty == 0 ? 5 : 3;
			Engine.perfectRun = false;
		}
		if (Engine.currentSlot >= 0 && Engine.currentSlot < 3) {
			if (Engine.saveSlots[Engine.currentSlot][0] == -1)
				Engine.usedSlots++;
			Engine.saveSlots[Engine.currentSlot][0] = Engine.level;
			Engine.saveSlots[Engine.currentSlot][1] = Engine.gameMode;
			Engine.saveSlots[Engine.currentSlot][2] = Engine.difficulty;
			Engine.saveSlots[Engine.currentSlot][3] = savedScore;
			Engine.saveSlots[Engine.currentSlot][4] = Engine.continueCount;
			Engine.saveSlots[Engine.currentSlot][5] = Engine.savedLives;
			Engine.saveSlots[Engine.currentSlot][6] = Engine.perfectRun ? 1 : 0;
			Engine.saveData(true);
		}
	}

	/**
	 * Key 32 opens the map view and key 128 the menu; either consumes the key and returns true so
	 * the caller skips its own update.
	 */
	private static boolean handleConfirm() {
		if (keyState == 32) {
			keyState = 0;
			setState((byte) 3);
			return true;
		}
		if (keyState == 128) {
			keyState = 0;
			setState((byte) 2);
			return true;
		}
		return false;
	}
}
