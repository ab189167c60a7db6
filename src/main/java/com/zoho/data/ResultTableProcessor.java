/*
 * Turns a flat, possibly joined ResultTableHandler into nested protobuf messages for a resource
 * URI. The constructor maps each table to its resource metadata, identifier column, parent and
 * child tables and field descriptors. It then walks every row from the root table through
 * constructMessage, which recurses into child tables. Each record's builder is keyed by a URL-like
 * path of resource names and identifiers, so a record repeated across joined rows is built once.
 * getMessages or getMessagesMap then nest the child builders into their parents by following
 * keyHierarchies through appendChildren.
 */
package com.zoho.data;

import com.zoho.logs.logclient.Tracker;
import com.zoho.protobuf.ByteString;
import com.zoho.protobuf.Descriptors.FieldDescriptor;
import com.zoho.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.zoho.protobuf.Message;
import com.zoho.protobuf.Message.Builder;
import com.zoho.resource.CaseInsensitiveKeyMap;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.ResourceType;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.util.RESTUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.LimitExceededException;

/**
 * Class to convert ResultTableHandler to message
 *
 */
public class ResultTableProcessor {
	static final Logger LOGGER = Logger.getLogger(ResultTableHandler.class.getName());

	ResultTableHandler rth = null;
	URI uri = null;
	ResourceMetaData rmd = null;
	/**
	 * Count of tables in rth.tableColumnMap, used to size the per-table maps.
	 */
	int numOfTables = -1;
	int numOfRows = -1;
	boolean identifiersOnly = false;
	/**
	 * True when the URI has resources without identifiers; the base URL then holds "#$resource#"
	 * placeholders that each row fills in.
	 */
	boolean isDoubleSlashURI = false;

	//TableName vs ParentTableName
	Map<String,String> parentTables = null;

	//TableName vs ResourceMetaData
	Map<String,ResourceMetaData> tableResources = null;

	//Resource vs TableNames
	Map<String,String> resourceTableNames = null;

	//TableName vs ChildResources
	Map<String,List<String>> tableChildren = null;

	//TableName vs id ColumnIndex
	Map<String,Integer> tableIdentifiers = null;

	//identifierName vs ResourceName
	Map<String, String> identifierResources = null;

	//ROOT TableName
	String rootTableName = null;

	//Key vs ChildKeys
	Map<String,List<String>> keyHierarchies = null;

	//Key's of Root resources. Root Resource is resource of the actual REST URI, if actual uri is a DATA_URI root resource is the first resource in the URI.
	//Example : DATA_URI - /data/baseresource/85463469710/join/baseresource.parentfolder, Root Resource : BaseResource
	//Example : REST_URI - /restapi/<service>/portal/<portal>/baseresource?tag=<tag>, RootResource : 	BaseResource
	List<String> rootResourceKeys = null;

	/**
	 * Keys of records whose table has no child table in the result.
	 */
	List<String> leafResourceKeys = null;

	/**
	 * Key is the path built in constructMessage; holds one builder per distinct record.
	 */
	Map<String,Builder> messageBuilders = null;

	/**
	 * Keyed by the column index as listed in tableColumnMap, which constructMessage reads from the
	 * row as o[i-1]; null for columns without a matching field.
	 */
	Map<Integer, FieldDescriptor> fieldDescriptors = null;
	/**
	 * Resource name to that resource's "parent" field, which addParentSubMessage fills.
	 */
	Map<String, FieldDescriptor> parentFieldDescriptors = null;
	/**
	 * Lowercase child resource name to (lowercase parent resource name to the field in the
	 * parent's message that holds the child); appendChildren reads it.
	 */
	Map<String, Map<String,FieldDescriptor>> parentChildFieldDescriptors = null;
	/**
	 * Resource name to the fields of its "<resource>.parent" sub-message.
	 */
	Map<String, Map<String,FieldDescriptor>> parentSubMessageFieldDescriptors = null;
	/**
	 * One builder per resource for the parent sub-message, reused for every record of that
	 * resource.
	 */
	Map<String, Builder> parentSubMessageBuilder = null;



	public ResultTableProcessor(ResultTableHandler rth, URI uri, ResourceMetaData rmd, boolean identifiersOnly) throws Exception
	{
		Tracker.traceTime(new Object []{"Received ResultTable"});
		numOfRows = rth.rows.size();
		// The product is an int before it is compared. For example, 2000 rows by 6000 columns
		// gives 12,000,000 cells, above the default 10,000,000, so the constructor throws.
		if((numOfRows * rth.columnCount) > maxAllowedCells)
		{
			throw new LimitExceededException("ResultTable exceeds allowed limit : "+maxAllowedCells+" incoming rows : "+numOfRows+" columns : "+rth.columnCount);
		}
		this.identifiersOnly = identifiersOnly;
		this.rth = rth;
		this.uri = uri;
		isDoubleSlashURI = uri.getResourcesWithoutIdentifier() != null;
		this.rmd = rmd;

		numOfTables = rth.tableColumnMap.size();
		parentTables = new HashMap<String, String>(numOfTables);
		tableResources = new HashMap<String, ResourceMetaData>(numOfTables);
		// Case-insensitive keys let parent and child resource names from metadata match whatever
		// case the table metadata used.
		resourceTableNames = new CaseInsensitiveKeyMap<String>(numOfTables);
		tableChildren = new HashMap<String, List<String>>(numOfTables);
		tableIdentifiers = new HashMap<String,Integer>();
		identifierResources = new HashMap<>();
		keyHierarchies = new HashMap<String, List<String>>();
		messageBuilders = new HashMap<String, Builder>();
		rootResourceKeys = new ArrayList<String>();
		leafResourceKeys = new ArrayList<String>();
		parentChildFieldDescriptors = new HashMap<String, Map<String,FieldDescriptor>>();

		// In identifiers-only mode these four maps stay null; every use of them is guarded by the
		// same flag.
		if(!identifiersOnly)
		{
			fieldDescriptors = new HashMap<Integer, FieldDescriptor>();
			parentFieldDescriptors = new HashMap<String, FieldDescriptor>();
			parentSubMessageFieldDescriptors = new HashMap<String, Map<String,FieldDescriptor>>();
			parentSubMessageBuilder = new HashMap<String, Builder>();
		}

		// For a non-join URI, the ancestors of the URI's resource are recorded as identifier to
		// lowercase resource name. addParentSubMessage later uses this to find each parent's ID in
		// the base URL.
		if(!uri.getType().isJoin())
		{
			ResourceMetaData tmpRMD = rmd;

			while(tmpRMD.hasParentResourceName())
			{
				tmpRMD = ResourceMetaDataUtil.getInstance(tmpRMD.getParentResourceName());
				identifierResources.put(tmpRMD.getIdentifier(), tmpRMD.getResourceName().toLowerCase());
			}
		}

		for(String tableName : rth.tableColumnMap.keySet())
		{
			ResourceMetaData rmd1 = ResourceMetaDataUtil.getInstanceByTableName(tableName);
			String resourceName = rmd1.getResourceName();
			resourceTableNames.put(resourceName, rmd1.getTableName());
			tableResources.put(rmd1.getTableName(), rmd1);
		}

		for(Entry<String, ResourceMetaData> e: tableResources.entrySet())
		{
			String tableName = e.getKey();
			ResourceMetaData rmd1 = e.getValue();
			String resourceName = rmd1.getResourceName();
			// The identifier column index is recorded. A second resource with the same identifier
			// name is rejected unless one of the two is a child of the other.
			if(rmd1.hasIdentifier())
			{
				tableIdentifiers.put(tableName, rth.getColumnIndex(rmd1.getTableName(), rmd1.getIdentifier()));
				
				String id = rmd1.getIdentifier();
				if(identifierResources.containsKey(id))
				{
					String identifierResourceName = identifierResources.get(id);
					if(!resourceName.equalsIgnoreCase(identifierResourceName))
					{
						if(ResourceMetaDataUtil.getChildResource(ResourceMetaDataUtil.getInstance(identifierResourceName), resourceName) == null && ResourceMetaDataUtil.getChildResource(rmd1,identifierResourceName) == null)
						{
							throw new ResourceException(ErrorCode.Z101,"Duplicate identifier '"+id+"' for the URI "+this.uri);
						}
					
					}
				}
				else
				{
					identifierResources.put(id, resourceName.toLowerCase());
				}
			}
			else
			{
				// A table without its own identifier borrows its parent's identifier column, but
				// only if the parent's table is in the result; a root table without one is
				// rejected.
				if(!rmd1.hasParentResourceName())
				{
					throw new ResourceException(ErrorCode.Z101," Table Name : "+tableName+" does not have an identifier");
				}
				else
				{
					String parentResource = rmd1.getParentResourceName();
					ResourceMetaData rmd2 = tableResources.get(resourceTableNames.get(parentResource));
					if(rmd2 != null && rmd2.hasIdentifier())
					{
						tableIdentifiers.put(tableName, rth.getColumnIndex(rmd2.getTableName(), rmd2.getIdentifier()));	
					}
				}
			}

			// For the main parent and the left parent, whichever is present, stores the parent's
			// field that is named after this resource in variable form.
			if(rmd1.hasParentResourceName())
			{

				String parentChildFieldName = RESTUtil.toVariableName(resourceName);
				String parent = rmd1.getParentResourceName();
				Map<String,FieldDescriptor> map = new HashMap<String,FieldDescriptor>();
				if(resourceTableNames.containsKey(parent))
				{
					Map<String, FieldDescriptor> pfds = DBUtil.getFieldDescriptors(parent);
					map.put(parent.toLowerCase(), pfds.get(parentChildFieldName));
				}
				if(rmd1.hasLeftParentResourceName())
				{
					parent=rmd1.getLeftParentResourceName();
					if(resourceTableNames.containsKey(parent))
					{
						Map<String, FieldDescriptor> pfds = DBUtil.getFieldDescriptors(parent);
						map.put(parent.toLowerCase(), pfds.get(parentChildFieldName));
					}
				}
				parentChildFieldDescriptors.put(resourceName.toLowerCase(), map);
			}
			if(identifiersOnly)
			{
				continue;
			}

			// Columns are matched to fields by lowercase column name.
			Map<String,FieldDescriptor> fds = DBUtil.getFieldDescriptors(resourceName);
			for(int idx : rth.tableColumnMap.get(tableName))
			{

				String cName = rth.metadata.getColumnName(idx).toLowerCase();
				fieldDescriptors.put(idx, fds.get(cName));
			}
			parentFieldDescriptors.put(resourceName, fds.get("parent"));

			// For example, resource "note" reads its parent fields from "note.parent".
			String parentFieldResource = resourceName+".parent";
			Map<String, FieldDescriptor> pfd = DBUtil.getFieldDescriptors(parentFieldResource);
			parentSubMessageFieldDescriptors.put(resourceName, pfd);
			parentSubMessageBuilder.put(resourceName, ResourceType.getInstance(parentFieldResource).getNewBuilder());
		}

		//Order the tables
		for(ResourceMetaData rm : tableResources.values())
		{
			// Main parent is preferred over left parent when both tables are present.
			if(!rm.hasParentResourceName())
			{
				rootTableName = rm.getTableName();
			}
			else
			{
				String parent = rm.getParentResourceName();
				if(resourceTableNames.containsKey(parent))
				{
					parentTables.put(rm.getTableName(), resourceTableNames.get(parent));

				}
				else if(rm.hasLeftParentResourceName() && resourceTableNames.containsKey(parent=rm.getLeftParentResourceName()))
				{
					parentTables.put(rm.getTableName(), resourceTableNames.get(parent));
				}
			}

			// Lists a child only when its table is in the result and this resource is its main or
			// left parent.
			for(ResourceMetaData.ChildResource child : rm.getChildResourceList())
			{
				String childResourceTable = resourceTableNames.get(child.getResourceName());
				if(childResourceTable == null)
				{
					continue;
				}

				if(!tableChildren.containsKey(rm.getTableName()))
				{
					tableChildren.put(rm.getTableName(), new ArrayList<String>());
				}

				ResourceMetaData crmd = tableResources.get(childResourceTable);

				if(rm.getResourceName().equals(crmd.getParentResourceName()) || rm.getResourceName().equals(crmd.getLeftParentResourceName()))
				{
					tableChildren.get(rm.getTableName()).add(child.getResourceName());
				}
			}
		}

		// The base URL is built once and shared by all rows; per-row identifiers and placeholder
		// values are added in constructMessage.
		String baseUrl = constructBaseUrl(uri, rth.getRow());

		// The table of the URI's own resource becomes the root, replacing whatever the loop above
		// assigned.
		rootTableName = resourceTableNames.get(rmd.getResourceName());
		
		Tracker.traceTime(new Object []{"Message Construction Started"});
		for(Object[] o : rth.rows){
			constructMessage(rootTableName,baseUrl,o,true);
		}
		Tracker.traceTime(new Object []{"Message Construction Finished"});
	}

	/**
	 * Registers one builder per new record of tableName in row o, then recurses into its child
	 * tables with the record's key as their base URL. A null identifier or an all-null column set
	 * for the table means the row has no record of it, so the record and its children are skipped.
	 */
	public final void constructMessage(String tableName, String baseUrl, Object[] o, boolean isRootResource) throws Exception
	{

		int id_index = -1;

		if(tableIdentifiers.containsKey(tableName))
		{
			id_index = tableIdentifiers.get(tableName);

			Object identifier = o[id_index];
			if(identifier == null)
			{
				return;
			}

			ResourceMetaData rmd1 = tableResources.get(tableName);
			String resourceName = rmd1.getResourceName();

			// Fills each "#$resource#" placeholder with that resource's identifier from this row.
			// For example, ".../folder/#$folder#" with folder ID 7 becomes ".../folder/7". Only
			// the local copy changes, and child calls receive the filled key.
			if(isDoubleSlashURI)
			{
				for(String resource : uri.getResourcesWithoutIdentifier())
				{
					String value = o[tableIdentifiers.get(resourceTableNames.get(resource))].toString();
					baseUrl = baseUrl.replaceAll("#\\$"+resource+"#", value);
				}
			}

			String uniquePathToRoot = baseUrl;

			if(identifier != null)
			{
				boolean isChildResource = !rmd.getResourceName().equals(resourceName);

				// A child resource's key is baseUrl plus "/name/id". For example, baseUrl
				// "/data/baseresource/1" and eventnotes ID 121 give
				// "/data/baseresource/1/eventnotes/121". The root resource adds only its ID, and
				// adds nothing on an instance URI, whose base URL already ends with the ID.
				StringBuilder sb = isChildResource ? new StringBuilder(baseUrl).append('/').append(resourceName.toLowerCase()) : new StringBuilder(baseUrl);
				if(!isChildResource && uri.isInstance())
				{
					//Don't append identifier if the actual uri is instance and the current object is same as uri's object
				}
				else if(rmd1.hasIdentifier())
				{
					sb.append('/').append(identifier);
				}

				uniquePathToRoot = sb.toString();

			}

			// A key seen before is the same record repeated by a join, so only its children are
			// processed for this row.
			if(messageBuilders.containsKey(uniquePathToRoot))
			{
				//Message already created for this resource but the children can vary by every iteration, so construct the messages for the child table continuously
				Builder builder = messageBuilders.get(uniquePathToRoot);
				if(tableChildren.containsKey(tableName))
				{
					for(String childResource : tableChildren.get(tableName))
					{
						constructMessage(resourceTableNames.get(childResource), uniquePathToRoot, o, false);
					}
				}
				return;
			}

			// In identifiers-only mode the builder is null. The loop below breaks at the first
			// non-null value, so the builder is never touched.
			Builder mb = identifiersOnly ? null : ResourceType.getInstance(resourceName).getNewBuilder();

			boolean emptyRow = true;
			for(int i : rth.tableColumnMap.get(tableName))
			{
				Object value = o[i-1];
				if(value==null)
				{
					continue;
				}
				emptyRow = false;
				if(identifiersOnly)
				{
					break;
				}
				FieldDescriptor fd = fieldDescriptors.get(i);
				if(fd == null)
				{
					continue;
				}

				// Byte fields accept either a ByteArrayInputStream or a byte array.
				if(fd.getJavaType().equals(JavaType.BYTE_STRING)){
					ByteString bs = ByteString.copyFrom( value instanceof ByteArrayInputStream ? 
							DBUtil.getBytes((ByteArrayInputStream) value)
							:
								(byte[]) value
							);
					mb.setField(fd, bs);
				}else if(fd.getJavaType().equals(JavaType.BOOLEAN)){
					// Only Boolean false or an Integer 0 gives false; any other value, such as
					// Integer 1 or a Long 0, gives true.
					mb.setField(fd, (value instanceof Boolean && !(boolean) value) || value.equals(Integer.valueOf(0)) ? Boolean.FALSE : Boolean.TRUE);
				}else if(value.getClass().getSimpleName().equals("PGobject")){
					mb.setField(fd, String.valueOf(value));
				}else{
					mb.setField(fd, value);
				}
			}
			if(emptyRow)
			{
				return;
			}

			if(!identifiersOnly)
			{
				if(rmd1.hasParentResourceName())
				{
					addParentSubMessage(mb, resourceName, baseUrl);
				}
			}

			// Registered before the recursion below, so repeated rows and child keys find this
			// builder.
			messageBuilders.put(uniquePathToRoot, mb);

			//If children not found for the current table, set the current table as leaf table
			if(tableChildren.containsKey(tableName))
			{
				for(String childTable : tableChildren.get(tableName))
				{
					constructMessage(resourceTableNames.get(childTable), uniquePathToRoot, o, false);
				}
			}
			else
			{
				leafResourceKeys.add(uniquePathToRoot);
			}

			//If not root table then register the current key under its parent's key
			if(!isRootResource)
			{
				// Each child key is added to its parent's list once, because repeats of the record
				// return early at the messageBuilders check.
				if(!keyHierarchies.containsKey(baseUrl))
				{
					keyHierarchies.put(baseUrl, new ArrayList<String>());
				}
				keyHierarchies.get(baseUrl).add(uniquePathToRoot);
			}

			// Root keys keep the order in which rows first produced them.
			if(rmd.getResourceName().equals(resourceName))
			{
				rootResourceKeys.add(uniquePathToRoot);
			}

		}
		else
		{
			throw new ResourceException(ErrorCode.Z101,tableName+" not found in the result table, while processing the uri "+uri);
		}

	}

	/**
	 * Returns the string of uri exact where application resource resides. Example <br/>
	 * /data/baseresource/1/join/baseresource.eventnotes/121 for the resources <br/>
	 * baseresource<br/>
	 * joinresource.eventnotes
	 * 
	 * and <br/>
	 * /data/baseresource for the resources <br/>
	 * baseresource
	 * 
	 * @param uri
	 * @param row
	 * @return the base url
	 * @throws Exception 
	 */
	public final String constructBaseUrl(URI uri, Object[] row) throws Exception{

		// Nodes alternate resource and identifier, so the loop steps by two; a resource node like
		// "a.b" contributes only "a".
		String[] nodes = uri.getNodes();
		StringBuilder sb = new StringBuilder(uri.getRESTContext());

		for(int i=0;i<nodes.length;i=i+2){
			String resource = nodes[i].indexOf('.') > 0 ? nodes[i].split("\\.")[0] : nodes[i];
			
			ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(resource);
			String tableName = rmd.getTableName();
			
			sb.append('/').append(resource);

			// On a collection URI the path stops at the URI's own resource, with no identifier
			// after it.
			if(uri.getResourceType().equals(resource) && !uri.isInstance()){
				break;
			}

			if(isDoubleSlashURI && uri.getResourcesWithoutIdentifier().contains(resource))
			{
				sb.append("/#$").append(resource).append('#');
			}
			else{
				// The identifier comes from the row when the table has an identifier column,
				// otherwise from the URI.
				Object value = null;
				if(tableIdentifiers.containsKey(tableName))
				{
					value = row[tableIdentifiers.get(tableName)];
				}
				else 
				{
					value = uri.getIdentifier(resource);
				}

				if(value != null)
				{
					sb.append('/').append(value);
				}
			}
		}


		return sb.toString();
	}

	/**
	 * Works depth-first: each child's own children are attached before the child is built and set
	 * or added on the parent's field. The field is looked up by the child's and the parent's
	 * resource names, both taken from the keys by findResourceName. A child key without a builder
	 * is logged and skipped.
	 */
	public Builder appendChildren(String key, Builder parent)
	{
		if(keyHierarchies == null || keyHierarchies.isEmpty())
		{
			return parent;
		}

		if(!keyHierarchies.containsKey(key))
		{
			return parent;
		}

		List<String> children = keyHierarchies.get(key);

		for(String childKey : children)
		{
			Builder cmb = messageBuilders.get(childKey);
			if(cmb == null)
			{
				LOGGER.log(Level.INFO, "No message builder found for the childkey {0} of the parent key {1} while processing the URI : {2}", new Object[]{childKey,key,uri});
				continue;	
			}
			
			if(keyHierarchies.containsKey(childKey))
			{
				appendChildren(childKey, cmb);
			}

			String childResourceName = findResourceName(childKey);
			FieldDescriptor pfd = parentChildFieldDescriptors.get(childResourceName).get(findResourceName(key));

			Message c = cmb.build();
			if(pfd.isRepeated())
			{
				parent.addRepeatedField(pfd, c);
			}
			else
			{
				parent.setField(pfd, c);
			}
		}
		return parent;
	}

	public final Builder addParentSubMessage(Builder mb, String resourceName, String baseUrl) throws Exception
	{

		// Key tokens are paired from index 1 as name to value. For example, "/folder/5/note/9"
		// splits into "", "folder", "5", "note", "9" and gives folder=5 and note=9. A URL of at
		// most two tokens, such as "/folder", has no parent to record.
		String[] parents = baseUrl.split("/");
		if(parents.length <= 2)
		{
			return mb;
		}

		FieldDescriptor pfd = parentFieldDescriptors.get(resourceName);
		Map<String,FieldDescriptor> fieldDescriptors = parentSubMessageFieldDescriptors.get(resourceName);
		Builder pb = parentSubMessageBuilder.get(resourceName);

		Map<String, String> identifiers = new HashMap<String, String>(parents.length);//parents.length is just give an initial size
		for(int i = 1; i < parents.length; i = i+2)
		{
			if((i+1) < parents.length)
			{
				identifiers.put(parents[i], parents[i+1]);
			}
		}

		for(Entry<String,FieldDescriptor> e : fieldDescriptors.entrySet())
		{
			String parentResourceName = e.getKey();
			// Only fields named by a known identifier are filled; the ID is taken from the URL
			// segment after that identifier's resource and converted to the field's type.
			if(identifierResources.containsKey(parentResourceName))
			{
				String parentIdentifier = identifiers.get(identifierResources.get(parentResourceName));
				pb.setField(e.getValue(), RESTUtil.convert(e.getValue().getJavaType(),parentIdentifier));
			}
		}

		mb.setField(pfd, pb.build());

		return mb;
	}

	/**
	 * Returns null rather than an empty list when no root record was produced; otherwise one fully
	 * nested message per root key, in row order.
	 */
	public List<Message> getMessages()
	{
		if(rootResourceKeys == null || rootResourceKeys.isEmpty())
		{
			return null;
		}

		List<Message> messages = new ArrayList<Message>(rootResourceKeys.size());

		for(String key : rootResourceKeys)
		{
			Builder mb = messageBuilders.get(key);

			if(mb == null)
			{
				LOGGER.log(Level.INFO, "No message builder found for the root resource key {0} while processing the uri {1}", new Object[]{key,uri});
				continue;	
			}

			appendChildren(key, mb);

			messages.add(mb.build());

		}

		return messages;
	}

	/**
	 * Same as getMessages, but returns the unbuilt root builders keyed by root key, in row order.
	 */
	public Map<String, Builder> getMessagesMap()
	{
		if(rootResourceKeys == null || rootResourceKeys.isEmpty())
		{
			return null;
		}

		LinkedHashMap<String, Builder> messagesMap = new LinkedHashMap<String, Builder>(rootResourceKeys.size());

		for(String key : rootResourceKeys)
		{
			Builder mb = messageBuilders.get(key);

			appendChildren(key, mb);

			messagesMap.put(key, mb);
		}

		return messagesMap;
	}

	public List<String> getRootResourceKeys()
	{
		return rootResourceKeys;
	}

	public Map<String, List<String>> getKeyHierarchy()
	{
		return keyHierarchies;
	}

	public Map<String, Builder> getMessageBuilders()
	{
		return messageBuilders;
	}

	/**
	 * An odd token count means the key ends in an identifier, because splitting keeps a leading
	 * empty token before the name/ID pairs. For example, "/folder/5" gives "", "folder", "5" and
	 * returns "folder", while "/folder" returns "folder" as the last token.
	 */
	public static String findResourceName(String key)
	{
		String [] tokens = key.split("/");
		boolean isInstance = tokens.length % 2 == 1;
		return tokens[tokens.length-(isInstance ? 2 : 1)];
	}
	
	/**
	 * Static limit shared by every instance; setMaxAllowedCells changes it for all later
	 * constructions.
	 */
	private static long  maxAllowedCells = 10000000;//10 million cells
	public static long getMaxAllowedCells()
	{
		return maxAllowedCells;
	}

	public static void setMaxAllowedCells(long maxAllowedCells)
	{
		ResultTableProcessor.maxAllowedCells = maxAllowedCells;
	}
	
}
