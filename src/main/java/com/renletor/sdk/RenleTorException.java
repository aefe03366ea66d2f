package com.renletor.sdk;

/**
 * This class defines the exception thrown in the event of an error.
 * (internal use only)
 * 
 */
public class RenleTorException extends RuntimeException {
	/** (internal use only) **/
	public RenleTorException(String error) {
		// Carries only a message; as an unchecked exception it needs no throws clauses.
		super(error);
	}
}
