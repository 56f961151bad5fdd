/*
 * One item: in the inventory, in a shop list or set in the weapon. id 0..3 are gems, 4..19
 * stones, 20..23 potions and elixirs. Saved as the five shorts in field order.
 */
package main;

public class ItemSlot {

    public short id;
    /** Gem or purchase level. */
    public short level;
    /** Stat bonus. */
    public short value;
    /** Buy price in gold. */
    public short price;
    /** Sell price in gold. */
    public short resale;
}
