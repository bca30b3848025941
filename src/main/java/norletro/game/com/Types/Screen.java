/*
 * Integer screen identifiers; DEFAULT, at -1, lies outside the 0 to 4 range of the named screens.
 */
package norletro.game.com.Types;

public class Screen {
    public static final int DEFAULT = -1;
    public static final int TITLE = 0;
    public static final int TYPES_LIST = 1;
    public static final int RIDDLES_LIST = 2;
    public static final int RIDDLE = 3;
    public static final int PREFS = 4;
}
