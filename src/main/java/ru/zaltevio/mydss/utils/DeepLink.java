/*
 * Parses an incoming deep-link Uri into an operation with its parameters, then reports the outcome
 * to the caller's callback URL. The constructor maps the authority to a Type and reads the
 * callback, user_id and a comma-separated transaction list. The state moves from NOT_INIT to INIT
 * only if parsing completes without an exception. Result, error and count are filled through the
 * setters afterwards. sendResult then opens the callback with the result appended and finishes the
 * main activity.
 */
package ru.zaltevio.mydss.utils;

import android.net.Uri;

import java.util.Arrays;

import ru.zaltevio.mydss.activities.MainActivity;

public class DeepLink {
    public enum State {
        NOT_INIT, INIT, STARTED, FINISHED
    }

    public enum Type {
        // start user confirmation
        start_confirmation
    }

    public enum Result {
        success, processed_partially, user_canceled, error
    }

    private Type operation;
    private String callback;
    private String user_id;
    private int error;
    private Result result;
    private int count;
    private String[] transaction_id_list;

    private State init;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * A null state reads as NOT_INIT and is stored, so getInit never returns null.
     */
    public State getInit() {
        if (this.init == null) {
            this.init = State.NOT_INIT;
        }

        return init;
    }

    public void increaseCount() {
        this.setCount(getCount() + 1);
    }

    public void setInit(State init) {
        this.init = init;
    }

    public Type getOperation() {
        return operation;
    }

    public void setOperation(Type operation) {
        this.operation = operation;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public boolean isUserExist() {
        return this.getUser_id() != null && !this.getUser_id().isEmpty();
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String[] getTransaction_id_list() {
        return transaction_id_list;
    }

    public void setTransaction_id_list(String[] transaction_id_list) {
        this.transaction_id_list = transaction_id_list;
    }

    public DeepLink(Uri uri) {
        setInit(State.NOT_INIT);
        try {
            // valueOf matches the authority exactly and case-sensitively, so only
            // "start_confirmation" parses. Any other or null authority throws, leaving the link
            // NOT_INIT, though fields read before the failure stay set.
            setOperation(Type.valueOf(uri.getAuthority()));
            for (final String key : uri.getQueryParameterNames()) {
                // Keys match ignoring case. A list such as "a1,b2" becomes ["a1", "b2"], and an
                // empty list leaves the field null.
                if (key.equalsIgnoreCase("callback")) {
                    setCallback(uri.getQueryParameter(key));
                } else if (key.equalsIgnoreCase("user_id")) {
                    setUser_id(uri.getQueryParameter(key));
                } else if (key.equalsIgnoreCase("transaction_id_list")) {
                    final String list = uri.getQueryParameter(key);
                    if (!list.isEmpty()) {
                        setTransaction_id_list(list.split(","));
                    }
                }
            }
            setInit(State.INIT);
            LogSystem.e("DeepLink", this.toString());
        } catch (Exception ex) {
        }
    }

    public void sendResult() {
        // Nothing happens until a result is set. With success and error 0, the opened URL is the
        // callback followed by "?mydss_result=success&error=0".
        if (getResult() != null) {
            Utils.openUrl(getCallback() + "?mydss_result=" + getResult() + "&error=" + getError());
            MainActivity.getActivity().finish();
        }
    }

    @Override
    public String toString() {
        return "DeepLink{" +
                "operation=" + operation +
                ", callback='" + callback + '\'' +
                ", user_id='" + user_id + '\'' +
                ", transaction_id_list=" + Arrays.toString(transaction_id_list) +
                ", init=" + init +
                '}';
    }
}
