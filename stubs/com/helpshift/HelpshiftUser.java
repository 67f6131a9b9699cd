// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.HelpshiftUser.
package com.helpshift;

/**
 * A user logged in to Helpshift: identifier, email and display name.
 */
public class HelpshiftUser {

    /**
     * Builds a user from an identifier and an email (may be null), with an optional name.
     */
    public static class Builder {

        /**
         * Drops its arguments, unlike Helpshift.
         */
        public Builder(String identifier, String email) {
        }

        public Builder setName(String name) {
            return this;
        }

        public HelpshiftUser build() {
            return new HelpshiftUser();
        }
    }
}
