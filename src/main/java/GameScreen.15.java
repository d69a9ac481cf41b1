import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {
    static final byte ACTION_WALK = 3;

    GameCanvas canvas;
    Image[] images;
    Image[][] gateImages;
    static final byte ACTION_WAIT = 2;
    static final byte ACTION_CANCEL = -3;
    static final byte BLOCK_LIMIT = -6;
    static final byte BONUS_STAT_START = 9;
    static final byte PLAYER_COUNT = 2;
    Actor2[] effects;
    CommandRunner combat;

    // When the attack hit nothing, turn toward an adjacent enemy and strike it instead.
    private void moveMonsters() {
        if (checksum6 != GuardTable.values[6]) {
            return;
        }
        int hits = 0;
        switch (comboCount) {
            case 1 /* 1 */ :
            case 4 /* 4 */ :
                switch (player.direction) {
                    case 0 /* 0 */ :
                    case 2 /* 2 */ :
                        hits = hits + attackAt(player.col, player.row) + attackAt(player.col - 1, player.row) + attackAt(player.col + 1, player.row);
                        break;
                    case 1 /* 1 */ :
                    case 3 /* 3 */ :
                        hits = hits + attackAt(player.col, player.row) + attackAt(player.col, player.row - 1) + attackAt(player.col, player.row + 1);
                        break;
                }
                break;
            case 2 /* 2 */ :
            case 3 /* 3 */ :
                hits += attackAt(player.col, player.row);
                if (comboCount == 3) {
                    switch (player.direction) {
                        case 0 /* 0 */ :
                            hits += attackAt(player.col, player.row - 1);
                            break;
                        case 1 /* 1 */ :
                            hits += attackAt(player.col + 1, player.row);
                            break;
                        case 2 /* 2 */ :
                            hits += attackAt(player.col, player.row + 1);
                            break;
                        case 3 /* 3 */ :
                            hits += attackAt(player.col - 1, player.row);
                            break;
                    }
                }
                break;
        }
        Actor it = player;
        Unit enemy = null;
        // Each enemy engaged by attackAt adds 1 and each landed blow adds 10, so hits % 10 counts
        // enemies engaged and hits / 10 counts blows landed. For example, two engaged and one
        // struck gives 12. The fallback below runs only when no enemy at full energy was in the
        // attack area.
        if (hits % 10 < 1) {
            for (int dir = 0; dir < 4; dir++) {
                if (it.direction != dir) {
                    int idx = neighborOf(it, (byte) dir, 1);
                    byte kind = -1;
                    if (idx > -1) {
                        kind = baseTiles[idx];
                    }
                    // Values 0 to 19 in baseTiles are indices into enemies. Negative values, such
                    // as -1 for no neighbour or BLOCK_LIMIT, are never enemies.
                    if (kind >= 0 && kind < 20) {
                        Unit e = enemies[kind];
                        if (e.energy >= e.energyMax) {
                            if (it.tag == 120) {
                                player.target = e;
                            } else {
                                player.target = null;
                            }
                            actionDelay = 10;
                            it.direction = (byte) dir;
                            if (e.owner == null) {
                                e.owner = it;
                            }
                            int hitChance = canvas.randomRange(1, 100);
                            if (hitChance < 50) {
                                e.active = true;
                                hits += 10;
                                e.timer = 0;
                                if (e.facing < 0) {
                                    e.facing = it.direction;
                                }
                                // The fallback blow uses stat 4 plus half of stat 9 plus a random
                                // bonus. With stat 4 = 12 and stat 9 = 7, that is 12 + 3 + bonus,
                                // with no combo multiplier and no critical.
                                int dmg = stats[canvas.resultFlag][4] + stats[canvas.resultFlag][9] / 2 + canvas.randomRange(0, bonusRange);
                                hitEnemy(e.id, dmg);
                                spawnEffect(0, e.col, e.row, 0, -15, (byte) -1, 0);
                            }
                        }
                        // This break runs for the first enemy tile met, whether or not that enemy
                        // could be struck, so at most one neighbour is ever tried.
                        break;
                    }
                }
            }
        }
        // The fallback adds 10 without the engagement 1, so it also counts as a landed blow here.
        // With no blow landed and a combat key pending, the held keys are cleared.
        if (hits / 10 <= 0 && combat.key != 0) {
            canvas.keyState = 0;
        }
    }

    /**
     * Returns the encoded count for one cell: 1 for an enemy engaged, plus 10 if the blow landed.
     */
    private int attackAt(int col, int row) {
        if (checksum1 != GuardTable.values[1]) {
            return 0;
        }
        Actor it = player;
        int hits = 0;
        int idx = neighborIndex(col, row, it.direction, 1);
        byte kind = -1;
        if (idx > -1) {
            kind = baseTiles[idx];
        }
        if (kind >= 0 && kind < 20) {
            Unit e = enemies[kind];
            // Enemies in state 4 are skipped entirely and add nothing to the count.
            if (e.state != 4) {
                byte dk = data.unitInfo[e.kind][9];
                if (e.energy >= e.energyMax) {
                    hits++;
                    player.target = e;
                    actionDelay = 10;
                    e.flag = false;
                    if (e.owner == null) {
                        e.owner = it;
                    }
                    int hitRoll = canvas.randomRange(1, 100);
                    int hitChance;
                    // The hit chance is driven by aimX for result flag 0 and by aimY otherwise. It
                    // is lowered by the enemy's column 3 value, plus 60 more when difficulty is
                    // above 0.
                    if (canvas.resultFlag == 0) {
                        if (canvas.difficulty > 0) {
                            hitChance = scaleDistance(it.aimX - (data.unitInfo[e.kind][3] + 60));
                        } else {
                            hitChance = scaleDistance(it.aimX - data.unitInfo[e.kind][3]);
                        }
                    } else {
                        if (canvas.difficulty > 0) {
                            hitChance = scaleDistance(it.aimY - (data.unitInfo[e.kind][3] + 60));
                        } else {
                            hitChance = scaleDistance(it.aimY - data.unitInfo[e.kind][3]);
                        }
                    }
                    if (hitRoll < hitChance) {
                        e.active = true;
                        e.timer = 0;
                        // Enemies of kind 5 or 6 in unitInfo column 9 are sent to state 2 instead
                        // of turning toward the attacker.
                        if (dk == 5 || dk == 6) {
                            e.state = 2;
                            e.phase = 0;
                        } else if (e.facing < 0) {
                            e.facing = it.direction;
                        }
                        hits += 10;
                        int dmg = stats[canvas.resultFlag][4] + canvas.randomRange(0, bonusRange);
                        // Combo bonuses use integer division: combo 2 adds a tenth, 3 a fifth and
                        // 4 two fifths. For a base of 25 this gives 27, 30 and 35.
                        if (comboCount == 2) {
                            dmg += dmg / 10;
                        } else if (comboCount == 3) {
                            dmg += dmg / 5;
                            // A third-combo hit also knocks the enemy in the facing direction,
                            // pauses, then lets the player step after it.
                            dispatchAction(e, it.direction, 1);
                            canvas.screen.waitFrames(200);
                            movePlayer();
                        } else if (comboCount == 4) {
                            dmg += 2 * dmg / 5;
                            playComboEffect(it.direction % 2, 6);
                            dispatchAction(e, it.direction, 1);
                            canvas.screen.waitFrames(200);
                        }
                        // A roll at or below stat 6 is a critical that doubles the damage after
                        // the combo bonus.
                        if (stats[canvas.resultFlag][6] >= hitRoll && hitRoll != 0) {
                            dmg *= 2;
                            spawnEffect(74, e.col, e.row, 0, 0, (byte) -1, 0);
                        } else {
                            spawnEffect(0, e.col, e.row, 0, -15, (byte) -1, 0);
                        }
                        hitEnemy(e.id, dmg);
                    } else {
                        markBlocked(e.col, e.row, 2, 0);
                    }
                } else {
                    markBlocked(e.col, e.row, 2, 0);
                }
            }
        }
        return hits;
    }

    private void movePlayer() {
        if (checksum6 != GuardTable.values[6]) {
            return;
        }
        // No move happens while cooldown slot 7 runs or while busy is set.
        if (cooldowns[7] > 0 || busy) {
            return;
        }
        int idx = neighborOf(player, player.direction, 1);
        byte kind = -1;
        if (idx > -1) {
            kind = baseTiles[idx];
        }
        // The player only steps when the tile ahead is BLOCK_LIMIT. The coordinate changes first,
        // and the swap then moves the cell code from the old index to the new one.
        if (kind == BLOCK_LIMIT) {
            switch (player.direction) {
                case 0 /* 0 */ :
                    player.row--;
        // Cells are indexed as row * mapWidth + col. With mapWidth 10, moving up from col 3, row 2
        // swaps index 23 into 13.
        swapCellCode(player, (player.row + 1) * mapWidth + player.col, player.row * mapWidth + player.col);
                    break;
                case 1 /* 1 */ :
                    player.col++;
                    swapCellCode(player, player.row * mapWidth + (player.col - 1), player.row * mapWidth + player.col);
                    break;
                case 2 /* 2 */ :
                    player.row++;
        swapCellCode(player, (player.row - 1) * mapWidth + player.col, player.row * mapWidth + player.col);
                    break;
                case 3 /* 3 */ :
                    player.col--;
        swapCellCode(player, player.row * mapWidth + (player.col + 1), player.row * mapWidth + player.col);
                    break;
            }
            // After a step, cooldown is set to 2, and the rest of the move handling is skipped.
            cooldown = 2;
            return;
        }
    }

    public void drawPanel(int kind) {
        if (checksum4 != GuardTable.values[4]) {
            return;
        }
        int pad = 0;
        int sub = 0;
        switch (kind) {
            case 0: case 10:
                int left = 0;
                int baseTop = (canvas.panelWidth - 175) / 2;
                int top = kind == 0 ? 3 : 64 + 64 + 4;
                // baseTop is negative when the panel is narrower than 175, and the title box then
                // spans the full width.
                if (baseTop < 0) {
                    canvas.drawPanelBox(0, top, canvas.panelWidth, 20, 1840384, 15701088, 10952250);
                    canvas.drawText(levelName, left, top + 5, 14411726);
                } else {
                    canvas.drawPanelBox((canvas.panelWidth - 175) / 2, top - 10, 175, 24, 1840384, 15701088, 10952250);
                    canvas.drawText(levelName, left, top - 5, 14411726);
                }
                break;
            case 2: case 3: case 5:
                int boxRight = canvas.panelWidth - 85 - 8;
                int boxTop = 4;
                canvas.drawPanelBox(boxRight - 20, boxTop - 3, 121, 26, 1840384, 15701088, 0);
                String label = "";
                if (kind == 2) {
                    byte total = cellRows[inputBufferB[direction]][1];
                    if (dropCount[direction] > 0) {
                        label = "狩猎: " + dropCount[direction] + " / " + total;
        canvas.drawText(label, (boxRight - canvas.centerX) + (70 - 28) + 4 - 5, boxTop + 4, 0xffffff);
                    }
                } else if (kind == 3) {
                    if (direction > -1 && inputBufferA[direction] == 1 && cellRows[inputBufferB[direction]][0] == 1) {
                        // The shown count is the smaller of the items held and the quantity
                        // required, so it never exceeds the target.
                        int have = (canvas.getItemCount(layerIds[inputBufferB[direction]][6]) > cursor.getQuantity(direction + 2) ? cursor.getQuantity(direction + 2) : canvas.getItemCount(layerIds[inputBufferB[direction]][6]));
                        label = "收集: " + have + " / " + cursor.getQuantity(direction + 2);
        canvas.drawText(label, (boxRight - canvas.centerX) + (70 - 28) + 4 - 5, boxTop + 4, 0xffffff);
                    }
                } else if (kind == 5) {
                    if (actionFlags[0] > 0) {
                        int have2 = (canvas.getItemCount(bonuses[6]) > cursor.getQuantity(-1) ? cursor.getQuantity(-1) : canvas.getItemCount(bonuses[6]));
                        label = "收集: " + have2 + " / " + cursor.getQuantity(-1);
        canvas.drawText(label, (boxRight - canvas.centerX) + (70 - 28) + 4 - 5, boxTop + 4, 0xffffff);
                    }
                }
                break;
            case  4 /* 4 */:
                pad = 0;
                sub = pad;
                canvas.drawProgress(1);
                break;
        }
    }

    Actor player;

    public void drawActorIcon(Actor sprite, int status) {
        if (checksum5 != GuardTable.values[5]) {
            return;
        }
        if (sprite == null) {
            return;
        }
        int shade = 0;
        int x = sprite.pixelX - cameraX;
        int y = sprite.pixelY - cameraY;
        byte height;
        if (sprite == player) {
            // The player's icon sits a fixed 36 pixels up, while other actors use their
            // monsterInfo height.
            height = (byte) 36;
        } else {
            height = data.monsterInfo[sprite.kind][2];
        }
        int st = status + 5;
        // Icons are drawn only for status above -5. The image index st selects the main icon, and
        // st + 7 or st + 5 adds an overlay for statuses 0, 1 and 4.
        if (st > 0) {
            canvas.drawImageAt(images[4], x - images[4].getWidth() / 2, y - height - images[4].getHeight() - 1);
            canvas.drawImageAt(images[st], x - images[st].getWidth() / 2, y - height - images[st].getHeight() - 7);
            if (st == 5) {
                canvas.drawImageAt(images[st + 7], x + images[st + 7].getWidth() / 2 - 4, y - height - images[st + 7].getHeight() - 17);
            } else if (st == 6) {
                canvas.drawImageAt(images[st + 7], x + images[st + 7].getWidth() / 2 + 1, y - height - images[st + 7].getHeight() - 16);
            }
            if (st == 9) {
                canvas.drawImageAt(images[st + 5], x + images[st + 5].getWidth() / 2 + 5, y - height - images[st + 5].getHeight() - 10);
            }
        }
    }

    int cameraX;
    int cameraY;
    Unit[] enemies;
    int enemyCount2;
    Unit[] npcs;

    public Actor findUnitById(int slot) {
        if (checkKeyA != GuardTable.values[2]) {
            return null;
        }
        // Enemies are searched before NPCs, and the first match wins. Each list is matched through
        // its own info table.
        for (int i = 0; i < enemyCount; i++) {
            if (data.unitInfo[enemies[i].kind][0] == slot) {
                return enemies[i];
            }
        }
        for (int i = 0; i < npcCount; i++) {
            if (data.monsterInfo[npcs[i].kind][0] == slot) {
                return npcs[i];
            }
        }
        return null;
    }

    public Actor findUnitByChar(int ch) {
        if (checkSeedB != GuardTable.values[3]) {
            return null;
        }
        for (int i = 0; i < npcCount; i++) {
            if (data.unitChars[npcs[i].kind] == ch) {
                return npcs[i];
            }
        }
        return null;
    }
    int enemyCount;
    int npcCount;
    int actionDelay;
    int kills;

    Actor2[] bullets;
    byte bulletCap = 15;

    public void addMessage(int kind, int value) {
        if (checksum0 != GuardTable.values[0]) {
            return;
        }
        int slot = -1;
        for (int i = 0; i < 4; i++) {
            if (messageTimers[i] < 1) {
                slot = i;
                break;
            }
        }
        // When all four message slots are still showing, slot 0 is overwritten.
        if (slot < 0) {
            slot = 0;
        }
        messageTimers[slot] = 20;
        if (kind == -2) {
            messages[slot] = "数量超过总数！";
        } else if (kind == -1) {
            messages[slot] = "空位不足！";
        } else if (kind == 0) {
            messages[slot] = "" + value + " 经验";
        } else if (kind == 1) {
            // The value is shown multiplied by 10, so a value of 7 displays 70.
            messages[slot] = "" + 10 * value + " 金币";
        } else {
            data.loadItem(kind);
            switch (data.itemData[0]) {
                case 0:
                    if (data.itemData[1] <= 5) {
                        messages[slot] = "生命药水";
                    } else if (data.itemData[1] == 6) {
                        messages[slot] = "魔石";
                    } else if (data.itemData[1] == 7) {
                        messages[slot] = "咒文书";
                    }
                    break;
                case 1:
                    if (data.itemData[2] == 6) {
                        messages[slot] = "魔石";
                    } else {
                        messages[slot] = data.itemNames[data.itemData[2]];
                    }
                    break;
                case 2:
                    messages[slot] = "任务物品";
                    break;
                case 4:
                    messages[slot] = "其他";
                    break;
                default:
                    // For unknown item categories the timer is reset, which leaves the slot free.
                    messageTimers[slot] = 0;
                    break;
            }
        }
    }

    int comboCount = 0;
    int cooldown = -1;
    int bonusRange;

    int direction = -1;
    boolean comboHit = false;
    int eventTimer = 0;
    // Integrity values compared against GuardTable; on a mismatch the guarded methods do nothing.
    public static int checksum0 = 2577;
    public static int checksum1 = 40528;
    public static int checkKeyA = 29011;
    public static int checkSeedB = 21513;
    public static int checksum4 = 51607;
    public static int checksum5 = 20877;
    public static int checksum6 = 35450;



    public boolean checkItemPickup() {
        if (checksum6 != GuardTable.values[6]) {
            return false;
        }
        int total = 0;
        int tag = 0;
        for (int i = 0; i < bulletCap; i++) {
            if (bullets[i].active) {
                boolean nearby = false;
                // With menu value 2 at 0, only an item on the player's own cell counts. Otherwise
                // any item in the surrounding 3 x 3 block does.
                if (canvas.menuValues[2] == 0) {
                    if (bullets[i].col == player.col && bullets[i].row == player.row) {
                        nearby = true;
                    }
                } else if (bullets[i].col >= player.col - 1 && bullets[i].col <= player.col + 1 && bullets[i].row >= player.row - 1 && bullets[i].row <= player.row + 1) {
                    nearby = true;
                }
                // Only the first nearby item is handled per call, and the method returns whatever
                // addItem reports.
                if (nearby) {
                    int code = canvas.addItem(bullets[i].x, bullets[i].y, 0, false, 0);
                    if (code == 1) {
                        bullets[i].active = false;
                        // The item's x is its kind and y its amount. Kinds -2 to 1 would be read
                        // by addMessage as its special messages.
                        addMessage(bullets[i].x, bullets[i].y);
                        if (bonuses[6] == bullets[i].x) {
                            hintTimers[2] = 10;
                        }
                        // A pickup that matches an active collect goal selects that goal for the
                        // panel through direction.
                        for (int j = 0; j < deckSize; j++) {
                            if (inputBufferA[j] == 1
                                    && cellRows[inputBufferB[j]][0] == 1
                                    && layerIds[inputBufferB[j]][6] == bullets[i].x) {
                                hintTimers[1] = 10;
                                direction = j;
                                break;
                            }
                        }
                        return true;
                    }
                    if (code == 0) {
                        addMessage(-1, 0);
                        return false;
                    }
                    if (code == 2) {
                        addMessage(-2, 0);
                        return false;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    byte mapWidth;
    byte[] baseTiles;
    byte[] tileFlags;
    int[] blockIds;
    int maxY;
    String levelName;
    GameData data;
    boolean busy = false;
    InventoryMenu cursor;

    public boolean containsSlot(int slot, boolean empty) {
        if (checksum5 != GuardTable.values[5]) {
            return false;
        }
        int n;
        // With empty set, this checks whether slot is among the first three ammo values. Otherwise
        // slot is ignored, and it reports whether any of the first three chests holds an id.
        if (empty) {
            n = 3;
            for (int i = 0; i < n; i++) {
                if (ammoValues[i] == slot) {
                    return true;
                }
            }
        } else {
            n = 3;
            for (int i = 0; i < n; i++) {
                if (chestIds[i] > -1) {
                    return true;
                }
            }
        }
        return false;
    }
    int[] ammoCounts;
    int[] ammoValues;
    int[] cooldowns;
    int[] chestIds;
    int[] amounts;
    int[] bonuses;

    private boolean isActionCode(int index) {
        if (checksum0 != GuardTable.values[0]) {
            return false;
        }
        if (index != 1 && index != ACTION_WAIT && index != 4 && index != 7 && index != 8) {
            return false;
        }
        return true;
    }

    public int getBonus(int action) {
        if (checksum1 != GuardTable.values[1]) {
            return 0;
        }
        int total = 0;
        // Bonus slots 9 and 10 map to saveSlots 0 and 1. The remainder mod 5 picks the action (0
        // to 11, 1 to 12, 2 to 10, 3 to 13, 4 to 9), and each fifth adds 10. For example, a value
        // of 12 gives action 10 worth 30.
        for (int i = 9; i < 11; i++) {
            if (cooldowns[i] > 0) {
                if (action == 11) {
                    if (saveSlots[i - 9] % 5 == 0) {
                        total += 10 + saveSlots[i - 9] / 5 * 10;
                    }
                } else if (action == 12) {
                    if (saveSlots[i - 9] % 5 == 1) {
                        total += 10 + saveSlots[i - 9] / 5 * 10;
                    }
                } else if (action == 10) {
                    if (saveSlots[i - 9] % 5 == ACTION_WAIT) {
                        total += 10 + saveSlots[i - 9] / 5 * 10;
                    }
                } else if (action == 13) {
                    if (saveSlots[i - 9] % 5 == 3) {
                        total += 10 + saveSlots[i - 9] / 5 * 10;
                    }
                } else if (action == 9 && saveSlots[i - 9] % 5 == 4) {
                    total += 10 + saveSlots[i - 9] / 5 * 10;
                }
            }
        }
        return total;
    }

    int[][] stats = new int[2][];
    int[] counters = new int[2];
    public void initDifficulty(boolean reset) {
        if (checksum0 != GuardTable.values[0]) {
            return;
        }
        // Nothing is set unless reset is true. Both stats rows must already be allocated, because
        // the array starts with null rows.
        if (reset) {
            stats[0][9] = 5;
            stats[0][10] = 3;
            stats[0][11] = 4;
            stats[0][12] = 5;
            stats[0][13] = 6;
            stats[0][14] = 2;
            player.maxHp = 70;
            counters[0] = 35;
            stats[1][9] = 7;
            stats[1][10] = 6;
            stats[1][11] = 3;
            stats[1][12] = 4;
            stats[1][13] = 3;
            stats[1][14] = 2;
            player.maxMp = 75;
            counters[1] = 30;
            // Expert mode overwrites the normal values just assigned.
            if (canvas.expertMode) {
                for (int i = 0; i < 2; i++) {
                    stats[i][9] = 100;
                    stats[i][10] = 100;
                    stats[i][11] = 100;
                    stats[i][12] = 100;
                    stats[i][13] = 1000;
                    stats[i][14] = 100;
                    player.maxHp = 9999;
                    counters[i] = 9999;
                }
            }
            if (canvas.edgeTop) {
                for (int i = 0; i < 2; i++) {
                    stats[i][0] = 99;
                    stats[i][1] = 99;
                }
            }
        }
    }

    public void useItem(int slot, boolean fromBag) {
        if (checksum4 != GuardTable.values[4]) {
            return;
        }
        int id = 0;
        if (fromBag) {
            id = chestIds[slot];
        } else {
            id = canvas.countTable[slot];
        }
        // Ids 0 and 1 are never used as items.
        if (id < 2) {
            return;
        }
        // While cooldown 2 runs, only item 19 can be used.
        if (cooldowns[2] > 0 && id != 19) {
            return;
        }
        // The digits above the last three give the category, and the last two give the effect. For
        // example, 5002 gives category 5 and effect 2.
        int category = data.itemCodes[id] % 100000 / 1000;
        int effect = data.itemCodes[id] % 100;
        // The bytes are read unsigned so values above 127 stay positive. A count of 3 with a value
        // of 200 gives 600.
        int max = ByteUtil.toUnsigned(data.itemCounts[id]) * ByteUtil.toUnsigned(data.itemValues[id]);
        if (category < 2) {
            if (canvas.resultFlag == 0) {
                player.addHp(max);
            } else {
                player.addMp(max);
            }
        } else if (category < 4) {
            stats[canvas.resultFlag][2] += max;
            // Stat 2 is capped at the current side's counter.
            if (stats[canvas.resultFlag][2] > counters[canvas.resultFlag]) {
                stats[canvas.resultFlag][2] = counters[canvas.resultFlag];
            }
        } else if (category < 5) {
            switch (effect) {
                case 0:
                case 1:
                case 2:
                    if (canvas.resultFlag == 0) {
                        player.addHp(max);
                    } else {
                        player.addMp(max);
                    }
                    stats[canvas.resultFlag][2] += max;
                    if (stats[canvas.resultFlag][2] > counters[canvas.resultFlag]) {
                        stats[canvas.resultFlag][2] = counters[canvas.resultFlag];
                    }
                    break;
                case 3:
                    if (canvas.resultFlag == 0) {
                        player.hp = player.maxHp;
                    } else {
                        player.mp = player.maxMp;
                    }
                    stats[canvas.resultFlag][2] = counters[canvas.resultFlag];
                    break;
            }
        }
        switch (category) {
            case 5:
                switch (effect) {
                    case 0:
                        if (cooldowns[1] > 0) {
                            cooldowns[1] = 0;
                        }
                        break;
                    case 1:
                        for (int idx = 0; idx < 11; idx++) {
                            if (cooldowns[idx] > 0 && isActionCode(idx)) {
                                cooldowns[idx] = 0;
                                eventTimer++;
                            }
                        }
                        comboHit = true;
                        break;
                    case 2:
                        cooldowns[3] = 360;
                        break;
                    case 4:
                        applyRowBonus();
                        break;
                    case 5:
                        tallyLeftovers();
                        break;
                }
                break;
        }
        // The item is used up even when its category or effect matched no case. An emptied slot is
        // marked with -1.
        if (fromBag) {
            amounts[slot]--;
            if (amounts[slot] == 0) {
                chestIds[slot] = -1;
            }
        } else {
            canvas.kinds[slot]--;
            if (canvas.kinds[slot] == 0) {
                canvas.countTable[slot] = -1;
            }
        }
    }
    byte[] inputBufferB;
    byte[] inputBufferA;
    byte[] dropCount;
    byte[] actionFlags;
    byte[] saveSlots;
    byte levelIndex;
    byte deckSize;

    byte[][] cellRows;
    int[][] layerIds;
    int[] hintTimers;

    int[] messageTimers;
    String[] messages;
}
