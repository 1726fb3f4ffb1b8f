// Stand-in for the host platform's API: helpers for stored resources.
package com.valtarex.mtp.commons.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    public static JsonNode copyWithoutPrivateFields(JsonNode resource) {
        return JsonUtil.copyWithoutPrivateFields((ObjectNode) resource);
    }
}
