// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText();
    private SignText back = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58924_, pos, state); }

    /** getFrontText */
    public SignText m_277142_() { return front; }
    /** getBackText */
    public SignText m_277159_() { return back; }
    /** getText(front) */
    public SignText m_277157_(boolean isFront) { return isFront ? front : back; }
    /** setText */
    public boolean m_276956_(SignText text, boolean isFront) {
        if (isFront) front = text; else back = text;
        m_6596_();
        // Always true here; the game returns false when the same text is set again.
        return true;
    }
}
