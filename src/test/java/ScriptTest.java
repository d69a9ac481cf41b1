import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Event scripts: the new game's opening script (scenario 3) runs in mode 3; # skips it. */
public class ScriptTest
{
    @Test
    public void openingScriptRunsAndPoundSkipsIt() throws InterruptedException
    {
        final GameCanvas c = Emu.startGame();
        Emu.await("the sound prompt", 15, () -> c.screenState == 111);
        Emu.key(c, -6);
        Emu.await("the main menu", 15, () -> c.titleMenu != null && c.dialogId < 0);
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.await("the map", 30, () -> c.screenState == 9 && c.dialogId < 0 && c.gameScreen != null);
        final GameScreen g = c.gameScreen;

        // The script holds on its talk (narrator's face) until a key.
        Emu.await("the opening talk", 5, () -> g.mode == 3 && c.scriptShowing);
        assertEquals(3, g.scriptRunner.scriptId);
        assertEquals("旁白", c.faceNames[c.slotIndex[c.animIndex]]);
        Thread.sleep(1000);
        assertTrue(c.scriptShowing);

        // # skips the talk; the script runs on (the hero walks down one cell) and ends in play.
        Emu.key(c, 35);
        Emu.await("play after the script", 5, () -> g.mode == 1);
        assertEquals("3,4", g.player.col + "," + g.player.row);
        assertEquals(1, g.dirFlag); // the opening script's end takes quest 1
    }
}
