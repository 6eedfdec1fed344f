/*
 * Collects sensor readings as GTSInput records keyed by write token and ships them in batches; the
 * readings come from log records, endpoint connect and disconnect events, and content creation,
 * change, deletion and transfer. Each listener callback builds a GTSInput with base labels, a
 * timestamp and a geolocation, then passes it to recordGTS, which appends it to a shared map under
 * the WriteBack lock and requests a write-back; handleRecordGTSs merges batches from other
 * endpoints into the same map. The WriteBack callback posts each token's list through the
 * SentinelGTSClient on an MCP or replicator, or forwards the whole map to a replicator otherwise,
 * then clears it. A sensor records only while its write token is non-null.
 */
package io.miviVia.vortex.sentinel;

import io.miviVia.LogListener;
import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.GeoLocation;
import io.miviVia.common.WriteBack;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ContentRating;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.thing.SensorSpec;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SentinelGTSManager implements LogListener,
                                           EndpointChangeListener,
                                           EndpointConnectionChangeListener,
                                           MessageChangeListener,
                                           TransferChangeListener,
                                           ConversationChangeListener {
    private final static Logger LOG = Logger.getLogger(SentinelGTSManager.class.getSimpleName());
    /**
     * System property key read by init to choose the GTS endpoint URL; a built-in default is used
     * when the property is absent.
     */
    public final static String GTS_URL = "gtsURL";
    /**
     * These labels are resolved once, when the class loads, from MiviVia's device and
     * application type.
     */
    private final static String DEVICE_TYPE_STRING = MiviVia.getDeviceType().name();
    private final static String SOURCE_APPLICATION_STRING = MiviVia.getApplicationType().name();

    /**
     * Single-thread scheduler shared by WriteBack and the sensor-disable tasks, so those tasks run
     * one at a time in submission order.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("SentinelGTSManager"));
    /**
     * Set to false exactly once by shutdown; after that recordGTS and handleRecordGTSs drop their
     * input.
     */
    private boolean keepRunning = true;

    /**
     * Role flags are computed once per instance from MiviVia's endpoint type; the combined flag
     * decides both whether a GTS client is built and how the write-back callback ships data.
     */
    private final boolean iAmAnMCP = EndpointType.mcp.equals(MiviVia.getEndpointType());
    private final boolean iAmAReplicator = EndpointType.replicator.equals(MiviVia.getEndpointType());
    private final boolean iAmAnMCPOrReplicator = iAmAnMCP || iAmAReplicator;

    /**
     * Passed to WriteBack as its postponement limit.
     */
    private static final long MAX_WRITE_BACK_POSTPONEMENTS = 500;
    /**
     * TimeUnit.SECONDS.toSeconds(120) is simply 120, and it is paired with TimeUnit.SECONDS in the
     * WriteBack constructor, giving a 120-second delay.
     */
    private static final long WRITE_BACK_DELAY_TIME =  TimeUnit.SECONDS.toSeconds(120);

    /**
     * Built only in init and only on an MCP or replicator; on other endpoint types it stays null,
     * and the write-back callback uses it only in the matching branch.
     */
    private SentinelGTSClient sentinelGTSClient;


    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call and class
     * initialization makes that creation happen once, even under concurrent first calls.
     */
    private static class SingletonHelper {
        private static final SentinelGTSManager INSTANCE = new SentinelGTSManager();
    }

    public static SentinelGTSManager getInstance() {
        return SentinelGTSManager.SingletonHelper.INSTANCE;
    }

    /**
     * Returns a fresh mutable map holding deviceType and application, which callers extend; the
     * extra 2 in the initial capacity covers those two base entries on top of the caller's own
     * label count.
     */
    public Map<String, String> getBaseLabels(int capacity) {
        Map<String, String> result = new HashMap<>(capacity + 2);
        result.put("deviceType", DEVICE_TYPE_STRING);
        result.put("application", SOURCE_APPLICATION_STRING);

        return result;
    }

    /**
     * Synchronized and guarded by keepRunning, so repeated calls are harmless; shutdownNow also
     * discards queued executor tasks such as pending sensor-disable jobs.
     */
    public synchronized void shutdown() {
        if(keepRunning) {
            keepRunning = false;
            writeBack.shutdown();
            executorService.shutdownNow();
        }
    }

    /**
     * Runs from the constructor, after every field initializer, so writeBack, myEndpointID and the
     * map already exist when sensors are enabled and listeners registered.
     */
    private void init() {
        if(iAmAnMCPOrReplicator) {
            String gtsURL = System.getProperty(GTS_URL, "http://10.222.47.185:8080/api/v0");
            // A non-MCP, non-replicator endpoint never creates a client; its data reaches GTS only
            // by being forwarded to a replicator.
            sentinelGTSClient = SentinelGTSClient.builder(gtsURL);
        }

        enableCoreSensors();

        // Registers for endpoint changes so core-sensor configuration updates for this endpoint
        // can later enable or disable sensors.
        EndpointFactory.addEndpointChangeListener(this);
    }


    /**
     * Pending readings grouped per write token; the lists are plain ArrayLists, so every add,
     * merge and removal happens while the WriteBack lock is held.
     */
    private final ConcurrentMap<String, List<GTSInput>> writeTokenToGTSInputs = new ConcurrentHashMap<>();
    /**
     * WriteBack is given the executor, the postponement cap, the delay and its unit, plus the
     * callback below that drains the pending map.
     */
    private final WriteBack writeBack = new WriteBack(executorService,
                                                      MAX_WRITE_BACK_POSTPONEMENTS,
                                                      WRITE_BACK_DELAY_TIME,
                                                      TimeUnit.SECONDS,
                                                      () -> {
            // Uses the same role flag as init, so sentinelGTSClient is non-null in this branch.
            if(iAmAnMCPOrReplicator) {
                writeTokenToGTSInputs.forEach((writeToken, gtsInputs) -> {
                    // The one client is reused for every token, so setWriteToken, setData and
                    // sendAsync must stay in this order for each entry before the next token
                    // overwrites them.
                    sentinelGTSClient.setWriteToken(writeToken);
                    sentinelGTSClient.setData(gtsInputs);
                    sentinelGTSClient.sendAsync();
                });

                // Cleared after every token has been handed to the client, so the next batch
                // starts empty.
                writeTokenToGTSInputs.clear();
            }
            else {
                // The whole map, all tokens together, goes to the replicator in one payload; the
                // replicator merges it through handleRecordGTSs.
                Transporter.getInstance().sendToReplicator(Payload.gtsInputs(writeTokenToGTSInputs));
                writeTokenToGTSInputs.clear();
            }
    });


    /**
     * Both callers invoke this while holding the WriteBack lock.
     */
    private void writeBackGTS() {
        writeBack.writeBack();
    }

    /**
     * <p>Will execute any operations pending in this classes
     * executorService.</p>
     */
    public void flush() {
        writeBack.flush();
    }

    /**
     * A null token or input is silently ignored; this is how readings are dropped when a sensor's
     * token has been cleared by disableCoreSensors.
     */
    public void recordGTS(String writeToken, GTSInput gtsInput) {
        if(keepRunning) {
            try {
                writeBack.lock();
                if (writeToken != null && gtsInput != null) {
                    // computeIfAbsent creates the list for the first reading of a token; for
                    // example, two readings with token A followed by one with token B leave A
                    // mapped to two inputs and B to one.
                    writeTokenToGTSInputs.computeIfAbsent(writeToken, v -> new ArrayList<>()).add(gtsInput);

                    writeBackGTS();
                }
            }
            finally {
                writeBack.unlock();
            }
        }
    }

    /**
     * Merges a batch received from the endpoint at sourceAddress, typically one forwarded by
     * another endpoint's write-back callback, into this manager's pending map; a null or empty
     * batch is only logged.
     */
    public void handleRecordGTSs(final InetAddress sourceAddress, final Map<String, List<GTSInput>> writeTokenToGTSInputs) {
        if(!keepRunning) {
            return;
        }

        if(sourceAddress == null) {
            LOG.log(Level.WARNING, "Can not handleRecordGTS, sourceAddress is null");
        }
        else if(writeTokenToGTSInputs == null) {
            LOG.log(Level.WARNING, "Can not handleRecordGTS, writeTokenToGTSInputs is null");
        }
        else if(writeTokenToGTSInputs.isEmpty()) {
            LOG.log(Level.WARNING, "Can not handleRecordGTS from {0}, writeTokenToGTSInputs is empty", sourceAddress);
        }
        else {
            // Atomic counters are used because lambda bodies cannot assign local variables; for a
            // batch {A:[x,y], B:[z]} the log shows 2 writeTokens with 3 GTSInputs.
            AtomicLong tokens = new AtomicLong();
            AtomicLong inputs = new AtomicLong();
            writeTokenToGTSInputs.forEach((token, list) -> {
                tokens.incrementAndGet();
                inputs.addAndGet(list.size());
            });


            LOG.log(Level.FINE, "Processing {0} writeTokens with {1} GTSInputs from {2}", new Object[]{tokens.get(), inputs.get(), sourceAddress});

            GeoLocation geoLocation = Navigator.getInstance().getGeoLocation(sourceAddress);
            AtomicBoolean anotatedLocation = new AtomicBoolean(false);

            // Coordinates are filled only where the reading has none, and the received GTSInput
            // objects are modified in place; the flag ends true if at least one coordinate was
            // filled.
            if(geoLocation != null) {
                // Anotate Sensor data with remote endpoints geoLocation
                writeTokenToGTSInputs.forEach((key, list) -> {
                    list.forEach(gtsInput -> {
                        if(gtsInput.latitude == null) {
                            gtsInput.latitude = geoLocation.latitude;
                            anotatedLocation.set(true);
                        }
                        if(gtsInput.longitude == null) {
                            anotatedLocation.set(true);
                            gtsInput.longitude = geoLocation.longitude;
                        }
                        if(gtsInput.elevation == null) {
                            anotatedLocation.set(true);
                            gtsInput.elevation = geoLocation.elevation;
                        }
                    });
                });
            }

            // Logged once per batch, not once per reading.
            if(anotatedLocation.get()) {
                LOG.log(Level.FINER, "Anotated location information for {0}", sourceAddress);
            }

            try {
                writeBack.lock();
                writeTokenToGTSInputs.forEach((key, list) -> {
                    // The parameter shadows the field of the same name, so this. is needed to
                    // merge into the manager's own map rather than back into the received one.
                    this.writeTokenToGTSInputs.computeIfAbsent(key, v -> new ArrayList<>()).addAll(list);
                });

                writeBackGTS();
            }
            finally {
                writeBack.unlock();
            }

        }

    }

    /*
     ####
     # Sensors
     ####
    */
    private final EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
    /**
     * Cached string form of this endpoint's ID, used as the sourceEndpointID label by the log and
     * cohort sensors.
     */
    private final String myEndpointIDString = myEndpointID.toString();

    // Log Sensor
    private String logWriteToken;

    /**
     * Receives log records once the log sensor has registered this manager as a log listener.
     */
    @Override
    public void log(long timeStamp, Level logLevel, String source, String message, Throwable thrown) {
        // Records from this class's own logger are skipped, so messages such as "Enabling log
        // sensor" are not fed back in as sensor data.
        if(!Objects.equals(LOG.getName(), source)) {
            Map<String, String> labels = getBaseLabels(5);
            labels.put("logLevel", logLevel.getName());
            if(thrown != null) {
                // getMessage may return null, which HashMap stores as a null label value.
                labels.put("thrown", thrown.getMessage());
            }
            labels.put("sourceEndpointID", myEndpointIDString);
            labels.put("sourceFederationID", EndpointFactory.getMyFederationID().toString());
            labels.put("loggerName", source);

            // The log message itself becomes the reading's value, stamped with the record's own
            // timestamp and this endpoint's geolocation.
            GTSInput gtsInput = GTSInput.builder().setGTSClassName("io.miviVia.log")
                                                    .setTimeStamp(timeStamp, TimeUnit.MILLISECONDS)
                                                    .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                                                    .setLabels(labels)
                                                    .setValue(message);

            recordGTS(logWriteToken, gtsInput);
        }
    }

    // Cohort Sensor
    private String cohortWriteToken;

    /**
     * Destination labels are added only when an endpoint is given; with a null endpoint the map
     * holds just the base and source labels.
     */
    private Map<String, String> getCohortLabels(Endpoint endpoint) {
        Map<String, String> labels = getBaseLabels(4);
        labels.put("sourceEndpointID", myEndpointIDString);
        labels.put("sourceFederationID", EndpointFactory.getMyFederationID().toString());

        if (endpoint != null) {
            labels.put("destinationEndpointID", endpoint.getEndpointID().toString());
            labels.put("destinationFederationID", endpoint.getFederationID().toString());
            labels.put("destinationApplication", endpoint.getApplicationType().name());
            labels.put("destinationDeviceType", endpoint.getDeviceType().name());
        }

        return labels;
    }

    // Content sensor
    private String contentWriteToken;

    /**
     * Each sensor turns on only when EndpointFactory returns its spec; storing the write token is
     * what opens that sensor's listener guards, and the matching listeners are registered here.
     */
    private void enableCoreSensors() {
        SensorSpec logSensor = EndpointFactory.getLogSensor();
        if(logSensor != null) {
            LOG.log(Level.INFO, "Enabling log sensor");
            logWriteToken = logSensor.writeToken;
            MiviVia.getInstance().addLogListener(this);
        }

        SensorSpec contentSensor = EndpointFactory.getContentSensor();
        if(contentSensor != null) {
            LOG.log(Level.INFO, "Enabling content sensor");
            contentWriteToken = contentSensor.writeToken;
            MessageFactory.addChangeListener(this, null);
            MessageFactory.addTransferChangeListener(this);
            ConversationFactory.addChangeListener(this);
        }

        SensorSpec cohortSensor = EndpointFactory.getCohortSensor();
        if(cohortSensor != null) {
            LOG.log(Level.INFO, "Enabling corhort sensor");
            cohortWriteToken = cohortSensor.writeToken;
            Transporter.getInstance().addEndpointConnectionChangeListener(this);
        }
    }

    /**
     * Each sensor is turned off only when EndpointFactory no longer reports it and its token is
     * still set. The work runs on the executor under the WriteBack lock so it cannot interleave
     * with recordGTS, with merges, or with the flush callback that reads the same map. Pending
     * unsent readings for that token are removed before the token is cleared.
     */
    private void disableCoreSensors() {
        if(!EndpointFactory.isLogSensor() && logWriteToken != null) {
            executorService.submit(() -> {
                try {
                    writeBack.lock();
                    LOG.log(Level.INFO, "Disabling log sensor");

                    MiviVia.getInstance().removeLogListener(this);
                    writeTokenToGTSInputs.remove(logWriteToken);
                    // Nulling the token makes later log calls pass null to recordGTS, which drops
                    // them.
                    logWriteToken = null;
                }
                finally {
                    writeBack.unlock();
                }
            });
        }

        if(!EndpointFactory.isContentSensor() && contentWriteToken != null) {
            executorService.submit(() -> {
                try {
                    writeBack.lock();
                    LOG.log(Level.INFO, "Disabling content sensor");

                    writeTokenToGTSInputs.remove(contentWriteToken);
                    // With the token null, every content listener below returns without recording.
                    contentWriteToken = null;

                    MessageFactory.removeChangeListener(this, null);
                    MessageFactory.removeTransferChangeListener(this);
                    ConversationFactory.removeChangeListener(this);
                }
                finally {
                    writeBack.unlock();
                }
            });
        }

        if(!EndpointFactory.isCohortSensor() && cohortWriteToken != null) {
            executorService.submit(() -> {
                try {
                    writeBack.lock();
                    LOG.log(Level.INFO, "Disabling cohort sensor");

                    writeTokenToGTSInputs.remove(cohortWriteToken);
                    // With the token null, endpointConnected stops recording cohort readings.
                    cohortWriteToken = null;

                    Transporter.getInstance().removeEndpointConnectionChangeListener(this);
                }
                finally {
                    writeBack.unlock();
                }
            });
        }

    }

    /*
     ####
     # Endpoint Change Listener
     ####
    */
    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
        // Reacts only to core-sensor changes on this endpoint's own record; changes to other
        // endpoints are ignored.
        if(ChangeTarget.coreSensor.equals(changeTarget)) {
            if (myEndpointID.equals(endpoint.getEndpointID())) {
                enableCoreSensors();
            }
        }
    }

    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        if(ChangeTarget.coreSensor.equals(changeTarget)) {
            // A core-sensor deletion for this endpoint schedules the disable tasks rather than
            // clearing tokens on the calling thread.
            if (myEndpointID.equals(endpoint.getEndpointID())) {
                disableCoreSensors();
            }
        }
    }

    /*
     ####
     # Connection Change Listener and Sensor
     ####
    */
    @Override
    public void endpointConnected(Endpoint endpoint,
                                  boolean isConnected,
                                  ConnectionType connectionType) {
        // Cohort reading: the value is the connection state, the geolocation is the
        // counterparty's, and the labels describe both ends of the link.
        if(cohortWriteToken != null) {
            GTSInput gtsInput = GTSInput.builder()
                                        .setGTSClassName("io.miviVia.cohort")
                                        .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                        .setGeoLocation(Navigator.getInstance().getGeoLocationOfCounterParty(endpoint))
                                        .setLabels(getCohortLabels(endpoint))
                                        .setValue(isConnected);

            recordGTS(cohortWriteToken, gtsInput);
        }

        if(iAmAReplicator && isConnected && endpoint.isMCP()) {
            Navigator.getInstance().getMyGeoLocation();
        }
    }

    /**
     * Backlog progress produces no reading; only connect and disconnect events feed the cohort
     * sensor.
     */
    @Override
    public void endpointBacklogChanged(Endpoint endpoint,
                                       boolean inSync,
                                       double percentComplete,
                                       ConnectionType connectionType) {
    }

    /*
     ####
     # Message Change Listener and Sensor
     ####
    */

    private Map<String, String> createMessageContentLabels(MessageID messageID, RootChunk rootChunk) {
        Map<String, String> result = getBaseLabels(5);
        result.put("contentTrackingUUID", messageID.getUuid().toString());
        result.put("sourceFederationID", messageID.getOwner().toString());

        addRootChunkLabels(result, rootChunk);

        return result;
    }

    /**
     * Used by transfers and by conversation readings; transferTarget is labelled only when
     * non-null, and conversation readings always pass null.
     */
    private Map<String, String> createStarDropContentLabels(ConversationID conversationID, RootChunk rootChunk, TransferTarget transferTarget) {
        Map<String, String> result = getBaseLabels(8);
        result.put("contentTrackingUUID", conversationID.getUuid().toString());
        result.put("sourceFederationID", conversationID.getOwner().toString());
        if(transferTarget != null) {
            result.put("transferTarget", transferTarget.name());
        }
        addRootChunkLabels(result, rootChunk);

        return result;
    }

    /**
     * fileType and contentRating are omitted when they hold the unknown value or U, so those
     * labels appear only for known values. sourceEndpointID here is the chunk's origin, not this
     * endpoint as in the log and cohort labels.
     */
    private void addRootChunkLabels(Map<String, String> labels, RootChunk rootChunk) {
        labels.put("fileName", rootChunk.fileName);

        if(!FileType.unknown.equals(rootChunk.fileType)) {
            labels.put("fileType", rootChunk.fileType.name());
        }

        labels.put("fileSize", String.valueOf(rootChunk.fileSize));

        if(!ContentRating.U.equals(rootChunk.fileContentRating)) {
            labels.put("contentRating", rootChunk.fileContentRating.name());
        }

        labels.put("sourceEndpointID", rootChunk.originID.toString());

        // Counts the chunk containers actually present
        labels.put("totalChunks", String.valueOf(rootChunk.chunkContainers.size()));
    }

    /**
     * One reading per root-chunk body part, with no value set; for example, a message with two
     * root-chunk parts yields two GTSInputs under the content token. A message without hyper
     * content, or parts without a root chunk, yield nothing.
     */
    private void recordMessageSensorReading(Message message, String sensorName) {
        HyperContent hyperContent = message.getHyperContent();
        if(hyperContent != null) {
            MessageID messageID = message.getMessageID();

            hyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).forEach(bodyPart -> {
                RootChunk rootChunk = bodyPart.getRootChunk();
                if(rootChunk != null) {
                    GTSInput gtsInput = GTSInput.builder().setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                                          .setGTSClassName(sensorName)
                                                          .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                                .setLabels(createMessageContentLabels(messageID, rootChunk));

                    recordGTS(contentWriteToken, gtsInput);
                }
            });
        }
    }

    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
        // Only normal messages with a message change target are tracked: add maps to
        // content.created and update to content.changed, and other change types are ignored.
        if(contentWriteToken != null && ChangeTarget.message.equals(changeTarget) && message.isNormalMessage()) {
            if (ChangeType.add.equals(changeType)) {
                recordMessageSensorReading(message, "io.miviVia.content.created");
            } else if (ChangeType.update.equals(changeType)) {
                recordMessageSensorReading(message, "io.miviVia.content.changed");
            }
        }
    }

    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
         // Deletions delivered without a Message object produce no reading, since the labels need
         // its hyper content.
         if(contentWriteToken != null && ChangeTarget.message.equals(changeTarget) && message != null && message.isNormalMessage()) {
             recordMessageSensorReading(message, "io.miviVia.content.deleted");
         }
    }

    /*
     ####
     # Transfer Change Listener and Sensor
     ####
    */
    @Override
    public void transferUpdate(ConversationID conversationID,
                               MessageID messageID,
                               RootChunk rootChunk,
                               FederationID federationID,
                               long totalTransferred,
                               long totalBytesTransferred) {
    }

    @Override
    public void transferComplete(ConversationID conversationID,
                                 MessageID messageID,
                                 RootChunk rootChunk,
                                 TransferTarget transferTarget,
                                 byte[] byteArray,
                                 String fileName) {
        // The class name tells the sides apart: content.origin when this federation owns the
        // conversation, content.destination otherwise.
        if(contentWriteToken != null) {
            GTSInput gtsInput = GTSInput.builder().setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                                  .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                                                  .setGTSClassName(conversationID.isOwner(EndpointFactory.getMyFederationID()) ? "io.miviVia.content.origin" : "io.miviVia.content.destination")
                                                  .setLabels(createStarDropContentLabels(conversationID, rootChunk, transferTarget));
            recordGTS(contentWriteToken, gtsInput);
        }
    }

    /**
     * Aborted transfers produce no reading.
     */
    @Override
    public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk) {
    }

    @Override
    public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID) {
    }

    /*
     ####
     # Conversation Change Listener and Sensor
     ####
    */
    private void recordConversationSensorReading(Conversation conversation, String sensorName) {
        HyperContent hyperContent = conversation.getHyperContent();
        if(hyperContent != null) {
            ConversationID conversationID = conversation.getConversationID();

            hyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).forEach(bodyPart -> {
                RootChunk rootChunk = bodyPart.getRootChunk();
                if(rootChunk != null) {
                    GTSInput gtsInput = GTSInput.builder().setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                                          .setGTSClassName(sensorName)
                                                          .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                            .setLabels(createStarDropContentLabels(conversationID, rootChunk, null));

                    recordGTS(contentWriteToken, gtsInput);
                }
            });
        }
    }

    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
        // Only star-drop conversations that this federation owns, and only their addition, produce
        // a created reading; updates are ignored.
        if(contentWriteToken != null && conversation.isStarDrop()) {
            if (ChangeType.add.equals(changeType)) {
                // Only sensor data for conversations that I own and are added
                if(conversation.isOwner(EndpointFactory.getMyFederationID())) {
                    recordConversationSensorReading(conversation, "io.miviVia.content.created");
                }
            }
        }
    }

    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        // Deletion is recorded under the same rule: star-drop conversations owned by this
        // federation only.
        if(contentWriteToken != null && conversation.isStarDrop() && conversation.isOwner(EndpointFactory.getMyFederationID())) {
            recordConversationSensorReading(conversation, "io.miviVia.content.deleted");
        }
    }

    /**
     * Outcasted conversations produce no reading.
     */
    @Override
    public void conversationOutcasted(ConversationID conversationID,
                                      ChangeTarget changeTarget,
                                      List<Message> messages,
                                      List<MessageID> messageIDs) {
    }

    /*
     ####
     # Constructor
     ####
    */
    private SentinelGTSManager() {
        // Private so the singleton holder is the only creator; init registers this instance as a
        // listener while it is still being constructed.
        init();
    }
}
