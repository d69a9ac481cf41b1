import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	Image image;
	Image cornerImage;
	Image updateImage;
	static int[] cursorPos;
	boolean enabled;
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
	int[] buffer;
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
	String[] optionNames = {"\u58f0\u97f3", "\u901f\u5ea6", "\u62fe\u53d6\u7269\u54c1", "\u753b\u9762\u7279\u6548"};
	String[] saveSlotNames = {"\u5b58\u6863 1", "\u5b58\u6863 2", "\u5b58\u6863 3"};
	String[] completionLabels = {"\u5b8c\u6210\u7387: "};
	int lastIndex = -1;
	int pendingIndex = -1;
	int menuCursor = -1;
	int menuCursor2 = -1;
	int eventCount = 0;
	byte speedMode = 0;
	byte dialogFlag = 0;
	String[] messageLines;
	Image[] extraImages;
	Image[] uiImages;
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
	public static final int KEY_DOWN = -3;
	public static final int KEY_UP = -4;
	public static final int KEY_RIGHT = -1;
	public static final int KEY_LEFT = -2;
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
	int screenState = -1;
	static final int SCREEN_LOGO_1 = 0;
	static final int SCREEN_IDLE = 1;
	static final int SCREEN_LOGO_2 = 2;
	static final int SCREEN_SOUND_PROMPT = 111;
	static final int SCREEN_LOGO_3 = 3;
	static final int SCREEN_PLAY = 4;
	static final int SCREEN_MAIN = 4;
	static final int SCREEN_SETUP = 5;
	static final int SCREEN_RESULT = 6;
	static final int TICK_DELAY = 9;
	int frameDelay = 50;
	static boolean loaded2;
	byte[] options = new byte[14];
	Graphics gfx;
	public Thread gameThread;
	Random random;
	MidiPlayer screen;
	MoApp midlet;
	Drawable inputHandler;
	GameMenu assets;
	GameScreen gameState;
	GameData itemTable;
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
	String[] labels;
	int lastTick;
	static int frameCounter;
	int dialogId = -1;
	int delay = 0;
	boolean firstRun = true;
	boolean overlayVisible = true;
	int completion;
	int startPos;
	byte[] saveBytes;
	byte[] stateBytes;
	byte[] mapBytes;
	byte[] gameBytes;
	byte difficulty;
	byte levelSelection = 0;
	char[][][] charTiles;
	int[] frameDurations;
	boolean busy = false;
	boolean ready = true;
	public static int checkA = 29812;
	public static int checkSeed9 = 60247;
	public static int checkSeed10 = 52607;
	public static int checkSeed11 = 29832;
	public static int checkB = 32022;
	public static int checkC = 51607;

	static {
		cursorPos = new int[2];
		fileBase = "twosword";
		loaded2 = false;
	}

	GameCanvas(MoApp midlet1) {
		midlet = midlet1;
		menuData = null;
		kinds = null;
		countTable = null;
		slotFlags = null;
		waiting = false;
		lastResult = 0;
		initLayout();
		random = new Random();
		screen = new MidiPlayer();
		itemTable = new GameData();
		loadData(50, 0, 0, 0);
		loadData(5, 0, 0, 0);
		settingsIo(SCREEN_IDLE);
		// Reads options[1], so it comes after the settings call.
		applySpeedSetting();
		screenState = SCREEN_LOGO_1;

		messageLines = new String[6];
		for (int idx = 0; idx < 6; idx++) {
			messageLines[idx] = "";
		}
		this.loadImages(10, "u/li.ida", 0, 0);

		try {
			charImages = new Image[3];
			// A missing image is only logged, and the images after it in this block are left
			// unloaded.
			for (int idx = 0; idx < 3; idx++) {
				charImages[idx] = Image.createImage(new StringBuffer().append("/img/").append(idx).append(".png").toString());
			}
			image = Image.createImage("/img/next.png");
			cornerImage = Image.createImage("/img/skip.png");
			updateImage = Image.createImage("/img/update.png");
			cursorPos[0] = 0;
			cursorPos[1] = 0;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		faceNames = new String[82];
		faceFlags = new byte[82];
		this.loadTextFile(101, "e/101.idc", 0);
		setFullScreenMode(true);
	}

	private void initLayout() {
		// Each method returns its default without effect unless its check value equals the
		// matching GuardTable entry.
		if (checkC != GuardTable.values[13]) return;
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
		// With the 176x220 screen and panel, both offsets are 0. Negative offsets are clamped to 0
		// when the panel is larger than the screen.
		boxLeft = (this.screenWidth - this.panelWidth) / 2;
		boxTop = (this.screenHeight - this.baseY) / 2;
		if (screenWidth - panelWidth < 0) {
			boxLeft = 0;
		}
		if (screenHeight - baseY < 0) {
			boxTop = 0;
		}
		// An odd screen height pushes lineCount one pixel lower.
		if (screenHeight % 2 == 1) {
			lineCount = boxTop +1;
		} else {
			lineCount = boxTop;
		}
		centerX = panelWidth / 2;
		centerY = baseY / 2;
		// Centers fixed-size boxes: (176-116)/2 = 30, (220-138)/2 = 41, (176-166)/2 = 5, and
		// (220-200)/2 = 10.
		menuLeft = (panelWidth - 116) / 2;
		menuTop = (baseY - 138) / 2;
		innerLeft = (panelWidth - 166) / 2;
		offsetY = (baseY - 200) / 2;
	}

	/**
	 * options[1] values 0, 1 and 2 give frame delays of 60, 40 and 20 ms. Any other value keeps
	 * the previous delay, which starts at 50.
	 */
	public void applySpeedSetting() {
		if (checkA != GuardTable.values[8]) return;
		int offset = SCREEN_LOGO_1;
		switch (options[1]) {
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
		for (int slot = SCREEN_LOGO_1; slot < this.listSize; slot++) {
			if (this.itemIds[slot] == itemId) {
				return this.itemCounts[slot];
			}
		}
		return SCREEN_LOGO_1;
	}

	/**
	 * A negative id marks a free bag slot.
	 */
	public boolean hasEmptySlot() {
		if (checkSeed9 != GuardTable.values[9]) return false;
		for (int slot = SCREEN_LOGO_1; slot < this.entryCount; slot++) {
			if (this.countTable[slot] < SCREEN_LOGO_1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * inMenu counts the bag, where ids are in countTable and amounts are in kinds. Otherwise it
	 * counts the store. It stops as soon as the running total reaches minCount.
	 */
	public boolean hasAmount(int itemId, byte minCount, boolean inMenu) {
		if (checkA != GuardTable.values[8]) return false;
		int total = 0;
		if (inMenu) {
			for (int slot = SCREEN_LOGO_1; slot <this.entryCount; slot++) {
				if (this.countTable[slot] == itemId) {
					total += this.kinds[slot];
					if (total >= minCount) {
						return true;
					}
				}
			}
		} else {
			for (int slot=SCREEN_LOGO_1;slot <this.listSize;slot++) {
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

	/**
	 * Clears only the first bag slot holding itemId, whatever its amount.
	 */
	public boolean removeBagItem(int itemId) {
		if (checkB != GuardTable.values[12]) return false;
		for (int slot = SCREEN_LOGO_1; slot < this.entryCount; slot++) {
			if (this.countTable[slot] == itemId) {
				this.countTable[slot] = -1;
				this.kinds[slot] = SCREEN_LOGO_1;
				this.slotFlags[slot] = SCREEN_LOGO_1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes amount of itemId from the store stacks in slot order. True once the amount is covered;
	 * the last stack is freed if it reaches exactly 0.
	 */
	public boolean consumeItem(int itemId, int amount) {
		if (checkSeed11 != GuardTable.values[11]) return false;
		for (int slot =SCREEN_LOGO_1; slot < this.listSize; slot++) {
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
				this.itemCounts[slot] = SCREEN_LOGO_1;
			}
		}
		return false;
	}

	public int findBagSlot(int itemId) {
		if (checkSeed11 != GuardTable.values[11]) return 0;
		for (int slot = 0; slot < this.entryCount; slot++) {
			if (this.countTable[slot] == itemId) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Store insert. Returns 1 if added or stackable, 2 if the matching stack is already at 99, and
	 * 0 if there is no free slot or the item's category is 1. With first set, nothing changes and
	 * only the result is given. Counts are capped at 99.
	 */
	public int addToStore(int itemId, int count, int slot, boolean first, int slotFlag) {
		if (checkSeed10 != GuardTable.values[10]) return 0;
		// The category is the item code divided by 100000, so codes from 100000 to 199999 are
		// category 1.
		if (this.itemTable.itemCodes[itemId] / 100000 != 1) {
			for (int pos = 0; pos < this.listSize; pos++) {
				if (this.itemIds[pos] == itemId) {
					if (this.itemCounts[pos] >= 99) {
						return 2;
					}
					if (!first) {
						this.itemCounts[pos] += count;
						if (this.itemCounts[pos] > 99) {
							this.itemCounts[pos] = 99;
						}
					}
					return 1;
				}
			}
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
		return SCREEN_LOGO_1;
	}

	/**
	 * Bag insert with the same return codes and dry-run rule as addToStore. Category 1 items never
	 * stack: each takes its own free slot and keeps slotFlag.
	 */
	public int addToBag(int itemId, int count, int slot, boolean first, int slotFlag) {
		if (checkC != GuardTable.values[13]) return 0;
		int category = this.itemTable.itemCodes[itemId] / 100000;
		if (category != 1) {
			// gameState may take part of the amount first. A result above -1 becomes the remaining
			// count, and 0 left means it was fully taken.
			if (this.gameState != null && this.gameState.cursor != null && !this.gameState.cursor.locked) {
				int value = this.gameState.addCapped(itemId, count);
				if (value > -1) {
					count = value;
				}
				if (count == 0) {
					return 1;
				}
			}
			for (int pos = 0; pos < this.entryCount; pos++) {
				if (this.countTable[pos] == itemId) {
					if (this.kinds[pos] >= 99) {
						return 2;
					}
					if (!first) {
						this.kinds[pos] += count;
						// Stacking always resets the slot flag to 0.
						this.slotFlags[pos] = SCREEN_LOGO_1;
						if (this.kinds[pos] > 99) {
							this.kinds[pos] = 99;
						}
					}
					return 1;
				}
			}
			for (int pos = 0; pos < this.entryCount; pos++) {
				if (this.countTable[pos] < 0) {
					if (!first) {
						this.countTable[pos] = itemId;
						this.kinds[pos] = count;
						this.slotFlags[pos] = SCREEN_LOGO_1;
					}
					return 1;
				}
			}
		} else if (category == 1) {
			for (int pos = 0; pos < this.entryCount; pos++) {
				if (this.countTable[pos] < 0) {
					if (!first) {
						this.countTable[pos] = itemId;
						this.kinds[pos] = count;
						this.slotFlags[pos] = slotFlag;
					}
					return 1;
				}
			}
		}
		return SCREEN_LOGO_1;
	}

	/**
	 * Ids 0 and 1 are special: 0 goes to gold and 1 adds 10 per unit to lastPicked. Otherwise
	 * category 2 goes to the store and everything else goes to the bag. A negative id returns -1.
	 */
	public int addItem(int itemId,int count, int slot, boolean first, int slotFlag) {
		if (checkSeed9 != GuardTable.values[9]) return 0;
		if (itemId < 0) {
			return -1;
		}
		// Read before the special ids are checked, so the code table must also cover ids 0 and 1.
		int codeValue = this.itemTable.itemCodes[itemId];
		if (itemId == 0) {
			if (!first) {
				this.gameState.addGold(count );
			}
			return 1;
		}
		if (itemId == 1) {
			if (!first) {
				this.lastPicked += 10*count;
			}
			return 1;
		}
		if (codeValue / 100000 == 2) {
			return this.addToStore(itemId, count, slot, first, slotFlag);
		}
		return this.addToBag(itemId, count, slot, first, slotFlag);
	}

	// moves the occupied slots to the front: 0 = bag and store, 1 = bag only, 2 = store only
	public void compactSlots(int which) {
		if (checkC != GuardTable.values[13]) return;
		if (which == SCREEN_LOGO_1 || which == SCREEN_IDLE) {
			int[] ids = new int[this.entryCount];
			int[] amounts = new int[this.entryCount];
			int[] flags = new int[this.entryCount];
			for (int pos = 0; pos < this.entryCount; pos++) {
				ids[pos] = -1;
				amounts[pos] = SCREEN_LOGO_1;
				flags[pos] = SCREEN_LOGO_1;
			}
			int writePos = SCREEN_LOGO_1;
			for (int readPos = SCREEN_LOGO_1; readPos < this.entryCount; readPos++) {
				if (this.countTable[readPos] > -1) {
					ids[writePos] = this.countTable[readPos];
					amounts[writePos] = this.kinds[readPos];
					flags[writePos] = this.slotFlags[readPos];
					writePos++;
				}
			}
			// The copy length is the target array length, so countTable, kinds and slotFlags must
			// be exactly entryCount long. The order of the kept slots is preserved.
			System.arraycopy(ids, SCREEN_LOGO_1, this.countTable, SCREEN_LOGO_1, this.countTable.length);
			System.arraycopy(amounts, SCREEN_LOGO_1, this.kinds, SCREEN_LOGO_1, this.kinds.length);
			System.arraycopy(flags, SCREEN_LOGO_1, this.slotFlags, SCREEN_LOGO_1, this.slotFlags.length);
		}
		if (which == SCREEN_LOGO_1 || which == SCREEN_LOGO_2) {
			int[] ids = new int[this.listSize];
			int[] amounts = new int[this.listSize];
			for (int pos = SCREEN_LOGO_1; pos < this.listSize; pos++) {
				ids[pos] = -1;
				amounts[pos] = SCREEN_LOGO_1;
			}
			int writePos = SCREEN_LOGO_1;
			for (int readPos = SCREEN_LOGO_1; readPos < this.listSize; readPos++) {
				if (this.itemIds[readPos] > -1) {
					ids[writePos] = this.itemIds[readPos];
					amounts[writePos] = this.itemCounts[readPos];
					writePos++;
				}
			}
			// itemIds and itemCounts must be exactly listSize long.
			System.arraycopy(ids, SCREEN_LOGO_1, this.itemIds, SCREEN_LOGO_1, this.itemIds.length);
			System.arraycopy(amounts, 0, this.itemCounts, 0, this.itemCounts.length);
		}
		System.gc();
	}

	public void setPauseState(boolean value) {
		if (checkSeed11 != GuardTable.values[11]) return;
		this.waiting = false;
		loaded2 = value;
		// True only stops the music. False also resets the instance count and, during play with no
		// menu open, switches gameState to mode 4 and mutes.
		if (loaded2) {
			this.screen.stop();
		} else {
			pauseRequested = true;
			this.screen.stop();
			if (this.gameState != null && this.gameState.mode != 3) {
				GameScreen.instanceCount = 0;
				if (!this.frozen) {
					if (this.gameState.mode == 1 && this.menuCursor < 0 && this.menuCursor2 < 0 && !loaded3 && !this.gameState.active2) {
						if (this.gameState.mode != 4) {
							this.gameState.setMode((byte) 4);
						}
						this.screen.muted = true;
					}
				}
				return;
			}
		}
	}

	public void run() {
		if (checkSeed11 != GuardTable.values[11]) return;
		try {
			// Sleeps 10 ms while a progress dialog is up and frameDelay ms otherwise. Each pass
			// only requests a repaint, and paint drives updateGame.
			while (gameThread != null) {
				if (dialogId > -1) {
					Thread.sleep(10L);
				} else {
					Thread.sleep(frameDelay);
				}
				if (dialogId > -1 && delay % 60 == 0) {
					// Picked only on every 60th paint while the dialog is up. The value is always
					// a multiple of 3.
					stepTimer = randomRange(0, 13) * 3;
				}
				repaint(0, 0, screenWidth, screenHeight);
			}
		} catch (Exception ex) {
		}
	}

	public void updateGame() {
		if (checkA != GuardTable.values[8]) return;
		// On int overflow the counter restarts at 1, not 0.
		++frameCounter;
		if (frameCounter < 0) {
			frameCounter = SCREEN_IDLE;
		}
		if (dialogId > -1) {
			this.runLoader();
		} else {
			if (this.gameState != null) {
				if (screen.isElapsed() && this.gameState.player.hp < SCREEN_IDLE) {
					screen.play(-1);
				}
			} else if (this.assets != null && screen.isElapsed() && !this.waiting) {
				screen.play(-1);
			}
			// Logo sequence: 0, then 3, then 2, then the sound prompt 111. Each logo is held for
			// more than ANIM_TICKS paints, and the counter restarts at each step.
			if (screenState == SCREEN_LOGO_1) {
				if (frameCounter > ANIM_TICKS) {
					screenState = SCREEN_LOGO_3;
					frameCounter = SCREEN_LOGO_1;
				}
			} else if (screenState == SCREEN_LOGO_3) {
				if (frameCounter > ANIM_TICKS) {
					screenState = SCREEN_LOGO_2;
					frameCounter = SCREEN_LOGO_1;
				}
			} else if (screenState == SCREEN_LOGO_2) {
				if (frameCounter > ANIM_TICKS) {
					screenState = SCREEN_SOUND_PROMPT;
					frameCounter = SCREEN_LOGO_1;
				}
			} else if (screenState != SCREEN_SOUND_PROMPT && !loaded3 && menuCursor <= -1 && menuCursor2 <= -1) {
				this.inputHandler.tick();
			}
		}
	}

	public synchronized void paint(Graphics graphics) {
		if (checkSeed11 != GuardTable.values[11]) return;
		try {
			gfx = graphics;
			Font font = graphics.getFont();
			gfx.setFont(font);
			updateGame();
			++this.delay;
			// Wrapped well below the int limit so the delay % 60 and delay > 2 checks never see a
			// negative value.
			if (this.delay > 199999999) {
				this.delay = SCREEN_LOGO_1;
			}
			if (this.dialogId > -1) {
				this.drawProgressBar(this.dialogId);
				// The progress bar is drawn one last time at a value above 99, then the dialog
				// closes.
				if (this.dialogId > 99) {
					this.dialogId = -1;
				}
			} else {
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
					fillScreen(0);
					this.drawRightText("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", SCREEN_LOGO_1, baseY / 2, 16777215);
					this.drawText("\u662f", 5, baseY - 20, 16777215);
					this.drawText("\u5426", panelWidth - 21, baseY - 20, 16777215);
				} else {
					try {
						this.inputHandler.draw();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (loaded3) {
						// The slot panel is drawn 3 px higher, and the translate is undone right
						// after so later drawing is unaffected.
						this.gfx.translate(0, -3);
						this.drawSlotPanel();
						this.gfx.translate(SCREEN_LOGO_1, 3);
					}
					if (this.menuCursor > -1) {
						this.drawPrompt();
					}
					if (menuCursor2 > -1) {
						this.drawMenuPanel();
					}
					if (this.numberInputOpen) {
						this.fillRectAt(this.centerX - 50, this.centerY, 100, 40, 0);
						this.drawText(new StringBuffer().append("").append(this.numberValue / 1000).toString(), this.centerX - 40, this.centerY + 10, 16777215);
						this.drawText(new StringBuffer().append("").append(this.numberValue % 1000 / 100).toString(), this.centerX - 30, this.centerY + 10, 16777215);
						this.drawText(new StringBuffer().append("").append(this.numberValue % 100 / 10).toString(), this.centerX - 20, this.centerY + 10, 16777215);
						this.drawText(new StringBuffer().append("").append(this.numberValue % 10).toString(), this.centerX - 10, this.centerY + 10, 16777215);
						// digitIndex 0 underlines the ones digit at centerX-10, and each higher
						// index moves the underline 10 px left, matching the add and subtract
						// steps of 1, 10, 100 and 1000.
						this.fillRectAt(this.centerX - 10 - this.digitIndex * 10, this.centerY + 30, 10, 2, 250141);
					}
				}
				this.drawFrame(SCREEN_LOGO_1);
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
		// Keys are ignored on the logo screens and state 4. The sound prompt (111) and states 5
		// and 6 get through.
		if (screenState <= SCREEN_PLAY) {
			return;
		}
		this.touchHold = SCREEN_LOGO_1;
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
					this.gameState.moveCursor(this.numberValue / 100, this.numberValue % 100);
					this.numberInputOpen = false;
					break;
				case -4:
					--this.digitIndex;
					if (this.digitIndex < SCREEN_LOGO_1) {
						this.digitIndex = 3;
					}
					break;
				case -3:
					++this.digitIndex;
					if (this.digitIndex > 3) {
						this.digitIndex = SCREEN_LOGO_1;
					}
					break;
				case -2:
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
					if (this.numberValue < SCREEN_LOGO_1) {
						this.numberValue = SCREEN_LOGO_1;
					}
					break;
				case -1:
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
					// Capped at 4949, so fire always splits into at most 49 and 49. For example,
					// 1234 is passed as 12 and 34.
					if (this.numberValue > 4949) {
						this.numberValue = 4949;
					}
					break;
				case 35:
					// Pound adds one unit of the item whose id is the entered number.
					this.addItem(this.numberValue, 1, SCREEN_LOGO_1, false, SCREEN_LOGO_1);
					break;
				default:
					break;
			}
		} else if (loaded3) {
			if (keyCode == -5 || keyCode == 53) {
				// delay counts paint calls and is reset on each accepted key, so a new press needs
				// at least three frames in between.
				if (delay > 2) {
					delay = SCREEN_LOGO_1;
					advanceFrame();
					this.gameState.gaveItem = false;
				}
			} else if (keyCode == 35 && delay > 2) {
				delay = SCREEN_LOGO_1;
				if (this.gameState != null && this.gameState.mode == 3) {
					this.gameState.combat.restarting = true;
					this.gameState.gaveItem = false;
				}
				releaseResources();
			}
		} else if (screenState == SCREEN_SOUND_PROMPT) {
			if (keyCode == KEY_SOFT_LEFT) {
				options[0] = 1;
				settingsIo(2);
				setState(5);
				frameCounter = SCREEN_LOGO_1;
			} else if (keyCode == KEY_SOFT_RIGHT) {
				options[0] = SCREEN_LOGO_1;
				settingsIo(2);
				setState(5);
				frameCounter = SCREEN_LOGO_1;
			}
		} else {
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
		// Unlike keyPressed, releases on the sound prompt are not passed on, because no handler
		// runs there.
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
		if (screenState <= SCREEN_PLAY) {
			return;
		}
		this.inputHandler.onKeyRepeated(keyCode);
	}

	public void setInputHandler(Drawable handler) {
		if (checkSeed11 != GuardTable.values[11]) return;
		this.inputHandler = handler;
	}

	public void loadResources() {
		if (checkB != GuardTable.values[12]) return;
		if (this.extraImages == null) {
			loadImages(19, "u/ic.ida", 0, 0);
		}
	}

	public void releaseImages() {
		if (checkC != GuardTable.values[13]) return;
		this.extraImages = null;
	}
}
