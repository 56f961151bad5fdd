/*
 * One element of a UI layout, and the root of a loaded layout. An element shows an optional
 * image at (x, y) relative to its parent's drawing origin, clipped to the rectangle it had in
 * the layout, so an element moved sideways (a bar) is cut off there. Elements bound to a tab
 * show only while the root's index is that tab.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiLayer {

    public int x;
    public int y;
    /** Current tab of the layout (used on the root). */
    public int index;
    private String name;
    private Image image;
    /** Layout rectangle, relative to the parent's origin; fixed at load. */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /** Tab the element belongs to, -1 for every tab. */
    private int tab;
    /** Number of tabs (root only). */
    int tabCount;
    private Vector children = new Vector();

    UiLayer(String name, int x, int y, int w, int h, Image image, int tab) {
        this.name = name;
        this.x = x;
        this.y = y;
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        this.image = image;
        this.tab = tab;
    }

    void addChild(UiLayer child) {
        children.addElement(child);
    }

    /**
     * The first element named name in a depth-first search from this one, or null.
     */
    public UiLayer child(String name) {
        if (name.equals(this.name)) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            UiLayer found = ((UiLayer) children.elementAt(i)).child(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Shows img in this element; null hides it.
     */
    public void setImage(Image img) {
        image = img;
    }

    /**
     * Moves to the previous tab on 4 (left) or the next on 8 (right), wrapping; 0 keeps the tab.
     */
    public void moveCursor(int dir) {
        if (tabCount <= 0) {
            return;
        }
        if (dir == 4) {
            index = (index + tabCount - 1) % tabCount;
        } else if (dir == 8) {
            index = (index + 1) % tabCount;
        }
    }

    /**
     * Draws this element and its children with the origin at (ox, oy); the caller's clip is
     * left as it was.
     */
    public void draw(Graphics g, int ox, int oy) {
        draw(g, ox, oy, index);
    }

    private void draw(Graphics g, int ox, int oy, int activeTab) {
        if (tab >= 0 && tab != activeTab) {
            return;
        }
        if (image != null) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(ox + clipX, oy + clipY, clipWidth, clipHeight);
            g.drawImage(image, ox + x, oy + y, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }
        for (int i = 0; i < children.size(); i++) {
            ((UiLayer) children.elementAt(i)).draw(g, ox + x, oy + y, activeTab);
        }
    }
}
