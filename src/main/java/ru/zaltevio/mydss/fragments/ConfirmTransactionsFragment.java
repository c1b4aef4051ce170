/*
 * Processes pending PayControl SDK transactions one key at a time and one transaction at a time.
 * Control runs getKeys or getKeyForDeepLink, then getKey, checkHandle, getTransactionList and
 * confirmTransactions, and then opens a child screen for each transaction. Child screens report
 * back through confirmSuccess, declineSuccess, errorConfirm, errorDecline, nextKey and
 * enterPassword. The fields keys and currentTransactions act as queues that are always taken from
 * index 0, with counters kept alongside for the toolbar titles. In deep-link mode the keys are
 * limited to one user, the link may supply the transaction ids, and a result is sent when the view
 * is destroyed.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.PayControl;
import com.safetech.paycontrol.sdk.Transaction;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCISError;
import com.safetech.paycontrol.sdk.utils.PCISListTransactionsCallback;
import com.safetech.paycontrol.sdk.utils.PCISSimpleCallback;
import com.safetech.paycontrol.sdk.utils.PCISTransactionDataCallback;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.push.PayControlMessagingService;
import ru.zaltevio.mydss.push.PushItem;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.DeepLink;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;

public class ConfirmTransactionsFragment extends
        CPFragment {
    /**
     * Key whose transactions are being processed. getKey sets it through importFromStorage, and
     * checkHandle, the server calls and the push-count updates read it. After reset it is null, so
     * checkHandle does nothing until getKey runs again.
     */
    private PCKey currentkey;
    private Transaction currentTransaction;
    /**
     * count_keys and count_transactions hold the queue sizes at load time, so "total minus
     * remaining" gives the position of the item just removed. For example, with 3 keys, after the
     * first removal 3 - 2 = 1 gives "1 of 3". count_transaction_confirmed adds up the number of
     * transaction ids fetched across all keys. It is not the number actually confirmed. getKey
     * uses it to pick the final message and the deep-link result.
     */
    private int count_keys, count_transactions, count_transaction_confirmed;
    /**
     * Holds only keys with a non-empty interaction URL. getKey removes the head, and the list is
     * rebuilt on every listing.
     */
    private ArrayList<KeyInfo> keys = new ArrayList<>();
    /**
     * Transaction ids for currentkey. confirmTransactions removes the head, and nextKey clears the
     * list to skip the rest.
     */
    private ArrayList<String> currentTransactions = new ArrayList<>();
    /**
     * doConfirm and doDecline set this before sending a code. Success handlers, error handlers,
     * the Offline branches and onDestroyView clear it. The 5-second runnable opens the code screen
     * only if the flag is still set when it runs.
     */
    private boolean isOpenViewCode;
    /**
     * Time the code was sent, in milliseconds. The fallback runnable subtracts the elapsed time
     * from the key's code lifetime.
     */
    private long startConfirmTime;

    /**
     * Метод устанавливает текущую тему из списка всех тем.<br>
     * Если параметр null, то выставляется дефолтная тема<br>
     *
     * @param systemId systemId нужной темы
     */
    public void loadTheme(final String systemId) {
        // A theme failure is only printed, so key processing continues whichever theme is shown.
        try {
            // Устанавливаем текущую тему
            getThemeHelper().setCurrentThemeId(systemId);
            // The id is stored at once and the theme is applied 300 ms later on the activity
            // handler, so the runnable sees the id already set. A null id selects the default
            // theme instead.
            getMainActivity().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (systemId == null)
                            applyDefaultTheme();
                        else
                            applyTheme();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initInterface(View root, Bundle savedInstanceState) {
        // A deep link in INIT is consumed once: moving it to STARTED keeps a recreated view from
        // starting it again. getTransactionList later moves it to FINISHED. If the link names an
        // existing user, only that user's keys are loaded. Otherwise the normal path runs, with
        // error screens enabled.
        DeepLink deepLink = getMainActivity().getSharedSystem().getDeepLink();
        if (deepLink != null && deepLink.getInit() == DeepLink.State.INIT) {
            getMainActivity().getSharedSystem().getDeepLink().setInit(DeepLink.State.STARTED);
            if (deepLink.isUserExist()) {
                getKeyForDeepLink(deepLink.getUser_id());
            } else {
                getKeys(true, true);
            }
        } else {
            getKeys(true, true);
        }
        // Pending transactions are handled on this screen, so the notifications are cleared on
        // entry.
        PayControlMessagingService.hideAllNotifications(getContext());
    }

    /**
     * Same filtering as getKeys, plus a case-insensitive match on the deep link's user id. There
     * is no push reconciliation and no error screen here. An empty match still calls getKey, which
     * then shows the final message and sets the deep-link result.
     */
    private void getKeyForDeepLink(final String userId) {
        MainActivity.getActivity().getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {
                // The list is cleared before refilling, so repeated listings do not duplicate
                // keys.
                keys.clear();
                for (KeyInfo keyInfo : keysInfo) {
                    if (keyInfo.getInteractionExternalURL() != null
                            && !keyInfo.getInteractionExternalURL().isEmpty() && keyInfo.getUserId().equalsIgnoreCase(userId)) {
                        keys.add(keyInfo);
                    }
                }
                count_keys = keys.size();
                LogSystem.e(getLogTag(), "==== getKeys()::count_keys = " + count_keys);
                getKey();
            }

            @Override
            public void error(PCError error) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        // A closed screen has no pending result, so a 5-second fallback does not open the code.
        isOpenViewCode = false;
        // If no result was set earlier, it is derived from the count of completed operations. A
        // count above 0 gives processed_partially; zero gives user_canceled. The result is then
        // sent.
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            if (MainActivity.getActivity().getSharedSystem().getDeepLink().getResult() == null) {
                MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(MainActivity.getActivity().getSharedSystem().getDeepLink().getCount() > 0 ? DeepLink.Result.processed_partially : DeepLink.Result.user_canceled);
            }
            MainActivity.getActivity().getSharedSystem().getDeepLink().sendResult();
        }
        // Clearing the link makes the next initInterface take the normal path over all keys.
        MainActivity.getActivity().getSharedSystem().setDeepLink(null);
        super.onDestroyView();
    }

    /**
     * Removes any child screen, clears the queues and counters through reset, then lists the keys
     * again and starts processing.
     */
    public void startOver() {
        popFragment();
        reset();
        getKeys(true, true);
    }

    /**
     * The toolbar follows the open child screen. A password screen shows the key counter, error
     * and code screens hide the toolbar and its shadow, and the transaction screen shows the
     * operation counter.
     */
    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().backgroundColorToolbar(this);
        if (FragmentSystem.getEnterPwdFragment() != null) {
            getMainActivity().setTitle(String.format(getMainActivity().getString(R.string.txt_keys), count_keys - keys.size(), count_keys));
        } else if (FragmentSystem.getViewErrorFragment() != null || FragmentSystem.getViewCodeFragment() != null) {
            getMainActivity().showToolbarShadow(View.INVISIBLE);
            getMainActivity().visibilityToolbar(View.INVISIBLE);
        } else if (FragmentSystem.getViewTransactionFragment() != null) {
            getMainActivity().setTitle(String.format(getMainActivity().getString(R.string.txt_operations), count_transactions - currentTransactions.size(), count_transactions));
        }
    }

    @Override
    protected void click(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void orientationChanged() {
    }

    @Override
    protected void pause() {
    }

    /**
     * Pops only when one of the four child screens is registered, so calling it with no child open
     * does nothing. Callers pop before opening a new child so children replace each other instead
     * of stacking.
     */
    private void popFragment() {
        if (FragmentSystem.getViewCodeFragment() != null || FragmentSystem.getViewEnterPwdFragment() != null || FragmentSystem.getViewErrorFragment() != null || FragmentSystem.getViewTransactionFragment() != null) {
            FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        }
    }

    /**
     * Pops the current child, then opens the error screen 250 ms later. It opens only if the
     * registered instance of this fragment is still added, active and has a view, so errors raised
     * while the screen is closing are dropped. currentkey is read when the runnable runs, so a
     * reset in between passes null.
     */
    public void openError(ViewErrorFragment.ErrorType type, String error, String description) {
        LogSystem.e(getLogTag(), "openError::error = " + error);
        popFragment();
        MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.getActivity() != null && FragmentSystem.getConfirmTransactionsFragment() != null && FragmentSystem.getConfirmTransactionsFragment().isAdded() && FragmentSystem.getConfirmTransactionsFragment().isActive() && FragmentSystem.getConfirmTransactionsFragment().getView() != null) {
                    LogSystem.e(getLogTag(), "openError::openViewErrorFragment");
                    FragmentSystem.openViewErrorFragment(type, error, description, currentkey, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                }
            }
        }, 250);
    }

    /**
     * withGetKey starts processing after the listing. withError shows the "no keys" info screen on
     * an empty result or a listing error. initInterface and startOver pass (true, true), getKey
     * passes (true, false), and the success handlers pass (false, false) only to refresh the push
     * list.
     */
    private void getKeys(final boolean withGetKey, boolean withError) {
        try {
            LogSystem.e(getLogTag(), "==== getKeys()");
            MainActivity.getActivity().getPayControl().listKeys(new PCListKeysCallback() {
                @Override
                public void success(KeyInfo[] keysInfo) {
                    try {
                        // An empty listing and a listing with no key having an interaction URL
                        // show the same message. In both cases the previous contents of keys are
                        // kept.
                        if (keysInfo.length == 0) {
                            if (withError)
                                openError(ViewErrorFragment.ErrorType.Info, getMainActivity().getString(R.string.txt_confirm_transactions_keys_empty), null);
                        } else {
                            keys.clear();
                            for (KeyInfo keyInfo : keysInfo) {
                                if (keyInfo.getInteractionExternalURL() != null
                                        && !keyInfo.getInteractionExternalURL().isEmpty()) {
                                    keys.add(keyInfo);
                                }
                            }
                            if (keys.size() == 0) {
                                if (withError)
                                    openError(ViewErrorFragment.ErrorType.Info, getMainActivity().getString(R.string.txt_confirm_transactions_keys_empty), null);
                            } else {
                                // Push mode reconciles both lists by case-insensitive user id.
                                // Keys without a push item are dropped, then push items without a
                                // remaining key are dropped and saved. Example: keys for A and B
                                // with push items for B and C leave keys [B] and push items [B].
                                if (getMainActivity().getSharedSystem().isPush()) {
                                    // Removing through the iterator avoids a
                                    // ConcurrentModificationException while the list is being
                                    // walked.
                                    for (Iterator<KeyInfo> iterator = keys.iterator(); iterator.hasNext(); ) {
                                        KeyInfo keyInfo = iterator.next();
                                        boolean isExist = false;
                                        for (PushItem p : getMainActivity().getSharedSystem().getPush_ids()) {
                                            if (p.getUserId().equalsIgnoreCase(keyInfo.getUserId())) {
                                                isExist = true;
                                                break;
                                            }
                                        }
                                        if (!isExist)
                                            iterator.remove();
                                    }
                                    // This pass checks against keys after the first pass has
                                    // filtered them.
                                    for (Iterator<PushItem> iterator = getMainActivity().getSharedSystem().getPush_ids().iterator(); iterator.hasNext(); ) {
                                        PushItem p = iterator.next();
                                        boolean isExist = false;
                                        for (KeyInfo keyInfo : keys) {
                                            if (p.getUserId().equalsIgnoreCase(keyInfo.getUserId())) {
                                                isExist = true;
                                                break;
                                            }
                                        }
                                        if (!isExist)
                                            iterator.remove();
                                    }
                                    getMainActivity().getSharedSystem().savePush();
                                }
                                // Counted after filtering so the title counter matches the keys
                                // that will actually be processed.
                                count_keys = keys.size();
                                LogSystem.e(getLogTag(), "==== getKeys()::count_keys = " + count_keys);
                                if (withGetKey)
                                    getKey();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(PCError error) {
                    if (withError)
                        openError(ViewErrorFragment.ErrorType.Info, getMainActivity().getString(R.string.txt_confirm_transactions_keys_empty), null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the "all closed" info screen, then clears all processing state. The lists are
     * replaced with new instances, not cleared.
     */
    public void reset() {
        openError(ViewErrorFragment.ErrorType.Info, getMainActivity().getString(R.string.txt_all_transactions_close), null);
        keys = new ArrayList<>();
        currentTransactions = new ArrayList<>();
        count_transactions = 0;
        count_transaction_confirmed = 0;
        count_keys = 0;
        currentkey = null;
        currentTransaction = null;
    }

    /**
     * When the queue is empty, the default theme is restored for an empty or multi-key theme
     * helper. In push mode without a deep link, keys are listed again. If the queue is still
     * empty, the final message is shown: all confirmed if any ids were fetched, otherwise no
     * transactions. The deep-link result is success only when its count equals the fetched total.
     * For example, 2 done of 3 fetched gives processed_partially.
     */
    public void getKey() {
        if (keys.isEmpty()) {
            if (getThemeHelper().isEmpty() || getThemeHelper().isMultipleKeys()) {
                loadTheme(null);
            }
            if (getMainActivity().getSharedSystem().isPush() && MainActivity.getActivity().getSharedSystem().getDeepLink() == null) {
                getKeys(true, false);
            }
            if (keys.isEmpty()) {
                openError(ViewErrorFragment.ErrorType.Info, count_transaction_confirmed > 0 ? getMainActivity().getString(R.string.msg_all_transactions_confirm) : getMainActivity().getString(R.string.msg_no_transactions), null);
                if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null)
                    MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(count_transaction_confirmed == MainActivity.getActivity().getSharedSystem().getDeepLink().getCount() ? DeepLink.Result.success : DeepLink.Result.processed_partially);
                MainActivity.getActivity().updatePushBadge(false);
            }
        } else {
            // Takes the next key, applies its theme, imports it from storage, updates the "key x
            // of y" title and checks its handle.
            KeyInfo info = keys.remove(0);
            if (getThemeHelper().isEmpty() || getThemeHelper().isMultipleKeys()) {
                loadTheme(info.getSystemId());
            }
            currentkey = MainActivity.getActivity().getPayControl().importFromStorage(info.getKeyID());
            getMainActivity().setTitle(String.format(getMainActivity().getString(R.string.txt_keys), count_keys - keys.size(), count_keys));
            checkHandle();
        }
    }

    /**
     * Shows a server error with an internet-connection description, as an Error-type screen.
     */
    public void noConnection() {
        openError(ViewErrorFragment.ErrorType.Error, getMainActivity().getString(R.string.msg_error_server), getMainActivity().getString(R.string.msg_error_internet_connection));
    }

    public void errorRequest(ViewErrorFragment.ErrorType type, String error, String description) {
        openError(type, error, description);
    }

    /**
     * Back from a full-screen transaction view only leaves full screen. Otherwise the shared theme
     * id is reset and the main fragment opens. Returning true marks the back action as handled.
     */
    @Override
    public boolean close() {
        if (FragmentSystem.getViewTransactionFragment() != null && FragmentSystem.getViewTransactionFragment().isFullScreen())
            FragmentSystem.getViewTransactionFragment().closeFullScreen();
        else {
            if (getThemeHelper().isEmpty() || getThemeHelper().isMultipleKeys())
                getThemeHelper().setCurrentThemeId(null);
            FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
        }
        return true;
    }

    /**
     * The key needs a valid handle before the server can be queried. The default password is tried
     * silently first. If the handle is still invalid afterwards, the password screen opens 250 ms
     * after the child is popped. Error type 26 stops at the checksum message. Any other error
     * still checks the handle. A null currentkey does nothing.
     */
    public void checkHandle() {
        if (currentkey != null) {
            if (currentkey.hasValidHandle()) {
                getTransactionList();
            } else {
                currentkey.submitPassword(Constants.DEFAULT_PASSWORD, new PCSimpleCallback() {
                    @Override
                    public void success() {
                        if (currentkey.hasValidHandle()) {
                            getTransactionList();
                        } else {
                            popFragment();
                            MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentSystem.openViewEnterPwdFragment(currentkey, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                                }
                            }, 250);
                        }
                    }

                    @Override
                    public void error(PCError error) {
                        // 26 - ошибка контрольной суммы
                        if (error.getType() == 26) {
                            getMainActivity().showChecksumError();
                        } else {
                            if (currentkey.hasValidHandle()) {
                                getTransactionList();
                            } else {
                                popFragment();
                                MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        FragmentSystem.openViewEnterPwdFragment(currentkey, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                                    }
                                }, 250);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Child screens call this when a key needs a password for a given transaction. The transaction
     * and QR flag are passed on to the password screen, which replaces the current child after 250
     * ms.
     */
    public void enterPassword(final PCKey key, final Transaction transaction, final boolean isShowQr) {
        popFragment();
        MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentSystem.openViewEnterPwdFragment(key, transaction, isShowQr, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
            }
        }, 250);
    }

    /**
     * Dropping the remaining ids makes confirmTransactions see an empty list and move to the next
     * key through getKey.
     */
    public void nextKey() {
        currentTransactions.clear();
        confirmTransactions();
    }

    /**
     * Each completed operation increases the deep-link count, which onDestroyView and getKey
     * compare later. Clearing the flag stops a pending 5-second fallback from opening the code
     * screen. When both queues are empty in push mode, keys are re-listed only to refresh the push
     * list, without starting processing.
     */
    public void declineSuccess() {
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().increaseCount();
        }
        MainActivity.getActivity().dismissDialog();
        isOpenViewCode = false;
        getMainActivity().getSharedSystem().decreaseCountForPush(currentkey.getUserId());
        if (currentTransactions.isEmpty() && keys.isEmpty()) {
            if (getMainActivity().getSharedSystem().isPush()) {
                getKeys(false, false);
            }
            MainActivity.getActivity().updatePushBadge(false);
        }
        openError(ViewErrorFragment.ErrorType.Success, getMainActivity().getString(R.string.msg_transaction_decline_success), null);
    }

    /**
     * Same bookkeeping as declineSuccess, ending on the confirm-success message.
     */
    public void confirmSuccess() {
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().increaseCount();
        }
        MainActivity.getActivity().dismissDialog();
        isOpenViewCode = false;
        getMainActivity().getSharedSystem().decreaseCountForPush(currentkey.getUserId());
        if (currentTransactions.isEmpty() && keys.isEmpty()) {
            if (getMainActivity().getSharedSystem().isPush()) {
                getKeys(false, false);
            }
            MainActivity.getActivity().updatePushBadge(false);
        }
        openError(ViewErrorFragment.ErrorType.Success, getMainActivity().getString(R.string.msg_transaction_confirm_success), null);
    }

    /**
     * Pops the current child. An empty list moves to the next key. Otherwise the head id is
     * removed, the "operation x of y" title is shown (4 ids: 4 - 3 = 1 after the first), the
     * loader appears, and the transaction data is fetched. On success the transaction screen
     * opens.
     */
    public void confirmTransactions() {
        popFragment();
        if (currentTransactions.isEmpty()) {
            getKey();
        } else {
            try {
                String transaction_id = currentTransactions.remove(0);
                getMainActivity().setTitle(String.format(getMainActivity().getString(R.string.txt_operations), count_transactions - currentTransactions.size(), count_transactions));
                getMainActivity().showDialog(getMainActivity().getString(R.string.txt_get_transaction));
                getMainActivity().getPayControl().doGetTransactionData(currentkey, transaction_id, new PCISTransactionDataCallback() {
                    @Override
                    public void success(Transaction transaction) {
                        try {
                            currentTransaction = transaction;
                            MainActivity.getActivity().dismissDialog();
                            popFragment();
                            FragmentSystem.openViewTransactionFragment(currentTransaction, currentkey, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void error(PCISError error) {
                        try {
                            if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
                                // The deep link records the HTTP code when the error type is 3,
                                // and the type itself otherwise.
                                MainActivity.getActivity().getSharedSystem().getDeepLink().setError(error.getType() == 3 ? error.getHTTPCode() : error.getType());
                                MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(DeepLink.Result.error);
                            }
                            // Type 1 shows the server-or-connection message. HTTP 401 shows an
                            // AuthError screen. Any other error shows the HTTP payload for type 3,
                            // or the error message otherwise.
                            if (error.getType() == 1) {
                                openError(ViewErrorFragment.ErrorType.Error, getMainActivity().getString(R.string.msg_error_server), getMainActivity().getString(R.string.msg_error_server_or_internet_connection));
                            } else if (error.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                openError(ViewErrorFragment.ErrorType.AuthError, getMainActivity().getString(R.string.msg_error_server_hint), getMainActivity().getString(R.string.msg_error_auth_code));
                            } else {
                                openError(ViewErrorFragment.ErrorType.Error, getMainActivity().getString(R.string.msg_error_server),
                                        error.getType() == 3 ? error.getHTTPPayload() : error.getMessage());
                            }
                            MainActivity.getActivity().dismissDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A started deep link with ids supplies the list directly and skips the server listing. Moving
     * the link to FINISHED means only the first key handled in that session uses those ids; later
     * keys are listed from the server. Unlike the server branch, the per-user push count is not
     * updated here.
     */
    private void getTransactionList() {
        DeepLink deepLink = MainActivity.getActivity().getSharedSystem().getDeepLink();
        if (deepLink != null && deepLink.getInit() == DeepLink.State.STARTED && deepLink.getTransaction_id_list() != null && deepLink.getTransaction_id_list().length > 0) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().setInit(DeepLink.State.FINISHED);
            currentTransactions.clear();
            for (String transaction_id : deepLink.getTransaction_id_list()) {
                currentTransactions.add(transaction_id);
            }
            count_transactions = currentTransactions.size();
            count_transaction_confirmed += count_transactions;
            MainActivity.getActivity().dismissDialog();
            confirmTransactions();
        } else {
            MainActivity.getActivity().showDialog(getMainActivity().getString(R.string.txt_get_list_transactions));
            MainActivity.getActivity().getPayControl().doGetTransactionsList(currentkey, new PCISListTransactionsCallback() {
                @Override
                public void success(String[] transactions) {
                    currentTransactions.clear();
                    for (String transaction : transactions) {
                        currentTransactions.add(transaction);
                    }
                    count_transactions = currentTransactions.size();
                    // Stores the server's count for this user, which the success handlers later
                    // decrease one by one.
                    getMainActivity().getSharedSystem().updateCountForPush(currentkey.getUserId(), count_transactions);
                    count_transaction_confirmed += count_transactions;
                    MainActivity.getActivity().dismissDialog();
                    confirmTransactions();
                }

                @Override
                public void error(PCISError error) {
                    if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
                        MainActivity.getActivity().getSharedSystem().getDeepLink().setError(error.getType() == 3 ? error.getHTTPCode() : error.getType());
                        MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(DeepLink.Result.error);
                    }
                    // The same error split as confirmTransactions, except that general and type-1
                    // errors open a QRScan-type screen.
                    if (error.getType() == 1) {
                        openError(ViewErrorFragment.ErrorType.QRScan, getMainActivity().getString(R.string.msg_error_server), MainActivity.getActivity().getString(R.string.msg_error_server_or_internet_connection));
                    } else if (error.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        openError(ViewErrorFragment.ErrorType.AuthError, getMainActivity().getString(R.string.msg_error_server_hint), MainActivity.getActivity().getString(R.string.msg_error_auth_code));
                    } else {
                        openError(ViewErrorFragment.ErrorType.QRScan, getMainActivity().getString(R.string.msg_error_server),
                                error.getType() == 3 ? error.getHTTPPayload() : error.getMessage());
                    }
                    MainActivity.getActivity().dismissDialog();
                }
            });
        }
    }

    /**
     * Records the error on the deep link and clears the fallback flag. If the code screen is
     * already open because the fallback fired, the error is forwarded to it. Otherwise HTTP 401
     * opens an auth error, and any other error opens the code screen with the error and -1 as the
     * remaining time.
     */
    public void errorDecline(String confirmationCode, PCKey key, Transaction transaction, PCISError error) {
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().setError(error.getType() == 3 ? error.getHTTPCode() : error.getType());
            MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(DeepLink.Result.error);
        }
        MainActivity.getActivity().dismissDialog();
        isOpenViewCode = false;
        if (FragmentSystem.getViewCodeFragment() != null) {
            FragmentSystem.getViewCodeFragment().errorConfirm(error);
        } else {
            if (error.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                openError(ViewErrorFragment.ErrorType.AuthError, getMainActivity().getString(R.string.msg_error_server_hint), getMainActivity().getString(R.string.msg_error_auth_code));
            } else {
                MainActivity.getActivity().dismissDialog();
                popFragment();
                FragmentSystem.openViewCodeFragment(confirmationCode, error, -1, key, transaction, ChooseKeyFragment.Status.Decline, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
            }
        }
    }

    /**
     * Same handling as errorDecline, but the code screen opens with Confirm status.
     */
    public void errorConfirm(String confirmationCode, PCKey key, Transaction transaction, PCISError error) {
        if (MainActivity.getActivity().getSharedSystem().getDeepLink() != null) {
            MainActivity.getActivity().getSharedSystem().getDeepLink().setError(error.getType() == 3 ? error.getHTTPCode() : error.getType());
            MainActivity.getActivity().getSharedSystem().getDeepLink().setResult(DeepLink.Result.error);
        }
        MainActivity.getActivity().dismissDialog();
        isOpenViewCode = false;
        if (FragmentSystem.getViewCodeFragment() != null) {
            FragmentSystem.getViewCodeFragment().errorConfirm(error);
        } else {
            if (error.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                openError(ViewErrorFragment.ErrorType.AuthError, getMainActivity().getString(R.string.msg_error_server_hint), getMainActivity().getString(R.string.msg_error_auth_code));
            } else {
                MainActivity.getActivity().dismissDialog();
                popFragment();
                FragmentSystem.openViewCodeFragment(confirmationCode, error, -1, key, transaction, ChooseKeyFragment.Status.Confirm, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
            }
        }
    }

    /**
     * Sets the flag and start time before sending, so the Offline branch of decline can clear the
     * flag synchronously. For other types, if no answer has cleared the flag within 5 seconds, the
     * code screen opens with the remaining lifetime. Example: a 30-second HMAC interval fired
     * after 5010 ms gives 30000 - 5010 = 24990 ms.
     */
    public void doDecline(final Transaction transaction, final PCKey key, final String declineCode, String fullDeclineCode) {
        LogSystem.e(getLogTag(), "doDecline");
        isOpenViewCode = true;
        startConfirmTime = System.currentTimeMillis();
        MainActivity.getActivity().showDialog(getMainActivity().getString(R.string.msg_loader_operation_progress));
        decline(transaction, key, declineCode, fullDeclineCode);
        if (transaction.getTypeConfirmation() != PayControl.TypeConfirmation.Offline) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogSystem.e(getLogTag(), "doDecline::isOpenViewCode = " + isOpenViewCode);
                    // isOpenViewCode and startConfirmTime are read when the runnable runs, not
                    // when it is posted.
                    if (isOpenViewCode) {
                        MainActivity.getActivity().dismissDialog();
                        popFragment();
                        long offset = System.currentTimeMillis() - startConfirmTime;
                        FragmentSystem.openViewCodeFragment(declineCode, null, key.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC) * 1000 - offset, key, transaction, ChooseKeyFragment.Status.Decline, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Same flow as doDecline, but it sends a confirmation code and the fallback opens the code
     * screen with Confirm status.
     */
    public void doConfirm(final Transaction transaction, final PCKey key, final String confirmCode, String fullConfirmationCode) {
        LogSystem.e(getLogTag(), "doConfirm");
        isOpenViewCode = true;
        startConfirmTime = System.currentTimeMillis();
        MainActivity.getActivity().showDialog(getMainActivity().getString(R.string.msg_loader_operation_progress));
        confirm(transaction, key, confirmCode, fullConfirmationCode);
        if (transaction.getTypeConfirmation() != PayControl.TypeConfirmation.Offline) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogSystem.e(getLogTag(), "doConfirm::isOpenViewCode = " + isOpenViewCode);
                    if (isOpenViewCode) {
                        MainActivity.getActivity().dismissDialog();
                        popFragment();
                        long offset = System.currentTimeMillis() - startConfirmTime;
                        FragmentSystem.openViewCodeFragment(confirmCode, null, key.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC) * 1000 - offset, key, transaction, ChooseKeyFragment.Status.Confirm, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Nothing is sent for a null or empty transaction id. Offline opens the code screen at once
     * with -1 as the remaining time. OnlineUrl needs the key's online confirm URL, and OnlinePush
     * needs its interaction URL; if the URL is missing, nothing is sent. The full code goes to the
     * server, while the short code is kept for the code screen.
     */
    private void confirm(final Transaction transaction, final PCKey key, String confirmCode, String fullConfirmationCode) {
        if (transaction.getTransactionId() != null && !transaction.getTransactionId().isEmpty()) {
            switch (transaction.getTypeConfirmation()) {
                case Offline:
                    // No answer comes to clear the flag, so an earlier fallback must not find it set.
                    isOpenViewCode = false;
                    MainActivity.getActivity().dismissDialog();
                    popFragment();
                    FragmentSystem.openViewCodeFragment(confirmCode, null, -1, key, transaction, ChooseKeyFragment.Status.Confirm, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                    break;
                case OnlineUrl:
                    if (key.getOnlineConfirmURL() != null && !key.getOnlineConfirmURL().isEmpty())
                        getPayControl().doSendConfirmationCodeByUrl(key, transaction.getTransactionId(), fullConfirmationCode, null, new PCISSimpleCallback() {
                            @Override
                            public void success() {
                                LogSystem.e("PayControl", "doSendConfirmationCodeByUrl:: success");
                                confirmSuccess();
                            }

                            @Override
                            public void error(PCISError error) {
                                LogSystem.e("PayControl", "doSendConfirmationCodeByUrl:: " + error.getMessage());
                                // The short code is passed so the code screen opened on error can
                                // display it.
                                errorConfirm(confirmCode, key, transaction, error);
                            }
                        });
                    break;
                case OnlinePush:
                    if (key.getInteractionExternalURL() != null && !key.getInteractionExternalURL().isEmpty())
                        getPayControl().doSendConfirmationCodeByPush(key, transaction.getTransactionId(), fullConfirmationCode, null, new PCISSimpleCallback() {
                            @Override
                            public void success() {
                                LogSystem.e("PayControl", "doSendConfirmationCodeByPush:: success");
                                confirmSuccess();
                            }

                            @Override
                            public void error(PCISError error) {
                                LogSystem.e("PayControl", "doSendConfirmationCodeByPush:: " + error.getMessage());
                                errorConfirm(confirmCode, key, transaction, error);
                            }
                        });
                    break;
            }
        }
    }

    /**
     * Mirrors confirm with the decline calls. On success the dialog is dismissed and the child
     * popped before declineSuccess, which then opens the result screen through openError.
     */
    private void decline(final Transaction transaction, final PCKey key, final String declineCode, String fullDeclineCode) {
        if (transaction.getTransactionId() != null && !transaction.getTransactionId().isEmpty()) {
            switch (transaction.getTypeConfirmation()) {
                case Offline:
                    // No answer comes to clear the flag, so an earlier fallback must not find it set.
                    isOpenViewCode = false;
                    MainActivity.getActivity().dismissDialog();
                    popFragment();
                    FragmentSystem.openViewCodeFragment(declineCode, null, -1, key, transaction, ChooseKeyFragment.Status.Decline, MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.WithoutStack, FragmentSystem.TypeAnimateFragment.Right);
                    break;
                case OnlineUrl:
                    if (key.getOnlineConfirmURL() != null && !key.getOnlineConfirmURL().isEmpty())
                        getPayControl().doSendDeclineCodeByUrl(key, transaction.getTransactionId(), fullDeclineCode, new PCISSimpleCallback() {
                            @Override
                            public void success() {
                                LogSystem.e("PayControl", "doSendDeclineCodeByUrl:: success");
                                MainActivity.getActivity().dismissDialog();
                                popFragment();
                                declineSuccess();
                            }

                            @Override
                            public void error(PCISError error) {
                                errorDecline(declineCode, key, transaction, error);
                            }
                        });
                    break;
                case OnlinePush:
                    if (key.getInteractionExternalURL() != null && !key.getInteractionExternalURL().isEmpty())
                        getPayControl().doSendDeclineCodeByPush(key, transaction.getTransactionId(), fullDeclineCode, new PCISSimpleCallback() {
                            @Override
                            public void success() {
                                LogSystem.e("PayControl", "doSendDeclineCodeByPush:: success");
                                MainActivity.getActivity().dismissDialog();
                                popFragment();
                                declineSuccess();
                            }

                            @Override
                            public void error(PCISError error) {
                                errorDecline(declineCode, key, transaction, error);
                            }
                        });
                    break;
            }
        }
    }

    /**
     * Supplies the layout and the tag that every LogSystem call in this fragment reads through
     * getLogTag.
     */
    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_confirm_transactions);
        setLogTag("ConfirmTransactionsFragment");
    }
}
