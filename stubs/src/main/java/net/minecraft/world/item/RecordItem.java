// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public class RecordItem extends Item {
    private final int analogOutput;
    private final Supplier<SoundEvent> sound;
    private final int lengthInTicks;

    /** Forge's constructor: the sound is found when first played. */
    public RecordItem(int analogOutput, Supplier<SoundEvent> sound, Properties properties, int lengthInSeconds) {
        super(properties);
        this.analogOutput = analogOutput;
        this.sound = sound;
        this.lengthInTicks = lengthInSeconds * 20;
    }

    /** getAnalogOutput */
    public int m_43049_() { return analogOutput; }

    /** getSound */
    public SoundEvent m_43051_() { return sound.get(); }

    /** getLengthInTicks */
    public int m_43036_() { return lengthInTicks; }

    /** getDisplayName: "C418 - cat" */
    public Component m_43050_() {
        String disc = m_5524_().substring(m_5524_().lastIndexOf("music_disc_") + "music_disc_".length());
        String artist = disc.equals("pigstep") || disc.equals("otherside") ? "Lena Raine" : "C418";
        return Component.m_264568_(m_5524_() + ".desc", artist + " - " + disc);
    }
}
