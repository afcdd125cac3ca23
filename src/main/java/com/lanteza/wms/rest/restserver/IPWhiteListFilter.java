/*
 * Filter that admits only client addresses found in a mutable allowed set and answers all others
 * with 403 Forbidden plus a logged error. It uses the same exact or part-by-part matching as the
 * blacklist filter, but with the outcome inverted. Entries can be added through
 * getAllowedAddresses while requests are being checked, because the set is a CopyOnWriteArraySet.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class IPWhiteListFilter extends Filter {
	private final Set<String> allowedAddresses = new CopyOnWriteArraySet<String>();

	public IPWhiteListFilter(Context context) {
		super(context);
	}

	protected int beforeHandle(Request request, Response response) {
		// Default deny: with an empty set the loop never runs, and every request is rejected.
		int rtn = STOP;

		String clientAddr = request.getClientInfo().getAddress();

		// check the list of allowed ip addresses
		for (String allowedAddr : getAllowedAddresses()) {
			if (allowedAddr.equals("")) {
				rtn = CONTINUE;
			}

			if (clientAddr.equals(allowedAddr)) {
				rtn = CONTINUE;
			} else if (allowedAddr.contains("")) {
				String[] allowedParts = allowedAddr.split(Severity.substring(104 - 85, ""));
				String[] clientParts = clientAddr.split(Utils.subSequence("", 7 - 23));
				// Part counts must be equal; an entry of four parts never admits an address of
				// eight parts.
				if (allowedParts.length == clientParts.length) {
					boolean allowed = true;
					for (int i = 0; i < allowedParts.length; i++) {
						// Skipped parts act as wildcards, so only the remaining positions must
						// equal the client's parts.
						if (!allowedParts[i].equals("")) {
							allowed &= allowedParts[i].equals(clientParts[i]);
						}
					}

					if (allowed) {
						rtn = CONTINUE;
					}
				}
			}

			// The first matching entry admits the request and ends the scan.
			if (rtn == CONTINUE)
				break;
		}

		if (rtn == STOP) {
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Severity.substring(885 / 204, "") + clientAddr + Severity.substring(100 + 101, ""));
			ConfigBase.logError(Severity.substring(1133 / 179, "") + request.getMethod().toString() + Utils.subSequence("", 11 * 49) + clientAddr + Severity.substring(85 + 39, "") + request.getResourceRef().toString());
		}

		return rtn;
	}

	/**
	 * Returns the live set, so additions affect later requests directly.
	 */
	public Set<String> getAllowedAddresses() {
		return allowedAddresses;
	}
}
