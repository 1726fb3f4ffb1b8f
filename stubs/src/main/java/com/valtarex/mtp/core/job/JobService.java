// Stand-in for the host platform's API: runs jobs through their command beans.
package com.valtarex.mtp.core.job;

import com.fasterxml.jackson.databind.JsonNode;

public interface JobService {

    /** Returns the finished job. */
    JsonNode executeJobSynchronously(JsonNode job);

    /** Returns the job as first stored. */
    JsonNode executeJobFireAndForget(JsonNode job);
}
