// Stand-in for AE2's appeng.api.upgrades.IUpgradeableObject: something with upgrade cards (the erased return type of
// UpgradeableMenu.getHost, looked up by parallelapi).
package appeng.api.upgrades;

public interface IUpgradeableObject {
    IUpgradeInventory getUpgrades();
}
