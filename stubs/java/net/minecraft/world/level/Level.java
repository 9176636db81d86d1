// Stand-in for Minecraft's net.minecraft.world.level.Level: a small world that holds block states and block
// entities by position, ticks the block entities that have a ticker, counts game time, hands out a recipe manager
// and a registry provider, and answers NeoForge capability lookups.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

public class Level {
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;
    private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<?>> tickers = new LinkedHashMap<>();
    /** Items dropped by {@link #destroyBlock}, in order. */
    private final List<ItemStack> droppedItems = new ArrayList<>();
    private long gameTime;

    public Level(boolean clientSide) { this(clientSide, RegistryAccess.EMPTY, new RecipeManager()); }

    public Level(boolean clientSide, RegistryAccess registryAccess, RecipeManager recipeManager) {
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
    }

    public boolean isClientSide() { return clientSide; }

    public long getGameTime() { return gameTime; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    // blocks

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Puts a block; an EntityBlock gets a new block entity (the old one is removed when the block changes). */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here; in Minecraft they drive neighbour updates and client
        // syncing.
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (old.getBlock() != state.getBlock()) removeBlockEntity(pos);
        if (state.isAir()) states.remove(pos);
        else states.put(pos, state);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air here, whatever isMoving says; Minecraft puts the position's fluid block
        // instead, such as water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Breaks the block; with {@code dropBlock} its drops (with the block entity as loot parameter) are collected. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // Minecraft spawns these drops as item entities in the world instead of keeping a list.
        if (dropBlock) droppedItems.addAll(Block.getDrops(state, this, pos, blockEntities.get(pos)));
        return removeBlock(pos, false);
    }

    public List<ItemStack> getDroppedItems() { return droppedItems; }

    // block entities

    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    /** Places the block entity at its own position (with its block state), replacing any other one there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (states.get(pos) != blockEntity.getBlockState()) states.put(pos, blockEntity.getBlockState());
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        tickers.remove(pos);
        BlockEntityTicker<?> ticker = tickerFor(blockEntity);
        if (ticker != null) tickers.put(pos, ticker);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private BlockEntityTicker<?> tickerFor(BlockEntity blockEntity) {
        if (blockEntity.getBlockState().getBlock() instanceof EntityBlock entityBlock) {
            return entityBlock.getTicker(this, blockEntity.getBlockState(), (net.minecraft.world.level.block.entity.BlockEntityType) blockEntity.getType());
        }
        return null;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        tickers.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    /** One game tick: the time advances and every placed block entity with a ticker is ticked, in placement order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        gameTime++;
        for (var entry : new ArrayList<>(tickers.entrySet())) {
            BlockEntity blockEntity = getBlockEntity(entry.getKey());
            if (blockEntity != null && tickers.get(entry.getKey()) == entry.getValue()) {
                ((BlockEntityTicker) entry.getValue()).tick(this, entry.getKey(), blockEntity.getBlockState(), blockEntity);
            }
        }
    }

    // NeoForge capabilities

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    /** Nothing caches capabilities here, so there is nothing to drop. */
    public void invalidateCapabilities(BlockPos pos) {
    }
}
