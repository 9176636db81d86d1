// Stand-in for Mekanism's mekanism.common.upgrade.IUpgradeData: what a machine hands to its higher-tier
// replacement when it is upgraded in place.
package mekanism.common.upgrade;

public interface IUpgradeData {
}
