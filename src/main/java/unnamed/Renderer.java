/*
 * Draws images through the Graphics of the current paint, either at screen positions or at
 * world positions converted by the camera. Null images are skipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Renderer {

    /**
     * Anchor per Sprite transform that puts the source region's top-left pixel on the given point.
     */
    private static final int[] MODULE_ANCHORS = {
        Graphics.TOP | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT,
        Graphics.BOTTOM | Graphics.RIGHT, Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT,
        Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT};

    public Graphics graphics;
    public Camera camera;

    /**
     * Draws the whole image at screen (x, y) with a Sprite transform; anchor 0 means TOP|LEFT.
     */
    public void drawImage(Image img, int x, int y, int transform, int anchor) {
        if (img == null) {
            return;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawWorldImage(Image img, int wx, int wy, int transform, int anchor) {
        drawImage(img, camera.toScreenX(wx), camera.toScreenY(wy), transform, anchor);
    }

    /**
     * Draws the region (sx, sy, w, h) of img with a Sprite transform so that the region's source
     * top-left pixel lands on world point (wx, wy).
     */
    public void drawModule(Image img, int sx, int sy, int w, int h, int transform, int wx, int wy) {
        if (img == null) {
            return;
        }
        graphics.drawRegion(img, sx, sy, w, h, transform, camera.toScreenX(wx), camera.toScreenY(wy),
                MODULE_ANCHORS[transform]);
    }
}
