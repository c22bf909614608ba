// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.aotternet), which the
// registry does not serve. A plain stand-in: it keeps the session state the ad code drives and measures nothing.
package com.iab.omid.library.aotternet.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    private final String vendorKey, verificationParameters;
    private final URL resourceUrl;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey; this.resourceUrl = resourceUrl; this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl, String verificationParameters) {
        if (vendorKey == null || vendorKey.isEmpty() || resourceUrl == null) throw new IllegalArgumentException("VendorKey and URL are required");
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        if (resourceUrl == null) throw new IllegalArgumentException("URL is required");
        return new VerificationScriptResource(null, resourceUrl, null);
    }

    public String getVendorKey() { return vendorKey; }

    public URL getResourceUrl() { return resourceUrl; }

    public String getVerificationParameters() { return verificationParameters; }
}
