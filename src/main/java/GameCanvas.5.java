import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    Image image;

    private static String fileBase;

    boolean paused = false;

    byte keyState = 0;
    int tick = 0;
    byte[] header = new byte[2];
    int entryCount = 40;
    int listSize = 10;
    int currentSlot;

    int[] countTable;
    int[] kinds;
    int[] slotFlags;
    int[] menuData;
    int[] itemIds;
    int[] itemCounts;
    int[] menuItems;
    int[] menuCounts;
    int[] menuFlags;
    int[] buffer = null;
    int[] levels;
    int[] counts;

    int menuSize;

    String[] slotNames = {"存档 1", "存档 2", "存档 3"};
    String[] completionLabels = {"完成率: "};
    int menuCursor = -1;
    String[] messageLines;
    Image[] uiImages;

    public static final byte KEY_OK = -23;

    int centerX;
    int centerY;
    int panelWidth;
    int baseY;
    
    int frameDelay = 50;

    byte[] menuValues = new byte[14];
    GameMenu assets;
    GameScreen gameState;
    GameData itemTable;
    int selectedIndex = -1;
    int completion;

    byte[] spriteX;
    byte[] spriteY;
    byte[] spriteFrame;
    byte[] spriteId;

    // Integrity values; each method returns early when its value differs from GuardTable.values.
    public static int checkA = 0x7474;
    public static int checkSeed9 = 0xeb57;
    public static int checkSeed10 = 0xcd7f;
    public static int checkSeed11 = 0x7488;
    public static int checkB = 0x7d16;
    public static int checkC = 0xc997;

    public void loadSlot() {
        if (checkSeed11 != GuardTable.values[11]) {
            return;
        }
        int i = 0;
        int j = 0;
        int m = 0;
        int n = -1;
        String s = fileBase + ".s";
        int save_rms;
        // Slots sit two bytes apart in menuValues starting at index 8; a 1 there selects record 1,
        // anything else record 2.
        if (this.menuValues[8 + this.currentSlot * 2] == 1) {
            save_rms = 1;
        } else {
            save_rms = 2;
        }
        byte[] rms = null;
        rms = ByteUtil.loadRecord(s, this.currentSlot, save_rms);
        rms = ByteUtil.decrypt(rms);
        // Fields are read strictly in sequence, so the order and widths here must match whatever
        // wrote the record. Every int takes 4 bytes and every rms[m++] takes 1 signed byte
        // (-128..127).
        this.completion = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.player.selectedSlot = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.player.categoryLabels = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.player.stackAmount = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.player.amount = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.player.infoToggled = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.player.confirmed = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.counters[0] = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.counters[1] = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.maxHp[0] = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.maxHp[1] = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.cellTotal = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.gold = ByteUtil.readInt(rms, m);
        m = m + 4;
        // By this point m is 52: 13 ints of 4 bytes each.
        for (i = 0; i < 3; i++) {
            this.gameState.ammoValues[i] = ByteUtil.readInt(rms, m);
            m = m + 4;
        }
        for (i = 0; i < 3; i++) {
            this.gameState.chestIds[i] = ByteUtil.readInt(rms, m);
            m = m + 4;
            this.gameState.amounts[i] = rms[m++];
        }
        // The item lists are rebuilt at listSize length, so the record must hold listSize pairs of
        // int id plus byte count (10 × 5 = 50 bytes).
        this.clearItems();
        this.itemIds = new int[this.listSize];
        this.itemCounts = new int[this.listSize];
        for (i = 0; i < this.listSize; i++) {
            this.itemIds[i] = ByteUtil.readInt(rms, m);
            m = m + 4;
            this.itemCounts[i] = rms[m++];
        }
        for(i = 0;i < 2;i++){
            for(j = 0;j < 15;j++){
                this.gameState.stats[i][j] = ByteUtil.readInt(rms, m);
                m = m + 4;
            }
        }
        for (i = 0; i < 40; i++) {
            this.gameState.ammoCounts[i] = ByteUtil.readInt(rms, m);
            m = m + 4;
            this.gameState.levels[i] = ByteUtil.readInt(rms, m);
            m = m + 4;
        }
        // Only indices 5..7 come from the record; 0..4 keep their values. The three arrays must
        // already exist (see allocateStats), or this throws. Each entry is 7 bytes: int, signed
        // byte, unsigned short (0..65535).
        for (i = 5; i < 8; i++) {
            this.buffer[i] = ByteUtil.readInt(rms, m);
            m = m + 4;
            this.levels[i] = rms[m++];
            this.counts[i] = ByteUtil.readUnsignedShort(rms, m);
            m = m + 2;
        }
        // deckSize counts the entries whose inputBufferB is not negative, so -1 marks an empty
        // deck entry.
        this.gameState.deckSize = 0;
        for (i = 0; i < 5; i++) {
            this.gameState.inputBufferA[i] = rms[m];
            this.gameState.inputBufferB[i] = rms[m + 1];
            if (this.gameState.inputBufferB[i] > -1) {
                this.gameState.deckSize++;
            }
            this.gameState.dropCount[i] = rms[m+2];
            this.gameState.deckSlots[i] = rms[m+3];
            m = m + 4;
        }
        // Skips startHp bytes, so everything after this depends on startHp matching the value used
        // when the record was written. With listSize 10 and startHp 0, this point is byte 610.
        m = m + this.gameState.startHp;
        for (i = 0; i < 5; i++) {
            this.gameState.actionStates[i] = rms[m++];
        }
        this.gameState.defense = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.lastDirection = rms[m++];
        this.gameState.currentFrame = rms[m++];
        this.gameState.lastTile = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.gameState.blinkTimer = rms[m++];
        this.gameState.blinkLimit = rms[m++];
        this.gameState.dirFlag = rms[m++];
        this.gameState.bonusTimer = rms[m++];
        this.gameState.lastEvent = rms[m++];
        this.gameState.kills = rms[m++];
        this.gameState.menuIndex = rms[m++];
        this.gameState.lastItemIndex = ByteUtil.readInt(rms, m);
        m = m + 4;
        this.keyState = 0;
        rms = null;
        s = null;
        j = 0;
        String s2 = "state.s";
        // The second record is optional. When it is absent, cooldowns 0, 1, 2, 3, 5 and 7 become
        // -1, 4 and 6 are left unchanged, and flagE is not set.
        byte[] tmp = ByteUtil.loadRecord(s2, this.currentSlot, -1);
        if(tmp == null){
            this.gameState.cooldowns[0] = -1;
            this.gameState.cooldowns[1] = -1;
            this.gameState.cooldowns[2] = -1;
            this.gameState.cooldowns[3] = -1;
            this.gameState.cooldowns[5] = -1;
            this.gameState.cooldowns[7] = -1;
        } else {
            tmp = ByteUtil.decrypt(ByteUtil.loadRecord(s2, this.currentSlot, -1));
            // The read order here is 1, 7, 0, 5, 3 as ints, then 2 as one signed byte: 21 bytes in
            // all.
            this.gameState.cooldowns[1] = ByteUtil.readInt(tmp, j);
            j += 4;
            this.gameState.cooldowns[7] = ByteUtil.readInt(tmp, j);
            j += 4;
            this.gameState.cooldowns[0] = ByteUtil.readInt(tmp, j);
            j += 4;
            this.gameState.cooldowns[5] = ByteUtil.readInt(tmp, j);
            j += 4;
            this.gameState.cooldowns[3] = ByteUtil.readInt(tmp, j);
            j += 4;
            this.gameState.cooldowns[2] = tmp[j++];
            this.gameState.flagE = true;
        }
        tmp = null;
        s2 = null;
    }

    /**
     * Always replaces all five arrays with fresh zeroed ones: entryCount (40) for the slot arrays
     * and listSize (10) for the item arrays.
     */
    public void allocateSlots() {
        if (checkB != GuardTable.values[12]) {
            return;
        }
        this.clearSlots();
        this.clearItems();
        this.countTable = new int[this.entryCount];
        this.kinds = new int[this.entryCount];
        this.slotFlags = new int[this.entryCount];
        this.itemIds = new int[this.listSize];
        this.itemCounts = new int[this.listSize];
    }

    public void clearSlots() {
        if (checkA != GuardTable.values[8]) {
            return;
        }
        this.countTable = null;
        this.kinds = null;
        this.slotFlags = null;
    }

    public void clearItems() {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        this.itemIds = null;
        this.itemCounts = null;
    }

    /**
     * Allocates only when buffer is null, so stats already held survive repeated calls. All three
     * arrays are created together and cleared together in clearStats.
     */
    public void allocateStats() {
        if (checkSeed9 != GuardTable.values[9]) {
            return;
        }
        if (this.buffer == null) {
            this.buffer = new int[8];
            this.levels = new int[8];
            this.counts = new int[8];
        }
    }

    public void clearStats() {
        if (checkB != GuardTable.values[12]) {
            return;
        }
        this.buffer = null;
        this.levels = null;
        this.counts = null;
    }

    public void drawSlotItem(int i) {
        if (checkB != GuardTable.values[12]) {
            return;
        }
        // -1 marks an empty menu entry and draws nothing.
        if (this.menuItems[i] > -1) {
            this.loadData(10, this.menuItems[i], 0, 0);
        }
    }

    /**
     * Menu entries are item indices into itemTable.itemTypes. Types 1 and 3 are hidden unless
     * flag, type 2 is hidden unless flag2, and hidden entries are -1. Kinds outside 0..5 leave
     * menuItems and menuCounts null and menuFlags unchanged.
     */
    public void buildMenu(int kind, boolean flag, boolean flag2) {
        if (checkC != GuardTable.values[13]) {
            return;
        }
        int i = 0;
        int j = 0;
        this.menuItems = null;
        this.menuCounts = null;
        switch (kind) {
            // Kind 0 lists items 2..21.
            case 0:
                this.menuSize = 20;
                this.menuItems = new int[this.menuSize];
                this.menuCounts = new int[this.menuSize];
                this.menuFlags = new int[this.menuSize];
                for (i = 0; i < this.menuSize; i++) {
                    if (i < 20) {
                        this.menuItems[i] = 2 + i;
                        byte val = this.itemTable.itemTypes[this.menuItems[i]];
                        if(!flag && (val == 1 || val == 3)){
                            this.menuItems[i] = -1;
                        }
                        if(!flag2 && (val == 2)) {
                            this.menuItems[i] = -1;
                        }
                    } else {
                        this.menuItems[i] = -1;
                    }
                    this.menuCounts[i] = 0;
                    this.menuFlags[i] = 0;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // With flag set and flag2 clear the list has 30 entries, but only the first 28 can
                // hold items. Entries 28 and 29 are always -1.
                if(flag && !flag2){
                    this.menuSize = 30;
                } else {
                    this.menuSize = 20;
                }
                this.menuItems = new int[this.menuSize];
                this.menuCounts = new int[this.menuSize];
                this.menuFlags = new int[this.menuSize];
                for (i = 0; i < this.menuSize; i++) {
                    if (i < 28) {
                        // Each kind covers a block of 32 item indices (22, 54, 86, 118, 150). For
                        // example, kind 3 at i = 5 gives 91. The highest index used is 150 + 27 =
                        // 177, so itemTypes needs at least 178 entries.
                        if (kind == 1) {
                            this.menuItems[i] = 22 + i;
                        } else if (kind == 2) {
                            this.menuItems[i] = 54 + i;
                        } else if (kind == 3) {
                            this.menuItems[i] = 86 + i;
                        } else if (kind == 4) {
                            this.menuItems[i] = 118 + i;
                        } else if (kind == 5) {
                            this.menuItems[i] = 150 + i;
                        }
                        byte val = this.itemTable.itemTypes[this.menuItems[i]];
                        if(!flag && (val == 1 || val == 3)){
                            this.menuItems[i] = -1;
                        }
                        if(!flag2 && (val == 2)) {
                            this.menuItems[i] = -1;
                        }
                    } else {
                        this.menuItems[i] = -1;
                    }
                    this.menuCounts[i] = 0;
                    this.menuFlags[i] = 0;
                }
                break;
        }
    }

    /**
     * i is a percentage. The filled width is 69 × i / 100, multiplied first so that small values
     * are not truncated to 0; for example, 50 gives 34 of 69 pixels. Values above 100 overrun the
     * bar.
     */
    public void drawProgressBar(int i) {
        if (checkSeed9 != GuardTable.values[9]) {
            return;
        }
        fillScreen(0);
        setCursor(0, 0);
        int x = 22;
        int y = this.centerY/2;
        fillRectAt(x, y, 69, 45, 0xffffff);
        fillRectAt(x, y, 69 * i/100, 45, 0xc0504d);
        fillRectAt(x,21+y,70,3,0);
        fillRectAt(x+46,y,25,21,0);
        drawImageAt(uiImages[0], x, y);
        drawImageAt(uiImages[20], x, 24+y);
        drawText(new StringBuffer().append(i).append(" ").append("%").toString(),x+3,y+58+13,0xffff00);
    }

    public void drawSprite(int i, int x, int y) {
        if (checkSeed9 != GuardTable.values[9]) {
            return;
        }
        int v = 0;
        // Sprites 0..2 come from uiImages[0] and higher ones from uiImages[1]. The four sprite
        // arrays must have an entry for i.
        if (i > 2) {
            v = 1;
        }
        drawImageClipped(this.uiImages[v], x, y, this.spriteX[i], this.spriteY[i], this.spriteFrame[i], this.spriteId[i]);
    }

    /**
     * v is a slot index; -1 draws nothing. menuData holds 8 ints per slot: offset 0 == 1 marks a
     * used slot, 4 and 5 are the two levels shown, 6 picks image 14 or 15, and 7 is the completion
     * count.
     */
    public void drawSlotDetail(int v) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        int x = (this.panelWidth - 116) / 2;
        // 138 / 2 * 2 is still 138; the panel is centred vertically in baseY.
        int y = (this.baseY - 138/2*2) / 2;
        int off = 0;
        int maxNum = 26;
        if (v > -1) {
            this.drawRightText(this.slotNames[v], 1, y + 105 + 10 + 5, 0xf8c616);
            if (this.menuData[0 + v * 8] == 1) {
                this.drawText("\u795e\u5251 \u7b49\u7ea7 " + this.menuData[4 + v * 8], x + 14, y + 38, 0x82eef6);
				this.drawText("\u9b54\u5251 \u7b49\u7ea7 " + this.menuData[5 + v * 8], x + 14, y + 56, 0x82eef6);
                int num = this.menuData[7 + v * 8];
                // Counts above 26 are lowered by 8 before being scaled against 26. For example, 30
                // becomes 22, and 22 × 100 / 26 = 84%. A negative result shows as 0.
                if(num > 26) num = num - 8;
                this.drawText(this.completionLabels[0] + (num*100/maxNum<0?0:num*100/maxNum) + "%", x + 14 + 5, y + 76 + 4, 0xf58b83);
                if (this.menuData[6 + v * 8] == 0) {
                    this.drawImageAt(this.assets.images[0][14], this.centerX - this.assets.images[0][14].getWidth() / 2, y + 91 + 7);
                } else {
                    this.drawImageAt(this.assets.images[0][15], this.centerX - this.assets.images[0][15].getWidth() / 2, y + 91 + 7);
                }
            } else {
                this.drawRightText("\u7a7a\u4f4d", 0, y + 55, 0xff0000);
            }
            this.drawImageAt(this.uiImages[2], x + 32 - 2 - 8 * 2, y + 108 + 10 + 5);
            this.drawImageAt(this.uiImages[3], x + 41 * 2 + 8 * 2, y + 108 + 10 + 5);
        }
    }

    public void drawSlider(int x, int y, int current, int max) {
        if (checkA != GuardTable.values[8]) {
            return;
        }
        // Clamps the displayed maximum to at least 1, so a zero or negative max is shown as 1.
        if (max < 1) {
            max = 1;
        }
        this.drawNumber(this.uiImages[1], 74 + x, 48 + y, 5, 7, current, -1, -1);
        this.drawImageClipped(this.uiImages[1], 81 + x, 48 + y, 50, 0, 5, 7);
        this.drawNumber(this.uiImages[1], 88 + x, 48 + y, 5, 7, max, 1, -1);
    }

    public void drawPanel(int h) {
        if (checkC != GuardTable.values[13]) {
            return;
        }
        // The frame is 142 wide starting 71 left of centerX, so it is centred horizontally. It
        // grows by h and moves up by h / 2, so it stays vertically centred as more lines are
        // added.
        this.drawFrame(this.centerX - 66 - 5, this.centerY - 30 - h/2 ,142,70+h,0x181400,0xceba8c,0x2937);
    }

    public void drawFrame(int x, int y, int w, int h, int col1, int col2, int col3) {
        if (checkA != GuardTable.values[8]) {
            return;
        }
        // Fill first, then the two offset outlines and the inner outline, then the 7-pixel corner
        // images on top, so the corners cover the outline ends.
        this.fillRectAt(x + 1, y + 1, w - 2, h - 2, col3);
        this.drawRectAt(x + 2, y, w - 4, h, col1);
        this.drawRectAt(x + 1, y + 1, w - 2, h - 2, col2);
        this.drawRectAt(x, y + 2, w, h - 4, col1);
        this.drawImageAt(this.uiImages[16], x, y);
        this.drawImageAt(this.uiImages[17], x + w - 6 - 1, y);
        this.drawImageAt(this.uiImages[18], x, y + h - 6 - 1);
        this.drawImageAt(this.uiImages[19], x + w - 6 - 1, y + h - 6 - 1);
    }

    /**
     * messageLines must have at least 6 entries, and the first empty string ends the message. The
     * line count sets the panel growth (off 0, 55 or 100) and the starting y. Lines are 18 pixels
     * apart. When lines 0..4 are all non-empty, line 5 is drawn as well.
     */
    public void drawPrompt() {
        if (checkC != GuardTable.values[13]) {
            return;
        }
        int color = 0xceba8c;
        int off = 100;
        if (this.messageLines[2].length() == 0) {
            off = 0;
        } else if (this.messageLines[3].length() == 0 || this.messageLines[4].length() == 0) {
            off = 55;
        }
        color = 0xd2d2d2;
        this.drawPanel(off);
        if (this.messageLines[1].length() == 0) {
            this.drawRightText(this.messageLines[0], 0, this.centerY - 33 + 11 + 3 + 7 - 4, color);
        } else if (this.messageLines[2].length() == 0) {
            this.drawRightText(this.messageLines[0], 0, this.centerY - 33 + 11 + 3 - 4, color);
            this.drawRightText(this.messageLines[1], 0, this.centerY - 33 + 11 + 3 + 18 - 4, color);
        } else if (this.messageLines[3].length() == 0) {
            this.drawRightText(this.messageLines[0], 0, this.centerY - 33 + 11 + 3 + 7 - 15 - 4, color);
            this.drawRightText(this.messageLines[1], 0, this.centerY - 33 + 11 + 3 + 18 + 7 - 15 - 4, color);
            this.drawRightText(this.messageLines[2], 0, this.centerY - 33 + 11 + 3 + 36 + 7 - 15 - 4, color);
        } else if (this.messageLines[4].length() == 0) {
            this.drawRightText(this.messageLines[0], 0, this.centerY - 33 + 11 + 3 - 15 - 4, color);
            this.drawRightText(this.messageLines[1], 0, this.centerY - 33 + 11 + 3 + 18 - 15 - 4, color);
            this.drawRightText(this.messageLines[2], 0, this.centerY - 33 + 11 + 3 + 36 - 15 - 4, color);
            this.drawRightText(this.messageLines[3], 0, this.centerY - 33 + 11 + 3 + 54 - 15 - 4, color);
        } else {
            this.drawRightText(this.messageLines[0], 0, this.centerY - 33 + 11 + 3 - 30 - 4, color);
            this.drawRightText(this.messageLines[1], 0, this.centerY - 33 + 11 + 3 + 18 - 30 - 4, color);
            this.drawRightText(this.messageLines[2], 0, this.centerY - 33 + 11 + 3 + 36 - 30 - 4, color);
            this.drawRightText(this.messageLines[3], 0, this.centerY - 33 + 11 + 3 + 54 - 30 - 4, color);
            this.drawRightText(this.messageLines[4], 0, this.centerY - 33 + 11 + 3 + 72 - 30 - 4, color);
            this.drawRightText(this.messageLines[5], 0, this.centerY - 33 + 11 + 3 + 90 - 30 - 4, color);
        }
        // menuCursor 0 draws a single button. 1 and 2 draw two buttons and highlight the one
        // matching the cursor. 3 draws two labels only. Any other value, such as the initial -1,
        // draws no buttons.
        switch (this.menuCursor) {
            case 0:
                this.drawFramedRect(this.centerX - 20, this.centerY - 33 + 11 + 3 + 22 + 17 - 3 + off / 2 - 4 - 2, 40, 23, 0x991900, 0xdfd97b);
                this.drawRightText("\u786e\u8ba4", 1, this.centerY - 33 + 18 + 3 + 15 + 18 + off / 2 - 4 - 1, 0xffffff);
                break;
            case 1:
            case 2:
                // A null gameState falls back to the plain two-button layout.
                if (this.gameState != null) {
                    if (this.gameState.mode != 2) {
                        if (this.gameState.levelIndex == 18) {
                            this.drawFramedRect(this.centerX - 15 - 35, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, menuCursor == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawFramedRect(this.centerX - 15 + 15, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, menuCursor == 2 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawRightText("1.\u5929\u754c", -25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xFFFFFF);
                            this.drawRightText("2.\u9b54\u754c", 25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                        } else {
                            this.drawFramedRect(this.centerX - 15 - 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, menuCursor == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawFramedRect(this.centerX - 15 + 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, menuCursor == 2 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawRightText("\u662f", -25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                            this.drawRightText("\u5426", 25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                        }
                    } else {
                        // In mode 2, the wider pair of buttons is used once pageCount or
                        // scrollTick reaches 20 while the matching header byte is still 0.
                        if (this.gameState.player.pageCount >= 20 && header[0] == 0 || this.gameState.player.scrollTick >= 20 && header[1] == 0) {
                            this.drawFramedRect(this.centerX - 15 - 35 - 6, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 53, 23, menuCursor == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawFramedRect(this.centerX - 15 + 15 + 6, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 53, 23, menuCursor == 2 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawRightText("1.\u5a01\u529b", -28, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                            this.drawRightText("2.\u9b54\u6cd5", 33, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                        } else {
                            this.drawFramedRect(this.centerX - 15 - 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, menuCursor == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawFramedRect(this.centerX - 15 + 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, menuCursor == 2 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawRightText("\u662f", -25, this.centerY - 33 + 11 + 3 + 20 + 18 + off / 2 - 4 - 2, 0xffffff);
                            this.drawRightText("\u5426", 25, this.centerY - 33 + 11 + 3 + 20 + 18 + off / 2 - 4 - 2, 0xffffff);
                        }
                    }
                } else {
                    this.drawFramedRect(this.centerX - 15 - 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, menuCursor == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                    this.drawFramedRect(this.centerX - 15 + 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, menuCursor == 2 ? 0x991900 : 0x2937, 0xdfd97b);
                    this.drawRightText("\u662f", -25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                    this.drawRightText("\u5426", 25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                }
                break;
            case 3:
                this.drawRightText("\u73b0\u5728\u6570", -25, this.centerY - 38 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                this.drawRightText("\u6700\u5927\u6570", 25, this.centerY - 38 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                break;
        }
    }
}
