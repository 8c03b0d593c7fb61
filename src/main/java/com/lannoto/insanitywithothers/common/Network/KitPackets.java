/*
 * Lets a client view a mimic's kit and level sheet and open its inventory. Ask and Swap name a
 * loaded mimic by entity id and act only for a player who may manage it and stands within reach.
 * Ask replies with a Show snapshot, while Swap calls openInventoryFor. AskLevel names a mimic by
 * UUID, requires it to be on the player's roster and searches every server level for it. It
 * replies with a Show marked fromRoster, emptying the item lists when the player may not manage
 * the mimic.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.client.net.ClientPacketBridge;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRosterData;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;
import com.lannoto.insanitywithothers.core.TraitConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Packets for viewing a mimic's kit and level sheet and for opening its inventory.
 */
public final class KitPackets {
    private KitPackets() {
    }

    /** Client to server: ask for the kit of a nearby mimic the player manages. */
    public static class Ask {
        /**
         * Entity id looked up only in the sender's own level, unlike AskLevel's UUID, which is
         * searched across all levels.
         */
        public int mimicId;

        public Ask() {
        }

        public Ask(final int mimicId) {
            this.mimicId = mimicId;
        }

        public Ask(final FriendlyByteBuf buf) {
            // Reads the single id that encode writes.
            mimicId = buf.m_130242_();
        }

        public void encode(final FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
        }

        public boolean handle(final Supplier<NetworkEvent.Context> ctx) {
            // Runs on the server thread. Any failed check drops the request without a reply.
            ctx.get().enqueueWork(() -> {
                final ServerPlayer p = ctx.get().getSender();
                if (p == null) { return; }
                final Entity e = p.m_9236_().m_6815_(mimicId);
                if (!(e instanceof PlayerMimic m)) { return; }
                if (!m.canManage(p)) { return; }
                // Same squared-distance limit as the healer packets: 64.0 allows 8 blocks.
                if (p.m_20280_(m) > 64.0) { return; }
                // Unlike AskLevel, this reply keeps the worn and pack items, since canManage has
                // already passed.
                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), Show.of(m));
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** Client to server: open the inventory of a nearby mimic the player manages. */
    public static class Swap {
        public int mimicId;

        public Swap() {
        }

        public Swap(final int mimicId) {
            this.mimicId = mimicId;
        }

        public Swap(final FriendlyByteBuf buf) {
            mimicId = buf.m_130242_();
        }

        public void encode(final FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
        }

        public boolean handle(final Supplier<NetworkEvent.Context> ctx) {
            // Same checks as Ask, in the same order. Only the action differs: the server opens the
            // inventory instead of sending a packet.
            ctx.get().enqueueWork(() -> {
                final ServerPlayer p = ctx.get().getSender();
                if (p == null) { return; }
                final Entity e = p.m_9236_().m_6815_(mimicId);
                if (!(e instanceof PlayerMimic m)) { return; }
                if (!m.canManage(p)) { return; }
                if (p.m_20280_(m) > 64.0) { return; }
                m.openInventoryFor(p);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /**
     * Client to server: ask for the level sheet of a mimic from the player's roster, wherever it is
     * loaded. The kit itself is only shown to players who may manage the mimic.
     */
    public static class AskLevel {
        /**
         * A UUID rather than an entity id, so it can name a mimic in a level other than the
         * player's.
         */
        public UUID mimicId;

        public AskLevel() {
        }

        public AskLevel(final UUID mimicId) {
            this.mimicId = mimicId;
        }

        public AskLevel(final FriendlyByteBuf buf) {
            mimicId = buf.m_130259_();
        }

        public void encode(final FriendlyByteBuf buf) {
            buf.m_130077_(mimicId);
        }

        public boolean handle(final Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                final ServerPlayer p = ctx.get().getSender();
                // A null id ends the request before the roster is read.
                if (p == null || mimicId == null) { return; }
                boolean known = false;
                // Scans the player's roster entries in order. The request goes on only if one
                // entry carries this UUID.
                for (final MimicRosterData.MetEntry me : MimicRosterData.get(p.m_284548_()).forPlayer(p.m_20148_())) {
                    if (mimicId.equals(me.mimicId)) {
                        known = true;
                        break;
                    }
                }
                if (!known) { return; }
                PlayerMimic found = null;
                // Searches each server level and takes the first match. The mimic must be loaded
                // somewhere, not just listed on the roster.
                for (final ServerLevel lvl : p.f_8924_.m_129785_()) {
                    if (lvl.m_8791_(mimicId) instanceof PlayerMimic m) {
                        found = m;
                        break;
                    }
                }
                if (found == null) {
                    // An unloaded mimic gets a chat message, unlike the silent returns above.
                    p.m_213846_(Component.m_237115_("chat.insanitywithothers.level.too_far"));
                    return;
                }
                final Show s = Show.of(found);
                // fromRoster is set only on this path; the replies to Ask leave it false.
                s.fromRoster = true;
                // Management is not needed for the sheet: a player who has only met the mimic
                // still sees its stats and traits, but both item lists are emptied.
                if (!found.canManage(p)) {
                    s.worn.clear();
                    s.pack.clear();
                }
                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), s);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** Server to client: a snapshot of a mimic's equipment, pack, level stats and traits. */
    public static class Show {
        public int mimicId;
        public String mimicName = "";
        public String trained = "";
        public String playing = "";
        public boolean fitForRole;
        /** Main hand, off hand, then head to feet. */
        public List<ItemStack> worn = new ArrayList<>();
        /**
         * Holds only non-empty pack stacks, so list positions do not match inventory slot numbers.
         */
        public List<ItemStack> pack = new ArrayList<>();
        public String role = "";
        public int level;
        public double xp;
        public double xpToNext;
        public float maxHealth;
        public double damageBonus;
        public double moveSpeedBonus;
        public double workTimeFactor;
        public double sanityLossFactor;
        public int courage;
        public int packSlots;
        public int hireCostBonus;
        public int loyaltyCushion;
        /**
         * Set only by AskLevel.
         */
        public boolean fromRoster = false;
        public String specialty = "";
        public boolean hired = false;
        public int monocle = 0;
        public int hiddenTraits = 0;
        /**
         * Sums over traits whose condition holds, plus aura bonuses. All five totals stay 0 when
         * TraitConfig has traits turned off.
         */
        public double traitSpeed;
        public double traitDamage;
        public double traitHealth;
        public double traitRange;
        public double traitArmor;
        /**
         * Filled only for hired mimics, so it can be empty while the totals above are not.
         */
        public List<String> traits = new ArrayList<>();

        public Show() {
        }

        /**
         * Builds the snapshot on the server from the mimic's current state. Callers may still edit
         * the result before sending, as AskLevel does.
         */
        public static Show of(final PlayerMimic m) {
            final Show s = new Show();
            s.mimicId = m.m_19879_();
            s.mimicName = m.getBaseName();
            s.trained = m.getMilitaryClass().name();
            s.playing = m.fightingClass().name();
            s.fitForRole = m.isTrainedForRole();
            // Fixed six-slot order as noted on worn: positions 0 and 1 are the hands, then head to
            // feet.
            for (final EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                s.worn.add(m.m_6844_(slot).m_41777_());
            }
            final MimicInventory inv = m.getInventory();
            // Walks every inventory slot but keeps only non-empty stacks.
            for (int i = 0; i < inv.m_6643_(); i++) {
                final ItemStack st = inv.m_8020_(i);
                if (!st.m_41619_()) {
                    s.pack.add(st.m_41777_());
                }
            }
            s.role = m.getRole().name();
            s.level = m.getLevel();
            s.xp = m.getXp();
            s.xpToNext = m.getXpToNextLevel();
            s.maxHealth = m.m_21233_();
            s.damageBonus = m.levelDamageBonus();
            s.moveSpeedBonus = m.levelMoveSpeedBonus();
            s.workTimeFactor = m.workTimeFactor();
            s.sanityLossFactor = m.sanityLossFactor();
            s.courage = m.getCourage();
            s.packSlots = m.packSlots();
            s.hireCostBonus = m.levelHireCostBonus();
            s.loyaltyCushion = m.levelLoyaltyCushion();
            s.hired = m.isHired();
            s.specialty = MimicSpecialty.valueText(m);
            final boolean traitsOn = TraitConfig.enabled();
            // Each trait passes two separate tests. Totals need traits enabled and whenHolds true,
            // while names need only a hired mimic, so a hired mimic with traits off still lists
            // its trait names.
            for (final MimicTrait t : m.traits().all()) {
                // Only traits whose condition currently holds count towards the totals.
                if (traitsOn && m.whenHolds(t)) {
                    s.traitHealth += t.hp();
                    s.traitDamage += t.damage();
                    s.traitSpeed += t.speedFactor();
                    s.traitRange += t.followRange();
                    s.traitArmor += t.armor();
                }
                // Trait names are only revealed for hired mimics.
                if (m.isHired()) {
                    s.traits.add(t.name());
                }
            }
            if (traitsOn) {
                // Aura speed is divided by 100 before joining traitSpeed: an aura of 15 adds 0.15.
                s.traitSpeed += m.auraSpeedPct() / 100.0;
                s.traitDamage += m.auraDamage();
            }
            return s;
        }

        /**
         * Reads in encode's order, which differs from the field declarations. specialty comes
         * before fromRoster and hired, and the trait totals run health, damage, speed, range,
         * armor. Each list is preceded by its size, so worn need not hold six stacks.
         */
        public Show(final FriendlyByteBuf buf) {
            mimicId = buf.m_130242_();
            mimicName = buf.m_130136_(64);
            trained = buf.m_130136_(32);
            playing = buf.m_130136_(32);
            fitForRole = buf.readBoolean();
            final int w = buf.m_130242_();
            for (int i = 0; i < w; i++) {
                worn.add(buf.m_130267_());
            }
            final int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                pack.add(buf.m_130267_());
            }
            role = buf.m_130136_(32);
            level = buf.m_130242_();
            xp = buf.readDouble();
            xpToNext = buf.readDouble();
            maxHealth = buf.readFloat();
            damageBonus = buf.readDouble();
            moveSpeedBonus = buf.readDouble();
            workTimeFactor = buf.readDouble();
            sanityLossFactor = buf.readDouble();
            courage = buf.m_130242_();
            packSlots = buf.m_130242_();
            hireCostBonus = buf.m_130242_();
            loyaltyCushion = buf.m_130242_();
            specialty = buf.m_130136_(32);
            fromRoster = buf.readBoolean();
            hired = buf.readBoolean();
            traitHealth = buf.readDouble();
            traitDamage = buf.readDouble();
            traitSpeed = buf.readDouble();
            traitRange = buf.readDouble();
            traitArmor = buf.readDouble();
            final int tn = buf.m_130242_();
            for (int i = 0; i < tn; i++) {
                traits.add(buf.m_130136_(64));
            }
            monocle = buf.m_130242_();
            hiddenTraits = buf.m_130242_();
        }

        /**
         * A field added here must be read at the same point in the buffer constructor, or every
         * later field decodes wrong.
         */
        public void encode(final FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130072_(mimicName, 64);
            buf.m_130072_(trained, 32);
            buf.m_130072_(playing, 32);
            buf.writeBoolean(fitForRole);
            buf.m_130130_(worn.size());
            for (final ItemStack st : worn) {
                buf.m_130055_(st);
            }
            buf.m_130130_(pack.size());
            for (final ItemStack st : pack) {
                buf.m_130055_(st);
            }
            buf.m_130072_(role, 32);
            buf.m_130130_(level);
            buf.writeDouble(xp);
            buf.writeDouble(xpToNext);
            buf.writeFloat(maxHealth);
            buf.writeDouble(damageBonus);
            buf.writeDouble(moveSpeedBonus);
            buf.writeDouble(workTimeFactor);
            buf.writeDouble(sanityLossFactor);
            buf.m_130130_(courage);
            buf.m_130130_(packSlots);
            buf.m_130130_(hireCostBonus);
            buf.m_130130_(loyaltyCushion);
            buf.m_130072_(specialty, 32);
            buf.writeBoolean(fromRoster);
            buf.writeBoolean(hired);
            buf.writeDouble(traitHealth);
            buf.writeDouble(traitDamage);
            buf.writeDouble(traitSpeed);
            buf.writeDouble(traitRange);
            buf.writeDouble(traitArmor);
            buf.m_130130_(traits.size());
            for (final String t : traits) {
                buf.m_130072_(t, 64);
            }
            buf.m_130130_(monocle);
            buf.m_130130_(hiddenTraits);
        }

        public boolean handle(final Supplier<NetworkEvent.Context> ctx) {
            // Opens the view only on a client, on the main thread.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketBridge.openKitShow(this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }
}
