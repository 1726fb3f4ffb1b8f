// Stand-in for the host platform's API: JSON helpers shared by plug-ins.
package com.valtarex.mtp.commons.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    public static ObjectNode createObjectNode() {
        return JsonNodeFactory.instance.objectNode();
    }

    public static JsonNode deepCopyJsonNode(JsonNode node) {
        return node == null ? null : node.deepCopy();
    }

    /** A new node: a copy of base with the values of updates put over it, objects merged field by field. */
    public static JsonNode merge(JsonNode base, JsonNode updates) {
        if (base == null || !base.isObject() || updates == null || !updates.isObject()) {
            return deepCopyJsonNode(updates == null ? base : updates);
        }
        ObjectNode merged = (ObjectNode) base.deepCopy();
        Iterator<Map.Entry<String, JsonNode>> fields = updates.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            merged.set(field.getKey(), merge(merged.get(field.getKey()), field.getValue()));
        }
        return merged;
    }

    /** Merges each source element into the target element with the same key value, else appends it. */
    public static void mergeArray(ArrayNode target, ArrayNode source, String key) {
        if (source == null) {
            return;
        }
        for (JsonNode element : source) {
            int index = indexOfMatch(target, element, key, null);
            if (index < 0) {
                target.add(element.deepCopy());
            } else {
                target.set(index, merge(target.get(index), element));
            }
        }
    }

    public static JsonNode findMatch(ArrayNode array, JsonNode node, String key, boolean remove) {
        return findMatch(array, node, key, null, remove);
    }

    /** The element whose key1 and key2 values equal the node's, taken out of the array when remove is true. */
    public static JsonNode findMatch(ArrayNode array, JsonNode node, String key1, String key2, boolean remove) {
        int index = indexOfMatch(array, node, key1, key2);
        if (index < 0) {
            return null;
        }
        return remove ? array.remove(index) : array.get(index);
    }

    private static int indexOfMatch(ArrayNode array, JsonNode node, String key1, String key2) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.size(); i++) {
            JsonNode element = array.get(i);
            if (element.path(key1).equals(node.path(key1))
                    && (key2 == null || element.path(key2).equals(node.path(key2)))) {
                return i;
            }
        }
        return -1;
    }

    /** A copy without the top-level fields whose names start with "_". */
    public static ObjectNode copyWithoutPrivateFields(ObjectNode resource) {
        ObjectNode copy = resource.deepCopy();
        List<String> privateFields = new ArrayList<>();
        copy.fieldNames().forEachRemaining(name -> {
            if (name.startsWith("_")) {
                privateFields.add(name);
            }
        });
        return copy.remove(privateFields);
    }

    public static JsonNode toJsonNode(Object value) {
        return MAPPER.valueToTree(value);
    }
}
