/*
 * Parses the path once, in the constructor, into the context, the portal, alternating resource and
 * identifier nodes, the joins and the decoded criteria. It also records the service name on the
 * current thread. Transferers read these parts to build SQL and cache keys, and toURIString
 * rebuilds a canonical string from them. Callers attach headers, attributes and the answer later.
 */
package com.zoho.resource;

import com.zoho.resource.ResourceException.ErrorCode;
import com.zoho.resource.util.ThreadLocalObjects;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A request's URI: /restapi/&lt;service&gt;/portal/&lt;portal&gt;/&lt;resource&gt;[/&lt;id&gt;]...[/join/&lt;parent&gt;.&lt;child&gt;[,...]][?&lt;field&gt;=&lt;value&gt;&amp;...]
 * The portal is the zid. An empty identifier (a double slash) marks a resource without one. With
 * it go the request's headers, attributes and, once answered, its representation.
 */
public class URI {

	private static final String CURRENT_APP_NAME = "REST_CURRENT_APP_NAME";

	public enum Type {
		RESOURCE, JOIN;

		public boolean isJoin() {
			return this == JOIN;
		}
	}

	/**
	 * The criteria: each field's value, as the query string gives them.
	 */
	public static class QueryString {
		/**
		 * Kept in insertion order, so the rebuilt query string, and with it the cache key, follows
		 * the request. A repeated field keeps its first position and its last value.
		 */
		private final Map<String, String> criteria = new LinkedHashMap<>();

		public boolean hasCriteria() {
			return !criteria.isEmpty();
		}

		public Map<String, String> getCriteria() {
			return criteria;
		}

		public String asReadable() {
			// Values are stored decoded and are not re-encoded here, so "owner=a+b" reads back as
			// "owner=a b".
			return criteria.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
		}
	}

	private final String restContext;
	private final String portal;
	private final String[] nodes;
	private final List<String> joins;
	private final List<String> resourcesWithoutIdentifier = new ArrayList<>();
	private final QueryString queryString = new QueryString();
	private final Map<String, String> headers = new HashMap<>();
	private final Map<String, Object> attributes = new HashMap<>();
	private RESTRepresentation representation;

	public URI(String uri) throws ResourceException {
		int query = uri.indexOf('?');
		if (query >= 0) {
			// Only the value is URL-decoded, and '+' becomes a space; the field name stays raw. A
			// pair without '=' gets an empty value.
			for (String pair : uri.substring(query + 1).split("&")) {
				String[] fieldValue = pair.split("=", 2);
				queryString.criteria.put(fieldValue[0], URLDecoder.decode(fieldValue.length > 1 ? fieldValue[1] : "", StandardCharsets.UTF_8));
			}
			uri = uri.substring(0, query);
		}
		// The -1 limit keeps empty segments, which mark missing identifiers.
		// "/restapi/app/portal/7/Deals//Notes" splits to "", restapi, app, portal, 7, Deals, "",
		// Notes.
		List<String> segments = Arrays.asList(uri.split("/", -1));
		// The leading "" is index 0, so the service is at index 2, the portal at 4 and the first
		// resource at 5, which must not be empty.
		if (segments.size() < 6 || !"restapi".equals(segments.get(1)) || !"portal".equals(segments.get(3)) || segments.get(5).isEmpty()) {
			throw new ResourceException(ErrorCode.U101, "Invalid URI " + uri);
		}
		restContext = String.join("/", segments.subList(0, 5));
		portal = segments.get(4);
		int join = segments.indexOf("join");
		// With a join, the nodes stop before it, and the next segment holds the joins, separated
		// by commas. ".../Deals/join/Deals.Notes" gives nodes [Deals] and joins [Deals.Notes].
		nodes = segments.subList(5, join < 0 ? segments.size() : join).toArray(new String[0]);
		joins = join < 0 ? List.of() : Arrays.asList(segments.get(join + 1).split(","));
		// Identifiers sit at odd indexes. The last node is never checked, so an empty identifier
		// at the very end is not listed.
		for (int i = 1; i < nodes.length - 1; i += 2) {
			if (nodes[i].isEmpty()) {
				resourcesWithoutIdentifier.add(nodes[i - 1]);
			}
		}
		// Each new URI overwrites the thread's value, so a thread that parses URIs for several
		// services reports the last one.
		ThreadLocalObjects.addToThreadLocal(CURRENT_APP_NAME, segments.get(2));
	}

	/**
	 * The service of the URI last made on this thread.
	 */
	public static String getCurrentAppName() {
		return (String) ThreadLocalObjects.getThreadLocal(CURRENT_APP_NAME);
	}

	/** /restapi/&lt;service&gt;/portal/&lt;portal&gt; */
	public String getRESTContext() {
		return restContext;
	}

	public String getPortal() {
		return portal;
	}

	/** Resources and identifiers by turns, up to the join. */
	public String[] getNodes() {
		return nodes;
	}

	/** The joins, each "parent.child". */
	public List<String> getJoins() {
		return joins;
	}

	public Type getType() {
		return joins.isEmpty() ? Type.RESOURCE : Type.JOIN;
	}

	public String getResourceType() {
		// An even count means the path ends with an identifier. [Deals, 5, Notes, 9] gives Notes,
		// and so does the collection [Deals, 5, Notes].
		return nodes[isInstance() ? nodes.length - 2 : nodes.length - 1];
	}

	public boolean isInstance() {
		return nodes.length % 2 == 0;
	}

	public String getIdentifier(String resource) {
		// Searches resource positions only and returns the first match, ignoring case. It returns
		// null when the resource is absent or has no identifier after it.
		for (int i = 0; i + 1 < nodes.length; i += 2) {
			if (nodes[i].equalsIgnoreCase(resource)) {
				return nodes[i + 1];
			}
		}
		return null;
	}

	/** The resources named without identifier, or null when there are none. */
	public List<String> getResourcesWithoutIdentifier() {
		return resourcesWithoutIdentifier.isEmpty() ? null : resourcesWithoutIdentifier;
	}

	public QueryString getQueryString() {
		return queryString;
	}

	public String toURIString(boolean withContext) {
		return toURIString(withContext, false);
	}

	public String toURIString(boolean withContext, boolean withQueryString) {
		// Without the context, the result starts at the first node, as in "/Deals/5/Notes".
		StringBuilder sb = new StringBuilder(withContext ? restContext : "").append('/').append(String.join("/", nodes));
		if (!joins.isEmpty()) {
			sb.append("/join/").append(String.join(",", joins));
		}
		if (withQueryString && queryString.hasCriteria()) {
			sb.append('?').append(queryString.asReadable());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toURIString(true, true);
	}

	public RESTProperties getRESTProperties() {
		return RESTProperties.getInstance();
	}

	public boolean isDevelopment() {
		return getRESTProperties().isDevelopment();
	}

	public boolean isLogDisabled() {
		return getRESTProperties().isLogDisabled();
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void addAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public RESTRepresentation getRepresentation() {
		return representation;
	}

	public void setRepresentation(RESTRepresentation representation) {
		this.representation = representation;
	}
}
