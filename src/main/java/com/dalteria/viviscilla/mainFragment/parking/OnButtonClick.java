package com.dalteria.viviscilla.mainFragment.parking;

/** Le pagine del flusso di sosta chiedono al contenitore di passare a un'altra pagina. */
public class OnButtonClick {

    public interface OnButtonClickListener {
        void onButtonClicked(int position);
    }
}
