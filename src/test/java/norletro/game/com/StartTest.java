package norletro.game.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The README's start command: the title screen as a new player first sees it. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsOnTheTitleWithTheOverallProgress() throws Exception {
        start();
        System.out.println("Titre : " + text(R.id.gameTitleText));
        System.out.println("Progression : " + text(R.id.progress));
        assertEquals("Énigmes", text(R.id.gameTitleText));
        assertEquals("0%", text(R.id.progress));
    }
}
