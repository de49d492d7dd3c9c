/*
 * Decides whether a pooled connection is still usable; returning false destroys it.
 */
package co.weltavia.nifty;

import com.facebook.nifty.client.TNiftyClientChannelTransport;

public interface TNiftyClientTransportValidator {

    boolean validate(TNiftyClientChannelTransport transport);

}
