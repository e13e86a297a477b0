/*
 * Plays the tutorial level, and stage 1's first level, from the status screen, one behaviour a
 * test. play() starts the battle and reads the opening dialog until the hero stands. The fighting
 * tests loop in waitInPlay: approachAnEnemy takes one walking step per poll towards the nearest
 * living target, and attackUntil adds a FIRE press once a target is in reach and logs the hero's
 * action. lastEnemyType bounds which actor types count as targets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Playing a level, from the loading screen to the stage clear, one test a job. */
public class LevelTest extends GameTest {
    /**
     * Key codes of the digit keys 0, 1, 3, 5, 6 and 8, which MIDP reports as their character
     * codes.
     */
    private static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    /** From a new game to the status screen of the tutorial. */
    private void toTutorialStatus() {
        game = Game.toMainMenu();
        game.toStageSelect();
        game.press(Game.FIRE);
        game.waitScreen(11);
    }

    /** Starts the battle from the status screen and reads the opening dialog to its end. */
    private void play() {
        game.press(Game.FIRE);
        // Screen 41 loads the level and screen 40 shows the dialog; waitIdle also reads any dialog
        // that opens before the hero stands.
        game.waitScreen(41);
        game.waitScreen(40);
        readDialog();
        waitIdle();
    }

    private void readDialog() {
        // FIRE is pressed each poll while screen 40 shows; a dialog that is already closed ends
        // the wait at once.
        game.waitUntil("the dialog to close", () -> {
            if (game.screen() == 40) {
                game.press(Game.FIRE);
            }
            return game.screen() != 40;
        });
    }

    private Object hero() {
        return game.value("Stage", "hero");
    }

    private int heroAction() {
        return Game.intField(Game.field(hero(), "sprite"), "actionId");
    }

    private int pose(String name) {
        // Adds the hero's facing to the pose's base id from Actor, so a pose compares equal to
        // heroAction whichever way the hero faces.
        return (Integer) game.value("Actor", name) + Game.intField(hero(), "facing");
    }

    private Object[] actors() {
        return (Object[]) game.value("Stage", "actors");
    }

    /** Waits up to 150 seconds of play; a timeout reports where every actor stands. */
    private void waitInPlay(String what, java.util.function.BooleanSupplier condition) {
        // A timeout is rethrown with each actor's type, pixel position, hp and action appended.
        try {
            game.waitUntil(what, 150, condition);
        } catch (AssertionError e) {
            StringBuilder b = new StringBuilder(e.getMessage());
            for (Object a : actors()) {
                b.append(" [type " + Game.field(a, "type") + " at " + (Game.intField(a, "x") >> 8) + "," + (Game.intField(a, "y") >> 8)
                    + " hp " + Game.field(a, "hp") + " action " + Game.field(Game.field(a, "sprite"), "actionId") + "]");
            }
            throw new AssertionError(b.toString());
        }
    }

    /**
     * The last enemy type that the attacks aim at; 4 leaves out the general, whose death ends the
     * level (the stage clear, or in a chapter the next level).
     */
    private int lastEnemyType = 5;

    /**
     * Walks a few steps towards the nearest living soldier or general; true when one is in reach
     * already.
     */
    private boolean approachAnEnemy() {
        // Distances are Manhattan: an enemy 30 right and 10 down scores 40, which beats one 5
        // right and 50 up at 55.
        int heroX = Game.intField(hero(), "x") >> 8;
        int heroY = Game.intField(hero(), "y") >> 8;
        int dx = 0;
        int dy = 0;
        int best = Integer.MAX_VALUE;
        for (Object actor : actors()) {
            int type = Game.intField(actor, "type");
            // Targets are types 3 to lastEnemyType that are not defeated and still have the bit of
            // value 8 in stateBits.
            if (type >= 3 && type <= lastEnemyType && !(Boolean) Game.field(actor, "defeated")
                    && (Game.intField(actor, "stateBits") & 8) != 0) {
                int ax = (Game.intField(actor, "x") >> 8) - heroX;
                int ay = (Game.intField(actor, "y") >> 8) - heroY;
                if (Math.abs(ax) + Math.abs(ay) < best) {
                    best = Math.abs(ax) + Math.abs(ay);
                    dx = ax;
                    dy = ay;
                }
            }
        }
        // Vertical gaps over 20 pixels are closed first, then horizontal gaps over 50, each with
        // an 8-frame hold. With no target, dx and dy stay 0 and the method returns true.
        if (Math.abs(dy) > 20) {
            game.hold(dy > 0 ? Game.DOWN : Game.UP, 8);
            return false;
        } else if (Math.abs(dx) > 50) {
            game.hold(dx > 0 ? Game.RIGHT : Game.LEFT, 8);
            return false;
        }
        return true;
    }

    /** Walks to the enemies without fighting until the hero dies and the revival is offered. */
    private void dieNearTheEnemies(String what) {
        waitInPlay(what, () -> {
            if (game.screen() == 38) {
                approachAnEnemy();
            }
            // The wait ends on screen 100, where the revival is offered.
            return game.screen() == 100;
        });
    }

    /** Taps fire every few frames until the condition holds, watching the hero's actions. */
    private List<Integer> attackUntil(String what, java.util.function.BooleanSupplier condition) {
        // The action is logged every poll, repeats included.
        List<Integer> actions = new ArrayList<>();
        waitInPlay(what, () -> {
            // FIRE is pressed only in play, and only on a poll where approachAnEnemy took no step.
            if (game.screen() == 38 && approachAnEnemy()) {
                game.press(Game.FIRE);
            }
            actions.add(heroAction());
            return condition.getAsBoolean();
        });
        return actions;
    }

    @Test
    public void loadingPlaysTheTutorialIntroAndOnlyTheLastWipeElsewhere() {
        toTutorialStatus();
        game.press(Game.FIRE);
        game.waitScreen(41);
        game.waitScreen(36);
        // The tutorial's intro on screen 36 starts with introPos under 20 and runs past 141; stage
        // 1's intro later starts at 172 or more.
        assertTrue(game.intValue("introPos") < 20);
        assertEquals(0, game.value("Stage", "levelId"));
        game.waitUntil("the second picture", () -> game.intValue("introPos") > 141);
        game.waitScreen(40);
        readDialog();
        assertEquals(38, game.screen());
        // From a fresh pause menu on screen 31, two DOWN presses reach the item that leaves for
        // the title.
        game.press(Game.SOFT_LEFT);
        game.waitScreen(31);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.openMenu();
        game.toStageSelect();
        game.unlockAndChooseStage1();
        game.press(Game.FIRE);
        game.waitScreen(36);
        assertTrue(game.intValue("introPos") >= 172);
        assertEquals(3, game.value("Stage", "levelId"));
        game.waitScreen(40);
    }

    @Test
    public void theHeroWalksFourWaysWallsBlockAndTheCameraFollows() {
        toTutorialStatus();
        play();
        int x = Game.intField(hero(), "x") >> 8;
        int y = Game.intField(hero(), "y") >> 8;
        // UP and KEY_8 move the hero along y in opposite directions, and KEY_6 moves it right. 80
        // frames of LEFT end against a wall between x 16 and 39.
        game.hold(Game.UP, 20);
        int up = Game.intField(hero(), "y") >> 8;
        assertTrue(up < y);
        game.hold(KEY_8, 10);
        assertTrue(Game.intField(hero(), "y") >> 8 > up);
        game.hold(KEY_6, 10);
        assertTrue(Game.intField(hero(), "x") >> 8 > x);
        game.hold(Game.LEFT, 80);
        int left = Game.intField(hero(), "x") >> 8;
        assertTrue("stopped by the wall at " + left, left >= 16 && left < 40);
        // camX stays 0 at the left edge; UP lowers camY but never below 0.
        assertEquals(0, game.value("Stage", "camX"));
        int camY = (Integer) game.value("Stage", "camY");
        game.hold(Game.UP, 40);
        assertTrue((Integer) game.value("Stage", "camY") < camY);
        assertTrue((Integer) game.value("Stage", "camY") >= 0);
    }

    /** Waits for the last frame of the hero's current action, where the next hit can chain. */
    private void onLastFrame() {
        game.waitUntil("the last frame of action " + heroAction(), () -> {
            Object sprite = Game.field(hero(), "sprite");
            // pointCounts holds each action's frame count, so an action of 4 frames ends on index
            // 3.
            byte[] counts = (byte[]) Game.field(Game.field(sprite, "sheet"), "pointCounts");
            return Game.intField(sprite, "frameIndex") == counts[Game.intField(sprite, "actionId")] - 1;
        });
    }

    private void waitIdle() {
        game.waitUntil("the hero to stand", () -> {
            if (game.screen() == 40) {
                readDialog();
            }
            // Dialogs are read inside the wait so that one opened by a script does not block the
            // hero from standing.
            return heroAction() == pose("poseNone");
        });
    }

    @Test
    public void tapsChainFiveHitsHoldingChainsThreeAndTheMoveKeysStartTheirMoves() {
        toTutorialStatus();
        play();
        // '0' here leaves the hero standing and shows a message.
        game.press(KEY_0);
        assertTrue((Boolean) game.value("GameCanvas", "msgActive"));
        assertEquals(pose("poseNone"), heroAction());
        game.tap(KEY_1);
        // A one-frame tap of '1' starts either the charge pose or the block pose.
        assertTrue(heroAction() == pose("poseCharge") || heroAction() == pose("poseBlock"));
        waitIdle();
        String[] five = {"poseMoveStart", "poseAttackLow", "poseCharge", "poseFlee", "poseSwing"};
        // Every tap after the first waits for the last frame of the current action, so five taps
        // chain the five poses in order.
        for (String pose : five) {
            if (!pose.equals("poseMoveStart")) {
                onLastFrame();
            }
            game.tap(KEY_5);
            assertEquals(pose, pose(pose), heroAction());
        }
        waitIdle();
        // FIRE is held down; an action is logged only when it differs from the last one logged, so
        // three poses show up to the swing.
        List<Integer> held = new ArrayList<>();
        game.down(Game.FIRE);
        game.waitUntil("the held combo", () -> {
            int action = heroAction();
            if (action != pose("poseNone") && (held.isEmpty() || held.get(held.size() - 1) != action)) {
                held.add(action);
            }
            return action == pose("poseSwing");
        });
        game.up(Game.FIRE);
        assertEquals(java.util.Arrays.asList(pose("poseMoveStart"), pose("poseAttackLow"), pose("poseSwing")), held);
        waitIdle();
        // Two chained '5' hits, then '3' on a last frame, switch the hero to the block pose.
        game.tap(KEY_5);
        onLastFrame();
        game.tap(KEY_5);
        onLastFrame();
        game.tap(KEY_3);
        assertEquals(pose("poseBlock"), heroAction());
    }

    @Test
    public void enemiesHurtTheHeroTakeDamageDieAndTheHudCountsThem() {
        toTutorialStatus();
        game.equipBagWeapon();
        play();
        game.waitUntil("an enemy's hit", 60, () -> Game.intField(hero(), "hp") < 100);
        game.hold(Game.UP, 2);
        int[] combo = new int[1];
        boolean[] portrait = new boolean[1];
        // With lastEnemyType at 4, type 5 is never aimed at, so the level runs until a soldier
        // dies.
        lastEnemyType = 4;
        attackUntil("a soldier to die", () -> {
            // Tracks the highest hitTicks seen and whether the hero ever had an attackerRef.
            combo[0] = Math.max(combo[0], (Integer) game.value("Actor", "hitTicks"));
            portrait[0] |= Game.field(hero(), "attackerRef") != null;
            for (Object actor : actors()) {
                int type = Game.intField(actor, "type");
                if (type >= 3 && type <= 4 && (Boolean) Game.field(actor, "defeated")) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(combo[0] > 0);
        assertTrue((Integer) game.value("Actor", "totalHits") > 0);
        assertTrue(portrait[0]);
        boolean numbers = false;
        // At least one actor must show floating text.
        for (Object actor : actors()) {
            numbers |= ((String[]) Game.field(actor, "textValue"))[0] != null;
        }
        assertTrue(numbers);
    }

    @Test
    public void killsLevelTheHeroUpAndFillTheSpecial() {
        toTutorialStatus();
        play();
        game.hold(Game.UP, 2);
        // The player object is read once, and its fields are checked live; level 2 gives 102 max
        // hp and 21 attack.
        Object player = game.value("GameCanvas", "player");
        attackUntil("a level-up", () -> Game.intField(player, "experienceLevel") == 2);
        assertTrue((Boolean) game.value("GameCanvas", "levelUpActive"));
        assertEquals(102, Game.intField(player, "maxHp"));
        assertEquals(21, Game.intField(player, "attack"));
        // The real energy is at or above the energy shown.
        assertTrue((Integer) game.value("Actor", "energy") >= game.intValue("displayEnergy"));
        game.waitUntil("play", () -> game.screen() == 38 || game.screen() == 40);
        if (game.screen() == 40) {
            readDialog();
        }
        waitIdle();
        // After the kills, '0' starts the special move.
        game.press(KEY_0);
        game.waitUntil("the special", () -> heroAction() == (Integer) game.value("Actor", "poseSpecialMove"));
    }

    @Test
    public void pauseResumesOpensSoundSettingsAndLeaves() {
        toTutorialStatus();
        play();
        game.press(Game.SOFT_LEFT);
        game.waitScreen(31);
        game.press(Game.FIRE);
        game.waitScreen(38);
        game.press(Game.SOFT_LEFT);
        game.waitScreen(31);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitScreen(9);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(31);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitScreen(4);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(31);
        // The pause menu's cursor stays where it was: two DOWN presses from item 1 opened the exit
        // question, and UP from there reaches the item that goes to the title.
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitScreen(2);
        game.openMenu();
    }

    @Test
    public void deathOffersARevivalThenTheDefeatReturnsToTheTitle() {
        toTutorialStatus();
        game.equipBagWeapon();
        play();
        dieNearTheEnemies("the hero's death");
        // Pending action 2 goes with the revival offer. SOFT_LEFT accepts it and sets the hero's
        // hp to displayMaxHp; SOFT_RIGHT at the second death declines, through screen 47 to the
        // title.
        assertEquals(2, game.intValue("pendingActionIndex"));
        game.press(Game.SOFT_LEFT);
        game.waitScreen(38);
        assertEquals(game.intValue("displayMaxHp"), Game.intField(hero(), "hp"));
        dieNearTheEnemies("the hero's second death");
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(47);
        game.waitScreen(2);
    }

    @Test
    public void theGeneralsDeathClearsTheStageThroughResultTextAndLoot() {
        toTutorialStatus();
        play();
        game.hold(Game.UP, 2);
        // The default lastEnemyType keeps type 5 among the targets. The fight ends on dialog
        // screen 40, and the clear follows through screens 48 and 50.
        attackUntil("the stage clear", () -> game.screen() == 40);
        readDialog();
        assertTrue((Boolean) game.value("GameCanvas", "eventPending"));
        game.waitScreen(48);
        game.waitScreen(50);
        game.passTheClearToTheStageSelect(20);
        assertEquals(2, game.intValue("unlockedStage"));
        int level = Game.intField(game.value("GameCanvas", "player"), "experienceLevel");
        assertTrue(level > 1);
        // The level and the unlocked stage are checked again after a restart on the same record
        // stores.
        game.stop();
        game = Game.restart();
        game.waitScreen(1);
        assertEquals(2, game.intValue("unlockedStage"));
        assertEquals(level, Game.intField(game.value("GameCanvas", "player"), "experienceLevel"));
    }

    @Test
    public void aKillQuestCountsKillsThenSetsItsVariableAndCallsTheReserve() {
        game = Game.toStage1Status();
        play();
        assertTrue((Boolean) game.value("GameCanvas", "killQuestActive"));
        Object reserve = null;
        for (Object actor : actors()) {
            // The actor whose extra field is 9 starts off stage and comes on once the quest's
            // kills are made, with q set to 1.
            if (Game.intField(actor, "extra") == 9) {
                reserve = actor;
            }
        }
        assertEquals(0, Game.intField(reserve, "stateBits") & 8);
        lastEnemyType = 4;
        attackUntil("the quest's kills", () -> !(Boolean) game.value("GameCanvas", "killQuestActive"));
        assertTrue((Boolean) game.value("GameCanvas", "msgActive"));
        assertEquals(8, Game.intField(reserve, "stateBits") & 8);
        assertEquals(1, game.scriptVariable("q"));
    }

    @Test
    public void theLootScreenKeepsComparesSwapsOffersTheUpgradeAndDrops() {
        toTutorialStatus();
        play();
        // Weapons picked up while holding UP for 50 frames must each be zero or more before the
        // fight.
        game.hold(Game.UP, 50);
        byte[] found = ((byte[]) game.value("GameCanvas", "inventory")).clone();
        for (byte weapon : found) {
            assertTrue(weapon >= 0);
        }
        attackUntil("the stage clear", () -> game.screen() == 40);
        game.waitUntil("the loot screen", 60, () -> {
            if (game.screen() == 40 || game.screen() == 50) {
                game.press(Game.FIRE);
            }
            return game.screen() == 13;
        });
        // bag is the live array, so it shows each keep and each swap as the screen makes it.
        int[] bag = (int[]) game.value("GameCanvas", "bagSlots");
        // Each SOFT_RIGHT keeps the shown weapon: the first find goes to slot 2 and the second to
        // slot 3, and the third meets bagFullMsg.
        game.press(Game.SOFT_RIGHT);
        game.waitUntil("the first weapon kept", () -> game.intValue("inventoryIndex") == 1);
        assertEquals(found[0], bag[2]);
        game.press(Game.SOFT_RIGHT);
        game.waitUntil("the second weapon kept", () -> game.intValue("inventoryIndex") == 2);
        assertEquals(found[1], bag[3]);
        game.press(Game.SOFT_RIGHT);
        assertTrue((Boolean) game.value("GameCanvas", "bagFullMsg"));
        // FIRE opens skill pick mode; RIGHT, then SOFT_RIGHT, swaps the third find into slot 1.
        game.press(Game.FIRE);
        assertTrue((Boolean) game.value("GameCanvas", "skillPickMode"));
        game.press(Game.RIGHT);
        game.press(Game.SOFT_RIGHT);
        game.waitUntil("the swap", () -> game.intValue("inventoryIndex") == 3);
        assertEquals(found[2], bag[1]);
        // Two more FIRE presses open screen 100 with pending action 3; SOFT_RIGHT returns to the
        // loot screen, and two SOFT_LEFT presses end at the stage select.
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.waitScreen(100);
        assertEquals(3, game.intValue("pendingActionIndex"));
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(13);
        game.press(Game.SOFT_LEFT);
        game.press(Game.SOFT_LEFT);
        game.waitScreen(46);
    }
}
