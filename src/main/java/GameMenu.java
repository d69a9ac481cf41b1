/*
 * Runs the title and main menu screen on top of GameCanvas, which owns drawing, dialogs, save
 * slots and resource loading. Input arrives through onKeyPressed and drawing through draw, and
 * both branch on the same state: loaded separates the title prompt from the menu, menuIndex picks
 * one of the six menuItems, and subIndex is -1 on the list and 0 or more inside the chosen entry.
 * When the canvas has a dialog open (promptChoice 0 or above) and no action is pending, keys go to
 * dialog handling instead. forwarding sends keys to the settings handler and draws its dialog on
 * top. The other methods draw framed boxes from images[0] and load int tables from resources.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu implements Drawable
{
    /**
     * Canvas that owns drawing, dialogs and saves; the constructor reads itemTable from it, so
     * view must be fully set up first.
     */
    GameCanvas view;
    GameData itemTable;
    GameCanvas settings = null;
    /**
     * images[0] holds the box, frame and button pieces used by draw and the drawing helpers, and
     * images[1] goes to drawOptionsMenu; this class only ever sets these to null.
     */
    Image[][] images;
    /**
     * False while the title prompt shows; the first key press after that sets it through init.
     */
    boolean loaded = false;
    boolean visible = true;
    boolean forwarding = false;
    boolean highlight = false;
    int highlightLevel = 0;
    int highlightColor = 0;
    int menuIndex = 0;
    /**
     * -1 shows the menu list; 0 to 9 shows the page of the chosen entry, and the about entry uses
     * 0 to 2 for its three pages.
     */
    int subIndex = -1;
    int pendingState;
    /**
     * While 0 or more, keys take the menu path even when a dialog is open.
     */
    int pendingAction = -1;
    String[] menuItems = {
        "游戏开始", "游戏继续", "游戏说明",
        "游戏设定", "游戏关于", "游戏结束"
    };
    /**
     * Each table array has one element, so loadData and loadAltData accept only slot 0.
     */
    byte[][] headerData;
    int[][] dataTable;
    byte[][] altHeaderData;
    int[][] altDataTable;
    Image[][] altImages;
    int sceneState = 0;
    int counter = 0;
    private int cursorOffset;
    private String[] labels;
    /**
     * checkA gates onKeyPressed, onKeyRepeated, tick, draw, updateHighlight, the three box drawers
     * and loadData against GuardTable.values[18]; checkB gates release, init, onKeyReleased,
     * loadAltData and releaseData against values[19]. A mismatch makes those methods return at
     * once.
     */
    public static int checkA = 22488;
    public static int checkB = 14688;
    
    /**
     * Only sizes the image and table arrays; their contents are filled later.
     */
    GameMenu(GameCanvas view)
    {
        this.view = view;
        itemTable = this.view.itemTable;
        images = new Image[3][];
        altImages = new Image[2][];
        headerData = new byte[1][];
        dataTable = new int[1][];
        altHeaderData = new byte[1][];
        altDataTable = new int[1][];
    }
    
    public void release()
    {
        // Every method does nothing unless its check value matches the shared guard table
        if (checkB != GuardTable.values[19])
            return;
        // Drops the menu's image references before asking the canvas to release its own images.
        images = null;
        altImages = null;
        view.releaseImages();
    }
    
    @Override
    public void onKeyPressed(int keyCode)
    {
        if (checkA != GuardTable.values[18])
            return;
        // This toggle runs before the busy check, so it works even while the canvas is busy.
        if (view.debugMode && keyCode == GameCanvas.KEY_NUM6)
        {
            view.gcRequested = !view.gcRequested;
        }
        if (view.busy)
            return;
        // While forwarding, every key goes to the settings handler and the menu state stays
        // unchanged.
        if (forwarding)
        {
            view.handleSettingsKey(keyCode);
            return;
        }
        // A promptChoice of -1 means no dialog is open.
        if (pendingAction >= 0 || view.promptChoice <= -1)
        {
            if (loaded)
            {
                // Below 0 is the menu list; 0 to 9 is inside an entry.
                if (subIndex < 0)
                    switch (keyCode)
                    {
                        case GameCanvas.KEY_DOWN:
                        case GameCanvas.KEY_NUM8:
                            // Wraps around: down from the last entry (5) goes to 0, and up from 0
                            // goes to 5.
                            menuIndex++;
                            if (menuIndex > menuItems.length - 1)
                                menuIndex = 0;
                            // Reset on every move; -1 is below 4, so any move turns highlight on,
                            // and updateHighlight then gives 3355443 * -1.
                            highlightLevel = -1;
                            if (highlightLevel < 4 && !highlight)
                                highlight = true;
                            break;
                        case GameCanvas.KEY_UP:
                        case GameCanvas.KEY_NUM2:
                            menuIndex--;
                            if (menuIndex < 0)
                                menuIndex = menuItems.length - 1;
                            highlightLevel = -1;
                            if (highlightLevel < 4 && !highlight)
                                highlight = true;
                            break;
                        case GameCanvas.KEY_SOFT_LEFT:
                        case GameCanvas.KEY_FIRE:
                        case GameCanvas.KEY_NUM5:
                            // Each entry opens its page at subIndex 0 and resets the canvas cursor
                            // lastIndex: entries 0 and 1 reload the slot list, entry 2 loads data
                            // set 22, entry 3 clears images[1] and reloads it through the canvas,
                            // entry 4 only opens its page, and entry 5 calls exitGame instead.
                            switch (menuIndex)
                            {
                                case 0:
                                    subIndex = 0;
                                    view.lastIndex = 0;
                                    view.restoreSlots();
                                    break;
                                case 1:
                                    subIndex = 0;
                                    view.lastIndex = 0;
                                    view.restoreSlots();
                                    break;
                                case 2:
                                    subIndex = 0;
                                    view.loadData(22, subIndex, 0, 0);
                                    view.lastIndex = 0;
                                    view.loadedIndex = 0;
                                    break;
                                case 3:
                                    images[1] = null;
                                    view.loadImages(11, "u/i_7.ida", 1, 0);
                                    subIndex = 0;
                                    view.lastIndex = 0;
                                    view.loadedIndex = 0;
                                    break;
                                case 4:
                                    subIndex = 0;
                                    view.lastIndex = 0;
                                    break;
                                case 5:
                                    view.midlet.exitGame();
                                    break;
                            }
                            break;
                    }
                else if (subIndex < 10)
                {
                    // Inside a page, keys go to the canvas handler for that entry; only the about
                    // page (4) moves subIndex itself, cycling through 0, 1 and 2.
                    switch (menuIndex)
                    {
                        case 0:
                            view.handleSelectKey(0, keyCode);
                            break;
                        case 1:
                            view.handleSelectKey(1, keyCode);
                            break;
                        case 2:
                            view.handleMenuKey(keyCode);
                            break;
                        case 3:
                            view.handleOptionKey(keyCode);
                            break;
                        case 4:
                            switch (keyCode)
                            {
                                case GameCanvas.KEY_DOWN:
                                case GameCanvas.KEY_NUM8:
                                    subIndex++;
                                    if (subIndex > 2)
                                        subIndex = 0;
                                    break;
                                case GameCanvas.KEY_UP:
                                case GameCanvas.KEY_NUM2:
                                    subIndex--;
                                    if (subIndex < 0)
                                        subIndex = 2;
                                    break;
                            }
                            break;
                    }
                    // Checked after the handler has run, so OK or the right soft key always
                    // returns to the list, whatever the handler did with the key.
                    if (keyCode == GameCanvas.KEY_OK || keyCode == GameCanvas.KEY_SOFT_RIGHT)
                        subIndex = -1;
                }
            }
            else
            {
                // First key on the title screen: the cursor starts on entry 1 when saves exist and
                // on entry 0 otherwise, then init loads the menu resources.
                if (view.hasSaves())
                    menuIndex = 1;
                else
                    menuIndex = 0;
                this.init();
                loaded = true;
            }
        }
        else
        {
            // From here on a dialog is open (promptChoice >= 0) and no action is pending. Cursor 0
            // closes on confirm or back.
            if (view.promptChoice == 0)
            {
                // Confirm or back closes this dialog; before the menu has loaded, only a dialog
                // whose first message line is that literal can be closed.
                if (keyCode == GameCanvas.KEY_OK || keyCode == GameCanvas.KEY_FIRE || keyCode == GameCanvas.KEY_NUM5 || keyCode == GameCanvas.KEY_SOFT_LEFT || keyCode == GameCanvas.KEY_SOFT_RIGHT)
                    if (loaded)
                        view.promptChoice = -1;
                    else if (view.messageLines[0] == "储存空间")
                        view.promptChoice = -1;
            }
            else if (keyCode == GameCanvas.KEY_LEFT || keyCode == GameCanvas.KEY_NUM4)
                view.flipMode();
            else if (keyCode == GameCanvas.KEY_RIGHT || keyCode == GameCanvas.KEY_NUM6)
                view.flipPage();
            else if (keyCode == GameCanvas.KEY_FIRE || keyCode == GameCanvas.KEY_NUM5 || keyCode == GameCanvas.KEY_SOFT_LEFT)
            {
                if (loaded)
                {
                    // promptChoice 1 confirms: entry 0 starts a new game with levelSelection 0,
                    // entry 1 continues with levelSelection 2, and other entries just close the
                    // dialog.
                    if (view.promptChoice == 1)
                    {
                        switch (menuIndex)
                        {
                            case 0:
                                view.levelSelection = 0;
                                view.startGame();
                                break;
                            case 1:
                                view.levelSelection = 2;
                                view.enterGameplay();
                                break;
                        }
                        // If promptChoice is 0 after the game start, that dialog stays open; any
                        // other value is closed.
                        if (view.promptChoice != 0)
                            view.promptChoice = -1;
                        view.dialogFlag = -1;
                    }
                    else if (view.promptChoice == 2)
                    {
                        // promptChoice 2 closes the dialog without starting anything.
                        if (menuIndex == 1)
                            view.promptChoice = -1;
                        view.promptChoice = -1;
                        view.dialogFlag = -1;
                    }
                }
            }
            else if (keyCode == GameCanvas.KEY_OK || keyCode == GameCanvas.KEY_SOFT_RIGHT)
                view.promptChoice = -1;
        }
    }
    
    /**
     * Marks the menu loaded and has the canvas load the menu resources; reached from the first key
     * press on the title screen.
     */
    public void init()
    {
        if (checkB != GuardTable.values[19])
            return;
        loaded = true;
        view.loadResources();
    }
    
    @Override
    public void onKeyRepeated(int keyCode)
    {
        if (checkA != GuardTable.values[18])
            return;
    }

    @Override
    public void onKeyReleased(int keyCode)
    {
        if (checkB != GuardTable.values[19])
            return;
    }
    
    @Override
    public void tick()
    {
        if (checkA != GuardTable.values[18])
            return;
    }
    
    @Override
    public void draw()
    {
        if (checkA != GuardTable.values[18])
            return;
        // The background is drawn first in both states, so images[0] must be filled before the
        // first draw.
        view.drawImageAt(images[0][13], 0, 0);
        if (!loaded)
        {
            view.setCursor(0, 0);
            // Blinking prompt on the title screen
            if (GameCanvas.frameCounter % 6 > 3)
            {
                // frameCounter % 6 is above 3 only on 4 and 5, so the prompt shows for two frames
                // out of every six.
                view.drawImageAt(images[0][11], view.centerX - images[0][11].getWidth() / 2, view.baseY - 70);
            }
        }
        else
        {
            // 84 is the width drawButton gives 10 columns (8 * 10 + 4), so left centres the
            // button. Example: panelWidth 240 gives left 78, and baseY 320 gives top (160 - 21) *
            // 2 + 5 = 283.
            int left = (view.panelWidth - 84) / 2;
            int top = (view.baseY / 2 - 21) * 2 + 5;
            if (subIndex < 0)
            {
                view.setCursor(2, 2);
                // The 13-pixel upward shift is undone after the label; the two translate calls
                // must stay paired or all later drawing is offset.
                view.gfx.translate(0, -13);
                drawButton(left, top - 4, 10, 22);
                // Recomputed every frame so the label is drawn in the current highlightColor.
                updateHighlight();
                view.drawRightText(menuItems[menuIndex], 0, top + 2 - 1, highlightColor);
                view.gfx.translate(0, 13);
            }
            if (subIndex > -1)
            {
                // 116 centres the panel; drawFrame with 13 columns and 16 rows is 135 wide and 170
                // tall, placed 5 left of panelX and 11 above panelY.
                int panelX = (view.panelWidth - 116) / 2 - 5;
                int panelY = (view.baseY - 136) / 2;
                drawFrame(panelX - 5, panelY - 11, 13, 16);
                // Only subIndex 0 to 9 has content; higher values leave the frame empty.
                if (subIndex < 10)
                {
                    view.drawImageAt(view.uiImages[11], view.centerX + 25, panelY + 140 + 3);
                    view.drawRightText(menuItems[menuIndex], 0, panelY + 8 - 11, 16777215);
                    switch (menuIndex)
                    {
                        case 0:
                        case 1:
                            view.setCursor(2, 2);
                            view.drawSlotDetail(view.lastIndex);
                            break;
                        case 2:
                            view.setCursor(0, 2);
                            view.drawImageAt(view.uiImages[2], 16 + panelX - 2 - 7, 26 + panelY - 5);
                            view.drawImageAt(view.uiImages[3], 107 + panelX - 2 + 10, 26 + panelY - 5);
                            view.drawRightText(itemTable.title, 0, panelY + 24 - 5, 14930310);
                            view.drawListPanel(panelX + 5, panelY - 5, 50, 5);
                            break;
                        case 3:
                            view.setCursor(0, 2);
                            view.drawOptionsMenu(images[1], panelX + 2, panelY - 9 - 8, view.lastIndex);
                            break;
                        case 4:
                            // Rebuilt on every draw, with one string array per about page.
                            String[][] aboutLines = new String[][]
                            {
                                new String [] {"[发行商]", "示例发行商", "数码娱乐集团", "网址：", "www.publisher", ".example"},
                                new String [] {"[开发商]", "示例开发商", "互动娱乐部", "示例工作室", "出品"},
                                new String [] {"网址：", "www.developer.example", "客服邮箱：", "support@developer.example", "客服电话：", "000-00000000"},
                            };
                            view.gfx.setColor(16777215);
                            // subIndex is kept in 0 to 2 by onKeyPressed, matching the three rows of
                            // aboutLines.
                            for (int line = 0; line < aboutLines[subIndex].length; ++line)
                            {
                                view.gfx.drawString(aboutLines[subIndex][line], view.screenWidth / 2, panelY + line * 18 + 33, Graphics.HCENTER | Graphics.TOP);
                            }
                            // Page 2 draws sprite 6 near the top, page 0 draws sprite 7 near the
                            // bottom, and page 1 draws both.
                            if (subIndex == 2)
                            {
                                view.drawSprite(6, view.centerX - 2, panelY + 24);
                            }
                            else if (subIndex == 0)
                            {
                                view.drawSprite(7, view.centerX - 2, panelY + 127 + 18);
                            }
                            else
                            {
                                view.drawSprite(6, view.centerX - 2, panelY + 24);
                                view.drawSprite(7, view.centerX - 2, panelY + 127 + 18);
                            }
                    }
                }
            }
        }
        // Drawn last so the settings dialog covers the menu.
        if (forwarding)
            view.drawDialog();
    }

    public void updateHighlight()
    {
        if (checkA != GuardTable.values[18])
            return;
        // With highlight on, the colour scales with highlightLevel (level 2 gives 6710886); with
        // it off the colour is white, 16777215.
        if (highlight)
            highlightColor = 3355443 * highlightLevel;
        else
            highlightColor = 16777215;
    }
    
    public void drawPanel(String text, int x, int y, int cols, int rows)
    {
        if (checkA != GuardTable.values[18])
            return;
        // The box is 10 * cols + 5 wide and 11 * rows - 6 tall, so 13 by 16 gives 135 by 170. A
        // 112 by 15 title bar sits inside it, and corner images 3, 4, 6 and 5 go top-left,
        // top-right, bottom-right and bottom-left.
        view.fillRectAt(x, y, 10 * cols + 5, 11 * rows - 6, 6422528);
        view.drawRectAt(x, y, 10 * cols + 5, 11 * rows - 6, 16548679);
        view.fillRectAt(x + 15 - 3, y + 6, 112, 15, 1877411);
        view.drawRectAt(x + 15 - 3, y + 6, 112, 15, 27480);
        view.drawImageAt(images[0][3], x - 1, y - 1);
        view.drawImageAt(images[0][4], x + 10 * cols - 6, y - 1);
        view.drawImageAt(images[0][6], x + 10 * cols - 6, y + 10 * rows - 4);
        view.drawImageAt(images[0][5], x - 1, y + 10 * rows - 4);
        view.drawRightText(text, 0, y + 8, 16777215);
    }
    
    public void drawFrame(int x, int y, int cols, int rows)
    {
        if (checkA != GuardTable.values[18])
            return;
        // Same box as drawPanel, but with a 96 by 20 header band and no text, and the bottom
        // corners sit 3 pixels lower.
        view.fillRectAt(x, y, 10 * cols + 5, 11 * rows - 6, 6422528);
        view.drawRectAt(x, y, 10 * cols + 5, 11 * rows - 6, 16548679);
        view.fillRectAt(x + 15, y + 5, 96, 20, 10952325);
        view.drawRectAt(x + 15, y + 5, 96, 20, 7012453);
        // Four copies of images[0][2] go 3 pixels apart in two rows 5 pixels apart: the left group
        // runs right from x + 16, and the right group runs left from x + 116.
        for (int i = 0; i < 4; ++i)
        {
            view.drawImageAt(images[0][2], x + i * 3 + 16, y + 6);
            view.drawImageAt(images[0][2], x + i * 3 + 16, y + 11);
            view.drawImageAt(images[0][2], x + 86 - i * 3 + 30, y + 6);
            view.drawImageAt(images[0][2], x + 86 - i * 3 + 30, y + 11);
        }
        view.drawImageAt(images[0][3], x - 1, y - 1);
        view.drawImageAt(images[0][4], x + 10 * cols - 6, y - 1);
        view.drawImageAt(images[0][6], x + 10 * cols - 6, y + 10 * rows - 1);
        view.drawImageAt(images[0][5], x - 1, y + 10 * rows - 1);
    }
    
    public void drawButton(int x, int y, int cols, int height)
    {
        if (checkA != GuardTable.values[18])
            return;
        // The body is 8 * cols + 4 wide and height + 2 tall; images 0 and 1 cap the left and right
        // ends, and images 7 and 8 sit above and below the middle at x + 4 * cols - 3.
        view.fillRectAt(x, y, 8 * cols + 4, height + 2, 6422528);
        view.drawRectAt(x, y, 8 * cols + 4, height + 2, 16548679);
        view.drawImageAt(images[0][0], x - 16, y - 3);
        view.drawImageAt(images[0][1], x + 7 * cols + 4, y - 3);
        view.drawImageAt(images[0][7], x + 4 * cols - 3, y - 8);
        view.drawImageAt(images[0][8], x + 4 * cols - 3, y + 26);
    }
    
    // Reads a 3-byte header followed by big-endian ints from "/dat" + name
    public void loadData(String name, int slot)
    {
        if (checkA != GuardTable.values[18])
            return;
        InputStream stream = null;
        try
        {
            stream = this.getClass().getResourceAsStream("/dat" + name);
            // slot indexes the one-element arrays; releaseData sets them to null, so loads belong
            // before it.
            headerData[slot] = new byte[3];
            // available() is taken as the full resource length, and the body is everything after
            // the 3 header bytes. Example: an 11-byte resource gives 8 body bytes and 2 ints;
            // bytes past a multiple of 4 are read but not converted.
            byte[] body = new byte[stream.available() - 3];
            stream.read(headerData[slot], 0, 3);
            new DataInputStream(stream).readFully(body, 0, body.length);
            dataTable[slot] = new int[body.length / 4];
            for (int idx = 0, offset = 0; idx < body.length / 4; ++idx)
            {
                dataTable[slot][idx] = ByteUtil.readInt(body, offset);
                offset += 4;
            }
            stream.close();
            // Cleared after a normal close so the finally block closes only a stream left open by
            // an exception.
            stream = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (Exception ignored) { }
        }
        // Runs after every load, failed ones included.
        System.gc();
    }

    public void loadAltData(String name, int slot)
    {
        // Same format and steps as loadData, but fills the alt arrays and is gated by checkB.
        if (checkB != GuardTable.values[19])
            return;
        InputStream stream = null;
        try
        {
            stream = this.getClass().getResourceAsStream("/dat" + name);
            altHeaderData[slot] = new byte[3];
            byte[] body = new byte[stream.available() - 3];
            stream.read(altHeaderData[slot], 0, 3);
            new DataInputStream(stream).readFully(body, 0, body.length);
            altDataTable[slot] = new int[body.length / 4];
            for (int idx = 0, offset = 0; idx < body.length / 4; ++idx)
            {
                altDataTable[slot][idx] = ByteUtil.readInt(body, offset);
                offset += 4;
            }
            stream.close();
            stream = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (Exception ignored) { }
        }
        System.gc();
    }

    public void releaseData()
    {
        if (checkB != GuardTable.values[19])
            return;
        // Drops every table and altImages; images stays until release.
        headerData = null;
        dataTable = null;
        altHeaderData = null;
        altDataTable = null;
        altImages = null;
    }
}
