/*
 * Holds one game entity: its fixed-point position, stats, animation state and the per-tick
 * behaviour for enemies, map objects and the player. load reads an entity record from a
 * DataInputStream and must run before any other method, since it builds the Animators, box arrays
 * and patrol slots that the rest of the class reads. On each tick, think, updatePatrol or
 * updateMelee decides the next pose. setAnimation turns that pose into a velocity taken from the
 * animation sheet, and the movement steps then apply that velocity after tile checks (canMove) and
 * object checks (findCollider). Many static fields are scratch values shared by every Actor, so
 * each is valid only within the call that fills it.
 */
import java.io.DataInputStream;
import java.util.Random;

/**
 * Represents a game entity with position, animation, and collision state.
 */
public class Actor {
    /**
     * Code treats 0 as moving +y, 1 as −y, 2 as −x and 3 as +x (see canMove and the knockback
     * switch); pose ids are a base pose plus this value.
     */
    public int facing;         // Current facing direction (0–3)
    /**
     * Shifting right by 8 gives whole pixels, so x = 2560 is pixel 10; load shifts the stored
     * pixel values left by 8 to reach this form.
     */
    public int x, y;           // Position in fixed‑point (8 fractional bits)
    /**
     * setAnimation writes these from the animation sheet whenever the pose changes, and the
     * movement step adds them to x and y once per tick if canMove allows.
     */
    public int velX, velY;     // Current velocity (fixed‑point)
    /**
     * Restored into x and y when a defeated enemy finishes its death countdown, and copied as the
     * start position of spawned copies.
     */
    private int spawnX, spawnY; // Initial spawn coordinates
    /**
     * Stamped with GameCanvas.frameStartMs when a knockback ends with the enemy dead; tryRespawn
     * measures the wait from this value.
     */
    private long lastHitTime = 0; // Time when this actor was defeated, used for respawning
    /**
     * tryRespawn and copy put the sprite back to this action id.
     */
    private int startFrame;    // Initial animation action id
    private int animTick;      // Animation tick, reset on load

    /**
     * Index into Stage.animations for the main sprite's sheet; copy reuses it.
     */
    private int kind;          // Animation set kind

    /**
     * think branches on this value: 9 to 11 are map objects hit by the player, 3 to 5, 8 and 18
     * run the screen 38 enemy AI, and 19 gets its velocity from moveSpeed in setAnimation.
     */
    public int type;           // Actor type (0 = player)

    /**
     * sprite drives pose, velocity and collision boxes; overlay plays hit and charge effects on
     * top; the next three exist only when type is 0.
     */
    public Animator sprite = null;
    public Animator overlay = null;
    public Animator shadow = null;
    public Animator weapon = null;
    public Animator levelUpEffect = null;

    /**
     * Created in load only for type 8 (tailFx) and type 18 (wingFx), and drawn only for those
     * types.
     */
    private Animator tailFx = null;
    private Animator wingFx = null;

    /**
     * Low four bits become flagBits and high four bits become stateBits during load.
     */
    private byte flags;
    private boolean[] flagBits;
    /**
     * Offsets in pixels from the pixel position; used by collidesWithBox mode 0 and by isOnScreen.
     */
    public int[] hitBox;   // [left, top, right, bottom]
    /**
     * Offsets in pixels from the pixel position; used for tile checks in canMove, actor overlap in
     * collidesWithBox modes 1 and 2, and the facing and region logic.
     */
    private int[] bodyBox;   // [left, top, right, bottom]
    /**
     * Filled only when the record holds exactly nine values; the order is max level, level,
     * experience, max hp, hp, attack, armor, tier, layer.
     */
    private short[] params;
    private String label;
    public int maxExperienceLevel;
    public int experienceLevel;
    public int experience;
    public int maxHp, hp;  // Maximum and current health
    public int attack;
    public int armor;
    private int tier;
    /**
     * Static, so a single energy pool is shared by every Actor.
     */
    public static int energy = 0;
    public static int maxEnergy = 100;

    /**
     * Both rise by one each time an enemy dies at the end of a knockback in think.
     */
    public static int totalHits = 0;
    private static int attacksMade = 0;

    /**
     * Static counter for the kill quest; see the reset rule at the kill branch in think.
     */
    private static int questKills = 0;
    /**
     * Amount taken from type 10 objects on each player hit.
     */
    private static int baseDamage = 4;
    public static int bonusThreshold = 4;
    public static int nextLevelExperience = 30;

    public int layer = 0;

    public int extra;
    public int triggerId;
    /**
     * Bit 0x1 marks visible and bit 0x8 marks active; load fills it from the high nibble of the
     * flag byte.
     */
    private byte stateBits;
    public boolean locked = false;
    public static boolean enabled = true;

    /**
     * Shared by all actors, so the order of calls across actors changes every roll; localRandom is
     * the per-instance generator.
     */
    static Random rng = new Random();

    /**
     * Both are set to 20 when movement is blocked and counted down by one at the end of each
     * movement step. The idle AI does not run until both reach 0, and a new facing is picked only
     * on the tick a timer equals 20.
     */
    private int blockedTimerX = 0;
    private int blockedTimerY = 0;

    /**
     * Counts idle ticks spent near the player; reset when evading or when a heavy knockback ends.
     */
    private int wanderCount = 0;
    public boolean defeated = false;
    /**
     * Counts ticks after the death animation ends and triggers deactivation at attackDelay; draw
     * skips odd values, which makes the sprite flicker during the count.
     */
    public int attackTimer = 0;
    public static int attackDelay = 10;
    /**
     * Set by findCollider to the map object that blocked the last step, or null.
     */
    public Actor collider = null;
    /**
     * Written on the player to the last enemy it hit.
     */
    public Actor attackerRef = null;
    /**
     * Cleared to −1 while an enemy idles or walks.
     */
    public int lastDir = -1;

    /**
     * Knockback state: the per-tick step, the position where the push stops, and the player's
     * facing used for the tile check during the push.
     */
    private int moveDx = 0;
    private int moveDy = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int savedFacing = 0;
    private boolean beingKnockedBack = false;

    /**
     * When hitCount exceeds maxHits on a type 3 to 5 enemy, its next ordinary hit uses knockback
     * level 1 instead of 0.
     */
    private int hitCount = 0;
    private static int maxHits = 99;

    /**
     * Three-slot ring of floating numbers; showText and showTextColored write the slot at
     * textIndex, and drawTexts ages and lifts them.
     */
    private int[] textX = new int[3];
    private int[] textY = new int[3];
    private boolean[] textActive = new boolean[3];
    private int[] textAge = new int[3];
    private String[] textValue = new String[3];
    private int[] textColor = new int[3];
    private int textIndex = 0;

    /**
     * Base pose ids; the action played is base plus facing, so poseAttackLow 12 with facing 2
     * plays action 14. Any player action from poseRangeStart 8 to poseRangeEnd 33 counts as an
     * attack in the hit checks.
     */
    public static int poseNone = 0;
    public static int poseHurt = 3;
    public static int poseDie = 4;
    public static int poseStandA = 7;
    public static int poseMoveStart = 8;
    public static int poseGuard = 11;
    public static int poseAttackLow = 12;
    public static int poseAttackMid = 13;
    public static int poseAttackHigh = 14;
    public static int poseAttackEnd = 15;
    public static int poseCharge = 16;
    public static int poseRecover = 19;
    public static int poseSwing = 20;
    public static int poseSwingB = 21;
    public static int poseSwingC = 22;
    public static int poseSwingD = 23;
    public static int poseBlock = 24;
    public static int poseBlockEnd = 27;
    public static int poseFlee = 28;
    public static int poseSpecial = 31;
    public static int poseSpecialMove = 32;
    public static int poseRangeStart = 8;
    public static int poseRangeEnd = 33;
    public static int poseRangeExtra = 34;
    public static int poseJump = 37;
    public static int poseFall = 38;
    public static int poseDance = 41;
    public static int poseVictory = 85;
    public static int poseLoss = 88;

    /**
     * Poses a type 10 object can pick after action 1 ends; index 3 is also the pose chosen in case
     * 2.
     */
    private static int[] randomPoseOptions = new int[]{ 3, 5, 6, 7, 8 };

    /**
     * Static hit counter; every third hit on any enemy grants 5 energy.
     */
    public static int hitTicks = 0;
    public static long globalTime = 0;

    public boolean pendingSpawn = false;

    private Random localRandom = new Random();

    /**
     * Pixel-space scratch for this actor's box, the player's box and their centres. They are
     * shared by all actors, and findRegion reads what updatePatrol or updateMelee wrote just
     * before it.
     */
    private static int offsetX, offsetY;
    private static int boxLeft, boxRight, boxTop, boxBottom;
    private static int otherLeft, otherRight, otherTop, otherBottom;
    private static int centerX, centerY, otherCenterX, otherCenterY;

    /**
     * Counts ticks while in reach of the player; re-facing happens when stepCounter %
     * dodgeStepCount equals dodgeStepCount − 1.
     */
    private int stepCounter;

    /**
     * Heavy and spin charge states run overlay effects for up to 41 counted ticks; evading walks a
     * random direction until evadeTicks passes a rolled limit.
     */
    private boolean chargingHeavy = false;
    private boolean chargingSpin = false;
    private boolean evading = false;
    private boolean firstEvade = true;
    private int evadeTicks = 0;
    private int chargeTicks;
    private int spinTicks;

    // Enemies near the player re-face it and attack once every this many steps
    public static int dodgeStepCount = 15;
    /**
     * Widens bodyBox by 50 pixels left and right and 30 up and down for reach checks;
     * collidesWithBox mode 2 reads the other actor's values too.
     */
    int hitWidth = 50, hitHeight = 30;

    /**
     * Holds this actor's facing while canMove runs with the knockback direction.
     */
    private static int tmpFacing = 0;
    // Knockback distances per attack level
    private static int[] attackOffsets = new int[]{1024, 10240, 20480};
    // Knockback speeds per attack level
    static final int[] moveSpeeds = new int[]{512, 1024, 1792};

    // Index into attackOffsets and moveSpeeds
    static int attackLevel = 0;
    /**
     * Damage of the latest player hit, shared by all actors.
     */
    static int lastDamage;

    /**
     * Holds the dead enemy's experience between the kill bookkeeping and the call to
     * addExperience.
     */
    private static int experienceReward;

    /**
     * Unsigned random value used to scale damage within the hit block.
     */
    static int rawRoll;

    /**
     * Counts up by one per movement step to 4; types 8 and 18 can be hit only at 4, and load
     * starts it at 4 so they can be hit on the first tick.
     */
    private int attackReady = 0;
    /**
     * setAnimation gives type 19 this speed along its facing; updateMelee sets it to 0 when
     * standing or to a waypoint's zoom when walking.
     */
    private int moveSpeed = 256;
    /**
     * When true, the next update of updatePatrol or updateMelee builds a new plan in paths.
     */
    private boolean planPending = true;
    /**
     * waypointIndex walks paths from 0 up to waypointCount; reaching the end sets planPending.
     */
    private int waypointIndex = 0;
    private int waypointCount = 0;

    /**
     * Reusable step slots; each plan resets them from index 0, and the shown planners fill one
     * slot per plan.
     */
    private Attachment[] paths = new Attachment[5];
    /**
     * Last result of findRegion, from −1 to 7.
     */
    private int region = 0;

    /**
     * Projectile velocity and effect action chosen when updatePatrol plans a shot; static, so it
     * is shared by all patrolling actors.
     */
    private static int lungeDx, lungeDy;
    private static int lungeDir;

    /**
     * Walk offset in fixed point set when updateMelee plans a step.
     */
    private int bulletDx, bulletDy;
    /**
     * 0 faces left and 1 faces right; updateMelee adds it to its pose ids.
     */
    private int side = 0;

    /**
     * Scratch for collidesWithActor: box indices, box tables and overlap extents.
     */
    private static int aIdx, bIdx;
    private static short[] frameBoxesA;
    private static byte[] frameBoxesB;
    private static int overlapW, overlapH;
    /**
     * hp before the change, so changeHp can return the change actually applied.
     */
    private static int savedHp = 0;

    /**
     * Scratch for pickNewFacing's retry loop.
     */
    private static boolean randLoop = true;
    private static int randValue = 0;
    /**
     * Scratch widths written by collidesWithBox and by the reach test in think.
     */
    private static int overlapX, overlapY;
    private static int tileStart, tileEnd;
    /**
     * Scratch extents for isOnScreen.
     */
    private static int rangeX, rangeY;
    /**
     * Flag word for the current action, read by setAnimation to decide which velocity axes come
     * from the sheet.
     */
    private static int frameFlags;

    /**
     * Set by setAnimation with a 1 in 4 chance per flagged axis and cleared only when a type 8
     * enemy re-faces; while set, types 8 and 18 get doubled speed on that axis.
     */
    private static boolean extraDmgX = false, extraDmgY = false;

    /**
     * Player speed doubling flags; doubleCount counts doublings, and once it is at least 1 both
     * flags are cleared at the start of each check.
     */
    static boolean doubleDmgX = false;
    static boolean doubleDmgY = false;
    static int doubleCount = 0;
    /**
     * Screen position of the current draw call, shared by all actors.
     */
    static int drawX;
    static int drawY;

    /**
     * Reads one record in fixed order: kind byte, type byte, start action byte, flag byte, x and y
     * as unsigned shorts in pixels, a UTF label, an int, a short trigger id, four shorts of
     * hitBox, four of bodyBox, a count byte, then nine stat shorts. If an exception occurs, the
     * fields read so far stay set and the method still creates the patrol slots below.
     */
    public final void load(DataInputStream stream) {
        try {
            kind = stream.readByte();
            type = stream.readByte();

            // The overlay always comes from sheet 2 and starts at action 0, meaning no effect.
            sprite = new Animator(Stage.animations[kind]);
            overlay = new Animator(Stage.animations[2]);
            overlay.actionId = 0;
            animTick = 0;

            // Create additional visuals for the player type
            if (type == 0) {
                shadow = new Animator(Stage.animations[13]);
                shadow.actionId = this.sprite.actionId;
                weapon = new Animator(Stage.animations[12]);
                weapon.actionId = 1;
                levelUpEffect = new Animator(Stage.animations[16]);
                levelUpEffect.actionId = 1;
            }

            if (type == 8) {
                tailFx = new Animator(Stage.animations[14]);
                tailFx.actionId = 1;
            }
            if (type == 18) {
                wingFx = new Animator(Stage.animations[14]);
                wingFx.actionId = 1;
            }

            // Kept in startFrame so tryRespawn and copy can return to the first pose.
            startFrame = sprite.actionId = stream.readByte();
            flags = stream.readByte();

            flagBits = new boolean[4];
            flagBits[0] = (flags & 0x01) != 0;
            flagBits[1] = (flags & 0x02) != 0;
            flagBits[2] = (flags & 0x04) != 0;
            flagBits[3] = (flags & 0x08) != 0;
            // Bits 4 to 7 become stateBits, so a flag byte of 0x90 gives stateBits 0x9, which is
            // visible and active.
            stateBits = (byte) ((flags >> 4) & 0xF);

            // Stored values are pixels; a stored 10 becomes 2560 in fixed point, and the spawn
            // point keeps the same value.
            spawnX = x = stream.readUnsignedShort() << 8;
            spawnY = y = stream.readUnsignedShort() << 8;
            if (this.x == 132096) {
                System.out.println("m_orderId = " + this.type);
            }
            label = stream.readUTF();
            extra = stream.readInt();
            triggerId = stream.readShort();

            hitBox = new int[4];
            for (int i = 0; i < 4; i++) {
                hitBox[i] = stream.readShort();
            }

            bodyBox = new int[4];
            for (int i = 0; i < 4; i++) {
                bodyBox[i] = stream.readShort();
            }

            // Only a count of exactly 9 reads the stat shorts; any other count leaves every stat
            // at 0, and a non-zero count also prints a message.
            byte paramCount = stream.readByte();
            if (paramCount <= 0 || paramCount != 9) {
                maxExperienceLevel = 0; experienceLevel = 0; experience = 0;
                maxHp = 0; hp = 0; attack = 0; armor = 0;
                tier = 0; layer = 0;
                if (paramCount != 0) {
                    System.out.println("Param is error.....");
                }
            } else {
                params = new short[paramCount];
                for (int i = 0; i < paramCount; i++) {
                    params[i] = stream.readShort();
                }

                // Copy stats from the hero when loading the hero, otherwise scale the loaded parameters
                if (Stage.loadingHero) {
                    maxExperienceLevel = 60;
                    experienceLevel = GameCanvas.player.experienceLevel;
                    experience = GameCanvas.player.experience;
                    maxHp = GameCanvas.displayMaxHp;
                    hp = GameCanvas.battleHp;
                    attack = GameCanvas.player.attack;
                    armor = GameCanvas.player.armor;
                    tier = 0;
                    layer = GameCanvas.player.layer;
                } else {
                    maxExperienceLevel = params[0];
                    experienceLevel = params[1];
                    // Each loaded stat is multiplied by a global scale factor. With params[3] = 20
                    // and hpFactor = 3, maxHp is 60.
                    experience = params[2] * GameCanvas.rewardFactor;
                    maxHp = params[3] * GameCanvas.hpFactor;
                    hp = params[4] * GameCanvas.startHpFactor;
                    attack = params[5] * GameCanvas.attackFactor;
                    armor = params[6] * GameCanvas.defenseFactor;
                    tier = params[7];
                    layer = params[8];
                    System.out.println("is enemy");
                }
            }
        } catch (Exception e) {
            System.out.println("Load actor error....");
        }

        // Create the patrol step slots
        for (int i = 0; i < 5; i++) {
            paths[i] = new Attachment(this);
        }

        // Type 19 needs the HUD images loaded by Stage before it is drawn.
        if (type == 19) {
            Stage.loadHudImages();
        }

        // Lets types 8 and 18 take hits right away (their hit check needs attackReady ≥ 4).
        attackReady = 4;
    }

    // Creates a copy of this actor for spawning
    private Actor copy() {
        Actor copy = new Actor();
        copy.kind = kind;
        copy.type = type;

        copy.sprite = new Animator(Stage.animations[kind]);
        copy.overlay = new Animator(Stage.animations[3]);
        copy.overlay.actionId = 0;
        copy.animTick = 0;

        if (copy.type == 0) {
            copy.shadow = new Animator(Stage.animations[15]);
            copy.shadow.actionId = shadow.actionId;
            copy.weapon = new Animator(Stage.animations[14]);
            copy.weapon.actionId = weapon.actionId;
            copy.levelUpEffect = new Animator(Stage.animations[19]);
            copy.levelUpEffect.actionId = levelUpEffect.actionId;
        }
        if (copy.type == 8) {
            copy.tailFx = new Animator(Stage.animations[16]);
            copy.tailFx.actionId = tailFx.actionId;
        }

        copy.startFrame = copy.sprite.actionId = startFrame;
        copy.flags = flags;
        copy.flagBits = new boolean[4];
        // Arrays are copied rather than shared, so changing a copy's boxes leaves the template
        // unchanged.
        System.arraycopy(flagBits, 0, copy.flagBits, 0, 4);
        copy.stateBits = stateBits;
        copy.spawnX = copy.x = spawnX;
        copy.spawnY = copy.y = spawnY;
        copy.label = label;
        copy.extra = extra;
        copy.triggerId = triggerId;

        copy.hitBox = new int[4];
        System.arraycopy(hitBox, 0, copy.hitBox, 0, 4);
        copy.bodyBox = new int[4];
        System.arraycopy(bodyBox, 0, copy.bodyBox, 0, 4);

        copy.maxExperienceLevel = maxExperienceLevel;
        copy.experienceLevel = experienceLevel;
        copy.experience = experience;
        copy.maxHp = maxHp;
        copy.hp = hp;
        copy.attack = attack;
        copy.armor = armor;
        copy.tier = tier;
        copy.layer = layer;
        return copy;
    }

    /**
     * Replays the current sprite pose through setAnimation so velocity is recomputed, then replays
     * the overlay action.
     */
    public void resetAnimation() {
        setAnimation(sprite.actionId, true);
        overlay.setAction(overlay.actionId, true);
    }

    /**
     * currentTime and lastHitTime are compared as milliseconds: 180000 is 3 minutes. Respawn
     * happens at the first other visible actor that is active, not defeated, and whose body box
     * does not overlap this one. If there is no such actor, including when only this actor is
     * visible, it returns false and retries on a later call.
     */
    public final boolean tryRespawn(long currentTime) {
        // Checked again on each call until a free spot exists.
        if (currentTime - lastHitTime > 180000) { // 3 minutes
            for (int i = 0; i < Stage.visibleCount; i++) {
                if (this != Stage.visibleActors[i] && Stage.visibleActors[i].isActive() &&
                        !Stage.visibleActors[i].defeated && !collidesWithBox(Stage.visibleActors[i], 1)) {
                    // Restores full health and the first pose; resetAnimation then replays both
                    // animators so velocity matches the restored pose.
                    defeated = false;
                    hp = maxHp;
                    activate();
                    sprite.actionId = startFrame;
                    overlay.actionId = 0;
                    resetAnimation();
                    return true;
                }
            }
        }
        return false;
    }

    // Main AI update
    public void think() {

        // Once isNotBusyWith reports the overlay finished with actions 1 to 23, it goes back to
        // action 0, so hit effects play once.
        if (overlay.isNotBusyWith(1, 23)) {
            overlay.setAction(0, false);
        }

        // Types 9-11: objects on the map
        if (type == 9 || type == 10 || type == 11) {

            // Type 10: takes damage from the player's attacks
            if (type == 10) {
                // Action 0 and 4 are the standing states that can be hit; actions 1 and 2 are the
                // states a death leads to. Example: a hit on an object with hp 3 calls
                // changeHp(−4), which returns −3, so "3" is shown.
                switch (sprite.actionId) {
                    case 0:
                        if (Stage.actors[0].sprite.isActionWithin(poseRangeStart, poseRangeEnd) && collidesWithActor(Stage.actors[0])) {
                            showText("" + Math.abs(changeHp(-baseDamage, false)), x >> 8, (y >> 8) - 30);
                            overlay.setAction(23, false);
                            if (isDead()) {
                                setAnimation(1, true);
                            }
                        }
                        break;
                    case 1:
                        // After action 1 finishes, picks one of the five poses; an index from
                        // abs(nextInt) % 5 stays in 0..4.
                        if (sprite.isNotBusyWith(1, 1)) {
                            setAnimation(randomPoseOptions[Math.abs(rng.nextInt()) % randomPoseOptions.length], true);
                        }
                        break;
                    case 2:
                        if (sprite.isNotBusyWith(2, 2)) {
                            // Even roll goes to the pose at index 3; odd roll deactivates the
                            // object.
                            if (Math.abs(rng.nextInt()) % 2 == 0) {
                                setAnimation(randomPoseOptions[3], true);
                            } else {
                                deactivate();
                            }
                        }
                        break;
                    case 4:
                        if (Stage.actors[0].sprite.isActionWithin(poseRangeStart, poseRangeEnd) && collidesWithActor(Stage.actors[0])) {
                            showText("" + Math.abs(changeHp(-baseDamage, false)), x >> 8, (y >> 8) - 30);
                            overlay.setAction(23, false);
                            if (isDead()) {
                                setAnimation(2, true);
                            }
                        }
                        break;
                }
            } // Type 11: changes state when hit by the player's attack
            else if (type == 11) {
                // Type 11 has one hittable state (action 1); once hit it plays action 2 and
                // deactivates when that action ends.
                if (sprite.actionId == 1) {
                    if (Stage.actors[0].sprite.isActionWithin(poseRangeStart, poseRangeEnd) && collidesWithActor(Stage.actors[0])) {
                        setAnimation(2, true);
                    }
                } else if (sprite.isActionEndedWithin(2, 2)) {
                    deactivate();
                }
            }
            // Keep the current animation running
            setAnimation(sprite.actionId, false);

        } else { // Regular enemies / player

            // Idle while the player is defeated
            if (Stage.actors[0].defeated) {
                // All non-object actors stand still in their idle pose while the player is down.
                setAnimation(poseNone + facing, false);
                return;
            }

            // Defeated: wait after the death animation, then respawn
            if (defeated) {
                // Types 3-5
                if (type >= 3 && type <= 5) {
                    if (sprite.isActionEndedWithin(poseSwing, poseSwingD) ||
                            sprite.isActionEndedWithin(poseBlock, poseBlockEnd)) {
                        attackTimer++;
                        if (attackTimer >= attackDelay) {
                            deactivate();

                            // Randomly spawn a copy of a drop template at this position
                            if (Stage.dropTemplate101 != null && type >= 3 && type <= 5 && (Math.abs(rng.nextInt()) & 9) == 0) {
                                Actor newActor = Stage.dropTemplate101.copy();
                                Stage.addActor(newActor);
                                System.out.println("actor added");
                                newActor.resetAnimation();
                                newActor.activate();
                                // Placed before x and y are reset below, so the drop appears where
                                // the enemy died.
                                newActor.setPos(x, y);
                            } else if (Stage.dropTemplate103 != null && type >= 3 && type <= 5 && (Math.abs(rng.nextInt()) & 9) == 1) {
                                Actor newActor = Stage.dropTemplate103.copy();
                                Stage.addActor(newActor);
                                System.out.println("actor added");
                                newActor.resetAnimation();
                                newActor.activate();
                                newActor.setPos(x, y);
                            }

                            // Return to the spawn point
                            x = spawnX;
                            y = spawnY;
                            attackTimer = 0;
                            chargingHeavy = false;
                            chargingSpin = false;
                            beingKnockedBack = false;
                            hitCount = 0;
                            blockedTimerX = 0;
                            blockedTimerY = 0;

                            // triggerId below 0 means no script.
                            if (isVisible() && triggerId >= 0) {
                                GameCanvas.startScript(triggerId);
                            }
                        }
                    }
                    // Holds the death pose only until the countdown starts; after that the pose is
                    // left as is while draw flickers.
                    if (attackTimer == 0) {
                        setAnimation(poseBlock + facing, false);
                        return;
                    }
                }
                // Type 8
                else if (type == 8) {
                    if (sprite.isActionEndedWithin(poseBlock, poseBlockEnd)) {
                        attackTimer++;
                        if (attackTimer >= attackDelay) {
                            deactivate();
                            if (Stage.dropTemplate102 != null && type == 8) {
                                Actor newActor = Stage.dropTemplate102.copy();
                                Stage.addActor(newActor);
                                newActor.resetAnimation();
                                newActor.activate();
                                newActor.setPos(x, y);
                            }
                            x = spawnX;
                            y = spawnY;
                            attackTimer = 0;
                            chargingHeavy = false;
                            chargingSpin = false;
                            beingKnockedBack = false;
                            hitCount = 0;
                            blockedTimerX = 0;
                            blockedTimerY = 0;
                            if (isVisible() && triggerId >= 0) {
                                GameCanvas.startScript(triggerId);
                            }
                        }
                    }
                    if (attackTimer == 0) {
                        setAnimation(poseBlock + facing, false);
                        return;
                    }
                }
                // Type 18
                else if (type == 18) {
                    if (sprite.isActionEndedWithin(poseSwing, poseSwingD)) {
                        attackTimer++;
                        if (attackTimer >= attackDelay) {
                            deactivate();
                            if (Stage.dropTemplate102 != null && type == 18) {
                                Actor newActor = Stage.dropTemplate102.copy();
                                Stage.addActor(newActor);
                                newActor.resetAnimation();
                                newActor.activate();
                                newActor.setPos(x, y);
                            }
                            x = spawnX;
                            y = spawnY;
                            attackTimer = 0;
                            chargingHeavy = false;
                            chargingSpin = false;
                            beingKnockedBack = false;
                            hitCount = 0;
                            blockedTimerX = 0;
                            blockedTimerY = 0;
                            if (isVisible() && triggerId >= 0) {
                                GameCanvas.startScript(triggerId);
                            }
                        }
                    }
                    if (attackTimer == 0) {
                        setAnimation(poseSwing + facing, false);
                    }
                }
                return;
            }

            // Masking with 3 gives 0..3; drawn from the per-instance generator.
            int roll = Math.abs(localRandom.nextInt()) & 3; // 0..3

            // Type 8 on screen 38: pick the next action at random
            if (type == 8 && GameCanvas.screenId == 38) {
                tailFx.setAction(tailFx.actionId, false);
                // maxHp >> 1 halves the cap, so with maxHp 60 this branch needs hp above 30. Above
                // half, rolls 0 and 1 attack and rolls 2 and 3 idle; at half or below, the four
                // rolls split between walk, attack, charge and idle.
                if (hp > maxHp >> 1) { // More than half health
                    if ((sprite.isActionEndedWithin(poseMoveStart, poseRecover)) && roll <= 1) {
                        setAnimation(poseAttackLow + facing, false);
                    } else if ((sprite.isActionEndedWithin(poseMoveStart, poseRecover)) && roll >= 2) {
                        setAnimation(poseNone + facing, false);
                    }
                } else { // Half health or less
                    if ((sprite.isActionEndedWithin(poseMoveStart, poseAttackEnd)) && roll == 0) {
                        setAnimation(poseMoveStart + facing, false);
                    } else if ((sprite.isActionEndedWithin(poseMoveStart, poseAttackEnd)) && roll == 1) {
                        setAnimation(poseAttackLow + facing, false);
                    } else if ((sprite.isActionEndedWithin(poseMoveStart, poseAttackEnd)) && roll == 2) {
                        setAnimation(poseCharge + facing, false);
                    } else if ((sprite.isActionEndedWithin(poseMoveStart, poseRecover)) && roll == 3) {
                        setAnimation(poseNone + facing, false);
                    }
                }
                // Trigger the screen effect late in the charge animation
                if (sprite.actionId == poseCharge + facing && sprite.frameIndex >= 9) {
                    GameCanvas.flashActive = true;
                    GameCanvas.flashMode = 4;
                }
            }
            // Type 18 on screen 38
            if (type == 18 && GameCanvas.screenId == 38) {
                wingFx.setAction(wingFx.actionId, false);
                if (sprite.isActionEndedWithin(poseMoveStart, poseGuard) && Math.abs(localRandom.nextInt()) % 2 == 0) {
                    setAnimation(poseAttackLow + facing, false);
                }
            }

            // Main AI for enemies on screen 38
            if ((type == 8 || type == 18 || (type >= 3 && type <= 5)) && GameCanvas.screenId == 38 && !defeated) {
                // Stage.actors[0] is the player for every hit and distance check below.
                Actor player = Stage.actors[0];

                // Clear the last direction while idle or walking
                if (sprite.isActionWithin(poseNone, poseStandA)) {
                    lastDir = -1;
                }

                // Heavy charge
                if (chargingHeavy) {
                    // While the attack pose is done, this counts chargeTicks from 0 to 40 with
                    // charge overlay 1 or 2 by facing, replays overlay 3 or 4 at exactly 40, and
                    // ends the charge when that overlay finishes.
                    if (sprite.isNotBusyWith(poseAttackLow, poseAttackEnd)) {
                        setAnimation(poseNone + facing, false);
                        if (chargeTicks <= 40) {
                            if (facing != 1 && facing != 2) {
                                overlay.setAction(2, false);
                            } else {
                                overlay.setAction(1, false);
                            }
                            if (chargeTicks == 40) {
                                if (facing != 1 && facing != 2) {
                                    overlay.setAction(4, true);
                                } else {
                                    overlay.setAction(3, true);
                                }
                            }
                        } else {
                            if (overlay.isNotBusyWith(3, 4)) {
                                overlay.setAction(0, false);
                                chargingHeavy = false;
                            }
                        }
                        chargeTicks++;
                    }
                } // Spin charge
                else if (chargingSpin) {
                    // Spin charge shows overlay 16 or 17 for 41 counted ticks, then clears the
                    // overlay and the spin state.
                    if (sprite.isNotBusyWith(poseAttackLow, poseAttackEnd)) {
                        setAnimation(poseNone + facing, false);
                        if (spinTicks <= 40) {
                            if (facing != 1 && facing != 2) {
                                overlay.setAction(17, false);
                            } else {
                                overlay.setAction(16, false);
                            }
                        } else {
                            overlay.setAction(0, false);
                            chargingSpin = false;
                        }
                        spinTicks++;
                    }
                }

                // Being knocked back after a hit
                if (beingKnockedBack) {
                    // Clamp movement to avoid overshooting target
                    if ((moveDx < 0 && x < targetX) || (moveDx > 0 && x > targetX)) {
                        // Clamping before the next step keeps the push from passing targetX or
                        // targetY.
                        x = targetX;
                    }
                    if ((moveDy < 0 && y < targetY) || (moveDy > 0 && y > targetY)) {
                        y = targetY;
                    }

                    // Check tiles in the knockback direction
                    tmpFacing = facing;
                    facing = savedFacing;
                    if (canMove(moveDx, moveDy)) {
                        x += moveDx;
                        y += moveDy;
                    }
                    facing = tmpFacing;

                    // Undo the step if it runs into an object
                    if (findCollider()) {
                        x -= moveDx;
                        y -= moveDy;
                    }

                    // Knockback ends with the hit animation
                    if (attackLevel >= 1 && sprite.isNotBusyWith(poseCharge, poseRecover)) {
                        beingKnockedBack = false;
                        // Consumes a random value
                        Math.abs(rng.nextInt());
                        this.wanderCount = 0;
                        this.hitCount = 0;
                    } else if (attackLevel == 0 && sprite.isNotBusyWith(poseAttackLow, poseAttackEnd)) {
                        beingKnockedBack = false;
                    }

                    // Knockback over: check whether this enemy died
                    if (!beingKnockedBack && (defeated = isDead())) {
                        lastHitTime = GameCanvas.frameStartMs;
                        experienceReward = experience;
                        attacksMade++;
                        totalHits++;

                        // questKills counts kills while killQuestActive is set. When it reaches
                        // killQuestKills, it fires once and resets to 0.
                        if (GameCanvas.killQuestActive && ++questKills >= GameCanvas.killQuestKills) {
                            GameCanvas.showBanner(GameCanvas.killQuestBanner);
                            GameCanvas.setVariable(GameCanvas.killQuestVariable, GameCanvas.killQuestValue);
                            GameCanvas.killQuestActive = false;
                            questKills = 0;
                            if (GameCanvas.killQuestWakesRange) {
                                // Either wakes every actor of the quest type with extra values in
                                // the given range, or activates the single matching actor if one
                                // is found.
                                Stage.setActorsActive(GameCanvas.killQuestActorType, true, GameCanvas.killQuestFirstExtra, GameCanvas.killQuestLastExtra);
                                GameCanvas.killQuestWakesRange = false;
                            } else {
                                GameCanvas.activeActor = Stage.findActor(GameCanvas.killQuestActorType, GameCanvas.killQuestFirstExtra);
                                if (GameCanvas.activeActor != null) {
                                    GameCanvas.activeActor.activate();
                                }
                            }
                        }
                        ((PlayerActor) player).addExperience(experienceReward);
                        ((PlayerActor) player).levelUp();
                    }
                } else {
                    // Recompute boxes (own box widened by hitWidth/hitHeight)
                    boxLeft = (x >> 8) + bodyBox[0] - hitWidth;
                    boxRight = (x >> 8) + bodyBox[2] + hitWidth;
                    boxTop = (y >> 8) + bodyBox[1] - hitHeight;
                    boxBottom = (y >> 8) + bodyBox[3] + hitHeight;
                    centerX = boxLeft + ((boxRight - boxLeft) >> 1);
                    centerY = boxTop + ((boxBottom - boxTop) >> 1);

                    otherLeft = (player.x >> 8) + player.bodyBox[0];
                    otherRight = (player.x >> 8) + player.bodyBox[2];
                    otherTop = (player.y >> 8) + player.bodyBox[1];
                    otherBottom = (player.y >> 8) + player.bodyBox[3];
                    otherCenterX = otherLeft + ((otherRight - otherLeft) >> 1);
                    otherCenterY = otherTop + ((otherBottom - otherTop) >> 1);
                    offsetX = otherCenterX - centerX;
                    offsetY = otherCenterY - centerY;

                    // Check whether the player's attack hits this enemy
                    if (player.sprite.isActionWithin(poseRangeStart, poseRangeEnd) &&
                            ((type >= 3 && type <= 5 && sprite.isNotBusyWith(poseAttackLow, poseRecover)) ||
                                    (type == 18 && sprite.isNotBusyWith(poseCharge, poseRecover) && attackReady >= 4) ||
                                    (type == 8 && sprite.isNotBusyWith(poseSwing, poseSwingD) && attackReady >= 4)) &&
                            collidesWithActor(player)) {

                        if (sprite.frameIndex == poseCharge + facing && player.sprite.frameIndex != poseSwing + player.facing && type >= 3 && type <= 5) {
                            return;
                        }

                        Stage.comboShown = true;
                        // Pre-increment on the shared counter, so the 3rd, 6th, 9th hit and so on
                        // grant energy.
                        if (++hitTicks % 3 == 0) {
                            PlayerActor.addEnergy(5);
                        }
                        hitCount++;
                        player.attackerRef = this;

                        // Calculate damage dealt to this enemy
                        if (player.sprite.isActionWithin(poseSpecialMove, poseSpecialMove)) {
                            lastDamage = GameCanvas.displayAttack + GameCanvas.getArmValue(GameCanvas.equippedWeapon, 2) - (armor >> 1);
                        } else {
                            lastDamage = GameCanvas.displayAttack + GameCanvas.getArmValue(GameCanvas.equippedWeapon, 2) - armor;
                            rawRoll = Math.abs(rng.nextInt());
                            System.out.println("_hp = " + lastDamage);
                            if (lastDamage <= 0) {
                                lastDamage = rawRoll & 3; // 0..3
                            } else {
                                lastDamage = rawRoll % lastDamage;
                            }
                            System.out.println("_hp = " + lastDamage);
                        }

                        // Large hits are shown in a different colour
                        if (lastDamage >= ((GameCanvas.displayAttack + GameCanvas.getArmValue(GameCanvas.equippedWeapon, 2) - armor) * 10 / 100 << 3) && lastDamage > 5) {
                            showTextColored(String.valueOf(Math.abs(changeHp(-lastDamage, false))), x >> 8, (y >> 8) - 50, 10);
                            System.out.println("_hp = " + lastDamage);
                        } else {
                            showTextColored(String.valueOf(Math.abs(changeHp(-lastDamage, false))), x >> 8, (y >> 8) - 50, 0);
                            System.out.println("_hp = " + lastDamage);
                        }

                        // The value shown is the hp actually removed, from changeHp, which can be
                        // smaller than lastDamage near 0 hp.
                        defeated = isDead();
                        attackTimer = 0;
                        System.out.println("enemy is attacked ..");

                        beingKnockedBack = false;
                        // Types 3 to 5 restart their re-facing count on each hit; others step it
                        // back by one half the time.
                        if (type >= 3 && type <= 5) {
                            stepCounter = 0;
                        } else if (Math.abs(localRandom.nextInt() % 2) == 0) {
                            stepCounter--;
                        }

                        if (!defeated) {
                            // React depending on the player's attack
                            if (type >= 3 && type <= 5 && player.sprite.isActionWithin(poseSwing, poseSwingD)) {
                                beingKnockedBack = true;
                                setAnimation(poseCharge + facing, true);
                                chargingSpin = false;
                                attackLevel = 2;
                            } else if (chargingHeavy) {
                                beingKnockedBack = true;
                                setAnimation(poseCharge + facing, true);
                                overlay.setAction(18, true);
                            } else if (player.sprite.isActionWithin(poseCharge, poseRecover) && type != 18 && type != 8 && GameCanvas.getArmValue(GameCanvas.equippedWeapon, 12) == 1) {
                                if (Math.abs(rng.nextInt()) % 3 == 0) {
                                    chargingHeavy = true;
                                    chargeTicks = 0;
                                }
                                setAnimation(poseAttackLow + facing, true);
                                overlay.setAction(18, false);
                            } else if (player.sprite.isActionWithin(poseAttackLow, poseAttackEnd) && type != 18 && type != 8) {
                                setAnimation(poseAttackLow + facing, true);
                            } else if (player.sprite.isActionWithin(poseBlock, poseBlockEnd) && type != 18 && type != 8) {
                                if (chargingSpin) {
                                    beingKnockedBack = true;
                                    setAnimation(poseCharge + facing, true);
                                    overlay.setAction(18, true);
                                    chargingSpin = false;
                                    attackLevel = 2;
                                } else if (Math.abs(rng.nextInt()) % 2 == 0) {
                                    chargingSpin = true;
                                    spinTicks = 0;
                                    setAnimation(poseAttackLow + facing, true);
                                } else {
                                    setAnimation(poseAttackLow + facing, true);
                                    overlay.setAction(18, true);
                                }
                            } else if (player.sprite.isActionWithin(poseSpecialMove, poseSpecialMove)) {
                                // The full push applies only when the hit lands on the last frame
                                // of the player's special move.
                                if (player.sprite.frameIndex == player.sprite.sheet.pointCounts[player.sprite.actionId] - 1) {
                                    beingKnockedBack = true;
                                    attackLevel = 2;
                                }
                                setAnimation(poseCharge + facing, true);
                                overlay.setAction(18, true);
                            } else if (type >= 3 && type <= 5) {
                                // Ordinary hits push at level 0 until hitCount passes maxHits,
                                // then at level 1.
                                if (hitCount > maxHits) {
                                    beingKnockedBack = true;
                                    setAnimation(poseCharge + facing, true);
                                    overlay.setAction(18, true);
                                    attackLevel = 1;
                                } else {
                                    beingKnockedBack = true;
                                    attackLevel = 0;
                                    setAnimation(poseAttackLow + facing, true);
                                    if ((Math.abs(rng.nextInt()) & 3) <= 1) {
                                        overlay.setAction(9, true);
                                    } else {
                                        overlay.setAction(18, true);
                                    }
                                }
                            } else if (type == 18) {
                                // Types 18 and 8 react with a pose only to the swing attacks;
                                // other hits reset attackReady so they can't be hit again for four
                                // movement steps.
                                if (player.sprite.isActionWithin(poseSwing, poseSwingD)) {
                                    setAnimation(poseCharge + facing, true);
                                } else {
                                    attackReady = 0;
                                }
                                overlay.setAction(18, true);
                            } else if (type == 8) {
                                if (player.sprite.isActionWithin(poseSwing, poseSwingD)) {
                                    setAnimation(poseSwing + facing, true);
                                } else {
                                    attackReady = 0;
                                }
                                overlay.setAction(18, true);
                            }
                        } else {
                            // Fatal hit: knock back first, death is checked when the knockback ends
                            attackLevel = 1;
                            beingKnockedBack = true;
                            setAnimation(poseCharge + facing, true);
                            overlay.setAction(18, true);
                            defeated = false;
                        }

                        // The push follows the player's facing. Example: level 2 with player
                        // facing 3 moves 1792 per tick toward x + 20480, 80 pixels, which takes
                        // about 12 ticks with the clamp on the last.
                        if (beingKnockedBack) {
                            moveDx = 0;
                            moveDy = 0;
                            targetX = x;
                            targetY = y;
                            savedFacing = player.facing;

                            // Set movement vector based on player's facing
                            switch (player.facing) {
                                case 0:
                                    moveDy = moveSpeeds[attackLevel];
                                    targetY = y + attackOffsets[attackLevel];
                                    break;
                                case 1:
                                    moveDy = -moveSpeeds[attackLevel];
                                    targetY = y - attackOffsets[attackLevel];
                                    break;
                                case 2:
                                    moveDx = -moveSpeeds[attackLevel];
                                    targetX = x - attackOffsets[attackLevel];
                                    break;
                                case 3:
                                    moveDx = moveSpeeds[attackLevel];
                                    targetX = x + attackOffsets[attackLevel];
                            }
                        }
                    } else if (type >= 3 && type <= 5 && (sprite.isActionEndedWithin(poseMoveStart, poseGuard) ||
                            sprite.isActionEndedWithin(4, 7) ||
                            sprite.isActionEndedWithin(poseAttackLow, poseAttackEnd) ||
                            sprite.isActionEndedWithin(poseCharge, poseRecover))) {
                        // When an action ends, return to idle; may start evading
                        if ((sprite.isActionEndedWithin(poseAttackLow, poseAttackEnd) ||
                                sprite.isActionEndedWithin(poseCharge, poseRecover)) &&
                                Math.abs(rng.nextInt()) % 3 == 2) {
                            evading = true;
                        }
                        setAnimation(poseNone + facing, true);
                    } else if (type == 18 && (sprite.isActionEndedWithin(poseMoveStart, poseAttackEnd) ||
                            sprite.isActionEndedWithin(4, 7) ||
                            sprite.isActionEndedWithin(poseCharge, poseRecover))) {
                        setAnimation(poseNone + facing, true);
                    } else if (type == 8 && (sprite.isActionEndedWithin(poseMoveStart, poseRecover) ||
                            sprite.isActionEndedWithin(4, 7) ||
                            sprite.isActionEndedWithin(poseSwing, poseSwingD) ||
                            sprite.isActionEndedWithin(poseFlee, poseSpecial))) {
                        setAnimation(poseNone + facing, true);
                    }

                    // If idle and not blocked, start moving/positioning
                    if (sprite.isActionWithin(poseNone, poseStandA) &&
                            blockedTimerX == 0 && blockedTimerY == 0 &&
                            !chargingHeavy && !chargingSpin) {

                        // Near the player and not evading
                        if (Math.abs(offsetX) <= 128 && Math.abs(offsetY) <= 128 && !evading) {
                            this.wanderCount++;
                            // Check whether the player is within the widened reach box
                            int halfW = hitWidth;
                            int halfH = hitHeight;

                            // Same overlap rule as collidesWithBox mode 2, but the player's box is
                            // not widened.
                            overlapX = ((x >> 8) + bodyBox[0] - halfW) <
                                    ((player.x >> 8) + player.bodyBox[0])
                                    ? (bodyBox[2] - bodyBox[0]) + (halfW << 1)
                                    : player.bodyBox[2] - player.bodyBox[0];
                            overlapY = ((y >> 8) + bodyBox[1] - halfH) <
                                    ((player.y >> 8) + player.bodyBox[1])
                                    ? (bodyBox[3] - bodyBox[1]) + (halfH << 1)
                                    : player.bodyBox[3] - player.bodyBox[1];

                            boolean closeEnough = (Math.abs((player.x >> 8) + player.bodyBox[0] -
                                    ((x >> 8) + bodyBox[0] - halfW)) <= overlapX &&
                                    Math.abs((player.y >> 8) + player.bodyBox[1] -
                                            ((y >> 8) + bodyBox[1] - halfH)) <= overlapY);

                            if (closeEnough && !evading) {
                                // In reach: periodically face the player and attack
                                boxLeft = (x >> 8) + bodyBox[0];
                                boxRight = (x >> 8) + bodyBox[2];
                                boxTop = (y >> 8) + bodyBox[1];
                                boxBottom = (y >> 8) + bodyBox[3];
                                centerX = boxLeft + ((boxRight - boxLeft) >> 1);
                                centerY = boxTop + ((boxBottom - boxTop) >> 1);

                                otherLeft = (player.x >> 8) + player.bodyBox[0];
                                otherRight = (player.x >> 8) + player.bodyBox[2];
                                otherTop = (player.y >> 8) + player.bodyBox[1];
                                otherBottom = (player.y >> 8) + player.bodyBox[3];
                                otherCenterX = otherLeft + ((otherRight - otherLeft) >> 1);
                                otherCenterY = otherTop + ((otherBottom - otherTop) >> 1);

                                offsetX = otherCenterX - centerX;
                                offsetY = otherCenterY - centerY;

                                // Periodically change facing
                                if (stepCounter % dodgeStepCount == dodgeStepCount - 1) {
                                    // Faces right when this box ends left of the player, left when
                                    // it starts to the right, down when above, otherwise up.
                                    if (boxRight - 1 <= otherLeft) {
                                        facing = 3;
                                    } else if (boxLeft + 1 >= otherRight) {
                                        facing = 2;
                                    } else if (boxBottom - 1 <= otherTop) {
                                        facing = 0;
                                    } else {
                                        facing = 1;
                                    }

                                    if (type >= 3 && type <= 5) {
                                        setAnimation(poseMoveStart + facing, true);
                                        // & 5 is 0 when bits 0 and 2 are clear, a 1 in 4 chance to
                                        // start evading.
                                        if ((Math.abs(rng.nextInt()) & 5) == 0) {
                                            evading = true;
                                        }
                                    } else if (type == 18) {
                                        if ((Math.abs(rng.nextInt()) & 1) == 0) {
                                            setAnimation(poseMoveStart + facing, false);
                                        } else {
                                            setAnimation(poseAttackLow + facing, false);
                                        }
                                    } else if (type == 8) {
                                        if ((Math.abs(rng.nextInt()) & 1) == 0) {
                                            setAnimation(poseMoveStart + facing, false);
                                        } else {
                                            setAnimation(poseAttackLow + facing, false);
                                        }
                                        extraDmgX = false;
                                        extraDmgY = false;
                                    }
                                }
                                stepCounter++;
                            } else { // Otherwise walk toward the player
                                int wander = this.wanderCount;
                                if (0 <= 0) { // Always true
                                    // Reposition based on relative position
                                    if (boxBottom < otherTop) {
                                        facing = 0;
                                    } else if (boxTop > otherBottom) {
                                        facing = 1;
                                    } else if (boxRight < otherLeft) {
                                        facing = 3;
                                    } else if (boxRight > otherLeft) {
                                        facing = 2;
                                    }

                                    // When the boxes don't overlap on the other axis and the gap
                                    // along the chosen axis is at most a roll of 0 to 4 pixels,
                                    // the enemy turns to the other axis toward the player.
                                    switch (facing) {
                                        case 0:
                                            if ((boxRight < otherLeft || boxLeft > otherRight) && (otherCenterY - centerY <= Math.abs(rng.nextInt()) % 5)) {
                                                if (offsetX > 0) facing = 3;
                                                else if (offsetX < 0) facing = 2;
                                            }
                                            break;
                                        case 1:
                                            if ((boxRight < otherLeft || boxLeft > otherRight) && (centerY - otherCenterY <= Math.abs(rng.nextInt()) % 5)) {
                                                if (offsetX > 0) facing = 3;
                                                else if (offsetX < 0) facing = 2;
                                            }
                                            break;
                                        case 2:
                                            if ((boxBottom < otherTop || boxTop > otherBottom) && (centerX - otherCenterX <= Math.abs(rng.nextInt()) % 5)) {
                                                if (offsetY > 0) facing = 0;
                                                else if (offsetY < 0) facing = 1;
                                            }
                                            break;
                                        case 3:
                                            if ((boxBottom < otherTop || boxTop > otherBottom) && (otherCenterX - centerX <= Math.abs(rng.nextInt()) % 5)) {
                                                if (offsetY > 0) facing = 0;
                                                else if (offsetY < 0) facing = 1;
                                            }
                                    }

                                    if (sprite.isNotBusyWith(poseAttackLow, poseAttackEnd)) {
                                        // Actions 4 to 7 are the walk poses, one per facing.
                                        setAnimation(4 + facing, false);
                                    }
                                } else {
                                    setAnimation(poseNone + facing, false);
                                }
                            }
                        } else if (!evading || evadeTicks < (Math.abs(rng.nextInt()) & 15) + 30) {
                            if (evading && (type >= 3 && type <= 5)) {
                                if (firstEvade) {
                                    // Only the first tick of an evade picks a random direction;
                                    // later ticks keep it.
                                    facing = Math.abs(rng.nextInt()) & 3;
                                    firstEvade = false;
                                }
                                evadeTicks++;
                                this.wanderCount = 0;
                                setAnimation(4 + facing, false);
                            }
                        } else {
                            this.wanderCount = 0;
                            setAnimation(poseNone + facing, false);
                            evading = false;
                            firstEvade = true;
                            evadeTicks = 0;
                        }
                    }
                }
            }

            // Movement
            if (!defeated) {
                // Try to move with current velocity
                if (canMove(velX, velY)) {
                    x += velX;
                    y += velY;
                } else {
                    // Hit a wall – set timer to wait before choosing new direction
                    if (blockedTimerX == 0) {
                        blockedTimerX = 20;
                    }
                    // Because the timer is decremented at the end of this block, it equals 20 only
                    // on the tick it was set, so one new facing is picked per block.
                    if (blockedTimerX == 20 && (type >= 3 && type <= 5 || type == 8 || type == 18)) {
                        setAnimation(4 + pickNewFacing(), false);
                    }
                }

                if (findCollider()) {
                    // Steps back so the actor does not overlap the object; bumping into the player
                    // does not trigger a turn.
                    x -= velX;
                    y -= velY;
                    if (collider != Stage.actors[0]) { // Blocked by an object: try a new direction
                        if (blockedTimerY == 0) {
                            blockedTimerY = 20;
                        }
                        if (blockedTimerY == 20 && (type >= 3 && type <= 5 || type == 8 || type == 18)) {
                            setAnimation(4 + pickNewFacing(), false);
                        }
                    }
                }

                // Replays the walk pose if it finished while still blocked.
                if ((blockedTimerX > 0 || blockedTimerY > 0) && sprite.isActionEndedWithin(4, 7)) {
                    setAnimation(sprite.actionId, false);
                }

                if (--blockedTimerX < 0) blockedTimerX = 0;
                if (--blockedTimerY < 0) blockedTimerY = 0;
                if (attackReady < 4) {
                    attackReady++;
                }
            }
        }
    }

    /**
     * Places this box relative to the player's box using the static edges, which the caller must
     * fill first: 0, 1, 2 are above-left, above, above-right; 3 and 4 are level left and right; 5,
     * 6, 7 are below. It returns −1 when no test holds, which happens when this box sits inside
     * the player's vertical band while overlapping it horizontally.
     */
    private int findRegion() {
        region = -1;
        if (boxRight <= otherLeft && boxTop <= otherTop) {
            region = 0; // Northwest of player
        } else if (boxRight <= otherLeft && boxBottom >= otherBottom) {
            region = 5; // Southwest
        } else if (boxLeft >= otherRight && boxTop <= otherTop) {
            region = 2; // Northeast
        } else if (boxLeft >= otherRight && boxBottom >= otherBottom) {
            region = 7; // Southeast
        } else if (boxTop <= otherTop) {
            region = 1; // North
        } else if (boxBottom >= otherBottom) {
            region = 6; // South
        } else if (boxRight <= otherLeft) {
            region = 3; // West
        } else if (boxLeft >= otherRight) {
            region = 4; // East
        }
        return region;
    }

    /**
     * Stationary shooter: takes hits from the player, otherwise works through a plan of pauses and
     * single shots aimed by findRegion.
     */
    public final void updatePatrol() {
        // Action 5 is the pose this method plays on a fatal hit; while it holds, the method does
        // nothing.
        if (sprite.isActionWithin(5, 5)) {
            return;
        }

        Actor player = Stage.actors[0];
        boxLeft = (x >> 8) + bodyBox[0];
        boxRight = (x >> 8) + bodyBox[2];
        boxTop = (y >> 8) + bodyBox[1];
        boxBottom = (y >> 8) + bodyBox[3];
        otherLeft = (player.x >> 8) + player.bodyBox[0];
        otherRight = (player.x >> 8) + player.bodyBox[2];
        // The player's box is padded by 16 pixels vertically, so findRegion treats near-level
        // positions as level.
        otherTop = (player.y >> 8) + player.bodyBox[1] - 16;
        otherBottom = (player.y >> 8) + player.bodyBox[3] + 16;

        // Check if player attacked us while patrolling
        if (player.sprite.isActionWithin(poseRangeStart, poseRangeEnd) &&
                sprite.isNotBusyWith(3, 5) && collidesWithActor(player)) {
            planPending = true;
            Stage.comboShown = true;
            if (++hitTicks % 3 == 0) {
                PlayerActor.addEnergy(5);
            }
            hitCount++;
            player.attackerRef = this;

            // Calculate damage (same as above)
            if (player.sprite.isActionWithin(poseSpecialMove, poseSpecialMove)) {
                lastDamage = GameCanvas.displayAttack + GameCanvas.getArmValue(GameCanvas.equippedWeapon, 2) - (armor >> 1);
            } else {
                lastDamage = GameCanvas.displayAttack + GameCanvas.getArmValue(GameCanvas.equippedWeapon, 2) - armor;
                rawRoll = Math.abs(rng.nextInt());
                if (lastDamage <= 0) {
                    lastDamage = rawRoll & 3;
                } else {
                    lastDamage = rawRoll % lastDamage;
                }
            }

            if (lastDamage >= ((GameCanvas.displayAttack + GameCanvas.getArmValue(GameCanvas.equippedWeapon, 2) - armor) * 10 / 100 << 3) && lastDamage > 5) {
                showTextColored(String.valueOf(Math.abs(changeHp(-lastDamage, false))), x >> 8, (y >> 8) - 50, 10);
            } else {
                showTextColored(String.valueOf(Math.abs(changeHp(-lastDamage, false))), x >> 8, (y >> 8) - 50, 0);
            }

            defeated = isDead();
            attackTimer = 0;
            if (!defeated) {
                setAnimation(4, false);
            } else {
                setAnimation(5, false);
            }

            // defeated is cleared right after it is used to choose the pose. This actor therefore
            // never enters a death state here.
            defeated = false;
            overlay.setAction(9, true);
        } else { // Not attacked – continue patrol
            if (!planPending && waypointIndex < waypointCount) { // Executing pre-planned patrol path
                paths[waypointIndex].updateAttach();
                if (paths[waypointIndex].stepIndex < paths[waypointIndex].stepCount) {
                    // Fire a projectile
                    Effect effect = Stage.effectPool.acquire(this, Stage.jianSprite, Stage.jianImages,
                            x, y - 15872, lungeDx, lungeDy);
                    if (effect != null) {
                        effect.setAction(lungeDir, false);
                    }
                    paths[waypointIndex].stepIndex++;
                } else if (!(paths[waypointIndex].visible | paths[waypointIndex].active)) { // Done with this waypoint
                    if (paths[waypointIndex].frameIndex++ > paths[waypointIndex].frameTimer) {
                        if (++waypointIndex >= waypointCount) {
                            planPending = true;
                        }
                    }
                    if (sprite.isNotBusyWith(4, 4)) {
                        setAnimation(3, false);
                    }
                }
            } // Need a new path
            else {
                planPending = true;
                waypointCount = 0;
                waypointIndex = 0;
                if (sprite.isNotBusyWith(4, 4)) {
                    setAnimation(3, false);
                }
            }

            if (planPending) {
                planPending = false;
                waypointCount = 0;
                waypointIndex = 0;
                // mode is roll % 3, so 0 and 1 pause (2 in 3) and 2 shoots (1 in 3).
                int roll = Math.abs(rng.nextInt()) + 1;
                region = findRegion();
                int mode = roll % 3;
                if (mode <= 1) {
                    // Pause for a while
                    paths[waypointCount].reset();
                    paths[waypointCount].hide();
                    paths[waypointCount].frameTimer = 50;
                    waypointCount++;
                } else if (mode == 2) {
                    // Fire one projectile toward the player in one of 8 directions
                    paths[waypointCount].reset();
                    // Each region aims at the player: straight shots move 2048 per tick on one
                    // axis and diagonal shots 1280 per tick on both. Region −1 picks left or right
                    // by comparing x.
                    switch (region) {
                        case -1:
                            if (player.x > x) {
                                lungeDir = 1;
                                lungeDx = 8 << 8;
                                lungeDy = 0;
                            } else {
                                lungeDir = 0;
                                lungeDx = -(8 << 8);
                                lungeDy = 0;
                            }
                            break;
                        case 0:
                            lungeDir = 7;
                            lungeDx = 5 << 8;
                            lungeDy = 5 << 8;
                            break;
                        case 1:
                            lungeDir = 3;
                            lungeDx = 0;
                            lungeDy = 8 << 8;
                            break;
                        case 2:
                            lungeDir = 6;
                            lungeDx = -(5 << 8);
                            lungeDy = 5 << 8;
                            break;
                        case 3:
                            lungeDir = 1;
                            lungeDx = 8 << 8;
                            lungeDy = 0;
                            break;
                        case 4:
                            lungeDir = 0;
                            lungeDx = -(8 << 8);
                            lungeDy = 0;
                            break;
                        case 5:
                            lungeDir = 5;
                            lungeDx = 5 << 8;
                            lungeDy = -(5 << 8);
                            break;
                        case 6:
                            lungeDir = 2;
                            lungeDx = 0;
                            lungeDy = -(8 << 8);
                            break;
                        case 7:
                            lungeDir = 4;
                            lungeDx = -(5 << 8);
                            lungeDy = -(5 << 8);
                    }

                    paths[waypointCount].hide();
                    paths[waypointCount].stepCount = 1;
                    paths[waypointCount].frameTimer = 50;
                    waypointCount++;
                }
            }
        }
    }

    /**
     * Update for a shooter that walks toward the player and faces only left (side 0) or right
     * (side 1). While defeated it only counts down to deactivation after its death animation, with
     * about a 25% chance to drop a dropTemplate101 copy.
     */
    public final void updateMelee() {
        // Dead walkers wait for death poses 8 or 9 to end, then follow the same countdown, drop
        // and reset steps as the defeated branch in think.
        if (defeated) {
            if (sprite.isActionEndedWithin(8, 9)) {
                attackTimer++;
                if (attackTimer >= attackDelay) {
                    deactivate();
                    if (Stage.dropTemplate101 != null && (Math.abs(rng.nextInt()) & 9) == 0) { // Spawn a copy of the drop randomly
                        Actor newActor = Stage.dropTemplate101.copy();
                        Stage.addActor(newActor);
                        newActor.resetAnimation();
                        newActor.activate();
                        newActor.setPos(x, y);
                    }

                    x = spawnX;
                    y = spawnY;
                    attackTimer = 0;
                    chargingHeavy = false;
                    chargingSpin = false;
                    beingKnockedBack = false;
                    hitCount = 0;
                    blockedTimerX = 0;
                    blockedTimerY = 0;
                    if (isVisible() && triggerId >= 0) {
                        GameCanvas.startScript(triggerId);
                    }
                }
            }
            return;
        }

        Actor player = Stage.actors[0];
        boxLeft = (x >> 8) + bodyBox[0];
        boxRight = (x >> 8) + bodyBox[2];
        boxTop = (y >> 8) + bodyBox[1];
        boxBottom = (y >> 8) + bodyBox[3];
        otherLeft = (player.x >> 8) + player.bodyBox[0];
        otherRight = (player.x >> 8) + player.bodyBox[2];
        otherTop = (player.y >> 8) + player.bodyBox[1] - 16;
        otherBottom = (player.y >> 8) + player.bodyBox[3] + 16;

        // If idle, face towards player (horizontal only)
        if (sprite.isActionWithin(poseNone, 1)) {
            if (x >= player.x) {
                side = 0;
            } else {
                side = 1;
            }
            moveSpeed = 0;
            setAnimation(poseNone + side, false);
        }

        // Hit by the player's attack
        if (player.sprite.isActionWithin(poseRangeStart, poseRangeEnd) &&
                sprite.isNotBusyWith(6, 7) && collidesWithActor(player)) {
            // Stops movement at once; the next update plans from scratch.
            planPending = true;
            velY = 0;
            velX = 0;

            Stage.comboShown = true;
            if (++hitTicks % 3 == 0) {
                PlayerActor.addEnergy(5);
            }
            hitCount++;
            player.attackerRef = this;

            if (player.sprite.isActionWithin(poseSpecialMove, poseSpecialMove)) {
                lastDamage = GameCanvas.displayAttack + GameCanvas.getArmValue(GameCanvas.equippedWeapon, 2) - (armor >> 1);
            } else {
                lastDamage = GameCanvas.displayAttack + GameCanvas.getArmValue(GameCanvas.equippedWeapon, 2) - armor;
                rawRoll = Math.abs(rng.nextInt());
                if (lastDamage <= 0) {
                    lastDamage = rawRoll & 3;
                } else {
                    lastDamage = rawRoll % lastDamage;
                }
            }

            if (lastDamage >= ((GameCanvas.displayAttack + GameCanvas.getArmValue(GameCanvas.equippedWeapon, 2) - armor) * 10 / 100 << 3) && lastDamage > 5) {
                showTextColored(String.valueOf(Math.abs(changeHp(-lastDamage, false))), x >> 8, (y >> 8) - 50, 10);
            } else {
                showTextColored(String.valueOf(Math.abs(changeHp(-lastDamage, false))), x >> 8, (y >> 8) - 50, 0);
            }

            defeated = isDead();
            attackTimer = 0;
            beingKnockedBack = false;
            // Actions 6 and 7 are hurt poses and 8 and 9 death poses, picked by side.
            if (!defeated) {
                setAnimation(6 + side, false);
                overlay.setAction(18, true);
            } else {
                setAnimation(8 + side, true);
                overlay.setAction(18, true);
            }
        } else { // Continue patrol movement
            if (!planPending && waypointIndex < waypointCount) {
                // Execute waypoint path
                paths[waypointIndex].updateAttach();

                // active marks a vertical leg and visible a horizontal one; a leg ends once the
                // remaining distance is at most one step of velocity.
                if (paths[waypointIndex].active) { // Vertical movement
                    if (Math.abs(y - paths[waypointIndex].posY) <= Math.abs(velY)) {
                        paths[waypointIndex].active = false;
                        velY = 0;
                    } else {
                        // moveSpeed feeds the type 19 velocity in setAnimation.
                        moveSpeed = paths[waypointIndex].zoom;
                        setAnimation(2 + side, false);
                    }
                } else if (paths[waypointIndex].visible) { // Horizontal movement
                    if (Math.abs(x - paths[waypointIndex].posX) <= Math.abs(velX)) {
                        paths[waypointIndex].visible = false;
                        velX = 0;
                    } else {
                        moveSpeed = paths[waypointIndex].zoom;
                        setAnimation(2 + side, false);
                    }
                } else { // Stationary attack or pause
                    if (paths[waypointIndex].stepIndex < paths[waypointIndex].stepCount) {
                        // Fire a projectile on frame 3 of the shooting animation
                        if (sprite.isActionWithin(4, 5) && sprite.frameIndex == 3) {
                            int fxVel, fxOffX, fxOffY;
                            // Left-facing shots start 25 pixels left and 37 up and move −2048 per
                            // tick; right-facing ones start 14 pixels left and 36 up and move
                            // +2048.
                            if (side == 0) {
                                fxVel = -(8 << 8);
                                fxOffX = -25 << 8;
                                fxOffY = -37 << 8;
                            } else {
                                fxVel = 8 << 8;
                                fxOffX = -14 << 8;
                                fxOffY = -36 << 8;
                            }
                            Effect jian = Stage.effectPool.acquire(this, Stage.jianSprite, Stage.jianImages,
                                    x + fxOffX, y + fxOffY, fxVel, 0);
                            if (jian != null) {
                                jian.setAction(side, false);
                            }
                            paths[waypointIndex].stepIndex++;
                        }

                        if (paths[waypointIndex].stepIndex < paths[waypointIndex].stepCount) {
                            moveSpeed = 0;
                            setAnimation(4 + side, false);
                        } else {
                            setAnimation(poseNone + side, false);
                        }
                    } else if (!(paths[waypointIndex].visible | paths[waypointIndex].active)) {
                        if (paths[waypointIndex].frameIndex++ > paths[waypointIndex].frameTimer) {
                            if (++waypointIndex >= waypointCount) {
                                planPending = true;
                            }
                        }
                        moveSpeed = 0;
                        setAnimation(poseNone + side, false);
                    }
                }
            } else {
                planPending = true;
                waypointCount = 0;
                waypointIndex = 0;
            }

            // Plan a new patrol sequence
            if (planPending) {
                planPending = false;
                waypointCount = 0;
                waypointIndex = 0;
                // stepDist and mode come from the same roll, and since 30 is even both share its
                // parity, so a walk step (mode 1) always has an odd distance of 1 to 29 pixels.
                int roll = (Math.abs(rng.nextInt()) + 1);
                int stepDist = roll % 30;
                int mode = roll % 2;
                region = findRegion();

                this.bulletDx = this.bulletDy = 0;
                if (mode == 0) {
                    // Pause for a while
                    paths[waypointCount].reset();
                    paths[waypointCount].hide();
                    paths[waypointCount].frameTimer = 20;
                    waypointCount++;
                } else if (mode == 1) {
                    // Walk toward the player, or shoot when level with it
                    paths[waypointCount].reset();
                    // With mode fixed at 1 here, regions 0, 1 and 2 walk down, 6 and 7 walk up,
                    // and 5 walks right; regions 3, 4 and −1 shoot instead.
                    switch (region) {
                        case 0:
                            if (mode == 0) {
                                facing = 3;
                                bulletDx = stepDist << 8;
                                bulletDy = 0;
                            } else {
                                facing = 0;
                                bulletDx = 0;
                                bulletDy = stepDist << 8;
                            }
                            break;
                        case 1:
                            facing = 0;
                            bulletDx = 0;
                            bulletDy = stepDist << 8;
                            break;
                        case 2:
                            if (mode == 0) {
                                facing = 2;
                                bulletDx = -(stepDist << 8);
                                bulletDy = 0;
                            } else {
                                facing = 0;
                                bulletDx = 0;
                                bulletDy = stepDist << 8;
                            }
                            break;
                        case 5:
                            if (mode == 0) {
                                facing = 1;
                                bulletDx = 0;
                                bulletDy = -stepDist << 8;
                            } else {
                                facing = 3;
                                bulletDx = stepDist << 8;
                                bulletDy = 0;
                            }
                            break;
                        case 6:
                            facing = 1;
                            bulletDx = 0;
                            bulletDy = -(stepDist << 8);
                            break;
                        case 7:
                            if (mode == 0) {
                                facing = 2;
                                bulletDx = -(stepDist << 8);
                                bulletDy = 0;
                            } else {
                                facing = 1;
                                bulletDx = 0;
                                bulletDy = -(stepDist << 8);
                            }
                            break;
                    }

                    // When the actor is level with the player, it fires one shot rather than
                    // walking.
                    if (region == 3 || region == 4 || region == -1) {
                        // Level with the player: shoot once
                        paths[waypointCount].hide();
                        paths[waypointCount].stepCount = 1;
                        paths[waypointCount].frameTimer = 50;
                    } else {
                        // Walk the chosen distance
                        paths[waypointCount].offsetX = bulletDx;
                        paths[waypointCount].offsetY = bulletDy;
                        paths[waypointCount].state = 1;
                        paths[waypointCount].parent = this;
                        paths[waypointCount].frameTimer = 20;
                        paths[waypointCount].zoom = 256;
                    }
                    waypointCount++;
                }
            }
        }

        // Apply movement (with collision checks)
        if (canMove(velX, velY)) {
            x += velX;
            y += velY;
        } else {
            if (velX != 0) {
                paths[waypointIndex].visible = false;
                velX = 0;
            }
            if (velY != 0) {
                velY = 0;
                paths[waypointIndex].active = false;
            }
        }

        // Steps back from a blocking map object and ends the leg on the blocked axis.
        if (findCollider()) {
            x -= velX;
            y -= velY;
            if (velX != 0) {
                paths[waypointIndex].visible = false;
                velX = 0;
            }
            if (velY != 0) {
                velY = 0;
                paths[waypointIndex].active = false;
            }
        }
    }

    final boolean isDead() {
        if (hp <= 0) {
            return true;
        }
        return false;
    }

    // Check if this actor collides with another using boxes based on current animation frames
    final boolean collidesWithActor(Actor other) {
        if (this == other) {
            return false;
        }

        // Each frame owns four entries in the box tables (left, top, right, bottom), hence frameId
        // << 2.
        aIdx = this.sprite.frameId << 2;
        bIdx = other.sprite.frameId << 2;
        frameBoxesA = this.sprite.sheet.groupBoxes;
        frameBoxesB = other.sprite.sheet.groupAttackBoxes;

        // A box with zero or negative width or height means no box in that frame, so no hit.
        if (frameBoxesA[aIdx + 2] - frameBoxesA[aIdx] > 0 && frameBoxesA[aIdx + 3] - frameBoxesA[aIdx + 1] > 0 &&
                frameBoxesB[bIdx + 2] - frameBoxesB[bIdx] > 0 && frameBoxesB[bIdx + 3] - frameBoxesB[bIdx + 1] > 0) {

            // Uses the width of whichever box starts further left; with A at 100 of width 20 and B
            // at 115, |15| ≤ 20 so they overlap. Edges that only touch still count.
            overlapW = (x >> 8) + frameBoxesA[aIdx] < (other.x >> 8) + frameBoxesB[bIdx]
                    ? (frameBoxesA[aIdx + 2] - frameBoxesA[aIdx])
                    : frameBoxesB[bIdx + 2] - frameBoxesB[bIdx];
            overlapH = (y >> 8) + frameBoxesA[aIdx + 1] < (other.y >> 8) + frameBoxesB[bIdx + 1]
                    ? (frameBoxesA[aIdx + 3] - frameBoxesA[aIdx + 1])
                    : frameBoxesB[bIdx + 3] - frameBoxesB[bIdx + 1];

            if (Math.abs((other.x >> 8) + frameBoxesB[bIdx] - ((x >> 8) + frameBoxesA[aIdx])) <= overlapW &&
                    Math.abs((other.y >> 8) + frameBoxesB[bIdx + 1] - ((y >> 8) + frameBoxesA[aIdx + 1])) <= overlapH) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * hp is clamped to the range 0..cap. The player cap is GameCanvas.displayMaxHp and everyone
     * else uses maxHp. The return value is the change actually applied, for example -7 requested
     * at hp 5 returns -5. For type 0 the new hp is written back to GameCanvas.
     */
    public final int changeHp(int deltaHp, boolean isPlayer) {
        // The return value compares against this, so clamping is reflected in it.
        savedHp = hp;
        hp += deltaHp;
        if (hp < 0) {
            hp = 0;
        }
        if (isPlayer) {
            if (hp > GameCanvas.displayMaxHp) {
                hp = GameCanvas.displayMaxHp;
            }
        } else if (hp > maxHp) {
            hp = maxHp;
        }
        if (type == 0) {
            GameCanvas.battleHp = hp;
        }
        return hp - savedHp;
    }

    /**
     * Only moving enemy types look for blockers, and only map objects of types 9 to 11 that are
     * active, not defeated, on screen and overlapping the body box block them. The scan starts at
     * index 1, skips this actor and returns the first match.
     */
    private boolean findCollider() {
        collider = null;
        if ((type >= 3 && type <= 8) || type == 15 || (type >= 17 && type <= 19)) {
            for (int i = 1; i < Stage.visibleCount; i++) {
                if (!Stage.visibleActors[i].defeated && this != Stage.visibleActors[i] &&
                        (Stage.visibleActors[i].type == 9 || Stage.visibleActors[i].type == 10 || Stage.visibleActors[i].type == 11) &&
                        Stage.visibleActors[i].isActive() && Stage.visibleActors[i].isOnScreen() &&
                        collidesWithBox(Stage.visibleActors[i], 1)) {
                    collider = Stage.visibleActors[i];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws until the value differs from the current facing, so each of the three other directions
     * is equally likely, at about 1.33 draws on average.
     */
    private int pickNewFacing() {
        randLoop = true;
        randValue = 0;
        while (randLoop) {
            randValue = Math.abs(rng.nextInt()) & 3;
            randLoop = randValue == facing;
        }
        facing = randValue;
        return randValue;
    }

    /**
     * Modes 0, 1 and 2 test hitBox, bodyBox and the widened body box with the same left-edge
     * overlap rule as collidesWithActor; any other mode returns false.
     */
    final boolean collidesWithBox(Actor other, int boxType) {
        if (boxType == 0) { // Using hitBox
            overlapX = (x >> 8) + hitBox[0] < (other.x >> 8) + other.hitBox[0] ? (hitBox[2] - hitBox[0]) : other.hitBox[2] - other.hitBox[0];
            overlapY = (y >> 8) + hitBox[1] < (other.y >> 8) + other.hitBox[1] ? (hitBox[3] - hitBox[1]) : other.hitBox[3] - other.hitBox[1];
            if (Math.abs((other.x >> 8) + other.hitBox[0] - ((x >> 8) + hitBox[0])) <= overlapX &&
                    Math.abs((other.y >> 8) + other.hitBox[1] - ((y >> 8) + hitBox[1])) <= overlapY) {
                return true;
            }
            return false;
        } else if (boxType == 1) { // Using bodyBox
            overlapX = (x >> 8) + bodyBox[0] < (other.x >> 8) + other.bodyBox[0] ? (bodyBox[2] - bodyBox[0]) : other.bodyBox[2] - other.bodyBox[0];
            overlapY = (y >> 8) + bodyBox[1] < (other.y >> 8) + other.bodyBox[1] ? (bodyBox[3] - bodyBox[1]) : other.bodyBox[3] - other.bodyBox[1];
            if (Math.abs((other.x >> 8) + other.bodyBox[0] - ((x >> 8) + bodyBox[0])) <= overlapX &&
                    Math.abs((other.y >> 8) + other.bodyBox[1] - ((y >> 8) + bodyBox[1])) <= overlapY) {
                return true;
            }
            return false;
        } else if (boxType == 2) { // Using body box widened by hitWidth/hitHeight
            overlapX = (x >> 8) + bodyBox[0] - hitWidth < (other.x >> 8) + other.bodyBox[0] - other.hitWidth
                    ? (bodyBox[2] - bodyBox[0]) + (hitWidth << 1)
                    : (other.bodyBox[2] - other.bodyBox[0]) + (other.hitWidth << 1);
            overlapY = (y >> 8) + bodyBox[1] - hitHeight < (other.y >> 8) + other.bodyBox[1] - other.hitHeight
                    ? (bodyBox[3] - bodyBox[1]) + (hitHeight << 1)
                    : (other.bodyBox[3] - other.bodyBox[1]) + (other.hitHeight << 1);
            if (Math.abs((other.x >> 8) + other.bodyBox[0] - other.hitWidth - ((x >> 8) + bodyBox[0] - hitWidth)) <= overlapX &&
                    Math.abs((other.y >> 8) + other.bodyBox[1] - other.hitHeight - ((y >> 8) + bodyBox[1] - hitHeight)) <= overlapY) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only the leading edge in the current facing is tested, using the move along that axis; the
     * other axis component is ignored. Example: facing 0 with moveDy 512 checks the tiles under
     * the bottom edge 2 pixels lower.
     */
    final boolean canMove(int moveDx, int moveDy) {
        switch (facing) {
            case 0: // Down
                tileStart = tileIndex((x >> 8) + bodyBox[0], ((y + moveDy) >> 8) + bodyBox[3]);
                tileEnd = tileIndex((x >> 8) + bodyBox[2], ((y + moveDy) >> 8) + bodyBox[3]);
                // Any edge point off the map blocks movement.
                if (tileStart == -1 || tileEnd == -1) {
                    return false;
                }
                for (int tx = tileStart; tx <= tileEnd; tx++) {
                    // Any tile value of 0 or more on the top layer counts as solid.
                    if (Stage.mapLayers[Stage.topLayer][tx] >= 0) {
                        return false;
                    }
                }
                break;
            case 1: // Up
                tileStart = tileIndex((x >> 8) + bodyBox[0], ((y + moveDy) >> 8) + bodyBox[1]);
                tileEnd = tileIndex((x >> 8) + bodyBox[2], ((y + moveDy) >> 8) + bodyBox[1]);
                if (tileStart == -1 || tileEnd == -1) {
                    return false;
                }
                for (int tx = tileStart; tx <= tileEnd; tx++) {
                    if (Stage.mapLayers[Stage.topLayer][tx] >= 0) {
                        return false;
                    }
                }
                break;
            case 2: // Left
                tileStart = tileIndex(((x + moveDx) >> 8) + bodyBox[0], (y >> 8) + bodyBox[1]);
                tileEnd = tileIndex(((x + moveDx) >> 8) + bodyBox[0], (y >> 8) + bodyBox[3]);
                if (tileStart == -1 || tileEnd == -1) {
                    return false;
                }
                // Steps by mapCols to walk down one column of tiles.
                for (int tx = tileStart; tx <= tileEnd; tx += Stage.mapCols) {
                    if (Stage.mapLayers[Stage.topLayer][tx] >= 0) {
                        return false;
                    }
                }
                break;
            case 3: // Right
                tileStart = tileIndex(((x + moveDx) >> 8) + bodyBox[2], (y >> 8) + bodyBox[1]);
                tileEnd = tileIndex(((x + moveDx) >> 8) + bodyBox[2], (y >> 8) + bodyBox[3]);
                if (tileStart == -1 || tileEnd == -1) {
                    return false;
                }
                for (int tx = tileStart; tx <= tileEnd; tx += Stage.mapCols) {
                    if (Stage.mapLayers[Stage.topLayer][tx] >= 0) {
                        return false;
                    }
                }
        }
        return true;
    }

    /**
     * Tiles are 16 pixels square in row-major order; px 40 and py 70 on a 20-column map give 2 + 4
     * × 20 = 82. Points outside the map give −1.
     */
    private static int tileIndex(int px, int py) {
        if (px < 0 || px >= (Stage.mapCols << 4) || py < 0 || py >= (Stage.mapRows << 4)) {
            return -1;
        }
        return (px >> 4) + (py >> 4) * Stage.mapCols;
    }

    /**
     * Treats the view as 240 × 320 pixels with its top-left corner at the camera. The test uses
     * the hitBox size when the box starts left of or above the camera, and the view size
     * otherwise.
     */
    public final boolean isOnScreen() {
        rangeX = ((x >> 8) + hitBox[0]) < Stage.camX ? (hitBox[2] - hitBox[0]) : 240;
        rangeY = ((y >> 8) + hitBox[1]) < Stage.camY ? (hitBox[3] - hitBox[1]) : 320;
        if (Math.abs(Stage.camX - ((x >> 8) + hitBox[0])) <= rangeX &&
                Math.abs(Stage.camY - ((y >> 8) + hitBox[1])) <= rangeY) {
            return true;
        }
        return false;
    }

    private void setPos(int newX, int newY) {
        this.x = newX;
        y = newY;
    }

    /**
     * Clears only bit 0x8; visibility in bit 0x1 is left as is.
     */
    public final void deactivate() {
        stateBits &= ~0x8;
    }

    public final void activate() {
        stateBits |= 0x8;
    }

    public final boolean isActive() {
        if ((stateBits & 0x8) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isVisible() {
        if ((stateBits & 0x1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Every pose change also resets velocity: flagged axes take their speed from the sheet's
     * frameBoxes entry for the action, and the rest become 0. If sprite.setAction reports no
     * change, velocity is left as it was.
     */
    public final void setAnimation(int newAction, boolean replay) {
        if (!sprite.setAction(newAction, replay)) {
            return;
        }

        velX = velY = 0;
        Actor self = this;
        frameFlags = self.sprite.sheet.frameFlags[self.sprite.actionId];
        self.velX = self.velY = 0;

        if ((frameFlags & 0x1) != 0) {
            self.velX = self.sprite.sheet.frameBoxes[self.sprite.actionId << 2];
            // & 5 is 0 for 1 in 4 rolls; these flags stay set until a type 8 enemy re-faces in
            // think.
            if ((Math.abs(rng.nextInt()) & 5) <= 0) {
                extraDmgX = true;
            }
        }
        if ((frameFlags & 0x2) != 0) {
            self.velY = self.sprite.sheet.frameBoxes[(self.sprite.actionId << 2) + 1];
            if ((Math.abs(rng.nextInt()) & 5) <= 0) {
                extraDmgY = true;
            }
        }

        // Player speed bonus from skill level
        if (self.type == 0 && GameCanvas.getArmValue(GameCanvas.equippedWeapon, 5) == 4) {
            if (self.facing == 1 || self.facing == 0) {
                self.velY = self.velY / 5 * 6;
            } else {
                self.velX = self.velX / 5 * 6;
            }
            if (doubleCount >= 1) {
                doubleDmgX = false;
                doubleDmgY = false;
            }
            if (doubleDmgX) {
                doubleCount++;
                self.velX <<= 1;
            } else if (doubleDmgY) {
                doubleCount++;
                self.velY <<= 1;
            }
        } else if (self.type == 0 && GameCanvas.getArmValue(GameCanvas.equippedWeapon, 5) == 5) {
            if (self.facing == 1 || self.facing == 0) {
                self.velY = self.velY / 5 * 7;
            } else {
                self.velX = self.velX / 5 * 7;
            }
            if (doubleCount >= 1) {
                doubleDmgX = false;
                doubleDmgY = false;
            }
            if (doubleDmgX) {
                doubleCount++;
                self.velX <<= 1;
            } else if (doubleDmgY) {
                doubleCount++;
                self.velY <<= 1;
            }
        } else if (self.type == 0 && GameCanvas.getArmValue(GameCanvas.equippedWeapon, 5) == 6) {
            if (self.facing == 1 || self.facing == 0) {
                self.velY = self.velY / 6 * 7;
            } else {
                self.velX = self.velX / 6 * 7;
            }
            if (doubleCount >= 1) {
                doubleDmgX = false;
                doubleDmgY = false;
            }
            if (doubleDmgX) {
                doubleCount++;
                self.velX <<= 1;
            } else if (doubleDmgY) {
                doubleCount++;
                self.velY <<= 1;
            }
        } else if (self.type == 0 && GameCanvas.getArmValue(GameCanvas.equippedWeapon, 5) == 7) {
            if (self.facing == 1 || self.facing == 0) {
                self.velY = self.velY / 7 << 3;
            } else {
                self.velX = self.velX / 7 << 3;
            }
            if (doubleCount >= 1) {
                doubleDmgX = false;
                doubleDmgY = false;
            }
            if (doubleDmgX) {
                doubleCount++;
                self.velX <<= 1;
            } else if (doubleDmgY) {
                doubleCount++;
                self.velY <<= 1;
            }
        }

        // Types 8 and 18 double speed on one axis, X first, while the flags are set.
        if ((self.type == 8 || self.type == 18) && extraDmgX) {
            self.velX <<= 1;
        } else if ((self.type == 8 || self.type == 18) && extraDmgY) {
            self.velY <<= 1;
        }

        // Evading enemies of types 3 to 5 move twice as fast along their facing axis.
        if (self.type >= 3 && self.type <= 5 && self.evading) {
            if (self.facing == 1 || self.facing == 0) {
                self.velY <<= 1;
            } else {
                self.velX <<= 1;
            }
        }

        // Type 19 moves at moveSpeed in its facing direction
        if (self.type == 19) {
            // Type 19 ignores the sheet speeds and always moves at moveSpeed along its facing.
            self.velX = self.velY = 0;
            switch (self.facing) {
                case 0:
                    self.velY = self.moveSpeed;
                    break;
                case 1:
                    self.velY = -self.moveSpeed;
                    break;
                case 2:
                    self.velX = -self.moveSpeed;
                    break;
                case 3:
                    self.velX = self.moveSpeed;
            }
        }
    }

    /**
     * Writes the next ring slot, so a fourth text replaces the oldest. The slot keeps the colour
     * from its last coloured use.
     */
    public final void showText(String text, int x, int y) {
        textValue[textIndex] = text;
        textActive[textIndex] = true;
        textAge[textIndex] = 0;
        textX[textIndex] = x;
        textY[textIndex] = y;
        textIndex++;
        textIndex %= 3;
    }

    public final void showTextColored(String text, int x, int y, int color) {
        textValue[textIndex] = text;
        textActive[textIndex] = true;
        textAge[textIndex] = 0;
        textX[textIndex] = x;
        textY[textIndex] = y;
        textColor[textIndex] = color;
        textIndex++;
        textIndex %= 3;
    }

    /**
     * Each call lifts an active text by 2 pixels and ages it; a text disappears after 16 calls,
     * when its age passes 15.
     */
    public final void drawTexts(int camX, int camY) {
        for (int i = 0; i < 3; i++) {
            if (textActive[i]) {
                Stage.drawText("" + textValue[i], textX[i] - camX, textY[i] - camY, textColor[i]);
                textY[i] -= 2;
                if (++textAge[i] > 15) {
                    textActive[i] = false;
                }
            }
        }
    }

    void draw(int camX, int camY) {
        // Skips odd values of the death countdown, so a dying actor blinks every other tick.
        if (attackTimer % 2 == 1) { // Flicker while the death timer runs
            return;
        }

        drawX = (x >> 8) - camX;
        drawY = (y >> 8) - camY;

        // Hide the sprite during some overlay effects
        if (!(overlay.isActionWithin(1, 2) ||
                (overlay.actionId == 3 && overlay.frameIndex <= 2) ||
                (overlay.actionId == 4 && overlay.frameIndex <= 2))) {
            sprite.draw(Stage.animImages, drawX, drawY);
        }

        if (type == 8 && tailFx != null) {
            tailFx.draw(Stage.animImages, drawX, drawY);
        }
        if (type == 18 && wingFx != null) {
            wingFx.draw(Stage.animImages, drawX, drawY);
        }
        // Overlay draws after the body and any tail or wing effect, and the floating texts come
        // last so they sit on top.
        if (overlay.isActionWithin(1, 23)) {
            overlay.draw(Stage.animImages, drawX, drawY);
        }
        drawTexts(camX, camY);
    }
}
