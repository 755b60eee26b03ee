/*
 * Base class for a recording service. It posts status codes to the MessageBus and to a static
 * OnRecordListener, shows a foreground notification on create, and hands itself to in-process
 * clients through LocalBinder. Subclasses supply intent handling, capture setup and stopRecording.
 * Encoders report through captureListener: start success posts 1002, and each surface, display or
 * Vulkan failure posts 1003 and stops recording. The muxer reports through projectionCallback,
 * which posts 1000 with the file path. running, listener and muxer are static and shared by all
 * instances.
 */
package recorder.core.sdk.service;

import media.encode.RecordMuxer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.core.AppContext;

import recorder.engine.media.video.settings.RecordSettings;
import recorder.engine.media.video.event.Event;
import recorder.engine.media.video.event.EventSource;
import recorder.engine.media.video.event.MessageBus;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.Timer;

@SuppressLint("NewApi")
public abstract class RecordService extends Service {
    public static boolean running;
    public final static Object lock = new Object();
    public int videoType = -1;
    public Timer timer = null;
    public recorder.core.sdk.service.RecordServiceCallback videoEncoder;
    public LocalBinder binder = new LocalBinder();
    public int configValue;
    public static OnRecordListener listener;
    public static RecordMuxer muxer;
    public static int elapsedSeconds;

    public abstract void handleIntent(Intent intent);

    public abstract void onCaptureReady();

    /**
     * Every status goes out from source "RecordStatus" at NORMAL rank, with args passed through
     * unchanged.
     */
    public static void postStatus(RecordService service, int status, Object[] args) {
        MessageBus.post(new EventSource("RecordStatus", null),
                status,
                Event.EventRank.NORMAL,
                args);
    }

    public abstract void stopRecording();

    /**
     * The inner class shares its name with the top-level
     * recorder.core.sdk.service.RecordServiceCallback. Inside this class the bare name means the
     * inner class, which is why videoEncoder and the implemented interface are written fully
     * qualified.
     */
    public final RecordServiceCallback captureListener = new RecordServiceCallback();

    /**
     * The capture listener handed to the encoders; it knows its service.
     */
    public class RecordServiceCallback implements recorder.core.sdk.service.RecordServiceCallback.CaptureListener {
        public final RecordService service = RecordService.this;

        public void onStartSuccess() {
            LogUtil.i("PSR RecordService", "StartSuccess");
            postStatus(RecordService.this, 1002, new Object[0]);
            if (null != listener) {
                // Builds a one-field JSON object holding the current wall time in milliseconds,
                // for example {"rts":12345}.
                StringBuffer buffer = new StringBuffer();
                buffer.append("{");
                buffer.append("\"").append("rts").append("\":")
                        .append(System.currentTimeMillis()).append("}");
                listener.onRecordStatus(1, 1002, buffer.toString());
            }
        }

        public void onOffscreenFail() {
            LogUtil.i("PSR RecordService", "onCreateWindowSurfaceFail");
            postStatus(RecordService.this, 1003, new Object[0]);
            // stopRecording runs before the listener hears 1003.
            stopRecording();
            if (null != listener)
                listener.onRecordStatus(1, 1003, "");
        }

        public void onCreateWindowSurfaceFail() {
            LogUtil.i("PSR RecordService", "onCreateWindowSurfaceFail");
            postStatus(RecordService.this, 1003, new Object[0]);
            stopRecording();
            if (null != listener)
                listener.onRecordStatus(1, 1003, "");
        }

        public void onCreateVirtualDisplayFail() {
            LogUtil.i("PSR RecordService", "onCreateVirtualDisplayFail");
            postStatus(RecordService.this, 1003, new Object[0]);
            stopRecording();
            if (null != listener)
                listener.onRecordStatus(1, 1003, "");
        }

        public void onAudioRecordFail() {
            LogUtil.i("PSR RecordService", "onAudioRecordFail");
            // Only posts 1004 to the bus. Recording is not stopped and the listener is not called.
            postStatus(RecordService.this, 1004, new Object[0]);
        }

        public void onCreateVulkanDisplayFail() {
            LogUtil.i("PSR RecordService", "RenderTexture not set correct,check setCaptureTexture");
            postStatus(RecordService.this, 1003, new Object[0]);
            stopRecording();
            // Unlike the other 1003 failures, the listener receives a non-empty detail string.
            if (null != listener)
                listener.onRecordStatus(1, 1003, "CreateVulkanDisplayFail");
        }
    };

    public abstract void onCaptureError();

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents carrying the result-code extra reach handleIntent. START_NOT_STICKY keeps
        // the system from recreating the service after it is killed.
        if (intent.hasExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE")) {
            handleIntent(intent);
        }
        super.onStartCommand(intent, flags, startId);
        return Service.START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public abstract void initCapture();

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public RecordService() {
    }

    public RecordService(Context ctx) {
        LogUtil.v("PSR RecordService", "RecordService start");
        // Reads the same setting as onCreate, with default 2000.
        configValue = RecordSettings.instance.getFreeRecordMinDuration(2000);
    }
    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so this works only for clients in the same process.
         */
        public RecordService getService() {
            return RecordService.this;
        }
    }

    /**
     * the recording is over; when the muxer wrote a file, 1000 goes on the bus and to the listener
     * with the file's path.
     */
    public final RecordMuxer.MuxerCallback projectionCallback = new RecordMuxer.MuxerCallback() {
        @Override
        public void onFileFinished(String path) {
            // running is cleared before the null check, so a finish without a file still marks
            // recording as over but posts nothing.
            running = false;
            if (path == null)
                return;
            postStatus(RecordService.this, 1000, new Object[]{path});
            if (null != listener)
                listener.onRecordStatus(2, 1000, path);
        }
    };


    public void showNotification() {
        Notification.Builder notificationBuilder = new Notification.Builder(this.getApplicationContext());
        Intent intent = new Intent(this, RecordService.class);
        Resources res = getResources();
        // Resources are looked up by name in the host package. getIdentifier returns 0 when a name
        // is missing, and that part of the notification is then left unset.
        int smallId = res.getIdentifier("psr_notification_small_icon", "drawable", getPackageName());
        int bigId = res.getIdentifier("psr_notification_large_icon", "drawable", getPackageName());
        int contentId = res.getIdentifier("psr_notification_content", "string", getPackageName());
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // used there and older versions get 0.
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        notificationBuilder.setContentIntent(PendingIntent.getService(this, 0, intent, flag))
                .setWhen(System.currentTimeMillis());
        if (smallId > 0) {
            notificationBuilder.setSmallIcon(smallId);
        }
        if (bigId > 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), bigId);
            notificationBuilder.setLargeIcon(largeIcon);
        }
        if (contentId > 0) {
            String contentString = res.getString(contentId);
            notificationBuilder.setContentText(contentString);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("notification_id");
        }
        // On O and later the channel named by the builder is created before build. Creating it
        // again with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = notificationBuilder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // Promotes the service to the foreground under notification id 110.
        startForeground(110, notification);
    }

    public void logEncodeParams(int bitrate, int width, int height, String videoPath) {
        LogUtil.i("PSR RecordService", "bitRate:" + bitrate + ",videoWidth:" + width + ",videoHeight:" + height
                + ",videoFilePath : " + videoPath);
    }

    public void onCreate() {
        super.onCreate();
        LogUtil.v("PSR RecordService", "RecordService start");
        configValue = RecordSettings.instance.getFreeRecordMinDuration(2000);
        // Shows the notification when the app targets P or lower, or when the device runs below
        // UPSIDE_DOWN_CAKE. For example, target 33 on a level-34 device skips it, while target 28
        // on the same device shows it.
        if (AppContext.getTargetSdkVersion() <= Build.VERSION_CODES.P || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            showNotification();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification that showNotification posted.
        stopForeground(true);
    }

}
