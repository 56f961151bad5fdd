/*
 * Reads UI layouts (/UiData/<name>.uid) into UiLayer trees. The root covers the screen size set
 * by setScreenSize; the listener resolves the image each element names. Layout file, big-endian
 * (DataInputStream): short tabCount, short elementCount, then per element: UTF name, short x,
 * short y, short w, short h, UTF image ("" for none), UTF parent ("" for the root; a parent
 * comes before its children), byte tab (-1 = shown on every tab).
 */
package unnamed;

import java.io.DataInputStream;

import main.GameMain;
import main.LoadTask;

public class UiLoader {

    private static LoadTask listener;
    private static int screenWidth;
    private static int screenHeight;

    public static UiLoader create(GameMain game) {
        return new UiLoader();
    }

    /**
     * Sets who resolves the image references of the next layouts.
     */
    public static void setListener(LoadTask task) {
        listener = task;
    }

    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Loads a layout and returns its root. A missing or broken file prints a line and gives
     * the root with whatever was read, never null.
     */
    public UiLayer load(String path) {
        UiLayer root = new UiLayer("", 0, 0, screenWidth, screenHeight, null, -1);
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            root.tabCount = in.readShort();
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                int x = in.readShort();
                int y = in.readShort();
                int w = in.readShort();
                int h = in.readShort();
                String image = in.readUTF();
                String parent = in.readUTF();
                int tab = in.readByte();
                UiLayer owner = parent.length() == 0 ? null : root.child(parent);
                (owner != null ? owner : root).addChild(new UiLayer(name, x, y, w, h,
                        image.length() == 0 ? null : listener.getImage(image), tab));
            }
            in.close();
        } catch (Exception e) {
            System.out.println(path + ": " + e);
        }
        return root;
    }
}
