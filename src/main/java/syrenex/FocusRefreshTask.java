/*
 * Restores focusability to the panel's window, applies it, and resets focusState to unknown (-1).
 */
package syrenex;

public class FocusRefreshTask implements java.lang.Runnable{
    public final SyreNex owner;

    public void run() {
        owner.focusWindow();
        owner.refreshWindowAttributes();
        owner.focusState = -1;
    }

    public FocusRefreshTask(SyreNex owner) {
        this.owner = owner;
    }
}
