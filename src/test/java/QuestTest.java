import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * NPC talk, quests, a trigger-tile script, the ending and the second round, played on
 * map 84: the chief (村长) stands at (5,5), the scenario tile is (6,3), a 山贼 at (11,9).
 */
public class QuestTest
{
    private GameCanvas c;

    @Test
    public void questsToTheEndingAndTheSecondRound() throws Exception
    {
        c = Emu.startGame();
        Emu.await("the sound prompt", 15, () -> c.screenState == 111);
        Emu.key(c, -6);
        Emu.await("the main menu", 15, () -> c.titleMenu != null && c.dialogId < 0);
        Emu.key(c, -5); // past the title prompt
        newGame();
        for (int i = 0; i < 20 && c.gameScreen.mode != 1; i++)
            Emu.key(c, -5); // the opening script
        GameScreen g = c.gameScreen;

        // Quest 1: facing the chief, fire talks; its face name shows; fire ends the talk (message 8).
        walkTo(5, 4);
        Emu.tap(c, -2);
        Emu.talk(c);
        assertTrue(c.scriptShowing);
        assertEquals("村长", c.faceNames[c.slotIndex[c.animIndex]]);
        confirm(8);
        assertEquals("three 金创药 join the first quick slot's five", 8, g.amounts[0]);
        // Confirming moves on to quest 4: its two-speaker talk pages, then message 7 takes it.
        Emu.key(c, -5);
        Emu.await("quest 4's talk", 5, () -> g.levelIndex == 4 && c.scriptShowing);
        assertEquals("村外有山贼作乱，", new String(c.charTiles[0][0]));
        Emu.key(c, -5);
        assertEquals(1, c.animIndex);
        confirm(7);
        Emu.key(c, -5);

        // Not done yet: the chief's not-done talk, nothing changes.
        Emu.talk(c);
        assertEquals(3, c.mode);
        Emu.key(c, -5);
        assertEquals(4, g.levelIndex);

        // A trip to map 5 and back beside the chief keeps the quest's kill target.
        for (int map : new int[] {5, 84})
        {
            synchronized (c)
            {
                g.dispatchKeyEvent(map, 5, 4);
            }
            Emu.await("map " + map, 30, () -> c.dialogId < 0 && g.mode == 1 && c.completion == map);
        }
        Emu.tap(c, -2);

        // A kill of the 山贼 (fighting is another job: the kill is dealt through hitEnemy).
        Method hit = GameScreen.class.getDeclaredMethod("hitEnemy", int.class, int.class);
        hit.setAccessible(true);
        synchronized (c)
        {
            hit.invoke(g, 0, 999);
        }
        Emu.withoutBandit(c); // no respawn beside the chief
        assertEquals(1, g.lastEvent);
        Emu.talk(c);
        confirm(8);
        assertTrue("the reward sword", inBag(22));
        assertTrue("and a 还魂丹, which the death prompt offers", g.hasActiveItem(209));

        // Quest 13: two 药草. The scenario tile runs its script; # skips its talk, the items still come.
        Emu.key(c, -5);
        Emu.await("quest 13's talk", 5, () -> g.levelIndex == 13 && c.scriptShowing);
        confirm(7);
        Emu.key(c, -5);
        walkTo(5, 3);
        walkTo(6, 3);
        Emu.await("the tile's script", 5, () -> g.mode == 3 && c.scriptShowing);
        Emu.pressUntil(c, 35, () -> !c.scriptShowing);
        Emu.await("the script's end", 10, () -> g.mode == 1);
        assertEquals(2, c.getItemCount(190));
        walkTo(5, 3);
        walkTo(5, 4);
        Emu.tap(c, -2);
        Emu.talk(c);
        confirm(8);
        assertEquals(0, c.getItemCount(190));

        // The last quest is done: 主线任务完成! 移到主菜单。, then the main menu.
        Emu.key(c, -5);
        Emu.await("message 60", 5, () -> c.promptChoice == 0 && " 主线任务完成！".equals(c.messageLines[0]));
        assertEquals(" 移到主菜单。", c.messageLines[1]);
        Emu.key(c, -5);
        Emu.await("the main menu", 15, () -> c.screenState == 6 && c.titleMenu != null && c.dialogId < 0);

        // A new game now begins the second round: quest 32 in hard mode.
        newGame();
        Emu.await("the second round", 30, () -> c.gameScreen != null && c.gameScreen.mode == 1);
        assertEquals(32, c.gameScreen.levelIndex);
        assertTrue(c.gameScreen.hardMode);
    }

    private void newGame() throws InterruptedException
    {
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.await("the map", 30, () -> c.screenState == 9 && c.dialogId < 0 && c.gameScreen != null);
    }

    /** Pages through the open talk with fire until the message box shows the given message. */
    private void confirm(int message) throws InterruptedException
    {
        for (int i = 0; i < 6 && c.scriptShowing; i++)
            Emu.key(c, -5);
        Emu.await("message " + message, 5, () -> c.promptChoice == 0);
        String[] text = {null, null, null, null, null, null, null, " 进行任务！", " 完成任务！"};
        assertEquals(text[message], c.messageLines[0]);
    }

    private boolean inBag(int id)
    {
        for (int i = 0; i < c.entryCount; i++)
            if (c.bagIds[i] == id)
                return true;
        return false;
    }

    /** Short presses, rows first, until the hero stands on the cell. */
    private void walkTo(int col, int row) throws InterruptedException
    {
        GameScreen g = c.gameScreen;
        for (int i = 0; i < 30 && (g.player.col != col || g.player.row != row); i++)
            Emu.tap(c, g.player.row > row ? -1 : g.player.row < row ? -2 : g.player.col < col ? -4 : -3);
        assertEquals(col + "," + row, g.player.col + "," + g.player.row);
    }
}
