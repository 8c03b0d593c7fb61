package com.lannoto.insanitywithothers.common.entity;

import com.mojang.authlib.Agent;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.ProfileLookupCallback;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.core.SanityConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Manages the pool of player skins worn by mimics.
 *
 * <p><b>Lookup strategy:</b> each username in {@code skinPool} is resolved to its UUID through the
 * server's profile repository, then its textures are fetched with
 * {@link MinecraftSessionService#fillProfileProperties}. Lookups are trickled out from the server
 * tick rather than sent all at once.
 *
 * <p><b>Per-mimic usage:</b> callers use {@link #getRandom()} to pick one profile at random.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers")
public class MimicSkinPool {

    /** UUID → fully-resolved profile (skin textures populated, failed lookups excluded). */
    private static final Map<UUID, GameProfile> RESOLVED       = new ConcurrentHashMap<>();

    /**
     * UUID → minimal name-only profile kept while the real skin fetch is pending.
     * Keyed by the offline-mode UUID because the real UUID is not known yet.
     * A placeholder is removed once the Mojang lookup resolves the name.
     */
    private static final Map<UUID, GameProfile> PLACEHOLDERS   = new ConcurrentHashMap<>();

    /** Lowercased usernames already submitted, so a first-contact submission is not repeated. */
    private static final Set<String> SUBMITTED = Collections.synchronizedSet(new HashSet<>());

    /**
     * Shared by all callers of getRandom, which may be on any thread.
     */
    private static final Random RANDOM = new Random();

    /**
     * Usernames whose lookup did not get a usable answer, oldest first.
     * {@link #retryUnreachable} re-queues them at intervals until they resolve or run out of attempts.
     */
    private static final Set<String> AWAITING_NETWORK = Collections.synchronizedSet(new LinkedHashSet<>());
    private static volatile long lastUnreachableSummary = 0L;
    /** At most one "waiting on some names" line per minute. */
    private static final long SUMMARY_GAP_MS = 60_000L;

    // ── Retry for unreachable names ──────────────────────────────────────────

    /** Fire the retry every 5 minutes (6000 ticks). Not aggressive — we just want to pick it up when the network recovers. */
    private static final int RETRY_TICKS = 6000;
    /**
     * Max names to re-queue per retry.
     * Keeps the retry gentle: at most 25 usernames every 5 minutes ≈ 5/min.
     */
    private static final int RETRY_BATCH = 25;

    /**
     * Only changed from the tick handler.
     */
    private static int retryTimer = 0;

    /**
     * Usernames we won't submit again this session, lowercased. A name lands here once it is known
     * to have no account, or once it has run out of attempts.
     */
    private static final Set<String> GAVE_UP = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Failed attempts per username (lowercased). */
    private static final Map<String, Integer> ATTEMPTS = new ConcurrentHashMap<>();

    /** How many times a name gets tried before it is taken off the list for the session. */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Drops a username from the wait list for good. Used when the name is known not to exist or
     * has used up its attempts.
     */
    private static void notePermanent(String username, String why) {
        String key = username.toLowerCase(Locale.ROOT);
        // The wait list holds names as submitted, not lowercased, so removal uses the same
        // spelling while the other sets use the key.
        AWAITING_NETWORK.remove(username);
        ATTEMPTS.remove(key);
        // add returns false for a name already dropped, so the log line and summary appear once
        // per name.
        if (!GAVE_UP.add(key)) return; // already dropped this session
        IWOMod.LOGGER.debug("[MimicSkinPool] Dropped '{}' — {}. Not asked again this session.", username, why);
        summarise(why);
    }

    /**
     * Records a miss that might have been the network's fault and queues the name for another try.
     * It is dropped for good once it has failed more than {@link #MAX_ATTEMPTS} times.
     */
    private static void noteUnreachable(String username, String why) {
        String key = username.toLowerCase(Locale.ROOT);
        // merge returns the new count: failures one to three re-queue the name, and the fourth
        // drops it for the session.
        int tries = ATTEMPTS.merge(key, 1, Integer::sum);
        if (tries > MAX_ATTEMPTS) {
            notePermanent(username, "gave up after " + MAX_ATTEMPTS + " tries — " + why);
            return;
        }
        AWAITING_NETWORK.add(username);
        summarise(why);
    }

    private static void summarise(String why) {
        long now = System.currentTimeMillis();
        // lastUnreachableSummary starts at 0, so the first failure always logs; later ones wait 60
        // 000 ms.
        if (now - lastUnreachableSummary < SUMMARY_GAP_MS) return;
        lastUnreachableSummary = now;
        IWOMod.LOGGER.warn("[MimicSkinPool] {} name(s) waiting on another try, {} dropped for good — {}. "
                        + "Mimics wear default faces meanwhile ({} real face(s) in the pool); retrying every {}s.",
            AWAITING_NETWORK.size(), GAVE_UP.size(), why, RESOLVED.size(), RETRY_TICKS / 20);
    }

    /**
     * Whether a lookup failure is Mojang answering "no such account" rather than a network problem.
     * Judged by class name and message.
     */
    private static boolean noSuchAccount(Exception e) {
        if (e == null) return false;
        // Any exception whose simple class name contains ProfileNotFound counts; a null exception
        // is treated as a network miss.
        if (e.getClass().getSimpleName().contains("ProfileNotFound")) return true;
        String msg = e.getMessage();
        return msg != null && msg.contains("did not find the requested profile");
    }

    @SubscribeEvent
    public static void retryUnreachable(TickEvent.ServerTickEvent event) {
        // The tick event fires in two phases; handling only END makes each tick count once.
        if (event.phase != TickEvent.Phase.END) return;

        // Trickle the initial warm-up through here rather than the server-start event, so
        // lookups are not all fired in a single instant.
        drainWarmUp();

        if (AWAITING_NETWORK.isEmpty()) return;
        // Counts only ticks on which names are waiting, so the retry fires 6000 such ticks after
        // the previous one.
        if (++retryTimer < RETRY_TICKS) return;
        retryTimer = 0;

        // Take a small batch (oldest first via LinkedHashSet insertion order) and re-submit.
        // Failures go back to AWAITING_NETWORK; successes move to RESOLVED.
        List<String> batch;
        // Iterating a synchronized set needs its lock, so the names are copied out under it and
        // then worked on outside.
        synchronized (AWAITING_NETWORK) {
            batch = new ArrayList<>(AWAITING_NETWORK);
        }
        int waiting = batch.size();
        if (batch.size() > RETRY_BATCH) {
            batch = batch.subList(0, RETRY_BATCH);
        }
        IWOMod.LOGGER.info("[MimicSkinPool] Retrying {} of {} name(s) the network swallowed ({} real face(s) so far)",
            batch.size(), waiting, RESOLVED.size());
        // Put retries through the trickle as well, behind the first-contact queue, so they
        // do not all reach Mojang on the same tick.
        for (String name : batch) {
            // Moved out of the wait list before lookup; a further failure puts it back through
            // noteUnreachable.
            AWAITING_NETWORK.remove(name);
            RETRY_QUEUE.add(name);
        }
    }

    /** Names held back during the first-contact window, answered a couple a second once somebody is in the world. */
    private static final Queue<String> WARMUP_QUEUE = new ConcurrentLinkedQueue<>();

    /** Names the network swallowed, held apart from the first-contact queue and drained after it. */
    private static final Queue<String> RETRY_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Raising this multiplies the request rate by the same factor.
     */
    private static final int WARMUP_PER_DRAIN = 1;
    /** Every 10th tick, ~2 a second. */
    private static final int DRAIN_TICKS = 10;
    /** About 10 seconds after somebody is in the world before any lookup starts. */
    private static final int GRACE_TICKS = 200;
    private static int drainTimer = 0;
    private static int grace = 0;

    /**
     * Resolves the queued names gradually, one request every {@link #DRAIN_TICKS} ticks.
     *
     * <p>Sending the whole {@code skinPool} in a single burst is an easy way to trip Mojang's rate
     * limiter. Trickling them out, about two a second, spreads the same work over time.
     */
    private static void drainWarmUp() {
        if (WARMUP_QUEUE.isEmpty() && RETRY_QUEUE.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Wait until somebody is actually in the world, and for a few seconds after they arrive,
        // so the lookups do not compete with the join.
        if (server.m_7416_() == 0) { grace = 0; return; }
        // Counts ticks in a row with somebody online; the reset above makes each new arrival wait
        // the full 200 ticks, about 10 seconds.
        grace++;
        if (grace < GRACE_TICKS) return;

        // 10 ticks at 20 ticks a second gives about two lookups a second.
        if (++drainTimer < DRAIN_TICKS) return;
        drainTimer = 0;

        // The first-contact queue is always emptied before any retry is taken.
        for (int i = 0; i < WARMUP_PER_DRAIN; i++) {
            String next = WARMUP_QUEUE.poll();
            boolean retry = false;
            if (next == null) {
                // First-contact queue is empty — take one request from the retry queue.
                next = RETRY_QUEUE.poll();
                retry = true;
            }
            if (next == null) return;
            submitUsername(next, retry);
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Queues a lookup for every configured name. Cheap and non-blocking — the names are held in a
     * queue that is trickled out a couple a second by {@link #drainWarmUp()}, and the lookups run
     * on a background thread.
     */
    public static void warmUp() {
        // Instant, offline-safe faces first, so a mimic has something to wear before any real
        // skin has been fetched.
        addDefaultFaces();

        List<? extends String> names = SanityConfig.MIMIC_SKIN_POOL.get();
        if (names == null || names.isEmpty()) {
            // Returns after the default faces were seeded, so the pool is not empty.
            IWOMod.LOGGER.warn("[MimicSkinPool] skinPool config is EMPTY. Add usernames to the 'skinPool' list in the config file. Only the victim player's own skin will be used.");
            return;
        }
        int queued = 0;
        for (String name : names) {
            // Blank entries are skipped; repeated names are queued here but stopped at submission
            // by SUBMITTED.
            String trimmed = name.trim();
            if (trimmed.isEmpty()) continue;
            IWOMod.LOGGER.debug("[MimicSkinPool] Queuing resolution for '{}'", trimmed);
            WARMUP_QUEUE.add(trimmed);
            queued++;
        }
        IWOMod.LOGGER.info("[MimicSkinPool] {} name(s) queued — fetched a couple a second once somebody is in the world, so nobody's own skin is queued behind ours", queued);
    }

    /**
     * Adds a live player's profile to the pool, fetching its textures first if they are missing.
     */
    public static void addPlayer(GameProfile profile) {
        if (profile == null || profile.getId() == null) return;
        // Profiles already resolved are kept as they are.
        if (RESOLVED.containsKey(profile.getId())) return;
        if (profile.getProperties().containsKey("textures")) {
            RESOLVED.put(profile.getId(), profile);
            IWOMod.LOGGER.info("[MimicSkinPool] Added live player skin: '{}' (pool size={})", profile.getName(), RESOLVED.size());
        } else {
            // A profile without textures is filled off the server thread; if none come back it
            // goes to the retry list by name.
            CompletableFuture.runAsync(() -> fillAndStore(profile));
        }
    }

    /**
     * Returns a random profile from the pool. Call from any thread.
     * Returns null only if no profiles are resolved yet — caller should use a fallback.
     */
    @Nullable
    public static GameProfile getRandom() {
        if (RESOLVED.isEmpty()) {
            // Placeholders are never served; the caller falls back to its own skin.
            if (!PLACEHOLDERS.isEmpty()) {
                IWOMod.LOGGER.warn("[MimicSkinPool] getRandom() → null (only placeholders available, skins not resolved yet). Caller should use fallback skin.");
            } else {
                IWOMod.LOGGER.warn("[MimicSkinPool] getRandom() → null (pool empty!)");
            }
            return null;
        }
        // Only serve resolved profiles; placeholders live in a separate map.
        List<GameProfile> list = new ArrayList<>(RESOLVED.values());
        // Picks from a snapshot of the values, so concurrent puts do not disturb the index.
        GameProfile pick = list.get(RANDOM.nextInt(list.size()));
        IWOMod.LOGGER.debug("[MimicSkinPool] getRandom() → '{}' (resolved pool size={})", pick.getName(), RESOLVED.size());
        return pick;
    }

    /** Vanilla faces offered while the pool warms up. */
    private static final int DEFAULT_FACES = 9;
    /**
     * Nine names for nine faces, so face % length gives every face its own name.
     */
    private static final String[] DEFAULT_NAMES =
        {"Steve", "Alex", "Ari", "Efe", "Kai", "Makena", "Noor", "Sunny", "Zuri"};

    /**
     * Seeds the pool with vanilla faces.
     *
     * <p>They need no network lookup, so they are available the moment a mimic is worn.
     *
     * <p>The UUIDs are derived from a namespaced string rather than taken from real accounts, and
     * each is picked so its hash falls on its own slot modulo {@link #DEFAULT_FACES}, so the faces
     * do not collide with one another.
     */
    private static void addDefaultFaces() {
        for (int face = 0; face < DEFAULT_FACES; face++) {
            String name = DEFAULT_NAMES[face % DEFAULT_NAMES.length];
            UUID picked = null;
            // Each candidate lands on a given slot about one time in nine, so around nine tries
            // are typical; if all 4096 miss, that face is skipped.
            for (int tries = 0; tries < 4096 && picked == null; tries++) {
                // The input strings are fixed, so every run derives the same UUIDs, and calling
                // warmUp again finds them already present.
                UUID candidate = UUID.nameUUIDFromBytes(("IWO-default-" + face + "-" + tries)
                    .getBytes(StandardCharsets.UTF_8));
                // floorMod keeps the slot non-negative for negative hash codes; for example
                // floorMod(-4, 9) is 5, where -4 % 9 would be -4 and never match.
                if (Math.floorMod(candidate.hashCode(), DEFAULT_FACES) == face) picked = candidate;
            }
            if (picked != null && !RESOLVED.containsKey(picked)) {
                RESOLVED.put(picked, new GameProfile(picked, name));
            }
        }
        // Reports the whole resolved pool, which may already hold real skins besides the defaults.
        IWOMod.LOGGER.info("[MimicSkinPool] Seeded the pool with {} vanilla default face(s)", RESOLVED.size());
    }

    /**
     * Counts resolved profiles only, default faces included.
     */
    public static int size() { return RESOLVED.size(); }

    public static String getNames() {
        if (RESOLVED.isEmpty() && PLACEHOLDERS.isEmpty()) return "(empty)";
        Stream<String> resolved = RESOLVED.values().stream()
            .map(p -> {
                // Default faces carry no textures, so they list as "(NO TEXTURE)".
                boolean hasTex = p.getProperties().containsKey("textures");
                return p.getName() + (hasTex ? "(ok)" : "(NO TEXTURE)");
            });
        Stream<String> placeholders = PLACEHOLDERS.values().stream()
            .map(p -> p.getName() + "(pending)");
        return Stream.concat(resolved, placeholders).collect(Collectors.joining(", "));
    }

    /** Clears the pool. */
    public static void clear() {
        // The dropped set, attempt counts, queues and wait list are kept, so given-up names stay
        // dropped; default faces return only on the next warmUp.
        RESOLVED.clear();
        PLACEHOLDERS.clear();
        SUBMITTED.clear();
        IWOMod.LOGGER.info("[MimicSkinPool] Pool cleared.");
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    /** Overload for first-contact submissions. */
    private static void submitUsername(String username) {
        submitUsername(username, false);
    }

    /**
     * Submits a username for UUID lookup + skin fetch.
     *
     * @param retry {@code true} when re-queueing a previously unreachable name.
     *              Bypasses the {@code SUBMITTED} dedup check because the name was
     *              already recorded there by the first attempt.
     */
    private static void submitUsername(String username, boolean retry) {
        if (username.isEmpty()) return;

        String key = username.toLowerCase(Locale.ROOT);
        if (GAVE_UP.contains(key)) return;
        // The add runs before the retry test, so a retry still records the key, and only
        // first-contact submissions are stopped by a repeat; spellings differing only in case
        // count as one name.
        if (!SUBMITTED.add(key) && !retry) return;

        // Add a name-only placeholder under the offline-mode UUID while the
        // real skin is fetched in the background.
        UUID offlineUuid = offlineUUID(username);
        GameProfile placeholder = new GameProfile(offlineUuid, username);
        // The offline UUID depends only on the name, so a retry overwrites the same placeholder
        // rather than adding another.
        PLACEHOLDERS.put(offlineUuid, placeholder);
        if (!retry) {
            IWOMod.LOGGER.debug("[MimicSkinPool] Placeholder added for '{}' (uuid={})", username, offlineUuid);
        }

        CompletableFuture.runAsync(() -> {
            try {
                // Step 1: resolve username to UUID via the profile repository.
                boolean[] unreachable = new boolean[1];
                // Runs on the background thread, so the lookup does not hold up the server tick.
                final UUID uuid = fetchUUID(username, unreachable);
                // A null UUID without the flag is logged as no account.
                if (uuid == null) {
                    if (!unreachable[0] || GAVE_UP.contains(key)) PLACEHOLDERS.remove(offlineUuid);
                    // A failed lookup was already recorded by the lookup callback.
                    if (unreachable[0]) {
                        return;
                    }
                    IWOMod.LOGGER.debug("[MimicSkinPool] No Mojang account called '{}' — skipped.", username);
                    return;
                }

                // Replace the placeholder with the real profile.
                PLACEHOLDERS.remove(offlineUuid);

                // Step 2: fetch the textures and store the result.
                GameProfile minimal = new GameProfile(uuid, username);
                fillAndStore(minimal);

            } catch (Exception e) {
                // Exceptions here are only logged; the name is not re-queued.
                IWOMod.LOGGER.error("[MimicSkinPool] Error resolving '{}': {}", username, e.getMessage());
            }
        });
    }

    /** Calls {@link MinecraftSessionService#fillProfileProperties} and stores the result. */
    private static void fillAndStore(GameProfile profile) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Without a running server the attempt ends without being counted as a failure.
            if (server == null) return;
            MinecraftSessionService sessionService = server.m_129925_();
            GameProfile filled = sessionService.fillProfileProperties(profile, false);
            boolean hasSkin = filled != null && filled.getId() != null
                && filled.getProperties().containsKey("textures");
            if (hasSkin) {
                RESOLVED.put(filled.getId(), filled);
                // Finds the placeholder by recomputing the offline UUID from the returned name.
                PLACEHOLDERS.remove(offlineUUID(filled.getName()));
                AWAITING_NETWORK.remove(filled.getName());
                IWOMod.LOGGER.debug("[MimicSkinPool] ✓ Skin resolved for '{}' (resolved pool size={})", filled.getName(), RESOLVED.size());
            } else if (filled != null) {
                // Resolved but no textures came back — a dev account, or Mojang not reachable.
                // Worth another try later, but not for long.
                noteUnreachable(profile.getName(), "no texture came back (an offline/dev account, or Mojang unreachable)");
            } else {
                IWOMod.LOGGER.warn("[MimicSkinPool] fillProfileProperties returned null for '{}'", profile.getName());
            }
        } catch (Exception e) {
            IWOMod.LOGGER.error("[MimicSkinPool] Failed to fill profile for '{}': {}", profile.getName(), e.getMessage());
        }
    }

    /**
     * Resolves a username to its official UUID using the game profile repository.
     * Returns null if there is no server or the lookup did not find the account.
     */
    @Nullable
    private static UUID fetchUUID(String username, boolean[] unreachable) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;

        // One-element arrays let the anonymous callback hand values back out.
        final UUID[] result = new UUID[1];
        server.m_129926_().findProfilesByNames(
            new String[]{username},
            Agent.MINECRAFT,
            new ProfileLookupCallback() {
                @Override public void onProfileLookupSucceeded(GameProfile profile) {
                    if (profile != null) result[0] = profile.getId();
                }
                @Override public void onProfileLookupFailed(GameProfile profile, Exception exception) {
                    // The flag is set for every failure, including a missing account, so the
                    // caller returns quietly and leaves the logging and queuing to notePermanent
                    // or noteUnreachable.
                    unreachable[0] = true;
                    // A missing account is dropped for good; anything else is retried later.
                    String why = exception != null ? exception.getMessage() : "lookup failed";
                    if (noSuchAccount(exception)) notePermanent(username, why);
                    else noteUnreachable(username, why);
                }
            }
        );
        // Read after the call returns; stays null unless a success callback ran with a profile.
        return result[0];
    }

    /** The deterministic offline-mode UUID for a player name — same algorithm Minecraft uses. */
    private static UUID offlineUUID(String username) {
        // Name-based UUID of "OfflinePlayer:" plus the name, case-sensitive, so "Steve" and
        // "steve" differ.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }
}
