/*
 * Integer constants numbered 0 to 2, one per sort mode.
 */
package norletro.game.com.Types;

public class Sort {
    public static final int ALL = 0;
    public static final int TODO = 1;
    public static final int OK = 2;
}
