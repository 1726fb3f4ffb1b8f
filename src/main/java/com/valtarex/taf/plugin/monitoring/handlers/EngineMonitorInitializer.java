/*
 * At plugin start, replaces the engine monitor scheduled job with a fresh one built from a
 * classpath JSON template. A cluster-wide lock limits this work to one node at a time, and a node
 * that cannot get the lock returns at once without changes. Under the lock, a matching job on the
 * first result page is deleted, the template is loaded, its schedule.cronExpression is set from
 * configuration when that expression is valid, and the job is created. I/O and platform errors are
 * logged rather than failing initialization, and the acquired lock is released in every case.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * This is the Initializer which will assist in establishing a default engine monitor scheduled job.
 *
 */
public class EngineMonitorInitializer implements OnPluginInitialization {

    private static final Logger LOGGER = LoggerFactory.getLogger(EngineMonitorInitializer.class);

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    private DistributedLockService lockService;

    /**
     * Quartz syntax; the default fires at second 0 of every second minute. An invalid value leaves
     * the template's own expression in place.
     */
    @Value("${taf-plugin-monitoring.engine-monitoring-frequency-cron-expression:0 0/2 * * * ?}")
    private String frequencyCronExpression;

    @Override
    public JsonNode onPluginInitialization(JsonNode plugin) {
        // Get a lock so this method is only executed on one node.
        if (!lockService.tryLock("monitoring-init-key", 30, TimeUnit.SECONDS)) {
            LOGGER.warn("Attempt to acquire lock on {} failed.  Another node may be checking the service to see if a engine monitor exists.",
                    "monitoring-init-key");
            return plugin;
        }
        try {
            DomainService scheduledJobsService = domainServiceFactory.get("scheduledjobs");
            Filter queryFilter = new Filter();
            queryFilter.setQuery("{\"commandProgrammaticName\":\"taf-plugin-monitoring.engineMonitor\"}");
            // With a page size of one, at most one matching job is deleted per start, and any
            // further duplicates remain.
            Page<JsonNode> page = scheduledJobsService.getPage(new PageRequest(0, 1), queryFilter);

            // Delete any existing engine monitor job found, then create a new one.
            for (JsonNode existingScheduledJob : page) {
                LOGGER.info("Engine Monitor Scheduled Job is already exists.  Deleting to create new one {}", existingScheduledJob);
                scheduledJobsService.delete(existingScheduledJob.get(scheduledJobsService.getIdProperty()).asText());
            }

            LOGGER.info("No existing scheduled jobs for engine monitor exist.  Creating a new default engine monitor...");
            URL defaultTemplate = this.getClass().getClassLoader().getResource("initialization/engine-monitor-scheduled-job.json");

            // The cast requires the template's root to be a JSON object, and its schedule node
            // must also be an object for the cron update below.
            ObjectNode scheduledJob = (ObjectNode) JsonLoader.fromURL(defaultTemplate);

            LOGGER.info("Adjusting cron expression of scheduled task to: {}", frequencyCronExpression);

            if (CronExpression.isValidExpression(frequencyCronExpression)) {
                // apply the cron expression
                ((ObjectNode) scheduledJob.get("schedule")).set("cronExpression", new TextNode(frequencyCronExpression));
            } else {
                LOGGER.error("Invalid cron expression for monitoring engines {}, using default cron expression.", frequencyCronExpression);
            }

            scheduledJobsService.create(scheduledJob);

        } catch (IOException | MtpRuntimeException e) {
            // Other runtime exceptions are not caught here and leave the method, though the
            // finally still releases the lock.
            LOGGER.error("Attempt to create engine monitor scheduled Job failed.", e);
        } finally {
            lockService.unlock("monitoring-init-key");
        }
        return plugin;
    }

}
