import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Save and continue: a game played in slot 2 is saved from the system page,
 * left for the main menu and continued from 游戏继续; an empty slot shows its message.
 */
public class SaveTest
{
    static GameCanvas c;

    static void walk(int key, int steps) throws InterruptedException
    {
        for (int i = 0; i < steps; i++)
        {
            c.keyPressed(key);
            Thread.sleep(40);
            c.keyReleased(key);
            Thread.sleep(200);
        }
    }

    /** What a continued game must bring back. */
    static String state()
    {
        GameScreen g = c.gameScreen;
        Actor p = g.player;
        return "map " + c.completion + " cell " + p.col + "," + p.row + " level " + p.level + "/" + p.levelB
            + " hp " + p.hp + "/" + p.maxHp + " mp " + p.mp + "/" + p.maxMp + " money " + c.lastPicked
            + " side " + c.resultFlag + " quest " + g.levelIndex
            + " bag " + java.util.Arrays.toString(c.bagIds) + java.util.Arrays.toString(c.bagCounts)
            + " quick " + java.util.Arrays.toString(g.chestIds) + java.util.Arrays.toString(g.amounts)
            + " stats " + java.util.Arrays.deepToString(g.stats) + " flags " + java.util.Arrays.toString(g.ammoCounts)
            + java.util.Arrays.toString(g.levels) + java.util.Arrays.toString(g.cooldowns);
    }

    @Test
    public void savedSlotContinuesAndEmptySlotSaysSo() throws InterruptedException
    {
        c = Emu.startGame();
        Emu.await("sound prompt", 10, () -> c.screenState == 111);
        Emu.key(c, -6);
        Emu.await("main menu", 10, () -> c.screenState == 5 && c.dialogId == -1);
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.key(c, -4);
        Emu.key(c, -5);
        Emu.await("map 84", 15, () -> c.screenState == 9 && c.dialogId == -1 && c.gameScreen.mode == 3);
        for (int i = 0; i < 6 && c.gameScreen.mode == 3; i++)
            Emu.key(c, -5);
        Emu.await("field play", 5, () -> c.gameScreen.mode == 1);
        walk(-2, 2);
        walk(-4, 3);
        // a purchase as the shop leaves it: money paid, the item in the first bag cell
        c.lastPicked = 1234;
        c.bagIds[0] = 22;
        c.bagCounts[0] = 1;

        Emu.key(c, -6); // the in-game menu opens on the system page
        Emu.key(c, -5); // 保存
        Emu.key(c, -5);
        Emu.await("已保存", 5, () -> c.promptChoice == 0 && c.messageLines[0].indexOf("\u5df2\u4fdd\u5b58") >= 0);
        String saved = state();
        Emu.key(c, -5);
        assertTrue(c.isSlotUsed(1) && !c.isSlotUsed(0) && !c.isSlotUsed(2));

        for (int i = 0; i < 3; i++)
            Emu.key(c, -2); // 主菜单
        Emu.key(c, -5);
        Emu.key(c, -5); // yes
        Emu.await("main menu", 10, () -> c.screenState == 6 && c.dialogId == -1);
        c.lastPicked = 0; // the canvas outlives the game: clear what the continue must bring back
        java.util.Arrays.fill(c.bagIds, -1);
        java.util.Arrays.fill(c.bagCounts, 0);
        Emu.key(c, -5); // 游戏继续, first when a save exists
        Emu.key(c, -4);
        Emu.key(c, -4); // slot 3 is empty
        Emu.key(c, -5);
        assertTrue(c.messageLines[0].indexOf("\u6ca1\u6709\u4fdd\u5b58\u7684\u6587\u4ef6") >= 0);
        Emu.key(c, -5);
        Emu.key(c, -3); // slot 2
        Emu.key(c, -5);
        Emu.await("the saved game", 15, () -> c.screenState == 9 && c.dialogId == -1 && c.gameScreen.mode == 1);
        assertEquals(saved, state());
    }
}
