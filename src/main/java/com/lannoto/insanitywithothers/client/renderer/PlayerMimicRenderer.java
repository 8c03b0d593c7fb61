package com.lannoto.insanitywithothers.client.renderer;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.MimicConfig;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.HumanoidModel.ArmPose;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;

import org.joml.Matrix4f;

public class PlayerMimicRenderer extends HumanoidMobRenderer<PlayerMimic, PlayerModel<PlayerMimic>> {

    private final PlayerModel<PlayerMimic> normalModel;
    private final PlayerModel<PlayerMimic> slimModel;

    // profile-UUID-string (or profile name when there is no UUID) -> resolved skin once downloaded
    private static final Map<String, ResourceLocation> SKIN_CACHE = new HashMap<>();
    private static final Set<String> LOADING = new HashSet<>();
    // profile-UUID-string (or profile name when there is no UUID) -> slim flag of the skin
    private static final Map<String, Boolean> SLIM_CACHE = new HashMap<>();

    /** Like the speech bubble, the name grows up to this multiple with distance (capped), so it stays
     *  readable at range. */
    private static final float NAME_FULL_SIZE_BLOCKS = 16f;
    private static final float NAME_MAX_FAR_SCALE = 12f;

    /** How far away a speech bubble will still render. */
    private static final double SPEECH_RANGE = 192.0;
    /** Distance (blocks) at which the bubble starts growing to stay readable at its rendered size;
     *  it renders at its true world size inside this, then scales up past it (see below) rather than
     *  fading out. */
    private static final float SPEECH_FULL_SIZE_BLOCKS = 24f;
    /** Cap on how much the bubble grows at range — past this it just stays this big and readable
     *  rather than growing without bound. */
    private static final float SPEECH_MAX_FAR_SCALE = 8f;

    public PlayerMimicRenderer(EntityRendererProvider.Context context) {
        // The model given here is replaced on every frame by one of the two fields below.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
        this.normalModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slimModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        // Two humanoid models, one per armor layer, so inner and outer armor pieces are drawn from
        // separate models.
        this.m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)), context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(PlayerMimic entity) {
        return resolveSkin(entity.getProfileUUID(), entity.getProfileName(), entity.getProfileTexture(),
                entity.m_20148_(), entity.isSlim());
    }

    /**
     * Resolves a player-skin texture from a stored profile, client-side. When the mimic carries a
     * {@code textures} property value, it is put on the looked-up profile and its slim flag is cached
     * straight away. The skin manager is asked for the skin asynchronously; until it arrives the
     * default skin for the profile UUID (or the entity UUID) is returned.
     */
    public static ResourceLocation resolveSkin(String uuidStr, String name, String textureValue, UUID entityUUID,
                                                boolean slim) {
        // Key the cache by profile UUID, falling back to the name when there is none.
        String cacheKey = !uuidStr.isEmpty() ? uuidStr : name;

        // No key means no caching and no fetch; each mimic gets the default skin of its own entity
        // UUID.
        if (cacheKey.isEmpty()) {
            return DefaultPlayerSkin.m_118627_(entityUUID);
        }
        if (SKIN_CACHE.containsKey(cacheKey)) {
            return SKIN_CACHE.get(cacheKey);
        }

        // GameProfile needs a UUID. Prefer the stored one; otherwise use the entity's own.
        UUID profileUUID = null;
        if (!uuidStr.isEmpty()) {
            try {
                // A malformed UUID falls back to the entity UUID for the profile, but the cache
                // key stays the raw string.
                profileUUID = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Only one request per key is in flight; without this guard every frame would start a new
        // asynchronous fetch.
        if (!LOADING.contains(cacheKey)) {
            LOADING.add(cacheKey);
            String key = cacheKey;
            GameProfile profile = new GameProfile(
                    profileUUID != null ? profileUUID : entityUUID,
                    name.isEmpty() ? "unknown" : name);
            // Seed the profile with the stored textures payload if we have it.
            if (!textureValue.isEmpty()) {
                profile.getProperties().put("textures", new Property("textures", textureValue));
                // Cached before the fetch so the render-time model swap is already right while the
                // default skin shows; the callback overwrites it from the fetched metadata.
                SLIM_CACHE.put(cacheKey, slimFromTextureValue(textureValue));
            }
            SkinManager skinManager = Minecraft.m_91087_().m_91109_();
            skinManager.m_118817_(profile, new SkinManager.SkinTextureCallback() {
                @Override
                public void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location,
                                      MinecraftProfileTexture texture) {
                    // A null location caches nothing, so the default skin keeps being returned
                    // until a request succeeds.
                    if (type == MinecraftProfileTexture.Type.SKIN && location != null) {
                        SKIN_CACHE.put(key, location);
                        // Remember whether the fetched skin is slim, for the render-time model swap.
                        SLIM_CACHE.put(key, "slim".equals(texture.getMetadata("model")));
                    }
                    // Cleared on every callback, whatever the type and even with a null location,
                    // so a later call can request this key again.
                    LOADING.remove(key);
                }
            }, false);
        }

        // Same UUID the profile was built with, so the placeholder matches what was requested.
        UUID fb = profileUUID != null ? profileUUID : entityUUID;
        return DefaultPlayerSkin.m_118627_(fb);
    }

    /** Parses a UUID string, returning null for null, empty or malformed input. */
    private static UUID uuidOrNull(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Guesses the {@code model} metadata out of a base64-encoded {@code textures} property without a
     * JSON library: slim if the decoded text mentions both {@code "model"} and {@code slim}. Returns
     * false (normal model) for any malformed input. */
    private static boolean slimFromTextureValue(String base64Value) {
        if (base64Value == null || base64Value.isEmpty()) return false;
        try {
            String json = new String(Base64.getDecoder().decode(base64Value), StandardCharsets.UTF_8);
            return json.contains("\"model\"") && json.contains("slim");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
    /** Drops the cached resolved skin for a profile so it's re-fetched. */
    public static void clearCache(java.util.UUID uuid) {
        // Only entries keyed by UUID string are dropped; entries keyed by profile name are left in
        // place.
        String key = uuid.toString();
        SKIN_CACHE.remove(key);
        SLIM_CACHE.remove(key);
        LOADING.remove(key);
    }

    @Override
    public void m_7392_(PlayerMimic entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Swap to the matching (slim or normal) model before the base render draws. Prefer the cached
        // flag; otherwise guess from the stored texture payload, or from the default skin of the UUID.
        String fetchKey = !entity.getProfileUUID().isEmpty() ? entity.getProfileUUID() : entity.getProfileName();
        // An empty key is never cached by resolveSkin, so it goes straight to the fallbacks below.
        Boolean fetchedSlim = fetchKey.isEmpty() ? null : SLIM_CACHE.get(fetchKey);
        boolean slim;
        if (fetchedSlim != null) {
            slim = fetchedSlim;
        } else if (!entity.getProfileTexture().isEmpty()) {
            slim = slimFromTextureValue(entity.getProfileTexture()); // our own pre-fetch guess
        } else {
            // Same UUID fallback as resolveSkin, so the guessed model matches the default skin
            // being shown.
            UUID shown = uuidOrNull(entity.getProfileUUID());
            String guessed = DefaultPlayerSkin.m_118629_(shown != null ? shown : entity.m_20148_());
            slim = "slim".equals(guessed);
        }
        // Set before the base render, which draws whatever model this field holds; both models are
        // shared by every mimic, so this runs each frame.
        this.f_115290_ = slim ? this.slimModel : this.normalModel;
        PlayerModel<PlayerMimic> model = slim ? this.slimModel : this.normalModel;
        // Mirror crouching onto the model so a mimic ducks like a player does.
        model.f_102817_ = entity.m_6047_();

        // Show the full skin, including all outer layers, like a real player.
        model.f_102809_.f_104207_ = true;
        model.f_103378_.f_104207_ = true;
        model.f_103376_.f_104207_ = true;
        model.f_103377_.f_104207_ = true;
        model.f_103374_.f_104207_ = true;
        model.f_103375_.f_104207_ = true;

        // Pose the arms for the items held and in use; the main hand goes to the dominant arm and the
        // off-hand to the other.
        ArmPose mainPose = armPose(entity, InteractionHand.MAIN_HAND);
        ArmPose offPose = armPose(entity, InteractionHand.OFF_HAND);
        if (entity.m_5737_() == HumanoidArm.RIGHT) {
            model.f_102816_ = mainPose;
            model.f_102815_ = offPose;
        } else {
            model.f_102815_ = mainPose;
            model.f_102816_ = offPose;
        }

        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        this.renderSpeechBubble(entity, poseStack, buffer, packedLight);
    }

    /** Chooses the arm pose for one of the mimic's hands from the item it holds and whether (and which
     * hand) it is actively using it. */
    private static ArmPose armPose(PlayerMimic entity, InteractionHand hand) {
        ItemStack stack = entity.m_21120_(hand);
        if (stack.m_41619_()) {
            return ArmPose.EMPTY;
        }
        // The use pose applies only to the hand currently in use while use ticks remain.
        if (entity.m_7655_() == hand && entity.m_21212_() > 0) {
            UseAnim use = stack.m_41780_();
            switch (use) {
                case BOW: return ArmPose.BOW_AND_ARROW;
                case CROSSBOW: return ArmPose.CROSSBOW_CHARGE;
                case BLOCK: return ArmPose.BLOCK;
                case SPEAR: return ArmPose.THROW_SPEAR;
                case SPYGLASS: return ArmPose.SPYGLASS;
                case TOOT_HORN: return ArmPose.TOOT_HORN;
                case BRUSH: return ArmPose.BRUSH;
                // EAT/DRINK/NONE fall through to the raised generic item pose.
                default: return ArmPose.ITEM;
            }
        }
        // A charged crossbow is held aimed unless the mimic is mid-swing.
        if (!entity.f_20911_ && stack.m_150930_(Items.f_42717_) && CrossbowItem.m_40932_(stack)) {
            return ArmPose.CROSSBOW_HOLD;
        }
        return ArmPose.ITEM;
    }

    /** Returns how much the speech bubble/name tag should grow at {@code distance} — exactly {@code 1}
     *  (true world size) while the entity is still within {@code fullSizeBlocks}, then scaling linearly
     *  with distance past that, up to {@code maxFarScale} — so far-away mimics' chat and names stay
     *  readable at a more constant apparent size, without ever being smaller than true size close-up. */
    private static float farScale(double distance, float fullSizeBlocks, float maxFarScale) {
        // Worked example with the name values (16, 12): 8 blocks gives 0.5, clamped up to 1; 48
        // blocks gives 3; 200 blocks gives 12.5, clamped down to 12.
        return Mth.m_14036_((float) distance / fullSizeBlocks, 1.0f, maxFarScale);
    }

    /**
     * Shows the nametag up to vanilla's limit (64 blocks, or 32 when sneaking) or the configured
     * {@link MimicConfig#nametagDistance()}, whichever is larger.
     */
    @Override
    protected boolean m_6512_(PlayerMimic mimic) {
        double distance = this.f_114476_.m_114471_(mimic);
        double maxDistance = mimic.m_20163_() ? 32.0 : 64.0; // vanilla's own local limit
        double maxSimDistance = Math.max(maxDistance, MimicConfig.nametagDistance());
        // The distance is squared, so the limit is squared too, e.g. a configured 100 compares
        // against 10000.
        if (distance >= maxSimDistance * maxSimDistance) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean grouped = mc.f_91074_ == null || !mimic.m_20177_(mc.f_91074_); // not invisible to the local player
        boolean canShow = Minecraft.m_91404_() && mimic != mc.m_91288_() && grouped && !mimic.m_20160_();
        return canShow && (mimic.m_6052_() || mimic.m_8077_() && mimic == this.f_114476_.f_114359_);
    }

    /** Draws the nametag like vanilla, but scaled up with distance via {@link #farScale}. */
    @Override
    protected void m_7649_(PlayerMimic mimic, Component name, PoseStack poseStack,
                          MultiBufferSource buffer, int packedLight) {
        // farScale works in blocks, not squared blocks.
        double distance = Math.sqrt(this.f_114476_.m_114471_(mimic));
        boolean seeThrough = !mimic.m_20163_();

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, mimic.m_278726_(), 0.0F);
        poseStack.m_252781_(this.f_114476_.m_253208_());

        // 0.025 is the base nametag scale; at 32 blocks the name scale is 2, so s is 0.05.
        float s = 0.025f * farScale(distance, NAME_FULL_SIZE_BLOCKS, NAME_MAX_FAR_SCALE);
        // Negative x and y turn the text to face the camera and read upright.
        poseStack.m_85841_(-s, -s, s);
        Matrix4f matrix4f = poseStack.m_85850_().m_252922_();

        // Background opacity goes into the alpha byte, e.g. 0.25 gives 63, so 0x3F000000.
        int background = (int)(Minecraft.m_91087_().f_91066_.m_92141_(0.25F) * 255.0F) << 24;
        Font font = m_114481_();
        float nameX = -font.m_92852_(name) / 2.0F;
        // When not sneaking, a faint pass shows through walls, then an opaque normal pass follows;
        // a sneaking mimic gets only this one pass, with its background.
        font.m_272077_(name, nameX, 0, 0x20FFFFFF, false, matrix4f, buffer,
                seeThrough ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL, background, packedLight);
        if (seeThrough) {
            font.m_272077_(name, nameX, 0, 0xFFFFFFFF, false, matrix4f, buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        }

        // Matches the push above; an unbalanced stack would shift everything drawn afterwards.
        poseStack.m_85849_();
    }

    /** Draws the mimic's current speech line above its head, up to {@link #SPEECH_RANGE} blocks away. */
    private void renderSpeechBubble(PlayerMimic entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Component message = entity.getSpeech();
        if (message == null || message.getString().isEmpty()) return;

        double distance = this.f_114476_.m_114471_(entity);
        // Squared compare: 192 blocks is 36864.
        if (distance > SPEECH_RANGE * SPEECH_RANGE) return; // too far to be worth drawing at all

        double dist = Math.sqrt(distance);

        Font font = this.m_114481_();
        poseStack.m_85836_();
        // Nudge the bubble up with distance, same way the nametag grows, so it doesn't overlap the
        // far-scaled nametag.
        poseStack.m_85837_(0, entity.m_20206_() + 0.9 + 0.225 * (farScale(dist, NAME_FULL_SIZE_BLOCKS, NAME_MAX_FAR_SCALE) - 1), 0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        // Start at the nametag's own vanilla scale and grow with distance (see farScale).
        float s = 0.025f * farScale(dist, SPEECH_FULL_SIZE_BLOCKS, SPEECH_MAX_FAR_SCALE);
        poseStack.m_85841_(-s, -s, s);

        Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
        double opacity = Minecraft.m_91087_().f_91066_.m_92141_(0.25F);
        int background = (int)(opacity * 255.0) << 24;

        float x = -font.m_92852_(message) / 2.0F;
        // Only draw the see-through pass when the local player has line of sight to the speaker, so a
        // line from a mimic behind a wall doesn't show through it.
        LocalPlayer viewer = Minecraft.m_91087_().f_91074_;
        if (viewer != null && viewer.m_142582_(entity)) {
            font.m_272077_(message, x, 0.0F, 0x20FFFFFF, false, matrix4f, buffer,
                    Font.DisplayMode.SEE_THROUGH, background, packedLight);
        }
        // The opaque pass is always drawn; walls hide it normally.
        font.m_272077_(message, x, 0.0F, 0xFFFFFFFF, false, matrix4f, buffer,
                Font.DisplayMode.NORMAL, 0, packedLight);

        poseStack.m_85849_();
    }
}
