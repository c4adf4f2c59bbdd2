/*
 * Stand-in for the vendor's licence server, which cannot be had here. It grants no phone a code:
 * every request is refused with "0", so the licence gate stays locked.
 */
package com.fenverio.licence;

public class LicenceServer {
    public static final String REFUSED = "0";

    public static String requestCode(String mobileId) {
        return REFUSED;
    }
}
