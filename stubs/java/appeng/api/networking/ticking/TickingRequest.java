// Stand-in for AE2's appeng.api.networking.ticking.TickingRequest: how a machine wants to be ticked when it joins a
// grid.
package appeng.api.networking.ticking;

public record TickingRequest(int minTickRate, int maxTickRate, boolean isSleeping) {
}
