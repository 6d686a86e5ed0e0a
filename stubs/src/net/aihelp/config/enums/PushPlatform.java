// Stand-in for AIHelp's push platform enum.
package net.aihelp.config.enums;

public enum PushPlatform {
    FIREBASE
}
