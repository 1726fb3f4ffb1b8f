/*
 * Before-create hook for firmware upgrade records that returns the incoming data unchanged, adding
 * no validation or defaults.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.fasterxml.jackson.databind.JsonNode;

public class FirmwareUpgradeHandler implements OnBeforeCreate {

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonNode onBeforeCreate(JsonNode dataIn) {

        return dataIn; // just pass through
    }

}
