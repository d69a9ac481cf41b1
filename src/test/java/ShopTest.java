import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * NPC services, as played on map 84: the chief's first quest pays 3000 G; at 杂货商 the
 * hero buys two 小还丹 and a 属性宝石, sells one 小还丹 and steals; at 宝石匠 the gem is refined
 * for 1000 G; a second gem is refused when the money is short.
 */
public class ShopTest
{
    @Test
    public void buySellStealAndRefine() throws InterruptedException
    {
        final GameCanvas c = Emu.startGame();
        final GameScreen g = Emu.newGame(c);
        Emu.withoutBandit(c);
        Emu.walk(c, -2, 3, 5);
        Emu.walk(c, -4, 4, 5);
        Emu.tap(c, -4);
        for (int i = 0; i < 12 && c.lastPicked == 0; i++)
            Emu.key(c, -5); // the chief's talk and reward
        assertEquals(3000, c.lastPicked);
        for (int i = 0; i < 12 && (c.scriptShowing || c.promptChoice > -1); i++)
            Emu.key(c, -5);

        // 杂货商 (10,4): the popup, then 购买消耗品.
        Emu.walk(c, -1, 4, 4);
        Emu.walk(c, -4, 9, 4);
        Emu.tap(c, -4);
        Emu.talk(c);
        assertEquals("\u8d2d\u4e70\u6d88\u8017\u54c1", c.messageLines[0]);
        Emu.key(c, -5);
        InventoryMenu m = g.inGameMenu;
        assertEquals(8, g.mode);
        assertEquals(2, c.menuItems[m.cursor]); // 小还丹, 5 x 4 = 20 G each
        Emu.key(c, -5);
        Emu.key(c, -4); // amount 2
        Emu.key(c, -5);
        assertEquals(2960, c.lastPicked);
        assertEquals(2, c.bagIds[0]);
        assertEquals(2, c.bagCounts[0]);
        Emu.key(c, -5); // 已买入
        for (int k = 0; k < 18; k++)
            Emu.key(c, -4);
        assertEquals(20, c.menuItems[m.cursor]); // 属性宝石, 250 x 4 = 1000 G
        Emu.key(c, -5);
        Emu.key(c, -5);
        assertEquals(1960, c.lastPicked);
        assertEquals(20, c.bagIds[1]);
        Emu.key(c, -5);
        Emu.key(c, -7);
        assertEquals(1, g.mode);

        // 出售物品: one 小还丹 back for its cost, 5 G.
        Emu.tap(c, -4);
        Emu.talk(c);
        Emu.key(c, -2);
        Emu.key(c, -5);
        assertEquals(10, g.mode);
        Emu.key(c, -5);
        Emu.key(c, -5);
        assertEquals(1965, c.lastPicked);
        assertEquals(1, c.bagCounts[0]);
        Emu.key(c, -5);
        Emu.key(c, -7);

        // 偷窃物品: free on a winning roll, three times the price (60 G) on a losing one.
        Emu.tap(c, -4);
        Emu.talk(c);
        Emu.key(c, -1);
        Emu.key(c, -5);
        assertTrue(g.cooldownsReady);
        Emu.key(c, -5); // the warning
        Emu.key(c, -5);
        Emu.key(c, -5);
        assertTrue(c.lastPicked == 1965 && c.bagCounts[0] == 2 || c.lastPicked == 1905 && c.bagCounts[0] == 1);
        Emu.key(c, -5);
        Emu.key(c, -7);
        assertTrue(!g.cooldownsReady);

        // 宝石匠 (12,2): stage the gem, refine it (the first refine always succeeds), put it back.
        int money = c.lastPicked;
        Emu.walk(c, -1, 9, 2);
        Emu.walk(c, -4, 11, 2);
        Emu.tap(c, -4);
        Emu.talk(c);
        assertEquals("\u8d4b\u4e88\u5c5e\u6027", c.messageLines[0]);
        Emu.key(c, -5);
        assertEquals(11, g.mode);
        Emu.key(c, -5);
        Emu.key(c, -5);
        assertEquals(1, m.selectedSlot);
        Emu.key(c, -2);
        Emu.key(c, -5);
        assertEquals(money - 1000, c.lastPicked);
        assertEquals(1, c.slotFlags[1] % 100);
        Emu.key(c, -5);
        Emu.key(c, -7);
        assertEquals(1, g.mode);
        assertEquals(20, c.bagIds[1]);

        // Back at 杂货商 with less than 1000 G: a second gem is not sold.
        Emu.walk(c, -2, 11, 4);
        money = c.lastPicked;
        Emu.tap(c, -3);
        Emu.talk(c);
        Emu.key(c, -5);
        for (int k = 0; k < 18; k++)
            Emu.key(c, -4);
        Emu.key(c, -5);
        Emu.key(c, -5);
        assertEquals(money, c.lastPicked);
        assertTrue(c.bagIds[2] <= 0);
    }
}
