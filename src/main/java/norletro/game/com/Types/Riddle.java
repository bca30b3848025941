/*
 * Mutable holder of one riddle's data, with public fields and no behaviour.
 */
package norletro.game.com.Types;

public class Riddle {

    public int id;
    public int type;

    /**
     * Title and text start as empty strings; the other string fields start null.
     */
    public String title = "";
    public String text = "";
    public String image;
    public String answer;

    public int answerType;
    public boolean resolved;
    public String copyright;

    public String hint;
    public String solution;

}
