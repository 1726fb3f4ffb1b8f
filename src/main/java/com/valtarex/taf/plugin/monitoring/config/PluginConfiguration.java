/*
 * Registers the monitoring plugin's handlers, actions, commands and service objects as Spring
 * beans, each under an explicit name. Every factory method calls a no-argument constructor and
 * passes nothing in, and no bean method calls another, so this class supplies only instances and
 * wires none of them together. Because the class is a Spring @Configuration and no scope is set,
 * each bean is a singleton: the context holds one instance per name, and calls to a factory method
 * through the container return that same instance. The order of the methods here sets no
 * dependency order between the beans.
 */
package com.valtarex.taf.plugin.monitoring.config;

import com.valtarex.taf.plugin.monitoring.handlers.AssetCommandCancelAction;
import com.valtarex.taf.plugin.monitoring.handlers.AssetCommandExecuteAction;
import com.valtarex.taf.plugin.monitoring.handlers.AssetCommandHandler;
import com.valtarex.taf.plugin.monitoring.handlers.ChangeMonitoringCommand;
import com.valtarex.taf.plugin.monitoring.handlers.CleanupDeviceCommand;
import com.valtarex.taf.plugin.monitoring.handlers.DetermineBestMatchingSpecificationAction;
import com.valtarex.taf.plugin.monitoring.handlers.DetermineImpactHandler;
import com.valtarex.taf.plugin.monitoring.handlers.DetermineSpecificationsAction;
import com.valtarex.taf.plugin.monitoring.handlers.EngineHandler;
import com.valtarex.taf.plugin.monitoring.handlers.EngineMonitorCommand;
import com.valtarex.taf.plugin.monitoring.handlers.EngineMonitorInitializer;
import com.valtarex.taf.plugin.monitoring.handlers.FirmwareUpgradeHandler;
import com.valtarex.taf.plugin.monitoring.handlers.GenerateEffectiveMonitoringRulesCommandHandler;
import com.valtarex.taf.plugin.monitoring.handlers.GetAlarmTypesAction;
import com.valtarex.taf.plugin.monitoring.handlers.GetEffectiveDefinitionsAction;
import com.valtarex.taf.plugin.monitoring.handlers.GetEffectiveSpecificationAction;
import com.valtarex.taf.plugin.monitoring.handlers.GetEventProgrammaticNamesAction;
import com.valtarex.taf.plugin.monitoring.handlers.GetEventTypesAction;
import com.valtarex.taf.plugin.monitoring.handlers.GetSpecificationEventTypesAction;
import com.valtarex.taf.plugin.monitoring.handlers.GetUpsAlarmTypesAction;
import com.valtarex.taf.plugin.monitoring.handlers.HandlerHelper;
import com.valtarex.taf.plugin.monitoring.handlers.IsChangeAllowedHandler;
import com.valtarex.taf.plugin.monitoring.handlers.MonitoredObjectUpdateHandler;
import com.valtarex.taf.plugin.monitoring.handlers.MonitoredObjectsHandler;
import com.valtarex.taf.plugin.monitoring.handlers.MonitoringDefinitionHandler;
import com.valtarex.taf.plugin.monitoring.handlers.MonitoringSpecificationHandler;
import com.valtarex.taf.plugin.monitoring.handlers.PluginLifecycleHandler;
import com.valtarex.taf.plugin.monitoring.handlers.ProductMonitoringMappingHandler;
import com.valtarex.taf.plugin.monitoring.handlers.ProtocolConfigurationsHandler;
import com.valtarex.taf.plugin.monitoring.handlers.RegisterEngineAction;
import com.valtarex.taf.plugin.monitoring.handlers.RegisterEngineCommand;
import com.valtarex.taf.plugin.monitoring.handlers.UnregisterEngineAction;
import com.valtarex.taf.plugin.monitoring.handlers.UnregisterEngineCommand;
import com.valtarex.taf.plugin.monitoring.handlers.UpdateStatusHandler;
import com.valtarex.taf.plugin.monitoring.services.EffectiveMonitoringDefinition;
import com.valtarex.taf.plugin.monitoring.services.EffectiveMonitoringSpecification;
import com.valtarex.taf.plugin.monitoring.services.EffectiveProductMonitoringMapping;
import com.valtarex.taf.plugin.monitoring.services.EngineManager;
import com.valtarex.taf.plugin.monitoring.services.MonitoredObject;
import com.valtarex.taf.plugin.monitoring.services.MonitoringEvents;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the beans required by the monitoring plugin.
 */
@Configuration
public class PluginConfiguration {

    /**
     * The name attribute, not the method name, is the bean's identifier, so any lookup by name
     * must use "protocolConfigurationsHandler" exactly. Renaming the method leaves that lookup
     * working, while changing the string breaks it. The same holds for every factory method below.
     */
    @Bean(name = "protocolConfigurationsHandler")
    public ProtocolConfigurationsHandler getProtocolConfigurationsHandler() {
        return new ProtocolConfigurationsHandler();
    }

    /**
     * This method has no get prefix, unlike most here, but since the bean name is given
     * explicitly, the method's own name takes no part in lookup.
     */
    @Bean(name = "generateEffectiveMonitoringRules")
    public GenerateEffectiveMonitoringRulesCommandHandler generateEffectiveMonitoringRules() {
        return new GenerateEffectiveMonitoringRulesCommandHandler();
    }

    /**
     * Unlike the handler beans, this comes from the services package. With the default singleton
     * scope, one EngineManager instance serves every injection point that asks for it in this
     * context.
     */
    @Bean(name = "engineManager")
    public EngineManager getEngineManager() {
        return new EngineManager();
    }

    @Bean(name = "engineHandler")
    public EngineHandler getEngineHandler() {
        return new EngineHandler();
    }

    /**
     * Registration exists both as an action and, below, as a command. These are separate beans of
     * distinct types whose names differ only by suffix, so a lookup by name must pick the exact
     * one.
     */
    @Bean(name = "registerEngineAction")
    public RegisterEngineAction getRegisterEngineAction() {
        return new RegisterEngineAction();
    }

    @Bean(name = "unregisterEngineAction")
    public UnregisterEngineAction getUnregisterEngineAction() {
        return new UnregisterEngineAction();
    }

    /**
     * Paired with the command at the next method. The register and unregister variants are
     * independent singletons; creating one does not create the other.
     */
    @Bean(name = "registerEngineCommand")
    public RegisterEngineCommand getRegisterEngineCommand() {
        return new RegisterEngineCommand();
    }

    @Bean(name = "unregisterEngineCommand")
    public UnregisterEngineCommand getUnregisterEngineCommand() {
        return new UnregisterEngineCommand();
    }

    @Bean(name = "handlerHelper")
    public HandlerHelper getHandlerHelper() {
        return new HandlerHelper();
    }

    /**
     * The three "effective" service objects below are singletons too, so any state one of them
     * keeps is the same for every user of that bean in the context.
     */
    @Bean(name = "effectiveMonitoringDefinition")
    public EffectiveMonitoringDefinition getEffectiveMonitoringDefinition() {
        return new EffectiveMonitoringDefinition();
    }

    @Bean(name = "effectiveMonitoringSpecification")
    public EffectiveMonitoringSpecification getEffectiveMonitoringSpecification() {
        return new EffectiveMonitoringSpecification();
    }

    @Bean(name = "effectiveProductMonitoringMapping")
    public EffectiveProductMonitoringMapping getEffectiveProductMonitoringMapping() {
        return new EffectiveProductMonitoringMapping();
    }

    /**
     * Despite a name that reads like a single data item, the default scope makes this one shared
     * instance rather than a new object for each use.
     */
    @Bean(name = "monitoredObject")
    public MonitoredObject getMonitoredObject() {
        return new MonitoredObject();
    }

    @Bean(name = "cleanupDeviceCommand")
    public CleanupDeviceCommand getCleanupDeviceCommand() {
        return new CleanupDeviceCommand();
    }

    @Bean(name = "changeMonitoringCommand")
    public ChangeMonitoringCommand getChangeMonitoringCommand() {
        return new ChangeMonitoringCommand();
    }

    @Bean(name = "monitoringEvents")
    public MonitoringEvents getMonitoringEvents() {
        return new MonitoringEvents();
    }

    /**
     * The bean name "getEffective" is shorter than both the type and the method name. A lookup by
     * "getEffectiveSpecificationAction" finds nothing, because an explicit name replaces the
     * method-name default.
     */
    @Bean(name = "getEffective")
    public GetEffectiveSpecificationAction getEffectiveSpecificationAction() {
        return new GetEffectiveSpecificationAction();
    }

    @Bean(name = "getEffectiveDefinitions")
    public GetEffectiveDefinitionsAction getEffectiveDefinitionsAction() {
        return new GetEffectiveDefinitionsAction();
    }

    /**
     * From here through getSpecificationEventTypes, each bean name equals its method name, so the
     * explicit name and Spring's default would coincide. Changing either one alone makes them
     * differ, and only the name attribute counts.
     */
    @Bean(name = "getEventProgrammaticNames")
    public GetEventProgrammaticNamesAction getEventProgrammaticNames() {
        return new GetEventProgrammaticNamesAction();
    }

    @Bean(name = "getUpsAlarmTypes")
    public GetUpsAlarmTypesAction getUpsAlarmTypes() {
        return new GetUpsAlarmTypesAction();
    }

    @Bean(name = "getAlarmTypes")
    public GetAlarmTypesAction getAlarmTypes() {
        return new GetAlarmTypesAction();
    }

    @Bean(name = "getEventTypes")
    public GetEventTypesAction getEventTypes() {
        return new GetEventTypesAction();
    }

    @Bean(name = "getSpecificationEventTypes")
    public GetSpecificationEventTypesAction getSpecificationEventTypes() {
        return new GetSpecificationEventTypesAction();
    }

    /**
     * Here the name drops the Action suffix that the method name carries, so
     * "determineSpecificationsAction" is not a valid lookup name.
     */
    @Bean(name = "determineSpecifications")
    public DetermineSpecificationsAction determineSpecificationsAction() {
        return new DetermineSpecificationsAction();
    }

    /**
     * The name "determineBestMatch" omits the rest of the type name; callers must use this short
     * form.
     */
    @Bean(name = "determineBestMatch")
    public DetermineBestMatchingSpecificationAction determineBestMatchingSpecificationAction() {
        return new DetermineBestMatchingSpecificationAction();
    }

    @Bean(name = "monitoringSpecificationHandler")
    public MonitoringSpecificationHandler getMonitoringSpecificationHandler() {
        return new MonitoringSpecificationHandler();
    }

    @Bean(name = "productMonitoringMappingHandler")
    public ProductMonitoringMappingHandler getProductMonitoringMappingHandler() {
        return new ProductMonitoringMappingHandler();
    }

    @Bean(name = "monitoringDefinitionHandler")
    public MonitoringDefinitionHandler getMonitoringDefinitionHandler() {
        return new MonitoringDefinitionHandler();
    }

    /**
     * Both this bean and the next are named without the Handler suffix ("isChangeAllowed",
     * "determineImpact"), while their method names keep it.
     */
    @Bean(name = "isChangeAllowed")
    public IsChangeAllowedHandler getIsChangeAllowedHandler() {
        return new IsChangeAllowedHandler();
    }

    @Bean(name = "determineImpact")
    public DetermineImpactHandler getDetermineImpactHandler() {
        return new DetermineImpactHandler();
    }

    @Bean(name = "monitoredObjectUpdateHandler")
    public MonitoredObjectUpdateHandler getMonitoredObjectUpdateHandler() {
        return new MonitoredObjectUpdateHandler();
    }

    /**
     * The engine monitor command and its initializer are separate beans created from no-argument
     * constructors; nothing here links one to the other.
     */
    @Bean(name = "engineMonitorCommand")
    public EngineMonitorCommand getEngineMonitorCommand() {
        return new EngineMonitorCommand();
    }

    @Bean(name = "engineMonitorInitializer")
    public EngineMonitorInitializer getEngineMonitorInitializer() {
        return new EngineMonitorInitializer();
    }

    @Bean(name = "updateStatusHandler")
    public UpdateStatusHandler getUpdateStatusHandler() {
        return new UpdateStatusHandler();
    }

    @Bean(name = "pluginLifecycleHandler")
    public PluginLifecycleHandler getPluginLifecycleHandler() {
        return new PluginLifecycleHandler();
    }

    @Bean(name = "monitoredObjectsHandler")
    public MonitoredObjectsHandler getMonitoredObjectsHandler() {
        return new MonitoredObjectsHandler();
    }
    
    /**
     * Asset command handling is split across three beans: an execute action, a cancel action and
     * the handler below. Each is its own singleton under its own name.
     */
    @Bean(name = "assetCommandExecuteAction")
    public AssetCommandExecuteAction getAssetCommandExecuteAction() {
        return new AssetCommandExecuteAction();
    }
    
    @Bean(name = "assetCommandCancelAction")
    public AssetCommandCancelAction getAssetCommandCancelAction() {
        return new AssetCommandCancelAction();
    }
    
    /**
     * Like every bean here, the firmware upgrade handler is built with no arguments, so this class
     * passes it no configuration.
     */
    @Bean(name = "firmwareUpgradeHandler")
    public FirmwareUpgradeHandler getFirmwareUpgradeHandler() {
        return new FirmwareUpgradeHandler();
    }
    
    @Bean(name = "assetCommandHandler")
    public AssetCommandHandler getAssetCommandHandler() {
        return new AssetCommandHandler();
    }
}
