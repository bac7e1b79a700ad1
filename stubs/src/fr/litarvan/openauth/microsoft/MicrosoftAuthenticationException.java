// Stand-in for OpenAuth (no registry here serves it): a failed Microsoft sign-in.
package fr.litarvan.openauth.microsoft;

public class MicrosoftAuthenticationException extends Exception {

    public MicrosoftAuthenticationException(String message) {
        super(message);
    }

    public MicrosoftAuthenticationException(Throwable cause) {
        super(cause);
    }
}
