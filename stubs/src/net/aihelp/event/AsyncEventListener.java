// Stand-in for AIHelp's async event listener.
package net.aihelp.event;

public interface AsyncEventListener {
    void onAsyncEventReceived(String jsonEventData, Acknowledgment acknowledgment);
}
