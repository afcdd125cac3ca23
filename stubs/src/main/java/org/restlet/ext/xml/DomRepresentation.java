// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.ext.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.w3c.dom.Document;

/**
 * A DOM document, written as UTF-8 XML.
 */
public class DomRepresentation extends OutputRepresentation
{
	private final Document document;

	/**
	 * A new empty document.
	 */
	public DomRepresentation(MediaType mediaType) throws IOException
	{
		super(mediaType);
		try
		{
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e);
		}
	}

	public Document getDocument() throws IOException
	{
		return document;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Encoding is fixed at UTF-8 here, while Restlet's DomRepresentation takes it from the
			// representation's character set.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(outputStream));
		}
		catch (TransformerException e)
		{
			throw new IOException(e);
		}
	}
}
