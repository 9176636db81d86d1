/*
 * Keeps a machine's virtual item slots, one fluid tank, an energy buffer and one Work record per
 * parallel lane, and round-trips all of them through NBT. save writes only non-empty slots, each
 * tagged with its index, and every lane tagged with its lane number. load first clears everything,
 * then puts entries back by index and drops indices outside the arrays, so a tag from a larger
 * machine loads only in part. Lane data is written only for active lanes and is clamped when read
 * back.
 */
package icu.kudikan.parallelapi.ae2;

import icu.kudikan.parallelapi.energy.VirtualEnergyBuffer;
import icu.kudikan.parallelapi.inventory.VirtualFluidTank;
import icu.kudikan.parallelapi.inventory.VirtualItemSlot;

import java.math.BigInteger;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class AeExactResources {
    public final VirtualItemSlot[] items;
    public final VirtualFluidTank fluid = new VirtualFluidTank();
    public final VirtualEnergyBuffer energy = new VirtualEnergyBuffer();
    public final Work[] work;

    public boolean changing;
    public boolean managed;

    /**
     * Saved under "nativeCapacity" and kept unchanged when a loaded tag lacks that key; nothing
     * here applies it to the energy buffer.
     */
    public BigNumber nativeEnergyCapacity = new BigNumber(8000L);

    public AeExactResources(int itemSlots, int parallelism) {
        // Both capacity arguments start at 8000, the same value as the nativeEnergyCapacity
        // default.
        this.energy.setCapacity(new BigNumber(8000L), new BigNumber(8000L));
        this.items = new VirtualItemSlot[itemSlots];
        // Every slot and lane gets an object, so later code never meets a null element; both array
        // lengths are fixed for the life of the instance.
        for (int i = 0; i < itemSlots; i++) this.items[i] = new VirtualItemSlot();
        this.work = new Work[parallelism];
        for (int i = 0; i < parallelism; i++) this.work[i] = new Work();
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // AeResourceDrops.restore rejects any version other than 1, so both places must change
        // together.
        tag.putInt("version", 1);
        tag.putBoolean("managed", this.managed);
        tag.put("nativeCapacity", this.nativeEnergyCapacity.toNBT());

        ListTag itemList = new ListTag();
        for (int i = 0; i < this.items.length; i++) {
            // Skipping empty slots is only safe because load clears every slot before it reads the
            // list.
            if (this.items[i].isEmpty()) continue;
            CompoundTag entry = this.items[i].save(registries);
            entry.putInt("slot", i);
            itemList.add(entry);
        }
        tag.put("items", itemList);
        tag.put("fluid", this.fluid.save(registries));
        tag.put("energy", this.energy.save());

        ListTag workList = new ListTag();
        // Inactive lanes are still written, as an empty compound plus "lane", which load turns
        // back into a cleared lane.
        for (int i = 0; i < this.work.length; i++) {
            CompoundTag entry = this.work[i].save(registries);
            entry.putInt("lane", i);
            workList.add(entry);
        }
        tag.put("work", workList);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing "managed" key counts as true; only an explicit false leaves the machine
        // unmanaged.
        this.managed = !tag.contains("managed") || tag.getBoolean("managed");
        if (tag.contains("nativeCapacity")) this.nativeEnergyCapacity = BigNumber.fromNBT(tag.getCompound("nativeCapacity"));
        // Without this clearing, stale slots and lanes would survive a load, since save leaves out
        // empty slots and inactive lane data.
        for (VirtualItemSlot slot : items) slot.clear();
        for (Work lane : work) lane.clear();

        // getList with TAG_COMPOUND yields only compounds, which makes the cast below hold.
        ListTag itemList = tag.getList("items", Tag.TAG_COMPOUND);
        for (Tag value : itemList) {
            CompoundTag entry = (CompoundTag) value;
            int index = entry.getInt("slot");
            // For example, an entry with slot 5 in a four-slot machine is ignored.
            if (index >= 0 && index < this.items.length) this.items[index].load(entry, registries);
        }
        this.fluid.load(tag.get("fluid"), registries);
        AeEnergyConversion.loadExact(this.energy, tag.get("energy"));

        ListTag workList = tag.getList("work", Tag.TAG_COMPOUND);
        for (Tag value : workList) {
            CompoundTag entry = (CompoundTag) value;
            int index = entry.getInt("lane");
            if (index >= 0 && index < this.work.length) this.work[index].load(entry, registries);
        }
    }

    public void clear() {
        for (VirtualItemSlot slot : this.items) slot.clear();
        this.fluid.clear();
        this.energy.load(null);
        for (Work lane : this.work) lane.clear();
        // With managed false, AeExactSync sends null and AeResourceDrops.pack returns an empty
        // stack.
        this.managed = false;
    }

    /**
     * One parallel lane; it counts as active only while batch is above zero and output is
     * non-empty.
     */
    public static final class Work {
        public ItemStack output = ItemStack.EMPTY;
        public BigInteger batch = BigInteger.ZERO;
        public int progress;
        public int finalStep;
        public int speed;

        public boolean active() {
            return this.batch.signum() > 0 && !this.output.isEmpty();
        }

        public void clear() {
            this.output = ItemStack.EMPTY;
            this.batch = BigInteger.ZERO;
            this.progress = 0;
            this.finalStep = 0;
            this.speed = 0;
        }

        private CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            // The empty compound has no "batch" key, so load leaves the lane cleared.
            if (!active()) return tag;
            tag.put("output", this.output.save(registries));
            // Stored as decimal text so the value keeps its size even when it does not fit in a
            // long.
            tag.putString("batch", this.batch.toString());
            tag.putInt("progress", this.progress);
            tag.putInt("finalStep", this.finalStep);
            tag.putInt("speed", this.speed);
            return tag;
        }

        private void load(CompoundTag tag, HolderLookup.Provider registries) {
            clear();
            // A missing batch, or one not stored as a string, leaves the lane cleared.
            if (!tag.contains("batch", Tag.TAG_STRING)) return;
            try {
                this.batch = new BigInteger(tag.getString("batch"));
            } catch (NumberFormatException ignored) {
                return;
            }
            this.output = ItemStack.parseOptional(registries, tag.getCompound("output"));
            // A batch of zero or below, or an output that parses empty, clears the output as well.
            if (!active()) {
                clear();
                return;
            }
            // The clamps hold progress at 0 or more, finalStep at 0 to 16 and speed at 1 or more,
            // so a stored speed of 0 loads as 1 and a finalStep of 20 loads as 16.
            this.progress = Math.max(0, tag.getInt("progress"));
            this.finalStep = Math.max(0, Math.min(16, tag.getInt("finalStep")));
            this.speed = Math.max(1, tag.getInt("speed"));
        }
    }
}
