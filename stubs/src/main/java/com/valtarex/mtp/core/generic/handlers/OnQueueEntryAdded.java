// Stand-in for the host platform's API: a hook the host calls on a plug-in bean.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnQueueEntryAdded {

    JsonNode onEntryAdded(JsonNode dataIn);
}
