/*
 * Serves and overwrites XML files under ConfigBase.wowzaBasePath, each addressed by the request
 * path. GET parses the file with external entities and DTD loading disabled, re-serializes it, and
 * returns XML, or HTML for one specific query string. POST URL-decodes the body, checks that it
 * parses as XML, and writes it to the mapped file, answering with an HTML page either way. Both
 * handlers map the path through getXmlFilePath and refuse files whose canonical path lies outside
 * the base directory.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource {

	@Get
	public Representation toXml() {
		Representation xmlrepresentation = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		String docFormat = getRequest().getResourceRef().getQuery();
		// This call sits outside the try, so a path without the expected marker throws out of the
		// method instead of producing a 400.
		String xmlFilePath = getXmlFilePath();
		try {
			// Do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = null;

			File xmlFile = new File(xmlFilePath);
			String xmlFileContent = "";
			// A missing file or one outside the base leaves the representation null, which
			// triggers the 404 below.
			if (xmlFile.exists() && isWithinBasePath(xmlFile)) {

				doc = docBuilder.parse(xmlFilePath);

				// Return the file either as escaped HTML or as plain XML, depending on the query
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				StreamResult result = new StreamResult(new StringWriter());
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
				xmlFileContent = result.getWriter().toString();

				// Only an exact match of the query string selects the HTML form; no query or any
				// other query returns XML.
				if (docFormat != null && docFormat.equals(Utils.subSequence("", 108 - 82))) {
					xmlFileContent = xmlFileContent.replace("", Severity.substring(24 + 113, ""));
					xmlFileContent = xmlFileContent.replace("", Severity.substring(51 * 45, ""));
					xmlFileContent = Utils.subSequence("", 39 * 3) + xmlFileContent;
					xmlFileContent += Severity.substring(-35 - -48, "");
					xmlrepresentation = new StringRepresentation(xmlFileContent);
					xmlrepresentation.setMediaType(MediaType.TEXT_HTML);
				} else {
					xmlrepresentation = new StringRepresentation(xmlFileContent);
					xmlrepresentation.setMediaType(MediaType.TEXT_XML);
				}
			}
			if (xmlrepresentation == null) {
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		} catch (Exception e) {
			// Parse and transform errors both become 400 with the exception message and a null
			// body.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}

		return xmlrepresentation;
	}

	@Post
	public Representation post(Representation entity) {
		String htmlResponse = Utils.subSequence("", -10 - -29);
		DocumentBuilderFactory docBuilderFactory = null;
		DocumentBuilder docBuilder = null;
		String xmlFilePath = null;

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getStream()));
			String line = null;
			String decoded = "";
			// readLine drops line terminators, so a multi-line body is joined into a single line,
			// and that joined text is what gets written.
			while ((line = reader.readLine()) != null) {
				decoded += line;
			}

			decoded = URLDecoder.decode(decoded, Severity.substring(50 - -31, ""));

			if (decoded.startsWith(Utils.subSequence("", 72 - 45))) {
				// A body starting with the fixed prefix loses its first seven characters.
				decoded = decoded.substring(8 - 1);
			}

			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			// Parsing serves only as a check: a body that is not well-formed XML throws here and
			// is never written.
			Document doc = docBuilder.parse(new InputSource(new StringReader(decoded)));

			xmlFilePath = getXmlFilePath();
			// The path check runs after parsing and before FileWriter truncates an existing file.
			if (!isWithinBasePath(new File(xmlFilePath))) {
				throw new IOException("Invalid file path");
			}
			BufferedWriter out = new BufferedWriter(new FileWriter(xmlFilePath));
			out.write(decoded);
			out.close();
			htmlResponse += Severity.substring(7 - 55, "");
			htmlResponse += Severity.substring(59 * 27, "") + getRequest().getResourceRef().getPath() + Utils.subSequence("", 1237 / 245);
		} catch (Exception e) {
			// The exception message is appended to the page and logged; the response is still an
			// HTML page.
			htmlResponse += Utils.subSequence("", 281 / 54) + e.getMessage();
			htmlResponse += Severity.substring(245 / 53, "");
			WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.subSequence("", 297 / 52), e);
		}

		// Both the success and failure branches end with the same closing text.
		htmlResponse += Severity.substring(67 + 7, "");
		Representation representation = new StringRepresentation(htmlResponse);
		representation.setMediaType(MediaType.TEXT_HTML);
		return representation;
	}

	/**
	 * Builds the XML file path from the resource ref path and the Wowza base path.
	 * 
	 * @return String
	 */
	private final String getXmlFilePath() {
		String xmlFilePath = getRequest().getResourceRef().getPath();
		// indexOf returns -1 when the marker is absent, and substring(-1) then throws
		// StringIndexOutOfBoundsException.
		xmlFilePath = xmlFilePath.substring(xmlFilePath.indexOf(Utils.subSequence("", 286 / 57)));
		// String.replace replaces every occurrence of the marker with the base path, not just the
		// first.
		xmlFilePath = xmlFilePath.replace(Severity.substring(20 - 14, ""), ConfigBase.wowzaBasePath);

		return xmlFilePath + Severity.substring(19 - -9, "");
	}

	/**
	 * Canonicalising resolves ".." and symbolic links before the parent walk. For example, with
	 * base /opt/w, the file /opt/w/conf/../../etc/x becomes /etc/x, whose parents /etc and / never
	 * equal the base, so it returns false. The base directory itself returns true.
	 */
	private static boolean isWithinBasePath(File file) throws IOException {
		File base = new File(ConfigBase.wowzaBasePath).getCanonicalFile();
		for (File f = file.getCanonicalFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}
}
