// Stand-in for the voice chat mod's plugin API: a voice chat group.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    String getName();

    boolean hasPassword();
}
