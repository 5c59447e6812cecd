/*
 * Wraps one shared Apache HttpClient behind static GET and POST calls that return an NHttpResult
 * and report to an HCallback. setup stores the Context and builds the client, and every request
 * method reuses it through getHttpClient. shutdownHttpClient closes its connection pool and clears
 * it, so the next call builds a new client. get and post add a timestamp query parameter and
 * follow a 301 or 302 with a GET. They check the first two body bytes for gzip, then read the body
 * through readData, which reports percentage progress.
 */
package org.cocos2d.ulit;

import android.content.Context;
import android.net.Proxy;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class NHttpClient {

	private static final String CHARSET = "UTF-8";
	/**
	 * Chunk size for each read in readData, which also sets how often onProgress can fire.
	 */
	private static final int BUFFER_SIZE = 512;
	private static final String POST_TYPE_URLENCODED = "application/x-www-form-urlencoded";
	private static final String CNAME = NHttpClient.class.toString();

	/**
	 * Built lazily by getHttpClient and set back to null by shutdownHttpClient.
	 */
	private static DefaultHttpClient customerHttpClient;
	/**
	 * Saved by setup; while it is null, getHttpClient skips the proxy lookup.
	 */
	private static Context context;

	public static int iscmwap = -1;
	/**
	 * Sent on every request made by get, post and getUrlContentLength.
	 */
	private static String HEADER_VERSION_KEY = "ZY-Android:SDK:HTTP";
	private static String HEADER_VERSION_VALUE = "1.0.0";

	private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {

		@Override
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			boolean retry = true;
			if (executionCount > 3) {
				retry = false;
			} else if (exception instanceof NoHttpResponseException) {
				retry = true;
			} else if (exception instanceof SSLHandshakeException) {
				retry = false;
			} else {
				HttpRequest request = (HttpRequest) context
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				// Only requests without a body are resent, because a POST may already have taken
				// effect on the server. SSL handshake failures are never retried, and a missing
				// response is. No request is resent more than three times.
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

				if (idempotent) {
					retry = true;
				} else {
					retry = false;
				}
			}
			return retry;
		}
	};

	/**
	 * The proxy is read only when the client is first built, so setup must run before any request
	 * for the Context to affect it.
	 */
	public static void setup(Context c) {
		context = c;
		getHttpClient();
	}

	/**
	 * Returns false for every input, so once a Context is set the system default proxy, if any, is
	 * applied.
	 */
	private static boolean wifiOpen(Context context) {
		return false;
	}

	/**
	 * Synchronized so concurrent first calls build one client, and later calls return that
	 * instance. If building throws, the exception is dropped and the field stays null, so the
	 * caller gets null and the next call tries again.
	 */
	private static synchronized DefaultHttpClient getHttpClient() {

		try {

			if (customerHttpClient == null) {
				BasicHttpParams httpParams = new BasicHttpParams();
				if (context != null && !wifiOpen(context)) {
					// Android returns null here when no proxy is configured, and then no proxy
					// route is set.
					String proxyHost = Proxy.getDefaultHost();
					if (proxyHost != null) {
						httpParams
								.setParameter(
										ConnRoutePNames.DEFAULT_PROXY,
										new HttpHost(proxyHost, Proxy
												.getDefaultPort()));
					}
				}
				// 设置HTTP的版本
				HttpProtocolParams.setVersion(httpParams,
						HttpVersion.HTTP_1_1);
				// 设置HTTP的字符集
				HttpProtocolParams.setContentCharset(httpParams,
						CHARSET);
				// 设置Http协议的处理等待模式
				HttpProtocolParams
						.setUseExpectContinue(httpParams, true);
				// 设置User-Agent
				HttpProtocolParams.setUserAgent(httpParams,
						"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) "
								+ "AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
				// 设置从ConnectionManager管理的连接池中取出连接的超时时间
				ConnManagerParams.setTimeout(httpParams, 50000);
				// 设置连接超时时间
				HttpConnectionParams.setConnectionTimeout(
						httpParams, 15000);
				// 设置socket超时时间
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				// At most 30 pooled connections per route and 200 in total.
				ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
				ConnManagerParams.setMaxConnectionsPerRoute(
						httpParams, connPerRoute);
				ConnManagerParams.setMaxTotalConnections(httpParams,
						200);

				// 关闭Expect: 100-continue
				HttpProtocolParams
						.setUseExpectContinue(httpParams, false);
				// Only the http scheme on port 80 is registered, so execute throws for a URL with
				// another scheme, and the callers catch that.
				SchemeRegistry schemeRegistry = new SchemeRegistry();

				schemeRegistry.register(new Scheme("http",
						PlainSocketFactory.getSocketFactory(), 80));

				// The thread-safe manager lets this one client serve requests from several threads
				// at once.
				customerHttpClient = new DefaultHttpClient(
						new ThreadSafeClientConnManager(httpParams,
								schemeRegistry), httpParams);
				customerHttpClient.setHttpRequestRetryHandler(requestRetryHandler);
			}
		} catch (Exception e) {
		}
		return customerHttpClient;
	}

	/**
	 * Turns the Location header into an absolute URL. A value starting with "http" is kept, a
	 * value starting with "/" is joined to the scheme and host, and any other value replaces the
	 * last path segment.
	 */
	private static String getRedirectUrl(String srcUrl, HttpResponse response) {
		Header header = response.getFirstHeader("location");
		if (header == null) {
			header = response.getFirstHeader("Location");
		}
		String urlRedirect = header.getValue();
		if (!urlRedirect.startsWith("http")) {
			if (urlRedirect.startsWith("/")) {
				int s = srcUrl.indexOf("/", 8);
				if (s == -1) {
					urlRedirect = srcUrl + urlRedirect;
				} else {
					urlRedirect = srcUrl.substring(0, s) + urlRedirect;
				}
			} else {
				int s = srcUrl.lastIndexOf("/");
				if (s < 8) {
					urlRedirect = srcUrl + "/" + urlRedirect;
				} else {
					urlRedirect = srcUrl.substring(0, (s + 1)) + urlRedirect;
				}
			}
		}

		return urlRedirect;
	}

	/**
	 * Status is set only for a response that is not a redirect, and bytes are set only when the
	 * body is read fully. After a caught error the result keeps what was set before the failure.
	 */
	public static NHttpResult get(String url, HCallback callback) {
		NHttpResult httpResult = new NHttpResult();
		HttpGet http = null;
		InputStream is = null;
		long length = 0;
		try {
			if (url != null) {
				if (url.indexOf("?") > -1) {
					url = url + "&ran=" + System.currentTimeMillis();
				} else {
					url = url + "?ran=" + System.currentTimeMillis();
				}
			}
			http = new HttpGet(url);
			// 请求gzip压缩的响应
			http.setHeader("Accept-Encoding", "gzip");
			http.setHeader(HEADER_VERSION_KEY, HEADER_VERSION_VALUE);

			HttpResponse response = getHttpClient().execute(http);

			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				// The length is taken only for a 200. Otherwise it stays 0, and a missing
				// Content-Length gives -1; in both cases readData reports no progress.
				length = response.getEntity().getContentLength();
				httpResult.setLength(length);
			}
			if (status == HttpStatus.SC_MOVED_PERMANENTLY
					|| status == HttpStatus.SC_MOVED_TEMPORARILY) {
				String redirectUrl = getRedirectUrl(url, response);
				// The redirect target gets its own ran parameter and calls onFinish itself.
				// Returning here skips this call's onFinish, while the finally block still aborts
				// this request.
				return get(redirectUrl, callback);
			}

			httpResult.setStatus(status);

			is = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			// Marking before the two-byte read lets reset hand those same bytes to the gzip or
			// plain reader.
			bis.mark(2);
			// 取前两个字节
			byte[] header = new byte[2];
			int result = bis.read(header);
			// reset输入流到开始位置
			bis.reset();
			// 判断是否是GZIP格式
			int headerData = getShort(header);
			// Gzip 流 的前两个字节是 0x1f8b
			if (result != -1 && headerData == 0x1f8b) {
				is = new GZIPInputStream(bis);
			} else {
				is = bis;
			}

			httpResult.setBytes(readData(is, length, callback));
		} catch (Exception e) {
		} finally {
			// Closing the stream and aborting the request in finally frees the pooled connection,
			// whether or not reading succeeded.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (http != null) {
				http.abort();
			}
		}

		// Runs even after a caught error, passing the partly filled result.
		if (callback != null) {
			callback.onFinish(httpResult);
		}
		return httpResult;
	}

	/**
	 * Reads to the end of the stream and collects every byte. For example, 1024 bytes received of
	 * a 4096-byte length gives progress 25.
	 */
	private static byte[] readData(InputStream is, long length,
			HCallback callback) throws Exception {
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			int size;
			int rec = 0;
			while ((size = is.read(buf)) != -1) {
				rec += size;
				os.write(buf, 0, size);
				os.flush();
				if (callback != null && length > 0) {
					// Multiplying by 100L keeps the product in long, so a body over about 21 MB
					// cannot overflow int arithmetic.
					int progress = (int) (rec * 100L / length);
					callback.onProgress(progress);
				}
			}
			return os.toByteArray();
		} catch (Exception e) {
			// Any read failure is rethrown with "ERROR#" before its message; get and post catch it
			// and leave bytes unset.
			throw new Exception("ERROR#" + e.getMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * For the bytes 0x1f and 0x8b this gives 0x1f00 | 0x8b = 0x1f8b. The mask keeps the negative
	 * byte 0x8b from sign-extending.
	 */
	private static int getShort(byte[] data) {
		return (data[0] << 8) | (data[1] & 0xff);
	}

	/**
	 * With postType null the body is sent as raw UTF-8 bytes, and a null body sends none. The
	 * urlencoded type parses "a=1&b=2" into pairs and encodes them again. Any other postType
	 * leaves the entity null.
	 */
	public static NHttpResult post(String url, String body, String postType,
			HCallback callback) {

		HttpPost http = null;
		NHttpResult httpResult = new NHttpResult();
		InputStream is = null;
		long length = 0;

		try {

			// URL后面添加随机数 以区分不同的请求
			Log.w("xingxing", "http-post   1");
			if (url != null) {
				if (url.indexOf("?") > -1) {
					url = url + "&ran=" + System.currentTimeMillis();
				} else {
					url = url + "?ran=" + System.currentTimeMillis();
				}
			}
			Log.w("xingxing", "http-post   2");
			http = new HttpPost(url);
			// 请求gzip压缩的响应
			http.setHeader("Accept-Encoding", "gzip");
			http.setHeader(HEADER_VERSION_KEY, HEADER_VERSION_VALUE);

			HttpEntity httpEntity = null;
			if (postType == null) {
				byte[] bodys = body != null ? body.getBytes(CHARSET) : ""
						.getBytes();
				httpEntity = new ByteArrayEntity(bodys);
			} else if (POST_TYPE_URLENCODED.equals(postType)) {
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.addAll(URLEncodedUtils.parse(body, Charset.forName(CHARSET)));
				httpEntity = new UrlEncodedFormEntity(postParameters, CHARSET);
			}
			Log.w("xingxing", "http-post   3");
			http.setEntity(httpEntity);

			Log.w("xingxing", "http-post   3-1-1");
			HttpResponse response = getHttpClient().execute(http);
			Log.w("xingxing", "http-post   3-1-2");
			response.getAllHeaders();
			Log.w("xingxing", "http-post   3-1-3");
			int status = response.getStatusLine().getStatusCode();
			Log.w("xingxing", "http-post   3-1-4");
			if (status == HttpStatus.SC_OK) {
				length = response.getEntity().getContentLength();
				httpResult.setLength(length);
			}
			if (status == HttpStatus.SC_MOVED_PERMANENTLY
					|| status == HttpStatus.SC_MOVED_TEMPORARILY) {
				String redirectUrl = getRedirectUrl(url, response);
				// A redirect after a POST is followed with a GET, so the body is not sent again.
				return get(redirectUrl, callback);
			}

			Log.w("xingxing", "http-post   4");
			httpResult.setStatus(status);

			is = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			bis.mark(2);
			// 取前两个字节
			byte[] header = new byte[2];
			int result = bis.read(header);
			// reset输入流到开始位置
			bis.reset();
			// 判断是否是GZIP格式
			int headerData = getShort(header);
			// Gzip 流 的前两个字节是 0x1f8b
			if (result != -1 && headerData == 0x1f8b) {
				is = new GZIPInputStream(bis);
			} else {
				is = bis;
			}
			httpResult.setBytes(readData(is, length, callback));
		} catch (Exception e) {

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (http != null) {
				http.abort();
			}
		}

		if (callback != null) {
			callback.onFinish(httpResult);
		}

		Log.w("xingxing", "http-post   5");
		return httpResult;
	}

	/**
	 * Sends a GET without the ran parameter and aborts it without reading the body. Returns the
	 * Content-Length for a 200, 0 for any other status or a caught error, and -1 when the server
	 * sends no length.
	 */
	public static long getUrlContentLength(String url) {
		HttpGet http = new HttpGet(url);
		long length = 0;
		try {
			// 请求gzip压缩的响应
			http.setHeader("Accept-Encoding", "gzip");
			http.setHeader(HEADER_VERSION_KEY, HEADER_VERSION_VALUE);
			HttpResponse response = getHttpClient().execute(http);
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				length = response.getEntity().getContentLength();
			}
		} catch (Exception e) {

		} finally {
			if (http != null) {
				http.abort();
			}
		}
		return length;
	}

	public static void shutdownHttpClient() {
		// If no client exists, getHttpClient builds one here before it is shut down.
		DefaultHttpClient httpClient = getHttpClient();
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
		// Clearing the field makes the next request build a new client and read the proxy settings
		// again.
		customerHttpClient = null;
	}
}
