/*
 * A growable list of objects: the inventory and shop lists (ItemSlot), and actor and turn lists.
 * items.length is the capacity; the bag shows size/items.length.
 */
package unnamed;

public class ItemList {

    /** Backing array; entries from size on are null. */
    public Object[] items;
    public int size;

    public ItemList() {
        this(10);
    }

    public ItemList(int capacity) {
        items = new Object[capacity];
    }

    /**
     * Appends o, doubling the array when it is full.
     */
    public void add(Object o) {
        if (size == items.length) {
            Object[] grown = new Object[size * 2 + 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = o;
    }

    public Object get(int i) {
        return items[i];
    }

    public void set(Object o, int i) {
        items[i] = o;
    }

    /**
     * Removes entry i; the later entries move down one place, keeping their order.
     */
    public void removeAt(int i) {
        System.arraycopy(items, i + 1, items, i, size - i - 1);
        items[--size] = null;
    }

    /**
     * Free places before the list has to grow.
     */
    public int remaining() {
        return items.length - size;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
