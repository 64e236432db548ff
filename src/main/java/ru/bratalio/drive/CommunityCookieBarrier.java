/*
 * Keeps cookies for the community host out of the process-wide cookie handler and passes every
 * other host through to the handler that was the default before. install puts the barrier in place
 * as the new default, and get and put check each request URI's host against
 * CommunityRequestPolicy.HOST.
 */
package ru.bratalio.drive;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CommunityCookieBarrier extends CookieHandler {
    private final CookieHandler delegate;

    private CommunityCookieBarrier(CookieHandler delegate) { this.delegate = delegate; }

    public static synchronized void install() {
        CookieHandler current = CookieHandler.getDefault();
        // Checking the current default keeps repeated install calls from wrapping one barrier
        // inside another.
        if (!(current instanceof CommunityCookieBarrier)) {
            CookieHandler.setDefault(new CommunityCookieBarrier(current));
        }
    }

    private boolean owned(URI uri) {
        return uri != null && CommunityRequestPolicy.HOST.equalsIgnoreCase(uri.getHost());
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // A null delegate means no default handler existed before install, so no cookies are sent
        // for any host.
        return owned(uri) || delegate == null
                ? Collections.emptyMap()
                : delegate.get(uri, requestHeaders);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (!owned(uri) && delegate != null) delegate.put(uri, responseHeaders);
    }
}
