/*
 * Stand-in for the app store's billing service, which can't be reached here. It answers unpaid:
 * a purchase goes through only after a test's own call to setPaidForTest.
 */
package billing;

public class BillingStandIn {
    private static boolean paid;
    private static int purchases;

    /** For tests only. */
    public static void setPaidForTest(boolean value) {
        paid = value;
        purchases = 0;
    }

    public static int purchases() {
        return purchases;
    }

    /** Buys one item; returns false, and buys nothing, while the store answers unpaid. */
    public static boolean buy() {
        if (paid) {
            purchases++;
        }
        return paid;
    }
}
