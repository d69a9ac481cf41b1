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
    int animState;
    int animStep;
    int area;
    int armorA;
    int armorB;
    int attackPhase;
    byte baseSprite;
    int castFrame;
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
    int drawX;
    int drawY;
    int duration;
    int element;
    byte eventFlag;
    int eventParam;
    int eventValue;
    int exp;
    byte facing;
    boolean flagged;
    int frame;
    int frameTotal;
    int guard;
    int heroAPose;
    int heroBPose;
    boolean hit;
    int hp;
    int hpA;
    int hpB;
    int hpFirst;
    int hpMaxA;
    int hpMaxB;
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
    int mana2;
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
    byte pendingItem;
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
    byte savedTile;
    int scrollTick;
    int selectedSlot;
    int skillId;
    int slideStep;
    int slideSteps;
    int slot;
    int sp;
    int speed;
    byte sprite;
    int spriteId;
    int stackAmount;
    int stance;
    byte state;
    int stateTimer;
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
    byte tileCode;
    int tileX;
    int tileY;
    int timer;
    int trait;
    int turn;
    int typeId;
    int typeIndex;
    boolean visible;
    int waitTicks = -1;
    int weaponA;
    int weaponB;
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
     * Adds to the first character's hp, at most up to maxHp.
     */
    public void addMana(int amount)
    {
        hp += amount;
        if (hp > maxHp)
            hp = maxHp;
    }

    /**
     * Charge goes to the first character's hp, at most maxHp.
     */
    public void addCharge(int amount)
    {
        hp += amount;
        if (hp > maxHp)
            hp = maxHp;
    }

    /**
     * Rage goes to the second character's hp (mp), at most maxMp.
     */
    public void addRage(int amount)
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
