/*
 * Runs the game as one full-screen MIDP canvas. run() sleeps frameDelay ms, or 10 ms while
 * loading, and requests a repaint; paint() calls updateGame and then draws a loading bar, a logo,
 * the sound prompt, or the current Drawable handler with its script text, prompt, menu panel and
 * number-entry overlays on top. Screen changes go through setState, which releases the old screen
 * and calls startStep(0); runLoader then does one chunk of loading per paint, moving dialogId from
 * 0 up to 100. In between, the canvas reads /img/ and /dat/ resources into GameScreen, GameMenu
 * and GameData, and keeps a store (itemIds, itemCounts, listSize long) and a bag (bagIds,
 * bagCounts, slotFlags, entryCount long), where a negative id marks a free slot. Save data goes to
 * record stores through ByteUtil, and settings bytes 8 and 9 plus twice the slot in menuValues
 * choose which of two record copies is current.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's main canvas. It switches between screens, runs the current
 * screen's loader one step at a time and reads image and table data from the
 * {@code /img/} resources into {@link GameScreen} and {@link GameData}.
 */
public class GameCanvas extends Canvas implements Runnable {
	Image nextImage;
	/**
	 * Drawn at the bottom right of the script text box by drawSlotPanel, next to where the pound
	 * key skips the script in keyPressed.
	 */
	Image skipIcon;
	Image updateImage;
	/**
	 * Last cursor position passed to setCursor. Because it is static, every canvas shares it, and
	 * a change sets dirty.
	 */
	static int[] cursorPos;
	boolean enabled;
	/**
	 * Prefix of the record store names: fileBase + ".mcf" for the settings and fileBase + ".s" for
	 * the save slots. It is set in the static block.
	 */
	private static String fileBase;
	int gameStage = 2;
	int touchHold = 0;
	boolean running = true;
	boolean paused = false;
	boolean gcRequested = false;
	boolean frozen = false;
	boolean loaded = false;
	boolean levelEnded = false;
	boolean debugMode = false;
	int menuPosition = 2;
	boolean controlsShown = false;
	boolean pendingRedraw = false;
	long frameStart = 0L;
	int cursor;
	int cursorRight;
	int rowGap;
	int stageWidthUnit;
	int marginY;
	int paddingX;
	int offsetTop;
	int offsetNeg;
	int gapX;
	int gapY;
	int scale;
	byte stateCode = 0;
	boolean pauseRequested = false;
	boolean numberInputOpen = false;
	int digitIndex = 0;
	int numberValue = 0;
	byte keyFlag = 0;
	byte[] header = new byte[2];
	int elapsedSeconds = 0;
	/**
	 * Number of bag slots. Every loop over bagIds, bagCounts and slotFlags stops here, so those
	 * arrays must be at least this long. loadSlot(int) replaces it with the count byte stored in
	 * the header record and reallocates the arrays to that size.
	 */
	int entryCount = 40;
	/**
	 * Number of store slots. It is the length allocateSlots and loadSlot() give itemIds and
	 * itemCounts, and the bound of every store search.
	 */
	int listSize = 10;
	/**
	 * Raised by 10 × count when item 1 is added; adding item 1 with count 3 adds 30. It is shown
	 * in the item panel and saved in the slot header record.
	 */
	int lastPicked = 0;
	int score = 0;
	/**
	 * Save slot 0..2 in use. It selects menuValues[8 + 2 × slot] and [9 + 2 × slot], the record
	 * numbers inside the slot store, and the eight menuData ints starting at slot × 8.
	 */
	int currentSlot;
	/**
	 * Bag item ids, one per slot up to entryCount. A negative id marks an empty slot, and
	 * compactSlots moves the used slots to the front.
	 */
	int[] bagIds;
	/**
	 * Amount in each bag slot. addToBag caps it at 99, and saveSlot stores it as one byte.
	 */
	int[] bagCounts;
	/**
	 * Value kept beside each bag entry. It is 0 for stacked items and the caller's slotFlag for
	 * category-1 items, and it is saved as a two-byte short.
	 */
	int[] slotFlags;
	/**
	 * Cached save-slot headers for the title menu: eight ints per slot, 24 in all, allocated in
	 * the title loader's first step. Element 0 of each group is the loaded flag, set by
	 * loadSlot(int) and by saveSlot when source is not 0.
	 */
	int[] menuData;
	/**
	 * Store item ids, listSize long; -1 marks an empty slot. consumeItem writes -1 when a stack's
	 * count reaches 0.
	 */
	int[] itemIds;
	/**
	 * Store amounts, capped at 99 on stacking and saved as one signed byte per slot.
	 */
	int[] itemCounts;
	/**
	 * Eight entries per table, created by allocateStats. Entries 0..4, together with equippedIds
	 * and counts, go into the slot header record; entries 5..7 go into the main game record.
	 */
	int[] levels;
	int[] counts;
	int[] auxValues = null;
	int[] rowValues;
	int[] colValues;
	int style;
	boolean waiting;
	boolean hasBanner;
	int lastResult;
	int selectedRow;
	int animStep;
	int baseSpeed = 100;
	static final int TIMER_LIMIT = 100;
	String[] tips;
	int stepTimer = 0;
	boolean restarting = false;
	/**
	 * Labels of the four option rows drawn by drawOptionsMenu. Row k shows the value
	 * menuValues[k], which handleOptionKey edits.
	 */
	String[] optionNames = {"\u58f0\u97f3", "\u901f\u5ea6", "\u62fe\u53d6\u7269\u54c1", "\u753b\u9762\u7279\u6548"};
	/**
	 * Names of the three save slots, indexed by slot in drawSlotDetail.
	 */
	String[] saveSlotNames = {"\u5b58\u6863 1", "\u5b58\u6863 2", "\u5b58\u6863 3"};
	/**
	 * Prefix drawn before the completion percentage in drawSlotDetail.
	 */
	String[] completionLabels = {"\u5b8c\u6210\u7387: "};
	/**
	 * Cursor row shared by the title sub-menus. handleOptionKey, handleMenuKey and handleSelectKey
	 * move it, -1 means no row, and startGame reads it as the chosen slot.
	 */
	int lastIndex = -1;
	int pendingIndex = -1;
	/**
	 * Which prompt is showing: -1 for none, otherwise the row chosen by showMessage. While it is
	 * above -1, paint draws the prompt and updateGame stops ticking the handler.
	 */
	int promptChoice = -1;
	/**
	 * Row of the menu panel overlay, -1 when closed. moveCursorUp and moveCursorDown wrap it, and
	 * drawMenuPanel picks its layout from it.
	 */
	int panelCursor = -1;
	int eventCount = 0;
	byte speedMode = 0;
	byte dialogFlag = 0;
	/**
	 * Six text lines for the prompt and the menu panel. showMessage fills them, and drawPrompt
	 * counts lines up to the first empty one.
	 */
	String[] messageLines;
	/**
	 * Loaded on demand by loadResources and dropped by releaseImages. drawTile kind 2 and
	 * drawTypeIcon read entries 2..4.
	 */
	Image[] extraImages;
	/**
	 * UI images loaded in the constructor. Entry 1 is the digit strip for drawNumber, 0 and 1 are
	 * the sprite sheets, 16..19 are the frame corners, and 0 and 20 frame the loading bar.
	 */
	Image[] uiImages;
	/**
	 * Logo images shown in turn by paint during SCREEN_LOGO_1, SCREEN_LOGO_3 and SCREEN_LOGO_2.
	 */
	Image[] charImages;
	static final byte MAX_FLAGS = 3;
	static final int PANEL_GAP = 35;
	static final int ANIM_TICKS = 20;
	static final int HUD_ROWS = 11;
	static final int STRING_COUNT = 82;
	public static final byte KEY_STAR = 42;
	public static final byte KEY_POUND = 35;
	public static final byte KEY_OK = -23;
	static final int FRAME_LIMIT = 190;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_FIRE = -5;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	int screenWidth;
	int screenHeight;
	int boxLeft;
	int boxTop;
	int lineCount;
	int centerX;
	int centerY;
	int panelWidth;
	int baseY;
	int innerLeft;
	int offsetY;
	int menuLeft;
	int menuTop;
	/**
	 * Current screen. Values 0, 2 and 3 are the logos and 111 is the sound prompt; setState passes
	 * 5, 6 and 9, the states runLoader has loading steps for. keyPressed ignores every state up to
	 * 4.
	 */
	int screenState = -1;
	static final int SCREEN_LOGO_1 = 0;
	static final int SCREEN_IDLE = 1;
	static final int SCREEN_LOGO_2 = 2;
	/**
	 * This value lies outside 0..4, so keyPressed, which drops keys for states up to SCREEN_PLAY,
	 * still reaches the sound prompt.
	 */
	static final int SCREEN_SOUND_PROMPT = 111;
	static final int SCREEN_LOGO_3 = 3;
	/**
	 * SCREEN_PLAY and SCREEN_MAIN share the value 4.
	 */
	static final int SCREEN_PLAY = 4;
	static final int SCREEN_MAIN = 4;
	static final int SCREEN_SETUP = 5;
	static final int SCREEN_RESULT = 6;
	static final int TICK_DELAY = 9;
	/**
	 * Milliseconds run() sleeps between repaints when not loading. applySpeedSetting sets 60, 40
	 * or 20 from menuValues[1].
	 */
	int frameDelay = 50;
	/**
	 * True while the canvas is hidden. setPauseState sets it, and it is static.
	 */
	static boolean hidden;
	/**
	 * Settings bytes saved by settingsIo. Byte 0 is sound, 1 is speed 0..2, and 2 and 3 are on/off
	 * options. For each slot s, byte 8 + 2s marks the main record copy (1 or 2, 0 when unused) and
	 * byte 9 + 2s marks the header record copy (1 gives record 3, anything else 4).
	 */
	byte[] menuValues = new byte[14];
	/**
	 * Set at the start of every paint and used by every drawing helper in this class.
	 */
	Graphics gfx;
	/**
	 * run() keeps looping while this is non-null, so setting it to null stops the repaint loop
	 * after the current sleep.
	 */
	public Thread gameThread;
	Random random;
	MidiPlayer music;
	MoApp midlet;
	Drawable inputHandler;
	GameMenu titleMenu;
	GameScreen gameScreen;
	/**
	 * Item and clip tables. loadData mode 5 fills the item codes and costs, loadClipData fills the
	 * clip tables, and setState clears it when leaving state 9.
	 */
	GameData itemTable;
	byte[] levelCounts;
	/**
	 * Flag read with each face name by loadScript(100 or more, id); 0 puts the speaker's name
	 * frame on the left in drawSlotPanel.
	 */
	byte[] faceFlags;
	/**
	 * Face id for each script speaker. loadScript fills it and releaseResources drops it.
	 */
	int[] slotIndex;
	/**
	 * animTick is the first line shown within speaker animIndex, and animCount is the number of
	 * speakers in the loaded script.
	 */
	int animTick;
	int animIndex;
	int animCount;
	/**
	 * Script mode set by loadScript. Modes 1 and 2 set the talk target, releaseResources resets it
	 * to -1, and -2 restarts the game when the script ends.
	 */
	int mode;
	/**
	 * NPC drawn beside each speaker, looked up by loadScript when mode is not negative.
	 */
	Actor[] speakerActors;
	public boolean scriptShowing = false;
	String[] faceNames;
	String[] labels;
	int lastTick;
	static int frameCounter;
	/**
	 * Loading step of the current screen, or -1 when not loading. While it is above -1, paint
	 * draws it as the progress percentage and updateGame runs runLoader instead of the screen.
	 * Once it is above 99, paint sets it back to -1.
	 */
	int dialogId = -1;
	/**
	 * Counts paints and wraps to 0 after 199999999. keyPressed requires it to exceed 2 before a
	 * script advance, and the loader sets it to 5 before play starts so the first press is
	 * accepted.
	 */
	int delay = 0;
	/**
	 * When true, the game loader starts a new game, placing the player at column 3, row 3, instead
	 * of continuing a save. startGame sets it and enterGameplay clears it.
	 */
	boolean firstRun = true;
	boolean overlayVisible = true;
	/**
	 * Value passed to resetLevel and buildCellFlags. setState sets 95 or 84 when leaving the title
	 * screens, and loadSlot() overwrites it from the save.
	 */
	int completion;
	/**
	 * Passed to placePlayer by the game loader.
	 */
	int startPos;
	byte[] saveBytes;
	byte[] stateBytes;
	byte[] mapBytes;
	byte[] gameBytes;
	/**
	 * Saved in the slot header record. When above 0, the level-ended start clears levelEnded.
	 */
	byte difficulty;
	/**
	 * Taken from the slot's cached header byte 6 when a saved game is loaded.
	 */
	byte levelSelection = 0;
	/**
	 * Script text for each speaker and line, trimmed, as built by loadScript.
	 */
	char[][][] charTiles;
	/**
	 * Line count for each speaker. advanceFrame moves to the next speaker once animTick reaches
	 * it.
	 */
	int[] frameDurations;
	boolean busy = false;
	boolean ready = true;
	int popupNpc;
	int switchLock = 0;
	int hotspotCount;
	int cellSize;
	boolean bitmapsActive = false;
	boolean startFlag = false;
	boolean expertFlag = false;
	boolean expertMode = false;
	boolean edgeTop = false;
	boolean refillAtCap = false;
	// Integrity values; each method returns early when its value differs from GuardTable.values.
	public static int checkA = 29812;
	public static int checkSeed9 = 60247;
	public static int checkSeed10 = 52607;
	public static int checkSeed11 = 29832;
	public static int checkB = 32022;
	public static int checkC = 51607;

	static {
		cursorPos = new int[2];
		fileBase = "twosword";
		hidden = false;
	}

	GameCanvas(MoApp midlet1) {
		midlet = midlet1;
		menuData = null;
		bagCounts = null;
		bagIds = null;
		slotFlags = null;
		waiting = false;
		lastResult = 0;
		// Sets centerX, centerY and the box offsets, which every later drawing position depends
		// on.
		initLayout();
		random = new Random();
		music = new MidiPlayer();
		itemTable = new GameData();
		// Mode 50 fills tips and mode 5 fills the item tables. addItem and the store and bag
		// helpers index itemTable.itemCodes, so mode 5 must load before any item is added.
		loadData(50, 0, 0, 0);
		loadData(5, 0, 0, 0);
		// Loads menuValues from the settings store, or writes defaults when none is stored, and
		// passes them to music.
		settingsIo(1);
		// Reads menuValues[1], so it comes after the settings call.
		applySpeedSetting();
		screenState = SCREEN_LOGO_1;

		messageLines = new String[6];
		for (int idx = 0; idx < 6; idx++) {
			messageLines[idx] = "";
		}
		// Type 10 sizes uiImages to the archive's image count and fills it from index 0.
		this.loadImages(10, "u/li.ida", 0, 0);

		try {
			charImages = new Image[3];
			for (int idx = 0; idx < 3; idx++) {
				// The logos are /img/0.png to /img/2.png. An IOException leaves the remaining
				// logos null and skips the next, skip and update images.
				charImages[idx] = Image.createImage(new StringBuffer().append("/img/").append(idx).append(".png").toString());
			}
			nextImage = Image.createImage("/img/next.png");
			skipIcon = Image.createImage("/img/skip.png");
			updateImage = Image.createImage("/img/update.png");
			cursorPos[0] = 0;
			cursorPos[1] = 0;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// 82 face slots, the same count releaseResources clears. Face ids used by scripts must
		// therefore be below 82.
		faceNames = new String[82];
		faceFlags = new byte[82];
		// Table 101 fills spriteX, spriteY, spriteFrame and spriteId, which drawSprite reads for
		// every sprite id it is given.
		this.loadClipData(101, "e/101.idc", 0);
		setFullScreenMode(true);
	}

	private void initLayout() {
		if (checkC != GuardTable.values[13]) return;
		// The layout is fixed at 176 × 220 with the panel filling the screen. boxLeft and boxTop
		// therefore come out 0, and centerX and centerY are 88 and 110.
		screenWidth = 176;
		screenHeight = 220;
		scale = 1;
		panelWidth = 176;
		baseY = 220;
		cursor = 3*4;
		cursorRight = 14-scale;
		rowGap = 2*3;
		stageWidthUnit = 7-scale;
		marginY = 2*3;
		paddingX = 5;
		offsetTop = 0;
		offsetNeg = -1*scale;
		gapX = 3;
		gapY = 3;
		// The panel is centered. A panel larger than the screen is pinned to 0 by the two checks
		// below instead of getting a negative offset.
		boxLeft = (this.screenWidth - this.panelWidth) / 2;
		boxTop = (this.screenHeight - this.baseY) / 2;
		if (screenWidth - panelWidth < 0) {
			boxLeft = 0;
		}
		if (screenHeight - baseY < 0) {
			boxTop = 0;
		}
		// An odd height leaves one extra pixel row, so fillMargins paints one more line under the
		// panel. With height 220, lineCount equals boxTop, which is 0 here.
		if (screenHeight % 2 == 1) {
			lineCount = boxTop +1;
		} else {
			lineCount = boxTop;
		}
		centerX = panelWidth / 2;
		centerY = baseY / 2;
		// These offsets center fixed-size boxes: a 116 × 138 menu gets (30, 41) and a 166 × 200
		// box gets (5, 10).
		menuLeft = (panelWidth - 116) / 2;
		menuTop = (baseY - 138) / 2;
		innerLeft = (panelWidth - 166) / 2;
		offsetY = (baseY - 200) / 2;
	}

	/**
	 * menuValues[1] values 0, 1 and 2 give frame delays of 60, 40 and 20 ms. Any other value keeps
	 * the previous delay, which starts at 50.
	 */
	public void applySpeedSetting() {
		if (checkA != GuardTable.values[8]) return;
		int offset = 0;
		switch (menuValues[1]) {
			case 0:
				frameDelay = 60 + offset;
				break;
			case 1:
				frameDelay = 40 + offset;
				break;
			case 2:
				frameDelay = 20 + offset;
				break;
			default:
				break;
		}
	}

	public int getItemCount(int itemId) {
		if (checkSeed9 != GuardTable.values[9]) return 0;
		// Returns the count of the first store slot holding itemId. A second stack of the same id
		// is not added in, unlike in hasAmount. itemIds and itemCounts must already be allocated.
		for (int slot = 0; slot < this.listSize; slot++) {
			if (this.itemIds[slot] == itemId) {
				return this.itemCounts[slot];
			}
		}
		return 0;
	}

	public boolean hasEmptySlot() {
		if (checkSeed9 != GuardTable.values[9]) return false;
		// Checks the bag only; free store slots are found by addToStore.
		for (int slot = 0; slot < this.entryCount; slot++) {
			if (this.bagIds[slot] < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * inMenu counts the bag, where ids are in bagIds and amounts are in bagCounts. Otherwise it
	 * counts the store. It stops as soon as the running total reaches minCount.
	 */
	public boolean hasAmount(int itemId, byte minCount, boolean inMenu) {
		if (checkA != GuardTable.values[8]) return false;
		// Example: stacks of 3 and 4 with minCount 5 reach 7 at the second stack and return true.
		// An absent item returns false even for minCount 0, because the total is compared only
		// after a match.
		int total = 0;
		if (inMenu) {
			for (int slot = 0; slot <this.entryCount; slot++) {
				if (this.bagIds[slot] == itemId) {
					total += this.bagCounts[slot];
					if (total >= minCount) {
						return true;
					}
				}
			}
		} else {
			for (int slot=0;slot <this.listSize;slot++) {
				if (this.itemIds[slot] == itemId) {
					total += this.itemCounts[slot];
					if (total >= minCount) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean removeBagItem(int itemId) {
		if (checkB != GuardTable.values[12]) return false;
		// Empties only the first slot with this id, whatever its amount, and leaves the gap where
		// it is; compactSlots closes gaps.
		for (int slot = 0; slot < this.entryCount; slot++) {
			if (this.bagIds[slot] == itemId) {
				this.bagIds[slot] = -1;
				this.bagCounts[slot] = 0;
				this.slotFlags[slot] = 0;
				return true;
			}
		}
		return false;
	}

	public boolean consumeItem(int itemId, int amount) {
		if (checkSeed11 != GuardTable.values[11]) return false;
		// Takes amount from the first matching store stack, then from later ones. Example: stacks
		// 3 and 5 of one id with amount 4 free the first slot and leave 4 in the second, returning
		// true. If the stacks hold too little, every matching stack is emptied and freed and the
		// result is false.
		for (int slot =0; slot < this.listSize; slot++) {
			if (this.itemIds[slot] == itemId) {
				this.itemCounts[slot] -= amount;
				if (this.itemCounts[slot] >= 0) {
					if (this.itemCounts[slot] == 0) {
						this.itemIds[slot] = -1;
					}
					return true;
				}
				// this stack ran out: carry the missing rest over to the next matching stack
				this.itemIds[slot] = -1;
				amount = -1 * this.itemCounts[slot];
				this.itemCounts[slot] = 0;
			}
		}
		return false;
	}

	public int findBagSlot(int itemId) {
		if (checkSeed11 != GuardTable.values[11]) return 0;
		// Index of the first bag slot holding itemId, or -1 when none does.
		for (int slot = 0; slot < this.entryCount; slot++) {
			if (this.bagIds[slot] == itemId) {
				return slot;
			}
		}
		return -1;
	}

	public int addToStore(int itemId, int count, int slot, boolean first, int slotFlag) {
		if (checkSeed10 != GuardTable.values[10]) return 0;
		// itemCodes / 100000 is the item category, and category 1 is never stored here. Results: 1
		// when stored or when room exists, 2 when the existing stack is already at 99, and 0 when
		// the category is 1 or no slot is free.
		if (this.itemTable.itemCodes[itemId] / 100000 != 1) {
			for (int pos = 0; pos < this.listSize; pos++) {
				if (this.itemIds[pos] == itemId) {
					if (this.itemCounts[pos] >= 99) {
						return 2;
					}
					// first = true only checks for room and changes nothing. Stacks cap at 99, so
					// 95 plus 10 stores 99 and the other 6 are dropped.
					if (!first) {
						this.itemCounts[pos] += count;
						if (this.itemCounts[pos] > 99) {
							this.itemCounts[pos] = 99;
						}
					}
					return 1;
				}
			}
			// With no stack yet, the first empty slot takes the item, and the count is stored as
			// given, without the 99 cap.
			for (int pos = 0; pos < this.listSize; pos++) {
				if (this.itemIds[pos] < 0) {
					if (!first) {
						this.itemIds[pos] = itemId;
						this.itemCounts[pos] = count;
					}
					return 1;
				}
			}
		}
		return 0;
	}

	public int addToBag(int itemId, int count, int slot, boolean first, int slotFlag) {
		if (checkC != GuardTable.values[13]) return 0;
		// Same category split as addToStore. Other categories stack up to 99 and reset the slot
		// flag; category-1 items never stack, and each takes its own empty slot with slotFlag.
		int category = this.itemTable.itemCodes[itemId] / 100000;
		if (category != 1) {
			// A real insert lets gameScreen take part of the amount first. A result above -1 becomes
			// the remaining count, and 0 left means it was fully taken.
			if (!first && this.gameScreen != null && this.gameScreen.inGameMenu != null && !this.gameScreen.inGameMenu.locked) {
				int value = this.gameScreen.addCapped(itemId, count);
				if (value > -1) {
					count = value;
				}
				if (count == 0) {
					return 1;
				}
			}
			// A result of 2 means the existing stack is full; the item is not put into a second
			// slot.
			for (int pos = 0; pos < this.entryCount; pos++) {
				if (this.bagIds[pos] == itemId) {
					if (this.bagCounts[pos] >= 99) {
						return 2;
					}
					if (!first) {
						this.bagCounts[pos] += count;
						this.slotFlags[pos] = 0;
						if (this.bagCounts[pos] > 99) {
							this.bagCounts[pos] = 99;
						}
					}
					return 1;
				}
			}
			for (int pos = 0; pos < this.entryCount; pos++) {
				if (this.bagIds[pos] < 0) {
					if (!first) {
						this.bagIds[pos] = itemId;
						this.bagCounts[pos] = count;
						this.slotFlags[pos] = 0;
					}
					return 1;
				}
			}
		} else if (category == 1) {
			for (int pos = 0; pos < this.entryCount; pos++) {
				if (this.bagIds[pos] < 0) {
					if (!first) {
						this.bagIds[pos] = itemId;
						this.bagCounts[pos] = count;
						this.slotFlags[pos] = slotFlag;
					}
					return 1;
				}
			}
		}
		return 0;
	}

	public int addItem(int itemId,int count, int slot, boolean first, int slotFlag) {
		if (checkSeed9 != GuardTable.values[9]) return 0;
		// Negative ids return -1 before any table lookup.
		if (itemId < 0) {
			return -1;
		}
		// itemCodes is read before the special ids are checked, so 0 and 1 must also be valid
		// indexes into it.
		int codeValue = this.itemTable.itemCodes[itemId];
		// Ids 0 and 1 are not stored. Id 0 gives experience through gameScreen.addExp and id 1
		// adds 10 × count to lastPicked; both return 1 even on a dry run.
		if (itemId == 0) {
			if (!first) {
				this.gameScreen.addExp(count );
			}
			return 1;
		}
		if (itemId == 1) {
			if (!first) {
				this.lastPicked += 10*count;
			}
			return 1;
		}
		// Category 2 goes to the store. Every other category, including 1, goes to the bag.
		if (codeValue / 100000 == 2) {
			return this.addToStore(itemId, count, slot, first, slotFlag);
		}
		return this.addToBag(itemId, count, slot, first, slotFlag);
	}

	// moves the occupied slots to the front: 0 = bag and store, 1 = bag only, 2 = store only
	public void compactSlots(int which) {
		if (checkC != GuardTable.values[13]) return;
		if (which == 0 || which == 1) {
			int[] ids = new int[this.entryCount];
			int[] amounts = new int[this.entryCount];
			int[] flags = new int[this.entryCount];
			for (int pos = 0; pos < this.entryCount; pos++) {
				ids[pos] = -1;
				amounts[pos] = 0;
				flags[pos] = 0;
			}
			// writePos trails readPos, copying each used slot forward. Example: bagIds {5, -1, 7}
			// becomes {5, 7, -1}, and the amounts and flags move the same way.
			int writePos = 0;
			for (int readPos = 0; readPos < this.entryCount; readPos++) {
				if (this.bagIds[readPos] > -1) {
					ids[writePos] = this.bagIds[readPos];
					amounts[writePos] = this.bagCounts[readPos];
					flags[writePos] = this.slotFlags[readPos];
					writePos++;
				}
			}
			// The copy length is the target array length, so bagIds, bagCounts and slotFlags must
			// be exactly entryCount long. The order of the kept slots is preserved.
			System.arraycopy(ids, 0, this.bagIds, 0, this.bagIds.length);
			System.arraycopy(amounts, 0, this.bagCounts, 0, this.bagCounts.length);
			System.arraycopy(flags, 0, this.slotFlags, 0, this.slotFlags.length);
		}
		if (which == 0 || which == 2) {
			// The store is compacted the same way into fresh arrays filled with -1.
			int[] ids = new int[this.listSize];
			int[] amounts = new int[this.listSize];
			for (int pos = 0; pos < this.listSize; pos++) {
				ids[pos] = -1;
				amounts[pos] = 0;
			}
			int writePos = 0;
			for (int readPos = 0; readPos < this.listSize; readPos++) {
				if (this.itemIds[readPos] > -1) {
					ids[writePos] = this.itemIds[readPos];
					amounts[writePos] = this.itemCounts[readPos];
					writePos++;
				}
			}
			System.arraycopy(ids, 0, this.itemIds, 0, this.itemIds.length);
			System.arraycopy(amounts, 0, this.itemCounts, 0, this.itemCounts.length);
		}
		System.gc();
	}

	public void setPauseState(boolean hide) {
		if (checkSeed11 != GuardTable.values[11]) return;
		// Clearing waiting lets updateGame restart the title music once its track has finished.
		this.waiting = false;
		hidden = hide;
		// True only stops the music. False also resets the instance count and, during play with no
		// menu open, switches gameScreen to mode 4 and mutes.
		if (hidden) {
			this.music.stop();
		} else {
			pauseRequested = true;
			this.music.stop();
			// Nothing more is done in mode 3. In other modes the last key is cleared so that a key
			// held before hiding does not carry over.
			if (this.gameScreen != null && this.gameScreen.mode != 3) {
				GameScreen.lastKey = 0;
				if (!this.frozen) {
					// Only plain play is switched to mode 4 and muted: mode 1 with no prompt, no
					// panel, no script text and no level warning. A frozen game is left as it is.
					if (this.gameScreen.mode == 1 && this.promptChoice < 0 && this.panelCursor < 0 && !scriptShowing && !this.gameScreen.showingLevelWarning) {
						if (this.gameScreen.mode != 4) {
							this.gameScreen.setMode((byte) 4);
						}
						this.music.muted = true;
					}
				}
				return;
			}
		}
	}

	public void run() {
		if (checkSeed11 != GuardTable.values[11]) return;
		try {
			// The loop ends when gameThread is set to null. Any exception, including an interrupt
			// during sleep, also ends it without a message.
			while (gameThread != null) {
				// Each paint runs one loader step, so the 10 ms sleep lets loading finish quickly.
				if (dialogId > -1) {
					Thread.sleep(10L);
				} else {
					Thread.sleep(frameDelay);
				}
				// randomRange(0, 13) gives 0..12, so stepTimer becomes a multiple of 3 from 0 to
				// 36. It is renewed every 60 paints while loading.
				if (dialogId > -1 && delay % 60 == 0) {
					stepTimer = randomRange(0, 13) * 3;
				}
				repaint(0, 0, screenWidth, screenHeight);
			}
		} catch (Exception ex) {
		}
	}

	public void updateGame() {
		if (checkA != GuardTable.values[8]) return;
		// frameCounter is static and is also reset by startStep and by the logo timing below. On
		// overflow it restarts at 1 instead of staying negative.
		++frameCounter;
		if (frameCounter < 0) {
			frameCounter = 1;
		}
		if (dialogId > -1) {
			this.runLoader();
		} else {
			if (this.gameScreen != null) {
				// When the current track has finished, the music restarts in play only while hp is
				// below 1, and on the title menu unless waiting is set.
				if (music.isElapsed() && this.gameScreen.player.hp < 1) {
					music.play(-1);
				}
			} else if (this.titleMenu != null && music.isElapsed() && !this.waiting) {
				music.play(-1);
			}
			// Each logo stays until frameCounter passes 20, that is for at least 21 paints. The
			// order is state 0, then 3, then 2, then the sound prompt.
			if (screenState == SCREEN_LOGO_1) {
				if (frameCounter > ANIM_TICKS) {
					screenState = SCREEN_LOGO_3;
					frameCounter = 0;
				}
			} else if (screenState == SCREEN_LOGO_3) {
				if (frameCounter > ANIM_TICKS) {
					screenState = SCREEN_LOGO_2;
					frameCounter = 0;
				}
			} else if (screenState == SCREEN_LOGO_2) {
				if (frameCounter > ANIM_TICKS) {
					screenState = SCREEN_SOUND_PROMPT;
					frameCounter = 0;
				}
			} else if (screenState != SCREEN_SOUND_PROMPT && !scriptShowing && promptChoice <= -1 && panelCursor <= -1) {
				this.inputHandler.tick();
			}
		}
	}

	public synchronized void paint(Graphics graphics) {
		if (checkSeed11 != GuardTable.values[11]) return;
		try {
			// gfx is replaced on every paint, and every drawing helper draws through it.
			gfx = graphics;
			Font font = graphics.getFont();
			gfx.setFont(font);
			updateGame();
			// delay counts paints for the script-key spacing and wraps long before int overflow.
			++this.delay;
			if (this.delay > 199999999) {
				this.delay = 0;
			}
			// While loading, the whole frame is the progress bar. updateGame has just run a loader
			// step, so the final step's value of 100 is drawn once before dialogId returns to -1.
			if (this.dialogId > -1) {
				this.drawProgressBar(this.dialogId);
				if (this.dialogId > 99) {
					this.dialogId = -1;
				}
			} else {
				// Logos are centered on the panel: images 0 and 1 on white, image 2 on black.
				if (screenState == SCREEN_LOGO_1) {
					fillScreen(16777215);
					this.drawImageAt(charImages[0], centerX - charImages[0].getWidth() / 2, centerY - charImages[0].getHeight() / 2);
				} else if (screenState == SCREEN_LOGO_3) {
					fillScreen(16777215);
					this.drawImageAt(charImages[1], centerX - charImages[1].getWidth() / 2, centerY - charImages[1].getHeight() / 2);
				} else if (screenState == SCREEN_LOGO_2) {
					fillScreen(0);
					this.drawImageAt(charImages[2], centerX - charImages[2].getWidth() / 2, centerY - charImages[2].getHeight() / 2);
				} else if (screenState == SCREEN_SOUND_PROMPT) {
					// The two choices are drawn near the bottom corners, above the left and right
					// soft keys that keyPressed maps to sound on and sound off.
					fillScreen(0);
					this.drawRightText("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", 0, baseY / 2, 16777215);
					this.drawText("\u662f", 5, baseY - 20, 16777215);
					this.drawText("\u5426", panelWidth - 21, baseY - 20, 16777215);
				} else {
					try {
						// If the screen's draw throws, the exception is printed and the overlays
						// are still painted.
						this.inputHandler.draw();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (scriptShowing) {
						// The script box is drawn 3 px higher. The translate is undone right after
						// so the later overlays are not shifted.
						this.gfx.translate(0, -3);
						this.drawSlotPanel();
						this.gfx.translate(0, 3);
					}
					if (this.promptChoice > -1) {
						this.drawPrompt();
					}
					if (panelCursor > -1) {
						this.drawMenuPanel();
					}
					// In the four-digit entry box, the digits from thousands to ones sit at
					// centerX - 40 to centerX - 10. The underline moves 10 px left per digitIndex,
					// so digitIndex 0 marks the ones and 3 the thousands; 1234 is drawn as 1, 2,
					// 3, 4.
					if (this.numberInputOpen) {
						this.fillRectAt(this.centerX - 50, this.centerY, 100, 40, 0);
						this.drawText(new StringBuffer().append("").append(this.numberValue / 1000).toString(), this.centerX - 40, this.centerY + 10, 16777215);
						this.drawText(new StringBuffer().append("").append(this.numberValue % 1000 / 100).toString(), this.centerX - 30, this.centerY + 10, 16777215);
						this.drawText(new StringBuffer().append("").append(this.numberValue % 100 / 10).toString(), this.centerX - 20, this.centerY + 10, 16777215);
						this.drawText(new StringBuffer().append("").append(this.numberValue % 10).toString(), this.centerX - 10, this.centerY + 10, 16777215);
						this.fillRectAt(this.centerX - 10 - this.digitIndex * 10, this.centerY + 30, 10, 2, 250141);
					}
				}
				// After every frame that is not a loading frame, the margins outside the panel are
				// painted over.
				this.fillMargins(0);
			}
			if (this.gcRequested) {
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void keyPressed(int keyCode) {
		if (checkSeed9 != GuardTable.values[9]) return;
		// Keys are ignored for every state up to 4, including the logos. The sound prompt (111)
		// and the loaded screens 5, 6 and 9 receive them.
		if (screenState <= SCREEN_PLAY) {
			return;
		}
		this.touchHold = 0;
		// No key is handled while a loader is running.
		if (this.dialogId > -1) {
			return;
		}
		if (this.numberInputOpen) {
			// four-digit number entry: the first two digits and the last two are passed apart on fire
			switch (keyCode) {
				case KEY_OK:
					this.numberInputOpen = false;
					break;
				case KEY_FIRE:
					// Example: 1234 calls movePlayerTo(12, 34).
					this.gameScreen.movePlayerTo(this.numberValue / 100, this.numberValue % 100);
					this.numberInputOpen = false;
					break;
				case KEY_RIGHT:
					// Right moves the cursor toward the ones digit, which is drawn rightmost, and
					// left moves it toward the thousands; both wrap.
					--this.digitIndex;
					if (this.digitIndex < 0) {
						this.digitIndex = 3;
					}
					break;
				case KEY_LEFT:
					++this.digitIndex;
					if (this.digitIndex > 3) {
						this.digitIndex = 0;
					}
					break;
				case KEY_DOWN:
					// Up and down change the value by the selected digit's place value and clamp
					// it to 0..4949, so a change carries into the next digit: 1009 with up on the
					// ones digit becomes 1010.
					switch (this.digitIndex) {
						case 0:
							--this.numberValue;
							break;
						case 1:
							this.numberValue -= 10;
							break;
						case 2:
							this.numberValue -= 100;
							break;
						case 3:
							this.numberValue -= 1000;
							break;
						default:
							break;
					}
					if (this.numberValue < 0) {
						this.numberValue = 0;
					}
					break;
				case KEY_UP:
					switch (this.digitIndex) {
						case 0:
							++this.numberValue;
							break;
						case 1:
							this.numberValue += 10;
							break;
						case 2:
							this.numberValue += 100;
							break;
						case 3:
							this.numberValue += 1000;
							break;
						default:
							break;
					}
					if (this.numberValue > 4949) {
						this.numberValue = 4949;
					}
					break;
				case KEY_POUND:
					// Pound adds one of the item whose id is the entered number, through the same
					// addItem path used for pickups.
					this.addItem(this.numberValue, 1, 0, false, 0);
					break;
				default:
					break;
			}
		} else if (scriptShowing) {
			if (keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
				// delay must exceed 2 since the last advance or skip, so repeated presses advance
				// at most once per three paints.
				if (delay > 2) {
					delay = 0;
					advanceFrame();
					this.gameScreen.gaveItem = false;
				}
			} else if (keyCode == KEY_POUND && delay > 2) {
				delay = 0;
				if (this.gameScreen != null && this.gameScreen.mode == 3) {
					this.gameScreen.scriptRunner.recenterPending = true;
					this.gameScreen.gaveItem = false;
				}
				releaseResources();
			}
		} else if (screenState == SCREEN_SOUND_PROMPT) {
			// The left soft key turns sound on and the right one turns it off. The choice is
			// saved, and the title screen (state 5) starts loading.
			if (keyCode == KEY_SOFT_LEFT) {
				menuValues[0] = 1;
				settingsIo(2);
				setState(5);
				frameCounter = 0;
			} else if (keyCode == KEY_SOFT_RIGHT) {
				menuValues[0] = 0;
				settingsIo(2);
				setState(5);
				frameCounter = 0;
			}
		} else {
			// Other screens pass the key to the current handler, and any exception it throws is
			// dropped.
			try {
				this.inputHandler.onKeyPressed(keyCode);
			} catch (Exception ex) {
			}
		}
	}

	protected void keyReleased(int keyCode) {
		if (checkA != GuardTable.values[8]) return;
		if (dialogId > -1) {
			return;
		}
		// Releases are dropped during loading, for states up to 4 and on the sound prompt; other
		// screens forward them to the handler.
		if (screenState <= SCREEN_PLAY || screenState == SCREEN_SOUND_PROMPT) {
			return;
		}
		this.inputHandler.onKeyReleased(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		if (checkA != GuardTable.values[8]) return;
		if (dialogId > -1) {
			return;
		}
		// Repeats reach the handler in every state above 4 when not loading.
		if (screenState <= SCREEN_PLAY) {
			return;
		}
		this.inputHandler.onKeyRepeated(keyCode);
	}

	public void setInputHandler(Drawable handler) {
		if (checkSeed11 != GuardTable.values[11]) return;
		// The handler receives tick, draw and key events. runLoader installs the title menu or the
		// game screen in its first step.
		this.inputHandler = handler;
	}

	public void loadResources() {
		if (checkB != GuardTable.values[12]) return;
		// Loads extraImages only when absent. releaseImages sets it back to null, so the next call
		// reloads it.
		if (this.extraImages == null) {
			loadImages(19, "u/ic.ida", 0, 0);
		}
	}

	public void releaseImages() {
		if (checkC != GuardTable.values[13]) return;
		this.extraImages = null;
	}

    Image screenImage;
    Image spareImage;

    byte menuPage;
    int[] extraValues;

    Image[] screenImages;

    byte[] spriteX;
    byte[] spriteY;
    byte[] spriteFrame;
    byte[] spriteId;





    /**
     * Leaves the current screen, dropping what it held, records the new
     * {@code screenState}, requests garbage collection and restarts the
     * loader at step 0.
     *
     * @param newState the screen to enter
     */
    public void setState(int newState)
    {
        if (checkA != GuardTable.values[8]) { return; }
        music.stop();

        // What is released depends on the state being left: the title states drop their menu and
        // set completion, and the game drops its screen and item tables.
        switch (this.screenState)
        {
        case 2:
        case 4:
            screenImages = null;
            break;
        case 5:
        case 6:
            menuData = null;
            titleMenu.release();
            titleMenu = null;

            // completion becomes 95 after an ended level and 0x54, which is 84, otherwise. The
            // monster-loading step compares it with 90.
            if (levelEnded){
                completion = 95;
            } else {
                completion = 0x54;
            }
            break;
        case 9:

            // Leaving the game frees its images and clears itemTable, so entering state 9 again
            // must reload everything from step 0.
            gameScreen.clearImages();
            gameScreen = null;
            itemTable.clear();
        }

        // newState needs loading steps in runLoader. Only 5, 6 and 9 have any; for other states
        // dialogId stays 0 and paint keeps showing the progress bar.
        this.screenState = newState;
        System.gc();

        startStep(0);
    }





    /**
     * Sets {@code stepTimer} to a random multiple of 3, resets
     * {@code frameCounter}, records the loader step to run next and
     * requests a repaint of the whole screen.
     *
     * @param step the loader step to run next
     */
    public void startStep(int step)
    {
        if (checkA != GuardTable.values[8]) { return; }
        // stepTimer takes one of the 13 values 0, 3, ..., 36.
        this.stepTimer = (randomRange(0, 13) * 3);

        frameCounter = 1;

        // A non-negative dialogId puts paint and updateGame into loading mode from the next
        // repaint.
        this.dialogId = step;

        repaint(0, 0, this.screenWidth, this.screenHeight);
    }









    /**
     * Runs one step of the current screen's loader. Each {@code case} does
     * one chunk of work and advances {@code dialogId}; the last step sets
     * it to 100.
     */
    public void runLoader()
    {
        // Returns without doing anything unless checkC matches GuardTable.values[13]; every public
        // method here starts with a guard like this.
        if (checkC != GuardTable.values[13]) { return; }

        // Each call does one step and stores the next step number. That number is also the
        // percentage drawLoadingBar... drawn by drawProgressBar.
        switch (this.screenState)
        {
            case 5:
            case 6:
            {
                switch (this.dialogId)
                {
                case 0:
                    // States 5 and 6 share the title loader; only state 6 runs titleMenu.init in
                    // the last step.
                    titleMenu = new GameMenu(this);

                    setInputHandler(titleMenu);

                    // Three slots of eight ints each, read by drawSlotDetail and saveSlot.
                    menuData = new int[24];

                    this.dialogId = 20;
                    break;

                case 20:
                    this.dialogId = 40;
                    break;

                case 40:
                    // Type 11 allocates titleMenu.images[0] and fills it with every image in the
                    // title archive.
                    loadImages(11, "title.ida", 0, 0);
                    this.dialogId = 60;
                    break;

                case 60:
                    this.dialogId = 80;
                    break;

                case 80:
                    music.play(-1);

                    if (screenState == 6){
                        titleMenu.init();
                        // When any slot is saved, the menu starts on its second entry.
                        if (hasSaves()) {
                            titleMenu.menuIndex = 1;
                        }
                    }

                    this.delay = 0;
                    this.dialogId = 100;
                }
                break;
            }
            case 9:
            {
                switch (this.dialogId)
                {
                case 0:
                    // The game screen becomes the handler at once, so ticks, draws and keys reach
                    // it as soon as dialogId returns to -1.
                    gameScreen = new GameScreen(this);

                    setInputHandler(gameScreen);

                    // There are 20 tile slots. Tiles fill slots 2 onward and objects follow them,
                    // so objectCount plus monsterCount must not exceed 18. For example, 5 tiles and
                    // 13 objects fill slots 2 to 19.
                    gameScreen.tileImages = new Image[20][];

                    // Clip tables for three frames of each of the 20 tile slots, plus 8 base
                    // tables; loadClipData fills them slot by slot.
                    itemTable.clipX0 = new byte[20][];
                    itemTable.clipY0 = new byte[20][];
                    itemTable.clipFrame0 = new byte[20][];
                    itemTable.clipId0 = new byte[20][];
                    itemTable.clipX1 = new byte[20][];
                    itemTable.clipY1 = new byte[20][];
                    itemTable.clipFrame1 = new byte[20][];
                    itemTable.clipId1 = new byte[20][];
                    itemTable.clipX2 = new byte[20][];
                    itemTable.clipY2 = new byte[20][];
                    itemTable.clipFrame2 = new byte[20][];
                    itemTable.clipId2 = new byte[20][];
                    itemTable.baseX = new byte[8][];
                    itemTable.baseY = new byte[8][];
                    itemTable.baseFrame = new byte[8][];
                    itemTable.baseId = new byte[8][];
                    this.dialogId = 10;
                    break;

                case 10:

                    // Step 10 does several jobs in one call. The values 25, 30 and 35 are
                    // overwritten before paint can draw them, so the bar goes from 10 straight to
                    // 40.
                    System.gc();
                    gameScreen.initGame();

                    this.dialogId = 25;

                    System.gc();

                    gameScreen.loadImages();


                    this.dialogId = 30;

                    System.gc();
                    // digitImages entries 0 and 1 are frames 0 and 1 of ce_0.idb, 2 and 3 are PNG
                    // files, and 4 and 5 are frames 0 and 1 of ce_2.idb. loadImage target 99
                    // stores at the given index.
                    gameScreen.digitImages = new Image[6];


                    for (int i = 0; i < 2; i++) {
                        this.loadImage(99, "e/ce_0.idb", i, i);
                    }

                    // If a PNG fails to load, those entries stay null and the loader goes on.
                    try{
                        gameScreen.digitImages[2] = Image.createImage("/img/ce_1.png");
                        gameScreen.digitImages[3] = Image.createImage("/img/ce_1_0.png");
                    }
                    catch (Exception ex){
                    }

                    for (int i = 4; i < 6; i++) {
                        this.loadImage(99, "e/ce_2.idb", i, i-4);
                    }

                    this.dialogId = 35;

                    // Types 7 and 8 allocate gameScreen.images and gameScreen.frames at the
                    // archive sizes.
                    loadImages(7, "u/mi.ida", 0, 0);
                    loadImages(8, "u/pi.ida", 0, 0);

                    this.dialogId = 40;
                    break;

                case 40:

                    System.gc();
                    // resetLevel receives the completion set when the title screen was left or
                    // read from a save.
                    gameScreen.resetLevel(completion);

                    this.dialogId = 50;
                    break;

                case 50:
                    // allocate and load the cell images
                    System.gc();
                    // The array must exist before the loop, because loadImage with target 101 stores
                    // into cellImages[index].
                    gameScreen.cellImages = new Image[gameScreen.tileCount];

                    for (int i = 0; i < gameScreen.tileCount; i++)
                    {
                        if (gameScreen.edgeBottom[i] > 0)
                        {
                            // An edgeBottom value of 1 gives frameNo 0, which is the base image only; a
                            // value of 3 gives frame 2. Cells whose count is 0 or less are taken
                            // from tile.ida instead.
                            this.loadImage(101, gameScreen.edgeRight[i]  + ".idb", i, gameScreen.edgeBottom[i] - 1);
                        }
                        else
                        {
                            this.loadImages(3, "tile.ida", i, gameScreen.edgeRight[i]);
                        }
                    }

                    this.dialogId = 60;
                    break;

                case 60:
                    System.gc();
                    gameScreen.buildCellFlags(completion);

                    this.dialogId = 70;
                    break;

                case 70:
                    System.gc();
                    gameScreen.collectHotspots();

                    this.dialogId = 75;

                    System.gc();

                    if (firstRun)
                    {
                        // On the first run the player is placed at (3, 3) in state 2, and the
                        // overlay is hidden, before placePlayer runs.
                        this.overlayVisible = false;
                        gameScreen.player.state = 2;
                        gameScreen.player.col = 3;
                        gameScreen.player.row = 3;
                    }

                    // placePlayer runs after the hotspots are collected and after the first-run
                    // position is set, so it works from the final column and row.
                    gameScreen.placePlayer(startPos);

                    this.dialogId = 80;
                    break;

                    // load the images of the placed tiles and objects
                case 80:
                    System.gc();

                    // Example: with 3 objects, object 0 takes tile slot 2 and monster 0 takes slot
                    // 5.
                    for (int i = 0; i < itemTable.objectCount; i++){
                        loadTileImages(i+2, itemTable.objects[i][0], itemTable.objects[i][4]);
                    }

                    for (int i = 0; i < itemTable.monsterCount; i++){
                        byte imageFile = itemTable.monsterRecords[i][0];
                        byte tileImage = itemTable.monsterRecords[i][4];

                        // Tile type 40 uses the shared archive c/56, or tile 49 when the image
                        // file is 49. Type 41 uses c/80 unless completion is above 90. The image
                        // index is imageFile minus the archive number: image file 58 takes image 2
                        // of c/56.ida, which type 18 stores in a one-entry array.
                        if (tileImage == 40){
                            if (imageFile == 49){
                                loadTileImages(i+2+itemTable.objectCount, 49, 0);
                            } else {
                                loadClipData(i+2+itemTable.objectCount, "c/56.idc", 0);
                                loadImages(18, "c/56.ida", i+2+itemTable.objectCount, imageFile - 56);
                            }
                        } else if (tileImage == 41){
                            if (completion > 90){
                                loadTileImages(i+2+itemTable.objectCount, 49, 0);
                            } else {
                                loadClipData(i+2+itemTable.objectCount, "c/80.idc", 0);
                                loadImages(18, "c/80.ida", i+2+itemTable.objectCount, imageFile - 80);
                            }
                        } else {
                            loadTileImages(i+2+itemTable.objectCount, imageFile, tileImage);
                        }
                    }

                    this.dialogId = 90;
                    break;

                case 90:
                    System.gc();

                    // There are three starts: a continued save (firstRun false), a new game after
                    // an ended level, and a plain new game.
                    if (!firstRun)
                    {
                        gameScreen.centerCamera(gameScreen.player.col, gameScreen.player.row);

                        // levelIndex -1 starts at level 0 with quest record 0 and scenario 0,
                        // opens in mode 3, and loads tile slots 0, 2 and 3 here instead of in the
                        // object step.
                        if (gameScreen.levelIndex == -1){
                            gameScreen.levelIndex = 0;
                            this.keyState = 0;

                            gameScreen.updateAffordable();
                            loadData(16, gameScreen.levelIndex, 0, 0);
                            gameScreen.updateNpcStates();

                            loadData(19, 0, 0, 0);
                            gameScreen.scriptRunner.scriptId = 0;

                            this.music.play(-1);

                            gameScreen.setMode((byte) 3);
                            gameScreen.loadTileImage(0, 0, false, 0);
                            gameScreen.loadTileImage(2, -1, false, 0);
                            gameScreen.loadTileImage(3, -1, false, 0);
                        }
                        else {
                            // In mode 3 the script runner takes one step. In any other mode, play
                            // resumes in mode 1 with delay 5.
                            gameScreen.setPendingScene(0);
                            gameScreen.updateNpcStates();

                            if (gameScreen.mode == 3){
                                gameScreen.scriptRunner.step();
                            } else {
                                this.delay = 5;
                                gameScreen.setMode((byte) 1);
                            }

                            // Script 42 also loads the hero images, with menuPage set to 1.
                            if (gameScreen.scriptRunner.scriptId == 42)
                            {
                                this.menuPage = 1;
                                boolean showMainMenu = false;
                                gameScreen.loadHeroImages(showMainMenu);
                                if (gameScreen.busy) {
                                    gameScreen.busy = false;
                                }
                            }
                        }
                    }
                    else
                    {
                        if (this.levelEnded)
                        {
                            // The ended-level start jumps to level 32 in hard mode. levelEnded
                            // stays set only when difficulty is 0.
                            gameScreen.centerCamera(gameScreen.player.col, gameScreen.player.row);

                            firstRun = false;
                            this.keyState = 0;
                            this.restarting = false;
                            gameScreen.hardMode = true;
                            gameScreen.levelIndex = 32;
                            gameScreen.dirFlag = 1;

                            this.music.play(-1);

                            this.delay = 5;
                            loadData(16, gameScreen.levelIndex, 0, 0);

                            gameScreen.updateNpcStates();
                            if (difficulty > 0){
                                this.levelEnded = false;
                            }
                            gameScreen.setMode((byte) 1);
                        }
                        else
                        {
                            // A plain new game starts at level 1 with scenario 3 and script 3, in
                            // mode 3.
                            gameScreen.centerCamera(gameScreen.player.col, gameScreen.player.row);

                            firstRun = false;
                            this.keyState = 0;
                            this.restarting = true;
                            gameScreen.levelIndex = 1;
                            loadData(16, gameScreen.levelIndex, 0, 0);

                            gameScreen.updateNpcStates();
                            loadData(19, 3, 0, 0);
                            gameScreen.scriptRunner.scriptId = 3;

                            gameScreen.canvas.menuPage = 0;
                            boolean showMainMenu = false;
                            gameScreen.loadHeroImages(showMainMenu);
                            gameScreen.canvas.keyState = 0;
                            this.restarting = false;

                            gameScreen.updateAffordable();

                            this.music.play(-1);
                            this.delay = 5;
                            gameScreen.setMode((byte) 3);
                        }
                    }

                    System.gc();

                    // 100 ends loading: paint draws the full bar once and then resets dialogId to
                    // -1.
                    this.dialogId = 100;
                    break;
                }
                break;
            }
        }
    }





    /**
     * Loads the images of tile slot {@code index} for tile {@code id}.
     * Types below 30 get one frame, types 30-39 get two frames loaded from
     * the {@code _0} and {@code _1} files, and negative types load the whole
     * image from an {@code .ida} archive.
     */
    public void loadTileImages(int index, int id, int type)
    {
        if (checkB != GuardTable.values[12]) { return; }
        // Types of 40 or more load nothing here; the loader deals with 40 and 41 itself.
        if (type > -1) {
            // One-frame tiles always load the base image, with frameNo 0.
            if (type < 30)   // one frame
            {
                gameScreen.tileImages[index] = new Image[1];

                // index is also the clip table slot, so it must be 1..19: table 0 in loadClipData
                // fills the base tables instead.
                this.loadClipData(index, "c/" + id + ".idc", 0 );

                this.loadImage(index, "c/" + id + ".idb", 0, 0);
            }
            else if (type < 40) // two frames
            {
                gameScreen.tileImages[index] = new Image[2];

                // 0 = first frame
                this.loadClipData(index, "c/" + id + "_0.idc", 0);
                // Both frames use the frame number type - 30. Type 30 loads the base images only,
                // and type 33 lays frame 3 over each.
                this.loadImage(index, "c/" + id + "_0.idb", 0, type - 30);

                // 1 = second frame
                this.loadClipData(index, "c/" + id + "_1.idc", 1);
                this.loadImage(index, "c/" + id + "_1.idb", 1, type - 30);
            }
        } else {
            // Negative types load the whole archive with type 0, which sizes tileImages[index] to
            // the archive's image count.
            this.loadImages(0, "c/" + id + ".ida", index, 0);
        }
    }




    /**
     * Reads four parallel byte tables, each as long as the resource's first
     * byte, from an {@code /img/} resource. {@code table} 0 fills the base
     * tables at {@code p}, other values below 100 fill the clip tables of
     * slot {@code table} for frame {@code p}, 100 fills the single tables at
     * {@code p} and 101 fills this canvas's sprite tables.
     */
    public void loadClipData(int table, String res, int p)
    {
        if (checkC != GuardTable.values[13]) { return; }
        InputStream resource = null;
        try
        {
            // Layout: one count byte, then count x values, count y values, count frame values and
            // count ids. The count is a signed byte, so a table longer than 127 would give a
            // negative array size.
            resource = this.getClass().getResourceAsStream("/img/" + res);

            byte[] countBuf = new byte[4];

            resource.read(countBuf, 0, 1);

            // Table 0 fills the base tables at p. Tables 1..99 fill that slot's clip tables for
            // frame p, where p must be 0, 1 or 2; any other p reads only the count.
            if (table == 0)
            {
                itemTable.prepareBase(p);

                itemTable.baseX[p] = new byte[countBuf[0]];
                resource.read(itemTable.baseX[p], 0, countBuf[0]);

                itemTable.baseY[p] = new byte[countBuf[0]];
                resource.read(itemTable.baseY[p], 0, countBuf[0]);

                itemTable.baseFrame[p] = new byte[countBuf[0]];
                resource.read(itemTable.baseFrame[p], 0, countBuf[0]);

                itemTable.baseId[p] = new byte[countBuf[0]];
                resource.read(itemTable.baseId[p], 0, countBuf[0]);
            }
            else if (table < 100)
            {
                switch (p)
                {
                case 0:
                    itemTable.clipX0[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipX0[table], 0, countBuf[0]);

                    itemTable.clipY0[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipY0[table], 0, countBuf[0]);

                    itemTable.clipFrame0[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipFrame0[table], 0, countBuf[0]);

                    itemTable.clipId0[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipId0[table], 0, countBuf[0]);
                    break;
                case 1:
                    itemTable.clipX1[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipX1[table], 0, countBuf[0]);

                    itemTable.clipY1[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipY1[table], 0, countBuf[0]);

                    itemTable.clipFrame1[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipFrame1[table], 0, countBuf[0]);

                    itemTable.clipId1[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipId1[table], 0, countBuf[0]);
                    break;
                case 2:
                    itemTable.clipX2[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipX2[table], 0, countBuf[0]);

                    itemTable.clipY2[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipY2[table], 0, countBuf[0]);

                    itemTable.clipFrame2[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipFrame2[table], 0, countBuf[0]);

                    itemTable.clipId2[table] = new byte[countBuf[0]];
                    resource.read(itemTable.clipId2[table], 0, countBuf[0]);
                }
            }
            else
            {
                switch (table)
                {
                // Values of table above 101 read the count but fill no table.
                case 100:
                    itemTable.singleX[p] = new byte[countBuf[0]];
                    resource.read(itemTable.singleX[p], 0, countBuf[0]);

                    itemTable.singleY[p] = new byte[countBuf[0]];
                    resource.read(itemTable.singleY[p], 0, countBuf[0]);

                    itemTable.singleFrame[p] = new byte[countBuf[0]];
                    resource.read(itemTable.singleFrame[p], 0, countBuf[0]);

                    itemTable.singleId[p] = new byte[countBuf[0]];
                    resource.read(itemTable.singleId[p], 0, countBuf[0]);
                    break;
                case 101:
                    spriteX = new byte[countBuf[0]];
                    resource.read(spriteX, 0, countBuf[0]);

                    spriteY = new byte[countBuf[0]];
                    resource.read(spriteY, 0, countBuf[0]);

                    spriteFrame = new byte[countBuf[0]];
                    resource.read(spriteFrame, 0, countBuf[0]);

                    spriteId = new byte[countBuf[0]];
                    resource.read(spriteId, 0, countBuf[0]);
                }
            }

            resource.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the stream on the exception path. On the normal path it is already closed,
            // and any exception here is ignored.
            try {if (resource != null){resource.close();}}catch (Exception e){}
        }
    }





    /**
     * Builds one image from an {@code /img/} resource and stores it in the
     * image array chosen by {@code target}. When {@code frameNo} is above 0 the bytes
     * of frame {@code frameNo} are copied over the base image data first.
     */
    public void loadImage(int target, String res, int index, int frameNo)
    {
        if (checkA != GuardTable.values[8]) { return; }



        Image[] images = null;

        InputStream resource = null;

        try
        {
            // Layout: a 4-byte length and the full image bytes. Animated images then have a 4-byte
            // offset, a 4-byte frame size, and the frames one after another.
            resource = this.getClass().getResourceAsStream("/img/" + res);

            byte[] intBuf = new byte[4];

            int animOffset = 0;
            int frameSize = 0;

            // <dataLength><data>
            resource.read(intBuf, 0, 4);
            int dataLength = ByteUtil.readInt(intBuf, 0);
            byte[] data = new byte[dataLength];

            // readFully fills all dataLength bytes or throws.
            new DataInputStream(resource).readFully(data, 0, dataLength);

            if (target < 99)
            {
                // For target below 99, the slot's array must already be allocated by loadTileImages.
                images = gameScreen.tileImages[target];
            }
            else
            {
                switch (target)
                {
                case 99:
                    images = gameScreen.digitImages;
                    break;
                case 100:
                    // Each call gives tileImages[index] a fresh one-entry array, and the image goes
                    // into index 0.
                    gameScreen.tileImages[index] = new Image[1];
                    images = gameScreen.tileImages[index];
                    break;
                case 101:
                    images = gameScreen.cellImages;
                    break;
                }
            }

            if (frameNo > 0)
            {
                // where the frame bytes go in the image data
                resource.read(intBuf, 0, 4);
                animOffset = ByteUtil.readInt(intBuf, 0);

                // size of each frame
                resource.read(intBuf, 0, 4);
                frameSize = ByteUtil.readInt(intBuf, 0);

                // Frames are numbered from 1, so with a frame size of 200 and frameNo of 3, 400 bytes
                // are skipped and the third frame is read.
                resource.skip(frameSize * (frameNo-1));

                byte[] frame = new byte[frameSize];

                resource.read(frame, 0, frameSize);

                // The frame replaces frameSize bytes at animOffset inside the base image, so
                // animOffset + frameSize must not pass dataLength. The image is then built from
                // the patched bytes.
                System.arraycopy(frame, 0, data, animOffset, frame.length);
            }

            if (target < 100)
            {
                // Both target below 99 and target 99 store at index. Values of target above 101 leave
                // images null.
                images[index] = Image.createImage(data, 0, data.length);
            }
            else if (target == 100)
            {
                images[0] = Image.createImage(data, 0, data.length);
            }
            else
            {
                // Target 101 stores into cellImages[index], which the loader allocates with
                // tileCount entries.
                images[index] = Image.createImage(data, 0, data.length);
            }

            resource.close();
            intBuf = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {if (resource != null){resource.close();}}catch (Exception e){}
        }
    }

	byte showVirtual = 0;
	int time = 0;
	int[] fps = null;

	/**
	 * mode selects the data file and how it is parsed. entry picks the record, and index2 and
	 * jilu are used per mode as noted below.
	 */
	public void loadData(int mode, int entry, int index2, int jilu) {

		// 校验值不符时不加载
		if (!(checkB != GuardTable.values[12]))
		{
			// Each branch opens its own /dat/ resource. The stream is closed after the branch and
			// again in finally.
			InputStream stream = null;
			try {
				byte[] lenBuf = new byte[4];
				byte buf[] = null;

				if (mode == 0)// 装载人物数据
				{
					stream = getClass().getResourceAsStream(
							"/dat/cha.gcr");
					// The header is a table of 4-byte offsets. For example, entry 3 skips 12
					// bytes and reads entry 3. The offset is then skipped from the byte after that
					// entry.
					stream.skip(entry * 4);
					stream.read(lenBuf, 0, 4);
					stream.skip(ByteUtil.readInt(lenBuf, 0));

					stream.read(lenBuf, 0, 1);
					buf = new byte[lenBuf[0]];
					stream.read(buf, 0, lenBuf[0]);

					// index2 is the destination row in names, objects, attacks, defenses and
					// levels.
					itemTable.names[index2] = decodeUtf(buf, lenBuf[0]);

					// After the name come 10 object bytes, then attack, defense and level as three
					// 4-byte ints.
					stream.read(itemTable.objects[index2], 0, 10);
					buf = null;

					buf = new byte[12];
					stream.read(buf, 0, 12);

					itemTable.attacks[index2] = ByteUtil.readInt(buf, 0);
					itemTable.defenses[index2] = ByteUtil.readInt(buf, 4);
					itemTable.levels[index2] = ByteUtil.readInt(buf, 8);
				} else if (mode == 1)// 人物资料
				{
					stream = getClass().getResourceAsStream("/dat/cha.gnr");

					// Fixed 10-byte records: 6 bytes into monsterRecords[index2], then a 4-byte
					// state. Entry 3 starts at byte 30.
					stream.skip(entry * 10);
					stream.read(itemTable.monsterRecords[index2], 0, 6);
					stream.read(lenBuf, 0, 4);
					itemTable.monsterStates[index2] = ByteUtil.readInt(lenBuf,
							0);
				} else if (mode == 3) // 读场景map 的场景 aniphoto数
				{
					stream = getClass().getResourceAsStream(
							"/dat/anief.gaf");

					// Two header bytes: byte 0 gives the imageIndex length and entryTotal, and
					// byte 1 the number of gate image rows.
					stream.read(lenBuf, 0, 2);
					gameScreen.gateImages = new Image[lenBuf[1]][];
					gameScreen.entryTotal = lenBuf[0];
					gameScreen.imageIndex = new byte[lenBuf[0]];
					stream.read(gameScreen.imageIndex, 0, lenBuf[0]);
				} else if (mode == 5)// 物品资料
				{
					stream = getClass().getResourceAsStream("/dat/item.git");

					// Column layout for n items: n 4-byte codes, n 4-byte costs, then n bytes each
					// of armor, slots and types, then n 2-byte grades. For n = 3 that is 39 bytes
					// after the count.
					stream.read(lenBuf, 0, 4);
					int sum = ByteUtil.readInt(lenBuf, 0);
					itemTable.itemCount = sum;
					itemTable.itemCodes = new int[sum];
					itemTable.costs = new int[sum];
					itemTable.armor = new byte[sum];
					itemTable.slots = new byte[sum];
					itemTable.types = new byte[sum];
					itemTable.grades = new short[sum];

					buf = null;
					buf = new byte[sum * 4];
					stream.read(buf, 0, sum * 4);
					for (int num = 0, num2 = 0; num < sum; num++, num2 += 4)
						itemTable.itemCodes[num] = ByteUtil.readInt(buf, num2);

					// buf, still n × 4 bytes long, is reused for the costs.
					stream.read(buf, 0, sum * 4);

					for (int num = 0, num2 = 0; num < sum; num++, num2 += 4) {
						itemTable.costs[num] = ByteUtil.readInt(buf, num2);
						// Negative costs become 1; a cost of 0 is kept.
						if (itemTable.costs[num] < 0)
							itemTable.costs[num] = 1;
					}

					stream.read(itemTable.armor, 0, sum);

					stream.read(itemTable.slots, 0, sum);

					stream.read(itemTable.types, 0, sum);

					buf = null;
					buf = new byte[sum * 2];
					stream.read(buf, 0, sum * 2);
					for (int num = 0; num < sum; num++) {
						itemTable.grades[num] = ByteUtil.readShort(buf, num * 2);
					}

				} else if (mode == 17)// 任务表 quest1
				{
					stream = getClass().getResourceAsStream("/dat/quest1.gqt");
					stream.read(lenBuf, 0, 1);

					// questCount holds the row count here. All 4-byte rows come first, and only then
					// all 44-byte rows of 11 ints, so the two loops cannot be merged.
					gameScreen.questCount = lenBuf[0];
					gameScreen.flagTable = new byte[lenBuf[0]];
					gameScreen.cellRows = new byte[lenBuf[0]][4];

					gameScreen.layerIds = new int[lenBuf[0]][11];

					for (int i = 0; i < gameScreen.questCount; i++) {
						gameScreen.flagTable[i] = 0;
						stream.read(gameScreen.cellRows[i], 0, 4);
					}

					for (int i = 0; i < gameScreen.questCount; i++) {

						buf = null;
						buf = new byte[44];
						stream.read(buf, 0, 44);
						for (int num = 0, num2 = 0; num < 11; num++, num2 += 4)
							gameScreen.layerIds[i][num] = ByteUtil
									.readInt(buf, num2);

					}

				} else if (mode == 16)// 单个任务 quest0
				{
					stream = getClass().getResourceAsStream("/dat/quest0.gqt");
					// 48-byte records: 4 action flag bytes, then 11 bonus ints. Entry 2 starts at
					// byte 96.
					stream.skip(entry * 48);

					stream.read(gameScreen.actionFlags, 0, 4);

					buf = null;
					buf = new byte[11 * 4];
					stream.read(buf, 0, 11 * 4);
					for (int num = 0, num2 = 0; num < 11; num++, num2 += 4)
						gameScreen.bonuses[num] = ByteUtil.readInt(buf, num2);

				} else if (mode == 19) {
					stream = getClass().getResourceAsStream(
							"/dat/scenario.gsn");

					stream.skip(entry * 4);
					stream.read(lenBuf, 0, 4);
					stream.skip(ByteUtil.readInt(lenBuf, 0));
					// Header byte 0 is matched against questSlotTypes (0 means no deck match is
					// needed), byte 1 is a level index or negative, and byte 2 is the entry count.
					stream.read(lenBuf, 0, 3);

					// A negative level byte drops every scenario except entry 0, which goes on to
					// the checks below.
					if ((lenBuf[1] < 0) && (entry != 0)) {
						gameScreen.scriptRunner.length = 0;
					} else scenario: {
						if (lenBuf[0] == 0) {
							if (lenBuf[1] > -1) {
								if (gameScreen.levelIndex != lenBuf[1]) {
									gameScreen.scriptRunner.length = 0;
									break scenario;
								}

							}

							// On a match, the first action state that is 0 records the scenario,
							// unless jilu is 1.
							for (int i = 0; i < 5; i++) {
								if ((gameScreen.actionStates[i] == 0)
										&& (jilu != 1)) {
									// For example, quest 3 stores -30. The byte cast wraps once
									// entry passes 101, so 102 stores 127.
									gameScreen.actionStates[i] = (byte) (-27 - entry);
									break;
								}
							}

						} else {
							boolean matched = false;
							// The scenario loads only if some deck slot matches both header bytes.
							// A negative level byte never matches, so scriptRunner.length stays 0.
							for (int i = 0; i < gameScreen.deckSize; i++) {
								if ((gameScreen.questSlotTypes[i] == lenBuf[0])
										&& (lenBuf[1] > -1)) {

									if (gameScreen.questSlotIds[i] == lenBuf[1]) {
										matched = true;
										gameScreen.deckSlots[i] = (byte) (-27 - entry);
										break;
									}
								}

							}

							if (matched == false) {
								gameScreen.scriptRunner.length = 0;
								break scenario;
							}

						}

						// Each entry is 8 bytes: op, a 4-byte value, count, mode and flag.
						gameScreen.scriptRunner.length = lenBuf[2];
						gameScreen.scriptRunner.ops = new byte[lenBuf[2]];
						gameScreen.scriptRunner.values = new int[lenBuf[2]];
						gameScreen.scriptRunner.counts = new byte[lenBuf[2]];

						gameScreen.scriptRunner.modes = new byte[lenBuf[2]];
						gameScreen.scriptRunner.flags = new byte[lenBuf[2]];

						for (int i = 0; i < gameScreen.scriptRunner.length; i++) {
							buf = null;
							buf = new byte[8];
							stream.read(buf, 0, 8);

							gameScreen.scriptRunner.ops[i] = buf[0];

							gameScreen.scriptRunner.values[i] = ByteUtil.readInt(
									buf, 1);

							gameScreen.scriptRunner.counts[i] = buf[5];
							gameScreen.scriptRunner.modes[i] = buf[6];
							gameScreen.scriptRunner.flags[i] = buf[7];

						}
					}

				} else if (mode == 10 || mode == 11 || mode == 20
						|| mode == 21) {
					// Uses the same offset table as the other archives: a title with its length
					// byte, then a line-count byte and that many length-prefixed lines.
					stream = getClass().getResourceAsStream("/dat/item.giu");
					stream.skip(entry * 4);
					stream.read(lenBuf, 0, 4);
					stream.skip(ByteUtil.readInt(lenBuf, 0));

					stream.read(lenBuf, 0, 1);
					buf = new byte[lenBuf[0]];

					stream.read(buf, 0, lenBuf[0]);
					byte titleLength = lenBuf[0];

					itemTable.labels = null;
					stream.read(lenBuf, 0, 1);

					byte fileLines = lenBuf[0];
					int builtLines = 0;

					if ((mode == 11) || (mode == 20) || (mode == 21)
							|| (mode == 10)) {
						// select fills itemTable.attrs for this item. attrs[0] being 1, 2 or
						// anything else decides how many label lines are generated before the
						// file's lines.
						itemTable.select(entry);

						// shift is 1 only for 20 and 21. It keeps labels[0] free for the price line
						// set below and shifts every generated line down by one.
						byte shift = (mode >= 20) ? (byte) 1 : 0;

						if (itemTable.attrs[0] == 1) {
							if (itemTable.attrs[2] == 6) {
								builtLines = 3 + shift;
								// The first builtLines labels are built here. The remaining fileLines lines are
								// read from the file by the loop after the title.
								itemTable.labelCount = fileLines + builtLines;
								itemTable.labels = new String[itemTable.labelCount];
								itemTable.labels[shift] = "";
								itemTable.labels[1 + shift] = "一般";
								itemTable.labels[2 + shift] = "游戏设定:";

								// jilu / 100 picks one of six stat labels and jilu % 100 is passed
								// to bonusValue: jilu 215 uses the third label with 15. A jilu of
								// 0 or below appends 0.
								if (jilu > 0) {
									switch (jilu / 100) {
									case 0:
										itemTable.labels[2 + shift] += "STR +"
												+ itemTable.bonusValue(
														itemTable.types[entry],
														jilu % 100);
										break;
									case 1:
										itemTable.labels[2 + shift] += "DEX +"
												+ itemTable.bonusValue(
														itemTable.types[entry],
														jilu % 100);
										break;
									case 2:
										itemTable.labels[2 + shift] += "CON +"
												+ itemTable.bonusValue(
														itemTable.types[entry],
														jilu % 100);
										break;
									case 3:
										itemTable.labels[2 + shift] += "WIS +"
												+ itemTable.bonusValue(
														itemTable.types[entry],
														jilu % 100);
										break;
									case 4:
										itemTable.labels[2 + shift] += "INT +"
												+ itemTable.bonusValue(
														itemTable.types[entry],
														jilu % 100);
										break;
									case 5:
										itemTable.labels[2 + shift] += "LUC +"
												+ itemTable.bonusValue(
														itemTable.types[entry],
														jilu % 100);
										break;
									}
								} else {
									itemTable.labels[2 + shift] += "0";
								}
							} else {
								// Four generated lines: the type name with the grade, the armor
								// value with the upgrade bonus for index2, the index2 line, and a
								// line for types[entry] 0..4. attrs[2] of 8 changes only the word
								// on the second line.
								builtLines = 4 + shift;
								itemTable.labelCount = fileLines + builtLines;
								itemTable.labels = new String[itemTable.labelCount];
								if (itemTable.attrs[2] == 8) {
									itemTable.labels[0 + shift] = itemTable.typeNames[itemTable.attrs[2]];
									itemTable.labels[1 + shift] = "抵抗: ";
									itemTable.labels[1 + shift] += (ByteUtil
											.toUnsigned(itemTable.armor[entry])
											+ "");
									itemTable.labels[1 + shift] += " +"
											+ itemTable.upgradeBonus(
													itemTable.types[entry],
													index2);
									itemTable.labels[0 + shift] += "  级 "
											+ itemTable.grades[entry];
								} else {
									itemTable.labels[0 + shift] = itemTable.typeNames[itemTable.attrs[2]];
									itemTable.labels[1 + shift] = "防御: ";
									itemTable.labels[1 + shift] += (ByteUtil
											.toUnsigned(itemTable.armor[entry])
											+ "");
									itemTable.labels[1 + shift] += " +"
											+ itemTable.upgradeBonus(
													itemTable.types[entry],
													index2);
									itemTable.labels[0 + shift] += "  级 "
											+ itemTable.grades[entry];
								}
								itemTable.labels[2 + shift] = "合成: "
										+ index2;
								itemTable.labels[3 + shift] = "";

								switch (itemTable.types[entry]) {
								case 0:
									itemTable.labels[3 + shift] += "一般 ";
									break;
								case 1:
									itemTable.labels[3 + shift] += "简单 ";
									break;
								case 2:
									itemTable.labels[3 + shift] += "现金 ";
									break;
								case 3:
									itemTable.labels[3 + shift] += "超级 ";
									break;
								case 4:
									itemTable.labels[3 + shift] += "网络 ";
									break;
								default:
									break;
								}

							}
						} else if (itemTable.attrs[0] == 2) {
							builtLines = 1 + shift;
							itemTable.labelCount = fileLines + builtLines;
							itemTable.labels = new String[itemTable.labelCount];

							// Example: attrs[1] of 4 shows 5 followed by the level word.
							itemTable.labels[0 + shift] = (itemTable.attrs[1] + 1)
									+ " 等级";
						} else {
							builtLines = 0 + shift;
							itemTable.labelCount = fileLines + builtLines;
							itemTable.labels = new String[itemTable.labelCount];
						}
						// Mode 20 shows four times the table cost, the same factor drawMenuPanel
						// applies to menu prices; mode 21 shows the cost itself.
						if (mode == 20) {
							itemTable.labels[0] = "价格: "
									+ (itemTable.costs[entry]*4);
						} else if (mode == 21) {
							itemTable.labels[0] = "价格: "
									+ itemTable.costs[entry];
						}
					}

					// Scrolling restarts at the top for every newly loaded text.
					itemTable.textIndex = 0;

					itemTable.title = null;

					itemTable.title = decodeUtf(buf, titleLength);
					// File lines fill the slots after the generated ones, so labelCount is exactly
					// fileLines + builtLines.
					for (int i = builtLines; i < itemTable.labelCount; i++) {
						stream.read(lenBuf, 0, 1);
						buf = null;
						buf = new byte[lenBuf[0]];
						stream
								.read(buf, 0, lenBuf[0]);
						itemTable.labels[i] = decodeUtf(
								buf, lenBuf[0]);

					}

				} else if (mode == 12 || mode == 13 || mode == 14
						|| mode == 15 || mode == 22 || mode == 23
						|| mode == 24 || mode == 25 || mode == 26 || mode == 27)// 文本出处
				{
					// Modes 13, 14, 25, 26 and 27 all read quest0.giu.
					if (mode == 12)
						stream = getClass().getResourceAsStream("/dat/cskill.giu");
					else if (mode == 15)
						stream = getClass().getResourceAsStream("/dat/point.giu");
					else if (mode == 24)
						stream = getClass().getResourceAsStream("/dat/hskill.giu");
					else if (mode == 23)
						stream = getClass().getResourceAsStream("/dat/info.giu");
					else if (mode == 22)
						stream = getClass().getResourceAsStream("/dat/help.giu");
					else
						stream = getClass().getResourceAsStream("/dat/quest0.giu");
					stream.skip(entry * 4);

					stream.read(lenBuf, 0, 4);
					stream.skip(ByteUtil.readInt(lenBuf, 0));

					stream.read(lenBuf, 0, 1);

					buf = null;
					buf = new byte[lenBuf[0]];
					stream.read(buf, 0, lenBuf[0]);
					byte titleLength = lenBuf[0];

					if (mode == 14)
					{
						// Mode 14 keeps only the title, stored into inGameMenu.questTitles[jilu]. No
						// label lines are read.
						gameScreen.inGameMenu.questTitles[jilu] = null;
						gameScreen.inGameMenu.questTitles[jilu] = decodeUtf(buf,
								titleLength);

					} else {
						itemTable.labels = null;
						stream.read(lenBuf, 0, 1);

						byte fileLines = lenBuf[0];

						// Mode 13 reserves labels[0], which is set to an empty string after
						// reading.
						itemTable.labelCount = fileLines;
						int builtLines = 0;
						// 第一行留空
						if (mode == 13) {
							itemTable.labelCount = fileLines + 1;
							builtLines = 1;
						}
						itemTable.labels = new String[itemTable.labelCount];

						itemTable.textIndex = 0;

						itemTable.title = null;

						itemTable.title = decodeUtf(buf, titleLength);
						for (int i = builtLines; i < itemTable.labelCount; i++) {
							stream.read(lenBuf, 0, 1);
							buf = null;
							buf = new byte[lenBuf[0]];
							stream
									.read(buf, 0, lenBuf[0]);
							itemTable.labels[i] = decodeUtf(
									buf, lenBuf[0]);

						}

						if (!((mode == 22) && (entry == 2))) {
							if (mode == 13) {
								itemTable.labels[0] = "";
							}
						}
						if (mode == 26) {

							// itemNames ends up sharing the labels array itself, and the array
							// created just before is dropped.
							gameScreen.itemNames = new String[itemTable.labelCount];

							gameScreen.hintIndex = itemTable.labelCount - builtLines;

							gameScreen.itemNames = itemTable.labels;
							for (int i = 0; i < gameScreen.hintIndex; i++) {
								if (gameScreen.hintIndex - 1 == i) {
									break;
								}
							}

						}

					}

				} else if (mode == 50)// 提示信息
				{
					// Layout: a 4-byte count, then length-prefixed strings.
					stream = getClass().getResourceAsStream("/dat/tip.str");

					stream.read(lenBuf, 0, 4);
					int tipCount = ByteUtil.readInt(lenBuf,
							0);

					tips = new String[tipCount];
					for (int i = 0; i < tipCount; i++) {
						stream.read(lenBuf, 0, 1);
						buf = null;
						buf = new byte[lenBuf[0]];
						stream.read(buf, 0, lenBuf[0]);
						tips[i] = decodeUtf(buf,
								lenBuf[0]);
					}
				}
				stream.close();
				buf = null;

			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					if (null != stream)
						stream.close();
				} catch (Exception e) {
				}
			}
			stream = null;
			System.gc();
		}
	}

    Image back;
    boolean isAlive = false;
    int directionState = 2;
    int frame;
    byte menuKeyState = 0;
    int speed = 0;
    int[] saveCheck = null;
    int loadedIndex = -1;

    static final int FRAME_DELAY = 9;
    int houseStatus;
    byte boxState;

    public void loadImages(int imgType, String fileName, int slot, int first) {
        if (checkSeed10 != GuardTable.values[10]) return;
        Image[] target = null;
        InputStream fileReader = null;
        try {
            // Layout: a 4-byte image count, count 4-byte sizes, then the images back to back.
            fileReader = getClass().getResourceAsStream("/img/" + fileName);
            byte[] intBuf = new byte[4];

            // 读取图片数量
            fileReader.read(intBuf, 0, 4);
            int count = ByteUtil.readInt(intBuf, 0);
            // 分配数组
            switch (imgType) {
                // Types 0, 1, 6, 7, 8, 10, 11, 16 and 19 allocate a new array of count entries,
                // and 18 allocates one entry. Types 2, 3, 12, 14, 15 and 20 write into an array
                // that must already exist, and other types have no target.
                case 0:
                    gameScreen.tileImages[slot] = new Image[count];
                    target = gameScreen.tileImages[slot];
                    break;
                case 1:
                    gameScreen.gateImages[slot] = new Image[count];
                    target = gameScreen.gateImages[slot];
                    break;
                case 2:
                    target = gameScreen.tileImages[slot];
                    break;
                case 3:
                    target = gameScreen.cellImages;
                    break;
                case 6:
                    gameScreen.inGameMenu.sprites[slot] = new Image[count];
                    target = gameScreen.inGameMenu.sprites[slot];
                    break;
                case 7:
                    gameScreen.images = new Image[count];
                    target = gameScreen.images;
                    break;
                case 8:
                    gameScreen.frames = new Image[count];
                    target = gameScreen.frames;
                    break;
                case 10:
                    uiImages = new Image[count];
                    target = uiImages;
                    break;
                case 11:
                    titleMenu.images[slot] = new Image[count];
                    target = titleMenu.images[slot];
                    break;
                case 12:
                    target = gameScreen.portraitImages;
                    break;
                case 14:
                    target = gameScreen.layerImages;
                    break;
                case 15:
                    target = gameScreen.effectImages;
                    break;
                case 16:
                    titleMenu.altImages[slot] = new Image[count];
                    target = titleMenu.altImages[slot];
                    break;
                case 18:
                    gameScreen.tileImages[slot] = new Image[1];
                    target = gameScreen.tileImages[slot];
                    break;
                case 19:
                    extraImages = new Image[count];
                    target = extraImages;
                    break;
                case 20:
                    target = gameScreen.charImages;
                    break;
                default:
                    break;
            }
            // 画像量分+count*4 byte读取
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                fileReader.read(intBuf, 0, 4);
                sizes[i] = ByteUtil.readInt(intBuf, 0);
            }
            // Types in this list decode a single image. All other types decode every image into
            // target, starting at index first, so target needs at least count + first slots.
            if (imgType != 3 && imgType != 4 && imgType != 12 && imgType != 13 && imgType != 14 && imgType != 15 && imgType != 17 && imgType != 18 && imgType != 20) {
                // Each image is read in full before the next, using its exact length from the size
                // table.
                for (int i = 0; i < count; i++) {
                    byte[] bytes = new byte[sizes[i]];
                    new DataInputStream(fileReader).readFully(bytes, 0, sizes[i]);
                    target[i + first] = Image.createImage(bytes, 0, bytes.length);
                    bytes = null;
                }
            } else {
                // 只读取第 first 张图片
                for (int i = 0; i < first; i++) {
                    fileReader.skip(sizes[i]);
                }
                byte[] bytes = new byte[sizes[first]];
                new DataInputStream(fileReader).readFully(bytes, 0, sizes[first]);
                // Type 18 allocated a one-slot array, so its image goes to slot 0. The others
                // store at index slot, not at first.
                if (imgType == 18) {
                    target[0] = Image.createImage(bytes, 0, bytes.length);
                } else target[slot] = Image.createImage(bytes, 0, bytes.length);
                bytes = null;
            }
            fileReader.close();
            intBuf = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public void scrollByKey(int keyCode) {
        if (checkSeed10 != GuardTable.values[10]) return;
        // Up and 2 scroll back five lines, and down, 8 and pound scroll forward five. Both wrap
        // through scrollUp and scrollDown.
        switch (keyCode) {
            case KEY_UP:
            case KEY_NUM2:
                scrollUp(5);
                break;
            case KEY_DOWN:
            case KEY_NUM8:
            case Canvas.KEY_POUND:
                scrollDown(5);
                break;
        }
    }

    /**
     * lastIndex cycles through four entries, 0 to 3, with wrap-around. Each change reloads page
     * data through loadData(22, ...).
     */
    public void handleMenuKey(int keyCode) {
        if (checkB != GuardTable.values[12]) return;
        switch (keyCode) {
            case KEY_DOWN:
            case KEY_NUM8:
            case Canvas.KEY_POUND:
                scrollDown(5);
                break;
            case KEY_UP:
            case KEY_NUM2:
                scrollUp(5);
                break;
            case KEY_LEFT:
            case KEY_NUM4:
                lastIndex--;
                if (lastIndex == 8) lastIndex--;
                if (lastIndex < 0) lastIndex = 3;
                this.loadData(22, lastIndex, 0, 0);
                break;
            case KEY_RIGHT:
            case KEY_NUM6:
                lastIndex++;
                if (lastIndex == 8) lastIndex++;
                if (lastIndex > 3) lastIndex = 0;
                this.loadData(22, lastIndex, 0, 0);
                break;
            // On page 2, key 1 opens the web page and key 3 closes the pages like the soft key
            // does.
            case KEY_NUM1:
                if (lastIndex == 2) {
                    openWebsite();
                }
                break;
            case KEY_NUM3:
                if (lastIndex == 2) {
                    lastIndex = -1;
                    // loadedIndex records which screen opened this menu. 0 clears titleMenu.subIndex, 1
                    // clears the cursor selection, and -1 means no page is open.
                    if (loadedIndex == 0) {
                        titleMenu.subIndex = -1;
                    } else if (loadedIndex == 1) gameScreen.inGameMenu.cursor = -1;
                    loadedIndex = -1;
                }
                break;
            case KEY_OK:
            case KEY_SOFT_RIGHT:
                // Closing clears the cursor of whichever menu opened the pages.
                lastIndex = -1;
                if (loadedIndex == 0) {
                    titleMenu.subIndex = -1;
                } else if (loadedIndex == 1) gameScreen.inGameMenu.cursor = -1;
                loadedIndex = -1;
                break;
        }
    }

    public void openWebsite() {
        if (checkSeed9 != GuardTable.values[9]) return;
        // Any exception from platformRequest is ignored.
        try {
            midlet.platformRequest("http://portal.example/");
        } catch (Exception ce) {
        }
    }

    /**
     * menuValues[0] (sound) and menuValues[2] and menuValues[3] switch between 0 and 1. menuValues[1] (speed)
     * cycles 0, 1, 2. Left and right wrap in opposite directions.
     */
    public void handleOptionKey(int keyCode) {
        if (checkC != GuardTable.values[13]) return;
        switch (keyCode) {
            // Up and down wrap the row over 0..3.
            case KEY_DOWN:
            case KEY_NUM8:
                lastIndex++;
                if (lastIndex > 3) lastIndex = 0;
                break;
            case KEY_UP:
            case KEY_NUM2:
                lastIndex--;
                if (lastIndex < 0) lastIndex = 3;
                break;
            case KEY_RIGHT:
            case KEY_NUM6:
                // Left and right index menuValues with lastIndex, so a row 0..3 must already be
                // selected. Sound takes effect at once; speed takes effect only on confirm.
                menuValues[lastIndex]++;
                if (lastIndex == 0) {
                    if (menuValues[lastIndex] > 1) {
                        menuValues[lastIndex] = 0;
                    }
                    if (menuValues[lastIndex] == 0) {
                        music.stop();
                        music.soundOn = false;
                    } else {
                        music.soundOn = true;
                    }
                } else if (lastIndex == 1) {
                    if (menuValues[lastIndex] > 2) {
                        menuValues[lastIndex] = 0;
                    }
                } else if (lastIndex == 2) {
                    if (menuValues[lastIndex] > 1) {
                        menuValues[lastIndex] = 0;
                    }
                } else if (lastIndex == 3) {
                    if (menuValues[lastIndex] > 1) {
                        menuValues[lastIndex] = 0;
                    }
                    if (gameScreen != null) {
                        // Turning effects on loads the effect images and rebuilds the hotspots.
                        // Turning them off is handled only on confirm.
                        if (menuValues[lastIndex] == 1) {
                            gameScreen.loadCharImages();
                            gameScreen.collectHotspots();
                        }
                    }
                }
                break;
            case KEY_LEFT:
            case KEY_NUM4:
                menuValues[lastIndex]--;
                if (lastIndex == 0) {
                    if (menuValues[lastIndex] < 0) {
                        menuValues[lastIndex] = 1;
                    }
                    if (menuValues[lastIndex] == 0) {
                        music.stop();
                        music.soundOn = false;
                    } else {
                        music.soundOn = true;
                    }
                } else if (lastIndex == 1) {
                    if (menuValues[lastIndex] < 0) {
                        menuValues[lastIndex] = 2;
                    }
                } else if (lastIndex == 2) {
                    if (menuValues[lastIndex] < 0) {
                        menuValues[lastIndex] = 1;
                    }
                } else if (lastIndex == 3) {
                    if (menuValues[lastIndex] < 0) {
                        menuValues[lastIndex] = 1;
                    }
                    if (gameScreen != null) {
                        if (menuValues[lastIndex] == 1) {
                            gameScreen.loadCharImages();
                            gameScreen.collectHotspots();
                        }
                    }
                }
                break;
            case KEY_OK:
            case KEY_SOFT_RIGHT:
                lastIndex = -1;
                // On confirm, the speed setting is applied and effect resources are dropped before
                // settingsIo(2) runs. Page 0 also releases titleMenu.images[1].
                applySpeedSetting();
                if (gameScreen != null) {
                    // Turning effects off drops the effect images and resets their animation state
                    // here, before the settings are saved.
                    if (menuValues[3] == 0) {
                        gameScreen.ballImages = null;
                        gameScreen.charImages = null;
                        gameScreen.activeCount = 0;
                        gameScreen.animTick = 0;
                        gameScreen.anchorX = 0;
                        gameScreen.anchorY = 0;
                    }
                }
                this.settingsIo(2);
                if (loadedIndex == 0) {
                    titleMenu.subIndex = -1;
                    titleMenu.images[1] = null;
                } else if (loadedIndex == 1) gameScreen.inGameMenu.cursor = -1;
                loadedIndex = -1;
                break;
        }
    }

    public void scrollUp(int amount) {
        if (checkSeed11 != GuardTable.values[11]) return;
        // Going back past the top jumps to the start of the last page: 12 labels with amount 5
        // give 10. With no labels the result is 0.
        itemTable.textIndex -= amount;
        if (itemTable.textIndex < 0) {
            itemTable.textIndex = ((itemTable.labelCount - 1) / amount) * amount;
        }
    }

    public void scrollDown(int amount) {
        if (checkC != GuardTable.values[13]) return;
        // Going past the end wraps to 0: with 12 labels, 10 + 5 gives 0.
        itemTable.textIndex += amount;
        if (itemTable.textIndex >= itemTable.labelCount) {
            itemTable.textIndex = 0;
        }
    }

    /**
     * The chosen slot is copied into currentSlot before lastIndex is cleared to -1. Swapping
     * these two steps would lose the slot.
     */
    public void startGame() {
        if (checkB != GuardTable.values[12]) return;
        currentSlot = lastIndex;
        lastIndex = -1;
        titleMenu.subIndex = -1;
        // The title menu's data is released and replaced with one-row tables before setState(9)
        // releases the menu itself.
        titleMenu.releaseData();
        titleMenu.visible = false;
        titleMenu.headerData = new byte[1][];
        titleMenu.dataTable = new int[1][];
        titleMenu.sceneState = 0;
        // firstRun set to true sends the game loader down its new-game branch.
        firstRun = true;
        overlayVisible = true;
        setState(9);
        return;
    }

    public void handleSelectKey(int iconWidth, int keyCode) {
        if (checkSeed10 != GuardTable.values[10]) return;
        // Left and right cycle the slot over 0..2.
        switch (keyCode) {
            case KEY_RIGHT:
            case KEY_NUM6:
                lastIndex++;
                if (lastIndex > 2) {
                    lastIndex = 0;
                }
                break;
            case KEY_LEFT:
            case KEY_NUM4:
                lastIndex--;
                if (lastIndex < 0) {
                    lastIndex = 2;
                }
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_NUM5:
                // iconWidth chooses the slot action: 0 for a new game, 1 for loading, any other
                // value for deleting.
                if (iconWidth == 0) {
                    // An occupied slot asks before being overwritten. Code 120 forces prompt 2,
                    // two buttons with the second one marked.
                    if (isSlotUsed(lastIndex)) {
                        // 已有 确认画面
                        showMessage(2, 120);
                    } else {
                        startGame();
                    }
                } else if (iconWidth == 1) {
                    if (isSlotUsed(lastIndex)) {
                        currentSlot = lastIndex;
                        // Cached header byte 6 of the slot: 1 refuses loading with message 71,
                        // values above 1 become levelSelection, and anything else gives 0.
                        if ((byte) menuData[6 + currentSlot * 8] == 1) {
                            showMessage(1, 71);
                        } else {
                            if ((byte) menuData[6 + currentSlot * 8] > 0) {
                                levelSelection = (byte) menuData[6 + currentSlot * 8];
                            } else {
                                levelSelection = 0;
                            }
                            enterGameplay();
                        }
                    } else {
                        showMessage(0, 43);
                    }
                } else {
                    if (isSlotUsed(lastIndex)) {
                        showMessage(1, 42);
                    } else {
                        // Deleting an empty slot shows message 89 and sets dialogFlag to 100.
                        dialogFlag = 100;
                        showMessage(1, 89);
                    }
                }
                break;
        }
    }

    public void enterGameplay() {
        if (checkB != GuardTable.values[12]) return;
        // firstRun false makes the loader continue the game already read into the slot fields.
        firstRun = false;
        overlayVisible = false;
        setState(9);
    }

    public void drawDialog() {
        if (checkSeed10 != GuardTable.values[10]) return;
        // Centers a 116 x 136 box. xPos - 2 is passed as the first argument of drawListPanel,
        // startX, the x position of the text.
        int xPos = (panelWidth - 116) / 2;
        // With baseY 220 the box top is 42. The title is drawn at 52 and the list's five lines
        // start at y 81, 20 px apart.
        int yPos = ((baseY - 136) / 2);
        drawPanel(60);
        drawRightText(itemTable.title, 0, yPos + 10, 0xffffff);
        drawListPanel(xPos - 2, yPos - 12, 50, 5);

        drawImageAt(uiImages[11], centerX - 10, yPos + 136 - 15);
    }

    public void handleSettingsKey(int keyCode) {
        if (checkSeed11 != GuardTable.values[11]) return;
        switch (keyCode) {
            case KEY_DOWN:
            case KEY_NUM8:
                scrollDown(5);
                break;
            case KEY_UP:
            case KEY_NUM2:
                scrollUp(5);
                break;
            case KEY_OK:
            case KEY_FIRE:
            case KEY_NUM5:
                // Confirm clears forwarding on the title menu.
                titleMenu.forwarding = false;
                break;
        }
    }

    public void drawPageList(int startX, int startY, int itemHeight, int itemCount, int yBias) {
        if (checkA != GuardTable.values[8]) return;

        final int pageSize = itemCount;
        int firstIndex;
        firstIndex = itemTable.textIndex;

        int listEnd = firstIndex + itemCount;
        if (listEnd > itemTable.labelCount) {
            listEnd = itemTable.labelCount;
        }

        int drawOffset = 0;
        // Shows at most itemCount lines starting at textIndex, 20 px apart.
        for (int i = firstIndex; i < listEnd; i++) {
            drawText(itemTable.labels[i], startX - 5, startY + 1 + drawOffset * 20 + itemHeight, 0xffffff);
            drawOffset++;
        }
        // 第 n 页
        int pageCount = itemTable.labelCount / pageSize;
        if (itemTable.labelCount % pageSize > 0) {
            pageCount++;
        }
        int page = (itemTable.textIndex + 1) / pageSize;
        if ((itemTable.textIndex + 1) % pageSize > 0) {
            page++;
        }

        int yOffset = (pageSize == 2) ? -14 : 0;
        drawNumber(uiImages[1], ((80 + 11) + startX + 5) - 15, -10 + startY + itemHeight + yOffset + yBias - 2, 5, 7, page, -1, -1);
        // In the 5-px digit strip, source x 50 is the cell right after digit 9; it is drawn
        // between the page number and the page total.
        drawImageClipped(uiImages[1], 96 + startX + 5 - 15, -10 + startY + itemHeight + yOffset + yBias - 2, 50, 0, 5, 7);

        drawNumber(uiImages[1], (102 + startX + 5) - 15, -10 + startY + itemHeight + yOffset + yBias - 2, 5, 7, pageCount, 1, -1);
        // The scroll arrows, sprite 6 up and sprite 7 down, appear only when there is more than
        // one page. Pages of two lines get no up arrow.
        if (pageCount > 1) {
            if (gameScreen != null && gameScreen.inGameMenu != null && gameScreen.inGameMenu.isLong) {
                drawSprite(6, centerX - 2, offsetY + 65 + 0 + 9);
                drawSprite(7, centerX - 2, offsetY + 147 + 0 + 9 + 15);
            } else {
                if (pageSize != 2) {
                    drawSprite(6, centerX - 2, startY+44+0);
                }
                drawSprite(7, centerX - 2, startY+123+ 0+ 10+7+10);
            }
        }
    }

    public void drawItemPage(int startX, int startY, int itemHeight, int itemCount, int yBias, int type) {
        if (checkA != GuardTable.values[8]) return;

        final int pageSize = itemCount;
        int firstIndex;
        firstIndex = itemTable.textIndex;

        int listEnd = firstIndex + itemCount;
        if (listEnd > itemTable.labelCount) {
            listEnd = itemTable.labelCount;
        }

        int drawOffset = 0;
        // Type 3 shows only the first label, centered, and no page counter.
        if (type == 3) {
            drawRightText(itemTable.labels[0], 0, startY + itemHeight, 0xf7ff63);
        } else {
            for (int i = firstIndex; i < listEnd; i++) {
                if (gameScreen.inGameMenu.cursor > -1) {
                    // Only the pass with i == 2 draws anything, showing labels 0 and 2 as two
                    // lines. Nothing appears unless the page covers index 2.
                    if (i != 0 && i == 2) {
                        drawText(itemTable.labels[0], startX + 10, startY + 1 + 0 + itemHeight, 0xffffff);
                        drawText(itemTable.labels[i], startX + 10, startY + 1 + 18 + itemHeight, 0xffffff);
                    }
                } else if (i != 0 && i == 2) {
                    drawText(itemTable.labels[0], startX + 10, startY + 1 + 0 + itemHeight, 0xffffff);
                    drawText(itemTable.labels[i], startX + 10, startY + 1 + 18 + itemHeight, 0xffffff);
                }

                drawOffset++;
            }
        }
        // 第 n 页
        int pageCount = itemTable.labelCount / pageSize;
        if (itemTable.labelCount % pageSize > 0) {
            pageCount++;
        }
        int page = (itemTable.textIndex + 1) / pageSize;
        if ((itemTable.textIndex + 1) % pageSize > 0) {
            page++;
        }

        int yOffset = (pageSize == 2) ? -14 : 0;
        // Type 2 puts the page counter 12 px higher than the other types do.
        if (type == 2) {
            drawNumber(uiImages[1], 96 + startX, 9 + startY + itemHeight + yOffset + yBias - 13, 5, 7, page, -1, -1);

            drawImageClipped(uiImages[1], 101 + startX, 9 + startY + itemHeight + yOffset + yBias - 13, 50, 0, 5, 7);

            drawNumber(uiImages[1], 107 + startX, 9 + startY + itemHeight + yOffset + yBias - 13, 5, 7, pageCount, 1, -1);
        } else if (type != 3) {
            drawNumber(uiImages[1], 96 + startX, 21 + startY + itemHeight + yOffset + yBias - 13, 5, 7, page, -1, -1);
            drawImageClipped(uiImages[1], 101 + startX, 21 + startY + itemHeight + yOffset + yBias - 13, 50, 0, 5, 7);
            drawNumber(uiImages[1], 107 + startX, 21 + startY + itemHeight + yOffset + yBias - 13, 5, 7, pageCount, 1, -1);
        }
        if (pageCount > 1) {
            if (gameScreen != null && gameScreen.inGameMenu != null && gameScreen.inGameMenu.isLong) {
                drawSprite(6, centerX - 2, offsetY + 65 + 0);
                drawSprite(7, centerX - 2, offsetY + 147 + 0);
            } else {
                if (pageSize != 2) {
                    drawSprite(6, centerX - 2, startY+44+0);
                }
                drawSprite(7, centerX - 2, startY+itemHeight+28+ 0+ 12);
            }
        }
    }

    public void drawListPanel(int startX, int startY, int itemHeight, int itemCount) {
        if (checkB != GuardTable.values[12]) return;
        final int pageSize = itemCount;
        final int firstIndex = itemTable.textIndex;

        int listEnd = firstIndex + itemCount;
        if (listEnd > itemTable.labelCount) {
            listEnd = itemTable.labelCount;
        }

        int drawOffset = 0;
        for (int i = firstIndex; i < listEnd; i++) {

            // The text colour depends on whether a game screen exists.
            if (gameScreen != null) {
                drawText(itemTable.labels[i],startX+10, startY+1+drawOffset*20+itemHeight, 0xffffff);
            } else {
                 drawText(itemTable.labels[i], startX + 10, startY + 1 + drawOffset * 20 + itemHeight, 0xc6be8c);
            }
            drawOffset++;
        }
        // 第 n 页
        int pageCount = itemTable.labelCount / pageSize;
        if (itemTable.labelCount % pageSize > 0) {
            pageCount++;
        }
        int page = (itemTable.textIndex + 1) / pageSize;
        if ((itemTable.textIndex + 1) % pageSize > 0) {
            page++;
        }

        int yOffset = (pageSize == 2) ? -14 : 0;
        drawNumber(uiImages[1], ((80 + 11) + startX + 5) + 8, -10 + startY + itemHeight + yOffset, 5, 7, page, -1, -1);
        drawImageClipped(uiImages[1], 96 + startX + 5 + 8, -10 + startY + itemHeight + yOffset, 50, 0, 5, 7);
        drawNumber(uiImages[1], (102 + startX + 5) + 8, -10 + startY + itemHeight + yOffset, 5, 7, pageCount, 1, -1);
        if (pageCount > 1) {
            if (gameScreen != null && gameScreen.inGameMenu != null && gameScreen.inGameMenu.isLong) {
                drawSprite(6, centerX - 2, offsetY + 30); // Draw up arrow
                drawSprite(7, centerX - 2, offsetY + 112 + 18); // Draw down arrow
            } else if (pageSize != 2) {
                drawSprite(6, centerX - 2, 44+startY);
                drawSprite(7, centerX - 2, 123+startY+ 18+ 10);
            } else {
                drawSprite(7, centerX - 2, 123+startY+ 18);
            }
        }
    }

    /**
     * Rows are 28 px apart, and the row at selected uses color[0]. icons must hold at least 7
     * entries: indexes 2 and 3 for the on/off settings, 4 to 6 for speed.
     */
    public void drawOptionsMenu(Image[] icons, int baseX, int baseY, int selected) {
        if (checkB != GuardTable.values[12]) return;
        int[] color = new int[2];
        color[1] = 0xF3FFCC;
        color[0] = 0xFFC756;

        // Each row is 28 px below the previous one, and sprites 8 and 9 are drawn on every row on
        // either side of the value icon.
        for (int i = 0; i < optionNames.length; i++) {
            int j = 0;
            j = (i == selected) ? 0 : 1;
            drawText(optionNames[i], 10 + baseX - 5, 39 + baseY + i * 28 - 3 + 10, color[j]);

            drawSprite(8, 60 + baseX + 8 + 5, 41 + baseY + i * 28 - 1 + 10);
            drawSprite(9, 100 + baseX + 8 + 5, 41 + baseY + i * 28 - 1 + 10);
        }
        drawImageAt(icons[2 + this.menuValues[0]], 77 + baseX + 8 + 5, 41 + baseY + 0 - 3 + 10);
        drawImageAt(icons[4 + this.menuValues[1]], 74 + baseX + 4 + 5, 41 + baseY + 28 - 3 + 10);
        drawImageAt(icons[2 + this.menuValues[2]], 77 + baseX + 8 + 5, 41 + baseY + 56 - 3 + 10);
        drawImageAt(icons[2 + this.menuValues[3]], 77 + baseX + 8 + 5, 41 + baseY + 84 - 3 + 10);
    }

    public void advanceFrame() {
        if (checkC != GuardTable.values[13]) return;
        animTick += 2;
        if (animTick >= frameDurations[animIndex]) {
            animTick = 0;
            animIndex++;
            // After the last speaker, the script ends through releaseResources.
            if (animIndex >= animCount) {
                releaseResources();
            } else if (animTick >= frameDurations[animIndex]) {
                // The recursive call skips speakers with no lines, because tick 0 already reaches
                // a duration of 0.
                advanceFrame();
            }
        }
    }

    public void releaseResources() {
        if (checkB != GuardTable.values[12]) return;
        int i = 0;
        // Resets the cursor position before the script state is dropped.
        setCursor(i, 0);

        // Modes 1 and 2 (a quest giver's talk) accept or complete the quest. Mode -2 returns to
        // state 9 as a new game.
        if (mode > 0 && mode < 3) {
            gameScreen.updateItemLists();
        } else if (mode == -2) {
            firstRun = true;
            overlayVisible = true;
            setState(9);
        }

        frameDurations = null;
        charTiles = null;
        mode = -1;
        scriptShowing = false;
        slotIndex = null;
        levelCounts = null;
        speakerActors = null;
        // Face names are dropped too, so loadScript reads them again for the next script.
        for (i = 0; i < 82; i++) {
            faceNames[i] = null;
        }
        System.gc();
    }


    /**
     * Saved in the main record; the game loader sets it to 0 on every start.
     */
    byte keyState = 0;
    int tick = 0;
    /**
     * Built by buildMenu, menuSize long: item ids with -1 for hidden entries, plus a count and a
     * flag per entry.
     */
    int[] menuItems;
    int[] menuCounts;
    int[] menuFlags;
    int[] equippedIds = null;

    int menuSize;
    int selectedIndex = -1;

    public void loadSlot() {
        if (checkSeed11 != GuardTable.values[11]) {
            return;
        }
        int i = 0;
        int j = 0;
        int pos = 0;
        // Reads the slot's main record: record 1 when marker 8 + 2 × slot is 1, otherwise record
        // 2. Once the marker has been flipped, this is the copy saveGame wrote last.
        String storeName = fileBase + ".s";
        int recordNo;
        if (this.menuValues[8 + this.currentSlot * 2] == 1) {
            recordNo = 1;
        } else {
            recordNo = 2;
        }
        byte[] data = null;
        data = ByteUtil.loadRecord(storeName, this.currentSlot, recordNo);
        data = ByteUtil.decrypt(data);
        // Fields are read strictly in sequence, so the order and widths here must match whatever
        // wrote the record. Every int takes 4 bytes and every data[pos++] takes 1 signed byte
        // (-128..127).
        this.completion = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.player.level = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.player.exp = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.player.hp = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.player.maxHp = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.player.mp = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.player.maxMp = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.maxMana[0] = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.maxMana[1] = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.expToNext[0] = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.expToNext[1] = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.cellTotal = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.gold = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        // By this point pos is 52: 13 ints of 4 bytes each.
        for (i = 0; i < 3; i++) {
            this.gameScreen.ammoValues[i] = ByteUtil.readInt(data, pos);
            pos = pos + 4;
        }
        for (i = 0; i < 3; i++) {
            this.gameScreen.chestIds[i] = ByteUtil.readInt(data, pos);
            pos = pos + 4;
            this.gameScreen.amounts[i] = data[pos++];
        }
        this.clearItems();
        // The store arrays are rebuilt at listSize before being filled from the record.
        this.itemIds = new int[this.listSize];
        this.itemCounts = new int[this.listSize];
        for (i = 0; i < this.listSize; i++) {
            this.itemIds[i] = ByteUtil.readInt(data, pos);
            pos = pos + 4;
            this.itemCounts[i] = data[pos++];
        }
        for(i = 0;i < 2;i++){
            for(j = 0;j < 15;j++){
                this.gameScreen.stats[i][j] = ByteUtil.readInt(data, pos);
                pos = pos + 4;
            }
        }
        for (i = 0; i < 40; i++) {
            this.gameScreen.ammoCounts[i] = ByteUtil.readInt(data, pos);
            pos = pos + 4;
            this.gameScreen.levels[i] = ByteUtil.readInt(data, pos);
            pos = pos + 4;
        }
        for (i = 5; i < 8; i++) {
            // equippedIds, levels and counts must already exist (allocateStats). Entries 5..7 come
            // from here and 0..4 from the header record. levels is this canvas's table, not
            // gameScreen.levels.
            this.equippedIds[i] = ByteUtil.readInt(data, pos);
            pos = pos + 4;
            this.levels[i] = data[pos++];
            this.counts[i] = ByteUtil.readUnsignedShort(data, pos);
            pos = pos + 2;
        }
        // deckSize counts the entries whose questSlotIds is not negative, so -1 marks an empty
        // deck entry.
        this.gameScreen.deckSize = 0;
        for (i = 0; i < 5; i++) {
            this.gameScreen.questSlotTypes[i] = data[pos];
            this.gameScreen.questSlotIds[i] = data[pos + 1];
            if (this.gameScreen.questSlotIds[i] > -1) {
                this.gameScreen.deckSize++;
            }
            this.gameScreen.dropCount[i] = data[pos+2];
            this.gameScreen.deckSlots[i] = data[pos+3];
            pos = pos + 4;
        }
        // Skips questCount bytes, so everything after this depends on questCount matching the value used
        // when the record was written. With listSize 10 and questCount 0, this point is byte 610.
        pos = pos + this.gameScreen.questCount;
        for (i = 0; i < 5; i++) {
            this.gameScreen.actionStates[i] = data[pos++];
        }
        this.gameScreen.defense = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.lastDirection = data[pos++];
        this.gameScreen.currentFrame = data[pos++];
        this.gameScreen.lastTile = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.gameScreen.blinkTimer = data[pos++];
        this.gameScreen.blinkLimit = data[pos++];
        this.gameScreen.dirFlag = data[pos++];
        this.gameScreen.bonusTimer = data[pos++];
        this.gameScreen.lastEvent = data[pos++];
        this.gameScreen.kills = data[pos++];
        this.gameScreen.menuIndex = data[pos++];
        this.gameScreen.lastItemIndex = ByteUtil.readInt(data, pos);
        pos = pos + 4;
        this.keyState = data[pos++];
        // The hero's cell; a continued game starts there.
        this.gameScreen.player.col = data[pos++];
        this.gameScreen.player.row = data[pos++];
        // pos now stands at 639 + questCount, the length saveGame allocates.
        data = null;
        storeName = null;
        j = 0;
        String stateStore = "state.s";
        // The second record is optional. When it is absent, cooldowns 0, 1, 2, 3, 5 and 7 become
        // -1, 4 and 6 are left unchanged, and idle is not set.
        byte[] stateData = ByteUtil.loadRecord(stateStore, this.currentSlot, -1);
        if(stateData == null){
            this.gameScreen.cooldowns[0] = -1;
            this.gameScreen.cooldowns[1] = -1;
            this.gameScreen.cooldowns[2] = -1;
            this.gameScreen.cooldowns[3] = -1;
            this.gameScreen.cooldowns[5] = -1;
            this.gameScreen.cooldowns[7] = -1;
        } else {
            // State record layout, in saveGame's order: cooldowns 1, 7, 0, 5 and 3 as ints, then
            // cooldown 2 as one byte, 21 bytes in all.
            stateData = ByteUtil.decrypt(ByteUtil.loadRecord(stateStore, this.currentSlot, -1));
            this.gameScreen.cooldowns[1] = ByteUtil.readInt(stateData, j);
            j += 4;
            this.gameScreen.cooldowns[7] = ByteUtil.readInt(stateData, j);
            j += 4;
            this.gameScreen.cooldowns[0] = ByteUtil.readInt(stateData, j);
            j += 4;
            this.gameScreen.cooldowns[5] = ByteUtil.readInt(stateData, j);
            j += 4;
            this.gameScreen.cooldowns[3] = ByteUtil.readInt(stateData, j);
            j += 4;
            this.gameScreen.cooldowns[2] = stateData[j++];
            this.gameScreen.idle = true;
            this.gameScreen.statusRefresh = true;
        }
        stateData = null;
        stateStore = null;
    }

    public void allocateSlots() {
        if (checkB != GuardTable.values[12]) {
            return;
        }
        this.clearSlots();
        this.clearItems();
        // The new arrays hold 0 everywhere, so any -1 empty-slot marker must be written by the
        // caller.
        this.bagIds = new int[this.entryCount];
        this.bagCounts = new int[this.entryCount];
        this.slotFlags = new int[this.entryCount];
        this.itemIds = new int[this.listSize];
        this.itemCounts = new int[this.listSize];
    }

    public void clearSlots() {
        if (checkA != GuardTable.values[8]) {
            return;
        }
        this.bagIds = null;
        this.bagCounts = null;
        this.slotFlags = null;
    }

    public void clearItems() {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        this.itemIds = null;
        this.itemCounts = null;
    }

    public void allocateStats() {
        if (checkSeed9 != GuardTable.values[9]) {
            return;
        }
        // Existing tables are kept, so their contents survive repeated calls; clearStats releases
        // them.
        if (this.equippedIds == null) {
            this.equippedIds = new int[8];
            this.levels = new int[8];
            this.counts = new int[8];
        }
    }

    public void clearStats() {
        if (checkB != GuardTable.values[12]) {
            return;
        }
        this.equippedIds = null;
        this.levels = null;
        this.counts = null;
    }

    public void drawSlotItem(int i) {
        if (checkB != GuardTable.values[12]) {
            return;
        }
        // Hidden entries (-1) load nothing; other entries load the item's text with mode 10.
        if (this.menuItems[i] > -1) {
            this.loadData(10, this.menuItems[i], 0, 0);
        }
    }

    /**
     * Menu entries are item indices into itemTable.types. Types 1 and 3 are hidden unless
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
            case 0:
                this.menuSize = 20;
                this.menuItems = new int[this.menuSize];
                this.menuCounts = new int[this.menuSize];
                this.menuFlags = new int[this.menuSize];
                // Kind 0 lists items 2..21 in order.
                for (i = 0; i < this.menuSize; i++) {
                    if (i < 20) {
                        this.menuItems[i] = 2 + i;
                        byte val = this.itemTable.types[this.menuItems[i]];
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
                // There are 30 entries only when flag is set and flag2 is not. The last two of
                // those are always -1, because only 28 ids are filled per kind.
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
                        // 177, so types needs at least 178 entries.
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
                        byte val = this.itemTable.types[this.menuItems[i]];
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
     * percent is a percentage. The filled width is 69 × percent / 100, multiplied first so that small values
     * are not truncated to 0; for example, 50 gives 34 of 69 pixels. Values above 100 overrun the
     * bar.
     */
    public void drawProgressBar(int percent) {
        if (checkSeed9 != GuardTable.values[9]) {
            return;
        }
        fillScreen(0);
        setCursor(0, 0);
        int x = 22;
        // The bar sits at x 22 and y centerY / 2, which is 55 on the 220-px layout.
        int y = this.centerY/2;
        fillRectAt(x, y, 69, 45, 0xffffff);
        fillRectAt(x, y, 69 * percent/100, 45, 0xc0504d);
        fillRectAt(x,21+y,70,3,0);
        fillRectAt(x+46,y,25,21,0);
        drawImageAt(uiImages[0], x, y);
        drawImageAt(uiImages[20], x, 24+y);
        drawText(new StringBuffer().append(percent).append(" ").append("%").toString(),x+3,y+58+13,0xffff00);
    }

    public void drawSprite(int id, int x, int y) {
        if (checkSeed9 != GuardTable.values[9]) {
            return;
        }
        int sheet = 0;
        // Sprites 0..2 come from uiImages[0] and higher ones from uiImages[1]. The four sprite
        // arrays must have an entry for id.
        if (id > 2) {
            sheet = 1;
        }
        // The four tables act as source x, source y, width and height of the cell cut from the
        // sheet. They are bytes, so each value is at most 127.
        drawImageClipped(this.uiImages[sheet], x, y, this.spriteX[id], this.spriteY[id], this.spriteFrame[id], this.spriteId[id]);
    }

    /**
     * slot is the save slot; -1 draws nothing. menuData holds 8 ints per slot: offset 0 == 1 marks a
     * used slot, 4 and 5 are the two levels shown, 6 picks image 14 or 15, and 7 is the completion
     * count.
     */
    public void drawSlotDetail(int slot) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        int x = (this.panelWidth - 116) / 2;
        int y = (this.baseY - 138/2*2) / 2;
        int off = 0;
        int maxNum = 26;
        if (slot > -1) {
            this.drawRightText(this.saveSlotNames[slot], 1, y + 105 + 10 + 5, 0xf8c616);
            if (this.menuData[0 + slot * 8] == 1) {
                this.drawText("\u795e\u5251 \u7b49\u7ea7 " + this.menuData[4 + slot * 8], x + 14, y + 38, 0x82eef6);
				this.drawText("\u9b54\u5251 \u7b49\u7ea7 " + this.menuData[5 + slot * 8], x + 14, y + 56, 0x82eef6);
                int count = this.menuData[7 + slot * 8];
                // Counts above 26 lose 8, then the percentage of 26 is shown: 13 gives 50%, and 30
                // becomes 22, which gives 84%.
                if(count > 26) count = count - 8;
                this.drawText(this.completionLabels[0] + (count*100/maxNum<0?0:count*100/maxNum) + "%", x + 14 + 5, y + 76 + 4, 0xf58b83);
                if (this.menuData[6 + slot * 8] == 0) {
                    this.drawImageAt(this.titleMenu.images[0][14], this.centerX - this.titleMenu.images[0][14].getWidth() / 2, y + 91 + 7);
                } else {
                    this.drawImageAt(this.titleMenu.images[0][15], this.centerX - this.titleMenu.images[0][15].getWidth() / 2, y + 91 + 7);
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
        // max is raised to at least 1. current is right-aligned before the separator glyph and max
        // is drawn after it.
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
        // 142 px wide starting 71 px left of centerX, so it is centered. The height 70 + h grows
        // evenly up and down: h = 60 gives a box 130 high starting at y 50.
        this.drawFrame(this.centerX - 66 - 5, this.centerY - 30 - h/2 ,142,70+h,0x181400,0xceba8c,0x2937);
    }

    public void drawFrame(int x, int y, int w, int h, int outline, int innerOutline, int fill) {
        if (checkA != GuardTable.values[8]) {
            return;
        }
        // The two outline rectangles are inset 2 px in opposite directions, which leaves the
        // corners open for corner images 16..19. Those images are placed 7 px in from the right
        // and bottom edges.
        this.fillRectAt(x + 1, y + 1, w - 2, h - 2, fill);
        this.drawRectAt(x + 2, y, w - 4, h, outline);
        this.drawRectAt(x + 1, y + 1, w - 2, h - 2, innerOutline);
        this.drawRectAt(x, y + 2, w, h - 4, outline);
        this.drawImageAt(this.uiImages[16], x, y);
        this.drawImageAt(this.uiImages[17], x + w - 6 - 1, y);
        this.drawImageAt(this.uiImages[18], x, y + h - 6 - 1);
        this.drawImageAt(this.uiImages[19], x + w - 6 - 1, y + h - 6 - 1);
    }

    public void drawPrompt() {
        if (checkC != GuardTable.values[13]) {
            return;
        }
        int color = 0xceba8c;
        int off = 100;
        // The panel grows with the line count: 0 for up to two lines, 55 for three or four, and
        // 100 for five or six. The buttons move down by half of that.
        if (this.messageLines[2].length() == 0) {
            off = 0;
        } else if (this.messageLines[3].length() == 0 || this.messageLines[4].length() == 0) {
            off = 55;
        }
        color = 0xd2d2d2;
        this.drawPanel(off);
        // The line count stops at the first empty line from index 1, so text after an empty line
        // is not drawn.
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
        // promptChoice 0 draws a single button. 1 and 2 draw two buttons and highlight the one
        // matching the cursor. 3 draws two labels only. Any other value, such as the initial -1,
        // draws no buttons.
        switch (this.promptChoice) {
            case 0:
                this.drawFramedRect(this.centerX - 20, this.centerY - 33 + 11 + 3 + 22 + 17 - 3 + off / 2 - 4 - 2, 40, 23, 0x991900, 0xdfd97b);
                this.drawRightText("\u786e\u8ba4", 1, this.centerY - 33 + 18 + 3 + 15 + 18 + off / 2 - 4 - 1, 0xffffff);
                break;
            case 1:
            case 2:
                // A null gameScreen falls back to the plain two-button layout.
                if (this.gameScreen != null) {
                    if (this.gameScreen.mode != 2) {
                        if (this.gameScreen.levelIndex == 18) {
                            this.drawFramedRect(this.centerX - 15 - 35, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, promptChoice == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawFramedRect(this.centerX - 15 + 15, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, promptChoice == 2 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawRightText("1.\u5929\u754c", -25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xFFFFFF);
                            this.drawRightText("2.\u9b54\u754c", 25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                        } else {
                            this.drawFramedRect(this.centerX - 15 - 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, promptChoice == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawFramedRect(this.centerX - 15 + 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, promptChoice == 2 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawRightText("\u662f", -25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                            this.drawRightText("\u5426", 25, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                        }
                    } else {
                        // In mode 2, the wider pair of buttons is used once level or
                        // levelB reaches 20 while the matching header byte is still 0.
                        if (this.gameScreen.player.level >= 20 && header[0] == 0 || this.gameScreen.player.levelB >= 20 && header[1] == 0) {
                            this.drawFramedRect(this.centerX - 15 - 35 - 6, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 53, 23, promptChoice == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawFramedRect(this.centerX - 15 + 15 + 6, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 53, 23, promptChoice == 2 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawRightText("1.\u5a01\u529b", -28, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                            this.drawRightText("2.\u9b54\u6cd5", 33, this.centerY - 33 + 11 + 3 + 19 + 18 + off / 2 - 4 - 2, 0xffffff);
                        } else {
                            this.drawFramedRect(this.centerX - 15 - 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, promptChoice == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawFramedRect(this.centerX - 15 + 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, promptChoice == 2 ? 0x991900 : 0x2937, 0xdfd97b);
                            this.drawRightText("\u662f", -25, this.centerY - 33 + 11 + 3 + 20 + 18 + off / 2 - 4 - 2, 0xffffff);
                            this.drawRightText("\u5426", 25, this.centerY - 33 + 11 + 3 + 20 + 18 + off / 2 - 4 - 2, 0xffffff);
                        }
                    }
                } else {
                    this.drawFramedRect(this.centerX - 15 - 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, promptChoice == 1 ? 0x991900 : 0x2937, 0xdfd97b);
                    this.drawFramedRect(this.centerX - 15 + 25 - 10, this.centerY - 33 + 11 + 3 + 19 + 17 - 3 + off / 2 - 4 - 2, 50, 23, promptChoice == 2 ? 0x991900 : 0x2937, 0xdfd97b);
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


          public void flipMode() {
              // Each public method first compares a static check value with a fixed
              // GuardTable.values entry and silently does nothing on a mismatch. Changing
              // either side alone turns the method into a no-op.
              if(checkA != GuardTable.values[8]) return;
              if (promptChoice == 1) promptChoice = 2;
              else if (promptChoice == 2) promptChoice = 1;
          }
    
          public void flipPage() {
              if(checkC != GuardTable.values[13]) return;
              // Same swap as flipMode, but gated on checkC against GuardTable.values[13].
              if (promptChoice == 1) promptChoice = 2;
              else if (promptChoice == 2) promptChoice = 1;
          }
    
          /* -----------------------------------------------------------------
             Sets the cursor and fills the message lines for the given code.
             ----------------------------------------------------------------- */
    
          public void showMessage(int row, int code) {
              if(checkB != GuardTable.values[12]) return;
              // Code 120 always uses prompt 2. For every other code, a requested row of 2 becomes
              // 1.
              if (code == 120) {
                  row = 2;
              } else if (row == 2) {
                  row = 1;
              }
              promptChoice = row;
              // Only lines 1 to 5 are cleared here, so messageLines needs at least six entries,
              // and a case only sets the lines it uses. messageLines[0] is not cleared, so a code
              // with no case (for example 30) leaves the previous first line in place.
              messageLines[1] = messageLines[2] = messageLines[3] =messageLines[4] =messageLines[5] = "";
              switch (code) {
                case 0:
                    messageLines[0] = " 已保存。";
                    break;
                case 1:
                    messageLines[0] = " 要回到主菜单吗？";
                    break;
                case 2:
                    messageLines[0] = "没有空位";
                    break;
                case 3:
                    messageLines[0] = "不能使用";
                    break;
                case 4:
                    messageLines[0] = " 是否确定加点？";
                    break;
                case 5:
                    messageLines[0] = "点数不足";
                    break;
                case 6:
                    messageLines[0] = "因点数不足";
                    messageLines[1] = " 接收任务失败！";
                    // Codes 6, 7, 8, 18, 36 and 55 also call music.onTick(500); the other codes
                    // only set text.
                    music.onTick(500);
                    break;
                case 7:
                    messageLines[0] = " 进行任务！";
                    music.onTick(500);
                    break;
                case 8:
                    messageLines[0] = " 完成任务！";
                    music.onTick(500);
                    break;
                case 9:
                    messageLines[0] = " 金币不足！";
                    break;
                case 10:
                    messageLines[0] = " 已买入！";
                    break;
                case 11:
                    messageLines[0] = " 不能继续买入！";
                    break;
                case 12:
                    messageLines[0] = " 已卖出！";
                    break;
                case 13:
                    messageLines[0] = " 不能卖出的物品！";
                    break;
                case 14:
                    messageLines[0] = " 没有！";
                    break;
                case 15:
                    messageLines[0] = " 要去魔界？";
                    break;
                case 16:
                    messageLines[0] = " 没有防御强化咒书！";
                    break;
                case 17:
                    messageLines[0] = " 强化成功！";
                    messageLines[1] = "";
                    break;
                case 18:
                    messageLines[0] = " 强化失败！";
                    messageLines[1] = "";
                    music.onTick(500);
                    break;
                case 19:
                    messageLines[0] = "快速保存里有";
                    messageLines[1] = " 同样的物品。";
                    break;
                case 20:
                    messageLines[0] = " 是否需要帮助？";
                    break;
                case 21:
                    messageLines[0] = " 禁止进入。";
                    break;
                case 22:
                    messageLines[0] = " 先选择剑的种类。";
                    break;
                case 23:
                    messageLines[0] =" 不能快速登陆的物品。";
                    break;
                case 24:
                    messageLines[0] =" 不能使用的物品。";
                    break;
                case 25:
                    messageLines[0] =" 取消任务吗？";
                    break;
                case 26:
                    messageLines[0] =" 无法删除任务。";
                    break;
                case 27:
                    messageLines[0] =" 无法装备。";
                    break;
                case 28:
                    messageLines[0] =" 物品不足。";
                    break;
                case 29:
                    messageLines[0] =" 购买吗？";
                    break;
                case 31:
                    messageLines[0] =" 圣剑已装备。";
                    break;
                case 32:
                    messageLines[0] =" 魔剑已装备。";
                    break;
                case 33:
                    messageLines[0] =" 是否保存？";
                    break;
                case 34:
                    messageLines[0] =" 经验值不足。";
                    break;
                case 35:
                    messageLines[0] =" 给予成功！";
                    break;
                case 36:
                    messageLines[0] =" 给予失败！";
                    music.onTick(500);
                    break;
                case 37:
                    messageLines[0] =" 无法保存。";
                    break;
                case 38:
                    messageLines[0] =" 所需特技等级不足。";
                    break;
                case 39:
                    messageLines[0] =" 等级不足。";
                    break;
                case 40:
                    messageLines[0] =" 初始化成功。";
                    break;
                case 41:
                    messageLines[0] =" 无法使用。";
                    break;
                case 42:
                    messageLines[0] =" 要删除存档吗？";
                    break;
                case 43:
                    messageLines[0] =" 没有保存的文件。";
                    break;
                case 49:
                    messageLines[0] =" 金币不足。";
                    messageLines[1] = "";
                    break;
                case 53:
                    messageLines[0] =" 准备中。";
                    messageLines[1] = "";
                    break;
                case 54:
                    messageLines[0] =" 提炼魔石成功！";
                    messageLines[1] = "";
                    break;
                case 55:
                    messageLines[0]="空位不足，";
                    messageLines[1] =" 任务完成失败！";
                    music.onTick(500);
                    break;
                case 57:
                    messageLines[0] =" 提炼魔石失败！";
                    messageLines[1] = "";
                    break;
                case 58:
                    messageLines[0] =" 无法继续购买。";
                    break;
                case 59:
                    messageLines[0] =" 物品已满。";
                    break;
                case 60:
                	messageLines[0] =" 主线任务完成！";
                	messageLines[1] = " 移到主菜单。";
                    break;
                case 61:
                	messageLines[0] =" 没有储存空间。";
                    break;
                case 62:
                	messageLines[0] =" 装备比等级高，";
                	messageLines[1] = " 附加惩罚。";
                	messageLines[2] ="";
                    break;
                case 63:
                	messageLines[0] =" 偷盗失败时，";
                	messageLines[1] = "附加惩罚";
                	messageLines[2] ="";
                    break;
                case 64:
                	messageLines[0] =" 偷盗成功！";
                	messageLines[1] = "";
                    break;
                case 65:
                	messageLines[0] =" 偷盗失败！";
                	messageLines[1] = "";
                    break;
                case 66:
                	messageLines[0] =" 不能装备剑。";
                	messageLines[1] = "";
                    break;
                case 67:
                	messageLines[0] ="死亡后会减少";
                	messageLines[1] = " 人物的经验值。";
                	messageLines[2] ="";
                    break;
                case 68:
                	messageLines[0] =" 任务中，";
                	messageLines[1] = " 不能丢掉物品。";
                	messageLines[2] ="";
                    break;
                case 69:
                	messageLines[0] =" 学习附加职业。";
                	messageLines[1] = "";
                    break;
                case 70:
                	messageLines[0] =" 任务已满，";
                	messageLines[1] = " 不能再接受任务！";
                    break;
                case 71:
                	messageLines[0] ="所持有金钱不足";
                	messageLines[1] = "，不能进行偷盗。";
                    break;
                case 80:
                	messageLines[0] =" 要复活吗？";
                	messageLines[1] = "";
                    break;
                case 84:
                	messageLines[0] =" 取消保管？";
                	messageLines[1] = "";
                    break;
                case 85:
                	messageLines[0] =" 返回记录点。";
                	messageLines[1] = "";
                    break;
                case 86:
                	messageLines[0] =" 保管箱空位不足！";
                	messageLines[1] = "";
                    break;
                case 87:
                	messageLines[0] ="不能装备";
                	messageLines[1] = "2种以上药水";
                    break;
                case 89:
                	messageLines[0] =" 没有可删除的存档。";
                    break;
                case 91:
                	messageLines[0] =" 强化石使用中，";
                	messageLines[1] = " 不能再强化。";
                    break;
                case 92:
                	messageLines[0] =" 課金失敗!";
                	messageLines[1] = "";
                    break;
                case 97:
                	messageLines[0] =" 要选择这剑吗？";
                    break;
                case 98:
                	messageLines[0] =" 选择剑的种类！";
                	messageLines[1] = "1.力量型";
                	messageLines[2] = "2.魔法型";
                    break;
                case 109:
                	messageLines[0] ="数設定";
                    break;
                case 120:
                	messageLines[0] ="确定保存在此位";
                	messageLines[1] = "置吗？";
                	messageLines[2] ="您将会遗失原有";
                	messageLines[3] ="的存档。";
                	break;
                case 121:
                	messageLines[0] ="重新开始会丢失";
                	messageLines[1] = "数据（包括付费";
                	messageLines[2] ="物品）要继续吗？";
                	break;
                case 200:
                	messageLines[0] =" 接続失敗!";
                	break;
                case 305:
                	messageLines[0] =" 是否结束游戏？";
                	break;
                }
          }
          
          /* -----------------------------------------------------------------
             Draws the confirm panel for the selected item.
             ----------------------------------------------------------------- */
    
          public void drawConfirmPanel(boolean fromStore){
        	  // Gated on checkSeed9 against GuardTable.values[9]; a mismatch skips all drawing.
        	  if(checkSeed9 != GuardTable.values[9])
        		  return;
        	  int offsetY = -3, panelStyle = 0, localX, localY;
              drawPanel(0);
              localX = -59 + centerX;
              localY = -33 + centerY;
              drawImageAt(uiImages[7],localX + 47,localY + 22+offsetY);
              drawSprite(6,localX + 80,localY + 15 + offsetY);
              drawSprite(7,localX + 80,localY + 34 + offsetY);
              drawSprite(8,localX + 66,localY + 24 + offsetY);
              drawSprite(9,localX + 97,localY + 24 + offsetY);
              // Clears the 16 × 16 icon well before the item icon is drawn into it.
              fillRectAt(localX + 17, localY + 18 + offsetY, 16, 16, 0);
              // stackAmount is centered on its x position (align 0).
              drawNumber(uiImages[1],localX + 82,localY + 23 + offsetY,5,7,gameScreen.inGameMenu.stackAmount,0,0);
              // Border
              drawFramedRect(centerX - 20, centerY - 33 + 11 + 3 + 15 + 17 - 3 + offsetY - 1,
            		  40, 22, 0x991900, 0xDFD97B);
              drawRightText("确认", 1, centerY - 33 + 11 + 3 + 15 + 18 + offsetY, 0xFFFFFF);
              // Both tables are indexed by the same inGameMenu.cursor: bagIds when not fromStore,
              // itemIds when fromStore.
              if(!fromStore){
            	  int id = bagIds[gameScreen.inGameMenu.cursor];
            	  drawTile(localX + 19,localY + 20 + offsetY,id);
              }else{
            	  int id = itemIds[gameScreen.inGameMenu.cursor];
            	  drawTile(localX + 19,localY + 20 + offsetY,id);
              }
    
          }
    
          /* -----------------------------------------------------------------
             Draws the item panel, or the message lines with the cursor.
             ----------------------------------------------------------------- */
          public void drawMenuPanel(){
        	  
        	  if(checkA != GuardTable.values[8]) return;
        	  int localX, localY;
              int totalPrice = 0;
              localX = -59 + centerX;
              localY = -33 + centerY;
              // Without a gameScreen this falls to panel 8. The item branch below still reads
              // gameScreen.inGameMenu.
              if (this.gameScreen != null&&this.gameScreen.twoLinePrompt) {
                  drawPanel(0);
              } else {
                  drawPanel(8);
              }
              // An empty first message line selects the item quantity panel; otherwise the message
              // lines form a cursor list.
              if (messageLines[0].length() == 0) {
            	  int id = 0;
            	  // lastPicked and its icon are shown for rows 0 and 1 while there is no
            	  // selection.
            	  if (panelCursor < 2) {
                      if (this.gameScreen.selection == null) {
                          drawNumber(uiImages[1], centerX + 44 - 9 , localY + 5, 5, 7, this.lastPicked, -1, -1);
                          drawImageAt(uiImages[9], centerX + 44 + 7 - 9, localY + 4);
                      } 
                  }
            	  // Clean slot
                  fillRectAt(-59 + centerX + 18,-33 + centerY + 19,14,14,0);
                  drawRectAt(-59 + centerX + 18 - 1,-33 + centerY + 19 - 1,16,16,0xff0000);
                  if(panelCursor == 0){
                	  id = menuItems[this.gameScreen.inGameMenu.cursor];
                  	drawTile(localX + 19,localY + 18 + 2,id);
                	  // Prices differ by list. menuItems entries cost four times the table price:
                	  // price 25 and count 3 give 25 * 4 * 3 = 300 here, against 25 * 3 = 75 for
                	  // bagIds entries.
                	  totalPrice = this.itemTable.costs[id] * 4 * this.gameScreen.inGameMenu.amount;
                  	} else if(panelCursor == 1){
                  		id = bagIds[this.gameScreen.inGameMenu.cursor];
                  	drawTile(localX + 19,localY + 18 + 2,id);
                	  totalPrice = this.itemTable.costs[id] * this.gameScreen.inGameMenu.amount;
                  	} else if(panelCursor == 2){
                  		// In mode 2 the icon comes from titleMenu.pendingAction instead of the
                  		// selected slot, and none is drawn when subIndex is 20 or 21.
                  		if(this.titleMenu.subIndex != 20 && this.titleMenu.subIndex != 21){
                  			id = bagIds[this.titleMenu.pendingAction];
                        	drawTile(localX + 19,localY + 18 + 2,id);
                  		}
                  	}
            	  // The quantity arrows appear for panel rows 0, 1 and 3.
            	  if (panelCursor < 2||panelCursor == 3) {
                      drawImageAt(uiImages[7], localX + 47, localY + 22);
                      drawSprite(6, localX + 80, localY + 15);
                      drawSprite(7, localX + 80, localY + 34);
                      drawSprite(8, localX + 66, localY + 24);
                      drawSprite(9, localX + 97, localY + 24);
                  }
            	  if(panelCursor < 2){
            		  drawNumber(uiImages[1], localX + 17 + 65, localY + 18 + 5, 5, 7, this.gameScreen.inGameMenu.amount, 0, -1);
                      drawNumber(uiImages[1], localX + 17, localY + 18 + 18, 5, 7, totalPrice, 1, -1);
            	  }
            	  drawFramedRect(-15 + centerX  - 5, centerY - 33 + 11 + 3 + 15 + 17 - 3 - 2,
                    40, 24, 0x991900, 0xDFD97B);
            	  drawRightText("确认", 1, centerY - 33 + 11 + 3 + 15 + 18, 0xFFFFFF);
            	  
              } else if(this.gameScreen != null&&this.gameScreen.twoLinePrompt){
            	  // The twoLinePrompt layout has two message lines, so its cursor rows are 1 and 2. The
            	  // rows sit 20 px apart, and the cursor image is one pixel below its text line.
            	  switch(panelCursor){
            	  case 0:
                      drawRightText(messageLines[0], 0, centerY - 33 + 11 + 10 + 7 - 4, 0xFF0000);
                      drawImageAt(uiImages[3],centerX -45,centerY - 33 + 11 + 11 + 7 - 4);
                      break;
            	    case 1:
                      drawRightText(messageLines[0], 5, centerY - 33 + 11 + 10 - 4, 0xFF0000);
                      drawRightText(messageLines[1], 5, centerY - 33 + 11 + 10 + 20 - 4, 0xFFFFFF);
                      drawImageAt(uiImages[3],5 + centerX -45,centerY - 33 + 11 + 11 - 4);
                      break;
            	    case 2:
                      drawRightText(messageLines[0], 5, centerY - 33 + 11 + 10 - 4, 0xFFFFFF);
                      drawRightText(messageLines[1], 5, centerY - 33 + 11 + 10 + 20 - 4, 0xFF0000);
                      drawImageAt(uiImages[3],5 + centerX -45,centerY - 33 + 11 + 31 - 4);
                      break;
            	  }
              } else{
            	  switch(panelCursor){
            	  case 0:
                      drawRightText(messageLines[0], 0, centerY - 33 + 11 + 10 + 7 - 12 - 2, 0xFF0000);
                      drawImageAt(uiImages[3],centerX -55,centerY - 33 + 11 + 11 + 7 - 12 - 2);
                      break;
            	    case 1:
                      drawRightText(messageLines[0], 5, centerY - 33 + 11 + 10 - 12 - 2, 0xFF0000);
                      drawRightText(messageLines[1], 5, centerY - 33 + 11 + 10 + 20 - 12 - 2, 0xFFFFFF);
                      drawRightText(messageLines[2], 5, centerY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 0xFFFFFF);
                      drawImageAt(uiImages[3],5 + centerX -55,centerY - 33 + 11 + 11 - 12 - 2);
                      break;
            	    case 2:
                      drawRightText(messageLines[0], 5, centerY - 33 + 11 + 10 - 12 - 2, 0xFFFFFF);
                      drawRightText(messageLines[1], 5, centerY - 33 + 11 + 10 + 20 - 12 - 2, 0xFF0000);
                      drawRightText(messageLines[2], 5, centerY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 0xFFFFFF);
                      drawImageAt(uiImages[3],5 + centerX -55,centerY - 33 + 11 + 31 - 12 - 2);
                      break;
            	    case 3:
                        drawRightText(messageLines[0], 5, centerY - 33 + 11 + 10 - 12 - 2, 0xFFFFFF);
                        drawRightText(messageLines[1], 5, centerY - 33 + 11 + 10 + 20 - 12 - 2, 0xFFFFFF);
                        drawRightText(messageLines[2], 5, centerY - 33 + 11 + 10 + 20 + 20 - 12 - 2,0xFF0000);
                        drawImageAt(uiImages[3],5 + centerX -55,centerY - 33 + 11 + 51 - 12 - 2);
                        break;
            	  }
              }
          }
        
          public void moveCursorUp() {
          if(checkSeed9 != GuardTable.values[9]) return;
            if(this.gameScreen.twoLinePrompt){
            	panelCursor--;
            	// twoLinePrompt wraps within rows 1 to 2, otherwise within 1 to 3. Row 0 is never
            	// produced, so up from 0 lands on the last row.
            	if (panelCursor < 1) {
                  panelCursor = 2;
          	}
            } else{
            	panelCursor--;
            	if (panelCursor < 1) {
                    panelCursor = 3;
            	}
            }
            
          }
        
          public void moveCursorDown() {
          if(checkB != GuardTable.values[12])
        	  return;
          if(this.gameScreen.twoLinePrompt){
         	 panelCursor++;
         	 if (panelCursor > 2) {
               panelCursor = 1;
       }
           } else{
         	  panelCursor++;
         	  if (panelCursor > 3) {
                  panelCursor = 1;
         	  }
           }
          }

        /* -----------------------------------------------------------------
           Draws the 12x12 icon of an item.
           ----------------------------------------------------------------- */
        public void drawTile(int x, int y, int id) {
        	if(checkA != GuardTable.values[8]) return;
        	// select fills itemTable.attrs, and everything below reads it. Entry 0 picks the sheet,
        	// entry 1 the sub-kind, and entry 3 a variant.
        	this.itemTable.select(id);
        	// Sheet cells are 12 px wide. Sub-kind 4 uses cell 0, 2 cell 1, 0 cell 2, 1 cell 3 +
        	// variant, and 3 cell 6 + variant. Sub-kind 5 uses cell 10 for variants above 3,
        	// otherwise cell 9 or 10 by parity. Example: sub-kind 1 with variant 2 cuts at x 60.
        	switch (this.itemTable.attrs[0]) {
        		case 0:
        		if (this.itemTable.attrs[1] == 0) {
        		    drawImageClipped(uiImages[8],x,y,24,0,12,12);
	        	} else if (this.itemTable.attrs[1] == 1) {
	        		drawImageClipped(uiImages[8],x + 1,y,(this.itemTable.attrs[3] + 3) * 12,0,12,12);
	        	} else if (this.itemTable.attrs[1] == 3) {
	        		drawImageClipped(uiImages[8],x + 1,y,(this.itemTable.attrs[3] + 6) * 12,0,12,12);
		        } else if (this.itemTable.attrs[1] == 2) {
			    	drawImageClipped(uiImages[8],x,y,12,0,12,12);
    			} else if (this.itemTable.attrs[1] == 4) {
		        	drawImageClipped(uiImages[8],x,y,0,0,12,12);
		        } else if (this.itemTable.attrs[1] == 5) {
		        	if(this.itemTable.attrs[3] > 3)
		        		drawImageClipped(uiImages[8],x,y,10 * 12,0,12,12);
		        	else
		        		drawImageClipped(uiImages[8],x,y,(this.itemTable.attrs[3] % 2 + 9) * 12,0,12,12);
		        }
        		break;
        		case 1:
        			drawTypeIcon(x,y);
        			break;
        		case 2:
        			// Kind 2 counts cells down from 9, so attrs[1] of 4 gives cell 5 at x 60. It
        			// needs extraImages, which loadResources loads.
        			drawImageClipped(extraImages[3],x,y,(9 - this.itemTable.attrs[1]) * 12,0,12,12);
        			break;
        		default:
        		break;
        	}
        }

    boolean dirty;
    byte cycle = 0;
    int counter = 0;
    int[] table;
    public static final int NONE = -5;
    int dotCounter = 0;


    public void drawTypeIcon(int x, int y) {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        // attrs[2] picks a 12-px cell of extraImages[4] (1 at x 0, 2 at 12, 5 at 24, 3 at 36, 8 at
        // 48), or extraImages[2] for 6. Other values draw nothing. attrs comes from the select
        // call in drawTile.
        switch (this.itemTable.attrs[2]) {
        case 1: {
            this.drawImageClipped(this.extraImages[4], x, y, 0, 0, 12, 12);
            break;
        }
        case 2: {
            this.drawImageClipped(this.extraImages[4], x, y, 12, 0, 12, 12);
            break;
        }
        case 3: {
            this.drawImageClipped(this.extraImages[4], x, y, 36, 0, 12, 12);
            break;
        }
        case 5: {
            this.drawImageClipped(this.extraImages[4], x, y, 24, 0, 12, 12);
            break;
        }
        case 6: {
            this.drawImageClipped(this.extraImages[2], x, y, 0, 0, 12, 12);
            break;
        }
        case 8: {
            this.drawImageClipped(this.extraImages[4], x, y, 48, 0, 12, 12);
            break;
        }
        }
    }

    public void drawHeader() {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        // With baseY 220 the top is 160, which is below 233, so width becomes 176 - 12 + 5 = 169
        // and the frame spans 176 px, the whole panel.
        final int top = this.baseY - 60;
        int width = 233;
        if (top < 233) {
            width = this.panelWidth - 12 + 5;
        }
        this.drawFrame(0, top, width + 7, 60, 1840384, 16764705, 4069402);
        this.fillRectAt(2, top + 2, width + 3, 56, 0);
    }

    public void drawSlotPanel() {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return;
        }
        int bx = 0;
        final int yShift = 0;
        int faceId = -1;
        byte faceFlag = -1;
        this.setCursor(0, 0);
        this.drawHeader();
        // A face is looked up only for talk scripts (mode above -1) or while the game screen is
        // talking.
        if (this.mode > -1 || this.gameScreen.talking) {
            faceId = this.slotIndex[this.animIndex];
            if (faceId > -1) {
                faceFlag = this.faceFlags[faceId];
            }
            // Speaker 4 with face 7 is forced to the left side.
            if (this.animIndex == 4 && faceId == 7) {
                faceFlag = 0;
            }
        }
        if (this.mode > -1 || this.gameScreen.talking) {
            // A non-zero flag puts the 104-px name frame at the right edge; flag 0 puts it at the
            // left.
            if (faceFlag != 0) {
                bx = this.panelWidth - 104;
                this.drawFrame(bx, this.baseY - 60 - 22 + yShift, 104, 23, 1840384, 11706488, 6110249);
            }
            else {
                this.drawFrame(0, this.baseY - 60 - 22 + yShift, 104, 23, 1840384, 11706488, 6110249);
            }
        }
        // Two lines of the current speaker are drawn: line animTick and, if it exists, the next
        // one.
        this.drawChars(this.charTiles[this.animIndex][this.animTick], 17, this.baseY - 55 + yShift, 16777215);
        if (this.animTick + 1 < this.frameDurations[this.animIndex]) {
            this.drawChars(this.charTiles[this.animIndex][this.animTick + 1], 17, this.baseY - 35 + yShift, 16777215);
        }
        if (this.mode > -1 || this.gameScreen.talking) {
            if (faceId > -1) {
                String word = "";
                // Face 23 uses a fixed name, flag 0 replaces any name with another fixed one, and
                // a missing face (-1) shows a generic label.
                if (faceId == 23) {
                    word = "哈里斯";
                }
                else {
                    word = this.faceNames[faceId];
                }
                if (faceFlag == 0) {
                    word = "利安";
                    // The x offset centers the name over its frame: -34 from centerX for the left
                    // frame and 38 for the right one.
                    this.drawRightText(word, bx + (-this.panelWidth + 104) / 2 + 2, this.baseY - 62 - 14 + yShift - 1, 16758272);
                }
                else {
                    this.drawRightText(word, bx + (-this.panelWidth + 104) / 2 + 2, this.baseY - 62 - 14 + yShift - 1, 16758272);
                }
            }
            else {
                this.drawRightText("居民", bx + (-this.panelWidth + 104) / 2 + 2, this.baseY - 62 - 14 + yShift - 1, 16758272);
            }
            if (this.speakerActors[this.animIndex] != null) {
                this.gameScreen.drawActorIcon(this.speakerActors[this.animIndex], this.levelCounts[this.animIndex]);
            }
        }
        this.drawImageAt(this.skipIcon, this.panelWidth - 38, this.baseY - 15);
    }

    public void markStartTime() {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        this.frameStart = System.currentTimeMillis();
    }

    public void updateElapsed() {
        if (GameCanvas.checkSeed10 != GuardTable.values[10]) {
            return;
        }
        // Whole seconds since markStartTime; 2500 ms gives 2.
        this.tick = (int)((System.currentTimeMillis() - this.frameStart) / 1000L);
    }

    public int levelColor(int index) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return 0;
        }
        // -1 stands for item 22.
        if (index == -1) {
            index = 22;
        }
        // Levels 20, 40 and 60 get their own colours, and every other value shares one.
        final int level = this.levelValue(index);
        if (level == 20) {
            return 2279172;
        }
        if (level == 40) {
            return 16711680;
        }
        if (level == 60) {
            return 16776960;
        }
        return 3195903;
    }

    public int levelValue(final int itemId) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return 0;
        }
        // Slot values up to 1 fall back to the id's tier from indexToTier. Higher values give 20
        // per slot, so 2 gives 40 and 3 gives 60.
        if (this.itemTable.slots[itemId] <= 1) {
            return this.indexToTier(itemId);
        }
        return this.itemTable.slots[itemId] * 20;
    }

    public int indexToTier(final int itemId) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return 0;
        }
        // Item 20 is checked before the 2..21 range, so it gets 1 instead of 0. Ids outside every
        // range give -1.
        if (itemId == 20) {
            return 1;
        }
        if (itemId >= 2 && itemId <= 21) {
            return 0;
        }
        if (itemId >= 54 && itemId <= 85) {
            return 4;
        }
        if (itemId >= 22 && itemId <= 53) {
            return 5;
        }
        if (itemId >= 86 && itemId <= 117) {
            return 6;
        }
        if (itemId >= 118 && itemId <= 149) {
            return 7;
        }
        if (itemId >= 150 && itemId <= 181) {
            return 9;
        }
        return -1;
    }

    public void drawProgress(final int kind) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        String chars = "";
        switch (kind) {
        case 1: {
            chars = " 跳过中";
            break;
        }
        case 2: {
            chars = " 強化中";
            break;
        }
        case 3: {
            chars = " 付与中";
            break;
        }
        case 7: {
            chars = " 保存中";
            break;
        }
        }
        // animated trailing dots
        if (this.dotCounter % 20 < 5) {
            chars = new StringBuffer().append(chars).append(".").toString();
        }
        else if (this.dotCounter % 20 < 10) {
            chars = new StringBuffer().append(chars).append("..").toString();
        }
        else if (this.dotCounter % 20 < 15) {
            chars = new StringBuffer().append(chars).append("...").toString();
        }

        switch (kind) {
        case 1:
        case 2: {
            this.drawFrame(this.centerX - 40 - 5, this.centerY - 15, 90, 30, 1840384, 11706488, 0);
            this.drawText(chars, this.centerX - 25 - 4, this.centerY - 6, 16777215);
            break;
        }
        case 7: {
            this.drawFrame(this.centerX - 59, this.centerY - 15, 118, 30, 1840384, 11706488, 0);
            this.drawText(chars, this.centerX - 25, this.centerY - 30 + 24, 14989912);
            break;
        }
        }
    }

    public void drawInfoBox(final String line1, final String line2, final String line3) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return;
        }
        int diff;
        // The box height follows the line count: 30 for one line, 44 for two and 64 for three.
        // Empty lines are still passed to drawRightText.
        if (line3.length() == 0 && line2.length() == 0) {
            diff = 24;
            this.drawFrame(this.centerX - 59, this.centerY - 15, 118, 30, 1840384, 11706488, 0);
        }
        else if (line3.length() == 0) {
            diff = 16;
            this.drawFrame(this.centerX - 59, this.centerY - 22, 118, 44, 1840384, 11706488, 0);
        }
        else {
            this.drawFrame(this.centerX - 59, this.centerY - 32, 118, 64, 1840384, 11706488, 0);
            diff = 8;
        }
        this.drawRightText(line1, 0, this.centerY - 30 + diff, 14989912);
        this.drawRightText(line2, 0, this.centerY - 15 + diff, 14989912);
        this.drawRightText(line3, 0, this.centerY + diff, 14989912);
    }

    public void fillScreen(final int color) {
        if (GameCanvas.checkSeed10 != GuardTable.values[10]) {
            return;
        }
        this.gfx.setColor(color);
        // Covers the whole screen and ignores boxLeft and boxTop.
        this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    public void fillMargins(final int color) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(color);
        // The left, right and top strips are filled, and the bottom strip is drawn as lineCount
        // single lines. On the 176 × 220 layout every strip is empty.
        this.gfx.fillRect(0, 0, this.boxLeft, this.screenHeight);
        this.gfx.fillRect(this.boxLeft + this.panelWidth, 0, this.screenWidth - this.boxLeft - this.panelWidth, this.screenHeight);
        this.gfx.fillRect(0, 0, this.screenWidth, this.boxTop);
        for (int i = 0; i < this.lineCount; ++i) {
            this.gfx.drawLine(0, this.boxTop + this.baseY + i, this.screenWidth, this.boxTop + this.baseY + i);
        }
    }

    public void drawText(final String text, final int x, final int y, final int color) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(color);
        // Anchor 20 is TOP | LEFT. The text helpers shift x by -1 and y by -2 on top of the box
        // offset.
        this.gfx.drawString(text, x + this.boxLeft - 1, y + this.boxTop - 4 + 2, 20);
    }

    public void drawRightText(final String text, final int x, final int y, final int color) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        this.gfx.setColor(color);
        // Anchor 17 is TOP | HCENTER, and x is an offset from centerX.
        this.gfx.drawString(text, x + this.boxLeft + this.centerX - 1, y + this.boxTop - 4 + 2, 17);
    }

    public void drawClippedText(final String text, final int x, final int y, final int clipX, final int clipY, final int clipW, final int clipH, final int color) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        this.gfx.setColor(color);
        // The clip stays set after drawing, so later drawing remains clipped until something
        // resets it.
        this.gfx.setClip(clipX + this.boxLeft, clipY + this.boxTop, clipW, clipH);
        this.gfx.drawString(text, x + this.boxLeft - 1, y + this.boxTop - 1 + 2, 20);
    }

    public void drawChars(final char[] data, final int x, final int y, final int color) {
        if (GameCanvas.checkA != GuardTable.values[8]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.drawChars(data, 0, data.length, x + this.boxLeft - 1, y + this.boxTop - 4 + 2, 20);
    }

    public void drawRightChars(final char[] data, final int x, final int y, final int color) {
        if (GameCanvas.checkA != GuardTable.values[8]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.drawChars(data, 0, data.length, x + this.boxLeft + this.centerX - 1, y + this.boxTop - 4 + 2, 17);
    }

    public void fillRectAt(final int x, final int y, final int w, final int h, final int color) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.fillRect(x + this.boxLeft, y + this.boxTop, w, h);
    }

    public void fillRectRaw(final int x, final int y, final int w, final int h, final int color, final Graphics graphics) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(color);
        // Uses screen coordinates without the box offsets and draws through gfx.
        this.gfx.fillRect(x, y, w, h);
    }

    public void fillRoundRectAt(final int x, final int y, final int w, final int h, final int arcW, final int arcH, final int color) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.fillRoundRect(x + this.boxLeft, y + this.boxTop, w, h, arcW, arcH);
    }

    public void drawRectAt(final int x, final int y, final int w, final int h, final int color) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        this.gfx.setColor(color);
        // drawRect covers width + 1 by height + 1 pixels, so 1 is subtracted to keep the outline
        // inside w × h.
        this.gfx.drawRect(x + this.boxLeft, y + this.boxTop, w - 1, h - 1);
    }

    public void drawRoundRectAt(final int x, final int y, final int w, final int h, final int arcW, final int arcH, final int color) {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.drawRoundRect(x + this.boxLeft, y + this.boxTop, w - 1, h - 1, arcW, arcH);
    }

    public void drawLineAt(final int x1, final int y1, final int x2, final int y2, final int color) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.drawLine(x1 + this.boxLeft, y1 + this.boxTop, x2 + this.boxLeft, y2 + this.boxTop);
    }

    public void drawImageAt(final Image image, final int x, final int y) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        // The clip is limited to the image, then reset to the full screen afterwards.
        this.gfx.setClip(x + this.boxLeft, y + this.boxTop, image.getWidth(), image.getHeight());
        this.gfx.drawImage(image, x + this.boxLeft, y + this.boxTop, 20);
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawImageRaw(final Image image, final int x, final int y, final Graphics graphics) {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        // Uses screen coordinates without the box offsets.
        this.gfx.setClip(x, y, image.getWidth(), image.getHeight());
        this.gfx.drawImage(image, x, y, 20);
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawImageClipped(final Image image, final int x, final int y, final int srcX, final int srcY, final int w, final int h) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        int clipX = x + this.boxLeft;
        int clipW = w;
        // Clip origins that fall left of or above the screen are moved to 0 and the width or
        // height shrinks to match. If nothing is left visible, the method returns. Example:
        // boxLeft 0, x = -5, w = 12 gives a clip 7 wide at x 0.
        if (clipX < 0) {
            clipW = w + (x + this.boxLeft);
            if (clipW <= 0) {
                return;
            }
            clipX = 0;
        }
        int clipY = y + this.boxTop;
        int clipH = h;
        if (clipY < 0) {
            clipH = h + (y + this.boxTop);
            if (clipH <= 0) {
                return;
            }
            clipY = 0;
        }
        this.gfx.setClip(clipX, clipY, clipW, clipH);
        // The image is shifted by (srcX, srcY) so that source point lands at (x, y), and the clip
        // shows only the w × h cell.
        this.gfx.drawImage(image, x + this.boxLeft - srcX, y + this.boxTop - srcY, 20);
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawImageRegion(final Image image, final int x, final int y, final int srcX, final int srcY, final int w, final int h, final Graphics graphics) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        // Uses screen coordinates and does no clamping, unlike drawImageClipped.
        this.gfx.setClip(x, y, w, h);
        this.gfx.drawImage(image, x - srcX, y - srcY, 20);
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawBorderedBox(final int x, final int y, final int w, final int h, final int outline, final int innerOutline, final int fill) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return;
        }
        // The fill is inset 2 px on every side, inside two rounded outlines with 5-px arcs.
        this.gfx.setColor(fill);
        this.gfx.fillRect(x + 2 + this.boxLeft, y + 2 + this.boxTop, w - 4, h - 4);
        this.gfx.setColor(outline);
        this.gfx.drawRoundRect(x + this.boxLeft, y + this.boxTop, w - 1, h - 1, 5, 5);
        this.gfx.setColor(innerOutline);
        this.gfx.drawRoundRect(x + 1 + this.boxLeft, y + 1 + this.boxTop, w - 3, h - 3, 5, 5);
    }

    public void drawFramedRect(final int x, final int y, final int w, final int h, final int fill, final int outline) {
        if (GameCanvas.checkSeed10 != GuardTable.values[10]) {
            return;
        }
        this.gfx.setColor(fill);
        this.gfx.fillRect(x + this.boxLeft, y + this.boxTop, w, h);
        this.gfx.setColor(outline);
        // The outline sits one pixel in from each edge: drawRect with w - 3 spans w - 2 pixels,
        // leaving a 1-px band of fill outside it.
        this.gfx.drawRect(x + 1 + this.boxLeft, y + 1 + this.boxTop, w - 3, h - 3);
    }

    public void drawFilledRect(final int x, final int y, final int w, final int h, final int fill, final int outline) {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        this.gfx.setColor(fill);
        this.gfx.fillRect(x + this.boxLeft, y + this.boxTop, w, h);
        this.gfx.setColor(outline);
        // Here the outline is on the outer edge.
        this.gfx.drawRect(x + this.boxLeft, y + this.boxTop, w - 1, h - 1);
    }

    // Draws a number digit by digit from a horizontal strip of digit glyphs
    public void drawNumber(final Image image, int x, final int y, final int cellW, final int cellH, final int value, final int align, final int gap) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        // cellW and cellH are a glyph cell's size and align is the direction. Each glyph is
        // picked by shifting the strip left by (digit - '0') * cellW, so value is expected to
        // be non-negative.
        final char[] chars = Integer.toString(value).toCharArray();
        final int length = chars.length;
        int step = align;
        // align of 0 centres the number on x. Example: 305 with cellW = 8 and gap = 1 moves x left by 3 *
        // 9 / 2 = 13, then draws left to right.
        if (step == 0) {
            x -= length * (cellW + gap) / 2;
            step = 1;
        }
        for (int i = 0; i < length; ++i) {
            this.gfx.setClip(x + this.boxLeft, y + this.boxTop, cellW, cellH);
            int index;
            // A negative direction draws the last digit first and steps left, so the number ends
            // at x (right-aligned).
            if (step < 0) {
                index = length - i - 1;
            }
            else {
                index = i;
            }
            // Example: digit 7 with cellW 5 shifts the strip 35 px left, so that digit's cell
            // falls inside the clip. Callers passing gap -1 step 4 px per 5-px glyph, overlapping
            // each glyph by one pixel.
            this.gfx.drawImage(image, x + this.boxLeft - (chars[index] - '0') * cellW, y + this.boxTop, 20);
            x += (cellW + gap) * step;
        }
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public int calcValue(final int hero, final int job, final int skill, final int attack, final int magic, final int[] levels, final int bonus) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return 0;
        }
        int power = 0;
        // Array entries below 1 count as 0. The else branch reads levels[34], so the array needs at
        // least 35 entries. An unmatched skill returns 0.
        if (hero == 0) {
            // Example: hero 0, skill 0, levels[0] of 3, attack 40 and bonus 5 give 50 + 3 × 2 × 40
            // / 10 + 5 = 79.
            switch (skill) {
            case 0: {
                int level;
                if (levels[0] < 1) {
                    level = 0;
                }
                else {
                    level = levels[0];
                }
                power = 50 + level * 2 * attack / 10 + bonus;
                break;
            }
            case 1: {
                int level;
                if (levels[1] < 1) {
                    level = 0;
                }
                else {
                    level = levels[1];
                }
                power = 100 + level * 2 * magic / 10 + bonus;
                break;
            }
            }
            // The job checks run after the base switch. For job 1, skills 0 and 1 keep their base
            // value and skill 2 gets its own formula.
            if (job == 1) {
                switch (skill) {
                case 2: {
                    int level;
                    if (levels[2] < 1) {
                        level = 0;
                    }
                    else {
                        level = levels[2];
                    }
                    power = 100 + level * 3 * attack / 10 + bonus;
                    break;
                }
                case 3: {
                    power = 0;
                    break;
                }
                }
            }
        }
        else {
            switch (skill) {
            case 0: {
                int level;
                if (levels[12] < 1) {
                    level = 0;
                }
                else {
                    level = levels[12];
                }
                power = 50 + level * 2 * (attack + levels[34]) / 10 + bonus;
                break;
            }
            case 1: {
                int level;
                if (levels[13] < 1) {
                    level = 0;
                }
                else {
                    level = levels[13];
                }
                power = 80 + level * 2 * (magic + levels[34]) / 10 + bonus;
                break;
            }
            }
            if (job == 1) {
                switch (skill) {
                case 7: {
                    int level;
                    if (levels[14] < 1) {
                        level = 0;
                    }
                    else {
                        level = levels[14];
                    }
                    // Here the division comes before the multiply, so a product under 10 adds
                    // nothing. Example: entry 1 with attack + levels[34] = 7 gives 7 / 10 * 3 = 0.
                    power = 100 + level * (attack + levels[34]) / 10 * 3 + bonus;
                    break;
                }
                case 8: {
                    int level;
                    if (levels[15] < 1) {
                        level = 0;
                    }
                    else {
                        level = levels[15];
                    }
                    power = 150 + level * (attack + levels[34]) / 10 * 4 + bonus;
                    break;
                }
                case 9: {
                    int level;
                    if (levels[16] < 1) {
                        level = 0;
                    }
                    else {
                        level = levels[16];
                    }
                    power = 200 + level * (attack + levels[34]) / 10 * 5 + bonus;
                    break;
                }
                case 10: {
                    power = 0;
                    break;
                }
                case 11: {
                    int level;
                    if (levels[18] < 1) {
                        level = 0;
                    }
                    else {
                        level = levels[18];
                    }
                    // Only this case adds a third of bonus rather than all of it.
                    power = 300 + level * (attack + levels[34]) / 10 * 5 + bonus / 3;
                    break;
                }
                }
            }
            else if (job == 2) {
                switch (skill) {
                case 7: {
                    int level;
                    if (levels[19] < 1) {
                        level = 0;
                    }
                    else {
                        level = levels[19];
                    }
                    power = 120 + level * (magic + levels[34]) / 10 * 3 + bonus;
                    break;
                }
                }
            }
        }
        return power;
    }

    synchronized void setCursor(final int x, final int y) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return;
        }
        // dirty is set only when a coordinate actually changes.
        if (x != GameCanvas.cursorPos[0]) {
            GameCanvas.cursorPos[0] = x;
            this.dirty = true;
        }
        if (y != GameCanvas.cursorPos[1]) {
            GameCanvas.cursorPos[1] = y;
            this.dirty = true;
        }
    }

    protected void showNotify() {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        // Only a canvas that was hidden resumes. The assignment clears midlet.hidden and passes
        // false on.
        if (this.midlet.hidden) {
            this.setPauseState(this.midlet.hidden = false);
        }
    }

    protected void hideNotify() {
        if (GameCanvas.checkA != GuardTable.values[8]) {
            return;
        }
        // Marks the midlet hidden and passes true, which stops the music.
        this.setPauseState(this.midlet.hidden = true);
    }

    // Decodes a modified UTF-8 string; only the low byte of length is used as its byte length
    public String decodeUtf(final byte[] data, final int length) throws IOException {
        if (GameCanvas.checkA != GuardTable.values[8]) {
            return null;
        }
        // Only the low byte of length counts, so at most 255 bytes are read, and data must hold
        // at least that many or arraycopy throws. Each char takes one or more bytes, so a char
        // array of size is always large enough.
        final int size = length & 0xFF;
        final char[] chars = new char[size];
        final byte[] bytes = new byte[size];
        int pos = 0;
        int count = 0;
        System.arraycopy(data, 0, bytes, 0, size);
        while (pos < size) {
            // Lead bytes 0x00..0x7F are single bytes, 0xC0..0xDF start two bytes and 0xE0..0xEF
            // start three; any other lead byte throws. Example: 0xC3 0xA9 gives (3 << 6) | 0x29 =
            // 0xE9.
            final int lead = bytes[pos] & 0xFF;
            switch (lead >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    ++pos;
                    chars[count++] = (char)lead;
                    continue;
                }
                case 12:
                case 13: {
                    pos += 2;
                    if (pos > size) {
                        throw new UTFDataFormatException();
                    }
                    final byte second = bytes[pos - 1];
                    if ((second & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }
                    chars[count++] = (char)((lead & 0x1F) << 6 | (second & 0x3F));
                    continue;
                }
                case 14: {
                    pos += 3;
                    if (pos > size) {
                        throw new UTFDataFormatException();
                    }
                    final byte second = bytes[pos - 2];
                    final byte third = bytes[pos - 1];
                    if ((second & 0xC0) != 0x80 || (third & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }
                    chars[count++] = (char)((lead & 0xF) << 12 | (second & 0x3F) << 6 | (third & 0x3F) << 0);
                    continue;
                }
                default: {
                    throw new UTFDataFormatException();
                }
            }
        }
        return new String(chars, 0, count);
    }

    /*
     * Every method first compares one of the static check fields with a GuardTable entry. On a
     * mismatch it does nothing and returns 0 or null. The static block below sets those fields,
     * so changing either side silences the matching methods.
     */
    static {
        GameCanvas.checkA = 29812;
        GameCanvas.checkSeed9 = 60247;
        GameCanvas.checkSeed10 = 52607;
        GameCanvas.checkSeed11 = 29832;
        GameCanvas.checkB = 32022;
        GameCanvas.checkC = 51607;
    }

    byte resultFlag = 0;
    
    /**
     * kind below 100 loads talk script id and sets mode to kind. 100 or more loads face entry id
     * into faceNames and faceFlags. id outside 0..350 is ignored.
     */
    public void loadScript(final int kind, final int id) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        if (id < 0 || id > 350) {
            return;
        }
        System.gc();
        InputStream dis = null;
        try {
            final byte[] buf = new byte[4];
            if (kind < 100) {
                this.mode = kind;
                if (this.mode == 1 || this.mode == 2) {
                    // Talk kinds 1 and 2 record the player's current target as the talk target.
                    this.gameScreen.talkTarget = this.gameScreen.player.target;
                }
                // A pending skip in phase 3 returns after mode is set and before anything is read.
                if (this.gameScreen != null && this.gameScreen.phase == 3 && this.gameScreen.scriptRunner.skipPending) {
                    return;
                }
                // the archive starts with a table of 4-byte offsets, one per script
                dis = this.getClass().getResourceAsStream("/dat/talk.gtr");
                dis.skip(id * 4);
                dis.read(buf, 0, 4);
                dis.skip(ByteUtil.readInt(buf, 0));
                // Each script holds a speaker count byte. Each speaker then has a face byte, a
                // 2-byte code, a line count byte and that many length-prefixed lines.
                dis.read(buf, 0, 1);
                this.animCount = buf[0];
                this.charTiles = new char[this.animCount][][];
                this.slotIndex = new int[this.animCount];
                this.levelCounts = new byte[this.animCount];
                this.speakerActors = new Actor[this.animCount];
                this.frameDurations = new int[this.animCount];
                for (int speaker = 0; speaker < this.animCount; ++speaker) {
                    dis.read(buf, 0, 1);
                    this.slotIndex[speaker] = ByteUtil.toUnsigned(buf[0]);
                    if (id == 29 && speaker == 5) {
                        this.slotIndex[speaker] = 17;
                    }
                    dis.read(buf, 0, 2);
                    // The code packs an NPC id and a digit: 1234 gives a level count of 4 and NPC
                    // 123. Codes above 60000 give no level count (-1).
                    final int code = ByteUtil.readUnsignedShort(buf, 0);
                    if (code > 60000) {
                        this.levelCounts[speaker] = -1;
                    }
                    else {
                        this.levelCounts[speaker] = (byte)(code % 10);
                    }
                    if (this.mode > -1) {
                        this.speakerActors[speaker] = this.gameScreen.findNpcById(code % 10000 / 10);
                    }
                    dis.read(buf, 0, 1);
                    final byte lines = buf[0];
                    this.charTiles[speaker] = new char[lines][];
                    this.frameDurations[speaker] = lines;
                    for (int j = 0; j < lines; ++j) {
                        dis.read(buf, 0, 1);
                        String line = null;
                        final byte[] bs = new byte[buf[0]];
                        dis.read(bs, 0, bs.length);
                        line = decodeUtf(bs, buf[0]);
                        // Lines are trimmed and kept as char arrays for drawChars.
                        this.charTiles[speaker][j] = new char[(line = line.trim()).length()];
                        line.getChars(0, line.length(), this.charTiles[speaker][j], 0);
                    }
                }
                dis.close();
                dis = null;
                if (this.mode > -1 || this.gameScreen.talking) {
                    for (int speaker = 0; speaker < this.animCount; ++speaker) {
                        // Faces this script uses that are not loaded yet are read now through the
                        // face branch.
                        if (this.slotIndex[speaker] > -1 && this.faceNames[this.slotIndex[speaker]] == null) {
                            this.loadScript(100, this.slotIndex[speaker]);
                        }
                    }
                }
                // Set only after a full read. An IOException leaves scriptShowing unchanged and the
                // arrays partly filled.
                this.scriptShowing = true;
                this.animTick = 0;
                this.animIndex = 0;
            }
            else {
                // Face records are a length-prefixed name and then one flag byte. id must be below
                // 82, the size of faceNames and faceFlags.
                dis = this.getClass().getResourceAsStream("/dat/face.gfr");
                dis.skip(id * 4);
                dis.read(buf, 0, 4);
                dis.skip(ByteUtil.readInt(buf, 0));
                dis.read(buf, 0, 1);
                final byte[] bs = new byte[buf[0]];
                dis.read(bs, 0, buf[0]);
                this.faceNames[id] = decodeUtf(bs, buf[0]);
                dis.read(buf, 0, 1);
                this.faceFlags[id] = buf[0];
                dis.close();
                dis = null;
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
     * dividend non-negative and the result lies in from .. from + |from - to| - 1. randomRange(5, 10) gives
     * 5..9 and randomRange(10, 5) gives 10..14.
     */
    public int randomRange(final int from, final int to) {
        if (checkA != GuardTable.values[8]) {
            return 0;
        }
        return (from == to) ? 0 : (((this.random.nextInt() >>> 1) % (from - to)) + from);
    }
    
    /**
     * op 1 loads the 14 settings bytes, or with no stored record writes defaults and saves them. op
     * 2 saves. Any op applies menuValues to the screen afterwards.
     */
    public final void settingsIo(final int op) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        switch (op) {
            case 1: {
                byte[] buf = ByteUtil.loadRecord(fileBase + ".mcf", -1, -1);
                if (buf != null) {
                    buf = ByteUtil.decrypt(buf);
                    // The stored copy must decrypt to at least 14 bytes.
                    System.arraycopy(buf, 0, this.menuValues, 0, 14);
                    break;
                }
                // Defaults turn sound and both options on, set speed to 1 and mark no slot
                // records; bytes 4..6 keep their current values.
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
        // Runs for every op, including values other than 1 and 2.
        this.music.applySetting(this.menuValues);
    }
    
    public void saveSlot(final int source) {
        if (checkB != GuardTable.values[12]) {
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
        // 13 header bytes plus lastPicked and score make 21, five equipment entries of 7 bytes
        // make 35, then come a count byte and 7 bytes per bag slot. With 40 slots the buffer is
        // 339 bytes.
        buf = new byte[21 + this.entryCount * 7 + 35 + 2 + 1];
        // source 0 saves the live header. Any other source saves the header cached in menuData for this
        // slot, eight ints per slot with element 0 as its loaded flag. source 2 stops there, writing
        // nothing and only marking the cached header loaded.
        if (source == 0) {
            buf[index++] = this.resultFlag;
            buf[index++] = this.header[0];
            buf[index++] = this.header[1];
            ByteUtil.writeInt(buf, index, this.gameScreen.player.level);
            index += 4;
            ByteUtil.writeInt(buf, index, this.gameScreen.player.levelB);
            index += 4;
            buf[index++] = this.difficulty;
            buf[index++] = this.gameScreen.levelIndex;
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
            // Only the cached menuData header is marked as loaded; nothing is written and no
            // marker changes.
            if (source == 2) {
                buf = null;
                return;
            }
        }
        ByteUtil.writeInt(buf, index, this.lastPicked);
        index += 4;
        ByteUtil.writeInt(buf, index, this.score);
        index += 4;
        for (int j = 0; j < 5; ++j) {
            ByteUtil.writeInt(buf, index, this.equippedIds[j]);
            index += 4;
            buf[index++] = (byte)this.levels[j];
            ByteUtil.writeShort(buf, index, this.counts[j]);
            index += 2;
        }
        buf[index++] = (byte)this.entryCount;
        for (int j = 0; j < this.entryCount; ++j) {
            ByteUtil.writeInt(buf, index, this.bagIds[j]);
            index += 4;
            // Bag amounts are stored as one byte and flags as two, so amounts up to 99 fit.
            buf[index++] = (byte)this.bagCounts[j];
            ByteUtil.writeShort(buf, index, this.slotFlags[j]);
            index += 2;
        }
        byte[] encrypted = null;
        encrypted = ByteUtil.encrypt(buf);
        ByteUtil.saveRecord(name, this.currentSlot, recordIndex, encrypted, 0, encrypted.length);
        encrypted = null;
        // source 0 also flips the main-record marker, pointing loadSlot() at the copy saveGame
        // wrote. saveGame does not flip it itself, so it must be followed by saveSlot(0).
        if (source == 0) {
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
        // The markers live in menuValues, so the settings are saved to keep them.
        this.settingsIo(2);
    }
    
    public void saveGame() {
        if (checkA != GuardTable.values[8]) {
            return;
        }
        int recordIndex = 0;
        int offset = 0;
        byte[] buf = null;
        final String name = fileBase + ".s";
        // Writes the main-record copy that is not currently marked: marker 2 writes record 1,
        // anything else writes record 2.
        if (this.menuValues[8 + this.currentSlot * 2] == 2) {
            recordIndex = 1;
        }
        else {
            recordIndex = 2;
        }
        buf = null;
        // The size is exactly the bytes written below: 589 fixed, plus 5 per item, plus
        // questCount. With listSize 10 that is 639 + startHp.
        buf = new byte[516 + this.listSize * 5 + 3 + 20 + 21 + this.gameScreen.questCount + 5 + 12 + 9 + 1 + 2];
        ByteUtil.writeInt(buf, offset, this.completion);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.player.level);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.player.exp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.player.hp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.player.maxHp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.player.mp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.player.maxMp);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.maxMana[0]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.maxMana[1]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.expToNext[0]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.expToNext[1]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.cellTotal);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.gold);
        offset += 4;
        for (int j = 0; j < 3; ++j) {
            ByteUtil.writeInt(buf, offset, this.gameScreen.ammoValues[j]);
            offset += 4;
        }
        for (int j = 0; j < 3; ++j) {
            ByteUtil.writeInt(buf, offset, this.gameScreen.chestIds[j]);
            offset += 4;
            buf[offset++] = (byte)this.gameScreen.amounts[j];
        }
        for (int j = 0; j < this.listSize; ++j) {
            ByteUtil.writeInt(buf, offset, this.itemIds[j]);
            offset += 4;
            buf[offset++] = (byte)this.itemCounts[j];
        }
        for (int j = 0; j < 2; ++j) {
            for (int j2 = 0; j2 < 15; ++j2) {
                ByteUtil.writeInt(buf, offset, this.gameScreen.stats[j][j2]);
                offset += 4;
            }
        }
        for (int j = 0; j < 40; ++j) {
            ByteUtil.writeInt(buf, offset, this.gameScreen.ammoCounts[j]);
            offset += 4;
            ByteUtil.writeInt(buf, offset, this.gameScreen.levels[j]);
            offset += 4;
        }
        for (int j = 5; j < 8; ++j) {
            ByteUtil.writeInt(buf, offset, this.equippedIds[j]);
            offset += 4;
            buf[offset++] = (byte)this.levels[j];
            ByteUtil.writeShort(buf, offset, this.counts[j]);
            offset += 2;
        }
        for (int j = 0; j < 5; ++j) {
            buf[offset] = this.gameScreen.questSlotTypes[j];
            buf[offset + 1] = this.gameScreen.questSlotIds[j];
            buf[offset + 2] = this.gameScreen.dropCount[j];
            buf[offset + 3] = this.gameScreen.deckSlots[j];
            offset += 4;
        }
        // a block of questCount bytes is left zeroed here
        offset += this.gameScreen.questCount;
        for (int j = 0; j < 5; ++j) {
            buf[offset++] = this.gameScreen.actionStates[j];
        }
        ByteUtil.writeInt(buf, offset, this.gameScreen.defense);
        offset += 4;
        buf[offset++] = this.gameScreen.lastDirection;
        buf[offset++] = this.gameScreen.currentFrame;
        ByteUtil.writeInt(buf, offset, this.gameScreen.lastTile);
        offset += 4;
        buf[offset++] = this.gameScreen.blinkTimer;
        buf[offset++] = this.gameScreen.blinkLimit;
        buf[offset++] = this.gameScreen.dirFlag;
        buf[offset++] = this.gameScreen.bonusTimer;
        buf[offset++] = this.gameScreen.lastEvent;
        buf[offset++] = (byte)this.gameScreen.kills;
        buf[offset++] = (byte)this.gameScreen.menuIndex;
        ByteUtil.writeInt(buf, offset, this.gameScreen.lastItemIndex);
        offset += 4;
        buf[offset++] = this.keyState;
        buf[offset++] = (byte)this.gameScreen.player.col;
        buf[offset++] = (byte)this.gameScreen.player.row;
        byte[] encrypted = null;
        encrypted = ByteUtil.encrypt(buf);
        ByteUtil.saveRecord(name, this.currentSlot, recordIndex, encrypted, 0, encrypted.length);
        encrypted = null;
        offset = 0;
        buf = null;
        // The second record goes to a separate store, one record per slot, in the order loadSlot()
        // reads it.
        buf = new byte[21];
        ByteUtil.writeInt(buf, offset, this.gameScreen.cooldowns[1]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.cooldowns[7]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.cooldowns[0]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.cooldowns[5]);
        offset += 4;
        ByteUtil.writeInt(buf, offset, this.gameScreen.cooldowns[3]);
        offset += 4;
        buf[offset++] = (byte)this.gameScreen.cooldowns[2];
        encrypted = ByteUtil.encrypt(buf);
        ByteUtil.saveRecord("state.s", this.currentSlot, -1, encrypted, 0, encrypted.length);
        encrypted = null;
    }
    
    public boolean hasSaves() {
        if (checkSeed11 != GuardTable.values[11]) {
            return false;
        }
        // Any slot whose main marker is above 0 counts as saved. The title loader uses this to
        // preselect the second entry.
        for (int i = 0; i < 3; ++i) {
            if (this.menuValues[8 + i * 2] > 0) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isSlotUsed(final int slot) {
        if (checkB != GuardTable.values[12]) {
            return false;
        }
        // slot must be 0..2, which keeps index 8 + 2 × slot within the 14 settings bytes.
        return this.menuValues[8 + slot * 2] > 0;
    }
    
    public void restoreSlots() {
        if (checkC != GuardTable.values[13]) {
            return;
        }
        // Fills the cached header in menuData for every used slot, so menuData must already exist;
        // the title loader's first step creates it. currentSlot ends at 0.
        for (int i = 0; i < 3; ++i) {
            if (this.isSlotUsed(i)) {
                this.currentSlot = i;
                this.loadSlot(2);
            }
        }
        this.currentSlot = 0;
    }
    
    public byte[] readSlotBytes(final int recordIndex) {
        if (checkA != GuardTable.values[8]) {
            return null;
        }
        byte[] buf = null;
        final String storeName = fileBase + ".s";
        int recordNo = 0;
        // Reads the copy the markers point at: records 1 or 2 for a recordIndex below 3, otherwise
        // header records 3 or 4.
        if (recordIndex < 3) {
            if (this.menuValues[8 + this.currentSlot * 2] == 1) {
                recordNo = 1;
            }
            else {
                recordNo = 2;
            }
        }
        else if (this.menuValues[9 + this.currentSlot * 2] == 1) {
            recordNo = 3;
        }
        else {
            recordNo = 4;
        }
        buf = ByteUtil.loadRecord(storeName, this.currentSlot, recordNo);
        return ByteUtil.decrypt(buf);
    }
    
    public void writeSlotBytes(final int recordIndex, final byte[] buf) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        byte[] encrypted = null;
        final String name = fileBase + ".s";
        int recordNo = 0;
        boolean isBuffer = false;
        // Writes the copy opposite to the one readSlotBytes reads. Only header writes (recordIndex
        // 3 or more) flip both markers and save the settings; a main-record write leaves the
        // markers for a later flip.
        if (recordIndex < 3) {
            if (this.menuValues[8 + this.currentSlot * 2] == 2) {
                recordNo = 1;
            }
            else {
                recordNo = 2;
            }
        }
        else {
            isBuffer = true;
            if (this.menuValues[9 + this.currentSlot * 2] == 2) {
                recordNo = 3;
            }
            else {
                recordNo = 4;
            }
        }
        encrypted = ByteUtil.encrypt(buf);
        ByteUtil.saveRecord(name, this.currentSlot, recordNo, encrypted, 0, encrypted.length);
        encrypted = null;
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
    
    public void clearSlot() {
        if (checkB != GuardTable.values[12]) {
            return;
        }
        // Zeroed markers make isSlotUsed false; the stored records themselves are not deleted.
        this.menuValues[8 + this.currentSlot * 2] = 0;
        this.menuValues[9 + this.currentSlot * 2] = 0;
        this.settingsIo(2);
        this.menuData[0 + this.currentSlot * 8] = 0;
    }
    
    public void loadSlot(final int source) {
        if (checkSeed10 != GuardTable.values[10]) {
            return;
        }
        int pos = 0;
        int recordIndex = 0;
        byte[] data = null;
        final String name = fileBase + ".s";
        int j = 0;
        // Reads the header copy that marker 9 + 2 × slot points at: 1 gives record 3, anything
        // else record 4.
        if (this.menuValues[9 + this.currentSlot * 2] == 1) {
            recordIndex = 3;
        }
        else {
            recordIndex = 4;
        }
        data = ByteUtil.loadRecord(name, this.currentSlot, recordIndex);
        data = ByteUtil.decrypt(data);
        // The three sources match saveSlot: 0 fills the live fields, other values fill the
        // menuData cache, and 2 stops after the header.
        if (source == 0) {
            this.resultFlag = data[pos++];
            this.header[0] = data[pos++];
            this.header[1] = data[pos++];
            this.gameScreen.player.level = ByteUtil.readInt(data, pos);
            pos += 4;
            this.gameScreen.player.levelB = ByteUtil.readInt(data, pos);
            pos += 4;
            this.difficulty = data[pos++];
            this.gameScreen.levelIndex = data[pos++];
        }
        else {
            this.menuData[1 + this.currentSlot * 8] = data[pos++];
            this.menuData[2 + this.currentSlot * 8] = data[pos++];
            this.menuData[3 + this.currentSlot * 8] = data[pos++];
            this.menuData[4 + this.currentSlot * 8] = ByteUtil.readInt(data, pos);
            pos += 4;
            this.menuData[5 + this.currentSlot * 8] = ByteUtil.readInt(data, pos);
            pos += 4;
            this.menuData[6 + this.currentSlot * 8] = data[pos++];
            this.menuData[7 + this.currentSlot * 8] = data[pos++];
            this.menuData[0 + this.currentSlot * 8] = 1;
            if (source == 2) {
                data = null;
                return;
            }
        }
        this.lastPicked = ByteUtil.readInt(data, pos);
        pos += 4;
        this.score = ByteUtil.readInt(data, pos);
        pos += 4;
        for (j = 0; j < 5; ++j) {
            // equippedIds, levels and counts must already exist; allocateStats creates them.
            this.equippedIds[j] = ByteUtil.readInt(data, pos);
            pos += 4;
            this.levels[j] = data[pos++];
            this.counts[j] = ByteUtil.readUnsignedShort(data, pos);
            pos += 2;
        }
        // entryCount comes from the record, and the bag arrays are rebuilt at that size. A count
        // byte above 127 would read as negative.
        this.entryCount = data[pos++];
        this.clearSlots();
        this.bagIds = new int[this.entryCount];
        this.bagCounts = new int[this.entryCount];
        this.slotFlags = new int[this.entryCount];
        for (j = 0; j < this.entryCount; ++j) {
            this.bagIds[j] = ByteUtil.readInt(data, pos);
            pos += 4;
            this.bagCounts[j] = data[pos++];
            this.slotFlags[j] = ByteUtil.readUnsignedShort(data, pos);
            pos += 2;
        }
        data = null;
    }
}
