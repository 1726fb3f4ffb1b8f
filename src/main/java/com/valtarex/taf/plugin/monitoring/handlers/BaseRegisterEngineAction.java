/*
 * Builds the job node that runs an engine registration command. runMode is "sync" or "async"
 * according to syncExecution, runOnCreate is false, commandProgrammaticName holds the command, and
 * parameterData holds only the engineId. Every call produces a fresh node.
 */
package com.valtarex.taf.plugin.monitoring.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

public class BaseRegisterEngineAction {
	
	protected ObjectNode buildRegisterJob(String engineId, String command, boolean syncExecution) {
		ObjectNode commandParameters = JsonUtil.createObjectNode();
		commandParameters.set("engineId", new TextNode(engineId));

		ObjectNode job = JsonUtil.createObjectNode();
		if (syncExecution) {
			job.set("runMode", TextNode.valueOf("sync"));
		} else {
			job.set("runMode", TextNode.valueOf("async"));
		}
		job.set("runOnCreate", BooleanNode.FALSE);
		job.set("commandProgrammaticName", TextNode.valueOf(command));
		job.set("parameterData", commandParameters);
		return job;
	}

}
