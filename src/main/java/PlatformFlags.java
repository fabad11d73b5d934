/*
 * Platform state shared with the MIDlet: a URL that the canvas thread (and destroyApp on exit)
 * hands to platformRequest.
 */
public final class PlatformFlags {
    public static String pendingUrl;
}
