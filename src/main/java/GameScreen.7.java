import javax.microedition.lcdui.Image;

/**
 * Play screen holding map, camera, cooldowns and HUD state. Every non-trivial method first
 * compares one of the static checksum fields with GuardTable.values and does nothing on a
 * mismatch; computeCooldown then returns 0.
 */
public class GameScreen implements Drawable {
    boolean active = false;
    static int instanceCount;
    static final byte ACTION_RUN = 5;
    byte mode;
    GameCanvas canvas;
    Image[] digitImages;
    Image[] images;
    Image[] frames;
    Image[][] gateImages;

    static final byte KIND_ONE = 1;

    Actor2[] effects;

    int cursor2;
    byte[][] animFrames;
    int kills;

    byte mapWidth;
    byte mapHeight;
    byte[] baseTiles;
    byte[] tileFlags;

    static final byte ACTION_WAIT = 2;
    static final byte ACTION_SELECT = 2;
    // tiles with a code at or below this value can be entered
    static final byte BLOCK_LIMIT = -6;

    int cameraX;
    int gridSize = 8;
    int cameraY;

    GameData data;
    Actor player;

    int offsetY;
    int offsetX2;

    int[] maxHp = new int[2];
    int[] counters = new int[2];
    int[][] stats = new int[2][];
    int[] levels;
    int[] ammoCounts;
    int[] ammoValues;
    int[] cooldowns;

    static final byte DIR_LEFT2 = -4;

    boolean busy = false;
    int gold;

    byte levelIndex;
    int camShiftX;
    int camShiftY;
    boolean scrolling = false;
    boolean paused = false;

    // integrity values, each checked against GuardTable before a method does its work
    public static int checksum0 = 0xA11;

    /**
     * Returns the cooldown stored into ammoCounts by activateSlot. The side is canvas.resultFlag
     * and the tier is canvas.header[side]. The base case is 200 minus stats[side][13], floored at
     * 30: stat 50 gives 150, and stat 190 gives 30. A tier outside 0..2 yields 0.
     */
    private int computeCooldown() {
            if (checksum4 != GuardTable.values[4]) return 0;
            int t = 0;
        if (canvas.resultFlag == 0) {
            if (canvas.header[0] == 0) {
                t = 200 - stats[canvas.resultFlag][13];
                if (t < 30) {
                    t = 30;
                }
            } else if (canvas.header[0] == 1) {
                // The longer tier formula applies only when slots 0 and 1 are both ready (count at
                // or below 0) and all three ammoValues are at least 2. Otherwise the base formula
                // is used.
                if (ammoCounts[0] <= 0 && ammoCounts[1] <= 0 && ammoValues[0] >= 2 && ammoValues[1] >= 2 && ammoValues[2] >= 2) {
                    // Example: levels[31] 5 and stat 40 give 300 - 50 - 40 = 210, floored at 80.
                    t = 300 - levels[31] * 10 - stats[canvas.resultFlag][13];
                    if (t < 80) {
                        t = 80;
                    }
                } else {
                    t = 200 - stats[canvas.resultFlag][13];
                    if (t < 30) {
                        t = 30;
                    }
                }
            } else if (canvas.header[0] == 2) {
                if (ammoCounts[0] <= 0 && ammoCounts[1] <= 0 && ammoValues[0] >= 2 && ammoValues[1] >= 2 && ammoValues[2] >= 2) {
                    // Here the stat counts three times: levels[31] 5 and stat 40 give 600 - 50 -
                    // 120 = 430, floored at 160.
                    t = 600 - levels[31] * 10 - stats[canvas.resultFlag] [13] * 3;
                    if (t < 160) {
                        t = 160;
                    }
                } else {
                    t = 200 - stats[canvas.resultFlag][13];
                    if (t < 30) {
                        t = 30;
                    }
                }
            }
        } else if (canvas.header[1] == 0) {
            t = 200 - stats[canvas.resultFlag][13];
            if (t < 30) {
                t = 30;
            }
        } else if (canvas.header[1] == 1) {
            if (ammoCounts[12] <= 0 && ammoCounts[13] <= 0 && ammoValues[0] >= 2 && ammoValues[1] >= 2 && ammoValues[2] >= 2) {
                t = 350 - stats[canvas.resultFlag][13];
                if (t < 80) {
                    t = 80;
                }
            } else {
                t = 200 - stats[canvas.resultFlag][13];
                if (t < 30) {
                    t = 30;
                }
            }
        } else if (canvas.header[1] == 2 ) {
            if (ammoCounts[12] <= 0 && ammoCounts[13] <= 0 && ammoValues[0] >= 2 && ammoValues[1] >= 2 && ammoValues[2] >= 2) {
                // Example: stat 100 gives 1050, floored at 160.
                t = 1150 - stats[canvas.resultFlag][13];
                if (t < 160) {
                    t = 160;
                }
            } else {
                t = 200 - stats[canvas.resultFlag][13];
                if (t < 30) {
                    t = 30;
                }
            }
        }
        return t;
    }

    /**
     * A negative index from adjustedCost means nothing is activated. Otherwise the slot gets a
     * fresh cooldown, and the id-specific effect runs only for the matching side and tier.
     */
    private void activateSlot(int ci) {
            if (checksum5 != GuardTable.values[5]) return;
            int id = adjustedCost(ci);
        if (id < 0) {
            return;
        }
        ammoCounts[id] = computeCooldown();
        if (ammoCounts[id] < 0) {
            ammoCounts[id] = 0;
        }
        switch (id) {
            case 7:
                if (canvas.resultFlag == 0 && canvas.header[0] == 2) {
                    // Example: levels[7] 3 gives 120 + 48 = 168. The cap of 3600 is reached from
                    // levels[7] 146 on.
                    cooldowns[5] = 120 + (levels[7] - 1) * 24;
                    if (cooldowns[5] >= 3600) {
                        cooldowns[5] = 3600;
                    }
                    // Spawns only while effect slot 4 is empty, so repeated activation never
                    // stacks a second effect.
                    if (effects[4] == null) {
                        spawnEffect(97, player.col, player.row, 0, 0, (byte) -1, 0);
                    }
                }
                break;
            case 3:
                if (canvas.resultFlag == 0 && canvas.header[0] == 1) {
                    // Adds 7% of maxA per levels[3] point plus 10, with integer division. Example:
                    // maxA 200 at level 2 gives 28 + 10 = 38.
                    player.addMana(player.maxA * levels[3] * 7 / 100 + 10);
                }
                break;
            case 5:
                if (canvas.resultFlag == 0 && canvas.header[0] == 1) {
                    for (int i = 0; i < 3; i++) {
                        // Clears the cooldown of every slot index listed in ammoValues. Negative
                        // entries are empty and are skipped, and slot 5 is skipped so the cooldown
                        // just set by activateSlot stays.
                        if (ammoValues[i] > -0x01 && ammoValues[i] != 5) {
                            ammoCounts[ammoValues[i]] = 0;
                        }
                    }
                }
                break;
            case 17:
                if (canvas.resultFlag == 1 && canvas.header[1] == 1) {
                    // Example: levels[17] 1 gives 60. No cap is applied here.
                    cooldowns[0] = 60 + (levels[17] - 1) * 24;
                    if (effects[3] == null) {
                            spawnEffect(68, player.col, player.row, 0, 8, (byte) -1, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    public static int checksum1 = 0x9E50;

    public void onPhaseChange(int mode) {
        if (checksum6 != GuardTable.values[6]) return;
        if (this.mode == 1) {
            instanceCount = 0;
        }
    }

    public static int checkKeyA = 0x7153;
    public static int checkSeedB = 0x5409;
    public static int checksum4 = 0xC957;
    public static int checksum5 = 0x516D;

    public void onTick(int mode) {
            if (checkSeedB != GuardTable.values[3]) return;
    }

    public static int checksum6 = 0x8A7A;
    public static int checksum7 = 0xA850;

    /**
     * Moves player.pixelY by one gridSize step, then panLeftTo decides whether the camera follows.
     */
    public void panLeft() {
        if (checksum0 != GuardTable.values[0]) return;
        player.pixelY -= gridSize;
        panLeftTo(player.row);
    }

    /**
     * The camera follows only while offsetY is not positive and row is below mapHeight -
     * marginLeft. cameraY never drops below 0. While scrolling, camShiftY takes the same step.
     */
    public void panLeftTo(int row) {
            if (checkKeyA != GuardTable.values[2]) return;
            if (offsetY > 0) {
            return;
        }
        if (row < (mapHeight - canvas.marginLeft)) {
            if (scrolling) {
                camShiftY -= gridSize;
            }
            cameraY -= gridSize;
            if (cameraY < 0) {
                cameraY = 0;
            }
            updateScroll();
        }
    }

    public void panRight() {
        if (checkSeedB != GuardTable.values[3]) return;
        player.pixelY += gridSize;
        panRightTo(player.row);
    }

    public void panRightTo(int row) {
        if (checkSeedB != GuardTable.values[3]) return;
        if (offsetY > 0) {
            return;
        }
        if (row > canvas.rowScrollLimit) {
            if (scrolling) {
                camShiftY += gridSize;
            }
            cameraY += gridSize;
            // The map counts 16 pixels per row, while steps use gridSize. Example: mapHeight 20,
            // baseY 208 and viewTiles 2 give a limit of 320 - 176 = 144.
            if (cameraY > mapHeight * 16 - (canvas.baseY - canvas.viewTiles * 16)) {
                cameraY = mapHeight * 16 - (canvas.baseY - canvas.viewTiles * 16);
            }
            updateScroll();
        }
    }

    public void panUp() {
        if (checksum6 != GuardTable.values[6]) return;
        player.pixelX -= gridSize;
        panUpTo(player.col);
    }

    public void panUpTo(int col) {
            if (checksum0 != GuardTable.values[0]) return;
            if (offsetX2 > 0) {
            return;
        }
        if (col < mapWidth - canvas.marginRight) {
            if (scrolling) {
                camShiftX -= gridSize;
            }
            cameraX -= gridSize;
            if (cameraX < 0) {
                cameraX = 0;
            }
            updateScroll();
        }
    }

    public void panDown() {
        if (checksum1 != GuardTable.values[1]) return;
        player.pixelX += gridSize;
        panDownTo(player.col);
    }

    public void panDownTo(int col) {
        if (checksum7 != GuardTable.values[7]) return;
        if (offsetX2 > 0) {
            return;
        }
        if (col > canvas.scrollLimit) {
            if (scrolling) {
                camShiftX += gridSize;
            }
            cameraX += gridSize;
            // Example: mapWidth 30 and panelWidth 176 give a cameraX limit of 480 - 176 = 304.
            if (cameraX > mapWidth * 16 - canvas.panelWidth) {
                cameraX = mapWidth * 16 - canvas.panelWidth;
            }
            updateScroll();
        }
    }

    /**
     * Single-cell move that checks bounds but not tiles. swapCellCode takes the old index, then
     * the new one, each computed as row * mapWidth + col. Direction codes are up 0, right 1, down
     * 2, left 3.
     */
    public void moveUnitUp(Actor unit) {
        if (checksum0 != GuardTable.values[0]) return;
        if (unit.row <= 0) {
            return;
        }
        unit.row--;
        swapCellCode(unit, (unit.row + 1) * mapWidth + unit.col, unit.row * mapWidth + unit.col);
        unit.animState = 1;
        unit.animFrame = 0;
        unit.direction = 0;
    }

    // moves the unit to the farthest enterable cell up to the given number of steps away
    public void moveUnitUpBy(Actor unit, int steps) {
            if (checkKeyA != GuardTable.values[2]) return;
            int from = unit.row * mapWidth + unit.col;
        int moved = 0;
        // Tries the largest step first and stops at the first enterable tile, so the unit lands on
        // the farthest one. If none is enterable, the unit stays. From row 5 with 3 steps it tests
        // rows 2, 3, 4. Clamping to row 0 means oversized steps test row 0 more than once.
        for (int step = steps; step > 0; step--) {
            int target = unit.row - step;
            if (target < 0) {
                target = 0;
            }
            // Only baseTiles is tested here.
            if (baseTiles[target * mapWidth + unit.col] <= BLOCK_LIMIT) {
                unit.row = target;
                syncPosition(unit);
                swapCellCode(unit, from, unit.row * mapWidth + unit.col);
                break;
            }
        }
    }

    public void moveUnitRight(Actor unit) {
        if (checksum4 != GuardTable.values[4]) return;
        if (unit.col >= mapWidth - 1) {
            return;
        }
        unit.col++;
        swapCellCode(unit, unit.row * mapWidth + unit.col - 1, unit.row * mapWidth + unit.col);
        unit.animState = 1;
        unit.animFrame = 0;
        unit.direction = 1;
    }

    public void moveUnitRightBy(Actor unit, int steps) {
        if (checksum5 != GuardTable.values[5]) return;
        int from = unit.row * mapWidth + unit.col;
        int moved = 0;
        // Same farthest-first search as moveUnitUpBy, along the row and clamped to column mapWidth
        // - 1.
        for (int step = steps; step > 0; step--) {
            int target = unit.col + step;
            if (target > mapWidth - 1) {
                target = mapWidth - 1;
            }
            if (baseTiles[unit.row * mapWidth + target] <= BLOCK_LIMIT) {
                unit.col = target;
                syncPosition(unit);
                swapCellCode(unit, from, unit.row * mapWidth + unit.col);
                break;
            }
        }
    }

    public void moveUnitDown(Actor unit) {
            if (checkSeedB != GuardTable.values[3]) return;
            if (unit.row >= mapHeight - 1) {
            return;
        }
        unit.row++;
        swapCellCode(unit, (unit.row - 1) * mapWidth + unit.col, unit.row * mapWidth + unit.col);
        unit.animState = 1;
        unit.animFrame = 0;
        unit.direction = 2;
    }

    public void moveUnitDownBy(Actor unit, int steps) {
            if (checksum5 != GuardTable.values[5]) return;
            int from = unit.row * mapWidth + unit.col;
        int moved = 0;
        // Same farthest-first search, downward and clamped to row mapHeight - 1.
        for (int step = steps; step > 0; step--) {
            int target = unit.row + step;
            if (target > mapHeight - 1) {
                target = mapHeight - 1;
            }
            if (baseTiles[target * mapWidth + unit.col] <= BLOCK_LIMIT) {
                unit.row = target;
                syncPosition(unit);
                swapCellCode(unit, from, unit.row * mapWidth + unit.col);
                break;
            }
        }
    }

    public void moveUnitLeft(Actor unit) {
            if (checksum5 != GuardTable.values[5]) return;
            if (unit.col <= 0) {
            return;
        }
        unit.col--;
        swapCellCode(unit, unit.row * mapWidth + unit.col + 1, unit.row * mapWidth + unit.col);
        unit.animState = 1;
        unit.animFrame = 0;
        unit.direction = 3;
    }

    public void moveUnitLeftBy(Actor unit, int steps) {
            if (checkSeedB != GuardTable.values[3]) return;
            int from = unit.row * mapWidth + unit.col;
        int moved = 0;
        // Same farthest-first search, leftward and clamped to column 0.
        for (int step = steps; step > 0; step--) {
            int target = unit.col - step;
            if (target < 0) {
                target = 0;
            }
            if (baseTiles[unit.row * mapWidth + target] <= BLOCK_LIMIT) {
                unit.col = target;
                syncPosition(unit);
                swapCellCode(unit, from, unit.row * mapWidth + unit.col);
                break;
            }
        }
    }

    /**
     * The camera and player pixel position reset only when resetCamera is set. Flags, cursors and
     * canvas mode are always cleared, and releaseResources runs last.
     */
    private void resetLevel(boolean resetCamera) {
        if (checksum0 != GuardTable.values[0]) return;
        if (resetCamera) {
            cameraX = 0;
            cameraY = 0;
            player.pixelX = canvas.centerX;
            player.pixelY = canvas.centerY;
        }
        player.stepFlag = 0;
        canvas.delay = 0;
        player.pendingFlag = 0;
        canvas.menuCursor2 = -1;
        canvas.menuCursor = -1;
        canvas.mode = -1;
        canvas.releaseResources();
    }

    /**
     * busy ends true exactly when one of the first five buffer entries names a cost above the
     * side's level (levelA for side 0, else levelB). Negative entries are empty. Any nonzero
     * keyState forces busy false at the end.
     */
    public void updateAffordable() {
        if (checksum1 != GuardTable.values[1]) return;
        int i = 0;
        if (canvas.resultFlag == 0) {
            for (i = 0; i < 5; i++) {
                if (canvas.buffer[i] >= 0) {
                    short cost = data.costs[canvas.buffer[i]];
                    if (player.levelA < cost) {
                        busy = true;
                        break;
                    }

                    busy = false;
                } else {
                    busy = false;
                }
            }
        } else {
            for (i = 0; i < 5; i++) {
                if (canvas.buffer[i] >= 0) {
                    short cost = data.costs[canvas.buffer[i]];
                    if (player.levelB < cost) {
                        busy = true;
                        break;
                    }
                    busy = false;
                } else {
                    busy = false;
                }
            }
        }
        if (canvas.keyState != 0) {
            busy = false;
        }
    }

    /**
     * Element 2's frame index for side 0 is 0 + tier below level 20 and 1 + tier below 30. From
     * level 20 with tier 1 or more, it is 2..5 + (tier - 1) * 4, one step per ten levels. Side 1
     * adds 10. Example: levelA 35 at tier 2 gives 3 + 4 = 7.
     */
    public void buildMenu(boolean keepEffect) {
        if (checkSeedB != GuardTable.values[3]) return;
        updateAffordable();
        setHudElement(0, canvas.resultFlag + 1, false, 0);

        if (canvas.resultFlag == 0) {
            if (player.levelA < 10) {
                setHudElement(3, canvas.resultFlag, false, 0);
                setHudElement(2, 0 + canvas.header[0], false, 0);
            } else if (player.levelA < 20) {
                setHudElement(3, canvas.resultFlag, false, 1);
                setHudElement(2, 1 + canvas.header[0], false, 0);
            } else {
                if (canvas.header[0] > 0) {
                    if (player.levelA < 30) {
                        setHudElement(2, 2 + (canvas.header[0] - 1) * 4, false, 0);
                    } else if (player.levelA < 40) {
                        setHudElement(3, canvas.resultFlag, false, 2);
                        setHudElement(2, 3 + (canvas.header[0] - 1) * 4, false, 0);
                    } else {
                        if (player.levelA < 50) {
                            setHudElement(2, 4 + (canvas.header[0] - 1) * 4, false, 0);
                        } else {
                            setHudElement(2, 5 + (canvas.header[0] - 1) * 4, false, 0);
                        }
                        setHudElement(3, canvas.resultFlag, false, 3);
                    }
                } else if (player.levelA == 20) {
                    setHudElement(3, canvas.resultFlag, false, 1);
                    setHudElement(2, 1 + canvas.header[0], false, 0);
                }
            }
        }

        if (canvas.resultFlag == 1) {
            if (player.levelB < 10) {
                setHudElement(3, canvas.resultFlag, false, 0);
                setHudElement(2, 10 + canvas.header[1], false, 0);
            } else if (player.levelB < 20) {
                setHudElement(3, canvas.resultFlag, false, 1);
                setHudElement(2, 11 + canvas.header[1], false, 0);
            } else {
                if (canvas.header[1] > 0) {
                    if (player.levelB < 30) {
                        setHudElement(2, 12 + (canvas.header[1] - 1) * 4, false, 0);
                    } else if (player.levelB < 40) {
                        setHudElement(3, canvas.resultFlag, false, 2);
                        setHudElement(2, 13 + (canvas.header[1] - 1) * 4, false, 0);
                    } else {
                        if (player.levelB < 50) {
                            setHudElement(2, 14 + (canvas.header[1] - 1) * 4, false, 0);
                        } else {
                            setHudElement(2, 15 + (canvas.header[1] - 1) * 4, false, 0);
                        }
                        setHudElement(3, canvas.resultFlag, false, 3);
                    }
                } else if (player.levelB == 20) {
                    setHudElement(3, canvas.resultFlag, false, 1);
                    setHudElement(2, 11 + canvas.header[1], false, 0);
                }
            }
        }
        // Unless keepEffect is set, an active effect in slot 3, the slot activateSlot checks
        // before spawning effect 68, is dropped and cooldowns[0] is set to -1.
        if (!keepEffect && effects[3] != null && effects[3].active) {
            cooldowns[0] = -1;
            effects[3].active = false;
            effects[3] = null;
        }
    }

    /**
     * Draws the bottom panel for side canvas.resultFlag. Frames come seven per side, so frames[k +
     * side * 7] picks that side's copy, while frames[15] is shared by both sides.
     */
    public void drawHud2() {
        if (checksum4 != GuardTable.values[4]) return;
        int manaOffsetX = 0;
        int gaugeX = 0;
        int uiColorC = 0;
        int manaScale = 0;
        int gaugeScale = 0;
        int fillB = 0;
        int fillC = 0;
        int spacing = 0;
        byte side = canvas.resultFlag;
        if (side == 0) {
            gaugeScale = 85;
            manaScale = 85;
            manaOffsetX = 10;
            gaugeX = canvas.centerX + frames[0 + side * 7].getWidth() / 2 + 5;
        } else if (side == 1) {
            gaugeScale = 61;
            manaScale = 61;
            manaOffsetX = frames[2 + side * 7].getWidth() - 18;
            gaugeX = canvas.centerX + frames[0 + side * 7].getWidth() / 2 + frames[2 + side * 7].getWidth() + 1;
        }
        // Bar widths are proportional: countA 30 of maxA 120 at scale 85 gives 21 pixels. maxA or
        // maxB, counters[side] and maxHp[side] must be nonzero.
        int manaWidth = (canvas.resultFlag == 0 ? player.countA : player.countB) * manaScale / (canvas.resultFlag == 0 ? player.maxA : player.maxB);
        int barWidth = stats[canvas.resultFlag][2] * gaugeScale / counters[canvas.resultFlag];
        int spare = 0;
        int expWidth;
        if (side == 0) {
            // The side 0 bar is 8 pixels shorter. With panelWidth 176, a full bar is 164 pixels.
            expWidth = stats[canvas.resultFlag][3] * (canvas.panelWidth - 4 - 8) / maxHp[canvas.resultFlag];
        } else {
            expWidth = stats[canvas.resultFlag][3] * (canvas.panelWidth - 4) / maxHp[canvas.resultFlag];
        }
        int hpX = canvas.centerX - frames[0 + side * 7].getWidth() / 2 - frames[1 + side * 7].getWidth();
        int barX = canvas.centerX + frames[0].getWidth() / 2 + frames[2 + side * 7].getWidth();
        canvas.fillRectAt(0, canvas.baseY - frames[0 + side * 7].getHeight() + 9, canvas.panelWidth, frames[0 + side * 7].getHeight() - 8, 0);
        canvas.gfx.translate(15, 0);
        if (manaWidth != 0) {
            canvas.drawLineAt(hpX - manaWidth + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 2, hpX + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 2, 12850705);
            canvas.drawLineAt(hpX - manaWidth + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 3, hpX + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 3, 16755879);
            canvas.drawLineAt(hpX - manaWidth + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 4, hpX + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 4, 15866644);
            canvas.drawLineAt(hpX - manaWidth + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 5, hpX + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 5, 15866644);
            canvas.drawLineAt(hpX - manaWidth + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 6, hpX + manaOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 6, 9441280);
        }
        // The first call undoes the +15 used for the mana lines, and the second shifts the gauge
        // lines 15 left. Line 588 brings the net translation back to zero.
        canvas.gfx.translate(-15, 0);
        canvas.gfx.translate(-15, 0);
        if (barWidth != 0) {
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 2, gaugeX + barWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 2, 1667753);
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 3, gaugeX + barWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 3, 9554926);
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 4, gaugeX + barWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 4, 3056360);
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 5, gaugeX + barWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 5, 3056360);
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 6, gaugeX + barWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 6, 1667753);
        }
        canvas.gfx.translate(15, 0);
        int ux = 0;
        if (expWidth != 0) {
            canvas.drawLineAt(2, canvas.baseY - 4, 2 + expWidth, canvas.baseY - 4, 11140980);
            canvas.drawLineAt(2, canvas.baseY - 3, 2 + expWidth, canvas.baseY - 3, 7190574);
        }
        canvas.drawLineAt(0, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 8, canvas.panelWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 8, 7566195);
        canvas.drawLineAt(0, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 9, canvas.panelWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 9, 5000268);
        canvas.drawLineAt(0, canvas.baseY - 7, canvas.panelWidth, canvas.baseY - 7, 5000268);
        canvas.drawLineAt(0, canvas.baseY - 6, canvas.panelWidth, canvas.baseY - 6, 7566195);
        if (side == 0) {
            canvas.drawLineAt(0, canvas.baseY - frames[2 + side * 7].getHeight() + 1, canvas.panelWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1, 15197159);
            canvas.drawLineAt(0, canvas.baseY - 1, canvas.panelWidth, canvas.baseY - 1, 15198183);
        } else if (side == 1) {
            canvas.drawLineAt(0, canvas.baseY - frames[2 + side * 7].getHeight() + 1, canvas.panelWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1, 8085826);
            canvas.drawLineAt(0, canvas.baseY - 1, canvas.panelWidth, canvas.baseY - 1, 6508849);
        }
        // Four icons spaced 21 pixels apart, going left from hpX and right from barX.
        for (ux = 0; ux < 4; ux++) {
            canvas.drawImageAt(frames[3 + side * 7], hpX - 2 - 21 * ux + 15, canvas.baseY - 22);
            canvas.drawImageAt(frames[3 + side * 7], barX + 21 * ux - 1 - 15, canvas.baseY - 22);
        }
        // Runs after the icon row so that the clipped glyphs and the centre frame drawn afterwards
        // sit on top of it.
        drawHud();
        canvas.drawImageClipped(frames[15], hpX - 63 + 1 + 15, canvas.baseY - 16, 3, 0, 3, 5);
        canvas.drawImageClipped(frames[15], barX + 2 - 15, canvas.baseY - 16, 9, 0, 3, 5);
        canvas.drawImageClipped(frames[15], barX + 2 + 21 - 15, canvas.baseY - 16, 27, 0, 3, 5);
        canvas.drawImageClipped(frames[15], barX + 2 + 42 - 15, canvas.baseY - 16, 30, 0, 5, 5);
        canvas.drawImageAt(frames[0 + side * 7], canvas.centerX - frames[0 + side * 7].getWidth() / 2, canvas.baseY - frames[0 + side * 7].getHeight());
        // The level number uses digit set 4 + side.
        canvas.drawNumber(digitImages[4 + canvas.resultFlag], canvas.centerX, canvas.baseY - 31, 6, 9, canvas.resultFlag == 0 ? player.levelA : player.levelB, 0, 0);
    }

}
