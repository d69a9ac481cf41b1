import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-game menu: items, equipment page, quest page, system tabs, quick keys, hero swap. */
public class InGameMenuTest
{
    @Test
    public void menuPagesAsPlayed() throws InterruptedException
    {
        final GameCanvas c = Emu.startGame();
        Emu.await("the sound prompt", 15, () -> c.screenState == 111);
        Emu.key(c, -6);
        Emu.await("the main menu", 15, () -> c.titleMenu != null && c.dialogId < 0);
        c.startFlag = true; // the program's own start with a filled bag (potions 2-11, equipment, gem)
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.await("the map", 30, () -> c.screenState == 9 && c.dialogId < 0 && c.gameScreen != null);
        final GameScreen g = c.gameScreen;
        for (int i = 0; i < 20 && g.mode != 1; i++)
            Emu.key(c, -5);
        assertEquals(1, g.mode);
        final InventoryMenu m = g.inGameMenu;

        // Left soft key: the menu on its system page; left reaches the quest page, then the items page.
        for (int i = 0; i < 10 && g.mode != 2; i++)
            Emu.key(c, -6);        // opens once the hero stands idle
        assertEquals(2, g.mode);
        assertEquals(6, m.mode);
        Emu.key(c, -3);
        assertEquals(5, m.mode);
        Emu.key(c, -3);
        Emu.key(c, -3);
        assertEquals(3, m.mode);

        // Use a potion (小还丹, bag cell 0): HP rises, the count drops.
        g.player.hp = 10;
        int count = c.bagCounts[0];
        Emu.key(c, -5);            // into the page
        Emu.key(c, -5);            // the bag, cell 0
        Emu.key(c, -5);            // the action popup
        Emu.key(c, -2);            // 使用
        Emu.key(c, -5);
        assertEquals(60, g.player.hp);
        assertEquals(count - 1, c.bagCounts[0]);

        // Drop three with the count panel (丢弃, right twice).
        Emu.key(c, -5);
        Emu.key(c, -2);
        Emu.key(c, -2);            // 丢弃
        Emu.key(c, -5);
        assertTrue(m.discardPrompt);
        Emu.key(c, -4);
        Emu.key(c, -4);
        Emu.key(c, -5);
        assertEquals(count - 4, c.bagCounts[0]);

        // 快捷键: the potion goes into quick slot 0 (swapping out what was there).
        Emu.key(c, -5);
        Emu.key(c, -5);            // 快捷键
        assertTrue(m.selecting);
        Emu.key(c, -5);            // slot 0
        assertEquals(2, g.chestIds[0]);
        assertEquals(count - 4, g.amounts[0]);

        // Enhance the 铁剑 (bag cell 10) with a 防御强化咒书 picked up before.
        c.addItem(21, 2, 0, false, 0);
        int sword = c.findBagSlot(22);
        for (int i = 0; i < sword; i++)
            Emu.key(c, -4);
        assertEquals(sword, m.cursor);
        int level = c.bagCounts[sword];
        Emu.key(c, -5);
        Emu.key(c, -5);            // 强化
        Emu.await("the enhance result", 5, () -> m.amount == 1 && c.bagCounts[sword] == level + 1);
        assertEquals(1, c.bagCounts[c.findBagSlot(21)]);

        Emu.key(c, -5);            // closes the result message

        // The quest item may be dropped at a stage that does not need it (stage 1 here),
        // and is refused (message 68) at one that does.
        g.bonuses[6] = c.itemIds[0];
        int held = c.itemCounts[0];
        Emu.key(c, -7);
        Emu.key(c, -2);            // the quest items
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.key(c, -5);            // 丢弃
        assertEquals(-1, c.promptChoice);
        Emu.key(c, -5);
        assertEquals(held - 1, c.itemCounts[0]);
        g.levelIndex = 2;
        Emu.key(c, -5);
        Emu.key(c, -5);
        assertEquals(0, c.promptChoice);
        g.levelIndex = 1;
        Emu.key(c, -5);            // closes message 68
        Emu.key(c, -7);
        Emu.key(c, -7);            // back to the tab row

        // The equipment page: the first cell (护甲) takes the 铁剑 from the bag, then gives it back.
        Emu.key(c, -3);
        assertEquals(2, m.mode);
        Emu.key(c, -5);            // the sword tabs
        Emu.key(c, -4);
        Emu.key(c, -4);            // equipment cell 0
        assertEquals(3, m.focusArea);
        int before = c.equippedIds[0];
        Emu.key(c, -5);
        press(c, -4);              // onto an empty cell of the list and back
        assertEquals(1, m.cursor);
        press(c, -3);
        Emu.key(c, -5);            // equip
        assertEquals(22, c.equippedIds[0]);
        assertEquals(-1, c.findBagSlot(22));
        Emu.key(c, -5);
        Emu.key(c, -5);            // unequip to a free cell
        assertEquals(before, c.equippedIds[0]);
        assertTrue(c.findBagSlot(22) > -1);

        // The next cell's kind (衣服) is not in the bag: its list opens on an empty cell.
        Emu.key(c, -4);
        assertEquals(4, m.focusArea);
        press(c, -5);
        assertEquals(0, m.cursor);
        Emu.key(c, -7);
        Emu.key(c, -3);

        // On the sword's gem grid (rows of 3), up from cell 0 wraps to cell 3 below it.
        Emu.key(c, -3);
        Emu.key(c, -3);            // the first sword tab
        Emu.key(c, -5);
        Emu.key(c, -5);            // its gem sockets, then the gem grid
        assertTrue(m.waitingInput);
        assertEquals(0, m.subCursor);
        Emu.key(c, -1);
        assertEquals(3, m.subCursor);
        Emu.key(c, -7);
        Emu.key(c, -7);

        // The quest page shows the current quest's title and text.
        Emu.key(c, -7);
        Emu.key(c, -4);
        Emu.key(c, -4);
        Emu.key(c, -4);
        assertEquals(5, m.mode);
        assertEquals("拜见村长", m.questTitles[0]);
        assertEquals("去和村长说话。", c.itemTable.labels[1]);

        // System page: 游戏操作 (help text), 游戏设定 (speed up one step), both closed with the right soft key.
        Emu.key(c, -4);
        assertEquals(6, m.mode);
        Emu.key(c, -5);
        Emu.key(c, -2);
        Emu.key(c, -5);            // 游戏操作
        assertEquals("操作说明", c.itemTable.title);
        Emu.key(c, -7);
        assertEquals(-1, m.cursor);
        Emu.key(c, -2);
        Emu.key(c, -5);            // 游戏设定
        int speed = c.menuValues[1];
        Emu.key(c, -2);
        Emu.key(c, -4);
        assertEquals((speed + 1) % 3, c.menuValues[1]);
        Emu.key(c, -7);
        assertEquals(-1, m.cursor);

        // Back out and close; in play key 3 uses quick slot 0 (the potions put there above).
        Emu.key(c, -7);
        assertEquals(0, m.focusArea);
        Emu.key(c, -7);
        assertEquals(1, g.mode);
        g.player.hp = 10;
        int slotCount = g.amounts[0];
        Emu.key(c, 51);
        assertEquals(60, g.player.hp);
        assertEquals(slotCount - 1, g.amounts[0]);

        // Key 0: the swap prompt (message 32 for the first hero), fire swaps.
        Emu.key(c, 48);
        assertEquals(0, c.promptChoice);
        Emu.key(c, -5);
        assertEquals(1, c.resultFlag);
        Emu.key(c, 48);
        Emu.key(c, -5);
        assertEquals(0, c.resultFlag);

        // 主菜单 after a yes: back on the main menu.
        for (int i = 0; i < 10 && g.mode != 2; i++)
            Emu.key(c, -6);
        Emu.key(c, -5);
        Emu.key(c, -1);
        Emu.key(c, -1);            // 主菜单 (up from 保存 wraps to 游戏结束, then 主菜单)
        assertEquals(4, m.focusArea);
        Emu.key(c, -5);
        assertEquals(1, c.promptChoice); // 是
        Emu.key(c, -5);
        Emu.await("the main menu", 15, () -> c.screenState == 6 && c.gameScreen == null && c.dialogId < 0);
    }

    /** A key through the map screen's own handler, without the canvas's catch around it. */
    private static void press(GameCanvas c, int key) throws InterruptedException
    {
        synchronized (c)
        {
            c.gameScreen.onKeyPressed(key);
        }
        Thread.sleep(150);
        c.keyReleased(key);
        Thread.sleep(150);
    }
}
