/*
 * Keeps the game's map objects in static slot groups and drives them. Objects are filed in
 * objectSlots by map and kind group and mirrored for the current map in the flat activeObjects
 * pool. Their footprints are packed into GameData.tileGrid, where placement and path walking test
 * tiles. Pointer input runs from handleInput through handlePointerDown, findObjectAt and the mode
 * switch (0 browse, 1 move an existing building, 2 place a new one) into selected, dropBlocked and
 * the scroll fields, which updateScroll, updateCameraMove and paint then read. Instance methods
 * give each object its timer, appearance, sprite and per-frame movement. initSlots must run for a
 * map before addToSlot can file objects there.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import platform.ui.graphics.Canvas;

/**
 * Base type of the map objects. Building and CreatureActor instances are cast from it, while
 * critters, walkers, flyers, projectiles and effects are plain instances told apart by type.
 * slotCapacities comes from Statics.
 */
public class GameObject implements Statics, Constants {

    /**
     * Flat pool of the current map's objects, sized in initSlots to the sum of all slot
     * capacities. addToSlot puts an object at the first null entry and records that index in
     * poolIndex, so removal can clear the entry without searching.
     */
    public static GameObject[] activeObjects;
    /**
     * Snapshot of activeObjects taken by cacheActiveObjects and re-filed by restoreCachedObjects.
     * It has the same length as activeObjects, so the copy is index for index.
     */
    public static GameObject[] cachedObjects;
    /**
     * Number of pool entries in use: addToSlot raises it and removeFromSlots and clearSlotGroup
     * lower it, but only for objects of the current map.
     */
    private static int activeCount = 0;
    /**
     * Building currently shown with appearance 5 after setSelected, cleared by clearFocus. In mode
     * 1 a press picks this building to move in preference to hit testing under the pointer.
     */
    public static Building focusedObject;

    /**
     * Slots indexed [map][group][slot], 12 maps by 8 groups. The group is the object's kind: 0
     * creatures, 1 buildings, 2 units from createUnit, 3 critters, 4 effects, 5 walkers, 6 flyers,
     * 7 projectiles. The innermost arrays are created by initSlots.
     */
    public static GameObject[][][] objectSlots = new GameObject[12][8][];
    /**
     * Occupied entries per [map][group], kept in step with objectSlots by addToSlot,
     * removeFromSlots and clearSlotGroup.
     */
    private static int[][] slotCounts = new int[12][8];

    /**
     * Master switch for handleInput; while false no touch is processed at all.
     */
    private static boolean inputEnabled = true;

    /**
     * Set when a press is handled and required for drag and release handling, so a release without
     * a tracked press is ignored. Cleared on release and when Building.updateRewards takes the
     * input.
     */
    private static boolean touchActive = false;

    /**
     * Input mode: 0 browse the map, 1 move an existing building, 2 place a newly created one.
     * setMode changes it and also switches the HUD.
     */
    static byte mode = 0;
    private static int modeIdle = 0;
    /**
     * Style number that drawGridCursor paints with its second colour pair; paint passes it while
     * dropBlocked is set.
     */
    private static int blockedStyle = 1;
    private static int stateSelectable = 1;
    private static int stateTargetable = 2;
    /**
     * Combines the two state bits, giving 3.
     */
    private static int mainSelectMask = stateSelectable | stateTargetable;

    /**
     * Building being moved (mode 1) or placed (mode 2). Modes 1 and 2 draw it at its current
     * position on top of the scene and confirm, sell, commit and cancel act on it.
     */
    public static Building selected;
    /**
     * Building whose placement confirmPlacement finished last.
     */
    public static Building lastSelected;

    /**
     * Set when a press already counted as a tap on a critter. The next release, or the next
     * findObjectAt call, clears it and does nothing else, so one touch does not tap twice.
     */
    private static boolean skipNextTap = false;
    /**
     * Set when a press lands near a flyer. It suppresses the pressed tile tag and makes the next
     * release, or findObjectAt call, do nothing.
     */
    private static boolean skipNextRelease = false;

    /**
     * Phase in degrees of the flyers' vertical wobble. It is static, so every flyer update
     * advances the same angle.
     */
    private static int rotationAngle = 0;

    /**
     * Tile column and row under the pointer one event earlier; hasMoved compares them with tileX
     * and tileY to detect a crossing into another tile.
     */
    private static int prevTileX;
    private static int prevTileY;
    /**
     * tileX holds a tile column and tileY a tile row, not pixels, as computed by tileColAt and
     * tileRowAt in shiftTileHistory.
     */
    private static int tileX;
    private static int tileY;
    /**
     * Position the moved building had when it was picked up; cancelMove puts it back there.
     */
    private static int selectedPosX;
    private static int selectedPosY;
    /**
     * Tile reference point under the press in view coordinates. A release in mode 1 or 2 moves the
     * object only when it snaps to this same point, which makes it a tap rather than a drag.
     */
    private static int selectedScreenX;
    private static int selectedScreenY;

    /**
     * Frame time at which holdX and holdY were last written; recordHoldPosition updates them at
     * most once per 50 ms.
     */
    private static long lastHoldTime;

    /**
     * One-entry arrays; only index 0 is read or written.
     */
    private static int[] holdX = new int[1];

    private static int[] holdY = new int[1];

    /**
     * Whether the press began on the selected building. In modes 1 and 2 a drag then moves the
     * building instead of scrolling, and the release skips the fling. The release resets it.
     */
    private static boolean pointerOverSelected;

    /**
     * World position and footprint of the placement cursor, set by setCursorTile and read by
     * drawGridCursor.
     */
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int cursorFootprint;
    /**
     * Sprite for the placement cursor, created on first draw from sheet 43 of sprite set 3.
     */
    public static Unit gridCursor;
    /**
     * True when the selected building's footprint at its current position meets an off-grid or
     * occupied tile; paint then draws the cursor in the blocked style.
     */
    public static boolean dropBlocked;

    /**
     * Camera shift that updateScroll applies on each call; it decays toward zero at scrollSpeedX
     * and scrollSpeedY.
     */
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    /**
     * Milliseconds since the decay speed was last doubled; every scrollInterval the speed doubles
     * on each axis that still has an offset.
     */
    private static int scrollTimer = 0;
    private static int scrollInterval = 50;
    /**
     * scrollStep scales the decay speed and scrollRange sets both the minimum gesture length and
     * the size of the offset in setScrollVelocity.
     */
    private static int scrollStep = 4;
    private static int scrollRange = 18;
    /**
     * Edge the dragged building is near: X is 1 at the left and 2 at the right, Y is 4 at the top
     * and 8 at the bottom, 0 when clear of the margin.
     */
    private static int scrollDirX;
    private static int scrollDirY;

    /**
     * Extent of the current touch in raw touch coordinates. A span of 15 or more on either axis
     * sets dragMoved.
     */
    private static int dragMinX;
    private static int dragMaxX;

    private static int dragMinY;

    private static int dragMaxY;

    /**
     * Output of computeDragTarget: the position of a building whose footprint is centred on the
     * pointer tile.
     */
    private static int resultX;
    private static int resultY;

    /**
     * Camera glide state: moveState 0 starts a move, 1 runs it, 3 is idle with the endpoints reset
     * to -1. moveProgress counts milliseconds toward moveDuration.
     */
    private static int moveDuration = 400;
    private static byte moveState = 3;
    private static int moveProgress = 0;
    private static int moveAccum = 0;
    private static int moveStartX = -1;
    private static int moveStartY = -1;
    private static int moveTargetX = -1;
    private static int moveTargetY = -1;
    /**
     * While a building is placed or moved, cameraTargetX and cameraTargetY hold the screen
     * position of its footprint centre after zoom; endPlacement resets them.
     */
    public static boolean cameraMoving = false;
    public static int cameraTargetX = 0;
    public static int cameraTargetY = 0;
    /**
     * Set once the touch has spread 15 or more units; a release then counts as a drag, not a tap.
     */
    private static boolean dragMoved;

    /**
     * Index into sprite set 3; -1 means no sheet has been chosen.
     */
    int spriteId = -1;

    Unit sprite;

    /**
     * Sheet used for static frames (frameIndex) and, once loadSprite runs, also for the animated
     * sprite.
     */
    AnimationFrames image;

    /**
     * Object type. 11 critter, 12 effect, 13 walker, 15 flyer, 17 projectile; type 0 objects are
     * cast to CreatureActor; the other types read definition tables through getTableIndex.
     */
    byte type;

    /**
     * World position in full-scale units; drawing halves it in half-scale. For buildings it is the
     * footprint's reference point on the tile grid.
     */
    int posX;

    int posY;

    /**
     * Screen position of an effect: set to posX and posY at creation and recomputed by
     * alignToAnchor when the effect is anchored.
     */
    private int drawX;

    private int drawY;

    /**
     * Projectile path endpoints; update moves the sprite between them.
     */
    private int startX;

    private int startY;

    private int endX;

    private int endY;

    /**
     * Movement per update call, set by setDirection for critters and walkers and by update itself
     * for flyers.
     */
    private int velocityX;

    private int velocityY;

    /**
     * Row of the definition table for this object's type.
     */
    byte subtype;

    /**
     * Game state of the object. The code here treats 1 as awaiting removal, 2 and 4 as states
     * whose footprint is written to the grid, and 5 as being moved.
     */
    byte stateType;

    /**
     * Taps taken by a critter or flyer; the fourth tap removes it.
     */
    private byte progress = 0;

    /**
     * Index in the object's slot group; setTileState packs it into the upper 16 bits of each
     * footprint tile.
     */
    int slotIndex;

    /**
     * Map the object belongs to. Critters, walkers, flyers and projectiles move only while it
     * equals GameData.currentMap, and findFirstOfType requires the match.
     */
    int ownerSide;

    /**
     * Index of this object in activeObjects, valid only while it is filed on the current map.
     */
    private int poolIndex;

    /**
     * Frame of image drawn for objects without an animated sprite.
     */
    int frameIndex = -1;

    /**
     * Animation of the sprite, -1 for none; for flyers 0 travels right and 1 travels left.
     */
    int animId = -1;

    /**
     * Projectile time in milliseconds within one pass of its path; wraps to 0 after the cycle
     * length.
     */
    private int phase;

    /**
     * Milliseconds an effect with a stats[4] lifetime has existed.
     */
    private int lifeFrames;

    /**
     * Lifetimes in milliseconds: a critter 10000, a walker 120000, a flyer 30000; update removes
     * the object when its timer runs out.
     */
    private int lifeTimer = 10000;

    private int walkerLifeTimer = 120000;

    private int flyerLifeTimer = 30000;

    /**
     * Heading 1 to 4 as set by setDirection; 0 stops the movement code.
     */
    private int direction;

    /**
     * Set by drawProgressBar and saved as 1 or 0 in the object's record.
     */
    boolean drawn;

    /**
     * Timer fields in milliseconds: startTime is when the timer began, elapsed is refreshed by
     * checkTimer and duration is the length.
     */
    long startTime;

    long elapsed;

    /**
     * Appearance applied at expiry; 99 means leave the appearance unchanged.
     */
    byte expiryAppearance;

    /**
     * Duration rounded by computeDuration; drawProgressBar measures the time left from it.
     */
    long remainingTime = 0L;

    /**
     * State entered at expiry; -1 means no state change.
     */
    byte expiryState;

    long duration;

    /**
     * State that commitMove and cancelMove return the building to.
     */
    byte idleState;

    /**
     * Sort key from updateSortKey: posY in the high bits and posX in the low 10.
     */
    int tileKey;

    /**
     * Visibility from updateVisibility: 0 unknown, 1 on screen, 2 off screen.
     */
    int hitState = 0;

    /**
     * Per-object parameters. Effects use [0] sprite index, [1] frame, [3] animated, [4] lifetime,
     * [5] use sprite set 1, [7] end with the animation, [8] anchored.
     */
    private int[] stats;

    /**
     * Offset added to posX and posY to get drawX and drawY in initObject.
     */
    private int offsetX;

    private int offsetY;

    /**
     * Current appearance; setAppearance compares against it to decide whether to invalidate.
     */
    protected byte currentState;

    boolean active;

    /**
     * Slot group index used by addToSlot and removeFromSlots. It stays -1 until the creating
     * method sets it, so it must be set before addToSlot runs.
     */
    private int kind = -1;

    /**
     * Screen rectangle as left, top, right, bottom, filled by updateVisibility.
     */
    private int[] hitBox = new int[4];

    public CreatureActor target;

    /**
     * Takes a view-space point, adds the camera and moves the current tile column and row into the
     * previous pair before storing the new one; hasMoved reads the pair.
     */
    private static void shiftTileHistory(int x, int y) {
        prevTileX = tileX;
        prevTileY = tileY;
        tileX = tileColAt(GameData.cameraX + x, GameData.cameraY + y);
        tileY = tileRowAt(GameData.cameraX + x, GameData.cameraY + y);
    }

    /**
     * Keeps the hold sample at most once per 50 ms of GameData.frameTime; since handlePointerDown
     * zeroes lastHoldTime, the sample at a press is taken as soon as frameTime exceeds 50.
     */
    private static void recordHoldPosition(int x, int y) {
        if (lastHoldTime + 50L < GameData.frameTime) {
            lastHoldTime = GameData.frameTime;
            holdX[0] = x;
            holdY[0] = y;
        }
    }

    /**
     * Returns the front-most tappable object at a view point. sortedObjects is scanned from the
     * end, which paint draws last, so the object on top wins; overlay objects are tried
     * afterwards. A pending skip flag is consumed instead and gives null.
     */
    private static Building findObjectAt(int x, int y) {
        if (skipNextTap) {
            skipNextTap = false;
            return null;
        }
        if (skipNextRelease) {
            skipNextRelease = false;
            return null;
        }
        for (int i = GameData.sortedCount - 1; i >= 0; i--) {
            if (GameData.sortedObjects[i] == null) {
                continue;
            }
            GameObject go = GameData.sortedObjects[i];
            // Creatures, critters, flyers, walkers and projectiles are excluded; every other
            // object is cast to Building and tested against its bounds, its shape and its unit.
            if (go.type != 0 && go.type != 11 && go.type != 15 && go.type != 13 && go.type != 17
                    && (((Building) go).containsPoint(x, y) || ((Building) go).hitTestShape(x, y) || ((Building) go).hitTestUnit(x, y))) {
                return (Building) go;
            }
        }

        for (int i = 0; i < GameData.overlayCount; i++) {
            if (GameData.overlayObjects[i] == null) {
                continue;
            }
            GameObject go = GameData.overlayObjects[i];
            if (((Building) go).hitTestShape(x, y) || ((Building) go).hitTestUnit(x, y)) {
                return (Building) go;
            }
        }

        return null;
    }

    /**
     * Goes through one kind group of one map (slots are indexed [map][group]). An object off the
     * grid is hidden and locked. An object on a kind-1 tile is hidden, and also locked when the tag
     * is 253. Otherwise its footprint is written back to the grid for states 2 and 4.
     */
    private static void updateSlotStates(int group, int map) {
        for (int i = 0; i < objectSlots[map][group].length; i++) {
            Building building = (Building) objectSlots[map][group][i];
            if (building == null) {
                continue;
            }
            // A negative index means the reference point lies off the grid.
            int tileIndex = getTileIndex(building.posX, building.posY);
            if (tileIndex < 0) {
                building.suppressed = true;
                building.locked = true;
                continue;
            }
            building.locked = false;
            // getTileFlags gives -1 for an empty or off-grid tile, and -1 has low byte 255, so
            // such tiles fall through to the unsuppressed branch.
            int flags = getTileFlags(tileIndex);
            // tile flags: low byte is the tile kind, the upper 16 bits a tag
            int tag = flags >> 16 & 0xffff;
            if ((flags & 0xff) == 1) {
                if (tag == 253) {
                    building.locked = true;
                }
                building.suppressed = true;
                continue;
            }
            building.suppressed = false;
            // State 2 writes tile kind 2; state 4 writes the kind the building reports; other
            // states leave the grid unchanged.
            if (building.stateType == 2) {
                setTileState(building.posX, building.posY, 2, building.slotIndex, building.footprint);
                continue;
            }
            if (building.stateType == 4) {
                setTileState(building.posX, building.posY, building.currentTileKind(), building.slotIndex, building.footprint);
            }
        }

    }

    /**
     * Converts a press from screen to world. In half-scale, touch and camera are doubled, then the
     * touch is divided by the zoom. Example: zoomPercent 50 and touch x 100 give viewX = 200.
     * viewX/viewY are relative to the view, worldX/worldY add the camera.
     */
    static void handlePointerDown(int x, int y) {
        int cameraX = GameData.cameraX;
        int cameraY = GameData.cameraY;
        // The drag bounds are kept in raw touch coordinates, before the half-scale doubling,
        // because handleInput compares them with raw touch positions.
        dragMoved = false;
        dragMinX = x;
        dragMaxX = x;
        dragMinY = y;
        dragMaxY = y;
        if (GameData.halfScale) {
            x <<= 1;
            y <<= 1;
            cameraX <<= 1;
            cameraY <<= 1;
        }
        int viewX = (x * 100) / GameData.zoomPercent;
        int viewY = (y * 100) / GameData.zoomPercent;
        shiftTileHistory(viewX, viewY);
        // Zeroing lastHoldTime makes recordHoldPosition accept the press position.
        lastHoldTime = 0L;
        for (int i = 0; i <= 0; i++) {
            holdX[i] = -1;
            holdY[i] = -1;
        }

        recordHoldPosition(viewX, viewY);
        selectedScreenX = snapToTileX(viewX, viewY);
        selectedScreenY = snapToTileY(viewX, viewY);
        int worldX = viewX + cameraX;
        int worldY = viewY + cameraY;
        // With input locked the press still updates the tile history and the snapped press point,
        // so a later release compares against fresh values.
        if (GameData.inputLocked) {
            return;
        }
        switch (mode) {
            default:
                break;

            case 0:
                // Critters and flyers are tested front to back, the top one first; the first hit
                // handles the press and returns.
                for (int i = GameData.sortedCount - 1; i >= 0; i--) {
                    GameObject go = GameData.sortedObjects[i];
                    if (GameData.sortedObjects[i] != null) {
                        if (go.type == 11) {
                            GameObject tapped = GameData.sortedObjects[i];
                            int frameX = tapped.sprite.sheet.getFrameOffsetX(tapped.sprite.animation, tapped.sprite.getCurrentFrame());
                            int frameY = tapped.sprite.sheet.getFrameOffsetY(tapped.sprite.animation, tapped.sprite.getCurrentFrame());
                            int frameWidth = tapped.sprite.sheet.getFrameWidth(tapped.sprite.getCurrentFrame());
                            int frameHeight = tapped.sprite.sheet.getFrameHeight(tapped.sprite.getCurrentFrame());
                            if (GameData.halfScale) {
                                frameX >>= 1;
                                frameY >>= 1;
                                frameWidth >>= 1;
                                frameHeight >>= 1;
                            }
                            // Box centred on the sprite's draw point using the current frame's
                            // offset and size, halved in half-scale.
                            if (GameData.isPointInRect(viewX, viewY, new int[]{
                                    frameX + tapped.sprite.x - (frameWidth >> 1), frameY + tapped.sprite.y - (frameHeight >> 1), frameWidth, frameHeight
                            })) {
                                Building.spawnCollectIcon(tapped, 0, 5);
                                tapped.progress++;
                                GameData.tapCount++;
                                GameData.updateQuest(29, 0);
                                GameData.updateQuest(30, 0);
                                // The fourth tap removes the critter with its vanish effect and
                                // lowers GameData.tappableCount.
                                if (tapped.progress >= 4) {
                                    removeWithEffect(tapped);
                                }
                                // The release of this same touch must not also act, for example as
                                // a map tap.
                                skipNextTap = true;
                                return;
                            }
                        } else if (go.type == 15 && !GameData.isMenuOpen()) {
                            GameObject flyer = GameData.sortedObjects[i];
                            // The outer test with double width and triple height catches near
                            // misses: the press clears focus and swallows the release even when
                            // the inner box is missed.
                            if (hitTestSprite(flyer, viewX, viewY, 2, 3)) {
                                clearFocus();
                                skipNextRelease = true;
                                if (hitTestSprite(flyer, viewX, viewY, 1, 1)) {
                                    // The bonus is column 3 of level table 0 at the row for the
                                    // player level in playerData.values[7], scaled by
                                    // GameData.scaleReward.
                                    Building.applyBonus(0, GameData.scaleReward(GameData.getLevelTable(0)[GameData.playerData.values[7] - 1][3]), flyer, 0, 0);
                                    flyer.progress++;
                                    GameData.playSound(78, false);
                                    GameData.bonusStreak = 0;
                                    GameData.tapCount++;
                                    GameData.triggerEvent(38, flyer.progress, -1, -1);
                                    GameData.updateQuest(29, 0);
                                    GameData.updateQuest(30, 0);
                                    // Tracked values are formatted as strings of the form "INT:"
                                    // followed by the number.
                                    GameData.trackCoins = new StringBuffer("INT:").append(GameData.scaleReward(GameData.getLevelTable(0)[GameData.playerData.values[7] - 1][3])).toString();
                                    GameData.trackLevel = new StringBuffer("INT:").append(GameData.playerData.values[7]).toString();
                                    GameData.logEvent(115466, GameData.trackCoins, GameData.trackLevel);
                                    if (flyer.progress >= 4) {
                                        removeFlyer(flyer);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }

                // A press on a kind-1 tile records its tag byte as GameData.pressedTileTag; a drag
                // or the release resets it to -1.
                int flags = getTileFlagsAt(worldX, worldY);
                if (flags != -1 && !skipNextRelease) {
                    int tag = flags >> 16 & 0xffff;
                    if ((flags & 0xff) == 1) {
                        GameData.pressedTileTag = (byte) tag;
                    }
                }
                break;

            case 1:
                selectedScreenX = snapToTileX(viewX, viewY);
                selectedScreenY = snapToTileY(viewX, viewY);
                if (selected == null) {
                    // focusedObject takes priority, so a building selected from a menu is moved
                    // even when the press is elsewhere.
                    Building building = focusedObject != null ? focusedObject : findObjectAt(viewX, viewY);
                    if (building != null) {
                        selected = building;
                        setCursorTile(building.posX, selected.posY, selected.footprint);
                        // State 5 marks the building as being moved; refreshStateObjects puts a
                        // building still in state 5 back to 4.
                        selected.onStateChanged((byte) 5);
                        selectedPosX = selected.posX;
                        selectedPosY = selected.posY;
                        dropBlocked = false;
                        // Removing the building's own footprint from the grid keeps
                        // isFootprintBlocked from reporting its old tiles as occupied while it
                        // moves.
                        clearTileState(selected.posX, selected.posY, selected.footprint);
                        setCursorTile(selected.posX, selected.posY, selected.footprint);
                        startCursorTracking(selected);
                    }
                }
                break;

            case 2:
                selectedScreenX = snapToTileX(viewX, viewY);
                selectedScreenY = snapToTileY(viewX, viewY);
                break;
        }
        Building building = selected;
        // Decided for every mode once the press is handled; the drag and release code in modes 1
        // and 2 reads it.
        pointerOverSelected = building != null && (building.containsPoint(viewX, viewY) || building.hitTestShape(viewX, viewY) || building.hitTestUnit(viewX, viewY));
    }

    /**
     * Turns a gesture vector into a short fling. The offset points against the gesture and decays
     * in updateScroll. Example: dx 30, dy 40 give length 50, speeds 2 and 3, offsets -10 and -14.
     * With scrolling locked the previous values stay.
     */
    private static void setScrollVelocity(int dx, int dy) {
        if (GameData.scrollLocked) {
            return;
        }
        scrollTimer = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        int length = GLLib.sqrt(dx * dx + dy * dy);
        // Below scrollRange (18) the gesture counts as a tap and leaves speed and offset at zero.
        // Dividing by length puts the offset at about 18 units along the gesture direction.
        if (length != 0 && length > scrollRange) {
            scrollSpeedX = (scrollStep * dx) / length;
            scrollSpeedY = (scrollStep * dy) / length;
            scrollOffsetX = -(scrollRange * dx) / length;
            scrollOffsetY = -(scrollRange * dy) / length;
        }
        if (scrollSpeedX < 0) {
            scrollSpeedX = -scrollSpeedX;
        }
        if (scrollSpeedY < 0) {
            scrollSpeedY = -scrollSpeedY;
        }
        // An axis whose speed truncates to 0 can still carry a non-zero offset, for example when
        // scrollStep * |dx| < length but scrollRange * |dx| >= length. Speed 100 keeps that offset
        // decaying instead of scrolling forever.
        if (scrollSpeedX == 0) {
            scrollSpeedX = 100;
        }
        if (scrollSpeedY == 0) {
            scrollSpeedY = 100;
        }
        scrollTimer = 0;
    }

    /**
     * category is not read: the value comes from the table that getTableIndex gives for type 0, at
     * the given row and column.
     */
    static int getDefinitionValue(byte category, byte row, byte column) {
        return ((int[][]) GameData.tables[getTableIndex((byte) 0)])[row][column];
    }

    /**
     * The definition row comes from the table for class 10. Sprite id and frame are columns 1 and
     * 2 of data table 1. The unit joins the given map.
     */
    public static GameObject createUnit(int x, int y, byte subtype, int map, int l) {
        Building building = new Building();
        building.loadAt(getDefinitionRow((byte) 10, subtype), map, 1, (byte) 10, subtype, x, y);
        building.spriteId = GameData.getDataValue(1, subtype, 1);
        building.frameIndex = GameData.getDataValue(1, subtype, 2);
        building.loadSprite();
        ((GameObject) building).kind = 2;
        addToSlot(building, map);
        return building;
    }

    /**
     * Resets a given object's position, stats and sprite; only x, y and go are read. stats gets 6
     * entries with [1] 0, [2] 1, [3] 2 and [4] 2, and the fresh sprite has no sheet.
     */
    public static GameObject initObject(int x, int y, int k, int l, boolean flag, int i1, GameObject go) {
        if (go == null) {
            return null;
        }
        go.posX = x;
        go.posY = y;
        go.tileKey = 0;
        go.stats = new int[6];
        go.stats[1] = 0;
        go.stats[2] = 1;
        go.stats[3] = 2;
        go.stats[4] = 2;
        go.sprite = new Unit();
        go.offsetX = 0;
        go.offsetY = 0;
        go.drawX = go.posX;
        go.drawY = go.posY;
        go.drawX += go.offsetX;
        go.drawY += go.offsetY;
        return go;
    }

    /**
     * Only x, y, spriteIndex and anchored are read. spriteIndex is the sprite index in sprites[3],
     * and anchored makes updateEffect re-anchor the effect and drawEffect scale it by zoom. stats[3]
     * and stats[7] are 1, so the effect is removed when its animation finishes.
     */
    public static GameObject createDecoration(int x, int y, int spriteIndex, int k, boolean i1, int l, boolean aflag, int j1,
                                              boolean anchored) {
        GameObject go = new GameObject();
        go.kind = 4;
        go.type = 12;
        // Filed before its position is set, which works because addToSlot reads only kind. Type 12
        // sends the object to updateEffect, and updateObjects updates type 12 wherever the camera
        // is.
        addToSlot(go, GameData.currentMap);
        go.posX = x;
        go.posY = y;
        go.lifeFrames = 0;
        go.stats = new int[12];
        go.stats[1] = 0;
        go.stats[0] = spriteIndex;
        go.stats[3] = 1;
        go.stats[4] = -1;
        go.stats[7] = 1;
        go.stats[8] = anchored ? 1 : 0;
        // stats[3] was just set to 1, so the animated sprite is created here.
        if (go.stats[3] > 0) {
            go.sprite = new Unit(GameData.spriteSheets[3][spriteIndex], go.posX, go.posY);
            go.sprite.setAnimation(0, 1);
        }
        go.drawX = go.posX;
        go.drawY = go.posY;
        return go;
    }

    /**
     * Unlike addCreature, the actor is not registered in any slot group. Only creatureType
     * and level are read.
     */
    public static final CreatureActor createCreature(int i, int creatureType, byte byte0, byte level, boolean flag) {
        CreatureActor actor = new CreatureActor();
        // The actor is set up for map 0 in state 4 without a nickname.
        actor.init(getDefinitionRow((byte) 0, (byte) creatureType), 0, (byte) creatureType, (byte) 4, level, false);
        ((GameObject) actor).kind = 0;
        return actor;
    }

    /**
     * Falls back to the first type-1 building and returns null if there is none or it is not
     * available. A saved record is created only for map 0, with times in seconds. No notification
     * is scheduled for state 26.
     */
    public static final CreatureActor addCreature(int map, int creatureType, Building b, byte state, byte level, boolean withNickname) {
        if (b == null) {
            b = findFirstOfType(1);
            if (b == null) {
                return null;
            }
        }
        if (!b.isAvailable()) {
            return null;
        } else {
            CreatureActor actor = new CreatureActor();
            actor.init(getDefinitionRow((byte) 0, (byte) creatureType), map, (byte) creatureType, state, level, withNickname);
            ((GameObject) actor).kind = 0;
            b.addUnit(actor);
            actor.setContainer(b);
            actor.mapIndex = map;
            if (map == 0) {
                // Times are stored in whole seconds: each long is cast to int and then divided by
                // 1000.
                actor.saveNode = GameData.createActorRecord(map, creatureType, state, (int) actor.elapsed / 1000, (int) actor.startTime / 1000,
                        (int) actor.duration / 1000, actor.expiryState, actor.expiryAppearance, actor.drawn ? 1 : 0, actor.spawnX,
                        actor.spawnY, actor.moodLevel, b.info.values[0], actor.stats[41], -1);
                if (state != 26) {
                    String notification = GameData.getTimerNotification(0, actor.subtype, actor.computeDuration() / 1000);
                    if (notification != null) {
                        GameData.scheduleNotification(actor.saveNode.values[0], notification);
                    }
                }
            }
            // Filed last, after the building holds the actor and its record exists.
            addToSlot(actor, map);
            return actor;
        }
    }

    /**
     * Used on load. The actor is not added through addUnit: the caller stores it in the building's
     * units array directly.
     */
    private static CreatureActor restoreCreature(int map, Building b, Animation node) {
        CreatureActor actor = new CreatureActor();
        actor.saveNode = node;
        // values[1] of the saved record is the creature type, which picks the definition row.
        actor.initFromInfo(getDefinitionRow((byte) 0, (byte) node.values[1]), map, node);
        ((GameObject) actor).kind = 0;
        actor.setContainer(b);
        addToSlot(actor, map);
        return actor;
    }

    /**
     * Rebuilds a saved building. Record fields read: [1] type, [2] subtype, [3] state, [4] elapsed
     * s, [5] start s, [6] duration s, [7] expiry state, [8] expiry appearance, [9] drawn, [10]
     * count, [11] and [12] position, [13] to [15] unit record ids or -1, [16] unit total, [17]
     * disabled mask, [18] collected, [19] type index or child type.
     */
    public static final Building createFromDefinition(int map, Animation node) {
        Building b = createBuilding(getDefinitionRow((byte) node.values[1], (byte) node.values[2]), map, (byte) node.values[1],
                (byte) node.values[2], node.values[11], node.values[12], false, (byte) node.values[10]);
        b.info = node;
        b.onStateChanged((byte) node.values[3]);
        b.elapsed = node.values[4] * 1000;
        // The saved start is rebased on the current clock. Example: currentTime 100000,
        // sessionTime - lastSaveTime 30000, saved start 10 give 80000. A start after currentTime
        // is clamped to it.
        b.startTime = GameData.currentTime - (GameData.sessionTime - GameData.lastSaveTime) + node.values[5] * 1000;
        if (b.startTime > GameData.currentTime) {
            b.startTime = GameData.currentTime;
        }
        b.duration = node.values[6] * 1000;
        b.expiryState = (byte) node.values[7];
        b.expiryAppearance = (byte) node.values[8];
        b.drawn = node.values[9] == 1;
        // remainingTime starts as the full duration; computeDuration is not called on this path.
        b.remainingTime = b.duration;
        b.disabledMask = node.values[17];
        b.collected = node.values[18];
        if (b.type == 4) {
            b.typeIndex = node.values[19];
        } else if (b.type == 3) {
            b.childType = node.values[19];
        }
        b.unitTotal = node.values[16];
        b.loadSprite();
        if (node.values[13] != -1) {
            // Each unit slot whose saved record id is not -1 restores its creature from that
            // record and puts it back at its slot position in the building.
            b.units[0] = restoreCreature(map, b, GameData.playerData.findRecord(node.parentId, node.values[13], 2));
            b.units[0].slot = 0;
            b.units[0].snapToBuilding();
        }
        if (node.values[14] != -1) {
            b.units[1] = restoreCreature(map, b, GameData.playerData.findRecord(node.parentId, node.values[14], 2));
            b.units[1].slot = 1;
            b.units[1].snapToBuilding();
        }
        if (node.values[15] != -1) {
            b.units[2] = restoreCreature(map, b, GameData.playerData.findRecord(node.parentId, node.values[15], 2));
            b.units[2].slot = 2;
            b.units[2].snapToBuilding();
        }
        return b;
    }

    /**
     * The position (x + 48, y) is snapped to a tile reference point. newRecord creates a new saved
     * record for a new placement. The load path passes false and attaches its saved record
     * afterwards.
     */
    public static final Building createBuilding(int data[], int map, byte type, byte subtype, int x, int y, boolean newRecord,
                                                byte count) {
        Building b = new Building();
        b.loadState(data, map, type, subtype, count);
        ((GameObject) b).kind = 1;
        // The building's position becomes the reference point of the tile under the probe point.
        b.setPosition(snapToTileX(x + 48, y), snapToTileY(x + 48, y));
        if (newRecord) {
            b.info = GameData.createBuildingRecord(map, type, subtype, b.stateType, (int) b.elapsed / 1000, (int) b.startTime / 1000,
                    (int) b.duration / 1000, b.expiryState, b.expiryAppearance, b.drawn ? 1 : 0, b.stage, x, y, -1, -1, -1, 0);
        }
        addToSlot(b, map);
        return b;
    }

    /**
     * Creates a new building and enters mode 2. When both x and y are -1, the object is dropped
     * at the centre of the screen. _flag is not read.
     */
    public static void placeNewObject(int map, int typeId, int subtypeId, int x, int y, boolean _flag) {
        byte type = (byte) typeId;
        byte subtype = (byte) subtypeId;
        Building b = createBuilding(getDefinitionRow(type, subtype), map, type, subtype, x, y, true, (byte) 1);
        b.loadSprite();
        selected = b;
        int footprint = selected.footprint;
        if (x == -1 && y == -1) {
            int centerX;
            int centerY;
            if (GameData.halfScale) {
                // In half-scale the centre is computed in full-scale world units: twice the camera
                // plus the whole screen width, that is (cameraX + screenWidth / 2) * 2.
                centerX = (GameData.cameraX << 1) + Config.screenWidth;
                centerY = Config.screenHeight + (GameData.cameraY << 1);
            } else {
                centerX = GameData.cameraX + Config.screenWidth / 2;
                centerY = Config.screenHeight / 2 + GameData.cameraY;
            }
            // computeDragTarget moves the building back by its footprint so the footprint is
            // centred on the screen-centre tile.
            computeDragTarget(centerX, centerY, footprint);
            selected.posX = resultX;
            selected.posY = resultY;
        }
        // The drop test runs on the final position, before the cursor is set and the mode changes.
        updateDropValidity(selected);
        setCursorTile(selected.posX, selected.posY, footprint);
        selected.onStateChanged((byte) 1);
        // Mode 2 hides the HUD while the building is placed.
        setMode((byte) 2);
        if (selected != null) {
            startCursorTracking(selected);
        }
    }

    // draws the cursor marking the tiles under the object being placed
    private static void drawGridCursor(Canvas g, int style) {
        int cursorX = cursorScreenX;
        int cursorY = cursorScreenY;
        int footprint = cursorFootprint;
        int evenColor = 0;
        int oddColor = 0;
        if (style == 0) {
            evenColor = 7908352;
            oddColor = 5668608;
        } else if (style == blockedStyle) {
            evenColor = 4724499;
            oddColor = 6631175;
        }
        // The cursor animation depends on the footprint: footprint 1 uses animation 21, footprint
        // 4 uses 24.
        int animation = footprint + 21 - 1;
        int screenX;
        int screenY;
        if (GameData.halfScale) {
            // Cursor positions are world coordinates, so half-scale halves them before subtracting
            // the camera; the cursor sprite is scaled to match when Config.scaleSprites is set.
            screenX = cursorX / 2 - GameData.cameraX;
            screenY = cursorY / 2 - GameData.cameraY;
            if (gridCursor != null) {
                if (Config.scaleSprites) {
                    gridCursor.scale = 50;
                }
            }
        } else {
            screenX = cursorX - GameData.cameraX;
            screenY = cursorY - GameData.cameraY;
            if (gridCursor != null) {
                if (Config.scaleSprites) {
                    gridCursor.scale = 100;
                }
            }
        }
        int color = oddColor;
        int rowColor = oddColor;
        // Alternates the two colours by row and by column like a checkerboard; the loop only sets
        // GLLib's current colour.
        for (int row = 0; row < footprint; row++) {
            if (rowColor == evenColor) {
                rowColor = oddColor;
            } else {
                rowColor = evenColor;
            }
            for (int col = 0; col < footprint; col++) {
                if (col == 0) {
                    color = rowColor;
                } else if (color == evenColor) {
                    color = oddColor;
                } else {
                    color = evenColor;
                }
                GLLib.setColor(color);
            }
        }
        if (gridCursor == null) {
            (gridCursor = new Unit()).setSpriteSheet(GameData.spriteSheets[3][43]);
            gridCursor.setAnimation(animation, -1);
        }
        // A change of footprint since the last draw switches the cursor to the matching animation.
        if (gridCursor.animation != animation) {
            gridCursor.setAnimation(animation, -1);
        }
        gridCursor.advance(GLLib.frameTime);
        gridCursor.x = screenX;
        gridCursor.y = screenY;
        gridCursor.draw();
    }

    /**
     * In half-scale, world coordinates are halved before the camera is subtracted. Scaled painting
     * at 50 is used only when scalable is set as well.
     */
    protected static void drawFrame(AnimationFrames frames, int frame, int x, int y, int flags, boolean scalable, int palette) {
        if (frames == null) {
            return;
        }
        int screenX;
        int screenY;
        if (GameData.halfScale) {
            screenX = (x >> 1) - GameData.cameraX;
            screenY = (y >> 1) - GameData.cameraY;
        } else {
            screenX = x - GameData.cameraX;
            screenY = y - GameData.cameraY;
        }
        frames.setPalette(palette);
        // For sheet 58 of sprite set 3 the frame number also replaces the palette.
        if (frames == GameData.spriteSheets[3][58]) {
            frames.setPalette(frame);
        }
        if (GameData.halfScale && scalable) {
            frames.paintFrameScaled(GLLib.graphics, frame, screenX, screenY, flags, 50);
        } else {
            frames.paintFrame(GLLib.graphics, frame, screenX, screenY, flags);
        }
    }

    /**
     * Removes a critter: raises event 38 with its tap count, shows effect 40 at (posX + 48, posY -
     * 24) and lowers GameData.tappableCount.
     */
    private static void removeWithEffect(GameObject go) {
        GameData.triggerEvent(38, go.progress, -1, -1);
        createDecoration(go.posX + 48, go.posY - 24, 40, 0, true, -1, true, 1, true);
        removeFromSlots(go, GameData.currentMap);
        GameData.tappableCount--;
    }

    /**
     * Files an object in the first free entry of its map's kind group and, for the current map, in
     * the activeObjects pool. If the group is full, or its array was never created, slot stays -1
     * and nothing is filed. Exceptions are caught and only a message string is built.
     */
    private static void addToSlot(GameObject go, int map) {
        try {
            int kind = go.kind;
            int slot = -1;
            if (objectSlots[map][kind] != null) {
                for (int i = 0; i < objectSlots[map][kind].length; i++) {
                    if (objectSlots[map][kind][i] == null) {
                        slot = i;
                        break;
                    }
                }
            }
            if (slot >= 0) {
                objectSlots[map][kind][slot] = go;
                slotCounts[map][kind]++;
                if (kind == 1 && slot != -1) {
                    ((Building) go).slotIndex = slot;
                } else {
                    go.slotIndex = slot;
                }
                // Objects for other maps get no pool entry; their poolIndex is left as it was.
                if (activeObjects != null && map == GameData.currentMap) {
                    int poolSlot = 0;
                    while (true) {
                        // If the pool has no null entry, poolSlot falls back to the group slot
                        // index.
                        if (poolSlot >= activeObjects.length) {
                            poolSlot = slot;
                            break;
                        }
                        if (activeObjects[poolSlot] == null) {
                            break;
                        }
                        poolSlot++;
                    }
                    go.poolIndex = poolSlot;
                    activeObjects[poolSlot] = go;
                    activeCount++;
                }
            }
        } catch (Exception e) {
            new StringBuffer(" Manager_InputObjToArray EEEEEEEEEEEEEEEEEEEEEEEEEEEEE ").append(e.toString()).toString();
        }
    }

    /**
     * Selects without the extra select effect.
     */
    public static void select(Building b) {
        setSelected(b, false);
    }

    /**
     * Moves the building in mode 2 so its footprint is centred under the pointer, then updates the
     * cursor and dropBlocked.
     */
    private static void finishMove(Building building, int x, int y) {
        computeDragTarget(x, y, building.footprint);
        building.posX = resultX;
        building.posY = resultY;
        setCursorTile(building.posX, building.posY, building.footprint);
        updateDropValidity(building);
    }

    /**
     * withEffect adds the select effect on the object. Another object that was focused gets its
     * idle look back. If that was the first type-1 building, its children's link highlights are
     * cleared as well.
     */
    public static void setSelected(Building b, boolean withEffect) {
        Building.resetPulse();
        // The sound is chosen before the null check: type 10 has its own sound unless withEffect
        // is set.
        if (withEffect) {
            GameData.playSound(29, false);
            b.playSelectEffect();
        } else if (b.type == 10) {
            GameData.playSound(89, false);
        } else {
            GameData.playSound(29, false);
        }
        if (b != null) {
            // Selecting the already focused building keeps its appearance; another focused
            // building is first returned to its idle look.
            if (focusedObject != null && !focusedObject.equals(b)) {
                focusedObject.resetAppearance();
                if (focusedObject.equals(findFirstOfType(1))) {
                    clearMainBuildingLinks();
                }
            }
            // Breeding highlights are cleared on each selection.
            highlightProducers(false);
            focusedObject = b;
            b.setAppearance((byte) 5);
            GameData.selectionChanged = true;
        }
    }

    /**
     * Opens the building's menu panel. The panel's actions are GameData's.
     */
    public static void openMenu(Building b) {
        GameData.menuBuilding = b;
        GameData.menuOpen = true;
    }

    /**
     * openMenu; withEffect adds the select effect as in setSelected.
     */
    public static void openMenuWith(Building b, boolean withEffect) {
        if (withEffect) {
            b.playSelectEffect();
        }
        openMenu(b);
    }

    /**
     * Drops the pending popup, as an expiring effect does; an open menu stays.
     */
    public static void closePopup() {
        GameData.pendingPopup = null;
    }

    /**
     * Puts a moved creature in place in its building and sets the link highlights of its
     * buildings as highlightLinkedWithMode does (false clears the drop targets).
     */
    public static void placeCreature(CreatureActor actor, boolean highlight, boolean styleZero) {
        actor.snapToBuilding();
        highlightLinkedWithMode(actor, highlight, styleZero);
    }

    /**
     * Sets the breeding highlights (highlightProducers) and has the selection panel refreshed.
     */
    public static void refreshSelection(boolean highlight) {
        highlightProducers(highlight);
        GameData.refreshSelection();
    }

    /**
     * A scale of -1 means unscaled. In half-scale an unscaled sprite gets scale 50; at full scale
     * any other scale is reset to -1. Without Config.scaleSprites nothing changes.
     */
    protected static void applyDisplayScale(Unit unit) {
        if (unit == null) {
            return;
        }
        if (GameData.halfScale) {
            if ((Config.scaleSprites ? unit.scale : 0) == -1 && Config.scaleSprites) {
                unit.scale = 50;
            }
        } else if ((Config.scaleSprites ? unit.scale : 0) != -1 && Config.scaleSprites) {
            unit.scale = -1;
        }
    }

    /**
     * screenRelative marks coordinates already relative to the screen: they are only halved in
     * half-scale and the camera is not subtracted. flag is not read.
     */
    private void placeSprite(Unit unit, int x, int y, boolean flag, boolean screenRelative) {
        if (unit == null) {
            return;
        }
        if (GameData.halfScale) {
            if (!screenRelative) {
                x = (x >> 1) - GameData.cameraX;
                y = (y >> 1) - GameData.cameraY;
            } else {
                x >>= 1;
                y >>= 1;
            }
        } else if (!screenRelative) {
            x -= GameData.cameraX;
            y -= GameData.cameraY;
        }
        unit.x = x;
        unit.y = y;
    }

    static void clearArray(GameObject objects[]) {
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }

    }

    /**
     * Tests against frame 0 of the current animation, its width multiplied by widthFactor and its
     * height by heightFactor, centred on the sprite's draw position. Example: frame width 40 and
     * widthFactor = 2 give a box 80 wide.
     */
    private static boolean hitTestSprite(GameObject go, int x, int y, int widthFactor, int heightFactor) {
        // Frame 0 is used whatever frame is showing, so the box stays fixed while the sprite
        // animates.
        int frameX = go.sprite.sheet.getFrameOffsetX(go.sprite.animation, 0);
        int frameY = go.sprite.sheet.getFrameOffsetY(go.sprite.animation, 0);
        int width = go.sprite.sheet.getFrameWidth(0) * widthFactor;
        int height = go.sprite.sheet.getFrameHeight(0) * heightFactor;
        if (GameData.halfScale) {
            frameX >>= 1;
            frameY >>= 1;
            width >>= 1;
            height >>= 1;
        }
        // GameData.isPointInRect takes the box as x, y, width, height.
        return GameData.isPointInRect(x, y, new int[]{
                (frameX + go.sprite.x) - (width >> 1), (frameY + go.sprite.y) - (height >> 1), width, height
        });
    }

    /**
     * highlightLinkedWithMode with highlight style 0.
     */
    public static boolean highlightLinked(CreatureActor actor, boolean highlight) {
        return highlightLinkedWithMode(actor, highlight, true);
    }

    /**
     * With highlight set, type-2 buildings linked to the actor in state 4 or 7 are highlighted if
     * available, and the camera heads for each in turn, so the last one wins. With highlight clear
     * all links are unhighlighted, available or not. styleZero selects highlight style 0 when set
     * and 1 otherwise.
     */
    public static boolean highlightLinkedWithMode(CreatureActor actor, boolean highlight, boolean styleZero) {
        boolean found = false;
        GameObject[] slots = objectSlots[GameData.currentMap][1];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].type == 2 && actor.sharesTraitWithBuilding((Building) slots[i])
                    && (slots[i].stateType == 4 || slots[i].stateType == 7) && (((Building) slots[i]).isAvailable() || !highlight)) {
                if (styleZero) {
                    ((Building) slots[i]).setOverlay(highlight, 0);
                } else {
                    ((Building) slots[i]).setOverlay(highlight, 1);
                }
                if (highlight) {
                    setCameraTarget((Building) slots[i]);
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Row subtype of the table chosen by getTableIndex(type).
     */
    static int[] getDefinitionRow(byte type, byte subtype) {
        return ((int[][]) GameData.tables[getTableIndex(type)])[subtype];
    }

    /**
     * Empties one group of one map; for the current map the matching pool entries are cleared by
     * each object's poolIndex.
     */
    public static final void clearSlotGroup(int map, int kind) {
        for (int i = 0; i < objectSlots[map][kind].length; i++) {
            if (objectSlots[map][kind][i] != null) {
                if (map == GameData.currentMap) {
                    GameObject go = objectSlots[map][kind][i];
                    activeObjects[go.poolIndex] = null;
                    activeCount--;
                }
                objectSlots[map][kind][i] = null;
                slotCounts[map][kind]--;
            }
        }
    }

    /**
     * Isometric projection from a tile column and row to world x. Example: column 2, row 1 gives
     * gridOriginX + 48 - 48, that is gridOriginX.
     */
    static int tileToWorldX(int col, int row) {
        return GameData.gridOriginX + (col - row) * 48 - 48;
    }

    /**
     * Example: column 2, row 1 give gridOriginY + 3 * 24 + 24, that is gridOriginY + 96.
     */
    static int tileToWorldY(int col, int row) {
        return GameData.gridOriginY + (col + row) * 24 + 24;
    }

    /**
     * Reference point of the tile under (x, y). Example: x = gridOriginX + 47, y = gridOriginY +
     * 24 lie in column 1, row 0, giving x gridOriginX and y gridOriginY + 48.
     */
    static int snapToTileX(int x, int y) {
        return (tileColAt(x, y) - tileRowAt(x, y)) * 48 + GameData.gridOriginX - 48;
    }

    static int snapToTileY(int x, int y) {
        return (tileColAt(x, y) + tileRowAt(x, y)) * 24 + GameData.gridOriginY + 24;
    }

    /**
     * Same as tileRowAt.
     */
    static int pixelToRow(int x, int y) {
        return tileRowAt(x, y);
    }

    /**
     * Inverse of the isometric projection in tileToWorldX/Y for tiles 96 wide and 48 high. Both
     * terms are scaled so that one tile step equals 2304 (24 * 96 = 48 * 48). Example: x = originX
     * + 47 and y = originY + 24 give xTerm = 1152 and yTerm = 1152, so column 1.
     */
    static int tileColAt(int x, int y) {
        int xTerm = (x + 1 - GameData.gridOriginX) * 24;
        int yTerm = (y - GameData.gridOriginY) * 48;
        int col = (xTerm + yTerm) / 2304;
        // Java division truncates toward zero, so a negative sum is stepped down by one: a sum of
        // -1152 divides to 0 and becomes -1.
        return xTerm + yTerm < 0 ? col - 1 : col;
    }

    /**
     * Same scaling as tileColAt, but the row comes from yTerm - xTerm. The example point
     * above gives row 0.
     */
    static int tileRowAt(int x, int y) {
        int xTerm = (x + 1 - GameData.gridOriginX) * 24;
        int yTerm = (y - GameData.gridOriginY) * 48;
        int row = (yTerm - xTerm) / 2304;
        return yTerm - xTerm < 0 ? row - 1 : row;
    }

    /**
     * Index to cell: row index / gridWidth, column index % gridWidth. A negative index, as
     * getNeighborIndex returns for off-grid neighbours, writes nothing.
     */
    static boolean setTileFlags(int index, int flags) {
        if (index < 0) {
            return false;
        }
        GameData.tileGrid[index / GameData.gridWidth][index % GameData.gridWidth] = flags;
        return true;
    }

    /**
     * Row-major tile index, or -1 when the column or row is outside the grid.
     */
    static int getTileIndex(int x, int y) {
        int col = tileColAt(x, y);
        int row = tileRowAt(x, y);
        return col >= 0 && row >= 0 && col < GameData.gridWidth && row < GameData.gridHeight ? GameData.gridWidth * row + col : -1;
    }

    // direction: 0-3 one tile, 4-7 two tiles, 8-11 three tiles, 12-15 diagonals, 16 the tile itself
    private static int getNeighborIndex(int index, int direction) {
        int result = -1;
        int w = GameData.gridWidth;
        // Vertical moves are not checked in the switch; the range check at the end gives -1 for a
        // step off the top or bottom. Example: width 10, index 25 (row 2, column 5), direction 14
        // gives 16 and direction 12 gives 14.
        if (index >= 0 && index < w * GameData.gridHeight) {
            switch (direction) {
                case 0:
                    index -= w;
                    break;
                case 1:
                    index += w;
                    break;
                case 2:
                    // Sideways moves must stay in the same row, so the column is tested first; a
                    // step past the left or right edge returns -1.
                    if (index % w > 0) {
                        index--;
                        break;
                    }
                    return result;
                case 3:
                    if (index % w < w - 1) {
                        index++;
                        break;
                    }
                    return result;
                case 4:
                    index -= w << 1;
                    break;
                case 5:
                    index += w << 1;
                    break;
                case 6:
                    if (index % w > 1) {
                        index -= 2;
                        break;
                    }
                    return result;
                case 7:
                    if (index % w < w - 2) {
                        index += 2;
                        break;
                    }
                    return result;
                case 8:
                    index -= w * 3;
                    break;
                case 9:
                    index += w * 3;
                    break;
                case 10:
                    if (index % w > 2) {
                        index -= 3;
                        break;
                    }
                    return result;
                case 11:
                    if (index % w < w - 3) {
                        index += 3;
                        break;
                    }
                    return result;
                case 12:
                    // Diagonals also refuse to leave the left or right edge and test the row
                    // against the first and last rows.
                    if (index % w != 0 && index / w != 0) {
                        index -= w + 1;
                        break;
                    }
                    return result;
                case 13:
                    if (index % w != 0 && index / w != w - 1) {
                        index += w - 1;
                        break;
                    }
                    return result;
                case 14:
                    if (index % w != w - 1 && index / w != 0) {
                        index -= w - 1;
                        break;
                    }
                    return result;
                case 15:
                    if (index % w != w - 1 && index / w != w - 1) {
                        index += w + 1;
                        break;
                    }
                    return result;
                case 16:
                    break;
                default:
                    break;
            }
            if (index >= 0 && index < w * GameData.gridHeight) {
                result = index;
            }
        }
        return result;
    }

    /**
     * Same computation as getTileIndex.
     */
    private static int findTileIndex(int x, int y) {
        int col = tileColAt(x, y);
        int row = tileRowAt(x, y);
        return col >= 0 && row >= 0 && col < GameData.gridWidth && row < GameData.gridHeight ? GameData.gridWidth * row + col : -1;
    }

    /**
     * The result is true when any tile of the footprint is off the grid or has a non-zero kind. An
     * index outside the grid also returns true, and an unknown footprint returns false. dropBlocked
     * is assigned straight from this result.
     */
    private static boolean isFootprintBlocked(int index, int footprint) {
        boolean blocked = true;
        if (index >= 0 && index < GameData.gridWidth * GameData.gridHeight) {
            switch (footprint) {
                case 1:
                    blocked = isTileBlocked(getNeighborIndex(index, 16));
                    break;
                case 2:
                    // Footprint 2 covers the tile itself and its neighbours up, right and up-right
                    // in grid terms.
                    blocked = isTileBlocked(getNeighborIndex(index, 16)) || isTileBlocked(getNeighborIndex(index, 0))
                            || isTileBlocked(getNeighborIndex(index, 3)) || isTileBlocked(getNeighborIndex(index, 14));
                    break;
                case 3: {
                    // Footprint 3 adds the five tiles around the up-right tile, forming a 3 by 3
                    // block.
                    blocked = isTileBlocked(getNeighborIndex(index, 16)) || isTileBlocked(getNeighborIndex(index, 0))
                            || isTileBlocked(getNeighborIndex(index, 3)) || isTileBlocked(getNeighborIndex(index, 14));
                    int ring1 = getNeighborIndex(index, 14);
                    if (ring1 != -1 && (isTileBlocked(getNeighborIndex(ring1, 12)) || isTileBlocked(getNeighborIndex(ring1, 15))
                            || isTileBlocked(getNeighborIndex(ring1, 0)) || isTileBlocked(getNeighborIndex(ring1, 3))
                            || isTileBlocked(getNeighborIndex(ring1, 14)))) {
                        blocked = true;
                    }
                    break;
                }
                case 4: {
                    // Footprint 4 adds the tiles three up and three right, and the ring around the
                    // tile two steps up-right.
                    blocked = isTileBlocked(getNeighborIndex(index, 16)) || isTileBlocked(getNeighborIndex(index, 0))
                            || isTileBlocked(getNeighborIndex(index, 3)) || isTileBlocked(getNeighborIndex(index, 14))
                            || isTileBlocked(getNeighborIndex(index, 8)) || isTileBlocked(getNeighborIndex(index, 11));
                    int ring1 = getNeighborIndex(index, 14);
                    if (ring1 != -1 && (isTileBlocked(getNeighborIndex(ring1, 12)) || isTileBlocked(getNeighborIndex(ring1, 15))
                            || isTileBlocked(getNeighborIndex(ring1, 0)) || isTileBlocked(getNeighborIndex(ring1, 3))
                            || isTileBlocked(getNeighborIndex(ring1, 14)))) {
                        blocked = true;
                    }
                    int ring2 = getNeighborIndex(ring1, 14);
                    if (ring2 != -1 && (isTileBlocked(getNeighborIndex(ring2, 12)) || isTileBlocked(getNeighborIndex(ring2, 15))
                            || isTileBlocked(getNeighborIndex(ring2, 0)) || isTileBlocked(getNeighborIndex(ring2, 3))
                            || isTileBlocked(getNeighborIndex(ring2, 14)))) {
                        blocked = true;
                    }
                    break;
                }
                default:
                    blocked = false;
                    break;
            }
        }
        return blocked;
    }

    /**
     * An empty tile and a tile off the grid both give -1.
     */
    static int getTileFlagsAt(int x, int y) {
        int result = -1;
        int index = getTileIndex(x, y);
        if (index >= 0) {
            int flags = GameData.tileGrid[index / GameData.gridWidth][index % GameData.gridWidth];
            if (flags != 0) {
                result = flags;
            }
        }
        return result;
    }

    /**
     * Load path of createUnit: the unit is rebuilt from its saved record and filed in group 2.
     */
    public static GameObject createUnitFromDefinition(int map, Animation node) {
        byte subtype = (byte) node.values[1];
        Building building = new Building();
        building.loadFromInfo(getDefinitionRow((byte) 10, subtype), map, node);
        building.spriteId = GameData.getDataValue(1, subtype, 1);
        building.frameIndex = GameData.getDataValue(1, subtype, 2);
        building.loadSprite();
        ((GameObject) building).kind = 2;
        addToSlot(building, map);
        return building;
    }

    /**
     * Removes a walker with effect 40 at (posX + 48, posY - 24) and lowers GameData.walkerCount.
     */
    private static void removeWalker(GameObject go) {
        createDecoration(go.posX + 48, go.posY - 24, 40, 0, true, -1, true, 1, true);
        removeFromSlots(go, GameData.currentMap);
        GameData.walkerCount--;
    }

    /**
     * Clears the entries named by the object's stored kind, slotIndex and poolIndex without
     * checking that they still hold this object, and lowers the counts.
     */
    public static final void removeFromSlots(GameObject go, int map) {
        if (map == GameData.currentMap) {
            activeObjects[go.poolIndex] = null;
            activeCount--;
        }
        objectSlots[map][go.kind][go.slotIndex] = null;
        slotCounts[map][go.kind]--;
    }

    /**
     * Targets the camera on the building's footprint centre: half the view size back from its
     * position plus half the footprint width (footprint * 48). Example: screenWidth 800 at zoom 50
     * gives viewWidth 1600, so targetX is posX - 800 + 48 * footprint. Targets within 100 on both
     * axes start no move.
     */
    public static void setCameraTarget(Building b) {
        if (b == null) {
            return;
        }
        moveStartX = GameData.cameraX;
        moveStartY = GameData.cameraY;
        int viewWidth = Config.screenWidth * 100 / GameData.zoomPercent;
        int viewHeight = Config.screenHeight * 100 / GameData.zoomPercent;
        moveTargetX = b.posX - (viewWidth >> 1) + b.footprint * 48;
        moveTargetY = b.posY - (viewHeight >> 1);
        if (Math.abs(moveStartX - moveTargetX) > 100 || Math.abs(moveStartY - moveTargetY) > 100) {
            setMoveState((byte) 0);
        }
    }

    /**
     * Moves the building in mode 1 so its footprint is centred under the pointer, then updates the
     * cursor and dropBlocked.
     */
    private static void moveObjectTo(Building building, int x, int y) {
        computeDragTarget(x, y, building.footprint);
        building.posX = resultX;
        building.posY = resultY;
        setCursorTile(building.posX, building.posY, building.footprint);
        dropBlocked = isFootprintBlocked(findTileIndex(building.posX, building.posY), building.footprint);
    }

    /**
     * Counts type-2 objects in map 0's building group; the argument is not read and subtype-6
     * objects reduce the count (see countObjectsOfKind).
     */
    public static int countHabitats(int i) {
        return countObjectsOfKind(0, 1, 2);
    }

    /**
     * Counts type-4 objects in map 0's building group; the argument is not read.
     */
    public static int countTurrets(int i) {
        return countObjectsOfKind(0, 1, 4);
    }

    /**
     * Re-applies tile states for buildings (group 1) and units (group 2).
     */
    static void refreshSlotStates(int map) {
        updateSlotStates(1, map);
        updateSlotStates(2, map);
    }

    static void initSlots(int map) {
        // Each group array is created at its capacity on first use and emptied afterwards, so
        // capacities are fixed after the first call for a map.
        if (objectSlots[map][0] == null) {
            objectSlots[map][0] = new GameObject[Statics.slotCapacities[0]];
        } else {
            clearArray(objectSlots[map][0]);
        }
        if (objectSlots[map][1] == null) {
            objectSlots[map][1] = new GameObject[Statics.slotCapacities[1]];
        } else {
            clearArray(objectSlots[map][1]);
        }
        if (objectSlots[map][2] == null) {
            objectSlots[map][2] = new GameObject[Statics.slotCapacities[2]];
        } else {
            clearArray(objectSlots[map][2]);
        }
        if (objectSlots[map][3] == null) {
            objectSlots[map][3] = new GameObject[Statics.slotCapacities[3]];
        } else {
            clearArray(objectSlots[map][3]);
        }
        if (objectSlots[map][7] == null) {
            objectSlots[map][7] = new GameObject[Statics.slotCapacities[7]];
        } else {
            clearArray(objectSlots[map][7]);
        }
        if (objectSlots[map][4] == null) {
            objectSlots[map][4] = new GameObject[Statics.slotCapacities[4]];
        } else {
            clearArray(objectSlots[map][4]);
        }
        if (objectSlots[map][5] == null) {
            objectSlots[map][5] = new GameObject[Statics.slotCapacities[5]];
        } else {
            clearArray(objectSlots[map][5]);
        }
        if (objectSlots[map][6] == null) {
            objectSlots[map][6] = new GameObject[Statics.slotCapacities[6]];
        } else {
            clearArray(objectSlots[map][6]);
        }
        // The shared pool and cache are created once and sized to hold all groups together.
        if (cachedObjects == null) {
            cachedObjects = new GameObject[Statics.slotCapacities[0] + Statics.slotCapacities[1] + Statics.slotCapacities[2]
                    + Statics.slotCapacities[3] + Statics.slotCapacities[4] + Statics.slotCapacities[5]
                    + Statics.slotCapacities[6] + Statics.slotCapacities[7]];
        }
        if (activeObjects == null) {
            activeObjects = new GameObject[Statics.slotCapacities[0] + Statics.slotCapacities[1] + Statics.slotCapacities[2]
                    + Statics.slotCapacities[3] + Statics.slotCapacities[4] + Statics.slotCapacities[5]
                    + Statics.slotCapacities[6] + Statics.slotCapacities[7]];
        } else {
            clearActiveObjects();
        }
    }

    /**
     * First building of the given type on the current map whose ownerSide is the current map, or
     * null.
     */
    public static Building findFirstOfType(int type) {
        for (int i = 0; i < objectSlots[GameData.currentMap][1].length; i++) {
            if (objectSlots[GameData.currentMap][1][i] == null || objectSlots[GameData.currentMap][1][i].type != type
                    || ((Building) objectSlots[GameData.currentMap][1][i]).ownerSide != GameData.currentMap) {
                continue;
            }
            return (Building) objectSlots[GameData.currentMap][1][i];
        }

        return null;
    }

    /**
     * Sets the heading and the matching velocity and animation: 1 up-right, 2 up-left, 3
     * down-right, 4 down-left on screen. Walkers move (2, 1) and critters (4, 2) per call, keeping
     * the 2:1 slope of the tiles. Other types get zero speed. Repeating the current heading
     * returns early, so the animation is not restarted.
     */
    private void setDirection(int newDirection) {
        if (direction == newDirection) {
            return;
        }
        int speedY;
        int speedX;
        if (type == 13) {
            speedY = 1;
            speedX = 2;
        } else if (type == 11) {
            speedX = 4;
            speedY = 2;
        } else {
            speedY = 0;
            speedX = 0;
        }
        direction = newDirection;
        switch (direction) {
            case 1:
                velocityX = speedX;
                velocityY = -speedY;
                sprite.setAnimation(3, -1);
                break;
            case 2:
                velocityX = -speedX;
                velocityY = -speedY;
                sprite.setAnimation(2, -1);
                break;
            case 3:
                velocityX = speedX;
                velocityY = speedY;
                sprite.setAnimation(0, -1);
                break;
            case 4:
                velocityX = -speedX;
                velocityY = speedY;
                sprite.setAnimation(1, -1);
                break;
            default:
                break;
        }
    }

    /**
     * World reference point of the tile at a row-major index.
     */
    static int tileIndexToWorldX(int index) {
        return tileToWorldX(index % GameData.gridWidth, index / GameData.gridWidth);
    }

    static int tileIndexToWorldY(int index) {
        return tileToWorldY(index % GameData.gridWidth, index / GameData.gridWidth);
    }

    /**
     * Raw value of a tile, or -1 when the index is outside the grid or the tile is 0.
     */
    static int getTileFlags(int index) {
        int result = -1;
        if (index >= 0 && index < GameData.gridWidth * GameData.gridHeight) {
            int flags = GameData.tileGrid[index / GameData.gridWidth][index % GameData.gridWidth];
            if (flags != 0) {
                result = flags;
            }
        }
        return result;
    }

    /**
     * Low byte of the tile value, the tile kind, or -1 for an empty or off-grid tile.
     */
    static int getTileKind(int index) {
        int flags = getTileFlags(index);
        return flags != -1 ? flags & 0xff : -1;
    }

    /**
     * Unlike getTileFlags, a stored 0 counts as free here; an out-of-range index, a stored -1 or
     * any non-zero kind counts as blocked.
     */
    private static boolean isTileBlocked(int index) {
        int flags;
        if (index >= 0 && index < GameData.gridWidth * GameData.gridHeight) {
            flags = GameData.tileGrid[index / GameData.gridWidth][index % GameData.gridWidth];
        } else {
            flags = -1;
        }
        return flags == -1 || (flags & 0xff) != 0;
    }

    public static void setMode(byte newMode) {
        mode = newMode;
        switch (newMode) {
            case 0:
                // Only in game state 5 does returning to browse mode refresh the HUD element and
                // menu items and clear selected.
                if (GameData.gameState == 5) {
                    GameData.setHudElement(67, true, true);
                    GameData.setMenuItemEnabled(6, 0, GameData.playerData.values[10] == 1);
                    GameData.setMenuItemEnabled(6, 3, GameData.playerData.values[10] == 1);
                    selected = null;
                }
                GameData.hudVisible = true;
                break;

            case 2:
                GameData.hudVisible = false;
                break;

            default:
                break;
        }
    }

    /**
     * Removes a flyer with effect 40 and completes objective 25 once GameData.flyerCount drops to
     * 0 or below.
     */
    private static void removeFlyer(GameObject go) {
        createDecoration(go.posX + 48, go.posY - 24, 40, 0, true, -1, true, 1, true);
        removeFromSlots(go, GameData.currentMap);
        if (--GameData.flyerCount <= 0) {
            GameData.completeObjective(25);
        }
    }

    /**
     * Centres the camera on the building at once, without a glide. In half-scale the position is
     * halved and half the footprint width is footprint * 24.
     */
    public static void centerCameraOn(Building b) {
        if (b == null) {
            return;
        }
        int viewWidth = Config.screenWidth * 100 / GameData.zoomPercent;
        int viewHeight = Config.screenHeight * 100 / GameData.zoomPercent;
        int cameraX;
        int cameraY;
        if (GameData.halfScale) {
            cameraX = (b.posX >> 1) - (viewWidth >> 1) + b.footprint * 24;
            cameraY = (b.posY >> 1) - (viewHeight >> 1);
        } else {
            cameraX = b.posX - (viewWidth >> 1) + b.footprint * 48;
            cameraY = b.posY - (viewHeight >> 1);
        }
        GameData.setCamera(cameraX, cameraY);
    }

    /**
     * direction is a neighbour direction as in getNeighborIndex. A kind-1 tile tagged 254 there is
     * always passable and one tagged 253 never is. Any other tile must not be blocked.
     */
    private static boolean canMoveTo(GameObject go, int direction) {
        boolean result = false;
        // If the object itself is off the grid, each lookup here gives -1, so the result stays
        // false.
        int flags = getTileFlags(getNeighborIndex(getTileIndex(go.posX, go.posY), direction));
        if (flags != -1) {
            int kindBits = flags & 0xff;
            int tag = flags >> 16 & 0xffff;
            if (kindBits == 1 && tag == 254) {
                return true;
            }
            if (kindBits == 1 && tag == 253) {
                return result;
            }
        }
        int index = findTileIndex(go.posX, go.posY);
        if (index >= 0 && index < GameData.gridWidth * GameData.gridHeight && !isTileBlocked(getNeighborIndex(index, direction))) {
            result = true;
        }
        return result;
    }

    /**
     * The path goes from (x, y) to (x + dx, y + dy). The offset must be non-zero, because update
     * divides by the cycle length derived from it. phase starts at a value from GLLib.random within
     * that cycle.
     */
    public static GameObject createProjectile(int x, int y, int anim, int dx, int dy) {
        GameObject projectile = new GameObject();
        projectile.spriteId = 7;
        projectile.type = 17;
        projectile.animId = anim;
        projectile.startX = x;
        projectile.startY = y;
        projectile.endX = x + dx;
        projectile.endY = y + dy;
        int spanX = projectile.startX - projectile.endX;
        int spanY = projectile.startY - projectile.endY;
        // The phase starts at a random point in the cycle length (dx * dx + dy * dy) / 6. Example:
        // dx 30, dy 0 give a cycle of 150 ms.
        projectile.phase = GLLib.random(0, (spanX * spanX + spanY * spanY) / 6);
        projectile.setPosition(x, y);
        projectile.loadSprite();
        projectile.sprite.x = x;
        projectile.sprite.y = y;
        projectile.kind = 7;
        projectile.setAppearance((byte) 9);
        addToSlot(projectile, GameData.currentMap);
        return projectile;
    }

    /**
     * State 0 sets the glide length to the distance in milliseconds at GLLib.cameraSpeed units per
     * second and switches at once to state 1. Example: distance 300 at speed 600 gives 500 ms.
     * State 3 resets the endpoints to -1.
     */
    private static void setMoveState(byte state) {
        moveState = state;
        switch (state) {
            case 0:
                moveProgress = 0;
                moveDuration = GameData.distance(moveStartX, moveStartY, moveTargetX, moveTargetY) * 1000 / GLLib.cameraSpeed;
                setMoveState((byte) 1);
                break;

            case 3:
                moveStartX = -1;
                moveStartY = -1;
                moveTargetX = -1;
                moveTargetY = -1;
                break;

            default:
                break;
        }
    }

    /**
     * Draws the objects in GameData.sortedObjects order, skipping type 0. Producing buildings
     * (type 2 in state 4, type 3 in state 23, type 10) then flush their extras. Then comes the
     * placement cursor with the selected building on top, markers and rewards, and finally the
     * optional debug grid.
     */
    public static final void paint(Canvas g) {
        for (int i = 0; i < GameData.sortedCount; i++) {
            if (GameData.sortedObjects[i] == null || GameData.sortedObjects[i].type == 0) {
                continue;
            }
            GameData.sortedObjects[i].drawSprite();
            if (GameData.sortedObjects[i].type == 2 && GameData.sortedObjects[i].stateType == 4
                    || GameData.sortedObjects[i].type == 3 && GameData.sortedObjects[i].stateType == 23
                    || GameData.sortedObjects[i].type == 10) {
                ((Building) GameData.sortedObjects[i]).flushExtras();
            }
        }

        switch (mode) {
            case 0:
                // In browse mode a leftover selection shows only the cursor, in the normal style.
                if (selected != null) {
                    drawGridCursor(g, 0);
                }
                break;
            case 1:
            case 2:
                if (selected != null) {
                    drawGridCursor(g, dropBlocked ? blockedStyle : 0);
                    // The moving building is drawn again over the sorted scene, so it stays
                    // visible above the objects at its new tiles.
                    selected.drawImage(selected.image, selected.frameIndex, selected.posX, selected.posY, 0);
                    if (selected.overlayEffect != null) {
                        applyDisplayScale(selected.overlayEffect);
                        selected.placeSprite(selected.overlayEffect, selected.posX, selected.posY);
                        selected.overlayEffect.draw();
                    }
                    Building.drawHighlight(selected);
                }
                break;
            default:
                break;
        }
        GameData.drawMarkers();
        Building.drawRewards();
        if (GameData.debugGrid) {
            // Debug grid: each tile is outlined with two lines and marked by kind in a colour per
            // kind. Tiles outside the 800 by 480 screen plus a margin are skipped.
            int tileWidth = 96;
            int tileHeight = 48;
            if (GameData.halfScale) {
                tileWidth = 48;
                tileHeight = 24;
            }
            int stepX = tileWidth >> 1;
            int stepY = tileHeight >> 1;
            g.setColor(0);
            int halfWidth = tileWidth / 2;
            int halfHeight = tileHeight / 2;
            g.setColor(16711680);
            int markerX = stepX - 5;
            int originY = GameData.gridOriginY - GameData.cameraY + stepY;
            int originX = GameData.gridOriginX - GameData.cameraX - stepX;
            if (GameData.halfScale) {
                originY /= 2;
                originX /= 2;
            }
            GLLib.setColor(16711680);
            // Each row starts half a tile down-left of the previous one; each column steps half a
            // tile right and down.
            for (int row = 0; row < GameData.gridWidth; row++) {
                int y = originY + row * stepY;
                int x = originX - row * stepX;
                for (int col = 0; col < GameData.gridWidth; col++) {
                    if (x > -48 && x < 800 && y > -25 && y < 480) {
                        GLLib.drawLine(x, y, x + halfWidth, y - halfHeight);
                        GLLib.drawLine(x, y, x + halfWidth, y + halfHeight);
                        switch (GameData.tileGrid[row][col] & 0xff) {
                            case 0:
                                break;

                            case 1:
                                GLLib.setColor(0);
                                GLLib.fillRect(x + markerX, y - 5 - 10, 10.0F, 10.0F);
                                break;

                            case 2:
                                GLLib.setColor(16711680);
                                GLLib.fillRect(x + markerX, y - 5, 10.0F, 10.0F);
                                break;

                            case 3:
                                GLLib.setColor(255);
                                GLLib.fillRect(x + markerX, y - 5, 10.0F, 10.0F);
                                break;

                            case 4:
                                GLLib.setColor(16711680);
                                GLLib.fillRect(x + markerX, y - 5, 10.0F, 10.0F);
                                break;

                            case 5:
                                GLLib.setColor(0xff00ff);
                                GLLib.fillRect(x + markerX, y - 5, 10.0F, 10.0F);
                                break;

                            case 6:
                                GLLib.setColor(65535);
                                GLLib.fillRect(x + markerX, y - 5, 10.0F, 10.0F);
                                break;

                            default:
                                GLLib.setColor(0x888888);
                                GLLib.fillRect(x + markerX, y - 5, 10.0F, 10.0F);
                                break;
                        }
                        GLLib.setColor(0xffffff);
                    }
                    y += stepY;
                    x += stepX;
                    GLLib.setColor(16711680);
                }

            }

        }
    }

    /**
     * Computes the screen centre of the building's footprint box (footprint * 96 by footprint *
     * 48), scaled by zoom. Example: footprint 2 at full scale, posX 500, cameraX 100 give centre x
     * 496, and zoom 50 gives cameraTargetX 248. It also shows the placement UI and sets
     * cameraMoving.
     */
    private static void startCursorTracking(Building b) {
        int x = b.posX;
        int y = b.posY;
        int width = b.footprint * 96;
        int height = b.footprint * 48;
        if (GameData.halfScale) {
            x /= 2;
            y /= 2;
            width /= 2;
            height /= 2;
        }
        int centerX = width / 2 + (x - GameData.cameraX);
        int centerY = y - GameData.cameraY + height / 2;
        GameData.showPlacementUi();
        cameraMoving = true;
        cameraTargetX = centerX * GameData.zoomPercent / 100;
        cameraTargetY = centerY * GameData.zoomPercent / 100;
    }

    /**
     * Maps an object type to its data table index. Unlisted types give -1, which getDefinitionRow
     * then uses as an index and throws.
     */
    static int getTableIndex(byte type) {
        int table = -1;
        switch (type) {
            case 0:
                table = 2;
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 14:
            case 16:
                table = 4;
                break;
            case 2:
                table = 3;
                break;
            case 8:
                table = 5;
                break;
            case 10:
                table = 1;
                break;
            default:
                break;
        }
        return table;
    }

    /**
     * Writes the footprint of an object into the tile grid. Each footprint tile gets the same
     * packed value: the slot index in the upper 16 bits and the tile kind in the low byte. Bits 8
     * to 11 then number the tile within the footprint. The tiles chosen here must match
     * isFootprintBlocked and clearTileState; otherwise cells stay occupied after a move or a drop is
     * judged against the wrong cells.
     */
    static void setTileState(int x, int y, int kind, int slot, int footprint) {
        int tile = getTileIndex(x, y);
        if (tile < 0) {
            return;
        }
        // slot index in the upper 16 bits, tile kind in the low byte
        int packed = slot << 16 | kind;
        switch (footprint) {
            case 1:
                setTileFlags(getNeighborIndex(tile, 16), packed);
                break;

            case 2:
                setTileFlags(getNeighborIndex(tile, 16), packed);
                setTileFlags(getNeighborIndex(tile, 0), packed | 0x100);
                setTileFlags(getNeighborIndex(tile, 3), packed | 0x200);
                setTileFlags(getNeighborIndex(tile, 14), packed | 0x400);
                break;

            case 3: {
                setTileFlags(getNeighborIndex(tile, 16), packed);
                setTileFlags(getNeighborIndex(tile, 0), packed | 0x100);
                setTileFlags(getNeighborIndex(tile, 3), packed | 0x200);
                setTileFlags(getNeighborIndex(tile, 14), packed | 0x400);
                int middle = getNeighborIndex(tile, 14);
                if (middle != -1) {
                    setTileFlags(getNeighborIndex(middle, 12), packed | 0x300);
                    setTileFlags(getNeighborIndex(middle, 15), packed | 0x500);
                    setTileFlags(getNeighborIndex(middle, 0), packed | 0x700);
                    setTileFlags(getNeighborIndex(middle, 3), packed | 0x800);
                    setTileFlags(getNeighborIndex(middle, 14), packed | 0xb00);
                }
                break;
            }

            case 4: {
                setTileFlags(getNeighborIndex(tile, 16), packed);
                setTileFlags(getNeighborIndex(tile, 0), packed | 0x100);
                setTileFlags(getNeighborIndex(tile, 3), packed | 0x200);
                setTileFlags(getNeighborIndex(tile, 14), packed | 0x400);
                setTileFlags(getNeighborIndex(tile, 8), packed | 0x600);
                setTileFlags(getNeighborIndex(tile, 11), packed | 0x900);
                int middle = getNeighborIndex(tile, 14);
                if (middle != -1) {
                    setTileFlags(getNeighborIndex(middle, 12), packed | 0x300);
                    setTileFlags(getNeighborIndex(middle, 15), packed | 0x500);
                    setTileFlags(getNeighborIndex(middle, 0), packed | 0x700);
                    setTileFlags(getNeighborIndex(middle, 3), packed | 0x800);
                    setTileFlags(getNeighborIndex(middle, 14), packed | 0xb00);
                }
                // With footprint 4, middle can be -1. getNeighborIndex(-1, 14) then also returns
                // -1, so the outer ring is skipped along with the middle one.
                int outer = getNeighborIndex(middle, 14);
                if (outer != -1) {
                    setTileFlags(getNeighborIndex(outer, 12), packed | 0xa00);
                    setTileFlags(getNeighborIndex(outer, 15), packed | 0xc00);
                    setTileFlags(getNeighborIndex(outer, 0), packed | 0xd00);
                    setTileFlags(getNeighborIndex(outer, 3), packed | 0xe00);
                    setTileFlags(getNeighborIndex(outer, 14), packed | 0xf00);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Recomputes the footprint centre as startCursorTracking does, without touching the UI or
     * cameraMoving; updateScroll calls it during modes 1 and 2.
     */
    private static void updateCursorTracking(Building building) {
        int x = building.posX;
        int y = building.posY;
        int width = building.footprint * 96;
        int height = building.footprint * 48;
        if (GameData.halfScale) {
            x /= 2;
            y /= 2;
            width /= 2;
            height /= 2;
        }
        int viewX = x - GameData.cameraX;
        int centerX = width / 2 + viewX;
        int centerY = y - GameData.cameraY + height / 2;
        cameraTargetX = (centerX * GameData.zoomPercent) / 100;
        cameraTargetY = (centerY * GameData.zoomPercent) / 100;
    }

    /**
     * Goes over map 0's buildings. One still in state 5 returns to state 4 with its idle look, and
     * its units snap back into place. One in state 1 has its record marked status 3 and is removed
     * from the slots.
     */
    public static void refreshStateObjects() {
        int count = objectSlots[0][1].length;
        for (int i = 0; i < count; i++) {
            if (objectSlots[0][1][i] == null) {
                continue;
            }
            if (objectSlots[0][1][i].stateType == 5) {
                objectSlots[0][1][i].onStateChanged((byte) 4);
                objectSlots[0][1][i].setAppearance(objectSlots[0][1][i].getIdleAppearance());
                for (int j = 0; j < ((Building) objectSlots[0][1][i]).slotCount; j++) {
                    if (((Building) objectSlots[0][1][i]).units[j] != null) {
                        ((Building) objectSlots[0][1][i]).units[j].snapToBuilding();
                    }
                }

                continue;
            }
            if (objectSlots[0][1][i].stateType == 1) {
                GameData.playerData.setRecordStatus(((Building) objectSlots[0][1][i]).info.values[0], 3);
                removeFromSlots(objectSlots[0][1][i], GameData.currentMap);
            }
        }

    }

    /**
     * Same as clearFocus.
     */
    public static void cancelSelection() {
        clearFocus();
    }

    /**
     * Returns the focused building to its idle look and clears the link highlights of the main
     * building's units. For a type-2 building, each of its units' links are cleared too. A sound
     * plays and the breeding highlights are cleared. With nothing focused, only the main
     * building's links are cleared.
     */
    public static void clearFocus() {
        if (focusedObject != null) {
            focusedObject.resetAppearance();
            if (focusedObject.equals(findFirstOfType(1))) {
                clearMainBuildingLinks();
            }
            if (focusedObject.type == 2) {
                for (int i = 0; i < focusedObject.units.length; i++) {
                    if (focusedObject.units[i] != null) {
                        highlightLinkedWithMode(focusedObject.units[i], false, true);
                    }
                }

            }
            if (focusedObject.type == 10) {
                GameData.playSound(90, false);
            } else {
                GameData.playSound(88, false);
            }
            focusedObject = null;
            highlightProducers(false);
        } else {
            clearMainBuildingLinks();
        }
    }

    /**
     * Clears the link highlights of the first type-1 building's units; it expects that building to
     * exist.
     */
    private static void clearMainBuildingLinks() {
        Building b = findFirstOfType(1);
        for (int i = 0; i < b.units.length; i++) {
            if (b.units[i] != null) {
                highlightLinkedWithMode(b.units[i], false, true);
            }
        }

    }

    /**
     * Updates pool objects except type 0. An object is updated when fast-forward runs without a
     * menu, or when it lies in a band around the view. Effects, critters and walkers are updated
     * wherever they are. Example at zoom 100: x from -250 to the screen width and y from -100 to
     * the screen height plus 250 past the camera.
     */
    static void updateObjects() {
        for (int i = 0; i < activeObjects.length; i++) {
            if (activeObjects[i] == null || activeObjects[i].type == 0) {
                continue;
            }
            if (!GameData.isMenuOpen() && GameData.isFastForward()
                    || (activeObjects[i].posX - GameData.cameraX <= (Config.screenWidth * 100) / GameData.zoomPercent
                    && activeObjects[i].posX - GameData.cameraX >= -(25000 / GameData.zoomPercent)
                    && activeObjects[i].posY - GameData.cameraY <= (Config.screenHeight * 100) / GameData.zoomPercent + 250
                    && activeObjects[i].posY - GameData.cameraY >= -(10000 / GameData.zoomPercent))
                    || activeObjects[i].type == 12 || activeObjects[i].type == 11 || activeObjects[i].type == 13) {
                activeObjects[i].update();
            }
        }

    }

    /**
     * Handles press, drag and release of the current touch in that order, so one call can handle
     * both a press and its release. When Building.updateRewards handles the input, the touch is
     * dropped.
     */
    static void handleInput() {
        if (!inputEnabled) {
            return;
        }
        if (Building.updateRewards()) {
            touchActive = false;
            return;
        }
        if (GameData.isTouchPressed()) {
            touchActive = true;
            handlePointerDown(GameData.touchX(), GameData.touchY());
        }
        if (GameData.isTouchDragged() && touchActive) {
            int x = GameData.touchX();
            int y = GameData.touchY();
            if (x < dragMinX) {
                dragMinX = x;
            }
            if (x > dragMaxX) {
                dragMaxX = x;
            }
            if (y < dragMinY) {
                dragMinY = y;
            }
            if (y > dragMaxY) {
                dragMaxY = y;
            }
            // A span of 15 in raw touch units on either axis makes the gesture a drag for the rest
            // of the touch.
            if (dragMaxX - dragMinX >= 15) {
                dragMoved = true;
            }
            if (dragMaxY - dragMinY >= 15) {
                dragMoved = true;
            }
            if (dragMoved) {
                GameData.pressedTileTag = -1;
            }
            int cameraX = GameData.cameraX;
            int cameraY = GameData.cameraY;
            if (GameData.halfScale) {
                x <<= 1;
                y <<= 1;
                cameraX <<= 1;
                cameraY <<= 1;
            }
            int viewX = (x * 100) / GameData.zoomPercent;
            int viewY = (y * 100) / GameData.zoomPercent;
            shiftTileHistory(viewX, viewY);
            int worldX = cameraX + viewX;
            int worldY = cameraY + viewY;
            switch (mode) {
                case 0:
                    if (!GameData.scrollLocked) {
                        // Scrolls by the pointer's last step converted to world units, reading the
                        // active pointer when more than one touch point is supported. Steps of 100
                        // or more are ignored, and without multi-touch both reads are -1 so the
                        // step is 0. Example: a step of 10 at zoom 50 scrolls 20.
                        int prevX = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevX[GLLib.activePointer] : GLLib.touchPrevX : -1;
                        if (Math.abs(prevX - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerX[GLLib.activePointer] : GLLib.touchX : -1)) < 100) {
                            int prevY = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevY[GLLib.activePointer] : GLLib.touchPrevY : -1;
                            if (Math.abs(prevY - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerY[GLLib.activePointer] : GLLib.touchY : -1)) < 100) {
                                int fromX = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevX[GLLib.activePointer] : GLLib.touchPrevX : -1;
                                int scrollX = (fromX - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerX[GLLib.activePointer] : GLLib.touchX : -1)) * 100 / GameData.zoomPercent;
                                int fromY = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevY[GLLib.activePointer] : GLLib.touchPrevY : -1;
                                GameData.scrollCamera(scrollX,
                                        (fromY - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerY[GLLib.activePointer] : GLLib.touchY : -1)) * 100 / GameData.zoomPercent);
                            }
                        }
                    }
                    break;

                case 1:
                    // A press that began on the moved building drags it, re-centring only when the
                    // pointer enters another tile; otherwise the drag scrolls the map.
                    if (pointerOverSelected) {
                        if (hasMoved()) {
                            moveObjectTo(selected, worldX, worldY);
                        }
                        break;
                    }
                    recordHoldPosition(viewX, viewY);
                    if (!GameData.scrollLocked) {
                        int prevX = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevX[GLLib.activePointer] : GLLib.touchPrevX : -1;
                        if (Math.abs(prevX - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerX[GLLib.activePointer] : GLLib.touchX : -1)) < 100) {
                            int prevY = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevY[GLLib.activePointer] : GLLib.touchPrevY : -1;
                            if (Math.abs(prevY - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerY[GLLib.activePointer] : GLLib.touchY : -1)) < 100) {
                                int fromX = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevX[GLLib.activePointer] : GLLib.touchPrevX : -1;
                                int scrollX = (fromX - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerX[GLLib.activePointer] : GLLib.touchX : -1)) * 100 / GameData.zoomPercent;
                                int fromY = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevY[GLLib.activePointer] : GLLib.touchPrevY : -1;
                                GameData.scrollCamera(scrollX,
                                        (fromY - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerY[GLLib.activePointer] : GLLib.touchY : -1)) * 100 / GameData.zoomPercent);
                            }
                        }
                    }
                    break;

                case 2:
                    if (pointerOverSelected) {
                        if (hasMoved()) {
                            finishMove(selected, worldX, worldY);
                        }
                        break;
                    }
                    recordHoldPosition(viewX, viewY);
                    if (!GameData.scrollLocked) {
                        int prevX = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevX[GLLib.activePointer] : GLLib.touchPrevX : -1;
                        if (Math.abs(prevX - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerX[GLLib.activePointer] : GLLib.touchX : -1)) < 100) {
                            int prevY = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevY[GLLib.activePointer] : GLLib.touchPrevY : -1;
                            if (Math.abs(prevY - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerY[GLLib.activePointer] : GLLib.touchY : -1)) < 100) {
                                int fromX = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevX[GLLib.activePointer] : GLLib.touchPrevX : -1;
                                int scrollX = (fromX - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerX[GLLib.activePointer] : GLLib.touchX : -1)) * 100 / GameData.zoomPercent;
                                int fromY = Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerPrevY[GLLib.activePointer] : GLLib.touchPrevY : -1;
                                GameData.scrollCamera(scrollX,
                                        (fromY - (Config.multiTouch ? Config.touchPoints > 1 ? GLLib.pointerY[GLLib.activePointer] : GLLib.touchY : -1)) * 100 / GameData.zoomPercent);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        if (GameData.isTouchReleased() && touchActive) {
            touchActive = false;
            int x = GameData.touchX();
            int y = GameData.touchY();
            // The release of a touch whose press already tapped a critter or hit a flyer does
            // nothing else.
            if (skipNextTap) {
                skipNextTap = false;
                return;
            }
            if (skipNextRelease) {
                skipNextRelease = false;
                return;
            }
            GameData.pressedTileTag = -1;
            // While a dialog is open only placement (mode 2) still takes releases.
            if (GameData.isDialogOpen() && mode != 2) {
                return;
            }
            int cameraX = GameData.cameraX;
            int cameraY = GameData.cameraY;
            if (GameData.halfScale) {
                x <<= 1;
                y <<= 1;
                cameraX <<= 1;
                cameraY <<= 1;
            }
            int viewX = (x * 100) / GameData.zoomPercent;
            int viewY = (y * 100) / GameData.zoomPercent;
            shiftTileHistory(viewX, viewY);
            int worldX = cameraX + viewX;
            int worldY = cameraY + viewY;
            switch (mode) {
                case 0: {
                    Building b = findObjectAt(viewX, viewY);
                    // During a tutorial step only the required type, and the required building if
                    // one is named, may be tapped, and not by a drag; a matching tap ends the step
                    // and raises event 23.
                    if (GameData.tutorialTargetType >= 0 && b != null) {
                        if (b.type != GameData.tutorialTargetType
                                || GameData.tutorialTarget != null && GameData.tutorialTarget != b || dragMoved) {
                            return;
                        }
                        GameData.tutorialTargetType = -1;
                        GameData.triggerEvent(23, -1, -1, -1);
                    }
                    // A release after a drag of more than 10 in either direction starts a fling.
                    if (!GameData.scrollLocked && (Math.abs(GameData.dragDeltaX()) > 10 || Math.abs(GameData.dragDeltaY()) > 10)) {
                        setScrollVelocity(GameData.dragDeltaX(), GameData.dragDeltaY());
                    }
                    if (!dragMoved) {
                        // A tap on empty map taps a kind-1 tile whose tag is not 253 or 254, or
                        // else clears the focus.
                        if (b == null && GameData.tutorialTargetType < 0 && !GameData.inputLocked) {
                            GameData.selectedChildIndex = -1;
                            boolean tapped = false;
                            int flags = getTileFlagsAt(worldX, worldY);
                            if (flags != -1) {
                                int tag = flags >> 16 & 0xffff;
                                if ((flags & 0xff) == 1 && tag != 253 && tag != 254) {
                                    GameData.playSound(61, false);
                                    GameData.onTileTapped((byte) tag, worldX, worldY);
                                    tapped = true;
                                }
                            }
                            if (!tapped) {
                                clearFocus();
                            }
                            return;
                        }
                        if (b == null && GameData.tutorialTargetType >= 0) {
                            return;
                        }
                        if (!GameData.inputLocked) {
                            b.handleTap();
                        }
                        break;
                    }
                    return;
                }

                case 1:
                    // In mode 1 a tap on the press tile moves the building there; a drag away from
                    // the building flings the map.
                    if (!pointerOverSelected) {
                        setScrollVelocity(GameData.dragDeltaX(), GameData.dragDeltaY());
                    }
                    if (!dragMoved) {
                        int snapX = snapToTileX(viewX, viewY);
                        int snapY = snapToTileY(viewX, viewY);
                        if (selected != null && snapX == selectedScreenX && snapY == selectedScreenY) {
                            moveObjectTo(selected, worldX, worldY);
                        }
                        break;
                    }
                    return;

                case 2: {
                    // In mode 2 a tap on the press tile centres the new building there; a drag
                    // away from it flings the map.
                    int snapX = snapToTileX(viewX, viewY);
                    int snapY = snapToTileY(viewX, viewY);
                    if (selected != null && snapX == selectedScreenX && snapY == selectedScreenY) {
                        finishMove(selected, worldX, worldY);
                    }
                    if (!pointerOverSelected) {
                        setScrollVelocity(GameData.dragDeltaX(), GameData.dragDeltaY());
                        if (!dragMoved) {
                            break;
                        }
                        return;
                    }
                    break;
                }

                default:
                    break;
            }
            pointerOverSelected = false;
        }
    }

    /**
     * Finishes a placement. A type-8 object pays its reward at once and enters state 4; other
     * types enter state 2. The purchase is then logged with figures from the shop category's
     * table, and the mode returns to browse.
     */
    public static void confirmPlacement() {
        GameData.playSound(28, false);
        if (selected != null) {
            if (selected.type == 8) {
                selected.setAppearance(selected.getIdleAppearance());
                Building.applyBonus(1, selected.getReward(), selected, selected.footprint * 48, -48);
                GameData.trackCoins = "INT:0";
                GameData.trackCash = "INT:0";
                String rewardText = (new StringBuilder()).append("INT:").append(selected.getReward()).toString();
                GameData.trackLevel = (new StringBuilder()).append("INT:").append(GameData.playerData.values[7]).toString();
                GameData.trackEvent(115452, GameData.trackCoins, GameData.trackCash, "128209", rewardText, GameData.trackLevel);
                GameData.triggerEvent(33, selected.type, selected.subtype, -1);
                selected.onStateChanged((byte) 4);
            } else {
                selected.onStateChanged((byte) 2);
            }
            int currency = -1;
            byte subtype = selected.subtype;
            int percent = GameData.refundPercent;
            String refundText = "-1";
            GameData.trackingItemId = "-1";
            GameData.trackingItemType = "-1";
            int remainder;
            // The shop category picks the table and columns for item id, price and currency. The
            // refund is price * refundPercent / 100 and the remainder is the rest. Example: price
            // 250 at 20 percent gives refund 50 and remainder 200; with no listed category the
            // remainder is -1.
            if (GameData.shopCategory == 1) {
                GameData.trackingItemId = (new StringBuilder()).append(GameData.getDataValue(3, subtype, 53)).toString();
                GameData.trackingItemType = "116803";
                int price = GameData.scaleReward(GameData.getDataValue(3, subtype, 17));
                currency = GameData.getDataValue(3, subtype, 16);
                refundText = (new StringBuilder()).append("INT:").append((price * percent) / 100).toString();
                remainder = price - (price * percent) / 100;
            } else if (GameData.shopCategory == 3) {
                GameData.trackingItemId = (new StringBuilder()).append(GameData.getDataValue(4, subtype, 39)).toString();
                GameData.trackingItemType = "116805";
                int price = GameData.scaleReward(GameData.getDataValue(4, subtype, 17));
                currency = GameData.getDataValue(4, subtype, 16);
                refundText = (new StringBuilder()).append("INT:").append((price * percent) / 100).toString();
                remainder = price - (price * percent) / 100;
            } else if (GameData.shopCategory == 2) {
                GameData.trackingItemId = (new StringBuilder()).append(GameData.getDataValue(5, subtype, 21)).toString();
                GameData.trackingItemType = "116806";
                int price = GameData.scaleReward(GameData.getDataValue(5, subtype, 9));
                currency = GameData.getDataValue(5, subtype, 8);
                refundText = (new StringBuilder()).append("INT:").append((price * percent) / 100).toString();
                remainder = price - (price * percent) / 100;
            } else {
                remainder = -1;
            }
            GameData.trackingCurrency = "0";
            GameData.trackCoins = "0";
            String currencyId = currency == 0 ? "111552" : "111551";
            GameData.trackingBalance = (new StringBuilder()).append("INT:").append(GameData.scaleReward(GameData.playerData.values[3])).toString();
            String coinText = (new StringBuilder()).append("INT:").append(GameData.coinBalance).toString();
            String cashText = (new StringBuilder()).append("INT:").append(GameData.cashBalance).toString();
            String cashStateId = GameData.cashBalance > 0 ? "111830" : "111825";
            GameData.trackingFlag = "INT:0";
            GameData.trackLevel = (new StringBuilder()).append("INT:").append(GameData.playerData.values[7]).toString();
            GameData.logPurchaseEvent(51908, GameData.trackingBalance, currencyId, GameData.trackingItemType, "INT:1", GameData.trackingItemId,
                    "INT:1", cashText, (new StringBuilder()).append("INT:").append(remainder).toString(), refundText, coinText,
                    "123359", "0", "INT:0", cashStateId, "INT:0", "INT:0", "111547", GameData.trackingFlag, GameData.trackLevel);
            GameData.triggerEvent(10, selected.type, selected.subtype, -1);
            lastSelected = selected;
            selected = null;
            setMode((byte) 0);
            endPlacement();
        }
    }

    /**
     * Charges the selected object's cost in the currency given by its table, and on success
     * updates quests by type and confirms the placement. On failure nothing changes and the object
     * stays in placement.
     */
    public static boolean tryPurchase() {
        if (selected == null) {
            return false;
        }
        int category;
        switch (selected.type) {
            case 2:
                category = 1;
                break;

            case 8:
                category = 2;
                break;

            default:
                category = 3;
                break;
        }
        if (GameData.trySpend(GameData.getCurrencyType(getTableIndex(selected.type), selected.subtype), selected.getCost())) {
            // paid: its record, which a save written while it was placed marked removed, counts again
            GameData.playerData.setRecordStatus(selected.info.values[0], 1);
            GameData.recordPurchase(category, selected.subtype);
            GameData.updateQuest(48, 0);
            if (selected != null) {
                switch (selected.type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        GameData.updateQuest(19, 0);
                        break;

                    case 8:
                        GameData.updateQuest(25, 0);
                        break;

                    default:
                        break;
                }
            }
            confirmPlacement();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sells the selected building: it collects or finishes, its record is marked status 4 for type
     * 10 or 3 otherwise, and it leaves the slots before the mode returns to browse.
     */
    public static void sellSelected() {
        if (selected != null) {
            selected.collectOrFinish(GameData.currentMap);
            int status = selected.type == 10 ? 4 : 3;
            GameData.playerData.setRecordStatus(selected.info.values[0], status);
            removeFromSlots(selected, GameData.currentMap);
            selected = null;
            setMode((byte) 0);
            endPlacement();
        }
    }

    /**
     * Leaves the building at its new position. Its idle state is restored first, so
     * currentTileKind is read in that state when the footprint is written back to the grid.
     */
    public static void commitMove() {
        if (selected != null) {
            selected.onStateChanged(selected.idleState);
            setTileState(selected.posX, selected.posY, selected.currentTileKind(), selected.slotIndex, selected.footprint);
            selected.setAppearance(selected.getIdleAppearance());
            for (int i = 0; i < selected.slotCount; i++) {
                if (selected.units[i] != null) {
                    selected.units[i].snapToBuilding();
                }
            }

            selected = null;
            clearFocus();
            setMode((byte) 0);
            endPlacement();
        }
    }

    /**
     * The footprint is written back at the pick-up position because pointer-down cleared it from
     * the grid.
     */
    public static void cancelMove() {
        if (selected == null) {
            setMode((byte) 0);
            return;
        }
        selected.posX = selectedPosX;
        selected.posY = selectedPosY;
        selected.onStateChanged(selected.idleState);
        setTileState(selected.posX, selected.posY, selected.currentTileKind(), selected.slotIndex, selected.footprint);
        selected.setAppearance(selected.getIdleAppearance());
        for (int i = 0; i < selected.slotCount; i++) {
            if (selected.units[i] != null) {
                selected.units[i].snapToBuilding();
            }
        }

        selected = null;
        clearFocus();
        setMode((byte) 0);
        endPlacement();
    }

    /**
     * True when the last pointer event entered a different tile column or row.
     */
    private static boolean hasMoved() {
        return prevTileX != tileX || prevTileY != tileY;
    }

    /**
     * Runs the scroll step: in modes 1 and 2 it tracks the moved building and, while it is held,
     * scrolls when it nears an edge. Then it decays the fling offset and shifts the camera by it.
     */
    static void updateScroll() {
        switch (mode) {
            case 1:
            case 2:
                if (selected != null) {
                    updateCursorTracking(selected);
                }
                if (selected != null && pointerOverSelected) {
                    autoScrollEdges();
                }
                break;

            default:
                break;
        }
        if (scrollOffsetX != 0) {
            if (scrollOffsetX > 0) {
                // Each call removes scrollSpeed * GLLib.frameTime / 100 and clamps at zero, so the
                // offset never overshoots and flips sign. Example: speed 4 and GLLib.frameTime 50
                // remove 2 per call.
                scrollOffsetX -= (scrollSpeedX * GLLib.frameTime) / 100;
                if (scrollOffsetX <= 0) {
                    scrollOffsetX = 0;
                }
            } else {
                scrollOffsetX += (scrollSpeedX * GLLib.frameTime) / 100;
                if (scrollOffsetX >= 0) {
                    scrollOffsetX = 0;
                }
            }
        }
        if (scrollOffsetY != 0) {
            if (scrollOffsetY > 0) {
                scrollOffsetY -= (scrollSpeedY * GLLib.frameTime) / 100;
                if (scrollOffsetY <= 0) {
                    scrollOffsetY = 0;
                }
            } else {
                scrollOffsetY += (scrollSpeedY * GLLib.frameTime) / 100;
                if (scrollOffsetY >= 0) {
                    scrollOffsetY = 0;
                }
            }
        }
        // Every scrollInterval (50 ms) the speed doubles on each axis that still has an offset, so
        // the decay speeds up: 4, 8, 16.
        scrollTimer += GLLib.frameTime;
        if (scrollTimer > scrollInterval) {
            if (scrollOffsetX != 0) {
                scrollSpeedX <<= 1;
            }
            if (scrollOffsetY != 0) {
                scrollSpeedY <<= 1;
            }
            scrollTimer = 0;
        }
        GameData.scrollCamera(scrollOffsetX, scrollOffsetY);
    }

    // scrolls the map while the dragged object is near a screen edge
    private static void autoScrollEdges() {
        int viewWidth = (Config.screenWidth * 100) / GameData.zoomPercent;
        int viewHeight = (Config.screenHeight * 100) / GameData.zoomPercent;
        if (GameData.halfScale) {
            viewWidth <<= 1;
            viewHeight <<= 1;
        }
        int marginX = selected.footprint * 48;
        int marginY = selected.footprint * 24;
        int width = selected.footprint * 96;
        int centerX = selected.posX + width / 2;
        int baseY = selected.posY;
        int cameraX = GameData.cameraX;
        int cameraY = GameData.cameraY;
        if (GameData.halfScale) {
            cameraX <<= 1;
            cameraY <<= 1;
        }
        int onScreenX = centerX - cameraX;
        int onScreenY = baseY - cameraY;
        if (onScreenX < marginX) {
            scrollDirX = 1;
        } else if (onScreenX > viewWidth - marginX) {
            scrollDirX = 2;
        } else {
            scrollDirX = 0;
        }
        if (onScreenY < marginY) {
            scrollDirY = 4;
        } else if (onScreenY > viewHeight - marginY) {
            scrollDirY = 8;
        } else {
            scrollDirY = 0;
        }
        switch (scrollDirX) {
            case 1:
                // setScrollVelocity(20, 0) gives length 20, over 18, so speed 4 and offset -18 on
                // x. Each call clears both axes, so when both edges trigger only the vertical
                // offset remains.
                setScrollVelocity(20, 0);
                break;

            case 2:
                setScrollVelocity(-20, 0);
                break;

            default:
                break;
        }
        switch (scrollDirY) {
            case 4:
                setScrollVelocity(0, 20);
                break;

            case 8:
                setScrollVelocity(0, -20);
                break;

            default:
                break;
        }
    }

    /**
     * Runs only in state 1. Progress grows by GLLib.frameTime per call, capped at 100. The camera
     * takes the point read from GLLib.curveX/curveY until x reaches or passes the target, then the
     * next call ends the move.
     */
    public static void updateCameraMove() {
        switch (moveState) {
            case 1:
                break;

            default:
                return;
        }
        // moveAccum sums the progress values so far; when the last step would end before x reaches
        // the target, progress is set back to that sum.
        if (moveProgress < moveDuration) {
            moveAccum += moveProgress;
            moveProgress += GLLib.frameTime <= 100 ? GLLib.frameTime : 100;
            if (moveStartX < moveTargetX && GLLib.curveX < moveTargetX && moveProgress >= moveDuration) {
                moveProgress = moveAccum;
                return;
            }
            if (moveStartX > moveTargetX && GLLib.curveX > moveTargetX && moveProgress >= moveDuration) {
                moveProgress = moveAccum;
                return;
            }
            // The glide fraction is moveProgress over moveDuration in fixed point with
            // Config.fixedShift bits.
            GLLib.interpolateCurve(moveStartX, moveStartY, moveTargetX, moveTargetY, moveTargetX, moveTargetY,
                    (moveProgress << Config.fixedShift) / moveDuration);
            if (moveStartX < moveTargetX && GLLib.curveX >= moveTargetX) {
                moveProgress = moveDuration;
            } else if (moveStartX > moveTargetX && GLLib.curveX <= moveTargetX) {
                moveProgress = moveDuration;
            } else {
                GameData.setCamera(GLLib.curveX, GLLib.curveY);
            }
        } else {
            setMoveState((byte) 3);
        }
    }

    static void clearActiveObjects() {
        for (int i = 0; i < activeObjects.length; i++) {
            activeObjects[i] = null;
        }

    }

    /**
     * Re-files each cached object through addToSlot, which gives it a new slot and pool entry.
     */
    static void restoreCachedObjects() {
        for (int i = 0; i < cachedObjects.length; i++) {
            if (cachedObjects[i] != null) {
                addToSlot(cachedObjects[i], GameData.currentMap);
            }
        }

    }

    /**
     * Copies the pool index for index; cachedObjects has the same length.
     */
    static void cacheActiveObjects() {
        for (int i = 0; i < activeObjects.length; i++) {
            cachedObjects[i] = activeObjects[i];
        }

    }

    /**
     * Shows text 279 with the date as its first argument, its separators replaced by a no-break
     * space, and '#' as the placeholder mark.
     */
    static void showFormattedMessage() {
        String template = GameData.getText(279);
        GameData.formatArgs[0] = GLLib.replace(GameData.getDateString(), GameData.separator, "\u00a0");
        GameData.showMessage(2, GameData.format(template, GameData.formatArgs, '#'), 38);
    }

    /**
     * Rush price for the focused building's timer. When playerData.values[10] is 1, the time
     * already run is subtracted, from the selected child's timer for a type-1 building with a
     * child chosen. The result is in whole minutes, at least 1.
     */
    static int getRushCost() {
        long remaining;
        if (GameData.playerData.values[10] == 1) {
            if (focusedObject.type == 1 && GameData.selectedChildIndex != -1) {
                remaining = focusedObject.units[GameData.selectedChildIndex].remainingTime
                        - (GameData.currentTime - focusedObject.units[GameData.selectedChildIndex].startTime);
            } else {
                remaining = focusedObject.remainingTime - (GameData.currentTime - focusedObject.startTime);
            }
        } else {
            remaining = focusedObject.remainingTime;
        }
        int minutes = (int) (remaining / 1000L) / 60;
        if (minutes <= 0) {
            minutes = 1;
        }
        int lower;
        int upper;
        // Table 32 rows 1 to 53 hold ascending minute thresholds in column 4 and prices in column
        // 5. The first row whose threshold reaches the minutes ends the segment, and
        // GameData.interpolate works between it and the row before. At or past the last threshold
        // the last segment, rows 52 to 53, is used.
        if (minutes < GameData.getDataValue(32, 53, 4)) {
            upper = 1;
            while (true) {
                if (upper > 53) {
                    lower = -1;
                    break;
                }
                if (minutes <= GameData.getDataValue(32, upper, 4)) {
                    lower = upper - 1;
                    break;
                }
                upper++;
            }
        } else {
            lower = 52;
            upper = 53;
        }
        return GameData.interpolate(minutes, GameData.getDataValue(32, lower, 4), GameData.getDataValue(32, upper, 4),
                GameData.getDataValue(32, lower, 5), GameData.getDataValue(32, upper, 5));
    }

    /**
     * Marks the records of map 0's buildings in state 1 with status 3 without removing them from
     * the slots.
     */
    public static void syncPendingRemovals() {
        int length = objectSlots[0][1].length;
        for (int i = 0; i < length; i++) {
            if (objectSlots[0][1][i] != null && objectSlots[0][1][i].stateType == 1) {
                GameData.playerData.setRecordStatus(((Building) objectSlots[0][1][i]).info.values[0], 3);
            }
        }

    }

    private static void updateDropValidity(Building building) {
        dropBlocked = isFootprintBlocked(findTileIndex(building.posX, building.posY), building.footprint);
    }

    /**
     * Closes placement: hides its UI, clears the camera tracking and refreshes the HUD.
     */
    private static void endPlacement() {
        GameData.hidePlacementUi();
        cameraMoving = false;
        cameraTargetX = 0;
        cameraTargetY = 0;
        GameData.refreshHud();
    }

    /**
     * A GLLib.random result of 0 starts at the left edge and 1 at the right, at half map height.
     * Positions are snapped to 48 by 24. Example: mapWidth 1000 gives x 960. direction is set
     * directly, since update derives speed from animId.
     */
    public static GameObject spawnFlyer() {
        GameObject flyer = new GameObject();
        flyer.animId = 0;
        int side = GLLib.random(0, 2);
        int spawnY;
        int spawnX;
        if (side == 0) {
            flyer.animId = 0;
            spawnY = GameData.mapHeight / 2;
            spawnX = 0;
        } else if (side == 1) {
            flyer.animId = 1;
            spawnX = GameData.mapWidth;
            spawnY = GameData.mapHeight / 2;
        } else {
            spawnY = -1;
            spawnX = -1;
        }
        int x = spawnX - spawnX % 48;
        int y = spawnY - spawnY % 24;
        flyer.type = 15;
        flyer.spriteId = 11;
        flyer.setPosition(x, y);
        flyer.loadSprite();
        flyer.kind = 6;
        // The heading is set directly because setDirection gives other types zero speed; update
        // sets the flyer's velocity from animId.
        flyer.direction = 3;
        flyer.setAppearance((byte) 8);
        flyer.ownerSide = GameData.currentMap;
        addToSlot(flyer, GameData.currentMap);
        createDecoration(flyer.posX + 48, flyer.posY - 24, 40, 0, true, -1, true, 1, true);
        return flyer;
    }

    public static GameObject spawnWalker() {
        int y = -1;
        int x = -1;
        // The spawn point is the last frame point of a type-16 building's frame, snapped down to
        // multiples of 48 and 24; the last such building wins. With none, the walker starts at
        // (-1, -1).
        for (int i = 0; i < objectSlots[GameData.currentMap][1].length; i++) {
            if (objectSlots[GameData.currentMap][1][i] != null) {
                GameObject source = objectSlots[GameData.currentMap][1][i];
                if (((Building) source).type == 16) {
                    int[] markers = source.image.getFramePoints(source.frameIndex, null, 0, -1);
                    int markerX = ((Building) source).posX + markers[markers.length - 2];
                    int markerY = markers[markers.length - 1] + ((Building) source).posY;
                    x = markerX - markerX % 48;
                    y = markerY - markerY % 24;
                }
            }
        }

        GameObject walker = new GameObject();
        walker.type = 13;
        // GLLib.random(0, 4) picks one of four walker sprites.
        int variant = GLLib.random(0, 4);
        if (variant == 0) {
            walker.spriteId = 36;
        } else if (variant == 1) {
            walker.spriteId = 32;
        } else if (variant == 2) {
            walker.spriteId = 31;
        } else if (variant == 3) {
            walker.spriteId = 30;
        }
        walker.animId = 0;
        walker.setPosition(x, y);
        walker.loadSprite();
        walker.kind = 5;
        walker.setDirection(3);
        walker.setAppearance((byte) 7);
        addToSlot(walker, GameData.currentMap);
        createDecoration(walker.posX + 48, walker.posY - 24, 0, 0, true, -1, true, 1, true);
        return walker;
    }

    /**
     * A tappable critter (type 11) on a random path tile (kind 7), where its update steers it;
     * null when the map has no path. Tile positions are multiples of 48 by 24, as update needs.
     */
    public static GameObject spawnCritter() {
        int[] paths = new int[GameData.gridWidth * GameData.gridHeight];
        int n = 0;
        for (int i = 0; i < paths.length; i++) {
            if (getTileKind(i) == 7) {
                paths[n++] = i;
            }
        }
        if (n == 0) {
            return null;
        }
        int tile = paths[GLLib.random(0, n)];
        GameObject critter = new GameObject();
        critter.type = 11;
        critter.spriteId = 33;
        critter.animId = 0;
        critter.setPosition(tileIndexToWorldX(tile), tileIndexToWorldY(tile));
        critter.loadSprite();
        critter.kind = 3;
        critter.setDirection(3);
        critter.ownerSide = GameData.currentMap;
        addToSlot(critter, GameData.currentMap);
        createDecoration(critter.posX + 48, critter.posY - 24, 40, 0, true, -1, true, 1, true);
        return critter;
    }

    /**
     * First type-1 building of the current map, as findFirstOfType finds it.
     */
    public static Building getMainBuilding() {
        return findFirstOfType(1);
    }

    /**
     * Clears the overlay on every building of the current map.
     */
    public static void resetBuildingHighlights() {
        for (int i = 0; i < objectSlots[GameData.currentMap][1].length; i++) {
            if (objectSlots[GameData.currentMap][1][i] != null) {
                ((Building) objectSlots[GameData.currentMap][1][i]).setOverlay(false, 0);
            }
        }

    }

    /**
     * True when a type-3 building on the current map is in state 4.
     */
    public static boolean hasActiveProduction() {
        for (int i = 0; i < objectSlots[GameData.currentMap][1].length; i++) {
            if (objectSlots[GameData.currentMap][1][i] != null && objectSlots[GameData.currentMap][1][i].type == 3
                    && objectSlots[GameData.currentMap][1][i].stateType == 4) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the current map's effects group (kind 4).
     */
    static void drawEffects() {
        for (int i = 0; i < objectSlots[GameData.currentMap][4].length; i++) {
            if (objectSlots[GameData.currentMap][4][i] != null) {
                objectSlots[GameData.currentMap][4][i].drawEffect();
            }
        }

    }

    /**
     * Counts map 0 buildings of a type chosen by k: 2 gives type 3, 3 type 6, 4 type 5, 5 type 7;
     * other k give 10000. i and j are not read.
     */
    public static int getCountForType(int i, int j, int k) {
        switch (k) {
            case 2:
                return countObjectsOfKind(0, 1, 3);

            case 3:
                return countObjectsOfKind(0, 1, 6);

            case 4:
                return countObjectsOfKind(0, 1, 5);

            case 5:
                return countObjectsOfKind(0, 1, 7);

            default:
                return 10000;
        }
    }

    /**
     * For type 2, any object in the group with subtype 6 lowers the running count when it is above
     * 0. Example: a type-2 subtype-1 object then a type-2 subtype-6 object count 1, then 2, then
     * back to 1.
     */
    private static int countObjectsOfKind(int map, int group, int type) {
        int count = 0;
        int length = objectSlots[map][group].length;
        for (int i = 0; i < length; i++) {
            if (objectSlots[map][group][i] == null) {
                continue;
            }
            if (objectSlots[map][group][i].type == type) {
                count++;
            }
            if (type == 2 && objectSlots[map][group][i].subtype == 6 && count > 0) {
                count--;
            }
        }

        return count;
    }

    /**
     * neighbor 0 is the tile itself, 1 left, 2 right, 3 up and 4 down in grid index terms; the
     * result is that tile's kind, or -1.
     */
    private static int getNeighborKind(int neighbor, int x, int y) {
        int result = -1;
        int tile = getTileIndex(x, y);
        if (tile >= 0) {
            switch (neighbor) {
                case 0:
                    result = getTileKind(getNeighborIndex(tile, 16));
                    break;
                case 1:
                    result = getTileKind(getNeighborIndex(tile, 2));
                    break;
                case 2:
                    result = getTileKind(getNeighborIndex(tile, 3));
                    break;
                case 3:
                    result = getTileKind(getNeighborIndex(tile, 0));
                    break;
                case 4:
                    result = getTileKind(getNeighborIndex(tile, 1));
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static void setCursorTile(int x, int y, int footprint) {
        cursorScreenX = x;
        cursorScreenY = y;
        cursorFootprint = footprint;
    }

    /**
     * Zeroes the same tiles that setTileState writes for the footprint, so the two must change
     * together.
     */
    public static void clearTileState(int x, int y, int footprint) {
        int tile = getTileIndex(x, y);
        if (tile >= 0) {
            switch (footprint) {
                case 1:
                    setTileFlags(getNeighborIndex(tile, 16), 0);
                    break;

                case 2:
                    setTileFlags(getNeighborIndex(tile, 16), 0);
                    setTileFlags(getNeighborIndex(tile, 0), 0);
                    setTileFlags(getNeighborIndex(tile, 3), 0);
                    setTileFlags(getNeighborIndex(tile, 14), 0);
                    break;

                case 3: {
                    setTileFlags(getNeighborIndex(tile, 16), 0);
                    setTileFlags(getNeighborIndex(tile, 0), 0);
                    setTileFlags(getNeighborIndex(tile, 3), 0);
                    setTileFlags(getNeighborIndex(tile, 14), 0);
                    int middle = getNeighborIndex(tile, 14);
                    if (middle != -1) {
                        setTileFlags(getNeighborIndex(middle, 12), 0);
                        setTileFlags(getNeighborIndex(middle, 15), 0);
                        setTileFlags(getNeighborIndex(middle, 0), 0);
                        setTileFlags(getNeighborIndex(middle, 3), 0);
                        setTileFlags(getNeighborIndex(middle, 14), 0);
                    }
                    break;
                }

                case 4: {
                    setTileFlags(getNeighborIndex(tile, 16), 0);
                    setTileFlags(getNeighborIndex(tile, 0), 0);
                    setTileFlags(getNeighborIndex(tile, 3), 0);
                    setTileFlags(getNeighborIndex(tile, 14), 0);
                    setTileFlags(getNeighborIndex(tile, 8), 0);
                    setTileFlags(getNeighborIndex(tile, 11), 0);
                    int middle = getNeighborIndex(tile, 14);
                    if (middle != -1) {
                        setTileFlags(getNeighborIndex(middle, 12), 0);
                        setTileFlags(getNeighborIndex(middle, 15), 0);
                        setTileFlags(getNeighborIndex(middle, 0), 0);
                        setTileFlags(getNeighborIndex(middle, 3), 0);
                        setTileFlags(getNeighborIndex(middle, 14), 0);
                    }
                    int outer = getNeighborIndex(middle, 14);
                    if (outer != -1) {
                        setTileFlags(getNeighborIndex(outer, 12), 0);
                        setTileFlags(getNeighborIndex(outer, 15), 0);
                        setTileFlags(getNeighborIndex(outer, 0), 0);
                        setTileFlags(getNeighborIndex(outer, 3), 0);
                        setTileFlags(getNeighborIndex(outer, 14), 0);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Puts the position that centres the footprint on the pointer tile in resultX and resultY:
     * footprint 2 moves back (48, 24), 3 moves back (96, 0), 4 moves back (144, 24). An unknown
     * footprint returns false and leaves resultX and resultY from the previous call.
     */
    private static boolean computeDragTarget(int x, int y, int footprint) {
        int shift = 0;
        int snapX = snapToTileX(x, y);
        int snapY = snapToTileY(x, y);
        switch (footprint) {
            case 1:
                break;

            case 2:
                shift = 2;
                break;

            case 3:
                shift = 4;
                break;

            case 4:
                shift = 8;
                break;

            default:
                return shift != 0;
        }
        resultX = snapX;
        resultY = snapY;
        switch (shift) {
            case 2:
                resultX -= 48;
                resultY -= 24;
                break;

            case 4:
                resultX -= 96;
                break;

            case 8:
                resultX -= 144;
                resultY -= 24;
                break;

            default:
                resultX = snapX;
                resultY = snapY;
                break;
        }
        return true;
    }

    /**
     * With highlight set, available type-3 buildings in state 4 get overlay style 2 and the camera
     * heads for each in turn; with highlight clear every such building is unhighlighted.
     */
    public static boolean highlightProducers(boolean highlight) {
        boolean found = false;
        for (int i = 0; i < objectSlots[GameData.currentMap][1].length; i++) {
            if (objectSlots[GameData.currentMap][1][i] == null || objectSlots[GameData.currentMap][1][i].type != 3
                    || objectSlots[GameData.currentMap][1][i].stateType != 4
                    || !(((Building) objectSlots[GameData.currentMap][1][i]).isAvailable() || !highlight)) {
                continue;
            }
            ((Building) objectSlots[GameData.currentMap][1][i]).setOverlay(highlight, 2);
            if (highlight) {
                setCameraTarget((Building) objectSlots[GameData.currentMap][1][i]);
                found = true;
            }
        }

        return found;
    }

    /**
     * flags is ignored. The frame is always drawn with flags 0, scaling allowed and palette 0.
     */
    protected final void drawImage(AnimationFrames frames, int frame, int x, int y, int flags) {
        drawFrame(frames, frame, x, y, 0, true, 0);
    }

    protected final void placeSprite(Unit unit, int x, int y) {
        placeSprite(unit, x, y, false, false);
    }

    /**
     * Sets the world position only; the sprite's draw position is placed separately.
     */
    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * nextAppearance is not read. expiryAppearance 99 tells checkTimer to leave the appearance
     * alone at expiry.
     */
    final void startTimer(byte nextState, byte nextAppearance) {
        startTime = GameData.currentTime;
        elapsed = 0L;
        duration = computeDuration();
        expiryState = nextState;
        expiryAppearance = 99;
    }

    /**
     * Per-frame movement by type: critters follow path tiles (kind 7), walkers avoid blocked
     * tiles, flyers cross the map with a wobble and projectiles loop along their path. Type 12
     * runs updateEffect. The moving types act only on their own map.
     */
    void update() {
        int keepWalking = 1;
        if (type == 11 && ownerSide == GameData.currentMap) {
            posX += velocityX;
            posY += velocityY;
            if (direction != 0) {
                if (posX >= 0 && posX <= GameData.mapWidth && posY >= 0 && posY <= GameData.mapHeight) {
                    sprite.advance(GLLib.frameTime);
                    placeSprite(sprite, posX, posY);
                    lifeTimer -= GLLib.frameTime;
                    if (lifeTimer <= 0) {
                        removeWithEffect(this);
                    }
                    int gridDirection;
                    // Screen heading to grid step: 1 is one row up, 2 one column left, 4 one row
                    // down and 3 one column right.
                    if (direction == 1) {
                        gridDirection = 0;
                    } else if (direction == 2) {
                        gridDirection = 2;
                    } else if (direction == 4) {
                        gridDirection = 1;
                    } else {
                        gridDirection = 3;
                    }
                    int tile = getTileIndex(posX, posY);
                    int flags = getTileFlags(getNeighborIndex(tile, gridDirection));
                    // A kind-1 tile tagged 254 ahead lets the critter walk on without path checks.
                    boolean passable = flags != -1 && ((flags & 0xff) == 1 && (flags >> 16 & 0xffff) == 254);
                    if (!passable) {
                        int hereKind = getNeighborKind(0, posX, posY);
                        // Path decisions are taken only at tile reference points, which the
                        // critter passes because its speed of (4, 2) divides 48 and 24.
                        if (hereKind == 7 && posX % 48 == 0 && posY % 24 == 0) {
                            int aheadKind = getNeighborKind(direction == 1 ? 3 : direction == 2 ? 1 : direction == 4 ? 4 : 2, posX, posY);
                            if (aheadKind != 7) {
                                // Candidate directions are tried from an offset given by
                                // GLLib.random, so the choice among several kind-7 exits is not
                                // fixed. With no kind-7 exit the object keeps its heading.
                                int offset = GLLib.random(0, 4);
                                for (int i = 0; i < 4; i++) {
                                    int nextDirection = (i + offset) % 4 + 1;
                                    int neighbor;
                                    switch (nextDirection) {
                                        case 1:
                                            gridDirection = 0;
                                            neighbor = 3;
                                            break;
                                        case 2:
                                            gridDirection = 2;
                                            neighbor = 1;
                                            break;
                                        case 3:
                                            gridDirection = 3;
                                            neighbor = 2;
                                            break;
                                        case 4:
                                            gridDirection = 1;
                                            neighbor = 4;
                                            break;
                                        default:
                                            neighbor = 0;
                                            break;
                                    }
                                    int exitKind = getNeighborKind(neighbor, posX, posY);
                                    getTileFlags(getNeighborIndex(tile, gridDirection));
                                    if (exitKind == 7) {
                                        setDirection(nextDirection);
                                        return;
                                    }
                                }
                                return;
                            }
                            if (aheadKind == 7) {
                                // On a straight path the critter may branch at each reference
                                // point: a roll of 50 or less tries the first side, a higher roll
                                // the other, each only onto a kind 7 or 254 tile.
                                switch (direction) {
                                    case 1:
                                    case 4: {
                                        int sideKind = getNeighborKind(1, posX, posY);
                                        int otherSideKind = getNeighborKind(2, posX, posY);
                                        int roll = GLLib.random(0, 100);
                                        if (roll <= 50 && (sideKind == 7 || sideKind == 254)) {
                                            setDirection(2);
                                            break;
                                        }
                                        if (roll > 50 && roll <= 100 && (otherSideKind == 7 || otherSideKind == 254)) {
                                            setDirection(3);
                                        }
                                        break;
                                    }
                                    case 2:
                                    case 3: {
                                        int sideKind = getNeighborKind(3, posX, posY);
                                        int otherSideKind = getNeighborKind(4, posX, posY);
                                        int roll = GLLib.random(0, 100);
                                        if (roll <= 50 && (sideKind == 7 || sideKind == 254)) {
                                            setDirection(1);
                                            break;
                                        }
                                        if (roll > 50 && roll <= 100 && (otherSideKind == 7 || otherSideKind == 254)) {
                                            setDirection(4);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        } else if (hereKind != 7 && posX % 48 == 0 && posY % 24 == 0) {
                            for (int i = 0; i < 4; i++) {
                                int neighbor;
                                switch (i) {
                                    case 0:
                                        neighbor = 3;
                                        gridDirection = 0;
                                        break;
                                    case 1:
                                        neighbor = 1;
                                        gridDirection = 2;
                                        break;
                                    case 2:
                                        neighbor = 2;
                                        gridDirection = 3;
                                        break;
                                    case 3:
                                        neighbor = 4;
                                        gridDirection = 1;
                                        break;
                                    default:
                                        neighbor = 0;
                                        break;
                                }
                                int exitKind = getNeighborKind(neighbor, posX, posY);
                                getTileFlags(getNeighborIndex(tile, gridDirection));
                                if (exitKind == 7) {
                                    setDirection(i + 1);
                                    return;
                                }
                            }
                            removeWithEffect(this);
                            return;
                        }
                    }
                } else {
                    // Leaving the map bounds stops and removes the critter.
                    direction = 0;
                    removeWithEffect(this);
                }
            }
        } else if (type == 12) {
            updateEffect();
        } else if (type == 13 && ownerSide == GameData.currentMap) {
            posX += velocityX;
            posY += velocityY;
            if (direction != 0) {
                if (posX >= 0 && posX <= GameData.mapWidth && posY >= 0 && posY <= GameData.mapHeight) {
                    sprite.advance(GLLib.frameTime);
                    placeSprite(sprite, posX, posY);
                    walkerLifeTimer -= GLLib.frameTime;
                    if (walkerLifeTimer <= 0 && !GameData.isMenuOpen() && !GameData.isDialogOpen()) {
                        removeWalker(this);
                    }
                    int aheadNeighbor;
                    int aheadDirection;
                    if (direction == 1) {
                        aheadNeighbor = 3;
                        aheadDirection = 0;
                    } else if (direction == 2) {
                        aheadNeighbor = 1;
                        aheadDirection = 2;
                    } else if (direction == 4) {
                        aheadNeighbor = 4;
                        aheadDirection = 1;
                    } else {
                        aheadNeighbor = 2;
                        aheadDirection = 3;
                    }
                    int aheadKind = getNeighborKind(aheadNeighbor, posX, posY);
                    // At a reference point, a tile ahead of kind 4, 5 or 6 or one that canMoveTo
                    // refuses makes the walker try the four headings from a random start; with no
                    // open heading it is removed.
                    if (aheadKind != 7 && (aheadKind == 4 || aheadKind == 6 || aheadKind == 5 || !canMoveTo(this, aheadDirection)) && posX % 48 == 0 && posY % 24 == 0) {
                        int offset = GLLib.random(0, 4);
                        int attempt = 0;
                        while (true) {
                            if (attempt < 4) {
                                int nextDirection = (attempt + offset) % 4 + 1;
                                int neighbor;
                                int gridDirection;
                                switch (nextDirection) {
                                    case 1:
                                        neighbor = 3;
                                        gridDirection = 0;
                                        break;
                                    case 2:
                                        neighbor = 1;
                                        gridDirection = 2;
                                        break;
                                    case 3:
                                        neighbor = 2;
                                        gridDirection = 3;
                                        break;
                                    case 4:
                                        neighbor = 4;
                                        gridDirection = 1;
                                        break;
                                    default:
                                        neighbor = 0;
                                        gridDirection = 0;
                                        break;
                                }
                                int exitKind = getNeighborKind(neighbor, posX, posY);
                                if (exitKind == 4 || exitKind == 6 || exitKind == 5 || !canMoveTo(this, gridDirection)) {
                                    attempt++;
                                    continue;
                                }
                                setDirection(nextDirection);
                            } else {
                                keepWalking = 0;
                            }
                            if (keepWalking == 0) {
                                removeWalker(this);
                            }
                            break;
                        }
                    }
                    // The sort key is refreshed after each step so the walker is drawn in the
                    // right order.
                    updateSortKey();
                } else {
                    direction = 0;
                    removeWalker(this);
                }
            }
        } else if (type == 15 && ownerSide == GameData.currentMap) {
            if (animId == 0) {
                // Flyers cross the map at 7 units per call, rightward for animId 0 and leftward
                // for 1.
                velocityX = 7;
            } else if (animId == 1) {
                velocityX = -7;
            }
            if ((rotationAngle += GLLib.frameTime / 4) >= 360) {
                rotationAngle = 0;
            }
            // vertical wobble from a fixed-point sine
            velocityY = GLLib.sin(rotationAngle * GLLib.angleUnits / 360) * 9 + (1 << Config.fixedShift - 1) >> Config.fixedShift;
            posX += velocityX;
            posY += velocityY;
            if (direction != 0) {
                if (posX >= 0 && posX <= GameData.mapWidth && posY >= 0 && posY <= GameData.mapHeight) {
                    sprite.advance(GLLib.frameTime);
                    placeSprite(sprite, posX, posY);
                    flyerLifeTimer -= GLLib.frameTime;
                    if (flyerLifeTimer <= 0) {
                        removeFlyer(this);
                    }
                } else {
                    direction = 0;
                    removeFlyer(this);
                }
            }
        } else if (type == 17 && ownerSide == GameData.currentMap) {
            // The cycle is recomputed from the endpoints each call; the sprite frame follows the
            // phase from 0 to 8. Example: cycle 150 and phase 75 give frame 4.
            int dx = startX - endX;
            int dy = startY - endY;
            int cycle = (dx * dx + dy * dy) / 6;
            phase += GLLib.frameTime;
            if (phase > cycle) {
                phase = 0;
            }
            int[] point = new int[2];
            GameData.interpolatePoint(startX, startY, endX, endY, (phase << Config.fixedShift) / cycle, point);
            sprite.setFrame(phase * 8 / cycle);
            placeSprite(sprite, point[0], point[1]);
        }
    }

    /**
     * Moves the start back so that elapsed equals duration; checkTimer needs elapsed to exceed
     * duration, so it fires once the clock advances.
     */
    final void completeTimer() {
        startTime = GameData.currentTime - duration;
    }

    /**
     * expiryState -1 means no state change and expiryAppearance 99 means no appearance change at
     * expiry.
     * Once expired this returns true on every call until startTime or duration changes.
     */
    final boolean checkTimer() {
        boolean finished = false;
        elapsed = GameData.currentTime - startTime;
        if (elapsed > duration && GameData.timersEnabled) {
            if (expiryState != -1) {
                onStateChanged(expiryState);
            }
            if (expiryAppearance != 99) {
                setAppearance(expiryAppearance);
                if (focusedObject != null && focusedObject.equals(this)) {
                    // Selecting again refreshes the selection look over the new appearance.
                    setSelected((Building) this, false);
                }
            }
            finished = true;
        }
        return finished;
    }

    /**
     * Duration in milliseconds from definition tables chosen by state. Column 24 for state 2.
     * Stage-indexed columns for state 7: 30 + stage - 1, or 29 + stage - 1 for type 2. Table 13
     * for state 10, column 16 for states 14 and 23, column 4 for state 19. Other states give 0.
     */
    final int computeDuration() {
        // Example of the rounding below: 5400 s give 3600000 ms, 90 s give 60000 ms and 30 s stay
        // 30000 ms; with instant timers the result is 1000 ms.
        int one = 1;
        remainingTime = 0L;
        switch (stateType) {
            case 2:
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        remainingTime = getDefinitionRow(type, subtype)[24];
                        break;
                    case 2:
                        if ((GameData.playerData.values[10] != 1 ? 0 : one) != 0) {
                            remainingTime = getDefinitionRow(type, subtype)[24];
                            break;
                        }
                        remainingTime = getDefinitionRow(type, subtype)[24];
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        remainingTime = getDefinitionRow(type, subtype)[((Building) this).stage - 1 + 30];
                        break;
                    case 2:
                        remainingTime = getDefinitionRow(type, subtype)[((Building) this).stage - 1 + 29];
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                remainingTime = ((int[][]) GameData.tables[13])[((Building) this).typeIndex][3];
                break;
            case 14:
                if (type == 0) {
                    remainingTime = getDefinitionRow(type, subtype)[16];
                }
                break;
            case 19:
                if (type == 10) {
                    remainingTime = getDefinitionRow((byte) 10, subtype)[4];
                }
                break;
            case 23:
                remainingTime = getDefinitionRow((byte) 0, (byte) ((Building) this).childType)[16];
                break;
            default:
                break;
        }
        if (GameData.instantTimers) {
            remainingTime = 1L;
        }
        remainingTime *= 1000L;
        // round down to whole hours, else to whole minutes
        long hours = remainingTime / 3600000L;
        int result;
        if (hours > 0L) {
            remainingTime = hours * 3600000L;
            result = (int) remainingTime;
        } else {
            long minutes = remainingTime / 60000L;
            if (minutes > 0L) {
                remainingTime = minutes * 60000L;
                result = (int) remainingTime;
            } else {
                result = (int) remainingTime;
            }
        }
        return result;
    }

    /**
     * Unlock check for the object's table and subtype.
     */
    final boolean isUnlocked() {
        return GameData.isUnlocked(getTableIndex(type), subtype);
    }

    /**
     * Cost from the object's table and subtype.
     */
    final int getCost() {
        return GameData.getCost(getTableIndex(type), subtype);
    }

    /**
     * Field 1 of the object's definition row.
     */
    int getRequirement() {
        return GameData.getDefinitionField(getTableIndex(type), subtype, 1);
    }

    /**
     * With stats[3] and stats[7] set, the effect ends when its animation finishes. Otherwise a
     * positive stats[4] is a lifetime in GLLib.frameTime units. Removal also drops the pending
     * popup.
     */
    final void updateEffect() {
        if (sprite != null) {
            sprite.advance(GLLib.frameTime);
        }
        if (stats[3] > 0 && stats[7] > 0) {
            if (sprite.isFinished()) {
                removeFromSlots(this, GameData.currentMap);
                if (GameData.pendingPopup != null) {
                    GameData.pendingPopup = null;
                }
            }
        } else if (stats[4] > 0) {
            lifeFrames += GLLib.frameTime;
            if (lifeFrames > stats[4]) {
                removeFromSlots(this, GameData.currentMap);
                if (GameData.pendingPopup != null) {
                    GameData.pendingPopup = null;
                }
            }
        }
        if (stats[8] != 0) {
            alignToAnchor();
        }
        if (stats[3] > 0) {
            Unit unit = sprite;
            unit.x = drawX;
            unit.y = drawY;
        }
    }

    /**
     * An animated effect is drawn at drawX and drawY, scaled by zoom when anchored. A static one
     * paints frame stats[1] from sprite set 1 when stats[5] is set, from set 3 otherwise.
     */
    final void drawEffect() {
        if (stats[3] > 0) {
            int x = drawX;
            int y = drawY;
            if (stats[8] > 0) {
                x = x * GameData.zoomPercent / 100;
                y = y * GameData.zoomPercent / 100;
            }
            Unit unit = sprite;
            unit.x = x;
            unit.y = y;
            sprite.draw();
        } else {
            (stats[5] > 0 ? GameData.spriteSheets[1][stats[0]] : GameData.spriteSheets[3][stats[0]]).paintFrame(GLLib.graphics, stats[1], drawX, drawY, 0);
        }
    }

    /**
     * Screen position of an anchored effect; drawEffect then scales it by zoom.
     */
    final void alignToAnchor() {
        drawX = posX - GameData.cameraX;
        drawY = posY - GameData.cameraY;
    }

    /**
     * Does nothing here; state changes are handled by the subtype.
     */
    public void onStateChanged(byte state) {}

    /**
     * Reward column by type: 17 for type 0, 25 for types 1 to 7, 14 for type 8, 5 for type 10.
     * Other types index -1 and throw.
     */
    final int getReward() {
        int column = 25;
        int[] row = getDefinitionRow(type, subtype);
        switch (type) {
            case 0:
                column = 17;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                break;
            case 8:
                column = 14;
                break;
            case 10:
                column = 5;
                break;
            default:
                column = -1;
                break;
        }
        return row[column];
    }

    /**
     * The column depends on stage: stage 2 reads 33, or 32 for type 2. Unlisted types index -1 and
     * throw.
     */
    final int getUpgradeReward() {
        int column = -1;
        int[] row = getDefinitionRow(type, subtype);
        switch (type) {
            case 0:
                column = 17;
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                column = ((Building) this).stage - 2 + 33;
                break;
            case 2:
                column = ((Building) this).stage - 2 + 32;
                break;
            case 8:
                column = 14;
                break;
            case 10:
                column = 5;
                break;
            default:
                break;
        }
        return row[column];
    }

    /**
     * The static sheet is taken when spriteId is set. An animated sprite is built only when animId
     * is set and reads the sheet from spriteId, so such objects need both.
     */
    void loadSprite() {
        if (image == null && spriteId != -1) {
            image = GameData.spriteSheets[3][spriteId];
        }
        if (sprite == null && animId != -1) {
            sprite = new Unit();
            image = GameData.spriteSheets[3][spriteId];
            sprite.setSpriteSheet(image);
            sprite.setAnimation(animId, -1);
        }
    }

    /**
     * Only critters, walkers, flyers and projectiles draw here; each first adjusts its sprite
     * scale for the display.
     */
    void drawSprite() {
        switch (type) {
            case 11:
            case 13:
            case 15:
                if (type == 11) {
                    applyDisplayScale(sprite);
                    sprite.draw();
                    sprite.advance(GLLib.frameTime);
                    Unit unit = sprite;
                    int[] markers = unit.sheet.getAnimationPoints(unit.animation, unit.frame, null, 0, -1);
                    if (markers != null) {
                        placeSprite(null, sprite.x + markers[0], sprite.y + markers[1], false, true);
                        sprite.draw();
                    }
                }
                if (type == 13 || type == 15) {
                    // A flyer off the view is not updated: it is placed for the camera here.
                    placeSprite(sprite, posX, posY);
                    applyDisplayScale(sprite);
                    sprite.draw();
                }
                break;
            case 17:
                applyDisplayScale(sprite);
                sprite.draw();
                break;
            default:
                break;
        }
    }

    /**
     * posY dominates while posX stays below 1024. Example: posY 10 and posX 20 give 10260.
     */
    final void updateSortKey() {
        tileKey = (posY << 10) + posX;
    }

    public final void resetAppearance() {
        setAppearance(getIdleAppearance());
    }

    /**
     * Idle appearance is 3 for objects with an animated sprite and 2 for static ones.
     */
    public byte getIdleAppearance() {
        return sprite != null ? (byte) 3 : (byte) 2;
    }

    /**
     * Marks the screen area of the current frame, animated or static, for redraw.
     */
    public final void invalidateArea() {
        if (sprite == null) {
            GameData.invalidateSprite(image, frameIndex, posX, posY);
        } else {
            GameData.invalidateSprite(sprite.sheet, sprite.getAbsoluteFrame(), posX, posY);
        }
    }

    /**
     * Any change invalidates the old area. Appearance 5 invalidates even when repeated and resets
     * frameTick. Entering 5 while already in 5 passes -1 to cycleColor, otherwise 0. Only
     * Buildings may take appearance 5.
     */
    public final void setAppearance(byte appearance) {
        if (appearance != currentState) {
            invalidateArea();
        }
        if (appearance == 5) {
            invalidateArea();
            ((Building) this).frameTick = 0;
            if (currentState == 5) {
                ((Building) this).cycleColor(-1);
            } else {
                ((Building) this).cycleColor(0);
            }
        }
        currentState = appearance;
    }

    /**
     * Draws a timer bar above the object: frame 5 as the background, then frame 6 clipped to the
     * share of duration that has passed. Example: duration 60000 with 15000 ms run gives 25
     * percent. Nothing is drawn while elapsed is 0.
     */
    final void drawProgressBar(int x, int y, int footprint) {
        drawn = true;
        int cameraX = GameData.cameraX;
        int cameraY = GameData.cameraY;
        int barDx = footprint * 48;
        int barDy = -96;
        if (type == 0) {
            barDy = -72;
        }
        if (GameData.halfScale) {
            x /= 2;
            y /= 2;
            barDx /= 2;
            barDy /= 2;
        }
        if (elapsed != 0L) {
            // A time left greater than remainingTime counts as 0 percent.
            long left = remainingTime - (GameData.currentTime - startTime);
            int share = (int) ((duration - left) * 100L / duration);
            int percent = left > remainingTime ? 0 : share;
            int barX = x + (barDx - cameraX);
            int barY = y + (barDy - cameraY);
            AnimationFrames frames = GameData.spriteSheets[1][18];
            int width = frames.getFrameWidth(6);
            int clipX = (frames.getModuleX(6) + barX) * GameData.zoomPercent / 100;
            int clipWidth = width * percent / 100 * GameData.zoomPercent / 100;
            frames.paintFrame(GLLib.graphics, 5, barX, barY, 0);
            // The clip is reset to twice the screen size after the fill.
            GLLib.setClip(clipX, 0, clipWidth, Config.screenHeight << 1);
            frames.paintFrame(GLLib.graphics, 6, barX, barY, 0);
            GLLib.setClip(0, 0, Config.screenWidth << 1, Config.screenHeight << 1);
        }
    }

    /**
     * hitBox is made relative to the object and shifted to the screen. Type-0 bounds are first
     * made relative so the shared shift applies to them too. On screen means hitState 1, off
     * screen 2. With invalidateOnReturn set, coming back on screen invalidates the area.
     */
    final boolean updateVisibility(boolean invalidateOnReturn) {
        int previous = hitState;
        if (sprite == null && image != null) {
            image.getFrameRect(hitBox, frameIndex, 0, 0, image.transform);
        } else if (sprite != null) {
            if (type != 0) {
                AnimationFrames frames = sprite.sheet;
                int animation = sprite.animation;
                int animIndex = animation == -1 ? 0 : animation;
                frames.getAnimFrameRect(hitBox, animIndex, sprite.frame, 0, 0, sprite.flags);
            } else {
                ((CreatureActor) this).computeBounds(hitBox);
                hitBox[0] = hitBox[0] - posX + GameData.cameraX;
                hitBox[1] = hitBox[1] - posY + GameData.cameraY;
                hitBox[2] = hitBox[2] - posX + GameData.cameraX;
                hitBox[3] = hitBox[3] - posY + GameData.cameraY;
            }
        }
        // The frame rectangle is relative to the object, so adding the position and subtracting
        // the camera places it on the screen.
        hitBox[0] = hitBox[0] + posX - GameData.cameraX;
        hitBox[1] = hitBox[1] + posY - GameData.cameraY;
        hitBox[2] = hitBox[2] + posX - GameData.cameraX;
        hitBox[3] = hitBox[3] + posY - GameData.cameraY;
        if (hitBox == null) {
            hitState = 0;
        } else {
            int[] box = hitBox;
            // The box counts as off screen when its left or top lies more than 50 past the view in
            // world units, or its right or bottom lies above or left of 0.
            if ((box == null ? 0
                    : box[0] > Config.screenWidth * 100 / GameData.zoomPercent + 50 ? 0
                    : box[1] > Config.screenHeight * 100 / GameData.zoomPercent + 50 ? 0 : box[2] < 0 ? 0 : box[3] < 0 ? 0 : 1) == 0) {
                hitState = 2;
            } else {
                hitState = 1;
            }
        }
        if (invalidateOnReturn && previous == 2 && hitState == 1) {
            invalidateArea();
        }
        return hitState == 1;
    }

}
