/*
 * Printer search contract: startSearch delivers each found printer to the callback, then a
 * completion result code.
 */
package welraria;

public interface SearchPrinter {
    int startSearch(Callback callback);

    int stopSearch();


    interface Callback {

        int RESULT_OK = 0;

        int RESULT_CANCELED = 1;

        int RESULT_ERROR = 2;

        void onSearchResult(Printer printer);

        void onSearchComplete(int result);
    }
}
