// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/** The game's options: key mappings and the few settings the mod reads. */
public class Options {
    private static final String MOVEMENT = "key.categories.movement";

    /** keyUp */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, MOVEMENT);
    /** keyLeft */
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, MOVEMENT);
    /** keyDown */
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, MOVEMENT);
    /** keyRight */
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, MOVEMENT);
    /** keyJump */
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, MOVEMENT);
    /** keyShift */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, MOVEMENT);
    /** keySprint */
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, MOVEMENT);
    /** keyMappings */
    public KeyMapping[] f_92059_ = {f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_};
    /** hideGui */
    public boolean f_92062_;
    /** renderDebug */
    public boolean f_92063_;
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>("options.invertMouse", false);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5);
    private final OptionInstance<Boolean> backgroundForChatOnly = new OptionInstance<>("options.accessibility.text_background", true);

    public Options() {}

    /** invertYMouse */
    public OptionInstance<Boolean> m_231820_() { return invertYMouse; }

    /** getBackgroundOpacity: the given default unless backgrounds are shown everywhere. */
    public float m_92141_(float defaultOpacity) {
        return backgroundForChatOnly.m_231551_() ? defaultOpacity : textBackgroundOpacity.m_231551_().floatValue();
    }

    /** Adds a mapping (Forge's RegisterKeyMappingsEvent). */
    public void addKeyMapping(KeyMapping key) {
        List<KeyMapping> keys = new ArrayList<>(List.of(f_92059_));
        if (!keys.contains(key)) keys.add(key);
        f_92059_ = keys.toArray(new KeyMapping[0]);
    }
}
