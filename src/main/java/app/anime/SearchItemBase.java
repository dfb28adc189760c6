/*
 * Defines the contract shared by parcelable search items. Each item provides a label and a
 * summary, and a showDialog that starts a request and reports its command result together with a
 * WorkList through ResultCallback. buildParams returns null by default, for items that send no
 * form parameters.
 */
package app.anime;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpClient;
import com.ixvano.android.danimestb.command.Command;

public abstract class SearchItemBase implements Parcelable {

    public interface ResultCallback {
        void onResult(Command.CommandResult result, WorkList conts);
    }

    abstract public String getLabel(Context context);
    abstract public String getSummary(FragmentActivity context);
    abstract public void showDialog(FragmentActivity activity, int requestCode, DialogInterface.OnClickListener listener, ResultCallback callback);

    public HttpClient.FormBody buildParams() {
        return null;
    }

}
