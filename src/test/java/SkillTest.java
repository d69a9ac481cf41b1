import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Skills: key 1 casts slot 0 on MP and cooldown; skill levels bought with points. */
public class SkillTest
{
    private static GameCanvas c;

    private static synchronized GameCanvas play() throws InterruptedException
    {
        if (c != null)
            return c;
        c = Emu.startGame();
        Emu.newGame(c);
        return c;
    }

    /** Presses and releases a key on the display's event thread, as the phone does (paint runs there). */
    private static void key(final int code) throws InterruptedException
    {
        javax.microedition.lcdui.Display d = javax.microedition.lcdui.Display.getDisplay(c.midlet);
        d.callSerially(() -> c.keyPressed(code));
        Thread.sleep(150);
        d.callSerially(() -> c.keyReleased(code));
        Thread.sleep(150);
    }

    @Test
    public void castHurtsCostsMpWaitsCooldownAndBuysLevel() throws Exception
    {
        final GameScreen g = play().gameScreen;
        final int[] mp = g.stats[c.resultFlag];
        // The script move puts the hero above the 山贼 (map 84, standing at (11,9)), facing it.
        final Unit bandit = g.enemies[0];
        g.movePlayerTo(bandit.col, bandit.row - 1);
        g.player.direction = 2;
        final int hp = bandit.hp;
        final int exp = mp[3];
        final int mp0 = mp[2];
        final int cost = g.skillCost(g.ammoValues[0]);
        assertTrue(cost > 0 && mp0 >= cost);

        Emu.await("the hero idle", 5, () -> g.player.state != 2 && g.player.action == g.player.idleAction);
        key(49);
        // Skill 2 (job 1, set for every new game) hits six cells ahead for 100 or more: the 65-HP bandit dies and gives experience.
        Emu.await("the skill to hurt the bandit", 5, () -> bandit.hp < hp || !bandit.active && mp[3] > exp); // a kill re-arms its HP for the respawn
        assertEquals(mp0 - cost, mp[2]);
        Emu.await("the cast to end", 5, () -> g.player.combo == 0 && g.player.state != 2);
        // Cooldown: 200 - stat 13 frames (at least 30), counting down one a frame.
        int full = Math.max(30, 200 - mp[13]);
        assertTrue(full + " " + g.ammoCounts[g.adjustedCost(0)], g.ammoCounts[g.adjustedCost(0)] > full - 60 && g.ammoCounts[g.adjustedCost(0)] < full);

        // During the cooldown and, once it is over, with too little MP: notice 4 shows, nothing spent.
        key(49);
        assertEquals(4, g.noticeId);
        Emu.await("notice 4 drawn over the hero until it ends", 3, () -> g.noticeTimer == 0);
        Emu.await("the cooldown to run out", 25, () -> g.ammoCounts[g.adjustedCost(0)] == 0);
        mp[2] = 0; // (MP comes back while idle)
        g.noticeId = 0;
        key(49);
        assertEquals(4, g.noticeId);
        assertEquals(0, g.player.combo);
        assertTrue(mp[2] < cost);

        // A hit that staggers the hero just after a cast starts ends the cast, and the field takes keys again.
        Method hit = GameScreen.class.getDeclaredMethod("applyAttack", int.class, boolean.class);
        hit.setAccessible(true);
        synchronized (c)
        {
            mp[2] = cost;
            c.keyPressed(49);
            c.keyReleased(49);
            assertTrue(g.player.combo > 0);
            hit.invoke(g, -1, false);
            assertEquals(5, g.player.state);
        }
        Emu.await("the stagger to end", 5, () -> g.player.state != 5);
        Thread.sleep(500);
        assertEquals(0, g.player.combo);

        // A level-up gives a point; the skill page (menu tab 4) spends it on skill 2.
        g.addExp(g.expToNext[c.resultFlag]);
        final int points = mp[1];
        assertTrue(points > 0);
        for (int i = 0; i < 5 && g.mode != 2; i++)
            key(c.scriptShowing ? -5 : g.showingHint ? 35 : -6); // the level-up page and hint first
        assertEquals(2, g.mode);
        for (int i = 0; i < 3; i++)
            key(-4);
        assertEquals(4, g.inGameMenu.mode);
        key(-5);
        key(-4);
        key(-4);
        assertEquals(2, g.inGameMenu.cursor);
        key(-5); // 加点
        key(-5);
        assertEquals(2, g.levels[2]);
        assertEquals(points - 1, mp[1]);
        assertEquals(50, g.skillCost(2));
    }

    @Test
    public void costAndCooldownRules() throws InterruptedException
    {
        GameScreen g = play().gameScreen;
        int[] levels = g.levels.clone();
        byte job = c.header[0];
        try
        {
            // Hero 0 with job 1: levels below 2 cost the base; level scales; skill 5 floors at 10.
            g.levels[2] = 1;
            assertEquals(20, g.skillCost(2));
            g.levels[2] = 3;
            assertEquals(65, g.skillCost(2));
            g.levels[3] = 3;
            assertEquals(78, g.skillCost(3));
            g.levels[5] = 30;
            assertEquals(10, g.skillCost(5));
            g.levels[0] = 0;
            assertEquals(20, g.skillCost(0));
            // Slot to cooldown index: job 2 shifts skills above 1 by 5 (levels[7..11]).
            c.header[0] = 2;
            assertEquals(7, g.adjustedCost(0));
            g.levels[7] = 1;
            assertEquals(80, g.skillCost(2));
            g.levels[7] = 2;
            assertEquals(96, g.skillCost(2));
        }
        finally
        {
            c.header[0] = job;
            System.arraycopy(levels, 0, g.levels, 0, levels.length);
        }
    }
}
