package com.pelvonia.hyperion.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A server reply. Each child element of the XML root becomes an entry of dict: a map of its
 * attributes plus its text under "content", or a list of such maps when the element repeats.
 */
public class XMLResponse {
	public static interface Creator {
		XMLResponse create(HttpResponse response) throws IOException;

		XMLResponse create(Exception error);
	}

	protected Exception error;
	protected Map<String, Object> dict;
	private int _httpStatus;

	public XMLResponse() {
	}

	public XMLResponse(Exception error) {
		this.error = error;
	}

	/**
	 * dict exists before parseEntity runs, so an override may put into it.
	 */
	public XMLResponse(HttpResponse response) throws IOException {
		_httpStatus = response.getStatusLine().getStatusCode();
		dict = new HashMap<String, Object>();
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			Header header = entity.getContentType();
			String contentType = header == null ? "" : header.getValue().split(";")[0].trim();
			parseEntity(entity, contentType);
		}
	}

	protected void parseEntity(HttpEntity entity, String contentType) throws IOException {
		InputStream in = entity.getContent();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Map<String, String> element = new HashMap<String, String>();
				NamedNodeMap attributes = node.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++)
					element.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
				element.put("content", node.getTextContent());
				addElement(node.getNodeName(), element);
			}
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void addElement(String name, Map<String, String> element) {
		Object old = dict.get(name);
		if (old == null) {
			dict.put(name, element);
		} else if (old instanceof List<?>) {
			((List<Object>) old).add(element);
		} else {
			List<Object> list = new ArrayList<Object>();
			list.add(old);
			list.add(element);
			dict.put(name, list);
		}
	}

	/**
	 * The subKey value of the element key: a String, a List of them for a repeated element, or
	 * null.
	 */
	@SuppressWarnings("unchecked")
	public Object valueForKeyPath(String key, String subKey) {
		if (dict == null)
			return null;
		Object o = dict.get(key);
		if (o instanceof Map<?, ?>) {
			return ((Map<String, String>) o).get(subKey);
		} else if (o instanceof List<?>) {
			List<String> values = new ArrayList<String>();
			for (Object element : (List<Object>) o)
				values.add(((Map<String, String>) element).get(subKey));
			return values;
		}
		return null;
	}

	public int statusCode() {
		return _httpStatus;
	}

	/**
	 * The raw body kept under "content" by a subclass that does not parse it.
	 */
	public byte[] content() {
		if (dict == null)
			return null;
		Object o = dict.get("content");
		return o instanceof byte[] ? (byte[]) o : null;
	}
}
