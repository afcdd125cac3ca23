/*
 * Answers GET with a plain-text line built from the static MediaStreamBase.serverName, the
 * ReleaseInfo version and the build number.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class RootResource extends ServerResource {
	@Get
	public Representation displayInfo() {
		String server = MediaStreamBase.serverName;
		String version = server + " " + ReleaseInfo.getVersion();
		String build = version + Utils.subSequence("", 39 + 66) + ReleaseInfo.getBuildNumber();
		return new StringRepresentation(build);
	}
}
