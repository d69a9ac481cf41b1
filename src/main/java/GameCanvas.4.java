import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    // ---- Field declaration ----
    Image back;
    boolean isAlive = false;
    int directionState = 2;
    int frame;
    byte menuKeyState = 0;
    int speed = 0;
    int qoutaTotal;
    int[] menuData;
    int[] saveCheck = null;

    String[] colNames = { "声音", "速度", "拾取物品", "画面特效" };

    int optionStart = -1;
    int page = -1;
    byte dialogFlag = 0;
    Image[] extraImages;
    Image[] uiImages;

    public static final byte KEY_OK = -23;

    int centerX;
    int panelWidth;
    int baseY;
    int offsetY;

    static final int FRAME_DELAY = 9;

    byte[] option = new byte[14];
    MidiPlayer onlineReq;
    MoApp context;
    GameAssets assets;
    GameState gameState;
    GameData sliceFrom;
    byte[] levelCounts;
    int[] slotIndex;
    int animTick;
    int animIndex;
    int animCount;
    int mode;
    Effect[] effects;
    public boolean loaded3 = false;
    String[] faceNames;
    boolean firstRun = true;
    boolean overlayVisible = true;
    int houseStatus;
    byte boxState;
    byte levelSelection = 0;
    char[][][] charTiles;
    int[] frameDurations;

    // 校验值，与 GuardTable 中的对应项不一致时方法直接返回
    public static int checkA = 29812;
    public static int checkSeed9 = 60247;
    public static int checkSeed10 = 52607;
    public static int checkSeed11 = 29832;
    public static int checkB = 32022;
    public static int checkC = 51607;

    // ---- Function implementation ----
    public void loadImages(int imgType, String fileName, int size, int fromStage) {
        if (checkSeed10 != GuardTable.values[10]) return;
        Image[] target = null;
        InputStream fileReader = null;
        try {
            fileReader = getClass().getResourceAsStream("/img/" + fileName);
            byte[] b = new byte[4];

            // 读取图片数量
            fileReader.read(b, 0, 4);
            int num = ByteUtil.readInt(b, 0);
            // 分配数组
            switch (imgType) {
                case 0:
                    gameState.tileImages[size] = new Image[num];
                    target = gameState.tileImages[size];
                    break;
                case 1:
                    gameState.gateImages[size] = new Image[num];
                    target = gameState.gateImages[size];
                    break;
                case 2:
                    target = gameState.tileImages[size];
                    break;
                case 3:
                    target = gameState.cellImages;
                    break;
                case 6:
                    gameState.cursor.frameImages[size] = new Image[num];
                    target = gameState.cursor.frameImages[size];
                    break;
                case 7:
                    gameState.images = new Image[num];
                    target = gameState.images;
                    break;
                case 8:
                    gameState.poemImages = new Image[num];
                    target = gameState.poemImages;
                    break;
                case 10:
                    uiImages = new Image[num];
                    target = uiImages;
                    break;
                case 11:
                    assets.images[size] = new Image[num];
                    target = assets.images[size];
                    break;
                case 12:
                    target = gameState.portraitImages;
                    break;
                case 14:
                    target = gameState.layerImages;
                    break;
                case 15:
                    target = gameState.effectImages;
                    break;
                case 16:
                    assets.loadingImages[size] = new Image[num];
                    target = assets.loadingImages[size];
                    break;
                case 18:
                    gameState.tileImages[size] = new Image[1];
                    target = gameState.tileImages[size];
                    break;
                case 19:
                    extraImages = new Image[num];
                    target = extraImages;
                    break;
                case 20:
                    target = gameState.charImages;
                    break;
                default:
                    break;
            }
            // 画像量分+num*4 byte读取
            int[] offset = new int[num];
            for (int i = 0; i < num; i++) {
                fileReader.read(b, 0, 4);
                offset[i] = ByteUtil.readInt(b, 0);
            }
            // Types in this list decode a single image. All other types decode every image into
            // target, starting at index fromStage, so target needs at least num + fromStage slots.
            if (imgType != 3 && imgType != 4 && imgType != 12 && imgType != 13 && imgType != 14 && imgType != 15 && imgType != 17 && imgType != 18 && imgType != 20) {
                for (int i = 0; i < num; i++) {
                    byte[] tmp = new byte[offset[i]];
                    fileReader.read(tmp, 0, offset[i]);
                    Image t = Image.createImage(tmp, 0, tmp.length);
                    target[i + fromStage] = t;
                    tmp = null;
                    t = null;
                }
            } else {
                // 只读取第 fromStage 张图片
                for (int i = 0; i < fromStage; i++) {
                    fileReader.skip(offset[i]);
                }
                byte[] tmp = new byte[offset[fromStage]];
                fileReader.read(tmp, 0, offset[fromStage]);
                // Type 18 allocated a one-slot array, so its image goes to slot 0. The others
                // store at index size, not at fromStage.
                if (imgType == 18) {
                    target[0] = Image.createImage(tmp, 0, tmp.length);
                } else target[size] = Image.createImage(tmp, 0, tmp.length);
                tmp = null;
            }
            // The finally block closes the stream again. That second close is wrapped in its own
            // try so it cannot throw.
            fileReader.close();
            b = null;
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
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                scrollUp(5);
                break;
            case -2:
            case KEY_NUM8:
            case Canvas.KEY_POUND:
                scrollDown(5);
                break;
        }
    }

    /**
     * optionStart cycles through four entries, 0 to 3, with wrap-around. Each change reloads page
     * data through loadData(22, ...).
     */
    public void handleMenuKey(int keyCode) {
        if (checkB != GuardTable.values[12]) return;
        switch (keyCode) {
            case -2:
            case KEY_NUM8:
            case Canvas.KEY_POUND:
                scrollDown(5);
                break;
            case -1:
            case KEY_NUM2:
                scrollUp(5);
                break;
            case -3:
            case KEY_NUM4:
                optionStart--;
                if (optionStart == 8) optionStart--;
                if (optionStart < 0) optionStart = 3;
                this.loadData(22, optionStart, 0, 0);
                break;
            case -4:
            case KEY_NUM6:
                optionStart++;
                if (optionStart == 8) optionStart++;
                if (optionStart > 3) optionStart = 0;
                this.loadData(22, optionStart, 0, 0);
                break;
            case KEY_NUM1:
                // On this screen, keys 1 and 3 only act while entry 2 is selected.
                if (optionStart == 2) {
                    openWebsite();
                }
                break;
            case KEY_NUM3:
                if (optionStart == 2) {
                    optionStart = -1;
                    // page records which screen opened this menu. 0 clears assets.subIndex, 1
                    // clears the cursor selection, and -1 means no page is open.
                    if (page == 0) {
                        assets.subIndex = -1;
                    } else if (page == 1) gameState.cursor.selectedIndex = -1;
                    page = -1;
                }
                break;
            case KEY_OK:
            case -7:
                optionStart = -1;
                if (page == 0) {
                    assets.subIndex = -1;
                } else if (page == 1) gameState.cursor.selectedIndex = -1;
                page = -1;
                break;
        }
    }

    public void openWebsite() {
        if (checkSeed9 != GuardTable.values[9]) return;
        try {
            context.platformRequest("http://portal.example/");
        } catch (Exception ce) {
        }
    }

    /**
     * option[0] (sound) and option[2] and option[3] switch between 0 and 1. option[1] (speed)
     * cycles 0, 1, 2. Left and right wrap in opposite directions.
     */
    public void handleOptionKey(int keyCode) {
        if (checkC != GuardTable.values[13]) return;
        switch (keyCode) {
            case -2:
            case KEY_NUM8:
                optionStart++;
                if (optionStart > 3) optionStart = 0;
                break;
            case -1:
            case KEY_NUM2:
                optionStart--;
                if (optionStart < 0) optionStart = 3;
                break;
            case -4:
            case KEY_NUM6:
                option[optionStart]++;
                if (optionStart == 0) {
                    if (option[optionStart] > 1) {
                        option[optionStart] = 0;
                    }
                    // Turning sound off also stops the current playback, not just the flag.
                    if (option[optionStart] == 0) {
                        onlineReq.stop();
                        onlineReq.soundOn = false;
                    } else {
                        onlineReq.soundOn = true;
                    }
                } else if (optionStart == 1) {
                    if (option[optionStart] > 2) {
                        option[optionStart] = 0;
                    }
                } else if (optionStart == 2) {
                    if (option[optionStart] > 1) {
                        option[optionStart] = 0;
                    }
                } else if (optionStart == 3) {
                    if (option[optionStart] > 1) {
                        option[optionStart] = 0;
                    }
                    if (gameState != null) {
                        // Turning effects on pauses the game state and rebuilds its hotspots.
                        // Turning them off is handled only on confirm.
                        if (option[optionStart] == 1) {
                            gameState.paused();
                            gameState.collectHotspots();
                        }
                    }
                }
                break;
            case -3:
            case KEY_NUM4:
                option[optionStart]--;
                if (optionStart == 0) {
                    if (option[optionStart] < 0) {
                        option[optionStart] = 1;
                    }
                    if (option[optionStart] == 0) {
                        onlineReq.stop();
                        onlineReq.soundOn = false;
                    } else {
                        onlineReq.soundOn = true;
                    }
                } else if (optionStart == 1) {
                    if (option[optionStart] < 0) {
                        option[optionStart] = 2;
                    }
                } else if (optionStart == 2) {
                    if (option[optionStart] < 0) {
                        option[optionStart] = 1;
                    }
                } else if (optionStart == 3) {
                    if (option[optionStart] < 0) {
                        option[optionStart] = 1;
                    }
                    if (gameState != null) {
                        if (option[optionStart] == 1) {
                            gameState.paused();
                            gameState.collectHotspots();
                        }
                    }
                }
                break;
            case KEY_OK:
            case -7:
                optionStart = -1;
                // On confirm, the speed setting is applied and effect resources are dropped before
                // settingsIo(2) runs. Page 0 also releases assets.images[1].
                applySpeedSetting();
                if (gameState != null) {
                    if (option[3] == 0) {
                        gameState.ballImages = null;
                        gameState.charImages = null;
                        gameState.frameIndex = 0;
                        gameState.animTick = 0;
                        gameState.anchorX = 0;
                        gameState.anchorY = 0;
                    }
                }
                this.settingsIo(2);
                if (page == 0) {
                    assets.subIndex = -1;
                    assets.images[1] = null;
                } else if (page == 1) gameState.cursor.selectedIndex = -1;
                page = -1;
                break;
        }
    }

    /**
     * Wrapping below zero jumps to the start of the last page. For example, with 12 items and
     * amount 5, (11 / 5) * 5 = 10. With 0 items, -1 / 5 truncates to 0.
     */
    public void scrollUp(int amount) {
        if (checkSeed11 != GuardTable.values[11]) return;
        sliceFrom.scrollOffset -= amount;
        if (sliceFrom.scrollOffset < 0) {
            sliceFrom.scrollOffset = ((sliceFrom.itemCount - 1) / amount) * amount;
        }
    }

    /**
     * Moving past the last item wraps back to offset 0. For example, with 12 items, offset 10 + 5
     * = 15 resets to 0.
     */
    public void scrollDown(int amount) {
        if (checkC != GuardTable.values[13]) return;
        sliceFrom.scrollOffset += amount;
        if (sliceFrom.scrollOffset >= sliceFrom.itemCount) {
            sliceFrom.scrollOffset = 0;
        }
    }

    /**
     * The chosen slot is copied into qoutaTotal before optionStart is cleared to -1. Swapping
     * these two steps would lose the slot.
     */
    public void startGame() {
        if (checkB != GuardTable.values[12]) return;
        qoutaTotal = optionStart;
        optionStart = -1;
        assets.subIndex = -1;
        assets.reset();
        assets.visible = false;
        assets.headerData = new byte[1][];
        assets.dataTable = new int[1][];
        assets.sceneState = 0;
        firstRun = true;
        overlayVisible = true;
        // State 9 with firstRun and overlayVisible set to true starts a new game. enterGameplay
        // uses the same state with both flags false.
        setState(9);
        return;
    }

    /**
     * Three slots, 0 to 2. iconWidth selects the action: 0 starts a new game, 1 loads an existing
     * slot, and any other value takes the third path.
     */
    public void handleSelectKey(int iconWidth, int keyCode) {
        if (checkSeed10 != GuardTable.values[10]) return;
        switch (keyCode) {
            case -4:
            case KEY_NUM6:
                optionStart++;
                if (optionStart > 2) {
                    optionStart = 0;
                }
                break;
            case -3:
            case KEY_NUM4:
                optionStart--;
                if (optionStart < 0) {
                    optionStart = 2;
                }
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if (iconWidth == 0) {
                    if (isSlotUsed(optionStart)) {
                        // 已有 确认画面
                        showMessage(2, 120);
                    } else {
                        startGame();
                    }
                } else if (iconWidth == 1) {
                    if (isSlotUsed(optionStart)) {
                        qoutaTotal = optionStart;
                        // Each slot's record in menuData is 8 ints wide, and field 6 is read as a
                        // byte. Slot 2 reads index 22. A value of 1 blocks entry; values above 1
                        // become levelSelection.
                        if ((byte) menuData[6 + qoutaTotal * 8] == 1) {
                            showMessage(1, 71);
                        } else {
                            if ((byte) menuData[6 + qoutaTotal * 8] > 0) {
                                levelSelection = (byte) menuData[6 + qoutaTotal * 8];
                            } else {
                                levelSelection = 0;
                            }
                            enterGameplay();
                        }
                    } else {
                        showMessage(0, 43);
                    }
                } else {
                    if (isSlotUsed(optionStart)) {
                        showMessage(1, 42);
                    } else {
                        // dialogFlag 100 is set before the message so the dialog can tell this
                        // case apart.
                        dialogFlag = 100;
                        showMessage(1, 89);
                    }
                }
                break;
        }
    }

    public void enterGameplay() {
        if (checkB != GuardTable.values[12]) return;
        firstRun = false;
        overlayVisible = false;
        setState(9);
    }

    public void drawDialog() {
        if (checkSeed10 != GuardTable.values[10]) return;
        // Centers a 116 x 136 box. xPos - 2 is passed as the first argument of drawListPanel,
        // named yBias, which offsets the x position of the text.
        int xPos = (panelWidth - 116) / 2;
        int yPos = ((baseY - 136) / 2);
        drawPanel(60);
        drawCenteredText(sliceFrom.title, 0, yPos + 10, 0xffffff);
        // Shows 5 items per page, matching the step of 5 used by scrollUp and scrollDown.
        drawListPanel(xPos - 2, yPos - 12, 50, 5);

        drawImageAt(uiImages[11], centerX - 10, yPos + 136 - 15);
    }

    public void handleSettingsKey(int keyCode) {
        if (checkSeed11 != GuardTable.values[11]) return;
        switch (keyCode) {
            case -2:
            case KEY_NUM8:
                scrollDown(5);
                break;
            case -1:
            case KEY_NUM2:
                scrollUp(5);
                break;
            case KEY_OK:
            case -5:
            case KEY_NUM5:
                assets.forwarding = false;
                break;
        }
    }

    /**
     * itemCount is the page size and must be above zero, or the page arithmetic divides by zero.
     * Rows are 20 px apart.
     */
    public void drawPageList(int startX, int startY, int itemHeight, int itemCount, int yBias) {
        if (checkA != GuardTable.values[8]) return;

        final int denominator = itemCount;
        int numerator;
        numerator = sliceFrom.scrollOffset;

        int listEnd = numerator + itemCount;
        if (listEnd > sliceFrom.itemCount) {
            listEnd = sliceFrom.itemCount;
        }

        int drawOffset = 0;
        for (int i = numerator; i < listEnd; i++) {
            drawText(sliceFrom.itemNames[i], startX - 5, startY + 1 + drawOffset * 20 + itemHeight, 0xffffff);
            drawOffset++;
        }
        // 第 n 页
        int no = sliceFrom.itemCount / denominator;
        if (sliceFrom.itemCount % denominator > 0) {
            no++;
        }
        int page = (sliceFrom.scrollOffset + 1) / denominator;
        if ((sliceFrom.scrollOffset + 1) % denominator > 0) {
            page++;
        }

        // Two-item pages draw the counter 14 px higher.
        int yOffset = (denominator == 2) ? -14 : 0;
        // The counter draws the current page, then the 5 x 7 cell at x 50 of uiImages[1], then the
        // page total.
        drawNumber(uiImages[1], ((80 + 11) + startX + 5) - 15, -10 + startY + itemHeight + yOffset + yBias - 2, 5, 7, page, -1, -1);
        drawImageClipped(uiImages[1], 96 + startX + 5 - 15, -10 + startY + itemHeight + yOffset + yBias - 2, 50, 0, 5, 7);

        drawNumber(uiImages[1], (102 + startX + 5) - 15, -10 + startY + itemHeight + yOffset + yBias - 2, 5, 7, no, 1, -1);
        // Scroll arrows (sprite 6 up, 7 down) appear only when there is more than one page. With
        // two items per page, the up arrow is omitted.
        if (no > 1) {
            if (gameState != null && gameState.cursor != null && gameState.cursor.isLong) {
                drawSprite(6, centerX - 2, offsetY + 65 + 0 + 9);
                drawSprite(7, centerX - 2, offsetY + 147 + 0 + 9 + 15);
            } else {
                if (denominator != 2) {
                    drawSprite(6, centerX - 2, startY+44+0);
                }
                drawSprite(7, centerX - 2, startY+123+ 0+ 10+7+10);
            }
        }
    }

    public void drawItemPage(int startX, int startY, int itemHeight, int itemCount, int yBias, int type) {
        if (checkA != GuardTable.values[8]) return;

        final int denominator = itemCount;
        int numerator;
        numerator = sliceFrom.scrollOffset;

        int listEnd = numerator + itemCount;
        if (listEnd > sliceFrom.itemCount) {
            listEnd = sliceFrom.itemCount;
        }

        int drawOffset = 0;
        // Type 3 draws only the first item, centered in the highlight colour, and draws no page
        // counter.
        if (type == 3) {
            drawCenteredText(sliceFrom.itemNames[0], 0, startY + itemHeight, 0xf7ff63);
        } else {
            for (int i = numerator; i < listEnd; i++) {
                if (gameState.cursor.selectedIndex > -1) {
                    // In the list branch, text is drawn only when index 2 is in the window. It
                    // then shows item 0 and item 2 on two lines 18 px apart.
                    if (i != 0 && i == 2) {
                        drawText(sliceFrom.itemNames[0], startX + 10, startY + 1 + 0 + itemHeight, 0xffffff);
                        drawText(sliceFrom.itemNames[i], startX + 10, startY + 1 + 18 + itemHeight, 0xffffff);
                    }
                } else if (i != 0 && i == 2) {
                    drawText(sliceFrom.itemNames[0], startX + 10, startY + 1 + 0 + itemHeight, 0xffffff);
                    drawText(sliceFrom.itemNames[i], startX + 10, startY + 1 + 18 + itemHeight, 0xffffff);
                }

                drawOffset++;
            }
        }
        // 第 n 页
        int no = sliceFrom.itemCount / denominator;
        if (sliceFrom.itemCount % denominator > 0) {
            no++;
        }
        int page = (sliceFrom.scrollOffset + 1) / denominator;
        if ((sliceFrom.scrollOffset + 1) % denominator > 0) {
            page++;
        }

        int yOffset = (denominator == 2) ? -14 : 0;
        if (type == 2) {
            drawNumber(uiImages[1], 96 + startX, 9 + startY + itemHeight + yOffset + yBias - 13, 5, 7, page, -1, -1);

            drawImageClipped(uiImages[1], 101 + startX, 9 + startY + itemHeight + yOffset + yBias - 13, 50, 0, 5, 7);

            drawNumber(uiImages[1], 107 + startX, 9 + startY + itemHeight + yOffset + yBias - 13, 5, 7, no, 1, -1);
        } else if (type != 3) {
            drawNumber(uiImages[1], 96 + startX, 21 + startY + itemHeight + yOffset + yBias - 13, 5, 7, page, -1, -1);
            drawImageClipped(uiImages[1], 101 + startX, 21 + startY + itemHeight + yOffset + yBias - 13, 50, 0, 5, 7);
            drawNumber(uiImages[1], 107 + startX, 21 + startY + itemHeight + yOffset + yBias - 13, 5, 7, no, 1, -1);
        }
        if (no > 1) {
            if (gameState != null && gameState.cursor != null && gameState.cursor.isLong) {
                drawSprite(6, centerX - 2, offsetY + 65 + 0);
                drawSprite(7, centerX - 2, offsetY + 147 + 0);
            } else {
                if (denominator != 2) {
                    drawSprite(6, centerX - 2, startY+44+0);
                }
                drawSprite(7, centerX - 2, startY+itemHeight+28+ 0+ 12);
            }
        }
    }

    public void drawListPanel(int yBias, int startY, int itemHeight, int itemCount) {
        if (checkB != GuardTable.values[12]) return;
        final int denominator = itemCount;
        final int numerator = sliceFrom.scrollOffset;

        int listEnd = numerator + itemCount;
        if (listEnd > sliceFrom.itemCount) {
            listEnd = sliceFrom.itemCount;
        }

        int drawOffset = 0;
        for (int i = numerator; i < listEnd; i++) {

            // Text colour depends on whether a game state exists.
            if (gameState != null) {
                drawText(sliceFrom.itemNames[i],yBias+10, startY+1+drawOffset*20+itemHeight, 0xffffff);
            } else {
                 drawText(sliceFrom.itemNames[i], yBias + 10, startY + 1 + drawOffset * 20 + itemHeight, 0xc6be8c);
            }
            drawOffset++;
        }
        // 第 n 页
        int no = sliceFrom.itemCount / denominator;
        if (sliceFrom.itemCount % denominator > 0) {
            no++;
        }
        int page = (sliceFrom.scrollOffset + 1) / denominator;
        if ((sliceFrom.scrollOffset + 1) % denominator > 0) {
            page++;
        }

        int yOffset = (denominator == 2) ? -14 : 0;
        drawNumber(uiImages[1], ((80 + 11) + yBias + 5) + 8, -10 + startY + itemHeight + yOffset, 5, 7, page, -1, -1);
        drawImageClipped(uiImages[1], 96 + yBias + 5 + 8, -10 + startY + itemHeight + yOffset, 50, 0, 5, 7);
        drawNumber(uiImages[1], (102 + yBias + 5) + 8, -10 + startY + itemHeight + yOffset, 5, 7, no, 1, -1);
        if (no > 1) {
            if (gameState != null && gameState.cursor != null && gameState.cursor.isLong) {
                drawSprite(6, centerX - 2, offsetY + 30); // Draw up arrow
                drawSprite(7, centerX - 2, offsetY + 112 + 18); // Draw down arrow
            } else if (denominator != 2) {
                drawSprite(6, centerX - 2, 44+startY);
                drawSprite(7, centerX - 2, 123+startY+ 18+ 10);
            } else {
                drawSprite(7, centerX - 2, 123+startY+ 18);
            }
        }
    }

    /**
     * Rows are 28 px apart, and the row at cursor2 uses color[0]. icons must hold at least 7
     * entries: indexes 2 and 3 for the on/off settings, 4 to 6 for speed.
     */
    public void drawOptionsMenu(Image[] icons, int baseX, int baseY, int cursor2) {
        if (checkB != GuardTable.values[12]) return;
        int[] color = new int[2];
        color[1] = 0xF3FFCC;
        color[0] = 0xFFC756;

        for (int i = 0; i < colNames.length; i++) {
            int j = 0;
            j = (i == cursor2) ? 0 : 1;
            drawText(colNames[i], 10 + baseX - 5, 39 + baseY + i * 28 - 3 + 10, color[j]);

            drawSprite(8, 60 + baseX + 8 + 5, 41 + baseY + i * 28 - 1 + 10);
            drawSprite(9, 100 + baseX + 8 + 5, 41 + baseY + i * 28 - 1 + 10);
        }
        drawImageAt(icons[2 + this.option[0]], 77 + baseX + 8 + 5, 41 + baseY + 0 - 3 + 10);
        drawImageAt(icons[4 + this.option[1]], 74 + baseX + 4 + 5, 41 + baseY + 28 - 3 + 10);
        drawImageAt(icons[2 + this.option[2]], 77 + baseX + 8 + 5, 41 + baseY + 56 - 3 + 10);
        drawImageAt(icons[2 + this.option[3]], 77 + baseX + 8 + 5, 41 + baseY + 84 - 3 + 10);
    }

    /**
     * Each call adds 2 ticks. A 6-tick frame therefore lasts 3 calls.
     */
    public void advanceFrame() {
        if (checkC != GuardTable.values[13]) return;
        animTick += 2;
        if (animTick >= frameDurations[animIndex]) {
            animTick = 0;
            animIndex++;
            if (animIndex >= animCount) {
                // Passing the last frame ends the animation and frees its data.
                releaseResources();
            } else if (animTick >= frameDurations[animIndex]) {
                advanceFrame();
            }
        }
    }

    public void releaseResources() {
        if (checkB != GuardTable.values[12]) return;
        int i = 0;
        setCursor(i, 0);

        // Modes 1 and 2 clear the game state. Mode -2 returns to state 9 as a new game.
        if (mode > 0 && mode < 3) {
            gameState.clearState();
        } else if (mode == -2) {
            firstRun = true;
            overlayVisible = true;
            setState(9);
        }

        frameDurations = null;
        charTiles = null;
        // mode -1 marks that no animation is loaded.
        mode = -1;
        loaded3 = false;
        slotIndex = null;
        levelCounts = null;
        effects = null;
        // faceNames must be non-null and hold at least 82 entries. Only the entries are cleared;
        // the array itself is kept.
        for (i = 0; i < 82; i++) {
            faceNames[i] = null;
        }
        System.gc();
    }
}
