import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fighting: fire hits the 山贼 on map 84, a kill gives experience, two kills a level. (The enemy hurting the hero is DeathPromptTest's.) */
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
