import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {

    byte[][] animFrames;

    static final byte ACTION_WAIT = 2;

    byte mode;
    byte subState;

    // Core game state objects
    GameCanvas canvas;
    Actor player;
    Actor2[] effects;

    // Camera and tile data
    int cameraX, cameraY;
    int offsetX2, offsetY;
    byte[] tileFlags;
    byte[][] attrData;
    byte[][] attrHeaders;  // Headers for attrData
    byte[] imageIndex;

    boolean busy2;
    boolean comboHit = false;
    boolean flagged;
    int eventTimer = 0;

    int[] cooldowns;
    int[] chestIds;

    // Graphics
    Image[][] gateImages;

    // Value compared against the guard table before drawing.
    public static int checkSeedB = 21513;

    /**
     * The core frame-based animation logic.
     * It draws one frame of an actor's animation and advances its state.
     */
    private void drawFrame(Actor2 actor) {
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
            bx = this.player.posX;
            by = this.player.posY;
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
        bx += actor.posX - this.cameraX + this.offsetX2;
        by += actor.posY - this.cameraY + this.offsetY;

        int spriteIndices = 0;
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
        actor.ticks++;
        // The actor is marked dead only after this call has drawn it. Frame advance and looping
        // below still run on it.
        if (actor.ticks >= actor.duration) {
            actor.alive = false;
            // Clear busy flag for specific non-looping animations.
            if (byteCode == 9 || (byteCode >= 33 && byteCode <= 36) || byteCode == 52 || byteCode == 65 || byteCode == 66) {
                busy2 = false;
            }
        } else if (actor.direction > -1) {
            // Update position for moving actors.
            if (actor.moving != 0) {
                // Called with the cell before the one-cell move below.
                stepActor(actor, actor.cellX, actor.cellY);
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
                onFrame(byteCode, actor.frame);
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
            actor.alive = false;
            actor.frame = 0;
        }

        // While comboHit is set these effects are stopped and eventTimer counts down.
        if (this.comboHit) {
            if (byteCode == 97 || byteCode == 71 || byteCode == 68 || byteCode == 69) {
                actor.alive = false;
                actor.frame = 0;
            }
            // The timer is checked before it is decremented and is counted once per drawFrame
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
}
