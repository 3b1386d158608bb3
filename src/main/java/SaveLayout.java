/**
 * Fixed places in the save record and in the sliding panels over the table. The record runs to
 * offset 800 (the best percentages at 785 to 800); the seen lesson suggestions (Table.seenMask)
 * and the option bits sit in the free bytes 714 to 722.
 */
final class SaveLayout {

    static final int recordSize = 801;
    /** Int: the lesson suggestions seen (Table.seenMask). */
    static final int cursorSlot = 714;
    /** Byte: six inverted option flags, bit 6 the flash option. */
    static final int flagSlot = 718;

    /**
     * The sliding panel: its text enters at startX and stops centred at endX (endX + 30 in the
     * info layout), 32 pixels a frame; the side frame enters from startY to 30 at the same pace.
     */
    static final int startX = 720;
    static final int endX = 240;
    static final int startY = -450;
    /** Rows of the panel: the prompt, the first of three choices (45 apart), the body text. */
    static final int titleY = 330;
    static final int listY = 450;
    static final int bodyY = 360;
}
