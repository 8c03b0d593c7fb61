package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.Gifts;
import com.lannoto.insanitywithothers.common.entity.social.PlayerTastes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gifts — a mimic brings a present to somebody it is friends with.
 *
 * <p>The receiver is either a <b>player</b> the mimic counts as a friend, who
 * gets something picked by what the mimic knows of their taste, or a fellow
 * <b>mimic</b> it is on good terms with, who gets something chosen from that
 * mimic's own preferences. The item is taken from a faction store or picked
 * where it grows, carried over and handed across (for a mimic) or offered
 * (for a player, who answers later).</p>
 */
public class GiftGoal extends Goal {

    private final PlayerMimic npc;

    /** Ticks to wait after a gift attempt before looking again. */
    private static final int COOLDOWN = 2400;
    /** Ticks before the same receiver can get another gift. */
    private static final int PAIR_COOLDOWN = 2400 * 5;
    private static final double SEEK_RANGE = 32.0;
    private static final double HANDOVER_SQ = 3.0 * 3.0;
    private static final int OFFER_TICKS = 30;
    /** Patience for a long walk - a store may be a house away. */
    private static final int WALK_PATIENCE = 600;
    /** How far she searches for something growing to pick. */
    private static final int FORAGE_RADIUS = 24;
    /** A short rest before looking again when nothing could be given. */
    private static final int RETRY = 200;
    /** Only every this many failed checks gets logged. */
    private static final int GRIPE_EVERY = 4;

    private enum Phase { FETCH_STORE, FETCH_WORLD, DELIVER, OFFER }

    private Phase phase;
    private PlayerMimic friend;
    /** Her receiver, when that is a player she is friends with. */
    private ServerPlayer patron;
    private Gifts.Offer offer;
    /** Where the thing is - in the store, or out in the world still growing. */
    private BlockPos source;
    private ItemStack heldBefore = ItemStack.f_41583_;
    private boolean holdingOut = false;
    /** How many of the item she currently holds in her hand. */
    private int carried = 0;
    private int offerTimer = 0;
    private int walkTicks = 0;
    private int cooldown = 0;
    private int quietFor = 0;
    private final Map<UUID, Long> lastGift = new HashMap<>();

    /** Her legs between the store and her friend. See {@link Approach}. */
    private final Approach walk = new Approach();

    /** Ticks between asking a player what they like. */
    private static final int ASK_COOLDOWN = 6000;

    private void gripe(String why) {
        // Logs the 1st, 5th, 9th and later gripes in that pattern. quietFor is never reset, so the
        // count runs across all reasons together.
        if (++quietFor % GRIPE_EVERY != 1) return;
        IWOMod.LOGGER.info("[Gift] {} is not giving anybody anything: {}", npc.getLogName(), why);
    }

    /** Her receiver, whichever kind. */
    private LivingEntity receiver() { return friend != null ? friend : patron; }
    /** Whether her receiver is a player rather than a mimic. */
    private boolean givingToPlayer() { return patron != null; }
    private String receiverName() {
        if (friend != null) return friend.getBaseName();
        if (patron != null) return patron.m_36316_().getName();
        return "somebody";
    }
    private UUID receiverId() {
        LivingEntity r = receiver();
        return r == null ? null : r.m_20148_();
    }
    /** What her receiver cares for - a mimic's own, a player's only if she has learned it. */
    private com.lannoto.insanitywithothers.common.entity.social.Gifts.Taste tasteOf(ServerLevel level) {
        if (friend != null) return friend.getPreferences();
        if (patron == null) return null;
        // She does not know this player's taste yet.
        if (!npc.knowsTasteOf(patron.m_20148_())) return null;
        return com.lannoto.insanitywithothers.common.entity.social.PlayerTastes.get(level).peek(patron.m_20148_());
    }

    public GiftGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The countdown only advances when this check is called. The call that spends the last
        // tick still returns false.
        if (cooldown > 0) { cooldown--; return false; }
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) {
            gripe("it is in the middle of a build"); return false;
        }
        if (npc.isCaptive()) { gripe("it is a prisoner"); return false; }
        if (npc.isRestingInBed()) { gripe("it is in bed"); return false; }
        if (!npc.autonomyAllowed()) { gripe("it is on a job and not living freely"); return false; }
        if (npc.getInventory() == null) { gripe("it has no pack"); return false; }

        // A player friend comes first; only then does she look for a mimic friend.
        friend = null;
        patron = findPatron(level);
        if (patron != null) {
            offer = Gifts.offer(npc, tasteOf(level), receiverName());
            if (!offer.nothing()) return route(level);
            // Nothing worth giving them - maybe ask what they like instead.
            maybeAskWhatYouLike(level, offer.why());
            // Cleared so a mimic friend can be tried. No cooldown is set on this path, so the
            // mimic search still runs this same call.
            patron = null;
        }

        friend = findFriend(level);
        if (friend == null) {
            gripe("no friend of its within " + (int) SEEK_RANGE + " blocks");
            cooldown = RETRY;
            return false;
        }
        offer = com.lannoto.insanitywithothers.common.entity.social.Gifts.offer(npc, friend);
        if (offer.nothing()) {
            gripe(offer.why());
            cooldown = RETRY;
            return false;
        }
        return route(level);
    }

    /**
     * Decide where the gift comes from. If it has to be fetched, try a store
     * first, then something growing nearby; failing both, fall back to
     * another offer that needs no fetching.
     */
    private boolean route(ServerLevel level) {
        if (offer.fetch()) {
            source = findInStore(level, offer.item());
            if (source != null) { phase = Phase.FETCH_STORE; return true; }
            source = findGrowing(level, offer.item());
            if (source != null) { phase = Phase.FETCH_WORLD; return true; }
            // Fetching failed both ways, so the fallback goes straight to DELIVER without fetching
            // and must already be in her pack. If it is not, raiseHand fails on arrival and the
            // gift is abandoned.
            offer = Gifts.fallback(npc, tasteOf(level), receiverName());
            if (offer.nothing()) {
                gripe(offer.why());
                // Both cleared so receiver() stays null after a failed route.
                friend = null; patron = null;
                cooldown = RETRY;
                return false;
            }
            IWOMod.LOGGER.info("[Gift] {} {}", npc.getLogName(), offer.why());
        }
        phase = Phase.DELIVER;
        return true;
    }

    /**
     * The last stretch to a player and the offer itself are not broken off by her watching the
     * player (PlayerReactionGoal, higher priority, takes LOOK for a player inside her box grown by
     * 6 blocks, ~9 on a diagonal); otherwise she would always be stopped before reaching the
     * 3-block handover.
     */
    @Override
    public boolean m_6767_() {
        return !(givingToPlayer() && (phase == Phase.DELIVER || phase == Phase.OFFER)
                && npc.m_20191_().m_82400_(8.0).m_82381_(patron.m_20191_()));
    }

    @Override
    public boolean m_8045_() {
        LivingEntity r = receiver();
        if (r == null || !r.m_6084_() || offer == null) return false;
        if (npc.isBuildingHouse() || npc.isCaptive()) return false;
        // Abandon the gift if the relationship craters before the handover.
        return givingToPlayer() ? npc.isPlayerFriend(patron)
                                : npc.getRelations().isFriend(friend.m_20148_());
    }

    @Override
    public void m_8056_() {
        walkTicks = 0;
        offerTimer = 0;
        walk.reset();
    }

    @Override
    public void m_8041_() {
        // The hand is lowered before offer is cleared. lowerHand needs offer.item() to put the
        // carried items back in her pack; if offer were cleared first, those items would vanish
        // when her old hand item is restored.
        lowerHand(true);
        npc.m_21573_().m_26573_();
        friend = null;
        patron = null;
        offer = null;
        source = null;
        phase = null;
        // Every end of a started gift, successful or not, sets the long cooldown. This overrides
        // any shorter RETRY.
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity r = receiver();
        if (r == null || offer == null) return;

        switch (phase) {
            case FETCH_STORE -> tickFetchStore(level);
            case FETCH_WORLD -> tickFetchWorld(level);
            case DELIVER -> tickDeliver(level);
            case OFFER -> tickOffer(level);
        }
    }

    /** Walk to the store, take out what she came for, then go to deliver it. */
    private void tickFetchStore(ServerLevel level) {
        if (source == null) { abandon("there is no store to fetch from"); return; }
        // Looks at the top of the store block (+1.0 on y), while plants are looked at in their
        // middle.
        npc.m_21563_().m_24946_(source.m_123341_() + 0.5, source.m_123342_() + 1.0, source.m_123343_() + 0.5);
        if (npc.m_20183_().m_123314_(source, 2.0) && BuilderHelpers.canTouch(level, npc, source)) {
            Item want = offer.item();
            // This can take fewer than offer.count() if the store holds less, and the smaller
            // amount is what gets delivered.
            int taken = FactionStores.remove(level, source, it -> it == want, offer.count());
            if (taken <= 0) { abandon("there was no " + offer.name() + " left in the store after all"); return; }
            int spare = npc.getInventory().add(want, taken);
            // Anything her pack cannot take is dropped at her feet instead of being lost.
            if (spare > 0) {
                level.m_7967_(new ItemEntity(level,
                    npc.m_20185_(), npc.m_20186_() + 0.5, npc.m_20189_(),
                    new ItemStack(want, spare)));
            }
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11749_,
                SoundSource.BLOCKS, 0.5F, 1.2F);
            IWOMod.LOGGER.info("[Gift] {} took {} x{} out of the store for {}",
                npc.getLogName(), offer.name(), taken, receiverName());
            source = null;
            // Each leg gets its own WALK_PATIENCE of 600 ticks. walkTicks only counts the current
            // leg.
            walkTicks = 0;
            phase = Phase.DELIVER;
            return;
        }
        walk.to(level, npc, source, 1.0, 1.6);
        if (walk.gaveUp() || ++walkTicks > WALK_PATIENCE) {
            abandon("it could not reach the store at " + source.m_123344_());
        }
    }

    /**
     * Walk to the plant she wants and pick it, one at a time, until she has
     * enough or nothing more is within reach.
     */
    private void tickFetchWorld(ServerLevel level) {
        Item want = offer.item();
        // The pack count includes any of the item she already had. Existing stock therefore counts
        // towards offer.count() and can send her straight to delivery.
        if (npc.getInventory().count(want) >= offer.count()) {
            arrivedWithIt(level);
            return;
        }
        // source is only null here when no plant was found for this leg.
        if (source == null) { abandon("there is nothing growing to pick"); return; }
        npc.m_21563_().m_24946_(source.m_123341_() + 0.5, source.m_123342_() + 0.5, source.m_123343_() + 0.5);
        if (npc.m_20183_().m_123314_(source, 2.0) && BuilderHelpers.canTouch(level, npc, source)) {
            BlockState st = level.m_8055_(source);
            if (!pickable(st, want)) {
                // Somebody took it while she was walking there - try the next one.
                nextOrSettle(level, "the one it was walking to is gone");
                return;
            }
            // Exactly one item is counted per block picked, whatever the block would otherwise
            // have dropped. With no room in her pack she leaves the plant standing.
            if (npc.getInventory().add(want, 1) > 0) {
                if (npc.getInventory().count(want) > 0) { arrivedWithIt(level); return; }
                abandon("its pack is full");
                return;
            }
            // Break it without drops; the item goes straight into her pack.
            level.m_46953_(source, false, npc);
            sendSwing(level);
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11988_,
                SoundSource.BLOCKS, 0.6F, 1.1F);
            walk.reset();
            walkTicks = 0;
            if (npc.getInventory().count(want) >= offer.count()) { arrivedWithIt(level); return; }
            nextOrSettle(level, "that was the last one within reach");
            return;
        }
        walk.to(level, npc, source, 1.0, 1.6);
        if (walk.gaveUp() || ++walkTicks > WALK_PATIENCE) {
            abandon("it could not get to the " + offer.name() + " growing at " + source.m_123344_());
        }
    }

    /**
     * Move on to the next plant in reach, or, when there is none, deliver
     * whatever she has picked so far; with nothing picked, give up.
     */
    private void nextOrSettle(ServerLevel level, String why) {
        source = findGrowing(level, offer.item());
        if (source != null) return;
        if (npc.getInventory().count(offer.item()) > 0) {
            IWOMod.LOGGER.info("[Gift] {} is giving {} a shorter bunch of {} — {}",
                npc.getLogName(), receiverName(), offer.name(), why);
            arrivedWithIt(level);
            return;
        }
        abandon(why);
    }

    private void arrivedWithIt(ServerLevel level) {
        IWOMod.LOGGER.info("[Gift] {} has {} x{} for {} — taking it over",
            npc.getLogName(), offer.name(), npc.getInventory().count(offer.item()), receiverName());
        source = null;
        walkTicks = 0;
        walk.reset();
        phase = Phase.DELIVER;
    }

    private void abandon(String why) {
        IWOMod.LOGGER.info("[Gift] {} gave up on the present for {}: {}",
            npc.getLogName(), receiverName(), why);
        // Clearing both receivers is what ends the goal. receiver() turns null, the continue check
        // fails, and the stop method returns anything held and starts the cooldown.
        friend = null; patron = null;
    }

    private void tickDeliver(ServerLevel level) {
        LivingEntity to = receiver();
        if (to == null) return;
        npc.m_21563_().m_24946_(to.m_20185_(), to.m_20188_(), to.m_20189_());
        // Squared distance against 3 * 3, so the handover happens within 3 blocks.
        if (npc.m_20280_(to) > HANDOVER_SQ) {
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_5624_(to, 1.0);
            }
            if (++walkTicks > WALK_PATIENCE) abandon("it could not get to them to hand the " + offer.name() + " over");
            return;
        }
        npc.m_21573_().m_26573_();
        if (!raiseHand()) {
            // The item is no longer in her pack - never give away what she is not carrying.
            abandon("the " + offer.name() + " was gone from its pack on arrival");
            return;
        }
        offerTimer = 0;
        phase = Phase.OFFER;
    }

    /**
     * Holds the gift out for a moment with a line of speech, then hands it to
     * a mimic or offers it to a player.
     */
    private void tickOffer(ServerLevel level) {
        LivingEntity to = receiver();
        if (to == null) return;
        npc.m_21563_().m_24946_(to.m_20185_(), to.m_20188_(), to.m_20189_());
        if (offerTimer == 0) {
            sendSwing(level);
            // Personality 2 uses the grumpy wording.
            npc.speak(Component.m_237110_(
                npc.getPersonality() == 2 ? "speech.insanitywithothers.giftgoal.offer_grumpy"
                : "speech.insanitywithothers.giftgoal.offer",
                receiverName(), offer.item().m_41466_()));
        }
        // The offer lasts OFFER_TICKS. She speaks on the first tick, particles appear at 10 and
        // 20, and the item is handed over on the 30th.
        if (++offerTimer < OFFER_TICKS) {
            if (offerTimer % 10 == 0) spawnParticles(level, ParticleTypes.f_123748_, 1);
            return;
        }
        if (givingToPlayer()) {
            holdItOut(level);
        } else {
            handOver(level);
        }
        // Both receivers are cleared after either kind of gift so the goal ends at the next
        // continue check.
        friend = null;
        patron = null;
    }

    /**
     * Registers the gift as a pending offer for the player and tells them
     * about it. The items go back into her pack until the player answers.
     */
    private void holdItOut(ServerLevel level) {
        Item item = offer.item();
        // Read before lowerHand, which zeroes carried after putting the items back into her pack.
        // The items stay with her until the player answers.
        int count = carried;
        lowerHand(true);
        if (count <= 0) { abandon("it had nothing left to offer by the time it arrived"); return; }

        npc.offerGift(patron.m_20148_(), item, count);
        patron.m_5661_(Component.m_237110_("chat.insanitywithothers.gift.offered",
            npc.getBaseName(), count, item.m_41466_()), false);
        npc.refreshInteractionMenu(patron);

        spawnParticles(level, ParticleTypes.f_123748_, 4);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12508_,
            SoundSource.NEUTRAL, 0.6F, 1.1F);
        // Recorded only once an offer is actually made. Together with the hasGiftFor check in
        // findPatron, this stops her offering again while one is pending or within PAIR_COOLDOWN
        // ticks after.
        lastGift.put(patron.m_20148_(), level.m_46467_());
        IWOMod.LOGGER.info("[Gift] {} is offering {} x{} to {} — waiting for an answer",
            npc.getLogName(), Gifts.itemName(item), count, patron.m_36316_().getName());
    }

    /** Put it into the friend's pack and apply how it was received. */
    private void handOver(ServerLevel level) {
        Item item = offer.item();
        int carrying = carried;

        // A friend with no pack takes nothing, so given is 0 and she keeps everything.
        int leftOver = friend.getInventory() == null
            ? carrying : friend.getInventory().add(item, carrying);
        int given  = carrying - leftOver;
        // carried now holds only what did not fit, so lowerHand returns just that. For example,
        // carrying 5 with room for 3 gives leftOver 2 and given 3, and 2 go back into her pack.
        carried    = leftOver;
        // Whatever did not fit goes back into her own pack.
        lowerHand(true);
        if (given <= 0) {
            npc.speak(Component.m_237110_(
                "speech.insanitywithothers.giftgoal.pack_full", friend.getBaseName()));
            IWOMod.LOGGER.info("[Gift] {} could not give {} the {} — their pack is full",
                npc.getLogName(), receiverName(), offer.name());
            return;
        }

        // Points and tier both come from the receiver's preferences, not the giver's.
        int points = Gifts.pointsFor(friend.getPreferences(), item, given);
        Gifts.Tier tier  = Gifts.tierOf(friend.getPreferences(), item);

        if (points != 0) friend.getRelations().adjust(npc.m_20148_(), points);
        if (tier.welcome()) {
            // A welcome gift also warms the giver towards the receiver.
            npc.getRelations().adjust(friend.m_20148_(), 1);
            friend.adjustMood(3);
        } else {
            friend.adjustMood(-2);
        }

        friend.speak(Component.m_237110_(reply(tier), npc.getBaseName(), item.m_41466_()));
        spawnParticles(level,
            tier.welcome() ? ParticleTypes.f_123750_ : ParticleTypes.f_123792_, 4);
        level.m_5594_(null, npc.m_20183_(),
            tier.welcome() ? SoundEvents.f_12509_ : SoundEvents.f_12507_,
            SoundSource.NEUTRAL, 0.6F, tier.welcome() ? 1.1F : 0.9F);

        // A gift refused because of a full pack returns early and is never recorded. The same
        // friend can then be chosen again once the general cooldown is over.
        lastGift.put(friend.m_20148_(), level.m_46467_());
        IWOMod.LOGGER.info("[Gift] {} gave {} x{} to {} — {} ({}), {}{} → relation {}",
            npc.getLogName(), offer.name(), given, friend.getBaseName(), tier.label,
            Gifts.betweenMimics(tier.centi) * given + " centi",
            points >= 0 ? "+" : "", points, friend.getRelations().getScore(npc.m_20148_()));
    }

    /** The translation key of the receiver's reply for the gift's tier. */
    private static String reply(Gifts.Tier tier) {
        return switch (tier) {
            case LOVED -> "speech.insanitywithothers.giftgoal.reply_loved";
            case LIKED -> "speech.insanitywithothers.giftgoal.reply_liked";
            case ORDINARY -> "speech.insanitywithothers.giftgoal.reply_ordinary";
            case TRASH -> "speech.insanitywithothers.giftgoal.reply_trash";
            case DISLIKED -> "speech.insanitywithothers.giftgoal.reply_disliked";
            case INSULTING -> "speech.insanitywithothers.giftgoal.reply_insulting";
        };
    }

    /**
     * Takes the offered items out of her pack and puts them in her main hand,
     * remembering what she held before.
     *
     * @return false if none of the item is left in her pack
     */
    private boolean raiseHand() {
        // Already raised, so a second call must not take another batch from the pack.
        if (holdingOut) return true;
        if (offer == null || offer.item() == null) return false;
        // Takes at most offer.count(). A short pack yields a smaller gift rather than a failure;
        // only zero fails.
        int taken = npc.getInventory().consume(offer.item(), offer.count());
        if (taken <= 0) return false;
        // Kept so lowerHand can put back exactly what she held before.
        heldBefore = npc.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        npc.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(offer.item(), taken));
        carried = taken;
        holdingOut = true;
        return true;
    }

    /**
     * Puts back what she held before raising her hand.
     *
     * @param keep whether to return the still-carried items to her pack,
     *             dropping whatever does not fit at her feet
     */
    private void lowerHand(boolean keep) {
        if (!holdingOut) return;
        if (keep && carried > 0 && offer != null && offer.item() != null) {
            int spare = npc.getInventory().add(offer.item(), carried);
            // Anything her pack cannot take back is dropped at her feet instead of being lost.
            if (spare > 0 && npc.m_9236_() instanceof ServerLevel lvl) {
                lvl.m_7967_(new ItemEntity(lvl,
                    npc.m_20185_(), npc.m_20186_() + 0.5, npc.m_20189_(),
                    new ItemStack(offer.item(), spare)));
            }
        }
        carried = 0;
        npc.m_21008_(InteractionHand.MAIN_HAND, heldBefore);
        heldBefore = ItemStack.f_41583_;
        holdingOut = false;
    }

    // --- Helpers -----------------------------------------------------------------

    private PlayerMimic findFriend(ServerLevel level) {
        long now = level.m_46467_();
        List<PlayerMimic> nearby = level.m_6443_(PlayerMimic.class,
            npc.m_20191_().m_82400_(SEEK_RANGE),
            o -> o != npc && o.m_6084_() && !o.isCaptive() && !o.isBuildingHouse()
                && !o.isUpgradingHouse() && o.getPreferences() != null
                && !o.traitRefusesGifts()
                && npc.getRelations().isFriend(o.m_20148_()));
        PlayerMimic closest = null;
        double best = Double.MAX_VALUE;
        for (PlayerMimic m : nearby) {
            Long last = lastGift.get(m.m_20148_());
            // Skips anyone given a gift less than PAIR_COOLDOWN (12,000) ticks ago. The map keeps
            // one time per receiver.
            if (last != null && now - last < PAIR_COOLDOWN) continue;
            double d = npc.m_20280_(m);
            if (d < best) { best = d; closest = m; }
        }
        return closest;
    }

    /**
     * The nearest player friend within range who has no pending gift from her
     * and was not given one recently.
     */
    private ServerPlayer findPatron(ServerLevel level) {
        long now = level.m_46467_();
        ServerPlayer best = null;
        double bestD = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || !p.m_6084_() || !npc.isPlayerFriend(p)) continue;
            double d = npc.m_20280_(p);
            // Compared as squares: SEEK_RANGE 32 gives 1024.
            if (d > SEEK_RANGE * SEEK_RANGE) continue;
            // A player with a pending offer from her is skipped until they answer it.
            if (npc.hasGiftFor(p.m_20148_())) continue;
            Long last = lastGift.get(p.m_20148_());
            if (last != null && now - last < PAIR_COOLDOWN) continue;
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** Game time before which she will not ask again. */
    private long nextAskAt = 0L;

    /**
     * When she has nothing for her patron, she may ask them what they like,
     * at most once every {@link #ASK_COOLDOWN} ticks and only if she does not
     * already know their taste.
     */
    private void maybeAskWhatYouLike(ServerLevel level, String why) {
        gripe(why);
        if (patron == null) return;
        long now = level.m_46467_();
        if (now < nextAskAt) return;
        // Personality 2 never asks.
        if (npc.getPersonality() == 2) return;
        if (npc.knowsTasteOf(patron.m_20148_())) return;
        // Set only when she actually asks, so an early return leaves the next attempt open.
        nextAskAt = now + ASK_COOLDOWN;
        npc.m_21563_().m_24946_(patron.m_20185_(), patron.m_20188_(), patron.m_20189_());
        npc.speak(Component.m_237110_(
            "speech.insanitywithothers.giftgoal.ask_taste", patron.m_36316_().getName()));
    }

    /** A store of her work faction holding the item, if that faction has a home. */
    private BlockPos findInStore(ServerLevel level, Item want) {
        Faction f = npc.workFaction(level);
        // No work faction, or one without a home, means no store lookup. The world search is tried
        // next.
        if (f == null || !f.hasHome()) return null;
        return FactionStores.storeHolding(level, f, it -> it == want);
    }

    /** The nearest pickable block that yields the wanted item. */
    private BlockPos findGrowing(ServerLevel level, Item want) {
        BlockPos me = npc.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a 49 by 49 by 9 box around her, 21,609 blocks, each time a plant is looked for.
        for (BlockPos p : BlockPos.m_121940_(
            me.m_7918_(-FORAGE_RADIUS, -4, -FORAGE_RADIUS),
            me.m_7918_(FORAGE_RADIUS, 4, FORAGE_RADIUS))) {
            if (!pickable(level.m_8055_(p), want)) continue;
            double d = me.m_123331_(p);
            // The loop reuses its position object between iterations, so the best one is kept as
            // an immutable copy.
            if (d < bestD) { bestD = d; best = p.m_7949_(); }
        }
        return best;
    }

    /** Whether the block is the wanted item and one of the tagged or listed plants she may pick. */
    private static boolean pickable(BlockState st, Item want) {
        // The block's own item must be the wanted item, and air never matches.
        if (st.m_60795_() || st.m_60734_().m_5456_() != want) return false;
        return st.m_204336_(BlockTags.f_13037_) || st.m_204336_(BlockTags.f_13040_)
            || st.m_204336_(BlockTags.f_13073_) || st.m_60713_(Blocks.f_50685_)
            || st.m_60713_(Blocks.f_152538_) || st.m_60713_(Blocks.f_152539_);
    }

    private void spawnParticles(ServerLevel level, ParticleOptions particle, int count) {
        level.m_8767_(particle,
            npc.m_20185_(), npc.m_20186_() + npc.m_20206_() + 0.3, npc.m_20189_(),
            count, 0.3, 0.2, 0.3, 0.02);
    }

    /** Sends a main-hand swing animation to players within 64 blocks. */
    private void sendSwing(ServerLevel level) {
        ClientboundAnimatePacket pkt =
            new ClientboundAnimatePacket(npc, 0);
        for (var sp : level.m_7654_().m_6846_().m_11314_()) {
            // Only players in this same level and within 64 blocks (4,096 squared) get the packet.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64)
                sp.f_8906_.m_9829_(pkt);
        }
    }
}
