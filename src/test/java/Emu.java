import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator's headless device once per test JVM, with its record stores in memory, and
 * drives the game as the phone does: keys go to the canvas, the canvas's own thread runs the loop.
 */
class Emu
{
    private static boolean started;

    static synchronized void start()
    {
        if (started)
            return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[0]);
        started = true;
    }

    /** Starts MoApp on the headless device and returns its canvas once the loop runs. */
    static synchronized GameCanvas startGame() throws InterruptedException
    {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "MoApp"});
        started = true;
        for (int i = 0; i < 200; i++)
        {
            MoApp app = (MoApp) MIDletBridge.getCurrentMIDlet();
            if (app != null && app.canvas != null)
                return app.canvas;
            Thread.sleep(50);
        }
        throw new AssertionError("MoApp did not start");
    }

    /** Answers yes to the sound prompt and leaves the title: the main menu's list is up. */
    static GameMenu mainMenu(final GameCanvas c) throws InterruptedException
    {
        await("the sound prompt", 15, () -> c.screenState == 111);
        key(c, -6);
        await("the title", 15, () -> c.screenState == 5 && c.dialogId < 0 && c.titleMenu != null);
        final GameMenu menu = c.titleMenu;
        key(c, -5);
        await("the main menu", 5, () -> menu.loaded);
        return menu;
    }

    /** Sets the hero on a free cell (code -6 or lower, as placePlayer takes) beside unit e, between frames (a wandering enemy can lead a walk into a wall or off its area). */
    static void stepBeside(GameCanvas c, GameScreen g, Unit e) throws InterruptedException
    {
        synchronized (c)
        {
            for (int d = 0; d < 4 && Math.abs(e.col - g.player.col) + Math.abs(e.row - g.player.row) != 1; d++)
                if (g.baseTiles[(e.row + (d - 1) % 2) * g.mapWidth + e.col + (2 - d) % 2] <= -6)
                    g.movePlayerTo(e.col + (2 - d) % 2, e.row + (d - 1) % 2);
        }
        Thread.sleep(100);
    }

    /**
     * Beside unit e, faces it between frames and presses fire (a direction key pressed after e
     * stepped away would walk the hero, and onto the transfer tile at (15,5) off the map); elsewhere
     * steps beside it. Returns whether it fired.
     */
    static boolean strike(GameCanvas c, GameScreen g, Unit e) throws InterruptedException
    {
        if (!face(c, g, e))
        {
            stepBeside(c, g, e);
            return false;
        }
        key(c, -5);
        Thread.sleep(300);
        return true;
    }

    /** Turns the hero towards unit e, between frames, when it stands beside it; returns whether it does. */
    static boolean face(GameCanvas c, GameScreen g, Unit e)
    {
        synchronized (c)
        {
            int dx = e.col - g.player.col, dy = e.row - g.player.row;
            boolean beside = Math.abs(dx) + Math.abs(dy) == 1;
            if (beside) // up 0, right 1, down 2, left 3
                g.player.direction = (byte) (dx == 1 ? 1 : dx == -1 ? 3 : dy == 1 ? 2 : 0);
            return beside;
        }
    }

    /** Answers yes to the sound prompt, starts a new game in slot 1 and fires through the intro into field play. */
    static GameScreen newGame(final GameCanvas c) throws InterruptedException
    {
        await("the sound prompt", 15, () -> c.screenState == 111);
        key(c, -6);
        await("the main menu", 15, () -> c.titleMenu != null && c.dialogId < 0);
        for (int i = 0; i < 3; i++)
            key(c, -5);
        await("the map", 30, () -> c.screenState == 9 && c.dialogId < 0 && c.gameScreen != null);
        GameScreen g = c.gameScreen;
        for (int i = 0; i < 20 && g.mode != 1; i++)
            key(c, -5);
        if (g.mode != 1)
            throw new AssertionError("field play after the intro");
        return g;
    }

    /** Waits until the hero's step and the pause after it are over: until then a key is dropped, and a fire on the first frame after a step swings instead of talking. */
    static void stand(final GameScreen g) throws InterruptedException
    {
        await("the hero to stand", 5, () -> g.mode != 1 || g.player.moveProgress == g.player.moveLength && g.cooldown <= 0 && g.player.state != 1);
    }

    /** A short tap: one step, or a turn where the way is blocked; tapped again while the loop took neither. */
    static void tap(GameCanvas c, int key) throws InterruptedException
    {
        Actor p = c.gameScreen.player;
        int at = p.col * 100 + p.row;
        int facing = new int[] {0, 2, 3, 1}[-key - 1];
        for (int i = 0; i < 5 && (i == 0 || p.col * 100 + p.row == at && p.direction != facing); i++)
        {
            c.keyPressed(key);
            Thread.sleep(40);
            c.keyReleased(key);
            Thread.sleep(300);
            stand(c.gameScreen);
        }
    }

    static void walk(GameCanvas c, int key, int col, int row) throws InterruptedException
    {
        GameScreen g = c.gameScreen;
        for (int i = 0; i < 20 && (g.player.col != col || g.player.row != row); i++)
            tap(c, key);
        org.junit.Assert.assertEquals(col + "," + row, g.player.col + "," + g.player.row);
    }

    /** Fire at the NPC ahead until its talk or popup opens: a fire while the hero is still stepping or idling is lost or swings. */
    static void talk(final GameCanvas c) throws InterruptedException
    {
        pressUntil(c, -5, () -> c.panelCursor >= 0 || c.scriptShowing);
        org.junit.Assert.assertTrue(c.panelCursor == 1 || c.scriptShowing);
    }

    /** Presses a key until cond holds, at most four times, waiting half a second after each: a press the loop missed is pressed again. */
    static void pressUntil(GameCanvas c, int code, Cond cond) throws InterruptedException
    {
        for (int i = 0; i < 4 && !cond.ok(); i++)
        {
            key(c, code);
            for (int t = 0; t < 25 && !cond.ok(); t++)
                Thread.sleep(20);
        }
    }

    /** Takes the map's 山贼 off for good, with the game's unplaceUnit and no respawn, for the jobs around the chief and the shops: they roam up to them, and their hits stagger the hero, who then swings instead of talking. */
    static void withoutBandit(GameCanvas c)
    {
        synchronized (c)
        {
            for (int k = 0; k < c.gameScreen.enemyCount; k++)
            {
                Unit e = c.gameScreen.enemies[k];
                if (e.active)
                    c.gameScreen.unplaceUnit(e, false);
                e.moving = false;
            }
        }
    }

    /** Presses and releases one key, then lets the loop run a few frames. */
    static void key(GameCanvas canvas, int code) throws InterruptedException
    {
        canvas.keyPressed(code);
        Thread.sleep(150);
        canvas.keyReleased(code);
        Thread.sleep(150);
    }

    interface Cond { boolean ok(); }

    /** Waits up to the given seconds for cond; fails with what if it never holds. */
    static void await(String what, double seconds, Cond cond) throws InterruptedException
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!cond.ok())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
