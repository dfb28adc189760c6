/*
 * Presents a Cursor as having one extra row after its last real row. A single flag records whether
 * the wrapper stands on that extra row. While the flag is set, the wrapped Cursor stays parked on
 * its own last row, and the position, count and move methods translate between the two numberings.
 * Column metadata, observer, notification, extras and close calls pass straight through, so
 * closing the wrapper closes the wrapped Cursor.
 */
package app.ui.support;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Cursor that wraps another Cursor and reports one virtual row
 * after the last row of the wrapped Cursor.
 */
public final class ContentCursor implements Cursor {

    /**
     * Wrapped Cursor that holds the real rows and all column data; close() closes it.
     */
    private final Cursor delegate;
    /**
     * True while the reported position is the extra row; the delegate then sits on its last real
     * row, and getPosition() adds one to its position.
     */
    private boolean virtualRow;

    /**
     * Creates a wrapper for the given Cursor with appended virtual row.
     */
    public ContentCursor(Cursor delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the underlying delegate Cursor, without the virtual row.
     */
    public Cursor getDelegate() {
        // Moving the returned Cursor changes the position this wrapper reports, because the
        // virtual flag is not reset by such moves.
        return delegate;
    }

    /**
     * Indicates whether the virtual row is currently active.
     */
    public boolean isVirtualRow() {
        return virtualRow;
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        delegate.copyStringToBuffer(columnIndex, buffer);
    }

    /**
     * Does nothing and is not forwarded, so the delegate is left as it was.
     */
    @Override
    public void deactivate() {
        // nop
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return delegate.getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return delegate.getColumnCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return delegate.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        return delegate.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return delegate.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return delegate.getColumnNames();
    }

    @Override
    public int getCount() {
        int count = delegate.getCount();
        // An empty delegate gets no extra row, so 0 stays 0. Three real rows report 4, the fourth
        // being the virtual row at position 3.
        return (count > 0 ? (count + 1) : count);
    }

    @Override
    public double getDouble(int columnIndex) {
        return delegate.getDouble(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        return delegate.getExtras();
    }

    @Override
    public float getFloat(int columnIndex) {
        return delegate.getFloat(columnIndex);
    }

    /**
     * Only getInt and getLong blank the virtual row; the other column getters read the delegate,
     * which stays on its last real row.
     */
    @Override
    public int getInt(int columnIndex) {
        // the virtual row doesn't contain any data!
        if (virtualRow) {
            return 0;
        }

        return delegate.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        // the virtual row doesn't contain any data!
        if (virtualRow) {
            return 0;
        }

        return delegate.getLong(columnIndex);
    }

    @Override
    public Uri getNotificationUri() {
        return delegate.getNotificationUri();
    }

    @Override
    public int getPosition() {
        // translate back to virtual row
        if (virtualRow) {
            // Example: with 3 real rows and the delegate on row 2 with the flag set, position 3 is
            // reported, matching the index moveToPosition uses for the virtual row.
            return (delegate.getPosition() + 1);
        }

        return delegate.getPosition();
    }

    @Override
    public short getShort(int columnIndex) {
        return delegate.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return delegate.getString(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        return delegate.getType(columnIndex);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return delegate.getWantsAllOnMoveCalls();
    }

    @Override
    public boolean isAfterLast() {
        return delegate.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return delegate.isBeforeFirst();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public boolean isFirst() {
        return delegate.isFirst();
    }

    @Override
    public boolean isLast() {
        return delegate.isLast();
    }

    @Override
    public boolean isNull(int columnIndex) {
        return delegate.isNull(columnIndex);
    }

    @Override
    public boolean move(int offset) {
        // Example: on the virtual row of a 3-row cursor, move(-1) asks for position 2 and lands on
        // the last real row.
        final int currentPosition = getPosition();
        // The offset is taken from the reported position, including the virtual row.
        final int requestedPosition = currentPosition + offset;
        return moveToPosition(requestedPosition);
    }

    @Override
    public boolean moveToFirst() {
        // Moving to the first row always leaves the virtual row; with an empty delegate the result
        // is false.
        virtualRow = false;
        return delegate.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        // The last reported row is the virtual one, so the flag is set and the delegate is parked
        // on its last real row; the delegate's result is returned, which is false when it has no
        // rows.
        virtualRow = true;
        return delegate.moveToLast();
    }

    @Override
    public boolean moveToNext() {
        // Stepping past the last real row only sets the flag; the delegate does not move and the
        // call reports success.
        if (!virtualRow && delegate.isLast()) {
            virtualRow = true;
            return true;
        }

        // From the virtual row the delegate moves beyond its last row, so the result is false and
        // the cursor ends after the last row.
        virtualRow = false;
        return delegate.moveToNext();
    }

    @Override
    public boolean moveToPosition(int position) {
        // Position numbering counts the virtual row: with 3 real rows, positions 0 to 2 are real
        // and 3 is the virtual row.
        try {
            // the virtual element is one position after the last one
            // of the real underlying cursor
            if (position == delegate.getCount()) {
                delegate.moveToLast();
                virtualRow = true;
                return true;
            }

            // move real cursor
            virtualRow = false;
            // Every other position, including out-of-range ones, is decided by the delegate.
            return delegate.moveToPosition(position);
        } catch(IllegalStateException ex) {
            // something went wrong with the real cursor
            delegate.getCount();
            // A failure in the delegate becomes a false result instead of an exception.
            return false;
        }
    }

    @Override
    public boolean moveToPrevious() {
        boolean result;

        // Leaving the virtual row needs no delegate move, because the delegate already stands on
        // the last real row, so this step always succeeds.
        if (virtualRow) {
            result = true;
        } else {
            // forward internal move
            result = delegate.moveToPrevious();
        }

        virtualRow = false;
        return result;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        delegate.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        delegate.registerDataSetObserver(observer);
    }

    /**
     * Returns false without touching the delegate, so its rows are not reloaded.
     */
    @Override
    public boolean requery() {
        // requery is not supported
        return (false);
    }

    @Override
    public Bundle respond(Bundle extras) {
        return delegate.respond(extras);
    }

    @Override
    public void setExtras(Bundle extras) {
        // Cursor.setExtras exists only from API 23 on; on earlier versions the extras are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            delegate.setExtras(extras);
        }
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        delegate.setNotificationUri(cr, notifyUri);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        delegate.unregisterContentObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        delegate.unregisterDataSetObserver(observer);
    }

}
