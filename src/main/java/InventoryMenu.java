/*
 * Runs the in-game inventory, equipment, skill and system menus and the shop pages of a MIDP game.
 * It turns key presses into changes to the bag, equipment, socket and quick-slot arrays held by
 * GameCanvas and GameScreen, and render() draws the current page. open() resets the page state and
 * chooses the shop path or the pause path. keyPressed() and dispatchKey() route each key by
 * fromShop, mode, focusArea, cursor and any open popup or prompt, and the draw methods read the
 * same fields, so key handlers and drawers share one state machine. The bag is kept as the
 * parallel arrays bagIds, bagCounts and slotFlags, and equipment as equippedIds, levels and
 * counts; moves, swaps and sales update the matching cells of each array together. Saves after
 * purchases, upgrades and enhancements run one step per draw call through actionCounter or amount,
 * and sprites must be loaded by loadItemImages before render runs.
 */
import javax.microedition.lcdui.Image;

public class InventoryMenu {
    /**
     * The canvas that holds the bag and equipment arrays, the shared promptChoice, delay and
     * panelCursor values, and all drawing helpers. Nearly every handler reads and writes it
     * directly.
     */
    GameCanvas game;
    /**
     * The screen that owns the player, stats, quick slots (chestIds and amounts) and the top-level
     * mode. Calling setMode((byte) 1) on it is how each exit path here leaves the menu.
     */
    GameScreen owner;
    /**
     * The same object as game.itemTable, captured once in the constructor. Its select(id) and
     * game.loadData calls fill title, labels and attrs, so code that reads those must run after
     * the matching select or load.
     */
    GameData itemTable;
    /**
     * Indexed as sprites[group][frame]; the draw code reads groups 0, 1, 2, 3, 6 and 7.
     * loadItemImages sets it to a fresh array of null rows and close drops it.
     */
    Image[][] sprites;
    /**
     * Only cells 2 and 3 are loaded. drawSkillTree draws from icons[2] for resultFlag 0 and from
     * icons[3] for resultFlag 1, clipping 12-pixel columns from each sheet.
     */
    Image[] icons;
    /**
     * Labels for the five buttons of the mode 6 page, drawn by drawTabButtons for focusArea 1 to
     * 5.
     */
    String[] tabLabels = { "保存", "游戏操作", "游戏设定", "主菜单", "游戏结束" };
    /**
     * render picks an entry with mode - 1 only on the shop path; the pause menu shows its page
     * titles from sprites[0] instead.
     */
    String[] categoryLabels = { "消耗品", "护甲", "头盔", "护手", "鞋", "戒指", "卖出", "属性" };
    /**
     * drawPopupMenu picks entries from this array by item id range and popup kind, so its order is
     * tied to the actionRow values handled in handleActionKey.
     */
    String[] actionLabels = { "快捷键", "使用", "丢弃", "加点", "强化" };
    /**
     * Twenty names. drawSwordTitle picks an index from 0 to 9 from the active character's points
     * and header choice, then adds the per-character offset.
     */
    String[] swordNames = { "圣剑", "圣光剑", "流星剑", "圣光剑", "祥云剑", "圣斩剑", "光剑", "天剑", "光羽剑", "大天使剑", "魔剑", "嗜血剑",
            "夺日剑", "冥蛇剑", "邪灵剑", "天狼剑", "鬼皇剑", "狂魔剑", "摄魂剑", "诛神魔剑" };
    /**
     * open creates this with 11 cells on the pause path. drawHeader(5) reads entry focusArea - 1,
     * so focusArea has to stay between 1 and 11 while that header is drawn.
     */
    String[] questTitles;
    /**
     * mode selects the page: 1 to 8 in a shop (see categoryLabels) and 1 to 6 in the pause
     * menu.
     */
    int mode;
    /**
     * The part of the current page that receives keys. 0 means the top bar in both paths, and
     * drawFrame makes its arrows blink then. Mode 2 uses 1-2 for the character tabs and 3-7 for
     * the equipment slots, mode 3 uses 1 for the bag and 2 for quest items, mode 6 uses 1-5 for
     * its buttons, and shop mode 8 uses 1 for the staging cell and 2 for the enhance button.
     */
    int focusArea;
    /**
     * An index into the list the focused area shows, or -1 while focus sits on the area itself.
     * Many branches test cursor < 0 to choose between area navigation and item navigation.
     */
    int cursor;
    /**
     * Shared by several flows. It is the quantity in the shop buy or sell dialog (1 or more), the
     * result code 2 or 3 from upgradeSelected that render turns into a message, and in mode 8 the
     * slot of an item destroyed by enhanceEquip.
     */
    int amount;
    /**
     * Chooses the shop path or the pause-menu path in dispatchKey and render; only open sets it.
     */
    boolean fromShop;
    boolean locked;
    /**
     * The cell of the attribute grid drawn by drawSlotGrid, six cells per page. It wraps by
     * gridSize and is set to -1 after each grid action.
     */
    int subCursor = 1;
    /**
     * True while a bag item is being assigned to a quick slot. While it is set, dispatchKey sends
     * mode 3 keys to handleSlotSwap and drawItemPanels outlines the chosen quick slot.
     */
    boolean selecting = false;
    /**
     * The quick slot, 0 to 2, chosen while selecting. It indexes owner.chestIds and owner.amounts.
     */
    int slotIndex = -1;
    boolean confirming = false;
    /**
     * While set, navigateKey hands keys to handleInfoKey and render draws drawHeader(3) on the
     * mode 3 page.
     */
    boolean showingInfo = false;
    /**
     * The action popup on the mode 3 page and the point-spending popup on the mode 4 page.
     * dispatchKey tests it after the prompt and tab-row states, so those take the keys while both
     * apply.
     */
    boolean popupOpen = false;
    /**
     * The 1-based row in the action popup. handleActionKey wraps it over 3, 2 or 1 rows depending
     * on the item id, and drawPopupMenu moves the highlight 30 pixels per row.
     */
    int actionRow = 1;
    /**
     * drawFrame draws the page title sprite only while this is negative; open sets it to -1.
     */
    int pageIndex = -1;
    /**
     * Several handlers toggle this with #. The detail drawers show the long item description only
     * while it is set, and handleDetailKey clears it on the mode 3 page.
     */
    boolean detailOpen = false;
    boolean infoToggled = false;
    /**
     * On the mode 2 socket page, this is true while the attribute grid is open. dispatchKey then
     * sends keys to handleSlotAction, and drawSocketPage draws the grid on top.
     */
    boolean waitingInput = false;
    /**
     * This object's own counter, separate from game.delay; the shown code only resets it to 0.
     */
    int delay = 0;
    /**
     * originX and originY place the 120 by 144 pixel panel in the middle of the panelWidth by
     * baseY area, and every draw call offsets from them.
     */
    int originX;
    int originY;

    /**
     * This is the bag index of the item staged in mode 8, or -1. While staged, its bagIds cell
     * is -1.
     */
    int selectedSlot;
    /**
     * The count prompt for removing items on the mode 3 page. While it is set, dispatchKey sends
     * keys to handleCountKey and render draws the confirm panel.
     */
    boolean discardPrompt = false;
    /**
     * The number of items to remove in that prompt, kept between 1 and the stack size of the
     * selected cell.
     */
    int stackAmount = 1;
    /**
     * The cell count of the attribute grid, always a whole number of 6-cell pages (see
     * updateGridSize).
     */
    int gridSize = 0;
    /**
     * The 1-based bag indices of the cells holding item 20, packed from the front; 0 marks a grid
     * cell with no item. For example, bagIds[3] = 20 and bagIds[7] = 20 give {4, 8, 0, ...}. The
     * +1 lets the zero-filled array mean empty.
     */
    int[] slotMap;
    /**
     * A save that runs over two draws, started by setting this to 1. The next draw calls saveGame
     * and sets it to 2; the draw after that calls computeScore and saveSlot(0) and sets it back to
     * 0.
     */
    int actionCounter = 0;
    int[] slotList;

    /**
     * The scroll position of the marquee for long titles. drawInfoBox, drawDetailList,
     * drawSpellInfo and drawSwordTitle all share it, and handlers set it to 0 when the view
     * changes so the text starts again from the right.
     */
    int scrollTick;
    boolean isLong;

    // Every method returns early unless its key matches the shared guard table entry.
    public static int checkKey14 = 32022;
    public static int checkKey15 = 36423;
    public static int checkKey16 = 13004;
    public static int checkKey17 = 59862;

    /**
     * The constructor only captures references and computes the panel origin. Images and list
     * arrays are created later by open, loadItemImages and loadIconImages.
     */
    InventoryMenu(GameCanvas canvas, GameScreen owner) {
        this.game = canvas;
        this.owner = owner;
        this.itemTable = this.game.itemTable;
        // The +2 adds one pixel to the halved margin. With panelWidth 176, (176 - 120 + 2) / 2 =
        // 29, and with baseY 208, (208 - 144 + 2) / 2 = 33.
        originX = (this.game.panelWidth - 120 + 2) / 2;
        originY = (this.game.baseY - 144 + 2) / 2;
    }

    public void loadItemImages() {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        // Rows start null. The draw code indexes sprites[0] to sprites[7], so every row it uses
        // must be filled before drawing.
        sprites = new Image[8][];
        // Each of the eight rows comes from its own file, "u/i_" plus the row number plus ".ida",
        // and the same row number is passed to loadImages.
        for (int i = 0; i < 8; i++) {
            game.loadImages(6, "u/i_" + i + ".ida", i, 0);
        }
    }

    /**
     * Loads the two skill-icon sheets into icons[2] and icons[3] and creates a new slotList. open
     * calls this after loadResources, so after an open the icons exist when the skill page draws.
     */
    public void loadIconImages() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        try {
            slotList = new int[6];
            icons = new Image[4];
            // An exception from either createImage is swallowed. The cell that failed stays null,
            // and so does icons[3] when the first load fails.
            icons[2] = Image.createImage("/img/u/ics.png");
            icons[3] = Image.createImage("/img/u/icm.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Drops slotList and icons but keeps sprites; close is the call that also drops sprites.
     */
    public void releaseImages() {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        slotList = null;
        icons = null;
    }

    /**
     * Resets every page field, so no popup, prompt, selection or staged item carries over from the
     * last visit, then prepares the list the first page shows. The shop starts with focus on its
     * list, while the pause menu starts on the top bar (focusArea 0) with cursor -1.
     */
    public void open(int mode, boolean fromShop) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        this.fromShop = fromShop;
        this.mode = mode;
        this.focusArea = 0;
        this.cursor = -1;
        this.amount = 1;
        this.subCursor = 1;
        this.selecting = false;
        this.slotIndex = -1;
        this.confirming = false;
        this.showingInfo = false;
        this.popupOpen = false;
        actionRow = 1;
        pageIndex = -1;
        detailOpen = false;
        // Creates a new slotMap sized to the bag; buildEquipMap replaces it again before each use.
        slotMap = null;
        slotMap = new int[game.entryCount];
        if (this.fromShop) {
            focusArea = 1;
            if (this.mode == 8) {
                // Mode 8 gets a fresh zero-filled menuItems and no staged item. cursor stays -1,
                // so dispatchKey sends the first keys to navigateKey.
                game.menuItems = null;
                game.menuItems = new int[game.entryCount];
                selectedSlot = -1;
            } else {
                // Modes 1 to 6 rebuild the trade list for category mode - 1. Mode 7 lists the bag
                // itself, so nothing is built.
                if (this.mode < 7) {
                    game.buildMenu(this.mode - 1, false, false);
                }
                // Opening on entry 0 and loading its detail means the first draw already has a
                // title to show.
                cursor = 0;
                showSelectedItem();
            }
        } else {
            // The pause path also gets a zero-filled menuItems. filterSlotsByType overwrites it
            // with -1 and bag indices before the equipment page reads it.
            game.menuItems = null;
            game.menuItems = new int[game.entryCount];
            questTitles = new String[11];
        }
        // Resources and icons load after the state reset. icons is reallocated here because close
        // and releaseImages set it to null.
        game.loadResources();
        loadIconImages();
    }

    /**
     * Drops the item art and icons and tells the canvas to release its images. render reads
     * sprites, so loadItemImages has to run again before the next render.
     */
    public void close() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        sprites = null;
        icons = null;
        game.releaseImages();
    }

    // Per-frame hook of the in-game menu (GameScreen mode 2). Its pages change only on keys and
    // are redrawn by render(), so there is nothing to update here.
    public void refreshInventory() {
    }

    /**
     * The entry point for keys while this menu is shown. Normally it passes the key straight to
     * dispatchKey; only the 20-point choice handled below can take the key first.
     */
    public void keyPressed(int key) {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        // While a character has reached 20 points with its header entry still 0, keys outside a
        // shop go to this choice prompt instead of normal dispatch. Confirm stores 1 or 2 in
        // header[resultFlag] depending on promptChoice; any other promptChoice value stores nothing
        // but still closes the prompt.
        if ((owner.player.level >= 20 && game.header[0] == 0) ||
                (owner.player.levelB >= 20 && game.header[1] == 0)) {
            if (fromShop) {
                dispatchKey(key);
            } else if (key == GameCanvas.KEY_LEFT || key == GameCanvas.KEY_NUM4) {
                game.flipMode();
            } else if (key == GameCanvas.KEY_RIGHT || key == GameCanvas.KEY_NUM6) {
                game.flipPage();
            } else if (key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.KEY_SOFT_LEFT) {
                if (game.promptChoice == 1) {
                    game.header[game.resultFlag] = 1;
                } else if (game.promptChoice == 2) {
                    game.header[game.resultFlag] = 2;
                }
                // The prompt closes even when nothing was stored. In that case header[resultFlag]
                // stays 0, the condition above still holds, and the next key comes back to this
                // branch.
                game.promptChoice = -1;
                owner.loadHeroImages(false);
            }
        } else {
            dispatchKey(key);
        }
    }

    /**
     * Routes a key by path and state. In the shop, focus 0 is the category bar and any other focus
     * goes to the list handlers. In the pause menu, focus 0 is the page tab bar and any other
     * focus goes to the handler for the current mode. Modes 1 and 5 have no page handler, so keys
     * past the tab bar do nothing there.
     */
    private void dispatchKey(int key) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        if (fromShop) {
            if (focusArea == 0) {
                switch (key) {
                    case GameCanvas.KEY_SOFT_RIGHT:
                    case GameCanvas.KEY_OK:
                        // Back is ignored while game.delay is below 4. Handlers set game.delay to
                        // 0 on many page changes, so leaving has to wait for the counter to move
                        // on.
                        if (game.delay < 4) {
                            return;
                        }
                        owner.isShopping = false;
                        owner.cooldownsReady = false;
                        // The bag is compacted with compactSlots(0) before setMode((byte) 1) hands
                        // control back to owner.
                        game.compactSlots(0);
                        owner.setMode((byte) 1);
                        System.gc();
                        break;

                    case GameCanvas.KEY_SOFT_LEFT:
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.KEY_NUM5:
                        // Enters the list at entry 0 and loads its detail; setting scrollTick to 0
                        // restarts the title marquee.
                        focusArea = 1;
                        cursor = 0;
                        scrollTick = 0;
                        showSelectedItem();
                        break;

                    case GameCanvas.KEY_RIGHT:
                    case GameCanvas.KEY_NUM6:
                        // Only the five category shops, modes 2 to 6, switch category here. For
                        // example, mode 6 steps to 7, wraps to 2, and buildMenu(1) fills the list
                        // for mode 2. Modes 1, 7 and 8 ignore left and right.
                        if (mode >= 2 && mode <= 6) {
                            mode++;
                            if (mode > 6) {
                                mode = 2;
                            }

                            game.buildMenu(mode - 1, false, false);
                        }
                        break;

                    case GameCanvas.KEY_LEFT:
                    case GameCanvas.KEY_NUM4:
                        if (mode >= 2 && mode <= 6) {
                            // Left wraps the other way: mode 2 steps to 1 and wraps to 6.
                            mode--;
                            if (mode < 2) {
                                mode = 6;
                            }
                            game.buildMenu(mode - 1, false, false);
                        }
                        break;
                }
            } else if (mode == 8) {
                // In mode 8, cursor -1 means focus is on the staging cell and button
                // (navigateKey). A cursor of 0 or more means the attribute grid is open
                // (handleSlotAction).
                if (cursor < 0) {
                    navigateKey(key);
                } else {
                    // gridSize has to be current before handleSlotAction wraps subCursor with it.
                    updateGridSize();
                    handleSlotAction(key);
                }
            } else if (mode == 7) {
                // Mode 7 sells from the bag, so the list is bagIds itself and its length is
                // entryCount.
                handleItemKey(key, game.bagIds, game.entryCount);
            } else {
                // Modes 1 to 6 use the list built by buildMenu, with menuSize entries.
                handleItemKey(key, game.menuItems, game.menuSize);
            }
        } else if (focusArea == 0) {
            switch (key) {
                case GameCanvas.KEY_SOFT_RIGHT:
                case GameCanvas.KEY_OK:
                    // The same game.delay guard as the shop exit above.
                    if (game.delay < 4) {
                        return;
                    }
                    // Leaving the pause menu resets the selection and compacts the bag before
                    // stats are recalculated, so the changes made here are in the stats when mode
                    // 1 resumes.
                    owner.resetSelection();
                    game.compactSlots(0);
                    // updateAffordable runs only while owner.busy is set; recalculateStats always
                    // runs.
                    if (owner.busy) {
                        owner.updateAffordable();
                    }
                    owner.recalculateStats();
                    owner.setMode((byte) 1);
                    break;

                case GameCanvas.KEY_SOFT_LEFT:
                case GameCanvas.KEY_FIRE:
                case GameCanvas.KEY_NUM5:
                    // Mode 5 has no page to enter, so fire does nothing there.
                    if (mode == 5) {
                        return;
                    }
                    // Setting focusArea to 1 enters the page; each page handler reads 1 as its
                    // first area. game.delay and scrollTick restart, so animations and marquees
                    // start fresh.
                    focusArea = 1;
                    game.delay = 0;
                    scrollTick = 0;
                    if (mode == 1) {

                    }
                    break;

                case GameCanvas.KEY_RIGHT:
                case GameCanvas.KEY_NUM6:
                    // Right cycles through modes 2 to 6; the check skips 1. For example, 5 -> 6,
                    // and 6 -> 7 wraps to 2.
                    mode++;
                    game.delay = 0;
                    if (mode > 6) {
                        mode = 2;
                    }
                    if (mode == 1) {
                        mode++;
                    }
                    if (mode == 5) {
                        // Entering mode 5 loads the data for levelIndex. When actionFlags[0] is 1,
                        // labels[0] shows the smaller of the held count of owner.bonuses[6]
                        // and the getQuantity limit.
                        if (!owner.paused) {
                            game.loadData(14, owner.levelIndex, 0, 0);
                            game.loadData(13, owner.levelIndex, 0, 0);
                            if (owner.actionFlags[0] == 1) {
                                // getQuantity(-1) returns actionFlags[1] whatever focusArea is, so
                                // that flag is the limit. For example, holding 12 with a limit of
                                // 5 shows 5.
                                int limit = getQuantity(-1);
                                if (game.getItemCount(owner.bonuses[6]) > limit) {
                                    itemTable.labels[0] = (new StringBuffer())
                                            .append("\u6570\u91CF: ")
                                            .append(limit).toString();
                                } else {
                                    itemTable.labels[0] = (new StringBuffer())
                                            .append("\u6570\u91CF: ")
                                            .append(game.getItemCount(owner.bonuses[6]))
                                            .toString();
                                }
                            }
                        }
                        break;
                    }
                    if (mode == 2 && focusArea > 2 && game.equippedIds[focusArea - 3] > -1) {
                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                game.counts[focusArea - 3]);
                    }
                    break;

                case GameCanvas.KEY_LEFT:
                case GameCanvas.KEY_NUM4:
                    // Left checks 1. For example, 6 -> 5, 3 -> 2, and 2 -> 1 -> 0 wraps to 6.
                    mode--;
                    if (mode == 1) {
                        mode--;
                    }
                    game.delay = 0;
                    if (mode < 1) {
                        mode = 6;
                    }
                    if (mode == 5) {
                        if (!owner.paused) {
                            game.loadData(14, owner.levelIndex, 0, 0);
                            game.loadData(13, owner.levelIndex, 0, 0);
                            if (owner.actionFlags[0] == 1) {
                                int limit = getQuantity(-1);
                                if (game.getItemCount(owner.bonuses[6]) > limit) {
                                    itemTable.labels[0] = (new StringBuffer())
                                            .append("\u6570\u91CF: ")
                                            .append(limit).toString();
                                } else {
                                    itemTable.labels[0] = (new StringBuffer())
                                            .append("\u6570\u91CF: ")
                                            .append(game.getItemCount(owner.bonuses[6]))
                                            .toString();
                                }
                            }
                        }
                        break;
                    }
                    if (mode == 2 && focusArea > 2 && game.equippedIds[focusArea - 3] > -1) {
                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                game.counts[focusArea - 3]);
                    }
                    break;

                case GameCanvas.KEY_DOWN:
                case GameCanvas.KEY_NUM8:
                    if (mode == 2 && focusArea > 2 && game.equippedIds[focusArea - 3] > -1) {
                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                game.counts[focusArea - 3]);
                    }
                    break;

                case GameCanvas.KEY_UP:
                case GameCanvas.KEY_NUM2:
                    if (mode == 2 && focusArea > 2 && game.equippedIds[focusArea - 3] > -1) {
                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                game.counts[focusArea - 3]);
                    }
                    break;
            }
        } else {
            // In mode 2, the focus and cursor values decide the state. focusArea 1 and 2 are the
            // two character tabs and 3 to 7 are equipment slots equippedIds[0..4]; cursor -1 means the
            // tab row has focus. The order of these tests sets which state wins.
            switch (mode) {
                case 2:
                    // handleTabKey takes any tab or slot focus while cursor is -1, including any
                    // prompt open at that time.
                    if (focusArea > 0 && cursor < 0) {
                        handleTabKey(key);
                    } else if (waitingInput) {
                        updateGridSize();
                        handleSlotAction(key);
                    } else if (focusArea < 3 && cursor > -1) {
                        handleSocketKey(key);
                    } else if (focusArea > 2 && cursor > -1) {
                        // promptChoice above -1 means a prompt is open. Only promptChoice 0 closes on
                        // confirm here; the case falls through to default, which just breaks.
                        if (game.promptChoice > -1) {
                            if (game.promptChoice == 0) {
                                switch (key) {
                                    case GameCanvas.KEY_OK:
                                    case GameCanvas.KEY_FIRE:
                                    case GameCanvas.KEY_NUM5:
                                        // Confirm also resets cursor to -1 and reloads the slot's
                                        // own item, so the detail shown matches the slot again.
                                        game.promptChoice = -1;
                                        cursor = -1;
                                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                                game.counts[focusArea - 3]);
                                    default:
                                        break;
                                }
                            }
                        } else {
                            handleSlotKey(key);
                        }
                    }
                    break;

                case 3:
                    // The mode 3 tests run in this order: detail view, prompt, tab row, action
                    // popup, count prompt, quick-slot choice, then the bag or quest grid. Each
                    // state takes all keys until it is closed.
                    if (detailOpen) {
                        handleDetailKey(key);
                    } else if (game.promptChoice > -1) {
                        if (game.promptChoice == 0) {
                            switch (key) {
                                case GameCanvas.KEY_SOFT_RIGHT:
                                case GameCanvas.KEY_OK:
                                case GameCanvas.KEY_SOFT_LEFT:
                                case GameCanvas.KEY_FIRE:
                                case GameCanvas.KEY_NUM5:
                                    // Closing the prompt also closes the action popup and puts its
                                    // highlight back on row 1.
                                    game.promptChoice = -1;
                                    popupOpen = false;
                                    actionRow = 1;
                                default:
                                    break;
                            }
                        } else if (game.promptChoice > 0) {
                            // id stays 0 and is only passed as the reagentSlot argument.
                            // promptChoice 1 passes protectedRoll true, so that slot is never
                            // read.
                            int id = 0;
                            switch (key) {
                                case GameCanvas.KEY_FIRE:
                                case GameCanvas.KEY_NUM5:
                                case GameCanvas.KEY_SOFT_LEFT:
                                    if (game.promptChoice == 0) {
                                        upgradeSelected(id, false);
                                    } else if (game.promptChoice == 1) {
                                        // promptChoice 1 upgrades without using a reagent:
                                        // protectedRoll=true skips the consume step and spares the
                                        // item on failure. promptChoice 2 uses one item 21 from the
                                        // bag, and nothing happens when none is held.
                                        owner.consumeItem(210);
                                        upgradeSelected(id, true);
                                    } else if (game.promptChoice == 2) {
                                        // indexOfItem gives the bag slot of item 21, or a value
                                        // below 0 when none is held; upgradeSelected then uses one
                                        // item from that slot.
                                        int reagentSlot = owner.indexOfItem(21);
                                        if (reagentSlot > -1) {
                                            upgradeSelected(reagentSlot, false);
                                        }
                                    }
                                    // Whatever was chosen, the prompt and popup close and the
                                    // popup highlight returns to row 1.
                                    game.promptChoice = -1;
                                    popupOpen = false;
                                    actionRow = 1;
                                    break;

                                case GameCanvas.KEY_RIGHT:
                                case GameCanvas.KEY_NUM6:
                                    // While the prompt stays open, left and right are passed to
                                    // flipPage and flipMode on the canvas.
                                    game.flipPage();
                                    break;

                                case GameCanvas.KEY_LEFT:
                                case GameCanvas.KEY_NUM4:
                                    game.flipMode();
                                    break;

                                default:
                                    break;
                            }
                        }
                    } else if (cursor < 0) {
                        // With cursor -1, keys choose between the bag area and the quest area.
                        handleTabPageKey(key);
                    } else if (popupOpen) {
                        handlePopupKey(key);
                    } else if (discardPrompt) {
                        handleCountKey(key);
                    } else if (selecting) {
                        handleSlotSwap(key);
                    } else if (focusArea == 1) {
                        handleGridKey(key);
                    } else if (focusArea == 2) {
                        handleSubPageKey(key);
                    }
                    break;

                case 4:
                    // Mode 4 (skills) always goes to handleSkillKey, which also handles leaving
                    // the page.
                    handleSkillKey(key);
                    break;

                case 6:
                    // Mode 6 handles its own prompt, buttons and sub-pages.
                    handleMainKey(key);
                default:
                    break;
            }
        }
    }

    /**
     * Keys for shop mode 8 while focus is outside the attribute grid. Focus 1 is the staging cell,
     * which opens the grid, and focus 2 is the enhance button. Back returns any staged item to the
     * bag before leaving, and an open prompt takes the keys first.
     */
    private void navigateKey(int key) {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        // amount is cleared on every key here; drawAttributePage clears it again after a save when
        // nothing is staged.
        amount = 0;
        // An open prompt takes all keys until confirm or back closes it.
        if (game.promptChoice > -1) {
            switch (key) {
                case GameCanvas.KEY_SOFT_RIGHT:
                case GameCanvas.KEY_OK:
                case GameCanvas.KEY_FIRE:
                case GameCanvas.KEY_NUM5:
                case GameCanvas.KEY_SOFT_LEFT:
                    game.promptChoice = -1;
                default:
                    break;
            }
        } else if (cursor < 0) {
            switch (key) {
                case GameCanvas.KEY_SOFT_RIGHT:
                case GameCanvas.KEY_OK:
                    // A staged item has its bagIds cell at -1, so this loop always finds an empty
                    // cell, at the latest selectedSlot itself. The item goes back with its flags
                    // before the shop closes.
                    if (selectedSlot != -1) {
                        for (int i = 0; i < game.entryCount; i++) {
                            if (game.bagIds[i] == -1) {
                                game.slotFlags[i] = game.slotFlags[selectedSlot];
                                game.bagCounts[i] = 1;
                                game.bagIds[i] = 20;
                                selectedSlot = -1;
                                break;
                            }
                        }
                    }
                    owner.setMode((byte) 1);
                    break;

                case GameCanvas.KEY_FIRE:
                case GameCanvas.KEY_NUM5:
                case GameCanvas.KEY_SOFT_LEFT:
                    // On the enhance button, the staged item costs 1000 of lastPicked, the price
                    // drawAttributePage shows. With less than 1000, message 49 is shown; with
                    // nothing staged, the press does nothing.
                    if (focusArea == 2) {
                        if (game.lastPicked >= 1000) {
                            if (selectedSlot > -1) {
                                game.lastPicked = game.lastPicked - 1000;
                                enhanceEquip();
                                // enhanceEquip sets selectedSlot to -1 when the item is destroyed.
                                // Otherwise the item is written back into its emptied cell so the
                                // save in drawAttributePage includes it.
                                if (selectedSlot > -1) {
                                    game.slotFlags[selectedSlot] = game.slotFlags[selectedSlot];
                                    game.bagCounts[selectedSlot] = 1;
                                    game.bagIds[selectedSlot] = 20;
                                } else {
                                    game.compactSlots(1);
                                }
                                // Starts the two-draw save in drawAttributePage whether or not the
                                // item survived.
                                actionCounter = 1;
                            }
                        } else {
                            game.showMessage(0, 49);
                        }
                    } else {
                        // On the staging cell, fire opens the attribute grid at cell 0, and cursor
                        // 0 sends later keys to handleSlotAction.
                        subCursor = 0;
                        cursor = 0;
                    }
                    break;

                case GameCanvas.KEY_DOWN:
                case GameCanvas.KEY_NUM8:
                    // Up and down only toggle between focus 1 and focus 2.
                    focusArea++;
                    if (focusArea > 2) {
                        focusArea = 1;
                    }
                    break;

                case GameCanvas.KEY_UP:
                case GameCanvas.KEY_NUM2:
                    focusArea--;
                    if (focusArea < 1) {
                        focusArea = 2;
                    }
                default:
                    break;
            }
        } else if (showingInfo) {
            handleInfoKey(key);
        } else {
            // Five-column navigation over menuSize entries.
            switch (key) {
                case GameCanvas.KEY_SOFT_RIGHT:
                case GameCanvas.KEY_OK:
                    cursor = -1;
                    break;

                case GameCanvas.KEY_FIRE:
                case GameCanvas.KEY_NUM5:
                case GameCanvas.KEY_SOFT_LEFT:
                    cursor = -1;
                    break;

                case GameCanvas.KEY_RIGHT:
                case GameCanvas.KEY_NUM6:
                    cursor++;
                    if (cursor > game.menuSize - 1) {
                        cursor = 0;
                    }
                    break;

                case GameCanvas.KEY_LEFT:
                case GameCanvas.KEY_NUM4:
                    cursor--;
                    if (cursor < 0) {
                        cursor = game.menuSize - 1;
                    }
                    break;

                case GameCanvas.KEY_DOWN:
                case GameCanvas.KEY_NUM8:
                    // Down steps one row; past the end it keeps only the column. For example, with
                    // menuSize 20 and cursor 17, 22 becomes 22 % 5 = 2.
                    cursor += 5;
                    if (cursor > game.menuSize - 1) {
                        cursor %= 5;
                    }
                    break;

                case GameCanvas.KEY_UP:
                case GameCanvas.KEY_NUM2:
                    // Up from the first row goes to the same column on the last full row. With
                    // menuSize 20, cursor 2 gives -3, then (20 - 5) + 2 = 17.
                    cursor -= 5;
                    if (cursor < 0) {
                        cursor = (game.menuSize - 5) + (cursor + 5) % 5;
                    }

                default:
                    break;
            }
        }
    }

    /**
     * Any confirm, back or # closes the mode 3 detail view. Resetting game.delay and scrollTick
     * restarts the marquee for the next view.
     */
    private void handleDetailKey(int key) {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        if (key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.KEY_OK || key == GameCanvas.KEY_POUND || key == GameCanvas.KEY_SOFT_LEFT || key == GameCanvas.KEY_SOFT_RIGHT) {
            game.delay = 0;
            scrollTick = 0;
            detailOpen = false;
        }
    }

    /**
     * Keys for the bag list filtered for one equipment slot (mode 2, focusArea 3 to 7, cursor 0 or
     * more). menuItems holds bag indices here, as built by filterSlotsByType. Fire equips the
     * chosen bag item, swapping it with the equipped one, or unequips when the chosen cell is
     * empty.
     */
    private void handleSlotKey(int key) {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            // Back returns to the slot row and shows the equipped item's detail again, if there is
            // one.
            case GameCanvas.KEY_OK:
                delay = 0;
                cursor = -1;
                if (game.equippedIds[focusArea - 3] > -1) {
                    game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                            game.counts[focusArea - 3]);
                }
                break;

            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
            case GameCanvas.KEY_SOFT_LEFT: {
                int index = 0;
                switch (focusArea) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // focusArea 3 to 7 map to equipment cells equippedIds[0] to equippedIds[4].
                        index = focusArea - 3;
                        break;
                }

                int count = 0;

                // The bag index of the chosen entry, or -1 for an empty cell of the padded list.
                int slot = game.menuItems[cursor];
                if (slot > -1) {
                    // grades gives the points needed to equip the item.
                    short cost = itemTable.grades[game.bagIds[slot]];
                    int level = itemTable.itemCodes[game.bagIds[slot]] % 100000 / 1000;
                    if (game.resultFlag == 0) {
                        // The equip check compares the active character's points (level for
                        // resultFlag 0, levelB for 1) against the item grade. A refusal shows
                        // message 39 and moves nothing.
                        if (owner.player.level >= cost) {
                            int tmp = game.bagIds[slot];
                            // bagIds/equippedIds, bagCounts/levels and slotFlags/counts are parallel
                            // triples for bag and equipment. All three pairs must be swapped
                            // together or an item ends up with another item's level or flags.
                            game.bagIds[slot] = game.equippedIds[index];
                            game.equippedIds[index] = tmp;

                            tmp = game.bagCounts[slot];
                            game.bagCounts[slot] = game.levels[index];
                            game.levels[index] = tmp;

                            tmp = game.slotFlags[slot];
                            game.slotFlags[slot] = game.counts[index];
                            game.counts[index] = tmp;

                            GameScreen.lastKey = -5;
                            cursor = -1;
                        } else {
                            // A refused equip shows message 39; the bookkeeping after the switch
                            // still runs.
                            game.showMessage(0, 39);
                        }
                    } else if (owner.player.levelB >= cost) {
                        int tmp = game.bagIds[slot];
                        game.bagIds[slot] = game.equippedIds[index];
                        game.equippedIds[index] = tmp;

                        tmp = game.bagCounts[slot];
                        game.bagCounts[slot] = game.levels[index];
                        game.levels[index] = tmp;

                        tmp = game.slotFlags[slot];
                        game.slotFlags[slot] = game.counts[index];
                        game.counts[index] = tmp;

                        GameScreen.lastKey = -5;
                        cursor = -1;
                    } else {
                        game.showMessage(0, 39);
                    }

                } else if (game.equippedIds[index] > -1) {
                    // Counts the occupied bag cells; a full bag shows message 59 and keeps the
                    // item equipped.
                    for (int i = 0; i < game.entryCount; i++) {
                        if (game.bagIds[i] > -1) {
                            count++;
                        }
                    }

                    if (count == game.entryCount) {
                        game.showMessage(0, 59);
                    } else {
                        // menuItems[cursor] holds the free bag index for the moment;
                        // filterSlotsByType rebuilds the list on the next equipment draw.
                        game.menuItems[cursor] = findEmptySlot();
                        if (game.menuItems[cursor] > -1) {
                            game.bagIds[game.menuItems[cursor]] = game.equippedIds[index];
                            game.equippedIds[index] = -1;

                            game.bagCounts[game.menuItems[cursor]] = game.levels[index];
                            game.levels[index] = 0;

                            game.slotFlags[game.menuItems[cursor]] = game.counts[index];
                            game.counts[index] = 0;
                            cursor = -1;
                        }
                    }
                }

                // These resets and recalculations run after every fire on this list, including a
                // refused equip, a full bag, or a press that changes nothing. In those cases
                // cursor stays where it was; a completed equip or unequip sets it to -1.
                owner.player.trait = 0;
                owner.comboCount = 0;
                owner.debugGrid = false;
                GameScreen.lastKey = -5;
                owner.updateAffordable();
                owner.recalculateStats();
                owner.computeScore();
                subCursor = 1;
                confirming = false;
                game.delay = 0;
                scrollTick = 0;
                delay = 0;
                break;
            }

            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_NUM6:
                // Navigation follows drawSlotPanel's four columns and three rows per page. The
                // detail is reloaded only for cells that hold an item, so an empty cell keeps the
                // previous detail.
                cursor++;
                if (cursor > game.menuSize - 1) {
                    cursor = 0;
                }
                if (game.menuItems[cursor] > -1) game.loadData(11, game.bagIds[game.menuItems[cursor]], game.bagCounts[game.menuItems[cursor]],
                        game.slotFlags[game.menuItems[cursor]]);
                break;

            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_NUM4:
                cursor--;
                if (cursor < 0) {
                    cursor = game.menuSize - 1;
                }
                if (game.menuItems[cursor] > -1) game.loadData(11, game.bagIds[game.menuItems[cursor]], game.bagCounts[game.menuItems[cursor]],
                        game.slotFlags[game.menuItems[cursor]]);
                break;

            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_NUM8:
                // menuSize is a multiple of 12, so down and up wrap inside the list. With menuSize
                // 12, cursor 10 plus 4 is 14, and minus 12 gives 2.
                cursor += 4;
                if (cursor > game.menuSize - 1) {
                    cursor -= game.menuSize;
                }
                if (game.menuItems[cursor] > -1) game.loadData(11, game.bagIds[game.menuItems[cursor]], game.bagCounts[game.menuItems[cursor]],
                        game.slotFlags[game.menuItems[cursor]]);
                break;

            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_NUM2:
                cursor -= 4;
                if (cursor < 0) {
                    cursor += game.menuSize;
                }
                if (game.menuItems[cursor] > -1) game.loadData(11, game.bagIds[game.menuItems[cursor]], game.bagCounts[game.menuItems[cursor]],
                        game.slotFlags[game.menuItems[cursor]]);
                break;

            // # scrolls the detail text.
            case GameCanvas.KEY_POUND:
                game.scrollDown(2);
                break;

            default:
                break;
        }
    }

    /**
     * Keys for the socket page, where cursor 0 to 2 picks one of the three sockets that
     * drawSocketPage maps to equippedIds[5] to equippedIds[7]. Every move closes the detail view,
     * so it never shows a socket that is no longer selected.
     */
    private void handleSocketKey(int key) {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        switch (key) {
            // Back returns to the tab row, and render then draws the equipment page again.
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_OK:
                detailOpen = false;
                cursor = -1;
                break;

            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
                // Fire opens the attribute grid on cell 0; while waitingInput is set, dispatchKey
                // sends the next keys to handleSlotAction.
                waitingInput = true;
                detailOpen = false;
                subCursor = 0;
                break;

            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_NUM6:
                detailOpen = false;
                cursor++;
                if (cursor > 2) {
                    cursor = 0;
                }
                break;

            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_NUM4:
                detailOpen = false;
                cursor--;
                if (cursor < 0) {
                    cursor = 2;
                }
                break;

            // # toggles the socket detail. drawSocketPage shows it only for a socket holding item
            // 20 while the grid is closed.
            case GameCanvas.KEY_POUND:
                if (detailOpen) {
                    detailOpen = false;
                } else {
                    detailOpen = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * The skill page (mode 4): left and right pick the hero's skill, fire opens the 加点 popup and
     * fire there spends one skill point on the skill when the hero has one. Hero 0 has skills 0 to
     * 6, hero 1 skills 0, 1 and 7 to 11.
     */
    private void handleSkillKey(int key) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        // A cursor of -1, from open or from leaving the page, becomes skill 0 before the key is
        // handled.
        if (cursor < 0) {
            cursor = 0;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_OK:
                // Back first closes the popup; a second back leaves to the tab bar and returns
                // without loading skill text.
                if (popupOpen) {
                    popupOpen = false;
                } else {
                    focusArea = 0;
                    cursor = -1;
                    return;
                }
                break;

            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
                // A skill point is spent only when fire is pressed with the popup already open and
                // the active character has a point. Fire then toggles the popup, so the same press
                // also closes it.
                if (popupOpen && owner.stats[game.resultFlag][1] > 0) {
                    owner.purchase(cursor);
                }
                popupOpen = !popupOpen;
                break;

            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_NUM6:
                cursor++;
                // For hero 1, skills 2 to 6 are skipped: right from 1 goes to 7, and right from 11
                // wraps to 0. Hero 0 wraps from 6 to 0.
                if (game.resultFlag == 1 && cursor == 2) {
                    cursor = 7;
                }
                if (cursor > (game.resultFlag == 0 ? 6 : 11)) {
                    cursor = 0;
                }
                break;

            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_NUM4:
                cursor--;
                // Left mirrors this: hero 1 goes from 7 to 1, and from 0 it wraps to 11 for hero 1
                // or 6 for hero 0.
                if (game.resultFlag == 1 && cursor == 6) {
                    cursor = 1;
                }
                if (cursor < 0) {
                    cursor = game.resultFlag == 0 ? 6 : 11;
                }
                break;

            default:
                break;
        }
        // Every key, even one that changes nothing, reloads the description for the current skill.
        game.loadData(12, cursor, 0, 0);
    }

    /**
     * Keys for the six-cell attribute grid of item-20 bag cells, which has two roles. In shop mode
     * 8, fire picks an item, returns it, or trades attributes with the staged item. On the mode 2
     * socket page, it moves items and attributes between the grid and socket cursor + 5.
     */
    private void handleSlotAction(int key) {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_OK:
                // Back closes the grid: mode 8 returns to navigateKey and mode 2 returns to the
                // socket cursor.
                if (mode == 8) {
                    cursor = -1;
                } else {
                    waitingInput = false;
                }
                subCursor = -1;
                break;

            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
                // slotMap is rebuilt first so it matches the bag as it is now. Right after this
                // call, every slotMap value above 0 points at an item-20 cell.
                buildEquipMap();
                if (mode == 8) {
                    detailOpen = false;
                    if (selectedSlot == -1) {
                        // The pick moves an item 20 into staging: selectedSlot remembers its bag
                        // index and its bagIds cell is set to -1. bagCounts and slotFlags stay in
                        // that cell, so flags can still be read through selectedSlot.
                        if (slotMap[subCursor] > 0 && game.bagIds[slotMap[subCursor] - 1] == 20) {
                            selectedSlot = slotMap[subCursor] - 1;
                            game.bagIds[slotMap[subCursor] - 1] = -1;
                        }
                    } else if (slotMap[subCursor] <= 0) {
                        for (int i = 0; i < game.entryCount; i++) {
                            if (game.bagIds[i] == -1) {
                                game.bagIds[i] = 20;
                                game.bagCounts[i] = 1;
                                game.slotFlags[i] = game.slotFlags[selectedSlot];
                                selectedSlot = -1;
                                break;
                            }
                        }
                    } else if (game.bagIds[slotMap[subCursor] - 1] != 20) {
                        for (int i = 0; i < game.entryCount; i++) {
                            if (game.bagIds[i] == -1) {
                                game.bagIds[i] = 20;
                                game.bagCounts[i] = 1;
                                game.slotFlags[i] = game.slotFlags[selectedSlot];
                                selectedSlot = -1;
                                break;
                            }
                        }
                    } else {
                        // Fire on another item-20 cell trades attribute values between the staged
                        // item and that cell. Both items stay where they are, and the item remains
                        // staged.
                        int tmp = game.slotFlags[selectedSlot];
                        game.slotFlags[selectedSlot] = game.slotFlags[slotMap[subCursor] - 1];
                        game.slotFlags[slotMap[subCursor] - 1] = tmp;
                    }
                    // After any fire the grid closes and focus returns to the mode 8 staging cell
                    // and button.
                    cursor = -1;
                } else {
                    // cursor + 5 maps sockets 0 to 2 onto equippedIds[5] to equippedIds[7], with
                    // levels and counts at the same index.
                    if (game.equippedIds[cursor + 5] > 0) {
                        // Fire on an empty grid cell moves the socketed item back into the first
                        // free bag cell, taking its attribute from counts. The socket is then
                        // cleared to -1, 0 and -1; with a full bag nothing moves.
                        if (slotMap[subCursor] <= 0) {
                            for (int i = 0; i < game.entryCount; i++) {
                                if (game.bagIds[i] == -1) {
                                    game.bagIds[i] = 20;
                                    game.bagCounts[i] = 1;
                                    game.slotFlags[i] = game.counts[cursor + 5];
                                    game.equippedIds[cursor + 5] = -1;
                                    game.levels[cursor + 5] = 0;
                                    game.counts[cursor + 5] = -1;
                                    break;
                                }
                            }
                        } else if (game.bagIds[slotMap[subCursor] - 1] != 20) {
                            for (int i = 0; i < game.entryCount; i++) {
                                if (game.bagIds[i] == -1) {
                                    game.bagIds[i] = 20;
                                    game.bagCounts[i] = 1;
                                    game.slotFlags[i] = game.counts[cursor + 5];
                                    game.equippedIds[cursor + 5] = -1;
                                    game.levels[cursor + 5] = 0;
                                    game.counts[cursor + 5] = -1;
                                    break;
                                }
                            }
                        } else if (game.equippedIds[cursor + 5] > -1) {
                            // Fire on an item-20 cell swaps only the attribute values between the
                            // socketed item and that bag item.
                            int tmp = game.slotFlags[slotMap[subCursor] - 1];
                            game.slotFlags[slotMap[subCursor] - 1] = game.counts[cursor + 5];
                            game.counts[cursor + 5] = tmp;
                        } else {
                            game.equippedIds[cursor + 5] = game.bagIds[slotMap[subCursor] - 1];
                            game.levels[cursor + 5] = game.bagCounts[slotMap[subCursor] - 1];
                            game.counts[cursor + 5] = game.slotFlags[slotMap[subCursor] - 1];
                            game.bagIds[slotMap[subCursor] - 1] = -1;
                            game.bagCounts[slotMap[subCursor] - 1] = 0;
                            game.slotFlags[slotMap[subCursor] - 1] = 0;
                        }
                    } else if (slotMap[subCursor] > 0 && game.bagIds[slotMap[subCursor] - 1] == 20) {
                        if (game.equippedIds[cursor + 5] > -1) {
                            int tmpItem = game.bagIds[slotMap[subCursor] - 1];
                            game.bagIds[slotMap[subCursor] - 1] = game.equippedIds[cursor + 5];
                            game.equippedIds[cursor + 5] = tmpItem;
                            int tmpKind = game.bagCounts[slotMap[subCursor] - 1];
                            game.bagCounts[slotMap[subCursor] - 1] = game.levels[cursor + 5];
                            game.levels[cursor + 5] = tmpKind;
                            int tmpFlag = game.slotFlags[slotMap[subCursor] - 1];
                            game.slotFlags[slotMap[subCursor] - 1] = game.counts[cursor + 5];
                            game.counts[cursor + 5] = tmpFlag;
                        } else {
                            game.equippedIds[cursor + 5] = game.bagIds[slotMap[subCursor] - 1];
                            game.levels[cursor + 5] = game.bagCounts[slotMap[subCursor] - 1];
                            game.counts[cursor + 5] = game.slotFlags[slotMap[subCursor] - 1];
                            game.bagIds[slotMap[subCursor] - 1] = -1;
                            game.bagCounts[slotMap[subCursor] - 1] = 0;
                            game.slotFlags[slotMap[subCursor] - 1] = 0;
                        }
                    }
                    // gridSize and stats are refreshed after the move, and the grid closes
                    // whatever happened.
                    updateGridSize();
                    owner.recalculateStats();
                    waitingInput = false;
                }
                // subCursor -1 leaves no grid cell highlighted until the grid is opened again,
                // which sets it to 0.
                subCursor = -1;
                break;

            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_NUM6:
                subCursor++;
                // Right and left step one cell and wrap over all gridSize cells.
                if (subCursor > gridSize - 1) {
                    subCursor = 0;
                }
                break;

            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_NUM4:
                subCursor--;
                if (subCursor < 0) {
                    subCursor = gridSize - 1;
                }
                break;

            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_NUM8:
                // Down and up step one grid row of three cells. With gridSize 6, cell 4 goes to 7
                // and wraps to 1.
                subCursor += 3;
                if (subCursor > gridSize - 1) {
                    subCursor -= gridSize;
                }
                break;

            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_NUM2:
                subCursor -= 3;
                if (subCursor < 0) {
                    subCursor += gridSize;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keys while a character tab or an equipment slot of mode 2 has focus and cursor is -1, plus
     * any prompt opened from the tabs. A confirmed choice 1 makes the character of the focused tab
     * the active one.
     */
    private void handleTabKey(int key) {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        if (game.promptChoice > -1) {
            // A promptChoice 0 prompt closes on confirm or back and, when a slot has focus, shows
            // that slot's item again.
            if (game.promptChoice == 0) {
                if (key == GameCanvas.KEY_OK || key == GameCanvas.KEY_SOFT_RIGHT || key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.KEY_SOFT_LEFT) {
                    if (focusArea - 3 >= 0) {
                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                game.counts[focusArea - 3]);
                    }
                    game.promptChoice = -1;
                }
            } else if (key == GameCanvas.KEY_OK || key == GameCanvas.KEY_SOFT_RIGHT) {
                game.promptChoice = -1;
            } else if (key == GameCanvas.KEY_LEFT || key == GameCanvas.KEY_NUM4) {
                game.flipMode();
            } else if (key == GameCanvas.KEY_RIGHT || key == GameCanvas.KEY_NUM6) {
                game.flipPage();
            } else if (key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.KEY_SOFT_LEFT) {
                // switchLock 0 allows the switch; otherwise fire only closes the prompt.
                if (game.switchLock == 0) {
                    if (game.promptChoice == 1) {
                        if (focusArea == 1) {
                            game.resultFlag = 0;
                        } else if (focusArea == 2) {
                            game.resultFlag = 1;
                            // Switching to the second character clears cooldowns[5].
                            if (owner.cooldowns[5] > 0) {
                                owner.cooldowns[5] = 0;
                            }
                        }
                        // Switching marks the status as changed, copies the new character's three
                        // default slots, reloads the hero images and recalculates stats.
                        owner.statusChanged = true;
                        for (int i = 0; i < 3; i++) {
                            // Each character owns three consecutive defaultSlots entries: resultFlag
                            // 0 copies entries 0-2 and resultFlag 1 copies entries 3-5.
                            owner.ammoValues[i] = owner.defaultSlots[game.resultFlag * 3 + i];
                        }
                        owner.loadHeroImages(false);
                        // When owner.busy is not set, cursor 0 opens the socket page of the new
                        // character at once. While busy, the prompt just closes and message 62
                        // follows.
                        if (owner.busy) {
                            game.promptChoice = -1;
                        } else {
                            cursor = 0;
                            game.promptChoice = -1;
                        }
                        owner.recalculateStats();
                    } else if (game.promptChoice == 2) {
                        game.promptChoice = -1;
                    }
                    if (owner.busy) {
                        game.showMessage(0, 62);
                    }
                } else {
                    game.promptChoice = -1;
                }
            }
        } else {
            switch (key) {
                case GameCanvas.KEY_OK:
                case GameCanvas.KEY_SOFT_RIGHT:
                    // Back leaves mode 2 for the tab bar.
                    focusArea = 0;
                    cursor = -1;
                    break;

                case GameCanvas.KEY_SOFT_LEFT:
                case GameCanvas.KEY_FIRE:
                case GameCanvas.KEY_NUM5:
                    // Entering an equipment slot puts the cursor on the first cell of its filtered
                    // list and loads that entry's detail, if the cell holds one.
                    if (focusArea > 2) {
                        cursor = 0;
                        delay = 0;
                        if (game.menuItems[cursor] > -1) game.loadData(11, game.bagIds[game.menuItems[cursor]],
                                game.bagCounts[game.menuItems[cursor]], game.slotFlags[game.menuItems[cursor]]);
                        break;
                    }
                    // On a character tab, fire opens the socket page only for the active character
                    // (tab 1 with resultFlag 0, tab 2 with resultFlag 1). The other tab shows
                    // message 97 with first argument 2, the same form handleMainKey uses before it
                    // acts on promptChoice 1. A non-zero switchLock shows message 66 instead.
                    if (game.switchLock == 0) {
                        if (focusArea == 1 && game.resultFlag == 0) {
                            cursor = 0;
                            break;
                        }
                        if (focusArea == 2 && game.resultFlag == 1) {
                            cursor = 0;
                            break;
                        }
                        game.showMessage(2, 97);
                        break;
                    }
                    game.showMessage(0, 66);
                    break;

                case GameCanvas.KEY_RIGHT:
                case GameCanvas.KEY_NUM6:
                    // Right and left cycle focus over 1 to 7: the two tabs first, then the five
                    // slots.
                    focusArea++;
                    if (focusArea > 7) {
                        focusArea = 1;
                    }
                    // On a slot, its equipped item's detail is loaded; an empty slot keeps the
                    // detail already loaded.
                    if (focusArea > 2 && cursor < 0 && game.equippedIds[focusArea - 3] > -1) {
                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                game.counts[focusArea - 3]);
                    }
                    break;

                case GameCanvas.KEY_LEFT:
                case GameCanvas.KEY_NUM4:
                    focusArea--;
                    if (focusArea < 1) {
                        focusArea = 7;
                    }
                    if (focusArea > 2 && cursor < 0 && game.equippedIds[focusArea - 3] > -1) {
                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                game.counts[focusArea - 3]);
                    }
                    break;

                case GameCanvas.KEY_DOWN:
                case GameCanvas.KEY_NUM8:
                    // Down follows the layout of drawEquipmentPage (slot 3 at the top, slots 4 and
                    // 5 in the middle row, slots 6 and 7 at the bottom): 1 to 3, 2 to 3, 3 to 4, 4
                    // to 6, 5 to 7, 6 to 1 and 7 to 2.
                    if (focusArea == 1) {
                        focusArea = 3;
                    } else if (focusArea == 4) {
                        focusArea = 6;
                    } else if (focusArea == 6) {
                        focusArea = 1;
                    } else if (focusArea == 2) {
                        focusArea = 3;
                    } else if (focusArea == 5) {
                        focusArea = 7;
                    } else if (focusArea == 7) {
                        focusArea = 2;
                    } else if (focusArea == 3) {
                        focusArea = 4;
                    }
                    if (focusArea > 2 && cursor < 0 && game.equippedIds[focusArea - 3] > -1) {
                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                game.counts[focusArea - 3]);
                    }
                    break;

                case GameCanvas.KEY_UP:
                case GameCanvas.KEY_NUM2:
                    // Up maps 1 to 6, 6 to 4, 4 to 3, 3 to 1, 2 to 7, 7 to 5 and 5 to 3.
                    if (focusArea == 1) {
                        focusArea = 6;
                    } else if (focusArea == 6) {
                        focusArea = 4;
                    } else if (focusArea == 4) {
                        focusArea = 3;
                    } else if (focusArea == 2) {
                        focusArea = 7;
                    } else if (focusArea == 7) {
                        focusArea = 5;
                    } else if (focusArea == 5) {
                        focusArea = 3;
                    } else if (focusArea == 3) {
                        focusArea = 1;
                    }
                    if (focusArea > 2 && cursor < 0 && game.equippedIds[focusArea - 3] > -1) {
                        game.loadData(11, game.equippedIds[focusArea - 3], game.levels[focusArea - 3],
                                game.counts[focusArea - 3]);
                    }
                    break;

                // # scrolls the detail text.
                case GameCanvas.KEY_POUND:
                    game.scrollDown(2);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Closes the info view on any confirm or back; up and down pass a step of 5 to scrollUp and
     * scrollDown.
     */
    private void handleInfoKey(int key) {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        switch (key) {
            case GameCanvas.KEY_OK:
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
                showingInfo = false;
                infoToggled = false;
                break;

            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_NUM8:
                game.scrollDown(5);
                break;

            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_NUM2:
                game.scrollUp(5);
                break;

            case GameCanvas.KEY_POUND:
                // In the mode 5 page of the pause menu, # scrolls the text. Everywhere
                // else # closes the info view.
                if (!fromShop && mode == 5) {
                    game.scrollDown(5);
                    break;
                }
                showingInfo = false;
                infoToggled = false;
                break;

            default:
                break;
        }
    }

    /**
     * This is only meaningful where menuItems holds item ids (the trade lists built by
     * buildMenu). In the equipment page, filterSlotsByType fills the same array with bag indices.
     * The method returns the first bag slot holding the same id, or -1 if none does.
     */
    private int findInventorySlot(int index) {
        if (checkKey17 != GuardTable.values[17]) {
            return 0;
        }
        for (int i = 0; i < game.entryCount; i++) {
            if (game.bagIds[i] == game.menuItems[index]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keys for the shop list. ids and total are menuItems and menuSize in modes 1 to 6, or bagIds
     * and entryCount in mode 7. game.panelCursor holds the open dialog and amount its quantity;
     * confirm in a dialog buys or sells and then closes the dialog.
     */
    private void handleItemKey(int key, int[] ids, int total) {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        // Set to 0 when the purchase roll fails, which turns the rest of the confirm into the
        // failure message.
        int purchaseOk = 1;
        if (game.promptChoice > -1) {
            // Only a promptChoice 0 message closes here; any other prompt value ignores the keys.
            if (game.promptChoice == 0) {
                switch (key) {
                    case GameCanvas.KEY_SOFT_RIGHT:
                    case GameCanvas.KEY_OK:
                    case GameCanvas.KEY_SOFT_LEFT:
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.KEY_NUM5:
                        game.promptChoice = -1;
                        break;
                }
            }
        } else {
            switch (key) {
                case GameCanvas.KEY_SOFT_RIGHT:
                case GameCanvas.KEY_OK:
                    // panelCursor < 0 means no dialog, 0 means buying and 1 means selling. Back
                    // closes an open dialog before leaving the list.
                    if (game.panelCursor < 0) {
                        // The bag is compacted whenever the list closes.
                        game.compactSlots(1);
                        // Modes 2 to 6 return to the category bar, where left and right switch
                        // category; modes 1 and 7 leave the shop.
                        if (mode != 1 && mode != 7) {
                            cursor = -1;
                            focusArea = 0;
                        } else {
                            owner.cooldownsReady = false;
                            owner.setMode((byte) 1);
                        }
                    } else {
                        game.panelCursor = -1;
                        amount = 1;
                    }
                    break;

                case GameCanvas.KEY_SOFT_LEFT:
                case GameCanvas.KEY_FIRE:
                case GameCanvas.KEY_NUM5:
                    // select runs before the checks because the attrs read below describe this
                    // item.
                    itemTable.select(ids[cursor]);
                    if (game.panelCursor < 0) {
                        // Only a cell with an id above 0 opens a dialog.
                        if (cursor > -1 && ids[cursor] > 0) {
                            if (mode == 1) {
                                // Modes 1 to 6 open the buy dialog and clear the message line.
                                game.panelCursor = 0;
                                game.messageLines[0] = "";
                            } else if (mode >= 2 && mode <= 6) {
                                game.panelCursor = 0;
                                game.messageLines[0] = "";
                            } else if (mode == 7) {
                                // Mode 7 opens the sell dialog. The sale and draw code treat
                                // attrs[0] 1 as an item with no stack count, so only other items
                                // need a count above 0; an empty stack shows message 14.
                                if (itemTable.attrs[0] != 1) {
                                    // In mode 7, ids is game.bagIds, so cursor indexes the
                                    // bag directly and bagCounts[cursor] is that slot's stack count.
                                    if (game.bagCounts[cursor] == 0) {
                                        game.showMessage(0, 14);
                                    } else {
                                        game.panelCursor = 1;
                                        game.messageLines[0] = "";
                                    }
                                } else {
                                    game.panelCursor = 1;
                                    game.messageLines[0] = "";
                                }
                            }
                        }
                    } else {
                        if (mode == 1 || (mode >= 2 && mode <= 6)) {
                            // The buy price is four times costs per unit: costs 25 and amount 3
                            // give 300.
                            int cost = itemTable.costs[ids[cursor]] * 4 * amount;
                            // While owner.cooldownsReady is set, the purchase is a gamble. A roll
                            // below chance makes it free; otherwise three times the price is taken
                            // and nothing is bought.
                            if (owner.cooldownsReady) {
                                if (game.lastPicked < cost) {
                                    game.showMessage(0, 71);
                                } else {
                                    // chance is 30 for resultFlag 0 and 30 plus levels[32] for
                                    // resultFlag 1, capped at 50. For example, levels[32] of 5
                                    // gives 35.
                                    int chance = 10 + (game.resultFlag == 1 ? owner.levels[32] * 1 : 0) + 20;
                                    if (chance >= 50) {
                                        chance = 50;
                                    }

                                    if (game.randomRange(0, 100) < chance) {
                                        cost = 0;
                                    } else {
                                        cost = 3 * cost;
                                        purchaseOk = 0;
                                        // When lastPicked cannot cover the tripled price, it drops
                                        // to 0 and applyTurnEffects applies its reductions
                                        // instead.
                                        if (game.lastPicked - cost < 0) {
                                            cost = 0;
                                            game.lastPicked = 0;
                                            applyTurnEffects();
                                        } else {
                                            game.lastPicked -= cost;
                                        }
                                    }
                                }
                            }
                            // Outside the gamble, resultFlag 0 gets 5 percent off per point of
                            // levels[28], up to 10 points. A price of 300 with levels[28] of 4
                            // gives 300 - 300 * 20 / 100 = 240, and 10 points or more halve the
                            // price.
                            if (game.resultFlag == 0 && !owner.cooldownsReady) {
                                int discount = owner.levels[28];
                                if (discount >= 10) {
                                    discount = 10;
                                }
                                cost -= (cost * (discount * 5)) / 100;
                            }
                            if (purchaseOk != 0) {
                                // With lastPicked below the price, nothing is bought and no
                                // message is shown.
                                if (game.lastPicked >= cost) {
                                    int result;
                                    if (mode == 1) {
                                        // Mode 1 buys amount units; the category modes pass a
                                        // count of 0.
                                        result = game.addItem(ids[cursor], amount, 0, false, 0);
                                    } else {
                                        result = game.addItem(ids[cursor], 0, 0, false, 0);
                                    }
                                    // addItem result 1 takes the money. Results 0 and 2 show
                                    // message 58 in mode 1 or message 2 otherwise, and nothing is
                                    // paid.
                                    if (result == 1) {
                                        game.lastPicked -= cost;
                                        if (owner.cooldownsReady) {
                                            game.showMessage(0, 64);
                                        } else {
                                            game.showMessage(0, 10);
                                        }
                                    } else if (result == 0 || result == 2) {
                                        if (mode == 1) {
                                            game.showMessage(0, 58);
                                        } else {
                                            game.showMessage(0, 2);
                                        }
                                    }
                                }
                            } else {
                                game.showMessage(0, 65);
                            }
                            // In drawShopList this value starts a two-frame save, but only
                            // while owner.cooldownsReady is true.
                            actionCounter = 1;
                        } else if (mode == 7) {
                            // These ids cannot be sold and show message 13: 209 and above, plus
                            // the four-id blocks 50-53, 82-85, 114-117, 146-149 and 178-181.
                            if (game.bagIds[cursor] >= 209 ||
                                    (game.bagIds[cursor] >= 50 && game.bagIds[cursor] <= 53)
                                    || (game.bagIds[cursor] >= 82 && game.bagIds[cursor] <= 85)
                                    || (game.bagIds[cursor] >= 114 && game.bagIds[cursor] <= 117)
                                    || (game.bagIds[cursor] >= 146 && game.bagIds[cursor] <= 149)
                                    || (game.bagIds[cursor] >= 178 && game.bagIds[cursor] <= 181)) {
                                game.showMessage(0, 13);
                            } else if (itemTable.attrs[0] == 1) {
                                game.lastPicked += itemTable.costs[ids[cursor]];
                                ids[cursor] = -1;
                                game.bagCounts[cursor] = 0;
                                game.slotFlags[cursor] = 0;
                                game.showMessage(0, 12);
                            } else if (game.bagCounts[cursor] < amount) {
                                game.showMessage(0, 14);
                            } else {
                                // The sale price is costs per unit, a quarter of the undiscounted
                                // buy price. For example, costs 10 with a stack of 5 and amount 5
                                // gives 50 and empties the cell.
                                game.lastPicked += itemTable.costs[ids[cursor]] * amount;
                                game.bagCounts[cursor] -= amount;
                                if (game.bagCounts[cursor] <= 0) {
                                    ids[cursor] = -1;
                                }
                                game.showMessage(0, 12);
                            }
                        }
                        // Each confirm closes the dialog and resets amount to 1.
                        game.panelCursor = -1;
                        amount = 1;
                    }
                    break;

                case GameCanvas.KEY_RIGHT:
                case GameCanvas.KEY_NUM6:
                    // Without a dialog, right and left move over the list and wrap at total. Mode
                    // 7 loads a bag entry with its count and flags (21); other modes load by id
                    // (20).
                    if (game.panelCursor < 0 && cursor > -1) {
                        cursor++;
                        if (cursor > total - 1) {
                            cursor = 0;
                        }
                        if (ids[cursor] > -1) {
                            if (mode == 7) {
                                game.loadData(21, ids[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                            } else {
                                game.loadData(20, ids[cursor], 0, 0);
                            }
                        }
                    } else if (game.panelCursor > -1 && cursor > -1) {
                        // In the mode 1 buy dialog, amount is kept so the held stack plus the
                        // purchase is at most 99. With 95 held, amounts 1 to 4 cycle and 5 wraps
                        // to 1; attrs[1] of 6 pins the amount at 1.
                        if (mode == 1) {
                            int slot = findInventorySlot(cursor);
                            if (slot != -1) {
                                amount++;
                                if (amount > 99 - game.bagCounts[slot]) {
                                    amount = 1;
                                }
                                if (itemTable.attrs[1] == 6) {
                                    amount = 1;
                                }
                            } else {
                                amount++;
                                if (amount > 99) {
                                    amount = 1;
                                }
                                if (itemTable.attrs[1] == 6) {
                                    amount = 1;
                                }
                            }
                        } else if (mode == 7 && itemTable.attrs[0] != 1) {
                            amount++;
                            if (amount > game.bagCounts[cursor]) {
                                amount = 1;
                            }
                        }
                    }
                    break;

                case GameCanvas.KEY_LEFT:
                case GameCanvas.KEY_NUM4:
                    if (game.panelCursor < 0 && cursor > -1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = total - 1;
                        }
                        if (ids[cursor] > -1) {
                            if (mode == 7) {
                                game.loadData(21, ids[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                            } else {
                                game.loadData(20, ids[cursor], 0, 0);
                            }
                        }
                    } else if (game.panelCursor > -1 && cursor > -1 && (mode == 1 || (mode == 7 && itemTable.attrs[0] != 1))) {
                        // Left wraps from 1 to the largest allowed amount: 99 minus the held
                        // stack, or 99 when none is held, and never less than 1.
                        if (mode == 1) {
                            amount--;
                            if (amount < 1) {
                                int slot = findInventorySlot(cursor);
                                if (slot != -1) {
                                    amount = 99 - game.bagCounts[slot];
                                    if (amount < 1) {
                                        amount = 1;
                                    }
                                } else {
                                    amount = 99;
                                }
                                if (itemTable.attrs[1] == 6) {
                                    amount = 1;
                                }
                            }
                        } else if (mode == 7 && itemTable.attrs[0] != 1) {
                            amount--;
                            if (amount < 1) {
                                // In mode 7, left wraps from 1 to the whole stack.
                                amount = game.bagCounts[cursor];
                            }
                            if (itemTable.attrs[1] == 6) {
                                amount = 1;
                            }
                        }
                    }
                    break;

                case GameCanvas.KEY_DOWN:
                case GameCanvas.KEY_NUM8:
                    // Down lowers the amount by 10, but not below 1.
                    if (game.panelCursor > -1) {
                        if (mode == 1 || (mode == 7 && itemTable.attrs[0] != 1)) {
                            if (mode == 1) {
                                amount -= 10;
                                if (amount < 1) {
                                    amount = 1;
                                }
                                if (itemTable.attrs[1] == 6) {
                                    amount = 1;
                                }
                            } else if (mode == 7 && itemTable.attrs[0] != 1) {
                                amount -= 10;
                                if (amount < 1) {
                                    amount = 1;
                                }
                                if (itemTable.attrs[1] == 6) {
                                    amount = 1;
                                }
                            }
                        }
                    } else {
                        // Without a dialog, down and up jump five entries. With total 20, cursor
                        // 17 plus 5 is 22, and minus 20 gives 2.
                        cursor += 5;
                        if (cursor > total - 1) {
                            cursor -= total;
                        }
                        if (ids[cursor] > -1) {
                            if (mode == 7) {
                                game.loadData(21, ids[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                            } else {
                                game.loadData(20, ids[cursor], 0, 0);
                            }
                        }
                    }
                    break;

                case GameCanvas.KEY_UP:
                case GameCanvas.KEY_NUM2:
                    if (game.panelCursor > -1) {
                        if (mode == 1 || (mode == 7 && itemTable.attrs[0] != 1)) {
                            if (mode == 1) {
                                int slot = findInventorySlot(cursor);
                                if (slot != -1) {
                                    // Up raises the amount by 10, clamped to the same maximum as
                                    // right.
                                    amount += 10;
                                    if (amount > 99 - game.bagCounts[slot]) {
                                        amount = 99 - game.bagCounts[slot];
                                        if (amount < 1) {
                                            amount = 1;
                                        }
                                    }
                                    if (itemTable.attrs[1] == 6) {
                                        amount = 1;
                                    }
                                } else {
                                    amount += 10;
                                    if (amount > 99) {
                                        amount = 99;
                                    }
                                    if (itemTable.attrs[1] == 6) {
                                        amount = 1;
                                    }
                                }
                            } else if (mode == 7 && itemTable.attrs[0] != 1) {
                                amount += 10;
                                if (amount > game.bagCounts[cursor]) {
                                    amount = game.bagCounts[cursor];
                                }
                                if (itemTable.attrs[1] == 6) {
                                    amount = 1;
                                }
                            }
                        }
                    } else {
                        cursor -= 5;
                        if (cursor < 0) {
                            cursor += total;
                        }
                        if (ids[cursor] > -1) {
                            if (mode == 7) {
                                game.loadData(21, ids[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                            } else {
                                game.loadData(20, ids[cursor], 0, 0);
                            }
                        }
                    }
                    break;

                // # scrolls the detail text only while no dialog is open.
                case GameCanvas.KEY_POUND:
                    if (game.panelCursor < 0) {
                        game.scrollDown(2);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Reloads the detail of bag cell cursor. render calls this after a successful upgrade so the
     * new level is shown.
     */
    private void showSelectedItemDetail() {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        if (game.bagIds[cursor] > -1) {
            game.loadData(11, game.bagIds[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
        }
    }

    /**
     * Starts quick-slot assignment for the bag item at cursor. Only ids 2 to 19 can go into quick
     * slots; any other id shows message 23.
     */
    private void beginSlotSelect() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        if (game.bagIds[cursor] > -1) {
            if (game.bagIds[cursor] >= 2 && game.bagIds[cursor] <= 19) {
                selecting = true;
                slotIndex = 0;

                // Three checks put slotIndex on the first free quick slot counting from 0.
                // chestIds {5, -1, 7} gives 1, and with all three slots full it wraps back to 0.
                for (int i = 0; i < 3; i++) {
                    if (owner.chestIds[slotIndex] > -1) {
                        slotIndex++;
                    }
                    if (slotIndex > 2)
                        slotIndex = 0;
                }

            } else {
                game.showMessage(0, 23);
            }
        }
    }

    /**
     * Keys for the quest item grid: ten cells of itemIds in two rows of five. Every move reloads
     * the detail of the new cell, and fire opens the action popup on row 1.
     */
    private void handleSubPageKey(int key) {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_OK:
                cursor = -1;
                break;

            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
            case GameCanvas.KEY_SOFT_LEFT:
                actionRow = 1;
                popupOpen = true;
                break;

            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_NUM6:
                cursor++;
                if (cursor > 9) {
                    cursor = 0;
                }
                game.loadData(11, game.itemIds[cursor], game.itemCounts[cursor], game.slotFlags[cursor]);
                break;

            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_NUM4:
                cursor--;
                if (cursor < 0) {
                    cursor = 9;
                }
                game.loadData(11, game.itemIds[cursor], game.itemCounts[cursor], game.slotFlags[cursor]);
                break;

            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_NUM8:
                // Down and up switch rows: cell 3 goes to 8 and cell 8 back to 3.
                cursor += 5;
                if (cursor > 9) {
                    cursor -= 10;
                }
                game.loadData(11, game.itemIds[cursor], game.itemCounts[cursor], game.slotFlags[cursor]);
                break;

            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_NUM2:
                cursor -= 5;
                if (cursor < 0) {
                    cursor += 10;
                }
                game.loadData(11, game.itemIds[cursor], game.itemCounts[cursor], game.slotFlags[cursor]);
                break;

            case GameCanvas.KEY_POUND:
                if (detailOpen) {
                    detailOpen = false;
                } else {
                    detailOpen = true;
                }
                break;
        }
    }

    /**
     * Keys for the bag grid of entryCount cells, five per row; every move reloads the detail of
     * the new cell. Fire opens the action popup, and # toggles the detail view.
     */
    private void handleGridKey(int key) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_OK:
                cursor = -1;
                break;

            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
            case GameCanvas.KEY_SOFT_LEFT:
                actionRow = 1;
                popupOpen = true;
                break;

            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_NUM6:
                cursor++;
                if (cursor > game.entryCount - 1) {
                    cursor = 0;
                }
                game.loadData(11, game.bagIds[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                break;

            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_NUM4:
                cursor--;
                if (cursor < 0) {
                    cursor = game.entryCount - 1;
                }
                game.loadData(11, game.bagIds[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                break;

            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_NUM8:
                // Down and up jump five cells and wrap by entryCount. With 15 cells, 12 plus 5 is
                // 17, and minus 15 gives 2.
                cursor += 5;
                if (cursor > game.entryCount - 1) {
                    cursor -= game.entryCount;
                }
                game.loadData(11, game.bagIds[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                break;

            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_NUM2:
                cursor -= 5;
                if (cursor < 0) {
                    cursor += game.entryCount;
                }
                game.loadData(11, game.bagIds[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                break;

            case GameCanvas.KEY_POUND:
                if (detailOpen) {
                    detailOpen = false;
                } else {
                    detailOpen = true;
                }
                break;
        }
    }

    /**
     * Keys for mode 3 while cursor is -1. Up and down toggle between the bag (1) and quest items
     * (2), fire enters the focused area at cell 0 and loads its detail, and back leaves to the tab
     * bar.
     */
    private void handleTabPageKey(int key) {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_OK:
                focusArea = 0;
                cursor = -1;
                break;

            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
            case GameCanvas.KEY_SOFT_LEFT:
                cursor = 0;
                if (focusArea == 1) {
                    game.loadData(11, game.bagIds[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                } else {
                    game.loadData(11, game.itemIds[cursor], game.itemCounts[cursor], game.slotFlags[cursor]);
                }
                break;

            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_NUM8:
                focusArea++;
                if (focusArea > 2) {
                    focusArea = 1;
                }
                break;

            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_NUM2:
                focusArea--;
                if (focusArea < 1) {
                    focusArea = 2;
                }
                break;
        }
    }

    /**
     * Only mode 3 has an action popup here. An open promptChoice 0 message closes on confirm or
     * back; on the bag it also closes the popup and any quick-slot choice. Other prompt values
     * ignore the key.
     */
    private void handlePopupKey(int key) {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        if (mode == 3) {
            if (game.promptChoice > -1) {
                if (game.promptChoice == 0) {
                    switch (key) {
                        case GameCanvas.KEY_SOFT_RIGHT:
                        case GameCanvas.KEY_OK:
                        case GameCanvas.KEY_SOFT_LEFT:
                        case GameCanvas.KEY_FIRE:
                        case GameCanvas.KEY_NUM5:
                            if (focusArea == 1) {
                                popupOpen = false;
                                selecting = false;
                            }
                            game.promptChoice = -1;
                            break;
                    }
                }
            } else {
                // Without a prompt, keys go to handleActionKey.
                handleActionKey(key);
            }
        }
    }

    /**
     * The count prompt for removing items. For the bag, the attrs from the last itemTable.select
     * decide: attrs[0] 1 removes the whole item, otherwise stackAmount units go and the cell is
     * cleared at 0. Quest items are always removed by count.
     */
    private void handleCountKey(int key) {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_OK:
                stackAmount = 1;
                discardPrompt = false;
                popupOpen = false;
                break;

            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
            case GameCanvas.KEY_SOFT_LEFT:
                if (focusArea == 1) {
                    if (itemTable.attrs[0] == 1) {
                        game.bagIds[cursor] = -1;
                        game.bagCounts[cursor] = 0;
                    } else {
                        game.bagCounts[cursor] -= stackAmount;
                        if (game.bagCounts[cursor] <= 0) {
                            game.bagIds[cursor] = -1;
                            game.bagCounts[cursor] = 0;
                        }
                    }
                } else {
                    // A quest stack loses stackAmount, and the cell is cleared once it reaches 0.
                    game.itemCounts[cursor] -= stackAmount;
                    if (game.itemCounts[cursor] <= 0) {
                        game.itemIds[cursor] = -1;
                        game.itemCounts[cursor] = 0;
                    }
                }
                // Confirm and back both end the prompt and close the popup, with stackAmount back
                // at 1.
                stackAmount = 1;
                discardPrompt = false;
                popupOpen = false;
                break;

            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_NUM6:
                if (focusArea == 1) {
                    if (itemTable.attrs[0] == 1) {
                        stackAmount = 1;
                    } else {
                        // Right and left wrap over 1 to the stack size: with 7 held, 7 goes to 1
                        // and 1 goes to 7.
                        stackAmount++;
                        if (stackAmount > game.bagCounts[cursor]) {
                            stackAmount = 1;
                        }
                    }
                } else {
                    stackAmount++;
                    if (stackAmount > game.itemCounts[cursor]) {
                        stackAmount = 1;
                    }
                }
                break;

            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_NUM4:
                if (focusArea == 1) {
                    if (itemTable.attrs[0] == 1) {
                        stackAmount = 1;
                    } else {
                        stackAmount--;
                        if (stackAmount < 1) {
                            stackAmount = game.bagCounts[cursor];
                        }
                    }
                } else {
                    stackAmount--;
                    if (stackAmount < 1) {
                        stackAmount = game.itemCounts[cursor];
                    }
                }
                break;

            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_NUM8:
                if (focusArea == 1) {
                    if (itemTable.attrs[0] == 1) {
                        stackAmount = 1;
                    } else {
                        // Down lowers the amount by 10 but not below 1; up raises it by 10 but not
                        // above the stack size.
                        stackAmount -= 10;
                        if (stackAmount < 1) {
                            stackAmount = 1;
                        }
                    }
                } else {
                    stackAmount -= 10;
                    if (stackAmount < 1) {
                        stackAmount = 1;
                    }
                }
                break;

            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_NUM2:
                if (focusArea == 1) {
                    if (itemTable.attrs[0] == 1) {
                        stackAmount = 1;
                    } else {
                        stackAmount += 10;
                        if (stackAmount > game.bagCounts[cursor]) {
                            stackAmount = game.bagCounts[cursor];
                        }
                    }
                } else {
                    stackAmount += 10;
                    if (stackAmount > game.itemCounts[cursor]) {
                        stackAmount = game.itemCounts[cursor];
                    }
                }
                break;
        }
    }

    /**
     * Keys for the mode 3 action popup. Every key first selects the item under the cursor, so
     * attrs describe that cell, then the row is handled. For stackable bag items, row 1 assigns a
     * quick slot or opens removal, row 2 uses the item and row 3 removes it; for items without a
     * stack count, row 1 upgrades and row 2 removes.
     */
    private void handleActionKey(int key) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        int code;
        if (focusArea == 1) {
            itemTable.select(game.bagIds[cursor]);
            // code is the ten-thousands and thousands digits of itemCodes: 1234567 % 100000 is
            // 34567, and divided by 1000 that is 34.
            code = itemTable.itemCodes[game.bagIds[cursor]] % 100000 / 1000;
        } else {
            itemTable.select(game.itemIds[cursor]);
            code = itemTable.itemCodes[game.itemIds[cursor]] % 100000 / 1000;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_OK:
                popupOpen = false;
                actionRow = 1;
                break;

            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
            case GameCanvas.KEY_SOFT_LEFT:
                if (focusArea == 1) {
                    if (itemTable.attrs[0] != 1) {
                        // Codes 8 and above have no action here; the popup just closes.
                        if (code < 8) {
                            switch (actionRow) {
                                case 1:
                                    // Codes below 6 can go into a quick slot (row 1) or be used
                                    // (row 2); codes 6 and 7 open the removal prompt from row 1.
                                    if (code < 6) {
                                        if (game.bagIds[cursor] < 215) {
                                            // If the item already sits in a quick slot holding 99,
                                            // message 19 ends the loop. Otherwise the selection
                                            // starts; calling beginSlotSelect again on a later
                                            // pass only resets the same state.
                                            for (int i = 0; i < 3; i++) {
                                                if (game.bagIds[cursor] == owner.chestIds[i]) {
                                                    if (owner.amounts[i] < 99) {
                                                        beginSlotSelect();
                                                    } else {
                                                        popupOpen = false;
                                                        selecting = false;
                                                        slotIndex = -1;
                                                        game.showMessage(0, 19);
                                                        break;
                                                    }
                                                } else {
                                                    beginSlotSelect();
                                                }
                                            }

                                        } else {
                                            // Ids from 215 up cannot go into quick slots and show
                                            // message 23.
                                            game.showMessage(0, 23);
                                        }
                                    } else {
                                        discardPrompt = true;
                                    }
                                    break;

                                case 2:
                                    if (code < 6 && itemTable.attrs[0] == 0) {
                                        // useItem runs only for codes below 6 whose attrs[0] is 0;
                                        // other items show message 24.
                                        owner.useItem(cursor, false);
                                    } else {
                                        game.showMessage(0, 24);
                                    }
                                    break;

                                case 3:
                                    if (focusArea == 1) {
                                        discardPrompt = true;
                                    }
                                    break;
                            }
                        }
                    } else if (itemTable.attrs[0] == 1) {
                        // Items with attrs[2] of 6 go straight to the removal prompt.
                        if (itemTable.attrs[2] == 6) {
                            discardPrompt = true;
                        } else {
                            switch (actionRow) {
                                case 1:
                                    // Upgrading is refused with message 3 while owner.autoplay is
                                    // set. It also needs a non-empty stack of item 21 or item 210;
                                    // with neither, message 16 is shown.
                                    if (!owner.autoplay) {
                                        int firstSlot = owner.indexOfItem(21);
                                        int secondSlot = owner.indexOfItem(210);
                                        if ((firstSlot > -1 && game.bagCounts[firstSlot] > 0)
                                                || (secondSlot > -1 && game.bagCounts[secondSlot] > 0)) {
                                            // While item 210 is active, message 91 is shown with
                                            // first argument 1 instead of an upgrade. Otherwise
                                            // the upgrade uses firstSlot, the slot of item 21.
                                            if (owner.hasActiveItem(210)) {
                                                game.showMessage(1, 91);
                                            } else {
                                                upgradeSelected(firstSlot, false);
                                            }
                                        } else {
                                            game.showMessage(0, 16);
                                        }
                                    } else {
                                        game.showMessage(0, 3);
                                    }
                                    break;

                                case 2:
                                    discardPrompt = true;
                                    break;
                            }
                        }
                    } else {
                        discardPrompt = true;
                    }
                } else if (focusArea == 2) {
                    // For quest items, message 68 is shown when the item is owner.bonuses[6] and
                    // levelIndex is 22 or less and not one of the listed values.
                    byte level = owner.levelIndex;
                    if ((level != 1 && level != 4 && level != 5 && level != 7 && level != 11 && level != 16
                            && level != 17 && level != 18 && level != 20 && level <= 22)
                            && game.itemIds[cursor] == owner.bonuses[6]) {
                        game.showMessage(0, 68);
                    }
                    // The removal prompt opens only while promptChoice is still negative after
                    // that message call.
                    if (game.promptChoice < 0) {
                        discardPrompt = true;
                    }
                }
                // Fire always closes the popup; the quick-slot choice, count prompt or upgrade
                // result then takes over.
                popupOpen = false;
                break;

            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_NUM8:
                if (focusArea == 1) {
                    // The row count follows the id ranges drawPopupMenu uses: three rows for ids
                    // 2-19 and from 215, two rows for 22-181, and one row for all other ids and
                    // for quest items.
                    if ((game.bagIds[cursor] >= 2 && game.bagIds[cursor] <= 19)
                            || game.bagIds[cursor] >= 215) {
                        actionRow++;
                        if (actionRow > 3) {
                            actionRow = 1;
                        }
                    } else if (game.bagIds[cursor] >= 22 && game.bagIds[cursor] <= 181) {
                        actionRow++;
                        if (actionRow > 2) {
                            actionRow = 1;
                        }
                    } else {
                        actionRow = 1;
                    }
                } else {
                    actionRow = 1;
                }
                break;

            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_NUM2:
                if (focusArea == 1) {
                    if ((game.bagIds[cursor] >= 2 && game.bagIds[cursor] <= 19)
                            || game.bagIds[cursor] >= 215) {
                        actionRow--;
                        if (actionRow < 1) {
                            actionRow = 3;
                        }
                    } else if (game.bagIds[cursor] >= 22 && game.bagIds[cursor] <= 181) {
                        actionRow--;
                        if (actionRow < 1) {
                            actionRow = 2;
                        }
                    } else {
                        actionRow = 1;
                    }
                } else {
                    actionRow = 1;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Makes one enhancement roll for the staged item at selectedSlot. slotFlags stores the
     * attribute as type * 100 + level; the draw code reads it with / 100 for the type sprite and %
     * 100 for the level number.
     */
    private void enhanceEquip() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        int chance = game.slotFlags[selectedSlot] % 100;
        if (chance < 1) {
            // With no level yet, a random type and level 1 are set, so a roll of 3 gives 301. This
            // step cannot fail.
            game.slotFlags[selectedSlot] = 1 + game.randomRange(0, 6) * 100;
            game.delay = 0;
            game.showMessage(0, 54);
        } else {
            // The success chance is 100 minus 5 per level, so level 4 gives 80 and level 19 gives
            // 5. Levels 20 to 98 get 1, and from 99 up the chance is negative.
            int successRate = 100 - chance * 5;
            if (chance < 99 && chance >= 20) {
                successRate = 1;
            }
            if (game.randomRange(0, 100) < successRate) {
                // Success raises the level by one: 301 becomes 302.
                game.slotFlags[selectedSlot]++;
                game.delay = 0;
                game.showMessage(0, 54);
            } else {
                // Failure destroys the item. Its cell is cleared, amount keeps the slot number,
                // and selectedSlot -1 tells navigateKey the item is gone.
                game.slotFlags[selectedSlot] = 0;
                game.bagCounts[selectedSlot] = 0;
                game.bagIds[selectedSlot] = -1;
                amount = selectedSlot;
                selectedSlot = -1;
                game.delay = 0;
                game.showMessage(0, 57);
            }
        }
    }

    /**
     * Makes an upgrade roll for the bag item at cursor, with bagCounts[cursor] as its level.
     * amount records 2 for success and 3 for failure, and setting game.delay to 0 starts the steps
     * in render that save and show the result.
     */
    private void upgradeSelected(int reagentSlot, boolean protectedRoll) {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        // Here bagCounts[cursor] is treated as the upgrade level of the selected bag item. Levels 0 to
        // 3 always go up by one with no roll.
        if (game.bagCounts[cursor] < 4) {
            game.bagCounts[cursor]++;
            amount = 2;
            game.delay = 0;
        } else {
            // From level 4 up, the chance is 100 minus 4 per level above 2: level 4 gives 92 and
            // level 26 gives 4. Levels 27 to 98 get 1, and levels of 99 or more get -1.
            int chance = 100 - (game.bagCounts[cursor] - 2) * 4;
            if (game.bagCounts[cursor] < 99 && game.bagCounts[cursor] >= 27) {
                chance = 1;
            } else if (game.bagCounts[cursor] >= 99) {
                chance = -1;
            }
            if (game.randomRange(0, 100) < chance) {
                game.bagCounts[cursor]++;
                amount = 2;
                game.delay = 0;
            } else {
                // With protectedRoll false a failed roll wipes the target item. With protectedRoll
                // true the item survives at its current level.
                if (!protectedRoll) {
                    game.bagCounts[cursor] = 0;
                    game.bagIds[cursor] = -1;
                    game.slotFlags[cursor] = 0;
                }
                // amount 3 marks the failure for render whether or not the item was kept.
                amount = 3;
                game.delay = 0;
            }
        }
        // The reagent at reagentSlot is consumed only when protectedRoll is false. Its stack
        // count is decremented, and when it reaches 0 its id and flags are cleared. For the
        // protectedRoll=true call, reagentSlot is not touched at all.
        if (!protectedRoll) {
            game.bagCounts[reagentSlot]--;
            if (game.bagCounts[reagentSlot] == 0) {
                game.bagIds[reagentSlot] = -1;
                game.slotFlags[reagentSlot] = 0;
            }
        }
    }

    /**
     * Returns owner.actionFlags[1] when focusArea is 1 or index is -1, and 0 otherwise.
     * dispatchKey passes -1, so there it always returns the flag.
     */
    public int getQuantity(int index) {
        if (checkKey16 != GuardTable.values[16]) {
            return 0;
        }
        byte quantity = 0;
        if (focusArea == 1 || index == -1) {
            quantity = owner.actionFlags[1];
        }
        return quantity;
    }

    /**
     * Quick-slot assignment for the bag item at cursor: left and right choose slotIndex, and fire
     * puts the item into that slot. Back ends the selection; fire ends it and also refreshes the
     * quick slots.
     */
    private void handleSlotSwap(int key) {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
            case GameCanvas.KEY_OK:
                selecting = false;
                slotIndex = 0;
                break;

            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_STAR:
            case GameCanvas.KEY_NUM5:
            case GameCanvas.KEY_SOFT_LEFT: {
                if (mode == 3) {
                    boolean found = true;
                    // For an occupied target, the item must not already be in one of the other two
                    // quick slots; if it is, message 19 ends the selection.
                    if (owner.chestIds[slotIndex] > -1) {
                        for (int i = 0; i < 3; i++) {
                            if (i != slotIndex) {
                                if (game.bagIds[cursor] == owner.chestIds[i]) {
                                    found = false;
                                }
                            }
                        }
                        if (found) {
                            // The same item tops the slot up to 99. Amounts 90 with 15 in the bag
                            // leaves 99 in the slot and 6 in the bag; 90 with 5 moves all five and
                            // clears the bag cell. A slot already at 99 takes nothing.
                            if (game.bagIds[cursor] == owner.chestIds[slotIndex]) {
                                if (owner.amounts[slotIndex] != 99) {
                                    if (game.bagCounts[cursor] + owner.amounts[slotIndex] > 99) {
                                        int tmp = 99 - owner.amounts[slotIndex];
                                        owner.amounts[slotIndex] = owner.amounts[slotIndex] + tmp;
                                        game.bagCounts[cursor] -= tmp;
                                    } else {
                                        owner.amounts[slotIndex] = owner.amounts[slotIndex] + game.bagCounts[cursor];
                                        game.slotFlags[cursor] = 0;
                                        game.bagCounts[cursor] = 0;
                                        game.bagIds[cursor] = -1;
                                    }
                                }
                            } else {
                                // A different item swaps with the slot: the bag cell gets the old
                                // quick-slot item and count, and its flags are cleared.
                                int tmp = owner.chestIds[slotIndex];
                                owner.chestIds[slotIndex] = game.bagIds[cursor];
                                game.bagIds[cursor] = tmp;

                                tmp = owner.amounts[slotIndex];
                                owner.amounts[slotIndex] = game.bagCounts[cursor];
                                game.bagCounts[cursor] = tmp;

                                game.slotFlags[cursor] = 0;
                            }
                        } else {
                            selecting = false;
                            slotIndex = 0;
                            game.showMessage(0, 19);
                        }
                    } else {
                        // An empty target takes the whole stack, and the bag cell is cleared.
                        owner.chestIds[slotIndex] = game.bagIds[cursor];
                        owner.amounts[slotIndex] = game.bagCounts[cursor];
                        game.bagIds[cursor] = -1;
                        game.bagCounts[cursor] = 0;
                        game.slotFlags[cursor] = 0;
                    }
                    // The bag is compacted, and the detail is reloaded for whatever is now at
                    // cursor, which may be a different item after compaction.
                    game.compactSlots(1);
                    game.loadData(11, game.bagIds[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
                }
                selecting = false;
                slotIndex = 0;
                owner.refreshQuickSlots();
                break;
            }

            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_NUM6:
                slotIndex++;
                if (slotIndex > 2) {
                    slotIndex = 0;
                }
                break;

            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_NUM4:
                slotIndex--;
                if (slotIndex < 0) {
                    slotIndex = 2;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keys for the mode 6 system page: five buttons on focusArea 1 to 5 while cursor is -1, and a
     * sub-page while cursor is 0 or more. Button 1 saves, buttons 2 and 3 open pages whose keys go
     * to the canvas, and buttons 4 and 5 ask first through a prompt.
     */
    private void handleMainKey(int key) {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        if (game.promptChoice > -1) {
            switch (key) {
                case GameCanvas.KEY_FIRE:
                case GameCanvas.KEY_NUM5:
                case GameCanvas.KEY_SOFT_LEFT:
                    // Only promptChoice 1 acts on confirm: focus 4 switches to screen 6 and focus 5
                    // exits. Any other value only closes the prompt.
                    if (game.promptChoice == 1) {
                        switch (focusArea) {
                            case 4:
                                game.setState(6);
                                break;

                            case 5:
                                game.midlet.exitGame();
                                break;
                        }
                    }
                    game.promptChoice = -1;
                    break;

                case GameCanvas.KEY_RIGHT:
                case GameCanvas.KEY_NUM6:
                    // Left and right reach flipPage and flipMode only for promptChoice above 0.
                    if (game.promptChoice > 0) {
                        game.flipPage();
                    }
                    break;

                case GameCanvas.KEY_LEFT:
                case GameCanvas.KEY_NUM4:
                    if (game.promptChoice > 0) {
                        game.flipMode();
                    }
                    break;

                case GameCanvas.KEY_SOFT_RIGHT:
                case GameCanvas.KEY_OK:
                    game.promptChoice = -1;
                    break;
            }
        } else if (cursor > -1) {
            // Sub-page keys go to the canvas for buttons 2 and 3; button 1 ignores keys while
            // render runs its save steps.
            switch (focusArea) {
                case 1:
                    break;

                case 2:
                    game.handleMenuKey(key);
                    break;

                case 3:
                    game.handleOptionKey(key);
                    break;
            }
        } else {
            switch (key) {
                case GameCanvas.KEY_SOFT_RIGHT:
                case GameCanvas.KEY_OK:
                    focusArea = 0;
                    cursor = -1;
                    break;

                case GameCanvas.KEY_FIRE:
                case GameCanvas.KEY_NUM5:
                case GameCanvas.KEY_SOFT_LEFT:
                    switch (focusArea) {
                        case 1:
                            // Saving is refused with message 37 while owner.flags[0] is 1.
                            if (owner.flags[0] == 1) {
                                game.showMessage(0, 37);
                            } else {
                                // cursor 0 starts the save steps in render. The first draw shows
                                // progress and sets cursor to 1, the next draw saves and sets 2,
                                // and the one after ends with message 0 and cursor -1.
                                cursor++;
                            }
                            break;

                        // Button 2 loads page data for cursor 0 and resets the canvas list
                        // position; button 3 only resets the list position.
                        case 2:
                            cursor++;
                            game.loadData(22, cursor, 0, 0);
                            game.lastIndex = 0;
                            game.loadedIndex = 1;
                            break;

                        case 3:
                            cursor++;
                            game.lastIndex = 0;
                            game.loadedIndex = 1;
                            break;

                        // Buttons 4 and 5 show a message with first argument 2, and the prompt
                        // case at the top then acts on promptChoice 1.
                        case 4:
                            game.showMessage(2, 1);
                            break;

                        case 5:
                            game.showMessage(2, 305);
                            break;
                    }
                    break;

                case GameCanvas.KEY_DOWN:
                case GameCanvas.KEY_NUM8:
                    // Down and up cycle over the five buttons.
                    focusArea++;
                    if (focusArea > 5) {
                        focusArea = 1;
                    }
                    break;

                case GameCanvas.KEY_UP:
                case GameCanvas.KEY_NUM2:
                    focusArea--;
                    if (focusArea < 1) {
                        focusArea = 5;
                    }
                    break;
            }
        }
    }

    /**
     * Maps an equipment slot number 1 to 5 to the type digit its items carry: 1, 2, 3, 5 and 8;
     * any other number gives 0. filterSlotsByType passes focusArea - 2, so focusArea 6 gives slot
     * 4 and type 5.
     */
    private int slotTypeCode(int slot) {
        if (checkKey15 != GuardTable.values[15]) {
            return 0;
        }
        int code = 0;
        switch (slot) {
            case 1:
                code = 1;
                break;

            case 2:
                code = 2;
                break;

            case 3:
                code = 3;
                break;

            case 4:
                code = 5;
                break;

            case 5:
                code = 8;
                break;

            default:
                break;
        }
        return code;
    }

    private void updateGridSize() {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        // Counts the bag cells holding item 20, the only items the attribute grid lists.
        int count = 0;
        for (int i = 0; i < game.entryCount; i++) {
            if (game.bagIds[i] == 20) {
                count++;
            }
        }

        gridSize = count;
        // The row count is rounded up to whole 6-cell pages, and an exact multiple gains a page: 0
        // -> 6, 4 -> 6, 6 -> 12. So gridSize is never 0, and the wrap arithmetic in
        // handleSlotAction always has a non-empty range.
        gridSize += 6 - gridSize % 6;
    }

    private void filterSlotsByType() {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        int typeCode = slotTypeCode(focusArea - 2);
        // menuItems is rebuilt from scratch each call: every cell is set to -1, then bag indices
        // whose item has this type are packed from the front. drawEquipmentPage calls this every
        // frame, so the key handlers always see the list from the last frame drawn.
        for (int i = 0; i < game.entryCount; i++) {
            game.menuItems[i] = -1;
        }

        int count = 0;
        for (int i = 0; i < game.entryCount; i++) {
            // The type digit is the hundreds digit of itemCodes: 1234567 % 1000 is 567, and
            // divided by 100 that is 5, which matches focusArea 6. Id 0 is never listed.
            if (game.bagIds[i] > 0
                    && itemTable.itemCodes[game.bagIds[i]] % 1000 / 100 == typeCode) {
                game.menuItems[count] = i;
                count++;
            }
        }

        // menuSize is padded like gridSize, to whole 12-cell pages with an extra page on an exact
        // multiple: 0 gives 12, 5 gives 12 and 12 gives 24.
        game.menuSize = count;
        game.menuSize += 12 - game.menuSize % 12;
    }

    /**
     * Returns the first bag cell with a negative id, or -1 when every cell holds an item.
     */
    private int findEmptySlot() {
        if (checkKey16 != GuardTable.values[16]) {
            return 0;
        }
        for (int i = 0; i < game.entryCount; i++) {
            if (game.bagIds[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds slotMap from bagIds in bag order, on a fresh array, so no entry from an earlier
     * layout survives.
     */
    public void buildEquipMap() {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        int count = 0;
        slotMap = null;
        slotMap = new int[game.entryCount];
        for (int i = 0; i < game.entryCount; i++) {
            if (game.bagIds[i] == 20) {
                slotMap[count++] = i + 1;
            }
        }
    }

    /**
     * Draws one page of ids, with the given number of rows of five cells and their counts, plus a
     * page slider. The page is the one holding selected: with rows 1, selected 7 gives page 1,
     * cells 5 to 9.
     */
    private void drawCompactGrid(int x, int y, int rows, int selected, int[] ids, int[] counts, int total) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        int page = selected / 5 / rows;
        for (int row = 0; row < rows; row++) {
            for (int k = page * 5 * rows + row * 5; k < page * 5 * rows + row * 5 + 5; k++) {
                game.fillRectAt(x + k % 5 * 17, y + row * 14, 16, 16, 0);
                if (ids[k] > -1) {
                    game.drawTile(x + k % 5 * 17 + 2, y + row * 14 + 2, ids[k]);
                    // Counts are shown on the shop sell list and outside the shop. attrs[0] here
                    // is whatever itemTable last selected, so the same test applies to every cell
                    // on the page.
                    if ((fromShop && mode == 7 && itemTable.attrs[0] != 1 || !fromShop && itemTable.attrs[0] != 1)
                            && counts[k] > 0) {
                        game.drawNumber(game.uiImages[1], x + 8 + k % 5 * 17 + 3, y + 6 + row * 14 + 3, 5, 7,
                                counts[k], -1, -1);
                    }
                }
            }
        }
        // total is raised to at least one page, so the slider never shows zero pages.
        if (total < 5 * rows) {
            total = 5 * rows;
        }
        game.drawSlider(x + 4 + 7, y - 56 + 1 + 6, page + 1, total / 5 / rows);
    }

    /**
     * Draws the shop list one row of five at a time, with money and the selected entry's title and
     * detail, and runs the shop's two-draw save.
     */
    private void drawShopList(int x, int y, int[] ids, int total) {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        int tileSize = 16;
        game.drawFilledRect(originX + 15, originY + 34, tileSize * 5 + 6, tileSize + 2, 8226211, 8226211);
        for (int i = 0; i < 5; i++) {
            game.fillRectAt(16 + originX + i % 5 * 17, 35 + originY, tileSize, tileSize, 0);
        }

        game.drawImageAt(sprites[0][12], originX + 55, originY + 54);
        game.drawImageAt(sprites[0][13], originX + 55, originY + 29);
        game.drawNumber(game.uiImages[1], originX + 47 + 54 - 2 - 5, originY + 20, 5, 7,
                game.lastPicked, -1, -1);
        game.drawImageAt(game.uiImages[9], originX + 47 + 54, originY + 19);
        int selected;
        if (cursor > -1) {
            selected = cursor;
        } else {
            selected = 0;
        }
        int page = selected / 5;
        for (int i = page * 5; i < page * 5 + 5; i++) {
            // The fourth page shows only cells 15 to 17, and the title and detail are drawn only
            // for a cursor below 18.
            if ((page != 3 || i <= 17) && ids[i] > -1) {
                game.drawTile(18 + x + i % 5 * 17, 37 + y, ids[i]);
                if (mode == 7 && itemTable.attrs[0] != 1) {
                    game.drawNumber(game.uiImages[1], 22 + x + i % 5 * 17, 35 + y + 8, 5, 7, game.bagCounts[i], 1, -1);
                }
            }
        }
        if (cursor > -1) {
            game.drawRectAt(16 + x + cursor % 5 * 17, 35 + y, 16, 16, 16711680);
            if (ids[cursor] > -1 && cursor < 18) {
                game.drawRightText(itemTable.title, 0, y + 70 - 5, game.levelColor(ids[cursor]));
                game.drawListPanel(x, y - 8, 92, 2);
            }
        }
        // The save runs only while owner.cooldownsReady is set; otherwise actionCounter keeps its
        // value.
        if (owner.cooldownsReady && actionCounter > 0) {
            if (actionCounter == 1) {
                game.saveGame();
                actionCounter = 2;
            } else if (actionCounter == 2) {
                owner.computeScore();
                game.saveSlot(0);
                actionCounter = 0;
            }
        }
        // The slider counts pages of five: total 20 gives 4.
        game.drawSlider(x - 60, y + 4, page + 1, total / 5);
    }

    /**
     * Draws the panel background, border and corner pieces, the two header arrows and, on the
     * pause path, the page title sprite sprites[0][mode - 1].
     */
    public void drawFrame() {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        game.fillRectAt(originX - 12, originY - 20 - 10, 142, 192, 7966);
        game.fillRectAt(originX - 12, originY + 17 - 10 - 10, 142, 143, 2796464);
        game.drawRectAt(originX - 12, originY - 20 - 10, 142, 192, 3355950);
        game.drawRectAt(originX + 1 - 12, originY + 1 - 20 - 10, 140, 190, 14407837);
        game.drawRectAt(originX + 2 - 12, originY + 2 - 20 - 10, 138, 188, 7966);
        // With focus on the top bar, the arrows move out by one pixel on two of every four
        // game.delay values.
        if (focusArea < 1) {
            if (game.delay % 4 < 2) {
                game.drawImageAt(sprites[0][19], originX + 33 - 10,
                        originY + 6 - 15 - 10);
                game.drawImageAt(sprites[0][20], originX + 80 + 10,
                        originY + 6 - 15 - 10);
            } else {
                game.drawImageAt(sprites[0][19], originX + 32 - 10,
                        originY + 6 - 15 - 10);
                game.drawImageAt(sprites[0][20], originX + 81 + 10,
                        originY + 6 - 15 - 10);
            }
        } else {
            game.drawImageAt(sprites[0][19], originX + 33 - 10,
                    originY + 6 - 15 - 10);
            game.drawImageAt(sprites[0][20], originX + 80 + 10,
                    originY + 6 - 15 - 10);
        }
        // The loop draws only the sprite for mode - 1. Modes 7 and 8 have none, and a non-negative
        // pageIndex hides it.
        if (!fromShop && pageIndex < 0) {
            for (int i = 0; i < 6; i++) {
                if (i == mode - 1) {
                    game.drawImageAt(sprites[0][i], originX + 60 -
                            sprites[0][i].getWidth() / 2 - 2, originY + 3 - 15 - 10);
                }
            }
        }

        game.drawImageAt(sprites[0][15], originX - 1 - 12, originY - 1 - 20 - 10);
        game.drawImageAt(sprites[0][16], originX + 106 + 12, originY - 1 - 20 - 10);
        game.drawImageAt(sprites[0][17], originX - 1 - 12, originY + 130 + 20);
        game.drawImageAt(sprites[0][18], originX + 106 + 12, originY + 130 + 20);
        game.drawLineAt(originX + 2 - 12, originY + 15 - 10 - 10,
                originX + 3 + 113 + 12, originY + 15 - 10 - 10, 14407837);
        game.drawLineAt(originX + 2 - 12, originY + 131 + 10,
                originX + 3 + 113 + 12, originY + 131 + 10, 14407837);
        game.drawImageAt(sprites[2][4], originX + 84 + 10,
                (originY + 131 + 1 + 1) + 12);
    }

    /**
     * Draws the mode 2 equipment page: character tabs, the five slot boxes and their equipped
     * tiles, and the hero animation. When a slot or its list has focus, it also draws the filtered
     * bag list and detail. Everything is drawn 10 pixels higher through a translate that is undone
     * at the end.
     */
    public void drawEquipmentPage() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        // x, y, w and h describe the red focus box for slots 3 to 7, at the same places as the
        // slot boxes drawn below.
        if (focusArea > 0) {
            switch (focusArea) {
                case 3:
                    x = originX + 24;
                    y = originY + 38;
                    w = 14;
                    h = 14;
                    break;

                case 4:
                case 5:
                    x = originX + 6 + (focusArea - 4) * 36;
                    y = originY + 61;
                    w = 14;
                    h = 14;
                    break;

                case 6:
                case 7:
                    x = originX + 14 + (focusArea - 6) * 21;
                    y = originY + 81;
                    w = 14;
                    h = 14;
                    break;
            }
        }
        game.gfx.translate(0, -10);
        // When a tab has focus, that tab gets one fill and the other tab another. When a slot or
        // the tab bar has focus, the active character's tab gets a third fill instead.
        if (focusArea > 0) {
            if (focusArea == 1) {
                game.drawFrame(originX + 10,
                        originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                        14407837, 11534348);
                game.drawFrame(originX + 65,
                        originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                        14407837, 36238);
            } else if (focusArea == 2) {
                game.drawFrame(originX + 10,
                        originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                        14407837, 36238);
                game.drawFrame(originX + 65,
                        originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                        14407837, 11534348);
            } else if (game.resultFlag == 0) {
                game.drawFrame(originX + 10,
                        originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                        14407837, 16758089);
                game.drawFrame(originX + 65,
                        originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                        14407837, 36238);
            } else {
                game.drawFrame(originX + 10,
                        originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                        14407837, 36238);
                game.drawFrame(originX + 65,
                        originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                        14407837, 16758089);
            }
        } else if (game.resultFlag == 0) {
            game.drawFrame(originX + 10,
                    originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                    14407837, 16758089);
            game.drawFrame(originX + 65,
                    originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                    14407837, 36238);
        } else {
            game.drawFrame(originX + 10,
                    originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                    14407837, 36238);
            game.drawFrame(originX + 65,
                    originY + 19 - 5, 16 + 12 + 16, 5 + 12 + 4, 65793,
                    14407837, 16758089);
        }

        game.drawImageAt(sprites[3][12], originX + 10 + 8 + 8,
                originY + 23 - 5);
        game.drawImageAt(sprites[3][13], originX + 65 + 8 + 8,
                originY + 23 - 5);
        // The five slot boxes: equippedIds[0] at the top, [1] and [2] in the middle row, and [3]
        // and [4] at the bottom.
        game.fillRectAt(originX + 24, originY + 38, 14, 14, 0);
        game.fillRectAt(originX + 6, originY + 61, 14, 14, 0);
        game.fillRectAt(originX + 42, originY + 61, 14, 14, 0);
        game.fillRectAt(originX + 14, originY + 81, 14, 14, 0);
        game.fillRectAt(originX + 35, originY + 81, 14, 14, 0);
        game.drawRectAt(originX + 24, originY + 38, 14, 14, 8838625);
        game.drawRectAt(originX + 6, originY + 61, 14, 14, 8838625);
        game.drawRectAt(originX + 42, originY + 61, 14, 14, 8838625);
        game.drawRectAt(originX + 14, originY + 81, 14, 14, 8838625);
        game.drawRectAt(originX + 35, originY + 81, 14, 14, 8838625);
        game.drawImageAt(sprites[0][13], originX + 83, originY + 36);
        // The 4 by 3 list area matches drawSlotPanel and the four-column navigation in
        // handleSlotKey.
        for (int i = 0; i < 3; i++) {
            game.fillRectAt(originX + 61, originY + 44 + 16 * i, 13 * 4 + 1, 14, 475197);
            for (int j = 0; j < 4; j++) {
                game.fillRectAt(originX + 62 + 13 * j, originY + 44 + 16 * i + 1, 12, 12, 0);
            }
        }
        game.drawImageAt(sprites[0][12], originX + 83, originY + 93);
        if (focusArea > 2) {
            game.drawRectAt(x, y, w, h, 16711680);
        }
        // The list cursor is drawn at column cursor % 4 and row (cursor % 12) / 4, so cursor 17 is
        // column 1, row 1.
        if (cursor >= 0) {
            game.drawRectAt(originX + 62 + cursor % 4 * 13 - 1, originY + 44 + (cursor % 12) / 4 * 16, 14, 14, 15847430);
        }
        if (game.equippedIds[0] > -1) {
            game.drawTile(originX + 24 + 1, originY + 38 + 1, game.equippedIds[0]);
        }
        if (game.equippedIds[1] > -1) {
            game.drawTile(originX + 6 + 1, originY + 61 + 1, game.equippedIds[1]);
        }
        if (game.equippedIds[2] > -1) {
            game.drawTile(originX + 42 + 1, originY + 61 + 1, game.equippedIds[2]);
        }
        if (game.equippedIds[3] > -1) {
            game.drawTile(originX + 14 + 1, originY + 81 + 1, game.equippedIds[3]);
        }
        if (game.equippedIds[4] > -1) {
            game.drawTile(originX + 35 + 1, originY + 81 + 1, game.equippedIds[4]);
        }
        game.fillRectAt(originX + 3 - 12, originY + 101, 112 + 12 + 12, 37 + 12, 475197);
        // The list area and its detail are drawn only while a slot or its list has focus.
        if (focusArea > 2 || cursor > -1) {
            filterSlotsByType();
            if (cursor > -1) {
                if (game.menuItems[cursor] > -1) {
                    game.drawItemPage(originX - 1, originY + 48, 9 * 6, 2, -5, 0);
                } else {
                    game.fillRectAt(originX + 3, originY + 101, 112, 37, 475197);
                }
            } else if (game.promptChoice == 0) {
                if (game.menuItems[cursor] > -1) {
                    game.drawItemPage(originX - 1, originY + 48, 9 * 6, 2, -5, 0);
                } else {
                    game.fillRectAt(originX + 3, originY + 101, 112, 37, 475197);
                }
            } else {
                // On a slot with no list cursor, the equipped item's page is drawn.
                for (int i = 0; i < 5; i++) {
                    if (i == focusArea - 3) {
                        game.fillRectAt(originX + 3, originY + 101, 112, 37, 475197);
                        if (game.equippedIds[i] > -1) {
                            game.drawItemPage(originX - 1, originY + 48, 9 * 6, 2, -5, 0);
                        }
                    }
                }

            }
            drawEquippedDetail();
            drawSlotPanel(originX + 62, originY + 44, game.menuItems, game.menuSize, cursor);
        }
        owner.drawAnimation(owner.player, originX + 30, originY + 80 + 2);
        game.drawLineAt(originX + 3 - 12, originY + 98, originX + 3 + 111 + 12,
                originY + 98, 1840384);
        game.drawLineAt(originX + 3 - 12, originY + 99, originX + 3 + 111 + 12,
                originY + 99, 14407837);
        game.drawLineAt(originX + 3 - 12, originY + 100, originX + 3 + 111 + 12,
                originY + 100, 794646);
        // Undoes the translate from the start; an early return between the two calls would leave
        // the graphics shifted.
        game.gfx.translate(0, 10);
    }

    /**
     * Draws the six-node progression tree for the active character, where node i unlocks at 10 * i
     * points. Nodes 2 to 5 go in the left column with icons 6 to 9 when header is 2, in the right
     * column with icons 2 to 5 when header is 1, and on node 1 when no branch is chosen.
     */
    private void drawSkillTree(int x, int y) {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        int px = 0;
        int py = 0;
        int iconId = 0;
        game.drawLineAt(originX + 54 + 6, originY + 40 + 12, originX + 54 + 6, originY + 40 + 12 + 5, 16777215);
        game.drawLineAt(originX + 54 - 18 - 12, originY + 40 + 18 + 6, originX + 54 - 18 - 12 + 68,
                originY + 40 + 18 + 6, 16777215);
        game.drawLineAt(originX + 54 - 18 - 12, originY + 40 + 18 + 5, originX + 54 - 18 - 12,
                originY + 40 + 18 + 5 + 30, 16777215);
        game.drawLineAt(originX + 54 + 18 + 18 + 5, originY + 40 + 18 + 5, originX + 54 + 18 + 18 + 5,
                originY + 40 + 18 + 5 + 30, 16777215);

        // The empty node boxes: one at the top, a row of three, and the left and right columns of
        // three.
        game.fillRectAt(x + 54, y + 40, 12, 12, 0);
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                game.fillRectAt(x + 54 - 18 + 18 * i - 1, y + 40 + 18, 12, 12, 0);
            } else {
                game.fillRectAt(x + 54 - 18 + 18 * i, y + 40 + 18, 12, 12, 0);
            }

            game.fillRectAt(x + 54 - 18 - 18 - 1, y + 40 + 18 + 18 * i, 12, 12, 0);
            game.fillRectAt(x + 54 + 18 + 18, y + 40 + 18 + 18 * i, 12, 12, 0);
        }
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    px = 54;
                    py = 40;
                    iconId = 0;
                    break;
                case 1:
                    px = 54;
                    py = 58;
                    iconId = 1;
                    break;
                case 2:
                    if (game.header[game.resultFlag] == 2) {
                        px = 35;
                        py = 58;
                        iconId = 6;
                    } else if (game.header[game.resultFlag] == 1) {
                        px = 71;
                        py = 58;
                        iconId = 2;
                    } else {
                        px = 54;
                        py = 58;
                        iconId = 1;
                    }
                    break;
                case 3:
                    if (game.header[game.resultFlag] == 2) {
                        px = 17;
                        py = 58;
                        iconId = 7;
                    } else if (game.header[game.resultFlag] == 1) {
                        px = 89;
                        py = 58;
                        iconId = 3;
                    } else {
                        px = 54;
                        py = 58;
                        iconId = 1;
                    }
                    break;
                case 4:
                    if (game.header[game.resultFlag] == 2) {
                        px = 17;
                        py = 76;
                        iconId = 8;
                    } else if (game.header[game.resultFlag] == 1) {
                        px = 89;
                        py = 76;
                        iconId = 4;
                    } else {
                        px = 54;
                        py = 58;
                        iconId = 1;
                    }
                    break;
                case 5:
                    if (game.header[game.resultFlag] == 2) {
                        px = 17;
                        py = 94;
                        iconId = 9;
                    } else if (game.header[game.resultFlag] == 1) {
                        px = 89;
                        py = 94;
                        iconId = 5;
                    } else {
                        px = 54;
                        py = 58;
                        iconId = 1;
                    }
                    break;
            }

            if (game.resultFlag == 0) {
                // The icon is drawn when points exceed 10 * i - 1, so 25 points unlock nodes 0, 1
                // and 2.
                if (owner.player.level > 10 * i - 1) {
                    game.drawImageClipped(icons[2], x + px, y + py, iconId * 12, 0, 12, 12);
                }

                // The current node, points / 10, is outlined; from 60 points up, the outline goes
                // to the last node of the chosen branch.
                if (owner.player.level / 10 == i) {
                    game.drawRectAt(x + px - 2, y + py - 2, 16, 16, 16240640);
                } else if (owner.player.level / 10 > 5) {
                    if (game.header[game.resultFlag] == 2) {
                        px = 17;
                        py = 94;
                        iconId = 9;
                    } else if (game.header[game.resultFlag] == 1) {
                        px = 90;
                        py = 94;
                        iconId = 5;
                    } else {
                        px = 54;
                        py = 58;
                        iconId = 1;
                    }
                    game.drawRectAt(x + px - 2, y + py - 2, 16, 16, 16240640);
                }
            }

            if (game.resultFlag == 1) {
                if (owner.player.levelB > 10 * i - 1) {
                    game.drawImageClipped(icons[3], x + px, y + py, iconId * 12, 0, 12, 12);
                }

                if (owner.player.levelB / 10 == i) {
                    game.drawRectAt(x + px - 2, y + py - 2, 16, 16, 16240640);
                } else if (owner.player.levelB / 10 > 5) {
                    if (game.header[game.resultFlag] == 2) {
                        px = 17;
                        py = 94;
                        iconId = 9;
                    } else if (game.header[game.resultFlag] == 1) {
                        px = 90;
                        py = 94;
                        iconId = 5;
                    } else {
                        px = 54;
                        py = 58;
                        iconId = 1;
                    }
                    game.drawRectAt(x + px - 2, y + py - 2, 16, 16, 16240640);
                }
            }
        }
        // The frames for all node boxes are drawn last, over the icons.
        game.drawRectAt(x + 53, y + 39, 14, 14, 15720373);
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                game.drawRectAt(x + 54 - 18 + 18 * i - 2, y + 40 + 18 - 1, 14, 14, 15720373);
            } else {
                game.drawRectAt(x + 54 - 18 + 18 * i - 1, y + 40 + 18 - 1, 14, 14, 15720373);
            }

            game.drawRectAt(x + 54 - 18 - 18 - 2, y + 40 + 18 + 18 * i - 1, 14, 14, 15720373);
            game.drawRectAt(x + 54 + 18 + 18 - 1, y + 40 + 18 + 18 * i - 1, 14, 14, 15720373);
        }
    }

    /**
     * Draws the mode 2 socket page for the active character: sword title, three stat values, the
     * skill tree and the three sockets equippedIds[5] to [7]. While waitingInput is set, the
     * attribute grid is drawn over it.
     */
    private void drawSocketPage() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        game.drawFrame(originX + 9, originY + 20 - 10, 101, 25, 65793, 14407837, 0);
        drawSwordTitle();
        game.drawImageAt(sprites[3][6], originX + 15, originY + 42 - 3);
        game.drawImageAt(sprites[3][11], originX + 77, originY + 42 - 3);
        for (int i = 0; i < 3; i++) {
            game.drawImageAt(sprites[3][i + 7], originX + 40 - 3, originY + 74 + i * 14 - 2);
            game.drawImageAt(sprites[2][5], originX + 62 + 1, originY + 75 + i * 14);
        }
        // Shows stats 4, 5 and 7 of the active character.
        game.drawNumber(sprites[1][2], originX + 68, originY + 74, 5, 9, owner.stats[game.resultFlag][4], 1, 0);
        game.drawNumber(sprites[1][2], originX + 68, originY + 74 + 14, 5, 9, owner.stats[game.resultFlag][5], 1, 0);
        game.drawNumber(sprites[1][2], originX + 68, originY + 74 + 14 + 14, 5, 9, owner.stats[game.resultFlag][7], 1,
                0);
        drawSkillTree(originX, originY);
        game.fillRectAt(originX + 24 - 8, originY + 118 - 5, 87, 16, 475197);
        // The socket highlight takes one color while the grid is open and red otherwise; it moves
        // 19 pixels per socket.
        if (cursor > -1) {
            game.fillRectAt(originX + 36 - 1 + 19 * cursor - 3, originY + 118 - 4, 14, 14,
                    waitingInput ? 13948116 : 16711680);
        }
        game.fillRectAt(originX + 36 - 3, originY + 118 - 3, 12, 12, 0);
        game.fillRectAt(originX + 55 - 3, originY + 118 - 3, 12, 12, 0);
        game.fillRectAt(originX + 74 - 3, originY + 118 - 3, 12, 12, 0);
        // Only item 20 is drawn in a socket.
        for (int i = 0; i < 3; i++) {
            if (game.equippedIds[i + 5] == 20) {
                game.drawTile(originX + 36 + 19 * i - 3, originY + 118 - 3, game.equippedIds[i + 5]);
            }
        }
        game.drawSprite(5, 106, 238);
        game.drawImageAt(game.uiImages[6], 113, 238);
        game.drawImageAt(sprites[0][14], 116, 234);
        // The socket detail splits the attribute as counts / 100 for the type sprite and counts %
        // 100 for its level, or shows a fixed text line when none is set.
        if (detailOpen && !waitingInput && cursor > -1 && game.equippedIds[cursor + 5] == 20) {
            game.drawFrame(originX + 2, originY + 40 - 7, 114, 44, 65793, 14407837, 8855070);
            if (game.counts[cursor + 5] > 0) {
                game.drawImageAt(sprites[3][game.counts[cursor + 5] / 100], originX + 30 + 9,
                        originY + 40 - 7 + 7 - 1 + 17);
                game.drawImageAt(sprites[2][10], originX + 52 + 9, originY + 40 - 7 + 7 + 17);
                game.drawNumber(sprites[1][2], originX + 57 + 9, originY + 40 - 7 + 7 - 1 + 17, 5, 9,
                        game.counts[cursor + 5] % 100, 1, 1);
            } else {
                game.drawRightText("\u8d4b\u4e88\u5c5e\u6027 +0", 0, originY + 40 - 7 + 7 + 18, 16777215);
            }
        }
        // gridSize is refreshed before the grid is drawn so the slider's page count matches the
        // bag.
        if (waitingInput) {
            updateGridSize();
            drawSlotGrid();
        }
    }

    /**
     * Draws the page of the attribute grid that holds subCursor (six cells in two rows of three),
     * the attribute of the cell under subCursor, the page slider and the optional detail. slotMap
     * is rebuilt here on each draw.
     */
    public void drawSlotGrid() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        int p = subCursor;
        // This local pageIndex hides the field of the same name; it is subCursor / 6.
        int pageIndex = p / 6;
        game.drawFrame(originX + 16 - 10, originY + 43, 107, 70, 65793, 14407837, 8855070);
        game.fillRectAt(originX + 26, originY + 57 - 1, 50 + 17, 30 + 1, 4329231);
        if (p > -1) {
            // The highlight sits at column p % 3 and row p / 3 % 2, so cell 7 is page 1, column 1,
            // row 0.
            game.fillRectAt(originX + 35 + p % 3 * 17 - 1, originY + 57 + p / 3 % 2 * 16 - 1, 16 - 2, 16 - 2, 16711680);
        }

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                game.fillRectAt(originX + 35 + j % 3 * 17, originY + 57 + i * 16, 16 - 4, 16 - 4, 0);
            }
        }

        buildEquipMap();

        for (int i = 0; i < 2; i++) {
            // Each cell draws the item-20 tile its slotMap entry points at, or an empty box.
            for (int j = pageIndex * 6 + i * 3; j < pageIndex * 6 + i * 3 + 3; j++) {
                if (slotMap[j] > 0) {
                    if (game.bagIds[slotMap[j] - 1] == 20) {
                        game.drawTile(originX + 35 + j % 3 * 17, originY + 57 + i * 16, game.bagIds[slotMap[j] - 1]);
                    } else {
                        game.fillRectAt(originX + 35 + j % 3 * 17, originY + 57 + i * 16, 16 - 4, 16 - 4, 0);
                    }
                } else {
                    game.fillRectAt(originX + 35 + j % 3 * 17, originY + 57 + i * 16, 16 - 4, 16 - 4, 0);
                }
            }
        }

        // The attribute line reads the flags of the bag cell under subCursor, split with / 100 and
        // % 100 as in the socket detail.
        if (slotMap[p] > 0) {
            if (game.slotFlags[slotMap[p] - 1] < 1) {
                if (game.bagIds[slotMap[p] - 1] == 20) {
                    game.drawRightText("\u8d4b\u4e88\u5c5e\u6027 +0", 0, originY + 99 + 8 - 14, 16777215);
                }
            } else if (game.slotFlags[slotMap[p] - 1] > 0) {
                game.drawImageAt(sprites[3][game.slotFlags[slotMap[p] - 1] / 100], originX + 60 - 22, originY + 99 + 8 - 14);
                game.drawImageAt(sprites[2][10], originX + 84 - 22, originY + 99 + 8 - 14 + 2);
                game.drawNumber(sprites[1][2], originX + 84 + 12 - 22, originY + 99 + 8 - 14, 5, 9, game.slotFlags[slotMap[p] - 1] % 100, 1, 1);
            }
        }
        // The slider has gridSize / 6 pages, at least 1 because gridSize is padded.
        game.drawSlider(originX + 1, originY - 1, pageIndex + 1, gridSize / 6);
        // A detail request on an empty cell is cancelled so it does not stay set for the next
        // cell.
        if (detailOpen) {
            if (slotMap[p] > 0) {
                drawItemDetail(1, slotMap[p] - 1);
            } else {
                detailOpen = false;
            }
        }

    }

    /**
     * Draws the mode 3 page: money, the bag strip and quest strip of five cells each, the cursor
     * box, the three quick slots with counts, and the info box and detail for the cell under the
     * cursor. It draws 5 pixels higher through a translate that is undone before the bottom icons.
     */
    public void drawItemPanels() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        game.gfx.translate(0, -5);
        game.drawNumber(game.uiImages[1], originX + 47 + 54 - 2 - 5,
                originY + 20 - 8, 5, 7, game.lastPicked, -1, -1);
        game.drawImageAt(game.uiImages[9], originX + 47 + 54,
                originY + 19 - 8);
        game.drawFrame(originX + 10, originY + 24, 33 * 3, 11 + 11, 65793, 14407837, 36238);
        game.drawFrame(originX + 10, originY + 24 + 52, 33 * 3, 11 + 11, 65793, 14407837, 36238);
        if (focusArea > 0) {
            if (focusArea == 1) {
                game.drawFrame(originX + 10,
                        originY + 24, 33 * 3, 11 + 11, 65793,
                        14407837, 11534348);
            } else {
                game.drawFrame(originX + 10,
                        originY + 24 + 52, 33 * 3, 11 + 11, 65793,
                        14407837, 11534348);
            }
        }
        game.drawRightText("\u7269\u54c1", 1, originY + 28, 16777215);
        game.drawRightText("\u4efb\u52a1\u7269\u54c1", 1, originY + 28 + 52,
                16777215);
        game.fillRectAt(originX + 10 - 2, originY + 23 + 26, 86, 3 * 6, 8226211);
        game.fillRectAt(originX + 10 - 2, originY + 23 + 26 + 52, 86, 3 * 6, 8226211);
        // Only the focused strip follows the cursor; the other strip shows its first page.
        int bagSelected;
        int questSelected;
        if (focusArea == 1) {
            bagSelected = cursor;
            questSelected = 0;
        } else {
            bagSelected = 0;
            questSelected = cursor;
        }

        drawCompactGrid(originX + 15 - 6, originY + 24 + 26, 1, bagSelected, game.bagIds, game.bagCounts, game.entryCount);
        drawCompactGrid(originX + 15 - 6, originY + 24 + 26 + 52, 1, questSelected, game.itemIds, game.itemCounts,
                game.listSize);
        if (focusArea == 1) {
            if (cursor > -1) {
                // cursor / 5 % 1 is always 0, so the box stays on the strip's single row and its
                // column is cursor % 5. The box changes color while a quick slot is being chosen.
                game.drawRectAt(originX + 15 - 6 + cursor % 5 * 17,
                        originY + 24 + 26 + cursor / 5 % 1 * 26, 16, 16,
                        selecting ? 13750737 : 16711680);
            }
        } else if (focusArea == 2) {
            if (cursor > -1) {
                game.drawRectAt(originX + 15 - 6 + cursor % 5 * 17,
                        originY + 24 + 26 + 52, 16, 16, 16711680);
            }
        }
        game.fillRectAt(originX + 33 - 1 - 5, originY + 118 - 2 - 1 + 10, 14, 14, 13367197);
        game.fillRectAt(originX + 52 - 1 - 5, originY + 118 - 2 - 1 + 10, 14, 14, 13367197);
        game.fillRectAt(originX + 71 - 1 - 5, originY + 118 - 2 - 1 + 10, 14, 14, 13367197);
        game.fillRectAt(originX + 33 - 5, originY + 118 - 1 - 1 + 10, 12, 12, 0);
        game.fillRectAt(originX + 52 - 5, originY + 118 - 1 - 1 + 10, 12, 12, 0);
        game.fillRectAt(originX + 71 - 5, originY + 118 - 1 - 1 + 10, 12, 12, 0);
        // Outlines the quick slot chosen in handleSlotSwap, 19 pixels per slot.
        if (selecting) {
            game.drawRectAt(originX + 33 - 1 - 5 + 19 * slotIndex,
                    originY + 118 - 2 - 1 + 10, 14, 14, 16711680);
        }

        for (int slot = 0; slot < 3; slot++) {
            if (owner.chestIds[slot] > -1) {
                game.drawTile(originX + 33 - 5 + slot * 19, originY + 118 - 1 - 1 + 10,
                        owner.chestIds[slot]);
                game.drawNumber(game.uiImages[1],
                        originX + 33 - 5 + slot * 18 + 6, originY + 118 - 1 + 6 -
                                1 + 10,
                        5, 7, owner.amounts[slot], 1, -1);
            }
        }

        // The info box appears only for a cell that holds an item.
        if (focusArea == 1) {
            if (cursor > -1 && game.bagIds[cursor] > -1) {
                drawInfoBox(0, -10, 50);
            }
        } else if (focusArea == 2) {
            if (cursor > -1 && game.itemIds[cursor] > -1) {
                drawInfoBox(1, -3, -7);
            }
        }

        // In mode 3 the detail list is drawn only while no quick-slot choice or popup is open.
        if (mode == 3 && cursor > -1 && (!selecting && !popupOpen)) {
            drawItemDetail(1, cursor);
        }
        game.gfx.translate(0, 5);
        game.drawImageAt(sprites[2][1], originX + 14 - 14,
                originY + 131 + 1 + 1 + 12);
        game.drawSprite(5, 73, 188);
        game.drawImageAt(game.uiImages[6], 80, 188);
        game.drawImageAt(sprites[0][14], 83, 184);
    }

    /**
     * Draws a small info box for the item at cursor: its title, scrolled as a marquee when longer
     * than 9 characters, and one line below. Kind 0 is the bag and kind 1 the quest list; kinds 2
     * and above draw nothing.
     */
    private void drawInfoBox(int kind, int yOffset, int plus) {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        if (kind < 2) {
            game.drawFrame(originX + 2 - 7, originY + 40 + yOffset + plus - 7,
                    112 + 16, 43 + 7, 65793, 14407837, 8855070);
            int nameLen = itemTable.title.length();
            if (nameLen > 9) {
                // scrollTick advances when game.delay % 4 is 0 and moves the text 18 pixels left
                // each time. It starts over after 1.5 times the title length, so a 10-character
                // title restarts after tick 15.
                if (game.delay % 4 == 0) {
                    scrollTick++;
                }
                game.gfx.setClip(originX + 2 + 2, originY + 40 + yOffset + plus - 7, 110, 40);
                game.drawText(itemTable.title, originX + 114 - 18 * scrollTick,
                        originY + 40 + yOffset + plus, game.levelColor(game.bagIds[cursor]));
                game.gfx.setClip(0, 0, game.screenWidth, game.screenHeight);
                if (scrollTick > nameLen + nameLen / 2) {
                    scrollTick = 0;
                }
            } else {
                game.drawRightText(itemTable.title, 0, originY + 40 + yOffset + plus,
                        game.levelColor(game.bagIds[cursor]));
            }
            // For the bag, the line below depends on the item's attrs. attrs[0] 0 shows a fixed
            // text when attrs[1] is 7 and labels[0] otherwise; attrs[0] 1 shows the attribute from
            // slotFlags when attrs[2] is 6 and labels[1] otherwise.
            if (kind == 0) {
                itemTable.select(game.bagIds[cursor]);
                switch (itemTable.attrs[0]) {
                    case 0:
                        if (itemTable.attrs[1] == 7) {
                            game.drawRightText("\u5492\u672f\u4e66",
                                    0, originY + 40 + yOffset + plus + 20, 16777215);
                            break;
                        }
                        game.drawRightText(itemTable.labels[0],
                                0, originY + 40 + yOffset + plus + 20, 16777215);
                        break;

                    case 1:
                        if (itemTable.attrs[2] == 6) {
                            if (game.slotFlags[cursor] > 0) {
                                game.drawImageAt(sprites[3][game.slotFlags[cursor] / 100],
                                        originX + 30 + 9, originY + 40 + yOffset + plus + 20 - 1 + 3);
                                game.drawImageAt(sprites[2][10],
                                        originX + 52 + 9, originY + 40 + yOffset + plus + 20 + 3);
                                game.drawNumber(sprites[1][2],
                                        originX + 57 + 9, originY + 40 + yOffset + plus + 20 - 1 + 3, 5, 9,
                                        game.slotFlags[cursor] % 100, 1, 1);
                            } else {
                                game.drawRightText("\u8d4b\u4e88\u5c5e\u6027 +0",
                                        0, originY + 40 + yOffset + plus + 20, 16777215);
                            }
                            break;
                        }
                        game.drawRightText(itemTable.labels[1],
                                0, originY + 40 + yOffset + plus + 20, 16777215);
                        break;

                    default:
                        break;
                }
            } else {
                // The quest box shows only labels[0], and only when labelCount is above 0.
                for (int i = 0; i < 1; i++) {
                    if (itemTable.labelCount > 0) {
                        game.drawRightText(itemTable.labels[i],
                                0, originY + 40 + yOffset + plus + 20, 16777215);
                    }

                }

            }
        }
    }

    /**
     * Draws five button frames 26 pixels apart; the one at focusArea - 1 gets the highlight fill.
     */
    private void drawTabButtons() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        int color = 0xffffff;
        for (int i = 0; i < 5; i++) {
            game.drawFrame(originX + 26 - 2 - 18, originY + 23 + i * 26 - 4 - 4 - 10 - 1,
                    78 + 27, 21 + 4, 65793,
                    14407837, focusArea - 1 == i ? 11534348 : 36238);
            if (i == focusArea - 1) {
                game.drawRightText(tabLabels[i], 0, originY + 25 + i * 26 - 3 - 2 - 10,
                        color);
            } else {
                game.drawRightText(tabLabels[i], 0, originY + 25 + i * 26 - 3 - 2 - 10,
                        color);
            }
        }

    }

    private void drawSlotPanel(int x, int y, int[] ids, int total, int index) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        int start;
        if (index > -1) {
            start = index;
        } else {
            start = 0;
        }
        // The page of the cell at index, or page 0 with no cursor: index 14 gives page 1, cells 12
        // to 23.
        int page = start / 12;
        for (int row = 0; row < 3; row++) {
            for (int k = page * 12 + row * 4; k < page * 12 + row * 4 + 4; k++) {
                if (ids[k] > -1) {
                    // ids holds bag indices from filterSlotsByType, so the tile id comes from
                    // bagIds. The panel is 4 columns by 3 rows, 12 cells per page.
                    game.drawTile(x + k % 4 * 13, y + row * 16 + 1, game.bagIds[ids[k]]);
                }
            }
        }
        // The slider has total / 12 pages; menuSize is padded, so this is at least 1.
        game.drawSlider(x - 41, y - 55, page + 1, total / 12);
    }

    /**
     * Draws the action popup. render passes 1 for the bag and 2 for quest items, whose rows follow
     * the item's id range. It passes 4 for the skill popup, which shows label 3 alone on focus 1
     * and labels 3 and 0 otherwise.
     */
    public void drawPopupMenu(int kind) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        int row = 0;
        game.drawFrame(originX, originY - 1, 116 + 2, 137 + 2, 65793, 14407837, 4353717);
        if (kind < 3) {
            // The highlight bar moves 30 pixels per actionRow step, lining up with the action rows
            // drawn below.
            game.fillRectAt(originX + 10 + 25 - 2 - 20, originY + 27 + 29 + (actionRow - 1) * 30 - 20, 92 + 2, 20 + 2, 15927327);
            int[] ids;
            if (kind == 1) {
                ids = game.bagIds;
            } else {
                ids = game.itemIds;
            }
            if (ids[cursor] > -1) {
                game.fillRectAt(originX + 53, originY + 27 + 10 - 20, 14, 14, 1063196);
                game.fillRectAt(originX + 53 + 1, originY + 27 + 10 + 1 - 20, 12, 12, 1066381);
                game.drawTile(originX + 53 + 1, originY + 27 + 10 + 1 - 20, ids[cursor]);
                // This id split must match the actionRow cycle lengths in handleActionKey. Ids 2-19
                // and from 215 list actions 0 to 2, ids 22-181 list actions 4 and 2, and the rest
                // list only 2.
                if ((ids[cursor] >= 2 && ids[cursor] <= 19) || ids[cursor] >= 215) {
                    for (int i = 0; i < 3; i++) {
                        game.fillRectAt(originX + 10 + 25 - 1 - 20, originY + 27 + 29 + i * 30 + 1 - 20, 92, 20, 1063196);
                        game.fillRectAt(originX + 10 + 25 - 20, originY + 28 + 29 + i * 30 + 1 - 20, 90, 18, 1066381);
                        game.drawRightText(actionLabels[i], 2, originY + 28 + 29 + i * 30 + 2 + 2 - 21, 16777215);
                    }
                } else if (ids[cursor] >= 22 && ids[cursor] <= 181) {
                    game.fillRectAt(originX + 10 + 25 - 1 - 20, originY + 27 + 29 + 1 - 20, 92, 20, 1063196);
                    game.fillRectAt(originX + 10 + 25 - 20, originY + 28 + 29 + 1 - 20, 90, 18, 1066381);
                    game.drawRightText(actionLabels[4], 2, originY + 28 + 29 + 2 - 20, 16777215);
                    game.fillRectAt(originX + 10 + 25 - 1 - 20, originY + 27 + 29 + 30 + 1 - 20, 92, 20, 1063196);
                    game.fillRectAt(originX + 10 + 25 - 20, originY + 28 + 29 + 30 + 1 - 20, 90, 18, 1066381);
                    game.drawRightText(actionLabels[2], 2, originY + 28 + 29 + 30 + 2 - 20, 16777215);
                } else {
                    game.fillRectAt(originX + 10 + 25 - 1 - 20, originY + 27 + 29 + 1 - 20, 92, 20, 1063196);
                    game.fillRectAt(originX + 10 + 25 - 20, originY + 28 + 29 + 1 - 20, 90, 18, 1066381);
                    game.drawRightText(actionLabels[2], 2, originY + 28 + 29 + 2 - 20, 16777215);
                }
            }
        } else if (focusArea == 1) {
            game.fillRectAt(originX + 10 + 25 - 2 - 20, originY + 27 + 29 - 2, 92 + 2, 20 + 1, 15927327);
            game.fillRectAt(originX + 10 + 25 - 1 - 20, originY + 27 + 29 + row * 20 + 1 - 2, 92, 20 - 1, 1063196);
            game.fillRectAt(originX + 10 + 25 - 20, originY + 28 + 29 + row * 20 + 1 - 2, 90, 20 - 3, 1066381);
            game.drawRightText(actionLabels[3], 2, originY + 28 + 29 + row * 20 + 1, 16777215);
        } else {
            game.fillRectAt(originX + 10 + 25 - 2 - 20, originY + 27 + 29 + ((actionRow - 1) * 30 - 5), 92 + 2, 20 + 1, 15927327);
            for (int i = 0; i < 2; i++) {
                game.fillRectAt(originX + 10 + 25 - 1 - 20, originY + 27 + 29 + i * 30 + 1 - 5, 92, 20 - 1, 1063196);
                game.fillRectAt(originX + 10 + 25 - 20, originY + 28 + 29 + i * 30 + 1 - 5, 90, 20 - 3, 1066381);
                game.drawRightText(actionLabels[3 - 3 * i], 2, originY + 28 + 29 + i * 30 + 2 - 5, 16777215);
            }
        }
    }

    /**
     * Draws the mode 5 page: the loaded entry's title in a frame and its page list. kind is not
     * read.
     */
    public void drawNameBar(int kind) {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        game.drawFrame(originX + 10 - 12, originY + 22 - 10 - 7 - 1,
                115 + 8, 16 + 8, 65793, 14407837, 794646);
        game.drawRightText(itemTable.title, 1, originY + 25 - 9 - 7,
                9699278);
        game.drawPageList(originX + 1 + 5, originY + 8 + 49 - 4 - 3 - 5,
                0, 5, 0);
    }

    /**
     * kind 5 draws a quest title and the entry title with the page list, and kind 0 adds a cost
     * number from owner.skillCost(cursor). Every kind then draws the title, in its own color for
     * kind 3, and the page list.
     */
    public void drawHeader(int kind) {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        if (kind == 5) {
            game.fillRectAt(originX + 33, originY + 12, 96 + 16, 15 + 1, 16709047);
            game.fillRectAt(originX + 34, originY + 13, 95 + 15, 13 + 1, 16103752);
            game.drawRightText(questTitles[focusArea - 1], 2, originY + 14 + 1, 11679751);
            game.drawRightText(itemTable.title, 2, originY + 14 + 1, 11679751);
            game.drawLineAt(originX + 34, originY + 28, originX + 34 + 95 + 14, originY + 28, 0);
            game.drawPageList(originX + 25, originY + 38 + 35, 0, 5, 0);
        }
        if (kind == 0) {
            game.drawImageAt(sprites[1][7], game.innerLeft + 98,
                    game.offsetY + 50 - 2 + 100);
            game.drawImageAt(game.uiImages[6], game.innerLeft + 112,
                    game.offsetY + 50 - 2 + 100);
            game.drawNumber(game.uiImages[1],
                    game.innerLeft + 117, game.offsetY + 50 - 2 + 100,
                    5, 7, owner.skillCost(24 * kind + cursor), 1, -1);
        }
        int titleColor = kind == 3 ? 13024908 : 16755200;
        game.drawRightText(itemTable.title, 0, game.offsetY + 7 + 38,
                titleColor);
        game.drawPageList(game.innerLeft + 25, game.offsetY + 38 + 35, 0, 5, 0);
    }

    /**
     * Loads the detail of the shop entry at cursor: from the bag in mode 7, and from the built
     * list otherwise.
     */
    private void showSelectedItem() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        if (mode == 7) {
            if (cursor > -1 && game.bagIds[cursor] > -1) {
                game.loadData(21, game.bagIds[cursor], game.bagCounts[cursor], game.slotFlags[cursor]);
            }
        } else if (cursor > -1 && game.menuItems[cursor] > -1) {
            // Outside mode 7 the list holds item ids, so the entry is loaded by id with its
            // menuFlags value.
            game.loadData(20, game.menuItems[cursor], 0, game.menuFlags[cursor]);
        }
    }

    /**
     * Draws the detail view for kind 1 (a grid cell at index) or kind 2 (the quick slot at
     * slotIndex). In mode 8 it reloads the entry from the bag on every call before drawing; kind 2
     * opens itself once game.delay passes 15.
     */
    private void drawItemDetail(int kind, int index) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        if (kind == 1) {
            if (this.mode == 8) {
                if (game.bagIds[cursor] > -1) {
                    game.loadData(11, game.bagIds[index], game.bagCounts[index],
                            game.slotFlags[index]);
                    if (detailOpen) {
                        drawDetailList(game.bagIds, index);
                    }
                }
            } else if (focusArea == 1) {
                if (game.bagIds[cursor] > -1 && detailOpen) {
                    drawDetailList(game.bagIds, index);
                }
            } else if (game.itemIds[index] > -1 && detailOpen) {
                drawDetailList(game.itemIds, index);
            }
        } else if (kind == 2 && owner.chestIds[slotIndex] > -1) {
            if (detailOpen) {
                drawDetailList(owner.chestIds, slotIndex);
            } else if (game.delay > 15) {
                detailOpen = true;
                game.loadData(11, owner.chestIds[slotIndex], owner.amounts[slotIndex],
                        game.slotFlags[slotIndex]);
            }
        }
    }

    public void drawDetailList(int[] ids, int index) {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        // baseY centers a 138-pixel block vertically in the canvas height.
        int baseY = (game.baseY - 138) / 2;
        game.drawFrame(originX + 6 - 15,
                originY + 4 + 2, 120 + 16, 120 + 16, 65793,
                14407837, 7171762);
        if (index > -1 && ids[index] > -1) {
            int titleLen = itemTable.title.length();
            if (titleLen > 8) {
                if (game.delay % 4 == 0) {
                    scrollTick++;
                }
                game.gfx.setClip(originX + 6 + 2, originY + 4 + 13, 102, 50);
                game.drawText(itemTable.title,
                        originX + 108 - 14 * scrollTick,
                        originY + 4 + 13, game.levelColor(ids[index]));
                game.gfx.setClip(0, 0, game.screenWidth, game.screenHeight);
                if (scrollTick > titleLen + titleLen / 2) {
                    scrollTick = 0;
                }
            } else {
                game.drawRightText(itemTable.title, 0,
                        baseY + 13 + 4, game.levelColor(ids[index]));
            }

            for (int i = 0; i < itemTable.labelCount; i++) {
                if (itemTable.labelCount > 0) {
                    game.drawRightText(itemTable.labels[i], 0,
                            baseY + 42 + i * 18, 16777215);
                }
            }
        }
    }

    /**
     * Shows the description of the item in the focused slot while detailOpen is set.
     */
    private void drawEquippedDetail() {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        if (focusArea > 2) {
            if (game.equippedIds[focusArea - 3] > -1 && detailOpen) {
                drawDetailList(game.equippedIds, focusArea - 3);
            }
        } else if (focusArea > 2 && cursor > -1 && game.menuItems[cursor] > -1 && detailOpen) {
            drawDetailList(game.menuItems, cursor);
        }
    }

    /**
     * Draws a plain description frame: the title and every label line of the loaded entry.
     */
    public void drawDescription() {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        int baseY = (game.baseY - 138) / 2;
        game.drawFrame(originX + 6 - 15,
                originY + 2 + 4 - 5, 120 + 16, 120 + 16, 65793,
                14407837, 7171762);
        game.drawRightText(itemTable.title, 0, baseY + 7 + 10 - 5,
                16252774);
        for (int i = 0; i < itemTable.labelCount; i++) {
            game.drawText(itemTable.labels[i],
                    originX + 6 + 10 - 5, baseY + 26 + 18 * i + 10 - 5,
                    16777215);
        }
    }

    /**
     * Draws the description frame for a skill: title with marquee, a cost line from
     * owner.skillCost, and the label lines. With isSpell true the cursor is the skill index; with
     * false it uses 24 + cursor and moves the lines down.
     */
    public void drawSpellInfo(boolean isSpell) {
        if (checkKey15 != GuardTable.values[15]) {
            return;
        }
        int baseY = (game.baseY - 138) / 2;
        game.drawFrame(originX + 6 - 15,
                originY + 4 + 2 - 8, 120 + 16, 125 + 16, 65793,
                14407837, 7171762);
        int nameLen = itemTable.title.length();
        if (nameLen > 8) {
            if (game.delay % 4 == 0) {
                scrollTick++;
            }
            game.gfx.setClip(originX + 6 + 2, originY + 4, 102, 50);
            game.drawText(itemTable.title,
                    originX + 108 - 14 * scrollTick,
                    baseY + 7 + 3, 16252774);
            game.gfx.setClip(0, 0, game.screenWidth, game.screenHeight);
            if (scrollTick > nameLen + nameLen / 2) {
                scrollTick = 0;
            }
        } else {
            game.drawRightText(itemTable.title, 0, baseY + 7 + 3,
                    16252774);
        }

        if (isSpell) {
            if (game.resultFlag == 0) {
                // For the first character, entry 6 shows a fixed cost line instead of
                // skillCost.
                if (cursor == 6) {
                    game.drawRightText("\u6700\u5c0f\u6d88\u8017\u9b54\u6cd5:100", 0,
                            baseY + 14 + 10 + 3, 16777215);
                } else {
                    game.drawRightText(new StringBuffer()
                            .append("\u9b54\u6cd5\u6d88\u8017:").append(owner.skillCost(cursor)).toString(),
                            0, baseY + 14 + 10 + 3, 16777215);
                }

                for (int i = 0; i < itemTable.labelCount; i++) {
                    game.drawRightText(itemTable.labels[i], 0,
                            baseY + 14 + 28 + 13 * i + i * 2 + 3, 16777215);
                }

            } else {
                game.drawRightText(new StringBuffer()
                        .append("\u9b54\u6cd5\u6d88\u8017:").append(owner.skillCost(cursor)).toString(),
                        0, baseY + 14 + 10 + 3, 16777215);

                for (int i = 0; i < itemTable.labelCount; i++) {
                    game.drawRightText(itemTable.labels[i], 0,
                            baseY + 14 + 28 + 13 * i + i * 2 + 3, 16777215);
                }

            }
        } else {
            game.drawRightText(new StringBuffer()
                    .append("\u9b54\u6cd5\u6d88\u8017:").append(owner.skillCost(24 + cursor)).toString(),
                    0, baseY + 14 + 10 + 4 + 3, 16777215);

            for (int i = 0; i < itemTable.labelCount; i++) {
                game.drawRightText(itemTable.labels[i], 0,
                        baseY + 42 + 18 * i + 3 + 4, 16777215);
            }

        }
    }

    /**
     * Draws a fixed-size bar with an icon and the value in the sprites[6][0] digits; value is only
     * printed and does not change the bar's length.
     */
    public void drawValueBar(int x, int y, int value) {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        game.fillRectAt(x + 30, y, 111, 12, 0);
        game.fillRectAt(x + 31, y + 1, 109, 10, 7012393);
        game.drawImageClipped(game.extraImages[1], x + 2, y - 2, 0, 0, 12, 12);
        game.drawNumber(sprites[6][0], x + 121, y + 3, 7, 6, value, -1, 1);
    }

    /**
     * Outside the shop, a close request returns owner to mode 1; in the shop it does nothing.
     */
    public void notifyClosed() {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        if (!fromShop) {
            owner.setMode((byte) 1);
        }
    }

    /**
     * Draws the frame, then the page for the current path and mode. Some steps here also run game
     * logic: the mode 3 upgrade result steps, the mode 6 save steps, and the shop saves through
     * drawShopList and drawAttributePage.
     */
    public void render() {
        if (checkKey16 != GuardTable.values[16]) {
            return;
        }
        drawFrame();
        if (fromShop) {
            // categoryLabels has eight entries for shop modes 1 to 8.
            game.drawRightText(categoryLabels[mode - 1], 0, originY + 3 - 25, 16777215);
            game.drawSprite(5, 73, 188);
            game.drawImageAt(game.uiImages[6], 80, 188);
            game.drawImageAt(sprites[0][14], 83, 184);
            game.drawImageAt(sprites[2][1], originX + 14 - 14, originY + 131 + 1 + 1 + 12);
            if (mode == 8) {
                drawAttributePage();
            } else if (mode == 7) {
                drawShopList(originX, originY, game.bagIds, game.entryCount);
            } else {
                drawShopList(originX, originY, game.menuItems, game.menuSize);
            }
        } else {
            switch (mode) {
                // Mode 2 shows the socket page while a tab has focus and cursor is 0 or more, and
                // the equipment page otherwise.
                case 2:
                    if (cursor >= 0 && focusArea <= 2) {
                        if (focusArea < 3 && cursor > -1) {
                            drawSocketPage();
                        }
                        break;
                    }
                    drawEquipmentPage();
                    break;
                case 3:
                    drawItemPanels();
                    // The popup needs an item under the cursor; without one, message 14 is shown
                    // instead.
                    if (popupOpen) {
                        if (focusArea == 1 && game.bagIds[cursor] > 0) {
                            drawPopupMenu(1);
                        } else if (focusArea == 2 && game.itemIds[cursor] > 0) {
                            drawPopupMenu(2);
                        } else {
                            game.showMessage(0, 14);
                        }
                    }
                    // The count prompt is drawn with false for the bag and true for quest items.
                    if (discardPrompt) {
                        if (focusArea == 1) {
                            game.drawConfirmPanel(false);
                        } else {
                            game.drawConfirmPanel(true);
                        }
                    }
                    if (showingInfo) {
                        drawHeader(3);
                    }
                    // While amount > 1, the upgrade result is handled on game.delay steps 1, 2 and
                    // 3. upgradeSelected sets game.delay to 0 so the sequence starts from step 1.
                    // Step 3 picks message 17 or 18 and sets amount back to 1 to end it.
                    if (amount > 1) {
                        switch (game.delay) {
                            case 1:
                                game.saveGame();
                                break;
                            case 2:
                                owner.computeScore();
                                game.saveSlot(0);
                                break;
                            case 3:
                                if (amount == 2) {
                                    showSelectedItemDetail();
                                    game.showMessage(0, 17);
                                } else if (amount == 3) {
                                    game.showMessage(0, 18);
                                }
                                amount = 1;
                                break;
                            default:
                                break;
                        }

                        // The progress display is drawn on every draw while amount is above 1,
                        // until step 3 sets amount back to 1.
                        game.drawProgress(2);
                    }
                    break;
                // Mode 4 draws nothing beyond the frame until the page is entered; the skill point
                // count is shown next to the description.
                case 4:
                    if (focusArea > 0) {
                        // The page opens on skill 0 with its text loaded.
                        if (cursor < 0) {
                            handleSkillKey(0);
                        }
                        drawSpellInfo(true);
                        game.drawNumber(game.uiImages[1], originX + 90, originY + 20, 5, 7,
                                owner.stats[game.resultFlag][1], 1, -1);
                        if (popupOpen) {
                            drawPopupMenu(4);
                        }
                    }
                    break;
                // Mode 5 draws its name bar only while the game is not paused.
                case 5:
                    game.drawSprite(5, 73, 188);
                    game.drawImageAt(game.uiImages[6], 80, 188);
                    game.drawImageAt(sprites[0][14], 83, 184);
                    if (!owner.paused) {
                        drawNameBar(5);
                    }
                    break;
                case 6:
                    if (cursor > -1) {
                        switch (focusArea) {
                            // The button 1 save steps: cursor 0 draws progress and moves to 1,
                            // cursor 1 saves and moves to 2, and cursor 2 ends with message 0 and
                            // cursor -1. Splitting the save this way puts the progress panel on
                            // screen at least once before saveGame is called.
                            case 1:
                                drawTabButtons();
                                game.drawProgress(7);
                                if (cursor == 0) {
                                    cursor++;
                                    break;
                                }
                                if (cursor == 1) {
                                    game.saveGame();
                                    owner.computeScore();
                                    game.saveSlot(0);
                                    cursor++;
                                    break;
                                }
                                if (cursor == 2) {
                                    cursor = -1;
                                    game.showMessage(0, 0);
                                }
                                break;
                            case 2:
                                game.gfx.translate(0, -3);
                                game.drawImageAt(game.uiImages[2], originX, 26 + originY - 15);
                                game.drawImageAt(game.uiImages[3],
                                        84 + originX + 30, 26 + originY - 15);
                                game.drawRightText(itemTable.title, 1, originY + 32 - 6 - 1 - 15, 16755200);
                                game.drawPageList(originX + 1 - 4 - 5 + 10 + 15, originY - 2 - 10, 50, 5, 0);
                                game.gfx.translate(0, 3);
                                break;
                            case 3:
                                game.drawOptionsMenu(sprites[7],
                                        originX + 1 - 3, originY - 7 - 15 - 5, game.lastIndex);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Without a sub-page, the buttons are drawn.
                    game.drawImageAt(sprites[2][1], originX + 14 - 14,
                            originY + 131 + 1 + 1 + 12);
                    drawTabButtons();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws shop mode 8: money, the staging cell with the staged item and its attribute, the
     * enhance button, the save steps after an enhance, and the grid while cursor is 0 or more.
     */
    public void drawAttributePage() {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        game.drawFrame(originX + 20 - 2, originY + 100 - 1 + 7 - 2, 81, 24, 65793, 14407837, 36238);
        game.drawNumber(game.uiImages[1], originX + 47 + 54 - 2 - 5, originY + 20, 5, 7, game.lastPicked, -1, -1);
        game.drawImageAt(game.uiImages[9], originX + 47 + 54, originY + 19);
        // Focus 2 highlights the enhance button, and focus 1 outlines the staging cell.
        if (focusArea != 0) {
            if (focusArea == 2) {
                game.drawFrame(originX + 20 - 2, originY + 100 - 1 + 7 - 2, 81, 24, 65793, 14407837, 11534348);
            } else {
                game.drawRectAt(originX + 50, originY + 44 - 16 + 4, 16, 16, 16711680);
            }
        }
        game.drawRightText("\u8d4b\u4e88\u5c5e\u6027", 0, originY + 103 + 7, 16777215);
        game.fillRectAt(originX + 51, originY + 45 - 16 + 4, 14, 14, 2628614);
        game.fillRectAt(originX + 15, originY + 66 - 16 + 4 + 2, 90, 16, 475197);
        // A save is spread over two draws: frame 1 calls saveGame and frame 2 calls
        // computeScore and saveSlot. The counter then goes back to 0.
        if (actionCounter > 0) {
            if (actionCounter == 1) {
                game.saveGame();
                actionCounter = 2;
            } else if (actionCounter == 2) {
                owner.computeScore();
                game.saveSlot(0);
                // After the save, the staged item is taken out of its bag cell again, so bagIds is
                // -1 there while the item stays staged. Its flags stay in slotFlags for the next
                // roll.
                if (selectedSlot > -1) {
                    game.bagCounts[selectedSlot] = 0;
                    game.bagIds[selectedSlot] = -1;
                } else {
                    amount = 0;
                }
                actionCounter = 0;
            }
        }
        // A staged item shows tile 20, the price text and, once it has an attribute, its type
        // sprite and level.
        if (selectedSlot > -1) {
            game.drawTile(originX + 52 + 1, originY + 45 + 1 - 16 + 4, 20);
            game.drawRightText("-1000 G", 0, originY + 103 - 14, 16777215);
            if (game.slotFlags[selectedSlot] > 0) {
                game.drawImageAt(sprites[3][game.slotFlags[selectedSlot] / 100], originX + 30 + 9, originY + 57 - 1 + 4);
                game.drawImageAt(sprites[2][10], originX + 52 + 9, originY + 57 + 4);
                game.drawNumber(sprites[1][2], originX + 57 + 9, originY + 57 - 1 + 4, 5, 9,
                        game.slotFlags[selectedSlot] % 100, 1, 1);
            }
        }
        game.drawLineAt(originX + 3, originY + 79, originX + 3 + 111, originY + 79, 1840384);
        game.drawLineAt(originX + 3, originY + 80, originX + 3 + 111, originY + 80, 14407837);
        game.drawLineAt(originX + 3, originY + 81, originX + 3 + 111, originY + 81, 794646);
        // The grid is drawn while cursor is 0 or more, the same condition dispatchKey uses to send
        // keys to handleSlotAction.
        if (cursor > -1) {
            updateGridSize();
            drawSlotGrid();
        }
    }

    /**
     * Picks the title from the active character's points and branch. Tiers 0 and 1 give names 0
     * and 1; tiers 2 to 5 give names 2 to 5 for header 1, 6 to 9 for header 2, and name 1 with no
     * branch; 60 points or more stay on tier 5. For example, 35 points with header 2 gives name 7.
     */
    private void drawSwordTitle() {
        if (checkKey17 != GuardTable.values[17]) {
            return;
        }
        int points;
        if (game.resultFlag == 0) {
            points = owner.player.level;
        } else {
            points = owner.player.levelB;
        }

        int swordIndex;
        switch (points / 10) {
            case 0:
                swordIndex = 0;
                break;
            case 1:
                swordIndex = 1;
                break;
            case 2:
                if (game.header[game.resultFlag] == 2) {
                    swordIndex = 6;
                } else if (game.header[game.resultFlag] == 1) {
                    swordIndex = 2;
                } else {
                    swordIndex = 1;
                }
                break;
            case 3:
                if (game.header[game.resultFlag] == 2) {
                    swordIndex = 7;
                } else if (game.header[game.resultFlag] == 1) {
                    swordIndex = 3;
                } else {
                    swordIndex = 1;
                }
                break;
            case 4:
                if (game.header[game.resultFlag] == 2) {
                    swordIndex = 8;
                } else if (game.header[game.resultFlag] == 1) {
                    swordIndex = 4;
                } else {
                    swordIndex = 1;
                }
                break;
            case 5:
                if (game.header[game.resultFlag] == 2) {
                    swordIndex = 9;
                } else if (game.header[game.resultFlag] == 1) {
                    swordIndex = 5;
                } else {
                    swordIndex = 1;
                }
                break;
            default:
                if (game.header[game.resultFlag] == 2) {
                    swordIndex = 9;
                } else if (game.header[game.resultFlag] == 1) {
                    swordIndex = 5;
                } else {
                    swordIndex = 1;
                }
                break;
        }

        int offset = 0;
        // swordNames holds ten names per character; the second character reads from index 10 on.
        // For example, levelB 45 with header 1 gives 4 + 10 = 14.
        if (game.resultFlag == 1) {
            offset = 10;
        }
        // Names longer than 8 characters scroll 14 pixels per tick inside a clip; shorter names
        // are drawn in place, higher in mode 1.
        int length = swordNames[swordIndex + offset].length();
        if (length > 8) {
            if (game.delay % 4 == 0) {
                scrollTick++;
            }

            game.gfx.setClip(originX + 9 - 2, originY + 20 - 8, 105, 17);
            game.drawText(swordNames[swordIndex + offset],
                    originX + 112 - 14 * scrollTick,
                    originY + 23 - 15, 9699278);
            game.gfx.setClip(0, 0, game.screenWidth, game.screenHeight);
            if (scrollTick > length + length / 2) {
                scrollTick = 0;
            }
        } else {
            if (mode == 1) {
                game.drawRightText(swordNames[swordIndex + offset], 3,
                        originY + 23 - 15, 9699278);
            } else {
                game.drawRightText(swordNames[swordIndex + offset], 3,
                        originY + 23 - 8, 9699278);
            }
        }
    }

    /**
     * Runs when the shop gamble takes all of lastPicked. It lowers both characters' stats and
     * several timers, then recalculates stats.
     */
    private void applyTurnEffects() {
        if (checkKey14 != GuardTable.values[14]) {
            return;
        }
        // For each character, stats 9 to 14 go down by one while above 1 and stat 0 while above 0,
        // so none drops below those floors.
        for (int i = 0; i < 2; i++) {
            if (owner.stats[i][9] > 1) {
                owner.stats[i][9]--;
            }

            if (owner.stats[i][10] > 1) {
                owner.stats[i][10]--;
            }

            if (owner.stats[i][11] > 1) {
                owner.stats[i][11]--;
            }

            if (owner.stats[i][12] > 1) {
                owner.stats[i][12]--;
            }

            if (owner.stats[i][13] > 1) {
                owner.stats[i][13]--;
            }

            if (owner.stats[i][14] > 1) {
                owner.stats[i][14]--;
            }

            if (owner.stats[i][0] > 0) {
                owner.stats[i][0]--;
            }
        }

        // Each timer is lowered by its step, and if the lowered value minus the same step is 0 or
        // less, the timer is set to 1. cooldownA 10 becomes 4, and 4 - 6 is below 0, so it ends at
        // 1; cooldownA 20 stays at 14. Any result of 6 or less for the 6-step timers, or 16 or
        // less for the 16-step ones, ends at 1.
        owner.player.cooldownA = owner.player.cooldownA - 6;
        owner.player.cooldownB = owner.player.cooldownB - 6;
        if (owner.player.cooldownA - 6 <= 0) {
            owner.player.cooldownA = 1;
        }
        if (owner.player.cooldownB - 6 <= 0) {
            owner.player.cooldownB = 1;
        }

        owner.cooldowns[0] = owner.cooldowns[0] - 16;
        if (owner.cooldowns[0] - 16 <= 0) {
            owner.cooldowns[0] = 1;
        }

        owner.stats[0][2] = owner.stats[0][2] - 16;
        if (owner.stats[0][2] - 16 <= 0) {
            owner.stats[0][2] = 1;
        }

        owner.player.cooldownC = owner.player.cooldownC - 16;
        if (owner.player.cooldownC - 16 <= 0) {
            owner.player.cooldownC = 1;
        }

        owner.player.cooldownD = owner.player.cooldownD - 16;
        if (owner.player.cooldownD - 16 <= 0) {
            owner.player.cooldownD = 1;
        }

        owner.cooldowns[1] = owner.cooldowns[1] - 6;
        if (owner.cooldowns[1] - 6 <= 0) {
            owner.cooldowns[1] = 1;
        }

        owner.stats[1][2] = owner.stats[1][2] - 6;
        if (owner.stats[1][2] - 6 <= 0) {
            owner.stats[1][2] = 1;
        }

        // Stats are recalculated once, after all the reductions.
        owner.recalculateStats();
    }

}
