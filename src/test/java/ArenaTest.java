/*
 * Drives free mode's level 35 in the running MIDlet and checks its actors by their fixed slots in
 * Stage.actors. Each test starts with toArena, then makes one move per poll inside Game.waitUntil.
 * Positions come from fixed-point coordinates shifted right by 8, and presence comes from the bit
 * of value 8 in stateBits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.Test;

/** Free mode's arena: crates, pick-ups, the switch, arrows and bosses, and its scripted pads. */
public class ArenaTest extends GameTest {
    /**
     * Key codes of the '0' and '*' keys, which MIDP reports as their character codes.
     */
    private static final int KEY_0 = 48, KEY_STAR = 42;
    /**
     * Slots in Stage.actors for level 35's layout, read through actor(i); CRATE + 1 is the second
     * crate.
     */
    private static final int GENERAL = 4, BOSS_WITH_TAIL = 5, BOSS_WITH_WINGS = 6, ARCHER = 7, TURRET = 8, SWITCH = 9, CRATE = 10,
        HP = 12, ENERGY = 13, GOLD = 14, ARMOUR = 15, WEAPON = 16, OBSTACLE = 17, SCENE_PAD = 21, RESERVE = 23;

    /** From the title's free mode to play in level 35, past its opening dialog. */
    private void toArena() {
        game = Game.toMainMenu();
        // DOWN moves the main menu to item 1, free mode.
        game.press(Game.DOWN);
        // Chosen just after a blink with the prompt off: the frame that leaves the menu blinks it
        // once more, so the title that the corner pad's script opens starts with the prompt shown.
        game.waitUntil("the prompt's blink", () -> game.intValue("frameCounter") % 4 == 1
            && !(Boolean) game.value("GameCanvas", "blinkVisible"));
        game.press(Game.FIRE);
        game.waitScreen(45);
        assertTrue((Boolean) game.value("GameCanvas", "blinkVisible"));
        game.press(Game.FIRE);
        game.waitScreen(11);
        // FIRE starts the battle from screen 11; readToPlayOn then reads each dialog until play on
        // level 35 with scriptState 5.
        game.press(Game.FIRE);
        game.readToPlayOn(35);
    }

    private Object[] actors() {
        return (Object[]) game.value("Stage", "actors");
    }

    private Object actor(int i) {
        return actors()[i];
    }

    private int action(Object actor) {
        return Game.intField(Game.field(actor, "sprite"), "actionId");
    }

    private boolean active(Object actor) {
        // The bit of value 8 stays set while the actor is on stage; taking a pick-up or defeating
        // a boss clears it.
        return (Game.intField(actor, "stateBits") & 8) != 0;
    }

    private int x(Object actor) {
        // Coordinates keep 8 fraction bits, so a raw 10240 gives 40 pixels.
        return Game.intField(actor, "x") >> 8;
    }

    private int y(Object actor) {
        return Game.intField(actor, "y") >> 8;
    }

    private String banner() {
        // The lines are joined with no separator, so a word wrapped across two lines still
        // matches.
        return String.join("", (String[]) game.value("GameCanvas", "messageLines"));
    }

    private int found() {
        // Only bytes of zero or more are counted; negative entries are left out.
        int n = 0;
        for (byte id : (byte[]) game.value("GameCanvas", "inventory")) {
            n += id >= 0 ? 1 : 0;
        }
        return n;
    }

    /** Walks left a step at a time until the hero has touched and taken the pick-up. */
    private void takeOnTheLeft(int i) {
        // Each poll holds LEFT for 2 frames plus 3 after release, about 300 ms, and the wait ends
        // only once the pick-up's active bit clears.
        game.waitUntil("pick-up " + i, () -> {
            if (active(actor(i))) {
                game.hold(Game.LEFT, 2);
            }
            return !active(actor(i));
        });
    }

    /** Walks a step towards the target, first up or down, then sideways; strikes once in reach. */
    private void stepTowardsAndStrike(Object target) {
        // One move per call. With dy = 30 the hero walks down; with dy = 10 and dx = -60 it walks
        // left; with dy = 10 and dx = 30 it strikes.
        int dx = x(target) - x(actor(0));
        int dy = y(target) - y(actor(0));
        if (Math.abs(dy) > 20) {
            game.hold(dy > 0 ? Game.DOWN : Game.UP, 4);
        } else if (Math.abs(dx) > 40) {
            game.hold(dx > 0 ? Game.RIGHT : Game.LEFT, 4);
        } else {
            game.press(Game.FIRE);
        }
    }

    @Test
    public void cratesAndTheSwitchBreakAndEachPickUpGivesItsGoodsOnTouch() {
        toArena();
        // Free mode has no chapter, so '*' opens no map, and the frame paints to its end.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Stderr goes to a buffer while '*' is handled, so any trace printed from GameCanvas.paint
        // is caught; finally restores it even if the press fails.
        PrintStream err = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            game.press(KEY_STAR);
        } finally {
            System.setErr(err);
        }
        assertFalse(errors.toString(), errors.toString().contains("GameCanvas.paint"));
        assertEquals(38, game.screen());
        game.waitUntil("the crates and the switch to break", () -> {
            // FIRE is pressed every poll until the first crate leaves action 0, the second leaves
            // action 4 and the switch is off stage.
            game.press(Game.FIRE);
            return action(actor(CRATE)) != 0 && action(actor(CRATE + 1)) != 4 && !active(actor(SWITCH));
        });
        game.waitUntil("the drops", () -> action(actor(CRATE)) >= 3
            && (action(actor(CRATE + 1)) == 7 || !active(actor(CRATE + 1))));
        // The first crate settles on one of its drop actions and stays on stage.
        assertTrue(Arrays.asList(3, 5, 6, 7, 8).contains(action(actor(CRATE))));
        assertTrue(active(actor(CRATE)));
        // The crate's own actor is taken first, then the pick-ups in slots 12 to 16.
        takeOnTheLeft(CRATE);
        takeOnTheLeft(HP);
        assertTrue(Arrays.asList((String[]) Game.field(actor(0), "textValue")).contains("+20"));
        int energy = (Integer) game.value("Actor", "energy");
        takeOnTheLeft(ENERGY);
        assertTrue((Integer) game.value("Actor", "energy") > energy);
        takeOnTheLeft(GOLD);
        // The gold and armour pick-ups must each put their own text into the banner.
        assertTrue(banner(), banner().contains("\u91d1\u5e01"));
        takeOnTheLeft(ARMOUR);
        assertTrue(banner(), banner().contains("\u94e0\u7532"));
        // The weapon pick-up adds exactly one counted inventory entry.
        int weapons = found();
        takeOnTheLeft(WEAPON);
        assertEquals(weapons + 1, found());
    }

    @Test
    public void theTurretAndTheArcherShootArrowsThatFlyAndHurt() {
        toArena();
        // Flags set from inside the lambda: index 0 for the turret, index 1 for the archer.
        boolean[] shooters = new boolean[2];
        game.waitUntil("arrows from both, and a hit", 90, () -> {
            // An effect in use counts for its owner; the wait ends once both have shot and the
            // hero's hp is below 100.
            for (Object effect : (Object[]) Game.field(game.value("Stage", "effectPool"), "pool")) {
                if (!(Boolean) Game.field(effect, "free")) {
                    Object owner = Game.field(effect, "owner");
                    shooters[0] |= owner == actor(TURRET);
                    shooters[1] |= owner == actor(ARCHER);
                }
            }
            return shooters[0] && shooters[1] && Game.intField(actor(0), "hp") < 100;
        });
        assertEquals(3, action(actor(TURRET)));
    }

    @Test
    public void bossesFightWithTailAndWingsAndTheirDeathDropsAWeaponAndEndsTheKillQuest() {
        toArena();
        assertEquals(1, Game.intField(Game.field(actor(BOSS_WITH_TAIL), "tailFx"), "actionId"));
        assertEquals(1, Game.intField(Game.field(actor(BOSS_WITH_WINGS), "wingFx"), "actionId"));
        Object boss = actor(BOSS_WITH_WINGS);
        // Actors past this length are new, so the drop is searched only among them.
        int count = actors().length;
        game.waitUntil("the boss with wings to fall", 150, () -> {
            if (game.screen() == 38) {
                stepTowardsAndStrike(boss);
            }
            // The boss must be both defeated and off stage.
            return (Boolean) Game.field(boss, "defeated") && !active(boss);
        });
        Object drop = null;
        // The last new actor on action 3 is taken as the drop.
        for (int i = count; i < actors().length; i++) {
            drop = action(actors()[i]) == 3 ? actors()[i] : drop;
        }
        assertEquals(10, Game.intField(drop, "type"));
        assertTrue(active(actor(RESERVE)) && active(actor(RESERVE + 1)));
        assertEquals(1, game.scriptVariable("q"));
    }

    @Test
    public void theGeneralsDeathClearsFreeModeAndTheStageSelectFollows() throws ReflectiveOperationException {
        toArena();
        Object general = actor(GENERAL);
        // getField finds only public fields; hp 1 lets a single hit end the general.
        general.getClass().getField("hp").setInt(general, 1);
        game.waitUntil("the stage clear", 150, () -> {
            // When the hero is low on the map and left of x 350 and not level with the general, it
            // walks right first.
            if (game.screen() == 38 && Math.abs(y(general) - y(actor(0))) > 20 && y(actor(0)) > 460 && x(actor(0)) < 350) {
                // Round the switch, the crates and the archer on the right.
                game.hold(Game.RIGHT, 4);
            } else if (game.screen() == 38) {
                stepTowardsAndStrike(general);
            } else if (game.screen() == 40) {
                game.press(Game.FIRE);
            }
            return game.screen() == 48;
        });
        game.passTheClearToTheStageSelect(30);
        // The stage select opens on the stage below the newest unlocked one, and RIGHT reaches
        // that stage.
        assertEquals(game.intValue("unlockedStage") - 1, game.intValue("selectedStage"));
        game.press(Game.RIGHT);
        assertEquals(game.intValue("unlockedStage"), game.intValue("selectedStage"));
    }

    @Test
    public void aPadPlaysAScriptedSceneAndTheCornerPadLeavesForTheTitle() {
        toArena();
        game.hold(Game.DOWN, 8);
        // Flags: 0 the scene began, 1 a push offset, 2 and 3 dialogs of types 0 and 3, 4 the hero
        // between x 300 and 345, 5 a caption.
        boolean[] seen = new boolean[6];
        game.waitUntil("the scene to end", 120, () -> {
            if (game.screen() == 38 && !seen[0]) {
                // Walking stops once seen[0] is set, so the hero does not step back onto the pad.
                game.hold(x(actor(0)) < 410 ? Game.RIGHT : Game.DOWN, 4);
            } else if (game.screen() == 40) {
                seen[0] = true;
                seen[1] |= game.intValue("pushOffset") > 0;
                seen[2] |= (Integer) game.value("Stage", "dialogType") == 0 && (Boolean) game.value("Stage", "dialogActive");
                seen[3] |= (Integer) game.value("Stage", "dialogType") == 3 && (Boolean) game.value("Stage", "dialogActive");
                seen[4] |= x(actor(0)) <= 345 && x(actor(0)) >= 300;
                seen[5] |= (Boolean) game.value("GameCanvas", "captionActive");
                // Captions close with '0' and dialogs close with FIRE.
                if ((Boolean) game.value("GameCanvas", "captionActive")) {
                    game.press(KEY_0);
                } else if ((Boolean) game.value("Stage", "dialogActive")) {
                    game.press(Game.FIRE);
                }
            }
            return seen[0] && game.screen() == 38 && game.intValue("scriptState") == 5;
        });
        assertEquals("[true, true, true, true, true, true]", Arrays.toString(seen));
        assertEquals(240, x(actor(0)));
        assertEquals(560, y(actor(0)));
        assertTrue(!active(actor(OBSTACLE)) && !active(actor(SCENE_PAD)));
        assertTrue((Boolean) game.value("Actor", "enabled"));
        // Walks left to x 50, then down onto the corner pad, until the title, screen 2, shows.
        game.waitUntil("the corner pad", 60, () -> {
            if (game.screen() == 38) {
                game.hold(x(actor(0)) > 50 ? Game.LEFT : Game.DOWN, 4);
            } else if (game.screen() == 40) {
                game.press(Game.FIRE);
            }
            return game.screen() == 2;
        });
        game.openMenu();
    }
}
