// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Opens a door the mob stands in or before, and closes it behind when asked to. */
public class OpenDoorGoal extends Goal {
    private final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    private BlockPos findDoor() {
        BlockPos at = mob.m_20183_();
        BlockPos ahead = at.m_121945_(mob.m_6350_());
        for (BlockPos p : new BlockPos[] {at, ahead}) {
            // Any door block counts here, iron ones too; the game opens only wooden doors, and
            // finds them along the mob's current path.
            if (mob.m_9236_().m_8055_(p).m_60734_() instanceof DoorBlock) return p;
        }
        return null;
    }
    @Override public boolean m_8036_() {
        if (mob.m_21573_().m_26571_()) return false;
        doorPos = findDoor();
        return doorPos != null;
    }
    @Override public boolean m_8045_() { return closeDoor && forgetTime > 0; }
    @Override public void m_8056_() {
        forgetTime = 20;
        setOpen(true);
    }
    @Override public void m_8041_() { if (closeDoor) setOpen(false); }
    @Override public void m_8037_() { forgetTime--; }
    private void setOpen(boolean open) {
        BlockState s = mob.m_9236_().m_8055_(doorPos);
        if (s.m_60734_() instanceof DoorBlock door) door.m_153165_(mob, mob.m_9236_(), s, doorPos, open);
    }
}
