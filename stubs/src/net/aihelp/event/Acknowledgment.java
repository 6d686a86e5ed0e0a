// Stand-in for AIHelp's event acknowledgment (nothing is acknowledged back here).
package net.aihelp.event;

public class Acknowledgment {
}
