import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 洗点丹 (item effect 4): the stat points spent above the defaults go back to the pool, HP refills. */
public class StatResetTest
{
    @Test
    public void spentPointsReturnToThePool() throws InterruptedException
    {
        GameCanvas c = Emu.startGame();
        GameScreen g = Emu.newGame(c);
        synchronized (c)
        {
            c.bagIds[0] = 4; // one 洗点丹 in the bag
            c.bagCounts[0] = 1;
            int pool = g.stats[0][0];
            g.stats[0][9] += 2;  // two points spent on the first stat
            g.player.hp = 10;
            g.useItem(0, false);
            assertEquals(pool + 2, g.stats[0][0]);
            assertEquals(5, g.stats[0][9]);
            assertEquals(g.player.maxHp, g.player.hp);
            assertEquals(-1, c.bagIds[0]);
        }
    }
}
