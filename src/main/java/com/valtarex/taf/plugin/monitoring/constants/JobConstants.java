package com.valtarex.taf.plugin.monitoring.constants;

/**
 * Property names and values of the job model.
 */
public class JobConstants {

	/**
	 * The private constructor keeps this a holder of static constants only.
	 */
	private JobConstants() {
		// prevent object initialization
	}

	/*
	 * Generic Job Model properties
	 */
	// path of the Job Document API
	public static final String PATH = "jobs";
	// instance id property
	public static final String ID = "_id";
	// programmatic name for the command to be used
	public static final String CMD_PROG_NAME = "commandProgrammaticName";
	// run-mode property + available modes
	public static final String RUN_MODE = "runMode";
	/**
	 * Allowed values of RUN_MODE; they are stored and compared as these exact lowercase strings.
	 */
	public static final String RUN_MODE_SYNCH = "sync";
	public static final String RUN_MODE_ASYNCH = "async";
	// job priority
	public static final String PRIORITY = "priority";
	// job evaluated status
	public static final String STATUS = "status";
	/**
	 * Allowed values of STATUS; the case must match exactly, as in "Warning" rather than
	 * "WARNING".
	 */
	public static final String STATUS_OK = "OK";
	public static final String STATUS_WARNING = "Warning";
	public static final String STATUS_CRITICAL = "Critical";
	// job state property
	public static final String STATE = "state";
	// JobStates
	public static final String STATE_NEW = "New";
	/**
	 * The Java names differ from the stored values: STATE_RUNING holds "Running" and
	 * STATE_CANCELLED holds "Suspended", so comparisons must use the constant, not a literal
	 * guessed from its name.
	 */
	public static final String STATE_RUNING = "Running";
	public static final String STATE_CANCELLED = "Suspended";
	public static final String STATE_INTERRUPTED = "Interrupted";
	public static final String STATE_PENDING = "Pending";
	public static final String STATE_COMPLETED = "Completed";
	public static final String STATE_EXCEPTION = "Exception";
	/**
	 * Names of the nested properties in a job document; for example, results holds nodeIdentifier,
	 * outcome (returnedData, errors) and progress (indicator, message).
	 */
	public static final String EXE_DETAILS = "executionDetails";
	public static final String EXE_DETAILS_MULTI_NODE = "multiNode";
	public static final String EXE_DETAILS_NODES = "executingNodes";
	public static final String RESULTS = "results";
	public static final String RESULTS_NODE_ID = "nodeIdentifier";
	public static final String RESULTS_OUTCOME = "outcome";
	public static final String RESULTS_OUTCOME_RETURNED = "returnedData";
	public static final String RESULTS_OUTCOME_ERRORS = "errors";
	public static final String RESULTS_PROGRESS = "progress";
	public static final String RESULTS_PROGRESS_INDICATOR = "indicator";
	public static final String RESULTS_PROGRESS_MSG = "message";
	public static final String RESULTS_ADDTL_DETAILS = "additionalDetails";
	public static final String PARAM_DATA = "parameterData";

	/*
	 * MTP Job Model properties
	 */
	// job start-time property
	public static final String START_TIME = "startTime";
	// job end-time property
	public static final String END_TIME = "endTime";
	// activation indicator property
	public static final String ACTIVE = "active";
	// run instance on creation property
	public static final String RUN_ON_CREATE = "runOnCreate";
	// scheduled job id property
	public static final String SCHEDULED_JOB_ID = "scheduledJobId";
	// context the job is to be run as
	public static final String EXECUTION_CONTEXT = "runAsExecutionContext";
	// device id property
	public static final String DEVICE_ID = "deviceId";
	/**
	 * Property name only; this class defines no set of allowed values for it.
	 */
	public static final String MONITORING_STATE = "monitoringState";
	// object id property
	public static final String OBJECT_ID = "objectId";
}
