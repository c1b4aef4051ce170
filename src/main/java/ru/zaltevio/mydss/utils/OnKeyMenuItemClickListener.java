package ru.zaltevio.mydss.utils;

import ru.zaltevio.mydss.adapters.KeyMenuAdapter;

/**
 * Click on a row of the per-key menu.
 */
public interface OnKeyMenuItemClickListener {
    void onClick(KeyMenuAdapter.KeyMenu item);
}
