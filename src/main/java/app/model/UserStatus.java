/*
 * Loads the user's membership status for service 2 from the local user_status table and answers
 * label and membership queries from it.
 */
package app.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimestb.providers.MediaProvider;

import util.AccountActions;

public final class UserStatus {

    /**
     * Indexed directly by status, so status must be 0, 1 or 2 for getLabel to work.
     */
    private static final String[] statusLabels = { "非会員", "会員", "未ログイン" };
    private int status;

    public String getLabel() {
        return statusLabels[status];
    }
    public boolean isMemberOrGuest() {
        // True for every status except 2.
        return status == 1 || status == 0;
    }
    public boolean isMember() {
        return status == 1;
    }
    public static UserStatus load(FragmentActivity activity) {
        UserStatus userStatus = new UserStatus();
        // 2 is the value kept when the table has no row for the service. The method opens its own
        // database and closes it before returning.
        userStatus.status = 2;
        SQLiteDatabase database = new MediaProvider.DatabaseHelper(activity).getReadableDatabase();
        Cursor cursor = database.query("user_status", null,
                "service = ?",
                new String[] { Integer.toString(2) }, null, null, null);
        if (cursor.moveToFirst()) {
            userStatus.status = cursor.getInt(cursor.getColumnIndexOrThrow("user_status"));
        }
        AccountActions.closeQuietly(cursor);
        database.close();
        return userStatus;
    }
}
