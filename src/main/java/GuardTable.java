/**
 * The integrity table that every guarded method compares its check field with before it does
 * anything: indices 0-7 GameScreen, 8-13 GameCanvas, 14-17 InventoryMenu, 18-19 GameMenu.
 */
public class GuardTable
{
    static int[] values = {
        2577, 40528, 29011, 21513, 51607, 20877, 35450, 43088, 29812, 60247,
        52607, 29832, 32022, 51607, 32022, 36423, 13004, 59862, 22488, 14688
    };
}
