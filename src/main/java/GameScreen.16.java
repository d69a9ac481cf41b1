import javax.microedition.lcdui.Image;

// -----------------------------------------------------------------------
// GameScreen — in-game controller for both sides' stats, item counts
// and command dispatch.
//
// Anti-tamper note:
//   Every method starts with a comparison of a stored checksum
//   (checksum0–checksum7) against GuardTable.values[] and returns
//   early on mismatch.
// -----------------------------------------------------------------------
public class GameScreen implements Drawable {

    boolean dirty = false;
    int     frameCount;

    GameCanvas canvas;
    Image[] images;

    byte[]   tileFlags;
    int[]    blockIds;

    static final byte ACTION_WAIT   = 2;
    static final byte BLOCK_LIMIT  = -6;

    int cursor2;
    int            npcCount;
    Actor2[]       effects;
    static final byte DEFAULT_LIMIT = 40;

    Actor player;
    int[]  counters = new int[2];
    static final byte ACTION_SELECT = 2;
    // Per-side stat tables, indexed by side (0 or 1)
    int[][] stats = new int[2][];

    int[] levels;
    int[] ammoCounts;
    int[] ammoValues;
    byte  levelIndex;

    boolean paused         = false;

    // ---- Integrity checksums -----------------------------------------------
    // Compared against GuardTable.values[] at method entry.
    public static int checksum0 = 0xa0f;
    public static int checksum1 = 0x9e50;
    public static int checkKeyA = 0x7153;
    public static int checkSeedB = 0x5409;
    public static int checksum4 = 0xc967;
    public static int checksum6 = 0x8a7a;
    public static int checksum7 = 0xa850;
    public void updateFrame() {
        if (checksum4 != GuardTable.values[4]) return;
        int restCost = 0;
        int sprHeight = 0;
        if (canvas.resultFlag == 0) {
            // Values above each slot's default go back into the pool: side 0's defaults
            // (5,3,4,5,6,2) sum to 25, hence the minus 25. Example: slots 9..14 at 6,3,4,5,6,2 add
            // 1 to stats[0][0].
            stats[0][0] = (stats[0][0] + stats[0][9] + stats[0][10] + stats[0][11] + stats[0][12] + stats[0][13] + stats[0][14]) - 25;
            // Excess points are read before the slots are reset below; reversing the order would
            // make both penalties zero.
            restCost = stats[0][11] - 4;
            sprHeight = stats[0][12] - 5;
            stats[0][9]  = 5;
            stats[0][10] = 3;
            stats[0][11] = 4;
            stats[0][12] = 5;
            stats[0][13] = 6;
            stats[0][14] = 2;
            // Each excess point in slot 11 costs 25 max HP, and HP is refilled to the new max.
            // Example: stats[0][11] was 6, so restCost is 2 and max HP drops by 50.
            player.maxHpFirst = player.maxHpFirst - (25 * restCost);
            player.hpFirst = player.maxHpFirst;
            counters[0] = counters[0] - (15 * sprHeight);
            stats[0][2] = counters[0];
        } else {
            // Side 1's defaults (7,6,3,4,3,2) also sum to 25, but its excess is measured from 3
            // and 4 rather than 4 and 5.
            stats[1][0] = (stats[1][0] + stats[1][9] + stats[1][10] + stats[1][11] + stats[1][12] + stats[1][13] + stats[1][14]) - 25;
            restCost = stats[1][11] - 3;
            sprHeight = stats[1][12] - 4;
            stats[1][9]  = 7;
            stats[1][10] = 6;
            stats[1][11] = 3;
            stats[1][12] = 4;
            stats[1][13] = 3;
            stats[1][14] = 2;
            player.maxHpSecond = player.maxHpSecond - (25 * restCost);
            player.hpSecond = player.maxHpSecond;
            counters[1] = counters[1] - (15 * sprHeight);
            stats[1][2] = counters[1];
        }
        recalculateStats();
    }
    public void tallyLeftovers() {
        if (checksum0 != GuardTable.values[0]) return;
        int count = 0; // items claimed in this pass
        if (canvas.resultFlag == 0) {
            for (int idx = 0; idx < 12; idx++) {
                if (levels[idx] > 1) {
                    count++;
                    levels[idx]--;
                    // Stepping idx back re-tests the same slot, so it is drained down to 1 one
                    // unit at a time. Example: levels[3] == 4 adds 3 to count and leaves 1.
                    idx--;
                }
            }
            // Slots 24..31 are drained to 0 rather than 1.
            for (int idx = 24; idx < 32; idx++) {
                if (levels[idx] > 0) {
                    count++;
                    levels[idx]--;
                    idx--;
                }
            }
            stats[0][1]  =  stats[0][1] + count;
        } else {
            for (int idx = 12; idx < 24; idx++) {
                if (levels[idx] > 1) {
                    count++;
                    levels[idx]--;
                    idx--;
                }
            }
            for (int idx = 32; idx < 40; idx++) {
                if (levels[idx] > 0) {
                    count++;
                    levels[idx]--;
                    idx--;
                }
            }
            stats[1][1]  =  stats[1][1] + count;
        }
    }
    /**
     * Unlike tallyLeftovers, this credits both sides whatever resultFlag is, and changes the given
     * array in place.
     */
    public void tallyLeftoversOf(int[] counts) {
        if (checksum0 != GuardTable.values[0]) return;
        int count = 0; // items claimed in this pass
        for (int idx = 0; idx < 12; idx++) {
            if (counts[idx] > 1) {
                count++;
                counts[idx]--;
                idx--;
            }
        }
        for (int idx = 24; idx < 32; idx++) {
            if (counts[idx] > 0) {
                count++;
                counts[idx]--;
                idx--;
            }
        }
        stats[0][1]  =  stats[0][1] + count;
        // Reset so side 1 is not credited with side 0's units.
        count = 0;
        for (int idx = 12; idx < 24; idx++) {
            if (counts[idx] > 1) {
                count++;
                counts[idx]--;
                idx--;
            }
        }
        for (int idx = 32; idx < 40; idx++) {
            if (counts[idx] > 0) {
                count++;
                counts[idx]--;
                idx--;
            }
        }
        stats[1][1]  =  stats[1][1] + count;
    }
    public void dispatchEvent(int cmd, int arg) {
        if (checkKeyA != GuardTable.values[2]) return;
        if (29 == cmd) {
            // Command 29 is sent on as 89 with arg forced to 2; the caller's arg is dropped.
            cmd = 89;
            arg  = 2;
        }
        canvas.screen.reset();
        canvas.completion = cmd;
        canvas.startPos   = arg;
        canvas.enterState(DEFAULT_LIMIT);
    }
    public void dispatchKeyEvent(int cmd, int a, int b) {
        if (checksum7 != GuardTable.values[7]) return;
        // Only these three commands are remapped; any other command passes through unchanged.
        if (cmd == 107) {
            cmd = 87;
        } else if (cmd == 42) {
            cmd = 47;
        } else if (cmd == 32) {
            cmd = 35;
        }
        canvas.screen.reset();
        canvas.completion = cmd;
        player.eventParam = a;
        player.eventValue  = b;
        canvas.overlayVisible   = false;
        canvas.enterState(DEFAULT_LIMIT);
    }
    public void dispatchFlaggedEvent(int cmd, int a, int b, byte flag) {
        if (checksum6 != GuardTable.values[6]) return;
        // The flag is stored before delegating, so it is already set when dispatchKeyEvent runs.
        // That call also needs checksum7 to match.
        player.eventFlag = flag;
        dispatchKeyEvent(cmd, a, b);
    }
    public int indexOfItem(int itemId) {
        if (checkKeyA != GuardTable.values[2]) return 0;
        int idx = 0;
        // The first matching slot wins; -1 means the item is not in the table.
        for (int slot = 0; slot < canvas.entryCount; slot++) {
            if (canvas.countTable[slot] == itemId) {
                return slot;
            }
        }
        return -1;
    }
    private void handleCommand(int cmd) {
        if (checksum1 != GuardTable.values[1]) return;
        int aux = 0;
        switch (cmd) {
            case 49:
                handleExit();
                break;
            case 51:
                // The mode toggles only at level 20 or above, and only between 1 and 2. Other
                // values are left as they are. The header is refreshed either way.
                if ((canvas.resultFlag == 0 && player.levelFirst >= 20) || (canvas.resultFlag == 1 && player.levelSecond >= 20)) {
                    if (canvas.header[canvas.resultFlag] == 1) {
                        // Toggle the side's mode between 1 and 2
                        canvas.header[canvas.resultFlag] = 2;
                    } else if (canvas.header[canvas.resultFlag] == 2) {
                        canvas.header[canvas.resultFlag] = 1;
                    }
                }
                refreshHeader();
                break;
            case 52:
                canvas.numberInputOpen = true;
                break;
            case 53:
                canvas.paused = !(canvas.paused);
                break;
            case 54:
                canvas.gcRequested = !(canvas.gcRequested);
                break;
            case 55:
                // Clears only the first 24 ammo counts.
                for (int i = 0; i < 24; i++) {
                    ammoCounts[i] = 0;
                }
                break;
            case 57:
                // Flips the active side and rebuilds the menu for it. A resultFlag other than 0 or
                // 1 is left unchanged.
                if (canvas.resultFlag == 0) {
                    canvas.resultFlag = 1;
                } else if (canvas.resultFlag == 1) {
                    canvas.resultFlag = 0;
                }
                buildMenu(false);
                break;
        }
    }
    private int clampIndex(int idx) {
        if (checkKeyA != GuardTable.values[2]) return 0;
        // Indexes above 112 become -1. Negative indexes are returned unchanged.
        if (idx > 112) {
            return -1;
        }
        return idx;
    }
    public int adjustForSide(int idx) {
        if (checksum4 != GuardTable.values[4]) return 0;
        int val = idx;
        if (canvas.resultFlag == 0) {
            // Side 0 in mode 2 shifts indexes above 1 up by 5. Side 1 in mode 1 shifts them down
            // by 5. Example: idx 3 becomes 8 or -2.
            if (canvas.header[0] == 2 && idx > 1) {
                val += 5;
            }
        } else if (canvas.header[1] == 1 && idx > 1) {
            val -= 5;
        }
        return val;
    }
    public int adjustedCost(int idx) {
        if (checksum4 != GuardTable.values[4]) return 0;
        int val = ammoValues[idx];
        if (canvas.resultFlag == 0) {
            if (canvas.header[0] == 2 && ammoValues[idx] > 1) {
                val += 5;
            }
        } else if (canvas.resultFlag == 1) {
            // Side 1 pays 12 more. Example: ammoValues[idx] == 3 in mode 1 gives 3 + 12 - 5 = 10.
            val += 12;
            if (canvas.header[1] == 1 && ammoValues[idx] > 1) {
                val -= 5;
            }
        }
        return val;
    }
    public void requestRedraw() {
        if (checksum0 != GuardTable.values[0]) return;
        canvas.setState(6);
    }
    public boolean hasActiveItem(int itemId) {
        if (checksum1 != GuardTable.values[1]) return false;
        for (int slot = 0; slot < canvas.entryCount; slot++) {
            // A slot counts only while its kinds entry is positive.
            if (canvas.countTable[slot] == itemId && canvas.kinds[slot] > 0) {
                return true;
            }
        }
        return false;
    }
    public void consumeItem(int itemId) {
        if (checkSeedB != GuardTable.values[3]) return;
        int idx = 0;
        while (idx < canvas.entryCount) {
            if (canvas.countTable[idx] != itemId) {
                idx++;
                continue;
            }
            // Only the first matching slot is decremented. Once it drops below 1, its id is set to
            // -1 so later lookups skip it. An unknown id changes nothing.
            canvas.kinds[idx]--;
            if (canvas.kinds[idx] < 1) {
                canvas.countTable[idx] = -1;
            }
            return;
        }
    }

}
