// Stand-in for Forge's SoundEngineLoadEvent: fired when the sound engine (re)loads, dropping every playing sound.
package net.minecraftforge.client.event.sound;

import net.minecraftforge.eventbus.api.Event;

public class SoundEngineLoadEvent extends Event {
}
