// Stand-in for the host platform's API: the engine work queue helpers of the monitoring commons.
package com.valtarex.taf.commons.monitoring;

import com.valtarex.mtp.commons.api.db.QueryResultHelper;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.http.HttpStatus;

/**
 * Work queue ids are found by the engine type with its first letter upper-cased plus WorkQueue,
 * matched on name; a missing queue gives a 400.
 */
public abstract class AbstractEngineWorkHandler {

    /** The id of the engine type's work queue: intelligentEngine uses IntelligentEngineWorkQueue. */
    public static String determineWorkQueueId(DomainService queueService, String engineType) {
        String queueName = engineType.substring(0, 1).toUpperCase() + engineType.substring(1) + "WorkQueue";
        Filter filter = new Filter(Criteria.where("name").is(queueName).getCriteriaObject().toString());
        return QueryResultHelper.findFirst(queueService, filter)
                .map(queue -> queue.get(queueService.getIdProperty()).asText())
                .orElseThrow(() -> new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                        "taf-plugin-monitoring.enginemanagement.component.not.available", queueName));
    }

    public static String createWorkQueueLockKey(String engineType) {
        return engineType + "-work-queue-lock";
    }

    public static void deleteMonitoredObject(DomainService monitoredObjectService, String monitoredObjectId) {
        monitoredObjectService.delete(monitoredObjectId);
    }
}
