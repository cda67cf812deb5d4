package com.solsatra.android.GAND.GloftPDMP.S800x480;

import android.graphics.Paint;

/**
 * The shop over the game: its categories (GameData.shopCategory: 1 habitats of table 3,
 * 2 decorations of table 5, 3 other buildings of table 4) list each priced row of their table
 * (the starting map's one-off buildings, main building, daily bonus and gate, have no price and
 * are not for sale) in a ScrollGrid, two to a row, with its name (text 450 + 10 * category +
 * row) and price, or the level that unlocks it. A pick places a new object on the map (mode 2) that the finger drags; the
 * placement's OK buys it and Cancel removes it. The same OK and Cancel end a move (mode 1).
 */
final class Shop
{
	/** The definition table of each category. */
	private static final int[] TABLES = { -1, 3, 5, 4 };
	/** The word of each currency (0 coins, 1 cash, 2 gems). */
	private static final int[] CURRENCIES = { 400, 402, 403 };
	/** The list's window on the screen. */
	private static final int[] LIST = { 60, 130, 660, 270 };

	/** Whether the shop's panel is shown. */
	static boolean shown;
	static final ScrollGrid grid = new ScrollGrid(2);
	private static final Paint words = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The message of a purchase short of money, taken down when the placement ends. */
	private static String shortMessage;
	/** The table rows listed: those with a price. */
	private static int[] rows;

	/** The message of a payment short of the currency: "Not enough" and its word. */
	static String notEnough(int currency)
	{
		return GameData.getText(455) + GameData.getText(CURRENCIES[currency]);
	}

	/** Opens the shop on its first category (the HUD's shop button). */
	static void open()
	{
		shown = true;
		select(GameData.shopCategory < 1 ? 1 : GameData.shopCategory);
	}

	/** Lists the rows of category's table from the top. */
	private static void select(int category)
	{
		GameData.shopCategory = category;
		rows = java.util.stream.IntStream.range(0, GameData.getTable(TABLES[category]).length).filter(row -> GameData.getCost(TABLES[category], row) > 0).toArray();
		grid.setColumns(2);
		grid.setItemCount(rows.length);
		grid.fillColWidths(330);
		grid.fillRowHeights(120);
		grid.fillCellWidths(320);
		grid.fillCellHeights(110);
		grid.setMinWidth(LIST[2]);
		grid.setMinHeight(LIST[3]);
		grid.setLockHorizontal(true);
		grid.resetScroll();
	}

	/** The shop's panel while shown, and the placement's OK and Cancel while placing. */
	static void draw()
	{
		if (GameData.placementUiShown)
		{
			// dropBlocked holds isFootprintBlocked's answer: true while the footprint is blocked
			short[] ok = GameData.layouts[24][6];
			short[] cancel = GameData.layouts[24][7];
			Controls.button(ok[2], ok[3], ok[4], ok[5], GameData.getText(ok[6]), !GameObject.dropBlocked, Shop::confirm);
			Controls.button(cancel[2], cancel[3], cancel[4], cancel[5], GameData.getText(cancel[6]), true, Shop::cancel);
		}
		if (!shown)
		{
			return;
		}
		Controls.button(40, 60, 720, 360, "", false, null);
		for (int c = 1; c < TABLES.length; c++)
		{
			final int category = c;
			Controls.button(60 + (c - 1) * 160, 70, 150, 44, GameData.getText(450 + c), c != GameData.shopCategory, () -> select(category));
		}
		Controls.button(600, 70, 140, 44, GameData.getText(454), true, () -> shown = false);
		grid.updateScroll();
		int clipX = GLLib.clipX;
		int clipY = GLLib.clipY;
		int clipW = GLLib.clipWidth;
		int clipH = GLLib.clipHeight;
		GLLib.setClip(LIST[0], LIST[1], LIST[2], LIST[3]);
		int table = TABLES[GameData.shopCategory];
		for (int i = 0; i < grid.getItemCount(); i++)
		{
			int x = LIST[0] + grid.getItemX(i);
			int y = LIST[1] + grid.getItemY(i);
			int row = rows[i];
			boolean unlocked = GameData.isUnlocked(table, row);
			GLLib.setColor(unlocked ? 0x2E6BD8 : 0x6A6A6A);
			GLLib.fillRect(x, y, 320, 110);
			words.setColor(unlocked ? 0xFFFFFFFF : 0xFFC8C8C8);
			words.setTextSize(20);
			words.setTextAlign(Paint.Align.CENTER);
			GLLib.graphics.canvas.drawText(GameData.getText(450 + 10 * GameData.shopCategory + row), x + 160, y + 45, words);
			String price = unlocked ? GameData.getCost(table, row) + " " + GameData.getText(CURRENCIES[GameData.getCurrencyType(table, row)])
					: GameData.getText(103) + GameData.getDataValue(table, row, GameData.priceColumn(table) + 1);
			GLLib.graphics.canvas.drawText(price, x + 160, y + 80, words);
		}
		GLLib.setClip(clipX, clipY, clipW, clipH);
		grid.drawScrollbar(GLLib.graphics, 0, 0, LIST[0] + LIST[2] + 8, LIST[1], 7, LIST[3]);
		Controls.dragArea(LIST[0], LIST[1], LIST[2], LIST[3], grid, Shop::pick);
	}

	/** A tap on an item of the list: an unlocked one closes the shop and is placed on the map. */
	private static void pick()
	{
		int table = TABLES[GameData.shopCategory];
		int row = rows[ScrollGrid.selectedIndex];
		if (!GameData.isUnlocked(table, row))
		{
			return;
		}
		shown = false;
		GameObject.placeNewObject(GameData.currentMap, GameData.getDataValue(table, row, 0), row, -1, -1, false);
	}

	/** OK: a move puts the building down; a purchase is paid, or short of money says so. */
	private static void confirm()
	{
		if (GameObject.mode == 1)
		{
			GameObject.commitMove();
		}
		else if (GameObject.tryPurchase())
		{
			endMessage();
		}
		else
		{
			Building b = GameObject.selected;
			shortMessage = notEnough(GameData.getCurrencyType(GameObject.getTableIndex(b.type), b.subtype));
			GameData.showMessage(shortMessage);
		}
	}

	/** Cancel: a move goes back; a purchase's object, still in state 1, leaves the map. */
	private static void cancel()
	{
		endMessage();
		if (GameObject.mode == 1)
		{
			GameObject.cancelMove();
			return;
		}
		GameObject.refreshStateObjects();
		GameObject.selected = null;
		GameObject.setMode((byte) 0);
		GameData.hidePlacementUi();
	}

	private static void endMessage()
	{
		if (GameData.message == shortMessage)
		{
			GameData.message = null;
		}
	}
}
