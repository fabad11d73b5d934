/*
 * Build-time switches of the program.
 */
public final class GameData {
    // The program has a title screen (command 52); popState reaches it only through this switch.
    public static boolean showTitle = true;
}
