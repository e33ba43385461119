/**
 * Layout shared by the screens: the y of each row of the options screen.
 */
interface GameListener {

    /** The labels "Sound" and "Vibration". */
    int[] OPTION_LABEL_Y = {90, 160};

    /** The values of sound and vibration, then the progress reset row. */
    int[] OPTION_VALUE_Y = {115, 185, 240};
}
