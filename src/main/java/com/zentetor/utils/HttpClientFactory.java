/*
 * Builds one shared DefaultHttpClient on the first call and returns that same instance afterwards.
 * The method is static and synchronized, so concurrent first calls create only one client. The
 * first client is built only to borrow its default params and scheme registry. These are tuned and
 * handed to a ThreadSafeClientConnManager inside a second client, which replaces the first.
 */
package com.zentetor.utils;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class provides a thread safe HTTP connection manager 
 * for the application.
 */
public class HttpClientFactory {
 
	private static DefaultHttpClient client;
	
	private static final int DEFAULT_MAX_CONNECTIONS = 128;

	public static synchronized DefaultHttpClient getThreadSafeClient(int timeOutNetMilliseconds) {
					 
		// Once a client exists, later calls return it and their timeout argument has no effect.
		if (client != null) {
			return client;
		} else {
			client = new DefaultHttpClient();
			
			ClientConnectionManager mgr = client.getConnectionManager();
			
			HttpParams params = client.getParams();
			
			HttpConnectionParams.setConnectionTimeout(params, timeOutNetMilliseconds);
			HttpConnectionParams.setSoTimeout(params, timeOutNetMilliseconds);
			ConnManagerParams.setTimeout(params, timeOutNetMilliseconds);
			
			ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_CONNECTIONS);
			
			// The per-route cap equals the total cap of 128, so one host can use every pooled
			// connection.
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
				
				@Override
				public int getMaxForRoute(HttpRoute httpRoute) {
					// allow the max number of connections for a single route
					return DEFAULT_MAX_CONNECTIONS;
				}
			});
			
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
			
			return client;
		}
	}
}
