/**
 * Drives the player character each frame. think() reads the static GameCanvas key, timer and
 * level-up state, picks body poses through chains of pose ranges, plays sounds and starts overlay
 * effects on given frames. It then moves the actor by knockback or by velX/velY, and undoes that
 * move when findRegion reports a blocking actor. findRegion scans Stage.visibleActors for script
 * triggers, pickups and enemy hits, applying damage, energy and knockback as it goes. draw()
 * renders the shadow, body, overlay and level-up effect, and levelUp() with the energy and
 * experience helpers raise stats within fixed caps.
 */
public final class PlayerActor extends Actor {
    // Flags for collision / interaction states from findRegion
    private int hitFlags = 0;

    /**
     * Timestamps for the once-per-second weapon effects; A is compared with frameStartMs and B
     * with frameNowMs.
     */
    private long lastSkillATime;
    private long lastSkillBTime;
    /**
     * Set by key 0x10 when energy has reached displayEnergy; think() clears it on any frame where
     * energy is below 20.
     */
    private boolean specialRequested = false;
    /**
     * Lets only the first frame of a held direction force-restart the walk pose; the two axes
     * share this flag.
     */
    private boolean directionHeld = false;

    // The knockback's step on each axis (fixed point)
    private int knockbackDx = 0;
    private int knockbackDy = 0;
    /**
     * Set by a heavy or fifth hit in findRegion; cleared once the body is no longer busy with a
     * poseVictory..poseLoss action.
     */
    private boolean knockedBack = false;
    private int itemCount = 0;
    // Hits taken since the last knockback
    private int hitsSinceKnockback = 0;
    /**
     * Static scratch values used only to compute the change that addEnergy and addExperience
     * return.
     */
    private static int previousEnergy = 0;
    private static int previousExperience = 0;
    /**
     * Force-restarts the current action of the body, overlay and any shadow, weapon or level-up
     * effect from its first frame. facing is reset to 0, but the action ids are kept as they are.
     */
    public final void resetAnimation() {
        facing = 0;
        setAnimation(sprite.actionId, true);
        overlay.setAction(overlay.actionId, true);
        // Reset shadow/weapon similarly
        if (shadow != null) shadow.setAction(shadow.actionId, true);
        if (weapon != null) weapon.setAction(weapon.actionId, true);
        if (levelUpEffect != null) levelUpEffect.setAction(levelUpEffect.actionId, true);
    }

	public final void think() {
        if (defeated) {
            // Once the fall pose has ended, attackTimer counts up to attackDelay and then
            // deactivates the actor. While the timer is 0, the fall pose for facing is requested
            // without force.
            if (sprite.isActionEndedWithin(poseFall, poseDance)) {
                attackTimer++;
                if (attackTimer >= attackDelay) {
                    deactivate();
                }
            }
            if (attackTimer == 0) setAnimation(poseFall + facing, false);
            return;
        }

        // Sends the overlay back to action 0, unforced, once its action in 1..23 has finished or
        // when it is outside that range.
        if (overlay.isNotBusyWith(1, 23)) overlay.setAction(0, false);

        if (knockedBack) {
            knockbackDy = 0;
            knockbackDx = 0;
            // Knockback only moves the player during body frames 0 to 3, by
            // moveSpeeds[attackLevel] per frame. Facing 0 gives negative y, 1 positive y, 2
            // positive x and 3 negative x.
            if (sprite.frameIndex <= 3) {
                switch (facing) {
                    case 0: knockbackDy = -moveSpeeds[attackLevel]; break;
                    case 1: knockbackDy = moveSpeeds[attackLevel]; break;
                    case 2: knockbackDx = moveSpeeds[attackLevel]; break;
                    case 3: knockbackDx = -moveSpeeds[attackLevel]; break;
                }
                if (canMove(knockbackDx, knockbackDy)) {
                    x += knockbackDx;
                    y += knockbackDy;
                }
                // findRegion also applies hits and pickups, and it reverts this step when bit 0x2
                // reports a blocking actor.
                int res = findRegion();
                if ((res & 0x2) != 0) {
                    x -= knockbackDx;
                    y -= knockbackDy;
                }
            }
            if (sprite.isNotBusyWith(poseVictory, poseLoss)) knockedBack = false;
        }
        // While the level-up effect is shown, count down its repeats each time its animation finishes
        if (GameCanvas.levelUpActive && this.levelUpEffect != null) {
            // Each frame the effect is not busy with action 1, the count drops. Starting from the
            // 2 set by levelUp, the third such frame makes it -1, which is clamped to 0 and ends
            // the effect.
            if (levelUpEffect.isNotBusyWith(1, 1)) {
                System.out.println("CGame.isLevelCount = " + GameCanvas.levelUpCount);
                System.out.println("CGame.isLevelUp = " + GameCanvas.levelUpActive);
                GameCanvas.levelUpCount--;
                if (GameCanvas.levelUpCount < 0) {
                    GameCanvas.levelUpCount = 0;
                    GameCanvas.levelUpActive = false;
                }
            }
            // update the level-up effect's animation state
            levelUpEffect.setAction(levelUpEffect.actionId, false);
        }
        // Weapon property 0x6 equal to 1 grants 2 energy, and property 0x8 equal to 1 heals 1 hp,
        // each at most once per 1000 ms.
        if (GameCanvas.getArmValue(GameCanvas.equippedWeapon, 0x6) == 1 && (GameCanvas.frameStartMs - lastSkillATime) > 1000L) {
            this.lastSkillATime = GameCanvas.frameStartMs;
            this.addEnergy(2);
        }
        if (GameCanvas.getArmValue(GameCanvas.equippedWeapon, 0x8) == 1 && (GameCanvas.frameNowMs - lastSkillBTime) > 1000L) {
            this.lastSkillBTime = GameCanvas.frameNowMs;
            this.changeHp(1, true);
        }
        // Input is read only when the player is enabled and not pendingSpawn. The branches are
        // exclusive and tested in order: direction keys, 0x100 via isHeld, 0x100 via isDown,
        // 0x800, 0x80, 0x10, then no key.
        if (!pendingSpawn && enabled) {
            if (((GameCanvas.heldKeys & 0xf) != 0)) {
                // Movement input handling
                if (sprite.isNotBusyWith(poseRangeStart, poseRangeEnd)) {
                    if (sprite.isActionEndedWithin(poseRangeExtra, poseJump) || sprite.isActionEndedWithin(poseVictory, poseLoss)
                            || (!sprite.isActionWithin(poseRangeExtra, poseJump) && !sprite.isActionWithin(poseVictory, poseLoss))) {
                        if (GameCanvas.isDown(0x8)) {
                            facing = 0;
                        } else if (GameCanvas.isDown(0x4)) {
                            facing = 1;
                        } else if (GameCanvas.isDown(0x1)) {
                            facing = 2;
                        } else if (GameCanvas.isDown(0x2)) {
                            facing = 3;
                        }
                        setAnimation(poseDie + facing, false);
                    }
                } else if (sprite.isActionWithin(poseMoveStart, poseGuard)) {
                    // Setting frameTick to this last frame's tick limit makes the next draw pass
                    // the limit, so Animator marks the action finished at once.
                    if (sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                        sprite.frameTick = sprite.sheet.pointData[sprite.actionId][sprite.frameIndex * 2 + 1];
                    }
                }
            } else if (GameCanvas.isHeld(0x100) && !sprite.isActionWithin(poseRangeExtra, poseJump)) {
                // Held 0x100 chain: idle starts poseMoveStart. Each later stage advances only on
                // the last frame of the current one: MoveStart, AttackLow, Charge, Flee, then
                // Swing, each forced so it restarts.
                if (sprite.isActionWithin(poseNone, poseHurt)) {
                    setAnimation(poseMoveStart + facing, false);
                } else if (sprite.isActionWithin(poseMoveStart, poseGuard) && sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                    setAnimation(poseAttackLow + facing, true);
                } else if (sprite.isActionWithin(poseAttackLow, poseAttackEnd) && sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                    setAnimation(poseCharge + facing, true);
                } else if (sprite.isActionWithin(poseCharge, poseRecover) && sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                    setAnimation(poseFlee + facing, true);
                } else if (sprite.isActionWithin(poseFlee, poseSpecial) && sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                    setAnimation(poseSwing + facing, true);
                }
            } else if (GameCanvas.isDown(0x100)
                    && !sprite.isActionWithin(poseCharge, poseRecover)
                    && !sprite.isActionWithin(poseRangeExtra, poseJump)) {
                // Pressed 0x100 uses a shorter chain, MoveStart, AttackLow, then Swing, and a
                // finished Swing returns to idle. The chain is skipped while a Charge..Recover or
                // RangeExtra..Jump action is running.
                if ((sprite.isActionWithin(poseNone, poseHurt) || sprite.isActionWithin(poseDie, poseStandA))) {
                    setAnimation(poseMoveStart + facing, false);
                } else if (sprite.isActionWithin(poseMoveStart, poseGuard) && sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                    setAnimation(poseAttackLow + facing, true);
                } else if (sprite.isActionWithin(poseAttackLow, poseAttackEnd) && sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                    setAnimation(poseSwing + facing, true);
                } else if (sprite.isActionEndedWithin(poseSwing, poseSwingD)) {
                    setAnimation(poseNone + facing, false);
                }
            } else if (GameCanvas.isHeld(0x800)) {
                // Held 0x800 only turns an AttackLow..AttackEnd action that is on its last frame
                // into poseBlock.
                if (sprite.isActionWithin(poseAttackLow, poseAttackEnd) && sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                    setAnimation(poseBlock + facing, true);
                }
            } else if (GameCanvas.isHeld(0x80)) {
                if (sprite.isActionWithin(poseNone, poseHurt)) {
                    // From idle, frameCounter parity picks the move: an even frame starts
                    // poseCharge and an odd frame starts poseBlock.
                    if (GameCanvas.frameCounter % 2 == 0) {
                        setAnimation(poseCharge + facing, true);
                    } else {
                        setAnimation(poseBlock + facing, true);
                    }
                }
            } else if (GameCanvas.isHeld(0x10)) {
                // A special move can be requested only with energy at displayEnergy or more.
                // Otherwise the banner is shown unless a message is already active or the special
                // move is still running.
                if (energy >= GameCanvas.displayEnergy) {
                    specialRequested = true;
                } else if (!GameCanvas.msgActive && sprite.isNotBusyWith(poseSpecialMove, poseSpecialMove)) {
                    GameCanvas.showBanner("无双值不足！！");
                }
            } else {
                // With no key pressed, the body returns to idle under the same busy checks as
                // turning.
                if (sprite.isNotBusyWith(poseRangeStart, poseRangeEnd) && (sprite.isActionEndedWithin(poseRangeExtra, poseJump) || sprite.isActionEndedWithin(poseVictory, poseLoss)
                        || (!sprite.isActionWithin(poseRangeExtra, poseJump) && !sprite.isActionWithin(poseVictory, poseLoss)))) {
                    setAnimation(poseNone + facing, false);
                }
            }
        }
        // Holding a vertical direction while in poseNone..poseHurt or poseDie..poseStandA sets
        // doubleDmgY and plays poseDie+facing. Releasing it clears the flag, Actor.doubleCount and
        // directionHeld. The horizontal block below mirrors this with doubleDmgX.
        if (GameCanvas.isDown(0x8) || GameCanvas.isDown(0x4)) {
            if (sprite.isActionWithin(poseNone, poseHurt)
                    || sprite.isActionWithin(poseDie, poseStandA)) {
                doubleDmgY = true;
                if (!directionHeld) {
                    directionHeld = true;
                    setAnimation(poseDie + facing, true);
                } else {
                    setAnimation(poseDie + facing, false);
                }
            }
        } else if (GameCanvas.isReleased(0x8) || GameCanvas.isReleased(0x4)) {
            doubleDmgY = false;
            Actor.doubleCount = 0;
            directionHeld = false;
        }
        if (GameCanvas.isDown(0x1) || GameCanvas.isDown(0x2)) {
            if (sprite.isActionWithin(poseNone, poseHurt)
                    || sprite.isActionWithin(poseDie, poseStandA)) {
                doubleDmgX = true;
                if (!directionHeld) {
                    directionHeld = true;
                    setAnimation(poseDie + facing, true);
                } else {
                    setAnimation(poseDie + facing, false);
                }
            }
        } else if (GameCanvas.isReleased(0x1) || GameCanvas.isReleased(0x2)) {
            doubleDmgX = false;
            Actor.doubleCount = 0;
            directionHeld = false;
        }

        // On screen 40, setStepWait(3) is called once after a poseRangeStart..poseRangeEnd action
        // ends; clearing activeFlag stops it from repeating.
        if (GameCanvas.screenId == 40 && !this.defeated && sprite.isActionEndedWithin(poseRangeStart, poseRangeEnd) && GameCanvas.activeFlag) {
            GameCanvas.setStepWait(3);
            GameCanvas.activeFlag = false;
        }
        // If the special move was requested and there is enough energy, start it
        if (specialRequested && energy >= 20) {
            setAnimation(poseSpecialMove, false);
        } else specialRequested = false;
        // Sound cues are tied to frame indices: sound 2 for the move start, swing, block and
        // special frame 2, and sound 3 for the attack strike frames and special frame 6.
        if (sprite.isActionWithin(poseRangeStart, poseRangeEnd)) {
            if (sprite.isActionWithin(poseMoveStart, poseGuard) && sprite.frameIndex == 1) {
                GameCanvas.playSound(2, false);
            }
            if ((sprite.actionId == poseAttackLow || sprite.actionId == poseAttackHigh) && sprite.frameIndex == 2) {
                GameCanvas.playSound(3, false);
            } else if ((sprite.actionId == poseAttackMid || sprite.actionId == poseAttackEnd) && sprite.frameIndex == 3) {
                GameCanvas.playSound(3, false);
            }
            if (sprite.isActionWithin(poseSwing, poseSwingD) && sprite.frameIndex == 2) {
                GameCanvas.playSound(2, false);
            }
            if (sprite.isActionWithin(poseBlock, poseBlockEnd) && sprite.frameIndex == 2) {
                GameCanvas.playSound(2, false);
            }
            if (sprite.isActionWithin(poseSpecialMove, poseSpecialMove)) {
                if (sprite.frameIndex == 2) {
                    GameCanvas.playSound(2, false);
                } else if (sprite.frameIndex == 6) {
                    GameCanvas.playSound(3, false);
                }
            }
            // While the special plays, the screen flash runs in mode 4. addEnergy(-20) runs on
            // frame 0, and overlays 14 and 15 start on frames 4 and 8.
            if (sprite.actionId == poseSpecialMove) {
                GameCanvas.flashActive = true;
                GameCanvas.flashMode = 4;
                if (sprite.frameIndex == 0) {
                    addEnergy(-20);
                } else if (sprite.frameIndex == 4) {
                    overlay.setAction(14, false);
                } else if (sprite.frameIndex == 8) {
                    overlay.setAction(15, false);
                }
            }
            // The lunge happens only on the first tick of the strike frame, which is frame 2 for
            // AttackLow and frame 3 for the others. Velocity comes from the first two ints of the
            // action's 4-int frameBoxes record at actionId*4; action 6, for example, reads indices
            // 24 and 25. Every other tick zeroes the velocity, so the lunge lasts a single think.
            if (sprite.actionId == poseAttackLow) {
                if (sprite.frameIndex == 2 && sprite.frameTick == 0) {
                    overlay.setAction(5 + facing, false);
                    velX = sprite.sheet.frameBoxes[(sprite.actionId << 2)];
                    velY = sprite.sheet.frameBoxes[(sprite.actionId << 2) + 1];
                } else {
                    velY = 0;
                    velX = 0;
                }
            } else if (sprite.actionId == poseAttackMid || sprite.actionId == poseAttackHigh || sprite.actionId == poseAttackEnd) {
                if (sprite.frameIndex == 3 && sprite.frameTick == 0) {
                    overlay.setAction(5 + facing, false);
                    velX = sprite.sheet.frameBoxes[(sprite.actionId << 2)];
                    velY = sprite.sheet.frameBoxes[(sprite.actionId << 2) + 1];
                } else {
                    velY = 0;
                    velX = 0;
                }
            }
            // Swings work the same way on frame 3 (or frame 4 for B to D) and set
            // Stage.stageCounter to 4. On their last frame they start overlay 10+facing.
            if (sprite.actionId == poseSwing) {
                if (sprite.frameIndex == 3 && sprite.frameTick == 0) {
                    Stage.stageCounter = 4;
                    velX = sprite.sheet.frameBoxes[(sprite.actionId << 2)];
                    velY = sprite.sheet.frameBoxes[(sprite.actionId << 2) + 1];
                } else {
                    velX = 0;
                    velY = 0;
                }
                if (sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                    overlay.setAction(10 + facing, false);
                }
            } else if (sprite.actionId == poseSwingB || sprite.actionId == poseSwingC || sprite.actionId == poseSwingD) {
                if (sprite.frameIndex == 4 && sprite.frameTick == 0) {
                    Stage.stageCounter = 4;
                    velX = sprite.sheet.frameBoxes[(sprite.actionId << 2)];
                    velY = sprite.sheet.frameBoxes[(sprite.actionId << 2) + 1];
                } else {
                    velX = 0;
                    velY = 0;
                }
                if (sprite.frameIndex == (sprite.sheet.pointCounts[sprite.actionId] - 1)) {
                    overlay.setAction(10 + facing, false);
                }
            }
        } else {
            // Outside the attack range, the flash is switched off and attackerRef is dropped.
            GameCanvas.flashActive = false;
            attackerRef = null;
        }
        // The move is applied before findRegion and reverted if bit 0x2 reports a blocking actor,
        // so pickups and hits are still processed on that frame.
        if (canMove(velX, velY)) {
            x += velX;
            y += velY;
        }
        int kind;
        if (((kind = findRegion()) & 0x2) != 0) {
            x -= velX;
            y -= velY;
        }
    }

    final void draw(int offX, int offY) {
        // Odd attackTimer values skip drawing, so the player blinks on alternate frames while the
        // timer counts.
        if (attackTimer % 2 == 1) return;
        // Positions are fixed point with 8 fraction bits; x = 12800 gives 50 px before the camera
        // offset is subtracted.
        drawX = (x >> 8) - offX;
        drawY = (y >> 8) - offY;
        if (shadow != null) shadow.draw(Stage.animImages, drawX, drawY);
        // Skip the body sprite while the overlay covers it
        if (!overlay.isActionWithin(1, 2) && !(overlay.actionId == 3 && overlay.frameIndex <= 2) && !(overlay.actionId == 4 && overlay.frameIndex <= 2))
            sprite.draw(Stage.animImages, drawX, drawY);

        // The body is skipped during overlay actions 1 and 2, and during the first three frames of
        // actions 3 and 4, so the overlay replaces it there.
        if (overlay.isActionWithin(1, 23)) overlay.draw(Stage.animImages, drawX, drawY);

        // Level-up effect: its sprite and caption drawn at the actor's position
        if (GameCanvas.levelUpActive && levelUpEffect != null) levelUpEffect.draw(Stage.animImages, drawX, drawY);
        if (GameCanvas.levelUpActive) {
            // The level-up caption is fightWordSprite action 3, drawn 20 px left of and 70 px
            // above the actor.
            GameCanvas.fightWordSprite.setAction(3, false);
            GameCanvas.fightWordSprite.draw(GameCanvas.fightWordImages, drawX - 20, drawY - 70);
         }
        drawTexts(offX, offY);
        // Restores the full 240x320 clip after the texts and clears the per-frame hit size.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        hitHeight = 0;
        hitWidth = 0;
    }
    /**
     * Skips defeated, inactive and off-screen actors and the player itself. Returns bit 1 for a
     * script trigger, bit 2 for a blocking actor (collider holds the last one) and bit 4 when the
     * player was hit.
     */
    private int findRegion() {
        hitFlags = 0;
        collider = null;
        for (int i = 0; i < Stage.visibleCount; i++) {
            if (Stage.visibleActors[i].defeated || !Stage.visibleActors[i].isActive() || this == Stage.visibleActors[i] || !Stage.visibleActors[i].isOnScreen()) continue;
            Actor other = Stage.visibleActors[i];
            // A script starts once per overlap: locked stays set until the box-0 overlap ends, so
            // leaving and re-entering fires it again.
            if (this.collidesWithBox(other, 0)) {
                // If the other actor is a conversation-type entity (>=20) with a script id, trigger its script once
                if (other.type>= 20 && other.isActive() && other.isVisible() && other.triggerId>= 0 && !other.locked)
                {
                       if (other.type == 0) {
                                other.setAnimation(poseNone + other.facing, true);
                            }
                        other.locked = true;
                        System.out.println("actor.m_scriptID = " + other.triggerId);
                        GameCanvas.startScript(other.triggerId);
                        hitFlags |= 1;
                   
                }
            } else other.locked = false;
            // Types 9 to 11 that overlap box 1 block movement. Type 10 is also a pickup, whose
            // kind is chosen by its actionId.
            if (other.type>= 9 && other.type<= 11 && this.collidesWithBox(other, 1)) {
                hitFlags |= 0x2;
                collider = other;
                if (collider.type== 10) {
                    switch (collider.sprite.actionId) {
                        case 3:
                            GameCanvas.showBanner("获得武器");
                            // The drop index depends on difficulty: 0..20 on difficulty 0, 10..31
                            // on normal and 22..55 on hard. itemCount is capped at 3 after each
                            // write, so later drops overwrite slot 3.
                            if (GameCanvas.difficulty == 0) GameCanvas.inventory[this.itemCount++] = (byte) Math.abs(Stage.random.nextInt() % 21);
                            else if (GameCanvas.difficulty == GameCanvas.difficultyNormal) GameCanvas.inventory[this.itemCount++] = (byte) (Math.abs(Stage.random.nextInt() % 22) + 10);
                            else if (GameCanvas.difficulty == GameCanvas.difficultyHard) GameCanvas.inventory[this.itemCount++] = (byte) (Math.abs(Stage.random.nextInt() % 34) + 22);
                            if (this.itemCount> 3) this.itemCount= 3;
                            collider.deactivate();
                            break;
                        case 5:
                            GameCanvas.showBanner("我捡到了一些金币");
                            collider.deactivate();
                            break;
                        case 6:
                            GameCanvas.showBanner("我捡到了一件铠甲");
                            collider.deactivate();
                            break;
                        case 7:
                            // Action 7 heals 20 hp and action 8 adds 50 energy, each shown as
                            // colored text above the player.
                            this.changeHp(20, true);
                            collider.deactivate();
                            this.showTextColored("+20", (this.x>> 8) - 20, (this.y>> 8) - 40, 10);
                            break;
                        case 8:
                            this.addEnergy(50);
                            collider.deactivate();
                            this.showTextColored("*50", (this.x>> 8) - 20, (this.y>> 8) - 40, 0);
                            break;
                    }
                }
            }
            // A hit needs the player outside poseSwing..poseJump and the other actor in an attack
            // pose: type 18 actions 8..15, types 3..5 actions 8..11, or type 8 actions 8..19.
            // Recording the attacker's frameIndex in lastDir limits each attacker frame to one
            // hit.
            if (!this.sprite.isActionWithin(poseSwing, poseJump) && ((other.type== 18 && other.sprite.isActionWithin(8, 15)) || (other.type>= 3 && other.type<= 5 && other.sprite.isActionWithin(8, 11)) || (other.type== 8 && other.sprite.isActionWithin(8, 19))) && other.lastDir != other.sprite.frameIndex && this.collidesWithActor(other)) {
                System.out.println("role is attacked..");
                other.lastDir = other.sprite.frameIndex;
                // Base damage is attack minus displayDefense minus weapon property 3, and the
                // applied damage is rolled below it. For example, 30-10-5 = 15, and rawRoll % 15
                // gives 0..14. A base of zero or less gives rawRoll & 3, which is 0..3.
                this.lastDamage = other.attack- GameCanvas.displayDefense- GameCanvas.getArmValue(GameCanvas.equippedWeapon, 0x3);
                this.rawRoll = Math.abs(this.rng.nextInt());
                hitsSinceKnockback++;
                this.addEnergy(5);
                if (this.lastDamage<= 0) this.lastDamage = this.rawRoll& 0x3;
                else this.lastDamage = this.rawRoll% this.lastDamage;
                this.showText(String.valueOf(Math.abs(this.lastDamage)), this.x>> 8, (this.y>> 8) - 50);
                this.changeHp(-this.lastDamage, true);
                this.defeated = this.isDead();
                this.attackTimer = 0;
                hitFlags |= 0x4;
                // Type 18 actions 12..15, type 8 actions 16..19, or the fifth hit since the last
                // knockback force poseVictory+facing and start a knockback. attackLevel selects
                // the moveSpeeds entry: 1 when the hit count triggered it, otherwise 2.
                if ((other.type== 18 && other.sprite.isActionWithin(12, 15)) || (other.type== 8 && other.sprite.isActionWithin(16, 19)) || hitsSinceKnockback >= 5) {
                    this.setAnimation(poseVictory + this.facing, true);
                    knockedBack = true;
                    if (hitsSinceKnockback >= 5) {
                        attackLevel = 1;
                    } else {
                        attackLevel = 2;
                    }
                    hitsSinceKnockback = 0;
                } else if (!GameCanvas.musicEnabled) {
                    this.setAnimation(poseRangeExtra + this.facing, true);
                }
                this.overlay.setAction(18, false);
            }
        }
        return hitFlags;
    }
    /**
     * Adds delta to the energy value, clamped to [0, maxEnergy]; returns the actual change.
     */
    public static int addEnergy(int delta) {
        // Works on the static energy. For example, energy 95 with max 100 and delta 20 stores
        // 100 and returns 5.
        previousEnergy = energy;
        energy += delta;
        if (energy< 0) energy = 0;
        // The upper bound is GameCanvas.displayEnergy, read on each call.
        if (energy> GameCanvas.displayEnergy) energy = GameCanvas.displayEnergy;
        return energy- previousEnergy;
    }
	/**
	 * Clamps experience to 0..999999 and returns the actual change; 999990 plus 20 stores 999999
	 * and returns 9.
	 */
	final int addExperience(int amount) {
		previousExperience = this.experience;
		this.experience += amount;
		if (this.experience < 0) {
			this.experience = 0;
		}
		if (this.experience > 999999) {
			this.experience = 999999;
		}
		return this.experience - previousExperience;
	}

public final boolean levelUp() {
// Level-up only when accumulated experience has reached nextLevelExperience; otherwise nothing changes.
if (this.experience < this.nextLevelExperience) {
return false;
}
int stat = this.experienceLevel;
// Next threshold depends on the level: at 10 or below it is (level+1)*20, e.g. level 5 gives 120.
// Above that it grows by a shrinking fraction, e.g. level 15 with threshold 200 gives 200 +
// 200*5/40 = 225. At 100 or more it stays unchanged.
this.nextLevelExperience = ((stat <= 10) ? ((stat + 1) * 20) : ((stat < 20) ? (this.nextLevelExperience + ((this.nextLevelExperience * (20 - stat)) / 40)) : ((stat < 30) ? (this.nextLevelExperience + ((this.nextLevelExperience * (30 - stat)) / 50)) : ((stat < 40) ? (this.nextLevelExperience + ((this.nextLevelExperience * (40 - stat)) / 60)) : ((stat < 50) ? (this.nextLevelExperience + ((this.nextLevelExperience * (50 - stat)) / 70)) : ((stat < 60) ? (this.nextLevelExperience + ((this.nextLevelExperience * (60 - stat)) / 80)) : ((stat < 70) ? (this.nextLevelExperience + ((this.nextLevelExperience * (70 - stat)) / 90)) : ((stat < 80) ? (this.nextLevelExperience + ((this.nextLevelExperience * (80 - stat)) / 100)) : ((stat < 90) ? (this.nextLevelExperience + ((this.nextLevelExperience * (90 - stat)) / 110)) : ((stat < 100) ? (this.nextLevelExperience + ((this.nextLevelExperience * (100 - stat)) / 120)) : this.nextLevelExperience))))))))));
if (this.nextLevelExperience > 999999) {
this.nextLevelExperience = 999999;
}
// Level, maxHp, attack and armor are raised on GameCanvas.player, while the threshold, maxEnergy
// and bonusThreshold change on this actor. Level is capped at maxExperienceLevel and maxHp rises
// by 2 up to 3000.
GameCanvas.player.experienceLevel++;
if (GameCanvas.player.experienceLevel > this.maxExperienceLevel) {
GameCanvas.player.experienceLevel = this.maxExperienceLevel;
}
GameCanvas.player.maxHp += 2;
if (GameCanvas.player.maxHp > 3000) {
GameCanvas.player.maxHp = 3000;
}
// maxEnergy rises by 1 up to 1000, and the static energy is then refilled to it.
this.maxEnergy++;
if (this.maxEnergy > 1000) {
this.maxEnergy = 1000;
}
energy = this.maxEnergy;
// bonusThreshold rises only on levels ending in 9, capped at 8.
if (this.experienceLevel % 10 == 9) {
this.bonusThreshold++;
}
// The cap of 8 is applied on every level-up, not only on levels ending in 9.
if (this.bonusThreshold > 8) {
this.bonusThreshold = 8;
}
// Attack rises by 1 up to 500, and armor by 1 up to 200.
GameCanvas.player.attack++;
if (GameCanvas.player.attack > 500) {
GameCanvas.player.attack = 500;
}
GameCanvas.player.armor++;
if (GameCanvas.player.armor > 200) {
GameCanvas.player.armor = 200;
}
// Starts the level-up effect: think() decrements levelUpCount each time levelUpEffect ends its action 1,
// and clears levelUpActive once it goes below zero.
GameCanvas.battleHp = (this.hp = GameCanvas.displayMaxHp);
// levelUpCount 2 gives three passes of the effect's countdown in think().
GameCanvas.levelUpActive = true;
GameCanvas.levelUpCount = 2;
// Accumulated experience is consumed by the level-up.
this.experience = 0;
// Only one level is gained per call, and because experience was zeroed, any excess over the
// threshold is not carried over.
return true;
}

}
