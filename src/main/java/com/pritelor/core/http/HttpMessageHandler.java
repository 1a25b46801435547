package com.pritelor.core.http;

/**
 * Product hook for handling HTTP messages (Product.getHttpMessageHandler()).
 */
public interface HttpMessageHandler {
}
