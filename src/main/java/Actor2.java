/**
 * An effect, popup or drop on the map.
 */
public class Actor2
{
    boolean active;
    int animTimer;
    int cellX;
    int cellY;
    int col;
    int direction;
    int frame;
    int frameTotal;
    byte kind;
    int itemId;
    int amount;
    int posX;
    int posY;
    int row;
    int state;
    int timer;
    int value;
}
