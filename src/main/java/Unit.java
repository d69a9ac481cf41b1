/**
 * An enemy or NPC on the map.
 */
public class Unit extends Actor
{
    boolean ambush;
    int energy;
    int energyMax;
    boolean flag;
    boolean flying;
    byte homeCol;
    byte homeRow;
    boolean passive;
    boolean moving;
    boolean needsTurn;
    Actor owner;
    byte pendingKind;
    int phase;
    boolean spawnDeferred;
    int respawnTimer;
    boolean skipNext;
    boolean skipAiDecision;

    // After a kill the unit waits respawnTimer ticks, then respawnUnit puts it back at full hp.
    public void clearState()
    {
        state = 0;
        hp = maxHp;
        moving = true;
        respawnTimer = 100;
    }
}
