import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {
    public boolean active2 = false;

    CCanvas canvas;
    Actor player;
    Unit[] enemies;
    Unit[] npcs;
    int enemyCount;
    int npcCount;
    byte mapWidth, mapHeight;
    Image[] images;
    byte[] baseTiles;
    byte[] tileLayer;
    byte mode;
    Image[] exchImages;
    byte[] actionStates;
    int[] cooldowns;
    int[] levels, ammoCounts, ammoValues;
    GameData data;
    int frameCounter = 0;
    int[] counters = new int[2];
    int[][] stats = new int[2][];
    Actor2[] effects;
    byte pendingAction;
    byte[] deckSlots;
    byte deckSize;
    Image[] charImages;
    boolean flagUpdating = false;
    boolean blocked = false;
    int animPhase = 0;
    static int instanceCount;
    CommandRunner combat;
    InventoryMenu cursor;
    int[] messageTimers;
    int kills;
    int storedIndex;

    static final byte LAYER_SPAN = 2;
    static final byte BACK_STEP = -3;
    static final byte DIRECTION_COUNT = 4;
    static final byte SIDE_COUNT = 2;

    /**
     * Each method below first compares one of these fields with an entry of GuardTable.values and
     * returns at once on a mismatch. The early return yields 0 or false rather than -1, so a
     * neighbour lookup then reports index 0, which is a valid tile.
     */
    public static int checksum0 = 2577;
    public static int checksum1 = 40528;
    public static int checkSeedB = 21513;
    public static int checksum4 = 51607;
    public static int checksum6 = 35450;
    public static int checksum7 = 43088;

    public void update() {
		if (GameScreen.checkSeedB != GuardTable.values[3])
			return;
        if (flagUpdating) {
            canvas.drawProgress(6);
        } else if (animPhase > 0) {
            canvas.drawProgress(7);

            if (animPhase == 1) {
                animPhase += 1;
            } else if (animPhase == 2) {

                // Saving happens on phase 2, one frame after phase 1, so the progress frame from
                // drawProgress(7) is drawn at least once before saveGame runs.
                canvas.saveGame();
                // Pending state is cleared between saveGame and saveSlot(0).
                clearPending();
                canvas.saveSlot(0);

                animPhase += 1;
            } else if (animPhase == 3) {
                // Phase 3 ends the sequence and returns to normal drawing on the next frame.
                animPhase = 0;
                canvas.showMessage(0, 0);
            }
        } else {
            if (canvas.redrawPending) {
                canvas.redrawPending = false;
                updateFrame();
            }

            // Modes 2 and 8..11 share the inventory menu. Modes not listed here draw nothing in
            // this branch.
            switch (mode) {
                case 1:
                    if (active2) {
                        canvas.drawHeader();
                        canvas.drawText("\u90a3\u8fb9\u654c\u4eba\u6bd4\u8f83\u5f3a\u5927", 12, canvas.baseY - 55 + 1, 0xffffff);
                        canvas.drawText("\uff0c50\u7ea7\u518d\u8fc7\u53bb\u5427\u3002", 12, canvas.baseY - 35 + 1, 0xffffff);
                        canvas.drawImageAt(canvas.cornerImage, canvas.panelWidth - 38, canvas.baseY - 15);
                    } else {
                        if (!canvas.loaded3 && !flagUpdating && canvas.menuCursor2 < 0) {
                            if (canvas.menuCursor == -1) {
                                if (canvas.keyState == 0) {
                                    canvas.setCursor(1, 1);
                                } else {
                                    canvas.setCursor(1, 1);
                                }
                            } else if (canvas.menuCursor == 0) {
                                canvas.setCursor(0, 0);
                            } else if (canvas.menuCursor == 1 || canvas.menuCursor == 2) {
                                canvas.setCursor(2, 2);
                            }

                        }
                        if (canvas.menuCursor2 >= 0) {
                            canvas.setCursor(2, 2);
                        }
                        updateFrame();
                        if (canvas.delay % 5 != 0 && canvas.keyState == 0) {
                            if (canvas.resultFlag == 1) {
                                canvas.gfx.drawImage(exchImages[0], 3, 167, 0);
                            } else if (canvas.resultFlag == 0) {
                                canvas.gfx.drawImage(exchImages[1], 3, 167, 0);
                            }
                        }
                    }
                    break;

                case 2:
                case 8:
                case 9:
                case 10:
                case 11:
                    // The cursor becomes (0, 2) only in menu mode 6, when it is unlocked, has a
                    // selection and focus is on area 2 or 3.
                    if (cursor.mode != 6 || (cursor.locked || cursor.cursor <= -1)) {
                        canvas.setCursor(2, 2);
                    } else {
                        if (cursor.focusArea == 2 || cursor.focusArea == 3) {
                            canvas.setCursor(0, 2);
                        } else {
                            canvas.setCursor(2, 2);
                        }
                    }

                    cursor.render();

                    break;
                case 3:
                    if (combat.flagPending) {
                        drawPanel(4);
                    } else {
                        updateFrame();
                    }
                    break;

                case 4:
                    canvas.setCursor(2, 2);
                    drawPauseButton();
                    break;

                case 5:
                    canvas.setCursor(0, 0);
                    updateFrame();
                    break;

                case 12:
                    updateFrame();
                    drawMapChange(frameCounter, false);
                    break;
            }
        }
    }

    private void drawMapChange(int cursor, boolean editing) {
		if (GameScreen.checksum0 != GuardTable.values[0])
			return;
        String title = "Map Change";
        // centre the panel on the screen
        int left = (canvas.panelWidth - 112) / 2;
        int top = (canvas.baseY - 142) / 2;

        canvas.fillRoundRectAt(0 + left, 0 + top, 112, 140, 4, 4, 0x181400);
        canvas.fillRoundRectAt(0 + left, 20 + top, 110, 117, 4, 4, 0x294d4a);
        canvas.drawRoundRectAt(0 + left, 20 + top, 110, 117, 4, 4, 0xceba8c);

        canvas.drawRightText(title, 0, 4 + top, 0xf8bc1f);

        String placeHolder = "Map ";
        // Entries are paged five at a time. With cursor 7, prel is 1, rows 5..9 are drawn, and row
        // 7 is highlighted at (7 - 5) * 20 = 40 pixels below the first row.
        int prel = cursor / 5;

        for (int i = prel * 5; i < (prel) * 5 + 5; i++) {
            int l;
            if (i == cursor) {
                l = 0xcf511e;
            } else {
                l = 0x297b42;
            }

            canvas.drawRectAt(6 + left, 30 + top + (i - prel * 5) * 20, 98, 17, 0x24210a);
            canvas.fillRectAt(8 + left, 32 + top + (i - prel * 5) * 20, 95, 14, 0x297b42);
            canvas.fillRectAt(8 + left, 32 + top + (i - prel * 5) * 20, 95, 14, l);

            canvas.drawRightText(placeHolder + clampIndex(i), 0, 33 + top + (i - prel * 5) * 20, 0xffffff);
        }
    }

    /**
     * Scans outward in a straight line from distance 1 to searchLimit - 1 and returns the first
     * matching tile index, or -1. Off-map steps are skipped rather than ending the scan.
     */
    private int findTarget(Actor la, byte direction) {
		if (GameScreen.checkSeedB != GuardTable.values[3])
			return 0;
        int currentDistance = 0;
        int temp = -1;

        for (int i1 = 1; i1 < canvas.searchLimit; i1++) {
            int tileIndex = neighborChain(la.col, la.row, direction, i1);
            if (tileIndex < 0) continue;
            // At timer 120 or more the match is tiles 0..29. Below 120 it is tiles of 120 or more.
            if (la.timer >= 120) {
                if (baseTiles[tileIndex] >= 0 && baseTiles[tileIndex] < 30) {
                    return tileIndex;
                }
            } else {
                if (baseTiles[tileIndex] >= 120) {
                    return tileIndex;
                }
            }
        }

        return -1;
    }

    /**
     * Only the first match in actionStates is cleared, and then the method returns. Otherwise
     * every match in deckSlots is cleared.
     */
    public void clearSlot(byte slot) {
		if (GameScreen.checkSeedB != GuardTable.values[3])
			return;
        for (int i1 = 0; i1 < 5; i1++) {
            if (actionStates[i1] == slot) {
                actionStates[i1] = 0;
                return;
            }
        }

        for (int i1 = 0; i1 < deckSize; i1++) {
            if (deckSlots[i1] == slot) {
                deckSlots[i1] = 0;
            }
        }
    }

    /**
     * If the slot is held in neither actionStates nor the deck, an event is pushed with the slot
     * encoded as the tile value -27 - slot. For example, slot 2 becomes -29.
     */
    private void discardCard(byte slot) {
		if (GameScreen.checksum0 != GuardTable.values[0])
			return;
        boolean ok = false;

        for (int i1 = 0; i1 < 5; i1++) {
            if (actionStates[i1] == slot) {
                ok = true;
                break;
            }
        }

        if (!ok) {
            for (int i1 = 0; i1 < deckSize; i1++) {
                if (deckSlots[i1] == slot) {
                    ok = true;
                    break;
                }
            }
        }


        if (!ok) {
            canvas.pushEvent(19, -27 - slot, 0, 100);

            if (combat.length > 0) {
                combat.key = (byte) (-27 - slot);
                setMode((byte) 3);
            }
        }
        // pendingAction is reset whether or not the event fired.
        pendingAction = -1;
    }

    /**
     * Returns true when the move was handled here, so runAction keeps la.state.
     */
    private boolean tryMove(byte tile, Actor la, byte direction) {
		if (GameScreen.checksum7 != GuardTable.values[7])
			return false;
        if ((la.timer > 120)
                && la.turn < 0) {
            if (!(tile < 30)) {
                if (tile == 120) la.target = null;
                else {
                    // Turns to the next direction clockwise: state is direction + 2, wrapping 5 to
                    // 1. For example, direction 3 (left) gives state 1 (up).
                    la.state = (byte) (direction + 2);
                    if (la.state == 5) {
                        la.state = 1;
                    }
                    la.done = true;
                }
            } else {
                la.direction = direction;
                la.state = 5;

                la.step = 0;
                runAction(la);
            }

            return true;
        }

        // Below timer 30 the turn happens whatever the tile is.
        if (la.timer < 30) {
            la.state = (byte) (direction + 2);
            if (la.state == 5) {
                la.state = 1;
            }
            la.done = true;

            return true;
        }

        return false;
    }

    private byte tileAt(int target) {
		if (GameScreen.checksum1 != GuardTable.values[1])
			return (byte) 0;
        // Any index outside 0 .. mapWidth * mapHeight - 1 reads as -1. This lets the slide checks
        // in handleStep probe diagonal neighbours without bounds errors.
        return target >= 0 && target <= mapWidth * mapHeight - 1 ? baseTiles[target] : (byte) -1;
    }

    private byte resolveTile(int target) {
		if (GameScreen.checksum6 != GuardTable.values[6])
			return (byte) 0;
        // Tiles 20..29 are redirects. For these, the tile of the neighbour picked by index % 4 is
        // returned instead of the redirect itself.
        byte index = target >= 0 && target <= mapWidth * mapHeight - 1 ? baseTiles[target] : (byte) -1;

        if (index >= 20 && index < 30) {
            switch (index % 4) {
                case 0:
                    return baseTiles[target - mapWidth];
                case 1:
                    return baseTiles[target + 1];
                case 2:
                    return baseTiles[target - mapWidth];
                case 3:
                    return baseTiles[target - 1];
            }
        }

        return index;
    }

    /**
     * Tile values as read here: -6 is walkable. -27 and below are pending cards. -7..-26 are
     * events. -1..-5 and 40..109 block. 0..29 index enemies, 30..39 index npcs as tile - 30, and
     * 120 and above are special. Returns true only when tryMove handled the step.
     */
    private boolean handleStep(Actor la, byte direction) {
		if (GameScreen.checksum6 != GuardTable.values[6])
			return false;
        int target = -1;
        byte tile;

        // Below timer 30, units whose unitTable column 5 is positive first look along the line
        // with findTarget and fall back to the adjacent tile.
        if (la.timer < 30) {
            if (data.unitTable[la.typeId][5] > 0) {
                target = findTarget(la, direction);

                if (target < 0) {
                    target = neighborOf(la, direction, 1);
                }
            } else {
                target = neighborOf(la, direction, 1);
            }
        } else {
            target = neighborOf(la, direction, 1);
        }

        if (target > -1) tile = baseTiles[target];
        else tile = (byte) -1;

        // Tiles of -6 or lower let the unit move. At timer 120, an event tile from -7 to -26 is
        // handled instead of moving, and a card tile is remembered in pendingAction while the move
        // still happens.
        if (tile <= -6) {
            boolean allow = true;

            if (la.timer == 120) {
                if (tile <= -27) {
                    pendingAction = tile;
                } else if (tile <= -7) {
                    allow = false;
                    handleEvent(tile);
                }
            }
            if (allow) {
                switch (direction) {
                    case 0:
                        moveUnitUp(la);
                        break;
                    case 1:
                        moveUnitRight(la);
                        break;
                    case 2:
                        moveUnitDown(la);
                        break;
                    case 3:
                        moveUnitLeft(la);
                        break;
                }
            }
        } else if ((tile <= -1 && tile > -7)
                || (tile >= 40 && tile < 110)) {
            // With no tile in that direction, the unit only turns to face it.
            if (target < 0) {
                // byte direction
                // 0:up
                // 1:right
                // 2:down
                // 3:left

                la.direction = direction;
            } else {
                if (la.timer == 120) {
                    // try to slide around the blocking tile
                    switch (direction) {
                        case 0:
                            // For an upward move, if both the tile right of the actor (target +
                            // mapWidth + 1) and the tile above that are -6, the actor steps right
                            // around the obstacle. The other cases mirror this.
                            if (tileAt(target + mapWidth + 1) == -6
                                    && tileAt(target + 1) == -6) {
                                moveUnitRight(la);
                            } else if (tileAt(target + mapWidth - 1) == -6
                                    && tileAt(target - 1) == -6) {
                                moveUnitLeft(la);
                            } else {
                                la.direction = direction;
                            }
                            break;
                        case 2:
                            if (tileAt(target - mapWidth - 1) == -6
                                    && tileAt(target - 1) == -6) {
                                moveUnitLeft(la);
                            } else if (tileAt(target - mapWidth + 1) == -6
                                    && tileAt(target + 1) == -6) {
                                moveUnitRight(la);
                            } else {
                                la.direction = direction;
                            }
                            break;
                        case 3:
                            if (tileAt(target + 1 - mapWidth) == -6
                                    && tileAt(target - mapWidth) == -6) {
                                moveUnitUp(la);
                            } else if (tileAt(target + 1 + mapWidth) == -6
                                    && tileAt(target + mapWidth) == -6) {
                                moveUnitDown(la);
                            } else {
                                la.direction = direction;
                            }
                            break;
                        case 1:
                            if (tileAt(target - 1 + mapWidth) == -6
                                    && tileAt(target + mapWidth) == -6) {
                                moveUnitDown(la);
                            } else if (tileAt(target - 1 - mapWidth) == -6
                                    && tileAt(target - mapWidth) == -6) {
                                moveUnitUp(la);
                            } else {
                                la.direction = direction;
                            }
                            break;
                    }
                } else {
                    la.direction = direction;
                }
            }
        } else {
            if ((la.timer < 30
                    && tile >= 120)
                    && la.turn < 0
                    && !(((Unit) la).idle)) {
                useSpecialMove(tile, la);
            } else {
                if (tryMove(tile, la, direction)) {
                    return true;
                }
            }

            la.direction = direction;
        }

        return false;
    }

    /**
     * States 1..4 mean a step in directions 0..3 (state = direction + 1). The state is reset to 0
     * afterwards unless handleStep returned true.
     */
    public void runAction(Actor la) {
		if (GameScreen.checksum6 != GuardTable.values[6])
			return;
        switch (la.state) {
            case 1:
                if (handleStep(la, (byte) 0)) return;
                break;

            case 2:
                if (handleStep(la, (byte) 1)) return;
                break;

            case 3:
                if (handleStep(la, (byte) 2)) return;
                break;

            case 4:
                if (handleStep(la, (byte) 3)) return;
                break;

            case 5:
                if (la.stance != 2) {
                    la.stance = 2;
                }

                if (mode != 1 || checkBusy()) {
                }

                break;
        }

        la.state = 0;
    }

    public void assignTarget(Actor la, byte da) {
        if (GameScreen.checksum4 != GuardTable.values[4])
			return;
        int target = -1;
        Unit lk = null;

        target = neighborOf(la, da, 1);

        // Tiles 30..39 hold npc indexes offset by 30.
        if (baseTiles[target] >= 30 && baseTiles[target] < 40) {
            byte f = (byte) (baseTiles[target] - 30);

            lk = npcs[f];
            la.target = lk;
        }
    }

    /**
     * Builds a chain through .target of up to four adjacent units, checked in the order up, right,
     * down, left. Each link exists before the next is written because count only grows after a
     * link is set.
     */
    public void linkTargets(Actor la) {
		if (GameScreen.checkSeedB != GuardTable.values[3])
			return;
        int target = -1;
        Unit lk = null;
        int count = 0;

        for (int i2 = 0; i2 < 4; i2++) {
            target = -1;
            lk = null;

            target = neighborOf(la, (byte) i2, 1);

            if (target > -1 && baseTiles[target] < 30 && baseTiles[target] > -1) {
                lk = enemies[baseTiles[target]];
            }
            else if (target > -1 && baseTiles[target] >= 30 && baseTiles[target] < 40) {
                byte f = (byte) (baseTiles[target] - 30);

                lk = npcs[f];
            }

            if (lk != null) {
                if (count == 0) {
                    la.target = lk;
                } else if (count == 1) {
                    la.target.target = lk;
                } else if (count == 2) {
                    la.target.target.target = lk;
                } else if (count == 3) {
                    la.target.target.target.target = lk;
                }

                count++;
            }
        }
    }

    public void linkByClass(Actor la) {
		if (GameScreen.checksum0 != GuardTable.values[0])
			return;
        Unit lk = null;

        // the first unit of the same class (count 0) is not linked
        int count = 0;
        if (la.timer < 30) {
            // Column 0 of the unit or npc table is the class that is compared. Units matched after
            // the fifth are ignored.
            byte clz = data.unitTable[la.typeId][0];
            for (int i1 = 0; i1 < enemyCount; i1++) {
                lk = null;

                if (data.unitTable[enemies[i1].typeId][0] == clz) {
                    lk = enemies[i1];
                }

                if (lk == null) continue;

                if (count == 1) {
                    la.target = lk;
                } else if (count == 2) {
                    la.target.target = lk;
                } else if (count == 3) {
                    la.target.target.target = lk;
                } else if (count == 4) {
                    la.target.target.target.target = lk;
                }

                count++;
            }
        } else {
            byte clz = data.npcTable[la.typeId][0];
            for (int i1 = 0; i1 < npcCount; i1++) {
                lk = null;

                if (data.npcTable[npcs[i1].typeId][0] == clz) {
                    lk = npcs[i1];
                }

                if (lk == null) continue;

                if (count == 1) {
                    la.target = lk;
                } else if (count == 2) {
                    la.target.target = lk;
                } else if (count == 3) {
                    la.target.target.target = lk;
                } else if (count == 4) {
                    la.target.target.target.target = lk;
                }

                count++;
            }
        }
    }

    /**
     * Returns the row-major index row * mapWidth + col, or -1 when the step leaves the map or the
     * direction is not 0..3. With mapWidth 10, x 3, y 2, direction 1 and range 1, the result is 2
     * * 10 + 4 = 24.
     */
    public int neighborIndex(int x, int y, int direction, int range) {
		if (GameScreen.checksum0 != GuardTable.values[0])
			return 0;
        int target = -1;
        byte tile;

        // byte direction
        // 0:up
        // 1:right
        // 2:down
        // 3:left
        switch (direction) {
            case 0:
                y -= range;
                if (y < 0) {
                    return -1;
                }
                target = y * mapWidth + x;
                break;

            case 1:
                x += range;
                if (x > mapWidth - 1) return -1;
                target = y * mapWidth + x;
                break;

            case 2:
                y += range;
                if (y > mapHeight - 1) {
                    return -1;
                }
                target = y * mapWidth + x;
                break;

            case 3:
                x -= range;
                if (x < 0) {
                    return -1;
                }
                target = y * mapWidth + x;
                break;
        }

        return target;
    }


    public int neighborOf(Actor la, byte direction, int range) {
		if (GameScreen.checksum1 != GuardTable.values[1])
			return (byte) 0;
        int target = -1;

        // byte direction
        // 0:up
        // 1:right
        // 2:down
        // 3:left
        switch (direction) {
            case 0:
                target = la.row - range;
                if (target < 0) {
                    return -1;
                }
                target = target * mapWidth + la.col;
                break;

            case 1:
                target = la.col + range;
                if (target > mapWidth - 1) return -1;
                target = la.row * mapWidth + target;
                break;

            case 2:
                target = la.row + range;
                if (target > mapHeight - 1) {
                    return -1;
                }
                target = target * mapWidth + la.col;
                break;

            case 3:
                target = la.col - range;
                if (target < 0) {
                    return -1;
                }
                target = la.row * mapWidth + target;
                break;
        }

        return target;
    }

    public int neighborChain(int col2, int row2, byte da, int range) {
		if (GameScreen.checksum4 != GuardTable.values[4])
			return 0;
        int target = -1;

        // tiles 20..29 redirect one more step in the direction given by (tile % 4)
        switch (da) {
            case 0:
                row2 -= range;
                if (row2 < 0) return -1;
                target = row2 * mapWidth + col2;

                if (baseTiles[target] >= 20 && baseTiles[target] < 30) {
                    // The redirect itself can step off the map and then returns -1. For example,
                    // tile 22 gives 22 % 4 = 2, which redirects one tile down.
                    return neighborIndex(col2, row2, baseTiles[target] % 4, 1);
                }
                break;
            case 1:
                col2 += range;
                if (col2 > mapWidth - 1) return -1;
                target = row2 * mapWidth + col2;

                if (baseTiles[target] >= 20 && baseTiles[target] < 30) {
                    return neighborIndex(col2, row2, baseTiles[target] % 4, 1);
                }
                break;
            case 2:
                row2 += range;
                if (row2 > mapHeight - 1) return -1;
                target = row2 * mapWidth + col2;

                if (baseTiles[target] >= 20 && baseTiles[target] < 30) {
                    return neighborIndex(col2, row2, baseTiles[target] % 4, 1);
                }
                break;
            case 3:
                col2 -= range;
                if (col2 < 0) return -1;
                target = row2 * mapWidth + col2;

                if (baseTiles[target] >= 20 && baseTiles[target] < 30) {
                    return neighborIndex(col2, row2, baseTiles[target] % 4, 1);
                }
                break;
        }

        return target;
    }

    /**
     * Turns 0..3 shift the sprite by 4 pixels and become turn + 4. Turns 4..7 apply the opposite
     * shift and end at -1, so the offset returns to where it started after two calls.
     */
    public void stepFacing(Actor la) {
		if (GameScreen.checksum7 != GuardTable.values[7])
			return;
        switch (la.turn) {
            case 0:
                la.offsetX -= 4;
                break;
            case 1:
                la.offsetY += 4;
                break;
            case 2:
                la.offsetX += 4;
                break;
            case 3:
                la.offsetY -= 4;
                break;
            case 4:
                la.offsetX += 4;
                break;
            case 5:
                la.offsetY -= 4;
                break;
            case 6:
                la.offsetX -= 4;
                break;
            case 7:
                la.offsetY += 4;
                break;
        }
        if (la.turn < 4) {
            la.turn += 4;
        } else {
            la.turn = -1;
        }
    }

    /**
     * Moves 16 / slideSteps pixels per call, in integer steps. With 4 steps that is 4 each, 16 in
     * total. With 3 steps it is 5 each, only 15 in total. slideSteps must be positive.
     */
    public void stepSlide(Actor la) {
		if (GameScreen.checksum7 != GuardTable.values[7])
			return;
        if (la.slideStep < la.slideSteps) {
            switch (la.direction) {
                case 0:
                    la.offsetX -= 16 / la.slideSteps;
                    break;
                case 1:
                    la.offsetY += 16 / la.slideSteps;
                    break;
                case 2:
                    la.offsetX += 16 / la.slideSteps;
                    break;
                case 3:
                    la.offsetY -= 16 / la.slideSteps;
                    break;
            }

            la.slideStep++;
        }
    }

    private void refreshCooldown(int index) {
		if (GameScreen.checksum6 != GuardTable.values[6])
			return;
        switch (index) {
            case 1:
                if (cooldowns[1] < 0) {
                    // Base of 1200, minus 10 per point of stats[..][7]. When resultFlag is 0, it
                    // also subtracts 50 per level of levels[29], capped at 10 levels. For example,
                    // stat 20 and level 12 give 1200 - 200 - 500 = 500.
                    if(canvas.resultFlag == 0) cooldowns[1] = 20 * 60 - stats[canvas.resultFlag][7] * 10 - (levels[29] >= 10 ? 10 : levels[29]) * 50;
                    else cooldowns[1] = 20 * 60 - stats[canvas.resultFlag][7] * 10;

                    // Only one effect of this kind at a time. It spawns only while effects[0] is
                    // empty.
                    if (effects[0] == null) {
                        spawnUnit(69, this.player.col, this.player.row, 0, -16, (byte) -1, 0);
                    }
                }
                break;

            case 2:
                if (cooldowns[2] < 0) {
                    cooldowns[2] = 30;
                    instanceCount = 0;

                    spawnUnit(70, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
                }
                break;

            case 7:
                if (cooldowns[7] < 0) {
                    // This cooldown restarts only after the player's slide has finished.
                    if(this.player.slideStep == this.player.slideSteps) {
                        if(canvas.resultFlag == 0) cooldowns[7] = 20 * 60 - stats[canvas.resultFlag][7] * 10 - (levels[29] >= 10 ? 10 : levels[29]) * 50;
                        else cooldowns[7] = 20 * 60 - stats[canvas.resultFlag][7] * 10;

                        if (effects[2] == null) {
                            spawnUnit(71, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
                        }
                    }
                }
                break;
        }
    }
}
