/*
 * Sets up the one Forge SimpleChannel that all of the mod's packets travel on, and binds each
 * message class to a numeric id along with its encoder, decoder and handler. The id comes from a
 * shared counter that rises by one with each registerMessage call, so the order of the calls in
 * register is the wire format: both sides must run the same register, in the same order, before
 * any message is sent or received. Registration gives no direction, so each handler decides which
 * side it acts on, as the client-only and sender checks in the packet classes show.
 */
package com.lannoto.insanitywithothers.common.Network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class SanityNetwork {

    /**
     * Sent to the peer during the handshake and compared by both predicates below; a peer that
     * reports any other string, such as "2", fails all three checks and is rejected.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Both predicates accept the same three cases: the exact version, ABSENT when the other side
     * lacks this channel entirely, and ACCEPTVANILLA for a vanilla peer. The last two let a modded
     * client join a server without the mod, and the other way round, so code that sends on this
     * channel cannot assume the peer will read it.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("insanitywithothers", "main"),
            () -> PROTOCOL_VERSION,
            // Clientseitig akzeptieren (oder gleichheitsbasiert)
            v -> PROTOCOL_VERSION.equals(v) || NetworkRegistry.ABSENT.equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v),
            // Serverseitig genauso akzeptieren
            v -> PROTOCOL_VERSION.equals(v) || NetworkRegistry.ABSENT.equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v)
    );

    /**
     * Next free discriminator; it starts at 0 and is read and bumped only inside register. It is
     * static and never reset, so after one run it stands at 61, one for each of the 61 messages
     * registered below.
     */
    private static int packetId = 0;

    /**
     * Must run before any of these messages is sent, because a class that has not been registered
     * has no id. Each call below takes one id in source order, so a new message belongs at the
     * end. Inserting one higher up shifts the ids of every later message, and peers with different
     * register orders would then decode each other's packets as the wrong type.
     */
    public static void register() {

        // Gets id 0. This message and the next use a static decode method, while all later ones
        // decode through a constructor that takes the FriendlyByteBuf; both shapes fit the same
        // decoder parameter.
        CHANNEL.registerMessage(
                packetId++,
                SanitySyncPacket.class,
                SanitySyncPacket::encode,
                SanitySyncPacket::decode,
                SanitySyncPacket::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                PlayerMimicSkinPacket.class,
                PlayerMimicSkinPacket::encode,
                PlayerMimicSkinPacket::decode,
                PlayerMimicSkinPacket::handle
        );
        // Request and Response take ids 2 and 3. Here encode is an instance method, and the
        // reference turns it into a function of the message and the buffer, the same shape as the
        // static encode of the first two.
        CHANNEL.registerMessage(
                packetId++,
                FactionInfoPackets.Request.class,
                FactionInfoPackets.Request::encode,
                FactionInfoPackets.Request::new,
                FactionInfoPackets.Request::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                FactionInfoPackets.Response.class,
                FactionInfoPackets.Response::encode,
                FactionInfoPackets.Response::new,
                FactionInfoPackets.Response::handle
        );
        // --- Commander menu ---
        CHANNEL.registerMessage(
                packetId++,
                MimicMenuPackets.OpenMenu.class,
                MimicMenuPackets.OpenMenu::encode,
                MimicMenuPackets.OpenMenu::new,
                MimicMenuPackets.OpenMenu::handle
        );
        // OpenMenu took id 4 above, so DoAction is 5.
        CHANNEL.registerMessage(
                packetId++,
                MimicMenuPackets.DoAction.class,
                MimicMenuPackets.DoAction::encode,
                MimicMenuPackets.DoAction::new,
                MimicMenuPackets.DoAction::handle
        );

        // Quests / Journal
        CHANNEL.registerMessage(
                packetId++,
                QuestPackets.RequestJournal.class,
                QuestPackets.RequestJournal::encode,
                QuestPackets.RequestJournal::new,
                QuestPackets.RequestJournal::handle
        );
        // The journal group runs from RequestJournal at 6 through JournalData at 7 to QuestAction
        // at 8.
        CHANNEL.registerMessage(
                packetId++,
                QuestPackets.JournalData.class,
                QuestPackets.JournalData::encode,
                QuestPackets.JournalData::new,
                QuestPackets.JournalData::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                QuestPackets.QuestAction.class,
                QuestPackets.QuestAction::encode,
                QuestPackets.QuestAction::new,
                QuestPackets.QuestAction::handle
        );
        // Observation Wand / Zones
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.RequestOpen.class,
                WandZonePackets.RequestOpen::encode,
                WandZonePackets.RequestOpen::new,
                WandZonePackets.RequestOpen::handle
        );
        // This wand zone block covers ids 9 to 16, from RequestOpen to SetFilterBlocks. Other
        // WandZonePackets messages are registered in later groups, and each keeps the id of its
        // place in the list.
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.OpenEditor.class,
                WandZonePackets.OpenEditor::encode,
                WandZonePackets.OpenEditor::new,
                WandZonePackets.OpenEditor::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.Adjust.class,
                WandZonePackets.Adjust::encode,
                WandZonePackets.Adjust::new,
                WandZonePackets.Adjust::handle
        );

        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.AssignWorker.class,
                WandZonePackets.AssignWorker::encode,
                WandZonePackets.AssignWorker::new,
                WandZonePackets.AssignWorker::handle
        );

        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.ToggleFilterBlock.class,
                WandZonePackets.ToggleFilterBlock::encode,
                WandZonePackets.ToggleFilterBlock::new,
                WandZonePackets.ToggleFilterBlock::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.ToggleFilterMode.class,
                WandZonePackets.ToggleFilterMode::encode,
                WandZonePackets.ToggleFilterMode::new,
                WandZonePackets.ToggleFilterMode::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.ClearFilter.class,
                WandZonePackets.ClearFilter::encode,
                WandZonePackets.ClearFilter::new,
                WandZonePackets.ClearFilter::handle
        );
        // SetFilterBlocks is id 16, the last of this block; the squad group that follows starts at
        // 17.
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.SetFilterBlocks.class,
                WandZonePackets.SetFilterBlocks::encode,
                WandZonePackets.SetFilterBlocks::new,
                WandZonePackets.SetFilterBlocks::handle
        );

        // --- K.I. squad orders ---
        CHANNEL.registerMessage(
                packetId++,
                SquadPackets.Request.class,
                SquadPackets.Request::encode,
                SquadPackets.Request::new,
                SquadPackets.Request::handle
        );
        // Squad orders take ids 17 to 21, with Request first and Roster last.
        CHANNEL.registerMessage(
                packetId++,
                SquadPackets.SetTactic.class,
                SquadPackets.SetTactic::encode,
                SquadPackets.SetTactic::new,
                SquadPackets.SetTactic::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                SquadPackets.SetClass.class,
                SquadPackets.SetClass::encode,
                SquadPackets.SetClass::new,
                SquadPackets.SetClass::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                SquadPackets.Fallen.class,
                SquadPackets.Fallen::encode,
                SquadPackets.Fallen::new,
                SquadPackets.Fallen::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                SquadPackets.Roster.class,
                SquadPackets.Roster::encode,
                SquadPackets.Roster::new,
                SquadPackets.Roster::handle
        );

        // --- Wand modes ---
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.SetMode.class,
                WandZonePackets.SetMode::encode,
                WandZonePackets.SetMode::new,
                WandZonePackets.SetMode::handle
        );
        // SetMode, ToggleTorches and SetWorkshop belong to WandZonePackets but get ids 22 to 24
        // from where they are listed, not from their class.
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.ToggleTorches.class,
                WandZonePackets.ToggleTorches::encode,
                WandZonePackets.ToggleTorches::new,
                WandZonePackets.ToggleTorches::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.SetWorkshop.class,
                WandZonePackets.SetWorkshop::encode,
                WandZonePackets.SetWorkshop::new,
                WandZonePackets.SetWorkshop::handle
        );

        // --- Build structures ---
        CHANNEL.registerMessage(
                packetId++,
                BuildPreviewPackets.Request.class,
                BuildPreviewPackets.Request::encode,
                BuildPreviewPackets.Request::new,
                BuildPreviewPackets.Request::handle
        );
        // Build previews: Request is 25, Commission 26 and Preview 27.
        CHANNEL.registerMessage(
                packetId++,
                BuildPreviewPackets.Commission.class,
                BuildPreviewPackets.Commission::encode,
                BuildPreviewPackets.Commission::new,
                BuildPreviewPackets.Commission::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                BuildPreviewPackets.Preview.class,
                BuildPreviewPackets.Preview::encode,
                BuildPreviewPackets.Preview::new,
                BuildPreviewPackets.Preview::handle
        );

        // --- Guards ---
        CHANNEL.registerMessage(
                packetId++,
                GuardOrderPackets.OpenOrders.class,
                GuardOrderPackets.OpenOrders::encode,
                GuardOrderPackets.OpenOrders::new,
                GuardOrderPackets.OpenOrders::handle
        );
        // Guard orders take ids 28 to 32, from OpenOrders to SetOrder.
        CHANNEL.registerMessage(
                packetId++,
                GuardOrderPackets.RequestOrders.class,
                GuardOrderPackets.RequestOrders::encode,
                GuardOrderPackets.RequestOrders::new,
                GuardOrderPackets.RequestOrders::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                GuardOrderPackets.ToggleSpare.class,
                GuardOrderPackets.ToggleSpare::encode,
                GuardOrderPackets.ToggleSpare::new,
                GuardOrderPackets.ToggleSpare::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                GuardOrderPackets.ToggleHit.class,
                GuardOrderPackets.ToggleHit::encode,
                GuardOrderPackets.ToggleHit::new,
                GuardOrderPackets.ToggleHit::handle
        );
        CHANNEL.registerMessage(
                packetId++,
                GuardOrderPackets.SetOrder.class,
                GuardOrderPackets.SetOrder::encode,
                GuardOrderPackets.SetOrder::new,
                GuardOrderPackets.SetOrder::handle
        );

        // OrderWorker is id 33 even though it belongs to WandZonePackets. Moving it up beside
        // AssignWorker at 12 would change the wire id of every message between the two places.
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.OrderWorker.class,
                WandZonePackets.OrderWorker::encode,
                WandZonePackets.OrderWorker::new,
                WandZonePackets.OrderWorker::handle
        );

        // ToggleNightShift is 34 and RecallWorker is 35.
        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.ToggleNightShift.class,
                WandZonePackets.ToggleNightShift::encode,
                WandZonePackets.ToggleNightShift::new,
                WandZonePackets.ToggleNightShift::handle
        );

        CHANNEL.registerMessage(
                packetId++,
                WandZonePackets.RecallWorker.class,
                WandZonePackets.RecallWorker::encode,
                WandZonePackets.RecallWorker::new,
                WandZonePackets.RecallWorker::handle
        );

        // Haul messages take 36 to 38. The one-line form used from here on registers exactly like
        // the longer calls above.
        CHANNEL.registerMessage(
                packetId++,
                HaulPackets.Request.class,
                HaulPackets.Request::encode,
                HaulPackets.Request::new,
                HaulPackets.Request::handle
        );
        CHANNEL.registerMessage(packetId++, HaulPackets.Open.class, HaulPackets.Open::encode, HaulPackets.Open::new, HaulPackets.Open::handle);
        CHANNEL.registerMessage(packetId++, HaulPackets.Toggle.class, HaulPackets.Toggle::encode, HaulPackets.Toggle::new, HaulPackets.Toggle::handle);

        // Demand Open and Choice are 39 and 40.
        CHANNEL.registerMessage(packetId++, DemandPackets.Open.class, DemandPackets.Open::encode, DemandPackets.Open::new, DemandPackets.Open::handle);
        CHANNEL.registerMessage(packetId++, DemandPackets.Choice.class, DemandPackets.Choice::encode, DemandPackets.Choice::new, DemandPackets.Choice::handle);

        // ---- Kit specialties ----
        CHANNEL.registerMessage(packetId++, KitPackets.Ask.class,    KitPackets.Ask::encode,    KitPackets.Ask::new,    KitPackets.Ask::handle);
        // Kit messages run from Ask at 41 to AskLevel at 44.
        CHANNEL.registerMessage(packetId++, KitPackets.Show.class,   KitPackets.Show::encode,   KitPackets.Show::new,   KitPackets.Show::handle);
        CHANNEL.registerMessage(packetId++, KitPackets.Swap.class,   KitPackets.Swap::encode,   KitPackets.Swap::new,   KitPackets.Swap::handle);
        CHANNEL.registerMessage(packetId++, KitPackets.AskLevel.class,    KitPackets.AskLevel::encode,    KitPackets.AskLevel::new,    KitPackets.AskLevel::handle);
        // Ask at 45 and Reply at 46 form the scout round trip: the server answers an Ask with a
        // Reply to the same player.
        CHANNEL.registerMessage(packetId++, ScoutPackets.Ask.class,   ScoutPackets.Ask::encode,   ScoutPackets.Ask::new,   ScoutPackets.Ask::handle);
        CHANNEL.registerMessage(packetId++, ScoutPackets.Reply.class, ScoutPackets.Reply::encode, ScoutPackets.Reply::new, ScoutPackets.Reply::handle);

        // Taste Open is 47 and Set is 48.
        CHANNEL.registerMessage(packetId++, TastePackets.Open.class, TastePackets.Open::encode, TastePackets.Open::new, TastePackets.Open::handle);
        CHANNEL.registerMessage(packetId++, TastePackets.Set.class,  TastePackets.Set::encode,  TastePackets.Set::new,  TastePackets.Set::handle);

        // ---- Healer specialty ----
        CHANNEL.registerMessage(packetId++, HealerPackets.Ask.class,  HealerPackets.Ask::encode,  HealerPackets.Ask::new,  HealerPackets.Ask::handle);
        // Healer Ask took 49, so Open is 50 and Raise is 51.
        CHANNEL.registerMessage(packetId++, HealerPackets.Open.class, HealerPackets.Open::encode, HealerPackets.Open::new, HealerPackets.Open::handle);
        CHANNEL.registerMessage(packetId++, HealerPackets.Raise.class,   HealerPackets.Raise::encode,   HealerPackets.Raise::new,   HealerPackets.Raise::handle);

        // ---- Bard specialty ----
        CHANNEL.registerMessage(packetId++, BardPackets.Ask.class,  BardPackets.Ask::encode,  BardPackets.Ask::new,  BardPackets.Ask::handle);
        // Bard messages hold 52 to 54, and trait messages hold 55 to 57.
        CHANNEL.registerMessage(packetId++, BardPackets.Open.class, BardPackets.Open::encode, BardPackets.Open::new, BardPackets.Open::handle);
        CHANNEL.registerMessage(packetId++, BardPackets.Set.class,  BardPackets.Set::encode,  BardPackets.Set::new,  BardPackets.Set::handle);

        // ---- Traits ----
        CHANNEL.registerMessage(packetId++, TraitPackets.Ask.class,  TraitPackets.Ask::encode,  TraitPackets.Ask::new,  TraitPackets.Ask::handle);
        CHANNEL.registerMessage(packetId++, TraitPackets.Open.class, TraitPackets.Open::encode, TraitPackets.Open::new, TraitPackets.Open::handle);
        CHANNEL.registerMessage(packetId++, TraitPackets.Set.class,  TraitPackets.Set::encode,  TraitPackets.Set::new,  TraitPackets.Set::handle);

        // ---- Classes ----
        CHANNEL.registerMessage(packetId++, ClassPackets.Ask.class,   ClassPackets.Ask::encode,   ClassPackets.Ask::new,   ClassPackets.Ask::handle);
        // Class Ask took 58, so Open is 59.
        CHANNEL.registerMessage(packetId++, ClassPackets.Open.class,  ClassPackets.Open::encode,  ClassPackets.Open::new,  ClassPackets.Open::handle);
        // Enrol is the last message, at id 60; a message added after it leaves every earlier id
        // unchanged.
        CHANNEL.registerMessage(packetId++, ClassPackets.Enrol.class, ClassPackets.Enrol::encode, ClassPackets.Enrol::new, ClassPackets.Enrol::handle);
    }
}
