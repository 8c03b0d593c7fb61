// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A horse-like animal: tamed by temper, saddled and armoured through its own inventory. */
public abstract class AbstractHorse extends Animal {
    public static final int SADDLE_SLOT = 400, ARMOR_SLOT = 401, CHEST_SLOT = 499;

    protected SimpleContainer f_30520_ = new SimpleContainer(m_7506_());
    private boolean tamed;
    private int temper;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    protected int m_7506_() { return 2; }
    public boolean m_30614_() { return tamed; }
    public void m_30651_(boolean b) { tamed = b; }
    public int m_30624_() { return temper; }
    public void m_30649_(int t) { temper = t; }
    public int m_7555_() { return 100; }
    public int m_30653_(int add) {
        int t = Math.max(0, Math.min(temper + add, m_7555_()));
        temper = t;
        return t;
    }
    public boolean m_6254_() { return !f_30520_.m_8020_(0).m_41619_(); }
    public boolean m_6741_() { return true; }

    @Override
    public SlotAccess m_141942_(int slot) {
        // Any stack fits here; the game takes only a saddle at 400 and only armour, where allowed,
        // at 401.
        if (slot == SADDLE_SLOT) return SlotAccess.m_147292_(f_30520_, 0);
        if (slot == ARMOR_SLOT) return SlotAccess.m_147292_(f_30520_, 1);
        return super.m_141942_(slot);
    }

    /**
     * The game saves the saddle under SaddleItem, not as Slot tags, so the two layouts differ.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tame", tamed);
        tag.m_128405_("Temper", temper);
        for (int i = 0; i < f_30520_.m_6643_(); i++) {
            ItemStack s = f_30520_.m_8020_(i);
            if (!s.m_41619_()) tag.m_128365_("Slot" + i, s.m_41739_(new CompoundTag()));
        }
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        tamed = tag.m_128471_("Tame");
        temper = tag.m_128451_("Temper");
        for (int i = 0; i < f_30520_.m_6643_(); i++) {
            if (tag.m_128441_("Slot" + i)) f_30520_.m_6836_(i, ItemStack.m_41712_(tag.m_128469_("Slot" + i)));
        }
    }
}
