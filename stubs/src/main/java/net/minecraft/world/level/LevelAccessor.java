// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Gathers, straight over LevelReader, calls that the game splits among LevelWriter, EntityGetter
 * and others; its three-argument destroyBlock is abstract here but defaults to a four-argument
 * form in the game.
 */
public interface LevelAccessor extends LevelReader {
    /** setBlock */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    /** removeBlock */
    boolean m_7471_(BlockPos pos, boolean moving);
    /** destroyBlock */
    default boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); }
    /** destroyBlock(pos, drop, entity) */
    boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity by);
    /** addFreshEntity */
    boolean m_7967_(Entity entity);
    /** levelEvent */
    void m_46796_(int type, BlockPos pos, int data);
    /** getRandom */
    RandomSource m_213780_();
    /** getServer */
    @Nullable MinecraftServer m_7654_();
    /** getCurrentDifficultyAt */
    DifficultyInstance m_6436_(BlockPos pos);
    /** getEntitiesOfClass */
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test);
    /** getEntitiesOfClass (all) */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }
    /** players */
    List<? extends Player> m_6907_();
    /** getNearestPlayer(entity, distance) */
    @Nullable Player m_45930_(Entity from, double distance);
    /** getPlayerByUUID */
    @Nullable Player m_46003_(UUID id);
    /** playSound(except, pos, sound, source, volume, pitch) */
    void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
    /** isClientSide */
    boolean m_5776_();
}
