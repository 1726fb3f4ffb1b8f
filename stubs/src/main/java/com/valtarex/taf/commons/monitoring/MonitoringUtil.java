// Stand-in for the host platform's API: monitoring helpers shared by plug-ins.
package com.valtarex.taf.commons.monitoring;

import com.fasterxml.jackson.databind.JsonNode;

public final class MonitoringUtil {

    private MonitoringUtil() {
    }

    /** The service of an engine's own type: "IntelligentEngine" gives "intelligentengines". */
    public static String determineServiceNameForSpecificEngineInstance(JsonNode engine) {
        return engine.path("_type").asText().toLowerCase() + "s";
    }

    public static boolean assetIsMonitored(JsonNode asset) {
        return "Enabled".equals(asset.path("monitoringConfiguration").path("monitoringState").asText(null));
    }

    public static String getEngineIdOfAsset(JsonNode asset) {
        return asset.path("monitoringConfiguration").path("engineCriteria").path("engineId").asText(null);
    }
}
