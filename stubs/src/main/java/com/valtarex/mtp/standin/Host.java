// Stand-in for the host platform: starts the plug-in named by src/main/resources/plugin.json in a Spring
// context, keeps the domain services' documents in an in-process MongoDB server on 127.0.0.1, dispatches to
// the plug-in's beans, and runs a file of requests (the start command). It also holds the stand-in of the
// intelligent engine and its adapter (service intelligentengines and IntelligentEngineWorkQueue).
package com.valtarex.mtp.standin;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.handlers.OnPluginStop;
import com.valtarex.mtp.core.generic.handlers.OnQueueEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;

/**
 * Start binds an in-memory MongoDB server to a free local port. It merges the descriptor's
 * services over the built-in definitions and builds one service per name from its extends chain.
 * It creates the descriptor's queues, the engine work queue and the protocol configuration topic
 * as documents whose id is their name, each with an in-memory deque. It registers itself, the job
 * service and the lock service as singletons before it registers the descriptor's configuration
 * class and refreshes the context, and then it calls the initialization bean. Stop calls the stop
 * bean, then closes the context, the client and the server. Run handles a request by the first key
 * it has, in the order job, create, get, query (at most 1000 documents), update, patch, delete and
 * action, and main prints each answer or error status.
 */
public class Host implements DomainServiceFactory {

    static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES).build();

    /** The host's own services; the plug-in descriptor adds its services and extends these. */
    private static final String HOST_SERVICES = "{assets: {type: 'Asset'}, queues: {}, topics: {}, events: {},"
            + " jobs: {}, scheduledjobs: {}, relationships: {type: 'Relationship'},"
            + " assetprotocolrelationships: {type: 'AssetProtocolRelationship', extends: 'relationships'},"
            + " discoveredobjects: {}, datapointdefinitions: {}, functions: {}, protocoltypes: {},"
            + " producttemplates: {}, eventtypes: {}, alarmtypes: {},"
            + " intelligentengines: {type: 'IntelligentEngine', extends: 'engines'}}";

    private static final String ENGINE_WORK_QUEUE = "IntelligentEngineWorkQueue";

    private static final String PROTOCOL_CONFIGURATION_TOPIC = "ProtocolConfigurationTopic";

    private final MongoServer server = new MongoServer(new MemoryBackend());

    private MongoClient client;

    private JsonNode descriptor;

    private final Map<String, StandInService> services = new HashMap<>();

    /** Entries of the queues and messages of the topics, by their document id. */
    private final Map<String, Deque<JsonNode>> entries = new HashMap<>();

    private final StandInJobService jobService = new StandInJobService(this);

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    public static Host start() {
        Host host = new Host();
        host.startHost();
        return host;
    }

    private void startHost() {
        server.bind("127.0.0.1", 0);
        client = new MongoClient(new ServerAddress("127.0.0.1", server.getLocalAddress().getPort()));
        MongoDatabase database = client.getDatabase("host");
        try {
            descriptor = MAPPER.readTree(getClass().getClassLoader().getResource("plugin.json"));
            ObjectNode definitions = (ObjectNode) MAPPER.readTree(HOST_SERVICES);
            descriptor.get("services").fields().forEachRemaining(service -> definitions.set(service.getKey(),
                    JsonUtil.merge(definitions.get(service.getKey()), service.getValue())));
            definitions.fieldNames().forEachRemaining(name -> services.put(name, buildService(database, definitions, name)));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the plug-in descriptor", e);
        }
        List<String> queueNames = new ArrayList<>();
        descriptor.path("queues").fieldNames().forEachRemaining(queueNames::add);
        queueNames.add(ENGINE_WORK_QUEUE);
        queueNames.forEach(name -> entries.put(get("queues").create(named(name)).get("_id").asText(), new ArrayDeque<>()));
        entries.put(get("topics").create(named(PROTOCOL_CONFIGURATION_TOPIC)).get("_id").asText(), new ArrayDeque<>());

        context.getBeanFactory().registerSingleton("domainServiceFactory", this);
        context.getBeanFactory().registerSingleton("jobService", jobService);
        context.getBeanFactory().registerSingleton("lockService", new StandInLockService());
        try {
            context.register(Class.forName(descriptor.get("configuration").asText()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unable to load the plug-in configuration", e);
        }
        context.refresh();
        initializePlugin();
    }

    /** Calls the plug-in's initialization bean, as the host does at each plug-in start. */
    public void initializePlugin() {
        ((OnPluginInitialization) bean(descriptor.get("initialization").asText())).onPluginInitialization(descriptor);
    }

    /** Calls the plug-in's stop bean, as the host does before it stops the plug-in. */
    public void stopPlugin() {
        ((OnPluginStop) bean(descriptor.get("stop").asText())).onPluginStop(descriptor);
    }

    public void stop() {
        try {
            stopPlugin();
        } finally {
            context.close();
            client.close();
            server.shutdownNow();
        }
    }

    @Override
    public DomainService get(String name) {
        return services.get(name);
    }

    @Override
    public boolean isAvailable(String name) {
        return services.containsKey(name);
    }

    Object bean(String name) {
        return context.getBean(name);
    }

    /** The bean of a command such as "taf-plugin-monitoring.engineMonitor", or null. */
    Object commandBean(String commandProgrammaticName) {
        String prefix = descriptor.get("name").asText() + ".";
        if (!commandProgrammaticName.startsWith(prefix)) {
            return null;
        }
        String beanName = descriptor.path("commands").path(commandProgrammaticName.substring(prefix.length())).asText(null);
        return beanName == null ? null : bean(beanName);
    }

    String commandName(String command) {
        return descriptor.get("name").asText() + "." + command;
    }

    private StandInService buildService(MongoDatabase database, JsonNode definitions, String name) {
        List<JsonNode> chain = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String current = name; current != null; current = definitions.path(current).path("extends").asText(null)) {
            chain.add(0, definitions.get(current));
            names.add(0, current);
        }
        List<String> hierarchy = new ArrayList<>();
        List<String> hooks = new ArrayList<>();
        Map<String, String> actions = new LinkedHashMap<>();
        Map<String, BiFunction<String, JsonNode, JsonNode>> hostActions = new HashMap<>();
        for (int i = 0; i < chain.size(); i++) {
            JsonNode definition = chain.get(i);
            if (definition.has("type")) {
                hierarchy.add(definition.get("type").asText());
            }
            definition.path("hooks").forEach(hook -> hooks.add(hook.asText()));
            definition.path("actions").fields().forEachRemaining(action -> actions.put(action.getKey(), action.getValue().asText()));
            hostActions.putAll(hostActions(names.get(i)));
        }
        return new StandInService(this, database.getCollection(names.get(0)), hierarchy, hooks, actions, hostActions);
    }

    private Map<String, BiFunction<String, JsonNode, JsonNode>> hostActions(String serviceName) {
        Map<String, BiFunction<String, JsonNode, JsonNode>> actions = new HashMap<>();
        switch (serviceName) {
            case "queues":
            case "topics":
                actions.put("offer", this::offer);
                actions.put("publish", this::offer);
                actions.put("poll", (id, parameter) -> entries.get(id).pollFirst());
                actions.put("clear", (id, parameter) -> {
                    entries.get(id).clear();
                    return null;
                });
                break;
            case "assets":
                actions.put("disablemonitoring", this::disableMonitoring);
                break;
            case "intelligentengines":
                for (String action : new String[] {"performregister", "performunregister", "enginemonitor",
                        "performexecutecommand", "performcancelcommand"}) {
                    actions.put(action, this::engineAnswer);
                }
                break;
            default:
        }
        return actions;
    }

    /** Appends the entry, then calls the queue's listener bean, if any. */
    private JsonNode offer(String id, JsonNode entry) {
        entries.get(id).add(entry.deepCopy());
        JsonNode queue = ((StandInService) get("queues")).read(id);
        String listener = queue == null ? null : descriptor.path("queues").path(queue.get("name").asText()).asText(null);
        if (listener != null) {
            ((OnQueueEntryAdded) bean(listener)).onEntryAdded(entry);
        }
        return entry;
    }

    private JsonNode disableMonitoring(String assetId, JsonNode parameter) {
        ObjectNode patch = MAPPER.createObjectNode();
        patch.putObject("monitoringConfiguration").put("monitoringState", "Disabled");
        get("assets").patchUpdate(assetId, patch);
        ObjectNode job = MAPPER.createObjectNode();
        job.put("commandProgrammaticName", commandName("changeMonitoring"));
        job.putObject("parameterData").put("deviceId", assetId).put("state", "Disable");
        return jobService.executeJobSynchronously(job);
    }

    /** The engine and adapter stand-in: answers with the engine's standIn object, else success. */
    private JsonNode engineAnswer(String engineId, JsonNode parameter) {
        JsonNode answer = ((StandInService) get("intelligentengines")).read(engineId).get("standIn");
        return answer == null ? JsonNodeFactory.instance.objectNode().put("status", "Success") : answer.deepCopy();
    }

    /** A queue or topic document, whose id is its name. */
    private static ObjectNode named(String name) {
        return JsonNodeFactory.instance.objectNode().put("_id", name).put("name", name);
    }

    /** Runs one request of the start command's request file. */
    public JsonNode run(JsonNode request) {
        if (request.has("job")) {
            return jobService.executeJobSynchronously(request.get("job"));
        }
        DomainService service = get(request.path("service").asText());
        if (service == null) {
            throw new MtpRuntimeException(null, HttpStatus.NOT_FOUND, "mtp.core.error.http.status.404");
        }
        String id = request.path("id").asText(null);
        if (request.has("create")) {
            return service.create(request.get("create"));
        } else if (request.has("get")) {
            return service.getById(request.get("get").asText(), null);
        } else if (request.has("query")) {
            return MAPPER.valueToTree(service.getPage(new PageRequest(0, 1000),
                    new Filter(request.get("query").toString())).getContent());
        } else if (request.has("update")) {
            return service.putUpdate(id, request.get("update"));
        } else if (request.has("patch")) {
            return service.patchUpdate(id, request.get("patch"));
        } else if (request.has("delete")) {
            service.delete(request.get("delete").asText());
            return null;
        } else if (request.has("action")) {
            String action = request.get("action").asText();
            return id == null ? service.executeAction(action, request.get("parameter"))
                    : service.executeAction(id, action, request.get("parameter"));
        }
        throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, "mtp.core.error.http.status.400");
    }

    /** The start command: runs the requests of a JSON file in order and prints each with its answer. */
    public static void main(String[] args) throws IOException {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel",
                System.getProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn"));
        JsonNode requests = MAPPER.readTree(new File(args[0]));
        Host host = start();
        try {
            for (JsonNode request : requests) {
                System.out.println("> " + request);
                try {
                    System.out.println("< " + host.run(request));
                } catch (MtpRuntimeException e) {
                    System.out.println("! " + e.getStatus().value() + " " + e.getProgrammaticErrorCode());
                } catch (RuntimeException e) {
                    System.out.println("! 500 " + e);
                }
            }
        } finally {
            host.stop();
        }
    }
}
