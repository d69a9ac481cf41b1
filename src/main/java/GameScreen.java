import javax.microedition.lcdui.Image;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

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
     * effectTileOffsetX and effectTileOffsetY both hold 10 entries.
     */
    byte effectTileOffsetX[] = {
        -16, -16, 0, 0, -8, 0, 0, -8, 0, 0
    };
    byte effectTileOffsetY[] = {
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
    int mapOffsetX;
    int offsetY;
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
    Actor2 effectPool[];
    Actor2 effects[];
    byte imageIndex[];
    int entryTotal = 0;
    int maxSprites = 20;
    int effectCount;
    boolean loadedFlags[];
    boolean enabledFlags[];
    int actionDelay;
    int actionTimer;
    CommandRunner panel;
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
    Actor talkTarget;
    Actor focusUnit;
    int kills = 0;
    int menuIndex = 0;
    int menuTimer = 20;
    int menuScroll = 0;
    int selectedItem = -1;
    int itemCount;
    Actor2 drops[];
    int messageTimers[];
    String messages[];
    byte dropCap = 15;
    int gold = 0;
    int expToNext[] = new int[2];
    int hp[] = new int[2];
    int maxMana[] = new int[2];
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
    byte shopCount;
    byte blinkLimit = 22;
    byte blinkTimer = 5;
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

    int expertMode = 0;
    boolean active = false;
    private static final int ROW_LIMIT = 114;
    int frameCount;
    static final byte ACTION_WALK = 3;
    static final byte ACTION_RUN = 5;
    byte[][] attrHeaders;
    byte[][] attrData;
    int gateCount = 0;
    int cameraX;
    int cameraY;
    static final byte ACTION_WAIT = 2;
    static final byte DIR_LEFT2 = -4;
    static final byte BLOCK_LIMIT = -6;
    GameData data;
    int shotTargetCol;
    int anchorX;
    int anchorY;
    static final byte ACTION_ATTACK = 4;
    CommandRunner scriptRunner;
    InventoryMenu inGameMenu;
    static final byte DEFAULT_LIMIT = 40;
    int idleTimer = 20;
    static final byte LAST_TILE = 9;
    static final byte ACTION_SELECT = 2;
    static final byte CLASS_ARCHER = 3;
    int[][] stats = new int[2][];
    public int[] defaultSlots = { 2, -1, -1, 1, -1, -1 };
    int cellTotal;
    int graceFrames;
    int lastBonus;
    int exp;
    int defense;
    int lastTile;
    byte[] questSlotIds;
    byte[] questSlotTypes;
    byte[] dropCount;
    byte[] actionFlags;
    byte[] actionStates;
    byte[] saveSlots;
    byte dirFlag;
    byte levelIndex;
    /**
     * Sizes four per-lane buffers; the reset loops in initGame count to a literal 5.
     */
    byte LANE_COUNT = 5;
    byte lastDirection;
    byte currentFrame;
    boolean debugGrid;
    boolean playerRemoved;
    byte bonusTimer = 0;
    byte loadStage = 0;
    int dropY;
    boolean hardMode = false;
    int[] hintTimers;
    int direction = -1;
    public static int checkKeyA = 29011;

    boolean enabled = false;
    int phaseStep;
    byte mode;
    byte[] objectTiles;
    int areaLeft;
    int areaTop;
    int areaRight;
    int areaBottom;
    static final int CELL_SIZE = 16;
    int groupCount;
    int selectedIndex;
    byte[][] tileLayers;
    boolean blockingEffectActive;
    int effectSlot = 0;
    static final byte NPC_TILE_END = 40;
    int cooldown = -1;
    int[] slotValues;
    int[] stageValues;
    int questCount;                                    // row count of quest1.gqt (flagTable, cellRows, layerIds)
    byte[] flagTable;
    byte[][] cellRows;
    int[][] layerIds;
    boolean ready;
    byte lastEvent;
    boolean scrolling = false;   // auto-scroll in progress
    boolean redraw = false;
    int pendingEvent = -1;
    boolean blocked = false;
	int itemSelected = 0;
	int[] expStep = new int[2];

	boolean autoBattle = false;
	Image[] imageSet;
	static final byte ACTION_CANCEL = -3;

	boolean twoLinePrompt = false;
	boolean busy = false;
	public static int checkSeedB = 21513;


    static final byte KIND_ONE = 1;
    static final byte CLASS_NONE = 0;
    int lastX; int lastY;
    int minX; int minY;
    int maxX; int maxY;
    int fxState = -1;
 int cameraFocusCol; int cameraFocusRow;
 boolean comboHit = false;
    boolean idle; int tick;

  boolean waiting = false;
  int listCursor = 0;
  boolean isShopping = false;
  static int lastKey;
  byte[] itemData;
  int[] itemIds;
  int slotCount = 0;
  static final byte PARTY_SIZE = 2;
  static final byte STATE_MENU = 4;
  Actor2[] actors;
  static final byte FADE_TIME = 40;
  int comboCount;
  byte bossPhase;
  boolean rooted;
  int noticeTimer = 0;
  int noticeId;
  boolean menuLocked = false;
  boolean cooldownsReady = false;
  boolean moving = false;
  int animGroup = 0;
  boolean statusChanged = false;
  int reviveState = -1;
  boolean swapPending = false;
  boolean enterSpecial = false;
  public boolean showingHint = false;
	static final byte DL_DEFAULT = 40;
	static final byte CLASSLESS = 0;

	boolean dirty = false;

	boolean flagUpdating = false;
	boolean isChanneling;
	int sinceAction = 0;
	int hudLayer = 2;
	int dropX;

	byte lastInputFrame;
	int hintIndex;
    int cursorRow;                                  // target row of a ranged attack
    boolean gaveItem = false;
    /**
     * Scatter pattern 0 to 4, chosen when a kind 27 unit starts phase 1.
     */
    int attackPattern = -1;

    public boolean showingLevelWarning = false;
    byte[] tileLayer;
    int animPhase = 0;
    int storedIndex;

    static final byte LAYER_SPAN = 2;
    static final byte BACK_STEP = -3;
    static final byte DIRECTION_COUNT = 4;
    static final byte SIDE_COUNT = 2;

 int stateCode;
 boolean holdFlag = false;
 byte[] extraLayer;
 int layerCount;
 int waitTicks;
 byte[][] tileGrid;
 int currentIndex;
 int counter = 0;
 int chainCount;
 boolean lockFlag = false;
 boolean statusRefresh = false;
  boolean eventTriggered = false;
  int stepCount = 8;
  Unit[] entities;
  byte[][] mapData;
  int hitResult;
  int replayBonus;
  int[] selection = new int[2];

    // The in-game menu's selection is dropped when the menu closes.
    void resetSelection() {
        inGameMenu.cursor = -1;
        inGameMenu.amount = 1;
        inGameMenu.stackAmount = 1;
    }
  int[] baseStats;
  int[] extraStats;
  byte subState;
  int holdTimer = 0;
  int promptStep = -1;
    boolean flagged;
    int eventTimer = 0;
    byte markerIcon;
    byte statusFlag;
    static final byte BONUS_STAT_START = 9;
    static final byte PLAYER_COUNT = 2;
    int enemyCount2;
    int bonusRange;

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
            data.clipX0[i] = null;
            data.clipY0[i] = null;
            data.clipFrame0[i] = null;
            data.clipId0[i] = null;
            data.clipX1[i] = null;
            data.clipY1[i] = null;
            data.clipFrame1[i] = null;
            data.clipId1[i] = null;
            data.clipX2[i] = null;
            data.clipY2[i] = null;
            data.clipFrame2[i] = null;
            data.clipId2[i] = null;
        }

        // Clears from the first animation index of slot 2 up to SLOT_COUNT (40), keeping the
        // entries that belong to slots 0 and 1.
        for(int i = data.offsets[2]; i < 40; i++)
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

    public void resetLevel(int level)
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
        // Requires bonusTimers to hold at least 3 entries, messageTimers at least 4, drops at
        // least dropCap, and effectPool at least maxSprites, all allocated before the first reset.
        for(int i = 0; i < 3; i++)
            hintTimers[i] = 0;

        for(int i = 0; i < 4; i++)
            messageTimers[i] = 0;

        for(int i = 0; i < dropCap; i++)
            drops[i].active = false;

        // Monsters of type 68 to 71 stay active across a level reset; every other active monster
        // is switched off.
        for(int i = 0; i < maxSprites; i++)
            if(effectPool[i].active && effectPool[i].kind != 68 && effectPool[i].kind != 69 && effectPool[i].kind != 70 && effectPool[i].kind != 71)
                effectPool[i].active = false;

        // clearState must run before loadLevel. It drops the previous level's arrays and zeroes
        // eventCode, and the eventCode logic below builds on that zero.
        clearState();
        loadLevel(level);
        // Centres the map horizontally when it is narrower than the panel; otherwise the offset is
        // 0 and the map scrolls. For example, a panel width of 176 and a mapWidth of 10 give 176 -
        // 160 = 16 px of slack, so mapOffsetX = 8.
        mapOffsetX = canvas.panelWidth - mapWidth * 16;
        if(mapOffsetX > 0)
            mapOffsetX /= 2;
        else
            mapOffsetX = 0;
        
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

        // track stays -1 unless flags[0] is between 1 and 4. When it stays -1, play is not called
        // and autoplay keeps its previous value.
        int track = -1;
        if(flags[0] > 0 && flags[0] < 5)
        {
            // Gives flags[0] values 2, 3 and 4 the track values 3, 4 and 5. flags[0] == 1 takes 2 + 10
            // = 12 and turns autoplay on.
            track = 1 + flags[0];
            if(flags[0] == 1)
            {
                track += 10;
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
        if(track > -1)
            canvas.music.play(track);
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

    public void spawnWave(final int waveKind) {
        if (GameScreen.checksum5 != GuardTable.values[5]) {
            return;
        }
        int slot = 0;
        // Starts a wave only when canvas.delay is a multiple of 100 and randomRange(0, 3) returns
        // 1.
        if (this.canvas.delay % 100 == 0 && this.canvas.randomRange(0, 3) == 1) {
            this.activeCount = this.canvas.randomRange(3, 5);
            if (waveKind == 1) {
                final int randomRange = this.canvas.randomRange(1, 7);
                // With baseY 100 and a roll of 3: anchorY = cameraY + 10 + 30.
                this.anchorY = this.cameraY + (this.canvas.baseY + 5) / 10 + randomRange * this.canvas.baseY / 10;
                this.anchorX = this.cameraX - 20;
            }
            else if (waveKind == 2) {
                final int heightTenths = this.canvas.randomRange(1, 10);
                this.anchorY = this.cameraY + heightTenths * this.canvas.baseY / 10;
                // The extra 43 is the width of the mode-2 frame drawn by drawSprites.
                this.anchorX = this.cameraX - 20 - 43;
            }
            while (slot < this.activeCount) {
                // Only empty slots get a code; two rolls join as tens and units digits, e.g. 3 and
                // 2 give 32, and drawSprites reads the digits apart.
                if (this.charIndices[slot] == 0) {
                    if (waveKind == 1) {
                        this.charIndices[slot] = this.canvas.randomRange(1, 5) * 10 + this.canvas.randomRange(1, 5);
                    }
                    else if (waveKind == 2) {
                        this.charIndices[slot] = this.canvas.randomRange(1, 5) * 10 + this.canvas.randomRange(1, 2);
                    }
                }
                ++slot;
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
    public void drawSprites(int waveKind) {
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
            if (waveKind == 1) {
                if (this.animTick % 4 < 2) {
                    this.canvas.drawImageClipped(this.ballImages[i], this.anchorX - this.cameraX + this.animTick * this.charIndices[i] / 10 * 4 + i * 22, this.anchorY - this.cameraY - this.animTick * (this.charIndices[i] % 10) * 4 - i * 22, 0, 0, 22, 23);
                }
                else {
                    this.canvas.drawImageClipped(this.ballImages[i], this.anchorX - this.cameraX + this.animTick * this.charIndices[i] / 10 * 4 + i * 22, this.anchorY - this.cameraY - this.animTick * (this.charIndices[i] % 10) * 4 - i * 22, 22, 0, 22, 23);
                }
            }
            else if (waveKind == 2) {
                this.canvas.drawImageClipped(this.ballImages[i], this.anchorX - this.cameraX + this.animTick * (this.charIndices[i] % 10) * 3 + this.charIndices[i] / 10 * 22, this.anchorY - this.cameraY - 30 - i * 10 + this.charIndices[i] % 10 * 22, 0, 0, 43, 17);
            }
            ++i;
        }
    }
    
    private void loadUnitScript(final int unitType, final boolean onSpawn) {
        if (GameScreen.checksum4 != GuardTable.values[4]) {
            return;
        }
        // -1 means no script; only item 16 picks one, 29 or 38 in hard mode, and without onSpawn the id
        // after it, 30 or 39.
        this.scriptRunner.scriptId = -1;
        switch (unitType) {
            case 16: {
                if (this.hardMode) {
                    this.scriptRunner.scriptId = 38;
                    break;
                }
                this.scriptRunner.scriptId = 29;
                break;
            }
        }
        if (this.scriptRunner.scriptId < 0) {
            return;
        }
        if (!onSpawn) {
            ++this.scriptRunner.scriptId;
        }
        this.canvas.loadData(19, this.scriptRunner.scriptId, 0, 1);
        // nextMove keeps its earlier value when the loaded script has no length.
        if (this.scriptRunner.length > 0) {
            if (onSpawn) {
                if (this.scriptRunner.scriptId == 25) {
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
    
    public void loadLevel(final int level) {
        if (GameScreen.checksum1 != GuardTable.values[1]) {
            return;
        }
        InputStream resourceAsStream = null;
        try {
            try {
                final byte[] header = new byte[4];
                // The file opens with a 4-byte field that is read and dropped, then a 4-byte
                // count, then that many 4-byte offsets; the level records follow this table.
                resourceAsStream = this.getClass().getResourceAsStream("/dat/m/m.tmb");
                resourceAsStream.read(header, 0, 4);
                resourceAsStream.read(header, 0, 4);
                final int recordCount = ByteUtil.readInt(header, 0);
                final byte[] offsetTable = new byte[recordCount * 4];
                resourceAsStream.read(offsetTable, 0, recordCount * 4);
                // Maps the level number to a record index: the listed levels take 0 to 6, levels
                // 84 to 95 take 7 to 18 (level 90 gives 13), and 96 and above take 19.
                int record = 0;
                if (level == 5) {
                    record = 0;
                }
                else if (level == 8) {
                    record = 1;
                }
                else if (level == 21) {
                    record = 2;
                }
                else if (level == 30) {
                    record = 3;
                }
                else if (level == 31) {
                    record = 4;
                }
                else if (level == 35) {
                    record = 5;
                }
                else if (level == 39) {
                    record = 6;
                }
                else if (level < 96) {
                    record = 7 + (level - 84);
                }
                else {
                    record = 19;
                }
                // Record 0 starts right after the offset table, so it needs no skip; offset entry
                // k is the distance from there to record k+1, e.g. level 8 skips by entry 0.
                final int skipIndex = record - 1;
                if (skipIndex > -1) {
                    resourceAsStream.skip(ByteUtil.readInt(offsetTable, skipIndex * 4));
                }
                // One length byte, then that many bytes that are read only to move past them.
                resourceAsStream.read(header, 0, 1);
                final byte[] skipped = new byte[header[0]];
                resourceAsStream.read(skipped, 0, header[0]);
                // Names sit eight to a row: level 21 uses row 2, column 5.
                this.levelName = this.levelNames[level / 8][level % 8];
                resourceAsStream.read(this.flags, 0, 3);
                // Width, height, edge-table length and entry count, each a signed byte, so values
                // above 127 arrive negative.
                resourceAsStream.read(header, 0, 4);
                this.mapWidth = header[0];
                this.mapHeight = header[1];
                this.tileCount = header[2];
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
                this.gateCount = header[3];
                // Each entry has three flag bytes, then three 4-byte ints read as blockIds,
                // conditionIds and indexTableB in that order; intBuf is reused because all three
                // tables have the same size.
                this.tileFlags = new byte[this.gateCount * 3];
                resourceAsStream.read(this.tileFlags, 0, this.tileFlags.length);
                final byte[] intBuf = new byte[this.gateCount * 4];
                resourceAsStream.read(intBuf, 0, intBuf.length);
                this.blockIds = new int[this.gateCount];
                for (int i = 0; i < this.gateCount; ++i) {
                    this.blockIds[i] = ByteUtil.readInt(intBuf, i * 4);
                }
                // per-level overrides of the links and flags read from the file
                switch (level) {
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
                resourceAsStream.read(intBuf, 0, intBuf.length);
                this.conditionIds = new int[this.gateCount];
                for (int j = 0; j < this.gateCount; ++j) {
                    this.conditionIds[j] = ByteUtil.readInt(intBuf, j * 4);
                }
                resourceAsStream.read(intBuf, 0, intBuf.length);
                this.indexTableB = new int[this.gateCount];
                for (int k = 0; k < this.gateCount; ++k) {
                    this.indexTableB[k] = ByteUtil.readInt(intBuf, k * 4);
                }
                // Counts of low and high image ids that follow; a count above 127 would be
                // negative and the array allocation would throw.
                resourceAsStream.read(header, 0, 2);
                // Frees unreferenced memory before each batch of image loads.
                System.gc();
                final byte[] lowIds = new byte[header[0]];
                resourceAsStream.read(lowIds, 0, lowIds.length);
                for (int l = 0; l < header[0]; ++l) {
                    this.canvas.loadImages(14, "olow.ida", lowIds[l], lowIds[l]);
                }
                System.gc();
                final byte[] highIds = new byte[header[1]];
                resourceAsStream.read(highIds, 0, highIds.length);
                for (int n4 = 0; n4 < header[1]; ++n4) {
                    this.canvas.loadImages(15, "ohigh.ida", highIds[n4], highIds[n4]);
                }
                resourceAsStream.close();
                resourceAsStream = null;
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
    public int mapTileIndex(final byte cell) {
        if (GameScreen.checksum7 != GuardTable.values[7]) {
            return 0;
        }
        Actor actor = null;
        if (cell != 120 && cell >= 30) {
            actor = this.npcs[cell - 30];
        }
        int index = this.data.props[actor.element][3];
        switch (index) {
            case 1:
            case 2: {
                index += 19;
                break;
            }
            case 10: {
                index = 22;
                break;
            }
            default: {
                index = -1;
                break;
            }
        }
        return index;
    }
    
    /**
     * Two passes: ground first, then images for cells 30 to 39, so those images lie over ground
     * already drawn around them.
     */
    public void drawMap() {
        if (GameScreen.checksum1 != GuardTable.values[1]) {
            return;
        }
        int i = 0;
        this.canvas.fillRectRaw(0, 0, this.mapWidth * this.canvas.cellSize, this.mapHeight * this.canvas.cellSize, 3223601, null);
        while (i < this.mapHeight) {
            int j = 0;
            while (j < this.mapWidth) {
                final byte cell = this.baseTiles[i * this.mapWidth + j];
                // Cells of -1 and of 40 to 109 keep the fill colour; -27 to -7 use slice 0 of
                // fillImages[1] (skipped when completion is 90), all others slice 5, each slice
                // cellSize wide.
                if (cell != -1 && (cell < 40 || cell >= 110)) {
                    if (cell <= -7 && cell >= -27) {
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
                final byte cell = this.baseTiles[k * this.mapWidth + l];
                if (cell >= 30 && cell < 40) {
                    final int mapTileIndex = this.mapTileIndex(cell);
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
     * True when any of the three ammoValues equals lane.
     */
    public boolean containsLane(final int lane) {
        if (GameScreen.checksum1 != GuardTable.values[1]) {
            return false;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.ammoValues[i] == lane) {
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
        // The hero stands in baseTiles as code 120 and is drawn while active.
        player.kind = 120;
        player.active = true;
        player.rank = 2;
        // The chained assignment gives maxHp, maxMp, mp and sp 100, while hp starts at 120.
        player.maxHp = (player.maxMp = (this.player.mp = (this.player.sp = 100)));
        player.element = 0;
        this.tileImages[0] = new Image[4];
        this.scriptRunner = new CommandRunner(this);
        (this.inGameMenu = new InventoryMenu(this.canvas, this)).loadItemImages();
        this.talkTarget = null;
        this.focusUnit = null;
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
        this.questSlotTypes = new byte[this.LANE_COUNT];
        this.questSlotIds = new byte[this.LANE_COUNT];
        this.dropCount = new byte[this.LANE_COUNT];
        this.deckSlots = new byte[this.LANE_COUNT];
        this.actionFlags = new byte[4];
        this.bonuses = new int[26];
        this.actionStates = new byte[5];
        this.canvas.loadData(17, 0, 0, 0);
        // Monster and bullet slots all hold objects with active false; effect slots start null.
        this.effectPool = new Actor2[this.maxSprites];
        for (int k = 0; k < this.maxSprites; ++k) {
            (this.effectPool[k] = new Actor2()).active = false;
            this.effectPool[k].state = 0;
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
        for (int j = 0; j < 12; ++j) {
            this.cooldowns[j] = -1;
        }
        if (this.canvas.firstRun) {
            this.canvas.allocateSlots();
            if (this.canvas.difficulty == 0) {
                this.paused = false;
            }
            this.canvas.header[0] = 0;
            this.canvas.header[1] = 0;
            for (int j = 0; j < 8; ++j) {
                this.canvas.equippedIds[j] = -1;
                this.canvas.levels[j] = 0;
                this.canvas.counts[j] = 0;
            }
            for (int j = 0; j < 3; ++j) {
                // defaultSlots holds three values per resultFlag, so resultFlag must be 0 or 1: 0
                // gives 2, -1, -1 and 1 gives 1, -1, -1.
                this.ammoValues[j] = this.defaultSlots[this.canvas.resultFlag * 3 + j];
                this.chestIds[j] = -1;
                this.amounts[j] = 0;
                this.canvas.slotFlags[0] = 0;
            }
            // With expertFlag all 40 entries start at 10, but levels 0 to 23 are set to 1 further
            // down, so only 24 to 39 keep 10 there.
            for (int j = 0; j < 24; ++j) {
                if (this.canvas.expertFlag) {
                    this.ammoCounts[j] = 10;
                    this.levels[j] = 10;
                }
                else {
                    this.ammoCounts[j] = 0;
                    this.levels[j] = 0;
                }
            }
            for (int j = 24; j < 40; ++j) {
                if (this.canvas.expertFlag) {
                    this.ammoCounts[j] = 10;
                    this.levels[j] = 10;
                }
                else {
                    this.ammoCounts[j] = 0;
                    this.levels[j] = 0;
                }
            }
            this.chestIds[0] = -1;
            this.amounts[0] = 0;
            this.canvas.slotFlags[0] = 0;
            for (int j = 0; j < this.canvas.entryCount; ++j) {
                this.canvas.bagIds[j] = -1;
                this.canvas.bagCounts[j] = 0;
                this.canvas.slotFlags[j] = 0;
            }
            for (int j = 0; j < this.canvas.listSize; ++j) {
                this.canvas.itemIds[j] = -1;
                this.canvas.itemCounts[j] = 0;
            }
            for (int j = 0; j < 5; ++j) {
                this.questSlotTypes[j] = -1;
                this.questSlotIds[j] = -1;
            }
            for (int j = 0; j < 5; ++j) {
                this.actionStates[j] = 0;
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
            this.initDifficulty(true);
            this.canvas.lastPicked = 0;
            this.chestIds[0] = 5;
            this.amounts[0] = 5;
            this.chestIds[1] = 11;
            this.amounts[1] = 3;
            this.chestIds[2] = 18;
            this.amounts[2] = 1;
            // Fills 18 bagIds and bagCounts entries and 2 item entries, so those arrays need that
            // much room: kind 20 counts 2 to 11, kind 1 counts 22, 48, 74, 100, 126, then 20 and
            // 176, then one kind 99 entry of 25.
            if (this.canvas.startFlag) {
                this.canvas.lastPicked = 10030000;
                int entry = 0;
                for (int j = 0; j < 10; ++j) {
                    this.canvas.bagIds[entry] = j + 2;
                    this.canvas.bagCounts[entry] = 20;
                    ++entry;
                }
                for (int j = 0; j < 5; ++j) {
                    this.canvas.bagIds[entry] = 22 + j * 26;
                    this.canvas.bagCounts[entry] = 1;
                    ++entry;
                }
                this.canvas.bagIds[entry] = 20;
                this.canvas.bagCounts[entry] = 1;
                ++entry;
                this.canvas.bagIds[entry] = 176;
                this.canvas.bagCounts[entry] = 1;
                ++entry;
                this.canvas.bagIds[entry] = 25;
                this.canvas.bagCounts[entry] = 99;
                ++entry;
                int item = 0;
                this.canvas.itemIds[item] = 182;
                this.canvas.itemCounts[item] = 20;
                ++item;
                this.canvas.itemIds[item] = 183;
                this.canvas.itemCounts[item] = 20;
                ++item;
                if (this.canvas.loaded) {}
            }
            this.gainLevel();
            for (int j = 0; j < 3; ++j) {
                this.loadTileImage(j, 0, true, 0);
            }
            this.loadTileImage(3, 0, true, 0);
            this.loadTileImage(2, -1, false, 0);
            this.loadTileImage(3, -1, false, 0);
            this.canvas.header[0] = 1;
            this.canvas.header[1] = 1;
            for (int j = 0; j < 24; ++j) {
                this.levels[j] = 1;
            }
            if (this.canvas.levelEnded) {
                this.loadHeroImages(false);
                this.paused = false;
                this.player.imageId = 85;
                this.player.spriteId = 85;
                this.stats[0][0] += 255;
                this.stats[1][0] += 255;
                this.stats[0][1] += 200;
                this.stats[1][1] += 200;
                this.canvas.header[0] = 2;
                this.canvas.header[1] = 1;
                for (int j = 0; j < 24; ++j) {
                    this.levels[j] = 1;
                }
            }
            this.animFrames = new byte[40][];
            this.animData = new byte[40][];
            for (int j = 0; j < 40; ++j) {
                this.animFrames[j] = null;
                this.animData[j] = null;
            }
            this.data.offsets[0] = 0;
            this.data.offsets[1] = 20;
            for (int j = 0; j < 7; ++j) {
                this.loadResource(-2, "h/" + j + ".ani", j, 0);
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
            for (int j = 0; j < 3; ++j) {
                this.ammoValues[j] = this.defaultSlots[this.canvas.resultFlag * 3 + j];
            }
            for (int j = 0; j < 4; ++j) {
                this.loadTileImage(j, 0, true, 0);
            }
            this.loadHeroImages(false);
            if (this.canvas.keyState == 1) {
                this.loadTileImage(0, 0, true, 0);
                this.loadTileImage(2, -1, false, 0);
                this.loadTileImage(3, -1, false, 0);
            }
            this.animFrames = new byte[40][];
            this.animData = new byte[40][];
            this.data.offsets[0] = 0;
            this.data.offsets[1] = 20;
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
        this.drops = new Actor2[this.dropCap];
        for (int j = 0; j < this.dropCap; ++j) {
            (this.drops[j] = new Actor2()).active = false;
        }
        // Runs after ammoValues is set in both branches, since it picks animations from them.
        this.loadAnimations();
        // limits[2] ends two above limits[1]: 22 with the 20 set above.
        this.data.offsets[2] = this.data.offsets[1];
        this.data.offsets[2] += 2;
        this.recalculateStats();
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
        for (int lane = 0; lane + 7 < 19; ++lane) {
            final int anim = lane + 7;
            if (this.containsLane(anim - 7)) {
                if (this.animFrames[anim] == null) {
                    this.loadResource(-2, "h/" + anim + ".ani", anim, 0);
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
            if (effectPool[k].active && !loadedFlags[effectPool[k].kind]) {
                effectPool[k].active = false;
                if (effectPool[k].kind==9 || (effectPool[k].kind>=33 && effectPool[k].kind<=36) || effectPool[k].kind==52 ||
                        effectPool[k].kind==65 || effectPool[k].kind==66) {blockingEffectActive=false;}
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
    public boolean isAlwaysLoaded(int entry) {
        if (checksum0 != GuardTable.values[0]) {return false;}
        return entry==0 || entry==96 ||
                (entry>=68 && entry<=75) || entry==97 || entry==102 || (entry>=2 && entry<=6) ||
                (entry>=37 && entry<=44) || (entry>=53 && entry<=60);
    }
    public boolean isRequiredBySlot(int entry) {
        if (checksum6 != GuardTable.values[6]) {return false;}
        int k;
        for (k=0; k<3; k++) {
            switch (ammoValues[k]) {
                case 0:
                    if (canvas.resultFlag==0) {
                        if (entry==1) {return true;}
                    } else if (canvas.resultFlag==1) {
                        if (entry==18) {return true;}
                    } break;
                case 1:
                    if (canvas.resultFlag==0) {
                        if (entry>=10 && entry<=17) {return true;}
                    } else if (canvas.resultFlag==1) {
                        if (entry>=37 && entry<=44) {return true;}
                    } break;
                case 2:
                    if (canvas.header[0]==1) {
                        if (entry>=2 && entry<=5) {return true;}
                    } else if (canvas.header[0]==2) {
                        if (entry==45 || entry==67) {return true;}
                    } break;
                case 3:
                    if (canvas.header[0]==1) {
                        if (entry==6 || entry==66) {return true;}
                    } else if (canvas.header[0]==2) {
                        if (entry==46) {return true;}
                    } break;
                case 4:
                    if (canvas.header[0]==1) {
                        if (entry==7) {return true;}
                    } else if (canvas.header[0]==2) {
                        if (entry>=47 && entry<=50) {return true;}
                    } break;
                case 5:
                    if (canvas.header[0]==1) {
                        if (entry==8 || entry==67) {return true;}
                    } else if (canvas.header[0]==2) {
                        if (entry==51) {return true;}
                    } break;
                case 7:
                    if (canvas.header[1]==1) {
                        if (entry>=19 && entry<=26) {return true;}
                    } else if (canvas.header[1]==2) {
                        if (entry>=53 && entry<=60) {return true;}
                    } break;
                case 10:
                    if (canvas.header[1]==1) {
                        if (entry==32) {return true;}
                    } else if (canvas.header[1]==2) {
                        if (entry==64) {return true;}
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
        // cond packs a target and an action: target = cond/10 and action = cond%10. For example, 9005
        // starts an auto-scroll in phase 5, 8006 focuses the hero in phase 6, and 125 focuses the
        // NPC with char 12.
        int target = cond/10;
        int action = cond%10;
        if (action>=5 && action<=7) {
            scrolling=false; camShiftX=0; camShiftY=0;
            if (target==900) {	// auto-scroll
                scrolling=true;
            } else if (target==800) {	// Hero
                focusUnit = player;
            } else {	// NPC
                scrolling = false;	focusUnit = findNpcById(target);
            }
            if (action==5) {
                phase = action;	phaseStep=0;	frameCount=4;
            } else if (action==6) {
                phase = action;
            }
            // An NPC that cannot be found falls back to the player, so focusUnit is never null after
            // this branch.
            if (focusUnit==null) {focusUnit = player;}
        } else {
            // Other actions start only from the idle phase -1, which stopScroll restores. Action 4
            // keeps the whole cond as the phase, so the target part is preserved.
            if (phase==-1) {
                if (action==4) {
                    phase = cond;
                    if (scriptRunner.scriptId==33)  {
                        loadTileImage(0, 0, false, 0);
                        loadTileImage(2, -1, false, 0);
                        loadTileImage(3, -1, false, 0);
                    }
                } else if (action==14) {
                    phase = cond;
                } else {
                    phase = action;
                }
                phaseStep=0; frameCount=to;
            }
        }
    }
    public void stopScroll() {	// Map Scroll Off
        if (checksum7!=GuardTable.values[7]) {return;}
        phase = -1;	focusUnit=null; scrolling=false;  camShiftX=0; camShiftY=0;
    }
    public void addPopup(int x, int y, int type, int value) {		// add monster
        if (checksum7!=GuardTable.values[7]) {return;}
        if (value < 0) {return;}
        effectPool[effectSlot].cellX=x; effectPool[effectSlot].cellY=y;
        effectPool[effectSlot].kind=(byte)type; effectPool[effectSlot].value=value; effectPool[effectSlot].frame=0;
        if (type < 2) {
            // Popups of type 0 or 1 last three frames plus one per digit, so a value of 250 gives
            // 6 frames.
            effectPool[effectSlot].frameTotal = Integer.toString(value).length() +3;
        } else {
            effectPool[effectSlot].frameTotal = 3;
        }
        // A timer of -100 keeps nextSlot from treating this slot as a running persistent effect.
        effectPool[effectSlot].timer=-100;
        effectPool[effectSlot].active = true;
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
        if (player.col >= left && player.col <= right && player.row >= top &&  player.row <= bottom) {
            handleEvent(event);
        }
    }
    private void hitPosition(int x, int y, int damage, byte kind, int effect) {	// Position Hit Response
        if (checksum3!=GuardTable.values[3]) {return;}
        // objectAt values 0–29 are indices into enemies. Any other value is ignored here.
        byte occupant = resolveTile(y*mapWidth + x);
        if (occupant > -1 && occupant < 30) {
            // An enemy still mid-animation takes no damage and only shows a type 2 popup with
            // value 0.
            if (enemies[occupant].frame >= enemies[occupant].frameTotal) {
                player.target = enemies[occupant];	actionDelay=10;
                // The enemy turns on the player only if it has no target yet.
                if (enemies[occupant].target==null) {enemies[occupant].target = player;}
                if (effect > 0) {
                    pushUnit(enemies[occupant], kind, effect);
                }
                hitEnemy(occupant, damage);
            } else {
                addPopup(enemies[occupant].col, enemies[occupant].row, 2, 0);
            }
        }
    }
    public boolean checkObjectHit(Actor2 obj, int x, int y) {	// Check Area
        if (checksum7!=GuardTable.values[7]) {return false;}
        // Mode 3 skips all hit handling but still reports success.
        if (mode==3) {return true;}
        byte occupant;
        // A positive x uses the given cell. Otherwise the object's own position is used, and
        // addObject passes -1 for this.
        if (x > 0) {
            occupant = resolveTile(y*mapWidth + x);
        } else {
            occupant = resolveTile(obj.cellY*mapWidth + obj.cellX);
        }
        if (occupant > -1) {
            // A positive value is damage to the enemy on the cell. A negative value is an event id
            // that runs only on cell value 120.
            if (obj.value > 0 && occupant < 30) {
                hitEnemy(occupant, obj.value);
            }
            if (obj.value < 0 && occupant==120) {
                handleEvent(obj.value);
            }
        }
        return true;
    }
    public void addObject(int kind, int x, int y, int speed, int layer, byte variant, int value) {	// add object
        if (checksum5!=GuardTable.values[5]) {return;}
        // Cells on the outer map border are rejected, so x must lie in 1..mapWidth-2 and y in
        // 1..mapHeight-2.
        if (x <= 0 || x >= mapWidth-1 || y <= 0 || y >= mapHeight-1) {return;}
        effectPool[effectSlot].cellX=x; effectPool[effectSlot].cellY=y;
        effectPool[effectSlot].posX=speed; effectPool[effectSlot].posY=layer; effectPool[effectSlot].value=value;
            // effectSlot is captured before nextSlot advances it, so every later write lands in the
            // slot just claimed and not the next one.
            final int target = effectSlot;
            nextSlot();
            if (value!=0) {
                // checkObjectHit returns false only when its checksum test fails. The slot has
                // already been claimed and positioned, but it is left inactive.
                if (!checkObjectHit(effectPool[target], -1, -1)) {return;}
            }
        // A variant of 0 or more always gives 15 frames, even for kinds 68–71 and 97, and the
        // sprite is then not registered in effects. Each of those kinds reads its duration from
        // its own cooldowns entry and fills its own effects slot (68→3, 69→0, 70→1, 71→2, 97→4).
        if (variant > -1) {
            effectPool[target].frameTotal = 15;
        } else if (kind==68) {
            effectPool[target].frameTotal = cooldowns[0];
            effects[3] = effectPool[target];
        } else if (kind==69) {
            effectPool[target].frameTotal = cooldowns[1];
            effects[0] = effectPool[target];
        } else if (kind==70) {
            effectPool[target].frameTotal = cooldowns[2];
            effects[1] = effectPool[target];
        } else if (kind==71) {
            effectPool[target].frameTotal = cooldowns[7];
            effects[2] = effectPool[target];
        } else if (kind==97) {
            effectPool[target].frameTotal = cooldowns[5];
            effects[4] = effectPool[target];
        } else {
            // For any other kind, attrHeaders[kind] must be loaded. reloadResources sets it to
            // null for entries that are not loaded.
            effectPool[target].frameTotal = attrHeaders[kind][2];
        }
        effectPool[target].active = true;
        effectPool[target].frame = 0;
        effectPool[target].kind = (byte)kind;
        effectPool[target].direction = variant;
        effectPool[target].timer=0;
        // This kind list must match the one in reloadResources, which clears blockingEffectActive when it
        // deactivates a sprite of these kinds.
        if (kind==9 || (kind>=33 && kind<=36) || kind==52 || kind==65 || kind==66) {blockingEffectActive=true;}
    }
    private void nextSlot() {
        if (checksum1 != GuardTable.values[1]) {return;}
        effectSlot++;
        if (effectSlot >= maxSprites) {
            effectSlot = 0;
        }
        // skip slots still held by a running persistent effect
        if (effectPool[effectSlot].active && effectPool[effectSlot].timer > -1
                && (effectPool[effectSlot].kind==68 || effectPool[effectSlot].kind==69 || effectPool[effectSlot].kind==70
                || effectPool[effectSlot].kind==71 || effectPool[effectSlot].kind==97)) {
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
        int cell = neighborOf(a, a.direction, 1);
        // Front tile values 30–39 map to npcs[tile-30]. The value -4 makes the check look one cell
        // further ahead.
        byte tile = (cell > -1) ? baseTiles[cell] : -1;
        if (tile >= 30 && tile < 40) {
            a.target = npcs[tile-30];
            byte npcType = data.npcTypes[npcs[tile-30].id];
            // NPC type 1 does nothing here but is still marked as interacting.
            if (npcType == 0) {
                if (dirFlag==0) {
                    // A code whose thousands part is 1 runs a local script, so 1042 runs script
                    // 42. Any other code is handed to canvas.loadScript.
                    if (bonuses[2]/1000 == 1) {
                        startBattle(bonuses[2]%1000);
                    } else {
                        canvas.loadScript(1, bonuses[2]);
                    }
                } else if (dirFlag==1) {
                    checkCondition(actionFlags[0], bonuses[6], actionFlags[1], bonuses[4], bonuses[5], lastEvent, false);
                }
            } else if (npcType != 1) {
                setupItemMenu(npcs[tile-30].id);
            }
            a.interacting=1;
        } else if (tile == -4) {
            cell = neighborOf(a, a.direction, 2);
            tile = (cell > -1) ? baseTiles[cell] : -1;
            if (tile >= 30 && tile < 40) {
                setupItemMenu(npcs[tile-30].id);
                a.interacting=1;
            }
        } else {
            return false;
        }
        return true;
    }
    private boolean checkCondition(int id, int idx, byte req, int metScript, int failScript, byte result, boolean check) {
        if (checksum4 != GuardTable.values[4]) {return false;}
        boolean met=false;
        switch (id) {
            case 0: if (!check) met=true; break;
            case 1: if (idx > -1) {
                // An item code with 1 in the hundred-thousands place only needs one unit held.
                // Other items need req units.
                if (data.itemCodes[idx]/100000 == 1) {
                    if (canvas.hasAmount(idx, (byte)1, true)) {met=true;}
                } else if (canvas.hasAmount(idx, req, false)) {met=true;}
            } break;
            case 2: if (result >= req) {met=true;}
                if (canvas.levelEnded) {met=true;}
                break;
        }
        // With check set, the condition is only evaluated and no script runs.
        if (!check) {
            if (met) {
                if (metScript/1000 == 1) {
                    startBattle(metScript%1000);
                } else {
                    canvas.loadScript(2, metScript);
                }
            } else {
                canvas.loadScript(3, failScript);
            }
        }
        return met;
    }
    public void setNpcState(int npcId, byte npcArg, byte npcType) {
        if (checksum4!=GuardTable.values[4]) {return;}
        for (int k=0; k<npcCount; k++) {
            // Only the first NPC whose npcIds entry matches is updated.
            if (data.npcIds[npcs[k].id] == npcId) {
                data.npcArgs[npcs[k].id] = npcArg;	data.npcTypes[npcs[k].id] = npcType;
                break;
            }
        }
    }
    private void addSlot(byte id, byte mode) {
        if (checkKeyA!=GuardTable.values[2]) {return;}
        // Precondition: deckSize must be below the length of the four parallel arrays.
        // updateItemLists checks deckSize < LANE_COUNT before calling startEntry.
        questSlotIds[deckSize] = id;	questSlotTypes[deckSize] = mode;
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
        int shiftFrom=0;
        // Only the first entry matching both mode and id is removed. If nothing matches, the deck
        // is left unchanged. shiftFrom is k+1, so shiftFrom>0 means a match was found before the last position,
        // including at index 0.
        for (int k=0; k<deckSize; k++) {
            if (questSlotTypes[k] == mode && questSlotIds[k] == id) {
                if (k==deckSize-1) {
                    questSlotTypes[k] = -1;	questSlotIds[k] = -1;
                    dropCount[k] = 0; deckSlots[k] = 0;
                    deckSize--;
                } else {	// Move the rest up
                    shiftFrom=k+1;
                }
                break;
            }
        }
        if (shiftFrom>0) {
            // Later entries shift up one place in all four parallel arrays, and the freed tail
            // slot is reset to -1/0.
            for (int k=shiftFrom; k<deckSize; k++) {
                questSlotTypes[k-1] = questSlotTypes[k];
                questSlotIds[k-1] = questSlotIds[k];
                dropCount[k-1] = dropCount[k];	deckSlots[k-1] = deckSlots[k];
            }
            deckSize--;
            questSlotIds[deckSize] = -1;	questSlotTypes[deckSize] = -1;
            dropCount[deckSize] = 0; deckSlots[deckSize] = 0;
        }
    }
    public void updateItemLists() {
        if (checkKeyA!=GuardTable.values[2]) {return;}
        // talkTarget must be set before this is called. It is cleared at the end, but the early returns
        // leave it set.
        byte type = data.npcTypes[talkTarget.id];
        byte quest = data.npcArgs[talkTarget.id];
        if (type==0) {
            if (canvas.mode==1) {
                int added;
                if (bonuses[3] > -1) {
                    // A reward code with 1 in the hundred-thousands place selects item category 0,
                    // and any other code selects category 1.
                    boolean bagItem = (bonuses[3]/100000 == 1);
                    added = canvas.addItem(bonuses[3], (bagItem) ? 0 : 1, 1, false, 0);
                    if (added == 1) {
                        addMessage(bonuses[3], (bagItem) ? 0 : 1);
                    } else if (added == 0) {
                        addMessage(-1, 0);
                    }
                } else {added=1;}
                // The NPC is cleared and dirFlag moves to 1 only when addItem returned 1, or when
                // there was no reward to give.
                if (added==1) {
                    data.npcTypes[talkTarget.id] = -1; data.npcArgs[talkTarget.id] = -1;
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
                        if (levelIndex!=1) updateNpcStates();
                        canvas.showMessage(0, 7);
                    }
                } else if (added==0) {
                    if (mode==3) {scriptRunner.step();}
                    canvas.showMessage(0, 6);
                }
            } else if (canvas.mode==2) {
                // applyEffects is first called with checkOnly set, so a failing entry shows message 55
                // before any item is consumed. The second call applies the entry.
                if (!applyEffects((byte)0, levelIndex, bonuses, actionFlags, true)) {
                    loadStage=0; canvas.showMessage(0, 55); return;
                }
                switch (actionFlags[0]) {
                    case 1: canvas.consumeItem(bonuses[6], actionFlags[1]); break;
                    case 2: bonusTimer = 0; menuIndex = 0; kills = 0; lastItemIndex = -1; break;
                }
                applyEffects((byte)0, levelIndex, bonuses, actionFlags, false);
                player.target = talkTarget;	dirFlag = 2;
                loadStage = 1;
            }
            if (levelIndex == 18 && dirFlag==2) {
                canvas.showMessage(0, 15);
            }
        } else if (type==1) {
            if (canvas.mode==1) {
                // New entries are accepted only while fewer than LANE_COUNT deck slots are filled.
                if (deckSize < LANE_COUNT) {
                    startEntry((byte)1, quest, layerIds[quest], cellRows[quest]);
                } else canvas.showMessage(0, 70);
            } else if (canvas.mode==2) {
                if (!applyEffects((byte)1, quest, layerIds[quest], cellRows[quest], true)) {
                    canvas.showMessage(0, 55);	return;
                }
                switch (cellRows[quest][0]) {
                    case 1: if (layerIds[quest][6] > -1) {
                        if (data.itemCodes[layerIds[quest][6]] / 100000 == 1) {
                            canvas.removeBagItem(layerIds[quest][6]);
                        } else canvas.consumeItem(layerIds[quest][6], cellRows[quest][1]);
                    } break;
                }
                applyEffects((byte)1, quest, layerIds[quest], cellRows[quest], false);
                flagTable[quest] = 2;
            }
        }
        talkTarget = null;
    }
    private void startEntry(byte type, byte quest, int[] values, byte[] entryFlags) {
        if (checksum7!=GuardTable.values[7]) {return;}
        int added;
        if (values[3] > -1) {
            boolean bagItem = values[3]/100000 == 1;
            added = canvas.addItem(values[3], (bagItem) ? 0 : 1, 1, false, 0);
            if (added >= 1) {
                addMessage(values[3], (bagItem) ? 0 : 1);
            } else if (added == 0) {
                addMessage(-1, 0);
            }
        } else added=1;
        // Only a result of exactly 1 adds the slot and clears the NPC, while 0 shows message 6.
        if (added==1) {
            addSlot(quest, type);
            data.npcTypes[talkTarget.id] = -1; data.npcArgs[talkTarget.id] = -1;
            setNpcState(values[1], quest, type);
            if (type==1) {
                flagTable[quest] = 1;
            }
            canvas.showMessage(0, 7);
        } else if (added==0) {
            canvas.showMessage(0, 6);
        }
    }

	// Moves on to the next level number, skipping the numbers that have no level
	private void advanceLevel() {
		if (checkKeyA != GuardTable.values[2]) {
			return;
		}
		if (hardMode) {
			// In hard mode level 18 jumps to 26, and the increment below makes it 27.
			if (levelIndex == 18) {
				levelIndex += 8;
			}
		}
		loadStage = 0;
		dirFlag = 0;
		levelIndex++;
		if (levelIndex == 2) {
			levelIndex = 4;
		}
		if (levelIndex == 5) {
			levelIndex = 13;
		} else if (levelIndex == 14) {
			levelIndex = 16;
			// Writes bonuses[0] to bonuses[25], so bonuses must hold at least 26 entries.
			for (int i = 0; i < 26; i++) {
				bonuses[i] = 28;
			}
		} else if (levelIndex == 17) {

			levelIndex = 18;
		} else if (levelIndex == 28) {
			levelIndex = 29;
		} else if (levelIndex == 30) {
			levelIndex = 31;
		} else if (levelIndex == 33) {
			// 35 is past the last level, so the load below is skipped.
			levelIndex = 35;
			loadStage = 2;
		}
		if (levelIndex < 35) {
			for (int i = 0; i < 5; i++) {
				actionStates[i] = 0;
			}
			canvas.loadData(16, levelIndex, 0, 0);
			// A bonuses[2] value from 1000 to 1999 starts a battle with the last three digits as
			// key, so 1042 calls startBattle(42); any other value is a script id.
			if (bonuses[2] / 1000 == 1) {
				startBattle(bonuses[2] % 1000);
			} else {
				canvas.loadScript(1, bonuses[2]);
				setNpcState(bonuses[0], levelIndex, (byte) 0);
			}
		}
	}

	private int stageThreshold(int stage) {
		if (checksum5 != GuardTable.values[5]) {
			return 0;
		}
		switch (stage) {
			case 0:
				return 0;
			case 1:
				return 4;
			case 2:
				return 29;
			case 3:
				return 41;
			case 4:
				return 61;
			default:
				// Stage 4 returns 61, but categoryOf has no category that starts there; stages
				// outside 0 to 4 give -1.
				return -1;
		}
	}

	private int categoryOf(int value) {
		if (checkKeyA != GuardTable.values[2]) {
			return 0;
		}
		// The limits 4, 29 and 41 match stageThreshold for stages 1 to 3; change both together.
		if (value < 4) {
			return 0;
		} else if (value < 29) {
			return 1;
		} else if (value < 41) {
			return 2;
		} else {
			return 3;
		}
	}

	public void startBattle(int pick) {
		if (checksum5 != GuardTable.values[5]) {
			return;
		}
		talkTarget = player.target;
		scriptRunner.scriptId = pick;
		canvas.loadData(19, scriptRunner.scriptId, 0, 0);
		setMode((byte) 3);
	}

	// Loads the images for a slot, loading its .idc file first when asked
	public void loadTileImage(int index, int delay, boolean referenced, int spotlightLimit) {
		if (checkSeedB != GuardTable.values[3]) {
			return;
		}
		if (spotlightLimit > 3) {
			spotlightLimit = 3;
		}
		tileImages[0][index] = null;
		if (referenced) {
			// The .idc name uses delay as passed, before the slot-2 rounding below, so delay -1
			// gives a name like h/3_-1.idc.
			canvas.loadClipData(0, new StringBuffer().append("h/").append(index).append("_").append(delay).append(".idc").toString(), index);
		}
		if (delay == -1) {
			canvas.loadImage(0, new StringBuffer().append("h/").append(index).append(".idb").toString(), index,
					spotlightLimit);
		} else {
			// Slot 2 is only loaded at delay 0 or 10: a delay of 7 reads h/2_0.idb and 15 reads
			// h/2_10.idb.
			if (index == 2) {
				if (delay < 10) {
					delay = 0;
				} else {
					delay = 10;
				}
			}
			canvas.loadImage(0, new StringBuffer().append("h/").append(index).append("_").append(delay).append(".idb").toString(), index,
					spotlightLimit);
		}
	}

	private void unlockSkills() {
		if (checksum6 != GuardTable.values[6]) {
			return;
		}
		// Levels 5 and 10 unlock slots 0 and 1 (12 and 13 for side 1); levels 20 to 60 unlock a
		// pair, so level 40 gives i = 2 and sets slots 4 and 9.
		if (canvas.resultFlag == 0) {
			if (player.level == 5) {
				levels[0] = 1;
				ammoCounts[0] = 0;
			} else if (player.level == 10) {
				levels[1] = 1;
				ammoCounts[1] = 0;
			} else {
				for (int i = 0; i < 5; i++) {
					if (player.level == 20 + i * 10) {
						levels[2 + i] = 1;
						ammoCounts[2 + i] = 0;
						levels[7 + i] = 1;
						ammoCounts[7 + i] = 0;
					}
				}
			}
		} else {
			if (player.levelB == 5) {
				levels[12] = 1;
				ammoCounts[12] = 0;
			} else if (player.levelB == 10) {
				levels[13] = 1;
				ammoCounts[13] = 0;
			} else {
				for (int i = 0; i < 5; i++) {
					if (player.levelB == 20 + i * 10) {
						levels[14 + i] = 1;
						ammoCounts[14 + i] = 0;
						levels[19 + i] = 1;
						ammoCounts[19 + i] = 0;

					}
				}
			}
		}
	}

	public void purchase(int kind) {
		if (checksum1 != GuardTable.values[1]) {
			return;
		}
		// A slot at 0 is locked and cannot be bought, and on difficulty 0 a slot stops at 10.
		if (kind < 2) {
			if (canvas.resultFlag == 0) {
				if (canvas.difficulty == 0 && levels[kind] + 1 > 10) {
					return;
				}
				if (levels[kind] == 0) {
					return;
				}
				if (levels[kind] > 0) {
					levels[kind]++;
				}
			} else {
				if (canvas.difficulty == 0 && levels[12 + kind] + 1 > 10) {
					return;
				}
				if (levels[kind + 12] == 0) {
					return;
				}
				if (levels[kind + 12] > 0) {
					levels[kind + 12]++;
				}
			}
		} else if (kind > 1 && kind < 7) {
			if (canvas.resultFlag == 0) {
				if (canvas.header[0] == 1) {
					if (canvas.difficulty == 0 && levels[kind] + 1 > 10) {
						return;
					}
					if (levels[kind] == 0) {
						return;
					}

					if (levels[kind] > 0) {
						levels[kind]++;
					}
				} else if (canvas.header[0] == 2) {
					if (canvas.difficulty == 0 && levels[kind + 5] + 1 > 10) {
						return;
					}
					if (levels[kind + 5] == 0) {
						return;
					}

					if (levels[kind + 5] > 0) {
						levels[kind + 5]++;
					}
				}
			}
		} else if (kind > 6 && kind < 12) {
			if (canvas.resultFlag == 1) {
				if (canvas.header[1] == 1) {
					if (canvas.difficulty == 0 && levels[kind + 12 - 5] + 1 > 10) {
						return;
					}
					if (levels[kind + 12 - 5] == 0) {
						return;
					}
					if (levels[kind + 12 - 5] > 0) {
						levels[kind + 12 - 5]++;
					}
				} else if (canvas.header[1] == 2) {
					if (canvas.difficulty == 0 && levels[kind + 12] + 1 > 10) {
						return;
					}
					if (levels[kind + 12] == 0) {
						return;
					}
					if (levels[kind + 12] > 0) {
						levels[kind + 12]++;
					}
				}
			}
		} else if (canvas.resultFlag == 0) {
			if (canvas.difficulty == 0 && levels[kind] + 1 > 10) {
				return;
			}
			if (levels[kind] >= 0) {
				levels[kind]++;
			}
		} else {
			// Side 1 shifts kinds below 28 by 12, so kind 24 buys slot 36 and kind 25 buys slot
			// 37.
			if (kind < 28) {
				kind += 12;
			}
			if (canvas.difficulty == 0 && levels[kind] + 1 > 10) {
				return;
			}
			if (levels[kind] >= 0) {
				levels[kind]++;
			}
		}
		// Spends the point that gainLevel adds to stats[side][1] on each level gain.
		stats[canvas.resultFlag][1]--;
	}

	public void recalculateStats() {
		if (checksum0 != GuardTable.values[0]) {
			return;
		}
		computeStrength();
		computeDefense();
		computeSpeed();
		computeAccuracy();
		computeDamage();
	}

	public void computeAccuracy() {
		if (checksum7 != GuardTable.values[7]) {
			return;
		}
		int bonus = sumBonus(1);
		int rawA = 5 + (stats[0][10] + getBonus(10)) / 3 + bonus;
		int rawB = 5 + (stats[1][10] + getBonus(10)) / 3 + bonus;
		// The cap of 35 applies before the levels bonus, which can lift the total above it.
		if (rawA > 35) {
			rawA = 35;
		}
		if (rawB > 35) {
			rawB = 35;
		}
		stats[0][8] = rawA + levels[26];
		stats[1][8] = rawB + levels[38];
	}

	public void computeSpeed() {
		if (checksum0 != GuardTable.values[0]) {
			return;
		}
		int bonus = sumBonus(5);
		int rawA = stats[0][14] / 2 + bonus;
		int rawB = stats[1][14] / 2 + bonus;
		if (rawA > 40) {
			rawA = 40;
		}
		if (rawB > 40) {
			rawB = 40;
		}
		stats[0][6] = 10 + rawA;
		// Integer division: levels[33] = 3 gives 9 / 2 = 4, then 2.
		stats[1][6] = 10 + rawB + levels[33] * 3 / 2 / 2;
	}

	public void computeDefense() {
		if (checksum6 != GuardTable.values[6]) {
			return;
		}
		int armor = 0;
		int bonus = sumBonus(3);
		int rawA = 10 + (stats[0][12] + getBonus(12)) / 10 + bonus;
		int rawB = 10 + (stats[1][12] + getBonus(12)) / 10 + bonus;
		// equippedIds[4] is the armor slot; -1 means it is empty.
		if (canvas.equippedIds[4] > -1) {
			armor = ByteUtil.toUnsigned(data.armor[canvas.equippedIds[4]]) + data.upgradeBonus(data.types[canvas.equippedIds[4]],
					canvas.levels[4]);
		}
		stats[0][7] = rawA + armor;
		stats[1][7] = rawB + armor;
		// Capped after armor is added, so equipment cannot push defense past 100.
		if (stats[0][7] > 100) {
			stats[0][7] = 100;
		}
		if (stats[1][7] > 100) {
			stats[1][7] = 100;
		}
	}

	public int hitChance(int rank) {
		if (checksum1 != GuardTable.values[1]) {
			return 0;
		}
		int skill = stats[canvas.resultFlag][10] / 4;
		if (skill > 30) {
			skill = 30;
		}
		int levelBonus = 0;
		if (canvas.resultFlag == 0) {
			levelBonus = levels[27];
		}
		// Only skill is capped, so the chance can pass 100: with skill 30 and rank 2 it is 121.
		return 85 + skill + rank * 3 + levelBonus;
	}

	// Sums the values in slots 5 to 7 whose hundreds digit equals the given tier
	public int sumBonus(int tier) {
		if (checkKeyA != GuardTable.values[2]) {
			return 0;
		}
		int sum = 0;
		for (int slot = 0; slot < 3; slot++) {
			if (canvas.counts[5 + slot] > 0) {
				if (canvas.counts[5 + slot] / 100 == tier) {
					sum += canvas.counts[5 + slot] % 100;
				}
			}
		}
		return sum;
	}

	public void computeStrength() {
		if (checksum1 != GuardTable.values[1]) {
			return;
		}
		int bonus = sumBonus(0);
		int rawA = (stats[0][9] + getBonus(9));
		// Side 0 keeps three quarters of its raw strength, so 10 becomes 7.
		rawA = rawA * 3 / 4;
		rawA += bonus;
		int rawB = stats[1][9] + getBonus(9);
		rawB += bonus;
		// Equals 1 + 3 * level + 2 * levels[25] + raw.
		stats[0][4] = 1 + player.level + (player.level + (player.level + levels[25] * 2))
				+ rawA;
		stats[1][4] = 1 + player.levelB + (player.levelB + (player.levelB + levels[37] * 2)) + rawB;
	}

	public void computeDamage() {
		if (checksum7 != GuardTable.values[7]) {
			return;
		}
		int damage = 0;
		// Slots 0 to 3 each add base power and upgrade bonus when filled; -1 means empty.
		if (canvas.equippedIds[0] > -1) {
			damage += ByteUtil.toUnsigned(data.armor[canvas.equippedIds[0]])
					+ data.upgradeBonus(data.types[canvas.equippedIds[0]], canvas.levels[0]);
		}
		if (canvas.equippedIds[1] > -1) {
			damage += ByteUtil.toUnsigned(data.armor[canvas.equippedIds[1]])
					+ data.upgradeBonus(data.types[canvas.equippedIds[1]], canvas.levels[1]);
		}
		if (canvas.equippedIds[2] > -1) {
			damage += ByteUtil.toUnsigned(data.armor[canvas.equippedIds[2]])
					+ data.upgradeBonus(data.types[canvas.equippedIds[2]], canvas.levels[2]);
		}
		if (canvas.equippedIds[3] > -1) {
			damage += ByteUtil.toUnsigned(data.armor[canvas.equippedIds[3]])
					+ data.upgradeBonus(data.types[canvas.equippedIds[3]], canvas.levels[3]);
		}
		if (busy) {
			// Halving comes before the levels bonus, which is never halved.
			damage /= 2;
		}
		stats[0][5] = damage + levels[24] * 4 + 1;
		stats[1][5] = damage + levels[36] * 3 + 1;
	}

	private void revive() {
		if (checkSeedB != GuardTable.values[3]) {
			return;
		}
		player.frame = 0;
		player.state = 0;
		player.hp = player.maxHp;
		player.mp = player.maxMp;
		stats[canvas.resultFlag][2] = maxMana[canvas.resultFlag];
	}

	public void gainLevel() {
		if (checksum5 != GuardTable.values[5]) {
			return;
		}
		if (canvas.resultFlag == 0) {
			// On difficulty 0 level 100 is the cap; past it a level gain only refills when refillAtCap
			// is set.
			if (canvas.difficulty == 0 && player.level > 99) {
				if (canvas.refillAtCap) {
					player.hp = player.maxHp;
					stats[0][2] = maxMana[0];
				}
				return;
			}
		} else if (canvas.difficulty == 0 && player.levelB > 99) {
			if (canvas.refillAtCap) {
				player.mp = player.maxMp;
				stats[1][2] = maxMana[1];
			}
			return;
		}
		// The first run raises both sides at once, and when levelEnded is set it applies 84 more
		// gains to each side.
		if (canvas.firstRun) {
			int rnd;
			player.level++;
			player.levelB++;
			// The next threshold is 40 + (level - 1) * 5, so level 3 needs 50.
			expStep[0] = 40 + (player.level - 1) * 5;
			expStep[1] = 40 + (player.levelB - 1) * 5;
			expToNext[0] = expStep[0];
			expToNext[1] = expStep[1];
			stats[0][3] = 0;
			stats[1][3] = 0;
			player.hp = player.maxHp;
			stats[0][2] = maxMana[0];
			player.mp = player.maxMp;
			stats[1][2] = maxMana[1];
			if (canvas.levelEnded) {

				for (int o = 1; o < 85; o++) {
					rnd = canvas.randomRange(0, 14);
					player.maxHp += 9 + rnd;
					expStep[0] += 70 + (player.level - 1) * 6;
					expToNext[0] += expStep[0];

					stats[0][3] = 0;
					rnd = canvas.randomRange(0, 10);
					maxMana[0] += 16 + rnd;
					player.hp = player.maxHp;
					stats[0][2] = maxMana[0];

					rnd = canvas.randomRange(0, 10);
					player.maxMp += 16 + rnd;
					expStep[1] += 70 + (player.levelB - 1) * 6;
					expToNext[1] += expStep[1];

					stats[1][3] = 0;
					rnd = canvas.randomRange(0, 14);
					maxMana[1] += 9 + rnd;
					player.mp = player.maxMp;
					stats[1][2] = maxMana[1];
				}
			}
		} else {
			int rnd;
			// Reaching level 19 on either side clears paused.
			if (player.level == 19 || player.levelB == 19) {
				paused = false;
			}
			if (canvas.resultFlag == 0) {
				rnd = canvas.randomRange(0, 14);
				player.level++;
				player.maxHp += 9 + rnd;
				expStep[0] = 40 + (player.level - 1) * 5;
				expToNext[0] = expStep[0];
				stats[0][3] = 0;
				rnd = canvas.randomRange(0, 10);
				maxMana[0] += 16 + rnd;

				player.hp = player.maxHp;
				stats[0][2] = maxMana[0];
			} else if (canvas.resultFlag == 1) {
				rnd = canvas.randomRange(0, 10);
				player.levelB++;
				player.maxMp += 16 + rnd;
				expStep[1] = 40 + (player.levelB - 1) * 5;
				expToNext[1] = expStep[1];
				stats[1][3] = 0;
				rnd = canvas.randomRange(0, 14);
				maxMana[1] += 9 + rnd;
				player.mp = player.maxMp;
				stats[1][2] = maxMana[1];
			}
		}

		loadHeroImages(true);

		if (!canvas.firstRun) {
			addObject(73, player.col, player.row, 0, -8, (byte) -1, 0);
			stats[canvas.resultFlag][0] += 3;
			stats[canvas.resultFlag][1]++;
			unlockSkills();
			computeStrength();
		}
		if (canvas.resultFlag == 0) {
			if (player.level == 2) {
				canvas.loadScript(-1, 309);
			}
		} else if (canvas.resultFlag == 1) {
			if (player.levelB == 2) {
				canvas.loadScript(-1, 309);
			}
		}
	}

	public void addExp(int ticks) {
		if (checksum4 != GuardTable.values[4]) {
			return;
		}
		// Ticks stop adding up once a side at level 20 or above has header 0.
		if (!((player.level >= 20 && canvas.header[0] == 0)
				|| (player.levelB >= 20 && canvas.header[1] == 0))) {
			if (canvas.resultFlag == 0) {
				stats[0][3] += ticks;
				if (canvas.difficulty == 0) {
					if (player.level >= 100) {
						stats[0][3] = 0;
						return;
					}
				}
				// gainLevel sets stats[side][3] back to 0, so ticks past the threshold are
				// dropped and a call gains at most one level.
				if (stats[0][3] >= expToNext[0]) {
					gainLevel();
				}
			} else {
				stats[1][3] += ticks;
				if (canvas.difficulty == 0) {
					if (player.levelB >= 100) {
						stats[1][3] = 0;
						return;
					}
				}
				if (stats[1][3] >= expToNext[1]) {
					gainLevel();
				}
			}
		}
	}

	private boolean applyEffects(byte effectId, byte effectArg, int[] props, byte[] idc, boolean checkOnly) {
		if (checksum0 != GuardTable.values[0]) {
			return false;
		}
		int added, addedThird, quality = 1, amount;
		// Item id 1 is scaled by 100; when props[7] is 0 and itemSelected is not 0, quality keeps
		// its earlier value.
		if (props[7] == 1) {
			quality = 100;
		} else if (props[7] == 0) {
			if (itemSelected == 0) {
				quality = 1;
			}
		} else {
			quality = 1;
		}
		added = canvas.addItem(props[7], props[8] * quality, 1, checkOnly, 0);
		// When checkOnly is set, the result is false as soon as one addItem returns 0, and no messages or
		// charge are applied.
		if (checkOnly) {
			if (added == 0) {
				return false;
			}
		} else if (added >= 1) {
			addMessage(props[7], props[8] * quality);
		} else if (added == 0) {
			addMessage(-1, 0);
		}

		amount = ByteUtil.toUnsigned(idc[2]);
		if (props[9] == 1) {
			quality = 100;
		} else if (props[7] == 0) {
			if (itemSelected == 0) {
				quality = 1;
			}
		} else {
			quality = 1;
		}
		// A props value of -1 means no item for that slot; item codes from 100000 to 199999 are
		// added with amount 0.
		if (props[9] > -1) {
			if (data.itemCodes[props[9]] / 100000 == 1) {
				amount = 0;
			}
			added = canvas.addItem(props[9], amount * quality, 1, checkOnly, 0);
		} else {
			added = -1;
		}
		if (checkOnly) {
			if (added == 0) {
				return false;
			}
		} else if (added >= 1) {
			addMessage(props[9], amount * quality);
		} else if (added == 0) {
			addMessage(-1, 0);
		}

		amount = ByteUtil.toUnsigned(idc[3]);
		if (props[10] == 1) {
			quality = 100;
		} else if (props[7] == 0) {
			if (itemSelected == 0) {
				quality = 1;
			}
		} else {
			quality = 1;
		}
		if (props[10] > -1) {
			if (data.itemCodes[props[10]] / 100000 == 1) {
				amount = 0;
			}
			addedThird = canvas.addItem(props[10], amount * quality, 1, checkOnly, 0);
		} else {
			addedThird = -1;
		}
		if (checkOnly) {
			if (addedThird == 0) {
				return false;
			}
		} else if (addedThird >= 1) {
			addMessage(props[10], amount * quality);
		} else if (addedThird == 0) {
			addMessage(-1, 0);
		}
		if (!checkOnly) {
			if (effectId != 0) {
				// Clears the reward held by menuB, which startBattle sets to the target.
				data.rewardIds[talkTarget.id] = -1;
				data.rewardCounts[talkTarget.id] = -1;
				releaseEntry(effectArg, effectId);
			}
			canvas.showMessage(0, 8);
		}
		return true;
	}

	private void applyAttack(int power, boolean skipCalc) {
		if (checkSeedB != GuardTable.values[3]) {
			return;
		}
		int bonus = 0, damage;
		if (autoBattle) {
			bonus = 0;
		} else {
			bonus = power / 3 - 1;
		}

		if (canvas.header[canvas.resultFlag] == 2) {
			if (player.guard > 2) {
				return;
			}
		}
		if (cooldowns[3] > 0) {
			bonus = 0;
		}

		damage = bonus;
		if (!skipCalc) {
			if (cooldowns[4] > 0) {
				if (canvas.resultFlag == 0) {
					damage = stats[canvas.resultFlag][5] * 2 / 3
							+ damage * levels[24] / 10 + bonus;
				} else {
					damage = stats[canvas.resultFlag][5] * 2 / 3
							+ damage * levels[36] / 10 + bonus;
				}
			} else if (cooldowns[5] > 0) {
				damage = stats[canvas.resultFlag][5]
						+ stats[canvas.resultFlag][5] * (10 + cooldowns[5] * 5) / 100
						+ (levels[7] - 1) * 20 + bonus;
			} else if (cooldowns[0] > 0) {
				damage = stats[canvas.resultFlag][5] / 2 + bonus;
			} else {
				damage = stats[canvas.resultFlag][5] + bonus;
			}

			if (player.guard <= 0) {
				idleTimer = 0;
				player.frame = 0;
				player.combo = 0; // the stagger cancels the skill
				player.state = 5;
			}

			addObject(72, player.col, player.row, 0, -15, (byte) -1, 0);
		}

		if (damage > 0) {
			damage = 0;
		} else {
			if (player.state == 3) {
				player.state = 0;
				idleTimer = 0;
			}
		}

		if (damage <= 0) {
			if (damage == 0) {
				if (!autoBattle) {
					for (int i = 0; i < enemyCount; i++) {
						if (cooldowns[3] <= 0) {
							damage = canvas.randomRange(0, enemies[i].level + 1);
							damage *= -1;
						} else {
							damage = 0;
						}
					}
				} else {
					damage = 0;
				}
			}

			// Hits between -9 and 0 are lowered by 10, so -3 becomes -13; anything below -500
			// becomes -379.
			if (damage <= -10) {
				if (damage < -500) {
					damage = -379;
				}
			} else {
				damage -= 10;
			}

			if (canvas.resultFlag == 0) {
				player.hp += damage;
			} else {
				player.mp += damage;
			}

			addPopup(player.col, player.row, 1, -1 * damage);

			player.hit = true;
		}

		// HP is clamped to 0, and the mode changes to 5 only while in mode 1.
		if (canvas.resultFlag == 0 && player.hp <= 0
				|| canvas.resultFlag == 1 && player.mp <= 0) {
			if (canvas.resultFlag == 0) {
				player.hp = 0;
			} else {
				player.mp = 0;
			}
			if (mode == 1) {
				setMode((byte) 5);
			}
		}
	}

	public void computeScore() {
		if (checkKeyA != GuardTable.values[2]) {
			return;
		}
		canvas.score = levelIndex * 7
				+ player.level * 5 + player.levelB * 5;
		for (int i = 0; i < 5; i++) {
			if (canvas.equippedIds[i] > -1) {
				// The thousands digit of the item code lowers the score: digit 3 adds (5 - 3) * 3
				// = 6, plus 2 per upgrade level.
				canvas.score += (5 - data.itemCodes[canvas.equippedIds[i]] % 10000 / 1000) * 3
						+ canvas.levels[i] * 2;
			}
		}
	}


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

        this.reloadResources();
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
                this.data.names = new String[buffer[0]];
                this.data.objects = new byte[buffer[0]][10];
                this.data.attacks = new int[buffer[0]];
                this.data.defenses = new int[buffer[0]];
                this.data.levels = new int[buffer[0]];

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
                this.data.npcIds = new int[buffer[0]];
                this.data.npcTypes = new byte[buffer[0]];
                this.data.npcArgs = new byte[buffer[0]];

                for (index = 0; index < buffer[0]; ++index) {
                    this.data.npcTypes[index] = -1;
                    this.data.npcArgs[index] = -1;
                    this.data.npcIds[index] = ByteUtil.readUnsignedShort(ids, index * 2);
                    this.canvas.loadData(1, this.data.npcIds[index], index, 0);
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
        this.animFrames = null;
        this.animData = null;
        
    }
    
    /**
     * Kinds below 30 read data.objects, the rest read data.monsterRecords.
     */
    public void initSprite(Unit unit, byte kind, byte dataIndex, byte col, byte row) {
        if (GameScreen.checkKeyA != GuardTable.values[2])
            return;
        
        unit.id = dataIndex;
        unit.col = col;
        unit.homeCol = col;
        unit.row = row;
        unit.homeRow = row;
        unit.kind = kind;
        byte type;
        if (kind < 30) {
            unit.sprite = unit.baseSprite = this.data.objects[unit.id][7];
            // level comes from an unsigned byte (0 to 255), is raised to at least 1, and gains 60 at
            // difficulty 1 or more.
            unit.level = ByteUtil.toUnsigned(this.data.objects[unit.id][3]);
            if (unit.level <= 0) {
                unit.level = 1;
            }
            
            if (this.canvas.difficulty >= 1) {
                unit.level += 60;
            }
            
            type = this.data.objects[unit.id][9];
            if (type >= 10 && type < 50) {
                // For types 10 to 49, level 2 gives maxHp 15 × 65 = 975 and attack 2 × (11 + random).
                unit.maxHp = 3 * (5 + unit.level * 30) * 5;

                unit.damage = 2 * (2 + unit.level * 5 - unit.level / 2 + this.canvas.randomRange(0, 10));
                unit.spawnDeferred = false;
                if (type == 16) {
                    // Type 16 marks the cells left and right of the unit, so its column must be 1
                    // to mapWidth - 2 to stay in its own row.
                    this.baseTiles[unit.row * this.mapWidth + unit.col - 1] = 21;
                    this.baseTiles[unit.row * this.mapWidth + unit.col + 1] = 23;
                }
                if (this.flags[0] == 1) {
                    this.loadUnitScript(type, true);
                }
            }
            else {
                // With level 2 this gives maxHp 65 and base attack 11.
                unit.maxHp = 5 + unit.level * 30;
                unit.damage = 2 + unit.level * 5 - unit.level / 2;
                unit.damage += this.canvas.randomRange(0, unit.damage % 10);
                if (this.data.objects[unit.id][5] == KIND_ONE) {
                    unit.maxHp = unit.maxHp;
                    // Kind one raises attack by a third, 11 to 14, plus a random term below 10.
                    unit.damage = unit.damage * 4 / 3 + this.canvas.randomRange(0, unit.level + 1) % 10;
                }
                
                if (type == 1) {
                    // Type 1 triples maxHp (65 to 195); type 2 cuts it to 90% (65 to 58) and
                    // doubles attack.
                    unit.maxHp += unit.maxHp * 2;
                }
                else if (type == 2) {
                    unit.maxHp = unit.maxHp * 9 / 10;
                    unit.damage *= 2;
                }
                else if (type == 4) {
                    unit.flying = true;
                }
            }
            
            if (unit.maxHp <= 0) {
                unit.maxHp = 1;
            }
            unit.hp = unit.maxHp;
            
            // When flags[2] is 1, object units are neither placed nor alive.
            if (this.flags[2] == KIND_ONE) {
                unit.alive = false;
                unit.spawnDeferred = false;
            }
            else {
                if (type == 6) {
                    this.baseTiles[unit.row * this.mapWidth + unit.col - 1] = 41;
                    this.baseTiles[unit.row * this.mapWidth + unit.col + 1] = 43;
                }
                
                boolean place = true;
                // A unit still marked ready is not placed; its kind waits in pendingKind and it
                // starts not alive.
                if (unit.spawnDeferred) {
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
            type = this.data.monsterRecords[unit.id][3];
            // Monster type 9 stays hidden until flags[2] reaches 3.
            if (type == 9 && this.flags[2] < 3) {
                unit.alive = false;
                unit.spawnDeferred = false;
            }
            else {
                this.placeUnit(unit);
            }
        }

        // Every unit ends with action 2, including hidden ones.
        unit.action = 2;
    }
    
    /**
     * Puts the player on an accepted cell near its position, marks that cell 120 and keeps the
     * covered code in savedCell.
     */
    public void placePlayer(int spawnIndex) {
        if (GameScreen.checksum1 != GuardTable.values[1])   return;

        int startCol = 0;
        int startRow = 0;
        if (this.canvas.overlayVisible) {
            if (this.gateCount > 0) {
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
        actor.pixelX = actor.col * 16 + 8;
        actor.pixelY = actor.row * 16 + 8 + 4;
    }
    
    public void centerCamera(int cursorX2, int cursorY2) {
        if (GameScreen.checksum5 != GuardTable.values[5])
            return;
        
        this.cameraFocusCol = cursorX2;
        this.cameraFocusRow = cursorY2;
        // The cursor cell goes to the screen centre: with panelWidth 176 and cursor column 8,
        // cameraX is (8 - 5) × 16 = 48.
        this.cameraX = (this.cameraFocusCol - this.canvas.panelWidth / 16 / 2) * 16;
        this.cameraY = (this.cameraFocusRow - this.canvas.baseY / 16 / 2) * 16;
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
        
        this.maxX = this.minX + this.canvas.panelWidth / 16 + this.canvas.gapX;
        this.maxY = this.minY + this.canvas.baseY / 16 + this.canvas.gapY;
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
                    this.canvas.drawImageRegion( this.cellImages[sheet], (col - left) * 16 + x + this.mapOffsetX, (row - top) * 16 + y + this.offsetY, srcX, srcY, 16, 16, null);
                }
                else if ((this.canvas.completion >= 42 && this.canvas.completion <= 52) || ( this.canvas.completion >= 96 && this.canvas.completion <= 99)) {
                    this.canvas.drawImageRaw(this.fillImages[0], (col - left) * 16 + x + this.mapOffsetX, (row - top) * 16 + y + this.offsetY, null);
                } else {
                    this.canvas.drawImageRaw(this.images[3], (col - left) * 16 + x + this.mapOffsetX, (row - top) * 16 + y + this.offsetY, null);
                }

                overlay = this.baseTiles[row * this.mapWidth + col];
                // Cell codes 50 to 109 draw an overlay whose sheet and column come from rowTable
                // and colTable at code minus 50.
                if (overlay >= 50 && overlay < 110) {
                    this.canvas.drawImageRegion( this.layerImages[this.rowTable[overlay - 50]], (col - left) * 16 + x + this.mapOffsetX, (row - top) * 16 + y + this.offsetY, this.colTable[overlay - 50] * 16, 0, 16, 16, null);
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

  private void setupItemMenu(byte npc)
  {
    // Returns without doing anything unless checksum0 equals entry 0 of the shared table.
    if (checksum0 != GuardTable.values[0])
      return;
    // Does nothing while a popup is already open (panelCursor 0 or above).
    if (this.canvas.panelCursor < 0)
    {
      // Column 3 of the NPC's itemInfo row selects the interaction. Type 0 starts a plain dialog.
      // Type 9 opens nothing here. Any other type opens popup state 1.
      byte npcType = this.data.monsterRecords[npc][3];
      if (npcType == 0)
      {
        this.canvas.loadScript(0, this.data.monsterStates[npc]);
      }
      else if (npcType != 9)
      {
        this.canvas.panelCursor = 1;
        this.canvas.popupNpc = npc;
        // Stops movement so the player does not keep walking under the popup.
        this.moving = false;
        switch (npcType)
        {
          case 1:
            this.canvas.messageLines[0] = "\u8d2d\u4e70\u6d88\u8017\u54c1";
            this.canvas.messageLines[1] = "\u51fa\u552e\u7269\u54c1";
            this.canvas.messageLines[2] = "\u5077\u7a83\u7269\u54c1";
            break;
          case 2:
            this.canvas.messageLines[0] = "\u8d2d\u4e70\u88c5\u5907";
            this.canvas.messageLines[1] = "\u51fa\u552e\u7269\u54c1";
            this.canvas.messageLines[2] = "\u5077\u7a83\u7269\u54c1";
            break;
          case 3:
            this.canvas.messageLines[0] = "\u6307\u5b9a\u5f52\u8fd8";
            this.canvas.messageLines[1] = "\u5bf9\u8bdd";
            this.canvas.messageLines[2] = "";
            break;
          case 4:
            this.canvas.messageLines[0] = "\u907f\u98ce\u6240";
            this.canvas.messageLines[1] = "\u5bf9\u8bdd";
            this.canvas.messageLines[2] = "";
            break;
          case 10:
            this.canvas.messageLines[0] = "\u8d4b\u4e88\u5c5e\u6027";
            this.canvas.messageLines[1] = "\u5bf9\u8bdd";
            this.canvas.messageLines[2] = "";
            break;
          default:
            break;
        }
      }
    }
  }

  public void onKeyPressed(int key)
  {
    // All key handling is dropped unless checksum5 equals entry 5 of the shared table.
    if (checksum5 != GuardTable.values[5])
      return;
    // Once enterSpecial is set, the next key of any kind shows the ending and closes the menu.
    if (this.enterSpecial)
    {
      this.showEnding();
      this.enterSpecial = false;
      this.canvas.promptChoice = -1;
      return;
    }
    if (!this.isShopping && this.animGroup <= 0)
    {
      if (this.mode != 2 && this.mode != 8 && this.mode != 9 && this.mode != 10 && this.mode != 11 && this.mode != 3
          && this.canvas.promptChoice < 0 && this.canvas.panelCursor < 0 && this.player.combo < 1
          && this.player.state != 2 && this.player.state != 5) {}
      if (this.animGroup > 0)
        return;
      if (this.canvas.bitmapsActive)
        return;
      // Keys are ignored in these cases: a skill is pending (combo above 0), the idle flag
      // is set on a tick that is a multiple of 10, crystalTimer is running, an event is queued, or
      // the player is in state 2 (casting).
      if (this.player.combo <= 0 && (!this.idle || this.tick % 10 != 0) && this.cooldown <= 0 && this.pendingEvent <= -1 && this.player.state != 2)
      {
        // promptChoice 0 is a confirmation prompt. Any confirm or soft key closes it first, and then
        // the checks below pick the follow-up action.
        if (this.mode != 2 && this.canvas.promptChoice == 0)
        {
          if (key == KEY_FIRE || key == GameCanvas.KEY_OK || key == GameCanvas.KEY_NUM5 || key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT)
          {
            this.canvas.promptChoice = -1;
            // This must run before the storyState check. Block 90 in level 18 switches to the
            // second half, so the limit used below becomes 34 instead of 26.
            if (this.canvas.completion == 90 && !this.hardMode && this.levelIndex == 18)
            {
              this.hardMode = true;
              this.advanceLevel();
            }
            if (this.loadStage == 1)
            {
              if (!this.hardMode)
              {
                // The first half ends at level 26 and the second half at 34. Reaching the end sets
                // storyState 2, and the next confirmation then shows the ending.
                if (this.levelIndex < 26)
                  this.advanceLevel();
                else
                  this.loadStage = 2;
              }
              else if (this.levelIndex < 34)
                this.advanceLevel();
              else
                this.loadStage = 2;
            }
            else if (this.mode == 5)
            {
              this.canvas.music.refresh();
              if (this.canvas.resultFlag == 0)
              {
                // Respawn restores the active hero's saved weapon or armor and refills mana
                // (stats[hero][2]) to its maximum.
                this.player.hp = this.player.maxHp;
                this.stats[0][2] = this.maxMana[0];
              }
              else
              {
                this.player.mp = this.player.maxMp;
                this.stats[1][2] = this.maxMana[1];
              }
              // Thresholds are tested from the highest level down, so each level goes to the first
              // destination whose bound it exceeds. Reordering the branches would send later
              // levels to earlier destinations.
              if (this.levelIndex > 33)
                this.dispatchKeyEvent(98, 1, 24);
              else if (this.levelIndex > 32)
                this.dispatchKeyEvent(96, 16, 33);
              else if (this.levelIndex > 31)
                this.dispatchKeyEvent(93, 18, 1);
              else if (this.levelIndex > 29)
                this.dispatchKeyEvent(92, 32, 1);
              else if (this.levelIndex > 26)
                this.dispatchKeyEvent(91, 8, 38);
              else if (this.levelIndex > 17)
                this.dispatchKeyEvent(90, 20, 1);
              else if (this.levelIndex > 13)
                this.dispatchKeyEvent(89, 34, 1);
              else if (this.levelIndex > 4)
                this.dispatchKeyEvent(86, 30, 1);
              else if (this.levelIndex > 1)
                this.dispatchKeyEvent(85, 21, 1);
              else
                this.dispatchKeyEvent(84, 20, 1);
              // Levels 26 and 34 are the last of each half, and respawning there restarts the boss
              // from phase 0.
              if (this.levelIndex == 26 || this.levelIndex == 34)
                this.bossPhase = 0;
              for (int index = 0; index < 12; index++)
              {
                if (this.cooldowns[index] > 0)
                  this.cooldowns[index] = 0;
                this.statusChanged = true;
              }
              int bonus = 0;
              // Respawn costs half of max stamina (index 3), floored at 0. For hero 0 with
              // levels[30] above 0, part of that is given back, with the level capped at 10.
              // Example: max 200, levels[30] = 4: 200 - 100 = 100, bonus 100 * 4 / 100 = 4, result
              // 104.
              this.stats[this.canvas.resultFlag][3] -= this.expToNext[this.canvas.resultFlag] / 2;
              if (this.stats[this.canvas.resultFlag][3] < 0)
                this.stats[this.canvas.resultFlag][3] = 0;
              if (this.canvas.resultFlag == 0 && this.levels[30] > 0)
                bonus = this.expToNext[this.canvas.resultFlag] / 2 * (this.levels[30] >= 10 ? 10 : this.levels[30]) / 100;
              this.stats[this.canvas.resultFlag][3] += bonus;
              // reviveState only moves from -1 to 0. Any other value is kept.
              if (this.reviveState == -1)
                this.reviveState = 0;
              this.mode = 1;
            }
            else if (!this.hardMode && this.levelIndex >= 26 && this.loadStage == 2 || this.hardMode && this.levelIndex >= 34 && this.loadStage == 2)
            {
              this.showEnding();
            }
            else if (this.swapPending)
            {
              // The swap is refused when the active hero is at level 20 and its job is 0. In that
              // case the hero, timers and skill slots stay unchanged.
              int blocked = 0;
              if (this.canvas.resultFlag == 0)
              {
                if (this.player.level == 20 && this.canvas.header[0] == 0)
                {
                  blocked = 1;
                }
                else
                {
                  this.canvas.resultFlag = 1;
                  // Switching to hero 1 clears status timer 5, and switching to hero 0 clears
                  // timer 3.
                  if (this.cooldowns[5] > 0)
                    this.cooldowns[5] = 0;
                  this.statusChanged = true;
                }
              }
              else if (this.canvas.resultFlag == 1)
              {
                if (this.player.levelB == 20 && this.canvas.header[1] == 0)
                {
                  blocked = 1;
                }
                else
                {
                  this.canvas.resultFlag = 0;
                  if (this.cooldowns[3] > 0)
                    this.cooldowns[3] = 0;
                  this.statusChanged = true;
                }
              }
              if (blocked == 0)
              {
                this.loadHeroImages(false);
                // Example: after switching to hero 1, slots 0..2 get defaultSlots[3..5] = {1, -1,
                // -1}.
                for (int slot = 0; slot < 3; slot++)
                  this.ammoValues[slot] = this.defaultSlots[this.canvas.resultFlag * 3 + slot];
              }
              this.swapPending = false;
            }
          }
          return;
        }
        switch (this.mode)
        {
          case 1:
            // While a hint is shown, only these keys act, and they only close the hint. 35 is
            // Canvas.KEY_POUND and 53 is KEY_NUM5.
            if (this.showingHint)
            {
              if (key != KEY_SOFT_LEFT && key != KEY_FIRE && key != GameCanvas.KEY_NUM5 && key != GameCanvas.KEY_POUND)
                return;
              this.showingHint = false;
              return;
            }
            if (this.canvas.promptChoice > 0)
            {
              if (key != KEY_FIRE && key != GameCanvas.KEY_NUM5 && key != KEY_SOFT_LEFT)
              {
                if (key != KEY_LEFT && key != GameCanvas.KEY_NUM4)
                {
                  if (key != KEY_RIGHT && key != GameCanvas.KEY_NUM6)
                  {
                    if (key == GameCanvas.KEY_OK || key == KEY_SOFT_LEFT)
                    {
                      if (!this.hardMode && this.levelIndex == 18 && this.loadStage == 1)
                        this.advanceLevel();
                      if (this.canvas.dialogFlag == 10)
                        this.setMode((byte) 2);
                      this.canvas.dialogFlag = 0;
                      this.canvas.promptChoice = -1;
                    }
                  }
                  else
                  {
                    this.canvas.flipPage();
                  }
                }
                else
                {
                  this.canvas.flipMode();
                }
              }
              else
              {
                if (this.canvas.promptChoice == 1)
                {
                  switch (this.canvas.dialogFlag)
                  {
                    case 1:
                      this.canvas.saveGame();
                      this.computeScore();
                      this.canvas.saveSlot(0);
                      break;
                    case 20:
                      this.canvas.showMessage(0, 49);
                      break;
                    default:
                      break;
                  }
                }
                else if (this.canvas.dialogFlag == 10)
                {
                  this.setMode((byte) 2);
                }
                // After the save prompt (yes or no) the gate trigger goes on to its map: tileFlags
                // holds three bytes per trigger and the third is the start position. Example:
                // targetIndex 2 reads tileFlags[8].
                if (this.canvas.dialogFlag == 1)
                  this.dispatchEvent(this.blockIds[this.targetIndex], this.tileFlags[this.targetIndex * 3 + 2]);
                this.canvas.promptChoice = -1;
                this.canvas.dialogFlag = 0;
              }
              return;
            }
            if (this.canvas.panelCursor > -1)
            {
              // Popup keys: KEY_UP or KEY_NUM2 moves up, KEY_DOWN or KEY_NUM8 moves down, -23 or KEY_SOFT_RIGHT cancels,
              // and KEY_FIRE, KEY_NUM5 or KEY_SOFT_LEFT confirms. Every confirm or cancel closes the popup.
              if (key != KEY_UP && key != GameCanvas.KEY_NUM2)
              {
                if (key != KEY_DOWN && key != GameCanvas.KEY_NUM8)
                {
                  if (key != GameCanvas.KEY_OK && key != KEY_SOFT_RIGHT)
                  {
                    if (key != KEY_FIRE && key != GameCanvas.KEY_NUM5 && key != KEY_SOFT_LEFT)
                      break;
                    // Rows 1 and 3 open the NPC's shop mode, and row 3 also marks the
                    // visit as stealing. Row 2 branches on NPC type instead.
                    if (this.canvas.panelCursor != 1 && this.canvas.panelCursor != 3)
                    {
                      if (this.canvas.panelCursor == 2)
                      {
                        switch (this.data.monsterRecords[this.canvas.popupNpc][3])
                        {
                          case 1:
                          case 2:
                            this.setMode((byte) 10);
                            break;
                          case 3:
                            this.canvas.loadScript(20, this.data.monsterStates[this.canvas.popupNpc]);
                            break;
                          case 4:
                          case 10:
                            this.canvas.loadScript(0, this.data.monsterStates[this.canvas.popupNpc]);
                            break;
                          default:
                            break;
                        }
                      }
                    }
                    else
                    {
                      if (this.canvas.panelCursor == 3)
                      {
                        this.cooldownsReady = true;
                        this.canvas.showMessage(0, 63);
                      }
                      switch (this.data.monsterRecords[this.canvas.popupNpc][3])
                      {
                        case 1:
                          this.setMode((byte) 8);
                          break;
                        case 2:
                          this.setMode((byte) 9);
                          break;
                        case 10:
                          this.setMode((byte) 11);
                          break;
                        default:
                          break;
                      }
                    }
                    this.canvas.panelCursor = -1;
                    break;
                  }
                  this.canvas.panelCursor = -1;
                  break;
                }
                this.canvas.moveCursorDown();
                break;
              }
              this.canvas.moveCursorUp();
              break;
            }
            // While status timer 2 is 0 or above, direction keys, fire, KEY_STAR and number keys
            // 1, 2, 4, 5, 6 and 7 are swallowed. Keys 0, 3, 9 and pound still work.
            if (this.cooldowns[2] > -1 && (key == KEY_UP || key == KEY_RIGHT || key == KEY_DOWN || key == KEY_LEFT || key == KEY_FIRE || key == GameCanvas.KEY_NUM6
                || key == GameCanvas.KEY_NUM2 || key == GameCanvas.KEY_NUM8 || key == GameCanvas.KEY_NUM4 || key == GameCanvas.KEY_NUM5 || key == GameCanvas.KEY_NUM7 || key == GameCanvas.KEY_NUM1
                || key == GameCanvas.KEY_STAR))
              return;
            // Rooted blocks only movement: the direction keys and KEY_NUM2/4/6/8.
            if (this.rooted && (key == KEY_UP || key == KEY_RIGHT || key == KEY_DOWN || key == KEY_LEFT || key == GameCanvas.KEY_NUM2 || key == GameCanvas.KEY_NUM8
                || key == GameCanvas.KEY_NUM4 || key == GameCanvas.KEY_NUM6))
              return;
            if (this.player.state == 5 && (key == GameCanvas.KEY_NUM5 || key == KEY_FIRE))
              return;
            // lastKey is static and is recorded only for keys that pass the filters above.
            lastKey = key;
            switch (key)
            {
              case GameCanvas.KEY_OK:
              case KEY_SOFT_LEFT:
                // Menus open only when the player is not casting and is in its idle action.
                if (this.player.state != 2 && this.player.action == this.player.idleAction)
                  this.setMode((byte) 2);
                break;
              case KEY_SOFT_RIGHT:
                if (this.player.state != 2 && this.player.action == this.player.idleAction)
                {
                  this.setMode((byte) 4);
                  this.canvas.music.muted = true;
                  this.canvas.music.refresh();
                }
                break;
              case GameCanvas.KEY_POUND:
                if (this.chestIds[2] > -1)
                  this.useItem(2, true);
                break;
              case GameCanvas.KEY_NUM0:
                if (this.canvas.debugMode)
                {
                  this.setMode((byte) 12);
                  break;
                }
                // Key 0 (KEY_NUM0) does not swap heroes here. It only arms swapPending and shows a
                // prompt, and the swap happens when that prompt is confirmed.
                if (!this.canvas.debugMode && this.canvas.switchLock == 0 && this.player.state != 5)
                {
                  this.swapPending = true;
                  if (this.canvas.resultFlag == 0)
                  {
                    if (this.player.level == 20 && this.canvas.header[0] == 0)
                      this.canvas.showMessage(0, 22);
                    else
                      this.canvas.showMessage(0, 32);
                  }
                  else if (this.canvas.resultFlag == 1)
                  {
                    if (this.player.levelB == 20 && this.canvas.header[1] == 0)
                      this.canvas.showMessage(0, 22);
                    else
                      this.canvas.showMessage(0, 31);
                  }
                }
                break;
              case GameCanvas.KEY_NUM1:
                // Key 1 casts slot 0. Mana is checked against skillCost and deducted before the
                // cast starts. Any failure shows notice 4 for 10 ticks.
                if (this.player.state != 2 && this.player.action == this.player.idleAction && this.ammoValues[0] > -1 && this.ammoCounts[this.adjustedCost(0)] <= 0)
                {
                  int cost = this.skillCost(this.ammoValues[0]);
                  if (this.stats[this.canvas.resultFlag][2] >= cost)
                  {
                    this.canvas.music.refresh();
                    this.stats[this.canvas.resultFlag][2] -= cost;
                    this.player.frame = 0;
                    // Stored as skill + 1 so that 0 means nothing pending. skillPower subtracts 1
                    // to get the skill back.
                    this.player.combo = (byte) (this.ammoValues[0] + 1);
                    this.activateSlot(0);
                    this.idleTimer = 0;
                    // State 2 locks out further input until the cast ends.
                    this.player.state = 2;
                    break;
                  }
                  this.noticeTimer = 10;
                  this.noticeId = 4;
                  break;
                }
                this.noticeTimer = 10;
                this.noticeId = 4;
                break;
              case GameCanvas.KEY_NUM3:
                if (this.chestIds[0] > -1)
                  this.useItem(0, true);
                break;
              case GameCanvas.KEY_NUM9:
                if (this.chestIds[1] > -1)
                  this.useItem(1, true);
                break;
              default:
                break;
            }
            break;
          case 2:
          case 8:
          case 9:
          case 10:
          case 11:
            this.inGameMenu.keyPressed(key);
            break;
          case 3:
            this.scriptRunner.keyPressed(key);
            break;
          case 4:
            // STATE_MENU pauses the screen. The exit keys leave it and unpause, unless menuLocked
            // is set.
            if (!this.menuLocked && (key == GameCanvas.KEY_OK || key == KEY_SOFT_RIGHT))
            {
              this.canvas.music.muted = false;
              this.setMode((byte) 1);
            }
            if (this.canvas.debugMode && key >= 49 && key <= 57 && 42 - key < this.slotCount)
              this.debugJump(42 - key);
            break;
          case 5:
            // Mode 5 prompt: paging left or right works only while item 209 is held. Confirming
            // with cursor 1 revives the player and consumes one 209. Any other cursor respawns at
            // the level's warp point and fades over 40 ticks.
            if (this.canvas.promptChoice > -1)
            {
              if (key != KEY_FIRE && key != GameCanvas.KEY_NUM5 && key != KEY_SOFT_RIGHT)
              {
                if (key != KEY_LEFT && key != GameCanvas.KEY_NUM4)
                {
                  if (key != KEY_RIGHT && key != GameCanvas.KEY_NUM6 || !this.hasActiveItem(209))
                    break;
                  this.canvas.flipPage();
                  break;
                }
                if (this.hasActiveItem(209))
                  this.canvas.flipMode();
                break;
              }
              this.canvas.music.refresh();
              if (this.canvas.promptChoice == 1)
              {
                this.revive();
                this.consumeItem(209);
                this.setMode((byte) 1);
              }
              else
              {
                this.canvas.music.refresh();
                if (this.canvas.resultFlag == 0)
                {
                  this.player.hp = this.player.maxHp;
                  this.stats[0][2] = this.maxMana[0];
                }
                else
                {
                  this.player.mp = this.player.maxMp;
                  this.stats[1][2] = this.maxMana[1];
                }
                if (this.levelIndex > 33)
                  this.dispatchKeyEvent(98, 1, 24);
                else if (this.levelIndex > 32)
                  this.dispatchKeyEvent(96, 16, 33);
                else if (this.levelIndex > 31)
                  this.dispatchKeyEvent(93, 18, 1);
                else if (this.levelIndex > 29)
                  this.dispatchKeyEvent(92, 32, 1);
                else if (this.levelIndex > 26)
                  this.dispatchKeyEvent(91, 8, 38);
                else if (this.levelIndex > 17)
                  this.dispatchKeyEvent(90, 20, 1);
                else if (this.levelIndex > 13)
                  this.dispatchKeyEvent(89, 34, 1);
                else if (this.levelIndex > 4)
                  this.dispatchKeyEvent(86, 30, 1);
                else if (this.levelIndex > 1)
                  this.dispatchKeyEvent(85, 21, 1);
                else
                  this.dispatchKeyEvent(84, 20, 1);
                if (this.levelIndex == 26 || this.levelIndex == 34)
                  this.bossPhase = 0;
                this.canvas.startStep(40);
                int bonus = 0;
                this.stats[this.canvas.resultFlag][3] -= this.expToNext[this.canvas.resultFlag] / 2;
                if (this.stats[this.canvas.resultFlag][3] < 0)
                  this.stats[this.canvas.resultFlag][3] = 0;
                // Unlike the prompt path, levels[30] is not capped here. Example: max 200,
                // levels[30] = 15: bonus 100 * 15 / 100 = 15.
                if (this.canvas.resultFlag == 0 && this.levels[30] > 0)
                  bonus = this.expToNext[this.canvas.resultFlag] / 2 * this.levels[30] / 100;
                this.stats[this.canvas.resultFlag][3] += bonus;
                if (this.reviveState == -1)
                  this.reviveState = 0;
              }
              // Positive status timers are zeroed on both revive and respawn. Values at or below 0
              // are left as they are.
              for (int index = 0; index < 12; index++)
              {
                if (this.cooldowns[index] > 0)
                  this.cooldowns[index] = 0;
                this.statusChanged = true;
              }
              this.canvas.promptChoice = -1;
            }
            break;
          case 12:
            if (this.canvas.debugMode)
            {
              this.handleCommand(key);
              switch (key)
              {
                case GameCanvas.KEY_OK:
                case KEY_SOFT_LEFT:
                  this.setMode((byte) 1);
                  break;
                case KEY_FIRE:
                  if (this.clampIndex(this.listCursor) > -1)
                  {
                    this.mode = 1;
                    this.giveItem(this.clampIndex(this.listCursor), 0);
                  }
                  break;
                case KEY_RIGHT:
                  // The debug list cursor covers 0..114. Left and right step by 5, up and down by
                  // 1, and any overshoot wraps to the far end. Example: 112 + 5 jumps to 0, not 2.
                  this.listCursor += 5;
                  if (this.listCursor > 114)
                    this.listCursor = 0;
                  break;
                case KEY_LEFT:
                  this.listCursor -= 5;
                  if (this.listCursor < 0)
                    this.listCursor = 114;
                  break;
                case KEY_DOWN:
                  this.listCursor++;
                  if (this.listCursor > 114)
                    this.listCursor = 0;
                  break;
                case KEY_UP:
                  this.listCursor--;
                  if (this.listCursor < 0)
                    this.listCursor = 114;
                  break;
                default:
                  break;
              }
            }
            break;
          default:
            break;
        }
        return;
      }
      return;
    }
  }

  // mana cost of a skill for the active hero, scaled by its level
  public int skillCost(int skill)
  {
    if (checksum5 != GuardTable.values[5])
      return 0;
    // Levels below 2 count as 0, so levels 0 and 1 both give the base cost. Example: hero 0, skill
    // 0, level 3: 20 + 3 * 15 = 65. Unlisted skill and job pairs cost 0.
    int cost = 0;
    if (this.canvas.resultFlag == 0)
    {
      switch (skill)
      {
        case 0:
          cost = 20 + (this.levels[0] < 2 ? 0 : this.levels[0]) * 15;
          break;
        case 1:
          cost = 20 + (this.levels[1] < 2 ? 0 : this.levels[1]) * 20 / 10;
          break;
        default:
          break;
      }
      if (this.canvas.header[this.canvas.resultFlag] == 1)
      {
        switch (skill)
        {
          case 2:
            cost = 20 + (this.levels[2] < 2 ? 0 : this.levels[2]) * 15;
            break;
          case 3:
            // Multiplication happens before division, so level 3 gives 60 + 180 / 10 = 78.
            cost = 60 + (this.levels[3] < 2 ? 0 : this.levels[3]) * 60 / 10;
            break;
          case 5:
            // The cost falls by 10 per level but never goes below 10. Example: level 29 gives 10,
            // and level 30 gives 0, which is raised to 10.
            cost = 300 - (this.levels[5] < 2 ? 0 : this.levels[5]) * 10;
            if (cost < 10)
              cost = 10;
            break;
          default:
            break;
        }
      }
      else if (this.canvas.header[this.canvas.resultFlag] == 2)
      {
        switch (skill)
        {
          case 2:
            cost = 80 + (this.levels[7] < 2 ? 0 : this.levels[7]) * 80 / 10;
            break;
          case 3:
            cost = 100 + (this.levels[8] < 2 ? 0 : this.levels[8]) * 100 / 10;
            break;
          case 4:
            cost = 150 + (this.levels[9] < 2 ? 0 : this.levels[9]) * 150 / 10;
            break;
          case 5:
            cost = 200 + (this.levels[10] < 2 ? 0 : this.levels[10]) * 200 / 10;
            break;
          case 6:
            cost = 300 + (this.levels[11] < 2 ? 0 : this.levels[11]) * 300 / 10;
            break;
          default:
            break;
        }
      }
    }
    else
    {
      switch (skill)
      {
        case 0:
          cost = 20 + (this.levels[12] < 2 ? 0 : this.levels[12]) * 20 / 10;
          break;
        case 1:
          cost = 20 + (this.levels[13] < 2 ? 0 : this.levels[13]) * 20 / 10;
          break;
        default:
          break;
      }
      if (this.canvas.header[this.canvas.resultFlag] == 1)
      {
        switch (skill)
        {
          case 7:
            cost = 40 + (this.levels[14] < 2 ? 0 : this.levels[14]) * 40 / 10;
            break;
          case 8:
            cost = 60 + (this.levels[15] < 2 ? 0 : this.levels[15]) * 60 / 10;
            break;
          case 9:
            cost = 90 + (this.levels[16] < 2 ? 0 : this.levels[16]) * 90 / 10;
            break;
          case 10:
            cost = 120 + (this.levels[17] < 2 ? 0 : this.levels[17]) * 120 / 10;
            break;
          case 11:
            cost = 200 + (this.levels[18] < 2 ? 0 : this.levels[18]) * 200 / 10;
            break;
          default:
            break;
        }
      }
      else if (this.canvas.header[this.canvas.resultFlag] == 2)
      {
        switch (skill)
        {
          case 7:
            cost = 80 + (this.levels[19] < 2 ? 0 : this.levels[19]) * 80 / 10;
            break;
          default:
            break;
        }
      }
    }
    return cost;
  }

  private int skillPower(int target)
  {
    // Returns 0 unless checksum3 equals entry 3 of the shared table.
    if (checksum3 != GuardTable.values[3])
      return 0;
    int skill = this.player.combo - 1;
    int attackBonus = this.sumBonus(0);
    int magicBonus = this.sumBonus(4);
    // Damage depends on the hero, its job, the pending skill, attack stat 9 plus equipBonus(0),
    // magic stat 13 plus equipBonus(4), all skill levels and stat 4.
    return this.canvas.calcValue(this.canvas.resultFlag, this.canvas.header[this.canvas.resultFlag], skill,
        this.stats[this.canvas.resultFlag][9] + attackBonus, this.stats[this.canvas.resultFlag][13] + magicBonus,
        this.levels, this.stats[this.canvas.resultFlag][4]);
  }

    /**
     * Returns the cooldown stored into ammoCounts by activateSlot. The side is canvas.resultFlag
     * and the tier is canvas.header[side]. The base case is 200 minus stats[side][13], floored at
     * 30: stat 50 gives 150, and stat 190 gives 30. A tier outside 0..2 yields 0.
     */
    private int computeCooldown() {
            if (checksum4 != GuardTable.values[4]) return 0;
            int ticks = 0;
        if (canvas.resultFlag == 0) {
            if (canvas.header[0] == 0) {
                ticks = 200 - stats[canvas.resultFlag][13];
                if (ticks < 30) {
                    ticks = 30;
                }
            } else if (canvas.header[0] == 1) {
                // The longer tier formula applies only when slots 0 and 1 are both ready (count at
                // or below 0) and all three ammoValues are at least 2. Otherwise the base formula
                // is used.
                if (ammoCounts[0] <= 0 && ammoCounts[1] <= 0 && ammoValues[0] >= 2 && ammoValues[1] >= 2 && ammoValues[2] >= 2) {
                    // Example: levels[31] 5 and stat 40 give 300 - 50 - 40 = 210, floored at 80.
                    ticks = 300 - levels[31] * 10 - stats[canvas.resultFlag][13];
                    if (ticks < 80) {
                        ticks = 80;
                    }
                } else {
                    ticks = 200 - stats[canvas.resultFlag][13];
                    if (ticks < 30) {
                        ticks = 30;
                    }
                }
            } else if (canvas.header[0] == 2) {
                if (ammoCounts[0] <= 0 && ammoCounts[1] <= 0 && ammoValues[0] >= 2 && ammoValues[1] >= 2 && ammoValues[2] >= 2) {
                    // Here the stat counts three times: levels[31] 5 and stat 40 give 600 - 50 -
                    // 120 = 430, floored at 160.
                    ticks = 600 - levels[31] * 10 - stats[canvas.resultFlag] [13] * 3;
                    if (ticks < 160) {
                        ticks = 160;
                    }
                } else {
                    ticks = 200 - stats[canvas.resultFlag][13];
                    if (ticks < 30) {
                        ticks = 30;
                    }
                }
            }
        } else if (canvas.header[1] == 0) {
            ticks = 200 - stats[canvas.resultFlag][13];
            if (ticks < 30) {
                ticks = 30;
            }
        } else if (canvas.header[1] == 1) {
            if (ammoCounts[12] <= 0 && ammoCounts[13] <= 0 && ammoValues[0] >= 2 && ammoValues[1] >= 2 && ammoValues[2] >= 2) {
                ticks = 350 - stats[canvas.resultFlag][13];
                if (ticks < 80) {
                    ticks = 80;
                }
            } else {
                ticks = 200 - stats[canvas.resultFlag][13];
                if (ticks < 30) {
                    ticks = 30;
                }
            }
        } else if (canvas.header[1] == 2 ) {
            if (ammoCounts[12] <= 0 && ammoCounts[13] <= 0 && ammoValues[0] >= 2 && ammoValues[1] >= 2 && ammoValues[2] >= 2) {
                // Example: stat 100 gives 1050, floored at 160.
                ticks = 1150 - stats[canvas.resultFlag][13];
                if (ticks < 160) {
                    ticks = 160;
                }
            } else {
                ticks = 200 - stats[canvas.resultFlag][13];
                if (ticks < 30) {
                    ticks = 30;
                }
            }
        }
        return ticks;
    }

    /**
     * A negative index from adjustedCost means nothing is activated. Otherwise the slot gets a
     * fresh cooldown, and the id-specific effect runs only for the matching side and tier.
     */
    private void activateSlot(int slot) {
            if (checksum5 != GuardTable.values[5]) return;
            int id = adjustedCost(slot);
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
                        addObject(97, player.col, player.row, 0, 0, (byte) -1, 0);
                    }
                }
                break;
            case 3:
                if (canvas.resultFlag == 0 && canvas.header[0] == 1) {
                    // Adds 7% of maxHp per levels[3] point plus 10, with integer division. Example:
                    // maxHp 200 at level 2 gives 28 + 10 = 38.
                    player.addHp(player.maxHp * levels[3] * 7 / 100 + 10);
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
                            addObject(68, player.col, player.row, 0, 8, (byte) -1, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onKeyReleased(int keyCode) {
        if (checksum6 != GuardTable.values[6]) return;
        if (this.mode == 1) {
            lastKey = 0;
        }
    }

    public void onKeyRepeated(int keyCode) {
            if (checkSeedB != GuardTable.values[3]) return;
    }

    /**
     * Moves player.pixelY by one gridSize step, then panUpTo decides whether the camera follows.
     */
    public void panUp() {
        if (checksum0 != GuardTable.values[0]) return;
        player.pixelY -= gridSize;
        panUpTo(player.row);
    }

    /**
     * The camera follows only while offsetY is not positive and row is below mapHeight -
     * marginY. cameraY never drops below 0. While scrolling, camShiftY takes the same step.
     */
    public void panUpTo(int row) {
            if (checkKeyA != GuardTable.values[2]) return;
            if (offsetY > 0) {
            return;
        }
        if (row < (mapHeight - canvas.marginY)) {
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

    public void panDown() {
        if (checkSeedB != GuardTable.values[3]) return;
        player.pixelY += gridSize;
        panDownTo(player.row);
    }

    public void panDownTo(int row) {
        if (checkSeedB != GuardTable.values[3]) return;
        if (offsetY > 0) {
            return;
        }
        if (row > canvas.rowGap) {
            if (scrolling) {
                camShiftY += gridSize;
            }
            cameraY += gridSize;
            // The map counts 16 pixels per row, while steps use gridSize. Example: mapHeight 20,
            // baseY 208 and offsetTop 2 give a limit of 320 - 176 = 144.
            if (cameraY > mapHeight * 16 - (canvas.baseY - canvas.offsetTop * 16)) {
                cameraY = mapHeight * 16 - (canvas.baseY - canvas.offsetTop * 16);
            }
            updateScroll();
        }
    }

    public void panLeft() {
        if (checksum6 != GuardTable.values[6]) return;
        player.pixelX -= gridSize;
        panLeftTo(player.col);
    }

    public void panLeftTo(int col) {
            if (checksum0 != GuardTable.values[0]) return;
            if (mapOffsetX > 0) {
            return;
        }
        if (col < mapWidth - canvas.stageWidthUnit) {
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

    public void panRight() {
        if (checksum1 != GuardTable.values[1]) return;
        player.pixelX += gridSize;
        panRightTo(player.col);
    }

    public void panRightTo(int col) {
        if (checksum7 != GuardTable.values[7]) return;
        if (mapOffsetX > 0) {
            return;
        }
        if (col > canvas.paddingX) {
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
        unit.state = 1;
        unit.moveProgress = 0;
        unit.direction = 0;
        if (unit.kind != 120) {
            computeDrawPos(unit);
        }
    }

    // moves the unit to the farthest enterable cell up to the given number of steps away
    public void moveUnitUpBy(Actor unit, int steps) {
            if (checkKeyA != GuardTable.values[2]) return;
            int from = unit.row * mapWidth + unit.col;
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
                computeDrawPos(unit);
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
        unit.state = 1;
        unit.moveProgress = 0;
        unit.direction = 1;
        if (unit.kind != 120) {
            computeDrawPos(unit);
        }
    }

    public void moveUnitRightBy(Actor unit, int steps) {
        if (checksum5 != GuardTable.values[5]) return;
        int from = unit.row * mapWidth + unit.col;
        // Same farthest-first search as moveUnitUpBy, along the row and clamped to column mapWidth
        // - 1.
        for (int step = steps; step > 0; step--) {
            int target = unit.col + step;
            if (target > mapWidth - 1) {
                target = mapWidth - 1;
            }
            if (baseTiles[unit.row * mapWidth + target] <= BLOCK_LIMIT) {
                unit.col = target;
                computeDrawPos(unit);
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
        unit.state = 1;
        unit.moveProgress = 0;
        unit.direction = 2;
        if (unit.kind != 120) {
            computeDrawPos(unit);
        }
    }

    public void moveUnitDownBy(Actor unit, int steps) {
            if (checksum5 != GuardTable.values[5]) return;
            int from = unit.row * mapWidth + unit.col;
        // Same farthest-first search, downward and clamped to row mapHeight - 1.
        for (int step = steps; step > 0; step--) {
            int target = unit.row + step;
            if (target > mapHeight - 1) {
                target = mapHeight - 1;
            }
            if (baseTiles[target * mapWidth + unit.col] <= BLOCK_LIMIT) {
                unit.row = target;
                computeDrawPos(unit);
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
        unit.state = 1;
        unit.moveProgress = 0;
        unit.direction = 3;
        if (unit.kind != 120) {
            computeDrawPos(unit);
        }
    }

    public void moveUnitLeftBy(Actor unit, int steps) {
            if (checkSeedB != GuardTable.values[3]) return;
            int from = unit.row * mapWidth + unit.col;
        // Same farthest-first search, leftward and clamped to column 0.
        for (int step = steps; step > 0; step--) {
            int target = unit.col - step;
            if (target < 0) {
                target = 0;
            }
            if (baseTiles[unit.row * mapWidth + target] <= BLOCK_LIMIT) {
                unit.col = target;
                computeDrawPos(unit);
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
        canvas.panelCursor = -1;
        canvas.promptChoice = -1;
        canvas.mode = -1;
        canvas.releaseResources();
    }

    /**
     * busy ends true exactly when one of the first five buffer entries names a cost above the
     * side's level (level for side 0, else levelB). Negative entries are empty. Any nonzero
     * keyState forces busy false at the end.
     */
    public void updateAffordable() {
        if (checksum1 != GuardTable.values[1]) return;
        int i = 0;
        if (canvas.resultFlag == 0) {
            for (i = 0; i < 5; i++) {
                if (canvas.equippedIds[i] >= 0) {
                    short cost = data.grades[canvas.equippedIds[i]];
                    if (player.level < cost) {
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
                if (canvas.equippedIds[i] >= 0) {
                    short cost = data.grades[canvas.equippedIds[i]];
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
     * adds 10. Example: level 35 at tier 2 gives 3 + 4 = 7.
     */
    public void loadHeroImages(boolean keepEffect) {
        if (checkSeedB != GuardTable.values[3]) return;
        updateAffordable();
        loadTileImage(0, canvas.resultFlag + 1, false, 0);

        if (canvas.resultFlag == 0) {
            if (player.level < 10) {
                loadTileImage(3, canvas.resultFlag, false, 0);
                loadTileImage(2, 0 + canvas.header[0], false, 0);
            } else if (player.level < 20) {
                loadTileImage(3, canvas.resultFlag, false, 1);
                loadTileImage(2, 1 + canvas.header[0], false, 0);
            } else {
                if (canvas.header[0] > 0) {
                    if (player.level < 30) {
                        loadTileImage(2, 2 + (canvas.header[0] - 1) * 4, false, 0);
                    } else if (player.level < 40) {
                        loadTileImage(3, canvas.resultFlag, false, 2);
                        loadTileImage(2, 3 + (canvas.header[0] - 1) * 4, false, 0);
                    } else {
                        if (player.level < 50) {
                            loadTileImage(2, 4 + (canvas.header[0] - 1) * 4, false, 0);
                        } else {
                            loadTileImage(2, 5 + (canvas.header[0] - 1) * 4, false, 0);
                        }
                        loadTileImage(3, canvas.resultFlag, false, 3);
                    }
                } else if (player.level == 20) {
                    loadTileImage(3, canvas.resultFlag, false, 1);
                    loadTileImage(2, 1 + canvas.header[0], false, 0);
                }
            }
        }

        if (canvas.resultFlag == 1) {
            if (player.levelB < 10) {
                loadTileImage(3, canvas.resultFlag, false, 0);
                loadTileImage(2, 10 + canvas.header[1], false, 0);
            } else if (player.levelB < 20) {
                loadTileImage(3, canvas.resultFlag, false, 1);
                loadTileImage(2, 11 + canvas.header[1], false, 0);
            } else {
                if (canvas.header[1] > 0) {
                    if (player.levelB < 30) {
                        loadTileImage(2, 12 + (canvas.header[1] - 1) * 4, false, 0);
                    } else if (player.levelB < 40) {
                        loadTileImage(3, canvas.resultFlag, false, 2);
                        loadTileImage(2, 13 + (canvas.header[1] - 1) * 4, false, 0);
                    } else {
                        if (player.levelB < 50) {
                            loadTileImage(2, 14 + (canvas.header[1] - 1) * 4, false, 0);
                        } else {
                            loadTileImage(2, 15 + (canvas.header[1] - 1) * 4, false, 0);
                        }
                        loadTileImage(3, canvas.resultFlag, false, 3);
                    }
                } else if (player.levelB == 20) {
                    loadTileImage(3, canvas.resultFlag, false, 1);
                    loadTileImage(2, 11 + canvas.header[1], false, 0);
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
    public void drawStatusPanel() {
        if (checksum4 != GuardTable.values[4]) return;
        int hpOffsetX = 0;
        int gaugeX = 0;
        int hpScale = 0;
        int gaugeScale = 0;
        byte side = canvas.resultFlag;
        if (side == 0) {
            gaugeScale = 85;
            hpScale = 85;
            hpOffsetX = 10;
            gaugeX = canvas.centerX + frames[0 + side * 7].getWidth() / 2 + 5;
        } else if (side == 1) {
            gaugeScale = 61;
            hpScale = 61;
            hpOffsetX = frames[2 + side * 7].getWidth() - 18;
            gaugeX = canvas.centerX + frames[0 + side * 7].getWidth() / 2 + frames[2 + side * 7].getWidth() + 1;
        }
        // Bar widths are proportional: hp 30 of maxHp 120 at scale 85 gives 21 pixels. maxHp or
        // maxMp, maxMana[side] and expToNext[side] must be nonzero.
        int hpWidth = (canvas.resultFlag == 0 ? player.hp : player.mp) * hpScale / (canvas.resultFlag == 0 ? player.maxHp : player.maxMp);
        int manaWidth = stats[canvas.resultFlag][2] * gaugeScale / maxMana[canvas.resultFlag];
        int expWidth;
        if (side == 0) {
            // The side 0 bar is 8 pixels shorter. With panelWidth 176, a full bar is 164 pixels.
            expWidth = stats[canvas.resultFlag][3] * (canvas.panelWidth - 4 - 8) / expToNext[canvas.resultFlag];
        } else {
            expWidth = stats[canvas.resultFlag][3] * (canvas.panelWidth - 4) / expToNext[canvas.resultFlag];
        }
        int hpX = canvas.centerX - frames[0 + side * 7].getWidth() / 2 - frames[1 + side * 7].getWidth();
        int barX = canvas.centerX + frames[0 + side * 7].getWidth() / 2 + frames[2 + side * 7].getWidth();
        canvas.fillRectAt(0, canvas.baseY - frames[0 + side * 7].getHeight() + 9, canvas.panelWidth, frames[0 + side * 7].getHeight() - 8, 0);
        canvas.gfx.translate(15, 0);
        if (hpWidth != 0) {
            canvas.drawLineAt(hpX - hpWidth + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 2, hpX + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 2, 12850705);
            canvas.drawLineAt(hpX - hpWidth + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 3, hpX + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 3, 16755879);
            canvas.drawLineAt(hpX - hpWidth + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 4, hpX + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 4, 15866644);
            canvas.drawLineAt(hpX - hpWidth + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 5, hpX + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 5, 15866644);
            canvas.drawLineAt(hpX - hpWidth + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 6, hpX + hpOffsetX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 6, 9441280);
        }
        // The first call undoes the +15 used for the hp lines, and the second shifts the gauge
        // lines 15 left. Line 588 brings the net translation back to zero.
        canvas.gfx.translate(-15, 0);
        canvas.gfx.translate(-15, 0);
        if (manaWidth != 0) {
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 2, gaugeX + manaWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 2, 1667753);
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 3, gaugeX + manaWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 3, 9554926);
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 4, gaugeX + manaWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 4, 3056360);
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 5, gaugeX + manaWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 5, 3056360);
            canvas.drawLineAt(gaugeX, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 6, gaugeX + manaWidth, canvas.baseY - frames[2 + side * 7].getHeight() + 1 + 6, 1667753);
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
        canvas.drawNumber(digitImages[4 + canvas.resultFlag], canvas.centerX, canvas.baseY - 31, 6, 9, canvas.resultFlag == 0 ? player.level : player.levelB, 0, 0);
    }


	/**
	 * Changes the current mode of the GameScreen.
	 */
	public void setMode(byte mode) {
		int mainScreen = GuardTable.values[6];
		if(mainScreen!=GameScreen.checksum6)
		{
			return;
		}
		lastKey = 0;
		// Mode changes are refused until canvas.delay reaches 4, except when entering 3 or 5 or
		// leaving 3.
		if(canvas.delay < 4 && mode != 3 && mode != 5 && this.mode != 3)
		{
			return;
		}

		canvas.delay = 0;

		// Images held by modes 2, 8, 9 and 10 are released before switching, and gc runs on both
		// sides of the change.
		switch (this.mode) {
		case 2:
		case 8:
		case 9:
		case 10:
			canvas.releaseImages();
			inGameMenu.releaseImages();
			break;
		}
		Runtime.getRuntime().gc();

		switch (mode) {
		case 1:
			idleTimer = 0;
			player.state = 0;
			int track = -1;
			// flags[0] of 1 to 4 gives track flags[0] + 1. Value 1 gives 12 and turns autoplay on.
			if (flags[0] > 0 && flags[0] < 5) {
				track = flags[0] + 1;
				if (flags[0] == 1) {
					track += 10;
					autoplay = true;
				} else {
					autoplay = false;
				}
			}
			canvas.music.play(track);
			break;
		case 2:
			if ((player.level >= 20) && (canvas.header[0] == 0)
					|| (player.levelB >= 20) && (canvas.header[1] == 0)) {
				canvas.showMessage(1, 98);
			}
			inGameMenu.open(6, false);
			player.direction = 2;
			player.frame = 0;
			player.state = 3;
			break;
		case 3:
			scriptRunner.begin();
			break;
		case 4:
			dropX = (hintIndex / 5);
			if(((hintIndex) % 5) > 0) dropX++;
			// dropX and dropY are hintIndex / 5 rounded up: 12 gives 3.
			dropY = (hintIndex / 5);
			if(((hintIndex) % 5) > 0) dropY++;
			break;
		case 5:
			canvas.music.play(1);
			canvas.music.setLoopMode(-1);
			player.state = 4;
			resetLevel(false);
			break;
		case 8:
			inGameMenu.open(1, true);
			break;
		case 9:
			inGameMenu.open(2, true);
			break;
		case 10:
			inGameMenu.open(7, true);
			break;
		case 11:
			inGameMenu.open(8, true);
			break;
		}
		this.mode = mode;
		Runtime.getRuntime().gc();
	}

	/**
	 * Updates the game.
	 */
	public void tick() {
		int canvas_size = GuardTable.values[7];
		if(canvas_size!=GameScreen.checksum7)
		{
			return;
		}

		// The frame that clears flagUpdating still returns without updating.
		if (flagUpdating) {
			if (canvas.delay > 2) {
				flagUpdating = false;
			}
			return;
		}
		if (canvas.paused) {
			return;
		}

		switch (mode) {
		case 1:
			advanceAnim();
			break;
		case 2:
			inGameMenu.refreshInventory();
			break;
		case 3:
			scriptRunner.tick();
			break;

		case 5:
			player.combo = 0; // cancel skill
			idle = false;
			cooldown = 0;
			phase = -1;
			if (canvas.promptChoice < 0 && canvas.delay > 20) {
				if(    hasActiveItem(209)
					)
				{
					canvas.showMessage(1, 80);
				} else {
					canvas.showMessage(0, 85);
				}
			}
			break;
		}
	}

	/**
	 * Advances animation by one frame.
	 */
	public void advanceAnim() {
		int canvas_size = GuardTable.values[4];
		if(canvas_size!=GameScreen.checksum4)
		{
			return;
		}

		int i;
		// Phases 0 and 1 shake the camera by alternating -4/+4 on Y or X for frameCount frames,
		// skipping everything else. An even count ends at offset 0 and an odd count leaves -4.
		switch (phase) {
		case 0:
			if (phaseStep < frameCount) {
				if(phaseStep%2==0)
				{
					cameraTimer = -4;
					cameraY += cameraTimer;
				} else {
					cameraTimer = 4;
					cameraY += cameraTimer;
				}
				phaseStep++;
				if(phaseStep == frameCount)
				{
					cameraTimer = 0;
					stopScroll();
				}
				updateStats();
				return;
			}
			break;
		case 1:
			if (phaseStep < frameCount) {
				if(phaseStep%2==0)
				{
					cameraMode = -4;
					cameraX += cameraMode;
				} else {
					cameraMode = 4;
					cameraX += cameraMode;
				}
				phaseStep++;
				if(phaseStep == frameCount)
				{
					cameraMode = 0;
					stopScroll();
				}
				updateStats();
				return;
			}
			break;
		}
		// The 24 ammo counters count down every frame, or only on even delay frames while busy,
		// and stop at 0.
		for (i = 0; i < 24; i++) {
			if (busy) {
				if (ammoCounts[i] > 0 && canvas.delay % 2 == 0) {
					ammoCounts[i]--;
				}
			} else {
				if (ammoCounts[i] > 0) {
					ammoCounts[i]--;
				}
			}
		}
		updateStats();
		if (blockingEffectActive) {
			return;
		}
		// While idle, every tenth tick skips AI and units.
		if (idle && tick % 10 == 0) {
			return;
		}
		// Either pending move clears itself and enters combat mode 3.
		if (nextMove == 1) {
			nextMove = 0;
			setMode((byte) 3);
			return;
		} else if (nextMove == 2) {
			nextMove = 0;
			setMode((byte) 3);
			return;
		}
		updateAi();
		updateUnits();
		if (player.pendingMove > -1) {
			stepRecoil(player);
		}
	}

	/** After the menu fills the quick slots: a slot with no items left is empty (-1), as useItem leaves it. */
	public void refreshQuickSlots() {
		if (checksum0 != GuardTable.values[0]) return;
		for (int i = 0; i < 3; i++) {
			if (amounts[i] < 1) {
				chestIds[i] = -1;
			}
		}
	}

	/**
	 * Adds amount to the first of the three chest slots holding itemId, capping each slot at 99.
	 * Returns 0 when everything fits, the leftover when the slot fills, the whole amount when the
	 * slot is already full, and -1 when no slot holds itemId. Also returns 0 when guard entry 0
	 * does not match.
	 */
	public int addCapped(int itemId, int amount) {
		int gas_cru_taxes = GuardTable.values[0];
		if(gas_cru_taxes!=GameScreen.checksum0)
		{
			return 0;
		}

		for (int i = 0; i < 3; i++) {
			if (chestIds[i] == itemId && amounts[i] < 99) {
				if (amounts[i] + amount < 100) {
					amounts[i] += amount;
					return 0;
				}
				// This is the room left in the slot, not the overflow: at 95 with amount 10, room
				// is 4, the slot becomes 99 and 6 is returned.
				int excess = 99 - amounts[i];
				amounts[i] = 99;
				return amount - excess;
			} else if (chestIds[i] == itemId && amounts[i] == 99) {
				return amount;
			}
		}
		return -1;
	}

	public void updateStats() {
		int canvas_size = GuardTable.values[1];
		if(canvas_size!=GameScreen.checksum1)
		{
			return;
		}

		if (player.flagged) {
			player.flagged = false;
		}
		/* Movement speed */
		if (busy) {
			if (player.moveProgress == player.moveLength) {
				if (cooldowns[7] > 0) {
					player.moveLength = 8;
				} else {
					player.moveLength = 4;
				}
				// gridSize * moveLength stays 16: lengths 2, 4 and 8 give 8, 4 and 2.
				gridSize = (1 << 4) / player.moveLength;

				player.moveProgress = player.moveLength;
			}
		} else if (cooldowns[7] > 0) {
			if (player.moveProgress == player.moveLength) {
				player.moveLength = 4;
				gridSize = (1 << 4) / player.moveLength;
				player.moveProgress = player.moveLength;
			}
		} else if (player.moveProgress == player.moveLength) {
			player.moveLength = 2;
			gridSize = (1 << 4) / player.moveLength;
			player.moveProgress = player.moveLength;
		}

		// While cooldown is positive the camera pans toward the facing and all input and walking
		// is skipped for that frame.
		if (cooldown > 0) {
			switch (player.direction) {
			case 0:
				panUp();
				break;
			case 1:
				panRight();
				break;
			case 2:
				panDown();
				break;
			case 3:
				panLeft();
				break;
			}
			cooldown--;
			return;
		}

		/* Process user input */
		if ((player.moveProgress == player.moveLength)
				&& (player.combo == 0)) {
			if(debugGrid==true)
			{
				lastKey = KEY_FIRE;
			}
			// Each action is reached by a positive code or a negative code. debugGrid forces the
			// KEY_FIRE path.
			switch (lastKey) {
			case GameCanvas.KEY_NUM4:
			case KEY_LEFT:
				player.action = 4;
				runAction(player);
				break;
			case GameCanvas.KEY_NUM5:
			case KEY_FIRE:
				idleTimer = 0;
				if (!interact() && !checkItemPickup()) {
					if (player.state != 2) {
						// comboCount cycles 1 to 4. A first hit is dropped (count back to 0) while
						// flashCount is below hudLayer.
						comboCount++;
						if (comboCount > 4) {
							comboCount = 1;
						}
						if (comboCount == 1 && flashCount < hudLayer) {
							comboCount = 0;
						} else {
							player.action = 5;
							player.frame = 0;
							runAction(player);
							sinceAction = 0;
							lastBonus = graceFrames;
						}
						debugGrid = false;
					} else {
						debugGrid = true;
					}

				}
				lastKey = 0;
				break;
			case GameCanvas.KEY_NUM6:
			case KEY_RIGHT:
				player.action = 2;
				runAction(player);
				break;
			case GameCanvas.KEY_NUM8:
			case KEY_DOWN:
				player.action = 3;
				runAction(player);
				break;
			case GameCanvas.KEY_NUM2:
			case KEY_UP:
				player.action = 1;
				runAction(player);
				break;
			}
		}
		// The combo resets once exp + graceFrames frames pass without a hit.
		if (sinceAction >= exp + graceFrames) {
			comboCount = 0;
		}
		sinceAction++;

		/* Walking*/
		if (player.moveProgress < player.moveLength) {
			switch (player.direction) {
			case 0:
				panUp();
				break;
			case 1:
				panRight();
				break;
			case 2:
				panDown();
				break;
			case 3:
				panLeft();
				break;
			}
			player.moveProgress++;
			player.frame++;
			if (player.moveProgress == player.moveLength) { // done moving
				idleTimer = 0; // reset idle counter
				// Pending actions of -27 or below are discarded only when a step completes.
				if (pendingAction <= -27) {
					discardCard(pendingAction);
				}
			}
		} else if (lastKey == 0 && player.state == 1) {
			player.state = 0;
		}

		/* Character Idle */
		if (idleTimer < 60) {
			idleTimer++;
			if (idleTimer > 59) { // idle animation
				player.state = 3;
			}
		}

		/* Status Recovery */
		if ((mode == 1) && (player.state == 3)) {
			// Runs every 50 frames. counts[5..7] hold a type in the hundreds and an amount below:
			// 215 adds 15 to mp_bonus and 315 adds 15 to hp_bonus.
			if (canvas.delay % 50 == 0) {
				int hp_bonus = 0;
				int mp_bonus = 0;
				for (int i = 0; i < 3; i++) { // items
					if (canvas.counts[5 + i] > 0) {
						if (canvas.counts[5 + i] / 100 == 2) {
							mp_bonus += canvas.counts[5 + i] % 100;
						} else if (canvas.counts[5 + i] / 100 == 3) {
							hp_bonus += canvas.counts[5 + i] % 100;
						}
					}
				}

				if (stats[canvas.resultFlag][2] < maxMana[canvas.resultFlag]) {
					stats[canvas.resultFlag][2] += stats[canvas.resultFlag][12]
							+ hp_bonus;
					if (stats[canvas.resultFlag][2] > maxMana[canvas.resultFlag]) {
						stats[canvas.resultFlag][2] = maxMana[canvas.resultFlag];
					}
				}

				// Character 0 restores hp with level and character 1 restores mp with levelB. Both
				// clamp to their maximum.
				if ((canvas.resultFlag == 0) && (player.hp < player.maxHp)) {
					player.hp += stats[canvas.resultFlag][11] + mp_bonus
							+ player.level;
					if (player.hp > player.maxHp) {
						player.hp = player.maxHp;
					}
				} else if ((canvas.resultFlag == 1)
						&& (player.mp < player.maxMp)) {
					player.mp += stats[canvas.resultFlag][11] + mp_bonus
							+ player.levelB;
					if (player.mp > player.maxMp) {
						player.mp = player.maxMp;
					}
				}
			}
		}

		if (player.combo > 0) {
			updateSkillEffects();
		}
	}

	private void updateSkillEffects() {
		int ordeal = GuardTable.values[5];
		if(ordeal!=GameScreen.checksum5)
		{
			return;
		}
		int damage = skillPower(0);
		int forwardX = 0;
		int forwardY = 0;
		int sideX = 0;
		int sideY = 0;
		// forwardX/forwardY is one tile forward for the facing and sideX/sideY is one tile sideways. Facing 0 is
		// (0,-1) forward and (1,0) sideways.
		switch (player.direction) {
		case 0:
			forwardY = -1;
			sideX = 1;
			break;
		case 1:
			forwardX = 1;
			sideY = 1;
			break;
		case 2:
			forwardY = 1;
			sideX = 1;
			break;
		case 3:
			forwardX = -1;
			sideY = 1;
			break;
		}

		// Each effect fires on one exact frame, so it spawns once per cast.
		switch (player.combo) {
		case 1:
			if (player.frame == 4) {
				startPhase(player.direction % 2, 4);
				if (canvas.resultFlag == 0) {
					addObject(1, player.col + forwardX, player.row + forwardY, 0, 0,
							(byte) -1, damage);
				} else {
					addObject(18, player.col + forwardX, player.row + forwardY, 0, 0,
							(byte) -1, damage);
				}
			}
			break;
		case 2:
			if (player.frame == 0) {
				if (canvas.resultFlag == 0) {
					addObject(14 + player.direction, player.col, player.row, 0,
							0, (byte) -1, 0);
				} else {
					addObject(41 + player.direction, player.col, player.row, 0,
							0, (byte) -1, 0);
				}
			}
			break;

		}

		// header for the active character selects skill set 1 or 2. Other values run only skills 1
		// and 2 above.
		if (canvas.header[canvas.resultFlag] == 1) {
			switch (player.combo) {
			case 3:
				if (player.frame == 0) {
					startPhase(2, 2);
				} else if (player.frame == 1) {
					if (player.direction == 0) {
						addObject(2 + player.direction, player.col,
								player.row - 1, 0, 0, (byte) -1, 0);
					} else {
						addObject(2 + player.direction, player.col, player.row,
								0, 0, (byte) -1, 0);
					}
					// Hits six tiles: three in a line one tile ahead, then three two tiles ahead
					// spread two tiles apart.
					hitPosition(player.col + forwardX, player.row + forwardY, damage,
							(byte) -1, 0);
					hitPosition(player.col + forwardX + sideX, player.row + forwardY + sideY,
							damage, (byte) -1, 0);
					hitPosition(player.col + forwardX - sideX, player.row + forwardY - sideY,
							damage, (byte) -1, 0);
					hitPosition(player.col + forwardX * 2, player.row + forwardY * 2,
							damage, (byte) -1, 0);
					hitPosition(player.col + forwardX * 2 + sideX * 2, player.row + forwardY
							* 2 + sideY * 2, damage, (byte) -1, 0);
					hitPosition(player.col + forwardX * 2 - sideX * 2, player.row + forwardY
							* 2 - sideY * 2, damage, (byte) -1, 0);
				}
				break;
			case 4:
				if (player.frame == 0) {
					addObject(66, player.col, player.row, 0, 0, (byte) -1, 0);
					addObject(6, player.col, player.row, 0, 0, (byte) -1, 0);
				} else if (player.frame == 9) {
					startPhase(2, 2);
				}
				break;

			case 11:
				if (player.frame == 4) {
					startPhase(2, 2);
					addObject(32, player.col, player.row, 0, 0, (byte) -1,
							damage);
				}
				break;
			case 6:
				if (player.frame == 0) {
					addObject(8, player.col, player.row, 0, 0, (byte) -1, 0);
					addObject(67, player.col, player.row, 0, 0, (byte) -1, 0);
				}
				break;
			}
		} else if (canvas.header[canvas.resultFlag] == 2) {
			switch (player.combo) {
			case 3:
				if (player.frame == 0) {
					addObject(45, player.col, player.row, 0, 0, (byte) -1, 0);
					addObject(67, player.col, player.row, 0, 0, (byte) -1, 0);
				}
				break;
			case 4:
				if (player.frame == 0) {
					addObject(46, player.col, player.row, 0, 0, (byte) -1, 0);
				}
				break;
			case 5:
				if (player.frame == 0) {
					if (player.direction == 0) {
						addObject(47 + player.direction, player.col - 1,
								player.row - 2, 0, 0, (byte) -1, 0);
						addObject(47 + player.direction, player.col,
								player.row - 2, 0, 0, (byte) -1, 0);
						addObject(47 + player.direction, player.col + 1,
								player.row - 2, 0, 0, (byte) -1, 0);
					} else if (player.direction == 1) {
						addObject(47 + player.direction, player.col + 2,
								player.row - 1, 0, 0, (byte) -1, 0);
						addObject(47 + player.direction, player.col + 2,
								player.row, 0, 0, (byte) -1, 0);
						addObject(47 + player.direction, player.col + 2,
								player.row + 1, 0, 0, (byte) -1, 0);
					} else if (player.direction == 2) {
						addObject(47 + player.direction, player.col - 1,
								player.row + 2, 0, 0, (byte) -1, 0);
						addObject(47 + player.direction, player.col,
								player.row + 2, 0, 0, (byte) -1, 0);
						addObject(47 + player.direction, player.col + 1,
								player.row + 2, 0, 0, (byte) -1, 0);
					} else if (player.direction == 3) {
						addObject(47 + player.direction, player.col - 2,
								player.row - 1, 0, 0, (byte) -1, 0);
						addObject(47 + player.direction, player.col - 2,
								player.row, 0, 0, (byte) -1, 0);
						addObject(47 + player.direction, player.col - 2,
								player.row + 1, 0, 0, (byte) -1, 0);
					}
				}
				break;
			case 8:
				if (player.frame == 0) {
					addObject(57 + player.direction, player.col, player.row, 0,
							0, (byte) -1, 0);
				}
				break;
			case 6:
				if (player.frame == 0) {
					startPhase(player.direction % 2, 4);
					addObject(51, player.col, player.row, 0, 0, (byte) -1, 0);
				}
				break;
			}
		}
	}

	public void updateAi() {
		int overflow = GuardTable.values[5];
		if(overflow!=GameScreen.checksum5)
		{
			return;
		}
		int i;
		int stateX = 0;
		int stateY = 0;
		Actor target = null;
		// Enemy AI runs only on every fourth frame.
		if (GameCanvas.frameCounter % 4 != 0) {
			return;
		}
		for (i = 0; i < enemyCount; i++) {
			if (enemies[i].needsTurn) { // allow enemy to randomly move towards any direction
				// Any roll above 4 becomes 0, so standing still is likelier than any one
				// direction. Actions are 1 to 4 and 0 means no move.
				enemies[i].action = (byte)canvas.randomRange(1, 10);
				if (enemies[i].action > 4) {
					enemies[i].action = 0;
				}
			} else if (enemies[i].skipNext) { // skip one turn of moving
				enemies[i].skipNext = false;
			} else if ((enemies[i].col < minX || enemies[i].col > maxX)
					|| (enemies[i].row < minY || enemies[i].row > maxY)
					|| !enemies[i].alive || enemies[i].state != 0
					|| enemies[i].moveProgress < enemies[i].moveLength) {
				// NOP
			} else { // target player
				if (enemies[i].target == null) {
					enemies[i].target = player;
					target = player;
				} else {
					// A dead target is dropped, which leaves target null, so the enemy idles this
					// turn and retargets the player on the next one.
					if (!enemies[i].target.alive) {
						enemies[i].target = null;
					}
					target = enemies[i].target;
				}
				if (target != null) {
					int distance = 0;
					// Action codes: negative dx gives 4, positive gives 2; negative dy gives 1,
					// positive gives 3; 0 means that axis is aligned.
					int deltaX = target.col - enemies[i].col;
					if (deltaX < 0) {
						stateX = 4;
						deltaX *= -1;
					} else if (deltaX == 0) {
						stateX = 0;
					} else {
						stateX = 2;
					}
					int deltaY = target.row - enemies[i].row;
					if (deltaY < 0) {
						stateY = 1;
						deltaY *= -1;
					} else if (deltaY == 0) {
						stateY = 0;
					} else {
						stateY = 3;
					}

					boolean isAggro = false;
					int homeX = enemies[i].homeCol - enemies[i].col;
					if (homeX < 0) {
						homeX *= -1;
					}
					int homeY = enemies[i].homeRow - enemies[i].row;
					if (homeY < 0) {
						homeY *= -1;
					}
					// Chasing needs the enemy within 6 tiles of home on both axes, or the target
					// within one tile (diagonals count). The Manhattan distance must also be below
					// reach.
					if (homeX < 7 && homeY < 7) { // enemy is near its home position
						isAggro = true;
					} else if (deltaX < 2 && deltaY < 2) { // target is right next to the enemy
						isAggro = true;
					}

					distance = deltaX + deltaY;
					if (isAggro && distance < reach) { // just move directly to target
						// A coin flip decides whether the horizontal or the vertical axis is
						// closed first. An aligned axis falls through to the other one.
						if (canvas.randomRange(0, 100) < 50) {
							if (stateX != 0) {
								enemies[i].action = (byte)stateX;
							} else if (stateY != 0) {
								enemies[i].action = (byte)stateY;
							}
						} else {
							if (stateY != 0) {
								enemies[i].action = (byte)stateY;
							} else if (stateX != 0) {
								enemies[i].action = (byte)stateX;
							}
						}
					} else { // target is too far away
						enemies[i].action = (byte)canvas.randomRange(1, 10);
						if (enemies[i].action > 4) {
							enemies[i].action = 0;
						}
					}
				}
			}
		}
	}

	private void hitEnemy(int index, int damage) {
		int mainScreen = GuardTable.values[6];
		if(mainScreen!=GameScreen.checksum6)
		{
			return;
		}

		if (enemies[index].state == 4) {
			return;
		}
		if (autoBattle) {
			damage += 10000;
		}
		if (cooldowns[0] > 0) {
			// Times 1.5 with integer truncation: 10 becomes 15, 7 becomes 10.
			damage = damage * 3 / (1 << 1);
		}
		enemies[index].hp -= damage;
		addPopup(enemies[index].col, enemies[index].row, 0, damage);
		// While channeling, resultFlag 0 gains 2/5 of the damage as charge and other values gain
		// 1/3 as rage. For example, 15 damage gives 6 charge or 5 rage.
		if (isChanneling) {
			if (canvas.resultFlag == 0) {
				player.addHp((damage * 2) / 5);
			} else {
				player.addMp(damage / 3);
			}
		}
		if (enemies[index].hp <= 0) {
			// Enemies whose table item is 5 to 9 enter the dying state 4 and return before any
			// reward. Later hits on them return at the top.
			int enemyExpYield = data.objects[enemies[index].id][0];
			int itemId = data.objects[enemies[index].id][9];
			if (enemies[index].state != 4) {
				if (itemId >= 5 && itemId < 10) {
					enemies[index].frame = 0;
					enemies[index].state = 4;
					return;
				}
			}
			unplaceUnit(enemies[index], true);
			enemies[index].clearState();
			actionDelay = 0;
			enemies[index].target = null;
			// The wait before the unit returns. Completion 53 to 83 gives 100, anything else
			// gives 250.
			if ((canvas.completion < 53) || (canvas.completion > 83)) {
				enemies[index].respawnTimer = 250;
			} else {
				enemies[index].respawnTimer = 100;
			}
			rollDrops(enemies[index]);
			if (bonusTimer == 2) {
				if (bonuses[6] / 10000 == 0) {
					if (itemId < 10) {
						if (enemyExpYield == lastItemIndex) {
							kills++;
							lastEvent++;
							setPendingScene(3);
						}
					}
				}
			}
			// Items 10 to 49 use (8L + 5(L-1)) * 10, so level 3 gives 340. Otherwise melee is 8L +
			// (L-1) (level 3: 26) and ranged is 8L + 3(L-1) (level 3: 30).
			if (itemId >= 10 && itemId < 50) {
				enemyExpYield = (enemies[index].level * 8)
						+ ((enemies[index].level - 1) * 5);
				enemyExpYield *= 10;
			} else {
				if (data.objects[enemies[index].id][5] == 0) {
					enemyExpYield = (enemies[index].level * 8)
							+ ((enemies[index].level - 1) * (1 << 0x0));
				} else {
					enemyExpYield = (enemies[index].level * 8)
							+ ((enemies[index].level - 1) * 3);
				}
				// Item 1 scales by 21/8 (26 becomes 68). Item 2 scales by 5/4 (26 becomes 32).
				// Integer division truncates.
				if (itemId == 1) {
					enemyExpYield *= 21;
					enemyExpYield /= 8;
				} else if (itemId == 2) {
					enemyExpYield *= 5;
					enemyExpYield /= (1 << 2);
				}
			}
			// A level lead is divided by 8 and a deficit by 4, truncating toward zero, then
			// clamped to -3..3. Example: player 20 against enemy 4 gives 2, so 26 becomes 31 and
			// then 62 after doubling.
			int levelDiff = 0;
			if (canvas.resultFlag == 0) {
				levelDiff = player.level - enemies[index].level;
				if (levelDiff < 0) {
					levelDiff /= 4;
				} else {
					levelDiff /= 8;
				}
			} else if (canvas.resultFlag == 1) {
				levelDiff = player.levelB - enemies[index].level;
				if (levelDiff < 0) {
					levelDiff /= 4;
				} else {
					levelDiff /= 8;
				}
			}

			if (levelDiff > 3) {
				levelDiff = 3;
			}
			if (levelDiff < -3) {
				levelDiff = -3;
			}

			// On difficulty 1 or above the level difference is ignored and the yield is only
			// doubled.
			if (canvas.difficulty >= 1) {
				enemyExpYield *= 2;
				addExp(enemyExpYield);
			} else {
				if (levelDiff >= 0) {
					enemyExpYield += (enemyExpYield * levelDiff / 10);
				} else {
					enemyExpYield += (enemyExpYield * levelDiff / 5);
				}
				enemyExpYield *= 2;
				addExp(enemyExpYield);
			}
			if (itemId >= 10 && itemId < 50) {
				if (bonusTimer == 2) {
					if (lastItemIndex == itemId) {
						lastEvent++;
						kills++;
					}
				}
				loadUnitScript(itemId, false);
			}
		}
	}

    // -------------------------------------------------------------------------
    // updateUnits
    //
    // Per-tick update of every unit: inactive units count down their respawn
    // timer, active ones run their AI and then their current action.
    // -------------------------------------------------------------------------
    public void updateUnits()
    {
        // Each method returns without acting unless its static value equals the matching
        // GuardTable.values entry. checkCondition returns false in that case.
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;

        int i;
        for (i = 0; i < enemyCount; ++i) {
            if (!enemies[i].active) {
                // Inactive unit counts down its respawn timer
                if (enemies[i].moving) {
                    --enemies[i].respawnTimer;
                    if (enemies[i].respawnTimer <= 0)
                        respawnUnit(enemies[i]);
                }
                continue;
            }

            // Units of behaviour 5/6 are not updated
            byte behavior = data.objects[enemies[i].id][9];
            if (behavior == 5 || behavior == 6)
                continue;

            // AI decisions are made only when a unit sits between moves, that is when moveProgress
            // has reached moveLength.
            if (enemies[i].moveProgress == enemies[i].moveLength) {
                if (enemies[i].skipAiDecision) {
                    enemies[i].skipAiDecision = false;
                } else if (enemies[i].waitTicks < 0) {
                    if (behavior >= 10) {
                        // aiMode 0 to 3 picks the neighbour above, right, below and left. Rows
                        // grow downward because cells are indexed row * mapWidth + col. Any other
                        // aiMode leaves both offsets at 0.
                        int rowOffset = 0;
                        int colOffset = 0;
                        switch (enemies[i].aiMode) {
                            case 0:
                                rowOffset = -1;
                                break;
                            case 1:
                                colOffset = 1;
                                break;
                            case 2:
                                rowOffset = 1;
                                break;
                            case 3:
                                colOffset = -1;
                                break;
                            default:
                                break;
                        }

                        byte kind = data.objects[enemies[i].id][0];
                        if (enemies[i].state == 2) {
                            // -------------------------------------------------------
                            // Type 27: attack animation, effects fire on given frames
                            // -------------------------------------------------------
                            switch (data.objects[enemies[i].id][0]) {
                                case 27:
                                    if (enemies[i].attackPhase == 0) {
                                        // --- Area damage on state frame 3 ---
                                        if (enemies[i].state == 2) {
                                            if (enemies[i].frame == 3) {
                                                // Three calls cover a 7 by 3 block: columns col-3 to
                                                // col+3 and rows row to row+2. Each tile takes twice
                                                // the unit's damage as a negative value.
                                                updateArea(enemies[i].col - 3, enemies[i].row,
                                                        enemies[i].col + 3, enemies[i].row,
                                                        -enemies[i].damage * 2);
                                                updateArea(enemies[i].col - 3, enemies[i].row + 1,
                                                        enemies[i].col + 3, enemies[i].row + 1,
                                                        -enemies[i].damage * 2);
                                                updateArea(enemies[i].col - 3, enemies[i].row + 2,
                                                        enemies[i].col + 3, enemies[i].row + 2,
                                                        -enemies[i].damage * 2);
                                            }
                                        }
                                    } else if (enemies[i].attackPhase == 1) {
                                        // --- Scatter shot in one of five patterns ---
                                        if (enemies[i].frame == 5) {
                                            // Effect 87 carries value 0 and only marks the firing
                                            // cell. The damage comes from the effect 88 entries
                                            // below.
                                            addObject(87, enemies[i].col + colOffset,
                                                    enemies[i].row + rowOffset, 0, 0, (byte) -1, 0);
                                            if (attackPattern == 0) {
                                                addObject(88, enemies[i].col + colOffset,     enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addObject(88, enemies[i].col + colOffset - 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addObject(88, enemies[i].col + colOffset + 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addObject(88, enemies[i].col + colOffset - 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addObject(88, enemies[i].col + colOffset + 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                            } else if (attackPattern == 1) {
                                                addObject(88, enemies[i].col + colOffset - 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addObject(88, enemies[i].col + colOffset - 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addObject(88, enemies[i].col + colOffset + 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addObject(88, enemies[i].col + colOffset + 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addObject(88, enemies[i].col + colOffset - 3, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                // The unary minus applies to damage before the
                                                // division, and Java truncates toward zero. Damage 5
                                                // gives -5 / 2 = -2, a third of the -6 dealt at the
                                                // centre.
                                                addObject(88, enemies[i].col + colOffset - 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1 / 2);
                                                addObject(88, enemies[i].col + colOffset + 3, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addObject(88, enemies[i].col + colOffset + 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1 / 2);
                                            } else if (attackPattern == 2) {
                                                addObject(88, enemies[i].col + colOffset, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addObject(88, enemies[i].col + colOffset - 3, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addObject(88, enemies[i].col + colOffset - 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addObject(88, enemies[i].col + colOffset + 3, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addObject(88, enemies[i].col + colOffset + 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                            } else if (attackPattern == 3) {
                                                addObject(88, enemies[i].col + colOffset,     enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addObject(88, enemies[i].col + colOffset - 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addObject(88, enemies[i].col + colOffset + 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addObject(88, enemies[i].col + colOffset - 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addObject(88, enemies[i].col + colOffset + 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                            } else if (attackPattern == 4) {
                                                addObject(88, enemies[i].col + colOffset - 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addObject(88, enemies[i].col + colOffset + 1, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 1);
                                                addObject(88, enemies[i].col + colOffset - 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addObject(88, enemies[i].col + colOffset + 2, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 2);
                                                addObject(88, enemies[i].col + colOffset - 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                                addObject(88, enemies[i].col + colOffset + 4, enemies[i].row + rowOffset, 0, 0, (byte) 2, -enemies[i].damage * 3);
                                            }
                                        }
                                    } else if (enemies[i].attackPhase == 2) {
                                        // --- Targeted shot: damage rect on frame 4 ---
                                        if (enemies[i].frame == 4) {
                                            addObject(98, shotTargetCol, cursorRow, 0, 0, (byte) -1, 0);
                                            // The hit area is a 3 by 2 block: columns shotTargetCol-1 to
                                            // shotTargetCol+1 and rows cursorRow to cursorRow+1.
                                            updateArea(shotTargetCol - 1, cursorRow, shotTargetCol + 1, cursorRow + 1,
                                                    -enemies[i].damage * 3);
                                        }
                                    }
                                    break;
                            }
                        } else {
                            // -------------------------------------------------------
                            // Not attacking: roll whether to start an attack
                            // -------------------------------------------------------
                            int roll = canvas.randomRange(0, 100);
                            switch (kind) {
                                case 27:
                                    if (roll < 10) {
                                        enemies[i].state = 2;
                                        enemies[i].frame = 0;
                                        // The player counts as near when within 3 columns and 2
                                        // rows of the unit. Near rolls 5 to 9 keep state 2 with
                                        // attackPhase left as it was.
                                        if (player.col - enemies[i].col < 4
                                                && player.col - enemies[i].col > -4
                                                && player.row - enemies[i].row < 3
                                                && player.row - enemies[i].row > -3) {
                                            if (roll < 2) {
                                                enemies[i].attackPhase = 1;
                                                // Near the player only rolls 0 and 1 reach here, so
                                                // roll * 4 picks pattern 0 or pattern 4. For
                                                // example, roll 1 gives pattern 4, the wide shot
                                                // whose outer tiles hit for triple damage.
                                                attackPattern = roll * 4;
                                            } else if (roll < 5) {
                                                // shotTargetCol and cursorRow are single fields on the
                                                // screen. The targeted shot fired on frame 4 hits
                                                // whatever cell was stored last.
                                                shotTargetCol = player.col;
                                                cursorRow = player.row;
                                                enemies[i].attackPhase = 2;
                                            }
                                        } else if (roll < 5) {
                                            enemies[i].attackPhase = 1;
                                            // Far from the player, rolls 0 to 4 map straight onto
                                            // the five scatter patterns.
                                            attackPattern = roll;
                                        } else if (roll < 7) {
                                            shotTargetCol = player.col;
                                            cursorRow = player.row;
                                            enemies[i].attackPhase = 2;
                                        } else {
                                            // Far rolls 7 to 9 cancel the attack started just
                                            // above, so state returns to 0.
                                            enemies[i].state = 0;
                                            enemies[i].frame = 0;
                                        }
                                    }
                                    break;
                            }

                            // Kinds 22, 24, 26 and 27 do not move
                            if (enemies[i].attackPhase == 0
                                    && kind != 22
                                    && kind != 24
                                    && kind != 26
                                    && kind != 27)
                            {
                                stepRecoil(enemies[i]);
                            }
                        }
                    } else {
                        // Units with behaviour below 10 have no attack roll and just step.
                        stepRecoil(enemies[i]);
                    }
                }
            }

            if (enemies[i].waitTicks > -1) {
                stepSlide(enemies[i]);
            } else {
                runAction(enemies[i]);
            }
        }
    }

    // -------------------------------------------------------------------------
    // shiftPlayerIfFree — moves the player by (dx, dy) when the neighbouring
    // cell is free (-6).
    // -------------------------------------------------------------------------
    public void shiftPlayerIfFree(byte direction, int dx, int dy, int range)
    {
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;

        // neighborOf gives -1 when there is no neighbour. cell then stays -1 and the player does
        // not move.
        int cellIndex = neighborOf(player, direction, range);
        byte cell = -1;
        if (cellIndex > -1)
            cell = baseTiles[cellIndex];

        if (cell == BLOCK_LIMIT) {
            movePlayerTo(player.col + dx, player.row + dy);
        }
    }

    // -------------------------------------------------------------------------
    // movePlayerTo
    //
    // Move the player to (col, row). Updates the grid, the draw position and
    // recentres the camera.
    // -------------------------------------------------------------------------
    public void movePlayerTo(int col, int row)
    {
        if (GameScreen.checkSeedB != GuardTable.values[3])
            return;

        // fromIndex must be computed before player.col and player.row are overwritten below.
        // swapCellCode needs the old cell.
        int fromIndex = player.row * mapWidth + player.col;
        int toIndex = row * mapWidth + col;

        swapCellCode(player, fromIndex, toIndex);

        player.col = col;
        player.row = row;
        // Setting moveProgress to moveLength marks the step as finished, so the player is treated as
        // standing still on the new cell.
        player.moveProgress = player.moveLength;

        computeDrawPos(player);
        fxState = -1;
        centerCamera(player.col, player.row);
    }

    // -------------------------------------------------------------------------
    // respawnUnit
    //
    // Try to put a unit back on the map at a random cell within 5 tiles of its
    // home; nothing happens if that cell is not free.
    // -------------------------------------------------------------------------
    private void respawnUnit(Unit unit) {
        if (GameScreen.checksum4 != GuardTable.values[4])
            return;

        // Each offset is randomRange(1, 10) - 5 from home. Clamping keeps the cell index inside
        // the grid. Example: homeCol 1 with a value of 1 gives -3, which is clamped to column 0.
        int newCol = unit.homeCol + canvas.randomRange(1, 10) - 5;
        int newRow = unit.homeRow + canvas.randomRange(1, 10) - 5;
        if (newCol < 0)
            newCol = 0;
        else if (newCol > mapWidth - 1)
            newCol = mapWidth - 1;
        if (newRow < 0)
            newRow = 0;
        else if (newRow > mapHeight - 1)
            newRow = mapHeight - 1;

        byte behavior = data.objects[unit.id][0x09];
        int cellIndex = newRow * mapWidth + newCol;
        // Only a free cell (-6) accepts the unit. On failure the unit stays inactive and is
        // retried on a later tick.
        if (baseTiles[cellIndex] != BLOCK_LIMIT) {
            return;
        }

        unit.col = newCol;
        unit.row = newRow;
        if (behavior == 4)
        {
            unit.ambush = true;
        }
        placeUnit(unit);
        // restTimer is reset after placeUnit, so a respawned unit starts fresh.
        unit.restTimer = 0;
    }

    // dropItem — put a new object into the first inactive slot of drops.
    // -------------------------------------------------------------------------
    private void dropItem(int col, int row, int newKind, int value) {
        if (GameScreen.checkKeyA != GuardTable.values[2])
            return;

        int slot = 0;

        // Only the first dropCap slots are searched. When all are active the object is not
        // created and nothing reports it.
        while (slot < dropCap) {
            if (!drops[slot].active) {
                drops[slot].active = true;
                drops[slot].animTimer = 0;

                // For codes other than 1 whose value / 100000 is not 0, kind is not set, so
                // the slot keeps the value from its last use.
                if (newKind == 1) {
                    drops[slot].kind = 0;
                } else if ((data.itemCodes[newKind] / 100000) == 0) {
                    drops[slot].kind = 1;
                }

                drops[slot].itemId = newKind;
                drops[slot].amount = value;
                drops[slot].col = col;
                drops[slot].row = row;
                break;
            }
            ++slot;
        }
    }

    // -------------------------------------------------------------------------
    // rollDrops
    //
    // Rolls what the unit leaves behind: an amount of kind 1 scaled by its
    // level and up to two item codes. Units of behaviour 10 and above hand
    // them to giveItem, others spawn them next to the unit.
    // -------------------------------------------------------------------------
    public void rollDrops(Actor actor)
    {
        if (GameScreen.checksum5 != GuardTable.values[5])
            return;

        int chanceBonus = 0;
        int dropCount = 0;

        // With flags[2] above 2 the unit leaves nothing at all.
        if (flags[2] > 2) {
            return;
        }
        int roll = canvas.randomRange(0, 100);

        byte rank = data.objects[actor.id][0x05];
        byte behavior = data.objects[actor.id][0x09];

        if (roll < 60) {
            // Drop below the unit unless that cell is blocked
            byte below = baseTiles[(actor.row + 1) * mapWidth + actor.col];
            // A cell that is -1 or has a code from 40 to 109 blocks the drop, so it lands on the
            // unit's own row. The unit must not be on the last row, or the index reads past the
            // grid.
            int dropRow = (below == -1 || (below >= 40 && below < 110)) ? actor.row : actor.row + 1;

            // Only rolls from 20 to 59 produce the kind 1 drop. Rolls below 20 pass the cell check
            // and drop nothing.
            if (roll >= 20) {
                int amount = 0;
                if (behavior >= 10) {
                    // Behaviour 10 and above gets a fixed level * 7. It has no random deduction
                    // and no levels[35] bonus.
                    giveItem(1, actor.level * 7);
                } else if (rank == 0) {
                    // Example: level 10, rank 0, and a random value of 6 give 40 - 6 = 34. With
                    // levels[35] at 5 the bonus adds 34 * 5 / 10 = 17, for 51. levels[35] is
                    // capped at 10, which at most doubles the amount.
                    amount = actor.level * 4 - canvas.randomRange(1, actor.level + 1);
                    if (canvas.resultFlag == 1
                            && levels[35] > 0) {

                        int bonus = 0;
                        if (levels[35] >= 10)
                            bonus = 10;
                        else
                            bonus = levels[35];

                        amount += amount * bonus / 10;
                    }
                    dropItem(actor.col, dropRow, 1, amount);
                } else if (rank == 1) {
                    amount = actor.level * 5 - canvas.randomRange(1, actor.level + 1);
                    if (canvas.resultFlag == 1
                            && levels[35] > 0) {

                        int bonus = 0;
                        if (levels[35] >= 10)
                            bonus = 10;
                        else
                            bonus = levels[35];

                        amount += amount * bonus / 10;
                    }
                    dropItem(actor.col, dropRow, 1, amount);
                } else {
                    amount = actor.level * 6 - canvas.randomRange(1, actor.level + 1);
                    if (canvas.resultFlag == 1
                            && levels[35] > 0) {

                        int bonus = 0;
                        if (levels[35] >= 10)
                            bonus = 10;
                        else
                            bonus = levels[35];

                        amount += amount * bonus / 10;
                    }
                    dropItem(actor.col, dropRow, 1, amount);
                }

                ++dropCount;
            }
        }

        int itemRoll = canvas.randomRange(0, 100);
        int extraChance = 0;
        int itemA = data.attacks[actor.id];
        // Some items only drop on certain levels or once the matching flag is set
        if (levelIndex != 6
                && itemA == 183 || levelIndex != 9
                && itemA == 182 || levelIndex != 17
                && itemA == 208 || flagTable[0] != 1
                && itemA == 204 || flagTable[6] != 1
                && itemA == 199 || flagTable[8] != 1
                && itemA == 200 || flagTable[10] != 1
                && itemA == 201 || flagTable[16] != 1
                && itemA == 202 || flagTable[20] != 1
                && itemA == 205) {
            itemA = -1;
        }

        int itemB = data.defenses[actor.id];
        if (flagTable[6] != 1
                && data.defenses[actor.id] == 199) {
            itemB = -1;
        } else if (flagTable[6] == 1
                && data.defenses[actor.id] == 199) {
            // With flagTable[6] set, item 199 in the second slot gets 30 extra points, so its
            // threshold rises from 10 to 40.
            extraChance = 30;
        }

        if (itemRoll < 40 + chanceBonus && itemA > -1) {
            int code = itemA;
            int count;
            // Codes whose value / 100000 equals 1 are handed over with count 0. All others get
            // count 1.
            if (data.itemCodes[code] / 100000 != 1) {
                count = 1;
            } else {
                count = 0;
            }

            if (behavior >= 10) {
                giveItem(code, count);
                ++dropCount;
            } else {
                // Drop left of the unit unless that cell is blocked
                byte left = baseTiles[actor.row * mapWidth + actor.col - 1];
                // Reads the cell at col - 1, so the unit must not be in column 0. There the index
                // would reach into the previous row, or -1 on row 0.
                int dropCol = (left == -1 || (left >= 40 && left < 110)) ? actor.col : actor.col - 1;

                dropItem(dropCol, actor.row, code, count);
                ++dropCount;
            }
        }

        if (canvas.randomRange(0, 100) < 10 + chanceBonus + extraChance
                && itemB > -1
                && dropCount < 2) {
            int code = itemB;
            int count;
            if (data.itemCodes[code] / 100000 != 1) {
                count = 1;
            } else {
                count = 0;
            }

            if (behavior >= 10) {
                giveItem(code, count);
            } else {
                dropItem(actor.col, actor.row, code, count);
            }

            ++dropCount;
        }

        if (canvas.randomRange(0, 100) < 10 + chanceBonus
                && data.levels[actor.id] > -1
                && dropCount < 2) {

        }
    }

    // -------------------------------------------------------------------------
    // giveItem
    //
    // Hands (code, value) to the canvas and shows the matching message:
    // the item itself when accepted, an empty one when the result is 0.
    // -------------------------------------------------------------------------
    public void giveItem(int code, int value)
    {
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;

        int result = canvas.addItem(code, value, 0, false, 0);

        // A negative result shows no message.
        if (result >= 1) {
            addMessage(code, value);
        } else if (result == 0) {
            addMessage(-1, 0);
        }
    }

    // -------------------------------------------------------------------------
    // placeUnit
    //
    // Put an actor on the grid at its position, removing a unit that already
    // stands there.
    // -------------------------------------------------------------------------
    public void placeUnit(Actor actor)
    {
        if (GameScreen.checkKeyA != GuardTable.values[2])
            return;

        byte occupant = baseTiles[actor.row * mapWidth + actor.col];
        // Codes 0 to 29 are read as indexes into enemies. That unit is removed without an effect
        // first.
        if (occupant > -1 && occupant < 30) {
            unplaceUnit(enemies[occupant], false);
            // The cell is read again because unplaceUnit has put back the removed unit's
            // savedCell. savedCell then records what lay beneath both units.
            occupant = baseTiles[actor.row * mapWidth + actor.col];
        }

        // savedCell must be taken before the cell is overwritten, or unplaceUnit would restore the
        // actor's own code.
        actor.savedCell = occupant;
        baseTiles[actor.row * mapWidth + actor.col] = actor.kind;

        actor.active = true;
        // Copy moveLimit into moveCounter so the unit starts its move window
        actor.moveCounter = actor.moveLimit;

        computeDrawPos(actor);
    }

    public void unplaceUnit(Actor actor, boolean showEffect)
    {
        if (GameScreen.checksum5 != GuardTable.values[5])
            return;

        // The cell gets back whatever placeUnit found there, which can be another unit's code.
        baseTiles[actor.row * mapWidth + actor.col] = actor.savedCell;
        actor.active = false;

        if (actor.kind < 20) {
            byte kind = data.objects[actor.id][0];
        }

        // The vanishing effect is shown only when requested, when completion is not 183, and when
        // player.attackPhase is below 10.
        if (canvas.completion != 183
                && showEffect
                && player.attackPhase < 10) {
            addObject(75, actor.col, actor.row, 0, 0, (byte) -1, 0);
        }
    }

    // -------------------------------------------------------------------------
    // checkCondition
    //
    // Evaluate whether a condition code is satisfied. The family is
    // code / 100000000:
    //   0 : the item named by the code is held
    //   1 : levelIndex >= code % 100 (outside hard mode also levelIndex >= 18)
    //   2 : levelIndex <  code % 100
    // -------------------------------------------------------------------------
    public boolean checkCondition(int conditionCode)
    {
        if (GameScreen.checksum6 != GuardTable.values[6])
            return false;

        // Example: 100000012 is family 1 with threshold 12, true once levelIndex is 12 or more.
        // Families other than 0 to 2 always give false.
        switch (conditionCode / 100000000) {
            case 0: {
                int itemIndex = data.indexOf(conditionCode);
                if (itemIndex > -1) {
                    return canvas.hasAmount(itemIndex, (byte) 1, false);
                }
                break;
            }
            case 1:
                if (levelIndex >= conditionCode % 100) {
                    return true;
                }
                // Outside hard mode, reaching level 18 satisfies every family 1 code whatever its
                // threshold.
                if (!hardMode && levelIndex >= 18) {
                    return true;
                }
                break;
            case 2:
                if (levelIndex < conditionCode % 100) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    // -------------------------------------------------------------------------
    // handleEvent
    //
    // Handles a trigger code; codes -7 and below index the trigger tables.
    // -------------------------------------------------------------------------
    public void handleEvent(int eventCode)
    {
        if (GameScreen.checksum6 != GuardTable.values[6])
            return;

        // This check runs before the trigger tables. With completion 30, code -8 only sets showingLevelWarning
        // when resultFlag is 0 with level below 50, or resultFlag is 1 with mp below 50.
        if (canvas.completion == 30
                && eventCode == -8
                && (canvas.resultFlag == 0
                && player.level < 50
                || canvas.resultFlag == 1
                && player.mp < 50)) {
            this.showingLevelWarning = true;
            return;
        }

        // -7 maps to trigger 0 and -8 to trigger 1. Codes above -7 give a negative index and are
        // ignored, as are indexes at or beyond gateCount.
        int eventIndex = -7 - eventCode;
        if (eventIndex >= 0 && eventIndex < gateCount) {
            if (conditionIds[eventIndex] > -1 && !checkCondition(conditionIds[eventIndex])) {
                // When the condition fails, the trigger's own script runs, or one of two scripts
                // chosen at random when it has none. No event is dispatched.
                if (indexTableB[eventIndex] > -1)
                {
                    canvas.loadScript(0, indexTableB[eventIndex]);
                }
                else {
                    gaveItem = true;
                    if (canvas.randomRange(0, 10) < 5) {
                        canvas.loadScript(-1, 297);
                    } else {
                        canvas.loadScript(-1, 298);
                    }
                }
                lastKey = 0;
                return;
            }
            else {
                // A negative third byte only runs the trigger's script, and only while
                // canvas.scriptShowing is false.
                if (tileFlags[eventIndex * 3 + 2] < 0 && !canvas.scriptShowing) {
                    if (indexTableB[eventIndex] > -1) {
                        canvas.loadScript(0, indexTableB[eventIndex]);
                    }
                    lastKey = 0;
                    return;
                } else {
                    // Nothing happens when the canvas already shows this trigger's block and start
                    // position.
                    if (canvas.completion == blockIds[eventIndex] && canvas.startPos == tileFlags[eventIndex * 3 + 2]) {
                        return;
                    } else {
                        // index 1000 is answered by a canvas message instead of dispatchEvent
                        if (indexTableB[eventIndex] == 1000) {
                            // Levels 32 and 34 always ask through the dialog. Levels 30 and 22 ask
                            // only while dirFlag is below 2. Every other level just shows a
                            // message.
                            if (levelIndex != 32
                                    && levelIndex != 34
                                    && (levelIndex != 30
                                    || dirFlag >= 2)
                                    && (levelIndex != 22
                                    || dirFlag >= 2)) {
                                canvas.showMessage(0, 21);
                            } else {
                                canvas.dialogFlag = 1;
                                targetIndex = eventIndex;
                                canvas.showMessage(2, 33);
                            }
                            return;
                        } else {
                            dispatchEvent(blockIds[eventIndex], tileFlags[eventIndex * 3 + 2]);
                            return;
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // tryCounterAttack
    //
    // Gives the actor a small chance to enter attack state 2. When source is
    // 120 the player is the target: it may receive a status effect and takes
    // over the actor's aiMode as its wait time.
    // -------------------------------------------------------------------------
    private void tryCounterAttack(byte source, Actor actor)
    {
        if (GameScreen.checksum1 != GuardTable.values[1])
            return;

        if (actor.state == 2) {
            return;
        }

        int roll = canvas.randomRange(0, 100);
        byte rank = data.objects[actor.id][0x05];

        if (rank == 0) {
            if (roll > 30) {
                return;
            }
        }
        // Past this line every rank needs a roll of 10 or less to attack.
        if (roll > 10) {
            return;
        }

        actor.state = 2;
        actor.frame = 0;

        int effectRoll = canvas.randomRange(0, 100);

        if (effectRoll < 70) {
            Actor target = null;
            if (source == 120) {
                target = player;

                // Status effect when the effect code is 2 or higher
                byte effect = data.objects[actor.id][0x06];
                // effectRoll below 15 lies inside the below-70 branch. Effect codes 3 and 6 and
                // above apply nothing.
                if (effect >= 2
                        && effectRoll < 15) {
                    switch (effect) {
                        case 2:
                            refreshCooldown(1);
                            break;
                        case 4:
                            refreshCooldown(7);
                            break;
                        case 5:
                            applyAttack(-actor.damage, false);
                            refreshCooldown(2);
                            break;
                        default:
                            break;
                    }
                }
            }

            // A target that is already waiting keeps its current wait. A new wait starts only when
            // waitTicks is negative.
            if (target != null && target.waitTicks < 0) {
                target.waitTicks = actor.aiMode;
                target.restTimer = 0;
            }
        }
        else if (source == 120
                && rank == 0) {
            addPopup(player.col, player.row, 3, 0);
        }
    }

    public void draw() {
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
                // The score that saveSlot(0) writes is computed between saveGame and saveSlot(0).
                computeScore();
                canvas.saveSlot(0);

                animPhase += 1;
            } else if (animPhase == 3) {
                // Phase 3 ends the sequence and returns to normal drawing on the next frame.
                animPhase = 0;
                canvas.showMessage(0, 0);
            }
        } else {
            if (canvas.pendingRedraw) {
                canvas.pendingRedraw = false;
                updateFrame();
            }

            // Modes 2 and 8..11 share the inventory menu. Modes not listed here draw nothing in
            // this branch.
            switch (mode) {
                case 1:
                    if (showingLevelWarning) {
                        canvas.drawHeader();
                        canvas.drawText("\u90a3\u8fb9\u654c\u4eba\u6bd4\u8f83\u5f3a\u5927", 12, canvas.baseY - 55 + 1, 0xffffff);
                        canvas.drawText("\uff0c50\u7ea7\u518d\u8fc7\u53bb\u5427\u3002", 12, canvas.baseY - 35 + 1, 0xffffff);
                        canvas.drawImageAt(canvas.skipIcon, canvas.panelWidth - 38, canvas.baseY - 15);
                    } else {
                        if (!canvas.scriptShowing && !flagUpdating && canvas.panelCursor < 0) {
                            if (canvas.promptChoice == -1) {
                                if (canvas.keyState == 0) {
                                    canvas.setCursor(1, 1);
                                } else {
                                    canvas.setCursor(1, 1);
                                }
                            } else if (canvas.promptChoice == 0) {
                                canvas.setCursor(0, 0);
                            } else if (canvas.promptChoice == 1 || canvas.promptChoice == 2) {
                                canvas.setCursor(2, 2);
                            }

                        }
                        if (canvas.panelCursor >= 0) {
                            canvas.setCursor(2, 2);
                        }
                        updateFrame();
                        drawStatusPanel();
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
                    if (inGameMenu.mode != 6 || (inGameMenu.locked || inGameMenu.cursor <= -1)) {
                        canvas.setCursor(2, 2);
                    } else {
                        if (inGameMenu.focusArea == 2 || inGameMenu.focusArea == 3) {
                            canvas.setCursor(0, 2);
                        } else {
                            canvas.setCursor(2, 2);
                        }
                    }

                    inGameMenu.render();

                    break;
                case 3:
                    if (scriptRunner.skipPending) {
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
                    drawMapChange(listCursor, false);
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

        String prefix = "Map ";
        // Entries are paged five at a time. With cursor 7, page is 1, rows 5..9 are drawn, and row
        // 7 is highlighted at (7 - 5) * 20 = 40 pixels below the first row.
        int page = cursor / 5;

        for (int i = page * 5; i < (page) * 5 + 5; i++) {
            int color;
            if (i == cursor) {
                color = 0xcf511e;
            } else {
                color = 0x297b42;
            }

            canvas.drawRectAt(6 + left, 30 + top + (i - page * 5) * 20, 98, 17, 0x24210a);
            canvas.fillRectAt(8 + left, 32 + top + (i - page * 5) * 20, 95, 14, 0x297b42);
            canvas.fillRectAt(8 + left, 32 + top + (i - page * 5) * 20, 95, 14, color);

            canvas.drawRightText(prefix + clampIndex(i), 0, 33 + top + (i - page * 5) * 20, 0xffffff);
        }
    }

    /**
     * Scans outward in a straight line from distance 1 to reach - 1 and returns the first
     * matching tile index, or -1. Off-map steps are skipped rather than ending the scan.
     */
    private int findTarget(Actor actor, byte direction) {
		if (GameScreen.checkSeedB != GuardTable.values[3])
			return 0;

        for (int dist = 1; dist < reach; dist++) {
            int tileIndex = neighborChain(actor.col, actor.row, direction, dist);
            if (tileIndex < 0) continue;
            // At kind 120 (the hero) or more the match is tiles 0..29. Below 120 it is tiles of 120 or more.
            if (actor.kind >= 120) {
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
        for (int i = 0; i < 5; i++) {
            if (actionStates[i] == slot) {
                actionStates[i] = 0;
                return;
            }
        }

        for (int i = 0; i < deckSize; i++) {
            if (deckSlots[i] == slot) {
                deckSlots[i] = 0;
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

        for (int i = 0; i < 5; i++) {
            if (actionStates[i] == slot) {
                ok = true;
                break;
            }
        }

        if (!ok) {
            for (int i = 0; i < deckSize; i++) {
                if (deckSlots[i] == slot) {
                    ok = true;
                    break;
                }
            }
        }


        if (!ok) {
            canvas.loadData(19, -27 - slot, 0, 100);

            if (scriptRunner.length > 0) {
                scriptRunner.scriptId = (byte) (-27 - slot);
                setMode((byte) 3);
            }
        }
        // pendingAction is reset whether or not the event fired.
        pendingAction = -1;
    }

    /**
     * Returns true when the move was handled here, so runAction keeps actor.action.
     */
    private boolean tryMove(byte tile, Actor actor, byte direction) {
		if (GameScreen.checksum7 != GuardTable.values[7])
			return false;
        if ((actor.kind > 120)
                && actor.recoilDir < 0) {
            if (!(tile < 30)) {
                if (tile == 120) actor.target = null;
                else {
                    // Turns to the next direction clockwise: action is direction + 2, wrapping 5 to
                    // 1. For example, direction 3 (left) gives action 1 (up).
                    actor.action = (byte) (direction + 2);
                    if (actor.action == 5) {
                        actor.action = 1;
                    }
                    actor.done = true;
                }
            } else {
                actor.direction = direction;
                actor.action = 5;

                actor.step = 0;
                runAction(actor);
            }

            return true;
        }

        // Below kind 30 (enemies) the turn happens whatever the tile is.
        if (actor.kind < 30) {
            actor.action = (byte) (direction + 2);
            if (actor.action == 5) {
                actor.action = 1;
            }
            actor.done = true;

            return true;
        }

        return false;
    }

    private byte tileAt(int target) {
		if (GameScreen.checksum1 != GuardTable.values[1])
			return (byte) 0;
        // Any index outside 0 .. mapWidth * mapHeight - 1 reads as -1. This lets the slide checks
        // in handleStep probe diagonal neighbours without bounds errors.
        return target >= 0 && target <= mapWidth * mapHeight - 1 ? baseTiles[target] : -1;
    }

    private byte resolveTile(int target) {
		if (GameScreen.checksum6 != GuardTable.values[6])
			return (byte) 0;
        // Tiles 20..29 are redirects. For these, the tile of the neighbour picked by tile % 4 is
        // returned instead of the redirect itself.
        byte tile = target >= 0 && target <= mapWidth * mapHeight - 1 ? baseTiles[target] : -1;

        if (tile >= 20 && tile < 30) {
            switch (tile % 4) {
                case 0:
                    return baseTiles[target - mapWidth];
                case 1:
                    return baseTiles[target + 1];
                case 2:
                    return baseTiles[target + mapWidth];
                case 3:
                    return baseTiles[target - 1];
            }
        }

        return tile;
    }

    /**
     * Tile values as read here: -6 is walkable. -27 and below are pending cards. -7..-26 are
     * events. -1..-5 and 40..109 block. 0..29 index enemies, 30..39 index npcs as tile - 30, and
     * 120 and above are special. Returns true only when tryMove handled the step.
     */
    private boolean handleStep(Actor actor, byte direction) {
		if (GameScreen.checksum6 != GuardTable.values[6])
			return false;
        int target = -1;
        byte tile;

        // Below kind 30, units whose unitTable column 5 is positive first look along the line
        // with findTarget and fall back to the adjacent tile.
        if (actor.kind < 30) {
            if (data.objects[actor.id][5] > 0) {
                target = findTarget(actor, direction);

                if (target < 0) {
                    target = neighborOf(actor, direction, 1);
                }
            } else {
                target = neighborOf(actor, direction, 1);
            }
        } else {
            target = neighborOf(actor, direction, 1);
        }

        if (target > -1) tile = baseTiles[target];
        else tile = -1;

        // Tiles of -6 or lower let the unit move. At kind 120 (the hero), an event tile from -7 to -26 is
        // handled instead of moving, and a card tile is remembered in pendingAction while the move
        // still happens.
        if (tile <= BLOCK_LIMIT) {
            boolean allow = true;

            if (actor.kind == 120) {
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
                        moveUnitUp(actor);
                        break;
                    case 1:
                        moveUnitRight(actor);
                        break;
                    case 2:
                        moveUnitDown(actor);
                        break;
                    case 3:
                        moveUnitLeft(actor);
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

                actor.direction = direction;
            } else {
                if (actor.kind == 120) {
                    // try to slide around the blocking tile
                    switch (direction) {
                        case 0:
                            // For an upward move, if both the tile right of the actor (target +
                            // mapWidth + 1) and the tile above that are -6, the actor steps right
                            // around the obstacle. The other cases mirror this.
                            if (tileAt(target + mapWidth + 1) == BLOCK_LIMIT
                                    && tileAt(target + 1) == BLOCK_LIMIT) {
                                moveUnitRight(actor);
                            } else if (tileAt(target + mapWidth - 1) == BLOCK_LIMIT
                                    && tileAt(target - 1) == BLOCK_LIMIT) {
                                moveUnitLeft(actor);
                            } else {
                                actor.direction = direction;
                            }
                            break;
                        case 2:
                            if (tileAt(target - mapWidth - 1) == BLOCK_LIMIT
                                    && tileAt(target - 1) == BLOCK_LIMIT) {
                                moveUnitLeft(actor);
                            } else if (tileAt(target - mapWidth + 1) == BLOCK_LIMIT
                                    && tileAt(target + 1) == BLOCK_LIMIT) {
                                moveUnitRight(actor);
                            } else {
                                actor.direction = direction;
                            }
                            break;
                        case 3:
                            if (tileAt(target + 1 - mapWidth) == BLOCK_LIMIT
                                    && tileAt(target - mapWidth) == BLOCK_LIMIT) {
                                moveUnitUp(actor);
                            } else if (tileAt(target + 1 + mapWidth) == BLOCK_LIMIT
                                    && tileAt(target + mapWidth) == BLOCK_LIMIT) {
                                moveUnitDown(actor);
                            } else {
                                actor.direction = direction;
                            }
                            break;
                        case 1:
                            if (tileAt(target - 1 + mapWidth) == BLOCK_LIMIT
                                    && tileAt(target + mapWidth) == BLOCK_LIMIT) {
                                moveUnitDown(actor);
                            } else if (tileAt(target - 1 - mapWidth) == BLOCK_LIMIT
                                    && tileAt(target - mapWidth) == BLOCK_LIMIT) {
                                moveUnitUp(actor);
                            } else {
                                actor.direction = direction;
                            }
                            break;
                    }
                } else {
                    actor.direction = direction;
                }
            }
        } else {
            if ((actor.kind < 30
                    && tile >= 120)
                    && actor.recoilDir < 0
                    && !(((Unit) actor).passive)) {
                tryCounterAttack(tile, actor);
            } else {
                if (tryMove(tile, actor, direction)) {
                    return true;
                }
            }

            actor.direction = direction;
        }

        return false;
    }

    /**
     * Actions 1..4 mean a step in directions 0..3 (action = direction + 1). The action is reset to 0
     * afterwards unless handleStep returned true.
     */
    public void runAction(Actor actor) {
		if (GameScreen.checksum6 != GuardTable.values[6])
			return;
        switch (actor.action) {
            case 1:
                if (handleStep(actor, (byte) 0)) return;
                break;

            case 2:
                if (handleStep(actor, (byte) 1)) return;
                break;

            case 3:
                if (handleStep(actor, (byte) 2)) return;
                break;

            case 4:
                if (handleStep(actor, (byte) 3)) return;
                break;

            case 5:
                if (actor.state != 2) {
                    actor.state = 2;
                }

                if (mode != 1 || checkBusy()) {
                }

                break;
        }

        actor.action = 0;
    }

    public void assignTarget(Actor actor, byte direction) {
        if (GameScreen.checksum4 != GuardTable.values[4])
			return;
        int target = -1;
        Unit npc = null;

        target = neighborOf(actor, direction, 1);

        // Tiles 30..39 hold npc indexes offset by 30.
        if (target > -1 && baseTiles[target] >= 30 && baseTiles[target] < 40) {
            byte npcIndex = (byte) (baseTiles[target] - 30);

            npc = npcs[npcIndex];
            actor.target = npc;
        }
    }

    /**
     * Builds a chain through .target of up to four adjacent units, checked in the order up, right,
     * down, left. Each link exists before the next is written because count only grows after a
     * link is set.
     */
    public void linkTargets(Actor actor) {
		if (GameScreen.checkSeedB != GuardTable.values[3])
			return;
        int target = -1;
        Unit link = null;
        int count = 0;

        for (int dir = 0; dir < 4; dir++) {
            target = -1;
            link = null;

            target = neighborOf(actor, (byte) dir, 1);

            if (target > -1 && baseTiles[target] < 30 && baseTiles[target] > -1) {
                link = enemies[baseTiles[target]];
            }
            else if (target > -1 && baseTiles[target] >= 30 && baseTiles[target] < 40) {
                byte npcIndex = (byte) (baseTiles[target] - 30);

                link = npcs[npcIndex];
            }

            if (link != null) {
                if (count == 0) {
                    actor.target = link;
                } else if (count == 1) {
                    actor.target.target = link;
                } else if (count == 2) {
                    actor.target.target.target = link;
                } else if (count == 3) {
                    actor.target.target.target.target = link;
                }

                count++;
            }
        }
    }

    public void linkByClass(Actor actor) {
		if (GameScreen.checksum0 != GuardTable.values[0])
			return;
        Unit link = null;

        // the first unit of the same class (count 0) is not linked
        int count = 0;
        if (actor.kind < 30) {
            // Column 0 of the unit or npc table is the class that is compared. Units matched after
            // the fifth are ignored.
            byte unitClass = data.objects[actor.id][0];
            for (int i = 0; i < enemyCount; i++) {
                link = null;

                if (data.objects[enemies[i].id][0] == unitClass) {
                    link = enemies[i];
                }

                if (link == null) continue;

                if (count == 1) {
                    actor.target = link;
                } else if (count == 2) {
                    actor.target.target = link;
                } else if (count == 3) {
                    actor.target.target.target = link;
                } else if (count == 4) {
                    actor.target.target.target.target = link;
                }

                count++;
            }
        } else {
            byte unitClass = data.monsterRecords[actor.id][0];
            for (int i = 0; i < npcCount; i++) {
                link = null;

                if (data.monsterRecords[npcs[i].id][0] == unitClass) {
                    link = npcs[i];
                }

                if (link == null) continue;

                if (count == 1) {
                    actor.target = link;
                } else if (count == 2) {
                    actor.target.target = link;
                } else if (count == 3) {
                    actor.target.target.target = link;
                } else if (count == 4) {
                    actor.target.target.target.target = link;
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


    public int neighborOf(Actor actor, byte direction, int range) {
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
                target = actor.row - range;
                if (target < 0) {
                    return -1;
                }
                target = target * mapWidth + actor.col;
                break;

            case 1:
                target = actor.col + range;
                if (target > mapWidth - 1) return -1;
                target = actor.row * mapWidth + target;
                break;

            case 2:
                target = actor.row + range;
                if (target > mapHeight - 1) {
                    return -1;
                }
                target = target * mapWidth + actor.col;
                break;

            case 3:
                target = actor.col - range;
                if (target < 0) {
                    return -1;
                }
                target = actor.row * mapWidth + target;
                break;
        }

        return target;
    }

    public int neighborChain(int col, int row, byte direction, int range) {
		if (GameScreen.checksum4 != GuardTable.values[4])
			return 0;
        int target = -1;

        // tiles 20..29 redirect one more step in the direction given by (tile % 4)
        switch (direction) {
            case 0:
                row -= range;
                if (row < 0) return -1;
                target = row * mapWidth + col;

                if (baseTiles[target] >= 20 && baseTiles[target] < 30) {
                    // The redirect itself can step off the map and then returns -1. For example,
                    // tile 22 gives 22 % 4 = 2, which redirects one tile down.
                    return neighborIndex(col, row, baseTiles[target] % 4, 1);
                }
                break;
            case 1:
                col += range;
                if (col > mapWidth - 1) return -1;
                target = row * mapWidth + col;

                if (baseTiles[target] >= 20 && baseTiles[target] < 30) {
                    return neighborIndex(col, row, baseTiles[target] % 4, 1);
                }
                break;
            case 2:
                row += range;
                if (row > mapHeight - 1) return -1;
                target = row * mapWidth + col;

                if (baseTiles[target] >= 20 && baseTiles[target] < 30) {
                    return neighborIndex(col, row, baseTiles[target] % 4, 1);
                }
                break;
            case 3:
                col -= range;
                if (col < 0) return -1;
                target = row * mapWidth + col;

                if (baseTiles[target] >= 20 && baseTiles[target] < 30) {
                    return neighborIndex(col, row, baseTiles[target] % 4, 1);
                }
                break;
        }

        return target;
    }

    /**
     * recoilDir 0..3 shifts the sprite by 4 pixels and becomes recoilDir + 4. Values 4..7 apply the
     * opposite shift and end at -1, so the offset returns to where it started after two calls. -1 is
     * at rest and stays -1.
     */
    public void stepRecoil(Actor actor) {
		if (GameScreen.checksum7 != GuardTable.values[7])
			return;
        switch (actor.recoilDir) {
            case 0:
                actor.pixelY -= 4;
                break;
            case 1:
                actor.pixelX += 4;
                break;
            case 2:
                actor.pixelY += 4;
                break;
            case 3:
                actor.pixelX -= 4;
                break;
            case 4:
                actor.pixelY += 4;
                break;
            case 5:
                actor.pixelX -= 4;
                break;
            case 6:
                actor.pixelY -= 4;
                break;
            case 7:
                actor.pixelX += 4;
                break;
        }
        if (actor.recoilDir >= 0 && actor.recoilDir < 4) {
            actor.recoilDir += 4;
        } else {
            actor.recoilDir = -1;
        }
    }

    /**
     * Moves 16 / slideSteps pixels per call, in integer steps. With 4 steps that is 4 each, 16 in
     * total. With 3 steps it is 5 each, only 15 in total. slideSteps must be positive.
     */
    public void stepSlide(Actor actor) {
		if (GameScreen.checksum7 != GuardTable.values[7])
			return;
        if (actor.slideStep < actor.slideSteps) {
            switch (actor.direction) {
                case 0:
                    actor.pixelY -= 16 / actor.slideSteps;
                    break;
                case 1:
                    actor.pixelX += 16 / actor.slideSteps;
                    break;
                case 2:
                    actor.pixelY += 16 / actor.slideSteps;
                    break;
                case 3:
                    actor.pixelX -= 16 / actor.slideSteps;
                    break;
            }

            actor.slideStep++;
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
                        addObject(69, this.player.col, this.player.row, 0, -16, (byte) -1, 0);
                    }
                }
                break;

            case 2:
                if (cooldowns[2] < 0) {
                    cooldowns[2] = 30;
                    lastKey = 0;

                    addObject(70, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
                }
                break;

            case 7:
                if (cooldowns[7] < 0) {
                    // This cooldown restarts only after the player's slide has finished.
                    if(this.player.slideStep == this.player.slideSteps) {
                        if(canvas.resultFlag == 0) cooldowns[7] = 20 * 60 - stats[canvas.resultFlag][7] * 10 - (levels[29] >= 10 ? 10 : levels[29]) * 50;
                        else cooldowns[7] = 20 * 60 - stats[canvas.resultFlag][7] * 10;

                        if (effects[2] == null) {
                            addObject(71, this.player.col, this.player.row, 0, 0, (byte) -1, 0);
                        }
                    }
                }
                break;
        }
    }

 public void drawHotspotAt(int tileX, int tileY) {
  // Nothing is drawn unless checksum6 matches GuardTable.values[6]. The other methods check their
  // own entries the same way.
  if (GameScreen.checksum6 != GuardTable.values[6]) {
   return;
  }
  if (charImages == null) {
   return;
  }
  if (flags[0] == 4 && flags[1] == 6) {
   // Cells are 16 pixels and the map is row-major: tileY * mapWidth + tileX.
   byte tile = baseLayer[tileY * mapWidth + tileX];
   if (tile == 67) {
    int x = tileX * 16 - cameraX;
    int y = tileY * 16 - cameraY;
    // The icon is drawn on two of every four delay values, so delay 0 and 1 show it and 2 and 3 do
    // not, which makes it blink.
    if (canvas.delay % 4 < 2) {
     canvas.drawImageAt(charImages[3], x, y);
    }
   }
   if (tile == 59) {
    int x = tileX * 16 - cameraX;
    int y = tileY * 16 - cameraY;
    if (canvas.delay % 4 < 2) {
     canvas.drawImageAt(charImages[2], x + 10, y - 5);
    }
   }
  } else if (flags[0] == 2 && flags[1] == 6) {
   byte tile = baseLayer[tileY * mapWidth + tileX];
   if (tile == 66) {
    int x = tileX * 16 - cameraX;
    int y = tileY * 16 - cameraY;
    if (canvas.delay % 4 < 2) {
     canvas.drawImageAt(charImages[4], x, y);
    }
   }
   if (tile == 59) {
    int x = tileX * 16 - cameraX;
    int y = tileY * 16 - cameraY;
    if (canvas.delay % 4 < 2) {
     canvas.drawImageAt(charImages[5], x + 10, y - 1);
    }
   }
  } else if (flags[0] == 3 && flags[1] == 6) {
   byte tile = baseLayer[tileY * mapWidth + tileX];
   if (tile == 67) {
    int x = tileX * 16 - cameraX;
    int y = tileY * 16 - cameraY;
    if (canvas.delay % 4 < 2) {
     canvas.drawImageAt(charImages[7], x, y);
    }
   }
   if (tile == 59) {
    int x = tileX * 16 - cameraX;
    int y = tileY * 16 - cameraY;
    if (canvas.delay % 4 < 2) {
     canvas.drawImageAt(charImages[6], x + 10, y - 2);
    }
   }
  }
  if (flags[0] == 0 && (flags[1] == 5 || flags[1] == 6)) {
   if (baseTiles[tileY * mapWidth + tileX] == 106) {
    int x = tileX * 16 - cameraX;
    int y = tileY * 16 - cameraY;
    if (canvas.delay % 4 < 2) {
     canvas.drawImageAt(charImages[1], x, y - 2);
    }
   }
  } else if ((flags[0] == 0 && flags[1] == 4 || flags[0] == 4 && flags[1] == 0) && baseTiles[tileY * mapWidth + tileX] == 46) {
   int x = tileX * 16 - cameraX;
   int y = tileY * 16 - cameraY;
   if (canvas.delay % 4 < 2) {
    canvas.drawImageAt(charImages[8], x, y - 49);
   }
  }
 }

 private void updateFrame() {
  if (GameScreen.checksum7 != GuardTable.values[7]) {
   return;
  }
  int startX = minX;
  int startY = minY;
  int endX = maxX;
  int endY = maxY;
  if (fxState > 0) {
   switch (fxState) {
    case 1:
     drawTileLayer(startX, startY, endX, endY, -lastX, -lastY);
     break;
    case 2:
     drawTileLayer(startX, startY, endX, endY, -lastX, -lastY);
     break;
    case 3:
     drawTileLayer(startX, startY, endX, endY, -lastX, -lastY);
     break;
    case 4:
     drawTileLayer(startX, startY, endX, endY, -lastX, -lastY);
     break;
    case 5:
     drawTileLayer(startX, startY, endX, endY, -lastX, -lastY);
     break;
    default:
     break;
   }
   // Any positive fxState redraws the tile layer shifted by lastX and lastY and is then set to 1.
   // Once it is triggered, the redraw repeats every frame.
   fxState = 1;
  }
  switch (phase) {
   case 2:
    // Phase 2 fills the screen white on every third step and returns, so nothing else is drawn on
    // those frames. With frameCount 9 the flashes come at steps 0, 3 and 6.
    if (phaseStep < frameCount) {
     if (phaseStep % 3 == 0) {
      canvas.fillScreen(16777215);
      updateState();
      ++phaseStep;
      return;
     } else {
      ++phaseStep;
     }
    } else {
     stopScroll();
    }
    break;
   case 3:
    // Phase 3 runs only updateState for frameCount frames and then calls endPhase.
    if (phaseStep < frameCount) {
     updateState();
     ++phaseStep;
     return;
    }
    stopScroll();
    break;
   case 4:
   case 14:
    if (phaseStep < frameCount) {
     if (phase == 14) canvas.drawRightText("\u51e0\u5e74\u540e\u2026", 0, canvas.centerY - 5, 16777215);
     else {
      canvas.drawRightText("\u51e0\u5929\u540e\u2026", 0, canvas.centerY - 5, 16777215);
     }
     ++phaseStep;
     return;
    }
    stopScroll();
    break;
  }
  if (canvas.menuValues[3] > 0 && eventCode % 10 > 0 && !eventShown) {
   spawnWave(eventCode);
  }
  if (canvas.completion == 31) {
   int x = 64 - cameraX + mapOffsetX - 6;
   int y = 304 - cameraY + offsetY - 6;
   canvas.drawImageAt(fillImages[7], x, y);
  } else if (canvas.completion == 7 && levelIndex == 2 && dirFlag == 1) {
   int x = 6;
   int y = 12;
   // Every fifth delay tick an effect marks a fixed cell. This is skipped if scriptRunner.scriptId equals the
   // given value or canvas.hasAmount reports the item.
   if (canvas.delay % 5 == 0 && scriptRunner.scriptId != 5 && !canvas.hasAmount(198, (byte) 1, false)) {
    addObject(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 24 && flagTable[7] == 1) {
   int x = 25;
   int y = 19;
   if (canvas.delay % 5 == 0 && scriptRunner.scriptId != 46 && !canvas.hasAmount(194, (byte) 1, false)) {
    addObject(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 28 && levelIndex == 14 && dirFlag == 1) {
   int x = 32;
   int y = 21;
   if (canvas.delay % 5 == 0 && scriptRunner.scriptId != 16 && !canvas.hasAmount(206, (byte) 1, false)) {
    addObject(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 39 && flagTable[13] == 1) {
   int x = 23;
   int y = 14;
   if (canvas.delay % 5 == 0 && scriptRunner.scriptId != 47 && !canvas.hasAmount(196, (byte) 1, false)) {
    addObject(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 49 && flagTable[19] == 1) {
   int x = 11;
   int y = 25;
   if (canvas.delay % 5 == 0 && scriptRunner.scriptId != 48 && !canvas.hasAmount(197, (byte) 1, false)) {
    addObject(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 54 && levelIndex == 0 && dirFlag == 1) {
   int x = 22;
   int y = 7;
   if (canvas.delay % 5 == 0 && scriptRunner.scriptId != 2 && !canvas.hasAmount(184, (byte) 1, false)) {
    addObject(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 64 && levelIndex == 12 && dirFlag == 1) {
   int x = 16;
   int y = 4;
   if (canvas.delay % 5 == 0 && scriptRunner.scriptId != 14 && !canvas.hasAmount(191, (byte) 1, false)) {
    addObject(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 106 && levelIndex == 3 && dirFlag == 1) {
   int x = 12;
   int y = 5;
   if (canvas.delay % 5 == 0 && (player.col != x || player.row != y) && !canvas.hasAmount(189, (byte) 1, false)) {
    addObject(96, x, y, 0, 0, (byte) -1, 0);
   }
  }
  // Bars of width mapOffsetX black out both side edges.
  if (mapOffsetX > 0) {
   canvas.fillRectAt(0, 0, mapOffsetX, canvas.baseY, 0);
   canvas.fillRectAt(canvas.panelWidth - mapOffsetX, 0, mapOffsetX, canvas.baseY, 0);
  }
  for (int a = 0; a < dropCap; ++a) {
   if (drops[a].active && drops[a].kind != 2) {
    int x = drops[a].col * 16 - cameraX + 2 + mapOffsetX;
    int y = drops[a].row * 16 - 1 - cameraY + offsetY;
    canvas.drawImageAt(fillImages[6], x - 1, y + 14);
    // blink during the last frames before expiring
    if (drops[a].animTimer > 90) {
     if (drops[a].animTimer % 3 == 0) {
      canvas.drawImageClipped(images[1], x + 2, y + 3, drops[a].kind * 12, 0, 12, 12);
     }
    } else {
     canvas.drawImageClipped(images[1], x + 2, y + 3, drops[a].kind * 12, 0, 12, 12);
    }
    // A bullet draws steadily up to timer 90, then blinks on every third tick and is removed once
    // the timer passes 126. In mode 3 the timers stand still.
    if (mode != 3) {
     ++drops[a].animTimer;
     if (drops[a].animTimer > 126) {
      drops[a].active = false;
     }
    }
   }
  }
  boolean screenLit = true;
  // The black bars are centerY - delay * 20 tall, so they shrink by 20 pixels per delay step. The
  // frame ends after the panel and dialog are drawn.
  if (idle && tick % 10 == 0) {
   canvas.fillRectAt(0, 0, canvas.panelWidth, canvas.centerY - canvas.delay * 20, 0);
   canvas.fillRectAt(0, canvas.centerY + canvas.delay * 20, canvas.panelWidth, canvas.centerY - canvas.delay * 20, 0);
   drawPanel(10);
   updateDialog();
   return;
  }
  if (canvas.menuValues[3] > 0 && hotspotCount > 0 && canvas.delay % 4 < 2) {
   for (int a = 0; a < hotspotCount; ++a) {
    // Each entry decodes as kind = value / 10000, x = value % 10000 / 100 and y = value % 100, so
    // 20512 means kind 2 at cell (5, 12). A coordinate of 100 or more would spill into the next
    // field.
    if (hotspots[a] / 10000 == 1) {
     canvas.drawImageAt(charImages[3], hotspots[a] % 10000 / 100 * 16 - cameraX, hotspots[a] % 100 * 16 - cameraY);
    } else if (hotspots[a] / 10000 == 2) {
     canvas.drawImageAt(charImages[2], hotspots[a] % 10000 / 100 * 16 - cameraX + 10, hotspots[a] % 100 * 16 - cameraY - 5);
    } else if (hotspots[a] / 10000 == 3) {
     canvas.drawImageAt(charImages[4], hotspots[a] % 10000 / 100 * 16 - cameraX, hotspots[a] % 100 * 16 - cameraY);
    } else if (hotspots[a] / 10000 == 4) {
     canvas.drawImageAt(charImages[5], hotspots[a] % 10000 / 100 * 16 - cameraX + 10, hotspots[a] % 100 * 16 - cameraY - 1);
    } else if (hotspots[a] / 10000 == 5) {
     canvas.drawImageAt(charImages[7], hotspots[a] % 10000 / 100 * 16 - cameraX, hotspots[a] % 100 * 16 - cameraY);
    } else if (hotspots[a] / 10000 == 6) {
     canvas.drawImageAt(charImages[6], hotspots[a] % 10000 / 100 * 16 - cameraX + 10, hotspots[a] % 100 * 16 - cameraY - 2);
    } else if (hotspots[a] / 10000 == 7) {
     canvas.drawImageAt(charImages[1], hotspots[a] % 10000 / 100 * 16 - cameraX, hotspots[a] % 100 * 16 - cameraY - 2);
    } else if (hotspots[a] / 10000 == 8) {
     canvas.drawImageAt(charImages[8], hotspots[a] % 10000 / 100 * 16 - cameraX, hotspots[a] % 100 * 16 - cameraY - 49);
    }
   }
  }
  if (hasBlackoutEffect() && screenLit) {
   canvas.fillScreen(0);
   screenLit = false;
  }
  // Solid kinds are drawn before the tile rows, so tiles cover them. The other kinds are drawn
  // after the tiles.
  for (int a = 0; a < maxSprites; ++a) {
   if (effectPool[a].active && effectPool[a].timer != -100 && drawnUnderTiles(effectPool[a].kind)) {
    drawEffect(effectPool[a]);
   }
  }
  // widen the visible tile range by a margin
  startY--;
  if (--startX < 0) {
   startX = 0;
  }
  if (startY < 0) {
   startY = 0;
  }
  endX++;
  if (endX >= mapWidth) {
   endX = mapWidth - 1;
  }
  endY += 2;
  if (endY >= mapHeight) {
   endY = mapHeight - 1;
  }
  for (int a = startY; a <= endY; ++a) {
   // screenLit is false once hasBlackoutEffect has blacked the screen, and from then on effect tiles are
   // skipped.
   if (screenLit) {
    for (int b = startX; b <= endX; ++b) {
     byte tile = baseTiles[a * mapWidth + b];
     // Tiles 40 to 49 index the ten-entry effectTileOffsetX, effectTileOffsetY and effectImages arrays by tile - 40.
     if (tile >= 40 && tile < 50) {
      int x = b * 16 - cameraX + effectTileOffsetX[tile - 40] + mapOffsetX + cameraMode * 2;
      int y = a * 16 - cameraY + effectTileOffsetY[tile - 40] + offsetY + cameraTimer * 2;
      canvas.drawImageAt(effectImages[tile - 40], x, y);
     }
    }
   }
   for (int b = startX; b <= endX; ++b) {
    byte code = baseTiles[a * mapWidth + b];
    if (code > -1 && code < 20 || code >= 30 && code < 40) {
     if (blockingEffectActive) {
      drawActor(code, false);
     } else {
      drawActor(code, true);
     }
    }
   }
   // The player is drawn with its own row, so tiles in lower rows paint over it.
   if (!playerRemoved && player.row == a) {
    drawActor((byte) 120, true);
   }
  }
  if (noticeTimer > 0) {
   drawActorIcon(player, noticeId);
   --noticeTimer;
  }
  // A timer of -100 marks a popup. Solid kinds were already drawn before the tiles, so they are
  // skipped here.
  for (int a = 0; a < maxSprites; ++a) {
   if (effectPool[a].active) {
    if (effectPool[a].timer == -100) {
     drawPopup(effectPool[a]);
    } else {
     if (drawnUnderTiles(effectPool[a].kind)) continue;
     drawEffect(effectPool[a]);
    }
   }
  }
  updateState();
  if (focusUnit != null && (phase == 5 || phase == 6) && phaseStep < frameCount) {
   int x = focusUnit.pixelX - cameraX + mapOffsetX + camShiftX;
   int y = focusUnit.pixelY - cameraY + offsetY - 16 + camShiftY;
   // phaseStep picks the window. Step 0 is all black, and steps 1 to 3 leave a 160-pixel-wide
   // window centred on focusUnit that is 10, 32 and 96 pixels tall.
   switch (phaseStep) {
    case 0:
     canvas.fillScreen(0);
     break;
    case 1:
     canvas.fillRectAt(0, 0, canvas.panelWidth, y - 5, 0);
     canvas.fillRectAt(0, y + 5, canvas.panelWidth, canvas.baseY - (y + 5), 0);
     canvas.fillRectAt(0, y - 5, x - 80, 10, 0);
     canvas.fillRectAt(x + 80, y - 5, canvas.panelWidth - (x + 80), 10, 0);
     canvas.drawRectAt(x - 80, y - 5, 160, 10, 13548172);
     break;
    case 2:
     canvas.fillRectAt(0, 0, canvas.panelWidth, y - 16, 0);
     canvas.fillRectAt(0, y + 16, canvas.panelWidth, canvas.baseY - (y + 16), 0);
     canvas.fillRectAt(0, y - 16, x - 80, 32, 0);
     canvas.fillRectAt(x + 80, y - 16, canvas.panelWidth - (x + 80), 32, 0);
     canvas.drawRectAt(x - 80, y - 16, 160, 32, 13548172);
     break;
    case 3:
     canvas.fillRectAt(0, 0, canvas.panelWidth, y - 48, 0);
     canvas.fillRectAt(0, y + 48, canvas.panelWidth, canvas.baseY - (y + 48), 0);
     canvas.fillRectAt(0, y - 48, x - 80, 96, 0);
     canvas.fillRectAt(x + 80, y - 48, canvas.panelWidth - (x + 80), 96, 0);
     canvas.drawRectAt(x - 80, y - 48, 160, 96, 13548172);
     break;
    default:
     break;
   }
   // Phase 5 grows the window and holds at frameCount - 1. Phase 6 shrinks it and ends the phase
   // once phaseStep drops below 0.
   if (phase == 5) {
    ++phaseStep;
    if (phaseStep == frameCount) {
     --phaseStep;
    }
   } else if (phase == 6) {
    --phaseStep;
    if (phaseStep < 0) {
     stopScroll();
    }
   }
  }
  if (canvas.menuValues[3] > 0) {
   // The cycle length grows with the last digit of eventCode, so a digit of 3 resets at animTick
   // 350. animTick is not advanced here.
   if (animTick == 50 + eventCode % 10 * 100) {
    animTick = 0;
    eventShown = false;
   }
   if (eventCode % 10 > 0 && eventShown) {
    drawSprites(eventCode % 10);
   }
  } else {
   animTick = 0;
  }
 }

 public void collectHotspots() {
  if (GameScreen.checkKeyA != GuardTable.values[2]) {
   return;
  }
  if (charImages == null) {
   return;
  }
  // each hotspot is stored as kind * 10000 + x * 100 + y
  for (int col = 0; col < mapWidth; ++col) {
   for (int row = 0; row < mapHeight; ++row) {
    if (flags[0] == 4 && flags[1] == 6) {
     byte tile = baseLayer[row * mapWidth + col];
     if (tile == 67) {
      hotspots[hotspotCount] = col * 100 + row + 10000;
      ++hotspotCount;
     }
     if (tile == 59) {
      hotspots[hotspotCount] = col * 100 + row + 20000;
      ++hotspotCount;
     }
    } else if (flags[0] == 2 && flags[1] == 6) {
     byte tile = baseLayer[row * mapWidth + col];
     if (tile == 66) {
      hotspots[hotspotCount] = col * 100 + row + 30000;
      ++hotspotCount;
     }
     if (tile == 59) {
      hotspots[hotspotCount] = col * 100 + row + 40000;
      ++hotspotCount;
     }
    } else if (flags[0] == 3 && flags[1] == 6) {
     byte tile = baseLayer[row * mapWidth + col];
     if (tile == 67) {
      hotspots[hotspotCount] = col * 100 + row + 50000;
      ++hotspotCount;
     }
     if (tile == 59) {
      hotspots[hotspotCount] = col * 100 + row + 60000;
      ++hotspotCount;
     }
    }
    if (flags[0] == 0 && (flags[1] == 5 || flags[1] == 6)) {
     // This break leaves only the inner loop, so the scan goes on with the next col.
     if (canvas.completion == 74) break;
     if (baseTiles[row * mapWidth + col] == 106) {
      hotspots[hotspotCount] = col * 100 + row + 70000;
      ++hotspotCount;
     }
    } else if ((flags[0] == 0 && flags[1] == 4 || flags[0] == 4 && flags[1] == 0) && baseTiles[row * mapWidth + col] == 46) {
     hotspots[hotspotCount] = col * 100 + row + 80000;
     ++hotspotCount;
    }
   }
  }
 }

 private boolean hasBlackoutEffect() {
  if (GameScreen.checksum6 != GuardTable.values[6]) {
   return false;
  }
  for (int b = 0; b < maxSprites; ++b) {
   if (effectPool[b].active && (effectPool[b].kind == 32 || effectPool[b].kind == 64 || effectPool[b].kind == 65 || effectPool[b].kind == 52 || effectPool[b].kind >= 33 && effectPool[b].kind <= 36))
    return true;
  }
  return false;
 }

 private boolean drawnUnderTiles(byte kind) {
  if (GameScreen.checksum5 != GuardTable.values[5]) {
   return false;
  }
  // If the guard check fails, no kind is drawn under the tiles, and all effects are drawn after the
  // tiles.
  if (kind == 1 || kind == 2 || kind == 6 || kind == 10 || kind == 18 || kind == 32 || kind == 51 || kind == 61 || kind == 62 || kind == 63 || kind == 65 || kind == 66 || kind == 67 || kind == 90 || kind == 96 || kind == 96 || kind == 98) {
   return true;
  }
  return false;
 }

 public void drawHud() {
  if (GameScreen.checkKeyA != GuardTable.values[2]) {
   return;
  }
  byte resultFlag = canvas.resultFlag;
  // frames holds seven images for each resultFlag value.
  int rightX = canvas.centerX + frames[0].getWidth() / 2 + frames[2 + resultFlag * 7].getWidth() - 1;
  int leftX = canvas.centerX - frames[0 + resultFlag * 7].getWidth() / 2 - frames[1 + resultFlag * 7].getWidth() - 2 + 9;
  for (int a = 0; a < 3; ++a) {
   int icon = adjustForSide(ammoValues[a]);
   if (ammoValues[a] > -1) {
    // Ammo slots sit 21 pixels apart to the left of leftX, with slot 0 outermost.
    canvas.drawImageClipped(fillImages[4 + canvas.resultFlag], leftX - (3 - a) * 21 + 15, canvas.baseY - 37 + 18, icon * 12, 0, 12, 12);
    if (ammoCounts[adjustedCost(a)] > 0) {
     // The count is scaled into the 12-pixel icon, so a count of 5 with a cooldown of 10 covers 6
     // pixels.
     int cover = ammoCounts[adjustedCost(a)] * 12 / computeCooldown();
     canvas.fillRectAt(leftX - (3 - a) * 21 + 15, canvas.baseY - 37 + 18, 12, cover, 0);
    }
   }
   if (chestIds[a] > -1) {
    canvas.drawTile(rightX + (a + 1) * 21 - 12 - 15, canvas.baseY - 37 + 18, chestIds[a]);
    canvas.drawNumber(canvas.uiImages[1], rightX + (a + 1) * 21 - 8 - 15, canvas.baseY - 37 + 18 + 7, 5, 7, amounts[a], 1, -1);
   }
  }
 }

 public void drawStatusIcons() {
  if (GameScreen.checksum6 != GuardTable.values[6]) {
   return;
  }
  // Each active cooldown slot spawns its own effect on the player's cell, and statusRefresh is
  // cleared afterwards.
  if (cooldowns[1] > 0) {
   addObject(69, player.col, player.row, 0, -16, (byte) -1, 0);
  }
  if (cooldowns[7] > 0) {
   addObject(71, player.col, player.row, 0, 0, (byte) -1, 0);
  }
  if (cooldowns[0] > 0) {
   addObject(68, player.col, player.row, 0, 8, (byte) -1, 0);
  }
  if (cooldowns[5] > 0) {
   addObject(97, player.col, player.row, 0, 0, (byte) -1, 0);
  }
  if (cooldowns[2] > 0) {
   addObject(70, player.col, player.row, 0, 0, (byte) -1, 0);
  }
  statusRefresh = false;
 }

  public void updateState() {
    if (checksum0 != GuardTable.values[0]) {
      return;
    }
    if (canvas.dirty)
      rebuild();
    for (int k = 0; k < 12; k++)
      if (cooldowns[k] > 0) {
        // The drain interval grows with this stat, capped at 50, so it runs every 10 to 60 frames.
        // For example, a stat of 100 gives slowdown = 20, which is every 30 frames.
        int slowdown = stats[canvas.resultFlag][11] / 5;
        if (slowdown >= 50)
          slowdown = 50;
        if (k == 1 && canvas.delay % (10 + slowdown) == 0 && canvas.promptChoice < 0) {
          int drain;
          if (canvas.resultFlag == 0)
            drain = (player.maxHp * 3) / 100;
          else
            drain = (player.maxMp * 3) / 100;
          if (mode != 3)
            applyAttack(-drain, true);
        }
        if (k == 0 && canvas.delay % 10 == 0) {
          if (canvas.resultFlag == 0) {
            // This drains 3% of the maximum every 10 frames but never takes the value below 1.
            player.hp -= (player.maxHp * 3) / 100;
            if (player.hp < 1)
              player.hp = 1;
          } else {
            player.mp -= (player.maxMp * 3) / 100;
            if (player.mp < 1)
              player.mp = 1;
          }
        }
        if (mode != 3) {
          if (holdTimer == 0 && canvas.promptChoice < 0 && !canvas.paused)
            cooldowns[k]--;
          if (effects[0] != null && cooldowns[1] > 0 && !effects[0].active)
            addObject(69, player.col, player.row, 0, -16, (byte) -1, 0);
          if (effects[2] != null && cooldowns[7] > 0 && !effects[2].active)
            addObject(71, player.col, player.row, 0, 0, (byte) -1, 0);
          if (effects[3] != null && cooldowns[0] > 0 && !effects[3].active)
            addObject(68, player.col, player.row, 0, 8, (byte) -1, 0);
          if (effects[4] != null && cooldowns[5] > 0 && !effects[4].active)
            addObject(97, player.col, player.row, 0, 0, (byte) -1, 0);
        }
      } else if (cooldowns[k] == 0)
        if (k == 6 || k == 9 || k == 10) {
          // Timers 6, 9 and 10 change combat stats, so all four stats are recomputed when one
          // ends.
          computeStrength();
          computeDefense();
          computeAccuracy();
          computeSpeed();
          cooldowns[k] = -1;
        } else
          if (k == 5) {
            cooldowns[k] = -1;
            effects[4].active = false;
            // Clearing the slot to null stops the respawn checks above from recreating the effect.
            effects[4] = null;
          } else
            if (k == 0) {
              cooldowns[k] = -1;
              effects[3].active = false;
              effects[3] = null;
            } else
              if (k == 2 || k == 1) {
                if (cooldowns[1] == 0) {
                  cooldowns[1] = -1;
                  effects[0].active = false;
                  effects[0] = null;
                }
                if (cooldowns[2] == 0) {
                  cooldowns[2] = -1;
                  effects[1].active = false;
                  effects[1] = null;
                }
              } else
                if (k == 7) {
                  // The boost only ends once the speed has settled at 4. Otherwise the timer stays
                  // at 0 and this is retried next frame.
                  if (player.speed == 4 && player.speed == player.targetSpeed) {
                    player.speed = player.targetSpeed = 2;
                    // 16 / 2 = 8 steps per tile.
                    stepCount = 16 / player.speed;
                    cooldowns[k] = -1;
                    effects[2].active = false;
                    effects[2] = null;
                  }
                } else
                  cooldowns[k] = -1;

    if (statusRefresh)
      drawStatusIcons();
    // Only one panel shows at a time, with priority to index 0, then 1, then 2. The lower-priority
    // timers are zeroed.
    if (hintTimers[0] > 0) {
      if (hintTimers[1] > 0)
        hintTimers[1] = 0;
      if (hintTimers[2] > 0)
        hintTimers[2] = 0;
      drawPanel(2);
      hintTimers[0]--;
    } else
      if (hintTimers[1] > 0) {
        if (hintTimers[0] > 0)
          hintTimers[0] = 0;
        if (hintTimers[2] > 0)
          hintTimers[2] = 0;
        drawPanel(3);
        hintTimers[1]--;
      } else
        if (hintTimers[2] > 0) {
          if (hintTimers[0] > 0)
            hintTimers[0] = 0;
          if (hintTimers[1] > 0)
            hintTimers[1] = 0;
          drawPanel(5);
          hintTimers[2]--;
        }
    if (hitResult > 0) {
      drawPanel(1);
      hitResult--;
    }
    for (int l = 0; l < 4; l++)
      if (messageTimers[l] > 0) {
        int textLength = messages[l].length();
        // Messages longer than 5 characters get 18 px per character, so 8 characters give a 144 px
        // frame. Shorter ones use a fixed 100 px.
        if (textLength > 5) {
          canvas.drawFrame(4, 4 + l * 21, 18 * textLength, 24, 0x1C1500, 0xEF9460, 0xF2B846);
          canvas.drawRightText(messages[l], -canvas.centerX + 9 * textLength + 6 - 4, 4 + l * 21 + 5, 0xAE3600);
        } else {
          canvas.drawFrame(4, 4 + l * 21, 100, 24, 0x1C1500, 0xEF9460, 0xF2B846);
          canvas.drawRightText(messages[l], -canvas.centerX + 50 + 6 + 4 - 4, 4 + l * 21 + 5, 0xAE3600);
        }
        messageTimers[l]--;
      }

    if (idle) {
      drawPanel(tick);
      updateDialog();
    }
    if (canvas.debugMode) {
      canvas.drawNumber(canvas.uiImages[1], 0, 1, 5, 7, canvas.completion, 1, 0);
      canvas.drawNumber(canvas.uiImages[1], canvas.centerX, 1, 5, 7, player.col, 0, -1);
      canvas.drawNumber(canvas.uiImages[1], canvas.centerX + 10, 1, 5, 7, player.row, 0, -1);
      canvas.drawNumber(canvas.uiImages[1], canvas.centerX + 22, 1, 5, 7, player.speed, 0, -1);
    }
  }

  private void updateDialog() {
    if (checksum7 != GuardTable.values[7]) {
      return;
    }
    // None of these dialog actions happen until more than 5 frames have passed.
    if (canvas.delay > 5) {
      idle = false;
      if (tick == 3 && kills >= menuIndex) {
        bonusTimer = 0;
        menuIndex = 0;
        kills = 0;
      } else
        if (tick == 0 && canvas.completion == 53 && !eventTriggered) {
          eventTriggered = true;
          canvas.loadScript(-1, 310);
        } else
          if (promptStep == 0) {
            promptStep++;
            canvas.showMessage(0, 67);
          }
    }
  }

  private void drawPauseButton() {
    if (checksum4 != GuardTable.values[4]) {
      return;
    }
    canvas.drawFrame(canvas.centerX - 30, canvas.centerY - 15, 60, 30, 0x1C1500, 0xB2A078, 0);
    canvas.gfx.setColor(0xffffff);
    canvas.gfx.drawString("暂停", canvas.centerX, canvas.centerY - 8, Graphics.TOP | Graphics.HCENTER);
  }

  private void drawPopup(Actor2 popup) {
    if (checkKeyA != GuardTable.values[2]) {
      return;
    }
    int rise = 0;
    if (popup.frame < popup.frameTotal) {
      if (popup.kind < 2) {
        char digits[] = Integer.toString(popup.value).toCharArray();
        // This is the horizontal centre of the tile in screen space. The number is drawn 32 px
        // above the tile.
        int midX = popup.cellX * 16 + 8 - cameraX + mapOffsetX;
        int topY = popup.cellY * 16 - cameraY - 32 + offsetY;
        // Digits appear one per frame, with earlier ones drawn 5 px higher. This relies on
        // frameTotal - 3 not exceeding the digit count, since digits[popup.frame] is read.
        if (popup.frame < popup.frameTotal - 3) {
          int halfWidth = (digits.length * 9) / 2;
          for (int digit = 0; digit < popup.frame; digit++)
            canvas.drawImageClipped(digitImages[popup.kind], ((midX - halfWidth) + digit * 9), topY - 5, (digits[digit] - 48) * 9, 0, 9, 11);

          canvas.drawImageClipped(digitImages[popup.kind], ((midX - halfWidth) + popup.frame * 9), topY, (digits[popup.frame] - 48) * 9, 0, 9, 11);
        } else {
          canvas.drawNumber(digitImages[popup.kind], midX, topY - 3, 9, 11, popup.value, 0, 0);
        }
      } else {
        int midX = popup.cellX * 16 + 8 - cameraX + mapOffsetX;
        int midY = popup.cellY * 16 - cameraY - 35 + offsetY;
        // icon rises a little over the first frames
        if (popup.frame == 0)
          rise = 0;
        else
          if (popup.frame == 1)
            rise = 6;
          else
            if (popup.frame == 2)
              rise = 8;
        canvas.drawImageAt(digitImages[popup.kind], midX - digitImages[popup.kind].getWidth() / 2, midY - digitImages[popup.kind].getHeight() / 2 - rise);
      }
      popup.frame++;
    } else {
      // Once every frame has been shown, the popup is released for reuse.
      popup.active = false;
      popup.state = 0;
    }
  }

    /**
     * The core frame-based animation logic.
     * It draws one frame of an actor's animation and advances its state.
     */
    private void drawEffect(Actor2 actor) {
        // Nothing is drawn or advanced when the check value doesn't match the guard table.
        if (checkSeedB != GuardTable.values[3]) {
            return;
        }

        // Captured before the frame advance further down, so every table lookup in this call uses
        // the frame that was current on entry.
        int frame = actor.frame;
        int bxOffset = 0;
        int nExtra = 0;
        byte byteCode = actor.kind;

        // The number of parts drawn for each frame.
        byte seqLen = this.attrHeaders[byteCode][1];
        // Anchor point; each part is drawn at the anchor minus its per-frame x and y offsets.
        int bx;
        int by;

        // --- Calculate base drawing position ---
        if (byteCode == 68 || byteCode == 69 || byteCode == 70 || byteCode == 71 || byteCode == 97) {
            // These kinds use the player's position as the origin.
            bx = this.player.pixelX;
            by = this.player.pixelY;
        } else if (byteCode == 9) {
            // Cell to pixel centre of a 16 px tile. Example: cellX 3 gives 56.
            bx = actor.cellX * 16 + 8;
            by = actor.cellY * 16 + 8 + 4 - 35;
        } else if (byteCode == 52) {
            // Example: cellY 2 gives 32+8+4-30 = 14.
            bx = actor.cellX * 16 + 8;
            by = actor.cellY * 16 + 8 + 4 - 30;
        } else if (byteCode == 74) {
            bx = actor.cellX * 16 + 8;
            by = actor.cellY * 16 + 8 + 6;
        } else {
            bx = actor.cellX * 16 + 8;
            by = actor.cellY * 16 + 8 + 4;
        }

        // Adjust position based on camera and any slight offsets.
        bx += actor.posX - this.cameraX + this.mapOffsetX;
        by += actor.posY - this.cameraY + this.offsetY;

        // How many times the sprite is drawn, nExtra pixels apart vertically.
        int nTotal = 1;

        for (int i = 0; i < seqLen; i++) {
            // Layout of attrData[kind] with F = header[2] frames and S = header[1] parts: S part
            // records of 3*F bytes each (x offsets, then y offsets, then sprite ids), followed by
            // an F*S slot table. Example F=10, S=2: the table starts at 60, and frame 3, slot 1
            // reads index 67.
            byte partIndex = this.attrData[byteCode][this.attrHeaders[byteCode][2] * 3 * this.attrHeaders[byteCode][1] + frame * seqLen + i];

            // A negative part index marks an empty slot in this frame.
            if (partIndex > -1) {
                int seqPos = this.attrHeaders[byteCode][2] * 3 * partIndex;
                // Sprite id of this part for this frame. Example F=10, part 1: the record starts
                // at 30, so frame 4 reads index 54. A negative id hides the part in this frame.
                byte spriteId = this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 2 + frame];

                if (spriteId > -1) {
                    // --- Special drawing logic for specific animations based on actor kind and sprite ID ---
                    if (byteCode == 9 && (spriteId == 0 || spriteId == 1 || spriteId == 3 || spriteId == 4)) {
                        // Neither nTotal nor nExtra is reset between parts, and branches that
                        // leave them unset keep what an earlier part chose.
                        nTotal = 8; nExtra = 15;
                    } else if (byteCode == 32 && spriteId == 4) {
                        nTotal = 1; nExtra = 15;
                        // Fill spans bx-x+1 to bx+x-1, centred on bx. Example: x offset 8 gives
                        // left edge bx-7 and width 15.
                        bxOffset = bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] + 1;
                        canvas.fillRectAt(bxOffset, 0, attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] * 2 - 1,
                                by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 10, 16459605);
                        canvas.drawLineAt(bxOffset - 1, 0, bxOffset - 1,
                                by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 14, 11665445);
                        canvas.drawLineAt(bxOffset, 0, bxOffset,
                                by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 17, 15663155);
                        canvas.drawLineAt(bxOffset + 1, 0, bxOffset + 1,
                                by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 20, 7602457);
                        canvas.drawLineAt(bxOffset + attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] * 2 - 1 - 1, 0,
                                bxOffset + attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] * 2 - 1 - 1,
                                by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 14, 11665445);
                        canvas.drawLineAt(bxOffset + attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] * 2 - 1 - 2, 0,
                                bxOffset + attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] * 2 - 1 - 2,
                                by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 17, 15663155);
                        canvas.drawLineAt(bxOffset + attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] * 2 - 1 - 3, 0,
                                bxOffset + attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] * 2 - 1 - 3,
                                by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 20, 7602457);
                    } else if (byteCode == 46 && (spriteId == 0 || spriteId == 1 || spriteId == 3 || spriteId == 4)) {
                        // The assignment sets nExtra to 15 before the division. Example: baseY 160
                        // gives 160/15+8 = 18 copies, each 15 px higher.
                        nTotal = (canvas.baseY / (nExtra = 15)) + 8;
                    } else if (byteCode == 47 || byteCode == 49) {
                        nExtra = 15;
                        // Kinds 47 and 49 set no nTotal, so the previous value is kept.
                        if (actor.frame > 15) {
                            if (byteCode == 47) {
                                // From frame 16 onward the strip narrows by 1 px on each side per
                                // frame. Example: frame 18 starts at bx-5 with width 9. The three
                                // lines on each side are drawn after the fill so they stay on top
                                // of it.
                                canvas.fillRectAt(bx - 8 + (actor.frame - 15), 0, 15 - (actor.frame - 15) * 2, by - 28 + 8, 16777215);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15), 0, bx - 8 + (actor.frame - 15), by - 28 + 8, 2062250);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) + 1, 0, bx - 8 + (actor.frame - 15) + 1, by - 28 + 8,
                                        4701183);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) + 2, 0, bx - 8 + (actor.frame - 15) + 2, by - 28 + 8,
                                        9426431);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2, 0,
                                        bx - 8 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2, by - 28 + 8, 2062250);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) - 1 + 15 - (actor.frame - 15) * 2, 0,
                                        bx - 8 + (actor.frame - 15) - 1 + 15 - (actor.frame - 15) * 2, by - 28 + 8, 4701183);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) - 2 + 15 - (actor.frame - 15) * 2, 0,
                                        bx - 8 + (actor.frame - 15) - 2 + 15 - (actor.frame - 15) * 2, by - 28 + 8, 9426431);
                            } else if (byteCode == 49) {
                                // Same narrowing strip as kind 47, but it runs from by down to
                                // baseY instead of from 0 down to the sprite.
                                canvas.fillRectAt(bx - 8 + (actor.frame - 15), by, 15 - (actor.frame - 15) * 2, canvas.baseY, 16777215);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15), by, bx - 8 + (actor.frame - 15), canvas.baseY, 2062250);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) + 1, by, bx - 8 + (actor.frame - 15) + 1, canvas.baseY,
                                        4701183);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) + 2, by, bx - 8 + (actor.frame - 15) + 2, canvas.baseY,
                                        9426431);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2, by,
                                        bx - 8 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2, canvas.baseY, 2062250);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) - 1 + 15 - (actor.frame - 15) * 2, by,
                                        bx - 8 + (actor.frame - 15) - 1 + 15 - (actor.frame - 15) * 2, canvas.baseY, 4701183);
                                canvas.drawLineAt(bx - 8 + (actor.frame - 15) - 2 + 15 - (actor.frame - 15) * 2, by,
                                        bx - 8 + (actor.frame - 15) - 2 + 15 - (actor.frame - 15) * 2, canvas.baseY, 9426431);
                            }
                        }
                    } else if (byteCode == 48 || byteCode == 50) {
                        nExtra = 15;
                        if (actor.frame > 15) {
                            if (byteCode == 48) {
                                // Horizontal version: it runs from bx+8 to the panel's right edge,
                                // and its height shrinks by 2 px per frame past 15.
                                canvas.fillRectAt(bx + 8, by - 15 + (actor.frame - 15), canvas.panelWidth,
                                        15 - (actor.frame - 15) * 2, 16777215);
                                canvas.drawLineAt(bx + 8, by - 15 + (actor.frame - 15), canvas.panelWidth,
                                        by - 15 + (actor.frame - 15), 2062250);
                                canvas.drawLineAt(bx + 8, by - 15 + (actor.frame - 15) + 1, canvas.panelWidth,
                                        by - 15 + (actor.frame - 15) + 1, 4701183);
                                canvas.drawLineAt(bx + 8, by - 15 + (actor.frame - 15) + 2, canvas.panelWidth,
                                        by - 15 + (actor.frame - 15) + 2, 9426431);
                                canvas.drawLineAt(bx + 8, by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2, canvas.panelWidth,
                                        by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2, 2062250);
                                canvas.drawLineAt(bx + 8, by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2 - 1, canvas.panelWidth,
                                        by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2 - 1, 4701183);
                                canvas.drawLineAt(bx + 8, by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2 - 2, canvas.panelWidth,
                                        by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2 - 2, 9426431);
                            } else if (byteCode == 50) {
                                // Mirror of kind 48: it runs from x 0 to bx-8.
                                canvas.fillRectAt(0, by - 15 + (actor.frame - 15), bx - 8, 15 - (actor.frame - 15) * 2, 16777215);
                                canvas.drawLineAt(0, by - 15 + (actor.frame - 15), bx - 8, by - 15 + (actor.frame - 15), 2062250);
                                canvas.drawLineAt(0, by - 15 + (actor.frame - 15) + 1, bx - 8, by - 15 + (actor.frame - 15) + 1,
                                        4701183);
                                canvas.drawLineAt(0, by - 15 + (actor.frame - 15) + 2, bx - 8, by - 15 + (actor.frame - 15) + 2,
                                        9426431);
                                canvas.drawLineAt(0, by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2, bx - 8,
                                        by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2, 2062250);
                                canvas.drawLineAt(0, by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2 - 1, bx - 8,
                                        by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2 - 1, 4701183);
                                canvas.drawLineAt(0, by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2 - 2, bx - 8,
                                        by - 15 + (actor.frame - 15) + 15 - (actor.frame - 15) * 2 - 2, 9426431);
                            }
                        }
                    } else if (byteCode == 52 && spriteId == 3) {
                        nTotal = 1; nExtra = 15;
                        // Drawn on every frame before 14 and on even frames after it.
                        if (frame < 14 || frame > 14 && frame % 2 == 0) {
                            bxOffset = bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] + 4;
                            // The width 23 matches the inner line pairs at offsets 3 and 19, so
                            // both edges get four lines.
                            canvas.fillRectAt(bxOffset, by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame], 23,
                                    canvas.baseY, 16777215);
                            canvas.drawLineAt(bxOffset, by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame], bxOffset,
                                    canvas.baseY, 2062250);
                            canvas.drawLineAt(bxOffset + 1, by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame],
                                    bxOffset + 1, canvas.baseY, 4701183);
                            canvas.drawLineAt(bxOffset + 2, by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame],
                                    bxOffset + 2, canvas.baseY, 9426431);
                            canvas.drawLineAt(bxOffset + 3, by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame],
                                    bxOffset + 3, canvas.baseY, 11789311);
                            canvas.drawLineAt(bxOffset + 23 - 4, by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame],
                                    bxOffset + 23 - 4, canvas.baseY, 11789311);
                            canvas.drawLineAt(bxOffset + 23 - 3, by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame],
                                    bxOffset + 23 - 3, canvas.baseY, 9426431);
                            canvas.drawLineAt(bxOffset + 23 - 2, by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame],
                                    bxOffset + 23 - 2, canvas.baseY, 4701183);
                            canvas.drawLineAt(bxOffset + 23 - 1, by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame],
                                    bxOffset + 23 - 1, canvas.baseY, 2062250);
                        }
                    } else if (byteCode == 66 || byteCode == 67) {
                        nTotal = 1; nExtra = 15;
                        // bxOffset starts at 0 on every call, so the part with sprite 3 must sit
                        // before the part with sprite 4 in the frame's slot order. Otherwise the
                        // fill starts at x 0.
                        if (spriteId == 3) {
                            // Remember the left edge for the part drawn with sprite 4.
                            bxOffset = bx - this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 0 + frame] + 1;
                        } else if (spriteId == 4) {
                            // Fill a rectangle and draw lines along its edges.
                            canvas.fillRectAt(bxOffset, 0, bx - this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 0 + frame] - bxOffset + 3, by - this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 1 + frame] + 15, 16777215);
                            // On frames 0 and 1 only the fill is drawn, without edge lines.
                            if (actor.frame > 1) {
                                canvas.drawLineAt(bxOffset - 1, 0, bxOffset - 1,
                                        by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 14, 2062250);
                                canvas.drawLineAt(bxOffset, 0, bxOffset,
                                        by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 17, 4701183);
                                canvas.drawLineAt(bxOffset + 1, 0, bxOffset + 1,
                                        by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 20, 9426431);
                                canvas.drawLineAt(bxOffset + 2, 0, bxOffset + 2,
                                        by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 23, 11789311);
                                // bxOffset cancels out, so these x values reduce to bx - x + 2
                                // down to bx - x - 1. That is the right edge of the fill and the
                                // three columns inside it.
                                canvas.drawLineAt(bxOffset + bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] - bxOffset + 3 - 1, 0,
                                        bxOffset + bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] - bxOffset + 3 - 1,
                                        by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 14, 2062250);
                                canvas.drawLineAt(bxOffset + bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] - bxOffset + 3 - 2, 0,
                                        bxOffset + bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] - bxOffset + 3 - 2,
                                        by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 17, 4701183);
                                canvas.drawLineAt(bxOffset + bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] - bxOffset + 3 - 3, 0,
                                        bxOffset + bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] - bxOffset + 3 - 3,
                                        by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 20, 9426431);
                                canvas.drawLineAt(bxOffset + bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] - bxOffset + 3 - 4, 0,
                                        bxOffset + bx - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 0 + frame] - bxOffset + 3 - 4,
                                        by - attrData[byteCode][seqPos + attrHeaders[byteCode][2] * 1 + frame] + 15 - 23, 11789311);
                            }
                        }
                    } else if (byteCode == 74) {
                        nTotal = 1;
                        // Horizontal bands across the screen, depending on the frame.
                        if (frame == 3) {
                            canvas.fillRectAt(0, by - 14, canvas.panelWidth, 1, 16777215);
                            canvas.fillRectAt(0, by - 10, canvas.panelWidth, 2, 16777215);
                            canvas.fillRectAt(0, by - 6, canvas.panelWidth, 6, 16777215);
                            canvas.fillRectAt(0, by + 1, canvas.panelWidth, 6, 16777215);
                            canvas.fillRectAt(0, by + 8, canvas.panelWidth, 2, 16777215);
                            canvas.fillRectAt(0, by + 13, canvas.panelWidth, 1, 16777215);
                        } else if (frame == 4) {
                            canvas.fillRectAt(0, by - 6, canvas.panelWidth, 6, 16777215);
                            canvas.fillRectAt(0, by + 1, canvas.panelWidth, 6, 16777215);
                        } else if (frame == 5) {
                            canvas.fillRectAt(0, by - 10, canvas.panelWidth, 2, 16777215);
                            canvas.fillRectAt(0, by - 6, canvas.panelWidth, 6, 16777215);
                            canvas.fillRectAt(0, by + 1, canvas.panelWidth, 6, 16777215);
                            canvas.fillRectAt(0, by + 8, canvas.panelWidth, 2, 16777215);
                        } else if (frame == 6) {
                            canvas.fillRectAt(0, by - 14, canvas.panelWidth, 1, 16777215);
                            canvas.fillRectAt(0, by + 13, canvas.panelWidth, 1, 16777215);
                        }
                    } else if (byteCode == 81 && (spriteId == 0 || spriteId == 1 || spriteId == 3 || spriteId == 4)) {
                        // Same formula as kind 46.
                        nTotal = (canvas.baseY / (nExtra = 15)) + 8;
                    } else if (byteCode == 86 && spriteId != 5) {
                        // A negative step makes the copies stack downward instead of upward. The
                        // count still uses the positive 15.
                        nExtra = -15;
                        nTotal = canvas.baseY / (-1 * nExtra) + 8;
                    } else {
                        nTotal = 1; // Default for most sprites
                    }

                    // Draw the sprite (possibly repeated).
                    for (int rep = 0; rep < nTotal; rep++) {
                        // The kind selects the image row; the sprite id selects the image within
                        // it.
                        byte sheetIndex = imageIndex[byteCode];

                        // Kind 70 is not in this list, so it is always drawn even though it shares
                        // the player origin.
                        if (byteCode != 68 && byteCode != 69 && byteCode != 71 && byteCode != 97) {
                            canvas.drawImageAt(gateImages[sheetIndex][spriteId],
                                    bx - this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 0 + frame],
                                    by - this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 1 + frame] - rep * nExtra);
                        } else if (byteCode == 68 && cooldowns[0] < 50 || byteCode == 97 && cooldowns[5] < 50
                                || byteCode == 69 && cooldowns[1] < 50 || byteCode == 71 && cooldowns[7] < 50) {
                            // Blinks while the matching value is below 50.
                            if (canvas.frameCounter % 4 < 2) {
                                // Shown for 2 of every 4 canvas frames.
                                canvas.drawImageAt(gateImages[sheetIndex][spriteId],
                                        bx - this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 0 + frame],
                                        by - this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 1 + frame] - rep * nExtra);
                            }
                        } else {
                            canvas.drawImageAt(gateImages[sheetIndex][spriteId],
                                    bx - this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 0 + frame],
                                    by - this.attrData[byteCode][seqPos + this.attrHeaders[byteCode][2] * 1 + frame] - rep * nExtra);
                        }
                    }
                }
            }
        }

        // --- Advance Animation State ---
        actor.timer++;
        // The actor is marked dead only after this call has drawn it. Frame advance and looping
        // below still run on it.
        if (actor.timer >= actor.frameTotal) {
            actor.active = false;
            // Clear busy flag for specific non-looping animations.
            if (byteCode == 9 || (byteCode >= 33 && byteCode <= 36) || byteCode == 52 || byteCode == 65 || byteCode == 66) {
                blockingEffectActive = false;
            }
        } else if (actor.direction > -1) {
            // Update position for moving actors.
            if (actor.value != 0) {
                // Called with the cell before the one-cell move below.
                checkObjectHit(actor, actor.cellX, actor.cellY);
            }
            // 0 decreases cellY, 1 increases cellX, 2 increases cellY, 3 decreases cellX. Any
            // other non-negative value leaves the cell as it is.
            switch (actor.direction) {
                case 0: actor.cellY--; break;
                case 1: actor.cellX++; break;
                case 2: actor.cellY++; break;
                case 3: actor.cellX--; break;
            }
        }

        // Kinds 68 and above are excluded, so player-anchored effects never trigger onFrame.
        if (this.player.state > 0 && byteCode >= 1 && byteCode <= 67 && byteCode != 97) {
            if ((this.canvas.header[canvas.resultFlag] == 2 && this.player.state != 1) || this.player.state == 2) {
                // Receives the frame that was just drawn, before it is incremented.
                spawnSkillEffects(byteCode, actor.frame);
            }
        }

        // Increment animation frame.
        actor.frame++;

        // Handle animation looping.
        if (this.player.state < 1 || byteCode == 69 || byteCode == 70 || byteCode == 71) {
            // Loop animation if it reaches the end.
            if (actor.frame >= this.attrHeaders[byteCode][2]) {
                actor.frame = 0;
                if (this.flagged) {
                    this.flagged = false;
                }
            }
        } else {
            if (actor.frame >= this.attrHeaders[byteCode][2]) {
                actor.frame = 0;
                if (this.flagged) {
                    this.flagged = false;
                }
            } else if (byteCode >= 1 && byteCode <= 67 && this.player.state > 0 &&
                    ((this.canvas.header[canvas.resultFlag] == 2 && this.player.state != 1) || this.player.state == 2) &&
                    this.player.stepIndex >= animFrames[8][2] - 1) {
                this.player.stepIndex = 1; // Reset step counter
            }
        }

        // In mode 3 these effects are stopped.
        if (mode == 3 && (byteCode == 97 || byteCode == 71 || byteCode == 68 || byteCode == 69)) {
            actor.active = false;
            actor.frame = 0;
        }

        // While comboHit is set these effects are stopped and eventTimer counts down.
        if (this.comboHit) {
            if (byteCode == 97 || byteCode == 71 || byteCode == 68 || byteCode == 69) {
                actor.active = false;
                actor.frame = 0;
            }
            // The timer is checked before it is decremented and is counted once per drawEffect
            // call, not once per screen frame. Example: eventTimer 3 keeps comboHit set for four
            // calls, and several live effects run it down faster.
            if (this.eventTimer < 1) {
                this.comboHit = false;
            }
            this.eventTimer--;
            // Clamped so the timer never goes below 0.
            if (this.eventTimer < 0) {
                this.eventTimer = 0;
            }
        }
    }

    /**
     * Fires the skill pieces for sprite variant kind on the given animation frame. Variants 14–17, 41–44 and
     * 57–60 hold one id per hero direction, so the effect id is the range start plus
     * hero.direction. Does nothing when checksum6 differs from GuardTable.values[6].
     */
    private void spawnSkillEffects(byte kind, int frame) {
        if(checksum6!=GuardTable.values[6]) return;
        int damage = skillPower(0);
        
        if(kind>=14 && kind<=17)
        {
            if(frame==3)
            {
                startPhase(2,2);
                if(player.direction==0)
                {
                    // Two side pieces start diagonally next to the hero, with opposite offsets (+8
                    // and -8) that point toward the hero's column. Only the centre piece carries
                    // the damage damage; the side pieces carry 0.
                    addObject(10+player.direction, player.col-1,player.row+1, 8, -4, player.direction, 0);
                    addObject(10+player.direction, player.col+1,player.row+1, -8, -4, player.direction, 0);
                    addObject(10+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
                else if(player.direction==1)
                {
                    addObject(10+player.direction, player.col-1,player.row-1, 4, 8, player.direction, 0);
                    addObject(10+player.direction, player.col-1,player.row+1, 4, -8, player.direction, 0);
                    addObject(10+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
                else if(player.direction==2)
                {
                    addObject(10+player.direction, player.col-1,player.row-1, 8, 4, player.direction, 0);
                    addObject(10+player.direction, player.col+1,player.row-1, -8, 4, player.direction, 0);
                    addObject(10+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
                else if(player.direction==3)
                {
                    addObject(10+player.direction, player.col+1,player.row-1, -4, 8, player.direction, 0);
                    addObject(10+player.direction, player.col+1,player.row+1, -4, -8, player.direction, 0);
                    addObject(10+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
            }
        }
        else if(kind>=41 && kind<=44)
        {
            if(frame==2)
            {
                startPhase(2,2);
                if(player.direction==0)
                {
                    addObject(37+player.direction, player.col-1,player.row+1, 8, -4, player.direction, 0);
                    addObject(37+player.direction, player.col+1,player.row+1, -8, -4, player.direction, 0);
                    addObject(37+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
                else if(player.direction==1)
                {
                    addObject(37+player.direction, player.col-1,player.row-1, 4, 8, player.direction, 0);
                    addObject(37+player.direction, player.col-1,player.row+1, 4, -8, player.direction, 0);
                    addObject(37+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
                else if(player.direction==2)
                {
                    addObject(37+player.direction, player.col-1,player.row-1, 8, 4, player.direction, 0);
                    addObject(37+player.direction, player.col+1,player.row-1, -8, 4, player.direction, 0);
                    addObject(37+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
                else if(player.direction==3)
                {
                    addObject(37+player.direction, player.col+1,player.row-1, -4, 8, player.direction, 0);
                    addObject(37+player.direction, player.col+1,player.row+1, -4, -8, player.direction, 0);
                    addObject(37+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
            }
        }
        else if(kind>=47 && kind<=50)
        {
            if(frame==14)
            {
                startPhase(2,2);
            }
            else if(frame==15) // удар по линиям до края области
            {
                // Each variant hits a strip three cells wide, running from next to the hero out to
                // the area bound: 47 up to miny, 48 right to maxx, 49 down to maxy, 50 left to
                // minx.
                if(kind==47)
                {
                    updateArea(player.col-1,minY,player.col-1,player.row-1, damage);
                    updateArea(player.col,minY,player.col,player.row-1, damage);
                    updateArea(player.col+1,minY,player.col+1,player.row-1, damage);
                }
                else if(kind==48)
                {
                    updateArea(player.col+1,player.row-1,maxX,player.row-1, damage);
                    updateArea(player.col+1,player.row,maxX,player.row, damage);
                    updateArea(player.col+1,player.row+1,maxX,player.row+1, damage);
                }
                else if(kind==49)
                {
                    updateArea(player.col-1,player.row+1,player.col-1,maxY, damage);
                    updateArea(player.col,player.row+1,player.col,maxY, damage);
                    updateArea(player.col+1,player.row+1,player.col+1,maxY, damage);
                }
                else if(kind==50)
                {
                    updateArea(minX,player.row-1,player.col-1,player.row-1, damage);
                    updateArea(minX,player.row,player.col-1,player.row, damage);
                    updateArea(minX,player.row+1,player.col-1,player.row+1, damage);
                }
            }
        }
        else if(kind==51)
        {
            // Hits the eight cells around the hero but not the hero's own cell.
            if(frame==1) // все восемь клеток вокруг героя
            {
                hitPosition(player.col+1,player.row-1,damage, (byte) -1, 0);
                hitPosition(player.col,player.row-1,damage, (byte) -1, 0);
                hitPosition(player.col-1,player.row-1,damage, (byte) -1, 0);
                hitPosition(player.col+1,player.row,damage, (byte) -1, 0);
                hitPosition(player.col-1,player.row,damage, (byte) -1, 0);
                hitPosition(player.col+1,player.row+1,damage, (byte) -1, 0);
                hitPosition(player.col,player.row+1,damage, (byte) -1, 0);
                hitPosition(player.col-1,player.row+1,damage, (byte) -1, 0);
            }
            else if(frame==14)
            {
                startPhase(2,2);
            }
        }
        else if(kind==52)
        {
            if(frame==14)
            {
                startPhase(2,2);
                // isChanneling is true only while applyBeam runs. If applyBeam throws, it stays
                // true.
                isChanneling = true;
                damageEnemiesInArea(damage);
                isChanneling = false;
            }
        }
        else if(kind>=57 && kind<=60)
        {
            if(frame==10)
            {
                startPhase(2,2);
                if(player.direction==0)
                {
                    addObject(53+player.direction, player.col-1,player.row+1, 8, -4, player.direction, 0);
                    addObject(53+player.direction, player.col+1,player.row+1, -8, -4, player.direction, 0);
                    addObject(53+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
                else if(player.direction==1)
                {
                    addObject(53+player.direction, player.col-1,player.row-1, 4, 8, player.direction, 0);
                    addObject(53+player.direction, player.col-1,player.row+1, 4, -8, player.direction, 0);
                    addObject(53+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
                else if(player.direction==2)
                {
                    addObject(53+player.direction, player.col-1,player.row-1, 8, 4, player.direction, 0);
                    addObject(53+player.direction, player.col+1,player.row-1, -8, 4, player.direction, 0);
                    addObject(53+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
                else if(player.direction==3)
                {
                    addObject(53+player.direction, player.col+1,player.row-1, -4, 8, player.direction, 0);
                    addObject(53+player.direction, player.col+1,player.row+1, -4, -8, player.direction, 0);
                    addObject(53+player.direction, player.col,player.row, 0, 0, player.direction, damage);
                }
            }
        }
    }
    
    // Овал под объектом, размер зависит от size
    private void drawMarker(int x, int y, int size)
    {
        if(checksum6!=GuardTable.values[6]) return;
        switch(size)
        {
            case 0:
                canvas.fillRoundRectAt(x-12, y-4, 24, 8, 24, 8, 0x282621);
            break;
            case 1:
                canvas.fillRoundRectAt(x-15, y-6, 30, 8, 30, 12, 0x282621);
            break;
            case 2:
                canvas.fillRoundRectAt(x-23, y-8, 46, 8, 46, 16, 0x282621);
            break;
            case 3:
                canvas.fillRoundRectAt(x-33, y-8, 66, 8, 66, 16, 0x282621);
            break;
            default:
                canvas.fillRoundRectAt(x-12, y-4, 24, 8, 24, 8, 0x282621);
            break;
        }
    }
    
    /**
     * code selects the actor: 120 is the hero, 30 and above index npcs[code-30], anything lower indexes
     * enemies[code]. Returns without drawing when checksum7 does not match.
     */
    private void drawActor(byte code, boolean markers)
    {
        if(checksum7!=GuardTable.values[7]) return;
        Actor actor=null;
        if(code==120) actor=player;
        else if(code>=30) actor=npcs[code-30];
        else actor=enemies[code];
        if(!actor.active) return;
        // Converts world pixels to screen pixels. The camera position is subtracted and the screen
        // offsets are added.
        int x = actor.pixelX-cameraX+mapOffsetX;
        int y = actor.pixelY-cameraY+offsetY;
        
        if(markers) // рисуем маркеры
        {
            if(code<30) // враги
            {
                // Bar length is hp*width/maxHp, so maxHp must be non-zero. Example: hp 5, maxHp
                // 10, width 16 gives 8 red pixels over the 16-pixel black bar. Category 6 triples
                // the width to 48.
                if(actor.hp>0 && data.objects[actor.id][9]>=5 && data.objects[actor.id][9]<9) // полоска здоровья
                {
                    int width = tileSize;
                    byte yOffset = data.objects[actor.id][2];
                    if(data.objects[actor.id][9]==6) width *= 3;
                    canvas.drawLineAt(x-width/2, y-yOffset-5, x-width/2+width, y-yOffset-5, 0);
                    canvas.drawLineAt(x-width/2, y-yOffset-5+1, x-width/2+width, y-yOffset-5+1, 0);
                    canvas.drawLineAt(x-width/2, y-yOffset-5, x-width/2+actor.hp*width/actor.maxHp, y-yOffset-5, 0xFF0000);
                    canvas.drawLineAt(x-width/2, y-yOffset-5+1, x-width/2+actor.hp*width/actor.maxHp, y-yOffset-5+1, 0xFF0000);
                }
                else drawMarker(x,y,data.objects[actor.id][1]);
            }
            else if(code<40)
            {
                if(data.monsterRecords[actor.id][3]!=1 && data.monsterRecords[actor.id][3]!=2)
                {
                    drawMarker(x,y,data.monsterRecords[actor.id][1]);
                }
            }
            else if(code>=120) // главный герой
            {
                drawMarker(x,y,0);
                int shown = 0;
                // значки над героем, по два в ряд
                for(int k=1;k<12;k++)
                {
                    if(cooldowns[k]>0 && k!=5)
                    {
                        if(shown==0) canvas.drawImageAt(images[4], x-images[4].getWidth()/2, y-tileSize*9/4-images[4].getHeight()-1); 
                        if(shown%2==0) canvas.drawImageClipped(images[0],x-tileSize/2,y-tileSize*9/4-tileSize*15/16-3,(k-1)*8,0,8,8);
                        else canvas.drawImageClipped(images[0],x+1,y-tileSize*9/4-tileSize*15/16-3,(k-1)*8,0,8,8);
                        shown++;
                    }
                }
            }
        }
        if(code>=30 && code<40 && !canvas.restarting)
        {
            if(data.npcTypes[actor.id]==0)
            {
                byte icon=dirFlag;
                // мигающий значок над объектом
                if(icon>-1 && icon<2 && canvas.delay%8<4) canvas.drawImageAt(images[15+icon], x-images[15+icon].getWidth()/2, y-data.monsterRecords[actor.id][2]-images[15+icon].getHeight()-1-4);
            }
        }
        drawAnimation(actor,x,y);
    }
    
    /**
     * Chooses the animation and frame for the actor's state, advances its frame counter, draws
     * every part, then applies attack hits and end-of-death handling. Enemy sprite ids start at 2,
     * and items follow all enemy types: with objectCount 10, NPC record 3 gets sprite 15. Sprite
     * id 0 is treated as the hero.
     */
    public void drawAnimation(Actor actor, int x, int y)
    {
        if(checksum5!=GuardTable.values[5]) return;
        byte baseType=0, sheetType=0, category=-1;
        int sheet=0, frameIndex=0;
        int spriteId;
        
        if(actor.kind<30) // враги
        {
            spriteId = actor.id+2;
            sheetType = data.objects[spriteId-2][4];
            category = data.objects[actor.id][9];
            baseType = data.objects[actor.id][0];
        }
        else if(actor.kind<40) // вещи
        {
            spriteId = actor.id+2+data.objectCount;
            sheetType = data.monsterRecords[actor.id][4];
            category = data.monsterRecords[actor.id][5];
            baseType = data.monsterRecords[actor.id][0];
        }
        else spriteId=actor.id; // герой
        
        int animId=0+data.offsets[spriteId];

        // Base types 21..29 outside state 0, and the listed types in state 1, use the animation
        // right after the base one.
        if(baseType>20&&baseType<30&&actor.state!=0) animId++;
        else if((baseType==48||baseType==49||baseType==50||baseType==51||baseType==53)&&actor.state==1) animId++;
        if(actor.state==2) // атака
        {
            frameIndex=actor.frame;
            if(spriteId==0) // герой
            {
                // Combo attacks use animId+6+combo. When canvas.header[canvas.resultFlag] is 2,
                // every combo above 1 uses animId+8. Without a combo, comboCount picks the
                // animation: comboCount 2 gives animId+3.
                if(actor.combo>0) // комбо атаки
                {
                    if(canvas.header[canvas.resultFlag]==2)
                    {
                        if(actor.combo==1) animId+=6+actor.combo;
                        else animId+=8;
                    }
                    else animId+=6+actor.combo;
                }
                else if(comboCount>0) animId+=2+comboCount-1;
                else animId+=2;
            }
            else if(actor.combo==2) animId+=3;
            else if(actor.combo==1) animId+=2;
            else animId++;
        }
        else if(spriteId==0) // прочие состояния героя
        {
            flashCount++;
            // flashCount is capped at 5.
            if(flashCount>5) flashCount=5;
            if(actor.state==0)
            {
                actor.frame++;
                if(actor.frame>=animFrames[animId][2]) actor.frame=0;
                frameIndex=actor.frame;
            }
            else if(actor.state==3)
            {
                // The frame counter runs at twice the frame count, so each image is held for two
                // ticks. With 4 frames the counter goes 0..7 and frameIndex goes 0..3.
                frameIndex=actor.frame/2;
                actor.frame++;
                if(actor.frame>=animFrames[animId][2]*2) actor.frame=0;
            }
            else if(actor.state==4)
            {
                animId+=6;
                frameIndex=actor.frame;
            }
            else if(actor.state==5)
            {
                animId+=19;
                actor.frame++;
                // When this animation ends the hero switches to state 3 with the frame reset.
                if(actor.frame>=animFrames[animId][2])
                {
                    actor.frame=0;
                    actor.state=3;
                }
                frameIndex=actor.frame;
            }
            else
            {
                animId++;
                // The frame is not advanced here. Past the end it is clamped back to 2.
                if(actor.frame>=animFrames[animId][2]) actor.frame=2;
                frameIndex=actor.frame;
            }
        }
        else if(actor.state==0) // для мобов и айтемов
        {
            frameIndex=actor.frame/2;
            actor.frame++;
            if(actor.frame>=animFrames[animId][2]*2) actor.frame=0;
            // Guards against frame being already past the doubled range from an earlier animation.
            if(frameIndex>=animFrames[animId][2]) frameIndex=0;
        }
        else if(actor.state==4)
        {
            // For other categories, state 4 keeps the base animation at frameIndex 0.
            if(category>=5 && category<10)
            {
                animId+=2;
                frameIndex=actor.frame;
            }
        }
        else
        {
            actor.frame++;
            if(actor.frame>=animFrames[animId][2]) actor.frame=0;
            frameIndex=actor.frame;
            // Returns the actor to idle once timer reaches duration.
            if(actor.timer>=actor.duration) actor.state=0;
        }

        int dirIndex;
        // animFrames row: [0] is the direction mode (2 = directions paired, 1 = a single set, else
        // one set per direction), [1] is the part count, [2] is the frame count.
        if(animFrames[animId][0]==2) dirIndex=actor.direction/2;
        else if(animFrames[animId][0]==1) dirIndex=0;
        else dirIndex=actor.direction;
        
        byte parts=animFrames[animId][1];
        // Each direction block in animData holds, for every part, three rows of frameCount bytes
        // (x offset, y offset, frame id), followed by a part table of frameCount*parts bytes.
        // Example: 4 frames and 2 parts give 4*3*2+4*2 = 32 bytes, so direction 1 starts at 32.
        int base=(animFrames[animId][2]*3*animFrames[animId][1]+animFrames[animId][2]*parts)*dirIndex;
        for(int slot=0;slot<parts;slot++)
        {
            // The part table entry is read for this frame; -1 means no part is drawn in this slot.
            byte part=animData[animId][base + animFrames[animId][2]*3*animFrames[animId][1] + frameIndex*parts + slot];
            if(part>-1)
            {
                int partOffset=animFrames[animId][2]*3*part;
                int frame=animData[animId][base+partOffset+animFrames[animId][2]*2+frameIndex];
                if(frame>-1) // чек на изображение в анимации
                {
                    if(spriteId==0)
                    {
                        sheet=frameSheet(frame);
                        // Hero frames are numbered across all sheets. They are made relative to
                        // the first frame of their sheet.
                        frame-=sheetFirstFrame(sheet);
                        canvas.drawImageClipped(tileImages[spriteId][sheet],x-animData[animId][base+partOffset+animFrames[animId][2]*0+frameIndex],y-animData[animId][base+partOffset+animFrames[animId][2]*1+frameIndex],data.baseX[sheet][frame],data.baseY[sheet][frame],data.baseFrame[sheet][frame],data.baseId[sheet][frame]);
                    }
                    else if(actor.kind<30)
                    {
                        sheet=0;
                        if(sheetType>29&&sheetType<40)
                        {
                            // Sheet types 30..39 split frames across two sheets: frame 9 becomes
                            // sheet 1, frame 2.
                            if(frame<7) sheet=0;
                            else
                            {
                                sheet=1;
                                frame-=7;
                            }
                        }
                    }
                    else if(actor.kind<40) sheet=0;
                    if(spriteId!=0)
                    {
                        switch(sheet)
                        {
                            case 0:
                                canvas.drawImageClipped(tileImages[spriteId][sheet],x-animData[animId][base+partOffset+animFrames[animId][2]*0+frameIndex],y-animData[animId][base+partOffset+animFrames[animId][2]*1+frameIndex],data.clipX0[spriteId][frame],data.clipY0[spriteId][frame],data.clipFrame0[spriteId][frame],data.clipId0[spriteId][frame]);
                            break;
                            case 1:
                                canvas.drawImageClipped(tileImages[spriteId][sheet],x-animData[animId][base+partOffset+animFrames[animId][2]*0+frameIndex],y-animData[animId][base+partOffset+animFrames[animId][2]*1+frameIndex],data.clipX1[spriteId][frame],data.clipY1[spriteId][frame],data.clipFrame1[spriteId][frame],data.clipId1[spriteId][frame]);
                            break;
                            case 2:
                                canvas.drawImageClipped(tileImages[spriteId][sheet],x-animData[animId][base+partOffset+animFrames[animId][2]*0+frameIndex],y-animData[animId][base+partOffset+animFrames[animId][2]*1+frameIndex],data.clipX2[spriteId][frame],data.clipY2[spriteId][frame],data.clipFrame2[spriteId][frame],data.clipId2[spriteId][frame]);
                            break;
                            default:
                            break;
                        }
                    }
                }
            }
        }
        
        if(actor.state==2) // эффекты атак
        {
            if(spriteId==0)
            {
                // While lastBonus is positive, frame 1 is pulled back and then re-advanced below,
                // so it is held for lastBonus extra ticks.
                if(lastBonus>0 && actor.frame==1) { actor.frame--; lastBonus--; } // корректировка анимации
                if(mode==1 && actor.combo<1 && actor.frame==animFrames[animId][2]-4) resolveMelee();
            }
            else if(actor.kind<30) // мобы
            {
                byte attackType = data.objects[actor.id][5];
                // Melee hits on frame 3 and ranged types hit on frame 4. Since the frame passes
                // each value once per cycle, damage lands once per attack. Types 2 and 3 also
                // spawn an effect on the hero.
                if(attackType==0 && data.objects[actor.id][9]<10 && actor.frame==3) applyAttack(-actor.damage,false);
                else if(attackType>0 && actor.frame==4)
                {
                    int effect=-1;
                    if(attackType==1) applyAttack(-actor.damage,false);
                    else if(attackType==2)
                    {
                        effect=81;
                        applyAttack(-actor.damage,false);
                    }
                    else if(attackType==3)
                    {
                        effect=95;
                        applyAttack(-actor.damage,false);
                    }
                    if(effect>0) addObject(effect, player.col, player.row, 0, 0, (byte) -1, 0);
                }
            }
            actor.frame++;
            if(actor.frame>=animFrames[animId][2]) // если закончили атаку
            {
                actor.frame=0;
                actor.combo=0;
                if(spriteId==0)
                {
                    idleTimer=0;
                    flashCount=0;
                    actor.state=0;
                }
                else if(actor.kind<30) actor.state=0;
                else if(baseType==54) actor.frame=animFrames[animId][2]-3;
                else actor.state=0;
            }
        }
        else if(actor.state==4)
        {
            actor.frame++;
            if(actor.frame>=animFrames[animId][2])
            {
                if(spriteId==0) // герой остается на последнем кадре
                {
                    // The hero stays on the last death frame.
                    actor.frame=animFrames[animId][2]-1;
                }
                else // по окончании анимации убираем объект
                {
                    if(category==6)
                    {
                        // Category 6 marks the tiles left and right of the actor before it is
                        // removed. This needs both columns to lie inside the map.
                        baseTiles[actor.row*mapWidth+actor.col+1]=BLOCK_LIMIT;
                        baseTiles[actor.row*mapWidth+actor.col-1]=BLOCK_LIMIT;
                    }
                    unplaceUnit(actor,true);
                    actor.deactivate();
                    // Clears actionDelay once the object is gone.
                    actionDelay=0;
                }
            }
        }
    }

    /**
     * Actions 0..3 move the unit up, right, down and left by the given amount. Any other action
     * does nothing. Returns without acting when checkKeyA differs from GuardTable.values[2].
     */
    private void pushUnit(Actor unit, byte action, int steps) {
        if(checkKeyA!=GuardTable.values[2]) return;
        switch(action)
        {
            case 0: moveUnitUpBy(unit, steps); break;
            case 1: moveUnitRightBy(unit, steps); break;
            case 2: moveUnitDownBy(unit, steps); break;
            case 3: moveUnitLeftBy(unit, steps); break;
            default: break;
        }
    }

    // When the attack hit nothing, turn toward an adjacent enemy and strike it instead.
    private void resolveMelee() {
        if (checksum6 != GuardTable.values[6]) {
            return;
        }
        int hits = 0;
        switch (comboCount) {
            case 1:
            case 4:
                switch (player.direction) {
                    case 0:
                    case 2:
                        hits = hits + attackAt(player.col, player.row) + attackAt(player.col - 1, player.row) + attackAt(player.col + 1, player.row);
                        break;
                    case 1:
                    case 3:
                        hits = hits + attackAt(player.col, player.row) + attackAt(player.col, player.row - 1) + attackAt(player.col, player.row + 1);
                        break;
                }
                break;
            case 2:
            case 3:
                hits += attackAt(player.col, player.row);
                if (comboCount == 3) {
                    switch (player.direction) {
                        case 0:
                            hits += attackAt(player.col, player.row - 1);
                            break;
                        case 1:
                            hits += attackAt(player.col + 1, player.row);
                            break;
                        case 2:
                            hits += attackAt(player.col, player.row + 1);
                            break;
                        case 3:
                            hits += attackAt(player.col - 1, player.row);
                            break;
                    }
                }
                break;
        }
        Actor hero = player;
        // Each enemy engaged by attackAt adds 1 and each landed blow adds 10, so hits % 10 counts
        // enemies engaged and hits / 10 counts blows landed. For example, two engaged and one
        // struck gives 12. The fallback below runs only when no enemy at full energy was in the
        // attack area.
        if (hits % 10 < 1) {
            for (int dir = 0; dir < 4; dir++) {
                if (hero.direction != dir) {
                    int idx = neighborOf(hero, (byte) dir, 1);
                    byte kind = -1;
                    if (idx > -1) {
                        kind = baseTiles[idx];
                    }
                    // Values 0 to 19 in baseTiles are indices into enemies. Negative values, such
                    // as -1 for no neighbour or BLOCK_LIMIT, are never enemies.
                    if (kind >= 0 && kind < 20) {
                        Unit enemy = enemies[kind];
                        if (enemy.energy >= enemy.energyMax) {
                            if (hero.tag == 120) {
                                player.target = enemy;
                            } else {
                                player.target = null;
                            }
                            actionDelay = 10;
                            hero.direction = (byte) dir;
                            if (enemy.owner == null) {
                                enemy.owner = hero;
                            }
                            int hitChance = canvas.randomRange(1, 100);
                            if (hitChance < 50) {
                                enemy.active = true;
                                hits += 10;
                                enemy.timer = 0;
                                if (enemy.recoilDir < 0) {
                                    enemy.recoilDir = hero.direction;
                                }
                                // The fallback blow uses stat 4 plus half of stat 9 plus a random
                                // bonus. With stat 4 = 12 and stat 9 = 7, that is 12 + 3 + bonus,
                                // with no combo multiplier and no critical.
                                int dmg = stats[canvas.resultFlag][4] + stats[canvas.resultFlag][9] / 2 + canvas.randomRange(0, stats[canvas.resultFlag][8]);
                                hitEnemy(enemy.kind, dmg);
                                addObject(0, enemy.col, enemy.row, 0, -15, (byte) -1, 0);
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
        if (hits / 10 <= 0 && scriptRunner.scriptId != 0) {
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
        Actor hero = player;
        int hits = 0;
        int idx = neighborIndex(col, row, hero.direction, 1);
        byte kind = -1;
        if (idx > -1) {
            kind = baseTiles[idx];
        }
        if (kind >= 0 && kind < 20) {
            Unit enemy = enemies[kind];
            // Enemies in state 4 are skipped entirely and add nothing to the count.
            if (enemy.state != 4) {
                byte behavior = data.objects[enemy.id][9];
                if (enemy.energy >= enemy.energyMax) {
                    hits++;
                    player.target = enemy;
                    actionDelay = 10;
                    enemy.flag = false;
                    if (enemy.owner == null) {
                        enemy.owner = hero;
                    }
                    int hitRoll = canvas.randomRange(1, 100);
                    int hitChance;
                    // The hit chance is driven by level for result flag 0 and by levelB otherwise. It
                    // is lowered by the enemy's column 3 value, plus 60 more when difficulty is
                    // above 0.
                    if (canvas.resultFlag == 0) {
                        if (canvas.difficulty > 0) {
                            hitChance = hitChance(hero.level - (data.objects[enemy.id][3] + 60));
                        } else {
                            hitChance = hitChance(hero.level - data.objects[enemy.id][3]);
                        }
                    } else {
                        if (canvas.difficulty > 0) {
                            hitChance = hitChance(hero.levelB - (data.objects[enemy.id][3] + 60));
                        } else {
                            hitChance = hitChance(hero.levelB - data.objects[enemy.id][3]);
                        }
                    }
                    if (hitRoll < hitChance) {
                        enemy.active = true;
                        enemy.timer = 0;
                        // Enemies of kind 5 or 6 in unitInfo column 9 are sent to state 2 instead
                        // of turning toward the attacker.
                        if (behavior == 5 || behavior == 6) {
                            enemy.state = 2;
                            enemy.phase = 0;
                        } else if (enemy.recoilDir < 0) {
                            enemy.recoilDir = hero.direction;
                        }
                        hits += 10;
                        int dmg = stats[canvas.resultFlag][4] + canvas.randomRange(0, stats[canvas.resultFlag][8]);
                        // Combo bonuses use integer division: combo 2 adds a tenth, 3 a fifth and
                        // 4 two fifths. For a base of 25 this gives 27, 30 and 35.
                        if (comboCount == 2) {
                            dmg += dmg / 10;
                        } else if (comboCount == 3) {
                            dmg += dmg / 5;
                            // A third-combo hit also knocks the enemy in the facing direction,
                            // pauses, then lets the player step after it.
                            pushUnit(enemy, hero.direction, 1);
                            canvas.music.onTick(200);
                            movePlayer();
                        } else if (comboCount == 4) {
                            dmg += 2 * dmg / 5;
                            startPhase(hero.direction % 2, 6);
                            pushUnit(enemy, hero.direction, 1);
                            canvas.music.onTick(200);
                        }
                        // A roll at or below stat 6 is a critical that doubles the damage after
                        // the combo bonus.
                        if (stats[canvas.resultFlag][6] >= hitRoll && hitRoll != 0) {
                            dmg *= 2;
                            addObject(74, enemy.col, enemy.row, 0, 0, (byte) -1, 0);
                        } else {
                            addObject(0, enemy.col, enemy.row, 0, -15, (byte) -1, 0);
                        }
                        hitEnemy(enemy.kind, dmg);
                    } else {
                        addPopup(enemy.col, enemy.row, 2, 0);
                    }
                } else {
                    addPopup(enemy.col, enemy.row, 2, 0);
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
                case 0:
                    player.row--;
        // Cells are indexed as row * mapWidth + col. With mapWidth 10, moving up from col 3, row 2
        // swaps index 23 into 13.
        swapCellCode(player, (player.row + 1) * mapWidth + player.col, player.row * mapWidth + player.col);
                    break;
                case 1:
                    player.col++;
                    swapCellCode(player, player.row * mapWidth + (player.col - 1), player.row * mapWidth + player.col);
                    break;
                case 2:
                    player.row++;
        swapCellCode(player, (player.row - 1) * mapWidth + player.col, player.row * mapWidth + player.col);
                    break;
                case 3:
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
        switch (kind) {
            case 0: case 10:
                int left = 0;
                int baseTop = (canvas.panelWidth - 175) / 2;
                int top = kind == 0 ? 3 : 64 + 64 + 4;
                // baseTop is negative when the panel is narrower than 175, and the title box then
                // spans the full width.
                if (baseTop < 0) {
                    canvas.drawFrame(0, top, canvas.panelWidth, 20, 1840384, 15701088, 10952250);
                    canvas.drawText(levelName, left, top + 5, 14411726);
                } else {
                    canvas.drawFrame((canvas.panelWidth - 175) / 2, top - 10, 175, 24, 1840384, 15701088, 10952250);
                    canvas.drawText(levelName, left, top - 5, 14411726);
                }
                break;
            case 2: case 3: case 5:
                int boxRight = canvas.panelWidth - 85 - 8;
                int boxTop = 4;
                canvas.drawFrame(boxRight - 20, boxTop - 3, 121, 26, 1840384, 15701088, 0);
                String label = "";
                if (kind == 2 && direction > -1) {
                    byte total = cellRows[questSlotIds[direction]][1];
                    if (dropCount[direction] > 0) {
                        label = "狩猎: " + dropCount[direction] + " / " + total;
        canvas.drawText(label, (boxRight - canvas.centerX) + (70 - 28) + 4 - 5, boxTop + 4, 0xffffff);
                    }
                } else if (kind == 3) {
                    if (direction > -1 && questSlotTypes[direction] == 1 && cellRows[questSlotIds[direction]][0] == 1) {
                        // The shown count is the smaller of the items held and the quantity
                        // required, so it never exceeds the target.
                        int have = (canvas.getItemCount(layerIds[questSlotIds[direction]][6]) > inGameMenu.getQuantity(direction + 2) ? inGameMenu.getQuantity(direction + 2) : canvas.getItemCount(layerIds[questSlotIds[direction]][6]));
                        label = "收集: " + have + " / " + inGameMenu.getQuantity(direction + 2);
        canvas.drawText(label, (boxRight - canvas.centerX) + (70 - 28) + 4 - 5, boxTop + 4, 0xffffff);
                    }
                } else if (kind == 5) {
                    if (actionFlags[0] > 0) {
                        int collected = (canvas.getItemCount(bonuses[6]) > inGameMenu.getQuantity(-1) ? inGameMenu.getQuantity(-1) : canvas.getItemCount(bonuses[6]));
                        label = "收集: " + collected + " / " + inGameMenu.getQuantity(-1);
        canvas.drawText(label, (boxRight - canvas.centerX) + (70 - 28) + 4 - 5, boxTop + 4, 0xffffff);
                    }
                }
                break;
            case  4:
                canvas.drawProgress(1);
                break;
        }
    }

    public void drawActorIcon(Actor actor, int status) {
        if (checksum5 != GuardTable.values[5]) {
            return;
        }
        if (actor == null) {
            return;
        }
        int x = actor.pixelX - cameraX;
        int y = actor.pixelY - cameraY;
        byte height;
        if (actor == player) {
            // The player's icon sits a fixed 36 pixels up, while other actors use their
            // monsterInfo height.
            height = 36;
        } else {
            height = data.monsterRecords[actor.kind][2];
        }
        int icon = status + 5;
        // Icons are drawn only for status above -5. The image index icon selects the main icon, and
        // icon + 7 or icon + 5 adds an overlay for statuses 0, 1 and 4.
        if (icon > 0) {
            canvas.drawImageAt(images[4], x - images[4].getWidth() / 2, y - height - images[4].getHeight() - 1);
            canvas.drawImageAt(images[icon], x - images[icon].getWidth() / 2, y - height - images[icon].getHeight() - 7);
            if (icon == 5) {
                canvas.drawImageAt(images[icon + 7], x + images[icon + 7].getWidth() / 2 - 4, y - height - images[icon + 7].getHeight() - 17);
            } else if (icon == 6) {
                canvas.drawImageAt(images[icon + 7], x + images[icon + 7].getWidth() / 2 + 1, y - height - images[icon + 7].getHeight() - 16);
            }
            if (icon == 9) {
                canvas.drawImageAt(images[icon + 5], x + images[icon + 5].getWidth() / 2 + 5, y - height - images[icon + 5].getHeight() - 10);
            }
        }
    }

    public Actor findUnitById(int slot) {
        if (checkKeyA != GuardTable.values[2]) {
            return null;
        }
        // Enemies are searched before NPCs, and the first match wins. Each list is matched through
        // its own info table.
        for (int i = 0; i < enemyCount; i++) {
            if (data.objects[enemies[i].kind][0] == slot) {
                return enemies[i];
            }
        }
        for (int i = 0; i < npcCount; i++) {
            if (data.monsterRecords[npcs[i].id][0] == slot) {
                return npcs[i];
            }
        }
        return null;
    }

    public Actor findNpcById(int npcId) {
        if (checkSeedB != GuardTable.values[3]) {
            return null;
        }
        for (int i = 0; i < npcCount; i++) {
            if (data.npcIds[npcs[i].id] == npcId) {
                return npcs[i];
            }
        }
        return null;
    }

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
            data.select(kind);
            switch (data.attrs[0]) {
                case 0:
                    if (data.attrs[1] <= 5) {
                        messages[slot] = "生命药水";
                    } else if (data.attrs[1] == 6) {
                        messages[slot] = "魔石";
                    } else if (data.attrs[1] == 7) {
                        messages[slot] = "咒文书";
                    }
                    break;
                case 1:
                    if (data.attrs[2] == 6) {
                        messages[slot] = "魔石";
                    } else {
                        messages[slot] = data.typeNames[data.attrs[2]];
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



    public boolean checkItemPickup() {
        if (checksum6 != GuardTable.values[6]) {
            return false;
        }
        for (int i = 0; i < dropCap; i++) {
            if (drops[i].active) {
                boolean nearby = false;
                // With menu value 2 at 0, only an item on the player's own cell counts. Otherwise
                // any item in the surrounding 3 x 3 block does.
                if (canvas.menuValues[2] == 0) {
                    if (drops[i].col == player.col && drops[i].row == player.row) {
                        nearby = true;
                    }
                } else if (drops[i].col >= player.col - 1 && drops[i].col <= player.col + 1 && drops[i].row >= player.row - 1 && drops[i].row <= player.row + 1) {
                    nearby = true;
                }
                // Only the first nearby item is handled per call, and the method returns whatever
                // addItem reports.
                if (nearby) {
                    int result = canvas.addItem(drops[i].itemId, drops[i].amount, 0, false, 0);
                    if (result == 1) {
                        drops[i].active = false;
                        // Item ids -2 to 1 would be read
                        // by addMessage as its special messages.
                        addMessage(drops[i].itemId, drops[i].amount);
                        if (bonuses[6] == drops[i].itemId) {
                            hintTimers[2] = 10;
                        }
                        // A pickup that matches an active collect goal selects that goal for the
                        // panel through direction.
                        for (int j = 0; j < deckSize; j++) {
                            if (questSlotTypes[j] == 1
                                    && cellRows[questSlotIds[j]][0] == 1
                                    && layerIds[questSlotIds[j]][6] == drops[i].itemId) {
                                hintTimers[1] = 10;
                                direction = j;
                                break;
                            }
                        }
                        return true;
                    }
                    if (result == 0) {
                        addMessage(-1, 0);
                        return false;
                    }
                    if (result == 2) {
                        addMessage(-2, 0);
                        return false;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    public boolean containsSlot(int slot, boolean inAmmo) {
        if (checksum5 != GuardTable.values[5]) {
            return false;
        }
        int count;
        // With inAmmo set, this checks whether slot is among the first three ammo values. Otherwise
        // slot is ignored, and it reports whether any of the first three chests holds an id.
        if (inAmmo) {
            count = 3;
            for (int i = 0; i < count; i++) {
                if (ammoValues[i] == slot) {
                    return true;
                }
            }
        } else {
            count = 3;
            for (int i = 0; i < count; i++) {
                if (chestIds[i] > -1) {
                    return true;
                }
            }
        }
        return false;
    }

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
            maxMana[0] = 35;
            stats[1][9] = 7;
            stats[1][10] = 6;
            stats[1][11] = 3;
            stats[1][12] = 4;
            stats[1][13] = 3;
            stats[1][14] = 2;
            player.maxMp = 75;
            maxMana[1] = 30;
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
                    player.maxMp = 9999;
                    maxMana[i] = 9999;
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
            id = canvas.bagIds[slot];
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
        int amount = ByteUtil.toUnsigned(data.slots[id]) * ByteUtil.toUnsigned(data.armor[id]);
        if (category < 2) {
            if (canvas.resultFlag == 0) {
                player.addHp(amount);
            } else {
                player.addMp(amount);
            }
        } else if (category < 4) {
            stats[canvas.resultFlag][2] += amount;
            // Stat 2 is capped at the current side's counter.
            if (stats[canvas.resultFlag][2] > maxMana[canvas.resultFlag]) {
                stats[canvas.resultFlag][2] = maxMana[canvas.resultFlag];
            }
        } else if (category < 5) {
            switch (effect) {
                case 0:
                case 1:
                case 2:
                    if (canvas.resultFlag == 0) {
                        player.addHp(amount);
                    } else {
                        player.addMp(amount);
                    }
                    stats[canvas.resultFlag][2] += amount;
                    if (stats[canvas.resultFlag][2] > maxMana[canvas.resultFlag]) {
                        stats[canvas.resultFlag][2] = maxMana[canvas.resultFlag];
                    }
                    break;
                case 3:
                    if (canvas.resultFlag == 0) {
                        player.hp = player.maxHp;
                    } else {
                        player.mp = player.maxMp;
                    }
                    stats[canvas.resultFlag][2] = maxMana[canvas.resultFlag];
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
                        resetStatPoints();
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
            canvas.bagCounts[slot]--;
            if (canvas.bagCounts[slot] == 0) {
                canvas.bagIds[slot] = -1;
            }
        }
    }
    public void resetStatPoints() {
        if (checksum4 != GuardTable.values[4]) return;
        int slot11Excess = 0;
        int slot12Excess = 0;
        if (canvas.resultFlag == 0) {
            // Values above each slot's default go back into the pool: side 0's defaults
            // (5,3,4,5,6,2) sum to 25, hence the minus 25. Example: slots 9..14 at 6,3,4,5,6,2 add
            // 1 to stats[0][0].
            stats[0][0] = (stats[0][0] + stats[0][9] + stats[0][10] + stats[0][11] + stats[0][12] + stats[0][13] + stats[0][14]) - 25;
            // Excess points are read before the slots are reset below; reversing the order would
            // make both penalties zero.
            slot11Excess = stats[0][11] - 4;
            slot12Excess = stats[0][12] - 5;
            stats[0][9]  = 5;
            stats[0][10] = 3;
            stats[0][11] = 4;
            stats[0][12] = 5;
            stats[0][13] = 6;
            stats[0][14] = 2;
            // Each excess point in slot 11 costs 25 max HP, and HP is refilled to the new max.
            // Example: stats[0][11] was 6, so slot11Excess is 2 and max HP drops by 50.
            player.maxHp = player.maxHp - (25 * slot11Excess);
            player.hp = player.maxHp;
            maxMana[0] = maxMana[0] - (15 * slot12Excess);
            stats[0][2] = maxMana[0];
        } else {
            // Side 1's defaults (7,6,3,4,3,2) also sum to 25, but its excess is measured from 3
            // and 4 rather than 4 and 5.
            stats[1][0] = (stats[1][0] + stats[1][9] + stats[1][10] + stats[1][11] + stats[1][12] + stats[1][13] + stats[1][14]) - 25;
            slot11Excess = stats[1][11] - 3;
            slot12Excess = stats[1][12] - 4;
            stats[1][9]  = 7;
            stats[1][10] = 6;
            stats[1][11] = 3;
            stats[1][12] = 4;
            stats[1][13] = 3;
            stats[1][14] = 2;
            player.maxMp = player.maxMp - (25 * slot11Excess);
            player.mp = player.maxMp;
            maxMana[1] = maxMana[1] - (15 * slot12Excess);
            stats[1][2] = maxMana[1];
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
        canvas.music.stop();
        canvas.completion = cmd;
        canvas.startPos   = arg;
        canvas.startStep(DEFAULT_LIMIT);
    }
    public void dispatchKeyEvent(int cmd, int col, int row) {
        if (checksum7 != GuardTable.values[7]) return;
        // Only these three commands are remapped; any other command passes through unchanged.
        if (cmd == 107) {
            cmd = 87;
        } else if (cmd == 42) {
            cmd = 47;
        } else if (cmd == 32) {
            cmd = 35;
        }
        canvas.music.stop();
        canvas.completion = cmd;
        // overlayVisible false makes placePlayer start from this cell instead of the entry's.
        player.col = col;
        player.row  = row;
        canvas.overlayVisible   = false;
        canvas.startStep(DEFAULT_LIMIT);
    }
    public void dispatchFlaggedEvent(int cmd, int col, int row, byte flag) {
        if (checksum6 != GuardTable.values[6]) return;
        // The flag is stored before delegating, so it is already set when dispatchKeyEvent runs.
        // That call also needs checksum7 to match.
        player.eventFlag = flag;
        dispatchKeyEvent(cmd, col, row);
    }
    public int indexOfItem(int itemId) {
        if (checkKeyA != GuardTable.values[2]) return 0;
        // The first matching slot wins; -1 means the item is not in the table.
        for (int slot = 0; slot < canvas.entryCount; slot++) {
            if (canvas.bagIds[slot] == itemId) {
                return slot;
            }
        }
        return -1;
    }
    private void handleCommand(int cmd) {
        if (checksum1 != GuardTable.values[1]) return;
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
                recalculateStats();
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
                loadHeroImages(false);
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
            if (canvas.bagIds[slot] == itemId && canvas.bagCounts[slot] > 0) {
                return true;
            }
        }
        return false;
    }
    public void consumeItem(int itemId) {
        if (checkSeedB != GuardTable.values[3]) return;
        int idx = 0;
        while (idx < canvas.entryCount) {
            if (canvas.bagIds[idx] != itemId) {
                idx++;
                continue;
            }
            // Only the first matching slot is decremented. Once it drops below 1, its id is set to
            // -1 so later lookups skip it. An unknown id changes nothing.
            canvas.bagCounts[idx]--;
            if (canvas.bagCounts[idx] < 1) {
                canvas.bagIds[idx] = -1;
            }
            return;
        }
    }

    /** The story is over: levelEnded makes the next new game start from the later levels. */
    public void showEnding() {
        canvas.levelEnded = true;
        canvas.setState(6);
    }
    /** Debug: moves the debug list cursor to entry entry. */
    public void debugJump(int entry) {
        listCursor = entry;
    }
    /** The hero sheet that holds frame: frames are numbered on across the sheets' clip tables. */
    public int frameSheet(int frame) {
        int sheet = 0;
        while (sheet < 3 && frame >= sheetFirstFrame(sheet + 1)) {
            sheet++;
        }
        return sheet;
    }
    /** The number of the first frame of a hero sheet: the clip entries of the sheets before it. */
    public int sheetFirstFrame(int sheet) {
        int first = 0;
        for (int k = 0; k < sheet; k++) {
            first += data.baseX[k].length;
        }
        return first;
    }
    public void rebuild() {
        canvas.dirty = false;
    }
    /** Debug exit: back to the menu screen. */
    public void handleExit() {
        canvas.setState(6);
    }
    public boolean checkBusy() {
        return busy;
    }
}
