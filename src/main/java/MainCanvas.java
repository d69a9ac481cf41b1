import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable
{
    Image image;
    boolean paused = false;
    int cursor;
    byte keyState = 0;
    int tick = 0;
    byte resultFlag = 0;
    byte[] header = new byte[2];
    int entryCount = 40;
    int listSize = 10;
    int lastPicked = 0;
    int score = 0;
    int currentSlot;
    int[] countTable;
    int[] kinds;
    int[] slotFlags;
    int[] menuData;
    int[] itemIds;
    int[] itemCounts;
    int[] buffer = null;
    int[] levels;
    int[] counts;
    int loadedIndex = -1;
    int boxLeft;
    byte[] menuValues = new byte[14];
    Random random;
    MidiPlayer screen;
    GameScreen gameState;
    byte[] levelCounts;
    byte[] faceFlags;
    int[] slotIndex;
    int animTick;
    int animIndex;
    int animCount;
    int mode;
    Actor[] effects;
    public boolean loaded3 = false;
    String[] faceNames;
    int completion;
    byte difficulty;
    private static String fileBase;
    char[][][] charTiles;
    int[] frameDurations;
    // integrity values compared against GuardTable.values at the start of each method
    public static int checkSeed8 = 29812;
    public static int checkSeed10 = 52607;
    public static int checkSeed11 = 29832;
    public static int checkSeed12 = 32022;
    public static int checkSeed13 = 51607;
    
    /**
     * i below 100 loads talk script curr and sets mode to i. 100 or more loads face entry curr
     * into faceNames and faceFlags. curr outside 0..350 is ignored.
     */
    public void loadScript(final int i, final int curr) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        if (curr < 0 || curr > 350) {
            return;
        }
        System.gc();
        InputStream dis = null;
        try {
            final byte[] buf4 = new byte[4];
            if (i < 100) {
                this.mode = i;
                if (this.mode == 1 || this.mode == 2) {
                    this.gameState.savedArea = this.gameState.player.area;
                }
                if (this.gameState != null && this.gameState.phase == 3 && this.gameState.cutscene.playing) {
                    return;
                }
                // the archive starts with a table of 4-byte offsets, one per script
                dis = this.getClass().getResourceAsStream("/dat/talk.gtr");
                dis.skip(curr * 4);
                dis.read(buf4, 0, 4);
                dis.skip(ByteUtil.readInt(buf4, 0));
                dis.read(buf4, 0, 1);
                // Each speaker has 1 unsigned byte face slot, a 2-byte unsigned code and 1 byte
                // line count, then each line as a length byte plus UTF bytes. Counts and lengths
                // are read as signed bytes, so each must be at most 127.
                this.animCount = buf4[0];
                this.charTiles = new char[this.animCount][][];
                this.slotIndex = new int[this.animCount];
                this.levelCounts = new byte[this.animCount];
                this.effects = new Actor[this.animCount];
                this.frameDurations = new int[this.animCount];
                for (int i2 = 0; i2 < this.animCount; ++i2) {
                    dis.read(buf4, 0, 1);
                    this.slotIndex[i2] = ByteUtil.toUnsigned(buf4[0]);
                    if (curr == 29 && i2 == 5) {
                        this.slotIndex[i2] = 17;
                    }
                    dis.read(buf4, 0, 2);
                    // Codes above 60000 mark no level (-1). Otherwise the last digit is the level
                    // and the next three digits select the unit: 1234 gives level 4 and unit 123.
                    final int ii = ByteUtil.readUnsignedShort(buf4, 0);
                    if (ii > 60000) {
                        this.levelCounts[i2] = -1;
                    }
                    else {
                        this.levelCounts[i2] = (byte)(ii % 10);
                    }
                    if (this.mode > -1) {
                        this.effects[i2] = this.gameState.findUnitByChar(ii % 10000 / 10);
                    }
                    dis.read(buf4, 0, 1);
                    final byte end = buf4[0];
                    this.charTiles[i2] = new char[end][];
                    this.frameDurations[i2] = end;
                    for (int j = 0; j < end; ++j) {
                        dis.read(buf4, 0, 1);
                        String str = null;
                        final byte[] bs = new byte[buf4[0]];
                        dis.read(bs, 0, bs.length);
                        str = decodeUtf(bs, buf4[0]);
                        this.charTiles[i2][j] = new char[(str = str.trim()).length()];
                        str.getChars(0, str.length(), this.charTiles[i2][j], 0);
                    }
                }
                dis.close();
                // Nulling the stream keeps the finally block from closing it a second time.
                dis = null;
                byte[] bs = null;
                // A face is fetched only while its name slot is still null, so each face entry is
                // read once per faceNames array.
                if (this.mode > -1 || this.gameState.showFaces) {
                    for (int i2 = 0; i2 < this.animCount; ++i2) {
                        if (this.slotIndex[i2] > -1 && this.faceNames[this.slotIndex[i2]] == null) {
                            this.loadScript(100, this.slotIndex[i2]);
                        }
                    }
                }
                // Set only after a full read. An IOException leaves loaded3 unchanged and the
                // arrays partly filled.
                this.loaded3 = true;
                this.animTick = 0;
                this.animIndex = 0;
            }
            else {
                // A face record is a length byte, the name bytes, then one flag byte.
                dis = this.getClass().getResourceAsStream("/dat/face.gfr");
                dis.skip(curr * 4);
                dis.read(buf4, 0, 4);
                dis.skip(ByteUtil.readInt(buf4, 0));
                dis.read(buf4, 0, 1);
                final byte[] bs = new byte[buf4[0]];
                dis.read(bs, 0, buf4[0]);
                this.faceNames[curr] = decodeUtf(bs, buf4[0]);
                dis.read(buf4, 0, 1);
                this.faceFlags[curr] = buf4[0];
                dis.close();
                dis = null;
                final byte[] bs2 = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            }
            catch (Exception ex) {}
        }
        System.gc();
    }
    
    /**
     * Returns 0 when both arguments match, avoiding a modulo by zero. Otherwise >>> 1 makes the
     * dividend non-negative and the result lies in i .. i + |i - i0| - 1. randomRange(5, 10) gives
     * 5..9 and randomRange(10, 5) gives 10..14.
     */
    public int randomRange(final int i, final int i0) {
        if (checkSeed8 != GuardTable.values[8]) {
            return 0;
        }
        return (i == i0) ? 0 : (((this.random.nextInt() >>> 1) % (i - i0)) + i);
    }
    
    /**
     * r 1 loads the 14 settings bytes, or with no stored record writes defaults and saves them. r
     * 2 saves. Any r applies menuValues to the screen afterwards.
     */
    public final void settingsIo(final int r) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        switch (r) {
            case 1: {
                byte[] buf = ByteUtil.loadRecord(fileBase + ".mcf", -1, -1);
                if (buf != null) {
                    buf = ByteUtil.decrypt(buf);
                    // Assumes the decrypted record holds at least 14 bytes.
                    System.arraycopy(buf, 0, this.menuValues, 0, 14);
                    break;
                }
                // Entries 8..13 are the two markers of slots 0..2, so the defaults mark every slot
                // empty.
                this.menuValues[0] = 1;
                this.menuValues[1] = 1;
                this.menuValues[2] = 1;
                this.menuValues[3] = 1;
                this.menuValues[7] = 0;
                this.menuValues[8] = 0;
                this.menuValues[9] = 0;
                this.menuValues[10] = 0;
                this.menuValues[11] = 0;
                this.menuValues[12] = 0;
                this.menuValues[13] = 0;
                this.settingsIo(2);
                break;
            }
            case 2: {
                byte[] buf = ByteUtil.encrypt(this.menuValues);
                ByteUtil.saveRecord(fileBase + ".mcf", -1, -1, buf, 0, buf.length);
                break;
            }
        }
        this.screen.applySetting(this.menuValues);
    }
    
    public void saveSlot(final int i) {
        if (checkSeed12 != GuardTable.values[12]) {
            return;
        }
        int index = 0;
        int recordIndex = 0;
        byte[] buf = null;
        final String name = fileBase + ".s";
        // each slot keeps two copies of a record and writes the one not marked current
        if (this.menuValues[9 + this.currentSlot * 2] == 2) {
            recordIndex = 3;
        }
        else {
            recordIndex = 4;
        }
        // 13 header bytes plus 8 for lastPicked and score make the 21. 35 is five 7-byte entries,
        // 1 is the count byte, and 2 bytes stay unused. With entryCount 40 the record is 339
        // bytes.
        buf = new byte[21 + this.entryCount * 7 + 35 + 2 + 1];
        // i 0 saves the live header. Any other i saves the header cached in menuData for this
        // slot, eight ints per slot with element 0 as its loaded flag. i 2 stops there, writing
        // nothing and only marking the cached header loaded.
        if (i == 0) {
            buf[index++] = this.resultFlag;
            buf[index++] = this.header[0];
            buf[index++] = this.header[1];
            ByteUtil.writeInt(buf, index, this.gameState.player.posX);
            index += 4;
            ByteUtil.writeInt(buf, index, this.gameState.player.posY);
            index += 4;
            buf[index++] = this.difficulty;
            buf[index++] = this.gameState.facing;
        }
        else {
            buf[index++] = (byte)this.menuData[1 + this.currentSlot * 8];
            buf[index++] = (byte)this.menuData[2 + this.currentSlot * 8];
            buf[index++] = (byte)this.menuData[3 + this.currentSlot * 8];
            ByteUtil.writeInt(buf, index, this.menuData[4 + this.currentSlot * 8]);
            index += 4;
            ByteUtil.writeInt(buf, index, this.menuData[5 + this.currentSlot * 8]);
            index += 4;
            buf[index++] = (byte)this.menuData[6 + this.currentSlot * 8];
            buf[index++] = (byte)this.menuData[7 + this.currentSlot * 8];
            this.menuData[0 + this.currentSlot * 8] = 1;
            if (i == 2) {
                buf = null;
                buf = null;
                return;
            }
        }
        ByteUtil.writeInt(buf, index, this.lastPicked);
        index += 4;
        ByteUtil.writeInt(buf, index, this.score);
        index += 4;
        // Entries 0..4 of buffer, levels and counts are saved here and entries 5..7 by saveGame,
        // so those arrays need at least 8 elements.
        for (int j = 0; j < 5; ++j) {
            ByteUtil.writeInt(buf, index, this.buffer[j]);
            index += 4;
            buf[index++] = (byte)this.levels[j];
            // counts is read back as unsigned, so values round-trip only in 0..65535. levels and
            // kinds round-trip in -128..127.
            ByteUtil.writeShort(buf, index, this.counts[j]);
            index += 2;
        }
        // Stored as one signed byte and read back that way by loadSlot, so entryCount must stay
        // within 0..127 or the loaded arrays get a negative size.
        buf[index++] = (byte)this.entryCount;
        for (int j = 0; j < this.entryCount; ++j) {
            ByteUtil.writeInt(buf, index, this.countTable[j]);
            index += 4;
            buf[index++] = (byte)this.kinds[j];
            ByteUtil.writeShort(buf, index, this.slotFlags[j]);
            index += 2;
        }
        byte[] tmp = null;
        tmp = ByteUtil.encrypt(buf);
        ByteUtil.saveRecord(name, this.currentSlot, recordIndex, tmp, 0, tmp.length);
        tmp = null;
        tmp = null;
        // Only a full live save moves the main marker too, so a main copy written just before by
        // saveGame becomes the one readSlotBytes returns.
        if (i == 0) {
            if (this.menuValues[8 + this.currentSlot * 2] == 2) {
                this.menuValues[8 + this.currentSlot * 2] = 1;
            }
            else {
                this.menuValues[8 + this.currentSlot * 2] = 2;
            }
        }
        if (this.menuValues[9 + this.currentSlot * 2] == 2) {
            this.menuValues[9 + this.currentSlot * 2] = 1;
        }
        else {
            this.menuValues[9 + this.currentSlot * 2] = 2;
        }
        this.settingsIo(2);
    }
    
    public void saveGame() {
        if (checkSeed8 != GuardTable.values[8]) {
            return;
        }
        int recordIndex = 0;
        int index = 0;
        int offset = 0;
        byte[] buf = null;
        final String name = fileBase + ".s";
        // This writes the main copy (1 or 2) opposite the marker but does not flip menuValues[8 +
        // slot*2]. That flip happens in saveSlot(0) or writeSlotBytes, and until then
        // readSlotBytes still returns the previous copy.
        if (this.menuValues[8 + this.currentSlot * 2] == 2) {
            recordIndex = 1;
        }
        else {
            recordIndex = 2;
        }
        buf = null;
        // The size is exactly the bytes written below: 587 fixed, plus 5 per item, plus
        // extraBytes. With listSize 10 that is 637 + extraBytes.
        buf = new byte[516 + this.listSize * 5 + 3 + 20 + 21 + this.gameState.extraBytes + 5 + 12 + 9 + 1];
        ByteUtil.writeInt(buf, offset, this.completion);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.player.level);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.player.exp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.player.hp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.player.maxHp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.player.mp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.player.maxMp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.timers[0]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.timers[1]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.records[0]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.records[1]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.stepCount);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.battleCount);
        offset += 4;
        for (int j = 0; j < 3; ++j) {
            ByteUtil.writeInt(buf, offset, this.gameState.partyIds[j]);
            offset += 4;
        }
        for (int j = 0; j < 3; ++j) {
            ByteUtil.writeInt(buf, offset, this.gameState.partyExp[j]);
            offset += 4;
            buf[offset++] = (byte)this.gameState.partyLevels[j];
        }
        for (int j = 0; j < this.listSize; ++j) {
            ByteUtil.writeInt(buf, offset, this.itemIds[j]);
            offset += 4;
            buf[offset++] = (byte)this.itemCounts[j];
        }
        for (int j = 0; j < 2; ++j) {
            for (int j2 = 0; j2 < 15; ++j2) {
                ByteUtil.writeInt(buf, offset, this.gameState.skillTable[j][j2]);
                offset += 4;
            }
        }
        for (int j = 0; j < 40; ++j) {
            ByteUtil.writeInt(buf, offset, this.gameState.itemFlags[j]);
            offset += 4;
            ByteUtil.writeInt(buf, offset, this.gameState.itemValues[j]);
            offset += 4;
        }
        for (int j = 5; j < 8; ++j) {
            ByteUtil.writeInt(buf, offset, this.buffer[j]);
            offset += 4;
            buf[offset++] = (byte)this.levels[j];
            ByteUtil.writeShort(buf, offset, this.counts[j]);
            offset += 2;
        }
        for (int j = 0; j < 5; ++j) {
            buf[offset] = this.gameState.memberJobs[j];
            buf[offset + 1] = this.gameState.memberRanks[j];
            buf[offset + 2] = this.gameState.memberMoods[j];
            buf[offset + 3] = this.gameState.memberFlags[j];
            offset += 4;
        }
        // a block of extraBytes bytes is left zeroed here
        offset += this.gameState.extraBytes;
        for (int j = 0; j < 5; ++j) {
            buf[offset++] = this.gameState.chapterFlags[j];
        }
        ByteUtil.writeInt(buf, offset, this.gameState.playTime);
        offset += 4;
        buf[offset++] = this.gameState.weather;
        buf[offset++] = this.gameState.season;
        ByteUtil.writeInt(buf, offset, this.gameState.eventCounter);
        offset += 4;
        buf[offset++] = this.gameState.dayPhase;
        buf[offset++] = this.gameState.musicId;
        buf[offset++] = this.gameState.areaType;
        buf[offset++] = this.gameState.uiTheme;
        buf[offset++] = this.gameState.mapTheme;
        buf[offset++] = (byte)this.gameState.chapter;
        buf[offset++] = (byte)this.gameState.stage;
        ByteUtil.writeInt(buf, offset, this.gameState.bonus);
        offset += 4;
        buf[offset++] = this.keyState;
        byte[] tmp = null;
        tmp = ByteUtil.encrypt(buf);
        ByteUtil.saveRecord(name, this.currentSlot, recordIndex, tmp, 0, tmp.length);
        tmp = null;
        tmp = null;
        offset = 0;
        buf = null;
        // Stats go to a separate per-slot record in state.s with a single copy that is not
        // alternated. The field order 1, 7, 0, 5, 3, 2 is the stored order.
        buf = new byte[21];
        ByteUtil.writeInt(buf, offset, this.gameState.stats[1]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.stats[7]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.stats[0]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.stats[5]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameState.stats[3]);
        offset += 4;
        buf[offset++] = (byte)this.gameState.stats[2];
        tmp = ByteUtil.encrypt(buf);
        ByteUtil.saveRecord("state.s", this.currentSlot, -1, tmp, 0, tmp.length);
        tmp = null;
        tmp = null;
    }
    
    public boolean hasSaves() {
        if (checkSeed11 != GuardTable.values[11]) {
            return false;
        }
        int j = 0;
        for (int i = 0; i < 3; ++i) {
            if (this.menuValues[8 + i * 2] > 0) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isSlotUsed(final int i) {
        if (checkSeed12 != GuardTable.values[12]) {
            return false;
        }
        return this.menuValues[8 + i * 2] > 0;
    }
    
    /**
     * Reads only the cached header of each used slot and leaves currentSlot at 0 whatever it was
     * before.
     */
    public void restoreSlots() {
        if (checkSeed13 != GuardTable.values[13]) {
            return;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.isSlotUsed(i)) {
                this.currentSlot = i;
                this.loadSlot(2);
            }
        }
        this.currentSlot = 0;
    }
    
    public byte[] readSlotBytes(final int recordIndex) {
        if (checkSeed8 != GuardTable.values[8]) {
            return null;
        }
        byte[] buf = null;
        final String storeName = fileBase + ".s";
        int index = 0;
        // Indexes below 3 select the main copy (1 or 2) and others the buffer copy (3 or 4).
        // Marker 1 picks the lower one, matching what the writers leave behind.
        if (recordIndex < 3) {
            if (this.menuValues[8 + this.currentSlot * 2] == 1) {
                index = 1;
            }
            else {
                index = 2;
            }
        }
        else if (this.menuValues[9 + this.currentSlot * 2] == 1) {
            index = 3;
        }
        else {
            index = 4;
        }
        buf = ByteUtil.loadRecord(storeName, this.currentSlot, index);
        return ByteUtil.decrypt(buf);
    }
    
    public void writeSlotBytes(final int recordIndex, final byte[] buf) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        byte[] tmp = null;
        final String name = fileBase + ".s";
        int recordIndex2 = 0;
        boolean isBuffer = false;
        // Writing the main copy alone flips nothing. Writing the buffer copy flips both markers
        // and saves settings. To update both, write the main copy first.
        if (recordIndex < 3) {
            if (this.menuValues[8 + this.currentSlot * 2] == 2) {
                recordIndex2 = 1;
            }
            else {
                recordIndex2 = 2;
            }
        }
        else {
            isBuffer = true;
            if (this.menuValues[9 + this.currentSlot * 2] == 2) {
                recordIndex2 = 3;
            }
            else {
                recordIndex2 = 4;
            }
        }
        tmp = ByteUtil.encrypt(buf);
        ByteUtil.saveRecord(name, this.currentSlot, recordIndex2, tmp, 0, tmp.length);
        tmp = null;
        if (isBuffer) {
            if (this.menuValues[8 + this.currentSlot * 2] == 2) {
                this.menuValues[8 + this.currentSlot * 2] = 1;
            }
            else {
                this.menuValues[8 + this.currentSlot * 2] = 2;
            }
            if (this.menuValues[9 + this.currentSlot * 2] == 2) {
                this.menuValues[9 + this.currentSlot * 2] = 1;
            }
            else {
                this.menuValues[9 + this.currentSlot * 2] = 2;
            }
            this.settingsIo(2);
        }
    }
    
    /**
     * Only the markers and the cached flag are reset. The stored records stay, and isSlotUsed then
     * reports the slot free.
     */
    public void clearSlot() {
        if (checkSeed12 != GuardTable.values[12]) {
            return;
        }
        this.menuValues[8 + this.currentSlot * 2] = 0;
        this.menuValues[9 + this.currentSlot * 2] = 0;
        this.settingsIo(2);
        this.menuData[0 + this.currentSlot * 8] = 0;
    }
    
    public void loadSlot(final int i) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        int index = 0;
        int recordIndex = 0;
        byte[] tmp = null;
        final String name = fileBase + ".s";
        int j = 0;
        // Reads the copy saveSlot last wrote: marker 1 follows a write to record 3, marker 2 a
        // write to record 4.
        if (this.menuValues[9 + this.currentSlot * 2] == 1) {
            recordIndex = 3;
        }
        else {
            recordIndex = 4;
        }
        tmp = ByteUtil.loadRecord(name, this.currentSlot, recordIndex);
        tmp = ByteUtil.decrypt(tmp);
        if (i == 0) {
            this.resultFlag = tmp[index++];
            this.header[0] = tmp[index++];
            this.header[1] = tmp[index++];
            this.gameState.player.posX = ByteUtil.readInt(tmp, index);
            index += 4;
            this.gameState.player.posY = ByteUtil.readInt(tmp, index);
            index += 4;
            this.difficulty = tmp[index++];
            this.gameState.facing = tmp[index++];
        }
        else {
            this.menuData[1 + this.currentSlot * 8] = tmp[index++];
            this.menuData[2 + this.currentSlot * 8] = tmp[index++];
            this.menuData[3 + this.currentSlot * 8] = tmp[index++];
            this.menuData[4 + this.currentSlot * 8] = ByteUtil.readInt(tmp, index);
            index += 4;
            this.menuData[5 + this.currentSlot * 8] = ByteUtil.readInt(tmp, index);
            index += 4;
            this.menuData[6 + this.currentSlot * 8] = tmp[index++];
            this.menuData[7 + this.currentSlot * 8] = tmp[index++];
            this.menuData[0 + this.currentSlot * 8] = 1;
            if (i == 2) {
                tmp = null;
                tmp = null;
                return;
            }
        }
        this.lastPicked = ByteUtil.readInt(tmp, index);
        index += 4;
        this.score = ByteUtil.readInt(tmp, index);
        index += 4;
        for (j = 0; j < 5; ++j) {
            this.buffer[j] = ByteUtil.readInt(tmp, index);
            index += 4;
            this.levels[j] = tmp[index++];
            this.counts[j] = ByteUtil.readUnsignedShort(tmp, index);
            index += 2;
        }
        this.entryCount = tmp[index++];
        this.clearSlots();
        // Tables are rebuilt at the stored length, so later saveSlot calls write that many
        // entries.
        this.countTable = new int[this.entryCount];
        this.kinds = new int[this.entryCount];
        this.slotFlags = new int[this.entryCount];
        for (j = 0; j < this.entryCount; ++j) {
            this.countTable[j] = ByteUtil.readInt(tmp, index);
            index += 4;
            this.kinds[j] = tmp[index++];
            this.slotFlags[j] = ByteUtil.readUnsignedShort(tmp, index);
            index += 2;
        }
        tmp = null;
        tmp = null;
    }
    
}
