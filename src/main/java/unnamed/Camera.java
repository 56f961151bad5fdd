/*
 * The view onto the world: (viewX, viewY) is the world point at the view's top-left corner and
 * (viewWidth, viewHeight) its size. The world bounds keep the view and the actors inside the
 * current scene; the screen offset from setPosition is added when converting to the screen.
 */
package unnamed;

public class Camera {

    /** The renderer of the current paint. */
    public Renderer renderer;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int worldX;
    public int worldY;
    public int worldWidth;
    public int worldHeight;
    private int screenX;
    private int screenY;

    /**
     * Sets where the view's top-left corner lies on the screen.
     */
    public void setPosition(int sx, int sy) {
        screenX = sx;
        screenY = sy;
    }

    /**
     * Moves the view's top-left corner to (x, y), kept inside the world once it has bounds.
     */
    public void moveTo(int x, int y) {
        viewX = x;
        viewY = y;
        if (worldWidth > 0) {
            limitTo(0, 0, worldWidth, worldHeight);
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        worldX = x;
        worldY = y;
        worldWidth = w;
        worldHeight = h;
    }

    /**
     * Keeps the view inside the rectangle (x, y, w, h), given relative to the world origin. When
     * the rectangle is smaller than the view, the view keeps to its top-left edge.
     */
    public void limitTo(int x, int y, int w, int h) {
        if (viewX > worldX + x + w - viewWidth) {
            viewX = worldX + x + w - viewWidth;
        }
        if (viewX < worldX + x) {
            viewX = worldX + x;
        }
        if (viewY > worldY + y + h - viewHeight) {
            viewY = worldY + y + h - viewHeight;
        }
        if (viewY < worldY + y) {
            viewY = worldY + y;
        }
    }

    public int toScreenX(int wx) {
        return wx - viewX + screenX;
    }

    public int toScreenY(int wy) {
        return wy - viewY + screenY;
    }
}
