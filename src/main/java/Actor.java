/**
 * The hero and every unit on the map. Enemies and NPCs are Units.
 */
public class Actor
{
    byte action;
    boolean active;
    int aiMode;
    int aimX;
    int aimY;
    boolean alive = true;
    int altPose;
    int amount;
    int animFrame;
    int animStep;
    int area;
    int attackPhase;
    byte baseSprite;
    int categoryLabels;
    int cellX;
    int cellY;
    int col;
    int combo;
    int confirmed;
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
    byte facing;
    boolean flagged;
    int frame;
    int frameTotal;
    int guard;
    boolean hit;
    int hp;
    int hpFirst;
    int hpSecond;
    byte id;
    int idleAction;
    int image;
    int imageId;
    int infoToggled;
    int interacting;
    byte kind;
    int lastDir;
    int level;
    int levelB;
    int levelFirst;
    int levelObj;
    int levelSecond;
    Actor linked;
    int mana;
    int maxHp;
    int maxHpFirst;
    int maxHpSecond;
    int maxLevelA;
    int maxLevelB;
    int maxMp;
    int moveCounter;
    int moveInterval;
    int moveLength;
    int moveLimit;
    int moveProgress;
    int moveStep;
    int mp;
    int offsetX;
    int offsetY;
    int oldCol;
    int oldRow;
    int pageCount;
    Actor partner;
    int pendingFlag;
    int pendingMove;
    int pixelX;
    int pixelY;
    int pose;
    int posX;
    int posY;
    int rank;
    int restTimer;
    int row;
    byte savedCell;
    int scrollTick;
    int selectedSlot;
    int slideStep;
    int slideSteps;
    int slot;
    int sp;
    int speed;
    byte sprite;
    int spriteId;
    int stackAmount;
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
    int tileX;
    int tileY;
    int timer;
    int trait;
    int turn;
    int typeIndex;
    boolean visible;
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
