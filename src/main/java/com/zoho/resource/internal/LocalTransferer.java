/*
 * Turns a read into one parameterized SELECT built from the URI's nodes, joins and criteria. The
 * query runs on the portal's data source bean, and ResultTableProcessor shapes the rows into
 * messages. A write maps the body's scalar fields and the URI's ancestor identifiers to columns of
 * the last resource's table, and hands them to the portal's Persistence. Every answer is marked as
 * coming from the database.
 */
package com.zoho.resource.internal;

import com.adventnet.persistence.Persistence;
import com.zoho.data.DBUtil;
import com.zoho.data.DataSpaceCache;
import com.zoho.data.ResultTableProcessor;
import com.zoho.protobuf.ByteString;
import com.zoho.protobuf.Descriptors.FieldDescriptor;
import com.zoho.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.zoho.protobuf.Message;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The database path: the URI's dataspace (its zid) is read and written through the beans of
 * DataSpaceCache.
 */
public class LocalTransferer implements Transferer {

	@Override
	public RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws Exception {
		ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(uri.getResourceType());
		PBRepresentation.Builder pbr = PBRepresentation.newBuilder().setResourceType(uri.getResourceType()).setHttpResponseCode(200).setHitFrom("DB");
		if (!httpMethod.isWritable()) {
			List<Object> params = new ArrayList<>();
			String sql = select(uri, rmd, params);
			ResultTableHandler rth = (ResultTableHandler) DataSpaceCache.lookupDataSourceBean(uri.getPortal()).executeQuery(ResultTableHandler.class, sql, params.toArray());
			boolean head = httpMethod == Method.HEAD;
			ResultTableProcessor rtp = rth.rows.isEmpty() ? null : new ResultTableProcessor(rth, uri, rmd, head);
			if (rtp == null || rtp.getRootResourceKeys().isEmpty()) {
				// With no rows, or no root keys from ResultTableProcessor, a HEAD or an instance
				// GET answers 404. A collection GET answers 200 with no representations. A HEAD
				// with rows stays 200 without a body.
				if (head || uri.isInstance()) {
					pbr.setHttpResponseCode(404);
				}
			} else if (!head) {
				for (Message message : rtp.getMessages()) {
					pbr.addRepresentation(message.toByteString());
				}
			}
			return new RESTRepresentation(pbr);
		}

		Persistence persistence = DataSpaceCache.lookupPersistence(uri.getPortal());
		String table = rmd.getTableName();
		String identifier = rmd.getIdentifier();
		Map<String, Object> columns = new LinkedHashMap<>();
		if (representation != null) {
			// A POST writes the fields set; a PUT replaces the row, so an unset field becomes null.
			for (FieldDescriptor fd : representation.getDescriptorForType().getFields()) {
				if (fd.isRepeated() || fd.getJavaType() == JavaType.MESSAGE) {
					continue;
				}
				boolean set = representation.hasField(fd);
				// A PUT keeps every field except the identifier, which comes from the URI, and
				// unset fields become null. Otherwise only set fields are kept. Example: a PUT of
				// Notes with only title set writes title, plus nulls for the other scalar fields.
				if (httpMethod == Method.PUT ? fd.getName().equalsIgnoreCase(identifier) : !set) {
					continue;
				}
				Object value = set ? representation.getField(fd) : null;
				columns.put(fd.getName(), value instanceof ByteString ? ((ByteString) value).toByteArray() : value);
			}
		}
		String[] nodes = uri.getNodes();
		// Covers ancestors only: for [Deals, 5, Notes, 9], only Deals' identifier column is set,
		// to the string "5". It is put after the body's fields, so it replaces a body field of the
		// same name.
		for (int i = 0; i + 2 < nodes.length; i += 2) {
			columns.put(ResourceMetaDataUtil.getInstance(nodes[i]).getIdentifier(), nodes[i + 1]);
		}
		int count;
		switch (httpMethod) {
			case POST:
				Object key = persistence.insert(table, columns);
				// A POST needs a body, because the created message starts from it. The generated
				// key, when there is one, is converted to the identifier field's type and written
				// back into that field.
				Message.Builder created = representation.toBuilder();
				FieldDescriptor idField = created.getDescriptorForType().findFieldByName(identifier);
				if (key != null && idField != null) {
					created.setField(idField, RESTUtil.convert(idField.getJavaType(), key.toString()));
				}
				return new RESTRepresentation(pbr.setHttpResponseCode(201).addRepresentation(created.build().toByteString()));
			case PUT:
				// PUT and DELETE target the row whose identifier column equals the URI's
				// identifier for its last resource. A count of 0 answers 404.
				count = persistence.update(table, identifier, uri.getIdentifier(uri.getResourceType()), columns);
				break;
			default:
				count = persistence.delete(table, identifier, uri.getIdentifier(uri.getResourceType()));
		}
		return new RESTRepresentation(pbr.setHttpResponseCode(count == 0 ? 404 : 200));
	}

	/**
	 * One SELECT of the URI's table: JOIN of each ancestor named without identifier, LEFT JOIN of
	 * each joined child on its parent's identifier, WHERE on the identifiers and the criteria.
	 */
	private static String select(URI uri, ResourceMetaData rmd, List<Object> params) throws Exception {
		String table = rmd.getTableName();
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
		List<String> where = new ArrayList<>();
		String[] nodes = uri.getNodes();
		// Each resource with an identifier adds an equality on this table's column named after
		// that resource's identifier, so the table must carry its ancestors' identifier columns.
		// Example: [Deals, 5, Notes, 9] on the Notes table gives two equalities, with params "5"
		// and "9". In [Deals, "", Notes], Deals adds a JOIN on its identifier column instead.
		for (int i = 0; i + 1 < nodes.length; i += 2) {
			ResourceMetaData node = ResourceMetaDataUtil.getInstance(nodes[i]);
			if (nodes[i + 1].isEmpty()) {
				sql.append(" JOIN ").append(node.getTableName()).append(" ON ").append(node.getTableName()).append('.').append(node.getIdentifier())
					.append(" = ").append(table).append('.').append(node.getIdentifier());
			} else {
				where.add(table + '.' + node.getIdentifier());
				params.add(nodes[i + 1]);
			}
		}
		for (String join : uri.getJoins()) {
			String[] parentChild = join.split("\\.");
			// For the join "Deals.Notes", the child table must have a column named after the
			// parent's identifier. LEFT JOIN keeps parent rows that have no children.
			ResourceMetaData parent = ResourceMetaDataUtil.getInstance(parentChild[0]);
			String child = ResourceMetaDataUtil.getInstance(parentChild[1]).getTableName();
			sql.append(" LEFT JOIN ").append(child).append(" ON ").append(child).append('.').append(parent.getIdentifier())
				.append(" = ").append(parent.getTableName()).append('.').append(parent.getIdentifier());
		}
		Map<String, FieldDescriptor> fields = DBUtil.getFieldDescriptors(rmd.getResourceName());
		for (Map.Entry<String, String> criterion : uri.getQueryString().getCriteria().entrySet()) {
			// Criteria names are lower-cased to match DBUtil's map, so any case works. An unknown
			// name fails with U101, and each value is converted to its field's Java type.
			FieldDescriptor fd = fields.get(criterion.getKey().toLowerCase());
			if (fd == null) {
				throw new ResourceException(ErrorCode.U101, "Unknown field " + criterion.getKey() + " of " + rmd.getResourceName());
			}
			where.add(table + '.' + fd.getName());
			params.add(RESTUtil.convert(fd.getJavaType(), criterion.getValue()));
		}
		// where and params grow together, so each "?" lines up with its value. Two entries give "
		// WHERE t.a = ? AND t.b = ?".
		return where.isEmpty() ? sql.toString() : sql.append(" WHERE ").append(String.join(" = ? AND ", where)).append(" = ?").toString();
	}
}
