/*
 * Runs five shop checks in name order on one shared game, each starting where the last one left
 * the hero. a_ opens the game and tests 杂货商's 99 stack cap. b_ tries a steal at the same shop with
 * 10 G. c_ refines a gem at 宝石匠 with seeded rolls. d_ crosses to map 5 for the 铁匠's armour page,
 * and e_ tries to sell a 还魂丹 there. Money is set directly on lastPicked before most steps, so the
 * asserted totals are exact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shop rules on one game, in name order: 杂货商's amount cap and price, a steal with
 * too little money, 宝石匠's later refines (seeded rolls), and on map 5 the 铁匠's armour page and
 * an unsellable item.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopRulesTest
{
    /**
     * Assigned only in a_, so the later tests depend on running after it.
     */
    static GameCanvas c;
    static GameScreen g;

    @Test
    public void a_theHeldStackStaysAtMost99() throws InterruptedException
    {
        c = Emu.startGame();
        g = Emu.newGame(c);
        Emu.withoutBandit(c);
        c.lastPicked = 10000;
        Emu.walk(c, -4, 9, 4);
        Emu.tap(c, -4);
        Emu.talk(c);
        Emu.key(c, -5); // 购买消耗品: 小还丹, cost 5
        InventoryMenu m = g.inGameMenu;
        Emu.key(c, -5);
        for (int i = 0; i < 10; i++)
            Emu.key(c, -1); // +10 each, clamped at 99
        for (int i = 0; i < 4; i++)
            Emu.key(c, -3);
        // From the clamp at 99, four -3 presses lower the amount by one each, leaving 95.
        assertEquals(95, m.amount);
        Emu.key(c, -5);
        // Each unit costs 20 G, so 95 units cost 1900 G and leave 8100 G.
        assertEquals("5 x 4 x 95", 10000 - 1900, c.lastPicked);
        assertEquals(95, c.bagCounts[0]);
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.key(c, -1);
        // With 95 already held, the amount cannot pass 4, which keeps the stack at most 99.
        assertEquals("95 held: at most 4 more", 4, m.amount);
        Emu.key(c, -4);
        assertEquals("past the cap wraps to 1", 1, m.amount);
        Emu.key(c, -3);
        Emu.key(c, -5);
        assertEquals(99, c.bagCounts[0]);
        // After the wrap to 1, -3 goes back to 4, and 4 units at 20 G cost 80 G.
        assertEquals(8100 - 80, c.lastPicked);
        Emu.key(c, -5);
        Emu.key(c, -7);
        assertEquals(1, g.mode);
    }

    @Test
    public void b_aStealWithTooLittleMoneyChangesNothing() throws InterruptedException
    {
        Emu.tap(c, -4);
        Emu.talk(c);
        Emu.key(c, -1); // 偷窃物品
        Emu.key(c, -5);
        Emu.key(c, -5); // the warning
        // 10 G is below the 回气丹's 20 G price, so the money and the second bag cell must stay
        // unchanged.
        c.lastPicked = 10;
        Emu.key(c, -4); // 回气丹, 20 G
        Emu.key(c, -5);
        Emu.key(c, -5);
        assertEquals(10, c.lastPicked);
        assertEquals(-1, c.bagIds[1]);
        Emu.key(c, -5);
        Emu.key(c, -7);
        assertEquals(1, g.mode);
    }

    @Test
    public void c_aLaterRefineCanDestroyTheGem() throws InterruptedException
    {
        c.lastPicked = 3000;
        // The gem lands in bag cell 1, after the 小还丹 stack in cell 0, which matches selectedSlot 1
        // below.
        c.addItem(20, 0, 0, false, 0);
        Emu.walk(c, -1, 9, 2);
        Emu.walk(c, -4, 11, 2);
        Emu.tap(c, -4);
        Emu.talk(c);
        Emu.key(c, -5); // 赋予属性
        InventoryMenu m = g.inGameMenu;
        Emu.key(c, -5);
        Emu.key(c, -5);
        assertEquals(1, m.selectedSlot);
        Emu.key(c, -2);
        Emu.key(c, -5); // the first refine always succeeds
        Emu.key(c, -5);
        // Seed 49 rolls 94, below 95, so the gem reaches level 2; slotFlags modulo 100 holds that
        // level.
        c.random = new Random(49); // rolls 94: level 1 succeeds below 100 - 5
        Emu.key(c, -5);
        assertEquals(2, c.slotFlags[1] % 100);
        Emu.key(c, -5);
        // Seed 88 rolls 90, and level 2 fails from 90 up; by this point the three refines have
        // spent all 3000 G.
        c.random = new Random(88); // rolls 90: level 2 fails from 100 - 10 up
        Emu.key(c, -5);
        assertEquals(" \u63d0\u70bc\u9b54\u77f3\u5931\u8d25\uff01", c.messageLines[0]);
        assertEquals(0, c.lastPicked);
        assertEquals(-1, m.selectedSlot);
        // The failed refine leaves no gem in any bag cell.
        for (int i = 0; i < c.entryCount; i++)
            assertTrue(c.bagIds[i] != 20);
        Emu.key(c, -5);
        Emu.key(c, -7);
        assertEquals(1, g.mode);
    }

    @Test
    public void d_armourAtTheSmith() throws InterruptedException
    {
        c.lastPicked = 500;
        Emu.walk(c, -2, 11, 5);
        Emu.walk(c, -4, 14, 5);
        // The loop stops tapping as soon as the map changes.
        for (int i = 0; i < 5 && c.completion != 5; i++)
            Emu.tap(c, -4);
        Emu.await("map 5", 10, () -> c.completion == 5 && c.dialogId == -1);
        // Map 5 gets its own bandit, so it is removed again here.
        Emu.withoutBandit(c);
        Emu.walk(c, -1, 1, 2);
        Emu.walk(c, -4, 3, 2);
        Emu.tap(c, -4);
        Emu.talk(c);
        assertEquals("\u8d2d\u4e70\u88c5\u5907", c.messageLines[0]);
        Emu.key(c, -5);
        InventoryMenu m = g.inGameMenu;
        assertEquals(2, m.mode);
        Emu.key(c, -7); // up to the tab row, right to the armour page
        Emu.key(c, -4);
        assertEquals(3, m.mode);
        Emu.key(c, -5);
        assertEquals(54, c.menuItems[m.cursor]); // 布衣, cost 30
        Emu.key(c, -5);
        Emu.key(c, -5);
        // 布衣 costs 30, times 4, which is 120 G.
        assertEquals(500 - 120, c.lastPicked);
        // Cell 1 is free again, since the gem was destroyed in c_.
        assertEquals(54, c.bagIds[1]);
        Emu.key(c, -5);
        Emu.key(c, -7);
        Emu.key(c, -7);
        assertEquals(1, g.mode);
    }

    @Test
    public void e_anUnsellableItemIsRefused() throws InterruptedException
    {
        c.addItem(209, 1, 0, false, 0); // 还魂丹
        Emu.tap(c, -4);
        Emu.talk(c);
        Emu.key(c, -2); // 出售物品
        Emu.key(c, -5);
        InventoryMenu m = g.inGameMenu;
        for (int i = 0; i < 5 && c.bagIds[m.cursor] != 209; i++)
            Emu.key(c, -4);
        assertEquals(209, c.bagIds[m.cursor]);
        Emu.key(c, -5);
        Emu.key(c, -5);
        assertEquals(" \u4e0d\u80fd\u5356\u51fa\u7684\u7269\u54c1\uff01", c.messageLines[0]);
        // The refused sale keeps d_'s 380 G and leaves the 还魂丹 in cell 2.
        assertEquals(380, c.lastPicked);
        assertEquals(209, c.bagIds[2]);
    }
}
