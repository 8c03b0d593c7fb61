package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps <b>EasyMobFarm</b>'s items from catching a mimic. Right-clicking a mimic with one
 * of the mod's items is cancelled, and any of the mod's item drops whose NBT names the
 * mimic entity type is kept from joining the world.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers")
public final class EasyMobFarmCompat {

    public static final String MOD = "easy_mob_farm";

    private EasyMobFarmCompat() {}

    /** True when the stack is a non-empty item from EasyMobFarm. Their item class is never named. */
    private static boolean fromTheMod(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && MOD.equals(id.m_135827_());
    }

    /** The right-click on a mimic with one of the mod's items fails. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void noCatchingMimics(PlayerInteractEvent.EntityInteract event) {
        // Only clicks aimed at a mimic are touched; the mod's items work as usual on everything
        // else.
        if (!(event.getTarget() instanceof PlayerMimic)) {
            return;
        }
        if (!ModCompat.isLoaded(MOD) || !fromTheMod(event.getItemStack())) {
            return;
        }
        // Both the result and the cancel are set, so the click fails and does not fall through to
        // other handling.
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    /** Server side: an item drop from the mod whose NBT mentions the mimic entity type is removed. */
    @SubscribeEvent
    public static void noMimicCards(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof ItemEntity drop)) {
            return;
        }
        if (!ModCompat.isLoaded(MOD)) {
            return;
        }
        ItemStack stack = drop.m_32055_();
        // Stacks without a tag are let through before the NBT text is read.
        if (!fromTheMod(stack) || !stack.m_41782_()) {
            return;
        }
        // Built on every call from the registered type's id, so it follows whatever that id is.
        String mimic = EntityType.m_20613_(IWOMod.NEUTRAL_MIMIC.get()).toString();
        // Matches on the NBT text, so this depends on how the mod stores the captured entity.
        if (!stack.m_41783_().toString().contains(mimic)) {
            return;
        }
        // Cancelling the join keeps the drop from ever entering the world.
        event.setCanceled(true);
        IWOMod.LOGGER.info("[Compat] {} - removed a capture card for a mimic at {}",
                MOD, drop.m_20183_().m_123344_());
    }
}
