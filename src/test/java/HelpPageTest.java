import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 游戏说明: four pages of /dat/help.giu; left/right load a page, up/down scroll, soft key back. */
public class HelpPageTest
{
    @Test
    public void pagesScrollAndBack() throws InterruptedException
    {
        final GameCanvas c = Emu.startGame();
        final GameMenu menu = Emu.mainMenu(c);
        Emu.key(c, -2);
        Emu.key(c, -2);
        Emu.key(c, -5);
        assertEquals(0, menu.subIndex);
        assertEquals("操作说明", c.itemTable.title);

        // The first right goes to page 1 and loads its six lines; down shows lines 5.., # wraps, up goes to the last part.
        Emu.key(c, -4);
        assertEquals(1, c.lastIndex);
        assertEquals("游戏规则", c.itemTable.title);
        assertEquals(6, c.itemTable.labelCount);
        Emu.key(c, -2);
        assertEquals(5, c.itemTable.textIndex);
        Emu.key(c, 35);
        assertEquals(0, c.itemTable.textIndex);
        Emu.key(c, 50);
        assertEquals(5, c.itemTable.textIndex);

        // Left twice from page 1 wraps to page 3; 6 goes on to page 0 and 4 back to 3.
        Emu.key(c, -3);
        Emu.key(c, 52);
        assertEquals(3, c.lastIndex);
        assertEquals("关于", c.itemTable.title);
        Emu.key(c, 54);
        assertEquals("操作说明", c.itemTable.title);
        Emu.key(c, 52);
        Emu.key(c, 52);
        assertEquals(2, c.lastIndex);
        assertEquals("更多游戏", c.itemTable.title);
        Emu.key(c, 49);   // the web link (platformRequest); the page stays
        assertEquals(2, c.lastIndex);

        Emu.key(c, -7);
        assertEquals(-1, menu.subIndex);
        assertEquals(-1, c.loadedIndex);
    }
}
