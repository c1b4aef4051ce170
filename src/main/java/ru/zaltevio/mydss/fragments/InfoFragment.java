/*
 * Shows the success screen after a transaction is confirmed or declined, picking its message from
 * a status passed in the arguments. initInterface reads the status and sets the text, and the
 * complete button goes through click to FragmentSystem.keyDown. The close override instead opens
 * the main fragment directly. updateUI hides the toolbar, and orientationChanged sets padding,
 * image, styles and margins again from resources.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;

//класс фрагмента с информацией об успешных действиях
public class InfoFragment extends CPFragment {

    //поле статуса действия
    private ChooseKeyFragment.Status status;

    /**
     * The int under "data" is an ordinal of ChooseKeyFragment.Status, so the sender and the enum
     * order must agree; an out-of-range value throws ArrayIndexOutOfBoundsException. Any status
     * other than Confirm or Decline leaves txt_info with the text from the layout.
     */
    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {
        //получаем результат транзакции
        this.status = ChooseKeyFragment.Status.values()[getArguments().getInt("data")];

        LogSystem.e(getLogTag(), "status = " + status);

        //добаляем кнопке обработчик на клики
        addOnClickById(R.id.btn_complete, v, this);

        //делаем в зависимости от статуса
        switch (status){

            //подтвердить
            case Confirm:
                //меняем текст
                findTextViewById(R.id.txt_info, v).setText(R.string.msg_transaction_confirm_success);
                break;

            //отклонить
            case Decline:
                //меняем текст
                findTextViewById(R.id.txt_info, v).setText(R.string.msg_transaction_decline_success);
                break;
        }

    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_info);
        setLogTag("InfoFragment");
    }

    @Override
    protected void pause() {

    }

    @Override
    public void updateUI() {
        //устанавливаем в тулбаре фон
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        //прячем тулбар
        getMainActivity().visibilityToolbar(View.INVISIBLE);
    }

    /**
     * Unlike the complete button, which calls FragmentSystem.keyDown, this path always goes to the
     * main fragment with a leftward animation.
     */
    @Override
    public boolean close() {
        //переходим на главный экран
        FragmentSystem.openMainFragment(MainActivity.getActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
        return true;
    }

    @Override
    protected void click(View v) {
        switch (v.getId()){
            //кнока готово
            case R.id.btn_complete:
                //закрываем фрагмент
                FragmentSystem.keyDown();
                break;
        }
    }

    /**
     * Every dimension, style and drawable is read from resources again, so values that vary with
     * orientation take effect after the change.
     */
    @Override
    public void orientationChanged() {
        //делаем отступы по краям в зависимости от ориентации
        findViewById(R.id.layout_info_content, getView())
                .setPadding((int)getResources().getDimension(R.dimen.padding_error_layout_side), 0,
                        (int)getResources().getDimension(R.dimen.padding_error_layout_side), 0);

        ImageView img_logo = findImageViewById(R.id.img_info_logo, getView());
        img_logo.setImageResource(R.drawable.img_key_ok);

        setMargin(img_logo, 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_top), 0, 0);

        findTextViewById(R.id.txt_info, getView()).setTextAppearance(getContext(), R.style.StyleTxtViewTitle);

        btnOrientationChange(findViewById(R.id.btn_complete, getView(), AppCompatTextView.class), R.style.StyleBlueBtn, true);
    }
}
