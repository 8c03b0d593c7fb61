package com.lannoto.insanitywithothers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.client.event.MadnessVisualEffects;
import com.lannoto.insanitywithothers.core.EffectToggles;
import com.lannoto.insanitywithothers.core.MimicSanityConfig;
import com.lannoto.insanitywithothers.core.SanityConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Severe tier: entity hallucinations — some entities are
 * replaced on screen by a different creature, re-rolled periodically
 * so NPCs look like different creatures after a change.
 *
 * <p>Rather than relabelling the entity (which would damage collision /
 * AI), we swap its <b>renderer</b> for the duration of its
 * {@link PoseStack} render call: roughly one
 * entity in three is drawn with another type's model. Fully self-
 * contained client-side visual, no server involvement.
 *
 * <p>Re-entrancy guarded; any failure leaves the entity rendering normally.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", value = Dist.CLIENT)
public final class EntityIllusion {

    private EntityIllusion() {
    }

    private static final Random RANDOM = new Random();

    /** Sanity gate — only severe madness shows entities in the wrong
     *  forms. */
    private static final float SANITY_THRESHOLD = 40f;

    /**
     * Length of the current window. It starts at 500 ticks (25 s at 20 ticks/s) and is re-drawn
     * from config at each reroll.
     */
    private static int rerollTicks = 500; // ~25s
    /**
     * Each newly seen entity gets one roll per window, about 35% swapped, unless forceAll is on.
     */
    private static final double ILLUSION_CHANCE = 0.35;
    /** Hard cap on live puppet entities (perf guard). */
    private static final int MAX_PUPPETS = 48;

    /** A spread of entity types to masquerade as. Built
     *  lazily; a failure to add our own neutral mimic must never
     *  break rendering. */
    private static List<EntityType<?>> illusionPool;

    /**
     * Built on first use and cached; it is never rebuilt afterwards.
     */
    private static List<EntityType<?>> illusionPool() {
        if (illusionPool != null) {
            return illusionPool;
        }
        List<EntityType<?>> pool = new ArrayList<>(List.of(
                EntityType.f_20501_,
                EntityType.f_20524_,
                EntityType.f_20558_,
                EntityType.f_20479_,
                EntityType.f_20554_,
                EntityType.f_20566_,
                EntityType.f_20495_,
                EntityType.f_20526_,
                EntityType.f_20530_,
                EntityType.f_20492_,
                EntityType.f_20510_,
                EntityType.f_20557_,
                EntityType.f_20520_,
                EntityType.f_20555_,
                EntityType.f_20517_,
                EntityType.f_20499_
        ));
        // If the mimic type cannot be fetched, the pool keeps just the listed types.
        try {
            pool.add(IWOMod.NEUTRAL_MIMIC.get());
        } catch (Exception ignored) {
        }
        illusionPool = pool;
        return pool;
    }

    /** real-entity uuid -> puppet entity (only for entities that rolled
     *  to be swapped). */
    private static final Map<UUID, Entity> PUPPETS = new HashMap<>();
    /** Real-entity uuids that have been rolled (so each is rolled at
     *  most once per window, and re-rolled wholesale on the timer). */
    private static final Map<UUID, Boolean> ROLLED = new HashMap<>();
    /** Per-puppet last walk-animation tick, so we only advance the
     *  animation once per game-tick (not once per render frame). */
    private static final Map<UUID, Long> LAST_ANIM_TICK = new HashMap<>();

    /** When true, EVERY visible entity is illusioned (showcase mode).
     *  Toggleable so you can compare affected vs normal side by side. */
    private static boolean forceAll = false;

    /**
     * Clearing makes every entity roll again under the new mode. Otherwise entities already marked
     * not-swapped would stay normal.
     */
    public static void setForceAll(boolean on) {
        forceAll = on;
        clear(); // discard old rolls so states start fresh
        cachedLevel = Minecraft.m_91087_().f_91073_; // the force holds in the level it was set in
    }

    public static boolean isForceAll() {
        return forceAll;
    }

    private static long lastRerollTick = Long.MIN_VALUE / 2; // half: gameTime minus it must not overflow
    private static ClientLevel cachedLevel;

    @SubscribeEvent
    public static void onRenderLivingPre(
            RenderLivingEvent.Pre<?, ?> event) {
        // Cancelling stops the real entity from drawing, so only the puppet is seen.
        if (tryRenderIllusion(event.getEntity(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight(),
                event.getPartialTick())) {
            event.setCanceled(true);
        }
    }

    /** The PLAYER render event family does not extend
     *  {@code RenderLivingEvent}, so players need their own hook. */
    @SubscribeEvent
    public static void onRenderPlayerPre(
            RenderPlayerEvent.Pre event) {
        if (tryRenderIllusion(event.getEntity(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight(),
                event.getPartialTick())) {
            event.setCanceled(true);
        }
    }

    private static boolean tryRenderIllusion(LivingEntity real,
            PoseStack pose,
            MultiBufferSource buffers,
            int light, float partialTick) {
        // The puppet's own render fires this event again. Returning false lets it draw normally
        // instead of recursing.
        if (rendering) {
            return false;
        }
        if (real == null) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return false;
        }
        // While visuals are suppressed, no creature swap is drawn.
        if (MadnessVisualEffects.visualsSuppressedFor(mc.f_91074_)) {
            return false;
        }
        // Any one of these switches being off disables the effect.
        if (!SanityConfig.SEVERE_ENTITY_ILLUSION_ENABLED.get()) return false;
        if (!EffectToggles.on(EffectToggles.Effect.ENTITY_ILLUSION))
            return false;
        if (!MimicSanityConfig.ENABLE_MADNESS_VISUALS.get()) return false;
        // The effect shows only below 40; exactly 40 counts as sane.
        if (MadnessVisualEffects.debugApply(ClientSanityData.getSanity()) >= SANITY_THRESHOLD) {
            return false;
        }

        // Handle level change / dimension reset.
        if (cachedLevel != mc.f_91073_) {
            // Puppets belong to the old level and are dropped. forceAll also resets, so showcase
            // mode must be re-enabled after a dimension change.
            clear();
            forceAll = false;
            cachedLevel = mc.f_91073_;
        }

        // Re-roll the whole illusion set on a timer so NPCs flip form.
        long gameTime = mc.f_91073_.m_46467_();
        if (gameTime - lastRerollTick >= rerollTicks
                || gameTime < lastRerollTick /* time travel / reset */) {
            clear();
            lastRerollTick = gameTime;
            int min = SanityConfig.ENTITY_ILLUSION_REROLL_MIN_TICKS.get();
            // max is clamped to at least min, so the nextInt bound is at least 1. With min 400 and
            // max 800, the window is 400..800 inclusive.
            int max = Math.max(min, SanityConfig.ENTITY_ILLUSION_REROLL_MAX_TICKS.get());
            rerollTicks = min + RANDOM.nextInt(max - min + 1);
        }

        Entity puppet = puppetFor(real, mc.f_91073_);
        if (puppet == null) {
            return false; // this one rolled not-to-swap this window
        }

        // Mirror the real entity's pose onto the puppet. The puppet is
        // never ticked, so without this it would stay frozen at spawn.
        syncPuppet(puppet, real, gameTime);

        EntityRenderDispatcher dispatcher =
                mc.m_91290_();
        EntityRenderer<? super Entity> renderer = dispatcher.m_114382_(puppet);
        // A type with no renderer is forgotten, so it is not retried every frame.
        if (renderer == null) {
            forget(real.m_20148_());
            return false;
        }

        float bodyRot = Mth.m_14189_(partialTick,
                real.f_20884_, real.f_20883_);
        // Set just before the draw and cleared in finally, so a throwing renderer cannot leave the
        // guard stuck on.
        rendering = true;
        try {
            renderer.m_7392_(puppet, bodyRot, partialTick, pose, buffers, light);
            return true;
        } catch (Exception e) {
            // Renderer failure — drop it from the puppet pool and let the
            // real thing render instead.
            forget(real.m_20148_());
            return false;
        } finally {
            rendering = false;
        }
    }

    /** Get (lazily roll) the puppet for a real entity, or null if this
     *  entity rolled NOT to be swapped this window. */
    private static Entity puppetFor(LivingEntity real, ClientLevel level) {
        UUID id = real.m_20148_();
        Entity existing = PUPPETS.get(id);
        if (existing != null) {
            return existing;
        }
        // Checked after PUPPETS because a swapped entity has entries in both maps.
        if (ROLLED.containsKey(id)) {
            return null; // already rolled, not-swapped
        }
        // The cap counts live puppets. Once 48 exist, new entities stay normal until the next
        // reroll. forceAll skips only the chance roll, not the cap.
        if (PUPPETS.size() >= MAX_PUPPETS
                || (!forceAll && RANDOM.nextDouble() >= ILLUSION_CHANCE)) {
            ROLLED.put(id, false);
            return null;
        }
        // Pick a different type from the real one so the swap is
        // visible (a zombie posing as a zombie looks unchanged).
        List<EntityType<?>> pool = illusionPool();
        // Only one retry. If both picks match the real type, the entity stays normal for this
        // window.
        EntityType<?> type = pool.get(RANDOM.nextInt(pool.size()));
        if (type == real.m_6095_()) {
            type = pool.get(RANDOM.nextInt(pool.size()));
            if (type == real.m_6095_()) {
                ROLLED.put(id, false);
                return null;
            }
        }
        // A null result is recorded as false, so creation is not retried this window.
        Entity puppet = type.m_20615_(level);
        ROLLED.put(id, puppet != null);
        if (puppet == null) {
            return null;
        }
        PUPPETS.put(id, puppet);
        return puppet;
    }

    private static void forget(UUID id) {
        PUPPETS.remove(id);
        LAST_ANIM_TICK.remove(id);
        // Marked false rather than removed, so puppetFor won't roll it again before the next
        // clear.
        ROLLED.put(id, false); // once it cannot render, stop rolling
    }

    /**
     * Drive a (never-ticked) puppet from its real counterpart: position,
     * velocity, rotation and ground state, then ONE game-tick of walk
     * animation per world tick.
     */
    private static void syncPuppet(Entity puppet, LivingEntity real, long gameTime) {
        // Everything is copied every frame because the puppet has no tick of its own.
        puppet.m_6034_(real.m_20185_(), real.m_20186_(), real.m_20189_());
        puppet.f_19790_ = real.f_19790_;
        puppet.f_19791_ = real.f_19791_;
        puppet.f_19792_ = real.f_19792_;
        puppet.m_20256_(real.m_20184_());
        puppet.m_146922_(real.m_146908_());
        puppet.m_146926_(real.m_146909_());
        puppet.f_19859_ = real.f_19859_;
        puppet.f_19860_ = real.f_19860_;
        puppet.f_19797_ = real.f_19797_;
        puppet.m_6853_(real.m_20096_());

        if (puppet instanceof LivingEntity living) {
            living.f_20885_ = real.f_20885_;
            living.f_20886_ = real.f_20886_;
            living.f_20883_ = real.f_20883_;
            living.f_20884_ = real.f_20884_;

            UUID id = real.m_20148_();
            Long last = LAST_ANIM_TICK.get(id);
            // Runs every frame but advances the walk animation at most once per game-time value.
            if (last == null || last != gameTime) {
                living.f_267362_.m_267566_(real.f_267362_.m_267731_(), 1.0f);
                LAST_ANIM_TICK.put(id, gameTime);
            }
        }
    }

    /**
     * Drops all puppets and rolls; each entity is rolled anew on its next render.
     */
    public static void clear() {
        PUPPETS.clear();
        ROLLED.clear();
        LAST_ANIM_TICK.clear();
    }

    /** Guard so our inner render call is not re-intercepted. */
    private static boolean rendering = false;
}
