// Stand-in for AIHelp's LoginConfig.
package net.aihelp.config;

public class LoginConfig {
    private final String userId;
    private final UserConfig userConfig;

    private LoginConfig(Builder builder) {
        userId = builder.userId;
        userConfig = builder.userConfig;
    }

    public String getUserId() {
        return userId;
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }

    public static class Builder {
        private String userId;
        private UserConfig userConfig;

        public Builder setUserId(String id) {
            userId = id;
            return this;
        }

        public Builder setUserConfig(UserConfig config) {
            userConfig = config;
            return this;
        }

        public LoginConfig build() {
            return new LoginConfig(this);
        }
    }
}
