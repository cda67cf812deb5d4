package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * The building menu that GameObject.openMenu opens (GameData.menuOpen, menuBuilding), with the
 * actions the building's code supports in its state, and the creature panel of
 * GameData.selectedCreature: a column of buttons on the left of the screen. Both belong to the
 * focused building: when the focus moves on, they close.
 */
final class BuildingMenu
{
	private static final int X = 10;
	private static final int Y = 100;
	private static final int W = 230;
	private static final int H = 36;

	/** The next button's row. */
	private static int row;
	/** The creature whose sale prepareSale priced, waiting for the player's yes. */
	private static CreatureActor selling;

	static void draw()
	{
		row = 0;
		CreatureActor creature = GameData.selectedCreature;
		if (creature != null && (GameObject.focusedObject != creature.getBuilding() || GameObject.mode != 0))
		{
			closePanel();
			creature = null;
		}
		if (GameData.menuOpen && (GameObject.focusedObject != GameData.menuBuilding || GameObject.mode != 0))
			GameData.menuOpen = false;
		if (creature != null)
			drawCreature(creature);
		else if (GameData.menuOpen)
			drawBuilding(GameData.menuBuilding);
	}

	private static void button(String word, boolean enabled, Runnable action)
	{
		Controls.button(X, Y + row++ * (H + 6), W, H, word, enabled, action);
	}

	private static String text(int id, int value)
	{
		return GameData.format(GameData.getText(id), new String[] { String.valueOf(value) }, '%');
	}

	/**
	 * The menu of b: its actions in its state, then its creatures, then close. On a friend's base
	 * only a pairing in the breeding building (its state 24 pays for it there).
	 */
	private static void drawBuilding(final Building b)
	{
		int state = b.stateType;
		GameData.selectedChildIndex = -1;
		if (GameData.currentMap != 0)
		{
			if (b.type == 3 && state == 4)
				drawPairing(b);
		}
		else if (state == 4 && b.type == 10)
			button(GameData.getText(420), true, b::requestStage);
		else if (state == 4)
		{
			button(GameData.getText(414), true, () ->
			{
				GameData.menuOpen = false;
				GameObject.setMode((byte) 1);
			});
			// the nursery stays: the world keeps its eggs and newborns there (getMainBuilding); a
			// habitat whose creatures are away pairing stays for their return (disabled slots)
			if (b.getCost() > 0 && b != GameObject.getMainBuilding() && !b.hasUnits() && b.disabledMask == 0)
				button(GameData.getText(415), true, () ->
				{
					GameObject.clearFocus();
					GameObject.selected = b;
					GameObject.sellSelected();
				});
			if (b.canUpgrade())
				button(GameData.getText(417), true, () -> upgrade(b));
			if (b.type == 4)
				for (int i = 0; i < GameData.getTable(13).length; i++)
				{
					final int job = i;
					button(text(418, GameData.getDataValue(13, i, 2)), true, () -> b.setTypeIndex(job));
				}
			if (b.type == 3)
				drawPairing(b);
		}
		// the states whose timer computeDuration sets
		if (GameData.currentMap == 0 && (state == 2 || state == 7 || state == 10 || state == 19 || state == 23))
			button(text(416, GameObject.getRushCost()), true, () -> rush(b));
		if (GameData.currentMap == 0 && (b.type == 1 || b.type == 2))
			for (int i = 0; i < b.slotCount; i++)
				if (b.units[i] != null)
				{
					final CreatureActor c = b.units[i];
					button(name(c), true, () -> GameData.selectedCreature = c);
				}
		button(GameData.getText(421), true, BuildingMenu::close);
	}

	/**
	 * The breeding building: its two pairing slots take grown creatures (moved in as a tap on it
	 * highlighted for the move would), then the pair is started.
	 */
	private static void drawPairing(final Building b)
	{
		for (int i = 0; i < 2; i++)
			if (b.units[i] != null)
				button(name(b.units[i]), true, null);
		if (b.units[0] != null && b.units[1] != null)
			button(GameData.getText(419), true, () -> b.beginPairing(b.units[0], b.units[1]));
		else
			for (int index : CreatureActor.getSortedGrownCreatures())
			{
				final CreatureActor c = (CreatureActor) GameObject.activeObjects[index];
				if (c.getBuilding() != b)
					button(GameData.format(GameData.getText(426), new String[] { name(c) }, '%'), true, () ->
					{
						int slot = c.slot;
						c.getBuilding().removeUnit(slot);
						c.getBuilding().disableSlot(slot);
						b.addUnit(c);
						c.setContainer(b);
						GameObject.refreshSelection(false);
					});
			}
	}

	private static String name(CreatureActor c)
	{
		if (c.stateType == 14)
			return GameData.format(GameData.getText(427), new String[] { c.getTypeName() }, '%');
		return c.getTypeName() + "  " + GameData.getText(103) + c.level;
	}

	/** Pays the rush price of the focused object's timer in gems and ends the timer. */
	private static void rush(GameObject timer)
	{
		if (GameData.trySpend(2, GameObject.getRushCost()))
			timer.completeTimer();
		else
			GameData.showMessage(Shop.notEnough(2));
	}

	/** Pays the next stage's price (getRequirement prices the stage reached) and starts the upgrade. */
	private static void upgrade(Building b)
	{
		int table = GameObject.getTableIndex(b.type);
		int currency = GameData.getCurrencyType(table, b.subtype);
		if (GameData.trySpend(currency, GameData.getPrice(table, b.subtype, b.stage + 1)))
			b.onStateChanged((byte) 6);
		else
			GameData.showMessage(Shop.notEnough(currency));
	}

	/**
	 * The creature panel: an egg can be rushed, a newborn moved to a habitat; a creature at home
	 * fed, sold and moved to another habitat.
	 */
	private static void drawCreature(final CreatureActor c)
	{
		final Building home = c.getBuilding();
		button(name(c), true, null);
		if (c.stateType == 14)
		{
			GameData.selectedChildIndex = c.slot;
			button(text(416, GameObject.getRushCost()), true, () -> rush(c));
		}
		else if (c.stateType == 15)
			button(GameData.getText(414), true, () ->
			{
				int slot = c.slot;
				close();
				// no habitat with room for it: no move
				GameData.selectedSlot = GameObject.highlightLinked(c, true) ? slot : -1;
				if (GameData.selectedSlot == -1)
					GameData.showMessage(GameData.getText(456));
			});
		else if (c.stateType == 4 && home.type == 2)
		{
			GameData.selectedStats = GameData.getTable(2)[c.subtype];
			final int cost = GameData.getFoodCost(GameData.selectedStats[Math.min(c.level, 40) + 66]);
			button(text(422, cost), GameData.canAfford(cost) && c.level < 40, () ->
			{
				c.feed();
				c.tryLevelUp();
				GameData.trySpend(0, cost);
			});
			if (selling != c)
				button(GameData.getText(415), true, () ->
				{
					c.prepareSale();
					selling = c;
				});
			else
				button(text(c.isPremium() ? 425 : 424, c.getPrice()), true, () ->
				{
					home.removeUnit(c.slot);
					GameObject.removeFromSlots(c, GameData.currentMap);
					GameData.playerData.removeChild(c.saveNode.values[0], 2);
					if (c.isPremium())
						GameData.addGems(c.getPrice());
					else
						GameData.addCoins(c.getPrice());
					close();
				});
			button(GameData.getText(414), true, () ->
			{
				close();
				GameData.draggedCreature = c;
				GameData.selectedSlot = c.slot;
				GameObject.highlightLinkedWithMode(c, true, false);
			});
		}
		button(GameData.getText(421), true, BuildingMenu::close);
	}

	/** Closes the panel; the meal flying to it (CreatureActor.flyEffectActive) ends with it. */
	private static void closePanel()
	{
		selling = null;
		GameData.selectedCreature = null;
		CreatureActor.flyEffectActive = false;
	}

	/** Closes the panel and the menu, dropping the focus. */
	private static void close()
	{
		closePanel();
		GameData.menuOpen = false;
		GameObject.clearFocus();
	}
}
