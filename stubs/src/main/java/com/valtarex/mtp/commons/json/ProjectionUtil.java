// Stand-in for the host platform's API: builds the property names of a projection.
package com.valtarex.mtp.commons.json;

import java.util.Arrays;
import java.util.List;

public final class ProjectionUtil {

    private ProjectionUtil() {
    }

    public static List<String> includeFields(String... fields) {
        return Arrays.asList(fields);
    }
}
