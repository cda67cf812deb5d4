/*
 * Models one placed map structure and runs its life cycle. loadState reads a data row into stage,
 * frame, footprint, timer and overlay fields. onStateChanged moves the building between numbered
 * states, chaining some of them, and saves the result into the info node after each change. update
 * and drawSprite then branch on stateType to animate and draw whatever that state needs. Housed
 * CreatureActors sit in the units slots, and disabledMask bits reserve slots so they cannot be
 * refilled. A static pool of 100 parallel arrays animates reward icons separately: they appear,
 * wait for a tap or auto-collect, fly to a fixed screen target and then credit the player.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

public final class Building extends GameObject
{
  /**
   * Shared by all buildings and indexed by spriteId, so spriteId must stay below 125. Each row is
   * sized to the frame total of sheet 3 entry spriteId and holds short[][] footprint tables that
   * loadSprite fills lazily.
   */
  private static Object[][] frameCache = new Object[125][];
  /**
   * Count of live obstacle sparkles (the extra sprite of category 10), capped at 5 in update.
   */
  private static int sparkleCount = 0;
  /**
   * Its length sets the cycle length of colorIndex, and frameDelays is indexed by that value.
   * frameDelays must therefore be at least as long as this array.
   */
  private static final int[] colors = { 16777215, 16704427, 16636301, 16633455, 16631379, 16563254, 16563254, 16563254, 16631379, 16633455, 16636301, 16704427 };
  private static final byte[] frameDelays = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
  // Screen positions the collected reward icons fly to, one per reward kind
  private static int[][] rewardTargets = { { 283, 70 }, { 90, 70 }, { 635, 70 }, { 460, 70 } };
  /**
   * Slot i of every reward array below belongs to one reward, and the slot counts as free while
   * rewardIcons[i] is null. Each entry here is an effect sprite from sheet 3 entry 0, advanced and
   * drawn with the icon.
   */
  static Unit[] rewardEffects = new Unit[100];
  /**
   * Updated and rendered only while the slot is in phase 2, and set to null once its aliveCount
   * drops to zero.
   */
  private static ParticleEmitter[] rewardParticles = new ParticleEmitter[100];
  /**
   * A non-null entry marks the slot as in use. Phase 4 of updateRewards nulls it, which frees the
   * slot for spawnCollectIcon.
   */
  private static Unit[] rewardIcons = new Unit[100];
  /**
   * Credited in phase 4 according to rewardType; spawnCollectIcon always stores 5 with type 0.
   */
  private static int[] rewardAmounts = new int[100];
  /**
   * World coordinates while the icon appears and waits; startRewardFlight switches them to screen
   * coordinates for the flight.
   */
  private static int[] rewardX = new int[100];
  private static int[] rewardY = new int[100];
  /**
   * Added to rewardX on each non-initial updateRewardPosition call while the icon animation is
   * still running, so the icon slides sideways as it appears.
   */
  private static int[] rewardDrift = new int[100];
  private static int[] rewardFlags = new int[100];
  /**
   * 0 while the icon appears, 1 while it waits for collection, 2 in flight and 4 when it is
   * credited; phase 4 resets it to -1. drawRewards blinks the icon in phase 3, and updateRewards
   * moves phase 3 on to 4.
   */
  private static byte[] rewardPhase = new byte[100];
  /**
   * GLLib.getTime value taken when the slot entered phase 1; auto-collect compares against it with
   * a 400 ms delay.
   */
  private static long[] rewardSpawnTime = new long[100];
  private static byte[] rewardType = new byte[100];
  /**
   * In phase 2, milliseconds summed from frameTime and used as the flight curve parameter over 600
   * ms. In phase 3, a plain call counter.
   */
  private static int[] rewardElapsed = new int[100];
  /**
   * Flight start point captured by startRewardFlight, together with rewardStartY.
   */
  private static int[] rewardStartX = new int[100];
  private static int[] rewardStartY = new int[100];
  /**
   * Save node. saveInfo and saveNetInfo write into its values with two different layouts, and
   * loadFromInfo reads the net layout back.
   */
  Animation info;
  /**
   * sprite1 to sprite4 are scaffold helpers built in states 2 and 3, each drawn at one pair of
   * spriteOffsets from the building position.
   */
  private Unit sprite1;
  private Unit sprite2;
  private Unit sprite3;
  private Unit sprite4;
  /**
   * Ten ints filled by getAnimationPoints from the scaffold animation; pairs 0-1 to 6-7 are used.
   */
  private int[] spriteOffsets;
  /**
   * Side length of the diamond in tiles. It drives containsPoint, buildShapeTable, the overlay
   * marker offset and the footprint * 48 horizontal offset passed with every reward.
   */
  int footprint;
  private boolean hasUpgrade;
  /**
   * One-based. frameIndex, timer and the overlay animation are each offset by stage - 1 from their
   * base values in the data row.
   */
  byte stage;
  byte maxStage;
  /**
   * Sized to capacity in loadState and null when capacity stays 0. Most loops only visit the first
   * slotCount entries.
   */
  CreatureActor[] units;
  /**
   * Count kept by addUnit and removeUnit and compared with slotCount to decide whether a creature
   * fits.
   */
  int unitTotal;
  /**
   * Usable slots. Categories 1 and 2 start with one per stage and gain one per upgrade in
   * advanceStage.
   */
  int slotCount;
  private int capacity;
  /**
   * Bit i set means slot i is reserved: addUnit skips it, canAddUnit counts it as taken and
   * drawUnitIcons draws a lock over it while it is empty.
   */
  int disabledMask;
  /**
   * Row of table 13 read by getTypeValue; saveInfo stores it for category 4.
   */
  int typeIndex;
  /**
   * Offspring type chosen in state 23 from the two housed units through computeMatch and
   * mapTypeId, and saved for category 3.
   */
  int childType;
  private boolean hasOverlay;
  /**
   * Read by handleTap while hasOverlay is set: 0 moves the selected creature out of the first
   * category 1 building, 1 moves the dragged creature into a category 2 building, and 2 moves it
   * into a category 3 building.
   */
  private int overlayMode;
  private Unit overlaySprite;
  /**
   * While true, containsPoint, hitTestUnit and hitTestShape all return false, and a category 10
   * tap on map 0 opens no menu.
   */
  boolean suppressed;
  boolean locked;
  /**
   * Last value chosen by currentTileKind; state 1 and unlisted categories return this cached
   * value.
   */
  private int tileKind;
  /**
   * Becomes true only after drawSprite has drawn the progress icon on map 0. While false,
   * showProgress rebuilds the icon, hitTestUnit misses and a category 2 tap skips the collect
   * branch.
   */
  private boolean hasProgress;
  private Unit progressSprite;
  /**
   * Sized in loadState for categories 2, 3 and 10. Only index 0 is ever filled, in update.
   */
  private Unit[] extraSprites;
  private Unit mainSprite;
  /**
   * Copied from data[3] and passed to drawFrame; a negative value also means loadState sets no
   * timer.
   */
  int anchor = 0;
  Unit overlayEffect = null;
  boolean paused = false;
  /**
   * Stays -1 unless data[3] is non-negative; advanceStage increments it for categories 1 and 2.
   */
  private int timer = -1;
  /**
   * Stored yield, read through getCollected (which caps it), saved to values[18] and zeroed by
   * resetUnitFlags after a payout.
   */
  int collected = 0;
  private byte colorIndex = 0;
  public byte frameTick;

  /**
   * Credits the reward straight away and also launches the flying icon through
   * GameData.spawnRewardIcon. Sound 32 plays only when it is not already playing, so rapid rewards
   * do not stack it. Kinds 0 to 3 call addCoins, addExperience, addCash and addGems. Any other
   * kind credits nothing, but event 21 still fires with that kind. Callers pass footprint * 48 and
   * -48 as the offset.
   */
  public static void applyBonus(int kind, int amount, GameObject source, int offsetX, int offsetY)
  {
    if (!GameData.isSoundPlaying(32))
      GameData.playSound(32, false);
    switch (kind)
    {
    case 0:
      GameData.spawnRewardIcon(source, kind, offsetX, offsetY);
      GameData.addCoins(amount);
      break;
    case 1:
      GameData.spawnRewardIcon(source, kind, offsetX, offsetY);
      GameData.addExperience(amount);
      break;
    case 2:
      GameData.spawnRewardIcon(source, kind, offsetX, offsetY);
      GameData.addCash(amount);
      break;
    case 3:
      GameData.spawnRewardIcon(source, kind, offsetX, offsetY);
      GameData.addGems(amount);
      break;
    default:
      break;
    }
    GameData.triggerEvent(21, kind, -1, -1);
  }

  /**
   * Builds a coin icon that credits later, in phase 4, unlike applyBonus, which credits at once.
   * Nothing happens when source is null or sheet 1 entry 23 is missing.
   */
  static void spawnCollectIcon(GameObject source, int offsetX, int offsetY)
  {
    if (source != null)
    {
      if (!GameData.isSoundPlaying(32))
        GameData.playSound(32, false);
      AnimationFrames sheet = GameData.spriteSheets[1][23];
      if (sheet != null)
      {
        // Find a free reward slot
        int slot = 0;
        while (true)
        {
          // With all 100 slots in use the icon is dropped; the sound has already played by then.
          if (slot >= rewardIcons.length)
          {
            return;
          }
          if (rewardIcons[slot] == null)
          {
            rewardIcons[slot] = new Unit();
            rewardIcons[slot].setSpriteSheet(sheet);
            break;
          }
          slot++;
        }
        // Effect, emitter and icon share the slot index found above. The emitter is created now
        // but stays idle until phase 2 resets it.
        rewardEffects[slot] = new Unit();
        rewardEffects[slot].setSpriteSheet(GameData.spriteSheets[3][0]);
        rewardEffects[slot].setAnimation(0, 1);
        rewardParticles[slot] = ParticleEmitter.create(40, 2000, 200, 0, 0, 1, 1, -100, 100, -100, 100, 0, 0, 200, 200, 1, 0, 0, 0, 0, 0);
        rewardIcons[slot].setAnimation(2, 1);
        // The start Y is raised by the Y offset of the last frame of animation 2, and spread 1
        // moves the start 48 px right of source.posX.
        int frameCount = rewardIcons[slot].sheet.getFrameCount(rewardIcons[slot].animation);
        int frameOffset = rewardIcons[slot].sheet.getFrameOffsetY(rewardIcons[slot].animation, frameCount - 1);
        updateRewardPosition(slot, source.posX, source.posY - frameOffset, 1, true);
        rewardAmounts[slot] = 5;
        rewardType[slot] = 0;
        rewardPhase[slot] = 0;
        rewardElapsed[slot] = 0;
        return;
      }
    }
  }

  /**
   * Always starts at stage 1.
   */
  private void initFromData(int[] data, int owner, byte category, byte type)
  {
    loadState(data, owner, category, type, (byte)1);
  }

  /**
   * With init set, it places the reward at x + spread * 48 and picks a drift from GLLib.random(-3,
   * 3). Otherwise the x and y arguments are ignored and the stored position moves by the drift.
   * Both paths convert world to screen through setScreenPosition.
   */
  private static void updateRewardPosition(int slot, int x, int y, int spread, boolean init)
  {
    if (init)
    {
      rewardX[slot] = spread * 48 + x;
      rewardY[slot] = y;
      setScreenPosition(rewardIcons[slot], rewardX[slot], rewardY[slot]);
      setScreenPosition(rewardEffects[slot], rewardX[slot], rewardY[slot]);
      rewardDrift[slot] = GLLib.random(-3, 3);
    }
    else
    {
      if (!rewardIcons[slot].isFinished())
        rewardX[slot] += rewardDrift[slot];
      setScreenPosition(rewardIcons[slot], rewardX[slot], rewardY[slot]);
      setScreenPosition(rewardEffects[slot], rewardX[slot], rewardY[slot]);
    }
  }

  /**
   * Pulses a white tint through effect 19. pulseAlpha moves by pulseStep and bounces between 1 and
   * pulseMax - 1. Example: alpha 28, step 3, max 30 gives 31, so the step turns to -3, alpha is
   * clamped to 29 and the colour is 29 << 24 | 0xffffff. A highlight target forces pulseMax to 30.
   */
  private static void drawPulse(Building building, boolean drawConstruction)
  {
    if (GameData.highlightTarget >= 0)
      GameData.pulseMax = 30;
    if ((GameData.pulseAlpha += GameData.pulseStep) >= GameData.pulseMax || GameData.pulseAlpha <= 0)
      GameData.pulseStep = -GameData.pulseStep;
    if (GameData.pulseAlpha >= GameData.pulseMax)
      GameData.pulseAlpha = GameData.pulseMax - 1;
    if (GameData.pulseAlpha <= 0)
      GameData.pulseAlpha = 1;
    GameData.pulseColor = (GameData.pulseAlpha %= GameData.pulseMax) << 24 | 0xffffff;
    GLLib.beginEffect(19, false);
    GLLib.effectParams[19][1] = 1;
    GLLib.effectParams[19][0] = GameData.pulseColor;
    // true draws the scaffold group; false draws the building frame and its overlay effect.
    // endEffect must follow in both cases so that the tint stays limited to this building.
    if (drawConstruction)
    {
      if (building.mainSprite != null)
      {
        building.placeSprite(building.mainSprite, building.posX, building.posY);
        building.mainSprite.draw();
        if (building.sprite1 != null)
        {
          building.placeSprite(building.sprite1, building.posX + building.spriteOffsets[0], building.posY + building.spriteOffsets[1]);
          building.sprite1.draw();
        }
        if (building.sprite2 != null)
        {
          building.placeSprite(building.sprite2, building.posX + building.spriteOffsets[2], building.posY + building.spriteOffsets[3]);
          building.sprite2.draw();
        }
        if (building.sprite3 != null)
        {
          building.placeSprite(building.sprite3, building.posX + building.spriteOffsets[4], building.posY + building.spriteOffsets[5]);
          building.sprite3.draw();
        }
        if (building.sprite4 != null)
        {
          building.placeSprite(building.sprite4, building.posX + building.spriteOffsets[6], building.posY + building.spriteOffsets[7]);
          building.sprite4.draw();
        }
      }
    }
    else
    {
      building.drawImage(building.image, building.frameIndex, building.posX, building.posY, 0);
      if (building.overlayEffect != null)
      {
        GameObject.applyDisplayScale(building.overlayEffect);
        building.placeSprite(building.overlayEffect, building.posX, building.posY);
        building.overlayEffect.draw();
      }
    }
    GLLib.endEffect(19, false);
  }

  /**
   * Example: footprint 2 moves the overlay 96 px right and 24 px up, and footprint 1 moves it
   * only 48 px right.
   */
  private void placeOverlaySprite(Unit sprite, int x, int y)
  {
    placeSprite(sprite, this.footprint * 48 + x, -(this.footprint * 24 - 24) + y);
  }

  /**
   * World to screen conversion. In half scale the world position is halved before the camera is
   * subtracted, because the camera is kept in screen units. Example: x 400, cameraX 50 gives 150.
   * A null sprite is ignored.
   */
  private static void setScreenPosition(Unit sprite, int x, int y)
  {
    if (sprite != null)
    {
      int screenX;
      int screenY;
      if (GameData.halfScale)
      {
        screenX = (x >> 1) - GameData.cameraX;
        screenY = (y >> 1) - GameData.cameraY;
      }
      else
      {
        screenX = x - GameData.cameraX;
        screenY = y - GameData.cameraY;
      }
      sprite.x = screenX;
      sprite.y = screenY;
    }
  }

  /**
   * Places the icon at the last two values of the building frame's point list. Palette 2 marks a
   * percent of at least 100, and palette 0 is used otherwise. The first branch runs on every call
   * until drawSprite sets hasProgress, so the icon keeps restarting its opening animation until it
   * has been drawn on map 0.
   */
  private void showProgress(int animation, int percent)
  {
    int[] points = this.image.getFramePoints(this.frameIndex, null, 0, -1);
    if (!this.hasProgress)
    {
      this.progressSprite = new Unit();
      this.progressSprite.setSpriteSheet(GameData.spriteSheets[3][43]);
      this.progressSprite.setAnimation(animation, 1);
      if (percent >= 100)
        this.progressSprite.palette = 2;
      else
        this.progressSprite.palette = 0;
      placeSprite(this.progressSprite, this.posX + points[points.length - 2], this.posY + points[points.length - 1]);
    }
    else
    {
      if (percent >= 100)
        this.progressSprite.palette = 2;
      else
        this.progressSprite.palette = 0;
      if (GameData.halfScale)
      {
        if (Config.scaleSprites)
          this.progressSprite.scale = 50;
      }
      else
      {
        if (Config.scaleSprites)
          this.progressSprite.scale = 100;
      }
      // After the opening one-shot ends, the sprite switches to the next animation number with -1.
      // Example: 35 becomes 36.
      if (this.progressSprite.isFinished())
        this.progressSprite.setAnimation(animation + 1, -1);
      placeSprite(this.progressSprite, this.posX + points[points.length - 2], this.posY + points[points.length - 1]);
    }
  }

  /**
   * Returns {left, top, width, height} centred on the icon position plus its frame offset. Frame
   * sizes are doubled first, so at full scale the tap area is twice the frame, and half scale
   * halves everything back. Example: a 20 by 20 frame at full scale gives a 40 by 40 box with left
   * = offsetX + x - 20.
   */
  private static int[] getRewardBounds(int slot)
  {
    int offsetX = rewardIcons[slot].sheet.getFrameOffsetX(rewardIcons[slot].animation, rewardIcons[slot].frame);
    int offsetY = rewardIcons[slot].sheet.getFrameOffsetY(rewardIcons[slot].animation, rewardIcons[slot].frame);
    int width = rewardIcons[slot].sheet.getFrameWidth(rewardIcons[slot].getAbsoluteFrame()) << 1;
    int height = rewardIcons[slot].sheet.getFrameHeight(rewardIcons[slot].getAbsoluteFrame()) << 1;
    if (GameData.halfScale)
    {
      offsetX >>= 1;
      offsetY >>= 1;
      width >>= 1;
      height >>= 1;
    }
    return new int[] { offsetX + rewardIcons[slot].x - (width >> 1), offsetY + rewardIcons[slot].y - (height >> 1), width, height };
  }

  /**
   * Takes the icon's current screen position as the flight start and restarts the clock. From here
   * rewardX and rewardY hold screen coordinates, which drawRewards copies to the icon without
   * camera conversion.
   */
  private static void startRewardFlight(int slot)
  {
    rewardIcons[slot].sheet.getFrameOffsetY(rewardIcons[slot].animation, rewardIcons[slot].frame);
    rewardX[slot] = rewardIcons[slot].x;
    rewardY[slot] = rewardIcons[slot].y;
    rewardElapsed[slot] = 0;
    rewardStartX[slot] = rewardX[slot];
    rewardStartY[slot] = rewardY[slot];
  }

  static void drawHighlight(Building building)
  {
    drawPulse(building, false);
  }

  /**
   * Drawn only on map 0, at zoom 100, so the icon keeps its size while its position is scaled by
   * zoomPercent to follow the zoomed building. Example: zoom 50 moves x 200 to 100. The map zoom
   * is restored afterwards.
   */
  private void drawProgressIcon()
  {
    if (GameData.currentMap == 0)
    {
      GLLib.setZoom(100);
      if (!GameData.skipZoom)
      {
        this.progressSprite.x = this.progressSprite.x * GameData.zoomPercent / 100;
        this.progressSprite.y = this.progressSprite.y * GameData.zoomPercent / 100;
      }
      this.progressSprite.draw();
      GLLib.setZoom(GameData.zoomPercent);
    }
  }

  private void drawOverlay()
  {
    GameObject.applyDisplayScale(this.overlayEffect);
    placeSprite(this.overlayEffect, this.posX, this.posY);
    this.overlayEffect.draw();
  }

  /**
   * Nothing is drawn while currentState is 4. Each occupied slot draws its unit if it passes the
   * zoom-scaled view test. Example: at zoom 100 on an 800 px wide screen, posX - cameraX must lie
   * between -100 and 800.
   */
  private void drawUnitIcons()
  {
    if (this.currentState != 4)
    {
      for (int i = 0; i < this.slotCount; i++)
      {
        if (this.units[i] != null)
        {
          if ((this.units[i].posX - GameData.cameraX <= Config.screenWidth * 100 / GameData.zoomPercent) && (this.units[i].posX - GameData.cameraX >= -(10000 / GameData.zoomPercent)) && (this.units[i].posY - GameData.cameraY - 50 <= Config.screenHeight * 100 / GameData.zoomPercent) && (this.units[i].posY - GameData.cameraY >= -(1800 / GameData.zoomPercent)))
            this.units[i].drawSprite();
        }
        else if ((this.disabledMask >> i & 0x1) > 0)
        {
          // Draw the lock icon over a disabled slot
          int[] points = this.image.getFramePoints(this.frameIndex, null, 0, -1);
          int pointX = points[(i << 2) + 0];
          int pointY = points[(i << 2) + 0 + 1];
          AnimationFrames lockSheet = GameData.spriteSheets[3][39];
          int screenY;
          int screenX;
          if (GameData.halfScale)
          {
            screenX = (pointX >> 1) - GameData.cameraX;
            screenY = (pointY >> 1) - GameData.cameraY;
          }
          else
          {
            screenX = pointX - GameData.cameraX;
            screenY = pointY - GameData.cameraY;
          }
          lockSheet.paintFrame(GLLib.graphics, 0, screenX + (GameData.halfScale ? this.posX >> 1 : this.posX), screenY + (GameData.halfScale ? this.posY >> 1 : this.posY), 0);
        }
      }
    }
  }

  /**
   * Only animates in currentState 5. Every frameDelays[colorIndex] ticks (3 as shipped),
   * colorIndex steps once through the colour cycle.
   */
  private void advanceColorCycle()
  {
    if (this.currentState == 5)
    {
      this.frameTick++;
      if (this.frameTick >= frameDelays[this.colorIndex])
      {
        this.frameTick = 0;
        if (this.currentState == 5)
          cycleColor(-1);
        else
          cycleColor(0);
      }
    }
  }

  /**
   * Returns the four edges of the building's diamond footprint as {x1, y1, x2, y2}: left, top,
   * right, bottom and back to left. Each footprint step is 48 px across and 24 px up or down.
   * Example: footprint 2 gives (0,0)-(96,-48)-(192,0)-(96,48). Values are cast to short.
   */
  private short[][] buildShapeTable()
  {
    int midX = this.footprint * 48 + 0;
    int topY = 0 - this.footprint * 24;
    int rightX = this.footprint * 96 + 0;
    int bottomY = this.footprint * 24 + 0;
    short[][] shape = new short[4][4];
    shape[0][0] = 0;
    shape[0][1] = 0;
    shape[0][2] = (short)midX;
    shape[0][3] = (short)topY;
    shape[1][0] = (short)midX;
    shape[1][1] = (short)topY;
    shape[1][2] = (short)rightX;
    shape[1][3] = 0;
    shape[2][0] = (short)rightX;
    shape[2][1] = 0;
    shape[2][2] = (short)midX;
    shape[2][3] = (short)bottomY;
    shape[3][0] = (short)midX;
    shape[3][1] = (short)bottomY;
    shape[3][2] = 0;
    shape[3][3] = 0;
    return shape;
  }

  /**
   * Category 8 with subtype 0, 17 or 18. These get tile kind 7 instead of 6, and update forces
   * their currentState from 2 back to 1.
   */
  private boolean isSpecialType()
  {
    return (this.type == 8) && ((this.subtype == 0) || (this.subtype == 17) || (this.subtype == 18));
  }

  /**
   * Scans the whole units array rather than only slotCount entries; off map 0 it is always false.
   */
  private boolean hasSpecialUnit()
  {
    if (GameData.currentMap == 0)
    {
      for (int i = 0; i < this.units.length; i++)
        if ((this.units[i] != null) && (this.units[i].subtype == 49))
          return true;
      return false;
    }
    return false;
  }

  /**
   * Returns column 1 of the first table 36 row whose column 0 equals player value 7, the same
   * value sent as trackLevel, or 0 when no row matches. State 24 pays it as coins after pairing on
   * a friend's map.
   */
  static int findLevelValue()
  {
    int value = 0;
    int[][] table = GameData.getTable(36);
    for (int i = 0; i < table.length; i++)
    {
      if (table[i][0] == GameData.playerData.values[7])
      {
        value = table[i][1];
        break;
      }
    }
    return value;
  }

  /**
   * Runs after a collect payout: the building and each housed unit restart at zero. A unit whose
   * keepsStorageFlag is true stays marked as full.
   */
  private void resetUnitFlags()
  {
    for (int i = 0; i < this.slotCount; i++)
      if (this.units[i] != null)
        this.units[i].collected = 0;
    this.collected = 0;
    for (int i = 0; i < this.slotCount; i++)
      if ((this.units[i] != null) && (!this.units[i].keepsStorageFlag()))
        this.units[i].storageFull = false;
  }

  /**
   * Counters move together because loadState derives frame, timer and overlay animation from
   * stage. Categories 1 and 2 also gain a slot and rebind their units to this building. Category 3
   * advances only stage and frame, and category 4 also steps the overlay animation. Any other
   * category is left unchanged and is not redrawn.
   */
  private void advanceStage()
  {
    switch (this.type)
    {
    case 1:
    case 2:
      this.stage++;
      this.slotCount++;
      this.frameIndex++;
      this.timer++;
      if (this.overlayEffect != null)
        this.overlayEffect.setAnimation(this.overlayEffect.animation + 1, -1);
      invalidateArea();
      for (int i = 0; i < this.units.length; i++)
        if (this.units[i] != null)
          this.units[i].setContainer(this);
      return;
    case 3:
      this.stage++;
      this.frameIndex++;
      break;
    case 4:
      this.stage++;
      this.frameIndex++;
      if (this.overlayEffect != null)
        this.overlayEffect.setAnimation(this.overlayEffect.animation + 1, -1);
      break;
    default:
      return;
    }
    invalidateArea();
  }

  /**
   * Returns true as soon as one tap collects an icon; the slots after it are not processed until
   * the next call. Returns false otherwise. The pointer is divided by the zoom so that it compares
   * with bounds in unzoomed screen units.
   */
  static boolean updateRewards()
  {
    if (rewardIcons != null)
    {
      for (int i = 0; i < rewardIcons.length; i++)
      {
        // Particles are stepped before the icon switch, so a slot that has just entered phase 2
        // starts emitting on the next call.
        if ((rewardParticles[i] != null) && (rewardPhase[i] == 2))
        {
          rewardParticles[i].update(GLLib.frameTime);
          if (rewardParticles[i].aliveCount <= 0)
            rewardParticles[i] = null;
        }
        if (rewardIcons[i] != null)
        {
          switch (rewardPhase[i])
          {
          case 1:
          {
            int[] bounds = getRewardBounds(i);
            if (bounds != null)
            {
              int pointerX = GameData.touchX();
              int pointerY = GameData.touchY();
              if (GameData.isPointInRect(pointerX * 100 / GameData.zoomPercent, pointerY * 100 / GameData.zoomPercent, bounds))
              {
                GameData.playSound(31, false);
                rewardPhase[i] = 2;
                startRewardFlight(i);
                if (rewardEffects[i] != null)
                  rewardEffects[i].setAnimation(0, 1);
                if (rewardEffects[i] != null)
                {
                  rewardEffects[i].x = GameData.touchX();
                  rewardEffects[i].y = GameData.touchY();
                }
                rewardParticles[i].reset();
                return true;
              }
            }
            // Auto-collect after a short delay
            if ((GLLib.getTime() - rewardSpawnTime[i] > 400L) && (GameData.playerData.values[10] == 1))
            {
              GameData.playSound(31, false);
              rewardPhase[i] = 2;
              startRewardFlight(i);
              rewardElapsed[i] = 0;
              rewardParticles[i].reset();
            }
            break;
          }
          case 2:
          {
            // The flight runs from the start point to 120 px above the target, bending through a
            // control point at the start Y, 200 px past the target on the side away from the
            // start. The parameter reaches one in fixed point after 600 ms. Example: start x 400
            // and target x 283 put the control point at x 83.
            rewardElapsed[i] += GLLib.frameTime;
            int startX = rewardStartX[i];
            int startY = rewardStartY[i];
            int targetX = rewardTargets[rewardType[i]][0];
            GLLib.interpolateCurve(startX, startY, targetX - startX >= 0 ? targetX + 200 : targetX - 200, startY, targetX, rewardTargets[rewardType[i]][1] - 120, (rewardElapsed[i] << Config.fixedShift) / 600);
            rewardX[i] = GLLib.curveX;
            rewardY[i] = GLLib.curveY;
            break;
          }
          // Counts calls, and once the count passes 6 it switches to phase 4; drawRewards draws
          // the icon only on even counts, so it blinks.
          case 3:
            rewardElapsed[i]++;
            if (rewardElapsed[i] > 6)
              rewardPhase[i] = 4;
            break;
          case 4:
          {
            // This is where spawnCollectIcon rewards are actually paid. Afterwards every parallel
            // entry is reset, and the null icon frees the slot.
            if (rewardType[i] == 0)
              GameData.addCoins(rewardAmounts[i]);
            else if (rewardType[i] == 1)
              GameData.addExperience(rewardAmounts[i]);
            else if (rewardType[i] == 2)
              GameData.addCash(rewardAmounts[i]);
            else if (rewardType[i] == 3)
              GameData.addGems(rewardAmounts[i]);
            GameData.triggerEvent(21, rewardType[i], -1, -1);
            rewardIcons[i] = null;
            rewardType[i] = -1;
            rewardAmounts[i] = -1;
            rewardX[i] = -1;
            rewardY[i] = -1;
            rewardDrift[i] = -1;
            rewardFlags[i] = -1;
            rewardPhase[i] = -1;
            rewardSpawnTime[i] = -1L;
            rewardElapsed[i] = 0;
            break;
          }
          default:
            break;
          }
        }
      }
    }
    return false;
  }

  /**
   * Drawing also advances the icon and effect animations, so rewards animate only while this runs
   * each frame.
   */
  static void drawRewards()
  {
    if (rewardIcons != null)
    {
      for (int i = 0; i < rewardIcons.length; i++)
      {
        if (rewardIcons[i] != null)
        {
          GameObject.applyDisplayScale(rewardIcons[i]);
          rewardIcons[i].advance(GLLib.frameTime);
          if (rewardEffects[i] != null)
            rewardEffects[i].advance(GLLib.frameTime);
          switch (rewardPhase[i])
          {
          case 0:
            // The appearance animation ending is what moves the slot to phase 1, records the time
            // for auto-collect and fires event 22.
            if (rewardIcons[i].isFinished())
            {
              rewardPhase[i] = 1;
              rewardSpawnTime[i] = GLLib.getTime();
              GameData.triggerEvent(22, -1, -1, -1);
            }
            updateRewardPosition(i, -1, -1, -1, false);
            rewardIcons[i].draw();
            if (rewardEffects[i] != null)
              rewardEffects[i].draw();
            break;
          case 1:
            updateRewardPosition(i, -1, -1, -1, false);
            rewardIcons[i].draw();
            if (GameData.playerData.values[10] != 1)
            {
              // Puts the cursor hint at the horizontal centre of the icon's tap box, on its top
              // edge.
              int[] bounds = getRewardBounds(i);
              GameData.cursorSprite.x = bounds[0] + bounds[2] / 2;
              GameData.cursorSprite.y = bounds[1];
              GameData.cursorSprite.draw();
            }
            if (rewardEffects[i] != null)
              rewardEffects[i].draw();
            break;
          case 2:
          {
            rewardIcons[i].sheet.getFrameOffsetY(rewardIcons[i].animation, rewardIcons[i].frame);
            rewardIcons[i].x = rewardX[i];
            rewardIcons[i].y = rewardY[i];
            // Particles spawn 120 px below the flying icon and follow it. After 600 ms the icon is
            // not drawn but marked for crediting in phase 4.
            if (rewardParticles[i] != null)
            {
              rewardParticles[i].spawnRect[0] = rewardX[i];
              rewardParticles[i].spawnRect[1] = rewardY[i] + 120;
            }
            if (rewardElapsed[i] > 600)
              rewardPhase[i] = 4;
            else
              rewardIcons[i].draw();
            if (rewardEffects[i] != null)
              rewardEffects[i].draw();
            break;
          }
          case 3:
            if (rewardElapsed[i] % 2 == 0)
              rewardIcons[i].draw();
            break;
          default:
            break;
          }
        }
        if ((rewardParticles[i] != null) && (rewardPhase[i] == 2))
          rewardParticles[i].render(GLLib.graphics, GameData.spriteSheets[3][0], 1, 0, 0, false, RenderSettings.particleFrameStep, (byte)0);
      }
    }
  }

  /**
   * 50 sits at or above pulseMax whenever the maximum is 30, so the next drawPulse reverses the
   * step and clamps the alpha to pulseMax - 1.
   */
  static void resetPulse()
  {
    GameData.pulseAlpha = 50;
  }

  /**
   * Works like applyBonus but launches the icon from an explicit point rather than from a game
   * object.
   */
  public static void applyBonusAt(int kind, int amount, int x, int y)
  {
    if (!GameData.isSoundPlaying(32))
      GameData.playSound(32, false);
    switch (kind)
    {
    case 0:
      GameData.spawnRewardIconAt(kind, x, y);
      GameData.addCoins(amount);
      break;
    case 1:
      GameData.spawnRewardIconAt(kind, x, y);
      GameData.addExperience(amount);
      break;
    case 2:
      GameData.spawnRewardIconAt(kind, x, y);
      GameData.addCash(amount);
      break;
    case 3:
      GameData.spawnRewardIconAt(kind, x, y);
      GameData.addGems(amount);
      break;
    default:
      break;
    }
    GameData.triggerEvent(21, kind, -1, -1);
  }

  /**
   * Both creatures go to state 17 and the building to state 23, which picks childType and starts
   * the timer toward state 22. Nothing happens if either creature is null.
   */
  public final void beginPairing(CreatureActor first, CreatureActor second)
  {
    if ((first != null) && (second != null))
    {
      first.onStateChanged((byte)17);
      second.onStateChanged((byte)17);
      onStateChanged((byte)23);
    }
  }

  /**
   * Row layout used here: [1] sheet, [2] base frame, [3] anchor (negative means no timer), [4]
   * base timer, [5] overlay sheet (negative means none), [6] base overlay animation, [7] animation
   * (level for category 10), [13] upgradable flag, [14] upgrade count, [15] footprint (category 8
   * uses [16]).
   */
  public final void loadState(int[] data, int owner, byte category, byte type, byte newStage)
  {
    this.ownerSide = owner;
    this.type = category;
    this.subtype = type;
    switch (category)
    {
    case 1:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 14:
    case 16:
      this.stage = newStage;
      this.spriteId = data[1];
      // Frames, timers and overlay animations are laid out one per stage. Example: base frame 10
      // at stage 3 gives frame 12.
      this.frameIndex = (data[2] + (this.stage - 1));
      this.anchor = data[3];
      this.animId = data[7];
      this.footprint = data[15];
      this.hasUpgrade = (data[13] == 1);
      // maxStage counts the base stage plus upgrades, so data[14] = 2 gives 3 stages. When there
      // is no upgrade, this branch leaves maxStage as it was.
      if (this.hasUpgrade)
        this.maxStage = (byte)(data[14] + 1);
      // Category 1 sizes units to maxStage, so later stages only raise slotCount. Example: stage 2
      // with data[14] = 2 gives three array slots and two usable ones.
      if (1 == category)
      {
        this.unitTotal = 0;
        this.slotCount = this.stage;
        this.capacity = this.maxStage;
      }
      // Category 3 always has exactly two slots, which state 23 reads as the pair.
      if (3 == category)
      {
        this.unitTotal = 0;
        this.slotCount = 2;
        this.capacity = 2;
        this.extraSprites = new Unit[1];
      }
      if (data[3] >= 0)
        this.timer = (data[4] + (this.stage - 1));
      if (data[5] >= 0)
      {
        this.overlayEffect = new Unit();
        this.overlayEffect.setSpriteSheet(GameData.spriteSheets[3][data[5]]);
        this.overlayEffect.setAnimation(data[6] + (this.stage - 1), -1);
      }
      break;
    case 2:
      this.stage = newStage;
      this.spriteId = data[1];
      this.frameIndex = (data[2] + (this.stage - 1));
      this.anchor = data[3];
      this.footprint = data[15];
      this.hasUpgrade = (data[13] == 1);
      if (this.hasUpgrade)
        this.maxStage = (byte)(data[14] + 1);
      else
        this.maxStage = 1;
      this.extraSprites = new Unit[this.maxStage];
      this.unitTotal = 0;
      this.slotCount = this.stage;
      this.capacity = this.maxStage;
      // Type 6 always has two slots and stays at stage 1 whatever stage was passed in.
      if (this.subtype == 6)
      {
        this.capacity = 2;
        this.slotCount = 2;
        this.stage = 1;
      }
      if (data[3] >= 0)
        this.timer = (data[4] + (this.stage - 1));
      if (data[5] >= 0)
      {
        this.overlayEffect = new Unit();
        this.overlayEffect.setSpriteSheet(GameData.spriteSheets[3][data[5]]);
        this.overlayEffect.setAnimation(data[6] + (this.stage - 1), -1);
      }
      break;
    case 8:
      this.spriteId = data[1];
      this.frameIndex = data[2];
      this.anchor = data[3];
      // Subtype 0 picks its frame at random from GLLib.random(base, base + 2), so these buildings
      // vary in look.
      if (this.subtype == 0)
        this.frameIndex = GLLib.random(this.frameIndex, this.frameIndex + 2);
      this.footprint = data[16];
      break;
    // Category 10 takes its footprint from data[7] and always has one slot and one stage.
    case 10:
      this.capacity = 1;
      this.slotCount = 1;
      this.footprint = data[7];
      this.stage = newStage;
      this.hasUpgrade = false;
      this.maxStage = 1;
      this.extraSprites = new Unit[this.maxStage];
      break;
    default:
      break;
    }
    // When capacity stays 0, units remains null; this happens for categories that set no capacity
    // on a fresh object.
    if (0 != this.capacity)
      this.units = new CreatureActor[this.capacity];
    // Appearance 2 matches getIdleAppearance.
    setAppearance((byte)2);
  }

  /**
   * Loads as category 10 with stage 1, snaps to the tile at tileX + 48, starts in state 4 and
   * creates a save node from the current timing fields converted to seconds.
   */
  public final void loadAt(int[] data, int owner, int objectIndex, byte category, byte type, int tileX, int tileY)
  {
    initFromData(data, owner, (byte)10, type);
    setPosition(GameObject.snapToTileX(tileX + 48, tileY), GameObject.snapToTileY(tileX + 48, tileY));
    this.stateType = 4;
    this.info = GameData.createBuildingData(owner, type, objectIndex, (int)this.elapsed / 1000, (int)(this.startTime / 1000L), (int)this.duration / 1000, this.expiryState, this.expiryAppearance, this.drawn ? 1 : 0, tileX, tileY);
  }

  /**
   * Same start as beginPairing, but the building goes to state 24, which produces the offspring
   * and returns both parents home.
   */
  public final void finishPairing(CreatureActor first, CreatureActor second)
  {
    if ((first != null) && (second != null))
    {
      first.onStateChanged((byte)17);
      second.onStateChanged((byte)17);
      onStateChanged((byte)24);
    }
  }

  /**
   * Restores a category 10 object from the net layout: [1] subtype, [2] stateType, [3] to [5]
   * elapsed, start offset and duration in seconds, [6] and [7] expiry values, [8] drawn and [9] to
   * [10] the tile the position snaps to.
   */
  public final void loadFromInfo(int[] data, int owner, Animation node)
  {
    initFromData(data, owner, (byte)10, (byte)node.values[1]);
    setPosition(GameObject.snapToTileX(node.values[9] + 48, node.values[10]), GameObject.snapToTileY(node.values[9] + 48, node.values[10]));
    this.elapsed = (node.values[3] * 1000);
    // Rebuilds the start time from the saved offset relative to the save moment, then clamps it so
    // it never lies in the future. Example: offset -30 with no session gap gives a start 30000 ms
    // ago.
    this.startTime = (GameData.currentTime - (GameData.sessionTime - GameData.lastSaveTime) + node.values[4] * 1000);
    if (this.startTime > GameData.currentTime)
      this.startTime = GameData.currentTime;
    this.duration = (node.values[5] * 1000);
    this.expiryState = (byte)node.values[6];
    this.expiryAppearance = (byte)node.values[7];
    this.drawn = (node.values[8] == 1);
    this.remainingTime = this.duration;
    this.stateType = (byte)node.values[2];
    this.info = node;
  }

  /**
   * Takes the lowest empty slot below slotCount whose disabled bit is clear and stores that index
   * in the creature. If none qualifies, the creature is not added and nothing signals it.
   */
  public final void addUnit(CreatureActor creature)
  {
    if (this.unitTotal < this.slotCount)
    {
      for (int i = 0; i < this.slotCount; i++)
        if ((this.units[i] == null) && ((this.disabledMask >> i & 0x1) == 0))
        {
          creature.slot = (byte)i;
          this.units[i] = creature;
          this.unitTotal += 1;
          return;
        }
      return;
    }
  }

  /**
   * Tests a tap against the building's tile footprint rather than its pixels.
   */
  public final boolean containsPoint(int x, int y)
  {
    boolean inside;
    if (this.suppressed)
    {
      inside = false;
    }
    else
    {
      int camX = GameData.cameraX;
      int camY = GameData.cameraY;
      if (GameData.halfScale)
      {
        camX <<= 1;
        camY <<= 1;
      }
      // Tap in screen coordinates. The camera is doubled in half resolution to get back to world
      // space. The footprint is footprint by footprint tiles, with columns from col up and rows
      // from row down. Example: footprint 2 covers col..col+1 and row-1..row.
      int col = GameObject.tileColAt(this.posX, this.posY);
      int row = GameObject.pixelToRow(this.posX, this.posY);
      int tapCol = GameObject.tileColAt(x + camX, y + camY);
      int tapRow = GameObject.pixelToRow(camX + x, camY + y);
      int extent = this.footprint - 1;
      int topRow = row - extent;
      inside = (tapCol >= col) && (tapCol <= col + extent) && (tapRow >= topRow) && (tapRow <= extent + topRow);
    }
    return inside;
  }

  /**
   * Tests a tap against the progress icon's rectangle, and only while that icon is shown and
   * armed. The tap is halved in half scale and multiplied by zoomPercent / 100, mirroring how
   * drawProgressIcon moves the icon. Example: zoom 50 maps x 300 to 150.
   */
  public final boolean hitTestUnit(int x, int y)
  {
    boolean hit;
    if (this.suppressed)
    {
      hit = false;
    }
    else
    {
      int frame = 0;
      if ((this.hasProgress) && (this.progressSprite != null))
      {
        if (GameData.halfScale)
        {
          x /= 2;
          y /= 2;
        }
        int zoomedX = GameData.zoomPercent * x / 100;
        int zoomedY = GameData.zoomPercent * y / 100;
        int offsetY;
        int offsetX;
        if (this.hasProgress)
        {
          frame = this.progressSprite.getAbsoluteFrame();
          int animation = this.progressSprite.animation;
          int animFrame = this.progressSprite.frame;
          offsetX = this.progressSprite.sheet.getFrameOffsetX(animation, animFrame);
          offsetY = this.progressSprite.sheet.getFrameOffsetY(animation, animFrame);
        }
        else
        {
          offsetY = 0;
          offsetX = 0;
        }
        int[] rect = new int[4];
        // rect is filled as x1, y1, x2, y2, so both corners are shifted by the frame offset before
        // the containment test.
        this.progressSprite.sheet.getFrameRect(rect, frame, this.progressSprite.x, this.progressSprite.y, 0, false);
        rect[0] += offsetX;
        rect[1] += offsetY;
        rect[2] += offsetX;
        rect[3] += offsetY;
        hit = (zoomedX >= rect[0]) && (zoomedX <= rect[2]) && (zoomedY >= rect[1]) && (zoomedY <= rect[3]);
      }
      else
      {
        hit = false;
      }
    }
    return hit;
  }

  /**
   * Tests the tap against each module rectangle of the current frame and returns true on the first
   * hit. Here rect holds x, y, width and height. A frameIndex of -1 means no modules, so the
   * result is false.
   */
  public final boolean hitTestShape(int x, int y)
  {
    if (!this.suppressed)
    {
      if (GameData.halfScale)
      {
        x /= 2;
        y /= 2;
      }
      int baseX;
      int baseY;
      if (GameData.halfScale)
      {
        baseX = this.posX / 2 - GameData.cameraX;
        baseY = this.posY / 2 - GameData.cameraY;
      }
      else
      {
        baseX = this.posX - GameData.cameraX;
        baseY = this.posY - GameData.cameraY;
      }
      int[] rect = new int[4];
      int moduleCount = this.frameIndex != -1 ? this.image.getModuleCount(this.frameIndex) : 0;
      for (int m = 0; m < moduleCount; m++)
      {
        this.image.getModuleRect(this.frameIndex, m, rect, 0);
        if (GameData.halfScale)
        {
          rect[0] /= 2;
          rect[1] /= 2;
          rect[2] /= 2;
          rect[3] /= 2;
        }
        int left = rect[0] + baseX;
        int top = rect[1] + baseY;
        int width = rect[2];
        int height = rect[3];
        if ((x >= left) && (x <= left + width) && (y >= top) && (y <= top + height))
          return true;
      }
      return false;
    }
    return false;
  }

  /**
   * When enabled, a looping marker from sheet 1 entry 23 is placed next to the building; update
   * keeps it in place in states 4 and 7. When disabled, the marker is dropped. handleTap reads
   * mode.
   */
  public final void setOverlay(boolean enabled, int mode)
  {
    this.hasOverlay = enabled;
    this.overlayMode = mode;
    if (this.hasOverlay)
    {
      this.overlaySprite = new Unit();
      this.overlaySprite.setSpriteSheet(GameData.spriteSheets[1][23]);
      this.overlaySprite.setAnimation(0, -1);
      placeOverlaySprite(this.overlaySprite, this.posX, this.posY);
    }
    else
    {
      this.overlaySprite = null;
    }
  }

  @Override
  final void update()
  {
    switch (this.stateType)
    {
    // Construction in progress: all five scaffold sprites must exist, as onStateChanged states 2
    // and 3 create them. checkTimer drives the move to state 3.
    case 2:
      if (GameData.halfScale)
      {
        if (Config.scaleSprites)
          this.mainSprite.scale = 50;
        if (Config.scaleSprites)
          this.sprite1.scale = 50;
        if (Config.scaleSprites)
          this.sprite2.scale = 50;
        if (Config.scaleSprites)
          this.sprite3.scale = 50;
        if (Config.scaleSprites)
          this.sprite4.scale = 50;
      }
      else
      {
        if (Config.scaleSprites)
          this.mainSprite.scale = 100;
        if (Config.scaleSprites)
          this.sprite1.scale = 100;
        if (Config.scaleSprites)
          this.sprite2.scale = 100;
        if (Config.scaleSprites)
          this.sprite3.scale = 100;
        if (Config.scaleSprites)
          this.sprite4.scale = 100;
      }
      this.mainSprite.advance(GLLib.frameTime);
      this.sprite1.advance(GLLib.frameTime);
      this.sprite2.advance(GLLib.frameTime);
      this.sprite3.advance(GLLib.frameTime);
      this.sprite4.advance(GLLib.frameTime);
      checkTimer();
      break;
    // Construction finished and waiting for a tap: the scaffold keeps animating under progress
    // animation 35, and no timer is checked.
    case 3:
      showProgress(35, 0);
      if (GameData.halfScale)
      {
        if (Config.scaleSprites)
          this.mainSprite.scale = 50;
        if (Config.scaleSprites)
          this.sprite1.scale = 50;
        if (Config.scaleSprites)
          this.sprite2.scale = 50;
        if (Config.scaleSprites)
          this.sprite3.scale = 50;
        if (Config.scaleSprites)
          this.sprite4.scale = 50;
      }
      else
      {
        if (Config.scaleSprites)
          this.mainSprite.scale = 100;
        if (Config.scaleSprites)
          this.sprite1.scale = 100;
        if (Config.scaleSprites)
          this.sprite2.scale = 100;
        if (Config.scaleSprites)
          this.sprite3.scale = 100;
        if (Config.scaleSprites)
          this.sprite4.scale = 100;
      }
      this.mainSprite.advance(GLLib.frameTime);
      this.sprite1.advance(GLLib.frameTime);
      this.sprite2.advance(GLLib.frameTime);
      this.sprite3.advance(GLLib.frameTime);
      this.sprite4.advance(GLLib.frameTime);
      break;
    case 4:
      if (this.hasOverlay)
      {
        if (GameData.halfScale)
        {
          if (Config.scaleSprites)
            this.overlaySprite.scale = 50;
        }
        else
        {
          if (Config.scaleSprites)
            this.overlaySprite.scale = 100;
        }
        this.overlaySprite.advance(GLLib.frameTime);
        placeOverlaySprite(this.overlaySprite, this.posX, this.posY);
      }
      advanceColorCycle();
      // Category 2 shows a collect icon. With a subtype 49 unit and player value 14 at or below
      // zero, it shows the full animation 37. Otherwise the icon appears once the stored yield
      // reaches the percentage in table 3 column 52. Example: capacity 200 with 50 gives a
      // threshold of 100, palette 0 at 150 and palette 2 at 200.
      if (this.type == 2)
      {
        if ((hasSpecialUnit()) && (GameData.playerData.values[14] <= 0))
        {
          showProgress(37, 100);
        }
        else
        {
          int maxValue = GameData.toCapacity(GameData.getTable(3)[this.subtype][this.stage + 35 - 1]);
          int threshold = GameData.getTable(3)[this.subtype][52] * maxValue / 100;
          if ((GameData.playerData.values[10] == 1) && (GameData.gameState == 5) && (this.type == 2) && (getCollected() >= threshold))
          {
            if (getCollected() >= maxValue)
              showProgress(13, 100);
            else
              showProgress(13, 0);
          }
        }
      }
      else if (this.type == 7)
      {
        GameData.updateDailyTimer();
      }
      if ((isSpecialType()) && (this.currentState == 2))
        this.currentState = 1;
      break;
    // Working state: the same collect icon as the idle case, but the timer is checked here.
    case 7:
    {
      if (this.hasOverlay)
      {
        if (GameData.halfScale)
        {
          if (Config.scaleSprites)
            this.overlaySprite.scale = 50;
        }
        else
        {
          if (Config.scaleSprites)
            this.overlaySprite.scale = 100;
        }
        this.overlaySprite.advance(GLLib.frameTime);
        placeOverlaySprite(this.overlaySprite, this.posX, this.posY);
      }
      if (this.type == 2)
      {
        if ((hasSpecialUnit()) && (GameData.playerData.values[14] <= 0))
        {
          showProgress(37, 100);
        }
        else
        {
          int maxValue = GameData.toCapacity(GameData.getTable(3)[this.subtype][this.stage + 35 - 1]);
          int threshold = GameData.getTable(3)[this.subtype][52] * maxValue / 100;
          if ((GameData.playerData.values[10] == 1) && (GameData.gameState == 5) && (this.type == 2) && (getCollected() >= threshold))
          {
            if (getCollected() >= maxValue)
              showProgress(13, 100);
            else
              showProgress(13, 0);
          }
        }
      }
      checkTimer();
      advanceColorCycle();
      break;
    }
    case 10:
      checkTimer();
      advanceColorCycle();
      break;
    // Job done: progress animation 19 waits for handleTap to collect through state 12.
    case 11:
      advanceColorCycle();
      showProgress(19, 0);
      break;
    case 19:
    case 23:
      checkTimer();
      advanceColorCycle();
      break;
    case 21:
      if (GameData.currentMap == 0)
        showProgress(35, 0);
      break;
    case 22:
      showProgress(35, 0);
      break;
    default:
      break;
    }
    if (this.unitTotal > 0)
    {
      // Units are updated only inside the same zoom-scaled view test that drawUnitIcons uses, so
      // off-screen units are frozen.
      for (int n = 0; n < this.slotCount; n++)
        if ((this.units[n] != null) && (this.units[n].posX - GameData.cameraX <= Config.screenWidth * 100 / GameData.zoomPercent) && (this.units[n].posX - GameData.cameraX >= -(10000 / GameData.zoomPercent)) && (this.units[n].posY - GameData.cameraY - 50 <= Config.screenHeight * 100 / GameData.zoomPercent) && (this.units[n].posY - GameData.cameraY >= -(1800 / GameData.zoomPercent)))
          this.units[n].update();
      if (this.type == 2)
        getCollected();
    }
    if (this.progressSprite != null)
      this.progressSprite.advance(GLLib.frameTime);
    // Extras exist for idle category 2, category 3 in state 23 and category 10 in any state.
    // Category 2 subtype 5 gets no new extra, but any extra it already has still animates below.
    if (((this.type == 2) && (this.stateType == 4)) || ((this.type == 3) && (this.stateType == 23)) || (this.type == 10))
    {
      int[] points = this.image.getFramePoints(this.frameIndex, null, 0, -1);
      if ((2 != this.type) || (5 != this.subtype))
      {
        if (this.type == 3)
        {
          // Category 3 adds a looping sprite from sheet 3 entry 54 at frame points 8 and 9.
          if (this.extraSprites[0] == null)
          {
            this.extraSprites[0] = new Unit();
            this.extraSprites[0].setSpriteSheet(GameData.spriteSheets[3][54]);
            this.extraSprites[0].setAnimation(0, -1);
            placeSprite(this.extraSprites[0], this.posX + points[8], this.posY + points[9]);
          }
          else
          {
            placeSprite(this.extraSprites[0], this.posX + points[8], this.posY + points[9]);
          }
        }
        else if (this.type == 10)
        {
          if (this.extraSprites[0] == null)
          {
            // Only a limited number of these effects run at once
            if ((updateVisibility(false)) && (sparkleCount < 5))
            {
              sparkleCount += 1;
              this.extraSprites[0] = new Unit();
              this.extraSprites[0].setSpriteSheet(GameData.spriteSheets[3][8]);
              this.extraSprites[0].setAnimation(2, -1);
              this.extraSprites[0].setFrame(GLLib.random(0, this.extraSprites[0].getFrameCount()));
              placeSprite(this.extraSprites[0], this.posX, this.posY);
            }
          }
          else
          {
            placeSprite(this.extraSprites[0], this.posX, this.posY);
            // Once updateVisibility(false) reports false, the sparkle is dropped and its count is
            // released, so another visible obstacle can take one of the five.
            if (!updateVisibility(false))
            {
              this.extraSprites[0] = null;
              sparkleCount -= 1;
            }
          }
        }
      }
      if (this.extraSprites != null)
      {
        for (int i = 0; i < this.extraSprites.length; i++)
        {
          if (this.extraSprites[i] != null)
          {
            if (GameData.halfScale)
            {
              if (Config.scaleSprites)
                this.extraSprites[i].scale = 50;
            }
            else
            {
              if (Config.scaleSprites)
                this.extraSprites[i].scale = 100;
            }
            this.extraSprites[i].advance(GLLib.frameTime);
          }
        }
      }
    }
    if (this.sprite != null)
      this.sprite.advance(GLLib.frameTime);
    if (this.overlayEffect != null)
      this.overlayEffect.advance(GLLib.frameTime);
  }

  /**
   * Mode 0 resets and mode -1 steps forward, wrapping at the end of colors; any other mode does
   * nothing. Example: index 11 steps to 0.
   */
  public final void cycleColor(int mode)
  {
    if (mode == 0)
    {
      this.colorIndex = 0;
    }
    else if (mode == -1)
    {
      this.colorIndex++;
      if (this.colorIndex >= colors.length)
        this.colorIndex = 0;
    }
  }

  public final void updateProgress(int animation)
  {
    showProgress(animation, 0);
  }

  /**
   * getRequirement is paid as coins while isAvailable holds and as gems otherwise, then the
   * footprint tiles are cleared before the sprites are dropped.
   */
  public final void collectOrFinish(int owner)
  {
    if (isAvailable())
      GameData.addCoins(getRequirement());
    else
      GameData.addGems(getRequirement());
    GameObject.clearTileState(this.posX, this.posY, this.footprint);
    resetSprites(owner);
  }

  /**
   * State 9 chains to 10, which starts the timer toward 11, so the chosen table 13 row becomes the
   * running job.
   */
  public final void setTypeIndex(int index)
  {
    this.typeIndex = index;
    onStateChanged((byte)9);
  }

  /**
   * The area is invalidated while the image is still set, and only then are the sprite, image and
   * progress icon released.
   */
  final void resetSprites(int owner)
  {
    invalidateArea();
    this.progressSprite = null;
    this.sprite = null;
    this.image = null;
  }

  /**
   * Returns null for any slot outside 0 to slotCount - 1.
   */
  public final CreatureActor getUnit(int slot)
  {
    return (slot < this.slotCount) && (slot >= 0) ? this.units[slot] : null;
  }

  /**
   * Out-of-range slots are ignored; for a valid slot unitTotal is decremented.
   */
  public final void removeUnit(int slot)
  {
    if ((slot < this.slotCount) && (slot >= 0))
    {
      this.units[slot] = null;
      this.unitTotal -= 1;
    }
  }

  public final void disableSlot(int slot)
  {
    if ((slot < this.slotCount) && (slot >= 0))
      this.disabledMask |= 1 << slot;
  }

  /**
   * State 12 reads column 2 for the cash reward and column 5 for the experience reward.
   */
  public final int getTypeValue(int column)
  {
    return ((int[][])GameData.tables[13])[this.typeIndex][column];
  }

  @Override
  final int getRequirement()
  {
    return GameData.getPrice(GameObject.getTableIndex(this.type), this.subtype, this.stage);
  }

  /**
   * The previous stateType is kept in idleState. Several states chain into others by recursion (6
   * to 7, 8 to 4, 9 to 10, 12 to 4, 18 to 19), and every nested call saves as well.
   */
  @Override
  public final void onStateChanged(byte newState)
  {
    this.idleState = this.stateType;
    this.stateType = newState;
    switch (this.stateType)
    {
    case 1:
      setAppearance((byte)4);
      break;
    // Construction starts: the tiles are marked with kind 2 when this is the owner's map, and the
    // timer runs toward state 3.
    case 2:
    {
      if (GameData.currentMap == this.ownerSide)
        GameObject.setTileState(this.posX, this.posY, 2, this.slotIndex, this.footprint);
      setAppearance((byte)3);
      startTimer((byte)3, (byte)99);
      this.mainSprite = new Unit();
      this.mainSprite.setSpriteSheet(GameData.spriteSheets[3][53]);
      placeSprite(this.mainSprite, this.posX, this.posY);
      // Scaffold sprite: animation footprint + 1 on sheet 53. Its animation points give the four
      // helper sprites' offsets as pairs 0-1, 2-3, 4-5 and 6-7.
      this.mainSprite.setAnimation(this.footprint + 1, -1);
      this.spriteOffsets = new int[10];
      this.mainSprite.sheet.getAnimationPoints(this.mainSprite.animation, this.mainSprite.frame, this.spriteOffsets, 0, -1);
      this.sprite1 = new Unit();
      this.sprite1.setSpriteSheet(GameData.spriteSheets[3][53]);
      this.sprite1.setAnimation(0, -1);
      int frames = this.sprite1.getFrameCount();
      this.sprite1.setFrame(GLLib.random(0, frames));
      this.sprite2 = new Unit();
      this.sprite2.setSpriteSheet(GameData.spriteSheets[3][53]);
      this.sprite2.setAnimation(0, -1);
      this.sprite2.setFrame(GLLib.random(0, frames));
      this.sprite3 = new Unit();
      this.sprite3.setSpriteSheet(GameData.spriteSheets[3][53]);
      this.sprite3.setAnimation(0, -1);
      this.sprite3.setFrame(GLLib.random(0, frames));
      this.sprite4 = new Unit();
      this.sprite4.setSpriteSheet(GameData.spriteSheets[3][53]);
      this.sprite4.setAnimation(0, -1);
      this.sprite4.setFrame(GLLib.random(0, frames));
      placeSprite(this.sprite1, this.posX + this.spriteOffsets[0], this.posY + this.spriteOffsets[1]);
      placeSprite(this.sprite2, this.posX + this.spriteOffsets[2], this.posY + this.spriteOffsets[3]);
      placeSprite(this.sprite3, this.posX + this.spriteOffsets[4], this.posY + this.spriteOffsets[5]);
      placeSprite(this.sprite4, this.posX + this.spriteOffsets[6], this.posY + this.spriteOffsets[7]);
      break;
    }
    // Construction done: this state builds the same scaffold as state 2, so the scaffold exists
    // even when state 3 is entered directly.
    case 3:
    {
      if (GameData.gameState == 5)
        GameData.playSound(71, false);
      if (GameObject.focusedObject == this)
        GameObject.clearFocus();
      if (GameData.currentMap == this.ownerSide)
        GameObject.setTileState(this.posX, this.posY, 2, this.slotIndex, this.footprint);
      setAppearance((byte)3);
      this.mainSprite = new Unit();
      this.mainSprite.setSpriteSheet(GameData.spriteSheets[3][53]);
      placeSprite(this.mainSprite, this.posX, this.posY);
      this.mainSprite.setAnimation(this.footprint + 1, -1);
      this.spriteOffsets = new int[10];
      this.mainSprite.sheet.getAnimationPoints(this.mainSprite.animation, this.mainSprite.frame, this.spriteOffsets, 0, -1);
      this.sprite1 = new Unit();
      this.sprite1.setSpriteSheet(GameData.spriteSheets[3][53]);
      this.sprite1.setAnimation(0, -1);
      int frames = this.sprite1.getFrameCount();
      this.sprite1.setFrame(GLLib.random(0, frames));
      this.sprite2 = new Unit();
      this.sprite2.setSpriteSheet(GameData.spriteSheets[3][53]);
      this.sprite2.setAnimation(0, -1);
      this.sprite2.setFrame(GLLib.random(0, frames));
      this.sprite3 = new Unit();
      this.sprite3.setSpriteSheet(GameData.spriteSheets[3][53]);
      this.sprite3.setAnimation(0, -1);
      this.sprite3.setFrame(GLLib.random(0, frames));
      this.sprite4 = new Unit();
      this.sprite4.setSpriteSheet(GameData.spriteSheets[3][53]);
      this.sprite4.setAnimation(0, -1);
      this.sprite4.setFrame(GLLib.random(0, frames));
      placeSprite(this.sprite1, this.posX + this.spriteOffsets[0], this.posY + this.spriteOffsets[1]);
      placeSprite(this.sprite2, this.posX + this.spriteOffsets[2], this.posY + this.spriteOffsets[3]);
      placeSprite(this.sprite3, this.posX + this.spriteOffsets[4], this.posY + this.spriteOffsets[5]);
      placeSprite(this.sprite4, this.posX + this.spriteOffsets[6], this.posY + this.spriteOffsets[7]);
      break;
    }
    // Tiles take their final kind from currentTileKind; category 4 on map 0 also advances quest
    // 23.
    case 4:
      if (GameData.currentMap == this.ownerSide)
        GameObject.setTileState(this.posX, this.posY, currentTileKind(), this.slotIndex, this.footprint);
      if ((this.type == 4) && (GameData.currentMap == 0))
        GameData.updateQuest(23, 0);
      break;
    case 5:
      setAppearance((byte)4);
      break;
    case 6:
      onStateChanged((byte)7);
      break;
    case 7:
      startTimer((byte)8, (byte)99);
      break;
    // Upgrade complete: category 2 units lose their full flag, the stage advances while upgrades
    // remain, and the building returns to state 4 with an experience reward. Example: stage 2 of 3
    // moves to 3 and clears hasUpgrade.
    case 8:
    {
      if (this.type == 2)
      {
        for (int i = 0; i < this.slotCount; i++)
          if (this.units[i] != null)
            this.units[i].storageFull = false;
      }
      if (GameObject.focusedObject == this)
        GameObject.clearFocus();
      // Upgrades only while stages remain. Reaching maxStage clears the upgrade flag, so
      // canUpgrade turns false.
      if ((this.hasUpgrade) && (this.stage < this.maxStage))
      {
        advanceStage();
        GameData.recordUpgrade(GameObject.getTableIndex(this.type), this.subtype);
        if (this.stage == this.maxStage)
          this.hasUpgrade = false;
      }
      onStateChanged((byte)4);
      GameData.updateQuest(24, 0);
      GameData.triggerEvent(34, this.type, this.stage, this.subtype);
      applyBonus(1, getUpgradeReward(), this, this.footprint * 48, -48);
      GameData.trackCoins = "INT:0";
      GameData.trackCash = "INT:0";
      String reward = new StringBuffer("INT:").append(getUpgradeReward()).toString();
      GameData.trackLevel = new StringBuffer("INT:").append(GameData.playerData.values[7]).toString();
      GameData.trackEvent(115452, GameData.trackCoins, GameData.trackCash, "128209", reward, GameData.trackLevel);
      break;
    }
    case 9:
      onStateChanged((byte)10);
      break;
    case 10:
      startTimer((byte)11, (byte)99);
      break;
    case 11:
      if (GameData.gameState == 5)
        GameData.playSound(71, false);
      if ((GameObject.focusedObject == this) && (GameData.playerData.values[10] == 1))
      {
        GameData.hideInfoPanel();
        GameObject.clearFocus();
      }
      break;
    // Job collected: the cash and experience rewards from table 13 are paid only when
    // GameData.rewardReady is set; the building returns to state 4 either way.
    case 12:
      if (GameObject.focusedObject == this)
        GameData.refreshFocusPanel();
      if (GameData.rewardReady)
      {
        applyBonus(2, getTypeValue(2), this, this.footprint * 48, -48);
        applyBonus(1, getTypeValue(5), this, this.footprint * 48, -48);
        GameData.trackCoins = "INT:0";
        GameData.trackCash = new StringBuffer("INT:0").append(getTypeValue(2)).toString();
        String reward = new StringBuffer("INT:0").append(getTypeValue(5)).toString();
        GameData.trackLevel = new StringBuffer("INT:").append(GameData.playerData.values[7]).toString();
        GameData.trackEvent(115452, GameData.trackCoins, GameData.trackCash, "115477", reward, GameData.trackLevel);
        GameData.triggerEvent(31, this.typeIndex, -1, -1);
        onStateChanged((byte)4);
        break;
      }
      onStateChanged((byte)4);
      break;
    case 18:
      onStateChanged((byte)19);
      break;
    case 19:
      startTimer((byte)21, (byte)99);
      break;
    // Obstacle removal: tiles are cleared, any sparkle count is released, experience from table 1
    // column 5 is paid, the save child and map slot are removed and quests 45 to 47 advance.
    case 20:
    {
      GameData.playSound(69, false);
      GameObject.clearTileState(this.posX, this.posY, this.footprint);
      GameData.refreshMap();
      if ((this.extraSprites[0] != null) && (this.type == 10))
      {
        this.extraSprites[0] = null;
        sparkleCount -= 1;
      }
      if ((GameObject.focusedObject == this) && (GameObject.focusedObject.type == 10))
        GameData.hideInfoPanel();
      applyBonus(1, ((int[][])GameData.tables[1])[this.subtype][5], this, this.footprint * 48, -48);
      GameData.trackCoins = "INT:0";
      GameData.trackCash = "INT:0";
      String reward = new StringBuffer("INT:").append(((int[][])GameData.tables[1])[this.subtype][5]).toString();
      GameData.trackLevel = new StringBuffer("INT:").append(GameData.playerData.values[7]).toString();
      GameData.trackEvent(115452, GameData.trackCoins, GameData.trackCash, "128209", reward, GameData.trackLevel);
      resetSprites(GameData.currentMap);
      GameData.playerData.removeChild(this.info.values[0], 4);
      GameObject.removeFromSlots(this, GameData.currentMap);
      GameData.updateQuest(45, 0);
      GameData.updateQuest(46, 0);
      GameData.updateQuest(47, 0);
      GameData.triggerEvent(35, -1, -1, -1);
      if (GameObject.focusedObject == this)
        GameObject.clearFocus();
      break;
    }
    case 21:
      if (GameObject.focusedObject == this)
        GameObject.clearFocus();
      break;
    case 22:
      if (GameObject.focusedObject == this)
        GameObject.clearFocus();
      break;
    // Pairing starts only when both pair slots are filled; the timer then leads to state 22, where
    // handleTap triggers state 24.
    case 23:
      if ((this.units[0] != null) && (this.units[1] != null))
      {
        this.childType = this.units[0].computeMatch(this.units[1]);
        this.childType = CreatureActor.mapTypeId(this.childType);
        startTimer((byte)22, (byte)99);
      }
      break;
    // On map 0 the offspring goes to the main building in state 13 if it has room; otherwise it
    // stays here in state 26 and the building enters 25. Both parents are returned home first.
    // Each offspring stat 42 to 44 that is not 15 advances quest 12.
    case 24:
      if (GameData.currentMap == 0)
      {
        GameData.triggerEvent(26, this.childType, this.units[0].subtype, this.units[1].subtype);
        CreatureActor child;
        if (GameObject.getMainBuilding().canAddUnit())
        {
          this.units[0].onStateChanged((byte)4);
          this.units[1].onStateChanged((byte)4);
          onStateChanged((byte)4);
          returnPairedUnits();
          child = GameObject.addCreature(GameData.currentMap, this.childType, GameObject.getMainBuilding(), (byte)13, (byte)1, true);
        }
        else
        {
          this.units[0].onStateChanged((byte)4);
          this.units[1].onStateChanged((byte)4);
          onStateChanged((byte)25);
          returnPairedUnits();
          child = GameObject.addCreature(GameData.currentMap, this.childType, this, (byte)26, (byte)1, true);
        }
        child.saveNode.values[16] = 1;
        if (child.stats[42] != 15)
          GameData.updateQuest(12, child.stats[42]);
        if (child.stats[43] != 15)
          GameData.updateQuest(12, child.stats[43]);
        if (child.stats[44] != 15)
          GameData.updateQuest(12, child.stats[44]);
        GameData.updateQuest(13, 0);
      }
      else
      {
        GameData.triggerEvent(41, GameData.getFriendIndex(GameData.currentMap), this.units[0].subtype, this.units[1].subtype);
        GameData.triggerEvent(41, GameData.getFriendIndex(GameData.currentMap), this.units[1].subtype, this.units[0].subtype);
        this.units[0].onStateChanged((byte)4);
        this.units[1].onStateChanged((byte)4);
        returnPairedUnits();
        onStateChanged((byte)4);
        applyBonus(0, findLevelValue(), this, this.footprint * 48, -48);
        GameData.onFriendAction();
      }
      if (GameObject.focusedObject == this)
        GameObject.clearFocus();
      break;
    default:
      break;
    }
    // Category 10 saves with the shorter net layout; every other category uses the full one.
    if (this.type == 10)
      saveNetInfo();
    else
      saveInfo();
    GameData.markDirty();
    GameData.refreshHud();
  }

  /**
   * Skipped without a node or when gameState is 3. Times are stored in seconds, with the start
   * time as an offset from now. Example: a start 5000 ms ago is stored as -5. Only the first three
   * units persist, as their saveNode ids in [13] to [15], with -1 for an empty slot.
   */
  public final void saveInfo()
  {
    if ((this.info != null) && (GameData.gameState != 3))
    {
      this.info.values[3] = this.stateType;
      this.info.values[4] = (int)this.elapsed / 1000;
      this.info.values[5] = (int)((this.startTime - GameData.currentTime) / 1000L);
      this.info.values[6] = (int)(this.duration / 1000L);
      this.info.values[7] = this.expiryState;
      this.info.values[8] = this.expiryAppearance;
      this.info.values[9] = (this.drawn ? 1 : 0);
      this.info.values[10] = this.stage;
      this.info.values[11] = this.posX;
      this.info.values[12] = this.posY;
      // The tile is taken at posX + 48, which matches the + 48 used when a position is snapped on
      // load.
      this.info.values[20] = GameObject.tileColAt(this.posX + 48, this.posY);
      this.info.values[21] = GameObject.pixelToRow(this.posX + 48, this.posY);
      this.info.values[18] = this.collected;
      this.info.values[17] = this.disabledMask;
      if (this.type == 3)
        this.info.values[19] = this.childType;
      else if (this.type == 4)
        this.info.values[19] = this.typeIndex;
      if ((this.units != null) && (this.units.length > 0) && (this.units[0] != null))
        this.info.values[13] = this.units[0].saveNode.values[0];
      else
        this.info.values[13] = -1;
      if ((this.units != null) && (this.units.length >= 2) && (this.units[1] != null))
        this.info.values[14] = this.units[1].saveNode.values[0];
      else
        this.info.values[14] = -1;
      if ((this.units != null) && (this.units.length >= 3) && (this.units[2] != null))
        this.info.values[15] = this.units[2].saveNode.values[0];
      else
        this.info.values[15] = -1;
      this.info.values[16] = this.unitTotal;
    }
  }

  @Override
  final void loadSprite()
  {
    super.loadSprite();
    // spriteId -1 has no cache row, so only the base loading runs.
    if (this.spriteId == -1)
      return;
    if (frameCache[this.spriteId] == null)
      frameCache[this.spriteId] = new Object[GameData.spriteSheets[3][this.spriteId].getFrameTotal()];
    if (this.frameIndex != -1)
    {
      // Categories 1 and 2 fill the cache for three consecutive frames from the base frame, so
      // every upgrade stage shares one build. Example: frameIndex 12 at stage 3 gives base 10 and
      // fills frames 10, 11 and 12. The frame table must therefore hold three frames from that
      // base.
      if (frameCache[this.spriteId][this.frameIndex] == null)
        if (this.type == 6)
          frameCache[this.spriteId][this.frameIndex] = buildShapeTable();
        else if ((this.type == 1) || (this.type == 2))
        {
          // Cache every upgrade stage of this building
          frameCache[this.spriteId][(this.frameIndex - (this.stage - 1))] = buildShapeTable();
          frameCache[this.spriteId][(this.frameIndex - (this.stage - 1) + 1)] = buildShapeTable();
          frameCache[this.spriteId][(this.frameIndex - (this.stage - 1) + 2)] = buildShapeTable();
        }
        else
        {
          frameCache[this.spriteId][this.frameIndex] = buildShapeTable();
        }
    }
    else if ((this.animId != -1) && ((this.type == 5) || (this.type == 7)))
      frameCache[this.spriteId][0] = buildShapeTable();
  }

  /**
   * Draws only on the owner's map while objects are visible. Cases 10, 19 and 23 break out to the
   * final progress bar; every other case returns on its own.
   */
  @Override
  final void drawSprite()
  {
    if ((GameData.currentMap == this.ownerSide) && (GameData.objectsVisible))
    {
      switch (this.stateType)
      {
      case 2:
        if (this.mainSprite != null)
        {
          placeSprite(this.mainSprite, this.posX, this.posY);
          this.mainSprite.draw();
          if (this.sprite1 != null)
          {
            placeSprite(this.sprite1, this.posX + this.spriteOffsets[0], this.posY + this.spriteOffsets[1]);
            this.sprite1.draw();
          }
          if (this.sprite2 != null)
          {
            placeSprite(this.sprite2, this.posX + this.spriteOffsets[2], this.posY + this.spriteOffsets[3]);
            this.sprite2.draw();
          }
          if (this.sprite3 != null)
          {
            placeSprite(this.sprite3, this.posX + this.spriteOffsets[4], this.posY + this.spriteOffsets[5]);
            this.sprite3.draw();
          }
          if (this.sprite4 != null)
          {
            placeSprite(this.sprite4, this.posX + this.spriteOffsets[6], this.posY + this.spriteOffsets[7]);
            this.sprite4.draw();
          }
        }
        if (this.currentState == 5)
          drawPulse(this, true);
        drawProgressBar(this.posX, this.posY, this.footprint);
        return;
      case 3:
        if (this.mainSprite != null)
        {
          placeSprite(this.mainSprite, this.posX, this.posY);
          this.mainSprite.draw();
          if (this.sprite1 != null)
          {
            placeSprite(this.sprite1, this.posX + this.spriteOffsets[0], this.posY + this.spriteOffsets[1]);
            this.sprite1.draw();
          }
          if (this.sprite2 != null)
          {
            placeSprite(this.sprite2, this.posX + this.spriteOffsets[2], this.posY + this.spriteOffsets[3]);
            this.sprite2.draw();
          }
          if (this.sprite3 != null)
          {
            placeSprite(this.sprite3, this.posX + this.spriteOffsets[4], this.posY + this.spriteOffsets[5]);
            this.sprite3.draw();
          }
          if (this.sprite4 != null)
          {
            placeSprite(this.sprite4, this.posX + this.spriteOffsets[6], this.posY + this.spriteOffsets[7]);
            this.sprite4.draw();
          }
        }
        if (this.progressSprite != null)
        {
          drawProgressIcon();
          // Arming hasProgress here, after the first draw on map 0, is what lets hitTestUnit and
          // the collect tap react.
          if (!this.hasProgress)
            this.hasProgress = GameData.currentMap == 0;
        }
        return;
      case 4:
      case 25:
        // With currentState 4 the building is drawn 8 px higher, as a frame or else as its
        // animation. Otherwise a sprite takes priority over drawFrame with the anchor.
        if (this.currentState == 4)
        {
          if (this.frameIndex != -1)
            drawImage(this.image, this.frameIndex, this.posX, this.posY - 8, 0);
          else if (this.animId != -1)
          {
            placeSprite(this.sprite, this.posX, this.posY - 8);
            this.sprite.draw();
          }
        }
        else if (this.sprite != null)
        {
          GameObject.applyDisplayScale(this.sprite);
          placeSprite(this.sprite, this.posX, this.posY);
          this.sprite.draw();
        }
        else
        {
          GameObject.drawFrame(this.image, this.frameIndex, this.posX, this.posY, 0, false, this.anchor);
        }
        if (this.overlayEffect != null)
          drawOverlay();
        if (this.currentState == 5)
          drawPulse(this, false);
        drawUnitIcons();
        if (this.hasOverlay)
          this.overlaySprite.draw();
        if (this.progressSprite != null)
        {
          drawProgressIcon();
          if (!this.hasProgress)
            this.hasProgress = GameData.currentMap == 0;
        }
        return;
      case 7:
        drawImage(this.image, this.frameIndex, this.posX, this.posY, 0);
        if (this.overlayEffect != null)
          drawOverlay();
        if (this.currentState == 5)
          drawPulse(this, false);
        drawUnitIcons();
        drawProgressBar(this.posX, this.posY, this.footprint);
        if (this.hasOverlay)
          this.overlaySprite.draw();
        if (this.progressSprite != null)
        {
          drawProgressIcon();
          if (!this.hasProgress)
            this.hasProgress = GameData.currentMap == 0;
        }
        return;
      case 10:
        drawImage(this.image, this.frameIndex, this.posX, this.posY, 0);
        if (this.overlayEffect != null)
          drawOverlay();
        if (this.currentState == 5)
          drawPulse(this, false);
        break;
      case 11:
        drawImage(this.image, this.frameIndex, this.posX, this.posY, 0);
        if (this.overlayEffect != null)
          drawOverlay();
        if (this.hasOverlay)
          this.overlaySprite.draw();
        if (this.currentState == 5)
          drawPulse(this, false);
        if (this.progressSprite != null)
        {
          drawProgressIcon();
          if (!this.hasProgress)
            this.hasProgress = GameData.currentMap == 0;
        }
        return;
      case 19:
        drawImage(this.image, this.frameIndex, this.posX, this.posY, 0);
        break;
      case 21:
      case 22:
        drawImage(this.image, this.frameIndex, this.posX, this.posY, 0);
        if (this.progressSprite != null)
        {
          drawProgressIcon();
          if (!this.hasProgress)
            this.hasProgress = GameData.currentMap == 0;
        }
        return;
      case 23:
        drawImage(this.image, this.frameIndex, this.posX, this.posY, 0);
        break;
      default:
        return;
      }
      drawProgressBar(this.posX, this.posY, this.footprint);
    }
  }

  @Override
  public final byte getIdleAppearance()
  {
    return 2;
  }

  /**
   * Off map 0 it is always false; it scans the whole units array for any unit whose subtype is not
   * 49.
   */
  public final boolean hasNonSpecialUnit()
  {
    if (GameData.currentMap == 0)
    {
      for (int i = 0; i < this.units.length; i++)
        if ((this.units[i] != null) && (this.units[i].subtype != 49))
          return true;
      return false;
    }
    return false;
  }

  /**
   * Category 16 ignores taps. Inside the outer switch, break done skips the collect step, while
   * break finishCollect falls into it (sound 61 and state 12). Both routes then reach the
   * stateType 3 check, which finishes construction for any category.
   */
  public final void handleTap()
  {
    if (this.type != 16)
    {
      GameObject.select(this);
      done:
      {
        finishCollect:
        switch (this.type)
        {
        case 1:
        case 4:
        case 5:
        case 6:
        case 14:
        case 17:
          switch (this.stateType)
          {
          case 2:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.clearFocus();
            break;
          case 4:
            GameObject.openMenu(this);
            GameObject.closePopup();
            break;
          case 7:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.clearFocus();
            break;
          case 10:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.clearFocus();
            break;
          // On map 0 a finished job is collected; elsewhere the tap only clears focus.
          case 11:
            if (GameData.currentMap != 0)
            {
              GameObject.clearFocus();
              break;
            }
            break finishCollect;
          case 23:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.clearFocus();
            break;
          default:
            break;
          }
          break done;
        case 2:
          switch (this.stateType)
          {
          case 2:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break done;
            }
            GameObject.clearFocus();
            break done;
          case 4:
            break;
          // State 7 clears focus on a foreign map but still continues to the overlay and collect
          // logic, as state 4 does.
          case 7:
            if (GameData.currentMap != 0)
              GameObject.clearFocus();
            break;
          default:
            break done;
          }
          if (this.hasOverlay)
          {
            if (this.overlayMode == 0)
            {
              if (GameData.selectedSlot != -1)
              {
                // Move the selected creature in here
                GameData.playSound(35, false);
                // The creature leaves the selected slot of the first category 1 building, restarts
                // its timer here and pays its experience reward.
                CreatureActor creature = GameObject.findFirstOfType(1).units[GameData.selectedSlot];
                creature.onStateChanged((byte)4);
                addUnit(creature);
                creature.setContainer(this);
                creature.snapToBuilding();
                creature.startTimer();
                creature.startTime = GameData.currentTime;
                GameObject.findFirstOfType(1).removeUnit(GameData.selectedSlot);
                GameObject.placeCreature(creature, false, true);
                GameData.selectedSlot = -1;
                GameObject.clearFocus();
                applyBonus(1, creature.getReward(), this, this.footprint * 48, -48);
                int slot = 0;
                boolean known = false;
                // The discovery list is scanned up to its first null entry; a creature not found
                // there is appended in that null entry.
                for (; (slot < GameData.discoveredCreatures.length) && (GameData.discoveredCreatures[slot] != null); slot++)
                  if (GameData.discoveredCreatures[slot].uniqueId == creature.uniqueId)
                    known = true;
                if (!known)
                {
                  GameData.discoveredCreatures[slot] = creature;
                  if ((GameData.isRareType(creature.subtype)) && (GameData.socialEnabled))
                  {
                    GameData.prepareSocialPost();
                    if (GameData.isSocialConnected())
                      GameData.postDiscovery(creature.getName(false), creature.getPortraitId());
                  }
                  GameData.updateCollection();
                }
                GameData.onCreatureAdded(creature.subtype);
                GameData.updateQuest(0, 0);
                GameData.updateQuest(1, 0);
                GameData.updateQuest(2, 0);
                GameData.updateQuest(3, 0);
                GameData.updateQuest(7, 0);
                GameData.updateQuest(5, 0);
                GameData.updateQuest(6, 0);
                GameData.updateQuest(4, 0);
                GameData.updateQuest(8, 0);
                GameData.updateQuest(9, 0);
                GameData.updateQuest(10, 0);
                GameData.updateQuest(11, 0);
                GameData.triggerEvent(24, creature.subtype, -1, -1);
              }
              break done;
            }
            if (this.overlayMode == 1)
            {
              // The dragged creature changes habitat, and its full flag clears only if this
              // building is below capacity.
              GameData.draggedCreature.getBuilding().removeUnit(GameData.selectedSlot);
              if (this.collected < getMaxCount())
                GameData.draggedCreature.storageFull = false;
              addUnit(GameData.draggedCreature);
              GameData.draggedCreature.setContainer(this);
              GameObject.placeCreature(GameData.draggedCreature, false, true);
              GameData.selectedSlot = -1;
              GameObject.clearFocus();
            }
            break done;
          }
          GameObject.closePopup();
          if (GameData.draggedCreature != null)
          {
            GameObject.placeCreature(GameData.draggedCreature, false, true);
            GameData.selectedSlot = -1;
          }
          if (this.hasProgress)
          {
            int specialCount = CreatureActor.countSpecialCreatures(49);
            // Stored time pays gems per whole day (86400000 ms) for each subtype 49 creature.
            // Example: 2.5 days and 3 creatures pay 60 gems, remove two days and keep the half
            // day. Otherwise the stored yield is paid as coins.
            if ((specialCount > 0) && (GameData.playerData.values[14] >= 86400000))
            {
              // Bonus per whole day stored
              int days = GameData.playerData.values[14] / 86400000;
              applyBonus(3, specialCount * 10 * days, this, this.footprint * 48, -48);
              if (GameData.playerData.values[14] >= 86400000)
                GameData.playerData.values[14] -= days * 86400 * 1000;
              CreatureActor.releaseSpecialCreatures(49);
            }
            else
            {
              GameData.triggerEvent(36, getCollected(), this.subtype, -1);
              reportCollect();
            }
            clearProgressIcon();
            break done;
          }
          GameObject.openMenuWith(this, true);
          break done;
        case 3:
          switch (this.stateType)
          {
          case 2:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.clearFocus();
            break;
          case 4:
            if (this.hasOverlay)
            {
              if (this.overlayMode == 2)
              {
                // The parent's old slot is disabled, so its home keeps a place reserved;
                // returnPairedUnits clears one disabled bit when the parent comes back.
                GameData.draggedCreature.getBuilding().removeUnit(GameData.selectedSlot);
                GameData.draggedCreature.getBuilding().disableSlot(GameData.selectedSlot);
                addUnit(GameData.draggedCreature);
                GameData.draggedCreature.setContainer(this);
                GameObject.refreshSelection(false);
                GameData.selectedSlot = -1;
                GameObject.clearFocus();
              }
              break;
            }
            GameObject.openMenu(this);
            break;
          // Pairing timer done: this tap starts state 24, which creates the offspring.
          case 22:
            GameData.playSound(71, false);
            clearProgressIcon();
            onStateChanged((byte)24);
            break;
          case 23:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.clearFocus();
            break;
          case 25:
            GameObject.openMenu(this);
            break;
          default:
            break;
          }
          break done;
        case 7:
          switch (this.stateType)
          {
          case 2:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.cancelSelection();
            break;
          case 4:
            GameObject.openMenu(this);
            GameObject.closePopup();
            // The daily bonus pays 5000 cash when player value 15 is 0, then sets that value to
            // 86400000.
            if (GameData.playerData.values[15] == 0)
            {
              // Daily bonus
              GameData.playerData.values[15] = 86400000;
              applyBonus(2, 5000, this, this.footprint * 48, -48);
              clearProgressIcon();
              GameData.trackCoins = "INT:0";
              GameData.trackCash = "INT:5000";
              GameData.trackLevel = new StringBuffer("INT:").append(GameData.playerData.values[7]).toString();
              GameData.trackEvent(115452, GameData.trackCoins, GameData.trackCash, "115477", "INT:0", GameData.trackLevel);
            }
            break;
          case 7:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.cancelSelection();
            break;
          case 10:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.cancelSelection();
            break;
          case 11:
            break finishCollect;
          case 23:
            if (GameData.currentMap == 0)
            {
              GameObject.openMenu(this);
              break;
            }
            GameObject.cancelSelection();
            break;
          default:
            break;
          }
          break done;
        case 8:
          if (GameData.currentMap == 0)
          {
            // Category 8 opens its menu unless the tile kind at its tile index is 1.
            if (GameObject.getTileKind(GameObject.getTileIndex(this.posX, this.posY)) != 1)
            {
              GameObject.openMenu(this);
              break done;
            }
            GameObject.clearFocus();
            break done;
          }
          GameObject.clearFocus();
          break done;
        case 10:
          if (GameData.currentMap == 0)
          {
            // A tap in state 21 removes the obstacle through state 20.
            if (this.stateType == 21)
            {
              clearProgressIcon();
              onStateChanged((byte)20);
              break done;
            }
            if (!this.suppressed)
              GameObject.openMenu(this);
            break done;
          }
          GameObject.clearFocus();
          break done;
        default:
          break done;
        }
        // A finished job was tapped: collect it
        GameData.playSound(61, false);
        clearProgressIcon();
        onStateChanged((byte)12);
      }
      // Finishing construction pays getReward as experience, returns the building to state 4 and
      // opens the menu automatically when player value 10 is 1. Off map 0 the selection is
      // cancelled.
      if (this.stateType == 3)
      {
        if (GameData.currentMap == 0)
        {
          setAppearance((byte)2);
          applyBonus(1, getReward(), this, this.footprint * 48, -48);
          GameData.triggerEvent(33, this.type, this.subtype, -1);
          if (GameData.playerData.values[10] == 1)
            GameObject.openMenu(this);
          clearProgressIcon();
          onStateChanged((byte)4);
          GameData.trackCoins = "INT:0";
          GameData.trackCash = "INT:0";
          String reward = new StringBuffer("INT:").append(getReward()).toString();
          GameData.trackLevel = new StringBuffer("INT:").append(GameData.playerData.values[7]).toString();
          GameData.trackEvent(115452, GameData.trackCoins, GameData.trackCash, "128209", reward, GameData.trackLevel);
        }
        else
        {
          GameObject.cancelSelection();
        }
      }
    }
  }

  /**
   * Hides the icon and disarms hasProgress, so hitTestUnit misses until the icon is drawn again on
   * map 0.
   */
  public final void clearProgressIcon()
  {
    this.progressSprite = null;
    this.hasProgress = false;
  }

  /**
   * Draws the same extras update advances for these two cases. Category 10 extras are not
   * drawn here.
   */
  public final void flushExtras()
  {
    if ((((this.type == 2) && (this.stateType == 4)) || ((this.type == 3) && (this.stateType == 23))) && (this.extraSprites != null))
      for (int i = 0; i < this.extraSprites.length; i++)
        if (this.extraSprites[i] != null)
          this.extraSprites[i].draw();
  }

  /**
   * State 2 gives 2, state 5 gives 3, and state 4 gives 5, 6 or 7, or 4 for category 10, depending
   * on category. State 1 and unlisted categories return the cached value, and other states return
   * -1 without caching. Example: category 8 subtype 17 in state 4 gives 7.
   */
  public final int currentTileKind()
  {
    switch (this.stateType)
    {
    case 1:
      break;
    case 2:
      this.tileKind = 2;
      break;
    case 4:
      switch (this.type)
      {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 14:
      case 16:
      case 17:
        this.tileKind = 5;
        return this.tileKind;
      case 8:
        this.tileKind = isSpecialType() ? 7 : 6;
        return this.tileKind;
      case 10:
        this.tileKind = 4;
        return this.tileKind;
      default:
        return this.tileKind;
      }
    case 5:
      this.tileKind = 3;
      break;
    default:
      return -1;
    }
    return this.tileKind;
  }

  public final int getSlotCount()
  {
    return this.slotCount;
  }

  /**
   * Clears only the lowest set bit among the first slotCount bits. Example: mask 0110 becomes
   * 0100.
   */
  public final void clearDisabledBit()
  {
    for (int i = 0; i < this.slotCount; i++)
      if ((this.disabledMask >> i & 0x1) > 0)
      {
        this.disabledMask = ~(1 << i) & this.disabledMask;
        break;
      }
  }

  /**
   * Only categories 1, 2 and 3 can take units, and disabled slots count as taken. Example: 3
   * slots, 1 unit and 1 disabled slot gives 2 < 3, so true.
   */
  public final boolean canAddUnit()
  {
    boolean canAdd = false;
    if (((this.type == 2) || (this.type == 1) || (this.type == 3)) && (this.unitTotal < this.slotCount))
    {
      int disabled = 0;
      for (int j = 0; j < this.slotCount; j++)
        if ((this.disabledMask >> j & 0x1) > 0)
          disabled++;
      if (this.unitTotal + disabled < this.slotCount)
        canAdd = true;
    }
    return canAdd;
  }

  /**
   * A building that houses units (categories 1, 2 and 3) is available while canAddUnit allows one
   * more; any other building is always available.
   */
  public final boolean isAvailable()
  {
    return ((this.type != 1) && (this.type != 2) && (this.type != 3)) || canAddUnit();
  }

  /**
   * The one-shot effect 40 that also marks objects appearing and leaving, over the building.
   */
  public final void playSelectEffect()
  {
    GameObject.createDecoration(this.posX + 48, this.posY - 24, 40, 0, true, -1, true, 1, true);
  }

  public final boolean hasUnits()
  {
    return this.unitTotal > 0;
  }

  /**
   * True only for category 4 in a state other than 7, 9, 10, 11 or 12; every other category is
   * never busy.
   */
  public final boolean isBusy()
  {
    return (this.type == 4) && (this.stateType != 7) && (this.stateType != 9) && (this.stateType != 10) && (this.stateType != 11) && (this.stateType != 12);
  }

  /**
   * Table 3 holds one capacity column per stage, starting at column 35 for stage 1.
   */
  public final int getMaxCount()
  {
    return GameData.toCapacity(((int[][])GameData.tables[3])[this.subtype][this.stage + 35 - 1]);
  }

  /**
   * Caps the stored amount at the stage capacity. As a side effect it flags every housed unit's
   * storage as full once the cap is reached, which is why update calls it without using the
   * result.
   */
  public final int getCollected()
  {
    int amount = this.collected;
    if (amount >= getMaxCount())
    {
      amount = getMaxCount();
      for (int j = 0; j < this.slotCount; j++)
        if (this.units[j] != null)
          this.units[j].storageFull = true;
    }
    return amount;
  }

  /**
   * Pays the capped yield as coins, after sending the tracking event with that amount, then resets
   * the stored yield and the unit flags.
   */
  public final void reportCollect()
  {
    int amount = getCollected();
    GameData.trackCoins = new StringBuffer("INT:").append(amount).toString();
    GameData.trackCash = "INT:0";
    GameData.trackLevel = new StringBuffer("INT:").append(GameData.playerData.values[7]).toString();
    GameData.trackEvent(115452, GameData.trackCoins, GameData.trackCash, "115453", "INT:0", GameData.trackLevel);
    applyBonus(0, amount, this, this.footprint * 48, -48);
    resetUnitFlags();
  }

  /**
   * State 18 chains to 19, which starts the timer toward state 21.
   */
  public final void requestStage()
  {
    onStateChanged((byte)18);
  }

  /**
   * Only pair slots 0 and 1 are returned. Each parent leaves this building, clears one disabled
   * bit in its home, is re-added to the lowest free slot there and is rebound to it. Full flags
   * are cleared first for every housed unit.
   */
  public final void returnPairedUnits()
  {
    for (int i = 0; i < this.slotCount; i++)
      if (this.units[i] != null)
        this.units[i].storageFull = false;
    if (this.units[0] != null)
    {
      CreatureActor creature = this.units[0];
      creature.getBuilding().removeUnit(0);
      creature.getHomeBuilding().clearDisabledBit();
      creature.getHomeBuilding().addUnit(creature);
      creature.setContainer(creature.getHomeBuilding());
    }
    if (this.units[1] != null)
    {
      CreatureActor creature = this.units[1];
      creature.getBuilding().removeUnit(1);
      creature.getHomeBuilding().clearDisabledBit();
      creature.getHomeBuilding().addUnit(creature);
      creature.setContainer(creature.getHomeBuilding());
    }
  }

  public final boolean canUpgrade()
  {
    return (this.hasUpgrade) && (this.stage < this.maxStage);
  }

  /**
   * A shorter layout than saveInfo's: state, times in seconds, expiry, drawn, position and tile,
   * each one index lower; stage and units are not stored. loadFromInfo reads it back.
   */
  public final void saveNetInfo()
  {
    if ((this.info != null) && (GameData.gameState != 3))
    {
      this.info.values[2] = this.stateType;
      this.info.values[3] = (int)this.elapsed / 1000;
      this.info.values[4] = (int)((this.startTime - GameData.currentTime) / 1000L);
      this.info.values[5] = (int)(this.duration / 1000L);
      this.info.values[6] = this.expiryState;
      this.info.values[7] = this.expiryAppearance;
      this.info.values[8] = (this.drawn ? 1 : 0);
      this.info.values[9] = this.posX;
      this.info.values[10] = this.posY;
      this.info.values[11] = GameObject.tileColAt(this.posX + 48, this.posY);
      this.info.values[12] = GameObject.pixelToRow(this.posX + 48, this.posY);
    }
  }

  public final void refreshInfo()
  {
    GameData.showInfo(this.subtype);
  }
}
