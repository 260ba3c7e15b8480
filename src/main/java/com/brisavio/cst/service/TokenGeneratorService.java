/*
 * Declares a token source whose background generator can be started and stopped, with calls to
 * read the current token or request a new one, which may fail.
 */
package com.brisavio.cst.service;

import com.brisavio.cst.exception.handler.APICallFailureException;
import com.brisavio.cst.exception.handler.GenericException;

public interface TokenGeneratorService {

	public boolean startBackgroundTokenGenerator();
	
	public String getToken() throws APICallFailureException, GenericException;
	
	public String getNewToken() throws APICallFailureException, GenericException;
	
	public boolean stopBackgroundTokenGenerator();
}
