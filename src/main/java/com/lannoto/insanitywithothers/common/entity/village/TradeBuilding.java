package com.lannoto.insanitywithothers.common.entity.village;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

/**
 * Maps a mimic's trade role to the buildings it works in — a Market brings
 * a Merchant, a Smithy a Blacksmith, and so on. Each trade also records
 * whether working it stops the mimic's other roaming work.
 *
 * @see VillagePlan.Plot
 */
public enum TradeBuilding {

    /** Smithy — the blacksmith. */
    BLACKSMITH(true, MimicRole.BLACKSMITH, BuildingType.SMITHY),
    /** Smithy — the crafter. */
    ARTISAN(true, MimicRole.CRAFTER, BuildingType.SMITHY),
    /** Alchemist. */
    HEALER(true, MimicRole.HEALER, BuildingType.ALCHEMIST),
    /** Library / portal hall. */
    SCHOLAR(true, MimicRole.SCHOLAR, BuildingType.LIBRARY, BuildingType.PORTAL_HALL),
    /** Bakery / restaurant / tavern. */
    COOK(true, MimicRole.COOK, BuildingType.BAKERY, BuildingType.RESTAURANT, BuildingType.TAVERN),
    /** Restaurant, else the tavern. */
    WAITER(true, MimicRole.WAITER, BuildingType.RESTAURANT, BuildingType.TAVERN),
    /** Stables. */
    STABLES(true, MimicRole.STABLE_MASTER, BuildingType.STABLES),

    // ── trades that don't stop the mimic's other work ───────────────────
    /** Hunter's Lodge. */
    HUNTER(false, MimicRole.HUNTER, BuildingType.HUNTERS_LODGE),
    /** Market. */
    MERCHANT(false, MimicRole.MERCHANT, BuildingType.MARKET),
    /** Farm. */
    FARMER(false, MimicRole.FARMER, BuildingType.FARM_PLOT),
    /** Sawmill. */
    LUMBERJACK(false, MimicRole.LUMBERJACK, BuildingType.SAWMILL),
    /** Fishing port. */
    FISHER(false, MimicRole.FISHER, BuildingType.FISHING_PORT),
    /** Florist. */
    FLORIST(false, MimicRole.FLORIST, BuildingType.FLORIST),
    /** Tavern — the bard. */
    BARD(false, MimicRole.BARD, BuildingType.TAVERN);

    private final boolean stopsWork;
    private final MimicRole role;
    private final BuildingType[] wanted;

    /**
     * Every constant passes at least one building type, so wanted[0] always exists for missingIn.
     */
    TradeBuilding(boolean stopsWork, MimicRole role, BuildingType... wanted) {
        this.stopsWork = stopsWork;
        this.role = role;
        this.wanted = wanted;
    }

    /** Does working here stop the mimic's other roaming jobs? */
    public boolean stopsWork() { return stopsWork; }

    /** The mimic role that works this shop. */
    public MimicRole role() { return role; }

    /** Every building type this role tends (any one suffices). */
    public BuildingType[] wanted() { return wanted; }

    /** The trade-building role for {@code role}, or null if it isn't a
     *  shop-tender. */
    public static TradeBuilding forRole(MimicRole role) {
        if (role == null) return null;
        // The first constant in declaration order with that role wins; each role appears once now,
        // so a repeated role would shadow later constants.
        for (TradeBuilding t : values()) {
            if (t.role == role) return t;
        }
        return null;
    }

    /** The trade-building role {@code npc} works, or null if it's not a
     *  shop-tender. Convenience over {@link #forRole}. */
    public static TradeBuilding of(PlayerMimic npc) {
        // A null npc gives null without calling forRole.
        return npc == null ? null : forRole(npc.getRole());
    }

    /** The building this trade needs in the settlement plan and isn't there.
     *  Null once any tended building is planned; with no plan, or none of
     *  them present, the first tended building is reported as missing. */
    public BuildingType missingIn(VillagePlan plan) {
        // No plan counts as nothing built, so the first tended type is reported.
        if (plan == null) return wanted[0];
        // Any one tended type satisfies the trade, e.g. WAITER with only a TAVERN returns null,
        // and COOK with none of its buildings returns BAKERY.
        for (BuildingType type : wanted) {
            for (VillagePlan.Plot p : plan.getPlots()) {
                if (p.type() == type) return null; // a tended building is up
            }
        }
        return wanted[0];
    }
}
