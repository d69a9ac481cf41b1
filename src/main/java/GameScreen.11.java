import javax.microedition.lcdui.Image;

public class GameScreen implements Drawable {
 int stateCode;
 boolean holdFlag = false;
 byte[] offsetX3 = {-16, -16, 0, 0, -8, 0, 0, -8, 0, 0};
 byte[] offsetY2 = {-48, -48, 0, -32, -32, -16, -48, -32, -48, 0};
 int pendingA;
 int frameCount;
 int phase;
 int cameraMode;
 int cameraTimer;
 byte mode;
 GameCanvas canvas;
 Image[] effectImages;
 Image[] images;
 Image[] frames;
 Image[] fillImages;
 boolean flagE;
 int tick;
 byte[] sceneIds = new byte[3];
 byte mapWidth;
 byte mapHeight;
 byte[] overlayTiles;
 byte[] baseTiles;
 byte[] extraLayer;
 int lastX;
 int lastY;
 int minX;
 int minY;
 int maxX;
 int maxY;
 int offsetX2;
 int offsetY;
 int cameraX;
 int cameraY;
 int fxState = -1;
 static final byte ACTION_WAIT = 2;
 int stepCount;
 int layerCount;
 int waitTicks;
 byte[][] tileGrid;
 int currentIndex;
 boolean busy2;
 Sprite[] monsters;
 Sprite[] actors;
 int maxSprites = 20;
 CombatInfo combat;
 Actor player;
 Actor menuC;
 Sprite[] bullets;
 byte bulletCap = 15;
 int[] ammoCounts;
 int[] ammoValues;
 int[] cooldowns;
 int[] chestIds;
 int[] amounts;
 byte[] flagTable;
 byte dirFlag;
 byte levelIndex;
 boolean busy4;
 int counter = 0;
 int chainCount;
 int camShiftX;
 int camShiftY;
 boolean lockFlag = false;
 int animTick = 0;
 Image[] charImages;
 int eventCode;
 boolean eventShown;
 int[] hotspots;
 int hotspotCount;
 boolean statusRefresh = false;
 public static int checkKeyA = 29011;
 public static int checksum5 = 20877;
 public static int checksum6 = 35450;
 public static int checksum7 = 43088;

 public void drawHotspotAt(int tileX, int tileY) {
  // Nothing is drawn unless checksum6 matches GuardTable.values[6]. The other methods check their
  // own entries the same way.
  if (GameScreen.checksum6 != GuardTable.values[6]) {
   return;
  }
  if (charImages == null) {
   return;
  }
  if (sceneIds[0] == 4 && sceneIds[1] == 6) {
   // Cells are 16 pixels and the map is row-major: tileY * mapWidth + tileX.
   byte tile = overlayTiles[tileY * mapWidth + tileX];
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
  } else if (sceneIds[0] == 2 && sceneIds[1] == 6) {
   byte tile = overlayTiles[tileY * mapWidth + tileX];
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
  } else if (sceneIds[0] == 3 && sceneIds[1] == 6) {
   byte tile = overlayTiles[tileY * mapWidth + tileX];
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
  if (sceneIds[0] == 0 && (sceneIds[1] == 5 || sceneIds[1] == 6)) {
   if (baseTiles[tileY * mapWidth + tileX] == 106) {
    int x = tileX * 16 - cameraX;
    int y = tileY * 16 - cameraY;
    if (canvas.delay % 4 < 2) {
     canvas.drawImageAt(charImages[1], x, y - 2);
    }
   }
  } else if ((sceneIds[0] == 0 && sceneIds[1] == 4 || sceneIds[0] == 4 && sceneIds[1] == 0) && baseTiles[tileY * mapWidth + tileX] == 46) {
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
  int index = 0;
  int startX = minX;
  int startY = minY;
  int endX = maxX;
  int endY = maxY;
  int shiftX = 0;
  int shiftY = 0;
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
    if (pendingA < frameCount) {
     if (pendingA % 3 == 0) {
      canvas.fillScreen(16777215);
      updateState();
      ++pendingA;
      return;
     } else {
      ++pendingA;
     }
    } else {
     endPhase();
    }
    break;
   case 3:
    // Phase 3 runs only updateState for frameCount frames and then calls endPhase.
    if (pendingA < frameCount) {
     updateState();
     ++pendingA;
     return;
    }
    endPhase();
    break;
   case 4:
   case 14:
    if (pendingA < frameCount) {
     if (phase == 14) canvas.drawRightText("\u51e0\u5e74\u540e\u2026", 0, canvas.centerY - 5, 16777215);
     else {
      canvas.drawRightText("\u51e0\u5929\u540e\u2026", 0, canvas.centerY - 5, 16777215);
     }
     ++pendingA;
     return;
    }
    endPhase();
    break;
  }
  // eventCode is read by digits: 213 gives tm 2, tn 1 and a last digit of 3.
  int tm = eventCode / 100;
  int tn = eventCode / 10 % 10;
  if (canvas.menuValues[3] > 0 && eventCode % 10 > 0 && !eventShown) {
   spawnWave(eventCode);
  }
  if (canvas.completion == 31) {
   int x = 64 - cameraX + offsetX2 - 6;
   int y = 304 - cameraY + offsetY - 6;
   canvas.drawImageAt(fillImages[7], x, y);
  } else if (canvas.completion == 7 && levelIndex == 2 && dirFlag == 1) {
   int x = 6;
   int y = 12;
   // Every fifth delay tick an effect marks a fixed cell. This is skipped if combat.key equals the
   // given value or canvas.hasAmount reports the item.
   if (canvas.delay % 5 == 0 && combat.key != 5 && !canvas.hasAmount(198, (byte) 1, false)) {
    spawnEffect(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 24 && flagTable[7] == 1) {
   int x = 25;
   int y = 19;
   if (canvas.delay % 5 == 0 && combat.key != 46 && !canvas.hasAmount(194, (byte) 1, false)) {
    spawnEffect(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 28 && levelIndex == 14 && dirFlag == 1) {
   int x = 32;
   int y = 21;
   if (canvas.delay % 5 == 0 && combat.key != 16 && !canvas.hasAmount(206, (byte) 1, false)) {
    spawnEffect(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 39 && flagTable[13] == 1) {
   int x = 23;
   int y = 14;
   if (canvas.delay % 5 == 0 && combat.key != 47 && !canvas.hasAmount(196, (byte) 1, false)) {
    spawnEffect(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 49 && flagTable[19] == 1) {
   int x = 11;
   int y = 25;
   if (canvas.delay % 5 == 0 && combat.key != 48 && !canvas.hasAmount(197, (byte) 1, false)) {
    spawnEffect(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 54 && levelIndex == 0 && dirFlag == 1) {
   int x = 22;
   int y = 7;
   if (canvas.delay % 5 == 0 && combat.key != 2 && !canvas.hasAmount(184, (byte) 1, false)) {
    spawnEffect(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 64 && levelIndex == 12 && dirFlag == 1) {
   int x = 16;
   int y = 4;
   if (canvas.delay % 5 == 0 && combat.key != 14 && !canvas.hasAmount(191, (byte) 1, false)) {
    spawnEffect(96, x, y, 0, 0, (byte) -1, 0);
   }
  } else if (canvas.completion == 106 && levelIndex == 3 && dirFlag == 1) {
   int x = 12;
   int y = 5;
   if (canvas.delay % 5 == 0 && (player.cellX != x || player.cellY != y && !canvas.hasAmount(189, (byte) 1, false))) {
    spawnEffect(96, x, y, 0, 0, (byte) -1, 0);
   }
  }
  // Bars of width offsetX2 black out both side edges.
  if (offsetX2 > 0) {
   canvas.fillRectAt(0, 0, offsetX2, canvas.baseY, 0);
   canvas.fillRectAt(canvas.panelWidth - offsetX2, 0, offsetX2, canvas.baseY, 0);
  }
  for (int a = 0; a < bulletCap; ++a) {
   if (bullets[a].active && bullets[a].kind != 2) {
    int x = bullets[a].cellX * 16 - cameraX + 2 + offsetX2;
    int y = bullets[a].cellY * 16 - 1 - cameraY + offsetY;
    canvas.drawImageAt(fillImages[6], x - 1, y + 14);
    // blink during the last frames before expiring
    if (bullets[a].animTimer > 90) {
     if (bullets[a].animTimer % 3 == 0) {
      canvas.drawImageClipped(images[1], x + 2, y + 3, bullets[a].kind * 12, 0, 12, 12);
     }
    } else {
     canvas.drawImageClipped(images[1], x + 2, y + 3, bullets[a].kind * 12, 0, 12, 12);
    }
    // A bullet draws steadily up to timer 90, then blinks on every third tick and is removed once
    // the timer passes 126. In mode 3 the timers stand still.
    if (mode != 3) {
     ++bullets[a].animTimer;
     if (bullets[a].animTimer > 126) {
      bullets[a].active = false;
     }
    }
   }
  }
  boolean fl = true;
  // The black bars are centerY - delay * 20 tall, so they shrink by 20 pixels per delay step. The
  // frame ends after the panel and dialog are drawn.
  if (flagE && tick % 10 == 0) {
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
  if (hasBlockingActor() && fl) {
   canvas.fillScreen(0);
   fl = false;
  }
  // Solid kinds are drawn before the tile rows, so tiles cover them. The other kinds are drawn
  // after the tiles.
  for (int a = 0; a < maxSprites; ++a) {
   if (monsters[a].active && monsters[a].ownerId != -100 && isSolidCode(monsters[a].kind)) {
    drawFrame(monsters[a]);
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
   // fl is false once hasBlockingActor has blacked the screen, and from then on effect tiles are
   // skipped.
   if (fl) {
    for (int b = startX; b <= endX; ++b) {
     byte by = baseTiles[a * mapWidth + b];
     // Tiles 40 to 49 index the ten-entry offsetX3, offsetY2 and effectImages arrays by by - 40.
     if (by >= 40 && by < 50) {
      int x = b * 16 - cameraX + offsetX3[by - 40] + offsetX2 + cameraMode * 2;
      int y = a * 16 - cameraY + offsetY2[by - 40] + offsetY + cameraTimer * 2;
      canvas.drawImageAt(effectImages[by - 40], x, y);
     }
    }
   }
   for (int b = startX; b <= endX; ++b) {
    byte ex = baseTiles[a * mapWidth + b];
    if (ex > -1 && ex < 20 || ex >= 30 && ex < 40) {
     if (busy2) {
      drawActor(ex, false);
     } else {
      drawActor(ex, true);
     }
    }
    if (canvas.menuValues[3] > 0 && tn != 1 && tm == 1) {}
   }
   // The player is drawn with its own row, so tiles in lower rows paint over it.
   if (!busy4 && player.cellY == a) {
    drawActor((byte) 120, true);
   }
  }
  if (counter > 0) {
   drawActorIcon(player, chainCount);
   --counter;
  }
  // ownerId -100 marks a popup. Solid kinds were already drawn before the tiles, so they are
  // skipped here.
  for (int a = 0; a < maxSprites; ++a) {
   if (monsters[a].active) {
    if (monsters[a].ownerId == -100) {
     drawPopup(monsters[a]);
    } else {
     if (isSolidCode(monsters[a].kind)) continue;
     drawFrame(monsters[a]);
    }
   }
  }
  updateState();
  if (menuC != null && (phase == 5 || phase == 6) && pendingA < frameCount) {
   int x = menuC.posX - cameraX + offsetX2 + camShiftX;
   int y = menuC.posY - cameraY + offsetY - 16 + camShiftY;
   // pendingA picks the window. Step 0 is all black, and steps 1 to 3 leave a 160-pixel-wide
   // window centred on menuC that is 10, 32 and 96 pixels tall.
   switch (pendingA) {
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
   // once pendingA drops below 0.
   if (phase == 5) {
    ++pendingA;
    if (pendingA == frameCount) {
     --pendingA;
    }
   } else if (phase == 6) {
    --pendingA;
    if (pendingA < 0) {
     endPhase();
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
  int scanX = 0;
  int scanY = 0;
  if (charImages == null) {
   return;
  }
  // each hotspot is stored as kind * 10000 + x * 100 + y
  for (int c = 0; c < mapHeight; ++c) {
   for (int e = 0; e < mapWidth; ++e) {
    if (sceneIds[0] == 4 && sceneIds[1] == 6) {
     byte ex = overlayTiles[e * mapWidth + c];
     if (ex == 67) {
      hotspots[hotspotCount] = c * 100 + e + 10000;
      ++hotspotCount;
     }
     if (ex == 59) {
      hotspots[hotspotCount] = c * 100 + e + 20000;
      ++hotspotCount;
     }
    } else if (sceneIds[0] == 2 && sceneIds[1] == 6) {
     byte ex = overlayTiles[e * mapWidth + c];
     if (ex == 66) {
      hotspots[hotspotCount] = c * 100 + e + 30000;
      ++hotspotCount;
     }
     if (ex == 59) {
      hotspots[hotspotCount] = c * 100 + e + 40000;
      ++hotspotCount;
     }
    } else if (sceneIds[0] == 3 && sceneIds[1] == 6) {
     byte ex = overlayTiles[e * mapWidth + c];
     if (ex == 67) {
      hotspots[hotspotCount] = c * 100 + e + 50000;
      ++hotspotCount;
     }
     if (ex == 59) {
      hotspots[hotspotCount] = c * 100 + e + 60000;
      ++hotspotCount;
     }
    }
    if (sceneIds[0] == 0 && (sceneIds[1] == 5 || sceneIds[1] == 6)) {
     // This break leaves only the inner loop, so the scan goes on with the next c.
     if (canvas.completion == 74) break;
     if (baseTiles[e * mapWidth + c] == 106) {
      hotspots[hotspotCount] = c * 100 + e + 70000;
      ++hotspotCount;
     }
    } else if ((sceneIds[0] == 0 && sceneIds[1] == 4 || sceneIds[0] == 4 && sceneIds[1] == 0) && baseTiles[e * mapWidth + c] == 46) {
     hotspots[hotspotCount] = c * 100 + e + 80000;
     ++hotspotCount;
    }
   }
  }
 }

 private boolean hasBlockingActor() {
  if (GameScreen.checksum6 != GuardTable.values[6]) {
   return false;
  }
  for (int b = 0; b < maxSprites; ++b) {
   if (monsters[b].active && (monsters[b].kind == 32 || monsters[b].kind == 64 || monsters[b].kind == 65 || monsters[b].kind == 52 || monsters[b].kind >= 33 && monsters[b].kind <= 36))
    return true;
  }
  return false;
 }

 private boolean isSolidCode(byte arg1) {
  if (GameScreen.checksum5 != GuardTable.values[5]) {
   return false;
  }
  // If the guard check fails, every kind counts as non-solid, and all monsters are drawn after the
  // tiles.
  if (arg1 == 1 || arg1 == 2 || arg1 == 6 || arg1 == 10 || arg1 == 18 || arg1 == 32 || arg1 == 51 || arg1 == 61 || arg1 == 62 || arg1 == 63 || arg1 == 65 || arg1 == 66 || arg1 == 67 || arg1 == 90 || arg1 == 96 || arg1 == 96 || arg1 == 98) {
   return true;
  }
  return false;
 }

 public void drawHud() {
  if (GameScreen.checkKeyA != GuardTable.values[2]) {
   return;
  }
  int slotX = 0;
  int slotY = 0;
  int barX = 0;
  int barY = 0;
  byte resultFlag = canvas.resultFlag;
  // frames holds seven images for each resultFlag value.
  int rightX = canvas.centerX + frames[0].getWidth() / 2 + frames[2 + resultFlag * 7].getWidth() - 1;
  int leftX = canvas.centerX - frames[0 + resultFlag * 7].getWidth() / 2 - frames[1 + resultFlag * 7].getWidth() - 2 + 9;
  int slotIndex = 0;
  for (int a = 0; a < 3; ++a) {
   int b = adjustForSide(ammoValues[a]);
   if (ammoValues[a] > -1) {
    // Ammo slots sit 21 pixels apart to the left of leftX, with slot 0 outermost.
    canvas.drawImageClipped(fillImages[4 + canvas.resultFlag], leftX - (3 - a) * 21 + 15, canvas.baseY - 37 + 18, b * 12, 0, 12, 12);
    if (ammoCounts[adjustedCost(a)] > 0) {
     // The count is scaled into the 12-pixel icon, so a count of 5 with a cooldown of 10 covers 6
     // pixels.
     int e = ammoCounts[adjustedCost(a)] * 12 / computeCooldown();
     canvas.fillRectAt(leftX - (3 - a) * 21 + 15, canvas.baseY - 37 + 18, 12, e, 0);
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
   spawnEffect(69, player.cellX, player.cellY, 0, -16, (byte) -1, 0);
  }
  if (cooldowns[7] > 0) {
   spawnEffect(71, player.cellX, player.cellY, 0, 0, (byte) -1, 0);
  }
  if (cooldowns[0] > 0) {
   spawnEffect(68, player.cellX, player.cellY, 0, 8, (byte) -1, 0);
  }
  if (cooldowns[5] > 0) {
   spawnEffect(97, player.cellX, player.cellY, 0, 0, (byte) -1, 0);
  }
  if (cooldowns[2] > 0) {
   spawnEffect(70, player.cellX, player.cellY, 0, 0, (byte) -1, 0);
  }
  statusRefresh = false;
 }
}
