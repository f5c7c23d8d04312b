// Stand-in for the platform's schema metadata: a failed metadata lookup.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetaDataException(String message) {
		super(message);
	}

	public MetaDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
