/*
 * Hosts the fingerprint prompt as a dialog. It builds the view, hands the icon and status text to
 * a FingerprintUiHelper, and scans only between resume and pause. Success goes to the hosting
 * FingerprintHelperActivity. The title and CryptoObject must be set through the setters before the
 * dialog is shown.
 */
package ru.zaltevio.mydss.fingerprint;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.FingerprintHelperActivity;

// Диалоговое окно запроса отпечатка пальца
public class FingerprintAuthenticationDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback {

    private FingerprintHelperActivity mActivity;
    private FingerprintUiHelper mFingerprintUiHelper;
    private FingerprintManager.CryptoObject mCryptoObject;
    private String title;

    Button mCancelButton;
    TextView fingerprint_description, fingerprint_status;
    ImageView fingerprint_icon;

    public void setTitle(String title){ this.title = title; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and CryptoObject live only in fields, so keeping the instance lets them
        // survive configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        mCancelButton = v.findViewById(R.id.close_dialog_button);
        fingerprint_description = v.findViewById(R.id.fingerprint_description);
        fingerprint_icon = v.findViewById(R.id.fingerprint_icon);
        fingerprint_status = v.findViewById(R.id.fingerprint_status);
        fingerprint_description.setText(title);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Relies on mActivity, which onAttach sets before onCreateView in the fragment lifecycle.
        mFingerprintUiHelper = new FingerprintUiHelper(mActivity.getFingerprintManager(), fingerprint_icon, fingerprint_status, this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new scanning session with the same CryptoObject; pausing cancels
        // it.
        mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host activity, so the dialog can only be attached to a
        // FingerprintHelperActivity.
        mActivity = (FingerprintHelperActivity) getActivity();
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    @Override
    public void onAuthenticated(FingerprintManager.AuthenticationResult result) {
        try {
            // Passes on the result's CryptoObject, whose cipher is now authenticated, then closes
            // the dialog. Exceptions from either step are printed and swallowed.
            mActivity.onFingerprintSuccess(result.getCryptoObject());
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError() {
    }
}
