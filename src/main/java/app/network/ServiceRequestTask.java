/*
 * Sends a batch of HTTP requests described by string maps and turns each outcome into an integer
 * result code with the server's key/value reply. shouldSend runs first for each request and stores
 * it in currentParams, along with its 1-based index, the batch size and a timestamp; handleError,
 * parseResponse and handleResult all read that shared state, so it must be called before them.
 * Failures are split into network down, timeout and invalid URL by checking whether the device has
 * an active Wi-Fi, cellular or Ethernet transport. Results go either to a DownloadCallback that
 * aggregates the whole batch or to an EventListener that gets one event per request.
 */
package app.network;

import app.logging.Logger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import app.model2.DownloadCallback;
import app.model2.ServiceStatus;

public final class ServiceRequestTask extends HttpPostThread {
	/**
	 * Result codes carried as decimal strings under the "result" key; handleResult parses them
	 * back to int.
	 */
	private static final int ERROR_INVALID_URL = 4;
	private static final int ERROR_MMS = 3;
	private static final int ERROR_NETWORK = 2;
	
	/**
	 * 送信成功
	 */
	private static final int SUCCESS = 1;
	
	/**
	 * When non-null, results are aggregated across the batch; otherwise each result goes to
	 * resultListener.
	 */
	private DownloadCallback callback;
	private HashMap<String, String> currentParams;
	/**
	 * 1-based position of the current request in the batch, so it equals itemCount on the last
	 * one.
	 */
	private int currentIndex;
	private HashMap<String, String> params; // 送信用の値
	private ArrayList<HashMap<String, String>> paramList; // 送信用の値
	private int itemCount; // リクエスト対象の数
	/**
	 * Service ids already answered with multiDeviceState 0; later requests with the same id are
	 * skipped.
	 */
	private ArrayList<String> serviceIds;
	/**
	 * Keeps the first non-success code seen in the batch and is reported once the last item
	 * finishes.
	 */
	private int resultCode = SUCCESS; // 送信結果
	private EventListener resultListener;
	private ConnectivityManager connectivityManager; // 通信状態を判定するための変数

	private long requestTime = -1; // サーバとの通信時刻

	public ServiceRequestTask(final Context context, final EventListener listener, Object... param) {
		serviceIds = new ArrayList<>();
		currentParams = null;
		requestTime = -1;
		callback = null;

		resultListener = listener;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); // 通信状態を判定に使用するオブジェクト

		// param must hold at least two elements, a String map then a list of maps; otherwise these
		// unchecked casts throw.
		params = (HashMap<String, String>) param[0];
		paramList = (ArrayList<HashMap<String, String>>) param[1];
	}

	@Override
	protected final HashMap handleError(String e, IOException t) {
		HashMap<String, String> r = new HashMap<>();
		// Matches on the exception's simple class name; a null name would throw
		// NullPointerException from the string switch.
		switch (e) {
			case "IOException":
				// 入力または出力の例外で発生
				Logger.error("d", "can not connect to url", t);
				// With no active network, getActiveNetwork or getActiveNetworkInfo returns null;
				// the NullPointerException this causes is caught and reported as ERROR_NETWORK.
				try {
					// API 23 and later query NetworkCapabilities; older releases fall back to
					// NetworkInfo. A usable transport means the device was online, so an I/O
					// failure is blamed on the URL rather than the network.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// @formatter:off
						NetworkCapabilities nc = connectivityManager
							.getNetworkCapabilities(
								connectivityManager.getActiveNetwork()
							);



						// @formatter:on

						if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
							nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
							nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
							// インターネット接続 OK
							r.put("result", String.valueOf(ERROR_INVALID_URL));
						} else {
							// インターネット接続 NG
							r.put("result", String.valueOf(ERROR_NETWORK));
						}
					} else {
						// @formatter:off
						if (connectivityManager
							.getActiveNetworkInfo()
							.isConnected()
						)
							// @formatter:on
							r.put("result", String.valueOf(ERROR_INVALID_URL));
						else r.put("result", String.valueOf(ERROR_NETWORK));
					}
				} catch (NullPointerException ee) {
					Logger.error("d", "active network is none", t);
					r.put("result", String.valueOf(ERROR_NETWORK));
				}
				// Relies on shouldSend having set currentParams for this request.
				r.put("number", currentParams.get("number"));
				break;
			case "SocketTimeoutException":
				// コネクションかレスポンスタイムアウト
				Logger.error("d", "connect timeout", t);
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// @formatter:off
						NetworkCapabilities nc = connectivityManager
							.getNetworkCapabilities(
								connectivityManager.getActiveNetwork()
							);
						// @formatter:on
						if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
							nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
							nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
							// インターネット接続 OK
							r.put("result", String.valueOf(ERROR_MMS));
						} else {
							// インターネット接続 NG
							r.put("result", String.valueOf(ERROR_NETWORK));
						}
					} else {
						// @formatter:off
						if (connectivityManager
							.getActiveNetworkInfo()
							.isConnected()
						)
							// @formatter:on
							r.put("result", String.valueOf(ERROR_MMS));
						else r.put("result", String.valueOf(ERROR_NETWORK));
					}
				} catch (NullPointerException ee) {
					Logger.error("d", "active network is none", t);
					r.put("result", String.valueOf(ERROR_NETWORK));
				}
				r.put("number", currentParams.get("number"));
				break;
			case "MalformedURLException":
				Logger.error("d", "invalid url", t);
				r.put("result", String.valueOf(ERROR_INVALID_URL));
				r.put("number", currentParams.get("number"));
				break;
			// Leaves the map empty, with neither "result" nor "number".
			default:
				Logger.error("d", "unknown error", t);
				break;
		}
		return r;
	}

	@Override
	protected final HashMap<String, String> parseResponse(final HttpURLConnection conn) {
		HashMap<String, String> r = new HashMap<>();
		try {
			// レスポンスを構築
			StringBuilder builder = new StringBuilder();
			// InputStreamから結果メッセージを取得
			BufferedReader reader = null;
			try {
				// Error responses (400 and up) are read from the error stream so their body is
				// still parsed; that stream can be null, hence the check below.
				final InputStream in = (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
					? conn.getErrorStream() : conn.getInputStream();
				if (in != null) {
					reader = new BufferedReader(
						new InputStreamReader(in,
											  "UTF-8")
					);
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine strips line terminators, so a body of "a=1" and "b=2" on two
						// lines becomes "a=1b=2".
						builder.append(line);
					}
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
			// Any "result" key sent by the server is overwritten by the status mapping below.
			r = parseQueryString(builder.toString());
			// Maps status to a code: 200 gives 1, 408 gives 3, 504 gives 2, and every other
			// status, such as 404 or 500, gives 4.
			switch (conn.getResponseCode()) {
				// サーバへの接続が成功した
				case HttpURLConnection.HTTP_OK:
					r.put("result", String.valueOf(SUCCESS));
					break;
				// サーバへの接続がタイムアウトした
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					r.put("result", String.valueOf(ERROR_MMS));
					break;
				// ゲートウェイのタイムアウト
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					r.put("result", String.valueOf(ERROR_NETWORK));
					break;
				default:
					r.put("result", String.valueOf(ERROR_INVALID_URL));
					break;
			}
		} catch (SocketTimeoutException e) {
			// IOException よりも先にキャッチすること
			Logger.error("d", "timeout error", e);

			// A timeout while reading counts as a server timeout (3) if the device still has a
			// transport, else as a network error (2).
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// @formatter:off
					NetworkCapabilities nc = connectivityManager
						.getNetworkCapabilities(
							connectivityManager.getActiveNetwork()
						);
					// @formatter:on
					if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
						nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
						nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
						// インターネット接続 OK
						r.put("result", String.valueOf(ERROR_MMS));
					} else {
						// インターネット接続 NG
						r.put("result", String.valueOf(ERROR_NETWORK));
					}
				} else {
					// @formatter:off
					if (connectivityManager
						.getActiveNetworkInfo()
						.isConnected()
					)
						// @formatter:on
						r.put("result", String.valueOf(ERROR_MMS));
					else r.put("result", String.valueOf(ERROR_NETWORK));
				}
			} catch (NullPointerException ee) {
				Logger.error("d", "active network is none", e);
				r.put("result", String.valueOf(ERROR_NETWORK));
			}
		} catch (IOException e) {
			Logger.error("d", "connection error", e);

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// @formatter:off
					NetworkCapabilities nc = connectivityManager
						.getNetworkCapabilities(
							connectivityManager.getActiveNetwork()
						);
					// @formatter:on
					if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
						nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
						nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
						// インターネット接続 OK
						r.put("result", String.valueOf(ERROR_INVALID_URL));
					} else {
						// インターネット接続 NG
						r.put("result", String.valueOf(ERROR_NETWORK));
					}
				} else {
					// @formatter:off
					if (connectivityManager
						.getActiveNetworkInfo()
						.isConnected()
					)
						// @formatter:on
						r.put("result", String.valueOf(ERROR_INVALID_URL));
					else r.put("result", String.valueOf(ERROR_NETWORK));
				}
			} catch (NullPointerException ee) {
				Logger.error("d", "active network is none", e);
				r.put("result", String.valueOf(ERROR_NETWORK));
			}
		}

		// Added on every path, including the exception ones, and replaces any "number" from the
		// response body.
		r.put("number", currentParams.get("number"));
		return r;
	}

	private static HashMap parseQueryString(final String responseMessage) {
		// レスポンスメッセージのエンコードを解析
		Logger.debug("d", "responseMessage: " + responseMessage);
		// Prefixing "?" makes the whole body the URI's query; a body with characters a URI
		// rejects, such as a space, yields an empty map.
		URI reponseUri;
		try {
			// レスポンスメッセージをURIオブジェクトに変換
			reponseUri = new URI("?" + responseMessage);
		} catch (URISyntaxException e) {
			Logger.error("d", "analyze error", e);
			return new HashMap();
		}
		final String query = reponseUri.getRawQuery();

		// クエリーを解析してパラメーターを取り出す
		final HashMap entries = new HashMap<>();
		if (query != null) {
			Logger.debug("d", "uri query: " + query);
			if (!query.isEmpty()) {
				for (String s : query.split("&")) {
					// Limit -1 keeps trailing empty strings, so "k=" splits into "k" and "" and is
					// stored with an empty value.
					final String[] frt = s.split("=", -1);
					// Only exact key=value pairs are kept; "flag" or "a=b=c" is dropped. A
					// repeated key keeps its last value.
					if (frt.length == 2) {
						try {
							entries.put(
								(frt[0] != null) ? URLDecoder.decode(frt[0], "UTF-8") : "",
								(frt[1] != null) ? URLDecoder.decode(frt[1], "UTF-8") : ""
							);
						} catch (UnsupportedEncodingException e) {
							// UTF-8 is a charset every Java platform must support, so this is not
							// expected to run.
							throw new RuntimeException(e);
						}
					}
				}
			}
		}
		return entries;
	}

	@Override
	protected final HashMap<String, String> getParams() {
		return params;
	}

	@Override
	protected final ArrayList<HashMap<String, String>> getRequests() {
		return paramList;
	}

	@Override
	protected final String getUrl(final HashMap<String, String> p) {
		// Removes the URL entry from the request map itself, so a second call on the same map
		// returns null.
		final String info_url = p.get("resume_info_url");
		p.remove("resume_info_url");
		return info_url;
	}

	@Override
	protected final void prepare() {
	}

	@Override
	protected final void handleResult(final HashMap result) {
		final int logLevel = Logger.level;
		final ServiceStatus ss = new ServiceStatus();
		final String type = (String) result.get("type");
		final String version = (String) result.get("version");
		try {
			// Each field is set only if present; a malformed value stops parsing at that field but
			// keeps the fields already set.
			if (result.containsKey("status"))
				ss.status = Integer.parseInt((String) result.get("status"));
			if (result.containsKey("multidevice_state"))
				ss.multiDeviceState = Integer.parseInt((String) result.get("multidevice_state"));
			if (result.containsKey("play_flag"))
				ss.playbackAvailable = Integer.parseInt((String) result.get("play_flag"));
			if (result.containsKey("quit_send_flag"))
				ss.quitSendFlag = Integer.parseInt((String) result.get("quit_send_flag"));
		} catch (final NumberFormatException e) {
			Logger.error("j", "parameter expected int but server response parameter is invalid int", e);
		}

		final int result_code = Integer.parseInt((String) result.get("result"));

		if (callback != null) {
			// Only the first failure is kept; later codes, success or not, leave it unchanged.
			if (result_code != SUCCESS && resultCode == SUCCESS) resultCode = result_code;
			// Remembers this service so shouldSend skips later requests for it.
			if (ss.multiDeviceState == 0)
				serviceIds.add(currentParams.get("service_id"));
			final int num = Integer.parseInt((String) result.get("number"));
			callback.downloadStarted(num);
			// The final download call fires only for the last item, with the aggregated code
			// rather than this request's code.
			if (currentIndex == itemCount) {
				callback.download(num, resultCode);
			}
		} else if (resultListener != null) {
			final String info_type = currentParams.get("info_type");
			final String play_content_type = currentParams.get("play_content_type");
			// Per-request path: reports this request's own code, its info_type and the time taken
			// in shouldSend.
			resultListener.onEvent(result_code, ss, info_type, requestTime);
		}
	}

	@Override
	// @formatter:off
	protected final Boolean shouldSend(
		final ArrayList<HashMap<String, String>> requests,
		final HashMap<String, String>            request
	) {
		// @formatter:on
		itemCount = requests.size();
		// Stored for the later handlers, which read "number", "service_id" and "info_type" from
		// it.
		currentParams = request;
		// indexOf uses map equality, so of two equal request maps both get the first one's
		// position.
		currentIndex = requests.indexOf(currentParams) + 1;

		// システムの通信時刻取得
		requestTime = Logger.currentTime();

		// 同じサービス番号ならスキップ
		if (serviceIds.contains(currentParams.get("service_id"))) {
			// A skipped last item still completes the batch, reporting success with its own index,
			// and returns null instead of false.
			if (currentIndex == itemCount) {
				callback.download(currentIndex, SUCCESS);
				return null;
			} else return false;
		}
		return true;
	}
}
