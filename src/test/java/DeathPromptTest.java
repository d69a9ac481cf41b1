import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Death prompt: at HP 0 with item 209 fire revives on the spot and uses the item; without it fire respawns at (20,1) of map 84. */
public class DeathPromptTest
{
    private GameCanvas c;
    private GameScreen g;

    @Test
    public void reviveWithItemElseRespawn() throws InterruptedException
    {
        c = Emu.startGame();
        g = Emu.newGame(c);

        c.bagIds[0] = 209; // one 还魂丹 in the bag
        c.bagCounts[0] = 1;
        dieByEnemy();
        assertEquals(" 要复活吗？", c.messageLines[0]);
        int col = g.player.col, row = g.player.row;
        synchronized (c) // read before the next frame: the enemy beside the hero may hit again at once
        {
            c.keyPressed(-5); // cursor 1: revive
            assertEquals(1, g.mode);
            assertEquals("revived with full HP", g.player.maxHp, g.player.hp);
            assertEquals("revived on the spot", col * 100 + row, g.player.col * 100 + g.player.row);
            assertTrue("the 还魂丹 is used", !g.hasActiveItem(209));
        }
        c.keyReleased(-5);

        dieByEnemy();
        assertEquals(" 返回记录点。", c.messageLines[0]);
        Emu.key(c, -5);
        Emu.await("the respawn", 20, () -> g.mode == 1 && c.dialogId < 0);
        assertEquals(84, c.completion);
        assertEquals("the warp point of quest 1", 20 * 100 + 1, g.player.col * 100 + g.player.row);
        assertEquals(g.player.maxHp, g.player.hp);
    }

    /** Steps next to enemy 0 with 1 HP and waits for its hit and the prompt. */
    private void dieByEnemy() throws InterruptedException
    {
        Unit e = g.enemies[0];
        for (int t = 0; t < 200 && g.mode == 1; t++)
        {
            g.player.hp = Math.min(g.player.hp, 1);
            int dx = e.col - g.player.col, dy = e.row - g.player.row;
            if (Math.abs(dx) + Math.abs(dy) == 1)
                Thread.sleep(300);
            else
                Emu.stepBeside(c, g, e);
        }
        assertEquals("HP 0 opens the prompt", 5, g.mode);
        Emu.await("the prompt", 5, () -> c.promptChoice >= 0);
    }
}
