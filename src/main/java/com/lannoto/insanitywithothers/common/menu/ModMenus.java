/*
 * Registers the mod's two menu types, purse and mimic_kit, in a deferred register under the
 * insanitywithothers namespace; MENUS must be attached to the mod event bus before the
 * RegistryObjects resolve.
 */
package com.lannoto.insanitywithothers.common.menu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Menu type registrations. */
public final class ModMenus {

    private ModMenus() {}

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "insanitywithothers");

    public static final RegistryObject<MenuType<PurseMenu>> PURSE =
            MENUS.register("purse", () -> IForgeMenuType.create(PurseMenu::new));

    /**
     * IForgeMenuType.create uses the buffer-reading constructor, so the client rebuilds each menu
     * from data sent when it opens.
     */
    public static final RegistryObject<MenuType<MimicKitMenu>> MIMIC_KIT =
            MENUS.register("mimic_kit", () -> IForgeMenuType.create(MimicKitMenu::new));
}
