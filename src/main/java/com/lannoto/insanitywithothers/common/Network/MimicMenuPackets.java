/*
 * Carries the mimic quick-interaction menu between server and client. OpenMenu is filled on the
 * server, written by encode and read back field for field by its buffer constructor, then handed
 * to the client bridge on the main thread. DoAction goes the other way and carries an entity id,
 * an Action ordinal, an int argument and a string argument. Its handle resolves the mimic in the
 * sender's level, checks range, echoes the player's line and dispatches to one do* method per
 * action. Most of those methods first pass the anger gates, then change relationship, mood,
 * loyalty, inventory, coins or trade budget, and many end by reopening or refreshing the menu.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildCatalog;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionIntel;
import com.lannoto.insanitywithothers.common.entity.social.FactionKnowledge;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Gifts;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.Loyalty;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;
import com.lannoto.insanitywithothers.common.entity.social.MimicDiary;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.common.entity.social.PlayerTastes;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;
import com.lannoto.insanitywithothers.common.entity.social.SpeechFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Quick-interaction menu protocol — one {@code OpenMenu} packet to show it, one
 * {@code DoAction} packet from a button click. The server handlers re-check range and
 * employment from the {@link ServerPlayer} rather than trusting the client.
 */
public final class MimicMenuPackets {
    private MimicMenuPackets() {}

    /**
     * Sent as its ordinal, so both sides must share this exact declaration order; inserting or
     * reordering constants changes what every ordinal means. The buffer constructor of DoAction
     * turns an ordinal outside this list into null, and handle then drops the packet.
     */
    public enum Action { TALK, RUMOR, BUSINESS, HIRE, DISMISS, SET_ORDER, BUY, SELL,
                         JOKE, HOW_DAY, INSULT, ASK_LIKES, GIFT, ASK_WANTED, ASK_TRADE,
                         COMPLIMENT, DEEP_TALK, ANECDOTE, RIDDLE, SET_BUILD_TYPE,
                         SET_SUPPLY_CHEST,
                         CLOSE, BONUS, TALE, TELL_TASTE, SET_TASTE,
                         TAKE_GIFT, REFUSE_GIFT, THROW_GIFT, RENT_ROOM, CLEAR_MARKS,
                         /** arg = 1 for a structure id, otherwise a biome id; str = the id: find a place he's scouted. */
                         ASK_SCOUTED,
                         /** A mimic not yet hired names his military class. */
                         ASK_CLASS }

    // ------------------------------------------------------------------
    // S→C : populate the menu
    // ------------------------------------------------------------------

    public static class OpenMenu {
        /**
         * The mimic's network entity id, the same kind of id DoAction.entityId carries and the
         * server resolves against the sender's own level.
         */
        public int entityId;
        public String name;
        public String roleName; // display name ("Merchant")
        /** The broker who takes a cut of trades with this mimic, and how much. */
        public String brokerName = "";
        /**
         * brokerName and brokerPct describe the broker's cut; with no broker they keep their
         * defaults of "" and 0. encode writes brokerName as it is, with no null check, so it has
         * to stay non-null.
         */
        public int brokerPct = 0;
        public int level;
        public boolean hired;
        public boolean ownedByMe;
        public boolean hasShop;
        public boolean isMercenary;
        public int hireCost;
        public int loyalty;
        public int daysPaid;
        public int bonusCost;
        public int bonusGain;
        public boolean worksFree;
        /**
         * Signed on this side: encode adds 200 and the buffer constructor subtracts it again, so a
         * relationship of -35 travels as 165 and arrives as -35. Values down to -200 therefore
         * stay non-negative in transit.
         */
        public int relationship;      // sent offset by +200
        public float sanity;
        public boolean invertedSanity;
        public int mimicCoins;
        /**
         * Uses the same +200 round trip as relationship; a mood of 12 travels as 212.
         */
        public int mood;              // sent offset by +200
        public boolean angry;
        public boolean canAskLikes;
        /**
         * Written as a count followed by, for each entry, item id, sellPrice, buyPrice and stock
         * in that order; an empty list is written as a count of 0.
         */
        public List<OfferData> offers = new ArrayList<>();
        /**
         * readyQuestIds and readyQuestTitles are parallel lists. encode loops over
         * readyQuestIds.size() and writes the title at the same index, so the titles list must be
         * at least as long as the ids list, and entry i of both lists belongs to the same quest.
         */
        public List<String> readyQuestIds = new ArrayList<>();
        public List<String> readyQuestTitles = new ArrayList<>();
        /** Whether this mimic knows your taste, and whether you've set one. */
        public boolean knowsMyTaste;
        public boolean tasteSet;
        /** A gift the mimic is holding out for you. */
        public boolean giftPending;
        /**
         * Empty when no gift is offered; encode writes a null value as an empty string, so the
         * client always reads a string here.
         */
        public String giftItemId = "";
        public int giftCount;
        /** The packet refreshes an already open menu. */
        public boolean refreshOnly;
        /** The inn he runs: nightly rent, nights prepaid on your room, and whether the room is yours. */
        public int roomRent;
        public int roomNightsLeft;
        public boolean roomIsMine;
        public long roomPos;

        /**
         * One shop line as it travels; the buffer constructor fills its four fields in declaration
         * order, matching the order encode writes them.
         */
        public static class OfferData {
            public String itemId;
            public int sellPrice;
            public int buyPrice;
            /** Units on the shelf. */
            public int stock;
        }

        /**
         * Starts with the field defaults (empty lists, empty broker name, zeros); the sender fills
         * the public fields before calling encode.
         */
        public OpenMenu() {}

        /**
         * Reads every field in exactly the order encode writes them. The format carries no tags
         * and no lengths beyond the offer and quest counts, so adding, removing or moving a field
         * means changing this constructor and encode together. The inn fields and then the broker
         * fields are read last, after refreshOnly.
         */
        public OpenMenu(FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            name = buf.m_130277_();
            roleName = buf.m_130277_();
            level = buf.m_130242_();
            hired = buf.readBoolean();
            ownedByMe = buf.readBoolean();
            hasShop = buf.readBoolean();
            isMercenary = buf.readBoolean();
            hireCost = buf.m_130242_();
            loyalty = buf.m_130242_();
            daysPaid = buf.m_130242_();
            bonusCost = buf.m_130242_();
            bonusGain = buf.m_130242_();
            worksFree = buf.readBoolean();
            relationship = buf.m_130242_() - 200;
            sanity = buf.readFloat();
            invertedSanity = buf.readBoolean();
            mimicCoins = buf.m_130242_();
            mood = buf.m_130242_() - 200;
            angry = buf.readBoolean();
            canAskLikes = buf.readBoolean();
            // The count read here drives the loop; a count of 0 leaves offers as the empty list it
            // was created with.
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                OfferData d = new OfferData();
                d.itemId = buf.m_130277_();
                d.sellPrice = buf.m_130242_();
                d.buyPrice = buf.m_130242_();
                d.stock = buf.m_130242_();
                offers.add(d);
            }
            int rq = buf.m_130242_();
            // Each ready quest arrives as an id followed by its title, appended to the two lists
            // in step so that their indices stay aligned.
            for (int i = 0; i < rq; i++) { readyQuestIds.add(buf.m_130277_()); readyQuestTitles.add(buf.m_130277_()); }
            knowsMyTaste = buf.readBoolean();
            tasteSet = buf.readBoolean();
            giftPending = buf.readBoolean();
            giftItemId = buf.m_130277_();
            giftCount = buf.m_130242_();
            refreshOnly = buf.readBoolean();
            // The inn he runs, if he runs one.
            roomRent = buf.m_130242_();
            roomNightsLeft = buf.m_130242_();
            roomIsMine = buf.readBoolean();
            roomPos = buf.readLong();
            brokerName = buf.m_130277_();
            brokerPct = buf.m_130242_();
        }

        /**
         * Mirror of the buffer constructor, field for field and in the same order. name and
         * roleName are written without a null check, unlike giftItemId, so they must be set before
         * encoding.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130070_(name);
            buf.m_130070_(roleName);
            buf.m_130130_(level);
            buf.writeBoolean(hired);
            buf.writeBoolean(ownedByMe);
            buf.writeBoolean(hasShop);
            buf.writeBoolean(isMercenary);
            buf.m_130130_(hireCost);
            buf.m_130130_(loyalty);
            buf.m_130130_(daysPaid);
            buf.m_130130_(bonusCost);
            buf.m_130130_(bonusGain);
            buf.writeBoolean(worksFree);
            // Undone by the -200 in the buffer constructor; mood below uses the same offset.
            buf.m_130130_(relationship + 200);
            buf.writeFloat(sanity);
            buf.writeBoolean(invertedSanity);
            buf.m_130130_(mimicCoins);
            buf.m_130130_(mood + 200);
            buf.writeBoolean(angry);
            buf.writeBoolean(canAskLikes);
            buf.m_130130_(offers.size());
            for (OfferData d : offers) {
                buf.m_130070_(d.itemId);
                buf.m_130130_(d.sellPrice);
                buf.m_130130_(d.buyPrice);
                buf.m_130130_(d.stock);
            }
            // The quest count comes from readyQuestIds alone, and the loop reads the title at each
            // of those indices.
            buf.m_130130_(readyQuestIds.size());
            for (int i = 0; i < readyQuestIds.size(); i++) {
                buf.m_130070_(readyQuestIds.get(i));
                buf.m_130070_(readyQuestTitles.get(i));
            }
            buf.writeBoolean(knowsMyTaste);
            buf.writeBoolean(tasteSet);
            buf.writeBoolean(giftPending);
            buf.m_130070_(giftItemId == null ? "" : giftItemId);
            buf.m_130130_(giftCount);
            buf.writeBoolean(refreshOnly);
            // The inn he runs, if he runs one.
            buf.m_130130_(roomRent);
            buf.m_130130_(roomNightsLeft);
            buf.writeBoolean(roomIsMine);
            buf.writeLong(roomPos);
            buf.m_130070_(brokerName);
            buf.m_130130_(brokerPct);
        }

        /**
         * The network event arrives off the main thread, so the work is queued. DistExecutor runs
         * the client bridge call only on the client, which keeps the client-only bridge class out
         * of a dedicated server. The packet is marked handled at once, before the queued work has
         * run.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.lannoto.insanitywithothers.client.net.ClientPacketBridge
                            .openOrRefreshMimicMenu(this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ------------------------------------------------------------------
    // C→S : run the action
    // ------------------------------------------------------------------

    public static class DoAction {
        /**
         * Client request for one menu action. Every field is client-supplied, so handle and each
         * do* method check the entity, range, employer and argument ranges themselves rather than
         * relying on what the menu showed.
         */
        public int entityId;
        public Action action;
        public int arg;       // day count for HIRE, count for GIFT, nights for RENT_ROOM, order index for SET_ORDER
        public String strArg; // item id for BUY / SELL / GIFT, build type, packed chest pos, scouted id

        public DoAction() {}

        public DoAction(int entityId, Action action, int arg, String strArg) {
            this.entityId = entityId;
            this.action = action;
            this.arg = arg;
            this.strArg = strArg;
        }

        /**
         * Reads entityId, the action ordinal, arg and strArg, in the order encode writes them.
         */
        public DoAction(FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            int ordinal = buf.m_130242_();
            Action[] actions = Action.values();
            // Bounds check on the ordinal: with the 33 declared constants, -1 or 33 both become
            // null instead of throwing.
            action = ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : null;
            arg = buf.m_130242_();
            strArg = buf.m_130277_();
        }

        /**
         * strArg is written as an empty string when null, so the server always reads a string;
         * action has to be set before this is called.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130130_(action.ordinal());
            buf.m_130130_(arg);
            buf.m_130070_(strArg == null ? "" : strArg);
        }

        /**
         * Runs queued on the server thread, where the sender is known. The order of steps matters.
         * CLOSE is handled before the range check, so a conversation can be ended from any
         * distance. The range check then runs, then startTalking and the echoed player line, and
         * only then the dispatch. Every action other than CLOSE therefore starts the conversation
         * and echoes a line even when a gate later refuses it.
         */
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null || action == null) return;
                // The id is looked up only in the sender's own level; an id that resolves to no
                // entity, or to an entity that is not a PlayerMimic, ends the request silently.
                Entity e = player.m_284548_().m_6815_(entityId);
                if (!(e instanceof PlayerMimic mimic)) return;
                if (action == Action.CLOSE) { mimic.stopTalking(); return; }
                if (player.m_20280_(mimic) > 64.0) return; // server-side range check
                mimic.startTalking(player);
                youSaid(player, action);
                // CLOSE never reaches this switch because of the return above. Adding an Action
                // constant needs a case here, and also one in youSaid, whose switch expression
                // must name every constant.
                switch (action) {
                    case TALK -> doTalk(player, mimic);
                    case RUMOR -> doRumor(player, mimic);
                    case BUSINESS -> doBusiness(player, mimic);
                    case HIRE -> doHire(player, mimic);
                    case DISMISS -> doDismiss(player, mimic);
                    case BONUS -> doBonus(player, mimic);
                    case BUY -> doBuy(player, mimic);
                    case SELL -> doSell(player, mimic);
                    case JOKE -> doChat(player, mimic, "joke");
                    case HOW_DAY -> doChat(player, mimic, "day");
                    case INSULT -> doInsult(player, mimic);
                    case ASK_LIKES -> doAskLikes(player, mimic);
                    case GIFT -> doGift(player, mimic);
                    case ASK_WANTED -> doAskWanted(player, mimic);
                    case ASK_TRADE -> doAskTrade(player, mimic);
                    case COMPLIMENT -> doCompliment(player, mimic);
                    case DEEP_TALK -> doChat(player, mimic, "deep");
                    case ANECDOTE -> doChat(player, mimic, "anecdote");
                    case RIDDLE -> doChat(player, mimic, "riddle");
                    case SET_BUILD_TYPE -> doSetBuildType(player, mimic);
                    case SET_SUPPLY_CHEST -> doSetSupplyChest(player, mimic);
                    case TELL_TASTE -> doTellTaste(player, mimic);
                    case SET_TASTE -> doSetTaste(player, mimic);
                    case TAKE_GIFT -> doAnswerGift(player, mimic, GiftAnswer.TAKE);
                    case REFUSE_GIFT -> doAnswerGift(player, mimic, GiftAnswer.DECLINE);
                    case THROW_GIFT -> doAnswerGift(player, mimic, GiftAnswer.THROW);
                    case TALE -> doChat(player, mimic, "tale");
                    case RENT_ROOM -> doRentRoom(player, mimic);
                    case SET_ORDER -> doSetOrder(player, mimic);
                    case CLEAR_MARKS -> doClearMarks(player, mimic);
                    case ASK_SCOUTED -> doAskScouted(player, mimic, arg, strArg);
                    case ASK_CLASS -> doAskClass(player, mimic);
                }
            });
            ctx.get().setPacketHandled(true);
            return true;
        }

        /** Talking to a faction member teaches you about his faction, up to what he'd know. */
        private void learnFromSpeaker(ServerPlayer p, PlayerMimic m) {
            // Called only after a chat was accepted as fresh. The speaker always belongs to the
            // faction being learned about here, so ceilingFor is given true for membership and
            // only his insider standing varies the ceiling. A mimic with no faction teaches
            // nothing.
            FactionManager mgr = FactionManager.get(p.m_284548_());
            Faction his = mgr.getFactionOf(m.m_20148_());
            if (his == null) return;
            boolean insider = insider(his, m);
            int now = mgr.getKnowledge().learnByTalking(p.m_20148_(), his.getId(),
                    FactionKnowledge.ceilingFor(true, insider), m.m_20148_());
            // A result of 0 skips both the m_77762_ call and the message. Otherwise a result of 3
            // or more picks the learned_known line and 1 or 2 picks learned_seen.
            if (now == 0) return;
            mgr.m_77762_();
            p.m_5661_(Component.m_237110_(now >= 3
                    ? "chat.insanitywithothers.menu.learned_known"
                    : "chat.insanitywithothers.menu.learned_seen", his.getName()), false);
        }

        private void doTalk(ServerPlayer p, PlayerMimic m) {
            // Gate order: hostility first (he may attack), then refusal to talk, then the fatigue
            // check under the key "talk". Only a FRESH welcome goes on to faction learning, the +1
            // chat relationship and a greeting.
            if (hostileGuard(p, m) || talkRefused(p, m)) return;
            PlayerMimic.ChatWelcome welcome = m.registerChat(p.m_20148_(), "talk");
            if (welcome != PlayerMimic.ChatWelcome.FRESH) { worn(p, m, welcome, "talk"); return; }
            learnFromSpeaker(p, m);
            m.grantChatRelationship(p, 1);
            m.trySpeak(MimicDialogue.Speech.GREET_PLAYER);
        }

        private void doChat(ServerPlayer p, PlayerMimic m, String kind) {
            // kind is one of joke, day, deep, anecdote, riddle or tale, as handle maps the
            // actions. The fatigue key is "chat:" plus kind, so asking for a tale is tracked apart
            // from asking for a joke, even when the tale turns out to be one.
            if (hostileGuard(p, m) || talkRefused(p, m)) return;
            PlayerMimic.ChatWelcome welcome = m.registerChat(p.m_20148_(), "chat:" + kind);
            if (welcome != PlayerMimic.ChatWelcome.FRESH) { worn(p, m, welcome, "chat:" + kind); return; }
            learnFromSpeaker(p, m);

            // "Tell me a tale" — the server picks which kind of story it is.
            String telling = kind;
            if ("tale".equals(kind)) {
                String[] kinds = {"joke", "anecdote", "riddle"};
                // Uniform pick among the three story kinds. The news and rumour extras at the end
                // test kind, not telling, so a tale never brings them.
                telling = kinds[p.m_217043_().m_188503_(kinds.length)];
            }

            // A joke can misfire — more often with grumpy mimics and those who dislike you.
            if ("joke".equals(telling)) {
                // Misfire chance: base 0.15, plus 0.15 for personality 2, plus 0.20 when
                // relationship is below -10. A personality-2 mimic at -20 misfires half the time;
                // any other mimic at 0 misfires 15% of the time.
                double dislikeChance = 0.15 + (m.getPersonality() == 2 ? 0.15 : 0.0)
                        + (m.getPlayerRelationship(p) < -10 ? 0.20 : 0.0);
                // A misfire costs 3 relationship and 2 mood and returns at once, so neither the
                // diary fact nor any news follows.
                if (p.m_217043_().m_188500_() < dislikeChance) {
                    m.adjustPlayerRelationship(p, -3);
                    m.adjustMood(-2);
                    say(p, m, "§7", MimicDialogue.jokeDislikeReply(p.m_217043_()));
                    return;
                }
            }
            // The +2 relationship and +1 mood land before the line is chosen, so pickChat sees the
            // raised relationship.
            m.grantChatRelationship(p, 2);
            m.adjustMood(1);
            Component line = switch (telling) {
                case "joke" -> MimicDialogue.pickChat(MimicDialogue.Chat.JOKE, m.getRole(),
                        m.getPersonality(), m.getPlayerRelationship(p), p.m_217043_());
                case "deep" -> MimicDialogue.pickChat(MimicDialogue.Chat.DEEP_TALK, m.getRole(),
                        m.getPersonality(), m.getPlayerRelationship(p), p.m_217043_());
                case "anecdote" -> MimicDialogue.pickChat(MimicDialogue.Chat.ANECDOTE, m.getRole(),
                        m.getPersonality(), m.getPlayerRelationship(p), p.m_217043_());
                case "riddle" -> MimicDialogue.pickChat(MimicDialogue.Chat.RIDDLE, m.getRole(),
                        m.getPersonality(), m.getPlayerRelationship(p), p.m_217043_());
                // Covers "day" from HOW_DAY, along with any kind not listed above.
                default -> MimicDialogue.pickChat(MimicDialogue.Chat.HOW_DAY, m.getRole(),
                        m.getPersonality(), m.getPlayerRelationship(p), p.m_217043_());
            };
            say(p, m, "§f", line);
            // Chat also passes on a diary fact; small talk brings local news, deep talk a rumour.
            learnSomething(p, m);
            // Small talk adds local news and deep talk adds a rumour; both run after the diary
            // catch-up and reuse methods that have no fatigue check of their own.
            if ("day".equals(kind)) tellLocalNews(p, m);
            if ("deep".equals(kind)) doRumor(p, m);
        }

        /** He names the class he fights as: the one his employer assigned, else his own training. */
        private void doAskClass(ServerPlayer p, PlayerMimic m) {
            // An assigned class takes precedence over the mimic's own. A class that is not
            // military gets a refusal line and nothing else, and nothing is changed either way.
            if (hostileGuard(p, m) || talkRefused(p, m)) return;
            MilitaryClass c = m.getAssignedClass() != null ? m.getAssignedClass() : m.getMilitaryClass();
            if (!c.isMilitary()) {
                say(p, m, "§7", "Me? I'm no soldier. I never learned to fight.");
                return;
            }
            // The class title is a translated component coloured with the class's own colour, set
            // between two literal text fragments.
            say(p, m, "§f", Component.m_237113_("My class? ")
                    .m_7220_(Component.m_237115_(c.titleKey()).m_130940_(c.color))
                    .m_7220_(Component.m_237113_(". Hire me and you'll see what that's worth.")));
        }

        /** Guards report on wanted mimics nearby half the time; otherwise it's a rumour. */
        private void tellLocalNews(ServerPlayer p, PlayerMimic m) {
            // Reached only from HOW_DAY chat. A guard has a 50% chance of giving the wanted
            // report; the other half of the time, and always for non-guards, doRumor runs instead.
            boolean guard = m.getRole() == com.lannoto.insanitywithothers.common.entity.social.MimicRole.GUARD;
            if (guard && p.m_217043_().m_188501_() < 0.5f) {
                doAskWanted(p, m);   // same as the ASK_WANTED action
            } else {
                doRumor(p, m);
            }
        }

        /** Pass the time and learn something about this mimic from his diary. */
        static void learnSomething(ServerPlayer p, PlayerMimic m) {
            // Static and package-visible, so doChat and doCompliment share the same diary
            // catch-up.
            MimicDiary.catchUpAndTell(p, m);
        }

        /**
         * There is no talkRefused check here, so a mimic who refuses to talk can still be
         * insulted; the fatigue key is "insult".
         */
        private void doInsult(ServerPlayer p, PlayerMimic m) {
            if (hostileGuard(p, m)) return;
            PlayerMimic.ChatWelcome welcome = m.registerChat(p.m_20148_(), "insult");
            if (welcome != PlayerMimic.ChatWelcome.FRESH) { worn(p, m, welcome, "insult"); return; }
            // Grumpies MIGHT find it funny — most just get angry.
            boolean grumpyAmused = m.getPersonality() == 2 && p.m_217043_().m_188500_() < 0.35;
            if (grumpyAmused) {
                m.grantChatRelationship(p, 3);
                m.adjustMood(2);
                say(p, m, "§6", MimicDialogue.grumpyInsultAmusedReply(p.m_217043_()));
            } else {
                m.adjustPlayerRelationship(p, -8);
                m.adjustMood(-4);
                say(p, m, "§c", MimicDialogue.pickChat(MimicDialogue.Chat.INSULT_REPLY, m.getRole(),
                        m.getPersonality(), m.getPlayerRelationship(p), p.m_217043_()));
            }
        }

        /** Flattery — grumpy mimics may take it badly. */
        private void doCompliment(ServerPlayer p, PlayerMimic m) {
            if (hostileGuard(p, m) || talkRefused(p, m)) return;
            PlayerMimic.ChatWelcome welcome = m.registerChat(p.m_20148_(), "compliment");
            if (welcome != PlayerMimic.ChatWelcome.FRESH) { worn(p, m, welcome, "compliment"); return; }
            // Personality 2 has a 0.40 chance of being annoyed: -2 relationship, -1 mood and no
            // diary fact. Otherwise the compliment gives +4 relationship and +2 mood, and the
            // diary catch-up runs.
            boolean grumpyAnnoyed = m.getPersonality() == 2 && p.m_217043_().m_188500_() < 0.40;
            if (grumpyAnnoyed) {
                m.adjustPlayerRelationship(p, -2);
                m.adjustMood(-1);
                say(p, m, "§6", MimicDialogue.grumpyComplimentAnnoyedReply(p.m_217043_()));
            } else {
                m.grantChatRelationship(p, 4);
                m.adjustMood(2);
                say(p, m, "§d", MimicDialogue.pickChat(MimicDialogue.Chat.COMPLIMENT_REPLY, m.getRole(),
                        m.getPersonality(), m.getPlayerRelationship(p), p.m_217043_()));
                // A pleased mimic tells you something about himself.
                learnSomething(p, m);
            }
        }

        /** Read out the facts about this mimic's tastes that you've learned so far. */
        private void doAskLikes(ServerPlayer p, PlayerMimic m) {
            // Only reads; nothing about the mimic or the player changes. There is no fatigue
            // check, so it can be asked as often as the player likes. Null preferences, or a
            // player who is not in a ServerLevel, end it without a reply.
            if (hostileGuard(p, m)) return;
            MimicPreferences prefs = m.getPreferences();
            if (prefs == null) return;
            if (!(p.m_9236_() instanceof ServerLevel level)) return;
            MimicDiary diary = MimicDiary.get(level);
            java.util.List<MimicDiary.Fact> known = diary.known(p.m_20148_(), m.m_20148_());
            if (known.isEmpty()) {
                p.m_5661_(Component.m_237110_("chat.insanitywithothers.diary.empty", m.getBaseName()), false);
                return;
            }
            int total = 0;
            // Counts every Fact this mimic has an opinion on, so the header reads as known out of
            // total, for example 3 of 7.
            for (MimicDiary.Fact f : MimicDiary.Fact.values()) if (MimicDiary.hasOpinionOn(prefs, f)) total++;
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.diary.header",
                    m.getBaseName(), known.size(), total), false);
            // Only the known facts are printed, each indented by two spaces, in the order
            // diary.known returns them.
            for (MimicDiary.Fact f : known) {
                p.m_5661_(Component.m_237113_("  ").m_7220_(diaryLine(prefs, f)), false);
            }
        }

        /** One diary entry as a line. The opinion is part of the fact — you learn which, not just that. */
        private static Component diaryLine(MimicPreferences prefs, MimicDiary.Fact f) {
            // The translation key is built from the enum name in lower case; LIKED_FOOD gives
            // diary.insanitywithothers.line.liked_food.
            String key = "diary.insanitywithothers.line." + f.name().toLowerCase();
            return switch (f) {
                // Greeting carries no preference.
                case GREETING -> Component.m_237115_(key);
                case LIKED_GIFT -> withItem(key, prefs.likedGift());
                case LIKED_FOOD -> withItem(key, prefs.likedFood());
                case DISLIKED_FOOD -> withItem(key, prefs.dislikedFood());
                default -> {
                    MimicPreferences.Subject subject = subjectFor(f);
                    // A fact whose name matches a Subject gets .like or .dislike appended. A fact
                    // with no matching Subject also ends in .dislike, because likes is false
                    // whenever subject is null.
                    boolean likes = subject != null && prefs.likes(subject);
                    yield Component.m_237115_(key + (likes ? ".like" : ".dislike"));
                }
            };
        }

        /** A localized line that takes the item's friendly name as its {@code %s}. */
        private static Component withItem(String key, net.minecraft.world.item.Item item) {
            // A null item still fills the %s, with a dash, so the translation never lacks its
            // argument.
            if (item == null) return Component.m_237110_(key, Component.m_237113_("—"));
            return Component.m_237110_(key, new net.minecraft.world.item.ItemStack(item).m_41786_());
        }

        /** The {@link MimicPreferences.Subject} a fact is named after, or null if there is none. */
        private static MimicPreferences.Subject subjectFor(MimicDiary.Fact f) {
            // Matches on the exact enum name. valueOf throws for a name that Subject lacks, and
            // that is turned into null.
            try {
                return MimicPreferences.Subject.valueOf(f.name());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** Guards point out the nearest wanted mimic around them. */
        private void doAskWanted(ServerPlayer p, PlayerMimic m) {
            // Also reached through tellLocalNews. Non-guards give a stock reply. A guard searches
            // the 48.0 area around himself for other mimics that pass the filter and are wanted,
            // excluding himself.
            if (hostileGuard(p, m) || talkRefused(p, m)) return;
            if (m.getRole() != MimicRole.GUARD) {
                say(p, m, "§7", MimicDialogue.nonGuardWantedReply(p.m_217043_()));
                return;
            }
            if (!(m.m_9236_() instanceof ServerLevel level)) return;
            List<PlayerMimic> wanted = level.m_6443_(PlayerMimic.class, m.m_20191_().m_82400_(48.0),
                    other -> other != m && other.m_6084_() && other.isWanted());
            if (wanted.isEmpty()) {
                say(p, m, "§7", MimicDialogue.guardWantedNone(p.m_217043_()));
                return;
            }
            // Starts from the first match and replaces it only on a strictly smaller distance
            // value, so when two are equally close the earlier entry wins.
            PlayerMimic suspect = wanted.get(0);
            double best = m.m_20280_(suspect);
            for (PlayerMimic other : wanted) {
                double d = m.m_20280_(other);
                if (d < best) { best = d; suspect = other; }
            }
            say(p, m, "§e", MimicDialogue.guardWantedYes(suspect.getBaseName(),
                    p.m_217043_()));
        }

        /** Give the mimic some of an item you carry — how it lands depends on his taste. */
        private void doGift(ServerPlayer p, PlayerMimic m) {
            // Chooses what to give. A strArg item id that names a carried item selects the first
            // inventory slot holding it. Otherwise, with no id, an unknown item or none of it
            // carried, the stack from p.m_21205_() is used. An empty choice gets the "thin air"
            // reply.
            if (hostileGuard(p, m)) return;
            MimicPreferences prefs = m.getPreferences();
            ItemStack held = null;
            int slot = -1;
            ResourceLocation wantedId = strArg != null && !strArg.isEmpty()
                    ? ResourceLocation.m_135820_(strArg) : null;
            if (wantedId != null) {
                Item wanted = BuiltInRegistries.f_257033_.m_7745_(wantedId);
                for (int i = 0; i < p.m_150109_().f_35974_.size(); i++) {
                    ItemStack s = p.m_150109_().f_35974_.get(i);
                    if (!s.m_41619_() && s.m_41720_() == wanted) { held = s; slot = i; break; }
                }
            }
            if (held == null) held = p.m_21205_();
            if (held == null || held.m_41619_()) {
                say(p, m, "§7", "You're gifting me thin air? No thanks.");
                return;
            }
            // arg is the requested count, clamped to 1..64, so 0 asks for 1 and 200 asks for 64.
            // It is then capped by how many of that item the whole inventory holds, so one gift
            // can draw from several stacks.
            int want = Math.max(1, Math.min(64, arg));
            Item item = held.m_41720_();
            int have = 0;
            for (ItemStack s : p.m_150109_().f_35974_) if (!s.m_41619_() && s.m_41720_() == item) have += s.m_41613_();
            int give = Math.min(want, have);
            if (give <= 0) {
                say(p, m, "§7", "You're gifting me thin air? No thanks.");
                return;
            }
            // Only what fits in his inventory is taken. add returns the leftover, so asking for 20
            // with 5 left over takes 15 from the player, and a full pack takes nothing at all.
            int leftover = m.getInventory().add(item, give);
            int taken = give - leftover;
            if (taken <= 0) {
                say(p, m, "§7", "My pack is full — I couldn't carry it.");
                return;
            }
            int toRemove = taken;
            // Removes the accepted amount from inventory slots in ascending order, not
            // specifically from the slot chosen above.
            for (int i = 0; i < p.m_150109_().f_35974_.size() && toRemove > 0; i++) {
                ItemStack s = p.m_150109_().f_35974_.get(i);
                if (!s.m_41619_() && s.m_41720_() == item) {
                    int n = Math.min(toRemove, s.m_41613_());
                    s.m_41774_(n);
                    toRemove -= n;
                }
            }
            // Gift points are banked in hundredths, so small gifts still add up over time.
            int per = giftPointsPer(prefs, item);
            int centi = per * taken;
            int bank = m.getPersistentData().m_128451_(GIFT_BANK) + centi;
            int whole = Math.floorDiv(bank, 100);
            m.getPersistentData().m_128405_(GIFT_BANK, Math.floorMod(bank, 100));
            int gain = whole;
            if (whole != 0) m.adjustPlayerRelationship(p, whole);
            // Liked gifts (per above 0) raise mood by 3 plus one per 8 items, capped at 12, so 20
            // items give +5. Other gifts lower it by one plus one per 4 items, capped at 8, so 20
            // items give -6.
            m.adjustMood(per > 0 ? Math.min(12, 3 + taken / 8) : -Math.min(8, taken / 4 + 1));
            // Loyalty changes only when the giver is his employer, and per above 0 counts as a
            // liked gift for Loyalty.giftLoyalty.
            if (m.isHired() && p.m_20148_().equals(m.getEmployerId())) {
                int d = Loyalty.giftLoyalty(m, per > 0);
                if (d != 0) {
                    m.setLoyalty(m.getLoyalty() + d);
                    p.m_5661_(Component.m_237110_("chat.insanitywithothers.loyalty.gift",
                            m.getBaseName(), m.getLoyalty()), true);
                }
            }
            // The gain shown is the whole points granted this time, which is 0 when a small gift
            // only added to the bank.
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.menu.gift_given",
                    taken, item.m_41466_(), m.getBaseName(), gain), true);
            // The line follows per: 100 or more is delight, 50 to 99 liking, 1 to 49 plain thanks,
            // -25 to 0 puzzlement, -75 to -26 dislike, and below -75 offence.
            say(p, m, per >= 100 ? "§a" : per > 0 ? "§7" : per <= -75 ? "§c" : "§e",
                    per >= 100 ? "Oh! I love this! Thank you."
                    : per >= 50 ? "That's kind of you — I like these."
                    : per > 0 ? "Thanks — I can use this."
                    : per >= -25 ? "What am I meant to do with this?"
                    : per >= -75 ? "You know I can't stand these." : "Is this meant to be a joke?");
        }

        /** Tell the mimic what you like; if you've never said, open the taste picker. */
        private void doTellTaste(ServerPlayer p, PlayerMimic m) {
            // A null entry from peek is treated as a player who has never stated a taste, so he is
            // asked and the taste picker opens instead.
            if (hostileGuard(p, m)) return;
            if (!(p.m_9236_() instanceof ServerLevel level)) return;
            PlayerTastes tastes = PlayerTastes.get(level);
            PlayerTastes.Entry mine = tastes.peek(p.m_20148_());
            if (mine == null) {
                say(p, m, "§7", "Well — what DO you like?");
                openTastePicker(p);
                return;
            }
            // learnTasteOf reports whether this was news. Only news gives +1 relationship and a
            // menu refresh, so telling him twice gains nothing.
            boolean news = m.learnTasteOf(p.m_20148_());
            String loved = mine.describe(PlayerTastes.Slot.LOVED);
            // Falls back to the liked slot when the loved slot describes itself as a dash.
            if ("—".equals(loved)) loved = mine.describe(PlayerTastes.Slot.LIKED);
            if (news) {
                say(p, m, "§a", "Noted — you're fond of " + loved + ". I'll remember.");
                m.adjustPlayerRelationship(p, 1);
            } else {
                say(p, m, "§7", "You've told me — " + loved + ". I hadn't forgotten.");
            }
            IWOMod.LOGGER.info("[Gift] {} {} what {} likes (loves {})", m.getLogName(),
                    news ? "was told" : "already knew", p.m_36316_().getName(), loved);
            if (news) m.refreshInteractionMenu(p);
        }

        /**
         * Opens the picker with no anger gate and without checking who the mimic is.
         */
        private void doSetTaste(ServerPlayer p, PlayerMimic m) {
            openTastePicker(p);
        }

        /**
         * Sends the player's current taste entry, taken from of() rather than peek, to that player
         * alone; both TELL_TASTE and SET_TASTE end up here.
         */
        private static void openTastePicker(ServerPlayer p) {
            if (!(p.m_9236_() instanceof ServerLevel level)) return;
            PlayerTastes.Entry mine = PlayerTastes.get(level).of(p.m_20148_());
            SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), TastePackets.Open.of(mine));
        }

        /** Clears every mark (chests, build site, area, mount, haul routes) set on a hired mimic. */
        private void doClearMarks(ServerPlayer p, PlayerMimic m) {
            // Employer only. had is worked out before anything is cleared, so the message says
            // whether any mark existed; the area max is cleared as well but is not counted in had.
            if (!(m.isHired() && p.m_20148_().equals(m.getEmployerId()))) return;
            boolean had = m.getHireSupplyChest() != null || m.getHireOutputChest() != null
                    || m.getHireBuildMarker() != null || m.getHireMountId() != null
                    || !com.lannoto.insanitywithothers.common.entity.social.HaulRoutes
                            .entries(m).isEmpty();
            m.setHireMountId(null);
            m.setHireSupplyChest(null);
            m.setHireOutputChest(null);
            m.setHireBuildMarker(null);
            m.setHireAreaMax(null);
            com.lannoto.insanitywithothers.common.entity.social.HaulRoutes.setEntries(m,
                    java.util.List.of());
            p.m_5661_(Component.m_237110_(had
                            ? "chat.insanitywithothers.wand.marks_cleared"
                            : "chat.insanitywithothers.wand.marks_none",
                    m.getBaseName()), true);
        }

        /**
         * Tell you where the nearest biome or structure of a kind is — only if this mimic
         * explores far enough to have found one.
         */
        private void doAskScouted(ServerPlayer p, PlayerMimic m, int kind, String id) {
            // arg 1 asks for a structure and any other value a biome. Whether this mimic may
            // answer depends on MimicTradeBonus for his Who, and no anger gate runs first.
            MimicTradeBonus.Who who = MimicTradeBonus.Who.of(m);
            boolean wantsStructure = kind == 1;
            boolean allowed = wantsStructure
                    ? MimicTradeBonus.explorerFindsStructures(who)
                    : MimicTradeBonus.explorerFindsBiomes(who);
            if (!allowed) {
                say(p, m, "§7", "I've not been far enough to find you one of those.");
                return;
            }
            // A null key from the parse ends the request with no reply.
            ResourceLocation key = ResourceLocation.m_135820_(id);
            if (key == null) return;
            ServerLevel level = p.m_284548_();
            BlockPos from = m.m_20183_();
            String what = prettyId(key);
            try {
                BlockPos at = null;
                if (wantsStructure) {
                    // Looks the structure up by key in the level's structure registry. With no
                    // entry, at stays null and the not_found line follows. 100 and false are
                    // passed as they are to the chunk generator's lookup, which starts from the
                    // mimic's position.
                    var reg = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_);
                    var holder = reg.m_203636_(net.minecraft.resources.ResourceKey
                            .m_135785_(net.minecraft.core.registries.Registries.f_256944_, key));
                    if (holder.isPresent()) {
                        var hit = level.m_7726_().m_8481_().m_223037_(level,
                                net.minecraft.core.HolderSet.m_205809_(holder.get()),
                                from, 100, false);
                        if (hit != null) at = hit.getFirst();
                    }
                } else {
                    ResourceKey<net.minecraft.world.level.biome.Biome> biome = ResourceKey
                            .m_135785_(net.minecraft.core.registries.Registries.f_256952_, key);
                    // Biome search from the mimic's position, with 6400, 32 and 64 passed as they
                    // are; a null result leaves at null.
                    var hit = level.m_215069_(h -> h.m_203565_(biome), from, 6400, 32, 64);
                    if (hit != null) at = hit.getFirst();
                }
                if (at != null) {
                    // Prints the found x and z, and as distance the square root of
                    // at.m_123331_(from), truncated to an int.
                    p.m_5661_(Component.m_237110_("chat.insanitywithothers.scout.found",
                            m.getBaseName(), what, at.m_123341_(), at.m_123343_(),
                            (int) Math.sqrt(at.m_123331_(from))), false);
                    return;
                }
            } catch (Exception ignored) { /* a failed lookup counts as not found */ }
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.scout.no_such",
                    m.getBaseName(), what), false);
        }

        /** "minecraft:plains" → "Plains". */
        private static String prettyId(ResourceLocation id) {
            // Underscores become spaces and only the first character is raised, so an id ending in
            // dark_forest reads "Dark forest". An empty text falls back to the full id.
            String s = id.m_135815_().replace('_', ' ');
            return s.isEmpty() ? id.toString() : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }

        /**
         * The three ways to answer a gift he offers, mapped from TAKE_GIFT, REFUSE_GIFT and
         * THROW_GIFT in handle.
         */
        private enum GiftAnswer { TAKE, DECLINE, THROW }

        /** You answer a gift the mimic offers: take it, turn it down, or throw it on the ground. */
        private void doAnswerGift(ServerPlayer p, PlayerMimic m, GiftAnswer answer) {
            // No anger gate applies. The pending item and count are read, and the offer is lapsed,
            // before any branch runs, so every answer closes the offer, even a TAKE that then
            // finds the items gone.
            if (!m.hasGiftFor(p.m_20148_())) {
                say(p, m, "§7", "I'm not holding anything out for you.");
                return;
            }
            Item item = m.pendingGiftItem();
            int count = m.pendingGiftCount();
            m.lapseGiftOffer();

            switch (answer) {
                case DECLINE -> {
                    // The refusal is remembered for this player and item, then costs
                    // GIFT_REFUSAL_COST relationship and 6 mood.
                    m.rememberRefusal(p.m_20148_(), item);
                    m.adjustPlayerRelationship(p, -GIFT_REFUSAL_COST);
                    m.adjustMood(-6);
                    say(p, m, "§c", "…right. I'll not bother you with it again.");
                    p.m_5661_(Component.m_237110_(
                            "chat.insanitywithothers.gift.refused", m.getBaseName()), true);
                    IWOMod.LOGGER.info("[Gift] {} was turned down by {} over {} — relationship -{}",
                            m.getLogName(), p.m_36316_().getName(),
                            Gifts.itemName(item), GIFT_REFUSAL_COST);
                }
                case THROW -> {
                    // It leaves his pack and lands at his feet.
                    int taken = m.getInventory().consume(item, count);
                    if (taken > 0) {
                        net.minecraft.world.item.ItemStack stack =
                                new net.minecraft.world.item.ItemStack(item, taken);
                        net.minecraft.world.entity.item.ItemEntity drop =
                                new net.minecraft.world.entity.item.ItemEntity(m.m_9236_(),
                                        m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), stack);
                        drop.m_32010_(20);   // short pickup delay
                        m.m_9236_().m_7967_(drop);
                    }
                    m.rememberRefusal(p.m_20148_(), item);
                    m.adjustPlayerRelationship(p, -THROW_GIFT_COST);
                    m.adjustMood(-20);
                    say(p, m, "§4", "…I see. I won't forget that.");
                    p.m_5661_(Component.m_237110_(
                            "chat.insanitywithothers.gift.thrown", m.getBaseName()), true);
                    IWOMod.LOGGER.info("[Gift] {} had its {} thrown on the ground by {} — relationship -{}",
                            m.getLogName(), Gifts.itemName(item), p.m_36316_().getName(), THROW_GIFT_COST);
                }
                case TAKE -> {
                    // When nothing can be consumed, the break leaves the switch with no
                    // relationship change, but the menu is still refreshed below.
                    int taken = m.getInventory().consume(item, count);
                    if (taken <= 0) {
                        say(p, m, "§7", "I… seem to have lost it. Sorry.");
                        break;
                    }
                    net.minecraft.world.item.ItemStack stack =
                            new net.minecraft.world.item.ItemStack(item, taken);
                    if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);

                    m.adjustPlayerRelationship(p, TAKE_GIFT_BONUS);
                    m.adjustMood(6);
                    say(p, m, "§a", "I'm glad you like it.");
                    p.m_5661_(Component.m_237110_("chat.insanitywithothers.gift.taken",
                            taken, item.m_41466_(), m.getBaseName()), true);
                    IWOMod.LOGGER.info("[Gift] {} gave {} x{} to {} — accepted, relationship +{}",
                            m.getLogName(), Gifts.itemName(item), taken,
                            p.m_36316_().getName(), TAKE_GIFT_BONUS);
                }
            }
            // Runs after every answer, so the menu drops the offer the player just answered.
            m.refreshInteractionMenu(p);
        }

        /**
         * Points are in hundredths of a relationship point, as doGift banks them; positive means
         * he likes the item.
         */
        private static int giftPointsPer(MimicPreferences prefs, Item item) {
            return Gifts.pointsPer(prefs, item);
        }

        /** Relationship lost when you turn his gift down. */
        private static final int GIFT_REFUSAL_COST = 2;

        /** Relationship gained when you accept his gift. */
        private static final int TAKE_GIFT_BONUS = 2;

        /** Throwing his gift on the ground is nastier than a quiet no. */
        private static final int THROW_GIFT_COST = 10;

        /** Persistent-data key for gift points not yet worth a whole relationship point. */
        private static final String GIFT_BANK = "IWOGiftBank";

        /** Rumour line keys about the speaker's own faction, and about other factions. */
        private static final String[] RUMOR_OWN = {
                "chat.insanitywithothers.menu.rumor_own_0",
                "chat.insanitywithothers.menu.rumor_own_1",
                "chat.insanitywithothers.menu.rumor_own_2",
        };
        /**
         * Both pools are drawn from uniformly in doRumor; RUMOR_OWN is used only when the randomly
         * drawn faction is the speaker's own.
         */
        private static final String[] RUMOR_OTHER = {
                "chat.insanitywithothers.menu.rumor_other_0",
                "chat.insanitywithothers.menu.rumor_other_1",
                "chat.insanitywithothers.menu.rumor_other_2",
        };

        /**
         * Knowing a faction intimately takes a standing: leader, military, guard or thief.
         * A passer-by can only cross-reference.
         */
        private static boolean insider(Faction f, PlayerMimic m) {
            // A null faction skips only the leader test; being military, or a GUARD or THIEF role,
            // still makes him an insider.
            if (f != null && f.isLeader(m.m_20148_())) return true;
            if (m.isMilitary()) return true;
            return m.getRole() == com.lannoto.insanitywithothers.common.entity.social.MimicRole.GUARD
                    || m.getRole() == com.lannoto.insanitywithothers.common.entity.social.MimicRole.THIEF;
        }

        /**
         * Has no gates or fatigue check of its own. It runs directly for RUMOR and is reused by
         * deep talk and local news after those passed their checks. There are two paths: first his
         * faction's intel on another faction, and otherwise gossip about a random faction.
         */
        private void doRumor(ServerPlayer p, PlayerMimic m) {
            ServerLevel level = p.m_284548_();
            FactionManager mgr = FactionManager.get(level);
            Faction mine = mgr.getFactionOf(m.m_20148_());

            // A faction member first shares his faction's intel on another faction, if it has any.
            if (mine != null) {
                Map<UUID, FactionIntel.Report> files = mgr.getIntel().allFor(mine.getId());
                if (!files.isEmpty()) {
                    // One report is chosen uniformly by copying the entries into a list. If its
                    // key resolves to no faction, the method falls through to gossip rather than
                    // trying another report.
                    Map.Entry<UUID, FactionIntel.Report> pick = new ArrayList<>(files.entrySet())
                            .get(p.m_217043_().m_188503_(files.size()));
                    Faction about = mgr.getFaction(pick.getKey());
                    if (about != null) {
                        var r = pick.getValue();
                        // Passing on intel marks that faction as discovered by the player, with 2
                        // passed as the level.
                        mgr.discoverFaction(p.m_20148_(), about.getId(), 2);
                        p.m_5661_(Component.m_237110_(
                                "chat.insanitywithothers.menu.rumor_intel", m.getBaseName(),
                                about.getName(), r.fighters(), Component.m_237115_(
                                        r.wallGrade > 0 ? "chat.insanitywithothers.menu.intel_walled"
                                                        : "chat.insanitywithothers.menu.intel_open")), false);
                        // After the fighters line, which reads walled when wallGrade is above 0
                        // and open otherwise, up to two extra lines follow, for an expedition out
                        // and for a faction that looks weak.
                        if (r.expeditionOut) p.m_5661_(Component.m_237110_(
                                "chat.insanitywithothers.menu.intel_away", about.getName()), false);
                        if (r.looksWeak()) p.m_5661_(Component.m_237110_(
                                "chat.insanitywithothers.menu.intel_weak", about.getName()), false);
                        return;
                    }
                }
            }

            List<Faction> factions = new ArrayList<>(mgr.getAllFactions());
            if (factions.isEmpty()) {
                p.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.menu.no_factions", m.getBaseName()), false);
                return;
            }
            Faction f = factions.get(p.m_217043_().m_188503_(factions.size()));
            // own is true only when the drawn faction is the speaker's. The ceiling is then
            // ceilingFor(true, insider), and ceilingFor(false, false) for any other faction.
            boolean own = mine != null && mine.getId().equals(f.getId());

            // Gossip is still real knowledge, up to a ceiling.
            int now = mgr.getKnowledge().learnByTalking(p.m_20148_(), f.getId(),
                    FactionKnowledge.ceilingFor(own, own && insider(f, m)), m.m_20148_());
            // Called even when nothing new was learned, unlike in learnFromSpeaker; the learned
            // line below appears only when now is above 0.
            mgr.m_77762_();
            String[] pool = own ? RUMOR_OWN : RUMOR_OTHER;
            p.m_5661_(Component.m_237110_(pool[p.m_217043_().m_188503_(pool.length)],
                    m.getBaseName(), f.getName()), false);
            if (now > 0) {
                p.m_5661_(Component.m_237110_(now >= 3
                        ? "chat.insanitywithothers.menu.learned_known"
                        : "chat.insanitywithothers.menu.learned_seen", f.getName()), false);
            }
        }

        /**
         * Innkeepers answer about rooms before any shop check. A player with a room hears either
         * the night-owed notice or the nights left. Anyone else hears how many beds have no tenant
         * at the current rent, or that all are taken.
         */
        private void doBusiness(ServerPlayer p, PlayerMimic m) {
            if (hostileGuard(p, m) || talkRefused(p, m)) return;
            // The innkeeper talks rooms, not trade — what's free, at what rent, or your own room.
            if (m.isInnkeeper()) {
                BlockPos mine = m.roomOf(p.m_20148_());
                int free = 0;
                for (BlockPos bed : m.innBeds()) if (m.roomTenant(bed) == null) free++;
                if (mine != null) {
                    int left = m.nightsLeft(mine);
                    say(p, m, "§6", m.rentOwed(mine)
                            ? "Trade's steady. You're a night behind on the room, mind."
                            : ("Trade's steady. Your room's paid up for " + left + " more night(s)."));
                } else {
                    say(p, m, "§6", free > 0
                            ? "Can't complain. " + free + " room(s) going at " + m.getRoomRent()
                                    + " a night, if you're stopping."
                            : "Busy — every room's taken.");
                }
                return;
            }
            if (!ShopOffer.roleHasShop(m.getRole())) {
                say(p, m, "§7", MimicDialogue.noBusinessReply(p.m_217043_()));
                return;
            }
            // More than 8 food picks the business_good line, and 8 or fewer picks business_bad.
            Component mood = Component.m_237115_(m.getFoodCount() > 8
                    ? "chat.insanitywithothers.menu.business_good"
                    : "chat.insanitywithothers.menu.business_bad");
            p.m_5661_(Component.m_237110_(
                    "chat.insanitywithothers.menu.business", m.getBaseName(), mood), false);
        }

        /**
         * Rent a room at the inn he keeps, paid per night up front — or, if you already have one,
         * pay for more nights (settling a night owed first).
         */
        private void doRentRoom(ServerPlayer p, PlayerMimic m) {
            // arg is nights, clamped to 1..30, and total is rent times nights; rent 5 for 3 nights
            // costs 15. No anger gate runs here.
            int nights = Math.max(1, Math.min(30, this.arg));
            int rent = m.getRoomRent();
            int total = rent * nights;
            // Already his tenant? Then this pays for more nights on the same room.
            BlockPos mine = null;
            // Finds a bed already rented to this player, in innBeds order; if there is one, the
            // payment extends that room.
            for (BlockPos bed : m.innBeds()) {
                if (p.m_20148_().equals(m.roomTenant(bed))) { mine = bed; break; }
            }
            if (mine != null) {
                if (com.lannoto.insanitywithothers.common.item.CoinHelper.charge(p, total)) {
                    m.growTradeBudget(total);
                    // A night owed is settled first, out of what was paid.
                    boolean owed = m.settleRoom(mine);
                    // A night owed is paid out of the nights bought, so paying for 3 with one owed
                    // banks 2, and paying for 1 with one owed banks 0.
                    int banked = owed ? nights - 1 : nights;
                    m.addNights(mine, banked);
                    int left = m.nightsLeft(mine);
                    say(p, m, "§a", owed
                            ? "Paid up." + (left > 0 ? " And " + left + " night(s) in hand." : " The room's yours another night.")
                            : "Noted — " + left + " night(s) in hand.");
                    m.refreshInteractionMenu(p);
                } else {
                    say(p, m, "§c", "You can't afford it ("
                            + total + " coins for " + nights + " night" + (nights == 1 ? "" : "s") + ").");
                }
                return;
            }
            // New tenants take the first free bed. The cost is checked before charging, then the
            // charge, the trade budget, the tenancy and the nights follow in that order.
            BlockPos room = m.firstFreeRoom();
            if (room == null) { say(p, m, "§7", "I've no free rooms left, sorry."); return; }
            if (!com.lannoto.insanitywithothers.common.item.CoinHelper.canAfford(p, total)) {
                say(p, m, "§c", "A room costs " + rent + " coins a night."
                        + (nights > 1 ? " That's " + total + " for " + nights + "." : "")); return;
            }
            com.lannoto.insanitywithothers.common.item.CoinHelper.charge(p, total);
            m.growTradeBudget(total);
            m.rentRoomToPlayer(p.m_20148_(), room);
            m.addNights(room, nights);

            // The rented bed becomes the player's respawn point.
            p.m_9158_(p.m_9236_().m_46472_(), room, 0.0f, true, false);

            // Only a new tenancy gives the +2 relationship; extending an existing room does not.
            m.adjustPlayerRelationship(p, 2);
            say(p, m, "§a", "The room's yours"
                    + (nights > 1 ? " for " + nights + " nights" : "") + " — the bed at "
                    + room.m_123341_() + ", " + room.m_123342_() + ", " + room.m_123343_()
                    + ". You'll respawn there. Sleep well.");
            m.refreshInteractionMenu(p);
        }

        /** True (and says so) when this mimic works for the player, so he won't trade with them. */
        private boolean employed(ServerPlayer p, PlayerMimic m, String key) {
            // Used by the trade actions to stop a mimic trading with his own employer; the key's
            // message is sent, and true is returned, only in that case.
            if (!m.worksFor(p)) return false;
            p.m_5661_(Component.m_237110_(key, m.getBaseName()), true);
            return true;
        }

        /** Say what kind of goods this mimic would buy from you. */
        private void doAskTrade(ServerPlayer p, PlayerMimic m) {
            // Only reports and changes nothing. NOTHING and a worn tier of 5 or more each get
            // their own answer, and any other buyer type names its label.
            if (hostileGuard(p, m) || talkRefused(p, m)) return;
            if (employed(p, m, "chat.insanitywithothers.employee.no_trade")) return;
            ShopOffer.BuyerType want = ShopOffer.buyerTypeOf(m);
            if (want == ShopOffer.BuyerType.NOTHING) {
                say(p, m, "§6", "I want for nothing. Buy from me if you like — I'll not be buying.");
                return;
            }
            // Already wearing the top tier: there's no upgrade left to sell him.
            if (want == ShopOffer.BuyerType.GEAR_UPGRADE && ShopOffer.wornTier(m) >= 5) {
                say(p, m, "§6", "I'm carrying the best there is. There's nothing you could sell me.");
                return;
            }
            say(p, m, "§6", "I'm looking for " + want.label + ". If you're carrying something like that, I'll buy it.");
        }

        private void doHire(ServerPlayer p, PlayerMimic m) {
            // Gate order: hostility, leader role, anger refusal of contracts, another employer's
            // hire, then Loyalty refusals. The Loyalty refusals are skipped for the current
            // employer, so a refusal never blocks an extension.
            if (hostileGuard(p, m)) return;
            // Faction leaders can't be hired.
            if (m.getRole() == com.lannoto.insanitywithothers.common.entity.social.MimicRole.LEADER) {
                p.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.hire.refuses_leader", m.getBaseName()), false);
                return;
            }
            // Angry enough with you to refuse any contract.
            if (contractRefused(p, m)) {
                say(p, m, "§c", "I'm not working for you.");
                return;
            }

            boolean alreadyMine = m.isHired() && p.m_20148_().equals(m.getEmployerId());
            if (m.isHired() && !alreadyMine) {
                p.m_5661_(Component.m_237115_("chat.insanitywithothers.mimic_menu_packets.0"), true);
                return;
            }
            // Opinion is a gate, not a price — a grudge is not something you pay past.
            Loyalty.Refusal refusal = Loyalty.refuses(m, p.m_20148_());
            if (refusal != null && !alreadyMine) {
                String s = switch (refusal) {
                    case TOO_HATED -> "chat.insanitywithothers.hire.refuses_hated";
                    case NOT_FOND_ENOUGH -> "chat.insanitywithothers.hire.refuses_free";
                    case NOT_ADMIRED_ENOUGH -> "chat.insanitywithothers.hire.refuses_stranger";
                    case NEVER -> "chat.insanitywithothers.hire.refuses_always";
                };
                p.m_5661_(Component.m_237110_(s, m.getBaseName()), false);
                return;
            }
            // devoted is only tested for a new employer. Both free paths set loyalty to 60 each
            // time, even for the current employer, and a current employer keeps his order. No days
            // are added on this path.
            boolean devoted = !alreadyMine && Loyalty.devotedTo(m, p.m_20148_());
            if (devoted || Loyalty.worksForFree(m)) {
                // Devoted or volunteering mimics join without a wage.
                m.setEmployerId(p.m_20148_());
                if (devoted) m.setDevotionContract(true);
                m.setLoyalty(60);
                if (!alreadyMine) m.setHireOrder(com.lannoto.insanitywithothers.common.entity.social.HireOrder.FOLLOW);
                p.m_5661_(Component.m_237110_(m.isDevotionContract()
                        ? "chat.insanitywithothers.hire.devoted"
                        : "chat.insanitywithothers.hire.volunteer", m.getBaseName()), false);
                m.openInteractionMenu(p);
                return;
            }
            // Everyone else is paid per day, up front.
            int days = Math.max(1, Math.min(30, arg));
            int cost = m.getHireCostPerDay(p.m_20148_()) * days;
            if (com.lannoto.insanitywithothers.common.item.CoinHelper.charge(p, cost)) {
                m.earn(cost);
                m.setEmployerId(p.m_20148_());
                m.addHireDays(days);
                if (!alreadyMine) {
                    m.setHireOrder(com.lannoto.insanitywithothers.common.entity.social.HireOrder.FOLLOW);
                    m.setLoyalty(60);
                }
                p.m_5661_(Component.m_237110_(alreadyMine
                                ? "chat.insanitywithothers.menu.hire_extended_days"
                                : "chat.insanitywithothers.menu.hired_days",
                        m.getBaseName(), days, m.getHireDaysPaid()), true);
                m.openInteractionMenu(p);
            } else {
                p.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.menu.not_enough_coins", cost), true);
            }
        }

        /** Pay a hired mimic a bonus for loyalty; the cost scales with his daily wage. */
        private void doBonus(ServerPlayer p, PlayerMimic m) {
            // Employer only. At 95 loyalty or more the bonus is refused with no charge. arg is the
            // multiple, clamped to 2..64, and Loyalty turns it into both the cost, scaled by the
            // daily wage, and the loyalty gain.
            if (!(m.isHired() && p.m_20148_().equals(m.getEmployerId()))) return;
            if (m.getLoyalty() >= 95) {
                p.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.loyalty.bonus_unneeded", m.getBaseName()), true);
                return;
            }
            int multiple = Math.max(2, Math.min(64, arg));
            int cost = Loyalty.bonusCost(m.getHireCostPerDay(p.m_20148_()), multiple);
            int gain = Loyalty.bonusGain(multiple);
            if (!com.lannoto.insanitywithothers.common.item.CoinHelper.charge(p, cost)) {
                p.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.menu.not_enough_coins", cost), true);
                return;
            }
            m.earn(cost);
            m.setLoyalty(m.getLoyalty() + gain);
            m.adjustMood(8);                    // a gift lands
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.loyalty.bonus_paid",
                    m.getBaseName(), gain, m.getLoyalty()), true);
            m.refreshInteractionMenu(p);
        }

        private void doDismiss(ServerPlayer p, PlayerMimic m) {
            // Employer only. Ends any devotion contract, costs 22 relationship, records the
            // firing, clears the employer and resets the order to FOLLOW.
            if (!(m.isHired() && p.m_20148_().equals(m.getEmployerId()))) return;
            // Dismissal ends any devotion contract.
            m.setDevotionContract(false);
            // Being fired sours them toward you.
            m.adjustPlayerRelationship(p, -22);
            m.noteFired();
            m.setEmployerId(null);
            m.setHireOrder(com.lannoto.insanitywithothers.common.entity.social.HireOrder.FOLLOW);
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.menu.dismissed", m.getBaseName()), true);
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.menu.dismissed_cost",
                    m.getBaseName()), false);
        }

        /** Give a hired mimic the order at index {@code arg}. */
        private void doSetOrder(ServerPlayer p, PlayerMimic m) {
            // Employer only. arg indexes HireOrder.values(), so the sender must use the same
            // declaration order; an index out of range changes nothing and sends no message.
            if (!(m.isHired() && p.m_20148_().equals(m.getEmployerId()))) return;
            HireOrder[] orders = HireOrder.values();
            if (arg >= 0 && arg < orders.length) {
                m.setHireOrder(orders[arg]);
                p.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.menu.order_set", orders[arg].name()), true);
            }
        }

        /** Set what a hired mimic builds and switch him to the BUILD order. */
        private void doSetBuildType(ServerPlayer p, PlayerMimic m) {
            // Employer only. strArg must equal one of the catalog keys exactly; any other type
            // changes nothing and sends no message.
            if (!(m.isHired() && p.m_20148_().equals(m.getEmployerId()))) return;
            boolean valid = false;
            for (BuildCatalog.Option o : BuildCatalog.options()) if (o.key().equals(strArg)) { valid = true; break; }
            if (!valid) return;
            m.setHireBuildType(strArg);
            m.setHireOrder(HireOrder.BUILD);
            p.m_5661_(Component.m_237110_(
                    "chat.insanitywithothers.menu.build_set", BuildCatalog.displayFor(strArg)), false);
            // Say what's still missing: the build site first, then the supply chest.
            if (m.getHireBuildMarker() == null) {
                p.m_5661_(Component.m_237115_("chat.insanitywithothers.menu.build_needs_site"), false);
            } else if (m.getHireSupplyChest() == null) {
                p.m_5661_(Component.m_237115_("chat.insanitywithothers.menu.build_needs_chest"), false);
            }
        }

        /** Designate the supply chest for a hired mimic. */
        private void doSetSupplyChest(ServerPlayer p, PlayerMimic m) {
            // Employer only. strArg carries the position as a decimal long. The block's centre
            // (+0.5 on each axis) is compared against 64.0 × 64.0 = 4096, and the object
            // p.m_9236_().m_7702_(pos) returns must be a Container.
            if (!(m.isHired() && p.m_20148_().equals(m.getEmployerId()))) return;
            long packed;
            try {
                packed = Long.parseLong(strArg);
            } catch (NumberFormatException e) {
                return; // bad/forged packet — ignore rather than throw on the network thread
            }
            BlockPos pos = BlockPos.m_122022_(packed);
            if (p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64.0 * 64.0) return;
            if (!(p.m_9236_().m_7702_(pos) instanceof Container)) {
                p.m_5661_(Component.m_237115_("chat.insanitywithothers.mimic_menu_packets.1"), true);
                return;
            }
            m.setHireSupplyChest(pos);
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.menu.supply_chest_set", m.getBaseName()), true);
        }

        // ---------------- commerce ----------------

        private ShopOffer findOffer(PlayerMimic m, String itemId) {
            // Matches the item's registry id string against the id the client sent; the first
            // matching dynamic offer wins, and null is returned when none matches.
            for (ShopOffer o : ShopOffer.dynamicOffersFor(m)) {
                if (BuiltInRegistries.f_257033_.m_7981_(o.item).toString().equals(itemId)) return o;
            }
            return null;
        }

        /** Buy one bundle of an offered item off the mimic's stall. */
        private void doBuy(ServerPlayer p, PlayerMimic m) {
            // Order: hostility, the employee check, the trade anger gate, the offer lookup and
            // then pricing. An offer with a sellPrice of 0 or less is one he does not sell.
            if (hostileGuard(p, m)) return;
            if (employed(p, m, "chat.insanitywithothers.employee.no_trade")) return;
            // Angry enough with you to refuse any trade.
            if (tradeRefused(p, m)) {
                say(p, m, "§c", "I'm selling you nothing.");
                return;
            }
            ShopOffer offer = findOffer(m, strArg);
            if (offer == null) return;
            if (offer.sellPrice <= 0) {
                p.m_5661_(Component.m_237115_("chat.insanitywithothers.mimic_menu_packets.2"), true);
                return;
            }
            // Unit price after relationship, mood and any broker's cut.
            int unit = MimicTradeBonus.brokeredBuy(p.m_20148_(), m,
                    ShopOffer.applyAffinityWithMood(offer.sellPrice,
                            m.getPlayerRelationship(p), m.getMood(), true, m, offer.item));
            int qty = ShopOffer.bundleFor(unit);
            int price = ShopOffer.bundlePrice(unit);
            // Only what is actually on his stall can be sold.
            if (ShopStall.available(m, offer.item) < qty) {
                p.m_5661_(Component.m_237115_("chat.insanitywithothers.mimic_menu_packets.3"), true);
                return;
            }
            // Charge first, then take from the stall. If nothing comes off it, the full price is
            // paid back. On a short delivery the player gets back price minus unit times got,
            // keeping at least 1: a bundle of 8 at unit 5 for 40 with only 6 taken keeps 30 and
            // refunds 10. His trade budget grows by what was kept.
            if (com.lannoto.insanitywithothers.common.item.CoinHelper.charge(p, price)) {
                int got = ShopStall.take(m, offer.item, qty);
                if (got <= 0) {
                    com.lannoto.insanitywithothers.common.item.CoinHelper.pay(p, price);
                    p.m_5661_(Component.m_237115_("chat.insanitywithothers.mimic_menu_packets.4"), true);
                    return;
                }
                if (got < qty) {
                    com.lannoto.insanitywithothers.common.item.CoinHelper.pay(p,
                            price - Math.max(1, unit * got));   // short delivery = short price
                }
                ItemStack stack = new ItemStack(offer.item, got);
                if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
                m.growTradeBudget(got < qty ? Math.max(1, unit * got) : price);
                m.adjustPlayerRelationship(p, 1);
                m.openInteractionMenu(p);
            } else {
                p.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.menu.cannot_afford", price), true);
            }
        }

        /**
         * Sell a bundle of an item the mimic trades in; anything else goes through his wants list
         * ({@link #trySellWanted}).
         */
        private void doSell(ServerPlayer p, PlayerMimic m) {
            // Order: hostility, the employee check, the trade anger gate and the offer lookup; an
            // item he does not stock goes to trySellWanted instead.
            if (hostileGuard(p, m)) return;
            if (employed(p, m, "chat.insanitywithothers.employee.no_trade")) return;
            if (tradeRefused(p, m)) {
                say(p, m, "§c", "I'm buying nothing from you.");
                return;
            }
            ShopOffer offer = findOffer(m, strArg);
            if (offer == null) { trySellWanted(p, m, strArg); return; }
            int unit;
            // For goods he also sells, the base is half his adjusted list price after the broker's
            // cut, capped by noRoundTripProfit against what buying it back would cost. Goods he
            // only buys use buyPrice after the broker's cut.
            if (offer.sellPrice > 0) {
                // Goods he sells himself he buys back from half his list price.
                int list = ShopOffer.applyAffinityWithMood(offer.sellPrice,
                        m.getPlayerRelationship(p), m.getMood(), true, m, offer.item);
                // Capped so buying from him and selling back can't turn a profit.
                double cut = MimicTradeBonus.brokerCut(p.m_20148_(), m);
                unit = MimicTradeBonus.noRoundTripProfit(MimicTradeBonus.brokeredSell(list / 2, cut),
                        MimicTradeBonus.brokeredBuy(list, cut));
            } else {
                unit = MimicTradeBonus.brokeredSell(p.m_20148_(), m, offer.buyPrice);
            }
            if (unit <= 0) { p.m_5661_(Component.m_237115_("chat.insanitywithothers.mimic_menu_packets.5"), true); return; }
            // The bundle size comes from the unit price and is then cut to what the player
            // carries.
            int qty = ShopOffer.bundleFor(unit);
            List<ItemStack> lots = carriedLots(p, offer.item);
            int have = 0;
            for (ItemStack s : lots) have += s.m_41613_();
            if (have <= 0) { p.m_5661_(Component.m_237115_("chat.insanitywithothers.mimic_menu_packets.6"), true); return; }
            qty = Math.min(qty, have);
            // Worn items are worth only what's left of them; if his budget falls short, sell fewer.
            int price = worthOf(lots, unit, qty);
            // When his budget falls short, qty drops one unit at a time until the worth fits or
            // qty reaches 1. Budget 20 with unit 8 on undamaged items goes 4 (32), 3 (24), 2 (16),
            // so 2 are sold. If even one is too dear, nothing is sold.
            if (m.getTradeBudget() < price) {
                while (qty > 1 && worthOf(lots, unit, qty) > m.getTradeBudget()) qty--;
                price = worthOf(lots, unit, qty);
                if (price > m.getTradeBudget()) {
                    p.m_5661_(Component.m_237110_(
                            "chat.insanitywithothers.trade.no_coins_left", m.getTradeBudget()), true);
                    return;
                }
            }
            // A false result here ends the sale before any item or coin has moved.
            if (!m.spendTradeBudget(price)) return;
            // Items leave the player before he is paid. Whatever does not fit in the mimic's
            // inventory drops 0.5 above his position.
            takeLots(lots, qty);
            int spill = m.getInventory().add(offer.item, qty);
            // What does not fit in his pack lands at his feet.
            if (spill > 0) {
                net.minecraft.world.entity.item.ItemEntity drop =
                        new net.minecraft.world.entity.item.ItemEntity(m.m_9236_(),
                                m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), new ItemStack(offer.item, spill));
                m.m_9236_().m_7967_(drop);
            }
            com.lannoto.insanitywithothers.common.item.CoinHelper.pay(p, price);
            m.adjustPlayerRelationship(p, 1);
            m.refreshInteractionMenu(p);
        }

        /** How many of an item the player actually carries. */
        private static int countCarried(ServerPlayer p, Item item) {
            int n = 0;
            for (ItemStack s : p.m_150109_().f_35974_) if (s.m_41720_() == item) n += s.m_41613_();
            return n;
        }

        /** The carried {@code item} stacks, most damaged first — selling eats what is worn. */
        private static List<ItemStack> carriedLots(ServerPlayer p, Item item) {
            // The list holds the inventory's own stacks, so takeLots shrinks the real inventory.
            // Unenchanted stacks sort before enchanted ones, and within each group higher damage
            // comes first.
            List<ItemStack> out = new ArrayList<>();
            for (ItemStack s : p.m_150109_().f_35974_) {
                if (!s.m_41619_() && s.m_41720_() == item) out.add(s);
            }
            // Enchanted stacks go last.
            out.sort((a, b) -> {
                boolean ea = a.m_41793_(), eb = b.m_41793_();
                if (ea != eb) return ea ? 1 : -1;
                return Integer.compare(b.m_41773_(), a.m_41773_());
            });
            return out;
        }

        /** A lot's unit worth: scaled by remaining durability for damageable items, else the unit value. */
        private static int lotValue(ItemStack s, int unit) {
            // Stacks that fail the first test, or whose maximum is 0 or less, are worth the full
            // unit. Others are worth unit times the remaining fraction, rounded: unit 20 with 150
            // of 250 used leaves 0.4, worth 8.
            if (!s.m_41763_() || s.m_41776_() <= 0) return unit;
            double left = 1.0 - (double) s.m_41773_() / s.m_41776_();
            return (int) Math.round(unit * Math.max(0.0, left));
        }

        /** The worth of the first {@code qty} units, walked worst-worn first (at least 1). */
        private static int worthOf(List<ItemStack> lots, int unit, int qty) {
            // Walks the lots in their sorted order, so the units priced are the worst-worn ones.
            // The total is floored at 1, so even a fully worn item sells for a coin.
            int left = qty;
            int total = 0;
            for (ItemStack s : lots) {
                if (left <= 0) break;
                int take = Math.min(left, s.m_41613_());
                total += lotValue(s, unit) * take;
                left -= take;
            }
            return Math.max(1, total);
        }

        /** Consume {@code qty} units across the worst-worn stacks first. */
        private static void takeLots(List<ItemStack> lots, int qty) {
            // Uses the same order and per-stack amounts as worthOf, so exactly the units that were
            // priced are the ones removed.
            int left = qty;
            for (ItemStack s : lots) {
                if (left <= 0) break;
                int take = Math.min(left, s.m_41613_());
                s.m_41774_(take);
                left -= take;
            }
        }

        /** Remove up to {@code count} of an item from the player's inventory. */
        private static void takeCarried(ServerPlayer p, Item item, int count) {
            int left = count;
            for (ItemStack s : p.m_150109_().f_35974_) {
                if (left <= 0) break;
                if (s.m_41720_() == item && !s.m_41619_()) {
                    int take = Math.min(left, s.m_41613_());
                    s.m_41774_(take);
                    left -= take;
                }
            }
        }

        /**
         * Selling something he doesn't stock: if it's on his wants list he buys one, otherwise he
         * says what he's after.
         */
        private void trySellWanted(ServerPlayer p, PlayerMimic m, String itemId) {
            // A null or unparsable id resolves to Items.f_41852_, which is then handled like any
            // item he does not want.
            ResourceLocation id = itemId == null ? null : ResourceLocation.m_135820_(itemId);
            Item item = id == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(id);
            if (item != Items.f_41852_ && ShopOffer.wantsToBuy(m, item)) {
                int price = MimicTradeBonus.brokeredSell(p.m_20148_(), m,
                        ShopOffer.buyOffer(m, item, m.m_9236_().m_46468_() / 24000L));
                if (price <= 0) { say(p, m, "§7", "I have no use for that at all."); return; }
                // His trade budget is the ceiling.
                if (m.getTradeBudget() < price) {
                    p.m_5661_(Component.m_237113_("§eI want it, but I've no coins left today (§6"
                            + m.getTradeBudget() + "§e)"), true);
                    return;
                }
                // Buys exactly one item, from the first stack holding it. If none is carried after
                // all, a message says so and nothing changes.
                for (ItemStack stack : p.m_150109_().f_35974_) {
                    if (stack.m_41720_() == item && !stack.m_41619_()) {
                        if (!m.spendTradeBudget(price)) return;
                        stack.m_41774_(1);
                        if (m.getInventory().add(item, 1) > 0) m.m_19983_(new ItemStack(item));
                        com.lannoto.insanitywithothers.common.item.CoinHelper.pay(p, price);
                        m.adjustPlayerRelationship(p, 1);
                        say(p, m, "§a", "Just what I was after! Here's your " + price + " coins.");
                        m.openInteractionMenu(p);
                        return;
                    }
                }
                p.m_5661_(Component.m_237115_("chat.insanitywithothers.mimic_menu_packets.7"), true);
                return;
            }
            // Not a trade he can make — name what he IS after.
            com.lannoto.insanitywithothers.common.entity.social.ShopOffer.BuyerType want
                    = com.lannoto.insanitywithothers.common.entity.social.ShopOffer.buyerTypeOf(m);
            if (want == com.lannoto.insanitywithothers.common.entity.social.ShopOffer
                    .BuyerType.NOTHING) {
                // He names what he buys, or says he buys nothing, when the item is neither stocked
                // nor on his wants list.
                say(p, m, "§7", "I buy nothing. You may buy from me.");
            } else {
                say(p, m, "§7", "That doesn't interest me. I'm after "
                        + want.label + ".");
            }
        }

        // ---------------- anger gates ----------------

        /** How this mimic acts on anger; without preferences he refuses contracts. */
        private MimicPreferences.AngerResponse angerOf(PlayerMimic m) {
            // Shared by all four gates, so a mimic without preferences refuses contracts when
            // angry but still talks and trades.
            return m.getPreferences() != null
                    ? m.getPreferences().angerResponse()
                    : MimicPreferences.AngerResponse.REFUSE_CONTRACT;
        }

        /** True — and he attacks — when he's angry with you and answers anger with hostility. */
        private boolean hostileGuard(ServerPlayer p, PlayerMimic m) {
            // Each gate acts only when the mimic is angry with this player and his response
            // matches. This one also marks the player as an aggressor and passes him to m_6710_,
            // which is why it runs first in most actions.
            if (!m.isAngry(p.m_20148_())) return false;
            if (angerOf(m) != MimicPreferences.AngerResponse.HOSTILE) return false;
            m.markAggressor(p);
            m.m_6710_(p);
            say(p, m, "§4", "Get out of my sight!");
            return true;
        }

        /** True — and he says so — when he's angry with you and refuses to talk. */
        private boolean talkRefused(ServerPlayer p, PlayerMimic m) {
            // Blocks talk only for REFUSE_TALK; REFUSE_BOTH does not block talk, only contracts
            // and trades.
            if (!m.isAngry(p.m_20148_())) return false;
            if (angerOf(m) != MimicPreferences.AngerResponse.REFUSE_TALK) return false;
            say(p, m, "§8", "Hmpf. I've nothing to say to you.");
            return true;
        }

        /** True when he's angry with you and refuses contracts. */
        private boolean contractRefused(ServerPlayer p, PlayerMimic m) {
            // Says nothing itself; doHire speaks the refusal line when this returns true.
            if (!m.isAngry(p.m_20148_())) return false;
            MimicPreferences.AngerResponse r = angerOf(m);
            return r == MimicPreferences.AngerResponse.REFUSE_CONTRACT
                    || r == MimicPreferences.AngerResponse.REFUSE_BOTH;
        }

        /** As {@link #contractRefused} but for a trade. */
        private boolean tradeRefused(ServerPlayer p, PlayerMimic m) {
            // Also silent; doBuy and doSell speak their own refusal lines.
            if (!m.isAngry(p.m_20148_())) return false;
            MimicPreferences.AngerResponse r = angerOf(m);
            return r == MimicPreferences.AngerResponse.REFUSE_TRADE
                    || r == MimicPreferences.AngerResponse.REFUSE_BOTH;
        }

        /**
         * Wraps literal text and hands it to the Component overload below.
         */
        private void say(ServerPlayer p, PlayerMimic m, String color, String text) {
            say(p, m, color, Component.m_237113_(text));
        }

        /** Echo the player's own line into chat, so the log reads as a conversation. */
        private void youSaid(ServerPlayer p, Action a) {
            // The switch expression must name every Action, so a new constant fails to compile
            // until it is listed here. Actions mapped to null echo nothing.
            String key = switch (a) {
                case TALK -> "chat.insanitywithothers.you.talk";
                case RUMOR -> "chat.insanitywithothers.you.rumor";
                case BUSINESS -> "chat.insanitywithothers.you.business";
                case HIRE -> "chat.insanitywithothers.you.hire";
                case DISMISS -> "chat.insanitywithothers.you.dismiss";
                case BONUS -> "chat.insanitywithothers.you.bonus";
                case BUY -> "chat.insanitywithothers.you.buy";
                case SELL -> "chat.insanitywithothers.you.sell";
                case JOKE -> "chat.insanitywithothers.you.joke";
                case HOW_DAY -> "chat.insanitywithothers.you.how_day";
                case INSULT -> "chat.insanitywithothers.you.insult";
                case ASK_LIKES -> "chat.insanitywithothers.you.ask_likes";
                case GIFT -> "chat.insanitywithothers.you.gift";
                case ASK_WANTED -> "chat.insanitywithothers.you.ask_wanted";
                case ASK_TRADE -> "chat.insanitywithothers.you.ask_trade";
                case COMPLIMENT -> "chat.insanitywithothers.you.compliment";
                case DEEP_TALK -> "chat.insanitywithothers.you.deep_talk";
                case ANECDOTE -> "chat.insanitywithothers.you.anecdote";
                case RIDDLE -> "chat.insanitywithothers.you.riddle";
                case TALE -> "chat.insanitywithothers.you.tale";
                case RENT_ROOM -> "chat.insanitywithothers.you.rent_room";
                case ASK_CLASS -> "chat.insanitywithothers.you.ask_class";
                // No spoken line of yours for these.
                case SET_ORDER, CLEAR_MARKS, ASK_SCOUTED, CLOSE, SET_BUILD_TYPE, SET_SUPPLY_CHEST,
                     TAKE_GIFT, REFUSE_GIFT, THROW_GIFT, TELL_TASTE, SET_TASTE -> null;
            };
            if (key == null) return;
            // Prefer a rotating pool of lines when one is registered for this action.
            com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.PlayerLine pool =
                    com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.playerLineFor(a.name());
            if (pool != null) {
                key = com.lannoto.insanitywithothers.common.entity.social.MimicDialogue
                        .pickPlayerKey(pool, p.m_217043_());
            }
            p.m_5661_(SpeechFormat.chat(p.m_36316_().getName(), "§f",
                    Component.m_237115_(key)), false);
        }

        /**
         * Every mimic line goes only to the asking player, headed with his base name and the given
         * colour prefix.
         */
        private void say(ServerPlayer p, PlayerMimic m, String color, Component text) {
            p.m_5661_(SpeechFormat.chat(m.getBaseName(), color, text), false);
        }

        /** His reply when you've worn out his patience; overdoing it costs relationship and mood. */
        private void worn(ServerPlayer p, PlayerMimic m, PlayerMimic.ChatWelcome welcome, String kind) {
            // TIRED gets only a fatigue reply and costs nothing. Any other welcome that is not
            // FRESH costs chatAnnoyanceCost in relationship and up to 4 in mood, so a cost of 6
            // means -6 and -4. If that leaves him angry, he answers with an insult reply.
            if (welcome == PlayerMimic.ChatWelcome.TIRED) {
                say(p, m, "§7", MimicDialogue.fatigueReply(p.m_217043_()));
                return;
            }
            int cost = m.chatAnnoyanceCost(p.m_20148_(), kind);
            m.adjustPlayerRelationship(p, -cost);
            m.adjustMood(-Math.min(4, cost));
            if (m.isAngry(p.m_20148_())) {
                say(p, m, "§c", MimicDialogue.pickChat(MimicDialogue.Chat.INSULT_REPLY, m.getRole(),
                        m.getPersonality(), m.getPlayerRelationship(p), p.m_217043_()));
            } else {
                say(p, m, "§6", MimicDialogue.fatigueReply(p.m_217043_()));
            }
        }
    }
}
