import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {
  boolean active = false;
  boolean eventTriggered = false;
  static final byte ACTION_RUN = 5;
  byte mode;
  GameCanvas canvas;
  Image[] effectImages;
  Image[] digitImages;
  boolean idle;
  int tileTimer;
  byte[] tileFlags;
  int offsetX;
  int offsetY;
  int stepCount = 8;
  static final int tileSize = 16;
  int scrollX;
  int scrollY;
  static final byte ACTION_SELECT = 2;
  static final byte BLOCK_LIMIT = -6;
  int mapWidth;
  int mapHeight;
  Entity[] entities;
  byte[][] mapData;
  static final byte ACTION_ATTACK = 4;
  int hitResult;
  int replayBonus;
  int hintTimers;
  Actor2[] effects;
  Player player;
  int[] tileCoords;
  String[] messages;
  int[] selection = new int[2];
  static final byte LAST_TILE = 9;
  static final byte ACTION_WAIT = 2;
  int[][] items = new int[2][];
  int[] baseStats;
  int[] extraStats;
  int[] cooldowns;
  byte[] flags;
  byte state;
  byte bonusTimer = 0;
  byte subState;
  boolean ready = false;
  int[] panelTimers;
  int holdTimer = 0;
  int promptStep = -1;
  Image[] charImages;
  boolean dirty = false;

  // integrity guard values, compared against GuardTable.values
  public static int checksum0 = 2577;
  public static int checkKeyA = 29011;
  public static int checksum4 = 51607;
  public static int checksum7 = 43088;

  public void updateState() {
    if (checksum0 != GuardTable.values[0]) {
      return;
    }
    int i = 0;
    int i1 = 0;
    int i2 = 0;
    if (dirty)
      rebuild();
    int j = 0;
    for (int k = 0; k < 12; k++)
      if (cooldowns[k] > 0) {
        // The drain interval grows with this stat, capped at 50, so it runs every 10 to 60 frames.
        // For example, a stat of 100 gives l = 20, which is every 30 frames.
        int l = items[canvas.loaded2][11] / 5;
        if (l >= 50)
          l = 50;
        if (k == 1 && canvas.delay % (10 + l) == 0 && canvas.menuCursor < 0) {
          int i4;
          if (canvas.loaded2 == 0)
            i4 = (player.maxLevelA * 3) / 100;
          else
            i4 = (player.maxLevelB * 3) / 100;
          if (mode != 3)
            adjustHealth(-i4, true);
        }
        if (k == 0 && canvas.delay % 10 == 0) {
          if (canvas.loaded2 == 0) {
            // This drains 3% of the maximum every 10 frames but never takes the level below 1.
            player.levelObj -= (player.maxLevelA * 3) / 100;
            if (player.levelObj < 1)
              player.levelObj = 1;
          } else {
            player.levelB -= (player.maxLevelB * 3) / 100;
            if (player.levelB < 1)
              player.levelB = 1;
          }
        }
        j++;
        if (mode != 3) {
          if (holdTimer == 0 && canvas.menuCursor < 0 && !canvas.paused)
            cooldowns[k]--;
          if (effects[0] != null && cooldowns[1] > 0 && !effects[0].active)
            spawnEffect(69, player.tileX, player.tileY, 0, -16, (byte) -1, 0);
          if (effects[2] != null && cooldowns[7] > 0 && !effects[2].active)
            spawnEffect(71, player.tileX, player.tileY, 0, 0, (byte) -1, 0);
          if (effects[3] != null && cooldowns[0] > 0 && !effects[3].active)
            spawnEffect(68, player.tileX, player.tileY, 0, 8, (byte) -1, 0);
          if (effects[4] != null && cooldowns[5] > 0 && !effects[4].active)
            spawnEffect(97, player.tileX, player.tileY, 0, 0, (byte) -1, 0);
        }
      } else if (cooldowns[k] == 0)
        if (k == 6 || k == 9 || k == 10) {
          // Timers 6, 9 and 10 change combat stats, so all four stats are recomputed when one
          // ends.
          recalcAttack();
          recalcDefense();
          recalcHit();
          recalcDodge();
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

    updateEffects();
    // Only one panel shows at a time, with priority to index 0, then 1, then 2. The lower-priority
    // timers are zeroed.
    if (panelTimers[0] > 0) {
      if (panelTimers[1] > 0)
        panelTimers[1] = 0;
      if (panelTimers[2] > 0)
        panelTimers[2] = 0;
      drawPanel(2);
      panelTimers[0]--;
    } else
      if (panelTimers[1] > 0) {
        if (panelTimers[0] > 0)
          panelTimers[0] = 0;
        if (panelTimers[2] > 0)
          panelTimers[2] = 0;
        drawPanel(3);
        panelTimers[1]--;
      } else
        if (panelTimers[2] > 0) {
          if (panelTimers[0] > 0)
            panelTimers[0] = 0;
          if (panelTimers[1] > 0)
            panelTimers[1] = 0;
          drawPanel(5);
          panelTimers[2]--;
        }
    if (hitResult > 0) {
      drawPanel(1);
      hitResult--;
    }
    for (int l = 0; l < 4; l++)
      if (tileCoords[l] > 0) {
        int j1 = messages[l].length();
        // Messages longer than 5 characters get 18 px per character, so 8 characters give a 144 px
        // frame. Shorter ones use a fixed 100 px.
        if (j1 > 5) {
          canvas.drawFrame(4, 4 + l * 21, 18 * j1, 24, 0x1C1500, 0xEF9460, 0xF2B846);
          canvas.drawRightText(messages[l], -canvas.centerX + 9 * j1 + 6 - 4, 4 + l * 21 + 5, 0xAE3600);
        } else {
          canvas.drawFrame(4, 4 + l * 21, 100, 24, 0x1C1500, 0xEF9460, 0xF2B846);
          canvas.drawRightText(messages[l], -canvas.centerX + 50 + 6 + 4 - 4, 4 + l * 21 + 5, 0xAE3600);
        }
        tileCoords[l]--;
      }

    if (idle) {
      drawPanel(tileTimer);
      updateDialog();
    }
    if (canvas.debugMode) {
      canvas.drawNumber(canvas.highRes_1[1], 0, 1, 5, 7, canvas.bubbleX, 1, 0);
      canvas.drawNumber(canvas.highRes_1[1], canvas.centerX, 1, 5, 7, player.tileX, 0, -1);
      canvas.drawNumber(canvas.highRes_1[1], canvas.centerX + 10, 1, 5, 7, player.tileY, 0, -1);
      canvas.drawNumber(canvas.highRes_1[1], canvas.centerX + 22, 1, 5, 7, player.speed, 0, -1);
    }
  }

  private void updateDialog() {
    if (checksum7 != GuardTable.values[7]) {
      return;
    }
    // None of these dialog actions happen until more than 5 frames have passed.
    if (canvas.delay > 5) {
      idle = false;
      if (tileTimer == 3 && replayBonus >= hintTimers) {
        bonusTimer = 0;
        hintTimers = 0;
        replayBonus = 0;
      } else
        if (tileTimer == 0 && canvas.bubbleX == 53 && !eventTriggered) {
          eventTriggered = true;
          canvas.openDialog(-1, 310);
        } else
          if (promptStep == 0) {
            promptStep++;
            canvas.openPrompt(0, 67);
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
    int i = 0;
    int j = 0;
    int k = 0;
    int l = 0;
    if (popup.frame < popup.frameCount) {
      if (popup.kind < 2) {
        char ac[] = Integer.toString(popup.value).toCharArray();
        // This is the horizontal centre of the tile in screen space. The number is drawn 32 px
        // above the tile.
        int i1 = popup.tileX * 16 + 8 - scrollX + offsetX;
        int l1 = popup.tileY * 16 - scrollY - 32 + offsetY;
        // Digits appear one per frame, with earlier ones drawn 5 px higher. This relies on
        // frameCount - 3 not exceeding the digit count, since ac[popup.frame] is read.
        if (popup.frame < popup.frameCount - 3) {
          int i3 = (ac.length * 9) / 2;
          for (int k1 = 0; k1 < popup.frame; k1++)
            canvas.drawImageClipped(digitImages[popup.kind], ((i1 - i3) + k1 * 9), l1 - 5, (ac[k1] - 48) * 9, 0, 9, 11);

          canvas.drawImageClipped(digitImages[popup.kind], ((i1 - i3) + popup.frame * 9), l1, (ac[popup.frame] - 48) * 9, 0, 9, 11);
        } else {
          canvas.drawNumber(digitImages[popup.kind], i1, l1 - 3, 9, 11, popup.value, 0, 0);
        }
      } else {
        int j1 = popup.tileX * 16 + 8 - scrollX + offsetX;
        int i2 = popup.tileY * 16 - scrollY - 35 + offsetY;
        // icon rises a little over the first frames
        if (popup.frame == 0)
          k = 0;
        else
          if (popup.frame == 1)
            k = 6;
          else
            if (popup.frame == 2)
              k = 8;
        canvas.drawImageAt(digitImages[popup.kind], j1 - digitImages[popup.kind].getWidth() / 2, i2 - digitImages[popup.kind].getHeight() / 2 - k);
      }
      popup.frame++;
    } else {
      // Once every frame has been shown, the popup is released for reuse.
      popup.active = false;
      popup.state = 0;
    }
  }
}
