// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.util;

public class Mth {
    public static final float f_13994_ = (float) Math.PI * 2;
    public static final float f_144830_ = (float) (180.0 / Math.PI);
    public static final float f_144831_ = (float) (Math.PI / 180.0);

    /**
     * Exact Math.sin here, while the game's Mth.sin reads a precomputed lookup table, so results
     * differ slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }

    /**
     * Exact too, unlike the game's table-based cos.
     */
    public static float m_14089_(float a) { return (float) Math.cos(a); }

    public static float m_14116_(float v) { return (float) Math.sqrt(v); }

    public static int m_14143_(float v) { return (int) Math.floor(v); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static int m_14167_(float v) { return (int) Math.ceil(v); }

    public static int m_14165_(double v) { return (int) Math.ceil(v); }

    public static float m_14154_(float v) { return Math.abs(v); }

    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    /** rotLerp: interpolates angles the short way round. */
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double m_14175_(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static int m_14040_(int v) { return Math.abs(v); }

}
