/*
 * Lists the stored keys and lets the user rename, change the password of, or delete each one from
 * a per-key menu. updateUI asks getPayControl().listKeys for the keys asynchronously. It then
 * installs a new KeysAdapter, or calls FragmentSystem.keyDown when the list is empty. initMenu
 * routes each menu choice. Renaming goes through a SimpleDialog whose positive button returns to
 * btnPositiveClick. A password change first submits the default password to choose between asking
 * for the current password and going straight to choosing new protection. Removal asks for
 * confirmation in an AlertDialog before deleteKey runs. Successful renames and deletions call
 * updateUI again to reload the list.
 */
package ru.zaltevio.mydss.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.adapters.KeyMenuAdapter;
import ru.zaltevio.mydss.adapters.KeysAdapter;
import ru.zaltevio.mydss.dialogs.CPDialogFragment;
import ru.zaltevio.mydss.dialogs.KeyMenuFragment;
import ru.zaltevio.mydss.dialogs.SimpleDialog;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.Utils;

public class KeysFragment extends CPFragment implements SimpleDialog.DialogCallback {
    /**
     * Holds the dialog most recently opened by showChangeNameDialog or showMenuFragment, replaced
     * on each open. orientationChanged uses it to forward rotation, and it stays null until the
     * first dialog is shown.
     */
    private CPDialogFragment dialogFragment;
    private RecyclerView listview;

    protected void initInterface(View rootView, Bundle savedInstanceState) {
        this.listview = findViewById(R.id.listview, rootView, RecyclerView.class);
        this.listview.setHasFixedSize(true);
        // Tablets get a grid of 3 columns in landscape and 2 in portrait, and phones get a
        // single-column list. orientationChanged later installs a grid on every device.
        if (getMainActivity().isTablet()) {
            this.listview.setLayoutManager(new GridLayoutManager(getActivity(), Utils.isLandscape(getResources()) ? 3 : 2));
        } else {
            this.listview.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        // The fragment is its own click listener, and click() acts only on btn_add.
        addOnClickById(R.id.btn_add, rootView, this);
    }

    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_keys);
        setLogTag("KeysFragment");
    }

    /**
     * Besides setting the toolbar, this reloads the keys every time it runs, so it is also the
     * refresh step after a rename, a delete or a rotation.
     */
    public void updateUI() {
        getMainActivity().backBtn(false, -1);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle(R.string.title_keys);
        getMainActivity().backgroundColorToolbar(this);
        getMainActivity().showToolbarShadow(View.VISIBLE);
        // The result comes back in a callback, and each successful listing replaces the adapter
        // with a new one rather than updating the old one.
        getMainActivity().getPayControl().listKeys(new PCListKeysCallback() {
            public void success(KeyInfo[] keys) {
                // An empty result, for example after the last key was deleted, leaves the old
                // adapter in place and hands control to FragmentSystem.keyDown.
                if (keys.length == 0) {
                    FragmentSystem.keyDown();
                } else {
                    // The first item listener is empty, so only events routed to the second
                    // listener open the menu for that key.
                    KeysFragment.this.listview.setAdapter(new KeysAdapter(KeysFragment.this.getMainActivity(), keys, false, new KeysAdapter.OnItemClickListener() {
                        public void onClick(View v, int position, KeyInfo key) {
                        }
                    }, new KeysAdapter.OnItemClickListener() {
                        public void onClick(View v, int position, KeyInfo key) {
                            KeysFragment.this.initMenu(key);
                        }
                    }));
                }
            }

            public void error(PCError error) {
                // On failure the snackbar shows the message and the list keeps whatever adapter it
                // had.
                KeysFragment.this.getMainActivity().showSnack(error.getMessage());
            }
        });
    }

    /**
     * Pops this fragment without clearing the stack and opens the main screen with a left
     * animation. Returning true marks the back press as handled.
     */
    public boolean close() {
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openMainFragment(getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
        return true;
    }

    protected void pause() {
    }

    protected void click(View v) {
        if (v.getId() != R.id.btn_add) {
            return;
        }
        // btn_add opens the QR scanner, passing true.
        getMainActivity().openQRScanner(true);
    }

    /**
     * Opens the key menu and dispatches the chosen item; dismissing the menu does nothing.
     */
    private void initMenu(final KeyInfo key) {
        showMenuFragment(key, new KeyMenuFragment.DialogCallback() {
            public void menuItemClick(KeyMenuAdapter.KeyMenu menu, KeyInfo keyInfo) {
                switch (menu) {
                    case ChangeName:
                        KeysFragment.this.showChangeNameDialog(keyInfo);
                        return;
                    case ChangePassword:
                        // The key is loaded from storage again by its ID, and if it is not found
                        // the ChangePassword choice ends with no feedback.
                        final PCKey pckey = KeysFragment.this.getPayControl().importFromStorage(keyInfo.getKeyID());
                        if (pckey != null) {
                            // The theme is switched to the key's system ID before any password
                            // screen opens.
                            MyApplication.getApplication().getThemeHelper().setCurrentThemeId(pckey.getSystemId());
                            // An open handle is freed first, so hasValidHandle afterwards shows
                            // only what the submission below produced.
                            if (pckey.hasValidHandle()) {
                                pckey.freeHandle();
                            }
                            // A valid handle after this submission means the key has no user password to confirm
                            pckey.submitPassword(Constants.DEFAULT_PASSWORD, new PCSimpleCallback() {
                                public void error(PCError error) {
                                    // Error type 26 shows the checksum error and stops. Every
                                    // other error, like success, branches on hasValidHandle: a
                                    // valid handle goes straight to choosing new protection, and
                                    // otherwise the current-password screen opens.
                                    if (error.getType() == 26) {
                                        KeysFragment.this.getMainActivity().showChecksumError();
                                    } else if (pckey.hasValidHandle()) {
                                        KeysFragment.this.showChangePasswordDialog(keyInfo);
                                    } else {
                                        KeysFragment.this.showCurrentPasswordDialog(keyInfo);
                                    }
                                }

                                public void success() {
                                    if (pckey.hasValidHandle()) {
                                        KeysFragment.this.showChangePasswordDialog(keyInfo);
                                    } else {
                                        KeysFragment.this.showCurrentPasswordDialog(keyInfo);
                                    }
                                }
                            });
                            return;
                        }
                        return;
                    case Remove:
                        // showRemoveDialog only builds the dialog, so it is shown here.
                        KeysFragment.this.showRemoveDialog(keyInfo).show();
                        break;
                }
            }

            public void onDismiss() {
            }
        });
    }

    /**
     * Opens SimpleDialog in ChangeName mode with this fragment as its callback, so the entered
     * name comes back through btnPositiveClick with DialogType.ChangeName.
     */
    private void showChangeNameDialog(KeyInfo key) {
        this.dialogFragment = new SimpleDialog();
        this.dialogFragment.setCancelable(true);
        ((SimpleDialog) this.dialogFragment).setType(SimpleDialog.DialogType.ChangeName);
        ((SimpleDialog) this.dialogFragment).setDialogCallback(this);
        ((SimpleDialog) this.dialogFragment).setKey(key);
        this.dialogFragment.show(MainActivity.getActivity().getSupportFragmentManager(), "ChangeNameDialog");
    }

    private void showCurrentPasswordDialog(KeyInfo key) {
        // Shows the enter-password fragment for the key with status ChangePwd, animating from the
        // right over this screen.
        FragmentSystem.openEnterPasswordFragment(key, ChooseKeyFragment.Status.ChangePwd, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
    }

    private void showChangePasswordDialog(KeyInfo key) {
        // Skips the current-password step and opens protection choice for the key directly. It is
        // reached once the key's handle is valid.
        FragmentSystem.openAddKeyChooseProtectionFragment(key, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
    }

    private void showMenuFragment(KeyInfo key, KeyMenuFragment.DialogCallback dialogCallback) {
        // Replaces dialogFragment, so rotation is forwarded only to this latest dialog.
        this.dialogFragment = new KeyMenuFragment();
        this.dialogFragment.setCancelable(true);
        ((KeyMenuFragment) this.dialogFragment).setDialogCallback(dialogCallback);
        ((KeyMenuFragment) this.dialogFragment).setKey(key);
        this.dialogFragment.show(MainActivity.getActivity().getSupportFragmentManager(), "KeyMenuFragment");
    }

    /**
     * Returns the dialog without showing it. Because it is not cancelable, only Yes or No closes
     * it, and Yes dismisses it at once while the deletion result is still pending.
     */
    public AlertDialog showRemoveDialog(final KeyInfo key) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_dialog_remove_description).setCancelable(false).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                KeysFragment.this.deleteKey(key);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    private void deleteKey(final KeyInfo key) {
        // On success the theme is removed, the shared protection item and the failed-password
        // count stored under the key's name are cleared, and updateUI reloads the list or calls
        // keyDown if none remain. On error a snackbar shows the message.
        MainActivity.getActivity().getPayControl().deleteKey(key.getKeyID(), new PCSimpleCallback() {
            public void success() {
                KeysFragment.this.getMainActivity().removeTheme();
                KeysFragment.this.getSharedSystem().removeProtectionItem(key.getKeyName());
                KeysFragment.this.getSharedSystem().clearInvalidPasswordSubmissions(key.getKeyName());
                KeysFragment.this.updateUI();
            }

            public void error(PCError error) {
                MainActivity.getActivity().showSnack(error.getMessage());
            }
        });
    }

    /**
     * The password argument carries the dialog's text, which in ChangeName mode is the new name.
     * The key is reloaded by ID first, and each branch does nothing if that returns null.
     */
    public void btnPositiveClick(final DialogFragment dialog, final KeyInfo key, String password, SimpleDialog.DialogType simpleDialogType) {
        PCKey pckey = getPayControl().importFromStorage(key.getKeyID());
        switch (simpleDialogType) {
            case ChangeName:
                if (pckey != null) {
                    String oldKeyName = pckey.getKeyName();
                    // rename returns 0 on success. Any other code becomes a PCError message in a
                    // toast, and the dialog stays open for another try.
                    int res = pckey.rename(password);
                    if (res != 0) {
                        MainActivity.getActivity().toast(new PCError(res).getMessage());
                        return;
                    }
                    // The shared protection item moves from the old name to the new one, which is
                    // why the old name is read before rename.
                    getSharedSystem().changeKeyNameProtectionItem(password, oldKeyName);
                    dialog.dismiss();
                    updateUI();
                    return;
                }
                return;
            case CurrentPassword:
                if (pckey != null) {
                    // A correct current password dismisses the dialog and opens protection choice.
                    // A failure leaves the dialog open, with type 26 showing the checksum error
                    // and anything else a toast.
                    pckey.submitPassword(password, new PCSimpleCallback() {
                        public void success() {
                            dialog.dismiss();
                            KeysFragment.this.showChangePasswordDialog(key);
                        }

                        public void error(PCError error) {
                            if (error.getType() == 26) {
                                KeysFragment.this.getMainActivity().showChecksumError();
                            } else {
                                MainActivity.getActivity().toast(error.getMessage());
                            }
                        }
                    });
                    return;
                }
                return;
            case ChangePassword:
                if (pckey != null) {
                    // Success only dismisses the dialog and does not reload the list; an error
                    // shows a toast and keeps the dialog open.
                    pckey.updatePassword(key.getKeyID(), password, new PCSimpleCallback() {
                        public void success() {
                            dialog.dismiss();
                        }

                        public void error(PCError error) {
                            MainActivity.getActivity().toast(error.getMessage());
                        }
                    });
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void btnNegativeClick(SimpleDialog.DialogType type) {
    }

    /**
     * Restyles the add button and forwards rotation to the last dialog. It then installs a 3- or
     * 2-column grid with side padding on every device and reloads the keys.
     */
    public void orientationChanged() {
        btnOrientationChange(findViewById(R.id.btn_add, getView(), AppCompatTextView.class), R.style.StyleBlueBtn, true);
        if (this.dialogFragment != null) {
            this.dialogFragment.orientationChanged();
        }
        this.listview.setLayoutManager(new GridLayoutManager(getActivity(), Utils.isLandscape(getResources()) ? 3 : 2));
        this.listview.setPadding((int) getResources().getDimension(R.dimen.padding_add_key_layout_side), 0, (int) getResources().getDimension(R.dimen.padding_add_key_layout_side), 0);
        updateUI();
    }
}
