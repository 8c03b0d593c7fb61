// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the mod names, registered under their ids in BuiltInRegistries.f_256894_ (SOUND_EVENT). */
public class SoundEvents {
    /**
     * Only the sounds declared here exist in this stub, while the game's class declares every
     * vanilla sound.
     */
    public static final SoundEvent f_11668_ = register("block.anvil.land");
    public static final SoundEvent f_11671_ = register("block.anvil.use");
    public static final SoundEvent f_11677_ = register("item.armor.equip_iron");
    public static final SoundEvent f_11687_ = register("entity.arrow.shoot");
    public static final SoundEvent f_11713_ = register("item.book.page_turn");
    public static final SoundEvent f_11736_ = register("block.brewing_stand.brew");
    public static final SoundEvent f_11747_ = register("block.chest.open");
    public static final SoundEvent f_11749_ = register("block.chest.close");
    public static final SoundEvent f_11772_ = register("block.bell.use");
    public static final SoundEvent f_11781_ = register("item.bucket.fill");
    public static final SoundEvent f_11784_ = register("block.campfire.crackle");
    public static final SoundEvent f_11811_ = register("entity.donkey.chest");
    public static final SoundEvent f_11852_ = register("entity.enderman.teleport");
    public static final SoundEvent f_11871_ = register("entity.experience_orb.pickup");
    public static final SoundEvent f_11872_ = register("block.fence_gate.close");
    public static final SoundEvent f_11873_ = register("block.fence_gate.open");
    public static final SoundEvent f_11907_ = register("block.furnace.fire_crackle");
    public static final SoundEvent f_11911_ = register("entity.generic.drink");
    public static final SoundEvent f_11912_ = register("entity.generic.eat");
    public static final SoundEvent f_11914_ = register("entity.generic.extinguish_fire");
    public static final SoundEvent f_11939_ = register("entity.fishing_bobber.retrieve");
    public static final SoundEvent f_11940_ = register("entity.fishing_bobber.splash");
    public static final SoundEvent f_11941_ = register("entity.fishing_bobber.throw");
    public static final SoundEvent f_11942_ = register("item.flintandsteel.use");
    public static final SoundEvent f_11974_ = register("entity.horse.eat");
    public static final SoundEvent f_11983_ = register("block.glass.break");
    public static final SoundEvent f_11988_ = register("block.grass.break");
    public static final SoundEvent f_11993_ = register("block.gravel.break");
    public static final SoundEvent f_11996_ = register("block.gravel.place");
    public static final SoundEvent f_12019_ = register("entity.item.pickup");
    public static final SoundEvent f_12034_ = register("entity.horse.saddle");
    public static final SoundEvent f_12055_ = register("block.iron_door.close");
    public static final SoundEvent f_12275_ = register("entity.player.levelup");
    public static final SoundEvent f_12287_ = register("entity.player.small_fall");
    public static final SoundEvent f_12313_ = register("entity.player.attack.crit");
    public static final SoundEvent f_12315_ = register("entity.player.attack.nodamage");
    public static final SoundEvent f_12317_ = register("entity.player.attack.sweep");
    public static final SoundEvent f_12318_ = register("entity.player.attack.weak");
    public static final SoundEvent f_12321_ = register("entity.player.burp");
    public static final SoundEvent f_12363_ = register("entity.ravager.roar");
    public static final SoundEvent f_12404_ = register("entity.shulker.teleport");
    public static final SoundEvent f_12437_ = register("entity.splash_potion.throw");
    public static final SoundEvent f_12447_ = register("block.stone.hit");
    public static final SoundEvent f_12507_ = register("entity.villager.no");
    public static final SoundEvent f_12508_ = register("entity.villager.trade");
    public static final SoundEvent f_12509_ = register("entity.villager.yes");
    public static final SoundEvent f_12626_ = register("block.wooden_door.close");
    public static final SoundEvent f_12635_ = register("block.wood.place");
    public static final Holder.Reference<SoundEvent> f_12211_ = registerForHolder("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> f_12214_ = registerForHolder("block.note_block.harp");
    public static final Holder.Reference<SoundEvent> f_12355_ = registerForHolder("event.raid.horn");

    private static SoundEvent register(String id) {
        return BuiltInRegistries.f_256894_.register(new ResourceLocation(id), SoundEvent.m_262824_(new ResourceLocation(id)));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        Registry<SoundEvent> r = BuiltInRegistries.f_256894_;
        return r.holder(register(id));
    }
}
