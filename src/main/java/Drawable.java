/**
 * A screen the canvas drives: it calls tick() and draw() once per frame and passes the keys on.
 */
public interface Drawable
{
    void tick();

    void draw();

    void onKeyPressed(int keyCode);

    void onKeyReleased(int keyCode);

    void onKeyRepeated(int keyCode);
}
