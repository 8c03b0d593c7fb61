package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSanityTraits;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;
import com.lannoto.insanitywithothers.common.entity.social.Tether;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.MimicSanityConfig;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PlayerMimic extends PathfinderMob {

    private boolean skinAssigned    = false;
    private int     courage         = -1; 

    private final java.util.Set<java.util.UUID> knowsTasteOf
            = new java.util.HashSet<>();

    private boolean pendingDeath = false;

    private final MimicStyle style    = new MimicStyle();
    private boolean          styleAssigned = false;
    private MimicRole        role          = MimicRole.FARMER;
    private boolean          roleAssigned  = false;

    private boolean crazyTalker       = false;   
    private boolean conspiracist      = false;   
    private int     questCooldown     = 0;       
    private boolean questGiver        = false;   

    private boolean   invertedSanity  = false;   
    private MimicSanityTraits.Recovery recoveryType
            = MimicSanityTraits.Recovery.TIME;

    private SocialTemperament temperament = SocialTemperament.GROUP_DWELLER;
    private boolean tempAssigned = false;

    @Nullable
    private UUID employerId = null;
    
    private int hireDaysPaid = 0;

    /** The mimic's loyalty score. */
    private int loyalty = 60;

    /**
     * What the mimic likes and dislikes, rolled once together with its
     * other traits on the first ticks.
     */
    private MimicPreferences preferences = null;
    private boolean          prefsAssigned = false;

    private final MimicInventory inventory = new MimicInventory();

    private boolean goalsDirty = false;

    private int buildHold = 0;

    private final StallWatch stallWatch = new StallWatch();

    private boolean innkeeper = false;

    private long lastSeenTick = -1;

    private Item pendingGiftItem  = null;
    private int  pendingGiftCount = 0;

    private int madnessTargetTicks = 0;

    private int grudgeTargetTicks = 0;

    /** Ticks left on a stand-down order. */
    private int standDown = 0;

    /** The stored level. */
    private int level = 1;

    @Override
    public void m_8119_() {
        // The flag is cleared before the rebuild runs, so a rebuild that marks the goals dirty
        // again is picked up on the next tick rather than looping within this one.
        if (goalsDirty) {
            goalsDirty = false;
            applyGoalRebuild();
        }
        super.m_8119_();
        if (m_9236_().f_46443_) m_21203_();   // update arm swing animation on the client

        tickSpeech();

        if (!m_9236_().f_46443_ && madnessTargetTicks > 0) madnessTargetTicks--;
        if (!m_9236_().f_46443_ && grudgeTargetTicks  > 0) grudgeTargetTicks--;
        if (!m_9236_().f_46443_ && standDown          > 0) standDown--;
        if (!m_9236_().f_46443_) tickFeelings();

        if (!m_9236_().f_46443_) tickHiredReport();

        if (!m_9236_().f_46443_) tickUnstick();

        // Every 200 ticks on the server, refresh the last-seen time and touch the town's absence
        // record.
        if (f_19797_ % 200 == 0 && m_9236_() instanceof ServerLevel asl) {
            long now = asl.m_46467_();
            // lastSeenTick only moves forward when it was already set (not -1) and the gap since
            // then is between 0 and 23999 ticks. After a gap of a full 24000-tick day or more, or
            // a clock that ran backwards, the old value stays as it is.
            if (lastSeenTick >= 0 && now - lastSeenTick >= 0
                    && now - lastSeenTick < 24000L) {
                lastSeenTick = now;
            }
            com.lannoto.insanitywithothers.common.entity.social.Faction myTown
                    = com.lannoto.insanitywithothers.common.entity.social.FactionManager
                    .get(asl).getFactionOf(m_20148_());
            if (myTown != null) {
                com.lannoto.insanitywithothers.common.entity.social.Absence
                        .get(asl).touch(asl, myTown.getId());
            }
        }

        if (f_19797_ % 20 == 0 && m_9236_() instanceof ServerLevel psl) {
            tickPayday(psl);
            Tether.check(psl, this);
        }

        if (!m_9236_().f_46443_) tickSentence();

        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0) {
            tickTradeEffects();
            if (m_9236_() instanceof ServerLevel tsl) {
                tickTeaching(tsl);
            }
        }

        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0) {
            // Courage is rolled once, on the first 20-tick server pass. -1 marks it as not yet
            // rolled, so any negative value triggers a fresh roll with bound 11.
            if (courage < 0) {
                courage = f_19796_.m_188503_(11);
            }
            ensureTrained();
            updateWarriorVigor();
            updateConditionalTraits();
            tickMorningFallback();
            updateMountEffect();
            tickTraitBehaviour();
            tickNaturalRegen();
            pushAura();
            updateFactionClothes();
            
            // Hired military mimics re-equip for their role on every 20-tick pass, but only under
            // FOLLOW, GUARD or STAY orders.
            if (isHired() && fightingClass().isMilitary()) {
                HireOrder o = getHireOrder();
                if (o == HireOrder.FOLLOW || o == HireOrder.GUARD
                        || o == HireOrder.STAY) {
                    equipForRole();
                }
            }
        }

        // Traits are rolled once on the server, after tick 5. Each trait has its own assigned
        // flag, so a trait already marked as assigned keeps its value and only the missing ones
        // are rolled.
        if (!m_9236_().f_46443_ && !skinAssigned && f_19797_ > 5) {
            assignSkin();
            skinAssigned = true;
            
            if (!styleAssigned) {
                MimicStyle rolled = MimicStyle.random(m_217043_());
                // style is final, so the rolled style is copied into it through save and load
                // rather than assigned.
                style.load(rolled.save()); 
                styleAssigned = true;
            }
            
            // Order matters. Role depends on personality, temperament depends on role, and
            // preferences depend on all three.
            if (!roleAssigned) {
                role = MimicRole.assign(getPersonality(), m_217043_());
                roleAssigned = true;
            }
            
            if (!tempAssigned) {
                temperament = SocialTemperament.assign(role, m_217043_());
                tempAssigned = true;

                // Example: a HERMIT with personality 2 gets 0.05 + 0.05 + 0.10 = 0.20.
                float crazyChance = 0.05f;
                if (getPersonality() == 2) crazyChance += 0.05f;
                if (role == MimicRole.HERMIT)  crazyChance += 0.10f;
                crazyTalker = m_217043_().m_188501_() < crazyChance;

                // A HERMIT gets 0.12 + 0.25 = 0.37 and a SCHOLAR gets 0.12 + 0.20 = 0.32. A mimic
                // has only one role, so the bonuses never stack.
                float conspChance = 0.12f;
                if (role == MimicRole.HERMIT)  conspChance += 0.25f;
                if (role == MimicRole.SCHOLAR) conspChance += 0.20f;
                conspiracist = m_217043_().m_188501_() < conspChance;

                // Example: with a configured chance of 0.10, a LEADER rolls against 0.40. If the
                // sum reaches 1.0 or more, the mimic is always a quest giver.
                float questChance = ((Double) MimicConfig.QUEST_GIVER_CHANCE.get()).floatValue();
                if (role == MimicRole.LEADER) questChance += 0.30f;
                if (role == MimicRole.GUARD || role == MimicRole.SCHOLAR
                        || role == MimicRole.MERCENARY) questChance += 0.15f;
                questGiver = m_217043_().m_188501_() < questChance;

                // A random starting cooldown below 6000 keeps newly rolled quest givers from all
                // becoming ready on the same tick.
                questCooldown = m_217043_().m_188503_(6000); 

                // When the config option is off, the && short-circuits, so no random draw is spent
                // on the inverted roll.
                invertedSanity = MimicSanityConfig.ENABLE_INVERTED_TRAIT.get()
                        && MimicSanityTraits.rollInverted(crazyTalker, conspiracist,
                        m_217043_());
                recoveryType = MimicSanityTraits.rollRecovery(getPersonality(),
                        m_217043_());
            }
            
            if (!prefsAssigned) {
                preferences  = MimicPreferences.roll(role, temperament, getPersonality(), m_217043_());
                prefsAssigned = true;
            }
            ensureTraits();
            ensureNamed();
        }

        if (!m_9236_().f_46443_) {
            tickTalking();

            // While asleep, navigation is stopped on every server tick.
            if (m_5803_()) {
                m_21573_().m_26573_();

                BlockPos bp = m_21257_().orElse(null);
                boolean bedBroken = bp == null
                        || !(m_9236_().m_8055_(bp).m_60734_() instanceof net.minecraft.world.level.block.BedBlock);
                boolean timeToGetUp = !com.lannoto.insanitywithothers.common.entity.social.WorkHours
                        .isBedtimeFor(this);
                // A mimic marked for pending death never wakes here. Otherwise it wakes when its
                // hours are over, when the bed block is gone, or when f_20916_ is above zero,
                // which the log reports as "attacked".
                if (!pendingDeath && (timeToGetUp || bedBroken || f_20916_ > 0)) {
                    m_5796_();   // wake up
                    // Wake traits are rolled only on a wake-up at the end of its hours, not when
                    // it is woken by a missing bed or an attack.
                    if (timeToGetUp) {
                        rollWakeTraits();
                    }
                    IWOMod.LOGGER.info("[PlayerMimic] {} woke up ({})",
                            getLogName(),
                            timeToGetUp ? "its hours are over"
                            : bedBroken ? "bed gone" : "attacked");
                }
            } else { 
                // All movement, escape and gear upkeep runs only while the mimic is awake.
                tickWatchdog();
                tickSetBonuses();
                tickHazardGear();
                stallWatch.tick(this, standingStillOnPurpose());
                tickVehicle();
                
                if (buildHold > 0) buildHold--;
                
                tickRavineEscape();
                tickHighPerchEscape();
                tickDescentLock();
                tickTrappedEscape();
                tickPersonalSpace();
                tickFenceGates();
                tickCloseDoors();
                tickSwimAssist();
                tickInnkeeper();
                tickSuffocationRescue();
                tickScaffoldCleanup();
                tickSelfExtinguish();
                tickMlgWaterBucket();
            }

            tickRespawn();
        }
    }

    @Override
    protected boolean m_6107_() {
        // The sleeping state is added on top of the parent's condition.
        return super.m_6107_() || m_5803_();
    }

    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A raiding mimic, or one that is targeting this player, won't interact.
        if (isRaidingNow() || m_5448_() == player)
            return InteractionResult.PASS;

        // Only the main-hand call is handled, so one click is acted on once and not once per hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        // The client only reports success. All changes happen on the server.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;

        if (isCaptive()) return InteractionResult.PASS;

        // Tool items pass so their own use on the mimic takes over.
        ItemStack held = player.m_21120_(hand);

        // Tool items handle their own use on the mimic.
        if (held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.MimicCommandWandItem
                || held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.CalmingTotemItem
                || held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.CursedTotemItem
                || held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.MonocleItem
                || held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.MimicDebugStickItem) {
            return InteractionResult.PASS;
        }

        // Sneaking with an empty hand opens the inventory, but only for a player who can manage
        // the mimic.
        if (player.m_6144_() && held.m_41619_() && canManage(player)) {
            openInventoryFor((ServerPlayer) player);
            return InteractionResult.CONSUME;
        }

        if (canManage(player) && !held.m_41619_()) {
            EquipmentSlot slot = getSlotForItem(held);
            if (slot != null) {
                // Exactly one item is moved from the held stack into the slot. Whatever was in the
                // slot goes back to the player.
                ItemStack toEquip = held.m_41777_();
                toEquip.m_41764_(1);                               
                ItemStack previous = m_6844_(slot);               
                m_8061_(slot, toEquip);                          
                held.m_41774_(1);                                   

                // hand back whatever was in the slot, dropping it if the inventory is full
                if (!previous.m_41619_() && !player.m_150109_().m_36054_(previous)) {
                    player.m_36176_(previous, false);
                }
                return InteractionResult.CONSUME;
            }
            
            // With debug enabled, any other held item goes into the mimic's inventory. Example:
            // holding 64 with 14 left over gives 50, and the player keeps 14.
            if (com.lannoto.insanitywithothers.core.SanityConfig.ENABLE_DEBUG.get()) {
                int leftover = inventory.add(held.m_41720_(), held.m_41613_());
                int given    = held.m_41613_() - leftover;
                if (given > 0) {
                    held.m_41774_(given);
                    player.m_5661_(
                            Component.m_237110_(
                                    "chat.insanitywithothers.mimic.gave_items",
                                    given, getBaseName()),
                            true);
                    return InteractionResult.CONSUME;
                }
                player.m_5661_(
                        Component.m_237115_(
                                "chat.insanitywithothers.mimic.inventory_full"),
                        true);
                return InteractionResult.CONSUME;
            }
        }

        // Items that cannot be equipped, or any item held by a player who cannot manage the mimic,
        // fall through to the talk menu.
        if (player instanceof ServerPlayer sp) {
            tickChatFatigue(sp);
            openInteractionMenu(sp);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    /** How many quick reopens of the chat screen in a row. */
    private int chatFatigue = 0;
    /** Game time of the last chat screen opening. */
    private long lastChatOpenTick = -101L;

    /**
     * Reopening the talk screen within five seconds of the last time wears on
     * the mimic: every fifth quick reopen in a row costs some relationship.
     */
    private void tickChatFatigue(ServerPlayer sp) {
        long now = m_9236_().m_46467_();
        // The window is 100 ticks. Example: five reopens, each within 100 ticks of the last, cost
        // 3 relationship on the fifth and reset the count. Any slower reopen also resets the
        // count.
        if (now - lastChatOpenTick <= 100) {
            chatFatigue++;
            if (chatFatigue >= 5) {
                adjustPlayerRelationship(sp, -3);
                IWOMod.LOGGER.info(
                        "[PlayerMimic] {} is tired of being talked at by {} — relationship -{}",
                        getLogName(), sp.m_36316_().getName(), 3);
                chatFatigue = 0;
            }
        } else {
            chatFatigue = 0;
        }
        lastChatOpenTick = now;
    }

    /**
     * Open this mimic's interaction menu for {@code player}: starts a
     * conversation and sends the menu packet to that player.
     */
    public void openInteractionMenu(ServerPlayer player) {
        startTalking(player);

        com.lannoto.insanitywithothers.common.Network.SanityNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                buildMenuPacket(player));
    }

    /**
     * The menu contents this mimic would show right now, without opening it.
     */
    public MimicMenuPackets.OpenMenu previewMenuFor(ServerPlayer player) {
        return buildMenuPacket(player);
    }

    private MimicMenuPackets.OpenMenu buildMenuPacket(ServerPlayer player) {
        MimicMenuPackets.OpenMenu pkt = new MimicMenuPackets.OpenMenu();
        pkt.entityId  = m_19879_();
        pkt.name      = getBaseName();
        pkt.roleName  = role.titleKey();
        pkt.level     = getLevel();
        pkt.hired     = isHired();
        pkt.ownedByMe = isHired() && player.m_20148_().equals(employerId);

        // The shop button shows when the role keeps a shop or when the mimic wants something the
        // player carries. Either way it is hidden from a player the mimic works for.
        boolean keepsShop = com.lannoto.insanitywithothers.common.entity.social.ShopOffer.roleHasShop(role) && !worksFor(player);
        boolean wantsAnything = !worksFor(player) && anythingWantedFrom(player);
        pkt.hasShop = keepsShop || wantsAnything;

        pkt.isMercenary = role == MimicRole.MERCENARY;

        // quests this mimic gave that are ready to hand in
        if (m_9236_() instanceof ServerLevel sl) {
            com.lannoto.insanitywithothers.common.entity.quest.QuestManager qm
                    = com.lannoto.insanitywithothers.common.entity.quest.QuestManager.get(sl);
            for (com.lannoto.insanitywithothers.common.entity.quest.Quest q
                    : qm.getActiveQuests(player.m_20148_())) {
                // Only quests from this giver that are ACTIVE with their objective met are offered
                // for hand-in. A missing title falls back to "Quest".
                if (!m_20148_().equals(q.getGiverId())) continue;
                if (q.getState() != com.lannoto.insanitywithothers.common.entity.quest.Quest.State.ACTIVE) continue;
                if (!q.isObjectiveMet()) continue;
                pkt.readyQuestIds.add(q.getQuestId().toString());
                pkt.readyQuestTitles.add(
                        q.getTitle() == null ? "Quest" : q.getTitle());
            }
        }

        pkt.hireCost = getHireCostPerDay(player.m_20148_());
        pkt.loyalty  = loyalty;
        pkt.daysPaid = hireDaysPaid;
        pkt.worksFree = com.lannoto.insanitywithothers.common.entity.social
                .Loyalty.worksForFree(this)
                || (!isHired() && com.lannoto.insanitywithothers.common.entity.social
                        .Loyalty.devotedTo(this, player.m_20148_()));

        if (innkeeper) {
            pkt.roomRent      = getRoomRent();
            BlockPos mine     = roomOf(player.m_20148_());
            pkt.roomIsMine    = mine != null;
            pkt.roomNightsLeft = mine == null ? 0 : nightsLeft(mine);
            // 0L stands for no room. When the mimic is not an innkeeper, the room fields are left
            // unset.
            pkt.roomPos       = mine == null ? 0L : mine.m_121878_();
        }

        pkt.relationship = getPlayerRelationship(player);
        pkt.sanity       = getSanity();
        pkt.invertedSanity = isInvertedSanity();
        pkt.mimicCoins   = getTradeBudget();        // what it has to spend

        pkt.mood   = getMood();
        pkt.angry  = isAngry(player.m_20148_());
        pkt.canAskLikes = (isHired() && player.m_20148_().equals(employerId))
                || isPlayerFriend(player);
        pkt.knowsMyTaste = knowsTasteOf(player.m_20148_());
        if (m_9236_() instanceof ServerLevel tl) {
            pkt.tasteSet = com.lannoto.insanitywithothers.common.entity.social
                    .PlayerTastes.get(tl).peek(player.m_20148_()) != null;
        }

        pkt.giftPending = hasGiftFor(player.m_20148_());
        if (pkt.giftPending) {
            pkt.giftItemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(pendingGiftItem()).toString();
            pkt.giftCount  = pendingGiftCount();
        }

        // record the meeting in the player's roster
        if (m_9236_() instanceof ServerLevel sl) {
            com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr
                    = com.lannoto.insanitywithothers.common.entity.social.FactionManager
                    .get(sl);
            com.lannoto.insanitywithothers.common.entity.social.Faction fac
                    = mgr.getFactionOf(m_20148_());
            com.lannoto.insanitywithothers.common.entity.social.MimicRosterData
                    .get(sl)
                    .meet(player.m_20148_(), m_20148_(),
                            getBaseName(),
                            fac != null ? fac.getName() : "",
                            role.displayName,
                            getPlayerRelationship(player));
        }

        double brokerCut = com.lannoto.insanitywithothers.common.entity
                .social.MimicTradeBonus.brokerCut(player.m_20148_(), this);
        com.lannoto.insanitywithothers.common.entity.PlayerMimic broker
                = com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus
                .brokerFor(player.m_20148_(), this);
        if (broker != null && brokerCut > 0) {
            pkt.brokerName = broker.getBaseName();
            // Example: a broker cut of 0.125 shows as 13 percent.
            pkt.brokerPct  = (int) Math.round(brokerCut * 100);
        }
        
        IWOMod.LOGGER.info("[Broker] {} priced its shelf for {} — {}",
                getBaseName(), player.m_7755_().getString(),
                com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus
                        .brokerReport(player.m_20148_(), this, brokerCut));

        int rel = getPlayerRelationship(player);
        for (com.lannoto.insanitywithothers.common.entity.social.ShopOffer o
                : com.lannoto.insanitywithothers.common.entity.social.ShopOffer
                .dynamicOffersFor(this)) {
            com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                    .OpenMenu.OfferData d = new
                    com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                            .OpenMenu.OfferData();
            d.itemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(o.item).toString();
            if (o.sellPrice > 0) {
                int list = com.lannoto.insanitywithothers.common.entity.social
                        .ShopOffer.applyAffinityWithMood(o.sellPrice, rel, getMood(),
                        true, this, o.item);
                d.sellPrice = com.lannoto.insanitywithothers.common.entity
                        .social.MimicTradeBonus.brokeredBuy(list, brokerCut);
                // The mimic's buy price starts from half the list price, using integer division (a
                // list price of 7 gives 3). That amount is brokered, then passed through
                // noRoundTripProfit together with the sell price.
                d.buyPrice  = com.lannoto.insanitywithothers.common.entity
                        .social.MimicTradeBonus.noRoundTripProfit(
                        com.lannoto.insanitywithothers.common.entity.social
                                .MimicTradeBonus.brokeredSell(list / 2, brokerCut),
                        d.sellPrice);
            } else {
                // buy-only offer
                d.sellPrice = 0;
                d.buyPrice  = com.lannoto.insanitywithothers.common.entity
                        .social.MimicTradeBonus.brokeredSell(o.buyPrice, brokerCut);
            }
            d.stock     = o.stock;
            pkt.offers.add(d);
        }

        // add buy offers for items in the player's inventory that the mimic wants
        // and that are not already on the list
        java.util.Set<Item> already = new java.util.HashSet<>();
        for (com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                .OpenMenu.OfferData o : pkt.offers) {
            already.add(net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7745_(new net.minecraft.resources.ResourceLocation(o.itemId)));
        }
        for (ItemStack st : player.m_150109_().f_35974_) {
            if (st.m_41619_()) continue;
            Item it = st.m_41720_();
            if (!already.add(it)) continue;
            if (!com.lannoto.insanitywithothers.common.entity.social.ShopOffer
                    .wantsToBuy(this, it)) continue;
            com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                    .OpenMenu.OfferData d = new
                    com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                            .OpenMenu.OfferData();
            d.itemId    = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(it).toString();
            d.sellPrice = 0;
            d.buyPrice  = com.lannoto.insanitywithothers.common.entity.social
                    .MimicTradeBonus.brokeredSell(
                    com.lannoto.insanitywithothers.common.entity.social
                            .ShopOffer.buyOffer(this, it,
                            m_9236_().m_46468_() / 24000L),
                    brokerCut);
            // Offers built from the player's inventory carry no stock.
            d.stock     = 0;   
            pkt.offers.add(d);
        }
        return pkt;
    }

    /**
     * Returns null for anything that cannot be worn or held in a slot. The caller then tries the
     * debug inventory path or opens the menu.
     */
    @Nullable
    private EquipmentSlot getSlotForItem(ItemStack stack) {
        net.minecraft.world.item.Item item = stack.m_41720_();
        // Armor goes to the slot the armor item names. Swords, digging tools and bows go to the
        // main hand.
        if (item instanceof ArmorItem armor) return armor.m_40402_();

        if (item instanceof net.minecraft.world.item.SwordItem
                || item instanceof net.minecraft.world.item.DiggerItem
                || item instanceof net.minecraft.world.item.BowItem) {
            return EquipmentSlot.MAINHAND;
        }
        if (item == net.minecraft.world.item.Items.f_42740_)
            return EquipmentSlot.OFFHAND;
        return null;
    }

}
