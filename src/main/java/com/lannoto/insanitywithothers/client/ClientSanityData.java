/*
 * Holds the client's last received copy of the player's sanity state in static fields; until
 * update replaces all four values together, the getters return 100 sanity, zero deaths, no deep
 * insanity and a join tick of -1.
 */
package com.lannoto.insanitywithothers.client;

public class ClientSanityData {
    private static float sanity = 100.0f;
    private static int deathCount = 0;
    private static boolean deepInsanity = false;
    private static int firstJoinTick = -1;

    public static float getSanity() {
        return sanity;
    }

    public static int getDeathCount() {
        return deathCount;
    }

    public static boolean isDeepInsanity() {
        return deepInsanity;
    }

    public static int getFirstJoinTick() {
        return firstJoinTick;
    }

    public static void update(float newSanity, int newDeathCount, boolean newDeepInsanity, int newFirstJoinTick) {
        sanity = newSanity;
        deathCount = newDeathCount;
        deepInsanity = newDeepInsanity;
        firstJoinTick = newFirstJoinTick;
    }

}
