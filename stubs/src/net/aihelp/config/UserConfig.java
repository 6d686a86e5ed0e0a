// Stand-in for AIHelp's UserConfig.
package net.aihelp.config;

public class UserConfig {
    private final String userName;
    private final String serverId;
    private final String customData;

    private UserConfig(Builder builder) {
        userName = builder.userName;
        serverId = builder.serverId;
        customData = builder.customData;
    }

    @Override
    public String toString() {
        return "userName=" + userName + " serverId=" + serverId + " customData=" + customData;
    }

    public static class Builder {
        private String userName;
        private String serverId;
        private String customData;

        public Builder setUserName(String name) {
            userName = name;
            return this;
        }

        public Builder setServerId(String id) {
            serverId = id;
            return this;
        }

        public Builder setCustomData(String data) {
            customData = data;
            return this;
        }

        public UserConfig build() {
            return new UserConfig(this);
        }
    }
}
