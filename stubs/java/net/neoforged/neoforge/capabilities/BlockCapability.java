// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability: a named capability of blocks,
// answered by the block entity providers registered through RegisterCapabilitiesEvent.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> BY_NAME = new ConcurrentHashMap<>();

    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers =
            new ConcurrentHashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /**
     * The capability with this name; the same name always gives the same instance (so providers and queries
     * meet), and asking again with other classes fails.
     */
    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        BlockCapability<?, ?> capability = BY_NAME.computeIfAbsent(name,
                key -> new BlockCapability<>(key, typeClass, contextClass));
        if (capability.typeClass != typeClass || capability.contextClass != contextClass) {
            throw new IllegalArgumentException("Capability " + name + " already exists as " + capability.typeClass.getName()
                    + "/" + capability.contextClass.getName());
        }
        return (BlockCapability<T, C>) capability;
    }

    /** A capability whose context is the queried side (a nullable {@link Direction}). */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public ResourceLocation name() {
        return name;
    }

    /**
     * Asks the providers registered for the block entity's type, in registration order, and returns the first
     * non-null answer. A null block entity is looked up from the level; no block entity gives null.
     * (The state is accepted for NeoForge's signature; providers here are keyed by block entity type.)
     */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity,
            C context) {
        if (blockEntity == null) {
            blockEntity = level.getBlockEntity(pos);
        }
        // Without a block entity NeoForge still asks block providers; this stub has only block
        // entity ones.
        if (blockEntity == null) {
            return null;
        }
        List<ICapabilityProvider<BlockEntity, C, T>> list = providers.get(blockEntity.getType());
        if (list == null) {
            return null;
        }
        for (ICapabilityProvider<BlockEntity, C, T> provider : list) {
            T result = provider.getCapability(blockEntity, context);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void addProvider(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>())
                .add((ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    boolean hasProvider(BlockEntityType<?> type) {
        List<?> list = providers.get(type);
        return list != null && !list.isEmpty();
    }

    /** Host side: each capability that has providers, with how many (over all block entity types). */
    public static Map<ResourceLocation, Integer> providerCounts() {
        Map<ResourceLocation, Integer> counts = new java.util.TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        for (BlockCapability<?, ?> capability : BY_NAME.values()) {
            int count = capability.providers.values().stream().mapToInt(List::size).sum();
            if (count > 0) counts.put(capability.name, count);
        }
        return counts;
    }
}
