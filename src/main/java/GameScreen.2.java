import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Every method shown starts by comparing a static checksum field with its GuardTable.values entry
 * and returns at once, with false or 0 where a value is due, when they differ.
 */
public class GameScreen implements Drawable
{
    int expertMode = 0;
    boolean active = false;
    private static final int ROW_LIMIT = 114;
    int frameCount;
    static final byte ACTION_WALK = 3;
    static final byte ACTION_RUN = 5;
    GameCanvas canvas;
    Image[][] tileImages;
    Image[] cellImages;
    Image[] images;
    byte[][] attrHeaders;
    byte[][] attrData;
    Image[] fillImages;
    byte[] flags = new byte[3];
    byte mapWidth;
    byte mapHeight;
    byte tileCount;
    byte[] baseLayer;
    byte[] baseTiles;
    byte[] tileFlags;
    int[] indexTableB;
    int[] conditionIds;
    int[] blockIds;
    byte[] edgeTop;
    byte[] edgeLeft;
    byte[] edgeRight;
    byte[] edgeBottom;
    int attackRange = 0;
    String levelName;
    int gridSize = 8;
    static final int tileSize = 16;
    int cameraX;
    int cameraY;
    static final byte ACTION_WAIT = 2;
    static final byte DIR_LEFT2 = -4;
    static final byte BLOCK_LIMIT = -6;
    GameData data;
    int cursor2;
    int anchorX;
    int anchorY;
    Unit[] npcs;
    byte[][] animFrames;
    byte[][] animData;
    static final byte ACTION_ATTACK = 4;
    Actor2[] monsters;
    Actor2[] effects;
    int maxSprites = 20;
    int entryTotal;
    boolean[] loadedFlags;
    boolean[] enabledFlags;
    CommandRunner combat;
    InventoryMenu cursor;
    static final byte DEFAULT_LIMIT = 40;
    Actor player;
    Actor menuB;
    Actor menuC;
    int idleTimer = 20;
    Actor2[] bullets;
    int[] messageTimers;
    String[] messages;
    byte bulletCap = 15;
    static final byte MODE_MENU = 1;
    static final byte LAST_TILE = 9;
    static final byte ACTION_SELECT = 2;
    static final byte CLASS_ARCHER = 3;
    int[][] stats = new int[2][];
    public int[] dirTable = { 2, -1, -1, 1, -1, -1 };
    int[] levels;
    int[] ammoCounts;
    int[] ammoValues;
    int[] cooldowns;
    int[] chestIds;
    int[] amounts;
    int[] bonuses;
    int cellTotal;
    int gold;
    int graceFrames;
    int lastBonus;
    int exp;
    int defense;
    int lastTile;
    byte[] inputBufferB;
    byte[] inputBufferA;
    byte[] dropCount;
    byte[] deckSlots;
    byte[] actionFlags;
    byte[] actionStates;
    byte[] saveSlots;
    byte dirFlag;
    byte levelIndex;
    byte deckSize;
    /**
     * Sizes four per-lane buffers; the reset loops in initGame count to a literal 5.
     */
    byte LANE_COUNT = 5;
    byte lastDirection;
    byte currentFrame;
    byte blinkTimer;
    byte blinkLimit;
    boolean debugGrid;
    boolean busy4;
    byte bonusTimer = 0;
    byte loadStage = 0;
    byte nextMove;
    int dropY;
    boolean paused = false;
    boolean hardMode = false;
    int[] hintTimers;
    int direction = -1;
    Image[] ballImages;
    int[] charIndices;
    int activeCount = 0;
    int animTick = 0;
    Image[] charImages;
    boolean eventShown;
    public static int checksum1 = 40528;
    public static int checkKeyA = 29011;
    public static int checksum4 = 51607;
    public static int checksum5 = 20877;
    public static int checksum6 = 35450;
    public static int checksum7 = 43088;

    public void spawnWave(final int n) {
        if (GameScreen.checksum5 != GuardTable.values[5]) {
            return;
        }
        int n2 = 0;
        // Starts a wave only when canvas.delay is a multiple of 100 and randomRange(0, 3) returns
        // 1.
        if (this.canvas.delay % 100 == 0 && this.canvas.randomRange(0, 3) == 1) {
            this.activeCount = this.canvas.randomRange(3, 5);
            if (n == 1) {
                final int randomRange = this.canvas.randomRange(1, 7);
                // With baseY 100 and a roll of 3: anchorY = cameraY + 10 + 30.
                this.anchorY = this.cameraY + (this.canvas.baseY + 5) / 10 + randomRange * this.canvas.baseY / 10;
                this.anchorX = this.cameraX - 20;
            }
            else if (n == 2) {
                final int randomRange2 = this.canvas.randomRange(1, 10);
                this.anchorY = this.cameraY + randomRange2 * this.canvas.baseY / 10;
                // The extra 43 is the width of the mode-2 frame drawn by drawSprites.
                this.anchorX = this.cameraX - 20 - 43;
            }
            while (n2 < this.activeCount) {
                // Only empty slots get a code; two rolls join as tens and units digits, e.g. 3 and
                // 2 give 32, and drawSprites reads the digits apart.
                if (this.charIndices[n2] == 0) {
                    if (n == 1) {
                        this.charIndices[n2] = this.canvas.randomRange(1, 5) * 10 + this.canvas.randomRange(1, 5);
                    }
                    else if (n == 2) {
                        this.charIndices[n2] = this.canvas.randomRange(1, 5) * 10 + this.canvas.randomRange(1, 2);
                    }
                }
                ++n2;
            }
            // Set whenever the timing check passes, even for a mode other than 1 or 2, which
            // changes neither anchor nor codes.
            this.eventShown = true;
        }
    }
    
    /**
     * Draws the activeCount sprites set up by spawnWave in screen space, anchor minus camera;
     * ballImages must hold at least activeCount images.
     */
    public void drawSprites(int n) {
        if (GameScreen.checksum6 != GuardTable.values[6]) {
            return;
        }
        // animTick advances on every call, even when ballImages is null, so offsets keep growing
        // with the number of calls.
        ++this.animTick;
        int i = 0;
        if (this.ballImages == null) {
            return;
        }
        while (i < this.activeCount) {
            // Alternates two 22x23 frames at source x 0 and 22 every two ticks; each index shifts
            // 22 right and 22 up. Code 23 at tick 5: x offset 5*23/10*4 = 44, rise 5*3*4 = 60.
            if (n == 1) {
                if (this.animTick % 4 < 2) {
                    this.canvas.drawImageClipped(this.ballImages[i], this.anchorX - this.cameraX + this.animTick * this.charIndices[i] / 10 * 4 + i * 22, this.anchorY - this.cameraY - this.animTick * (this.charIndices[i] % 10) * 4 - i * 22, 0, 0, 22, 23);
                }
                else {
                    this.canvas.drawImageClipped(this.ballImages[i], this.anchorX - this.cameraX + this.animTick * this.charIndices[i] / 10 * 4 + i * 22, this.anchorY - this.cameraY - this.animTick * (this.charIndices[i] % 10) * 4 - i * 22, 22, 0, 22, 23);
                }
            }
            else if (n == 2) {
                this.canvas.drawImageClipped(this.ballImages[i], this.anchorX - this.cameraX + this.animTick * (this.charIndices[i] % 10) * 3 + this.charIndices[i] / 10 * 22, this.anchorY - this.cameraY - 30 - i * 10 + this.charIndices[i] % 10 * 22, 0, 0, 43, 17);
            }
            ++i;
        }
    }
    
    private void selectMenuItem(final int n, final boolean b) {
        if (GameScreen.checksum4 != GuardTable.values[4]) {
            return;
        }
        // -1 means no script; only item 16 picks one, 29 or 38 in hard mode, and without b the id
        // after it, 30 or 39.
        this.combat.key = -1;
        switch (n) {
            case 16: {
                if (this.hardMode) {
                    this.combat.key = 38;
                    break;
                }
                this.combat.key = 29;
                break;
            }
        }
        if (this.combat.key < 0) {
            return;
        }
        if (!b) {
            ++this.combat.key;
        }
        this.canvas.loadData(19, this.combat.key, 0, 1);
        // nextMove keeps its earlier value when the loaded script has no length.
        if (this.combat.length > 0) {
            if (b) {
                if (this.combat.key == 25) {
                    this.nextMove = 2;
                }
                else {
                    this.nextMove = 1;
                }
            }
            else {
                this.nextMove = 2;
            }
        }
    }
    
    public void loadLevel(final int n) {
        if (GameScreen.checksum1 != GuardTable.values[1]) {
            return;
        }
        InputStream resourceAsStream = null;
        try {
            try {
                final byte[] array = new byte[4];
                // The file opens with a 4-byte field that is read and dropped, then a 4-byte
                // count, then that many 4-byte offsets; the level records follow this table.
                resourceAsStream = this.getClass().getResourceAsStream("/dat/m/m.tmb");
                resourceAsStream.read(array, 0, 4);
                resourceAsStream.read(array, 0, 4);
                final int int1 = ByteUtil.readInt(array, 0);
                final byte[] array2 = new byte[int1 * 4];
                resourceAsStream.read(array2, 0, int1 * 4);
                // Maps the level number to a record index: the listed levels take 0 to 6, levels
                // 84 to 95 take 7 to 18 (level 90 gives 13), and 96 and above take 19.
                int n2 = 0;
                if (n == 5) {
                    n2 = 0;
                }
                else if (n == 8) {
                    n2 = 1;
                }
                else if (n == 21) {
                    n2 = 2;
                }
                else if (n == 30) {
                    n2 = 3;
                }
                else if (n == 31) {
                    n2 = 4;
                }
                else if (n == 35) {
                    n2 = 5;
                }
                else if (n == 39) {
                    n2 = 6;
                }
                else if (n < 96) {
                    n2 = 7 + (n - 84);
                }
                else {
                    n2 = 19;
                }
                // Record 0 starts right after the offset table, so it needs no skip; offset entry
                // k is the distance from there to record k+1, e.g. level 8 skips by entry 0.
                final int n3 = n2 - 1;
                byte[] array3 = null;
                if (n3 > -1) {
                    resourceAsStream.skip(ByteUtil.readInt(array2, n3 * 4));
                    array3 = null;
                }
                // One length byte, then that many bytes that are read only to move past them.
                resourceAsStream.read(array, 0, 1);
                final byte[] array4 = new byte[array[0]];
                resourceAsStream.read(array4, 0, array[0]);
                // Names sit eight to a row: level 21 uses row 2, column 5.
                this.levelName = this.levelNames[n / 8][n % 8];
                byte[] array5 = null;
                resourceAsStream.read(this.flags, 0, 3);
                // Width, height, edge-table length and entry count, each a signed byte, so values
                // above 127 arrive negative.
                resourceAsStream.read(array, 0, 4);
                this.mapWidth = array[0];
                this.mapHeight = array[1];
                this.tileCount = array[2];
                this.edgeTop = new byte[this.tileCount];
                this.edgeLeft = new byte[this.tileCount];
                this.edgeRight = new byte[this.tileCount];
                this.edgeBottom = new byte[this.tileCount];
                resourceAsStream.read(this.edgeTop, 0, this.edgeTop.length);
                resourceAsStream.read(this.edgeLeft, 0, this.edgeLeft.length);
                resourceAsStream.read(this.edgeRight, 0, this.edgeRight.length);
                resourceAsStream.read(this.edgeBottom, 0, this.edgeBottom.length);
                // Both buffers are allocated with 1800 bytes at the end of initGame, so initGame
                // must run first and mapWidth times mapHeight must not exceed 1800, e.g. 40 by 45.
                resourceAsStream.read(this.baseLayer, 0, this.mapWidth * this.mapHeight);
                resourceAsStream.read(this.baseTiles, 0, this.mapWidth * this.mapHeight);
                this.attackRange = array[3];
                // Each entry has three flag bytes, then three 4-byte ints read as blockIds,
                // conditionIds and indexTableB in that order; array6 is reused because all three
                // tables have the same size.
                this.tileFlags = new byte[this.attackRange * 3];
                resourceAsStream.read(this.tileFlags, 0, this.tileFlags.length);
                final byte[] array6 = new byte[this.attackRange * 4];
                resourceAsStream.read(array6, 0, array6.length);
                this.blockIds = new int[this.attackRange];
                for (int i = 0; i < this.attackRange; ++i) {
                    this.blockIds[i] = ByteUtil.readInt(array6, i * 4);
                }
                // per-level overrides of the links and flags read from the file
                switch (n) {
                    case 5: {
                        this.blockIds[0] = 85;
                        this.blockIds[1] = 84;
                        break;
                    }
                    case 8: {
                        this.blockIds[0] = -1;
                        this.blockIds[1] = 85;
                        this.blockIds[2] = 86;
                        this.tileFlags[8] = 2;
                        this.tileFlags[2] = -1;
                        break;
                    }
                    case 21: {
                        this.blockIds[0] = 86;
                        this.tileFlags[2] = 3;
                        this.tileFlags[5] = 0;
                        break;
                    }
                    case 35: {
                        this.blockIds[1] = 92;
                        break;
                    }
                    case 39: {
                        this.blockIds[1] = 93;
                        break;
                    }
                    case 76: {
                        this.blockIds[0] = 91;
                        break;
                    }
                    case 84: {
                        this.blockIds[0] = 5;
                        this.blockIds[1] = -1;
                        this.tileFlags[5] = -1;
                        break;
                    }
                    case 85: {
                        this.blockIds[0] = 8;
                        this.blockIds[1] = 5;
                        break;
                    }
                    case 86: {
                        this.blockIds[0] = -1;
                        this.blockIds[1] = -1;
                        this.blockIds[2] = 8;
                        this.blockIds[3] = 21;
                        this.tileFlags[8] = 2;
                        this.tileFlags[5] = -1;
                        this.tileFlags[2] = -1;
                        break;
                    }
                    case 89: {
                        this.blockIds[1] = -1;
                        this.tileFlags[5] = -1;
                        this.blockIds[2] = 30;
                        this.tileFlags[8] = 0;
                        break;
                    }
                    case 91: {
                        this.blockIds[0] = -1;
                        this.blockIds[1] = -1;
                        this.tileFlags[2] = -1;
                        this.tileFlags[5] = -1;
                        this.tileFlags[8] = 0;
                        break;
                    }
                    case 92: {
                        this.blockIds[0] = 35;
                        break;
                    }
                    case 93: {
                        this.blockIds[0] = 39;
                        this.blockIds[1] = 95;
                        this.tileFlags[5] = 0;
                        break;
                    }
                    case 95: {
                        this.blockIds[0] = 93;
                        break;
                    }
                    case 107: {
                        this.blockIds[0] = 88;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                resourceAsStream.read(array6, 0, array6.length);
                this.conditionIds = new int[this.attackRange];
                for (int j = 0; j < this.attackRange; ++j) {
                    this.conditionIds[j] = ByteUtil.readInt(array6, j * 4);
                }
                resourceAsStream.read(array6, 0, array6.length);
                this.indexTableB = new int[this.attackRange];
                for (int k = 0; k < this.attackRange; ++k) {
                    this.indexTableB[k] = ByteUtil.readInt(array6, k * 4);
                }
                // Counts of low and high image ids that follow; a count above 127 would be
                // negative and the array allocation would throw.
                resourceAsStream.read(array, 0, 2);
                array5 = null;
                // Frees unreferenced memory before each batch of image loads.
                System.gc();
                final byte[] array7 = new byte[array[0]];
                resourceAsStream.read(array7, 0, array7.length);
                for (int l = 0; l < array[0]; ++l) {
                    this.canvas.loadImages(14, "olow.ida", array7[l], array7[l]);
                }
                array5 = null;
                System.gc();
                final byte[] array8 = new byte[array[1]];
                resourceAsStream.read(array8, 0, array8.length);
                for (int n4 = 0; n4 < array[1]; ++n4) {
                    this.canvas.loadImages(15, "ohigh.ida", array8[n4], array8[n4]);
                }
                resourceAsStream.close();
                resourceAsStream = null;
                final byte[] array9 = null;
                array5 = null;
                System.gc();
            }
            finally {
                try {
                    if (resourceAsStream != null) {
                        resourceAsStream.close();
                    }
                }
                catch (final Exception ex) {}
            }
        }
        catch (final IOException ex2) {
            ex2.printStackTrace();
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (final Exception ex3) {}
        }
    }
    
    /**
     * b must be at least 30 and not 120, or actor stays null and the element lookup throws. Column
     * 3 of props maps 1 to 20, 2 to 21, 10 to 22 and anything else to -1; the result indexes
     * images.
     */
    public int mapTileIndex(final byte b) {
        if (GameScreen.checksum7 != GuardTable.values[7]) {
            return 0;
        }
        Actor actor = null;
        int n = -1;
        if (b != 120 && b >= 30) {
            actor = this.npcs[b - 30];
        }
        int n2 = this.data.props[actor.element][3];
        switch (n2) {
            case 1:
            case 2: {
                n2 += 19;
                break;
            }
            case 10: {
                n2 = 22;
                break;
            }
            default: {
                n2 = -1;
                break;
            }
        }
        return n2;
    }
    
    /**
     * Two passes: ground first, then images for cells 30 to 39, so those images lie over ground
     * already drawn around them.
     */
    public void drawMap() {
        if (GameScreen.checksum1 != GuardTable.values[1]) {
            return;
        }
        int n = 0;
        int i = 0;
        int n2 = -1;
        this.canvas.fillRectRaw(0, 0, this.mapWidth * this.canvas.cellSize, this.mapHeight * this.canvas.cellSize, 3223601, null);
        while (i < this.mapHeight) {
            int j = 0;
            while (j < this.mapWidth) {
                final byte b = this.baseTiles[i * this.mapWidth + j];
                // Cells of -1 and of 40 to 109 keep the fill colour; -27 to -7 use slice 0 of
                // fillImages[1] (skipped when completion is 90), all others slice 5, each slice
                // cellSize wide.
                if (b != -1 && (b < 40 || b >= 110)) {
                    if (b <= -7 && b >= -27) {
                        if (this.canvas.completion != 90) {
                            this.canvas.drawImageRegion(this.fillImages[1], j * this.canvas.cellSize, i * this.canvas.cellSize, 0 * this.canvas.cellSize, 0, this.canvas.cellSize, this.canvas.cellSize, null);
                        }
                    }
                    else {
                        this.canvas.drawImageRegion(this.fillImages[1], j * this.canvas.cellSize, i * this.canvas.cellSize, 5 * this.canvas.cellSize, 0, this.canvas.cellSize, this.canvas.cellSize, null);
                    }
                }
                ++j;
            }
            ++i;
        }
        for (int k = 0; k < this.mapHeight; ++k) {
            for (int l = 0; l < this.mapWidth; ++l) {
                final byte b2 = this.baseTiles[k * this.mapWidth + l];
                if (b2 >= 30 && b2 < 40) {
                    final int mapTileIndex = this.mapTileIndex(b2);
                    if (mapTileIndex < 0) {
                        this.canvas.drawImageRegion(this.fillImages[1], l * this.canvas.cellSize, k * this.canvas.cellSize, 2 * this.canvas.cellSize, 0, this.canvas.cellSize, this.canvas.cellSize, null);
                    }
                    else {
                        // Placed one cell up and left and one pixel down, so the image spans past
                        // its own cell.
                        this.canvas.drawImageRaw(this.images[mapTileIndex], (l - 1) * this.canvas.cellSize, (k - 1) * this.canvas.cellSize + 1, null);
                    }
                }
            }
        }
    }
    
    /**
     * True when any of the three ammoValues equals n.
     */
    public boolean containsLane(final int n) {
        if (GameScreen.checksum1 != GuardTable.values[1]) {
            return false;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.ammoValues[i] == n) {
                return true;
            }
        }
        return false;
    }
    
    public void initGame() {
        if (GameScreen.checksum7 != GuardTable.values[7]) {
            return;
        }
        int i = 0;
        this.player = new Actor();
        final Actor player = this.player;
        player.hp = 120;
        player.rank = 2;
        // The chained assignment gives maxHp, maxMp, mp and sp 100, while hp starts at 120.
        player.maxHp = (player.maxMp = (this.player.mp = (this.player.sp = 100)));
        player.element = 0;
        this.tileImages[0] = new Image[4];
        this.combat = new CommandRunner(this);
        (this.cursor = new InventoryMenu(this.canvas, this)).loadItemImages();
        this.menuB = null;
        this.menuC = null;
        this.messageTimers = new int[4];
        this.messages = new String[4];
        this.hintTimers = new int[3];
        for (int j = 0; j < 2; ++j) {
            this.stats[j] = new int[15];
        }
        this.canvas.allocateStats();
        this.ammoValues = new int[3];
        this.chestIds = new int[3];
        this.amounts = new int[3];
        this.ammoCounts = new int[40];
        this.levels = new int[40];
        this.inputBufferA = new byte[this.LANE_COUNT];
        this.inputBufferB = new byte[this.LANE_COUNT];
        this.dropCount = new byte[this.LANE_COUNT];
        this.deckSlots = new byte[this.LANE_COUNT];
        this.actionFlags = new byte[4];
        this.bonuses = new int[26];
        this.actionStates = new byte[5];
        this.canvas.loadData(17, 0, 0, 0);
        // Monster and bullet slots all hold objects with alive false; effect slots start null.
        this.monsters = new Actor2[this.maxSprites];
        for (int k = 0; k < this.maxSprites; ++k) {
            (this.monsters[k] = new Actor2()).alive = false;
            this.monsters[k].state = 0;
        }
        this.effects = new Actor2[5];
        for (int l = 0; l < this.effects.length; ++l) {
            this.effects[l] = null;
        }
        this.canvas.loadData(3, 0, 0, 0);
        // These four arrays are sized from entryTotal as it stands after the loadData(3, ...) call
        // above.
        this.loadedFlags = new boolean[this.entryTotal];
        this.enabledFlags = new boolean[this.entryTotal];
        this.attrHeaders = new byte[this.entryTotal][];
        this.attrData = new byte[this.entryTotal][];
        this.cooldowns = new int[12];
        for (int n = 0; n < 12; ++n) {
            this.cooldowns[n] = -1;
        }
        if (this.canvas.firstRun) {
            this.canvas.allocateSlots();
            if (this.canvas.difficulty == 0) {
                this.paused = false;
            }
            this.canvas.header[0] = 0;
            this.canvas.header[1] = 0;
            for (int n2 = 0; n2 < 8; ++n2) {
                this.canvas.ammoSlots[n2] = -1;
                this.canvas.levels[n2] = 0;
                this.canvas.counts[n2] = 0;
            }
            for (int n3 = 0; n3 < 3; ++n3) {
                // dirTable holds three values per resultFlag, so resultFlag must be 0 or 1: 0
                // gives 2, -1, -1 and 1 gives 1, -1, -1.
                this.ammoValues[n3] = this.dirTable[this.canvas.resultFlag * 3 + n3];
                this.chestIds[n3] = -1;
                this.amounts[n3] = 0;
                this.canvas.slotFlags[0] = 0;
            }
            // With expertFlag all 40 entries start at 10, but levels 0 to 23 are set to 1 further
            // down, so only 24 to 39 keep 10 there.
            for (int n4 = 0; n4 < 24; ++n4) {
                if (this.canvas.expertFlag) {
                    this.ammoCounts[n4] = 10;
                    this.levels[n4] = 10;
                }
                else {
                    this.ammoCounts[n4] = 0;
                    this.levels[n4] = 0;
                }
            }
            for (int n5 = 24; n5 < 40; ++n5) {
                if (this.canvas.expertFlag) {
                    this.ammoCounts[n5] = 10;
                    this.levels[n5] = 10;
                }
                else {
                    this.ammoCounts[n5] = 0;
                    this.levels[n5] = 0;
                }
            }
            this.chestIds[0] = -1;
            this.amounts[0] = 0;
            this.canvas.slotFlags[0] = 0;
            for (int n6 = 0; n6 < this.canvas.entryCount; ++n6) {
                this.canvas.countTable[n6] = -1;
                this.canvas.kinds[n6] = 0;
                this.canvas.slotFlags[n6] = 0;
            }
            for (int n7 = 0; n7 < this.canvas.listSize; ++n7) {
                this.canvas.itemIds[n7] = -1;
                this.canvas.itemCounts[n7] = 0;
            }
            for (int n8 = 0; n8 < 5; ++n8) {
                this.inputBufferA[n8] = -1;
                this.inputBufferB[n8] = -1;
            }
            for (int n9 = 0; n9 < 5; ++n9) {
                this.actionStates[n9] = 0;
            }
            this.cellTotal = 0;
            this.gold = 0;
            this.deckSize = 0;
            this.levelIndex = -1;
            this.dirFlag = 0;
            this.lastTile = -1;
            this.defense = -1;
            this.blinkLimit = 0;
            this.blinkTimer = 0;
            this.currentFrame = 0;
            this.lastDirection = 0;
            this.resetProgress(true);
            this.canvas.lastPicked = 0;
            this.chestIds[0] = 5;
            this.amounts[0] = 5;
            this.chestIds[1] = 11;
            this.amounts[1] = 3;
            this.chestIds[2] = 18;
            this.amounts[2] = 1;
            // Fills 18 countTable and kinds entries and 2 item entries, so those arrays need that
            // much room: kind 20 counts 2 to 11, kind 1 counts 22, 48, 74, 100, 126, then 20 and
            // 176, then one kind 99 entry of 25.
            if (this.canvas.startFlag) {
                this.canvas.lastPicked = 10030000;
                int n10 = 0;
                for (int n11 = 0; n11 < 10; ++n11) {
                    this.canvas.countTable[n10] = n11 + 2;
                    this.canvas.kinds[n10] = 20;
                    ++n10;
                }
                for (int n12 = 0; n12 < 5; ++n12) {
                    this.canvas.countTable[n10] = 22 + n12 * 26;
                    this.canvas.kinds[n10] = 1;
                    ++n10;
                }
                this.canvas.countTable[n10] = 20;
                this.canvas.kinds[n10] = 1;
                ++n10;
                this.canvas.countTable[n10] = 176;
                this.canvas.kinds[n10] = 1;
                ++n10;
                this.canvas.countTable[n10] = 25;
                this.canvas.kinds[n10] = 99;
                ++n10;
                int n13 = 0;
                this.canvas.itemIds[n13] = 182;
                this.canvas.itemCounts[n13] = 20;
                ++n13;
                this.canvas.itemIds[n13] = 183;
                this.canvas.itemCounts[n13] = 20;
                ++n13;
                if (this.canvas.loaded) {}
            }
            this.initRoster();
            for (int n14 = 0; n14 < 3; ++n14) {
                this.placeUnit(n14, 0, true, 0);
            }
            this.placeUnit(3, 0, true, 0);
            this.placeUnit(2, -1, false, 0);
            this.placeUnit(3, -1, false, 0);
            this.canvas.header[0] = 1;
            this.canvas.header[1] = 1;
            for (int n15 = 0; n15 < 24; ++n15) {
                this.levels[n15] = 1;
            }
            if (this.canvas.levelEnded) {
                this.buildMenu(false);
                this.paused = false;
                final Actor player2 = this.player;
                final int n16 = 85;
                player2.imageId = n16;
                player2.spriteId = n16;
                this.stats[0][0] += 255;
                this.stats[1][0] += 255;
                final int[] array = this.stats[0];
                final int n17 = 1;
                array[n17] += 200;
                final int[] array2 = this.stats[1];
                final int n18 = 1;
                array2[n18] += 200;
                this.canvas.header[0] = 2;
                this.canvas.header[1] = 1;
                for (int n19 = 0; n19 < 24; ++n19) {
                    this.levels[n19] = 1;
                }
            }
            this.animFrames = new byte[40][];
            this.animData = new byte[40][];
            for (int n20 = 0; n20 < 40; ++n20) {
                this.animFrames[n20] = null;
                this.animData[n20] = null;
            }
            this.data.limits[0] = 0;
            this.data.limits[1] = 20;
            for (int n23 = 0; n23 < 7; ++n23) {
                this.loadResource(-2, "h/" + n23 + ".ani", n23, 0);
            }
            this.loadResource(-2, "h/19.ani", 19, 0);
            this.canvas.resultFlag = 0;
            this.canvas.levelSelection = 0;
        }
        else {
            // A saved game takes its state from the canvas slots instead of the defaults; level
            // data is loaded only while levelIndex is below 35.
            this.canvas.loadSlot();
            this.canvas.loadSlot(0);
            for (int n24 = 0; n24 < 3; ++n24) {
                this.ammoValues[n24] = this.dirTable[this.canvas.resultFlag * 3 + n24];
            }
            for (int n25 = 0; n25 < 4; ++n25) {
                this.placeUnit(n25, 0, true, 0);
            }
            this.buildMenu(false);
            if (this.canvas.keyState == 1) {
                this.placeUnit(0, 0, true, 0);
                this.placeUnit(2, -1, false, 0);
                this.placeUnit(3, -1, false, 0);
            }
            this.animFrames = new byte[40][];
            this.animData = new byte[40][];
            this.data.limits[0] = 0;
            this.data.limits[1] = 20;
            while (i < 7) {
                this.loadResource(-2, "h/" + i + ".ani", i, 0);
                ++i;
            }
            this.loadResource(-2, "h/19.ani", 19, 0);
            if (this.levelIndex < 35) {
                this.canvas.loadData(16, this.levelIndex, 0, 0);
            }
        }
        this.canvas.difficulty = this.canvas.levelSelection;
        this.exp = 6;
        this.graceFrames = 0;
        this.lastBonus = 0;
        this.player.stepSize = 2;
        // With stepSize 2 this is 8 steps across a 16-pixel tile.
        this.gridSize = 16 / this.player.stepSize;
        this.saveSlots = new byte[2];
        this.saveSlots[0] = 0;
        this.saveSlots[1] = 0;
        this.bullets = new Actor2[this.bulletCap];
        for (int n26 = 0; n26 < this.bulletCap; ++n26) {
            (this.bullets[n26] = new Actor2()).alive = false;
        }
        // Runs after ammoValues is set in both branches, since it picks animations from them.
        this.loadAnimations();
        // limits[2] ends two above limits[1]: 22 with the 20 set above.
        this.data.limits[2] = this.data.limits[1];
        this.data.limits[2] += 2;
        this.setupLayout();
        // These fixed buffers bound the map loadLevel can read to 1800 cells.
        this.baseLayer = new byte[1800];
        this.baseTiles = new byte[1800];
    }
    
    /**
     * initGame loads animations 0 to 6 and 19; this covers 7 to 18. Animation n+7 loads when an
     * ammoValues entry equals n, and 8 loads when any entry is above -1, e.g. 2, -1, -1 loads 9
     * and 8. Null checks skip slots already filled.
     */
    public void loadAnimations() {
        if (GameScreen.checkKeyA != GuardTable.values[2]) {
            return;
        }
        for (int n = 0; n + 7 < 19; ++n) {
            final int n2 = n + 7;
            if (this.containsLane(n2 - 7)) {
                if (this.animFrames[n2] == null) {
                    this.loadResource(-2, "h/" + n2 + ".ani", n2, 0);
                }
            }
            else {
                for (int i = 0; i < 3; ++i) {
                    if (this.ammoValues[i] > -1 && this.animFrames[8] == null) {
                        this.loadResource(-2, "h/8.ani", 8, 0);
                    }
                }
            }
        }
        System.gc();
    }
}
