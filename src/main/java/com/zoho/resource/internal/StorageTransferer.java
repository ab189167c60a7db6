/*
 * Routes a REST call for a URI to one transferer: the custom resource handler, the cluster (Redis)
 * transferer, the memcache transferer or the local transferer. Before routing it runs the
 * GET-permission, REST-handler, write-permission and access-control checks; afterwards it stamps
 * the time taken and verifies that the returned resource type matches the URI. GET results for
 * instance URIs can be cached per thread, keyed by URI string, and that cache is dropped after
 * every writable call. Failures become an error representation via handleException, which searches
 * the cause chain with getException; setErrorCode and getColumns parse database error messages to
 * find an error code and the offending columns.
 */
package com.zoho.resource.internal;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.zoho.logs.logclient.Tracker;
import com.zoho.protobuf.Message;
import com.zoho.resource.AccessController;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.redis.RedisStats;
import com.zoho.resource.tarantool.TarantoolRedisDataChecker;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StorageTransferer implements Transferer {

	private static final Logger LOGGER = Logger.getLogger(StorageTransferer.class.getName());	
	
	/**
	 * Key under which ThreadLocalObjects holds this thread's map from URI string to
	 * RESTRepresentation.
	 */
	private static final String REST_THREAD_LOCAL_STORE = "REST_THREAD_LOCAL_STORE";
	/**
	 * Static and therefore process-wide rather than per thread; all three thread-local helpers do
	 * nothing while it is false, which is the default.
	 */
	private static boolean enableRESTThreadLocalStorage = false;
	/**
	 * Thread-local flag key; once it holds "true", nested writable transfers in the same thread
	 * skip AccessController.doProcess.
	 */
	public static final String IGNORE_RAC = "ignore_rac";
	
	/**
	 * Routes the URI to the matching transferer and returns the resulting representation.
	 */	 
	@Override
	public RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws ResourceException {
		// Every exception thrown below, including R105 and R106, lands in the catch block, which
		// records an error representation on the URI.
		try {
			String uriStr = null;
			if(Tracker.enableTracing) {
				// Built only when tracing is on; otherwise uriStr stays null and the trace call
				// near the end receives null.
				uriStr = uri.toURIString(true, false)+"?"+uri.getQueryString().asReadable();
				Tracker.traceTime(new Object[] { "URI : ",uriStr});
			}
			long startTime = System.currentTimeMillis();		
	
			// Keeps the URI as received, because uri may be replaced by the canonicalized one; the
			// original is attached at 118 when the two differ.
			final URI uncanonicalizedURI = uri;
			LOGGER.log(Level.FINER, "To Local Transferer. URI : {0}",uri);
	
			// The null check on rmd comes only later, before getIsCustom.
			ResourceMetaData rmd=ResourceMetaDataUtil.getInstance(uri.getResourceType());
			final RESTProperties rp = uri.getRESTProperties().initRESTHandler();
	
			RESTRepresentation output = null;
			//Block collection GETs without criteria unless GETs are allowed for the resource
			
			if(httpMethod == Transferer.Method.GET && !uri.isInstance() && !rmd.hasParentResourceName() && rmd.hasIdentifier() && !uri.getQueryString().hasCriteria() && !uri.getType().isJoin()
					&& !rp.isAllowedForGETs(uri.getResourceType())) {
				// Reached only for a GET on a collection of a top-level resource that has an
				// identifier, with no criteria, not a join, and not allowed for GETs. The reply is
				// a bare 405 representation, and the handler, cache and timing steps are skipped.
				RepresentationProto.PBRepresentation.Builder pbrB =  RepresentationProto.PBRepresentation.newBuilder()
						.setResourceType(uri.getResourceType());
				LOGGER.log(Level.INFO, "GETS_NOT_ALLOWED for the URI {0}", uri);
				pbrB.setHttpResponseCode(405);
				output = new RESTRepresentation(pbrB);
			}
			else {
				// A REST handler that rejects the URI yields R106, and a write the properties
				// forbid yields R105. Both are rethrown by the catch block because neither is
				// A102.
				if(rp.hasRestHandler() && !rp.getRestHandler().isAllowed(uri, httpMethod)) {
					throw new ResourceException(ErrorCode.R106);
				}
				if(!rp.isResourceWriteAllowed(httpMethod, uri.getResourceType()))
					throw new ResourceException(ErrorCode.R105);
				
				// Check if representation exists in the ThreadLocal store
				output = getRepresentationFromThreadLocal(uri, httpMethod);
				// A cached hit returns before canonicalization, access control, timing and access
				// logging, and is not set on the URI.
				if(output != null) {
					return output;
				}
				
				//Join GETs are served from the cluster when Redis cache is enabled and the URI is not excluded
				if(httpMethod == Transferer.Method.GET && rp.isRedisCacheEnabled(uri) && !rp.isExcludedFromRedis(uri) && uri.getType().isJoin() && uri.getResourcesWithoutIdentifier() == null) {
					// doGET may return null, in which case the normal route below still runs.
					output = rp.getClusterTransferer().doGET(uri, representation);
				}
				if(output == null) {
					//canonicalize the URI through the REST handler
					if(rp.hasRestHandler()) {
						// Runs first because canonicalize needs the root resource it returns. From
						// here on, uri may be a different object.
						String rootResource = rp.getRestHandler().setResourceSpaceAndGetRootResource(uri, httpMethod);
						uri = rp.getRestHandler().canonicalize(rootResource, uri, httpMethod);
					}
					Tracker.traceTime(new Object[] { "Canonicalize end" });

					//to handle access control
					boolean isFirstLevelFlow = false;
					if(AccessController.hasAccessController()) {
						// Checked only for writable methods when the flag is not "true". An unset
						// flag defaults to "false", so the first write in a thread is always
						// checked.
						if(httpMethod.isWritable()  && !"true".equalsIgnoreCase(String.valueOf(ThreadLocalObjects.getThreadLocal(IGNORE_RAC, "false")))){
							AccessController.getAccessController().doProcess(uri, httpMethod);
							// Only the call that set the flag has isFirstLevelFlow true, so only
							// it resets the flag at 153; nested calls leave it set.
							ThreadLocalObjects.addToThreadLocal(IGNORE_RAC, "true");
							isFirstLevelFlow = true;
						}
					}
					Tracker.traceTime(new Object[] { "Access control end" });
	
					// The finally block clears the cache and resets the flag even when a
					// transferer throws.
					try {
						if(rmd != null && rmd.getIsCustom()){
							output = rp.getCustomResourceHandler(uri.getResourceType()).transfer(uri, httpMethod, representation);
						}
						else if(rp.isRedisCacheEnabled(uri) && !rp.isExcludedFromRedis(uri)) {					
							uri.addHeader(RESTConstants.HTTPHeader.START_TIME, ""+(int) startTime);
							// The original URI is attached only when canonicalization returned a
							// different object whose full URI string also differs.
							if(uri!=uncanonicalizedURI && !uri.toURIString(true, true).equals(uncanonicalizedURI.toURIString(true, true))) {
								uri.addAttribute("X-Uncanonicalized-URI",uncanonicalizedURI);
							}
							
							output = rp.getClusterTransferer().transfer(uri, httpMethod, representation);
							// With sync enabled, a GET is also sent to the sync transferer, a HEAD
							// needs nothing more, and any other method calls handleClearance. In
							// every case output stays the cluster result.
							if(rp.isClusterSyncEnabled()) {
								if(httpMethod == Method.HEAD || httpMethod == Method.GET) {
									if(httpMethod == Method.GET) {
										// With the data check on, the two results are compared.
										// The argument order swaps on "enable.Tarantool": when it
										// is false the cluster result goes first, when it is true
										// the sync result goes first.
										if(rp.getTarantoolCacheEnabledProperty() && (Boolean)rp.getRuntimeConfig("iam3.tarantool.data.check",false)) {
											if(!((Boolean)rp.getRuntimeConfig("enable.Tarantool",false))) {
												TarantoolRedisDataChecker.compareData(uri, output, rp.getSyncTransferer().transfer(uri, httpMethod, representation));
											}
											else {
												TarantoolRedisDataChecker.compareData(uri, rp.getSyncTransferer().transfer(uri, httpMethod, representation), output);
											}
										}
										else {
											rp.getSyncTransferer().transfer(uri, httpMethod, representation);
										}
									}
								}
								else {
									rp.getSyncTransferer().handleClearance(uri);
								}
							}
						}
						else if(rp.isMemcacheEnabled(uri) && !"true".equals(uri.getHeader(RESTConstants.HTTPHeader.IGNORE_MEMCACHE))){
							// Memcache is bypassed when the IGNORE_MEMCACHE header equals "true".
							output = rp.getMemcacheTransferer().transfer(uri, httpMethod, representation);
						}
						else {
							// Fallback for non-custom resources with neither Redis nor memcache in
							// use.
							output = rp.getLocalTransferer().transfer(uri, httpMethod, representation);
						}
					} finally {
						// Only writes clear the cache, because a write can make stored GET results
						// outdated.
						if(httpMethod.isWritable()) {
							clearRepresentationsFromThreadLocal();
							if(isFirstLevelFlow) {
								ThreadLocalObjects.addToThreadLocal(IGNORE_RAC, null);
							}
						}
					}
				}
				Tracker.traceTime(new Object[] { "Transferer Completed. ", uriStr });
	
				// Set Time taken
				if(output.getPbrBuilder()!=null) {
					// Measured from the top of transfer, so the value covers canonicalization,
					// access control and the transfer itself.
					output.getPbrBuilder().setTimeTaken((int) (System.currentTimeMillis() - startTime));
				}
	
				// Give back URI
				uri.setRepresentation(output);
	
				// A mismatch throws Z101, which the catch block turns into an error representation
				// and then rethrows.
				verifyResourceType(uri, output);
				// Store the output representation in the thread local store
				storeRepresentationIntoThreadLocal(uri, httpMethod,output);				
			}
			
			long timeDuration = System.currentTimeMillis() - startTime;
			// rp decides from the duration alone whether this call is logged.
			if(rp.isURILoggable(timeDuration)) {
				String logMessage = getURILogMessage(uri, httpMethod, timeDuration, output);
				LOGGER.info(logMessage);
			}
			return output;
		} catch (Exception ex) {
			// Uses uri's resource type, and uri may by now be the canonicalized URI.
			RepresentationProto.PBRepresentation.Builder pbrB =  RepresentationProto.PBRepresentation.newBuilder()
						.setResourceType(uri.getResourceType());
			handleException(uri, representation, pbrB, ex);
			uri.setRepresentation(new RESTRepresentation(pbrB));
			// A102 is swallowed, and the error representation set on the URI is returned at 190.
			// Other ResourceExceptions are rethrown; any other exception is never rethrown.
			if(ex instanceof ResourceException){
		 		ResourceException rex = (ResourceException) ex;
				if(!rex.getErrorCode().equals(ErrorCode.A102))
					throw rex;
			}
		}
		return uri.getRepresentation();
	}

	/**
	 * <p>
	 * It caches the RESTRepresentations retrieved from the Transfer call
	 * in ThreadLocal storage.
	 * GET URIs are stored as key and RESTRepresentation as value.
	 * </p><br><p>
	 * Only GET calls on instance URIs with non-null representations will be stored.
	 * </p>
	 * @param uri To get URI string
	 * @param method To get HTTP Method type
	 * @param output The RESTRepresentation output retrieved for the URI
	 */
	private static void storeRepresentationIntoThreadLocal(URI uri, Method method, RESTRepresentation output) {
		// The map is created lazily on first store. A repeated URI string overwrites the earlier
		// entry.
		if(isRESTThreadLocalStorageEnabled()) {
			if (method == Method.GET && uri.isInstance() && output != null) {
				@SuppressWarnings("unchecked")
				HashMap<String, RESTRepresentation> resultsMap = (HashMap<String, RESTRepresentation>) ThreadLocalObjects.getThreadLocal(REST_THREAD_LOCAL_STORE);
				if(resultsMap == null) {
					resultsMap = new HashMap<String, RESTRepresentation>();
					ThreadLocalObjects.addToThreadLocal(REST_THREAD_LOCAL_STORE, resultsMap);
				}
				// Same key form as the lookup at 233; the two must stay identical or cached
				// entries are never found.
				String uriStr = uri.toURIString(true, true);
				resultsMap.put(uriStr, output);
			}
		}
	}

	/**
	 * <p>
	 * Returns a RESTRepresentation if GET URI is cached in ThreadLocal store 
	 * </p>
	 * @param uri The URI to get the URI string 
	 * @param method The method type of URI
	 * @return The cached Representation else null
	 */
	private static RESTRepresentation getRepresentationFromThreadLocal(URI uri, Method method) {
		if(isRESTThreadLocalStorageEnabled()) {
			if(method == Method.GET && uri.isInstance()){
				final HashMap<String, RESTRepresentation> resultsMap = (HashMap<String, RESTRepresentation>) ThreadLocalObjects.getThreadLocal(REST_THREAD_LOCAL_STORE);
				if(resultsMap != null) {
					String uriStr = uri.toURIString(true, true);
					// Each hit is counted in RedisStats under "<app>-<resourceType>".
					if(resultsMap.containsKey(uriStr)) {
						RESTRepresentation result = resultsMap.get(uriStr);
						RedisStats.getInstance(REST_THREAD_LOCAL_STORE).increment(URI.getCurrentAppName()+"-"+uri.getResourceType());
						return result;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Method to clear the REST ThreadLocal cache
	 */
	public static void clearRepresentationsFromThreadLocal() {
		if(isRESTThreadLocalStorageEnabled()) {
			LOGGER.log(Level.FINE, "StorageTransferer clearRepresentationsFromThreadLocal has been called");
			// Replaces the map with null rather than emptying it, so the next store creates a
			// fresh map.
			ThreadLocalObjects.addToThreadLocal(REST_THREAD_LOCAL_STORE, null);
		}
	}
	
	/**
	 * Enables or disables caching of representations in the REST ThreadLocal store.
	 * @param enableCache - to enable data caching in REST ThreadLocal
	 */
	public static void enableRESTThreadLocalStorage(boolean enableCache) {
		// Affects all threads at once, since the field is static.
		enableRESTThreadLocalStorage = enableCache;
	}
	
	/**
	 * Returns true if REST ThreadLocal caching is enabled else false. <br>
	 * Default - false.
	 * @return enableRESTThreadLocalStorage
	 */
	public static boolean isRESTThreadLocalStorageEnabled() {
		return enableRESTThreadLocalStorage;
	}
	
	public static void verifyResourceType(URI uri, RESTRepresentation output) throws ResourceException {
		// The comparison ignores case, so "Users" in the URI and "users" in the representation
		// pass.
		if(isIncompatibleMessage(uri, output)) {
			LOGGER.log(Level.WARNING, "RESOURCE_CONFLICT Resource Type in URI : {0}, in PBR : {1}, for the URI : {2}", new Object[]{uri.getResourceType(), output.getResourceType(), uri});
			LOGGER.log(Level.FINE, "Resouce Conflict PBR :: {0}", output);
			throw new ResourceException(ErrorCode.Z101, "Resource Type conflict");
		}
	}

	private static String getURILogMessage(URI uri, Method httpMethod, long timeDuration,
			RESTRepresentation representation) {
		// Produces a four-line message: method and URI, readable query string, total duration,
		// then result count, representation time and hit source.
		RepresentationProto.PBRepresentationOrBuilder pbr = representation.getPBROrBuilder();
		StringBuilder sb = new StringBuilder("URI access log\n");
		sb.append("URI - ").append('[').append(httpMethod).append("] ").append(uri.toURIString(false)).append(",\n");
		sb.append("QueryString - ").append(uri.getQueryString().asReadable()).append('\n');	
		sb.append("Time Duration - ").append(timeDuration).append(" ms,").append('\n');
		sb.append("No of Result : ").append(representation.getRepresentationCount()).append(", Rep TIME : ").append(pbr.getTimeTaken()).append("ms, HIT FROM : ").append(pbr.getHitFrom());
		return sb.toString();
	}

	public static boolean isIncompatibleMessage(URI uri, RESTRepresentation output) {
		// True when the two resource types differ, ignoring case.
		return ! uri.getResourceType().equalsIgnoreCase(output.getResourceType());
	}

	public static void handleException(URI uri, Message representation, RepresentationProto.PBRepresentation.Builder pbr, Exception e){
		// Delegates with info-level logging for the listed ResourceException codes.
		handleException(true, uri, pbr, e);
	}
	
	public static void handleException(boolean isLogInfoLevel, URI uri, RepresentationProto.PBRepresentation.Builder pbr, Exception e) {
		boolean isNoRowsError = false;
		// 500 is the default and is replaced by updatePBR or the branches below.
		pbr.setHttpResponseCode(500);
		// A ResourceException anywhere in the cause chain takes precedence over
		// DataAccessException, which takes precedence over SQLException.
		ResourceException rex = getException(e, ResourceException.class);
		if(rex != null) {
			rex.updatePBR(pbr);
		}
		else {
			DataAccessException daex;
			if((daex = getException(e, DataAccessException.class)) != null) {
				String msg = daex.getMessage();
				// These three message texts mean a missing row and give 404; any other
				// DataAccessException gives 400.
				if(msg != null && (msg.contains("No rows found for the table CustomerDatabase in this DataObject") || msg.contains("ZID can not be null") || msg.contains("No rows found for the table UserDomains in this DataObject"))) {
					isNoRowsError = true;				
					pbr.setHttpResponseCode(404);
				}
				else {
					pbr.setHttpResponseCode(400);
				}
				
				// The stack trace is included in the cause only in development mode.
				pbr.setErrorCause(getCause(e, uri.isDevelopment()));
				setErrorCode(pbr,daex);
			}
			else {
				SQLException sqlex;
				if((sqlex = getException(e, SQLException.class)) != null) {
					pbr.setErrorCause(getCause(e, uri.isDevelopment()));
					// Z113 carries the SQL exception's own message as the localized message.
					pbr.setErrorCode(ErrorCode.Z113.name());
					pbr.setLocalizedMessage(sqlex.getMessage());
				}
				else {
					pbr.setErrorCode(ErrorCode.Z101.name()).setErrorCause(getCause(e, uri.isDevelopment()));
				}
			}
		}
		// Defaults apply only where updatePBR did not already set these fields.
		if(! pbr.hasErrorClass()) pbr.setErrorClass(ErrorCode.class.getName());
		if(! pbr.hasExceptionClass()) pbr.setExceptionClass(ResourceException.class.getName());
		// Returning here also skips the clearing below, so with logging disabled a no-rows error
		// keeps its error code and cause.
		if(uri.isLogDisabled()) return;
		if(isNoRowsError) {
			// A no-rows 404 is sent without error code or cause and is logged only at FINE.
			pbr.clearErrorCode().clearErrorCause();
			if(LOGGER.isLoggable(Level.FINE))
				LOGGER.log(Level.FINE, "URI : "+uri, e);
		}
		else if(rex != null && (rex.getErrorCode() == ErrorCode.A103 || rex.getErrorCode() == ErrorCode.AS101 || rex.getErrorCode() == ErrorCode.Z102 || rex.getErrorCode() == ErrorCode.U101 || rex.getErrorCode() == ErrorCode.U102 || rex.getErrorCode() == ErrorCode.U103 || rex.getErrorCode() == ErrorCode.A110)) {
			// Only these codes are logged, at INFO or FINE as the caller asks; other errors are
			// not logged here.
			LOGGER.log(isLogInfoLevel ? Level.INFO : Level.FINE, rex.getMessage());
		}
	}

	public static String getCause(Throwable throwable, boolean withTrace) {
		if(throwable == null) {
			// A null throwable dumps the current stack to stderr and returns fixed text.
			Thread.dumpStack();
			return "Unknown, refer server logs ";
		}
		StringWriter sw = new StringWriter();
		if(withTrace) 
			throwable.printStackTrace(new PrintWriter(sw));
		// The throwable's toString is prefixed, so without a trace the result is that string
		// alone.
		return sw.getBuffer().insert(0, throwable).toString();
	}

	/**
	 * Checks ex itself first, then walks getCause links until null; returns the first instance of
	 * type found, or null.
	 */
	public static <T extends Exception> T getException(Exception ex, Class<T> type) {
		if(type.isInstance(ex))
			return (T) ex;
		Throwable cause = ex.getCause();
		while(cause != null) {
			if(type.isInstance(cause))
				return (T) cause;
			cause = cause.getCause();
		}
		return null;
	}

	public static void setErrorCode(PBRepresentation.Builder output, DataAccessException ex) {
		try {
			String msg = ex.getMessage();
			// Tries the database error code first; message matching runs only when that lookup
			// fails. The first substring that matches wins, and Z101 is the fallback.
			ResourceException.ErrorCode ec = ErrorCode.getErrorDes(String.valueOf(ex.getErrorCode()));
			if(ec == null && msg != null) {
				if(msg.contains("more than the maxLength")) {
					ec = ErrorCode.Z104;
				}
				else if(msg.contains("not present in the allowed values list")) {
					ec = ErrorCode.Z105;
				}
				else if(msg.contains("does not follow the specified pattern")) {
					ec = ErrorCode.Z106;
				}
				else if(msg.contains("does not lie between the given fromVal")) {
					ec = ErrorCode.Z107;
				}
				else if(msg.contains("Duplicate entry")) {
					ec = ErrorCode.Z102;
				}
			}
			output.setErrorCode((ec != null ? ec : ErrorCode.Z101).name());
			// The error resource is set only if the exception's table name resolves to resource
			// metadata.
			ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(ex.getTableName());
			if(rmd != null)	output.setErrorResource(rmd.getTableName());
			List<String> errorColumns = getColumns(ec, ex);
			if(errorColumns != null) {
				for(String column : errorColumns) {
					String upperCaseColumn = column.toUpperCase();
					// Column names are uppercased, and any ending in AUTO_ID are left out of the
					// error columns.
					if (! upperCaseColumn.endsWith("AUTO_ID")) {
						output.addErrorColumn(upperCaseColumn);
					}
				}
			}
		}
		catch(Exception e) {
			// On any failure the error cause becomes "Z101", while an error code already set stays
			// as it is.
			LOGGER.log(Level.WARNING, null, e);
			output.setErrorCause(ErrorCode.Z101.name());
		}
	}

	public static List<String> getColumns(ResourceException.ErrorCode ec, DataAccessException ex) {
		try {
			String msg = ex.getMessage();
			if(ec == ErrorCode.Z102) {
				// +9 is the length of "for key '". For "Duplicate entry 'a' for key 'UK1'" this
				// takes the text between that marker and the final quote, giving "UK1".
				String uk = msg.substring(msg.lastIndexOf("for key '")+9, msg.lastIndexOf('\''));
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(ex.getTableName());
				UniqueKeyDefinition ukd = td.getUniqueKeyDefinitionByName(uk);
				// Falls back to the primary key columns when no unique key has that name.
				return ukd != null ? ukd.getColumns(): td.getPrimaryKey().getColumnList();
			}
			else if(ec == ErrorCode.Z103) {
				// Takes the text between the first and last single quote. From setErrorCode, Z103
				// arrives only via the getErrorDes lookup.
				return Arrays.asList(msg.substring(msg.indexOf('\'')+1, msg.lastIndexOf('\'')));
			}
			else if(ec == ErrorCode.Z104) {
				// +15 is the length of "of the column [". "... of the column [NAME] ..." yields
				// "NAME".
				int idx = msg.indexOf("of the column [")+15;
				return Arrays.asList(msg.substring(idx, msg.indexOf(']', idx)));
			}
			else if(ec == ErrorCode.Z105) {
				// +24 is the length of "allowed values list :: [". Values are split on commas
				// without trimming, so List.equals matches a column only if order and spacing
				// agree exactly.
				int idx = msg.lastIndexOf("allowed values list :: [")+24;
				List<String> values = Arrays.asList(msg.substring(idx, msg.lastIndexOf(']')).split(","));
				if(ex.getTableName() != null){
					TableDefinition td = MetaDataUtil.getTableDefinitionByName(ex.getTableName());
					List<ColumnDefinition> cds = td.getColumnList();
					for(ColumnDefinition cd : cds){
						AllowedValues av = cd.getAllowedValues();
						if(av != null && values.equals(av.getValueList()))
							return Arrays.asList(cd.getColumnName());
					}
				}
			}
			else if(ec == ErrorCode.Z106) {
				// +22 is the length of "specified pattern :: [". The first column whose pattern
				// equals the text is returned.
				int idx = msg.lastIndexOf("specified pattern :: [")+22;
				String pattern = msg.substring(idx, msg.lastIndexOf(']')); 
				if(ex.getTableName() != null){
					TableDefinition td = MetaDataUtil.getTableDefinitionByName(ex.getTableName());
					List<ColumnDefinition> cds = td.getColumnList();
					for(ColumnDefinition cd : cds){
						AllowedValues av = cd.getAllowedValues();
						if(av != null && pattern.equals(av.getPattern()))
							return Arrays.asList(cd.getColumnName());
					}
				}
			}
			// Z107, other codes and unmatched Z105/Z106 give null, so no error columns are added.
			return null;
		}
		catch(Exception e) {
			// Any exception while parsing or reading metadata is logged and gives null.
			LOGGER.log(Level.WARNING, null, e);
			return null;
		}
	}

}
