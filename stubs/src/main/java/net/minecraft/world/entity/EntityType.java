// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

/** A kind of entity: how to make one, its size and category, registered under its id. */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    /**
     * Unlike the game, this stub gives several kinds a broader class rather than their own
     * subclass: mooshroom reuses Cow, rabbit and goat are plain Animal, and so on through wolf,
     * donkey, llama, villager, zombie villager and cave spider.
     */
    public static final EntityType<Cow> f_20557_ = register("cow", Builder.m_20704_(Cow::new, MobCategory.CREATURE).m_20699_(0.9F, 1.4F));
    public static final EntityType<Sheep> f_20520_ = register("sheep", Builder.m_20704_(Sheep::new, MobCategory.CREATURE).m_20699_(0.9F, 1.3F));
    public static final EntityType<Pig> f_20510_ = register("pig", Builder.m_20704_(Pig::new, MobCategory.CREATURE).m_20699_(0.9F, 0.9F));
    public static final EntityType<Chicken> f_20555_ = register("chicken", Builder.m_20704_(Chicken::new, MobCategory.CREATURE).m_20699_(0.4F, 0.7F));
    public static final EntityType<Animal> f_20517_ = register("rabbit", Builder.m_20704_(Animal::new, MobCategory.CREATURE).m_20699_(0.4F, 0.5F));
    public static final EntityType<Animal> f_147035_ = register("goat", Builder.m_20704_(Animal::new, MobCategory.CREATURE).m_20699_(0.9F, 1.3F));
    public static final EntityType<Cow> f_20504_ = register("mooshroom", Builder.m_20704_(Cow::new, MobCategory.CREATURE).m_20699_(0.9F, 1.4F));
    public static final EntityType<TamableAnimal> f_20499_ = register("wolf", Builder.m_20704_(TamableAnimal::new, MobCategory.CREATURE).m_20699_(0.6F, 0.85F));
    public static final EntityType<Horse> f_20457_ = register("horse", Builder.m_20704_(Horse::new, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F));
    public static final EntityType<AbstractChestedHorse> f_20560_ = register("donkey", Builder.m_20704_(AbstractChestedHorse::new, MobCategory.CREATURE).m_20699_(1.3964844F, 1.5F));
    public static final EntityType<AbstractChestedHorse> f_20466_ = register("llama", Builder.m_20704_(AbstractChestedHorse::new, MobCategory.CREATURE).m_20699_(0.9F, 1.87F));
    public static final EntityType<AgeableMob> f_20492_ = register("villager", Builder.m_20704_(AgeableMob::new, MobCategory.MISC).m_20699_(0.6F, 1.95F));
    public static final EntityType<Zombie> f_20501_ = register("zombie", Builder.m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Zombie> f_20530_ = register("zombie_villager", Builder.m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Skeleton> f_20524_ = register("skeleton", Builder.m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    public static final EntityType<Creeper> f_20558_ = register("creeper", Builder.m_20704_(Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.7F));
    public static final EntityType<Spider> f_20479_ = register("spider", Builder.m_20704_(Spider::new, MobCategory.MONSTER).m_20699_(1.4F, 0.9F));
    public static final EntityType<Spider> f_20554_ = register("cave_spider", Builder.m_20704_(Spider::new, MobCategory.MONSTER).m_20699_(0.7F, 0.5F));
    public static final EntityType<EnderMan> f_20566_ = register("enderman", Builder.m_20704_(EnderMan::new, MobCategory.MONSTER).m_20699_(0.6F, 2.9F));
    public static final EntityType<Witch> f_20495_ = register("witch", Builder.m_20704_(Witch::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    /**
     * Slime is sized 1.04 by 1.04 here, while the game registers it at 2.04 by 2.04.
     */
    public static final EntityType<Monster> f_20526_ = register("slime", Builder.m_20704_(Monster::new, MobCategory.MONSTER).m_20699_(1.04F, 1.04F));
    /**
     * The items, projectiles, boat, minecart and player here set no tracking range or update
     * interval, so they keep the builder defaults of 5 and 3; the game gives each of these kinds
     * its own values.
     */
    public static final EntityType<ItemEntity> f_20461_ = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<Arrow> f_20548_ = register("arrow", Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<ThrownPotion> f_20486_ = register("potion", Builder.<ThrownPotion>m_20704_(ThrownPotion::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<FishingHook> f_20533_ = register("fishing_bobber", Builder.<FishingHook>m_20704_(FishingHook::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<Boat> f_20552_ = register("boat", Builder.<Boat>m_20704_(Boat::new, MobCategory.MISC).m_20699_(1.375F, 0.5625F));
    public static final EntityType<AbstractMinecartContainer> f_20470_ = register("chest_minecart", Builder.<AbstractMinecartContainer>m_20704_(AbstractMinecartContainer::new, MobCategory.MISC).m_20699_(0.98F, 0.7F));
    public static final EntityType<ServerPlayer> f_20532_ = register("player", Builder.<ServerPlayer>m_20710_(MobCategory.MISC).m_20699_(0.6F, 1.8F));

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", id), builder.m_20712_(id));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final int trackingRange, updateInterval;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, int trackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.trackingRange = trackingRange;
        this.updateInterval = updateInterval;
    }

    /** A new entity of this kind in the level (not yet added to it); null for kinds that cannot be made. */
    @Nullable
    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }

    /** An entity made from saved data (its "id" says the kind), or empty when the kind is unknown. */
    public static java.util.Optional<Entity> m_20642_(net.minecraft.nbt.CompoundTag tag, Level level) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(tag.m_128461_("id"))).orElse(null);
        Entity e = type == null ? null : type.m_20615_(level);
        if (e != null) e.m_20258_(tag);
        return java.util.Optional.ofNullable(e);
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); }
    public MobCategory m_20674_() { return category; }
    public float m_20678_() { return width; }
    public float m_20679_() { return height; }
    float width() { return width; }
    float height() { return height; }
    public int m_20681_() { return trackingRange; }
    public int m_20682_() { return updateInterval; }
    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation id = m_20613_(this);
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }
    /**
     * The game's description is a plain translatable key with no fallback; this stub adds
     * englishName of the path as fallback text, so a missing key shows as "Cave Spider".
     */
    public Component m_20676_() { return Component.m_264568_(m_20675_(), englishName(m_147048_())); }

    /** "cave_spider" -> "Cave Spider": the name shown when no language file has the key. */
    public static String englishName(String path) {
        StringBuilder b = new StringBuilder();
        for (String w : path.split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }
    public String m_147048_() {
        ResourceLocation id = m_20613_(this);
        return id == null ? "unregistered" : id.m_135815_();
    }
    public ResourceLocation m_20677_() {
        ResourceLocation id = m_20613_(this);
        return id == null ? null : new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }
    @SuppressWarnings("unchecked")
    @Nullable
    @Override public T m_141992_(Entity e) { return e != null && e.m_6095_() == this ? (T) e : null; }
    @Override public Class<? extends Entity> m_142225_() { return Entity.class; }
    @Override public String toString() { return String.valueOf(m_20613_(this)); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;
        private int trackingRange = 5, updateInterval = 3;
        private boolean summonable = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return new Builder<>(null, category); }
        public Builder<T> m_20699_(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> m_20702_(int range) { this.trackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { this.updateInterval = interval; return this; }
        /**
         * The summonable flag never reaches the built type, and m_20712_ ignores its id; the
         * game's EntityType keeps whether a kind can be summoned.
         */
        public Builder<T> m_20698_() { this.summonable = false; return this; }
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, width, height, trackingRange, updateInterval);
        }
    }
}
