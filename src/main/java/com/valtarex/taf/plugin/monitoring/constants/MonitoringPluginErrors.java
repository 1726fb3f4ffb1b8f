/*
 * Holds the message keys the monitoring plugin uses for its error messages, as public string
 * constants in a class that cannot be instantiated. Each value is a dotted key. All but one start
 * with the taf-plugin-monitoring prefix, and RESOUCE_NOT_FOUND instead refers to a core HTTP 404
 * key. Callers pass on the values, not the constant names, so editing a value changes the key that
 * reaches whoever looks it up, while renaming a constant affects only Java code that refers to it.
 */
package com.valtarex.taf.plugin.monitoring.constants;

/**
 * Used by the Monitoring Plugin for applicable error messages.
 */
public class MonitoringPluginErrors {

    /**
     * The constructor is private and empty and the class has only static members, so it is never
     * instantiated.
     */
    private MonitoringPluginErrors() {
    }
    
    /**
     * This key, and the ones at INVALID_PROTOCOL_TYPE_DEFINED and
     * PROTOCOL_MISSING_SPECIFIC_CONFIGURATION, use hyphens inside segments while most keys use
     * dots only. A key must therefore be copied exactly, not rebuilt from a pattern.
     */
    public static final String RELATIONSHIP_EXISTS_WITH_PROTOCOL_CONFIGURATION = "taf-plugin-monitoring.protocol-configuration.existing-relationship-found";
    /**
     * Engine registration keys run from here through INCORRECT_STATE_FOR_UNREGISTRATION. The key
     * text separates an operation that failed ("unable.to") from a request made in the wrong prior
     * state ("incorrect.state.for").
     */
    public static final String ENGINE_ALREADY_REGISTERED = "taf-plugin-monitoring.error.engine.already.registered";
    public static final String ENGINE_NOT_AVAILABLE = "taf-plugin-monitoring.engine.not.available";
    public static final String UNABLE_TO_REGISTER_ENGINE = "taf-plugin-monitoring.error.unable.to.register.engine";
    public static final String INCORRECT_STATE_FOR_REGISTRATION = "taf-plugin-monitoring.error.incorrect.state.for.registration";
    public static final String UNABLE_TO_UNREGISTER_ENGINE = "taf-plugin-monitoring.error.unable.to.unregister.engine";
    public static final String INCORRECT_STATE_FOR_UNREGISTRATION = "taf-plugin-monitoring.error.incorrect.state.for.unregistration";
    public static final String MISSING_IDENTIFICATION = "taf-plugin-monitoring.error.missing.identification";
    public static final String INVALID_PROTOCOL_TYPE_DEFINED = "taf-plugin-monitoring.error.invalid-protocol-type";
    public static final String PROTOCOL_MISSING_SPECIFIC_CONFIGURATION = "taf-plugin-monitoring.error.protocol-specific-configuration.not-found";
    /**
     * This is the only key without the plugin prefix; its value is the core HTTP 404 key.
     */
    public static final String RESOUCE_NOT_FOUND = "mtp.core.error.http.status.404";
    public static final String ENGINE_COMPONENT_NOT_AVAILABLE = "taf-plugin-monitoring.enginemanagement.component.not.available";
    /**
     * These three keys cover an asset that lacks monitoring setup, a protocol configuration or an
     * address.
     */
    public static final String NOT_CONFIGURED_FOR_MONITORING = "taf-plugin-monitoring.error.asset.not.configured.for.monitoring";
    public static final String NO_PRTOTOCOL_CONFIGURATION = "taf-plugin-monitoring.error.asset.no.protocol.configuration";
    public static final String NOT_CONFIGURED_WITH_ADDRESS_MONITORING = "taf-plugin-monitoring.error.asset.not.configured.with.address.monitoring";
    /**
     * Keys for missing definitions and mappings, followed by the refusals to delete a mapping,
     * definition or specification.
     */
    public static final String NO_MONITORING_DEFINITIONS_FOR_MAPPING = "taf-plugin-monitoring.error.no.monitoring.definitions.for.mapping";
    public static final String NO_MONITORING_DEFINITIONS_FOR_SPECIFICATION = "taf-plugin-monitoring.error.no.monitoring.definitions.for.specification";
    public static final String NO_PRODUCT_MONITORING_MAPPINGS_FOUND = "taf-plugin-monitoring.error.no.product.monitoring.mappings.found";
    public static final String CANNOT_DELETE_PRODUCT_MONITORING_MAPPING = "taf-plugin-monitoring.error.cannot.delete.product.monitoring.mapping";
    public static final String CANNOT_DELETE_MONITORING_DEFINITION = "taf-plugin-monitoring.error.cannot.delete.monitoring.definition";
    public static final String CANNOT_DELETE_MONITORING_SPECIFICATION = "taf-plugin-monitoring.error.cannot.delete.monitoring.specification";
    public static final String UNSUPPORTED_PROTOCOL = "taf-plugin-monitoring.error.unsupported.protocol";
    /**
     * Programmatic-name validation is split into separate keys for system and custom items,
     * followed by the three refusals to add an override.
     */
    public static final String INVALID_PROGRAMMATIC_NAME_FOR_SYSTEM = "taf-plugin-monitoring.error.invalid.programmatic.name.for.system";
    public static final String INVALID_PROGRAMMATIC_NAME_FOR_CUSTOM = "taf-plugin-monitoring.error.invalid.programmatic.name.for.custom";
    public static final String CANNOT_ADD_OVERRIDE_MONITORING_SPECIFICATION = "taf-plugin-monitoring.error.cannot.add.override.monitoring.specification";
    public static final String CANNOT_ADD_OVERRIDE_MONITORING_DEFINITION = "taf-plugin-monitoring.error.cannot.add.override.monitoring.definition";
    public static final String CANNOT_ADD_OVERRIDE_PRODUCT_MONITORING_MAPPING = "taf-plugin-monitoring.error.cannot.add.override.product.monitoring.mapping";
    /**
     * All three keys here contain "cannot.delete.system.with.override", while the constant names
     * shorten this to CANNOT_DELETE_SYSTEM_, so the override condition appears only in the value.
     */
    public static final String CANNOT_DELETE_SYSTEM_MONITORING_SPECIFICATION = "taf-plugin-monitoring.error.cannot.delete.system.with.override.monitoring.specification";
    public static final String CANNOT_DELETE_SYSTEM_MONITORING_DEFINITION = "taf-plugin-monitoring.error.cannot.delete.system.with.override.monitoring.definition";
    public static final String CANNOT_DELETE_SYSTEM_PRODUCT_MONITORING_MAPPING = "taf-plugin-monitoring.error.cannot.delete.system.with.override.product.monitoring.mapping";
    public static final String MISSING_ADDRESS_FOR_MONITORED_ASSET = "taf-plugin-monitoring.error.missing.address.for.monitored.asset";
    public static final String MISSING_MONITORING_CONFIGURATION_FOR_MONITORED_ASSET = "taf-plugin-monitoring.error.missing.configuration.for.monitored.asset";
    public static final String INVALID_MONITORING_CONFIGURATION_FOR_MONITORED_ASSET = "taf-plugin-monitoring.error.invalid.configuration.for.monitored.asset";
    /**
     * This differs from UNABLE_TO_UNREGISTER_ENGINE by the trailing "has.devices" segment, which
     * marks refusal because devices are still attached.
     */
    public static final String UNABLE_TO_UNREGISTER_ENGINE_WITH_DEVICES = "taf-plugin-monitoring.error.unable.to.unregister.engine.has.devices";
    public static final String PROTOCOL_MISSING_RANK_WEIGHT = "taf-plugin-monitoring.error.protocol.missing.rank.weight";
    public static final String MISSING_DIRECT_PRODUCT_REFERENCES = "taf-plugin-monitoring.error.missing.direct.product.references";
    public static final String MISSING_PRODUCT_REFERENCES = "taf-plugin-monitoring.error.missing.product.references";
    public static final String INVALID_PRODUCT_REFERENCES = "taf-plugin-monitoring.error.invalid.product.references";
    /**
     * Asset command keys run through ASSET_COMMAND_NOT_SUPPORTED. UNSUPPORTED_ADAPTER is the
     * exception, as its key lacks the "asset.command" segment.
     */
    public static final String ASSET_COMMAND_ALREADY_EXECUTED = "taf-plugin-monitoring.error.asset.command.already.executed";
    public static final String ASSET_COMMAND_ASSET_DOES_NOT_EXIST = "taf-plugin-monitoring.error.asset.command.asset.does.not.exist";
    public static final String ASSET_COMMAND_CANNOT_BE_EXECUTED_NOT_MONITORED = "taf-plugin-monitoring.error.asset.command.cannot.be.executed.not.monitored";
    public static final String UNSUPPORTED_ADAPTER = "taf-plugin-monitoring.error.unsupported.adapter";
    /**
     * The constant is named CANNOT_START, but its key text reads
     * "unable.to.initiate.successfully".
     */
    public static final String ASSET_COMMAND_CANNOT_START = "taf-plugin-monitoring.error.asset.command.unable.to.initiate.successfully";
    public static final String ASSET_COMMAND_CANCEL_NOT_ALLOWED = "taf-plugin-monitoring.error.asset.command.cancel.cannot.be.executed";
    public static final String ASSET_COMMAND_NOT_SUPPORTED = "taf-plugin-monitoring.error.asset.command.not.supported.by.adapter";
}
