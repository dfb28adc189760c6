/*
 * Chooses one DataSource implementation from the URI scheme given to the constructor and builds a
 * new instance of it on every createDataSource call. Schemes starting with "udp" or "rtp" get the
 * buffered UDP or RTP sources. Anything else, including a URI without a scheme, gets an HTTP
 * source built from the stored user agent, timeouts and listener.
 */
package ini.dcm.mediaplayer.ibis.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public class IbisDataSourceFactory implements DataSource.Factory {

    enum DataSourceType {
        Default,
        UDP,
        RTP
    }

    int connectTimeoutMillis;
    int readTimeoutMillis;
    DataSourceType sourceType;

    final TransferListener listener;
    final String userAgent;

    /**
     * The timeouts are used only by the HTTP source; the three-argument constructor leaves both at
     * 0.
     */
    public IbisDataSourceFactory(
            String userAgent,
            Uri uri,
            TransferListener listener,
            int connectTimeoutMillis,
            int readTimeoutMillis) {
        this(userAgent, uri, listener);
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    public IbisDataSourceFactory(
            String userAgent,
            Uri uri,
            TransferListener listener) {
        this.listener = listener;
        this.userAgent = userAgent;
        this.sourceType = DataSourceType.Default;
        String uriScheme = uri.getScheme();
        if (uriScheme == null) return;
        // A case-sensitive prefix test, so "UDP" falls through to Default.
        if (uriScheme.startsWith("udp"))
            sourceType = DataSourceType.UDP;
        else if (uriScheme.startsWith("rtp"))
            sourceType = DataSourceType.RTP;
    }

    @Override
    public DataSource createDataSource() {
        switch (sourceType) {
            // The datagram sources use their own default buffer size and timeout and ignore
            // userAgent and both timeouts.
            case UDP:
                return new BufferedUdpDataSource(listener);
            case RTP:
                return new BufferedRtpDataSource(listener);
            default:
                return new DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(connectTimeoutMillis)
                    .setReadTimeoutMs(readTimeoutMillis)
                    .setUserAgent(userAgent)
                    .setTransferListener(listener)
                    .createDataSource();
        }
    }
}
