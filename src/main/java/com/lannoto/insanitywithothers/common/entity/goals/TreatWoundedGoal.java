package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.HealerStyle;
import com.lannoto.insanitywithothers.common.entity.social.Medicine;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Healer's round.
 *
 * She looks over the members of her own faction within reach of her ward. The
 * one worst hurt (optionally weighed by how far away they are) gets treated:
 * she walks over, by way of the medicine chest if her bag is empty, and heals
 * them with a potion or golden apple from her own pack. If nobody is hurt, a
 * fighter short of potions, apples or rations is brought supplies instead.
 * Anyone still in a fight is left alone until they get clear.
 */
public class TreatWoundedGoal extends Goal {

    private static final double AT_PATIENT = 2.5D;
    private static final int TREAT_TIME = 40;
    private static final int ISSUE_TIME = 20;
    private static final int COOLDOWN = 60;
    private static final int LEG_LIMIT = 400;
    /** Within this distance of a foe, a patient still counts as being in a fight. */
    private static final double CONTACT = 7D;
    /** Draughts she carries on her own belt ready to hand out. */
    private static final int CARRY_POTIONS = 3;
    private static final int CARRY_APPLES_GATHERED = 1;
    /** Rations she keeps on hand to give out. */
    private static final int CARRY_CARROTS = 4;
    /** A fighter with fewer rations than this gets topped up. */
    private static final int LOW_RATIONS = 4;
    /** How often she looks for business, not every tick — there is a faction to
     *  walk every time. */
    private static final int RECHECK = 20;
    /** Why she is not acting is said once in twenty, not every time. */
    private static final int GRIPE_EVERY = 20;
    /** Every sixty ticks she logs where she is and what she is carrying. */
    private static final int HEARTBEAT = 60;

    /**
     * DONE ends the round at the next continue check; the tick does nothing for it.
     */
    private static enum Step { RESTOCK, TO_PATIENT, TREATING, TO_FIGHTER, ISSUING, DONE }

    private final PlayerMimic npc;
    private final Approach walk = new Approach();

    private Step step = Step.DONE;
    private PlayerMimic patient = null;
    private BlockPos shelf = null;
    private HealerStyle style = HealerStyle.TRIAGE;
    private int legTicks = 0;
    private int busy = 0;
    private int cooldown = 0;
    /** How many times she has had no business — counted for the grumble. */
    private int quietFor = 0;
    private int beat = 0;
    private int recheck = 0;

    public TreatWoundedGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Log why she is about nothing, once in every twenty calls. */
    private void gripe(String why) {
        quietFor++;
        // Logs on the 1st, 21st, 41st call and so on. quietFor is never reset, so the spacing
        // holds across rounds.
        if (quietFor % GRIPE_EVERY != 1) return;
        IWOMod.LOGGER.info("[Healer] {} is not doing a round: {}", npc.getLogName(), why);
    }

    private int healCooldown = 0;

    @Override
    public boolean m_8036_() {
        // The two cooldowns run one after the other, one call each. With healCooldown at 100 and
        // cooldown at 60, cooldown does not start falling until 100 calls have passed, so she
        // waits 160 calls before anything else is looked at.
        if (healCooldown > 0) { healCooldown--; return false; }
        if (cooldown > 0) { cooldown--; return false; }
        // Only healers, or mimics with debug alchemy switched on.
        if (npc.getRole() != MimicRole.HEALER && !npc.isDebugAlchemy()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // recheck only counts down for a healer on a server level. It is reset before the checks
        // below, so after any refusal or any start she waits another twenty calls.
        if (recheck > 0) { recheck--; return false; }
        recheck = RECHECK;
        if (npc.isCaptive() || npc.isHired()) { gripe("it is not its own master"); return false; }
        if (npc.m_5803_() || npc.isRestingInBed()) { gripe("it is asleep"); return false; }
        if (npc.m_5448_() != null) { gripe("it has a fight on"); return false; }
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null) { gripe("it belongs to no faction, so it has no one to treat"); return false; }
        this.style = HealerStyle.of(npc.getPersonality());
        this.shelf = Medicine.infirmaryChest(level, f);

        // 1) Find someone hurt to treat. Needs no medicine yet — she restocks on
        //    the way if she has no medicine and there is a chest.
        this.patient = pickPatient(level, f);
        if (patient != null) {
            // She restocks only when she carries no draught or apple and there is a chest; with no
            // chest she goes empty-handed.
            step = (potionsCarried() + applesCarried() > 0 || shelf == null) ? Step.TO_PATIENT : Step.RESTOCK;
            legTicks = 0; busy = 0; walk.reset();
            IWOMod.LOGGER.info("[Healer] {} ({}) is going to {} — {}% health{}",
                    npc.getLogName(), style.label(), patient.getLogName(),
                    (int) (Medicine.healthFraction(patient) * 100), step == Step.RESTOCK ? ", by way of the medicine chest" : "");
            return true;
        }

        // 2) Nobody hurt — is there a fighter short of potions, apples or rations?
        this.patient = pickFighterNeedingKit(level, f);
        if (patient != null) {
            // Nothing to hand out and nowhere to get it: say so and stay put.
            if (carrying() <= 0 && shelf == null) {
                gripe("it has no medicine and its faction has no medicine chest to draw from");
                patient = null;
                return false;
            }
            step = carrying() > 0 ? Step.TO_FIGHTER : Step.RESTOCK;
            legTicks = 0; busy = 0; walk.reset();
            IWOMod.LOGGER.info("[Healer] {} ({}) is taking supplies to {}", npc.getLogName(), style.label(), patient.getLogName());
            return true;
        }
        gripe(whyNobody(level, f));
        return false;
    }

    @Override public boolean m_8045_() {
        if (step == Step.DONE) return false;
        if (npc.isCaptive()) return false;
        if (npc.m_5448_() != null) { IWOMod.LOGGER.info("[Healer] {} has been set upon — the round is off", npc.getLogName()); return false; }
        // A null patient does not end the round here; the steps themselves end on null.
        return patient == null || patient.m_6084_();
    }

    @Override public void m_8056_() { legTicks = 0; }

    @Override public void m_8041_() {
        // Stopping always clears the path and sets the 60-call cooldown, however the round ended.
        npc.m_21573_().m_26573_();
        walk.reset();
        step = Step.DONE; patient = null;
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) { step = Step.DONE; return; }
        heartbeat();
        switch (step) {
            case RESTOCK -> tickRestock(level);
            case TO_PATIENT -> tickWalkTo(level, Step.TREATING);
            case TREATING -> tickTreat(level);
            case TO_FIGHTER -> tickWalkTo(level, Step.ISSUING);
            case ISSUING -> tickIssue(level);
            default -> {}
        }
    }

    /**
     * Every sixty ticks, log what she is doing, how far she is from her patient,
     * and what she is carrying.
     */
    private void heartbeat() {
        beat++;
        if (beat % HEARTBEAT != 0) return;
        String where = patient == null ? "nobody in mind"
                : (int) Math.sqrt(npc.m_20280_(patient)) + " blocks from " + patient.getLogName();
        IWOMod.LOGGER.info("[Healer] {} — {} — {} — carrying {} draught(s), {} apple(s)",
                npc.getLogName(), step, where, potionsCarried(), applesCarried());
    }

    /** Walk to the ALCHEMIST chest and draw draughts, apples and rations for
     *  her own kit. */
    private void tickRestock(ServerLevel level) {
        if (shelf == null) { step = patientIsFighterOnly() ? Step.TO_FIGHTER : Step.TO_PATIENT; return; }
        // Within three blocks of the chest counts as being there.
        if (!npc.m_20183_().m_123314_(shelf, 3.0D)) {
            walk.to(level, npc, shelf, 1.0D, 2.0D);
            // Don't try forever — give up and log it.
            if (walk.gaveUp() || ++legTicks > LEG_LIMIT) {
                IWOMod.LOGGER.info("[Healer] {} could not get to the medicine chest — going empty-handed", npc.getLogName());
                step = patientIsFighterOnly() ? Step.TO_FIGHTER : Step.TO_PATIENT;
                legTicks = 0; walk.reset();
            }
            return;
        }
        npc.m_21573_().m_26573_();
        int tookP = 0, tookA = 0;
        // Each loop stops at its target or as soon as the chest has none left.
        // CARRY_APPLES_GATHERED is one, so at most one apple is drawn.
        while (potionsCarried() < CARRY_POTIONS) {
            ItemStack got = Medicine.drawPotion(level, shelf);
            if (got.m_41619_()) break;
            ItemStack left = npc.getInventory().m_19173_(got);
            // No room in her bag: it goes back on the shelf.
            if (!left.m_41619_()) { if (FactionStores.insertStack(level, shelf, left, left.m_41613_()) > 0) npc.m_19983_(left); break; }
            tookP++;
        }
        while (applesCarried() < CARRY_APPLES_GATHERED) {
            ItemStack got = Medicine.drawApple(level, shelf);
            if (got.m_41619_()) break;
            ItemStack left = npc.getInventory().m_19173_(got);
            if (!left.m_41619_()) { if (FactionStores.insertStack(level, shelf, left, left.m_41613_()) > 0) npc.m_19983_(left); break; }
            tookA++;
        }
        // Carrots are the rations she hands out to fighters.
        int tookC = 0;
        if (carriedCarrots() < CARRY_CARROTS) {
            // Asks only for the shortfall: carrying 1 against 4 asks for 3, and fewer may come
            // back.
            tookC = FactionStores.remove(level, shelf, i -> i == Items.f_42677_, CARRY_CARROTS - carriedCarrots());
            if (tookC > 0) {
                int back = npc.getInventory().add(Items.f_42677_, tookC);
                if (back > 0) { FactionStores.insert(level, shelf, Items.f_42677_, back); tookC -= back; }
            }
        }
        IWOMod.LOGGER.info("[Healer] {} took {} draught(s), {} apple(s) and {} ration(s) off the shelf (shelf now {} draughts / {} apples / {} rations)",
                npc.getLogName(), tookP, tookA, tookC,
                Medicine.potionsOnShelf(level, shelf), Medicine.applesOnShelf(level, shelf), Medicine.carrotsOnShelf(level, shelf));
        // Only if she still has nothing for this round after drawing (a patient needs a draught or
        // an apple; a fighter takes rations too); whatever she already held keeps the round going.
        if ((patientIsFighterOnly() ? carrying() : potionsCarried() + applesCarried()) <= 0) {
            // Nothing on the shelf and nothing in her bag: end the round.
            IWOMod.LOGGER.info("[Healer] {} found the medicine chest EMPTY — nothing to treat with", npc.getLogName());
            step = Step.DONE; return;
        }
        legTicks = 0; walk.reset();
        step = patientIsFighterOnly() ? Step.TO_FIGHTER : Step.TO_PATIENT;
    }

    private boolean patientIsFighterOnly() {
        // Decided afresh from current health, so a fighter who got hurt while she was at the chest
        // is treated rather than supplied.
        return patient != null && !Medicine.worthTreating(patient);
    }

    /** Walk within arm's reach of the patient; wait while they are still in a fight. */
    private void tickWalkTo(ServerLevel level, Step onArrival) {
        if (patient == null || !patient.m_6084_()) { step = Step.DONE; return; }
        // Don't walk into a fight; wait for the patient to get clear.
        if (inContact(level, patient)) {
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_148051_(patient);
            // ...but not forever.
            if (++legTicks > LEG_LIMIT) {
                IWOMod.LOGGER.info("[Healer] {} waited for {} to get clear and it never did — giving up on them",
                        npc.getLogName(), patient.getLogName());
                step = Step.DONE;
            }
            return;
        }
        // Compared squared: 2.5 blocks is 6.25.
        if (npc.m_20280_(patient) <= AT_PATIENT * AT_PATIENT) {
            npc.m_21573_().m_26573_(); walk.reset();
            busy = 0; step = onArrival; return;
        }
        walk.to(level, npc, patient.m_20183_(), 1.15D, AT_PATIENT);
        if (walk.gaveUp() || ++legTicks > LEG_LIMIT) {
            IWOMod.LOGGER.info("[Healer] {} could not reach {} — ending the round", npc.getLogName(), patient.getLogName());
            step = Step.DONE;
        }
    }

    /** At the bedside: use a potion or apple from her bag to heal the patient. */
    private void tickTreat(ServerLevel level) {
        if (patient == null || !patient.m_6084_()) { step = Step.DONE; return; }
        // 16 is four blocks squared. Stepping back to walking resets legTicks, and busy is reset
        // on the next arrival, so treatment starts over.
        if (npc.m_20280_(patient) > 16.0D) { step = Step.TO_PATIENT; legTicks = 0; return; }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_148051_(patient);
        if (busy % 10 == 0) {
            npc.m_6674_(InteractionHand.MAIN_HAND);
            level.m_8767_(ParticleTypes.f_123806_, patient.m_20185_(), patient.m_20188_(), patient.m_20189_(), 6, 0.3D, 0.3D, 0.3D, 0.01D);
        }
        // Treatment time is scaled by the healer's work speed.
        if (++busy < npc.scaleWorkTicks(TREAT_TIME)) return;

        boolean serious = Medicine.badlyHurt(patient);
        ItemStack used = ItemStack.f_41583_;
        // An apple for the badly hurt; otherwise a potion first.
        if (serious) used = takeFromBag(true);
        if (used.m_41619_()) used = takeFromBag(false);
        if (used.m_41619_()) used = takeFromBag(true);
        if (used.m_41619_()) {
            IWOMod.LOGGER.info("[Healer] {} has run out of medicine at {}'s side", npc.getLogName(), patient.getLogName());
            npc.speak(Component.m_237115_("speech.insanitywithothers.healer.empty"));
            step = Step.DONE; return;
        }
        float before = patient.m_21223_();
        // A specialist's bonus adds to what the medicine restores.
        double restored = Medicine.healFrom(used) + MimicSpecialty.healerBonusHp(npc);
        patient.m_5634_((float) restored);
        // Trait-driven sanity effects on the patient and on the healer.
        double toPatient = npc.traitHealSanityPatient();
        // Scaled by the hp restored: 8 restored with a factor of 0.25 gives 2 sanity. The healer's
        // own sanity change is a flat amount, not scaled.
        if (toPatient != 0) patient.addSanity((float) (restored * toPatient));
        if (npc.traitHealSanitySelf() != 0) npc.addSanity((float) npc.traitHealSanitySelf());
        // Some healers also leave the patient regenerating.
        if (npc.traitHealRegen()) patient.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 2400, 0));
        // Trait cooldown before the next round, and healer xp for this one.
        healCooldown = npc.traitHealCooldown();
        MimicXp.completed(npc, MimicRole.HEALER);
        level.m_8767_(ParticleTypes.f_123750_, patient.m_20185_(), patient.m_20188_() + 0.2D, patient.m_20189_(), 5, 0.35D, 0.35D, 0.35D, 0.0D);
        level.m_5594_(null, patient.m_20183_(), SoundEvents.f_11911_, SoundSource.NEUTRAL, 0.7F, 1.0F);

        npc.getRelations().adjust(patient.m_20148_(), 3);
        patient.getRelations().adjust(npc.m_20148_(), 4);
        npc.speak(Component.m_237110_(serious ? "speech.insanitywithothers.healer.treat_serious" : "speech.insanitywithothers.healer.treat", patient.getBaseName()));
        IWOMod.LOGGER.info("[Healer] {} treated {} with {} — {} → {} of {} hp",
                npc.getLogName(), patient.getLogName(), used.m_41786_().getString(), (int) before, (int) patient.m_21223_(), (int) patient.m_21233_());
        step = Step.DONE; // one patient per round; she can go again next time
    }

    /** Hand potions, apples and rations to a fighter. */
    private void tickIssue(ServerLevel level) {
        if (patient == null || !patient.m_6084_()) { step = Step.DONE; return; }
        if (npc.m_20280_(patient) > 16.0D) { step = Step.TO_FIGHTER; legTicks = 0; return; }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_148051_(patient);
        if (++busy < npc.scaleWorkTicks(ISSUE_TIME)) return;

        int gavePots = 0, gaveApples = 0;
        // A fighter is filled to two potions and one apple, never past them, and only from what
        // she holds.
        while (potionsOn(patient) < 2 && potionsCarried() > 0) {
            ItemStack one = takeFromBag(false);
            if (one.m_41619_()) break;
            ItemStack left = patient.getInventory().m_19173_(one);
            if (!left.m_41619_()) { npc.getInventory().m_19173_(left); break; }
            gavePots++;
        }
        while (applesOn(patient) < 1 && applesCarried() > 0) {
            ItemStack one = takeFromBag(true);
            if (one.m_41619_()) break;
            ItemStack left = patient.getInventory().m_19173_(one);
            if (!left.m_41619_()) { npc.getInventory().m_19173_(left); break; }
            gaveApples++;
        }
        // Top up rations as well.
        int gaveRations = 0;
        if (carriedCarrots() > 0 && patient.getFoodCount() < LOW_RATIONS) {
            // Tops up to LOW_RATIONS: a fighter with 1 ration, while she holds 4, gets 3.
            int want = Math.min(carriedCarrots(), LOW_RATIONS - patient.getFoodCount());
            gaveRations = npc.getInventory().consume(Items.f_42677_, want);
            if (gaveRations > 0) {
                int back = patient.getInventory().add(Items.f_42677_, gaveRations);
                if (back > 0) { npc.getInventory().add(Items.f_42677_, back); gaveRations -= back; }
            }
        }
        // If nothing was handed over, the round ends without sound or speech.
        if (gavePots + gaveApples + gaveRations == 0) {
            IWOMod.LOGGER.info("[Healer] {} had nothing spare for {} after all", npc.getLogName(), patient.getLogName());
            step = Step.DONE; return;
        }
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.6F, 1.2F);
        npc.speak(Component.m_237110_("speech.insanitywithothers.healer.issue", patient.getBaseName()));
        IWOMod.LOGGER.info("[Healer] {} issued {} draught(s), {} golden apple(s) and {} ration(s) to {} ({})",
                npc.getLogName(), gavePots, gaveApples, gaveRations, patient.getLogName(),
                patient.getMilitaryClass() == MilitaryClass.NONE
                        ? String.valueOf(patient.getRole()) : String.valueOf(patient.getMilitaryClass()));
        step = Step.DONE;
    }

    // ---- choosing who ----

    /** How far she will range for a sick friendly, per her style. */
    private double reach() {
        return switch (style) {
            case WARD_ONLY -> 12D;
            case TRIAGE -> 28D;
            case FIELD_MEDIC -> 64D;
        };
    }

    /** The hospital ward: the infirmary if she has one, else home, else where she stands. */
    private BlockPos base() {
        // The chest takes precedence over the house, so a faction with a chest wards from there.
        return shelf != null ? shelf : (npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_());
    }

    private boolean inReach(PlayerMimic m) {
        // Squared: TRIAGE compares against 28 × 28 = 784.
        return m.m_20183_().m_123331_(base()) <= reach() * reach();
    }

    private PlayerMimic pickPatient(ServerLevel level, Faction f) {
        // Lowest health fraction wins — the closest I have to triage.
        PlayerMimic best = null;
        double bestScore = Double.MAX_VALUE;
        for (PlayerMimic m : candidates(level, f)) {
            if (!Medicine.worthTreating(m)) continue;
            if (inContact(level, m)) continue; // don't walk into a fight for her
            double hurt = Medicine.healthFraction(m);
            double score;
            if (style.weighsDistance()) {
                // Mostly how badly they are hurt, but a long walk is a real cost.
                double away = Math.sqrt(npc.m_20280_(m));
                // With TRIAGE (reach 28), a patient at 50% standing 28 blocks off scores 0.5 + 0.5
                // = 1.0 and loses to one at 80% beside her (0.8). Strict less-than keeps the first
                // of equal scores.
                score = hurt + (away / reach()) * 0.5D;
            } else {
                score = hurt;
            }
            if (score < bestScore) { bestScore = score; best = m; }
        }
        return best;
    }

    private PlayerMimic pickFighterNeedingKit(ServerLevel level, Faction f) {
        // Empty-handed, she looks for a fighter only if the chest holds at least one potion, apple
        // or ration.
        if (carrying() <= 0) {
            // Empty-handed: only worth it if the chest has something to carry.
            boolean chestHas = shelf != null && (Medicine.potionsOnShelf(level, shelf) + Medicine.applesOnShelf(level, shelf) + Medicine.carrotsOnShelf(level, shelf)) > 0;
            if (!chestHas) return null;
        }
        PlayerMimic best = null;
        double nearest = Double.MAX_VALUE;
        for (PlayerMimic m : candidates(level, f)) {
            if (!Medicine.fights(m)) continue;
            // Already carrying the kit and carrying provisions → leave them be.
            if (potionsOn(m) >= 2 && applesOn(m) >= 1 && m.getFoodCount() >= LOW_RATIONS) continue;
            if (inContact(level, m)) continue;
            double d = npc.m_20280_(m);
            if (d < nearest) { nearest = d; best = m; }
        }
        return best;
    }

    // ---- who is in reach ----

    /** Every living, free mimic of her own faction within her reach. */
    private List<PlayerMimic> candidates(ServerLevel level, Faction f) {
        double r = reach() + 8D;
        // The box is centred on her, not on the ward. A mimic counts only if it is within reach +
        // 8 of her and also within reach of the ward.
        return level.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(r),
                m -> m != npc && m.m_6084_() && !m.isCaptive() && f.isMember(m.m_20148_()) && inReach(m));
    }

    /** True while the mimic is still in a fight: close to a live target, or
     *  something nearby last hurt it. */
    private boolean inContact(ServerLevel level, PlayerMimic m) {
        // Contact is either the mimic's own live target within seven blocks, or any living thing
        // within seven blocks whose m_21214_ is this mimic.
        if (m.m_5448_() != null && m.m_5448_().m_6084_() && m.m_20280_(m.m_5448_()) <= CONTACT * CONTACT) return true;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, m.m_20191_().m_82400_(CONTACT),
                o -> o != m && o.m_6084_() && o.m_21214_() == m)) {
            if (e != null) return true;
        }
        return false;
    }

    // ---- why she is idle, and what's in her bag ----

    /** WHY there is no one to treat — said out loud, once in a while, so a round
     *  that does nothing is a sentence and not a mystery. */
    private String whyNobody(ServerLevel level, Faction f) {
        int seen = 0, hurt = 0, contact = 0, kitted = 0;
        for (PlayerMimic m : candidates(level, f)) {
            seen++;
            if (Medicine.worthTreating(m)) { hurt++; if (inContact(level, m)) contact++; }
            else if (Medicine.fights(m)) kitted++;
        }
        // Reasons are tried in this order, and the first that fits is given.
        if (seen == 0) return "nobody of its own faction is within " + (int) reach() + " blocks of the ward (" + style.label() + ")";
        // contact can only reach hurt when every hurt mimic is in contact.
        if (hurt > 0 && contact >= hurt) return hurt + " hurt, but every one of them is still in contact — it is waiting for them to fall back";
        if (hurt == 0 && kitted == 0) return seen + " of its own about, all hale and all supplied";
        if (shelf == null) return "there is no ALCHEMIST chest to draw medicine from";
        return "nothing to do: " + Medicine.potionsOnShelf(level, shelf) + " draught(s) and "
                + Medicine.applesOnShelf(level, shelf) + " apple(s) on the shelf, " + seen + " of its own in reach";
    }

    private int potionsCarried() {
        return npc.getInventory().countMatching(Medicine::isHealingPotion);
    }

    private int applesCarried() {
        return npc.getInventory().countMatching(Medicine::isGoldenApple);
    }

    private int carriedCarrots() {
        return npc.getInventory().count(Items.f_42677_);
    }

    private int carrying() {
        // Carrots count here too: rations are part of what she hands a fighter.
        return potionsCarried() + applesCarried() + carriedCarrots();
    }

    private static int potionsOn(PlayerMimic m) {
        // A mimic with no inventory counts as holding none.
        return m.getInventory() == null ? 0 : m.getInventory().countMatching(Medicine::isHealingPotion);
    }

    private static int applesOn(PlayerMimic m) {
        return m.getInventory() == null ? 0 : m.getInventory().countMatching(Medicine::isGoldenApple);
    }

    /** Pull a single apple or potion out of her own pack (mutates the inventory). */
    private ItemStack takeFromBag(boolean apple) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return ItemStack.f_41583_;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            if (apple ? !Medicine.isGoldenApple(s) : !Medicine.isHealingPotion(s)) continue;
            // Splits one item off the first matching slot and clears the slot once it empties. An
            // empty stack back means none was found, which every caller tests for.
            ItemStack one = s.m_41777_();
            one.m_41764_(1);
            s.m_41774_(1);
            if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
            return one;
        }
        return ItemStack.f_41583_;
    }
}
