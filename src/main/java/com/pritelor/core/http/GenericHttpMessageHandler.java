/*
 * An empty implementation of HttpMessageHandler, which itself declares no methods.
 */
package com.pritelor.core.http;

public class GenericHttpMessageHandler implements HttpMessageHandler {
}
