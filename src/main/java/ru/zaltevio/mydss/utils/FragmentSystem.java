/*
 * Navigates the app's screens through one shared FragmentSystem instance. Each static open* method
 * resets history when asked, packs the screen's arguments into a Bundle and calls openFragment,
 * which passes the work through the StateHandler. The private openFragment then records a
 * FragmentState on its own stack, builds the matching CPFragment and has replaceFragment commit it
 * to the FragmentManager with the chosen animation. Two histories live side by side: the
 * FragmentState stack drives back navigation in keyDown and openBackFragment, and the weak
 * fragment list decides which screen getCurrentFragment reports. setManager runs at the start of
 * every open, so the manager used by openBackFragment and popCurrentFragment is the one from the
 * most recent open call.
 */
package ru.zaltevio.mydss.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.Transaction;
import com.safetech.paycontrol.sdk.utils.PCISError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.fragments.AboutFragment;
import ru.zaltevio.mydss.fragments.AddKeyChooseProtectionFragment;
import ru.zaltevio.mydss.fragments.AddKeyEnterNameFragment;
import ru.zaltevio.mydss.fragments.AddKeyEnterPasswordFragment;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.fragments.ChooseKeyFragment;
import ru.zaltevio.mydss.fragments.CodeFragment;
import ru.zaltevio.mydss.fragments.ConfirmTransactionsFragment;
import ru.zaltevio.mydss.fragments.EnterPartKeyFragment;
import ru.zaltevio.mydss.fragments.EnterPwdFragment;
import ru.zaltevio.mydss.fragments.ErrorFragment;
import ru.zaltevio.mydss.fragments.InfoFragment;
import ru.zaltevio.mydss.fragments.KeysFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.fragments.RegistrationPushFragment;
import ru.zaltevio.mydss.fragments.SaveKeySuccessFragment;
import ru.zaltevio.mydss.fragments.SplashFragment;
import ru.zaltevio.mydss.fragments.TransactionFragment;
import ru.zaltevio.mydss.fragments.ViewCodeFragment;
import ru.zaltevio.mydss.fragments.ViewEnterPwdFragment;
import ru.zaltevio.mydss.fragments.ViewErrorFragment;
import ru.zaltevio.mydss.fragments.ViewTransactionFragment;

/**
 * All static helpers reach the instance state through getInstance(), so a FragmentSystem passed to
 * setInstance takes over the stack, the fragment list, the manager and the StateHandler for every
 * later call.
 */
public class FragmentSystem {
    private static final String TAG = "FragmentSystem";

    /**
     * Chooses the animation resources that replaceFragment passes to setCustomAnimations. Left and
     * Right use the same four slide resources with the enter and pop pairs swapped. Top and Bottom
     * also set pop animations, but only when the screen is opened with Add.
     */
    public enum TypeAnimateFragment {
        NoAnimation,
        Visible,
        Left,
        Right,
        Top,
        Bottom
    }

    /**
     * Decides how a screen enters the history. Open clears the FragmentState stack and fragment
     * list first (checkStack). Add places the fragment on top of the current one and records it on
     * the FragmentManager back stack. Reverse and WithoutStack are shown without pushing a
     * FragmentState. Show is pushed and replaces the current fragment.
     */
    public enum TypeOpenFragment {
        Open,
        Show,
        WithoutStack,
        Add,
        Reverse,
    }

    /**
     * Tells popCurrentFragment what to do with the FragmentState stack after the fragment is
     * popped. None leaves it as it is, All empties it and One drops the top entry.
     */
    public enum TypeClearStack {
        None,
        All,
        One
    }

    /**
     * Each stageId is used in four places: as the FragmentManager tag when the fragment is
     * committed, as the CPFragment name through setName, as the lookup key in the get*Fragment
     * helpers, and in the case-insensitive match in getCurrentFragment(FragmentEnum). Renaming one
     * changes all four together.
     */
    public enum FragmentEnum {
        Splash("splash_stage"),

        Main("main_stage"),
        Keys("keys_stage"),
        ChooseKey("choose_key_stage"),
        AddKeyEnterName("add_key_enter_name_stage"),
        AddKeyEnterPassword("add_key_enter_password_stage"),
        AddKeyChooseProtection("add_key_choose_protection_stage"),
        AddPartKey("add_key_stage"),
        Error("error_stage"),
        SaveKeySuccess("save_key_succes_stage"),
        About("about_stage"),
        Transaction("transaction_stage"),
        EnterPassword("enter_password_stage"),
        Code("code_stage"),
        Info("info_stage"),
        ConfirmTransactions("confirm_transactions_stage"),
        ViewEnterPwd("view_enter_pwd_stage"),
        ViewTransaction("view_transaction_stage"),
        ViewCode("view_code_stage"),
        ViewError("view_error_stage"),
        RegistrationPush("registration_push_stage");

        private final String stageId;

        FragmentEnum(String stageId) {
            this.stageId = stageId;
        }

        public String getStageId() {
            return stageId;
        }
    }

    /**
     * Created lazily by the first getInstance call and replaced only through setInstance. The null
     * check uses no locking.
     */
    private static FragmentSystem instance;
    /**
     * Logical back history, kept apart from the FragmentManager back stack. openFragment pushes an
     * entry for every open type except Reverse and WithoutStack. keyDown pops one entry per back
     * press, and openBackFragment rebuilds a screen from the entry that is then on top.
     */
    private Stack<FragmentState> stack = new Stack<>();

    /**
     * Each committed fragment is added here in commit order, so the newest live entry is the one
     * treated as current. Weak references let fragments the framework drops disappear from the
     * list. getActiveFragments prunes the cleared entries.
     */
    private List<WeakReference<CPFragment>> fragList = new ArrayList<>();
    /**
     * Overwritten by every open call before a transaction is started. replaceFragment,
     * openBackFragment and popCurrentFragment all read this field, not a manager passed by the
     * caller.
     */
    private FragmentManager manager;

    /**
     * openFragment routes every deferred open through run. onPause and onResume forward the
     * activity lifecycle to this handler.
     */
    protected StateHandler stateHandler = new StateHandler();

    /**
     * Called by openFragment for new screens. The other overload is used by keyDown to put back an
     * entry it has just popped.
     */
    private void pushToStack(FragmentEnum id, TypeOpenFragment type) {
        stack.push(new FragmentState(id, type));
        LogSystem.e(TAG, "==== pushToStack = " + new FragmentState(id, type));
    }

    private void pushToStack(FragmentState fragmentState) {
        LogSystem.e(TAG, "==== pushToStack = " + fragmentState);
        stack.push(fragmentState);
    }

    /**
     * Returns null on an empty stack instead of throwing EmptyStackException. openBackFragment
     * treats null as "nothing to reopen" and returns.
     */
    private FragmentState peekFromStack() {
        FragmentState fragmentState = null;
        if (stack.size() > 0) {
            fragmentState = stack.peek();
        }

        LogSystem.e(TAG, "==== peekFromStack = " + fragmentState);
        return fragmentState;
    }

    /**
     * Like peekFromStack, gives null on an empty stack. keyDown checks for that null before using
     * the entry.
     */
    private FragmentState popFromStack() {
        FragmentState fragmentState = null;

        if (stack.size() > 0) {
            fragmentState = stack.pop();
        }

        LogSystem.e(TAG, "==== popFromStack = " + fragmentState);
        return fragmentState;
    }

    /**
     * Removes the top entry and does nothing on an empty stack. popCurrentFragment uses it for
     * TypeClearStack.One.
     */
    private void popOneFromStack() {
        if (stack.size() > 0) {
            FragmentState fragmentState = stack.pop();
            LogSystem.e(TAG, "==== popOneFromStack = " + fragmentState);
        }
    }

    private int getSize() {
        return stack.size();
    }

    /**
     * Resets both histories at once. Fragments already attached to the FragmentManager, and its
     * back stack, stay in place until a later transaction replaces them.
     */
    public void clearStack() {
        getFragList().clear();
        stack.clear();

        LogSystem.e(TAG, "==== clearStack");
    }

    /**
     * Only Open clears. Each open* calls this before openFragment, so the new screen becomes the
     * first entry. Example: the stack holds [Main, Keys]; openMainFragment with Open clears it,
     * and the later push leaves [Main].
     */
    private void checkStack(TypeOpenFragment typeOpenFragment) {
        LogSystem.e(TAG, "==== checkStack::typeOpenFragment = " + typeOpenFragment);
        if (typeOpenFragment == TypeOpenFragment.Open) {
            clearStack();
        }
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    public void onPause() {
        stateHandler.pause();
    }

    /**
     * The handler resumes before the current fragment refreshes its UI. Any exception from either
     * step is printed and not rethrown to the activity.
     */
    public void onResume(Activity activity) {
        try {
            stateHandler.resume(activity);

            CPFragment fragment = FragmentSystem.getCurrentFragment();
            if (fragment != null) {
                fragment.updateUI();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public FragmentManager getManager() {
        return manager;
    }

    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    public static FragmentSystem getInstance() {
        if (instance == null) {
            instance = new FragmentSystem();
        }

        return instance;
    }

    public static void setInstance(FragmentSystem instance) {
        FragmentSystem.instance = instance;
    }

    /**
     * Rebuilds the screen recorded in a stack entry. Only Main, Keys, Transaction, AddKeyEnterName
     * and AddKeyChooseProtection are handled; any other stage opens nothing. Reverse keeps
     * openFragment from pushing the entry a second time, because the caller only peeked at it, and
     * Left plays the backward slide. Extra arguments apply only to AddKeyChooseProtection.
     */
    public static void openBackFragment(FragmentState state, Object... obj) {
        if (state == null) {
            return;
        }

        try {
            switch (state.stage) {
                case Main:
                    FragmentSystem.openMainFragment(FragmentSystem.getInstance().getManager(), TypeOpenFragment.Reverse, TypeAnimateFragment.Left);
                    break;

                case Keys:
                    FragmentSystem.openKeysFragment(FragmentSystem.getInstance().getManager(), TypeOpenFragment.Reverse, TypeAnimateFragment.Left);
                    break;

                case Transaction:
                    FragmentSystem.openTransactionFragment(FragmentSystem.getInstance().getManager(), TypeOpenFragment.Reverse, TypeAnimateFragment.Left);
                    break;

                case AddKeyEnterName:
                    FragmentSystem.openAddKeyEnterNameFragment(FragmentSystem.getInstance().getManager(), TypeOpenFragment.Reverse, TypeAnimateFragment.Left);
                    break;

                case AddKeyChooseProtection:
                    // keyDown passes no extra arguments, so obj is an empty varargs array with
                    // length 0 and the no-key overload runs. A caller that does pass an argument
                    // must pass a KeyInfo, or the cast throws and the catch below swallows it.
                    if (obj != null && obj.length > 0) {
                        FragmentSystem.openAddKeyChooseProtectionFragment((KeyInfo) obj[0], FragmentSystem.getInstance().getManager(), TypeOpenFragment.Reverse, TypeAnimateFragment.Left);
                    } else {
                        FragmentSystem.openAddKeyChooseProtectionFragment(FragmentSystem.getInstance().getManager(), TypeOpenFragment.Reverse, TypeAnimateFragment.Left);
                    }

                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every open* method has the same shape: checkStack, a Bundle with that screen's arguments,
     * then the deferred openFragment. Any exception is printed and the screen is simply not
     * opened.
     */
    public static void openSplashFragment(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Splash, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike openMainFragment, this calls openFragmentImmediately, which creates and commits the
     * fragment on the calling thread without going through the StateHandler.
     */
    public static void openMainFragmentImmediately(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragmentImmediately(manager, FragmentEnum.Main, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openMainFragment(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Main, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openKeysFragment(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Keys, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The Status is stored as its ordinal under "data". The fragment must map the int back through
     * the same enum, so reordering the Status constants changes which status it reads.
     */
    public static void openChooseKeyFragment(ChooseKeyFragment.Status type, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putInt("data", type.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ChooseKey, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same "data" ordinal layout as the ChooseKey screen, even though the target here is
     * the Info screen.
     */
    public static void openInfoFragment(ChooseKeyFragment.Status type, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putInt("data", type.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Info, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The key goes under "data" and the status ordinal under "sub_data". The receiving fragment
     * must read the same positional keys.
     */
    public static void openEnterPasswordFragment(KeyInfo key, ChooseKeyFragment.Status type, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            bundle.putInt("sub_data", type.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.EnterPassword, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openTransactionFragment(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Transaction, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Five extras go in by position: title under "data", time as a long under "sub_data", subtitle
     * under "sub_data_2", the serialized key under "sub_data_3" and the status ordinal under
     * "sub_data_4". A null status throws when ordinal() is called, and the catch then skips the
     * open.
     */
    public static void openCodeFragment(String title, String subtitle, long time, PCKey key, ChooseKeyFragment.Status status, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putString("data", title);
            bundle.putLong("sub_data", time);
            bundle.putString("sub_data_2", subtitle);
            bundle.putSerializable("sub_data_3", key);
            bundle.putInt("sub_data_4", status.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Code, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openAboutFragment(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);

            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.About, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openAddKeyEnterNameFragment(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddKeyEnterName, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openAddKeyEnterPasswordFragment(KeyInfo key, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddKeyEnterPassword, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openAddKeyChooseProtectionFragment(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddKeyChooseProtection, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as the overload above, with a serialized KeyInfo added under "data". openBackFragment
     * picks between the two overloads based on whether it was given an argument.
     */
    public static void openAddKeyChooseProtectionFragment(KeyInfo key, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddKeyChooseProtection, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openAddPartKeyFragment(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.AddPartKey, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openSaveKeySuccessFragment(PCKey key, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.SaveKeySuccess, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The error type is stored as an ordinal under "sub_data", and the key and ProtectionItem are
     * serialized. A null type throws before anything is opened.
     */
    public static void openErrorFragment(PCKey key, ErrorFragment.ErrorType type, String number, String title, ProtectionItem item, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            bundle.putInt("sub_data", type.ordinal());
            bundle.putString("sub_data_2", number);
            bundle.putString("sub_data_3", title);
            bundle.putSerializable("sub_data_4", item);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.Error, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openViewTransactionFragment(Transaction transaction, PCKey key, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", transaction);
            bundle.putSerializable("sub_data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewTransaction, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openViewEnterPwdFragment(PCKey key, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewEnterPwd, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the transaction under "sub_data" and the boolean under "sub_data_2" to the single-key
     * layout used by the overload above.
     */
    public static void openViewEnterPwdFragment(PCKey key, Transaction transaction, boolean openTransactions, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            bundle.putSerializable("sub_data", transaction);
            bundle.putBoolean("sub_data_2", openTransactions);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewEnterPwd, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In this layout "data" holds an int ordinal and the key sits under "sub_data_3". Other
     * screens use "data" for other types, so each fragment must read its own layout.
     */
    public static void openViewErrorFragment(ViewErrorFragment.ErrorType type, String id, String message, PCKey key, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putInt("data", type.ordinal());
            bundle.putString("sub_data", id);
            bundle.putString("sub_data_2", message);
            bundle.putSerializable("sub_data_3", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewError, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Six extras are written, the status ordinal last under "sub_data_5". The PCISError and
     * Transaction are stored with putSerializable like the key.
     */
    public static void openViewCodeFragment(String title, PCISError error, long time, PCKey key, Transaction transaction, ChooseKeyFragment.Status status, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putString("data", title);
            bundle.putLong("sub_data", time);
            bundle.putSerializable("sub_data_2", error);
            bundle.putSerializable("sub_data_3", key);
            bundle.putSerializable("sub_data_4", transaction);
            bundle.putInt("sub_data_5", status.ordinal());
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ViewCode, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The snackbar is hidden before history is touched. If MainActivity.getActivity() throws or
     * returns null, the catch skips the whole navigation, including checkStack.
     */
    public static void openConfirmTransactions(FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            MainActivity.getActivity().hideSnackBar();
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.ConfirmTransactions, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openRegistrationPushFragment(PCKey key, FragmentManager manager, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            FragmentSystem.getInstance().checkStack(typeOpenFragment);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", key);
            FragmentSystem.getInstance().openFragment(manager, FragmentEnum.RegistrationPush, bundle, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the same creation path as openFragment but synchronously. isAdd is derived from the
     * open type, so only Add adds the fragment on top.
     */
    private void openFragmentImmediately(FragmentManager manager, FragmentEnum id, Bundle data, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        setManager(manager);

        try {
            FragmentSystem.getInstance().openFragment(id, data, typeOpenFragment == TypeOpenFragment.Add, typeOpenFragment, typeAnimateFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The open is wrapped in a Runnable handed to the StateHandler. The stack push and the commit
     * happen whenever that Runnable runs, while checkStack has already run in the calling open*
     * method.
     */
    private void openFragment(FragmentManager manager, FragmentEnum id, Bundle data, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        setManager(manager);

        getStateHandler().run(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentSystem.getInstance().openFragment(id, data, typeOpenFragment == TypeOpenFragment.Add, typeOpenFragment, typeAnimateFragment);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * isAdd and isReplace are always opposites. With Add, the fragment is added over the current
     * one and recorded on the FragmentManager back stack; with every other type it replaces the
     * content of the container.
     */
    private void openFragment(FragmentEnum id, Bundle data, boolean isAdd, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        boolean isReplace = !isAdd;
        try {
            CPFragment fragment = null;
            // Defaults to main_layout. The four View* stages switch to
            // layout_confirm_transactions, and that container must exist in the current view
            // hierarchy when the transaction executes.
            int layoutId = R.id.main_layout;

            // The push comes before the fragment is built. Example: keyDown with [Main, Keys] pops
            // Keys, peeks Main and reopens it with Reverse, so the stack stays [Main] instead of
            // [Main, Main].
            if (typeOpenFragment != TypeOpenFragment.Reverse && typeOpenFragment != TypeOpenFragment.WithoutStack) {
                pushToStack(id, typeOpenFragment);
            }

            // The keyboard is hidden on every screen change, before the new fragment exists.
            Utils.hideSoftKeyboard(ZalteVioActivity.getActivity());

            // Every FragmentEnum constant has a case. A new constant without one would still be
            // pushed above, but no fragment would be shown.
            switch (id) {
                case Splash:
                    fragment = new SplashFragment();
                    break;

                case Main:
                    fragment = new MainFragment();
                    break;

                case Keys:
                    fragment = new KeysFragment();
                    break;

                case ChooseKey:
                    fragment = new ChooseKeyFragment();
                    break;

                case AddKeyEnterName:
                    fragment = new AddKeyEnterNameFragment();
                    break;

                case AddKeyEnterPassword:
                    fragment = new AddKeyEnterPasswordFragment();
                    break;

                case AddKeyChooseProtection:
                    fragment = new AddKeyChooseProtectionFragment();
                    break;

                case AddPartKey:
                    fragment = new EnterPartKeyFragment();
                    break;

                case SaveKeySuccess:
                    fragment = new SaveKeySuccessFragment();
                    break;

                case Error:
                    fragment = new ErrorFragment();
                    break;

                case About:
                    fragment = new AboutFragment();
                    break;

                case Transaction:
                    fragment = new TransactionFragment();
                    break;

                case EnterPassword:
                    fragment = new EnterPwdFragment();
                    break;

                case Code:
                    fragment = new CodeFragment();
                    break;

                case Info:
                    fragment = new InfoFragment();
                    break;

                case ConfirmTransactions:
                    fragment = new ConfirmTransactionsFragment();
                    break;

                case ViewEnterPwd:
                    fragment = new ViewEnterPwdFragment();
                    layoutId = R.id.layout_confirm_transactions;
                    break;

                case ViewTransaction:
                    fragment = new ViewTransactionFragment();
                    layoutId = R.id.layout_confirm_transactions;
                    break;

                case ViewCode:
                    fragment = new ViewCodeFragment();
                    layoutId = R.id.layout_confirm_transactions;
                    break;

                case ViewError:
                    fragment = new ViewErrorFragment();
                    layoutId = R.id.layout_confirm_transactions;
                    break;

                case RegistrationPush:
                    fragment = new RegistrationPushFragment();
                    break;
            }

            // The arguments are set before the commit so the fragment can read them during its own
            // lifecycle. The name matches the transaction tag given in replaceFragment.
            if (fragment != null) {
                if (data != null) {
                    fragment.setArguments(data);
                }

                fragment.setName(id.getStageId());
                getInstance().replaceFragment(fragment, isAdd, id, isReplace, layoutId, typeOpenFragment, typeAnimateFragment);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The fragment is registered in fragList before the transaction starts, so it becomes the
     * current fragment even if the commit later throws. The cast holds because openFragment builds
     * only CPFragment instances.
     */
    private void replaceFragment(Fragment fragment, boolean isAddToBackStack, FragmentEnum id, boolean isReplace, int layoutId, TypeOpenFragment typeOpenFragment, TypeAnimateFragment typeAnimateFragment) {
        try {
            getFragList().add(new WeakReference<CPFragment>((CPFragment) fragment));

            FragmentTransaction transaction = getManager().beginTransaction();
            // Only Add transactions go on the FragmentManager back stack. popFragmentFromActivity
            // relies on this, popping only when such an entry exists.
            if (isAddToBackStack) {
                transaction.addToBackStack(null);
            }

            // The four-argument form sets enter, exit, popEnter and popExit. The two-argument form
            // used for non-Add Top and Bottom leaves no pop animations, which fits because those
            // transactions are not on the back stack.
            switch (typeAnimateFragment) {
                case NoAnimation:
                    transaction.setCustomAnimations(R.anim.nothing, R.anim.nothing, R.anim.nothing, R.anim.nothing);
                    break;
                case Visible:
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                    break;
                case Left:
                    transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_left_enter, R.anim.slide_left_exit);
                    break;
                case Right:
                    transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
                    break;
                case Top:
                    if (typeOpenFragment == TypeOpenFragment.Add) {
                        transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_in_from_top, R.anim.slide_out_to_bottom, R.anim.slide_out_to_top);
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
                    }

                    break;
                case Bottom:
                    if (typeOpenFragment == TypeOpenFragment.Add) {
                        transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    }

                    break;
            }

            // replace removes the fragments currently in the container. add keeps them underneath,
            // which is why an Add screen can be revealed again by popping the back stack.
            if (isReplace) {
                transaction.replace(layoutId, fragment, id.getStageId());
            } else {
                transaction.add(layoutId, fragment, id.getStageId());
            }

            // commitAllowingStateLoss lets the commit go through after the activity has saved its
            // state, at the cost of losing it on restore. executePendingTransactions then runs it
            // at once, so tag lookups find the new fragment as soon as the call returns.
            transaction.commitAllowingStateLoss();
            getManager().executePendingTransactions();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Two passes: the first removes cleared references from fragList itself, and the second copies
     * the live fragments in order. The result is oldest first and newest last. On any exception an
     * empty list is returned.
     */
    public List<CPFragment> getActiveFragments() {
        try {
            List<CPFragment> fragments = new ArrayList<>();

            Iterator<WeakReference<CPFragment>> iterator = fragList.iterator();
            while (iterator.hasNext()) {
                WeakReference<CPFragment> weakRef = iterator.next();
                if (weakRef.get() == null) {
                    iterator.remove();
                }
            }

            for (WeakReference<CPFragment> weakRef : fragList) {
                CPFragment fragment = weakRef.get();
                if (fragment != null) {
                    fragments.add(fragment);
                }
            }

            return fragments;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<WeakReference<CPFragment>> getFragList() {
        return fragList;
    }

    /**
     * Drops the newest entry whether or not its fragment is still alive. On an empty list it does
     * nothing.
     */
    private static void removeLastFromFragList() {
        if (FragmentSystem.getInstance().getFragList().size() > 0) {
            FragmentSystem.getInstance().getFragList().remove(FragmentSystem.getInstance().getFragList().size() - 1);
        }
    }

    /**
     * Looks the fragment up by its tag (a stageId) and removes it with a plain commit, which
     * throws if the state is already saved. Neither history is changed here.
     */
    public static boolean removeFragment(FragmentManager fm, String name) {
        boolean result = false;
        Fragment fragment = fm.findFragmentByTag(name);

        if (fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            result = true;
        }

        return result;
    }

    /**
     * The newest fragList entry is dropped first, so getCurrentFragment afterwards returns the
     * fragment below it. popBackStack is asynchronous and runs only when an Add entry exists.
     * Returns false when the back stack is empty, but the fragList entry has still been removed.
     */
    public static boolean popFragmentFromActivity(FragmentManager fm, String name) {
        LogSystem.w(TAG, "pop fragment: " + fm.getBackStackEntryCount());

        boolean result = false;

        try {
            removeLastFromFragList();

            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                CPFragment fragment = FragmentSystem.getCurrentFragment();
                if (fragment != null) {
                    fragment.updateUI();
                }
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * True only for a non-null fragment whose isVisible() reports it as shown.
     */
    public static boolean isFragmentActive(CPFragment fragment) {
        boolean result = false;
        if (fragment != null && fragment.isVisible()) {
            result = true;
        }

        return result;
    }

    /**
     * Each get*Fragment helper asks MainActivity for the fragment tagged with that stageId and
     * casts it to the expected class.
     */
    public static SplashFragment getSplashFragment() {
        return (SplashFragment) MainActivity.getActivity().getFragment(FragmentEnum.Splash.getStageId());
    }

    public static MainFragment getMainFragment() {
        return (MainFragment) MainActivity.getActivity().getFragment(FragmentEnum.Main.getStageId());
    }

    public static KeysFragment getKeysFragment() {
        return (KeysFragment) MainActivity.getActivity().getFragment(FragmentEnum.Keys.getStageId());
    }

    public static ChooseKeyFragment getChooseKeyFragment() {
        return (ChooseKeyFragment) MainActivity.getActivity().getFragment(FragmentEnum.ChooseKey.getStageId());
    }

    public static AddKeyEnterNameFragment getAddKeyFragment() {
        return (AddKeyEnterNameFragment) MainActivity.getActivity().getFragment(FragmentEnum.AddKeyEnterName.getStageId());
    }

    public static EnterPartKeyFragment getEnterPartKeyFragment() {
        return (EnterPartKeyFragment) MainActivity.getActivity().getFragment(FragmentEnum.AddPartKey.getStageId());
    }

    public static TransactionFragment getTransactionFragment() {
        return (TransactionFragment) MainActivity.getActivity().getFragment(FragmentEnum.Transaction.getStageId());
    }

    public static ErrorFragment getErrorFragment() {
        return (ErrorFragment) MainActivity.getActivity().getFragment(FragmentEnum.Error.getStageId());
    }

    public static AboutFragment getAboutFragment() {
        return (AboutFragment) MainActivity.getActivity().getFragment(FragmentEnum.About.getStageId());
    }

    public static EnterPwdFragment getEnterPwdFragment() {
        return (EnterPwdFragment) MainActivity.getActivity().getFragment(FragmentEnum.EnterPassword.getStageId());
    }

    public static SaveKeySuccessFragment getSaveKeySuccessFragment() {
        return (SaveKeySuccessFragment) MainActivity.getActivity().getFragment(FragmentEnum.SaveKeySuccess.getStageId());
    }

    public static CodeFragment getCodeFragment() {
        return (CodeFragment) MainActivity.getActivity().getFragment(FragmentEnum.Code.getStageId());
    }

    public static InfoFragment getInfoFragment() {
        return (InfoFragment) MainActivity.getActivity().getFragment(FragmentEnum.Info.getStageId());
    }

    public static ConfirmTransactionsFragment getConfirmTransactionsFragment() {
        return (ConfirmTransactionsFragment) MainActivity.getActivity().getFragment(FragmentEnum.ConfirmTransactions.getStageId());
    }

    public static ViewCodeFragment getViewCodeFragment() {
        return (ViewCodeFragment) MainActivity.getActivity().getFragment(FragmentEnum.ViewCode.getStageId());
    }

    public static ViewTransactionFragment getViewTransactionFragment() {
        return (ViewTransactionFragment) MainActivity.getActivity().getFragment(FragmentEnum.ViewTransaction.getStageId());
    }

    public static ViewErrorFragment getViewErrorFragment() {
        return (ViewErrorFragment) MainActivity.getActivity().getFragment(FragmentEnum.ViewError.getStageId());
    }

    public static ViewEnterPwdFragment getViewEnterPwdFragment() {
        return (ViewEnterPwdFragment) MainActivity.getActivity().getFragment(FragmentEnum.ViewEnterPwd.getStageId());
    }

    public static RegistrationPushFragment getRegistrationPushFragment() {
        return (RegistrationPushFragment) MainActivity.getActivity().getFragment(FragmentEnum.RegistrationPush.getStageId());
    }

    /**
     * The newest live fragment registered by replaceFragment is treated as current, whatever the
     * FragmentManager shows. getActiveFragments is called up to three times, and each call prunes
     * fragList.
     */
    public static CPFragment getCurrentFragment() {
        if (FragmentSystem.getInstance().getActiveFragments().size() == 0) {
            return null;
        }

        return FragmentSystem.getInstance().getActiveFragments().get(FragmentSystem.getInstance().getActiveFragments().size() - 1);
    }

    /**
     * Example: the active fragments are [Main, Keys, Code]. Asking for Keys returns the Keys
     * fragment; asking for About, which is not present, falls back to the newest, Code. Tags are
     * compared ignoring case.
     */
    public static CPFragment getCurrentFragment(FragmentEnum current) {
        if (FragmentSystem.getInstance().getActiveFragments().size() == 0) {
            return null;
        }

        CPFragment fragment = null;
        for (CPFragment f : FragmentSystem.getInstance().getActiveFragments()) {
            if (f.getTag().equalsIgnoreCase(current.getStageId())) {
                fragment = f;
                break;
            }
        }

        if (fragment == null) {
            fragment = FragmentSystem.getInstance().getActiveFragments().get(FragmentSystem.getInstance().getActiveFragments().size() - 1);
        }

        return fragment;
    }

    /**
     * Nothing happens when no live fragment is registered, and the stack is left unchanged in that
     * case too. Otherwise the fragment is popped first and the FragmentState stack is adjusted
     * afterwards according to type.
     */
    public static void popCurrentFragment(TypeClearStack type) {
        try {
            CPFragment fragment = FragmentSystem.getCurrentFragment();
            if (fragment != null) {
                FragmentSystem.popFragmentFromActivity(FragmentSystem.getInstance().getManager(), fragment.getName());

                switch (type) {
                    case All:
                        FragmentSystem.getInstance().clearStack();
                        break;
                    case One:
                        FragmentSystem.getInstance().popOneFromStack();
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles a back press. It returns true when the press was consumed and false when the caller
     * should run its default handling. While the splash screen is attached, back presses are never
     * consumed.
     */
    public static boolean keyDown() {
        try {
            if (FragmentSystem.getSplashFragment() != null) {
                return false;
            }

            int size = FragmentSystem.getInstance().getSize();
            LogSystem.e(TAG, "==== keyDown::size = " + size);

            if (size > 0) {
                // The entry is popped before the fragment is asked to close. When close() returns
                // true, the fragment has handled the press itself, and the popped entry is not put
                // back.
                FragmentState fragmentState = FragmentSystem.getInstance().popFromStack();
                LogSystem.e(TAG, "==== keyDown::fragmentState = " + fragmentState);

                CPFragment fragment = FragmentSystem.getCurrentFragment();
                if (fragmentState == null || fragment == null) {
                    return false;
                }

                boolean close = fragment.close();
                if (!close) {
                    // With more than one entry the current fragment is popped. Example: [Main
                    // (Open), Keys (Show)] gives size 2; Keys is popped, and since it was not Add,
                    // Main is rebuilt from the new top. An Add screen is not rebuilt, because
                    // popping the back stack already shows the fragment under it.
                    if (size > 1) {
                        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);

                        if (fragmentState.type != TypeOpenFragment.Add) {
                            FragmentSystem.openBackFragment(FragmentSystem.getInstance().peekFromStack());
                        }
                    } else {
                        // With only one entry there is nothing to go back to, so the entry is
                        // restored and false lets the caller handle the press.
                        FragmentSystem.getInstance().pushToStack(fragmentState);
                        return false;
                    }
                }

                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
}
