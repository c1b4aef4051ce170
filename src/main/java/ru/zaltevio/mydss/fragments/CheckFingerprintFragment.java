/*
 * Adds fingerprint unlocking to password-entry screens on top of CPFragment. updateUI registers
 * the fragment as MainActivity's fingerprint listener and pause clears it, so only the resumed
 * screen receives results, and fingerprintPass hands the recovered password to the subclass
 * confirm. checkTypeKey looks up the key's stored protection item and starts the sensor only for
 * fingerprint-protected keys. checkError handles a rejected password: it either counts a failed
 * attempt or replaces the screen with an error, depending on the stored protection type.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Build;

import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCISError;
import com.safetech.paycontrol.sdk.utils.PCISSimpleCallback;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.SharedUtils;

public abstract class CheckFingerprintFragment extends CPFragment implements MainActivity.OnFingerprintPassListener {
	
	protected abstract void hideUIForFingerPrint();
	
	protected abstract void confirm(String password);
	
	@Override
	protected void pause() {

		getMainActivity().setOnFingerprintPassListener(null);
	}
	
	protected void checkTypeKey(String keyName) {
		
		ProtectionItem item = getSharedSystem().findProtectionItem(keyName);
		
		// With no stored protection item the screen stays on ordinary password entry.
		if (item == null) {
			return;
		}
		
		if (item.getType() == MyEnums.KeyProtectionType.Fingerprint) {
			
			startFingerPrintSensor(item.getSalt(), keyName);
		}
	}

	public void startFingerPrintSensor(byte[] salt, String keyName) {

		// The sensor is used only on API 23 or higher and when the activity reports fingerprint
		// auth available. Otherwise the screen is replaced by the no-fingerprint error.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getMainActivity().isFingerprintAuthAvailable()) {
			
			getMainActivity().createPasswordWithFingerprint(salt, keyName);
			hideUIForFingerPrint();
		}
		else {
			showError(null, ErrorFragment.ErrorType.ErrorPwdNoFingerprint);
		}
	}
	
	@Override
	public void updateUI() {
		
		getMainActivity().setOnFingerprintPassListener(this);
	}
	
	/**
	 * key may be null, as in the call above. The key name shown comes from SharedUtils, not from
	 * key. The current fragment is popped first so the error replaces it.
	 */
	protected void showError(PCKey key, ErrorFragment.ErrorType errType) {
				
		FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
		FragmentSystem.openErrorFragment(
			key, 
			errType, 
			SharedUtils.getInstance().getKeyName(),
			null,
			null, 
			MainActivity.getActivity().getSupportFragmentManager(), 
			FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
	}

	public void checkError(PCKey key) {
		
		ProtectionItem item = getSharedSystem().findProtectionItem(key.getKeyName());
		
		// A key without fingerprint protection means a typed password was wrong. The failure is
		// counted in shared storage and a snackbar is shown.
		if (item == null || item.getType() != MyEnums.KeyProtectionType.Fingerprint) {
			getSharedSystem().increaseInvalidPasswordSubmissions(key);
			/*Запоминаем число неудачный попыток и ругаемся об этом*/	
			getMainActivity().showSnack(new PCError(8).getMessage());
			
			// The invalid attempt is reported through PayControl only when the key collects device
			// info. Both callbacks ignore the outcome.
			if (key.isCollectDeviceInfo()) {				
				getPayControl().doSendPasswordInvalid(key, 
					new PCISSimpleCallback() {
						
						@Override
						public void success() {
						}
						
						@Override
						public void error(PCISError error) {							
						}
					}
				);
			}
		}
		else {		

			// A fingerprint-protected key whose password failed shows the fingerprint error screen
			// instead of counting an attempt.
			showError(key, ErrorFragment.ErrorType.ErrorPwdNewFingerprint);
		}
	}

	@Override
	public void fingerprintPass(String password, byte[] salt) {
		
		// salt is not used here. Only the password reaches confirm.
		confirm(password);
	}
}
