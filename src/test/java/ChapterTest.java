import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The levels of a story chapter. */
public class ChapterTest {
    private static final int STAR = 42;
    private Game game;

    @After
    public void endTheMidlet() {
        if (game != null && game.value("SanGuo", "app") != null) {
            game.stop();
        }
    }

    @Test
    public void theMiniMapMarksTheVisitedLevelAndScrolls() {
        game = Game.toMainMenu();
        game.toStageSelect();
        game.unlockStage2();
        game.press(Game.FIRE);
        game.waitScreen(45);
        game.press(Game.FIRE);
        game.waitScreen(11);
        game.press(Game.FIRE);
        game.waitScreen(40);
        game.waitUntil("the dialog to close", () -> {
            if (game.screen() == 40) {
                game.press(Game.FIRE);
            }
            return game.screen() == 38;
        });
        game.press(STAR);
        game.waitScreen(30);
        int[] stars = (int[]) game.value("GameCanvas", "stageStars");
        assertEquals(0, stars[0]);
        assertEquals(-100, stars[1]);
        assertEquals(0, game.intValue("selectedStageIndex"));
        int x = game.intValue("mapOriginX");
        game.press(Game.RIGHT);
        assertTrue(game.intValue("mapOriginX") < x);
        game.press(Game.LEFT);
        assertTrue(game.intValue("mapOriginX") >= x);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(38);
    }
}
