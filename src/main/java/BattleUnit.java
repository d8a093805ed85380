/*
 * Models one combatant in a side-view battle: party members (kind 0 to 2) carry attributes,
 * equipment, skills and levels, while higher kinds are enemies and bosses with scripted routines.
 * Each tick the caller runs updateTurn, which advances animation, runs the AI for the unit's kind,
 * then calls resolveAttacks. There, an opponent's attack box or effect sprite overlapping this
 * unit's body deals damage and picks a knockback. Skill and boss attacks move the bomb_boss sprite
 * through engaged, targetX and targetY, and draw paints the unit, that sprite, hit effects and
 * floating numbers. Static GameCanvas fields hold shared battle state such as battleTurn, flash
 * mode and screen shake.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleUnit extends Sprite
{
    /**
     * Allocated only for kinds below 3 by the constructor: four slots for kinds 0 and 1, two for
     * kind 2.
     */
    public Unit[]          equipSlots;
    /**
     * Six-slot bag, created only for kinds below 3.
     */
    public Unit[]          bagItems;
    /**
     * Three skill indices used by aiMode 3 in chooseAttack; -1 marks an empty slot, and a filled
     * value indexes attackCosts and becomes attackType when cast.
     */
    public byte[]          skillSlots;
    /**
     * Picks the decision branch in chooseAttack for kinds 1 and 2 (values 0 to 3; any other value
     * does nothing), and mode 1 also makes keepDistance back away from allies[0].
     */
    public byte            aiMode;
    /**
     * Base attributes; recalcStats and checkLevelUp derive attack, defense and critRate from them
     * with per-kind formulas, so changing one without calling recalcStats leaves those totals
     * stale.
     */
    public int             strength;
    public int             vitality;
    public int             intellect;
    public int             agility;
    /**
     * Set to 500 for kind 0 in the constructor and from stats[5] by setStats.
     */
    public int             expReward;
    public int             attack;
    public int             defense;
    public int             hpRegen;
    /**
     * Added to hp or mp once every 67 bar draws in drawHpBar and drawMpBar; items raise or lower
     * them through applyEquipment.
     */
    public int             mpRegen;
    /**
     * Percentage threshold: a critRoll of 1 to 100 at or below it makes this unit's hit critical.
     */
    public int             critRate;
    /**
     * Pending or active bonus: updateBuffs adds it to attack on the first timer tick, subtracts it
     * after the timer passes 120, then clears it. A nonzero value blocks a new buff in
     * performAttack.
     */
    public int             attackBuff;
    public int             defenseBuff;
    public byte            attackBuffTimer;
    public byte            defenseBuffTimer;
    /**
     * hp can briefly exceed maxHp after a heal or drop below 0 after damage; drawHpBar clamps it
     * into 0..maxHp whenever it is drawn.
     */
    public int             hp;
    public int             mp;
    public int             maxHp;
    public int             maxMp;
    public int             exp;
    public int             level;
    /**
     * Behaviour selector: 0 to 2 are party members with stats and skills, 8 to 11 run their own
     * boss routines, and the rest use the generic enemy AI. Code splits these groups with tests
     * such as < 3, > 2 and < 8.
     */
    public byte            kind;
    /**
     * Animation index passed to setFrame. Routines read it to learn what the unit is doing and
     * write it to start animations; 0 is treated as idle and 3 as the hit reaction, and other
     * values differ per kind.
     */
    public byte            state;
    public byte            speed;
    /**
     * Value attackCounter must reach before an attack starts.
     */
    public byte            cooldownLimit;
    /**
     * Added to speed on every step; updateMovement sets it to 6 for backing off and so that a dash
     * totals 30 or 40 px per tick.
     */
    public byte            extraOffset;
    /**
     * Position within its own side: kind 10 uses 0 or 1 to find its partner, and kind 1 attackers
     * compare their targetIndex with it.
     */
    public byte            teamIndex;
    public int             sightRange;
    public int             attackRange;
    /**
     * Resting y, copied from posY at construction; landings clamp posY back to it and on-ground
     * checks compare against it.
     */
    public int             groundY;
    /**
     * Effect or projectile sprite this unit drives while engaged, drawn at targetX, targetY, with
     * its frame selecting the effect. draw adopts the particle argument when none was given.
     */
    public Bomb            bomb_boss;
    public boolean         dead;
    /**
     * Incremented for every skill cast and capped at 10; at 10, kind 1 or 2 may cast its ultimate
     * (attackType 7 or 9), which resets it.
     */
    public byte            comboCount;
    /**
     * For each attackType, the states playFrames plays in order while isAttacking. Index 7 for
     * kind 1 and index 9 for kind 2 are the ultimates; they have no attackCosts entry and the
     * ultimate path never reads one.
     */
    public byte[][]        attackFrames;
    /**
     * MP cost per attackType, checked and deducted in chooseAttack before isAttacking is set.
     */
    public byte[]          attackCosts;
    /**
     * Shows the hit effect drawn with the bomb argument; updateTurn clears it when that animation
     * reaches its end.
     */
    public boolean         showEffect;
    /**
     * Shows the hit spark drawn with the boss argument, cleared the same way.
     */
    public boolean         showHit;
    /**
     * Position of the hit effect when effectType is 3; for any other effectType draw overwrites it
     * with the unit's own position. A kind 4 attacker writes these fields to place its strike on
     * its target.
     */
    public int             effectX;
    public int             effectY;
    public byte            effectType;
    /**
     * Set while a kind 8 boss holds this unit; draw then clips at groundY + 64. updateKnockback
     * clears it.
     */
    public boolean         hasEffect;
    /**
     * World position of bomb_boss; routines move it each tick to animate projectiles and falls.
     */
    public int             targetX;
    public int             targetY;
    /**
     * Vertical offset added only when painting, used by a kind 8 grab to shake the held unit.
     */
    public int             shakeY;
    /**
     * While true, updateTurn skips this unit's animation and AI, and updateSpecialAnim skips
     * gravity. Grabs and holds set it on their target and clear it on release.
     */
    public boolean         invulnerable;
    /**
     * True while bomb_boss plays an effect; most routines start no new attack or effect while it
     * is set.
     */
    public boolean         engaged;
    /**
     * Up to five queued states, filled by queueCombo and played in order by updateSequence; a zero
     * entry ends the chain.
     */
    public byte[]          comboStates = new byte[5];
    public byte            comboIndex;
    /**
     * States playFrames plays for kind 8 when isAttacking.
     */
    public byte[]          attackFrames_idle = {4, 5, 6};
    public boolean         isAttacking;
    /**
     * Index into the current attackFrames list; reset to 0 whenever an attack ends or is
     * interrupted, and applyGravity waits until it is 0.
     */
    public byte            sequenceStep;
    /**
     * Index into attackFrames and attackCosts, and the case selector in performAttack and
     * performSpecial.
     */
    public byte            attackType;
    public boolean         falling;
    /**
     * Cooldown count compared against cooldownLimit; most routines reset it once an attack starts.
     */
    public byte            attackCounter;
    /**
     * For kind 1, the sorted opponent index picked in chooseAttack; isTargetedBy reads it from the
     * attacker.
     */
    public byte            targetIndex;
    /**
     * Counts triggers for kind 1 in aiMode 1; a skill is tried only once it exceeds 4, so on every
     * fifth trigger.
     */
    public byte            castDelay;
    /**
     * Multipurpose counter for the running effect: which sorted opponent a chained effect has
     * reached, or how many ticks an effect has run.
     */
    public byte            effectStep;
    /**
     * Index in allies that a kind 2 support spell targets; for heals, performAttack treats 2 as
     * the caster itself.
     */
    public byte            allyTarget;
    /**
     * Hit tallies that boss routines compare with thresholds to start counterattacks; each routine
     * resets them when its move ends.
     */
    public byte            hitCount;
    public byte            heavyHitCount;
    /**
     * Hit count above which kinds 8 and 9 change behaviour; reactTo also checks it on a kind 8
     * attacker.
     */
    public byte            heavyHitLimit = 20;
    public byte            moveTick;
    public boolean         retreating;
    public boolean         fleeing;
    public byte            idleTick;
    /**
     * Step of the kind 10 pair routine: 0 wander or regroup, 1 wind up, 2 move and hold, 3 return
     * to groundY.
     */
    public byte            formationPhase;
    /**
     * Pending step for kind 10: 1 moves 2 px left, 2 moves 2 px right within its lane, and other
     * values stand still. teamIndex 0 uses leftMove and teamIndex 1 uses rightMove.
     */
    public byte            leftMove;
    public byte            rightMove;
    /**
     * Set when the kind 10 pair has regrouped; needed, together with ten hits, for the falling
     * projectile in formationPhase 2.
     */
    public boolean         comboReady;
    /**
     * Ticks of stun left; tickStun holds state 3 while it counts and returns to 0 at the end.
     */
    public byte            stunTimer;
    /**
     * While specialActive is set, updateSpecialAnim plays the motion numbered by specialType until
     * that case clears the flag.
     */
    public boolean         specialActive;
    public boolean         shaking;
    public byte            specialType;
    public byte            shakeTick;
    /**
     * 0 shakes the screen vertically through GameCanvas.screenShakeY, 1 horizontally through
     * screenShakeX.
     */
    public byte            shakeAxis;
    public byte            specialStep;
    /**
     * Airborne ticks counted before gravity pulls an enemy down. Each hit resets the count and
     * sets the limit to 4, or to 6 when an airborne unit is hit by an attacking kind 0 unit.
     */
    public byte            fallDelay;
    public byte            fallDelayLimit = 4;
    /**
     * Set by every hit so reactTo can pick a knockback from the attacker's state; cleared once one
     * is chosen.
     */
    public boolean         pendingSpecial;
    /**
     * Cycles 0 to 9 while an attack overlaps this unit, jittering posX by one pixel left and
     * right.
     */
    public byte            bobTick;
    public boolean         showHeal;
    /**
     * Pixels the heal number has risen; drawHealNumber hides it once this passes 20.
     */
    public byte            healRise;
    /**
     * Amount drawHealNumber shows; it is shown even when the target had no hp left and received
     * nothing.
     */
    public int             healAmount;
    // each entry: [0] = 0 free, 1 normal hit, 2 critical hit; [1] = rise offset
    public byte[][]        damageNumbers = new byte[10][2];
    /**
     * Damage value shown by the damageNumbers slot with the same index.
     */
    public int[]           damageValues = new int[10];
    /**
     * Armed when any live opponent is on frame 1 of an attack state or an effect sprite overlaps.
     * A hit is applied only while it is set, and applying one clears it, so one swing deals one
     * hit. Boss routines also read it to count hits.
     */
    public boolean         awaitingHit;
    /**
     * Kept so computeDamage can be called several times for one hit with the same result.
     */
    public byte            critRoll;
    public int             damageRoll;
    /**
     * Ticks spent in the current death phase.
     */
    public byte            deathTick;
    /**
     * Bar draws since the last regeneration step.
     */
    public byte            hpRegenTick;
    public byte            mpRegenTick;
    /**
     * Source for every randomInt roll of this unit.
     */
    public Random          random = new Random();
    /**
     * Running totals of item stats 1 and 0, added back onto defense and critRate after each
     * recalcStats.
     */
    public int             defenseBonus;
    public int             critBonus;
    /**
     * Starts the banner in drawLevelUp, which clears the flag after 21 draws.
     */
    public boolean         levelUp;
    public byte            levelUpTick;

    /**
     * Places the unit, copies its tuning values and takes its current y as the ground line. Kinds
     * 0 to 2 also get their attack frame tables, MP costs, skill slots, bag and equipment, then
     * base stats or replayed level-ups. Other kinds keep all stats at zero until setStats is
     * called.
     */
    public BattleUnit(String name, Image image, int posX, int posY, int level, byte kind, byte speed,
                      byte cooldownLimit, int attackRange, int sightRange, Bomb bomb, byte teamIndex) {
        super(name, image);
        this.visible = true;
        this.posX = posX;
        this.posY = posY;
        this.level = level;
        this.kind = kind;
        this.speed = speed;
        this.cooldownLimit = cooldownLimit;
        this.attackRange = attackRange;
        this.sightRange = sightRange;
        this.bomb_boss = bomb;
        this.teamIndex = teamIndex;
        this.groundY = this.posY;

        // Each inner array lists the states playFrames steps through for that attackType; for kind
        // 0, attackType 1 plays 20, 11, 16, 13 and 12 in turn.
        if (this.kind == 0) {
            attackFrames = new byte[][]{{35}, {20, 11, 16, 13, 12}, {22, 6, 8, 6, 7, 21, 14, 10},
                    {34, 34, 18, 19, 18, 19, 18, 19, 31}, {22, 21, 8, 9, 6, 7, 8, 14, 20, 12}};
            attackCosts = new byte[]{0, 2, 2};
            expReward = 500;
        }
        if (this.kind == 1) {
            attackFrames = new byte[][]{{7, 7, 7}, {8, 10, 11}, {12, 13, 14}, {8, 10, 11}, {8, 9, 9, 9, 9, 9, 11},
                    {12, 13, 14}, {8, 10, 11}, {7, 7, 7, 8, 9, 9, 9, 9, 9, 11, 12, 13, 14}};
            attackCosts = new byte[]{6, 8, 8, 12, 16, 14, 22};
        }
        if (this.kind == 2) {
            attackFrames = new byte[][]{{10}, {7, 10}, {7, 10}, {8, 10}, {7, 8, 10}, {7, 8, 10}, {7, 9, 10},
                    {7, 9, 10}, {7, 9, 10}, {8, 9, 10}};
            attackCosts = new byte[]{10, 10, 12, 20, 18, 18, 20, 16, 32};
        }

        // Party members start with empty skill slots (-1); only kind 0 gets skills 0, 1 and 2
        // preset.
        if (this.kind < 3) {
            skillSlots = new byte[3];
            skillSlots[0] = -1;
            skillSlots[1] = -1;
            skillSlots[2] = -1;
            if (this.kind == 0) {
                skillSlots[0] = 0;
                skillSlots[1] = 1;
                skillSlots[2] = 2;
            }
            bagItems = new Unit[6];
            equipSlots = new Unit[this.kind == 0 || this.kind == 1 ? 4 : 2];

            // gainExpTo calls initStats itself and then replays each level, so returning here
            // keeps initStats below from resetting the levelled stats.
            if (this.level > 1) {
                gainExpTo(this.level);
                return;
            }
            initStats();
        }
    }

    /**
     * Paints the unit at its camera-relative position; once the unit is dead only the heal number
     * is drawn. The drawing order gives the layering: shadow, body, hit effect, kind 0 particle,
     * active bomb_boss effect, hit spark, then damage numbers on top.
     */
    public final void draw(Graphics g, TileMap world, Bomb bomb, Image[] digits, Bomb particle, Bomb boss, Image image) {

        if (this.bomb_boss == null && particle != null) this.bomb_boss = particle;

        // While held, everything below groundY + 64 is clipped; drawNumber later resets the clip
        // to the full screen.
        if (this.hasEffect) g.setClip(0, 0, GameCanvas.screenWidth, this.groundY + 64);
        if (!this.dead) {

            g.setColor(75, 77, 82);
            // The shadow is an ellipse at hit box 0 when that box is wider than 5 px. Otherwise
            // kind 0 gets one under its feet that shifts and narrows as it rises: 30 px above
            // groundY moves it 5 px right and makes it 10 px narrower.
            if (this.hitWidth(0) > 5) {
                g.fillArc(this.hitX(0) - world.cameraX, this.hitY(0) - world.cameraY, this.hitWidth(0), this.hitHeight(0), 0, 360);
            } else if (this.kind == 0) {
                g.fillArc(this.posX - world.cameraX - 10 + (groundY - posY) / 6, groundY - world.cameraY + this.hitHeight(2) - 6,
                        spriteWidth() / 2 - (groundY - posY) / 3, 8, 0, 360);
            }

            this.setFrame(this.state);
            this.paintAt(g, this.posX - world.cameraX, (this.posY - world.cameraY) + this.shakeY, image);

            if (this.showEffect && bomb != null) {
                // effectType 3 keeps the position a kind 4 attacker stored and shows effect frame
                // 3; any other type follows the unit.
                if (this.effectType == 3) {
                    bomb.frame = this.effectType;
                } else {
                    this.effectX = this.posX;
                    this.effectY = this.posY;
                }
                bomb.draw(g, world, this.effectX, this.effectY, true);
            }

            // Kind 0's particle overlay uses the same frame index as its body state.
            if (particle != null && this.kind == 0) {
                particle.frame = this.state;
                particle.draw(g, world, this.posX, this.posY, true);
            }

            if (this.bomb_boss != null && this.engaged) {
                this.bomb_boss.draw(g, world, this.targetX, this.targetY, true);
            }

            // The spark shows while this unit is in state 3, or for kinds above 7 in any state;
            // party members get it 12 px further left.
            if (boss != null && this.showHit && (this.state == 3 || kind > 7)) {
                if (kind > 2) {
                    boss.draw(g, world, this.posX, this.posY, true);
                } else {
                    boss.draw(g, world, this.posX - 12, this.posY, true);
                }
            }
            if (digits != null) {
                this.drawDamageNumbers(g, digits, world);
            }
        }

        if (this.showHeal) {
            // digits must not be null while a heal is showing, since index 2 is read without a
            // check; this draws even for a dead unit.
            this.drawHealNumber(g, digits[2], world);
        }
    }

    /**
     * One game tick for this unit. It advances animations, runs the AI for its kind, plays queued
     * combos and attack frames, and ticks buffs. Then it resolves incoming hits and death
     * handling. Arrays are indexed directly, so opponents[0] must exist, and boss kinds need the
     * allies their routines index.
     */
    public final void updateTurn(BattleUnit[] opponents, BattleUnit[] allies,
                                 Bomb bomb, Bomb particle, Bomb boss, TileMap world) {

        // Kind 9 keeps running this block after dead is set.
        if (!this.dead || this.kind == 9) {

            if (!this.invulnerable) {

                // Skipped while invulnerable, which freezes a held or grabbed unit in place.
                if (particle != null) particle.advance();
                this.nextFrame();
                if (this.bomb_boss != null && this.engaged) {
                    this.bomb_boss.advance();
                }

                if (this.kind != 0) {

                    // Kinds 1 to 7 use the generic chooseAttack and keepDistance; kinds 1 and 2
                    // then animate whichever skill effect is running.
                    if (this.kind < 8) {
                        this.chooseAttack(opponents, this.attackRange, this.cooldownLimit, world, allies);
                        this.keepDistance(opponents, this.sightRange, allies, this.attackRange, world);
                    }
                    if (this.kind == 1 && opponents != null && world != null) {
                        this.performSpecial(opponents, world);
                    }
                    if (this.kind == 2 && opponents != null && world != null) {
                        this.performAttack(opponents, allies, world);
                    }
                    // Each boss kind sets dead as soon as hp reaches 0; kind 10 is also moved to x
                    // 300.
                    if (this.kind == 8) {
                        if (this.hp > 0) {
                            this.updateRetreat(opponents, this.attackRange, world);
                        } else {
                            this.dead = true;
                        }
                    }
                    if (this.kind == 9) {
                        if (this.hp > 0) {
                            this.updateSurround(opponents, world, allies);
                        } else {
                            this.dead = true;
                        }
                    }
                    if (this.kind == 10) {
                        if (this.hp > 0) {
                            this.updateFormation(opponents, allies);
                        } else {
                            this.dead = true;
                            this.posX = 300;
                        }
                    }
                    if (this.kind == 11) {
                        if (this.hp > 0) {
                            this.updateCharge(opponents, world);
                        } else {
                            this.dead = true;
                        }
                    }
                } else {
                    this.updateMovement(opponents, world);
                }

                this.updateSequence();
                // Only party units have buffs.
                if (kind < 3) this.updateBuffs();
            }

            if (bomb != null && this.showEffect) {
                bomb.advance();
                if (bomb.isAtEnd()) {
                    this.showEffect = false;
                }
            }

            if (boss != null && this.showHit) {
                boss.advance();
                if (boss.isAtEnd()) {
                    this.showHit = false;
                }
            }

            // Party units stop here while invulnerable or while GameCanvas.battleTurn is nonzero,
            // unless the first opponent is kind 8, so they take no hits and skip death handling
            // then. chooseAttack sets battleTurn when an ultimate starts.
            if ((this.kind < 3 && this.invulnerable && opponents[0].kind != 8) ||
                    (this.kind < 3 && GameCanvas.battleTurn != 0 && opponents[0].kind != 8)) {
                return;
            }

            if (!this.isDead()) {
                this.resolveAttacks(opponents, bomb, allies, world);
            }
        }

        // Kinds below 8 play their death sequence here; bosses other than kind 10 advance their
        // shockwave or grab through updateKnockback while engaged.
        if (this.kind < 8) {
            this.updateRespawn(opponents);
        } else if (this.engaged && kind != 10) {
            // The earlier advance in this method is skipped while invulnerable, so the effect is
            // advanced here instead.
            if (this.invulnerable) {
                this.bomb_boss.advance();
            }
            this.updateKnockback(opponents);
        }

        // updateCharge does not run while kind 11 is invulnerable, so its falling projectiles
        // (frame 4, and frame 2 then 3) keep dropping 8 px per tick here until they pass 30 px
        // below the first opponent's groundY.
        if (this.kind == 11 && this.invulnerable) {
            if (this.bomb_boss.frame == 4 && engaged) {
                targetY += 8;
                if (targetY > opponents[0].groundY + 30) engaged = false;
            }
            if (this.bomb_boss.frame == 2 && engaged && bomb_boss.isAtEnd()) this.bomb_boss.frame = 3;

            if (this.bomb_boss.frame == 3 && engaged) {
                targetY += 8;
                if (targetY > opponents[0].groundY + 30) {
                    engaged = false;
                    this.state = 0;
                    hitCount = 0;
                }
            }
        }
    }

    /**
     * True on the final frame of the current state's animation; routines use this to chain or end
     * animations once per cycle.
     */
    public final boolean isAtLastFrame() {

        if (this.frameTime == this.frameCount() - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call fills the next empty combo slot with states 6, 7, 9 and 33 in turn; once four are
     * queued, further calls set the fifth slot to 14. Calls are ignored while a skill attack runs.
     * Three quick calls give 6, 7, 9, 0, 0.
     */
    public final void queueCombo() {

        if (this.isAttacking) {
            return;
        }

        if (this.comboStates[0] == 0) {
            this.comboStates[0] = 6;
        } else if (this.comboStates[0] != 0 && this.comboStates[1] == 0) {
            this.comboStates[1] = 7;
        } else if (this.comboStates[1] != 0 && this.comboStates[2] == 0) {
            this.comboStates[2] = 9;
        } else if (this.comboStates[2] != 0 && this.comboStates[3] == 0) {
            this.comboStates[3] = 33;
        } else if (this.comboStates[3] != 0) {
            this.comboStates[4] = 14;
        }
    }

    /**
     * Plays the queued combo one state per animation cycle. When a state reaches its last frame
     * the index moves on, and reaching an empty slot clears the queue and returns to idle; 6, 7,
     * 0, 0, 0 plays 6, then 7, then resets. After that, kinds 0 to 2 and 8 run playFrames on their
     * current attack list.
     */
    private void updateSequence() {

        if (this.comboStates[this.comboIndex] != 0) {

            // Being hit (state 3) cancels the whole combo.
            if (this.state == 3) {
                for (byte i = 0; i < this.comboStates.length; ++i) {
                    this.comboStates[i] = 0;
                }

                this.state = 0;
                this.comboIndex = 0;
            }

            this.state = this.comboStates[this.comboIndex];

            if (this.isAtLastFrame()) {
                // The last slot is cleared so the emptiness check below sees zero and resets.
                if (this.comboIndex == this.comboStates.length - 1) {
                    this.comboStates[this.comboIndex] = 0;
                }

                if (this.comboIndex < this.comboStates.length - 1) {
                    ++this.comboIndex;
                }

                if (this.comboStates[this.comboIndex] == 0) {
                    for (byte i = 0; i < this.comboStates.length; ++i) {
                        this.comboStates[i] = 0;
                    }

                    this.state = 0;
                    this.comboIndex = 0;
                }
            }
        }

        switch (this.kind) {
            case 0:
            case 1:
            case 2:
                this.playFrames(this.attackFrames[this.attackType]);
                break;
            case 8:
                this.playFrames(this.attackFrames_idle);
                break;
            default:
                return;
        }
    }

    /**
     * Steps through animationData while isAttacking and no combo is queued. From state 0, 1 or 2
     * it starts the entry at sequenceStep, and each time an entry's animation reaches its last
     * frame the next entry begins. After the final entry the attack ends; a hit (state 3) aborts
     * it.
     */
    private void playFrames(byte[] animationData) {

        if (this.isAttacking && this.state == 3) {
            this.isAttacking = false;
            this.sequenceStep = 0;
        }

        if (this.isAttacking && this.comboStates[0] == 0) {

            if (this.state == 0 || this.state == 1 || this.state == 2) {
                this.state = animationData[this.sequenceStep];
            } else if (this.isAtLastFrame()) {
                if (this.sequenceStep < animationData.length - 1) {
                    ++this.sequenceStep;
                    this.state = animationData[this.sequenceStep];
                } else {

                    // Ending in the air sets falling so applyGravity brings the unit down; kind 0
                    // then uses state 17.
                    if (this.posY < this.groundY) {
                        this.falling = true;
                    }
                    this.isAttacking = false;
                    this.sequenceStep = 0;

                    if (this.kind == 0 && this.falling) {
                        this.state = 17;
                    } else {
                        this.state = 0;
                    }
                }
            }
        }
    }

    /**
     * Decides when a unit of kind 1 to 7 attacks. attackCounter counts up, and when it equals
     * limit with a target in reach and the unit in state 0, 1 or 2, the kind picks an attack state
     * or a skill. A chosen skill sets isAttacking, pays its MP and bumps comboCount, and
     * playFrames then runs its frames. Basic attack states return to idle once their animation
     * ends.
     */
    private void chooseAttack(BattleUnit[] opponents, int range, int limit,
                              TileMap world, BattleUnit[] allies) {

        int reach = range;
        // Kinds 4 and 7 switch to a 10 px reach when an opponent is within 15 px; comparing reach
        // with range later chooses the close attack (state 4) over the ranged one (state 8).
        if ((kind == 4 || kind == 7) && findTargetInRange(opponents, 15) != -1) reach = 10;

        // Kind 1 aims at the first opponent in sorted order, or the second when the first is
        // fleeing or has no hp left.
        if (kind == 1) {
            if (opponents[sortByPosition(opponents)[0]].fleeing || opponents[sortByPosition(opponents)[0]].hp <= 0)
                targetIndex = sortByPosition(opponents)[1];
            else targetIndex = sortByPosition(opponents)[0];
        }

        // Kind 3 counts every tick and holds at limit; other kinds count only while a target is in
        // reach and no effect is running.
        if (kind == 3) {
            if (this.attackCounter >= limit) {
                this.attackCounter = (byte) limit;
            } else this.attackCounter++;
        } else if (findTargetInRange(opponents, reach) != -1 && this.attackCounter < limit && !engaged) this.attackCounter++;

        // The gate tests == limit, so a counter already past limit waits for the wrap below.
        if (findTargetInRange(opponents, reach) != -1 && this.attackCounter == limit
                && (this.state == 0 || this.state == 1 || this.state == 2)) {

            // Kind 6 attacks by starting its own jump, updateSpecialAnim case 6.
            if (kind == 6) {
                this.specialActive = true;
                this.specialType = 6;
            } else if (kind == 4 || kind == 7) {
                if (kind == 7) {
                    if (reach == range) this.state = 8;
                    else this.state = 4;
                }
                if (kind == 4) {
                    if (reach == range) {
                        this.state = 8;
                        if (countTargetsInRange(opponents, reach) != 0) {
                            // Uses entry count-1 of the sorted order. With the descending order
                            // used for kinds above 2, and every sorted opponent alive and in
                            // reach, that is the in-reach opponent with the smallest x. The effect
                            // position is written every tick of the attack, but effectType and
                            // showEffect only while frameTime is below 4.
                            targetIndex = sortByPosition(opponents)[countTargetsInRange(opponents, reach) - 1];
                            if (this.frameTime < 4) {
                                opponents[sortByPosition(opponents)[countTargetsInRange(opponents, reach) - 1]].effectType = 3;
                                opponents[sortByPosition(opponents)[countTargetsInRange(opponents, reach) - 1]].showEffect = true;
                            }
                            opponents[sortByPosition(opponents)[countTargetsInRange(opponents, reach) - 1]].effectX =
                                    opponents[sortByPosition(opponents)[countTargetsInRange(opponents, reach) - 1]].posX - 4;
                            opponents[sortByPosition(opponents)[countTargetsInRange(opponents, reach) - 1]].effectY =
                                    opponents[sortByPosition(opponents)[countTargetsInRange(opponents, reach) - 1]].posY + 18;
                        }
                    } else this.state = 4;
                }
            } else if (kind == 1) {
                // highest skill index available at this level
                byte maxSkill = 6;
                // One more skill opens every 4 levels, capped at 6; level 4 gives 1 and level
                // 28 or more keeps 6.
                if (this.level / 4 < 7) maxSkill = (byte) (this.level / 4);

                // Kind 1 strategy by aiMode: 0 basic attacks only; 1 a random unlocked skill on
                // every fifth trigger; 2 a random unlocked skill each time; 3 a random equipped
                // slot. Modes 2 and 3 first cast the ultimate when comboCount is 10 and battleTurn
                // is 0.
                switch (this.aiMode) {

                    case 0:
                        this.state = 6;
                        break;

                    case 1:
                        this.castDelay++;
                        // If the skill can't be paid for, the counter still resets and no attack
                        // starts this cycle.
                        if (this.castDelay > 4 && !engaged) {
                            this.castDelay = 0;
                            this.attackType = (byte) this.randomInt(0, maxSkill);

                            if (this.mp >= this.attackCosts[this.attackType]) {
                                this.isAttacking = true;
                                this.mp -= this.attackCosts[this.attackType];
                                this.comboCount++;
                            }

                            this.attackCounter = 0;
                        } else this.state = 6;

                        // Falls back to the basic attack state when nothing else took over.
                        if (this.state == 0 || this.state == 1) this.state = 6;
                        break;

                    case 2:
                        // The ultimate sets GameCanvas.battleTurn (2 here, 3 for kind 2), which
                        // halts party hit handling in updateTurn while nonzero, and restarts
                        // GameCanvas.animTimer.
                        if (this.comboCount >= 10 && GameCanvas.battleTurn == 0) {
                            this.isAttacking = true;
                            this.attackType = 7;
                            this.comboCount = 0;
                            GameCanvas.battleTurn = 2;
                            GameCanvas.animTimer = 0;
                            this.attackCounter = 0;
                        } else {
                            this.attackType = (byte) this.randomInt(0, maxSkill);

                            if (this.mp >= this.attackCosts[this.attackType] && !engaged) {
                                isAttacking = true;
                                this.mp -= this.attackCosts[this.attackType];
                                this.comboCount++;
                                this.attackCounter = 0;
                            } else this.state = 6;
                        }

                        if (this.state == 0 || this.state == 1) this.state = 6;
                        break;

                    case 3: {
                        if (this.comboCount >= 10 && GameCanvas.battleTurn == 0) {
                            this.isAttacking = true;
                            this.attackType = 7;
                            this.comboCount = 0;
                            GameCanvas.battleTurn = 2;
                            GameCanvas.animTimer = 0;
                            this.attackCounter = 0;
                            break;
                        }

                        // A slot holding -1, a skill costing more MP than is left, or a running
                        // effect all fall back to the basic attack state 6.
                        byte slot = (byte) this.randomInt(0, 2);

                        if (this.skillSlots[slot] != -1 && this.mp >= this.attackCosts[this.skillSlots[slot]] && !engaged) {
                            attackType = this.skillSlots[slot];
                            this.isAttacking = true;
                            this.mp -= this.attackCosts[this.attackType];
                            this.comboCount++;
                            this.attackCounter = 0;
                            break;
                        }
                        state = 6;
                        break;
                    }
                    default:
                        break;
                }

            } else if (kind == 2) {

                // Kind 2 strategy by aiMode: 0 basic attack only with a target within 30 px; 1
                // heals first, otherwise buffs; 2 a random attack spell limited by level; 3
                // equipped slots, preferring a heal when an ally is hurt.
                switch (this.aiMode) {

                    case 0:
                        if (findTargetInRange(opponents, 30) != -1) this.state = 6;
                        break;

                    case 1: {
                        // counts allies in a row that do not need healing
                        byte healthyCount = 0;

                        for (byte i = 0; i < 3; i++) {

                            healthyCount++;

                            // Hurt means below three quarters of maxHp, e.g. under 90 of 120. Each
                            // hurt ally resets healthyCount, so the last hurt index wins, and the
                            // count after the loop exceeds 2 only when none of the three is hurt.
                            if (allies[i].hp < allies[i].maxHp * 3 / 4) {

                                // The ultimate heal returns at once, skipping the resets at the
                                // end of this method for this tick.
                                if (this.comboCount >= 10 && GameCanvas.battleTurn == 0) {
                                    this.isAttacking = true;
                                    this.attackType = 9;
                                    this.comboCount = 0;
                                    GameCanvas.battleTurn = 3;
                                    GameCanvas.animTimer = 0;
                                    this.attackCounter = 0;
                                    return;
                                }

                                this.attackType = 0;
                                // Above level 12 the 40% heal (type 3) replaces the 20% heal (type
                                // 0).
                                if (level > 12) this.attackType = 3;

                                this.allyTarget = i;
                                healthyCount = 0;
                            }
                        }

                        // With no one hurt, it casts an attack buff (type 1) above level 6 or a
                        // defense buff (type 4) above level 15 on ally 0 or 1. At level 6 or
                        // below, attackType keeps its previous value.
                        if (healthyCount > 2) {
                            if (this.level > 6) {
                                this.attackType = 1;
                            }
                            if (this.level > 15) {
                                this.attackType = 4;
                            }
                            this.allyTarget = (byte) this.randomInt(0, 1);
                        }

                        if (this.mp >= this.attackCosts[this.attackType]) {
                            this.isAttacking = true;
                            this.mp -= this.attackCosts[this.attackType];
                            this.comboCount++;
                            this.attackCounter = 0;
                        }
                        break;
                    }

                    case 2:
                        // attackType 2 comes up half the time, 6 and 8 a quarter each.
                        switch (this.randomInt(0, 3)) {
                            case 0:
                                this.attackType = 2;
                                break;
                            case 1:
                                this.attackType = 2;
                                break;
                            case 2:
                                this.attackType = 6;
                                break;
                            case 3:
                                this.attackType = 8;
                                break;
                            default:
                                break;
                        }
                        // A spell is cast only if its index is below level / 3: type 2 needs level
                        // 9, type 6 level 21 and type 8 level 27.
                        if (this.attackType < this.level / 3 && this.mp >= this.attackCosts[this.attackType]) {
                            this.isAttacking = true;
                            this.mp -= this.attackCosts[this.attackType];
                            this.comboCount++;
                            this.attackCounter = 0;
                        }
                        break;

                    case 3: {
                        if (this.comboCount >= 10 && GameCanvas.battleTurn == 0) {
                            this.isAttacking = true;
                            this.attackType = 9;
                            this.comboCount = 0;
                            GameCanvas.battleTurn = 3;
                            GameCanvas.animTimer = 0;
                            this.attackCounter = 0;
                            break;
                        }

                        boolean hasHeal = false;
                        byte healSlot = 0;
                        byte slot = (byte) this.randomInt(0, 2);

                        // The heal slot is the last slot holding skill 0 or 3. When any ally is
                        // below three quarters of maxHp, the last such ally becomes the target and
                        // the heal slot replaces the random one.
                        for (byte i = 0; i < 3; i++) {
                            if (skillSlots[i] == 0 || skillSlots[i] == 3) {
                                hasHeal = true;
                                healSlot = i;
                            }
                        }
                        if (hasHeal) {
                            for (byte i = 0; i < 3; i++) {
                                if (allies[i].hp < allies[i].maxHp * 3 / 4) {
                                    allyTarget = i;
                                    slot = healSlot;
                                }
                            }
                        }

                        if (skillSlots[slot] != -1 && this.mp >= this.attackCosts[skillSlots[slot]]) {
                            attackType = this.skillSlots[slot];
                            isAttacking = true;
                            this.mp -= this.attackCosts[this.attackType];
                            this.comboCount++;
                            this.attackCounter = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Kinds 3 and 5 use the melee state 4.
                this.state = 4;
            }
        }

        if (this.attackCounter > limit) this.attackCounter = 0;

        // When a basic attack reaches its last frame the unit returns to idle and the cooldown
        // restarts; for kinds 1 and 2 this covers state 6 only while no skill sequence is running.
        if (isAtLastFrame() && ((kind == 2 && this.state == 6 && !this.isAttacking)
                || this.state == 4 && (kind > 2) || this.state == 8 && (kind > 2) || kind == 1 && this.state == 6 && !this.isAttacking)) {
            this.state = 0;
            this.attackCounter = 0;
        }

        if (this.comboCount > 10) this.comboCount = 10;
    }

    /**
     * Walks the unit toward its opponents when one is within sight, none touches it or is within
     * attack distance, and no same-kind unit blocks it. Enemies step left, and party members step
     * right only while they stay left of allies[0]. Enemies left of the frontmost opponent minus
     * 10 px are nudged right, and party members are kept at x 0 or more.
     */
    private void keepDistance(BattleUnit[] opponents, int sight, BattleUnit[] allies,
                              int distance, TileMap world) {

        if (findTargetInRange(opponents, sight) != -1 && findTargetInRange(opponents, 0) == -1
                && !hasTargetAhead(allies, 0) && findTargetInRange(opponents, distance) == -1) {
            if (this.state == 1 || this.state == 0 || this.state == 2) {
                this.state = 1;
                if (kind > 2) this.posX -= this.speed + this.extraOffset;
                else {
                    if (this.posX + this.spriteWidth() < allies[0].posX) this.posX += this.speed + this.extraOffset;
                    else this.state = 0;
                }
            }
        } else if (this.state == 1) this.state = 0;

        // Party units in aiMode 1 back off (state 2) while they overlap the first of their
        // allies.
        if ((this.state == 1 || this.state == 0 || this.state == 2) && kind < 3 && this.aiMode == 1
                && this.posX + this.spriteWidth() > allies[0].posX) {
            this.state = 2;
            this.posX -= this.speed + this.extraOffset;
        }

        if (kind > 2 && this.posX < opponents[findFrontmost(opponents)].posX - 10) this.posX += this.speed + this.extraOffset;
        if ((kind == 1 || kind == 2) && this.posX < 0) this.posX = 0;
    }

    /**
     * Runs the effect of the kind 2 spell in attackType. On the last frame of casting state 10 it
     * sets engaged, the effect frame and the target. When bomb_boss reaches its end it applies the
     * result and rewinds the effect. Damage spells only place the effect; opponents take the hit
     * in their own resolveAttacks through findWeakTarget.
     */
    private void performAttack(BattleUnit[] opponents, BattleUnit[] allies, TileMap world) {
        switch (attackType) {
            case 0:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    targetX = allies[allyTarget].posX;
                    targetY = allies[allyTarget].posY;
                    // A self heal (index 2) centres the effect on the caster; targetY is the
                    // caster's y whichever ally is healed.
                    if (allyTarget == 2) {
                        targetX = posX;
                    }
                    targetY = posY;
                    bomb_boss.frame = 0;
                }
                if (bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    if (allyTarget != 2) {
                        allies[allyTarget].showHeal = true;
                        // Heals 20% of the target's maxHp, e.g. 32 for 160. The number shows even
                        // on a fallen ally, but hp rises only if it is above 0, and drawHpBar
                        // trims any overheal.
                        allies[allyTarget].healAmount = allies[allyTarget].maxHp * 20 / 100;
                        if (allies[allyTarget].hp > 0) {
                            allies[allyTarget].hp += allies[allyTarget].maxHp * 20 / 100;
                        }
                    } else {
                        showHeal = true;
                        healAmount = maxHp * 20 / 100;
                        hp += maxHp * 20 / 100;
                    }
                    bomb_boss.frameTime = 0;
                }
                return;
            case 1:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    bomb_boss.frame = 1;
                }
                // Buff effects follow the ally every tick. The buff is half the ally's current
                // attack and is applied only if none is active.
                targetX = allies[allyTarget].posX;
                targetY = allies[allyTarget].posY;
                if (bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    if (allies[allyTarget].attackBuff == 0) {
                        allies[allyTarget].attackBuff = allies[allyTarget].attack / 2;
                    }
                    bomb_boss.frameTime = 0;
                }
                return;
            case 2:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    // Targets the first sorted opponent, or the second when the first is fleeing.
                    if (opponents[sortByPosition(opponents)[0]].fleeing) {
                        targetX = opponents[sortByPosition(opponents)[1]].posX;
                        targetY = opponents[sortByPosition(opponents)[1]].posY;
                    } else {
                        targetX = opponents[sortByPosition(opponents)[0]].posX;
                        targetY = opponents[sortByPosition(opponents)[0]].posY;
                    }
                    bomb_boss.frame = 2;
                }
                if (bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    bomb_boss.frameTime = 0;
                }
                return;
            case 3:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    targetX = allies[allyTarget].posX;
                    targetY = allies[allyTarget].posY;
                    if (allyTarget == 2) {
                        targetX = posX;
                    }
                    targetY = posY;
                    bomb_boss.frame = 0;
                }
                if (bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    if (allyTarget != 2) {
                        allies[allyTarget].showHeal = true;
                        allies[allyTarget].healAmount = allies[allyTarget].maxHp * 40 / 100;
                        if (allies[allyTarget].hp > 0) {
                            allies[allyTarget].hp += allies[allyTarget].maxHp * 40 / 100;
                        }
                    } else {
                        showHeal = true;
                        healAmount = maxHp * 40 / 100;
                        hp += maxHp * 40 / 100;
                    }
                    bomb_boss.frameTime = 0;
                }
                return;
            case 4:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    bomb_boss.frame = 1;
                }
                targetX = allies[allyTarget].posX;
                targetY = allies[allyTarget].posY;
                if (bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    if (allies[allyTarget].defenseBuff == 0) {
                        allies[allyTarget].defenseBuff = allies[allyTarget].defense / 2;
                    }
                    bomb_boss.frameTime = 0;
                }
                return;
            case 5:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    if (opponents[sortByPosition(opponents)[0]].fleeing) {
                        targetX = opponents[sortByPosition(opponents)[1]].posX;
                        targetY = opponents[sortByPosition(opponents)[1]].groundY;
                    } else {
                        targetX = opponents[sortByPosition(opponents)[0]].posX;
                        targetY = opponents[sortByPosition(opponents)[0]].groundY;
                    }
                    bomb_boss.frame = 3;
                } else if (bomb_boss.frame == 3 && bomb_boss.isAtEnd()) {
                    bomb_boss.frame = 4;
                } else if (bomb_boss.frame == 4 && effectStep < 50) {
                    if (effectStep == 0) {
                        opponents[sortByPosition(opponents)[0]].invulnerable = true;
                    }
                    effectStep++;
                } else if (bomb_boss.frame == 4 && effectStep == 50) {
                    bomb_boss.frame = 5;
                    effectStep = 0;
                    for (byte i = 0; i < opponents.length; i++) {
                        opponents[i].invulnerable = false;
                    }
                } else if (bomb_boss.frame == 5 && bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    bomb_boss.frameTime = 0;
                }
                // Boss opponents (kinds above 7) cut the hold short by jumping effectStep to 50.
                if (bomb_boss.frame == 4 && opponents[sortByPosition(opponents)[0]].kind > 7) {
                    effectStep = 50;
                }
                return;
            case 6:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    if (opponents[sortByPosition(opponents)[0]].fleeing) {
                        targetX = opponents[sortByPosition(opponents)[1]].posX;
                        targetY = opponents[sortByPosition(opponents)[1]].posY;
                    } else {
                        targetX = opponents[sortByPosition(opponents)[0]].posX;
                        targetY = opponents[sortByPosition(opponents)[0]].posY;
                    }
                    bomb_boss.frame = 6;
                }
                if (bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    bomb_boss.frameTime = 0;
                }
                return;
            case 7:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    targetX = allies[allyTarget].posX;
                    targetY = allies[allyTarget].posY;
                    bomb_boss.frame = 7;
                }
                if (bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    // Passes a fifth of the caster's MP to the ally: 50 MP gives 10 and leaves 40.
                    allies[allyTarget].mp += mp / 5;
                    mp -= mp / 5;
                    bomb_boss.frameTime = 0;
                }
                return;
            case 8:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    if (opponents[sortByPosition(opponents)[0]].fleeing) {
                        targetX = opponents[sortByPosition(opponents)[1]].posX;
                        targetY = opponents[sortByPosition(opponents)[1]].posY;
                    } else {
                        targetX = opponents[sortByPosition(opponents)[0]].posX;
                        targetY = opponents[sortByPosition(opponents)[0]].posY;
                    }
                    bomb_boss.frame = 8;
                }
                if (bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    bomb_boss.frameTime = 0;
                }
                return;
            case 9:
                if (state == 10 && isAtLastFrame()) {
                    engaged = true;
                    // The ultimate is placed relative to the camera's left edge on the ground line
                    // of allies[0], and heals every ally by 40% of its own maxHp.
                    targetX = spriteWidth() / 2 + world.cameraX;
                    targetY = allies[0].groundY;
                    bomb_boss.frame = 9;
                }
                if (bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    for (byte i = 0; i < allies.length; i++) {
                        allies[i].showHeal = true;
                        allies[i].healAmount = allies[i].maxHp * 40 / 100;
                        if (allies[i].hp > 0) {
                            allies[i].hp += allies[i].maxHp * 40 / 100;
                        }
                    }
                    bomb_boss.frameTime = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs the effect of the kind 1 skill in attackType. A casting state (10 or 12) starts it, and
     * it ends when its final effect frame finishes. Hits land through the opponents' own
     * findWeakTarget checks, and several cases chain across opponents in sorted order using
     * effectStep.
     */
    private void performSpecial(BattleUnit[] opponents, TileMap world) {
        switch (attackType) {
            case 1:
                if (state == 10 && frameTime == 1) {
                    engaged = true;
                    bomb_boss.frame = 4;
                    targetX = posX;
                    targetY = posY;
                    effectStep = 0;
                }
                // Case 1 flies right 30 px per tick. Once past the screen's right edge it becomes
                // impact frame 9 on the first target, and at the end of each impact it hops to the
                // next sorted opponent, 6 px right of it. With three opponents it hits sorted 0, 1
                // and 2 in turn.
                if (bomb_boss.frame == 4 && engaged) {
                    targetX += 30;
                }
                if (targetX + bomb_boss.frameTime > GameCanvas.screenWidth + world.cameraX && bomb_boss.frame != 9 && engaged) {
                    bomb_boss.frame = 9;
                    if (opponents[sortByPosition(opponents)[0]].fleeing) {
                        targetX = opponents[sortByPosition(opponents)[1]].posX;
                        if (effectStep == 0) {
                            effectStep = 1;
                        }
                    } else {
                        targetX = opponents[sortByPosition(opponents)[0]].posX;
                    }
                }
                if (bomb_boss.frame == 9 && bomb_boss.isAtEnd() && engaged) {
                    if (effectStep < opponents.length - 1) {
                        effectStep++;
                        targetX = opponents[sortByPosition(opponents)[effectStep]].posX + 6;
                        return;
                    }
                    engaged = false;
                    isAttacking = false;
                    effectStep = 0;
                    bomb_boss.frameTime = 0;
                }
                return;
            case 2:
            case 7: {
                if (state == 12 && !engaged) {
                    engaged = true;
                    bomb_boss.frame = 0;
                    targetX = posX;
                    targetY = posY;
                }
                // Cases 2 and 7 move frame 0, then frame 1, forward 10 px per tick until they
                // reach the target's x. Impact frame 9 then plays 26 px below the caster's y.
                if (bomb_boss.frame == 0 && bomb_boss.isAtEnd() && engaged) {
                    bomb_boss.frame = 1;
                }
                if (bomb_boss.frame == 0 || bomb_boss.frame == 1) {
                    targetX += 10;
                }
                int target = 0;
                if (opponents[sortByPosition(opponents)[0]].fleeing) {
                    target = 1;
                }
                if (bomb_boss.frame == 1 && targetX >= opponents[sortByPosition(opponents)[target]].posX && engaged) {
                    bomb_boss.frame = 9;
                    targetY = posY + 26;
                    bomb_boss.frameTime = 0;
                }
                if (bomb_boss.frame == 9 && bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    effectStep = 0;
                    bomb_boss.frameTime = 0;
                }
                return;
            }
            case 3:
                if (state == 10 && !engaged) {
                    engaged = true;
                    bomb_boss.frame = 7;
                    targetX = posX;
                    targetY = posY;
                    bomb_boss.frameTime = 0;
                }
                // Case 3 charges with frame 7, then frame 8 advances 30 px per tick until it
                // reaches the target and snaps onto it for frame 10.
                if (bomb_boss.frame == 7 && bomb_boss.isAtEnd() && engaged) {
                    bomb_boss.frame = 8;
                }
                if (bomb_boss.frame == 8 && !bomb_boss.isAtEnd() && engaged) {
                    targetX += 30;
                    if (opponents[sortByPosition(opponents)[0]].fleeing) {
                        if (targetX >= opponents[sortByPosition(opponents)[1]].posX) {
                            bomb_boss.frame = 10;
                            targetX = opponents[sortByPosition(opponents)[1]].posX;
                        }
                    } else if (targetX >= opponents[sortByPosition(opponents)[0]].posX) {
                        bomb_boss.frame = 10;
                        targetX = opponents[sortByPosition(opponents)[0]].posX;
                    }
                }
                if (bomb_boss.frame == 10 && bomb_boss.isAtEnd() && engaged) {
                    engaged = false;
                    isAttacking = false;
                    bomb_boss.frameTime = 0;
                }
                return;
            case 5: {
                if (state == 12 && frameTime == 1) {
                    engaged = true;
                    bomb_boss.frame = 2;
                    targetX = posX;
                    targetY = posY;
                    effectStep = 0;
                }
                // Case 5 gives up after 60 ticks without a hit; effectStep stops at 120 so the
                // byte stays in range.
                if (effectStep < 120) {
                    effectStep++;
                }
                if (bomb_boss.frame == 2 && bomb_boss.isAtEnd()) {
                    bomb_boss.frame = 3;
                }
                int target = 0;
                if (opponents[sortByPosition(opponents)[0]].fleeing) {
                    target = 1;
                }
                // Hits only a grounded target whose x is within 50 px ahead.
                if (bomb_boss.frame == 3 && targetX + 50 >= opponents[sortByPosition(opponents)[target]].posX
                        && opponents[sortByPosition(opponents)[target]].posY == opponents[sortByPosition(opponents)[target]].groundY) {
                    bomb_boss.frame = 9;
                    bomb_boss.frameTime = 0;
                    targetX += 50;
                    targetY = posY + 26;
                }
                if (bomb_boss.frame == 9 && bomb_boss.isAtEnd() || effectStep > 60 && bomb_boss.frame != 9) {
                    engaged = false;
                    effectStep = 0;
                    bomb_boss.frameTime = 0;
                }
                return;
            }
            case 6:
                if (state == 10 && frameTime == 1) {
                    attackCounter = 0;
                    engaged = true;
                    bomb_boss.frame = 5;
                    targetX = posX;
                    targetY = posY;
                    effectStep = 0;
                }
                // Case 6 drops a frame 6 strike from just above the screen onto each sorted
                // opponent in turn, 30 px per tick until past its posY, then plays frame 10. After
                // the last opponent it ends and resets attackType to 0.
                if (bomb_boss.frame == 5 && bomb_boss.isAtEnd() && engaged) {
                    bomb_boss.frame = 6;
                    if (opponents[sortByPosition(opponents)[0]].fleeing) {
                        targetX = opponents[sortByPosition(opponents)[1]].posX;
                        if (effectStep == 0) {
                            effectStep = 1;
                        }
                    } else {
                        targetX = opponents[sortByPosition(opponents)[0]].posX;
                    }
                    targetY = -spriteHeight() - 10;
                }
                if (engaged && bomb_boss.frame == 10 && bomb_boss.isAtEnd()) {
                    if (effectStep < opponents.length - 1) {
                        bomb_boss.frame = 6;
                        effectStep++;
                        targetX = opponents[sortByPosition(opponents)[effectStep]].posX;
                        targetY = -spriteHeight() - 10;
                    } else {
                        engaged = false;
                        isAttacking = false;
                        effectStep = 0;
                        bomb_boss.frameTime = 0;
                        attackType = 0;
                    }
                }
                if (bomb_boss.frame == 6 && engaged) {
                    targetY += 30;
                    if (targetY > opponents[sortByPosition(opponents)[effectStep]].posY) {
                        bomb_boss.frame = 10;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Drives boss effects while engaged. Frame 0 is a shockwave that replays 30 px further left
     * until it reaches posX - 116: started at posX - 56 it plays at -56, -86 and -116, and started
     * at posX - 40 it plays four times. Frame 1, for kind 8, is the grab on opponents[0].
     */
    private void updateKnockback(BattleUnit[] opponents) {
        if (bomb_boss.frame == 0) {
            if (bomb_boss.frameTime > 3) {
                // Kind 8's wave rises 16 px after frame 3 and again after frame 11; other kinds
                // shake the screen instead.
                if (kind == 8) {
                    targetY -= 16;
                } else {
                    shaking = true;
                    shakeAxis = 0;
                }
            }
            if (bomb_boss.frameTime > 11 && kind == 8) {
                targetY -= 16;
            }
            // Each replay moves the wave 30 px left and rewinds it; at or past posX - 116 the
            // effect ends, and kind 11's cooldown restarts.
            if (bomb_boss.isAtEnd() && targetX > posX - 56 - 60) {
                if (kind == 8) {
                    targetY = posY + 56;
                }
                targetX -= 30;
                bomb_boss.frameTime = 0;
                return;
            }
            if (bomb_boss.isAtEnd()) {
                engaged = false;
                bomb_boss.frameTime = 0;
                if (kind == 11) {
                    attackCounter = 0;
                }
            }
        } else if (bomb_boss.frame == 1 && kind == 8) {
            // holding the hero
            if (bomb_boss.frameTime < 30) {
                // The held unit is pinned to its ground and shaken 20 px on frames 4 and 5. Frame
                // 7 undoes that and turns on GameCanvas.grabEffect, and frame 30 releases the unit
                // into the thrown motion, specialType 9, 60 px lower.
                targetX = opponents[0].posX - 14;
                targetY = opponents[0].posY + 6;
            }
            if (bomb_boss.frameTime < 3 && opponents[0].posY != opponents[0].groundY) {
                opponents[0].posY = opponents[0].groundY;
            }
            if (bomb_boss.frameTime > 3 && bomb_boss.frameTime < 6) {
                opponents[0].shakeY += 20;
            }
            if (bomb_boss.frameTime == 7) {
                opponents[0].shakeY = 0;
                GameCanvas.grabEffect = true;
            }
            if (bomb_boss.frameTime == 30) {
                GameCanvas.grabEffect = false;
                opponents[0].invulnerable = false;
                opponents[0].specialActive = true;
                opponents[0].specialType = 9;
                opponents[0].posY += 60;
            }
            // When the grab animation ends, the grab flags clear and the held unit is no longer
            // clipped.
            if (bomb_boss.isAtEnd()) {
                GameCanvas.grabActive = false;
                engaged = false;
                bomb_boss.frameTime = 0;
                hasEffect = false;
            }
        }
    }

    /**
     * Kind 8 boss: walks left until an opponent is in range, counts hits and answers them. Hits
     * beyond heavyHitLimit lead to a back-off and a grab of opponents[0]. More than 5 hits taken
     * with an opponent in range lead to a back-off and a shockwave. Otherwise updateAttackTrigger
     * handles normal attacks.
     */
    private void updateRetreat(BattleUnit[] opponents, int range, TileMap world) {
        if (findTargetInRange(opponents, range) == -1 && !engaged && (state == 0 || state == 1)) {
            posX -= speed + extraOffset;
            state = 1;
        }
        if (findTarget(opponents) != -1 && findTargetInRange(opponents, range) != -1 && awaitingHit) {
            hitCount++;
        }
        if (findTarget(opponents) != -1 && awaitingHit) {
            heavyHitCount++;
        }
        // Past heavyHitLimit hits, updateAttackTrigger switches to state 4; the retreat starts
        // when that attack shows its last frame.
        if (heavyHitCount > heavyHitLimit && state == 4 && isAtLastFrame()) {
            retreating = true;
        }
        // moveTick counts the 10 backing ticks for both counterattacks.
        if (retreating) {
            if (moveTick++ < 10) {
                posX += speed + extraOffset;
                state = 2;
                isAttacking = false;
                sequenceStep = 0;
            } else {
                if (state != 8 && state != 7 && !engaged) {
                    state = 8;
                    frameTime = 0;
                }
                // More than 25 hits while backing off cancel the grab.
                if (heavyHitCount > 25) {
                    state = 0;
                    hitCount = 0;
                    heavyHitCount = 0;
                    moveTick = 0;
                    retreating = false;
                }
                // The grab hands opponents[0] to updateKnockback frame 1: invulnerable, in hit
                // state 3 and clipped by hasEffect until released.
                if (isAtLastFrame() && state != 0) {
                    bomb_boss.frame = 1;
                    targetX = opponents[0].posX - 14;
                    targetY = opponents[0].posY + 6;
                    GameCanvas.grabActive = true;
                    opponents[0].invulnerable = true;
                    opponents[0].state = 3;
                    opponents[0].hasEffect = true;
                    state = 0;
                    hitCount = 0;
                    heavyHitCount = 0;
                    moveTick = 0;
                    engaged = true;
                    retreating = false;
                }
            }
        }
        // More than 5 hits: back off for 10 ticks, play state 7, and at its last frame send the
        // frame 0 shockwave from posX - 56.
        if (hitCount > 5) {
            if (moveTick++ < 10) {
                posX += speed + extraOffset;
                state = 2;
                isAttacking = false;
                sequenceStep = 0;
            } else {
                if (state != 8 && state != 7 && !engaged) {
                    state = 7;
                    frameTime = 0;
                }
                if (isAtLastFrame() && state != 0) {
                    bomb_boss.frame = 0;
                    targetX = posX - 56;
                    targetY = posY + 56;
                    state = 0;
                    hitCount = 0;
                    moveTick = 0;
                    engaged = true;
                }
            }
        }
        // Each live opponent within range pushes the boss right by one step per tick, except while
        // it grabs (state 8).
        for (byte i = 0; i < opponents.length; i++) {
            if (opponents[i] != null && !opponents[i].dead && opponents[i].hp > 0
                    && opponents[i].posX > posX - range && state != 8) {
                posX += speed + extraOffset;
            }
        }
        if (!engaged) {
            updateAttackTrigger(opponents, range, world);
        }
    }

    /**
     * Starts kind 8's attack when a target is in range. attackCounter counts only while in range,
     * and the post-increment fires when it equals cooldownLimit, e.g. on the 11th such tick for a
     * limit of 10; the counter then wraps to 0. Past heavyHitLimit hits it uses state 4 instead.
     */
    private void updateAttackTrigger(BattleUnit[] opponents, int range, TileMap world) {
        if (state == 0 || state == 1) {
            if (heavyHitCount > heavyHitLimit) {
                state = 4;
            } else if (findTargetInRange(opponents, range) != -1 && attackCounter++ == cooldownLimit && !isAttacking) {
                isAttacking = true;
            }
        }
        if (attackCounter > cooldownLimit) {
            attackCounter = 0;
        }
        if (isAtLastFrame() && !isAttacking && (state == 4 || state == 5)) {
            state = 0;
        }
    }

    /**
     * Kind 9 boss. Idle for over 100 ticks or hit more than 5 times, it sends a shockwave from
     * posX - 40; after 40 ticks in state 7 it drops a projectile from y 50. Past heavyHitLimit -
     * 10 hits it flees right and comes back, revives allies[1] and allies[2] at full hp, fights
     * beside them, and leaves again once both are down.
     */
    private void updateSurround(BattleUnit[] opponents, TileMap world, BattleUnit[] allies) {
        if (!engaged && state == 0) {
            idleTick++;
        }
        if (idleTick > 100) {
            idleTick = 0;
            if (state == 0 && state != 5 && !engaged) {
                state = 5;
                engaged = true;
                bomb_boss.frame = 0;
                targetX = posX - 40;
                targetY = posY;
            }
            return;
        }
        if (findTarget(opponents) != -1 && awaitingHit && !fleeing) {
            hitCount++;
        }
        // Plays state 5, then launches the shockwave at its last frame.
        if (hitCount > 5) {
            if (state != 5 && !engaged) {
                state = 5;
            }
            if (state == 5 && isAtLastFrame()) {
                engaged = true;
                bomb_boss.frame = 0;
                targetX = posX - 40;
                targetY = posY;
                hitCount = 0;
            }
            return;
        }
        if (state == 7) {
            moveTick++;
        }
        // Frame 1 plays, then frame 2 falls 10 px per tick; past y 150, frame 3 plays and the
        // effect ends.
        if (moveTick > 40 && !engaged) {
            engaged = true;
            bomb_boss.frame = 1;
            targetX = posX;
            targetY = 50;
            moveTick = 0;
        }
        if (engaged && bomb_boss.frame != 0) {
            if (bomb_boss.frame == 1 && bomb_boss.isAtEnd()) {
                bomb_boss.frame = 2;
            }
            if (bomb_boss.frame == 2) {
                targetY += 10;
            }
            if (targetY > 150) {
                bomb_boss.frame = 3;
            }
            if (bomb_boss.frame == 3 && bomb_boss.isAtEnd()) {
                engaged = false;
            }
        }
        if (findTarget(opponents) != -1 && awaitingHit && !fleeing) {
            heavyHitCount++;
        }
        // Beyond heavyHitLimit - 10 hits (10 with the default limit), the flee routine takes over
        // each tick until state 8 brings it back to x 480.
        if (heavyHitCount > heavyHitLimit - 10) {
            fleeing = true;
            if (state < 6) {
                posX += 10;
                if (posX > 480) {
                    state = 6;
                }
            } else if (state == 6) {
                posX -= 10;
                // The return ends once it is left of opponents[0] and both allies; the revived
                // allies reappear at x 480 and 490.
                if (posX < opponents[0].posX && posX < allies[1].posX && posX < allies[2].posX) {
                    state = 7;
                    allies[1].dead = false;
                    allies[1].posX = 480;
                    allies[1].hp = allies[1].maxHp;
                    allies[2].dead = false;
                    allies[2].posX = 490;
                    allies[2].hp = allies[2].maxHp;
                }
            } else if (state == 7) {
                // States 9 and 10 pull it back when it drifts more than 60 px right or 50 px left
                // of opponents[0].
                if (posX > opponents[0].posX + 60) {
                    state = 9;
                }
                if (posX < opponents[0].posX - 50) {
                    state = 10;
                }
                if (allies[1].hp <= 0 && allies[2].hp <= 0) {
                    state = 8;
                }
            } else if (state == 8) {
                posX += 10;
                if (posX > 480) {
                    state = 0;
                    posX = 480;
                    heavyHitCount = 0;
                    fleeing = false;
                }
            } else if (state == 9) {
                posX -= 10;
                if (posX < opponents[0].posX && posX < allies[1].posX && posX < allies[2].posX) {
                    state = 7;
                }
            } else if (state == 10) {
                posX += 10;
                if (posX > opponents[0].posX && posX < allies[1].posX && posX < allies[2].posX || posX > 450) {
                    state = 7;
                }
            }
            return;
        }
        // Normal attacks happen only outside states 6 and 7; when idle it walks back left to x
        // 410.
        if (state != 6 && state != 7) {
            if (findTargetInRange(opponents, attackRange) != -1 && attackCounter++ == cooldownLimit) {
                state = 4;
                attackCounter = 0;
            }
            if (isAtLastFrame() && !isAttacking && (state == 4 || state == 5)) {
                state = 0;
                attackCounter = 0;
            }
            if (state == 0 && posX > 410) {
                posX -= 10;
            }
        }
    }

    /**
     * Kind 10 works as a pair, and teamIndex 0 or 1 picks the partner in allies. Ten hits make
     * both step toward the middle; once in place they jump, slam and shake, and a full hit count
     * also sends a falling projectile across the screen.
     */
    private void updateFormation(BattleUnit[] opponents, BattleUnit[] allies) {
        // Hits count only while no projectile is out.
        if (findTarget(opponents) != -1 && awaitingHit && !fleeing && !engaged) {
            hitCount++;
        }
        // heavyHitCount rises with each completed wind-up (phase 1). After the fourth, a sweep
        // starts at (112, 68), and the partner's count and effect are cleared so only one of the
        // pair launches it.
        if (!engaged && heavyHitCount > 3) {
            engaged = true;
            bomb_boss.frame = 0;
            targetX = 112;
            targetY = 68;
        }
        if (teamIndex == 0) {
            if (heavyHitCount > 3) {
                allies[1].heavyHitCount = 0;
                allies[1].engaged = false;
            }
        } else if (heavyHitCount > 3) {
            allies[0].heavyHitCount = 0;
            allies[0].engaged = false;
        }
        // With 10 or more hits, both partners get the count and head for x 70 and 130, and once
        // both are there (or the partner is dead) they move to phase 1 with comboReady. With fewer
        // hits they pick new random lane moves every 11 ticks and wind up whenever attackCounter
        // passes cooldownLimit.
        if (formationPhase == 0) {
            if (hitCount >= 10 && !engaged) {
                allies[1].hitCount = hitCount;
                allies[0].hitCount = hitCount;
                leftMove = 2;
                rightMove = 1;
                // Alternates GameCanvas.flashMode between 2 and 0 as moveTick cycles 0 to 2.
                GameCanvas.flashMode = moveTick % 2 == 0 ? (byte) 2 : (byte) 0;
                moveTick++;
                if (moveTick > 2) {
                    moveTick = 0;
                }
                if (teamIndex == 0 && posX >= 70 && (allies[1].dead || allies[1].posX <= 130 && allies[1].formationPhase == 0)) {
                    formationPhase = 1;
                    allies[1].formationPhase = 1;
                    comboReady = true;
                }
                if (teamIndex == 1 && posX <= 130 && (allies[0].dead || allies[0].posX >= 70 && allies[0].formationPhase == 0)) {
                    formationPhase = 1;
                    allies[0].formationPhase = 1;
                    comboReady = true;
                }
            } else {
                moveTick++;
                if (moveTick > 10) {
                    leftMove = (byte) randomInt(0, 2);
                    rightMove = (byte) randomInt(0, 2);
                    moveTick = 0;
                }
                if (attackCounter++ > cooldownLimit && !engaged) {
                    formationPhase = 1;
                    attackCounter = 0;
                    moveTick = 0;
                }
            }
        } else if (formationPhase == 1) {
            state = 1;
            moveTick++;
            if (moveTick > 10) {
                formationPhase = 2;
                moveTick = 0;
                heavyHitCount++;
            }
        } else if (formationPhase == 2) {
            // Phase 2 adds 10 to posY each tick until it passes the first opponent's groundY + 15,
            // then holds state 3 for 31 ticks, shaking the screen on the first.
            if (posY <= opponents[0].groundY + 15) {
                state = 2;
                posY += 10;
            } else {
                state = 3;
                moveTick++;
                if (moveTick == 1) {
                    shaking = true;
                    shakeAxis = 0;
                }
                // With comboReady and ten hits, a projectile falls from (200, 30). Each impact
                // repeats it 40 px further left until x is 20 or less, so it lands at 200, 160,
                // 120, 80, 40 and 0.
                if (hitCount >= 10 && comboReady && !engaged) {
                    engaged = true;
                    bomb_boss.frame = 3;
                    targetX = 200;
                    targetY = 30;
                    hitCount = 0;
                }
                if (moveTick > 30) {
                    moveTick = 0;
                    formationPhase = 3;
                }
            }
        } else if (formationPhase == 3) {
            state = 0;
            posY -= 10;
            if (posY <= groundY) {
                formationPhase = 0;
            }
        }
        if (engaged) {
            if (bomb_boss.frame == 3) {
                targetY += 20;
                if (targetY > opponents[0].groundY) {
                    bomb_boss.frame = 4;
                    bomb_boss.frameTime = 0;
                }
            }
            if (bomb_boss.frame == 4 && bomb_boss.isAtEnd()) {
                if (targetX > 20) {
                    targetX -= 40;
                    bomb_boss.frame = 3;
                    targetY = 30;
                } else {
                    engaged = false;
                    comboReady = false;
                    hitCount = 0;
                    if (teamIndex == 0) {
                        allies[1].comboReady = false;
                        allies[1].hitCount = 0;
                        allies[1].engaged = false;
                    } else {
                        allies[0].comboReady = false;
                        allies[0].hitCount = 0;
                        allies[0].engaged = false;
                    }
                }
            }
            // The sweep moves right 10 px per tick with flashMode 10 until past x 240. It then
            // returns left at the first opponent's ground line and ends below x 0, clearing both
            // partners' counters.
            if (bomb_boss.frame == 0) {
                targetX += 10;
                if (targetX > 240) {
                    bomb_boss.frame = 1;
                    targetY = opponents[0].groundY;
                    bomb_boss.frameTime = 0;
                }
                GameCanvas.flashMode = 10;
            }
            if (bomb_boss.frame == 1) {
                GameCanvas.flashMode = 0;
                targetX -= 10;
                if (bomb_boss.isAtEnd()) {
                    bomb_boss.frame = 2;
                }
            }
            if (bomb_boss.frame == 2) {
                targetX -= 10;
                if (targetX < 0) {
                    engaged = false;
                    heavyHitCount = 0;
                    if (teamIndex == 0) {
                        allies[1].heavyHitCount = 0;
                        allies[1].engaged = false;
                    } else {
                        allies[0].heavyHitCount = 0;
                        allies[0].engaged = false;
                    }
                }
            }
        }
        // Each partner keeps to its own lane, moving 2 px per tick: teamIndex 0 between x 20 and
        // 70, teamIndex 1 between 130 and 180.
        if (teamIndex == 0) {
            switch (leftMove) {
                case 1:
                    if (posX > 20) {
                        posX -= 2;
                    }
                    return;
                case 2:
                    if (posX < 70) {
                        posX += 2;
                    }
                    return;
                default:
                    return;
            }
        } else {
            switch (rightMove) {
                case 1:
                    if (posX > 130) {
                        posX -= 2;
                    }
                    return;
                case 2:
                    if (posX < 180) {
                        posX += 2;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Kind 11 boss. While cooling down it drops projectiles at random multiples of 10 px left of
     * itself; when the counter passes cooldownLimit it sends a shockwave from posX - 40. More than
     * 6 hits with an opponent in range trigger a slam (frame 1, which reactTo turns into a fling).
     * More than 10 hits trigger a falling attack from 60 px above.
     */
    private void updateCharge(BattleUnit[] opponents, TileMap world) {
        if (attackCounter++ > cooldownLimit && !engaged) {
            engaged = true;
            bomb_boss.frame = 0;
            targetX = posX - 40;
            targetY = posY;
        }
        // A new projectile starts whenever none is out, so they keep falling one after another
        // while the hit counts stay below 10 and 7.
        if (attackCounter < cooldownLimit && !engaged && hitCount < 10 && heavyHitCount < 7) {
            engaged = true;
            bomb_boss.frame = 4;
            targetX = posX - 10 * randomInt(1, (GameCanvas.screenWidth - spriteWidth()) / 10);
            targetY = 0;
        }
        if (findTarget(opponents) != -1 && awaitingHit && !fleeing) {
            hitCount++;
        }
        if (findTarget(opponents) != -1 && findTargetInRange(opponents, attackRange) != -1 && awaitingHit) {
            heavyHitCount++;
        }
        // hitCount includes hits taken with no opponent in range; heavyHitCount counts only hits
        // with one in attackRange.
        if (hitCount > 10 && !engaged) {
            engaged = true;
            bomb_boss.frame = 2;
            targetX = posX - 40;
            targetY = posY - 60;
            state = 2;
        }
        if (heavyHitCount > 6 && !engaged) {
            engaged = true;
            bomb_boss.frame = 1;
            targetX = posX - 10;
            targetY = posY;
            bomb_boss.frameTime = 0;
            shaking = true;
        }
        if (bomb_boss.frame == 1 && engaged && bomb_boss.isAtEnd()) {
            engaged = false;
            heavyHitCount = 0;
        }
        // Projectiles fall 8 px per tick and end 30 px below the first opponent's groundY.
        if (bomb_boss.frame == 4 && engaged) {
            targetY += 8;
            if (targetY > opponents[0].groundY + 30) {
                engaged = false;
            }
        }
        if (bomb_boss.frame == 2 && engaged && bomb_boss.isAtEnd()) {
            bomb_boss.frame = 3;
        }
        if (bomb_boss.frame == 3 && engaged) {
            targetY += 8;
            if (targetY > opponents[0].groundY + 30) {
                engaged = false;
                state = 0;
                hitCount = 0;
            }
        }
    }

    /**
     * Holds an idle unit in hit state 3 until stunTimer runs out, then returns it to idle;
     * resolveAttacks calls it only on the ground or for kind 6.
     */
    private void tickStun() {
        if (stunTimer > 0) {
            stunTimer--;
            if (state == 0) {
                state = 3;
            }
            if (stunTimer == 0) {
                state = 0;
            }
        }
    }

    /**
     * Runs a screen shake for 7 ticks, toggling the chosen GameCanvas shake offset between -1 and
     * 0. A vertical shake waits while the unit is off the ground (except for kind 10), so it
     * starts on landing.
     */
    private void tickBlink() {
        if (shaking) {
            if (shakeAxis == 0) {
                if (posY != groundY && kind != 10) {
                    return;
                }
                shakeTick++;
                GameCanvas.screenShakeY = shakeTick % 2 == 0 ? (byte) -1 : (byte) 0;
                if (shakeTick <= 6) {
                    return;
                }
            } else {
                shakeTick++;
                GameCanvas.screenShakeX = shakeTick % 2 == 0 ? (byte) -1 : (byte) 0;
                if (shakeTick <= 6) {
                    return;
                }
            }
            shakeTick = 0;
            shaking = false;
        }
    }

    /**
     * Enemies (kinds above 2) left in the air with no special motion or attack sequence fall once
     * fallDelay passes fallDelayLimit. With the default 4 they hang five ticks, then drop 20 px
     * per tick and land in state 7 with a 6-tick stun. Units flagged falling, and kind 0 hit in
     * the air, drop 20 px per tick and land in state 0.
     */
    private void applyGravity() {
        if (!specialActive && kind > 2 && sequenceStep == 0 && posY < groundY && fallDelay++ > fallDelayLimit) {
            posY += 20;
            state = 6;
            if (posY >= groundY) {
                posY = groundY;
                state = 7;
                stunTimer = 6;
            }
        }
        if (posY >= groundY) {
            fallDelay = 0;
        }
        if (falling || kind == 0 && posY < groundY && state == 3) {
            posY += 20;
            if (posY > groundY) {
                posY = groundY;
                falling = false;
                state = 0;
            }
        }
    }

    /**
     * Plays the motion in specialType, then applies gravity unless invulnerable. direction 0 moves
     * toward larger x (used for enemies) and 1 toward smaller x (party). Most cases end by
     * clearing specialActive, and several hand off to a screen shake or a stun.
     */
    private void updateSpecialAnim(int direction, TileMap world) {
        if (specialActive) {
            switch (specialType) {
                case 0:
                    // Case 0 lifts 18 px per tick to 80 px above groundY; gravity then brings it
                    // down.
                    if (posY > groundY - 80) {
                        posY -= 18;
                        break;
                    }
                    specialActive = false;
                    break;
                case 1: {
                    // Case 1 drives down 30 px and sideways 16 px per tick until below groundY (44
                    // px below for kind 6), then lands and bounces with case 3.
                    int sink = 0;
                    if (kind == 6) {
                        sink = 44;
                    }
                    if (direction == 0) {
                        posX += 16;
                    } else {
                        posX -= 16;
                    }
                    posY += 30;
                    if (posY > groundY + sink) {
                        posY = groundY;
                        specialType = 3;
                        shaking = true;
                        shakeAxis = 0;
                    }
                    // Kinds 3 to 6 are kept left of x 480 minus their width.
                    if (kind > 2 && kind < 7 && posX + 16 > 480 - spriteWidth()) {
                        posX = 480 - spriteWidth();
                    }
                    break;
                }
                case 2:
                    // Case 2 slides 30 px per tick until the unit's screen position reaches an
                    // edge, then shakes horizontally.
                    if (direction == 0 && posX - world.cameraX >= GameCanvas.screenWidth - spriteWidth()
                            || direction == 1 && posX - world.cameraX <= 0) {
                        shaking = true;
                        shakeAxis = 1;
                        specialActive = false;
                        break;
                    }
                    if (direction == 0) {
                        posX += 30;
                        break;
                    }
                    posX -= 30;
                    break;
                case 3:
                    // Case 3 bounces for four ticks, alternating 15 px up and down while moving 3
                    // then 5 px sideways, 16 px in all, then shakes and stuns for 6 ticks.
                    specialStep++;
                    if (specialStep % 2 == 1) {
                        posY -= 15;
                        if (direction == 0) {
                            posX += 3;
                        } else {
                            posX -= 3;
                        }
                        state = 6;
                        GameCanvas.screenShakeY = -1;
                    } else {
                        GameCanvas.screenShakeY = 0;
                        posY += 15;
                        if (direction == 0) {
                            posX += 5;
                        } else {
                            posX -= 5;
                        }
                        state = 7;
                    }
                    if (specialStep > 3) {
                        specialStep = 0;
                        specialActive = false;
                        shaking = true;
                        shakeAxis = 0;
                        stunTimer = 6;
                    }
                    break;
                case 4:
                    if (posY > groundY - 80) {
                        posY -= 16;
                        break;
                    }
                    specialActive = false;
                    shaking = true;
                    shakeAxis = 0;
                    break;
                case 5:
                    // Case 5 dives 35 px forward and 30 px down per tick until 30 px below ground,
                    // then rises 6 px per tick back to groundY.
                    if (posY < groundY + 30 && specialStep == 0) {
                        posX += 35;
                        posY += 30;
                        state = 3;
                        break;
                    }
                    specialStep = 1;
                    state = 1;
                    posY -= 6;
                    if (posY <= groundY) {
                        posY = groundY;
                        state = 0;
                        specialActive = false;
                        specialStep = 0;
                    }
                    break;
                case 6:
                    // Case 6 rises 10 and advances 10 per tick until 30 px up, comes down 10 while
                    // stepping back 15 in state 4, then lands 20 px forward.
                    if (posY > groundY - 30 && specialStep == 0) {
                        posY -= 10;
                        posX += 10;
                        break;
                    }
                    specialStep = 1;
                    if (posY < groundY) {
                        posY += 10;
                        posX -= 15;
                        state = 4;
                        break;
                    }
                    state = 0;
                    posX += 20;
                    specialActive = false;
                    specialStep = 0;
                    break;
                case 7:
                    // Cases 7 and 8 last three ticks: 7 pushes enemies 5 px per tick, and 8 moves
                    // 40 px per tick left in state 2.
                    if (kind > 2) {
                        posX += 5;
                    }
                    if (specialStep++ > 1) {
                        specialActive = false;
                        specialStep = 0;
                    }
                    break;
                case 8:
                    state = 2;
                    posX -= 40;
                    if (specialStep++ > 1) {
                        specialActive = false;
                        specialStep = 0;
                        state = 0;
                    }
                    break;
                case 9:
                    // Case 9 rises 30 px per tick to 80 above ground in state 30, then comes down
                    // in state 29 until it lands, shakes and is stunned for 6 ticks.
                    if (specialStep == 0 && posY > groundY - 80) {
                        posY -= 30;
                        state = 30;
                    } else {
                        specialStep = 1;
                    }
                    if (specialStep == 1) {
                        state = 29;
                        if (posY < groundY) {
                            posY += 30;
                            if (posY >= groundY) {
                                posY = groundY;
                            }
                        }
                        if (posY == groundY) {
                            stunTimer = 6;
                            specialActive = false;
                            shaking = true;
                            shakeAxis = 0;
                            specialStep = 0;
                        }
                    }
                    break;
                case 10:
                    // Case 10 applies to party units only: 20 px left and 40 px up per tick in
                    // state 3 until posY is under 20.
                    if (kind < 3) {
                        posX -= 20;
                        posY -= 40;
                        state = 3;
                        if (posY < 20) {
                            specialActive = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (!invulnerable) {
            applyGravity();
        }
    }

    /**
     * Picks this unit's knockback from the attacker, once per hit while pendingSpecial is set. For
     * a kind 0 attacker the state decides: 6 sends kind 6 into a dive, 8 (after frame 1) pushes,
     * 10 and 32 slide, 11, 15 and 20 launch, 12 slams, and 14 launches (case 4, or 0 for kind 6).
     * Other states leave pendingSpecial set so a later frame can still choose.
     */
    private void reactTo(BattleUnit attacker) {
        if (pendingSpecial) {
            switch (attacker.kind) {
                case 0:
                    switch (attacker.state) {
                        case 6:
                            if (kind == 6) {
                                specialActive = true;
                                specialType = 5;
                            }
                            pendingSpecial = false;
                            return;
                        case 8:
                            if (frameTime > 1) {
                                specialActive = true;
                                specialType = 7;
                                pendingSpecial = false;
                            }
                            return;
                        case 10:
                        case 32:
                            specialActive = true;
                            specialType = 2;
                            pendingSpecial = false;
                            return;
                        case 11:
                        case 15:
                        case 20:
                            specialActive = true;
                            specialType = 0;
                            if (kind > 2) {
                                state = 6;
                            }
                            pendingSpecial = false;
                            return;
                        case 12:
                            specialActive = true;
                            specialType = 1;
                            if (kind > 2) {
                                state = 7;
                            }
                            pendingSpecial = false;
                            return;
                        case 14:
                            specialActive = true;
                            if (kind == 6) {
                                specialType = 0;
                            } else {
                                specialType = 4;
                            }
                            if (kind > 2) {
                                state = 6;
                            }
                            pendingSpecial = false;
                            return;
                        default:
                            return;
                    }
                case 8:
                    // A kind 8 attacker slides its target only after frame 2 of state 4 and only
                    // once past its own heavyHitLimit.
                    if (attacker.state == 4 && attacker.frameTime > 2 && attacker.heavyHitCount > attacker.heavyHitLimit) {
                        specialActive = true;
                        specialType = 2;
                        pendingSpecial = false;
                    }
                    return;
                case 11:
                    // A kind 11 attacker's slam (frame 1) flings the target with case 10.
                    if (attacker.bomb_boss.frame == 1) {
                        specialActive = true;
                        specialType = 10;
                        pendingSpecial = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lets attacks hit without box overlap on one exact frame. For a kind 4 attacker in state 8 on
     * frameTime 5 the match is its targetIndex against this unit's kind. For a kind 1 attacker in
     * state 6, 7 or 9 on frameTime 1 it is targetIndex against teamIndex.
     */
    private boolean isTargetedBy(BattleUnit attacker) {
        if (attacker.kind == 4 && attacker.state == 8 && attacker.frameTime == 5 && kind == attacker.targetIndex
                || attacker.kind == 1 && attacker.state == 6 && attacker.frameTime == 1 && teamIndex == attacker.targetIndex
                || attacker.kind == 1 && attacker.state == 7 && attacker.frameTime == 1 && teamIndex == attacker.targetIndex
                || attacker.kind == 1 && attacker.state == 9 && attacker.frameTime == 1 && teamIndex == attacker.targetIndex) {
            return true;
        }
        return false;
    }

    /**
     * Index of the first live opponent currently striking this unit, or -1. The opponent must be
     * outside states 0 and 17 and have an attack box (box 1) wider than 5 px, or be kind 1 or 4.
     * It must also overlap this unit's body box (box 2) or target it through isTargetedBy.
     */
    private byte findTarget(BattleUnit[] opponents) {
        for (byte i = 0; i < opponents.length; i++) {
            if (opponents[i] != null && !opponents[i].dead && opponents[i].hp > 0
                    && (opponents[i].hitWidth(1) > 5 || opponents[i].kind == 4 || opponents[i].kind == 1)
                    && opponents[i].state != 0 && opponents[i].state != 17
                    && (Sprite.overlaps(hitX(2), hitY(2), hitWidth(2), hitHeight(2), opponents[i].hitX(1), opponents[i].hitY(1),
                    opponents[i].hitWidth(1), opponents[i].hitHeight(1)) || isTargetedBy(opponents[i]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first live opponent whose running effect sprite has an attack box wider than 5
     * px overlapping this unit's body box, or -1.
     */
    private byte findWeakTarget(BattleUnit[] opponents) {
        for (byte i = 0; i < opponents.length; i++) {
            if (opponents[i] != null && !opponents[i].dead && opponents[i].hp > 0 && opponents[i].engaged
                    && opponents[i].bomb_boss != null && opponents[i].bomb_boss.currentFrame() > 0
                    && opponents[i].bomb_boss.hitWidth(1) > 5
                    && Sprite.overlaps(hitX(2), hitY(2), hitWidth(2), hitHeight(2), opponents[i].bomb_boss.hitX(1),
                    opponents[i].bomb_boss.hitY(1), opponents[i].bomb_boss.hitWidth(1), opponents[i].bomb_boss.hitHeight(1))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the heal amount rising 2 px per call; it disappears after 11 calls, when the rise
     * reaches 22.
     */
    private void drawHealNumber(Graphics g, Image image, TileMap world) {
        healRise += 2;
        drawNumber(g, image, healAmount, posX - world.cameraX, posY - healRise, 10);
        if (healRise > 20) {
            healRise = 0;
            showHeal = false;
        }
    }

    /**
     * Draws each active damage slot and raises it 4 to 8 px per call, freeing the slot once the
     * rise reaches 30, so a number lasts about five to nine calls. Normal hits drift sideways as
     * they rise: left on party units, right on enemies. Critical hits rise straight, use image 1
     * while under 15 px and jiggle GameCanvas.screenShakeX.
     */
    private void drawDamageNumbers(Graphics g, Image[] images, TileMap world) {
        for (byte i = 0; i < damageNumbers.length; i++) {
            if (damageNumbers[i][0] != 0) {
                int drift = 1;
                if (kind > 2) {
                    drift = -1;
                }
                if (damageNumbers[i][0] == 2) {
                    drift = 0;
                }
                int imageIndex = 0;
                if (damageNumbers[i][0] == 2 && damageNumbers[i][1] < 15) {
                    imageIndex = 1;
                    GameCanvas.screenShakeX = GameCanvas.screenShakeX == 0 ? (byte) 1 : (byte) 0;
                } else if (GameCanvas.screenShakeX != 0 && damageNumbers[i][0] == 2) {
                    GameCanvas.screenShakeX = 0;
                }
                drawNumber(g, images[imageIndex], damageValues[i], posX - drift * damageNumbers[i][1] - world.cameraX,
                        posY - damageNumbers[i][1] / 2, 10);
                if (damageNumbers[i][1] < 30) {
                    damageNumbers[i][1] = (byte) (damageNumbers[i][1] + (4 + randomInt(0, 4)));
                } else {
                    damageNumbers[i][1] = 0;
                    damageNumbers[i][0] = 0;
                }
            }
        }
    }

    /**
     * First unused slot of the ten, or -1 when all are showing, in which case the new hit's number
     * is not drawn.
     */
    private byte findFreeDamageSlot() {
        for (byte i = 0; i < damageNumbers.length; i++) {
            if (damageNumbers[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies at most one hit per armed attack and runs the unit's reactions. It arms awaitingHit
     * from opponents' attack timing. If an opponent's attack or effect then overlaps, it rolls and
     * subtracts damage, records the floating number and picks hurt state, effect and knockback. It
     * then ticks stun, special motion, gravity and shake, and keeps the unit inside the map.
     */
    private void resolveAttacks(BattleUnit[] opponents, Bomb particle, BattleUnit[] allies, TileMap world) {

        byte frontline;

        // An attack arms on frame 1 of any state other than 0, 1 and 3, or whenever an effect
        // sprite overlaps.
        for (byte i = 0; i < opponents.length; i++) {
            if (opponents[i] != null && !opponents[i].dead && opponents[i].hp > 0
                    && (opponents[i].frameTime == 1 && opponents[i].state != 0 && opponents[i].state != 1 && opponents[i].state != 3
                    || opponents[i].engaged && opponents[i].bomb_boss != null && findWeakTarget(opponents) != -1)) {
                this.awaitingHit = true;
            }
        }

        if ((frontline = this.findTarget(opponents)) != -1 || this.findWeakTarget(opponents) != -1) {
            if (this.awaitingHit) {

                byte front = 0;

                if (frontline != -1) {
                    front = frontline;
                }

                // An overlapping effect sprite takes precedence over a body attack in choosing
                // whose stats deal the damage.
                if (this.findWeakTarget(opponents) != -1) front = this.findWeakTarget(opponents);

                // The rolls are stored so the repeated computeDamage calls below return the same
                // amount.
                this.damageRoll = this.randomInt(this.damageRange(opponents[front])[0], this.damageRange(opponents[front])[1]);
                this.critRoll = (byte) this.randomInt(1, 100);
                this.hp -= this.computeDamage(this.damageRoll, this.critRoll, opponents[front]);

                // Hits on enemies push GameCanvas.comboTimer back to 30 once it has dropped under
                // 28; zero-damage hits do not.
                if (kind > 2 && GameCanvas.comboTimer < 28 && this.computeDamage(this.damageRoll, this.critRoll, opponents[front]) != 0) {
                    GameCanvas.comboTimer = 30;
                }

                this.fallDelay = 0;
                this.fallDelayLimit = 4;

                // The value is written before the type because writing the type marks the slot
                // used, and the second lookup must find the same slot.
                if (this.findFreeDamageSlot() != -1) {
                    this.damageValues[this.findFreeDamageSlot()] = this.computeDamage(this.damageRoll, this.critRoll, opponents[front]);
                }

                if (this.findFreeDamageSlot() != -1) {
                    if (isInRange(this.critRoll, opponents[front])) {
                        this.damageNumbers[this.findFreeDamageSlot()][0] = 2;
                    } else {
                        this.damageNumbers[this.findFreeDamageSlot()][0] = 1;
                    }
                }

                // An airborne unit hit by a kind 0 attacker slides away if the attacker is not in
                // a skill attack, and otherwise hangs two ticks longer before falling.
                if (this.posY < this.groundY && frontline != -1 && opponents[frontline].kind == 0) {
                    if (!opponents[frontline].isAttacking) {
                        this.specialActive = true;
                        this.specialType = 2;
                        this.pendingSpecial = false;
                    } else {
                        this.fallDelayLimit = 6;
                    }
                }

                this.awaitingHit = false;

                this.showHit = true;
                this.pendingSpecial = true;
                // Kinds below 8 show state 3 unless attacking, or state 6 while off the ground.
                if (this.kind < 8) {
                    if (!this.isAttacking) this.state = 3;
                    if (this.posY != this.groundY) this.state = 6;
                }

                // Enemies hit by kind 0 show the hit effect, with the particle frame picked from
                // the attacker's state.
                if (frontline != -1 && kind > 2 && opponents[frontline].kind == 0) {
                    this.showEffect = true;

                    if (particle != null) {
                        switch (opponents[this.findTarget(opponents)].state) {
                            case 6:
                            case 9:
                            case 13:
                            case 16:
                                particle.frame = 0;
                                break;
                            case 7:
                            case 10:
                            case 11:
                            case 12:
                            case 14:
                                particle.frame = 1;
                                break;
                            case 8:
                                particle.frame = 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // Every tick of contact, armed or not, sets a 4-tick stun for kinds below 8 and
            // jitters posX by a pixel.
            if (this.kind < 8) {
                this.stunTimer = 4;
            }
            this.bobTick++;

            if (this.bobTick > 9) {
                this.bobTick = 0;
            }

            if (!this.invulnerable) {
                this.posX = (this.bobTick % 2 == 0) ? this.posX + 1 : this.posX - 1;
            }
        }

        // The knockback comes from the body attacker; with only an effect overlapping, a kind 11
        // first opponent's slam still counts.
        if (frontline != -1 && kind < 8) {
            this.reactTo(opponents[frontline]);
        } else if (findWeakTarget(opponents) != -1 && opponents[0].kind == 11 && opponents[0].bomb_boss.frame == 1) {
            this.reactTo(opponents[0]);
        }

        // Stun counts down only on the ground, except for kind 6.
        if (this.posY == this.groundY || this.kind == 6) {
            this.tickStun();
        }

        if (this.kind > 2) this.updateSpecialAnim(0, world);
        else this.updateSpecialAnim(1, world);
        this.tickBlink();

        // Keeps the unit's centre within the map width at 16 px per tile; kinds 9 and 10 may leave
        // it.
        if (this.kind != 9 && this.kind != 10 && this.posX + this.spriteWidth() / 2 > world.mapWidth * 16) {
            this.posX = world.mapWidth * 16 - this.spriteWidth() / 2;
        }
    }

    /**
     * For an enemy, true when a same-kind unit in allies with an active body box overlaps its own
     * body box (shifted by offsetX) and stands at a smaller x; keepDistance then holds it back.
     * Party units never match.
     */
    private boolean hasTargetAhead(BattleUnit[] allies, int offsetX) {

        for (byte i = 0; i < allies.length; i++) {

            if (this.kind > 2 && allies[i].hitWidth(2) > 5
                    && Sprite.overlaps(this.hitX(2), this.hitY(2), this.hitWidth(2), this.hitHeight(2), allies[i].hitX(2) + offsetX,
                    allies[i].hitY(2), allies[i].hitWidth(2), allies[i].hitHeight(2))
                    && this.posX > allies[i].posX && kind == allies[i].kind) {
                return true;
            }
        }

        return false;
    }

    /**
     * Index of the first live opponent with a body box wider than 5 px that is in reach, or -1. A
     * distance of 0 means body overlap; otherwise enemies look left and party members look right.
     * An enemy at x 200 with distance 30 finds an opponent at x 150 with width 25, since 175 >
     * 170.
     */
    private byte findTargetInRange(BattleUnit[] opponents, int distance) {

        for (byte i = 0; i < opponents.length; i++) {

            if (opponents[i] != null && !opponents[i].dead && opponents[i].hp > 0) {
                if (distance == 0) {
                    if (opponents[i].hitWidth(2) > 5
                            && Sprite.overlaps(this.hitX(2), this.hitY(2), this.hitWidth(2), this.hitHeight(2), opponents[i].hitX(2) + distance,
                            opponents[i].hitY(2), opponents[i].hitWidth(2), opponents[i].hitHeight(2))) {
                        return i;
                    }
                } else if (opponents[i].hitWidth(2) > 5
                        && ((this.kind > 2 && opponents[i].posX + opponents[i].hitWidth(2) > this.posX - distance)
                        || (this.kind <= 2 && opponents[i].posX < this.posX + distance + this.hitWidth(2)))) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Counts opponents that pass the same reach test findTargetInRange uses for a nonzero
     * distance.
     */
    private byte countTargetsInRange(BattleUnit[] opponents, int distance) {
        byte range = 0;
        for (byte i = 0; i < opponents.length; i++) {
            if (opponents[i] != null && !opponents[i].dead && opponents[i].hp > 0 && opponents[i].hitWidth(2) > 5
                    && ((this.kind > 2 && opponents[i].posX + opponents[i].hitWidth(2) > this.posX - distance)
                    || (this.kind <= 2 && opponents[i].posX < this.posX + distance + this.hitWidth(2)))) {
                ++range;
            }
        }

        return range;
    }

    /**
     * Returns opponent indices ordered by x: ascending for party members, descending for enemies.
     * Each outer pass swaps the smallest (or largest) remaining value into slot i, so party
     * opponents at x 120, 80, 100 give 1, 2, 0. Dead opponents keep their place, so callers check
     * fleeing or hp themselves.
     */
    private byte[] sortByPosition(BattleUnit[] opponents) {

        int[] positions = new int[opponents.length];
        byte[] aisort = new byte[opponents.length];
        for (byte i = 0; i < opponents.length; i++) {
            if (opponents[i] != null) {
                positions[i] = opponents[i].posX;
                aisort[i] = i;
            }
        }

        byte iTemp;
        int xTemp;
        for (byte i = 0; i < opponents.length - 1; i++) {
            for (byte j = i; j < opponents.length - 1; j++) {
                if (opponents[i] != null && (kind < 3 && positions[i] > positions[j + 1] || kind > 2 && positions[i] < positions[j + 1])) {

                    xTemp = positions[j + 1];
                    positions[j + 1] = positions[i];
                    positions[i] = xTemp;

                    iTemp = aisort[j + 1];
                    aisort[j + 1] = aisort[i];
                    aisort[i] = iTemp;
                }
            }
        }

        return aisort;
    }

    /**
     * Index of the live opponent with the largest x for enemies or the smallest x for party
     * members; the search starts from opponents[0]'s position and defaults to 0.
     */
    private byte findFrontmost(BattleUnit[] opponents) {
        if (opponents != null) {
            int frontX = opponents[0].posX;
            byte front = 0;
            for (byte i = 0; i < opponents.length; i++) {
                if (opponents[i] != null && !opponents[i].dead && opponents[i].hp > 0
                        && ((this.kind > 2 && opponents[i].posX > frontX) || (this.kind <= 2 && opponents[i].posX < frontX))) {
                    frontX = opponents[i].posX;
                    front = i;
                }
            }
            return front;
        }
        return 0;
    }

    /**
     * Moves kind 0 by its current state and asks the world to scroll. world.direction becomes 40
     * when it advances past the screen middle and 30 when it backs off left of it; idle and states
     * above 2 reset it to 0. moveCamera then gets speed plus extraOffset as the step.
     */
    private void updateMovement(BattleUnit[] opponents, TileMap world) {

        if (this.state > 2) {
            world.direction = 0;
        }

        switch (this.state) {
            case 0:
                world.direction = 0;
                break;

            case 1:
                this.extraOffset = 0;

                // Walking advances only while not touching an opponent and still left of the
                // frontmost one; a frontmost opponent of kind 9 or 10 never blocks.
                if ((this.findTargetInRange(opponents, 0) == -1 && this.posX < opponents[this.findFrontmost(opponents)].posX)
                        || opponents[this.findFrontmost(opponents)].kind == 9
                        || opponents[this.findFrontmost(opponents)].kind == 10) {

                    if (this.posX + spriteWidth() / 2 - world.cameraX < GameCanvas.screenWidth / 2) {
                        this.posX += this.speed + this.extraOffset;
                    } else {
                        this.posX += this.speed + this.extraOffset;
                        world.direction = 40;
                    }
                } else world.direction = 0;
                break;

            case 2:
                this.extraOffset = 6;

                // Backing off never takes x below speed plus 6.
                if (this.posX > 0 + this.speed + this.extraOffset) {
                    if (this.posX + spriteWidth() / 2 - world.cameraX >= GameCanvas.screenWidth / 2) {
                        this.posX -= this.speed + this.extraOffset;
                    } else {
                        this.posX -= this.speed + this.extraOffset;
                        world.direction = 30;
                    }
                }
                break;

            case 8:
                this.posX++;
                break;

            case 11:
                // States 11 and 15 rise 35 px per tick to 70 above ground, and 11 also moves 10 px
                // forward while its right edge minus 6 is past the frontmost opponent's x. State
                // 20 rises 15 px per tick.
                if (this.posY > groundY - 70) {
                    this.posY -= 35;
                    if (this.posX + spriteWidth() - 6 > opponents[this.findFrontmost(opponents)].posX)
                        this.posX += 10;
                }
                break;

            case 15:
                if (this.posY > groundY - 70) {
                    this.posY -= 35;
                }
                break;

            case 20:
                this.posY -= 15;
                break;

            case 22:
                // Dash states 22 and 35 move 40 or 30 px per tick until close to the frontmost
                // opponent, then jump to their last frame; extraOffset makes speed plus
                // extraOffset equal the dash step for the camera.
                if (this.posX + spriteWidth() - 12 > opponents[this.findFrontmost(opponents)].posX) {
                    this.frameTime = this.frameCount() - 1;
                } else {
                    this.posX += 40;
                    world.direction = 40;
                    this.extraOffset = (byte) (40 - this.speed);
                }
                break;

            case 34: // teleport
                if (this.isAtLastFrame()) {
                    // The teleport lands 30 px left of the frontmost opponent on the ground and
                    // centres the camera on the unit, clamped to 0..mapWidth × tileSize −
                    // screenWidth; x 100 on a 240 px screen gives cameraX -20, clamped to 0.
                    this.posX = opponents[this.findFrontmost(opponents)].posX - 30;
                    this.posY = this.groundY;
                    world.cameraX = this.posX - GameCanvas.screenWidth / 2;

                    if (world.cameraX > world.mapWidth * world.tileSize - GameCanvas.screenWidth) {
                        world.cameraX = world.mapWidth * world.tileSize - GameCanvas.screenWidth;
                    }
                    if (world.cameraX < 0) {
                        world.cameraX = 0;
                    }
                }
                break;

            case 35:
                if (this.posX + spriteWidth() - 6 > opponents[this.findFrontmost(opponents)].posX) {
                    this.frameTime = this.frameCount() - 1;
                } else {
                    this.posX += 30;
                    world.direction = 40;
                    this.extraOffset = (byte) (30 - this.speed);
                }
                break;

            default:
                break;
        }
        world.moveCamera(this.speed + this.extraOffset, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
    }

    /**
     * Puts a party unit in a fixed pose: kind 0 state 24, kind 2 state 11; kind 1 plays 13 once
     * and then holds 14 when called every tick.
     */
    public final void setDefaultState() {

        switch (this.kind) {
            case 0:
                this.state = 24;
                break;

            case 1:
                if (this.state != 13 && this.state != 14) {
                    this.state = 13;
                }
                if (this.state == 13 && this.isAtLastFrame()) {
                    this.state = 14;
                }
                break;

            case 2:
                this.state = 11;
                break;

            default:
                return;
        }
    }

    /**
     * Death handling. Party units play state 4 then hold 5. Other kinds play state 7 for five
     * ticks, then lie in state 5 on the ground. After about seven more ticks, each opponent
     * overlapping its box shifted 6 px left gains 1 MP, and the unit is marked dead and moved to x
     * 500; after 30 ticks that happens anyway.
     */
    private void updateRespawn(BattleUnit[] opponents) {
        if (this.kind < 3) {
            if (this.isDead()) {
                if (this.state != 4 && this.state != 5) {
                    this.state = 4;
                }
                if (this.state == 4 && this.isAtLastFrame()) {
                    this.state = 5;
                }
            }
        } else if (this.isDead()) {
            if (this.state == 5) this.posY = groundY;
            if (this.state != 7 && this.state != 5) {
                this.state = 7;
            }

            if (this.state == 7) this.deathTick++;

            if (this.state == 7 && this.deathTick > 4) {
                this.state = 5;
                this.deathTick = 0;
            }

            if (this.state == 5) {
                this.deathTick++;

                if (this.deathTick > 6) {
                    for (byte i = 0; i < opponents.length; i++) {
                        if (opponents[i] != null && Sprite.overlaps(this.hitX(2) - 6, this.hitY(2), this.hitWidth(2), this.hitHeight(2),
                                opponents[i].hitX(2), opponents[i].hitY(2), opponents[i].hitWidth(2), opponents[i].hitHeight(2))) {
                            opponents[i].mp++;
                            this.dead = true;
                            this.posX = 500;
                        }
                    }
                }

                if (this.deathTick > 30) {
                    this.posX = 500;
                    this.dead = true;
                }
            }
        }
    }

    // returns 0 when exponent is 0
    private static int power(int base, int exponent) {
        // base is multiplied in exponent times, so power(10, 3) = 1000; drawNumber uses the zero
        // result to spot the last digit.
        int result = base;
        if (exponent > 0) {
            for (byte i = 1; i < exponent; i++) {
                result *= base;
            }
            return result;
        }
        return exponent;
    }

    /**
     * Width of value drawn from a strip of columns glyph cells: 245 on a 130 px, 13-column strip
     * is 3 × 10 = 30 px.
     */
    private static int numberWidth(Image image, int value, int columns) {
        String text = String.valueOf(value);
        return image.getWidth() / columns * text.length();
    }

    /**
     * Draws each digit by clipping to its cell and shifting the strip left so that digit's column
     * lands in the cell. For 305 it reads 3 (305 / 100 % 10), then 0, then 5 from value % 10,
     * because power returns 0 for the last place. The clip is reset to the full screen afterwards.
     */
    private void drawNumber(Graphics g, Image image, int value, int x, int y, int columns) {
        String text = String.valueOf(value);
        for (byte i = 0; i < text.length(); i++) {
            if (power(10, text.length() - i - 1) != 0) {
                g.setClip(x + i * image.getWidth() / columns, y, image.getWidth() / columns, image.getHeight());
                if (power(10, text.length() - i - 1) != 0) {
                    g.drawImage(image, x + i * image.getWidth() / columns
                            - value / power(10, text.length() - i - 1) % 10 * image.getWidth() / columns, y, 0);
                }
            } else {
                g.setClip(x + i * image.getWidth() / columns, y, image.getWidth() / columns, image.getHeight());
                g.drawImage(image, x + i * image.getWidth() / columns - value % 10 * image.getWidth() / columns, y, 0);
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws one cell of a sheet laid out in rows of image width / width cells; on a 91 px wide
     * sheet with 7 px cells, frame 10 is column 10 of row 0.
     */
    private static void drawFrame(Graphics g, Image image, int frame, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - frame % (image.getWidth() / width) * width, y - frame / (image.getWidth() / width) * height, 0);
    }

    /**
     * Clamps hp to 0..maxHp, then draws a red bar hp × width / maxHp long (90 of 120 over 40 px
     * gives 30), or hp, frame 10 of the strip and maxHp as digits. In bar mode it also
     * regenerates: on every 67th call, if the unit is alive and not in state 0, hpRegen is added.
     */
    public final void drawHpBar(Graphics g, int x, int y, Image image, int width, boolean asNumbers) {
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (hp < 0) {
            hp = 0;
        }
        if (!asNumbers) {
            g.setColor(255, 0, 0);
            if (maxHp != 0) {
                g.fillRect(x, y + 2, hp * width / maxHp, 4);
            }
            if (hp > 0 && hpRegenTick++ > 65 && this.state != 0) {
                hp += hpRegen;
                hpRegenTick = 0;
            }
        } else {
            drawNumber(g, image, hp, x, y - 4, 13);
            drawFrame(g, image, 10, x + numberWidth(image, hp, 13), y - 4, 7, 10);
            drawNumber(g, image, maxHp, x + numberWidth(image, hp, 13) + image.getWidth() / 13, y - 4, 13);
        }
    }

    /**
     * Same as drawHpBar for MP, in blue; MP regeneration also requires hp above 0.
     */
    public final void drawMpBar(Graphics g, int x, int y, Image image, int width, boolean asNumbers) {
        if (mp > maxMp) {
            mp = maxMp;
        }
        if (mp < 0) {
            mp = 0;
        }
        if (!asNumbers) {
            g.setColor(110, 110, 255);
            if (maxMp != 0) {
                g.fillRect(x, y + 2, mp * width / maxMp, 4);
            }
            if (hp > 0 && mpRegenTick++ > 65 && this.state != 0) {
                mp += mpRegen;
                mpRegenTick = 0;
            }
        } else {
            drawNumber(g, image, mp, x, y - 3, 13);
            drawFrame(g, image, 10, x + numberWidth(image, mp, 13), y - 3, 7, 10);
            drawNumber(g, image, maxMp, x + numberWidth(image, mp, 13) + image.getWidth() / 13, y - 3, 13);
        }
    }

    /**
     * Shows progress within the current level: experience past the previous threshold over that
     * level's span. At level 2 with exp 20 it shows 10 and 25, from thresholds 10 and 35.
     */
    public final void drawExp(Graphics g, int x, int y, Image image) {
        if (level > 1) {
            drawNumber(g, image, exp - expForLevel(level - 1), x, y - 3, 13);
            drawFrame(g, image, 10, x + numberWidth(image, exp - expForLevel(level - 1), 13), y - 3, 7, 10);
            drawNumber(g, image, expForLevel(level) - expForLevel(level - 1),
                    x + numberWidth(image, exp - expForLevel(level - 1), 13) + image.getWidth() / 13, y - 3, 13);
        } else {
            drawNumber(g, image, exp, x, y - 3, 13);
            drawFrame(g, image, 10, x + numberWidth(image, exp, 13), y - 3, 7, 10);
            drawNumber(g, image, expForLevel(level), x + numberWidth(image, exp, 13) + image.getWidth() / 13, y - 3, 13);
        }
    }

    // critical hit check
    private static boolean isInRange(int roll, BattleUnit attacker) {
        // critRoll runs 1 to 100, so critRate is the percent chance: a critRate of 5 makes rolls 1
        // to 5 critical.
        if (roll <= attacker.critRate) {
            return true;
        }
        return false;
    }

    /**
     * Returns {min, max} for the damage roll; attack 30 against defense 20 leaves 20, so rolls run
     * 12 to 20.
     */
    private int[] damageRange(BattleUnit attacker) {
        int[] range = new int[2];
        range[1] = 1;
        // A weak attacker (attack at most half our defense) deals a flat 2 to 10, but only while
        // this unit is neither attacking nor engaged; otherwise the scaled range applies, and
        // an effective attack below zero counts as zero, so such a hit deals 0.
        if (attacker.attack <= defense / 2 && !isAttacking && !engaged) {
            range[0] = 2;
            range[1] = 10;
        } else {
            range[0] = Math.max(attacker.attack - defense / 2, 0) * 6 / 10;
            range[1] = Math.max(attacker.attack - defense / 2, 0);
        }
        return range;
    }

    /**
     * A normal hit deals the roll itself. A critical hit ignores both roll and defense and deals
     * about 2.2 times the attacker's attack, rounded down in two parts: attack 25 gives 50 + 5 =
     * 55.
     */
    private int computeDamage(int roll, int critRoll, BattleUnit attacker) {
        if (!isInRange(critRoll, attacker)) {
            return roll;
        }
        return attacker.attack * 2 + attacker.attack * 2 / 10;
    }

    private boolean isDead() {
        if (hp <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Integer from min to max inclusive: the remainder of nextInt by the span lies within ±(span −
     * 1), and its absolute value within 0..span − 1.
     */
    private int randomInt(int min, int max) {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /**
     * Loads stats from an array ordered maxHp (hp starts full), attack, defense, critRate, exp and
     * expReward; it needs at least six entries.
     */
    public final void setStats(int[] stats) {
        maxHp = stats[0];
        hp = stats[0];
        attack = stats[1];
        defense = stats[2];
        critRate = stats[3];
        exp = stats[4];
        expReward = stats[5];
    }

    /**
     * Applies each buff on its first tick and removes the same amount after 121 ticks, so attack
     * and defense return to their earlier values if nothing else changed them meanwhile.
     */
    private void updateBuffs() {
        if (attackBuff != 0) {
            attackBuffTimer++;
            if (attackBuffTimer == 1) {
                attack += attackBuff;
            }
            if (attackBuffTimer > 120) {
                attackBuffTimer = 0;
                attack -= attackBuff;
                attackBuff = 0;
            }
        }
        if (defenseBuff != 0) {
            defenseBuffTimer++;
            if (defenseBuffTimer == 1) {
                defense += defenseBuff;
            }
            if (defenseBuffTimer > 120) {
                defenseBuffTimer = 0;
                defense -= defenseBuff;
                defenseBuff = 0;
            }
        }
    }

    /**
     * Rebuilds attack, defense and critRate from attributes with the per-kind formulas of
     * initStats and checkLevelUp; kind 1 with strength 12 and agility 15 gets attack 14 and
     * critRate 1. Defense and critRate lose any equipment bonus here, and applyEquipment adds it
     * back.
     */
    private void recalcStats() {
        if (kind == 0) {
            attack = strength + agility / 10;
            defense = vitality;
            critRate = agility / 10;
        } else if (kind == 1) {
            attack = strength + agility / 6;
            defense = vitality;
            critRate = agility / 8;
        } else if (kind == 2) {
            attack = intellect + strength / 10;
            defense = vitality;
            critRate = intellect / 10;
        }
    }

    /**
     * Level-1 stats per party kind; kind 0 starts with attack 16 (15 + 10 / 10), defense 8 and
     * critRate 1.
     */
    private void initStats() {
        if (kind == 0) {
            strength = 15;
            vitality = 8;
            intellect = 10;
            agility = 10;
            attack = strength + agility / 10;
            defense = vitality;
            maxHp = 200;
            hp = 200;
            maxMp = 10;
            mp = 10;
            exp = 0;
            critRate = agility / 10;
        } else if (kind == 1) {
            strength = 12;
            vitality = 5;
            intellect = 10;
            agility = 15;
            attack = strength + agility / 6;
            defense = vitality;
            maxHp = 160;
            hp = 160;
            maxMp = 12;
            mp = 12;
            exp = 0;
            critRate = agility / 8;
        } else if (kind == 2) {
            strength = 10;
            vitality = 3;
            intellect = 15;
            agility = 10;
            attack = intellect + strength / 10;
            defense = vitality;
            maxHp = 120;
            hp = 120;
            maxMp = 18;
            mp = 18;
            exp = 0;
            critRate = intellect / 10;
        }
    }

    /**
     * Draws the level-up text rising 2 px per call for 21 calls; a second line appears for kind 1
     * on levels divisible by 4 and for kind 2 on levels divisible by 3.
     */
    public final void drawLevelUp(Graphics g, TileMap world) {
        if (levelUp) {
            g.setColor(0);
            g.drawString("\u7b49\u7ea7\u63d0\u5347", posX - world.cameraX - 10, posY - world.cameraY - levelUpTick * 2 - 20, 0);
            if (kind != 0 && (kind == 0 && level % 2 == 0 || kind == 1 && level % 4 == 0 || kind == 2 && level % 3 == 0)) {
                g.drawString("\u9886\u609f\u65b0\u6280\u80fd", posX - world.cameraX - 20, posY - world.cameraY - levelUpTick * 2, 0);
            }
            levelUpTick++;
            if (levelUpTick > 20) {
                levelUpTick = 0;
                levelUp = false;
            }
        }
    }

    /**
     * Raises levels while exp covers the current level's threshold, so one large gain can grant
     * several levels. Each level adds per-kind attribute growth on cycles of one, two or three
     * levels and recomputes attack, defense and critRate. maxHp rises by bonusHp plus 60, 55 or 45
     * and maxMp by 1, 7 or 10, and hp and mp are refilled when refill is true.
     */
    public final void checkLevelUp(int bonusHp, boolean refill) {
        while (exp >= expForLevel(level)) {
            levelUp = true;
            if (kind == 0) {
                strength++;
                if (level % 2 == 0) {
                    vitality++;
                }
                if (level % 3 == 0) {
                    intellect++;
                    agility++;
                }
                attack = strength + agility / 10;
                defense = vitality;
                maxHp += bonusHp + 60;
                maxMp++;
                if (refill) {
                    hp = maxHp;
                    mp = maxMp;
                }
                critRate = agility / 10;
            } else if (kind == 1) {
                if (level % 2 == 0) {
                    strength++;
                    vitality++;
                }
                if (level % 3 == 0) {
                    intellect++;
                }
                agility++;
                attack = strength + agility / 6;
                defense = vitality;
                maxHp += bonusHp + 55;
                maxMp += 7;
                if (refill) {
                    hp = maxHp;
                    mp = maxMp;
                }
                critRate = agility / 8;
            } else if (kind == 2) {
                if (level % 3 == 0) {
                    strength++;
                    vitality++;
                    agility++;
                }
                intellect++;
                attack = intellect + strength / 10;
                defense = vitality;
                maxHp += bonusHp + 45;
                maxMp += 10;
                if (refill) {
                    hp = maxHp;
                    mp = maxMp;
                }
                critRate = intellect / 10;
            }
            level++;
        }
    }

    // total experience needed to leave the given level
    private static int expForLevel(int level) {
        // Sums 10 + (i² − 1) × 5 for every level below, then adds the same term for the level
        // itself: level 1 needs 10, level 2 needs 35 and level 3 needs 85.
        int total = 0;
        if (level > 1) {
            for (int i = 1; i < level; i++) {
                total += 10 + (i * i - 1) * 5;
            }
        }
        return 10 + (level * level - 1) * 5 + total;
    }

    /**
     * Rebuilds a party unit at targetLevel by resetting to level 1 and replaying each level-up
     * with bonusHp 6 and a refill. Setting exp to each threshold in turn gains exactly one level
     * per pass: gainExpTo(3) sets exp to 10, then 35, and ends at level 3 with full hp and mp and
     * no banner. Targets below 2 change nothing.
     */
    public final void gainExpTo(int targetLevel) {
        if (targetLevel < 2) {
            return;
        }
        initStats();
        level = 1;
        for (int i = 1; i < targetLevel; i++) {
            exp = expForLevel(i);
            checkLevelUp(6, true);
        }
        levelUp = false;
    }

    /**
     * Adds (equip) or removes (unequip) the item in items[slot]. Stats 2 to 9 change strength,
     * agility, intellect, vitality, hpRegen, mpRegen, maxHp and maxMp directly. Attack, defense
     * and critRate are then rebuilt, and stats 0 and 1 feed critBonus and defenseBonus, which are
     * added back last. Removing must pass the same item that was added so its values cancel.
     */
    public final void applyEquipment(Unit[] items, int slot, boolean equip) {
        if (items[slot] != null) {
            for (byte i = 0; i < items[slot].stats.length; i++) {
                if (items[slot].stats[i] != 0) {
                    switch (i) {
                        case 2:
                            if (equip) {
                                strength += items[slot].stats[i];
                                break;
                            }
                            strength -= items[slot].stats[i];
                            break;
                        case 3:
                            if (equip) {
                                agility += items[slot].stats[i];
                                break;
                            }
                            agility -= items[slot].stats[i];
                            break;
                        case 4:
                            if (equip) {
                                intellect += items[slot].stats[i];
                                break;
                            }
                            intellect -= items[slot].stats[i];
                            break;
                        case 5:
                            if (equip) {
                                vitality += items[slot].stats[i];
                                break;
                            }
                            vitality -= items[slot].stats[i];
                            break;
                        case 6:
                            if (equip) {
                                hpRegen += items[slot].stats[i];
                                break;
                            }
                            hpRegen -= items[slot].stats[i];
                            break;
                        case 7:
                            if (equip) {
                                mpRegen += items[slot].stats[i];
                                break;
                            }
                            mpRegen -= items[slot].stats[i];
                            break;
                        case 8:
                            if (equip) {
                                maxHp += items[slot].stats[i];
                                break;
                            }
                            maxHp -= items[slot].stats[i];
                            break;
                        case 9:
                            if (equip) {
                                maxMp = maxMp + items[slot].stats[i];
                            } else {
                                maxMp = maxMp - items[slot].stats[i];
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Must run between the two passes, since it overwrites defense and critRate; the bonuses
        // are added after it. With an empty slot only this refresh happens.
        recalcStats();
        if (items[slot] != null) {
            for (byte i = 0; i < items[slot].stats.length; i++) {
                if (items[slot].stats[i] != 0) {
                    switch (i) {
                        case 0:
                            if (equip) {
                                critBonus += items[slot].stats[i];
                                break;
                            }
                            critBonus -= items[slot].stats[i];
                            break;
                        case 1:
                            if (equip) {
                                defenseBonus = defenseBonus + items[slot].stats[i];
                            } else {
                                defenseBonus = defenseBonus - items[slot].stats[i];
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        critRate += critBonus;
        defense += defenseBonus;
    }
}
