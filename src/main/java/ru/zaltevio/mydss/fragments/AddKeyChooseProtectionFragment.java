/*
 * Lets the user pick how a key is protected. When the "data" argument holds no KeyInfo, the pick
 * applies to the key being added, read from SharedUtils; otherwise it applies to the existing key
 * passed in. Entries come from a string array whose positions map to KeyProtectionType ordinals,
 * and the first and last entries are hidden according to password policy and fingerprint support.
 * A password choice opens the password screen, a fingerprint choice asks MainActivity to run its
 * fingerprint flow, whose result returns through fingerprintPass, and any other choice uses the
 * default password. For an existing key, PCKey.updatePassword changes the password and the stored
 * ProtectionItem is replaced only on success.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import java.util.ArrayList;

import org.apache.commons.lang3.RandomUtils;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.adapters.MenuItem;
import ru.zaltevio.mydss.adapters.ProtectionAdapter;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.FragmentState;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.SharedUtils;

public class AddKeyChooseProtectionFragment extends AddKeyFragment implements MainActivity.OnFingerprintPassListener {

    private RecyclerView listview;

    /**
     * Null while a new key is being added; set when an existing key's protection is being changed.
     */
    private KeyInfo key;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {

        listview = findViewById(R.id.listview, view, RecyclerView.class);
        listview.setHasFixedSize(true);
        listview.setLayoutManager(new LinearLayoutManager(getActivity()));
        boolean isFingerprintAuthAvailable = getMainActivity().isFingerprintAuthAvailable();
        key = (KeyInfo) getArguments().getSerializable("data");
        ArrayList<MenuItem> list = new ArrayList<MenuItem>();

        String[] arr = getResources().getStringArray(R.array.array_protection_choose);
        for (int i = 0; i < arr.length; i++) {

            // The last entry is kept only when fingerprint auth is available and the key does not
            // deny storing with OS protection.
            if (i == (arr.length - 1)) {
                if (!isFingerprintAuthAvailable) continue;
                if (key == null) {
                    if (SharedUtils.getInstance().getCurrentKey().isDenyStoreWithOSProtection()) continue;
                } else {
                    if (key.isDenyStoreWithOSProtection()) continue;
                }
            }

            // The first entry is hidden when the key's password policy is above zero.
            if (i == 0) {
                if (key == null) {
                    if (SharedUtils.getInstance().getCurrentKey().getPasswordPolicy() > 0) continue;
                } else {
                    if (key.getPasswordPolicy() > 0) continue;
                }
            }

            // Position i is used directly as the ordinal, even after entries are skipped, so the
            // array order must match the enum order; with the first entry hidden, the list starts
            // with values()[1].
            list.add(new MenuItem(arr[i], MyEnums.KeyProtectionType.values()[i]));
        }

        listview.setAdapter(new ProtectionAdapter(getMainActivity(), list, new ProtectionAdapter.OnItemClickListener() {
            @Override
            public void onClick(int pos, MyEnums.KeyProtectionType type) {
                checkType(type);
            }
        }));

        TextView txtKeyName = findTextViewById(R.id.txt_key_name, view);
        txtKeyName.setText(key == null ? SharedUtils.getInstance().getKeyName() : key.getKeyName());

    }

    public void checkType(MyEnums.KeyProtectionType type) {


        if (type == MyEnums.KeyProtectionType.LockClosed) {
            // This fragment is popped first, so the password screen opens in its place.
            FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.One);
            FragmentSystem.openAddKeyEnterPasswordFragment(key, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
        }

        else if (type == MyEnums.KeyProtectionType.Fingerprint) {
            // Passes 16 random bytes to MainActivity; the outcome comes back as a pin and salt in
            // fingerprintPass, through the listener set in updateUI.
            getMainActivity().createPasswordWithFingerprint(RandomUtils.nextBytes(16), null);
        }

        else {
            // Every type other than LockClosed and Fingerprint ends here.
            addKeyWithoutPassword();
        }

    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_add_key_choose_protection);
        setLogTag("AddKeyChooseProtectionFragment");
    }

    @Override
    public boolean close() {

        // For an existing key, close goes back to the keys list. For a new key it returns false
        // and leaves back handling to the caller.
        if (key != null) {
            FragmentSystem.openBackFragment(new FragmentState(FragmentSystem.FragmentEnum.Keys, FragmentSystem.TypeOpenFragment.Reverse));
            return true;
        }

        return false;

    }

    @Override
    public void updateUI() {

        getMainActivity().backBtn(true, R.drawable.ic_arrow_back);
        getMainActivity().setTitle("");
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backgroundColorToolbar(this);

        // Registered here so fingerprintPass receives the result of createPasswordWithFingerprint;
        // pause unregisters it.
        getMainActivity().setOnFingerprintPassListener(this);

    }

    @Override
    protected void click(View v) {

    }

    private void addKeyWithoutPassword() {

        if (key == null) {
            // For a new key, the item is recorded as LockOpen and the default password is handed
            // to confirm.
            ProtectionItem item = new ProtectionItem(SharedUtils.getInstance().getKeyName(), MyEnums.KeyProtectionType.LockOpen);
            confirm(item, Constants.DEFAULT_PASSWORD);
        } else {

            // For an existing key, it is loaded by ID, and if it cannot be loaded the screen
            // simply closes.
            PCKey pcKey = getPayControl().importFromStorage(key.getKeyID());
            if (pcKey != null) {

                pcKey.updatePassword(key.getKeyID(), Constants.DEFAULT_PASSWORD, new PCSimpleCallback() {
                    @Override
                    public void success() {
                        // The stored record changes only after the password update succeeds; on
                        // error a toast is shown and the screen stays open.
                        getSharedSystem().changeProtectionItem(new ProtectionItem(key.getKeyName(), MyEnums.KeyProtectionType.LockOpen));
                        AddKeyChooseProtectionFragment.this.close();
                    }

                    @Override
                    public void error(PCError pcError) {
                        MainActivity.getActivity().toast(pcError.getMessage());
                    }
                });

            } else close();

        }

    }

    @Override
    public void orientationChanged() {

        findViewById(R.id.scrollview, getView()).setPadding((int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0, (int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0);
        findViewById(R.id.layout_add_key_content, getView()).setPadding((int) getResources().getDimension(R.dimen.padding_add_key_layout_side), (int) getResources().getDimension(R.dimen.margin_input_layouts_top), (int) getResources().getDimension(R.dimen.padding_add_key_layout_side), 0);

        ImageView imgLogo = findImageViewById(R.id.img_add_key_logo, getView());
        imgLogo.setImageResource(R.drawable.img_key_cloud_big);
        setMargin(imgLogo, 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_top), 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_bottom));

    }

    @Override
    protected void pause() {
        getMainActivity().setOnFingerprintPassListener(null);
    }

    @Override
    public void fingerprintPass(String pin, byte[] salt) {

        if (key == null) {

            // For a new key, the pin from the fingerprint flow becomes its password, and the salt
            // is kept in the item.
            ProtectionItem item = new ProtectionItem(SharedUtils.getInstance().getKeyName(), MyEnums.KeyProtectionType.Fingerprint, salt);
            confirm(item, pin);

        } else {

            PCKey pcKey = getPayControl().importFromStorage(key.getKeyID());
            if (pcKey != null) {

                pcKey.updatePassword(key.getKeyID(), pin, new PCSimpleCallback() {
                    @Override
                    public void success() {
                        // The stored record is replaced with a Fingerprint item carrying the salt,
                        // but only after the password change succeeds.
                        getSharedSystem().changeProtectionItem(new ProtectionItem(key.getKeyName(), MyEnums.KeyProtectionType.Fingerprint, salt));
                        AddKeyChooseProtectionFragment.this.close();
                    }

                    @Override
                    public void error(PCError pcError) {
                        MainActivity.getActivity().toast(pcError.getMessage());
                    }
                });

            } else close();

        }

    }

    @Override
    public void showError(String message) {
        // Errors are shown as a snack through the activity.
        MainActivity.getActivity().showSnack(message);
    }

    @Override
    public void showNormal(String message) {

    }
}
