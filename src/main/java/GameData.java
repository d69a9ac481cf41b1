/**
 * The tables the loaders fill: items (/dat/item.git), texts (*.giu), the map's enemy types
 * (/dat/cha.gcr) and NPC types (/dat/cha.gnr), and the clip tables of the sprite sheets.
 */
public class GameData
{
    // items, one entry per item id
    int itemCount;
    int[] itemCodes;
    int[] costs;
    byte[] armor;
    byte[] slots;
    byte[] types;
    short[] grades;
    byte[] itemCounts;
    // equipment type names by the code's hundreds digit (attrs[2]): the slot types 1, 2, 3, 5 and
    // 8, and 6 the gem
    String[] typeNames = {"", "护甲", "头盔", "护手", "", "鞋", "魔石", "", "戒指"};
    // the parts of the code of the item last passed to select()
    int[] attrs = new int[4];

    // the text last loaded: title and labelCount lines, shown from textIndex on
    String title;
    String[] labels;
    int labelCount;
    int textIndex;

    // the map's enemy types (cha.gcr)
    byte objectCount;
    String[] names;
    byte[][] objects;
    int[] attacks;
    int[] defenses;
    int[] levels;
    // animation slot start per sprite id (0 hero, 2.. the map's objects then NPCs), 20 tile slots
    byte[] offsets = new byte[20];

    // the map's NPC types (cha.gnr)
    byte monsterCount;
    byte[][] monsterRecords;
    int[] monsterStates;
    byte[] npcArgs;
    int[] npcIds;
    byte[] npcTypes;
    int[] rewardIds;
    int[] rewardCounts;

    int[] counts;
    int[] kinds;
    int[][] props;

    // sprite sheet clip tables
    byte[][] baseX;
    byte[][] baseY;
    byte[][] baseFrame;
    byte[][] baseId;
    byte[][] clipX0;
    byte[][] clipY0;
    byte[][] clipFrame0;
    byte[][] clipId0;
    byte[][] clipX1;
    byte[][] clipY1;
    byte[][] clipFrame1;
    byte[][] clipId1;
    byte[][] clipX2;
    byte[][] clipY2;
    byte[][] clipFrame2;
    byte[][] clipId2;
    byte[][] singleX;
    byte[][] singleY;
    byte[][] singleFrame;
    byte[][] singleId;

    /**
     * Splits the code of item id into attrs: [0] the category (code / 100000), [1] the
     * use-category (thousands), [2] the type (hundreds) and [3] the effect (last two digits).
     */
    public void select(int id)
    {
        int code = itemCodes[id];
        attrs[0] = code / 100000;
        attrs[1] = code % 100000 / 1000;
        attrs[2] = code % 1000 / 100;
        attrs[3] = code % 100;
    }

    /**
     * Returns the id of the item whose code is code, or -1.
     */
    public int indexOf(int code)
    {
        for (int i = 0; i < itemCount; i++)
        {
            if (itemCodes[i] == code)
                return i;
        }
        return -1;
    }

    /**
     * The bonus an item of quality type gives at upgrade level level.
     */
    public int upgradeBonus(byte type, int level)
    {
        return level * (type + 1);
    }

    /**
     * The stat bonus amount of an item of quality type.
     */
    public int bonusValue(byte type, int amount)
    {
        return amount * (type + 1);
    }

    /**
     * Drops the base tables of slot p before they are read again.
     */
    public void prepareBase(int p)
    {
        baseX[p] = null;
        baseY[p] = null;
        baseFrame[p] = null;
        baseId[p] = null;
    }

    /**
     * Drops the map's enemy and NPC type lists before the next map is read.
     */
    public void clearLists()
    {
        objectCount = 0;
        names = null;
        objects = null;
        attacks = null;
        defenses = null;
        levels = null;
        monsterCount = 0;
        monsterRecords = null;
        monsterStates = null;
        npcIds = null;
        npcTypes = null;
        npcArgs = null;
    }

    /**
     * Drops the tables of the game screen when it is left.
     */
    public void clear()
    {
        clearLists();
        baseX = null;
        baseY = null;
        baseFrame = null;
        baseId = null;
        clipX0 = null;
        clipY0 = null;
        clipFrame0 = null;
        clipId0 = null;
        clipX1 = null;
        clipY1 = null;
        clipFrame1 = null;
        clipId1 = null;
        clipX2 = null;
        clipY2 = null;
        clipFrame2 = null;
        clipId2 = null;
    }
}
