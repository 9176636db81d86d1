// Stand-in for AE2's appeng.blockentity.AEBaseBlockEntity: the base of AE2 machines. It saves through
// saveAdditional/loadTag, syncs to clients through writeToStream/readFromStream, adds its extra drops through
// addAdditionalDrops and is emptied by clearContent (all four are mixin targets of parallelapi).
package appeng.blockentity;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AEBaseBlockEntity extends BlockEntity {
    private Direction top = Direction.UP;

    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The side the machine's top faces. */
    public Direction getTop() {
        return top;
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        loadTag(tag, registries);
    }

    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("top")) top = Direction.byName(tag.getString("top"));
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("top", top.getName());
    }

    /** Asks for the client copy to be refreshed (the host sends {@link #getUpdateData} when it syncs). */
    public void markForUpdate() {
    }

    /** What the server sends a client: the data written by {@link #writeToStream}. */
    public final byte[] getUpdateData() {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(registries());
        writeToStream(buffer);
        return buffer.toByteArray();
    }

    /** Client side: reads what {@link #getUpdateData} produced; true when the block must be drawn again. */
    public final boolean handleUpdateData(byte[] data) {
        return readFromStream(new RegistryFriendlyByteBuf(data, registries()));
    }

    private RegistryAccess registries() {
        return level == null ? RegistryAccess.EMPTY : level.registryAccess();
    }

    protected void writeToStream(RegistryFriendlyByteBuf data) {
        data.writeUtf(top.getName());
    }

    /** Returns true when what was read changes how the block looks. */
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        Direction read = Direction.byName(data.readUtf());
        boolean changed = read != top;
        top = read;
        return changed;
    }

    /** Adds what the machine holds to the drops of its broken block. */
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
    }

    /** Empties the machine (e.g. before it is removed without dropping). */
    public void clearContent() {
    }
}
