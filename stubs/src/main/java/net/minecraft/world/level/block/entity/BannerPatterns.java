// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The banner patterns, each registered under its vanilla id in the "banner_pattern" registry. */
public class BannerPatterns {
    private static final Registry<BannerPattern> REGISTRY = BuiltInRegistries.registry("banner_pattern");

    public static final ResourceKey<BannerPattern> f_222711_ = reg("base", "b"); // BASE
    public static final ResourceKey<BannerPattern> f_222712_ = reg("square_bottom_left", "bl"); // SQUARE_BOTTOM_LEFT
    public static final ResourceKey<BannerPattern> f_222713_ = reg("square_bottom_right", "br"); // SQUARE_BOTTOM_RIGHT
    public static final ResourceKey<BannerPattern> f_222714_ = reg("square_top_left", "tl"); // SQUARE_TOP_LEFT
    public static final ResourceKey<BannerPattern> f_222715_ = reg("square_top_right", "tr"); // SQUARE_TOP_RIGHT
    public static final ResourceKey<BannerPattern> f_222716_ = reg("stripe_bottom", "bs"); // STRIPE_BOTTOM
    public static final ResourceKey<BannerPattern> f_222717_ = reg("stripe_top", "ts"); // STRIPE_TOP
    public static final ResourceKey<BannerPattern> f_222718_ = reg("stripe_left", "ls"); // STRIPE_LEFT
    public static final ResourceKey<BannerPattern> f_222719_ = reg("stripe_right", "rs"); // STRIPE_RIGHT
    public static final ResourceKey<BannerPattern> f_222720_ = reg("stripe_center", "cs"); // STRIPE_CENTER
    public static final ResourceKey<BannerPattern> f_222721_ = reg("stripe_middle", "ms"); // STRIPE_MIDDLE
    public static final ResourceKey<BannerPattern> f_222722_ = reg("stripe_downright", "drs"); // STRIPE_DOWNRIGHT
    public static final ResourceKey<BannerPattern> f_222723_ = reg("stripe_downleft", "dls"); // STRIPE_DOWNLEFT
    public static final ResourceKey<BannerPattern> f_222724_ = reg("stripe_small", "ss"); // STRIPE_SMALL
    public static final ResourceKey<BannerPattern> f_222725_ = reg("cross", "cr"); // CROSS
    public static final ResourceKey<BannerPattern> f_222726_ = reg("straight_cross", "sc"); // STRAIGHT_CROSS
    public static final ResourceKey<BannerPattern> f_222727_ = reg("triangle_bottom", "bt"); // TRIANGLE_BOTTOM
    public static final ResourceKey<BannerPattern> f_222728_ = reg("triangle_top", "tt"); // TRIANGLE_TOP
    public static final ResourceKey<BannerPattern> f_222729_ = reg("triangles_bottom", "bts"); // TRIANGLES_BOTTOM
    public static final ResourceKey<BannerPattern> f_222730_ = reg("triangles_top", "tts"); // TRIANGLES_TOP
    public static final ResourceKey<BannerPattern> f_222731_ = reg("diagonal_left", "ld"); // DIAGONAL_LEFT
    public static final ResourceKey<BannerPattern> f_222732_ = reg("diagonal_right", "rud"); // DIAGONAL_RIGHT
    public static final ResourceKey<BannerPattern> f_222733_ = reg("diagonal_left_mirror", "lud"); // DIAGONAL_LEFT_MIRROR
    public static final ResourceKey<BannerPattern> f_222734_ = reg("diagonal_right_mirror", "rd"); // DIAGONAL_RIGHT_MIRROR
    public static final ResourceKey<BannerPattern> f_222735_ = reg("circle_middle", "mc"); // CIRCLE_MIDDLE
    public static final ResourceKey<BannerPattern> f_222736_ = reg("rhombus_middle", "mr"); // RHOMBUS_MIDDLE
    public static final ResourceKey<BannerPattern> f_222737_ = reg("half_vertical", "vh"); // HALF_VERTICAL
    public static final ResourceKey<BannerPattern> f_222738_ = reg("half_horizontal", "hh"); // HALF_HORIZONTAL
    public static final ResourceKey<BannerPattern> f_222739_ = reg("half_vertical_mirror", "vhr"); // HALF_VERTICAL_MIRROR
    public static final ResourceKey<BannerPattern> f_222740_ = reg("half_horizontal_mirror", "hhb"); // HALF_HORIZONTAL_MIRROR
    public static final ResourceKey<BannerPattern> f_222741_ = reg("border", "bo"); // BORDER
    public static final ResourceKey<BannerPattern> f_222742_ = reg("curly_border", "cbo"); // CURLY_BORDER
    public static final ResourceKey<BannerPattern> f_222743_ = reg("gradient", "gra"); // GRADIENT
    public static final ResourceKey<BannerPattern> f_222744_ = reg("gradient_up", "gru"); // GRADIENT_UP
    public static final ResourceKey<BannerPattern> f_222745_ = reg("bricks", "bri"); // BRICKS
    public static final ResourceKey<BannerPattern> f_222746_ = reg("globe", "glb"); // GLOBE
    public static final ResourceKey<BannerPattern> f_222747_ = reg("creeper", "cre"); // CREEPER
    public static final ResourceKey<BannerPattern> f_222748_ = reg("skull", "sku"); // SKULL
    public static final ResourceKey<BannerPattern> f_222749_ = reg("flower", "flo"); // FLOWER
    public static final ResourceKey<BannerPattern> f_222750_ = reg("mojang", "moj"); // MOJANG
    public static final ResourceKey<BannerPattern> f_222751_ = reg("piglin", "pig"); // PIGLIN

    /**
     * Registers as the class loads, so touching any key fills the registry; the game only makes
     * keys here and registers them in a separate bootstrap step.
     */
    private static ResourceKey<BannerPattern> reg(String id, String hash) {
        ResourceLocation loc = new ResourceLocation(id);
        REGISTRY.register(loc, new BannerPattern(hash));
        return ResourceKey.m_135785_(REGISTRY.m_123023_(), loc);
    }
}
