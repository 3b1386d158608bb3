/**
 * The seven chip values, smallest first. A stack shows at most eight chips of each, so the largest
 * pile shown is 8 x 31131 = 249048, the largest buy-in (250000); every blind is a multiple of 1.
 */
final class ChipValues {

    static final int[] values = {1, 5, 25, 100, 1000, 5000, 25000};
}
