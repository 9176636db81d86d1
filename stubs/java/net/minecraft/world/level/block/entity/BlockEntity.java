// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: data attached to a block position,
// with the save/load entry points (mixin targets of parallelapi), the save/load hooks that subclasses override,
// and the data-component hooks used to move data between the block entity and its item.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public Level getLevel() { return level; }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState blockState) { this.blockState = blockState; }

    public BlockEntityType<?> getType() { return type; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { remove = true; }

    public void clearRemoved() { remove = false; }

    /** Marks the block entity's data as changed (nothing in this stand-in world keeps count). */
    public void setChanged() {
    }

    // saving and loading

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Loads the custom data and the saved "components". */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
        components = tag.contains("components", Tag.TAG_COMPOUND) ? DataComponentMap.load(tag.getCompound("components")) : DataComponentMap.EMPTY;
    }

    /** Loads the custom data only. */
    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /** The custom data and the non-implicit "components", without id or position. */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        saveAdditional(tag, registries);
        if (!components.isEmpty()) {
            CompoundTag saved = DataComponentMap.save(components);
            if (!saved.isEmpty()) tag.put("components", saved);
        }
        return tag;
    }

    /** The custom data only. */
    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id == null) throw new IllegalStateException(getClass() + " is missing a mapping! This is a bug!");
        tag.putString("id", id.toString());
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** Makes the block entity named by the tag's "id" and loads it; null for an unknown id. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null) return null;
        // Exceptions from creating or loading pass through here; Minecraft logs them and returns
        // null instead.
        BlockEntity blockEntity = type.create(pos, state);
        if (blockEntity != null) blockEntity.loadWithComponents(tag, registries);
        return blockEntity;
    }

    // data components

    protected void applyImplicitComponents(DataComponentInput input) {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
    }

    /** Offers the components to {@link #applyImplicitComponents}; the ones it does not read are kept on the block entity. */
    public final void applyComponents(DataComponentMap map, DataComponentPatch patch) {
        // Minecraft also always drops minecraft:block_entity_data from the kept components; this
        // stub keeps it unless it was read.
        Set<DataComponentType<?>> read = new HashSet<>();
        applyImplicitComponents(new DataComponentInput() {
            @Override
            public <T> T get(DataComponentType<T> type) {
                read.add(type);
                return map.get(type);
            }

            @Override
            public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
                read.add(type);
                return map.getOrDefault(type, fallback);
            }
        });
        var kept = DataComponentMap.builder();
        for (var entry : patch.entrySet()) {
            if (!read.contains(entry.getKey()) && entry.getValue().isPresent()) put(kept, entry.getKey(), entry.getValue().get());
        }
        components = kept.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyComponents(stack.getComponents(), stack.getComponentsPatch());
    }

    /** The kept components plus the implicit ones that {@link #collectImplicitComponents} adds (what goes onto the item). */
    public final DataComponentMap collectComponents() {
        var builder = DataComponentMap.builder();
        builder.addAll(components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    public DataComponentMap components() { return components; }

    /** Read access to the components offered to a block entity (with NeoForge's Supplier overloads). */
    public interface DataComponentInput {
        <T> T get(DataComponentType<T> type);

        <T> T getOrDefault(DataComponentType<? extends T> type, T fallback);

        default <T> T get(Supplier<? extends DataComponentType<T>> type) { return get(type.get()); }
    }
}
