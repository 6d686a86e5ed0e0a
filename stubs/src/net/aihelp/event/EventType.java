// Stand-in for AIHelp's async event types.
package net.aihelp.event;

public enum EventType {
    INITIALIZATION
}
