/*
 * Plays story stage 1 from its status screen, leaving each level through the exit in the top left
 * corner until the stage clears on level 7. The other test opens the '*' mini map on level 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The levels of a story chapter. */
public class ChapterTest extends GameTest {
    /**
     * Key code of '*'.
     */
    private static final int STAR = 42;

    /** Unlocks story stage 1 and starts it: the battle begins on level 3. */
    private void toStage1() {
        game = Game.toStage1Status();
        game.press(Game.FIRE);
    }

    /** Walks to the exit in the top left corner until the condition holds. */
    private void walkToTheExitUntil(String what, java.util.function.BooleanSupplier condition) {
        game.waitUntil(what, 60, () -> {
            if (game.screen() == 38) {
                Object hero = game.value("Stage", "hero");
                // Walks left until x is 50 or less, then up, 8 frames a step, and does nothing off
                // screen 38.
                game.hold(Game.intField(hero, "x") >> 8 > 50 ? Game.LEFT : Game.UP, 8);
            }
            return condition.getAsBoolean();
        });
    }

    @Test
    public void aStoryStagePlaysItsLevelsInOrderAndClearsOnTheLast() {
        toStage1();
        // Levels 3 to 7 in play order; each exit must load the next one.
        int[] row = {3, 4, 5, 6, 7};
        for (int i = 0; i < row.length - 1; i++) {
            game.readToPlayOn(row[i]);
            walkToTheExitUntil("the loading screen", () -> game.screen() == 41);
            assertEquals(row[i + 1], game.value("Stage", "levelId"));
        }
        game.readToPlayOn(7);
        walkToTheExitUntil("the stage clear", () -> (Boolean) game.value("GameCanvas", "eventPending"));
        game.waitScreen(48);
        game.passTheClearToTheStageSelect(60);
        assertEquals(3, game.intValue("unlockedStage"));
    }

    @Test
    public void theMiniMapMarksTheVisitedLevelAndScrolls() {
        toStage1();
        game.readToPlayOn(3);
        game.press(STAR);
        game.waitScreen(30);
        int[] stars = (int[]) game.value("GameCanvas", "stageStars");
        assertEquals(0, stars[0]);
        // Stage 0 holds 0 stars and stage 1 holds -100.
        assertEquals(-100, stars[1]);
        assertEquals(0, game.intValue("selectedStageIndex"));
        int x = game.intValue("mapOriginX");
        game.press(Game.RIGHT);
        // RIGHT moves the map origin left, and LEFT moves it back.
        assertTrue(game.intValue("mapOriginX") < x);
        game.press(Game.LEFT);
        assertTrue(game.intValue("mapOriginX") >= x);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(38);
    }
}
