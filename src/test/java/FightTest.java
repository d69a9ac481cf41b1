import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fighting: fire hits the 山贼 on map 84, a kill gives experience, two kills a level; fires chain the combo to 4. (The enemy hurting the hero is DeathPromptTest's.) */
public class FightTest
{
    private GameCanvas c;
    private GameScreen g;

    @Test
    public void killGainLevelAndGetHurt() throws InterruptedException
    {
        c = Emu.startGame();
        g = Emu.newGame(c);
        g.player.maxHp = g.player.hp = 9999; // the hero outlasts both fights
        comboToFour();

        fightOnce();
        assertEquals("one kill does not level", 1, g.player.level);
        assertTrue("experience from the kill", g.stats[0][3] > 0);

        Emu.await("the enemy's respawn", 40, () -> g.enemies[0].active);
        int maxBefore = g.player.maxHp;
        fightOnce();
        assertEquals("two kills level up", 2, g.player.level);
        assertTrue("max HP up", g.player.maxHp > maxBefore);
        assertEquals("refilled", g.player.maxHp, g.player.hp);
    }

    /** Swings at the air: each fire after the first comes while the hero stands within the combo window (exp + graceFrames frames from a swing's start). */
    private void comboToFour() throws InterruptedException
    {
        for (int n = 1; n <= 4; n++)
        {
            final boolean first = n == 1;
            Emu.await("the hero standing within the combo window", 5, () -> {
                synchronized (c)
                {
                    boolean in = g.player.state != 2 && (first || g.sinceAction < g.exp + g.graceFrames);
                    if (in)
                        c.keyPressed(-5);
                    return in;
                }
            });
            Emu.await("the swing", 2, () -> g.player.state == 2);
            c.keyReleased(-5);
            assertEquals("combo count", n, g.comboCount);
        }
    }

    /** Strikes at enemy 0 until it is gone; its HP must drop on a hit. */
    private void fightOnce() throws InterruptedException
    {
        Unit e = g.enemies[0];
        boolean hit = false;
        for (int t = 0; t < 200 && e.active; t++)
        {
            int hp = e.hp;
            if (Emu.strike(c, g, e))
                hit |= e.hp < hp;
        }
        assertTrue("hits lowered the enemy's HP", hit);
        assertTrue("the enemy was killed", !e.active);
    }
}
