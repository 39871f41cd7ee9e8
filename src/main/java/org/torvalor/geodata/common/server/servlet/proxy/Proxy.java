/*
 * Forwards GET and POST requests to one configured endpoint and streams the endpoint's reply back
 * to the client. init reads the timeouts (given in seconds, stored in millis), the endpoint URL
 * and the charset for query parameters. doGet and doPost both run doProxy, which builds the target
 * URL. executeUrl then opens the connection through the overridable openEndpointConnection, sends
 * any POST body upstream, and copies the content type and body back. Upstream failures become 502
 * or 504 responses, and each request gets a numbered log key so its log lines can be matched up.
 */
package org.torvalor.geodata.common.server.servlet.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Proxy extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public enum RequestType {
		POST, GET
	};

	// Log stream
	private static final Log LOG = LogFactory.getLog(Proxy.class);

	private static final String PARAM_CONNECT_TIMEOUT = "connectTimeout";

	private static final String PARAM_READ_TIMEOUT = "readTimeout";

	private static final String PARAM_PROXYENDPOINT = "proxyEndpoint";

	private static final String PARAM_PROXYENDPOINTPARAMENCODING = "proxyEndpointParamEncoding";

	private static final String DEFAULT_PROXYENDPOINTPARAMENCODING = "utf-8";

	// Counter to count requests processed. Used for logging
	// correlation.
	private AtomicLong m_requestCounter = new AtomicLong(0);

	// Value (in millis) to specify how long the proxy will wait for a
	// connection to the endpoint to be established, before the
	// connection attempt is terminated. Value of 0 means "infinite".
	private Integer m_connectTimeout = null;

	// Value (in millis) to specify how long the proxy will wait for  a read from
	// the
	// endpoint to complete, before the operation is terminated. A zero
	// value means "infinite"
	private Integer m_readTimeout = null;

	// The WMS endpoint that this proxy delegates to.
	private String m_proxyEndpoint = null;

	// The encoding (charset name e.g. "utf-8") used for encoding HTTP parameters that are eventually passed to the {@link #PARAM_PROXYENDPOINT}.
	// If not specified the default {@link #DEFAULT_PROXYENDPOINTPARAMENCODING} is used.
	private String m_proxyEndpointParamEncoding = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// This must run first: GenericServlet stores the config here, and createLogKey later
		// relies on it through getServletName.
		super.init(config);
		LOG.info("***************** Initializing *****************");

		String ct = config.getInitParameter(PARAM_CONNECT_TIMEOUT);
		if (ct != null) {
			try {
				// The parameter is in seconds and is converted to millis, so "30" becomes 30000. A
				// non-numeric value only logs a warning and leaves the field null, which lets the
				// default below apply.
				int ctSec = Integer.parseInt(ct);
				m_connectTimeout = ctSec * 1000;
			} catch (NumberFormatException e) {
				LOG.warn("Parse error for init parameter '" + PARAM_CONNECT_TIMEOUT
						+ "': " + e.getMessage());
			}
		}
		// This is reached both when the parameter is absent and when it failed to parse.
		if (m_connectTimeout == null) {
			m_connectTimeout = 10 * 1000; // Default to 10 seconds
			LOG.debug("Using default value for '" + PARAM_CONNECT_TIMEOUT + "'");
		}

		String rt = config.getInitParameter(PARAM_READ_TIMEOUT);
		if (rt != null) {
			try {
				// Uses the same seconds-to-millis conversion and fallback as the connect timeout,
				// with a default of 45 s.
				int rtSec = Integer.parseInt(rt);
				m_readTimeout = rtSec * 1000;
			} catch (NumberFormatException e) {
				LOG.warn("Parse error for init parameter '" + PARAM_READ_TIMEOUT
						+ "': " + e.getMessage());
			}
		}
		if (m_readTimeout == null) {
			m_readTimeout = 45 * 1000; // Default to 45 seconds
			LOG.debug("Using default value for '" + PARAM_READ_TIMEOUT + "'");
		}

		LOG.info("Connect timeout: " + m_connectTimeout / 1000
				+ " s, read timeout: " + m_readTimeout / 1000 + " s");

		String proxyEndpoint = config.getInitParameter(PARAM_PROXYENDPOINT);
		// Null, blank or "@"-prefixed values count as absent. The endpoint is the only mandatory
		// base parameter, so init stops here without it.
		if ((proxyEndpoint == null) || (proxyEndpoint.trim().length() < 1)
				|| proxyEndpoint.startsWith("@")) {
			String msg = "Missing required init-param " + PARAM_PROXYENDPOINT;
			LOG.fatal(msg);
			throw new ServletException(msg);
		}
		m_proxyEndpoint = proxyEndpoint;
		LOG.info("Proxy endpoint: " + m_proxyEndpoint);

		String proxyEndpointParamEncoding = config
				.getInitParameter(PARAM_PROXYENDPOINTPARAMENCODING);
		if ((proxyEndpointParamEncoding == null)
				|| (proxyEndpointParamEncoding.trim().length() < 1)
				|| proxyEndpointParamEncoding.startsWith("@")) {
			m_proxyEndpointParamEncoding = DEFAULT_PROXYENDPOINTPARAMENCODING; // Default
			LOG.debug("Using default value for '" + PARAM_PROXYENDPOINTPARAMENCODING
					+ "' = " + m_proxyEndpointParamEncoding);
		} else {
			try {
				// Charset.isSupported itself throws IllegalCharsetNameException for syntactically
				// invalid names. The explicit throw covers legal names that are unavailable, so
				// both cases end in the same ServletException.
				boolean charsetIsSupported = Charset
						.isSupported(proxyEndpointParamEncoding);
				if (!charsetIsSupported) {
					throw new IllegalCharsetNameException("Illegal charset "
							+ proxyEndpointParamEncoding);
				}
				m_proxyEndpointParamEncoding = proxyEndpointParamEncoding;
			} catch (IllegalCharsetNameException e) {
				String msg = "Illegal charset '" + proxyEndpointParamEncoding
						+ "' configured for " + PARAM_PROXYENDPOINTPARAMENCODING;
				LOG.error(msg, e);
				throw new ServletException(msg);
			}
		}

		LOG.info("Proxy endpoint param encoding: "
				+ m_proxyEndpointParamEncoding);

		LOG.info("***************** Done Initializing *****************");
	}

	protected void doProxy(RequestType requestType, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// An AtomicLong is used because one servlet instance serves concurrent requests. Ids start
		// at 1.
		long requestId = m_requestCounter.incrementAndGet();
		final String requestKey = createLogKey(requestId);
		if (LOG.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append(requestKey);
			sb.append(": ");
			sb.append("Start handling ");
			sb.append(requestType);
			sb.append(" request...");
			LOG.debug(sb.toString());
		}

		long start = System.currentTimeMillis();

		URL endpointURL = null;
		try {
			// POST targets the endpoint unchanged, with the body carrying the data. GET rebuilds
			// the query string from the incoming request parameters.
			if (requestType == RequestType.POST) {
				String endpoint = getProxyEndpoint();
				endpointURL = new URL(endpoint);
			} else {
				endpointURL = createEndpointUrl(request);
			}

		} catch (MalformedURLException e) {
			LOG.info(requestKey + ": URL is malformed.", e);
			// A malformed endpoint or built URL yields 400 and returns before the timing log.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					"URL is malformed");
			return;
		}

		String host = "";
		if (endpointURL != null) {
			host = endpointURL.getHost();
			InputStream stream = null;
			// Only POST forwards the client body. The stream is closed in the finally below,
			// whatever executeUrl does.
			if (requestType == RequestType.POST) {
				stream = request.getInputStream();
			}
			// The client's Content-Type is passed upstream unchanged; when it is null, no header
			// is set.
			String requestedContentType = request.getContentType();
			if (LOG.isDebugEnabled()) {
				LOG.debug(requestKey + ": Requested content type: "
						+ requestedContentType);
			}
			try {
				executeUrl(requestKey, requestType, requestedContentType,
						endpointURL, stream, response);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ioe) {
						LOG.error(requestKey + ": Exception closing post data stream",
								ioe);
					}
				}
			}
		}

		// The elapsed time covers building the URL and copying the full response. It is logged
		// even when executeUrl has sent an error response, because that method handles its own
		// connection and stream failures without rethrowing.
		if (LOG.isInfoEnabled()) {
			long stop = System.currentTimeMillis();
			StringBuilder sb = new StringBuilder();
			sb.append(requestKey);
			sb.append(": ");
			sb.append("Processed request in ");
			sb.append(stop - start);
			sb.append(" ms. Host: ");
			sb.append(host);
			LOG.info(sb.toString());
		}
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doProxy(RequestType.POST, request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doProxy(RequestType.GET, request, response);
	}

	/**
	 * openConnection does not connect yet, so callers and subclasses can still set request
	 * properties afterwards. Both timeouts are applied in millis.
	 */
	protected URLConnection openEndpointConnection(URL inEndpointURL)
			throws IOException {
		URLConnection urlConnection = inEndpointURL.openConnection();
		urlConnection.setConnectTimeout(getConnectTimeout()); // millis
		urlConnection.setReadTimeout(getReadTimeout()); // millis
		return urlConnection;

	}

	protected void executeUrl(String requestKey, RequestType requestType,
			String requestedContentType, URL inEndpointURL, InputStream postData,
			HttpServletResponse response) throws IOException {
		InputStream is = null;
		ServletOutputStream out = null;
		URLConnection urlConnection = null;
		try {
			// If the connection cannot be opened, the client gets 502 and the method returns
			// before any stream exists.
			urlConnection = openEndpointConnection(inEndpointURL);
		} catch (IOException e) {
			LOG.info(
					requestKey + ": Can not open connection to " + inEndpointURL, e);
			response.sendError(HttpServletResponse.SC_BAD_GATEWAY,
					" Can not open connection");
			return; // EARLY EXIT
		}

		// This must precede getOutputStream and getInputStream, which connect; URLConnection does
		// not accept request properties after that.
		if (requestedContentType != null) {
			urlConnection.setRequestProperty("Content-Type", requestedContentType);
		}
		try {
			if (LOG.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(requestKey);
				sb.append(": ");
				sb.append("Connecting to ");
				sb.append(inEndpointURL);
				LOG.debug(sb.toString());
			}
			if (requestType == RequestType.POST) {
				// setDoOutput must be set before getOutputStream. For HTTP connections it also
				// makes the request a POST. The writer is closed in finally so the body is
				// complete before the response is read.
				urlConnection.setDoOutput(true);
				OutputStream postWriter = urlConnection.getOutputStream();
				try {
					copyData(postData, postWriter);
				} finally {
					postWriter.close();
				}
			}
			is = urlConnection.getInputStream();
			out = response.getOutputStream();
			if (LOG.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(requestKey);
				sb.append(": ");
				sb.append("Connected and opened streams.");
				LOG.debug(sb.toString());
			}

			// The upstream content type may be null. It is set on the response before the body is
			// copied so that it goes out with the headers.
			String responseContentType = urlConnection.getContentType();
			if (LOG.isDebugEnabled()) {
				LOG.debug(requestKey + ": Setting response content type: "
						+ responseContentType);
			}
			response.setContentType(responseContentType);

			copyData(is, out);
		} catch (SocketTimeoutException se) {
			// SocketTimeoutException is a subclass of IOException, so it has to be caught before
			// the general catch; timeouts then map to 504 rather than 502.
			LOG.error(
					requestKey + ": Timeout when connecting/reading to/from "
					+ inEndpointURL, se);
			response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT,
					"Timeout (" + inEndpointURL + ")");
		} catch (IOException ioe) {
			LOG.error(
					requestKey + ": Exception when connecting/reading to/from "
							+ inEndpointURL, ioe);
			response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "IOException: "
					+ ioe.getMessage());
		} finally {
			// The two streams are closed separately, so a failure closing the upstream input still
			// lets the servlet output close.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOG.error(
							requestKey + ": Exception closing input stream reading from "
									+ inEndpointURL, e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LOG.error(
							requestKey
									+ ": Exception closing servlet outputstream writing content from "
									+ inEndpointURL, e);
				}
			}
		}
	}

	/**
	 * Copies until end of stream using a 512000-byte buffer allocated on each call. A
	 * 1,200,000-byte body therefore needs at least three reads. out is flushed but not closed, so
	 * closing is left to the caller.
	 */
	protected void copyData(InputStream in, OutputStream out) throws IOException {
		// Choice between possible stream copy: org.apache.commons.io.IOUtils.copy
		// or use simple loop, see below.

		int bytesWritten = 0;
		int bufferSize = 512000;
		byte[] data = new byte[bufferSize];
		int bytesRead = 0;
		while ((bytesRead = in.read(data, 0, bufferSize)) != -1) {
			out.write(data, 0, bytesRead);
			bytesWritten += bytesRead;
		}
		out.flush();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Copied " + bytesWritten + " bytes");
		}
	}

	protected URL createEndpointUrl(HttpServletRequest request)
			throws MalformedURLException {
		StringBuffer url = new StringBuffer();
		String endpoint = getProxyEndpoint();
		url.append(endpoint);
		if (endpoint.indexOf("?") != -1) {
			url.append("&"); // If endpoint already contains parameters
		} else {
			url.append("?");
		}
		String queryString = createQueryString(request);
		url.append(queryString);
		if (url.charAt(url.length() - 1) == '?') {
			url.deleteCharAt(url.length() - 1);
		}

		return new URL(url.toString());

	}

	/**
	 * Emits name=value for every value of every parameter, encoding each name and value with the
	 * configured charset and joining them with '&'. Parameters a=[1,2] and b=["x y"] give
	 * "a=1&a=2&b=x+y", in the container's enumeration order.
	 */
	protected String createQueryString(HttpServletRequest request) {
		StringBuffer queryString = new StringBuffer();
		@SuppressWarnings("unchecked")
		Enumeration<String> paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String paramName = paramNames.nextElement();
			String[] paramValues = request.getParameterValues(paramName);
			for (int v = 0; v < paramValues.length; v++) {
				String paramValue = paramValues[v];
				try {
					queryString.append(URLEncoder.encode(paramName,
							m_proxyEndpointParamEncoding)).append("=");
					// A null value still leaves "name=" in the output, with nothing after the '='.
					if (paramValue != null) {
						paramValue = URLEncoder.encode(paramValue,
								m_proxyEndpointParamEncoding);
					}
				} catch (UnsupportedEncodingException e) {
					LOG.error("Error when encoding parameter '" + paramName + "'", e);
				}
				if (paramValue != null) {
					queryString.append(paramValue);
				}
				// A separator follows unless this is the last value of the last parameter, which
				// keeps a trailing '&' off the result.
				if (v < paramValues.length - 1 || paramNames.hasMoreElements()) {
					queryString.append("&");
				}
			}
		}
		return queryString.toString();
	}

	protected String getProxyEndpoint() {
		return m_proxyEndpoint;
	}

	protected Integer getConnectTimeout() {
		return m_connectTimeout;
	}

	protected Integer getReadTimeout() {
		return m_readTimeout;
	}

	/**
	 * Produces keys such as "Proxy #7", which prefix every log line for that request.
	 */
	protected String createLogKey(long requestId) {
		StringBuffer sb = new StringBuffer();
		sb.append(getServletName()).append(" ").append("#").append(requestId);
		return sb.toString();
	}
}
