package media.encode;

/**
 * Notified when a recording's file is complete; stopRecord waits on it briefly.
 */
public class RecordGuard {
    public static final Object waitLock = new Object();
}
