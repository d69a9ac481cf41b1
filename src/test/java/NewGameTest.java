import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game from the menu into map 84, walking and the transfer tile to map 5 and back, the HUD's
 * values and the overwrite prompt of a used slot. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest
{
    static GameCanvas canvas;

    /** Taps an arrow until the hero's column (left/right) or row (up/down) is at, or stops short of, to, or another map loads. */
    static void walk(int key, int to) throws InterruptedException
    {
        Emu.await("loading to end", 10, () -> canvas.dialogId == -1);
        int map = canvas.completion;
        for (int i = 0; i < 40; i++)
        {
            Actor p = canvas.gameScreen.player;
            if ((key == -3 || key == -4 ? p.col : p.row) == to || canvas.dialogId > -1 || canvas.completion != map)
                return;
            canvas.keyPressed(key);
            Thread.sleep(40);
            canvas.keyReleased(key);
            Thread.sleep(120);
        }
    }

    @Test
    public void a_newGameReachesMap84AndTheIntroEnds() throws InterruptedException
    {
        canvas = Emu.startGame();
        Emu.await("sound prompt", 10, () -> canvas.screenState == 111);
        Emu.key(canvas, -6);
        Emu.await("main menu", 10, () -> canvas.screenState == 5 && canvas.dialogId == -1);
        Emu.key(canvas, -5);
        Emu.key(canvas, -5);
        Emu.key(canvas, -4);
        Emu.key(canvas, -5);
        Emu.await("map 84 and the intro script", 30,
                () -> canvas.screenState == 9 && canvas.dialogId == -1 && canvas.gameScreen.mode == 3);
        assertEquals(84, canvas.completion);
        assertEquals(1, canvas.currentSlot);
        for (int i = 0; i < 6 && canvas.gameScreen.mode == 3; i++)
            Emu.key(canvas, -5);
        Emu.await("field play", 5, () -> canvas.gameScreen.mode == 1);
        // the intro's last step walks the hero one cell down from (3, 3)
        assertEquals(3, canvas.gameScreen.player.col);
        assertEquals(4, canvas.gameScreen.player.row);
    }

    @Test
    public void b_walkingMovesTheHeroAndAWallStopsIt() throws InterruptedException
    {
        Emu.withoutBandit(canvas); // it roams onto the hero's way, and its hits stagger or kill the hero
        walk(-2, 6);
        assertEquals(6, canvas.gameScreen.player.row);
        walk(-3, 0);
        assertEquals(1, canvas.gameScreen.player.col); // column 0 is wall
        walk(-4, 2);
        assertEquals(2, canvas.gameScreen.player.col);
    }

    @Test
    public void c_theTransferTileLoadsMap5AndBack() throws InterruptedException
    {
        walk(-4, 14);
        walk(-1, 5);
        walk(-4, 15);
        Emu.await("map 5", 10, () -> canvas.completion == 5 && canvas.dialogId == -1);
        assertEquals(1, canvas.gameScreen.player.col);
        assertEquals(4, canvas.gameScreen.player.row);
        walk(-3, 0);
        Emu.await("map 84", 10, () -> canvas.completion == 84 && canvas.dialogId == -1);
        assertEquals(14, canvas.gameScreen.player.col);
        assertEquals(5, canvas.gameScreen.player.row);
    }

    @Test
    public void ab_theHudShowsBothSidesFull() throws InterruptedException
    {
        GameScreen g = canvas.gameScreen;
        // new game: initDifficulty and the first gainLevel fill side 0 (70) and side 1 (75) and their gauges
        assertEquals(70, g.player.hp);
        assertEquals(70, g.player.maxHp);
        assertEquals(75, g.player.mp);
        assertEquals(75, g.player.maxMp);
        assertEquals(35, g.stats[0][2]);
        assertEquals(35, g.maxMana[0]);
        Thread.sleep(300); // drawStatusPanel runs every frame of mode 1
        assertEquals(1, g.mode);
    }

    @Test
    public void e_aUsedSlotAsksBeforeOverwriting() throws InterruptedException
    {
        canvas.saveGame();
        canvas.saveSlot(0);
        for (int i = 0; i < 20 && canvas.gameScreen.mode != 2; i++)
            Emu.key(canvas, -6); // the in-game menu (once the hero stands idle): system page, 主菜单, yes
        Emu.await("in-game menu", 5, () -> canvas.gameScreen.mode == 2);
        Emu.key(canvas, -5);
        for (int i = 0; i < 3; i++)
            Emu.key(canvas, -2);
        Emu.key(canvas, -5);
        Emu.key(canvas, -5);
        Emu.await("main menu", 10, () -> canvas.screenState == 6 && canvas.dialogId == -1);
        Emu.key(canvas, -1); // 游戏开始 (游戏继续 comes first once a save exists)
        Emu.key(canvas, -5);
        Emu.key(canvas, -4); // slot 2, the saved one
        Emu.key(canvas, -5);
        assertEquals("否 preselected", 2, canvas.promptChoice);
        Emu.key(canvas, -3);
        assertEquals(1, canvas.promptChoice);
        Emu.key(canvas, -4);
        assertEquals(2, canvas.promptChoice);
        Emu.key(canvas, -5); // 否 closes the prompt, the slot panel stays
        assertEquals(-1, canvas.promptChoice);
        assertEquals(6, canvas.screenState);
        Emu.key(canvas, -5);
        Emu.key(canvas, -3);
        Emu.key(canvas, -5); // 是 starts the new game in slot 2
        Emu.await("map 84 again", 15,
                () -> canvas.screenState == 9 && canvas.dialogId == -1 && canvas.gameScreen.mode == 3);
        assertEquals(1, canvas.currentSlot);
    }
}
