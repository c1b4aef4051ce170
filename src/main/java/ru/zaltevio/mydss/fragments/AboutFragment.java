/*
 * Shows an about page in a WebView with JavaScript and zoom turned off. The content comes from a
 * bundled asset, or from the active theme's HTML when a non-default theme supplies some. Closing
 * pops this fragment and opens the main fragment with a left animation. updateUI sets the toolbar
 * title, back arrow and colour.
 */
package ru.zaltevio.mydss.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;


public class AboutFragment extends CPFragment {

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_about);
        setLogTag("AboutFragment");
    }

    @Override
    public boolean close() {

        // The current fragment is popped before the main one is opened, and returning true tells
        // the caller that close was handled here.
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openMainFragment(getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
        return true;
    }

    @Override
    public void updateUI() {

        MainActivity.getActivity().setTitle(R.string.title_about);
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_arrow_back);
        getMainActivity().backgroundColorToolbar(this);

    }

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {

        WebView webview = findViewById(R.id.webview, view, WebView.class);
        webview.getSettings().setJavaScriptEnabled(false);
        webview.getSettings().setUseWideViewPort(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webview.setBackgroundColor(Color.TRANSPARENT);
        // The bundled asset is used for the default theme or when the theme's about text is empty;
        // otherwise the theme string is rendered as HTML with an empty base URL.
        if (getThemeHelper().isDefaultTheme() || getThemeHelper().getCurrentTheme().getAbout().isEmpty())
            webview.loadUrl("file:///android_asset/" + getString(R.string.about_resource));
        else
            webview.loadDataWithBaseURL("", getThemeHelper().getCurrentTheme().getAbout(), "text/html", "UTF-8", "");

    }

    @Override
    protected void click(View v) {

    }

    @Override
    public void orientationChanged() {

    }

    @Override
    protected void pause() {

    }
}
