/*
 * The stack of screen states: a state id is pushed before a sub-screen opens and popped to go
 * back. top is the index of the top entry, -1 when the stack is empty; callers also drop
 * or empty entries through the two fields directly.
 */
package unnamed;

public class RandomSource {

    public int[] values;
    public int top = -1;

    public RandomSource(int capacity) {
        values = new int[capacity];
    }

    /**
     * Pushes v; a push onto a full stack is dropped.
     */
    public void push(int v) {
        if (top < values.length - 1) {
            values[++top] = v;
        }
    }

    /**
     * Removes and returns the top entry, or 0 when the stack is empty.
     */
    public int pop() {
        if (top < 0) {
            return 0;
        }
        int v = values[top];
        values[top--] = 0;
        return v;
    }
}
