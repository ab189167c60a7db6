/*
 * Carries an ErrorCode; updatePBR writes its HTTP status and name into a response. The message
 * defaults to the code's name, so new ResourceException(ErrorCode.U101) yields status 400, code
 * "U101" and cause "U101".
 */
package com.zoho.resource;

import com.zoho.resource.RepresentationProto.PBRepresentation;

public class ResourceException extends Exception {

	public enum ErrorCode {
		A102(404), A103(403), A110(403), AS101(401), R105(405), R106(403), U101(400), U102(400), U103(400),
		/**
		 * Only Z102 and Z103 carry a dbCode, so getErrorDes can return no other code.
		 */
		Z101(500), Z102(400, "1062"), Z103(400, "1048"), Z104(400), Z105(400), Z106(400), Z107(400), Z113(500);

		private final int httpStatus;
		private final String dbCode;

		ErrorCode(int httpStatus) {
			this(httpStatus, null);
		}

		ErrorCode(int httpStatus, String dbCode) {
			this.httpStatus = httpStatus;
			this.dbCode = dbCode;
		}

		public int getHttpStatus() {
			return httpStatus;
		}

		/**
		 * The code for a database's vendor error code, or null when none maps to it.
		 */
		public static ErrorCode getErrorDes(String dbCode) {
			for (ErrorCode ec : values()) {
				// dbCode must not be null, because equals is called on it. The first match in
				// declaration order wins.
				if (dbCode.equals(ec.dbCode)) {
					return ec;
				}
			}
			return null;
		}
	}

	private final ErrorCode errorCode;

	public ResourceException(ErrorCode errorCode) {
		this(errorCode, errorCode.name());
	}

	public ResourceException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void updatePBR(PBRepresentation.Builder pbr) {
		pbr.setHttpResponseCode(errorCode.getHttpStatus()).setErrorCode(errorCode.name()).setErrorCause(getMessage());
	}
}
