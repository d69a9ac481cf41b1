import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up to the main menu: logos, sound prompt, title, menu, About, Exit. */
public class StartupTest
{
    @Test
    public void logosSoundPromptMenuAboutExit() throws InterruptedException
    {
        final GameCanvas c = Emu.startGame();
        final MoApp app = c.midlet;
        Emu.await("the logos to pass to the sound prompt", 15, () -> c.screenState == 111);

        // Right soft key: no sound. The answer is in the settings record and a fresh load reads it.
        Emu.key(c, -7);
        c.menuValues[0] = 1;
        c.settingsIo(1);
        assertEquals(0, c.menuValues[0]);
        assertFalse(c.music.soundOn);

        Emu.await("the title", 15, () -> c.screenState == 5 && c.dialogId < 0 && c.titleMenu != null);
        final GameMenu menu = c.titleMenu;
        Thread.sleep(1500);
        assertFalse("no music with sound off", c.music.playing);
        Emu.key(c, -5);
        Emu.await("the main menu", 5, () -> menu.loaded);
        assertEquals(0, menu.menuIndex);
        Emu.key(c, -1);
        assertEquals(5, menu.menuIndex);
        Emu.key(c, 50);
        assertEquals(4, menu.menuIndex);

        // 游戏关于: three pages, down wraps, the right soft key goes back.
        Emu.key(c, -5);
        assertEquals(0, menu.subIndex);
        Emu.key(c, -2);
        Emu.key(c, 56);
        assertEquals(2, menu.subIndex);
        Emu.key(c, -2);
        assertEquals(0, menu.subIndex);
        Emu.key(c, -7);
        assertEquals(-1, menu.subIndex);

        // 游戏结束 ends the MIDlet.
        Emu.key(c, -2);
        Emu.key(c, -5);
        assertNull(c.gameThread);
        Emu.await("the MIDlet to end", 5, () -> MIDletBridge.getCurrentMIDlet() != app);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}
