// Stand-in for the voice chat mod's plugin API: an event.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
