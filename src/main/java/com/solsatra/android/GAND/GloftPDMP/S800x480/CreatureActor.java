/*
 * Models one creature as a GameObject: init or initFromInfo fill a 52-entry stats array and a
 * per-layer frames table, then each frame update drives coin production into its building, the
 * back-and-forth walk and updateAnimation, which turns elapsed time into stepFrame calls that move
 * layers and run keyframe commands. drawSprite and paintAt place the bound units from that frames
 * table, and computeBounds measures the drawn result. computeMatch combines this creature's traits
 * with a partner's to choose a breeding result, tryLevelUp turns food into progress and levels,
 * and checkGrowth switches to the adult form from level 4. State changes go through
 * onStateChanged, which on every path ends in saveState writing the save node and
 * GameData.markDirty. The static fly-effect flag and timer are shared by all creatures and
 * advanced only for GameData.selectedCreature.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import java.lang.reflect.Array;

/**
 * The static helpers cast every active object of type 0 in state 4 to CreatureActor, so such
 * objects must be instances of this class.
 */
public final class CreatureActor extends GameObject {

    /**
     * Shared by every creature: only the selected creature's updateAnimation adds to it while
     * flyEffectActive, so the fly effect advances once a frame.
     */
    private static int flyTime;
    /**
     * Raised by feed and tryLevelUp; updateAnimation clears it once the flight has run for 450 ms,
     * then plays animation 9 once on the selected creature.
     */
    public static boolean flyEffectActive;
    /**
     * Length of one walk leg in walkTime units: update turns the creature when walkTime passes 0
     * or this value, and divides by it to place the creature between the start and target points.
     */
    private static int walkDuration;
    /**
     * Building the creature stands in; update adds coins to it only when its type is 2, and
     * saveState reads building.info.values[0], so it must be set before saveState runs with a save
     * node.
     */
    private Building building;
    /**
     * Previous building, filled by setContainer from the old value of building; saveState writes
     * its id, or -1 when it or its info is null.
     */
    Building homeBuilding;
    byte pendingAction;
    /**
     * Coins added per elapsed interval in update: 1 when the level's interval in table 2 is
     * positive and 0 otherwise, set by startTimer and tryLevelUp.
     */
    private int coinRate;
    int collected;
    /**
     * Layout used across this class: [0] animation set, [2s+1] and [2s+2] sprite index and palette
     * for slot s (0 to 16), [35] facing sign (-1 mirrored, 1 not), [38] fixed-point draw scale,
     * [40] unit id of the current form, [41] grown flag, [42..44] traits with 15 as none, [45]
     * nickname string index or -1, [46..50] idle-sequence state, [51] animation speed percent.
     */
    int[] stats;
    /**
     * Start and target points of the walk, relative to the building, read by updateOffset from the
     * building's frame points.
     */
    private int offsetX;
    private int offsetY;
    private int targetX;
    private int targetY;
    int auxValue;
    int auxCount;
    int auxIndex;
    /**
     * The creature filters in the static helpers only accept objects whose value here is 0.
     */
    int ready;
    /**
     * When true, update skips coin production and keeps moving startTime to now, so no time
     * accrues while paused.
     */
    boolean paused;
    /**
     * Kept between 1 and 40 by tryLevelUp; table 2 rows are read at column level - 1 + 21 for the
     * coin interval, so level 1 uses column 21 and level 40 column 60.
     */
    byte level;
    /**
     * Food progress toward progressMax; tryLevelUp adds the food cost to it and resets it to 0 on
     * a level-up below 39.
     */
    int progress;
    int typeId;
    int auxTimer;
    /**
     * Taken from data[6]; onStateChanged copies it into animId when entering state 4.
     */
    private byte animOffset;
    /**
     * Starts at 80, rises by one per successful tryLevelUp and is clamped to 0..100; isLowHealth
     * reports values under 60.
     */
    private byte health;
    /**
     * Save record whose values layout is the one saveState writes and initFromInfo reads back.
     */
    Animation saveNode;
    /**
     * Position in the building's units array. spawnX, spawnY and moodLevel go into the new save
     * record after the drawn flag; uniqueId is the typeId the discovered list compares.
     */
    int slot;
    int mapIndex;
    int spawnX;
    int spawnY;
    int moodLevel;
    int uniqueId;
    boolean storageFull;
    /**
     * Twenty Unit objects allocated once per init; only the first unitCount are used as layers of
     * the current animation.
     */
    private Unit[] units;
    /**
     * Visibility per slot, indexed by slot number 0 to 16 and filled from GameData.isUnitVisible
     * in loadUnitData.
     */
    boolean[] unitActive;
    /**
     * Child index in the animation set stats[0], or -1 when nothing plays; stepFrame and the draw
     * methods do nothing for -1.
     */
    int currentAnim;
    /**
     * Row 0 holds the frame counter in [0][0]; row layer + 1 holds that layer's 21 state values,
     * such as velocities [0],[1], fixed-point position [4],[5], scaled pixel offset [7],[8], next
     * keyframe index [3] and rotation [17].
     */
    int[][] frames;
    /**
     * Maps each of the 17 slots to the layer drawing it, or -1; setAnimIndex clears it and
     * keyframe command 105 fills it.
     */
    int[] unitSlots;
    private int unitCount;
    /**
     * Loops still owed by the current animation: positive counts down, 0 holds on the last frame,
     * negative repeats forever.
     */
    private int pendingLoops;
    boolean needsRefresh = false;
    /**
     * [0] is the previous and [1] the current progress percent, shifted by each successful
     * tryLevelUp.
     */
    int[] progressHistory = new int[2];
    int progressMax = 0;
    /**
     * Number of stepFrame calls the next runSteps makes; setAnimIndex sets it to 1 and
     * updateAnimation to the steps owed for elapsed time.
     */
    private int stepCount = 1;
    /**
     * Milliseconds carried between updateAnimation calls that have not yet paid for a whole
     * animation step.
     */
    private int stepTimer = 0;
    /**
     * Six animation indices set by initSequence; only entry 0, animation 1, is read in the shown
     * code, as the looping default animation.
     */
    int[] animSequence = new int[6];
    private int[] bounds = new int[4];
    boolean wasFed = false;
    /**
     * Direction of the current walk leg; together with walkTime it decides the position update
     * computes for animation 7.
     */
    private boolean walkingForward = true;
    private int walkTime = 0;
    /**
     * Cleared at the start of every computeMatch and set there before pickSlotType, which then
     * leaves types 2 or 1 out of its draw table.
     */
    private boolean excludeType2 = false;
    private boolean excludeType1 = false;
    private boolean noSideC = false;

    static {
        flyTime = 0;
        flyEffectActive = false;
        walkDuration = 3000;
    }

    public CreatureActor() {
        this.progressHistory[1] = this.progressHistory[0] = 0;
    }

    /**
     * Gives the layer bound to slot its palette from stats[statIndex]; unbound slots are skipped.
     * Callers pass statIndex = 2 * slot + 2, matching the layout loadUnitData fills.
     */
    private void applySlotPalette(int slot, int statIndex) {
        if (this.hasUnit(slot)) {
            this.units[this.unitSlots[slot]].palette = this.stats[statIndex];
        }
    }

    /**
     * Paints the shadow frame under the creature. When slot 1 is bound and active, the shadow
     * follows that layer: its current x offset plus the slot's x offset, mirrored by facing. Both
     * branches paint the same frame; true goes through drawImage, which offsets by the camera,
     * false calls paintFrame on GLLib.graphics at the point as given.
     */
    private void drawShadow(int x, int y, boolean relativeToCamera) {
        if (this.hasUnit(1) && this.unitActive[1]) {
            // Row unitSlots[1] + 1 of frames is the state of the layer bound to slot 1, and its
            // [7] is that layer's current scaled x offset.
            int[] origin = this.frames[this.unitSlots[1] + 1];
            int unitOffsetX = GameData.getUnitOffsetX(this.stats[40], this.indexOfUnit(this.unitSlots[1]));
            GameData.getUnitOffsetY(this.stats[40], this.indexOfUnit(this.unitSlots[1]));
            int shift = unitOffsetX * this.stats[35];
            x = origin[7] + x + shift;
        }

        if (relativeToCamera) {
            this.drawImage(GameData.spriteSheets[3][38], GameData.getShadowFrame(this.stats[40]), x + GameData.getShadowOffsetX(this.stats[40]), y + GameData.getShadowOffsetY(this.stats[40]), 0);
        } else {
            GameData.spriteSheets[3][38].paintFrame(GLLib.graphics, GameData.getShadowFrame(this.stats[40]), GameData.getShadowOffsetX(this.stats[40]) + x, GameData.getShadowOffsetY(this.stats[40]) + y, 0);
        }
    }

    /**
     * Counts active creatures in state 4 whose typeId is 49 and whose ready is 0; the argument is
     * not read, and the result is 0 when activeObjects is null.
     */
    public static int countSpecialCreatures(int ignored) {
        int count = 0;
        if(GameObject.activeObjects != null) {
            for(int i = 0; i < GameObject.activeObjects.length; ++i) {
                if(GameObject.activeObjects[i] != null && GameObject.activeObjects[i].type == 0 && GameObject.activeObjects[i].stateType == 4 && ((CreatureActor)GameObject.activeObjects[i]).typeId == 49 && 0 == ((CreatureActor)GameObject.activeObjects[i]).ready) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Uses the same filter as countSpecialCreatures and calls clearProgressIcon on each match's
     * building.
     */
    public static void releaseSpecialCreatures(int ignored) {
        if(GameObject.activeObjects != null) {
            for(int i = 0; i < GameObject.activeObjects.length; ++i) {
                // Each match's building must be non-null here, since clearProgressIcon is called
                // on it directly.
                if(GameObject.activeObjects[i] != null && GameObject.activeObjects[i].type == 0 && GameObject.activeObjects[i].stateType == 4 && ((CreatureActor)GameObject.activeObjects[i]).typeId == 49 && 0 == ((CreatureActor)GameObject.activeObjects[i]).ready) {
                    ((CreatureActor)GameObject.activeObjects[i]).building.clearProgressIcon();
                }
            }
        }

    }

    /**
     * Copies columns 1 to 3 of this type's table 9 row into stats[42..44]; for a row {r, 3, 5, 15}
     * the traits become 3, 5 and 15, with 15 meaning no trait.
     */
    private void loadTraits(int creatureType) {
        int[] row = ((int[][])GameData.tables[9])[creatureType];

        for(int i = 0; i < 3; ++i) {
            this.stats[i + 42] = row[i + 1];
        }

    }

    /**
     * Translates ids 50 to 54 into 16, 31, 45, 46 and 49; every other id comes back unchanged, so
     * mapTypeId(52) is 45 and mapTypeId(7) is 7.
     */
    public static int mapTypeId(int id) {
        switch(id) {
            case 50:
                id = 16;
                break;
            case 51:
                id = 31;
                break;
            case 52:
                id = 45;
                break;
            case 53:
                id = 46;
                break;
            case 54:
                id = 49;
                break;
            default:
                break;
        }

        return id;
    }

    /**
     * Linear search of table 22 for the first row whose column 0 equals id, returning its column
     * 1; an id with no row gives -1.
     */
    private static int getTypeOfId(int id) {
        int result = -1;
        int[][] traitTypes = (int[][]) GameData.tables[22];

        for (int i = 0; i < traitTypes.length; i++) {
            if (traitTypes[i][0] == id) {
                result = traitTypes[i][1];
                break;
            }
        }

        return result;
    }

    /**
     * Counts ids whose table 22 type equals type; with type -1 it counts ids that have no row,
     * such as unfilled -1 entries of the trait pool.
     */
    private int countOfType(int type, int[] ids) {
        int count = 0;

        for(int i = 0; i < ids.length; ++i) {
            if(type == getTypeOfId(ids[i])) {
                ++count;
            }
        }

        return count;
    }

    // Quick sort of object indices by descending creature level
    private static void sortByLevel(int[] order, int low, int high) {
        // Partitions order[low..high] around the object at order[low]: left moves right past
        // levels at or above the pivot's, right moves left past lower levels, and out-of-place
        // pairs swap. Example with levels a=3, b=5, c=1 in order [a, b, c]: left stops at 2, right
        // at 1, then the pivot is placed at index 1, giving [b, a, c], that is 5, 3, 1.
        while (true) {
            int pivot = order[low];
            int right = high;
            int left = low;

            while (left < right) {
                while (((CreatureActor) GameObject.activeObjects[order[left]]).level >= ((CreatureActor) GameObject.activeObjects[pivot]).level && left < right) {
                    ++left;
                }

                // This scan needs no bound check because order[low] holds the pivot, whose level
                // is never below its own, so right stops at low at the latest; swaps never touch
                // order[low] because left has already passed it.
                while (((CreatureActor) GameObject.activeObjects[order[right]]).level < ((CreatureActor) GameObject.activeObjects[pivot]).level) {
                    --right;
                }

                if (left < right) {
                    int swap = order[left];
                    order[left] = order[right];
                    order[right] = swap;
                }
            }

            // The pivot moves into its final place at right; the left part is sorted by recursion
            // and the right part by the next pass of the outer loop.
            order[low] = order[right];
            order[right] = pivot;
            if (low < right - 1) {
                sortByLevel(order, low, right - 1);
            }

            if (right + 1 >= high) {
                return;
            }

            low = right + 1;
        }
    }

    // Weighted random pick of a trait type that still has candidates in the pool
    private int pickSlotType(int round, int[] pool) {
        // Types 0, 1 and 2 are trait types from table 22, and -1 ends the trait draw in
        // computeMatch. excludeType1 removes type 1 and excludeType2 removes type 2 from the table.
        int total = -1;
        int type0Count = 0;
        int type1Count = 0;
        int type2Count = 0;
        int emptyCount;
        switch(round) {
            case 0:
                type0Count = 50;
                if(!this.excludeType1) {
                    type1Count = 40;
                }

                if(!this.excludeType2) {
                    type2Count = 1;
                }

                // Round 0 has no -1 entries: 50 zeros, 40 ones and one 2, 91 in all with types
                // 1 and 2 allowed.
                total = type1Count + 50 + type2Count;
                emptyCount = 0;
                break;
            case 1:
                type0Count = 400;
                if(!this.excludeType1) {
                    type1Count = 30;
                }

                if(!this.excludeType2) {
                    type2Count = 1;
                }

                // Round 1 with types 1 and 2 allowed: 400 zeros, 30 ones, one 2 and 100 entries of
                // -1, 531 in all.
                total = type1Count + 400 + type2Count + 100;
                emptyCount = 100;
                break;
            case 2:
                type0Count = 40;
                if(!this.excludeType1) {
                    type1Count = 10;
                }

                if(!this.excludeType2) {
                    type2Count = 1;
                }

                // Round 2: 40 + 10 + 1 + 60 = 111 entries with types 1 and 2 allowed.
                total = type1Count + 40 + type2Count + 60;
                emptyCount = 60;
                break;
            default:
                type1Count = 0;
                emptyCount = 0;
                break;
        }

        // One pass of the outer loop fills the array exactly, because total is the sum of the
        // counts that are written. Example: round 1 with both exclusions gives 400 zeros and 100
        // entries of -1, 500 in all.
        int[] weights = new int[total];
        int pos = 0;

        while(pos < weights.length) {
            int n = 0;
            while(n < type0Count) {
                weights[pos] = 0;
                ++n;
                ++pos;
            }

            if(!this.excludeType1) {
                n = 0;
                while(n < type1Count) {
                    weights[pos] = 1;
                    ++n;
                    ++pos;
                }
            }

            if(!this.excludeType2) {
                n = 0;
                while(n < type2Count) {
                    weights[pos] = 2;
                    ++n;
                    ++pos;
                }
            }

            n = 0;
            while(n < emptyCount) {
                weights[pos] = -1;
                ++n;
                ++pos;
            }
        }

        int picked = -1;

        // Draws until the drawn type has at least one candidate in pool, so a type with no
        // matching trait is never returned; -1 is kept only while some pool entry has no table 22
        // row.
        for(int found = 0; found == 0; found = this.countOfType(picked, pool) == 0 ? 0 : 1) {
            picked = weights[GLLib.random(0, total)];
        }

        return picked;
    }

    /**
     * Returns true on the first element equal to value, false for an empty array.
     */
    private static boolean containsValue(int[] values, int value) {
        boolean found = false;

        for(int i = 0; i < values.length; ++i) {
            if(values[i] == value) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Writes value into the first -1 entry and stops; when no -1 remains the array is left as it
     * is. Example: {4, -1, -1} with 9 becomes {4, 9, -1}.
     */
    private static void fillFirstEmpty(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == -1) {
                values[i] = value;
                break;
            }
        }
    }

    /**
     * Checks columns from 1 onward, skipping column 0, which computeMatch passes to
     * resolveBreedResult; a choice of -1 matches a row that has 15 in any of those columns.
     */
    private static boolean slotMatches(int[] row, int choice) {
        boolean match = true;

        for(int i = 1; i < row.length; ++i) {
            if(row[i] == choice || row[i] == 15 && choice == -1) {
                return match;
            }
        }

        match = false;
        return match;
    }

    /**
     * Stops at the first id whose table 22 type equals type; ids with no row only match type -1.
     */
    private boolean hasTypeIn(int[] ids, int type) {
        boolean found = false;

        for(int i = 0; i < ids.length; ++i) {
            if(getTypeOfId(ids[i]) == type) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Pools both parents' distinct traits, draws up to three of them through weighted rounds, then
     * finds the first table 9 row that accepts all three. When such a row exists and every chosen
     * trait is in the pool, the result is resolveBreedResult of that row's column 0; otherwise
     * partner.subtype is returned.
     */
    public final int computeMatch(CreatureActor partner) {
        // Clearing the flags here keeps exclusions set by an earlier call from narrowing this
        // call's draws.
        this.excludeType2 = this.excludeType1 = this.noSideC = false;
        int[] traits = new int[7];
        int[] chosen = new int[3];

        for(int i = 0; i < traits.length; ++i) {
            traits[i] = -1;
        }

        for (int i = 0; i < chosen.length; ++i) {
            chosen[i] = -1;
        }

        // Each parent trait enters the pool once and 15 is skipped. Example: traits {3, 5, 15} and
        // partner {5, 7, 15} give a pool of {3, 5, 7, -1, -1, -1, -1}.
        if(this.stats[42] != 15 && !containsValue(traits, this.stats[42])) {
            fillFirstEmpty(traits, this.stats[42]);
        }

        if(this.stats[43] != 15 && !containsValue(traits, this.stats[43])) {
            fillFirstEmpty(traits, this.stats[43]);
        }

        if(this.stats[44] != 15 && !containsValue(traits, this.stats[44])) {
            fillFirstEmpty(traits, this.stats[44]);
        }

        if(partner.stats[42] != 15 && !containsValue(traits, partner.stats[42])) {
            fillFirstEmpty(traits, partner.stats[42]);
        }

        if(partner.stats[43] != 15 && !containsValue(traits, partner.stats[43])) {
            fillFirstEmpty(traits, partner.stats[43]);
        }

        if(partner.stats[44] != 15 && !containsValue(traits, partner.stats[44])) {
            fillFirstEmpty(traits, partner.stats[44]);
        }

        // One 15 follows the real traits, so 15 is always in the pool; seven slots hold six
        // distinct traits plus that 15. The example pool becomes {3, 5, 7, 15, -1, -1, -1}.
        fillFirstEmpty(traits, 15);

        for(int round = 0; round < 3; ++round) {
            int type;
            // A pool with a type 2 trait allows all types; one with a type 1 trait but no type 2
            // excludes type 2; otherwise only type 0 and -1 remain. Round 0's table has no -1
            // entries, so its loop ends after one draw.
            if(this.hasTypeIn(traits, 2)) {
                do {
                    type = this.pickSlotType(round, traits);
                    if(round != 0) {
                        break;
                    }
                } while(type == -1);
            } else if(this.hasTypeIn(traits, 1)) {
                this.excludeType2 = true;

                do {
                    type = this.pickSlotType(round, traits);
                    if(round != 0) {
                        break;
                    }
                } while(type == -1);
            } else {
                this.excludeType2 = true;
                this.excludeType1 = true;

                do {
                    type = this.pickSlotType(round, traits);
                } while(round == 0 && type == -1);
            }

            int done;
            // A drawn type leads to a random pick among the pool traits of that type, which is
            // tried in the first free slot of chosen.
            if(type != -1) {
                int[] candidates = new int[this.countOfType(type, traits)];
                int count = 0;

                for(int j = 0; j < traits.length; ++j) {
                    if(getTypeOfId(traits[j]) == type) {
                        candidates[count] = traits[j];
                        ++count;
                    }
                }

                while(true) {
                    int pick = candidates[GLLib.random(0, candidates.length)];
                    fillFirstEmpty(chosen, pick);
                    int[][] combos = (int[][]) GameData.tables[9];
                    int valid;
                    // A pick is valid when no trait repeats and some combination accepts all three
                    validation: {
                        // A pick fails if it repeats another chosen trait or if no table 9 row
                        // accepts all three slots at once; still empty -1 slots are accepted by
                        // rows containing 15.
                        if(chosen[0] != -1 && (chosen[0] == chosen[1] || chosen[0] == chosen[2])) {
                            valid = 0;
                        } else if(chosen[1] != -1 && (chosen[1] == chosen[0] || chosen[1] == chosen[2])) {
                            valid = 0;
                        } else if(chosen[2] == -1 || chosen[2] != chosen[0] && chosen[2] != chosen[1]) {
                            for(int j = 0; j < combos.length; ++j) {
                                if(slotMatches(combos[j], chosen[0]) && slotMatches(combos[j], chosen[1]) && slotMatches(combos[j], chosen[2])) {
                                    valid = 1;
                                    break validation;
                                }
                            }
                            valid = 0;
                        } else {
                            valid = 0;
                        }
                    }

                    // A failed pick is removed from chosen and from candidates, so each trait is
                    // tried at most once per round; candidates shrinks by exactly one entry.
                    if(valid == 0) {
                        for(int j = chosen.length - 1; j >= 0; --j) {
                            if(chosen[j] == pick) {
                                chosen[j] = -1;
                                break;
                            }
                        }

                        for(int j = 0; j < candidates.length; ++j) {
                            if(candidates[j] == pick) {
                                candidates[j] = -1;
                                break;
                            }
                        }

                        int[] remaining = new int[candidates.length - 1];
                        int kept = 0;

                        for(int j = 0; j < candidates.length; ++j) {
                            if(candidates[j] != -1) {
                                remaining[kept] = candidates[j];
                                ++kept;
                            }
                        }

                        candidates = remaining;
                    }

                    // Both exits leave done at 0, so the next round still runs; after running out
                    // of candidates, the slot stays -1 and the next round fills it instead.
                    if(candidates.length <= 0 || valid != 0) {
                        done = 0;
                        break;
                    }
                }
            } else {
                // A draw of -1 ends trait selection: chosen slots from index round onward become
                // 15, and done sets round to 3 to leave the loop. Example: a -1 in round 1 gives
                // chosen {t, 15, 15}.
                for(int j = round; j < chosen.length; ++j) {
                    chosen[j] = 15;
                }

                done = 1;
            }

            if(done != 0) {
                round = 3;
            }
        }

        // Slots still empty after all rounds count as no trait.
        for(int i = 0; i < chosen.length; ++i) {
            if(chosen[i] == -1) {
                chosen[i] = 15;
            }
        }

        int[][] combos = (int[][]) GameData.tables[9];

        // The first row accepting all three chosen traits decides the result; rows are searched in
        // table order.
        for(int i = 0; i < combos.length; ++i) {
            if(slotMatches(combos[i], chosen[0]) && slotMatches(combos[i], chosen[1]) && slotMatches(combos[i], chosen[2])) {
                int j = 0;
                while(true) {
                    // allKnown is 1 only when every chosen value, 15 included, is found in the
                    // pool.
                    int allKnown;
                    if(j < chosen.length) {
                        if(containsValue(traits, chosen[j])) {
                            ++j;
                            continue;
                        }
                        allKnown = 0;
                    } else {
                        allKnown = 1;
                    }

                    return allKnown != 0 ? GameData.resolveBreedResult(combos[i][0]) : partner.subtype;
                }
            }
        }

        return partner.subtype;
    }

    /**
     * Sets up a new creature. Order matters: subtype before loadTraits, stats[41] before
     * loadUnitData, and initSequence before the first setAnimIndex reads animSequence[0].
     */
    public final void init(int[] data, int owner, byte creatureType, byte initialState, byte startLevel, boolean withNickname) {
        // ownerSide is the map index drawSprite compares against GameData.currentMap before
        // drawing.
        this.ownerSide = owner;
        this.spriteId = data[107];
        this.frameIndex = (byte)data[5];
        this.animId = 0;
        this.animOffset = (byte)data[6];
        this.subtype = creatureType;
        this.pendingAction = -1;
        this.level = startLevel;
        this.health = 80;
        this.typeId = data[0];
        this.uniqueId = this.typeId;
        this.loadSprite();
        this.sprite.palette = data[108];
        this.onStateChanged(initialState);
        this.stats = new int[52];
        GLLib.fill(this.stats, 0);
        this.loadTraits(this.subtype);
        if(withNickname) {
            // A random nickname index into string table 8; without a nickname, -1 makes getName
            // use the plain type-name text.
            this.stats[45] = GLLib.random(0, GameData.stringTables[8].length);
        } else {
            this.stats[45] = -1;
        }

        this.stats[37] = 0;
        // Animation speed percent; updateAnimation divides the frame delay by it, so 200 halves
        // the delay and 0 leaves it unscaled.
        this.stats[51] = data[118];
        this.currentAnim = -1;
        this.unitSlots = new int[17];
        this.unitActive = new boolean[17];
        this.units = new Unit[20];

        for(int i = 0; i < this.units.length; ++i) {
            this.units[i] = new Unit();
        }

        // Level 4 is also the threshold checkGrowth uses for the grown form.
        if(startLevel >= 4) {
            this.stats[41] = 1;
        } else {
            this.stats[41] = 0;
        }

        this.loadUnitData();
        this.applySlotPalettes();
        // stats was just zero-filled, so stats[35] is 0 and this call sets -1 and runs
        // toggleUnits; with no animation started yet, unitCount is 0 and runSteps advances
        // nothing.
        this.setMirrored(true);
        this.initSequence();
        // Starts animation 1 looping forever and binds the slots through its first keyframes.
        this.setAnimIndex(this.animSequence[0], -1, false);
        // No idle sequence is running, and stats[50] at 0 lets tickIdleSequence pick one on its
        // first tick.
        this.stats[46] = -1;
        this.stats[50] = 0;
    }

    /**
     * Restores a creature from its save record; the node.values indices match the ones saveState
     * writes.
     */
    public final void initFromInfo(int[] data, int owner, Animation node) {
        this.ownerSide = owner;
        this.spriteId = data[107];
        this.frameIndex = (byte)data[5];
        this.animId = 0;
        this.animOffset = (byte)data[6];
        this.subtype = (byte)node.values[1];
        this.pendingAction = -1;
        this.level = (byte)node.values[12];
        this.progress = node.values[13];
        this.health = 80;
        this.typeId = data[0];
        this.uniqueId = this.typeId;
        this.loadSprite();
        this.sprite.palette = data[108];
        this.onStateChanged((byte)node.values[3]);
        this.collected = node.values[14];
        // The save record stores seconds, converted here to milliseconds.
        this.elapsed = node.values[6] * 1000;
        // values[7] is the start time relative to the save in seconds, shifted back by sessionTime
        // - lastSaveTime. Example: currentTime 100000, a gap of 20000 and values[7] = -30 give
        // 100000 - 20000 - 30000 = 50000.
        this.startTime = GameData.currentTime - (GameData.sessionTime - GameData.lastSaveTime) + node.values[7] * 1000;
        // A start time ahead of now is clamped to now, so elapsed time is never negative.
        if(this.startTime > GameData.currentTime) {
            this.startTime = GameData.currentTime;
        }

        this.duration = node.values[8] * 1000;
        this.expiryState = (byte)node.values[9];
        this.expiryAppearance = (byte)node.values[10];
        this.drawn = node.values[11] == 1;
        this.remainingTime = this.duration;
        // States 4 and 17 run startTimer, which recomputes startTime from this.saveNode rather
        // than node, sets elapsed to 0 and takes duration from the level's interval.
        if(node.values[3] == 4 || node.values[3] == 17) {
            this.startTimer();
        }

        this.stats = new int[52];
        GLLib.fill(this.stats, 0);
        this.loadTraits(this.subtype);
        this.stats[45] = node.values[15];
        this.stats[37] = 0;
        this.stats[51] = data[118];
        this.currentAnim = -1;
        this.unitSlots = new int[17];
        this.unitActive = new boolean[17];
        this.units = new Unit[20];

        for(int i = 0; i < this.units.length; ++i) {
            this.units[i] = new Unit();
        }

        // The saved grown flag picks the child or adult unit id in loadUnitData.
        this.stats[41] = node.values[2];
        this.loadUnitData();
        this.applySlotPalettes();
        this.setMirrored(true);
        this.initSequence();
        this.setAnimIndex(this.animSequence[0], -1, false);
        this.stats[46] = -1;
        this.stats[50] = 0;
    }

    /**
     * Loads the current form: unit id, animation set, draw scale, a fresh frames table and the
     * sprite, palette and visibility of each slot.
     */
    private void loadUnitData() {
        // Definition columns 65 and 66 give the child and adult unit ids for this subtype.
        int childId = GameObject.getDefinitionValue((byte)0, this.subtype, (byte)65);
        int unitId = GameObject.getDefinitionValue((byte)0, this.subtype, (byte)66);
        // Not grown: the child unit id replaces the adult one for everything below.
        if(this.stats[41] == 0) {
            unitId = childId;
        }

        this.stats[40] = unitId;
        this.stats[0] = GameData.getAnimSet(unitId);
        int scaled = GameData.getScale(unitId) << Config.fixedShift;
        int hundred = 100 << Config.fixedShift;
        // Rounded fixed-point division: scale / 100
        this.stats[38] = (int)(((long)scaled << Config.fixedShift << 1) / hundred + 1L) >> 1;
        int[] tableSize = new int[2];
        Animation animSet = GameData.animData[this.stats[0]];
        // Rows are sized by the layer count of the set's first animation, plus the frame-counter
        // row, with 21 state values each; setAnimIndex refills this same table for other
        // animations.
        tableSize[0] = animSet.children[0].childCount + 1;
        tableSize[1] = 21;
        int[][] table = (int[][])Array.newInstance(int.class, tableSize);
        animSet.fillAnimTable(table, 0);
        this.frames = table;
        // For slot s, a sprite other than -1 sets stats[2s+1], stats[2s+2] and unitActive[s]; a
        // slot with -1 keeps its previous values, such as the child form's after checkGrowth.
        int unitSprite = GameData.getUnitParam(unitId, 0, 5);
        if(unitSprite != -1) {
            this.stats[1] = unitSprite;
            this.stats[2] = GameData.getUnitParam(unitId, 0, 6);
            this.unitActive[0] = GameData.isUnitVisible(unitId, 0);
        }

        unitSprite = GameData.getUnitParam(unitId, 1, 5);
        if(unitSprite != -1) {
            this.stats[3] = unitSprite;
            this.stats[4] = GameData.getUnitParam(unitId, 1, 6);
            this.unitActive[1] = GameData.isUnitVisible(unitId, 1);
        }

        unitSprite = GameData.getUnitParam(unitId, 2, 5);
        if(unitSprite != -1) {
            this.stats[5] = unitSprite;
            this.stats[6] = GameData.getUnitParam(unitId, 2, 6);
            this.unitActive[2] = GameData.isUnitVisible(unitId, 2);
        }

        unitSprite = GameData.getUnitParam(unitId, 3, 5);
        if(unitSprite != -1) {
            this.stats[7] = unitSprite;
            this.stats[8] = GameData.getUnitParam(unitId, 3, 6);
            this.unitActive[3] = GameData.isUnitVisible(unitId, 3);
        }

        unitSprite = GameData.getUnitParam(unitId, 4, 5);
        if(unitSprite != -1) {
            this.stats[9] = unitSprite;
            this.stats[10] = GameData.getUnitParam(unitId, 4, 6);
            this.unitActive[4] = GameData.isUnitVisible(unitId, 4);
        }

        unitSprite = GameData.getUnitParam(unitId, 5, 5);
        if(unitSprite != -1) {
            this.stats[11] = unitSprite;
            this.stats[12] = GameData.getUnitParam(unitId, 5, 6);
            this.unitActive[5] = GameData.isUnitVisible(unitId, 5);
        }

        unitSprite = GameData.getUnitParam(unitId, 6, 5);
        if(unitSprite != -1) {
            this.stats[13] = unitSprite;
            this.stats[14] = GameData.getUnitParam(unitId, 6, 6);
            this.unitActive[6] = GameData.isUnitVisible(unitId, 6);
        }

        unitSprite = GameData.getUnitParam(unitId, 7, 5);
        if(unitSprite != -1) {
            this.stats[15] = unitSprite;
            this.stats[16] = GameData.getUnitParam(unitId, 7, 6);
            this.unitActive[7] = GameData.isUnitVisible(unitId, 7);
        }

        unitSprite = GameData.getUnitParam(unitId, 8, 5);
        if(unitSprite != -1) {
            this.stats[17] = unitSprite;
            this.stats[18] = GameData.getUnitParam(unitId, 8, 6);
            this.unitActive[8] = GameData.isUnitVisible(unitId, 8);
        }

        unitSprite = GameData.getUnitParam(unitId, 9, 5);
        if(unitSprite != -1) {
            this.stats[19] = unitSprite;
            this.stats[20] = GameData.getUnitParam(unitId, 9, 6);
            this.unitActive[9] = GameData.isUnitVisible(unitId, 9);
        }

        unitSprite = GameData.getUnitParam(unitId, 10, 5);
        if(unitSprite != -1) {
            this.stats[21] = unitSprite;
            this.stats[22] = GameData.getUnitParam(unitId, 10, 6);
            this.unitActive[10] = GameData.isUnitVisible(unitId, 10);
        }

        unitSprite = GameData.getUnitParam(unitId, 11, 5);
        if(unitSprite != -1) {
            this.stats[23] = unitSprite;
            this.stats[24] = GameData.getUnitParam(unitId, 11, 6);
            this.unitActive[11] = GameData.isUnitVisible(unitId, 11);
        }

        unitSprite = GameData.getUnitParam(unitId, 12, 5);
        if(unitSprite != -1) {
            this.stats[25] = unitSprite;
            this.stats[26] = GameData.getUnitParam(unitId, 12, 6);
            this.unitActive[12] = GameData.isUnitVisible(unitId, 12);
        }

        unitSprite = GameData.getUnitParam(unitId, 13, 5);
        if(unitSprite != -1) {
            this.stats[27] = unitSprite;
            this.stats[28] = GameData.getUnitParam(unitId, 13, 6);
            this.unitActive[13] = GameData.isUnitVisible(unitId, 13);
        }

        unitSprite = GameData.getUnitParam(unitId, 14, 5);
        if(unitSprite != -1) {
            this.stats[29] = unitSprite;
            this.stats[30] = GameData.getUnitParam(unitId, 14, 6);
            this.unitActive[14] = GameData.isUnitVisible(unitId, 14);
        }

        unitSprite = GameData.getUnitParam(unitId, 15, 5);
        if(unitSprite != -1) {
            this.stats[31] = unitSprite;
            this.stats[32] = GameData.getUnitParam(unitId, 15, 6);
            this.unitActive[15] = GameData.isUnitVisible(unitId, 15);
        }

        unitSprite = GameData.getUnitParam(unitId, 16, 5);
        if(unitSprite != -1) {
            this.stats[33] = unitSprite;
            this.stats[34] = GameData.getUnitParam(unitId, 16, 6);
            this.unitActive[16] = GameData.isUnitVisible(unitId, 16);
        }
    }

    /**
     * Table 37 row layout read here: column 2 is the last step index, column 3 + 2k the animation
     * of step k and column 4 + 2k its duration; a duration of 0 or more marks a timed step.
     */
    private boolean isTimedStep() {
        return GameData.getTable(37)[this.stats[46]][this.stats[47] * 2 + 3 + 1] >= 0;
    }

    private int stepDuration() {
        return GameData.getDataValue(37, this.stats[46], this.stats[47] * 2 + 3 + 1);
    }

    /**
     * Past the last step the sequence ends: the next one may start after 6000 ms, and animation 1
     * loops meanwhile. Otherwise the next step begins, looping if timed and playing once if not.
     */
    private void advanceSequence() {
        if(this.stats[47] >= GameData.getDataValue(37, this.stats[46], 2)) {
            this.stats[46] = -1;
            this.stats[50] = 6000;
            this.setAnimIndex(1, -1, true);
        } else {
            ++this.stats[47];
            if(this.isTimedStep()) {
                this.stats[48] = 1;
            } else {
                this.stats[48] = 0;
            }

            this.stats[49] = this.stepDuration();
            if(this.isTimedStep()) {
                this.setAnimIndex(GameData.getDataValue(37, this.stats[46], this.stats[47] * 2 + 3), -1, true);
            } else {
                this.setAnimIndex(GameData.getDataValue(37, this.stats[46], this.stats[47] * 2 + 3), 0, true);
            }
        }

    }

    /**
     * With no sequence running, it counts stats[50] down and then starts a random sequence of this
     * animation set. While one runs, a timed step counts stats[49] down to 0, and an untimed step
     * uses a negative stats[49] as extra plays.
     */
    private void tickIdleSequence() {
        // Animation sets 0..12 pass 8 to GLLib.random below; any other set passes -2.
        int choices = 9;
        if(this.stats[46] == -1) {
            this.stats[50] -= GLLib.frameTime;
            if(this.stats[50] <= 0) {
                GameData.getTable(37);
                switch(this.stats[0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        break;
                    default:
                        choices = -1;
                        break;
                }

                --choices;
                int remaining = GLLib.random(0, choices);
                // Rows whose column 1 equals stats[0] belong to this animation set.
                int[][] sequences = GameData.getTable(37);
                int index = 0;

                // Pick the n-th idle sequence that belongs to this animation set
                while(true) {
                    if(index >= sequences.length) {
                        index = 0;
                        break;
                    }

                    if(sequences[index][1] == this.stats[0]) {
                        --remaining;
                    }

                    if(remaining <= 0) {
                        break;
                    }

                    ++index;
                }

                this.stats[46] = index;
                this.stats[47] = 0;
                if(this.isTimedStep()) {
                    this.stats[48] = 1;
                } else {
                    this.stats[48] = 0;
                }

                this.stats[49] = this.stepDuration();
                if(this.isTimedStep()) {
                    this.setAnimIndex(GameData.getDataValue(37, this.stats[46], this.stats[47] * 2 + 3), -1, true);
                    return;
                }

                this.setAnimIndex(GameData.getDataValue(37, this.stats[46], this.stats[47] * 2 + 3), 0, true);
                return;
            }
        } else {
            // A timed step counts down by frame time and advances once stats[49] reaches 0.
            if(this.stats[48] == 1) {
                this.stats[49] -= GLLib.frameTime;
                if(this.stats[49] > 0) {
                    return;
                }
            } else if(this.stats[49] < 0) {
                if(!this.isAtLoopEnd() && this.pendingLoops >= 0) {
                    return;
                }

                ++this.stats[49];
                this.setAnimIndex(GameData.getDataValue(37, this.stats[46], this.stats[47] * 2 + 3), 0, true);
                return;
            }

            this.advanceSequence();
        }
    }

    /**
     * An exception from stepFrame restarts the default looping animation instead of stopping the
     * update.
     */
    private void runSteps() {
        int repeat = 0;

        try {
            while(repeat < this.stepCount) {
                this.stepFrame();
                ++repeat;
            }
        } catch (Exception e) {
            this.setAnimIndex(this.animSequence[0], -1, true);
        }

    }

    /**
     * Entry 0 is the animation init starts and updateAnimation falls back to when a one-shot
     * animation ends outside the idle sequences.
     */
    private void initSequence() {
        this.animSequence[0] = 1;
        this.animSequence[1] = 2;
        this.animSequence[2] = 5;
        this.animSequence[3] = 6;
        this.animSequence[4] = 3;
        this.animSequence[5] = 4;
        this.stats[39] = GLLib.random(3000, 5000);
    }

    /**
     * True only when the frame counter has reached the animation's last frame (values[3]) and no
     * loops are owed; a forever-looping animation never reports an end.
     */
    private boolean isAtLoopEnd() {
        boolean atEnd = false;
        if(this.frames[0][0] >= GameData.animData[this.stats[0]].children[this.currentAnim].values[3] && this.pendingLoops == 0) {
            atEnd = true;
        }

        return atEnd;
    }

    /**
     * Returns the object indices of grown creatures in state 4 with ready 0, highest level first,
     * using one pass to count and one to fill. activeObjects must be non-null here; no matches
     * give an empty array and skip the sort.
     */
    public static int[] getSortedGrownCreatures() {
        int count = 0;

        for(int i = 0; i < GameObject.activeObjects.length; ++i) {
            if(GameObject.activeObjects[i] != null && GameObject.activeObjects[i].type == 0 && GameObject.activeObjects[i].stateType == 4 && ((CreatureActor)GameObject.activeObjects[i]).stats[41] == 1 && 0 == ((CreatureActor)GameObject.activeObjects[i]).ready) {
                ++count;
            }
        }

        int[] result = new int[count];
        int filled = 0;

        for(int i = 0; i < GameObject.activeObjects.length; ++i) {
            if(GameObject.activeObjects[i] != null && GameObject.activeObjects[i].type == 0 && GameObject.activeObjects[i].stateType == 4 && ((CreatureActor)GameObject.activeObjects[i]).stats[41] == 1 && 0 == ((CreatureActor)GameObject.activeObjects[i]).ready) {
                result[filled] = i;
                ++filled;
            }
        }

        if (count > 0) {
            sortByLevel(result, 0, count - 1);
        }
        return result;
    }

    // Advances every layer of the current animation by one frame and runs its keyframe commands
    private int stepFrame() {
        int frame = -1;
        if(this.currentAnim != -1) {
            Animation anim = GameData.animData[this.stats[0]].children[this.currentAnim];
            // The frame is read before the layers advance, so keyframes are matched against the
            // frame this step plays.
            frame = this.frames[0][0];

            for(int layer = 0; layer < anim.childCount; ++layer) {
                int[] state = this.frames[layer + 1];
                // Fixed-point positions move by their per-step velocities; [7] multiplies the
                // fixed-point scale, the facing sign and the fixed-point x, so two shifts are
                // needed, each rounding by adding half first.
                state[4] += state[0];
                state[5] += state[1];
                state[7] = (int)((long)this.stats[38] * (this.stats[35] * state[4]) + (1 << Config.fixedShift - 1) >> Config.fixedShift) + (1 << Config.fixedShift - 1) >> Config.fixedShift;
                state[8] = (int)((long)this.stats[38] * state[5] + (1 << Config.fixedShift - 1) >> Config.fixedShift) + (1 << Config.fixedShift - 1) >> Config.fixedShift;
                // [13] and [14] are the rounded pixel values of channels [11] and [12], which move
                // by [9] and [10] each step.
                state[11] += state[9];
                state[12] += state[10];
                state[13] = state[11] + (1 << Config.fixedShift - 1) >> Config.fixedShift;
                state[14] = state[12] + (1 << Config.fixedShift - 1) >> Config.fixedShift;
                state[16] += state[15];
                state[17] = state[16] + (1 << Config.fixedShift - 1) >> Config.fixedShift;
                // [17] is the rotation angle in degrees that drawSprite applies. [20] is updated
                // the same way from [18] and [19].
                state[19] += state[18];
                state[20] = state[19] + (1 << Config.fixedShift - 1) >> Config.fixedShift;
                // [3] is the index of the layer's next keyframe; it fires when its values[0]
                // equals the current frame and then moves on, wrapping to 0 after the last
                // keyframe.
                if(state[3] != -1 && frame == anim.children[layer].children[state[3]].values[0]) {
                    Animation keyframe = anim.children[layer].children[state[3]];

                    for(int c = 0; c < keyframe.childCount; ++c) {
                        Animation command = keyframe.children[c];
                        switch(command.values[0]) {
                            case 41:
                                // Sets the scaled pixel offset and velocities at once, and resets
                                // the fixed-point position to the command's unscaled value, so
                                // later steps continue from there.
                                state[7] = this.stats[38] * this.stats[35] * command.values[1] + (1 << Config.fixedShift - 1) >> Config.fixedShift;
                                state[8] = this.stats[38] * command.values[2] + (1 << Config.fixedShift - 1) >> Config.fixedShift;
                                state[0] = command.values[3];
                                state[1] = command.values[4];
                                state[4] = command.values[1] << Config.fixedShift;
                                state[5] = command.values[2] << Config.fixedShift;
                                break;
                            case 42:
                                // Only runs when bit 0 of state[6] is clear; the unit's animation
                                // is the slot's base, parameter 9 times parameter 8, plus the
                                // command's number.
                                if((state[6] & 1) == 0) {
                                    new StringBuffer(" Warning Maybe you are putting setAnim in an invisible layer <CCMD_SI_SET_ANIM> m_creaturePlayers[").append(layer).append("].sprite is null ").toString();
                                    GLLib.checkParam();
                                    this.units[layer].sheet.getAnimationCount();
                                    new StringBuffer(" <CCMD_SI_SET_ANIM> m_creaturePlayers[").append(layer).append("] animation number (").append(this.units[layer].sheet.getAnimationCount()).append(") is less that required animId ").append(command.values[1]).toString();
                                    GLLib.checkParam();
                                    int animBase = GameData.getUnitParam(this.stats[40], this.indexOfUnit(layer), 9) * GameData.getUnitParam(this.stats[40], this.indexOfUnit(layer), 8);
                                    this.units[layer].setAnimation(animBase + command.values[1], -1);
                                }
                                break;
                            case 43:
                                // When facing is -1, a request touching bit 0 is inverted
                                // afterwards, so bit 0 acts as a flip relative to facing. Example:
                                // mirrored, setting bit 0 leaves it clear.
                                this.units[layer].flags |= command.values[1];
                                if(this.stats[35] == -1 && (command.values[1] & 1) != 0) {
                                    this.units[layer].flags ^= 1;
                                }
                                break;
                            case 44:
                                this.units[layer].flags &= ~command.values[1];
                                if(this.stats[35] == -1 && (command.values[1] & 1) != 0) {
                                    this.units[layer].flags ^= 1;
                                }
                                break;
                            case 45:
                                // Commands 45, 46 and 47 set a channel's start value and per-step
                                // velocity, and reset its fixed-point accumulator to match.
                                state[13] = command.values[1];
                                state[14] = command.values[2];
                                state[9] = command.values[3];
                                state[10] = command.values[4];
                                state[11] = command.values[1] << Config.fixedShift;
                                state[12] = command.values[2] << Config.fixedShift;
                                break;
                            case 46:
                                state[17] = command.values[1];
                                state[15] = command.values[2];
                                state[16] = command.values[1] << Config.fixedShift;
                                break;
                            case 47:
                                state[20] = command.values[1];
                                state[18] = command.values[2];
                                state[19] = command.values[1] << Config.fixedShift;
                                break;
                            case 48:
                                this.units[layer].palette = command.values[1];
                                break;
                            case 105:
                                // Binds slot values[1] to this layer: the layer inherits the
                                // palette of the layer that held the slot, takes the slot's sprite
                                // stats[2s+1], and restarts at the slot's base animation only when
                                // the sheet changes. Example: slot 3 uses stats[7].
                                if(command.values[1] != -1) {
                                    if(this.unitSlots[command.values[1]] != -1) {
                                        this.units[layer].palette = this.units[this.unitSlots[command.values[1]]].palette;
                                    }

                                    this.unitSlots[command.values[1]] = layer;
                                    int spriteIndex;
                                    switch(command.values[1]) {
                                        case 0:
                                            spriteIndex = this.stats[1] + 0;
                                            break;
                                        case 1:
                                            spriteIndex = this.stats[3] + 0;
                                            break;
                                        case 2:
                                            spriteIndex = this.stats[5] + 0;
                                            break;
                                        case 3:
                                            spriteIndex = this.stats[7] + 0;
                                            break;
                                        case 4:
                                            spriteIndex = this.stats[9] + 0;
                                            break;
                                        case 5:
                                            spriteIndex = this.stats[11] + 0;
                                            break;
                                        case 6:
                                            spriteIndex = this.stats[13] + 0;
                                            break;
                                        case 7:
                                            spriteIndex = this.stats[15] + 0;
                                            break;
                                        case 8:
                                            spriteIndex = this.stats[17] + 0;
                                            break;
                                        case 9:
                                            spriteIndex = this.stats[19] + 0;
                                            break;
                                        case 10:
                                            spriteIndex = this.stats[21] + 0;
                                            break;
                                        case 11:
                                            spriteIndex = this.stats[23] + 0;
                                            break;
                                        case 12:
                                            spriteIndex = this.stats[25] + 0;
                                            break;
                                        case 13:
                                            spriteIndex = this.stats[27] + 0;
                                            break;
                                        case 14:
                                            spriteIndex = this.stats[29] + 0;
                                            break;
                                        case 15:
                                            spriteIndex = this.stats[31] + 0;
                                            break;
                                        case 16:
                                            spriteIndex = this.stats[33] + 0;
                                            break;
                                        default:
                                            GLLib.checkParam();
                                            spriteIndex = 0;
                                            break;
                                    }

                                    if(GameData.spriteSheets[4][spriteIndex] != this.units[layer].sheet) {
                                        this.units[layer].setSpriteSheet(GameData.spriteSheets[4][spriteIndex]);
                                        int animBase = GameData.getUnitParam(this.stats[40], command.values[1], 9) * GameData.getUnitParam(this.stats[40], command.values[1], 8);
                                        this.units[layer].setAnimation(animBase + 0, -1);
                                    }

                                    // Flags are overwritten, not combined: 1 when facing is -1,
                                    // else 0, which drops any bits set by earlier commands.
                                    if(this.stats[35] == -1) {
                                        this.units[layer].flags = 1;
                                        break;
                                    }

                                    this.units[layer].flags = 0;
                                }
                                break;
                            case 106:
                                break;
                            case 107: {
                                int slot = this.indexOfUnit(layer);
                                // Restores the layer's palette to its slot's value stats[2s+2],
                                // undoing command 48 or 105.
                                this.units[layer].palette = this.stats[(slot << 1) + 2];
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    if(state[3] < anim.children[layer].childCount - 1) {
                        ++state[3];
                    } else {
                        state[3] = 0;
                    }
                }

                this.units[layer].advance(GLLib.frameTime);
            }

            // At frame 0, palettes go back to the stats values, so palette commands of the
            // previous pass do not carry over.
            if(frame == 0) {
                this.applySlotPalettes();
            }

            // On the last frame, owed loops count down and restart at 0, negative loops always
            // restart, and 0 loops hold the last frame, which is what isAtLoopEnd detects.
            // Example: with values[3] = 9 and no loops, the counter stays 9.
            if(frame >= anim.values[3]) {
                if(this.pendingLoops > 0) {
                    --this.pendingLoops;
                    frame = 0;
                } else if(this.pendingLoops < 0) {
                    frame = 0;
                }
            } else {
                ++frame;
            }

            this.frames[0][0] = frame;
        }

        return frame;
    }

    /**
     * Flips bit 0 of each active layer's flags, then runs steps at the current stepCount so
     * positions pick up the new facing.
     */
    private void toggleUnits() {
        for (int i = 0; i < this.unitCount; ++i) {
            this.units[i].flags ^= 1;
        }

        this.runSteps();
    }

    /**
     * Applies stats[2s+2] to the layer of each slot s from 0 to 16.
     */
    private void applySlotPalettes() {
        this.applySlotPalette(0, 2);
        this.applySlotPalette(1, 4);
        this.applySlotPalette(2, 6);
        this.applySlotPalette(3, 8);
        this.applySlotPalette(4, 10);
        this.applySlotPalette(5, 12);
        this.applySlotPalette(6, 14);
        this.applySlotPalette(7, 16);
        this.applySlotPalette(8, 18);
        this.applySlotPalette(9, 20);
        this.applySlotPalette(10, 22);
        this.applySlotPalette(11, 24);
        this.applySlotPalette(12, 26);
        this.applySlotPalette(13, 28);
        this.applySlotPalette(14, 30);
        this.applySlotPalette(15, 32);
        this.applySlotPalette(16, 34);
    }

    /**
     * Finds this creature's index among the container's units, then reads four frame points per
     * index: start x, y and target x, y, relative to the building. Example: index 2 reads points 8
     * to 11; a creature not found keeps its previous offsets.
     */
    private void updateOffset(Building container) {
        int index = 0;

        while (true) {
            if (index >= container.getSlotCount()) {
                index = -1;
                break;
            }

            if (container.getUnit(index) != null && container.getUnit(index).equals(this)) {
                break;
            }

            index++;
        }

        // Reads this.building, not container; both callers pass this.building.
        int[] spawnCoords = this.building.image.getFramePoints(this.building.frameIndex, null, 0, -1);

        if (index >= 0) {
            this.offsetX = spawnCoords[(index << 2) + 0];
            this.offsetY = spawnCoords[(index << 2) + 0 + 1];
            this.targetX = spawnCoords[(index << 2) + 0 + 2];
            this.targetY = spawnCoords[(index << 2) + 0 + 3];
        }

    }

    /**
     * With a nickname, text 118 gets it through '#' and the result gets the type name through '%';
     * without one, text 128 gets only the type name. nicknameOnly returns the bare nickname only
     * when one exists. GameData.formatArgs is shared and overwritten here.
     */
    public final String getName(boolean nicknameOnly) {
        String typeName = GameData.getString(GameData.getTable(2)[this.subtype][1], 1);
        String result;
        String template;
        if(this.stats[45] != -1) {
            result = GameData.getString(this.stats[45], 8);
            if(nicknameOnly) {
                return result;
            }

            String pattern = GameData.getText(118);
            GameData.formatArgs[0] = result;
            template = GameData.format(pattern, GameData.formatArgs, '#');
        } else {
            template = GameData.getText(128);
        }

        GameData.formatArgs[0] = typeName;
        result = GameData.format(template, GameData.formatArgs, '%');
        return result;
    }

    /**
     * Draws the creature at any given point, without the game-state and area checks of drawSprite.
     */
    public final void paintAt(int x, int y) {
        if (this.currentAnim != -1) {
            this.drawShadow(x, y, false);

            for (int i = 0; i < this.unitCount; i++) {
                Unit unit = this.units[i];
                int[] state = this.frames[i + 1];
                int unitOffsetX = GameData.getUnitOffsetX(this.stats[40], this.indexOfUnit(i));
                int unitOffsetY = GameData.getUnitOffsetY(this.stats[40], this.indexOfUnit(i));
                int unitX = unitOffsetX * this.stats[35] + (state[7] + x);
                int unitY = state[8] + y + unitOffsetY;
                unit.x = unitX;
                unit.y = unitY;
                // Bit 0x800000 in the unit flags hides a layer, and unitActive hides a whole slot.
                if ((unit.flags & 0x800000) == 0 && this.unitActive[this.indexOfUnit(i)]) {
                    if (Config.alphaSupported) {
                        unit.alpha = 100;
                    }
                    unit.draw();
                }
            }

            // The rectangle is stored in bounds for the point drawn here, not for the world
            // position.
            this.computeBounds(this.bounds);
        }
    }

    /**
     * Plays anim once from its start, even when it is already the current animation.
     */
    final void playAnimation(int anim) {
        this.setAnimIndex(anim, 0, true);
    }

    /**
     * Reverse lookup of unitSlots: the first slot bound to layer, or -1 when the layer is unbound.
     */
    final int indexOfUnit(int layer) {
        for (int i = 0; i < this.unitSlots.length; i++) {
            if (this.unitSlots[i] == layer) {
                return i;
            }
        }

        return -1;
    }

    /**
     * False for slots outside unitSlots and for slots that are not bound to a layer.
     */
    final boolean hasUnit(int slot) {
        return this.unitSlots.length > slot && this.unitSlots[slot] >= 0;
    }

    /**
     * Compares this creature's traits with columns 41 to 51 of table 3 for otherType; 15 is
     * ignored on both sides, and the first shared trait returns true.
     */
    public final boolean sharesTraitWith(int otherType) {
        int[] row = ((int[][]) GameData.tables[3])[otherType];

        for (int i = 0; i < 3; i++) {
            int trait = this.stats[i + 42];
            if (trait != 15) {
                for (int j = 0; j < 11; j++) {
                    int other = row[j + 41];
                    if (other != 15 && other == trait) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final void setAnimIndex(int anim, int loops, boolean force) {
        // Sound effect tied to the animation being started
        switch (this.stats[0]) {
            case 0:
                if (anim == 8) {
                    GameData.playSound(40, false);
                }
                break;
            case 1:
            case 2:
                switch (anim) {
                    case 2:
                    case 4:
                        GameData.playSound(43, false);
                        break;
                    case 5:
                        GameData.playSound(42, false);
                        break;
                    case 8:
                        GameData.playSound(41, false);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 5:
                switch (anim) {
                    case 5:
                        GameData.playSound(47, false);
                        break;
                    case 8:
                        GameData.playSound(46, false);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 6:
                if (anim == 8) {
                    GameData.playSound(45, false);
                }
                break;
            case 7:
                switch (anim) {
                    case 2:
                    case 4:
                        GameData.playSound(49, false);
                        break;
                    case 3:
                        GameData.playSound(50, false);
                        break;
                    case 8:
                        GameData.playSound(48, false);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (anim) {
                    case 8:
                        GameData.playSound(44, false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // pendingLoops is replaced even when the same animation keeps playing, so a repeat call
        // can change how long it loops.
        this.pendingLoops = loops;
        // A restart resets the units, reloads the layer table, unbinds every slot and runs one
        // step, so the frame 0 keyframes, including 105 bindings, apply before the next draw.
        if (this.currentAnim != anim || force) {
            this.currentAnim = anim;
            if (this.currentAnim == -1) {
                this.unitCount = 0;
            } else {
                this.unitCount = GameData.animData[this.stats[0]].children[this.currentAnim].childCount;

                for (int i = 0; i < this.unitCount; i++) {
                    this.units[i].reset();
                }

                GameData.animData[this.stats[0]].fillAnimTable(this.frames, anim);

                for (int i = 0; i < this.unitSlots.length; i++) {
                    this.unitSlots[i] = -1;
                }

                this.stepCount = 1;
                this.runSteps();
            }
        }
    }

    /**
     * Starts from slot 1's rectangle and passes it to GLLib.growRect with the rectangle of each active
     * slot among 0, 2, 10, 11, 6, 7, 4 and 5. If slot 1 is unbound, units[-1] throws and out keeps
     * its previous contents; any other exception has the same result.
     */
    public final void computeBounds(int[] out) {
        int[] rect = new int[4];
        int[] part = new int[4];

        try {
            Unit body = this.units[this.unitSlots[1]];
            body.sheet.getAnimFrameRect(rect, body.animation, body.frame, body.x, body.y, body.flags);
            if (this.hasUnit(0) && this.unitActive[0]) {
                Unit layerUnit = this.units[this.unitSlots[0]];
                // Slot 0's rectangle is measured with flags 0, the others with their unit's flags.
                layerUnit.sheet.getAnimFrameRect(part, layerUnit.animation, layerUnit.frame, layerUnit.x, layerUnit.y, 0);
                GLLib.growRect(rect, part[0], part[1], part[2], part[3]);
            }

            if (this.hasUnit(2) && this.unitActive[2]) {
                Unit layerUnit = this.units[this.unitSlots[2]];
                layerUnit.sheet.getAnimFrameRect(part, layerUnit.animation, layerUnit.frame, layerUnit.x, layerUnit.y, layerUnit.flags);
                GLLib.growRect(rect, part[0], part[1], part[2], part[3]);
            }

            if (this.hasUnit(10) && this.unitActive[10]) {
                Unit layerUnit = this.units[this.unitSlots[10]];
                layerUnit.sheet.getAnimFrameRect(part, layerUnit.animation, layerUnit.frame, layerUnit.x, layerUnit.y, layerUnit.flags);
                GLLib.growRect(rect, part[0], part[1], part[2], part[3]);
            }

            if (this.hasUnit(11) && this.unitActive[11]) {
                Unit layerUnit = this.units[this.unitSlots[11]];
                layerUnit.sheet.getAnimFrameRect(part, layerUnit.animation, layerUnit.frame, layerUnit.x, layerUnit.y, layerUnit.flags);
                GLLib.growRect(rect, part[0], part[1], part[2], part[3]);
            }

            if (this.hasUnit(6) && this.unitActive[6]) {
                Unit layerUnit = this.units[this.unitSlots[6]];
                layerUnit.sheet.getAnimFrameRect(part, layerUnit.animation, layerUnit.frame, layerUnit.x, layerUnit.y, layerUnit.flags);
                GLLib.growRect(rect, part[0], part[1], part[2], part[3]);
            }

            if (this.hasUnit(7) && this.unitActive[7]) {
                Unit layerUnit = this.units[this.unitSlots[7]];
                layerUnit.sheet.getAnimFrameRect(part, layerUnit.animation, layerUnit.frame, layerUnit.x, layerUnit.y, layerUnit.flags);
                GLLib.growRect(rect, part[0], part[1], part[2], part[3]);
            }

            if (this.hasUnit(4) && this.unitActive[4]) {
                Unit layerUnit = this.units[this.unitSlots[4]];
                layerUnit.sheet.getAnimFrameRect(part, layerUnit.animation, layerUnit.frame, layerUnit.x, layerUnit.y, layerUnit.flags);
                GLLib.growRect(rect, part[0], part[1], part[2], part[3]);
            }

            if (this.hasUnit(5) && this.unitActive[5]) {
                Unit layerUnit = this.units[this.unitSlots[5]];
                layerUnit.sheet.getAnimFrameRect(part, layerUnit.animation, layerUnit.frame, layerUnit.x, layerUnit.y, layerUnit.flags);
                GLLib.growRect(rect, part[0], part[1], part[2], part[3]);
            }

            out[0] = rect[0];
            out[1] = rect[1];
            out[2] = rect[2];
            out[3] = rect[3];
        } catch (Exception e) {}
    }

    @Override
    final void update() {
        switch (this.stateType) {
            case 4:
                if (GameData.isAreaActive(this.ownerSide) && !this.paused) {
                    // interval is the ms per coin for this type and level in table 2; nothing
                    // accrues until elapsed passes duration.
                    this.elapsed = GameData.currentTime - this.startTime;
                    int interval = ((int[][]) GameData.tables[2])[this.subtype][this.level - 1 + 21];
                    if (this.elapsed > this.duration && interval > 0) {
                        // Example: interval 60000 and elapsed 190000 give 3 ticks; each adds
                        // coinRate to a type 2 building and resets startTime, stopping early once
                        // the building is full.
                        long ticks = this.elapsed / interval;

                        // Add one coin to the building per elapsed interval until it is full
                        for (int i = 0; i < ticks; i++) {
                            int keepGoing;
                            if (this.building != null && this.building.type == 2) {
                                if (this.building.getCollected() >= this.building.getMaxCount()) {
                                    this.startTime = GameData.currentTime;
                                    keepGoing = 0;
                                } else {
                                    this.building.collected += this.coinRate;
                                    this.startTime = GameData.currentTime;
                                    keepGoing = 1;
                                }
                            } else {
                                // Without a type 2 building the loop adds nothing and leaves
                                // startTime, so elapsed keeps growing.
                                keepGoing = 1;
                            }

                            if (keepGoing == 0) {
                                break;
                            }
                        }
                    }
                } else {
                    this.startTime = GameData.currentTime;
                }

                if (this.updateVisibility(false)) {
                    this.updateAnimation();
                    if (this.currentAnim == 7 && (GameData.gameState == 5 || GameData.gameState == 11)) {
                        int speed;
                        // Grown creatures use walking speed column 125 of table 2 and young ones
                        // column 126.
                        if (this.stats[41] == 1) {
                            speed = ((int[][]) GameData.tables[2])[this.subtype][125];
                        } else {
                            speed = ((int[][]) GameData.tables[2])[this.subtype][126];
                        }

                        // Walk back and forth between the start and target points
                        if (this.walkingForward) {
                            // Speed is a percent of real time: 100 adds each frame's ms, so a 3000
                            // leg lasts 3 seconds.
                            this.walkTime += speed * GLLib.frameTime / 100;
                            // Each turn at either end also flips facing through setMirrored.
                            if (this.walkTime > walkDuration) {
                                this.walkingForward = false;
                                this.setMirrored(false);
                            }
                        } else {
                            this.walkTime -= speed * GLLib.frameTime / 100;
                            if (this.walkTime < 0) {
                                this.walkingForward = true;
                                this.setMirrored(true);
                            }
                        }

                        // Linear interpolation between start and target: at walkTime 1500 the
                        // creature is halfway, relative to the building's position.
                        int walkX = this.offsetX + this.walkTime * (this.targetX - this.offsetX) / walkDuration;
                        int walkY = this.offsetY + this.walkTime * (this.targetY - this.offsetY) / walkDuration;
                        if (this.building != null) {
                            this.setPosition(walkX + this.building.posX, walkY + this.building.posY);
                        }
                    }
                }
                break;
            case 14:
                {
                    // State 14 checks its timer and then runs state 15's dimming and sprite
                    // advance.
                    this.checkTimer();
                }
                // falls through
            case 15:
                if (GameData.dimmed) {
                    if (Config.alphaSupported) {
                        this.sprite.alpha = 50;
                    }
                } else {
                    if (Config.alphaSupported) {
                        this.sprite.alpha = 100;
                    }
                }

                this.sprite.advance(GLLib.frameTime);
                break;
            case 17:
                this.updateAnimation();
                // Holding startTime at now keeps state 17 from accruing coin time.
                this.startTime = GameData.currentTime;
                break;
            case 26:
                if (GameData.dimmed) {
                    if (Config.alphaSupported) {
                        this.sprite.alpha = 50;
                    }
                } else {
                    if (Config.alphaSupported) {
                        this.sprite.alpha = 100;
                    }
                }

                this.sprite.advance(GLLib.frameTime);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStateChanged(byte state) {
        // The state being left is kept in idleState.
        this.idleState = this.stateType;
        this.stateType = state;
        switch (this.stateType) {
            case 4:
                this.image = null;
                // State 4 switches to the sprite from definition column 4 at animOffset and moves
                // to its place in the building.
                this.spriteId = GameObject.getDefinitionRow((byte) 0, this.subtype)[4];
                this.animId = this.animOffset;
                this.loadSprite();
                this.snapToBuilding();
                break;
            case 13:
                // State 13 passes straight to 14; saveState then runs once for each.
                this.onStateChanged((byte) 14);
                break;
            case 14:
                this.startTimer((byte) 15, (byte) 99);
                break;
            case 15:
                {
                    if (GameData.gameState == 5) {
                        GameData.playSound(71, false);
                    }

                    // The sprite plays animation animId + 1 once; drawSprite restarts it with a
                    // sound whenever it finishes.
                    this.sprite.setAnimation(this.animId + 1, 1);
                    // saveNode must be set for state 15, since a pending message is looked up by
                    // its values[0].
                    String message = GameData.getPendingMessage(this.saveNode.values[0]);
                    if (message != null) {
                        GameData.showMessage(message);
                        GameData.clearPendingMessage(this.saveNode.values[0]);
                    }

                    if (GameObject.focusedObject != null && GameObject.focusedObject.type == 1) {
                        GameData.refreshSelection();
                    }
                    break;
                }
            default:
                break;
        }

        // Every state change is written to the save node and marks the game data dirty.
        this.saveState();
        GameData.markDirty();
    }

    public final void startTimer() {
        int interval = ((int[][]) GameData.tables[2])[this.subtype][this.level - 1 + 21];
        // Same reconstruction as in initFromInfo: the saved offset in seconds from values[7],
        // shifted back by the gap sessionTime - lastSaveTime and clamped to now.
        this.startTime = GameData.currentTime - (GameData.sessionTime - GameData.lastSaveTime) + this.saveNode.values[7] * 1000;
        if (this.startTime > GameData.currentTime) {
            this.startTime = GameData.currentTime;
        }

        this.elapsed = 0L;
        // The first coin needs a full interval, because update waits until elapsed passes
        // duration.
        this.duration = interval;
        if (interval <= 0) {
            this.coinRate = 0;
        } else {
            this.coinRate = 1;
        }
    }

    /**
     * Starts the shared fly effect, which only the selected creature's updateAnimation advances.
     */
    public final void feed() {
        GameData.playSound(39, false);
        this.wasFed = true;
        flyEffectActive = true;
    }

    /**
     * Level checks read GameData.selectedCreature, while progress and level changes apply to this
     * object; the two agree when this is the selected creature. The result is false when the food
     * cannot be afforded or the level is already 40.
     */
    public final boolean tryLevelUp() {
        int column = 40;
        int[] row = GameData.selectedStats;
        int costColumn;
        if (this.level < 40) {
            costColumn = this.level;
        } else {
            costColumn = 40;
        }

        // The cost column is 67 plus the level capped at 40, minus one. Example: level 5 reads
        // selectedStats[71].
        costColumn += 67;
        int cost = GameData.getFoodCost(row[costColumn - 1]);
        boolean leveled;
        if (GameData.canAfford(cost) && GameData.selectedCreature.level != 40) {
            GameData.updateQuest(14, 0);
            GameData.triggerEvent(28, this.subtype, -1, -1);
            // progressMax is four times the current cost, so four feedings at one cost fill it.
            // Example: cost 5 gives 20; progress 10 becomes 15, which is 75 percent.
            this.progressMax = cost << 2;
            this.progressHistory[0] = this.progressHistory[1];
            if (GameData.selectedCreature.level < 40) {
                this.progress = cost + this.progress;
            } else {
                this.progress = this.progressMax;
            }

            this.progressHistory[1] = this.progress * 100 / this.progressMax;
            this.health++;
            if (this.health > 100) {
                this.health = 100;
            } else if (this.health < 0) {
                this.health = 0;
            }

            flyEffectActive = true;
            GameData.playSound(39, false);
            // At level 39 progress is not reset, so the bar stays full after reaching 40.
            if (GameData.selectedCreature.level < 40 && this.progress >= this.progressMax) {
                if (GameData.selectedCreature.level != 39) {
                    this.progress = 0;
                }

                this.level++;
                this.checkGrowth(true);
                GameData.setItemText(24, 4, new StringBuffer().append(GameData.getText(103)).append(GameData.selectedCreature.level).toString());
                if (GameData.selectedStats[0] != 49) {
                    // Coins per minute for the new level: 60000 ms divided by its interval.
                    // Example: an interval of 12000 shows 5; type 49 shows a fixed count of 10
                    // instead.
                    int perMinute = 60000 / GameData.selectedStats[GameData.selectedCreature.level + 21 - 1];
                    GameData.setItemText(24, 10, new StringBuffer().append(perMinute).append(GameData.getText(298)).toString());
                } else {
                    GameData.setItemText(24, 10, new StringBuffer().append("10 ").append(GameData.getText(1204)).toString());
                }

                if (this.level == 4) {
                    GameData.triggerEvent(25, this.subtype, -1, -1);
                }

                GameData.triggerEvent(29, this.subtype, this.level, -1);
                GameData.playSound(34, false);
                GameData.markDirty();
                this.saveState();
                // The new level's interval replaces duration and sets coinRate by the same rule as
                // startTimer.
                int interval = ((int[][]) GameData.tables[2])[this.subtype][this.level - 1 + 21];
                this.duration = interval;
                if (interval <= 0) {
                    this.coinRate = 0;
                } else {
                    this.coinRate = 1;
                }

                // Below 40 the next cost is shown; at 40, item 14 of screen 24 is disabled and
                // text 107 replaces the cost.
                if (GameData.selectedCreature.level < 40) {
                    int[] nextRow = GameData.selectedStats;
                    if (this.level < 40) {
                        column = this.level;
                    }

                    column += 67;
                    int nextCost = GameData.getFoodCost(nextRow[column - 1]);
                    GameData.setItemText(24, 19, new StringBuffer("x ").append(nextCost).toString());
                } else if (GameData.selectedCreature.level == 40) {
                    GameData.setItemParam(24, 14, 13, 2);
                    GameData.setItemEnabled(24, 14, false);
                    GameData.setItemText(24, 19, GameData.getText(107));
                    GameData.updateQuest(22, 0);
                }

                leveled = true;
            } else {
                leveled = false;
            }
        } else {
            leveled = false;
        }

        return leveled;
    }

    public final boolean isLowHealth() {
        return this.health < 60;
    }

    /**
     * Priced in premium currency when the currency type of its definition is not coins (0).
     */
    final boolean isPremium() {
        // Looks up the currency type for this object's table index and subtype.
        return GameData.getCurrencyType(GameObject.getTableIndex(this.type), this.subtype) != 0;
    }

    final int getPrice() {
        return this.getCost();
    }

    /**
     * The price text goes into premiumCostText for premium and coinCostText for coins, prefixed
     * with "0": a price of 250 gives "0250". The other three stay "0".
     */
    public final void prepareSale() {
        if (this.isPremium()) {
            int price = this.getPrice();
            GameData.showPremiumCost(price);
            GameData.costText0 = "0";
            GameData.costText1 = "0";
            GameData.coinCostText = "0";
            GameData.premiumCostText = new StringBuffer("0").append(price).toString();
        } else {
            int price = this.getPrice();
            GameData.showCoinCost(price);
            GameData.costText0 = "0";
            GameData.costText1 = "0";
            GameData.coinCostText = new StringBuffer("0").append(price).toString();
            GameData.premiumCostText = "0";
        }
    }

    public final String getTypeName() {
        // Column 1 of this subtype's table 2 row is the index of its name in string table 1.
        return GameData.getString(GameData.getTable(2)[this.subtype][1], 1);
    }

    public final String getDefaultName() {
        String template = GameData.getText(128);
        GameData.formatArgs[0] = this.getTypeName();
        return GameData.format(template, GameData.formatArgs, '%');
    }

    /**
     * Text 123 gets the nickname through '#', empty when there is none, and then the type name
     * through '%'.
     */
    public final String getFullTitle() {
        String nickname = this.stats[45] != -1 ? GameData.getString(this.stats[45], 8) : "";
        String pattern = GameData.getText(123);
        String typeName = GameData.getString(GameData.getTable(2)[this.subtype][1], 1);
        GameData.formatArgs[0] = nickname;
        String partial = GameData.format(pattern, GameData.formatArgs, '#');
        GameData.formatArgs[0] = typeName;
        return GameData.format(partial, GameData.formatArgs, '%');
    }

    /**
     * The type-49 creatures, whose payout is not the building's coins, keep their flag on a coin
     * collect.
     */
    final boolean keepsStorageFlag() {
        return this.subtype == 49;
    }

    /**
     * The unit id of the current form (stats[40]).
     */
    final int getPortraitId() {
        return this.stats[40];
    }

    public final String getNickname() {
        // Returns an empty string when stats[45] is -1.
        return this.stats[45] != -1 ? GameData.getString(this.stats[45], 8) : "";
    }

    public final void saveState() {
        // Nothing is written while gameState is 3 or when there is no save node.
        if (this.saveNode != null && GameData.gameState != 3) {
            this.saveNode.values[3] = this.stateType;
            this.saveNode.values[6] = (int) this.elapsed / 1000;
            // Stored as seconds relative to now, so a start 40000 ms in the past is saved as -40;
            // initFromInfo and startTimer add the gap since the save when reading it back.
            this.saveNode.values[7] = (int) ((this.startTime - GameData.currentTime) / 1000L);
            this.saveNode.values[8] = (int) (this.duration / 1000L);
            this.saveNode.values[9] = this.expiryState;
            this.saveNode.values[10] = this.expiryAppearance;
            this.saveNode.values[11] = this.drawn ? 1 : 0;
            this.saveNode.values[12] = this.level;
            this.saveNode.values[14] = this.collected;
            this.saveNode.values[2] = this.stats[41];
            this.saveNode.values[13] = this.progress;
            // [2] grown flag, [3] state, [4] building id, [5] home building id or -1, [12] level,
            // [13] progress, [14] collected, [15] nickname index.
            this.saveNode.values[4] = this.building.info.values[0];
            this.saveNode.values[15] = this.stats[45];
            if (this.homeBuilding != null && this.homeBuilding.info != null) {
                this.saveNode.values[5] = this.homeBuilding.info.values[0];
            } else {
                this.saveNode.values[5] = -1;
            }
        }
    }

    /**
     * State 4 counterpart of the dimming that update does for states 15 and 26, applied to every
     * layer.
     */
    private void prePaint() {
        if (Config.alphaSupported) {
            for (int i = 0; i < this.unitCount; i++) {
                this.units[i].alpha = GameData.dimmed ? 50 : 100;
            }
        }
    }

    @Override
    final void drawSprite() {
        if (GameData.gameRunning && GameData.currentMap == this.ownerSide) {
            switch (this.stateType) {
                case 4:
                    this.prePaint();
                    if (this.currentAnim != -1) {
                        this.drawShadow(this.posX, this.posY, true);

                        for (int i = 0; i < this.unitCount; i++) {
                            Unit unit = this.units[i];
                            int[] state = this.frames[i + 1];
                            int unitOffsetX = GameData.getUnitOffsetX(this.stats[40], this.indexOfUnit(i));
                            int unitOffsetY = GameData.getUnitOffsetY(this.stats[40], this.indexOfUnit(i));
                            // Layer position: the creature's position plus the layer's scaled
                            // offset, plus the slot's x offset mirrored by facing and its y
                            // offset.
                            this.placeSprite(unit, unitOffsetX * this.stats[35] + (this.posX + state[7]), unitOffsetY + (this.posY + state[8]));
                            if ((unit.flags & 0x800000) == 0 && this.unitActive[this.indexOfUnit(i)]) {
                                // A nonzero rotation wraps the draw in effect 18, which is ended
                                // again after drawing.
                                if (state[17] != 0) {
                                    GLLib.beginEffect(18, false);
                                    int angle = state[17];
                                    // Degrees converted to a 256-step fixed-point angle
                                    int rotation = (int) ((long) ((int) ((256L << Config.fixedShift << 1) / 360L + 1L) >> 1) * angle
                                            + (1 << Config.fixedShift - 1) >> Config.fixedShift);
                                    GLLib.effectParams[18][6] = rotation;
                                }

                                unit.draw();
                                if (state[17] != 0) {
                                    GLLib.endEffect(18, false);
                                }
                            }
                        }

                        this.computeBounds(this.bounds);
                    }
                    break;
                case 14:
                    this.placeSprite(this.sprite, this.posX, this.posY);
                    this.sprite.draw();
                    this.drawProgressBar(this.posX, this.posY, 0);
                    break;
                case 15:
                    this.placeSprite(this.sprite, this.posX, this.posY);
                    if (this.sprite.isFinished()) {
                        this.sprite.setAnimation(this.animId + 1, 1);
                        GameData.playSound(36, false);
                    }

                    this.sprite.draw();
                    break;
                case 26:
                    this.placeSprite(this.sprite, this.posX, this.posY);
                    this.sprite.draw();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Converts accumulated time into owed animation steps, runs them, then chooses between idle
     * sequences and the default animation, and finally moves the fly effect when this is the
     * selected creature.
     */
    public final void updateAnimation() {
        if (GameData.gameRunning) {
            this.stepCount = 0;
            int delay = GameData.frameDelay;
            // A speed of 200 percent with a frame delay of 50 gives 25 ms per step.
            if (this.stats[51] > 0) {
                delay = GameData.frameDelay * 100 / this.stats[51];
            }

            // Number of animation steps owed for the elapsed time
            while (this.stepTimer - delay >= 0) {
                this.stepTimer -= delay;
                this.stepCount++;
            }

            this.stepTimer += GLLib.frameTime;
            this.runSteps();
            switch (this.stateType) {
                case 4:
                    // Outside game states 5 and 11, or with feature 64 on, a finished one-shot
                    // animation just returns to the default; in those states idle sequences run.
                    if (GameData.gameState != 5 && GameData.gameState != 11 || GameData.isFeatureOn(64)) {
                        if (this.isAtLoopEnd()) {
                            this.setAnimIndex(this.animSequence[0], -1, false);
                        }
                        break;
                    }

                    this.tickIdleSequence();
                    break;
                case 17:
                    if (GameData.gameState != 5 && GameData.gameState != 11) {
                        if (this.isAtLoopEnd()) {
                            this.setAnimIndex(this.animSequence[0], -1, false);
                        }
                        break;
                    }

                    this.tickIdleSequence();
                    break;
                default:
                    break;
            }

            if (flyEffectActive && this == GameData.selectedCreature) {
                int screen;
                int item;
                int anchor;
                // Map 0 uses item 18 of screen 24 anchored at item 8; other maps use item 10 of
                // screen 42 anchored at item 5.
                if (GameData.currentMap == 0) {
                    screen = 24;
                    item = 18;
                    anchor = 8;
                } else {
                    screen = 42;
                    item = 10;
                    anchor = 5;
                }

                GameData.setItemParam(screen, item, 10, 1);
                short endX = GameData.layouts[screen][item][2];
                short endY = GameData.layouts[screen][item][3];
                short baseX = GameData.layouts[screen][anchor][2];
                short baseY = GameData.layouts[screen][anchor][3];
                // The curve's creature end is the anchor item's position plus the offset of the
                // layer bound to slot 0, mirrored by facing.
                int[] state = GameData.selectedCreature.frames[GameData.selectedCreature.unitSlots[0] + 1];
                int unitOffsetX = GameData.getUnitOffsetX(GameData.selectedCreature.stats[40], GameData.selectedCreature.indexOfUnit(GameData.selectedCreature.unitSlots[0]));
                int unitOffsetY = GameData.getUnitOffsetY(GameData.selectedCreature.stats[40], GameData.selectedCreature.indexOfUnit(GameData.selectedCreature.unitSlots[0]));
                int shift = unitOffsetX * GameData.selectedCreature.stats[35];
                short startX = (short) (baseX + (shift + state[7]));
                short startY = (short) (baseY + (state[8] + unitOffsetY));
                int midX = (endX - startX) / 2 + startX;
                int midY = (endY - startY) / 2 + startY;
                // At most 100 is added per call, so the flight takes at least five calls (450 = 4
                // × 100 + 50).
                // Move the item along a curve from the creature to its target over 450 ms
                if ((flyTime += (GLLib.frameTime > 100 ? 100 : GLLib.frameTime)) >= 450) {
                    flyTime = 0;
                    GameData.setItemParam(screen, item, 2, 378);
                    GameData.setItemParam(screen, item, 3, 323);
                    GameData.setItemParam(screen, item, 10, 0);
                    flyEffectActive = false;
                    GameData.selectedCreature.setAnimIndex(9, 0, true);
                } else {
                    GLLib.interpolateCurve(endX, endY, midX, midY, startX, startY, (int) (((long) flyTime << Config.fixedShift << 1) / 450L + 1L) >> 1);
                    GameData.setItemParam(screen, item, 2, GLLib.curveX);
                    GameData.setItemParam(screen, item, 3, GLLib.curveY);
                }
            }
        }
    }

    /**
     * Without a building the position stays as it is.
     */
    public final void snapToBuilding() {
        if (this.building != null) {
            this.updateOffset(this.building);
            this.setPosition(this.building.posX + this.offsetX, this.building.posY + this.offsetY);
        }
    }

    public final Building getHomeBuilding() {
        return this.homeBuilding;
    }

    public final Building getBuilding() {
        return this.building;
    }

    /**
     * The same comparison as sharesTraitWith, using the building's subtype row of table 3.
     */
    public final boolean sharesTraitWithBuilding(Building other) {
        int[] row = ((int[][]) GameData.tables[3])[other.subtype];

        for (int i = 0; i < 3; i++) {
            int trait = this.stats[i + 42];
            if (trait != 15) {
                for (int j = 0; j < 11; j++) {
                    int otherTrait = row[j + 41];
                    if (otherTrait != 15 && otherTrait == trait) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * target must be non-null. The old building is kept in homeBuilding so saveState can store
     * it.
     */
    public final void setContainer(Building target) {
        this.homeBuilding = this.building;
        this.building = target;
        this.updateOffset(this.building);
        this.setPosition(this.building.posX + this.offsetX, this.building.posY + this.offsetY);
    }

    /**
     * stats[35] is -1 for mirrored and 1 otherwise; toggleUnits runs only on a change, so bit 0 of
     * each layer flips once per change of facing.
     */
    public final void setMirrored(boolean mirrored) {
        if (mirrored) {
            if (this.stats[35] != -1) {
                this.stats[35] = -1;
                this.toggleUnits();
            }
        } else if (this.stats[35] != 1) {
            this.stats[35] = 1;
            this.toggleUnits();
        }
    }

    /**
     * Runs the growth check for any level from 4 upward: it sets the grown flag, reloads the adult
     * unit data and plays animation 0 once; the sound only plays at exactly level 4.
     */
    public final void checkGrowth(boolean showEffect) {
        if (showEffect) {
            // The decoration is placed at item 8 of screen 24, the same anchor the fly effect uses
            // on map 0.
            GameObject.createDecoration(GameData.layouts[24][8][2], GameData.layouts[24][8][3], 41, 0, true, -1, true, 1, false);
        }

        if (this.level >= 4) {
            if (this.level == 4) {
                GameData.playSound(27, false);
            }

            this.stats[41] = 1;
            this.loadUnitData();
            // Item 15 of screen 24 is hidden for every grown subtype except 49.
            if (this.subtype != 49) {
                GameData.setItemVisible(24, 15, false);
            }

            this.setAnimIndex(0, 0, true);
        }
    }
}
