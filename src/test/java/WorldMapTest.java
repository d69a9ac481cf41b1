import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The maps loadLevel's overrides link: from beside a transfer tile a step onto it loads the next
 * map beside the tile that leads back, and a step onto that one returns to the cell it came from.
 */
public class WorldMapTest
{
    @Test
    public void everyTransferLoadsItsMapAndLeadsBack() throws InterruptedException
    {
        final GameCanvas c = Emu.startGame();
        final GameScreen g = Emu.newGame(c);
        final int R = -4, L = -3;
        // map, cell beside its tile, key onto the tile; then the map and cell of arrival
        int[][] links = {{84, 14, 5, R, 5, 1, 4}, {5, 12, 4, R, 85, 1, 5}, {85, 21, 5, R, 8, 1, 4},
                {8, 12, 4, R, 86, 1, 5}, {86, 30, 5, R, 21, 1, 4}, {21, 12, 4, R, 89, 1, 5},
                {89, 34, 5, R, 30, 1, 4}, {95, 1, 5, L, 93, 18, 5}, {93, 1, 5, L, 39, 12, 4},
                {39, 1, 4, L, 35, 12, 4}, {35, 1, 4, L, 92, 32, 5}, {98, 12, 13, R, 93, 18, 5}};
        for (final int[] l : links)
        {
            synchronized (c)
            {
                g.dispatchKeyEvent(l[0], l[1], l[2]); // as a respawn puts the hero on a map
            }
            final int steps = l[0] == 98 ? 2 : 3; // 98's tile leads on to 93, whose leads to 95
            for (int back = 0; back < steps; back++)
            {
                final int[] at = back == 1 ? new int[] {l[4], l[5], l[6]} : new int[] {l[0], l[1], l[2]};
                Emu.await("map " + at[0], 30, () -> c.completion == at[0] && c.dialogId < 0 && g.mode == 1);
                assertEquals("map " + at[0], at[1] + "," + at[2], g.player.col + "," + g.player.row);
                Emu.withoutBandit(c);
                if (back < steps - 1)
                    Emu.tap(c, back == 0 ? l[3] : -7 - l[3]);
            }
        }
    }
}
