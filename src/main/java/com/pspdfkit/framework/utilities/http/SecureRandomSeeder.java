package com.pspdfkit.framework.utilities.http;

/**
 * Seeds the platform's random number generator before the first {@link java.security.SecureRandom}
 * is created.
 */
final class SecureRandomSeeder {

    /**
     * The platform's SecureRandom seeds itself from the system's entropy source, so there is
     * nothing to add here.
     */
    static void seed() {
    }
}
