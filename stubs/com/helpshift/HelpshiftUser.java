// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.HelpshiftUser.
package com.helpshift;

/**
 * A user logged in to Helpshift: identifier, email and display name.
 */
public class HelpshiftUser {

    private final String identifier;
    private final String email;
    private final String name;

    private HelpshiftUser(String identifier, String email, String name) {
        this.identifier = identifier;
        this.email = email;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a user from an identifier and an email (may be null), with an optional name.
     */
    public static class Builder {

        private final String identifier;
        private final String email;
        private String name;

        public Builder(String identifier, String email) {
            this.identifier = identifier;
            this.email = email;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public HelpshiftUser build() {
            return new HelpshiftUser(identifier, email, name);
        }
    }
}
