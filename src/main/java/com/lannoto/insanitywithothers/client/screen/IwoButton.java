package com.lannoto.insanitywithothers.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.client.event.MadnessVisualEffects;
import com.lannoto.insanitywithothers.core.AccessibilityConfig;
import com.lannoto.insanitywithothers.core.EffectToggles;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The mod's button. The face is a nine-sliced image in {@code buttons.png},
 * with one row per {@link Tone} and state (disabled, rest, hover). An
 * optional {@link Icon} is drawn next to the label, and at low sanity a
 * button sometimes glitches for a moment. Drop-in for Button via the
 * builder below; the look is chosen explicitly or by the label's
 * translation key.
 */
public class IwoButton extends Button
{
    // Button sheet: 200x20 faces, three rows per tone (disabled, rest,
    // hover), and the icon strip at v = ICON_V.
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("insanitywithothers", "textures/gui/buttons.png");

    /** Size of an icon in pixels. */
    private static final int ICON = 9;
    /** Row of the icon strip on buttons.png. */
    private static final int ICON_V = 242;

    /**
     * The plaque colours; each tone has its own rows of faces in the texture.
     */
    public enum Tone
    {
        /**
         * Declaration order is layout: the face row is (ordinal * 3 + state) * 20, so PLAIN uses v
         * 0-59, GOLD 60-119, RED 120-179 and GREEN 180-239. Reordering or inserting a tone shifts
         * every later tone onto the wrong faces.
         */
        PLAIN(0xFFFFFF), GOLD(0xFFF2D0), RED(0xFFE2DE), GREEN(0xE6F6D8);
        /** Label tint drawn on this tone's face. */
        final int text;
        /**
         * RGB only; the draw code ORs the alpha byte in, so keep the top byte zero.
         */
        Tone(int text) { this.text = text; }
    }

    /** The button marks - tiles taken from buttons.png. */
    public enum Icon
    {
        /**
         * Declaration order is the strip position: COIN starts at u 0 and TALK at u 70. Tiles are
         * 10 apart, but only ICON (9) pixels of each are drawn.
         */
        COIN, GIFT, FLAG, SCALE, CROSS, CHECK, BACK, TALK;
        /** Where this mark's 10px tile starts on the strip. */
        int u() { return ordinal() * 10; }
    }

    /**
     * A button's look: its tone and optional icon.
     */
    public record Look(Tone tone, @Nullable Icon icon)
    {
        public static final Look PLAIN = new Look(Tone.PLAIN, null);
        public static final Look MONEY = new Look(Tone.GOLD, Icon.COIN);    // pay and wages
        public static final Look GIFT = new Look(Tone.GREEN, Icon.GIFT);    // gifts
        public static final Look YES = new Look(Tone.GREEN, Icon.CHECK);    // accept / agree / take
        public static final Look GOOD = new Look(Tone.GREEN, null);         // confirms without the mark
        public static final Look NO = new Look(Tone.RED, Icon.CROSS);       // refuse / decline
        public static final Look DANGER = new Look(Tone.RED, null);         // destructive choices
        public static final Look BACK = new Look(Tone.PLAIN, Icon.BACK);
        public static final Look ORDERS = new Look(Tone.PLAIN, Icon.FLAG);
        public static final Look TRADE = new Look(Tone.PLAIN, Icon.SCALE);
        public static final Look TALK = new Look(Tone.PLAIN, Icon.TALK);
    }

    // Button looks by label KEY (never its words, which can be renamed) -
    // resolved once per label; anything not listed is plain.
    private static final java.util.Map<String, Look> BY_KEY = java.util.Map.ofEntries(
            java.util.Map.entry("gui.insanitywithothers.hire.wages", Look.MONEY),
            java.util.Map.entry("gui.insanitywithothers.hire.bonus", Look.MONEY),
            java.util.Map.entry("gui.insanitywithothers.hire.pay_days", Look.MONEY),
            java.util.Map.entry("gui.insanitywithothers.build_preview.commission", Look.YES),
            java.util.Map.entry("gui.insanitywithothers.gift_offer.take", Look.YES),
            java.util.Map.entry("gui.insanitywithothers.quest_journal_screen.1", Look.YES),
            java.util.Map.entry("gui.insanitywithothers.mimic_hire_screen.2", Look.NO),
            java.util.Map.entry("gui.insanitywithothers.quest_journal_screen.2", Look.NO),
            java.util.Map.entry("gui.insanitywithothers.gift_offer.throw", Look.NO),
            java.util.Map.entry("gui.insanitywithothers.teach.dismiss_all", Look.NO),
            java.util.Map.entry("gui.insanitywithothers.journal.abandon_sure", Look.DANGER),
            java.util.Map.entry("gui.insanitywithothers.wand_zone_screen.14", Look.DANGER),
            java.util.Map.entry("gui.insanitywithothers.mimic_menu_screen.0", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.bard.back", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.guard_spares.back", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.guard_targets.back", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.healer.back", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.level.back", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.mimic_gift_screen.1", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.mimic_hire_screen.3", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.mimic_trade_screen.1", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.teach.back", Look.BACK),
            java.util.Map.entry("gui.insanitywithothers.traits.back", Look.BACK));
    /** The explicit look, or null = resolve from the label's key. */
    private final @Nullable Look explicit;
    /**
     * The label component that look and plainLabel were last resolved for, compared by reference.
     */
    private @Nullable
    Component lookedAt;
    private Look look = Look.PLAIN;
    /**
     * Null while the tone is PLAIN; otherwise the label with its formatting codes stripped.
     */
    private @Nullable
    Component plainLabel;

    /** Starts a builder for an IwoButton. */
    public static Builder builder(Component message, OnPress onPress)
    {
        return new Builder(message, onPress);
    }

    /**
     * Only the explicit look is taken here. The key lookup waits for the first look() call, when
     * the label is first read.
     */
    protected IwoButton(Builder builder)
    {
        super(builder);
        this.explicit = builder.look;
    }

    /**
     * The current look - an explicit builder look, else derived from the
     * label's KEY (never its words, which translation can change), cached by
     * component identity so the hot path is one comparison.
     */
    public Look look()
    {
        Component message = this.m_6035_();
        // A reference check, so a new component re-resolves even if its text is unchanged. An
        // explicit look always wins, and a label that is not translatable is always plain.
        if (message != this.lookedAt)
        {
            this.lookedAt = message;
            this.look = this.explicit != null ? this.explicit
                    : message.m_214077_() instanceof TranslatableContents translatable
                    ? BY_KEY.getOrDefault(translatable.m_237508_(), Look.PLAIN) : Look.PLAIN;
            // Coloured tones draw the label as plain text stripped of its
            // formatting. Plain buttons keep the ORIGINAL component.
            this.plainLabel = this.look.tone() == Tone.PLAIN ? null
                    : Component.m_237113_(ChatFormatting.m_126649_(message.getString()));
        }
        return this.look;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        // Must run before the label is chosen below, because it refreshes plainLabel for the
        // current label.
        Look look = this.look();
        boolean mad = Glitch.on(this);
        // A visible glitch forces the red face.
        Tone tone = mad && !Glitch.calm ? Tone.RED : look.tone();
        // State row offset: 0 disabled, 1 rest, 2 hover. An inactive button never shows hover. For
        // example, GREEN hover reads v = (3 * 3 + 2) * 20 = 220.
        int state = !this.f_93623_ ? 0 : this.m_198029_() ? 2 : 1;
        // Pushed here and popped at the end, so the jitter shift applies to the face, mark and
        // text together and does not leak into later widgets.
        graphics.m_280168_().m_85836_();
        if (mad && !Glitch.calm)
            graphics.m_280168_().m_252880_(Glitch.dx, Glitch.dy, 0.0F);

        graphics.m_280246_(1.0F, 1.0F, 1.0F, this.f_93625_);
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();

        // Nine-sliced face: one 200x20 row per tone and state.
        graphics.m_280027_(TEXTURE, this.m_252754_(), this.m_252907_(),
                this.m_5711_(), this.m_93694_(), 20, 4,
                200, 20, 0, (tone.ordinal() * 3 + state) * 20);

        // plainLabel is non-null whenever this branch reads it: tone is non-PLAIN only through
        // look(), or when a glitch is shown, and then the glitch text is used instead.
        Component label = mad ? Glitch.text : tone == Tone.PLAIN ? this.m_6035_() : this.plainLabel;
        // Disabled and plain buttons use the vanilla text colour; glitching
        // and coloured buttons use their own tint.
        int rgb = !this.f_93623_ ? this.getFGColor() : mad ? 0xFFD8D8 : tone == Tone.PLAIN ? this.getFGColor() : tone.text;
        // Scales the button alpha into the top byte of the text colour.
        int colour = rgb | Mth.m_14167_(this.f_93625_ * 255.0F) << 24;
        Font font = Minecraft.m_91087_().f_91062_;
        // A glitching button drops its mark.
        Icon icon = mad ? null : look.icon();
        int top = this.m_252907_(), bottom = this.m_252907_() + this.m_93694_();
        // The mark is only drawn on buttons at least 40px wide. Narrower buttons take the plain
        // path below.
        if (icon != null && this.m_5711_() >= 40)
        {
            // Centres the 9px mark vertically. With a height of 20: (20 - 9) / 2 = 5px from the
            // top.
            int iy = top + (this.m_93694_() - ICON) / 2;
            int total = ICON + 3 + font.m_92852_(label);
            // Greys the mark on inactive buttons. Each branch resets the tint to white before
            // drawing text, so the grey never reaches the label.
            if (!this.f_93623_)
                graphics.m_280246_(0.55F, 0.55F, 0.55F, this.f_93625_);
            // Keeps 4px clear on each side. On a 100px button the group fits when the mark, 3px
            // gap and text total 92 or less.
            if (total <= this.m_5711_() - 8)
            {
                // Fits: mark + word laid out as one group, centred.
                int ix = this.m_252754_() + (this.m_5711_() - total) / 2;
                graphics.m_280218_(TEXTURE, ix, iy, icon.u(), ICON_V, ICON, ICON);
                graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
                // Centres the 9px text line with a 1px downward nudge. For top 0 and bottom 20
                // this gives y = 6.
                graphics.m_280430_(font, label, ix + ICON + 3, (top + bottom - 9) / 2 + 1, colour);
            }
            else
            {
                // Too narrow: the mark pins to the rim, the word takes the REST
                // (scrolling if longer).
                graphics.m_280218_(TEXTURE, this.m_252754_() + 4, iy, icon.u(), ICON_V, ICON, ICON);
                graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
                m_280138_(graphics, font, label, this.m_252754_() + 4 + ICON + 2, top, this.m_252754_() + this.m_5711_() - 2, bottom, colour);
            }
        }
        else
        {
            graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            m_280138_(graphics, font, label, this.m_252754_() + 2, top, this.m_252754_() + this.m_5711_() - 2, bottom, colour);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Builder for an IwoButton. {@link #look} is the one addition; every
     * setter returns this builder, and the vanilla setters are overridden to
     * route through the typed ones so chains keep working either way.
     */
    public static final class Builder extends Button.Builder
    {
        private @Nullable
        Look look;

        Builder(Component message, OnPress onPress)
        {
            super(message, onPress);
        }

        /** The look the builder produces; {@code IwoButton.builder(...).look(Look.X)} */
        public Builder look(Look look)
        {
            this.look = look;
            return this;
        }

        public Builder pos(int x, int y)
        {
            // Must call super, not this. The vanilla overrides below call these typed setters, so
            // this.m_252794_ would recurse forever.
            super.m_252794_(x, y);
            return this;
        }

        public Builder width(int width)
        {
            super.m_252780_(width);
            return this;
        }

        public Builder size(int width, int height)
        {
            super.m_253046_(width, height);
            return this;
        }

        public Builder bounds(int x, int y, int width, int height)
        {
            super.m_252987_(x, y, width, height);
            return this;
        }

        public Builder tooltip(@Nullable Tooltip tooltip)
        {
            super.m_257505_(tooltip);
            return this;
        }

        public Builder createNarration(CreateNarration narration)
        {
            super.m_252778_(narration);
            return this;
        }

        public IwoButton build()
        {
            return new IwoButton(this);
        }

        /** Keeps the Button.Builder contract, delegating to the typed build(). */
        @Override
        public Button m_253136_()
        {
            return build();
        }

        // Vanilla setters delegate to the typed ones above.
        @Override public Button.Builder m_252778_(CreateNarration narration) { return createNarration(narration); }
        @Override public Button.Builder m_257505_(@Nullable Tooltip tooltip) { return tooltip(tooltip); }
        @Override public Button.Builder m_252987_(int x, int y, int width, int height) { return bounds(x, y, width, height); }
        @Override public Button.Builder m_253046_(int width, int height) { return size(width, height); }
        @Override public Button.Builder m_252780_(int width) { return width(width); }
        @Override public Button.Builder m_252794_(int x, int y) { return pos(x, y); }
    }

    /**
     * The low-sanity button glitch: now and then one visible button turns
     * red for a moment, jitters by a pixel, and shows its label with a few
     * letters obfuscated or one of the glitch lines instead. Reduced
     * flashing keeps it still and always uses a readable line.
     */
    static final class Glitch
    {
        /**
         * All state is static, so at most one button glitches at a time across every screen.
         */
        private static final Random RANDOM = new Random();
        /** Number of replacement glitch lines. */
        private static final int WORDS = 8;
        /** Below this sanity buttons can start to glitch; lower sanity makes it more likely. */
        private static final float BELOW = 40.0F;

        /**
         * The button currently glitching, or null when none is.
         */
        private static @Nullable IwoButton who;
        /**
         * All three are in milliseconds on the Util clock. until ends the current glitch, nextRoll
         * is when the next chance roll may happen, and nextJitter is the next pixel shift.
         */
        private static long until, nextRoll, nextJitter;
        /**
         * Set when a roll succeeded and no button has taken the glitch yet.
         */
        private static boolean armed;
        static boolean calm;
        static Component text = Component.m_237119_();
        /**
         * Each offset is in the range -1..1.
         */
        static int dx, dy;

        private Glitch()
        {
        }

        /** Arms a glitch so the next visible button drawn may take it. */
        static void force()
        {
            armed = true;
            // Pushes the next roll a second out, so a roll in the same instant cannot clear the
            // forced arm.
            nextRoll = Util.m_137550_() + 1000;
        }

        static boolean on(IwoButton button)
        {
            long now = Util.m_137550_();
            if (who != null)
            {
                // The else pairs with the inner if. While a glitch runs, other buttons draw
                // normally and only the owner gets true.
                if (now < until)
                    if (who != button) return false;
                    else
                    {
                        // The offset changes at most every 70 ms, not every frame. nextJitter = 0
                        // at the start makes the first frame shift immediately.
                        if (!calm && now >= nextJitter)
                        {
                            dx = RANDOM.nextInt(3) - 1;
                            dy = RANDOM.nextInt(3) - 1;
                            nextJitter = now + 70;
                        }
                        return true;
                    }
                who = null;
            }
            // At most one roll per second, shared by all buttons.
            if (now >= nextRoll)
            {
                nextRoll = now + 1000;
                armed = roll();
            }
            // Each eligible button drawn while armed has a 1 in 4 chance, so a screen of several
            // buttons usually hands the glitch to one of the first few drawn.
            if (armed && button.f_93624_ && RANDOM.nextInt(4) == 0)
            {
                armed = false;
                who = button;
                // Lasts 250 to 599 ms.
                until = now + 250 + RANDOM.nextInt(350);
                nextJitter = 0;
                calm = AccessibilityConfig.reducedFlashing();
                // Reduced flashing always gets a readable line. Otherwise it is a 50/50 choice
                // between a line (keys .0 to .7) and a scramble.
                text = calm || RANDOM.nextBoolean()
                        ? Component.m_237115_("gui.insanitywithothers.button_glitch." + RANDOM.nextInt(WORDS))
                        : scramble(button);
                // This recursion runs once: who is now set and until is at least 250 ms ahead, so
                // the inner call takes the active branch and returns true.
                return on(button);
            }
            return false;
        }

        private static boolean roll()
        {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return false;
            if (!EffectToggles.on(EffectToggles.Effect.BUTTON_GLITCH)) return false;
            if (MadnessVisualEffects.visualsSuppressedFor(mc.f_91074_)) return false;
            // Sanity with any debug override applied.
            float sanity = MadnessVisualEffects.debugApply(ClientSanityData.getSanity());
            if (sanity >= BELOW) return false;
            // ~8% per roll at the threshold, ~33% at zero sanity.
            float chance = 0.08F + (BELOW - sanity) / BELOW * 0.25F;
            return RANDOM.nextFloat() < chance;
        }

        /**
         * Obfuscates a run of two or three characters in the label; labels
         * shorter than three characters get a glitch line instead.
         */
        private static Component scramble(IwoButton button)
        {
            String plain = ChatFormatting.m_126649_(button.m_6035_().getString());
            if (plain == null || plain.length() < 3)
                return Component.m_237115_("gui.insanitywithothers.button_glitch." + RANDOM.nextInt(WORDS));
            // from is at most length - 2, so the run is always at least two characters. For
            // "Back", from = 2 with a run of 3 is clamped to "ck".
            int from = RANDOM.nextInt(plain.length() - 1);
            int to = Math.min(plain.length(), from + 2 + RANDOM.nextInt(2));
            // The result is built from the stripped text, so a scrambled label loses its original
            // styling.
            MutableComponent out = Component.m_237113_(plain.substring(0, from));
            out.m_7220_(Component.m_237113_(plain.substring(from, to)).m_130940_(ChatFormatting.OBFUSCATED));
            out.m_7220_(Component.m_237113_(plain.substring(to)));
            return out;
        }
    }
}
