// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who a server-sent message goes to. */
public class PacketDistributor<T> {
    /** How far (blocks) a player sees an entity's updates. */
    private static final double TRACKING_RANGE = 160.0;

    /** One named player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((d, player) -> List.of(player.get()));

    /** The players who can see the entity (not the entity itself). */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((d, entity) -> tracking(entity.get(), false));

    /** The players who can see the entity, and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((d, entity) -> tracking(entity.get(), true));

    private final BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> targets;

    private PacketDistributor(BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> targets) { this.targets = targets; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> targets.apply(this, input)); }

    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return out;
        for (ServerPlayer p : level.m_6907_()) {
            if (p == entity ? self : p.m_20280_(entity) <= TRACKING_RANGE * TRACKING_RANGE) out.add(p);
        }
        return out;
    }

    /** A resolved set of receiving players. */
    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) { this.players = players; }

        public List<ServerPlayer> players() { return players.get(); }
    }
}
