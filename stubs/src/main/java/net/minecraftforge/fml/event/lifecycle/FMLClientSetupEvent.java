// Stand-in for Forge's FMLClientSetupEvent: client setup on the mod bus; queued work runs at once, on the caller's thread.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
