import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable
{
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    int shakeX = 0;
    int shakeY = 0;
    boolean running = false;
    Image exchImages[];
    boolean exchanging = false;
    private static final int FIELD_HEIGHT = 114;
    private static final int FIELD_TEXT_Y = 112;
    private static final byte FRAME = 12;
    private static final byte SPEED = 10;
    /**
     * rowTable and colTable are read in pairs and both hold 57 entries. Index i maps to row
     * rowTable[i] and column colTable[i]; for example, index 13 is row 2, column 0.
     */
    byte rowTable[] = {
        0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 
        1, 1, 1, 2, 2, 3, 3, 3, 3, 3, 
        3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 
        5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 
        6, 6, 6, 6, 7, 7, 7, 8, 8, 8, 
        9, 9, 9, 10, 10, 10, 11
    };
    byte colTable[] = {
        0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 
        3, 4, 5, 0, 1, 0, 1, 2, 3, 4, 
        5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 
        0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 
        4, 5, 6, 7, 0, 1, 2, 0, 1, 2, 
        0, 1, 2, 0, 1, 2, 0
    };
    /**
     * offsetX3 and offsetY2 both hold 10 entries.
     */
    byte offsetX3[] = {
        -16, -16, 0, 0, -8, 0, 0, -8, 0, 0
    };
    byte offsetY2[] = {
        -48, -48, 0, -32, -32, -16, -48, -32, -48, 0
    };
    int frameCounter = 0;
    boolean shaking = false;
    boolean fading = false;
    int targetX;
    int targetY;
    int phase;
    int cameraMode;
    int cameraTimer;
    static int globalTick;
    static final byte STATE_IDLE = 1;
    static final byte STATE_WALK = 2;
    static final byte STATE_RUN = 3;
    static final byte STATE_ATTACK = 4;
    static final byte STATE_CAST = 5;
    static final byte STATE_DEAD = 8;
    static final byte STATE_SPAWN = 9;
    static final byte STATE_WAIT = 10;
    static final byte STATE_FALL = 11;
    static final byte STATE_EXIT = 12;
    byte state;
    GameCanvas canvas;
    Image tileImages[][];
    Image cellImages[];
    Image layerImages[];
    Image effectImages[];
    Image digitImages[];
    Image images[];
    Image frames[];
    Image portraitImages[];
    Image gateImages[][];
    byte layerData[][];
    byte layerFlags[][];
    Image backgroundImage;
    Image fillImages[];
    boolean mapLoaded;
    int mapIndex;
    byte flags[] = new byte[3];
    byte mapWidth;
    byte mapHeight;
    byte tileCount;
    byte tileTypes[];
    byte tileProps[];
    byte tileFlags[];
    int indexTableB[];
    int conditionIds[];
    int blockIds[];
    int mapPixelWidth;
    int mapPixelHeight;
    int scrollMaxX;
    int scrollMaxY;
    int scrollX;
    int scrollY;
    int offsetX2;
    int offsetY;
    byte attrHeaders[];
    byte attrData[];
    byte baseLayer[];
    byte baseTiles[];
    int tileFrame = 0;
    String levelName;
    int gridSize = 8;
    /**
     * Map pixel sizes in resetLevel use the literal 16, which must stay equal to this value.
     */
    static final int tileSize = 16;
    static final byte NO_VALUE = -1;
    int cursorX;
    int cursorY;
    int lastItemIndex = -1;
    byte fadeMode = 0;
    static final byte FADE_NONE = 0;
    static final byte FADE_IN = 1;
    static final byte FADE_OUT = 2;
    static final byte FADE_HOLD = 3;
    static final byte DIR_DOWN = 0;
    static final byte DIR_LEFT = 1;
    static final byte DIR_RIGHT = 2;
    static final byte DIR_UP = 3;
    static final byte DIR_DOWN_LEFT = 4;
    static final byte DIR_UP_RIGHT = 5;
    static final byte KEY_UP = -1;
    static final byte KEY_DOWN = -2;
    static final byte KEY_LEFT = -3;
    static final byte KEY_RIGHT = -4;
    static final byte KEY_FIRE = -5;
    static final byte KEY_SOFT_LEFT = -6;
    static final byte KEY_SOFT_RIGHT = -7;
    static final byte KEY_BACK = -27;
    ItemTable data;
    int enemyCount;
    Unit enemies[];
    int npcCount;
    int activeEnemy;
    int spawnX;
    int spawnY;
    int spawnTimer;
    Unit npcs[];
    static final byte SLOT_COUNT = 40;
    byte animFrames[][];
    byte animData[][];
    static final byte MODE_PLAY = 0;
    static final byte MODE_TALK = 1;
    static final byte MODE_SHOP = 2;
    static final byte MODE_MENU = 3;
    static final byte MODE_EVENT = 4;
    static final byte MODE_OVER = 5;
    int flashCount;
    int exchangeTimer;
    int exchangeStep;
    boolean levelClear;
    boolean bossBattle;
    Actor2 monsters[];
    Actor2 effects[];
    byte imageIndex[];
    int entryTotal = 0;
    int maxSprites = 20;
    int effectCount;
    boolean loadedFlags[];
    boolean enabledFlags[];
    int actionDelay;
    int actionTimer;
    CommandPanel panel;
    InventoryMenu inventoryMenu;
    static final byte TIMER_MAX = 120;
    static final byte TIMER_HIGH = 110;
    static final byte TIMER_MID = 50;
    static final byte TIMER_LOW = 40;
    static final byte TIMER_SHORT = 30;
    static final byte TIMER_MIN = 20;
    static final byte TIMER_NONE = 0;
    static final byte MENU_ITEM_HEIGHT = 28;
    static final byte MENU_ITEM_WIDTH = 36;
    static final byte SIDE_PLAYER = 0;
    static final byte SIDE_ENEMY = 1;
    static final byte MAX_PARTY = 7;
    Actor player;
    Actor menuB;
    Actor menuC;
    int kills = 0;
    int menuIndex = 0;
    int menuTimer = 20;
    int menuScroll = 0;
    int selectedItem = -1;
    int itemCount;
    Actor2 bullets[];
    int messageTimers[];
    String messages[];
    byte bulletCap = 15;
    int gold = 0;
    int maxHp[] = new int[2];
    int hp[] = new int[2];
    int counters[] = new int[2];
    byte reach;
    static final byte ACT_NONE = 0;
    static final byte ACT_MOVE = 1;
    static final byte ACT_ATTACK = 2;
    static final byte ACT_SKILL = 3;
    static final byte ACT_ITEM = 4;
    static final byte ACT_DEFEND = 5;
    static final byte ACT_ESCAPE = 6;
    static final byte ACT_TALK = 7;
    static final byte ACT_SHOP = 8;
    static final byte ACT_SAVE = 9;
    static final byte ACT_LOAD = 10;
    static final byte ACT_STATUS = 11;
    static final byte ACT_EQUIP = 12;
    static final byte ACT_MAP = 13;
    static final byte ACT_EXIT = 14;
    static final byte TARGET_SELF = 0;
    static final byte TARGET_ALLY = 1;
    static final byte TARGET_ENEMY = 2;
    static final byte TARGET_ALL = 3;
    static final byte STAT_HP = 0;
    static final byte STAT_MP = 1;
    static final byte STAT_ATTACK = 2;
    static final byte STAT_DEFENSE = 3;
    static final byte STAT_SPEED = 4;
    static final byte STAT_LUCK = 5;
    static final byte STAT_LEVEL = 6;
    static final byte STAT_EXP = 7;
    static final byte STAT_GOLD = 8;
    static final byte STAT_MAX_HP = 9;
    static final byte STAT_MAX_MP = 10;
    static final byte TEXT_LEFT = 0;
    static final byte TEXT_CENTER = 2;
    static final byte TEXT_HEIGHT = 24;
    int partyStats[][] = new int[2][];
    boolean battleOver = false;
    public int partySlots[] = {2, -1, -1, 1, -1, -1};
    int levels[];
    int ammoCounts[];
    int ammoValues[];
    int cooldowns[];
    int chestIds[];
    int amounts[];
    int bonuses[];
    int dialogStep;
    int animFrame;
    int menuState;
    int deathFrame;
    int attackPattern;
    int charFrame;
    int graceTimer;
    byte edgeTop[];
    byte edgeLeft[];
    byte edgeRight[];
    byte edgeBottom[];
    byte deckSlots[];
    byte dropTable[];
    byte dropRates[];
    byte shopItems[];
    byte deckSize;
    byte dropCount;
    byte shopCount;
    byte blinkLimit = 22;
    byte blinkTimer = 5;
    byte cursorRow;
    byte cursorCol;
    byte pageRow;
    byte pageCol;
    byte shopTables[][];
    int statTable[][];
    String itemNames[];
    int itemTotal;
    boolean rangeBonus;
    boolean halfGrid;
    boolean tilesLoaded;
    boolean talking;
    byte textSpeed = 0;
    byte pendingAction;
    byte actionStep = 0;
    byte nextMove;
    byte lastMove;
    int turnCount = 0;
    int turnTimer;
    int targetIndex = -1;
    int camShiftX;
    int camShiftY;
    boolean cameraLocked = false;
    int cameraSpeed = 2;
    boolean cameraMoving = false;
    int cameraTargetX;
    int cameraTargetY;
    boolean gameOver = false;
    boolean victory = false;
    boolean bossDefeated = false;
    boolean levelUp = false;
    boolean saving = false;
    int bonusTimers[];
    int selectedSkill = -1;
    int skillTimer = 0;
    boolean skillActive = false;
    int popupX = -1;
    int popupIndex = -1;
    Image ballImages[];
    int charIndices[];
    int activeCount = 0;
    int animTick = 0;
    Image charImages[];
    int eventCode;
    boolean eventShown;
    boolean eventDone;
    int hotspots[];
    int hotspotCount;
    boolean waitingInput = false;
    boolean dialogOpen = false;
    boolean shopOpen = false;
    int dialogLine = 0;
    boolean autoplayReady = false;
    boolean autoplay = false;
    /**
     * Rows 0 to 13 hold 8 names each, but the last row holds only one, so only column 0 is valid
     * there.
     */
    String levelNames[][] = {{"\u6ce2\u5229\u65af\u68ee\u6797", "\u6ce2\u5229\u65af\u68ee\u6797 \u5357\u90e8", "", "", "",
            "\u827e\u5fb7\u9c81\u68ee\u6797 \u5317\u90e8", "", ""},
            {"\u827e\u5fb7\u9c81\u8349\u539f \u5317\u90e8", "", "", "", "", "", "", ""},
            {"\u7687\u5bb6\u6d1e\u7a9f \u5165\u53e3", "\u7687\u5bb6\u68ee\u6797 \u4e2d\u5fc3\u90e8",
            "\u7687\u5bb6\u68ee\u6797 \u897f\u90e8", "\u6ce2\u5c3c\u4e9a\u8349\u539f",
            "\u6ce2\u5c3c\u4e9a\u6d77\u8fb91", "\u6ce2\u5c3c\u4e9a\u6d77\u8fb92", "\u5f7c\u5cb8\u6d77\u8fb91",
            "\u5f7c\u5cb8\u6d77\u8fb92"},
            {"\u5f7c\u5cb8\u6d77\u8fb93", "\u86c7\u6d1e \u5165\u53e3", "\u5f7c\u5cb8\u6d77\u8fb94",
            "\u5f7c\u5cb8\u6d77\u8fb95", "\u6d77\u8fb9\u68ee\u6797", "\u5f7c\u5cb8\u8349\u539f",
            "\u6df7\u6c8c\u68ee\u6797", "\u95e8\u53e3"},
            {"\u65af\u8482\u5409\u4e9a\u5ce1\u8c371", "\u65af\u8482\u5409\u4e9a\u5ce1\u8c372",
            "\u65af\u8482\u5409\u4e9a\u5ce1\u8c373", "\u65af\u8482\u5409\u4e9a\u5ce1\u8c374",
            "\u6258\u7eb3\u6258\u65af\u5e73\u539f", "\u6258\u7eb3\u6258\u65af\u5e73\u539f2", "\u9b54\u6cd5\u4e4b\u5854",
            "\u6258\u7eb3\u6258\u65af\u5e73\u539f3"},
            {"\u827e\u5229\u6ce2\u65af\u5e73\u539f1", "\u827e\u5229\u6ce2\u65af\u5e73\u539f2",
            "\u963f\u62c9\u65af\u8349\u539f1", "\u963f\u62c9\u65af\u8349\u539f2", "\u963f\u62c9\u65af\u8349\u539f3",
            "\u5b89\u5409\u62c9\u5e73\u539f1", "\u5b89\u5409\u62c9\u5e73\u539f2", "\u5b89\u5409\u62c9\u5e73\u539f3"},
            {"\u5343\u8c61\u4e4b\u6811", "\u5b89\u5409\u62c9\u5e73\u539f4", "\u5e15\u62c9\u8349\u539f",
            "\u5e15\u62c9\u57ce \u5165\u53e3", "\u827e\u5229\u6ce2\u65af \u5165\u53e3",
            "\u6ce2\u5229\u65af\u6d1e\u7a9f1\u5c42", "\u6ce2\u5229\u65af\u6d1e\u7a9f2\u5c42",
            "\u91ce\u517d\u6d1e\u7a9f1\u5c42"},
            {"\u91ce\u517d\u6d1e\u7a9f2\u5c42", "\u91ce\u517d\u6d1e\u7a9f3\u5c42", "\u91ce\u517d\u6d1e\u7a9f4\u5c42",
            "\u5927\u7329\u7329\u7684\u5c4b\u5b50", "\u7687\u5bb6\u6d1e\u7a9f1\u5c42",
            "\u7687\u5bb6\u6d1e\u7a9f2\u5c42", "\u7687\u5bb6\u6d1e\u7a9f3\u5c42", "\u7687\u5bb6\u6d1e\u7a9f4\u5c42"},
            {"\u7687\u5bb6\u6d1e\u7a9f5\u5c42", "\u86c7\u6d1e1\u5c42", "\u86c7\u6d1e2\u5c42", "\u86c7\u6d1e3\u5c42",
            "\u86c7\u6d1e4\u5c42", "\u86c7\u6d1e5\u5c42", "\u65af\u5854\u57fa\u795e\u6bbf1\u5c42",
            "\u65af\u5854\u57fa\u795e\u6bbf2\u5c42"},
            {"\u65af\u5854\u57fa\u795e\u6bbf3\u5c42", "\u65af\u5854\u57fa\u795e\u6bbf4\u5c42",
            "\u65af\u5854\u57fa\u795e\u6bbf5\u5c42", "\u65af\u5854\u57fa\u795e\u6bbf6\u5c42",
            "\u65af\u5854\u57fa\u795e\u6bbf7\u5c42", "\u963f\u62c9\u65af\u6d1e\u7a9f1\u5c42",
            "\u963f\u62c9\u65af\u6d1e\u7a9f2\u5c42", "\u963f\u62c9\u65af\u6d1e\u7a9f3\u5c42"},
            {"\u963f\u62c9\u65af\u6d1e\u7a9f4\u5c42", "\u963f\u62c9\u65af\u6d1e\u7a9f5\u5c42",
            "\u963f\u62c9\u65af\u6d1e\u7a9f6\u5c42", "\u963f\u62c9\u65af\u6d1e\u7a9f\u5e95\u5c42",
            "\u6ce2\u5229\u65af\u6751", "\u827e\u5fb7\u9c81\u6751", "\u9ed1\u5e03\u6751", "\u9ed1\u5e03\u57ce"},
            {"\u9ed1\u5e03\u57ce \u5185\u90e8", "\u5f7c\u5cb8\u6751", "\u5361\u5965\u65af\u4e4b\u95e8",
            "\u65af\u5854\u57fa\u6751", "\u6258\u7eb3\u6258\u65af\u6751", "\u827e\u5229\u6ce2\u65af\u6751",
            "\u827e\u5229\u6ce2\u65af\u57ce\u95e8", "\u827e\u5229\u6ce2\u65af\u57ce\u5730\u4e0b"},
            {"\u963f\u62c9\u65af\u6751", "\u5b89\u5409\u62c9\u6751", "\u5e15\u62c9\u6751",
            "\u5e15\u62c9\u57ce \u57ce\u95e8", "\u5e15\u62c9\u57ce \u5185\u90e8",
            "\u5929\u754c \u9b54\u6cd5\u7814\u7a76\u5ba4", "\u827e\u5229\u6ce2\u65af\u57ce \u5185\u90e8",
            "\u5929\u754c \u9b54\u6cd5\u7814\u7a76\u5ba4"},
            {"\u6ce2\u5229\u65af\u6d1e\u7a9f \u6df1\u5904", "???", "\u5927\u7329\u7329\u7684\u5c4b\u5b50",
            "\u9ed1\u5e03\u57ce", "\u5e15\u62c9\u57ce \u5185\u90e8", "\u5e15\u62c9\u57ce \u5185\u90e8",
            "\u827e\u5229\u6ce2\u65af\u57ce \u5185\u90e8", "\u5e15\u62c9\u57ce \u5185\u90e8"},
            {"\u963f\u62c9\u65af\u6d1e\u7a9f\u5e95\u5c42"}};
    public boolean paused = false;
    // integrity values compared against GuardTable.values
    public static int checksum0 = 2577;
    public static int checksum1 = 40528;
    public static int checksum2 = 29011;
    public static int checksum3 = 21513;
    public static int checksum4 = 51607;
    public static int checksum5 = 20877;
    public static int checksum6 = 35450;
    public static int checksum7 = 43088;

    /**
     * globalTick is static, so its value carries over between GameScreen instances and is zeroed
     * only at class load.
     */
    static
    {
        globalTick = 0;
    }

    GameScreen(GameCanvas canvas)
    {
        this.canvas = canvas;
        data = this.canvas.itemTable;
        exchangeStep = 0;
        exchangeTimer = 0;
        exchImages = new Image[2];
        // A missing image silently leaves that slot and the ones after it null.
        try {
            for (int i = 0; i < 2; i++) {
                exchImages[i] = Image.createImage("/img/exch_" + i + ".png");
            }
        } catch (Exception e) {
        }
    }

    public void clearImages()
    {
        // Each guarded method compares its own stored value with the matching GuardTable.values
        // entry and returns without doing anything when they differ. Callers get no signal that
        // the work was skipped.
        if(checksum1 != GuardTable.values[1])
            return;
        tileImages = null;
        cellImages = null;
        layerImages = null;
        effectImages = null;
        digitImages = null;
        images = null;
        frames = null;
        portraitImages = null;
        ballImages = null;
        charImages = null;
        gateImages = null;
        fillImages = null;
    }

    public void clearState()
    {
        if(checksum5 != GuardTable.values[5])
            return;
        attrHeaders = null;
        attrData  = null;
        baseLayer = null;
        baseTiles = null;
        tileFlags = null;
        indexTableB = null;
        conditionIds = null;
        blockIds = null;
        levelName = null;
        enemies = null;
        npcs = null;
        // cellImages is dropped as a whole array, unlike layerImages and effectImages, whose
        // arrays are reused.
        cellImages = null;
        // Requires layerImages to have 12 slots and effectImages 10, as allocated by loadImages.
        // The arrays themselves are kept; only their entries are dropped.
        for(int i = 0; i < 12; i++)
            layerImages[i] = null;

        for(int i = 0; i < 10; i++)
            effectImages[i] = null;

        clearTileCache();
        ballImages = null;
        charImages = null;
        eventCode = 0;
        eventShown = false;
        eventDone = false;
    }

    private void clearTileCache()
    {
        if(checksum0 != GuardTable.values[0])
            return;
        // Slots 0 and 1 survive a level change; only slots 2 to 19 are released.
        for(int i = 2; i < 20; i++)
        {
            tileImages[i] = null;
            data.slotImages[i] = null;
            data.slotModules[i] = null;
            data.slotFrames[i] = null;
            data.slotFrameData[i] = null;
            data.slotAnims[i] = null;
            data.slotAnimData[i] = null;
            data.slotWidths[i] = null;
            data.slotHeights[i] = null;
            data.slotOffsetsX[i] = null;
            data.slotOffsetsY[i] = null;
            data.slotPalettes[i] = null;
            data.slotFlags[i] = null;
        }

        // Clears from the first animation index of slot 2 up to SLOT_COUNT (40), keeping the
        // entries that belong to slots 0 and 1.
        for(int i = data.slotStarts[2]; i < 40; i++)
        {
            animFrames[i] = null;
            animData[i] = null;
        }

        // Requests collection right after the references are dropped, so the old level's images
        // can be freed before the next level loads.
        System.gc();
    }

    public void loadImages()
    {
        if(checksum2 != GuardTable.values[2])
            return;
        // An exception from any image skips every later load, including the layerImages and
        // effectImages allocations. clearState depends on those allocations.
        try
        {
            fillImages = new Image[8];
            fillImages[0] = Image.createImage("/img/sky.png");
            fillImages[1] = Image.createImage("/img/mn.png");
            fillImages[2] = Image.createImage("/img/u/s0.png");
            fillImages[3] = Image.createImage("/img/u/m0.png");
            fillImages[4] = Image.createImage("/img/u/s1.png");
            fillImages[5] = Image.createImage("/img/u/m1.png");
            fillImages[6] = Image.createImage("/img/is.png");
            fillImages[7] = Image.createImage("/img/gate.png");
            layerImages = new Image[12];
            effectImages = new Image[10];
        }
        catch(Exception e) { }
    }

    public void resetLevel(int value)
    {
        if(checksum6 != GuardTable.values[6])
            return;
        pendingAction = -1;
        phase = -1;
        cameraTimer = 0;
        cameraMode = 0;
        tilesLoaded = false;
        halfGrid = false;
        rangeBonus = false;
        levelClear = false;
        bossBattle = false;
        nextMove = 0;
        flashCount = 0;
        camShiftY = 0;
        camShiftX = 0;
        // Requires bonusTimers to hold at least 3 entries, messageTimers at least 4, bullets at
        // least bulletCap, and monsters at least maxSprites, all allocated before the first reset.
        for(int i = 0; i < 3; i++)
            bonusTimers[i] = 0;

        for(int i = 0; i < 4; i++)
            messageTimers[i] = 0;

        for(int i = 0; i < bulletCap; i++)
            bullets[i].active = false;

        // Monsters of type 68 to 71 stay active across a level reset; every other active monster
        // is switched off.
        for(int i = 0; i < maxSprites; i++)
            if(monsters[i].active && monsters[i].type != 68 && monsters[i].type != 69 && monsters[i].type != 70 && monsters[i].type != 71)
                monsters[i].active = false;

        lastItemIndex = -1;
        // clearState must run before loadLevel. It drops the previous level's arrays and zeroes
        // eventCode, and the eventCode logic below builds on that zero.
        clearState();
        loadLevel(value);
        // Centres the map horizontally when it is narrower than the panel; otherwise the offset is
        // 0 and the map scrolls. For example, a panel width of 176 and a mapWidth of 10 give 176 -
        // 160 = 16 px of slack, so offsetX2 = 8.
        offsetX2 = canvas.panelWidth - mapWidth * 16;
        if(offsetX2 > 0)
            offsetX2 /= 2;
        else
            offsetX2 = 0;
        
        // Same centring rule vertically, measured against canvas.baseY rather than the full panel
        // height.
        offsetY = canvas.baseY - mapHeight * 16;
        if(offsetY > 0)
            offsetY /= 2;
        else
            offsetY = 0;

        if(flags[0] == 1)
            reach = 14;
        else
            reach = 8;

        // j stays -1 unless flags[0] is between 1 and 4. When it stays -1, select is not called
        // and autoplay keeps its previous value.
        int j = -1;
        if(flags[0] > 0 && flags[0] < 5)
        {
            // Gives flags[0] values 2, 3 and 4 the j values 3, 4 and 5. flags[0] == 1 takes 2 + 10
            // = 12 and turns autoplay on.
            j = 1 + flags[0];
            if(flags[0] == 1)
            {
                j += 10;
                autoplay = true;
            }
            else
            {
                autoplay = false;
            }
        }

        loadCharImages();
        hotspots = new int[12];
        hotspotCount = 0;
        // Levels at these completion values never get eventCode 1 or 2.
        if(canvas.completion != 88 && canvas.completion != 100 && canvas.completion != 101 && canvas.completion != 103 && canvas.completion != 108 && canvas.completion != 109 && canvas.completion != 111)
        {
            if((flags[0] == 2 && flags[1] == 0) || (flags[0] == 0 && flags[1] == 1) || (flags[0] == 0 && flags[1] == 0))
                eventCode = 1;
            else
            if((flags[0] == 3 && flags[1] == 0) || (flags[0] == 0 && flags[1] == 3))
                eventCode = 2;
        }
        // This flag set is disjoint from the eventCode 1 and 2 sets, so eventCode ends up as
        // exactly 0, 1, 2 or 10.
        if((flags[0] == 0 && (flags[1] == 5 || flags[1] == 6)) || (flags[0] == 4 && flags[1] == 0) || (flags[0] == 4 && flags[1] == 6) || (flags[0] == 2 && flags[1] == 6) || (flags[0] == 3 && flags[1] == 6) || (flags[0] == 0 && flags[1] == 4))
            eventCode += 10;
        if(j > -1)
            canvas.screen.select(0, j);
    }

    public void loadCharImages()
    {
        if(checksum3 != GuardTable.values[3])
            return;
        // Loads only while charImages is null, so a second call for the same level keeps the
        // existing images. clearState nulls charImages, which lets the next level load again.
        if(canvas.menuValues[3] > 0 && charImages == null)
        {
            charImages = new Image[9];
            // Same flag set as the eventCode 10 test in resetLevel.
            if((flags[0] == 0 && (flags[1] == 5 || flags[1] == 6)) || (flags[0] == 4 && flags[1] == 0) || (flags[0] == 4 && flags[1] == 6) || (flags[0] == 2 && flags[1] == 6) || (flags[0] == 3 && flags[1] == 6) || (flags[0] == 0 && flags[1] == 4))
            {
                for(int i = 0; i < 9; i++)
                    canvas.loadImages(20, "Ee.ida", i, i);

            } else
            {
                // Resetting to null keeps the null check above true for the next call.
                charImages = null;
            }
            // Same flag pairs as the eventCode 1 and 2 tests in resetLevel, but without the
            // completion exclusions. These images are only reached when charImages was null on
            // entry.
            if((flags[0] == 2 && flags[1] == 0) || (flags[0] == 0 && flags[1] == 1) || (flags[0] == 0 && flags[1] == 0) || (flags[0] == 3 && flags[1] == 0) || (flags[0] == 0 && flags[1] == 3))
            {
                ballImages = new Image[4];
                charIndices = new int[4];
                try
                {
                    // Flag pairs (2,0) and (0,1) use b1, (0,0) uses b0, and (3,0) and (0,3) use
                    // c0. All four slots load the same file.
                    if(flags[0] == 2 || (flags[0] == 0 && flags[1] == 1))
                    {
                        for(int i = 0; i < 4; i++)
                            ballImages[i] = Image.createImage("/img/b1.png");

                    } else
                    if(flags[0] == 0 && flags[1] == 0)
                    {
                        for(int i = 0; i < 4; i++)
                            ballImages[i] = Image.createImage("/img/b0.png");

                    }
                    if(flags[0] == 3 || (flags[0] == 0 && flags[1] == 3))
                    {
                        for(int i = 0; i < 4; i++)
                            ballImages[i] = Image.createImage("/img/c0.png");

                    }
                }
                catch(Exception e) { }
            } else
            {
                ballImages = null;
                charIndices = null;
            }
        }
    }
}
