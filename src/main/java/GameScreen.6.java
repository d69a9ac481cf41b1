import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable
{
  boolean waiting = false;
  int listCursor = 0;
  boolean isShopping = false;
  int pendingEvent;
  static int lastKey;
  byte mode;
  GameCanvas canvas;
  Image[] images;
  Image[] numImages;
  boolean idle;
  int tick;
  byte[] tileFlags;
  byte[] itemData;
  int[] itemIds;
  int slotCount = 0;
  static final byte PARTY_SIZE = 2;
  static final byte KEY_LEFT = -3;
  GameData data;
  static final byte STATE_MENU = 4;
  Sprite[] actors;
  StatusScreen statusScreen;
  MenuScreen menuScreen;
  static final byte FADE_TIME = 40;
  Actor player;
  int castTimer = 20;
  int crystalTimer = -1;
  int[] maxStamina = new int[2];
  int[] maxMana = new int[2];
  int[][] stats = new int[2][];
  /**
   * Three skill slots per hero: hero 0 uses indices 0..2 and hero 1 uses 3..5. A hero swap copies
   * that hero's triple into skillSlots.
   */
  public int[] defaultSlots = {2, -1, -1, 1, -1, -1};
  int[] levels;
  int[] cooldowns;
  int[] skillSlots;
  int[] statusTimers;
  int[] quickItems;
  int comboCount;
  byte bossPhase;
  byte levelIndex;
  boolean rooted;
  byte storyState = 0;
  int noticeTimer = 0;
  int noticeId;
  boolean menuLocked = false;
  boolean stealing = false;
  boolean shaking = false;
  boolean secondHalf = false;
  boolean moving = false;
  int animGroup = 0;
  boolean statusChanged = false;
  int reviveState = -1;
  boolean swapPending = false;
  boolean enterSpecial = false;
  public boolean showingHint = false;
  // integrity values compared against the shared table
  public static int checksum0 = 2577;
  public static int checksum3 = 21513;
  public static int checksum5 = 20877;

  private void setupItemMenu(byte npc)
  {
    // Returns without doing anything unless checksum0 equals entry 0 of the shared table.
    if (checksum0 != GuardTable.values[0])
      return;
    // Does nothing while a popup is already open (popupState 0 or above).
    if (this.canvas.popupState < 0)
    {
      // Column 3 of the NPC's itemInfo row selects the interaction. Type 0 starts a plain dialog.
      // Types 9, 2, 3, 4 and 10 open nothing here. Any other type opens popup state 1.
      byte npcType = this.data.itemInfo[npc][3];
      if (npcType == 0)
      {
        this.canvas.startDialog(0, this.data.dialogs[npc]);
      }
      else if (npcType != 9 && npcType != 2 && npcType != 3 && npcType != 4 && npcType != 10)
      {
        this.canvas.popupState = 1;
        this.canvas.popupNpc = npc;
        // Stops movement so the player does not keep walking under the popup.
        this.moving = false;
        switch (npcType)
        {
          case 1:
            this.canvas.popupOptions[0] = "\u8d2d\u4e70\u6d88\u8017\u54c1";
            this.canvas.popupOptions[1] = "\u51fa\u552e\u7269\u54c1";
            this.canvas.popupOptions[2] = "\u5077\u7a83\u7269\u54c1";
            break;
          case 2:
            this.canvas.popupOptions[0] = "\u8d2d\u4e70\u88c5\u5907";
            this.canvas.popupOptions[1] = "\u51fa\u552e\u7269\u54c1";
            this.canvas.popupOptions[2] = "\u5077\u7a83\u7269\u54c1";
            break;
          case 3:
            this.canvas.popupOptions[0] = "\u6307\u5b9a\u5f52\u8fd8";
            this.canvas.popupOptions[1] = "\u5bf9\u8bdd";
            this.canvas.popupOptions[2] = "";
            break;
          case 4:
            this.canvas.popupOptions[0] = "\u907f\u98ce\u6240";
            this.canvas.popupOptions[1] = "\u5bf9\u8bdd";
            this.canvas.popupOptions[2] = "";
            break;
          case 10:
            this.canvas.popupOptions[0] = "\u8d4b\u4e88\u5c5e\u6027";
            this.canvas.popupOptions[1] = "\u5bf9\u8bdd";
            this.canvas.popupOptions[2] = "";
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
      this.canvas.menuCursor = -1;
      return;
    }
    if (!this.isShopping && this.animGroup <= 0)
    {
      if (this.mode != 2 && this.mode != 8 && this.mode != 9 && this.mode != 10 && this.mode != 11 && this.mode != 3
          && this.canvas.menuCursor < 0 && this.canvas.popupState < 0 && this.player.pendingItem < 1
          && this.player.state != 2 && this.player.state != 5) {}
      if (this.animGroup > 0)
        return;
      if (this.canvas.bitmapsActive)
        return;
      // Keys are ignored in these cases: a skill is pending (pendingItem above 0), the idle flag
      // is set on a tick that is a multiple of 10, crystalTimer is running, an event is queued, or
      // the player is in state 2 (casting).
      if (this.player.pendingItem <= 0 && (!this.idle || this.tick % 10 != 0) && this.crystalTimer <= 0 && this.pendingEvent <= -1 && this.player.state != 2)
      {
        // menuCursor 0 is a confirmation prompt. Any confirm or soft key closes it first, and then
        // the checks below pick the follow-up action.
        if (this.mode != 2 && this.canvas.menuCursor == 0)
        {
          if (key == -5 || key == -23 || key == 53 || key == -6 || key == -7)
          {
            this.canvas.menuCursor = -1;
            // This must run before the storyState check. Story step 90 in level 18 switches to the
            // second half, so the limit used below becomes 34 instead of 26.
            if (this.canvas.storyStep == 90 && !this.secondHalf && this.levelIndex == 18)
            {
              this.secondHalf = true;
              this.advanceLevel();
            }
            if (this.storyState == 1)
            {
              if (!this.secondHalf)
              {
                // The first half ends at level 26 and the second half at 34. Reaching the end sets
                // storyState 2, and the next confirmation then shows the ending.
                if (this.levelIndex < 26)
                  this.advanceLevel();
                else
                  this.storyState = 2;
              }
              else if (this.levelIndex < 34)
                this.advanceLevel();
              else
                this.storyState = 2;
            }
            else if (this.mode == 5)
            {
              this.canvas.screen.refresh();
              if (this.canvas.heroIndex == 0)
              {
                // Respawn restores the active hero's saved weapon or armor and refills mana
                // (stats[hero][2]) to its maximum.
                this.player.weaponA = this.player.weaponB;
                this.stats[0][2] = this.maxMana[0];
              }
              else
              {
                this.player.armorA = this.player.armorB;
                this.stats[1][2] = this.maxMana[1];
              }
              // Thresholds are tested from the highest level down, so each level goes to the first
              // destination whose bound it exceeds. Reordering the branches would send later
              // levels to earlier destinations.
              if (this.levelIndex > 33)
                this.warpTo(98, 1, 24);
              else if (this.levelIndex > 32)
                this.warpTo(96, 16, 33);
              else if (this.levelIndex > 31)
                this.warpTo(93, 18, 1);
              else if (this.levelIndex > 29)
                this.warpTo(92, 32, 1);
              else if (this.levelIndex > 26)
                this.warpTo(91, 8, 38);
              else if (this.levelIndex > 17)
                this.warpTo(90, 20, 1);
              else if (this.levelIndex > 13)
                this.warpTo(89, 34, 1);
              else if (this.levelIndex > 4)
                this.warpTo(86, 30, 1);
              else if (this.levelIndex > 1)
                this.warpTo(85, 21, 1);
              else
                this.warpTo(84, 20, 1);
              // Levels 26 and 34 are the last of each half, and respawning there restarts the boss
              // from phase 0.
              if (this.levelIndex == 26 || this.levelIndex == 34)
                this.bossPhase = 0;
              for (int index = 0; index < 12; index++)
              {
                if (this.statusTimers[index] > 0)
                  this.statusTimers[index] = 0;
                this.statusChanged = true;
              }
              int bonus = 0;
              // Respawn costs half of max stamina (index 3), floored at 0. For hero 0 with
              // levels[30] above 0, part of that is given back, with the level capped at 10.
              // Example: max 200, levels[30] = 4: 200 - 100 = 100, bonus 100 * 4 / 100 = 4, result
              // 104.
              this.stats[this.canvas.heroIndex][3] -= this.maxStamina[this.canvas.heroIndex] / 2;
              if (this.stats[this.canvas.heroIndex][3] < 0)
                this.stats[this.canvas.heroIndex][3] = 0;
              if (this.canvas.heroIndex == 0 && this.levels[30] > 0)
                bonus = this.maxStamina[this.canvas.heroIndex] / 2 * (this.levels[30] >= 10 ? 10 : this.levels[30]) / 100;
              this.stats[this.canvas.heroIndex][3] += bonus;
              // reviveState only moves from -1 to 0. Any other value is kept.
              if (this.reviveState == -1)
                this.reviveState = 0;
              this.mode = 1;
            }
            else if (!this.secondHalf && this.levelIndex >= 26 && this.storyState == 2 || this.secondHalf && this.levelIndex >= 34 && this.storyState == 2)
            {
              this.showEnding();
            }
            else if (this.swapPending)
            {
              // The swap is refused when the active hero is in pose 20 and its job is 0. In that
              // case the hero, timers and skill slots stay unchanged.
              int blocked = 0;
              if (this.canvas.heroIndex == 0)
              {
                if (this.player.heroAPose == 20 && this.canvas.heroJobs[0] == 0)
                {
                  blocked = 1;
                }
                else
                {
                  this.canvas.heroIndex = 1;
                  // Switching to hero 1 clears status timer 5, and switching to hero 0 clears
                  // timer 3.
                  if (this.statusTimers[5] > 0)
                    this.statusTimers[5] = 0;
                  this.statusChanged = true;
                }
              }
              else if (this.canvas.heroIndex == 1)
              {
                if (this.player.heroBPose == 20 && this.canvas.heroJobs[1] == 0)
                {
                  blocked = 1;
                }
                else
                {
                  this.canvas.heroIndex = 0;
                  if (this.statusTimers[3] > 0)
                    this.statusTimers[3] = 0;
                  this.statusChanged = true;
                }
              }
              if (blocked == 0)
              {
                this.loadHero(false);
                // Example: after switching to hero 1, slots 0..2 get defaultSlots[3..5] = {1, -1,
                // -1}.
                for (int slot = 0; slot < 3; slot++)
                  this.skillSlots[slot] = this.defaultSlots[this.canvas.heroIndex * 3 + slot];
              }
              int slot = 0;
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
              if (key != -6 && key != -5 && key != 53 && key != 35)
                return;
              this.showingHint = false;
              return;
            }
            if (this.canvas.menuCursor > 0)
            {
              if (key != -5 && key != 53 && key != -6)
              {
                if (key != -3 && key != 52)
                {
                  if (key != -4 && key != 54)
                  {
                    if (key == -23 || key == -6)
                    {
                      if (!this.secondHalf && this.levelIndex == 18 && this.storyState == 1)
                        this.advanceLevel();
                      if (this.canvas.dialogType == 10)
                        this.setMode((byte) 2);
                      this.canvas.dialogType = 0;
                      this.canvas.menuCursor = -1;
                    }
                  }
                  else
                  {
                    this.canvas.nextPage();
                  }
                }
                else
                {
                  this.canvas.prevPage();
                }
              }
              else
              {
                if (this.canvas.menuCursor == 1)
                {
                  switch (this.canvas.dialogType)
                  {
                    case 1:
                      this.canvas.confirmChoice();
                      this.applyChoice();
                      this.canvas.setPage(0);
                      break;
                    case 20:
                      this.canvas.showMessage(0, 49);
                      break;
                    default:
                      break;
                  }
                }
                else if (this.canvas.dialogType == 10)
                {
                  this.setMode((byte) 2);
                }
                // itemData holds three bytes per choice, and the third is passed on. Example:
                // choiceIndex 2 reads itemData[8].
                if (this.canvas.dialogType == 1)
                  this.giveItem(this.itemIds[this.canvas.choiceIndex], this.itemData[this.canvas.choiceIndex * 3 + 2]);
                this.canvas.menuCursor = -1;
                this.canvas.dialogType = 0;
              }
              return;
            }
            if (this.canvas.popupState > -1)
            {
              // Popup keys: -1 or KEY_NUM2 moves up, -2 or KEY_NUM8 moves down, -23 or -7 cancels,
              // and -5, KEY_NUM5 or -6 confirms. Every confirm or cancel closes the popup.
              if (key != -1 && key != 50)
              {
                if (key != -2 && key != 56)
                {
                  if (key != -23 && key != -7)
                  {
                    if (key != -5 && key != 53 && key != -6)
                      break;
                    // popupState 1 and 3 open the NPC's shop mode, and state 3 also marks the
                    // visit as stealing. State 2 branches on NPC type instead.
                    if (this.canvas.popupState != 1 && this.canvas.popupState != 3)
                    {
                      if (this.canvas.popupState == 2)
                      {
                        switch (this.data.itemInfo[this.canvas.popupNpc][3])
                        {
                          case 1:
                          case 2:
                            this.setMode((byte) 10);
                            break;
                          case 3:
                            this.canvas.startDialog(20, this.data.dialogs[this.canvas.popupNpc]);
                            break;
                          case 4:
                          case 10:
                            this.canvas.startDialog(0, this.data.dialogs[this.canvas.popupNpc]);
                            break;
                          default:
                            break;
                        }
                      }
                    }
                    else
                    {
                      if (this.canvas.popupState == 3)
                      {
                        this.stealing = true;
                        this.canvas.showMessage(0, 63);
                      }
                      switch (this.data.itemInfo[this.canvas.popupNpc][3])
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
                    this.canvas.popupState = -1;
                    break;
                  }
                  this.canvas.popupState = -1;
                  break;
                }
                this.canvas.popupDown();
                break;
              }
              this.canvas.popupUp();
              break;
            }
            // While status timer 2 is 0 or above, direction keys, fire, KEY_STAR and number keys
            // 1, 2, 4, 5, 6 and 7 are swallowed. Keys 0, 3, 9 and pound still work.
            if (this.statusTimers[2] > -1 && (key == -1 || key == -4 || key == -2 || key == -3 || key == -5 || key == 54
                || key == 50 || key == 56 || key == 52 || key == 53 || key == 55 || key == 49
                || key == 42))
              return;
            // Rooted blocks only movement: the direction keys and KEY_NUM2/4/6/8.
            if (this.rooted && (key == -1 || key == -4 || key == -2 || key == -3 || key == 50 || key == 56
                || key == 52 || key == 54))
              return;
            if (this.player.state == 5 && (key == 53 || key == -5))
              return;
            // lastKey is static and is recorded only for keys that pass the filters above.
            lastKey = key;
            switch (key)
            {
              case -23:
              case -6:
                // Menus open only when the player is not casting and is in its idle action.
                if (this.player.state != 2 && this.player.action == this.player.idleAction)
                  this.setMode((byte) 2);
                break;
              case -7:
                if (this.player.state != 2 && this.player.action == this.player.idleAction)
                {
                  this.setMode((byte) 4);
                  this.canvas.screen.paused = true;
                  this.canvas.screen.refresh();
                }
                break;
              case 35:
                if (this.quickItems[2] > -1)
                  this.useQuickItem(2, true);
                break;
              case 48:
                if (this.canvas.debugMode)
                {
                  this.setMode((byte) 12);
                  break;
                }
                // Key 0 (KEY_NUM0) does not swap heroes here. It only arms swapPending and shows a
                // prompt, and the swap happens when that prompt is confirmed.
                if (!this.canvas.debugMode && this.canvas.busyCount == 0 && this.player.state != 5)
                {
                  this.swapPending = true;
                  if (this.canvas.heroIndex == 0)
                  {
                    if (this.player.heroAPose == 20 && this.canvas.heroJobs[0] == 0)
                      this.canvas.showMessage(0, 22);
                    else
                      this.canvas.showMessage(0, 32);
                  }
                  else if (this.canvas.heroIndex == 1)
                  {
                    if (this.player.heroBPose == 20 && this.canvas.heroJobs[1] == 0)
                      this.canvas.showMessage(0, 22);
                    else
                      this.canvas.showMessage(0, 31);
                  }
                }
                break;
              case 49:
                // Key 1 casts slot 0. Mana is checked against skillCost and deducted before the
                // cast starts. Any failure shows notice 4 for 10 ticks.
                if (this.player.state != 2 && this.player.action == this.player.idleAction && this.skillSlots[0] > -1 && this.cooldowns[this.slotSkill(0)] <= 0)
                {
                  int cost = this.skillCost(this.skillSlots[0]);
                  if (this.stats[this.canvas.heroIndex][2] >= cost)
                  {
                    this.canvas.screen.refresh();
                    this.stats[this.canvas.heroIndex][2] -= cost;
                    this.player.castFrame = 0;
                    // Stored as skill + 1 so that 0 means nothing pending. skillPower subtracts 1
                    // to get the skill back.
                    this.player.pendingItem = (byte) (this.skillSlots[0] + 1);
                    this.prepareSkill(0);
                    this.castTimer = 0;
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
              case 51:
                if (this.quickItems[0] > -1)
                  this.useQuickItem(0, true);
                break;
              case 57:
                if (this.quickItems[1] > -1)
                  this.useQuickItem(1, true);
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
            this.menuScreen.keyPressed(key);
            break;
          case 3:
            this.statusScreen.keyPressed(key);
            break;
          case 4:
            // STATE_MENU pauses the screen. The exit keys leave it and unpause, unless menuLocked
            // is set.
            if (!this.menuLocked && (key == -23 || key == -7))
            {
              this.setMode((byte) 1);
              this.canvas.screen.paused = false;
            }
            if (this.canvas.debugMode && key >= 49 && key <= 57 && 42 - key < this.slotCount)
              this.debugJump(42 - key);
            break;
          case 5:
            // Mode 5 prompt: paging left or right works only while item 209 is held. Confirming
            // with cursor 1 revives the player and consumes one 209. Any other cursor respawns at
            // the level's warp point and fades over 40 ticks.
            if (this.canvas.menuCursor > -1)
            {
              if (key != -5 && key != 53 && key != -7)
              {
                if (key != -3 && key != 52)
                {
                  if (key != -4 && key != 54 || !this.hasItem(209))
                    break;
                  this.canvas.nextPage();
                  break;
                }
                if (this.hasItem(209))
                  this.canvas.prevPage();
                break;
              }
              this.canvas.screen.refresh();
              if (this.canvas.menuCursor == 1)
              {
                this.revive();
                this.removeItem(209);
                this.setMode((byte) 1);
              }
              else
              {
                this.canvas.screen.refresh();
                if (this.canvas.heroIndex == 0)
                {
                  this.player.weaponA = this.player.weaponB;
                  this.stats[0][2] = this.maxMana[0];
                }
                else
                {
                  this.player.armorA = this.player.armorB;
                  this.stats[1][2] = this.maxMana[1];
                }
                if (this.levelIndex > 33)
                  this.warpTo(98, 1, 24);
                else if (this.levelIndex > 32)
                  this.warpTo(96, 16, 33);
                else if (this.levelIndex > 31)
                  this.warpTo(93, 18, 1);
                else if (this.levelIndex > 29)
                  this.warpTo(92, 32, 1);
                else if (this.levelIndex > 26)
                  this.warpTo(91, 8, 38);
                else if (this.levelIndex > 17)
                  this.warpTo(90, 20, 1);
                else if (this.levelIndex > 13)
                  this.warpTo(89, 34, 1);
                else if (this.levelIndex > 4)
                  this.warpTo(86, 30, 1);
                else if (this.levelIndex > 1)
                  this.warpTo(85, 21, 1);
                else
                  this.warpTo(84, 20, 1);
                if (this.levelIndex == 26 || this.levelIndex == 34)
                  this.bossPhase = 0;
                this.canvas.startFade(40);
                int bonus = 0;
                this.stats[this.canvas.heroIndex][3] -= this.maxStamina[this.canvas.heroIndex] / 2;
                if (this.stats[this.canvas.heroIndex][3] < 0)
                  this.stats[this.canvas.heroIndex][3] = 0;
                // Unlike the prompt path, levels[30] is not capped here. Example: max 200,
                // levels[30] = 15: bonus 100 * 15 / 100 = 15.
                if (this.canvas.heroIndex == 0 && this.levels[30] > 0)
                  bonus = this.maxStamina[this.canvas.heroIndex] / 2 * this.levels[30] / 100;
                this.stats[this.canvas.heroIndex][3] += bonus;
                if (this.reviveState == -1)
                  this.reviveState = 0;
              }
              // Positive status timers are zeroed on both revive and respawn. Values at or below 0
              // are left as they are.
              for (int index = 0; index < 12; index++)
              {
                if (this.statusTimers[index] > 0)
                  this.statusTimers[index] = 0;
                this.statusChanged = true;
              }
              this.canvas.menuCursor = -1;
            }
            break;
          case 12:
            if (this.canvas.debugMode)
            {
              this.debugKey(key);
              switch (key)
              {
                case -23:
                case -6:
                  this.setMode((byte) 1);
                  break;
                case -5:
                  if (this.debugItemAt(this.listCursor) > -1)
                  {
                    this.mode = 1;
                    this.giveItem(this.debugItemAt(this.listCursor), 0);
                  }
                  break;
                case -4:
                  // The debug list cursor covers 0..114. Left and right step by 5, up and down by
                  // 1, and any overshoot wraps to the far end. Example: 112 + 5 jumps to 0, not 2.
                  this.listCursor += 5;
                  if (this.listCursor > 114)
                    this.listCursor = 0;
                  break;
                case -3:
                  this.listCursor -= 5;
                  if (this.listCursor < 0)
                    this.listCursor = 114;
                  break;
                case -2:
                  this.listCursor++;
                  if (this.listCursor > 114)
                    this.listCursor = 0;
                  break;
                case -1:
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
    if (this.canvas.heroIndex == 0)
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
      if (this.canvas.heroJobs[this.canvas.heroIndex] == 1)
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
      else if (this.canvas.heroJobs[this.canvas.heroIndex] == 2)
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
      if (this.canvas.heroJobs[this.canvas.heroIndex] == 1)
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
      else if (this.canvas.heroJobs[this.canvas.heroIndex] == 2)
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
    int power = 0;
    int skill = this.player.pendingItem - 1;
    int dx = 0;
    int dy = 0;
    int extra = 0;
    int attackBonus = this.equipBonus(0);
    int magicBonus = this.equipBonus(4);
    // Damage depends on the hero, its job, the pending skill, attack stat 9 plus equipBonus(0),
    // magic stat 13 plus equipBonus(4), all skill levels and stat 4.
    return this.canvas.calcDamage(this.canvas.heroIndex, this.canvas.heroJobs[this.canvas.heroIndex], skill,
        this.stats[this.canvas.heroIndex][9] + attackBonus, this.stats[this.canvas.heroIndex][13] + magicBonus,
        this.levels, this.stats[this.canvas.heroIndex][4]);
  }
}
