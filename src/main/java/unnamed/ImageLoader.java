/*
 * Static loaders for the game's resources: PNG images and image folders, sprite module and
 * frame tables, the nested .thumb data tables and palette-swapped sheets. It also owns the one
 * random number generator and a rectangle test. A missing or broken resource prints one line
 * and yields null (loadImages leaves that entry null); the caller decides what follows.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    private static final Random random = new Random();

    private ImageLoader() {
    }

    /**
     * Loads one PNG, or prints the failure and returns null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(path + ": " + e);
            return null;
        }
    }

    /**
     * Loads dir/0.png .. dir/(n-1).png.
     */
    public static Image[] loadImages(String dir, int n) {
        Image[] images = new Image[n];
        for (int i = 0; i < n; i++) {
            images[i] = loadImage(dir + "/" + i + ".png");
        }
        return images;
    }

    /**
     * A .mou module table: count rows of width big-endian shorts, no header. A row is
     * {imageIndex, srcX, srcY, w, h}.
     */
    public static short[][] loadModules(int count, int width, String path) {
        try {
            DataInputStream in = open(path);
            short[][] table = new short[count][width];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < width; j++) {
                    table[i][j] = in.readShort();
                }
            }
            in.close();
            return table;
        } catch (Exception e) {
            System.out.println(path + ": " + e);
            return null;
        }
    }

    /**
     * Frames of a sprite: the .fl file holds count shorts, the number of parts of each frame; the
     * .frm file holds all parts in order, width shorts each ({module, transform, dx, dy}).
     */
    public static short[][][] loadFrames(int count, int width, String flPath, String frmPath) {
        try {
            DataInputStream fl = open(flPath);
            DataInputStream frm = open(frmPath);
            short[][][] frames = new short[count][][];
            for (int i = 0; i < count; i++) {
                frames[i] = new short[fl.readShort()][width];
                for (int p = 0; p < frames[i].length; p++) {
                    for (int j = 0; j < width; j++) {
                        frames[i][p][j] = frm.readShort();
                    }
                }
            }
            fl.close();
            frm.close();
            return frames;
        } catch (Exception e) {
            System.out.println(flPath + ", " + frmPath + ": " + e);
            return null;
        }
    }

    public static byte[][][] loadBytes3D(String path) {
        return (byte[][][]) loadNested(path, 3, true);
    }

    public static byte[][][][] loadBytes4D(String path) {
        return (byte[][][][]) loadNested(path, 4, true);
    }

    public static short[][] loadShorts2D(String path) {
        return (short[][]) loadNested(path, 2, false);
    }

    public static short[][][] loadShorts3D(String path) {
        return (short[][][]) loadNested(path, 3, false);
    }

    public static short[][][][] loadShorts4D(String path) {
        return (short[][][][]) loadNested(path, 4, false);
    }

    /**
     * Loads a PNG with its PLTE chunk replaced by the palette file, which holds "PLTE", the RGB
     * triples and the chunk CRC. The two lengths are only buffer size hints and mode is unused.
     * On any failure the plain PNG is loaded.
     */
    public static Image loadRecoloredImage(String png, String palette, int pngLength, int paletteLength, byte mode) {
        try {
            byte[] data = readAll(png, pngLength);
            byte[] plte = readAll(palette, paletteLength);
            // Chunks follow the 8-byte signature: length, type, data, CRC.
            int p = 8;
            while (data[p + 4] != 'P' || data[p + 5] != 'L' || data[p + 6] != 'T' || data[p + 7] != 'E') {
                p += 12 + readInt(data, p);
            }
            int end = p + 12 + readInt(data, p);
            byte[] out = new byte[p + 4 + plte.length + data.length - end];
            System.arraycopy(data, 0, out, 0, p);
            int n = plte.length - 8;
            out[p] = (byte) (n >>> 24);
            out[p + 1] = (byte) (n >>> 16);
            out[p + 2] = (byte) (n >>> 8);
            out[p + 3] = (byte) n;
            System.arraycopy(plte, 0, out, p + 4, plte.length);
            System.arraycopy(data, end, out, p + 4 + plte.length, data.length - end);
            return Image.createImage(out, 0, out.length);
        } catch (Exception e) {
            System.out.println(png + ", " + palette + ": " + e);
            return loadImage(png);
        }
    }

    /**
     * Uniform in [0, n); 0 when n <= 0.
     */
    public static int nextInt(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /**
     * Uniform in [lo, hi], both inclusive; the bounds may come in either order.
     */
    public static int randomRange(int lo, int hi) {
        if (lo > hi) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * True when the boxes (left, top, right, bottom) overlap or touch.
     */
    public static boolean rectsIntersect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Reads a nested table: each dimension is a count (short) followed by its elements; the
     * innermost elements are bytes or big-endian shorts.
     */
    private static Object loadNested(String path, int depth, boolean bytes) {
        try {
            DataInputStream in = open(path);
            Object table = readTable(in, depth, bytes);
            in.close();
            return table;
        } catch (Exception e) {
            System.out.println(path + ": " + e);
            return null;
        }
    }

    private static Object readTable(DataInputStream in, int depth, boolean bytes) throws IOException {
        int n = in.readShort();
        if (depth == 1) {
            if (bytes) {
                byte[] b = new byte[n];
                in.readFully(b);
                return b;
            }
            short[] s = new short[n];
            for (int i = 0; i < n; i++) {
                s[i] = in.readShort();
            }
            return s;
        }
        Object[] a;
        if (depth == 2) {
            a = bytes ? (Object[]) new byte[n][] : new short[n][];
        } else if (depth == 3) {
            a = bytes ? (Object[]) new byte[n][][] : new short[n][][];
        } else {
            a = bytes ? (Object[]) new byte[n][][][] : new short[n][][][];
        }
        for (int i = 0; i < n; i++) {
            a[i] = readTable(in, depth - 1, bytes);
        }
        return a;
    }

    private static DataInputStream open(String path) throws IOException {
        InputStream in = ImageLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("not found");
        }
        return new DataInputStream(in);
    }

    private static byte[] readAll(String path, int size) throws IOException {
        InputStream in = open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static int readInt(byte[] b, int p) {
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }
}
