// Stand-in for AIHelp's ApiConfig (which entrance to show).
package net.aihelp.config;

public class ApiConfig {
    private final String entranceId;
    private final String welcomeMessage;

    private ApiConfig(Builder builder) {
        entranceId = builder.entranceId;
        welcomeMessage = builder.welcomeMessage;
    }

    public String getEntranceId() {
        return entranceId;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public static class Builder {
        private String entranceId;
        private String welcomeMessage;

        public Builder setEntranceId(String id) {
            entranceId = id;
            return this;
        }

        public Builder setWelcomeMessage(String message) {
            welcomeMessage = message;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
