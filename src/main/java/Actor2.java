/**
 * An effect, popup or drop on the map.
 */
public class Actor2
{
    boolean active;
    boolean alive;
    int animTimer;
    int cellX;
    int cellY;
    int col;
    int direction;
    int duration;
    int frame;
    int frameCount;
    int frameTotal;
    byte kind;
    int kindCode;
    int layer;
    int lifeTicks;
    int moving;
    int ownerId;
    int phase;
    int posX;
    int posY;
    int row;
    int speed;
    int state;
    int ticks;
    int tileX;
    int tileY;
    int timer;
    byte type;
    int typeIndex;
    int value;
    byte variant;
    int x;
    int y;
}
