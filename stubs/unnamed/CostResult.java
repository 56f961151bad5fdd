package unnamed;

/**
 * Stands in for the SMS billing client, which is not part of this program, and answers unpaid:
 * the answer of CostQuery.query. It has item names and a cost but no cost names.
 */
public final class CostResult {

    private int cost;
    private String itemName;
    private String itemSecondName;
    private String itemThirdName;

    CostResult(int cost, String itemName, String itemSecondName, String itemThirdName) {
        this.cost = cost;
        this.itemName = itemName;
        this.itemSecondName = itemSecondName;
        this.itemThirdName = itemThirdName;
    }

    /**
     * The count one paid request adds; above 0.
     */
    public int getCost() {
        return cost;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemSecondName() {
        return itemSecondName;
    }

    public String getItemThirdName() {
        return itemThirdName;
    }

    /**
     * Always null, so the game never marks an item as sold.
     */
    public String getCostName() {
        return null;
    }

    public String getCostSecondName() {
        return null;
    }
}
