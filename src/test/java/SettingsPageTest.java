import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 游戏设定: every row changed, saved by the soft key, and a fresh settings load applies it. */
public class SettingsPageTest
{
    @Test
    public void changeEveryRowSaveAndReload() throws InterruptedException
    {
        final GameCanvas c = Emu.startGame();
        final GameMenu menu = Emu.mainMenu(c);
        Emu.key(c, -1);
        Emu.key(c, -1);
        Emu.key(c, -1);
        assertEquals(3, menu.menuIndex);
        Emu.key(c, -5);
        assertEquals(0, menu.subIndex);
        assertEquals(40, c.frameDelay);

        Emu.key(c, -4);           // 声音 off: the MidiPlayer stops
        assertEquals(0, c.menuValues[0]);
        assertFalse(c.music.soundOn);
        Emu.key(c, -2);
        Emu.key(c, 54);           // 速度 1 -> 2
        Emu.key(c, 56);
        Emu.key(c, -3);           // 拾取物品 1 -> 0
        Emu.key(c, -2);
        Emu.key(c, 52);           // 画面特效 1 -> 0
        assertEquals(3, c.lastIndex);
        Emu.key(c, -7);
        assertEquals(-1, menu.subIndex);
        assertEquals(20, c.frameDelay);

        // Scribble over the values, then load the record as start-up does.
        c.menuValues[0] = c.menuValues[1] = c.menuValues[2] = c.menuValues[3] = 1;
        c.music.soundOn = true;
        c.frameDelay = 50;
        c.settingsIo(1);
        c.applySpeedSetting();
        assertEquals(0, c.menuValues[0]);
        assertEquals(2, c.menuValues[1]);
        assertEquals(0, c.menuValues[2]);
        assertEquals(0, c.menuValues[3]);
        assertFalse(c.music.soundOn);
        assertEquals(20, c.frameDelay);

        // Sound back on from the page turns the player on again.
        Emu.key(c, -5);
        Emu.key(c, 52);
        assertTrue(c.music.soundOn);
    }
}
