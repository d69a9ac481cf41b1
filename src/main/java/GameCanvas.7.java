import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method first compares one of the static check fields with a GuardTable entry. On a
 * mismatch it does nothing and returns 0 or null. The static block at the end sets those fields,
 * so changing either side silences the matching methods.
 */
public class GameCanvas extends Canvas implements Runnable {

    Image image;
    Image cornerImage;
    static int[] cursorPos;
    boolean dirty;
    long frameStart = 0L;
    byte cycle = 0;
    int counter = 0;
    int tick = 0;
    int[] table;
    int[] buffer = null;
    Image[] extraImages;
    public static final int NONE = -5;
    int screenWidth;
    int screenHeight;
    int boxLeft;
    int boxTop;
    int lineCount;
    int centerX;
    int centerY;
    int panelWidth;
    int baseY;
    Graphics gfx;
    MoApp midlet;
    GameScreen gameState;
    GameData itemTable;
    byte[] levelCounts;
    byte[] faceFlags;
    int[] slotIndex;
    int animTick;
    int animIndex;
    int mode;
    Actor[] effects;
    public boolean loaded3 = false;
    String[] faceNames;
    int dotCounter = 0;
    byte difficulty;
    char[][][] charTiles;
    int[] frameDurations;
    public static int checkA;
    public static int checkSeed9;
    public static int checkSeed10;
    public static int checkSeed11;
    public static int checkB;
    public static int checkC;


    public void drawTypeIcon(int x, int y) {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        // 12 × 12 cells in a strip. Kinds 1, 2, 5, 3 and 8 take columns 0, 12, 24, 36 and 48. Kind
        // 6 comes from a different image, and other kinds draw nothing.
        switch (this.itemTable.kinds[2]) {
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
        // The header is 60 high and sits directly above baseY. Example: panelWidth 176 with top
        // under 233 gives width 169 and a frame 176 wide.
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
        final int n = 0;
        int b2 = -1;
        byte b3 = -1;
        this.setCursor(0, 0);
        this.drawHeader();
        if (this.mode > -1 || this.gameState.talking) {
            // A face flag of 0 puts the name tab at the left. Otherwise it is right-aligned at
            // panelWidth - 104. Index 4 with slot 7 is always forced left.
            b2 = this.slotIndex[this.animIndex];
            if (b2 > -1) {
                b3 = this.faceFlags[b2];
            }
            if (this.animIndex == 4 && b2 == 7) {
                b3 = 0;
            }
        }
        if (this.mode > -1 || this.gameState.talking) {
            if (b3 != 0) {
                bx = this.panelWidth - 104;
                this.drawFrame(bx, this.baseY - 60 - 22 + n, 104, 23, 1840384, 11706488, 6110249);
            }
            else {
                this.drawFrame(0, this.baseY - 60 - 22 + n, 104, 23, 1840384, 11706488, 6110249);
            }
        }
        this.drawChars(this.charTiles[this.animIndex][this.animTick], 17, this.baseY - 55 + n, 16777215);
        // The second text row is drawn only when the next frame exists within frameDurations for
        // this index.
        if (this.animTick + 1 < this.frameDurations[this.animIndex]) {
            this.drawChars(this.charTiles[this.animIndex][this.animTick + 1], 17, this.baseY - 35 + n, 16777215);
        }
        if (this.mode > -1 || this.gameState.talking) {
            if (b2 > -1) {
                String word = "";
                // Slot 23 and a face flag of 0 both use a fixed name instead of faceNames.
                if (b2 == 23) {
                    word = "哈里斯";
                }
                else {
                    word = this.faceNames[b2];
                }
                if (b3 == 0) {
                    word = "利安";
                    // drawRightText adds centerX. If centerX is half of panelWidth, this centres
                    // the name over the 104-wide tab. Example: panelWidth 176, bx 0 gives -34 + 88
                    // = 54.
                    this.drawRightText(word, bx + (-this.panelWidth + 104) / 2 + 2, this.baseY - 62 - 14 + n - 1, 16758272);
                }
                else {
                    this.drawRightText(word, bx + (-this.panelWidth + 104) / 2 + 2, this.baseY - 62 - 14 + n - 1, 16758272);
                }
            }
            else {
                this.drawRightText("居民", bx + (-this.panelWidth + 104) / 2 + 2, this.baseY - 62 - 14 + n - 1, 16758272);
            }
            if (this.effects[this.animIndex] != null) {
                this.gameState.drawActorIcon(this.effects[this.animIndex], this.levelCounts[this.animIndex]);
            }
        }
        this.drawImageAt(this.cornerImage, this.panelWidth - 38, this.baseY - 15);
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
        // Whole seconds since markStartTime, truncated.
        this.tick = (int)((System.currentTimeMillis() - this.frameStart) / 1000L);
    }

    public int levelColor(int index) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return 0;
        }
        // -1 is treated as index 22.
        if (index == -1) {
            index = 22;
        }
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

    public int levelValue(final int type) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return 0;
        }
        // Counts above 1 become multiples of 20 (2 → 40, 3 → 60), and levelColor maps those to
        // colours. A count of 0 or 1 falls back to the tier from indexToTier.
        if (this.itemTable.counts[type] <= 1) {
            return this.indexToTier(type);
        }
        return this.itemTable.counts[type] * 20;
    }

    public int indexToTier(final int type) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return 0;
        }
        // 20 is tested before the 2–21 range, so it yields 1, not 0. Indexes outside every range
        // (0, 1, negatives, above 181) yield -1.
        if (type == 20) {
            return 1;
        }
        if (type >= 2 && type <= 21) {
            return 0;
        }
        if (type >= 54 && type <= 85) {
            return 4;
        }
        if (type >= 22 && type <= 53) {
            return 5;
        }
        if (type >= 86 && type <= 117) {
            return 6;
        }
        if (type >= 118 && type <= 149) {
            return 7;
        }
        if (type >= 150 && type <= 181) {
            return 9;
        }
        return -1;
    }

    public void drawProgress(final int n) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        String chars = "";
        switch (n) {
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

        switch (n) {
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

    public void drawInfoBox(final String s, final String s2, final String s3) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return;
        }
        int diff;
        // The box grows with the number of non-empty lines, and diff moves the text block to stay
        // centred. Any line after the first that is non-empty gets the taller box. None of the
        // strings may be null.
        if (s3.length() == 0 && s2.length() == 0) {
            diff = 24;
            this.drawFrame(this.centerX - 59, this.centerY - 15, 118, 30, 1840384, 11706488, 0);
        }
        else if (s3.length() == 0) {
            diff = 16;
            this.drawFrame(this.centerX - 59, this.centerY - 22, 118, 44, 1840384, 11706488, 0);
        }
        else {
            this.drawFrame(this.centerX - 59, this.centerY - 32, 118, 64, 1840384, 11706488, 0);
            diff = 8;
        }
        this.drawRightText(s, 0, this.centerY - 30 + diff, 14989912);
        this.drawRightText(s2, 0, this.centerY - 15 + diff, 14989912);
        this.drawRightText(s3, 0, this.centerY + diff, 14989912);
    }

    public void fillScreen(final int color) {
        if (GameCanvas.checkSeed10 != GuardTable.values[10]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    public void fillMargins(final int n) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(n);
        // Fills the left, right and top areas outside the panel. Below the panel, lineCount
        // single-pixel rows are drawn from boxTop + baseY.
        this.gfx.fillRect(0, 0, this.boxLeft, this.screenHeight);
        this.gfx.fillRect(this.boxLeft + this.panelWidth, 0, this.screenWidth - this.boxLeft - this.panelWidth, this.screenHeight);
        this.gfx.fillRect(0, 0, this.screenWidth, this.boxTop);
        for (int i = 0; i < this.lineCount; ++i) {
            this.gfx.drawLine(0, this.boxTop + this.baseY + i, this.screenWidth, this.boxTop + this.baseY + i);
        }
    }

    public void drawText(final String str, final int n, final int n2, final int color) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(color);
        // Anchor 20 is TOP | LEFT. The y shift of -4 + 2 is shared by the text and char helpers,
        // except drawClippedText, which uses -1 + 2.
        this.gfx.drawString(str, n + this.boxLeft - 1, n2 + this.boxTop - 4 + 2, 20);
    }

    public void drawRightText(final String str, final int n, final int n2, final int color) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        this.gfx.setColor(color);
        // Anchor 17 is TOP | HCENTER, and n is an offset from centerX.
        this.gfx.drawString(str, n + this.boxLeft + this.centerX - 1, n2 + this.boxTop - 4 + 2, 17);
    }

    public void drawClippedText(final String str, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int color) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        this.gfx.setColor(color);
        // The clip is left in place after this call, so later draws stay clipped until something
        // resets it.
        this.gfx.setClip(n3 + this.boxLeft, n4 + this.boxTop, n5, n6);
        this.gfx.drawString(str, n + this.boxLeft - 1, n2 + this.boxTop - 1 + 2, 20);
    }

    public void drawChars(final char[] data, final int n, final int n2, final int color) {
        if (GameCanvas.checkA != GuardTable.values[8]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.drawChars(data, 0, data.length, n + this.boxLeft - 1, n2 + this.boxTop - 4 + 2, 20);
    }

    public void drawRightChars(final char[] data, final int n, final int n2, final int color) {
        if (GameCanvas.checkA != GuardTable.values[8]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.drawChars(data, 0, data.length, n + this.boxLeft + this.centerX - 1, n2 + this.boxTop - 4 + 2, 17);
    }

    public void fillRectAt(final int n, final int n2, final int n3, final int n4, final int color) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.fillRect(n + this.boxLeft, n2 + this.boxTop, n3, n4);
    }

    public void fillRectRaw(final int n, final int n2, final int n3, final int n4, final int color, final Graphics graphics) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.fillRect(n, n2, n3, n4);
    }

    public void fillRoundRectAt(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int color) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.fillRoundRect(n + this.boxLeft, n2 + this.boxTop, n3, n4, n5, n6);
    }

    public void drawRectAt(final int n, final int n2, final int n3, final int n4, final int color) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        this.gfx.setColor(color);
        // drawRect covers width + 1 by height + 1 pixels, so 1 is subtracted to keep the outline
        // inside n3 × n4.
        this.gfx.drawRect(n + this.boxLeft, n2 + this.boxTop, n3 - 1, n4 - 1);
    }

    public void drawRoundRectAt(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int color) {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.drawRoundRect(n + this.boxLeft, n2 + this.boxTop, n3 - 1, n4 - 1, n5, n6);
    }

    public void drawLineAt(final int n, final int n2, final int n3, final int n4, final int color) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.drawLine(n + this.boxLeft, n2 + this.boxTop, n3 + this.boxLeft, n4 + this.boxTop);
    }

    public void drawImageAt(final Image image, final int n, final int n2) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        // The clip is set to the image's bounds, then reset to the whole screen, which discards
        // any clip the caller had set.
        this.gfx.setClip(n + this.boxLeft, n2 + this.boxTop, image.getWidth(), image.getHeight());
        this.gfx.drawImage(image, n + this.boxLeft, n2 + this.boxTop, 20);
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawImageRaw(final Image image, final int n, final int n2, final Graphics graphics) {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        this.gfx.setClip(n, n2, image.getWidth(), image.getHeight());
        this.gfx.drawImage(image, n, n2, 20);
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawImageClipped(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        int n7 = n + this.boxLeft;
        int n8 = n5;
        // Clip origins that fall left of or above the screen are moved to 0 and the width or
        // height shrinks to match. If nothing is left visible, the method returns. Example:
        // boxLeft 0, n = -5, n5 = 12 gives a clip 7 wide at x 0.
        if (n7 < 0) {
            n8 = n5 + (n + this.boxLeft);
            if (n8 <= 0) {
                return;
            }
            n7 = 0;
        }
        int n9 = n2 + this.boxTop;
        int n10 = n6;
        if (n9 < 0) {
            n10 = n6 + (n2 + this.boxTop);
            if (n10 <= 0) {
                return;
            }
            n9 = 0;
        }
        this.gfx.setClip(n7, n9, n8, n10);
        // The image is shifted by (n3, n4) so that source point lands at (n, n2), and the clip
        // shows only the n5 × n6 cell.
        this.gfx.drawImage(image, n + this.boxLeft - n3, n2 + this.boxTop - n4, 20);
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawImageRegion(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Graphics graphics) {
        if (GameCanvas.checkSeed11 != GuardTable.values[11]) {
            return;
        }
        this.gfx.setClip(n, n2, n5, n6);
        this.gfx.drawImage(image, n - n3, n2 - n4, 20);
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawBorderedBox(final int n, final int n2, final int n3, final int n4, final int color, final int color2, final int color3) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return;
        }
        this.gfx.setColor(color3);
        // Fills the interior inset by 2 on each side, then draws an outer and an inner rounded
        // outline over it.
        this.gfx.fillRect(n + 2 + this.boxLeft, n2 + 2 + this.boxTop, n3 - 4, n4 - 4);
        this.gfx.setColor(color);
        this.gfx.drawRoundRect(n + this.boxLeft, n2 + this.boxTop, n3 - 1, n4 - 1, 5, 5);
        this.gfx.setColor(color2);
        this.gfx.drawRoundRect(n + 1 + this.boxLeft, n2 + 1 + this.boxTop, n3 - 3, n4 - 3, 5, 5);
    }

    public void drawFramedRect(final int n, final int n2, final int n3, final int n4, final int color, final int color2) {
        if (GameCanvas.checkSeed10 != GuardTable.values[10]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.fillRect(n + this.boxLeft, n2 + this.boxTop, n3, n4);
        this.gfx.setColor(color2);
        this.gfx.drawRect(n + 1 + this.boxLeft, n2 + 1 + this.boxTop, n3 - 3, n4 - 3);
    }

    public void drawFilledRect(final int n, final int n2, final int n3, final int n4, final int color, final int color2) {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        this.gfx.setColor(color);
        this.gfx.fillRect(n + this.boxLeft, n2 + this.boxTop, n3, n4);
        this.gfx.setColor(color2);
        this.gfx.drawRect(n + this.boxLeft, n2 + this.boxTop, n3 - 1, n4 - 1);
    }

    // Draws a number digit by digit from a horizontal strip of digit glyphs
    public void drawNumber(final Image image, int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (GameCanvas.checkB != GuardTable.values[12]) {
            return;
        }
        // n5 is the value, n3 and n4 a glyph cell's size, n7 the gap, and n6 the direction. Each
        // glyph is picked by shifting the strip left by (digit - '0') * n3, so n5 is expected to
        // be non-negative.
        final char[] chars = Integer.toString(n5).toCharArray();
        final int length = chars.length;
        int n8 = n6;
        // n6 of 0 centres the number on n. Example: 305 with n3 = 8 and n7 = 1 moves n left by 3 *
        // 9 / 2 = 13, then draws left to right.
        if (n8 == 0) {
            n -= length * (n3 + n7) / 2;
            n8 = 1;
        }
        for (int i = 0; i < length; ++i) {
            this.gfx.setClip(n + this.boxLeft, n2 + this.boxTop, n3, n4);
            int n9;
            // A negative direction draws the last digit first and steps left, so the number ends
            // at n (right-aligned).
            if (n8 < 0) {
                n9 = length - i - 1;
            }
            else {
                n9 = i;
            }
            this.gfx.drawImage(image, n + this.boxLeft - (chars[n9] - '0') * n3, n2 + this.boxTop, 20);
            n += (n3 + n7) * n8;
        }
        this.gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public int calcValue(final int n, final int n2, final int n3, final int n4, final int n5, final int[] array, final int n6) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return 0;
        }
        int n7 = 0;
        // Array entries below 1 count as 0. The else branch reads array[34], so the array needs at
        // least 35 entries. An unmatched n3 returns 0.
        if (n == 0) {
            switch (n3) {
            case 0: {
                int n8;
                if (array[0] < 1) {
                    n8 = 0;
                }
                else {
                    n8 = array[0];
                }
                n7 = 50 + n8 * 2 * n4 / 10 + n6;
                break;
            }
            case 1: {
                int n9;
                if (array[1] < 1) {
                    n9 = 0;
                }
                else {
                    n9 = array[1];
                }
                n7 = 100 + n9 * 2 * n5 / 10 + n6;
                break;
            }
            }
            if (n2 == 1) {
                switch (n3) {
                case 2: {
                    int n10;
                    if (array[2] < 1) {
                        n10 = 0;
                    }
                    else {
                        n10 = array[2];
                    }
                    n7 = 100 + n10 * 3 * n4 / 10 + n6;
                    break;
                }
                case 3: {
                    n7 = 0;
                    break;
                }
                }
            }
        }
        else {
            switch (n3) {
            case 0: {
                int n11;
                if (array[12] < 1) {
                    n11 = 0;
                }
                else {
                    n11 = array[12];
                }
                n7 = 50 + n11 * 2 * (n4 + array[34]) / 10 + n6;
                break;
            }
            case 1: {
                int n12;
                if (array[13] < 1) {
                    n12 = 0;
                }
                else {
                    n12 = array[13];
                }
                n7 = 80 + n12 * 2 * (n5 + array[34]) / 10 + n6;
                break;
            }
            }
            if (n2 == 1) {
                switch (n3) {
                case 7: {
                    int n13;
                    if (array[14] < 1) {
                        n13 = 0;
                    }
                    else {
                        n13 = array[14];
                    }
                    // Here the division comes before the multiply, so a product under 10 adds
                    // nothing. Example: entry 1 with n4 + array[34] = 7 gives 7 / 10 * 3 = 0.
                    n7 = 100 + n13 * (n4 + array[34]) / 10 * 3 + n6;
                    break;
                }
                case 8: {
                    int n14;
                    if (array[15] < 1) {
                        n14 = 0;
                    }
                    else {
                        n14 = array[15];
                    }
                    n7 = 150 + n14 * (n4 + array[34]) / 10 * 4 + n6;
                    break;
                }
                case 9: {
                    int n15;
                    if (array[16] < 1) {
                        n15 = 0;
                    }
                    else {
                        n15 = array[16];
                    }
                    n7 = 200 + n15 * (n4 + array[34]) / 10 * 5 + n6;
                    break;
                }
                case 10: {
                    n7 = 0;
                    break;
                }
                case 11: {
                    int n16;
                    if (array[18] < 1) {
                        n16 = 0;
                    }
                    else {
                        n16 = array[18];
                    }
                    // Only this case adds a third of n6 rather than all of it.
                    n7 = 300 + n16 * (n4 + array[34]) / 10 * 5 + n6 / 3;
                    break;
                }
                }
            }
            else if (n2 == 2) {
                switch (n3) {
                case 7: {
                    int n17;
                    if (array[19] < 1) {
                        n17 = 0;
                    }
                    else {
                        n17 = array[19];
                    }
                    n7 = 120 + n17 * (n5 + array[34]) / 10 * 3 + n6;
                    break;
                }
                }
            }
        }
        return n7;
    }

    synchronized void setCursor(final int n, final int n2) {
        if (GameCanvas.checkSeed9 != GuardTable.values[9]) {
            return;
        }
        int n3 = n;
        if (n == 0) {
            n3 = 0;
        }
        int n4 = n2;
        if (n2 == 0) {
            n4 = 0;
        }
        // dirty is raised only when a coordinate actually changes. cursorPos is static and shared
        // across instances and must already hold two entries.
        if (n3 != GameCanvas.cursorPos[0]) {
            GameCanvas.cursorPos[0] = n3;
            this.dirty = true;
        }
        if (n4 != GameCanvas.cursorPos[1]) {
            GameCanvas.cursorPos[1] = n4;
            this.dirty = true;
        }
    }

    protected void showNotify() {
        if (GameCanvas.checkC != GuardTable.values[13]) {
            return;
        }
        // The assignment runs first and its new value is passed on. A show only resumes play if a
        // hide set hidden, so an earlier pause made elsewhere is kept.
        if (this.midlet.hidden) {
            this.setPauseState(this.midlet.hidden = false);
        }
    }

    protected void hideNotify() {
        if (GameCanvas.checkA != GuardTable.values[8]) {
            return;
        }
        // Sets hidden before pausing, so showNotify can tell this pause came from the canvas being
        // hidden.
        this.setPauseState(this.midlet.hidden = true);
    }

    // Decodes a modified UTF-8 string whose byte length is the low byte of n
    public String decodeUtf(final byte[] data, final int n) throws IOException {
        if (GameCanvas.checkA != GuardTable.values[8]) {
            return null;
        }
        // Only the low byte of n is the length, so at most 255 bytes are read, and data must hold
        // at least that many or arraycopy throws. Each char takes one or more bytes, so a char
        // array of n2 is always large enough.
        final int n2 = n & 0xFF;
        final char[] value = new char[n2];
        final byte[] dst = new byte[n2];
        int n3 = 0;
        int n4 = 0;
        System.arraycopy(data, 0, dst, 0, n2);
        // Only 1-, 2- and 3-byte forms are accepted. Lead bytes 0x80–0xBF and 0xF0–0xFF, a
        // truncated sequence, or a continuation byte lacking the 10xxxxxx pattern all throw
        // UTFDataFormatException.
        while (n3 < n2) {
            final int n5 = dst[n3] & 0xFF;
            switch (n5 >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    ++n3;
                    value[n4++] = (char)n5;
                    continue;
                }
                case 12:
                case 13: {
                    n3 += 2;
                    if (n3 > n2) {
                        throw new UTFDataFormatException();
                    }
                    final byte b = dst[n3 - 1];
                    if ((b & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }
                    // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
                    value[n4++] = (char)((n5 & 0x1F) << 6 | (b & 0x3F));
                    continue;
                }
                case 14: {
                    n3 += 3;
                    if (n3 > n2) {
                        throw new UTFDataFormatException();
                    }
                    final byte b2 = dst[n3 - 2];
                    final byte b3 = dst[n3 - 1];
                    if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }
                    value[n4++] = (char)((n5 & 0xF) << 12 | (b2 & 0x3F) << 6 | (b3 & 0x3F) << 0);
                    continue;
                }
                default: {
                    throw new UTFDataFormatException();
                }
            }
        }
        return new String(value, 0, n4);
    }

    static {
        GameCanvas.checkA = 29812;
        GameCanvas.checkSeed9 = 60247;
        GameCanvas.checkSeed10 = 52607;
        GameCanvas.checkSeed11 = 29832;
        GameCanvas.checkB = 32022;
        GameCanvas.checkC = 51607;
    }
}
