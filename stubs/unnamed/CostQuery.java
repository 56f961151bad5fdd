package unnamed;

/**
 * Stands in for the SMS billing client, which is not part of this program, and answers unpaid: it
 * only computes what a purchase of the asked count would cost. It grants nothing.
 */
public final class CostQuery {

    /**
     * Returns the cost data for count (a decimal string): one charge covering the whole count,
     * with item names built from the arguments and no cost names.
     */
    public static CostResult query(String appId, String channelId, String a, String b, String count) {
        int n = Integer.parseInt(count);
        if (n < 1) {
            n = 1;
        }
        return new CostResult(n, appId + "-" + count, channelId + "-" + count, count);
    }
}
