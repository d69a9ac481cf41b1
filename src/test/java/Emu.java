import org.microemu.app.Headless;

/** Boots MicroEmulator's headless device once per test run, with its record stores in memory. */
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
}
