/*
 * Runs two checks on one shared game. The first test fights beside the first enemy until a hit's
 * number appears in the effect pool as an active entry of kind 0 with timer -100. It then checks
 * that entry is on the enemy's cell and waits for it to be drawn and switch off. The second test
 * sets a status cooldown and the refresh flag, then counts the active kind 69 entries, expecting
 * exactly one. Every pool read holds the canvas monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map effects: a hit's number pops up over the enemy's cell and goes away; a running status keeps one effect on the hero. */
public class MapEffectTest
{
    /**
     * Set once in start and shared by both tests.
     */
    private static GameCanvas c;
    private static GameScreen g;

    @BeforeClass
    public static void start() throws InterruptedException
    {
        c = Emu.startGame();
        g = Emu.newGame(c);
        // This HP lets the hero survive counterattacks over many rounds beside the enemy.
        g.player.maxHp = g.player.hp = 9999;
    }

    @Test
    public void hitNumberOverTheEnemyEnds() throws InterruptedException
    {
        Unit e = g.enemies[0];
        Actor2 popup = null;
        // Each round steps beside the enemy and faces it again, since it may have moved. It then
        // holds -5 and polls 30 times at 10 ms for the popup.
        for (int t = 0; t < 100 && popup == null; t++)
        {
            Emu.stepBeside(c, g, e);
            Emu.face(c, g, e);
            c.keyPressed(-5);
            for (int f = 0; f < 30 && popup == null; f++)
            {
                Thread.sleep(10);
                synchronized (c)
                {
                    for (Actor2 m : g.effectPool)
                        if (m.active && m.timer == -100 && m.kind == 0)
                        {
                            popup = m;
                            // Packing the cell as col * 100 + row lets one assertion check both;
                            // for example, column 11, row 9 gives 1109.
                            assertEquals("the number sits on the enemy's cell", e.col * 100 + e.row, m.cellX * 100 + m.cellY);
                        }
                }
            }
            // The key is released and the test waits 200 ms so that the next round's press is a
            // fresh one.
            c.keyReleased(-5);
            Thread.sleep(200);
        }
        // The lambda below needs an effectively final copy of the popup.
        final Actor2 p = popup;
        assertTrue("a hit shows its number", p != null);
        // A frame above 0 shows the popup was drawn at least once, and an inactive flag shows it
        // ended.
        Emu.await("the number to be drawn and end", 5, () -> p.frame > 0 && !p.active);
    }

    @Test
    public void statusKeepsOneEffect() throws InterruptedException
    {
        synchronized (c) // a status as a loaded save restores it
        {
            g.cooldowns[1] = 200;
            g.statusRefresh = true;
        }
        // The wait lets the refresh run more than once, so a duplicate effect would show up in the
        // count.
        Thread.sleep(1500);
        int n = 0;
        synchronized (c)
        {
            for (Actor2 m : g.effectPool)
                if (m.active && m.kind == 69)
                    n++;
            assertEquals("one poison effect on the hero", 1, n);
            assertTrue(g.effects[0] != null && g.effects[0].active);
        }
    }
}
