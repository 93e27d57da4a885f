/*
 * Runs a message-driven state machine on a Handler looper that records video through a local
 * socket. Prepare binds the socket, builds a recording profile and reads the MP4 decoding info.
 * Start either runs the VideoRecorder config provider until it reports back, or, once config
 * exists, starts a MediaRecorder that streams into the socket while a VideoReader, NormalWriter
 * and EventWriter pass frames through two FrameQueues. The public methods only post messages or
 * flip the synchronized recording flag. handleMessage picks a per-state handler, which acts on the
 * messages valid in that state and reports the rest as invalid. Component listeners send errors
 * back as MSG_ERROR, and results go out through BlackboxCallback.
 */
package com.torvivio.optimus.blackbox;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.caroo.util.TextLogWriter;
import com.torvivio.lib.recording.RecorderType;
import com.torvivio.lib.recording.VideoProfile;
import com.torvivio.lib.recording.VideoQuality;
import com.torvivio.lib.recording.ProfileSelector;
import com.torvivio.lib.optimus.VideoRecorder;
import com.torvivio.lib.recorder.RecordingProfile;

import java.io.IOException;
import java.util.List;

public class BlackboxController extends Handler {
    /**
     * Message codes read by handleMessage; a code outside this set reaches each state's default
     * branch and is ignored.
     */
    static final int MSG_PREPARE = 0;
    static final int MSG_RELEASE = 1;
    static final int MSG_START = 2;
    static final int MSG_STOP = 3;
    static final int MSG_CONFIG_READY = 4;
    static final int MSG_EVENT = 5;
    static final int MSG_ERROR = 6;

    /**
     * Module codes carried in arg1 of MSG_ERROR. handleError branches on them only in
     * STATE_STARTED, and on ERROR_MP4_CONFIG in STATE_LOADING_CONFIG. ERROR_NONE tags a socket
     * failure during prepare.
     */
    static final int ERROR_NONE = 0;
    static final int ERROR_MP4_CONFIG = 1;
    static final int ERROR_MEDIA_RECORDER = 2;
    static final int ERROR_VIDEO_READER = 3;
    static final int ERROR_NORMAL_WRITER = 4;
    static final int ERROR_EVENT_WRITER = 5;
    static final int ERROR_METADATA_WRITER = 6;

    /**
     * Transitions: IDLE to PREPARED or CONFIGURED on prepare, PREPARED to LOADING_CONFIG on start,
     * LOADING_CONFIG to CONFIGURED on config ready or back to PREPARED on stop, CONFIGURED to
     * STARTED on start, STARTED to CONFIGURED on stop. Release returns any state except IDLE and
     * STARTED to IDLE.
     */
    public static final int STATE_IDLE = 0;
    private static final int STATE_PREPARED = 1;
    private static final int STATE_LOADING_CONFIG = 2;
    private static final int STATE_CONFIGURED = 3;
    public static final int STATE_STARTED = 4;

    private Context context;

    /**
     * A value of 1280 picks the HD profile in handlePrepare; any other value, including the
     * default -1, picks SD.
     */
    private int requestedWidth = -1;
    private int reserved = -1;
    /**
     * The value set here is applied as the video frame rate in handlePrepare.
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Applied only when positive and only while handlePrepare builds a new profile; -1 keeps the
     * profile's own rate.
     */
    private int frameRate = -1;
    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }
    /**
     * Same rule as frameRate: a positive value overrides the profile's bit rate when the profile
     * is built.
     */
    private int bitRate = -1;
    public void setMeasureTime(int measureTime) {
        this.measureTime = measureTime;
    }
    /**
     * When positive, stored as the profile's max file size in handlePrepare, then handed to
     * NormalWriter.setMeasureTime in handleStart.
     */
    private int measureTime = -1;

    /**
     * Target passed to getOptimalPreviewSize on Ice Cream Sandwich and later, so setPreviewSize
     * must come before start.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;

    /**
     * Name the server socket is bound to. The recorder gets this address as its output, while
     * VideoReader reads from serverSocket.
     */
    private String socketAddress;
    private LocalServerSocket serverSocket;
    /**
     * Kept across messages so that the MSG_START posted after config loading, which carries no
     * obj, reuses the surface given to the first start.
     */
    private Surface surface;

    /**
     * Built in handlePrepare and kept until release, so prepare builds it again only after a
     * release.
     */
    private RecordingProfile recorderParams;

    private Camera camera;
    private VideoRecorder mp4ConfigProvider;
    private com.torvivio.lib.metadata.MetadataSource metadataSource;
    private MediaRecorderWrapper videoRecorder;
    private VideoReader videoReader;
    private NormalWriter normalWriter;
    private EventWriter eventWriter;
    private StorageManager storage;
    /**
     * MP4 decoding info. When it is non-null the controller can go to STATE_CONFIGURED without a
     * config-loading run.
     */
    private byte[] mp4Config = null;
    /**
     * Package-visible so the listeners can forward to it; it may be null, and each use checks for
     * that.
     */
    BlackboxCallback callback;

    /**
     * normalQueue carries frames from VideoReader to NormalWriter, which also gets eventQueue, the
     * queue EventWriter reads. Both are created on each start and dropped on stop.
     */
    private FrameQueue normalQueue;
    private FrameQueue eventQueue;

    /**
     * Guarded by synchronized(this), because listener threads and callers clear it while
     * notifyEvent reads it.
     */
    boolean recording;
    /**
     * Read and reset by EventWriterListener.onStopped, which kills the process when it is set.
     */
    boolean restartRequested = false;
    /**
     * Changed only by the handlers on the looper thread; getState reads it without a lock.
     */
    private int state = STATE_IDLE;


    /**
     * All message handling runs on the given looper. finishBackgroundMode casts context to Service
     * and throws ClassCastException for any other Context.
     */
    public BlackboxController(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    /**
     * Listener objects that turn component callbacks into messages on this handler or into
     * BlackboxCallback calls.
     */
    private final com.torvivio.lib.optimus.RecorderCallback mp4ConfigCallback =
            new Mp4ConfigListener(this);

    private final RecorderCallback recorderCallback = new VideoRecorderListener(this);

    private final VideoReaderListener readerCallback = new VideoReaderStatusListener(this);

    private final WriterListener writerCallback = new NormalWriterListener(this);;

    private final EventWriterCallback eventCallback = new EventWriterListener(this);

    /**
     * Picks the size whose aspect ratio is within 0.1 of w/h and whose height is nearest h. If no
     * size fits the ratio, it takes the nearest height of any ratio. Because the test is a strict
     * <, ties keep the earlier size. Example: w=1280, h=720 gives a target of 1.778; 640x480
     * (1.333) is skipped, 1920x1080 has a height gap of 360 and 1280x720 a gap of 0, so 1280x720
     * wins.
     */
    private Size getOptimalPreviewSize(List sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Size size : (List<Size>) sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            CarooLog.warn("Blackbox", "getOptimalPreviewSize() : Cannot find the one match the aspect ratio, ignore the requirement");
            minDiff = Double.MAX_VALUE;
            for (Size size : (List<Size>) sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        CarooLog.warn("Blackbox", "optimalSize = " + optimalSize.width + " * " + optimalSize.height);

        return optimalSize;
    }

    /**
     * Fixes camera source, H.264 and MPEG-4 output, and sets max duration to 0. It returns null
     * when no profile matched, and the fields are then never set.
     */
    private RecordingProfile buildRecorderParams(VideoProfile profile) {
        RecordingProfile params = new RecordingProfile();
        params.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        params.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        params.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        params.setMaxDuration(0);

        if (profile != null) {
            params.setVideoWidth(profile.width);
            params.setVideoHeight(profile.height);
            params.setVideoFrameRate(profile.frameRate);
            params.setVideoBitRate(profile.bitrate);
        } else {
            params = null;
        }
        return params;
    }

    /**
     * Writes the device model and SDK, the camera parameters when the log level is at least 1, and
     * the recorder profile when it is at least 2 and non-null. The same text goes to a
     * TextLogWriter and to CarooLog.
     */
    private void logConfiguration(Camera.Parameters parameters, RecordingProfile params) {
        TextLogWriter writer = new TextLogWriter();
        StringBuilder builder = new StringBuilder();

        builder.append(Build.MODEL + ", SDK " + Build.VERSION.SDK_INT + "\n\n");

        if (CarooLog.getLevel() >= 1) {
            // flatten joins key=value pairs with ';', so splitting puts one parameter on each
            // output line.
            String[] log = parameters.flatten().split(";");
            builder.append("* Camera Parameters: \n");
            for (String s : log) {
                builder.append("\t" + s + "\n");
            }
        }

        if (CarooLog.getLevel() >= 2 && params != null) {
            builder.append("\n");
            builder.append("* Media Recorder Parameters: \n");
            builder.append("\tfile-format=" + params.getOutputFormat() + "\n");
            builder.append("\tvideo-source=" + params.getVideoSource() + "\n");
            builder.append("\tvideo-codec=" + params.getVideoEncoder() + "\n");
            builder.append("\tvideo-frame-width=" + params.getVideoWidth() + "\n");
            builder.append("\tvideo-frame-height=" + params.getVideoHeight() + "\n");
            builder.append("\tvideo-frame-rate=" + params.getVideoFrameRate() + "\n");
            builder.append("\tvideo-bit-rate=" + params.getVideoBitRate() + "\n");
        }

        String config = builder.toString();

        writer.open();
        writer.write(config);
        writer.close();

        CarooLog.info("Blackbox", config);
    }

    /**
     * Idle acts only on PREPARE and ERROR; other known messages are reported as invalid.
     */
    private void handleIdleState(Message message) {
        switch (message.what) {
        case MSG_CONFIG_READY:
            handleInvalidState(message);
            break;

        case MSG_EVENT:
            handleInvalidState(message);
            break;

        case MSG_ERROR:
            handleError(message);
            break;

        case MSG_PREPARE:
            handlePrepare(message);
            break;

        case MSG_RELEASE:
            handleInvalidState(message);
            break;

        case MSG_START:
            handleInvalidState(message);
            break;

        case MSG_STOP:
            handleInvalidState(message);
            break;

        default:
            break;
        }

    }

    /*
     * Posts an error from the given module to this handler.
     */
    final void sendError(int module, int error) {
        // Because the error is posted rather than handled at once, handleError runs on the looper
        // thread under whatever state holds when the message is taken.
        Message message = obtainMessage(MSG_ERROR);
        message.arg1 = module;
        message.arg2 = error;
        sendMessage(message);
    }

    /**
     * Prepared acts on RELEASE, START and ERROR; START here begins config loading, not recording.
     */
    private void handlePreparedState(Message message) {
        switch (message.what) {
        case MSG_CONFIG_READY:
            handleInvalidState(message);
            break;

        case MSG_EVENT:
            handleInvalidState(message);
            break;

        case MSG_ERROR:
            handleError(message);
            break;

        case MSG_PREPARE:
            handleInvalidState(message);
            break;

        case MSG_RELEASE:
            handleRelease(message);
            break;

        case MSG_START:
            handleStart(message);
            break;

        case MSG_STOP:
            handleInvalidState(message);
            break;

        default:
            break;
        }

    }

    /**
     * Handles STATE_LOADING_CONFIG. It is the only state that accepts CONFIG_READY, and STOP here
     * cancels the config load.
     */
    private void handleStartingState(Message message) {
        switch (message.what) {
        case MSG_CONFIG_READY:
            handleConfigReady(message);
            break;

        case MSG_EVENT:
            handleInvalidState(message);
            break;

        case MSG_ERROR:
            handleError(message);
            break;

        case MSG_PREPARE:
            handleInvalidState(message);
            break;

        case MSG_RELEASE:
            handleRelease(message);
            break;

        case MSG_START:
            handleInvalidState(message);
            break;

        case MSG_STOP:
            handleStop(message);
            break;

        default:
            break;
        }

    }

    /**
     * Configured acts on START to record, and on STOP, which handleStop leaves as a no-op in this
     * state.
     */
    private void handleConfiguredState(Message message) {
        switch (message.what) {
        case MSG_CONFIG_READY:
            handleInvalidState(message);
            break;

        case MSG_EVENT:
            handleInvalidState(message);
            break;

        case MSG_ERROR:
            handleError(message);
            break;

        case MSG_PREPARE:
            handleInvalidState(message);
            break;

        case MSG_RELEASE:
            handleRelease(message);
            break;

        case MSG_START:
            handleStart(message);
            break;

        case MSG_STOP:
            handleStop(message);
            break;

        default:
            break;
        }

    }

    /**
     * Running is the only state that accepts EVENT. RELEASE is rejected here, so stop must come
     * first.
     */
    private void handleRunningState(Message message) {
        switch (message.what) {
        case MSG_EVENT:
            handleEvent(message);
            break;

        case MSG_ERROR:
            handleError(message);
            break;

        case MSG_PREPARE:
            handleInvalidState(message);
            break;

        case MSG_RELEASE:
            handleInvalidState(message);
            break;

        case MSG_START:
            handleInvalidState(message);
            break;

        case MSG_STOP:
            handleStop(message);
            break;

        default:
            break;
        }

    }

    /**
     * Reports onError(1, 0) whatever the message was.
     */
    private void handleInvalidState(Message message) {
        CarooLog.warn("Blackbox", "Invalid state (state=" + state
                + ", msg=" + message.what + ")");

        if (callback != null) {
            callback.onError(1, 0);
        }
    }

    /**
     * Binds the server socket, makes sure a recording profile exists, creates the config provider,
     * and moves to CONFIGURED when decoding info is already at hand or to PREPARED otherwise.
     */
    private void handlePrepare(Message message) {
        int i = 0;
        // Tries suffixes _#0 through _#99. The first bind that succeeds breaks out with i equal to
        // the suffix used; after 100 failures i ends at 100.
        do {
            try {
                socketAddress = "com.torvivio.optimus.video_socket_address";
                socketAddress += "_#" + i;
                serverSocket = new LocalServerSocket(socketAddress);
                break;
            } catch (IOException e) {
                i++;
                CarooLog.warn("Blackbox",
                        "handlePrepare(): Failed to create video server socket -> retry with id:"
                                + i);
            }
        } while (i < 100);

        // Expects serverSocket to be null on entry, which handleRelease ensures. The error is
        // posted as module ERROR_NONE while the state is IDLE, so handleError reports onError(100,
        // 9).
        if (serverSocket == null) {
            CarooLog.error("Blackbox",
                    "handlePrepare(): Failed to create video server socket");
            sendError(ERROR_NONE, 9);
            return;
        }
        CarooLog.debug("Blackbox", "Video server socket opened with id: "
                + i);

        // Establish media recorder configuration
        if (recorderParams == null) {
            CarooLog.warn("Blackbox",
                    "handlePrepare(): mediaRecorderParams is null");
            final ProfileSelector selector = new ProfileSelector(
                    RecorderType.MEDIA_RECORDER_SOCKET);
            if (1280 == requestedWidth) {
                recorderParams = buildRecorderParams(selector
                        .findByQuality(VideoQuality.HD));
            } else {
                recorderParams = buildRecorderParams(selector
                        .findByQuality(VideoQuality.SD));
            }

            if (frameRate > 0)
                recorderParams.setVideoFrameRate(frameRate);

            if (measureTime > 0)
                recorderParams.setMaxFileSize(measureTime);

            if (bitRate > 0)
                recorderParams.setVideoBitRate(bitRate);

            // Log parameters for troubleshooting, from a camera opened for that alone.
            camera = CameraOpener.openCamera();
            if (camera != null) {
                logConfiguration(camera.getParameters(), recorderParams);

                // Disconnect camera
                camera.release();
                camera = null;
            }

            // Cannot build recorder parameter
            if (recorderParams == null) {
                // Reported directly as onError(100, 7), and the state stays IDLE.
                if (callback != null) {
                    callback.onError(100, 7);
                }
                return;
            }
        }

        // The provider is sized from the profile, and its callback is set before any start so that
        // its result comes back as MSG_CONFIG_READY.
        mp4ConfigProvider = new VideoRecorder(context,
                recorderParams.getVideoWidth(), recorderParams.getVideoHeight());
        mp4ConfigProvider.setCallback(mp4ConfigCallback);

        mp4Config = mp4ConfigProvider.getDecodingInfo();
        if (mp4Config == null) {
            state = STATE_PREPARED;
        } else {
            CarooLog.debug("Blackbox", "Configured...");
            state = STATE_CONFIGURED;
        }

        // onPrepared fires whether the state became PREPARED or CONFIGURED.
        if (callback != null) {
            callback.onPrepared();
        }

        CarooLog.debug("Blackbox", "Prepared...");
    }

    /**
     * Releases any held camera, closes the socket and clears the profile and config, so the next
     * prepare rebuilds them from scratch.
     */
    private void handleRelease(Message message) {
        if (camera != null) {
            camera.release();
            camera = null;
        }

        try {
            serverSocket.close();
        } catch (IOException e) {
            CarooLog.warn("Blackbox",
                    "handleRelease(): " + "Failed to close server socket", e);
        } finally {
            serverSocket = null;
        }

        mp4ConfigProvider = null;
        mp4Config = null;
        recorderParams = null;

        state = STATE_IDLE;

        if (callback != null) {
            callback.onReleased();
        }

        CarooLog.debug("Blackbox", "Released...");
        CarooLog.flush();
    }

    /**
     * Runs when the provider signals it is done. It stops the provider, reconnects any held
     * camera, then reads the decoding info.
     */
    private void handleConfigReady(Message message) {
        mp4ConfigProvider.stop();

        // Reconnect camera
        if (camera != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    camera.reconnect();
                    // Wait 0.5 seconds until camera is reconnected.
                    SystemClock.sleep(500);
                } else {
                    camera.release();
                    camera = null;
                    camera = CameraOpener.openCamera();
                }
            } catch (IOException e) {
                CarooLog.warn("Blackbox",
                        "Failed to reconnect/open camera", e);
            }
        }

        // A null result is posted as ERROR_MP4_CONFIG 15 while the state is still LOADING_CONFIG.
        // handleError then stops the provider again and reports onError(102, 15).
        mp4Config = mp4ConfigProvider.getDecodingInfo();
        if (mp4Config == null) {
            CarooLog.error("Blackbox",
                    "CONFIG_READY message received but mp4 config is not available!");
            sendError(ERROR_MP4_CONFIG, 15);
        } else {
            // The state is set before MSG_START is posted, so that message finds CONFIGURED and
            // goes straight to recording with the stored surface.
            state = STATE_CONFIGURED;

            // Blocks the looper thread for one second before the automatic start is queued.
            SystemClock.sleep(1000);
            sendEmptyMessage(MSG_START);

            if (callback != null) {
                callback.onConfigReady();
            }

            CarooLog.debug("Blackbox", "Configured...");
        }
    }

    /**
     * Works in two phases. Without config it starts the provider and waits in LOADING_CONFIG; with
     * config it builds the reader, writers and recorder and moves to STARTED.
     */
    private void handleStart(Message message) {
        // save surface
        if (message.obj != null) {
            surface = (Surface) message.obj;
        }

        // Attempt to load mp4 config (when configuration is not available)
        if (state != STATE_CONFIGURED) {
            CarooLog.warn("Blackbox", "No mp4 config => load it");
            mp4ConfigProvider.start(camera, surface, recorderParams);

            if (callback != null) {
                callback.onConfigLoading();
            }

            state = STATE_LOADING_CONFIG;
            return;
        }

        // When configuration is available, start other objects (recorder,
        // reader, writers)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            camera = CameraOpener.openCamera();

            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters != null) {
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }

                    List<Size> sizeList = parameters.getSupportedPreviewSizes();
                    if (sizeList != null) {
                        for (Size size : sizeList)
                            CarooLog.info("Blackbox", "supported preveiw size : " + size.width + " * " + size.height);

                        Camera.Size optimal = getOptimalPreviewSize(sizeList, previewWidth, previewHeight);
                        parameters.setPreviewSize(optimal.width, optimal.height);
                        camera.setParameters(parameters);
                    }
                }
            }
        }

        // The whole pipeline is built anew on each start; stop drops these references again.
        videoRecorder = new MediaRecorderWrapper(recorderCallback);
        normalQueue = new FrameQueue();
        eventQueue = new FrameQueue();
        videoReader = new VideoReader(serverSocket, normalQueue, readerCallback);
        videoReader.setMetadataSource(metadataSource);
        // NormalWriter and EventWriter are each given writer id 1 and the same mp4Config and frame
        // size.
        normalWriter = new NormalWriter(storage, normalQueue, eventQueue,
                1, mp4Config, recorderParams.getVideoWidth(),
                recorderParams.getVideoHeight(),
                recorderParams.getVideoFrameRate(), writerCallback);

        if (recorderParams.getMaxFileSize() > 0) {
            normalWriter.setMeasureTime(recorderParams.getMaxFileSize());
        }

        eventWriter = new EventWriter(storage, eventQueue, 1,
                mp4Config, recorderParams.getVideoWidth(),
                recorderParams.getVideoHeight(), eventCallback);

        // The event writer, normal writer and reader start before the recorder, which is started
        // last.
        eventWriter.start();
        normalWriter.start();
        videoReader.start();
        videoRecorder.start(camera, surface, socketAddress, recorderParams);

        // recording becomes true only after every component has started, so notifyEvent posts
        // events only from then on.
        synchronized (this) {
            recording = true;
        }
        state = STATE_STARTED;

        if (callback != null) {
            callback.onStarted();
        }

        CarooLog.debug("Blackbox", "Started...");
    }

    /**
     * Stops the recorder and, on Ice Cream Sandwich and later, releases the camera that
     * handleStart opened there.
     */
    private void releaseRecorder() {
        if (videoRecorder != null) {
            videoRecorder.stop();
            videoRecorder = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && camera != null) {
            CarooLog.debug("Blackbox", "camera release");
            camera.release();
            camera = null;
        }
    }

    /**
     * In LOADING_CONFIG it stops the provider and goes back to PREPARED without onStopped. In
     * CONFIGURED it does nothing. In STARTED it tears down the pipeline and returns to CONFIGURED.
     */
    private void handleStop(Message message) {
        if (state == STATE_LOADING_CONFIG) {
            mp4ConfigProvider.stop();
            state = STATE_PREPARED;
        } else if (state != STATE_CONFIGURED) {
            // The recorder is stopped before the reader and writers are let go.
            releaseRecorder();

            // Reconnect camera
            if (camera != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        camera.reconnect();
                        // Wait 0.5 seconds until camera is reconnected.
                        SystemClock.sleep(500);
                    } else {
                        camera.release();
                        camera = null;
                        camera = CameraOpener.openCamera();
                    }
                } catch (IOException e) {
                    CarooLog.warn("Blackbox",
                            "Failed to reconnect/open camera", e);
                }
            }

            videoReader.stop();
            videoReader = null;
            normalWriter.startWriting();
            normalWriter = null;
            // Cancels any pending fake-event timer and balances fakeEventCount, without a
            // callback.
            eventWriter.clearFakeEvent();
            eventWriter = null;

            normalQueue = null;
            eventQueue = null;
            surface = null;

            // Back to CONFIGURED, so a later start reuses mp4Config without loading it again.
            state = STATE_CONFIGURED;
            if (callback != null) {
                callback.onStopped();
            }

            CarooLog.debug("Blackbox", "Stopped...");
        }
    }

    /**
     * Asks the reader for a key frame, then tells the event writer to extract.
     */
    private void handleEvent(Message message) {
        videoReader.requestKeyFrame();
        eventWriter.extract();
    }

    /**
     * Reports errors by state: IDLE as onError(100, error), PREPARED and LOADING_CONFIG as 102,
     * STARTED as 103. CONFIGURED reports nothing.
     */
    private void handleError(Message message) {

        int module = message.arg1;
        int error = message.arg2;

        CarooLog.warn("Blackbox",
                String.format("Error : state=%d, module=%d, error=%d", state,
                        module, error));

        switch (state) {
        case STATE_IDLE:
            if (callback != null) {
                callback.onError(100, error);
            }
            break;

        case STATE_PREPARED:
            if (callback != null) {
                callback.onError(102, error);
            }
            break;

        case STATE_LOADING_CONFIG:
            // Only config errors stop the provider; others are just reported, and the state stays
            // LOADING_CONFIG.
            if (module == ERROR_MP4_CONFIG) {
                mp4ConfigProvider.stop();
            }
            if (callback != null) {
                callback.onError(102, error);
            }
            break;

        case STATE_CONFIGURED:
            break;

        case STATE_STARTED:
            // Recorder, reader, normal-writer and event-writer errors clear recording so that no
            // more events are posted. A normal-writer error also aborts the reader, and an
            // event-writer error asks the normal writer to stop. A metadata error is only logged.
            // Every module, including an unknown one, ends with onError(103, error).
            if (module == ERROR_MEDIA_RECORDER) {
                CarooLog.error("Blackbox",
                        "Media Recorder has some error, need to restart blackbox");
                synchronized (this) {
                    // stop recording
                    recording = false;
                }
            } else if (module == ERROR_VIDEO_READER) {
                CarooLog.error("Blackbox",
                        "Video Reader has some error, need to restart blackbox");
                synchronized (this) {
                    // stop recording
                    recording = false;
                }
            } else if (module == ERROR_NORMAL_WRITER) {
                CarooLog.warn("Blackbox",
                        "Normal Writer has some error, so drop frame at Video Reader");
                synchronized (this) {
                    // stop recording
                    recording = false;
                }
                videoReader.abort();
            } else if (module == ERROR_EVENT_WRITER) {
                CarooLog.warn("Blackbox",
                        "Event Writer has some error, so drop frame at Normal Writer");
                synchronized (this) {
                    // stop recording
                    recording = false;
                }
                normalWriter.requestStop();
            } else if (module == ERROR_METADATA_WRITER) {
                CarooLog.warn("Blackbox",
                        "Metadata Writer has some error, so what can I do?");
            }
            if (callback != null) {
                callback.onError(103, error);
            }
            break;
        }
    }

    public void prepare() {
        CarooLog.debug("Blackbox", "======> MSG_PREPARE");
        sendEmptyMessage(MSG_PREPARE);
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        CarooLog.debug("Blackbox", "setPreviewSize() : " + previewWidth + " * " + previewHeight);
    }

    /**
     * The surface travels as obj; passing null keeps the stored surface.
     */
    public void start(Surface surface) {
        CarooLog.debug("Blackbox", "======> MSG_START");
        Message message = obtainMessage(MSG_START);
        message.obj = surface;
        sendMessage(message);
    }

    /**
     * Stores the surface for the next start that is given none.
     */
    public void setPreviewTarget(Surface surface) {
        this.surface = surface;
    }

    public void setMetadataSource(com.torvivio.lib.metadata.MetadataSource metadataSource) {
        this.metadataSource = metadataSource;
    }

    public void setCallback(BlackboxCallback callback) {
        this.callback = callback;
    }

    public void setStorage(StorageManager storage) {
        this.storage = storage;
    }

    public void release() {
        CarooLog.debug("Blackbox", "======> MSG_RELEASE");
        sendEmptyMessage(MSG_RELEASE);
    }

    /**
     * recording is cleared before MSG_STOP is posted, so notifyEvent queues no new events behind
     * the stop. Events already queued still run in STATE_STARTED.
     */
    public void stop() {
        CarooLog.debug("Blackbox", "======> MSG_STOP");
        synchronized (this) {
            recording = false;
        }
        sendEmptyMessage(MSG_STOP);
    }

    /**
     * releaseRecorder runs directly on the calling thread, not through the handler, and then stop
     * posts MSG_STOP.
     */
    public void pause() {
        CarooLog.verbose("Blackbox","+++++ pause()");
        releaseRecorder();
        stop();
    }

    /**
     * The check and the post happen under the same lock that stop, handleError and the storage
     * listener use to clear recording.
     */
    public void notifyEvent() {
        synchronized (this) {
            CarooLog.debug("Blackbox",
                    "======> MSG_EVENT: " + recording);
            if (recording) {
                sendEmptyMessage(MSG_EVENT);
            }
        }
    }

    public int getState() {
        return this.state;
    }

    public boolean isRecording() {
        synchronized (this) {
            return recording;
        }
    }

    /**
     * Returns false before the first start and after a stop, when eventWriter is null.
     */
    public boolean hasFakeEvents() {
        return eventWriter != null ? eventWriter.hasFakeEvents() : false;
    }

    /**
     * Dispatches by the current state; an unknown state drops the message.
     */
    @Override
    public void handleMessage(Message message) {
        switch (state) {
        case STATE_IDLE:
            handleIdleState(message);
            break;

        case STATE_PREPARED:
            handlePreparedState(message);
            break;

        case STATE_LOADING_CONFIG:
            handleStartingState(message);
            break;

        case STATE_CONFIGURED:
            handleConfiguredState(message);
            break;

        case STATE_STARTED:
            handleRunningState(message);
            break;

        default:
            break;
        }
    }

    /**
     * Like hasFakeEvents, it returns false whenever eventWriter is null.
     */
    public boolean hasRealEvents() {
        return eventWriter != null ? eventWriter.hasRealEvents() : false;
    }

    /**
     * Only sets the flag; the process is killed later, when the event writer reports onStopped.
     */
    public void requestRestart() {
        restartRequested = true;
    }

    /**
     * Leaves the foreground that the owning OptimusService entered, removing its notification.
     */
    public void finishBackgroundMode() {
        ((android.app.Service) context).stopForeground(true);
    }
}
