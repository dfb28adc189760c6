/*
 * Requests a work list for a search item, adding an optional start offset and mainKeyVisualSize=1
 * to the item's own parameters, with a 15000 timeout. On success the parsed list is passed to
 * succeed. On failure an empty WorkListResponse goes to complete, so callers receive a list object
 * in both cases.
 */
package app.request;

import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.request.JsonRpcRequest;

import app.anime.SearchItemBase;
import app.anime.WorkListResponse;
import app.http.HttpClient;
import app.config.StringResources;

import org.json.JSONException;

public final class KeyVisualRequest extends JsonRpcRequest {
    private final SearchItemBase item;
    /**
     * Boxed from the constructor's int argument, so it is non-null whenever buildRequest reads it.
     */
    private final Integer startIndex;

    public KeyVisualRequest(FragmentActivity containerActivity, SearchItemBase item, int startIndex) {
        super(containerActivity, 0, false);

        this.item = item;

        this.startIndex = startIndex;
    }

    @Override
    protected final void parseResponse2(HttpClient.Response response) throws JSONException {
        if (response.isSuccess()) {
            succeed(response, WorkListResponse.parseWorkList(response));
        } else {
            WorkListResponse workList = new WorkListResponse();
            complete(response, workList);
        }
    }

    @Override
    protected final void buildRequest() {

        HttpClient client = createHeaders();
        client.setTimeout(15000);

        MyApplication.getInstance().getApplicationContext();

        HttpClient.FormBody params = item.buildParams();

        String url = StringResources.getString(2131362036);

        Integer start = startIndex;
        if (start != null) {
            // The offset is sent as a decimal string, for example "20".
            params.add("start", Integer.toString(start.intValue()));
        }
        params.add("mainKeyVisualSize", "1");

        client.executeAsync(new HttpClient.Request2(url, 1, params.toString(), null, true), this);
    }
}
