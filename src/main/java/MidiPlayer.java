/*
 * Wraps one MMAPI Player for a looping MIDI track and keeps track of whether it is playing. load
 * replaces the player; play starts it only when sound is on, it is not muted and it is not already
 * playing; stop halts it and resets the counters. refresh chooses between stop and play from
 * muted, isElapsed counts calls while stopped, and applySetting sets the on or off flag that play
 * checks.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer
{
    public boolean muted = false;
    Player player;
    int volume;
    int loopMode = 2;
    boolean soundOn = true;
    boolean ready = true;
    boolean playing = false;
    boolean justStarted = false;
    int elapsed = 0;
    
    public MidiPlayer()
    {
        volume = 127;
        // Loads the first track at construction so play has a player to start.
        this.load("/snd/B0.mid", -1);
    }
    
    public void collect(int id, int value)
    {
        System.gc();
    }
    
    public void load(String path, int mode)
    {
        try
        {
            if (player != null)
                player.close();
            player = null;
            // The previous player is closed and dropped first; if creation fails, the exception is
            // printed and player stays null.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            player.prefetch();
            player.setMediaTime(0L);
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(80);
            player.setLoopCount(-1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void stop()
    {
        try
        {
            if (player != null)
                player.stop();
        }
        catch (Exception e)
        {
            System.out.println("MoStopSound Error");
        }
        // These reset even when stop throws, so play can start again.
        playing = false;
        elapsed = 0;
        justStarted = false;
    }
    
    // Counts calls while stopped; true once more than 20 have passed
    public boolean isElapsed()
    {
        if (!playing)
        {
            ++elapsed;
            if (elapsed > 20)
                return true;
        }
        return false;
    }
    
    public synchronized boolean play(int id)
    {
        // Returns true whenever a start was attempted; a failure in start itself is only printed.
        if (soundOn && !muted && !playing)
        {
            playing = true;
            justStarted = true;
            try
            {
                player.start();
                elapsed = 0;
            }
            catch (Exception e)
            {
                System.out.println("PlaySound Error:");
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
    
    // Brings the track in line with muted: stopped while muted, otherwise started again if it is
    // not playing.
    public void refresh()
    {
        if (muted)
            stop();
        else
            play(-1);
    }
    
    public synchronized void onEvent(int id)
    {
    }
    
    public void onTick(int value)
    {
    }
    
    public void onReset()
    {
    }
    
    public void setLoopMode(int loopMode)
    {
        this.loopMode = loopMode;
    }
    
    public void applySetting(byte[] setting)
    {
        // Only byte 0 matters: 0 turns sound off and anything else turns it on; a track already
        // playing is not stopped, and the next play call checks the flag.
        if (setting[0] == 0)
            soundOn = false;
        else
            soundOn = true;
    }
    
    public void setStarted(boolean started)
    {
        justStarted = started;
    }
}
