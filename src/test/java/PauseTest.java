import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Pause and music: the right soft key and hide/show pause play; the music follows. */
public class PauseTest
{
    @Test
    public void pauseResumeHideShowAndMusic() throws InterruptedException
    {
        final GameCanvas c = Emu.startGame();
        Emu.await("the sound prompt", 15, () -> c.screenState == 111);
        Emu.key(c, -6);
        Emu.await("the title music", 15, () -> c.titleMenu != null && c.dialogId < 0 && playing(c));

        // 游戏开始 on the empty first slot starts a new game.
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.key(c, -5);
        Emu.await("the map", 30, () -> c.screenState == 9 && c.dialogId < 0 && c.gameScreen != null);
        for (int i = 0; i < 20 && c.gameScreen.mode != 1; i++)
            Emu.key(c, -5); // reads through the opening talk
        assertEquals(1, c.gameScreen.mode);
        Emu.await("the music in play", 5, () -> playing(c));
        // the first key in play: the hero idle, and 4 frames since the last mode change (setMode refuses one before)
        Emu.await("the hero idle", 5, () -> c.delay > 3 && c.gameScreen.player.state != 2 && c.gameScreen.player.action == c.gameScreen.player.idleAction);

        Emu.key(c, -7);
        assertEquals(4, c.gameScreen.mode);
        assertTrue(!playing(c));
        Emu.key(c, -7);
        assertEquals(1, c.gameScreen.mode);
        assertTrue("music again after a resume", playing(c));

        // Hidden and shown as the phone does: the pause holds until a key, the music with it.
        Display display = Display.getDisplay(c.midlet);
        display.setCurrent(new Form("call"));
        Emu.await("the music to stop when hidden", 5, () -> !playing(c));
        display.setCurrent(c);
        Emu.await("the pause on show", 5, () -> c.gameScreen.mode == 4);
        Thread.sleep(2000);
        assertEquals(4, c.gameScreen.mode);
        assertTrue(!playing(c));
        Emu.key(c, -7);
        assertEquals(1, c.gameScreen.mode);
        assertTrue(playing(c));
    }

    private static boolean playing(GameCanvas c)
    {
        return c.music.playing && c.music.player.getState() == Player.STARTED;
    }
}
