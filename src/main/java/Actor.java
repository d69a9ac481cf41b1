/**
 * The hero and every unit on the map. Enemies and NPCs are Units.
 */
public class Actor
{
    byte action;
    boolean active;
    int aiMode;
    boolean alive = true;
    int altPose;
    int attackPhase;
    byte baseSprite;
    int col;
    int combo;
    int cooldownA;
    int cooldownB;
    int cooldownC;
    int cooldownD;
    int damage;
    int defaultImage;
    byte dir;
    byte direction;
    boolean done;
    int duration;
    int element;
    byte eventFlag;
    int exp;
    boolean flagged;
    int frame;
    int frameTotal;
    int guard;
    boolean hit;
    int hp;
    byte id;
    int idleAction;
    int image;
    int imageId;
    int interacting;
    byte kind;
    int lastDir;
    int level;
    int levelB;
    int levelFirst;
    int levelSecond;
    Actor linked;
    int maxHp;
    int maxMp;
    int moveCounter;
    int moveLength;
    int moveLimit;
    int moveProgress;
    int mp;
    int oldCol;
    int oldRow;
    int pendingFlag;
    int pendingMove;
    int pixelX;
    int pixelY;
    int pose;
    int rank;
    int restTimer;
    int row;
    byte savedCell;
    int slideStep;
    int slideSteps;
    int sp;
    int speed;
    byte sprite;
    int spriteId;
    byte state;
    int step;
    int stepCount;
    int stepFlag;
    int stepGoal;
    int stepIndex;
    int stepPos;
    int stepSize;
    int tag;
    Actor target;
    int targetSpeed;
    int timer;
    int trait;
    int recoilDir;
    int waitTicks = -1;
    int x;
    int y;

    /**
     * Adds to hp, at most up to maxHp.
     */
    public void addHp(int amount)
    {
        hp += amount;
        if (hp > maxHp)
            hp = maxHp;
    }

    /**
     * Adds to mp, at most up to maxMp.
     */
    public void addMp(int amount)
    {
        mp += amount;
        if (mp > maxMp)
            mp = maxMp;
    }

    /**
     * Stores the current cell as the one the unit is put back on when it is placed again.
     */
    public void commitMove()
    {
        oldCol = col;
        oldRow = row;
    }

    public void deactivate()
    {
        active = false;
    }
}
