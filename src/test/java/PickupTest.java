import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Pickup: fire takes a drop from the hero's cell (gold, with its message); the pickup setting 1 reaches the 3x3 around it (a potion). */
public class PickupTest
{
    @Test
    public void goldOnOwnCellItemAround() throws Exception
    {
        final GameCanvas c = Emu.startGame();
        final GameScreen g = Emu.newGame(c);
        Method drop = GameScreen.class.getDeclaredMethod("dropItem", int.class, int.class, int.class, int.class);
        drop.setAccessible(true); // what a kill calls to leave a drop
        int col = g.player.col, row = g.player.row;

        c.menuValues[2] = 0;
        int gold = c.lastPicked;
        drop.invoke(g, col, row, 1, 7); // 7 gold units on the hero's cell
        drop.invoke(g, col, row + 1, 5, 1); // a 金创药 below it
        Emu.await("the hero idle", 5, () -> g.player.state != 2 && g.player.action == g.player.idleAction);
        Emu.key(c, -5);
        assertEquals("gold x10", gold + 70, c.lastPicked);
        assertTrue("its message", java.util.Arrays.asList(g.messages).contains("70 金币"));
        Emu.key(c, -5);
        assertTrue("setting 0: the cell below is out of reach", g.drops[1].active);

        c.menuValues[2] = 1;
        Emu.await("the swing at nothing to end", 5, () -> g.player.state != 2 && g.player.action == g.player.idleAction);
        Emu.key(c, -5);
        assertTrue("setting 1: picked from the 3x3", !g.drops[1].active);
        assertTrue("its message", java.util.Arrays.asList(g.messages).contains("生命药水"));
    }
}
