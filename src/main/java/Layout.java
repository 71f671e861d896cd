/**
 * Screen positions shared by the menus and the race.
 */
final class Layout {
    /** y of the control-scheme text on the options screen. */
    static final int textY = 60;
    /** Top of the message box that asks yes/no questions, and the y of its text. */
    static final int messageBoxTop = 120;
    /**
     * Set 6 below messageBoxTop; move the two together.
     */
    static final int messageTextY = 126;
}
