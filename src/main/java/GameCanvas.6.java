import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    Image image;
    boolean loaded = false;

    int cursor;

    int tick = 0;

    int lastPicked               = 0;
    int[] countTable;
    int[] itemIds;
    int[] menuItems;
    boolean restarting           = false;
    int menuCursor = -1;
    int menuCursor2              = -1;
    byte dialogFlag               = 0;
    
    String[] messageLines;
    
    Image[] extraImages;
    Image[] uiImages;
    
    // key constants:
    public static final byte KEY_OK  = -23;
    // screen center:
    int centerX, centerY;

    MidiPlayer          screen;
    GameMenu assets;           

    GameScreen gameState;   
    GameData itemTable;

    // Anti-Cracker protection
    public static int checkA = 29812;

    // Anti-Cracker protection
    public static int checkSeed9 = 60247;

    // Anti-Cracker protection
    public static int checkB = 32022;

    // Anti-Cracker protection
    public static int checkC = 51607;

          public void flipMode() {
              // Each public method first compares a static check value with a fixed
              // GuardTable.values entry and silently does nothing on a mismatch. Changing
              // either side alone turns the method into a no-op.
              if(checkA != GuardTable.values[8]) return;
              // Swaps rows 1 and 2 only; any other cursor value is left unchanged.
              if (menuCursor == 1) menuCursor = 2;
              else if (menuCursor == 2) menuCursor = 1;
          }
    
          public void flipPage() {
              if(checkC != GuardTable.values[13]) return;
              // Same swap as flipMode, but gated on checkC against guardValues[13].
              if (menuCursor == 1) menuCursor = 2;
              else if (menuCursor == 2) menuCursor = 1;
          }
    
          /* -----------------------------------------------------------------
             Sets the cursor and fills the message lines for the given code.
             ----------------------------------------------------------------- */
    
          public void showMessage(int state, int code) {
              if(checkB != GuardTable.values[12]) return;
              // Code 120 always opens with the cursor on row 2. For every other code a requested
              // row 2 is lowered to row 1.
              if (code == 120) {
                  state = 2;
              } else if (state == 2) {
                  state = 1;
              }
              menuCursor = state;
              // Only lines 1 to 5 are cleared here, so messageLines needs at least six entries,
              // and a case only sets the lines it uses. messageLines[0] is not cleared, so a code
              // with no case (for example 30 or 42) leaves the previous first line in place.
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
                    // Codes 6, 7, 8, 18, 36 and 55 also call screen.onTick(500); the other codes
                    // only set text.
                    screen.onTick(500);
                    break;
                case 7:
                    messageLines[0] = " 进行任务！";
                    screen.onTick(500);
                    break;
                case 8:
                    messageLines[0] = " 完成任务！";
                    screen.onTick(500);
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
                    screen.onTick(500);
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
                    screen.onTick(500);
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
                    screen.onTick(500);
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
    
          public void drawConfirmPanel(boolean blind){
        	  // Gated on checkSeed9 against guardValues[9]; a mismatch skips all drawing.
        	  if(checkSeed9 != GuardTable.values[9])
        		  return;
        	  int offsetY = -3, panelStyle = 0, localX, localY;
              drawPanel(0);
              localX = -59 + centerX;
              localY = -33 + centerY;
              // offsetY moves the whole panel up 3 px, so every y below adds it.
              drawImageAt(uiImages[7],localX + 47,localY + 22+offsetY);
              drawSprite(6,localX + 80,localY + 15 + offsetY);
              drawSprite(7,localX + 80,localY + 34 + offsetY);
              drawSprite(8,localX + 66,localY + 24 + offsetY);
              drawSprite(9,localX + 97,localY + 24 + offsetY);
              // Blanks the 16x16 slot before the 12x12 icon is drawn at +19/+20, so the previous
              // icon does not show around it.
              fillRectAt(localX + 17, localY + 18 + offsetY, 16, 16, 0);
              drawNumber(uiImages[1],localX + 82,localY + 23 + offsetY,5,7,gameState.selection.quantity,0,0);
              // Border
              drawFramedRect(centerX - 20, centerY - 33 + 11 + 3 + 15 + 17 - 3 + offsetY - 1,
            		  40, 22, 0x991900, 0xDFD97B);
              drawRightText("确认", 1, centerY - 33 + 11 + 3 + 15 + 18 + offsetY, 0xFFFFFF);
              // Both tables are indexed by the same selection.slot: countTable when not blind,
              // itemIds when blind.
              if(!blind){
            	  int id = countTable[gameState.selection.slot];
            	  drawTile(localX + 19,localY + 20 + offsetY,id);
              }else{
            	  int id = itemIds[gameState.selection.slot];
            	  drawTile(localX + 19,localY + 20 + offsetY,id);
              }
    
          }
    
          /* -----------------------------------------------------------------
             Draws the item panel, or the message lines with the cursor.
             ----------------------------------------------------------------- */
          public void drawMenuPanel(){
        	  
        	  if(checkA != GuardTable.values[8]) return;
        	  int localX, localY;
              int temp = 0,totalPrice = 0;
              localX = -59 + centerX;
              localY = -33 + centerY;
              // Without a gameState this falls to panel 8. The item branch below still reads
              // gameState.selection.
              if (this.gameState != null&&this.gameState.busy3) {
                  drawPanel(temp);
              } else {
                  drawPanel(8);
              }
              // An empty first message line picks the item panel; any text picks the message
              // layout below.
              if (messageLines[0].length() == 0) {
            	  int id = 0;
            	  if (menuCursor2 < 2) {
                      if (this.gameState.selection == null) {
                          // The last picked value and its icon appear only while nothing is
                          // selected.
                          drawNumber(uiImages[1], centerX + 44 - 9 , localY + 5, 5, 7, this.lastPicked, -1, -1);
                          drawImageAt(uiImages[9], centerX + 44 + 7 - 9, localY + 4);
                      } 
                  }
            	  // Clean slot
                  fillRectAt(-59 + centerX + 18,-33 + centerY + 19,14,14,0);
                  drawRectAt(-59 + centerX + 18 - 1,-33 + centerY + 19 - 1,16,16,0xff0000);
                  if(menuCursor2 == 0){
                	  id = menuItems[this.gameState.selection.slot];
                  	drawTile(localX + 19,localY + 18 + 2,id);
                	  // Prices differ by list. menuItems entries cost four times the table price:
                	  // price 25 and count 3 give 25 * 4 * 3 = 300 here, against 25 * 3 = 75 for
                	  // countTable entries.
                	  totalPrice = this.itemTable.prices[id] * 4 * this.gameState.selection.count;
                  	} else if(menuCursor2 == 1){
                  		id = countTable[this.gameState.selection.slot];
                  	drawTile(localX + 19,localY + 18 + 2,id);
                	  totalPrice = this.itemTable.prices[id] * this.gameState.selection.count;
                  	} else if(menuCursor2 == 2){
                  		// In mode 2 the icon comes from assets.pendingAction instead of the
                  		// selected slot, and none is drawn when subIndex is 20 or 21.
                  		if(this.assets.subIndex != 20 && this.assets.subIndex != 21){
                  			id = countTable[this.assets.pendingAction];
                        	drawTile(localX + 19,localY + 18 + 2,id);
                  		}
                  	}
            	  // The arrow sprites show in modes 0, 1 and 3, but count and total price are
            	  // drawn only in modes 0 and 1.
            	  if (menuCursor2 < 2||menuCursor2 == 3) {
                      drawImageAt(uiImages[7], localX + 47, localY + 22);
                      drawSprite(6, localX + 80, localY + 15);
                      drawSprite(7, localX + 80, localY + 34);
                      drawSprite(8, localX + 66, localY + 24);
                      drawSprite(9, localX + 97, localY + 24);
                  }
            	  if(menuCursor2 < 2){
            		  drawNumber(uiImages[1], localX + 17 + 65, localY + 18 + 5, 5, 7, this.gameState.selection.count, 0, -1);
                      drawNumber(uiImages[1], localX + 17, localY + 18 + 18, 5, 7, totalPrice, 1, -1);
            	  }
            	  // The frame top works out to centerY + 8 with height 24, and the label below
            	  // sits at centerY + 14.
            	  drawFramedRect(-15 + centerX  - 5, centerY - 33 + 11 + 3 + 15 + 17 - 3 - 2,
                    40, 24, 0x991900, 0xDFD97B);
            	  drawRightText("确认", 1, centerY - 33 + 11 + 3 + 15 + 18, 0xFFFFFF);
            	  
              } else if(this.gameState != null&&this.gameState.busy3){
            	  // The busy3 layout has two message lines, so its cursor rows are 1 and 2. The
            	  // rows sit 20 px apart, and the cursor image is one pixel below its text line.
            	  switch(menuCursor2){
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
            	  // The normal layout has three lines and cursor rows 1 to 3. Case 0 draws only
            	  // the first line with the cursor farther left.
            	  switch(menuCursor2){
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
            if(this.gameState.busy3){
            	menuCursor2--;
            	// busy3 wraps within rows 1 to 2, otherwise within 1 to 3. Row 0 is never
            	// produced, so up from 0 lands on the last row.
            	if (menuCursor2 < 1) {
                  menuCursor2 = 2;
          	}
            } else{
            	menuCursor2--;
            	if (menuCursor2 < 1) {
                    menuCursor2 = 3;
            	}
            }
            
          }
        
          public void moveCursorDown() {
          if(checkB != GuardTable.values[12])
        	  return;
          if(this.gameState.busy3){
         	 menuCursor2++;
         	 // Down wraps to row 1 and never reaches 0, which matches moveCursorUp; both must use
         	 // the same row count for each mode.
         	 if (menuCursor2 > 2) {
               menuCursor2 = 1;
       }
           } else{
         	  menuCursor2++;
         	  if (menuCursor2 > 3) {
                  menuCursor2 = 1;
         	  }
           }
          }

        /* -----------------------------------------------------------------
           Draws the 12x12 icon of an item.
           ----------------------------------------------------------------- */
        public void drawTile(int x, int y, int id) {
        	if(checkA != GuardTable.values[8]) return;
        	// lookup fills itemTable.info, and everything below reads it. Entry 0 picks the sheet,
        	// entry 1 the sub-kind, and entry 3 a variant.
        	this.itemTable.lookup(id);
        	switch (this.itemTable.info[0]) {
        		case 0:
        		if (this.itemTable.info[1] == 0) {
        		    drawImageClipped(uiImages[8],x,y,24,0,12,12);
	        	} else if (this.itemTable.info[1] == 1) {
	        		// The icon strips are 12 px wide cells, so the source x is the cell index
	        		// times 12. Variant 2 gives cell 5, source x 60. These two sub-kinds are drawn
	        		// one pixel to the right.
	        		drawImageClipped(uiImages[8],x + 1,y,(this.itemTable.info[3] + 3) * 12,0,12,12);
	        	} else if (this.itemTable.info[1] == 3) {
	        		drawImageClipped(uiImages[8],x + 1,y,(this.itemTable.info[3] + 6) * 12,0,12,12);
		        } else if (this.itemTable.info[1] == 2) {
			    	drawImageClipped(uiImages[8],x,y,12,0,12,12);
    			} else if (this.itemTable.info[1] == 4) {
		        	drawImageClipped(uiImages[8],x,y,0,0,12,12);
		        } else if (this.itemTable.info[1] == 5) {
		        	// Variants above 3 use cell 10. Lower variants alternate by parity between
		        	// cell 9 (even) and cell 10 (odd).
		        	if(this.itemTable.info[3] > 3)
		        		drawImageClipped(uiImages[8],x,y,10 * 12,0,12,12);
		        	else
		        		drawImageClipped(uiImages[8],x,y,(this.itemTable.info[3] % 2 + 9) * 12,0,12,12);
		        }
        		break;
        		case 1:
        			// Only the position is passed here; the id is not.
        			drawTypeIcon(x,y);
        			break;
        		case 2:
        			// The cell index counts down from 9, so sub-kind 0 uses source x 108 and
        			// sub-kind 9 uses x 0.
        			drawImageClipped(extraImages[3],x,y,(9 - this.itemTable.info[1]) * 12,0,12,12);
        			break;
        		// Categories other than 0, 1 and 2 draw nothing.
        		default:
        		break;
        	}
        }
        
}
