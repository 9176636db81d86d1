/*
 * Wraps Mekanism's static server tick so NativeMekanismRecipeParallelism is told which tile is
 * ticking: beginTileTick runs before the original tick, and endTileTick runs after it.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import icu.kudikan.parallelapi.NativeMekanismRecipeParallelism;

import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "mekanism.common.tile.base.TileEntityMekanism", remap = false)
public abstract class TileEntityMekanismTickMixin {

    @WrapMethod(method = "tickServer")
    private static void parallelapi$nativeTileTick(
            Level level,
            BlockPos pos,
            BlockState state,
            TileEntityMekanism tile,
            Operation<Void> original
    ) {
        NativeMekanismRecipeParallelism.beginTileTick(tile);
        // The finally block pairs every beginTileTick with an endTileTick, even when the original
        // tick throws, so a failing tick cannot leak into the next tile's tick.
        try {
            original.call(level, pos, state, tile);
        } finally {
            NativeMekanismRecipeParallelism.endTileTick();
        }
    }

}
