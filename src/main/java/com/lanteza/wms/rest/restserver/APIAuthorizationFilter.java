/*
 * Restlet filter that rejects requests failing the license header check, plus a static helper that
 * returns, or lazily creates, the header series stored in a message's attributes. beforeHandle
 * runs before the next restlet. On any status other than SUCCESS_OK it stops the chain, sets that
 * status on the response and logs the method and resource reference.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import java.util.concurrent.ConcurrentMap;

import org.restlet.Context;
import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

public class APIAuthorizationFilter extends Filter {

	public static final String HEADERS_KEY = "";

	public APIAuthorizationFilter(Context context) {
		super(context);
	}

	protected int beforeHandle(Request request, Response response) {
		int rtn = CONTINUE;
		Status status = WMSRESTAPILicense.checkRESTAPIHeader(request);
		if (status != Status.SUCCESS_OK) {
			rtn = STOP;
			response.setStatus(status, Utils.subSequence("", 4 - -33));
			ConfigBase.logError(Utils.subSequence("", 19 + 123) + request.getMethod().toString() + Severity.substring(-52 + 54, "") + request.getResourceRef().toString());
		}

		return rtn;
	}

	public static Series<Header> getMessageHeaders(Message message) {
		ConcurrentMap<String, Object> attributes = message.getAttributes();
		@SuppressWarnings("unchecked")
		Series<Header> headers = (Series<Header>) attributes.get(Severity.substring(114 + 87, ""));
		if (headers == null) {
			headers = new Series<Header>(Header.class);
			@SuppressWarnings("unchecked")
			Series<Header> prevHeaders = (Series<Header>) attributes.putIfAbsent(Utils.subSequence("", 98 - 4), headers);
			if (prevHeaders != null) {
				headers = prevHeaders;
			}
		}

		return headers;
	}

}
