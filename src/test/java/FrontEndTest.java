/*
 * Checks the screens before play, from the boot's music prompt to the start of a battle. Each test
 * starts the MIDlet on fresh record stores through Game and tells screens apart by
 * GameCanvas.screenId. State is checked in GameCanvas's static fields, read through the MIDlet's
 * class loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The front end, from boot to the start of a battle, one test a job. */
public class FrontEndTest extends GameTest {

    /** Main menu, story mode, continue: the stage select. */
    private void toStageSelect() {
        game = Game.toMainMenu();
        game.toStageSelect();
    }

    /** From the stage select: back to the story menu, then new game, up to its question. */
    private void askForANewGame() {
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(49);
        game.openItem(1);
        game.waitScreen(51);
    }

    private int[] sentCounts() {
        return (int[]) game.value("GameCanvas", "sentCounts");
    }

    @Test
    public void bootAsksForMusicThenTheTitleOpensAWrappingMenu() {
        game = Game.start();
        game.waitScreen(1);
        // SOFT_RIGHT refuses music, so musicOn is false on the title.
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(2);
        assertFalse((Boolean) game.value("GameCanvas", "musicOn"));
        game.openMenu();
        assertEquals(0, game.intValue("menuIndex"));
        // The six-item menu wraps: UP from item 0 goes to item 5, and DOWN goes back to 0.
        game.press(Game.UP);
        assertEquals(5, game.intValue("menuIndex"));
        game.press(Game.DOWN);
        assertEquals(0, game.intValue("menuIndex"));
        game.openItem(3);
        game.waitScreen(6);
    }

    @Test
    public void soundSettingsSaveWithTheLeftSoftKeyOnly() {
        game = Game.toMainMenu();
        game.openItem(2);
        game.waitScreen(9);
        // After DOWN and RIGHT the volume reads 6; SOFT_RIGHT returns to the title with music on.
        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        assertEquals(6, game.intValue("volume"));
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(2);
        assertTrue((Boolean) game.value("GameCanvas", "musicOn"));
        game.openMenu();
        game.openItem(2);
        game.waitScreen(9);
        // Two LEFT presses lower the volume to 4; SOFT_LEFT returns with music off and the volume
        // kept at 4.
        game.press(Game.DOWN);
        game.press(Game.LEFT);
        game.press(Game.LEFT);
        game.press(Game.SOFT_LEFT);
        game.waitScreen(2);
        assertFalse((Boolean) game.value("GameCanvas", "musicOn"));
        assertEquals(4, game.intValue("volume"));
    }

    @Test
    public void helpAndAboutScrollAndReturn() {
        game = Game.toMainMenu();
        game.openItem(3);
        game.waitScreen(6);
        // The text scrolls by lowering scrollOffset below its starting value.
        int start = game.intValue("scrollOffset");
        game.waitUntil("the help text to scroll up", () -> game.intValue("scrollOffset") < start);
        game.press(Game.SOFT_RIGHT);
        // A frameCounter above 90 shows the title has moved into its menu on its own, without the
        // key that openMenu presses.
        game.waitUntil("the title's menu, with no key", () -> game.screen() == 2 && game.intValue("frameCounter") > 90);
        game.press(Game.DOWN);
        assertEquals(1, game.intValue("menuIndex"));
        // With the menu index already at 1, openItem(3) lands on item 4, about, screen 7.
        game.openItem(3);
        game.waitScreen(7);
        game.waitUntil("the about text to scroll up", () -> game.intValue("scrollOffset") < start);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(2);
    }

    @Test
    public void exitAsksAndConfirmEndsTheMidlet() {
        game = Game.toMainMenu();
        game.openItem(5);
        game.waitScreen(4);
        // SOFT_RIGHT on the exit question returns to the title. SOFT_LEFT confirms, and the
        // MIDlet's app field becomes null.
        game.press(Game.SOFT_RIGHT);
        game.openMenu();
        game.openItem(5);
        game.waitScreen(4);
        game.press(Game.SOFT_LEFT);
        game.waitUntil("the MIDlet to end", () -> game.value("SanGuo", "app") == null);
    }

    @Test
    public void newGameAsksAndResetsTheHero() {
        toStageSelect();
        // The second call's SOFT_RIGHT leaves the question back to the story menu, so the question
        // is asked twice.
        askForANewGame();
        askForANewGame();
        game.press(Game.SOFT_LEFT);
        // After a new game, stage 0 is selected, one stage is unlocked, weapon 56 is equipped and
        // the first bag slot holds -1.
        game.waitScreen(46);
        assertEquals(0, game.intValue("selectedStage"));
        assertEquals(1, game.intValue("unlockedStage"));
        assertEquals(56, game.intValue("equippedWeapon"));
        assertEquals(-1, ((int[]) game.value("GameCanvas", "bagSlots"))[0]);
    }

    @Test
    public void lockedStageOpensThePurchaseScreenAndTheSendsUnlockIt() {
        toStageSelect();
        // LEFT at stage 0 stays there; RIGHT reaches locked stage 1, where FIRE opens screen 100
        // with pending action 0.
        game.press(Game.LEFT);
        assertEquals(0, game.intValue("selectedStage"));
        game.press(Game.RIGHT);
        assertEquals(1, game.intValue("selectedStage"));
        game.press(Game.FIRE);
        game.waitScreen(100);
        assertEquals(0, game.intValue("pendingActionIndex"));
        // Backing out sends nothing, so sentCounts[0] stays 0.
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(2);
        assertEquals(0, sentCounts()[0]);
        game.openMenu();
        game.toStageSelect();
        // unlockStage2 confirms twice on screen 100, raising unlockedStage to 2; LEFT and FIRE
        // then reopen stage 0 at level 0.
        game.unlockStage2();
        assertEquals(2, game.intValue("unlockedStage"));
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        game.waitScreen(11);
        assertEquals(0, game.value("Stage", "levelId"));
    }

    @Test
    public void difficultySetsTheEnemyFactorsAndFreeModeUsesLevel35() {
        game = Game.toMainMenu();
        game.openItem(1);
        game.waitScreen(45);
        // Two DOWN presses pick the third option on screen 45: hpFactor 4, rewardFactor 2 and 20
        // dodge steps.
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitScreen(11);
        assertEquals(35, game.value("Stage", "levelId"));
        assertEquals(4, game.intValue("hpFactor"));
        assertEquals(2, game.intValue("rewardFactor"));
        assertEquals(20, game.value("Actor", "dodgeStepCount"));
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(45);
        // UP from there picks the second option: hpFactor 3 and 28 dodge steps.
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitScreen(11);
        assertEquals(3, game.intValue("hpFactor"));
        assertEquals(28, game.value("Actor", "dodgeStepCount"));
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(45);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(2);
    }

    @Test
    public void statusScreenSwapsWeaponsAndStartsTheBattle() {
        toStageSelect();
        game.press(Game.FIRE);
        game.waitScreen(11);
        game.press(Game.SOFT_LEFT);
        game.waitUntil("pick mode", () -> (Boolean) game.value("GameCanvas", "weaponPickMode"));
        // Pick mode shows weapon 1, RIGHT shows weapon 9, and SOFT_LEFT swaps 9 in, moving the
        // equipped 56 to bag slot 1.
        assertEquals(1, game.intValue("shownWeapon"));
        game.press(Game.RIGHT);
        assertEquals(9, game.intValue("shownWeapon"));
        game.press(Game.SOFT_LEFT);
        game.waitUntil("the swap", () -> game.intValue("equippedWeapon") == 9);
        assertEquals(56, ((int[]) game.value("GameCanvas", "bagSlots"))[1]);
        game.press(Game.SOFT_LEFT);
        game.waitUntil("pick mode", () -> (Boolean) game.value("GameCanvas", "weaponPickMode"));
        // FIRE in pick mode opens screen 100 with pending action 4; SOFT_RIGHT closes it back to
        // screen 11.
        game.press(Game.FIRE);
        game.waitScreen(100);
        assertEquals(4, game.intValue("pendingActionIndex"));
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(11);
        game.press(Game.SOFT_RIGHT);
        game.waitUntil("the end of pick mode", () -> !(Boolean) game.value("GameCanvas", "weaponPickMode"));
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(46);
        // After a new game the first bag slot holds -1, so SOFT_LEFT on the status screen sets
        // noSwapMsg instead of pick mode, and FIRE then starts loading on screen 41.
        askForANewGame();
        game.press(Game.SOFT_LEFT);
        game.waitScreen(46);
        game.press(Game.FIRE);
        game.waitScreen(11);
        game.press(Game.SOFT_LEFT);
        game.waitUntil("the empty-bag message", () -> (Boolean) game.value("GameCanvas", "noSwapMsg"));
        game.press(Game.FIRE);
        game.waitScreen(41);
    }

    @Test
    public void stageSoundAndHeroRecordsSurviveARestart() {
        toStageSelect();
        game.unlockAndChooseStage1();
        game.equipBagWeapon();
        // Backs out from the status screen through screens 45, 46 and 49 to the title, with one
        // return from the stage select to screen 45 on the way.
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(45);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(46);
        game.press(Game.FIRE);
        game.waitScreen(45);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(46);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(49);
        game.press(Game.SOFT_RIGHT);
        game.openMenu();
        game.openItem(2);
        game.waitScreen(9);
        game.press(Game.DOWN);
        game.press(Game.SOFT_LEFT);
        game.waitScreen(2);
        // The bag is copied before stop so it can be compared with the new MIDlet's array after
        // the restart.
        int[] bag = ((int[]) game.value("GameCanvas", "bagSlots")).clone();
        // stop ends the game loop; restart then keeps the record stores, where start would delete
        // them.
        game.stop();
        game = Game.restart();
        game.waitScreen(1);
        assertEquals(2, game.intValue("unlockedStage"));
        assertFalse((Boolean) game.value("GameCanvas", "musicOn"));
        assertEquals(1, game.intValue("equippedWeapon"));
        assertArrayEquals(bag, (int[]) game.value("GameCanvas", "bagSlots"));
        assertEquals(1, ((int[]) game.value("GameCanvas", "claimedFlags"))[0]);
    }
}
