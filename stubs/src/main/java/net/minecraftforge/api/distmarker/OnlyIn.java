// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks code present only on one physical side. */
@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
