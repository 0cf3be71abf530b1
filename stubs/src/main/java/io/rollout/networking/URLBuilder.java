// Stand-in for the core library's URLBuilder (the real core can't be had): URLs on the server that
// the rox.server setting names.
package io.rollout.networking;

import io.rollout.client.Core;
import io.rollout.client.Environment;

public class URLBuilder {
    private final String buid;
    private final Environment environment;

    public URLBuilder(String buid, Environment environment) {
        this.buid = buid;
        this.environment = environment;
    }

    /** Where a test device pairs with the id offered to it; null with no server set. */
    public String buildForPairing(String pairingId) {
        String server = System.getProperty(Core.SERVER_PROPERTY);
        return server == null ? null : server + "/pair/" + buid + "/" + pairingId + "?environment=" + environment;
    }
}
