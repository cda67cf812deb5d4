package com.solsatra.android.GAND.GloftPDMP.S800x480;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.solsatra.android.wrapper.GameContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * The game's state: camera, clocks, touch of the current frame, the data tables and texts loaded
 * from assets/data, the sprite banks and creature animations, the economy and the save tree
 * (playerData), pending messages, the UI state the world sets, sounds, and the quest, objective
 * and event counts kept in the save.
 *
 * Save tree: playerData.values holds the player ([1] next record id, [2] experience, [3] coins,
 * [4] cash, [5] gems, [7] level, [8] last save in seconds, [10] auto mode, [14] special creature
 * time, [15] daily bonus timer, [16..19] the map's columns, rows and origin). Its children are
 * the records: type 1 buildings, type 2 creatures, type 4 obstacles (removed buildings take
 * status 3), and type 5 the counts
 * (quests from 1, objectives from 70, events from 100, purchases from 170, upgrades from 180,
 * creatures added from 200).
 */
public final class GameData
{
	/** Where analytics go; a host service. Tests plug in a recorder. */
	public interface Tracker
	{
		void track(String kind, int id, String[] values);
	}

	public static Tracker tracker;

	// ---- world state
	static int cameraX;
	static int cameraY;
	static int zoomPercent = 100;
	static boolean halfScale;
	static int mapWidth;
	static int mapHeight;
	static int gridWidth;
	static int gridHeight;
	static int gridOriginX;
	static int gridOriginY;
	static int[][] tileGrid;
	static int currentMap;
	static int gameState = 5;
	static boolean gameRunning = true;
	static boolean objectsVisible = true;
	static boolean timersEnabled = true;
	static boolean instantTimers;
	static boolean debugGrid;
	static boolean dimmed;
	static boolean skipZoom;
	static boolean scrollLocked;
	static boolean inputLocked;
	static int frameDelay = 100;

	/** Timer clock and frame timestamp (ms); sessionTime is when the save was loaded. */
	static long currentTime;
	static long frameTime;
	static long sessionTime;
	static long lastSaveTime;

	static GameObject[] sortedObjects = new GameObject[0];
	static int sortedCount;
	static GameObject[] overlayObjects = new GameObject[0];
	static int overlayCount;

	// ---- touch of one frame
	private static boolean touchDown;
	private static boolean touchPressed;
	private static boolean touchDragged;
	private static boolean touchReleased;
	private static int pointerX;
	private static int pointerY;
	private static int pressX;
	private static int pressY;

	// ---- data
	static Object[] tables = new Object[40];
	static String[][] stringTables = new String[10][];
	private static HashMap<Integer, String> texts = new HashMap<Integer, String>();
	static AnimationFrames[][] spriteSheets = new AnimationFrames[5][64];
	static Animation[] animData;
	static Unit cursorSprite;
	static short[][][] layouts = new short[50][24][16];
	static String[][] itemTexts = new String[50][24];
	static String separator = " ";

	// ---- economy and save
	static Animation playerData;
	private static boolean dirty;
	static int coinBalance;
	static int cashBalance;
	static int refundPercent = 50;
	static String costText0;
	static String costText1;
	static String coinCostText;
	static String premiumCostText;
	private static HashMap<Integer, String> pendingMessages = new HashMap<Integer, String>();

	// ---- UI state the world sets, for the HUD and panels to show
	static boolean hudVisible = true;
	static boolean[] hudElements = new boolean[100];
	static boolean[][] menuItems = new boolean[10][10];
	static boolean placementUiShown;
	static String message;
	static int messageType;
	/** When the message was shown; it stays up MESSAGE_TIME ms. */
	static long messageTime;
	static final int MESSAGE_TIME = 3000;
	/** The building whose menu GameObject.openMenu opened, and whether it is open. */
	static Building menuBuilding;
	static boolean menuOpen;
	static boolean dialogOpen;
	static boolean fastForward;
	static Object pendingPopup;
	static boolean selectionChanged;
	static Building tutorialTarget;
	static int tutorialTargetType = -1;
	static int highlightTarget = -1;
	static int pulseAlpha = 50;
	static int pulseColor;
	static int pulseMax = 100;
	static int pulseStep = 5;
	static int pressedTileTag = -1;
	static CreatureActor draggedCreature;
	static CreatureActor selectedCreature;
	static int[] selectedStats;
	static int selectedSlot = -1;
	static int selectedChildIndex = -1;
	static CreatureActor[] discoveredCreatures = new CreatureActor[64];
	static boolean rewardReady = true;
	static boolean socialEnabled;
	static int shopCategory;
	static int tapCount;
	static int tappableCount;
	static int walkerCount;
	static int flyerCount;
	static int bonusStreak;
	static String[] formatArgs = new String[4];

	// ---- analytics strings the world fills
	static String trackCoins;
	static String trackCash;
	static String trackLevel;
	static String trackingBalance;
	static String trackingCurrency;
	static String trackingFlag;
	static String trackingItemId;
	static String trackingItemType;

	// ---- sounds: one placeholder clip for every id
	private static SoundPool soundPool;
	private static int soundClip;
	private static final int SOUND_LENGTH = 150;
	private static long[] soundEnd = new long[128];

	// =====================================================================================
	// Loading, starting map, save
	// =====================================================================================

	/** Loads the tables, texts, sprite banks, creature animations and the sound. */
	public static void load(Context context) throws IOException
	{
		if (GameContext.getContext() == null)
			GameContext.setContext(context);
		readTables(context.getAssets().open("data/tables.txt"));
		readTexts(context.getAssets().open("data/texts.txt"));
		readBanks(context.getAssets().open("data/banks.txt"));
		readLayouts(context.getAssets().open("data/layouts.txt"));
		int sets = 0;
		int[][] units = getTable(38);
		for (int i = 0; i < units.length; i++)
			sets = Math.max(sets, units[i][0] + 1);
		animData = new Animation[sets];
		for (int i = 0; i < sets; i++)
			animData[i] = Animation.buildTree(i);
		cursorSprite = new Unit();
		cursorSprite.setSpriteSheet(spriteSheets[3][43]);
		cursorSprite.setAnimation(0, -1);
		soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
		File clip = new File(context.getCacheDir(), "beep.wav");
		try (InputStream in = context.getAssets().open("sound/beep.wav"); FileOutputStream out = new FileOutputStream(clip))
		{
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		soundClip = soundPool.load(clip.getPath(), 1);
	}

	/** A new player on the starting map of assets/data/map.txt. */
	public static void newGame(Context context) throws IOException
	{
		playerData = new Animation();
		playerData.values = new int[20];
		playerData.values[1] = 1;
		playerData.values[7] = 1;
		playerData.values[10] = 1;
		newCounts();
		startSession(now());
		lastSaveTime = sessionTime;
		BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("data/map.txt"), "UTF-8"));
		String line;
		Building last = null;
		while ((line = in.readLine()) != null)
		{
			String[] fields = line.trim().split("\\s+");
			if (fields[0].length() == 0 || fields[0].startsWith("#"))
				continue;
			if (fields[0].equals("map"))
			{
				for (int i = 0; i < 4; i++)
					playerData.values[16 + i] = num(fields[1 + i]);
				setMap(num(fields[1]), num(fields[2]), num(fields[3]), num(fields[4]));
			}
			else if (fields[0].equals("player"))
			{
				playerData.values[3] = num(fields[1]);
				playerData.values[4] = num(fields[2]);
				playerData.values[5] = num(fields[3]);
			}
			else if (fields[0].equals("building"))
			{
				int x = GameObject.tileToWorldX(num(fields[3]), num(fields[4]));
				int y = GameObject.tileToWorldY(num(fields[3]), num(fields[4]));
				last = GameObject.createBuilding(GameObject.getDefinitionRow((byte) num(fields[1]), (byte) num(fields[2])), 0, (byte) num(fields[1]), (byte) num(fields[2]), x, y, true, (byte) num(fields[5]));
				last.loadSprite();
				last.onStateChanged((byte) num(fields[6]));
			}
			else if (fields[0].equals("obstacle"))
			{
				int x = GameObject.tileToWorldX(num(fields[2]), num(fields[3]));
				int y = GameObject.tileToWorldY(num(fields[2]), num(fields[3]));
				((Building) GameObject.createUnit(x, y, (byte) num(fields[1]), 0, 0)).onStateChanged((byte) 4);
			}
			else if (fields[0].equals("creature"))
			{
				CreatureActor actor = GameObject.addCreature(0, num(fields[1]), last, (byte) num(fields[3]), (byte) num(fields[2]), false);
				// At home from the start: its income timer runs as after a restore.
				if (actor.stateType == 4)
					actor.startTimer();
			}
		}
		in.close();
		markDirty();
	}

	/** The save: playerData with the save time in seconds. */
	public static byte[] save()
	{
		// The records take the objects' current timers and contents first.
		for (int kind = 1; kind <= 2; kind++)
			for (GameObject go : GameObject.objectSlots[0][kind])
				if (go instanceof Building)
				{
					Building b = (Building) go;
					if (b.type == 10)
						b.saveNetInfo();
					else
						b.saveInfo();
					for (int i = 0; b.units != null && i < b.units.length; i++)
						if (b.units[i] != null)
							b.units[i].saveState();
				}
		// an object being placed, not paid for yet, is left out (its record marked removed)
		GameObject.syncPendingRemovals();
		lastSaveTime = currentTime;
		playerData.values[8] = (int) (lastSaveTime / 1000L);
		dirty = false;
		return Animation.toBytes(playerData);
	}

	/** Writes the save to the app's files (save.dat). */
	public static void writeSave(Context context) throws IOException
	{
		byte[] data = save();
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "save.dat")))
		{
			out.write(data);
		}
		// The same save goes to the game server, where friends visit it. A newer request ends the
		// one under way: while one is, or a visit or the friends' list awaits its reply, the save
		// stays dirty for a later frame.
		RequestManager.upload = data;
		if (RequestManager.phase == 0 || RequestManager.phase == 1 || visitingFriend != null || Hud.asking)
			dirty = true;
		else if (isSocialConnected())
			RequestManager.start(6, Boolean.TRUE);
	}

	/** Restores the save of the app's files; false when there is none. */
	public static boolean readSave(Context context) throws IOException
	{
		File file = new File(context.getFilesDir(), "save.dat");
		if (!file.exists())
			return false;
		restore(java.nio.file.Files.readAllBytes(file.toPath()), now());
		return true;
	}

	/**
	 * Rebuilds map 0 from a save at time now: the records' timers are rebased by the time away,
	 * and the daily bonus timer (player value 15) has run down by it.
	 */
	public static void restore(byte[] data, long now)
	{
		playerData = Animation.fromBytes(data);
		lastSaveTime = playerData.values[8] * 1000L;
		playerData.values[15] = (int) Math.max(0, playerData.values[15] - (now - lastSaveTime));
		startSession(now);
		buildMap(0, playerData);
	}

	/**
	 * Builds the records of a save's tree into map, on a grid of the save's size. Nothing is
	 * written back to the records while they are read; the footprints go into the tile grid.
	 */
	private static void buildMap(int map, Animation base)
	{
		setMap(base.values[16], base.values[17], base.values[18], base.values[19]);
		int state = gameState;
		gameState = 3;
		for (int i = 0; i < base.childCount; i++)
		{
			Animation node = base.children[i];
			if (node != null && node.type == 1)
				GameObject.createFromDefinition(map, node);
			else if (node != null && node.type == 4)
				GameObject.createUnitFromDefinition(map, node);
		}
		// with every building back, each creature gets its home building (its record's value 5)
		for (GameObject c : GameObject.objectSlots[map][0])
			for (GameObject b : GameObject.objectSlots[map][1])
				if (c != null && b != null && ((CreatureActor) c).saveNode.values[5] == ((Building) b).info.values[0])
					((CreatureActor) c).homeBuilding = (Building) b;
		GameObject.refreshSlotStates(map);
		gameState = state;
	}

	private static void startSession(long now)
	{
		currentTime = now;
		frameTime = now;
		sessionTime = now;
		currentMap = 0;
		GameObject.selected = null;
		GameObject.focusedObject = null;
		GameObject.setMode((byte) 0);
		hidePlacementUi();
		GameObject.initSlots(0);
		// No visitor is about yet; the first come with the first frame.
		walkerCount = 0;
		flyerCount = 0;
		tappableCount = 0;
		visitorTime = now;
	}

	/**
	 * Rebuilds the draw list from the active objects, in tileKey order; effects are drawEffects'
	 * own. An object being moved or placed, off the grid, goes to the overlay list instead:
	 * paint draws it after the others and a tap tries it last.
	 */
	public static void rebuildLists()
	{
		if (sortedObjects.length != GameObject.activeObjects.length)
			sortedObjects = new GameObject[GameObject.activeObjects.length];
		if (overlayObjects.length == 0)
			overlayObjects = new GameObject[1];
		Building moving = GameObject.mode != 0 ? GameObject.selected : null;
		overlayCount = 0;
		if (moving != null)
			overlayObjects[overlayCount++] = moving;
		sortedCount = 0;
		for (GameObject go : GameObject.activeObjects)
			if (go != null && go.type != 12 && go != moving)
			{
				go.updateSortKey();
				sortedObjects[sortedCount++] = go;
			}
		java.util.Arrays.sort(sortedObjects, 0, sortedCount, (a, b) -> Integer.compare(a.tileKey, b.tileKey));
	}

	/** True when the save has changed since it was last written. */
	public static boolean isDirty()
	{
		return dirty;
	}

	static void markDirty()
	{
		dirty = true;
	}

	private static void setMap(int cols, int rows, int originX, int originY)
	{
		gridWidth = cols;
		gridHeight = rows;
		gridOriginX = originX;
		gridOriginY = originY;
		tileGrid = new int[rows][cols];
		mapWidth = originX + cols * 48 + 48;
		mapHeight = originY + (cols + rows) * 24 + 48;
	}

	/** A new record of playerData (map 0, the only one saved) with the next record id. */
	private static Animation newRecord(int type, int size)
	{
		Animation node = new Animation();
		node.type = type;
		node.values = new int[size];
		node.values[0] = playerData.values[1]++;
		playerData.addChild(node);
		markDirty();
		return node;
	}

	static Animation createBuildingRecord(int map, int type, int subtype, int state, int elapsed, int start, int duration,
			int expiryState, int expiryAppearance, int drawn, int level, int x, int y, int child0, int child1, int child2, int stored)
	{
		Animation node = newRecord(1, 22);
		int[] values = { node.values[0], type, subtype, state, elapsed, start, duration, expiryState, expiryAppearance, drawn, level, x, y,
				child0, child1, child2, stored };
		System.arraycopy(values, 0, node.values, 0, values.length);
		return node;
	}

	static Animation createBuildingData(int map, int type, int state, int elapsed, int start, int duration, int expiryState,
			int expiryAppearance, int drawn, int tileX, int tileY)
	{
		Animation node = newRecord(4, 13);
		int[] values = { node.values[0], type, state, elapsed, start, duration, expiryState, expiryAppearance, drawn, tileX, tileY };
		System.arraycopy(values, 0, node.values, 0, values.length);
		return node;
	}

	/** Layout of CreatureActor.saveState: [4] building, [5] previous building, [12..14] level, progress, coins. */
	static Animation createActorRecord(int map, int type, int state, int elapsed, int start, int duration, int expiryState,
			int expiryAppearance, int drawn, int level, int progress, int collected, int building, int grown, int previous)
	{
		Animation node = newRecord(2, 17);
		int[] values = { node.values[0], type, grown, state, building, previous, elapsed, start, duration, expiryState, expiryAppearance,
				drawn, level, progress, collected, -1 };
		System.arraycopy(values, 0, node.values, 0, values.length);
		return node;
	}

	// ---- quest, objective and event counts, kept in a type-5 record
	private static void newCounts()
	{
		Animation counts = new Animation();
		counts.type = 5;
		counts.values = new int[256];
		counts.values[0] = -5;
		playerData.addChild(counts);
	}

	private static void count(int index)
	{
		playerData.findRecord(0, -5, 5).values[index]++;
		markDirty();
	}

	static void updateQuest(int id, int value)
	{
		count(1 + id);
	}

	static void completeObjective(int id)
	{
		count(70 + id);
	}

	static void triggerEvent(int id, int a, int b, int c)
	{
		count(100 + id);
	}

	static void recordPurchase(int category, int subtype)
	{
		count(170 + category);
	}

	static void recordUpgrade(int tableClass, int subtype)
	{
		count(180 + tableClass);
	}

	static void onCreatureAdded(int type)
	{
		count(200 + type);
	}

	static void updateCollection()
	{
		count(190);
	}

	static void onTileTapped(int tag, int x, int y)
	{
		triggerEvent(40, tag, x, y);
	}

	// =====================================================================================
	// Frame: clocks, touch, camera
	// =====================================================================================

	/** Starts a frame at time now (ms); GLLib.frameTime becomes the time since the last one. */
	public static void beginFrame(long now)
	{
		GLLib.frameTime = (int) (now - frameTime);
		frameTime = now;
		currentTime = now;
		if (message != null && now - messageTime >= MESSAGE_TIME)
			message = null;
	}

	/** Touch input of this frame: action 0 down, 1 up, 2 move (MotionEvent actions). */
	public static void touch(int action, int x, int y)
	{
		if (action == 0)
		{
			touchDown = true;
			touchPressed = true;
			pressX = x;
			pressY = y;
		}
		else if (action == 1)
		{
			touchDown = false;
			touchReleased = true;
		}
		else if (touchDown && (x != pointerX || y != pointerY))
			touchDragged = true;
		pointerX = x;
		pointerY = y;
		// GLLib's pointer: the current position, and the previous one the press on a press.
		GLLib.activePointer = 0;
		GLLib.pointerX[0] = GLLib.touchX = x;
		GLLib.pointerY[0] = GLLib.touchY = y;
		if (action == 0)
		{
			GLLib.pointerPrevX[0] = GLLib.touchPrevX = x;
			GLLib.pointerPrevY[0] = GLLib.touchPrevY = y;
		}
	}

	/**
	 * Ends the frame: pressed, dragged and released last one frame, and GLLib's previous pointer
	 * position becomes the one this frame saw, so the next drag step counts every move once.
	 */
	public static void endFrame()
	{
		touchPressed = false;
		touchDragged = false;
		touchReleased = false;
		GLLib.pointerPrevX[0] = GLLib.touchPrevX = GLLib.touchX;
		GLLib.pointerPrevY[0] = GLLib.touchPrevY = GLLib.touchY;
	}

	static boolean isTouchPressed()
	{
		return touchPressed;
	}

	static boolean isTouchDragged()
	{
		return touchDragged;
	}

	static boolean isTouchReleased()
	{
		return touchReleased;
	}

	static int touchX()
	{
		return pointerX;
	}

	static int touchY()
	{
		return pointerY;
	}

	static int dragDeltaX()
	{
		return pointerX - pressX;
	}

	static int dragDeltaY()
	{
		return pointerY - pressY;
	}

	/** Keeps the view inside the map. */
	static void setCamera(int x, int y)
	{
		int shift = halfScale ? 1 : 0;
		int maxX = (mapWidth >> shift) - Config.screenWidth * 100 / zoomPercent;
		int maxY = (mapHeight >> shift) - Config.screenHeight * 100 / zoomPercent;
		cameraX = Math.max(0, Math.min(x, maxX));
		cameraY = Math.max(0, Math.min(y, maxY));
	}

	/**
	 * Moves the view by (dx, dy): a fling's offset, an edge scroll, and a drag's step of GLLib's
	 * previous minus current pointer, so the map follows the finger.
	 */
	static void scrollCamera(int dx, int dy)
	{
		setCamera(cameraX + dx, cameraY + dy);
	}

	static boolean isPointInRect(int x, int y, int[] rect)
	{
		return x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
	}

	static int distance(int x0, int y0, int x1, int y1)
	{
		return (int) Math.sqrt((double) (x1 - x0) * (x1 - x0) + (double) (y1 - y0) * (y1 - y0));
	}

	static int interpolate(int x, int x0, int x1, int y0, int y1)
	{
		return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
	}

	static void interpolatePoint(int x0, int y0, int x1, int y1, int t, int[] out)
	{
		out[0] = x0 + (int) (((long) (x1 - x0) * t) >> Config.fixedShift);
		out[1] = y0 + (int) (((long) (y1 - y0) * t) >> Config.fixedShift);
	}

	static boolean isAreaActive(int owner)
	{
		return owner == 0;
	}

	static boolean isFastForward()
	{
		return fastForward;
	}

	static boolean isFeatureOn(int id)
	{
		return false;
	}

	// =====================================================================================
	// Tables and texts
	// =====================================================================================

	/**
	 * tables.txt: "table ID ROWS COLS" starts a table of zeros; "* c=v ..." sets a column in
	 * every row; "ROW c=v c2-c3=v ..." sets cells of one row. "#" starts a comment.
	 */
	static void readTables(InputStream stream) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		int[][] table = null;
		String line;
		while ((line = in.readLine()) != null)
		{
			int hash = line.indexOf('#');
			String[] fields = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
			if (fields[0].length() == 0)
				continue;
			if (fields[0].equals("table"))
			{
				table = new int[num(fields[2])][num(fields[3])];
				tables[num(fields[1])] = table;
				continue;
			}
			int from = fields[0].equals("*") ? 0 : num(fields[0]);
			int to = fields[0].equals("*") ? table.length : from + 1;
			for (int r = from; r < to; r++)
				for (int k = 1; k < fields.length; k++)
				{
					String[] cell = fields[k].split("=");
					String[] cols = cell[0].split("-");
					for (int c = num(cols[0]); c <= num(cols[cols.length - 1]); c++)
						table[r][c] = num(cell[1]);
				}
		}
		in.close();
	}

	/** texts.txt: "ID text" for getText, "S TABLE INDEX text" for the string tables. */
	static void readTexts(InputStream stream) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null)
		{
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			String[] fields = line.split(" ", 4);
			if (fields[0].equals("S"))
			{
				int table = num(fields[1]);
				int index = num(fields[2]);
				String[] old = stringTables[table] == null ? new String[0] : stringTables[table];
				if (index >= old.length)
				{
					stringTables[table] = new String[index + 1];
					System.arraycopy(old, 0, stringTables[table], 0, old.length);
				}
				stringTables[table][index] = fields[3];
			}
			else
				texts.put(num(fields[0]), line.substring(fields[0].length() + 1));
		}
		in.close();
	}

	/** banks.txt: "BANK ID NAME" puts the sprite bank data/NAME.txt (and .png) at spriteSheets[BANK][ID]. */
	static void readBanks(InputStream stream) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		HashMap<String, AnimationFrames> loaded = new HashMap<String, AnimationFrames>();
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] fields = line.trim().split("\\s+");
			if (fields[0].length() == 0 || fields[0].startsWith("#"))
				continue;
			if (!loaded.containsKey(fields[2]))
				loaded.put(fields[2], AnimationFrames.load(fields[2]));
			spriteSheets[num(fields[0])][num(fields[1])] = loaded.get(fields[2]);
		}
		in.close();
	}

	/** layouts.txt: "SCREEN ITEM X Y WIDTH HEIGHT TEXT" sets params 2 to 6 of a layout item. */
	static void readLayouts(InputStream stream) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] fields = line.trim().split("\\s+");
			if (fields[0].length() == 0 || fields[0].startsWith("#"))
				continue;
			for (int k = 2; k < fields.length; k++)
				layouts[num(fields[0])][num(fields[1])][k] = (short) num(fields[k]);
		}
		in.close();
	}

	private static int num(String s)
	{
		return Integer.parseInt(s);
	}

	static int[][] getTable(int id)
	{
		return (int[][]) tables[id];
	}

	static int getDataValue(int table, int row, int column)
	{
		return ((int[][]) tables[table])[row][column];
	}

	/** Table 35: one row per player level; [0] experience to reach it, [3] flyer reward. */
	static int[][] getLevelTable(int id)
	{
		return getTable(35 + id);
	}

	static int getDefinitionField(int tableClass, int subtype, int column)
	{
		return getDataValue(tableClass, subtype, column);
	}

	/**
	 * Price column: 17 in the building tables, 9 in table 5, 111 in table 2 (a creature's sale
	 * price: its 16 and 17 are hatching time and experience); the column before it is the currency.
	 */
	static int priceColumn(int tableClass)
	{
		return tableClass == 5 ? 9 : tableClass == 2 ? 111 : 17;
	}

	static int getCost(int tableClass, int subtype)
	{
		return getDataValue(tableClass, subtype, priceColumn(tableClass));
	}

	static int getCurrencyType(int tableClass, int subtype)
	{
		return getDataValue(tableClass, subtype, priceColumn(tableClass) - 1);
	}

	/** Price of stage count (columns 54.. of the building tables); a decoration has its one price. */
	static int getPrice(int tableClass, int subtype, int count)
	{
		if (tableClass == 5)
			return getCost(tableClass, subtype);
		return getDataValue(tableClass, subtype, 54 + count - 1);
	}

	/** Unlock level: the column after the price. */
	static boolean isUnlocked(int tableClass, int subtype)
	{
		return playerData.values[7] >= getDataValue(tableClass, subtype, priceColumn(tableClass) + 1);
	}

	static int resolveBreedResult(int id)
	{
		return CreatureActor.mapTypeId(id);
	}

	static boolean isRareType(int type)
	{
		return getDataValue(2, type, 127) == 1;
	}

	// Unit data, table 38: [0] animation set, [1] scale, [2] shadow frame, [3..4] shadow offset,
	// then 10 columns per slot from 5: +0 visible, +1..2 offset, +5 sprite, +6 palette, +8..9.
	static int getAnimSet(int unit)
	{
		return getDataValue(38, unit, 0);
	}

	static int getScale(int unit)
	{
		return getDataValue(38, unit, 1);
	}

	static int getShadowFrame(int unit)
	{
		return getDataValue(38, unit, 2);
	}

	static int getShadowOffsetX(int unit)
	{
		return getDataValue(38, unit, 3);
	}

	static int getShadowOffsetY(int unit)
	{
		return getDataValue(38, unit, 4);
	}

	static int getUnitParam(int unit, int slot, int column)
	{
		return getDataValue(38, unit, 5 + slot * 10 + column);
	}

	static boolean isUnitVisible(int unit, int slot)
	{
		return getUnitParam(unit, slot, 0) == 1;
	}

	static int getUnitOffsetX(int unit, int slot)
	{
		return getUnitParam(unit, slot, 1);
	}

	static int getUnitOffsetY(int unit, int slot)
	{
		return getUnitParam(unit, slot, 2);
	}

	static String getText(int id)
	{
		String text = texts.get(id);
		return text == null ? "" : text;
	}

	static String getString(int index, int table)
	{
		return stringTables[table][index];
	}

	/** Replaces each marker in pattern by the next of args. */
	static String format(String pattern, String[] args, char marker)
	{
		StringBuilder out = new StringBuilder();
		int arg = 0;
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == marker && arg < args.length)
				out.append(args[arg++]);
			else
				out.append(c);
		}
		return out.toString();
	}

	static String getDateString()
	{
		return new SimpleDateFormat("d MMM yyyy").format(new Date(currentTime));
	}

	// =====================================================================================
	// Economy
	// =====================================================================================

	static void addCoins(int amount)
	{
		playerData.values[3] += amount;
		coinBalance = playerData.values[3];
		markDirty();
	}

	/** Experience raises the level through the level table's thresholds (column 0). */
	static void addExperience(int amount)
	{
		playerData.values[2] += amount;
		int[][] levels = getLevelTable(0);
		while (playerData.values[7] < levels.length && playerData.values[2] >= levels[playerData.values[7]][0])
			playerData.values[7]++;
		markDirty();
	}

	static void addCash(int amount)
	{
		playerData.values[4] += amount;
		cashBalance = playerData.values[4];
		markDirty();
	}

	static void addGems(int amount)
	{
		playerData.values[5] += amount;
		markDirty();
	}

	static boolean canAfford(int cost)
	{
		return playerData.values[3] >= cost;
	}

	/** Currency 0 coins, 1 cash, 2 gems. */
	static boolean trySpend(int currency, int amount)
	{
		int slot = 3 + currency;
		if (playerData.values[slot] < amount)
			return false;
		playerData.values[slot] -= amount;
		coinBalance = playerData.values[3];
		cashBalance = playerData.values[4];
		markDirty();
		return true;
	}

	static int scaleReward(int value)
	{
		return value;
	}

	static int toCapacity(int value)
	{
		return value;
	}

	static int getFoodCost(int value)
	{
		return value;
	}

	/** The daily bonus timer (player value 15) runs down with the frame time. */
	static void updateDailyTimer()
	{
		if (playerData.values[15] > 0)
			playerData.values[15] = Math.max(0, playerData.values[15] - GLLib.frameTime);
	}

	// ---- pending messages, one per creature record
	/** The message for the end of a creature's timer (kind 0, its egg hatching). */
	static String getTimerNotification(int kind, int type, int seconds)
	{
		return format(getText(300), new String[] { getString(getDataValue(2, type, 1), 1) }, '%');
	}

	static void scheduleNotification(int record, String text)
	{
		pendingMessages.put(record, text);
	}

	static String getPendingMessage(int record)
	{
		return pendingMessages.get(record);
	}

	static void clearPendingMessage(int record)
	{
		pendingMessages.remove(record);
	}

	// =====================================================================================
	// UI state
	// =====================================================================================

	static void setItemParam(int screen, int item, int param, int value)
	{
		layouts[screen][item][param] = (short) value;
	}

	static void setItemText(int screen, int item, String text)
	{
		itemTexts[screen][item] = text;
	}

	static void setItemEnabled(int screen, int item, boolean on)
	{
		layouts[screen][item][11] = (short) (on ? 1 : 0);
	}

	static void setItemVisible(int screen, int item, boolean on)
	{
		layouts[screen][item][10] = (short) (on ? 1 : 0);
	}

	static void setHudElement(int id, boolean visible, boolean enabled)
	{
		hudElements[id] = visible && enabled;
	}

	static void setMenuItemEnabled(int menu, int item, boolean on)
	{
		menuItems[menu][item] = on;
	}

	static void showPlacementUi()
	{
		placementUiShown = true;
	}

	static void hidePlacementUi()
	{
		placementUiShown = false;
	}

	static void showMessage(int type, String text, int icon)
	{
		messageType = type;
		message = text;
		messageTime = currentTime;
	}

	static void showMessage(String text)
	{
		showMessage(0, text, -1);
	}

	/** The focused object's panel is its menu (BuildingMenu), with the actions of its state. */
	static void showInfo(int type)
	{
		refreshFocusPanel();
	}

	static void hideInfoPanel()
	{
		menuOpen = false;
	}

	static void refreshFocusPanel()
	{
		if (GameObject.focusedObject != null)
			GameObject.openMenu(GameObject.focusedObject);
	}

	static void showPremiumCost(int price)
	{
		premiumCostText = "0" + price;
	}

	static void showCoinCost(int price)
	{
		coinCostText = "0" + price;
	}

	static boolean isMenuOpen()
	{
		return menuOpen;
	}

	static boolean isDialogOpen()
	{
		return dialogOpen;
	}

	static void refreshHud()
	{
		coinBalance = playerData.values[3];
		cashBalance = playerData.values[4];
	}

	static void refreshMap()
	{
		GameObject.refreshSlotStates(currentMap);
	}

	static void refreshSelection()
	{
		selectionChanged = true;
	}

	/** A reward icon for show (kind 0 coins, 1 experience, 2 cash, 3 gems) with its particles. */
	static void spawnRewardIcon(GameObject source, int kind, int offsetX, int offsetY)
	{
		spawnRewardIconAt(kind, source.posX + offsetX, source.posY + offsetY);
	}

	static void spawnRewardIconAt(int kind, int x, int y)
	{
		GameObject.createDecoration(x, y, 24, 0, true, -1, true, 1, true).sprite.setAnimation(kind, 1);
		GameObject.createDecoration(x, y, 0, 0, true, -1, true, 1, true);
	}

	static void drawMarkers()
	{
	}

	static void invalidateSprite(AnimationFrames bank, int frame, int x, int y)
	{
	}

	// =====================================================================================
	// Sounds
	// =====================================================================================

	static void playSound(int id, boolean loop)
	{
		if (soundPool != null)
			soundPool.play(soundClip, 1f, 1f, 1, loop ? -1 : 0, 1f);
		soundEnd[id] = loop ? Long.MAX_VALUE : System.currentTimeMillis() + SOUND_LENGTH;
	}

	static boolean isSoundPlaying(int id)
	{
		return System.currentTimeMillis() < soundEnd[id];
	}

	// =====================================================================================
	// Social and analytics
	// =====================================================================================

	/** Maps 1 to 11 are friends' bases: map k is the base of friends[k - 1] (their user names). */
	static String[] friends = new String[11];

	static int getFriendIndex(int owner)
	{
		return owner - 1;
	}

	/** A breeding on a friend's base: the friend is told through the game server. */
	static void onFriendAction()
	{
		count(191);
		String friend = friends[getFriendIndex(currentMap)];
		if (isSocialConnected() && friend != null)
			RequestManager.start(18, RequestManager.player, friend, "breed", null, null, null);
	}

	static void prepareSocialPost()
	{
	}

	/** Connected while a session with the game server is open. */
	static boolean isSocialConnected()
	{
		return RequestManager.player != null;
	}

	/** Posts a discovered creature (its name and portrait) to the player's own inbox on the server. */
	static void postDiscovery(String name, int portrait)
	{
		RequestManager.start(18, RequestManager.player, RequestManager.player, "discovery", name, String.valueOf(portrait), null);
	}

	/**
	 * Opens the player's session with the game server, registering the player the first time.
	 * The player is the device: its id as LicenseChecker takes it, else one made once and kept.
	 */
	public static void openSession(Context context)
	{
		String id = GameContext.getDeviceId();
		if (id.length() == 0)
			id = GameContext.getAndroidId();
		SharedPreferences kept = context.getSharedPreferences("player", Context.MODE_PRIVATE);
		if (id.length() == 0)
			id = kept.getString("id", "");
		if (id.length() == 0)
		{
			id = UUID.randomUUID().toString();
			kept.edit().putString("id", id).commit();
		}
		RequestManager.start(0, id, Boolean.TRUE);
	}

	/** The friend whose base visitFriend is downloading, until it is shown or the download fails. */
	static String visitingFriend;

	/**
	 * Starts a visit of owner's base: the game server sends what owner's save uploaded, and the
	 * frame that finds it in (updateVisitors) builds it into owner's map, 1 to 11, and shows it.
	 * False when all 11 maps are other friends'.
	 */
	public static boolean visitFriend(String owner)
	{
		if (friendMap(owner) < 0)
			return false;
		visitingFriend = owner;
		RequestManager.start(3, RequestManager.player, owner, null, null, Boolean.FALSE);
		return true;
	}

	/** owner's map: the one friends gives owner, else the first free; -1 when none is. */
	private static int friendMap(String owner)
	{
		int free = -1;
		for (int map = 11; map >= 1; map--)
			if (owner.equals(friends[getFriendIndex(map)]))
				return map;
			else if (friends[getFriendIndex(map)] == null)
				free = map;
		return free;
	}

	/**
	 * Builds a friend's save into map as restore builds the player's, and shows the map. While it
	 * is built its records are under playerData in one node whose id is the map: their parentId,
	 * by which createFromDefinition finds a building's creatures. The save never holds them. The
	 * home's objects wait in the cache.
	 */
	private static void showFriend(String owner, byte[] data)
	{
		int map = friendMap(owner);
		if (map < 0)
			return;
		friends[getFriendIndex(map)] = owner;
		if (currentMap == 0)
			GameObject.cacheActiveObjects();
		Animation base = Animation.fromBytes(data);
		base.values[0] = map;
		for (int i = 0; i < base.childCount; i++)
			if (base.children[i] != null)
				base.children[i].parentId = map;
		playerData.addChild(base);
		currentMap = map;
		GameObject.selected = null;
		GameObject.focusedObject = null;
		GameObject.setMode((byte) 0);
		GameObject.initSlots(map);
		buildMap(map, base);
		playerData.removeChild(map, 0);
	}

	/** Leaves a friend's base for the player's own: map 0 and its objects as they were left. */
	public static void goHome()
	{
		if (currentMap == 0)
			return;
		currentMap = 0;
		GameObject.selected = null;
		GameObject.focusedObject = null;
		GameObject.setMode((byte) 0);
		setMap(playerData.values[16], playerData.values[17], playerData.values[18], playerData.values[19]);
		GameObject.initSlots(0);
		GameObject.restoreCachedObjects();
		GameObject.refreshSlotStates(0);
	}

	// ---- visitors of the player's base
	private static final int VISITOR_INTERVAL = 10000;
	static long visitorTime;

	/**
	 * Once a frame: shows a friend's base whose download is in (a failed one is dropped); and on
	 * the player's own base, every VISITOR_INTERVAL ms, a walker comes out of the gate, a flyer
	 * sets off from a side of the map and a tappable critter appears on a path, each while its
	 * group (GameObject.objectSlots kinds 5, 6 and 3) has room.
	 */
	public static void updateVisitors()
	{
		if (visitingFriend != null && RequestManager.phase == 2)
		{
			showFriend(visitingFriend, RequestManager.response.data.bytes);
			visitingFriend = null;
		}
		else if (visitingFriend != null && RequestManager.phase == -1)
			visitingFriend = null;
		if (currentMap != 0 || frameTime < visitorTime)
			return;
		visitorTime = frameTime + VISITOR_INTERVAL;
		if (walkerCount < Statics.slotCapacities[5] && GameObject.findFirstOfType(16) != null)
		{
			GameObject.spawnWalker();
			walkerCount++;
		}
		if (flyerCount < Statics.slotCapacities[6])
		{
			GameObject.spawnFlyer();
			flyerCount++;
		}
		if (tappableCount < Statics.slotCapacities[3] && GameObject.spawnCritter() != null)
			tappableCount++;
	}

	static void trackEvent(int id, String a, String b, String c, String d, String e)
	{
		if (tracker != null)
			tracker.track("trackEvent", id, new String[] { a, b, c, d, e });
	}

	static void logEvent(int id, String a, String b)
	{
		if (tracker != null)
			tracker.track("logEvent", id, new String[] { a, b });
	}

	static void logPurchaseEvent(int id, String... values)
	{
		if (tracker != null)
			tracker.track("logPurchaseEvent", id, values);
	}

	private static long now()
	{
		return System.currentTimeMillis();
	}
}
