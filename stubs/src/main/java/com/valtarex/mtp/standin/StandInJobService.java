// Stand-in for the host platform: its job service, which stores each job in "jobs" and runs it at once
// through the command bean that the plug-in descriptor names.
package com.valtarex.mtp.standin;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.monitoring.constants.JobConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

import org.springframework.http.HttpStatus;

/**
 * Each job is stored as new and then run at once on the calling thread: it is saved as running,
 * given the command bean's return or the error's message and code, and saved with its end state;
 * fire-and-forget answers with the job as first stored.
 */
public class StandInJobService implements JobService {

    private final Host host;

    StandInJobService(Host host) {
        this.host = host;
    }

    @Override
    public JsonNode executeJobSynchronously(JsonNode job) {
        return run(store(job));
    }

    @Override
    public JsonNode executeJobFireAndForget(JsonNode job) {
        JsonNode stored = store(job);
        run(stored);
        return stored;
    }

    private JsonNode store(JsonNode job) {
        ObjectNode newJob = job.deepCopy();
        newJob.put(JobConstants.STATE, JobConstants.STATE_NEW);
        return host.get(JobConstants.PATH).create(newJob);
    }

    private JsonNode run(JsonNode storedJob) {
        DomainService jobs = host.get(JobConstants.PATH);
        String jobId = storedJob.get(JobConstants.ID).asText();
        ObjectNode job = storedJob.deepCopy();
        job.put(JobConstants.STATE, JobConstants.STATE_RUNING);
        job.put(JobConstants.START_TIME, Instant.now().toString());
        job = (ObjectNode) jobs.putUpdate(jobId, job);
        ObjectNode outcome = job.putArray(JobConstants.RESULTS).addObject().putObject(JobConstants.RESULTS_OUTCOME);
        try {
            Object bean = host.commandBean(job.path(JobConstants.CMD_PROG_NAME).asText());
            if (!(bean instanceof OnExecuteCommand)) {
                throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND, "mtp.core.error.http.status.404");
            }
            outcome.set(JobConstants.RESULTS_OUTCOME_RETURNED, ((OnExecuteCommand) bean).onExecuteCommand(job.deepCopy()));
            job.put(JobConstants.STATE, JobConstants.STATE_COMPLETED);
        } catch (RuntimeException e) {
            ObjectNode error = outcome.putArray(JobConstants.RESULTS_OUTCOME_ERRORS).addObject();
            error.put("message", e.toString());
            if (e instanceof MtpRuntimeException) {
                error.put("code", ((MtpRuntimeException) e).getProgrammaticErrorCode());
            }
            job.put(JobConstants.STATE, JobConstants.STATE_EXCEPTION);
        }
        job.put(JobConstants.END_TIME, Instant.now().toString());
        return jobs.putUpdate(jobId, job);
    }
}
