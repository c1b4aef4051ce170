/*
 * Base class for the app's screens, whose lifecycle drives the subclass hooks in a fixed order.
 * onCreate runs setAttr first, so the subclass layout id and log tag are set before onCreateView
 * inflates that id. onViewCreated hands the inflated view to initInterface, applies the theme and
 * marks the fragment active. After that, onResume calls updateUI and onPause calls pause, and the
 * active flag is switched around those calls. Clicks and touches on views that use this fragment
 * as their listener all end in the abstract click method. The remaining members are static view
 * lookups, layout helpers that reapply dimension resources when the orientation changes, and
 * accessors for the PayControl object, theme helper and shared storage held by the MainActivity
 * singleton.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.safetech.paycontrol.sdk.PayControl;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedSystem;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.utils.theme.ThemeHelper;

public abstract class CPFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Stays 0 until a subclass calls setFragmentLayoutId from setAttr, and onCreateView inflates
	 * whatever value is here, so every subclass must set it.
	 */
	private int fragmentLayoutId = 0;
	/**
	 * Defaults to "CPFragment". Because setAttr runs before the first log line in onCreate, every
	 * lifecycle log already uses the subclass tag.
	 */
	private String name, logTag = "CPFragment";
	/**
	 * Set to true in onViewCreated and after updateUI in onResume, and cleared before pause() in
	 * onPause. setActive lets other code override it.
	 */
	private boolean active;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		LogSystem.w(logTag, "onCreateView()");
		// The view is inflated without attaching it to container; the fragment manager adds the
		// returned view itself.
		return inflater.inflate(fragmentLayoutId, null);
	}
		
	/**
	 * This goes through the static MainActivity.getActivity() rather than this fragment's host
	 * activity, so the call does not depend on the fragment being attached.
	 */
	public PayControl getPayControl() {
		return MainActivity.getActivity().getPayControl();
	}
	
	public ThemeHelper getThemeHelper() {
		return MainActivity.getActivity().getThemeHelper();
	}
	
	public SharedSystem getSharedSystem() {
		return getMainActivity().getSharedSystem();
	}
	
	public MainActivity getMainActivity() {
		return MainActivity.getActivity();
	}
	
	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}
		
	protected abstract void initInterface(View view, Bundle savedInstanceState);
	
	protected abstract void setAttr();
	
	protected abstract void pause();
	
	public abstract boolean close();
	
	public abstract void updateUI();
	
	/**
	 * This is a no-op by default. Subclasses override it to reapply dimensions that differ between
	 * portrait and landscape.
	 */
	public void orientationChanged() {
		
	}
	
	/**
	 * Focus is requested at once, but the soft keyboard is opened 250 ms later through the
	 * activity's Handler, so the field is focused by then. editText must not be null.
	 */
	public void openKeyboard(final EditText editText) {
		
		editText.requestFocus();
		ZalteVioActivity.getActivity().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Utils.openSoftKeyboard(ZalteVioActivity.getActivity(), editText);
			}
		}, 250);
	}
	
	public boolean isOnline() {
		return ZalteVioActivity.getActivity().isOnline();
	}
	
	/**
	 * height is in pixels. The layout must already have LayoutParams, because they are read and
	 * modified in place rather than created.
	 */
	protected void updateHeightLayout(int height, ViewGroup layout) {
		
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.height = height;
		layout.setLayoutParams(params);
		layout.requestLayout();
	}
	
	/**
	 * tClass only fixes T for the caller. Because of erasure the cast is unchecked here, so a
	 * wrong class fails as ClassCastException at the caller's assignment.
	 */
	public static <T> T findViewById(int id, View view, Class<T> tClass) {
				
		return (T)view.findViewById(id);
	}
	
	public static View findViewById(int id, View view) {
		
		return view.findViewById(id);
	}
	
	/**
	 * The id must exist under view. Otherwise findViewById returns null and setting the listener
	 * throws NullPointerException. The same holds for addOnTouchById.
	 */
	public static void addOnClickById(int id, View view, View.OnClickListener listener) {
		
		findViewById(id, view).setOnClickListener(listener);
	}
	
	public static void addOnTouchById(int id, View view, View.OnTouchListener listener) {
		
		findViewById(id, view).setOnTouchListener(listener);
	}
	
	/**
	 * The typed finders rely on the generic return type of View.findViewById being inferred from
	 * the declared return type.
	 */
	public static EditText findEditTextById(int id, View view) {
		
		return view.findViewById(id);
	}

	public static TextView findTextViewById(int id, View view) {
		
		return view.findViewById(id);
	}
	
	public static ImageView findImageViewById(int id, View view) {
		
		return view.findViewById(id);
	}
	
	public static Button findButtonById(int id, View view) {
		
		return view.findViewById(id);
	}
	
	/**
	 * With no current theme, the drawable depends on isEnabled at call time: blue selector when
	 * enabled, disabled drawable otherwise. Call it again after toggling enabled. With a theme,
	 * the theme styles the button instead.
	 */
	protected void setBackgroundForBtn(AppCompatTextView button) {
		
		if (getThemeHelper().getCurrentTheme() == null) {
			int buttonDrawable = button.isEnabled()
				? R.drawable.btn_blue_selector
				: R.drawable.btn_disable;
			
			button.setBackgroundResource(buttonDrawable);
		}
		else {
			getThemeHelper().getCurrentTheme().applyThemeForFont(button);
		}
	}
	
	/**
	 * Dimensions are read from resources at call time, so they follow the current orientation's
	 * resource set. The bottom margin is always margin_btn_bottom, and the top margin equals it
	 * only for the activate-window button. Parents other than LinearLayout or FrameLayout keep
	 * their margins. The method ends with applyTheme so theme styling is laid over the new text
	 * appearance.
	 */
	protected void btnOrientationChange(AppCompatTextView button, int styleResId, boolean isActivateWindowButton) {
		
		ViewGroup.LayoutParams params = button.getLayoutParams();
		
		button.setTextAppearance(getContext(), styleResId);
		if (params instanceof LinearLayout.LayoutParams) {
			
			((LinearLayout.LayoutParams) params).setMargins(
				0, 
				isActivateWindowButton 
				? (int)getResources().getDimension(R.dimen.margin_btn_bottom)
				: 0, 
				0, 
				(int)getResources().getDimension(R.dimen.margin_btn_bottom));			
		}
		else if (params instanceof FrameLayout.LayoutParams) {
			
			((FrameLayout.LayoutParams) params).setMargins(
				0, 
				isActivateWindowButton 
				? (int)getResources().getDimension(R.dimen.margin_btn_bottom)
				: 0, 
				0, 
				(int)getResources().getDimension(R.dimen.margin_btn_bottom));
		}
				
		// getDimension returns float pixels, and the cast truncates. The same height serves as
		// both the minimum height and the fixed layout height.
		int height = (int)getResources().getDimension(R.dimen.btn_min_height);
		button.setMinHeight(height);
		params.height = height;
		
		button.setPadding(
			(int)getResources().getDimension(R.dimen.padding_btn_side),
			0,
			(int)getResources().getDimension(R.dimen.padding_btn_side),
			0);
		
		button.setLayoutParams(params);

		applyTheme();
	}
	
	/**
	 * The parent must be a LinearLayout, or the cast throws ClassCastException. Side and
	 * top/bottom padding come from separate dimensions.
	 */
	protected void btnTxtOrientationChange(TextView button, int styleResId) {
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
		
		button.setTextAppearance(getContext(), styleResId);
		
		button.setPadding(
			(int)getResources().getDimension(R.dimen.padding_txt_btn_side),
			(int)getResources().getDimension(R.dimen.padding_txt_btn_top),
			(int)getResources().getDimension(R.dimen.padding_txt_btn_side),
			(int)getResources().getDimension(R.dimen.padding_txt_btn_top));
		
		button.setLayoutParams(params);
	}
	
	/**
	 * The parent must be a LinearLayout. Values are pixels and replace all four margins.
	 */
	protected void setMargin(View view, int left, int top, int right, int bottom) {
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		
		params.setMargins(left, top, right, bottom);
		view.setLayoutParams(params);
	}
	
	/**
	 * A topMargin of 0 leaves the existing margins untouched. Any other value replaces all four
	 * margins with only the top one set, so any other margins are lost.
	 */
	protected void edittextOrientationChange(EditText editText, int topMargin) {
		
		editText.setTextAppearance(getContext(), R.style.StyleEdittext);
		
		if (topMargin != 0) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
			params.setMargins(0, topMargin, 0, 0);
			editText.setLayoutParams(params);
		}
		
		editText.setPadding( 
				0, 
				(int) getResources().getDimension(R.dimen.padding_edittext), 
				(int) getResources().getDimension(R.dimen.padding_edittext_side), 
				(int) getResources().getDimension(R.dimen.padding_edittext));		
	}
	
	public void hideKeyboard() {
		Utils.hideSoftKeyboard(ZalteVioActivity.getActivity());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		//вешаем липовый onClickListener чтобы пропустить сквозное нажатие
		view.setOnClickListener(null);
		
		// initInterface runs before applyTheme so the theme is applied to views the subclass has
		// already found and configured.
		initInterface(view, savedInstanceState);
		applyTheme();
		active = true;

		// These three screens release the activity wake lock, and every other screen acquires it.
		if (this instanceof MainFragment || this instanceof KeysFragment || this instanceof AboutFragment) {
			getMainActivity().wakeLockRelease();
		}
		else {
			getMainActivity().wakeLockAcquire();
		}

		LogSystem.w(logTag, "onViewCreated()");
	}
	
	protected int getFragmentLayoutId() {
		return fragmentLayoutId;
	}
	
	protected void setFragmentLayoutId(int fragmentLayoutId) {
		this.fragmentLayoutId = fragmentLayoutId;
	}
	
	protected String getLogTag() {
		return logTag;
	}
	
	protected void setLogTag(String logTag) {
		this.logTag = logTag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// This runs before any view exists, which is what lets onCreateView use the layout id set
		// here.
		setAttr();
		setHasOptionsMenu(true);

		LogSystem.w(logTag, "onCreate()");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// active is cleared before the subclass pause() runs, so code called from pause already
		// sees the fragment as inactive.
		active = false;
		LogSystem.w(logTag, "onPause()");
		
		pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		LogSystem.w(logTag, "updateUI()");
		
		updateUI();
		
		// On a resume after a pause, isActive is still false while updateUI runs and turns true
		// only afterwards.
		active = true;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public void onClick(View view) {
		click(view);
	}	
	
	/**
	 * Only this fragment's child fragment manager is searched. An unknown tag gives null, and a
	 * fragment that is not a CPFragment throws ClassCastException.
	 */
	public CPFragment getFragment(String tag) {
		
		return (CPFragment) getChildFragmentManager().findFragmentByTag(tag);
	}
	
	protected abstract void click(View view);
	
	/**
	 * This gives pressed feedback. ACTION_DOWN rewrites a TextView's text as a plain string, which
	 * drops its spans, or greys an ImageView. UP, CANCEL and OUTSIDE restore an underline or clear
	 * the filter. Returning true consumes every event, so the view's own click handling never
	 * fires, and click comes only from ACTION_UP here.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (view instanceof TextView) {
					((TextView)view).setText(((TextView)view).getText().toString());
				}
				else if (view instanceof ImageView) {
					((ImageView)view).setColorFilter(Constants.greyFilter);
				}

				break;
			case MotionEvent.ACTION_UP:
				if (view instanceof TextView) {
					((TextView)view).setText(Utils.underlineText(((TextView)view).getText().toString()));
				}
				else if (view instanceof ImageView) {
					((ImageView)view).setColorFilter(null);
				}
				// click runs on ACTION_UP wherever the finger is lifted. Only CANCEL and OUTSIDE
				// end the touch without it.
				click(view);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				if (view instanceof TextView) {
					((TextView)view).setText(Utils.underlineText(((TextView)view).getText().toString()));
				}
				else if (view instanceof ImageView) {
					((ImageView)view).setColorFilter(null);
				}
				break;
		}

		return true;
	}	
	
	/**
	 * This sets every view in buttons, and passing none does nothing. Themed button backgrounds
	 * are not refreshed here.
	 */
	public void enableButtons(boolean enable, View... buttons) {
		for (View button : buttons) {
			button.setEnabled(enable);
		}
	}
	
	/**
	 * Unlike the accessors above, this casts the fragment's own host activity, so the fragment
	 * must be attached to a MainActivity.
	 */
	public void applyTheme() {
		((MainActivity)getActivity()).applyTheme(this, true);
	}
		
	public void applyDefaultTheme() {
		((MainActivity)getActivity()).applyDefaultTheme();
	}
	
}
