import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hit chance: a blow lands or misses by the hero's level against the enemy's (column 3 of its data). */
public class HitChanceTest
{
    @Test
    public void hitsByLevel() throws InterruptedException
    {
        GameCanvas c = Emu.startGame();
        GameScreen g = Emu.newGame(c);
        g.player.maxHp = g.player.hp = 9999;
        Unit e = g.enemies[0];
        int hp = e.hp;
        g.data.objects[e.id][3] = 40;
        g.player.level = 1; // 85 + 3 * (1 - 40) is below any roll
        for (int t = 0, fired = 0; t < 100 && fired < 8; t++)
            fired += Emu.strike(c, g, e) ? 1 : 0;
        assertEquals("39 levels below the enemy no blow lands", hp, e.hp);

        g.player.level = 80; // 85 + 3 * (80 - 40) is above any roll
        for (int t = 0, fired = 0; t < 100 && fired < 3 && e.hp == hp; t++)
            fired += Emu.strike(c, g, e) ? 1 : 0;
        assertTrue("40 levels above the enemy the blow lands", e.hp < hp);
    }
}
