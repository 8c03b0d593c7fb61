package com.lannoto.insanitywithothers.client.net;

import com.lannoto.insanitywithothers.client.renderer.PlayerMimicRenderer;
import com.lannoto.insanitywithothers.client.screen.GatherFilterScreen;
import com.lannoto.insanitywithothers.client.screen.GuardOrdersScreen;
import com.lannoto.insanitywithothers.client.screen.GuardSparesScreen;
import com.lannoto.insanitywithothers.client.screen.GuardTargetsScreen;
import com.lannoto.insanitywithothers.client.screen.LoyaltyScreen;
import com.lannoto.insanitywithothers.client.screen.MimicHireScreen;
import com.lannoto.insanitywithothers.client.screen.MimicKitScreen;
import com.lannoto.insanitywithothers.client.screen.MimicLevelScreen;
import com.lannoto.insanitywithothers.client.screen.MimicMenuScreen;
import com.lannoto.insanitywithothers.client.screen.MimicTradeScreen;
import com.lannoto.insanitywithothers.client.screen.MimicTraitsScreen;
import com.lannoto.insanitywithothers.client.screen.PatrolRouteScreen;
import com.lannoto.insanitywithothers.client.screen.TastePickerScreen;
import com.lannoto.insanitywithothers.client.screen.WandHubScreen;
import com.lannoto.insanitywithothers.client.screen.WandZoneScreen;
import com.lannoto.insanitywithothers.client.screen.WorkshopScreen;
import com.lannoto.insanitywithothers.common.Network.GuardOrderPackets;
import com.lannoto.insanitywithothers.common.Network.KitPackets;
import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.PlayerMimicSkinPacket;
import com.lannoto.insanitywithothers.common.Network.TastePackets;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;

/**
 * Client-side handlers for packets that update entities or open/refresh screens.
 */
public final class ClientPacketBridge {

    /**
     * Static handlers only; never instantiated.
     */
    private ClientPacketBridge() {}

    /** Adopt server-resolved display info (and the real skin) onto the clone. */
    public static void applySkin(PlayerMimicSkinPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // With no client level there is no entity to update, so the packet is dropped.
        if (mc.f_91073_ == null) return;
        Entity e = mc.f_91073_.m_6815_(pkt.entityId());
        // If the id is unknown or belongs to a non-mimic entity, the whole packet is ignored.
        if (!(e instanceof PlayerMimic mimic)) return;
        mimic.setProfileUUID(pkt.profileUUID());
        mimic.setProfileName(pkt.profileName());
        // An empty texture value leaves the mimic's current texture in place.
        if (!pkt.textureValue().isEmpty()) {
            mimic.setProfileTexture(pkt.textureValue());
        }
        mimic.setSlim(pkt.slim());
        // The renderer cache is keyed by the profile UUID when one is sent, otherwise by the
        // mimic's own m_20148_() id.
        if (!pkt.profileUUID().isEmpty()) {
            // A malformed profile UUID leaves the cache as is; the profile fields above are
            // already set.
            try {
                PlayerMimicRenderer.clearCache(UUID.fromString(pkt.profileUUID()));
            } catch (IllegalArgumentException ignored) {
            }
        } else {
            PlayerMimicRenderer.clearCache(mimic.m_20148_());
        }
    }

    /** Open a fresh taste picker, or live-update an already-open one. */
    public static void openOrUpdateTastePicker(TastePackets.Open pkt) {
        Minecraft mc = Minecraft.m_91087_();
        Screen current = mc.f_91080_;
        // An open picker is updated in place rather than replaced.
        if (current instanceof TastePickerScreen picker) {
            picker.update(pkt);
        } else {
            mc.m_91152_(new TastePickerScreen(pkt));
        }
    }

    /** Open a fresh mimic menu, or refresh an already-open one — but stay shut on a refresh-only packet. */
    public static void openOrRefreshMimicMenu(MimicMenuPackets.OpenMenu pkt) {
        // Check order matters. The sub-screens come first, then the main menu, and refreshOnly
        // only stops an open from some other screen.
        Screen current = Minecraft.m_91087_().f_91080_;
        // Open sub-screens are rebuilt in place, even for a refresh-only packet.
        if (current instanceof LoyaltyScreen) Minecraft.m_91087_().m_91152_(new LoyaltyScreen(pkt));
        else if (current instanceof MimicHireScreen) Minecraft.m_91087_().m_91152_(new MimicHireScreen(pkt));
        else if (current instanceof MimicTradeScreen) Minecraft.m_91087_().m_91152_(new MimicTradeScreen(pkt));
        else if (current instanceof MimicMenuScreen) MimicMenuScreen.open(pkt);
        // A refresh-only packet must not pop the main menu when it isn't open.
        else if (pkt.refreshOnly) return;
        else MimicMenuScreen.open(pkt);
    }

    /** Open a fresh guard orders screen, or live-update an already-open one. */
    public static void openOrRefreshGuardOrders(GuardOrderPackets.OpenOrders pkt) {
        Screen current = Minecraft.m_91087_().f_91080_;
        // Only the spares and targets screens update in place. Any other screen, including the
        // orders screen itself, goes through GuardOrdersScreen.open.
        if (current instanceof GuardSparesScreen s) s.update(pkt);
        else if (current instanceof GuardTargetsScreen g) g.update(pkt);
        else GuardOrdersScreen.open(pkt);
    }

    /** Live-update whichever wand page is open, else open the HUB. */
    public static void openOrRefreshWandPage(WandZonePackets.OpenEditor pkt) {
        Screen current = Minecraft.m_91087_().f_91080_;
        // Gather filter and workshop keep their instance. Patrol and zone pages are reopened
        // through open(). Any other screen, or none, lands on the hub.
        if (current instanceof GatherFilterScreen g) { g.update(pkt); return; }
        if (current instanceof WorkshopScreen w) { w.update(pkt); return; }
        if (current instanceof PatrolRouteScreen) { PatrolRouteScreen.open(pkt); return; }
        if (current instanceof WandZoneScreen) { WandZoneScreen.open(pkt); return; }
        WandHubScreen.open(pkt);
    }

    /** Route the kit view by monocle tier and origin to the level, traits or kit screen. */
    public static void openKitShow(KitPackets.Show pkt) {
        // The monocle tier wins over origin. For example, monocle 2 with fromRoster true opens the
        // traits screen, not the level screen.
        if (pkt.monocle >= 3) {
            MimicLevelScreen.open(pkt);
        } else if (pkt.monocle > 0) {
            Minecraft.m_91087_().m_91152_(new MimicTraitsScreen(pkt, null));
        } else if (pkt.fromRoster) {
            MimicLevelScreen.open(pkt);
        } else {
            MimicKitScreen.open(pkt);
        }
    }
}
