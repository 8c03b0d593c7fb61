package com.lannoto.insanitywithothers.core;

/**
 * Compile-time switches for features that can be shelved.
 */
public final class ShelvedFeatures {

    /**
     * Constant booleans are inlined where they are read, so changing one needs callers recompiled.
     */
    private ShelvedFeatures() {}

    /** Kidnapping; currently off. */
    public static final boolean KIDNAPPING = false;

    /** Taking what is not yours; currently on. */
    public static final boolean THIEVING = true;
}
