/*
 * Patches Mekanism's basic inventory slot so that, once enabled with a multiplier, it keeps an
 * exact BigInteger item amount and a one-item template in a NativeStorageState instead of relying
 * on the int count in current. While enabled, current is only a projection: the stored item,
 * capped at one max stack, rewritten by every write. The slot's getStack, getCount, getLimit,
 * setStack, insertItem, extractItem, setStackSize, growStack and NBT save/load are intercepted at
 * their head and routed through the exact insert, extract and grow logic. While disabled, every
 * hook returns early and the slot behaves as before.
 */
package icu.kudikan.parallelapi.mixin.mekanism;

import icu.kudikan.parallelapi.mekanism.NativeResourceStorage;
import icu.kudikan.parallelapi.mekanism.NativeStorageState;

import java.math.BigInteger;
import java.util.function.BiPredicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.SerializerHelper;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.inventory.slot.FuelInventorySlot;
import mekanism.common.inventory.slot.InputInventorySlot;
import mekanism.common.inventory.slot.InternalInventorySlot;
import mekanism.common.inventory.slot.OutputInventorySlot;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.common.inventory.slot.BasicInventorySlot", remap = false)
public abstract class NativeItemStorageMixin implements NativeResourceStorage<ItemStack>, IInventorySlot {
    @Shadow protected ItemStack current;
    @Shadow @Final private BiPredicate<ItemStack, AutomationType> canExtract;

    /**
     * Source of truth for the enabled flag, exact amount, template and capacity while enabled;
     * current is derived from it.
     */
    @Unique private final NativeStorageState<ItemStack> parallelapi$state = new NativeStorageState<>();
    /**
     * True only inside parallelapi$capacity's own getLimit call, so the getLimit hook lets the
     * slot's configured limit through instead of answering with the scaled capacity and recursing.
     */
    @Unique private boolean parallelapi$readingBaseLimit;

    @Shadow public abstract boolean isItemValidForInsertion(ItemStack stack, AutomationType type);

    @Override public boolean parallelapi$isEnabled() { return parallelapi$state.enabled(); }

    @Override
    public void parallelapi$enable(BigInteger multiplier) {
        var slot = (Object) this;
        // Only exact BasicInventorySlot instances and input, output, fuel or internal slots
        // (including their subclasses) can be enabled; any other BasicInventorySlot subclass
        // returns without change.
        if (slot.getClass() != BasicInventorySlot.class && !(slot instanceof InputInventorySlot)
                && !(slot instanceof OutputInventorySlot) && !(slot instanceof FuelInventorySlot)
                && !(slot instanceof InternalInventorySlot)) return;
        boolean active = parallelapi$isEnabled();
        // On the first enable the existing content seeds the state: a one-item copy as template
        // plus the current count, e.g. 40 cobblestone passes cobblestone x1 and 40; an already
        // active or empty slot passes no fallback.
        ItemStack fallback = !active && !current.isEmpty() ? current.copyWithCount(1) : null;
        var changed = parallelapi$state.enable(multiplier, fallback, BigInteger.valueOf(current.getCount()));
        // The projection is refreshed only on the disabled-to-enabled transition, so current
        // matches the state's view from then on.
        if (!active && parallelapi$isEnabled()) parallelapi$project();
        if (changed) onContentsChanged();
    }

    /**
     * While disabled the exact amount is just the int count of current.
     */
    @Override public BigInteger parallelapi$amount() { return parallelapi$isEnabled() ? parallelapi$state.amount() : BigInteger.valueOf(current.getCount()); }

    @Override
    public ItemStack parallelapi$template() {
        var stored = parallelapi$isEnabled() ? parallelapi$state.template() : current;
        // The result is always either EMPTY or a fresh copy with count 1, so callers can't alter
        // the stored template.
        return stored == null || stored.isEmpty() ? ItemStack.EMPTY : stored.copyWithCount(1);
    }

    @Override
    public BigInteger parallelapi$capacity(ItemStack resource) {
        // Makes the getLimit hook fall through so the slot's own limit is read
        parallelapi$readingBaseLimit = true;
        int configured;
        try {
            configured = getLimit(resource);
        } finally {
            parallelapi$readingBaseLimit = false;
        }
        // Enabled: the state derives capacity from the configured limit. Disabled: the limit is
        // raised to the held amount, e.g. limit 64 with 70 held reports 70, so an overfilled slot
        // never shows negative room.
        return parallelapi$isEnabled() ? parallelapi$state.capacity(BigInteger.valueOf(configured))
                : BigInteger.valueOf(configured).max(parallelapi$amount());
    }

    @Override
    public boolean parallelapi$compatible(ItemStack resource) {
        // An empty resource is never compatible; an empty slot takes any item; otherwise item and
        // components must match the template.
        return !resource.isEmpty() && (parallelapi$amount().signum() == 0
                || ItemStack.isSameItemSameComponents(parallelapi$template(), resource));
    }

    @Override
    public BigInteger parallelapi$insert(ItemStack resource, BigInteger amount, boolean simulate, AutomationType auto) {
        NativeStorageState.requireAmount(amount);
        if (!parallelapi$isEnabled() || amount.signum() == 0 || !parallelapi$compatible(resource)
                || !isItemValidForInsertion(resource, auto)) return BigInteger.ZERO;
        // Accepted is amount capped by the state's room for the current capacity, e.g. 250 offered
        // with room 100 accepts 100.
        var room = parallelapi$state.room(parallelapi$capacity(resource));
        var accepted = amount.min(room);
        // Simulation only computes; the new resource becomes the template, which matters when the
        // slot was empty.
        if (!simulate && accepted.signum() > 0) parallelapi$write(resource, parallelapi$amount().add(accepted));
        return accepted;
    }

    @Override
    public BigInteger parallelapi$extract(BigInteger amount, boolean simulate, AutomationType auto) {
        NativeStorageState.requireAmount(amount);
        if (!parallelapi$isEnabled() || amount.signum() == 0 || parallelapi$amount().signum() == 0
                || !canExtract.test(parallelapi$visible(), auto)) return BigInteger.ZERO;
        var removed = amount.min(parallelapi$amount());
        if (!simulate && removed.signum() > 0) parallelapi$write(parallelapi$template(), parallelapi$amount().subtract(removed));
        return removed;
    }

    @Unique
    private ItemStack parallelapi$visible() {
        var stored = parallelapi$template();
        if (stored.isEmpty()) return ItemStack.EMPTY;
        // Count is capped at the max stack size, so intValue never overflows, e.g. 1000 ender
        // pearls (max 16) shows 16.
        return stored.copyWithCount(parallelapi$amount().min(BigInteger.valueOf(stored.getMaxStackSize())).intValue());
    }

    /**
     * Keeps the shadowed field in step, so Mekanism code reading current directly sees a
     * normal-sized stack.
     */
    @Unique private void parallelapi$project() { current = parallelapi$visible(); }

    @Unique
    private void parallelapi$write(ItemStack resource, BigInteger amount) {
        // A zero amount stores a null template, emptying the slot so it accepts any item next;
        // projection and change notification always follow.
        parallelapi$state.set(amount.signum() == 0 ? null : resource.copyWithCount(1), amount);
        parallelapi$project();
        onContentsChanged();
    }

    @Override
    public void parallelapi$clear() {
        // Disabled slots use the default setEmpty; enabled slots write only when something is
        // held, avoiding a needless change event.
        if (!parallelapi$isEnabled()) IInventorySlot.super.setEmpty();
        else if (parallelapi$amount().signum() != 0) parallelapi$write(ItemStack.EMPTY, BigInteger.ZERO);
    }

    @Override public void setEmpty() { parallelapi$clear(); }

    @Inject(method = "getStack", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$getStack(CallbackInfoReturnable<ItemStack> cir) { if (parallelapi$isEnabled()) cir.setReturnValue(parallelapi$visible()); }

    @Inject(method = "getCount", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$getCount(CallbackInfoReturnable<Integer> cir) {
        if (parallelapi$isEnabled()) cir.setReturnValue(NativeStorageState.intView(parallelapi$amount()));
    }

    @Inject(method = "getLimit", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$getLimit(ItemStack resource, CallbackInfoReturnable<Integer> cir) {
        if (parallelapi$isEnabled() && !parallelapi$readingBaseLimit) {
            cir.setReturnValue(NativeStorageState.intView(parallelapi$capacity(resource)));
        }
    }

    @Inject(method = "setStack(Lnet/minecraft/world/item/ItemStack;Z)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$setStack(ItemStack requested, boolean validate, CallbackInfo ci) {
        if (!parallelapi$isEnabled()) return;
        if (!requested.isEmpty() && validate && !isItemValid(requested)) {
            // Mirrors the validation failure of the slot's own setStack, since the original body
            // is cancelled below.
            throw new RuntimeException("Invalid stack for slot: " + requested + " " + requested.getComponentsPatch());
        }
        var amount = BigInteger.valueOf(requested.getCount());
        var template = requested;
        // A different item may replace the content only if nothing beyond the visible count would
        // be lost, e.g. 200 stone shown as 64 throws, while 30 stone is replaced by the requested
        // stack.
        if (!requested.isEmpty() && !parallelapi$compatible(requested)) {
            if (parallelapi$amount().compareTo(BigInteger.valueOf(parallelapi$visible().getCount())) > 0) {
                throw new IllegalStateException("Clear exact slot via parallelapi$clear() before replacing its item variant");
            }
        } else {
            var projection = BigInteger.valueOf(parallelapi$visible().getCount());
            // For the same item or an empty request, reconcile turns the requested count into a
            // new exact amount using the exact amount and the visible count the caller could see.
            amount = NativeStorageState.reconcile(parallelapi$amount(), projection, amount);
            // An empty request keeps the stored template so any amount reconcile leaves still has
            // an item to write.
            if (requested.isEmpty()) template = parallelapi$template();
        }
        // Skipped when both old and new amounts are zero, so an empty slot set to empty fires no
        // change.
        if (amount.signum() != 0 || parallelapi$amount().signum() != 0) parallelapi$write(template, amount);
        // Always cancelled while enabled so the original setStack never overwrites current.
        ci.cancel();
    }

    @Inject(method = "insertItem", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$insertItem(ItemStack stack, Action action, AutomationType auto, CallbackInfoReturnable<ItemStack> cir) {
        if (!parallelapi$isEnabled()) return;
        var accepted = parallelapi$insert(stack, BigInteger.valueOf(stack.getCount()), action.simulate(), auto);
        // Remainder is the input minus what fit, e.g. 64 offered and 10 accepted returns 54;
        // accepted never exceeds the stack count so intValue fits, and nothing accepted returns
        // the same stack object.
        cir.setReturnValue(accepted.signum() == 0 ? stack : stack.copyWithCount(stack.getCount() - accepted.intValue()));
    }

    @Inject(method = "extractItem", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$extractItem(int amount, Action action, AutomationType auto, CallbackInfoReturnable<ItemStack> cir) {
        if (!parallelapi$isEnabled()) return;
        var template = parallelapi$template();
        // Request is clamped to 0..max stack size, e.g. extractItem(100) on ender pearls asks for
        // 16.
        int exportable = template.isEmpty() ? 0 : Math.min(Math.max(0, amount), template.getMaxStackSize());
        var removed = parallelapi$extract(BigInteger.valueOf(exportable), action.simulate(), auto);
        cir.setReturnValue(removed.signum() == 0 ? ItemStack.EMPTY : template.copyWithCount(removed.intValue()));
    }

    @Inject(method = "setStackSize", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$setStackSize(int amount, Action action, CallbackInfoReturnable<Integer> cir) {
        if (!parallelapi$isEnabled()) return;
        var template = parallelapi$template();
        // A request above the max stack size is read against the int view of the whole amount,
        // otherwise against the visible count; e.g. 500 held (max 64): setStackSize(300) uses 500,
        // setStackSize(10) uses 64.
        var projection = !template.isEmpty() && amount > template.getMaxStackSize()
                ? BigInteger.valueOf(NativeStorageState.intView(parallelapi$amount()))
                : BigInteger.valueOf(parallelapi$visible().getCount());
        var next = NativeStorageState.reconcile(parallelapi$amount(), projection, BigInteger.valueOf(Math.max(0, amount)))
                .min(parallelapi$capacity(parallelapi$template()));
        // An empty slot has no template, so it can't be sized up from nothing.
        if (parallelapi$amount().signum() == 0) next = BigInteger.ZERO;
        // Simulated or unchanged sizes write nothing; the int view of the would-be amount is still
        // returned.
        if (action.execute() && !next.equals(parallelapi$amount())) parallelapi$write(parallelapi$template(), next);
        cir.setReturnValue(NativeStorageState.intView(next));
    }

    @Unique
    private BigInteger parallelapi$grow(BigInteger requested, Action action) {
        if (parallelapi$amount().signum() == 0) return BigInteger.ZERO;
        // Growth is capped by the remaining room; shrinking is capped at the held amount, e.g. 5
        // held and -8 requested gives -5, so the amount never goes negative.
        var delta = requested.signum() > 0
                ? requested.min(parallelapi$state.room(parallelapi$capacity(parallelapi$template())))
                : requested.max(parallelapi$amount().negate());
        if (action.execute() && delta.signum() != 0) {
            parallelapi$write(parallelapi$template(), parallelapi$amount().add(delta));
        }
        return delta;
    }

    @Inject(method = "growStack", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$growStack(int grow, Action action, CallbackInfoReturnable<Integer> cir) {
        if (parallelapi$isEnabled()) cir.setReturnValue(NativeStorageState.intView(parallelapi$grow(BigInteger.valueOf(grow), action)));
    }

    @Override
    public BigInteger parallelapi$consumeForRecipe(BigInteger amount, boolean simulate) {
        NativeStorageState.requireAmount(amount);
        if (!parallelapi$isEnabled()) return BigInteger.ZERO;
        // Consumption is a negative grow negated back, e.g. consuming 3 of 5 calls grow(-3), gets
        // -3 and returns 3.
        return parallelapi$grow(amount.negate(), simulate ? Action.SIMULATE : Action.EXECUTE).negate();
    }

    @Override
    public int shrinkStack(int amount, Action action) {
        // Enabled shrinking goes through grow so amounts beyond an int stack are handled; the
        // removed count is returned as a positive int view.
        if (!parallelapi$isEnabled()) return IInventorySlot.super.shrinkStack(amount, action);
        return NativeStorageState.intView(parallelapi$grow(BigInteger.valueOf(amount).negate(), action).negate());
    }

    @Inject(method = "serializeNBT(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$save(HolderLookup.Provider provider, CallbackInfoReturnable<CompoundTag> cir) {
        if (!parallelapi$isEnabled()) return;
        var tag = new CompoundTag();
        parallelapi$state.save(tag);
        // Item data is written only when something is held: the oversized visible stack under
        // "item" and the one-item template separately.
        if (parallelapi$amount().signum() > 0) {
            tag.put("item", SerializerHelper.saveOversized(provider, parallelapi$visible()));
            tag.put("parallelapi:template", parallelapi$template().save(provider));
        }
        cir.setReturnValue(tag);
    }

    @Inject(method = "deserializeNBT(Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void parallelapi$load(HolderLookup.Provider provider, CompoundTag tag, CallbackInfo ci) {
        var count = NativeStorageState.readAmount(tag);
        // With no exact amount in the tag and the slot not enabled, the original deserializer
        // runs.
        if (count == null && !parallelapi$isEnabled()) return;
        // The dedicated template key wins; otherwise the template comes from the "item" entry.
        var template = tag.contains("parallelapi:template")
                ? ItemStack.parseOptional(provider, tag.getCompound("parallelapi:template"))
                : SerializerHelper.parseOversizedOptional(provider, tag.getCompound("item"));
        // Tags without an exact amount, or with a nonzero amount but no readable template, are
        // read as a plain stack whose count becomes the exact amount; a disabled slot leaves them
        // to the original code.
        if (count == null || (count.signum() != 0 && template.isEmpty())) {
            if (!parallelapi$isEnabled()) return;
            var legacy = SerializerHelper.parseOversizedOptional(provider, tag.getCompound("item"));
            parallelapi$write(legacy, BigInteger.valueOf(legacy.getCount()));
            ci.cancel();
            return;
        }
        // Zero amount loads a null template, matching how write empties the slot.
        parallelapi$state.load(count.signum() == 0 ? null : template.copyWithCount(1), count, tag);
        parallelapi$project();
        onContentsChanged();
        ci.cancel();
    }
}
