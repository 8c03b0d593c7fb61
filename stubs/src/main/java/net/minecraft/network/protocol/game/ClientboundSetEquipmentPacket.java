// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** What an entity shows in its equipment slots. */
public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        this.slots = slots;
    }

    public ClientboundSetEquipmentPacket(FriendlyByteBuf buf) {
        this.entity = buf.m_130242_();
        this.slots = new ArrayList<>();
        EquipmentSlot[] all = EquipmentSlot.values();
        int b;
        do {
            b = buf.readByte();
            slots.add(Pair.of(all[b & 0x7F], buf.m_130267_()));
        } while ((b & 0x80) != 0);
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
        for (int i = 0; i < slots.size(); i++) {
            Pair<EquipmentSlot, ItemStack> p = slots.get(i);
            buf.writeByte(p.getFirst().ordinal() | (i < slots.size() - 1 ? 0x80 : 0));
            buf.m_130055_(p.getSecond());
        }
    }

    @Override public void m_5797_(ClientGamePacketListener listener) { listener.m_7832_(this); }

    public int m_133207_() { return entity; }

    public List<Pair<EquipmentSlot, ItemStack>> m_133210_() { return slots; }
}
