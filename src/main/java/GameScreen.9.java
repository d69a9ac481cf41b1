import javax.microedition.lcdui.Image;

/**
 * Holds one level's tile grid, trigger tables, units and effects, and updates them each tick.
 */
public class GameScreen implements Drawable {

    static int instanceCount;

    GameCanvas canvas;
    Image[] fillImages;
    byte[] flags = new byte[3];
    byte mapWidth;                                  // width  of level
    byte mapHeight;                                 // height of level
    byte[] baseTiles;                               // tile code grid, indexed row * mapWidth + col
    /**
     * The third byte of each triple is compared with canvas.startPos in handleEvent. A negative
     * value means script only.
     */
    byte[] tileFlags;                               // three bytes per trigger tile
    /**
     * Script index per trigger tile. -1 means none, and 1000 is answered by a message.
     */
    int[] indexTableB;
    int[] conditionIds;                             // condition ID per trigger tile
    /**
     * Compared with canvas.completion and passed to dispatchEvent per trigger tile.
     */
    int[] blockIds;
    int attackRange = 0;                            // number of trigger tiles in current level
    static final int tileSize = 16;
    int fxState = -1;
    static final byte ACTION_WAIT = 2;
    static final byte DIR_LEFT2 = -4;
    GameData data;
    int enemyCount;
    Unit[] enemies;
    int cursor2;                                    // target column of a ranged attack
    int cursorRow;                                  // target row of a ranged attack
    int kills;
    Actor2[] effects;

    Actor player;
    Actor2[] bullets;
    byte bulletCap = 15;
    int[] counters = new int[2];

    static final byte CLASS_NONE = (byte) 0;
    static final byte CLASS_ARCHER = (byte) 3;
    int[] levels;
    int[] ammoCounts;
    int[] ammoValues;
    int[] chestIds;

    byte[] flagTable;                  // gameplay flag bytes
    byte dirFlag;
    byte levelIndex;
    byte currentFrame;
    boolean hardMode = false;
    boolean gaveItem = false;
    int direction = -1;
    /**
     * Scatter pattern 0 to 4, chosen when a kind 27 unit starts phase 1.
     */
    int attackPattern = -1;

    Image[] charImages;

    public boolean active2 = false;
    public static int checksum1 = 40528;
    public static int checkKeyA = 29011;
    public static int checkSeedB = 21513;
    public static int checksum4 = 51607;
    public static int checksum5 = 20877;
    public static int checksum6 = 35450;

    // -------------------------------------------------------------------------
    // updateUnits
    //
    // Per-tick update of every unit: inactive units count down their respawn
    // timer, active ones run their AI and then their current action.
    // -------------------------------------------------------------------------
    public void updateUnits()
    {
        // Each method returns without acting unless its static value equals the matching
        // GuardTable.values entry. checkCondition returns false in that case.
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;

        int i;
        for (i = 0; i < enemyCount; ++i) {
            if (!enemies[i].active) {
                // Inactive unit counts down its respawn timer
                if (enemies[i].moving) {
                    --enemies[i].respawnTimer;
                    if (enemies[i].respawnTimer <= 0)
                        wanderUnit(enemies[i]);
                }
                continue;
            }

            // Units of behaviour 5/6 are not updated
            byte behavior = data.entries[enemies[i].typeIndex][9];
            if (behavior == 5 || behavior == 6)
                continue;

            // AI decisions are made only when a unit sits between moves, that is when moveStep has
            // reached moveInterval.
            if (enemies[i].moveStep == enemies[i].moveInterval) {
                if (enemies[i].skipTick) {
                    enemies[i].skipTick = false;
                } else if (enemies[i].waitTicks < 0) {
                    if (behavior >= 10) {
                        // aiMode 0 to 3 picks the neighbour above, right, below and left. Rows
                        // grow downward because cells are indexed row * mapWidth + col. Any other
                        // aiMode leaves both offsets at 0.
                        int rowOffset = 0;
                        int colOffset = 0;
                        switch (enemies[i].aiMode) {
                            case 0:
                                rowOffset = -1;
                                break;
                            case 1:
                                colOffset = 1;
                                break;
                            case 2:
                                rowOffset = 1;
                                break;
                            case 3:
                                colOffset = -1;
                                break;
                            default:
                                break;
                        }

                        byte kind = data.entries[enemies[i].typeIndex][0];
                        if (enemies[i].state == 2) {
                            // -------------------------------------------------------
                            // Type 27: attack animation, effects fire on given frames
                            // -------------------------------------------------------
                            switch (data.entries[enemies[i].typeIndex][0]) {
                                case 27:
                                    if (enemies[i].attackPhase == 0) {
                                        // --- Area damage on state frame 3 ---
                                        if (enemies[i].state == 2) {
                                            if (enemies[i].stateTimer == 3) {
                                                // Three calls cover a 7 by 3 block: columns col-3 to
                                                // col+3 and rows row to row+2. Each tile takes twice
                                                // the unit's damage as a negative value.
                                                fillRectEffect(enemies[i].col - 3, enemies[i].row,
                                                        enemies[i].col + 3, enemies[i].row,
                                                        -enemies[i].damage * 2);
                                                fillRectEffect(enemies[i].col - 3, enemies[i].row + 1,
                                                        enemies[i].col + 3, enemies[i].row + 1,
                                                        -enemies[i].damage * 2);
                                                fillRectEffect(enemies[i].col - 3, enemies[i].row + 2,
                                                        enemies[i].col + 3, enemies[i].row + 2,
                                                        -enemies[i].damage * 2);
                                            }
                                        }
                                    } else if (enemies[i].attackPhase == 1) {
                                        // --- Scatter shot in one of five patterns ---
                                        if (enemies[i].stateTimer == 5) {
                                            // Effect 87 carries value 0 and only marks the firing
                                            // cell. The damage comes from the effect 88 entries
                                            // below.
                                            addSpriteEffect(87, enemies[i].col + colOffset,
                                                    enemies[i].row + rowOffset, 0, 0, (byte) -1, 0);
                                            if (attackPattern == 0) {
                                                addSpriteEffect(88, enemies[i].col + colOffset,     enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                            } else if (attackPattern == 1) {
                                                addSpriteEffect(88, enemies[i].col + colOffset - 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 3, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                // The unary minus applies to damage before the
                                                // division, and Java truncates toward zero. Damage 5
                                                // gives -5 / 2 = -2, a third of the -6 dealt at the
                                                // centre.
                                                addSpriteEffect(88, enemies[i].col + colOffset - 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1 / 2);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 3, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1 / 2);
                                            } else if (attackPattern == 2) {
                                                addSpriteEffect(88, enemies[i].col + colOffset, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 3, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 3, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                            } else if (attackPattern == 3) {
                                                addSpriteEffect(88, enemies[i].col + colOffset,     enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                            } else if (attackPattern == 4) {
                                                addSpriteEffect(88, enemies[i].col + colOffset - 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addSpriteEffect(88, enemies[i].col + colOffset - 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addSpriteEffect(88, enemies[i].col + colOffset + 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                            }
                                        }
                                    } else if (enemies[i].attackPhase == 2) {
                                        // --- Targeted shot: damage rect on frame 4 ---
                                        if (enemies[i].stateTimer == 4) {
                                            addSpriteEffect(98, cursor2, cursorRow, 0, 0, (byte) -1, 0);
                                            // The hit area is a 3 by 2 block: columns cursor2-1 to
                                            // cursor2+1 and rows cursorRow to cursorRow+1.
                                            fillRectEffect(cursor2 - 1, cursorRow, cursor2 + 1, cursorRow + 1,
                                                    -enemies[i].damage * 3);
                                        }
                                    }
                                    break;
                            }
                        } else {
                            // -------------------------------------------------------
                            // Not attacking: roll whether to start an attack
                            // -------------------------------------------------------
                            int roll = canvas.randomRange(0, 100);
                            switch (kind) {
                                case 27:
                                    if (roll < 10) {
                                        enemies[i].state = 2;
                                        enemies[i].stateTimer = 0;
                                        // The player counts as near when within 3 columns and 2
                                        // rows of the unit. Near rolls 5 to 9 keep state 2 with
                                        // attackPhase left as it was.
                                        if (player.col - enemies[i].col < 4
                                                && player.col - enemies[i].col > -4
                                                && player.row - enemies[i].row < 3
                                                && player.row - enemies[i].row > -3) {
                                            if (roll < 2) {
                                                enemies[i].attackPhase = 1;
                                                // Near the player only rolls 0 and 1 reach here, so
                                                // roll * 4 picks pattern 0 or pattern 4. For
                                                // example, roll 1 gives pattern 4, the wide shot
                                                // whose outer tiles hit for triple damage.
                                                attackPattern = roll * 4;
                                            } else if (roll < 5) {
                                                // cursor2 and cursorRow are single fields on the
                                                // screen. The targeted shot fired on frame 4 hits
                                                // whatever cell was stored last.
                                                cursor2 = player.col;
                                                cursorRow = player.row;
                                                enemies[i].attackPhase = 2;
                                            }
                                        } else if (roll < 5) {
                                            enemies[i].attackPhase = 1;
                                            // Far from the player, rolls 0 to 4 map straight onto
                                            // the five scatter patterns.
                                            attackPattern = roll;
                                        } else if (roll < 7) {
                                            cursor2 = player.col;
                                            cursorRow = player.row;
                                            enemies[i].attackPhase = 2;
                                        } else {
                                            // Far rolls 7 to 9 cancel the attack started just
                                            // above, so state returns to 0.
                                            enemies[i].state = 0;
                                            enemies[i].stateTimer = 0;
                                        }
                                    }
                                    break;
                            }

                            // Kinds 22, 24, 26 and 27 do not move
                            if (enemies[i].attackPhase == 0
                                    && kind != 22
                                    && kind != 24
                                    && kind != 26
                                    && kind != 27)
                            {
                                stepFacing(enemies[i]);
                            }
                        }
                    } else {
                        // Units with behaviour below 10 have no attack roll and just step.
                        stepFacing(enemies[i]);
                    }
                }
            }

            if (enemies[i].waitTicks > -1) {
                stepSlide(enemies[i]);
            } else {
                runAction(enemies[i]);
            }
        }
    }

    // -------------------------------------------------------------------------
    // checkTrigger — moves the player by (dirB, dirD) when the neighbouring
    // cell is free (-6).
    // -------------------------------------------------------------------------
    public void checkTrigger(byte dirA, int dirB, int dirD, int dirC)
    {
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;

        // neighborOf gives -1 when there is no neighbour. cell then stays -1 and the player does
        // not move.
        int cellIndex = neighborOf(player, dirA, dirC);
        byte cell = -1;
        if (cellIndex > -1)
            cell = baseTiles[cellIndex];

        if (cell == -6) {
            moveCursor(player.col + dirB, player.row + dirD);
        }
    }

    // -------------------------------------------------------------------------
    // moveCursor
    //
    // Move the player to (col, row). Updates the grid, the draw position and
    // recentres the camera.
    // -------------------------------------------------------------------------
    public void moveCursor(int col, int row)
    {
        if (GameScreen.checkSeedB != GuardTable.values[3])
            return;

        // fromIndex must be computed before player.col and player.row are overwritten below.
        // swapCellCode needs the old cell.
        int fromIndex = player.row * mapWidth + player.col;
        int toIndex = row * mapWidth + col;

        swapCellCode(player, fromIndex, toIndex);

        player.col = col;
        player.row = row;
        // Setting moveStep to moveInterval marks the step as finished, so the player is treated as
        // standing still on the new cell.
        player.moveStep = player.moveInterval;

        computeDrawPos(player);
        fxState = -1;
        centerCamera(player.col, player.row);
    }

    // -------------------------------------------------------------------------
    // wanderUnit
    //
    // Try to put a unit back on the map at a random cell within 5 tiles of its
    // home; nothing happens if that cell is not free.
    // -------------------------------------------------------------------------
    private void wanderUnit(Unit unit) {
        if (GameScreen.checksum4 != GuardTable.values[4])
            return;

        // Each offset is randomRange(1, 10) - 5 from home. Clamping keeps the cell index inside
        // the grid. Example: homeCol 1 with a value of 1 gives -3, which is clamped to column 0.
        int newCol = unit.homeCol + canvas.randomRange(1, 10) - 5;
        int newRow = unit.homeRow + canvas.randomRange(1, 10) - 5;
        if (newCol < 0)
            newCol = 0;
        else if (newCol > mapWidth - 1)
            newCol = mapWidth - 1;
        if (newRow < 0)
            newRow = 0;
        else if (newRow > mapHeight - 1)
            newRow = mapHeight - 1;

        byte behavior = data.entries[unit.typeIndex][0x09];
        int cellIndex = newRow * mapWidth + newCol;
        // Only a free cell (-6) accepts the unit. On failure the unit stays inactive and is
        // retried on a later tick.
        if (baseTiles[cellIndex] != -6) {
            return;
        }

        unit.col = newCol;
        unit.row = newRow;
        if (behavior == 4)
        {
            unit.ambush = true;
        }
        placeUnit(unit);
        // restTimer is reset after placeUnit, so a respawned unit starts fresh.
        unit.restTimer = 0;
    }

    // spawnWave — put a new object into the first inactive slot of bullets.
    // -------------------------------------------------------------------------
    private void spawnWave(int col, int row, int newKind, int value) {
        if (GameScreen.checkKeyA != GuardTable.values[2])
            return;

        int slot = 0;

        // Only the first bulletCap slots are searched. When all are active the object is not
        // created and nothing reports it.
        while (slot < bulletCap) {
            if (!bullets[slot].active) {
                bullets[slot].active = true;
                bullets[slot].phase = 0;

                // For codes other than 1 whose value / 100000 is not 0, typeIndex is not set, so
                // the slot keeps the value from its last use.
                if (newKind == 1) {
                    bullets[slot].typeIndex = 0;
                } else if ((data.codes[newKind] / 100000) == 0) {
                    bullets[slot].typeIndex = 1;
                }

                bullets[slot].kindCode = newKind;
                bullets[slot].lifeTicks = value;
                bullets[slot].col = col;
                bullets[slot].row = row;
                break;
            }
            ++slot;
        }
    }

    // -------------------------------------------------------------------------
    // planUnitActions
    //
    // Rolls what the unit leaves behind: an amount of kind 1 scaled by its
    // level and up to two item codes. Units of behaviour 10 and above hand
    // them to tryCast, others spawn them next to the unit.
    // -------------------------------------------------------------------------
    public void planUnitActions(Actor actor)
    {
        if (GameScreen.checksum5 != GuardTable.values[5])
            return;

        int chanceBonus = 0;
        int dropCount = 0;

        // With flags[2] above 2 the unit leaves nothing at all.
        if (flags[2] > 2) {
            return;
        }
        int roll = canvas.randomRange(0, 100);

        byte rank = data.entries[actor.typeIndex][0x05];
        byte behavior = data.entries[actor.typeIndex][0x09];

        if (roll < 60) {
            // Drop below the unit unless that cell is blocked
            byte below = baseTiles[(actor.row + 1) * mapWidth + actor.col];
            // A cell that is -1 or has a code from 40 to 109 blocks the drop, so it lands on the
            // unit's own row. The unit must not be on the last row, or the index reads past the
            // grid.
            int dropRow = (below == -1 || (below >= 40 && below < 110)) ? actor.row : actor.row + 1;

            // Only rolls from 20 to 59 produce the kind 1 drop. Rolls below 20 pass the cell check
            // and drop nothing.
            if (roll >= 20) {
                int amount = 0;
                if (behavior >= 10) {
                    // Behaviour 10 and above gets a fixed level * 7. It has no random deduction
                    // and no levels[35] bonus.
                    tryCast(1, actor.level * 7);
                } else if (rank == 0) {
                    // Example: level 10, rank 0, and a random value of 6 give 40 - 6 = 34. With
                    // levels[35] at 5 the bonus adds 34 * 5 / 10 = 17, for 51. levels[35] is
                    // capped at 10, which at most doubles the amount.
                    amount = actor.level * 4 - canvas.randomRange(1, actor.level + 1);
                    if (canvas.resultFlag == 1
                            && levels[35] > 0) {

                        int bonus = 0;
                        if (levels[35] >= 10)
                            bonus = 10;
                        else
                            bonus = levels[35];

                        amount += amount * bonus / 10;
                    }
                    spawnWave(actor.col, dropRow, 1, amount);
                } else if (rank == 1) {
                    amount = actor.level * 5 - canvas.randomRange(1, actor.level + 1);
                    if (canvas.resultFlag == 1
                            && levels[35] > 0) {

                        int bonus = 0;
                        if (levels[35] >= 10)
                            bonus = 10;
                        else
                            bonus = levels[35];

                        amount += amount * bonus / 10;
                    }
                    spawnWave(actor.col, dropRow, 1, amount);
                } else {
                    amount = actor.level * 6 - canvas.randomRange(1, actor.level + 1);
                    if (canvas.resultFlag == 1
                            && levels[35] > 0) {

                        int bonus = 0;
                        if (levels[35] >= 10)
                            bonus = 10;
                        else
                            bonus = levels[35];

                        amount += amount * bonus / 10;
                    }
                    spawnWave(actor.col, dropRow, 1, amount);
                }

                ++dropCount;
            }
        }

        int itemRoll = canvas.randomRange(0, 100);
        int extraChance = 0;
        int itemA = data.spriteA[actor.typeIndex];
        // Some items only drop on certain levels or once the matching flag is set
        if (levelIndex != 6
                && itemA == 183 || levelIndex != 9
                && itemA == 182 || levelIndex != 17
                && itemA == 208 || flagTable[0] != 1
                && itemA == 204 || flagTable[6] != 1
                && itemA == 199 || flagTable[8] != 1
                && itemA == 200 || flagTable[10] != 1
                && itemA == 201 || flagTable[16] != 1
                && itemA == 202 || flagTable[20] != 1
                && itemA == 205) {
            itemA = -1;
        }

        int itemB = data.spriteB[actor.typeIndex];
        if (flagTable[6] != 1
                && data.spriteB[actor.typeIndex] == 199) {
            itemB = -1;
        } else if (flagTable[6] == 1
                && data.spriteB[actor.typeIndex] == 199) {
            // With flagTable[6] set, item 199 in the second slot gets 30 extra points, so its
            // threshold rises from 10 to 40.
            extraChance = 30;
        }

        if (itemRoll < 40 + chanceBonus && itemA > -1) {
            int code = itemA;
            int count;
            // Codes whose value / 100000 equals 1 are handed over with count 0. All others get
            // count 1.
            if (data.codes[code] / 100000 != 1) {
                count = 1;
            } else {
                count = 0;
            }

            if (behavior >= 10) {
                tryCast(code, count);
                ++dropCount;
            } else {
                // Drop left of the unit unless that cell is blocked
                byte left = baseTiles[actor.row * mapWidth + actor.col - 1];
                // Reads the cell at col - 1, so the unit must not be in column 0. There the index
                // would reach into the previous row, or -1 on row 0.
                int dropCol = (left == -1 || (left >= 40 && left < 110)) ? actor.col : actor.col - 1;

                spawnWave(dropCol, actor.row, code, count);
                ++dropCount;
            }
        }

        if (canvas.randomRange(0, 100) < 10 + chanceBonus + extraChance
                && itemB > -1
                && dropCount < 2) {
            int code = itemB;
            int count;
            if (data.codes[code] / 100000 != 1) {
                count = 1;
            } else {
                count = 0;
            }

            if (behavior >= 10) {
                tryCast(code, count);
            } else {
                spawnWave(actor.col, actor.row, code, count);
            }

            ++dropCount;
        }

        if (canvas.randomRange(0, 100) < 10 + chanceBonus
                && data.extra[actor.typeIndex] > -1
                && dropCount < 2) {

        }
    }

    // -------------------------------------------------------------------------
    // tryCast
    //
    // Hands (code, value) to the canvas and shows the matching message:
    // the item itself when accepted, an empty one when the result is 0.
    // -------------------------------------------------------------------------
    public void tryCast(int code, int value)
    {
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;

        int result = canvas.addItem(code, value, 0, false, 0);

        // A negative result shows no message.
        if (result >= 1) {
            addMessage(code, value);
        } else if (result == 0) {
            addMessage(-1, 0);
        }
    }

    // -------------------------------------------------------------------------
    // placeUnit
    //
    // Put an actor on the grid at its position, removing a unit that already
    // stands there.
    // -------------------------------------------------------------------------
    public void placeUnit(Actor actor)
    {
        if (GameScreen.checkKeyA != GuardTable.values[2])
            return;

        byte occupant = baseTiles[actor.row * mapWidth + actor.col];
        // Codes 0 to 29 are read as indexes into enemies. That unit is removed without an effect
        // first.
        if (occupant > -1 && occupant < 30) {
            unplaceUnit(enemies[occupant], false);
            // The cell is read again because unplaceUnit has put back the removed unit's
            // savedTile. savedTile then records what lay beneath both units.
            occupant = baseTiles[actor.row * mapWidth + actor.col];
        }

        // savedTile must be taken before the cell is overwritten, or unplaceUnit would restore the
        // actor's own code.
        actor.savedTile = occupant;
        baseTiles[actor.row * mapWidth + actor.col] = actor.tileCode;

        actor.active = true;
        // Copy moveLimit into moveCounter so the unit starts its move window
        actor.moveCounter = actor.moveLimit;

        computeDrawPos(actor);
    }

    public void unplaceUnit(Actor actor, boolean showEffect)
    {
        if (GameScreen.checksum5 != GuardTable.values[5])
            return;

        // The cell gets back whatever placeUnit found there, which can be another unit's code.
        baseTiles[actor.row * mapWidth + actor.col] = actor.savedTile;
        actor.active = false;

        if (actor.tileCode < 20) {
            byte kind = data.entries[actor.typeIndex][0];
        }

        // The vanishing effect is shown only when requested, when completion is not 183, and when
        // player.attackPhase is below 10.
        if (canvas.completion != 183
                && showEffect
                && player.attackPhase < 10) {
            addSpriteEffect(75, actor.col, actor.row, 0, 0, (byte) -1, 0);
        }
    }

    // -------------------------------------------------------------------------
    // checkCondition
    //
    // Evaluate whether a condition code is satisfied. The family is
    // code / 100000000:
    //   0 : the item named by the code is held
    //   1 : levelIndex >= code % 100 (outside hard mode also levelIndex >= 18)
    //   2 : levelIndex <  code % 100
    // -------------------------------------------------------------------------
    public boolean checkCondition(int conditionCode)
    {
        if (GameScreen.checksum6 != GuardTable.values[6])
            return false;

        // Example: 100000012 is family 1 with threshold 12, true once levelIndex is 12 or more.
        // Families other than 0 to 2 always give false.
        switch (conditionCode / 100000000) {
            case 0: {
                int itemIndex = data.indexOf(conditionCode);
                if (itemIndex > -1) {
                    return canvas.hasAmount(itemIndex, (byte) 1, false);
                }
                break;
            }
            case 1:
                if (levelIndex >= conditionCode % 100) {
                    return true;
                }
                // Outside hard mode, reaching level 18 satisfies every family 1 code whatever its
                // threshold.
                if (!hardMode && levelIndex >= 18) {
                    return true;
                }
                break;
            case 2:
                if (levelIndex < conditionCode % 100) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    // -------------------------------------------------------------------------
    // handleEvent
    //
    // Handles a trigger code; codes -7 and below index the trigger tables.
    // -------------------------------------------------------------------------
    public void handleEvent(int eventCode)
    {
        if (GameScreen.checksum6 != GuardTable.values[6])
            return;

        // This check runs before the trigger tables. With completion 30, code -8 only sets active2
        // when resultFlag is 0 with level below 50, or resultFlag is 1 with mp below 50.
        if (canvas.completion == 30
                && eventCode == -8
                && (canvas.resultFlag == 0
                && player.level < 50
                || canvas.resultFlag == 1
                && player.mp < 50)) {
            this.active2 = true;
            return;
        }

        // -7 maps to trigger 0 and -8 to trigger 1. Codes above -7 give a negative index and are
        // ignored, as are indexes at or beyond attackRange.
        int eventIndex = -7 - eventCode;
        if (eventIndex >= 0 && eventIndex < attackRange) {
            if (conditionIds[eventIndex] > -1 && !checkCondition(conditionIds[eventIndex])) {
                // When the condition fails, the trigger's own script runs, or one of two scripts
                // chosen at random when it has none. No event is dispatched.
                if (indexTableB[eventIndex] > -1)
                {
                    canvas.loadScript(0, indexTableB[eventIndex]);
                }
                else {
                    gaveItem = true;
                    if (canvas.randomRange(0, 10) < 5) {
                        canvas.loadScript(-1, 297);
                    } else {
                        canvas.loadScript(-1, 298);
                    }
                }
                instanceCount = 0;
                return;
            }
            else {
                // A negative third byte only runs the trigger's script, and only while
                // canvas.loaded3 is false.
                if (tileFlags[eventIndex * 3 + 2] < 0 && !canvas.loaded3) {
                    if (indexTableB[eventIndex] > -1) {
                        canvas.loadScript(0, indexTableB[eventIndex]);
                    }
                    instanceCount = 0;
                    return;
                } else {
                    // Nothing happens when the canvas already shows this trigger's block and start
                    // position.
                    if (canvas.completion == blockIds[eventIndex] && canvas.startPos == tileFlags[eventIndex * 3 + 2]) {
                        return;
                    } else {
                        // index 1000 is answered by a canvas message instead of dispatchEvent
                        if (indexTableB[eventIndex] == 1000) {
                            // Levels 32 and 34 always ask through the dialog. Levels 30 and 22 ask
                            // only while dirFlag is below 2. Every other level just shows a
                            // message.
                            if (levelIndex != 32
                                    && levelIndex != 34
                                    && (levelIndex != 30
                                    || dirFlag >= 2)
                                    && (levelIndex != 22
                                    || dirFlag >= 2)) {
                                canvas.showMessage(0, 21);
                            } else {
                                canvas.dialogFlag = 1;
                                canvas.targetIndex = eventIndex;
                                canvas.showMessage(2, 33);
                            }
                            return;
                        } else {
                            dispatchEvent(blockIds[eventIndex], tileFlags[eventIndex * 3 + 2]);
                            return;
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // tryCounterAttack
    //
    // Gives the actor a small chance to enter attack state 2. When source is
    // 120 the player is the target: it may receive a status effect and takes
    // over the actor's aiMode as its wait time.
    // -------------------------------------------------------------------------
    private void tryCounterAttack(byte source, Actor actor)
    {
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;

        if (actor.state == 2) {
            return;
        }

        int roll = canvas.randomRange(0, 100);
        byte rank = data.entries[actor.typeIndex][0x05];

        if (rank == 0) {
            if (roll > 30) {
                return;
            }
        }
        // Past this line every rank needs a roll of 10 or less to attack.
        if (roll > 10) {
            return;
        }

        actor.state = 2;
        actor.stateTimer = 0;

        int effectRoll = canvas.randomRange(0, 100);

        if (effectRoll < 70) {
            Actor target = null;
            if (source == 120) {
                target = player;

                // Status effect when the effect code is 2 or higher
                byte effect = data.entries[actor.typeIndex][0x06];
                // effectRoll below 15 lies inside the below-70 branch. Effect codes 3 and 6 and
                // above apply nothing.
                if (effect >= 2
                        && effectRoll < 15) {
                    switch (effect) {
                        case 2:
                            refreshCooldown(1);
                            break;
                        case 4:
                            refreshCooldown(7);
                            break;
                        case 5:
                            loadWaitState(-actor.damage, false);
                            refreshCooldown(2);
                            break;
                        default:
                            break;
                    }
                }
            }

            // A target that is already waiting keeps its current wait. A new wait starts only when
            // waitTicks is negative.
            if (target.waitTicks < 0) {
                target.waitTicks = actor.aiMode;
                target.restTimer = 0;
            }
        }
        else if (source == 120
                && rank == 0) {
            spawnAt(player.col, player.row, 3, 0);
        }
    }

}
