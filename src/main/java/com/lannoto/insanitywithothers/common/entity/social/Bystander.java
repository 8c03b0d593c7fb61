package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Serious offences spreading sideways. A witness's feeling toward a wrongdoer
 * shifts by a damped fraction of the change in the wronged mimic's feeling,
 * depending on how the witness is tied to the wronged one.
 *
 * <p>Stateless on purpose: it is a read of the present ({@link FactionManager}
 * relations, personal relations, the shared employer), so it changes the moment
 * the facts do, with nothing stored that could go stale.
 */
public final class Bystander {

    /** Percent of the wronged mimic's change that a kin or enemy witness feels. */
    public static final int SHARE = 50;

    private Bystander() {}

    /** Who the two of them are to each other — decides how the witness sides. */
    public enum Tie { STRANGER, KIN, ENEMY }

    /**
     * How the witness is tied to the wronged mimic. ENEMY wins over KIN; STRANGER
     * is the common case.
     */
    public static Tie tie(ServerLevel level, PlayerMimic watcher, PlayerMimic wronged) {
        if (watcher == null || wronged == null || watcher == wronged) return Tie.STRANGER;
        FactionManager mgr = FactionManager.get(level);
        Faction fw = mgr.getFactionOf(watcher.m_20148_());
        Faction fo = mgr.getFactionOf(wronged.m_20148_());
        // Faction enmity counts only across two different factions, and both mimics must belong to
        // one.
        if (fw != null && fo != null && !fw.getId().equals(fo.getId())
                && mgr.areEnemies(watcher.m_20148_(), wronged.m_20148_())) {
            return Tie.ENEMY;
        }
        // A personal grudge against the wronged one is enough to side against them.
        if (watcher.getRelations().isEnemy(wronged.m_20148_())) return Tie.ENEMY;
        // This comes after the personal-grudge test, so a faction-mate holding a grudge is ENEMY,
        // not KIN.
        if (fw != null && fo != null && fw.getId().equals(fo.getId())) return Tie.KIN;
        if (sameEmployer(watcher, wronged)) return Tie.KIN;
        if (watcher.getRelations().isFriend(wronged.m_20148_())) return Tie.KIN;          // a personal friend sides with them
        return Tie.STRANGER;
    }

    /**
     * How the witness's feeling toward the WRONGDOER moves, given the wronged
     * mimic's change {@code ownerDelta}:
     * <ul>
     *   <li>STRANGER — unmoved, 0.
     *   <li>KIN — same sign, damped to {@link #SHARE} percent (at least 1).
     *   <li>ENEMY — opposite sign, same damped size.
     * </ul>
     */
    public static int share(Tie tie, int ownerDelta) {
        if (tie == Tie.STRANGER || ownerDelta == 0) return 0;
        // This is half the change, rounded, and never below 1. A change of -7 gives 4 (3.5 rounds
        // up), and -1 gives 1.
        int magnitude = Math.max(1, (int) Math.round(Math.abs(ownerDelta) * (SHARE / 100.0)));
        // KIN with -7 gives -4, while ENEMY with -7 gives +4.
        boolean good = (ownerDelta > 0) == (tie == Tie.KIN);   // kin are wronged alongside; enemies are rejoiced over
        return good ? magnitude : -magnitude;
    }

    private static boolean sameEmployer(PlayerMimic a, PlayerMimic b) {
        UUID ea = a.getEmployerId();
        UUID eb = b.getEmployerId();
        // Two mimics with no employer (both null) never count as sharing one.
        return ea != null && ea.equals(eb);
    }
}
