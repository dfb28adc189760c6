/*
 * Downloads a zip archive of search-index TSV files and loads its entries into the local search
 * tables. buildRequest starts an asynchronous HTTP call to a URL from string resources.
 * parseResponse sends a failed response straight to complete and hands a successful one to
 * IndexImportTask. That task reads the archive off the main thread and passes each entry whose
 * name starts with the key prefix to the first indexer whose file-name pattern matches. After a
 * full import it notifies observers of both contract URIs, and onPostExecute reports the result to
 * the command.
 */
package app.request;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.command.request.Request;

import util.AccountActions;
import app.anime.SearchCodes;
import app.http.HttpClient;
import app.provider.ContentsContract;
import app.provider.PersonsContract;
import app.config.StringResources;
import app.search.index.SearchContentsIndexer;
import app.search.index.SearchPersonsIndexer;
import app.search.index.TsvIndexer;
import app.ui.support.AsyncBackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class IndexDownloadRequest extends Request {
    /**
     * Entries whose names do not start with this prefix are skipped without import.
     */
    private static final String zipEntryPrefix = SearchCodes.findDefaultKey();
    private static final long cacheDuration;

    static {
        // One hour is 3,600,000 milliseconds.
        cacheDuration = TimeUnit.HOURS.toMillis(1);
    }
    public IndexDownloadRequest(MyApplication containerActivity) {
        super(containerActivity, 2);

        // Registers the one-hour duration with the base request's cache settings.
        setCacheInfo(6, cacheDuration);
    }

    @Override
    protected final void buildRequest() {
        HttpClient b = createHeaders();
        b.setTimeout(60000);

        MyApplication.getInstance().getApplicationContext();

        String url = StringResources.getString(2131362038);

        b.executeAsync(new HttpClient.Request2(url, 1, null, null, false), this);
    }

    @Override
    protected final void parseResponse(HttpClient.Response response) {
        if (response.isSuccess()) {
            // The command is not finished here; onPostExecute finishes it once the import ends.
            new IndexImportTask(this, response).execute(new Void[0]);
        } else {
            complete(response);
        }
    }

    public static final class IndexImportTask extends AsyncBackgroundTask {

        private final Command command;
        private final HttpClient.Response response;
        /**
         * Each task builds fresh indexers, so each table is cleared on the first matching entry of
         * this archive only, and later entries for the same table are appended to it.
         */
        private final ArrayList indexers;

        IndexImportTask(Command command, HttpClient.Response response) {
            indexers = new ArrayList();

            this.command = command;
            this.response = response;

            indexers.add(new SearchContentsIndexer(MyApplication.getInstance().getApplicationContext()));
            indexers.add(new SearchPersonsIndexer(MyApplication.getInstance().getApplicationContext()));
        }

        /**
         * Returns the first match in list order, contents before persons. The
         * UnsupportedOperationException for an unmatched name is caught in doInBackground and
         * aborts the remaining entries.
         */
        private TsvIndexer findIndexer(String zipName) {
            for (TsvIndexer indexer : (ArrayList<TsvIndexer>) indexers) {
                if (indexer.matchesFileName(zipName)) {
                    return indexer;
                }
            }
            throw new UnsupportedOperationException("unsupported tsv file name : ".concat(zipName));
        }

        private void importZip(byte[] zipByteArray) throws IOException {
            ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zipByteArray));
            try {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    String zipName = entry.getName();
                    if (zipName.startsWith(zipEntryPrefix)) {
                        entry.toString();

                        TsvIndexer indexer = findIndexer(entry.getName());
                        // The indexer reads straight from zipIn, which ends at the end of the
                        // current entry, so it consumes only this file's data.
                        indexer.importStream(zipIn, zipName);
                    }
                    // Skips any unread bytes so that getNextEntry starts at the next entry's
                    // header.
                    zipIn.closeEntry();
                }

                // Reached only when every entry imported without throwing, so observers are not
                // notified after a failed import.
                MyApplication.getInstance().getApplicationContext().getContentResolver().notifyChange(ContentsContract.CONTENT_URI, null);
                MyApplication.getInstance().getApplicationContext().getContentResolver().notifyChange(PersonsContract.CONTENT_URI, null);
            } finally {
                // Runs on success and on failure, so the archive stream is always released.
                AccountActions.closeQuietly(zipIn);
            }
        }

        @Override
        protected final Object doInBackground(Object[] prm) {
            Void[] param = (Void[]) prm;

            boolean taskResult;
            try {
                importZip(response.getBody());
                taskResult = true;
            } catch (Exception e) {
                taskResult = false;
            }
            return taskResult;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground.
            boolean taskResult = (boolean) result;

            if (taskResult) {
                // A successful import calls succeed. A failed one calls complete with the same
                // response, so the HTTP success alone does not mark the command as succeeded.
                command.succeed(response);
            } else {
                command.complete(response);
            }
        }
    }
}
