// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    /** BY_BLOCK: filled by BlockItem */
    public static final Map<Block, Item> f_41373_ = new HashMap<>();

    private final Holder.Reference<Item> builtInRegistryHolder = BuiltInRegistries.f_257033_.m_203693_(this);
    private final int maxStackSize;
    private final int maxDamage;
    @Nullable private final Item craftingRemainingItem;
    private final Rarity rarity;
    @Nullable private final FoodProperties foodProperties;
    private final boolean fireResistant;
    @Nullable private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.rarity = properties.rarity;
        this.foodProperties = properties.foodProperties;
        this.fireResistant = properties.isFireResistant;
    }

    /** Blocks that have no item of their own (placed forms, fluids, fire, portals). */
    private static final java.util.regex.Pattern NO_ITEM = java.util.regex.Pattern.compile(
            "(cave_|void_)?air|water|lava|(soul_)?fire|.*wall_(torch|sign|banner|head|skull|hanging_sign|fan)|.*_portal|moving_piston|piston_head|bubble_column|frosted_ice|(attached_)?(pumpkin|melon)_stem|.*_plant|.*_cauldron|tripwire|redstone_wire");

    /** byBlock */
    public static Item m_41439_(Block block) {
        // The game only reads BY_BLOCK and gives air on a miss; here a miss first reads
        // Items.f_41852_, which makes Java initialise the Items class so its block items exist,
        // then resolves every block item's supplier and looks again.
        Item item = f_41373_.get(block);
        if (item == null) {
            Items.f_41852_.m_5456_();
            BlockItem.resolveAll();
            item = f_41373_.get(block);
        }
        if (item == null && block != null) {
            // Stand-in: a block the Items table does not name gets its plain block item on first ask.
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
            if (id != null && !NO_ITEM.matcher(id.m_135815_()).matches() && !BuiltInRegistries.f_257033_.m_7804_(id)) {
                item = net.minecraft.core.Registry.m_122965_(BuiltInRegistries.f_257033_, id, new BlockItem(block, new Properties()));
                f_41373_.put(block, item);
            }
        }
        return item == null ? Items.f_41852_ : item;
    }

    /** builtInRegistryHolder */
    public Holder.Reference<Item> m_204114_() { return builtInRegistryHolder; }

    /** asItem */
    @Override
    public Item m_5456_() { return this; }

    /** use */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // This stub starts eating whenever the item is food; the game first asks whether the
        // player can eat (hunger not full, or the food may always be eaten) and fails otherwise.
        if (m_41472_()) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(held);
        }
        return InteractionResultHolder.m_19098_(held);
    }

    /** useOn */
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    /** interactLivingEntity */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** finishUsingItem */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Only one item is taken here; in the game the entity eats it, gaining the food's hunger,
        // saturation and effects with a sound, and a creative player keeps the item.
        if (m_41472_()) stack.m_41774_(1);
        return stack;
    }

    /** inventoryTick */
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    /** appendHoverText */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {}

    /** isFoil */
    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); }

    /** isBarVisible */
    public boolean m_142522_(ItemStack stack) { return stack.m_41768_(); }

    /** getBarWidth */
    public int m_142158_(ItemStack stack) {
        return Math.round(13.0F - (float) stack.m_41773_() * 13.0F / (float) maxDamage);
    }

    /** getBarColor */
    public int m_142159_(ItemStack stack) {
        float f = Math.max(0.0F, ((float) maxDamage - (float) stack.m_41773_()) / (float) maxDamage);
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    /** canAttackBlock */
    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) { return true; }

    /** getDestroySpeed */
    public float m_8102_(ItemStack stack, BlockState state) { return 1.0F; }

    /** isCorrectToolForDrops */
    public boolean m_8096_(BlockState state) { return false; }

    /** hurtEnemy */
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) { return m_41472_() ? UseAnim.EAT : UseAnim.NONE; }

    /** getUseDuration */
    public int m_8105_(ItemStack stack) { return m_41472_() ? (foodProperties.fastFood() ? 16 : 32) : 0; }

    /** getDefaultAttributeModifiers */
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return ImmutableMultimap.of(); }

    /** Forge: getAttributeModifiers */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) { return m_7167_(slot); }

    /** getMaxStackSize */
    public int m_41459_() { return maxStackSize; }

    /** getMaxDamage */
    public int m_41462_() { return maxDamage; }

    /** canBeDepleted */
    public boolean m_41465_() { return maxDamage > 0; }

    /** isEnchantable */
    public boolean m_8120_(ItemStack stack) { return m_41459_() == 1 && m_41465_(); }

    /** getEnchantmentValue */
    public int m_6473_() { return 0; }

    /** isEdible */
    public boolean m_41472_() { return foodProperties != null; }

    /** getFoodProperties */
    @Nullable public FoodProperties m_41473_() { return foodProperties; }

    /** Forge: getFoodProperties */
    @Nullable public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) { return m_41473_(); }

    /** isFireResistant */
    public boolean m_41475_() { return fireResistant; }

    /** getRarity */
    public Rarity m_41460_(ItemStack stack) { return stack.m_41793_() && rarity.ordinal() < Rarity.RARE.ordinal() ? Rarity.RARE : rarity; }

    /** getCraftingRemainingItem */
    @Nullable public final Item m_41469_() { return craftingRemainingItem; }

    /** Forge: getCraftingRemainingItem */
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.f_41583_ : new ItemStack(craftingRemainingItem);
    }

    /** Forge: hasCraftingRemainingItem */
    public boolean hasCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem != null; }

    /** Forge: getEquipmentSlot (null: decided from the item's kind) */
    @Nullable public EquipmentSlot getEquipmentSlot(ItemStack stack) { return null; }

    /** getOrCreateDescriptionId */
    protected String m_41467_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7854_(this).map(k -> k.m_135782_()).orElse(null);
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDescriptionId */
    public String m_5524_() { return m_41467_(); }

    /** getDescriptionId(ItemStack) */
    public String m_5671_(ItemStack stack) { return m_5524_(); }

    /** getDescription */
    public Component m_41466_() { return Component.m_264568_(m_5524_(), englishName(m_5524_())); }

    /** getName */
    public Component m_7626_(ItemStack stack) { return Component.m_264568_(m_5671_(stack), englishName(m_5671_(stack))); }

    /** Stand-in: English for a key no lang file has, from its last part ("item.minecraft.iron_sword" -> "Iron Sword"). */
    static String englishName(String key) {
        String path = key.substring(key.lastIndexOf('.') + 1);
        StringBuilder out = new StringBuilder();
        for (String w : path.split("_")) {
            if (w.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return out.toString();
    }

    /** getDefaultInstance */
    public ItemStack m_7968_() { return new ItemStack(this); }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        @Nullable Item craftingRemainingItem;
        Rarity rarity = Rarity.COMMON;
        @Nullable FoodProperties foodProperties;
        boolean isFireResistant;

        /** food */
        public Properties m_41489_(FoodProperties food) { this.foodProperties = food; return this; }

        /** stacksTo */
        public Properties m_41487_(int max) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = max;
            return this;
        }

        /** defaultDurability */
        public Properties m_41499_(int damage) { return maxDamage == 0 ? m_41503_(damage) : this; }

        /** durability */
        public Properties m_41503_(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; }

        /** craftRemainder */
        public Properties m_41495_(Item item) { this.craftingRemainingItem = item; return this; }

        /** rarity */
        public Properties m_41497_(Rarity rarity) { this.rarity = rarity; return this; }

        /** fireResistant */
        public Properties m_41486_() { this.isFireResistant = true; return this; }
    }
}
