// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class NbtUtils {
    public static IntArrayTag m_129226_(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.m_128648_().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
        int[] v = a.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("X", pos.m_123341_());
        t.m_128405_("Y", pos.m_123342_());
        t.m_128405_("Z", pos.m_123343_());
        return t;
    }

    public static BlockPos m_129239_(CompoundTag t) { return new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z")); }

    /** {Name: "minecraft:oak_stairs", Properties: {facing: "north", ...}} */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values = state.m_61148_();
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            values.forEach((p, v) -> props.m_128359_(p.m_61708_(), name(p, v)));
            t.m_128365_("Properties", props);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(net.minecraft.world.level.block.state.properties.Property<T> p, Comparable<?> v) {
        return p.m_6940_((T) v);
    }

    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag t) {
        // When m_135820_ gives null this stub returns air; the game builds the ResourceLocation
        // with its constructor, which throws on an id it cannot parse.
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("Name"));
        if (id == null) return Blocks.f_50016_.m_49966_();
        Block block = blocks.m_254902_(ResourceKey.m_135785_(BuiltInRegistries.f_256975_.m_123023_(), id))
                .map(h -> h.m_203334_()).orElse(Blocks.f_50016_);
        BlockState state = block.m_49966_();
        CompoundTag props = t.m_128469_("Properties");
        for (net.minecraft.world.level.block.state.properties.Property<?> p : state.m_61147_()) {
            if (props.m_128441_(p.m_61708_())) state = with(state, p, props.m_128461_(p.m_61708_()));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState s, net.minecraft.world.level.block.state.properties.Property<T> p, String value) {
        return p.m_6215_(value).map(v -> s.m_61124_(p, v)).orElse(s);
    }

    public static CompoundTag m_129230_(CompoundTag t, GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isEmpty()) t.m_128359_("Name", profile.getName());
        if (profile.getId() != null) t.m_128362_("Id", profile.getId());
        if (!profile.getProperties().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (String key : profile.getProperties().keySet()) {
                ListTag list = new ListTag();
                for (Property p : profile.getProperties().get(key)) {
                    CompoundTag one = new CompoundTag();
                    one.m_128359_("Value", p.getValue());
                    if (p.hasSignature()) one.m_128359_("Signature", p.getSignature());
                    list.add(one);
                }
                props.m_128365_(key, list);
            }
            t.m_128365_("Properties", props);
        }
        return t;
    }

    public static GameProfile m_129228_(CompoundTag t) {
        String name = t.m_128425_("Name", 8) ? t.m_128461_("Name") : null;
        UUID id = t.m_128403_("Id") ? t.m_128342_("Id") : null;
        // Anything thrown from here on, such as by the GameProfile constructor, escapes this stub;
        // the game catches any Throwable in this work and returns null.
        GameProfile profile = new GameProfile(id, name);
        CompoundTag props = t.m_128469_("Properties");
        for (String key : props.m_128431_()) {
            ListTag list = props.m_128437_(key, 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag one = list.m_128728_(i);
                String sig = one.m_128441_("Signature") ? one.m_128461_("Signature") : null;
                profile.getProperties().put(key, new Property(key, one.m_128461_("Value"), sig));
            }
        }
        return profile;
    }
}
