package org.branobex.maven;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

/**
 * The JAAS entry "branobex-kerberos": a Kerberos password login through the callback handler,
 * with no ticket cache and no keytab.
 */
public class KerberosConfiguration extends Configuration {

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        if (!"branobex-kerberos".equals(name)) {
            return null;
        }
        Map<String, String> options = new HashMap<>();
        options.put("useTicketCache", "false");
        options.put("doNotPrompt", "false");
        options.put("refreshKrb5Config", "true");
        return new AppConfigurationEntry[] { new AppConfigurationEntry(
                "com.sun.security.auth.module.Krb5LoginModule", LoginModuleControlFlag.REQUIRED, options) };
    }
}
