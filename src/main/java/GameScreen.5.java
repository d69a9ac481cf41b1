import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {

    //~ Fields
    static final byte KIND_ONE = 1;
    static final byte CLASS_NONE = 0;
    static final byte CLASS_ARCHER = 3;
    static final byte ACTION_WAIT = 2;
    static final byte DIR_LEFT2 = -4;
    
    public static int checksum0 = 2577;
    public static int checksum1 = 40528;
    public static int checkKeyA = 29011;
    public static int checkSeedB = 21513;
    public static int checksum4 = 51607;
    public static int checksum5 = 20877;
    public static int checksum6 = 35450;
    public static int checksum7 = 43088;
    
    GameCanvas canvas;
    GameData data;
    
    boolean[] loadedFlags; byte loadStage = 0;
    int eventCode; byte levelIndex;
    byte[] flags = new byte[3];
    int entryTotal; boolean[] enabledFlags;
    int cellTotal; boolean hardMode = false;
    //~ 格子相关字段
    byte mapWidth; byte mapHeight;
    int cameraX; int cameraY;
    int lastX; int lastY;
    int minX; int minY;
    int maxX; int maxY;
    int offsetX2; int offsetY;
    byte[] edgeTop; byte[] edgeLeft;
    byte tileCount;
    byte[] baseLayer; byte[] baseTiles;
    byte[] tileFlags;
    byte[] attrHeaders[]; byte[] attrData[];
    //~ Image相关字段
    Image charImages[];
    Image layerImages[];
    Image cellImages[]; Image fillImages[];
    Image images[];
    //~ 角色图层相关
    byte[][] animFrames;
    byte[][] animData;
    //~ Unit相关字段
    Unit[] enemies; int enemyCount;
    Unit[] npcs; int npcCount;
    int cursor2;
    //~ Effect相关字段
    Actor player;
    Effect[] effects;
    int fxState = -1;
    int attackRange = 0; int cursorX2; int cursorY2;
    int cooldown = -1;
    int kills; boolean comboHit = false;
    int[] ammoValues; int[] chestIds;
    boolean idle; int tick;


    //~ Methods
    public void buildCellFlags(int mapId) {
        // Each method first compares one static field with an entry of GuardTable.values and returns
        // with no side effects when they differ; loadAnimFrames then reports 0 frames loaded.
        if (GameScreen.checksum6 != GuardTable.values[6])
            return;
        
        // offset is the next free animation slot, starting from data.offsets[2]; each load
        // advances it by the number of entries the file held.
        int loaded = 0; int offset = this.data.offsets[2]; int index = 0;
        int kindCode = 0; int typeCode = 0;
        // This must run first: it sets objectCount and monsterCount and allocates the record
        // arrays that the loops below read.
        this.loadMapData(mapId);
        
        // All entryTotal flags are cleared first, so only the objects of this map leave flags set.
        for (index = 0; index < this.entryTotal; ++index) {
            this.enabledFlags[index] = false;
        }
        
        for (index = 0; index < this.data.objectCount; ++index) {
            kindCode = this.data.objects[index][5]; typeCode = this.data.objects[index][9];
            
            // Fixed indices up to 98 are set here, so enabledFlags needs at least 99 entries.
            if (kindCode == 2) {
                this.enabledFlags[81] = true;
            }
            
            if (kindCode == 3) {
                this.enabledFlags[95] = true;
            }
            
            if (typeCode >= 10 && typeCode <= 17) {
                this.enabledFlags[80] = true;
            }
            
            if (typeCode == 16) {
                this.enabledFlags[98] = true;
                this.enabledFlags[87] = true;
                this.enabledFlags[88] = true;
            }
            
            // Slot starts are stored as bytes, so a start above 127 wraps negative (130 is stored
            // as -126).
            this.data.offsets[index + 2] = (byte) offset;
            loaded = this.loadAnimFrames(this.data.objects[index][0], offset);
            offset += loaded;
        }
        
        for (index = 0; index < this.data.monsterCount; ++index) {
            // Monster starts follow the object starts: with 3 objects, monster 0's start goes to
            // offsets[5].
            this.data.offsets[index + 2 + this.data.objectCount] = (byte) offset;
            kindCode = this.data.monsterRecords[index][0]; typeCode = this.data.monsterRecords[index][4];
            
            // Type 40 loads file 49 when its kind is 49, else file 56; type 41 loads 49 once
            // completion passes 90, else 80.
            if (typeCode == 40) {
                if (kindCode == 49) {
                    offset += this.loadAnimFrames(49, offset);
                }
                else {
                    offset += this.loadAnimFrames(56, offset);
                }
            }
            else if (typeCode == 41) {
                if( this.canvas.completion > 90) {
                    offset += this.loadAnimFrames(49, offset);
                }
                else {
                    offset += this.loadAnimFrames( 80, offset);
                }
            }
            else {
                offset += this.loadAnimFrames( this.data.monsterRecords[index][0], offset);
            }
        }

        this.refreshSprites();
        // loadedFlags is read up to index 101, so it needs at least 102 entries.
        if (this.loadedFlags[99] || this.loadedFlags[100] || this.loadedFlags[101]) {
            this.eventCode += 100;
        }

    }
    
    public void loadMapData(int mapId) {
        if (GameScreen.checksum0 != GuardTable.values[0])
            return;
        
        InputStream stream = null;
        
        try {
            this.data.clearLists();
            byte[] buffer = new byte[4];
            // The file is chosen from the mapId as passed: 0 to 999 read m0.tmn, 1000 to 1999 read
            // m1.tmn. The remapping below only changes which record is read.
            String path = "/dat/m/m" + mapId / 1000 + ".tmn";
            // several maps share the data block of another map
            if (mapId != 0 && mapId != 1 && mapId != 5 && mapId != 54 && mapId != 8 && mapId != 21 && mapId != 30) {
                if (mapId != 47 && mapId != 49 && mapId != 50) {
                    if (mapId == 35 || mapId == 39) {
                        mapId = 35;
                    }
                }
                else {
                    mapId = 50;
                }
            }
            else {
                mapId = 0;
            }

            stream = this.getClass().getResourceAsStream(path);
            // Layout: a 4-byte firstId, a 4-byte entryCount, entryCount 4-byte skip distances,
            // then the map records.
            stream.read(buffer, 0, 4);
            int firstId = ByteUtil.readInt(buffer, 0);
            stream.read(buffer, 0, 4);
            int entryCount = ByteUtil.readInt(buffer, 0);
            byte[] entryOffsets = new byte[entryCount * 4];
            stream.read(entryOffsets, 0, entryCount * 4);
            // Skips are measured from the end of the table. When mapId is firstId or lower,
            // nothing is skipped and the first record is read; firstId 10 and mapId 12 give index
            // 1, the second distance.
            int index = mapId - firstId - 1;
            if (index > -1) {
                stream.skip(ByteUtil.readInt(entryOffsets, index * 4));
            }

            byte[] ids = null;
            stream.read(buffer, 0, 1);
            // Each count is one signed byte, so a section holds at most 127 records; a byte of 128
            // or more reads negative and the section is left empty.
            this.data.objectCount = buffer[0];
            if (this.data.objectCount > 0) {
                ids = new byte[buffer[0] * 2];
                stream.read(ids, 0, buffer[0] * 2);
                this.data.labels = new String[buffer[0]];
                this.data.objects = new byte[buffer[0]][10];
                this.data.stateA = new int[buffer[0]];
                this.data.stateB = new int[buffer[0]];
                this.data.stateC = new int[buffer[0]];

                for (index = 0; index < buffer[0]; ++index) {
                    this.canvas.loadData(0, ByteUtil.readUnsignedShort(ids, index * 2), index, 0);
                }
            }

            stream.read(buffer, 0, 1);
            this.enemyCount = buffer[0];
            // With a count of zero the previous array is kept, but enemyCount 0 keeps it from
            // being used.
            if (this.enemyCount > 0) {
                this.enemies = new Unit[this.enemyCount];
            }

            for (index = 0; index < this.enemyCount; ++index) {
                this.enemies[index] = new Unit();
                // Each unit is 3 bytes: data index, column, row.
                stream.read(buffer, 0, 3);
                this.initSprite(this.enemies[index], (byte) index, buffer[0], buffer[1], buffer[2]);
            }

            ids = null;
            stream.read(buffer, 0, 1);
            this.data.monsterCount = buffer[0];
            if (this.data.monsterCount > 0) {
                ids = new byte[buffer[0] * 2];
                stream.read(ids, 0, buffer[0] * 2);
                this.data.monsterRecords = new byte[buffer[0]][6];
                this.data.monsterStates = new int[buffer[0]];
                this.data.monsterIds = new int[buffer[0]];
                this.data.monsterLinks = new byte[buffer[0]];
                this.data.monsterSlots = new byte[buffer[0]];

                for (index = 0; index < buffer[0]; ++index) {
                    this.data.monsterLinks[index] = -1;
                    this.data.monsterSlots[index] = -1;
                    this.data.monsterIds[index] = ByteUtil.readUnsignedShort(ids, index * 2);
                    this.canvas.loadData(1, this.data.monsterIds[index], index, 0);
                }
            }

            stream.read(buffer, 0, 1);
            this.npcCount = buffer[0];
            if (this.npcCount > 0) {
                this.npcs = new Unit[this.npcCount];
            }

            for (index = 0; index < this.npcCount; ++index) {
                this.npcs[index] = new Unit();
                stream.read(buffer, 0, 3);
                // Npc kinds start at 30 so initSprite takes its monster branch; enemy kinds must
                // stay below 30 to keep the two apart.
                this.initSprite(this.npcs[index], (byte) (index + 30), buffer[0], buffer[1], buffer[2]);
            }

            entryOffsets = null;
            stream.close();
            return;
        }
        catch (IOException e) {
            // On a read error the lists were already cleared and may be only partly filled.
            e.printStackTrace();
            return;
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception e) {
            }
        }
    }
    
    /**
     * File layout: a 4-byte entry count, that many 4-byte sizes, then the entries back to back,
     * each a 3-byte header and size minus 3 data bytes. A character file fills consecutive slots
     * from slot on; the effect file ef.ada fills only attrHeaders and attrData at slot.
     */
    public int loadAnimFrames(int charId, int slot) {
        if (GameScreen.checksum6 != GuardTable.values[6])
            return 0;
        
        InputStream stream = null;
        int count = 0;
        byte[] buffer = null;
        
        try {
            try {
                if (charId == -1) {
                    stream = this.getClass().getResourceAsStream("/dat/c/ef.ada");
                }
                else {
                    stream = this.getClass().getResourceAsStream(new StringBuffer().append("/dat/c/").append(charId).append(".ada").toString());
                }
                
                buffer = new byte[4];
                stream.read(buffer, 0, 4);
                count = ByteUtil.readInt(buffer, 0);
                int[] sizes = new int[count];
                
                for (int i = 0; i < count; ++i) {
                    stream.read(buffer, 0, 4);
                    sizes[i] = ByteUtil.readInt(buffer, 0);
                }
                
                if (charId == -1) {
                    int skipBytes = 0;
                    // map the effect slot to its entry in the shared effect file
                    int entry;
                    // Slots 2 to 6 map to entries 1 to 5, 37 to 44 to 6 to 13, 53 to 59 to 14 to
                    // 20, 66 to 22, 68 to 75 to 23 to 30, 80 to 31, 87 and 88 to 32 and 33, and 96
                    // on to 34 on; slot 40 gives entry 9.
                    if (slot == 0) {
                        entry = 0;
                    }
                    else if (slot < 7) {
                        entry = 1 + (slot - 2);
                    }
                    else if (slot < 45) {
                        entry = 6 + (slot - 37);
                    }
                    else if (slot < 60) {
                        entry = 14 + (slot - 53);
                    }
                    else if (slot == 66) {
                        entry = 22;
                    }
                    else if (slot < 76) {
                        entry = 23 + (slot - 68);
                    }
                    else if (slot == 80) {
                        entry = 31;
                    }
                    else if (slot < 89) {
                        entry = 32 + (slot - 87);
                    }
                    else {
                        entry = 34 + (slot - 96);
                    }
                    
                    // The entry starts after all earlier entries: with sizes 10, 20, 15, entry 2
                    // skips 30 bytes.
                    for (int i = 0; i < entry; ++i) {
                        skipBytes += sizes[i];
                    }
                    
                    stream.skip(skipBytes);
                    this.attrHeaders[slot] = new byte[3];
                    // Every entry must be at least 3 bytes, or the array size goes negative and
                    // allocation throws.
                    this.attrData[slot] = new byte[sizes[entry] - 3];
                    stream.read(this.attrHeaders[slot], 0, 3);
                    stream.read(this.attrData[slot], 0, sizes[entry] - 3);
                }
                else {
                    for (int i = 0; i < count; ++i) {
                        // The old arrays are dropped before the new ones are allocated, so their
                        // memory can be reclaimed first.
                        this.animFrames[i + slot] = null;
                        this.animData[i + slot] = null;
                        this.animFrames[i + slot] = new byte[3];
                        this.animData[i + slot] = new byte[sizes[i] - 3];
                        stream.read(this.animFrames[i + slot], 0, 3);
                        stream.read(this.animData[i + slot], 0, sizes[i] - 3);
                    }
                }
                
                stream.close();
                // Nulling the stream keeps the finally block from closing it again.
                stream = null;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        
        System.gc();
        // The count is the file's entry count, also for the effect file, where only one entry was
        // read; it is 0 if reading failed before the header.
        return count;
    }

    /**
     * Type -2 loads a whole file into one animation slot, type -1 into one effect slot; other
     * types load nothing. The first 3 bytes are the header, the rest the data, sized from
     * available().
     */
    public void loadResource(int type, String fileName, int slot, int extra) {
        if (GameScreen.checksum4 != GuardTable.values[4])
            return;
        
        InputStream stream = null;

        try {
            if (type == -2) {
                stream = this.getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(fileName).toString());
                this.animFrames[slot] = null;
                this.animData[slot] = null;
                // The collection runs between dropping the old slot arrays and allocating new
                // ones.
                System.gc();
                this.animFrames[slot] = new byte[3];
                this.animData[slot] = new byte[stream.available() - 3];
                stream.read(this.animFrames[slot], 0, 3);
                stream.read(this.animData[slot], 0, stream.available());
                stream.close();
                stream = null;
            }
            else if (type == -1) {
                stream = this.getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(fileName).toString());
                this.attrHeaders[slot] = new byte[3];
                this.attrData[slot] = new byte[stream.available() - 3];
                stream.read(this.attrHeaders[slot], 0, 3);
                stream.read(this.attrData[slot], 0, stream.available());
                stream.close();
                stream = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception e) {
            }

        }

        System.gc();
    }
    
    public void releaseBuffers() {
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;
        
        // Until these are reallocated, any load into animation slots throws a
        // NullPointerException.
        this.animFrames = (byte[][]) null;
        this.animData = (byte[][]) null;
        
    }
    
    /**
     * Kinds below 30 read data.objects, the rest read data.monsterRecords.
     */
    public void initSprite(Unit unit, byte kind, byte dataIndex, byte col, byte row) {
        if (GameScreen.checkKeyA != GuardTable.values[2])
            return;
        
        byte cap = 0;
        unit.dataIndex = dataIndex;
        unit.col = col;
        unit.homeCol = col;
        unit.row = row;
        unit.homeRow = row;
        unit.kind = kind;
        byte type;
        if (kind < 30) {
            unit.sprite = unit.baseSprite = this.data.objects[unit.dataIndex][7];
            // hp comes from an unsigned byte (0 to 255), is raised to at least 1, and gains 60 at
            // difficulty 1 or more.
            unit.hp = ByteUtil.toUnsigned(this.data.objects[unit.dataIndex][3]);
            if (unit.hp <= 0) {
                unit.hp = 1;
            }
            
            if (this.canvas.difficulty >= 1) {
                unit.hp += 60;
            }
            
            if (unit.hp / 4 > 10) {
                cap = 10;
            }
            
            type = this.data.objects[unit.dataIndex][9];
            if (type >= 10 && type < 50) {
                // For types 10 to 49, hp 2 gives maxHp 15 × 65 = 975 and attack 2 × (11 + random).
                unit.maxHp = 3 * (5 + unit.hp * 30) * 5;

                unit.attack = 2 * (2 + unit.hp * 5 - unit.hp / 2 + this.canvas.randomRange(0, 10));
                unit.ready = false;
                if (type == 16) {
                    // Type 16 marks the cells left and right of the unit, so its column must be 1
                    // to mapWidth - 2 to stay in its own row.
                    this.baseTiles[unit.row * this.mapWidth + unit.col - 1] = 21;
                    this.baseTiles[unit.row * this.mapWidth + unit.col + 1] = 23;
                }
                if (this.flags[0] == 1) {
                    this.selectMenuItem(type, true);
                }
            }
            else {
                // With hp 2 this gives maxHp 65 and base attack 11.
                unit.maxHp = 5 + unit.hp * 30;
                unit.attack = 2 + unit.hp * 5 - unit.hp / 2;
                unit.attack += this.canvas.randomRange(0, unit.attack % 10);
                if (this.data.objects[unit.dataIndex][5] == KIND_ONE) {
                    unit.maxHp = unit.maxHp;
                    // Kind one raises attack by a third, 11 to 14, plus a random term below 10.
                    unit.attack = unit.attack * 4 / 3 + this.canvas.randomRange(0, unit.hp + 1) % 10;
                }
                
                if (type == 1) {
                    // Type 1 triples maxHp (65 to 195); type 2 cuts it to 90% (65 to 58) and
                    // doubles attack.
                    unit.maxHp += unit.maxHp * 2;
                }
                else if (type == 2) {
                    unit.maxHp = unit.maxHp * 9 / 10;
                    unit.attack *= 2;
                }
                else if (type == 4) {
                    unit.flying = true;
                }
            }
            
            if (unit.maxHp <= 0) {
                unit.maxHp = 1;
            }
            
            // When flags[2] is 1, object units are neither placed nor alive.
            if (this.flags[2] == KIND_ONE) {
                unit.alive = false;
                unit.ready = false;
            }
            else {
                if (type == 6) {
                    this.baseTiles[unit.row * this.mapWidth + unit.col - 1] = 41;
                    this.baseTiles[unit.row * this.mapWidth + unit.col + 1] = 43;
                }
                
                boolean place = true;
                // A unit still marked ready is not placed; its kind waits in pendingKind and it
                // starts not alive.
                if (unit.ready) {
                    unit.pendingKind = kind;
                    unit.alive = false;
                    place = false;
                }
                
                if (place) {
                    this.placeUnit(unit);
                }
            }
        }
        else {
            type = this.data.monsterRecords[unit.dataIndex][3];
            // Monster type 9 stays hidden until flags[2] reaches 3.
            if (type == 9 && this.flags[2] < 3) {
                unit.alive = false;
                unit.ready = false;
            }
            else {
                this.placeUnit(unit);
            }
        }

        // Every unit ends in state 2, including hidden ones.
        unit.state = 2;
    }
    
    /**
     * Puts the player on an accepted cell near its position, marks that cell 120 and keeps the
     * covered code in savedCell.
     */
    public void wanderMover(int spawnIndex) {
        if (GameScreen.checksum1 != GuardTable.values[1])   return;

        int startCol = 0;
        int startRow = 0;
        if (this.canvas.overlayVisible) {
            if (this.attackRange > 0) {
                // The spawn position is read from tileFlags triples (column, row, third byte) only
                // when the overlay is already visible; the first call only shows the overlay.
                this.player.col = this.tileFlags[spawnIndex * 3];
                this.player.row = this.tileFlags[spawnIndex * 3 + 1];
            }
        }
        else {
            this.canvas.overlayVisible = true;
        }

        if (this.levelIndex > 26) {
            this.hardMode = true;
        }

        this.player.baseSprite = this.player.sprite;
        this.player.frame = 0;
        this.player.stepCount = 0;
        this.player.timer = 0;
        this.cooldown = 0;
        this.player.lastDir = -1;
        startCol = this.player.col;
        startRow = this.player.row;

        // try random cells around the start until a free one is found
        while (true) {
            spawnIndex = this.player.row * this.mapWidth + this.player.col;
            // Only cell codes of -6 or lower are accepted for the player.
            if (this.baseTiles[spawnIndex] <= -6) {
                this.player.savedCell = this.baseTiles[spawnIndex];
                this.baseTiles[spawnIndex] = 120;
                this.computeDrawPos(this.player);
                return;
            }

            // Retries have no limit, so the loop ends only once an accepted cell lies within reach
            // of the start.
            this.player.col = startCol + this.canvas.randomRange(1, 6) - 3;
            this.player.row = startRow + this.canvas.randomRange(1, 6) - 3;
            
            // Clamping keeps the player off the outer ring of cells.
            if (this.player.col < 1) {
                this.player.col = 1;
            }
            else if (this.player.col > this.mapWidth - 2) {
                this.player.col = this.mapWidth - 2;
            }
            
            if (this.player.row < 1) {
                this.player.row = 1;
            }
            else if (this.player.row > this.mapHeight - 2) {
                this.player.row = this.mapHeight - 2;
            }
        }

    }

    public void computeDrawPos(Actor actor) {
        if (GameScreen.checksum7 != GuardTable.values[7])
            return;
        
        // Cells are 16 pixels; the point is the cell centre, 4 pixels lower: column 3, row 2 give
        // (56, 44).
        actor.drawX = actor.col * 16 + 8;
        actor.drawY = actor.row * 16 + 8 + 4;
    }
    
    public void centerCamera(int cursorX2, int cursorY2) {
        if (GameScreen.checksum5 != GuardTable.values[5])
            return;
        
        this.cursorX2 = cursorX2;
        this.cursorY2 = cursorY2;
        // The cursor cell goes to the screen centre: with panelWidth 176 and cursor column 8,
        // cameraX is (8 - 5) × 16 = 48.
        this.cameraX = (this.cursorX2 - this.canvas.panelWidth / 16 / 2) * 16;
        this.cameraY = (this.cursorY2 - this.canvas.baseY / 16 / 2) * 16;
        if (this.cameraX > this.mapWidth * 16 - this.canvas.panelWidth) {
            this.cameraX = this.mapWidth * 16 - this.canvas.panelWidth;
        }
        
        if (this.cameraY > this.mapHeight * 16 - this.canvas.baseY) {
            this.cameraY = this.mapHeight * 16 - this.canvas.baseY;
        }
        
        // The clamp to 0 comes last, so a map smaller than the panel pins the camera at 0.
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        
        this.updateScroll();
    }
    
    public void setPendingScene(int tick) {
        if (GameScreen.checkSeedB != GuardTable.values[3])
            return;
        
        this.idle = true;
        this.tick = tick;
        this.canvas.delay = 0;
    }
    
    public void swapCellCode(Actor actor, int fromCell, int toCell) {
        if (GameScreen.checksum0 != GuardTable.values[0])
            return;
        
        // The covered code is restored before toCell is saved, which keeps savedCell right even
        // when fromCell equals toCell.
        this.baseTiles[fromCell] = actor.savedCell;
        actor.savedCell = this.baseTiles[toCell];
        this.baseTiles[toCell] = actor.kind;
    }
    
    public void updateScroll() {
        if (GameScreen.checkKeyA != GuardTable.values[2])
            return;
        
        int oldMinX = this.minX;
        int oldMinY = this.minY;
        // lastX and lastY are the pixel offset inside the first visible cell; minX and minY are
        // that cell.
        this.lastX = this.cameraX % 16;
        this.lastY = this.cameraY % 16;
        this.minX = this.cameraX / 16;
        this.minY = this.cameraY / 16;
        if (this.minX < 0) {
            this.minX = 0;
        }
        
        if (this.minY < 0) {
            this.minY = 0;
        }
        
        this.maxX = this.minX + this.canvas.panelWidth / 16 + this.canvas.scrollOffsetX;
        this.maxY = this.minY + this.canvas.baseY / 16 + this.canvas.scrollOffsetY;
        byte width = this.mapWidth;
        byte height = this.mapHeight;
        if (this.maxX >= width) {
            this.maxX = width - 1;
        }
        
        if (this.maxY >= height) {
            this.maxY = height - 1;
        }
        
        // fxState goes from -1 to 1 on the first call, then 2 or 3 when the top row moves down or
        // up, else 4 or 5 when the left column moves right or left; with no change it stays as it
        // was.
        if (this.fxState == -1) {
            this.fxState = 1;
        }
        else if (oldMinY != this.minY) {
            if (oldMinY < this.minY) {
                this.fxState = 2;
            }
            else if (oldMinY == this.minY) {
                this.fxState = 0;
            }
            else {
                this.fxState = 3;
            }
        }
        else if (oldMinX != this.minX) {
            if (oldMinX < this.minX) {
                this.fxState = 4;
            }
            else if (oldMinX == this.minX) {
                this.fxState = 0;
            }
            else {
                this.fxState = 5;
            }
        }
        
    }
    
    public void drawTileLayer(int left, int top, int right, int bottom, int x, int y) {
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;
        
        byte tile = -1;
        byte prevLimit = 0;
        int srcX = 0;
        int srcY = 0;
        int part = 0;
        int col = 0;
        int row = 0;
        int sheet = 0;
        int overlay = 0;
        
        for (row = top; row <= bottom; ++row) {
            for (col = left; col <= right; ++col) {
                tile = this.baseLayer[row * this.mapWidth + col];
                if (tile > -1) {
                    prevLimit = 0;

                    // find the tile sheet that holds this tile index
                    for (part = 0; part < this.tileCount; ++part) {
                        if (tile < this.edgeLeft[part]) {
                            sheet = part;
                            srcX = (tile - prevLimit) % this.edgeTop[part] * 16;
                            srcY = (tile - prevLimit) / this.edgeTop[part] * 16;
                            break;
                        }

                        prevLimit = this.edgeLeft[part];
                    }
                    this.canvas.drawImageRegion( this.cellImages[sheet], (col - left) * 16 + x + this.offsetX2, (row - top) * 16 + y + this.offsetY, srcX, srcY, 16, 16, null);
                }
                else if ((this.canvas.completion >= 42 && this.canvas.completion <= 52) || ( this.canvas.completion >= 96 && this.canvas.completion <= 99)) {
                    this.canvas.drawImageRaw(this.fillImages[0], (col - left) * 16 + x + this.offsetX2, (row - top) * 16 + y + this.offsetY, null);
                } else {
                    this.canvas.drawImageRaw(this.images[3], (col - left) * 16 + x + this.offsetX2, (row - top) * 16 + y + this.offsetY, null);
                }

                overlay = this.baseTiles[row * this.mapWidth + col];
                // Cell codes 50 to 109 draw an overlay whose sheet and column come from rowTable
                // and colTable at code minus 50.
                if (overlay >= 50 && overlay < 110) {
                    this.canvas.drawImageRegion( this.layerImages[this.rowTable[overlay - 50]], (col - left) * 16 + x + this.offsetX2, (row - top) * 16 + y + this.offsetY, this.colTable[overlay - 50] * 16, 0, 16, 16, null);
                }
            }
        }

    }

    public void computeViewBounds(int seed, int limitA, int limitB) {
        if (GameScreen.checkSeedB != GuardTable.values[3])
            return;
        
        switch (limitB) {
            case 0: {
                int first = 0;
                int last = this.canvas.hotspotCount - 1;
                break;
            }
            case 1: {
                int first = 0;
                int last = 0;
                break;
            }
            case 2: {
                int first = this.canvas.cursor - 1;
                int last = 0;
                break;
            }
            case 3: {
                int first = 0;
                int last = 0;
                break;
            }
            default:
                break;
        }
    }


}
