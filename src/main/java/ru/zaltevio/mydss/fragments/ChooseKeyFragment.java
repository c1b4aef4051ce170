/*
 * Key picker shown before computing a confirmation or decline code for the transaction held in
 * SharedUtils. The mode comes from the "data" argument as a Status ordinal. Each updateUI lists
 * stored keys through PayControl and sets a new adapter. Tapping a key imports it from storage
 * and, if it already has a valid handle, computes the code straight away. Otherwise the default
 * password is submitted first, and the password screen opens only if the handle is still invalid
 * afterwards. Computed codes open the code fragment, and failures show a snackbar.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.adapters.ChooseKeysAdapter;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class ChooseKeyFragment extends CPFragment {

	private RecyclerView listview;
	/**
	 * This is fixed once in initInterface. In ChangePwd mode openCode computes nothing.
	 */
	private Status status;
	
	public enum Status {
		Confirm,
		Decline,
		ChangePwd;
	}

	@Override
	protected void initInterface(View view, Bundle savedInstanceState) {
		
		// Arguments must be present. The int is an ordinal: for example, 1 gives Decline, and any
		// value of 3 or more throws ArrayIndexOutOfBoundsException.
		status = Status.values()[getArguments().getInt("data")];

		listview = findViewById(R.id.listview, view, RecyclerView.class);
		listview.setHasFixedSize(true);

		// Tablets get a grid with 3 columns in landscape and 2 in portrait, and phones get a
		// single-column list.
		if (getMainActivity().isTablet())
			listview.setLayoutManager(new GridLayoutManager(getActivity(), Utils.isLandscape(getResources()) ? 3 : 2));
		else
			listview.setLayoutManager(new LinearLayoutManager(getActivity()));
	}

	@Override
	protected void setAttr() {
		
		setFragmentLayoutId(R.layout.layout_choose_key);
		setLogTag("ChooseKeyFragment");
	}

	@Override
	public void updateUI() {

		getMainActivity().showToolbarShadow(View.INVISIBLE);
		getMainActivity().backBtn(true, R.drawable.ic_close);
		getMainActivity().visibilityToolbar(View.VISIBLE);
		getMainActivity().setTitle("");
		getMainActivity().backgroundColorToolbar(this);
		
		// listKeys answers through its callback. Each call replaces the adapter, including calls
		// made from orientationChanged.
		getMainActivity().getPayControl().listKeys(new PCListKeysCallback() {
			
			@Override
			public void success(KeyInfo[] keys) {

				listview.setAdapter(new ChooseKeysAdapter(getMainActivity(), keys, true, new ChooseKeysAdapter.OnItemClickListener() {
					
					@Override
					public void onClick(View view, int position, final KeyInfo key) {
						final PCKey pckey = getMainActivity().getPayControl()
								.importFromStorage(key.getKeyID());
						// If the import returns null, a snackbar is shown instead of opening any
						// screen.
						if (pckey != null) {
							if (pckey.hasValidHandle()) {
								openCode(pckey);
							} else {
								// Keys that accept the default password open their code without a
								// prompt. The handle check after the call decides whether the
								// password screen is needed.
								pckey.submitPassword(Constants.DEFAULT_PASSWORD, new PCSimpleCallback() {

									@Override
									public void success() {
										if (pckey.hasValidHandle()) {
											openCode(pckey);
										} else {
											FragmentSystem.openEnterPasswordFragment(
												key, 
												status,
												getMainActivity().getSupportFragmentManager(), 
												FragmentSystem.TypeOpenFragment.Show,
												FragmentSystem.TypeAnimateFragment.Right
											);
										}
									}

									@Override
									public void error(PCError error) {
										// Error type 26 goes to the activity's checksum error. Any
										// other error falls through to the same handle check as
										// success.
										if (error.getType() == 26) {
											getMainActivity().showChecksumError();
										} else {
											if (pckey.hasValidHandle()) {
												openCode(pckey);
											} else {
												FragmentSystem.openEnterPasswordFragment(
													key, 
													status,
													getMainActivity().getSupportFragmentManager(),
													FragmentSystem.TypeOpenFragment.Show,
													FragmentSystem.TypeAnimateFragment.Right
												);
											}
										}
									}
								});
							}

						} else {
							getMainActivity().showSnack(new PCError(10).getMessage());
						}			
					}
				}));
			}
			
			@Override
			public void error(PCError error) {
				getMainActivity().showSnack(error.getMessage());
			}
		});
	}
	
	/**
	 * The code is computed only for Confirm and Decline, each with the matching PayControl call on
	 * the current transaction. Both open the code fragment with the key and status.
	 */
	private void openCode(final PCKey pckey) {
		switch (status) {
			case Confirm:
				getMainActivity().getPayControl().calculateConfirmationCode(pckey, SharedUtils.getInstance().getCurrentTransaction(), 6, new PCCalculateConfirmationCodeCallback() {

					@Override
					public void success(String confirmationCode, String codeNumericValue) {
											
						FragmentSystem.openCodeFragment(
							confirmationCode, 
							codeNumericValue, 
							-1L,
							pckey,
							status,
							getMainActivity().getSupportFragmentManager(),
							FragmentSystem.TypeOpenFragment.Open,
							FragmentSystem.TypeAnimateFragment.Right);
					}

					@Override
					public void error(PCError error) {
						MainActivity.getActivity().showSnack(error.getMessage());
					}
				});
				break;
			case Decline:
				MainActivity.getActivity().getPayControl().calculateDeclineCode(pckey, SharedUtils.getInstance().getCurrentTransaction(), 6, new PCCalculateDeclineCodeCallback() {
					
					@Override
					public void success(String confirmationCode, String codeNumericValue) {
						FragmentSystem.openCodeFragment(
							confirmationCode, 
							codeNumericValue, 
							-1L, 
							pckey, 
							status,
							getMainActivity().getSupportFragmentManager(),
							FragmentSystem.TypeOpenFragment.Open,
							FragmentSystem.TypeAnimateFragment.Right);
					}
					
					@Override
					public void error(PCError error) {
						MainActivity.getActivity().showSnack(error.getMessage());
					}
				});
				break;
			// In ChangePwd mode a tap on an unlocked key opens nothing.
			case ChangePwd:break;
			default:
				break;
		}
	}
	
	@Override
	public void orientationChanged() {

		TextView txtChooseKey = findTextViewById(R.id.txt_choose_key, getView());
		txtChooseKey.setTextAppearance(getContext(), R.style.StyleTxtChooseKey);
		setMargin(
			txtChooseKey, 
			0,  
			(int)getResources().getDimension(R.dimen.margin_choose_key_top), 
			0, 
			(int)getResources().getDimension(R.dimen.margin_choose_key_bottom));
		
		// The grid is set here even on phones, whereas initInterface gives phones a linear list.
		listview.setLayoutManager(new GridLayoutManager(getActivity(), Utils.isLandscape(getResources()) ? 3 : 2));
		
		listview.setPadding(
			(int)getResources().getDimension(R.dimen.padding_add_key_layout_side),
			0, 
			(int)getResources().getDimension(R.dimen.padding_add_key_layout_side),
			0);

		// updateUI reloads the keys and sets a new adapter for the layout manager set above.
		updateUI();
	}

	@Override
	public boolean close() {
		// Returning false never claims the close request.
		return false;
	}

	/**
	 * Nothing is registered with this fragment as listener, so pause and click are empty, and taps
	 * are handled by the adapter's item listener.
	 */
	@Override
	protected void pause() {
	}

	@Override
	protected void click(View view) {
	}
}
