/*
 * Supplies credentials to a JAAS login: handle() answers each name callback with the principal and
 * each password callback with the password, and rejects any other kind of callback.
 */
package org.branobex.maven;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the Kerberos login module's name and password questions with the configured
 * principal and password.
 */
public class KerberosAuthenticator implements CallbackHandler {

    private final String principal;
    private final String password;

    public KerberosAuthenticator(String principal, String password) {
        this.principal = principal;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Callbacks are answered in the order given, and the first unsupported one ends the loop
        // with an exception that fails the login.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(principal);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
