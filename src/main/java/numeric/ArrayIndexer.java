package numeric;

/**
 * The kit's arithmetic helpers. index and shiftedIndex pick positions in Util.charTable(), so
 * each result is reduced into the table's sixteen places.
 */
public final class ArrayIndexer {
    private static final int TABLE_SIZE = 16;

    private ArrayIndexer() {
    }

    /** (a - (b - 1)(c - 1)) / d: 0 for the callers' (x*x, x+1, x+1, 4). */
    public static int quotient(int a, int b, int c, int d) {
        return (a - (b - 1) * (c - 1)) / d;
    }

    /** Adds the term c / n^p of a series to acc. */
    public static double seriesTerm(double n, double p, double c, double acc) {
        return acc + c / Math.pow(n, p);
    }

    /** The error of actual against expected, as a share of expected: |a - e| / e * percent / scale. */
    public static double deviation(double expected, double actual, double percent, double scale) {
        return Math.abs((actual - expected) / expected) * percent / scale;
    }

    public static int index(int a, int b, int c) {
        return Math.floorMod(a / b + c, TABLE_SIZE);
    }

    public static int shiftedIndex(int a, int b, int c) {
        return Math.floorMod(a / b - c, TABLE_SIZE);
    }
}
