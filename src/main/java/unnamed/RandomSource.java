/*
 * The stack of screen states: a state id is pushed before a sub-screen opens and popped to go
 * back. values2 is the index of the top entry, -1 when the stack is empty; callers also drop
 * or empty entries through the two fields directly.
 */
package unnamed;

public class RandomSource {

    public int[] values;
    public int values2 = -1;

    public RandomSource(int capacity) {
        values = new int[capacity];
    }

    /**
     * Pushes v; a push onto a full stack is dropped.
     */
    public void push(int v) {
        if (values2 < values.length - 1) {
            values[++values2] = v;
        }
    }

    /**
     * Removes and returns the top entry, or 0 when the stack is empty.
     */
    public int pop() {
        if (values2 < 0) {
            return 0;
        }
        int v = values[values2];
        values[values2--] = 0;
        return v;
    }
}
