import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {
    boolean enabled = false;
    int pendingA;
    int frameCount;
    int phase;
    byte mode;
    GameCanvas canvas;
    Image[][] gateImages;
    byte[][] attrHeaders;
    byte[][] attrData;
    Image[] fillImages;
    byte[] flags = new byte[3];
    byte mapWidth;
    byte mapHeight;
    byte[] baseTiles;
    byte[] objectTiles;
    int areaLeft;
    int areaTop;
    int areaRight;
    int areaBottom;
    static final int CELL_SIZE = 16;
    static final byte ACTION_WAIT = 2;
    GameData data;
    int enemyCount;
    Unit[] enemies;
    int groupCount;
    int selectedIndex;
    int npcCount;
    Unit[] npcs;
    byte[][] tileLayers;
    static final byte ACTION_ATTACK = 4;
    int actionDelay;
    int kills;
    int menuIndex;
    boolean busy2;
    Sprite[] monsters;
    Sprite[] effects;
    byte[] imageIndex;
    int lifeTimer = 0;
    int maxSprites = 20;
    int entryTotal;
    boolean[] loadedFlags;
    boolean[] enabledFlags;
    Script script;
    static final byte NPC_TILE_END = 40;
    Actor player;
    Actor menuB;
    Actor menuC;                 // currently active NPC / story actor
    int cooldown = -1;
    static final byte SLOT_COUNT = 3;
    int[] slotValues;
    int[] ammoValues;
    int[] cooldowns;
    int[] stageValues;
    int[] bonuses;
    byte[] inputBufferB;
    byte[] inputBufferA;
    byte[] dropCount;
    byte[] deckSlots;
    byte[] flagTable;
    byte[] actionFlags;
    byte dirFlag;
    byte levelIndex;
    byte deckSize;
    byte LANE_COUNT = 5;
    byte[][] cellRows;
    int[][] layerIds;
    boolean ready;
    byte bonusTimer = 0;
    byte loadStage = 0;
    byte lastEvent;
    int lastItemIndex = -1;
    int camShiftX, camShiftY;    // auto-scroll camera shift
    boolean scrolling = false;   // auto-scroll in progress
    boolean redraw = false;
    int pendingEvent = -1;
    boolean blocked = false;
    int animTick = 0;
    Image[] charImages;
    public static int checksum0 = 2577;
    public static int checksum1 = 40528;
    public static int checkKeyA = 29011;
    public static int checksum3 = 21513;
    public static int checksum4 = 51607;
    public static int checksum5 = 20877;
    public static int checksum6 = 35450;
    public static int checksum7 = 43088;

    public void reloadResources() {
        // Every method returns early (doing nothing, or returning false) unless its static field
        // equals the matching GuardTable.values entry.
        if (checksum1!=GuardTable.values[1]) {return;}
        // The flags must be recomputed before the loop, because both branches below depend on
        // them.
        updateLoadedFlags();
        for (int k=0; k<entryTotal; k++) {
            if (loadedFlags[k]) {
                if (gateImages[imageIndex[k]]==null) {
                    canvas.loadImages(1, "e/"+imageIndex[k]+".ida", imageIndex[k], 0);
                }
                if (attrHeaders[k]==null) {
                    loadAnimFrames(-1, k);
                }
            } else {
                // One image can be shared by several entries through imageIndex, so it is released
                // only when no loaded entry still maps to it.
                if (!isImageInUse(imageIndex[k])) {
                    gateImages[imageIndex[k]] = null;
                }
                attrHeaders[k] = null;	attrData[k] = null;
            }
        }
        for (int k=0; k< maxSprites; k++) {
            // A sprite's type is used as an entry index, so types must stay below entryTotal.
            // Sprites of unloaded types are switched off before their images or attributes are
            // used.
            if (monsters[k].active && !loadedFlags[monsters[k].type]) {
                monsters[k].active = false;
                if (monsters[k].type==9 || (monsters[k].type>=33 && monsters[k].type<=36) || monsters[k].type==52 ||
                        monsters[k].type==65 || monsters[k].type==66) {busy2=false;}
            }
        }
        System.gc();
    }
    public boolean isImageInUse(int idx) {
        if (checksum4!=GuardTable.values[4]) {return false;}
        for (int k=0; k<entryTotal; k++) {
            if (loadedFlags[k] && imageIndex[k]==idx) {
                return true;
            }
        }
        return false;
    }
    public void updateLoadedFlags() {
        if (checkKeyA!=GuardTable.values[2]) {return;}
        for (int k=0; k<entryTotal; k++) {
            if (isAlwaysLoaded(k)) {
                loadedFlags[k] = true;
            } else if (isRequiredBySlot(k)) {
                loadedFlags[k] = true;
            } else if (enabledFlags[k]) {
                loadedFlags[k] = true;
            } else {
                loadedFlags[k] = false;
            }
        }
    }
    public boolean isActionAvailable(int act) {
        if (checksum4!=GuardTable.values[4]) {return false;}
        if (canvas.menuValues[3] > 0) {
            if (flags[0]==0 && flags[1]==6) {
                if (act==99 || act==101) {return true;}
            } else if ((flags[0]==0 && flags[1]==4) || (flags[0]==4 && flags[1]==0)) {
                if (act==100) {return true;}
            } else if (flags[0]==0 && flags[1]==5) {
                if (act==101) {return true;}
            }
        }
        return false;
    }
    public boolean isAlwaysLoaded(int h) {
        if (checksum0 != GuardTable.values[0]) {return false;}
        return h==0 || h==96 ||
                (h>=68 && h<=75) || h==97 || h==102 || (h>=2 && h<=6) ||
                (h>=37 && h<=44) || (h>=53 && h<=60);
    }
    public boolean isRequiredBySlot(int h) {
        if (checksum6 != GuardTable.values[6]) {return false;}
        int k;
        for (k=0; k<3; k++) {
            switch (ammoValues[k]) {
                case 0:
                    if (canvas.resultFlag==0) {
                        if (h==1) {return true;}
                    } else if (canvas.resultFlag==1) {
                        if (h==18) {return true;}
                    } break;
                case 1:
                    if (canvas.resultFlag==0) {
                        if (h>=10 && h<=17) {return true;}
                    } else if (canvas.resultFlag==1) {
                        if (h>=37 && h<=44) {return true;}
                    } break;
                case 2:
                    if (canvas.header[0]==1) {
                        if (h>=2 && h<=5) {return true;}
                    } else if (canvas.header[0]==2) {
                        if (h==45 || h==67) {return true;}
                    } break;
                case 3:
                    if (canvas.header[0]==1) {
                        if (h==6 || h==66) {return true;}
                    } else if (canvas.header[0]==2) {
                        if (h==46) {return true;}
                    } break;
                case 4:
                    if (canvas.header[0]==1) {
                        if (h==7) {return true;}
                    } else if (canvas.header[0]==2) {
                        if (h>=47 && h<=50) {return true;}
                    } break;
                case 5:
                    if (canvas.header[0]==1) {
                        if (h==8 || h==67) {return true;}
                    } else if (canvas.header[0]==2) {
                        if (h==51) {return true;}
                    } break;
                case 7:
                    if (canvas.header[1]==1) {
                        if (h>=19 && h<=26) {return true;}
                    } else if (canvas.header[1]==2) {
                        if (h>=53 && h<=60) {return true;}
                    } break;
                case 10:
                    if (canvas.header[1]==1) {
                        if (h==32) {return true;}
                    } else if (canvas.header[1]==2) {
                        if (h==64) {return true;}
                    } break;
            }
        }
        return false;
    }
    public void startPhase(int cond, int to) {
        if (checksum6!=GuardTable.values[6]) {return;}
        if (cond==0 || cond==1) {
            // Conditions 0 and 1 wait until the player's animation has finished and the cooldown
            // has run out.
            if (player.frame < player.frameTotal || cooldown > 0) {return;}
        }
        // cond packs a target and an action: a = cond/10 and what = cond%10. For example, 9005
        // starts an auto-scroll in phase 5, 8006 focuses the hero in phase 6, and 125 focuses the
        // NPC with char 12.
        int a = cond/10;
        int what = cond%10;
        if (what>=5 && what<=7) {
            scrolling=false; camShiftX=0; camShiftY=0;
            if (a==900) {	// auto-scroll
                scrolling=true;
            } else if (a==800) {	// Hero
                menuC = player;
            } else {	// NPC
                scrolling = false;	menuC = findUnitByChar(a);
            }
            if (what==5) {
                phase = what;	pendingA=0;	frameCount=4;
            } else if (what==6) {
                phase = what;
            }
            // An NPC that cannot be found falls back to the player, so menuC is never null after
            // this branch.
            if (menuC==null) {menuC = player;}
        } else {
            // Other actions start only from the idle phase -1, which stopScroll restores. Action 4
            // keeps the whole cond as the phase, so the target part is preserved.
            if (phase==-1) {
                if (what==4) {
                    phase = cond;
                    if (script.key==33)  {
                        clearLayer(0, 0, false, 0);
                        clearLayer(2, -1, false, 0);
                        clearLayer(3, -1, false, 0);
                    }
                } else if (what==14) {
                    phase = cond;
                } else {
                    phase = what;
                }
                pendingA=0; frameCount=to;
            }
        }
    }
    public void stopScroll() {	// Map Scroll Off
        if (checksum7!=GuardTable.values[7]) {return;}
        phase = -1;	menuC=null; scrolling=false;  camShiftX=0; camShiftY=0;
    }
    public void addMonster(int x, int y, int type, int value) {		// add monster
        if (checksum7!=GuardTable.values[7]) {return;}
        if (value < 0) {return;}
        monsters[lifeTimer].x=x; monsters[lifeTimer].y=y;
        monsters[lifeTimer].type=(byte)type; monsters[lifeTimer].value=value; monsters[lifeTimer].frame=0;
        if (type < 2) {
            // Popups of type 0 or 1 last three frames plus one per digit, so a value of 250 gives
            // 6 frames.
            String o = Integer.toString(value);
            monsters[lifeTimer].frameTotal = o.length() +3;
        } else {
            monsters[lifeTimer].frameTotal = 3;
        }
        // A timer of -100 keeps nextSlot from treating this slot as a running persistent effect.
        monsters[lifeTimer].timer=-100;
        monsters[lifeTimer].active = true;
        nextSlot();
    }
    private void damageEnemiesInArea(int dmg) {
        if (checksum3!=GuardTable.values[3]) {return;}
        for (int k=0; k<enemyCount; k++) {
            if (enemies[k].active && enemies[k].x >= areaLeft && enemies[k].x <= areaRight
                    && enemies[k].y >= areaTop && enemies[k].y <= areaBottom) {
                hitEnemy(k, dmg);
            }
        }
    }
    private void updateArea(int left, int top, int right, int bottom, int damage) {	// Area Update
        if (checkKeyA!=GuardTable.values[2]) {return;}
        for (int j=top; j<=bottom; j++) {
            // Both bounds are inclusive. Kind -1 with effect 0 means no hit effect is applied.
            for (int k=left; k<=right; k++) {
                hitPosition(k, j, damage, (byte)-1, 0);
            }
        }
    }
    private void hitArea(int left, int top, int right, int bottom, int event) {	// Area Hit Response
        if (checksum1!=GuardTable.values[1]) {return;}
        if (player.x >= left && player.x <= right && player.y >= top &&  player.y <= bottom) {
            runEvent(event, false);
        }
    }
    private void hitPosition(int x, int y, int damage, byte kind, int effect) {	// Position Hit Response
        if (checksum3!=GuardTable.values[3]) {return;}
        // objectAt values 0–29 are indices into enemies. Any other value is ignored here.
        byte sel = objectAt(y*mapWidth + x);
        if (sel > -1 && sel < 30) {
            // An enemy still mid-animation takes no damage and only shows a type 2 popup with
            // value 0.
            if (enemies[sel].frame >= enemies[sel].frameTotal) {
                player.target = enemies[sel];	actionDelay=10;
                // The enemy turns on the player only if it has no target yet.
                if (enemies[sel].target==null) {enemies[sel].target = player;}
                if (effect > 0) {
                    applyHitEffect(enemies[sel], kind, effect);
                }
                hitEnemy(sel, damage);
            } else {
                addMonster(enemies[sel].x, enemies[sel].y, 2, 0);
            }
        }
    }
    public boolean checkObjectHit(Sprite obj, int x, int y) {	// Check Area
        if (checksum7!=GuardTable.values[7]) {return false;}
        // Mode 3 skips all hit handling but still reports success.
        if (mode==3) {return true;}
        byte sel;
        // A positive x uses the given cell. Otherwise the object's own position is used, and
        // addObject passes -1 for this.
        if (x > 0) {
            sel = objectAt(y*mapWidth + x);
        } else {
            sel = objectAt(obj.y*mapWidth + obj.x);
        }
        if (sel > -1) {
            // A positive value is damage to the enemy on the cell. A negative value is an event id
            // that runs only on cell value 120.
            if (obj.value > 0 && sel < 30) {
                hitEnemy(sel, obj.value);
            }
            if (obj.value < 0 && sel==120) {
                runEvent(obj.value, false);
            }
        }
        return true;
    }
    public void addObject(int kind, int x, int y, int speed, int layer, byte variant, int value) {	// add object
        if (checksum5!=GuardTable.values[5]) {return;}
        // Cells on the outer map border are rejected, so x must lie in 1..mapWidth-2 and y in
        // 1..mapHeight-2.
        if (x <= 0 || x >= mapWidth-1 || y <= 0 || y >= mapHeight-1) {return;}
        monsters[lifeTimer].x=x; monsters[lifeTimer].y=y;
        monsters[lifeTimer].speed=speed; monsters[lifeTimer].layer=layer; monsters[lifeTimer].value=value;
            // lifeTimer is captured before nextSlot advances it, so every later write lands in the
            // slot just claimed and not the next one.
            final int target = lifeTimer;
            nextSlot();
            if (value!=0) {
                // checkObjectHit returns false only when its checksum test fails. The slot has
                // already been claimed and positioned, but it is left inactive.
                if (!checkObjectHit(monsters[target], -1, -1)) {return;}
            }
        // A variant of 0 or more always gives 15 frames, even for kinds 68–71 and 97, and the
        // sprite is then not registered in effects. Each of those kinds reads its duration from
        // its own cooldowns entry and fills its own effects slot (68→3, 69→0, 70→1, 71→2, 97→4).
        if (variant > -1) {
            monsters[target].frameTotal = 15;
        } else if (kind==68) {
            monsters[target].frameTotal = cooldowns[0];
            effects[3] = monsters[target];
        } else if (kind==69) {
            monsters[target].frameTotal = cooldowns[1];
            effects[0] = monsters[target];
        } else if (kind==70) {
            monsters[target].frameTotal = cooldowns[2];
            effects[1] = monsters[target];
        } else if (kind==71) {
            monsters[target].frameTotal = cooldowns[7];
            effects[2] = monsters[target];
        } else if (kind==97) {
            monsters[target].frameTotal = cooldowns[5];
            effects[4] = monsters[target];
        } else {
            // For any other kind, attrHeaders[kind] must be loaded. reloadResources sets it to
            // null for entries that are not loaded.
            monsters[target].frameTotal = attrHeaders[kind][2];
        }
        monsters[target].active = true;
        monsters[target].frame = 0;
        monsters[target].type = (byte)kind;
        monsters[target].variant = variant;
        monsters[target].timer=0;
        // This kind list must match the one in reloadResources, which clears busy2 when it
        // deactivates a sprite of these kinds.
        if (kind==9 || (kind>=33 && kind<=36) || kind==52 || kind==65 || kind==66) {busy2=true;}
    }
    private void nextSlot() {
        if (checksum1 != GuardTable.values[1]) {return;}
        lifeTimer++;
        if (lifeTimer >= maxSprites) {
            lifeTimer = 0;
        }
        // skip slots still held by a running persistent effect
        if (monsters[lifeTimer].active && monsters[lifeTimer].timer > -1
                && (monsters[lifeTimer].type==68 || monsters[lifeTimer].type==69 || monsters[lifeTimer].type==70
                || monsters[lifeTimer].type==71 || monsters[lifeTimer].type==97)) {
            nextSlot();
        }
    }
    public void updateNpcStates() {
        if (checksum6!=GuardTable.values[6]) {return;}
        // Levels 35 and above skip NPC updates, just as updateItemLists shows message 60 for them.
        if (levelIndex < 35) {
            if (dirFlag==0) {
                setNpcState(bonuses[0], levelIndex, (byte)0);
            } else if (dirFlag==1) {
                setNpcState(bonuses[1], levelIndex, (byte)0);
            }
        }
    }
    private boolean interact() {
        if (checksum1 != GuardTable.values[1]) {return false;}
        if (player.state != 0) {return false;}
        Actor a = player;
        int sel = frontTileIndex(a, a.facing, 1);
        // Front tile values 30–39 map to npcs[to-30]. The value -4 makes the check look one cell
        // further ahead.
        byte to = (sel > -1) ? baseTiles[sel] : -1;
        if (to >= 30 && to < 40) {
            a.target = npcs[to-30];
            byte dd = data.npcTypes[npcs[to-30].id];
            // NPC type 1 does nothing here but is still marked as interacting.
            if (dd == 0) {
                if (dirFlag==0) {
                    // A code whose thousands part is 1 runs a local script, so 1042 runs script
                    // 42. Any other code is handed to canvas.loadScript.
                    if (bonuses[2]/1000 == 1) {
                        runScript(bonuses[2]%1000);
                    } else {
                        canvas.loadScript(1, bonuses[2]);
                    }
                } else if (dirFlag==1) {
                    checkCondition(actionFlags[0], bonuses[6], actionFlags[1], bonuses[4], bonuses[5], lastEvent, false);
                }
            } else if (dd != 1) {
                setupItemMenu(npcs[to-30].id);
            }
            a.interacting=1;
        } else if (to == -4) {
            sel = frontTileIndex(a, a.facing, 2);
            to = (sel > -1) ? baseTiles[sel] : -1;
            if (to >= 30 && to < 40) {
                setupItemMenu(npcs[to-30].id);
                a.interacting=1;
            }
        } else {
            return false;
        }
        return true;
    }
    private boolean checkCondition(int id, int idx, byte req, int f, int fj, byte result, boolean check) {
        if (checksum4 != GuardTable.values[4]) {return false;}
        boolean r=false;
        switch (id) {
            case 0: if (!check) r=true; break;
            case 1: if (idx > -1) {
                // An item code with 1 in the hundred-thousands place only needs one unit held.
                // Other items need req units.
                if (data.itemCodes[idx]/100000 == 1) {
                    if (canvas.hasAmount(idx, (byte)1, true)) {r=true;}
                } else if (canvas.hasAmount(idx, req, false)) {r=true;}
            } break;
            case 2: if (result >= req) {r=true;}
                if (canvas.levelEnded) {r=true;}
                break;
        }
        // With check set, the condition is only evaluated and no script runs.
        if (!check) {
            if (r) {
                if (f/1000 == 1) {
                    runScript(f%1000);
                } else {
                    canvas.loadScript(2, f);
                }
            } else {
                canvas.loadScript(3, fj);
            }
        }
        return r;
    }
    public void setNpcState(int idx, byte id, byte am) {
        if (checksum4!=GuardTable.values[4]) {return;}
        for (int k=0; k<npcCount; k++) {
            // Only the first NPC whose npcIds entry matches is updated.
            if (data.npcIds[npcs[k].id] == idx) {
                data.npcArgs[npcs[k].id] = id;	data.npcTypes[npcs[k].id] = am;
                break;
            }
        }
    }
    private void addSlot(byte id, byte mode) {
        if (checkKeyA!=GuardTable.values[2]) {return;}
        // Precondition: deckSize must be below the length of the four parallel arrays.
        // updateItemLists checks deckSize < LANE_COUNT before calling startEntry.
        inputBufferB[deckSize] = id;	inputBufferA[deckSize] = mode;
        dropCount[deckSize] = 0;   deckSlots[deckSize] = 0;
        deckSize++;
    }
    public void releaseEntry(byte id, byte mode) {
        if (checksum4 != GuardTable.values[4]) {return;}
        // Mode 1 entries also reset their flagTable entry and NPC state before removal.
        if (mode==1) {
            flagTable[id] = 0;
            setNpcState(layerIds[id][0], id, mode);
        }
        removeEntry(id, mode);
    }
    public void removeEntry(byte id, byte mode) {	// Remove
        if (checksum4 != GuardTable.values[4]) {return;}
        int r=0;
        // Only the first entry matching both mode and id is removed. If nothing matches, the deck
        // is left unchanged. r is k+1, so r>0 means a match was found before the last position,
        // including at index 0.
        for (int k=0; k<deckSize; k++) {
            if (inputBufferA[k] == mode && inputBufferB[k] == id) {
                if (k==deckSize-1) {
                    inputBufferA[k] = -1;	inputBufferB[k] = -1;
                    dropCount[k] = 0; deckSlots[k] = 0;
                    deckSize--;
                } else {	// Move the rest up
                    r=k+1;
                }
                break;
            }
        }
        if (r>0) {
            // Later entries shift up one place in all four parallel arrays, and the freed tail
            // slot is reset to -1/0.
            for (int k=r; k<deckSize; k++) {
                inputBufferA[k-1] = inputBufferA[k];
                inputBufferB[k-1] = inputBufferB[k];
                dropCount[k-1] = dropCount[k];	deckSlots[k-1] = deckSlots[k];
            }
            deckSize--;
            inputBufferB[deckSize] = -1;	inputBufferA[deckSize] = -1;
            dropCount[deckSize] = 0; deckSlots[deckSize] = 0;
        }
    }
    public void updateItemLists() {
        if (checkKeyA!=GuardTable.values[2]) {return;}
        // menuB must be set before this is called. It is cleared at the end, but the early returns
        // leave it set.
        byte type = data.npcTypes[menuB.id];
        byte h = data.npcArgs[menuB.id];
        if (type==0) {
            if (canvas.mode==1) {
                int f;
                if (bonuses[3] > -1) {
                    // A reward code with 1 in the hundred-thousands place selects item category 0,
                    // and any other code selects category 1.
                    boolean me = (bonuses[3]/100000 == 1);
                    f = canvas.addItem(bonuses[3], (me) ? 0 : 1, 1, false, 0);
                    if (f == 1) {
                        addMessage(bonuses[3], (me) ? 0 : 1);
                    } else if (f == 0) {
                        addMessage(-1, 0);
                    }
                } else {f=1;}
                // The NPC is cleared and dirFlag moves to 1 only when addItem returned 1, or when
                // there was no reward to give.
                if (f==1) {
                    data.npcTypes[menuB.id] = -1; data.npcArgs[menuB.id] = -1;
                    setNpcState(bonuses[1], levelIndex, (byte)0);
                    if (actionFlags[0] > 1) {
                        bonusTimer = actionFlags[0]; menuIndex = actionFlags[1];
                        kills = 0;
                    }
                    if (actionFlags[0] == 2) {
                        // Only the last two decimal digits of bonuses[6] are kept, so 1207 gives
                        // 7.
                        lastEvent = 0; lastItemIndex = bonuses[6]%100;
                    }
                    dirFlag = 1;
                    if (levelIndex>34) {
                        canvas.showMessage(0, 60);
                    } else {
                        if (levelIndex!=1) updateStage();
                        canvas.showMessage(0, 7);
                    }
                } else if (f==0) {
                    if (mode==3) {script.step();}
                    canvas.showMessage(0, 6);
                }
            } else if (canvas.mode==2) {
                // applyEntry is first called with check set, so a failing entry shows message 55
                // before any item is consumed. The second call applies the entry.
                if (!applyEntry((byte)0, levelIndex, bonuses, actionFlags, true)) {
                    loadStage=0; canvas.showMessage(0, 55); return;
                }
                switch (actionFlags[0]) {
                    case 1: canvas.consumeItem(bonuses[6], actionFlags[1]); break;
                    case 2: bonusTimer = 0; menuIndex = 0; kills = 0; lastItemIndex = -1; break;
                }
                applyEntry((byte)0, levelIndex, bonuses, actionFlags, false);
                player.target = menuB;	dirFlag = 2;
                loadStage = 1;
            }
            if (levelIndex == 18 && dirFlag==2) {
                canvas.showMessage(0, 15);
            }
        } else if (type==1) {
            if (canvas.mode==1) {
                // New entries are accepted only while fewer than LANE_COUNT deck slots are filled.
                if (deckSize < LANE_COUNT) {
                    startEntry((byte)1, h, layerIds[h], cellRows[h]);
                } else canvas.showMessage(0, 70);
            } else if (canvas.mode==2) {
                if (!applyEntry((byte)1, h, layerIds[h], cellRows[h], true)) {
                    canvas.showMessage(0, 55);	return;
                }
                switch (cellRows[h][0]) {
                    case 1: if (layerIds[h][6] > -1) {
                        if (data.itemCodes[layerIds[h][6]] / 100000 == 1) {
                            canvas.removeBagItem(layerIds[h][6]);
                        } else canvas.consumeItem(layerIds[h][6], cellRows[h][1]);
                    } break;
                }
                applyEntry((byte)1, h, layerIds[h], cellRows[h], false);
                flagTable[h] = 2;
            }
        }
        menuB = null;
    }
    private void startEntry(byte type, byte h, int[] values, byte[] entryFlags) {
        if (checksum7!=GuardTable.values[7]) {return;}
        int f;
        if (values[3] > -1) {
            boolean me = values[3]/100000 == 1;
            f = canvas.addItem(values[3], (me) ? 0 : 1, 1, false, 0);
            if (f >= 1) {
                addMessage(values[3], (me) ? 0 : 1);
            } else if (f == 0) {
                addMessage(-1, 0);
            }
        } else f=1;
        // Only a result of exactly 1 adds the slot and clears the NPC, while 0 shows message 6.
        if (f==1) {
            addSlot(h, type);
            data.npcTypes[menuB.id] = -1; data.npcArgs[menuB.id] = -1;
            setNpcState(values[1], h, type);
            if (type==1) {
                flagTable[h] = 1;
            }
            canvas.showMessage(0, 7);
        } else if (f==0) {
            canvas.showMessage(0, 6);
        }
    }
}
