package norletro.game.com.Types;

/**
 * One riddle category as shown in the types list: its name, how many riddles it holds and how
 * many of them are solved.
 */
public class RiddleType {

    private String name;
    private int nbRiddles;
    private int solvedRiddles;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNbRiddles() {
        return nbRiddles;
    }

    public void setNbRiddles(int nbRiddles) {
        this.nbRiddles = nbRiddles;
    }

    public int getSolvedRiddles() {
        return solvedRiddles;
    }

    public void setSolvedRiddles(int solvedRiddles) {
        this.solvedRiddles = solvedRiddles;
    }
}
