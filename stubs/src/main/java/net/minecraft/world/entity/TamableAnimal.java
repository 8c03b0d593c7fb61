// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An animal a player can tame; it then has an owner. */
public class TamableAnimal extends Animal implements OwnableEntity {
    private UUID owner;
    private boolean tame, sitting;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean m_21824_() { return tame; }
    public void m_7105_(boolean b) { tame = b; }
    /**
     * Only sets the tame flag and the owner id here; Minecraft's version also fires the
     * tame-animal advancement trigger when the player is a server player.
     */
    public void m_21828_(Player player) { m_7105_(true); owner = player.m_20148_(); }
    @Nullable public UUID m_21805_() { return owner; }
    public void m_21816_(@Nullable UUID id) { owner = id; }
    public boolean m_21827_() { return sitting; }
    public void m_21839_(boolean b) { sitting = b; }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Sitting", sitting);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) { owner = tag.m_128342_("Owner"); tame = true; }
        sitting = tag.m_128471_("Sitting");
    }
}
